package com.dordero.android.ibackup.activity.util;

import app.backup.AccountLoginHelper;
import app.backup.XmlResponseHandler;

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

/**
 * Fetches the md5 list of each folder in paths from the server and adds the entries to the
 * UtilityBackupAll checklist.
 */
public class GetMd5Task extends AsyncTask<String, Void, String> {

	Context context;
	private ArrayList<String> paths = new ArrayList<String>();
	boolean isComplete;

	/**
	 * Constructor
	 * 
	 * @param contextCall
	 *            context
	 * @param paths
	 *            paths
	 */
	public GetMd5Task(Context contextCall, ArrayList<String> paths) {

		this.context = contextCall;
		this.paths = paths;
	}

	@Override
	protected String doInBackground(String... params) {

		getMd5();

		// Set on the background thread before onPostExecute runs.
		isComplete = true;

		return null;
	}
	

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		isComplete = false;

	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		isComplete = true;
	}

	/**
	 * Fetches the md5 list of each path from the server and adds the entries
	 * to the md5 checklist.
	 * 
	 * @return the status of the last request that was made, or null if none
	 *         was made.
	 */
	private String getMd5() {
		String buffreader = null;
		String errorresult = null;

		SharedPreferences settings = context.getSharedPreferences(
				"IBackupPrefFile", Context.MODE_PRIVATE);

		String username = settings.getString("username", "");
		String password = settings.getString("password", "");

		settings.getString("servername", "");
		String encryptionPassword = settings.getString("encpassword", "");

		// if pvtkey is not encrypted, then nothing will happen . simply
		// returns the key value
		String pvtkey = encryptionPassword;

		// Same rule as the device listing: only a non-empty encryption password is decrypted.
		if (null != encryptionPassword
				&& !encryptionPassword.equalsIgnoreCase("")) {
			pvtkey = Utility.getDecryptedPvtKey(context, encryptionPassword);

		}

		String url = "https://"
				+ settings.getString("servername", "")
				+ "/sc/evs/getMD5List";
		InputStream is = null;
		String _path = null;

		ByteArrayOutputStream bytestream = null;
		for (int count = 0; count < paths.size(); count++) {

			_path = paths.get(count);

			// Checked again for every path, so a change in the flags while the task runs affects
			// the remaining paths.
			if (UtilityBackupAll.getPhotoStatus()
					&& UtilityBackupAll.getVideoStatus()) {
				// skip the path while both photo and video status are set
				continue;
			} else {

				try {
					is = OpenHttpConnectionForMd5List(url, username, password,
							_path + "/", pvtkey);
					bytestream = new ByteArrayOutputStream();
					// Read bytes to the Buffer until there is nothing more to
					// read(-1).
					byte[] buffer = new byte[8192];
					int buflen = 0;

					while ((buflen = is.read(buffer)) != -1) {
						bytestream.write(buffer, 0, buflen);
					}

					byte[] b = bytestream.toByteArray();
					buffreader = new String(b, "UTF-8");

					// A body of only whitespace counts as no response.
					if (buffreader.trim().equals("")) {
						errorresult = "Server not responding";
					} else {

						String checkingStatus = "";

						XmlResponseHandler parser = new XmlResponseHandler(8,
								context);
						parser.parseString(buffreader);

						checkingStatus = parser.getResult();

						// errorresult is overwritten for every path, so the method returns the
						// status of the last path that was requested.
						if (checkingStatus.equalsIgnoreCase("SUCCESS")) {
							errorresult = "SUCCESS";

							ArrayList<Hashtable<String, String>> totallist = parser
									.getItems();

							Boolean isApiTypeMd5 = parser.getMd5Flag();

							for (int i = 0; i < totallist.size(); i++) {

								String md5 = "";
								String name = "";

								// The first entry of the list is always skipped.
								if (i != 0) {

									Hashtable<String, String> table = totallist
											.get(i);

									if (isApiTypeMd5) {
										md5 = table.get("md5");
										name = table.get("name");
										UtilityBackupAll.addToMd5Checklist(md5,
												_path + "/" + name);
									} else {
										table.get("resname");
										table.get("size");
									}
								}
							}

						} else if (checkingStatus
								.indexOf("INVALID SERVER ADDRESS") != -1) {
							// fetch the server address of the user in a
							// separate thread
							getServerThreadCall();
						} else {
							errorresult = "Server not responding";
						}

					}

				} catch (ClientProtocolException aE) {
					// ClientProtocolException extends IOException, so it has to be caught before
					// IOException.
					errorresult = "Protocol not working(401 Unauthorised.) ";
				} catch (IOException anE) {

					errorresult = "No Internet Connection";
				} catch (Exception aE) {
					errorresult = "Operation failed.Try again.";
				} finally {
					// Either stream can be null when the connection failed. The surrounding catch
					// absorbs that, as well as any close error.
					try {
						is.close();
					} catch (Exception aE) {
						// When any issues while closing the stream
					}
					try {
						bytestream.close();
					} catch (Exception aE) {
						// When any issues while closing the stream
					}

				}
			}
		}

		return errorresult;
	}

	/**
	 * This function calls the webService to get the md5 list of the given
	 * path. Connection failures are rethrown as an IOException with the
	 * message "No Internet Connection".
	 * 
	 * @param aURL
	 * @param username
	 * @param password
	 * @param p
	 * @param pvtkey
	 * @return returns an Input stream which contains the xml and need to be
	 *         parsed
	 */
	private InputStream OpenHttpConnectionForMd5List(String aURL,
			String username, String password, String p, String pvtkey)
			throws IOException {

		InputStream result = null;

		try {
			String inputLine = "uid=" + URLEncoder.encode(username, "UTF-8")
					+ "&pwd=" + URLEncoder.encode(password, "UTF-8") + "&p="
					+ URLEncoder.encode(p, "UTF-8");

			// Unlike the device listing, pvtkey is left out entirely when it is empty.
			if (pvtkey.length() > 0)
				inputLine += "&pvtkey=" + URLEncoder.encode(pvtkey, "UTF-8");

			final URL url = new URL(aURL);
			final HttpsURLConnection conn = (HttpsURLConnection) url
					.openConnection();
			try {
				conn.setSSLSocketFactory(Utility
						.getSSLSocketFactory_Certificate(context
								.getApplicationContext()));
			}

			catch (CertificateException e) {
				throw new IOException(this.context.getApplicationContext()
						.getResources().getString(R.string.client_certificate_exception));
			} catch (NoSuchAlgorithmException e) {
				throw new IOException(this.context.getApplicationContext()
						.getResources().getString(R.string.client_certificate_exception));

			} catch (KeyStoreException e) {

				throw new IOException(this.context.getApplicationContext()
						.getResources().getString(R.string.client_certificate_exception));

			} catch (KeyManagementException e) {
				throw new IOException(this.context.getApplicationContext()
						.getResources().getString(R.string.client_certificate_exception));

			}

			conn.setRequestMethod("POST");

			conn.setRequestProperty("Accept-Encoding", "gzip");
			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);

			final DataOutputStream output = new DataOutputStream(
					conn.getOutputStream());
			output.writeBytes(inputLine);
			output.flush();
			output.close();

			result = conn.getInputStream();
			final String encoding = conn.getContentEncoding();
			if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
				result = new GZIPInputStream(result);
			}

		} catch (ClientProtocolException aEx) {
			// Rethrown on its own so it is not turned into "No Internet Connection".
			throw new ClientProtocolException(aEx.getMessage());

		} catch (IOException aE) {
			// Every other I/O failure becomes "No Internet Connection", including certificate
			// setup errors.
			throw new IOException("No Internet Connection");

		}

		return result;
	}

	/**
	 * This function is used to run the getServerAddress API call in a new
	 * thread
	 */
	private void getServerThreadCall() {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				SharedPreferences settings = context.getSharedPreferences(
						"IBackupPrefFile", Context.MODE_PRIVATE);
				String username = settings.getString("username", "");
				String password = settings.getString("password", "");

				// The result is ignored. This call only refreshes the stored server address for
				// later requests.
				AccountLoginHelper.fetchServerAddress(username, password, context);
			}
		};
		new Thread(runnable).start();
	}
}
