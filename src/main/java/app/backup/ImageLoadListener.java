/*
 * Callback for image load progress, completion and error messages.
 */
package app.backup;

public interface ImageLoadListener {

	public void onProgress(Integer progress);

	public void onFinished();

	public void onError(String errorMessage);

}
