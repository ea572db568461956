/*
 * Binds rows of a database Cursor to list rows in a RecyclerView that shows backed-up files,
 * folders and devices, and sends taps on a row back to the hosting FileListFragment or
 * FileListActivity. onBindViewHolder moves the shared cursor to a row. populateItem then reads
 * that row's columns, joins referencefolder and filename into a path, and sets the icon, favourite
 * star, upload and download state, thumbnail and checkbox from it. The click handlers reuse the
 * same cursor and move it to the clicked position before reading, so each method sets the cursor
 * position it needs rather than relying on a previous one. swapCursor and replaceCursor exchange
 * the data and redraw the list. The mode and action set through setMode or setModeAndAction decide
 * whether rows offer restore buttons or checkboxes backed by selection, and the constructor fills
 * DeviceListCache from stored JSON when that cache is empty.
 */
package app.backup;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;

import com.dordero.android.ibackup.activity.DeviceListCache;
import com.dordero.android.ibackup.activity.FileListActivity;
import com.dordero.android.ibackup.activity.FileListFragment;
import com.dordero.android.ibackup.activity.R;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * RecyclerView adapter backed directly by a Cursor. The row count comes from the cursor, and every
 * bind or click reads columns by name from the cursor's current row.
 */
public class FileListAdapter2 extends RecyclerView.Adapter<FileListAdapter2.FileViewHolder> {

    /**
     * Current data source, or null when there is no data. Binding and the click handlers both move
     * its position, so none of them can assume where it was left.
     */
    private Cursor cursor;
    /**
     * Index of the "_id" column, or -1 when there is no cursor. The constructor uses
     * getColumnIndex, which gives -1 for a missing column, while replaceCursor uses
     * getColumnIndexOrThrow.
     */
    private int idColumnIndex;
    /**
     * Mirrors whether a cursor is present. When false, getItemCount reports 0 and onBindViewHolder
     * throws.
     */
    protected boolean dataValid;

    /**
     * Tracks selected rows by string key; populateItem looks rows up by their absolute path. A
     * separate counter records how many selections were flagged as directories.
     */
    public class Selection {
        public HashMap<String, HashMap<String, String>> selectedItems = new HashMap<String, HashMap<String, String>>(); // set to save selection information
        /**
         * Counts only select calls made with isDir true and is not derived from the map. Selecting
         * the same folder key twice adds 2 while the map holds one entry, and deselecting an
         * unselected folder still subtracts 1.
         */
        int selectedCount = 0;

        /**
         * Empties the map and resets the folder counter together, so hasSelectedFolders returns
         * false afterwards.
         */
        public void clear() {
            selectedItems.clear();
            selectedCount = 0;
        }

        public boolean isSelected(String key) {
            return selectedItems.containsKey(key);
        }

        /**
         * True only while the folder counter is positive. This stays accurate only if callers pass
         * the same isDir flag to select and deselect for a given key.
         */
        public boolean hasSelectedFolders() {
            return selectedCount > 0;
        }

        /**
         * Returns the per-item value map stored by select, or null when the key is not selected.
         */
        public HashMap<String, String> getSelection(String key) {
            return selectedItems.get(key);
        }

        /**
         * Returns the HashMap's live key view. Later selections show up in it, and removing
         * through it drops entries without touching selectedCount.
         */
        public Set<String> getSelectedKeys() {
            return selectedItems.keySet();
        }

        /**
         * Stores or replaces the value for the key. The folder counter rises on every call with
         * isDir true, including repeats of the same key.
         */
        public void select(String key, HashMap<String, String> value, boolean isDir) {
            selectedItems.put(key, value);
            if(isDir) {
                selectedCount++;
            }
        }

        /**
         * Removes the key if present. The folder counter drops whenever isDir is true, even if the
         * key was absent.
         */
        public void deselect(String key, boolean isDir) {
            selectedItems.remove(key);
            if(isDir) {
                selectedCount--;
            }
        }

        /**
         * Counts every selected entry, files and folders alike, unlike the folder-only counter.
         */
        public int size() {
            return selectedItems.size();
        }
    }

    /**
     * Caches the child views of one row layout, found once at creation. A single instance handles
     * both short and long clicks for the row and dispatches on the id of the clicked view.
     */
    public class FileViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        View rootView;
        ImageView iconView, favoriteIcon,restoreButton, cancelDownloadButton, videoIcon, fbDoneIcon, cancelUploadButton;
        TextView nameView, sizeView, dateView, waitingView;
        CheckBox checkBox;
        View strokeView,dividerView;
        ViewGroup topLayout;
        ProgressBar fbProgress,uploadProgress;

        public FileViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;

            iconView = (ImageView) itemView.findViewById(R.id.id_listimage);
            nameView = (TextView) itemView.findViewById(R.id.listdata);
            sizeView = (TextView) itemView.findViewById(R.id.size);
            dateView = (TextView) itemView.findViewById(R.id.lmd);
            favoriteIcon = (ImageView) itemView.findViewById(R.id.id_fav);
            checkBox = (CheckBox) itemView.findViewById(R.id.id_checkBox);
            restoreButton = (ImageView) itemView.findViewById(R.id.id_restore);
            cancelDownloadButton = (ImageView) itemView.findViewById(R.id.id_download_cancel);
            strokeView = itemView.findViewById(R.id.id_cel_strock);
            topLayout = (ViewGroup) itemView.findViewById(R.id.topLayout);
            videoIcon = itemView.findViewById(R.id.vdoIcon);
            fbProgress = itemView.findViewById(R.id.progressBarFB);
            fbDoneIcon = itemView.findViewById(R.id.id_fb_done);
            cancelUploadButton = (ImageView) itemView.findViewById(R.id.id_upload_cancel);
            uploadProgress = itemView.findViewById(R.id.upload_progress);
            waitingView = (TextView)itemView.findViewById(R.id.waitingUpload);
            dividerView = itemView.findViewById(R.id.view_divider);

            // The progress bar gets the adapter-level progressClickListener, not this holder, so
            // tapping it starts an import task instead of reaching onClick.
            fbProgress.setOnClickListener(progressClickListener);

            // The cancel-download, restore and cancel-upload buttons share this holder as
            // listener; onClick tells them apart by view id.
            cancelDownloadButton.setOnClickListener(this);
            restoreButton.setOnClickListener(this);
            // position lookup; the result is not used
            getAdapterPosition();
            // Clicks anywhere else on the row reach the default branch of onClick and are treated
            // as an item tap.
            rootView.setOnClickListener(this);
            rootView.setOnLongClickListener(this);
            cancelUploadButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read at click time through getAdapterPosition, so it reflects the
            // row's current place in the adapter, not the place it had when it was bound.
            int id = v.getId();
            switch(id) {
                case R.id.id_restore:
                    onRestoreClicked(getAdapterPosition());
                    break;
                case R.id.id_download_cancel:
                    onCancelDownloadClicked(getAdapterPosition());
                    break;
                case R.id.id_upload_cancel:
                    onCancelUploadClicked(getAdapterPosition());
                    break;
                // Row taps pass the holder's checkBox along so the fragment can change its checked
                // state.
                default:
                    onItemClicked(getAdapterPosition(), checkBox);
                    break;

            }
        }

        @Override
        public boolean onLongClick(View v) {
            // The long-press handler receives the same position and checkbox as a normal tap.
            onItemLongClicked(getAdapterPosition(), checkBox);
            // Returning false leaves the long press unconsumed, so Android's View still performs
            // the click when the finger lifts, and onItemClicked can run after onItemLongClicked.
            return false;
        }
    }

    /**
     * Fragment that receives item taps, upload cancels and upload progress queries. The tap
     * handlers check it for null, but the upload-progress lookup in populateItem and
     * onCancelUploadClicked call it directly.
     */
    private FileListFragment listener = null;

    Context context;
    LayoutInflater inflater;

    /**
     * Shared preferences that supply the server name and account values used to build thumbnail
     * URLs.
     */
    SharedPreferences prefs;
    /**
     * Phone-state name, used with deviceModel in populateItem to recognise this phone's own backup
     * entry and show it under a fixed label.
     */
    String deviceName = "";
    String deviceModel = "";
    private DiskBitmapLoader callback = null;
    boolean ready = false;
    /**
     * Overwritten on every bind, first from the row's version column and again for thumbnail rows.
     * It therefore holds whatever the last bound row set.
     */
    String version = "";
    /**
     * Recomputed for each non-special folder row; only populateItem reads it.
     */
    boolean isSystemFolder = false;

    /**
     * Flags.FLAG_OFF shows restore and cancel controls; any other value is treated as selection
     * mode, with checkboxes.
     */
    private int mode = Flags.FLAG_OFF;
    /**
     * Only the value "copyOrMove", compared ignoring case, has an effect: it hides the restore
     * button while mode is FLAG_OFF.
     */
    private String action = "";
    public Selection selection;

    public FileListAdapter2(Context context, Cursor cursor,
                            DiskBitmapLoader diskCallback,
                            FileListFragment listener) {
        // Stores the context because populateItem and the click handlers need it for resources,
        // preferences and activity callbacks.
        this.context = context;
        this.selection = new Selection();
        this.prefs = AppPreferences.getPreferences();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Captured once, so the own-phone check in populateItem uses the name from when the
        // adapter was built.
        deviceName = Utility.getPhoneState(context);
        deviceModel = android.os.Build.MODEL;
        this.callback = diskCallback;
        ready = true;

        this.cursor = cursor;
        // A null cursor is accepted. getItemCount then returns 0 until swapCursor or replaceCursor
        // supplies data.
        dataValid = this.cursor != null;
        this.listener = listener;
        idColumnIndex = dataValid ? cursor.getColumnIndex("_id") : -1;

        // Rebuilds the device cache from preferences only when the cache is null or empty, since
        // folder rows resolve device names and identifiers from it.
        if((DeviceListCache.getDevices(context) == null) || DeviceListCache.getDevices(context).size() <= 0) {
            loadDeviceList();
        }
    }

    /**
     * get the filename/folder and cursor position and submit it to the
     * listener
     */
    private void onItemClicked(int position, CheckBox checkBox) {

        // Returns silently without a cursor, so a tap that arrives after the data was cleared does
        // nothing.
        if (getCursor() == null) {
            return;
        }

        // Drops positions at or beyond the row count, which can occur if the data shrank after the
        // tap was queued.
        if (position >= getCursor().getCount()) {
            return;
        }

        // Moves the shared cursor. onBindViewHolder moves it again for its own row, so the old
        // position does not need restoring.
        getCursor().moveToPosition(position);

        // Columns are resolved by name on every tap, so the cursor must contain filetype,
        // filename, lastmodifieddate, hasthumbnail and version.
        int index_FILETYPE = getCursor().getColumnIndex("filetype");
        String filetype = getCursor().getString(index_FILETYPE);

        int index_FILENAME = getCursor().getColumnIndex("filename");
        String filename = getCursor().getString(index_FILENAME);

        int index_BACKUPDATE = getCursor().getColumnIndex("lastmodifieddate");
        String backupDate = getCursor().getString(index_BACKUPDATE);

        int index_hasthumbnail = getCursor().getColumnIndex("hasthumbnail");
        String hasthumbnail = getCursor().getString(index_hasthumbnail);

        int index_VERSION = getCursor().getColumnIndex("version");
        String Version = getCursor().getString(index_VERSION);

        // Without a fragment listener the row values are read and then dropped.
        if(listener != null) {
            listener.onItemClickWithPermission(filename, filetype, backupDate, hasthumbnail, Version, checkBox);
        }
    }

    /**
     * get the filename/folder and cursor position and submit it to the
     * listener
     */
    private void onItemLongClicked(int position, CheckBox checkBox) {

        // Unlike onItemClicked, only a null cursor is checked here; the position is used as given.
        if (getCursor() == null) {
            return;
        }
        getCursor().moveToPosition(position);
        int index_FILETYPE = getCursor().getColumnIndex("filetype");
        String filetype = getCursor().getString(index_FILETYPE);

        int index_FILENAME = getCursor().getColumnIndex("filename");
        String filename = getCursor().getString(index_FILENAME);

        int index_BACKUPDATE = getCursor().getColumnIndex("lastmodifieddate");
        String backupDate = getCursor().getString(index_BACKUPDATE);

        int index_hasthumbnail = getCursor().getColumnIndex("hasthumbnail");
        String hasthumbnail = getCursor().getString(index_hasthumbnail);

        int index_VERSION = getCursor().getColumnIndex("version");
        String Version = getCursor().getString(index_VERSION);

        if(listener != null) {
            // Hands the same five row values to the long-press callback as a tap would.
            listener.onItemLongClickWithPermission(filename, filetype, backupDate, hasthumbnail, Version, checkBox);
        }
    }

    /**
     * get the filename and cursor position and submit it to
     * the FileListActivity
     */
    private void onRestoreClicked(int position) {

        // Reads filename and devicetype first, then decides whether to hand them to the activity.
        if (getCursor() != null) {
            getCursor().moveToPosition(position);

            int index_FILENAME = getCursor().getColumnIndex("filename");
            String fileName = getCursor().getString(index_FILENAME);

            int index_DeviceType = getCursor().getColumnIndex("devicetype");
            String deviceType = getCursor().getString(index_DeviceType);

            // Network availability is checked before the activity type. When offline, a toast
            // shows even if the context is not a FileListActivity.
            if (Utility.isNetworkAvailable(context)) {
                if (context instanceof FileListActivity) {
                    if (getCursor() != null) {
                        // The position is checked against the row count only here, after the row's
                        // columns were already read.
                        if (position < getCursor().getCount()) {
                            ((FileListActivity) context).checkPermissionsAndOpen(position, fileName, deviceType);
                        }
                    }
                }
            } else {
                Toast.makeText(context, Utility.getNoInternetMessage(context), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Replaces the data and closes the previous cursor. Callers that still need the old cursor
     * should use replaceCursor instead.
     */
    public void swapCursor(Cursor cursor) {
        Cursor oldCursor = replaceCursor(cursor);
        if(oldCursor != null) {
            oldCursor.close();
        }
    }

    /**
     * Passing the current cursor again returns null without redrawing, so swapCursor closes
     * nothing in that case.
     */
    public Cursor replaceCursor(Cursor newCursor) {
        if(newCursor == cursor) {
            return null;
        }
        Cursor oldCursor = cursor;
        cursor = newCursor;
        if(newCursor != null) {
            // Throws IllegalArgumentException when the new cursor has no "_id" column, before the
            // list is redrawn.
            this.idColumnIndex = newCursor.getColumnIndexOrThrow("_id");
            dataValid = true;
        } else {
            idColumnIndex = -1;
            dataValid = false;
        }
        // Redraws every row, because there is no diff between the old and new data.
        notifyDataSetChanged();
        return oldCursor;
    }

    @Override
    public int getItemCount() {
        // Reports 0 rows while there is no valid cursor, so RecyclerView does not ask to bind rows
        // that do not exist.
        if (dataValid && cursor != null) {
            return cursor.getCount();
        } else {
            return 0;
        }
    }

    public Cursor getCursor() {
        return cursor;
    }

    public int getMode() {
        return mode;
    }

    @Override
    public void onBindViewHolder(final FileViewHolder viewHolder, int position) {
        // Binding without data is treated as a programming error rather than ignored.
        if (!dataValid) {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        }
        // A closed cursor, or a move that fails, leaves the holder as it was, so a recycled holder
        // keeps showing its previous row.
        if (cursor.isClosed()) {
        } else {
            if (!cursor.moveToPosition(position)) {
            } else {
                populateItem(viewHolder, cursor, position);
            }
        }
    }

    /**
     * Reads the cursor's current row without moving it; the caller must position it first, as
     * onBindViewHolder does.
     */
    public void populateItem(FileViewHolder viewHolder, Cursor cursor, int position) {
        int index_FILETYPE = cursor.getColumnIndex("filetype");

        // The value "0" marks a folder. Files go through the other branches, and the video icon
        // additionally requires "1".
        String filetype = cursor.getString(index_FILETYPE);

        int index_FILENAME = cursor.getColumnIndex("filename");
        int index_CONTENTLENGTH = cursor.getColumnIndex("contentlength");

        int index_BACKUPDATE = cursor.getColumnIndex("lastmodifieddate");
        int index_hasthumbnail = cursor.getColumnIndex("hasthumbnail");

        int index_REFERENCEFOLDER = cursor.getColumnIndex("referencefolder");
        int index_DEVICETYPE = cursor.getColumnIndex("devicetype");
        int index_VERSION = cursor.getColumnIndex("version");
        int index_ISDEVICE = cursor.getColumnIndex("isdevice");
        int index_DOWNLOADSTATUS = cursor.getColumnIndex("downloadfilestatus");
        int index_uploadstatus = cursor.getColumnIndex("uploadstatus");
        int index_filesrcpath = cursor.getColumnIndex("filesrcpath");

        String filename = cursor.getString(index_FILENAME);
        String filesize = cursor.getString(index_CONTENTLENGTH);
        String backupDate = cursor.getString(index_BACKUPDATE);
        String hasthumbnail = cursor.getString(index_hasthumbnail);
        String referencefolder = cursor.getString(index_REFERENCEFOLDER);
        String deviceType = cursor.getString(index_DEVICETYPE);
        // Writes the shared version field, not a local.
        version = cursor.getString(index_VERSION);
        String isDevice = cursor.getString(index_ISDEVICE);
        String strUploadStatus = cursor.getString(index_uploadstatus);
        String strSrcpath = cursor.getString(index_filesrcpath);

        // A missing date becomes an empty string, so it can be parsed and shown as blank.
        if (backupDate == null) {
            backupDate = "";
        }

        // Both formats use an English locale, so the AM/PM marker of the "hh:mm a" pattern is in
        // English.
        Locale locale = new Locale("en");
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", locale);
        SimpleDateFormat outputFormat = new SimpleDateFormat("dd/MM/yyyy hh:mm a", locale);

        Date backupD = null;

        // Folders keep the raw date string. For files, text in the yyyy/MM/dd HH:mm:ss pattern is
        // re-shown in dd/MM/yyyy hh:mm a form.
        if (!filetype.equals("0")) {
            try {
                backupD = inputFormat.parse(backupDate);
            }
            catch (ParseException e) {
                // When parsing fails, a non-empty value is read as epoch milliseconds. Text that
                // is not a number makes Long.parseLong throw NumberFormatException, which is not
                // caught here.
                if(!backupDate.equals("")) {
                    backupDate = outputFormat.format(new Date(Long.parseLong(backupDate)));
                }
            }

            // backupD is set only when the pattern parse succeeded, so this does not undo the
            // epoch fallback above.
            if (backupD != null) {
                backupDate = outputFormat.format(backupD).toString();
            }
        }


        String absolutePath = "";
        // Joins folder and name with exactly one slash: "/Docs/" with "a.pdf" and "/Docs" with
        // "a.pdf" both give "/Docs/a.pdf". This path keys download status, selection and the
        // cancel handlers.
        if (referencefolder.endsWith("/")) {
            absolutePath = referencefolder + filename;
        } else {
            absolutePath = referencefolder + "/" + filename;
        }

        // Download status is looked up by the joined path. Null means no status was found; the
        // branches below handle that case separately.
        String downloadStatus = Utility.getDownloadStatus(context, absolutePath);

        String FAV_VALUE = "";
        String fileKey = "";
        String refferenceFolder = "";

        refferenceFolder = referencefolder;
        fileKey = filename;

        // Favourite flag for this name in this folder, defaulting to "0"; only "1" shows the star.
        FAV_VALUE = Utility.getFileValue(fileKey, refferenceFolder, context, "0");

        // A null device type is turned into an empty string, so the case-insensitive comparisons
        // below can run.
        if (deviceType == null) {
            deviceType = "";
        }

        // This phone's own entry, an android row whose name or folder contains both the phone name
        // and the model, is shown under the DEFAULT_PHONE_NAME string instead.
        if ((filename.contains(deviceName) || referencefolder.contains(deviceName)) && deviceType.equalsIgnoreCase("android") && (filename.contains(deviceModel) || referencefolder.contains(deviceModel))) {
            filename = context.getResources().getString(R.string.DEFAULT_PHONE_NAME);
        }

        // Holders are recycled, so these views are put back to a default before each row's own
        // state is applied. The restore button's tag gets the cursor position.
        viewHolder.rootView.setContentDescription(absolutePath);
        viewHolder.topLayout.setBackgroundResource(R.color.white);
        viewHolder.strokeView.setVisibility(View.GONE);
        viewHolder.cancelDownloadButton.setTag(absolutePath);
        viewHolder.restoreButton.setTag(cursor.getPosition());
        viewHolder.favoriteIcon.setVisibility(View.GONE);
        viewHolder.iconView.setVisibility(View.VISIBLE);
        viewHolder.iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        viewHolder.sizeView.setVisibility(View.GONE);
        viewHolder.dateView.setVisibility(View.GONE);
        viewHolder.fbProgress.setVisibility(View.INVISIBLE);
        viewHolder.fbDoneIcon.setVisibility(View.GONE);
        viewHolder.dividerView.setVisibility(View.VISIBLE);

        // Folder and device rows choose their icon by device type and name. File rows choose it by
        // extension in the final else below.
        if (filetype.equalsIgnoreCase("0")) {
            // for folder

            if (filename.equals("My Device Backup")) {
                // An android "My Device Backup" row gets a highlighted background, and the stroke
                // replaces the divider only when more rows follow it.
                if (deviceType.equalsIgnoreCase("android")) {
                    viewHolder.iconView.setImageResource(R.drawable.android_ft);
                    viewHolder.topLayout.setBackgroundResource(R.color.mydevice_backup_bg);

                    if (getItemCount() > 1) {
                        viewHolder.strokeView.setVisibility(View.VISIBLE);
                        viewHolder.dividerView.setVisibility(View.GONE);
                    }
                } else if (deviceType.equals("folder")) {
                    viewHolder.iconView.setImageResource(R.drawable.folder_ft);
                }

            } else {
                // any other folder or device entry
                String IDENTIFIER = "";

                // For device entries the shown name becomes the cached device name, and IDENTIFIER
                // is kept for the import-status lookup below.
                if (isDevice.equals("1")) {
                    IDENTIFIER = Utility.findMatchingIdentifier(filename, DeviceListCache.getDevices(context));
                    String DEVICE_NAME = Utility.findDeviceName(filename, DeviceListCache.getDevices(context));
                    filename = DEVICE_NAME;
                }

                if (deviceType.equalsIgnoreCase("android")) {
                    viewHolder.iconView.setImageResource(R.drawable.android_ft);
                } else if (deviceType.equalsIgnoreCase("iphone")) {
                    viewHolder.iconView.setImageResource(R.drawable.iphone_ft);
                } else if (deviceType.equalsIgnoreCase("ipad")) {
                    viewHolder.iconView.setImageResource(R.drawable.ipad_ft);
                } else if (deviceType.equalsIgnoreCase("ipod touch")) {
                    viewHolder.iconView.setImageResource(R.drawable.iphone_ft);
                } else if (deviceType.equalsIgnoreCase("WindowsPhone")) {
                    viewHolder.iconView.setImageResource(R.drawable.windows_ft);
                } else if (deviceType.equalsIgnoreCase("FACEBOOK") || deviceType.contains("FACEBOOK")) {
                    viewHolder.iconView.setImageResource(R.drawable.facebook_icon);
                    // The stored status for this identifier picks the state: "started" shows the
                    // spinning progress bar, "completed" shows the done icon, and any other value
                    // shows neither.
                    String ACTION = Utility.getPreferenceValue(context, IDENTIFIER);
                    if (ACTION.equalsIgnoreCase("started")) {
                        viewHolder.fbProgress.setVisibility(View.VISIBLE);

                        // Collects every identifier currently marked "started" and queues a
                        // FacebookImportTask for them on the serial executor when its running flag
                        // is false.
                        ArrayList<String> ids = Utility.getIdentifiersByType( this.context, "started" );
                        FacebookImportTask task = new FacebookImportTask( this.context, ids );
                        if( !task.running ){
                            // Both branches call executeOnExecutor; the one for SDKs before
                            // ICE_CREAM_SANDWICH also catches and prints any exception.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                                task.executeOnExecutor(BackgroundTask.SERIAL_EXECUTOR, new String[0]);
                            }
                            else {
                                try {
                                    task.executeOnExecutor(BackgroundTask.SERIAL_EXECUTOR, new String[0]);
                                }
                                catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } else if (ACTION.equalsIgnoreCase("completed")) {
                        viewHolder.fbProgress.setVisibility(View.INVISIBLE);
                        viewHolder.fbDoneIcon.setVisibility(View.VISIBLE);
                    } else if (ACTION.equalsIgnoreCase("incomplete")) {
                        viewHolder.fbProgress.setVisibility(View.INVISIBLE);
                        viewHolder.fbDoneIcon.setVisibility(View.GONE);
                    } else {
                        viewHolder.fbProgress.setVisibility(View.INVISIBLE);
                        viewHolder.fbDoneIcon.setVisibility(View.GONE);
                    }

                } else {
                    viewHolder.iconView.setImageResource(R.drawable.folder_ft);
                }

                // The folder path with a trailing slash is checked against the cached devices'
                // referencing folders. On a match, known names such as "Photos" or "SMS" replace
                // the type icon chosen above.
                isSystemFolder = Utility.containsReferencingFolder(referencefolder + "/", DeviceListCache.getDevices( context));
                if (isSystemFolder) {
                    if (filename.equals("Contacts")) {
                        viewHolder.iconView.setImageResource(R.drawable.contacticon_ft);
                    } else if (filename.equals("Photos")) {
                        viewHolder.iconView.setImageResource(R.drawable.photosicon_ft);
                    } else if (filename.equals("Videos")) {
                        viewHolder.iconView.setImageResource(R.drawable.vedioicon_ft);
                    } else if (filename.equals("Calendar")) {
                        viewHolder.iconView.setImageResource(R.drawable.calendaricon_ft);
                    } else if (filename.equals("Call Logs")) {
                        viewHolder.iconView.setImageResource(R.drawable.calllogs_ft);
                    } else if (filename.equals("SMS")) {
                        viewHolder.iconView.setImageResource(R.drawable.sms_ft);
                    } else if (filename.equals("Apps")) {
                        viewHolder.iconView.setImageResource(R.drawable.app_ft);
                    } else if (filename.equals("Other Files")) {
                        viewHolder.iconView.setImageResource(R.drawable.sd_ft);
                    } else if (filename.equals("Music")) {
                        viewHolder.iconView.setImageResource(R.drawable.musicset_ft);
                    }
                }

            }

        } else {
            // if file type is not a folder
            String fileExt = filename.substring(filename.lastIndexOf(".") + 1);
            // The extension is the text after the last dot. "photo.JPG" gives "JPG", and a name
            // with no dot gives the whole name, because lastIndexOf returns -1 and the substring
            // starts at 0.
            viewHolder.iconView.setImageResource(Utility.getFileIconRes(fileExt));
        }

        // Set after the own-phone and device-name replacements, so the row shows the resolved
        // name.
        viewHolder.nameView.setText(filename);
        // Folders show the star from the favourite flag and never show the video badge.
        if (filetype.equals("0")) {
            if (FAV_VALUE.equalsIgnoreCase("1")) {
                viewHolder.favoriteIcon.setVisibility(View.VISIBLE);
                viewHolder.favoriteIcon.setImageResource(R.drawable.staricon);
            } else {
                viewHolder.favoriteIcon.setVisibility(View.GONE);
            }

            if (viewHolder.videoIcon.getVisibility() == View.VISIBLE) {
                viewHolder.videoIcon.setVisibility(View.GONE);
            }
        } else {

            // The video badge needs both a video file name and filetype "1".
            if (Utility.isVideoFile(filename) && filetype.equals("1")) {
                viewHolder.videoIcon.setVisibility(View.VISIBLE);
            } else {
                viewHolder.videoIcon.setVisibility(View.GONE);
            }


            // Only the visible case is set here; the default hidden star set earlier covers the
            // rest for recycled rows.
            if (FAV_VALUE.equalsIgnoreCase("1")) {
                viewHolder.favoriteIcon.setVisibility(View.VISIBLE);
                viewHolder.favoriteIcon.setImageResource(R.drawable.staricon);
            }

            // An upload that is queued but not started shows the waiting label and the
            // cancel-upload button instead of size, date and restore. A non-empty source path also
            // previews the local file as the icon.
            if (strUploadStatus.equalsIgnoreCase("new")) {
                viewHolder.sizeView.setVisibility(View.GONE);
                viewHolder.dateView.setVisibility(View.GONE);
                viewHolder.restoreButton.setVisibility(View.GONE);
                viewHolder.cancelDownloadButton.setVisibility(View.GONE);

                viewHolder.waitingView.setVisibility(View.VISIBLE);
                viewHolder.uploadProgress.setVisibility(View.GONE);
                viewHolder.cancelUploadButton.setVisibility(View.VISIBLE);

                if (!strSrcpath.equals("")) {
                    String fileExt = filename.substring(filename.lastIndexOf(".") + 1);
                    com.dordero.android.ibackup.activity.util.Utility.loadImage(this.context, new GlideDrawableImageViewTarget(viewHolder.iconView), Uri.fromFile(new File(strSrcpath)), fileExt );
                }

            } else if (strUploadStatus.equalsIgnoreCase("started")) {
                // An upload in progress shows a progress bar fed by the fragment, keyed by source
                // path; when no value is known yet, the bar shows 0.
                viewHolder.sizeView.setVisibility(View.GONE);
                viewHolder.dateView.setVisibility(View.GONE);
                viewHolder.restoreButton.setVisibility(View.GONE);
                viewHolder.cancelDownloadButton.setVisibility(View.GONE);

                viewHolder.waitingView.setVisibility(View.GONE);
                viewHolder.uploadProgress.setVisibility(View.VISIBLE);
                viewHolder.cancelUploadButton.setVisibility(View.VISIBLE);
                Integer nProgress = this.listener.getUploadProgress(strSrcpath);
                if (nProgress != null) {
                    viewHolder.uploadProgress.setProgress(nProgress);
                } else {
                    viewHolder.uploadProgress.setProgress(0);
                }

                if (!strSrcpath.equals("")) {
                    String fileExt = filename.substring(filename.lastIndexOf(".") + 1);
                    com.dordero.android.ibackup.activity.util.Utility.loadImage(this.context, new GlideDrawableImageViewTarget(viewHolder.iconView), Uri.fromFile(new File(strSrcpath)), fileExt );
                }

            } else {

                // No upload pending. A local source file still supplies the preview, and size and
                // date are shown.
                if (!strSrcpath.equals("")) {
                    String fileExt = filename.substring(filename.lastIndexOf(".") + 1);
                    com.dordero.android.ibackup.activity.util.Utility.loadImage(this.context, new GlideDrawableImageViewTarget(viewHolder.iconView), Uri.fromFile(new File(strSrcpath)), fileExt );
                }

                viewHolder.waitingView.setVisibility(View.GONE);
                viewHolder.uploadProgress.setVisibility(View.GONE);
                viewHolder.cancelUploadButton.setVisibility(View.GONE);
                viewHolder.sizeView.setVisibility(View.VISIBLE);
                viewHolder.dateView.setVisibility(View.VISIBLE);

                viewHolder.sizeView.setText(Utility.formatSizeString(filesize));

                // The download progress string comes from the activity, keyed by the joined path.
                // "100" means the download is done and the date is shown.
                String nProgress = null;
                if (context instanceof FileListActivity) {
                    nProgress = ((FileListActivity) context).getDownloadProgress(absolutePath);
                }

                if (nProgress.equalsIgnoreCase("100")) {
                    viewHolder.dateView.setTextColor(Color.BLACK);
                    viewHolder.dateView.setText(backupDate);
                    viewHolder.cancelDownloadButton.setVisibility(View.GONE);
                } else {

                    // Below 100 percent, the download queue status decides between the date with a
                    // restore button and red progress text with a cancel button.
                    if (downloadStatus != null) {
                        if (downloadStatus.equals("finished") || downloadStatus.equals("not in queue")) {
                            viewHolder.dateView.setTextColor(Color.BLACK);
                            viewHolder.dateView.setText(backupDate);
                            viewHolder.cancelDownloadButton.setVisibility(View.GONE);
                            viewHolder.restoreButton.setVisibility(View.VISIBLE);
                        } else if (downloadStatus.equals("new") || downloadStatus.equals("started")) {
                            viewHolder.cancelDownloadButton.setVisibility(View.VISIBLE);
                            viewHolder.restoreButton.setVisibility(View.GONE);
                            // Separates a download that is still waiting in the queue from one
                            // that has begun. Only one that has begun shows a percentage, such as
                            // "42% downloaded".
                            boolean isDownloadStarted = com.dordero.android.ibackup.activity.util.Utility.isStatusStartedForRestore(context, absolutePath);
                            if (!isDownloadStarted) {
                                viewHolder.dateView.setTextColor(Color.RED);
                                viewHolder.dateView.setText("Waiting to download...");
                            } else {
                                viewHolder.dateView.setTextColor(Color.RED);
                                viewHolder.dateView.setText(nProgress + "% downloaded");
                            }

                        } else if (downloadStatus.equals("started")) {
                            viewHolder.restoreButton.setVisibility(View.GONE);
                            viewHolder.cancelDownloadButton.setVisibility(View.VISIBLE);
                            viewHolder.dateView.setTextColor(Color.RED);
                            viewHolder.dateView.setText(nProgress + "% downloaded");
                        } else {
                            // An unrecognised status falls back to the date and the restore
                            // button.
                            viewHolder.cancelDownloadButton.setVisibility(View.GONE);
                            viewHolder.restoreButton.setVisibility(View.VISIBLE);
                            viewHolder.dateView.setTextColor(Color.BLACK);
                            viewHolder.dateView.setText(backupDate);
                        }

                    } else {
                        // With no status found, the date is shown and the cancel button hidden;
                        // the restore button's visibility is not set in this branch.
                        viewHolder.cancelDownloadButton.setVisibility(View.GONE);
                        viewHolder.dateView.setTextColor(Color.BLACK);
                        viewHolder.dateView.setText(backupDate);
                    }

                }

            }

            // Recomputed here because the earlier extension variables are local to their branches.
            String fileExt = filename.substring(filename.lastIndexOf(".") + 1);

            // For rows flagged "y", the icon becomes a thumbnail, from the local source file when
            // there is one and otherwise from the server URL built below.
            if (hasthumbnail.equalsIgnoreCase("y")) {
                String url = "";
                String SERVERURL = prefs.getString("servername", "");
                String USERNAME = prefs.getString("username", "");
                String PASSWORD = prefs.getString("password", "");
                String ENCPASSWORD = prefs.getString("encpassword", "");
                ENCPASSWORD = (ENCPASSWORD == null) ? "" : ENCPASSWORD;
                if (!ENCPASSWORD.equalsIgnoreCase("")) {
                    // A stored encrypted value is decrypted before being sent; an empty one is
                    // sent as is.
                    ENCPASSWORD = Utility.decryptPassword(this.context.getApplicationContext(), ENCPASSWORD);
                }
                // The record's stored version replaces the cursor's version for the thumbnail
                // request.
                version = Utility.getRecordValueByName(this.context, filename, referencefolder);
                com.dordero.android.ibackup.activity.util.MD5.md5(referencefolder + filename + backupDate);

                String U_ID = USERNAME;
                String P_W = PASSWORD;

                // Account, path and key values are URL-encoded with UTF-8, while version is
                // appended as it is. If encoding fails, the URL becomes empty.
                try {
                    U_ID = (U_ID == null) ? "" : U_ID;
                    P_W = (P_W == null) ? "" : P_W;
                    ENCPASSWORD = (ENCPASSWORD == null) ? "" : ENCPASSWORD;
                    url = "https://" + SERVERURL + "/sc/evs/getThumbnail?uid=" +
                            URLEncoder.encode(U_ID, "UTF-8") + "&pwd=" + URLEncoder.encode(P_W, "UTF-8") +
                            "&p=" + URLEncoder.encode(absolutePath, "UTF-8") + "&thumbnail_type=T" +
                            "&version=" + version + "&pvtkey=" + URLEncoder.encode(ENCPASSWORD, "UTF-8");

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    url = "";
                }

                // Thumbnails fill the icon area, unlike the FIT_CENTER used for type icons.
                viewHolder.iconView.setScaleType(ImageView.ScaleType.CENTER_CROP);

                if (!strSrcpath.equals("")) {
                    // A local file loads through Glide with the type icon as placeholder, so the
                    // row shows an icon until the image arrives.
                    Glide.with(this.context)
                            .load(Uri.fromFile(new File(strSrcpath)))
                            .placeholder(Utility.getFileIconRes(fileExt))
                            .centerCrop()
                            .into(viewHolder.iconView);
                } else {
                    com.dordero.android.ibackup.activity.util.Utility.loadImage(this.context, viewHolder.iconView, url);
                }
            } else {
                // Rows without a thumbnail flag show the extension's generic icon.
                viewHolder.iconView.setImageResource(Utility.getFileIconRes(fileExt));
            }

        }

        // Runs for every row, folders included, after the branches above, and has the final say
        // over the upload, download, restore and checkbox controls for the current mode.
        if (mode == Flags.FLAG_OFF) {
            // When adapters mMode is FLAG_OFF
            if (strUploadStatus.equalsIgnoreCase("new")) {
                viewHolder.uploadProgress.setVisibility(View.GONE);
                viewHolder.cancelUploadButton.setVisibility(View.VISIBLE);
                viewHolder.restoreButton.setVisibility(View.GONE);
                viewHolder.cancelDownloadButton.setVisibility(View.GONE);
                viewHolder.waitingView.setVisibility(View.VISIBLE);
            } else if (strUploadStatus.equalsIgnoreCase("started")) {
                viewHolder.uploadProgress.setVisibility(View.VISIBLE);
                viewHolder.cancelUploadButton.setVisibility(View.VISIBLE);
                viewHolder.restoreButton.setVisibility(View.GONE);
                viewHolder.cancelDownloadButton.setVisibility(View.GONE);
                viewHolder.waitingView.setVisibility(View.GONE);
            } else {
                viewHolder.uploadProgress.setVisibility(View.GONE);
                viewHolder.cancelUploadButton.setVisibility(View.GONE);
                viewHolder.waitingView.setVisibility(View.GONE);

                // Rows with no download or a finished one hide the checkbox and show restore,
                // except while action is "copyOrMove". The date text is set again here.
                if (downloadStatus == null || downloadStatus.equals("finished") || downloadStatus.equals("not in queue")) {
                    viewHolder.checkBox.setVisibility(View.GONE);

                    if (action.equalsIgnoreCase("copyOrMove")) {
                        viewHolder.restoreButton.setVisibility(View.GONE);
                    } else {
                        viewHolder.restoreButton.setVisibility(View.VISIBLE);
                    }

                    viewHolder.cancelDownloadButton.setVisibility(View.GONE);
                    viewHolder.dateView.setText(backupDate);
                } else if (downloadStatus.equals("new") || downloadStatus.equals("started")) {
                    viewHolder.checkBox.setVisibility(View.GONE);
                    viewHolder.restoreButton.setVisibility(View.GONE);
                    viewHolder.cancelDownloadButton.setVisibility(View.VISIBLE);
                }
            }


        } else {
            // selection mode
            if (strUploadStatus.equalsIgnoreCase("new")) {
                // In selection mode, rows with a pending upload keep the checkbox hidden. Its
                // checked state is still synced with selection, so a recycled box does not carry
                // the previous row's state.
                viewHolder.uploadProgress.setVisibility(View.GONE);
                viewHolder.cancelUploadButton.setVisibility(View.VISIBLE);
                viewHolder.waitingView.setVisibility(View.VISIBLE);
                viewHolder.restoreButton.setVisibility(View.GONE);
                viewHolder.cancelDownloadButton.setVisibility(View.GONE);
                viewHolder.checkBox.setVisibility(View.GONE);

                if (selection.isSelected(absolutePath)) {
                    viewHolder.checkBox.setChecked(true);
                } else {
                    viewHolder.checkBox.setChecked(false);
                }

            } else if (strUploadStatus.equalsIgnoreCase("started")) {
                viewHolder.uploadProgress.setVisibility(View.VISIBLE);
                viewHolder.cancelUploadButton.setVisibility(View.VISIBLE);
                viewHolder.waitingView.setVisibility(View.GONE);
                viewHolder.restoreButton.setVisibility(View.GONE);
                viewHolder.cancelDownloadButton.setVisibility(View.GONE);
                viewHolder.checkBox.setVisibility(View.GONE);

                if (selection.isSelected(absolutePath)) {
                    viewHolder.checkBox.setChecked(true);
                } else {
                    viewHolder.checkBox.setChecked(false);
                }
            } else {
                viewHolder.uploadProgress.setVisibility(View.GONE);
                viewHolder.cancelUploadButton.setVisibility(View.GONE);
                viewHolder.waitingView.setVisibility(View.GONE);

                // Only rows with no active download show a checkbox in selection mode, checked
                // from selection by the row's joined path.
                if (downloadStatus == null || downloadStatus.equals("finished") || downloadStatus.equals("not in queue")) {
                    viewHolder.checkBox.setVisibility(View.VISIBLE);
                    viewHolder.restoreButton.setVisibility(View.GONE);
                    viewHolder.cancelDownloadButton.setVisibility(View.GONE);

                    if (selection.isSelected(absolutePath)) {
                        viewHolder.checkBox.setChecked(true);
                    } else {
                        viewHolder.checkBox.setChecked(false);
                    }

                } else if (downloadStatus.equals("new") || downloadStatus.equals("started")) {
                    // Rows with an active download hide the checkbox and keep the cancel button
                    // reachable.
                    viewHolder.checkBox.setVisibility(View.GONE);
                    viewHolder.restoreButton.setVisibility(View.GONE);
                    viewHolder.cancelDownloadButton.setVisibility(View.VISIBLE);

                    if (selection.isSelected(absolutePath)) {
                        viewHolder.checkBox.setChecked(true);
                    } else {
                        viewHolder.checkBox.setChecked(false);
                    }
                }

            }// else end here
        }//else end here
    }

    @Override
    public FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with a null parent drops the layout_* attributes of the row's root from the
        // XML, and RecyclerView then gives the row default layout params.
        View view = inflater.inflate(R.layout.listitem, null);
        FileViewHolder viewHolder =  new FileViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onViewRecycled(FileViewHolder holder) {
        // Clears any Glide request on the icon so that a load finishing late cannot draw into a
        // holder reused for another row.
        super.onViewRecycled(holder);
        Glide.clear(holder.iconView);
    }

    /**
     * Set mode for item selection.
     *
     * @param mode selection mode
     */
    public void setMode(int mode) {
        // Only stores the mode. Rows change only after the caller triggers a redraw, such as
        // notifyDataSetChanged.
        this.mode = mode;
    }

    /**
     * Set mode for item selection.
     *
     * @param mode selection mode
     */
    public void setModeAndAction(int mode, String action) {
        // Stores mode and action together; like setMode, it does not redraw by itself.
        this.mode = mode;
        this.action = action;
    }

    /**
     * Rebuilds the row's path the same way populateItem does, so the activity receives the same
     * key that the download status was looked up with.
     */
    private void onCancelDownloadClicked(int position) {
        try {
            if (getCursor() == null) {
                return;
            }
            getCursor().moveToPosition(position);

            int index_FILENAME = getCursor().getColumnIndex("filename");
            String filename = getCursor().getString(index_FILENAME);

            int index_REFERENCEFOLDER = getCursor().getColumnIndex("referencefolder");
            String referencefolder = getCursor().getString(index_REFERENCEFOLDER);

            String sourcePath = referencefolder;
            if (sourcePath.endsWith("/")) {
                sourcePath = sourcePath + filename;
            } else {
                sourcePath = sourcePath + "/" + filename;
            }

            // The cancel is passed to the activity's onDownloadCompleted; other host types ignore
            // it.
            if (context instanceof FileListActivity) {
                ((FileListActivity) context).onDownloadCompleted(sourcePath);
            }
        } catch (IllegalStateException e) {
            // An IllegalStateException raised while reading the cursor is printed and the tap
            // ignored.
            e.printStackTrace();
        }
    }

    /**
     * Tapping an import progress bar starts a FacebookImportTask for all identifiers marked
     * "started". Its onPostExecute redraws every row so the new status shows.
     */
    private View.OnClickListener progressClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            if (context instanceof FileListActivity) {
                ArrayList<String> ids = Utility.getIdentifiersByType( context, "started" );
                FacebookImportTask task = new FacebookImportTask( context, ids ) {
                    @Override
                    protected void onPostExecute(String serverInfo) {
                        super.onPostExecute(serverInfo);
                        notifyDataSetChanged();
                    }
                };
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    // Uses the thread-pool executor, whereas populateItem queues its import task
                    // on the serial executor.
                    task.executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR, new String[0]);
                }
                else {
                    task.execute(new String[0]);
                }
            }
        }
    };

    private void onCancelUploadClicked(int position) {

        if (getCursor() == null) {
            return;
        }

        // A failed move, for example to a position that no longer exists, ends the cancel without
        // action.
        if (getCursor() == null || !getCursor().moveToPosition(position)) {
            return;
        }
        int index_FILENAME = getCursor().getColumnIndex("filename");
        String filename = getCursor().getString(index_FILENAME);

        int index_REFERENCEFOLDER = getCursor().getColumnIndex("referencefolder");
        String referencefolder = getCursor().getString(index_REFERENCEFOLDER);

        // Same one-slash join as populateItem, so the fragment receives the path the upload was
        // keyed by.
        String sourcePath = referencefolder;
        if (sourcePath.endsWith("/")) {
            sourcePath = sourcePath + filename;
        } else {
            sourcePath = sourcePath + "/" + filename;
        }

        // The fragment gets the joined path together with the raw name and folder, so it can stop
        // the upload.
        listener.stopUpload(sourcePath, filename, referencefolder);
    }

    /**
     * Parses the stored "devicelist" JSON. Each entry under its "devices" object becomes a table
     * of Name, Type, ReferencingFolder and Identifier, and FACEBOOK types also get BackupTime and
     * FBStatus, which default to empty when absent.
     */
    private void loadDeviceList() {
        String PREF_DEVICE_LIST_TAG = "devicelist";
        String response = AppPreferences.getPreferences().getString(PREF_DEVICE_LIST_TAG, "");
        try {
            JSONObject jsonObject = new JSONObject(response);
            ArrayList<Hashtable<String, String>> deviceList = new ArrayList<Hashtable<String, String>>();

            if(jsonObject.has("devices")) {
                JSONObject jsonDevices = jsonObject.getJSONObject("devices");
                JSONArray jsonName = jsonDevices.names();
                for(int i = 0; i < jsonName.length(); i++) {
                    Hashtable<String, String> deviceItem = new Hashtable<String, String>();
                    JSONObject object = jsonDevices.getJSONObject(jsonName.getString(i));
                    // getString throws if any of these four keys is missing, which ends the whole
                    // load in the catch below.
                    String name = object.getString("Name");
                    String type = object.getString("Type");
                    String refFolder = object.getString("ReferencingFolder");
                    String identifier = object.getString("Identifier");
                    String backupTime = "";
                    String FBSTATUS = "";
                    if(type.equalsIgnoreCase("FACEBOOK")) {
                        if(object.has("BackupTime")) {
                            backupTime = object.getString("BackupTime");
                        }
                    }
                    if(type.equalsIgnoreCase("FACEBOOK")) {
                        if(object.has("FBStatus")) {
                            FBSTATUS = object.getString("FBStatus");
                        }
                    }

                    deviceItem.put("Name", name);
                    deviceItem.put("Type", type);
                    deviceItem.put("ReferencingFolder", refFolder);
                    deviceItem.put("Identifier", identifier);
                    if(type.equalsIgnoreCase("FACEBOOK")) {
                        deviceItem.put("BackupTime", backupTime);
                        deviceItem.put("FBStatus", FBSTATUS);
                    }
                    deviceList.add(deviceItem);
                }
                // The cache is set only after every entry parsed and only when a "devices" key
                // exists. Any parse failure leaves the cache unchanged, because all exceptions are
                // swallowed.
                DeviceListCache.setDevices(deviceList);
            }
        } catch (Exception e) {
        }
    }
}
