/*
 * Runs either a login request or an OTP-sending request and passes the resulting message string to
 * the hosting activity. doInBackground calls loginWithCaptcha when captchaLogin is set and sendOtp
 * otherwise, and stores the outcome in result. onPostExecute dismisses the progress dialog shown
 * in onPreExecute and hands result to HomescreenActivity. The three post*Request helpers each open
 * an HTTPS POST with a socket factory from Utility, write a form-encoded query, and return the
 * response stream, unwrapped from gzip when the server reports it. A successful login writes
 * account fields and per-device flags into AppPreferences and hands the parsed devices to
 * DeviceListCache; for non-EVS accounts it then clears those preferences and fetches a token.
 */
package app.verification;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;
import android.util.Base64;

import app.backup.AppPreferences;
import app.backup.BackgroundTask;
import app.backup.Logger;
import app.backup.Utility;

import com.dordero.android.ibackup.activity.DeviceListCache;
import com.dordero.android.ibackup.activity.HomescreenActivity;
import com.dordero.android.ibackup.activity.R;
import com.dordero.android.ibackup.activity.ssl.NativeLib;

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
import org.json.JSONArray;
import org.json.JSONObject;


/**
 * doInBackground always returns true; the real outcome travels to onPostExecute through the result
 * field, not through the Boolean.
 */
public class LoginTask extends BackgroundTask<String, String, Boolean>
{
	private Activity activity = null;
	private Context context = null;
	/**
	 * Holds "SUCCESS", a server description, a raw JSON reply for legacy accounts, a fetchToken
	 * reply, or a localized error text.
	 */
	private String result;
	private boolean busy = false;
	/**
	 * Holds params[1], which doInBackground passes as the password argument to loginWithCaptcha or
	 * sendOtp.
	 */
	private String username = "";
	/**
	 * Set while parsing devices from the matching device's isEmpty value, and true only when that
	 * value equals "true" ignoring case.
	 */
	boolean accountEmpty = false;
	private boolean captchaLogin;
	private String token = null;
	/**
	 * Filled by postLoginRequest and sent as android_id; loginWithCaptcha and sendOtp use their
	 * own local androidId instead.
	 */
	private String androidId = "";
	private ProgressDialog progressDialog;
	private String progressMessage = "";
	/**
	 * The login reply's desc, saved only when res is not SUCCESS; the text "Legacy account"
	 * selects the token path.
	 */
	private String description = "";
	/**
	 * Domain from the login reply's user_location, used as the host for fetchToken.
	 */
	private String userLocation = "";
	/**
	 * fetchToken's reply for legacy accounts, kept here because the raw login response is returned
	 * instead.
	 */
	private String lastResult = "";
	/**
	 * When true, sendOtp appends twofatype=email to its query.
	 */
	private boolean emailOtp;

	/**
	 * AppPreferences storage; doInBackground reads captchaToken from it.
	 */
	private SharedPreferences prefs;

	/**
	 * The dialog is built from activity here, so activity must not be null; it only appears once
	 * onPreExecute runs.
	 */
	public LoginTask(Activity activity, Context context, boolean captchaLogin, String progressMessage, boolean
			isEmailOTP)
	{
		this.activity = activity;
		this.context = context;
		this.captchaLogin = captchaLogin;
		progressDialog = new ProgressDialog(activity);
		prefs = AppPreferences.getPreferences();
		this.progressMessage = progressMessage;
		emailOtp = isEmailOTP;
	}
	
	/**
	 * Writes the Autocameraupload flag into the preference file named by
	 * Utility.getPreferenceName; apply() saves it asynchronously.
	 */
	private void setAutoCameraUpload(boolean status)
	{
		final SharedPreferences preferences =
				context.getSharedPreferences(Utility.getPreferenceName(context), Context.MODE_PRIVATE);
		Editor AutoCameraUpload = preferences.edit();
		AutoCameraUpload.putBoolean("Autocameraupload", status);
		AutoCameraUpload.apply();
	}
	
	/**
	 * Stores the full, unparsed login response text under devicelist.
	 */
	private void saveDeviceList(String response)
	{
		Editor editor = AppPreferences.getPreferences().edit();
		editor.putString("devicelist", response);
		editor.apply();
	}
	
	/**
	 * Returns the response body stream, which the caller must read and close. loginWithCaptcha
	 * passes the stored captchaToken as lastTokenId (sent as token) and the encrypted username as
	 * captchaToken (sent as auth_token).
	 */
	private InputStream postLoginRequest(String urllocation, String username, String password, String deviceId, String lastTokenId, String captchaToken, String otp) throws IOException
	{

		InputStream inputStream = null;
		String name = Build.MODEL;
		androidId = Utility.getPhoneState(context);

		SharedPreferences AppPref = AppPreferences.getPreferences();
		// An unset type sends 2f_type with an empty value.
		String twoFactorType = AppPref.getString("two_factor_authentication_type","");

		try
		{
			// lastTokenId, otp, androidId and twoFactorType are concatenated as held, while the
			// other values are percent-encoded as UTF-8.
			String query = "username=" + URLEncoder.encode(username, "UTF-8") + "&password="
					+ URLEncoder.encode(password, "UTF-8") + "&Identifier=" + URLEncoder.encode(deviceId, "UTF-8")
					+ "&Type=" + URLEncoder.encode("android", "UTF-8") + "&Name="
					+ URLEncoder.encode(name, "UTF-8") + "&Calendar=" + URLEncoder.encode("yes", "UTF-8")
					+ "&android_folders=" + URLEncoder.encode("yes", "UTF-8") + "&auth_token="
				+ URLEncoder.encode(captchaToken, "UTF-8") + "&token=" + lastTokenId + "&verify_2fa="
				+ URLEncoder.encode("true", "UTF-8") + "&otp=" + otp + "&android_id=" + androidId + "&2f_type="
				+ twoFactorType;

			URL url = new URL(urllocation);
			HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
			try
			{
				connection.setSSLSocketFactory(Utility.createPingSocketFactory(context.getApplicationContext()));
			}

			catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | KeyManagementException e)
			{
				// This IOException is caught by the outer catch below and rethrown with the same
				// text.
				throw new IOException(context.getResources().getString(R.string.client_certificate_exception));
			}

			connection.setRequestMethod("POST");
			connection.setRequestProperty("Accept-Encoding", "gzip");
			connection.setRequestProperty("User-Agent", "IBackup-Android(" + Utility.getVersionName(context) + ")");
			connection.setUseCaches(false);
			connection.setDoInput(true);
			connection.setDoOutput(true);
			// Writing the body sends the request; getInputStream then waits for the reply and
			// throws an IOException for error statuses.
			DataOutputStream wr = new DataOutputStream(connection.getOutputStream());

			wr.writeBytes(query);
			wr.flush();
			wr.close();
			inputStream = connection.getInputStream();
			String contentEncoding = connection.getContentEncoding();
			// The stream is unwrapped only when Content-Encoding says gzip, which matches the
			// Accept-Encoding header sent above.
			if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip"))
			{
				inputStream = new GZIPInputStream(inputStream);
			}

		}
		catch (IOException eex)
		{
			// Keeps the original message; an IOException without one gets
			// server_error_connection_msg, so callers always receive text.
			String message = eex.getMessage();
			if (message != null)
				throw new IOException(message);
			else
				throw new IOException(
						context.getResources().getString(R.string.server_error_connection_msg));
		}
		return inputStream;
	}
	

	/**
	 * Same request pattern as postLoginRequest, with a three-field form of uid, pwd and op_type;
	 * fetchToken is its caller.
	 */
	private InputStream postIbentRequest(String urllocation, String username, String password) throws IOException
	{

		InputStream inputStream = null;

		try
		{
			String query = "uid=" + URLEncoder.encode(username, "UTF-8") + "&pwd="
					+ URLEncoder.encode(password, "UTF-8") + "&op_type=" + URLEncoder.encode("ibent", "UTF-8");

			URL url = new URL(urllocation);
			HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
			try
			{
				connection.setSSLSocketFactory(Utility.createPingSocketFactory(context));
			}

			catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | KeyManagementException e)
			{
				throw new IOException(context.getResources().getString(R.string.client_certificate_exception));
			}
			connection.setRequestMethod("POST");
			connection.setRequestProperty("User-Agent", "IBackup-Android(" + Utility.getVersionName(context) + ")");
			connection.setRequestProperty("Accept-Encoding", "" + "gzip");
			connection.setRequestProperty("User-Agent", "IBackup-Android(" + Utility.getVersionName(context) + ")");
			connection.setUseCaches(false);
			connection.setDoInput(true);
			connection.setDoOutput(true);
			DataOutputStream wr = new DataOutputStream(connection.getOutputStream());

			wr.writeBytes(query);
			wr.flush();
			wr.close();
			inputStream = connection.getInputStream();
			String contentEncoding = connection.getContentEncoding();
			if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip"))
			{
				inputStream = new GZIPInputStream(inputStream);
			}

		}
		catch (ClientProtocolException eex)
		{

			// ClientProtocolException extends IOException, so this branch must come first for
			// fetchToken to give its 401 message.
			throw new ClientProtocolException(eex.getMessage());
		}
		catch (IOException eex)
		{
			String message = eex.getMessage();
			if (message != null)
				throw new IOException(message);
			else
				throw new IOException(
						context.getResources().getString(R.string.server_error_connection_msg));
		}
		return inputStream;
	}
	
	/**
	 * Sends a query built by the caller with an explicit form-urlencoded Content-Type; sendOtp is
	 * its caller.
	 */
	private InputStream postOtpRequest(String username, String password, String urllocation, String query) throws IOException
	{
		InputStream inputStream = null;

		try
		{
			URL url = new URL(urllocation);
			HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
			try
			{
				connection.setSSLSocketFactory(Utility.createPingSocketFactory(context.getApplicationContext()));
			}

			catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | KeyManagementException e)
			{
				// sendOtp matches this text by substring to report a certificate problem.
				throw new IOException(context.getResources().getString(R.string.client_certificate_exception));
			}
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			connection.setUseCaches(false);
			connection.setDoInput(true);
			connection.setDoOutput(true);
			DataOutputStream wr = new DataOutputStream(connection.getOutputStream());

			wr.writeBytes(query);
			wr.flush();
			wr.close();

			// Reading the status completes the exchange before the body stream is requested.
			connection.getResponseCode();

			inputStream = connection.getInputStream();
			String contentEncoding = connection.getContentEncoding();
			if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip"))
			{
				inputStream = new GZIPInputStream(inputStream);
			}

		}
		catch (IOException eex)
		{
			String message = eex.getMessage();
			if (message != null)
				throw new IOException(message);
			else
				throw new IOException(
						context.getResources().getString(R.string.server_error_connection_msg));
		}
		return inputStream;
	}
	
	
	/**
	 * Returns the token reply minus its first eight characters, trimmed. Failures give
	 * ERROR:-prefixed text, and an IOException leaves the initial no-connection message. A
	 * non-blank reply shorter than eight characters makes substring throw, which gives
	 * "ERROR:Operation failed.Try again.".
	 */
	private String fetchToken(String username, String password, String location_domain)
	{
		String returnMsg = "ERROR:No Internet Connection";
		// The host comes from the caller; loginWithCaptcha passes the login reply's user_location.
		String obtTokenUrl = "https://" + location_domain + "/newibackup/desktop/getToken";
		InputStream inputStream = null;
		ByteArrayOutputStream byteArrayOutputStream = null;

		try
		{
			inputStream = postIbentRequest(obtTokenUrl, username, password);
			byteArrayOutputStream = new ByteArrayOutputStream();

			byte[] buffer = new byte[1024];

			int len;

			// read returns -1 at end of stream, which ends the loop.
			while ((len = inputStream.read(buffer)) >= 0)
			{
				byteArrayOutputStream.write(buffer, 0, len);
			}

			byte[] data = byteArrayOutputStream.toByteArray();

			// Decoded with the platform default charset.
			String response_data = new String(data);

			// an empty response keeps the no-connection message
			if (!response_data.trim().equals(""))
			{
				// skip the 8-character prefix of the server reply
				returnMsg = response_data.substring(8);

			}
		}
		catch (ClientProtocolException eex)
		{
			returnMsg = "ERROR:Protocol not working(401 Unauthorised.) ";
		}
		catch (IOException eex)
		{
			// the no-connection message is returned
		}
		catch (Exception exp)
		{
			returnMsg = "ERROR:Operation failed.Try again.";
		}
		finally
		{
			try
			{
				// If the request threw, inputStream is still null, so close throws; the empty
				// catch swallows it and byteArrayOutputStream is never closed.
				inputStream.close();
				byteArrayOutputStream.close();
			}
			catch (Exception eex)
			{
			}
		}
		// Trimming also removes the trailing space of the 401 message.
		return returnMsg.trim();
	}
	

	/**
	 * Posts the login, parses the JSON reply and returns "SUCCESS", a fetchToken reply, the raw
	 * reply for legacy accounts, or an error text. On success it fills AppPreferences with account
	 * fields and device flags, and this stored state is what other screens read.
	 */
	private String loginWithCaptcha(String username, String password, String otp, String captchaToken)
	{
		String returnMsg = "";
		String androidId = "";
		InputStream inputStream = null;
		ByteArrayOutputStream byteArrayOutputStream = null;

		androidId = Utility.getPhoneState(context);
		String loginUrl = "https://app.cloudvault.example/newibackup/appjsp/IBLiteEVSLogin.jsp";

		try
		{
			// The username is encrypted with the key from NativeLib, using androidId bytes as the
			// third argument. Base64.DEFAULT wraps lines, and postLoginRequest percent-encodes
			// those line breaks.
			AesEncryptor aesEncryptor = new AesEncryptor();
			byte[] encryptedUsername = aesEncryptor.encrypt(NativeLib.getSecretKeyFromJNI().getBytes(),
					username.getBytes(), androidId.getBytes());
			String base64EncodedUsername = Base64.encodeToString(encryptedUsername, Base64.DEFAULT);

			// Argument order matters here: captchaToken fills the lastTokenId slot and the
			// encrypted username fills the captchaToken slot.
			inputStream = postLoginRequest(loginUrl, username, password, androidId,
					captchaToken, base64EncodedUsername, otp);

			byteArrayOutputStream = new ByteArrayOutputStream();

			byte[] buffer = new byte[1024];

			int len;

			while ((len = inputStream.read(buffer)) >= 0)
			{
				byteArrayOutputStream.write(buffer, 0, len);
			}

			byte[] data = byteArrayOutputStream.toByteArray();

			String response_data = new String(data);

			// Text that is not JSON throws JSONException, which the generic catch turns into
			// "Operation failed.Try again.".
			JSONObject json = new JSONObject(response_data);

			String res = json.getString("res");

			if (!res.equalsIgnoreCase("SUCCESS"))
			{
				description = json.getString("desc");
			}
			if (res.equalsIgnoreCase("SUCCESS"))
			{

				// Saved before any required field is read, so a later missing field still leaves
				// the device list stored.
				saveDeviceList(response_data);

				SharedPreferences appPrefs = AppPreferences.getPreferences();
				Editor editor = appPrefs.edit();

				// Optional fields default to empty. Required fields read with getString throw when
				// absent, which aborts the login with the generic failure message.
				if (json.has("configtype"))
					editor.putString("configtype", json.getString("configtype"));
				else
					editor.putString("configtype", "");
				editor.putString("configstatus", json.getString("configstatus"));

				editor.putString("encstatus", json.getString("encstatus"));
				editor.putString("acctype", json.getString("acctype"));

				editor.putString("accounttype", json.getString("accounttype"));
				editor.putString("plantype", json.getString("plantype"));
				editor.putString("servername", json.getString("servername"));
				editor.putString("username", json.getString("username"));

				String temp = json.getString("user_location");
				if (temp.startsWith("www"))
				{
					editor.putString("user_location", temp.replace("www", "app"));
				}
				else
					editor.putString("user_location", temp);

				if (json.has("firstname"))
					editor.putString("firstname", json.getString("firstname"));
				else
					editor.putString("firstname", "");

				if (json.has("lastname"))
					editor.putString("lastname", json.getString("lastname"));
				else
					editor.putString("lastname", "");

				if (json.has("emailid"))
					editor.putString("emailid", json.getString("emailid"));
				else
					editor.putString("emailid", "");

				editor.putString("password", password);

				editor.putBoolean("isbackup", false);
				editor.putBoolean("isbackupallfrag", false);
				editor.putString("accountCreation_date", json.getString("accountCreation_date"));
				editor.putString("totalquota", json.getString("totalquota"));
				editor.putString("usedquota", json.getString("usedquota"));
				editor.putString("optionid", json.getString("optionid"));

				// The android flag is optional, but new_backup_approach_date is required.
				if (json.has("new_backup_approach_android"))
					editor.putString("new_backup_approach_android", json.getString("new_backup_approach_android"));
				editor.putString("new_backup_approach_date", json.getString("new_backup_approach_date"));
				editor.putString("enddate", json.getString("enddate"));
				editor.apply();

				ArrayList<Hashtable<String, String>> devices = new ArrayList<Hashtable<String, String>>();
				if (json.has("devices"))
				{
					// obj is rebound to each device entry inside the loop, so the devices object
					// is looked up from json again on each pass.
					JSONObject obj = json.getJSONObject("devices");

					JSONArray arr = obj.names();
					for (int i = 0; arr != null && i < arr.length(); i++)
					{

						Hashtable<String, String> dev = new Hashtable<String, String>();
						obj = json.getJSONObject("devices");
						String name = arr.getString(i);
						obj = obj.getJSONObject(name);
						String deviceName = obj.getString("Name");

						String Type = obj.getString("Type");
						// A device without adid is stored as "NA"; a read failure leaves "".
						String adId = "";
						try
						{
							if (obj.has("adid"))
							{
								adId = obj.getString("adid");
							}
							else
								adId = "NA";
						}
						catch (Exception e)
						{
							adId = "";
							e.printStackTrace();
						}

						String ReferencingFolder = obj.getString("ReferencingFolder");
						String Identifier = obj.getString("Identifier");
						String BackupTime = "";
						String facebookStatus = "";
						if (Type.equalsIgnoreCase("FACEBOOK") && obj.has("BackupTime"))
						{
							BackupTime = obj.getString("BackupTime");

						}
						if (Type.equalsIgnoreCase("FACEBOOK") && obj.has("FBStatus"))
						{
							facebookStatus = obj.getString("FBStatus");

						}

						// A device matches this phone by adid or when its ReferencingFolder
						// contains androidId. An empty androidId makes contains true for every
						// device, and the last match wins.
						if (adId.equals(androidId) || ReferencingFolder.contains(androidId))
						{
							Logger.log(context, " login parse response for EVS users aId  = "
									+ adId + " device_id =  " + androidId);
							// The matched device's Identifier becomes evsidentifier.
							editor.putString("evsidentifier", Identifier);
							if (obj.has("isEmpty"))
							{
								if (obj.getString("isEmpty").equalsIgnoreCase("true"))
								{
									accountEmpty = true;
									editor.putBoolean("isaccountempty", true);
									editor.putBoolean("isbackup", false);

								}
								else
								{
									accountEmpty = false;
									editor.putBoolean("isaccountempty", false);
									editor.putBoolean("isbackup", true);
								}
							}
							else
							{
								accountEmpty = false;
								editor.putBoolean("isaccountempty", false);
								editor.putBoolean("isbackup", true);
							}
							editor.apply();

							// advertising_id is written only for a matched device, after the
							// empty-account flags.
							editor.putString("advertising_id", adId);
							editor.apply();
						}
						// A second match by Identifier updates isbackup and accountEmpty but not
						// isaccountempty.
						if (Identifier.equals(androidId))
						{

							if (obj.has("isEmpty"))
							{
								if (obj.getString("isEmpty").equalsIgnoreCase("true"))
								{
									accountEmpty = true;
									editor.putBoolean("isbackup", false);
								}
								else
								{
									accountEmpty = false;
									editor.putBoolean("isbackup", true);
								}
							}
							else
							{
								accountEmpty = false;
								editor.putBoolean("isbackup", true);
							}
							editor.apply();
						}
						dev.put("Name", deviceName);
						dev.put("Type", Type);
						dev.put("ReferencingFolder", ReferencingFolder);
						dev.put("Identifier", Identifier);
						dev.put("AdvertisingID", adId);
						if (Type.equalsIgnoreCase("FACEBOOK"))
						{
							dev.put("BackupTime", BackupTime);
							dev.put("FBStatus", facebookStatus);
						}
						// Every device is listed, whether it matched or not.
						devices.add(dev);
					}
					// Called only when the reply has a devices object, so a reply without one
					// leaves the cache untouched.
					DeviceListCache.setDevices(devices);
				}

				final SharedPreferences preferences = context.getSharedPreferences(Utility.getPreferenceName(context), Context.MODE_PRIVATE);
				Editor autoCameraEditor = preferences.edit();
				// First-login defaults: a missing uploadquality becomes "good", and an empty
				// UploadMethod becomes "wifi" with auto camera upload off.
				String UploadMethod = preferences.getString("UploadMethod", "");
				String uploadQualityOption = preferences.getString("uploadquality", null);
				if (uploadQualityOption == null)
				{
					autoCameraEditor.putString("uploadquality", "good");
				}

				if (UploadMethod != null && UploadMethod.equalsIgnoreCase(""))
				{
					autoCameraEditor.putString("UploadMethod", "wifi");
					setAutoCameraUpload(false);
				}
				autoCameraEditor.apply();

				// apply() updates the in-memory preferences at once, so reading acctype back here
				// sees the value just put.
				if (appPrefs.getString("acctype", "").equalsIgnoreCase("Evs"))
				{
					returnMsg = "SUCCESS";

				}
				else
				{

					// For non-EVS accounts every key in this preference file is wiped and saved
					// synchronously, and the outcome becomes fetchToken's reply.
					editor.clear();
					editor.commit();
					userLocation = json.getString("user_location");
					returnMsg = fetchToken(username, password, userLocation);
				}
				

				// Only a final "SUCCESS" clears the backup-running flag; for non-EVS accounts that
				// depends on the token reply text.
				if (returnMsg.equalsIgnoreCase("SUCCESS")) Utility.setBackupRunning(false);
			}

			else if ("FAIL".equalsIgnoreCase(res) && "Legacy account".equalsIgnoreCase(description))
			{
				// The legacy path fetches a token into lastResult but returns the whole login
				// JSON, which the activity receives in result.
				userLocation = json.getString("user_location");
				lastResult = fetchToken(username, password, userLocation);
				// the raw server response is handed back to the caller
				returnMsg = response_data;
			}
			else
			{
				// Falls back to "Server not responding" when desc is missing.
				returnMsg = "Server not responding";
				try
				{
					returnMsg = json.getString("desc");
				}
				catch (Exception eex)
				{

				}
			}

		}
		catch (ClientProtocolException eex)
		{
			returnMsg = "Protocol not working(401 Unauthorised.) ";
		}
		catch (IOException eex)
		{
			returnMsg = "Operation failed.Try again.";
		}
		catch (Exception exp)
		{
			exp.getStackTrace();
			returnMsg = "Operation failed.Try again.";
		}
		finally
		{
			try
			{
				// Same null-stream case as in fetchToken: a failed request makes close throw, and
				// the exception is swallowed.
				inputStream.close();
				byteArrayOutputStream.close();
			}
			catch (Exception eex)
			{
			}
		}
		return returnMsg;
	}
	
	
	/**
	 * Encrypts both credentials, posts them to sendOTP on the stored two-factor domain, and
	 * returns "SUCCESS" when error is 0, otherwise the reply's message or a localized error.
	 */
	private String sendOtp(String username, String password)
	{
		String returnMsg = "";
		String androidId = "";
		InputStream inputStream = null;
		ByteArrayOutputStream byteArrayOutputStream = null;

		androidId = Utility.getPhoneState(context);

		try
		{
			SharedPreferences prefs = AppPreferences.getPreferences();
			// The host comes from a preference this method only reads; it is stored elsewhere.
			String location_domain = prefs.getString("two_factor_authentication_user_location_domain","");
			String sendOtpUrl = "https://"+location_domain+"/newibackup/twofa/v1/sendOTP";
			AesEncryptor aesEncryptor = new AesEncryptor();

			byte[] encryptedUsername = aesEncryptor.encrypt(NativeLib.getSecretKeyFromJNI().getBytes(),
					username.getBytes(), androidId.getBytes());
			String base64EncodedUsername = Base64.encodeToString(encryptedUsername,Base64.DEFAULT);
			byte[] encryptedPassword = aesEncryptor.encrypt(NativeLib.getSecretKeyFromJNI().getBytes(),
					password.getBytes(), androidId.getBytes());
			String base64EncodedPassword = Base64.encodeToString(encryptedPassword, Base64.DEFAULT);

			// Base64.DEFAULT line breaks in both encrypted values are percent-encoded here.
			String query = "username=" + URLEncoder.encode(base64EncodedUsername, "UTF-8") + "&password="
					+ URLEncoder.encode(base64EncodedPassword, "UTF-8") + "&first=false"
					+ "&Identifier=" + URLEncoder.encode(androidId, "UTF-8");
			if (emailOtp)
				query += "&twofatype=email";
			inputStream = postOtpRequest(username, password, sendOtpUrl,query);

			byteArrayOutputStream = new ByteArrayOutputStream();

			byte[] buffer = new byte[1024];

			int len;

			while ((len = inputStream.read(buffer)) >= 0)
			{
				byteArrayOutputStream.write(buffer, 0, len);
			}

			byte[] data = byteArrayOutputStream.toByteArray();

			String response_data = new String(data);
			
			JSONObject json = new JSONObject(response_data);

			// message is read before error, so a reply missing message fails with ERROR_EXCEPTION
			// even when error is 0.
			returnMsg = json.getString("message");

			if (json.getInt("error") == 0)
			{
				returnMsg = "SUCCESS";
			}
		}

		catch (IOException eex)
		{
			// IOExceptions from postOtpRequest always carry text, since it replaces a null
			// message.
			String errorMessage = eex.getMessage();
			Logger.log(context, "SendOTPTask --->>" + Utility.getStackTraceString(eex)
					+ " :: ErrorMessage = " + errorMessage);
			// Checked in order: refused connection, then no network, then certificate, then the
			// generic connection message.
			if (errorMessage.contains("Connection refused"))
			{
				returnMsg = "ACCOUNT IS UNDER MAINTENANCE";
			}
			else if (errorMessage.contains(context.getResources().getString(R.string.server_error_no_network)))
			{
				returnMsg = context.getResources().getString(R.string.NO_INTERNET_CONNECTION);
			}
			else if (errorMessage.contains(context.getResources().getString(R.string.client_certificate_exception)))
			{
				returnMsg = context.getResources().getString(R.string.client_certificate_exception);
			}
			else
			{
				returnMsg = context.getResources().getString(R.string.server_error_connection_msg);

			}
		}
		catch (Exception exp)
		{
			exp.getStackTrace();
			returnMsg = context.getResources().getString(R.string.ERROR_EXCEPTION);
		}
		finally
		{
			try
			{
				inputStream.close();
				byteArrayOutputStream.close();
			}
			catch (Exception eex)
			{
			}
		}
		return returnMsg;
	}	

	/**
	 * The dialog cannot be dismissed by the user; only onPostExecute closes it.
	 */
	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();

		progressDialog.setMessage(progressMessage);
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
	}

	@Override
	protected Boolean doInBackground(String... params)
	{
		// params holds the username, the credential passed on as the password, and the OTP, in
		// that order; fewer than three elements throw.
		String username = params[0];
		this.username = params[1];
		String otp = params[2];
		// Read at run time, so an unset token is sent as an empty value.
		String captchaToken = prefs.getString("captchaToken", "");

		// Without a network no request is made, and result gets NO_INTERNET_CONNECTION.
		if (Utility.isNetworkAvailable(context))
		{
			if (captchaLogin)
			{
				result = loginWithCaptcha(username, this.username,otp,captchaToken);
			}
			else
			{
				result = sendOtp(username, this.username);
			}
		}
		else
		{
			result = context.getResources().getString(R.string.NO_INTERNET_CONNECTION);
		}
		// Always true, whatever the outcome.
		return true;
	}

	@Override
	protected void onPostExecute(Boolean aBoolean)
	{
		// Dismissed only if still showing.
		if (progressDialog.isShowing())
		{
			progressDialog.dismiss();
		}

		// The OTP path casts activity without checking, so it must be a HomescreenActivity there.
		// The captcha path checks with instanceof and does nothing for other activities.
		if (!captchaLogin)
		{
			((HomescreenActivity) activity).handleOtpResponse(result);
		}
		else if (activity instanceof HomescreenActivity)
		{
			((HomescreenActivity) activity).handleOtpResult(result, captchaLogin);
		}
	}
}
