package callback;

/**
 * Host of the rotate dialog (ActionDialogFragment type 20): it hands on the direction the user
 * picked.
 */
public interface RotateCallback {
	void rotateLeft();

	void rotateRight();
}
