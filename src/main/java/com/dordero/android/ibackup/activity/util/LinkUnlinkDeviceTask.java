/*
 * Sends a link or unlink request for one device to a remote HTTPS endpoint and reports the outcome
 * as a text message. run() calls unlinkregisteredDevice, which reads the saved username and
 * password from shared preferences, posts them as a form-encoded body with the device name, id,
 * type and app type, and reads the reply, gunzipping it when needed. A JSON reply whose "message"
 * is SUCCESS starts the application session for a link or ends it for an unlink. Every failure is
 * turned into a readable message instead of an exception, and the listener gets the device id,
 * that message and the isDevice flag.
 */
package com.dordero.android.ibackup.activity.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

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

public class LinkUnlinkDeviceTask implements Runnable {
	private Context myCon;
	String strResult="";
	private String droidid;
	private String device_name;
	private String type;
	private String app_type;
	DeviceListInterface linkTaDeviceInterface;
	private boolean islink;
	private boolean isDevice;
	
	public LinkUnlinkDeviceTask(Context con,String device_id,String device_name,
			boolean isDevice,DeviceListInterface tasklistener,String type,boolean islink, String app_type)
	{
        this.myCon = con;
        this.droidid = device_id;
        this.device_name = device_name;
        this.linkTaDeviceInterface = tasklistener;
        this.isDevice = isDevice;
        this.islink = islink;
        this.type=type;
        this.app_type=app_type;
	}
	
	@Override
	public void run() {
			// The request blocks the calling thread, so the listener callback on the next line
			// also runs on that same thread.
			strResult = unlinkregisteredDevice(islink);
			linkTaDeviceInterface.onLinkTaskCompleted(droidid,strResult,isDevice);
	}
	
	String unlinkregisteredDevice(Boolean islink){
    	
    	URL myFileUrl ;
    	InputStream inputStream=null;
    	String charset="UTF-8";
    	HttpsURLConnection conn = null;
    	DataOutputStream dos = null;
    	String respStr="",message="";
    	// Missing preferences default to empty strings, so a request is still sent with empty
    	// credentials rather than skipped.
    	SharedPreferences settings = myCon.getSharedPreferences("IBackupPrefFile", 0);
    	String uservaultname = settings.getString("username", "");
		String password = settings.getString("password", "");
		
		String device_name=this.device_name;
		try{
			String urlString="";
			if (islink){
				urlString="https://www.ibackup.com/idrivee/appjsp/idriveLink.jsp";
			}
			else{
				urlString="https://www.ibackup.com/idrivee/appjsp/idriveUnlink.jsp";
			}
			myFileUrl =new URL(urlString);

			// URLEncoder.encode throws NullPointerException on a null argument, so a null device
			// name, id, type or app type ends in the generic Exception handler with "Operation
			// failed.Try again.".
			String request="username="+URLEncoder.encode(uservaultname,charset)+"&password="
					+URLEncoder.encode(password,charset)+"&device_name="+ URLEncoder.encode(device_name,charset)
					+"&device_id="+ URLEncoder.encode(droidid,charset)+"&device_type="+ URLEncoder.encode(type,charset)+"&app_type="+ URLEncoder.encode(app_type,charset);
			
			conn= (HttpsURLConnection)myFileUrl.openConnection();
			
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Accept-Encoding", "gzip");
			
			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);

			dos = new DataOutputStream( conn.getOutputStream() );
			// writeBytes keeps only the low byte of each char, which is enough here because
			// URL-encoded text is pure ASCII.
			dos.writeBytes(request);
			dos.flush();
			dos.close();
	
			inputStream =  conn.getInputStream();
			String contentEncoding = conn.getContentEncoding();
			
			// Asking for gzip does not force the server to use it, so the stream is only wrapped
			// when the reply actually declares gzip encoding.
			if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
				inputStream = new GZIPInputStream(inputStream);
			}
				
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int count;
			// Reads until read returns -1, so a read that returns 0 just loops again.
			while ((count = inputStream.read(buffer)) >= 0) {
				out.write(buffer, 0, count);
			}
			
			byte[] byteArray = out.toByteArray();
			respStr = new String(byteArray, "UTF-8");
			
			if(respStr.trim().equals("")){
				message="Server not responding";
			}else{
				try{
						// A reply such as {"message":"success"} counts as success because the
						// match ignores case; any other status passes the server's "desc" text
						// back unchanged, and a missing key or non-JSON reply gives the generic
						// failure text.
						JSONObject xmlObj=new JSONObject(respStr);
						String status = xmlObj.getString("message");
						if (status.equalsIgnoreCase("SUCCESS")) {
							message = "SUCCESS";
							
							if(islink){
								IBackupApplication.startSession();
							}
							else{
								IBackupApplication.endSession();
							}
						} else {
							message = xmlObj.getString("desc");
						}
				}catch(Exception ee){
					message="Operation failed.Try again.";
				}
			}
		}
		catch(ClientProtocolException e){
			message="Protocol not working(401 Unauthorised.) ";
		}
		catch(IOException e){
			// HttpsURLConnection.getInputStream throws IOException for HTTP error statuses too, so
			// a server error status also ends up reported with this message.
			message="No Internet Connection";
		}
		catch(Exception es){
			message="Operation failed.Try again.";
		}
		
		finally{
			
			// Close errors are swallowed so they cannot replace the message already chosen.
			try{
				if(inputStream!=null)
				{
					inputStream.close();
				}
				
				if(dos!=null){
					dos.close();
				}
				
			}catch(Exception se){ 			
				
			}
		}

		return message;
	}	
}
