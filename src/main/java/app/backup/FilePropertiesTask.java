/*
 * Asks the backup server, in the background, for the properties of one stored file and compares
 * the server's version with the version the caller holds. doInBackground takes the version, folder
 * and file name in that order and stores them through the setters. fetchFileProperties then reads
 * credentials from shared preferences, joins the path, posts it through postProperties and parses
 * the XML reply. The outcome text goes into result, and the server's version, thumbnail,
 * modification time and size go into fields that the getters expose once the task has run. The
 * listener gets onSuccess before the work starts and onFailure when it ends, whatever the outcome.
 */
package app.backup;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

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
import java.util.Hashtable;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.client.ClientProtocolException;

public class FilePropertiesTask extends AsyncTask<String, Void, Void> {
    /**
     * Only the value "1" switches fetchFileProperties to the alternate credential and server
     * preference keys; any other value uses the default keys.
     */
    public String accountType = "0";
    ResultListener callback;
    Context context;
    private String folder;
    /**
     * Set by fetchFileProperties to the folder and file name joined with exactly one slash; null
     * until then.
     */
    private String fullPath = null;
    private String fileName;
    /**
     * Outcome text from fetchFileProperties: SUCCESS, a fixed error phrase, or null when the
     * server reported an invalid address.
     */
    private String result;
    /**
     * Version the caller already has; it is compared with serverVersion, ignoring case.
     */
    private String version;
    private String serverVersion;
    private String thumb;
    private String lastModified;
    private String size;

    public FilePropertiesTask(Context ctx, ResultListener callback, String account) {
        this.callback = callback;
        this.context = ctx;
        this.accountType = account;
    }

    /**
     * Sends uid, pwd and p as a URL-encoded form body over HTTPS with the app's socket factory. It
     * returns the response stream, wrapped in GZIPInputStream when the server declares gzip
     * content encoding. The caller owns the returned stream and must close it.
     */
    private InputStream postProperties(String serverAdd, String emailId, String pass, String folderPath)
            throws ClientProtocolException, IOException {
        String postReceiverUrl = serverAdd;
        InputStream is = null;
        HttpsURLConnection conn = null;

        try {
            String query = "uid="
                    + URLEncoder.encode(emailId, "UTF-8");
            query += "&pwd="
                    + URLEncoder.encode(pass, "UTF-8");

            query += "&p="
                    + URLEncoder.encode(folderPath,
                    "UTF-8");

            URL url = new URL(postReceiverUrl);
            conn = (HttpsURLConnection) url.openConnection();
            try {
                // A failure while building the socket factory becomes an IOException carrying the
                // certificate message, but the outer catch below replaces that message with the
                // no-connection text.
                SSLSocketFactory factory = Utility.createPingSocketFactory(context.getApplicationContext());
                conn.setSSLSocketFactory(factory);
            } catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | KeyManagementException exception) {
                throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            }

            conn.setRequestMethod("POST");
            conn.setRequestProperty("Accept-Encoding", "gzip");
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);

            // The body must be written before getInputStream, which sends the request and waits
            // for the reply. writeBytes keeps only the low byte of each char, which is enough
            // because every value was URL-encoded to ASCII.
            DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
            dos.writeBytes(query);
            dos.flush();
            dos.close();

            is = conn.getInputStream();
            String contentEncoding = conn.getContentEncoding();
            boolean zipped = false;

            // Content-Encoding may be absent, hence the null check; the comparison ignores case.
            if (null != contentEncoding && contentEncoding.equalsIgnoreCase("gzip")) {
                zipped = true;
            }

            InputStream in = is;
            if (zipped) {
                in = new GZIPInputStream(is);
            }

            return in;

        } catch (ClientProtocolException cpe) {
            throw new ClientProtocolException(cpe.getMessage());
        } catch (IOException ioe) {
            // Any I/O failure, including an HTTP error status raised by getInputStream, closes the
            // connection and is reported with one fixed message.
            if (conn != null) conn.disconnect();
            throw new IOException("No Internet Connection");
        }
    }

    /**
     * Starts a thread that asks AccountLoginHelper to look up the server address again with the
     * default stored username and password, whatever accountType is. The current request is not
     * retried.
     */
    private void reconnectWithSavedCredentials() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                SharedPreferences preferences = AppPreferences.getPreferences();
                String uName = preferences.getString("username", "");
                String pass = preferences.getString("password", "");
                AccountLoginHelper.fetchServerAddress(uName, pass, context);
            }
        };

        new Thread(runnable).start();
    }

    /**
     * Returns SUCCESS when the server lists the file and its version matches version, and "Version
     * Changed" when the versions differ. It returns "File must have been deleted" when the item's
     * message is not SUCCESS, and a fixed error phrase for an empty reply or an exception.
     * version, folder and fileName must be set before the call.
     */
    String fetchFileProperties() {
        String str;
        SharedPreferences sp = AppPreferences.getPreferences();
        String username = sp.getString("username", "");
        String pass = sp.getString("password", "");
        String savedServer = sp.getString("servername", "");
        String pKey = sp.getString("encpassword", "");

        // Account type "1" uses the sync account's credentials and server
        if (accountType.equalsIgnoreCase("1")) {
            username = sp.getString("idrivesync_username", "");
            pass = sp.getString("idrivesync_password", "");
            savedServer = sp.getString("idrive_sync_server_address", "");
        }

        if (pKey != null && !pKey.equalsIgnoreCase("")) {
            pKey = Utility.decryptPassword(context.getApplicationContext(), pKey);
        }

        String reqUrl = "https://" + savedServer + "/sc/evs/getFileListProperties";

        InputStream is = null;
        ByteArrayOutputStream out = null;
        String propertiesResult = null;

        String s = "/";
        // Example: folder "/docs" and file "a.txt" give "/docs/a.txt", and folder "/docs/" gives
        // the same path.
        if (folder.endsWith(s)) {
            fullPath = folder + fileName;
        } else {
            fullPath = folder + "/" + fileName;
        }

        try {

            is = postProperties(reqUrl, username, pass, fullPath);
            out = new ByteArrayOutputStream();
            // Reads the whole reply into memory 8 KB at a time; read returns -1 only at end of
            // stream, which ends the loop.
            byte buf[] = new byte[1024 * 8];
            int len;
            while ((len = is.read(buf)) >= 0) {
                out.write(buf, 0, len);
            }
            buf = out.toByteArray();

            String responseStr = new String(buf, "UTF-8");

            // A reply made only of whitespace is treated like no reply.
            if (responseStr.trim().equals("")) {
                propertiesResult = "Server not responding";
            } else {
                XmlResponseHandler handler = new XmlResponseHandler(8, context);
                handler.parseString(responseStr);
                str = handler.getResult();

                if (str.equalsIgnoreCase("SUCCESS")) {
                    // Properties come from the second parsed item, index 1. If that item is
                    // missing or has no message key, the resulting exception lands in the generic
                    // catch branch.
                    Hashtable<String, String> resultHash = handler.getItems().get(1);
                    if (resultHash.get("message").equalsIgnoreCase("SUCCESS")) {
                        serverVersion = resultHash.get("ver");
                        thumb = resultHash.get("thumb");
                        lastModified = resultHash.get("lmd");
                        size = resultHash.get("size");
                        // Example: version "3" against ver "3" gives SUCCESS, and ver "4" gives
                        // "Version Changed". Either way the thumbnail, date and size have already
                        // been stored.
                        if (version.equalsIgnoreCase(serverVersion)) {
                            propertiesResult = str;
                        } else {
                            propertiesResult = "Version Changed";
                        }
                    } else {
                        propertiesResult = "File must have been deleted";
                    }
                } else if (str.indexOf("INVALID SERVER ADDRESS") != -1) {
                    // propertiesResult stays null on this path, so null is returned and stored as
                    // the result.
                    reconnectWithSavedCredentials();
                } else {
                    propertiesResult = "Server not responding";
                }
            }
        } catch (ClientProtocolException cpe) {
            // Protocol errors arrive here, postProperties reports all other I/O failures as
            // IOException, and any other failure, such as a parsing or lookup error, gets the
            // try-again message.
            propertiesResult = "Protocol not working" + "(401 Unauthorised.) ";
        } catch (IOException ioe) {
            propertiesResult = "No Internet Connection";
        } catch (Exception encodingException) {
            propertiesResult = "Operation failed.Try again.";
        } finally {
            // If postProperties threw, is is still null, so the first close throws; that exception
            // is ignored like any other closing error.
            try {
                is.close();
                out.close();
            } catch (Exception e) {
            }
        }

        return propertiesResult;
    }

    @Override
    protected Void doInBackground(String... arg0) {
        // Arguments are positional (version, folder, file name); fewer than three throws.
        setVersion(arg0[0]);
        setFolder(arg0[1]);
        setFileName(arg0[2]);
        setResult(fetchFileProperties());
        return null;
    }

    @Override
    protected void onPostExecute(Void arg0) {
        notifyFinished();
    }

    /**
     * Calls onFailure on every completion, whatever result holds, so outcomes can only be told
     * apart through getResult.
     */
    private void notifyFinished() {
        if (callback != null) {
            callback.onFailure();
        }
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getResult() {
        return result;
    }

    public String getServerVersion() {
        return serverVersion;
    }

    public String getThumb() {
        return thumb;
    }

    public String getLastModified() {
        return lastModified;
    }

    public String getSize() {
        return size;
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before doInBackground; callback is used here without the null
        // check that notifyFinished makes.
        callback.onSuccess();

        super.onPreExecute();
    }
}
