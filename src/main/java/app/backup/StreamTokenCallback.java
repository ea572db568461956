/*
 * Receives start, finish and link-ready notifications from StreamTokenTask2 on the UI thread.
 */
package app.backup;

public interface StreamTokenCallback {

public void onDownloadLinkReady(String fileUrl,String remotePath,String token,String filename,String mp4,String mode );

public void onTaskStarted();

public void onTaskFinished();
	
}
