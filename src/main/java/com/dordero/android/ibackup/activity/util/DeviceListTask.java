/*
 * Fetches the account's registered devices from a fixed HTTPS endpoint on a background thread and
 * hands them to a DeviceListInterface. doInBackground calls getRegisteredDevices. That method
 * reads the stored username and password from shared preferences, posts them through
 * OpenHttpConnectionForLinkUnlink, buffers the whole reply into strStatus, and lets forDeviceList
 * turn it into DeviceRow items in rowItem. The status string lands in strResult. onPostExecute
 * then marks the task completed and passes rowItem and strResult to the listener, and setActivity
 * repeats that delivery for a listener attached after completion.
 */
package com.dordero.android.ibackup.activity.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dordero.android.ibackup.activity.DeviceRow;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceListTask extends AsyncTask<String, Void, Void> {

	/**
	 * JSON keys expected on each object of the reply's contents array, plus the boolean error flag
	 * at the top level.
	 */
	public static final String TAG_NAME = "device_name";
	public static final String TAG_ERROR = "error";
	public static final String TAG_DATE = "updated_date";
	public static final String TAG_ID = "device_id";
	public static final String TAG_TYPE = "device_type";
	public static final String TAG_APP_TYPE = "app_type";
	ListView lv;
	/**
	 * Filled by forDeviceList on the background thread and read by the listener after
	 * onPostExecute; emptied if parsing fails part-way.
	 */
	ArrayList<DeviceRow> rowItem = new ArrayList<DeviceRow>();
	ArrayList<HashMap<String, String>> arr = new ArrayList<HashMap<String, String>>();
	String strStatus = null;
	JSONArray name = null;
	JSONArray id = null;
	JSONArray date = null;
	JSONArray type = null;
	ArrayAdapter<String> adpt;
	public static String LINK_MODE = "LINK_MODE";
	public static String UNLINK_MODE = "UNLINK_MODE";
	private DeviceListInterface activity;
	Context myCon;
	/**
	 * Status returned by getRegisteredDevices: SUCCESS, the server's desc text, or one of the
	 * fixed error messages.
	 */
	String strResult = "";

	/**
	 * Set only in onPostExecute, so setActivity can tell whether a late listener must be notified
	 * at once.
	 */
	private boolean completed;

	public DeviceListTask(Context context, DeviceListInterface activity) {
		super();
		
		myCon = context;
		this.activity = activity;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

	}

	@Override
	protected Void doInBackground(String... arg0) {

		strResult = getRegisteredDevices();

		return null;
	}

	/**
	 * Returns a status string rather than throwing, with every failure mapped to a fixed message;
	 * the device rows are a side effect left in rowItem.
	 */
	String getRegisteredDevices() {

		String strErrorStatus = "";
		InputStream in = null;

		ByteArrayOutputStream bytearroutstream = null;
		SharedPreferences sharedpref = myCon.getSharedPreferences(
				"IBackupPrefFile", Context.MODE_PRIVATE); // 0 - for private
															// mode
		String strJsonURL = "https://www.storage.example/appjsp/deviceList.jsp";
		// Missing preferences default to empty strings, which are still sent.
		String strUsername = sharedpref.getString("username", "");
		String strPassword = sharedpref.getString("password", "");

		try {
			in = OpenHttpConnectionForLinkUnlink(strJsonURL, strUsername,
					strPassword);

			bytearroutstream = new ByteArrayOutputStream();

			byte[] buffer = new byte[8192];
			int len = 0;

			// Copies the stream in 8192-byte chunks until read returns -1, so the full, possibly
			// gunzipped body is in memory before parsing.
			while (true) {
				len = in.read(buffer);
				if (len < 0) {
					break;
				}
				bytearroutstream.write(buffer, 0, len);
			} // end while loop

			buffer = bytearroutstream.toByteArray();

			strStatus = new String(buffer, "UTF-8");
			// A blank body, empty or whitespace only, is reported as a server failure without
			// attempting JSON parsing.
			if (strStatus.trim().equals("")) {
				strErrorStatus = "Server not responding";
			} else {
				strErrorStatus = forDeviceList("");
			}

		} catch (ClientProtocolException e) {
			strErrorStatus = "Protocol not working(401 Unauthorised.) ";
		} catch (IOException e) {
			strErrorStatus = "No Internet Connection";
		} catch (Exception ex) {
			strErrorStatus = "Operation failed.Try again.";
		} finally {
			// Each close sits in its own try, so a failure, including a null stream when the
			// connection never opened, neither replaces the status nor skips the other close.
			try {
				in.close();
			} catch (Exception e) {
			}
			// try to close the streams, ignoring any error
			try {
				bytearroutstream.close();
			} catch (Exception e) {
			}

		}

		return strErrorStatus;
	}

	/**
	 * Sends the credentials as a URL-encoded form body in a POST, so characters such as & or =
	 * cannot break the parameter string; for example a&b becomes a%26b. Any IOException is
	 * rethrown with the fixed message No Internet Connection.
	 */
	private InputStream OpenHttpConnectionForLinkUnlink(String strURL,
			String username, String password) throws IOException {

		InputStream inputStream = null;

		try {
			URL url = null;

			// encoding username and password and include it to request
			// parameter
			username = URLEncoder.encode(username, "UTF-8");
			password = URLEncoder.encode(password, "UTF-8");

			String urlParameters = "username=" + username + "&password="
					+ password;

			url = new URL(strURL);

			HttpsURLConnection trulyTrustedConn = (HttpsURLConnection) url
					.openConnection();
			// HTTP POST
			trulyTrustedConn.setRequestMethod("POST");
			// to get compressed data
			trulyTrustedConn.setRequestProperty("Accept-Encoding", "gzip");
			trulyTrustedConn.setUseCaches(false);

			trulyTrustedConn.setDoInput(true);
			trulyTrustedConn.setDoOutput(true);

			DataOutputStream wr = new DataOutputStream(
					trulyTrustedConn.getOutputStream());
			wr.writeBytes(urlParameters);
			wr.flush();
			wr.close();

			inputStream = trulyTrustedConn.getInputStream();
			// -- to handle a GZIP compressed response
			String encoding = trulyTrustedConn.getContentEncoding();
			if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
				inputStream = new GZIPInputStream(inputStream);
			}
			// -- ending of handling GZIP

		} catch (ClientProtocolException ex) {
			throw new ClientProtocolException(ex.getMessage());
		} catch (IOException ex) {
			throw new IOException("No Internet Connection");
		}

		return inputStream;
	}

	/**
	 * Ignores the incoming value of its argument and parses the strStatus field. An object with
	 * error true returns its desc text. Otherwise every contents entry must carry all five keys. A
	 * missing key or a non-JSON body falls to the catch, which clears partial rows and returns the
	 * generic failure text.
	 */
	public String forDeviceList(String result) {
		try {
			JSONObject jObj = null;

			jObj = new JSONObject(strStatus);
			boolean isError = false;
			// A missing or non-boolean error key leaves isError false, and the reply is treated as
			// a device list.
			try {
				isError = jObj.getBoolean(TAG_ERROR);
			} catch (Exception e) {

			}
			if (isError) {
				result = jObj.getString("desc");
				return result;
			}

			result = "SUCCESS";
			name = jObj.getJSONArray("contents");

			for (int i = 0; i < name.length(); i++) {
				String deviceName = name.getJSONObject(i).getString(TAG_NAME);
				String deviceId = name.getJSONObject(i).getString(TAG_ID);
				String updatedDate = name.getJSONObject(i).getString(TAG_DATE);
				String deviceType = name.getJSONObject(i).getString(TAG_TYPE);
				String appType = name.getJSONObject(i).getString(TAG_APP_TYPE);

				DeviceRow rowItems = new DeviceRow(deviceName, deviceId, updatedDate, deviceType, appType);
				rowItem.add(rowItems);
			}

		} catch (JSONException e) {
			e.printStackTrace();
			rowItem.clear();
			result = "Operation failed.Try again.";
		}
		return result;

	}

	/**
	 * Lets a recreated screen reattach; if the task already finished, the stored rows and status
	 * are delivered immediately instead of waiting for onPostExecute.
	 */
	public void setActivity(DeviceListInterface activity) {
		this.activity = activity;
		if (completed) {
			notifyActivityTaskCompleted();
		}
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);

		completed = true;
		notifyActivityTaskCompleted();
	}

	private void notifyActivityTaskCompleted() {
		if (null != activity) {
			activity.DeviceListTaskCompleted(rowItem, strResult);
		}
	}

}
