/*
 * Polls on a timer for account and device-link changes and, when one is found, ends the user
 * session and either resets the app state or clears it and restarts. onCreate registers a
 * connectivity receiver and a screen receiver and schedules the first poll; pollHandler calls
 * pollServer, which starts a worker thread that runs fetchServerStatus and then, for a linked
 * device, subscribeToTopic, which posts through postRequest and parses the JSON reply. The worker
 * passes a "0" result to resultHandler on the main thread, and the handler acts on statusCode,
 * which the worker sets before sending. The idle flag allows one worker at a time, and each worker
 * schedules the next poll when it ends.
 */
package com.dordero.android.ibackup.activity;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import app.backup.AppPreferences;
import app.backup.Utility;

import com.dordero.android.ibackup.activity.util.IBackupApplication;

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

public class PnsSubscriptionService extends Service {

    private WifiManager.WifiLock wifiLock;
    private IntentFilter screenFilter, connectivityFilter;
    private BroadcastReceiver connectivityReceiver, screenReceiver;
    /**
     * Compared with the "id" of the broadcast reply: 1201 is acted on directly, 1203 only when the
     * reply's path matches this phone's UID, and 1202 with no UID check.
     */
    private final String deviceUnlinkCode = "1203", cancelAccountCode = "1201", deviceUnlinkAltCode = "1202";
    private String isLinked;
    private Handler resultHandler;
    /**
     * Written on the worker thread and read by resultHandler on the main thread; each writer sets
     * it before sendMessage, so the handler reads the code for the reply it is handling.
     */
    String statusCode;
    private Handler mainHandler;

    /**
     * The filter also delivers ACTION_SCREEN_ON, but only screen-off acts; stopSelf leads to
     * onDestroy, which sets destroyed and unregisters both receivers.
     */
    private class ScreenOffReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                PnsSubscriptionService.this.stopSelf();
            }
        }
    }

    private class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only networkAvailable gates pollServer; regaining a network triggers an immediate
            // poll, which pollServer drops if a worker is already running.
            if (Utility.isNetworkAvailable(getApplicationContext())) {
                connected = true;
                networkAvailable = true;
                pollServer();
            } else {
                connected = false;
                networkAvailable = false;
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service only runs when started.
        return null;
    }

    private boolean destroyed = false;

    /**
     * Delay before the first poll, after each onStart, and between the end of one worker and the
     * next poll.
     */
    private int pollIntervalMs =  3000;

    /**
     * networkAvailable starts true so the first scheduled poll runs before any connectivity
     * broadcast arrives.
     */
    private boolean idle = true, networkAvailable = true;
    boolean connected = true;

    /**
     * Built without a Looper, so it runs on the thread that constructs the service; every message
     * with what 0 calls pollServer, and each send is preceded by removeMessages(0) so at most one
     * poll is pending.
     */
    private Handler pollHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            pollServer();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        registerReceivers();
        pollHandler.sendEmptyMessageDelayed(0, pollIntervalMs);
        mainHandler = new Handler();
        // Acts only on a "0" result while the service is alive; for example statusCode "1201" with
        // the app still linked only sets the user name and ends the session, with no reset or
        // restart.
        resultHandler = new Handler() {
            public void handleMessage(Message msg) {
                String resultString = (String) msg.obj;

                if(resultString.equalsIgnoreCase("0") && !destroyed){
                    if(statusCode.equals(deviceUnlinkCode)){
                        IBackupApplication.setUserName("device_unlink");
                        IBackupApplication.endSession();
                        // endSession runs first, so isLinked reflects the state after the session
                        // ends when choosing between resetting state and clearing everything with
                        // a restart.
                        if(!IBackupApplication.isLinked()){
                            Utility.resetAppState(getApplicationContext());
                        }else {
                            Utility.clearAllAndRestart(getApplicationContext());
                        }
                    }else if(statusCode.equals(cancelAccountCode)){
                        IBackupApplication.setUserName("cancel_acc");
                        IBackupApplication.endSession();

                        if(!IBackupApplication.isLinked()){
                            Utility.resetAppState(getApplicationContext());
                        }
                    }else if(statusCode.equals(deviceUnlinkAltCode)){
                        IBackupApplication.setUserName("device_unlink");
                        IBackupApplication.endSession();
                        if(!IBackupApplication.isLinked()){
                            Utility.resetAppState(getApplicationContext());
                        }else {
                            Utility.clearAllAndRestart(getApplicationContext());
                        }
                    }
                }
            }
        };
    }

    void registerReceivers(){
        connectivityFilter = new IntentFilter();
        connectivityFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        connectivityFilter.addCategory(Intent.CATEGORY_DEFAULT);
        connectivityReceiver = new ConnectivityReceiver();

        screenFilter = new IntentFilter();
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenFilter.addCategory(Intent.CATEGORY_DEFAULT);
        screenReceiver = new ScreenOffReceiver();

        // Registered on the application context, so unregisterReceivers must use the same context.
        Utility.registerReceiverCompat(getApplicationContext(), connectivityReceiver, connectivityFilter);
        Utility.registerReceiverCompat(getApplicationContext(), screenReceiver, screenFilter);
    }

    void unregisterReceivers(){
        Utility.unregisterReceiverCompat(getApplicationContext(), connectivityReceiver);
        Utility.unregisterReceiverCompat(getApplicationContext(), screenReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Set before cleanup so a poll message still queued returns at once in pollServer and a
        // late worker result is ignored by resultHandler.
        destroyed = true;

        releaseWifiLock();
        unregisterReceivers();
    }

    @Override
    public void onStart(Intent intent, int startid) {
        super.onStart(intent, startid);

        // Restarts the timer instead of adding a second pending poll when the service is started
        // again.
        pollHandler.removeMessages(0);
        pollHandler.sendEmptyMessageDelayed(0, pollIntervalMs);
    }

    private void releaseWifiLock() {
        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }
    }

    /**
     * Sends action and payLoad as a URL-encoded form POST over HTTPS and returns the body, wrapped
     * in GZIPInputStream when the server reports gzip; the caller must close it. Any other
     * IOException is rethrown as "No Internet Connection", dropping its message.
     */
    private InputStream postRequest(String urlstring,String action, String payload) throws IOException {
        String dataString;
        HttpsURLConnection conn;
        DataOutputStream wr;
        InputStream is;
        InputStream ret=null;

        try {
            // For example action "subscribe" and payload {"UID":"x"} give
            // action=subscribe&payLoad=%7B%22UID%22%3A%22x%22%7D.
            dataString = "action="+URLEncoder.encode(action, "UTF-8")+"&payLoad=" + URLEncoder.encode(payload, "UTF-8");
            URL url = new URL(urlstring);
            conn = (HttpsURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Accept-Encoding", "gzip");
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);

            wr = new DataOutputStream(conn.getOutputStream());
            // writeBytes keeps only the low byte of each char, which is enough here because URL
            // encoding leaves only ASCII.
            wr.writeBytes(dataString);
            wr.flush();
            wr.close();

            is = conn.getInputStream();
            String encoding = conn.getContentEncoding();
            ret = (encoding != null && encoding.equalsIgnoreCase("gzip")) ? new GZIPInputStream(is) : is;
        }catch (ClientProtocolException cpe) {
            // ClientProtocolException extends IOException, so it must be caught first to keep its
            // own type for subscribeToTopic.
            throw new ClientProtocolException(cpe.getMessage());
        }catch (IOException ioe) {
            throw new IOException("No Internet Connection");
        }
        return ret;
    }

    // Reads the stored account settings but makes no status request; always reports the server as not responding.
    private String fetchServerStatus(){
        String res = "Server not responding";
        SharedPreferences prefs = AppPreferences.getPreferences();
        String username = prefs.getString("username", "");
        String password = prefs.getString("password", "");
        isLinked = prefs.getString("islinked","");
        return res;
    }

    private void pollServer() {
        // Calls come from pollHandler and the connectivity receiver, both on the main thread;
        // clearing idle before the thread starts makes a second call return until the worker
        // finishes.
        if (idle && networkAvailable && !destroyed) {
            idle = false;
            new Thread(new Runnable() {
                public void run() {
                    String res = fetchServerStatus();
                    Message msg;
                    if(res.equalsIgnoreCase("SUCCESS")){
                        msg = new Message();
                        // Any islinked value other than "Y", ignoring case, including an empty
                        // one, is handled as an unlink with code 1203 without contacting the
                        // server.
                        if (!isLinked.equalsIgnoreCase("Y")) {
                            msg.obj = "0";
                            statusCode = deviceUnlinkCode;
                            resultHandler.sendMessage(msg);
                        } else{
                            // subscribeToTopic sets statusCode itself whenever it returns SUCCESS.
                            res = subscribeToTopic();
                            if(res.equalsIgnoreCase("SUCCESS")){
                                msg.obj = "0";
                                resultHandler.sendMessage(msg);
                            }

                        }
                    }
                    // Runs after either branch, so polling continues every 3000 ms whatever the
                    // result.
                    idle = true;
                    pollHandler.removeMessages(0);
                    pollHandler.sendEmptyMessageDelayed(0, pollIntervalMs);
                }
            }).start();
        }
    }

    private String subscribeToTopic(){
        String res = "Server not responding";
        SharedPreferences prefs = AppPreferences.getPreferences();
        String regUrl = prefs.getString("pns_server","");
        String username = prefs.getString("idrivesync_username","");
        JSONObject json = new JSONObject();
        try {
            json.put("UID", Utility.getPhoneState(getApplicationContext()));
            json.put("TOPIC", username+"_PHONES");
        } catch (Exception jsone) {}

        InputStream is = null;
        ByteArrayOutputStream bos;
        String urlstring = "https://"+regUrl+"/pns/broadcast";
        try {
            is = postRequest(urlstring, "subscribe", json.toString());
            bos = new ByteArrayOutputStream();
            byte cb[] = new byte[8192];
            int bytes_read = 0;

            String s = null;
            // The whole buffer is decoded again after each chunk, so a multi-byte character split
            // across reads still decodes, and reading stops once the text ends with "}" rather
            // than waiting for the stream to close; an empty body leaves s null, and trim then
            // throws into the generic catch.
            while ((bytes_read = is.read(cb)) >= 0) {
                bos.write(cb, 0, bytes_read);
                byte[] bytes = bos.toByteArray();
                s = new String(bytes, "UTF-8");
                if (s.trim().endsWith("}")) {
                    break;
                }
            }

            s = s.trim();
            if (!s.equals("")) {
                JSONObject jObject = new JSONObject(s);

                Object idstr = jObject.get("id");
                String id = "";

                // The id may arrive as a number or a string; any other type fails the cast and
                // falls to the generic catch.
                if (idstr instanceof Integer) {
                    id = idstr + "";
                } else {
                    id = (String) idstr;
                }

                String topicName = (String) jObject.get("TOPIC");
                if(topicName.equals(username+"_PHONES")){
                    if(id.equals(cancelAccountCode)){
                        statusCode = id;
                        res = "SUCCESS";
                    }else if(id.equals(deviceUnlinkCode)){
                        // A 1203 reply for another phone leaves the default result, so no action
                        // follows.
                        String phoneUID= (String) jObject.get("path");
                        if(phoneUID.equalsIgnoreCase(Utility.getPhoneState(getApplicationContext()))){
                            statusCode = id;
                            res = "SUCCESS";
                        }
                    }else if(id.equals(deviceUnlinkAltCode)){
                        statusCode = id;
                        res = "SUCCESS";
                    }
                }
            }
            bos.close();
        } catch (ClientProtocolException cpe) {
            res = "Protocol not working(401 Unauthorised.) ";
        }catch (JSONException je) {
            // a malformed response keeps the default result
        } catch (IOException ioe) {
            res = "No Internet Connection";
        } catch (Exception e) {
            res = "Operation failed.Try again.";
        } finally {
            // Closing the stream here covers every exit path, including failures inside the read
            // loop.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
        return(res);
    }
}
