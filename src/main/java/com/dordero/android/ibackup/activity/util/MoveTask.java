/*
 * Moves queued server-side files and folders into one destination folder in the background.
 * doInBackground takes the destination and calls moveFileFolder, which reads credentials from
 * shared preferences and calls OpenHttpConnectionForMoveFiles. That method builds the request from
 * the list returned by ArrayListContainer.getFilesForMove, so the list must be filled before
 * execute. The XML reply becomes a status string and, on success, per-item details. Both can be
 * read through the getters once onPostExecute has notified the MoveInterface.
 */
package com.dordero.android.ibackup.activity.util;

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
import java.util.HashMap;
import java.util.Hashtable;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;

public class MoveTask extends AsyncTask<String, Void, String> {
	MoveInterface activity;
	Context myCon;
	private String result;
	private String destinationPath;
	/**
	 * Stays null unless the server reports SUCCESS; then it holds every reply item after the
	 * first.
	 */
	private ArrayList<Hashtable<String, String>> details;

	public String getResult() {
		return result;
	}

	public String getDestinationPath() {
		return destinationPath;
	}

	public ArrayList<Hashtable<String, String>> getDetails() {
		return details;
	}

	public MoveTask(Context con, MoveInterface activity) {
		this.activity = activity;
		myCon = con;
	}

	/**
	 * Replaces the listener that onPostExecute notifies; null suppresses the notification.
	 */
	public void setActivity(MoveInterface activity) {
		this.activity = activity;
	}

	@Override
	protected String doInBackground(String... params) {
		// Only the first argument is used, and it is sent as p.
		destinationPath = params[0];
		result = moveFileFolder();
		return result;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

	}

	protected void onPostExecute(String string) {
		super.onPostExecute(string);
		if (activity != null) {
			activity.onMoveTaskCompleted();
		}
	}

	String moveFileFolder() {
		// Mode 0 is the same as Context.MODE_PRIVATE.
		SharedPreferences prefs = myCon.getSharedPreferences("IBackupPrefFile",
				0);
		String username = prefs.getString("username", "");
		String password = prefs.getString("password", "");

		String serverName = prefs.getString("servername", "");
		String ret = "";
		InputStream inputStream = null;
		ByteArrayOutputStream baos = null;
		String privateKey = prefs.getString("encpassword", "");
		// Only a non-empty stored key is decrypted; otherwise the request leaves out pvtkey.
		if(privateKey!=null && !privateKey.equalsIgnoreCase("")) {
			privateKey = Utility.getDecryptedPvtKey(myCon.getApplicationContext(),privateKey);
		}
		serverName = prefs.getString("servername", serverName);
		String urlString = "https://" + serverName + "/sc/evs/move";
		try {
			inputStream = OpenHttpConnectionForMoveFiles(urlString, username,
					password, destinationPath, privateKey);
			baos = new ByteArrayOutputStream();
			byte[] data = new byte[8192];
			int len = 0;
			while ((len = inputStream.read(data)) >= 0) {
				baos.write(data, 0, len);
			}
			String s = new String(baos.toByteArray(), "UTF-8");
			// A blank reply is reported without parsing.
			if (s.trim().equals("")) {
				ret = "Server not responding";

			} else {
				XMLParser parser = new XMLParser(8, myCon);
				parser.parseDocument(s);

				String totalResult = parser.getResponse();
				// Only SUCCESS fills details. ERROR returns the parser's error message, and any
				// other status becomes the literal "ERROR".
				if (totalResult.equalsIgnoreCase("SUCCESS")) {
					details = new ArrayList<Hashtable<String, String>>();
					ArrayList<Hashtable<String, String>> totalList = parser
							.getTotalList();
					for (int i = 0; i < totalList.size(); i++) {
						// Item 0 is the overall status entry, so only the later items are kept.
						if (i == 0) {
							// ignore
						} else {
							details.add(totalList.get(i));
						}
					}
				} else if (totalResult.equalsIgnoreCase("ERROR")) {
					totalResult = parser.getErrorMessage();
				} else {
					totalResult = "ERROR";
				}

				ret = totalResult;
			}
		} catch (ClientProtocolException e) {
			// Caught ahead of IOException, its superclass, so this branch takes precedence.
			ret = "Protocol not working(401 Unauthorised.) ";

		} catch (IOException e) {
			String certMessage = myCon.getApplicationContext().getResources().getString(R.string.client_certificate_exception);
			// OpenHttpConnectionForMoveFiles has already reduced every other I/O failure to "No
			// Internet Connection", so only the certificate text comes through as its own message.
			if (certMessage.equals(e.getMessage())) {
				ret = certMessage;
			} else {
				ret = "No Internet Connection";
			}

		} catch (Exception e) {
			ret = "Operation failed.Try again.";

		} finally {
			// The streams are null when the request failed early; the resulting exception is
			// ignored.
			try {
				inputStream.close();
			} catch (Exception e) {
			}
			try {
				baos.close();
			} catch (Exception e) {
			}

		}
		return ret;
	}

	/**
	 * Posts uid, pwd, the destination as p, an optional pvtkey and one fileFolderPaths entry per
	 * queued item. It returns the reply stream, wrapped in GZIPInputStream when the server marks
	 * it as gzip.
	 */
	private InputStream OpenHttpConnectionForMoveFiles(String urlString,
			String username, String password, String destPath, String privateKey)
			throws IOException {
		try {
			StringBuilder msg = new StringBuilder();
			URL url = new URL(urlString);
			String paramsValues = "";
			HttpsURLConnection httpConn = null;

			// A null key is treated as empty, so pvtkey is left out instead of failing on equals.
			if(privateKey==null){
				privateKey = "";
			}
			msg.append("uid=").append(URLEncoder.encode(username, "UTF-8"));
			msg.append("&pwd=").append(URLEncoder.encode(password, "UTF-8"));
			msg.append("&p=").append(URLEncoder.encode(destPath, "UTF-8"));
			if(!privateKey.equals("")){
				msg.append("&pvtkey=").append(URLEncoder.encode(privateKey, "UTF-8"));
			}
			ArrayList<HashMap<String, String>> fileList = ArrayListContainer
					.getFilesForMove();

			for (int j = 0; j < fileList.size(); j++) {
				HashMap<String, String> singleFile = fileList.get(j);
				String filePathInfo = singleFile.get("referencefolder");
				String fileNameInfo = singleFile.get("filename");
				String fileTypeInfo = singleFile.get("filetype");
				String filepath = "";
				// Joins folder and name with exactly one slash: "/docs" with "a.txt" gives
				// "/docs/a.txt", and "/" with "a.txt" gives "/a.txt". A missing referencefolder
				// throws NullPointerException, which moveFileFolder reports as an operation
				// failure.
				if (filePathInfo.endsWith("/")) {
					filepath = filePathInfo + fileNameInfo;
				} else {
					filepath = filePathInfo + "/" + fileNameInfo;
				}
				// Type "0" marks a folder and gets a trailing slash, so "/docs" with "pics"
				// becomes "/docs/pics/".
				if (fileTypeInfo.equalsIgnoreCase("0")) {
					if (!filepath.endsWith("/")) {
						filepath += "/";
					}
				}
				msg.append("&fileFolderPaths="
						+ URLEncoder.encode(filepath, "UTF-8"));
			}
			paramsValues = msg.toString();
			// The whole body is built before the connection opens, so a malformed entry fails
			// without any network call.
			httpConn = (HttpsURLConnection) url.openConnection();
				try {
					// Socket factory errors become IOException here and keep their certificate
					// message through the outer catch.
					httpConn.setSSLSocketFactory(Utility
							.getSSLSocketFactory_Certificate(myCon.getApplicationContext()));
				} catch (CertificateException e) {
					throw new IOException(myCon.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
				} catch (NoSuchAlgorithmException e) {
					throw new IOException(myCon.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
				} catch (KeyStoreException e) {
					throw new IOException(myCon.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
				} catch (KeyManagementException e) {
					throw new IOException(myCon.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
				}
			httpConn.setRequestMethod("POST");
			httpConn.setRequestProperty("Accept-Encoding", "gzip");
			httpConn.setUseCaches(false);
			httpConn.setDoInput(true);
			httpConn.setDoOutput(true);
			DataOutputStream dos = new DataOutputStream(
					httpConn.getOutputStream());
			dos.writeBytes(paramsValues);
			dos.flush();
			dos.close();
			InputStream download = httpConn.getInputStream();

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
			// Any IOException other than the certificate one is replaced by a plain "No Internet
			// Connection" exception. This includes an HTTP error status thrown by getInputStream.
			String certMessage = myCon.getApplicationContext().getResources().getString(R.string.client_certificate_exception);
			if (certMessage.equals(ex.getMessage())) {
				throw ex;
			}
			throw new IOException("No Internet Connection");
		}
	}

	private void getServerThreadCall() {
		final Runnable viewOrders = new Runnable() {

			public void run() {
				SharedPreferences prefs = myCon.getSharedPreferences(
						"IBackupPrefFile", 0);
				String username = prefs.getString("username", "");
				String password = prefs.getString("password", "");
				String serverName = HttpUtils.getServerAddress(username,
						password, myCon);

			}
		};
		Thread thread = new Thread(viewOrders);
		thread.start();

	}

}
