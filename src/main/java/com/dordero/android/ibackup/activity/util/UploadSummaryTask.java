/*
 * Sends the same kind of backup summary as a background AsyncTask, counting exactly one file as a
 * success or a failure. doInBackground takes the status and backup type from its params and reads
 * credentials from the "IBackupPrefFile" preferences. It then calls
 * OpenHttpConnectionForUploadSummary, which posts the form-encoded summary and reads the reply as
 * text. Network errors are swallowed, and the task always finishes with a null result.
 */
package com.dordero.android.ibackup.activity.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;

public class UploadSummaryTask extends AsyncTask<String, Void, String>{
	Context myCon;
	public UploadSummaryTask(Context con ) {
		myCon = con;
    }	
	
	@Override
	protected String doInBackground(String... params) {
		// The task must be executed with at least two strings, the status first and the backup
		// type second. Fewer throw ArrayIndexOutOfBoundsException on the background thread.
		String status = params[0];
		String backup_type = params[1];
		SharedPreferences shrdPref = myCon.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
		String user_name = shrdPref.getString("username", "");
		String password = shrdPref.getString("password", "");
		String encpassword = shrdPref.getString("encpassword", "");
		
		if(encpassword != null && !encpassword.equalsIgnoreCase("")) {
		    Utility.getDecryptedPvtKey(myCon, encpassword);
	    }
		 
		String url = "https://app1.backup-summary.example/cgi-bin/backup_summary.cgi";
		
				// Exactly one counter ends at 1. "S" in any case counts as one success, and any
				// other status, including "", counts as one failure. The status itself, not
				// status_inner, is sent, so "s" goes out as "s" but still counts as a success.
				int statusSuccess = 0;
				int statusfailure = 0;
				String status_inner;
				if(status.equalsIgnoreCase("S"))
					status_inner = "S";
				else
					status_inner = "E";
					if (status_inner.equalsIgnoreCase("S"))
						statusSuccess += 1;
					else
						statusfailure += 1;
				try {
					// The reply text returned here is not used by the task.
					OpenHttpConnectionForUploadSummary(url, user_name, password, status, statusSuccess,statusfailure, backup_type);
				} catch(IOException e) {
					
				} catch (Exception e) {
					Log.e("EXCEPTION", ""+e);
					
				}
		// onPostExecute, if overridden, always receives null.
		return null;
	}
	
	private String OpenHttpConnectionForUploadSummary(String urlString, String username,
			String password, String status, int success, int failure, String nativeBackup) throws IOException

	{
		// Stays "" if no response stream was obtained.
		String data = "";
		InputStream in = null;
		DataOutputStream wr = null;
		int totalFilesCount = success + failure;
		try {
			String requestParams = "";
			requestParams += "username=" + URLEncoder.encode(username, "UTF-8");
			requestParams += "&password=" + URLEncoder.encode(password, "UTF-8");
			requestParams += "&backup_status=" + URLEncoder.encode(status, "UTF-8");
			requestParams += "&backup_type=" + URLEncoder.encode(nativeBackup, "UTF-8");
			requestParams += "&backup_quota=" + URLEncoder.encode("0 B", "UTF-8"); 
			requestParams += "&backup_date=" + URLEncoder.encode(Utility.now("yyyy-MM-dd HH:mm:ss"), "UTF-8"); 
			requestParams += "&device_name=" + URLEncoder.encode(Utility.getDeviceName(), "UTF-8");
			requestParams += "&backup_file_count="+ URLEncoder.encode( totalFilesCount + "", "UTF-8");
			requestParams += "&backup_success_file_count=" + URLEncoder.encode( success+"", "UTF-8");
			requestParams += "&backup_failure_file_count=" + URLEncoder.encode(failure+"", "UTF-8");
			requestParams += "&existing_file_count=" + URLEncoder.encode("0", "UTF-8");
			requestParams += "&device_id="+ URLEncoder.encode(Utility.getDeviceID(myCon), "UTF-8");
			if(Utility.isTabletDevice(myCon))
				requestParams += "&device_type=" + URLEncoder.encode("6", "UTF-8");
			else
				requestParams += "&device_type=" + URLEncoder.encode("5", "UTF-8");
			
			URL url = new URL(urlString);
			HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
			urlConnection.setRequestMethod("POST");
			// The body is declared as a UTF-8 form, matching the encoding of each value below.
			urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			urlConnection.setUseCaches(false);
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);

			// The body must be fully written and closed before getInputStream sends the request
			// and waits for the reply.
			wr = new DataOutputStream(urlConnection.getOutputStream());
			wr.writeBytes(requestParams);
			wr.flush();

			wr.close();
			in = urlConnection.getInputStream();
			StringBuffer sb = null;
			if (in != null) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(in));
				String line = "";
				sb = new StringBuffer();
				// readLine strips line endings and the lines are appended with nothing between
				// them, so a reply of "a\nb" becomes "ab".
				while ((line = reader.readLine()) != null) {
					sb.append(line);
				}
				data = sb.toString();
			}
			return data;
		} catch(ClientProtocolException e) {
			throw new ClientProtocolException (e.getMessage());
		} catch (IOException ex) {
			// The original IOException is replaced by one carrying the message Utility supplies
			// for a missing connection, so callers lose the underlying cause.
			throw new IOException (Utility.getNoInternetErrorMessage(myCon));
			
		} finally
		{
			// The response stream is closed on every path, and a failure to close is only printed.
			if (in != null)
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
}
