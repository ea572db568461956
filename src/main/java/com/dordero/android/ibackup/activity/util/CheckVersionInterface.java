/*
 * Callbacks a version-check task uses to show progress when it starts and to report when it ends.
 */
package com.dordero.android.ibackup.activity.util;

public interface CheckVersionInterface {
    public void showProgressForVersionCheck();
    public void onTaskVersionCheckCompleted();
}
