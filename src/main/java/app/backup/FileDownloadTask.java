/*
 * Downloads one remote file over HTTPS in the background into a per-file folder under the app's
 * external storage area, reporting percentage progress and ending with a status string.
 * doInBackground splits its three input strings into name, path and version. It then picks either
 * a resumable share-server download (cookie auth, appending to a partial temp file) or an
 * account-server download (username, password and optional key posted as a form). Both write the
 * body to a fixed temp file and rename it to the sanitized file name. Error responses flagged by a
 * header are parsed as XML into a message instead.
 */
package app.backup;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;

import com.dordero.android.ibackup.activity.R;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;

/**
 * Network and file work happens in doInBackground, while the pre-execute, progress and
 * post-execute callbacks run on the main thread. The request helpers write restoreStatus and
 * totalBytes, and the download loops read them, so each download method must call its helper
 * before using those fields.
 */
public class FileDownloadTask extends AsyncTask<String, Integer, Void> {

    /**
     * Name of the partial file each download writes into before renaming it; downloadFromShare
     * measures its length to decide where to resume.
     */
    private final String tempFileName = "tempfile.file";
    private ImageLoadListener listener;
    /**
     * Set once onPostExecute runs, so a listener attached later through setListener is still
     * notified.
     */
    private boolean finished;
    private Context context;
    /**
     * Path of the file currently being written or last produced; onCancelled deletes whatever it
     * names, which during the copy loop is the temp file.
     */
    private String tempFilePath;
    private String fileName;
    /**
     * Version string from the task input; it is also what notifyListener hands to the listener.
     */
    private String version;
    private String mode = "";
    private String filePath, folderPath;
    /**
     * Expected full size in bytes, used as the progress divisor. It starts at 1 and each request
     * overwrites it with the response length plus any resume offset, or with -1 for gzip bodies in
     * postDownload.
     */
    public long totalBytes = 1;
    /**
     * result holds the status string returned by the chosen download method. restoreStatus holds
     * the RESTORE_STATUS response header and is never null after a request, because a missing
     * header becomes an empty string.
     */
    private String result = "", restoreStatus;
    /**
     * useShareServer is set only by the boolean constructor and decides the branch in
     * doInBackground; it stays false with the mode constructor.
     */
    boolean showProgress = false, useShareServer;
    /**
     * Posts credentials, path and version as a urlencoded form over HTTPS using the app's socket
     * factory, records the status header and expected size, and returns the body stream. The
     * stream is unwrapped from gzip when the server compresses it. The caller checks restoreStatus
     * before reading the stream to decide whether the body is a file or an error document.
     */
    private InputStream postDownload(String url, String uid, String pwd, String datFile, String filePath, String version, String priKey, Long lOffset, String sync_folder) throws IOException {

            String qs = "";
            InputStream in = null;

            STATUS:
            {
                try {
                    qs = "uid=" + URLEncoder.encode(uid, "UTF-8")
                            + "&pwd=" + URLEncoder.encode(pwd, "UTF-8")
                            + "&p=" + URLEncoder.encode(filePath, "UTF-8")
                            + "&version=" + URLEncoder.encode(version, "UTF-8");
                            // The key field is added only when a non-empty key was given;
                            // otherwise just the four base fields are sent.
                            if(!priKey.equals(""))
                                qs += "&pvtkey=" + URLEncoder.encode(priKey, "UTF-8");

                    HttpsURLConnection connection = (HttpsURLConnection) new URL(url)
                            .openConnection();

                    try {
                        // Any of the four security exceptions from building the socket factory
                        // becomes an IOException carrying the localized certificate-error string.
                        connection.setSSLSocketFactory(Utility.createPingSocketFactory(context.getApplicationContext()));
                    } catch (CertificateException e) {
                        throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
                    } catch (NoSuchAlgorithmException e) {
                        throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
                    } catch (KeyStoreException e) {
                        throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
                    } catch (KeyManagementException e) {
                        throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
                    }

                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                    connection.setRequestProperty("Accept-Encoding", "gzip");
                    connection.setUseCaches(false);
                    connection.setDoInput(true);
                    connection.setDoOutput(true);

                    //Send request
                    DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                    // The body must be written before the header reads below, since reading
                    // response fields completes the request.
                    wr.writeBytes(qs);
                    wr.flush();
                    wr.close();

                    restoreStatus = connection.getHeaderField("RESTORE_STATUS");
                    if(restoreStatus == null)
                        restoreStatus = "";

                    // Example: a fresh download with a Content-Length of 5000 gives 5000, and an
                    // offset of 4096 plus 5000 remaining gives 9096. A missing length (-1) at
                    // offset zero leaves totalBytes at -1.
                    if(lOffset == 0)
                        totalBytes = connection.getContentLength();
                    else
                        totalBytes = connection.getContentLength() + lOffset;
                    // A gzip body's length counts compressed bytes, so it gives no usable total.
                    if ("gzip".equalsIgnoreCase(connection.getContentEncoding()))
                        totalBytes = -1;

                    in = connection.getInputStream();
                    // The encoding decides the wrapping: with "gzip" the caller reads decompressed
                    // bytes, otherwise the raw body.
                    String encoding = connection.getContentEncoding();

                    if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
                        in = new GZIPInputStream(in);
                    }
                } catch (ClientProtocolException e) {
                    throw new ClientProtocolException(e.getMessage());
                } catch (IOException e) {
                    // Every IOException from this block leaves with the single message "No
                    // Internet Connection". That includes the certificate failures thrown above
                    // and HTTP error responses raised by getInputStream. ClientProtocolException
                    // is caught first and rethrown with its own message, so the caller can map it
                    // separately.
                    throw new IOException("No Internet Connection");
                }

            }
        return in;
    }

    /**
     * Opens a share-server download that can continue a partial file: it authenticates with the
     * stored cookie, posts path and version, and asks for the bytes from lOffset on through a
     * Range header. Like postDownload it sets restoreStatus and totalBytes and returns a possibly
     * gzip-unwrapped body stream. Unlike postDownload, it keeps the reported size in totalBytes
     * even for gzip bodies.
     */
    private InputStream postResume(String url, String cookie, String filePath, String version, Long lOffset, String sync_folder) throws IOException {
        String qs = "";
        InputStream in = null;
        STATUS: {
            try {
                qs = "p=" + URLEncoder.encode(filePath, "UTF-8")
                        + "&version=" + URLEncoder.encode(version, "UTF-8");

                HttpsURLConnection connection = (HttpsURLConnection) new URL(url)
                        .openConnection();

                try {
                    connection.setSSLSocketFactory(Utility.createPingSocketFactory(context.getApplicationContext()));
                } catch (CertificateException e) {
                    throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
                } catch (NoSuchAlgorithmException e) {
                    throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
                } catch (KeyStoreException e) {
                    throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
                } catch (KeyManagementException e) {
                    throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
                }

                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                // sync_folder is appended after the dash; downloadFromShare passes an empty
                // string, so an offset of 4096 produces "bytes=4096-", an open-ended range
                // starting at that byte.
                connection.setRequestProperty("Range", "bytes=" + lOffset + "-" + sync_folder);
                connection.setRequestProperty("Cookie", cookie);
                connection.setRequestProperty("Accept-Encoding", "gzip");
                connection.setUseCaches(false);
                connection.setDoInput(true);
                connection.setDoOutput(true);

                //Send request
                DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                wr.writeBytes(qs);
                wr.flush();
                wr.close();


                restoreStatus = connection.getHeaderField("RESTORE_STATUS");
                if (restoreStatus == null)
                    restoreStatus = "";

                // The reported length covers only the remaining bytes, so the offset is added back
                // to get the full size for percentage progress.
                if (lOffset == 0)
                    totalBytes = connection.getContentLength();
                else
                    totalBytes = connection.getContentLength() + lOffset;


                in = connection.getInputStream();
                String encoding = connection.getContentEncoding();

                if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
                    in = new GZIPInputStream(in);
                }
            }
            catch (ClientProtocolException e) {
                throw new ClientProtocolException(e.getMessage());
            } catch (IOException e) {
                throw new IOException("No Internet Connection");
            }

        }
        return in;
    }

    /**
     * Constructor for account-server downloads; mode picks the storage subfolder in
     * downloadFromServer, and useShareServer stays false.
     */
    public FileDownloadTask(Context context, ImageLoadListener listener, boolean showProgress, String mode) {
        this.listener = listener;
        this.context = context;
        this.showProgress = showProgress;
        this.mode = mode;
    }

    /**
     * Constructor that selects the share server when isShare is true; mode keeps its empty
     * default, which downloadFromServer treats as the plain "temp" folder case.
     */
    public FileDownloadTask(Context context, ImageLoadListener listener, boolean showProgress, boolean isShare) {
        this.listener = listener;
        this.context = context;
        this.showProgress = showProgress;
        this.useShareServer = isShare;
    }

    /**
     * Expects three strings: file name, full remote path and version, which may be null. The
     * chosen download's status string is kept in result rather than returned, because the task's
     * result type is Void.
     */
    @Override
    protected Void doInBackground(String... url) {
        fileName = url[0];
        filePath = url[1];
        version = url[2];
        // Keeps the path up to the character before the last occurrence of the name. For example,
        // "/docs/a.txt" with name "a.txt" gives "/docs", while "/a.txt" gives an empty string that
        // becomes "/" below. The name must appear in the path after at least one character, or
        // substring throws.
        folderPath = filePath.substring(0, filePath.lastIndexOf(fileName) - 1);
        if (version == null) {
            version = "";
        }
        if (folderPath.equalsIgnoreCase("")) {
            folderPath = "/";
        }
        if(useShareServer)
            result = downloadFromShare(fileName, filePath, version);
        else
            result = downloadFromServer(fileName, filePath, version);
        return null;
    }

    /**
     * Works out a destination folder, removes any finished copy of the file and resumes from the
     * length of an existing partial temp file. It appends the response to that file and renames it
     * when the stream ends. Returns "SUCCESS", "ERROR" on cancellation, an empty string after an
     * invalid-server-address reply, or a readable error message.
     */
    public String downloadFromShare(String sFileName, String sFilePath, String sVersion) {
        String sResponse = "";
        InputStream in = null;
        FileOutputStream out = null;
        File f;
        String sResult = "";
        File extDir = Environment.getExternalStorageDirectory();
        SharedPreferences preferences = AppPreferences.getPreferences();
        // Host and session cookie come from saved preferences; the host is spliced into a fixed
        // download URL.
        String sServerName = preferences.getString("shareevsserver", "");
        String sCookie = preferences.getString("sharecookie", "");

        String url = "https://" + sServerName + "/sc/evs/downloadFile";

        // At the root the folder is temp1/<name>. Otherwise the whole remote path is appended, so
        // "/docs/a.txt" maps to the folder temp1/docs/a.txt, and the file is later stored inside
        // that folder under its own name.
        String tempPath = folderPath.equalsIgnoreCase("/") ? (extDir.getAbsolutePath() + "/Android/data/" + context.getPackageName() + "/files/temp1/" + sFileName) :
                (extDir.getAbsolutePath() + "/Android/data/" + context.getPackageName() + "/files/temp1" + sFilePath);

        try {
            // Waits two seconds before any storage or network work; an interrupt is printed and
            // the download continues.
            Thread.sleep(2000);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }


        File destDir = new File(Utility.sanitizeFileName(tempPath));

        if (!destDir.exists())
            destDir.mkdirs();

        // A .nomedia file tells the Android media scanner to skip this folder; a failure to create
        // it is only logged.
        File nomedia = new File(destDir + "/.nomedia");
        if(!nomedia.exists()){
            try {
                nomedia.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // A readable finished copy from an earlier run is deleted so the final rename can put the
        // new file in place; tempFilePath briefly points at it.
        f = new File(destDir + "/" + Utility.sanitizeFileName(sFileName));
        if (f.exists() && f.canRead()) {
            tempFilePath = f.getAbsolutePath();
            f.delete();
        }

// you always need a try/catch around IO
        try {


            Long lOffset = new Long(0);

            // resume after the bytes already stored in a partial download
            if (new File(destDir + "/" + "tempfile.file").exists()) {
                // The stored length is parsed as a decimal long and becomes both the Range start
                // and the starting count for progress.
                lOffset = Long.parseLong(Utility
                        .getFileLengthString(destDir + "/" + "tempfile.file"));
            }

            in = postResume(url, sCookie, sFilePath, sVersion, lOffset, "");

            BufferedInputStream bin = new BufferedInputStream(in);

            STATUS:
            {
                // When the server flags an error, the body is an XML document rather than file
                // data. It is read fully as UTF-8 and parsed, and each case sets sResult and
                // leaves the labelled block, skipping the file write.
                if (restoreStatus.equalsIgnoreCase("ERROR")) {

                    ByteArrayOutputStream respStream = new ByteArrayOutputStream();
                    byte[] respBytes = new byte[8 * 1024];
                    int si;
                    while ((si = in.read(respBytes)) >= 0)
                        respStream.write(respBytes, 0, si);
                    respBytes = respStream.toByteArray();
                    sResponse = new String(respBytes, "UTF-8");

                    if (sResponse.trim().equals("")) {
                        sResult = "Server not responding";
                        break STATUS;
                    }

                    XmlResponseHandler parser = new XmlResponseHandler(8, context);
                    parser.parseString(sResponse);
                    if (parser.getErrorMessage().equalsIgnoreCase("invalid username or password")) {
                        sResult = "Enter a valid username/email or password to access your account";
                        break STATUS;
                    }

                    // An invalid-server-address reply starts a background lookup of a new server
                    // address and leaves sResult empty, so the caller receives an empty string.
                    if (parser.getErrorMessage().indexOf("INVALID SERVER ADDRESS") != -1) {
                        refreshCredentials();
                        break STATUS;
                    }

                    sResult = parser.getErrorMessage();
                    break STATUS;
                }

                // Checked before creating the output file, so a cancelled task returns "ERROR"
                // without touching the temp file.
                if(isCancelled()){
                    return "ERROR";
                }

                try {
                    tempFilePath = destDir + "/" + tempFileName;
                    // Append mode keeps the bytes already on disk, so the requested range
                    // continues them. If opening fails, the name is replaced by a fixed name that
                    // keeps the original extension, and a fresh, non-appending stream is opened.
                    out = new FileOutputStream(tempFilePath, true);
                } catch (Exception e) {
                    sFileName = "sdsdsdf."
                            + sFileName.substring(sFileName.lastIndexOf(".") + 1);
                    tempFilePath = destDir + "/" + sFileName;
                    out = new FileOutputStream(tempFilePath);
                }

                byte data[] = new byte[8 * 1024];
                int count;
                // Starts at the offset so percentages cover the whole file: with 4096 bytes stored
                // and totalBytes 9096, reading 454 more bytes gives total 4550 and progress
                // 4550*100/9096 = 50.
                long total = new Long(lOffset);
                while ((count = bin.read(data)) > 0) {
                    total += count;
                    out.write(data, 0, count);
                    publishProgress((int) (total * 100 / totalBytes));

                    // Cancellation is checked after every chunk: streams are closed and "ERROR"
                    // returned. onCancelled then deletes the partial temp file, so a later
                    // download starts again from offset zero.
                    if(isCancelled()){
                        in.close();
                        bin.close();
                        out.close();
                        return "ERROR";
                    }
                }
                in.close();
                bin.close();
                out.close();

                // The temp file is renamed to the sanitized real name only when no file of that
                // name exists; the result is "SUCCESS" whether or not the rename took place.
                File tempFile = new File(tempFilePath);
                tempFilePath = destDir + "/" + Utility.sanitizeFileName(sFileName);
                File tempFile1 = new File(tempFilePath);

                if (!tempFile1.exists()) {
                    tempFile.renameTo(tempFile1);
                }
                sResult = "SUCCESS";
            }
        } catch (ClientProtocolException e) {

            // Each exception type maps to a fixed user-facing message. Because postResume rewraps
            // most IOExceptions as plain IOException, network failures usually land in the generic
            // last branch.
            sResult = "Protocol not working(401 Unauthorised.) ";
        } catch (MalformedURLException e) {
            sResult = "Invalid Url";
        } catch (ProtocolException e) {
            sResult = "Protocol not working(2000 Connection failed.) ";

        } catch (FileNotFoundException e) {
            sResult = "Unable to download the file";

        } catch (Exception e) {
            sResult = "Operation failed.Try again.";

        } finally {
            // Closes both streams again; a null or already closed stream throws and is silently
            // ignored, and an exception from in also skips closing out.
            try {
                in.close();
                out.close();
            } catch (Exception e) {

            }
        }
        return sResult;
    }

    /**
     * Reads the stored username, password and optional encrypted key, then chooses a storage
     * folder by mode. It always starts from offset zero, overwrites the temp file with the body
     * and renames it. It returns the same set of status strings as downloadFromShare.
     */
    private String downloadFromServer(String sFileName, String sFilePath, String sVersion) {

        String sResponse = "";
        InputStream in = null;
        FileOutputStream out = null;
        File f;
        String sResult = "";
        File extDir = Environment.getExternalStorageDirectory();
        SharedPreferences preferences = AppPreferences.getPreferences();
        String unitName = preferences.getString("username", "");
        String pwd = preferences.getString("password", "");
        String sPriKey = preferences.getString("encpassword", "");
        if(sPriKey == null)
            sPriKey = "";
        // A stored key is decrypted before sending; an empty one stays empty, and postDownload
        // then omits the key field.
        if(!sPriKey.equalsIgnoreCase("")) {
            sPriKey = Utility.decryptPassword(context.getApplicationContext(), sPriKey);
        }
        String datFile = "";

        if (sFilePath.lastIndexOf("/") == -1) {
            datFile = sFilePath;
        } else {
            datFile = sFilePath.substring(sFilePath.lastIndexOf("/") + 1);
        }

        String serverName = preferences.getString("servername", "");
        String url = "https://" + serverName + "/sc/evs/downloadFile";

        String tempPath = "";
        // mode "1" stores under Sync/files/temp1, "0" under files/temp1, and any other value under
        // files/temp, each laid out by folder path as in downloadFromShare.
        if (mode.equalsIgnoreCase("1")) {
            tempPath = folderPath.equalsIgnoreCase("/") ? (extDir.getAbsolutePath() + "/Android/data/" + context.getPackageName() + "/Sync/files/temp1/" + sFileName) :
                    (extDir.getAbsolutePath() + "/Android/data/" + context.getPackageName() + "/Sync/files/temp1" + sFilePath);
        } else if (mode.equalsIgnoreCase("0")) {
            tempPath = folderPath.equalsIgnoreCase("/") ? (extDir.getAbsolutePath() + "/Android/data/" + context.getPackageName() + "/files/temp1/" + sFileName) :
                    (extDir.getAbsolutePath() + "/Android/data/" + context.getPackageName() + "/files/temp1" + sFilePath);
        } else {
            tempPath = folderPath.equalsIgnoreCase("/") ? (extDir.getAbsolutePath() + "/Android/data/" + context.getPackageName() + "/files/temp/" + sFileName) :
                    (extDir.getAbsolutePath() + "/Android/data/" + context.getPackageName() + "/files/temp" + sFilePath);
        }

        try {
            Thread.sleep(2000);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }

        File destDir = new File(Utility.sanitizeFileName(tempPath));

        if (!destDir.exists())
            destDir.mkdirs();

        // A readable earlier copy is deleted before the request so the final rename can replace
        // it.
        f = new File(destDir + "/" + Utility.sanitizeFileName(sFileName));
        if (f.exists() && f.canRead()) {
            f.delete();
            tempFilePath = f.getAbsolutePath();
        }
// you always need a try/catch around IO
        try {

            // This path never resumes: the offset is fixed at zero, which matches the
            // non-appending stream opened below.
            Long lOffset = new Long(0);
            in = postDownload(url, unitName, pwd, datFile, sFilePath, sVersion, sPriKey, lOffset, "");

            BufferedInputStream bin = new BufferedInputStream(in);

            STATUS:
            {
                // Same error handling as the share download: a flagged reply is parsed as XML into
                // sResult and the file write is skipped.
                if (restoreStatus.equalsIgnoreCase("ERROR")) {
                    ByteArrayOutputStream respStream = new ByteArrayOutputStream();
                    byte[] respBytes = new byte[8 * 1024];
                    int si;
                    while ((si = in.read(respBytes)) >= 0)
                        respStream.write(respBytes, 0, si);
                    respBytes = respStream.toByteArray();
                    sResponse = new String(respBytes, "UTF-8");

                    if (sResponse.trim().equals("")) {
                        sResult = "Server not responding";
                        break STATUS;
                    }

                    XmlResponseHandler parser = new XmlResponseHandler(8, context);
                    parser.parseString(sResponse);
                    if (parser.getErrorMessage().equalsIgnoreCase("invalid username or password")) {
                        sResult = "Enter a valid username/email or password to access your account";
                        break STATUS;
                    }
                    if (parser.getErrorMessage().indexOf("INVALID SERVER ADDRESS") != -1) {
                        refreshCredentials();
                        break STATUS;
                    }
                    sResult = parser.getErrorMessage();
                    break STATUS;
                }
                if(isCancelled()){
                    return "ERROR";
                }

                try {
                    tempFilePath = destDir + "/" + tempFileName;
                    // false truncates any leftover temp file, since the response always carries
                    // the file from its first byte.
                    out = new FileOutputStream(tempFilePath, false);
                } catch (Exception e) {
                    sFileName = "sdsdsdf."
                            + sFileName.substring(sFileName.lastIndexOf(".") + 1);
                    tempFilePath = destDir + "/" + sFileName;
                    out = new FileOutputStream(tempFilePath);
                }

                byte data[] = new byte[8 * 1024];
                int count;
                long total = new Long(lOffset);
                while ((count = bin.read(data)) > 0) {
                    total += count;
                    out.write(data, 0, count);
                    // Progress is published only for a positive total, which excludes the -1 from
                    // a gzip body or a missing length.
                    if (totalBytes > 0)
                        publishProgress((int) (total * 100 / totalBytes));
					
					if(isCancelled()){
						in.close();
                        bin.close();
                        out.close();
                        return "ERROR";
                    }

                }
                in.close();
                bin.close();
                out.close();
                File tempFile = new File(tempFilePath);
                tempFilePath = destDir + "/" + Utility.sanitizeFileName(sFileName);
                File tempFile1 = new File(tempFilePath);

                // The rename happens only when no file with the final name exists, and "SUCCESS"
                // is reported either way.
                if (!tempFile1.exists()) {
                    tempFile.renameTo(tempFile1);
                }
                sResult = "SUCCESS";
            }

        } catch (ClientProtocolException e) {

            // Because postDownload rewraps most IOExceptions as plain IOException, network
            // failures usually end in the generic message below.
            sResult = "Protocol not working(401 Unauthorised.) ";
        } catch (MalformedURLException e) {
            sResult = "Invalid Url";
        } catch (ProtocolException e) {
            sResult = "Protocol not working(2000 Connection failed.) ";

        } catch (FileNotFoundException e) {
            sResult = "Unable to download the file";

        } catch (Exception e) {
            sResult = "Operation failed.Try again.";

        } finally {
            try {
                in.close();
                out.close();
            } catch (Exception e) {

            }
        }
        return sResult;
    }

    /**
     * Returns the status string stored by doInBackground; it stays empty until a download method
     * has returned.
     */
    public String getResult() {
        return result;
    }

    /**
     * Deletes the file tempFilePath names, if it exists; it is called only on cancellation.
     */
    private void deleteTempFile() {
        if (tempFilePath != null) {
            File file = new File(tempFilePath);
            if (file.exists()) {
                file.delete();
            }
        }

    }

    /**
     * Reports completion to the listener through onError with the version string; exceptions
     * thrown by the listener are caught and printed so they don't escape the callback.
     */
    private void notifyListener() {
        try {
            if (listener != null) {
                listener.onError(version);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks the task finished before notifying, so setListener can replay the notification for a
     * listener attached later.
     */
    @Override
    protected void onPostExecute(Void aVoid) {
        finished = true;
        notifyListener();
    }

    /**
     * Forwards the percentage from publishProgress to the listener when one is set.
     */
    @Override
    protected void onProgressUpdate(Integer... values) {

        if(listener!=null) {
            listener.onProgress(values[0]);
        }
        super.onProgressUpdate(values);

    }

    /**
     * Replaces the listener; if the task has already completed, the new listener is notified at
     * once, since onPostExecute will not run again.
     */
    public void setListener(ImageLoadListener listener) {
        this.listener = listener;
        if (finished) {
            notifyListener();
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        deleteTempFile();
    }

    /**
     * Calls the listener's onFinished before background work starts; unlike the other callbacks,
     * this one does not check the listener for null.
     */
    @Override
    protected void onPreExecute() {
        listener.onFinished();
    }

    /**
     * Runs the server-address lookup on a new thread with the saved username and password, so the
     * download thread returns without waiting for it.
     */
    private void refreshCredentials() {

        Runnable r = new Runnable() {
            @Override
            public void run() {
                SharedPreferences preferences = AppPreferences.getPreferences();
                String sUserName = preferences
                        .getString("username", "");
                String sPassword = preferences.getString(
                        "password", "");
                AccountLoginHelper.fetchServerAddress(sUserName, sPassword, context);
            }
        };
        new Thread(r).start();
    }
}
