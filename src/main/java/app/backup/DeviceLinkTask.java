/*
 * Posts the saved account credentials with this device's id, name, type and app type to a link or
 * unlink endpoint, then hands a status string to a ShareCallback2. run calls sendLinkRequest. That
 * method reads the username and password from AppPreferences, picks the endpoint from the link
 * flag and calls postRequest for the HTTPS exchange. postRequest returns the response stream, and
 * sendLinkRequest reads it, parses it as JSON and starts or ends the application session on
 * success. Failures inside sendLinkRequest become message strings rather than exceptions.
 */
package app.backup;

import android.content.Context;
import android.content.SharedPreferences;

import com.dordero.android.ibackup.activity.R;
import com.dordero.android.ibackup.activity.util.IBackupApplication;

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
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONObject;

public class DeviceLinkTask implements Runnable {

	/**
	 * Receives the outcome from run; notifyListener is passed through to it unchanged.
	 */
	ShareCallback2 listener;

	private String deviceId;

	private String deviceName;

	private boolean notifyListener;

	/**
	 * True posts to the link page and starts a session on success; false posts to the unlink page
	 * and ends it.
	 */
	private boolean link;
	String result = "";

	private String deviceType = "";

	private String appType = "";

	private Context context;

	public DeviceLinkTask(final Context context, String deviceId, String userName,
			boolean notifyGroupManager,
			ShareCallback2 listener, String deviceType, boolean link, String appType) {
		this.context = context;
		this.deviceId = deviceId;
		this.deviceName = userName;
		this.listener = listener;
		this.notifyListener = notifyGroupManager;
		this.link = link;
		this.deviceType = deviceType;
		this.appType = appType;
	}

	/**
	 * Returns the open response stream, which the caller must read and close. Failures while
	 * setting up the certificate become an IOException carrying the localized
	 * client_certificate_exception text; other I/O errors propagate as they are.
	 */
	private InputStream postRequest(String requestURI, String userName, String password,
			String deviceId, String deviceType, String appType)
			throws ClientProtocolException, IOException {
		InputStream response = null;
		try {
			userName = URLEncoder.encode(userName, "UTF-8");
			password = URLEncoder.encode(password, "UTF-8");
			deviceId = URLEncoder.encode(deviceId, "UTF-8");
			deviceType = URLEncoder.encode(deviceType, "UTF-8");
			appType = URLEncoder.encode(appType, "UTF-8");
			// Every value is URL-encoded into a form body, and the name the caller gave for the
			// device is sent as device_name.
			String requestParameter = "username=" + userName +
					"&password=" + password +
					"&device_name=" + URLEncoder.encode(deviceName, "UTF-8") +
					"&device_id=" + deviceId +
					"&device_type=" + deviceType +
					"&app_type=" + appType;

			URL urlString = new URL(requestURI);

			HttpsURLConnection conn = (HttpsURLConnection) urlString
					.openConnection();
			try {
				// All four setup exceptions map to one message, so sendLinkRequest can tell a
				// certificate problem from a network failure by comparing the text.
				conn.setSSLSocketFactory(Utility.createPingSocketFactory(context
						.getApplicationContext()));
			} catch (CertificateException e) {
				throw new IOException(context.getApplicationContext().getResources()
						.getString(R.string.client_certificate_exception));
			} catch (NoSuchAlgorithmException e) {
				throw new IOException(context.getApplicationContext().getResources()
						.getString(R.string.client_certificate_exception));
			} catch (KeyStoreException e) {
				throw new IOException(context.getApplicationContext().getResources()
						.getString(R.string.client_certificate_exception));
			} catch (KeyManagementException e) {
				throw new IOException(context.getApplicationContext().getResources()
						.getString(R.string.client_certificate_exception));
			}
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Accept-Encoding", "gzip");
			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);

			// The body must be written before getInputStream, which sends the request and throws
			// IOException for an HTTP error status.
			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			out.writeBytes(requestParameter);
			out.flush();
			out.close();

			InputStream errorStream = conn.getInputStream();
			String encoding = conn.getContentEncoding();
			// Gzip was requested above, so a gzip Content-Encoding (any case) is unwrapped here;
			// any other encoding is returned raw.
			if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
				response = new GZIPInputStream(errorStream);
			} else {
				response = errorStream;
			}

			return response;
		} catch (ClientProtocolException e) {
			throw new ClientProtocolException(e.getMessage());
		} catch (IOException e) {
			throw e;
		}
	}

	/**
	 * Returns "SUCCESS" or a user-facing message. Credentials default to empty strings when none
	 * are saved, and are still sent.
	 */
	String sendLinkRequest(Boolean link) {
		SharedPreferences preferences = AppPreferences.getPreferences();
		String userName = preferences.getString("username", "");
		String password = preferences.getString("password", "");
		String returnValue = "SUCCESS";
		String operation = "";
		if (link) {
			operation = "https://app.cloudvault.example/appjsp/deviceLink.jsp";
		} else {
			operation = "https://app.cloudvault.example/appjsp/deviceUnlink.jsp";
		}
		try {
			String requestURI = operation;
			InputStream response = postRequest(requestURI, userName, password, deviceId, deviceType,
					appType);

			ByteArrayOutputStream out = null;

			try {
				out = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int len = 0;
				while ((len = response.read(buffer)) >= 0) {
					out.write(buffer, 0, len);
				}

				byte[] ff = out.toByteArray();
				String result = new String(ff, "UTF-8");
				if (result.trim().equals("")) {
					returnValue = "Server not responding";
				} else {

					JSONObject jobj = new JSONObject(result);
					// "SUCCESS" in any case counts as success; otherwise the desc field is
					// returned. A missing key or invalid JSON throws JSONException, which the
					// generic catch turns into "Operation failed.Try again.".
					if (jobj.getString("message").equalsIgnoreCase("SUCCESS")) {
						returnValue = "SUCCESS";
						if (link) {
							IBackupApplication.startSession();
						} else {
							IBackupApplication.endSession();
						}
					} else {
						returnValue = jobj.getString("desc");

					}
				}

			} catch (ClientProtocolException e) {
				returnValue = "Protocol not working(401 Unauthorised.) ";
			} catch (IOException e) {

				returnValue = "No Internet Connection";
			} catch (Exception e) {
				returnValue = "Operation failed.Try again.";
			} finally {

				// Close errors are swallowed so they cannot replace the message already chosen.
				try {
					response.close();
				} catch (Exception e) {
				}
				try {
					if (out != null) {
						out.close();
					}
				} catch (Exception e) {
				}

			}

		} catch (ClientProtocolException e) {
			returnValue = "Protocol not working(401 Unauthorised.) ";
		} catch (IOException e) {

			// Example: if the socket factory threw KeyStoreException, the message equals this
			// string and is returned as is; an unreachable host gives a different message and
			// becomes "No Internet Connection".
			String certMessage = context.getApplicationContext().getResources()
					.getString(R.string.client_certificate_exception);
			returnValue = certMessage.equals(e.getMessage()) ? certMessage : "No Internet Connection";
		} catch (Exception e) {
			returnValue = "Operation failed.Try again.";
		}
		return returnValue;
	}

	/**
	 * Does blocking network I/O, so it must run on a worker thread because Android rejects network
	 * calls on the main thread. onShareFailed receives every outcome, including "SUCCESS", on that
	 * thread.
	 */
	public void run() {
		result = sendLinkRequest(link);
		listener.onShareFailed(deviceId, result, notifyListener);
	}

}
