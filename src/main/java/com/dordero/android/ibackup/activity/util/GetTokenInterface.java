/*
 * Callbacks a stream-token task uses to toggle its dialog and deliver the token result.
 */
package com.dordero.android.ibackup.activity.util;

public interface GetTokenInterface {
	
	public void removeDailogStreaming();
	public void showDailogStreaming();
	public void streamingFile(String streamingUrl,String mimetype,String enc_pvt_key,String filename, String fromthumb,String isFromSync);
}
