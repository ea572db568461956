/*
 * Counts the device's local photos and videos that do not appear in the server's file listing, and
 * stores those counts in shared preferences. In the background step, one form-encoded HTTPS POST
 * searches the device's Photos and Videos folders on the server. The XML reply is parsed into a
 * map keyed by path, and each MediaStore row is rebuilt as a server-style path and looked up in
 * that map. The outcome string is kept in a field between the background step and the post step.
 * There, success triggers a count update, and known account errors clear app state and show a
 * toast.
 */
package app.backup.count;

import com.dordero.android.ibackup.activity.util.UtilityBackupAll;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.dordero.android.ibackup.activity.BackupallActivtiy;
import com.dordero.android.ibackup.activity.R;

import app.backup.BackgroundTask;
import app.backup.Logger;
import app.backup.AppPreferences;
import app.backup.Utility;
import app.backup.BackupManager;
import app.backup.XmlResponseHandler;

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

/**
 * AsyncTask implementation including connections for Count for Photos/Videos
 */
public class PhotoVideoCountTask extends BackgroundTask<String, Void, String> {

    /**
     * Supplies the device label, preferences, resources, toasts and the socket factory for the
     * whole life of the task.
     */
    Context context;
    /**
     * Outcome of countUnprotectedFiles: "SUCCESS", a server message or a localized error string.
     * doInBackground writes it and onPostExecute reads it, because doInBackground itself returns
     * null.
     */
    String result;

    public PhotoVideoCountTask(Context context) {
        this.context = context;
    }

    /**
     * request for querying the photos/videos from server
     *
     * @param url
     *            - web address
     * @param username
     *            - user name sent in the request
     * @param password
     *            - password sent in the request
     * @param offset
     *            - not used in the request
     * @param searchKey
     *            - Key in search (allows to filter resulting files)
     * @return InputStream - connection resulting stream
     * @throws IOException
     *             if the request fails
     */
    private InputStream requestSearch(String url, String username,
                                      String password, String offset, String searchKey) throws IOException {

        // The device label names the top-level server folder, so a label of phone gives the
        // searched paths /phone/Photos/ and /phone/Videos/.
        String deviceName = Utility.getDeviceLabel(context);
        try {
            // The p parameter is sent twice, once per folder, so a single request covers both
            // photos and videos. Every value is URL-encoded as UTF-8 to match the charset declared
            // in the header.
            String content = "uid=" + URLEncoder.encode(username, "UTF-8") + "&pwd="
                    + URLEncoder.encode(password, "UTF-8") + "&searchkey="
                    + URLEncoder.encode(searchKey, "UTF-8") + "&no_meta_info="
                    + URLEncoder.encode("yes", "UTF-8") + "&p="
                    + URLEncoder.encode("/" + deviceName + "/Photos/", "UTF-8")+ "&p="
                    + URLEncoder.encode("/" + deviceName + "/Videos/", "UTF-8");
            // Initialize input/output stream
            InputStream is = null;

            // Opens a new connection to the server
            HttpsURLConnection connection = (HttpsURLConnection) new URL(url)
                    .openConnection();

            // Set the SSL socket factory for the connection
            try {
                // Certificate and key-store setup failures become an IOException; that exception
                // is caught by the outer handler below, which replaces its message with the
                // no-internet text.
                connection.setSSLSocketFactory(Utility.createPingSocketFactory(context.getApplicationContext()));
            } catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
                throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            }

            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded;charset=UTF-8");
            // Asks for a gzip body; the stream is wrapped further down only when the server
            // actually reports gzip content encoding.
            connection.setRequestProperty("Accept-Encoding", "gzip");
            connection.setUseCaches(false);
            connection.setDoInput(true);
            // Output must be enabled before getOutputStream is called, otherwise the form body
            // cannot be written.
            connection.setDoOutput(true);
            DataOutputStream dos = null;
            // Write content on the server
            dos = new DataOutputStream(connection.getOutputStream());
            // writeBytes keeps only the low byte of each char, which matches the content here
            // because URL encoding leaves only ASCII characters.
            dos.writeBytes(content);
            dos.flush();
            dos.close();

            // Get a resulting stream from the input
            is = connection.getInputStream();

            String encoding = connection.getContentEncoding();
            if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
                is = new GZIPInputStream(is);
            }

            // The caller owns the returned stream and closes it in its finally block.
            return is;
        } catch (ClientProtocolException e) {
            // ClientProtocolException is a subclass of IOException, so it is caught first and
            // rethrown with its own type rather than turned into the no-internet message.
            throw new ClientProtocolException(e.getMessage());
        } catch (IOException e) {
            // Any other I/O failure, such as a failed connect or an error status when reading the
            // reply, is rethrown with the generic no-internet message.
            throw new IOException(Utility.getNoInternetMessage(context));
        }
    }

    /**
     * Counts the local photos and videos that are not yet stored on the server
     *
     */
    private String countUnprotectedFiles() {

        // Server response or error message
        String result = null;
        // Only the keys of this map are used, and each lookup is made with a lower-cased local
        // path.
        HashMap store;

        InputStream response = null;
        XmlResponseHandler handler;
        // The photo pass and the video pass share this cursor; the finally block closes it if an
        // exception leaves it open.
        Cursor c = null;

        String device = Utility.getDeviceLabel(context);

        // Login values come from the app-wide preferences, while the counts are written to the
        // context's named preference file.
        SharedPreferences prefs = AppPreferences.getPreferences();
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                Utility.getPreferenceName(context), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        String sessionId = prefs.getString("servername", "");
        String uId = prefs.getString("username", "");
        String pwed = prefs.getString("password", "");

        // construct URL
        String urlPath = "https://" + sessionId + "/sc/evs/searchFiles";

        try {
            // Use URL connection to post data to server
            response = requestSearch(urlPath, uId, pwed, "0", "*");

            if (response != null) {
                // The parsed reply exposes a status string, an error message and the path map used
                // below.
                handler = new XmlResponseHandler(26, context.getApplicationContext());
                handler.parseStream(response);
                result = handler.getResult();
                // Only SUCCESS leads to counting. ERROR swaps in the server message, and any other
                // status is returned unchanged.
                if (result.equalsIgnoreCase("SUCCESS")) {
                    store = handler.getPathChecksums();

                    // Get photos from phone
                    c = UtilityBackupAll.getCursorForPhotos(context.getApplicationContext());
                    if (c != null) {
                        // An empty gallery stores "0" explicitly so that an older count is
                        // overwritten. The selected upload count is not touched in this case.
                        if (c.getCount() == 0) {
                            editor.putString("photoscountnotprotected", "0");
                            editor.commit();
                        } else {
                            // A new cursor sits before its first row, so moveToFirst is needed;
                            // the do-while then visits each row once.
                            c.moveToFirst();
                            int bucketColumn;
                            int dataColumn;
                            String folderName;
                            String filePath;
                            String fileName;
                            String path;
                            int count = 0;

                            do {
                                bucketColumn = c.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
                                dataColumn = c.getColumnIndex(MediaStore.Images.Media.DATA);

                                folderName = c.getString(bucketColumn);
                                filePath = c.getString(dataColumn);
                                // The file name is the text after the last slash, e.g.
                                // /storage/emulated/0/DCIM/Camera/IMG_1.jpg gives IMG_1.jpg. With
                                // no slash, lastIndexOf returns -1 and the whole path is kept.
                                fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
                                // Rebuilds the path in server form, e.g. device phone, bucket
                                // Camera and IMG_1.jpg give /phone/Photos/Camera/IMG_1.jpg. The
                                // lookup is done in lower case, so letter case alone does not
                                // cause a miss.
                                path = "/" + device + "/Photos/" + folderName + "/" + fileName;
                                if (!store.containsKey(path.toLowerCase()))
                                    count++;

                            } while (c.moveToNext());

                            // Stored as a string, e.g. 12 missing photos becomes "12".
                            editor.putString("photoscountnotprotected", String.valueOf(count));
                            editor.commit();// Set Photos Unprotected Files Count to preference
                            // The selected photo count is replaced only when the backup-all set
                            // holds neither "4" nor "5" and the photo backup has not started.
                            if (!isBackupAllSelected(context) && !BackupallActivtiy.isBackupStarted)
                                UtilityBackupAll.updateSelectedPhotosCountForUpload(context, count);
                        }
                        // Closing here releases the photo cursor before c is reused for videos; a
                        // failure to close is only printed.
                        try {
                            c.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }


                    //Count for videos
                    c = UtilityBackupAll.getCursorForVideos(context.getApplicationContext());
                    if (c != null) {
                        if (c.getCount() == 0) {
                            editor.putString("videoscountnotprotected", "0");
                            editor.commit();
                        } else {
                            c.moveToFirst();
                            int bucketColumn;
                            int dataColumn;
                            String folderName;
                            String filePath;
                            String fileName;
                            String path;
                            int count = 0;

                            do {
                                bucketColumn = c.getColumnIndex(MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME);
                                dataColumn = c.getColumnIndex(MediaStore.Video.VideoColumns.DATA);

                                folderName = c.getString(bucketColumn);
                                filePath = c.getString(dataColumn);
                                fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
                                path = "/" + device + "/Videos/" + folderName + "/" + fileName;
                                if (!store.containsKey(path.toLowerCase()))
                                    count++;

                            } while (c.moveToNext());

                            editor.putString("videoscountnotprotected", String.valueOf(count));
                            editor.commit(); // Set Videos Unprotected Files Count to preference

                            // This update is gated on BackupallActivtiy.videosDone, whereas the
                            // photo branch checks isBackupStarted.
                            if (!isBackupAllSelected(context) && !BackupallActivtiy.videosDone)
                                UtilityBackupAll.updateSelectedVideosCountForUpload(context, count);
                        }
                        try {
                            c.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // The total is the sum of the two stored selection counts as they stand after
                    // the updates above, e.g. 12 photos and 3 videos store 15.
                    int photoCount = UtilityBackupAll.getSelectedPhotosCountForUpload(context);
                    int videoCount = UtilityBackupAll.getSelectedVideosCountForUpload(context);
                    UtilityBackupAll.updateTotalFileCountOfPhotosAndVideosInPref(context, photoCount + videoCount);

                }
                else if(result.equalsIgnoreCase("ERROR")){
                    // The server's text replaces ERROR so that onPostExecute can match it against
                    // the known account errors.
                    result = handler.getErrorMessage();
                }
            }
            else {
                // This is reached only if requestSearch returns null; the localized message is
                // then returned as the result.
                result = context.getResources().getString(R.string.ERROR_NO_RESPONSE);
            }

        } catch (ClientProtocolException e) {
            // Each failure becomes a localized message, so onPostExecute always receives a string
            // rather than an exception.
            result = context.getResources().getString(R.string.ERROR_CLIENTPROTOCOL);
        } catch (IOException e) {
            result = Utility.getNoInternetMessage(context);
        } catch (Exception e) {
            // Any other exception is swallowed, and result keeps whatever value it already had,
            // which may be null.
            StackTraceElement[] stackTrace = e.getStackTrace();
            for (int i = 0; i < stackTrace.length; i++) {
            }
        } finally {
            // Close errors are ignored here so that they cannot replace the result already chosen.
            try {
                if (response != null)
                    response.close();
            } catch (Exception e) {
            }
            try {
                // Closes a cursor that was left open because an exception interrupted counting.
                if (c != null && !c.isClosed())
                    c.close();
            } catch (Exception e) {
            }
        }

        return result;
    }

    /**
     * Returns true when the backup-all set contains "4" or "5". A missing set yields false.
     */
    private boolean isBackupAllSelected(Context context) {
        SharedPreferences pref = AppPreferences.getPreferences();
        Set<String> set = pref.getStringSet("backupAllSet", null);
        return set != null && (set.contains(String.valueOf(4)) || set.contains(String.valueOf(5)));
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... params) {
        // The outcome is kept in the field, so the value onPostExecute receives as its argument is
        // null.
        result = countUnprotectedFiles();
        return null;
    }

    @Override
    protected void onPostExecute(String filesMap) {
        // Passes the stored result to the superclass instead of the null argument.
        super.onPostExecute(result);
        //check the server response and react to account errors
        try {
            Log.e("count for", " response = "+ result);
            // If counting is successful, update the count
            if (result != null && result.equalsIgnoreCase("SUCCESS")) {
                // Only a SUCCESS outcome calls Utility.sendCountUpdate, with false as its flag.
                Utility.sendCountUpdate(context, false);
            }
            // invalid credentials
            else if (result != null
                    && (result.toLowerCase().indexOf(
                    "invalid username or password") != -1
                    || result.equalsIgnoreCase("INVALID PASSWORD") || result
                    .equalsIgnoreCase("INVALID USER"))) {

                Utility.clearAllAndRestart(context);
                Toast toast = Toast.makeText(context, context
                                .getResources().getString(
                                        R.string.ERROR_PASSWORD_CHANGE),
                        Toast.LENGTH_SHORT);

                toast.show();
            } else if (result != null
                    && result
                    .equalsIgnoreCase("you are trying to access a canceled account.")) {

                Utility.clearAllAndRestart(context);
                Toast toast = Toast.makeText(context,
                        context.getResources().getString(
                                R.string.try_to_access_cancelled_account),
                        Toast.LENGTH_SHORT);
                toast.show();
            } else if (result != null
                    && result.indexOf("ACCOUNT IS BLOCKED") != -1) {
                Utility.clearAllAndRestart(context);

                Toast toast = Toast
                        .makeText(context, context.getResources()
                                        .getString(R.string.account_blocked),
                                Toast.LENGTH_SHORT);
                toast.show();
            } else if (result != null
                    && result.indexOf("ACCOUNT NOT YET CONFIGURED") != -1) {
                Utility.clearAllAndRestart(context);

                Toast toast = Toast.makeText(context, context.getResources()
                                .getString(R.string.accountnotyetconfigured),
                        Toast.LENGTH_SHORT);
                toast.show();
            }
            else if (result != null
                    && result.equalsIgnoreCase("AUTHENTICATION FAILED")) {
                Utility.clearAllAndRestart(context);
                Utility.showShortToast(context, context.getResources().getString(
                        R.string.MSG_AUTHEHTICATION_FAILED));
            }
            else if (result != null
                    && result.indexOf("Your account is temporarily unavailable") != -1) {
                Utility.showShortToast(context, context.getResources().getString(
                        R.string.ERROR_ACCOUNT_MAINTENANCE));
            } else if (result != null
                    && result.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
                Utility.showLongToast(context, context.getResources().getString(
                        R.string.ERROR_ACCOUNT_MAINTENANCE));
            } else if (result != null
                    && result.equalsIgnoreCase(context.getResources().getString
                    (R.string.server_error_connection_msg))) {
                // Do Nothing
            }
        } catch (Exception e) {
            // Exceptions raised while reacting are printed and logged, so the task finishes
            // without rethrowing.
            e.printStackTrace();
            Logger.log(context.getApplicationContext(), "Exception in CountForPhotosVideosTask 1------>> onPostExecute() ---> " + Utility.getStackTraceString(e));
        }
    }
}
