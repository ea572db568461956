/*
 * Single no-argument callback signalling that some work has finished.
 */
package app.backup;

public interface ShareCallback {
    public void onDone();
}
