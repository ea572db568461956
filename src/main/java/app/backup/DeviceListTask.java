/*
 * Fetches the signed-in account's device list on a background thread. doInBackground calls
 * fetchDeviceList, which reads the stored username and password and posts them over HTTPS through
 * postRequest. It buffers the whole reply into responseBody, then parseResponse turns each entry
 * into a DeviceRow in devices. The status string and device list are kept in fields and passed
 * together to the listener from onPostExecute on the UI thread. Failures are turned into status
 * strings instead of escaping as exceptions.
 */
package app.backup;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.dordero.android.ibackup.activity.DeviceRow;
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
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceListTask extends AsyncTask<String, Void, Void> {

	/**
	 * Filled by parseResponse and handed to the listener; emptied again if parsing fails partway,
	 * so a partly built list is not passed on.
	 */
	ArrayList<DeviceRow> devices = new ArrayList<DeviceRow>();	
    ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();    
	
    /**
     * Written by fetchDeviceList before it calls parseResponse, which reads this field instead of
     * taking the text as a parameter, so that order must hold.
     */
    String responseBody = null;
    JSONArray contents = null;
    JSONArray deviceTypes = null; 
    JSONArray appTypes = null;
    JSONArray updatedDates = null; 

    /**
     * Set in doInBackground and read in onPostExecute; the field carries the outcome across
     * threads because doInBackground returns nothing.
     */
    String status = "";
	Context context;
	
	private ShareCallback2 listener;
	/**
	 * The listener may be null, in which case notifyListener simply skips the callback.
	 */
	public DeviceListTask(Context context, ShareCallback2 listener){
        this.context = context;
        this.listener = listener;
    }
	
	/**
	 * Posts the credentials form-encoded and returns the response stream, unwrapped from gzip when
	 * the server says so.
	 */
	private InputStream postRequest(String hostPath, String username, String password)
	        throws ClientProtocolException, IOException
	{
		try {
		String body = "username="
				+ URLEncoder.encode(username, "UTF-8")
				+ "&password="
				+ URLEncoder.encode(password, "UTF-8");

	    URL url = new URL(hostPath);
	    HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
	    try
		{
            // Certificate, algorithm, key-store or key-management failures are rethrown as an
            // IOException whose message is the client_certificate_exception string;
            // fetchDeviceList compares against that exact message to tell it apart from a lost
            // connection.
            connection .setSSLSocketFactory(Utility.createPingSocketFactory(context.getApplicationContext()));
		} catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
            throw new IOException(
                    context.getApplicationContext().getResources()
                            .getString(R.string.client_certificate_exception));
        }
	    connection.setRequestMethod("POST");
	    // Asking for gzip is why the reply may need unwrapping below.
	    connection.setRequestProperty("Accept-Encoding", "gzip");
	    connection.setUseCaches(false);
	    connection.setDoInput(true);
	    connection.setDoOutput(true);

	      //Send request
	    DataOutputStream wr = new DataOutputStream (connection.getOutputStream ());
	    // writeBytes keeps only the low byte of each char, which loses nothing here because
	    // URL-encoding leaves the body plain ASCII.
	    wr.writeBytes(body);
	    wr.flush ();
	    wr.close ();
	    
	    // For an HTTP error status getInputStream throws an IOException, which fetchDeviceList
	    // reports as no connection.
	    InputStream inputStream = connection .getInputStream();

		String contentEncoding = connection.getContentEncoding();        
        // getContentEncoding is null when the server sends no encoding header, hence the null
        // check before the case-insensitive compare.
        if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
            inputStream = new GZIPInputStream(inputStream);
        }
	    	    
	    return inputStream;		
		} catch (ClientProtocolException e) {
			throw new ClientProtocolException(e.getMessage());
		} catch (IOException e) {
			throw e;
		}
	}
	
	private void notifyListener(){
        if(listener!=null)listener.onItemsShared(devices, status);
    }
    
	@Override
	protected Void doInBackground(String... params) {
		status = fetchDeviceList();
		return null;
	}
	
	/**
	 * Parse response from server.
	 * @param status replaced by the outcome
	 * @return "SUCCESS", the error description sent by the server, or "Operation failed.Try again."
	 *         (and no devices) when the response cannot be parsed
	 */
	public String parseResponse(String status)
    {
        
        try {

            JSONObject jo = new JSONObject(responseBody);
            boolean error = false;
            // getBoolean throws when "error" is missing or not a boolean, and the catch treats
            // both as no error.
            try {
                // Is there an error?
                error = jo.getBoolean("error");

            } catch (Exception ex1) {
                // There was no error
                error = false;
            }
            
            if(error){             
                // A missing "desc" throws JSONException and ends in the generic failure status.
                status = jo.getString("desc");
            }else{
                status = "SUCCESS";
                // There was no error                                
                contents = jo.getJSONArray("contents");
                // Every entry needs all five string keys; if, say, the third entry lacks
                // "app_type", the JSONException discards the two rows already added.
                for (int i = 0; i < contents.length(); i++) {            	
                	String name = contents.getJSONObject(i).getString("device_name");                    
                    String id = contents.getJSONObject(i).getString("device_id"); 
                    String updated_date = contents.getJSONObject(i).getString("updated_date");
                    String device_type = contents.getJSONObject(i).getString("device_type");
                    String app_type = contents.getJSONObject(i).getString("app_type");
                    
                    DeviceRow deviceInfo = new DeviceRow(name, id,updated_date,device_type,app_type);
                    this.devices.add(deviceInfo); 
                    
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            devices.clear();
            status = "Operation failed.Try again.";
        }        
        return status;
    }
	
	String fetchDeviceList() {
	    String status = "";
	    InputStream inputStream = null;
        ByteArrayOutputStream byteOutputStream = null;    
	    
        // Missing credentials default to empty strings and are still posted.
        SharedPreferences serverPreferences = AppPreferences.getPreferences();
        String username = serverPreferences.getString("username", "");
        String password = serverPreferences.getString("password", "");
        try {
            inputStream = postRequest("https://api.cloudstore.example/appjsp/deviceList.jsp", username, password);
            byteOutputStream = new ByteArrayOutputStream();
            
            byte[] buffer = new byte[8192];
            // Reads in 8192-byte chunks until read returns -1, so the entire reply is held in
            // memory before decoding.
            do{       
            
                int bytesRead = inputStream.read(buffer);
                if (bytesRead < 0)
                {
                    break;
                }
                byteOutputStream.write(buffer, 0, bytesRead);
                
            }while(true);
            
            byte[] fileContent = byteOutputStream.toByteArray();
            
            
            responseBody = new String( fileContent, "UTF-8");
            
            // A reply that is empty or only whitespace is reported as the server not responding
            // rather than handed to the JSON parser.
            if(responseBody.trim().equals("")){
                status = "Server not responding";
            }else{
                status = parseResponse(status);
            }
            
        } catch (ClientProtocolException e) {
            // ClientProtocolException extends IOException, so this catch has to stay ahead of the
            // IOException one.
            status = "Protocol not working(401 Unauthorised.) ";
            
        } catch (IOException e) {
            String certMessage = context.getApplicationContext().getResources().getString(R.string.client_certificate_exception);
            // Only an exception carrying exactly the certificate message keeps it; every other I/O
            // failure is reported as no internet connection.
            status = certMessage.equals(e.getMessage()) ? certMessage : "No Internet Connection";
        }catch(Exception e1){
            status = "Operation failed.Try again.";
        }finally{
            try{
                // inputStream is still null when postRequest threw; the empty catch absorbs that
                // along with any close failure.
                inputStream.close();
            }catch(Exception ex){
                
            }
            
            try{
                byteOutputStream.close();
            }catch(Exception y){
                
            }
            
        }	     
        return status;
	    
	}
	
	@Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);         
        // Runs on the UI thread after doInBackground, so the listener can update views directly.
        notifyListener();
    }
	
	@Override
    protected void onPreExecute() {
        super.onPreExecute();
        
    }	
}
