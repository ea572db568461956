/*
 * Callback pair signalling when a backup begins and when it ends.
 */
package app.backup;

public interface BackupCallback2 {
    void onBackupStarted();
    void onBackupFinished();
}
