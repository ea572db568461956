/*
 * Runs getStatusFromServer on a background thread and keeps its string in likeStatus, which
 * doInBackground also returns. When the task finishes, onPostExecute calls the activity's
 * onFbLikeGetStatusTaskCompleted, and the activity then reads the value through getFBLikeResult,
 * so reading it before that callback gives the initial empty string. A private helper opens an
 * HTTPS connection that writes an encoded access token and URL as the request body and unwraps a
 * gzip-encoded response.
 */
package com.dordero.android.ibackup.activity.util;

import android.content.Context;
import android.os.AsyncTask;

import com.dordero.android.ibackup.activity.FbLikeActivity;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class FbLikeGetStatusTask extends AsyncTask<String, Void, String> {
	

	
	FbLikeActivity activity;
	Context context;
	/**
	 * Starts empty and is overwritten only when a parsed response holds paging.next.
	 */
	String likeStatus ="";

	public FbLikeGetStatusTask(Context con, FbLikeActivity activity){
		this.context = con;
		this.activity = activity;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();


	}

	@Override
	protected String doInBackground(String... arg0) {
		// Storing the value in the field as well as returning it lets getFBLikeResult serve
		// callers that only get the completion callback.
		likeStatus = getStatusFromServer();
		return likeStatus;

	}

	public String getFBLikeResult(){
		return likeStatus;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// Carries no result; the activity has to pull it through getFBLikeResult.
		activity.onFbLikeGetStatusTaskCompleted();
		
	}



	
	/**
	 * Copies every byte of is into baos in 8192-byte chunks, decodes them as UTF-8 and returns ""
	 * for a blank body. Otherwise it parses the body as JSON and stores paging.next in likeStatus.
	 * Any exception is rethrown by the inner block and then swallowed by the outer catches, so a
	 * failure returns whatever likeStatus already held.
	 */
	String getStatusFromServer() {
		InputStream is = null;
		ByteArrayOutputStream baos = null;
	
		String profileData = "";
		try{
			 baos = new ByteArrayOutputStream();
			 
			try {
				int nread = 0;
				byte[] buf = new byte[8192];
				while ((nread = is.read(buf)) >= 0) {
					baos.write(buf, 0, nread);
				}

				byte[] response = baos.toByteArray();
				profileData = new String(response, "UTF-8");

				if(profileData.trim().equals("")){
					return "";
				}

				JSONObject profileJson = new JSONObject(profileData);
				JSONObject pagingJson = profileJson.getJSONObject("paging");
				likeStatus = pagingJson.getString("next");
				
				
				
				

			} catch (Exception e) {
				throw e;
			} finally {
				// Closing both streams in one try means a failure closing is leaves baos unclosed;
				// any such error is ignored.
				try {
					is.close();
					baos.close();

				} catch (Exception e) {

				}
			}



		}
		catch (ClientProtocolException e) 
		{

		} 
		catch (JSONException|IOException e) 
		{

		} 	catch (Exception e) 
		{
				
		}


		return likeStatus;


	}





	/**
	 * Builds a body such as "access_token=<encoded token>&url=<encoded url>", opens the connection
	 * to urlString itself and writes the body before reading. The response is wrapped in a
	 * GZIPInputStream only when the server reports gzip encoding.
	 */
	private InputStream OpenHttpConnectionForReferalLink(String urlString, String accessToken)
			throws IOException {
		InputStream in = null;
		
		HttpsURLConnection conn = null;
		String urlParameters = "";
		try {
		    urlParameters = "access_token=" + URLEncoder.encode(accessToken, "UTF-8") +
		            "&url=" + URLEncoder.encode(urlString, "UTF-8");
		    URL url = new URL(urlString);
			conn = (HttpsURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			conn.setRequestProperty( "Accept-Encoding", "gzip" );
			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);

			// Send request
			DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
			wr.writeBytes(urlParameters);
			wr.flush();
			wr.close();
			in = conn.getInputStream();
			String ce = conn.getContentEncoding();
			if (ce != null && ce.equalsIgnoreCase("gzip")) {
				in = new GZIPInputStream(in);
			}
			

		} catch (ClientProtocolException e) {
			throw new ClientProtocolException(e.getMessage());
		} catch (IOException e) {
			// Any other I/O failure is replaced by this fixed message, so the original cause is
			// not passed on.
			throw new IOException("No Internet Connection");
		}
		return in;
	}
	
	
	

}
