/*
 * Requests a streaming token for a shared file from the share server in the background and passes
 * it to a progress listener. doInBackground takes the file path, share id and a flag, derives the
 * file name, and calls requestToken. requestToken posts the path, with the stored share cookie,
 * through postStreamRequest. The token from the first parsed item is kept in a field, and the
 * returned result string says whether the call succeeded. onPostExecute reports completion, then
 * passes the result, share id, token, file name and flag to onItem.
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
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.client.ClientProtocolException;

public class StreamTokenTask extends AsyncTask<String, Void, String> {
    public String mode = "0";
    ProgressListener callback;
    Context context;
    private String filePath;
    private String shareId;
    private String streamToken;
    /**
     * Token from the first item of a successful reply; null otherwise.
     */
    private String token;
    /**
     * Only "y", in any case, adds mp4_stream=yes to the request; the value must be non-null.
     */
    private String mp4Flag;
    private String fileName;

    public StreamTokenTask(Context ctx, ProgressListener callback) {
        this.callback = callback;
        this.context = ctx;
    }

    /**
     * Posts the encoded path, authenticated by the Cookie header instead of credentials, and
     * returns the response stream, unzipped when the server declares gzip. Every I/O failure,
     * including a certificate error, is rethrown with the no-connection message.
     */
    private InputStream postStreamRequest(String serverAdd, String cookieVal, String path) throws ClientProtocolException, IOException {
        String postReceiverUrl = serverAdd;
        InputStream is = null;
        try {
            String query = "p=" + URLEncoder.encode(path, "UTF-8");
            if (mp4Flag.equalsIgnoreCase("y")) {
                query += "&mp4_stream="
                        + URLEncoder.encode("yes", "UTF-8");
            }

            URL url = new URL(postReceiverUrl);
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            try {
                SSLSocketFactory factory = Utility.createPingSocketFactory(context.getApplicationContext());
                conn.setSSLSocketFactory(factory);
            } catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | KeyManagementException exception) {
                throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            }
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Cookie", cookieVal);
            conn.setRequestProperty("Accept-Encoding", "gzip");
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);

            // The body must be written before getInputStream, which sends the request and waits
            // for the reply.
            DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
            dos.writeBytes(query);
            dos.flush();
            dos.close();

            is = conn.getInputStream();
            String contentEncoding = conn.getContentEncoding();
            boolean zipped = false;

            if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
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
            throw new IOException("No Internet Connection");
        }
    }

    @Override
    protected String doInBackground(String... arg) {
        filePath = arg[0];
        shareId = arg[1];
        mp4Flag = arg[2];
        String s = "/";
        // The name is the text after the last slash, so "/share/clip.mp4" gives "clip.mp4". A path
        // with no slash yields the whole path, because lastIndexOf returns -1.
        fileName = filePath.substring(filePath.lastIndexOf(s)+1);
        streamToken = requestToken();

        return streamToken;
    }

    /**
     * Returns the parsed result text, or "Server not responding" for an empty reply; every
     * exception becomes "No Internet Connection", which is also the starting value.
     */
    String requestToken() {
        String result = "No Internet Connection";

        SharedPreferences sp = AppPreferences.getPreferences();
        String savedServer = sp.getString("shareevsserver", "");
        String cookieVal = sp.getString("sharecookie", savedServer);
        String reqUrl = "https://" + savedServer + "/sc/evs/getStreamToken";
        InputStream is = null;
        ByteArrayOutputStream out = null;

        try {
            is = postStreamRequest(reqUrl, cookieVal, filePath);
            out = new ByteArrayOutputStream();
            byte buf[] = new byte[1024 * 8];
            int len;
            // Reads the full reply 8 KB at a time until read returns -1.
            while ((len = is.read(buf)) >= 0) {
                out.write(buf, 0, len);
            }
            buf = out.toByteArray();

            String responseStr = new String(buf, "UTF-8");

            if (responseStr.trim().equals("")) {
                result = "Server not responding";
            } else {
                XmlResponseHandler handler = new XmlResponseHandler(8, context);
                handler.parseString(responseStr);
                result = handler.getResult();

                if (result.equalsIgnoreCase("SUCCESS")) {
                    ArrayList<Hashtable<String, String>> content = handler.getItems();

                    // Only index 0 is read, so the loop amounts to reading the first item when the
                    // list is non-empty.
                    for (int i = 0; i < content.size(); i++) {
                        if (i == 0) {
                            Hashtable<String, String> listHash = content.get(i);
                            token = listHash.get("token");
                        }

                    }
                }

            }
        } catch (IOException ioe) {
            result = "No Internet Connection";
        } catch (Exception e) {
            result = "No Internet Connection";
        } finally {
            try {
                // A null stream after a failed request makes this close throw, and that exception
                // is ignored.
                is.close();
                out.close();
            } catch (Exception e) {
            }
        }

        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // onTaskFinished runs before the null check below, so callback must be non-null. onItem
        // gets the result even when it is error text, and the token is then null.
        callback.onTaskFinished();

        if (callback != null) {
            callback.onItem(result, shareId, token, fileName, mp4Flag);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Runs on the UI thread before doInBackground.
        callback.onTaskStarted();
    }

}
