/*
 * Names the kinds of share action a caller can choose between.
 */
package com.dordero.android.ibackup.activity;

public enum ShareOption {
	COPY_PUBLIC_LINK,
	POST_ON_WALL,
	POST_ON_FRIENDS_WALL,
	NORMAL_SHARE,
	TWEET;
}
