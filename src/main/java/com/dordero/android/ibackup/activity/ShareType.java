/*
 * Lists the five ways an item can be shared, from a public link to a tweet.
 */
package com.dordero.android.ibackup.activity;

public enum ShareType {
    COPY_PUBLIC_LINK,
    POST_ON_WALL,
    POST_ON_FRIENDS_WALL,
    NORMAL_SHARE,
    TWEET
}
