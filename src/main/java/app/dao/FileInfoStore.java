package app.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;

import com.dordero.android.ibackup.activity.database.MyIBackupProvider;

import app.backup.Utility;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Data store that interacts with file info storage 
 *	
 */
public class FileInfoStore extends BaseDataStore {

	Context context=null;
	/**
	 * @param context context used to reach the content resolver
	 */
	public FileInfoStore(Context context) {
		super(context);
		this.context=context;
	}
	/**
	 * Returns sort order on file name
	 * @return sort order of file name
	 */
	private String getFilenameSortOrder(){
		return "fileinfo.iscurrentdevice DESC ,fileinfo.isdevice DESC ,fileinfo.filetype ,fileinfo.filename COLLATE NOCASE";
	}
	/**
	 * Returns sort order on date 
	 * @return string format of sort order
	 */
	private String getDateSortOrder(){
		return "fileinfo.iscurrentdevice DESC ,fileinfo.isdevice DESC ,fileinfo.filetype ,fileinfo.lastmodifieddate DESC";
	}	
	/**
	 * Returns sort order by checking sort technique and returns sort order accordingly
	 * @return sort order
	 */
	private String getSortOrder(){
		// Any technique other than "SORTA2Z", compared case-insensitively, falls back to date
		// order. Both orders first put the current device, then device rows, and group by
		// filetype.
		if(Utility.getSortTechnique(context).equalsIgnoreCase("SORTA2Z"))
			return getFilenameSortOrder();
		else
			return getDateSortOrder();		
	}
	/**
	 * Updates given file in fileinfo table
	 * @param values contains file info data to be updated  
	 * @param referencefolder folder reference path
	 * @param filename name of file to be updated
	 * @return true if successful
	 */
	public boolean updateFile(ContentValues values,String referencefolder,String filename){
		String where ="filename="+DatabaseUtils.sqlEscapeString(filename)+" AND referencefolder="+DatabaseUtils.sqlEscapeString(referencefolder);
		// More than one row can match. Any positive count counts as success.
		if(context.getContentResolver().update(MyIBackupProvider.fileInfoUri, values, where, null)>0){
			return true;
		}
		else{
			return false;
		}
	}
	/**
	 * Updates file and all its references
	 * @param values file data
	 * @param referencefolder reference path of old file
	 * @param devicepath new parent path of the file
	 * @param filename name of file
	 * @return true if successful
	 */
	public boolean updateFileAndMovePaths(ContentValues values,String referencefolder,String devicepath,String filename){
		boolean result=false;
		String where ="filename="+DatabaseUtils.sqlEscapeString(filename)+" AND referencefolder="+DatabaseUtils.sqlEscapeString(referencefolder);
		if(context.getContentResolver().update(MyIBackupProvider.fileInfoUri, values, where, null)>0){
			result=true;
		}
		// Child references are renamed only when the file row itself was updated. A failed update
		// leaves the whole tree untouched.
		if(result){
			String oldName=null;
			String newName=null;
			// The four branches join folder and name with exactly one "/". Example:
			// referencefolder "/docs", filename "x", devicepath "/new/", new filename "y" give old
			// "/docs/x" and new "/new/y". values must carry "filename", or the new path is built
			// from its absence.
			if(referencefolder.endsWith("/")){
				if(devicepath.endsWith("/")){
					newName=devicepath+values.get("filename");
					oldName=referencefolder+filename;
				}
				else{
					newName=devicepath+"/"+values.get("filename");
					oldName=referencefolder+filename;
				}
			}
			else{
				if(devicepath.endsWith("/")){
					newName=devicepath+values.get("filename");
					oldName=referencefolder+"/"+filename;
				}
				else{
					newName=devicepath+"/"+values.get("filename");
					oldName=referencefolder+"/"+filename;
				}
			}
			renameFolderReferences(newName, oldName);
		}
		return result;
	}
	/**
	 * Clears the file info table
	 * @return the rows affected
	 */
	public int deleteAllFiles(){
		// Passing no selection deletes every row the provider exposes at this URI.
		return context.getContentResolver().delete(MyIBackupProvider.fileInfoUri, null, null);
	}
	/**
	 * Deletes finished files in a folder
	 * @param devicepath unused
	 * @param folderpath reference path of the folder
	 * @return the rows affected 
	 */
	public int deleteFinishedFilesInFolder(String devicepath,String folderpath){
		StringBuffer where=new StringBuffer();
		where.append("referencefolder=").append(DatabaseUtils.sqlEscapeString(folderpath));
		where.append(" AND uploadstatus=").append(DatabaseUtils.sqlEscapeString("finished"));
		int rows=context.getContentResolver().delete(MyIBackupProvider.fileInfoUri, where.toString(), null);
		// Finished rows below the folder are cleaned up only when at least one finished row was
		// deleted directly in it. devicepath is never read.
		if(rows>0){
			deleteFolderFiles(folderpath);
		}
		return rows;
	}
	/**
	 * Deletes a file in given folder path
	 * @param folderpath foldername from which the file is to be deleted
	 * @param filename name of file to be deleted
	 * @return the rows affected 
	 */
	public int deleteFile(String folderpath,String filename){
		int rows=-1;
		// COLLATE NOCASE applies only to the filename comparison. The reference folder must still
		// match exactly.
		String where ="filename="+DatabaseUtils.sqlEscapeString(filename)+" COLLATE NOCASE AND referencefolder="+DatabaseUtils.sqlEscapeString(folderpath);
		rows=context.getContentResolver().delete(MyIBackupProvider.fileInfoUri, where, null);
		if(rows>0){
			String foldername=null;
			if(folderpath.endsWith("/"))
				foldername=folderpath+filename;
			else
				foldername=folderpath+"/"+filename;
			// The deleted entry may be a folder, so finished rows under "folderpath/filename" are
			// removed too, but only after the entry itself was deleted.
			deleteFolderFiles(foldername);
		}
		return rows;	
	}
	/**
	 * Deletes finished files whose reference folder starts with the given path
	 * @param foldername folder path prefix
	 * @return always 0
	 */
	public int deleteFolderFiles(String foldername){
		String where=null;
		try{
		// The path is bound as an argument, so it needs no quoting. prefix holds the path with
		// one trailing "/".
		String prefix=foldername.endsWith("/")?foldername:foldername+"/";
		where="(referencefolder=? OR substr(referencefolder,1,length(?))=?) AND uploadstatus="+DatabaseUtils.sqlEscapeString("finished");
		// This matches "/a/b" and its subfolders exactly, not a folder such as "/a/bc".
		String[] selectionArgs={foldername,prefix,prefix};
		// Only rows still marked finished are removed under the prefix. Failures are swallowed and
		// the method returns 0 regardless.
		context.getContentResolver().delete(MyIBackupProvider.fileInfoUri, where, selectionArgs);
		}catch(Exception e){
			
		}		
		return 0;
	}
	/**
	 * Renames all references of a folder name
	 * @param newfoldername new name of folder to be renamed 
	 * @param oldfoldername old name of the folder 
	 * @return true if matching references were found and processed
	 */
	public boolean renameFolderReferences(String newfoldername,String oldfoldername){
		boolean flag=false;
		Cursor cursor=null;
			try{
			String escapedfoldername=oldfoldername.endsWith("/")?oldfoldername:oldfoldername+"/";
			// The name is bound as an argument, so it needs no quoting; escapedfoldername holds the
			// old path with one trailing "/", for example "/a/b" becomes "/a/b/".
			// Rows of the old folder itself and of nested subfolders at any depth are returned,
			// but not siblings such as "/a/bc".
			cursor=context.getContentResolver().query(MyIBackupProvider.fileInfoUri, new String[]{"_id","referencefolder","filename"}, "referencefolder=? OR substr(referencefolder,1,length(?))=?", new String[]{oldfoldername,escapedfoldername,escapedfoldername}, null);
			if(null!=cursor && cursor.getCount()>0){
				cursor.moveToFirst();
				do{
					// Column 1 is referencefolder, not the file name, because of the projection
					// order above.
					String filename=cursor.getString(1);
					ContentValues cv=new ContentValues();
					// This exact, case-sensitive prefix check repeats the match made by the
					// query.
					if(filename.startsWith(oldfoldername)){
						// Pattern.quote and Matcher.quoteReplacement keep regex characters and "$"
						// or "\" in paths literal. Because the prefix check passed, the first
						// match is at the start. Example: old "/a/b", new "/a/c" turns "/a/b/x"
						// into "/a/c/x".
						cv.put("referencefolder",filename.replaceFirst(Pattern.quote(oldfoldername), Matcher.quoteReplacement(newfoldername)));
						// This updates every row sharing this referencefolder at once. Later
						// cursor rows with the same value then match nothing, since the cursor
						// holds values read before any update.
						String where="referencefolder = "+DatabaseUtils.sqlEscapeString(filename);
						context.getContentResolver().update(MyIBackupProvider.fileInfoUri, cv, where, null);
					}
				}while(cursor.moveToNext());
				// The flag is true whenever the query returned rows, even if none passed the
				// prefix check and nothing was updated.
				flag=true;
			}
		}catch(Exception e){
			
		}finally{
			if(null!=cursor && !cursor.isClosed())
				cursor.close();
		}
		return flag;
	}
	/**
	 * Returns file count in given folder
	 * @param referencefolder reference path of folder
	 * @param filetype  type of file
	 * @return file count in the given folder
	 */
	public int countFilesByFolderAndType(String referencefolder,String filetype){
		int count=0;
		Cursor cursor=null;
		String where="referencefolder="+DatabaseUtils.sqlEscapeString(referencefolder)+" AND filetype="+DatabaseUtils.sqlEscapeString(filetype);
		try {
				// Only the row count is used. The projection does not change it.
				String[] proj={"_id","filename","contentlength","lastmodifieddate","filetype","version","insertiondate","devicetype","iscurrentdevice","isdevice","referencefolder"};
				cursor=context.getContentResolver().query(MyIBackupProvider.fileInfoUri, proj, where, null, null);
				count=cursor.getCount();
		}catch(SQLException e){
			if(null!=cursor && !cursor.isClosed())
				cursor.close();
		}finally{
			if(null!=cursor && !cursor.isClosed())
				cursor.close();
		}
		return count;
	}
	/**
	 * Returns all information of a file
	 * @param referencefolder reference path of folder 
	 * @param filename name of the file whose info is needed
	 * @return hashmap containing file's all information filled into it
	 */
	public HashMap<String,String> getFileInfo(String referencefolder,String filename){
		HashMap<String,String> map=null;
		Cursor cursor=null;
		// An empty reference folder is looked up as "/", so the root is stored as "/".
		if(referencefolder.equals("")){
			referencefolder="/";
		}
		String where="filename="+DatabaseUtils.sqlEscapeString(filename)+" AND referencefolder="+DatabaseUtils.sqlEscapeString(referencefolder);
		try{
			// A null projection returns every column, which the reads below rely on.
			cursor=context.getContentResolver().query(MyIBackupProvider.fileInfoUri, null, where, null, null);
			if(null!=cursor){
				cursor.moveToFirst();
				// The map is created before any value is read. When no row matches, the first read
				// past the end throws and is swallowed, and an empty map is returned instead of
				// null. A column missing from the table has the same effect.
				map=new HashMap<String, String>();
				map.put("filename", cursor.getString(cursor.getColumnIndex("filename")));
				map.put("filetype", cursor.getString(cursor.getColumnIndex("filetype")));
				map.put("contentlength", cursor.getString(cursor.getColumnIndex("contentlength")));
				map.put("referencefolder", cursor.getString(cursor.getColumnIndex("referencefolder")));
				map.put("version", cursor.getString(cursor.getColumnIndex("version")));
				map.put("lastmodifieddate", cursor.getString(cursor.getColumnIndex("lastmodifieddate")));
				map.put("insertiondate", cursor.getString(cursor.getColumnIndex("insertiondate")));
				map.put("hasthumbnail", cursor.getString(cursor.getColumnIndex("hasthumbnail")));
				map.put("isdevice", cursor.getString(cursor.getColumnIndex("isdevice")));
				map.put("iscurrentdevice", cursor.getString(cursor.getColumnIndex("iscurrentdevice")));
				map.put("devicetype", cursor.getString(cursor.getColumnIndex("devicetype")));
				map.put("devicename", cursor.getString(cursor.getColumnIndex("devicename")));
				map.put("devicereferencepath", cursor.getString(cursor.getColumnIndex("devicereferencepath")));
				map.put("isshortcut", cursor.getString(cursor.getColumnIndex("isshortcut")));
				map.put("savedate", cursor.getString(cursor.getColumnIndex("savedate")));
				map.put("capturedate", cursor.getString(cursor.getColumnIndex("capturedate")));
				map.put("chk", cursor.getString(cursor.getColumnIndex("chk")));
			}
		}catch(Exception e){
			
		}finally{
			if(null!=cursor && !cursor.isClosed())
				cursor.close();
		}
		return map;
	}
	/**
	 * Returns content length of given file name
	 * @param filename name whose file size is needed
	 * @param referencefolder reference path of folder where the given file is
	 * @return size of file
	 */
	public String getFileContentLength(String filename,String referencefolder){
		String size=null;
		Cursor cursor=null;
		String where="referencefolder="+DatabaseUtils.sqlEscapeString(referencefolder)+" AND filename="+DatabaseUtils.sqlEscapeString(filename);
		try {
				String[] proj={"_id","contentlength"};
				cursor=context.getContentResolver().query(MyIBackupProvider.fileInfoUri, proj, where, null, null);
				if(null !=cursor && cursor.getCount()>0){
					cursor.moveToFirst();
					size=cursor.getString(cursor.getColumnIndex("contentlength"));
				}
		}catch(Exception e){
			
		}finally{
			if(null!=cursor && !cursor.isClosed())
				cursor.close();
		}
		return size;
	}
	/**
	 * Returns the version info of the file which is needed 
	 * @param data file name and reference folder of the file, in that order
	 * @return hashmap which contains version, contentlength, lastmodifieddate and chk of the given file, or null
	 */
	public HashMap<String, String> getFileVersionInfo(String... data){
		String where=null;
		// Both branches build the same clause. data[0] is the file name and data[1] the reference
		// folder, so at least two arguments are required. This is evaluated outside the try, so
		// too few arguments are not caught.
		if(data.length==2){
			where="referencefolder="+DatabaseUtils.sqlEscapeString(data[1])+" AND "+"filename"+"="+DatabaseUtils.sqlEscapeString(data[0]);
		}
		else{
			where="referencefolder="+DatabaseUtils.sqlEscapeString(data[1])+" AND "+"filename"+"="+DatabaseUtils.sqlEscapeString(data[0]);
		}
		Cursor cursor=null; 
		try{
			String[] proj={"version","contentlength","lastmodifieddate","chk"};
			cursor=context.getContentResolver().query(MyIBackupProvider.fileInfoUri, proj, where, null, null);
			if(null!=cursor && cursor.getCount()>0){
				HashMap<String, String> map=new HashMap<String, String>();
				// Only the first matching row is read. Every other path returns null.
				cursor.moveToFirst();
				map.put("version", cursor.getString(cursor.getColumnIndex("version")));
				map.put("contentlength", cursor.getString(cursor.getColumnIndex("contentlength")));
				map.put("lastmodifieddate", cursor.getString(cursor.getColumnIndex("lastmodifieddate")));
				map.put("chk", cursor.getString(cursor.getColumnIndex("chk")));
				return map;
			}
		}catch(Exception e){
			
		}finally{
			if(null!=cursor && !cursor.isClosed())
				cursor.close();
		}
		return null;
	}
	/**
	 * Returns file version of given file
	 * @param filename name of file whose version is needed
	 * @param referencefolder reference path of folder 
	 * @return version of given file
	 */
	public String getFileVersion(String filename,String referencefolder){
		String version=null;
		Cursor cursor=null;
		String where="referencefolder="+DatabaseUtils.sqlEscapeString(referencefolder)+" AND filename="+DatabaseUtils.sqlEscapeString(filename);
		try {
				String[] proj={"_id","version"};
				cursor=context.getContentResolver().query(MyIBackupProvider.fileInfoUri, proj, where, null, null);
				if(null != cursor && cursor.getCount()>0){
					cursor.moveToFirst();
					version=cursor.getString(cursor.getColumnIndex("version"));
				}
		}catch(Exception e){
			
		}finally{
			if(null!=cursor && !cursor.isClosed())
				cursor.close();
		}
		return version;
	}
	/**
	 * Queries the file list together with the download status from the download info table
	 * @param referencefolder unused
	 * @param where where string format for querying
	 * @param orderby sort order of query
	 * @return cursor having file list with their download status
	 */
	public Cursor queryFileListWithDownloadStatus(String referencefolder,String where,String orderby){
		Cursor c=null; 
		try{
			// Columns are qualified by table because the projection spans fileinfo and
			// downloadinfo. The caller owns the returned cursor and must close it. It is null if
			// the query throws SQLException.
			String[] proj={"fileinfo._id","downloadinfo.downloadfilestatus","fileinfo.filename","fileinfo.contentlength","fileinfo.lastmodifieddate","fileinfo.savedate","fileinfo.filetype","fileinfo.hasthumbnail","fileinfo.version","fileinfo.referencefolder","fileinfo.devicetype","fileinfo.isdevice","fileinfo.isshortcut","fileinfo.uploadstatus","fileinfo.filesrcpath"};
			c=context.getContentResolver().query(MyIBackupProvider.fileInfoIdUri, proj, where, null, orderby);
		}catch(SQLException e){
			
		}
		return c;
	}
	/**
	 * Returns count of files of given type in folder, querying the device reference path as well
	 * @param referencefolder reference path of folder to be loaded
	 * @param filetype type of files
	 * @return the count of files in given folder
	 */
	public int countFilesByFolderAndTypeForDevice(String referencefolder,String filetype){
		int count=0;
		Cursor cursor=null;
		String where="referencefolder="+DatabaseUtils.sqlEscapeString(referencefolder)+" AND filetype="+DatabaseUtils.sqlEscapeString(filetype);
		try {
				String[] proj={"_id","filename","contentlength","lastmodifieddate","filetype","version","insertiondate","devicetype","iscurrentdevice","isdevice","devicereferencepath","referencefolder"};
				cursor=context.getContentResolver().query(MyIBackupProvider.fileInfoUri, proj, where, null, null);
				count=cursor.getCount();
		}catch(SQLException e){
			if(null!=cursor && !cursor.isClosed())
				cursor.close();
		}
		finally{
			if(null!=cursor && !cursor.isClosed())
				cursor.close();
		}
		return count;
	}
	/**
	 * Returns the shortcut flag of given file
	 * @param filename name of file whose shortcut flag is needed
	 * @param referencefolder reference path of folder 
	 * @return isshortcut value of given file name 
	 */
	public String getShortcutFlag(String filename,String referencefolder){
		String isshortcut="";
		Cursor cursor=null;
		String where="referencefolder="+DatabaseUtils.sqlEscapeString(referencefolder)+" AND filename="+DatabaseUtils.sqlEscapeString(filename);
		try {
				String[] proj={"_id","isshortcut"};
				cursor=context.getContentResolver().query(MyIBackupProvider.fileInfoUri, proj, where, null, null);
				if(null!=cursor && cursor.getCount()>0){
					cursor.moveToFirst();
					isshortcut=cursor.getString(cursor.getColumnIndex("isshortcut"));
				}
		}catch(Exception e){
			
		}finally{
			if(null!=cursor && !cursor.isClosed())
				cursor.close();
		}
		return isshortcut;
	}
	/**
	 * Returns id, file name, lastmodifieddate, referencefolder, version and capturedate of files that have thumbnails in given reference folder
	 * @param referencefolder reference path of folder
	 * @return cursor over the matching files, or null on error
	 */
	public Cursor queryThumbnailFiles(String referencefolder){
		Cursor c=null;
		String where="referencefolder="+DatabaseUtils.sqlEscapeString(referencefolder)+" AND hasthumbnail="+DatabaseUtils.sqlEscapeString("Y");
		String orderby=getSortOrder();
		try{
		// The caller owns and must close the returned cursor. It is null if the query threw.
		c=context.getContentResolver().query(MyIBackupProvider.fileInfoUri, new String[]{"_id","filename","lastmodifieddate","referencefolder","version","capturedate"},where ,null ,orderby);
		}catch(Exception e){
			
		}
		return c;
	}
	/**
	 * Returns cursor to load thumbnail of all files in given folder based on capture date
	 * @param referencefolder reference path of folder
	 * @return Cursor having name, reference path and version of all files in given folder 
	 */
	public Cursor queryThumbnailFilesByCaptureDate(String referencefolder){
		Cursor c=null;
		String where="referencefolder="+DatabaseUtils.sqlEscapeString(referencefolder)+" AND hasthumbnail="+DatabaseUtils.sqlEscapeString("Y");
		try{
			 // Files are ordered like the other listings, but with newest capture date last in the
			 // key. The caller must close the cursor.
			 c=context.getContentResolver().query(MyIBackupProvider.fileInfoUri, new String[]{"_id","filename","lastmodifieddate","capturedate","referencefolder","version"},where ,null ,"fileinfo.iscurrentdevice DESC ,fileinfo.isdevice DESC ,fileinfo.filetype ,fileinfo.capturedate DESC");
		}catch(Exception e){
			
		}
		return c;
	}
	/** 
	 * Inserts a file info into fileinfo table
	 * @param values which contain file data
	 */
	public void insertFile(ContentValues values){
		// The insert result is discarded, so a failed insert is not reported to the caller.
		context.getContentResolver().insert(MyIBackupProvider.fileInfoUri, values);
	}
	/**
	 * Checks if a file exists in the given reference foldername
	 * @param referencefolder reference path of folder
	 * @param filename name of the file to be verified
	 * @return true if the file exists in the given path
	 */
	public boolean existsFileIgnoreCase(String referencefolder,String filename){
		boolean flag=false;
		Cursor cursor=null;
		// Only the name comparison ignores case. referencefolder is compared exactly.
		String where="filename="+DatabaseUtils.sqlEscapeString(filename)+" COLLATE NOCASE";
		where+=" AND referencefolder="+DatabaseUtils.sqlEscapeString(referencefolder);
		try{
			cursor=context.getContentResolver().query(MyIBackupProvider.fileInfoUri, new String[]{"_id","referencefolder","version","contentlength"}, where, null, null);
		if(null!=cursor){
			cursor.moveToFirst();
			if(cursor.getCount()>0)
				flag=true;
		}
		}catch(Exception e){
			
		}finally{
			if(null!=cursor && !cursor.isClosed())
				cursor.close();
		}
		return flag;
	}
	/**
	 * Checks if the file exists in the given reference folder
	 * @param oldfilepath unused
	 * @param referencefolder reference path of the file
	 * @param filename name of the file
	 * @return true if the file exists
	 */
	public boolean existsFileInFolder(String oldfilepath,String referencefolder,String filename) {
		boolean flag=false;
		Cursor cursor=null;
		String where="filename="+DatabaseUtils.sqlEscapeString(filename)+" AND referencefolder="+DatabaseUtils.sqlEscapeString(referencefolder);
		try{
			cursor=context.getContentResolver().query(MyIBackupProvider.fileInfoUri, null, where, null, null);
			if(null!=cursor){
				cursor.moveToFirst();
				if(cursor.getCount()>0)
					flag=true;
			}
		}catch(Exception e){
			
		}finally{
			if(null!=cursor && !cursor.isClosed())
				cursor.close();
		}
		return flag;
	}
	/**
	 * Checks if a given device folder is a current device folder
	 * @param devicepath devicereferencepath of folder to be checked
	 * @return true if the first matching row has an iscurrentdevice value other than "0"
	 */
	public boolean isCurrentDeviceFolder(String devicepath){
		String query=null;
		boolean flag=false;
		// devicereferencepath is matched with a trailing "/", so "/dev" and "/dev/" find the same
		// rows.
		if(devicepath.endsWith("/"))
			query="devicereferencepath="+DatabaseUtils.sqlEscapeString(devicepath);
		else 
			query="devicereferencepath="+DatabaseUtils.sqlEscapeString(devicepath+"/");
		Cursor cursor=null;
		try{
			cursor=context.getContentResolver().query(MyIBackupProvider.fileInfoUri,new String[]{"_id","iscurrentdevice"} , query, null, null);
			if(null!=cursor && cursor.getCount()>0){
				cursor.moveToFirst();
				// Only the first matching row decides. A null value throws here, is caught, and
				// yields false.
				if(!cursor.getString(1).equals("0"))
					flag=true;
			}
		}catch(Exception e){
			
		}finally{
			if(null!= cursor){
				cursor.close();
			}
		}
		return flag;
	}
	/**
	 * Checks if a given folder path exists in fileinfo table
	 * @param devicepath devicereferencepath whose existence is verified
	 * @return true if the devicepath exists in the fileinfo table
	 */
	public boolean existsDevicePath(String devicepath){
		boolean exists=false;
		String query=null;
		// Same trailing-slash normalisation as in isCurrentDeviceFolder.
		if(devicepath.endsWith("/"))
			query="devicereferencepath="+DatabaseUtils.sqlEscapeString(devicepath);
		else 
			query="devicereferencepath="+DatabaseUtils.sqlEscapeString(devicepath+"/");
		Cursor cursor=null;
		try{
			cursor=context.getContentResolver().query(MyIBackupProvider.fileInfoUri,new String[]{"_id","devicereferencepath"} , query, null, null);
			if(null!=cursor && cursor.getCount()>0){
				if(cursor.moveToFirst())
					exists=true;
			}
		}catch(Exception e){
			
		}finally{
			if(null!=cursor && !cursor.isClosed())
				cursor.close();
		}
		return exists;
	}
	/**
	 * Checks if a folder in fileinfo table has thumbnails
	 * @param referencefolder reference path of the folder to be verified
	 * @return true if a file in given folder path has thumbnail
	 */
	public boolean hasThumbnails(String referencefolder){
		boolean flag=false;
		Cursor cursor=null;
		String where="referencefolder="+DatabaseUtils.sqlEscapeString(referencefolder)+" AND hasthumbnail="+DatabaseUtils.sqlEscapeString("Y");
		try {
				cursor=context.getContentResolver().query(MyIBackupProvider.fileInfoUri, new String[]{"_id","filename"}, where, null, null);
				// Only SQLException is caught, so a null cursor here is not handled.
				if(cursor.getCount()>0)
					flag=true;
		}catch(SQLException e){
			if(null!=cursor && !cursor.isClosed())
				cursor.close();
		}finally{
			if(null!=cursor && !cursor.isClosed())
				cursor.close();
		}
		return flag;
	}
	/**
	 * Checks whether a given file has thumbnail in given folder path
	 * @param filename name of the file
	 * @param referencefolder  reference path of folder that contains the file
	 * @return true if the file has thumbnail, false otherwise
	 */
	public boolean hasThumbnailFile(String filename,String referencefolder){
		boolean flag=false;
		Cursor cursor=null;
		String where="filename="+DatabaseUtils.sqlEscapeString(filename)+" AND referencefolder="+DatabaseUtils.sqlEscapeString(referencefolder)+" AND hasthumbnail="+DatabaseUtils.sqlEscapeString("Y");
		try {
				cursor=context.getContentResolver().query(MyIBackupProvider.fileInfoUri, new String[]{"_id","filename"}, where, null, null);
				if(cursor.getCount()>0)
					flag=true;
		}catch(SQLException e){
			if(null!=cursor && !cursor.isClosed())
				cursor.close();
		}catch(Exception e){
			if(null!=cursor && !cursor.isClosed())
				cursor.close();
		}
		finally{
			if(null!=cursor && !cursor.isClosed())
				cursor.close();
		}
		return flag;
	}
	/**
	 * Updates file info from fileinfo for a given path and filename(caseignored)
	 * @param values data to be updated
	 * @param referencefolder reference path of folder that contains the file 
	 * @param filename name of file
	 * @return the rows affected
	 */
	public int updateFileIgnoreCase(ContentValues values,String referencefolder,String filename){
		String where="filename="+DatabaseUtils.sqlEscapeString(filename)+" COLLATE NOCASE AND referencefolder="+DatabaseUtils.sqlEscapeString(referencefolder);
		return context.getContentResolver().update(MyIBackupProvider.fileInfoUri, values, where, null);
	}
}
