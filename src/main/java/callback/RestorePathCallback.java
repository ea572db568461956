package callback;

/**
 * Host of the restore-path dialog (ActionDialogFragment type 30): it hands on the user's choice of
 * where restored files go.
 */
public interface RestorePathCallback {
	void useInternalStorage();

	void useExternalStorage();
}
