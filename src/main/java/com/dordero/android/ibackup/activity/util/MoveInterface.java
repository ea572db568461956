/*
 * Declares one no-argument callback, onMoveTaskCompleted, for listeners to implement.
 */
package com.dordero.android.ibackup.activity.util;

public interface MoveInterface {

	 public void onMoveTaskCompleted();
}
