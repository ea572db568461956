/*
 * Fetches a streaming token for a shared file on a background thread and hands it to a
 * GetTokenShareInterface callback. doInBackground stores the path, MIME type and thumbnail flag in
 * fields. getToken then posts the path to the share server's getStreamToken endpoint through
 * OpenHttpConnectionForToken, reads the whole reply and parses it with XMLParser. The callback's
 * dialog is shown in onPreExecute and removed in onPostExecute, which delivers the status string
 * together with the token, MIME type, file name and flag left in fields by the background step.
 * The server host and cookie come from the IBackupPrefFile preferences.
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
import java.util.Hashtable;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;

public class GetStreamTokenShareTask extends AsyncTask<String, Void, String> 
{
	/**
	 * Last value returned by doInBackground, readable through getResult once the task has run.
	 */
	private String result;
	private String fileName;
	private String fullPath;
	private String mime;
	private String token;
	/**
	 * Third execute argument; "y" in any case adds mp4_stream=yes to the request body.
	 */
	private String thumb;
	public String isFromSync="0";
	Context myCon;
	/**
	 * onPostExecute calls this only when it is non-null, so setActivity(null) stops the result
	 * from being delivered.
	 */
	GetTokenShareInterface activity;
	

	public GetStreamTokenShareTask(Context con, GetTokenShareInterface gt)
	{
		this.activity = gt;
		this.myCon = con;		
	}
	
	
	public String getResult() 
	{
		return result;
	}
	public void setActivity(GetTokenShareInterface activity) 
	{
		this.activity = activity;
	}
	
	@Override
	protected String doInBackground(String... params) 
	{
		// Expects at least three arguments in this order: full path, MIME type, thumbnail flag;
		// with fewer, an ArrayIndexOutOfBoundsException is thrown.
		fullPath = params[0];
		mime = params[1];
		thumb = params[2];
		// Keeps the text after the last slash, e.g. "/a/b/movie.mp4" gives "movie.mp4"; with no
		// slash lastIndexOf is -1, so the whole path is kept.
		fileName=fullPath.substring(fullPath.lastIndexOf("/") + 1);
		result=getToken();
		return result;
	}
	
	@Override
	protected void onPreExecute() 
	{
		super.onPreExecute();
		activity.showDailogStreaming();			
	}

	@Override
	protected void onPostExecute(String result) 
	{
		super.onPostExecute(result);
		if(activity != null)
		{
			activity.removeDailogStreaming();
			// result is the parser status or an error message; token is still null unless the
			// reply was SUCCESS with at least one entry.
			activity.streamingShareFile(result,mime,token,fileName,thumb);
		}
					
	}

	String getToken()
	{	
		InputStream inputStream = null;
		// Also the result when opening the connection throws a non-IO exception, because that
		// catch breaks without assigning.
		String result = "No Internet Connection";
		ByteArrayOutputStream baos = null;
		SharedPreferences settings=myCon.getSharedPreferences("IBackupPrefFile", 0);        
	    String shareevsserver=settings.getString("shareevsserver", "");
	    String cookie=settings.getString("sharecookie", shareevsserver);
		String url="https://"+shareevsserver+"/sc/evs/getStreamToken";
        try
       {                       
	        // Runs at most once: every path ends in a break, so the loop only lets each error case
	        // jump straight to the return.
	        while(true)
	        {   	
		       try
		       {
		    	   	//This method will check the URl connection
		        	inputStream = OpenHttpConnectionForToken(url,cookie,fullPath);                	
		        }
		        catch (IOException e)
		        {
		        	result = "No Internet Connection";
		        	break;
		        }
		        catch (Exception e)
		        {
		        	break;
		        }
	        	
	        	try
	        	{
	        		//Getting the response from the server.
	        		baos = new ByteArrayOutputStream();
	        		// Reads in 8 KB chunks until read returns -1 at end of stream.
	        		byte buf[] = new byte[8192];
	        		int len;
	        		while((len = inputStream.read(buf)) >= 0)
	        		{
	        			baos.write(buf, 0, len);
	        		}
	        		byte[] bytes = baos.toByteArray();
	        		String response = new String(bytes, "UTF-8");
	        		// A blank body is reported as a server failure instead of being parsed.
	        		if(response . trim(). equals(""))
	        		{
	        			result = "Server not responding";
	        			break;
	        		}
	        		result=response;
	        		// getResponse gives the status text and getTotalList gives the parsed entries
	        		// as string maps.
	        		XMLParser parser = new XMLParser(8,myCon);
	            	parser.parseDocument(result);
	        		result = parser.getResponse();
	        		
	        		if(result.equalsIgnoreCase("SUCCESS"))
	        		{
	        			
	        			ArrayList<Hashtable<String, String>> files = parser.getTotalList();
	        			for(int i=0;i<files.size();i++)
	    				{
	        				// Only the first entry's "token" value is kept; later entries are
	        				// ignored, and an empty list leaves token unchanged.
	        				if(i==0)
	        				{
	        					Hashtable<String, String> props = files.get(i);
	        					token = props . get("token");
	        				}
	    				}               			
	        		}
	        		
	        		else 
	        		{	        			
	        			// Any other status, such as an error text from the server, is returned as
	        			// is for the callback.
	        			break;
	        		}
	        	 }
	        	 catch (IOException e)
	        	 {
	        		result = "No Internet Connection";
	        		break;
	        	 }
	        	 catch (Exception e)
	        	 {
	        		 result="No Internet Connection";
	                    break;
	        	 }
	        	 finally
	        	 {
	        		 // A failure while closing either stream is swallowed, so the status already
	        		 // in result is kept.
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
        return result;
				
	}

		/**
		 * Builds the form body p=<encoded path>, plus mp4_stream=yes when thumb is "y". It POSTs
		 * the body over HTTPS with the app's certificate socket factory and the stored cookie, and
		 * returns the response stream, gunzipped when the server says so.
		 */
		private InputStream OpenHttpConnectionForToken(String urlString,String cookie,String path) throws IOException
		{
		    InputStream in = null;
		    String pathReq = "";
		    
		    try
		    {
		    	pathReq = "p="+URLEncoder.encode(path,"UTF-8");
		    	if(thumb.equalsIgnoreCase("y"))
	    		{
	    			pathReq = pathReq + "&mp4_stream="+URLEncoder.encode("yes","UTF-8");
	    		}
		    	
                URL url=new URL(urlString);
                HttpsURLConnection conn = (HttpsURLConnection)url.openConnection();
				try {
					// Each certificate setup failure becomes an IOException carrying the
					// client_certificate_exception text, which the outer IOException catch below
					// then replaces.
					conn.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(myCon.getApplicationContext()));
				} catch (CertificateException e) {
					throw new IOException(myCon.getApplicationContext().getResources().getString(
                         	   R.string.client_certificate_exception));
				} catch (NoSuchAlgorithmException e) {
					throw new IOException(myCon.getApplicationContext().getResources().getString(
                         	   R.string.client_certificate_exception));
				} catch (KeyStoreException e) {
					throw new IOException(myCon.getApplicationContext().getResources().getString(
                         	   R.string.client_certificate_exception));
				} catch (KeyManagementException e) {
					throw new IOException(myCon.getApplicationContext().getResources().getString(
                         	   R.string.client_certificate_exception));
				}
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Cookie",cookie); 
  				// Asking for gzip is why the Content-Encoding check below may wrap the stream.
  				conn.setRequestProperty("Accept-Encoding", "gzip");

  				conn.setUseCaches (false);
                conn.setDoInput(true);
                conn.setDoOutput(true);

                DataOutputStream os=new DataOutputStream(conn.getOutputStream());
                os.writeBytes(pathReq);
                os.flush();
                os.close();
                
                // getInputStream throws an IOException for HTTP error statuses, which reaches
                // getToken as "No Internet Connection".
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
			    // Every I/O failure, including certificate setup, is reported with this same
			    // message.
			    throw new IOException("No Internet Connection");
			}
			
		}
	
}
