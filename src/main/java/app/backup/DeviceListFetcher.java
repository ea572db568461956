/*
 * Fetches the account's registered devices from the server, caches them and returns a status
 * string. loadDeviceList reads credentials and server settings from app preferences and resolves
 * the server address first if none is stored. postDeviceRequest then sends this phone's details
 * with the credentials over HTTPS and returns the reply stream. parseDeviceList turns the JSON
 * reply into string maps for DeviceListCache and also stores the raw devices object in preferences
 * under devicelist. When the reply reports an invalid server address, the address is refreshed and
 * the load repeated once, guarded by retryingLoad.
 */
package app.backup;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.dordero.android.ibackup.activity.DeviceListCache;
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

public class DeviceListFetcher {

	SharedPreferences prefs = null;
	SharedPreferences.Editor prefsEditor = null;
	Context context = null;
	boolean forceRefresh = false;
	/**
	 * Set only while loadDeviceList calls itself after an address refresh, so a second
	 * invalid-address reply is returned instead of being retried again.
	 */
	private boolean retryingLoad = false;

	public DeviceListFetcher(Context ctx, boolean forceFresh) {
		context = ctx;
		prefs = AppPreferences.getPreferences();
		prefsEditor = prefs.edit();
		forceRefresh = forceFresh;
	}

    /**
     * Posts the credentials, the phone's model and identifier, and fixed feature flags as a
     * URL-encoded form. It returns the reply stream, gzip-decoded when the server marks it so, and
     * the caller closes it.
     */
    private InputStream postDeviceRequest(String url, String uid, String pwd,
                                          String pvtkey,String servername)
            throws IOException {
        InputStream inputStream = null;
        String model = Build.MODEL;
        // The same identifier is sent as both Identifier and Vendor_Id.
        String deviceid=Utility.getPhoneState(context);
        try {

            String postParams = "username=" + URLEncoder.encode(uid, "UTF-8")
                    + "&password=" + URLEncoder.encode(pwd, "UTF-8")
                    + "&ibackupServerAddress="
                    + URLEncoder.encode(servername, "UTF-8")
                    + "&Name=" + URLEncoder.encode(model, "UTF-8")
                    + "&Type=" + URLEncoder.encode("android", "UTF-8")
                    + "&Identifier=" + URLEncoder.encode(deviceid, "UTF-8")
                    + "&Vendor_Id=" + URLEncoder.encode(deviceid, "UTF-8")
                    + "&calendar=" + URLEncoder.encode("yes", "UTF-8")
                    + "&android_folders=" + URLEncoder.encode("yes", "UTF-8");

            // Unlike the folder request, pvtkey is always present here and is empty when the
            // account has no private key; json=yes asks for a JSON reply.
            if(pvtkey!=null && !pvtkey.equals("")){
                postParams+="&pvtkey=" + URLEncoder.encode(pvtkey, "UTF-8");
            }else{
                postParams+="&pvtkey="+URLEncoder.encode("", "UTF-8");
            }

	        postParams+="&json=yes";
	        URL obj = new URL(url);
			HttpsURLConnection con = (HttpsURLConnection) obj.openConnection();
			try{
				con.setSSLSocketFactory(Utility.createPingSocketFactory(context.getApplicationContext()));
			} catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | KeyManagementException certException) {
				throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			}
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded;charset=UTF-8");
            con.setRequestProperty("Accept-Encoding", "gzip");
            con.setRequestProperty("User-Agent","IBackup-Android("+Utility.getVersionName(context)+")");
            con.setUseCaches(false);
            con.setDoInput(true);
            con.setDoOutput(true);
            DataOutputStream wr = new DataOutputStream(con.getOutputStream());
            wr.writeBytes(postParams);
            wr.flush();
            wr.close();

            inputStream = con.getInputStream();

            String contentEncoding = con.getContentEncoding();
            if (contentEncoding != null
                    && contentEncoding.equalsIgnoreCase("gzip")) {
                inputStream = new GZIPInputStream(inputStream);
            }
            return inputStream;
        }
        catch (IOException e) {
            String msg = e.getMessage();
            if (msg != null) {
                throw new IOException(msg);
            }
            throw new IOException(context.getResources().getString(R.string.server_error_connection_msg));
        }

	}

	/**
	 * Returns "SUCCESS" after caching the devices, the server's desc text when res is FAIL, and an
	 * empty string for any other reply or for malformed JSON.
	 */
	private String parseDeviceList(String data) {

		try {

			JSONObject jRootObject = new JSONObject(data);
			ArrayList<Hashtable<String, String>> deviceList = new ArrayList<Hashtable<String, String>>();
			Utility.getPhoneState(context);
			if (jRootObject.has("devices")) {
				JSONObject jObject = jRootObject.getJSONObject("devices");

				// The devices object is wrapped back into a root with a devices key and saved
				// before the entries are read. The saved copy is therefore written even if a later
				// entry fails to parse, in which case DeviceListCache is left unchanged.
				JSONObject rootNode=new JSONObject();
				rootNode.put("devices", jObject);
				saveDeviceList(rootNode.toString());
				JSONArray names = jObject.names();

				for (int jIndex = 0; names != null && jIndex < names.length(); jIndex++) {
					Hashtable<String, String> device = new Hashtable<String, String>();
					JSONObject temp = jObject.getJSONObject(names
							.getString(jIndex));

					// Name, Type, ReferencingFolder and Identifier are required; getString throws
					// on any missing one, aborting the whole parse to the empty-string result.
					String devicename = temp.getString("Name");
					String devicetype = temp.getString("Type");
					String refFolder = temp.getString("ReferencingFolder");
					String deviceId = temp.getString("Identifier");
					// BackupTime is read only for INSTAGRAM and FACEBOOK entries, and FBStatus
					// only for FACEBOOK. Absent values stay empty strings, so those types always
					// carry their keys while other types never do.
					String btime="";
					String btime_FB="";
					if(devicetype.equalsIgnoreCase("INSTAGRAM"))
					{
						if(!temp.has("BackupTime"))
						{

						}
						else
						{
							btime=temp.getString("BackupTime");
						}
					}
					if(devicetype.equalsIgnoreCase("FACEBOOK"))
					{
						if(!temp.has("BackupTime"))
						{

						}
						else
						{
							btime_FB=temp.getString("BackupTime");
						}
					}
					String fbStatus="";
					if(devicetype.equalsIgnoreCase("FACEBOOK"))
					{
						if(temp.has("FBStatus"))
						{
							fbStatus=temp.getString("FBStatus");
						}
					}

					device.put("Name", devicename);
					device.put("Type", devicetype);
					device.put("ReferencingFolder", refFolder);
					device.put("Identifier", deviceId);
					if(devicetype.equalsIgnoreCase("FACEBOOK"))
					{
						device.put("BackupTime", btime_FB);
						device.put("FBStatus", fbStatus);
					}
					if(devicetype.equalsIgnoreCase("INSTAGRAM"))
					{
						device.put("BackupTime", btime);
					}
				
	
				deviceList.add(device);
				}
				DeviceListCache.setDevices(deviceList);
				return "SUCCESS";
			}
			else if (jRootObject.has("res")) {
				String status = jRootObject.getString("res");
				if (status.equalsIgnoreCase("FAIL")) {
					String message = jRootObject.getString("desc");
					return message;
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return "";
	}
    private void saveDeviceList(String data) {
        prefsEditor.putString("devicelist", data);
        prefsEditor.commit();
    }

	/**
	 * Returns the same statuses as parseDeviceList, or a localized error text when the address
	 * lookup, the connection or the reading fails.
	 */
	public String loadDeviceList() {

		String servername = prefs.getString("servername","");
		String uid = prefs.getString("username", "");
		String pwd = prefs.getString("password", "");

		String pvtkey=prefs.getString("encpassword", "");
		prefs.getString("servername", "");
		// A stored private key is decrypted before being sent; an empty value is sent as an empty
		// pvtkey.
		if(!pvtkey.equalsIgnoreCase("")){
			pvtkey=Utility.decryptPassword(context, pvtkey);
		}

		// With no stored server name, the address is looked up first and re-read from preferences;
		// a failed lookup ends the load with ERROR_NO_RESPONSE.
		if (servername.equalsIgnoreCase("")) {
			String status = AccountLoginHelper.fetchServerAddress(uid, pwd,context);
			if (status.equalsIgnoreCase("SUCCESS")) {
				servername = prefs.getString("servername", servername);
			} else
				return context.getResources().getString(R.string.ERROR_NO_RESPONSE);
		}
		// The request goes to the host stored under user_location, while servername travels as a
		// form field.
		String adminurl = "https://" + prefs.getString("user_location", "")
				+ "/newibackup/appjsp/IBDeviceListNew.jsp";
		InputStream inputStream = null;
		ByteArrayOutputStream outstream = null;
		try {

			inputStream = postDeviceRequest(adminurl, uid, pwd, pvtkey,servername);
			outstream = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int len = 0;
			while ((len = inputStream.read(buffer)) >= 0)
				outstream.write(buffer, 0, len);
			byte[] data = outstream.toByteArray();
			String xmlData = new String(data, "UTF-8");

			// Only a fully empty body counts as no response; whitespace goes on to the JSON
			// parser, which then yields an empty status.
			if (xmlData.equals("")) {
				return context.getResources().getString(R.string.ERROR_NO_RESPONSE);
			} else {
				String status=parseDeviceList(xmlData);
				// After a successful address refresh, the load is repeated once and its status is
				// returned.
				if(!retryingLoad && !status.equalsIgnoreCase("SUCCESS") && status.contains("INVALID SERVER ADDRESS")){
					String addressStatus = AccountLoginHelper.fetchServerAddress(uid, pwd, context);
					if (addressStatus.equalsIgnoreCase("SUCCESS")) {
						retryingLoad = true;
						try {
							return loadDeviceList();
						} finally {
							// Clearing the flag in finally lets a later, separate load retry
							// again, even if the nested load throws.
							retryingLoad = false;
						}
					}else
						return context.getResources().getString(R.string.ERROR_NO_RESPONSE);
				}
				return status;
			}

		} catch (IOException ie) {
			String msg = ie.getMessage();
			// Connection errors are classified by message text. A refused connection means account
			// maintenance, the server_error_no_network text means no internet, and anything else
			// gives a generic connection error.
			if(msg.contains("Connection refused"))
				return "ACCOUNT IS UNDER MAINTENANCE";
			else if(msg.contains(context.getResources().getString(R.string.server_error_no_network)))
				return context.getResources().getString(R.string.NO_INTERNET_CONNECTION);
			return context.getResources().getString(R.string.server_error_connection_msg);
		} catch (Exception e) {
			return context.getResources().getString(R.string.ERROR_EXCEPTION);
		}

		finally{

            try{
                inputStream.close();
            }catch(Exception ex){

            }
        }
	}

}
