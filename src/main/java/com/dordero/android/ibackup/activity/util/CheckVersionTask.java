/*
 * Checks on a background thread whether a backed-up file's version on the server still matches a
 * known one. onPreExecute asks the listener to show progress. doInBackground builds the file path,
 * posts credentials and path over HTTPS, parses the XML reply, and stores a result message plus
 * the file's new version, thumb, lmd and size in fields. onPostExecute then tells the listener the
 * check finished, so callers should read those fields through the getters only after
 * onTaskVersionCheckCompleted.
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
import java.util.Hashtable;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;

public class CheckVersionTask extends AsyncTask<String, Void, Void> {
	
	private String result;
	private String oldVersion;
	private String newVersion;
	private String referenceFolder;
	private String filename;
	private String thumb;
	private String lmd;
	private String contentLength;
	/**
	 * When this is "1" (compared ignoring case), the credentials and server address come from the
	 * sync account's preference keys instead of the default ones.
	 */
	public String isFromSync = "0";
	CheckVersionInterface activity;
	Context myCon;
	/**
	 * Full remote path of the checked file, set during checkNewVersion and exposed by getFullPath.
	 */
	private String delPath =null;

	public CheckVersionTask(Context myCon, CheckVersionInterface activity) {
		this.activity = activity;
		this.myCon = myCon;
	}
	public CheckVersionTask(Context myCon, CheckVersionInterface activity,String isFromSync) {
		this.activity = activity;
		this.myCon = myCon;
		this.isFromSync = isFromSync;
	}
	
	@Override
	protected void onPreExecute() {
		
		activity.showProgressForVersionCheck();
		super.onPreExecute();
	}

	@Override
	protected Void doInBackground(String... params) {
		
		// Expects at least three parameters, in the order old version, reference folder, file
		// name; fewer throw ArrayIndexOutOfBoundsException.
		setOldVersion(params[0]);
		setReferenceFolder(params[1]);
		setFilename(params[2]);
		setResult(checkNewVersion());
		
		
		return null;
	}

	public String getFullPath(){
		return delPath;
	}
	
	/**
	 * Possible results are the server's SUCCESS text when the versions match ignoring case,
	 * "Version Changed", "File must have been deleted", "Server not responding", one of the three
	 * error texts, or null when an invalid server address starts a background address lookup. A
	 * null oldVersion fails at the comparison and ends as "Operation failed.Try again."
	 */
	String checkNewVersion() {

		
		
		String returnMessage = null;
		InputStream container = null;
		ByteArrayOutputStream bo = null;
		
		SharedPreferences settings = myCon.getSharedPreferences("IBackupPrefFile", 0);
		String username = settings.getString("username", "");
		String password = settings.getString("password", "");
		String servername = settings.getString("servername", "");
		if (isFromSync.equalsIgnoreCase("1")) {
			 username = settings.getString("idrivesync_username", "");
			 password = settings.getString("idrivesync_password", "");
			 servername = settings.getString("idrive_sync_server_address", "");
		}
		String encpwd = settings.getString("encpassword", "");

		if(encpwd!=null&&!encpwd.equalsIgnoreCase("")){
			
			Utility.getDecryptedPvtKey(myCon.getApplicationContext(), encpwd);
		}
		
		String url = "https://"+servername+"/sc/evs/getFileListProperties";
		
		// Joins folder and name with exactly one slash: "/Backup/" or "/Backup" with "a.txt" both
		// give "/Backup/a.txt".
		if (referenceFolder.endsWith("/")) {
			
			delPath =referenceFolder +filename;
		}
		else{
			
			delPath = referenceFolder+"/"+filename;
		}
		
		
		try {
			container = OpenHttpConnectionForVersionCheck(url, username, password, delPath);
			bo = new ByteArrayOutputStream();

			byte[] buffer = new byte[8192];
			int bytesRead = 0;
			
			// read returns -1 only at end of stream, so the loop drains the whole reply into
			// memory before it is decoded as UTF-8.
			while ((bytesRead = container.read(buffer)) >= 0) {
				bo.write(buffer, 0, bytesRead);
			}
			byte[] responseArray = bo.toByteArray();
			String fullResponse = new String(responseArray,"UTF-8");
			
			if(fullResponse.trim().equals("")){
				returnMessage="Server not responding";
			}else{
				
				XMLParser parser = new XMLParser(8,myCon);
				parser.parseDocument(fullResponse);
				String responsemsg = parser.getResponse();
				if(responsemsg.equalsIgnoreCase("SUCCESS")){
					
					
					// Takes the second entry of the parsed list, whose "message" key decides
					// whether the file's properties are read.
					Hashtable<String,String> hashTable = (Hashtable<String,String>)parser.getTotalList().get(1);
					String msg=hashTable.get("message");
					
					if(msg.equalsIgnoreCase("SUCCESS")){
					
						newVersion = hashTable.get("ver");
						thumb = hashTable.get("thumb");
						lmd = hashTable.get("lmd");
						contentLength = hashTable.get("size");
						
						
						
						if(oldVersion.equalsIgnoreCase(newVersion)){
							
							returnMessage=responsemsg;
						}else{
							
							returnMessage="Version Changed";
						}
					}else{

						returnMessage="File must have been deleted";
					}					
							
					
				}else{
				   //To handle invalid server address.
				   if(responsemsg.indexOf("INVALID SERVER ADDRESS") != -1){
				   getServerThreadCall();
				   }else{
					returnMessage="Server not responding";
				   }
				}
				
			}
			

		} catch (ClientProtocolException e) {
			// ClientProtocolException is a subclass of IOException, so it must be caught first to
			// get its own message.
			returnMessage="Protocol not working(401 Unauthorised.) ";

		} catch (IOException e) {
			returnMessage="No Internet Connection";

		}
		catch (Exception e) {
			returnMessage="Operation failed.Try again.";

		}
		finally{
			// Close errors are swallowed, including the NullPointerException raised when the
			// connection never opened and container is still null.
			try {
				container.close();
				bo.close();
			} catch (Exception e) {
				
			}
			
		}
		return returnMessage;
	}
	
	private InputStream OpenHttpConnectionForVersionCheck(String url, String username, String password, String path) throws IOException {
		String postData = "";
		
		try {
			
			// Builds a form-encoded body; URLEncoder turns a space into "+" and escapes reserved
			// characters, so a username "a b" is sent as uid=a+b.
			postData = "uid=" + URLEncoder.encode(username, "UTF-8") + "&pwd=" + URLEncoder.encode(password, "UTF-8") + "&p=" + URLEncoder.encode(path, "UTF-8");
		
			HttpsURLConnection conn = (HttpsURLConnection) new URL(url).openConnection();
			
			try {
				// Uses a socket factory built from the app's client certificate; each of the four
				// setup failures becomes an IOException carrying the certificate error text.
				conn.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(myCon.getApplicationContext()));
			} catch (CertificateException e) {
				throw new IOException(myCon.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (NoSuchAlgorithmException e) {
				throw new IOException(myCon.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (KeyStoreException e) {
				throw new IOException(myCon.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (KeyManagementException e) {
				throw new IOException(myCon.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			}
			
			conn.setRequestMethod("POST");
			// The reply is wrapped in a GZIPInputStream only when the server's Content-Encoding
			// says gzip; otherwise the raw stream is returned.
			conn.setRequestProperty("Accept-Encoding", "gzip");
			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			
			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			// On a write failure the stream is closed and the connection dropped before the
			// exception is rethrown, so no open connection is left behind.
			try {
				out.writeBytes(postData);
				out.flush();
			} catch (IOException e) {
				try {
					out.close();
				} catch (IOException ignored) {
				}
				conn.disconnect();
				throw e;
			}
			out.close();
			
			InputStream response = conn.getInputStream();
			String contentEncoding = conn.getContentEncoding();
			if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
				return new GZIPInputStream(response);
			}
			return response;
		} catch (ClientProtocolException e) {
			throw new ClientProtocolException(e.getMessage());
		} catch (IOException e) {
			throw new IOException("No Internet Connection");
		}
	}

	/**
	 * Runs the address lookup on a new thread that is not waited for, and reads the default
	 * username and password keys even for a sync check.
	 */
	private void getServerThreadCall() {
		Runnable runnable = new Runnable() {
	       public void run() {
	    	   
	    	   SharedPreferences settings = myCon.getSharedPreferences("IBackupPrefFile", 0);
	    	   String username = settings.getString("username", "");
	    	   String password = settings.getString("password", "");
	    	   HttpUtils.getServerAddress(username, password, myCon);
	       }
	   };

	   new Thread(runnable).start();
		
	}
	
	@Override
	protected void onPostExecute(Void v) {
		notifyActivityTaskCompleted();
	}

	/**
	 * Lets a new listener take over; passing null makes completion silent, though onPreExecute
	 * still needs a non-null listener.
	 */
	public void setActivity(CheckVersionInterface activity) {
		this.activity = activity;
	}

	
	private void notifyActivityTaskCompleted() {
		if (null != activity) {
			activity.onTaskVersionCheckCompleted();
		}
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}
	
	public String getFilename() {
		return filename;
	}
	
	public void setOldVersion(String oldVersion) {
		this.oldVersion = oldVersion;
	}
	
	public String getOldVersion() {
		return oldVersion;
	}

	public void setNewVersion(String newVersion) {
		this.newVersion = newVersion;
	}
	
	public String getNewVersion() {
		return newVersion;
	}
	
	public void setReferenceFolder(String referenceFolder) {
		this.referenceFolder = referenceFolder;
	}
	
	public String getReferenceFolder() {
		return referenceFolder;
	}
	
	public void setResult(String result) {
		this.result = result;
	}

	public String getResult() {
		return result;
	}

	public String getThumb() {
		return thumb;
	}

	
	
	public String getLMD(){
		return this.lmd;
	}
	
	
	public String getContentLength(){
		return this.contentLength;
	}
}
