/*
 * Fills rows of a backup file list from a cursor, building each row itself in getView instead of
 * through CursorAdapter's newView and bindView. Rows whose filetype column is "0" are folders or
 * devices, and their icon comes from the device type or a known folder name. Rows with "1" are
 * files: they show size, a reformatted modified date and download progress from the hosting
 * ShortcutActivity, plus either an extension icon or a server thumbnail loaded into the icon. The
 * constructor fills DeviceListCache from the stored device list when that cache is empty, and the
 * list drives device display names and special-folder icons. Callers set viewMode and
 * selectedItems, which decide whether checkboxes show and which are ticked.
 */
package app.backup;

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

import com.dordero.android.ibackup.activity.DeviceListCache;
import com.dordero.android.ibackup.activity.R;
import com.dordero.android.ibackup.activity.ShortcutActivity;

import com.bumptech.glide.Glide;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class FileListAdapter4 extends CursorAdapter {
    Context context = null;
    SharedPreferences prefs;
    ShortcutActivity activity;
    /**
     * Set by each folder row in getView and read only within that same call.
     */
    boolean specialFolder = false;
    DiskBitmapLoader thumbnailLoader;
    /**
     * Flags.FLAG_OFF hides the row checkboxes; any other value shows them.
     */
    private int viewMode = Flags.FLAG_OFF;

    public FileListAdapter4(Context context, Cursor cur, DiskBitmapLoader thumbnailLoader, SelectionListener selectionListener) {
        super(context, cur);
        this.context = context;
        selectedItems = new HashMap<String, String>();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        prefs=AppPreferences.getPreferences();
        // The cast throws for any other Context, so once construction succeeds every instanceof
        // ShortcutActivity check in this class is true.
        activity = (ShortcutActivity) context;
        this.thumbnailLoader = thumbnailLoader;

        // Devices are parsed from preferences only when the cache holds none, so a filled cache is
        // never replaced here.
        if (DeviceListCache.getDevices(this.context) == null || DeviceListCache.getDevices(this.context).size() <= 0) {
            loadDeviceList();
        }
    }

    /**
     * Parses the "devicelist" preference, whose "devices" object maps keys to device objects, into
     * one Hashtable per device for DeviceListCache. Name, Type, ReferencingFolder and Identifier
     * are required, and a single missing field or the empty default string throws into the catch.
     * In that case DeviceListCache is not updated. For example
     * {"devices":{"a":{"Name":"N","Type":"T","ReferencingFolder":"/N","Identifier":"x"}}} yields
     * one table with exactly those four entries.
     */
    private void loadDeviceList() {
        JSONObject jsnobject;

        String jsonresponse = AppPreferences.getPreferences().getString("devicelist", "");
        try {
            jsnobject= new JSONObject(jsonresponse);

            ArrayList<Hashtable<String, String>> arrDevicesList = new ArrayList<Hashtable<String, String>>();
            if (jsnobject.has("devices")) {
                JSONObject devices = jsnobject.getJSONObject("devices");
                JSONArray jsonArrayWebType = devices.names();
                for(int i=0;i<jsonArrayWebType.length();i++){
                    Hashtable<String, String> hashtable = new Hashtable<String, String>();

                    JSONObject jsonArrayObj = devices.getJSONObject(jsonArrayWebType.getString(i));
                    String name = jsonArrayObj.getString("Name");
                    String type = jsonArrayObj.getString("Type");
                    String folderpath = jsonArrayObj.getString("ReferencingFolder");
                    String identifier = jsonArrayObj.getString("Identifier");
                    String fbBackupTime = "";
                    String fbStatus = "";
                    // For the type compared here, BackupTime and FBStatus default to an empty
                    // string when absent, so those tables always carry both keys.
                    if (type.equalsIgnoreCase("FACEBOOK") && jsonArrayObj.has("BackupTime")) {
                        fbBackupTime = jsonArrayObj.getString("BackupTime");
                    }
                    if (type.equalsIgnoreCase("FACEBOOK") && jsonArrayObj.has("FBStatus")) {
                        fbStatus = jsonArrayObj.getString("FBStatus");
                    }
                    hashtable.put("Name", name);
                    hashtable.put("Type", type);
                    hashtable.put("ReferencingFolder", folderpath);
                    hashtable.put("Identifier", identifier);
                    if (type.equalsIgnoreCase("FACEBOOK")) {
                        hashtable.put("BackupTime", fbBackupTime);
                        hashtable.put("FBStatus", fbStatus);
                    }
                    arrDevicesList.add(hashtable);

                }
                DeviceListCache.setDevices(arrDevicesList);
            }

        } catch (Exception e) {

        }
    }

    public int getViewMode() {
        return this.viewMode;
    }
    @Override
    public void bindView(View view, Context context, Cursor cursor) {

    }

    /**
     * Callback type taken by the constructor.
     */
    public interface SelectionListener {
        void refreshAdapter();
    }

    public void setViewMode(int viewMode) {
        this.viewMode = viewMode;

    }
    /**
     * Keys are row absolute paths, prefixed with "Sync" for sync-thumbnail rows; only whether a
     * key is present is read here.
     */
    public HashMap<String,String> selectedItems;

    LayoutInflater inflater;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        View rowView = null;

        if(convertView == null) {
            rowView = inflater.inflate(R.layout.shortcutlistitem, null);
            holder = new ViewHolder();

            holder.name = (TextView) rowView.findViewById(R.id.filefoldername);
            holder.size = (TextView) rowView.findViewById(R.id.filefoldersize);
            holder.modDate = (TextView) rowView.findViewById(R.id.filefoldermoddate);
            holder.icon = (ImageView) rowView.findViewById(R.id.id_ImageView_shortcut);
            holder.defaultScaleType = holder.icon.getScaleType();
            holder.syncIcon = (ImageView)rowView.findViewById(R.id.id_fav);
            holder.cancelButton = (ImageView) rowView.findViewById(R.id.id_download_cancel_shortcut);
            holder.videoIcon = (ImageView) rowView.findViewById(R.id.vdoIcon);
            holder.cancelButton.setOnClickListener(itemClickListener);
            holder.checkBox = (CheckBox) rowView.findViewById(R.id.id_checkBox);
            rowView.setTag(holder);
        } else {
            // Glide.clear cancels an image request still aimed at this reused icon, so a late
            // thumbnail for an earlier row cannot land here; the scale type is reset because
            // thumbnail rows switch to CENTER_CROP.
            holder = (ViewHolder) convertView.getTag();
            Glide.clear(holder.icon);
            holder.icon.setScaleType(holder.defaultScaleType);
            rowView = convertView;
        }

        // CursorAdapter.getItem returns the shared cursor moved to position, so the columns below
        // come from that row.
        Cursor cursor = (Cursor) getItem(position);

        String fileName = cursor.getString(cursor.getColumnIndex("filename"));
        String fileSize = cursor.getString(cursor.getColumnIndex("contentlength"));
        String referenceFolder = cursor.getString(cursor.getColumnIndex("referencefolder"));
        String lastModifiedDate = cursor.getString(cursor.getColumnIndex("lastmodifieddate"));
        String typeOfdevice = cursor.getString(cursor.getColumnIndex("filetype"));
        String hasThumbnail = cursor.getString(cursor.getColumnIndex("hasthumbnail"));
        cursor.getString(cursor.getColumnIndex("isshortcut"));
        String deviceType = cursor.getString(cursor.getColumnIndex("devicetype"));
        cursor.getString(cursor.getColumnIndex("version"));
        String isDevice = cursor.getString(cursor.getColumnIndex("isdevice"));
        cursor.getColumnIndex("downloadfilestatus");
        String isSyncThumb = cursor.getString(cursor.getColumnIndex("issyncthumb"));
        String absolutePath;
        // Joins folder and name with exactly one slash: "/" and "a.jpg" give "/a.jpg", while
        // "/Photos" and "a.jpg" give "/Photos/a.jpg".
        if(referenceFolder.endsWith("/")) {
            absolutePath = referenceFolder + fileName;
        } else {
            absolutePath = referenceFolder + "/" + fileName;
        }
        String downloadStatus = Utility.getDownloadStatus(context, absolutePath);
        rowView.setContentDescription(absolutePath);
        // This tag is the path that itemClickListener hands to cancelDownload.
        holder.cancelButton.setTag(absolutePath);
        // Rows marked with the sync-thumbnail value show the badge; every other row hides it, so a
        // badge from a reused row does not linger.
        if(isSyncThumb.equalsIgnoreCase("idrivesyncthumb")) {
            holder.syncIcon.setImageResource(R.drawable.idr_sync);
            holder.syncIcon.setVisibility(View.VISIBLE);
        } else {
            holder.syncIcon.setVisibility(View.GONE);
        }
        String lastModifiedDateTemp = "";
        // Despite its name, this holds the parent folder label ("Home" for the root), which the
        // device and version lookups below use.
        if (referenceFolder.equalsIgnoreCase("/")) {
            lastModifiedDateTemp = "Home";
        } else {
            lastModifiedDateTemp = referenceFolder;
        }
        if(lastModifiedDate==null)lastModifiedDate="";
        String modifiedDate = lastModifiedDate;
        // Rows whose filetype is not "0" are reformatted from "yyyy/MM/dd HH:mm:ss" to a day-first
        // 12-hour form, so 13:05:00 becomes 01:05 PM; if parsing fails, the stored text is shown
        // unchanged.
        if(!typeOfdevice.equals("0")) {
            SimpleDateFormat parser = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss",new Locale("en"));
            Date date = null;
            try {
                date = parser.parse(modifiedDate);
            } catch (Exception e) {
                e.printStackTrace();
            }
            SimpleDateFormat desiredFormat = new SimpleDateFormat("dd/MM/yyyy hh:mm a",new Locale("en"));
            if (date != null) {
                modifiedDate = desiredFormat.format(date);
            }
        }

        if (lastModifiedDateTemp.equals("Home") || lastModifiedDateTemp.endsWith("/")) {

        }
        // the name as stored, shown for files even when the display name is replaced
        String originalFileName = fileName;
        // A name containing both the phone-state value and the model value is relabeled "My Device
        // Backup", the label the folder branch below checks for.
        if (fileName.contains(Utility.getPhoneState(context)) && fileName.contains(Utility.getModel())) {
            fileName = "My Device Backup";
        }

        if(typeOfdevice.equals("0")) {
            // The device's own backup folder gets the android or folder icon, picked by device
            // type.
            if(fileName.equals("My Device Backup")) {
                if(deviceType.equalsIgnoreCase("android")) {
                    holder.icon.setImageResource(R.drawable.android_ft);
                } else if(deviceType.equals("folder"))
                {
                    holder.icon.setImageResource(R.drawable.folder_ft);
                }
            } else{

                // Device rows show the display name found in DeviceListCache instead of the stored
                // name.
                if (isDevice.equals("1")) {
                    String newStr = Utility.findDeviceName(fileName, DeviceListCache.getDevices(context));
                    fileName = newStr;
                }
                // An empty device type and any unknown one fall back to the folder icon.
                if(deviceType.equalsIgnoreCase("android")) {
                    holder.icon.setImageResource(R.drawable.android);
                }else if (deviceType.equalsIgnoreCase("iphone")) {
                    holder.icon.setImageResource(R.drawable.iphone);
                } else if (deviceType.equalsIgnoreCase("ipad")) {
                    holder.icon.setImageResource(R.drawable.ipad);
                } else  if (deviceType.equalsIgnoreCase("ipod touch")) {
                    holder.icon.setImageResource(R.drawable.iphone);
                } else if (deviceType.equalsIgnoreCase("WindowsPhone")) {
                    holder.icon.setImageResource(R.drawable.windows_ft);
                } else if(deviceType.equalsIgnoreCase("") || deviceType.equalsIgnoreCase("folder")) {
                    holder.icon.setImageResource(R.drawable.folder_ft);
                } else if (deviceType.equalsIgnoreCase("FACEBOOK")) {
                    holder.icon.setImageResource(R.drawable.facebook_icon);
                } else
                {
                    holder.icon.setImageResource(R.drawable.folder_ft);
                }
            }
            // True when the parent folder label is one of the devices' referencing folders; inside
            // such a folder, the fixed category names below replace the device-type icon.
            specialFolder = Utility.containsReferencingFolder(lastModifiedDateTemp, DeviceListCache.getDevices(context));

            if (specialFolder) {

                if (fileName.equals("Contacts")) {
                    holder.icon.setImageResource(R.drawable.contacticon);
                } else if (fileName.equals("Photos")) {
                    holder.icon.setImageResource(R.drawable.photosicon_ft);
                } else if (fileName.equals("Videos")) {
                    holder.icon.setImageResource(R.drawable.vedioicon_ft);
                } else if (fileName.equals("Calendar")) {
                    holder.icon.setImageResource(R.drawable.calendaricon);
                } else if (fileName.equals("Call Logs")) {
                    holder.icon.setImageResource(R.drawable.calllogs_ft);
                } else if (fileName.equals("Music")) {
                    holder.icon.setImageResource(R.drawable.musicset_ft);
                } else if (fileName.equals("SMS")) {
                    holder.icon.setImageResource(R.drawable.sms_ft);
                } else if (fileName.equals("Apps")) {
                    holder.icon.setImageResource(R.drawable.app_ft);
                } else if (fileName.equals("Other Files")) {
                    holder.icon.setImageResource(R.drawable.sd_ft);
                }

            }

            holder.name.setText(fileName);
            // Folder rows hide the size, date, cancel button and video badge, which a reused file
            // row may have shown.
            holder.cancelButton.setVisibility(View.GONE);
            holder.size.setVisibility(View.GONE);
            holder.modDate.setVisibility(View.GONE);
            holder.icon.setVisibility(View.VISIBLE);

            if (holder.videoIcon.getVisibility() == View.VISIBLE) {
                holder.videoIcon.setVisibility(View.GONE);
            }
        } else if(typeOfdevice.equals("1")) {

            if (Utility.isVideoFile(fileName) && typeOfdevice.equals("1")) {
                holder.videoIcon.setVisibility(View.VISIBLE);
            } else {
                holder.videoIcon.setVisibility(View.GONE);
            }

            String fileSizeTemp = Utility.formatSizeString(fileSize);
            holder.size.setVisibility(View.VISIBLE);
            holder.modDate.setVisibility(View.VISIBLE);
            // File rows show the stored name, not the device relabel.
            holder.name.setText(originalFileName);
            holder.size.setText(fileSizeTemp);
            holder.modDate.setText(modifiedDate);

            // Comes from the host activity for this path; "100" shows the finished state whatever
            // the queue status says.
            String percentage = null;
            if (context instanceof ShortcutActivity) {
                percentage = ((ShortcutActivity)context).getDownloadPercentage(absolutePath);
            }
            if(percentage.equalsIgnoreCase("100")) {
                holder.modDate.setTextColor(Color.BLACK);
                holder.modDate.setText(modifiedDate);
                holder.cancelButton.setVisibility(View.GONE);
            }
            else if(downloadStatus == null) {
                holder.cancelButton.setVisibility(View.GONE);
                holder.modDate.setTextColor(Color.BLACK);
                holder.modDate.setText(modifiedDate);
            } else if(downloadStatus.equals("finished") || downloadStatus.equals("not in queue")) {
                holder.modDate.setTextColor(Color.BLACK);
                holder.modDate.setText(modifiedDate);
                holder.cancelButton.setVisibility(View.GONE);
            } else if(downloadStatus.equals("new") || downloadStatus.equals("started")) {
                holder.cancelButton.setVisibility(View.VISIBLE);
                String status = "";
                if (context instanceof ShortcutActivity) {
                    status = ((ShortcutActivity) context).getDownloadState(absolutePath);
                }
                if(!(status.equals("started"))) {
                    holder.modDate.setTextColor(Color.RED);
                    holder.modDate.setText("Waiting to download...");
                } else {
                    holder.modDate.setTextColor(Color.RED);
                    holder.modDate.setText(percentage+"% downloaded");
                }
            } else if(downloadStatus.equals("started")) {
                holder.cancelButton.setVisibility(View.VISIBLE);
                holder.modDate.setTextColor(Color.RED);
                holder.modDate.setText(percentage+"% downloaded");
            }else {
                holder.cancelButton.setVisibility(View.GONE);
                holder.modDate.setTextColor(Color.BLACK);
                holder.modDate.setText(modifiedDate);
            }

            // The text after the last dot picks the icon: "photo.JPG" gives "JPG", and a name
            // without a dot gives the whole name, since lastIndexOf returns -1.
            String ext = fileName.substring(fileName.lastIndexOf(".")+1);

            // Thumbnail rows build a getThumbnail request from the stored server, user, password
            // and private key; every parameter except version is URL-encoded.
            if(hasThumbnail.equalsIgnoreCase("y")) {
                String serverAddress = prefs.getString("servername", "");
                String userManagerAddress = prefs.getString("username", "");
                String password = prefs.getString("password", "");
                String encryptedPassword = prefs.getString("encpassword", "");
                String referenceFolderTemp = referenceFolder;
                if (referenceFolderTemp.length() > 1 && referenceFolderTemp.endsWith("/")) {

                    referenceFolderTemp = referenceFolderTemp.substring(0, referenceFolderTemp.length() - 1);
                }
                if(encryptedPassword == null)encryptedPassword= "";
                // Decrypted only when non-empty; otherwise an empty pvtkey is sent.
                if(!encryptedPassword.equalsIgnoreCase("")) {
                    encryptedPassword = Utility.decryptPassword(context.getApplicationContext(), encryptedPassword);
                }

                String ver="";
                // The lookup flag is "1" for sync-thumbnail rows and "0" otherwise, keyed by name
                // and parent folder label.
                if(isSyncThumb.equals("idrivesyncthumb")) {
                    ver = Utility.getFolderValueByPath(context,fileName, lastModifiedDateTemp, "1");
                } else {
                    ver = Utility.getFolderValueByPath(context,fileName, lastModifiedDateTemp, "0");
                }

                String url = "";
                try {
                    url = "https://"+serverAddress+"/sc/evs/getThumbnail?uid="+ URLEncoder.encode(userManagerAddress, "UTF-8")+"&pwd="+URLEncoder.encode(password,"UTF-8")+"&p="+ URLEncoder.encode(absolutePath,"UTF-8")+"&thumbnail_type=T&version="+ver+"&pvtkey="+URLEncoder.encode(encryptedPassword,"UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // The placeholder and CENTER_CROP are set before the load so the row shows an
                // image until the thumbnail arrives; getView restores the scale type when the row
                // is reused.
                holder.icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
                holder.icon.setImageResource(R.drawable.jpeg_ft);
                com.dordero.android.ibackup.activity.util.Utility.loadImage(activity, holder.icon,url);
            } else {
                holder.icon.setImageResource(Utility.getFileIconRes(ext));
            }
        }
        // The checked state is set on every bind, so reused rows never keep an earlier row's tick.
        if (viewMode == Flags.FLAG_OFF) {
            holder.checkBox.setVisibility(View.GONE);
        }
        else {
            holder.checkBox.setVisibility(View.VISIBLE);
            if(isSyncThumb.equalsIgnoreCase("idrivesyncthumb")) {
                // Sync-thumbnail rows are looked up under "Sync" plus the path, so the same path
                // can be selected separately as a normal item and as a sync item.
                if (selectedItems.containsKey("Sync"+absolutePath)) {
                    holder.checkBox.setChecked(true);
                } else {
                    holder.checkBox.setChecked(false);
                }
            } else {
                if (selectedItems.containsKey(absolutePath)) {
                    holder.checkBox.setChecked(true);
                } else {
                    holder.checkBox.setChecked(false);
                }
            }
        }
        return rowView;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return null;
    }

    /**
     * Cancels the download whose path getView stored in the clicked button's tag.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String url = v.getTag().toString();
            if (context instanceof ShortcutActivity) {
                ((ShortcutActivity) context).cancelDownload(url);
            }
        }
    };
    /**
     * Keeps the row's child views in the row tag so reused rows skip the findViewById lookups;
     * defaultScaleType is the icon's scale type from the layout, restored on reuse.
     */
    private static class ViewHolder {
        TextView name;
        TextView size;
        TextView modDate;
        ImageView icon;
        ImageView.ScaleType defaultScaleType;
        CheckBox checkBox;
        ImageView syncIcon;
        ImageView cancelButton;
        ImageView videoIcon;
    }

}
