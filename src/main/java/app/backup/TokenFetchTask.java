/*
 * Runs in the background to ask the server for a token. It reads the saved user name and password
 * from `AppPreferences` and posts them with an operation type. The result goes to the listener on
 * the main thread. `doInBackground` takes the operation type as its first argument and calls
 * `requestToken`. That method builds the URL from the saved user location, calls `postRequest` for
 * the response stream, and reads it fully. Every failure becomes a string starting with "ERROR:",
 * so the listener always gets either the response body or an error text.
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

/**
 * Fetches a token for the stored account from the server in the background.
 */
public class TokenFetchTask extends AsyncTask<String, Void, String> {
    Context context;
    ResultListener listener;

    public TokenFetchTask(Context context, ResultListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * The result starts as the no-connection error and is replaced only by a non-blank response
     * body, so an empty reply also reports "No Internet Connection". The returned value is always
     * trimmed.
     */
    private String requestToken(String username, String password, String op_type) {
        String postDataResult = "ERROR:No Internet Connection";
        String URL = "https://";
        SharedPreferences prefs = AppPreferences.getPreferences();

        // If no user location has been saved, the host part of the URL is empty.
        String mUserLocation = prefs.getString("user_location", "");
        URL += mUserLocation + "/newibackup/desktop/getToken";
        InputStream in = null;
        ByteArrayOutputStream out = null;
        try {
            in = postRequest(URL, username, password, op_type);
            out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;

            // `read` returns -1 at end of stream, which ends the loop.
            while ((len = in.read(buffer)) >= 0) {
                out.write(buffer, 0, len);
            }

            byte[] response = out.toByteArray();

            // The bytes are decoded with the platform default charset.
            String responseText = new String(response);
            if (responseText.trim().equals("")) {
            } else {
                postDataResult = responseText;
            }

        } catch (ClientProtocolException e) {
            postDataResult = "ERROR:Protocol not working(401 Unauthorised.) ";
        } catch (IOException e) {
            // `postRequest` throws an `IOException` with exactly this resource string when socket
            // factory setup fails. Comparing messages tells a certificate failure apart from any
            // other I/O failure, which is reported as no connection.
            String certMessage = context.getResources().getString(R.string.client_certificate_exception);
            postDataResult = "ERROR:" + (certMessage.equals(e.getMessage()) ? certMessage : "No Internet Connection");
        } catch (Exception e) {
            postDataResult = "ERROR:Operation failed.Try again.";
        } finally {
            // Both streams are closed inside one try, and any error while closing is ignored.
            try {
                in.close();
                out.close();
            } catch (Exception e) {
            }

        }
        return postDataResult.trim();
    }

    private InputStream postRequest(String url, String username, String password,
                                    String op_type) throws IOException,ClientProtocolException {
        String postString = "";
        InputStream inputStream = null;
        HttpsURLConnection conn = null;
        DataOutputStream wr = null;
        try {
            // Builds a form body with each value URL-encoded as UTF-8, e.g. the user name "a b" is
            // sent as "uid=a+b".
            postString = "uid=" + URLEncoder.encode(username, "UTF-8");
            postString += "&pwd=" + URLEncoder.encode(password, "UTF-8");
            postString += "&op_type=" + URLEncoder.encode(op_type, "UTF-8");
            java.net.URL urlObj = new URL(url);
            conn = (HttpsURLConnection) urlObj.openConnection();        //Make a connection to server

            // Create the SSL connection
            try{

                // Any of the four certificate or key exceptions from
                // `Utility.createPingSocketFactory` is turned into an `IOException` carrying the
                // certificate message that `requestToken` checks for.
                SSLSocketFactory mSSLSocketFactory = Utility.createPingSocketFactory(this.context);
                conn.setSSLSocketFactory(mSSLSocketFactory);

            }
            catch(CertificateException | NoSuchAlgorithmException | KeyStoreException | KeyManagementException exception)
            {
                throw new IOException( context.getResources().getString(R.string.client_certificate_exception));
            }

            conn.setRequestMethod("POST");
            conn.setRequestProperty("User-Agent", "IBackup-Android" + "(" + Utility.getVersionName(this.context) + ")");
            // Gzip is only requested here; the stream is unwrapped below only when the response's
            // content encoding is gzip.
            conn.setRequestProperty("Accept-Encoding", "gzip");
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);

            //Send request
            wr = new DataOutputStream(conn.getOutputStream());
            wr.writeBytes(postString);
            wr.flush();
            wr.close();
            // `getResponseCode` sends the request. `getInputStream` then throws an `IOException`
            // for an error status, which `requestToken` reports as an error.
            conn.getResponseCode();
            inputStream = conn.getInputStream();
            String encoding = conn.getContentEncoding();
            if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
                // unwrap the gzip-encoded response
                inputStream = new GZIPInputStream(inputStream);
            }
        } catch (ClientProtocolException e) {
            throw new ClientProtocolException(e.getMessage());
        } catch (IOException e) {
            throw e;
        }

        return inputStream;
    }

    @Override
    protected String doInBackground(String... params) {
        SharedPreferences prefs = AppPreferences.getPreferences();
        String mUsername = prefs.getString("username", "");
        String mPassword = prefs.getString("password", "");
        String token = requestToken(mUsername, mPassword, params[0]);
        return token;
    }

    @Override
    protected void onPostExecute(final String token) {
        super.onPostExecute(token);
        if(listener!=null){
            listener.onResult(token);
        }
    }

    /**
     * Replaces the listener; set it before the task finishes or the result is not delivered.
     */
    public void setListener(ResultListener listener) {
        this.listener = listener;
    }

    public interface ResultListener {
        public void onResult(String token);
    }
}
