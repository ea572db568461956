/*
 * Declares a callback for a finished image-rotate task, which receives the old and new paths, plus
 * left and right rotate actions.
 */
package com.dordero.android.ibackup.activity.interfaces;

public interface RotateInterface{
	void onRotateImageTaskCompleted(String newAbsPathAfterRotate, String existingStrSelectedDrivePathToRemove, String strFileLocalPath, String OutputImagePath, String fileName);
	void rotateLeft();
	void rotateRight();
}
