/*
 * Counts how many local photos and videos are missing from the user's backup account by running
 * one server search over the device's Photos and Videos folders and checking each media file
 * against the returned file list. doInBackground calls getSearchResultFromServer, which posts the
 * stored credentials through OpenHttpConnectionForSearch, parses the XML reply, walks the photo
 * and video cursors and writes the counts into per-user preferences. The outcome string is kept in
 * the result field, and onPostExecute reads it on the UI thread to broadcast a refresh on success
 * or, for credential and account errors, clear stored data and show a toast.
 */
package com.dordero.android.ibackup.activity.download;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Log;
import android.widget.Toast;

import com.dordero.android.ibackup.activity.BackupallActivtiy;
import com.dordero.android.ibackup.activity.R;
import com.dordero.android.ibackup.activity.util.AppLogger;
import app.backup.BackgroundTask;
import com.dordero.android.ibackup.activity.util.Utility;
import com.dordero.android.ibackup.activity.util.UtilityBackupAll;
import com.dordero.android.ibackup.activity.util.XMLParser;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;

public class CountForPhotosVideosTask extends BackgroundTask<String, Void, String> {

    /**
     * Context used for preferences, resources, media cursors, broadcasts and toasts; all work in
     * this task goes through it.
     */
    Context myCon;
    Activity activity;
    /**
     * Outcome string written by doInBackground and read by onPostExecute and getResult; null until
     * the background step finishes or when the parser gave no response.
     */
    String result;

    public CountForPhotosVideosTask(Context myCon) {
        super();
        this.myCon = myCon;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * Returns the stored outcome, for example "SUCCESS" or an error message.
     */
    public String getResult() {
        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        // Branches below read the field this.result, not the parameter, because doInBackground
        // returns null and keeps the real outcome in the field.
        super.onPostExecute(this.result);

        try {

            Log.e("count for", " response = " + this.result);
            // On success only a broadcast is sent; the counts themselves were already written to
            // preferences in the background step.
            if (this.result != null && this.result.equalsIgnoreCase("SUCCESS")) {

                Utility.sendbroadcastToUpdatePersuasiveCount(myCon,
                        false);
            } else if (this.result != null
                    && (this.result.toLowerCase().indexOf(
                    "invalid username or password") != -1
                    || this.result.equalsIgnoreCase("INVALID PASSWORD") || this.result
                    .equalsIgnoreCase("INVALID USER"))) {
                // The three credential messages are matched differently: the first as a
                // case-insensitive substring, the other two as whole strings ignoring case; any of
                // them clears all stored data before the toast.
                Utility.deleteAlldata(myCon);
                Toast.makeText(myCon, myCon.getResources().getString(R.string.ERROR_PASSWORD_CHANGE), Toast.LENGTH_SHORT)
                        .show();
            } else if (this.result != null
                    && this.result.equalsIgnoreCase("you are trying to access a canceled account.")) {
                Utility.deleteAlldata(myCon);
                Toast.makeText(myCon, myCon.getResources().getString(R.string.try_to_access_cancelled_account),
                        Toast.LENGTH_SHORT).show();

            } else if (this.result != null
                    && this.result.indexOf("ACCOUNT IS BLOCKED") != -1) {
                // This match and the not-configured one below use case-sensitive indexOf, so
                // "Account is blocked" would not reach this branch.
                Utility.deleteAlldata(myCon);
                Toast.makeText(myCon, myCon.getResources().getString(R.string.account_blocked), Toast.LENGTH_SHORT)
                        .show();
            }else if (this.result != null
                    && this.result.indexOf("ACCOUNT NOT YET CONFIGURED") != -1) {
                Utility.deleteAlldata(myCon);
                Toast.makeText(myCon, myCon.getResources().getString(R.string.accountnotyetconfigured), Toast.LENGTH_SHORT)
                        .show();
            } else if (this.result != null
                    && this.result.equalsIgnoreCase("AUTHENTICATION FAILED")) {
                Utility.deleteAlldata(myCon);
                Utility.showToast(myCon,
                        myCon.getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));

            } else if (this.result != null
                    && this.result.indexOf("Your account is temporarily unavailable") != -1) {
                // Unlike the branches above, temporary unavailability and maintenance only show a
                // message and keep stored data.
                Utility.showToast(myCon,
                        myCon.getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
            }else if (this.result != null && this.result.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
                Utility.showLongToast(myCon,
                        myCon.getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
            }
            else if (this.result != null && this.result.equalsIgnoreCase(myCon.getResources().getString(R.string.server_error_connection_msg))) {

            }
        } catch (Exception e) {
            e.printStackTrace();
            // Failures here are only logged with their stack trace; the user sees nothing.
            AppLogger.log(myCon.getApplicationContext(), "Exception in CountForPhotosVideosTask 1------>> " + "onPostExecute() ---> " + Utility.getStackTrace(e));
        }

    }

    @Override
    protected String doInBackground(String... arg0) {
        // The background result is carried in the field, so the returned value, and hence the
        // onPostExecute parameter, is null.
        result = getSearchResultFromServer();
        return null;
    }

    /**
     * Returns "SUCCESS" after writing counts, the parser's error message when it reports "ERROR",
     * a resource message for no stream, protocol or network failures, and null when the parser has
     * no response.
     */
    private String getSearchResultFromServer() {
        InputStream is = null;
        String r = null;
        Cursor c = null;

        // The device id is the first segment of every remote path, both in the request folders and
        // in the paths checked below.
        String deviceId = Utility.getdeviceModel_deviceId(myCon);

        SharedPreferences sharedPreferences = myCon.getSharedPreferences("IBackupPrefFile",
                Context.MODE_PRIVATE);
        // Counts are written to this per-user file, while server and credentials come from the
        // shared file above.
        SharedPreferences deviceSharedPrefernces = myCon.getSharedPreferences(
                Utility.getPreferenceNameWithUsername(myCon), Context.MODE_PRIVATE);
        SharedPreferences.Editor deviceprefEditor = deviceSharedPrefernces.edit();

        // get username and pwd from shared preference
        String temp = "https://";
        temp += sharedPreferences.getString("servername", "");

        String username = sharedPreferences.getString("username", "");
        String pwd = sharedPreferences.getString("password", "");
        temp += "/sc/evs/searchFiles";

        // One request is made, starting at index 0 with the wildcard filter "*"; results are not
        // fetched page by page.
        int startingIndex = 0;
        String searchFilter = "*";

        try {
            is = OpenHttpConnectionForSearch(temp, username, pwd, String.valueOf(startingIndex), searchFilter);

            if (is != null) {
                XMLParser theParser = new XMLParser(26, myCon.getApplicationContext());
                theParser.parseDocument(is);
                r = theParser.getResponse();
                if (r != null && r.equalsIgnoreCase("SUCCESS")) {
                    // Lookups below lowercase the built path, so a local file counts as backed up
                    // only if the map holds that lowercase key.
                    HashMap<String, String> files = theParser.getAllFilesDetails();

                    // photos
                    c = UtilityBackupAll.getCursorForPhotos(myCon.getApplicationContext());
                    if (c != null) {
                        int photosCountNotProtected = 0;
                        if (c.getCount() != 0) {


                            // getCount is non-zero here, so the first row exists; the loop then
                            // runs once per row and stops when moveToNext fails.
                            c.moveToFirst();

                            while (true) {
                                int bucket_column_index = c
                                        .getColumnIndex(android.provider.MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
                                int data_column_index = c.getColumnIndex(android.provider.MediaStore.Images.ImageColumns.DATA);
                                String filename = c.getString(bucket_column_index);
                                String fullpath = c.getString(data_column_index);
                                // Keeps only the part after the last slash, for example
                                // "/storage/emulated/0/DCIM/Camera/IMG_1.jpg" gives "IMG_1.jpg"; a
                                // path without a slash stays whole because lastIndexOf returns -1.
                                fullpath = fullpath.substring(fullpath.lastIndexOf("/") + 1);
                                // With device id "dev" and bucket "Camera" the key is
                                // "/dev/Photos/Camera/IMG_1.jpg", lowercased before the lookup; a
                                // null bucket becomes the text "null".
                                String filepath = "" + "/" + deviceId + "/" + "Photos"
                                        + "/" + filename + "/" + fullpath;

                                if (!files.containsKey(filepath.toLowerCase())) {
                                    photosCountNotProtected = photosCountNotProtected + 1;
                                }
                                // After the last row the total is stored as a string and committed
                                // synchronously, so it is on disk before the selected count is
                                // touched.
                                if (!c.moveToNext()) {
                                    deviceprefEditor.putString("photoscountnotprotected",
                                            photosCountNotProtected + "");
                                    deviceprefEditor.commit();

                                    // The selected upload count is only replaced when no
                                    // photo/video upload is marked in progress and the user has
                                    // not made a selective photo choice, which leaves a manual
                                    // selection intact.
                                    if(!isPhotosVideosUploadGoingOn(myCon) &&
                                            !BackupallActivtiy.selectiveBackupForPhotosSelected) {
                                        UtilityBackupAll.updateSelectedPhotosCountForUpload(myCon, photosCountNotProtected);
                                    }

                                    break;// this is breaking the while loop
                                }
                            }
                        } else {

                            // An empty cursor stores "0" but leaves the selected upload count as
                            // it was.
                            deviceprefEditor.putString("photoscountnotprotected", "0");
                            deviceprefEditor.commit();
                        }
                        try {
                            c.close();
                            // Nulling the cursor keeps the finally block from closing it a second
                            // time.
                            c = null;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                    // videos

                    c = UtilityBackupAll.getCursorForVideos(myCon.getApplicationContext());
                    // Videos follow the same steps with the "Videos" folder, their own preference
                    // key and their own selective-backup flag.
                    if (c != null) {


                        if (c.getCount() != 0) {

                            c.moveToFirst();
                            int videosCountNotProtected = 0;
                            while (true) {

                                int bucket_column_index = c
                                        .getColumnIndex(android.provider.MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
                                int data_column_index = c.getColumnIndex(android.provider.MediaStore.Images.ImageColumns.DATA);

                                String filename = c.getString(bucket_column_index);
                                String fullpath = c.getString(data_column_index);
                                fullpath = fullpath.substring(fullpath.lastIndexOf("/") + 1);
                                String filepath = "" + "/" + deviceId + "/" + "Videos"
                                        + "/" + filename + "/" + fullpath;
                                if (!files.containsKey(filepath.toLowerCase())) {
                                    videosCountNotProtected = videosCountNotProtected + 1;
                                }

                                if (!c.moveToNext()) {
                                    deviceprefEditor.putString("videoscountnotprotected",
                                            videosCountNotProtected + "");
                                    deviceprefEditor.commit();

                                    if(!isPhotosVideosUploadGoingOn(myCon) && !BackupallActivtiy.selectiveBackupForVideosSelected) {
                                        UtilityBackupAll.updateSelectedVideosCountForUpload(myCon, videosCountNotProtected);
                                    }

                                    break;// this is breaking the while loop
                                }
                            }

                        } else {

                            deviceprefEditor.putString("videoscountnotprotected", "0");
                            deviceprefEditor.commit();
                        }

                        try {
                            c.close();
                            c = null;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // The total is read back after both blocks, so it includes any updates above;
                    // for example 3 selected photos and 5 videos store 8.
                    int selectedPhotosCountForUpload=UtilityBackupAll.getSelectedPhotosCountForUpload(myCon);
                    int selectedVideosCountForUpload=UtilityBackupAll.getSelectedVideosCountForUpload(myCon);
                    UtilityBackupAll.updateTotalFileCountOfPhotosAndVideosInPref(myCon,
                                selectedPhotosCountForUpload+selectedVideosCountForUpload);
                }
                else if (r == null) {
                    // no response from the parser; null is returned

                } else if (r.equalsIgnoreCase("ERROR")) {
                    // The parser's error text replaces "ERROR" so onPostExecute can match account
                    // and credential messages.
                    r = theParser.getErrorMessage();
                }
            } else {
                // A null stream becomes the no-response message rather than a null result.
                r = myCon.getResources().getString(R.string.ERROR_NO_RESPONSE);

            }
        }
        catch (ClientProtocolException e) {
            r = myCon.getResources().getString(R.string.ERROR_CLIENTPROTOCOL);

        }
        catch (IOException e) {
            // Network failures, including those rethrown by OpenHttpConnectionForSearch, become
            // the no-internet message.
            r = Utility.getNoInternetErrorMessage(myCon);

        }
        catch (Exception e) {
            // other failures keep whatever response was read so far
            StackTraceElement[] stackTrace = e.getStackTrace();
            for (int i = 0; i < stackTrace.length; i++) {
            }

        } finally {
            // Closes a cursor left open when an exception interrupted the counting, and always
            // closes the response stream.
            if (c != null) {
                try {
                    c.close();
                } catch (Exception e) {
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                }
            }

        }

        return r;
    }

    /**
     * Builds a form body, posts it over HTTPS with the socket factory from Utility and returns the
     * response stream, unzipped when the server sent gzip; the caller must close it.
     */
    private InputStream OpenHttpConnectionForSearch(String urlString, String username, String pwd,
                                                    String startingIndex, String searchFilter) throws IOException {
        String deviceId = Utility.getdeviceModel_deviceId(myCon);

        try {
            String urlParameters = "";
            // Every value is URL-encoded as UTF-8, so an "@" in the username is sent as "%40" and
            // the body stays ASCII.
            urlParameters += "" + "uid" + "="
                    + URLEncoder.encode(username, "UTF-8");
            urlParameters += "&" + "pwd" + "="
                    + URLEncoder.encode(pwd, "UTF-8");
            urlParameters += "&" + "searchkey" + "="
                    + URLEncoder.encode(searchFilter, "UTF-8");
            urlParameters += "&" + "no_meta_info" + "="
                    + URLEncoder.encode("yes", "UTF-8");
            // The key "p" is sent twice, once for the Photos folder and once for the Videos folder
            // under the device id, in the same request.
            urlParameters += "&" + "p" + "=" + URLEncoder.encode("/" + deviceId + "/Photos/",
                    "UTF-8");
            urlParameters += "&" + "p" + "=" + URLEncoder.encode("/" + deviceId + "/Videos/",
                    "UTF-8");//here deviceid is passed
            URL url = new URL(urlString);

            HttpsURLConnection conn = null;
            conn = (HttpsURLConnection) url.openConnection();

            try {
                // Each certificate or key-store failure becomes an IOException, which the outer
                // IOException handler then replaces with the no-internet message.
                conn.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(myCon.getApplicationContext()));
            } catch (CertificateException e1) {
                throw new IOException(myCon.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            } catch (NoSuchAlgorithmException e1) {
                throw new IOException(myCon.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            } catch (KeyStoreException e1) {
                throw new IOException(myCon.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            } catch (KeyManagementException e1) {
                throw new IOException(myCon.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            }

            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            // gzip is only requested; the stream is wrapped below only when the reply's
            // Content-Encoding says gzip.
            conn.setRequestProperty("Accept-Encoding", "gzip");
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);

            // Send request
            DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
            // writeBytes writes the low byte of each char, which holds no loss here because the
            // encoded body is plain ASCII.
            wr.writeBytes(urlParameters);
            wr.flush();
            wr.close();
            // For an error HTTP status getInputStream throws IOException, which ends up as the
            // no-internet message.
            InputStream is = conn.getInputStream();
            String encoding = conn.getContentEncoding();
            is = encoding == null || !encoding.equalsIgnoreCase("gzip") ? is : new GZIPInputStream(is);

            return is;

        } catch (ClientProtocolException e) {
            throw new ClientProtocolException(e.getMessage());
        } catch (IOException e) {
            // Any IOException from building or sending the request reaches the caller with the
            // no-internet message instead of its original text.
            throw new IOException(Utility.getNoInternetErrorMessage(myCon));
        }
    }


    /**
     * Returns true only when the shared "backupAllSet" holds the string "4"; a missing set gives
     * false.
     */
    private boolean isPhotosVideosUploadGoingOn(Context mcontext){
        SharedPreferences sharedPreferences = mcontext.getSharedPreferences("IBackupPrefFile",
                Context.MODE_PRIVATE);
        Set<String> backupAllSet=sharedPreferences.getStringSet("backupAllSet",null);
        if(backupAllSet!=null && (backupAllSet.contains(String.valueOf(4))
                    ||  backupAllSet.contains(String.valueOf(4)))){
            return  true;
        }
        return  false;
    }
}
