/*
 * Renames a file or folder on the backup server as a background task, then mirrors the change in
 * local records. doInBackground joins the drive folder with the old and new names to build full
 * paths. It skips the server when the local database already lists the new name; otherwise it
 * POSTs both paths over HTTPS and maps the XML reply to a status string kept in strResult. Only a
 * "SUCCESS" status updates the local file and cache records. onPostExecute then tells the
 * RenameInterface, which reads the result, names and paths through the getters.
 */
package com.dordero.android.ibackup.activity.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.dordero.android.ibackup.activity.R;
import com.dordero.android.ibackup.activity.database.DbFileInfo;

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

public class RenameTask extends AsyncTask<String, Void, Void> {
	String strErrorMessage, hostid;
	/**
	 * Starts empty, so getResult returns "" rather than null until doInBackground has stored a
	 * status.
	 */
	private String strResult = "";
	Context myCon;
	/**
	 * Set only in onPostExecute; setActivity checks it so a listener attached after completion
	 * still gets the callback.
	 */
	private boolean completed;
	private RenameInterface activity;
	private String newName;
	private String oldName;
	private String newPath;
	private String oldPath;
	private String drivePath;
	private String fileType;
	private DbFileInfo filedb;

	public RenameTask(Context context, RenameInterface renameInterface) {
		// Runs while completed is still false, so the notify branch inside setActivity does
		// nothing here.
		setActivity(renameInterface);
		myCon = context;
		filedb = new DbFileInfo(context);
	}

	public String getNewPath() {
		return newPath;
	}

	public String getFileType() {
		return fileType;
	}

	public String getOldPath() {
		return oldPath;
	}

	public String getResult() {
		return strResult;
	}

	protected void onPreExecute() {
		// Runs on the UI thread before doInBackground, so the listener can show progress before
		// any network work starts.
		activity.showProgressForRenameTask();
	}

	/**
	 * Expects params in the order oldName, newName, drivePath; fewer than three throws
	 * ArrayIndexOutOfBoundsException.
	 */
	protected Void doInBackground(String... params) {
		// Rename on the server and keep the server response
		oldName = params[0];
		newName = params[1];
		drivePath = params[2];
		// A local entry already holding newName in drivePath means the server is never contacted
		// and the duplicate message becomes the result.
		boolean isOldNameAvailable = filedb.isDirectoryPresent(drivePath,
				newName);
		// Joins with exactly one slash: "/Photos" or "/Photos/" plus "a.jpg" both give
		// "/Photos/a.jpg".
		if (drivePath.endsWith("/"))
			this.oldPath = drivePath + oldName;
		else
			this.oldPath = drivePath + "/" + oldName;

		if (drivePath.endsWith("/"))
			this.newPath = drivePath + newName;
		else
			this.newPath = drivePath + "/" + newName;
		if (!isOldNameAvailable)
			strResult = renameFileFolder(this.oldPath, this.newPath);
		else
			strResult = "File/folder already exists.";

		// Error texts never equal "SUCCESS", so local records change only after the server
		// confirms; drivePath is passed as both folders because a rename stays in place.
		if (strResult.equalsIgnoreCase("SUCCESS")) {
			// update the local file and cache records
			Utility.updateFileDataForRename(myCon, getNewName(), getOldName(),
					drivePath, drivePath);
			Utility.updateCacheDataForRename(myCon, getNewName(),
					getOldName(), drivePath, drivePath);
		}

		// The outcome travels through strResult and the getters, not through this return value.
		return null;

	}

	protected void onPostExecute(Void unused) {

		completed = true;
		// completed is set first so that a later setActivity call knows the result is ready.
		notifyActivityTaskCompleted();

	}

	private void setActivity(RenameInterface a) {
		this.activity = a;
		if (completed) {
			notifyActivityTaskCompleted();
		}
	}

	private void notifyActivityTaskCompleted() {
		// With no listener attached, completion is recorded but not delivered.
		if (null != activity) {
			activity.onTaskRenameCompleted();
		}
	}

	public String getNewName() {
		return newName;
	}

	public String getOldName() {
		return oldName;
	}

	// //////////// rename
	// file//////////////////////////////////////////////
	private String renameFileFolder(String oldfilenames, String newfilenames) {
		strErrorMessage = "";
		// get the preferences details
		SharedPreferences prefs = myCon.getSharedPreferences("IBackupPrefFile",
				Context.MODE_PRIVATE);
		// Credentials and server name come from the "IBackupPrefFile" preferences; a missing key
		// yields "".
		final String myUsername = prefs.getString("username", "");
		final String myPassword = prefs.getString("password", "");
		final String mySVName = prefs.getString("servername", "");
		String strEncKey = prefs.getString("encpassword", "");

		// Only a non-empty stored key is decrypted; an empty one stays empty, so no pvtkey field
		// is sent.
		if (strEncKey != null && !(strEncKey.equalsIgnoreCase("")))
			strEncKey = Utility.getDecryptedPvtKey(
					myCon.getApplicationContext(), strEncKey);

		String servername = prefs.getString("servername", mySVName);
		String mainUrl = "https://" + servername + "/sc/evs/renameFileFolder";

		String strText = "";
		InputStream is = null;
		ByteArrayOutputStream outputStream = null;
		try {
			// connect to server
			is = OpenHttpConnectionForRenameFile(mainUrl, myUsername,
					myPassword, strEncKey, oldfilenames, newfilenames);

			// reads the server response till end
			outputStream = new ByteArrayOutputStream();
			// Buffers the whole reply in memory in 8 KB chunks until read returns -1 at end of
			// stream.
			byte[] buffer = new byte[8192];
			int len = -1;
			while ((len = is.read(buffer)) >= 0) {
				outputStream.write(buffer, 0, len);
			}
			byte[] data = outputStream.toByteArray();
			String strResponse = new String(data, "UTF-8");

			// A blank reply leaves strText as "", so the caller gets an empty result rather than
			// an error text.
			if (strResponse.trim().equals(""))
				strErrorMessage = "Server not responding";
			else {
				XMLParser xmlParser = new XMLParser(8,
						myCon);
				xmlParser.parseDocument(strResponse);
				// getResponse yields the status word that the branches below compare against.
				strText = xmlParser.getResponse();
				if (!strText.equalsIgnoreCase("SUCCESS")) {
					if (strText.indexOf("INVALID SERVER ADDRESS") != -1) {
						// Starts a background refresh of the server address; strText is returned
						// unchanged and the rename is not retried.
						getServerThreadCall();
					} else if (strText.equalsIgnoreCase("Exists")) {
						// Uses the same text doInBackground uses for a local duplicate, so both
						// cases look alike to the listener.
						strText = "File/folder already exists.";
					} else if (strText.equalsIgnoreCase("FAIL") || strText
							.equalsIgnoreCase("ERROR")) {
						// On FAIL or ERROR the server's own message is shown, falling back to a
						// generic text when it is empty.
						strText = xmlParser.getErrorMessage();
						if (strText.equals(""))
							strText = "Unable to rename the file";

					}
				}
			}
		} catch (ClientProtocolException e) {
			// This catch must come before the IOException one because ClientProtocolException
			// extends IOException.
			strText = "Protocol not working(401 Unauthorised.) ";
		} catch (IOException e1) {
			strText = "No Internet Connection";
		} catch (Exception e2) {
			strText = "Operation failed.Try again.";

		} finally {
			try {
				// Any close failure, including when the stream was never opened, is swallowed so
				// it cannot hide the result.
				is.close();
				outputStream.close();
			} catch (Exception squish) {
			}
		}
		return strText;
	}

	// /////////////// OPEN HTTP CONNECTION FOR
	// RENAME/////////////////////////
	private InputStream OpenHttpConnectionForRenameFile(String urlStr,
			String userName, String password, String strEncKey,
			String oldfilenamess, String newfilenamess)
			throws ClientProtocolException, IOException {
		try {
			String prmStr = "uid=" + userName;
			prmStr += "&pwd=" + password;
			prmStr += "&oldpath=" + URLEncoder.encode(oldfilenamess, "UTF-8");
			prmStr += "&newpath=" + URLEncoder.encode(newfilenamess, "UTF-8");

			// The key is encoded once here and appended as is below.
			if (strEncKey.length() > 0)
				strEncKey = URLEncoder.encode(strEncKey, "UTF-8");

			// The posted body is built from the oldPath and newPath fields set in doInBackground,
			// each URL-encoded.
			String params = "uid=" + URLEncoder.encode(userName, "UTF-8");
			params += "&pwd=" + URLEncoder.encode(password, "UTF-8");
			params += "&oldpath=" + URLEncoder.encode(oldPath, "UTF-8");
			params += "&newpath=" + URLEncoder.encode(newPath, "UTF-8");
			if (strEncKey.length() > 0)
				params += "&pvtkey=" + strEncKey;

			InputStream in = null;
			URL url = new URL(urlStr);

			HttpsURLConnection urlConnection = (HttpsURLConnection) url
					.openConnection();

			try {
				// A certificate-based socket factory replaces the default; its four checked errors
				// become IOExceptions, which the outer catch then reports as "No Internet
				// Connection".
				urlConnection
						.setSSLSocketFactory(Utility
								.getSSLSocketFactory_Certificate(myCon
										.getApplicationContext()));
			} catch (CertificateException e) {
				throw new IOException(myCon
						.getApplicationContext()
						.getResources()
						.getString(
								R.string.client_certificate_exception));
			} catch (NoSuchAlgorithmException e) {
				throw new IOException(myCon
						.getApplicationContext()
						.getResources()
						.getString(
								R.string.client_certificate_exception));
			} catch (KeyStoreException e) {
				throw new IOException(myCon
						.getApplicationContext()
						.getResources()
						.getString(
								R.string.client_certificate_exception));
			} catch (KeyManagementException e) {
				throw new IOException(myCon
						.getApplicationContext()
						.getResources()
						.getString(
								R.string.client_certificate_exception));
			}

			urlConnection.setRequestMethod("POST");
			urlConnection.setRequestProperty("Accept-Encoding", "gzip");
			urlConnection.setUseCaches(false);
			urlConnection.setDoInput(true);
			// setDoOutput must be true before getOutputStream, or that call fails.
			urlConnection.setDoOutput(true);

			DataOutputStream os = new DataOutputStream(
					urlConnection.getOutputStream());
			// writeBytes keeps only the low byte of each char, which is enough because the body is
			// URL-encoded ASCII.
			os.writeBytes(params);
			os.flush();
			os.close();

			in = urlConnection.getInputStream();
			// A non-2xx reply makes getInputStream throw, ending up as "No Internet Connection"
			// below.
			String contentEncoding = urlConnection.getContentEncoding();

			// The stream is unzipped only when the server marks the reply as gzip.
			if (contentEncoding != null
					&& contentEncoding.equalsIgnoreCase("gzip"))
				in = new GZIPInputStream(in);

			// The caller owns this stream and must close it.
			return in;
		} catch (ClientProtocolException e) {
			throw new ClientProtocolException(e.getMessage());
		} catch (IOException e1) {
			throw new IOException("No Internet Connection");
		}
	}

	/**
	 * Fetches the current server address on a background thread.
	 */

	private void getServerThreadCall() {
		// The refresh runs on a separate thread that nobody waits for, so it only affects later
		// requests.
		Runnable r = new Runnable() {
			public void run() {
				SharedPreferences prefs = myCon.getSharedPreferences(
						"IBackupPrefFile", Context.MODE_PRIVATE);
				String username = prefs.getString("username", "");
				String pwd = prefs.getString("password", "");
				HttpUtils.getServerAddress(username, pwd, myCon);
			}
		};
		Thread ti = new Thread(r);
		ti.start();
	}
	
	public String getPath()
	{
		// Null until doInBackground has stored the third parameter.
		return drivePath;
	}

}
