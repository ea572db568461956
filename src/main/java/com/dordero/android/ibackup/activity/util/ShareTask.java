/*
 * Runs a background request that asks a server for share links for the files queued in
 * ArrayListContainer and hands the links back to the UI. doInBackground calls sendMail, which
 * reads credentials and the server location from shared preferences, posts a form through
 * OpenHttpConnectionForMail, and parses the reply with XMLParser. The queued ShareInfo list is
 * shared state: its first entry supplies the sync flag, path and type, and each entry whose name
 * matches a returned path gets that link written into it. onPostExecute then passes the flat
 * path/link array to the callback, and the getters expose the remaining results once the task is
 * done.
 */
package com.dordero.android.ibackup.activity.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.dordero.android.ibackup.activity.R;
import com.dordero.android.ibackup.activity.interfaces.CommonShareInterface;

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
import java.util.Iterator;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;

public class ShareTask extends AsyncTask<String, Void, Void> {

    Context context;
    String fullPath;
    CommonShareInterface commonShareInterface;
    public static int DELAY;
    String shareLinkForSingleFile;
    /**
     * Path and link pairs from the server reply, in even and odd slots; it stays null unless the
     * server reports SUCCESS.
     */
    String[] shareLinks;
    String fileType;
    /**
     * Copied from the first queued ShareInfo when the request is built.
     */
    String isSyncFile;
    String result;

    List<String[]> addresses = new ArrayList<String[]>();

    public ShareTask(Context context, CommonShareInterface commonShareInterface) {
        this.context = context;
        this.commonShareInterface = commonShareInterface;


    }

    /**
     * Replaces the callback that onPostExecute notifies, so results reach whichever listener is
     * set when the task finishes.
     */
    void setActivity(CommonShareInterface commonShareInterface) {

        this.commonShareInterface = commonShareInterface;
    }

    public String getShareLink() {
        return shareLinkForSingleFile;
    }

    public String getPath() {
        return fullPath;
    }

    public String getResult() {
        return result;
    }

    public String get_isSyncFile() {
        return isSyncFile;
    }

    /**
     * Builds a URL-encoded form body from the credentials, file name and every queued path, posts
     * it over HTTPS with the app's socket factory, and returns the response stream, unwrapped from
     * gzip if needed.
     */
    private InputStream OpenHttpConnectionForMail(String urlString, String user, String pass, String msgContent, String pPass, String issyc) throws IOException {
        InputStream in = null;
        HttpsURLConnection conn = null;
        StringBuilder postData = new StringBuilder();
        try {

            postData.append("USERNAME=");
            postData.append(URLEncoder.encode(user, "UTF-8"));
            postData.append("&PASSWORD=");
            postData.append(URLEncoder.encode(pass, "UTF-8"));
            postData.append("&PPASSWORD=");
            postData.append(URLEncoder.encode(pPass, "UTF-8"));
            postData.append("&NEWFILE=");
            postData.append(URLEncoder.encode(msgContent, "UTF-8"));

            postData.append("&NEW=");
            postData.append(URLEncoder.encode("YES", "UTF-8"));
            postData.append("&HID=");
            postData.append(URLEncoder.encode("0", "UTF-8"));


            ArrayList<ShareInfo> pathList = ArrayListContainer.getFilesForShare();
            for (ShareInfo sfile : pathList) {
                String path = sfile.filePath;

                // Folders are sent with a trailing slash, so a folder "docs" is posted as "docs/".
                if (sfile.fileType.equalsIgnoreCase("folder"))
                    path = path + "/";

                postData.append("&PATHS=");
                postData.append(URLEncoder.encode(path, "UTF-8"));
            }


            // Open Stream
            URL url = new URL(urlString);
            conn = (HttpsURLConnection) url.openConnection();
            try {
                // Any certificate or key setup failure becomes an IOException carrying the
                // client_certificate_exception text, which sendMail matches by substring to choose
                // its message.
                conn.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(context.getApplicationContext()));
            } catch (CertificateException e1) {
                throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            } catch (NoSuchAlgorithmException e1) {
                throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            } catch (KeyStoreException e1) {
                throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            } catch (KeyManagementException e1) {
                throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            }
            conn.setRequestMethod("POST");
            // Gzip is requested here, so the stream is wrapped below only when the reply's
            // Content-Encoding says gzip.
            conn.setRequestProperty("Accept-Encoding", "gzip");
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);

            // Send POST data
            DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
            try {
                wr.writeBytes(postData.toString());
                wr.flush();
            } finally {
                wr.close();
            }

            in = conn.getInputStream();
            if (in != null) {
                String encoding = conn.getContentEncoding();
                if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
                    in = new GZIPInputStream(in);
                }
            }
        } catch (ClientProtocolException e) {
            // ClientProtocolException is an IOException, so it must be caught before the general
            // IOException handler to keep its own type for sendMail.
            throw new ClientProtocolException(e.getMessage());
        } catch (IOException e) {
            // The certificate exceptions thrown above also land here, are logged, and are rethrown
            // with the same message.
            String err = e.getMessage();
            AppLogger.log(context, "ShareTask -> Exception in open connection : error = " + err + " stack trace = " + Utility.getStackTrace(e));
            if (conn != null)
                conn.disconnect();

            if (err != null)
                throw new IOException(err);
            else
                throw new IOException(context.getResources().getString(R.string.server_error_connection_msg));
        }
        return in;
    }


    // Requests share links for the selected files and returns the outcome message
    private String sendMail(String newFileName, String newEmail) {
        String response = "";
        InputStream in = null;
        ByteArrayOutputStream bo = null;
        try {
            String uname = "", pass = "", pPass = "";
            String issyc = "";

            // An empty or missing name is sent as "NO".
            if (newFileName == null || newFileName.equals(""))
                newFileName = "NO";

            SharedPreferences settings = context.getSharedPreferences("IBackupPrefFile", 0);
            if (ArrayListContainer.getFilesForShare().size() > 0) {
                ShareInfo singleFile = ArrayListContainer.getFilesForShare().get(0);

                issyc = isSyncFile = singleFile.is_fromSync;
            }

            uname = settings.getString("username", "");
            pass = settings.getString("password", "");
            pPass = settings.getString("dialogsharepassword", "");

            String urlString = null;
            String LOCATION = settings.getString("user_location", "");
            // String.replace swaps every "app" in the value, so "app5.example.com" becomes
            // "www5.example.com".
            if ((LOCATION != null) && (LOCATION.startsWith("app"))) {
                LOCATION = LOCATION.replace("app", "www");
            }
            urlString = "https://" + LOCATION + "/newibackup/appjsp/IBLiteGenerateShare_evs.jsp";

            in = OpenHttpConnectionForMail(urlString, uname, pass, newFileName, pPass, issyc);
            bo = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];

            // Reads the whole reply into memory in 1 KB chunks before decoding it as UTF-8.
            for (int n; (n = in.read(buffer)) >= 0; ) {
                bo.write(buffer, 0, n);
            }
            buffer = bo.toByteArray();
            String strResponse = null;
            strResponse = new String(buffer, "UTF-8");

            // A blank or whitespace-only reply is reported without parsing.
            if (strResponse.trim().equals("")) {
                StringBuilder sb = new StringBuilder();
                sb.append("Server not responding");
                response = sb.toString();
            } else {
                int DELAY = 9;
                // The value 9 here is a local variable passed to the parser; it does not change
                // the static DELAY field.
                XMLParser parser = new XMLParser(DELAY, context);
                parser.parseDocument(strResponse);
                response = parser.getResponse();
                if (response.equals("SUCCESS")) {
                    response = "SUCCESS";
                    String shareLink;
                    shareLink = parser.getShareLink();
                    // Point links at www5.ibackup.com instead of app5.ibackup.com
                    if (shareLink.contains("app5.ibackup.com"))
                    {
                        shareLink = shareLink.replace("app5.ibackup.com", "www5.ibackup.com");
                    }
                    // Entries are separated by three <br> tags; the array is sized at two slots
                    // per entry, so blank entries leave null slots at the end.
                    String[] emailsShareLink = shareLink.split("<br><br><br>");
                    shareLinks = new String[emailsShareLink.length * 2];
                    String path = "";
                    String cLink = "";
                    int i = 0;
                    // Each entry holds the path and the link, separated by its last <br>
                    for (String str : emailsShareLink) {
                        if (str != null && !str.equalsIgnoreCase("")) {
                            int lastIndex = str.lastIndexOf("<br>");
                            // The path stops one character before the last <br> and the link
                            // starts right after it, so "a.txt <br>L" gives path "a.txt" and link
                            // "L". An entry with no <br> throws here and ends up as "Operation
                            // failed.Try again.".
                            path = str.substring(0, lastIndex - 1);
                            cLink = str.substring(lastIndex + 4);
                            shareLinks[i++] = path;
                            shareLinks[i++] = cLink;
                            // The selected file named by this entry gets the entry's link.
                            Iterator it = ArrayListContainer.getFilesForShare().iterator();
                            while (it.hasNext()) {
                                ShareInfo s1 = (ShareInfo) it.next();
                                if (path.equals(s1.fileName))
                                    s1.link = cLink;
                            }
                        }
                    }
                    // The single-file link is the link of the last non-empty entry, while path and
                    // type come from the first queued file.
                    if (ArrayListContainer.getFilesForShare().size() > 0) {
                        shareLinkForSingleFile = cLink;

                        ShareInfo singleFile = ArrayListContainer.getFilesForShare().get(0);
                        fullPath = singleFile.filePath;
                        fileType = singleFile.fileType;
                    }
                } else {
                    response = parser.getErrorMessage();
                }
            }
            return response;
        } catch (ClientProtocolException e) {
            // Only a ClientProtocolException gives this message; the method still returns it after
            // the finally block runs.
            response = "Protocol not working(401 Unauthorised.) ";
        } catch (IOException e) {
            // The certificate text is kept as is; any other I/O failure becomes the generic
            // connection message.
            if (e.getMessage() != null && e.getMessage().contains(context.getResources().getString(R.string.client_certificate_exception)))
                response = context.getResources().getString(R.string.client_certificate_exception);
            else
                response = context.getResources().getString(R.string.server_error_connection_msg);
            return response;
        }
        catch (Exception e) {
            response = "Operation failed.Try again.";
        } finally {

            try {
                // Closing errors are ignored so that they never replace the response already
                // chosen.
                in.close();
                bo.close();
            } catch (Exception e) {
            }


        }
        return response;

    }

    @Override
    protected Void doInBackground(String... strings) {
        // Expects two arguments: the file name to send and an email that sendMail accepts but does
        // not put in the request.
        String newFileName = strings[0];
        String newEmail = strings[1];


        // Stored for getResult; the callback below receives only shareLinks, so listeners read the
        // message through this getter.
        result = sendMail(newFileName, newEmail);
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // Runs on the UI thread after doInBackground; shareLinks is null when the request failed.
        if (commonShareInterface != null) {
            commonShareInterface.onShareTaskCompleted(shareLinks);
        }
    }
    public String getFileType(){
return fileType;
    }
}
