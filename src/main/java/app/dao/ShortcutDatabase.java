/*
 * Builds the local SQLite schema for file listings, uploads, downloads, cache, favorites, shares
 * and checksum records, and can log in over HTTPS, saving the JSON reply into shared preferences.
 * SQLiteOpenHelper calls onCreate on a new database and onUpgrade when the constructor's version
 * is higher than the stored one. onUpgrade drops every table and rebuilds it through onCreate. For
 * databases older than version 47 it also clears all app data on a background thread if a user is
 * logged in. login1 posts credentials through OpenHttpConnectionForLogin, reads the reply, and
 * writes account fields, the device list and default upload settings into two preference files.
 * Every method uses the context given to the constructor.
 */
package app.dao;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.dordero.android.ibackup.activity.DeviceListCache;
import com.dordero.android.ibackup.activity.R;
import app.backup.Logger;
import com.dordero.android.ibackup.activity.util.Utility;
import com.dordero.android.ibackup.activity.util.UtilityBackupAll;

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
import java.util.Hashtable;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Opening helper whose schema changes wipe stored data instead of migrating it.
 */
public class ShortcutDatabase extends SQLiteOpenHelper {

    public static ShortcutDatabase DBHelper;
    /**
     * Holds the version passed to the most recently constructed helper; it is static, so all
     * instances share it.
     */
    public static int version;
    /**
     * Needed by onUpgrade and the login helpers for preferences, resources and data deletion.
     */
    Context context = null;

    /**
     * The framework compares vers with the version stored in the database file on first access and
     * then runs onCreate or onUpgrade.
     */
    public ShortcutDatabase(Context context, int vers) {
        super(context, "ibackupdb.db", null, vers);
        this.context = context;
        ShortcutDatabase.version = vers;
    }

    /**
     * All CREATE statements share one try block, so an exception in one statement skips every
     * table after it and is only logged.
     */
    public void onCreate(SQLiteDatabase db) {
        // create the tables
        try {
            // The UNIQUE rule pairs referencefolder with a case-insensitive filename and uses
            // REPLACE. Inserting "Photo.JPG" where "photo.jpg" already exists in the same folder
            // deletes the old row and keeps the new one.
            db.execSQL("create table fileinfo(" + "_id integer primary key autoincrement,"
                    + "filename text not null," + "filetype text not null, " + "contentlength text not null,"
                    + "referencefolder text not null," + "version text not null," + "lastmodifieddate text not null,"
                    + "savedate text not null," + "capturedate text not null," + "insertiondate text not null,"
                    + "isshortcut text not null," + "hasthumbnail text not null," + "isdevice text not null,"
                    + "iscurrentdevice text not null," + "devicetype text not null,"
                    + "chk text default 'NA',uploadstatus text default 'finished'," + "filesrcpath text default '',"
                    + "devicename text not null,"
                    + "devicereferencepath text not null,UNIQUE(referencefolder,filename COLLATE NOCASE) ON CONFLICT REPLACE);");

            // Keyed on the source and destination pair with IGNORE, so a repeated insert of the
            // same pair is dropped and the first row, with its status, stays.
            db.execSQL("create table selectiveuploadinfo(_id integer primary key autoincrement,"
                    + "uploadfilename text not null," + "uploadfilepath text not null,"
                    + "uploaddestpath text not null," + "uploadfileornt text not null,"
                    + "uploadfilesize text not null," + "uploadstatus text not null,"
                    + "uploaddatetime text not null," + "uploadlocation text not null,"
                    + "uploadfilemime text not null," + "uploadfilemd5 text not null," + "isphoto text not null,"
                    + "uploadid text," + "uploadauth text," + " UNIQUE(uploadfilepath,uploaddestpath) ON CONFLICT IGNORE)");

            // Same listing columns and REPLACE rule as fileinfo, without the upload-status and
            // source-path columns.
            db.execSQL("create table searchinfo(" + "_id integer primary key autoincrement,"
                    + "filename text not null," + "filetype text not null, " + "contentlength text not null,"
                    + "referencefolder text not null," + "version text not null," + "lastmodifieddate text not null,"
                    + "savedate text not null," + "capturedate text not null," + "insertiondate text not null,"
                    + "isshortcut text not null," + "hasthumbnail text not null," + "isdevice text not null,"
                    + "iscurrentdevice text not null," + "devicetype text not null," + "devicename text not null,"
                    + "devicereferencepath text not null,chk text default 'NA',UNIQUE(referencefolder,filename COLLATE NOCASE) ON CONFLICT REPLACE);");

            // Unique on uploadfilepath alone, so a source file is queued at most once whatever its
            // destination; later inserts of that path are ignored.
            db.execSQL("create table uploadinfo(_id integer primary key autoincrement," + "uploadfilename text not null,"
                    + "uploadfilepath text not null unique ON CONFLICT IGNORE," + "uploaddestpath text not null,"
                    + "uploadfileornt text not null," + "uploadfilesize text not null," + "uploadstatus text not null,"
                    + "uploaddatetime text not null," + "isbackupall text not null," + "uploadfilemime text not null,"
                    + "uploadfilemd5 text not null," + "uploadusername text not null,"
                    + "uploadautoupload text not null," + "isphoto text not null," + "uploadid text ,"
                    + "uploadauth text);");

            // Has no unique constraint, so the same download can be recorded more than once.
            db.execSQL("create table downloadinfo(_id integer primary key autoincrement, filename text not null, referencefolder text not null, "
                    + "downloaddestfilepath text not null, downloadfileversion text not null, downloadfilestatus text not null, " + "downloadsrcfilepath text not null, " + "downloadfiletype text not null, " + "downloadisfromshare text not null, " + "downloadfilenameforsave text, downloadisfromsync text not null);");

            // Cache table
            db.execSQL("create table cacheinfo(_id integer primary key autoincrement," + "filename text not null,"
                    + "referencefolder text not null," + "version text not null" + ");");

            // Favorite table
            db.execSQL("create table favinfo(_id integer primary key autoincrement," + "filename text not null,"
                    + "filetype text not null, " + "contentlength text not null," + "referencefolder text not null,"
                    + "version text not null," + "lastmodifieddate text not null," + "savedate text not null,"
                    + "capturedate text not null," + "insertiondate text not null," + "isshortcut text not null,"
                    + "hasthumbnail text not null," + "isdevice text not null," + "iscurrentdevice text not null,"
                    + "devicetype text not null," + "devicename text not null," + "devicereferencepath text not null,"
                    + "issyncthumb text not null," + "chk text default 'NA'" + ");");

            // shareinfo table
            db.execSQL("create table shareinfo(_id integer primary key autoincrement," + "filename text not null,"
                    + "filetype text not null, " + "contentlength text not null," + "referencefolder text not null,"
                    + "version text not null," + "lastmodifieddate text not null," + "insertiondate text not null,"
                    + "refrencepathshare text not null," + "hasthumbnail text not null," + "isdevice text not null,"
                    + "iscurrentdevice text not null," + "devicetype text not null," + "devicename text not null,"
                    + "devicereferencepath text not null," + "chk text default 'NA'" + ");");

            // md5info table
            db.execSQL("create table md5info(_id integer primary key autoincrement," + "md5filepath text not null,"
                    + "md5filechecksum text not null," + "md5filecommonpath text not null" + ");");

            // filenamesizeinfo table
            db.execSQL("create table filenamesizeinfo(_id integer primary key autoincrement,"
                    + "fnamesizepath text not null," + "fnamesizechecksum text not null,"
                    + "fnamesizecommonpath text not null" + ");");
            Log.e("DATABASEHELPErnew", "oNcREATE CALLED ::");

        } catch (Exception e) {
            Log.e("DATABASEHELPErnew", "Exception ::" + e);
        }
    }

    /**
     * Runs for any upward version change and drops everything, including syncuploadinfo and
     * syncfileinfo, which onCreate no longer creates.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            // Drop all tables
            db.execSQL("DROP TABLE IF EXISTS fileinfo");
            db.execSQL("DROP TABLE IF EXISTS searchinfo");
            db.execSQL("DROP TABLE IF EXISTS uploadinfo");
            db.execSQL("DROP TABLE IF EXISTS downloadinfo");
            db.execSQL("DROP TABLE IF EXISTS favinfo");
            db.execSQL("DROP TABLE IF EXISTS syncuploadinfo");
            db.execSQL("DROP TABLE IF EXISTS syncfileinfo");
            db.execSQL("DROP TABLE IF EXISTS cacheinfo");
            db.execSQL("DROP TABLE IF EXISTS shareinfo");
            db.execSQL("DROP TABLE IF EXISTS md5info");
            db.execSQL("DROP TABLE IF EXISTS filenamesizeinfo");
            db.execSQL("DROP TABLE IF EXISTS selectiveuploadinfo");
            // Raises the md5-tree flag right after the md5info and filenamesizeinfo tables have
            // been dropped.
            UtilityBackupAll.setCallmd5tree(true);
            Log.e("DATABASEHELPErnew", "onUpgrade CALLED ::");
        } catch (SQLException e) {
            Log.e("DATABASEHELPErnew", "SQLException onUpgrade ::" + e);
            e.printStackTrace();
        }
        // Runs outside the try, so it is reached even if a DROP failed. A table that survived
        // makes its CREATE fail, and onCreate logs that and skips the later tables.
        onCreate(db);

        final SharedPreferences sp = context.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);

        String value = sp.getString("new_backup_approach_android", "kumar");

        Log.e("DATABASEHELPErnew", "newVersion onUpgrade ::" + newVersion);
        // Only upgrades from below 47 force a logout. For example, 46 to 48 clears the data and 47
        // to 48 does not.
        if (oldVersion < 47) {
            try {
                if (Utility.isLogin(context)) {
                    // Deletion runs on its own thread, so onUpgrade returns without waiting. The
                    // toast is shown at once, before the deletion finishes.
                    Runnable runnable = new Runnable() {
                        public void run() {
                            Utility.deleteAlldata(context);
                        }
                    };
                    new Thread(runnable).start();
                    Toast.makeText(context, context.getResources().getString(R.string.logging_out_from_app),
                            Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                // Only logged; the tables have already been rebuilt by this point.
                Logger.log(context,
                        "Exception while upgrading to the latest version in ShortcutDatabase -> onUpgrade()"
                                + Utility.getStackTrace(e));
            }
        }
    }

    /**
     * Returns one of several results. It gives "SUCCESS" for an "Evs" account. It gives the raw
     * JSON reply for any other successful account or for a legacy-account failure. It gives the
     * server's desc text, or a fixed error message.
     */
    private String login1(Context context) {
        String res = null;
        String deviceID = Utility.getDeviceID(context);

        InputStream is = null;
        ByteArrayOutputStream baos = null;
        try {
            String urlstr = "https://app.cloudbackup.example/newapp/appjsp/LiteEVSLogin.jsp";

            // Post service
            is = OpenHttpConnectionForLogin(urlstr);
            // By this point the connection helper has already unwrapped a gzip body.
            Log.e("Got  login response", "login");
            // converting stream to String

            baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int read;
            SharedPreferences sp = context.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            // Copies the stream in 1024-byte chunks until read returns -1. A 2500-byte reply
            // arrives as 1024, 1024 and 452.
            do {
                read = is.read(buffer);
                if (read < 0) {
                    break;
                }

                baos.write(buffer, 0, read);
            } while (read >= 0);

            byte[] responseData = baos.toByteArray();
            // Decoded with the platform default charset.
            res = new String(responseData);
            Log.e("Stated parsing response", "parsing");
            JSONObject Jobject = new JSONObject(res);

            // A reply without "res" throws JSONException here, which the generic catch turns into
            // "Operation failed.Try again.".
            String resstr = Jobject.getString("res");
            String desc = "";
            // A failure response without "desc" ends as "Server not responding" below.
            if (!resstr.equalsIgnoreCase("SUCCESS")) {
                desc = Jobject.optString("desc", "");
            }

            // The raw reply is stored as the device list before any field is parsed. A required
            // field missing later throws before apply, so this editor's pending field edits are
            // lost while the device list stays stored.
            if (resstr.equalsIgnoreCase("SUCCESS")) {
                storeDeviceListInPreferences(res);

                if (Jobject.has("configtype")) {
                    editor.putString("configtype", Jobject.getString("configtype"));
                } else {
                    editor.putString("configtype", "");
                }

                editor.putString("configstatus", Jobject.getString("configstatus"));
                editor.putString("encstatus", Jobject.getString("encstatus"));
                editor.putString("acctype", Jobject.getString("acctype"));
                editor.putString("accounttype", Jobject.getString("accounttype"));
                editor.putString("plantype", Jobject.getString("plantype"));
                editor.putString("servername", Jobject.getString("servername"));
                editor.putString("username", Jobject.getString("username"));

                String user_location = Jobject.getString("user_location");
                editor.putString("user_location", user_location);
                if (Jobject.has("firstname"))
                    editor.putString("firstname", Jobject.getString("firstname"));
                else
                    editor.putString("firstname", "");
                if (Jobject.has("lastname"))
                    editor.putString("lastname", Jobject.getString("lastname"));
                else
                    editor.putString("lastname", "");
                if (Jobject.has("emailid"))
                    editor.putString("emailid", Jobject.getString("emailid"));
                else
                    editor.putString("emailid", "");
                // isbackup starts false and is set again below only if a device entry matches this
                // device's ID.
                editor.putBoolean("isbackup", false);
                editor.putBoolean("isbackupallfrag", false);
                editor.putString("accountCreation_date", Jobject.getString("accountCreation_date"));

                editor.putString("totalquota", Jobject.getString("totalquota"));
                editor.putString("usedquota", Jobject.getString("usedquota"));
                editor.putString("optionid", Jobject.getString("optionid"));

                // Optional flag; when absent, the previously stored value is kept.
                if (Jobject.has("new_backup_approach_android")) {
                    editor.putString("new_backup_approach_android", Jobject.getString("new_backup_approach_android"));
                }

                editor.putString("new_backup_approach_date", Jobject.getString("new_backup_approach_date"));
                editor.putString("enddate", Jobject.getString("enddate"));

                // From here the editor is applied several times; each apply also carries any edits
                // made since the previous one.
                editor.apply();
                ArrayList<Hashtable<String, String>> listData = new ArrayList<Hashtable<String, String>>();
                // Parse the device list
                if (Jobject.has("devices")) {
                    JSONObject deviceJobject = Jobject.getJSONObject("devices");

                    JSONArray deviceinfoarray = deviceJobject.names();

                    // names() returns null for an empty devices object, which the loop guard
                    // treats as zero devices.
                    for (int i = 0; deviceinfoarray != null && i < deviceinfoarray.length(); ++i) {
                        String loginName = "";
                        String loginType = "";
                        String loginRefFolder = "";
                        String loginIdentifier = "";
                        String loginBackuptime = "";
                        String loginFBStatus = "";

                        Hashtable<String, String> deviceinfo = new Hashtable<String, String>();

                        JSONObject deviceval = deviceJobject.getJSONObject(deviceinfoarray.getString(i));

                        loginName = deviceval.getString("Name");
                        loginType = deviceval.getString("Type");
                        loginRefFolder = deviceval.getString("ReferencingFolder");
                        loginIdentifier = deviceval.getString("Identifier");
                        // Only FACEBOOK entries read BackupTime and FBStatus, each left as "" when
                        // absent.
                        if (loginType.equalsIgnoreCase("FACEBOOK")) {
                            if (deviceval.has("BackupTime")) {
                                loginBackuptime = deviceval.getString("BackupTime");
                            }
                        }
                        if (loginType.equalsIgnoreCase("FACEBOOK")) {
                            if (deviceval.has("FBStatus")) {
                                loginFBStatus = deviceval.getString("FBStatus");
                            }
                        }
                        // The entry whose Identifier equals this device's ID sets isbackup to
                        // false only when isEmpty is "true" (any case), and to true otherwise,
                        // including when isEmpty is absent.
                        if (loginIdentifier.equals(deviceID)) {
                            if (deviceval.has("isEmpty")) {
                                if (deviceval.getString("isEmpty").equalsIgnoreCase("true")) {
                                    editor.putBoolean("isbackup", false);
                                    editor.apply();
                                } else {
                                    editor.putBoolean("isbackup", true);
                                    editor.apply();
                                }
                            } else {
                                editor.putBoolean("isbackup", true);
                                editor.apply();

                            }
                        }

                        deviceinfo.put("Name", loginName);
                        deviceinfo.put("Type", loginType);
                        deviceinfo.put("ReferencingFolder", loginRefFolder);
                        deviceinfo.put("Identifier", loginIdentifier);
                        if (loginType.equalsIgnoreCase("FACEBOOK")) {
                            deviceinfo.put("BackupTime", loginBackuptime);
                            deviceinfo.put("FBStatus", loginFBStatus);
                        }
                        listData.add(deviceinfo);
                    }
                    // The device cache is replaced only when the reply contains a devices key.
                    DeviceListCache.setDevices(listData);
                }
                // Upload settings live in a separate per-user preference file, not the shared one
                // above.
                SharedPreferences sPref = this.context.getSharedPreferences(
                        Utility.getPreferenceNameWithUsername(this.context), Context.MODE_PRIVATE);
                SharedPreferences.Editor ed = sPref.edit();

                String uploadmethod = sPref.getString("UploadMethod", "");

                // Sets the quality to "good" only the first time, so an existing choice is not
                // overwritten.
                if (sPref.getString("uploadquality", null) == null) {
                    ed.putString("uploadquality", "good");
                }
                // An empty or absent upload method becomes "wifi", and automatic camera upload is
                // switched off at the same time.
                if (uploadmethod != null) {
                    if (uploadmethod.equalsIgnoreCase("")) {
                        uploadmethod = "wifi";
                        ed.putString("UploadMethod", uploadmethod);
                        setAutoUploadInPreference(false);
                    }
                }

                ed.apply();

                // Reads back the account type just saved. Any type other than "Evs" clears the
                // whole shared preference file, including the stored username and password. commit
                // writes that clear synchronously, and res keeps the raw reply.
                String acctype = sp.getString("acctype", "");
                if (acctype.equalsIgnoreCase("Evs")) {
                    res = "SUCCESS";
                } else {
                    editor.clear();
                    editor.commit();
                }

            } else {
                // A FAIL whose desc is "Legacy account" (any case) leaves res as the raw JSON, so
                // the caller can still tell this case apart from other failures.
                if (resstr.equalsIgnoreCase("FAIL") && desc.equalsIgnoreCase("Legacy account")) {
                    // Legacy account: the raw response is returned
                } else {
                    try {
                        // Any other failure returns desc. A reply without desc falls back to
                        // "Server not responding".
                        res = Jobject.getString("desc");
                    } catch (Exception e) {
                        res = "Server not responding";
                    }
                }
            }
        } catch (ClientProtocolException e) {
            // Caught ahead of IOException because ClientProtocolException is a subclass of it.
            res = "Protocol not working(401 Unauthorised.) ";
        } catch (IOException e) {
            // The localized certificate message passes through unchanged; every other I/O failure
            // reads as "No Internet Connection".
            String certMsg = context.getApplicationContext().getResources().getString(R.string.client_certificate_exception);
            res = certMsg.equals(e.getMessage()) ? certMsg : "No Internet Connection";
        } catch (Exception e) {
            e.getStackTrace();
            res = "Operation failed.Try again.";
        } finally {
            try {
                // If opening the connection failed, is is null. The NullPointerException is
                // swallowed by the empty catch, and baos is null in that case too.
                is.close();
                if (baos != null)
                    baos.close();
            } catch (Exception e) {

            }
        }
        return res;
    }

    /**
     * Builds a URL-encoded form from the stored username and password, the device ID, the model
     * name and fixed flags. It posts the form over HTTPS with a client-certificate socket factory.
     * It returns the response stream, wrapped for gzip when the server says so.
     */
    private InputStream OpenHttpConnectionForLogin(String urlString) throws IOException, ClientProtocolException {
        InputStream in = null;

        String data = "";
        String model = Build.MODEL;
        SharedPreferences sp = context.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);

        String uniqueDeviceID = Utility.getDeviceID(context);

        String user = "";
        String password = "";

        user = sp.getString("username", "");
        password = sp.getString("password", "");

        String encryptedPwd = "";

        encryptedPwd = sp.getString("encpassword", "");
        if (encryptedPwd != null && !(encryptedPwd.equalsIgnoreCase(""))) {
            Utility.getDecryptedPvtKey(context.getApplicationContext(), encryptedPwd);
        }
        try {
            // Each value is URL-encoded, so a username "a b" is sent as "a+b" and the ampersand
            // separators stay unambiguous.
            data = "username" + "=" + URLEncoder.encode(user, "UTF-8") + "&" + "password" + "=" + URLEncoder.encode(password, "UTF-8") + "&" + "Identifier" + "=" + URLEncoder.encode(uniqueDeviceID, "UTF-8") + "&" + "Type" + "=" + URLEncoder.encode("android", "UTF-8") + "&" + "Name" + "=" + URLEncoder.encode(model, "UTF-8") + "&" + "calendar" + "=" + URLEncoder.encode("yes", "UTF-8") + "&" + "android_folders" + "=" + URLEncoder.encode("yes", "UTF-8");
            URL url = new URL(urlString);

            HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();

            // Client certificate
            try {
                // All four certificate and keystore exceptions become an IOException carrying the
                // localized certificate message. The catch below and login1 both recognize that
                // case by exact message equality.
                urlConnection.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(context.getApplicationContext()));
            } catch (CertificateException e) {
                throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            } catch (NoSuchAlgorithmException e) {
                throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            } catch (KeyStoreException e) {
                throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            } catch (KeyManagementException e) {
                throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            }

            urlConnection.setRequestMethod("POST");
            // gzip is requested, but the stream is only decompressed when the reply's
            // Content-Encoding says gzip.
            urlConnection.setRequestProperty("Accept-Encoding", "gzip");
            urlConnection.setUseCaches(false);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);

            DataOutputStream output = new DataOutputStream(urlConnection.getOutputStream());

            // writeBytes keeps only the low byte of each char; URLEncoder output is ASCII, so
            // nothing is lost.
            output.writeBytes(data);
            output.flush();
            output.close();

            in = urlConnection.getInputStream();

            String contentEncoding = urlConnection.getContentEncoding();
            if (null != contentEncoding && contentEncoding.equalsIgnoreCase("gzip")) {
                in = new GZIPInputStream(in);
            }

        } catch (ClientProtocolException e) {
            throw new ClientProtocolException(e.getMessage());
        } catch (IOException e) {
            // Certificate failures rethrown above keep their message. Other failures reach the
            // caller as "No Internet Connection".
            if (context.getApplicationContext().getResources().getString(R.string.client_certificate_exception).equals(e.getMessage())) {
                throw e;
            }
            throw new IOException("No Internet Connection");
        }

        return in;
    }

    /**
     * Keeps the entire login reply, not just its devices section, under the devicelist key.
     */
    private void storeDeviceListInPreferences(String deviceList) {

        SharedPreferences sp = context.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("devicelist", deviceList);
        editor.apply();
    }

    /**
     * Written to the per-user preference file, the same one that holds UploadMethod.
     */
    private void setAutoUploadInPreference(boolean isAutoUploadEnabled) {

        SharedPreferences sPref = context.getSharedPreferences(Utility.getPreferenceNameWithUsername(context), Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sPref.edit();
        ed.putBoolean("Autocameraupload", isAutoUploadEnabled);
        ed.apply();

    }

    /**
     * Runs the same full data deletion as the upgrade path on a new thread and returns
     * immediately.
     */
    private void logOutFromApp() {
        Runnable runnable = new Runnable() {
            public void run() {
                Utility.deleteAlldata(context);
            }
        };
        new Thread(runnable).start();
    }
}
