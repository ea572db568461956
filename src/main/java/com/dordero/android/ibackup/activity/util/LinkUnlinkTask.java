/*
 * Holds the LINK_MODE and UNLINK_MODE constants, but its constructor ignores its arguments and run
 * does nothing.
 */
package com.dordero.android.ibackup.activity.util;

import android.content.Context;

public class LinkUnlinkTask implements Runnable
{
	private Context myCon;
	private String _mode;
	
	public static String LINK_MODE="LINK_MODE";
	public static String UNLINK_MODE="UNLINK_MODE";
	
	public LinkUnlinkTask(String mode,Context con)
	{
	}

	@Override
	public void run() 
	{
	}
}
