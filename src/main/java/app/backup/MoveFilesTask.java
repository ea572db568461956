/*
 * Performs a move request off the main thread for the path passed as the task's first argument.
 * sendMove reads credentials, server name and an optional encrypted key from the shared
 * preferences. postRequest posts these over HTTPS to the server's /sc/evs/move endpoint, together
 * with every source entry held by ArrayListContainer.getFilesForMove. On SUCCESS the XML reply's
 * items after the first are kept in entries; otherwise a readable message becomes the result.
 * Path, entries and result stay readable through getters after onPostExecute signals the callback.
 */
package app.backup;

import com.dordero.android.ibackup.activity.util.ArrayListContainer;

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
import java.util.HashMap;
import java.util.Hashtable;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;

public class MoveFilesTask extends AsyncTask<String, Void, String> {
	/**
	 * Assigned only when the reply status is SUCCESS; it stays null after any failure.
	 */
	private ArrayList<Hashtable<String, String>> entries; 
	private String path;
	private String result;
	ShareCallback callback;
	Context context;
	public MoveFilesTask(Context context, ShareCallback sCallback){
		callback = sCallback;
		this.context = context;
	}
	/**
	 * Builds a URL-encoded form body and returns the response stream, wrapped in a GZIPInputStream
	 * when the server reports gzip content encoding; the caller must close it.
	 */
	private InputStream postRequest(String serverUrl, String uid, String pwd, String path, String privateKey) throws IOException{
		HttpsURLConnection conn = null;
		// A null key counts as empty, so no pvtkey field is sent.
		if (privateKey == null) {
			privateKey = "";
		}
		try {
			String encoded_uid = URLEncoder.encode(uid,"UTF-8");
			String encoded_pwd = URLEncoder.encode(pwd,"UTF-8");
			String encoded_path = URLEncoder.encode(path,"UTF-8");
			
			String body = "uid="+encoded_uid+"&pwd="+encoded_pwd+"&p="+encoded_path;
			if (!privateKey.equals("")) {
				body += "&pvtkey=" + URLEncoder.encode(privateKey, "UTF-8");
			}
			ArrayList<HashMap<String, String>> sourceFiles =ArrayListContainer.getFilesForMove();
			HashMap<String,String> item;
			String  itemPath, fileName;
			String fileType;
			// Joins folder and name with exactly one slash: referencefolder "/docs/" or "/docs"
			// with filename "a.txt" both give "/docs/a.txt". A missing referencefolder, filename
			// or filetype throws NullPointerException, which sendMove reports as "Operation
			// failed.Try again.".
			for(int i=0; i<sourceFiles.size(); i++){
				item = sourceFiles.get(i);
				itemPath = item.get("referencefolder");
				fileName = item.get("filename");
				fileType = item.get("filetype");
				if(itemPath.endsWith("/")){
					itemPath = itemPath+fileName;
				}else{
					itemPath = itemPath+"/"+fileName;
				}
				
				// folders are sent with a trailing slash
				if(fileType.equalsIgnoreCase("0")){
					if(!itemPath.endsWith("/")){
						itemPath = itemPath+"/";
					}
				}
				
				// The same field name repeats once per entry, so the server receives the whole
				// list of paths.
				body += "&fileFolderPaths="+URLEncoder.encode(itemPath, "UTF-8");			
			}

			
			URL serverAddress  = new URL(serverUrl);
				
			conn = (HttpsURLConnection)serverAddress.openConnection();

			try {
				// Any failure building the socket factory becomes an IOException carrying the
				// client_certificate_exception text, which sendMove matches exactly to tell it
				// apart from network errors.
				conn.setSSLSocketFactory(Utility.createPingSocketFactory(context.getApplicationContext()));
			}
			catch (CertificateException | NoSuchAlgorithmException
			       			| KeyStoreException | KeyManagementException e) {
				throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			}

			conn.setRequestMethod("POST");
		
			conn.setRequestProperty("Accept-Encoding", "gzip");
		   
			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);
		   
		   
			// writeBytes writes only the low byte of each char, which is enough because the
			// URL-encoded body is ASCII.
			DataOutputStream wr = new DataOutputStream (conn.getOutputStream());
			wr.writeBytes(body);
			wr.flush();
			wr.close();
		   

			InputStream is = conn.getInputStream();			

			String ce = conn.getContentEncoding();      

			if( ce != null && ce.equalsIgnoreCase("gzip") ) 
			{
				is = new GZIPInputStream( is );                
			}
			return is;
		} catch (ClientProtocolException cpe) {
			throw new ClientProtocolException(cpe.getMessage());
		} catch (IOException ioe) {
			throw ioe;
		}
	}
	@Override
	protected String doInBackground(String... arg0) {
		// Needs at least one argument; path must be set before sendMove because postRequest sends
		// it as the p field.
		path = arg0[0];
		
	    result= sendMove();
		return result;
	}
	public String getPath(){
		return path;
	}
	public ArrayList<Hashtable<String, String>> getEntries(){
		return entries;
	}
	public String getResult(){
		return result;
	}
	String sendMove(){
		String resultStatus = "ERROR";
		String serverName = "";
		SharedPreferences sp = AppPreferences.getPreferences();
		String uid = sp.getString("username", "");
		String pwd  =sp.getString("password", "");
		serverName = sp.getString("servername", serverName);
		boolean useEncryption = false;
		// A non-empty encpassword is decrypted and sent as pvtkey; an empty one passes through as
		// "" and the field is omitted.
		String pCrypt = sp.getString("encpassword", "");	
		
		if(pCrypt!=null && !pCrypt.equalsIgnoreCase("")){
			useEncryption=true;
		}
		String privateKey = pCrypt;
		
		if(useEncryption){
			privateKey = Utility.decryptPassword(context.getApplicationContext(), privateKey);
		}
		
		String moveUrl = "https://"+sp.getString("servername", serverName)+ "/sc/evs/move";
		InputStream is = null;
		ByteArrayOutputStream os = null;

		try {
			is = postRequest(moveUrl, uid, pwd, path,privateKey);
			os = new ByteArrayOutputStream();
		    // Reads the whole response into memory in 8 KB chunks until read returns -1.
		    byte[] buffer = new byte[8192];
		    while(true) {
		      int len = is.read(buffer);
		      if (len < 0) {
		        break;
		      }
		      os.write(buffer, 0, len);
		    }
		    byte[] data = os.toByteArray();
		    String response = new String(data, "UTF-8");
		    
		    // An empty or whitespace-only reply returns this text at once, leaving entries null;
		    // the finally block still closes the streams.
		    if(response.trim().equals("")){
			  return "Server not responding";
		   }
		    
		   XmlResponseHandler xmlHandler = new XmlResponseHandler(8, context);
		   xmlHandler.parseString(response);
		   String status = xmlHandler.getResult();
		   if(status.equalsIgnoreCase("SUCCESS")){
			   int size = 0;
			   entries = new ArrayList<Hashtable<String, String>>();
			   Hashtable<String, String> data_file = null;
			   ArrayList<Hashtable<String, String>> files;
			   files = xmlHandler.getItems();
			   size = files.size();
			   // Index 0 is dropped, so a reply with three items yields two entries.
			   for(int i=0; i<size; i++){
				   if(i==0){
					   // the first item is skipped
				   }else{
					   data_file = files.get(i);
					   entries.add(data_file);
				   }
			   }
			   // Any status other than SUCCESS or ERROR leaves "ERROR" as the result.
			   resultStatus = status;
		     
		   }else if(status.equalsIgnoreCase("ERROR")){
			   resultStatus = xmlHandler.getErrorMessage();
		    }
		 }catch(ClientProtocolException cpe){
			   resultStatus = "Protocol not working(401 Unauthorised.) ";
		 }catch(IOException ioe){
			 String certMessage = context.getApplicationContext().getResources().getString(R.string.client_certificate_exception);
			 // Only the certificate message passes through unchanged; every other I/O failure is
			 // reported as no connection.
			 resultStatus = certMessage.equals(ioe.getMessage()) ? certMessage : "No Internet Connection";
		 }catch(Exception e){
			 resultStatus = "Operation failed.Try again.";
		 }finally{
			 // After an early failure both streams are null; the NullPointerException from
			 // is.close() is swallowed here.
			 try{
			 is.close();
			 os.close();
			 }catch(Exception e){
				 // Ignore
			 }
		 }
		
		return resultStatus;
	}

	
	@Override
	protected void onPostExecute(String sizeString) {

		super.onPostExecute(sizeString);
		// The result string is not passed on; the callback's owner reads it through getResult.
		if(callback!=null){
			callback.onDone();
		}
	}
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
}
