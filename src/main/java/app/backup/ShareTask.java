/*
 * Runs a share request off the UI thread: doInBackground calls requestShare, which reads
 * credentials and the server host from AppPreferences and has openShareStream POST them over HTTPS
 * with one PATHS value per item in ArrayListContainer.getFilesForShare(). requestShare parses the
 * reply with XmlResponseHandler, splits the returned links into label/link pairs in entries,
 * writes each link back onto the matching ShareInfo, and stores "SUCCESS" or a user-facing error
 * text in status. onPostExecute hands entries to the ShareResultListener, and the getters expose
 * status, the last link, location and the first item's path and type.
 */
package app.backup;

import com.dordero.android.ibackup.activity.util.ArrayListContainer;
import com.dordero.android.ibackup.activity.util.ShareInfo;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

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
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;

import callback.ShareResultListener;

public class ShareTask extends AsyncTask<String, Void, Void> {
	/**
	 * Set during doInBackground and meant to be read through the getters after the task completes.
	 */
	String status, shareUrl,location;
	/**
	 * Alternating label and link strings, two slots per link group, so groups skipped as empty
	 * leave null slots at the end; stays null unless the server answered SUCCESS.
	 */
	String[] entries;
	String itemType, itemName;
	Context context;
	ShareResultListener listener;
	List<String[]> rows = new ArrayList<String[]>();

	public ShareTask(Context context, ShareResultListener listener) {
		this.context = context;
		this.listener = listener;
	}

	private InputStream openShareStream(String shareUrl, String userName,
			String password, String noHpcp, String sharePassword, String dirname)
			throws IOException {
		InputStream responseStream;
		String postData;

		HttpsURLConnection connection = null;

		try {

			StringBuilder sb = new StringBuilder();
			// Each value is URL-encoded as UTF-8 so the body is a valid form-encoded string.
			sb.append("USERNAME=" + URLEncoder.encode(userName, "UTF-8"));
			sb.append("&PASSWORD=" + URLEncoder.encode(password, "UTF-8"));
			sb.append("&PPASSWORD=" + URLEncoder.encode(sharePassword, "UTF-8"));
			sb.append("&NEWFILE=" + URLEncoder.encode(noHpcp, "UTF-8"));
			sb.append("&NEW=" + URLEncoder.encode("YES", "UTF-8"));
			sb.append("&HID=" + URLEncoder.encode("0", "UTF-8"));
			String entryPath;
			// One PATHS parameter per queued item; folders get a trailing "/" so "docs" is sent as
			// "docs/".
			for (ShareInfo item : ArrayListContainer.getFilesForShare()) {
				entryPath = item.filePath;				
				if(item.fileType.equalsIgnoreCase("folder")){
					entryPath+="/";
				}
				sb.append("&PATHS=" + URLEncoder.encode(entryPath, "UTF-8"));
			}
			postData = sb.toString();

			URL url = new URL(shareUrl);
			connection = (HttpsURLConnection) url.openConnection();
			try {
				connection
						.setSSLSocketFactory(Utility
								.createPingSocketFactory(context
										.getApplicationContext()));
			} catch (CertificateException e) {
				// All four SSL setup failures become an IOException carrying the client
				// certificate text, which requestShare later detects with contains() to pick its
				// message.
				throw new IOException(context.getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception));
			} catch (NoSuchAlgorithmException e) {
				throw new IOException(context.getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception));
			} catch (KeyStoreException e) {
				throw new IOException(context.getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception));
			} catch (KeyManagementException e) {
				throw new IOException(context.getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception));
			}
			connection.setRequestMethod("POST");
			// Gzip is only requested; the response is unwrapped below only if the server reports
			// gzip encoding.
			connection.setRequestProperty("Accept-Encoding", "gzip");
			connection.setUseCaches(false);
			connection.setDoInput(true);
			connection.setDoOutput(true);

			// Starts writing the request Output Stream
			DataOutputStream wr = new DataOutputStream(
					connection.getOutputStream());
			wr.writeBytes(postData);
			wr.flush();
			wr.close();

			// On success the connection is left open because the caller still reads this stream.
			responseStream = connection.getInputStream();
			String contentEncoding = connection.getContentEncoding();
			if (contentEncoding != null
					&& contentEncoding.equalsIgnoreCase("gzip")) {

				responseStream = new GZIPInputStream(responseStream);
			}
		} catch (ClientProtocolException e) {
			// ClientProtocolException is a subclass of IOException, so this catch must come before
			// the IOException one or it would be logged and rewrapped as a plain IOException.
			throw new ClientProtocolException(e.getMessage());
		} catch (IOException e) {
			String message = e.getMessage();
			Logger.log(context,
					"ShareTask -> Exception in open connection : error = "
							+ message
							+ " stack trace = "
							+ Utility.getStackTraceString(e));
			// Only failing paths disconnect, since no stream is returned to the caller.
			if (connection != null)
				connection.disconnect();
			// A null message falls back to the generic connection error resource.
			if (message != null) {
				throw new IOException(message);
			}
			throw new IOException(context.getResources().getString(
					R.string.server_error_connection_msg));
		}
		return responseStream;
	}

	private String requestShare(String shareUrl, String userName) {
		InputStream inputStream = null;
		ByteArrayOutputStream outputStream = null;
		int bytes;
		byte[] buffer;
		String noHpcp = "",sharedLink;
		String lastLabel="";
		// A null or empty share URL is sent as NEWFILE=NO.
		if (shareUrl == null || shareUrl.equals("")) {
			noHpcp = "NO";
		} else {
			noHpcp = shareUrl;
		}

		SharedPreferences app_preferences = AppPreferences.getPreferences();
		if (ArrayListContainer.getFilesForShare().size() > 0) {
			// location comes from the first queued item only.
			location = ArrayListContainer.getFilesForShare().get(0).is_fromSync;
		}

		// The stored "username" and "password" values fill openShareStream's userName and password
		// arguments, in that order.
		String password = app_preferences.getString("username", "");
		String userPassword = app_preferences.getString("password", "");
		String sharePassword = app_preferences.getString("dialogsharepassword",
				"");
		String instance = app_preferences.getString("user_location", "");
		// replace() changes every "app" in the string, not only the leading one.
		if (instance != null && instance.startsWith("app")) {
			instance = instance.replace("app", "www");
		}
		String postUrl = "https://"+ instance+ "/newservice/appjsp/GenerateShare_evs.jsp";
		try {

			inputStream = openShareStream(postUrl, password, userPassword,
					noHpcp, sharePassword, location);
			outputStream = new ByteArrayOutputStream();

			buffer = new byte[1024];
			// Copies the whole response until read() returns -1.
			while ((bytes = inputStream.read(buffer)) >= 0) {
				outputStream.write(buffer, 0, bytes);
			}

			byte[] str = outputStream.toByteArray();
			String json = new String(str, "UTF-8");
			// A blank body is treated as no server reply rather than parsed.
			if (json.trim().equals("")) {
				return "Server not responding";
			}

			XmlResponseHandler parserObj = new XmlResponseHandler(9, context);
			parserObj.parseString(json);
			if (parserObj.getResult().equals("SUCCESS")) {
				sharedLink = parserObj.getFileLinks();
				if (sharedLink.contains("app5.storage.example")) {
					sharedLink = sharedLink.replace("app5.storage.example",
							"www5.storage.example");
				}				
				// Groups are separated by three "<br>" tags; inside a group the text after the
				// last "<br>" is the link.
				String[] linkArr = sharedLink.split("<br><br><br>");
				entries = new String[linkArr.length*2];

				int j=0;
				for(int i=0;i<linkArr.length;i++){
					String link = linkArr[i];
					if (link != null && !link.equalsIgnoreCase("")) {
						// Keeps the text before the character that precedes the last "<br>": "abc
						// <br>L" gives label "abc".
						link = link.substring(0,link.lastIndexOf("<br>")-1);
						entries[j++] = link;
						
						sharedLink = linkArr[i];
						// Adds 4, the length of "<br>", so "abc <br>L" yields link "L".
						sharedLink = sharedLink.substring(sharedLink.lastIndexOf("<br>")+4);
						entries[j++] = sharedLink; 
						
						lastLabel = sharedLink;
						
						// The item named by this group gets the group's link.
						for(ShareInfo item: ArrayListContainer.getFilesForShare())
							if(link.equals(item.fileName))
								item.link=sharedLink;
					}					
					
						
				}
				if (ArrayListContainer.getFilesForShare().size() > 0) {
					// shareUrl keeps the link of the last non-empty group, while name and type
					// come from the first queued item.
					this.shareUrl = lastLabel;
					ShareInfo entry = ArrayListContainer.getFilesForShare().get(0);
					itemName = entry.filePath;
					itemType = entry.fileType;
				}
				return "SUCCESS";
			} else {				
				return parserObj.getErrorMessage();
			}
		} catch (ClientProtocolException e) {
			// Reached for protocol errors, which openShareStream rethrows unchanged.
			return ("Protocol not working(401 Unauthorised.) ");
		} catch (IOException e) {
			String message = e.getMessage();
			String errmsg="";
			// Distinguishes certificate setup failures by the message text openShareStream put in
			// the IOException.
			if (message != null && message
					.contains(context
							.getResources()
							.getString(R.string.client_certificate_exception))) {
				errmsg = context.getResources().getString(
						R.string.client_certificate_exception);
			} else {
				errmsg = context.getResources().getString(
						R.string.server_error_connection_msg);
			}
			return errmsg;
		} catch (Exception e) {
			return ("Operation failed.Try again.");
		} finally {
			// Any failure while closing is ignored, so the already chosen return value stands.
			try {
				inputStream.close();
				outputStream.close();
			} catch (Exception e) {

			}
		}
	}

	@Override
	protected Void doInBackground(String... params) {
		// Expects at least two params; fewer throws ArrayIndexOutOfBoundsException.
		String userName = params[0];
		String shareUrl = params[1];

		status = requestShare(userName, shareUrl);
		return null;
	}
	
	public String getItemType(){
		return itemType;
	}
	
	public String getItemName(){
		return itemName;
	}
	
	public String getResultStatus(){
		return status;
	}
	
	public String getShareUrl(){
		return shareUrl;
	}
	
	public String getLocation(){
		return location;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		if (listener != null)
			listener.onShareResult(entries);
	}

}
