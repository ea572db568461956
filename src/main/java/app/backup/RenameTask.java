/*
 * Renames a stored file or folder on the backup server in the background and, on success, updates
 * the app's local file data and cache. doInBackground takes the current name, the new name and the
 * parent path, checks the local index for the new name and builds the old and new paths. It calls
 * requestRename only when the index has no entry for the new name. requestRename reads credentials
 * from shared preferences, posts through postRename and turns the XML reply or any exception into
 * a result string. The callback gets onBackupStarted before the work and onBackupFinished after
 * it, and the outcome is then read through getResult.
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
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.client.ClientProtocolException;

import com.dordero.android.ibackup.activity.database.DbFileInfo;

public class RenameTask extends AsyncTask<String, Void, Void> {
    /**
     * Reset at the start of each requestRename call; set to a message only when the server reply
     * is empty.
     */
    String errorMessage;
    /**
     * Empty string until doInBackground stores the outcome.
     */
    private String result = "";
    private String fileName;
    private String newName;
    private String parentPath;
    /**
     * Built in doInBackground; postRename sends these fields, not its own parameters of the same
     * names.
     */
    private String oldPath;
    private String newPath;
    /**
     * Local file index, used only to check whether the new name already exists under the parent.
     */
    private DbFileInfo fileIndex;
    private boolean done;
    Context context;
    private BackupCallback2 callback;

    public RenameTask(Context ctx, BackupCallback2 callback) {
        this.callback = callback;
        context = ctx;
        fileIndex = new DbFileInfo(ctx);
    }

    /**
     * Starts a thread that asks AccountLoginHelper to look up the server address again with the
     * stored credentials; the rename itself is not retried.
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

    private void notifyFinished() {
        if (callback != null) {
            callback.onBackupFinished();
        }
    }

    /**
     * Sends uid, pwd, oldpath, newpath and, when the decrypted key is non-empty, pvtkey as an
     * encoded form body, then returns the response stream, unzipped when the server declares gzip.
     * Unlike the other tasks, it rethrows I/O errors unchanged, which lets requestRename recognise
     * the certificate message.
     */
    private InputStream postRename(String serverAdd, String emailId, String pass, String pvtKey,
                                   String oldPath, String newPath) throws ClientProtocolException, IOException {
        String postReceiverUrl = serverAdd;

        InputStream is = null;

        // This first query is discarded; the one sent is rebuilt below from the task's paths
        String query = "uid=" + emailId;
        query += "&pwd=" + pass;
        query += "&oldpath=" + URLEncoder.encode(oldPath,
                "UTF-8");
        query += "&newpath=" + URLEncoder.encode(newPath,
                "UTF-8");
        if (pvtKey.length() > 0) {
            URLEncoder.encode(pvtKey,
                    "UTF-8");
        }

        query = "uid="
                + URLEncoder.encode(emailId, "UTF-8");
        query += "&pwd="
                + URLEncoder.encode(pass, "UTF-8");

        query += "&oldpath="
                + URLEncoder.encode(this.oldPath,
                "UTF-8");

        query += "&newpath="
                + URLEncoder.encode(this.newPath,
                "UTF-8");

        // An empty key sends no pvtkey field at all, rather than an empty one.
        if (pvtKey.length() > 0) {
            query += "&pvtkey="
                    + URLEncoder.encode(pvtKey,
                    "UTF-8");
        }

        try {
            URL url = new URL(postReceiverUrl);
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            try {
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

            // The body must be written before getInputStream, which sends the request; writeBytes
            // keeps only low bytes, which suits the URL-encoded ASCII query.
            DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
            dos.writeBytes(query);
            dos.flush();
            dos.close();

            is = conn.getInputStream();
            String contentEncoding = conn.getContentEncoding();
            boolean zipped = false;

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
            throw ioe;
        }
    }

    /**
     * Returns SUCCESS, a message for an existing target, the server's error text or a fallback, or
     * a fixed phrase for an empty reply or an exception. For an invalid server address, it returns
     * the raw result text while a new address is fetched in the background.
     */
    private String requestRename(String oldPath, String newPath) {
        errorMessage = "";

        String renameResult = "";

        SharedPreferences sp = AppPreferences.getPreferences();
        String username = sp.getString("username", "");
        String pass = sp.getString("password", "");
        String savedServer = sp.getString("servername", "");
        String pKey = sp.getString("encpassword", "");

        if (pKey != null && !pKey.equalsIgnoreCase("")) {
            pKey = Utility.decryptPassword(context.getApplicationContext(), pKey);
        }

        // The default argument is the value already read, so this resolves to the same host as
        // savedServer.
        String reqUrl = "https://" + sp.getString("servername", savedServer) + "/sc/evs/renameFileFolder";

        InputStream is = null;
        ByteArrayOutputStream out = null;

        try {

            is = postRename(reqUrl, username, pass, pKey, oldPath, newPath);
            out = new ByteArrayOutputStream();
            byte buf[] = new byte[1024 * 8];
            int len;
            // Reads the full reply 8 KB at a time until read returns -1.
            while ((len = is.read(buf)) >= 0) {
                out.write(buf, 0, len);
            }
            buf = out.toByteArray();

            String responseStr = new String(buf, "UTF-8");

            // An empty reply sets errorMessage and returns it as the result.
            if (responseStr.trim().equals("")) {
                errorMessage = "Server not responding";
                renameResult = errorMessage;
            } else {
                XmlResponseHandler handler = new XmlResponseHandler(8, context);
                handler.parseString(responseStr);

                renameResult = handler.getResult();
                // Results other than SUCCESS, Exists, FAIL, ERROR and the invalid-address text
                // pass through unchanged.
                if (!renameResult.equalsIgnoreCase("SUCCESS")) {
                    if (renameResult.indexOf("INVALID SERVER ADDRESS") != -1) {
                        reconnectWithSavedCredentials();
                    } else if (renameResult.equalsIgnoreCase("Exists")) {
                        renameResult = "File/folder already exists.";
                    } else if (renameResult.equalsIgnoreCase("FAIL") || renameResult.equalsIgnoreCase("ERROR")) {
                        // FAIL and ERROR use the handler's error text, or a fixed fallback when
                        // that text is empty.
                        renameResult = handler.getErrorMessage();
                        if (renameResult.equals("")) {
                            renameResult = "Unable to rename the file";
                        }
                    }
                }
            }
        } catch (ClientProtocolException cpe) {
            renameResult = "Protocol not working" + "(401 Unauthorised.) ";
        } catch (IOException ioe) {
            String certMessage = context.getApplicationContext().getResources().getString(R.string.client_certificate_exception);
            // A certificate failure from postRename keeps its message; every other I/O failure
            // becomes the no-connection phrase.
            renameResult = certMessage.equals(ioe.getMessage()) ? certMessage : "No Internet Connection";
        } catch (Exception encodingException) {
            renameResult = "Operation failed.Try again.";
        } finally {
            try {
                // If postRename threw, is is null and this close throws; that exception is ignored
                // with any other closing error.
                is.close();
                out.close();
            } catch (Exception e) {
            }
        }

        return renameResult;
    }


    @Override
    protected Void doInBackground(String... arg) {
        fileName = arg[0];
        newName = arg[1];
        parentPath = arg[2];

        // The local index is checked before any request; a match skips the server and reports the
        // same text that the server's Exists answer maps to.
        boolean fileExists = fileIndex.isDirectoryPresent(parentPath, newName);

        String s = "/";
        // Example: parent "/docs" with names "a.txt" and "b.txt" gives "/docs/a.txt" and
        // "/docs/b.txt", and a parent of "/docs/" gives the same paths.
        if (parentPath.endsWith(s)) {
            oldPath = parentPath + fileName;
        } else {
            oldPath = parentPath + "/" + fileName;
        }

        if (parentPath.endsWith(s)) {
            newPath = parentPath + newName;
        } else {
            newPath = parentPath + "/" + newName;
        }

        if (!fileExists) {
            result = requestRename(oldPath, newPath);
        } else {
            result = "File/folder already exists.";
        }
        // Only SUCCESS, ignoring case, updates local data; both calls get parentPath as the old
        // and the new parent, because a rename keeps the item in the same folder.
        if (result.equalsIgnoreCase("SUCCESS")) {
            com.dordero.android.ibackup.activity.util.Utility.updateFileDataForRename(this.context, this.getNewName(), this.getFileName(), this.parentPath, this.parentPath);
            com.dordero.android.ibackup.activity.util.Utility.updateCacheDataForRename(this.context, this.getNewName(), this.getFileName(), this.parentPath, this.parentPath);
        }
        return null;
    }

    public String getNewName() {
        return newName;
    }

    public String getNewPath() {
        return newPath;
    }

    public String getFileName() {
        return fileName;
    }

    public String getResult() {
        return result;
    }

    @Override
    protected void onPostExecute(Void arg0) {
        done = true;
        notifyFinished();
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before doInBackground; callback is used here without the null
        // check that notifyFinished makes.
        callback.onBackupStarted();
    }

}
