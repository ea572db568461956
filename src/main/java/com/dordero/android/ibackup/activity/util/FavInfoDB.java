/*
 * Wraps the favinfo SQLite table, where each file is keyed by reference folder and file name and
 * carries metadata such as version, size, file type, thumbnail flag, status and a sync-thumb
 * marker. open must be called first: every query and update method checks db.isOpen() and reopens
 * through getDb only when an existing handle has been closed. WHERE clauses are built by
 * concatenating values quoted with DatabaseUtils.sqlEscapeString. Several methods take a "1"/"0"
 * flag that is turned into the stored marker text or an empty string before matching, and a rename
 * also rewrites the folder paths of rows stored beneath the renamed entry.
 */
package com.dordero.android.ibackup.activity.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FavInfoDB extends DBAdapter {

	/**
	 * Null until open is called; shared by all methods and replaced whenever getDb reopens.
	 */
	SQLiteDatabase db=null;

	public FavInfoDB(Context ctx)
	{
		super(ctx);
	}
	public void close()
	{
		db.close();
	}
	public void open()
	{
		// Gets a writable handle from the helper supplied by DBAdapter.
		db=super.getDatabaseHelper().getWritableDatabase();
	}

	/**
	 * Returns the current handle, reopening it first if it was closed.
	 */
	public SQLiteDatabase getDb()
	{
		if(db.isOpen())
			return db;	
		else
		{
			open();
			return db;
		}
	}

	public long insertFileInfo(ContentValues initialValues)
	{
		if(db.isOpen())
		{
		}
		else
		{
			db=getDb();
		}
		// SQLiteDatabase.insert returns the new row id, or -1 when the insert fails.
		return db.insert("favinfo", null, initialValues);                
	}
	
	public int deleteFileTable()
	{
		if(db.isOpen())
		{
		}
		else
		{
			db=getDb();
		}
		// A null WHERE clause removes every row; the return value is the number deleted.
		return db.delete("favinfo", null, null);
	}
	public int deleteFileTableData(String strReferenceFolder, String strFileName, String strIsSyncThumb)
	{
		if(db.isOpen())
		{
		}
		else
		{
			db=getDb();
		}
		// Flag mapping: "1" matches rows holding the marker text, any other value matches rows
		// with an empty marker.
		if (strIsSyncThumb.equals("1"))
		{
			strIsSyncThumb = "idrivesyncthumb";
		}
		else
		{
			strIsSyncThumb = "";
		}
		String strReason = "";
		strReason = "filename=" + DatabaseUtils.sqlEscapeString(strFileName) + " AND referencefolder=" + DatabaseUtils.sqlEscapeString(strReferenceFolder) + " AND issyncthumb=" + DatabaseUtils.sqlEscapeString(strIsSyncThumb) ;
		return db.delete("favinfo", strReason, null);
	}
	/**
	 * Returns all rows sorted by file name ignoring case, or null if the query throws
	 * SQLException.
	 */
	public Cursor getAllFiles() {
		if(db.isOpen())
		{
		}
		else
		{
			db=getDb();
		}
		Cursor c=null;
		try {
			c=db.query("favinfo", null, null, null, null, null, "filename COLLATE NOCASE");
		} catch (SQLException s){}
		return c;
	}
	/**
	 * True when at least one row has hasthumbnail 'Y'.
	 */
	public boolean isThumbPresent() {
		if(db.isOpen())
		{
		}
		else
		{
			db=getDb();
		}
		Cursor cur = null;
		String strQuery1 = null;
		int iCount = 0;

		strQuery1 = "hasthumbnail=" + DatabaseUtils.sqlEscapeString("Y");
		try 
		{
			if(db.isOpen())
			{}
			else
			{
				db = getDb();
			}
			cur = db.query("favinfo", new String[] { "_id", "filename" }, strQuery1, null, null, null, null);
			iCount = cur.getCount();
		} catch (SQLException s){}
		finally
		{
			cur.close();
		}		
		if(iCount<=0)
		{
			return false;
		}
		return true; //Thumb present
	}
	/**
	 * Counts rows with the given folder and file type.
	 */
	public int getFileCount(String strReferenceFolder,String strFileType) {
		if(db.isOpen())
		{
		}
		else
		{
			db=getDb();
		}
		Cursor c=null;
		int iCount=0;
		String strWhereCondition = "referencefolder=" + DatabaseUtils.sqlEscapeString(strReferenceFolder) + " AND filetype=" + DatabaseUtils.sqlEscapeString(strFileType);
		try {
			c=db.query("favinfo", new String[] { "_id", "filename","contentlength","lastmodifieddate","filetype","version", "insertiondate", "devicetype", "iscurrentdevice", "isdevice", "referencefolder" }, strWhereCondition, null, null, null, null);
			iCount= c.getCount();
		} catch (SQLException s){
		} finally
		{
			c.close();
		}
		return iCount;
	}

	public Cursor getSelectedFiles() {
		if(db.isOpen())
		{
		}
		else
		{
			db=getDb();
		}
		Cursor c=null;
		String strReason="";
		// Picks rows whose status is 'finished' or 'failed', sorted by file name ignoring case.
		strReason="status = "+DatabaseUtils.sqlEscapeString("finished")+" OR status = "+DatabaseUtils.sqlEscapeString("failed");
		try {
			c=db.query("favinfo", null, strReason, null, null, null, "filename COLLATE NOCASE");
		} catch (SQLException s){}
		return c;
	}
	public boolean updateFileDetailsForRename(ContentValues args,String strOldReferenceFolder, String strReferenceFolder, String strOldFileName) {
		if(db.isOpen())
		{
		}
		else
		{
			db=getDb();
		}

		// The row is found by its old name and folder; args may set new values for both.
		String strWhereCondition = "filename=" + DatabaseUtils.sqlEscapeString(strOldFileName) + " AND referencefolder=" +DatabaseUtils.sqlEscapeString(strOldReferenceFolder);
		boolean bSuccess =  db.update("favinfo", args, strWhereCondition, null) > 0;
		// Both paths are joined with exactly one slash before the child rows are moved. Example:
		// old folder "/docs", old name "a", new folder "/docs", new filename "b" calls
		// renameRelatedTuples("/docs/b", "/docs/a").
		if(strOldReferenceFolder.endsWith("/"))
		{
			if (strReferenceFolder.endsWith("/"))
			{
				renameRelatedTuples(strReferenceFolder+args.get("filename"), strOldReferenceFolder+strOldFileName);
			}
			else
			{
				renameRelatedTuples(strReferenceFolder+"/"+args.get("filename"), strOldReferenceFolder+strOldFileName);
			}
		}
		else
		{
			if (strReferenceFolder.endsWith("/"))
			{
				renameRelatedTuples(strReferenceFolder+args.get("filename"), strOldReferenceFolder+"/"+strOldFileName);
			}
			else
			{
				renameRelatedTuples(strReferenceFolder+"/"+args.get("filename"), strOldReferenceFolder+"/"+strOldFileName);
			}
		}
		return bSuccess;
	}

	/**
	 * Moves every row whose folder equals strReference or lies under it to the same place beneath
	 * strNewName, inside one transaction. Returns false when the LIKE finds no row or an exception
	 * is thrown, otherwise true, even if the exact prefix check skipped every matched row.
	 */
	public boolean renameRelatedTuples(String strNewName,String strReference) {
		if(db.isOpen())
		{
		}
		else
		{
			db=getDb();
		}
		boolean isChanged=false;
		try{
			String strLikePrefix=strReference;
			// The prefix is bound as a LIKE argument with '%' appended, so it matches any folder
			// beginning with the old path.
			Cursor c=db.query("favinfo",new String[]{"_id","referencefolder","filename"},"referencefolder LIKE ?", new String[]{strLikePrefix+"%"}, null, null, null);
			if(c==null || c.getCount()<=0)
			{
				if(c!=null)
					c.close();
				return false;
			}
			c.moveToFirst();
			ContentValues val;
			db.beginTransaction();
			do
			{
				String strOldRef = c.getString(1);
				val=new ContentValues();
				// LIKE in SQLite ignores ASCII case and treats '%' and '_' as wildcards. This
				// exact prefix check drops rows the LIKE matched that do not really lie under the
				// old path.
				if(strOldRef.equals(strReference) || strOldRef.startsWith(strReference+"/"))
				{
					// Quoting makes characters such as '.', '$' or '\' in the paths literal; the
					// startsWith check above guarantees the first match is the leading prefix.
					// Example: "/docs/a/x" with prefix "/docs/a" becomes "/docs/b/x".
					String strNew=strOldRef.replaceFirst(Pattern.quote(strReference), Matcher.quoteReplacement(strNewName));
					val.put("referencefolder", strNew);
					String strSql ="";
					// The update matches the exact old folder, so all rows sharing it move in one
					// statement; a later cursor row with the same old value then matches nothing.
					strSql = "UPDATE favinfo SET referencefolder = "+DatabaseUtils.sqlEscapeString(strNew) + " where referencefolder = "+DatabaseUtils.sqlEscapeString(strOldRef);
				    db.execSQL(strSql);
				}
			}while(c.moveToNext());	
			// Commits the per-row updates together; without setTransactionSuccessful,
			// endTransaction would roll them back.
			db.setTransactionSuccessful();
			db.endTransaction();
			c.close();
			isChanged=true;
		}catch(Exception e)
		{
			return isChanged;
		}
		return isChanged;
	}
	
	public int updateFileDetails(ContentValues args,String strReferenceFolder, String strFileName, String strIsSyncThumb){
		if(db.isOpen())
		{
		}
		else
		{
			db=getDb();
		}
		if (strIsSyncThumb.equals("1"))
		{
			strIsSyncThumb = "idrivesyncthumb";
		}
		else
		{
			strIsSyncThumb = "";
		}
		// Only a row matching name, folder and the mapped marker exactly is updated; the return
		// value is the number of rows changed.
		String strWhereCondition = "filename=" + DatabaseUtils.sqlEscapeString(strFileName) + " AND referencefolder=" +DatabaseUtils.sqlEscapeString(strReferenceFolder) + " AND issyncthumb=" + DatabaseUtils.sqlEscapeString(strIsSyncThumb);
		return db.update("favinfo", args, strWhereCondition, null);
	}
	/**
	 * Rows with hasthumbnail 'Y', sorted by file name ignoring case; null if the query throws
	 * SQLException.
	 */
	public Cursor getThumbnails() {
		if(db.isOpen())
		{
		}
		else
		{
			db=getDb();
		}
		Cursor c=null;
		String strReason="";
		strReason="hasthumbnail="+DatabaseUtils.sqlEscapeString("Y");
		try {
			c=db.query("favinfo", null, strReason, null, null, null, "filename COLLATE NOCASE");
		} catch (SQLException s){
			System.out.println("error in query  for sync images  :::"+s);
		}
		return c;
	}
	/**
	 * Same test as isThumbPresent, but any exception yields false.
	 */
	public boolean isGalleryEnabled() {
		if(db.isOpen())
		{
		}
		else
		{
			db=getDb();
		}
		String strReason="";
		strReason="hasthumbnail="+DatabaseUtils.sqlEscapeString("Y");
		try {
			Cursor c=db.query("favinfo", null, strReason, null, null, null, null, null);
			if(c.getCount()>0)
			{
				c.close();
				return true;
			}
			else
			{
				c.close();
				return false;
			}
		} catch (Exception s){}
		return false;
	}
	/**
	 * Returns "yes" when a row with this folder and file name exists, else "no", including on any
	 * exception.
	 */
	public String getStarValue(String strFileName, String strReference) {
		if(db.isOpen())
		{
		}
		else
		{
			db=getDb();
		}
		String strReason="";
		Cursor cursor;
		String strIsStar="no";
		strReason="referencefolder="+DatabaseUtils.sqlEscapeString(strReference)+ " AND filename=" + DatabaseUtils.sqlEscapeString(strFileName);
		try {
			cursor=db.query("favinfo",new String[]{"_id"}, strReason, null, null, null, null, null);
			if(cursor != null && cursor.getCount() > 0)
			{
				strIsStar="yes";
			}
			if(cursor != null)
				cursor.close();
		} catch (Exception s){}
		return strIsStar;
	}
	/**
	 * True only if a row with this name and folder exists; any exception leaves it false.
	 */
	public boolean isFilePresent(String strFilename,String strReference)
	{
		if(db.isOpen())
		{
		}
		else
		{
			db=getDb();
		}
		String strReason="";
		Cursor c;
		boolean bIsPresent = false;
		strReason="filename=" + DatabaseUtils.sqlEscapeString(strFilename) + " AND referencefolder="+DatabaseUtils.sqlEscapeString(strReference);
		try 
		{
			c=db.query("favinfo",new String[]{"_id"}, strReason, null, null, null, null, null);
			if(c != null)
			{
				c.moveToFirst();
				if(c.getCount() > 0)
				{
					bIsPresent = true;
				}
				c.close();
			}
		} catch (Exception s){}
		return bIsPresent;
	}
	public String getNextDownloadPath(String strStatus)
	{
		if(db.isOpen())
		{
		}
		else
		{
			db=getDb();
		}
		String strReason="";
		Cursor c = null;
		String strFullPath = null;
		strReason="status="+DatabaseUtils.sqlEscapeString(strStatus);
		try{
			// Ordered by _id, so the earliest inserted row with that status is used; null when
			// none matches.
			c=db.query("favinfo",null, strReason, null, null, null, "_id");
			if(c!=null && c.getCount() > 0)
			{
				c.moveToFirst();
				int iRefIndex = c.getColumnIndex("referencefolder");
				int iFileindex = c.getColumnIndex("filename");
				String strReferenceFolder = c.getString(iRefIndex);
				String strFilename = c.getString(iFileindex);
				// Joins with one slash. Example: folder "/" and "a.txt" give "/a.txt"; folder
				// "/docs" gives "/docs/a.txt".
				if(strReferenceFolder.endsWith("/"))
				{
					strFullPath = strReferenceFolder+strFilename;
				}
				else
				{
					strFullPath = strReferenceFolder+"/"+strFilename;
				}
			}
		}
		catch (SQLException s){}
		finally
		{
			try{
			c.close();
			}catch (Exception e){}
		}
		return strFullPath;
	}
	public String getDownloadStatusForPath(String strPath)
	{
		if(db.isOpen())
		{
		}
		else
		{
			db=getDb();
		}
		String strFilename = null;
		String strReferencefolder = null;
		String strReason="";
		Cursor c = null;
		String strStatus = null;
		// Splits the path at its last slash. Example: "/docs/a.txt" gives file "a.txt" and folder
		// "/docs"; "/a.txt" gives an empty folder, which the check below turns into "/".
		strFilename = strPath.substring(strPath.lastIndexOf("/")+1);
		// lastIndexOf finds the trailing file name, and subtracting 1 drops the slash before it.
		strReferencefolder = strPath.substring(0,strPath.lastIndexOf(strFilename)-1);
		if(strReferencefolder.equals(""))
		{
			strReferencefolder = "/";
		}
		strReason="referencefolder="+DatabaseUtils.sqlEscapeString(strReferencefolder) + " AND filename="+DatabaseUtils.sqlEscapeString(strFilename);
		try{
			// Status of the earliest matching row by _id, or null when no row matches.
			c=db.query("favinfo",null, strReason, null, null, null, "_id");
			if(c!=null && c.getCount() > 0)
			{
				c.moveToFirst();
				int iStatusIndex = c.getColumnIndex("status");
				strStatus = c.getString(iStatusIndex);
			}
		}
		catch (SQLException s){}
		finally
		{
			try{
			c.close();
			}catch (Exception e){}
		}
		return strStatus;
	}
	public boolean updateCacheDetails(ContentValues args,String strReference, String strFileName)
	{
		if(db.isOpen())
		{
		}
		else
		{
			db=getDb();
		}
		String strReason;
		strReason = "filename=" + DatabaseUtils.sqlEscapeString(strFileName) + " AND referencefolder=" +DatabaseUtils.sqlEscapeString(strReference);
		// True when at least one row matching name and folder was updated.
		return db.update("favinfo", args, strReason, null) > 0;
	}
	public String getFileVersion(String strFileName, String strReferencename, String strIsSyncThumb)
	{
		if(db.isOpen())
		{
		}
		else
		{
			db=getDb();
		}
		String strWhereCondition="";
		String strVersion = null;
		if (strIsSyncThumb.equals("1"))
		{
			strIsSyncThumb = "idrivesyncthumb";
		}
		else
		{
			strIsSyncThumb = "";
		}
		// A folder named "Home" in any case is looked up as "/".
		strWhereCondition = "referencefolder=" + DatabaseUtils.sqlEscapeString(strReferencename.equalsIgnoreCase("Home")?"/":strReferencename) + "" 
				+ " AND filename=" + DatabaseUtils.sqlEscapeString(strFileName) + " AND issyncthumb=" + DatabaseUtils.sqlEscapeString(strIsSyncThumb);

		try{
			Cursor cVersion=db.query("favinfo", new String[] { "_id", "version" }, strWhereCondition, null, null, null, null, null);
			if(cVersion != null && cVersion.getCount()>0)
			{
				cVersion.moveToFirst();
				int iErrcodeIndex=cVersion.getColumnIndex("version");
				strVersion=cVersion.getString(iErrcodeIndex);
			}
			if(cVersion != null)
				cVersion.close();
		}catch(Exception e)
		{
			return strVersion;
		}
		return strVersion;
	}
	/**
	 * Returns "1" when the matching row's marker equals the marker text ignoring case, "0" for any
	 * other stored value, and null when no row matches or the query fails.
	 */
	public String isSyncFile_shortcut(String strFileName, String strReferencename)
	{
		if(db.isOpen())
		{
		}
		else
		{
			db=getDb();
		}
		String strIssyncThumb = null;
		String strWhereCondition="";
		strWhereCondition = "referencefolder=" + DatabaseUtils.sqlEscapeString(strReferencename.equalsIgnoreCase("Home")?"/":strReferencename) + "" 
				+ " AND filename=" + DatabaseUtils.sqlEscapeString(strFileName);

		try{
			Cursor cVersion=db.query("favinfo", new String[] { "_id", "issyncthumb" }, strWhereCondition, null, null, null, null, null);
			if(cVersion != null && cVersion.getCount()>0)
			{
				cVersion.moveToFirst();
				int iErrcodeIndex=cVersion.getColumnIndex("issyncthumb");
				String strVersion1 = "";
				strVersion1 =cVersion.getString(iErrcodeIndex);
				if ("idrivesyncthumb".equalsIgnoreCase(strVersion1))
				{
					strIssyncThumb = "1";
				}
				else
				{
					strIssyncThumb = "0";
				}
			}
			if(cVersion != null)
				cVersion.close();
		}catch(Exception e)
		{
			return strIssyncThumb;
		}
		return strIssyncThumb;
	}

	//Get All table fields from favinfo table
	public HashMap<String, String> getFileDetails(String strReferencename, String strFileName, String issyncthumb)
	{
		if(db.isOpen())
		{
		}
		else
		{
			db=getDb();
		}
		String strWhereCondition="";
		// Unlike the other methods, only "0" and "1" are mapped here; any other value is matched
		// as stored marker text.
		if(issyncthumb.equals("0"))
		{
			issyncthumb = "";
		}
		else if(issyncthumb.equals("1"))
		{
			issyncthumb = "idrivesyncthumb";
		}
		strWhereCondition = "filename="+DatabaseUtils.sqlEscapeString(strFileName)+" AND referencefolder=" +DatabaseUtils.sqlEscapeString(strReferencename) +" AND issyncthumb=" + DatabaseUtils.sqlEscapeString(issyncthumb);
		HashMap<String, String> hFileDetails = null;
		Cursor cFileDetails = null;

		try{
			cFileDetails=db.query("favinfo", null, strWhereCondition, null, null, null, null, null);
			// When no row matches, moveToFirst leaves the cursor before the first row, getString
			// throws and is caught, so the already created empty map is returned; null comes back
			// only if the query itself throws.
			if(cFileDetails != null )
			{
				cFileDetails.moveToFirst();
				hFileDetails = new HashMap<String, String>();
				int iServiceIndex = 0;
				iServiceIndex = cFileDetails.getColumnIndex("filename");
				hFileDetails.put("filename", cFileDetails.getString(iServiceIndex));
				iServiceIndex = cFileDetails.getColumnIndex("filetype");
				hFileDetails.put("filetype", cFileDetails.getString(iServiceIndex));
				iServiceIndex = cFileDetails.getColumnIndex("contentlength");
				hFileDetails.put("contentlength", cFileDetails.getString(iServiceIndex));
				iServiceIndex = cFileDetails.getColumnIndex("referencefolder");
				hFileDetails.put("referencefolder", cFileDetails.getString(iServiceIndex));
				iServiceIndex = cFileDetails.getColumnIndex("version");
				hFileDetails.put("version", cFileDetails.getString(iServiceIndex));
				iServiceIndex = cFileDetails.getColumnIndex("lastmodifieddate");
				hFileDetails.put("lastmodifieddate", cFileDetails.getString(iServiceIndex));
				iServiceIndex = cFileDetails.getColumnIndex("insertiondate");
				hFileDetails.put("insertiondate", cFileDetails.getString(iServiceIndex));
				iServiceIndex = cFileDetails.getColumnIndex("hasthumbnail");
				hFileDetails.put("hasthumbnail", cFileDetails.getString(iServiceIndex));
				iServiceIndex = cFileDetails.getColumnIndex("isdevice");
				hFileDetails.put("isdevice", cFileDetails.getString(iServiceIndex));
				iServiceIndex = cFileDetails.getColumnIndex("iscurrentdevice");
				hFileDetails.put("iscurrentdevice", cFileDetails.getString(iServiceIndex));
				iServiceIndex = cFileDetails.getColumnIndex("devicetype");
				hFileDetails.put("devicetype", cFileDetails.getString(iServiceIndex));
				iServiceIndex = cFileDetails.getColumnIndex("devicename");
				hFileDetails.put("devicename", cFileDetails.getString(iServiceIndex));
				iServiceIndex = cFileDetails.getColumnIndex("devicereferencepath");
				hFileDetails.put("devicereferencepath", cFileDetails.getString(iServiceIndex));
				iServiceIndex = cFileDetails.getColumnIndex("isshortcut");
				hFileDetails.put("isshortcut", cFileDetails.getString(iServiceIndex));
				cFileDetails.close();
			}
		}catch(Exception e){
			if(cFileDetails != null)
				cFileDetails.close();
		}
		return hFileDetails;
	}
	/**
	 * Arguments: [0] file name, [1] folder, and an optional [2] matched as the raw stored marker,
	 * with no "1"/"0" mapping; at least two are needed. Returns version and contentlength of the
	 * first match, or null.
	 */
	public HashMap<String, String> getFileSizeVersion(String... strFileEntry) {
		if (db.isOpen())
		{
		}
		else
		{
			db = getDb();
		}
		Cursor c = null;
		String strCondition = null;
		if (strFileEntry.length == 2)
		{
			strCondition = "referencefolder="
					+ DatabaseUtils.sqlEscapeString(strFileEntry[1])
					+ " AND filename="
					+ DatabaseUtils.sqlEscapeString(strFileEntry[0]);
		}
		else
		{
			strCondition = "referencefolder="
					+ DatabaseUtils.sqlEscapeString(strFileEntry[1])
					+ " AND filename="
					+ DatabaseUtils.sqlEscapeString(strFileEntry[0])
					+ " AND issyncthumb="
					+ DatabaseUtils.sqlEscapeString(strFileEntry[2]);
		}
		try {
			c = db.query("favinfo", new String[] { "version","contentlength" },
					strCondition, null, null, null, null, null);
			if((c != null) && (c.getCount()>0))
			{
				HashMap<String,String> hVersion = new HashMap<String, String>();
				c.moveToFirst();
				hVersion.put("version",c.getString(c.getColumnIndex("version")));
				hVersion.put("contentlength",c.getString(c.getColumnIndex("contentlength")));
				c.close();
				return hVersion;
			}
			if(c != null)
				c.close();
		} catch (Exception e) {
			Log.i("getFileSizeVersion()", e.getMessage());
		}
		return null;
	}

}
