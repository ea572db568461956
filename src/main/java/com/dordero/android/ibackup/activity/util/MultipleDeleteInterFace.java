/*
 * Callback that receives the paths removed by a multiple delete.
 */
package com.dordero.android.ibackup.activity.util;

import java.util.ArrayList;

public interface MultipleDeleteInterFace {
	public void onTaskMultipleDeleteCompleted(ArrayList<String> deletedFiletoList);
}
