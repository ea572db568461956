/*
 * Fetches the account's device list from the backup server over HTTPS and reduces the reply to a
 * status string. requestDevices reads the credentials, server name and encrypted key from the app
 * preferences, decrypts the key, and calls postRequest. postRequest sends a form-encoded POST and
 * returns the body stream, gzip-decoded when the server says so. postRequest also stores the
 * RESTORE_STATUS response header in a field that requestDevices reads after the call returns, so
 * both calls must run in that order on the same instance.
 */
package app.devices;

import android.content.Context;
import android.content.SharedPreferences;

import com.dordero.android.ibackup.activity.R;

import app.backup.Utility;
import app.backup.AppPreferences;
import app.backup.AccountLoginHelper;
import app.backup.XmlResponseHandler;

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
import java.util.Random;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

public class DeviceListClient {
    private Context context;


    /**
     * Overwritten by every successful postRequest call and never left null there; requestDevices
     * treats any non-empty value as a failed request.
     */
    private String restoreStatus="";



    public DeviceListClient(Context context) {
        this.context=context;
    }



    /**
     * Returns the response stream still open, and the caller must close it. On any IOException it
     * closes the writer, disconnects, and rethrows a new IOException carrying the original
     * message, or a localized connection error when that message is null.
     */
    private InputStream postRequest(String serverURL, String userName,String password, String privateKey,String deviceName,String deviceIdentifier,String deviceType,
                                   boolean backupTypeBackgroundAutoBackup) throws IOException{
        URL url;
        HttpsURLConnection conn = null;
        DataOutputStream wr = null;

        String androidId = "";
        // Automatic background backups send a random nine-digit number instead of the advertising
        // ID: nextInt(900000000) gives 0 to 899999999, and adding 100000000 moves that to
        // 100000000 through 999999999.
        if (backupTypeBackgroundAutoBackup) {
            final Random rnd = new Random();
            androidId = String.valueOf(rnd.nextInt(900000000) + 100000000);
        } else {
            androidId= Utility.getAdvertisingId(context);
        }
        try {
            // Each value is URL-encoded as UTF-8, so a user name "a b@x" is sent as "a+b%40x".
            String data = "uid=" + URLEncoder.encode(userName, "UTF-8");
            data += "&pwd=" + URLEncoder.encode(password, "UTF-8");
            data += "&Type=" + URLEncoder.encode("android", "UTF-8");
            data+="&Identifier="+URLEncoder.encode(deviceIdentifier,"UTF-8");
            data+="&Name="+URLEncoder.encode(deviceName,"UTF-8");
            data += "&calendar=" + URLEncoder.encode("yes", "UTF-8");
            data += "&android_folders=" + URLEncoder.encode("yes", "UTF-8");
            data += "&android_id=" + androidId;
            // The pvtkey field is sent only when a key is stored; an empty string omits it.
            if(!privateKey.equals("")){
                data+="&pvtkey="+URLEncoder.encode(privateKey,"UTF-8");
            }

            url = new URL(serverURL);



            conn = (HttpsURLConnection) url.openConnection();
            try {
                // Certificate and key store failures become an IOException with a localized
                // message, so callers only have to handle one exception type.
                conn.setSSLSocketFactory(Utility.createPingSocketFactory(context.getApplicationContext()));
            } catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {

                throw new IOException(context.getResources().getString(R.string.client_certificate_exception));
            }

            conn.setRequestMethod("POST");
            // The Content-Encoding check further down decompresses the body when the server
            // honours this header.
            conn.setRequestProperty("Accept-Encoding", "gzip");
            conn.setRequestProperty("User-Agent", "DeviceSync-Android("+ Utility.getVersionName(context) +")");
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);

            wr = new DataOutputStream(conn.getOutputStream());
            wr.writeBytes(data);
            wr.flush();
            // The body must be written and closed before the header is read, because reading
            // response headers sends the request and waits for the reply.
            wr.close();

            restoreStatus = conn.getHeaderField("RESTORE_STATUS");

            // A missing header is turned into "" so the equals check in requestDevices cannot hit
            // null.
            if (restoreStatus == null) {
                restoreStatus = "";
            }

            InputStream inputStream = conn.getInputStream();
            String contentEncoding = conn.getContentEncoding();
            if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
                inputStream = new GZIPInputStream(inputStream);
            }
            return inputStream;
        } catch (IOException ex) {
            if (wr != null) {
                try {
                    wr.close();
                } catch (IOException ignored) {
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
            String message = ex.getMessage();
            if (message != null) {
                throw new IOException(message);
            } else {
                throw new IOException(context.getResources().getString(R.string.server_error_connection_msg));
            }
        }
    }

    /**
     * Refreshes the stored server address on a new thread, using the saved credentials, and
     * returns at once. The current request is not retried.
     */
    private void reauthenticate(final Context context){
        Runnable runnable = new Runnable() {
            public void run() {
                SharedPreferences sharedPreferenceStore = AppPreferences.getPreferences();
                String userName = sharedPreferenceStore.getString("username", "");
                String password = sharedPreferenceStore.getString("password", "");
                AccountLoginHelper.fetchServerAddress(userName, password, context);
            }
        };
        Thread t = new Thread(runnable);
        t.start();
    }

    /**
     * Returns a localized no-response message, "" when the server reports an invalid server
     * address (re-login is started in the background), "ERROR" when RESTORE_STATUS was set,
     * "SUCCESS", a maintenance message, or a localized error string. backupTypeAutomatic also
     * makes postRequest send a random ID instead of the advertising ID.
     */
    public String requestDevices(Context context, String deviceName, String deviceIdentifier, String deviceType, boolean backupTypeAutomatic) {
        InputStream in = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        String url="https://server.example/evs/jsp/EVSLiteGetXml.jsp";
        String result="";


        SharedPreferences sharedPreferenceStore = AppPreferences.getPreferences();
        String userName = sharedPreferenceStore.getString("username", "");
        String password = sharedPreferenceStore.getString("password", "");
        String serverName = sharedPreferenceStore.getString("servername", "");
        // A stored server name replaces only the host; the path stays the same.
        if (serverName != null && !serverName.equals("")) {
            url = "https://" + serverName + "/evs/jsp/EVSLiteGetXml.jsp";
        }

        String encryptedPassword = sharedPreferenceStore.getString("encpassword", "");
        String privateKey = "";
        // With no stored value the key stays empty, so postRequest leaves out the pvtkey field.
        if(encryptedPassword != null && !encryptedPassword.equalsIgnoreCase("")) {
            privateKey = Utility.decryptPassword(context, encryptedPassword);
        } else {
          privateKey = encryptedPassword;
        }
        // Making HTTP request
        try {

           in = postRequest(url, userName, password, privateKey, deviceName,deviceIdentifier, deviceType, backupTypeAutomatic);

           byteArrayOutputStream= new ByteArrayOutputStream();
            int len = -1;
            byte[] buf = new byte[1024];
            // Copies the stream in 1 KB chunks until read returns -1 at the end.
            while ((len = in.read(buf)) >= 0) {
                byteArrayOutputStream.write(buf, 0, len);
            }
            byte[] responseData = byteArrayOutputStream.toByteArray();
            // The body is decoded only once it is complete, so multi-byte UTF-8 characters split
            // across chunks stay intact.
            String response = new String(responseData, "UTF-8");
            if(response.trim().equals("")){
                result=context.getResources().getString(R.string.ERROR_NO_RESPONSE);
            }else {

                // In this branch result stays "", so callers get an empty string while the server
                // address is refreshed.
                if(response.contains("INVALID SERVER ADDRESS")) {
                    // Authenticate again
                    reauthenticate(context);
                }else {
                    if (!restoreStatus.equals("")) {
                        result = "ERROR";
                    } else {
                        result="SUCCESS";
                        // Only interactive requests clear the running-backup flag and parse the
                        // XML through XmlResponseHandler; automatic ones just report SUCCESS.
                        if(backupTypeAutomatic == false) {
                            Utility.setBackupRunning(false);
                            XmlResponseHandler parser = new XmlResponseHandler(8, context);
                            parser.parseString(response);
                        }
                    }
                }
            }

        } catch (IOException e) {


            // This matches the message postRequest rethrows unchanged, so a refused connection is
            // reported as account maintenance.
            if(e.getMessage() != null && e.getMessage().contains("Connection refused")){
                result="ACCOUNT IS UNDER MAINTENANCE";
            }else{
                result=context.getResources().getString(R.string.server_error_connection_msg);
            }

        } catch (Exception e) {

            result=context.getResources().getString(R.string.ERROR_EXCEPTION);
        } finally {
            // Closes whatever was opened, even after a failure partway through, and ignores errors
            // raised while closing.
            try {
                if (in != null) {
                    in.close();
                }
                if(byteArrayOutputStream != null) {
                    byteArrayOutputStream.close();
                }
            } catch (Exception e) {
            }
        }

        return result;
    }
}
