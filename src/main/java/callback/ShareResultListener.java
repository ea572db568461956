package callback;

/**
 * Host of a share: the share-link task hands it the created links (ShareTask), and the share
 * dialog (ActionDialogFragment type 10) hands it the user's choice between sending the link and
 * copying it.
 */
public interface ShareResultListener {
	void onShareResult(String[] entries);

	void onNormalShare();

	void onCopyPublicLink();
}
