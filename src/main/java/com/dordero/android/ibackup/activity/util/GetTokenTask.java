/*
 * Fetches a token for the stored account from the getToken endpoint on the host in the
 * user_location preference, and passes the raw reply text to a GetTokenTaskInterface callback.
 * doInBackground reads the username and password from IBackupPrefFile and takes op_type from its
 * first argument. getTokenForOldAccount posts them through OpenHttpConnectionForOldAccount and
 * reads the whole body. Unlike the stream-token tasks, no XML is parsed and no dialog is shown.
 * Failures come back as strings starting with "ERROR:", and the reply is trimmed before delivery.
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
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;

public class GetTokenTask extends AsyncTask<String, Void, String> 
{
	Context myCon;
	GetTokenTaskInterface getTokenTaskInterface;
	public GetTokenTask(Context context, GetTokenTaskInterface getTokenTaskInterface)
	{
		myCon=context;
		this.getTokenTaskInterface=getTokenTaskInterface;
	}
	@Override
	protected String doInBackground(String... params) 
	{
		SharedPreferences settings=myCon.getSharedPreferences("IBackupPrefFile", 0);
		String userName=settings.getString("username", "");
		String password=settings.getString("password", "");
		// params[0] is sent as op_type, so execute needs at least one argument.
		return getTokenForOldAccount(userName,password,params[0]);
		
	}
	
	public void setActivity(GetTokenTaskInterface getTokenTaskInterface) {
		this.getTokenTaskInterface = getTokenTaskInterface;
	}
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// A null callback, e.g. after setActivity(null), means the result is dropped.
		if(getTokenTaskInterface != null)
		{
			getTokenTaskInterface.onGetTokenTaskCompleted(result);;
		}
	}
	
	private String getTokenForOldAccount(String userName,String password,String opType)
	{
		 InputStream inputStream = null;
		 // Also the result when the body is blank, because that branch breaks without assigning.
		 String result = "ERROR:No Internet Connection";
    	ByteArrayOutputStream baos = null;
		SharedPreferences settings=myCon.getSharedPreferences("IBackupPrefFile", 0);
		settings.getString("servername", password);
		String url="https://"+settings.getString("user_location", "")+"/ibackup/desktop/getToken";
        try
       {                       
	        while(true)
	        {
	        	try
	        	{
	        		//This method will check the URl connection
        			inputStream = OpenHttpConnectionForOldAccount(url,userName,password,opType);                	
	        	}
	        	catch (ClientProtocolException e)
				{
	        		result = "ERROR:Protocol not working(401 Unauthorised.) ";
					break;
				}
	        	catch (IOException e)
	        	{
	        		result = "ERROR:No Internet Connection";
	        		break;
	        	}
	        	catch (Exception e)
	        	{
	        		result = "ERROR:Operation failed.Try again.";
	                break;
	        	}       		       
	        	try
	        	{
	        		//Getting the response from the server.
	        		baos = new ByteArrayOutputStream();
	        		// Reads in 1 KB chunks until read returns -1.
	        		byte buf[] = new byte[1024];
	        		int len;
	        		while((len = inputStream.read(buf)) >= 0)
	        		{
	        			baos.write(buf, 0, len);
	        		}
	        		byte[] bytes = baos.toByteArray();
	        		// Decodes with the platform default charset, which is UTF-8 on Android.
	        		String response = new String(bytes);
	        		if(response . trim(). equals(""))
	        		{
	        			break;
	        		}
	        		// The reply is returned unparsed, so the callback sees the server's own text
	        		// on success or on a server-side error.
	        		result = response;
	        	 }
	        	 catch (ClientProtocolException e)
				{
	        		result = "ERROR:Protocol not working(401 Unauthorised.) ";
			     break;
				}
	          	 catch (IOException e)
	        	 {
	        		result = "ERROR:No Internet Connection";
	        		break;
	        	 }
	        	 catch (Exception e)
	        	 {
	        		    result = "ERROR:Operation failed.Try again.";
	                    break;
	        	 }
	        	 finally
	        	 {
	        		 try
	        		 {
	        			 inputStream.close();
	        			 baos.close();
	        		 }
	        		 catch (Exception e)
	        		 {}
	        	 }
	        	 
	        	 break;                                            
	        }
        }
        catch (Exception e)
        {
        }
        // Trims surrounding whitespace from both replies and error texts, e.g. the trailing space
        // in the "Unauthorised.) " message.
        return result.trim();
		
	}
	
	/**
	 * Form-encodes uid, pwd and op_type, POSTs them over HTTPS with the app certificate socket
	 * factory, and returns the body stream, gunzipped when Content-Encoding is gzip.
	 */
	private InputStream OpenHttpConnectionForOldAccount(String urlString,String userName,String password, String op_type) throws IOException
	{
	    InputStream in = null;
	    String pathReq = "";
	    try{
	    pathReq = "uid="+URLEncoder.encode(userName,"UTF-8");
	    pathReq += "&pwd="+URLEncoder.encode(password,"UTF-8");  
	    pathReq += "&op_type="+URLEncoder.encode(op_type,"UTF-8");
	    
        URL url=new URL(urlString);
        HttpsURLConnection conn = (HttpsURLConnection)url.openConnection();
		try {
			// Uses the Context as given, where the stream-token tasks pass the application
			// context.
			conn.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(myCon));
		} catch (CertificateException e) {
			throw new IOException(myCon.getResources().getString(
             	   R.string.client_certificate_exception));
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(myCon.getResources().getString(
             	   R.string.client_certificate_exception));
		} catch (KeyStoreException e) {
			throw new IOException(myCon.getResources().getString(
             	   R.string.client_certificate_exception));
		} catch (KeyManagementException e) {
			throw new IOException(myCon.getResources().getString(
             	   R.string.client_certificate_exception));
		}
        conn.setRequestMethod("POST");
	    conn.setRequestProperty("Accept-Encoding", "gzip");

        conn.setUseCaches (false);
        conn.setDoInput(true);
        conn.setDoOutput(true);

        DataOutputStream os=new DataOutputStream(conn.getOutputStream());
        os.writeBytes(pathReq);
        os.flush();
        os.close();

        // Reading the response code sends the request and waits for the status before the body
        // stream is opened.
        conn.getResponseCode();
	    in=conn.getInputStream();
	    String contentEncoding = conn.getContentEncoding();
		if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip"))
		{            
			in=new GZIPInputStream(in);
		}
 	    return in;    
			
	}
	catch (ClientProtocolException e)
	{
		throw new ClientProtocolException(e.getMessage());
	}
	catch (IOException e)
	{
		// Every I/O failure, including certificate setup, reaches getTokenForOldAccount with this
		// same message.
		throw new IOException("No Internet Connection");
	}
	
}
	
	/**
	 * Implemented by the caller; onPostExecute calls it on the UI thread with the trimmed reply or
	 * an "ERROR:" message.
	 */
	public interface GetTokenTaskInterface
	{
		public void onGetTokenTaskCompleted(String resultString);
	}


}
