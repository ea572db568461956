/*
 * Polls a server over HTTPS for the import state of each Facebook id in a list and stores that
 * state per id through Utility. doInBackground calls getFBStatus for each id. getFBStatus posts
 * the stored credentials through OpenHttpConnection, parses the XML reply and writes "completed",
 * "incomplete", "started" or "" as the id's status. On the quota message it first calls
 * deleteFBStatus, which posts to a second endpoint and may start a server-address lookup on its
 * own thread. onPostExecute then reads the stored statuses back to choose between a list-refresh
 * broadcast and a quota toast.
 */
package com.dordero.android.ibackup.activity.util;

import app.backup.BackgroundTask;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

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
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;

public class TrackFacebookBackup extends BackgroundTask<String, Void, String> {
	/**
	 * Context used for preferences, resources, toasts and broadcasts.
	 */
	Context myCon;
	/**
	 * Holds the id returned by the latest getFBStatus call, so after the loop it is the last id in
	 * the list.
	 */
	String result;
	boolean isComplete;
	boolean isFBbackupinProgress = false;

	/**
	 * Ids to poll; OpenHttpConnection also reads it and sends every one of them in each request.
	 */
	private ArrayList<String> Fbid_list;

	public TrackFacebookBackup(Context con, ArrayList<String> fb_id_list) {
		myCon = con;
		Fbid_list = fb_id_list;
	}

	/**
	 * Ids are polled one after another. getFBStatus absorbs any failure for an id, so the loop
	 * always reaches the end and returns null.
	 */
	@Override
	protected String doInBackground(String... args) {
		isFBbackupinProgress=true;
			for (int i = 0; i < Fbid_list.size(); i++) {
				result = getFBStatus(Fbid_list.get(i));
			}
		isComplete = true;
		return null;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		isComplete = false;
		isFBbackupinProgress = false;
	}

	/**
	 * Decides from stored statuses, not from the result argument. Any id still "started" means the
	 * list is refreshed. Otherwise, any "incomplete" id shows the quota toast and has its status
	 * cleared, so a later run no longer finds it incomplete. With neither status present, the list
	 * is refreshed.
	 */
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		isComplete = true;
		if (Utility.getFb_idList_withstatus(myCon, "started").size() > 0) {
			Utility.sendbroadcastForUpdateFilelist(myCon);
		} else if (Utility.getFb_idList_withstatus(myCon, "incomplete").size() > 0) {
			Toast.makeText(myCon,
					"Your account has exceeded the quota. Upgrade to continue.", Toast.LENGTH_SHORT)
					.show();
				for (String incompleteId : Utility.getFb_idList_withstatus(myCon, "incomplete")) {
					Utility.setFacebookBackupStatusPref(myCon, incompleteId, "");
				}
		} else {
			Utility.sendbroadcastForUpdateFilelist(myCon);
		}

	}

	/**
	 * Always returns fb_id; its effect is the status write. Nothing is written when the reply is
	 * empty or is not SUCCESS, or when any exception occurs, since every exception is caught and
	 * dropped.
	 */
	private String getFBStatus(String fb_id) {
		SharedPreferences prefs = myCon.getSharedPreferences("IBackupPrefFile",
				Context.MODE_PRIVATE);
		String username = prefs.getString("username", "");
		String password = prefs.getString("password", "");
		String servername = prefs.getString("servername", "");
		String encPvtKey = prefs.getString("encpassword", "");
		String pvtKey = encPvtKey;
		// Only a non-empty stored key is decrypted. An empty one passes through and is later left
		// out of the request body.
		if (pvtKey != null && !(pvtKey.equalsIgnoreCase(""))) {
			pvtKey = Utility.getDecryptedPvtKey(myCon, encPvtKey);
		}
		String domainName = servername;
		String fullUrl = "https://" + domainName + "/sc/evs/trackFacebookImport";
		InputStream responseIS = null;
		ByteArrayOutputStream byteOutputStream = null;
		String response = "";
		try {
			responseIS = OpenHttpConnection(fullUrl, username, password, fb_id, pvtKey);
			byteOutputStream = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int len = 0;
			// Reads until read returns -1, so the whole reply, already gunzipped if the stream was
			// wrapped, is collected before it is decoded as UTF-8.
			while ((len = responseIS.read(buf)) >= 0) {
				byteOutputStream.write(buf, 0, len);
			}
			byte[] byteArray = byteOutputStream.toByteArray();
			String responseMsg = new String(byteArray, "UTF-8");
			if (responseMsg.trim().equals("")) {
				return fb_id;
			}
			// 20 is the module id passed to the parser for this request
			XMLParser xmlparser = new XMLParser(20,myCon);
			xmlparser.parseDocument(responseMsg);
			response = xmlparser.getResponse();
			String checkError = xmlparser.getForgotPassMessage();
			// Within a SUCCESS reply the message text picks the status. The completion phrase
			// gives "completed" and the quota message gives "incomplete". "invalid request" clears
			// the status, and any other message means the import is still "started".
			if (response.equalsIgnoreCase("SUCCESS")) {
				if (checkError.contains("Facebook import is completed")) {
					Utility.setFacebookBackupStatusPref(myCon, fb_id, "completed");
					isFBbackupinProgress = true;
				} else {
					if (checkError.equalsIgnoreCase("Quota exceeded.")) {
						// deleteFBStatus clears this id's status when its own request succeeds, so
						// "incomplete" must be written after it to remain.
						deleteFBStatus(fb_id);
						Utility.setFacebookBackupStatusPref(myCon, fb_id, "incomplete");
						isFBbackupinProgress = true;
					} else if(checkError.equalsIgnoreCase("invalid request")){
						Utility.setFacebookBackupStatusPref(myCon, fb_id, "");
						isFBbackupinProgress = true;
					}else{
					Utility.setFacebookBackupStatusPref(myCon, fb_id, "started");
					isFBbackupinProgress = false;
				}
				}

			}
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		}catch (Exception e) {
		}
		finally{
			// When the connection failed, responseIS or byteOutputStream is still null and close
			// throws; the empty catches absorb that.
			try{
				responseIS.close();
			}catch (Exception e) {
			}
			try {
				byteOutputStream.close();
			} catch (Exception e1) {
			}
		}
		return fb_id;
	}

	/**
	 * Builds a form-encoded body with uid, pwd and facebook_id set to fb_id, then appends another
	 * facebook_id for every listed id. For fb_id "a" and list [a, b] the tail is
	 * facebook_id=a&facebook_id=a&facebook_id=b. pvtkey is added only when non-empty.
	 */
	private InputStream OpenHttpConnection(String urlString, String username,
			String password, String fb_id, String pvtKey) throws IOException {
		String body = "uid=" + URLEncoder.encode(username, "UTF-8") + "&pwd="
				+ URLEncoder.encode(password, "UTF-8") + "&facebook_id="
				+ URLEncoder.encode(fb_id, "UTF-8");
		for (int i = 0; i < Fbid_list.size(); i++) {
			body = body + "&facebook_id="
					+ URLEncoder.encode(Fbid_list.get(i), "UTF-8");
		}
		if (pvtKey.length() > 0) {
			body = body + "&pvtkey=" + URLEncoder.encode(pvtKey, "UTF-8");
		}
		try {
			URL url = new URL(urlString);

			HttpsURLConnection urlConnection = (HttpsURLConnection) url
					.openConnection();

			try {
				// The four checked errors from building the socket factory become IOExceptions.
				// The outer catch below then replaces any plain IOException's message with "No
				// Internet Connection".
				urlConnection.setSSLSocketFactory(Utility
						.getSSLSocketFactory_Certificate(myCon
								.getApplicationContext()));
			} catch (CertificateException e) {
				throw new IOException(myCon.getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception));
			} catch (NoSuchAlgorithmException e) {
				throw new IOException(myCon.getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception));
			} catch (KeyStoreException e) {
				throw new IOException(myCon.getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception));
			} catch (KeyManagementException e) {
				throw new IOException(myCon.getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception));
			}
			urlConnection.setRequestMethod("POST");
			// Gzip is only requested. The stream is unwrapped below only when the server reports
			// gzip content encoding.
			urlConnection.setRequestProperty("Accept-Encoding", "gzip");
			urlConnection.setUseCaches(false);
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			DataOutputStream wr = new DataOutputStream(
					urlConnection.getOutputStream());
			// writeBytes keeps only the low byte of each char, which is enough because URLEncoder
			// output is ASCII.
			wr.writeBytes(body);
			wr.flush();
			wr.close();

			InputStream in = urlConnection.getInputStream();
			String contentEncoding = urlConnection.getContentEncoding();
			if (null != contentEncoding
					&& contentEncoding.equalsIgnoreCase("gzip")) {
				return new GZIPInputStream(in);
			}
			return in;
		} catch (ClientProtocolException e) {
			throw new ClientProtocolException(e.getMessage());
		} catch (IOException e) {
			throw new IOException("No Internet Connection");
		}
	}

	/**
	 * Returns null when the request went through, otherwise an error message.
	 */
	private String deleteFBStatus(String fb_id) {
		// Uses the same stored credentials and key handling as getFBStatus, against the
		// deleteFacebookRequest endpoint.
		SharedPreferences prefs = myCon.getSharedPreferences("IBackupPrefFile",
				Context.MODE_PRIVATE);
		String username = prefs.getString("username", "");
		String password = prefs.getString("password", "");
		String servername = prefs.getString("servername", "");
		String encPvtKey = prefs.getString("encpassword", "");
		String pvtKey = encPvtKey;
		if (pvtKey != null && !(pvtKey.equalsIgnoreCase(""))) {
			pvtKey = Utility.getDecryptedPvtKey(myCon, encPvtKey);
		}

		String domainName = servername;
		String fullUrl = "https://" + domainName + "/sc/evs/deleteFacebookRequest";
		InputStream responseIS = null;
		ByteArrayOutputStream byteOutputStream = null;
		String response = null;
		try {
			// Unlike the polling request, this body carries only this one facebook_id.
			responseIS = OpenHttpConnectionToDeleteFBStatus(fullUrl, username, password, fb_id, pvtKey);
			byteOutputStream = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int len = 0;
			while ((len = responseIS.read(buf)) >= 0) {
				byteOutputStream.write(buf, 0, len);
			}
			byte[] byteArray = byteOutputStream.toByteArray();
			String responseMsg = new String(byteArray, "UTF-8");
			if (responseMsg.trim().equals("")) {
				response = "Server not responding";
			} else {
				XMLParser xmlparser = new XMLParser(20,myCon);
				xmlparser.parseDocument(responseMsg);
				String serverResponse = xmlparser.getResponse();
				xmlparser.getForgotPassMessage();
				// On SUCCESS the status is cleared and the list refreshed. An INVALID SERVER
				// ADDRESS reply starts a server lookup and also leaves response null, so that path
				// returns null too.
				if (serverResponse.equalsIgnoreCase("SUCCESS")) {
					Utility.setFacebookBackupStatusPref(myCon, fb_id, "");
					Utility.sendbroadcastForUpdateFilelist(myCon);
				}
				else if(serverResponse.indexOf("INVALID SERVER ADDRESS") != -1){
					getServerThreadCall();
				}
				else {
					response = "Server not responding";
				}
			}
		} catch (ClientProtocolException e) {
			// Reached only through the ClientProtocolException that
			// OpenHttpConnectionToDeleteFBStatus rethrows; every other IOException arrives as "No
			// Internet Connection".
			response = "Protocol not working(401 Unauthorised.) ";
		} catch (IOException e) {
			response = "No Internet Connection";
		} catch(Exception e){
			response = "Operation failed.Try again.";
		} finally {
			try{
				responseIS.close();
			} catch (Exception e) {
			}
			try {
				byteOutputStream.close();
			} catch (Exception e1) {
			}
		}
		return response;
	}

	/**
	 * Same request setup as OpenHttpConnection, including gzip handling and exception mapping.
	 */
	private InputStream OpenHttpConnectionToDeleteFBStatus(String urlString, String username,
			String password, String fb_id, String pvtKey) throws IOException {
		String body = "uid=" + URLEncoder.encode(username, "UTF-8") + "&pwd="
				+ URLEncoder.encode(password, "UTF-8") + "&facebook_id="
				+ URLEncoder.encode(fb_id, "UTF-8");
		if (pvtKey.length() > 0) {
			body = body + "&pvtkey=" + URLEncoder.encode(pvtKey, "UTF-8");
		}
		try {
			URL url = new URL(urlString);
			HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
			try {
				urlConnection.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(myCon.getApplicationContext()));
			} catch (CertificateException e) {
				throw new IOException(myCon.getApplicationContext().getResources()
						.getString(R.string.client_certificate_exception));
			} catch (NoSuchAlgorithmException e) {
				throw new IOException(myCon.getApplicationContext().getResources()
						.getString(R.string.client_certificate_exception));
			} catch (KeyStoreException e) {
				throw new IOException(myCon.getApplicationContext().getResources()
						.getString(R.string.client_certificate_exception));
			} catch (KeyManagementException e) {
				throw new IOException(myCon.getApplicationContext().getResources()
						.getString(R.string.client_certificate_exception));
			}
			urlConnection.setRequestMethod("POST");
			urlConnection.setRequestProperty("Accept-Encoding", "gzip");
			urlConnection.setUseCaches(false);
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
			wr.writeBytes(body);
			wr.flush();
			wr.close();
			InputStream in = urlConnection.getInputStream();
			String contentEncoding = urlConnection.getContentEncoding();
			if (null != contentEncoding
					&& contentEncoding.equalsIgnoreCase("gzip")) {
				return new GZIPInputStream(in);
			}
			return in;
		} catch (ClientProtocolException e) {
			throw new ClientProtocolException(e.getMessage());
		} catch (IOException e) {
			throw new IOException("No Internet Connection");
		}
	}
	
	/**
	 * Runs HttpUtils.getServerAddress with the stored username and password on a new thread that
	 * is never joined, so deleteFBStatus returns without waiting for it.
	 */
	private void getServerThreadCall(){
		Runnable runnable = new Runnable() {

			@Override
			public void run() {

				SharedPreferences prefs = myCon.getSharedPreferences(
						"IBackupPrefFile", Context.MODE_PRIVATE);
				String userNameString = prefs.getString("username", "");
				String passwordString = prefs.getString("password", "");
				HttpUtils.getServerAddress(userNameString,passwordString,myCon);
			}
		};
		Thread thread = new Thread(runnable);
		thread.start();
	}

}
