/*
 * Callback reporting whether an operation succeeded or failed, without details.
 */
package app.backup;

public interface ResultListener {
    void onSuccess();

    void onFailure();
}
