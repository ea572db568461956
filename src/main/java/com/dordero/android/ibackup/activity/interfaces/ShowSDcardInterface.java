/*
 * Declares two actions, one for internal memory and one for external memory.
 */
package com.dordero.android.ibackup.activity.interfaces;

public interface ShowSDcardInterface {
	void path_InternalMemory();
	void path_ExternalMemory();
}
