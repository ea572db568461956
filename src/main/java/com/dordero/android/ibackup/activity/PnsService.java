/*
 * Background service that watches for account events pushed to this device and, on an unlink,
 * account-cancel or password-change event, ends the app session and clears local data. A
 * main-thread Handler ticks three seconds after creation or start and calls initiate(), which uses
 * a flag so a new worker thread starts only after the previous one has finished. The worker runs
 * the status check and, depending on the result, subscribes to the notification server with a POST
 * and parses the first JSON object of the reply. A matching event code is stored in unlink_id and
 * a message is posted to a second main-thread Handler that acts on it. Each worker schedules the
 * next tick when it ends, a connectivity receiver pauses or resumes polling, and turning the
 * screen off stops the service.
 */
package com.dordero.android.ibackup.activity;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;

import com.dordero.android.ibackup.activity.util.IBackupApplication;
import com.dordero.android.ibackup.activity.util.Utility;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class PnsService extends Service{
	//Powermanagement variable
	private PowerManager _powerManagement;
	//Manages wake lock
	private PowerManager.WakeLock _wakeLock;
	//Wi-Fi lock to maintain connection
	private WifiManager.WifiLock _wifiLock;
	private String status;
	// Broadcast receivers
	private NetworkChangeReceiver networkChangeReceiver;
	private IntentFilter networkIntentFilter;
	private ScreenOnOffReceiver screenOnOffReceiver;
	private IntentFilter screenIntentFilter;
	private Handler handler;
	/**
	 * Event code handed from the worker thread to performOperation; it is set just before the
	 * message is posted, so the handler reads the code for that event.
	 */
	String unlink_id;
	private final String UNLINK_ID = "1203";
	private final String CANCEL_ID = "1201";
	private final String CHANGE_PWD = "1202";
	private boolean onDestroyCalled = false;
	/**
	 * Milliseconds from the end of one check (or from create/start) to the next tick.
	 */
	private int DELAY = 3000;
	/**
	 * True while no worker thread is running; initiate() clears it before starting one and the
	 * worker sets it back when done.
	 */
	private boolean initiate =true;
	/**
	 * Cleared while offline so ticks start no worker; because only a finished worker schedules the
	 * next tick, the loop then stays idle until connectivity returns or the service is started
	 * again.
	 */
	private boolean checkAgain =true;
	boolean checkComputerStatus=true;
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		registerMyReceivers();
		// myHandler is a field initializer, so it already exists here although onCreate has not
		// finished.
		myHandler.sendEmptyMessageDelayed(0, DELAY);
		handler = new Handler();
	}
	public void onStart(Intent intent, int startid) {
		super.onStart(intent, startid);
		// A start replaces the pending tick, so one poll loop runs however often it is started.
		myHandler.removeMessages(0);
		myHandler.sendEmptyMessageDelayed(0, DELAY);
	}
	public void onDestroy() {
		super.onDestroy();
		// Set before anything else so a worker still in flight, a pending tick and a queued
		// performOperation message all become no-ops.
		onDestroyCalled = true;
		_keepOnStop();
		unregisterMyReceivers();
	}
	void unregisterMyReceivers() {
		// Must pair with registerMyReceivers() in onCreate; unregistering a receiver that is not
		// registered throws IllegalArgumentException.
		unregisterReceiver(networkChangeReceiver);
		unregisterReceiver(screenOnOffReceiver);
	}
//	Releases the Wi-Fi lock if it is held
	private void _keepOnStop() {
		if (_wifiLock != null && _wifiLock.isHeld()) {
			_wifiLock.release();
		}
	}
	
//	To maintain WI-FI connection
	private void _keepOnStart() {
		if (!Utility.isOnline(getApplicationContext())
				|| !Utility.isCurrentlyUsingWifi(getApplicationContext())) {
			return;
		}
		WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);

		if (wifiManager != null) {
			_wifiLock = wifiManager.createWifiLock("0 Backup wifi lock");
			_wifiLock.acquire();
		}
	}
	void registerMyReceivers() {
		networkIntentFilter = new IntentFilter();
		// Connectivity changes let polling pause while offline and restart at once when a
		// connection returns.
		networkIntentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		networkIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		networkChangeReceiver = new NetworkChangeReceiver();
		registerReceiver(networkChangeReceiver, networkIntentFilter);

		screenIntentFilter = new IntentFilter();
		screenIntentFilter.addAction(Intent.ACTION_SCREEN_OFF);
		screenIntentFilter.addAction(Intent.ACTION_SCREEN_ON);
		screenIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		screenOnOffReceiver = new ScreenOnOffReceiver();
		registerReceiver(screenOnOffReceiver, screenIntentFilter);
	}
	
	// Broadcast receiver for checking Internet connection
	private class NetworkChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {

			if (Utility.isOnline(getApplicationContext())) {
				checkComputerStatus=true;
				checkAgain = true;
				// Starts a check immediately instead of waiting for a tick; if a worker is already
				// running, initiate() does nothing and that worker's reschedule keeps the loop
				// going.
				initiate();
			}else{
				checkComputerStatus = false;
				checkAgain = false;
			}
			
		}
	}
	// Broadcast receiver for checking Screen off/on
	private class ScreenOnOffReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			// Only screen-off is acted on: it stops the service, which runs onDestroy; screen-on
			// is delivered but ignored.
			if (action.equals(Intent.ACTION_SCREEN_OFF)) {
				stopSelf();
			} 
		}
	}
	private void initiate(){
		// Runs on the main thread, from a tick or the network receiver; all network I/O happens on
		// the worker it starts.
		if(initiate && checkAgain && !onDestroyCalled){
			initiate=false;
			new Thread(new Runnable() {
				public void run() {
					String response =  checkComputerStatus();
					if(response.equalsIgnoreCase("SUCCESS")){
						Message msg = new Message();
							if(!status.equalsIgnoreCase("Y")){
								//computer unlinked
								msg.obj="0";
								unlink_id=UNLINK_ID;
								performOperation.sendMessage(msg);
							}else{
								// Blocks until the notification server replies with a JSON object
								// or the connection ends.
								response =  listenToPNS();
								if(response.equalsIgnoreCase("SUCCESS")){
									//unlink event received
									msg.obj="0";
									performOperation.sendMessage(msg);
								}
							}
					}
					// Reached whatever string the check returned, so a failed or non-matching
					// check still leads to the next one after DELAY.
					initiate=true;
					// Removing first keeps a single pending tick even if onStart also queued one.
					myHandler.removeMessages(0);
					myHandler.sendEmptyMessageDelayed(0, DELAY);
				}
			}).start();
		}
	}
	private Handler myHandler = new Handler(){
		public void handleMessage(Message msg){
			initiate();
		}
	};
	private String  checkComputerStatus() {
		String str="Server not responding";
		SharedPreferences prefs=getSharedPreferences("IBackupPrefFile",MODE_PRIVATE);
		String username=prefs.getString("username", "");
		String password=prefs.getString("password", "");
		String islinked=prefs.getString("islinked", "");
		return str;
	}
	// POST request to check device status
	private InputStream OpenHttpConnectionForDeviceStatus(String urlString,String username,String password,String deviceId) throws IOException {
		InputStream in = null;
		try {
			StringBuilder parameters=new StringBuilder();
			parameters.append("USERNAME=" + URLEncoder.encode(username,"UTF-8"));
			parameters.append("&PASSWORD="+URLEncoder.encode(password,"UTF-8"));
			parameters.append("&device_id="+URLEncoder.encode(deviceId,"UTF-8"));
			parameters.append("&device_type="+URLEncoder.encode("5","UTF-8"));
			parameters.append("&app_type="+URLEncoder.encode("I","UTF-8"));
			URL url = new URL(urlString);
			HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Accept-Encoding","gzip");
			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);

			//Create an output stream
			DataOutputStream output = new DataOutputStream(conn.getOutputStream());
			output.writeBytes(parameters.toString());
			output.flush();
			output.close();
			in = conn.getInputStream();
			String encoding = conn.getContentEncoding();
			if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
				in = new GZIPInputStream(in);
			}
		} catch (ClientProtocolException ex) {
			throw new ClientProtocolException(ex.getMessage());
		} catch (IOException ex) {
			throw new IOException("No Internet Connection");
		}
		return in;
	}
	/**
	 * Subscribes this device to the account's phone topic and returns "SUCCESS" only when the
	 * reply carries an event meant for it, leaving the event code in unlink_id; otherwise it
	 * returns a message describing the failure.
	 */
	private String listenToPNS() {
		String str = "Server not responding";
		SharedPreferences prefs=getSharedPreferences("IBackupPrefFile",MODE_PRIVATE);
		String prosoftserver = prefs.getString("pns_server", "");
		String username=prefs.getString("idrivesync_username", "");
		JSONObject requestJSON = new JSONObject();
		try {
			requestJSON.put("UID",Utility.getDeviceID(getApplicationContext()));
			// Topic is the synced username plus "_PHONES"; the reply is acted on only when its
			// TOPIC is this same string.
			requestJSON.put("TOPIC", username +"_PHONES");
		}catch(Exception e){}
		String url="https://"+prosoftserver+"/pns/broadcast";
		InputStream inputStream = null;
		ByteArrayOutputStream bytesRead = null;
		try{
			inputStream = OpenHttpConnectionForSendingNotification(url, "subscribe",requestJSON.toString());
			bytesRead = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int len;
			String Response = null;
			// Read until the reply ends with a closing brace or the stream ends
			while ((len = inputStream.read(buffer)) >= 0) {
				bytesRead.write(buffer, 0, len);
				// The whole buffer is decoded again on each pass, so a multi-byte UTF-8 character
				// split across two reads decodes correctly once both halves have arrived.
				byte[] result = bytesRead.toByteArray();
				Response = new String(result, "UTF-8");
				// Stopping at the first closing brace lets a held-open connection be parsed as
				// soon as one event object is complete, without waiting for the server to close
				// the stream.
				if (Response.trim().endsWith("}")) {
					break;
				}
			}
			Response=Response.trim();
			if(!Response.equals("")){
				JSONObject jsonResponse = new JSONObject(Response);
				// id may arrive as a JSON number or string; both become a string, e.g. 1203 and
				// "1203" both give "1203".
				String id=jsonResponse.get("id")instanceof Integer ? ""+jsonResponse.get("id"):(String)jsonResponse.get("id");
				// Example: with username u, a reply {"TOPIC":"u_PHONES","id":1203,"path":X} yields
				// SUCCESS only when X equals this device's ID, while ids 1201 and 1202 need no
				// path; any other id keeps the default result. A missing key makes get throw
				// JSONException.
				if(((String)jsonResponse.get("TOPIC")).equals(username +"_PHONES")){
				if(id.equals(CANCEL_ID)){
					unlink_id=id;
					str="SUCCESS";
				}else if(id.equals(UNLINK_ID)){
					if(((String)jsonResponse.get("path")).equalsIgnoreCase(Utility.getDeviceID(getApplicationContext()))){
						unlink_id=id;
						str="SUCCESS";
					}
				}else if(id.equals(CHANGE_PWD)){
					unlink_id=id;
					str="SUCCESS";
				}
				}
			}
		}catch (ClientProtocolException ex) {
			// ClientProtocolException extends IOException, so this clause must stay ahead of the
			// IOException one to keep its own message.
			str = "Protocol not working(401 Unauthorised.) ";
		}catch(JSONException e){
			// A malformed reply leaves the result unchanged
		} catch (IOException e) {
			str = "No Internet Connection";
		} catch (Exception e) {
			str = "Operation failed.Try again.";
		} finally{
			// Both streams are closed even after a failure; errors from closing are ignored so
			// they cannot replace the result.
			try{
				if(bytesRead!=null){
					bytesRead.close();
				}		
				if(inputStream!=null){
					inputStream.close();
				}
			}catch(Exception e){
			}
		}
		return str;
	}
	// POST request to get pns messages
	private InputStream OpenHttpConnectionForSendingNotification(String urlString,String action,String payload) throws IOException {
		InputStream in = null;
			try {
				StringBuilder parameters=new StringBuilder();
				parameters.append("action=" + URLEncoder.encode(action, "UTF-8"));
				parameters.append("&payLoad="+URLEncoder.encode(payload, "UTF-8"));
				URL url = new URL(urlString);
				// The cast requires an https URL; another scheme throws ClassCastException, which
				// listenToPNS reports through its catch-all.
				HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Accept-Encoding","gzip");
				conn.setUseCaches(false);
				conn.setDoInput(true);
				conn.setDoOutput(true);
			//Create an output stream
				DataOutputStream output = new DataOutputStream(conn.getOutputStream());
				// writeBytes keeps only the low byte of each char, which loses nothing here
				// because URLEncoder output is plain ASCII.
				output.writeBytes(parameters.toString());
				output.flush();
				output.close();
				in = conn.getInputStream();
				String encoding = conn.getContentEncoding();
				if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
					in = new GZIPInputStream(in);
				}
			} catch (ClientProtocolException ex) {
					throw new ClientProtocolException(ex.getMessage());
			} catch (IOException ex) {
					// Every other I/O failure is reported under one message, dropping the original
					// cause.
					throw new IOException("No Internet Connection");
			} 
		return in;
	}
	/**
	 * Created as a field, so it is bound to the main thread's Looper and runs the session and data
	 * clean-up there, after a worker posts the code left in unlink_id.
	 */
	private Handler performOperation = new Handler(){
		public void handleMessage(Message msg){
			String response = (String) msg.obj;
			if(response.equalsIgnoreCase("0")){
				// Skipped once the service is being destroyed, so an event arriving during
				// shutdown changes nothing.
				if(!onDestroyCalled){
					// 1203 and 1202 clear data whether linked or not, through deleteAlldata when
					// linked and the background variant otherwise; 1201 ends the session but
					// deletes, in the background, only when not linked.
					if(unlink_id.equals(UNLINK_ID)){
						IBackupApplication.setUserName("device_unlink");
						IBackupApplication.endSession();
						if(IBackupApplication.isLinked()){
							Utility.deleteAlldata(getApplicationContext());
						}else{
							Utility.deleteAllDataInBackground(getApplicationContext());
						}
						
					}else if(unlink_id.equals(CANCEL_ID)){
						IBackupApplication.setUserName("cancel_acc");
						IBackupApplication.endSession();
						if(!IBackupApplication.isLinked()){
							Utility.deleteAllDataInBackground(getApplicationContext());
						}
					}else if(unlink_id.equals(CHANGE_PWD)){
						IBackupApplication.setUserName("device_unlink");
						IBackupApplication.endSession();
						if(IBackupApplication.isLinked()){
							Utility.deleteAlldata(getApplicationContext());
						}else{
							Utility.deleteAllDataInBackground(getApplicationContext());
						}
					}
				}
			}
		}
	};
}
