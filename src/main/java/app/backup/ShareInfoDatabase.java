/*
 * Looks up rows of the "shareinfo" SQLite table through the database obtained from getClient() in
 * ClientHolder. Each lookup builds its WHERE text from sqlEscapeString literals, reads only the
 * first matching row and closes the cursor in finally, returning null when no row matches or the
 * query fails. The database field starts null, so openDatabase must run before any lookup: every
 * lookup calls isOpen on it directly and reopens it through getDatabase only when it is closed.
 */
package app.backup;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;
import java.util.HashMap;

public class ShareInfoDatabase extends ClientHolder {
	
	SQLiteDatabase database=null;
	public ShareInfoDatabase(Context context) {
		super(context);
	}

	/**
	 * Returns the open database, reopening a closed one as writable.
	 */
	public SQLiteDatabase getDatabase(){
		if (database.isOpen()) {
			return database;
		}
		openDatabase();
		return database;
	}
	
	public HashMap<String, String> getShareInfo(String referenceFolder,String fileName) {

		Cursor 	cursor = null;	

		if(!database.isOpen()){
			database = getDatabase();
		}
		// Adds a trailing separator so "a/b" and "a/b/" give the same key.
		if (!referenceFolder.endsWith(File.separator)) {
			referenceFolder = referenceFolder + File.separator;
		}
		
		// sqlEscapeString wraps each value in quotes and doubles inner quotes, so it's becomes
		// 'it''s' and a name cannot change the WHERE text.
		String selection="filename="+DatabaseUtils.sqlEscapeString(fileName)+" AND "
				+"referencefolder="+DatabaseUtils.sqlEscapeString(referenceFolder);
		
		HashMap<String,String> map = null;
		try {
			cursor = database.query("shareinfo", null, selection, null, null, null, null, null); 
			if(cursor !=null && cursor.getCount()>0)
			{
				cursor.moveToFirst();
				map = new HashMap<String,String>();
				try{
					// If a column read throws, the inner catch keeps the map with the columns read
					// so far, and that partial map is returned.
					map.put("filename", cursor.getString(cursor.getColumnIndex("filename")));
					map.put("filetype", cursor.getString(cursor.getColumnIndex("filetype")));
					map.put("contentlength", cursor.getString(cursor.getColumnIndex("contentlength")));
					map.put("referencefolder", cursor.getString(cursor.getColumnIndex("referencefolder")));
					map.put("version", cursor.getString(cursor.getColumnIndex("version")));
					map.put("lastmodifieddate", cursor.getString(cursor.getColumnIndex("lastmodifieddate")));
					map.put("hasthumbnail", cursor.getString(cursor.getColumnIndex("hasthumbnail")));
					cursor.close();
				}catch(Exception e){
					
				}
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return map;
	}
	
	/**
	 * params[0] is the file name and params[1] the folder; exactly two params match on those, and
	 * three or more also require isfromsync to equal params[2]. Fewer than two throws before the
	 * try. Returns version and contentlength, or null.
	 */
	public HashMap<String, String> getFileSizeVersion2(String ... params){
		
		HashMap<String,String> map = null;
		
		Cursor 	cursor = null;
		if(!database.isOpen()){
			database =  getDatabase();
		}
		
		String selection = null;
		String referenceFolder = params[1];
		if (!referenceFolder.endsWith(File.separator)) {
			referenceFolder = referenceFolder + File.separator;
		}
		if(params.length==2){
			selection= "referencefolder" + "="
					+ DatabaseUtils.sqlEscapeString(referenceFolder) + " AND "
					+ "filename" + "=" + DatabaseUtils.sqlEscapeString(params[0]);
		}else{
			selection= "referencefolder" + "="
					+ DatabaseUtils.sqlEscapeString(referenceFolder) + " AND "
					+ "filename" + "=" + DatabaseUtils.sqlEscapeString(params[0]) + " AND " 
					+ "isfromsync"+ "=" +DatabaseUtils.sqlEscapeString(params[2]);
		}
		
		try {
			
			cursor = database.query("shareinfo",
				new String[] { "version",
						"contentlength" }, selection, null,
				null, null, null, null);
			
			if (cursor != null && cursor.getCount() > 0) {
				map = new HashMap<String,String>();
				cursor.moveToFirst();
				map.put("version", cursor.getString(cursor.getColumnIndex("version")));
				map.put("contentlength", cursor.getString(cursor.getColumnIndex("contentlength")));
				cursor.close();
			}
		} catch (Exception e) {
			map = null;
			Log.i("getFileSizeVersion(", e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return map;
	}
	
	/**
	 * Unlike getVersionByFolder, the folder is used as given, so it matches only a stored value
	 * spelled the same, trailing slash included.
	 */
	public String getVersion(String fileName,String referenceFolder) {
		
		String versions = null;
		
		Cursor 	cursor = null;
		if(!database.isOpen()){
			database =  getDatabase();
		}
		String selection = "referencefolder" + "="
				+ DatabaseUtils.sqlEscapeString(referenceFolder) + " AND "
				+ "filename" + "="
				+ DatabaseUtils.sqlEscapeString(fileName);

		try {
			cursor = database
				.query("shareinfo", new String[] {
				"_id", "version" },
				selection, null, null, null, null, null);
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				versions = cursor.getString(cursor.getColumnIndex("version"));
				cursor.close();
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return versions;
	}
	
	public String getVersionByFolder(String fileName,String referenceFolder){
		
		String versions = null;
		
		Cursor 	cursor = null;
		if(!database.isOpen()){
			database = getDatabase();
		}	
		if (!referenceFolder.endsWith("/")) {
				referenceFolder = referenceFolder + "/";
		}

		String selection = "referencefolder" + "="
				+ DatabaseUtils.sqlEscapeString(referenceFolder) + " AND "
				+ "filename" + "="
				+ DatabaseUtils.sqlEscapeString(fileName);

		try {
			cursor = database
				.query("shareinfo", new String[] {
				"_id", "version" },
				selection, null, null, null, null, null);
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				versions = cursor.getString(cursor.getColumnIndex("version"));
				cursor.close();
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return versions;
	}
	
	/**
	 * Finds the row by refrencepathshare and returns its referencefolder; the given path gets a
	 * trailing "/" first.
	 */
	public String getReferenceFolder(String fileName,String referenceFolder){
		
		String refFolder = null;
		Cursor 	cursor = null;
		if(!database.isOpen()){
			database = getDatabase();
		}	
		if (!referenceFolder.endsWith("/")) {
				referenceFolder = referenceFolder + "/";
		}

		String selection = "refrencepathshare" + "="
				+ DatabaseUtils.sqlEscapeString(referenceFolder) + " AND "
				+ "filename" + "="
				+ DatabaseUtils.sqlEscapeString(fileName);

		try {
			cursor = database.query("shareinfo", new String[] {
				"_id", "referencefolder" },
				selection, null, null, null, null, null);
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				refFolder = cursor.getString(cursor.getColumnIndex("referencefolder"));
				cursor.close();
			
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return refFolder;
	}
	
	/**
	 * Returns rows under the share path with hasthumbnail 'Y', sorted by filetype and then by
	 * filename ignoring case. The path is not normalized, the caller must close the cursor, and
	 * null comes back on SQLException.
	 */
	public Cursor getThumbnailCursor(String referenceFolder) {
		
		Cursor cursor = null;
		
		if(!database.isOpen()){
			database = getDatabase();
		}		
		
		String selection = 	"refrencepathshare" + "=" + DatabaseUtils.sqlEscapeString(referenceFolder)+ " AND "
						+	"hasthumbnail" + "=" + DatabaseUtils.sqlEscapeString("Y");
		try {
			cursor = database.query("shareinfo",	null, selection, null, null, null, 
					"filetype" + " " +"," + "filename" + 
					" COLLATE NOCASE ASC");
		} catch (SQLException e) {
		}

		return cursor;
	}
	
	public void openDatabase() {
		database = getClient().getWritableDatabase();
	}
}
