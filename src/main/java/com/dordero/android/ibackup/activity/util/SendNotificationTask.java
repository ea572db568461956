/*
 * Sends a push-notification broadcast on a background thread. doInBackground takes a path, a
 * notification id and an optional phone flag, and sendNotification builds a JSON payload from
 * them. That payload is POSTed over HTTPS as form fields to the pns_server broadcast endpoint, and
 * the response is read back as text. The outcome is kept as a message string for getResult, which
 * stays "" on success. A response containing "INVALID SERVER ADDRESS" starts a separate thread
 * that asks for the server address again.
 */
package com.dordero.android.ibackup.activity.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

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

public class SendNotificationTask extends AsyncTask<String, Void, Void> {
    Context myCon;
    /**
     * Set only in onPostExecute, on the UI thread, once the background work has finished.
     */
    boolean completed=false;
    /**
     * "" on success or an error message otherwise; it is written on the background thread.
     */
    private String strResult="";
    public SendNotificationTask(Context con)
    {
        myCon=con;
    }

    @Override
    protected void onPreExecute() {}
    /**
     * Before onPostExecute runs, this may still return "".
     */
    public String getResult()
    {
        return strResult;
    }

    @Override
    protected Void doInBackground(String... param) {
        // The caller must pass at least a path and a notification id; the phone flag is optional
        // and defaults to "".
        String strPath =  param[0];
        String strNotificationId =  param[1];
        String phnFlag="";
        if(param.length>2)
            phnFlag=param[2];
        strResult=sendNotification(strPath, strNotificationId,phnFlag);
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        completed=true;
        notifyActivityTaskCompleted();
    }

    /**
     * Empty here; a subclass in the same package can override it to react when the task finishes.
     */
    void notifyActivityTaskCompleted() {
    }
    private String sendNotification(String strPath,String strNotificationId,String phnFlag) {
        SharedPreferences settings=myCon.getSharedPreferences("IBackupPrefFile",0);
        String strResult = "";
        // Both preference values default to "", which yields an empty host or topic if they were
        // never saved.
        String pnsServerName = settings.getString("pns_server","");
        String idriveSyncUsername = settings.getString("idrivesync_username","");
        JSONObject loginObject = new JSONObject();
        String url = "";
        try {
            loginObject.put("UID",  Utility.getDeviceID(myCon));

            // Only id "1203" with flag "1" goes to "<username>_PHONES", for example "u1_PHONES";
            // every other case uses the bare username as the topic.
            if(strNotificationId.equalsIgnoreCase("1203") && phnFlag.equals("1"))    // id 1203 with the phone flag goes to the phones topic
            {
                loginObject.put("TOPIC", (idriveSyncUsername+"_"+"PHONES"));
            }else{
                loginObject.put("TOPIC", (idriveSyncUsername));
            }
            loginObject.put("id", strNotificationId);
            loginObject.put("path", strPath);
        } catch (Exception e) {
        }
        url = "https://"+pnsServerName+"/pns/broadcast";
        InputStream iStream = null;
        ByteArrayOutputStream contentStream = null;
        try {
            iStream = OpenHttpConnectionForSendingNotification(url,"push",loginObject.toString());
            contentStream =  new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int bytesRead;
            // Copies the stream until read returns -1; a gzip response has already been
            // decompressed by the connection helper.
            while((bytesRead=iStream.read(buffer))>=0){
                contentStream.write(buffer,0,bytesRead);
            }
            byte[] response = contentStream.toByteArray();
            String responseText = new String(response, "UTF-8");
            // Empty or whitespace-only replies count as no response; any other reply, apart from
            // the address error, leaves the result "".
            if(responseText.trim().equals(""))
                strResult = "Server not responding";

            else if(responseText.indexOf("INVALID SERVER ADDRESS")!=-1){
                // The lookup runs in the background and does not change this call's result.
                getServerThreadCall();
            }

        }
        catch (ClientProtocolException e) {
            strResult = "Protocol not working(401 Unauthorised.) ";

        }
        catch (IOException e) {
            strResult = "No Internet Connection";

        }
        catch (Exception e) {
            strResult = "Operation failed.Try again.";

        }
        finally{
            try{
                 iStream.close();
                 contentStream.close();;
            }catch(Exception ex){}
        }
        return strResult;
    }
    /**
     * Builds an action=push&payLoad=<json> form body, POSTs it, and returns the response stream.
     * Because gzip is requested explicitly, decompression is added by hand when the server answers
     * with gzip. Any IOException, including an HTTP error status raised by getInputStream, is
     * rethrown as "No Internet Connection".
     */
    private InputStream OpenHttpConnectionForSendingNotification(String url,String action,String strData) throws IOException {
        InputStream inputStream = null;
        String responseString="";

        StringBuffer payload = new StringBuffer();
        try{
            payload.append("action=");
            payload.append(URLEncoder.encode(action,"UTF-8"));
            payload.append("&payLoad=");
            payload.append(URLEncoder.encode(strData,"UTF-8"));
            URL urlObj = null;
            urlObj = new URL(url);
            HttpsURLConnection con = (HttpsURLConnection) urlObj.openConnection();
            con.setRequestMethod("POST");
            con.setRequestProperty("Accept-Encoding", "gzip");
            con.setUseCaches(false);
            con.setDoInput(true);
            con.setDoOutput(true);
            DataOutputStream wr = new DataOutputStream(con.getOutputStream());
            try {
                wr.writeBytes(payload.toString());
                wr.flush();
            } catch (IOException e) {
                try { wr.close(); } catch (IOException ignored) {}
                con.disconnect();
                throw e;
            }
            wr.close();
            inputStream = con.getInputStream();
            String encoding = con.getContentEncoding();
            if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
                inputStream = new GZIPInputStream(inputStream);
            }

        }
        catch (org.apache.http.client.ClientProtocolException e) {
            responseString=e.getMessage();
            throw new ClientProtocolException(responseString);
        }
        catch (IOException e) {
            throw new IOException("No Internet Connection");

        }
        return inputStream;
    }

    /**
     * Calls HttpUtils.getServerAddress with the stored username and password on its own thread, so
     * the background task does not wait for it.
     */
    private void getServerThreadCall(){
        Runnable runnable = new Runnable() {
            public void run() {
                SharedPreferences settings = myCon.getSharedPreferences("IBackupPrefFile", 0);
                String userName = settings.getString("username", "");
                String password = settings.getString("password", "");
                HttpUtils.getServerAddress(userName, password, myCon);
            }
        };
        new Thread(runnable).start();
    }


}
