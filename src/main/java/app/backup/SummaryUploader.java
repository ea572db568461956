/*
 * Posts a backup summary to a fixed HTTPS endpoint as a URL-encoded form and returns the server's
 * reply as a UTF-8 string. uploadSummary reads the username and password from AppPreferences,
 * calls postSummary, then drains the returned stream into a byte buffer. postSummary builds the
 * form body and opens an HttpsURLConnection that uses the socket factory from
 * Utility.createPingSocketFactory. It asks for gzip and wraps the response in GZIPInputStream when
 * the server reports gzip encoding.
 */
package app.backup;

import android.content.Context;
import android.content.SharedPreferences;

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

public class SummaryUploader {
	Context context;
	public SummaryUploader(Context context) {
		this.context=context;
	}
	private InputStream postSummary(String postUrl,String userName,
			String pwd,String bkpStatus, int successFileCount, int failureFileCount, String palnName) throws IOException
			{
		InputStream is = null;
		// Every value passes through URLEncoder with UTF-8, so characters such as & or = in a
		// password cannot split the form fields.
		String requestString = "username="+URLEncoder.encode(userName, "UTF-8");
		requestString += "&password="+URLEncoder.encode(pwd, "UTF-8");
		requestString +="&backup_status="+ URLEncoder.encode(bkpStatus, "UTF-8");
		requestString +="&backup_type="+URLEncoder.encode(palnName, "UTF-8");
		requestString +="&backup_quota="+URLEncoder.encode("0 B", "UTF-8");
		String currentTime = Utility.formatCurrentDate("yyyy-MM-dd HH:mm:ss");
		requestString +="&backup_date="+URLEncoder.encode(currentTime, "UTF-8");
		requestString +="&device_name=" +URLEncoder.encode(Utility.getModel(), "UTF-8");

		// The two ints are added before the empty string is appended, so 7 successes and 2
		// failures send backup_file_count=9, not "72".
		requestString +="&backup_file_count=" +URLEncoder.encode(successFileCount+failureFileCount+"","UTF-8");
		requestString +="&backup_success_file_count=" +URLEncoder.encode(successFileCount+"","UTF-8");;
		requestString +="&backup_failure_file_count=" +URLEncoder.encode(failureFileCount+"","UTF-8");;

		requestString +="&existing_file_count=" +URLEncoder.encode("0","UTF-8");

		String deviceId = Utility.getPhoneState(context);
		requestString +="&device_id=" +URLEncoder.encode(deviceId, "UTF-8");
		// device_type is "6" when Utility.isTabletDevice returns true and "5" otherwise.
		if(Utility.isTabletDevice(context))
		{
			requestString +="&device_type=" + URLEncoder.encode("6", "UTF-8");
		}
		else
		{
			requestString +="&device_type=" + URLEncoder.encode("5", "UTF-8");
		}
		
		HttpsURLConnection conn = null;
		DataOutputStream os=null;
		URL url=null;
		try {
			url = new URL(postUrl);
			conn=(HttpsURLConnection)url.openConnection();
			try 
			{
				conn.setSSLSocketFactory(Utility.createPingSocketFactory(context.getApplicationContext()));
			} catch (CertificateException | NoSuchAlgorithmException
					| KeyStoreException | KeyManagementException e) 
			{
				// Any of the four certificate or key exceptions becomes an IOException carrying
				// the localized client_certificate_exception message.
				throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			}
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Accept-Encoding", "gzip");
			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			
			// writeBytes keeps only the low byte of each char; the body is plain ASCII because
			// every value was URL-encoded.
			os=new DataOutputStream(conn.getOutputStream());
			os.writeBytes(requestString);
			os.flush();
			// The request body must be written and closed before getInputStream sends the request
			// and reads the reply.
			os.close();
			is = conn.getInputStream();
			String contentEncoding = conn.getContentEncoding();
			// Only a gzip content encoding triggers decompression; any other encoding, or none,
			// returns the raw stream.
			if ( contentEncoding != null && contentEncoding.equalsIgnoreCase( "gzip" ) )
				is = new GZIPInputStream( is );
		} catch (ClientProtocolException e) {
			throw new ClientProtocolException(e.getMessage());
		}
		catch  (IOException  ex) {
			// Every IOException in the try reaches the caller with the message "No Internet
			// Connection", including the certificate one above and HTTP error statuses raised by
			// getInputStream.
			throw new IOException("No Internet Connection");
		}
		// The caller owns the returned stream and must close it.
		return is;
			}
	public  String uploadSummary(String bkpStatus, String planName,
			int  successFileCount, int failureFileCount) throws IOException{
		// Missing credentials default to empty strings and are still posted.
		SharedPreferences preferenceManger = AppPreferences.getPreferences();
		String username = preferenceManger.getString("username", "");
		String password = preferenceManger.getString("password", "");
		String encPwd = preferenceManger.getString("encpassword", "");
		if(encPwd != null && !encPwd.equalsIgnoreCase("")){
			Utility.decryptPassword(context, encPwd);
		}
		preferenceManger.getString("servername", "");
		InputStream response=null;
		ByteArrayOutputStream baos=null;
		String responseString="";

		try
		{
			response= postSummary("https://app1.service.example/cgi-bin/summary.cgi", username, password, bkpStatus, successFileCount, failureFileCount, planName);
			baos = new ByteArrayOutputStream();
			int reads=0;
			byte[] buffer = new byte[8192];
			if(response != null)
			{
				try 
				{
					// Reads 8192-byte chunks until read returns -1; a zero-length read is written
					// harmlessly.
					while ((reads = response.read(buffer)) >= 0) 
					{
						baos.write(buffer, 0, reads);
					}// while
					byte[] sarray = baos.toByteArray();
					// Non-IO exceptions while reading are swallowed, leaving responseString empty,
					// while IOException propagates.
					responseString = new String(sarray, "UTF-8");//No I18N  
				} catch (IOException e) { throw e; } catch (Exception e) { }
			}
		}
		catch(ClientProtocolException e2){ throw e2; }
		catch(IOException e){ throw e; }
		catch (Exception e) { return null;}
		finally{
			// Close failures are ignored, including those when the post threw before response or
			// baos was assigned.
			try { response.close();baos.close();} catch (Exception e) { }
		}
		// Any non-IO exception from the request makes the method return null instead of this
		// string.
		return responseString;
	}
}
