package com.dordero.android.ibackup.activity.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;

/**
 * This class interacts with the cache info table to insert, update
 *         and delete operations on cached files
 *
 */
public class DbCacheInfo extends DBAdapterNew {

	private Context ctx;

	public DbCacheInfo(Context context) {
		super(context);
		this.ctx = context;
	}


	/**
	 * Insert a file info to the cache info table
	 * 
	 * @param contentValues
	 *            record to insert
	 */
	public void insertFileInfo(ContentValues contentValues) {

		ctx.getContentResolver().insert(
				MyIBackupProvider.cacheInfoUri, contentValues);
	}

	/**
	 * Deletes all the records from the cache info table
	 * 
	 * @return number of deleted rows
	 */
	public int deleteFileTable() {
		// A null where clause deletes every row in the table.
		return ctx.getContentResolver().delete(
				MyIBackupProvider.cacheInfoUri, null, null);
	}

	/**
	 * deletes the file fileName from the cache info table
	 * 
	 * @param referenceFolder
	 *            folder in which file fileName is present
	 * @param fileName
	 *            actual file name
	 * @return number of deleted rows
	 */
	public int deleteFileTableData(String referenceFolder, String fileName) {

		String whereClause = "filename"
				+ "="
				+ DatabaseUtils.sqlEscapeString(fileName)
				+ " AND "
				+ "referencefolder"
				+ "="
				+ DatabaseUtils.sqlEscapeString(referenceFolder);

		int numberOfFilesDeleted = ctx.getContentResolver().delete(
				MyIBackupProvider.cacheInfoUri,
				whereClause, null);
		// Nested rows are removed only when the file's own row was deleted.
		if(numberOfFilesDeleted > 0) {
			// This joins folder and name with exactly one slash. Both "/docs" and "/docs/" with
			// "a" give "/docs/a".
			if (referenceFolder.endsWith("/"))
				 deleteRelatedTuples(referenceFolder +fileName);
			else
				deleteRelatedTuples(referenceFolder+"/" +fileName);
			
		}
		
		return numberOfFilesDeleted;

	}
	
	public int deleteRelatedTuples(String path) {
		try{
			String file = path.endsWith("/") ? path : path + "/";
			String where = "referencefolder" + " = ? OR substr(referencefolder, 1, length(?)) = ?";
			// The rows of the folder itself and of every folder below it are deleted, such as
			// "/docs/a" and "/docs/a/x", not "/docs/ab".
			String[] args = new String[] { path, file, file };
			ctx.getContentResolver().delete(MyIBackupProvider.cacheInfoUri, where, args);		
		}catch(Exception e)
		{
			
		}
		// Always returns 0 whatever was deleted, and any exception is swallowed.
		return 0;		
		
	}
	

	public Cursor getAllFiles(String referenceFolder) {

		String whereClause = "referencefolder"
				+ "="
				+ DatabaseUtils.sqlEscapeString(referenceFolder);

		Cursor cursor = null;
		try {
			cursor = ctx.getContentResolver().query(
					MyIBackupProvider.cacheInfoUri, null,
					whereClause, null, null);
		} catch (SQLException sqlException) {
		}
		// This is null on SQLException or when the provider returns none. The caller must close a
		// non-null cursor.
		return cursor;
	}

	/**
	 * Determine for a particular file whether the file is already present with
	 * the same name, folder and version
	 * 
	 * @param lastUpdated
	 *            version to check
	 * @param folderName
	 *            folder to check
	 * @param fileName
	 *            filename to check
	 * @return true if version is same, false otherwise
	 */
	public boolean isVersionSame(String lastUpdated, String folderName,
			String fileName) {
		boolean boolReturn = false;
		Cursor cursor = null;
		String whereClause = "referencefolder"
				+ "="
				+ DatabaseUtils.sqlEscapeString(folderName)
				+ " AND filename" + "="
				+ DatabaseUtils.sqlEscapeString(fileName)
				+ " AND lastmodifieddate=" + DatabaseUtils.sqlEscapeString(lastUpdated);
		try {
			cursor = ctx.getContentResolver().query(
					MyIBackupProvider.cacheInfoUri, null,
					whereClause, null, null);
			if (cursor != null && cursor.getCount() > 0) {

				boolReturn = true;

			}

		} catch (Exception e) {

		} finally {
			if (cursor != null)
				cursor.close();
		}
		// Any error while querying yields false.
		return boolReturn;

	}

	/**
	 * From a particular folder, get all the files that do not have "isFav" flag set
	 * @param folderName folder from which list of file is required
	 * @return files from a particular folder whose "isFav" flag not set
	 */
	public Cursor getFilesToDelete(String folderName) {
		
		String whereClause = "referencefolder"
				+ "="
				+ DatabaseUtils.sqlEscapeString(folderName)
				+ " AND isFav" + " != "
				+ DatabaseUtils.sqlEscapeString("1");
		
		Cursor cursor = null;
		try {

			String[] columns = new String[] { "_id", "filename", "referencefolder" };
			cursor = ctx.getContentResolver().query(
					MyIBackupProvider.cacheInfoUri, columns,
					whereClause, null, null);
		} catch (SQLException sqlException) {
			
		}

		// This is null if the query throws or the provider returns none. The caller must close a
		// non-null cursor.
		return cursor;
	}
	public boolean updateFileDetailsForRename(ContentValues contentValues,
			String referenceKey, String oldlocalFolderForDirectFile,
			String originalName) {
	
		boolean bolReturn = false;
		String whereClause = "filename" + "="
				+ DatabaseUtils.sqlEscapeString(originalName) + " AND "
				+ "referencefolder" + "="
				+ DatabaseUtils.sqlEscapeString(referenceKey);

		int numberOfRows;
		numberOfRows = ctx.getContentResolver().update(
				MyIBackupProvider.cacheInfoUri, contentValues,
				whereClause, null);
		if (numberOfRows > 0)
			bolReturn = true;
		// The old path is built from referenceKey and originalName, and the new path from
		// oldlocalFolderForDirectFile and the new "filename" value. Example: "/docs", "a", "/docs"
		// and "b" move the prefix "/docs/a" to "/docs/b". This step runs even when no row was
		// updated.
		if (referenceKey.endsWith("/"))
			if (oldlocalFolderForDirectFile.endsWith("/"))
				renameRelatedTuples(oldlocalFolderForDirectFile + contentValues.get("filename"),
						referenceKey + originalName);
			else
				renameRelatedTuples(oldlocalFolderForDirectFile +"/" + contentValues.get("filename"),
						referenceKey + originalName);
		else if (oldlocalFolderForDirectFile.endsWith("/"))
			renameRelatedTuples(oldlocalFolderForDirectFile + contentValues.get("filename"),
					referenceKey + "/" +originalName);
		else
			renameRelatedTuples(oldlocalFolderForDirectFile +"/" + contentValues.get("filename"),
					referenceKey + "/" +originalName);
		return bolReturn;
	}
	
	
	public boolean renameRelatedTuples(String localFolder,String referenceKey) {
		boolean bolReturn = false;
		Cursor c = null;
		try{
			String file = referenceKey.endsWith("/") ? referenceKey : referenceKey + "/";
			String[] columns = new String[] { "_id",
					"referencefolder", "filename" };

			// The folder itself, or a folder below it ("/docs/a/x", not "/docs/ab").
			String where = "referencefolder" + " = ? OR substr(referencefolder, 1, length(?)) = ?";
			String args[] = new String[] { referenceKey, file, file };

			c = ctx.getContentResolver().query(
					MyIBackupProvider.cacheInfoUri, columns,
					where, args, null);

			if (c != null && c.getCount() > 0) {
				c.moveToFirst();
				do {
					String referenceFolder = c.getString(1);
					ContentValues cv = new ContentValues();
					// Only rows that really start with the old prefix are rewritten.
					if(referenceFolder.startsWith(referenceKey)){
						referenceFolder = localFolder + referenceFolder.substring(referenceKey.length());
						cv.put("referencefolder", referenceFolder);
						// Matching on the old referencefolder value updates every row in that
						// folder in one call.
						String whereClause = "referencefolder"
								+ " = "
								+ DatabaseUtils.sqlEscapeString( c.getString(1));									
					
						ctx.getContentResolver().update(
										MyIBackupProvider.cacheInfoUri,
										cv, whereClause, null);					
						
					}			
				} while (c.moveToNext());
				c.close();
				// True only when the query returned at least one row, even if none of them were
				// rewritten.
				bolReturn = true;
			}
		}catch(Exception e)
		{
			
		} finally {
			if (c != null && !c.isClosed())
				c.close();
		}
		return bolReturn;
	}
	

	/**
	 * 
	 * This method tells whether the file is present in the given folder or not
	 */

	public boolean isFilePresent(String path, String referenceFolder,
			String fileName) {
		String whereClause = "filename"
				+ "="
				+ DatabaseUtils.sqlEscapeString(fileName)
				+ " AND "
				+ "referencefolder"
				+ "="
				+ DatabaseUtils.sqlEscapeString(referenceFolder);

		boolean bolReturn = false;
		Cursor cursor = null;
		String[] columns = new String[] { "_id" };
		try {
			cursor = ctx.getContentResolver().query(
					MyIBackupProvider.cacheInfoUri, columns,
					whereClause, null, null);
			if (cursor != null) {
				cursor.moveToFirst();
				if (cursor.getCount() > 0)
					bolReturn = true;
			}
		} catch (Exception sqlException) {
		} finally {
			if (cursor != null)
				cursor.close();
		}
		// Any error while querying yields false.
		return bolReturn;
	}



	/**
	 * Function is used to Update details in Table.
	 * 
	 * @return true if any row was updated
	 */
	public boolean updateFileDetailsForFAV(ContentValues contentValues,
			String referencefolder, String filename) {
		boolean bolReturn = false;
		String whereClause = "filename"
				+ "="
				+ DatabaseUtils.sqlEscapeString(filename)
				+ " AND "
				+ "referencefolder"
				+ "="
				+ DatabaseUtils.sqlEscapeString(referencefolder);

		int numberOfRows;
		numberOfRows = ctx.getContentResolver().update(
				MyIBackupProvider.cacheInfoUri, contentValues,
				whereClause, null);
		if (numberOfRows > 0)
			bolReturn = true;
		return bolReturn;
	}

}
