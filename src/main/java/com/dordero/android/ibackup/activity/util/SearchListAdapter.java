/*
 * Renders each row of a search-results cursor as a list item, doing all the work in getView
 * instead of the usual newView/bindView pair. For each position it reads the row's columns, joins
 * referencefolder and filename into a full path, and looks up the starred flag and restore status
 * for that path through Utility. It then branches on filetype: "0" rows (folders and devices) get
 * an icon and a name, and "1" rows (files) get size, date, download status and a thumbnail. The
 * cancel button carries the row's path as its tag, and stopdownload hands that path to the hosting
 * SearchListActivity.
 */
package com.dordero.android.ibackup.activity.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dordero.android.ibackup.activity.DeviceList;
import com.dordero.android.ibackup.activity.FileListActivity;
import com.dordero.android.ibackup.activity.R;
import com.dordero.android.ibackup.activity.SearchListActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SearchListAdapter extends CursorAdapter {
    LayoutInflater vi;
    /**
     * Shared across getView calls and overwritten on every folder row, so it only reflects the row
     * bound most recently.
     */
    boolean isPhoneFolder = false;
    Context con = null;
    /**
     * Source of the server name, username, password and encpassword used to build thumbnail URLs.
     */
    SharedPreferences settings;
    SearchListActivity activity;
    ImageFetcher mImageFetcher;

    /**
     * Caches a row's child views in the row's tag, so recycled rows skip the findViewById lookups.
     */
    private static class ViewHolder {
        TextView TextView_filename;
        TextView TextView_filesize;
        TextView TextView_filepath;
        TextView TextView_filelmd;
        ImageView image;
        ImageView fav;
        ImageView cancel;
        ImageView vdoBut;// video play button over big thumbnails
        ImageView shortcut;
    }

    /**
     * The context must be a SearchListActivity, because the cast below throws ClassCastException
     * for any other context.
     */
    public SearchListAdapter(Context context, Cursor cursor,ImageFetcher mImgFetcher) {
        super(context, cursor);
        this.con = context;
        vi = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Mode 0 is Context.MODE_PRIVATE.
        settings = context.getSharedPreferences("IBackupPrefFile", 0);
        activity = (SearchListActivity) context;
        mImageFetcher = mImgFetcher;


    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
    }


    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return null;
    }


    /**
     * Inflates or recycles a row, moves the cursor to the position, then fills the views according
     * to filetype; every view a branch touches must be set on each call, because recycled rows
     * keep their earlier state.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;
        ViewHolder holder;
        // For a new row, look up the children once, attach the cancel listener once, and store the
        // holder as the row's tag.
        if (convertView == null) {
            view = vi.inflate(R.layout.searchlistdata, null);

            holder = new ViewHolder();
            holder.TextView_filename = (TextView) view
                    .findViewById(R.id.filefoldername);
            holder.TextView_filesize = (TextView) view
                    .findViewById(R.id.filefoldersize);
            holder.TextView_filelmd = (TextView) view
                    .findViewById(R.id.filefoldermoddate);
            holder.TextView_filepath = (TextView) view
                    .findViewById(R.id.filefolderpath);
            holder.image = (ImageView) view
                    .findViewById(R.id.id_ImageView_search);


            holder.fav = (ImageView) view

                    .findViewById(R.id.id_fav);
            holder.cancel = (ImageView) view.findViewById(R.id.id_download_cancel_search);

            holder.vdoBut = (ImageView) view.findViewById(R.id.vdoIcon);// video play button over big thumbnail in list
            // One listener is shared by all rows; it acts on whatever path is in the cancel
            // button's tag, which is reset on every bind below.
            holder.cancel.setOnClickListener(stopdownload);
            holder.shortcut = (ImageView) view.findViewById(R.id.id_shortcut);
            holder.fav.setVisibility(View.GONE);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
            // Cancels any pending Glide load into a recycled ImageView, so a late thumbnail for
            // the previous row cannot land on this one.
            Glide.clear(holder.image);
        }

        // getItem moves the adapter's cursor to this position, and the column reads below come
        // from that row.
        Cursor cursor = (Cursor) getItem(position);


        String fileName = cursor.getString(cursor
                .getColumnIndex("filename"));
        String fileSize = cursor.getString(cursor
                .getColumnIndex("contentlength"));


        String referenceFolder = cursor.getString(cursor
                .getColumnIndex("referencefolder"));
        String lastModifiedDate = "";
        String lastModifiedDate1 = cursor.getString(cursor
                .getColumnIndex("lastmodifieddate"));
        String fileType = cursor.getString(cursor
                .getColumnIndex("filetype"));
        String nameOfFileContainingThumnail = cursor.getString(cursor.getColumnIndex("hasthumbnail"));
        cursor.getString(cursor.getColumnIndex("isshortcut"));
        String deviceType = cursor.getString(cursor.getColumnIndex("devicetype"));


        cursor.getString(cursor.getColumnIndex("version"));
        String isDevice = cursor.getString(cursor.getColumnIndex("isdevice"));
        cursor.getColumnIndex("downloadfilestatus");

        // "0" means not starred; any other value, including null, is treated as starred in the
        // branches below.
        String starred = Utility.getStarredValFromSearchTable(fileName, referenceFolder, con);
        String filePath = "";


        // Avoids a doubled slash, for example "/Photos/" + "a.jpg" and "/Photos" + "a.jpg" both
        // give "/Photos/a.jpg", and "/" gives "/a.jpg".
        if (referenceFolder.endsWith("/")) {
            filePath = referenceFolder + fileName;
        } else {
            filePath = referenceFolder + "/" + fileName;
        }

        // Restore status is keyed by the full path and decides the status text on file rows.
        String restorestatus = Utility.getRestoreStatusForPath(con, filePath);
        view.setContentDescription(filePath);
        // stopdownload reads this tag to know which file to cancel.
        holder.cancel.setTag(filePath);


        // the root folder is shown as Home
        if (referenceFolder.equalsIgnoreCase("/")) {
            referenceFolder = "Home";
        }


        // A null date becomes "", which then fails to parse and leaves lastModifiedDate empty.
        if (lastModifiedDate1 == null) {
            lastModifiedDate1 = "";
        }


        // The stored form is 24-hour and year first; it is shown day first on a 12-hour clock, so
        // hour 14 comes out as "02 PM".
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

        // Folder rows skip this step because their date view is hidden.
        if (!fileType.equals("0")) {
            Date mdata = null;
            try {
                mdata = sdf.parse(lastModifiedDate1);
            } catch (Exception e) {
                e.printStackTrace();
            }


            sdf = new SimpleDateFormat("dd/MM/yyyy hh:mm a");

            if (mdata != null)
                lastModifiedDate = sdf.format(mdata);
            else {
                // Any text that does not parse is shown as it was stored.
                lastModifiedDate = lastModifiedDate1;
            }
        }
        String displayPath;


        // Appends a trailing slash unless the path already ends in one or is the Home or Sync
        // label, so "/Photos" is shown as "/Photos/".
        if (referenceFolder.equals("Home") || (referenceFolder.endsWith("/")) || referenceFolder.equals("Sync")) {
            displayPath = referenceFolder;
        } else {
            displayPath = referenceFolder + "/";
        }

        // The display path is rewritten against the current device list before it is shown.
        displayPath = Utility.replacePathWithName(con,displayPath ,(DeviceList.getDeviceList(con)));
        String fileName_display = fileName;

        // A name that contains both this device's ID and its name is this device's own backup
        // folder.
        if (fileName.indexOf(Utility.getDeviceID(con)) != -1 && fileName.indexOf(Utility.getDeviceName()) != -1) {
            fileName_display = "My Device Backup";
        }


        // Folder or device row: the icon comes from the device type, then from the category name
        // for root phone folders.
        if (fileType.equals("0")) {
            // This device's backup gets the Android icon unless its device type is "folder".
            if (fileName_display.equals("My Device Backup")) {
                holder.image.setImageResource(R.drawable.android);
                if (deviceType != null) {
                    if (deviceType.equals("folder")) {

                        holder.image.setImageResource(R.drawable.folder_ft);

                    }
                }
            } else {

                // "1" marks a device folder, whose raw name is replaced by the phone's name from
                // the device list.
                if (isDevice.equals("1")) {// device folder, show the phone name
                    fileName_display = Utility.getPhoneName(fileName_display, DeviceList.getDeviceList(con));
                }

                // A null device type becomes "" so the comparisons below can run, and "" falls to
                // the folder icon.
                if (deviceType == null) {
                    deviceType = "";
                }
                if (deviceType.equalsIgnoreCase("android")) {
                    holder.image.setImageResource(R.drawable.android);
                } else if (deviceType.equalsIgnoreCase("iphone")) {
                    holder.image.setImageResource(R.drawable.iphone);
                } else if (deviceType.equalsIgnoreCase("ipad")) {
                    holder.image.setImageResource(R.drawable.ipad);
                } else if (deviceType.equalsIgnoreCase("ipod touch")) {
                    holder.image.setImageResource(R.drawable.iphone);
                } else if (deviceType.equalsIgnoreCase("WindowsPhone")) {
                    holder.image.setImageResource(R.drawable.windows_ft);
                } else if (deviceType.equalsIgnoreCase("")) {
                    holder.image.setImageResource(R.drawable.folder_ft);
                } else if (deviceType.equalsIgnoreCase("folder")) {
                    holder.image.setImageResource(R.drawable.folder_ft);
                } else if (deviceType.equalsIgnoreCase("FACEBOOK")) {
                    holder.image.setImageResource(R.drawable.facebook_icon);
                } else {
                    holder.image.setImageResource(R.drawable.folder_ft);
                }
            }

            // Receives referenceFolder after "/" has become "Home"; a match replaces the device
            // icon with a category icon for the known names.
            isPhoneFolder = Utility.isRootPhoneFolder(con, referenceFolder);
            if (isPhoneFolder) {

                if (fileName_display.equals("Contacts")) {
                    holder.image.setImageResource(R.drawable.contacticon);
                } else if (fileName_display.equals("Photos")) {
                    holder.image.setImageResource(R.drawable.photosicon_ft);
                } else if (fileName_display.equals("Videos")) {
                    holder.image.setImageResource(R.drawable.vedioicon_ft);
                } else if (fileName_display.equals("Calendar")) {
                    holder.image.setImageResource(R.drawable.calendaricon);
                } else if (fileName_display.equals("Call Logs")) {
                    holder.image.setImageResource(R.drawable.calllogs_ft);
                } else if (fileName_display.equals("SMS")) {
                    holder.image.setImageResource(R.drawable.sms_ft);
                } else if (fileName_display.equals("Apps")) {
                    holder.image.setImageResource(R.drawable.app_ft);
                } else if (fileName_display.equals("Other Files")) {
                    holder.image.setImageResource(R.drawable.sd_ft);
                }


            }


            // Folder rows show only the name and path; size, date and cancel are hidden.
            holder.TextView_filename.setText(fileName_display);
            holder.TextView_filepath.setText(displayPath);
            holder.TextView_filesize.setVisibility(View.GONE);
            holder.TextView_filelmd.setVisibility(View.GONE);
            holder.image.setVisibility(View.VISIBLE);
            holder.cancel.setVisibility(View.GONE);
            holder.shortcut.setVisibility(View.VISIBLE);


            // Not starred: hide the star and use the "ontap" shortcut image; otherwise show the
            // star and the plain shortcut image.
            if (starred != null && starred.equalsIgnoreCase("0")) {
                holder.fav.setVisibility(View.GONE);
                holder.shortcut.setImageResource(R.drawable.addtoshortcut_ontap);

            } else {
                holder.fav.setVisibility(View.VISIBLE);
                holder.fav.setImageResource(R.drawable.staricon);
                holder.shortcut.setImageResource(R.drawable.addtoshortcut);
            }

            // Clears a video overlay left over from a file row this view was recycled from.
            if (holder.vdoBut.getVisibility() == View.VISIBLE) {
                holder.vdoBut.setVisibility(View.GONE);
            }

        } else if (fileType.equals("1")) {

            // File row: the play overlay appears only for names Utility treats as video, and is
            // hidden otherwise.
            if (Utility.willThumbFormForVideo(fileName_display)) {//means file is video
                if (fileType.equals("1"))
                    holder.vdoBut.setVisibility(View.VISIBLE);


            } else {
                holder.vdoBut.setVisibility(View.GONE);
            }


            String sizeStr = "";


            // Converts the raw contentlength value into display text.
            sizeStr = Utility.getFileSizeForSettings(fileSize);
            holder.TextView_filesize.setVisibility(View.VISIBLE);
            holder.TextView_filelmd.setVisibility(View.VISIBLE);
            holder.TextView_filename.setText(fileName);
            holder.TextView_filesize.setText(sizeStr);
            holder.TextView_filepath.setText(displayPath);
            holder.TextView_filelmd.setText(lastModifiedDate);

            if (starred != null && starred.equalsIgnoreCase("0")) {
                holder.shortcut.setImageResource(R.drawable.addtoshortcut_ontap);
                holder.fav.setVisibility(View.GONE);
                ContentValues cv = new ContentValues();
                cv.put("isshortcut", "0");
            } else {
                holder.fav.setVisibility(View.VISIBLE);
                holder.fav.setImageResource(R.drawable.staricon);
                holder.shortcut.setImageResource(R.drawable.addtoshortcut);
                ContentValues cv = new ContentValues();
                cv.put("isshortcut", "1");
            }

            // Download progress comes from the hosting activity and stays "" if the context is not
            // a SearchListActivity.
            String progress = "";
            if (con instanceof SearchListActivity) {
                progress = ((SearchListActivity) con).getProgress(filePath);
            }
            // "100" is checked first, so a finished download shows its date whatever the stored
            // restore status says.
            if (progress.equalsIgnoreCase("100")) {    //means restore finished
                holder.TextView_filelmd.setTextColor(Color.BLACK);
                holder.TextView_filelmd.setText(lastModifiedDate);
                holder.cancel.setVisibility(View.GONE);
                holder.shortcut.setVisibility(View.VISIBLE);
            } else if (restorestatus == null) {
                holder.cancel.setVisibility(View.GONE);
                holder.TextView_filelmd.setTextColor(Color.BLACK);
                holder.TextView_filelmd.setText(lastModifiedDate);
                holder.shortcut.setVisibility(View.VISIBLE);
            } else if (restorestatus.equals("finished") || restorestatus.equals("not in queue")) {
                holder.TextView_filelmd.setTextColor(Color.BLACK);
                holder.TextView_filelmd.setText(lastModifiedDate);
                holder.cancel.setVisibility(View.GONE);
                holder.shortcut.setVisibility(View.VISIBLE);
            } else if (restorestatus.equals("new") || restorestatus.equals("started")) {
                holder.cancel.setVisibility(View.VISIBLE);
                holder.shortcut.setVisibility(View.GONE);
                String restorestarted = "";
                if (con instanceof FileListActivity) {
                    restorestarted = ((FileListActivity) con).getDownloadStatus(filePath);
                }
                if (restorestarted.equals("started")) {

                    holder.TextView_filelmd.setTextColor(Color.RED);
                    // For example, progress "42" gives "42% downloaded".
                    holder.TextView_filelmd.setText(progress + "% downloaded");
                } else {
                    holder.TextView_filelmd.setTextColor(Color.RED);
                    holder.TextView_filelmd.setText("Waiting to download...");
                }
            } else if (restorestatus.equals("started")) {
                holder.shortcut.setVisibility(View.GONE);
                holder.cancel.setVisibility(View.VISIBLE);
                holder.TextView_filelmd.setTextColor(Color.RED);
                holder.TextView_filelmd.setText(progress + "% downloaded");
            } else {
                holder.shortcut.setVisibility(View.VISIBLE);
                holder.cancel.setVisibility(View.GONE);
                holder.TextView_filelmd.setTextColor(Color.BLACK);
                holder.TextView_filelmd.setText(lastModifiedDate);
            }

            // Takes the text after the last dot, so "report.pdf" gives "pdf"; a name with no dot
            // gives lastIndexOf -1, and the result is the whole name.
            String fileExtension = fileName_display.substring(fileName_display
                    .lastIndexOf(".") + 1);

            String getImageURL = "";
            // "y" means the server holds a thumbnail, which is fetched by URL; any other value
            // gets a built-in icon by extension.
            if (nameOfFileContainingThumnail.equalsIgnoreCase("y")) {

                String server = settings.getString("servername", "");

                String userName = settings.getString("username", "");
                String password = settings.getString("password", "");

                try {
                    if (referenceFolder.length() > 1 && referenceFolder.endsWith("/")) {
                        referenceFolder.substring(0, referenceFolder.length() - 1);
                    }

                    // The stored encpassword is decrypted only when it is non-empty, and it is
                    // sent as the pvtkey parameter.
                    String encPassword = settings.getString("encpassword", "");
                    if (encPassword == null) encPassword = "";

                    if (encPassword != null && !encPassword.equalsIgnoreCase("")) {
                        encPassword = Utility.getDecryptedPvtKey(this.con.getApplicationContext(), encPassword);
                    }

                    // Reads referencefolder again from the cursor, because the local variable may
                    // have been renamed to "Home".
                    String fileVersionFromSearchTable = Utility.getFileVersionFromSearchTable(con, fileName_display, cursor.getString(cursor.getColumnIndex("referencefolder")));

                    // Every query value except the version is URL-encoded as UTF-8; if encoding
                    // failed, getImageURL would stay "".
                    getImageURL = "https://" + server + "/sc/evs/getThumbnail" + "?uid=" + URLEncoder.encode(userName, "UTF-8") + "&pwd=" + URLEncoder.encode(password, "UTF-8") + "&p=" + URLEncoder.encode(filePath, "UTF-8") +
                            "&thumbnail_type=T&version=" + fileVersionFromSearchTable + "&pvtkey=" + URLEncoder.encode(encPassword, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // Center-crop fills the icon area with the thumbnail.
                holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                Utility.loadImage(activity, holder.image, getImageURL);

            } else {
                // Without a server thumbnail, the icon is chosen from the file extension.
                holder.image.setImageResource(Utility.getDrawableID(fileExtension));
            }


        }


        return view;
    }

    /**
     * Handles a tap on a row's cancel button: it takes the path from the button's tag and asks the
     * SearchListActivity to drop it from the download list.
     */
    private View.OnClickListener stopdownload = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String strpath = v.getTag().toString();

            if (con instanceof SearchListActivity) {
                ((SearchListActivity) con).removeFileFromDownloadList(strpath);
            }

            ContentValues cv = new ContentValues();
            cv.put("isshortcut", "0");
        }
    };


}
