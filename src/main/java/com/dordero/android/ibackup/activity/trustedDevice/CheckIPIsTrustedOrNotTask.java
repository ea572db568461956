/*
 * Asks the server whether this device's current IP is trusted and records the answer in shared
 * preferences. doInBackground calls makeCheckIPIsTrustedOrNotAPICall, which reads the stored
 * location and credentials and hands them to OpenHttpConnectionForCheckIPIsTrustedOrNotAPICall.
 * That method AES-encrypts the username and password with a key from NativeLib and the device
 * identifier, posts them as JSON over HTTPS and returns the response stream, or null on any
 * failure. The caller reads the stream, parses the JSON and writes the isThisDeviceIPTrusted and
 * deviceTrustedIPAddress preferences from it. onPostExecute does nothing with the returned string
 * beyond the base call.
 */
package com.dordero.android.ibackup.activity.trustedDevice;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Base64;

import app.verification.AesEncryptor;
import app.verification.EncryptionException;

import com.dordero.android.ibackup.activity.R;
import com.dordero.android.ibackup.activity.ssl.NativeLib;

import app.backup.Logger;
import app.backup.AppPreferences;
import app.backup.Utility;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import json.CredentialJsonMapper;

import org.json.JSONObject;

public class CheckIPIsTrustedOrNotTask extends AsyncTask<Void, String, String> {

    /**
     * Used for the device identifier, logging, string resources, the socket factory and the app
     * version, and held for the task's whole life.
     */
    private Context mContext;

    public CheckIPIsTrustedOrNotTask(Context mContext) {
        this.mContext = mContext;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(Void... voids) {
        // Runs on a background thread. The returned string is what onPostExecute receives, and the
        // preference writes also happen here, off the main thread.
        return makeCheckIPIsTrustedOrNotAPICall();
    }

    @Override
    protected void onPostExecute(String result) {
        // Only the base call runs, so the outcome is not shown here; the lasting effect is the
        // preferences written in the background.
        super.onPostExecute(result);
    }

    /**
     * This function used to open http connection for checking whether the device IP is trusted
     *
     * @param URLString The URL to send request.
     * */
    private InputStream OpenHttpConnectionForCheckIPIsTrustedOrNotAPICall(String URLString,String username,String password, String encPassword) {
        InputStream inputStream = null;
        HttpsURLConnection connection = null;


        // The same device identifier is passed as the third argument to both encrypt calls, so
        // both fields use identical key bytes and identifier.
        String deviceIdentifier = Utility.getPhoneState(mContext);

        try {

            AesEncryptor encryptor = new AesEncryptor();
            // The key string is fetched from NativeLib on each call and turned into bytes with the
            // platform default charset, as are the username, password and identifier. An
            // EncryptionException skips the request, and the method returns null.
            byte[] usernameEncrypted = encryptor.encrypt(NativeLib.getSecretKeyFromJNI().getBytes(), username.getBytes(), deviceIdentifier.getBytes());
            byte[] passwordEncrypted = encryptor.encrypt(NativeLib.getSecretKeyFromJNI().getBytes(), password.getBytes(), deviceIdentifier.getBytes());



            TrustedDeviceCredential credential = new TrustedDeviceCredential();
            // Base64.DEFAULT ends its output with a newline, which trim removes. The line breaks
            // it inserts every 76 characters in long output stay inside the string.
            credential.setUsername(Base64.encodeToString(usernameEncrypted, Base64.DEFAULT).trim());
            credential.setPassword(Base64.encodeToString(passwordEncrypted, Base64.DEFAULT).trim());

            CredentialJsonMapper credentialJsonMapper = new CredentialJsonMapper();

            // The JSON body carries the two Base64 strings as set on the credential object.
            String body = credentialJsonMapper.toJson(credential);


            //open the HTTPS connection
            URL url = new URL(URLString);
            // Nothing is sent until getOutputStream is called below, so every request setting must
            // come before that.
            connection = (HttpsURLConnection)url.openConnection();

            try {
                // Each of the four checked exceptions from building the socket factory is rethrown
                // as an IOException with a localized message. It then lands in the IOException
                // handler below, and the method returns null.
                connection.setSSLSocketFactory(Utility.createPingSocketFactory(mContext));
            } catch (CertificateException e) {
                throw  new IOException(mContext.getResources().getString(R.string.client_certificate_exception));

            } catch (NoSuchAlgorithmException e) {
                throw  new IOException(mContext.getResources().getString(R.string.client_certificate_exception));
            } catch (KeyStoreException e) {
                throw  new IOException(mContext.getResources().getString(R.string.client_certificate_exception));
            } catch (KeyManagementException e) {
                throw  new IOException(mContext.getResources().getString(R.string.client_certificate_exception));
            }

            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("User-Agent", "IBackup-" + "Android(" + Utility.getVersionName(mContext)+ ")");
            connection.setUseCaches(false);
            connection.setDoInput(true);
            // doOutput must be true for getOutputStream to accept the request body; together with
            // POST, it makes the request carry the JSON.
            connection.setDoOutput(true);

            //Send request
            DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
            // writeBytes sends one byte per char, keeping only the low eight bits of each.
            wr.writeBytes(body);
            wr.flush();
            wr.close();

            //create new input stream
            inputStream = connection.getInputStream();
            String enc = connection.getContentEncoding();
            // Only an explicit gzip Content-Encoding, in any letter case, wraps the stream; other
            // encodings pass through unchanged.
            if(enc != null && enc.equalsIgnoreCase("gzip")){
                inputStream = new GZIPInputStream(inputStream);
            }

        } catch (EncryptionException e) {
            // Failures are logged and swallowed, so the null stream is the only signal the caller
            // gets.
            Logger.log(mContext,"Exception in CheckIPIsTrustedOrNotTask 1 -> " + Utility.getStackTraceString(e));
        } catch (IOException e) {
            Logger.log(mContext,"Exception in CheckIPIsTrustedOrNotTask 1 -> " + Utility.getStackTraceString(e));
        }
        // The caller owns the returned stream and must close it.
        return inputStream;
    }

    /*
    *   Method to call the check IP is trusted API on the server and handle an appropriate response.
    *   On an exception the server message read so far (or null) is returned.
    * */
    private String makeCheckIPIsTrustedOrNotAPICall() {


        // Every path below replaces this value: null when no stream came back, Server not
        // responding for a blank body, otherwise the server's message, or whatever serverMessage
        // holds when an exception hits.
        String responseMessage = "SUCCESS";
        // Stays null until the top-level message field is parsed. An exception before that makes
        // the method return null; one after it, such as a missing desc object, returns the message
        // text.
        String serverMessage = null;
        InputStream inputStream = null;
        ByteArrayOutputStream content = null;
        SharedPreferences sp = AppPreferences.getPreferences();
        String userLocation = sp.getString("user_location", "");
        // The host is whatever user_location holds, so the check goes to the server saved for the
        // user.
        String myApiEndURL = "https://" + userLocation + "/newibackup/login/trusted/check/ip";
        String username = sp.getString("username", "");
        String password = sp.getString("password", "");
        String encPassword = sp.getString("encpassword", "");
        // Only a non-empty stored value is decrypted; an empty one is passed on as the empty
        // string.
        if(encPassword!=null && encPassword.equalsIgnoreCase("") == false) {
            encPassword = Utility.decryptPassword(mContext.getApplicationContext(), encPassword);
        }

        try {

            // A null stream means that encryption, connection setup or the request failed, and it
            // leads to a null result.
            inputStream = OpenHttpConnectionForCheckIPIsTrustedOrNotAPICall(myApiEndURL,username, password,encPassword);
            if (inputStream != null) {
                content = new ByteArrayOutputStream();

                // Read response into a buffered stream
                int readBytes = 0;
                // Reads in 8192-byte chunks until read returns -1, copying only the readBytes
                // actually filled each time.
                byte[] sBuffer = new byte[8192];
                while ((readBytes = inputStream.read(sBuffer)) != -1) {
                    content.write(sBuffer, 0, readBytes);
                }

                // Return result from buffered stream
                byte[] data = content.toByteArray();
                // Decoded with the platform default charset; the whole body is also written to the
                // log.
                String responseBody = new String(data);
                Logger.log(mContext, "CheckIPIsTrustedOrNotTask response -> "+responseBody);
                // A body of only whitespace counts as no response.
                if (responseBody.trim().equals("")) {
                    responseMessage = "Server not responding";
                } else {
                    // Invalid JSON or a missing message field throws JSONException. The generic
                    // handler catches it and returns null, since serverMessage is still unset.
                    JSONObject root = new JSONObject(responseBody);
                    serverMessage = root.getString("message");
                    responseMessage = serverMessage;
                    // For example, {"message":"SUCCESS","desc":{"ip":"x","is_trusted":"true"}}
                    // stores true and x. Both desc fields are required here; a missing one throws
                    // before anything is written, and the result is then SUCCESS through
                    // serverMessage.
                    if (responseMessage.equals("SUCCESS")) {

                        responseMessage = "SUCCESS";
                        JSONObject descObject = root.getJSONObject("desc");
                        String ip = descObject.getString("ip");
                        String isIPTrusted = descObject.getString("is_trusted");
                        SharedPreferences sharedPreferences = AppPreferences.getPreferences();
                        SharedPreferences.Editor editor = sharedPreferences.edit();

                        // Only the exact lowercase string true marks the IP trusted; values such
                        // as TRUE or yes store false.
                        if (isIPTrusted.equals("true")) {

                            editor.putBoolean("isThisDeviceIPTrusted", true);
                        } else {


                            editor.putBoolean("isThisDeviceIPTrusted", false);
                        }

                        editor.putString("deviceTrustedIPAddress", ip);
                        // apply commits both values together and writes them to disk
                        // asynchronously.
                        editor.apply();

                    } else if (responseMessage.equals("ERROR")) {


                        // desc is still required on ERROR. Without it, the JSONException handler
                        // returns ERROR and nothing is stored.
                        JSONObject descObject = root.getJSONObject("desc");


                        // Both fields are optional on ERROR and default to the empty string.
                        String ip = "";
                        String isIPTrusted = "";

                        if(descObject.has("ip")) {
                            ip = descObject.getString("ip");
                        }

                        if(descObject.has("is_trusted")) {
                            isIPTrusted = descObject.getString("is_trusted");
                        }

                        SharedPreferences sharedPreferences = AppPreferences.getPreferences();
                        SharedPreferences.Editor editor = sharedPreferences.edit();

                        // The flag is cleared only when is_trusted is absent or exactly false. Any
                        // other value, such as true, leaves the stored flag as it was.
                        if(isIPTrusted.isEmpty() || isIPTrusted.equals("false")) {

                            editor.putBoolean("isThisDeviceIPTrusted", false);
                        }

                        // On ERROR the IP is always overwritten, with the empty string when desc
                        // has no ip.
                        editor.putString("deviceTrustedIPAddress", ip);
                        editor.apply();
                    }
                }
            } else {
                responseMessage = null;
            }
        } catch (IOException e) {
            Logger.log(mContext,"Exception in CheckIPIsTrustedOrNotTask 2 -> " + Utility.getStackTraceString(e));
            // Read failures occur before message is parsed, so this returns null.
            responseMessage = serverMessage;
        } catch (Exception e) {
            Logger.log(mContext,"Exception in CheckIPIsTrustedOrNotTask 3 -> " + Utility.getStackTraceString(e));
            // Covers JSONException and runtime errors, returning the parsed message if one was
            // read, else null.
            responseMessage = serverMessage;
        } finally {
            // Both streams are closed on every path; a failure while closing is only printed and
            // does not change the result.
            try {
                if (inputStream != null)
                    inputStream.close();
                if (content != null)
                    content.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return responseMessage;
    }


}
