/*
 * Checks, for each stored request id, how a server-side import is going, and records the outcome
 * as a per-id preference: "completed", "incomplete", "started" or cleared. doInBackground calls
 * trackImport for each id in turn. trackImport posts credentials through openTrackStream and
 * parses the XML reply; on a quota message it also calls deleteFacebookRequest to withdraw the
 * request. onPostExecute then reads those stored states on the UI thread and either broadcasts a
 * file-list refresh or warns about the quota. Both endpoints take the server name, credentials and
 * optional decrypted key from app preferences.
 */
package app.backup;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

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
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;

public class FacebookImportTask extends BackgroundTask<String, Void, String> {
    /**
     * Ids walked one by one in doInBackground; openTrackStream also appends all of them to every
     * tracking request.
     */
    private ArrayList<String> facebookIds;

    /**
     * Set by each tracking reply: true for the completed, quota and invalid-request outcomes,
     * false when the import is still started.
     */
    boolean running = false;
    /**
     * Becomes true once the loop in doInBackground ends, and again in onPostExecute.
     */
    boolean finished;
    /**
     * Holds the id returned by the most recent trackImport call.
     */
    String lastResult;
    Context context;

    public FacebookImportTask(Context context, ArrayList<String> facebookIds) {
        this.context = context;
        this.facebookIds = facebookIds;
    }

    /***
     * @param serverURL:  server address
     * @param un:         username
     * @param pwd:        password
     * @param service:    Facebook id
     * @param accessToken private key, sent when not empty
     * @return inputStream
     */
    private InputStream openTrackStream(String serverURL, String un,
                                        String pwd, String service, String accessToken) throws IOException {
        // The caller owns the returned stream and must close it.
        InputStream inputStream = null;
        try {

            // Construct the POST data.
            String data = "uid=" + URLEncoder.encode(un, "UTF-8") + "&pwd="
                    + URLEncoder.encode(pwd, "UTF-8") + "&facebook_id="
                    + URLEncoder.encode(service, "UTF-8");
            // Every listed id is appended after the one in service, so the tracked id is sent
            // twice; service "a" with list [a, b] gives facebook_id=a&facebook_id=a&facebook_id=b.
            for (int i = 0; i < facebookIds.size(); i++) {
                data += "&facebook_id="
                        + URLEncoder.encode(
                        facebookIds.get(i), "UTF-8");
            }
            // accessToken must not be null; an empty string leaves out the pvtkey field.
            if (accessToken.length() > 0) {
                data += "&pvtkey="
                        + URLEncoder.encode(accessToken, "UTF-8");
            }
            // Send the request.

            URL url = new URL(serverURL);
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
            try {
                // Certificate setup failures become an IOException with a localized message, but
                // the outer IOException catch then replaces it with "No Internet Connection".
                connection.setSSLSocketFactory(Utility.createPingSocketFactory(context
                        .getApplicationContext()));
            } catch (CertificateException | NoSuchAlgorithmException | KeyStoreException
                    | KeyManagementException e) {
                throw new IOException(context.getApplicationContext().getResources()
                        .getString(R.string.client_certificate_exception));
            }

            connection.setRequestMethod("POST");
            // The reply is unwrapped below only when the server actually answers with gzip
            // encoding.
            connection.setRequestProperty("Accept-Encoding", "gzip");
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput(true);

            DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
            wr.writeBytes(data);
            wr.flush();
            // The body is fully written and the stream closed before getInputStream asks for the
            // response.
            wr.close();

            // Grab the response
            inputStream = connection.getInputStream();
            String encoding = connection.getContentEncoding();
            if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
                inputStream = new GZIPInputStream(inputStream);
            }

        } catch (ClientProtocolException e) {
            throw new ClientProtocolException(e.getMessage());

        } catch (IOException e) {
            throw new IOException("No Internet Connection");
        }

        return inputStream;
    }

    /***
     * @param serverURL:  server address
     * @param un:         username
     * @param pwd:        password
     * @param service:    Facebook id
     * @param accessToken private key, sent when not empty
     * @return inputStream
     */
    private InputStream openDeleteStream(String serverURL, String un,
                                         String pwd, String service, String accessToken) throws IOException {
        // Same request as openTrackStream, except that only the single id in service is sent.
        InputStream inputStream = null;
        try {

            // Construct the POST data.
            String data = "uid=" + URLEncoder.encode(un, "UTF-8") + "&pwd="
                    + URLEncoder.encode(pwd, "UTF-8") + "&facebook_id="
                    + URLEncoder.encode(service, "UTF-8");

            if (accessToken.length() > 0) {
                data += "&pvtkey="
                        + URLEncoder.encode(accessToken, "UTF-8");
            }
            // Send the request.

            URL url = new URL(serverURL);
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
            try {
                connection.setSSLSocketFactory(Utility.createPingSocketFactory(context
                        .getApplicationContext()));
            } catch (CertificateException | NoSuchAlgorithmException | KeyStoreException
                    | KeyManagementException e) {
                throw new IOException(context.getApplicationContext().getResources()
                        .getString(R.string.client_certificate_exception));
            }

            connection.setRequestMethod("POST");
            connection.setRequestProperty("Accept-Encoding", "gzip");
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput(true);

            DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
            wr.writeBytes(data);
            wr.flush();
            wr.close();

            // Grab the response
            inputStream = connection.getInputStream();
            String encoding = connection.getContentEncoding();
            if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
                inputStream = new GZIPInputStream(inputStream);
            }

        } catch (ClientProtocolException e) {
            throw new ClientProtocolException(e.getMessage());

        } catch (IOException e) {
            // As in openTrackStream, any I/O failure here, including the certificate message
            // above, becomes "No Internet Connection".
            throw new IOException("No Internet Connection");
        }

        return inputStream;
    }

    /**
     * Returns null on success, otherwise a user-facing error message. On success the id's stored
     * state is cleared and a file-list refresh is broadcast.
     */
    private String deleteFacebookRequest(String id) {

        SharedPreferences prefs = AppPreferences.getPreferences();
        // Construct data
        String username = prefs.getString("username", "");
        String password = prefs.getString("password", "");
        String servername = prefs
                .getString("servername", "");
        ByteArrayOutputStream outStream = null;
        String serverUrl = "https://" + servername + "/sc/evs/deleteFacebookRequest";
        InputStream is = null;
        String errorMessage = null;
        String encpassword = prefs.getString("encpassword", "");

        String privateKey = encpassword;
        // An empty stored value is passed through unchanged, so no pvtkey is sent; otherwise it is
        // decrypted first.
        if (encpassword != null && !encpassword.equalsIgnoreCase("")) {
            privateKey = Utility.decryptPassword(context, encpassword);
        }
        try {
            is = openDeleteStream(serverUrl, username, password, id, privateKey);

            // Process the response
            outStream = new ByteArrayOutputStream();
            final byte[] buff = new byte[8192];

            int read;
            // Copies the whole reply into memory; read returns -1 at end of stream.
            while ((read = is.read(buff)) >= 0) {
                outStream.write(buff, 0, read);
            }

            byte[] data = outStream.toByteArray();
            String responseStr = new String(data, "UTF-8");
            // A blank reply counts as the server not responding.
            if (!responseStr.trim().equals("")) {
                XmlResponseHandler xmlHndlr = new XmlResponseHandler(
                        20, context);
                xmlHndlr.parseString(responseStr);
                String result = xmlHndlr.getResult();
                String message = xmlHndlr.getSuccessMessage();
                if (result.equalsIgnoreCase("SUCCESS")) {
                    Utility.savePreference(context, id, "");
                    com.dordero.android.ibackup.activity.util.Utility.sendbroadcastForUpdateFilelist(context);
                    errorMessage = null;
                } else if (result
                        .indexOf("INVALID SERVER ADDRESS") != -1) {
                    reauthenticate();
                } else {
                    errorMessage = "Server not responding";
                }
            } else {
                errorMessage = "Server not responding";
            }

        } catch (ClientProtocolException ce) {
            errorMessage = "Protocol not working(401 Unauthorised.) ";
        } catch (IOException ie) {
            errorMessage = "No Internet Connection";
        } catch (Exception ex) {
            errorMessage = "Operation failed.Try again.";
        } finally {
            // If opening failed, is and outStream are null; the resulting NullPointerException is
            // swallowed by the empty catch.
            try {
                is.close();
                outStream.close();
            } catch (Exception ex) {
            }
        }

        return errorMessage;
    }

    /**
     * Always returns the id it was given. Only a SUCCESS reply changes the stored state for that
     * id; failures and other results leave it unchanged.
     */
    private String trackImport(String id) {

        SharedPreferences prefs = AppPreferences.getPreferences();
        // Construct data
        String username = prefs.getString("username", "");
        String password = prefs.getString("password", "");
        String servername = prefs
                .getString("servername", "");
        ByteArrayOutputStream outStream = null;
        String serverUrl = "https://" + servername + "/sc/evs/trackFacebookImport";
        InputStream is = null;

        String encpassword = prefs.getString("encpassword", "");

        String privateKey = encpassword;
        if (encpassword != null && !encpassword.equalsIgnoreCase("")) {
            privateKey = Utility.decryptPassword(context, encpassword);
        }
        try {
            is = openTrackStream(serverUrl, username, password, id, privateKey);

            // Process the response
            outStream = new ByteArrayOutputStream();
            final byte[] buff = new byte[8192];

            int read;
            while ((read = is.read(buff)) >= 0) {
                outStream.write(buff, 0, read);
            }

            byte[] data = outStream.toByteArray();
            String responseStr = new String(data, "UTF-8");
            if (!responseStr.trim().equals("")) {
                XmlResponseHandler xmlHndlr = new XmlResponseHandler(
                        20, context);
                xmlHndlr.parseString(responseStr);
                String result = xmlHndlr.getResult();
                String message = xmlHndlr.getSuccessMessage();
                if (result.equalsIgnoreCase("SUCCESS")) {

                    // Completion is matched as a substring; the other messages must match whole,
                    // ignoring case.
                    if (message.contains("Facebook import is completed")) {
                        Utility.savePreference(context, id, "completed");
                        running = true;

                    } else {
                        if (message.equalsIgnoreCase("Quota exceeded.")) {
                            // The request is withdrawn first, because its success path clears this
                            // id's preference; writing "incomplete" afterwards leaves that as the
                            // final value for onPostExecute.
                            deleteFacebookRequest(id);
                            Utility.savePreference(context, id, "incomplete");
                            running = true;
                        } else if (message.equalsIgnoreCase("invalid request")) {
                            Utility.savePreference(context, id, "");
                            running = true;
                        } else {
                            // Any other success message means the import is still in progress.
                            Utility.savePreference(context, id, "started");
                            running = false;
                        }
                    }
                }
            }

        } catch (ClientProtocolException ce) {
            // failures leave the stored import state unchanged
        } catch (IOException ie) {
        } catch (Exception ex) {
        } finally {
            try {
                is.close();
                outStream.close();
            } catch (Exception ex) {
            }
        }
        return id;
    }

    /**
     * Runs the server address lookup again with the stored credentials on a
     * background thread.
     */
    private void reauthenticate() {
        // The thread runs on its own; the current request does not wait for the lookup to finish.
        Runnable runnable = new Runnable() {
            public void run() {
                SharedPreferences prefs = AppPreferences.getPreferences();
                String username = prefs.getString(
                        "username", "");
                String password = prefs.getString(
                        "password", "");
                AccountLoginHelper
                        .fetchServerAddress(username, password, context);
            }
        };

        Thread thread = new Thread(runnable);
        thread.start();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Both flags are reset before each run.
        finished = false;

        running = false;

    }

    @Override
    protected String doInBackground(String... params) {

        running = true;

        // Ids are tracked one at a time; trackImport catches its own failures, so one failing id
        // does not stop the rest.
        for (int i = 0; i < facebookIds.size(); i++) {

            lastResult = trackImport(facebookIds.get(i));

        }

        finished = true;
        // onPostExecute therefore always receives null as serverInfo.
        return null;
    }

    @Override
    protected void onPostExecute(String serverInfo) {
        super.onPostExecute(serverInfo);
        finished = true;

        // Refreshes when any id is still started or none is incomplete. Only when nothing is
        // started and at least one id is incomplete does it warn. Example: {a: started, b:
        // incomplete} refreshes and b stays incomplete; {b: incomplete} shows the toast.
        if (Utility.getIdentifiersByType(context, "started").size() > 0
                || Utility.getIdentifiersByType(context, "incomplete").size() <= 0) {
            com.dordero.android.ibackup.activity.util.Utility.sendbroadcastForUpdateFilelist(context);
        } else {
            Toast.makeText(context, "Your account has exceeded the quota. Upgrade to continue.",
                    Toast.LENGTH_SHORT).show();
            // Clearing the incomplete ids stops the same quota warning from showing after the next
            // run.
            for (String id : Utility.getIdentifiersByType(context, "incomplete"))
                Utility.savePreference(context, id, "");
        }
    }

}
