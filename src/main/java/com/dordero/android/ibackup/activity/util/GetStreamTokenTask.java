/*
 * Requests a streaming token for a file in the user's own account on a background thread and
 * delivers it to a GetTokenInterface callback. doInBackground stores the path, MIME type and
 * thumbnail flag in fields. getToken then reads the username, password and stored encrypted key
 * from IBackupPrefFile, decrypts the key through Utility, and posts them with the path to the
 * server's getStreamToken endpoint. The XML reply is parsed for a status and a token; an INVALID
 * SERVER ADDRESS reply also starts a background server-address lookup. onPreExecute and
 * onPostExecute show and remove the callback's dialog, and isFromSync is passed through unchanged
 * with the result.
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

public class GetStreamTokenTask extends AsyncTask<String, Void, String> 
{
	
	private String result;
	private String fileName;
	private String fullPath;
	private String mime;
	private String token;
	private String thumb;
	/**
	 * Handed unchanged to streamingFile; it stays "0" unless the three-argument constructor
	 * supplies another value.
	 */
	public String isFromSync="0";
	Context myCon;
	GetTokenInterface activity;
	

	public GetStreamTokenTask(Context con, GetTokenInterface gt)
	{
		this.activity = gt;
		this.myCon = con;		
	}
	
	
	/**
	 * Same as the two-argument form, but with a caller-chosen isFromSync value.
	 */
	public GetStreamTokenTask(Context con, GetTokenInterface gt, String isFromSync)
	{
		this.activity = gt;
		this.myCon = con;	
		this.isFromSync=isFromSync;
	}
	
	
	public String getResult() 
	{
		return result;
	}
	public void setActivity(GetTokenInterface activity) 
	{
		this.activity = activity;
	}
	
	@Override
	protected String doInBackground(String... params) 
	{
		// Expects path, MIME type and thumbnail flag, in that order; fewer than three arguments
		// throws ArrayIndexOutOfBoundsException.
		fullPath = params[0];
		mime = params[1];
		thumb = params[2];
		// E.g. "/docs/clip.mp4" gives "clip.mp4"; a path with no slash is kept whole.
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
			// The third argument receives the token parsed from the reply, which is null unless
			// the status was SUCCESS with at least one entry.
			activity.streamingFile(result,mime,token,fileName,thumb,isFromSync);
		}
					
	}

	String getToken()
	{	
			InputStream inputStream = null;
			String result = null ;
			ByteArrayOutputStream baos = null;
			SharedPreferences settings=myCon.getSharedPreferences("IBackupPrefFile", 0);
			String username=settings.getString("username", "");
			String password =settings.getString("password", "");
			String enc_pvt_key =settings.getString("encpassword", "");
			String pvtkey = "";
			// An empty stored key is passed on as empty; otherwise it is decrypted first.
			// OpenHttpConnectionForMoveFiles adds pvtkey to the body only when the value is
			// non-empty.
			if(enc_pvt_key==null || enc_pvt_key.equalsIgnoreCase(""))
			{
				pvtkey = enc_pvt_key;
			}
			else
			{
				pvtkey = Utility.getDecryptedPvtKey(myCon.getApplicationContext(),enc_pvt_key);
			}
			// Unlike the share task, the host is the account's servername preference, and the
			// request authenticates with credentials instead of a cookie.
			String uploadevsserver=settings.getString("servername", "");
			String url="https://"+uploadevsserver+"/sc/evs/getStreamToken";
	        try
	       {                       
		        // Runs at most once; every branch ends in a break, which sends each error straight
		        // to the return.
		        while(true)
		        {   	
			       try
			       {
			    	   	//This method will check the URl connection
			        	inputStream = OpenHttpConnectionForMoveFiles(url,username,password,pvtkey,fullPath);                	
			        }
			        catch (ClientProtocolException e)
					{
						result = "Protocol not working(401 Unauthorised.) ";
						break;
					}
			        catch (IOException e)
			        {
			        	result = "No Internet Connection";
			        	break;
			        }
			        catch (Exception e)
			        {
			        	// Any other failure while building or sending the request gets a generic
			        	// retry message.
			        	result="Operation failed.Try again.";
			        	break;
			        }
		        	try
		        	{
		        		//Getting the response from the server.
		        		baos = new ByteArrayOutputStream();
		        		byte buf[] = new byte[8192];
		        		int len;
		        		while((len = inputStream.read(buf)) >= 0)
		        		{
		        			baos.write(buf, 0, len);
		        		}
		        		byte[] bytes = baos.toByteArray();
		        		result = new String(bytes, "UTF-8");
		        		// A blank body is reported as a server failure and is not parsed.
		        		if(result . trim(). equals(""))
		        		{
		        			result = "Server not responding";
		        			break;
		        		}
		        		XMLParser parser = new XMLParser(8,myCon);
		            	parser.parseDocument(result);
		        		result = parser.getResponse();
		        		// result now holds the parser's status text, not the raw XML.
		        		if(result.equalsIgnoreCase("SUCCESS"))
		        		{
		        			
		        			ArrayList<Hashtable<String, String>> files = parser.getTotalList();
		        			for(int i=0;i<files.size();i++)
		    				{

		        				// Only the first entry's "token" is kept; an empty list leaves
		        				// token as it was.
		        				if(i==0)
		        				{
		        					Hashtable<String, String> props = files.get(i);
		        					token = props . get("token");
		        				}
		    				}               			
		        		}
		        		else if(result.indexOf("INVALID SERVER ADDRESS")!=-1)
		        		{
		        			getServerThreadCall();
		        		}
		        	 }
		        	 catch (ClientProtocolException e)
					{
						result = "Protocol not working(401 Unauthorised.) ";
				     break;
					}
		          	 catch (IOException e)
		        	 {
		        		result = "No Internet Connection";
		        		break;
		        	 }
		        	 catch (Exception e)
		        	 {
		        		 result="Operation failed.Try again.";
		                    break;
		        	 }
		        	 finally
		        	 {
		        		 // Close failures are swallowed so the status already in result is
		        		 // returned.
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
		 * Form-encodes uid, pwd and p, then pvtkey when it is non-empty and mp4_stream=yes when
		 * thumb is "y", e.g. uid=a&pwd=b&p=%2Fdocs%2Fv.mp4&mp4_stream=yes. It POSTs the body over
		 * HTTPS with the app certificate socket factory and returns the response stream, gunzipped
		 * when Content-Encoding is gzip.
		 */
		private InputStream OpenHttpConnectionForMoveFiles(String urlString,String username,String password,String pvtkey,String filepath) throws IOException
		{
		    InputStream in = null;
		    String pathReq = "";
		    try
		    {
		    	pathReq = "uid="+URLEncoder.encode(username,"UTF-8");
		    	pathReq += "&pwd="+URLEncoder.encode(password,"UTF-8");  
	    		pathReq += "&p="+URLEncoder.encode(filepath,"UTF-8"); 
				if(!pvtkey.equals(""))
				{
					String req_pvtkey="&pvtkey="+URLEncoder.encode(pvtkey,"UTF-8");
					pathReq+=req_pvtkey;
				}
	    		if(thumb.equalsIgnoreCase("y"))
	    		{
	    			pathReq = pathReq + "&mp4_stream="+URLEncoder.encode("yes","UTF-8");
	    		}	    		
		    	
                URL url=new URL(urlString);
                HttpsURLConnection conn = (HttpsURLConnection)url.openConnection();
				try {
					// Certificate setup failures become IOExceptions with the
					// client_certificate_exception text, which the outer catch then replaces.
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
  				conn.setRequestProperty("Accept-Encoding", "gzip");

  				conn.setUseCaches (false);
                conn.setDoInput(true);
                conn.setDoOutput(true);

                DataOutputStream os=new DataOutputStream(conn.getOutputStream());
                // writeBytes keeps only the low byte of each char, which is enough because
                // URLEncoder output is ASCII.
                os.writeBytes(pathReq);
                os.flush();
                os.close();
                
                // getInputStream throws an IOException on an HTTP error status, which getToken
                // reports as "No Internet Connection".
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
				// All I/O failures reach getToken with this one message.
				throw new IOException("No Internet Connection");
			}		
		}
		
		/**
		 * Runs the server-address lookup on a new thread, so getToken returns without waiting for
		 * it; the thread reads the credentials from preferences itself.
		 */
		private void getServerThreadCall()
		{
			 final Runnable mStatusChecker = new Runnable() 
			   {            
			        public void run()
			        {
			        	SharedPreferences settings=GetStreamTokenTask.this.myCon.getSharedPreferences("IBackupPrefFile", 0);
				        String userName=settings.getString("username", "");
				        String password=settings.getString("password", "");
				        HttpUtils.getServerAddress(userName,password,GetStreamTokenTask.this.myCon);
			        };
			   };	    		    	   
		    Thread t = new Thread(mStatusChecker);
	        t .start();	}
		
		
}
