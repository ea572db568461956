/*
 * Creates a folder in the background. doInBackground first checks the local DbFileInfo table for a
 * folder of that name under the selected path, and only when none exists posts a create request to
 * the server and parses its XML reply. The outcome is kept in strResult and strErrorMessage for
 * the host to read through the getters. The host is told through FolderInterface: progress before
 * the work and completion after it, on the UI thread. setActivity lets a replacement host attach
 * and, if the task has already finished, get the completion call at once.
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

public class FolderTask extends AsyncTask<String,Void,Void> {

	private String strSelectedDrivePath;
	/**
	 * Holds a server response word such as SUCCESS or EXISTS, "fail" for a local duplicate, a
	 * fixed message on network failure, or null for an empty reply; null until doInBackground
	 * ends.
	 */
	private String strResult;
	/**
	 * Starts empty so getErrorMessage returns "" before the task runs; cleared again on SUCCESS.
	 */
	String strErrorMessage="";
	Context myCon;
	private DbFileInfo filedb;
	private String newfolderName;
	/**
	 * Set only in onPostExecute, so setActivity can replay the completion to a host attached
	 * afterwards.
	 */
	private boolean completed;
	/**
	 * May be replaced or set to null through setActivity, and notifications are skipped while it
	 * is null.
	 */
	private FolderInterface activity;
	
	public FolderTask(Context context,FolderInterface activity){
		super();
		this.activity=activity;
		myCon=context;
		filedb=new DbFileInfo(context);
	}
	
	public String getResult(){
		return strResult;
	}
	
	public String getErrorMessage(){
		return strErrorMessage;
	}
	
	@Override
	protected void onPreExecute(){
		activity.showProgressForFolderTask();
	}
	
	public String getNewFolderName(){
		return newfolderName;
	}
	
	@Override
    protected Void doInBackground(String... param) {
		// Expects two parameters, the drive path and the new folder name; passing fewer throws
		// ArrayIndexOutOfBoundsException.
		strSelectedDrivePath=param[0];
		newfolderName=param[1];
		// A local match skips the network call, and strResult is then the lowercase "fail" rather
		// than a server word.
		if(filedb.isDirectoryPresent(strSelectedDrivePath, newfolderName)){
			strResult="fail";
			strErrorMessage="Folder already exists";
		}
		else{
			strResult=createFolder();
		}
		
		return null;
	}
	
	@Override
	protected void onPostExecute(Void param) {
		// Set before notifying, so a host that reattaches later through setActivity also receives
		// the call.
		completed=true;
		notifyActivityTaskCompleted();
	}
	
	
	public void setActivity(FolderInterface activity) {
        this.activity = activity;
        if (completed) {
            notifyActivityTaskCompleted(); 
            
        }
    }
	
	 private void notifyActivityTaskCompleted() {
	        if (null != activity) {
	            activity.onTaskFolderCompleted();              
	        }
	    }
	private String createFolder(){
		// Returned when the generic Exception handler below runs, since strVal is then never
		// overwritten.
		String strVal="Operation failed.Try again.";
		InputStream in = null;
		ByteArrayOutputStream out = null;
		byte [] buf;
		String sUrl="";
		SharedPreferences sharedPref = myCon.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
		String userName = sharedPref.getString("username", "");
		String passWord = sharedPref.getString("password", "");
		String strServerName = sharedPref.getString("servername", "");
		String strPath=strSelectedDrivePath;
		String pvtkey=sharedPref.getString("encpassword", "");
		// The stored key is decrypted only when non-empty; an empty value leaves pvtkey as "", so
		// no pvtkey field is posted.
		if(pvtkey!=null && !pvtkey.equalsIgnoreCase(""))
			pvtkey=Utility.getDecryptedPvtKey(myCon.getApplicationContext(), pvtkey);
		
		// Reads the servername preference again with the earlier value as default, so both reads
		// yield the same host.
		sUrl="https://" + sharedPref.getString("servername", strServerName)+ "/sc/evs/createFolder";	

		try {
			
			in=OpenHttpConnectionForFolder(sUrl, userName, passWord, strPath, newfolderName,pvtkey);
			out = new ByteArrayOutputStream();
            int size = 0;
           // Reads the whole reply into memory in 8192-byte chunks until read returns -1.
           buf=new byte[8192];
            while ((size = in.read(buf)) >= 0) {
                out.write(buf, 0, size);
            }
            buf = out.toByteArray();
            String xml=new String( buf,"UTF-8"); 
            
            // A blank body returns null without parsing, and the finally block still closes both
            // streams.
            if(xml.trim().equals("")){
            	strErrorMessage="Server not responding";
            	return null;      	
            }
	        XMLParser parser=new XMLParser(8,myCon);
	        parser.parseDocument(xml);
	        String response=parser.getResponse();
	        
	        if(response.equalsIgnoreCase("SUCCESS")){
	        	strErrorMessage="";
	        } else if(response.equalsIgnoreCase("EXISTS")){
	        	strErrorMessage="File/folder already exists.";
			}
			else if(response.equalsIgnoreCase("FAIL")){
				strErrorMessage=parser.getErrorMessage();
				
			} 
	        else if(response.equalsIgnoreCase("ERROR")){
	        	strErrorMessage=parser.getErrorMessage(); 
	        	// This message only starts a background refresh of the server address; the current
	        	// call still returns ERROR.
	        	if(strErrorMessage.indexOf("INVALID SERVER ADDRESS")!=-1){
		        	getServerThreadCall(); 
		        }         
	        }   
	        // Any other response word is passed through unchanged, with strErrorMessage left as it
	        // was.
	        strVal=response;
	        
		}
		catch (ClientProtocolException e) {
			// ClientProtocolException is a subclass of IOException, so this handler must stay
			// before the IOException one to be reached.
			strErrorMessage="Protocol not working(401 Unauthorised.) ";
			return "Protocol not working(401 Unauthorised.) ";
		
		}
		catch(IOException e){
			String certMsg=myCon.getApplicationContext().getResources()
					.getString(R.string.client_certificate_exception);
			// The certificate message is the one OpenHttpConnectionForFolder throws when SSL setup
			// fails, so it is kept, and every other I/O failure is reported as no connection.
			if(certMsg.equals(e.getMessage())){
				strErrorMessage=certMsg;
				return certMsg;
			}
			strErrorMessage="No Internet Connection";
			return "No Internet Connection";
		}
		catch (Exception e) {
			strErrorMessage="Operation failed.Try again.";
		}
		
		finally{
			// Close failures are ignored, including the case where a stream was never opened.
			try{			
			in.close();
			out.close();
			}catch(Exception ex){}	
		}
		
		
		return strVal;
	}
	
	
	private InputStream OpenHttpConnectionForFolder(String urlString,String userName,String passWord,
			String strPath,String newFolderName,String pvtkey) throws IOException {

		InputStream in;

		try {
			// Each value is form-encoded, so for example the path '/My Docs' is sent as
			// p=%2FMy+Docs.
			String strPostData="uid="+ URLEncoder.encode(userName,"UTF-8")+
					"&pwd="+URLEncoder.encode(passWord, "UTF-8")+
					"&p="+URLEncoder.encode(strPath, "UTF-8")+
					"&foldername="+URLEncoder.encode(newFolderName, "UTF-8");
			// The pvtkey field is added only for a non-empty key.
			if(pvtkey.length()>0){
				strPostData+="&pvtkey="+URLEncoder.encode(pvtkey, "UTF-8");
			}
			
			URL url = new URL(urlString);

			HttpsURLConnection httpConn = (HttpsURLConnection) url.openConnection();
			try {
				// All four certificate and key store exceptions become one IOException carrying
				// the client_certificate_exception text, which createFolder then recognises by
				// message.
				httpConn.setSSLSocketFactory(Utility
						.getSSLSocketFactory_Certificate(myCon.getApplicationContext()));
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
			httpConn.setRequestMethod("POST");
			httpConn.setRequestProperty("Accept-Encoding", "gzip");			//Accept Compressed content.
			httpConn.setUseCaches(false);
			httpConn.setDoInput(true);
			httpConn.setDoOutput(true);		

			// Send request
			DataOutputStream wr = new DataOutputStream (
			httpConn.getOutputStream ());
			
			wr.writeBytes (strPostData);
			wr.flush ();
			// The body is written and its stream closed before getInputStream, which is when the
			// response is read.
			wr.close ();

			//Returns the compressed input stream if the response header is 'gzip' else returns input stream.
			InputStream inputStream = httpConn.getInputStream();
			String contentEncoding = httpConn.getContentEncoding();
			in = contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")
					? new GZIPInputStream(inputStream) : inputStream;
		}
		catch (ClientProtocolException e) {
			// Rethrown here, before the general IOException handler, which would otherwise rewrite
			// it as No Internet Connection.
			throw new ClientProtocolException(e.getMessage());
		}
		catch(IOException export){
			// Only the certificate message survives; any other I/O message is replaced with No
			// Internet Connection.
			if(myCon.getApplicationContext().getResources()
					.getString(R.string.client_certificate_exception).equals(export.getMessage())){
				throw export;
			}
			throw new IOException("No Internet Connection");	
		}		
		return in; 
	}			
	
	//This thread call is made, when the request gives invalid server address
				private void getServerThreadCall(){
					// Runs on its own thread, reading the stored username and password and passing
					// them to HttpUtils.getServerAddress; the task never waits for it to finish.
					Runnable runnable=new Runnable() {			
						
						@Override
						public void run() {
							SharedPreferences sharedPref = myCon.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
							String strUserName = sharedPref.getString("username", "");
							String strPassword = sharedPref.getString("password", "");
							HttpUtils.getServerAddress(strUserName, strPassword,myCon);
							
						}
					};
					
				
					Thread mythread=new Thread(runnable);
					mythread.start();
				}
			
	
}
