/*
 * Runs the device-list request in the background and passes its status string to a ResultListener.
 * doInBackground calls DeviceListClient.requestDevices with the application context and saves the
 * result in a field. onPostExecute hands that result to the callback.
 */
package app.devices;

import android.content.Context;

import app.backup.BackgroundTask;

public class DeviceListTask extends BackgroundTask<String, Void, Void>{
    private Context context;
    private ResultListener callback=null;
    private String result="";
    private String deviceName = "";
    private String deviceId = "";
    private String extra = "";
    private boolean randomId = false;
    private boolean finished=false;
    public DeviceListTask(Context context, ResultListener callback, String deviceName, String deviceId, String extra, boolean randomId) {
        this.context=context;
        this.callback=callback;
        this.deviceName = deviceName;
        this.deviceId = deviceId;
        this.extra = extra;
        this.randomId = randomId;

    }
    @Override
    protected void onPreExecute() {
        super.onPreExecute();

    }

    @Override
    protected Void doInBackground(String... params) {
       DeviceListClient dlc=new DeviceListClient(context.getApplicationContext());
        // extra is passed as the device type, and randomId as the automatic-backup flag, which
        // selects a random ID and skips XML parsing.
        result=dlc.requestDevices(context.getApplicationContext(), this.deviceName,this.deviceId,this.extra, this.randomId);


        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);

        // With no callback the result is discarded.
        if(callback!=null){
            callback.onResult(this.result);
        }

    }
}
