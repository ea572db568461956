/*
 * A completion callback; FbPostDialog implements it to read the share task's result.
 */
package com.dordero.android.ibackup.activity.util;

public interface FbShareTaskInterface {
	void onFbShareTaskCompleted();
}
