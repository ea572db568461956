package app.callbacks;

/**
 * Receives the outcome of a rotate request (KeyRotateTask): the result text ("SUCCESS" or the
 * error), and the rotated file's new modification time, version and size, with the angle asked.
 */
public interface RotateCallback {
	void onRotateFinished(String result, String lastModified, String version, String fileSize, String angle);
}
