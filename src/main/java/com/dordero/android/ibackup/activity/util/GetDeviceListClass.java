/*
 * Fetches the list of devices registered under the signed-in account and publishes it to the app.
 * getDeviceList reads the credentials and server address from the "IBackupPrefFile" preferences.
 * When no server address is stored, it resolves one through HttpUtils first, then posts a form to
 * a fixed HTTPS endpoint through openHttpConnectionRootListing. The decoded reply goes to
 * parseResponse_Devicelist, which stores the raw "devices" JSON under the "devicelist" preference
 * and hands per-device tables to DeviceList.setDeviceList. Every outcome is returned as a string:
 * "SUCCESS", a server description, or a resource error message.
 */
package com.dordero.android.ibackup.activity.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.dordero.android.ibackup.activity.DeviceList;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetDeviceListClass
{

	/**
	 * Used for preferences, string resources, the device ID and the SSL socket factory.
	 */
	Context context;

	/**
	 * Bound once in the constructor; the editor is reused by storeDeviceListInPreferences for each
	 * save.
	 */
	SharedPreferences settings = null;
	SharedPreferences.Editor editor = null;

	boolean isFromListing = false;

	/**
	 * True only while the single recursive retry runs, so a second "INVALID SERVER ADDRESS" reply
	 * is returned instead of looping.
	 */
	private boolean isRetrying = false;

	/**
	 * Constructor
	 * 
	 * @param context
	 * @param isFromListing
	 */
	public GetDeviceListClass(Context context, boolean isFromListing)
	{
		this.context = context;
		// Mode 0 is Context.MODE_PRIVATE.
		settings = context.getSharedPreferences("IBackupPrefFile", 0);
		editor = settings.edit();
		this.isFromListing = isFromListing;
	}

	/**
	 * This function calls the web service to get the device list under the
	 * account used for sign in.
	 * 
	 * @return This function returns the parsed data after the webservice gets
	 *         the response from server
	 */
	public String getDeviceList()
	{
		String buffer1 = "";
		int buflen1 = 0;
		InputStream is = null;

		String username = settings.getString("username", "");
		String password = settings.getString("password", "");
		String encryptionPassword = settings.getString("encpassword", "");
		// Starts as the stored value, so an empty stored value stays empty and is sent as an empty
		// pvtkey parameter.
		String pvtKeyVal = encryptionPassword;

		// if pvtkey is not encrypted, then nothing will happen . simply
		// returns the key value

		if (!encryptionPassword.equalsIgnoreCase(""))
		{
			pvtKeyVal = Utility.getDecryptedPvtKey(context,
					encryptionPassword);
		}

		String serverAddress = settings.getString("servername", "");
		// An empty server address means none has been resolved yet; after a SUCCESS lookup the
		// value is read again from preferences, not from the returned string.
		if (serverAddress.equalsIgnoreCase(""))
		{
			String buffer_UserInfo = HttpUtils.getServerAddress(username,
					password, context);
			if (buffer_UserInfo.equalsIgnoreCase("SUCCESS"))
			{
				serverAddress = settings.getString("servername", "");
			}
			else
			{
				return (context.getResources().getString(
						R.string.ERROR_NO_RESPONSE));
			}
		}

		try
		{
			// Sending to server

			String url = "https://app.ibackup.com/newibackup/appjsp/IBDeviceListNew.jsp";

			is = this.openHttpConnectionRootListing(url, username, password,
					pvtKeyVal, serverAddress);

			ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
			// Read bytes to the Buffer until there is nothing more to read(-1).
			byte[] buffer = new byte[8192];
			// Drains the whole response, which may be gzip-decoded, into memory before decoding it
			// as UTF-8.
			while ((buflen1 = is.read(buffer)) != -1)
			{
				bytestream.write(buffer, 0, buflen1);
			}

			byte[] b = bytestream.toByteArray();
			buffer1 = new String(b, "UTF-8");
			// An empty body is reported as no response rather than being parsed.
			if (buffer1.equals(""))
			{
				buffer1 = context.getResources().getString(
						R.string.ERROR_NO_RESPONSE);
				return (buffer1);
			}
			else
			{
				String result = parseResponse_Devicelist(buffer1);
				if (!result.equalsIgnoreCase("SUCCESS"))
				{
					// A stale server address gets one re-resolve and one retry; any other
					// non-SUCCESS result is returned as it stands.
					if (result.contains("INVALID SERVER ADDRESS") && !isRetrying)
					{
						String buffer_UserInfo = HttpUtils.getServerAddress(
								username, password, context);
						if (buffer_UserInfo.equalsIgnoreCase("SUCCESS"))
						{
							isRetrying = true;
							try
							{
								// The recursive call re-reads "servername" from preferences, so it
								// posts the freshly resolved address; finally restores isRetrying
								// even if the retry throws.
								return getDeviceList();
							}
							finally
							{
								isRetrying = false;
							}
						}
						else
						{
							return (context.getResources().getString(
									R.string.ERROR_NO_RESPONSE));
						}
					}
				}
				// Either "SUCCESS", the server's "desc" text, or "" when the reply had neither
				// shape or failed to parse.
				return result;
			}

		}
		catch (IOException aE)
		{
			String error = aE.getMessage();
			// Maps I/O failures by message: refused connections mean maintenance, a message
			// containing server_error_no_network means no internet, and all others get the generic
			// connection message.
			if (error.contains("Connection refused"))
			{
				return "ACCOUNT IS UNDER MAINTENANCE";
			}
			else if (error.contains(this.context.getResources().getString(
					R.string.server_error_no_network)))
				return (context.getResources().getString(
						R.string.NO_INTERNET_CONNECTION));
			else
				return (context.getResources().getString(
						R.string.server_error_connection_msg));

		}
		catch (Exception aE)
		{
			// Covers non-I/O failures raised during the request or parsing.
			return (context.getResources()
					.getString(R.string.ERROR_EXCEPTION));

		}
		finally
		{
			try
			{
				// Stays null when the connection failed; the resulting exception is swallowed
				// here.
				is.close();
			}
			catch (Exception aE)
			{
				// do nothing
			}
		}
	}

	/**
	 * This function open a web connection to get the response from server
	 * 
	 * @param aURL
	 * @param username
	 * @param password
	 * @param pvtKeyVal
	 * @param serverAddress
	 * @return The function returns a Input Stream from where the response is
	 *         read
	 */
	private InputStream openHttpConnectionRootListing(String aURL,
			String username, String password, String pvtKeyVal,
			String serverAddress) throws IOException
	{
		InputStream result = null;
		// The device ID is sent both as Identifier and as Vendor_Id.
		String device_name = Build.MODEL;
		String UniqueDeviceId = Utility.getDeviceID(context);

		try
		{
			String inputLine1 = "username="
					+ URLEncoder.encode(username, "UTF-8") + "&password="
					+ URLEncoder.encode(password, "UTF-8")
					+ "&ibackupServerAddress="
					+ URLEncoder.encode(serverAddress, "UTF-8") + "&Name="
					+ URLEncoder.encode(device_name, "UTF-8") + "&Type="
					+ URLEncoder.encode("android", "UTF-8") + "&Identifier="
					+ URLEncoder.encode(UniqueDeviceId, "UTF-8")
					+ "&Vendor_Id="
					+ URLEncoder.encode(UniqueDeviceId, "UTF-8") + "&calendar="
					+ URLEncoder.encode("yes", "UTF-8") + "&android_folders="
					+ URLEncoder.encode("yes", "UTF-8");

			// The pvtkey parameter is always present, with an empty value when there is no key.
			if (pvtKeyVal != null && !pvtKeyVal.equals(""))
			{
				inputLine1 = inputLine1 + "&pvtkey="
						+ URLEncoder.encode(pvtKeyVal, "UTF-8");
			}
			else
			{
				inputLine1 = inputLine1 + "&pvtkey="
						+ URLEncoder.encode("", "UTF-8");
			}

			// Asks for a JSON reply, which parseResponse_Devicelist expects.
			inputLine1 = inputLine1 + "&json=yes";

			final URL url = new URL(aURL);
			final HttpsURLConnection conn = (HttpsURLConnection) url
					.openConnection();
			try
			{
				// The four checked security exceptions below are each turned into an IOException
				// carrying client_certificate_exception, so callers handle a single exception
				// type.
				conn.setSSLSocketFactory(Utility
						.getSSLSocketFactory_Certificate(context
								.getApplicationContext()));
			}

			catch (CertificateException e)
			{
				throw new IOException(
						this.context
								.getApplicationContext()
								.getResources()
								.getString(
										R.string.client_certificate_exception));
			}
			catch (NoSuchAlgorithmException e)
			{
				throw new IOException(
						this.context
								.getApplicationContext()
								.getResources()
								.getString(
										R.string.client_certificate_exception));
			}
			catch (KeyStoreException e)
			{
				throw new IOException(
						this.context
								.getApplicationContext()
								.getResources()
								.getString(
										R.string.client_certificate_exception));
			}
			catch (KeyManagementException e)
			{
				

				throw new IOException(
						this.context
								.getApplicationContext()
								.getResources()
								.getString(
										R.string.client_certificate_exception));
			}

			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded;charset=UTF-8");
			// The reply may come back compressed; it is unwrapped once the response headers are
			// read.
			conn.setRequestProperty("Accept-Encoding", "gzip");
			conn.setRequestProperty("User-Agent", "IDriveOnline-Android("
					+ Utility.getVersionName(context) + ")");
			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);

			final DataOutputStream output = new DataOutputStream(conn
					.getOutputStream());
			// writeBytes keeps only the low byte of each char, which holds here because the
			// URL-encoded body is plain ASCII.
			output.writeBytes(inputLine1);
			output.flush();
			output.close();

			result = conn.getInputStream();
			final String encoding = conn.getContentEncoding();
			if (encoding != null && encoding.equalsIgnoreCase("gzip"))
			{
				result = new GZIPInputStream(result);
			}
		}
		catch (IOException aEx)
		{
			// A null message is replaced so that getDeviceList's contains() checks always have
			// text to test.
			String error = aEx.getMessage();

			if (error != null)
			{
				throw new IOException(error);
			}
			else
			{
				throw new IOException(context.getResources().getString(
						R.string.server_error_connection_msg));
			}
		}

		return result;
	}

	/**
	 * This function parses the response from server and stores it in a var for
	 * later calls.
	 * 
	 * @return this function return the parsed value to the calling function
	 */
	private String parseResponse_Devicelist(String response)
	{

		try
		{
			// Expects either {"devices": {id: {...}, ...}} or {"res": "FAIL", "desc": "..."}.
			JSONObject jsonObject = new JSONObject(response);
			ArrayList<Hashtable<String, String>> deviceListValues = new ArrayList<Hashtable<String, String>>();

			String name = "";
			String type = "";
			String backupTime = "";
			String refFolder = "";
			String identifier = "";

			String fbStatus = "";

			Utility.getDeviceID(context);

			if (jsonObject.has("devices"))
			{
				// getJSONObject requires "devices" to be an object keyed by device ID, not an
				// array.
				JSONObject deviceValues = jsonObject
						.getJSONObject("devices");
				// Re-wraps only the devices node, so the stored preference omits any other
				// top-level fields.
				JSONObject json = new JSONObject();
				json.put("devices", deviceValues);

				// Saved before the entries are read, so it is kept even if a later entry fails to
				// parse.
				storeDeviceListInPreferences(json.toString());

				// names() returns null for an empty object; the loop is then skipped, an empty
				// list is published and "SUCCESS" is returned.
				JSONArray deviceIds = deviceValues.names();

				for (int index = 0; deviceIds != null && index < deviceIds.length(); index++)
				{
					Hashtable<String, String> table = new Hashtable<String, String>();

					JSONObject currentDevice = deviceValues
							.getJSONObject(deviceIds.getString(index));

					// All four keys are mandatory; a missing one throws JSONException, which
					// abandons the whole list and yields "".
					name = currentDevice.getString("Name");
					type = currentDevice.getString("Type");
					refFolder = currentDevice.getString("ReferencingFolder");
					identifier = currentDevice.getString("Identifier");

					// Reset for each device so that a value from the previous entry cannot carry
					// over.
					backupTime = "";
					if (type.equalsIgnoreCase("INSTAGRAM"))
					{
						if (currentDevice.has("BackupTime"))
						{
							backupTime = currentDevice.getString("BackupTime");
						}
					}

					if (type.equalsIgnoreCase("FACEBOOK"))
					{
						if (currentDevice.has("BackupTime"))
						{
							backupTime = currentDevice.getString("BackupTime");
						}
					}

					fbStatus = "";
					if (type.equalsIgnoreCase("FACEBOOK"))
					{
						if (currentDevice.has("FBStatus"))
						{
							fbStatus = currentDevice.getString("FBStatus");
						}
					}

					table.put("Name", name);
					table.put("Type", type);
					table.put("ReferencingFolder", refFolder);
					table.put("Identifier", identifier);

					// FACEBOOK entries get BackupTime and FBStatus, INSTAGRAM entries get
					// BackupTime only, and other types keep just the four base keys; absent values
					// are stored as "".
					if (type.equalsIgnoreCase("FACEBOOK"))
					{
						table.put("BackupTime", backupTime);
						table.put("FBStatus", fbStatus);
					}
					if (type.equalsIgnoreCase("INSTAGRAM"))
						table.put("BackupTime", backupTime);

					deviceListValues.add(table);

				}
				// Publishes the list only after every entry parsed.
				DeviceList.setDeviceList(deviceListValues);

				return "SUCCESS";
			}
			else if (jsonObject.has("res")
					&& jsonObject.getString("res").equalsIgnoreCase("FAIL"))
			{
				return jsonObject.getString("desc");
			}
			else
				return "";

		}
		catch (JSONException e)
		{
			// Parse failures fall through to return "", which getDeviceList passes back unchanged.
			e.printStackTrace();
		}
		return "";

	}

	/**
	 * This function will store the deviceList details in a shared preference in
	 * string format
	 * 
	 * @param jsonObject
	 *            json string of the device list details
	 */
	private void storeDeviceListInPreferences(String jsonObject)
	{
		editor.putString("devicelist", jsonObject);
		// commit writes synchronously and its boolean result is ignored.
		editor.commit();
	}
}
