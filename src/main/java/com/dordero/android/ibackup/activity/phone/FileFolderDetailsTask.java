/*
 * Fetches the last-modified value of one remote folder off the main thread and reports back
 * through a callback. Callers set the folder path and execute the task. In
 * onFileFolderDetailsTaskCompleted they read getResult, which holds SUCCESS or a readable message,
 * and getLmd when it succeeded. The background step reads the stored account settings, posts them
 * to the browseFolder service, collects the whole reply and parses it as XML.
 */
package com.dordero.android.ibackup.activity.phone;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.dordero.android.ibackup.activity.R;
import app.backup.AccountLoginHelper;
import com.dordero.android.ibackup.activity.util.Utility;
import app.backup.XmlResponseHandler;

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
import java.util.Hashtable;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;

public class FileFolderDetailsTask extends AsyncTask<Void, Void, Void>  {
	Context myCon;
	FileFolderDetailsTaskInterface activity;
	/**
	 * strResult is filled after doInBackground, lmd only on a SUCCESS reply, and path must be set
	 * before execute because it goes into the request.
	 */
	private String strResult,lmd,path;
	
	public FileFolderDetailsTask(Context con,FileFolderDetailsTaskInterface act) {
		myCon = con;
		setActivity(act);
	}
	
	void setActivity(FileFolderDetailsTaskInterface act) {
		activity = act;
	}

	@Override
	protected Void doInBackground(Void... params) {
		String strResult="";
		strResult = getDataFromServerForFiles();
		setResult(strResult);
		return null;
	}

	@Override
	protected void onPostExecute(Void v) {
		super.onPostExecute(v);
		// onPostExecute runs on the main thread after doInBackground has stored the result, so the
		// callback can read it directly. With a null activity the result is only kept for
		// getResult.
		if (activity != null) {
			activity.onFileFolderDetailsTaskCompleted();
		}
	}
	public void setLmd(String lmd) {
		this.lmd = lmd;
	}
	public String getLmd() {
		return lmd;
	}
	public void setPath(String strPath) {
		this.path = strPath;
	}
	public String getPath() {
		return path;
	}
	private String getDataFromServerForFiles() {
		String strResult = "";
		InputStream inputStream = null;
		ByteArrayOutputStream os= null;
		String data="";
		String strServerAddress="";
		SharedPreferences pref = myCon.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
		strServerAddress = pref.getString("servername", "");
		String strUserId = pref.getString("username", "");
		String strPassword = pref.getString("password", "");
		String strSavedPvtKeyPrevious=pref.getString("encpassword", "");
		// An empty encpassword stays empty and is later left out of the request; any other value
		// is decrypted before use.
		if(strSavedPvtKeyPrevious!=null && !strSavedPvtKeyPrevious.equalsIgnoreCase("")){
			strSavedPvtKeyPrevious=Utility.getDecryptedPvtKey(myCon.getApplicationContext(), strSavedPvtKeyPrevious);	
		}
		String URL = "https://"+strServerAddress+"/sc/evs/browseFolder";
		try {
			inputStream = OpenHttpConnectionEvsListing(URL,strUserId, strPassword,strSavedPvtKeyPrevious);
			byte[] buffer = new byte[8192];  
			int bytesRead;
			os =new ByteArrayOutputStream();
			// Reads until read returns -1, holding the whole reply in memory before decoding it as
			// UTF-8.
			while((bytesRead = inputStream.read(buffer)) >= 0) 
			{
				os.write(buffer, 0, bytesRead);
			}
			buffer = os.toByteArray();
			data=new String(buffer, "UTF-8");
			if(data.trim().equals("")){
				strResult = "Server not responding";
			}else {
				Hashtable<String,String> h = null;
				// parse xml 
				XmlResponseHandler parser = new XmlResponseHandler(8,myCon);
				parser.parseString(data);
				String response = parser.getResult();			
				if (response.equalsIgnoreCase("SUCCESS")) {
					// On success the value comes from the parsed item at index 1, under the key
					// lmd.
					h = parser.getItems().get(1);
					String lmdDateSeconds =h.get("lmd");
					setLmd(lmdDateSeconds);
					strResult="SUCCESS";
				} else if (response.indexOf("INVALID SERVER ADDRESS") != -1){
					// An invalid server address starts a background refresh of the address and
					// leaves the result empty, so the caller sees neither SUCCESS nor an error
					// text.
					getServerThreadCall();  
				}else{
					strResult = parser.getErrorMessage();
				}
			}
		}catch(ClientProtocolException c) {
			// Checked ahead of the IOException branch because ClientProtocolException is a
			// subclass of IOException.
			strResult  = "Protocol not working(401 Unauthorised.) ";
		}catch(IOException e) {
			strResult  = "No Internet Connection";
		}catch(Exception e) {
			strResult  = "Operation failed.Try again.";
		}finally{
			// Both closes swallow every error, including those from streams left null when the
			// connection never opened, so cleanup never replaces the result.
			try {
				inputStream.close();
			}catch(Exception e){			
			}finally {
				try {
					os.close();
				}catch(Exception e){				
				}
			}
		}
		return strResult;
	}
	private InputStream OpenHttpConnectionEvsListing(String strURL, String strUserId,String strPassword,String strSavedPvtKeyPrevious) throws IOException {

		InputStream in = null;
		try  {
			DataOutputStream w;
			// Form-encoded body with each value URL-encoded as UTF-8. A null path makes encode
			// throw, and the outer method then reports its generic failure text.
			String requestString = "uid=" + URLEncoder.encode(strUserId, "UTF-8")+"&pwd=" + URLEncoder.encode(strPassword, "UTF-8") +
					"&p=" + URLEncoder.encode(getPath(), "UTF-8");
			if(strSavedPvtKeyPrevious!=null && !strSavedPvtKeyPrevious.equals("")){
				requestString = requestString + "&pvtkey=" + URLEncoder.encode(strSavedPvtKeyPrevious, "UTF-8");
			}
			URL url = new URL(strURL);
			HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
			try {
				// Any certificate, algorithm, key store or key management failure while building
				// the socket factory becomes an IOException carrying the same resource message.
				con.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(myCon.getApplicationContext()));
			}catch(CertificateException ce){
				throw new IOException("" +
						myCon.getApplicationContext().getResources().getString(R.string.client_certificate_exception) + "");
			}catch(NoSuchAlgorithmException ase){
				throw new IOException("" +
						myCon.getApplicationContext().getResources().getString(R.string.client_certificate_exception) + "");
			} catch (KeyStoreException kse) {
				throw new IOException("" +
						myCon.getApplicationContext().getResources().getString(R.string.client_certificate_exception) + "");
			}catch(KeyManagementException kme){
				throw new IOException("" +
						myCon.getApplicationContext().getResources().getString(R.string.client_certificate_exception) + "");
			}
			con.setRequestMethod("POST");
			// gzip is asked for here, and the reply is unwrapped below only when the response's
			// Content-Encoding says gzip.
			con.setRequestProperty("Accept-Encoding","gzip");

			con.setUseCaches(false);
			con.setDoInput(true);
			con.setDoOutput(true);				
			w = new DataOutputStream(con.getOutputStream());
			w.writeBytes(requestString);
			w.flush();
			w.close();
			in = con.getInputStream();
			String gzipDetails=con.getContentEncoding();
			if(gzipDetails!=null && gzipDetails.equalsIgnoreCase("gzip"))
				in = new GZIPInputStream(in);
		}catch (ClientProtocolException e) {
			throw new ClientProtocolException(e.getMessage());
		}catch (IOException e) {
			// Every IOException, including the certificate ones raised above, leaves this method
			// with the message No Internet Connection.
			throw new IOException("No Internet Connection");
		}
		return in;
	}

	/**
	 * Starts a detached thread that asks AccountLoginHelper for a fresh server address using the
	 * stored credentials; nothing waits for it or reports its outcome.
	 */
	private void getServerThreadCall() {
		Runnable viewOrders = new Runnable() {
			public void run() {
				SharedPreferences  pref = myCon.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
				AccountLoginHelper.fetchServerAddress(pref.getString("username", ""), pref.getString("password", ""),myCon);
			}
		};
		Thread thread =  new Thread(viewOrders);
		thread.start();
	}
	public void setResult(String s){
		strResult = s;
	}
	public String getResult(){
		return strResult;
	}
	/**
	 * Implemented by the caller to learn that the task has finished. It takes no arguments, so
	 * results are read back from the task.
	 */
	public interface FileFolderDetailsTaskInterface {
		public void onFileFolderDetailsTaskCompleted();
	}
}
