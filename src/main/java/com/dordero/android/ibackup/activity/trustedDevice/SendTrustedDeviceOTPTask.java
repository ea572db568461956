/*
 * Calls the server's trusted send/otp endpoint, flagging whether this is a resend, while a
 * non-cancelable progress dialog is shown. doInBackground calls makeSendTrustedDeviceOTPAPICall,
 * which reads the stored location and credentials and hands them to
 * OpenHttpConnectionForSendTrustedDeviceOTPAPICall. That method AES-encrypts the username and
 * password with a key from NativeLib and the device identifier, adds the resend flag, posts them
 * as JSON over HTTPS and returns the response stream, or null. On success the returned email
 * address is saved to preferences. onPostExecute dismisses the dialog, shows a toast for the
 * result only on a resend, then tells the callback which kind of send finished.
 */
package com.dordero.android.ibackup.activity.trustedDevice;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Base64;
import android.widget.Toast;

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

public class SendTrustedDeviceOTPTask extends AsyncTask<Void, String, String> {
    /**
     * Used for the dialog, resources, toasts, logging, the socket factory and the device
     * identifier, so it must be able to host a dialog.
     */
    private Context mContext;
    /**
     * Holds only what setResult stores; the background call's result goes to onPostExecute and is
     * not written here.
     */
    private String result;
    private ProgressDialog progressDialog;
    /**
     * Chooses the dialog text, is sent as the resend field, decides whether onPostExecute shows a
     * toast, and is passed to the callback.
     */
    private boolean resendOTP;
    /**
     * May be null, in which case completion is reported to no one.
     */
    private SendTrustedDeviceOTPTaskInterface sendTrustedDeviceOTPTaskInterface = null;

    public SendTrustedDeviceOTPTask(Context mContext, boolean resendOTP, SendTrustedDeviceOTPTaskInterface sendTrustedDeviceOTPTaskInterface) {
        this.mContext = mContext;
        this.resendOTP = resendOTP;
        this.sendTrustedDeviceOTPTaskInterface = sendTrustedDeviceOTPTaskInterface;
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Created and shown on the main thread before doInBackground starts.
        progressDialog = new ProgressDialog(mContext);
        // Neither the back key nor outside taps close it, so it stays until onPostExecute
        // dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);

        if (resendOTP) {
            progressDialog.setMessage(mContext.getResources().getString(R.string.resending_code));
        } else {
            // A first send uses this fixed text instead of a string resource.
            progressDialog.setMessage("Loading...");
        }
        progressDialog.show();


    }

    @Override
    protected String doInBackground(Void... voids) {
        return makeSendTrustedDeviceOTPAPICall();
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);



        // The dialog goes away before the toast and the callback run.
        if (progressDialog != null)
            progressDialog.dismiss();

        // Only a resend shows the outcome. For a first send, the result string is dropped here,
        // since the callback receives just the flag.
        if (resendOTP) {
            this.onSendTrustedDeviceOTPTaskCompleted(result);
        }
        // The callback gets the resend flag but not the result, so it cannot tell success from
        // failure.
        if (sendTrustedDeviceOTPTaskInterface != null)
            sendTrustedDeviceOTPTaskInterface.onSendTrustedDeviceOTPTaskCompleted(resendOTP);
    }

    /**
     * This function used to open http connection for sending trusted device OTP
     *
     * @param URLString The URL to send request.
     * */
    private InputStream OpenHttpConnectionForSendTrustedDeviceOTPAPICall(String URLString,String username,String password, String encPassword) {
        InputStream inputStream = null;
        HttpsURLConnection connection = null;


        String deviceIdentifier = Utility.getPhoneState(mContext);

        try {

            AesEncryptor encryptor = new AesEncryptor();
            // The key string comes from NativeLib on each call, and both fields use the same key
            // bytes and device identifier, all as default-charset bytes. An EncryptionException
            // skips the request and yields null.
            byte[] usernameEncrypted = encryptor.encrypt(NativeLib.getSecretKeyFromJNI().getBytes(), username.getBytes(), deviceIdentifier.getBytes());
            byte[] passwordEncrypted = encryptor.encrypt(NativeLib.getSecretKeyFromJNI().getBytes(), password.getBytes(), deviceIdentifier.getBytes());



            TrustedDeviceCredential credential = new TrustedDeviceCredential();
            // Base64.DEFAULT ends with a newline, which trim removes; line breaks inserted inside
            // long output remain.
            credential.setUsername(Base64.encodeToString(usernameEncrypted, Base64.DEFAULT).trim());
            credential.setPassword(Base64.encodeToString(passwordEncrypted, Base64.DEFAULT).trim());
            // The flag is sent as the text true or false.
            credential.setResend(resendOTP ? "true" : "false");


            CredentialJsonMapper credentialJsonMapper = new CredentialJsonMapper();

            String body = credentialJsonMapper.toJson(credential);


            //open the HTTPS connection
            URL url = new URL(URLString);
            // Nothing goes to the server until getOutputStream below, so all request settings must
            // come first.
            connection = (HttpsURLConnection)url.openConnection();

            try {
                // Each of the four checked exceptions is rethrown as an IOException with a
                // localized message, ending in the IOException handler and a null return.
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
            // doOutput must be true before getOutputStream can send the JSON body.
            connection.setDoOutput(true);

            //Send request
            DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
            // writeBytes sends the low byte of each char, one byte per character.
            wr.writeBytes(body);
            wr.flush();
            wr.close();

            //create new input stream
            inputStream = connection.getInputStream();
            String enc = connection.getContentEncoding();
            // Only a gzip Content-Encoding, in any letter case, is unwrapped.
            if(enc != null && enc.equalsIgnoreCase("gzip")){
                inputStream = new GZIPInputStream(inputStream);
            }

        } catch (EncryptionException e) {
            // Failures are only logged; the caller sees just the null stream.
            Logger.log(mContext,"Exception in SendTrustedDeviceOTPTask 1 -> " + Utility.getStackTraceString(e));
        } catch (IOException e) {
            Logger.log(mContext,"Exception in SendTrustedDeviceOTPTask 1 -> " + Utility.getStackTraceString(e));
        }
        // The caller must close the returned stream.
        return inputStream;
    }

    /*
    *   Method to call send trusted device OTP API to the server and handle an appropriate response.
    *   On an exception the server message read so far (or null) is returned.
    * */
    private String makeSendTrustedDeviceOTPAPICall() {


        // Replaced on every path below: null with no stream, Server not responding for a blank
        // body, otherwise the server's message or desc text, or serverMessage after an exception.
        String responseMessage = "SUCCESS";
        // Null until message is parsed, so an exception before that gives a null result.
        String serverMessage = null;
        InputStream inputStream = null;
        ByteArrayOutputStream content = null;
        SharedPreferences sp = AppPreferences.getPreferences();
        String userLocation = sp.getString("user_location", "");
        // The host comes from the stored user_location.
        String myApiEndURL = "https://" + userLocation + "/newibackup/login/trusted/send/otp";
        String username = sp.getString("username", "");
        String password = sp.getString("password", "");
        String encPassword = sp.getString("encpassword", "");
        // Only a non-empty stored value is decrypted.
        if(encPassword!=null && encPassword.equalsIgnoreCase("") == false) {
            encPassword = Utility.decryptPassword(mContext.getApplicationContext(), encPassword);
        }

        try {


            // A null stream means that encryption, setup or the request failed.
            inputStream = OpenHttpConnectionForSendTrustedDeviceOTPAPICall(myApiEndURL,username, password,encPassword);
            if (inputStream != null) {
                content = new ByteArrayOutputStream();

                // Read response into a buffered stream
                int readBytes = 0;
                // Reads 8192-byte chunks until read returns -1, copying only the bytes filled each
                // time.
                byte[] sBuffer = new byte[8192];
                while ((readBytes = inputStream.read(sBuffer)) != -1) {
                    content.write(sBuffer, 0, readBytes);
                }

                // Return result from buffered stream
                byte[] data = content.toByteArray();
                // Decoded with the default charset; the whole body is also logged.
                String responseBody = new String(data);
                Logger.log(mContext, "SendTrustedDeviceOTPTask response -> "+responseBody);
                // A whitespace-only body counts as no response.
                // onSendTrustedDeviceOTPTaskCompleted then shows this text as it is.
                if (responseBody.trim().equals("")) {
                    responseMessage = "Server not responding";
                } else {
                    // Bad JSON or a missing message throws JSONException, and the generic handler
                    // then returns null.
                    JSONObject root = new JSONObject(responseBody);
                    serverMessage = root.getString("message");
                    responseMessage = serverMessage;
                    // email is read from the top level, not from desc. For example,
                    // {"message":"SUCCESS"} with no email throws after serverMessage is set, so
                    // the result is still SUCCESS but nothing is stored.
                    if (responseMessage.equals("SUCCESS")) {

                        responseMessage = "SUCCESS";
                        String email = root.getString("email");
                        SharedPreferences sharedPreferences = AppPreferences.getPreferences();
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString("trustedDeviceEmailAddress",email);
                        // apply writes the address asynchronously.
                        editor.apply();

                    } else if (responseMessage.equals("ERROR")) {
                        // On ERROR the result is the desc string; for example,
                        // {"message":"ERROR","desc":"INVALID USER"} returns INVALID USER, which
                        // the result handler matches. A missing desc returns ERROR through the
                        // exception handler, and any other message is returned unchanged.
                        responseMessage = root.getString("desc");
                    }
                }
            } else {
                responseMessage = null;
            }

        } catch (IOException e) {
            Logger.log(mContext,"Exception in SendTrustedDeviceOTPTask 2 -> " + Utility.getStackTraceString(e));
            // Read failures occur before message is parsed, so this returns null.
            responseMessage = serverMessage;
        } catch (Exception e) {
            Logger.log(mContext,"Exception in SendTrustedDeviceOTPTask 3 -> " + Utility.getStackTraceString(e));
            // Returns the parsed message if one was read, else null.
            responseMessage = serverMessage;
        } finally {
            // Both streams are closed on every path; close failures are only printed.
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

    /**
     * Turns the result into a toast and, for account problems, resets the app. Branch order
     * matters: SUCCESS is tested first, and the credential test ignores case through toLowerCase,
     * while INVALID SERVER ADDRESS and the temporarily unavailable text must match case exactly.
     */
    public void onSendTrustedDeviceOTPTaskCompleted(String result) {

        String message = "";
        int msgID = 0;
        // A null result, from a failed connection or an early exception, shows nothing.
        if (result == null) {
            return;
        }
        if (result.equalsIgnoreCase("SUCCESS")) {
            msgID = R.string.otp_resend_message; // Success message to show.
        } else if (result.toLowerCase().contains("invalid username or password") || result.equalsIgnoreCase("INVALID PASSWORD")
                || result.equalsIgnoreCase("INVALID USER")) {
            // Example: Invalid username or password. lowercases to a match, so stored data is
            // cleared, the app restarts, and this branch shows its own toast and returns.
            Utility.clearAllAndRestart(mContext);
            msgID = R.string.ERROR_PASSWORD_CHANGE;
            Toast.makeText(mContext, msgID, Toast.LENGTH_SHORT).show();
            return;
        } else if (result.equalsIgnoreCase("you are trying to access a canceled account.")) {
            Utility.clearAllAndRestart(mContext);
            msgID = R.string.try_to_access_cancelled_account;
            Toast.makeText(mContext, msgID, Toast.LENGTH_SHORT).show();
            return;
        } else if (result.contains("INVALID SERVER ADDRESS")) {
            // Refreshes credentials with no toast at all.
            Utility.refreshCredentials(mContext);
            return;
        } else if (result.equalsIgnoreCase("AUTHENTICATION FAILED")) {
            // This branch and the next clear and restart, then fall through, so their toast is
            // shown by showShortToast below.
            Utility.clearAllAndRestart(mContext);
            msgID = R.string.MSG_AUTHEHTICATION_FAILED;
        } else if (result.equalsIgnoreCase("ACCOUNT NOT YET CONFIGURED")) {
            Utility.clearAllAndRestart(mContext);
            msgID = R.string.account_not_yet_configured;
        } else if (result.contains("Your account is temporarily unavailable")) {
            // Shows a maintenance message without resetting anything.
            msgID = R.string.ERROR_ACCOUNT_MAINTENANCE;
        } else {
            // Any unmatched text, such as Server not responding or a server desc, is shown
            // verbatim.
            message = result;
        }
        // msgID stays 0 only in the fall-back branch, where message already holds the raw text.
        if (msgID != 0) {
            message = mContext.getResources().getString(msgID);
        }
        Utility.showShortToast(mContext, message);
    }

    /**
     * Returns null unless setResult was called.
     */
    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }


    /**
     * Implemented by the caller to learn that the task finished and whether it was a resend.
     */
    public interface SendTrustedDeviceOTPTaskInterface {
        void onSendTrustedDeviceOTPTaskCompleted(boolean resend);
    }

}
