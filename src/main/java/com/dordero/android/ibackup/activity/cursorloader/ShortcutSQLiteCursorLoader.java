/*
 * Loads a cursor from a local SQLite query; when that query returns no rows, it first fetches
 * starred entries from the server over HTTPS, has XMLParser store them, and then runs the query
 * again. buildCursor does the local read and keeps a status string in strResult, which getResult
 * exposes. getShortcuts reads credentials from the "IBackupPrefFile" preferences, resolves the
 * server name when none is stored, and posts a form to the search endpoint. insert, update, delete
 * and execSQL each pass their arguments positionally to a ContentChangingTask subclass, which
 * unpacks them and writes through the helper's writable database. A second request path posts
 * device details, saves the response in preferences and publishes the parsed device list to
 * DeviceList; its connection method stores the RESTORE_STATUS header in strRestoreStatus, and the
 * caller reads that field afterwards.
 */
package com.dordero.android.ibackup.activity.cursorloader;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import com.dordero.android.ibackup.activity.DeviceList;
import com.dordero.android.ibackup.activity.R;
import com.dordero.android.ibackup.activity.database.DbFileInfo;
import com.dordero.android.ibackup.activity.util.AppLogger;
import com.dordero.android.ibackup.activity.util.ContactParser;
import com.dordero.android.ibackup.activity.util.HttpUtils;
import com.dordero.android.ibackup.activity.util.Utility;
import com.dordero.android.ibackup.activity.util.XMLParser;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;

public class ShortcutSQLiteCursorLoader extends AbstractCursorLoader {
    /**
     * Helper used for the read query in buildCursor and for every write task; the write tasks
     * receive it as element 0 of their inputs.
     */
    SQLiteOpenHelper db = null;
    /**
     * rawQuery and args are run again unchanged after a server fetch, so the returned cursor shows
     * the rows the parser just inserted.
     */
    String rawQuery = null;
    String[] args = null;
    String strDrivePath = null;
    /**
     * Set from the RESTORE_STATUS response header, with "" when the header is absent;
     * getPrivateXMLFromServer compares it against "" after the connection method returns.
     */
    String strRestoreStatus = null;

    /**
     * Context kept from the constructor; it is used for resources, preferences and the
     * server-address lookup alongside getContext().
     */
    Context con = null;

    /**
     * Holds "" until buildCursor runs, then holds either "SUCCESS" (local rows already existed) or
     * the status text returned by getShortcuts.
     */
    String strResult = "";
    String strSynResult = "";

    /**
     * Only stores the arguments; no query or network call happens until buildCursor runs.
     */
    public ShortcutSQLiteCursorLoader(Context context,
                                      SQLiteOpenHelper db,
                                      String rawQuery,
                                      String[] args, String strDrivePath) {
        super(context);
        this.con = context;
        this.db = db;
        this.rawQuery = rawQuery;
        this.args = args;
        this.strDrivePath = strDrivePath;
    }

    /**
     * This loader supplies no DbFileInfo, so callers of getDb receive null.
     */
    @Override
    protected DbFileInfo getDb() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Cursor buildCursor() {
        // If the first rawQuery throws, cursor is still null and the method returns null; a later
        // failure returns whichever cursor was last assigned.
        Cursor cursor = null;

        try {
            cursor = db.getReadableDatabase().rawQuery(rawQuery, args);

            // An empty local result triggers a server fetch. Example: no stored rows gives a count
            // of 0, so getShortcuts posts the request, the parser inserts rows, and the query runs
            // again. A null cursor falls to the else branch.
            if (cursor != null && cursor.getCount() <= 0) {
                strResult = getShortcuts();

                AppLogger.log(getContext(),
                        "buildCursor ---------------->" + strResult);
                // The empty cursor is closed only after the replacement query has run; the new
                // cursor can still be empty when the fetch failed.
                Cursor emptyCursor = cursor;
                cursor = db.getReadableDatabase().rawQuery(rawQuery, args);
                emptyCursor.close();

            }
            else {
                // The log line shows strResult before it changes; the load is then marked SUCCESS
                // without contacting the server.
                AppLogger.log(getContext(),
                        "buildCursor ---------------->" + strResult);
                strResult = "SUCCESS";
            }

        }
        catch (Exception ex) {
            // Exceptions are logged and not rethrown, so strResult keeps whatever value it already
            // had.
            ex.printStackTrace();
            AppLogger.log(getContext(),
                    "buildCursor ---------------->" + ex);
        }

        return (cursor);
    }

    @Override
    public void dump(String prefix, FileDescriptor fd, PrintWriter writer,
                     String[] args) {
        // Adds the query text and its arguments to the base loader's dump; Arrays.toString prints
        // "null" for a null array.
        super.dump(prefix, fd, writer, args);

        writer.print(prefix);
        writer.print("rawQuery=");
        writer.println(rawQuery);

        writer.print(prefix);
        writer.print("args=");
        writer.println(Arrays.toString(this.args));
    }

    /**
     * Only meaningful after buildCursor has finished; before that it returns the initial "".
     */
    public String getResult() {
        return strResult;
    }

    public void insert(String table, String nullColumnHack,
                       ContentValues values) {
        // Runs in the background; the order of the execute arguments must match the indices that
        // InsertTask.doInBackground unpacks.
        new InsertTask(this).execute(db, table, nullColumnHack, values);
    }

    public void update(String table, ContentValues values, String whereClause,
                       String[] whereArgs) {
        // The argument order here (helper, table, values, where clause, where args) must match
        // UpdateTask's indices.
        new UpdateTask(this).execute(db, table, values, whereClause, whereArgs);
    }

    public void delete(String table, String whereClause, String[] whereArgs) {
        // Here the where clause is element 2, unlike update, where it is element 3.
        new DeleteTask(this).execute(db, table, whereClause, whereArgs);
    }

    public void execSQL(String sql, Object[] bindArgs) {
        // The SQL runs with bind arguments on the writable database, and no result is returned.
        new ExecSQLTask(this).execute(db, sql, bindArgs);
    }

    private class InsertTask extends ContentChangingTask<Object, Void, Void> {
        InsertTask(ShortcutSQLiteCursorLoader loader) {
            super(loader);
        }

        @Override
        protected Void doInBackground(Object... inputs) { // db.insert
            // Inputs are 0 helper, 1 table, 2 nullColumnHack and 3 values; a type mismatch throws
            // ClassCastException on the background thread. The row id returned by insert is
            // discarded.
            SQLiteOpenHelper db = (SQLiteOpenHelper) inputs[0];
            String table = (String) inputs[1];
            String nullColumnHack = (String) inputs[2];
            ContentValues values = (ContentValues) inputs[3];

            db.getWritableDatabase().insert(table, nullColumnHack, values);

            return (null);
        }
    }

    private class UpdateTask extends ContentChangingTask<Object, Void, Void> {
        UpdateTask(ShortcutSQLiteCursorLoader loader) {
            super(loader);
        }

        @Override
        protected Void doInBackground(Object... inputs) { // db.update

            SQLiteOpenHelper db = (SQLiteOpenHelper) inputs[0];
            String table = (String) inputs[1];
            ContentValues values = (ContentValues) inputs[2];
            String whereClause = (String) inputs[3];
            String[] whereArgs = (String[]) inputs[4];

            // The count of affected rows returned by update is discarded.
            db.getWritableDatabase().update(table, values, whereClause,
                    whereArgs);

            return (null);
        }
    }

    private class DeleteTask extends ContentChangingTask<Object, Void, Void> {
        DeleteTask(ShortcutSQLiteCursorLoader loader) {
            super(loader);
        }

        @Override
        protected Void doInBackground(Object... inputs) { // db.delete

            SQLiteOpenHelper db = (SQLiteOpenHelper) inputs[0];
            String table = (String) inputs[1];
            String whereClause = (String) inputs[2];
            String[] whereArgs = (String[]) inputs[3];

            // The count of deleted rows is discarded.
            db.getWritableDatabase().delete(table, whereClause, whereArgs);

            return (null);
        }
    }

    private class ExecSQLTask extends ContentChangingTask<Object, Void, Void> {
        ExecSQLTask(ShortcutSQLiteCursorLoader loader) {
            super(loader);
        }

        @Override
        protected Void doInBackground(Object... inputs) { // db.execSQL()
            SQLiteOpenHelper db = (SQLiteOpenHelper) inputs[0];
            String sql = (String) inputs[1];
            Object[] bindArgs = (Object[]) inputs[2];

            db.getWritableDatabase().execSQL(sql, bindArgs);

            return (null);
        }
    }

    /**
     * Returns "SUCCESS", the server's error text, or a fixed failure message; every exception from
     * the request is turned into a message rather than thrown.
     */
    private String getShortcuts() {

        String message = "Server not responding";
        SharedPreferences singInPrefs = getContext().getSharedPreferences(
                "IBackupPrefFile", Context.MODE_PRIVATE);
        // Missing preferences default to "", so a missing server name leads to the lookup below.
        String server_name = singInPrefs.getString("servername", "");
        String username = singInPrefs.getString("username", "");
        String password = singInPrefs.getString("password", "");
        String pvt_key = singInPrefs.getString("encpassword", "");

        // The stored key is decrypted before it is sent; an empty value means no key and is sent
        // as "".
        if (pvt_key != null && !pvt_key.equalsIgnoreCase("")) {
            pvt_key = Utility.getDecryptedPvtKey(getContext().getApplicationContext(), pvt_key);
        }
        // With no stored server name, HttpUtils.getServerAddress is asked for one. On SUCCESS the
        // name is read again from preferences, keeping "" as the fallback; otherwise "Server not
        // responding" is returned without any request.
        if (server_name.equalsIgnoreCase("")) {
            String response = HttpUtils.getServerAddress(username, password, con);
            if (response.equalsIgnoreCase("SUCCESS")) {
                server_name = singInPrefs.getString("servername", server_name);
            }
            else {
                return message;
            }
        }
        String urlString = "https://" + server_name + "/sc/evs/searchFiles";

        InputStream is = null;
        try {
            is = OpenHttpConnectionForShortCut(urlString, username, password, pvt_key);
            if (is != null) {

                // The parser reads the response stream with the tag "fav" and stores the entries
                // it finds.
                XMLParser ShortcutParser = new XMLParser(8, getContext().getApplicationContext());
                ShortcutParser.parseDocument(is, getContext().getApplicationContext(), null, "fav", false);
                // The parser's insert helper is closed, then its transaction is marked successful
                // before endTransaction, which commits the inserted rows; failures in these steps
                // are ignored.
                try {
                    ShortcutParser.insertHelper.close();
                    ShortcutParser.db.setTransactionSuccessful();
                    ShortcutParser.db.endTransaction();


                }
                catch (Exception ex) {
                }

                String tmp = ShortcutParser.getResponse();

                AppLogger.log(getContext(),
                        "getShortcuts ---------------->" + strResult);
                // SUCCESS (any letter case) becomes "SUCCESS". An exact "ERROR" returns the
                // parser's error text, and if that text contains INVALID SERVER ADDRESS, a
                // background lookup refreshes the address for later calls while this call still
                // returns the error. Any other status also returns the error text.
                if (tmp.equalsIgnoreCase("SUCCESS")) {
                    message = "SUCCESS";
                }
                else if (tmp.equals("ERROR")) {
                    message = ShortcutParser.getErrorMessage();
                    if (message.indexOf("INVALID SERVER ADDRESS") != -1) {
                        getServerThreadCall();
                    }
                }
                else {
                    message = ShortcutParser.getErrorMessage();
                }
            }
        }
        catch (ClientProtocolException e) {
            // ClientProtocolException is a subclass of IOException, so it has to be caught before
            // the IOException handler.
            message = "Protocol not working(401 Unauthorised.) ";
        }
        catch (IOException ex) {
            // Certificate setup failures arrive as IOExceptions carrying the
            // client_certificate_exception text, so matching that text separates them from
            // ordinary connection errors.
            if (ex.getMessage().contains(
                    con.getResources().getString(
                            R.string.client_certificate_exception))) {
                message = con.getResources().getString(
                        R.string.client_certificate_exception);
            }
            else
                message = con.getResources().getString(
                        R.string.server_error_connection_msg);

        }
        catch (Exception e) {
            message = "Operation failed.Try again.";
        }
        finally {
            try {
                // When no stream was opened, the close attempt throws, and that exception is
                // caught and printed here.
                is.close();

            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return message;

    }

    /**
     * Starts a thread that reads the credentials again and calls getServerAddress; the caller does
     * not wait for it, and the result is ignored.
     */
    private void getServerThreadCall() {
        Runnable myRunnable = new Runnable() {
            public void run() {
                SharedPreferences singInPrefs = getContext()
                        .getSharedPreferences("IBackupPrefFile",
                                Context.MODE_PRIVATE);
                String username = singInPrefs.getString("username", "");
                String password = singInPrefs.getString("password", "");

                HttpUtils.getServerAddress(username, password, con);
            }
        };
        Thread myThread = new Thread(myRunnable);
        myThread.start();

    }

    /**
     * Builds an url-encoded form body, posts it over HTTPS with a client-certificate socket
     * factory, and returns the response stream, decoded from gzip when the server sent gzip.
     */
    private InputStream OpenHttpConnectionForShortCut(String urlString, String username, String password, String pvt_key) throws IOException {
        DataOutputStream dos;
        String data = "";
        HttpsURLConnection connection;
        InputStream in = null;

        try {

            String uid = URLEncoder.encode(username, "UTF-8");
            String pwd = URLEncoder.encode(password, "UTF-8");
            String pvtkey = URLEncoder.encode(pvt_key, "UTF-8");
            // The search parameters are fixed: searchkey "*", star "yes" and path "/".
            String searchkey = URLEncoder.encode("*", "UTF-8");
            String star = URLEncoder.encode("yes", "UTF-8");
            String path = URLEncoder.encode("/", "UTF-8");

            data = "uid=" + uid + "&pwd=" + pwd + "&pvtkey=" + pvtkey + "&searchkey=" + searchkey + "&star=" + star + "&p=" + path;

            URL url = new URL(urlString);
            connection = (HttpsURLConnection) url.openConnection();

            // Code to set Certificate for authentication.
            try {
                // Each of the four checked exceptions from building the socket factory is turned
                // into an IOException with the client_certificate_exception text, which
                // getShortcuts matches by text.
                connection.setSSLSocketFactory(Utility
                        .getSSLSocketFactory_Certificate(con.getApplicationContext()));
            }
            catch (CertificateException e) {
                throw new IOException(con.getApplicationContext().getResources()
                        .getString(R.string.client_certificate_exception));
            }
            catch (NoSuchAlgorithmException e) {

                throw new IOException(con.getApplicationContext().getResources()
                        .getString(R.string.client_certificate_exception));
            }
            catch (KeyStoreException e) {

                throw new IOException(con.getApplicationContext().getResources()
                        .getString(R.string.client_certificate_exception));
            }
            catch (KeyManagementException e) {

                throw new IOException(con.getApplicationContext().getResources()
                        .getString(R.string.client_certificate_exception));
            }

            // The body is written and its stream closed before getInputStream, which completes the
            // request and reads the server's answer.
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded;charset=UTF-8");
            connection.setRequestProperty("Accept-Encoding", "gzip");
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            dos = new DataOutputStream(connection.getOutputStream());
            dos.writeBytes(data);
            dos.flush();
            dos.close();

            in = connection.getInputStream();

            // A gzip-encoded response is wrapped so the parser reads plain XML; any other encoding
            // or none is passed through unchanged.
            final String contentEncoding = connection.getContentEncoding();
            if (contentEncoding != null) {
                if (contentEncoding.equalsIgnoreCase("gzip")) {
                    in = new GZIPInputStream(in);
                }
            }

        }
        catch (ClientProtocolException e1) {
            // The exception is thrown again as a new instance that keeps only the message.
            throw new ClientProtocolException(e1.getMessage());
        }
        catch (IOException e1) {
            // Other I/O errors are logged with their stack trace and thrown again with the
            // original message, or with the generic connection message when that is null.
            String error_str = e1.getMessage();
            AppLogger.log(con, "ShortcutSQLiteCursorLoader -> Exception in open connection : " + "error = " + error_str + " stack trace = " + Utility.getStackTrace(e1));
            if (error_str != null) {
                throw new IOException(error_str);
            }
            else {
                throw new IOException(con.getResources().getString(R.string.server_error_connection_msg));
            }
        }

        return in;
    }

    /**
     * Reads the whole response into memory and returns "SUCCESS", "ERROR", "Server not
     * responding", "" or a fixed failure message.
     */
    private String getPrivateXMLFromServer() {

        String message = "";
        String deviceid = "";
        String device_name = "";

        deviceid = Utility.getDeviceID(getContext().getApplicationContext());
        device_name = Build.MODEL;

        SharedPreferences singInPrefs = getContext().getSharedPreferences(
                "IBackupPrefFile", Context.MODE_PRIVATE);

        String username = singInPrefs.getString("username", "");
        String password = singInPrefs.getString("password", "");
        String server_name = singInPrefs.getString("servername", "");
        String pvt_key = singInPrefs.getString("encpassword", "");
        if (pvt_key != null && !pvt_key.equalsIgnoreCase(""))
        {
            pvt_key = Utility.getDecryptedPvtKey(getContext()
                    .getApplicationContext(), pvt_key);
        }
        String urlString = "https" + "://" + server_name
                + "/evs/jsp/EVSLiteGetXml.jsp";
        InputStream is = null;

        ByteArrayOutputStream baos = null;

        try {
            is = OpenHttpConnectionForPrivateXML(urlString, username, password, pvt_key);
            baos = new ByteArrayOutputStream();
            byte[] byteBuffer = new byte[1024];
            byte[] byteData = null;
            int nLength = 0;
            String strResponse = "";

            // The loop copies 1024-byte chunks until read returns -1 at end of stream.
            while ((nLength = is.read(byteBuffer)) >= 0) {
                baos.write(byteBuffer, 0, nLength);
            }

            // For reading response from stream.
            byteData = baos.toByteArray();
            strResponse = new String(byteData, "UTF-8");

            // A blank body, including whitespace only, counts as no response.
            if (strResponse.trim().equals("")) {
                message = "Server not responding";
            }
            else {
                // A non-empty RESTORE_STATUS header produces "ERROR" even when a body arrived; the
                // header value was stored before the stream was returned.
                if (!strRestoreStatus.equals("")) {
                    message = "ERROR";
                }
                else if (strResponse.indexOf("INVALID SERVER ADDRESS") != -1) {

                    // The address is refreshed in the background and message stays "", so the
                    // caller receives an empty result.
                    getServerThreadCall();
                }
                else {
                    // The raw response is saved in preferences before parsing. The parser receives
                    // this device's id and model, null lists are replaced with empty ones, and the
                    // device list is passed to DeviceList.setDeviceList.
                    message = "SUCCESS";
                    ContactParser contactParser = new ContactParser();
                    storeDeviceListInPreferences(strResponse);
                    contactParser.parseDocument(strResponse, deviceid,
                            device_name);

                    ArrayList<String> deviceidlst = contactParser
                            .getDeviceIDList();
                    if (deviceidlst == null) {
                        deviceidlst = new ArrayList<String>();
                    }

                    ArrayList<Hashtable<String, String>> devicelist = contactParser
                            .getDeviceList();
                    if (devicelist == null) {
                        devicelist = new ArrayList<Hashtable<String, String>>();
                    }
                    DeviceList.setDeviceList(devicelist);
                }

            }
        }
        catch (ClientProtocolException e) {
            message = "Protocol not working(401 Unauthorised.) ";
        }
        catch (IOException ex) {

            // Every I/O failure here, including certificate errors, is reported as "No Internet
            // Connection".
            message = "No Internet Connection";
        }
        catch (Exception e) {
            message = "Operation failed.Try again.";
        }
        finally {
            try {
                // Both streams are closed, and any failure during the closing is ignored.
                is.close();

                if (baos != null) {
                    baos.close();

                }
            }
            catch (Exception e1) {
            }

        }
        return message;

    }

    /**
     * Replaces any earlier value stored under "devicelist"; commit writes synchronously.
     */
    private void storeDeviceListInPreferences(String strConatctList) {
        SharedPreferences accPrefs = con.getSharedPreferences(
                "IBackupPrefFile", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = accPrefs.edit();
        editor.putString("devicelist", strConatctList);

        editor.commit();
    }

    /**
     * Posts the device type, id, model and the account credentials as a form, and stores the
     * RESTORE_STATUS header in strRestoreStatus before returning the response stream.
     */
    private InputStream OpenHttpConnectionForPrivateXML(String urlString,
                                                        String username,
                                                        String password,
                                                        String pvt_key) throws IOException {

        String deviceid = "";
        String device_name = "";
        String device_type = "";
        deviceid = Utility.getDeviceID(getContext().getApplicationContext());
        device_name = Build.MODEL;
        device_type = "android";

        URL url = null;
        String data = "";
        HttpsURLConnection connection;
        InputStream in = null;

        try {

            // A null key is treated as empty, and pvtkey is appended to the body only when the key
            // is non-empty.
            if (pvt_key == null)
                pvt_key = "";

            String uid = URLEncoder.encode(username, "UTF-8");
            String pwd = URLEncoder.encode(password, "UTF-8");
            String type = URLEncoder.encode(device_type, "UTF-8");
            String identifier = URLEncoder.encode(deviceid, "UTF-8");
            String name = URLEncoder.encode(device_name, "UTF-8");
            // calendar and android_folders are always sent as "yes".
            String calendar = URLEncoder.encode("yes", "UTF-8");
            String foldername = URLEncoder.encode("yes", "UTF-8");
            data = "uid=" + uid + "&pwd=" + pwd + "&Type=" + type + "&Identifier=" + identifier + "&Name=" + name + "&calendar=" + calendar + "&android_folders=" + foldername;

            if (!pvt_key.equals("")) {
                pvt_key = URLEncoder.encode(pvt_key, "UTF-8");
                data += "&pvtkey=" + pvt_key;
            }
            url = new URL(urlString);
            connection = (HttpsURLConnection) url.openConnection();
            try {
                connection.setSSLSocketFactory(Utility
                        .getSSLSocketFactory_Certificate(con.getApplicationContext()));
            }
            catch (CertificateException e) {
                throw new IOException(con.getApplicationContext().getResources()
                        .getString(R.string.client_certificate_exception));
            }
            catch (NoSuchAlgorithmException e) {

                throw new IOException(con.getApplicationContext().getResources()
                        .getString(R.string.client_certificate_exception));
            }
            catch (KeyStoreException e) {

                throw new IOException(con.getApplicationContext().getResources()
                        .getString(R.string.client_certificate_exception));
            }
            catch (KeyManagementException e) {

                throw new IOException(con.getApplicationContext().getResources()
                        .getString(R.string.client_certificate_exception));
            }

            connection.setRequestMethod("POST");
            connection.setRequestProperty("Accept-Encoding", "gzip");

            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput(true);

            DataOutputStream dos;
            dos = new DataOutputStream(connection.getOutputStream());
            dos.writeBytes(data);
            dos.flush();
            dos.close();


            // Reading the header after the body has been sent gets the server's reply; null is
            // turned into "" so the caller's equals check cannot hit null.
            strRestoreStatus = connection.getHeaderField("RESTORE_STATUS");

            if (strRestoreStatus == null) {
                strRestoreStatus = "";
            }
            in = connection.getInputStream();
            final String contentEncoding = connection.getContentEncoding();
            if (contentEncoding != null) {
                if (contentEncoding.equalsIgnoreCase("gzip")) {
                    in = new GZIPInputStream(in);
                }
            }
        }
        catch (ClientProtocolException e1) {
            // ClientProtocolException is thrown again with only its message, ahead of the general
            // I/O handler.
            throw new ClientProtocolException(e1.getMessage());
        }
        catch (IOException e1) {
            // Every other I/O failure, including certificate errors, is replaced with the fixed
            // "No Internet Connection" message.
            throw new IOException("No Internet Connection");
        }
        return in;

    }


}
