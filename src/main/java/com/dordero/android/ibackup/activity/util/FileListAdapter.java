/*
 * Binds rows of a file-listing cursor into list item views. For each row it picks an icon, a star,
 * a size, a date or download state, and wires restore, cancel and progress taps back to
 * FileListActivity when the context is one. Folder rows (filetype "0") get device or category
 * icons, and Facebook device rows reflect a stored backup status and may start a
 * TrackFacebookBackup task. File rows get a size, a reformatted date or download progress, and
 * possibly a thumbnail loaded through ImageFetcher. EditModeHashmap records selected paths, while
 * the mode field decides whether checkboxes or restore and cancel controls show. The constructor
 * may first fill DeviceList from the "devicelist" preference, which bindView reads for device
 * names and identifiers.
 */
package com.dordero.android.ibackup.activity.util;

import app.backup.BackgroundTask;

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
import android.widget.Toast;

import com.dordero.android.ibackup.activity.DeviceList;
import com.dordero.android.ibackup.activity.FileListActivity;
import com.dordero.android.ibackup.activity.R;
import com.dordero.android.ibackup.activity.workmanager.FilesDownloadWorkManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This is the Custom CursorAdapter used in FileListActivity.
 */
public class FileListAdapter extends CursorAdapter {
    /**
     * Custom HashMap implemented for EditMode
     */
    public class EditModeHashmap {
        /**
         * Keyed by the full path that bindView builds (reference folder plus file name); bindView
         * checks this key to restore each row's checkbox state.
         */
        public HashMap<String, HashMap<String, String>> checkBoxMap1;
        /**
         * Number of selected entries flagged as device folders; only put and remove with the flag
         * set change it, and clear resets it to 0.
         */
        int deviceFolderCount;

        public EditModeHashmap() {
            this.checkBoxMap1 = new HashMap<String, HashMap<String, String>>();
            this.deviceFolderCount = 0;
        }

        public boolean containsKey(final String key) {
            return this.checkBoxMap1.containsKey(key);
        }

        public HashMap<String, String> get(final String filePath) {
            return this.checkBoxMap1.get(filePath);
        }

        public Set<String> keySet() {
            return this.checkBoxMap1.keySet();
        }

        public int size() {
            return this.checkBoxMap1.size();
        }

        public void clear() {
            this.checkBoxMap1.clear();
            this.deviceFolderCount = 0;
        }

        /**
         * Adds or replaces the entry for filePath. The count is not tied to the map's keys, so
         * putting the same path twice with the flag true counts it twice.
         */
        public void put(final String filePath, final HashMap<String, String> detailsHashmap,
                        final boolean isDeviceFolderSelected) {
            this.checkBoxMap1.put(filePath, detailsHashmap);
            if (isDeviceFolderSelected) {
                ++this.deviceFolderCount;
            }
        }

        /**
         * Callers must pass the same flag they used on put for this path; for example, put with
         * true and then remove with false leaves the count at 1 with the map empty.
         */
        public void remove(final String filePath, final boolean isDeviceFolderSelected) {
            this.checkBoxMap1.remove(filePath);
            if (isDeviceFolderSelected) {
                --this.deviceFolderCount;
            }
        }

        /**
         * True while at least one flagged selection is counted.
         */
        public boolean doesContainDeviceFolder() {
            return this.deviceFolderCount > 0;
        }
    }

    /**
     * The Class ViewHolder.
     */
    private static class ViewHolder {

        /**
         * The cancel.
         */
        ImageView cancel;

        /**
         * The checkbox.
         */
        CheckBox checkbox;

        /**
         * The filnameview.
         */
        TextView filnameView;

        /**
         * The filesizeview.
         */
        TextView filesizeView;

        /**
         * The imgbt.
         */
        ImageView imgbt;

        /**
         * The restore.
         */
        ImageView restore;

        /**
         * The topLayout.
         */
        ViewGroup topLayout;

        /**
         * The vdobut.
         */
        ImageView vdoBut;

        /**
         * The fav.
         */
        ImageView fav;

        /**
         * The lmdview.
         */
        TextView lmdView;

        /**
         * The bottomstroke.
         */
        ImageView bottomStroke;

        ImageView fb_Tick;

        ProgressBar progressbar;
    }

    // controls of the currently bound row
    ImageView bottomStroke;
    ImageView cancel;
    CheckBox checkbox;
    ImageView fav;
    ImageView fb_Tick;
    TextView filesizeView;
    TextView filnameView;
    ImageView imgbt;
    TextView lmdView;
    ProgressBar progressbar;
    ImageView restore;
    ViewGroup topLayout;
    ImageView vdoBut;

    /**
     * The myCon.
     */
    Context myCon;

    /**
     * The checkBoxMap.
     */
    public EditModeHashmap checkBoxMap;

    /**
     * The settings.
     */
    SharedPreferences settings;
    /**
     * Set true only by the three-argument constructor.
     */
    boolean isFromListing = false;

    /**
     * Mode - Edit or Normal.
     */
    private int mode = Constants.NON_EDIT_MODE.intValue();

    /**
     * Compared in bindView with folder names, together with strDeviceName, to spot this phone's
     * own backup folder.
     */
    String strDeviceid = "";
    String strDeviceName = "";
    LayoutInflater layoutInflater;
    /**
     * Overwritten on every bind of a non-"My Device Backup" folder row.
     */
    boolean isPhoneFolder = false;
    FileListActivity fileListActivity;
    /**
     * Stays null when the two-argument constructor is used.
     */
    private ImageFetcher mImageFetcher = null;
    /**
     * Set from the cursor's version column on each bind, then replaced by Utility.getFileVersion
     * for rows with thumbnails; sent as the thumbnail request's version parameter.
     */
    String strVersion = "";

    /**
     * Only calls super, so myCon, checkBoxMap, settings, layoutInflater and mImageFetcher stay
     * unset; bindView and newView use them, so they depend on the three-argument constructor.
     */
    public FileListAdapter(Context context, Cursor c) {
        super(context, c);
    }

    public FileListAdapter(Context context, Cursor c, ImageFetcher imageFetcher) {
        super(context, c);
        this.myCon = context;
        this.checkBoxMap = new EditModeHashmap();
        // Same preference file that setDeviceList reads and that supplies the server name and
        // credentials for thumbnail requests.
        settings = context
                .getSharedPreferences("IBackupPrefFile", 0);
        this.layoutInflater = (LayoutInflater) this.myCon
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        strDeviceid = Utility.getDeviceID(this.myCon);
        strDeviceName = Build.MODEL;
        mImageFetcher = imageFetcher;
        isFromListing = true;
        // Loads the device list from preferences only when DeviceList has none yet, so the device
        // lookups in bindView have data to match against.
        if (DeviceList.getDeviceList(myCon) == null || DeviceList.getDeviceList(myCon).size() <= 0) {
            setDeviceList();
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.CursorAdapter#bindView(android.view.View,
     * android.content.Context, android.database.Cursor)
     */
    @Override
    public void bindView(View view, Context ctx, Cursor cursor) {

        // File information
        String fileType = cursor.getString(cursor
                .getColumnIndex("filetype"));
        String fileName = cursor.getString(cursor
                .getColumnIndex("filename"));
        String contentLength = cursor.getString(cursor
                .getColumnIndex("contentlength"));
        String lastModifiedDate = cursor.getString(cursor
                .getColumnIndex("lastmodifieddate"));
        String thumbnailVal = cursor.getString(cursor
                .getColumnIndex("hasthumbnail"));
        String refFolder = cursor.getString(cursor
                .getColumnIndex("referencefolder"));
        String deviceType = cursor.getString(cursor
                .getColumnIndex("devicetype"));
        strVersion = cursor.getString(cursor
                .getColumnIndex("version"));
        String isDevice = cursor.getString(cursor
                .getColumnIndex("isdevice"));
        String status = cursor.getString(cursor
                .getColumnIndex("downloadfilestatus"));

        // Folder rows show this string unchanged; for files a null would otherwise reach the
        // parser.
        if (lastModifiedDate == null)
            lastModifiedDate = "";
        SimpleDateFormat s = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        Date lmd = null;

        // Only file rows convert the date, from the 24-hour slash pattern to a day-first 12-hour
        // pattern; if parsing fails, lmd stays null and the raw string is shown as is.
        if (!fileType.equals("0")) {
            try {
                lmd = s.parse(lastModifiedDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            SimpleDateFormat outputFormat = new SimpleDateFormat(
                    "dd/MM/yyyy hh:mm a");

            if (lmd != null) {
                lastModifiedDate = outputFormat.format(lmd);
            }

        }

        // Joins folder and name with exactly one slash: "/A" with "b.jpg" and "/A/" with "b.jpg"
        // both give "/A/b.jpg". This path is the checkbox key, cancel tag, content description and
        // progress lookup key.
        String strFilePath = refFolder;
        if (strFilePath.endsWith("/")) {

            strFilePath += fileName;

        } else
            strFilePath += "/" + fileName;

        // A returned value of "1" shows the star icon on both folder and file rows.
        String starredVal = Utility.getStarredValFromFileTable(
                fileName,
                refFolder, myCon, "0");

        // controls on the layout
        imgbt = (ImageView) view.findViewById(R.id.id_listimage);
        filnameView = (TextView) view.findViewById(R.id.listdata);
        filesizeView = (TextView) view.findViewById(R.id.size);
        lmdView = (TextView) view.findViewById(R.id.lmd);
        fav = (ImageView) view.findViewById(R.id.id_fav);
        checkbox = (CheckBox) view.findViewById(R.id.id_checkBox);
        restore = (ImageView) view.findViewById(R.id.id_restore);
        cancel = (ImageView) view.findViewById(R.id.id_download_cancel);
        bottomStroke = (ImageView) view.findViewById(R.id.id_cel_strock);
        topLayout = (ViewGroup) view.findViewById(R.id.topLayout);
        vdoBut = (ImageView) view.findViewById(R.id.vdoIcon);

        progressbar = (ProgressBar) view.findViewById(R.id.progressBarFB);
        fb_Tick = (ImageView) view.findViewById(R.id.id_fb_done);

        // The three listeners are shared by every row and find their row through view tags, so the
        // tags set below must be updated on each bind.
        progressbar.setOnClickListener(progressOnClick);
        cancel.setOnClickListener(stopdownload);
        restore.setOnClickListener(restorefile);

        // Stored as the restore tag so restorefile can move the cursor back to this row when
        // tapped.
        int position = cursor.getPosition();

        if (deviceType == null) {
            deviceType = "";
        }

        // A name containing both this device's id and model is relabelled, and that label then
        // selects the phone icon and highlighted background below.
        if ((fileName.indexOf(strDeviceid) != -1) && (fileName.indexOf(strDeviceName) != -1)) {
            fileName = "My Device Backup";
        }

        view.setContentDescription(strFilePath);

        // Defaults are reset on every bind because row views are recycled; the branches below
        // override them per row.
        topLayout.setBackgroundResource(R.drawable.listitembackground);
        bottomStroke.setVisibility(View.GONE);
        cancel.setTag(strFilePath);
        restore.setTag(position);

        fav.setVisibility(View.GONE);
        imgbt.setVisibility(View.VISIBLE);
        filesizeView.setVisibility(View.GONE);
        lmdView.setVisibility(View.GONE);
        progressbar.setVisibility(View.INVISIBLE);
        fb_Tick.setVisibility(View.GONE);

        if (fileType.equalsIgnoreCase("0")) {
            if (fileName.equals("My Device Backup")) {
                imgbt.setImageResource(R.drawable.android_ft);
                if (deviceType != null && deviceType.equals("folder")) {
                    imgbt.setImageResource(R.drawable.folder_ft);
                }

                topLayout.setBackgroundResource(R.drawable.myphonebackup_bg);
                // The separator stroke under "My Device Backup" shows only when other rows follow
                // it.
                if (getCount() > 1) {
                    bottomStroke.setVisibility(View.VISIBLE);
                }

            } else {
                String deviceid = "";
                // For device rows, both the identifier and the display name are looked up in
                // DeviceList using the folder name.
                if (isDevice.equals("1")) {
                    deviceid = Utility.getDeviceidentifier(fileName, com.dordero.android.ibackup.activity.DeviceList.getDeviceList(myCon));
                    fileName = Utility.getPhoneName(fileName, com.dordero.android.ibackup.activity.DeviceList.getDeviceList(myCon));
                }
                if (deviceType.equalsIgnoreCase("android")) {
                    imgbt.setImageResource(R.drawable.android_ft);
                } else if (deviceType.equalsIgnoreCase("iphone")) {
                    imgbt.setImageResource(R.drawable.iphone_ft);
                } else if (deviceType.equalsIgnoreCase("ipad")) {
                    imgbt.setImageResource(R.drawable.ipad_ft);
                } else if (deviceType.equalsIgnoreCase("ipod touch")) {
                    imgbt.setImageResource(R.drawable.iphone_ft);
                } else if (deviceType.equalsIgnoreCase("WindowsPhone")) {
                    imgbt.setImageResource(R.drawable.windows_ft);
                } else if (deviceType.equalsIgnoreCase("FACEBOOK") || deviceType.contains("FACEBOOK")) {
                    imgbt.setImageResource(R.drawable.facebook_icon);

                    // deviceid stays "" unless isdevice is "1". The stored status picks the
                    // spinner ("started"), the tick ("completed") or neither.
                    String prevStatus = Utility.getFacebookBackupStatusPref(myCon, deviceid);

                    if (prevStatus.equalsIgnoreCase("started")) {
                        //start the task!!
                        progressbar.setVisibility(View.VISIBLE);
                        // Tracks every Facebook id currently marked "started", not only this
                        // row's. A new task is built on each bind of such a row and executed
                        // unless its isFBbackupinProgress flag is already set.
                        ArrayList<String> deviceIdList = Utility.getFb_idList_withstatus(myCon, "started");
                        TrackFacebookBackup trackProgress = new TrackFacebookBackup(myCon, deviceIdList);
                        if (!trackProgress.isFBbackupinProgress) {
                            if (android.os.Build.VERSION.SDK_INT >= 14)
                                trackProgress.executeOnExecutor(BackgroundTask.executor);
                            else {
                                try {
                                    trackProgress.executeOnExecutor(BackgroundTask.executor);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }


                    } else if (prevStatus.equalsIgnoreCase("completed")) {
                        progressbar.setVisibility(View.INVISIBLE);
                        fb_Tick.setVisibility(View.VISIBLE);
                    } else if (prevStatus.equalsIgnoreCase("incomplete")) {
                        progressbar.setVisibility(View.INVISIBLE);
                        fb_Tick.setVisibility(View.GONE);
                    } else {
                        progressbar.setVisibility(View.INVISIBLE);
                        fb_Tick.setVisibility(View.GONE);
                    }

                } else if (deviceType.equalsIgnoreCase("")) {
                    imgbt.setImageResource(R.drawable.folder_ft);

                } else if (deviceType.equalsIgnoreCase("folder")) {
                    imgbt.setImageResource(R.drawable.folder_ft);
                } else {
                    imgbt.setImageResource(R.drawable.folder_ft);
                }


                // Category icons apply only when Utility.isPhoneFolder accepts the parent folder
                // with a trailing slash; names outside the listed set keep the device-type icon
                // chosen above.
                String tempstr = refFolder + "/";
                isPhoneFolder = Utility.isPhoneFolder(tempstr, com.dordero.android.ibackup.activity.DeviceList.getDeviceList(myCon));
                if (isPhoneFolder) {
                    if (fileName.equals("Contacts")) {
                        imgbt.setImageResource(R.drawable.contacticon_ft);
                    } else if (fileName.equals("Photos")) {
                        imgbt.setImageResource(R.drawable.photosicon_ft);
                    } else if (fileName.equals("Videos")) {
                        imgbt.setImageResource(R.drawable.vedioicon_ft);

                    } else if (fileName.equals("Calendar")) {
                        imgbt.setImageResource(R.drawable.calendaricon_ft);
                    } else if (fileName.equals("Call Logs")) {
                        imgbt.setImageResource(R.drawable.calllogs_ft);
                    } else if (fileName.equals("SMS")) {
                        imgbt.setImageResource(R.drawable.sms_ft);
                    } else if (fileName.equals("Apps")) {
                        imgbt.setImageResource(R.drawable.app_ft);
                    } else if (fileName.equals("Other Files")) {
                        imgbt.setImageResource(R.drawable.sd_ft);
                    } else if (fileName.equals("Music")) {
                        imgbt.setImageResource(R.drawable.musicset_ft);
                    }

                }

            }
        } else {
            // The extension is the text after the last dot; with no dot, lastIndexOf gives -1 and
            // the whole name is used, so "README" yields "README".
            String fileExtension = fileName.substring(
                    fileName.lastIndexOf(".") + 1, fileName.length());
            imgbt.setImageResource(Utility.getDrawableID(fileExtension));
        }

        // Shows the display name, which may have been replaced above by "My Device Backup" or the
        // phone name.
        filnameView.setText(fileName);
        if (fileType.equals("0")) {
            if (starredVal.equalsIgnoreCase("1")) {
                fav.setVisibility(View.VISIBLE);
                fav.setImageResource(R.drawable.staricon);
            } else {
                fav.setVisibility(View.GONE);
            }
            // Folder rows never show the video overlay.
            if (vdoBut.getVisibility() == View.VISIBLE)
                vdoBut.setVisibility(View.GONE);
        } else {
            // The overlay shows only for filetype "1" rows whose name
            // Utility.willThumbFormForVideo accepts.
            if (((Utility.willThumbFormForVideo(fileName))) && fileType.equals("1")) {
                vdoBut.setVisibility(View.VISIBLE);
            } else
                vdoBut.setVisibility(View.GONE);
            // An unstarred file is not hidden here because the reset above already set fav to
            // GONE.
            if (starredVal.equalsIgnoreCase("1")) {
                fav.setVisibility(View.VISIBLE);
                fav.setImageResource(R.drawable.staricon);
            }

            filesizeView.setVisibility(View.VISIBLE);
            lmdView.setVisibility(View.VISIBLE);
            filesizeView.setText(Utility.getFileSizeForSettings(contentLength));

            String downloadpercentage = null;

            // Progress is looked up by full path. A result of "100" shows the date and hides
            // cancel whatever the status column says.
            if (myCon instanceof FileListActivity)
                downloadpercentage = ((FileListActivity) myCon)
                        .getProgress(strFilePath);

            if (downloadpercentage.equalsIgnoreCase("100")) {
                lmdView.setTextColor(Color.BLACK);
                lmdView.setText(lastModifiedDate);
                cancel.setVisibility(View.GONE);
            } else {
                if (status == null) {
                    cancel.setVisibility(View.GONE);
                    lmdView.setTextColor(Color.BLACK);
                    lmdView.setText(lastModifiedDate);
                } else {

                    // The status column drives the controls. "finished" or "not in queue" shows
                    // restore and the date; "new" shows cancel with a percentage or a waiting
                    // message; "started" shows the percentage in red; any other value shows
                    // restore and the date.
                    if (status.equals("finished")
                            || (status.equals("not in queue"))) {

                        lmdView.setTextColor(Color.BLACK);
                        lmdView.setText(lastModifiedDate);
                        cancel.setVisibility(View.GONE);
                        restore.setVisibility(View.VISIBLE);
                    } else if (status.equals("new")) {
                        cancel.setVisibility(View.VISIBLE);
                        restore.setVisibility(View.GONE);

                        String currentStatus = "";

                        if (myCon instanceof FileListActivity)
                            currentStatus = ((FileListActivity) myCon)
                                    .getDownloadStatus(strFilePath);

                        // The path FilesDownloadWorkManager is currently running also counts as
                        // started, which covers a download picked up before the activity reports
                        // "started".
                        if (currentStatus.equals("started")
                                || FilesDownloadWorkManager.runningTaskPath
                                .equals(strFilePath)) {
                            lmdView.setTextColor(Color.RED); // in case of
                            // starting
                            // immediately

                            lmdView.setText(downloadpercentage + "% downloaded");
                        } else {
                            lmdView.setTextColor(Color.RED);
                            lmdView.setText("Waiting to download...");
                        }
                    } else if (status.equals("started")) {
                        restore.setVisibility(View.GONE);
                        cancel.setVisibility(View.VISIBLE);
                        lmdView.setTextColor(Color.RED);
                        lmdView.setText(downloadpercentage + "% downloaded");
                    } else {
                        restore.setVisibility(View.VISIBLE);
                        cancel.setVisibility(View.GONE);
                        lmdView.setTextColor(Color.BLACK);
                        lmdView.setText(lastModifiedDate);
                    }
                }
            }
            String fileExtension = fileName.substring(
                    fileName.lastIndexOf(".") + 1, fileName.length());

            // "y" means a server thumbnail exists; otherwise the row gets the extension icon.
            if (thumbnailVal.equalsIgnoreCase("y")) {
                final String serverName = settings.getString("servername", "");
                String tempUname = settings.getString(
                        "username", "");
                String tempPwd = settings.getString(
                        "password", "");
                String encPrivateKey = settings.getString(
                        "encpassword", "");

                // An empty key is sent unchanged; a non-empty stored key is first passed through
                // Utility.getDecryptedPvtKey.
                if (encPrivateKey == null) {
                    encPrivateKey = "";
                }

                if ((encPrivateKey != null)
                        && (!encPrivateKey
                        .equalsIgnoreCase(""))) {
                    encPrivateKey = Utility.getDecryptedPvtKey(myCon.getApplicationContext(), encPrivateKey);

                }

                String tempReferenceFolder = refFolder;
                // Replaces the version read from the cursor for this thumbnail request.
                strVersion = Utility
                        .getFileVersion(myCon, fileName,
                                tempReferenceFolder);

                MD5.md5(refFolder + fileName + lastModifiedDate);

                if (tempUname == null)
                    tempUname = "";
                if (tempPwd == null)
                    tempPwd = "";
                if (encPrivateKey == null)
                    encPrivateKey = "";

                String thumbnailUrl = "";
                try {
                    // Every query value is URL-encoded except version, and the stored username,
                    // password and private key are sent as query parameters. If encoding throws,
                    // thumbnailUrl stays "" and is still passed to loadImage.
                    thumbnailUrl = "https://" + serverName + "/sc/evs/getThumbnail?"
                            + "uid="
                            + URLEncoder.encode(tempUname, "UTF-8") + "&pwd="
                            + URLEncoder.encode(tempPwd, "UTF-8") + "&p="
                            + URLEncoder.encode(strFilePath, "UTF-8") + "&thumbnail_type=T&version=" + strVersion + "&pvtkey="
                            + URLEncoder.encode(encPrivateKey, "UTF-8");
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }

                // Center-crop fits the thumbnail into the icon slot before the fetcher fills it.
                imgbt.setScaleType(ImageView.ScaleType.CENTER_CROP);
                mImageFetcher.loadImage(thumbnailUrl, imgbt);
            } else {

                imgbt.setImageResource(Utility
                        .getDrawableID(fileExtension));
            }
        }

        // This block runs last and overrides the visibility set above. In normal mode, settled
        // rows (null, "finished", "not in queue") show restore and the date, even where a
        // percentage was written earlier; "new" or "started" rows show cancel. Any other status
        // keeps the earlier settings.
        if (mode == Constants.NON_EDIT_MODE.intValue()) {
            if (status == null
                    || status.equals("finished")
                    || (status.equals("not in queue"))) {
                checkbox.setVisibility(View.GONE);
                restore.setVisibility(View.VISIBLE);
                cancel.setVisibility(View.GONE);
                lmdView.setText(lastModifiedDate);
            } else if (status.equals("new") || status.equals("started")) {
                checkbox.setVisibility(View.GONE);
                restore.setVisibility(View.GONE);
                cancel.setVisibility(View.VISIBLE);
            }
        } else {

            // In edit mode, settled rows show a checkbox that is ticked when checkBoxMap holds
            // their path. Queued or running rows hide the checkbox but still sync its checked
            // state.
            if (status == null
                    || status.equals("finished")
                    || (status.equals("not in queue"))) {
                checkbox.setVisibility(View.VISIBLE);
                restore.setVisibility(View.GONE);
                cancel.setVisibility(View.GONE);
                if (checkBoxMap.containsKey(strFilePath))
                    checkbox.setChecked(true);
                else
                    checkbox.setChecked(false);

            } else if (status.equals("new") || status.equals("started")) {
                checkbox.setVisibility(View.GONE);
                restore.setVisibility(View.GONE);
                cancel.setVisibility(View.VISIBLE);
                if (checkBoxMap.containsKey(strFilePath))
                    checkbox.setChecked(true);
                else
                    checkbox.setChecked(false);
            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.CursorAdapter#newView(android.content.Context,
     * android.database.Cursor, android.view.ViewGroup)
     */
    @Override
    public View newView(Context ctx, Cursor cursor, ViewGroup parent) {
        // Inflated without a parent, so layout_* attributes on listitem's root are not applied;
        // bindView fills in all content.
        View view = layoutInflater.inflate(R.layout.listitem, null);
        return view;
    }

    /**
     * Sets the device list.
     */
    private void setDeviceList() {
        // Expects JSON with a "devices" object whose values each hold Name, Type,
        // ReferencingFolder and Identifier; each value becomes one Hashtable. Any exception, such
        // as unparsable text or a missing field, leaves DeviceList as it was.
        String deviceListString = myCon.getSharedPreferences(
                "IBackupPrefFile", 0).getString("devicelist", "");
        Hashtable<String, String> deviceListHashtable = null;
        try {
            JSONObject deviceListJsonObj = new JSONObject(deviceListString);
            ArrayList<Hashtable<String, String>> deviceListArray = new ArrayList<Hashtable<String, String>>();
            if (deviceListJsonObj.has("devices")) {
                deviceListJsonObj = deviceListJsonObj.getJSONObject("devices");
                final JSONArray NameArray = deviceListJsonObj.names();
                for (int i = 0; i < NameArray.length(); i++) {
                    String deviceName = "";
                    String deviceType = "";
                    String referencingFolder = "";
                    String deviceIdentifier = "";
                    String backupTime = "";
                    String fb_Status = "";
                    deviceListHashtable = new Hashtable<String, String>();
                    JSONObject deviceObj = deviceListJsonObj
                            .getJSONObject(NameArray.getString(i));

                    deviceName = deviceObj.getString("Name");
                    deviceType = deviceObj.getString("Type");
                    referencingFolder = deviceObj
                            .getString("ReferencingFolder");
                    deviceIdentifier = deviceObj.getString("Identifier");

                    // BackupTime and FBStatus are read only for FACEBOOK devices and default to ""
                    // when absent.
                    if (deviceType.equalsIgnoreCase("FACEBOOK")) {
                        if (deviceObj.has("BackupTime")) {
                            backupTime = deviceObj.getString("BackupTime");
                        }
                    }

                    if (deviceType.equalsIgnoreCase("FACEBOOK")) {
                        if (deviceObj.has("FBStatus")) {
                            fb_Status = deviceObj.getString("FBStatus");
                        }
                    }

                    deviceListHashtable.put("Name", deviceName);
                    deviceListHashtable.put("Type", deviceType);
                    deviceListHashtable.put("ReferencingFolder",
                            referencingFolder);
                    deviceListHashtable.put("Identifier", deviceIdentifier);
                    if (deviceType.equalsIgnoreCase("FACEBOOK")) {
                        deviceListHashtable.put("BackupTime", backupTime);
                        deviceListHashtable.put("FBStatus", fb_Status);
                    }

                    deviceListArray.add(deviceListHashtable);
                }
                // DeviceList is replaced only when a "devices" object is present.
                DeviceList.setDeviceList(deviceListArray);

            }

        } catch (Exception e) {

        }

    }

    /**
     * Sets the mode.
     *
     * @param mode the new mode
     */
    public void setMode(int mode) {
        // Expects the Constants edit or non-edit values. It does not rebind rows itself; the new
        // mode shows on the next bindView.
        this.mode = mode;
    }

    /**
     * Gets the mode.
     *
     * @return the mode
     */
    public int getMode() {
        return this.mode;
    }

    private View.OnClickListener stopdownload = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // The tag is the full path set in bindView, passed to the activity to drop that file
            // from its download list.
            String fileName = v.getTag().toString();
            if (myCon instanceof FileListActivity)
                ((FileListActivity) myCon).removeFileFromDownloadList(fileName);

        }
    };

    private View.OnClickListener restorefile = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The tag is the cursor position stored in bindView. The cursor is moved there to read
            // that row's name and device type before asking the activity to restore.
            int pos = Integer.parseInt(v.getTag().toString());
            if (myCon instanceof FileListActivity && getCursor() != null) {
                getCursor().moveToPosition(pos);
                int filenameIndex = getCursor().getColumnIndex(
                        "filename");
                String fileName = getCursor().getString(filenameIndex);
                int devicetypeIndex = getCursor().getColumnIndex(
                        "devicetype");
                String deviceType = getCursor().getString(devicetypeIndex);
                // Restore is requested only when Utility reports a connection; otherwise the
                // no-internet message is shown as a toast.
                if (Utility.isOnline(myCon)) {
                    if (myCon instanceof FileListActivity && getCursor() != null && pos < getCursor().getCount())
                        ((FileListActivity) myCon).callRestoreFiles(pos, fileName, deviceType);
                } else
                    Toast.makeText(myCon, Utility.getNoInternetErrorMessage(myCon), Toast.LENGTH_SHORT).show();
            }
        }
    };

    private View.OnClickListener progressOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (myCon instanceof FileListActivity) {
                // Starts a tracking task for every Facebook backup marked "started", then
                // notifyDataSetChanged rebinds the rows so their status icons refresh.
                ArrayList<String> deviceIdList = Utility.getFb_idList_withstatus(myCon, "started");
                TrackFacebookBackup trackProgress = new TrackFacebookBackup(myCon, deviceIdList);
                if (android.os.Build.VERSION.SDK_INT >= 14) {
                    trackProgress.executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR);
                } else
                    trackProgress.execute();
                while (trackProgress.isComplete) {
                }
                notifyDataSetChanged();
            }
        }
    };

}
