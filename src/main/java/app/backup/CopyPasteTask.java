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

public class CopyPasteTask extends AsyncTask<String, Void, String> {
	
	 Context context;
	 
	 private String path;
	 private ArrayList<Hashtable<String,String>> items;
	 private String result;
	 Refreshable listener;
	 
	 public CopyPasteTask(Context context,Refreshable listener){
		   this.listener = listener;
		   this.context=context;
	    }
	 
	/**
	 * Builds a form body of uid, pwd and p, then an optional pvtkey, then one fileFolderPaths pair
	 * per entry of ArrayListContainer.getFilesForMove. It returns the response stream, wrapped in
	 * a GZIPInputStream when the server reports gzip. On an IOException the connection is
	 * disconnected before rethrowing; on success the caller owns the stream.
	 */
	private InputStream postRequest(String strUrl, String userName, String password,String path, String key) throws IOException
	{
		String urlParameters = null;
		DataOutputStream wr = null;
		HttpsURLConnection conn = null;
		// A null key is treated as empty, so no pvtkey parameter is sent.
		if (key == null)
			key = "";
		try {
			urlParameters = "uid=" + URLEncoder.encode(userName, "UTF-8") + "&pwd="
					+ URLEncoder.encode(password, "UTF-8") + "&p="
					+ URLEncoder.encode(path, "UTF-8");

			if (!key.equals(""))
				urlParameters = urlParameters + "&pvtkey=" + URLEncoder.encode(key, "UTF-8");
			
			ArrayList<HashMap<String, String>> imgArray = ArrayListContainer.getFilesForMove();
			for (int i = 0; i < imgArray.size(); i++) {
				HashMap<String, String> imgHashMap = imgArray.get(i);
				String itemPath = imgHashMap.get("referencefolder");
				String fileName= imgHashMap.get("filename");
				String type= imgHashMap.get("filetype");
				// The folder and file name are joined with exactly one slash: "/Photos/" or
				// "/Photos" with "a.jpg" both give "/Photos/a.jpg".
				if (itemPath.endsWith("/"))
					itemPath=itemPath+fileName;
				else
					itemPath=itemPath+"/"+fileName;
				
				// Entries whose filetype is "0" get a trailing slash, e.g. "/Photos/Trip" becomes
				// "/Photos/Trip/".
				if(type.equalsIgnoreCase("0")) {
					if(!itemPath.endsWith("/"))
						itemPath=itemPath+"/";
				}
					
				// The same parameter name repeats once per entry, so the server gets the paths in
				// getFilesForMove order.
				urlParameters = urlParameters + "&fileFolderPaths=" + URLEncoder.encode(itemPath, "UTF-8");
			} 
			
			URL url = new URL(strUrl);
			conn = (HttpsURLConnection) url.openConnection();
			try {
				// Certificate setup failures are thrown as an IOException with a localized
				// message.
				conn.setSSLSocketFactory(Utility.createPingSocketFactory(context.getApplicationContext()));
			} catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | KeyManagementException ex) {
				// copyPaste compares the IOException message with this same localized string to
				// tell certificate failures apart from other I/O errors.
				throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			}
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Accept-Encoding", "gzip");
			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);

			// Send request
			wr = new DataOutputStream(conn.getOutputStream());
			// writeBytes keeps only the low byte of each char, which is enough because every value
			// was URL-encoded to ASCII.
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
			throw ioe;
		}
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected String doInBackground(String... params) {
		// Only params[0] is read, so execute needs at least one argument.
		path=params[0];
		return result=copyPaste();
	}
	
	public String getPath() {
		return path;
	}
	
	public ArrayList<Hashtable<String,String>> getItems() {
		return items;
	}
	
	public String getResult() {
		return result;
	}
	
	String copyPaste() {
	
	SharedPreferences settings = AppPreferences.getPreferences();

		String uid=settings.getString("username", "");
		String password = settings.getString("password","");
		String key = settings.getString("encpassword","");
		
		// An empty stored key is left empty, so postRequest omits pvtkey.
		if (key != null && !key.equalsIgnoreCase(""))
			key = Utility.decryptPassword(context.getApplicationContext(),key);
		String url="";
		
		
		InputStream inStr=null;
		ByteArrayOutputStream os=null;
		String status="";
		url="https://"+settings.getString("servername", "")+"/sc/evs/copyPasteFileFolder";
		try {
			
			inStr=postRequest(url,uid, password,path, key);

			os = new ByteArrayOutputStream();
			int b=0;
			byte[] buffer=new byte[8192];
			
			// The whole reply is read into memory until read returns -1.
			while((b=inStr.read(buffer))>=0){
				os.write(buffer, 0, b);
			}
		
			byte[] result = os.toByteArray();
			String responseStr = new String(result, "UTF-8");
			
			// A blank or whitespace-only reply returns early without parsing, and items stays
			// null.
			if(responseStr.trim().equals(""))
				return "Server not responding";
			
			XmlResponseHandler xrh =new XmlResponseHandler(8,context);
			xrh.parseString(responseStr);
			
			status=xrh.getResult();
			// On SUCCESS every parsed entry except index 0 is copied, so 3 parsed entries leave
			// entries 1 and 2 in items. On ERROR the handler's error message becomes the status,
			// and any other status becomes "ERROR".
			if(status.equalsIgnoreCase("SUCCESS")) {
				 items = new ArrayList<Hashtable<String,String>>();
				 ArrayList<Hashtable<String, String>> list = xrh.getItems();
				 for(int index =0 ; index < list.size(); index++) {
					 if(index==0)
						 continue;
					 items.add(list.get(index));
				 }
			} else if(status.equalsIgnoreCase("ERROR")) {
				 status = xrh.getErrorMessage();
			} else {
				 status = "ERROR";
			}
			
		} catch (ClientProtocolException cpe) {
			status="Protocol not working(401 Unauthorised.) ";
		} catch (IOException ioe){
			String certMessage = context.getApplicationContext().getResources().getString(R.string.client_certificate_exception);
			// The certificate message is passed through as is, and any other IOException becomes
			// "No Internet Connection".
			status = certMessage.equals(ioe.getMessage()) ? certMessage : "No Internet Connection";
		} catch (Exception e) {
			status="Operation failed.Try again.";
		}
		finally{
			try{
				inStr.close();
				os.close();
			}catch(Exception e){}
			
		}
		return status;
	}

	
	 @Override
	 protected void onPostExecute(String result) {
	  super.onPostExecute(result);
	  // refresh runs whatever the status was, so the listener must read getResult or getItems
	  // itself.
	  if(listener != null)
	  listener.refresh();
	 }
}
