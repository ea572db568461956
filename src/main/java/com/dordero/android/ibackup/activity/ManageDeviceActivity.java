/*
 * Shows linked devices and lets the user unlink one after a confirmation dialog. getDeviceList
 * starts DeviceListTask, and its callback fills rowItem and attaches the adapter. Tapping a row's
 * quick-action icon stores the row index in position1 and opens managed dialog 0. Confirming reads
 * that row and decides whether it counts as a device. If the row is this device, all local data is
 * deleted; otherwise LinkUnlinkDeviceTask runs on a new thread. The unlink callback reloads the
 * list and sends a notification on success, or shows the error through the toast Handler.
 */
package com.dordero.android.ibackup.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.dordero.android.ibackup.activity.util.DeviceListInterface;
import com.dordero.android.ibackup.activity.util.DeviceListTask;
import com.dordero.android.ibackup.activity.util.LinkUnlinkDeviceTask;
import com.dordero.android.ibackup.activity.util.SendNotificationTask;
import com.dordero.android.ibackup.activity.util.Utility;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class ManageDeviceActivity extends BaseActivity implements
        DeviceListInterface {

    LayoutInflater layoutInflater;
    ListView lv;
    TextView tv3;
    String name1;

    Button okClick, cancelClick;
    boolean devicelist = true;
    int count = 0, len;
    ArrayList<String> ar = new ArrayList<String>();
    ArrayAdapter<String> adpt;
    CharSequence getdevId;
    String idnew, idd;
    TextView textView;
    AlertDialog myAlertDialog;

    /**
     * Index of the row whose quick action was tapped last; read both when the dialog is built and
     * when OK is clicked.
     */
    int position1;
    /**
     * Null until the first successful load; replaced on each reload.
     */
    ArrayList<DeviceRow> rowItem;
    /**
     * Last unlink result, written before the toast Handler is messaged so that handleMessage shows
     * it.
     */
    String strResult = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passes the class name as the screen name to the parent's two-argument onCreate.
        super.onCreate(savedInstanceState, getClass().getName());
        getSupportActionBar().setTitle("Linked Devices");
        getSupportActionBar().setIcon(R.drawable.ibackup_logo_ticker);
        setContentView(R.layout.devicelist);
        lv = (ListView) findViewById(R.id.mydevicelist);
        tv3 = (TextView) findViewById(R.id.empty);
        getDeviceList();


    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    void getDeviceList() {
        // The list stays hidden behind the loading text until DeviceListTaskCompleted succeeds;
        // after a failure it remains hidden.
        lv.setVisibility(View.INVISIBLE);
        tv3.setVisibility(View.VISIBLE);
        tv3.setText("Loading...");

        DeviceListTask deviceListTask = new DeviceListTask(
                getApplicationContext(), this);
        deviceListTask.execute();

    }

    void launchUnlinkTask(String deviceid_,
                          String deviceName_, boolean isDevice_, final String dType,
                          String appType) {

        LinkUnlinkDeviceTask unlinkDeviceTask = new LinkUnlinkDeviceTask(
                this, deviceid_, deviceName_, isDevice_, this, dType, false, appType);
        // The unlink task is a Runnable on a plain Thread, which is why onLinkTaskCompleted moves
        // its UI work to the main thread.
        Thread thread = new Thread(unlinkDeviceTask);
        thread.start();

    }

    public void unlinkDevice(String itemId, String itemName, boolean isDevice, String dType, String appType) {

        // Unlinking the device this app runs on wipes all local data instead of running
        // LinkUnlinkDeviceTask.
        if (Utility.getDeviceID(getApplicationContext()).equals(itemId)) {

            Utility.deleteAlldata(this);

        } else {

            launchUnlinkTask(itemId, itemName, isDevice, dType, appType);

        }

    }

    public void DeviceListTaskCompleted(final ArrayList<DeviceRow> rowi,
                                        String exceptionMsg_) {

        // The status is compared ignoring case; any other value is treated as an error message and
        // toasted as it is.
        if (exceptionMsg_.equalsIgnoreCase("SUCCESS")) {

            lv.setVisibility(View.VISIBLE);
            rowItem = rowi;
            // A new adapter is made for each load and reads rowItem directly.
            CustomAdapter adapter = new CustomAdapter();
            lv.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            tv3.setText("");

        } else {

            tv3.setText("");
            Toast.makeText(getApplicationContext(), exceptionMsg_,
                    Toast.LENGTH_SHORT).show();

        }

    }

    @Override
    protected Dialog onCreateDialog(int id) {

        // Only id 0 is built here. The activity caches managed dialogs, so removeDialog(0) must
        // run on close; otherwise the next showDialog(0) would reuse text built for an earlier
        // position1.
        switch (id) {

            case 0:

                View.OnClickListener okbutton = new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        String deviceId = null, deviceName = null, devicetype = null, appType = null;
                        boolean isDevice = false;
                        deviceName = rowItem.get(position1).getName();
                        deviceId = rowItem.get(position1).getId();
                        devicetype = rowItem.get(position1).getType();
                        appType = rowItem.get(position1).getapp_type();
                        // Types 2 to 6 and the four ids_ strings, compared ignoring case, count as
                        // devices, so "ids_ANDROID" gives true and "0" or "1" give false. isDevice
                        // picks the last argument of the notification sent after a successful
                        // unlink.
                        if (devicetype.equals("2") || devicetype.equals("3")
                                || devicetype.equals("4")
                                || devicetype.equals("5")
                                || devicetype.equals("6") || devicetype.equalsIgnoreCase("ids_android") || devicetype.equalsIgnoreCase("ids_android_tablet") || devicetype.equalsIgnoreCase("ids_iph") || devicetype.equalsIgnoreCase("ids_ipad")) {
                            isDevice = true;
                        } else {

                            isDevice = false;
                        }

                        unlinkDevice(deviceId, deviceName, isDevice, devicetype, appType);
                        // Drops the cached dialog so the next tap rebuilds it for the new row.
                        removeDialog();
                    }
                };
                View.OnClickListener canclebutton = new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        removeDialog();

                    }
                };

                LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                View layout = inflater.inflate(R.layout.deviceunlinkmsge,
                        (ViewGroup) findViewById(R.id.enclayout));

                textView = (TextView) layout.findViewById(R.id.contentnew);
                okClick = (Button) layout.findViewById(R.id.okbutton);
                cancelClick = (Button) layout.findViewById(R.id.cancelbutton);
                String deviceID = Utility.getDeviceID(getApplicationContext());
                String deviceName = rowItem.get(position1).getName();
                // The logout warning matches unlinkDevice, which deletes all data when these ids
                // are equal.
                if (deviceID.equals(rowItem.get(position1).getId())) {
                    textView.setText("Are you sure you want to Unlink \""
                            + deviceName + "\"?\n You will be logged out of the application.");
                } else {
                    textView.setText("Are you sure you want to Unlink \""
                            + deviceName + "\"?");
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(
                        ManageDeviceActivity.this);
                myAlertDialog = builder.create();

                okClick.setOnClickListener(okbutton);
                cancelClick.setOnClickListener(canclebutton);

                // The inflated layout brings its own buttons, so the dialog has no builder buttons
                // and the view is set with zero spacing.
                myAlertDialog.setView(layout, 0, 0, 0, 0);
                myAlertDialog.setInverseBackgroundForced(true);

                return myAlertDialog;

        }
        return super.onCreateDialog(id);
    }

    @Override
    public void onLinkTaskCompleted(final String deviceUnlinked__,
                                    String exceptionMsg_, final boolean isDevice) {

        strResult = exceptionMsg_;

        // Success work is posted with runOnUiThread and failure goes through the Handler, so both
        // run on the main thread whichever thread calls back.
        if (exceptionMsg_.equalsIgnoreCase("SUCCESS")) {

            runOnUiThread(new Runnable() {
                public void run() {

                    getDeviceList();
                    Utility.showLongToast(getApplicationContext(),
                            "The device has been unlinked");
                    // The same notification is sent either way; only the last argument differs,
                    // "1" for a device and "0" otherwise.
                    if (isDevice) {

                        SendNotificationTask sendTask = new SendNotificationTask(
                                getApplicationContext());
                        sendTask.execute(deviceUnlinked__, "1203", "1");
                    } else {

                        SendNotificationTask sendTask = new SendNotificationTask(
                                getApplicationContext());
                        sendTask.execute(deviceUnlinked__, "1203", "0");

                    }

                }
            });

        } else {

            toast.sendEmptyMessageDelayed(0, 0);

        }

    }

    /**
     * Created while the activity is constructed on the main thread, so its messages are handled
     * there; it ignores the message and only toasts strResult.
     */
    Handler toast = new Handler() {
        public void handleMessage(android.os.Message msg) {

            super.handleMessage(msg);

            Toast.makeText(getApplicationContext(), strResult,
                    Toast.LENGTH_SHORT).show();

        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        return super.onKeyDown(keyCode, event);

    }

    /**
     * Closes managed dialog 0 and any fragment tagged "dialog"; any exception is ignored so the
     * click handler still completes.
     */
    public void removeDialog() {

        try {
            // the unlink dialog is a managed dialog shown through showDialog(0)
            removeDialog(0);
            DialogFragment dialog = (DialogFragment) getSupportFragmentManager().findFragmentByTag("dialog");
            if (dialog != null) {
                dialog.dismiss();
            }
        } catch (Exception ex) {

        }

    }

    private class CustomAdapter extends BaseAdapter implements View.OnClickListener {

        @Override
        public int getCount() {
            // Reports an empty list until the first successful load sets rowItem.
            if (rowItem == null) {
                return 0;
            } else {
                return rowItem.size();
            }
        }

        @Override
        public Object getItem(int pos) {
            return rowItem.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {
            View vi = convertView;
            // A recycled row view is reused; only a null convertView is inflated.
            if (convertView == null) {
                layoutInflater = (LayoutInflater) getSystemService(
                        LAYOUT_INFLATER_SERVICE);
                vi = layoutInflater.inflate(R.layout.devicerow, null);
            }

            TextView title = (TextView) vi.findViewById(R.id.editHeader1);
            TextView excerpt = (TextView) vi.findViewById(R.id.editHeader2);

            ImageView quickAction = (ImageView) vi
                    .findViewById(R.id.id_quickAction);
            ImageView ivIcon = (ImageView) vi.findViewById(R.id.id_deviceicon);
            quickAction.setOnClickListener(this);
            String name = rowItem.get(position).getName();

            String date = rowItem.get(position).getDate();
            String devicetype = rowItem.get(position).getType();

            // Starts at 5, so a non-numeric type such as an ids_ string keeps the Android icon;
            // numbers outside 0 to 6 reach the default, which is also Android.
            int type = 5;
            try {

                type = Integer.valueOf(devicetype);

            } catch (NumberFormatException ex) {

                ex.printStackTrace();
            }

            switch (type) {
                case 0:
                    ivIcon.setImageResource(R.drawable.windows);
                    break;
                case 1:
                    ivIcon.setImageResource(R.drawable.mac);
                    break;
                case 2:
                    ivIcon.setImageResource(R.drawable.iphone);
                    break;
                case 3:
                    ivIcon.setImageResource(R.drawable.ipad);
                    break;
                case 4:
                    ivIcon.setImageResource(R.drawable.iphone);
                    break;
                case 5:
                    ivIcon.setImageResource(R.drawable.android);
                    break;
                case 6:
                    ivIcon.setImageResource(R.drawable.windows);
                    break;
                default:
                    ivIcon.setImageResource(R.drawable.android);
            }

            title.setText(name);

            excerpt.setText(modifyDate(date));
            // The row index is stored on the icon so that onClick can tell which row was tapped.
            quickAction.setTag(position);

            return vi;

        }

        /**
         * Reformats a "yyyy-MM-dd HH:mm:ss" timestamp as "dd MMM yyyy | hh:mm aa" using the
         * default locale and time zone. If parsing fails, including on null, the input is returned
         * unchanged.
         */
        public String modifyDate(String date) {
            try {
                SimpleDateFormat sdFmt = new SimpleDateFormat(
                        "yyyy-MM-dd HH:mm:ss");

                long milliseconds = sdFmt.parse(date).getTime();
                SimpleDateFormat sdfout = new SimpleDateFormat(
                        "dd MMM yyyy '|' hh:mm aa");
                Calendar cl = Calendar.getInstance();
                Date calendar = cl.getTime();

                calendar.setTime(milliseconds);

                date = sdfout.format(calendar);
            } catch (Exception ex) {

            }
            return date;

        }

        @Override
        public void onClick(View v) {

            // Set before showDialog so that onCreateDialog builds its text for this row.
            position1 = (Integer) v.getTag();

            showDialog(0);

        }
    }

}
