/*
 * Asks the server to delete the Facebook backup for the id given as the first execute argument.
 * getFBStatus reads the account settings and has OpenHttpConnection POST them. It then parses the
 * XML reply, and on SUCCESS it clears that id's stored backup status and broadcasts a file list
 * refresh. Its message text is dropped, because doInBackground always returns null. isComplete is
 * false from onPreExecute until the background work finishes.
 */
package com.dordero.android.ibackup.activity.util;

import android.content.Context;
import android.content.SharedPreferences;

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
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;

public class DeleteFacebookBackupRequest extends android.os.AsyncTask<String, Void, String> {

	Context myCon;
	/**
	 * Written on the worker thread in doInBackground and again on the UI thread in onPostExecute.
	 */
	boolean isComplete;

	public DeleteFacebookBackupRequest(Context context){
		myCon = context;
	}

	@Override
	protected String doInBackground(String... params) {

		String fbId = params[0];
		getFBStatus(fbId);
		isComplete = true;
		return null;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		isComplete = false;
	}

	@Override
	protected void onPostExecute(String results) {
		super.onPostExecute(results);
		isComplete = true;

	}


	private String getFBStatus(String fbId) {

		SharedPreferences pref = myCon.getSharedPreferences("IBackupPrefFile", 0);
		String uId = pref.getString("username", "");
		String pwd = pref.getString("password", "");
		String servername = pref.getString("servername", "");
		String encPrivateK = pref.getString("encpassword", "");
		String privateK = encPrivateK;
		if (encPrivateK != null && !encPrivateK.equalsIgnoreCase("")) {
			// The decrypted key is used only when a non-empty encpassword is stored; otherwise
			// privateK is the empty string.
			privateK = Utility.getDecryptedPvtKey(myCon, encPrivateK);
		}

		String urlString = "https://"+servername+"/sc/evs/deleteFacebookRequest";
		String finalResult = null;

		InputStream in = null;
		ByteArrayOutputStream bos = null;
		byte[] array = null;
		try {
			in = OpenHttpConnection(urlString, uId, pwd, fbId, privateK);

			bos = new ByteArrayOutputStream();
			byte[] data   = new byte[8192];
			int nRead;

			while ((nRead = in.read(data)) >= 0) {
				bos.write(data, 0, nRead);
			}

			array = bos.toByteArray();

			String xmlResponse = new String(array, "UTF-8");
			if (xmlResponse.trim().equals("")) {
				finalResult = "Server not responding";
			} else {
				// The result of getForgotPassMessage is not used.
				XMLParser xmlParser = new XMLParser(20, myCon);
				xmlParser.parseDocument(xmlResponse);
				String status = xmlParser.getResponse();

				xmlParser.getForgotPassMessage();
				// On SUCCESS finalResult stays null; any other status, including ERROR, is
				// reported as "Server not responding".
				if (status.equalsIgnoreCase("SUCCESS"))
				{
					Utility.setFacebookBackupStatusPref(myCon, fbId, "");
					Utility.sendbroadcastForUpdateFilelist(myCon);
				} else {
					finalResult = "Server not responding";
				}
			}

		}catch(ClientProtocolException cPex){
			finalResult = "Protocol not working(401 Unauthorised.) ";
		}catch (IOException ex) {
			finalResult = "No Internet Connection";
		}catch (Exception e) { 
			finalResult = "Operation failed.Try again.";
		}finally{
			// When the connection failed, in and bos can be null; those exceptions, like close
			// failures, are swallowed.
			try {
				in.close();

			}catch(Exception e){

			}
			try {
				bos.close();

			}catch(Exception e){

			}
		}
		return finalResult;
	}

	/**
	 * Sends uid, pwd and facebook_id as form parameters, plus pvtkey when privateK is non-empty.
	 * privateK must not be null, since length() is called on it.
	 */
	private InputStream OpenHttpConnection(String urlString, String uId, String pwd, String fbId, String privateK) throws IOException { 

		InputStream in = null;
		try {
			URL url = new URL(urlString);
			String urlParameters = "uid=" + URLEncoder.encode(uId, "UTF-8")
			+ "&pwd=" + URLEncoder.encode(pwd, "UTF-8")
			+ "&facebook_id=" + URLEncoder.encode(fbId, "UTF-8");

			if (privateK.length() > 0){
				urlParameters += "&pvtkey=" + URLEncoder.encode(privateK, "UTF-8");
			}

			HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();

			try {
				// Any of the four certificate and key errors becomes an IOException, and the outer
				// catch then turns it into "No Internet Connection".
				conn.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(myCon.getApplicationContext()));
			} catch (CertificateException e) {
				String error_str = myCon.getApplicationContext().getResources().getString(R.string.client_certificate_exception);					
				throw new IOException(error_str);
			} catch (NoSuchAlgorithmException e) {
				String error_str = myCon.getApplicationContext().getResources().getString(R.string.client_certificate_exception);					
				throw new IOException(error_str);
			} catch (KeyStoreException e) {
				String error_str = myCon.getApplicationContext().getResources().getString(R.string.client_certificate_exception);					
				throw new IOException(error_str);
			} catch (KeyManagementException e) {
				String error_str = myCon.getApplicationContext().getResources().getString(R.string.client_certificate_exception);					
				throw new IOException(error_str);
			}

			conn.setRequestMethod("POST");
			conn.setRequestProperty("Accept-Encoding", "gzip");
			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);

			DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
			wr.writeBytes(urlParameters);
			wr.flush();
			wr.close();
			in = conn.getInputStream();

			// The returned stream is unzipped only when the server labels the body as gzip.
			String contentEncoding = conn.getContentEncoding();
			if(contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip"))
				in = new GZIPInputStream(in);

		}catch(ClientProtocolException cPex){
			throw new ClientProtocolException(cPex.getMessage());
		}catch (IOException ex) {
			throw new IOException("No Internet Connection");
		}

		return in;
	}
	
	/**
	 * Starts a plain thread that calls HttpUtils.getServerAddress with the stored username and
	 * password.
	 */
	private void  getServerThreadCall() {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {

				SharedPreferences pref = myCon.getSharedPreferences("IBackupPrefFile", 0);

				HttpUtils.getServerAddress(pref.getString("username", ""), pref.getString("password", ""), myCon);
			}
		};
		new Thread(runnable).start();
	}

}
