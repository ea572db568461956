/*
 * Callback with success and failure outcomes, each given a star status and media ids.
 */
package com.dordero.android.ibackup.activity.util;

public interface UpdateStarInterface {
	public abstract void onSuccess(String starStatus, String[] mediaIdlist);

	public abstract void onFailure(String starStatus, String[] mediaIdlist);
}
