/*
 * Sends a delete request for one id to the configured server over HTTPS and, when the reply
 * reports success, overwrites the value saved under that id with an empty string and broadcasts a
 * file-list refresh. doInBackground calls deleteFacebookRequest, which reads the credentials and
 * server name from AppPreferences, opens the POST through openPostStream, reads the whole reply
 * and parses it with XmlResponseHandler. finished is cleared in onPreExecute and set once the
 * background work returns.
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

public class DeleteFacebookRequestTask extends AsyncTask<String, Void, String>   {
	boolean finished;
	
	Context context;
	/**
	 * Posts a URL-encoded form and returns the reply stream, wrapped in GZIPInputStream when the
	 * server reports gzip content encoding. pvtkey is sent only for a non-empty key.
	 * ClientProtocolException is caught first so it keeps its own type; any other IOException,
	 * including the socket factory failure thrown just below, leaves as a plain "No Internet
	 * Connection" IOException.
	 */
	private InputStream openPostStream(String urlString,String uid,String pwd,String facebookid,String mypriatekey) throws IOException {
		URL url = null;
		HttpsURLConnection connection = null;
		String postFormat=null;
		
	    try {
	    	
			postFormat = "uid="+URLEncoder.encode(uid, "UTF-8")+"&pwd="
			 +URLEncoder.encode(pwd, "UTF-8")+"&facebook_id="+URLEncoder.encode(facebookid, "UTF-8");
		
			
			if(mypriatekey.length()>0){
		      postFormat=postFormat + "&pvtkey=" +URLEncoder.encode(mypriatekey, "UTF-8");
			}
			
		       url = new URL(urlString);
		       
		       connection =
		    		   (HttpsURLConnection)url.openConnection();
		    try {
				connection.setSSLSocketFactory(Utility.createPingSocketFactory(context.getApplicationContext()));
				
			} catch (CertificateException
					| NoSuchAlgorithmException | KeyStoreException
					| KeyManagementException e) {
				throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			}
		    connection.setRequestMethod("POST");
		    connection.setRequestProperty("Accept-Encoding","gzip");
		    
		    connection.setUseCaches(false);
		    connection.setDoInput(true);
		    connection.setDoOutput(true);
		    // The body must be written and closed before getInputStream, which sends the request
		    // and waits for the reply.
		    DataOutputStream wr = new DataOutputStream(connection.getOutputStream());				
			wr.writeBytes(postFormat);
		    wr.flush();
		    wr.close();
		    
		    InputStream is = connection.getInputStream();
		    String contentEncoding=connection.getContentEncoding();
		    boolean isZipped;
		    if((contentEncoding!=null) && (contentEncoding.equalsIgnoreCase("gzip")))
		    	isZipped=true;
		    else
		    	isZipped =false;
		    return  (isZipped ? new GZIPInputStream(is) : is);
		   
	   }catch(ClientProtocolException ce){
	   	throw new ClientProtocolException(ce.getMessage());
	   }catch(IOException e){
	   	throw new IOException("No Internet Connection");
	   }
		
	}

	/**
	 * Returns null on success, otherwise a message: an empty or blank reply, or any result other
	 * than SUCCESS (case-insensitive), gives "Server not responding"; ClientProtocolException
	 * gives the 401 text, other IOExceptions "No Internet Connection", and anything else
	 * "Operation failed.Try again.".
	 */
	private String deleteFacebookRequest(String fbid) {
		SharedPreferences prefs = AppPreferences.getPreferences();
	    String username=prefs.getString("username", "");
		String password=prefs.getString("password", "");
		String ipaddr=prefs.getString("servername", "");
		// An empty encpassword stays empty, so openPostStream sends no pvtkey field.
		String encPassword=prefs.getString("encpassword", "");
		if(encPassword!=null && !encPassword.equalsIgnoreCase(""))
			encPassword=Utility.decryptPassword(context, encPassword);
        
        String msgstr = null;
        InputStream is=null;
		ByteArrayOutputStream out = null;
		
		
		String urlString="https://"+ipaddr+"/sc/evs/deleteFacebookRequest";

		
		try{
			boolean isMore=true;
			is=openPostStream(urlString,username,password,fbid,encPassword);
			out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			// Copies in 8 KB chunks; only the break on read returning -1 ends the loop.
			while ( isMore) {
				int count = is.read(buffer);
				if (count < 0)
					break;
				out.write(buffer, 0, count);
			}
			byte[] arrays = out.toByteArray();
			String jsonStr = new String(arrays,"UTF-8");
			if(!(jsonStr.trim()).equals("")){
				XmlResponseHandler parser=new XmlResponseHandler(20,context);
				parser.parseString(jsonStr);
				String respCode=parser.getResult();
				parser.getSuccessMessage();
				if(respCode.equalsIgnoreCase("SUCCESS")){
					
					Utility.savePreference(context,fbid, "");
					com.dordero.android.ibackup.activity.util.Utility.sendbroadcastForUpdateFilelist(context);
					
				}else{
					msgstr="Server not responding";
				}
			}else
			msgstr="Server not responding";
			
		}catch(ClientProtocolException cV){
			msgstr="Protocol not working(401 Unauthorised.) ";
		}catch(IOException ie){
			msgstr="No Internet Connection";
		}
		catch(Exception x){
			msgstr="Operation failed.Try again.";
		}
		finally{
			try{
			  if(is!=null)
				 is.close();
			  if(out!=null)
				  out.close();
			}
			catch (Exception e) {
			}
		}
		
		return msgstr;
	}
	
	public DeleteFacebookRequestTask(Context c){
		context = c;
	}
	
	@Override
	protected String doInBackground(String... param) {
		
		// param[0] is the id, so the task needs at least one argument; the message from
		// deleteFacebookRequest is dropped and onPostExecute always gets null.
		deleteFacebookRequest(param[0]);
		
		finished = true;
		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		
		finished = true;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		finished = false;
	}
	
	
	
}
