/*
 * Sends a star value for a set of file paths to the server's /sc/evs/updateStar endpoint over
 * HTTPS and reports the outcome to a ShareResultListener. doInBackground unpacks credentials, key
 * and star from one String array and the paths from a second. updateStar then posts them through
 * postRequest and parses the XML reply, storing a readable message in errorMessage for failures.
 * onPostExecute calls onSuccess or onFailure on the main thread with the same path array. A reply
 * reporting an invalid server address starts a background fetch of the server address.
 */
package app.backup;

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

public class UpdateStarTask extends AsyncTask<Object, Void, String> {
	ShareResultListener callback = null;	
	/**
	 * Written on the background thread and read in onPostExecute; AsyncTask makes the final value
	 * visible there.
	 */
	String errorMessage = "";
	Context context = null;
	String mode= "0";
	String username = "";
	String password = "";
	String serverName = "";
	String privateKey = "";
	String star = "";
	String[] params; 
	String[] filePaths;
	
	String[] resultPaths = null;
	
	public UpdateStarTask(ShareResultListener callback, Context contxt, String mode){			
		this.callback = callback;
		errorMessage="";
		context = contxt;						
		this.mode = mode;
	}

	/**
	 * Sends one p field per path and stops at the first null: {"/a", "/b", null, "/c"} sends only
	 * /a and /b.
	 */
	private InputStream postRequest(final String serverUrl, final String uid, final String pwd, 
			final String privateKey, final String[] paths, final String star) throws IOException{
			
		HttpsURLConnection conn = null;	
		
		try {
			String body = "uid=" + URLEncoder.encode(uid, "UTF-8") + "&pwd=" + URLEncoder.encode(pwd, "UTF-8")+
					"&star="+URLEncoder.encode(star, "UTF-8");	
			
			for (int i=0; i<paths.length; i++) {			
				
				if (paths[i] == null) {
					break;
				}
				
				body += "&p="+URLEncoder.encode(paths[i], "UTF-8");
				
			}
			
		   // privateKey must not be null here; it comes straight from params[3], and null would
		   // throw before any connection opens.
		   if (!privateKey.equals("")) {
			   body += "&pvtkey=" + URLEncoder.encode(privateKey, "UTF-8");
		   }

			URL serverAddress = new URL(serverUrl);
			conn = (HttpsURLConnection) serverAddress.openConnection();

			try {
				conn.setSSLSocketFactory(Utility.createPingSocketFactory(context.getApplicationContext()));
			}
			catch (CertificateException | NoSuchAlgorithmException
			       			| KeyStoreException | KeyManagementException e) {
				throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			}

			conn.setRequestMethod("POST");

			conn.setRequestProperty("Accept-Encoding", "gzip"); // Ask for gzip

			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);

			DataOutputStream wr = new DataOutputStream(conn.getOutputStream());

			wr.writeBytes(body);

			wr.flush();
			wr.close();

			InputStream is = conn.getInputStream();

			String ce = conn.getContentEncoding();

			if (ce != null && ce.equalsIgnoreCase("gzip")) {
				is = new GZIPInputStream(is);
			}
			
			return is;
		} catch (ClientProtocolException cpe) {
			throw new ClientProtocolException(cpe.getMessage());
		} catch (IOException ioe) {
			// Each IOException, the certificate one included, is logged with its stack trace and
			// rethrown with the same message, so updateStar can still match the certificate text.
			// A null message becomes server_error_connection_msg, so that comparison never meets
			// null.
			String err = ioe.getMessage();
			
			Logger.log(context, "UpdateStarTask -> Exception in open connection" + " : error = "+err+" stack trace = "+
					Utility.getStackTraceString(ioe));
			if (err != null) {
				throw new IOException(err);
			} else {
				throw new IOException(context.getResources().getString(R.string.server_error_connection_msg));
			}
		}
	}
	
	/**
	 * Runs on its own thread and is not awaited, so the current task still ends as a failure.
	 */
	private void refreshCredentials() {
		Runnable refresh = new Runnable() {
			@Override
			public void run() {
				SharedPreferences sp = AppPreferences.getPreferences();
				String username = sp.getString("username", "");
				String password = sp.getString("password", "");
				AccountLoginHelper.fetchServerAddress(username, password, context);				
			} // end run
		};
		new Thread(refresh).start();
	}
		
	private String updateStar(){
		
		String resultStatus = "";
		// A stored servername overrides params[2], which is used only when the preference is
		// unset.
		serverName = AppPreferences.getPreferences().getString("servername", serverName);
		String updateStarUrl = "https://"+ serverName + "/sc/evs/updateStar";
		
		InputStream is = null;
		ByteArrayOutputStream os = null;
		
		try {						
			
			is  = postRequest(updateStarUrl, username, password, privateKey, filePaths, star);
			
			os = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			while (true) {
				int len = is.read(buffer);
				if (len < 0) {
					break;
				}
				os.write(buffer, 0, len);
			}
			byte[] data = os.toByteArray();
			String response = new String(data, "UTF-8");
			
			// Returns "", so onPostExecute calls onFailure with "Server not responding".
			if (response.trim().equals("")) {
				errorMessage = "Server not responding";
				return resultStatus;
			}			
			
			XmlResponseHandler xmlHandler = new XmlResponseHandler(8, context);
            xmlHandler.parseString(response);
			resultStatus = xmlHandler.getResult();
						
			if (resultStatus.equalsIgnoreCase("SUCCESS")) {
				errorMessage="";							
			}else if (resultStatus.equalsIgnoreCase("EXISTS")) {
					errorMessage = "File/folder already exists.";
		    }else if (resultStatus.equalsIgnoreCase("FAIL")) {
					errorMessage = xmlHandler.getErrorMessage();
			}else if (resultStatus.indexOf("INVALID SERVER ADDRESS")!=-1) {
					refreshCredentials();										
			}else if (resultStatus.equalsIgnoreCase("ERROR")) {
					errorMessage = xmlHandler.getErrorMessage();
			}			
		}catch(ClientProtocolException cpe){
			  // Sets only the status; since it is not "success", onFailure receives whatever
			  // errorMessage currently holds.
			  resultStatus = "Protocol not working(401 Unauthorised.) ";
		}catch(IOException ioe){			
			  String message = ioe.getMessage();
			  // Keeps the certificate message verbatim and replaces any other with a no-connection
			  // message.
			  if(!message.equalsIgnoreCase(context.getResources().getString(R.string.client_certificate_exception))) {
                  message = "No Internet Connection";
              }
			  errorMessage = message;
		}catch(Exception e){
			  errorMessage = "Operation failed.Try again.";
		}
		finally {
			// After an early failure both streams are null; the resulting NullPointerException is
			// caught and ignored.
			try {
				is.close();
				os.close();
			} catch (Exception e) {
				// Ignore
			}
		}
		return resultStatus;
	}


	@Override
	protected String doInBackground(Object... params) {
		// params[0] must be a String[] of at least six elements: 0 username, 1 password, 2 server
		// name, 3 private key, 5 star; index 4 is not read. params[1] holds the paths.
		this.params = (String[]) params[0];		
		
		username = this.params[0];							
		password = this.params[1];	    		
		serverName = this.params[2];		
		privateKey = this.params[3];	
		star = this.params[5];
	    		
		filePaths = (String[]) params[1];				
		// The same array reference goes back to the listener in both outcomes.
		resultPaths = filePaths;
		
		String resultStatus = "";				
		resultStatus = updateStar();
		return resultStatus;
		
	}
		
	@Override
	protected void onPostExecute(String result) {
		// Case-insensitive, so "SUCCESS" from the server matches; callback must be non-null.
		if(result.equalsIgnoreCase("success")){
			callback.onSuccess(result, resultPaths);					
		}else{				
			callback.onFailure(errorMessage, resultPaths);						
		}
	}
	@Override
	protected void onPreExecute() {
		
	}
}
