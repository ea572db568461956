/*
 * Callback reporting success or failure for a contact and its file names.
 */
package app.backup;

public interface ShareResultListener {
    public void onSuccess(String contactName, String[] fileName);

    public void onFailure(String contactName, String[] fileName);
}
