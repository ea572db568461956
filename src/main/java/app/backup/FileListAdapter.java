/*
 * Binds each row of a file-listing cursor to a list item that shows a folder, a device backup or a
 * file, with its icon, size, date and restore or cancel controls. The constructor reads
 * preferences and, when DeviceListCache is empty, fills it from the "devicelist" JSON preference.
 * bindView uses that cache to resolve device names, identifiers and backup-folder icons, and for
 * file rows with thumbnails it builds a server URL for the shared ThumbnailLoader. Checkbox state
 * comes from SelectionSet, keyed by the row's folder-plus-name key.
 */
package app.backup;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dordero.android.ibackup.activity.DeviceListCache;
import com.dordero.android.ibackup.activity.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * List adapter for showing the file list
 */
public class FileListAdapter extends CursorAdapter {

	/**
	 * Child views of the row being bound; bindView looks them up again on every call, so between
	 * calls they point at the last row bound, not at any fixed position.
	 */
	ImageView listImage;
	TextView nameText, sizeText, lastModifiedText;
	ImageView favIcon, restoreIcon, cancelIcon, celStrokeIcon, videoIcon, fbDoneIcon, semiTransparentLayer;
	ViewGroup topLayout;
	ProgressBar progressBar ;

	/**
	 * Preferences from AppPreferences; they supply syncEnabled and the server, account and key
	 * values read when a thumbnail URL is built.
	 */
	SharedPreferences prefs;
	/**
	 * Tracks checked rows by record key (reference folder joined with file name); bindView reads
	 * it only when viewMode is not FLAG_OFF.
	 */
	public SelectionSet selection;
	CheckBox checkBox;
	LayoutInflater inflater;
	Context context;
	boolean loaded = false;
	/**
	 * Checked at the end of bindView: FLAG_OFF hides the checkbox and shows the restore or cancel
	 * icons, and any other value shows the checkbox for rows with no job.
	 */
	private int viewMode = Flags.FLAG_OFF;

	/**
	 * deviceName comes from Utility.getPhoneState and deviceModel from Build.MODEL; a row whose
	 * name contains both is shown under the DEFAULT_PHONE_NAME string instead.
	 */
	String deviceName = "", deviceModel = "";
	/**
	 * Recomputed for each folder or device row in bindView; when true, standard category names get
	 * their own icons.
	 */
	boolean hasBackupFolder = false;

	private ThumbnailLoader imageLoader = null;
	/**
	 * Taken from the row's version column, then replaced by the version
	 * Utility.getRecordValueByName returns whenever a thumbnail is requested.
	 */
	String fileVersion = "";
	/**
	 * Read at construction and read again each time a thumbnail row is bound, so it follows
	 * preference changes made while the list is shown.
	 */
	public String syncEnabled = "";

	public FileListAdapter(Context context, Cursor c, ThumbnailLoader imageLoader) {
		super(context, c);

		this.context = context;
		selection = new SelectionSet();
		prefs = AppPreferences.getPreferences();
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		deviceName = Utility.getPhoneState(context);
		deviceModel = android.os.Build.MODEL;
		this.imageLoader = imageLoader;

		syncEnabled = prefs.getString("syncEnabled", "");
		loaded = true;

		// The stored list is parsed only when the cache is missing or empty, so a filled cache is
		// not rebuilt for each new adapter.
		if (DeviceListCache.getDeviceList(this.context) == null
				|| DeviceListCache.getDeviceList(this.context).size() <= 0) {
			loadDevices();
		}
	}
	
	/**
	 * Expects an object under "devices" whose values each carry Name, Type, ReferencingFolder and
	 * Identifier, and stores each one as a string table. FACEBOOK-type entries (any case) also get
	 * BackupTime and FBStatus, empty when absent. The cache is set only after the loop, so
	 * unparseable JSON or one entry missing a required field throws into the catch and leaves the
	 * cache unchanged.
	 */
	private void loadDevices() {
		JSONObject object, devicesObj;
		String devicesStr = AppPreferences.getPreferences().getString("devicelist", "");
		
		try {
			JSONObject jObject = new JSONObject(devicesStr);
			JSONArray array;
			ArrayList<Hashtable<String, String>> devices = new ArrayList<Hashtable<String, String>>();

			if (jObject.has("devices")) {
				devicesObj = jObject.getJSONObject("devices");

				array = devicesObj.names();
				Hashtable<String, String> deviceData;

				for (int i = 0; i < array.length(); i++) {
					deviceData = new Hashtable<String, String>();
					object = devicesObj.getJSONObject(array.getString(i));
					String name = object.getString("Name");
					String deviceType = object.getString("Type");
					String referencingFolder = object
							.getString("ReferencingFolder");
					String identifier = object.getString("Identifier");
					String backupTime = "";
					String fbStatus = "";

					if (deviceType.equalsIgnoreCase("FACEBOOK")
							&& object.has("BackupTime")) {
						backupTime = object.getString("BackupTime");
					}

					if (deviceType.equalsIgnoreCase("FACEBOOK")
							&& object.has("FBStatus")) {
						fbStatus = object.getString("FBStatus");
					}

					deviceData.put("Name", name);
					deviceData.put("Type", deviceType);
					deviceData.put("ReferencingFolder", referencingFolder);
					deviceData.put("Identifier", identifier);

					if (deviceType.equalsIgnoreCase("FACEBOOK")) {
						deviceData.put("BackupTime", backupTime);
						deviceData.put("FBStatus", fbStatus);
					}

					devices.add(deviceData);
				}

				DeviceListCache.setDeviceList(devices);
			}

		} catch (Exception ex) {

		}

	}

	/**
	 * Works in order: read the columns, format the date, build the record key, reset the per-row
	 * visibilities, choose the icon through the folder or file branch, set the name, then handle
	 * size, date, export status and thumbnail for files, and finally apply viewMode to the
	 * checkbox, restore and cancel icons.
	 */
	public void bindView(View view, Context context, Cursor cursor) {
		String record_type = cursor.getString(cursor
				.getColumnIndex("filetype"));
		String record_name = cursor.getString(cursor
				.getColumnIndex("filename"));
		String record_size = cursor.getString(cursor
				.getColumnIndex("contentlength"));
		String record_time = cursor.getString(cursor
				.getColumnIndex("lastmodifieddate"));
		String record_hasthumbnail = cursor.getString(cursor
				.getColumnIndex("hasthumbnail"));
		String record_referencingfolder = cursor.getString(cursor
				.getColumnIndex("referencefolder"));
		String record_devicetype = cursor.getString(cursor
				.getColumnIndex("devicetype"));
		fileVersion = cursor.getString(cursor.getColumnIndex("version"));
		String isDevice = cursor.getString(cursor.getColumnIndex("isdevice"));
		String fileExportStatus = cursor.getString(cursor
				.getColumnIndex("downloadfilestatus"));
		
		if (record_time == null) {
			record_time = "";
		}

		Locale locale = new Locale("en");
		SimpleDateFormat inputDf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss",
				locale);

		// Rows with filetype "0" keep their date text unchanged. Other rows are reformatted, so
		// hour 14 in "yyyy/MM/dd HH:mm:ss" becomes "02 PM" and the day and month move to the
		// front. If parsing fails the original text stays.
		if (!record_type.equals("0")) {
			Date date = null;
			try {
				date = inputDf.parse(record_time);
			} catch (ParseException e) {
				e.printStackTrace();
			}

			SimpleDateFormat outputDf = new SimpleDateFormat(
					"dd/MM/yyyy hh:mm a", locale);

			if (date != null) {
				record_time = outputDf.format(date);
			}
		}

		// Joins folder and name with exactly one slash: folder "/Backup" or "/Backup/" with name
		// "a.jpg" both give "/Backup/a.jpg". The key serves as the cancel tag, the content
		// description, the thumbnail path and the selection lookup.
		String recordKey = record_referencingfolder.endsWith("/") ? record_referencingfolder
				+ record_name : record_referencingfolder + "/" + record_name;

		listImage = (ImageView) view.findViewById(R.id.id_listimage);
		nameText = (TextView) view.findViewById(R.id.listdata);
		sizeText = (TextView) view.findViewById(R.id.size);
		lastModifiedText = (TextView) view.findViewById(R.id.lmd);
		favIcon = (ImageView) view.findViewById(R.id.id_fav);
		checkBox = (CheckBox) view.findViewById(R.id.id_checkBox);
		restoreIcon = (ImageView) view.findViewById(R.id.id_restore);
		cancelIcon = (ImageView) view.findViewById(R.id.id_download_cancel);
		celStrokeIcon = (ImageView) view.findViewById(R.id.id_cel_strock);
		topLayout = (ViewGroup) view.findViewById(R.id.topLayout);
		videoIcon = (ImageView) view.findViewById(R.id.vdoIcon);
		progressBar = (ProgressBar) view.findViewById(R.id.progressBarFB);
		fbDoneIcon = (ImageView) view.findViewById(R.id.id_fb_done);
		semiTransparentLayer = (ImageView) view.findViewById(R.id.id_semitransparentlayer);
		
		// Recycled views keep whatever the previous row set, so the optional icons are reset to a
		// known state before this row's branch turns some of them back on.
		favIcon.setVisibility(View.GONE);
		semiTransparentLayer.setVisibility(View.GONE);

		if (record_devicetype == null) {
			record_devicetype = "";
		}

		if (record_name.indexOf(deviceName) != -1
				&& record_name.indexOf(deviceModel) != -1) {
			record_name = context.getResources().getString(
					R.string.DEFAULT_PHONE_NAME);
		}

		view.setContentDescription(recordKey);
		topLayout.setBackgroundResource(R.drawable.listitembackground);
		celStrokeIcon.setVisibility(View.GONE);
		cancelIcon.setTag(recordKey);
		restoreIcon.setTag(cursor.getPosition());
		listImage.setVisibility(View.VISIBLE);
		sizeText.setVisibility(View.GONE);
		lastModifiedText.setVisibility(View.GONE);
		progressBar.setVisibility(View.INVISIBLE);
		fbDoneIcon.setVisibility(View.GONE);

		
		// Folder or device rows; "My Device Backup" gets its own background, and a stroke only
		// when the list has more than one row.
		if(record_type.equalsIgnoreCase("0")) {
			if (record_name.equals("My Device Backup")) {
				// Set Styling
				listImage.setImageResource(R.drawable.android_ft);

				if (record_devicetype.equals("folder")) {
					listImage.setImageResource(R.drawable.folder_ft);
				}

				topLayout
						.setBackgroundResource(R.drawable.myphonebackup_bg);

				if (getCount() > 1) {
					celStrokeIcon.setVisibility(View.VISIBLE);
				}

				semiTransparentLayer.setVisibility(View.VISIBLE);

			} else {
				String identifier = "";
				// Only device rows are looked up in the cache: the identifier feeds the
				// import-status check below, and the cached display name replaces the stored one.
				if (isDevice.equals("1")) {
					identifier = Utility.findMatchingIdentifier(
							record_name, DeviceListCache.getDeviceList(this.context));
					record_name = Utility.findDeviceName(record_name,
							DeviceListCache.getDeviceList(this.context));
				}

				// Picks the icon from the device type case-insensitively; "ipod touch" reuses the
				// "iphone" icon, INSTAGRAM sets no image here, and an empty or unknown type falls
				// back to the folder icon without the overlay.
				if (record_devicetype.equalsIgnoreCase("android")) {
					listImage.setImageResource(R.drawable.android_ft);
					semiTransparentLayer.setVisibility(View.VISIBLE);
					
				} else if (record_devicetype.equalsIgnoreCase("iphone")) {
					listImage.setImageResource(R.drawable.iphone_ft);
					semiTransparentLayer.setVisibility(View.VISIBLE);
					
				} else if (record_devicetype.equalsIgnoreCase("ipad")) {
					listImage.setImageResource(R.drawable.ipad_ft);
					
				} else if (record_devicetype.equalsIgnoreCase("ipod touch")) {
					listImage.setImageResource(R.drawable.iphone_ft);
					semiTransparentLayer.setVisibility(View.VISIBLE);

				} else if (record_devicetype
						.equalsIgnoreCase("WindowsPhone")) {
					listImage.setImageResource(R.drawable.windows_ft);
					semiTransparentLayer.setVisibility(View.VISIBLE);
					
				} else if (record_devicetype.equalsIgnoreCase("INSTAGRAM")) {
					semiTransparentLayer.setVisibility(View.VISIBLE);

				} else if (record_devicetype.equalsIgnoreCase("FACEBOOK") || record_devicetype.contains("FACEBOOK")) {
					listImage.setImageResource(R.drawable.facebook_icon);
					semiTransparentLayer.setVisibility(View.VISIBLE);

					// "started" shows the spinner and launches an import task over every
					// identifier currently marked "started", unless the task reports it is already
					// running; "completed" shows the done mark; any other value hides both.
					if(Utility.getPreferenceValue(this.context, identifier).equalsIgnoreCase("started")) {
						progressBar.setVisibility(View.VISIBLE);
						
						ArrayList<String> identifiers = Utility.getIdentifiersByType(this.context, "started");
						FacebookImportTask fbTask = new FacebookImportTask(this.context, identifiers);
						
						if(!fbTask.running) {
							if(Build.VERSION.SDK_INT >= 14) {
								fbTask.executeOnExecutor(BackgroundTask.EXECUTOR, new String[0]);
							} else {
								try {
									fbTask.executeOnExecutor(BackgroundTask.EXECUTOR, new String[0]);
								} catch(Exception ex) {
									ex.printStackTrace();
								}
							}
						}
						
					} else if(Utility.getPreferenceValue(this.context, identifier).equalsIgnoreCase("completed")) {
						progressBar.setVisibility(View.INVISIBLE);
						fbDoneIcon.setVisibility(View.VISIBLE);
						
					} else if(Utility.getPreferenceValue(this.context, identifier).equalsIgnoreCase("incomplete")) {
						progressBar.setVisibility(View.INVISIBLE);
						fbDoneIcon.setVisibility(View.GONE);
						
					} else {
						progressBar.setVisibility(View.INVISIBLE);
						fbDoneIcon.setVisibility(View.GONE);
					}

				} else if (record_devicetype.equalsIgnoreCase("")) {
					// Styling for Other Files
					listImage.setImageResource(R.drawable.folder_ft);
					semiTransparentLayer.setVisibility(View.GONE);
					
				} else {
					listImage.setImageResource(R.drawable.folder_ft);
					semiTransparentLayer.setVisibility(View.GONE);
					
				}

				// A trailing slash is added before the lookup, so "/Backup/Phone" is tested as
				// "/Backup/Phone/".
				hasBackupFolder = Utility
						.containsReferencingFolder(record_referencingfolder + "/",
								DeviceListCache.getDeviceList(this.context));

				// Inside a recognised backup folder, standard category names override the icon
				// chosen by device type; other names keep it.
				if (hasBackupFolder) {
					if (record_name.equals("Contacts")) {
						listImage.setImageResource(R.drawable.contacticon_ft);

					} else if (record_name.equals("Photos")) {
						listImage.setImageResource(R.drawable.photosicon_ft);

					} else if (record_name.equals("Videos")) {
						listImage.setImageResource(R.drawable.vedioicon_ft);

					} else if (record_name.equals("Calendar")) {
						listImage.setImageResource(R.drawable.calendaricon_ft);

					} else if (record_name.equals("Call Logs")) {
						listImage.setImageResource(R.drawable.calllogs_ft);

					} else if (record_name.equals("SMS")) {
						listImage.setImageResource(R.drawable.sms_ft);

					} else if (record_name.equals("Apps")) {
						listImage.setImageResource(R.drawable.app_ft);

					} else if (record_name.equals("Other Files")) {
						listImage.setImageResource(R.drawable.sd_ft);

					} else if (record_name.equals("Music")) {
						listImage.setImageResource(R.drawable.musicset_ft);
					}
				}
			}

		} else {
			// File rows take their icon from the text after the last dot: "clip.mp4" gives "mp4",
			// and a name with no dot gives the whole name because lastIndexOf returns -1.
			semiTransparentLayer.setVisibility(View.VISIBLE);
			
			String extension = record_name.substring(record_name.lastIndexOf(".") + 1);
			listImage.setImageResource(Utility
					.getFileIconRes(extension));
		}

		nameText.setText(record_name);

		// Folders never show the video badge; files show it only when filetype is "1" and
		// Utility.isVideoFile accepts the name.
		if (record_type.equals("0")) {
			if (videoIcon.getVisibility() == View.VISIBLE)
				videoIcon.setVisibility(View.GONE);

		} else {
			
			if (Utility.isVideoFile(record_name)
					&& record_type.equals("1")) {
				videoIcon.setVisibility(View.VISIBLE);
			} else {
				videoIcon.setVisibility(View.GONE);
			}

			sizeText.setVisibility(View.VISIBLE);
			lastModifiedText.setVisibility(View.VISIBLE);

			sizeText.setText(Utility.formatSizeString(record_size));

			// Null, "finished" and "not in queue" show the date with the restore icon; "new" shows
			// cancel; "started" shows cancel with the downloaded text in red; any other value
			// shows the date with restore.
			if (fileExportStatus == null) {
				cancelIcon.setVisibility(View.GONE);
				lastModifiedText.setTextColor(Color.BLACK);
				lastModifiedText.setText(record_time);

			} else if (fileExportStatus.equals("finished")
					|| (fileExportStatus.equals("not in queue"))) {

				lastModifiedText.setTextColor(Color.BLACK);
				lastModifiedText.setText(record_time);
				cancelIcon.setVisibility(View.GONE);
				restoreIcon.setVisibility(View.VISIBLE);

			} else if (fileExportStatus.equals("new")) {

				cancelIcon.setVisibility(View.VISIBLE);
				restoreIcon.setVisibility(View.GONE);

			} else if (fileExportStatus.equals("started")) {

				restoreIcon.setVisibility(View.GONE);
				cancelIcon.setVisibility(View.VISIBLE);
				lastModifiedText.setTextColor(Color.RED);
				String fileStatus = "";

				fileStatus += context.getResources().getString(
						R.string.downloaded);
				lastModifiedText.setText(fileStatus);

			} else {
				cancelIcon.setVisibility(View.GONE);
				restoreIcon.setVisibility(View.VISIBLE);

				lastModifiedText.setTextColor(Color.BLACK);
				lastModifiedText.setText(record_time);
			}

			String extension = record_name.substring(record_name.lastIndexOf(".") + 1);
			if (record_hasthumbnail.equalsIgnoreCase("y")) {

				String host = prefs.getString("servername", "");
				String username = prefs.getString("username", "");
				String password = prefs.getString("password", "");
				String encPassword = prefs.getString("encpassword", "");
				syncEnabled = prefs.getString("syncEnabled", "");

				// encpassword is decrypted only when it is non-empty, so an empty value goes into
				// the URL as an empty pvtkey.
				if (encPassword == null) {
					encPassword = "";
				}

				if (!encPassword.equalsIgnoreCase("")) {
					encPassword = Utility.decryptPassword(
							this.context.getApplicationContext(), encPassword);
				}

				// The version sent in the URL comes from this lookup, not from the cursor's
				// version column.
				String versionNo = Utility.getRecordValueByName(this.context, record_name, record_referencingfolder);
				fileVersion = versionNo;

				HashUtil.hash(record_referencingfolder
						+ record_name + record_time);
				String url = "";

				if (username == null) {
					username = "";
				}

				if (password == null) {
					password = "";
				}

				if (encPassword == null) {
					encPassword = "";
				}

				try {

					// Host and version are inserted unencoded, while account name, password,
					// record key and decrypted key are URL-encoded as UTF-8; if encoding throws,
					// the empty url is what reaches the loader.
					url = "https://" + host + "/sc/evs/getThumbnail?uid="
							+ URLEncoder.encode(username, "UTF-8") + "&pwd="
							+ URLEncoder.encode(password, "UTF-8") + "&p="
							+ URLEncoder.encode(recordKey, "UTF-8")
							+ "&thumbnail_type=T&version=" + versionNo
							+ "&pvtkey="
							+ URLEncoder.encode(encPassword, "UTF-8");

				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				listImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageLoader.loadImage(url, listImage);
				
			} else {
				listImage.setImageResource(Utility
						.getFileIconRes(extension));
			}
		}

		// Runs for every row, folders included, and overrides the icons chosen above: rows with no
		// job (null, "finished", "not in queue") show restore and rows with a "new" or "started"
		// job show cancel. Any other status keeps what earlier code set.
		if (this.viewMode == Flags.FLAG_OFF) {
			if (fileExportStatus == null
					|| fileExportStatus.equals("finished") || (fileExportStatus
							.equals("not in queue"))) {
				// no download/restore job running for this file

				checkBox.setVisibility(View.GONE);
				restoreIcon.setVisibility(View.VISIBLE);
				cancelIcon.setVisibility(View.GONE);

				lastModifiedText.setText(record_time);
			} else if (fileExportStatus.equals("new") || fileExportStatus
							.equals("started")) {

				checkBox.setVisibility(View.GONE);
				restoreIcon.setVisibility(View.GONE);
				cancelIcon.setVisibility(View.VISIBLE);
			}

		} else {
			// In selection mode, rows with no job show a checkbox, checked when their key is in
			// the selection, and rows with a queued or running job show only the cancel icon.
			if (fileExportStatus == null
					|| fileExportStatus.equals("finished") || (fileExportStatus
							.equals("not in queue"))) {
				// no download/restore job running for this file

				checkBox.setVisibility(View.VISIBLE);
				restoreIcon.setVisibility(View.GONE);
				cancelIcon.setVisibility(View.GONE);

				if (this.selection.isSelected(recordKey)) {
					checkBox.setChecked(true);
				} else {
					checkBox.setChecked(false);
				}

			} else if (fileExportStatus.equals("new") || fileExportStatus
							.equals("started")) {

				checkBox.setVisibility(View.GONE);
				restoreIcon.setVisibility(View.GONE);
				cancelIcon.setVisibility(View.VISIBLE);

				if (this.selection.isSelected(recordKey)) {
					checkBox.setChecked(true);
				} else {
					checkBox.setChecked(false);
				}

			}
		}
	}

	/**
	 * Inflates a fresh row with no parent; CursorAdapter then calls bindView on it, and recycled
	 * rows go through bindView only.
	 */
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return (inflater.inflate(R.layout.uploadfromgallerylistitem, null));
	}

	// delegate class for selection set
	public class SelectionSet {

		/**
		 * Maps each selected record key to a map of that item's attributes; the presence of the
		 * key alone decides the checked state.
		 */
		public HashMap<String, HashMap<String, String>> selectedItems;
		int counter;

		public SelectionSet() {
			selectedItems = new HashMap<String, HashMap<String, String>>();
			counter = 0;
		}

		public boolean isSelected(String key) {
			return selectedItems.containsKey(key);
		}

	}

}
