/*
 * Reads and changes the fileinfo rows that describe backed-up files and folders, always through
 * the app's content resolver and MyIBackupProvider's URIs. Rows are keyed by a referencefolder
 * path plus a filename, and user strings are quoted with DatabaseUtils.sqlEscapeString or bound as
 * parameters. Deleting or renaming a single entry cascades to the rows of the folders below it:
 * the entry's full path (folder, one slash, name) is rebuilt and handed to deleteRelatedTuples or
 * renameRelatedTuples. Helpers that return a value close their own cursor, the ones returning a
 * Cursor leave it to the caller, and most swallow exceptions and fall back to 0, false, null or an
 * empty string.
 */
package com.dordero.android.ibackup.activity.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;

import com.dordero.android.ibackup.activity.util.Utility;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Extends DBAdapterNew, whose constructor receives the same context; the methods shown here reach
 * data only through the content provider, not through inherited members.
 */
public class DbFileInfo extends DBAdapterNew{
    /**
     * Context used for every content resolver call and for reading the sort preference; it is set
     * once by the constructor and must be non-null before any method runs.
     */
    Context ctx = null;
    
    public DbFileInfo(Context context) {
        super(context);
        ctx = context;
    }
    
    /**
     * Inserts one row with whatever columns cv carries; the URI the provider returns is discarded,
     * so a failed insert is not reported to the caller.
     */
    public void insertFileInfo(ContentValues cv) {
        ctx.getContentResolver().insert(
                MyIBackupProvider.fileInfoUri, cv);
    }
    
    /**
     * A null selection asks the provider to remove every row at fileInfoUri; the result is the
     * count the provider reports.
     */
    public int deleteFileTable() {
        int returnValue = ctx.getContentResolver().delete(
                MyIBackupProvider.fileInfoUri, null, null);
        return returnValue;
    }

    /**
     * Removes one entry, matching filename case-insensitively but referencefolder exactly, and
     * then removes the finished rows under the entry's own path. Example: referenceFolder "/docs"
     * with filename "Trip" gives the child path "/docs/Trip", and "/docs/" gives the same path,
     * because the slash is added only when it is missing.
     */
    public int deleteFileTableData(String referenceFolder,String filename) {
        int returnValue = 0;
        String removeUnwantedFolders = "filename=" + DatabaseUtils.sqlEscapeString(filename)+" COLLATE NOCASE AND "
                + "referencefolder=" + DatabaseUtils.sqlEscapeString(referenceFolder);
        returnValue = ctx.getContentResolver().delete(
                MyIBackupProvider.fileInfoUri, removeUnwantedFolders, null);
        // The cascade runs only when the entry itself matched, so an entry that is already gone
        // leaves its children untouched.
        if (returnValue>0) {
            if (referenceFolder.endsWith("/")) {
                deleteRelatedTuples(referenceFolder + filename);
            } else {
                deleteRelatedTuples(referenceFolder + "/" + filename);
            }
        }
        return returnValue;
    }
    /**
     * Deletes only rows whose upload status is "finished" in exactly this folder, then the
     * finished rows in the folders below it.
     */
    public int deleteFileTable(String rootFolder,String expectedReferenceFolder) {
        int returnValue = 0;
        String removeUnwantedFolders = "referencefolder=" + DatabaseUtils.sqlEscapeString(expectedReferenceFolder) + " AND "
                + "uploadstatus=" + DatabaseUtils.sqlEscapeString("finished");
        returnValue = ctx.getContentResolver().delete(
                MyIBackupProvider.fileInfoUri, removeUnwantedFolders, null);
        // Children are cleared only if this folder had at least one finished row; unfinished rows
        // survive both here and below, because the cascade also filters on status.
        if (returnValue>0) {
            deleteRelatedTuples(expectedReferenceFolder);
        }
        return returnValue;
    }

    /**
     * Deletes finished rows of the given folder and of every folder below it ("/a/b" and
     * "/a/b/c", not "/a/bc"). Any exception is swallowed, and the returned value does not depend
     * on how many rows were deleted.
     */
    public int deleteRelatedTuples(String expectedReferenceFolder) {
        int returnValue = 0;
        try {
            // Appending the slash makes the prefix test stop at a folder boundary, while the bare
            // path is still compared for equality through the first parameter.
            String removeUnwantedNestedFolders = expectedReferenceFolder.endsWith("/") ? expectedReferenceFolder : expectedReferenceFolder + "/";
            String condition = "(referencefolder=? OR substr(referencefolder,1,length(?))=?)"+" AND "
                    + "uploadstatus=" + DatabaseUtils.sqlEscapeString("finished");
            // Parameter order follows the placeholders: the exact folder first, then the slashed
            // prefix twice, once for length() and once for the comparison.
            String[] params = new String[]{expectedReferenceFolder, removeUnwantedNestedFolders, removeUnwantedNestedFolders};

            ctx.getContentResolver().delete(
                    MyIBackupProvider.fileInfoUri, condition, params);
        }
        catch(Exception e) {
        }
        return returnValue;
    }

    /**
     * expectedReferenceFolder is passed unchanged as the whole selection, so callers supply a
     * complete WHERE clause, not a bare path; sortString becomes the ORDER BY. The cursor stays
     * open for the caller to close, and it is null after an SQLException.
     */
    public Cursor getFilesForSQLiteCursorLoader(String rootFolder,String expectedReferenceFolder, String sortString) {
        Cursor c = null;
        try {

            // The columns are table-qualified and include downloadinfo.downloadfilestatus, so the
            // provider behind fileInfoIdUri must serve a query that spans both fileinfo and
            // downloadinfo.
            String COLS[] = { 
                    "fileinfo._id",
                    "downloadinfo.downloadfilestatus",
                    "fileinfo.filename",
                    "fileinfo.contentlength",
                    "fileinfo.lastmodifieddate",
                    "fileinfo.savedate",
                    "fileinfo.filetype",
                    "fileinfo.hasthumbnail", 
                    "fileinfo.version",
                    "fileinfo.referencefolder",
                    "fileinfo.devicetype",
                    "fileinfo.isdevice",
                    "fileinfo.isshortcut",
                    "fileinfo.uploadstatus",
                    "fileinfo.filesrcpath"
            };

            c = ctx.getContentResolver().query(
                    MyIBackupProvider.fileInfoIdUri,
                    COLS, expectedReferenceFolder, null, sortString);

        }
        catch (SQLException e) {
        }

        return c;
    }

    /**
     * Counts rows whose referencefolder equals rootFolder and whose filetype equals fileType; the
     * projection does not affect the count. An SQLException yields 0.
     */
    public int getFileCount(String rootFolder,String fileType) {
        Cursor c = null;
        int count = 0;
        try {
            String filterMyPhotosAndVideos = 
                    DatabaseUtils.sqlEscapeString(fileType);
            String whereClause = "referencefolder=" + DatabaseUtils.sqlEscapeString(rootFolder)+" AND "
                    + "filetype=" + filterMyPhotosAndVideos;

            String COLS[] = { "_id", "filename",
                    "contentlength",
                    "lastmodifieddate", "filetype", "version",

                    "insertiondate", "devicetype",
                    "iscurrentdevice", "isdevice",
                    "referencefolder" };

            c = ctx.getContentResolver().query(
                    MyIBackupProvider.fileInfoUri,
                    COLS, whereClause, null, null);
            count = c.getCount();

        }
        catch (SQLException e) {
        }finally{
            // The cursor is closed on every path, including after a caught exception.
            if(c !=null && !c.isClosed()){
                c.close();
            }
        }
        return count;
    }
    /**
     * True when at least one row in the folder has hasthumbnail set to 'Y'.
     */
    public boolean isThumbPresent(String expectedReferenceFolder) {
        Cursor c = null;
        boolean returnValue = false;
        try {
            String filterMyPhotosAndVideos = 
                    DatabaseUtils.sqlEscapeString("Y");
            String whereClause = "referencefolder=" + DatabaseUtils.sqlEscapeString(expectedReferenceFolder)+" AND "
                    + "hasthumbnail=" + filterMyPhotosAndVideos;

            String COLS[] = { "_id", "filename"};

            c = ctx.getContentResolver().query(
                    MyIBackupProvider.fileInfoUri,
                    COLS, whereClause, null, null);
            int count = c.getCount();
            if(count>0){
                returnValue=true;
            }
        }
        catch (SQLException e) {
        }finally{
            if(c !=null && !c.isClosed()){
                c.close();
            }
        }
        return returnValue;
    }
    /**
     * Same check as isThumbPresent, narrowed to one filename; here any exception, not only
     * SQLException, yields false.
     */
    public boolean isThumbPresent_file(String child,String expectedReferenceFolder) {
        Cursor c = null;
        boolean returnValue = false;
        String filterMyPhotosAndVideos = 
                DatabaseUtils.sqlEscapeString("Y");
        String whereClause = "filename=" + DatabaseUtils.sqlEscapeString(child) +" AND "+ "referencefolder=" + DatabaseUtils.sqlEscapeString(expectedReferenceFolder)+" AND "
                + "hasthumbnail=" + filterMyPhotosAndVideos;
        try {
            String COLS[] = { "_id", "filename"};

            c = ctx.getContentResolver().query(
                    MyIBackupProvider.fileInfoUri,
                    COLS, whereClause, null, null);
            int count = c.getCount();
            if(count>0){
                returnValue=true;
            }
        }
        catch (SQLException e) {
        } catch (Exception e) {
        }finally{
            if(c !=null && !c.isClosed()){
                c.close();
            }
        }
        return returnValue;
    }

    /**
     * Applies exactly the same filter as getFileCount, so both return the same number for the same
     * arguments; only the requested columns differ.
     */
    public int getFolderCount(String rootFolder,String fileType){
        Cursor c = null;
        int count = 0;
        try {
            String filterMyPhotosAndVideos = 
                    DatabaseUtils.sqlEscapeString(fileType);
            String whereClause = "referencefolder=" + DatabaseUtils.sqlEscapeString(rootFolder)+" AND "
                    + "filetype=" + filterMyPhotosAndVideos;

            String COLS[] = { "_id", "filename",
                    "contentlength",
                    "lastmodifieddate", "filetype", "version",

                    "insertiondate", "devicetype",
                    "iscurrentdevice", "isdevice", "devicereferencepath",
                    "referencefolder" };

            c = ctx.getContentResolver().query(
                    MyIBackupProvider.fileInfoUri,
                    COLS, whereClause, null, null);
            count = c.getCount();

        }
        catch (SQLException e) {
        }finally{
            if(c !=null && !c.isClosed()){
                c.close();
            }
        }
        return count;
    }

    /**
     * True when some row's devicereferencepath equals the path in its slash-terminated form, so
     * "/a" and "/a/" both look up "/a/". Any exception yields false.
     */
    public boolean isPhoneFolder(String expectedReferenceFolder) {
        Cursor c = null;
        boolean returnValue = false;
        String referencePath;
        if(expectedReferenceFolder.endsWith("/")){
            referencePath = DatabaseUtils.sqlEscapeString(expectedReferenceFolder);
        }
        else{
            referencePath = DatabaseUtils.sqlEscapeString(expectedReferenceFolder+"/");
        }
        String whereClause = "devicereferencepath=" 
                + referencePath;
        try {
            String COLS[] = { "_id", "devicereferencepath"};

            c = ctx.getContentResolver().query(
                    MyIBackupProvider.fileInfoUri,
                    COLS, whereClause, null, null);
            // getCount has already shown that a row exists, so moveToFirst only confirms it.
            if((null!=c) && (c.getCount()>0)){
                if(c.moveToFirst()){
                    returnValue = true;
                }
            }
        }catch(Exception e){
        }finally{
            if(c !=null && !c.isClosed()){
                c.close();
            }
        }
        return returnValue;
    }

    /**
     * Checks the first row whose devicereferencepath matches (with the same slash normalization as
     * isPhoneFolder) and returns true when its iscurrentdevice value is anything but the string
     * "0". No match yields false, and a null iscurrentdevice throws inside the try and also yields
     * false.
     */
    public boolean isMyPhoneFolder(String expectedReferenceFolder) {
        Cursor c = null;
        boolean returnValue = false;
        String referencePath;
        if(expectedReferenceFolder.endsWith("/")){
            referencePath = DatabaseUtils.sqlEscapeString(expectedReferenceFolder);
        }
        else{
            referencePath = DatabaseUtils.sqlEscapeString(expectedReferenceFolder+"/");
        }
        String whereClause = "devicereferencepath=" 
                + referencePath;
        try {
            String COLS[] = { "_id", "iscurrentdevice"};

            c = ctx.getContentResolver().query(
                    MyIBackupProvider.fileInfoUri,
                    COLS, whereClause, null, null);
            if(null!=c){
                if(c.getCount()>0){
                    c.moveToFirst();
                    if(!c.getString(1).equals("0")){
                        returnValue = true;
                    }
                }
            }
        }catch(Exception e){
        }finally{
            if(c !=null){
                c.close();
            }
        }
        return returnValue;
    }

    /**
     * Updates one entry, matching filename and referencefolder exactly, then rewrites the paths of
     * everything stored under it. The old path is referenceFolder plus the old filename; the new
     * path is objectDeviceReferencePath plus the "filename" value in contentValues, each joined by
     * one slash. Example: "/docs", "old", "/docs/" and new name "new" give
     * renameRelatedTuples("/docs/new", "/docs/old").
     */
    public boolean updateFileDetailsForRename(ContentValues contentValues,
            String referenceFolder,String objectDeviceReferencePath,
            String filename) {
        boolean returnValue = false;
        String whereClause = "filename=" + DatabaseUtils.sqlEscapeString(filename) + " AND "
                + "referencefolder=" + DatabaseUtils.sqlEscapeString(referenceFolder);
        int status = ctx.getContentResolver().update(
                MyIBackupProvider.fileInfoUri, contentValues, whereClause, null);
        // Children are moved only when the entry's own update touched a row, and the return value
        // reflects that update alone, not the cascade.
        if(status>0){
            returnValue = true;
        }
        if(returnValue){
            if (referenceFolder.endsWith("/")) {

                if(objectDeviceReferencePath.endsWith("/")){
                    renameRelatedTuples(objectDeviceReferencePath + contentValues.get("filename"), referenceFolder + filename);
                }
                else{
                    renameRelatedTuples(objectDeviceReferencePath + "/" + contentValues.get("filename"), referenceFolder + filename);
                }
            } else {
                if(objectDeviceReferencePath.endsWith("/")){
                    renameRelatedTuples(objectDeviceReferencePath + contentValues.get("filename"), referenceFolder + "/" + filename);
                }
                else{
                    renameRelatedTuples(objectDeviceReferencePath + "/" + contentValues.get("filename"), referenceFolder + "/" + filename);
                }
            }
        }
        return returnValue;
    }

    /**
     * Moves the rows of folder oldName and of every folder below it so that their
     * referencefolder starts with newName instead. Returns true when at least one candidate row
     * was found, even if none was rewritten.
     */
    public boolean renameRelatedTuples(String newName, String oldName) {
        boolean status=false;
        Cursor c=null;
        try {
            // Despite its name this holds the old folder with a trailing slash, and it is used
            // only as the prefix parameter.
            String fileName = oldName.endsWith("/") ? oldName : oldName + "/";
            String COLS[] = { "_id",  "referencefolder", "filename"};
            // The folder itself, or a path below it ("/a/b" and "/a/b/c", not "/a/bc").
            String condition = "referencefolder=? OR substr(referencefolder,1,length(?))=?";
            String[] params = new String[]{oldName, fileName, fileName};
            c = ctx.getContentResolver().query(
                    MyIBackupProvider.fileInfoUri,
                    COLS, condition, params, null);
            if(null!=c && c.getCount()>0){
                if (c.moveToFirst()) {
                    do {
                        String uri  = c.getString(1);
                        ContentValues val=new ContentValues();
                        // Every row the query returns starts with oldName, so replaceFirst swaps
                        // the leading occurrence. Example: oldName "/a/b" and newName "/x/y" turn
                        // a row in "/a/b/c" into "/x/y/c".
                        if (uri.startsWith(oldName)) {
                            // Pattern.quote and Matcher.quoteReplacement stop regex
                            // metacharacters, '$' and '\' in paths from being interpreted.
                            String replacedString = uri.replaceFirst(Pattern.quote(oldName), Matcher.quoteReplacement(newName));
                            val.put("referencefolder", replacedString);
                            // The update is keyed by the old folder value, so a single call moves
                            // every row stored in that folder at once.
                            String whereClause = "referencefolder = "+ DatabaseUtils.sqlEscapeString(uri);
                            ctx.getContentResolver().update(
                                    MyIBackupProvider.fileInfoUri, val, whereClause, null);

                        }
                    } while (c.moveToNext());
                    status=true;
                }
            }
        }
        catch(Exception e){
        }
        finally{
            if(null!=c && !c.isClosed()){
                c.close();
            }
        }
        return status;
    }

    /**
     * Returns the rows with thumbnails in one folder, ordered by the user's sort preference
     * through getSortString. The cursor is left open for the caller and is null if the query
     * throws.
     */
    public Cursor getThumbnail(String expectedReferenceFolder) {
        Cursor c = null;
        String filterMyPhotosAndVideos = 
                DatabaseUtils.sqlEscapeString("Y");
        String whereClause = "referencefolder=" + DatabaseUtils.sqlEscapeString(expectedReferenceFolder)+" AND "
                + "hasthumbnail=" + filterMyPhotosAndVideos;
        String sortingCondition = getSortString();
        try {
            // Callers that read by index depend on this column order: capturedate is last here but
            // fourth in getThumbnail_new.
            String COLS[] = { "_id", "filename", "lastmodifieddate","referencefolder","version","capturedate"};
            c = ctx.getContentResolver().query(
                    MyIBackupProvider.fileInfoUri,
                    COLS, whereClause, null, sortingCondition);
        }
        catch(Exception e){
        }
        return c;
    }

    /**
     * Same filter as getThumbnail but with a fixed order: current-device rows first, then device
     * rows, then by filetype, then newest capturedate first.
     */
    public Cursor getThumbnail_new(String expectedReferenceFolder) {
        Cursor c = null;
        String filterMyPhotosAndVideos = 
                DatabaseUtils.sqlEscapeString("Y");
        String whereClause = "referencefolder=" + DatabaseUtils.sqlEscapeString(expectedReferenceFolder)+" AND "
                + "hasthumbnail=" + filterMyPhotosAndVideos;
        try {
            String COLS[] = { "_id", "filename", "lastmodifieddate","capturedate","referencefolder","version"};
            String sortingCondition = "fileinfo.iscurrentdevice DESC ,fileinfo.isdevice DESC ,fileinfo.filetype ,fileinfo.capturedate DESC";
            c = ctx.getContentResolver().query(
                    MyIBackupProvider.fileInfoUri,
                    COLS, whereClause, null, sortingCondition);
        }
        catch(Exception e){
        }
        return c;
    }

    /**
     * The preference value "SORTA2Z", in any letter case, selects name order; every other value,
     * including unknown ones, selects newest-modified order. Both orders first group
     * current-device and device rows, then filetype.
     */
    private String getSortString() {
        String sortString;
        if(Utility.getSortTechnique(ctx).equalsIgnoreCase("SORTA2Z")){
            sortString = getDefaultSort();
        }
        else{
            sortString = getLmdSort();
        }
        return sortString;
    }

    /**
     * Returns the isshortcut value of the first matching row, or "" when nothing matches or the
     * query fails; it can return null when that column itself is null.
     */
    public String getStarValue(String fileName,String expectedReferenceFolder){
        String star="";
        Cursor c=null;
        String COLS[] = { "_id", "isshortcut"};
        String feedback="referencefolder=" + DatabaseUtils.sqlEscapeString(expectedReferenceFolder)+" AND "
        + "filename=" + DatabaseUtils.sqlEscapeString(fileName);
        try{
        c=ctx.getContentResolver().query(MyIBackupProvider.fileInfoUri, COLS, feedback,null, null);
        if(c!=null){
                if(c.getCount()>0){
                    c.moveToFirst();
                    star=c.getString(c.getColumnIndex("isshortcut"));
                }
            }
        }catch(Exception e){
        }finally{
            if(c !=null && !c.isClosed()){
                c.close();
            }
        }
        return star;
    }
    /**
     * Reads version from the first row matching folder and name; the result is null when no row
     * matches or anything throws.
     */
    public String getFileVersion(String fileName,String expectedReferenceFolder) {
        Cursor c = null;
        String version = null;
        String whereClause ="referencefolder=" + DatabaseUtils.sqlEscapeString(expectedReferenceFolder)+" AND "
                + "filename=" + DatabaseUtils.sqlEscapeString(fileName);
        try {
            String COLS[] = { "_id", "version"};

            c = ctx.getContentResolver().query(
                    MyIBackupProvider.fileInfoUri,
                    COLS, whereClause, null, null);
            if(c!=null && c.getCount()>0){
                c.moveToFirst();
                version =  c.getString(c.getColumnIndex("version"));
            }
        }
        catch(Exception e){
        }finally{
            if(c !=null && !c.isClosed()){
                c.close();
            }
        }
        return version;
    }

    /**
     * contentlength is returned as the stored string, not parsed into a number; the result is null
     * when there is no match.
     */
    public String getFileSize(String fileName,String expectedReferenceFolder) {
        Cursor c = null;
        String fsize = null;
        String whereClause ="referencefolder=" + DatabaseUtils.sqlEscapeString(expectedReferenceFolder)+" AND "
                + "filename=" + DatabaseUtils.sqlEscapeString(fileName);
        try {
            String COLS[] = { "_id", "contentlength"};

            c = ctx.getContentResolver().query(
                    MyIBackupProvider.fileInfoUri,
                    COLS, whereClause, null, null);
            if(c!=null && c.getCount()>0){
                c.moveToFirst();
                fsize =  c.getString(c.getColumnIndex("contentlength"));
            }
        }
        catch(Exception e){
        }finally{
            if(c !=null && !c.isClosed()){
                c.close();
            }
        }
        return fsize;
    }

    /**
     * Same lookup pattern for lastmodifieddate, returned as stored text, or null when there is no
     * match or a failure.
     */
    public String getFileLMD(String fileName,
            String expectedReferenceFolder) {
        Cursor c = null;
        String lmd = null;
        String whereClause ="referencefolder=" + DatabaseUtils.sqlEscapeString(expectedReferenceFolder)+" AND "
                + "filename=" + DatabaseUtils.sqlEscapeString(fileName);
        try {
            String COLS[] = { "_id", "lastmodifieddate"};
            c = ctx.getContentResolver().query(
                    MyIBackupProvider.fileInfoUri,
                    COLS, whereClause, null, null);
            if(c!=null && c.getCount()>0){
                c.moveToFirst();
                lmd =  c.getString(c.getColumnIndex("lastmodifieddate"));
            }
        }
        catch(Exception e){
        }finally{
            if(c !=null && !c.isClosed()){
                c.close();
            }
        }
        return lmd;
    }
    
    /**
     * filename is matched case-sensitively here, unlike updateCacheDetails. The result is true
     * when at least one row changed, and every row that shares the folder and name is updated.
     */
    public boolean updateFileDetails(ContentValues contentValues,
            String referenceFolder,String expectedFileName) {
        String whereClause = "filename=" + DatabaseUtils.sqlEscapeString(expectedFileName) + " AND "
                + "referencefolder=" + DatabaseUtils.sqlEscapeString(referenceFolder);
        int status = ctx.getContentResolver().update(
                MyIBackupProvider.fileInfoUri, contentValues, whereClause, null);
        if(status > 0)
            return true;
        else
            return false;
    }

    /**
     * True when a row with this exact folder and name exists; filetype is not checked.
     */
    public boolean isDirectoryPresent(String referenceFolder,String fileName){
        String whereClause = "filename=" + DatabaseUtils.sqlEscapeString(fileName) + " AND " + 
        "referencefolder=" + DatabaseUtils.sqlEscapeString(referenceFolder);
        boolean returnValue = false;
        Cursor c = null;
        try{
            String COLS[] = { "_id","referencefolder", "version","contentlength"};
            c = ctx.getContentResolver().query(
                    MyIBackupProvider.fileInfoUri,
                    COLS, whereClause, null, null);
            if(null!=c){
                // The result of moveToFirst is ignored; the decision rests on getCount alone.
                c.moveToFirst();
                if(c.getCount()>0){
                    returnValue  = true;
                }
            }
        }
        catch(Exception e){
        }finally{
            if(c !=null && !c.isClosed()){
                c.close();
            }
        }

        return returnValue;
    }
    
    /**
     * Same existence test as isDirectoryPresent, but it requests all columns through a null
     * projection.
     */
    public boolean isFilePresent(String devicePath ,String referenceFolder,String fileName){
        String whereClause = "filename=" + DatabaseUtils.sqlEscapeString(fileName) + " AND " + "referencefolder=" 
                + DatabaseUtils.sqlEscapeString(referenceFolder);
        boolean returnValue = false;
        Cursor c = null;
        try{
            c = ctx.getContentResolver().query(
                    MyIBackupProvider.fileInfoUri,
                    null, whereClause, null, null);
            if(null!=c){
                c.moveToFirst();
                if(c.getCount()>0){
                    returnValue  = true;
                }
            }
        }
        catch(Exception e){
        }
        finally{
            if(c !=null && !c.isClosed()){
                c.close();
            }
        }
        return returnValue;
    }

    /**
     * Matches referencefolder exactly and filename case-insensitively, so "Photo.JPG" also updates
     * a stored "photo.jpg"; it returns the provider's count of changed rows.
     */
    public int updateCacheDetails(ContentValues contentValues,String referenceFolder,String fileName) {
        String whereClause = "filename=" + DatabaseUtils.sqlEscapeString(fileName)+" COLLATE NOCASE AND " + "referencefolder=" 
                + DatabaseUtils.sqlEscapeString(referenceFolder);
        int updateStatus = ctx.getContentResolver().update(
                MyIBackupProvider.fileInfoUri, contentValues, whereClause, null);
        return updateStatus;
    }

    /**
     * An empty referenceFolder is treated as the root "/". Copies seventeen named columns of the
     * first matching row into a map; the result is null if the provider returns no cursor.
     */
    public HashMap<String,String> getFileDetails(String referenceFolder,String fileName){
        HashMap<String,String> fileData = null;
        String referenceForFile;
        if(referenceFolder.equals("")){
            referenceForFile = "/";
        }
        else{
            referenceForFile = referenceFolder;
        }
        String whereClause = "filename=" + DatabaseUtils.sqlEscapeString(fileName) + " AND " + "referencefolder=" 
                + DatabaseUtils.sqlEscapeString(referenceForFile);
        Cursor c = null;
        try{
            c=ctx.getContentResolver().query(MyIBackupProvider.fileInfoUri, null, whereClause, null, null);
            if(null!=c){
                c.moveToFirst();
                fileData = new HashMap<String, String>();
                fileData.put("filename",c.getString(c.getColumnIndex("filename")));
                fileData.put("filetype",c.getString(c.getColumnIndex("filetype")));
                fileData.put("contentlength",c.getString(c.getColumnIndex("contentlength")));
                fileData.put("referencefolder",c.getString(c.getColumnIndex("referencefolder")));
                fileData.put("version",c.getString(c.getColumnIndex("version")));
                fileData.put("lastmodifieddate",c.getString(c.getColumnIndex("lastmodifieddate")));
                fileData.put("insertiondate",c.getString(c.getColumnIndex("insertiondate")));
                fileData.put("hasthumbnail",c.getString(c.getColumnIndex("hasthumbnail")));
                fileData.put("isdevice",c.getString(c.getColumnIndex("isdevice")));
                fileData.put("iscurrentdevice",c.getString(c.getColumnIndex("iscurrentdevice")));
                fileData.put("devicetype",c.getString(c.getColumnIndex("devicetype")));
                fileData.put("devicename",c.getString(c.getColumnIndex("devicename")));
                fileData.put("devicereferencepath",c.getString(c.getColumnIndex("devicereferencepath")));
                fileData.put("isshortcut",c.getString(c.getColumnIndex("isshortcut")));
                fileData.put("savedate", c.getString(c.getColumnIndex("savedate")));
                fileData.put("capturedate",c.getString(c.getColumnIndex("capturedate")));
                fileData.put("chk",c.getString(c.getColumnIndex("chk")));
            }
        }
        catch(Exception e){
        }
        finally{
            if(c !=null && !c.isClosed()){
                c.close();
            }
        }
        return fileData;
    }

    /**
     * Expects params[0] as the filename and params[1] as the folder. With fewer than two arguments
     * the index error reaches the caller, because the clause is built before the try. Returns
     * version, contentlength, lastmodifieddate and chk of the first match, or null when nothing
     * matches or the query fails.
     */
    public HashMap<String, String> getFileSizeVersion(String... params) {
        String whereClause;
        HashMap<String,String> fileData;
            whereClause = "referencefolder=" + DatabaseUtils.sqlEscapeString(params[1]) + " AND " + "filename=" 
            + DatabaseUtils.sqlEscapeString(params[0]);
        Cursor c = null;
        try{
        	c = ctx.getContentResolver().query(MyIBackupProvider.fileInfoUri,
        			new String[] { "version", "contentlength","lastmodifieddate", "chk"},
        			whereClause,
        			null,
        			null);
        	if(null!=c){
        		if(c.getCount()>0){
        			fileData = new HashMap<String,String>();
        			c.moveToFirst();
        			fileData.put("version", c.getString(c.getColumnIndex("version")));
        			fileData.put("contentlength", c.getString(c.getColumnIndex("contentlength")));
        			fileData.put("lastmodifieddate", c.getString(c.getColumnIndex("lastmodifieddate")));
        			fileData.put("chk", c.getString(c.getColumnIndex("chk")));
        			// Returning from inside the try still runs finally, so the cursor is closed
        			// before the map reaches the caller.
        			return fileData;
        		}
        	}
        }
        catch(Exception e){
        }
        finally{
            if(c !=null && !c.isClosed()){
                c.close();
            }
        }
        return null;
    }
    /**
     * After grouping by device and type, ties are broken by filename, ignoring case.
     */
    private String getDefaultSort(){
        return "fileinfo.iscurrentdevice DESC ,fileinfo.isdevice DESC ,fileinfo.filetype ,fileinfo.filename COLLATE NOCASE";
        
    }

    /**
     * Within each device and type group, the most recently modified entry comes first.
     */
    private String getLmdSort() {
        return "fileinfo.iscurrentdevice DESC ,fileinfo.isdevice DESC ,fileinfo.filetype ,fileinfo.lastmodifieddate DESC";
    }
}
