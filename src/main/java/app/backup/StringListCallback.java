/*
 * Callback that receives a finished list of strings through onListReady.
 */
package app.backup;

import java.util.ArrayList;

public interface StringListCallback {

	public void onListReady(ArrayList<String> list);
}
