/*
 * Base class for database access that lazily creates one ShortcutDatabase helper per adapter. Each
 * constructor sets the shared static version to 48, and getDatabaseHelper is synchronized so
 * concurrent callers get the same helper.
 */
package com.dordero.android.ibackup.activity.util;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import app.dao.ShortcutDatabase;

public abstract class DBAdapter 
{

	protected SQLiteDatabase db;

	private Context context;
	public static int version;
	private ShortcutDatabase DBHelper =null;

	public DBAdapter(Context ctx)
	{
		this.context = ctx;
		 
		try { 
		 	 version = 48;
		 	 
		}catch (Exception e) { 
			e.printStackTrace();
		} 
 
	} 
	
	public synchronized ShortcutDatabase getDatabaseHelper() throws SQLException 
    {
        if (DBHelper == null) 
        {
        	DBHelper = new ShortcutDatabase(context,version); 
        }
        return DBHelper;
    }

}
