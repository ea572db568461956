package com.dordero.android.ibackup.activity.util;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.net.Uri;
import com.dordero.android.ibackup.activity.cursorloader.UploadSQLiteCursorLoader;
import com.dordero.android.ibackup.activity.database.DbUploadInfo;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;

import org.apache.http.client.ClientProtocolException;

public class UtilityBackupAll {
    /**
     * While this is null, inserts and deletes go straight to DbUploadInfo.
     */
    static UploadSQLiteCursorLoader loader;
    static int filecount=0;
    public static boolean isprogresscancel = false;
    public static boolean isprogressothercancel = false;
    /**
     * This cache of computed MD5s is keyed by destination + "/" + filename. It is static, so it
     * outlives a single call until it is cleared.
     */
    public static HashMap<String, String> localmd5 = new HashMap<String, String>();
    public static void insertintoUploaddb_Forotherfiles2(final ArrayList<String> otherfiles,final Context context,final String devicename){
        boolean istrue = false;
        String success="";
        HashMapEntitiy mHashMapEntity=null;
        InputStream inputStream = null;
        final SharedPreferences preferences = context.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
        final String username=preferences.getString("username",""), pwd=preferences.getString("password", "");
        String servername = preferences.getString("servername", "");
        final String startpahtecvs = "https://"+servername+"/sc/evs/searchFiles";
        String urlpath = "/" + Utility.getdeviceModel_deviceId(context) + "/Other Files";
        try {
            inputStream = OpenHttpConnectionForSearch(startpahtecvs, username, pwd, "0", "*.*", urlpath,context);
            ByteArrayOutputStream out1 = new ByteArrayOutputStream();
            byte[] buffer = new byte[8000];
            int bytesRead;
            // The whole search response is buffered in memory before parsing; read returns -1 at
            // end of stream.
            while ((bytesRead = inputStream.read(buffer)) >= 0 ) {
                out1.write(buffer, 0, bytesRead);
            }
            byte[] result = out1.toByteArray();
            String receiver = new String(result, "UTF-8");
            // A blank response body is treated like a non-SUCCESS reply.
            if (!receiver.trim().equals("")){
                XMLParser xmlParse = new XMLParser(24, context);
                xmlParse.parseDocument(receiver);
                String mresponse = xmlParse.getResponse();
                if (mresponse.equalsIgnoreCase("SUCCESS")) {
                    mHashMapEntity=xmlParse.getHashMapEntity();
                    success = "SUCCESS";
                }else
                    success = "Server not responding";
            }else{
                success = "Server not responding";
            }
        } catch(ClientProtocolException e){
            success = "Protocol not working(401 Unauthorised.) ";
        }catch (IOException e){
            success = "No Internet Connection";
        }
        catch (Exception e) {
            e.getStackTrace();
            success = null;
            mHashMapEntity = null;
        }finally {
            try{
                // inputStream is still null if the connection call threw, so this close can throw
                // NullPointerException; the empty catch swallows that along with any close
                // failure.
                inputStream.close();
            }catch(Exception io){
            }
        }

        // A failed search queues nothing for this run. A null success (any unexpected exception)
        // takes this branch too: it posts a notification, updates the schedule status and
        // schedules the next backup.
        if (success == null || !success.equalsIgnoreCase("SUCCESS")){
            Utility.sendbroadcastForUpdate(context, "shownotification");
            Utility.setScheduleStatus(context);
            Backupnext(context, Utility.getbackupNext(context,7));
        }else{
            HashMapEntitiy uploadHashmapentity=new HashMapEntitiy();
            int currentuploads=0;
            int percent=0;
            // The loop stops early when the other-files status check returns true or the user logs
            // out. Files not yet reached are left unqueued for this run.
            for (int i=0; i<otherfiles.size() && !getOtherfileStatus() && !Utility.getLogout(); i++){
                istrue = false;
                String filename, filepath, uploadDestPath="/", commonFilePath="", orientation, uploadfilesize, uploadfilemd5, uploadmime="";
                Uri uri = Uri.fromFile( new File(otherfiles.get(i)));
                filepath = otherfiles.get(i);

                filename = filepath.substring(filepath.lastIndexOf("/") + 1);

                uploadmime = Utility.getMimeTypeFromExtension(filename);

                uploadfilesize = Utility.getFileSize(otherfiles.get(i));
                int tmporientation = Utility.rotationForImage( context, uri);
                orientation = "" + tmporientation;

                // commonFilePath ends up as the name of the file's parent folder.
                // "/sdcard/DCIM/Camera/a.jpg" gives "/sdcard/DCIM/Camera", then "Camera", so a
                // photo goes to "/<device>/Photos/Camera".
                commonFilePath = filepath.replace("/"+filename, "");
                commonFilePath = commonFilePath.substring(commonFilePath.lastIndexOf("/") + 1);
                if (uploadmime == null){
                    uploadmime = "";
                }

                // The type is picked by substring match on the MIME type. A missing or unknown
                // type becomes "" and falls through to the Other Files branch.
                if ((uploadmime.indexOf("image") != -1)){
                    uploadDestPath = "/" +devicename + "/Photos/" + commonFilePath;
                    // For photos, videos and music the "md5" is just the file size string. A
                    // server entry counts as a match when the file at the same path has that size,
                    // or when any file in the destination folder has that size.
                    uploadfilemd5 = uploadfilesize;
                    // compare in lower case
                    String tmpfilename = filename.toLowerCase(), tmpuploaddestpath = uploadDestPath.toLowerCase();
                    //MD5 check against the files already on the server.
                    if (mHashMapEntity.conatainsPath(tmpuploaddestpath+"/"+tmpfilename)){
                        String mdfivalue = mHashMapEntity.getmd5PathChecksum(tmpuploaddestpath+"/"+tmpfilename);
                        if (mdfivalue.equalsIgnoreCase(uploadfilemd5)){
                            istrue = true;
                        }else {

                            // This is the fallback when the name matches but the checksum differs:
                            // the file still counts as uploaded if any file in the same
                            // destination folder has the same checksum, whatever its name.
                            ArrayList<String> md5list = mHashMapEntity.getMd5ChecklistForCommonPath(tmpuploaddestpath);
                            if (md5list == null){
                                md5list = new ArrayList<String>();
                            }
                            // md5list is non-null here after the replacement above, so the result
                            // rests only on contains.
                            if ((md5list != null) && md5list.contains(uploadfilemd5)){
                                istrue = true;
                            }
                        }
                    }else{
                        ArrayList<String> md5list = mHashMapEntity.getMd5ChecklistForCommonPath(tmpuploaddestpath);
                        if (md5list == null){
                            md5list = new ArrayList<String>();
                        }
                        if ((md5list != null) && md5list.contains(uploadfilemd5)){
                            istrue = true;
                        }
                    }
                }else if (uploadmime.indexOf("video") != -1){
                    uploadDestPath = "/" +devicename + "/Videos/" + commonFilePath;
                    uploadfilemd5 = uploadfilesize;
                    // compare in lower case
                    String tmpfilename = filename.toLowerCase(), tmpuploaddestpath = uploadDestPath.toLowerCase();
                    //MD5 check against the files already on the server.
                    if (mHashMapEntity.conatainsPath(tmpuploaddestpath+"/"+tmpfilename)){
                        String mdfivalue = mHashMapEntity.getmd5PathChecksum(tmpuploaddestpath+"/"+tmpfilename);
                        if (mdfivalue.equalsIgnoreCase(uploadfilemd5)){
                            istrue = true;
                        }else {

                            ArrayList<String> md5list = mHashMapEntity.getMd5ChecklistForCommonPath(tmpuploaddestpath);
                            if (md5list == null){
                                md5list = new ArrayList<String>();
                            }
                            if ((md5list != null) && md5list.contains(uploadfilemd5)){
                                istrue = true;
                            }
                        }
                    }else{
                        ArrayList<String> md5list = mHashMapEntity.getMd5ChecklistForCommonPath(tmpuploaddestpath);
                        if (md5list == null){
                            md5list = new ArrayList<String>();
                        }
                        if ((md5list != null) && md5list.contains(uploadfilemd5)){
                            istrue = true;
                        }
                    }
                }else if (uploadmime.indexOf("audio") != -1){
                    uploadDestPath = "/" +devicename + "/Music/" + commonFilePath;
                    uploadfilemd5 = uploadfilesize;
                    // compare in lower case
                    String tmpfilename = filename.toLowerCase(), tmpuploaddestpath = uploadDestPath.toLowerCase();
                    //MD5 check against the files already on the server.
                    if (mHashMapEntity.conatainsPath(tmpuploaddestpath+"/"+tmpfilename)){
                        String mdfivalue = mHashMapEntity.getmd5PathChecksum(tmpuploaddestpath+"/"+tmpfilename);
                        if (mdfivalue.equalsIgnoreCase(uploadfilemd5)){
                            istrue = true;
                        }else {

                            ArrayList<String> md5list = mHashMapEntity.getMd5ChecklistForCommonPath(tmpuploaddestpath);
                            if (md5list == null){
                                md5list = new ArrayList<String>();
                            }
                            if ((md5list != null) && md5list.contains(uploadfilemd5)){
                                istrue = true;
                            }
                        }
                    }else{
                        ArrayList<String> md5list = mHashMapEntity.getMd5ChecklistForCommonPath(tmpuploaddestpath);
                        if (md5list == null){
                            md5list = new ArrayList<String>();
                        }
                        if ((md5list != null) && md5list.contains(uploadfilemd5)){
                            istrue = true;
                        }
                    }
                }else{
                    // Other files keep their trimmed parent path under "Other Files" rather than
                    // just the folder name.
                    uploadDestPath = "/" +devicename + "/Other Files" + getTrimedPath(context, filepath.substring(0, filepath.lastIndexOf("/")));
                    // other files are identified by a hash of last-modified date, size and name
                    uploadfilemd5 = String.valueOf((Utility.getFileLMD(otherfiles.get(i))+uploadfilesize+filename).hashCode());
                    // compare in lower case
                    String tmpfilename = filename.toLowerCase(), tmpuploaddestpath = uploadDestPath.toLowerCase();
                    //MD5 check against the files already on the server.
                    if (mHashMapEntity.conatainsPath(tmpuploaddestpath+"/"+tmpfilename)){
                        String mdfivalue = mHashMapEntity.getmd5PathChecksum(tmpuploaddestpath+"/"+tmpfilename);
                        if (mdfivalue.equalsIgnoreCase(uploadfilemd5)){
                            istrue = true;
                        }else {

                            ArrayList<String> md5list = mHashMapEntity.getMd5ChecklistForCommonPath(tmpuploaddestpath);
                            if (md5list == null){
                                md5list = new ArrayList<String>();
                            }
                            if ((md5list != null) && md5list.contains(uploadfilemd5)){
                                istrue = true;
                            }
                        }
                    }else{
                        ArrayList<String> md5list = mHashMapEntity.getMd5ChecklistForCommonPath(tmpuploaddestpath);
                        if (md5list == null){
                            md5list = new ArrayList<String>();
                        }
                        if ((md5list != null) && md5list.contains(uploadfilemd5)){
                            istrue = true;
                        }
                    }
                }

                if (!istrue){
                    Boolean ismd5checked = false;
                    // For a newly created account, duplicates are caught only within this run:
                    // uploadHashmapentity collects checksums per destination path, not
                    // lower-cased. Otherwise the check goes by filename against the upload table.
                    if (Utility.isAccountCreatedNewely(context)){
                        if(uploadHashmapentity.conatainsCommonpath(uploadDestPath)){
                            ArrayList<String>uploadfilemd5list = uploadHashmapentity.getMd5ChecklistForCommonPath(uploadDestPath);
                            ismd5checked =  uploadfilemd5list.contains(uploadfilemd5);
                            if (!ismd5checked){
                                uploadfilemd5list.add(uploadfilemd5);
                                uploadHashmapentity.addToMd5ChecklistForCommonPath(uploadDestPath, uploadfilemd5list);
                            }
                        }
                        else{
                            ArrayList<String> tmpmd5List = new ArrayList<String>();
                            tmpmd5List.add(uploadfilemd5);
                            uploadHashmapentity.addToMd5ChecklistForCommonPath(uploadDestPath, tmpmd5List);
                            ismd5checked = false;
                        }
                    }
                    else{
                        ismd5checked = Utility.CheckUploadFileExists_FilenameCheck(context, filename, uploadDestPath, "0");
                    }
                    if (!ismd5checked){
                        filecount++;
                        // The entries are read by position in insertDataToUploadTable_loader,
                        // index 0 to 11, so their order must match its column mapping. In this
                        // path index 8, stored as uploadfilemime, is "3", not a MIME string.
                        ArrayList<String> tmplist = new ArrayList<String>();
                        tmplist.add(filename);//uploadfilename
                        tmplist.add(filepath);//uploadfilepath
                        tmplist.add(uploadDestPath);//uploaddestpath
                        tmplist.add(orientation);//uploadOrientation
                        tmplist.add(uploadfilesize);//filesize
                        tmplist.add("0");//uploadstatus
                        tmplist.add(Utility.getCurrentTimeinlong().toString());//Current time
                        tmplist.add("1");//isbackupall
                        tmplist.add("3");//uploadfilemime
                        tmplist.add(uploadfilemd5);//MD5
                        tmplist.add(preferences.getString("username", ""));//uploadusername
                        tmplist.add("0");//uploadautoupload.
                        // This is a second duplicate check, on source path plus destination, so a
                        // file already queued is not inserted twice. filecount is already
                        // incremented even when this check skips the insert.
                        if (!Utility.checkUploadFileExists(context, filepath, "0", uploadDestPath)){ //checking for duplicate entry in the upload table
                            insertDataToUploadTable_loader(tmplist, context);
                            currentuploads=currentuploads+1;
                            percent=percent+1;
                            // Every 30 newly queued rows, the upload service is started so uploads
                            // begin before the scan finishes. The counter then resets. With 65
                            // rows queued, the service starts at 30 and 60, then again after the
                            // loop for the remaining 5.
                            if (percent == 30){
                                percent = 0;
                                startUploadService(context);}
                        }
                    }
                }
            }
            // The server listings are cleared once the loop ends, so the next run must search
            // again.
            mHashMapEntity.clearmd5CheckBackupALL();
            mHashMapEntity.clearMd5ChecklistForCommonPath();
            if (currentuploads>0){
                startUploadService(context);
            }
            else{
                // This runs only when nothing was queued: it sets the status text, adds a
                // timestamped up-to-date message if a scheduled other-files backup is running, and
                // schedules the next backup.
                if (getOtherfileStatus()){
                    settext_Type("OtherFiles", "Waiting for Upload...");
                }else if (Utility.getAllOtherFilesForUpload(context).size() == 0){
                    settext_Type("OtherFiles", "File(s) are up-to-date");
                }
                if (preferences.getString("schedulestatus","").equalsIgnoreCase("started")){
                    String currentbckup = preferences.getString("currentbackup","");
                    // The pattern gives month abbreviation, day, two-digit year, then 12-hour time
                    // with AM/PM.
                    SimpleDateFormat sdf = new SimpleDateFormat("MMM dd,yy, hh:mm aa");
                    String formattedDate = sdf.format(new Date());
                    if (currentbckup.equalsIgnoreCase("OtherFiles")){
                        setScheduleOtherfileCount("File(s) are up-to-date"+" ("+formattedDate+")");
                    }
                }
                Backupnext(context, Utility.getbackupNext(context,7));
                Utility.sendbroadcastForUpdate(context);
            }
            clearMd5Checklist();
        }

    }

    /**
     * this method will insert the data to the UploadDb
     * @param mFileList values of the file to insert
     * @param mContext Context of the application
     */
    public static void insertDataToUploadTable(ArrayList<String> mFileList, Context mContext){
        ContentValues values = new ContentValues();
        values.put("uploadfilename", mFileList.get(0).toString());
        values.put("uploadfilepath", mFileList.get(1).toString());
        values.put("uploaddestpath", mFileList.get(2).toString());
        values.put("uploadfileornt", mFileList.get(3).toString());
        values.put("uploadfilesize", mFileList.get(4).toString());
        values.put("uploadstatus", mFileList.get(5).toString());
        values.put("uploaddatetime", mFileList.get(6).toString());
        values.put("isbackupall", mFileList.get(7).toString());
        values.put("uploadfilemime", mFileList.get(8).toString());
        values.put("uploadfilemd5", mFileList.get(9).toString());
        values.put("uploadusername", mFileList.get(10).toString());
        values.put("uploadautoupload", mFileList.get(11).toString());
        String uploadfilemime = (Utility.getMimeTypeFromExtension(mFileList.get(0).toString()));
        if ((uploadfilemime.indexOf("image") != -1)){
            values.put("isphoto", "1");
        }else{
            values.put("isphoto", "0");
        }
        DbUploadInfo dbUploadInfo = new DbUploadInfo(mContext);
        try{
            dbUploadInfo.insertUploadInfo(values);
        }catch(Exception e){
        }
    }
    /**
     * this method will insert the data to the UploadDb
     * @param mFileList values of the file to insert
     * @param mContext Context of the application
     */
    public static void insertDataToUploadTable_loader(ArrayList<String> mFileList, Context mContext){
        ContentValues values = new ContentValues();
        values.put("uploadfilename", mFileList.get(0).toString());
        values.put("uploadfilepath", mFileList.get(1).toString());
        values.put("uploaddestpath", mFileList.get(2).toString());
        values.put("uploadfileornt", mFileList.get(3).toString());
        values.put("uploadfilesize", mFileList.get(4).toString());
        values.put("uploadstatus", mFileList.get(5).toString());
        values.put("uploaddatetime", mFileList.get(6).toString());
        values.put("isbackupall", mFileList.get(7).toString());
        values.put("uploadfilemime", mFileList.get(8).toString());
        values.put("uploadfilemd5", mFileList.get(9).toString());
        values.put("uploadusername", mFileList.get(10).toString());
        values.put("uploadautoupload", mFileList.get(11).toString());
        String uploadfilemime = (Utility.getMimeTypeFromExtension(mFileList.get(0).toString()));
        if ((uploadfilemime.indexOf("image") != -1)){
            values.put("isphoto", "1");
        }else{
            values.put("isphoto", "0");
        }

        // With no loader set, rows go straight to the database through DbUploadInfo; otherwise
        // they go through the loader into table "UploadInfoDB".
        if (loader==null){
            DbUploadInfo dbUploadInfo = new DbUploadInfo(mContext);
            try{
                dbUploadInfo.insertUploadInfo(values);
            }catch(SQLException e){
                e.printStackTrace();
            }catch(Exception e){
                e.printStackTrace();
            }
        }else{
            loader.insert("UploadInfoDB", null, values);
        }
    }

    /**
     * this method will insert the data to the UploadDb
     * @param values Contentvalues
     * @param mContext Context of the application
     */
    public static void insertDataToUploadTable_loader(ContentValues values, Context mContext){
        // Same routing as the list-based overload, for callers that already built the
        // ContentValues.
        if (loader==null){
            DbUploadInfo dbUploadInfo = new DbUploadInfo(mContext);
            try{
                dbUploadInfo.insertUploadInfo(values);
            }catch(SQLException e){
                e.printStackTrace();
            }catch(Exception e){
                e.printStackTrace();
            }
        }else{
            loader.insert("UploadInfoDB", null, values);
        }
    }


    /**
     * this method is used to delete the data from the UploadDb
     * @param mfiletype value matched against the uploadfilemime column
     * @param status status of the rows to remove
     * @param status1 second status of the rows to remove, or empty for none
     */
    public static void delete_loader(Context mContext, String mfiletype, String status, String status1){
        String uploaddwhereClause ;
        // An empty status1 matches one status; otherwise rows with either status are deleted.
        // status1 must not be null. Values are escaped with sqlEscapeString so quotes in them
        // cannot break the clause. mfiletype is compared with uploadfilemime, which the
        // other-files path fills with "3".
        if (status1.equals("")){
            uploaddwhereClause = "uploadfilemime="+ DatabaseUtils.sqlEscapeString(mfiletype) +" AND uploadstatus="+ DatabaseUtils.sqlEscapeString(status);
        }else{
            uploaddwhereClause = "uploadfilemime="+ DatabaseUtils.sqlEscapeString(mfiletype) +" AND (uploadstatus="+ DatabaseUtils.sqlEscapeString(status) + " OR uploadstatus="+ DatabaseUtils.sqlEscapeString(status1) +")";
        }
        if (loader==null){
            DbUploadInfo dbUploadInfo = new DbUploadInfo(mContext);
            try{
                dbUploadInfo.deleteUploadInfo(uploaddwhereClause);
            }catch(SQLException ex){
                ex.printStackTrace();
            }catch(Exception e){
                e.printStackTrace();
            }
        }else{
            loader.delete("UploadInfoDB", uploaddwhereClause, null);
        }
    }


    /**
     * this method is used to delete the items with the given status from the UploadDb
     */
    public static void delete_loader_withStatus(String mstatus){
        String uploaddwhereClause ;
        uploaddwhereClause = "uploadstatus="+ DatabaseUtils.sqlEscapeString(mstatus);
        // This has no direct-database fallback, so it needs loader to be set.
        loader.delete("UploadInfoDB", uploaddwhereClause, null);
    }

    /**
     * The context must be an Activity because managedQuery is used. The _id of the first row is
     * returned; any failure, including an empty cursor or a missing column, gives 0.
     */
    public static int getPathid(Uri mUri, Context mContext){
        int pathid = 0;
        try{
            //-- Get the data path and id columns of the media row
            String[] mURIfilepath = {"_data", "_id"};
            Cursor uriCursor = ((Activity)mContext).managedQuery(mUri, mURIfilepath, null, null, null);
            uriCursor.moveToFirst();
            uriCursor.getString(uriCursor.getColumnIndexOrThrow("_data"));
            pathid = uriCursor.getInt(uriCursor.getColumnIndexOrThrow("_id"));
        }catch(Exception e){
            pathid = 0;
        }

        return pathid;
    }

    private static void sendBroadcastToBackupAll(Context mContext, int uploadRemaining, String uploadResult){
        Intent bintent  = new Intent();
        // The receiver matches on this action and reads the uploadsleft, uploadresult and
        // backuptype extras; backuptype is always "OtherFiles" here.
        bintent.setAction("com.dordero.android.ibackup.BackupallActivtiy.others");
        bintent.putExtra("uploadsleft", uploadRemaining);
        bintent.putExtra("uploadresult", uploadResult);
        bintent.putExtra("backuptype", "OtherFiles");
        mContext.sendBroadcast(bintent);
    }

    /**
     * Same extras as the other-files broadcast, but on the photo action and with the caller's
     * backup type.
     */
    public static void sendBroadcastToBackupAllForPhoto(Context mContext, int uploadRemaining, String uploadResult, String backuptype){
        Intent bintent  = new Intent();
        bintent.setAction("com.dordero.android.ibackup.BackupallActivtiy.photo");
        bintent.putExtra("uploadsleft", uploadRemaining);
        bintent.putExtra("uploadresult", uploadResult);
        bintent.putExtra("backuptype", backuptype);
        mContext.sendBroadcast(bintent);
    }

    /**
     * keys maps a file path to [identifier, destination, datetime] with an optional fourth entry
     * "isautoupload". Items without an entry in keys are skipped.
     */
    public static void AddTouploadDb(final Context context, final ArrayList<String>items, Hashtable<String, ArrayList<String>>keys)
    {
        HashMapEntitiy mHashMapEntity=new HashMapEntitiy();
        for(int i=0; i < items.size(); i++){
            ArrayList<String> temlist = keys.get(items.get(i));
            if (temlist!=null){
                String filepath ="";
                filepath = items.get(i);
                Uri uri = Uri.fromFile(new File(filepath));
                String realfilepath = filepath;
                String uploadfilename = realfilepath.substring(realfilepath.lastIndexOf("/") + 1);
                String mimetype = Utility.getMimeTypeFromExtension(uploadfilename);
                String deletefrgalleryoridentifier = temlist.get(0);
                String uploaddestination = temlist.get(1);
                String stringdatetime = temlist.get(2);
                String autoupload="";
                if ((temlist.size() == 4) && (temlist.get(3).toString().equalsIgnoreCase("isautoupload"))){
                    autoupload = "1";
                }else {
                    autoupload = "0";
                }
                String uploadmime = Utility.getMimeTypeFromExtension(uploadfilename);
                int tmporientation = Utility.rotationForImage( context, uri);
                String strorientation = "" + tmporientation;
                String uploadfilemd5 = "";
                // New accounts use the file size as the checksum. Otherwise the MD5 is cached in
                // localmd5 under destination + "/" + filename. If computing it throws, the
                // checksum stays "".
                if (Utility.isAccountCreatedNewely(context)){
                    uploadfilemd5 = Utility.getFileSize(filepath);
                }else{
                    try{
                        if (localmd5.containsKey(uploaddestination+"/"+uploadfilename)){
                            uploadfilemd5 = getLocalMd5().get(uploaddestination+"/"+uploadfilename);
                        }else{
                            uploadfilemd5 = GetMd5FromThumbnail.getMD5(context, filepath, deletefrgalleryoridentifier, Utility.getMimeTypeFromExtension(filepath));
                            AddItemToLocalMd5(uploaddestination+"/"+uploadfilename, uploadfilemd5);
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
                boolean isexist = false;
                if (Utility.isAccountCreatedNewely(context)){
                    if(mHashMapEntity.conatainsCommonpath(uploaddestination)){
                        ArrayList<String>uploadfilemd5list = mHashMapEntity.getMd5ChecklistForCommonPath(uploaddestination);
                        isexist =  uploadfilemd5list.contains(uploadfilemd5);
                        if (!isexist){
                            uploadfilemd5list.add(uploadfilemd5);
                            mHashMapEntity.addToMd5ChecklistForCommonPath(uploaddestination, uploadfilemd5list);
                        }
                    }
                    else{
                        ArrayList<String> tmpmd5List = new ArrayList<String>();
                        tmpmd5List.add(uploadfilemd5);
                        mHashMapEntity.addToMd5ChecklistForCommonPath(uploaddestination, tmpmd5List);
                        isexist = false;
                    }
                }
                else{
                    isexist = Utility.CheckUploadFileExists_uploadPathChecksumCheck(context, uploaddestination, uploadfilemd5, "0");
                }

                // This result is checked only on the auto-upload path, where a true value skips
                // the insert.
                boolean isavailable = Utility.UpdateUploadDb_formd5(context, uploadfilename, uploaddestination);
                if (!isexist){
                    //Auto upload files check logic start
                    if (autoupload.equalsIgnoreCase("1")){
                        // An auto-upload file is queued only when the auto-camera status is on and
                        // it is an image with photo status false or a video with video status
                        // false.
                        boolean printFile = true;
                        if (UtilityBackupAll.getAutoCameraStatus()){
                            if ((mimetype.indexOf("image") != -1) && !UtilityBackupAll.getPhotoStatus()){
                                printFile = true;
                            }else if ((mimetype.indexOf("video") != -1) && !UtilityBackupAll.getVideoStatus()){
                                printFile = true;
                            }else{
                                printFile = false;
                            }
                        }else{
                            printFile = false;
                        }
                        if (printFile){
                            if (!isavailable){
                                ArrayList<String> tmplist = new ArrayList<String>();
                                tmplist.add(uploadfilename);//uploadfilename
                                tmplist.add(filepath);//uploadfilepath
                                tmplist.add(uploaddestination);//uploaddestpath
                                tmplist.add(strorientation);//uploadOrientation
                                // This list is also read by position: index 4 is stored as
                                // uploadfilesize and index 8 as uploadfilemime.
                                tmplist.add(uploadmime);//uploadfilemime
                                tmplist.add("0");//uploadstatus
                                // A missing or empty datetime is replaced by the current time.
                                if (stringdatetime==null || stringdatetime.equals("")){
                                    stringdatetime = Utility.getCurrentTimeinlong().toString();
                                }
                                tmplist.add(stringdatetime);//stringdatetime
                                tmplist.add("1");//isbackupall

                                // At index 8, images get "0" and everything else "1".
                                if ((mimetype.indexOf("image") != -1)){
                                    tmplist.add("0");
                                }else{
                                    tmplist.add("1");
                                }
                                tmplist.add(uploadfilemd5);//uploadfilemd5
                                tmplist.add(context.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE).getString("username", ""));//uploadusername
                                tmplist.add(autoupload);//uploadautoupload
                                insertDataToUploadTable_loader(tmplist, context);
                            }
                        }
                    }else{
                        ArrayList<String> tmplist = new ArrayList<String>();
                        tmplist.add(uploadfilename);//uploadfilename
                        tmplist.add(filepath);//uploadfilepath
                        tmplist.add(uploaddestination);//uploaddestpath
                        tmplist.add(strorientation);//uploadOrientation
                        tmplist.add(uploadmime);//uploadfilemime
                        tmplist.add("0");//uploadstatus
                        if (stringdatetime==null || stringdatetime.equals("")){
                            stringdatetime = Utility.getCurrentTimeinlong().toString();
                        }
                        tmplist.add(stringdatetime);//stringdatetime
                        tmplist.add("1");//isbackupall

                        if ((mimetype.indexOf("image") != -1)){
                            tmplist.add("0");
                        }else{
                            tmplist.add("1");
                        }
                        tmplist.add(uploadfilemd5);//uploadfilemd5
                        tmplist.add(context.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE).getString("username", ""));//uploadusername
                        tmplist.add(autoupload);//uploadautoupload
                        insertDataToUploadTable_loader(tmplist, context);
                    }
                }
            }
        }
        // The upload service is started once after all items, even if nothing was inserted.
        clearMd5Selectivelist();
        startUploadService(context);
    }

    public static void setProgress__other_cancel(boolean progress_cancel){
        isprogressothercancel = progress_cancel;
    }

    public static boolean getProgress_other_cancel(){
        return isprogressothercancel;
    }

    public static void setProgress_cancel(boolean progress_cancel){
        isprogresscancel = progress_cancel;
    }

    public static boolean getProgresscancel(){
        return isprogresscancel;
    }
}
