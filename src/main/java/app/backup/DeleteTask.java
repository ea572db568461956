/*
 * Deletes files or folders on the backup server in the background and collects the paths the
 * server confirms as deleted. doInBackground passes the path array to deleteFileFolder.
 * deleteFileFolder reads credentials and the server name from shared preferences, posts them
 * through OpenHttpConnectionForDeleteFile, and parses the XML reply. A status or error text is
 * kept for getResult, and onPostExecute hands the confirmed paths to the StringListCallback. A
 * task built with a non-empty sync flag also clears MD5 table rows for each confirmed path.
 */
package app.backup;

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
import java.util.Hashtable;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;

public class DeleteTask extends AsyncTask<String[], Void, Void> {
	StringListCallback deleteInterface;
	Context mContext;
	private String strResult = "";
	/**
	 * Stays empty for a plain delete. Any other value, set by the three-argument constructor,
	 * turns on MD5 table cleanup for confirmed paths.
	 */
	String is_fromSync="";

	public DeleteTask(Context con, StringListCallback activity) {
		this.deleteInterface = activity;
		mContext = con;
	}
	
	public DeleteTask(Context con, StringListCallback activity,String fromSync) {
		this.deleteInterface = activity;
		mContext = con;
		is_fromSync= fromSync;
	}

	/**
	 * Empty until doInBackground assigns it, so read it only after the task has finished.
	 */
	public String getResult() {
		return strResult;
	}
	
	/**
	 * Filled on the background thread and passed to the callback afterwards; it stays empty if the
	 * request fails before any item is parsed.
	 */
	private ArrayList<String> fileToDelete = new ArrayList<String>();

	protected void onPreExecute() {

	}
	@Override
	protected Void doInBackground(String[]... params) {
		// Only the first array is used. Every element is sent as a path, and element 0 also serves
		// as the fallback username.
		String[] files = params[0];
		strResult = deleteFileFolder(files);
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
			notifyActivityTaskCompleted();

	}

	void notifyActivityTaskCompleted() {
			if (null != deleteInterface) {
				deleteInterface.onListReady(fileToDelete);
			}
	}

	private String deleteFileFolder(String[] files) {
		InputStream inputStream = null;
		String serverName = "";
		String result = "";

		String username = files[0];
		SharedPreferences prefs = mContext.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);

		// A stored username replaces files[0], which is used only when the preference is absent.
		username = prefs.getString("username", username);
		String password = prefs.getString("password", "");

		String privateKey = prefs.getString("encpassword", "");
		// Only a non-empty stored key is decrypted; an empty one stays empty, so the request omits
		// pvtkey.
		if(privateKey!=null && !privateKey.equalsIgnoreCase("")) {
			privateKey = Utility.decryptPassword(mContext.getApplicationContext(),privateKey);
		}
		serverName = prefs.getString("servername", "");
		String urlString = "https://" + serverName + "/sc/evs/deleteFile";
		ByteArrayOutputStream bai = null;
		try {

			inputStream = OpenHttpConnectionForDeleteFile(urlString, username,
					password, files,privateKey);
			bai = new ByteArrayOutputStream();
			byte[] data = new byte[8192];
			int len = 0;
			while ((len = inputStream.read(data)) >= 0) {
				bai.write(data, 0, len);
			}
			String s = new String(bai.toByteArray(), "UTF-8");
			// A blank body is reported as no reply instead of being handed to the parser.
			if (s.trim().equals("")) {
				result = "Server not responding";
			} else {
				XmlResponseHandler parser = new XmlResponseHandler(8, mContext);
				parser.parseString(s);

				String totalResult = parser.getResult();
				if (totalResult.equalsIgnoreCase("FAIL")
						|| totalResult.equalsIgnoreCase("ERROR")) {
					totalResult = parser.getErrorMessage();
					result = totalResult;

				} else {
					ArrayList<Hashtable<String, String>> totalList = parser
							.getItems();

					// Item 0 carries the overall message, and if it is not SUCCESS the loop stops
					// with no paths collected. Each later item reports one path with its own
					// result, and only SUCCESS entries are recorded.
					for (int i = 0; i < totalList.size(); i++) {
						Hashtable<String, String> hash = totalList.get(i);

						if (i == 0) {
							String message = hash.get("message");
							if (!message.equalsIgnoreCase("SUCCESS")) {
								break;
							}
						} else {
							String deleteResult = hash.get("result");
							if (deleteResult.equalsIgnoreCase("SUCCESS")) {
								String path = hash.get("path");
								fileToDelete.add(path);
								
								 /* when called from sync, clear the MD5 table entries of the deleted path.*/
									String filename =  path.substring(path.lastIndexOf("/")+1);
									// For "/docs/a.txt" this gives "/docs", and for "/docs/sub/"
									// it gives "/docs/sub". A path with no "/" makes substring
									// throw, and the generic catch below reports an operation
									// failure.
									String folderpath =  path.substring(0, path.lastIndexOf("/"));
									if(folderpath.equalsIgnoreCase("")){
										folderpath="";
									}
									if( ! "".equalsIgnoreCase(is_fromSync)) {
									
									// A trailing slash marks a folder, whose rows are removed by
									// folder path. A file's row is removed by its full path, and
									// then get_filepath_checksumMD5table is called.
									if(path.endsWith("/")){
										com.dordero.android.ibackup.activity.util.Utility.deleteMd5Table_folderpath(mContext, folderpath);
									}else{
										com.dordero.android.ibackup.activity.util.Utility.deleteMd5Table(mContext, path);
										com.dordero.android.ibackup.activity.util.Utility.get_filepath_checksumMD5table(mContext);
									}
									
								}
							}
						}
					}

					// Also reached when item 0 was not SUCCESS, so the parser's overall result is
					// returned even when no path was recorded.
					result = totalResult;

				}

			}

		} catch (ClientProtocolException e) {
			// ClientProtocolException extends IOException, so it has to be caught before the
			// IOException branch to get this text.
			result = "Protocol not working(401 Unauthorised.) ";

		} catch (IOException e) {
			String certMessage = mContext.getApplicationContext().getResources().getString(R.string.client_certificate_exception);
			// Socket factory failures arrive as an IOException carrying the certificate resource
			// text, and that text is kept. Every other I/O failure is reported as no connection.
			result = certMessage.equals(e.getMessage()) ? certMessage : "No Internet Connection";

		} catch (Exception e) {
			result = "Operation failed.Try again.";
		} finally {
			// Either stream is still null if the request failed early; the resulting exception is
			// swallowed, as is any close error.
			try {
				inputStream.close();
			} catch (Exception e) {
			}
			try {
				bai.close();
			} catch (Exception e) {
			}
		}
		return result;

	}

	/**
	 * For files {"/a", "/b c"}, the form body ends with "&p=%2Fa&p=%2Fb+c": one p per path, in
	 * array order.
	 */
	private InputStream OpenHttpConnectionForDeleteFile(String urlString,
			String username, String password, String[] files,String privateKey)
			throws IOException {
		try {
			StringBuilder msg = new StringBuilder();
			msg.append("uid=").append(URLEncoder.encode(username,"UTF-8"));
			msg.append("&pwd=").append(URLEncoder.encode(password,"UTF-8"));
			for (int i = 0; i < files.length; i++) {
				msg.append("&p=").append(URLEncoder.encode(files[i],"UTF-8"));
			}
			if(!privateKey.equals("")){
				msg.append("&pvtkey=").append(URLEncoder.encode(privateKey,"UTF-8"));
			}
			URL url = new URL(urlString);
			String paramsValues = "";

			HttpsURLConnection httpConn = null;
			httpConn = (HttpsURLConnection) url.openConnection();
				try {
					// Each setup failure becomes an IOException with the certificate resource
					// text, so the caller can tell it apart from network errors.
					httpConn.setSSLSocketFactory(Utility
							.createPingSocketFactory(mContext.getApplicationContext()));
				} catch (CertificateException e) {
					throw new IOException(mContext.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
				} catch (NoSuchAlgorithmException e) {
					throw new IOException(mContext.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
				} catch (KeyStoreException e) {
					throw new IOException(mContext.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
				} catch (KeyManagementException e) {
					throw new IOException(mContext.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
				}
			httpConn.setRequestMethod("POST");
			httpConn.setRequestProperty("Accept-Encoding", "gzip");
			httpConn.setUseCaches(false);
			httpConn.setDoInput(true);
			httpConn.setDoOutput(true);
			paramsValues = msg.toString();
			DataOutputStream dos = new DataOutputStream(
					httpConn.getOutputStream());
			dos.writeBytes(paramsValues);
			dos.flush();
			dos.close();
			// Get Response
			InputStream download = httpConn.getInputStream();

			// gzip is only requested. The stream is unwrapped only when the reply's
			// Content-Encoding is gzip, compared case-insensitively.
			String contentType = httpConn.getContentEncoding();
			if (contentType != null) {
				if (contentType.equalsIgnoreCase("gzip")) {
					return new GZIPInputStream(download);
				} else {
					return download;
				}
			} else {
				return download;
			}

		} catch (ClientProtocolException e) {
			throw new ClientProtocolException(e.getMessage());
		} catch (IOException ex) {
			throw ex;
		}

	}

}
