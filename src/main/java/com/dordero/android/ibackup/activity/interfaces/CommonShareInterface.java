/*
 * Declares callbacks for a share task's string results and for copying, emailing, posting or
 * tweeting a link.
 */
package com.dordero.android.ibackup.activity.interfaces;

public interface CommonShareInterface {
	void onShareTaskCompleted(String[] resultArray);
	void copyPublicLink();
	void emailLink();
	void postOnWall();
	void twtMesg();
	void postOnFriendWall();
	void tweet(String sbMessage);
}
