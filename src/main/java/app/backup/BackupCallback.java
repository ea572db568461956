/*
 * Callback pair through which a caller hears that a backup has started and has finished.
 */
package app.backup;

public interface BackupCallback {
	public void onStart();

	public void onFinish();
}
