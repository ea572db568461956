/*
 * Asks a fixed HTTPS endpoint for the web API server of an account and saves it for later
 * requests. fetchServerAddress posts the URL-encoded user name and password, reads the reply in
 * full (gzip-compressed or not) and hands the text to XmlResponseHandler. On success the first
 * item's webApiServer value is stored in shared preferences under servername, which
 * SearchResultAdapter reads when it builds thumbnail URLs. Failures come back as user-facing
 * message strings rather than exceptions, so callers compare the result with SUCCESS. The method
 * is static synchronized, so concurrent calls run one at a time.
 */
package app.backup;

import android.content.Context;
import android.content.SharedPreferences;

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

import org.apache.http.client.ClientProtocolException;

/**
 * Looks up the web API server address of an account
 */
@SuppressWarnings("deprecation")
public class AccountLoginHelper {

    private static String logTag ="s0";

    /**
     * Requests the server address for the given credentials and stores it in the preferences.
     * Returns "SUCCESS" or an error message.
     */
    public static synchronized String fetchServerAddress(String userName, String password, Context context){

        String serverAddressXML = null;
        // These are declared outside the try so the finally block can close whatever was opened
        // before a failure.
        HttpsURLConnection conn = null;

        DataOutputStream dos = null;
        InputStream is = null;
        ByteArrayOutputStream baos = null;

        try {
            // connection failures are logged here and rethrown to the handlers below
            try {

                String postParams = "uid=" + URLEncoder.encode(userName, "UTF-8");
                postParams += "&pwd=" + URLEncoder.encode(password, "UTF-8");

                URL url = new URL("https://server.example/sc/evs/getServerAddress");
                conn = (HttpsURLConnection) url.openConnection();

                try {
                    // Any certificate or key store failure is rethrown as an IOException whose
                    // message is the localized client_certificate_exception text. The outer
                    // IOException handler matches that text.
                    conn.setSSLSocketFactory(Utility.createPingSocketFactory(context.getApplicationContext()));

                } catch(CertificateException | NoSuchAlgorithmException | KeyStoreException | KeyManagementException ex){
                    throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
                }

                conn.setRequestMethod("POST");
                conn.setRequestProperty("Accept-Encoding", "gzip");

                conn.setUseCaches(false);

                conn.setDoInput(true);
                conn.setDoOutput(true);

                // The body is fully written and the stream closed before the response is
                // requested.
                dos = new DataOutputStream(conn.getOutputStream());
                dos.writeBytes(postParams);
                dos.flush();
                dos.close();

                // Asking for the status sends the request and waits for the reply. On a 4xx or 5xx
                // status, getInputStream throws an IOException, so such replies end in the
                // IOException branch.
                int responseCode =	conn.getResponseCode();


                is = conn.getInputStream();

                String contentEncoding = conn.getContentEncoding();
                if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
                    is = new GZIPInputStream(is);
                }
            }
            catch(ClientProtocolException e) {

                Logger.log(context,logTag + " ClientProtocolException  =  " + Utility.getStackTraceString(e));
                throw new ClientProtocolException(e.getMessage());
            }
            catch(IOException e) {

                Logger.log(context,logTag + " IOException  =  " + Utility.getStackTraceString(e));
                throw e;
            }

            baos = new ByteArrayOutputStream();
            int nRead;
            // Reads in 8192-byte chunks until read returns -1, so the whole reply is held in
            // memory.
            byte[] data = new byte[8192];

            while ((nRead = is.read(data, 0, data.length)) >= 0) {
                baos.write(data, 0, nRead);
            }

            byte[] byteArray = baos.toByteArray();

            serverAddressXML = new String(byteArray, "UTF-8");

            // A reply that is empty or only whitespace is reported without being parsed.
            if (serverAddressXML.trim().equals(""))
                serverAddressXML = "Server not responding";
            else {
                XmlResponseHandler handler = new XmlResponseHandler(8, context.getApplicationContext());
                handler.parseString(serverAddressXML);
                String result = handler.getResult();
                if (result.equalsIgnoreCase("SUCCESS")) {
                    ArrayList<Hashtable<String, String>> accontsXML = handler.getItems();
                    // Only the first item is used. If there is no item or it has no webApiServer,
                    // nothing is stored but SUCCESS is still returned.
                    if (accontsXML != null && accontsXML.size() > 0) {
                        String serverAddress = accontsXML.get(0).get("webApiServer");
                        if (serverAddress != null) {
                            SharedPreferences prefs = AppPreferences.getPreferences();
                            SharedPreferences.Editor edit = prefs.edit();
                            edit.putString("servername", serverAddress);
                            edit.apply();
                        }
                    }
                    serverAddressXML = "SUCCESS";

                } else
                    serverAddressXML = handler.getErrorMessage();
            }
        }
        catch(ClientProtocolException e) {

            Logger.log(context,logTag + " ClientProtocolException 1  =  " + Utility.getStackTraceString(e));
            serverAddressXML = "Protocol not working(401 Unauthorised.) ";
        }
        catch(IOException e) {

            Logger.log(context,logTag + " IOException 1  =  " + Utility.getStackTraceString(e));
            String certMessage = context.getApplicationContext().getResources().getString(R.string.client_certificate_exception);
            // A certificate setup failure shows its localized message as is. Any other
            // IOException, such as a timeout or an error status, becomes No Internet Connection.
            serverAddressXML = certMessage.equals(e.getMessage()) ? certMessage : "No Internet Connection";
        }
        catch (Exception e) {

            // Any other exception, for example a NullPointerException if the handler gives no
            // result, becomes a generic retry message.
            Logger.log(context,logTag + " Exception 1  =  " + Utility.getStackTraceString(e));
            serverAddressXML = "Operation failed.Try again.";
        }
        finally{

            try {
                if (is != null) is.close();
                if (baos != null) baos.close();
                if (conn != null) conn.disconnect();
            }
            catch (Exception e) {
                // cleanup failures are ignored
            }

        }


        return serverAddressXML;

    }


}
