/*
 * Declares one method that receives a tag string naming the fragment to call.
 */
package com.dordero.android.ibackup.activity.interfaces;

public interface TargetFragmentInterface {
	public void setFragmentToCall(String strTagAsFragName);
}
