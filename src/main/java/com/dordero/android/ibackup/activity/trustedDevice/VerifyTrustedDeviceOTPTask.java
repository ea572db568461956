/*
 * Sends a verification code to the server as a background task and routes the answer. onPreExecute
 * shows a blocking progress dialog. doInBackground builds encrypted credentials from preferences,
 * POSTs them with the code over HTTPS and reduces the JSON reply to one string. onPostExecute
 * dismisses the dialog and hands "SUCCESS" to the listener, while other non-null answers go to
 * onVerifyTrustedDeviceOTPTaskCompleted for error handling. A null answer, from a failed
 * connection, ends silently once the dialog closes.
 */
package com.dordero.android.ibackup.activity.trustedDevice;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Base64;
import android.widget.Toast;

import app.backup.AppPreferences;
import app.backup.Logger;
import app.backup.Utility;

import app.verification.AesEncryptor;
import app.verification.EncryptionException;

import com.dordero.android.ibackup.activity.R;
import com.dordero.android.ibackup.activity.ssl.NativeLib;

import json.CredentialJsonMapper;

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

import org.json.JSONObject;

public class VerifyTrustedDeviceOTPTask extends AsyncTask<Void, String, String> {
    private Context mContext;
    private String result;
    private ProgressDialog progressDialog;
    private String verificationCode;

    public VerifyTrustedDeviceOTPTask(Context context ,String verificationCode, VerifyTrustedDeviceOTPTaskInterface verifyTrustedDeviceOTPTaskInterface) {
        this.mContext = context;
        this.verificationCode = verificationCode;
        this.verifyTrustedDeviceOTPTaskInterface = verifyTrustedDeviceOTPTaskInterface;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The dialog cannot be dismissed by back presses or outside taps, so it stays until
        // onPostExecute runs.
        progressDialog = new ProgressDialog(mContext);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage(mContext.getResources().getString(R.string.verifying_code));
        progressDialog.show();
    }

    @Override
    protected String doInBackground(final Void... dummy) {

        return makeVerifyTrustedDeviceOTPAPICall();
    }


    @Override
    protected void onPostExecute(final String result) {
        super.onPostExecute(result);
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        // The match ignores case. A "SUCCESS" with no listener set falls to the next branch and
        // reaches the final branch of onVerifyTrustedDeviceOTPTaskCompleted, which shows the text
        // as a toast.
        if ("SUCCESS".equalsIgnoreCase(result) && verifyTrustedDeviceOTPTaskInterface != null) {
            verifyTrustedDeviceOTPTaskInterface.onVerifyTrustedDeviceOTPTaskCompleted(result);
        } else if (result != null) {
            onVerifyTrustedDeviceOTPTaskCompleted(result);
        }

    }

    public interface VerifyTrustedDeviceOTPTaskInterface {
        void onVerifyTrustedDeviceOTPTaskCompleted(String result);
    }

    /**
     * Returns the response body stream, unwrapped from gzip when needed, or null after logging and
     * disconnecting on any encryption or I/O failure, so callers treat null as no response.
     */
    private InputStream OpenHttpConnectionForVerifyTrustedDeviceOTPAPICall(String urlString, String username, String password, String encPassowrd) {

        InputStream inputStream = null;
        HttpsURLConnection conn = null;
        URL url = null;
        String result_encPassowrd = "";
        String result_encEmailID = "";
        String phonestate = Utility.getPhoneState(mContext);

        try {

            AesEncryptor aesEncryptor = new AesEncryptor();

            // Username and password are each AES-encrypted with the key from NativeLib and the
            // device's phone-state bytes, then Base64-encoded. Base64.DEFAULT output ends with a
            // newline, which the trim below removes before the values go into the JSON.
            result_encEmailID = Base64.encodeToString(aesEncryptor.encrypt(NativeLib.getSecretKeyFromJNI().getBytes(),username.getBytes(), phonestate.getBytes()), Base64.DEFAULT);
            result_encPassowrd = Base64.encodeToString(aesEncryptor.encrypt(NativeLib.getSecretKeyFromJNI().getBytes(),password.getBytes(), phonestate.getBytes()), Base64.DEFAULT);

            TrustedDeviceCredential credential = new TrustedDeviceCredential();
            credential.setUsername(result_encEmailID.trim());
            credential.setPassword(result_encPassowrd.trim());
            credential.setOtp(verificationCode);

            String jsonString = new CredentialJsonMapper().toJson(credential);

            url = new URL(urlString);
            conn = (HttpsURLConnection) url.openConnection();
            try {
                // Certificate and key-store errors are rethrown as IOException so the single catch
                // below handles them with the rest.
                conn.setSSLSocketFactory(Utility.createPingSocketFactory(mContext));
            } catch (CertificateException | NoSuchAlgorithmException
                    | KeyStoreException | KeyManagementException e1) {
                throw new IOException(mContext.getResources().getString(R.string.client_certificate_exception));
            }
            conn.setRequestMethod("POST");

            conn.setRequestProperty("Content-Type",
                    "application/json");
            conn.setRequestProperty("User-Agent","IBackup-Android("+Utility.getVersionName(mContext)+")");
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);

            DataOutputStream gospWithLimit = new DataOutputStream(conn.getOutputStream());
            gospWithLimit.writeBytes(jsonString);
            gospWithLimit.flush();
            gospWithLimit.close();

            // getInputStream throws IOException for error status codes, which lands in the catch
            // and yields null.
            inputStream = conn.getInputStream();

            String isGzipped = conn.getContentEncoding();

            // Decompresses only when the server declares "gzip" content encoding, in any letter
            // case.
            if (isGzipped != null && isGzipped.equalsIgnoreCase("gzip")) {
                inputStream = new GZIPInputStream(inputStream);
            }

        } catch (EncryptionException | IOException e) {
            Logger.log(mContext, "Exception in " + VerifyTrustedDeviceOTPTask.class.getSimpleName()
                    + " 1 -> " + Utility.getStackTraceString(e));
            if (conn != null) {
                conn.disconnect();
            }
            inputStream = null;
        }
        return inputStream;
    }


    /**
     * Returns "SUCCESS", a server message or description, "Server not responding" for a blank
     * body, or null when no stream was obtained. The URL host comes from the "user_location"
     * preference.
     */
    private String makeVerifyTrustedDeviceOTPAPICall() {
        InputStream inputStream = null;
        ByteArrayOutputStream outputStream = null;
        String responseString  = "SUCCESS";
        String jsonResponse = null;
        JSONObject jobj;
        SharedPreferences sharedPref= AppPreferences.getPreferences();
        String location = sharedPref.getString("user_location", "");
        String urlString = "https://" + location
                + "/newibackup/login/trusted/verify/otp";
        String username = sharedPref.getString("username", "");
        String password = sharedPref.getString("password", "");
        String encpassword = sharedPref.getString("encpassword", "");
        // A stored encrypted password is decrypted only when it is non-empty.
        if (encpassword != null && !encpassword.equalsIgnoreCase("")) {
            encpassword = Utility.decryptPassword(mContext.getApplicationContext(), encpassword);
        }
        try {
            inputStream = OpenHttpConnectionForVerifyTrustedDeviceOTPAPICall(urlString,username,password,encpassword);

            if (inputStream != null) {
                outputStream = new ByteArrayOutputStream();

                int read;
                byte[] buffer = new byte[8192];

                // Copies the whole body in 8192-byte chunks until read returns -1.
                while (true) {
                    read = inputStream.read(buffer);
                    if (read < 0)
                        break;
                    outputStream.write(buffer, 0, read);
                }

                byte[] data = outputStream.toByteArray();
                // Decoded with the platform default charset.
                String s = new String(data);
                Logger.log(mContext, VerifyTrustedDeviceOTPTask.class.getSimpleName() + " response -> " + s);

                if (s.trim().equals("")) {
                    responseString = "Server not responding";
                } else {
                    jobj = new JSONObject(s);
                    jsonResponse = jobj.getString("message");
                    // A message of "SUCCESS" yields "SUCCESS", and the trusted flag is stored only
                    // when desc also reads exactly "OTP verified successfully". A message of
                    // "ERROR" yields desc; for example {"message":"ERROR","desc":"INVALID_OTP"}
                    // returns "INVALID_OTP". Any other message is returned as it is.
                    if (jsonResponse.equals("SUCCESS")) {
                        responseString = "SUCCESS";
                        // make isThisDeviceIPTrusted true
                        if (jobj.getString("desc").equals("OTP verified successfully")) {
                            SharedPreferences.Editor editor = AppPreferences.getPreferences().edit();
                            editor.putBoolean("isThisDeviceIPTrusted", true);
                            editor.apply();
                        }

                    } else if (jsonResponse.equals("ERROR")) {
                        responseString = jobj.getString("desc");
                    } else {
                        responseString = jsonResponse;
                    }
                }
            } else {
                responseString = null;
            }
        } catch (IOException e) {
            Logger.log(mContext, "Exception in " + VerifyTrustedDeviceOTPTask.class.getSimpleName()
                    + " 2 -> " + Utility.getStackTraceString(e));
            // on failure the server's message (if any was read) is returned
            responseString = jsonResponse;
        } catch (Exception e) {
            Logger.log(mContext, "Exception in " + VerifyTrustedDeviceOTPTask.class.getSimpleName()
                    + " 3 -> " + Utility.getStackTraceString(e));
            // JSON errors land here. Example: {"message":"SUCCESS"} with no "desc" throws after
            // message has been read, so "SUCCESS" is still returned; a body that is not JSON at
            // all returns null.
            responseString = jsonResponse;
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return responseString;
    }

    /**
     * Maps a non-success answer to an action, testing branches in order so the first match wins.
     * Invalid credentials, a canceled account, failed authentication and an unconfigured account
     * clear state through clearAllAndRestart before a toast. An invalid server address calls
     * refreshCredentials instead of showing a toast here. Maintenance and bad-code answers show
     * fixed toasts, and anything else is shown as raw text. Some tests ignore case while others
     * use case-sensitive contains, so "invalid_otp" in lower case would reach the final branch.
     */
    public void onVerifyTrustedDeviceOTPTaskCompleted(String result) {
        if (result.toLowerCase().contains("invalid username or password") || result.equalsIgnoreCase("INVALID PASSWORD") || result.equalsIgnoreCase("INVALID USER")) {
            Utility.clearAllAndRestart(this.mContext);
            Toast.makeText(this.mContext, R.string.ERROR_PASSWORD_CHANGE, Toast.LENGTH_SHORT).show();
        } else if (result.equalsIgnoreCase("you are trying to access a canceled account.")) {
            Utility.clearAllAndRestart(this.mContext);
            Toast.makeText(this.mContext, R.string.try_to_access_cancelled_account, Toast.LENGTH_SHORT).show();
        } else if (result.contains("INVALID SERVER ADDRESS")) {
            Utility.refreshCredentials(mContext);
        } else if (result.equalsIgnoreCase("AUTHENTICATION FAILED")) {
            Utility.clearAllAndRestart(this.mContext);
            Utility.showShortToast(this.mContext, this.mContext.getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
        } else if (result.equalsIgnoreCase("ACCOUNT NOT YET CONFIGURED")) {
            Utility.clearAllAndRestart(this.mContext);
            Utility.showShortToast(this.mContext, this.mContext.getResources().getString(R.string.account_not_yet_configured));
        } else if (result.contains("Your account is temporarily unavailable")) {
            Utility.showShortToast(this.mContext, this.mContext.getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
        } else if (result.contains("Failed to verify OTP") || result.contains("INVALID_OTP")) {
            Utility.showShortToast(this.mContext, this.mContext.getResources().getString(R.string.invalid_otp_toast));
        } else {
            Utility.showShortToast(this.mContext, result);
        }
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    /**
     * Set by the constructor and may be null, which onPostExecute checks before calling it.
     */
    public VerifyTrustedDeviceOTPTaskInterface verifyTrustedDeviceOTPTaskInterface;
}
