/*
 * Callback that receives a single string token as its result.
 */
package app.backup;

public interface ResultListener2 {

	public void onResult2(String token);
	
}
