/*
 * Base for data-access classes that share one lazily created ShortcutDatabase helper at schema
 * version 48, set by the constructor.
 */
package com.dordero.android.ibackup.activity.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import app.dao.ShortcutDatabase;

public abstract class DBAdapterNew {

    protected static Context context;
    protected SQLiteDatabase db;
    public static ShortcutDatabase DBHelper;

    public static int version = 0;

    public DBAdapterNew(Context context) {
        this.context = context;
        try {
            version = 48;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static ShortcutDatabase getDatabaseHelper() throws SQLException {
        if (DBHelper == null) {
            // Built once, with the context of whichever adapter was last constructed at that
            // moment; later contexts never replace it.
            DBHelper = new ShortcutDatabase(context, version);
        }
        return DBHelper;

    }

}
