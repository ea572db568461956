package com.dordero.android.ibackup.activity.util;

import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;
import com.dordero.android.ibackup.activity.JobServices.BatteryChangeBroadcastReceiverForNougatAndAbove;
import com.dordero.android.ibackup.activity.JobServices.BatteryChangeService;
import com.dordero.android.ibackup.activity.JobServices.NetworkChangeBroadcastReceiverForNougatAndAbove;
import com.dordero.android.ibackup.activity.R;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;

/**
 * Static helpers for the backup-all flow: syncing the local md5 table with a server search, "not
 * protected" status text, MediaStore counts, change receiver registration and counters kept in
 * IBackupPrefFile.
 */
public class UtilityBackupAll {

    // opens an https connection for search and returns the (possibly gzipped) response stream
    private static InputStream OpenHttpConnectionForSearch(String urlString,
                                                           String userID, String password, String backupToSafeBox,
                                                           String searchKey, String path, Context context) throws IOException {
        try {
            // Each value is URL-encoded so an '&' or '=' inside a password, path or search key
            // cannot split the form fields.
            String postData = "uid=" + URLEncoder.encode(userID, "UTF-8")
                    + "&pwd=" + URLEncoder.encode(password, "UTF-8") + "&p="
                    + URLEncoder.encode(path, "UTF-8") + "&searchkey="
                    + URLEncoder.encode(searchKey, "UTF-8");

            URL url = new URL(urlString);
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            try {
                conn.setSSLSocketFactory(Utility
                        .getSSLSocketFactory_Certificate(context
                                .getApplicationContext()));
            } catch (CertificateException e) {
                // Every certificate setup failure becomes an IOException, but the outer catch
                // rethrows it as "No Internet Connection", so this message never reaches the
                // caller.
                String message=context.getApplicationContext().getResources().getString(R.string.client_certificate_exception);
                throw new IOException(message);
            } catch (NoSuchAlgorithmException e) {
                String message=context.getApplicationContext().getResources().getString(R.string.client_certificate_exception);
                throw new IOException(message);
            } catch (KeyStoreException e) {
                String message=context.getApplicationContext().getResources().getString(R.string.client_certificate_exception);
                throw new IOException(message);
            } catch (KeyManagementException e) {
                String message=context.getApplicationContext().getResources().getString(R.string.client_certificate_exception);
                throw new IOException(message);
            }

            conn.setRequestMethod("POST");
            // Request header fields
            conn.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded;charset=UTF-8");
            // Asking for gzip explicitly means HttpURLConnection does not unzip the body itself,
            // so the Content-Encoding check below has to stay with this header.
            conn.setRequestProperty("Accept-Encoding", "gzip");
            conn.setUseCaches(false);
            conn.setDoInput(true);
            // setDoOutput must be set before getOutputStream, and the body fully written and
            // closed before getInputStream sends the request and waits for the reply.
            conn.setDoOutput(true);
            DataOutputStream writer = new DataOutputStream(conn.getOutputStream());
            // writing the post data
            writer.writeBytes(postData);
            writer.flush();
            writer.close();

            InputStream in;
            in = conn.getInputStream();

            String encoding = conn.getContentEncoding();
            InputStream inStream = null;
            // A server that ignores the gzip request and answers in plain text is passed through
            // unchanged.
            if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
                inStream = new GZIPInputStream(in);
            } else {
                inStream = in;
            }
            return inStream;
        } catch (ClientProtocolException e) {
            // The message of every network or TLS failure, including HTTP error statuses raised by
            // getInputStream, is replaced by this fixed text.
            throw new ClientProtocolException("No Internet Connection");
        } catch (IOException e) {
            throw new IOException("No Internet Connection");
        }
    }

    // public function to get search result from the server through a POST request
    public static void getSearchResultFromServer(Context context, String path,
                                                 String DatabaseTableTag, String FileNameToSearch) {
        SharedPreferences appPrefs = context.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
        String uid = appPrefs.getString("username", "");
        String pwd = appPrefs.getString("password", "");
        String url = "https://" + appPrefs.getString("servername", "")
                + "/sc/evs/searchFiles";
        // Only the four known tags, compared ignoring case, add a subfolder: path "/Backup" with
        // tag "Music" gives "/Backup/Music". Any other tag searches path itself. The same value is
        // the folder used to read the local table.
        String tablename = path;

        if (DatabaseTableTag.equalsIgnoreCase("Photos")) {
            tablename = path + "/Photos";
        } else if (DatabaseTableTag.equalsIgnoreCase("Videos")) {
            tablename = path + "/Videos";
        } else if (DatabaseTableTag.equalsIgnoreCase("Music")) {
            tablename = path + "/Music";
        } else if (DatabaseTableTag.equalsIgnoreCase("Other Files")) {
            tablename = path + "/Other Files";
        }
        // Leading and trailing spaces never reach the server. A null name throws here, before the
        // try, out to the caller.
        FileNameToSearch = FileNameToSearch.trim();
        InputStream in = null;

        try {

            in = OpenHttpConnectionForSearch(url, uid, pwd, "0",
                    FileNameToSearch, tablename, context);
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            byte[] buffer = new byte[8000];
            int len1 = 0;
            // read the response into the buffer

            while ((len1 = in.read(buffer)) >= 0) {
                bout.write(buffer, 0, len1);
            }

            byte[] response = bout.toByteArray();
            String data = new String(response, "UTF-8");
            // A blank body changes nothing, and so does any response other than SUCCESS. The local
            // table is only edited after a successful parse.
            if (!data.trim().equals("")) {

                XMLParser parser = new XMLParser(8, context);

                parser.parseDocument(data);

                if (parser.getResponse().equalsIgnoreCase("SUCCESS")) {
                    ArrayList<Hashtable<String, String>> nopOfItems = parser
                            .getTotalList();
                    HashMapEntitiy hashMapEntitiy = new HashMapEntitiy();
                    // from db
                    Cursor cursor = Utility.get_files_commonpath(context, tablename);
                    // The whole local table for this folder goes into the map before any server
                    // entry is compared. When the cursor is null or empty, every server file is
                    // inserted and nothing is deleted.
                    if (cursor != null) {
                        if (cursor.getCount() > 0) {
                            cursor.moveToFirst();
                            do {
                                // File paths and folders are lowercased, checksums keep their
                                // case. A null column value throws here and ends the pass before
                                // any server entry is handled.
                                String md5filepath = cursor.getString(cursor
                                        .getColumnIndex("md5filepath"))
                                        .toLowerCase();
                                String commonpath = cursor.getString(cursor
                                        .getColumnIndex("md5filecommonpath"))
                                        .toLowerCase();
                                String md5checksum = cursor.getString(cursor
                                        .getColumnIndex("md5filechecksum"));

                                hashMapEntitiy.addtomd5CheckBackupALL(
                                        md5checksum, md5filepath);

                                if (hashMapEntitiy
                                        .conatainsCommonpath(commonpath)) {
                                    // get the arraylist and add to it.
                                    ArrayList<String> list = hashMapEntitiy
                                            .getMd5ChecklistForCommonPath(commonpath);
                                    list.add(md5checksum);
                                    hashMapEntitiy
                                            .addToMd5ChecklistForCommonPath(
                                                    commonpath, list);
                                } else {
                                    // new arraylist and new element and add it
                                    ArrayList<String> newlist = new ArrayList<String>();
                                    newlist.add(md5checksum);
                                    hashMapEntitiy
                                            .addToMd5ChecklistForCommonPath(
                                                    commonpath, newlist);
                                }

                            } while (cursor.moveToNext());
                        }
                    }

                    if (cursor != null) {
                        cursor.close();
                    }

                    /*
                     * server files missing from the local table are inserted;
                     * matched checksums are removed from the map
                     */
                    for (int j = 0; j < nopOfItems.size(); j++) {
                        // The first entry of the parsed list is never treated as a file, so
                        // matching starts at index 1. An empty or one-entry list inserts nothing,
                        // yet every local row loaded into the map is still deleted below.
                        if (j == 0) {
                            continue;
                        }
                        Hashtable<String, String> temp = nopOfItems.get(j);
                        // Entries whose restype is "0" are skipped. A missing restype throws here;
                        // the generic catch ends the pass with earlier inserts already written.
                        if (!temp.get("restype").equals("0")) {
                            String md5checksum = temp.get("chk");
                            String filePath = temp.get("path");
                            String commonpath = temp.get("resname");

                            // e.g. path "/Backup/Photos/" and resname "a.jpg" give
                            // "/Backup/Photos/a.jpg"; a path without a trailing slash gets one
                            // added.
                            if (filePath.endsWith("/")) {
                                filePath = filePath + commonpath;
                            } else {
                                filePath = filePath + "/" + commonpath;
                            }

                            // The folder key drops the last character of path unless path is the
                            // root: "/Backup/Photos/" becomes "/Backup/Photos". That is the form
                            // compared against the md5filecommonpath keys loaded above.
                            commonpath = temp.get("path");
                            if (!commonpath.equals("/")) {
                                commonpath = commonpath.substring(0,
                                        commonpath.length() - 1);
                            }
                            // Both sides are compared lowercased, so folders differing only in
                            // case match. The insert below still stores the server's original
                            // case.
                            String commonpathLower = commonpath.toLowerCase();
                            if (hashMapEntitiy
                                    .conatainsCommonpath(commonpathLower)) {
                                // get the arraylist
                                ArrayList<String> checksumlist = hashMapEntitiy
                                        .getMd5ChecklistForCommonPath(commonpathLower);
                                // index is an int, so the remove call below uses the positional
                                // overload and drops exactly that one occurrence, not every equal
                                // string.
                                int index = -1;
                                // Checksums are compared case-sensitively. Each folder's list acts
                                // as a multiset: one server entry uses up one equal checksum, so
                                // two identical local files in a folder need two server entries to
                                // both be kept.
                                index = checksumlist.indexOf(md5checksum);
                                if (index == -1) {
                                    Utility.insertDataToMd5InfoTable(filePath,
                                            md5checksum, commonpath,
                                            context);
                                } else {
                                    // remove the index
                                    checksumlist.remove(index);
                                    hashMapEntitiy
                                            .addToMd5ChecklistForCommonPath(
                                                    commonpathLower, checksumlist);
                                    // if array size is zero. remove the
                                    // commonpath from the map
                                    if (hashMapEntitiy
                                            .getMd5ChecklistForCommonPath(
                                                    commonpathLower).size() == 0) {
                                        // Emptied folders leave the map, so only unmatched local
                                        // rows reach the delete pass.
                                        hashMapEntitiy
                                                .removeCommonpath(commonpathLower);
                                    }
                                }
                            } else {
                                Utility.insertDataToMd5InfoTable(filePath,
                                        md5checksum, commonpath, context);
                            }
                        }
                    }

                    // delete the local entries for the checksums left in
                    // the hashmap
                    if (hashMapEntitiy.getCommonpathMapSize() > 0) {
                        // Whatever is still in the map has no matching server entry and is
                        // deleted. This must run only after the whole server list is processed, or
                        // a checksum matched later would already be gone. Deletions go to the
                        // database, not the map, so iterating the key set is not disturbed.
                        Iterator<String> iterator = hashMapEntitiy.getKeySetForCommonpathMap().iterator();
                        while (iterator.hasNext()) {
                            String commonpathKey = iterator.next();

                            for (String md5checksumkey : hashMapEntitiy.getMd5ChecklistForCommonPath(commonpathKey)) {

                                Utility.deleteMd5Table_commonpath(context, md5checksumkey, commonpathKey);
                            }
                        }
                    }

                }

            }

        } catch (ClientProtocolException e) {
            // Failures end the pass silently and the caller gets no result; rows inserted before
            // the failure stay.
            String errorMessage = e.getMessage();
        } catch (IOException e) {
            String errorMessage = e.getMessage();
        } catch (Exception e) {
            e.getStackTrace();
        } finally {
            try {
                // in is still null when the connection failed; the resulting exception lands in
                // the empty handler.
                in.close();
            } catch (Exception ignore) {
            }
        }

    }

    /**
     * function to get a different description of file count if the photos or
     * videos are not protected
     *
     * @param str    - category of file
     */

    public static String getNotProtectedText(String str, Context context) {
        try {
            // A non-numeric str throws NumberFormatException, which the outer catch turns into "".
            // Only codes 4 to 7 produce text.
            int uploadFlag = Integer.valueOf(str);
            // These counts come from the per-user preference file, unlike the shared
            // IBackupPrefFile used elsewhere in this class.
            SharedPreferences appPrefs = context.getSharedPreferences(
                    Utility.getPreferenceNameWithUsername(context),
                    Context.MODE_PRIVATE);
            switch (uploadFlag) {

                case 4:
                    String photoscount = appPrefs.getString(
                            "photoscountnotprotected", null);
                    // Counts are stored as strings. A missing value gives "", "0" switches to a
                    // device-wide check and "1" picks the singular wording. e.g. "3" gives "3",
                    // then PHOTOS_ARE_NOT_PROTECTED, a space and NOT_PROTECTED_MESSAGE. No space
                    // follows the number, so any separator has to come from the string resource.
                    if (photoscount == null) {
                        return "";
                    } else if (photoscount.equalsIgnoreCase("0")) {
                        try {
                            // With nothing pending, a non-zero photo count on the device means
                            // everything is up to date. Zero, which a failed query also returns,
                            // means there are no photos.
                            int count = getCursorForPhotosCount(context);
                            if (count > 0) {
                                photoscount = context.getResources().getString(
                                        R.string.PHOTOS_All_UPTODATE);
                            } else {
                                photoscount = context.getResources().getString(
                                        R.string.no_photos);
                            }
                        } catch (NullPointerException e) {
                            return "";
                        }

                    } else if (photoscount.equalsIgnoreCase("1")) {
                        photoscount = photoscount
                                + context.getResources().getString(
                                R.string.PHOTO_IS_NOT_PROTECTED)
                                + " "
                                + context
                                .getResources()
                                .getString(
                                        R.string.NOT_PROTECTED_MESSAGE);
                    } else {
                        photoscount = photoscount
                                + context.getResources().getString(
                                R.string.PHOTOS_ARE_NOT_PROTECTED)
                                + " "
                                + context
                                .getResources()
                                .getString(
                                        R.string.NOT_PROTECTED_MESSAGE);
                    }

                    return photoscount;
                case 5:
                    String videoscount = appPrefs.getString(
                            "videoscountnotprotected", null);
                    if (videoscount == null) {
                        return "";
                    } else if (videoscount.equalsIgnoreCase("0")) {
                        try {
                            int count = getCursorForVideosCount(context);
                            if (count > 0) {
                                videoscount = context.getResources().getString(
                                        R.string.VIDEO_All_UPTODATE);
                            } else {
                                videoscount = context.getResources().getString(
                                        R.string.NOVIDEO_TOUPLOAD);
                            }
                        } catch (NullPointerException e) {
                            return "";
                        }
                    } else if (videoscount.equalsIgnoreCase("1")) {
                        // e.g. "1" gives "1 Video " followed by NOT_PROTECTED_MESSAGE; the video
                        // wording is built in code rather than from resources.
                        videoscount = videoscount
                                + " Video "
                                + context
                                .getResources()
                                .getString(
                                        R.string.NOT_PROTECTED_MESSAGE);
                    } else {
                        videoscount = videoscount
                                + " Videos "
                                + context
                                .getResources()
                                .getString(
                                        R.string.NOT_PROTECTED_MESSAGE);
                    }

                    return videoscount;
                case 6:
                    String musiccount = appPrefs.getString(
                            "musiccountnotprotected", null);
                    if (musiccount == null) {
                        return "";
                    } else if (musiccount.equalsIgnoreCase("0")) {
                        // get the cursor if it has upto date or no music to be
                        // uploaded
                        try {
                            // A failing query here reaches this try. Anything but a
                            // NullPointerException falls to the outer catch and still returns "".
                            int count = getCursorForMusicCount(context);
                            if (count > 0) {
                                musiccount = context.getResources().getString(
                                        R.string.MUSIC_UPTODATE);
                            } else {
                                musiccount = context.getResources().getString(
                                        R.string.NOMUSIC_TOUPLOAD);
                            }
                            return musiccount;
                        } catch (NullPointerException e) {
                            return "";
                        }
                    } else if (musiccount.equalsIgnoreCase("1")) {
                        musiccount = musiccount
                                + context.getResources().getString(
                                R.string.music_file)
                                + " "
                                + context
                                .getResources()
                                .getString(
                                        R.string.NOT_PROTECTED_MESSAGE);
                    } else {
                        musiccount = musiccount
                                + context.getResources().getString(
                                R.string.music_files)
                                + " "
                                + context
                                .getResources()
                                .getString(
                                        R.string.NOT_PROTECTED_MESSAGE);
                    }

                    return musiccount;

                case 7:
                    String otherfilescount = appPrefs.getString(
                            "otherfilescountnotprotected", null);
                    if (otherfilescount == null) {
                        return "";
                    } else if (otherfilescount.equalsIgnoreCase("0")) {
                        try {
                            // Below Honeycomb no document count is taken and the text is empty.
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                                int count = getCountForAllDocFiles(context).size();
                                if (count > 0) {
                                    otherfilescount = context
                                            .getResources()
                                            .getString(
                                                    R.string.OTHERFILES_UPTODATE);
                                } else {
                                    otherfilescount = context
                                            .getResources()
                                            .getString(
                                                    R.string.no_files);
                                }
                            } else {
                                return "";
                            }
                        } catch (NullPointerException e) {
                            return "";
                        }
                    } else if (otherfilescount.equalsIgnoreCase("1")) {
                        otherfilescount = otherfilescount
                                + " "
                                + context.getResources().getString(
                                R.string.file)
                                + " "
                                + context
                                .getResources()
                                .getString(
                                        R.string.NOT_PROTECTED_MESSAGE);
                    } else {
                        otherfilescount = otherfilescount
                                + context.getResources().getString(
                                R.string.files)
                                + " "
                                + context
                                .getResources()
                                .getString(
                                        R.string.NOT_PROTECTED_MESSAGE);
                    }

                    return otherfilescount;
                default:
                    return "";
            }

        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Counts every row in the external images table; the empty selection applies no filter.
     * Returns 0 for a null cursor or any exception, so a failure looks the same as having no
     * photos.
     */
    public static int getCursorForPhotosCount(Context context) {
        int count = 0;
        Cursor cur = null;
        try {
            final String[] columns = {
                    MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.BUCKET_ID,
                    MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                    MediaStore.Images.Media.DATE_TAKEN,
                    MediaStore.Images.Media.DATE_MODIFIED};

            String mImageOrderBy = String.format("%s", MediaStore.Images.Media.DATE_TAKEN + " DESC");
            cur = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, "", null,
                    mImageOrderBy);
            if (cur != null) {
                if (cur.getCount() > 0) {
                    count = cur.getCount();
                }
            }
        } catch (Exception e) {

        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return count;
    }

    /**
     * Counts every row in the external video table. Returns 0 for a null cursor or any exception.
     */
    public static int getCursorForVideosCount(Context context) {
        int count = 0;
        Cursor videocursor = null;
        try {
            final String[] videocolumns = {MediaStore.Video.Media._ID,
                    MediaStore.Video.Media.BUCKET_ID,
                    MediaStore.Video.Media.DATA,
                    MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
                    MediaStore.Video.Media.DATE_TAKEN};
            String mVideoOrderBy = String.format("%s", MediaStore.Video.Media.DATE_TAKEN + " DESC");
            videocursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videocolumns
                    , "", null, mVideoOrderBy);

            if (videocursor != null) {
                if (videocursor.getCount() > 0) {
                    count = videocursor.getCount();
                }

            }

        } catch (IllegalStateException e) {

        } catch (Exception e) {

        } finally {
            if (videocursor != null) {
                videocursor.close();
            }
        }

        return count;
    }

    public static int getCursorForMusicCount(Context context) {
        System.gc();
        int count = 0;

        String[] mMediaColumns = {MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.ALBUM_KEY,};

        String mMusicOrderBy = "";

        // This query runs before the try, so an exception from it reaches the caller instead of
        // becoming a count of 0, unlike the photo and video counts.
        Cursor musicCursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                mMediaColumns, "", null, mMusicOrderBy);

        try {
            if (musicCursor != null) {
                count = musicCursor.getCount();
            }

        } catch (Exception e) {

        } finally {
            if (musicCursor != null) {
                musicCursor.close();
            }
        }

        return count;
    }

    /**
     * After this, reading backupAllSet yields whatever default the reader passes. apply writes to
     * disk asynchronously.
     */
    public static void removefromPrefSetPermissionDenied(Context context) {
        SharedPreferences settings = context.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        Set<String> jobDetails = settings.getStringSet("backupAllSet", new HashSet<String>());
        jobDetails.clear();
        editor.remove("backupAllSet");
        editor.apply();
        return;
    }

    /**
     * On API 23 and above, isRegistered is checked for each receiver, so only the missing ones are
     * registered. Below that, BatteryChangeService is started only when isMyServiceRunning reports
     * it is not running.
     */
    public static void registerReceivers(Context context) {
        AppLogger.log(context, "registerReceivers called");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            NetworkChangeBroadcastReceiverForNougatAndAbove networkReceiverObj = new NetworkChangeBroadcastReceiverForNougatAndAbove();
            if (!networkReceiverObj.isRegistered(context)) {
                networkReceiverObj.registerJob(context);
            }

            BatteryChangeBroadcastReceiverForNougatAndAbove batteryReceverObj = new BatteryChangeBroadcastReceiverForNougatAndAbove();
            if (!batteryReceverObj.isRegistered(context)) {
                batteryReceverObj.registerJob(context);
            }
        } else {
            AppLogger.log(context, " register BatteryChangeService ");
            Intent batteryChangeService = new Intent(context, BatteryChangeService.class);
            if (!Utility.isMyServiceRunning(context, "com.dordero.android.jobIntentService.BatteryChangeService")) {
                context.startService(batteryChangeService);
            }
        }
    }

    private static void unRegisterReceivers(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // JobScheduler.cancel only affects the job scheduled under that exact id, so the two
            // ids below must stay equal to the ones the receivers schedule with.
            JobScheduler jobScheduler =
                    (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            NetworkChangeBroadcastReceiverForNougatAndAbove networkReceiverObj = new NetworkChangeBroadcastReceiverForNougatAndAbove();
            if (networkReceiverObj.isRegistered(context)) {
                if (jobScheduler != null)
                    jobScheduler.cancel(1100011111);
            }

            BatteryChangeBroadcastReceiverForNougatAndAbove batteryReceverObj = new BatteryChangeBroadcastReceiverForNougatAndAbove();
            if (batteryReceverObj.isRegistered(context)) {
                if (jobScheduler != null)
                    jobScheduler.cancel(1101111111);
            }
        } else {
            Intent batteryChangeService = new Intent(context, BatteryChangeService.class);
            if (Utility.isMyServiceRunning(context, "com.dordero.android.jobIntentService.BatteryChangeService")) {
                context.stopService(batteryChangeService);
            }
        }
    }

    /**
     * Returns altCode when that category's in-progress flag is set, otherwise -1. e.g. altCode 2
     * with backupProgressSms true gives 2; any code outside 0 to 3 gives -1.
     */
    public static int getBackupInProgressCategory(Context context, int altCode) {
        Context mContext = context.getApplicationContext();
        int progressCategory = -1;
        SharedPreferences appPref = mContext.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
        switch (altCode) {
            case 0:
                if (appPref.getBoolean("backupProgressContact", false)) {
                    progressCategory = 0;
                }
                break;

            case 1:
                if (appPref.getBoolean("backupProgressCalendar", false)) {
                    progressCategory = 1;
                }
                break;
            case 2:
                if (appPref.getBoolean("backupProgressSms", false)) {
                    progressCategory = 2;
                }
                break;
            case 3:
                if (appPref.getBoolean("backupProgressCalllog", false)) {
                    progressCategory = 3;
                }
                break;
        }
        Log.e("getProgressCategory", " current backup = " + progressCategory);
        return progressCategory;
    }

    /**
     * Contacts, Calendar, Sms and CallLogs have ordinals 0 to 3, the same numbers
     * getBackupInProgressCategory uses; reordering the constants breaks that match.
     */
    public enum BackupType {Contacts, Calendar, Sms, CallLogs, Photos, Videos, Music, OtherFiles, empty}

    public static void updateTotalFileCountOfPhotosAndVideosInPref(Context context, int count) {
        SharedPreferences appPref = context.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = appPref.edit();
        editor.putInt("totalPhotosVideosCountDashboard", count);
        editor.apply();
    }

    /**
     * Returns 0 until a value has been written. apply updates the in-memory copy at once, so a
     * read right after an update in the same process sees the new count.
     */
    public static int getTotalFileCountOfPhotosAndVideosFromPref(Context context) {
        SharedPreferences appPref = context.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
        return appPref.getInt("totalPhotosVideosCountDashboard", 0);
    }

    public static void updateSelectedPhotosCountForUpload(Context context, int count) {
        SharedPreferences appPref = context.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = appPref.edit();
        editor.putInt("photoscountselectedforregularbackup", count);
        editor.apply();
    }

    public static void updateSelectedVideosCountForUpload(Context context, int count) {
        SharedPreferences appPref = context.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = appPref.edit();
        editor.putInt("videoscountselectedforregularbackup", count);
        editor.apply();
    }

    public static int getSelectedPhotosCountForUpload(Context context) {
        SharedPreferences appPref = context.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
        return appPref.getInt("photoscountselectedforregularbackup", 0);
    }

    public static int getSelectedVideosCountForUpload(Context context) {
        SharedPreferences appPref = context.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
        return appPref.getInt("videoscountselectedforregularbackup", 0);
    }

    public static void updateProcessedCountOfPhotosInPref(Context context, int count) {
        SharedPreferences appPref = context.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = appPref.edit();
        editor.putInt("totalProcessedPhotosCountDashboard", count);
        editor.apply();
    }

    public static void updateProcessedCountOfVideosInPref(Context context, int count) {
        SharedPreferences appPref = context.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = appPref.edit();
        editor.putInt("totalProcessedVideosCountDashboard", count);
        editor.apply();
    }

    public static void compare2xml(){

    }

}
