/*
 * Renders rows of a shortcut list from a database cursor, building each row in getView from
 * columns such as filename, referencefolder, filetype and hasthumbnail. Folder rows (filetype "0")
 * get device or category icons. File rows (filetype "1") show size, a reformatted date, download
 * progress from the hosting ShortcutActivity, and either a remote thumbnail or an icon chosen by
 * extension. Selection is shared through checkBoxMap and a mode switch that shows or hides the
 * checkboxes. On construction the shared DeviceList is filled from a JSON preference when it is
 * empty, because folder labelling later reads from it.
 */
package com.dordero.android.ibackup.activity.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dordero.android.ibackup.activity.DeviceList;
import com.dordero.android.ibackup.activity.R;
import com.dordero.android.ibackup.activity.ShortcutActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShortcutListAdapter extends CursorAdapter {

    /**
     * Only NON_EDIT_MODE hides the row checkboxes; any other value set through setMode shows them
     * and restores their checked state from checkBoxMap.
     */
    private int mode = Constants.NON_EDIT_MODE;
    /**
     * Selection keyed by full file path. Rows whose issyncthumb column holds the sync value use
     * "Sync" followed by the path as the key, so one path can be selected once for each kind of
     * entry. Only the keys are read here.
     */
    public HashMap<String, String> checkBoxMap;
    LayoutInflater vi;
    Context con = null;
    SharedPreferences settings;
    boolean isPhoneFolder = false;
    ShortcutActivity activity;
    ImageFetcher mImageFetcher;
    /**
     * Shared by every row's cancel icon. getView tags the icon with that row's full path, and this
     * listener passes the path back to the activity to drop that file from its download list.
     */
    private View.OnClickListener stopdownload = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String fTag = v.getTag().toString();
            if (con instanceof ShortcutActivity) {
                ((ShortcutActivity) con).removeFileFromDownloadList(fTag);
            }
        }
    };

    /**
     * The context must be a ShortcutActivity because it is cast and kept for thumbnail loading.
     * The device list is loaded here, before any row is drawn, because folder rows look up device
     * names in it.
     */
    public ShortcutListAdapter(Context context, Cursor cursor, ImageFetcher mImageFetcher, AdapterCallback mAdapterCallback) {
        super(context, cursor);
        this.con = context;
        checkBoxMap = new HashMap<String, String>();
        vi = (LayoutInflater) con
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        settings = con.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
        activity = (ShortcutActivity) context;
        this.mImageFetcher = mImageFetcher;
        if (DeviceList.getDeviceList(con) == null || DeviceList.getDeviceList(con).size() <= 0) {
            setDeviceList();
        }
    }

    /**
     * Caches a row's child views so findViewById runs only when a row is first inflated, not on
     * every recycle.
     */
    private static class ViewHolder {
        ImageView image;
        TextView TextView_filename;
        TextView TextView_filesize;
        TextView TextView_filelmd;
        ImageView cancel;
        ImageView fav;
        ImageView vdoBut;
        CheckBox checkbox;
    }

    /**
     * Builds the whole row itself rather than through newView and bindView. Order matters here:
     * the full path is built before a referencefolder of "/" is renamed to "Home". As a result the
     * cancel tag and restore-status lookup use the real path, while the root-phone-folder check
     * and version lookup receive "Home".
     */
    @Override
    public View getView(int pos, View vi, ViewGroup p) {
        ViewHolder holder;
        if (vi == null) {
            vi = this.vi.inflate(R.layout.shortcutlistitem, null);
            holder = new ViewHolder();
            holder.TextView_filename = (TextView) vi.findViewById(R.id.filefoldername);
            holder.TextView_filesize = (TextView) vi.findViewById(R.id.filefoldersize);
            holder.TextView_filelmd = (TextView) vi.findViewById(R.id.filefoldermoddate);
            holder.image = (ImageView) vi.findViewById(R.id.id_ImageView_shortcut);
            holder.fav = (ImageView) vi.findViewById(R.id.id_fav);

            holder.cancel = (ImageView) vi.findViewById(R.id.id_download_cancel_shortcut);
            holder.vdoBut = (ImageView) vi.findViewById(R.id.vdoIcon);
            holder.cancel.setOnClickListener(stopdownload);
            holder.checkbox = (CheckBox) vi.findViewById(R.id.id_checkBox);
            vi.setTag(holder);
        } else {
            holder = (ViewHolder) vi.getTag();
            // Cancels any thumbnail load still pending on the recycled image view, so a late image
            // cannot land on the row that is now bound to a different item.
            Glide.clear(holder.image);

        }
        Cursor cs = (Cursor) this.getItem(pos);
        String fileName = cs.getString(cs.getColumnIndex("filename"));
        String contentSize = cs.getString(cs.getColumnIndex("contentlength"));
        String referenceFolder = cs.getString(cs.getColumnIndex(("referencefolder")));
        String LMD = cs.getString(cs.getColumnIndex("lastmodifieddate"));
        String filetype = cs.getString(cs.getColumnIndex("filetype"));
        String hasthumbnail = cs.getString(cs.getColumnIndex("hasthumbnail"));
        String favtype = cs.getString(cs.getColumnIndex(("isshortcut")));
        String devType = cs.getString(cs.getColumnIndex("devicetype"));
        int ver_index = cs.getColumnIndex("version");
        String version = cs.getString(ver_index);
        int isDeviceindx = cs.getColumnIndex("isdevice");
        String isDevice = cs.getString(isDeviceindx);
        cs.getColumnIndex("downloadfilestatus");
        String backupsettingType = cs.getString(cs.getColumnIndex("issyncthumb"));
        // Joins folder and name with exactly one slash. "/Photos" and "a.jpg" give
        // "/Photos/a.jpg", while "/" and "a.jpg" give "/a.jpg".
        String pathOfFile = (referenceFolder.endsWith("/")) ? (referenceFolder + fileName) : (referenceFolder + "/" + fileName);
        String downloadStatus = Utility.getRestoreStatusForPath(con, pathOfFile);
        // The same path serves as the row's content description and as the cancel icon's tag read
        // by stopdownload.
        vi.setContentDescription(pathOfFile);
        holder.cancel.setTag(pathOfFile);
        // The badge is shown only for sync-type entries and explicitly hidden otherwise, so a
        // recycled row cannot keep a stale badge.
        if (backupsettingType.equalsIgnoreCase("idrivesyncthumb")) {
            holder.fav.setImageResource(R.drawable.idr_sync);
            holder.fav.setVisibility(View.VISIBLE);
        } else {
            holder.fav.setVisibility(View.GONE);
        }
        if (referenceFolder.equalsIgnoreCase("/")) {
            referenceFolder = "Home";
        }
        String contentSizeinbytes;
        String filedate = "";
        if (LMD != null)
            filedate = LMD;

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        Date dt;
        // Only non-folder rows have the stored date reformatted, from yyyy/MM/dd with a 24-hour
        // clock to dd/MM/yyyy with a 12-hour clock, so 14:30:00 becomes 02:30 PM. If parsing
        // fails, the raw string is shown unchanged.
        if (!filetype.equals("0")) {
            dt = null;
            try {
                dt = sdf.parse(filedate);
            } catch (Exception e) {
                e.printStackTrace();
            }
            SimpleDateFormat sdff = new SimpleDateFormat("dd/MM/yyyy hh:mm a");
            if (dt != null) {
                filedate = sdff.format(dt);
            }

        }

        String displayfilename;
        // A name containing both this device's ID and its device name marks the current device's
        // own backup, which is shown under a generic label.
        if (fileName.contains(Utility.getDeviceID(con)) && fileName.contains(Utility.getDeviceName())) {//To display the device name
            displayfilename = "My Device Backup";
        } else {
            displayfilename = fileName;
        }
        // Icons are chosen in layers. The device-type icon is set first, and then, inside a root
        // phone folder, a category icon for a known name such as Photos or SMS replaces it.
        if (filetype.equals("0")) { // This is for folder
            if (displayfilename.equals("My Device Backup")) {
                if (devType.equalsIgnoreCase("android")) {
                    holder.image.setImageResource(R.drawable.android_ft);
                } else if (devType != null) {
                    if (devType.equals("folder"))
                        holder.image.setImageResource(R.drawable.folder_ft);
                }
            } else {
                // Folders flagged as devices are renamed through the device list loaded in the
                // constructor.
                if (isDevice.equals("1")) {
                    displayfilename = Utility.getPhoneName(displayfilename, DeviceList.getDeviceList(con));
                }
                if (devType.equalsIgnoreCase("android")) {
                    holder.image.setImageResource(R.drawable.android);
                } else if (devType.equalsIgnoreCase("iphone")) {
                    holder.image.setImageResource(R.drawable.iphone);
                } else if (devType.equalsIgnoreCase("ipad")) {
                    holder.image.setImageResource(R.drawable.ipad);
                } else if (devType.equalsIgnoreCase("ipod touch")) {
                    holder.image.setImageResource(R.drawable.iphone);
                } else if (devType.equalsIgnoreCase("WindowsPhone")) {
                    holder.image.setImageResource(R.drawable.windows_ft);
                } else if (devType.equalsIgnoreCase("")) {
                    holder.image.setImageResource(R.drawable.folder_ft);
                } else if (devType.equalsIgnoreCase("folder")) {
                    holder.image.setImageResource(R.drawable.folder_ft);
                } else if (devType.equalsIgnoreCase("FACEBOOK")) {
                    holder.image.setImageResource(R.drawable.facebook_icon);
                } else {
                    holder.image.setImageResource(R.drawable.folder_ft);
                }
            }

            // Overwritten for every folder row, so this field only reflects the folder row drawn
            // most recently.
            this.isPhoneFolder = Utility.isRootPhoneFolder_Shortcut(referenceFolder, DeviceList.getDeviceList(con));
            if (isPhoneFolder) {
                if (displayfilename.equals("Contacts")) {
                    holder.image.setImageResource(R.drawable.contacticon);
                } else if (displayfilename.equals("Photos")) {
                    holder.image.setImageResource(R.drawable.photosicon_ft);
                } else if (displayfilename.equals("Videos")) {
                    holder.image.setImageResource(R.drawable.vedioicon_ft);
                } else if (displayfilename.equals("Calendar")) {
                    holder.image.setImageResource(R.drawable.calendaricon);
                } else if (displayfilename.equals("Call Logs")) {
                    holder.image.setImageResource(R.drawable.calllogs_ft);
                } else if (displayfilename.equals("Music")) {
                    holder.image.setImageResource(R.drawable.musicset_ft);
                } else if (displayfilename.equals("SMS")) {
                    holder.image.setImageResource(R.drawable.sms_ft);
                } else if (displayfilename.equals("Apps")) {
                    holder.image.setImageResource(R.drawable.app_ft);
                } else if (displayfilename.equals("Other Files")) {
                    holder.image.setImageResource(R.drawable.sd_ft);
                }
            }

            holder.TextView_filename.setText(displayfilename);
            holder.TextView_filesize.setVisibility(View.GONE);
            holder.TextView_filelmd.setVisibility(View.GONE);
            holder.image.setVisibility(View.VISIBLE);
            // Folder rows never show the video marker, which a recycled file row may have left
            // visible.
            if (holder.vdoBut.getVisibility() == View.VISIBLE)
                holder.vdoBut.setVisibility(View.GONE);
        } else if (filetype.equals("1")) { //This is for file
            // The video marker appears only for names that Utility.willThumbFormForVideo accepts.
            if (Utility.willThumbFormForVideo(displayfilename) && filetype.equals("1")) {
                holder.vdoBut.setVisibility(View.VISIBLE);
            } else {
                holder.vdoBut.setVisibility(View.GONE);
            }
            contentSizeinbytes = Utility.getFileSizeForSettings(contentSize);
            String downl_per = "";

            holder.TextView_filesize.setVisibility(View.VISIBLE);
            holder.TextView_filelmd.setVisibility(View.VISIBLE);
            // File rows show the raw fileName rather than displayfilename.
            holder.TextView_filename.setText(fileName);
            holder.TextView_filesize.setText(contentSizeinbytes);
            holder.TextView_filelmd.setText(filedate);


            if (con instanceof ShortcutActivity) {
                downl_per = ((ShortcutActivity) con).getProgress(pathOfFile);
            }

            // Status is resolved in this order. A progress of "100" from the activity wins. Next,
            // a null, finished or not-queued restore status shows the date in black. A new or
            // started restore shows the cancel icon with red text, using the activity's own status
            // to choose between a percentage and a waiting message.
            if (downl_per.equalsIgnoreCase("100")) {
                holder.TextView_filelmd.setTextColor(Color.BLACK);
                holder.TextView_filelmd.setText(filedate);
                holder.cancel.setVisibility(View.GONE);
            } else if (downloadStatus == null) {
                holder.cancel.setVisibility(View.GONE);
                holder.TextView_filelmd.setTextColor(Color.BLACK);
                holder.TextView_filelmd.setText(filedate);
            } else if (downloadStatus.equals("finished") || downloadStatus.equals("not in queue")) {
                holder.TextView_filelmd.setTextColor(Color.BLACK);
                holder.TextView_filelmd.setText(filedate);
                holder.cancel.setVisibility(View.GONE);
            } else if (downloadStatus.equals("new") || downloadStatus.equals("started")) {
                holder.cancel.setVisibility(View.VISIBLE);
                String downloadstat = "";
                if (con instanceof ShortcutActivity) {
                    downloadstat = ((ShortcutActivity) con).getDownloadStatus(pathOfFile);
                }
                if (downloadstat.equals("started")) {
                    holder.TextView_filelmd.setTextColor(Color.RED);
                    holder.TextView_filelmd.setText(downl_per + "% downloaded");
                } else {
                    holder.TextView_filelmd.setTextColor(Color.RED);
                    holder.TextView_filelmd.setText("Waiting to download...");
                }
            } else if (downloadStatus.equals("started")) {
                holder.cancel.setVisibility(View.VISIBLE);
                holder.TextView_filelmd.setTextColor(Color.RED);
                holder.TextView_filelmd.setText(downl_per + "% downloaded");
            } else {
                holder.cancel.setVisibility(View.GONE);
                holder.TextView_filelmd.setTextColor(Color.BLACK);
                holder.TextView_filelmd.setText(filedate);
            }

            // Takes the text after the final dot, so "report.pdf" yields "pdf". With no dot,
            // lastIndexOf returns -1 and the whole name becomes the extension.
            int dotPos = displayfilename.lastIndexOf(".");
            String ext = displayfilename.substring(dotPos + 1);

            // Thumbnail rows build a getThumbnail URL from the server name and credentials stored
            // in preferences, URL-encoding the user, password, path and key.
            if (hasthumbnail.equalsIgnoreCase("y")) {
                String SevName = settings.getString("servername", "");
                String uid = settings.getString("username", "");
                String pwd = settings.getString("password", "");
                String savedKey = settings.getString("encpassword", "");
                String jsonUrl = "";
                // A non-empty stored key is decrypted before it is placed in the URL.
                if (savedKey == null)
                    savedKey = "";
                if (savedKey == null
                        || savedKey.equalsIgnoreCase("")) {
                } else
                    savedKey = Utility.getDecryptedPvtKey(con
                            .getApplicationContext(), savedKey);
                // The version sent comes from the shortcut table rather than the cursor column,
                // looked up with flag "1" for sync-type entries and "0" otherwise.
                if (backupsettingType.equals("idrivesyncthumb")) {
                    version = Utility.getFileVersionFromShortcutTable(con, displayfilename, referenceFolder, "1");
                } else {
                    version = Utility.getFileVersionFromShortcutTable(con, displayfilename, referenceFolder, "0");
                }

                try {

                    String encodedPwsd = URLEncoder.encode(pwd, "UTF-8");

                    jsonUrl = "https://" + SevName + "/sc/evs/getThumbnail?uid=" + URLEncoder.encode(uid, "UTF-8") + "&pwd=" + encodedPwsd + "&p="
                            + URLEncoder.encode(pathOfFile, "UTF-8") + "&thumbnail_type=T&version=" + version + "&pvtkey=" + URLEncoder.encode(savedKey, "UTF-8");

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // The generic image is set first so the row shows it until Utility.loadImage
                // supplies the thumbnail.
                holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                holder.image.setImageResource(R.drawable.jpeg_ft);
                Utility.loadImage(activity, holder.image, jsonUrl);

            } else {
                holder.image.setImageResource(Utility.getDrawableID(ext));
            }
        }

        // Checked state is set in both branches because a recycled row may carry another item's
        // state.
        if (this.mode == Constants.NON_EDIT_MODE) {
            holder.checkbox.setVisibility(View.GONE);
        } else {
            holder.checkbox.setVisibility(View.VISIBLE);
            if (backupsettingType.equalsIgnoreCase("idrivesyncthumb")) {
                if (checkBoxMap.containsKey("Sync" + pathOfFile)) {
                    holder.checkbox.setChecked(true);
                } else {
                    holder.checkbox.setChecked(false);
                }
            } else {
                if (checkBoxMap.containsKey(pathOfFile)) {
                    holder.checkbox.setChecked(true);
                } else {
                    holder.checkbox.setChecked(false);
                }
            }
        }
        return vi;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }

    /**
     * Parses the devicelist preference, expected as an object whose devices member maps each ID to
     * an object with Name, Type, ReferencingFolder and Identifier. FACEBOOK entries also carry
     * BackupTime and FBStatus, each defaulting to empty when absent. Any parse error, including a
     * missing required key in a single device, is swallowed and leaves DeviceList unchanged.
     * Without a devices member, nothing is published.
     */
    private void setDeviceList() {
        SharedPreferences pref = con.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
        String devicelist = pref.getString("devicelist", "");
        try {
            JSONObject root = new JSONObject(devicelist);
            ArrayList<Hashtable<String, String>> list = new ArrayList<Hashtable<String, String>>();
            if (root.has("devices")) {
                JSONObject devices = root.getJSONObject("devices");
                JSONArray deviceids = devices.names();
                for (int i = 0; i < deviceids.length(); ++i) {
                    Hashtable<String, String> hashtable = new Hashtable<String, String>();
                    JSONObject device = devices
                            .getJSONObject(deviceids.getString(i));
                    String name = device.getString("Name");
                    String type = device.getString("Type");
                    String referencingFolder = device
                            .getString("ReferencingFolder");
                    String identifier = device.getString("Identifier");
                    String bakupTime = "";
                    String fbStatus = "";

                    if (type.equalsIgnoreCase("FACEBOOK")) {
                        if (device.has("BackupTime"))
                            bakupTime = device
                                    .getString("BackupTime");
                    }
                    if (type.equalsIgnoreCase("FACEBOOK")) {
                        if (device.has("FBStatus"))
                            fbStatus = device
                                    .getString("FBStatus");
                    }
                    hashtable.put("Name", name);
                    hashtable.put("Type", type);
                    hashtable.put("ReferencingFolder", referencingFolder);
                    hashtable.put("Identifier", identifier);

                    if (type.equalsIgnoreCase("FACEBOOK")) {
                        hashtable.put("BackupTime", bakupTime);
                        hashtable.put("FBStatus", fbStatus);
                    }
                    list.add(hashtable);
                }
                DeviceList.setDeviceList(list);
            }

        } catch (Exception e) {
        }

    }

    /**
     * Callback a host implements to remove shortcuts, given file names, local and remote paths, a
     * delete flag and an identifier.
     */
    public interface AdapterCallback {
        void onRemoveShortcutCallback(String[] fileNames, String localPath, String remotePath, String deleteFlag, String identifier);
    }

    /**
     * Rows are built entirely in getView, which replaces the base CursorAdapter implementation
     * that would otherwise call these two hooks.
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {

    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return null;
    }
}
