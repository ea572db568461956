/*
 * Holds an upload's id, auth string and progress, which starts at zero.
 */
package com.dordero.android.ibackup.activity.util;

public class UploadStatus
{
	public String uploadID;
	public String uploadAuth;
	public int progress = 0;
}
