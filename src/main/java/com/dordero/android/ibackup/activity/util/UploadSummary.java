/*
 * Posts a one-off backup summary to a fixed HTTPS endpoint as a URL-encoded form and reads the
 * reply to its end. uploadSummary loads the stored credentials from the "IBackupPrefFile"
 * preferences, then hands them with the status and counts to OpenHttpConnectionForUploadSummary.
 * That method builds the body, sends the POST, and returns the response stream, decompressed if
 * the server says gzip. uploadSummary copies that stream into memory and closes it, and returns
 * null on every path.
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
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;

public class UploadSummary {
	Context myCon;
	
	public UploadSummary(Context con ) {
		myCon = con;
    }	
	
	/**
	 * Runs on the calling thread and blocks on the network, so it must not be called from the main
	 * thread. Every path returns null, including success, a null stream and any exception, so the
	 * caller cannot tell whether the post succeeded.
	 */
	public String uploadSummary(String status, String backup_type, int success, int failure) {
		SharedPreferences shrdPref = myCon.getSharedPreferences("IBackupPrefFile", 0);
		String user_name = shrdPref.getString("username", "");
		String password = shrdPref.getString("password", "");
		String encpassword = shrdPref.getString("encpassword", "");

		// A missing preference yields the "" default, so this branch runs only when an encrypted
		// password was stored.
		if (encpassword != null && !encpassword.equalsIgnoreCase("")) {
			Utility.getDecryptedPvtKey(myCon, encpassword);
		}

		shrdPref.getString("servername", "");

		String url = "https://app1.backup-summary.example/cgi-bin/backup_summary.cgi";

		InputStream inputStr = null;
		ByteArrayOutputStream baos = null;
		try {
			inputStr = OpenHttpConnectionForUploadSummary(url, user_name, password, status, success,
					failure,backup_type);

			// OpenHttpConnectionForUploadSummary either returns a stream or throws, but this check
			// keeps the copy loop from reading a null stream.
			if (inputStr == null) {
				return null;
			}

			try {
				baos = new ByteArrayOutputStream();

				byte buf[] = new byte[8192];
				int nread;
				// read returns -1 only at end of stream, so the loop copies up to 8192 bytes at a
				// time until then; a read of 0 just loops again.
				while((nread = inputStr.read(buf) ) >= 0) {
					baos.write(buf, 0, nread);
				}
				byte [] bytes = baos.toByteArray();
				// the response is decoded but not returned to the caller
				new String(bytes, "UTF-8");
			} catch (Exception e) {
				// errors while reading the response are ignored
			} finally {
				// Both streams are closed together, and only when a response stream was obtained.
				if (inputStr != null) {
					try {
						inputStr.close();
						baos.close();
					} catch (Exception ex) {
					}
				}
			}
		} catch (Exception e) {
			return null;
		}

		return null;
	}
    
    
	/**
	 * Throws IOException on any send or receive failure, including an HTTP error status reported
	 * by getInputStream. On success the caller owns the returned stream and must close it.
	 */
	private InputStream OpenHttpConnectionForUploadSummary(String urlString, String username,
			String password, String status, int success, int failure, String nativeBackup) throws IOException

	{
		InputStream in = null;
		DataOutputStream wr = null;
		// The total is derived, not passed in: with success 3 and failure 2, backup_file_count is
		// sent as "5".
		int totalFilesCount = success + failure;
		try {
			// Each value is URL-encoded in UTF-8 and pairs are joined with "&". For example, the
			// fixed quota "0 B" goes out as "0+B".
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
			// A tablet sends device_type "6"; any other device sends "5".
			if(Utility.isTabletDevice(myCon))
				requestParams += "&device_type=" + URLEncoder.encode("6", "UTF-8");
			else
				requestParams += "&device_type=" + URLEncoder.encode("5", "UTF-8");
			URL url = new URL(urlString);
			HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
			urlConnection.setRequestMethod("POST");
			urlConnection.setRequestProperty("Accept-Encoding", "gzip");
			urlConnection.setUseCaches(false);
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			wr = new DataOutputStream(urlConnection.getOutputStream());
			wr.writeBytes(requestParams);
			wr.flush();
			// The request body must be written and closed before getInputStream, which sends the
			// request and waits for the reply.
			wr.close();
			in = urlConnection.getInputStream();
			String contentEncoding = urlConnection.getContentEncoding();
		
			// The stream is wrapped in GZIPInputStream only when the server labels the body gzip,
			// which the Accept-Encoding header allows.
			if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
				in = new GZIPInputStream(in);
			}
			return in;
		} catch(ClientProtocolException e) {
			// ClientProtocolException is an IOException subtype, so it must be caught first to
			// keep its own type and message.
			throw new ClientProtocolException (e.getMessage());
		}catch (IOException ex) {
			// Every other IOException, whatever its cause, is replaced by one with the fixed
			// message "No Internet Connection".
			throw new IOException ("No Internet Connection");
		}
	}
}
