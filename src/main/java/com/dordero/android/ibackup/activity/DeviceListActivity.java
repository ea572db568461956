/*
 * Shows the account's linked devices and lets the user unlink one. loadDevices starts
 * DeviceListTask, which answers through onItemsShared. Each row's quick-action icon stores its
 * position in selectedIndex and opens dialog 0, whose OK button unlinks that device. The current
 * phone goes to Utility.clearAllAndRestart; any other device goes to DeviceLinkTask on a new
 * thread, which reports through onShareFailed. On success the list reloads; otherwise the message
 * is shown as a toast.
 */
package com.dordero.android.ibackup.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.backup.DeviceLinkTask;
import app.backup.DeviceListTask;
import app.backup.PushBroadcastTask;
import app.backup.ShareCallback2;
import app.backup.Utility;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class DeviceListActivity extends BaseActivity implements ShareCallback2 {

	
	ListView deviceList;
	ArrayList<DeviceRow> devices;
	LayoutInflater inflater;
	int selectedIndex;
	TextView messageView;
	Button okButton;
	Button cancelButton;

	boolean initialLoad = true;
	AlertDialog unlinkDialog;
	int pendingCount = 0;
	ArrayList<String> linkedNames = new ArrayList<String>();
	/**
	 * Created as a field while the activity is constructed on the main thread, so the no-argument
	 * Handler posts there; it toasts the message field as it stands when handled, which is why
	 * onShareFailed stores it first.
	 */
	Handler toastHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT)
					.show();
		};
	};
	TextView emptyView;
	String message = "";

	private class DeviceAdapter extends BaseAdapter implements OnClickListener {

		/**
		 * Parses "yyyy-MM-dd HH:mm:ss" and rewrites it as day, short month, year, a bar, then
		 * 12-hour time with AM/PM; if parsing fails the input comes back unchanged.
		 */
		public String formatDate(String value) {
			String strDate = value;
			try {

				SimpleDateFormat sdf = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				long milliseconds = 0;

				Date d = sdf.parse(value);
				milliseconds = d.getTime();
				SimpleDateFormat formatter = new SimpleDateFormat(
						"dd MMM yyyy '|' hh:mm aa");
				Calendar calendar = Calendar.getInstance();
				Date dateobj = calendar.getTime();
				calendar.setTime(dateobj);
				Date netDate = (new Date(milliseconds));
				strDate = formatter.format(netDate);

			} catch (Exception e) {

			}

			return strDate;

		}

		@Override
		public int getCount() {
			// Before the first successful load the list is null and shows zero rows.
			return devices == null ? 0 : devices.size();
		}

		@Override
		public Object getItem(int position) {
			return devices.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A layout is inflated only when no recycled view is given; reused views get their
			// text, icon, listener and tag set again below.
			if (convertView == null) {
				inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.devicerow, null);
			}

			TextView devicename = (TextView) convertView
					.findViewById(R.id.editHeader1);
			TextView datetime = (TextView) convertView
					.findViewById(R.id.editHeader2);
			ImageView quickAction = (ImageView) convertView
					.findViewById(R.id.id_quickAction);
			ImageView deviceIcon = (ImageView) convertView
					.findViewById(R.id.id_deviceicon);

			quickAction.setOnClickListener(this);

			String deviceName = devices.get(position).getName();
			String date = devices.get(position).getDate();

			String deviceType = devices.get(position).getType();
			// 5 is the fallback: a type that is not a number keeps it and so gets the Android
			// icon.
			int type = 5;
			try {
				type = Integer.valueOf(deviceType);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			
			// 0 and 6 show Windows, 1 Mac, 2 and 4 iPhone, 3 iPad; 5 and any other number show
			// Android.
			switch (type) {

			case 0:
				deviceIcon.setImageResource(R.drawable.windows);
				break;
			case 1:
				deviceIcon.setImageResource(R.drawable.mac);
				break;

			case 2:
				deviceIcon.setImageResource(R.drawable.iphone);
				break;
			case 3:
				deviceIcon.setImageResource(R.drawable.ipad);
				break;
			case 4:
				deviceIcon.setImageResource(R.drawable.iphone);
				break;
			case 6:
				deviceIcon.setImageResource(R.drawable.windows);
				break;
			default:
				deviceIcon.setImageResource(R.drawable.android);
				break;
			}

			devicename.setText(deviceName);
			datetime.setText(formatDate(date));
			// The position tag is what onClick reads into selectedIndex.
			quickAction.setTag(position);

			return convertView;
		}

		@Override
		public void onClick(View v) {
			selectedIndex = (Integer) v.getTag();
			// The last question is dropped (a Back key only closes it), so onCreateDialog builds the one
			// for this row. The OK handler reads selectedIndex at click time.
			removeDialog(0);
			showDialog(0);
		}
	}

	

	void loadDevices() {
		// The list stays hidden behind the loading text until onItemsShared answers.
		deviceList.setVisibility(View.INVISIBLE);
		emptyView.setVisibility(View.VISIBLE);
		emptyView.setText("Loading...");
		DeviceListTask task = new DeviceListTask(getApplicationContext(), this);
		task.execute();
	}

	void unlinkInBackground(String deviceCode, String deviceName,
			boolean isIphone, String deviceType, String appType) {
		DeviceLinkTask task = new DeviceLinkTask(DeviceListActivity.this,
				deviceCode, deviceName, isIphone, this, deviceType, false,
				appType);
		Thread t1 = new Thread(task);
		t1.start();
	}

	public void dismissUnlinkDialog() {
		// closes dialog 0 and drops it, so that the next showDialog(0) builds the question for its device
		dismissDialog(0);
		removeDialog(0);
	}

	public void unlinkDevice(String deviceCode, String deviceName,
			boolean isIphone, String deviceType, String appType) {

		String phoneId = Utility.getPhoneState(getApplicationContext());

		// For this phone's own id, Utility.clearAllAndRestart runs and no unlink task starts,
		// matching the logout warning in dialog 0.
		if (phoneId.equals(deviceCode)) {
			Utility.clearAllAndRestart(DeviceListActivity.this);

		} else {
			unlinkInBackground(deviceCode, deviceName, isIphone, deviceType,
					appType);
		}
	}

	@Override
	public void onItemsShared(final ArrayList<DeviceRow> devices, String message) {
		// On success a new adapter wraps the new list; on failure the loading text is cleared, the
		// list stays hidden as loadDevices left it, and the message appears as a toast.
		if (message.equalsIgnoreCase("SUCCESS")) {
			deviceList.setVisibility(View.VISIBLE);
			this.devices = devices;
			DeviceAdapter adapter = new DeviceAdapter();
			deviceList.setAdapter(adapter);
			adapter.notifyDataSetChanged();
			emptyView.setText("");
		} else {
			emptyView.setText("");
			Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT)
					.show();

		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// The class name becomes act_name in BaseActivity, which onResume passes to
		// IBackupApplication.link.
		super.onCreate(savedInstanceState, getClass().getName());

		getSupportActionBar().setTitle("Linked Devices");

		getSupportActionBar().setIcon(R.drawable.ibackup_logo_ticker);

		setContentView(R.layout.devicelist);

		deviceList = (ListView) findViewById(R.id.mydevicelist);
		emptyView = (TextView) findViewById(R.id.empty);

		loadDevices();

	}

	@Override
	protected Dialog onCreateDialog(int id) {

		switch (id) {
		case 0:
			// The dialog's text is fixed for the row chosen when it is built, but this listener
			// reads selectedIndex only at click time.
			OnClickListener okListener = new OnClickListener() {

				@Override
				public void onClick(View v) {

					String name = devices.get(selectedIndex).getName();
					String deviceCode = devices.get(selectedIndex)
							.getId();
					String deviceType = devices.get(selectedIndex).getType();
					String appType = devices.get(selectedIndex).getapp_type();

					// isIphone is true for codes 2 to 6 and the four ids_ names, false otherwise;
					// a row of type "1" unlinks with false.
					if (deviceType.equals("2") || deviceType.equals("3")
							|| deviceType.equals("4")
							|| deviceType.equals("5")
							|| deviceType.equals("6")

							|| deviceType.equalsIgnoreCase("ids_android")
							|| deviceType
									.equalsIgnoreCase("ids_android_tablet")
							|| deviceType.equalsIgnoreCase("ids_iph")

							|| deviceType.equalsIgnoreCase("ids_ipad")) {

						unlinkDevice(deviceCode, name, true, deviceType,
								appType);

					} else {
						unlinkDevice(deviceCode, name, false, deviceType,
								appType);

					}
					dismissUnlinkDialog();
				}
			};

			OnClickListener cancelListener = new OnClickListener() {

				@Override
				public void onClick(View v) {
					dismissUnlinkDialog();

				}
			};

			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.deviceunlinkmsge,
					(ViewGroup) findViewById(R.id.enclayout));
			messageView = (TextView) layout
					.findViewById(R.id.contentnew);
			okButton = (Button) layout.findViewById(R.id.okbutton);
			cancelButton = (Button) layout
					.findViewById(R.id.cancelbutton);
			String phoneId = Utility.getPhoneState(getApplicationContext());
			String deviceName = devices.get(selectedIndex).getName();

			// The longer warning is for the row whose id equals this phone's id, the case in which
			// unlinkDevice restarts the app.
			if (phoneId.equals(devices.get(selectedIndex).getId())) {
				messageView
						.setText("Are you sure you want to Unlink "
								+ "\""
								+ deviceName
								+ "\""
								+ "?"
								+ "\n"
								+ " You will be logged out of the" + " application.");
			} else {
				messageView.setText("Are you sure you want to Unlink "
						+ "\"" + deviceName + "\"" + "?");
			}

			// The builder only creates the dialog; the inflated layout, with its own OK and Cancel
			// buttons, becomes the whole view with zero padding.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			unlinkDialog = builder.create();
			okButton.setOnClickListener(okListener);
			cancelButton.setOnClickListener(cancelListener);

			unlinkDialog.setView(layout, 0, 0, 0, 0);
			unlinkDialog.setInverseBackgroundForced(true);

			return unlinkDialog;

		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Passes through to BaseActivity, which routes Back via onBackPressed.
		return super.onKeyDown(keyCode, event);
	}

	protected void onResume() {
		super.onResume();

	}

	@Override
	public void onShareFailed(final String name, final String message,
			final boolean isIPhone) {
		this.message = message;
		if (message.equalsIgnoreCase("SUCCESS")) {
			// The reload and toast touch views, so they go through runOnUiThread whichever thread
			// called back.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					loadDevices();

					Utility.showLongToast(getApplicationContext(),
							"The device has been unlinked");

					// The broadcast sends the device name, "1203", and "1" or "0" by the isIPhone
					// flag the OK listener chose.
					if (isIPhone) {

						PushBroadcastTask task = new PushBroadcastTask(
								getApplicationContext());
						task.execute(name, "1203", "1");
					} else {
						PushBroadcastTask task = new PushBroadcastTask(
								getApplicationContext());
						task.execute(name, "1203", "0");
					}
				}

			});

		} else {
			// A zero-delay message lets toastHandler show the stored message on the main thread.
			toastHandler.sendEmptyMessageDelayed(0, 0);
		}

	}
}
