/*
 * Posts a push broadcast to the pns_server host at /pns/broadcast. doInBackground passes path, id
 * and an optional third "all" flag to sendPush. sendPush builds a JSON payload of UID, TOPIC, id
 * and path and sends it through postRequest as payLoad with action=push. When the reply contains
 * "INVALID SERVER ADDRESS" it also starts reauthenticate. The status string is stored in response,
 * and onPostExecute sets finished and calls onFinished, a no-op hook that subclasses can override.
 */
package app.backup;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONObject;

public class PushBroadcastTask extends AsyncTask<String, Void, Void> {
	
	 Context context;
	 boolean finished=false;
	 
	private String response="";
	
	public PushBroadcastTask(Context context) {
		this.context=context;
     }
	
	
	private InputStream postRequest(String url,String action,String payLoad) throws IOException {
		String urlParameters = null;
		DataOutputStream wr = null;
		HttpsURLConnection conn = null;
		try {
			urlParameters = "action=" + URLEncoder.encode(action, "UTF-8") + "&payLoad="
					+ URLEncoder.encode(payLoad, "UTF-8");
			URL requestUrl = new URL(url);
			conn = (HttpsURLConnection) requestUrl.openConnection();
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Accept-Encoding", "gzip");
			
			
			
			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);

			// Send request
			wr = new DataOutputStream(conn.getOutputStream());
			wr.writeBytes(urlParameters);
			wr.flush();
			wr.close();
			InputStream is = conn.getInputStream();
			String zip = conn.getContentEncoding();

			if (zip != null && zip.equalsIgnoreCase("gzip")) {
				return new GZIPInputStream(is);
			} else {
				return is;
			}

		} catch (ClientProtocolException cpe) {
			throw new ClientProtocolException(cpe.getMessage());
		} catch (IOException ioe) {
			if (conn != null) conn.disconnect();
			// Every I/O failure is rethrown with the same generic message, so the original cause
			// is not passed on.
			throw new IOException("No Internet Connection");
		}
	}
	

	private void reauthenticate()
	{
		// The server-address lookup runs on its own thread, and the task does not wait for it.
		Runnable runnable = new Runnable() {
			
			@Override
			public void run() {
				SharedPreferences settings = AppPreferences.getPreferences();
	            String uid=settings.getString("username", "");
	            String pwd=settings.getString("password", "");
	            AccountLoginHelper.fetchServerAddress(uid, pwd, context);
			}
		};
		Thread thread = new Thread(runnable);
		thread.start();
	}
	
	
	private String sendPush(String path,String id,String all) {
		SharedPreferences settings = AppPreferences.getPreferences();
		String url = "";
		String pushStatus="";
		JSONObject params = new JSONObject();
		InputStream inStr = null;

		ByteArrayOutputStream os = null;
		String pnsServer=settings.getString("pns_server", "");
		String uid=settings.getString("idrivesync_username", "");
		
		
		try {
			
			params.put("UID", Utility.getPhoneState(context));
			
			// Id "1203" with all equal to "1" targets the uid+"_PHONES" topic; every other
			// combination targets the plain uid.
			if(id.equalsIgnoreCase("1203") && all.equals("1")) {
				params.put("TOPIC", uid+"_PHONES");	
			} else {
				params.put("TOPIC", uid);
			}
			
			params.put("id", id);
			params.put("path", path);
			
		} catch (Exception e) {}
		
		
		
		url="https://"+pnsServer+"/pns/broadcast";
			
		try {
			
			inStr = postRequest(url,"push",params.toString());

			os = new ByteArrayOutputStream();
			
			int b = 0;
			byte[] buffer = new byte[8192];

			while ((b = inStr.read(buffer)) >= 0) {
				os.write(buffer, 0, b);
			}
			
			byte[] result = os.toByteArray();
			String responseStr = new String(result, "UTF-8");
			// A blank reply returns "Server not responding" before the reauthentication check.
			if(responseStr.trim().equals(""))
				return "Server not responding";
			
			if(responseStr.indexOf("INVALID SERVER ADDRESS")!=-1)
			{
				reauthenticate();
			}
				
				// A reply that was read returns the still-empty pushStatus, so "" means the server
				// answered, even when reauthentication was started.
				return pushStatus;
			
			
		} catch (ClientProtocolException cpe) {
			pushStatus = "Protocol not working(401 Unauthorised.) ";
		} catch (IOException ioe) {
			pushStatus = "No Internet Connection";
		} catch (Exception e) {
			pushStatus = "Operation failed.Try again.";
		} finally {
			try {
				inStr.close();
				os.close();
			} catch (Exception e) {
			}
		}
		
		return  pushStatus;
	}
	
	@Override
	protected void onPreExecute() {
		
	}

	@Override
	protected Void doInBackground(String... params) {
		int len=params.length;
		String item_id="";
		// With only two arguments the all flag is "", so the "_PHONES" topic is not used;
		// params[0] and params[1] must always be present.
		if(len>2)
			item_id=params[2];
		response= sendPush(params[0], params[1],item_id);
		return null;
	}
	
	

	@Override
	protected void onPostExecute(Void result) {
		finished=true;
		onFinished();
	}

	void onFinished(){}
	
	
}
