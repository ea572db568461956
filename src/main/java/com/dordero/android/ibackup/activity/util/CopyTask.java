/*
 * Copies the files queued in ArrayListContainer.getFilesForMove() to a server folder, off the UI
 * thread. The destination path is the first execute argument. moveFileFolder reads the account
 * settings from preferences and has OpenHttpConnectionForMoveFiles POST them with every queued
 * path. It then reads the whole reply, parses it as XML, and stores a status or error text in
 * result and the returned rows in details. onPostExecute only notifies the CopyInterface, so the
 * listener reads getResult and getDetails from inside that callback; before then both are null.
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;

public class CopyTask extends android.os.AsyncTask<String, Void, String> {

	/**
	 * Listener for completion; setActivity can swap it, for example after the host is recreated,
	 * and null means nobody is told.
	 */
	CopyInterface activity;
	Context myCon; 
	private String destinationPath; 
	private String result;
	/**
	 * Stays null unless the server answers SUCCESS.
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

	public CopyTask(Context context, CopyInterface _activity){
		this.activity = _activity;
		myCon = context;
		
	}
	
	public void setActivity(CopyInterface activity){
		this.activity = activity;
	}

	@Override
	protected String doInBackground(String... params) {

		// execute must be given at least one argument; only the first is used.
		destinationPath = params[0]; 

		String res = moveFileFolder();
		result = res;
		return result;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

	}

	@Override
	protected void onPostExecute(String results) {
		super.onPostExecute(results);
	
		if(activity != null){
			// The callback carries no data; the listener pulls the outcome through the getters.
			activity.onCopyTaskCompleted();
		}
	}

	String moveFileFolder(){

		// Mode 0 is Context.MODE_PRIVATE.
		SharedPreferences pref = myCon.getSharedPreferences("IBackupPrefFile", 0);
		String uid = pref.getString("username", "");
		String pwd = pref.getString("password", "");
		String encPrivateK = pref.getString("encpassword", "");
		// With no stored encpassword, privateK stays empty and OpenHttpConnectionForMoveFiles then
		// leaves out the pvtkey parameter.
		String privateK = encPrivateK;
		if (encPrivateK != null && !encPrivateK.equalsIgnoreCase("")) {
			privateK = Utility.getDecryptedPvtKey(myCon.getApplicationContext(), encPrivateK);
		}

		String urlS = "https://"+pref.getString("servername", "")+"/sc/evs/copyPasteFileFolder";
		InputStream in = null;

		String finalResult = null;
		ByteArrayOutputStream bos = null;
		try {

			in = OpenHttpConnectionForMoveFiles(urlS, uid, pwd, destinationPath, privateK);

			bos = new ByteArrayOutputStream();
			byte[] data   = new byte[8192];
			int nRead;

			// read returns -1 only at end of stream, so the whole body, gunzipped if needed, ends
			// up in bos.
			while ((nRead = in.read(data)) >= 0) {
				bos.write(data, 0, nRead);
			}
			byte[] array = bos.toByteArray();

			String xmlResponse = new String(array, "UTF-8");

			// A blank or whitespace-only body counts as no answer.
			if (xmlResponse.trim().equals("")) {
				finalResult = "Server not responding";
			} else {
				XMLParser xmlParser = new XMLParser(8, myCon);
				xmlParser.parseDocument(xmlResponse);
				String status = xmlParser.getResponse();
				if (status.equalsIgnoreCase("SUCCESS")) {
					finalResult = status;
					details = new ArrayList<Hashtable<String, String>>();
					ArrayList<Hashtable<String, String>> totalDetails = xmlParser.getTotalList();
					// For example, a parsed list of three rows puts rows 1 and 2 into details.
					for (int i=0; i < totalDetails.size(); i++) {
						Hashtable<String, String> row = totalDetails.get(i);
						// the first entry of the parsed list is skipped
						if (i != 0) {
							details.add(row);
						}

					}
				} else if (status.equalsIgnoreCase("ERROR")) {
					String errorMessage = xmlParser.getErrorMessage();
					finalResult = errorMessage;
				}else{
					finalResult = "ERROR";
				}
			}

		}catch(ClientProtocolException cPex){
			finalResult = "Protocol not working(401 Unauthorised.) ";
		}catch (IOException ex) {
			// Every IOException ends here, including the wrapped certificate errors, so all of
			// them show as "No Internet Connection".
			finalResult = "No Internet Connection";
		}catch (Exception e) { 
			finalResult = "Operation failed.Try again.";
		}finally{
			// If the connection failed, in and bos may still be null; the resulting exceptions,
			// like close failures, are swallowed.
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
	 * Builds a form-encoded body and returns the response stream, unzipped if the server sent
	 * gzip. For example, uid "a", pwd "b" and path "/d" give "uid=a&pwd=b&p=%2Fd", because
	 * URLEncoder also encodes slashes.
	 */
	private InputStream OpenHttpConnectionForMoveFiles(String urlString, String username, String password, String destinationPath, String privateK) throws IOException { 


		InputStream in = null;
		try {
			URL url = new URL(urlString);

			if (privateK == null) {
				privateK = "";
			}

			String urlParameters = "uid=" + URLEncoder.encode(username, "UTF-8")
					+ "&pwd=" + URLEncoder.encode(password, "UTF-8")
					+ "&p=" + URLEncoder.encode(destinationPath, "UTF-8");

			if (!privateK.equals("")) {
				urlParameters += "&pvtkey=" + URLEncoder.encode(privateK, "UTF-8");
			}

			// Each queued entry adds its own fileFolderPaths parameter, so the server gets the
			// same key repeated.
			ArrayList<HashMap<String, String>> fileTransferList = ArrayListContainer.getFilesForMove();
			for (int i=0; i < fileTransferList.size(); i++) {

				HashMap<String, String> srcDestDict = fileTransferList.get(i);
				String refFolder = srcDestDict.get("referencefolder");
				String fileName = srcDestDict.get("filename");
				String fileType = srcDestDict.get("filetype");

				String fullPathName;
				// For example, refFolder "/docs" and fileName "x" give "/docs/x"; with filetype
				// "0" it becomes "/docs/x/".
				if (refFolder.endsWith("/")) {
					fullPathName = refFolder + fileName;
				} else {
					fullPathName = refFolder + "/" + fileName;
				}

				// file type "0" is a folder, whose path must end with a slash
				if (fileType.equalsIgnoreCase("0") && !fullPathName.endsWith("/")) {
					fullPathName = fullPathName + "/";
				}

				urlParameters += "&fileFolderPaths=" + URLEncoder.encode(fullPathName, "UTF-8");
			}

			HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();

			try {
				// All four certificate and key errors become an IOException with a localized
				// message, but the outer catch replaces that text.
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

			DataOutputStream wr = null;
			// If sending or opening the response fails, the writer is closed and the connection
			// dropped before the exception is rethrown.
			try {
				wr = new DataOutputStream(conn.getOutputStream());
				wr.writeBytes(urlParameters);
				wr.flush();
				wr.close();
				in = conn.getInputStream();
			} catch (IOException e) {
				if (wr != null) {
					try {
						wr.close();
					} catch (IOException closeEx) {
					}
				}
				conn.disconnect();
				throw e;
			}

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
