/*
 * Fetches a public share link for each file queued in ArrayListContainer.getFilesForShare(), with
 * one HTTPS POST per file on the AsyncTask worker thread. doInBackground runs multipleShare, which
 * writes each link into its ShareInfo and leaves one status string in the result field.
 * onPostExecute then calls the registered MultipleShareInterface on the UI thread, which can read
 * that string through getResult. The stored username and password are read from the private
 * "IBackupPrefFile" preferences on every run, defaulting to empty strings.
 */
package com.dordero.android.ibackup.activity.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class MultipleShareTask extends
		android.os.AsyncTask<String, Void, Void> {

	/**
	 * Status of the last run: "SUCCESS", a server or error message, or null if no file was queued;
	 * it is set before onPostExecute fires the callback.
	 */
	String result;

	MultipleShareInterface activity;

	Context myCon;

	public MultipleShareTask(MultipleShareInterface activity,Context context) {
		this.activity = activity;
		this.myCon=context;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected Void doInBackground(String... params) {
		result=multipleShare();
		return null;
	}
	
	public String getResult()
	{
		return result;
	}
	/**
	 * Replaces the callback target; if it is null at completion, no callback is made.
	 */
	public void setActivity(MultipleShareInterface activity)
	{
		this.activity=activity;
	}

	@Override
	protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (activity != null) {
				activity.onMultipleShareTaskCompleted();
			}
		
	}

	private String multipleShare() {
		// stays null when there are no files to share
		String result = null;
		InputStream in = null;
		ByteArrayOutputStream temp=null;
		SharedPreferences PfAppBackup = myCon.getSharedPreferences(
				"IBackupPrefFile", Context.MODE_PRIVATE);
		String userName = PfAppBackup.getString("username", "");
        String password = (PfAppBackup.getString("password", ""));
		try {
			// The status is overwritten for each file, so it reflects the last file handled: if
			// file one succeeds and file two gets an empty body, the result is "Server not
			// responding", unless a later file succeeds and sets "SUCCESS" again.
			Iterator<ShareInfo> sharedFileIterator = ArrayListContainer.getFilesForShare().iterator();
			ShareInfo deleteTemp = null;
			while (sharedFileIterator.hasNext()) {
				deleteTemp = sharedFileIterator.next();
				in = OpenHttpConnectionForPublicLink("https://mobile.share-service.example/share/getPublicLink",userName, password, deleteTemp.filePath);
				temp = new ByteArrayOutputStream();
		        byte[] buffer = new byte[8192];
		        int len = 0;
		        while ((len = in.read(buffer)) >= 0) {
		                temp.write(buffer, 0, len);
		        }
		        in.close();
		        byte[] response = temp.toByteArray();
		        String xyz = new String(response, "UTF-8");
		        if(xyz.trim().equals("")){
					result="Server not responding";
					continue;
				
				}
		        
		        JSONObject jsonObjRecv = new JSONObject(xyz);
				boolean b = jsonObjRecv.getBoolean("error");

				// A server-reported error stops the loop, so files after it get no link.
				if (b) {
					result = jsonObjRecv.getString("desc");
					break;
				}
				else
				{
				  deleteTemp.link=jsonObjRecv.getString("public_link");
				  result="SUCCESS";
				}
					
			
			}
		} catch (ClientProtocolException e) {
			// ClientProtocolException is a subclass of IOException, so its catch must come before
			// the IOException one to get its own message.
			result = "Protocol not working(401 Unauthorised.) ";
		} catch (JSONException e) {
			result = "Server not responding";
		} catch (IOException e) {
			result = "No Internet Connection";
		} catch (Exception e) {
			result = "Operation failed.Try again.";
		}finally{
			try{
				in.close();
				temp.close();
	          }catch(Exception e){}
		}
		
		return result;
	}
	
	private InputStream OpenHttpConnectionForPublicLink(String strURL,String username,String password,String filepath)
			throws IOException {
		InputStream inputStream = null;
		 try { 
			 // URLEncoder encodes each value, so a password such as "a b&c" is sent as "a+b%26c"
			 // and cannot split the form fields.
			 String reqParams="username="+URLEncoder.encode(username, "UTF-8")+"&password="+URLEncoder.encode(password,"UTF-8")+"&path="+URLEncoder.encode(filepath, "UTF-8");
	        URL url = new URL(strURL);
	        HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
	        con.setRequestMethod("POST");
	        con.setRequestProperty("Accept-Encoding", "gzip");
	        con.setUseCaches(false);
	        con.setDoInput(true);
	        con.setDoOutput(true);
	 
	        DataOutputStream writer = new DataOutputStream(con.getOutputStream());
	        writer.writeBytes(reqParams);
	        writer.flush();
	        writer.close();
	       
	        inputStream=con.getInputStream();
	        String ceheader=con.getContentEncoding();
	        // Only a gzip Content-Encoding gets a GZIPInputStream, so the caller reads plain bytes
	        // whether or not the server compressed the body.
	        if(ceheader != null && ceheader.equalsIgnoreCase("gzip")){
	        	inputStream=(InputStream)new GZIPInputStream(inputStream);
	        }
	    
	      
	    } 
	    catch (ClientProtocolException e)
	    { 
	        throw new ClientProtocolException(e.getMessage()); 
	    }catch (IOException e)
	    { 
	        // Any other I/O failure, including an error status raised by getInputStream, is
	        // rethrown with this message, which multipleShare maps to "No Internet Connection".
	        throw new IOException("No Internet Connection"); 
	    }
		
		return inputStream;
		
	}
	
	public interface MultipleShareInterface {

		public void onMultipleShareTaskCompleted();
	}

	
}
