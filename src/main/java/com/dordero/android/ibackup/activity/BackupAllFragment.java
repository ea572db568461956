/*
 * Lets the user start a full device backup and choose whether camera uploads run automatically.
 * The backup button in onCreateView names a device folder and opens it in the file list. It then
 * starts a worker thread that walks the MediaStore photo and video tables and writes one row per
 * file into the "uploadinfo" table. insertUploadRecord opens the database, transaction and insert
 * helper on first use, and insertFiles commits and clears them when the scan ends. The handler and
 * the progress dialog report the outcome. Calendar events and contacts are only checked for
 * presence before empty hooks are called.
 */
package com.dordero.android.ibackup.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.backup.AppPreferences;
import app.dao.ShortcutDatabase;
import app.backup.ThumbnailChecksum;
import app.backup.Utility;

import java.io.File;
import java.util.ArrayList;

public class BackupAllFragment extends Fragment {
    private View rootView;
    private String folderName = "";
    private String accountName = "";
    private String deviceModel = "";
    /**
     * The last dialog created by showProgressDialog, which shows it under the tag "dialog" that
     * dismissProgressDialog looks up.
     */
    private DialogFragment
            progressDialog = null;
    private RelativeLayout calendarButtonLayout;
    private ImageButton backupAllButton, autoUploadButton;
    /**
     * Written by insertFiles on the worker thread only when the matching cursor has rows, and read
     * by the handler to decide which "No ..." toast to show.
     */
    private int photoCount = 0;
    private int videoCount = 0;
    /**
     * Per-category switches read by the backup button handler; backupVideos also decides inside
     * insertFiles whether videos are scanned during a photo run.
     */
    private Boolean
            backupContacts = true,
            backupPhotos = true,
            backupVideos = true,
            backupCalendar = true;
    /**
     * Mirrors the auto-upload checkbox and is written to preferences each time the calendar button
     * layout toggles it.
     */
    private boolean autoUploadEnabled = true;
    /**
     * Set in onAttach and used by the worker thread for contexts and content resolvers.
     */
    private Activity activity = null;
    Thread insertThread = null;
    /**
     * Insert helper, database helper and database are shared between insertUploadRecord, which
     * creates them lazily, and the finally block of insertFiles, which commits and nulls them.
     */
    DatabaseUtils.InsertHelper insertHelper = null;
    ShortcutDatabase dbHelper = null;
    SQLiteDatabase database = null;
    /**
     * Constructed without a Looper, so it posts to the looper of the thread that creates the
     * fragment and shows its toasts there instead of on the insert thread; the message contents
     * are ignored.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (photoCount <= 0) {
                Utility.showShortToast(
                        activity.getApplicationContext(), "No photos"
                );
            }
            if (videoCount <= 0) {
                Utility.showShortToast(
                        activity.getApplicationContext(), "No videos"
                );
            }
        }
    };

    /**
     * Reports whether at least one raw contact not marked deleted exists, by requiring a non-null
     * cursor with a positive count that can move to its first row.
     */
    public static boolean hasContacts(Context context) {

        final Uri uri = ContactsContract.RawContacts.CONTENT_URI;
        final String[] projection = new String[]{ContactsContract.RawContacts._ID, ContactsContract.RawContacts.CONTACT_ID};
        final String select = "deleted=0";
        final Cursor cursor = context.getContentResolver().query(uri, projection, select, null, null);

        final boolean hasAny = cursor != null // cursor is not null
                && cursor.getCount() > 0 // at least 1 contact present
                && cursor.moveToFirst();  // at least 1 first contact cursor has
        if (cursor != null) {
            cursor.close();
        }
        return hasAny;
    }

    /**
     * Returns true when the calendar events table yields any row; the projection only selects
     * columns, and the account column names are picked by SDK level before the query.
     */
    public static Boolean hasCalendarEvents(final Context context) {
        Boolean hasCalendarEvents = false;
        final String ACCOUNT_TYPE_FOR_API_14_AND_ABOVE = "account_type";
        final String ACCOUNT_NAME_FOR_API_14_AND_ABVOE = "account_name";
        final String ACCOUNT_TYPE_FOR_API_UPTO_13 = "_sync_account_type";
        final String ACCOUNT_NAME_FOR_API_UPTO_13 = "ownerAccount";

        String ACCOUNT_TYPE = "";
        String ACCOUNT_NAME = "";

        // From API 14 on the events table uses account_type and account_name; earlier levels use
        // the older column names.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            ACCOUNT_TYPE = ACCOUNT_TYPE_FOR_API_14_AND_ABOVE;
            ACCOUNT_NAME = ACCOUNT_NAME_FOR_API_14_AND_ABVOE;
        } else {
            ACCOUNT_TYPE = ACCOUNT_TYPE_FOR_API_UPTO_13;
            ACCOUNT_NAME = ACCOUNT_NAME_FOR_API_UPTO_13;
        }

        Cursor cursor = queryCalendar(
                new String[]{
                        "_id",
                        ACCOUNT_TYPE,
                        ACCOUNT_NAME,
                        "title",
                        "eventLocation",
                        "description",
                        "eventTimezone",
                        "rrule",
                        "hasAlarm",
                        "dtstart",
                        "dtend",
                        "calendar_id"
                },
                null,
                "events",
                context
        );
        // A null cursor, which queryCalendar returns when neither provider answers, counts as no
        // events.
        if (cursor != null && cursor.getCount() > 0) {
            hasCalendarEvents = true;
        }
        if (cursor != null) {
            cursor.close();
        }

        return hasCalendarEvents;
    }

    /**
     * Runs on the worker thread started by startInsertThread and needs folderName set first. It
     * builds one twelve-field record per media file and inserts it unless a non-first run finds
     * the same path and destination already recorded. It ends by posting to the handler and
     * dismissing the progress dialog.
     */
    private void insertFiles(String mediaType) {
        Cursor imageCursor = null, videoCursor = null;
        int totdupimages = 0;
        String destFolder = "";
        String bucketName = "";
        String filePath = "";
        String tempId = "";
        String fileName = "";
        String mimeType = "";
        String fileSize = "0";
        String checksum = "";
        String fileRotation = "0";
        String dtime = "";
        String isPhoto = "1";
        // Stored with every record as the uploading user name, empty when the preference is
        // absent.
        String userNameEmailId = AppPreferences.getPreferences().getString(
                "username", ""
        );
        boolean isFirstUpload = true;
        ArrayList<String> fileList;

        if (mediaType.equals("photo")) {
            // Example: with folderName "ModelX_acct" photos are placed under
            // "/ModelX_acct/Photos".
            destFolder = "/" + folderName + "/Photos";
        } else if (mediaType.equals("video")) {
            destFolder = "/" + folderName + "/Videos";
        }
        try {
            // A run counts as the first when no record matches "0"; if the lookup throws,
            // isFirstUpload stays true and every stored upload record is deleted below.
            isFirstUpload = Utility.getRecordCountByPath(activity.getApplicationContext(), "0") <= 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (isFirstUpload) {
            Utility.deleteAllUploadRecords(activity.getApplicationContext());
        }

        try {
            try {

                // A photo run also collects videos when backupVideos is set, so one "photo" thread
                // covers both media types.
                if (mediaType.equals("photo")) {// for photos
                    imageCursor = queryPhotos();

                    if (backupVideos) {// for videos
                        videoCursor = queryVideos();
                    }
                } else if (mediaType.equals("video")) {
                    videoCursor = queryVideos();
                }

                // The cursor must be non-null, non-empty and positioned on its first row before
                // the do-while loop reads the current row.
                if (imageCursor != null && imageCursor.getCount() > 0 && imageCursor.moveToFirst()) {
                    photoCount = imageCursor.getCount();
                    int bucketColumn, bucketIdColumn, dataColumn, idColumn;
                    // Column indexes follow mediaType, so each name is resolved against the
                    // matching MediaStore table.
                    if (mediaType.equals("photo")) {
                        bucketColumn = imageCursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
                        bucketIdColumn = imageCursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
                        dataColumn = imageCursor.getColumnIndex(MediaStore.Images.Media.DATA);
                        idColumn = imageCursor.getColumnIndex(MediaStore.Images.Media._ID);
                    } else {
                        bucketColumn = imageCursor.getColumnIndex(MediaStore.Video.Media.BUCKET_DISPLAY_NAME);
                        bucketIdColumn = imageCursor.getColumnIndex(MediaStore.Video.Media.BUCKET_ID);
                        dataColumn = imageCursor.getColumnIndex(MediaStore.Video.Media.DATA);
                        idColumn = imageCursor.getColumnIndex(MediaStore.Video.Media._ID);
                    }

                    do {
                        // a row that fails (no path, unreadable file) is skipped
                        try {

                        // Get the field values
                        bucketName = imageCursor.getString(bucketColumn);
                        imageCursor.getString(bucketIdColumn);
                        filePath = imageCursor.getString(dataColumn);
                        tempId = imageCursor.getString(idColumn);

                        // Any file under a DCIM directory is grouped into the "Camera" bucket
                        // whatever its MediaStore bucket name.
                        if (filePath.indexOf("/DCIM/") != -1) {
                            bucketName = "Camera";
                        }
                        Uri fileUri = Uri.fromFile(
                                new File(
                                        filePath
                                )
                        );
                        // The file name is the text after the last slash; a path without a slash
                        // yields the whole path.
                        fileName = filePath.substring(
                                filePath.lastIndexOf("/") + 1
                        );

                        mimeType = Utility.getMimeTypeFromPath(fileName);

                        fileSize = Utility.getFileLengthString(filePath);
                        // requireActivity throws once the fragment is detached, and the per-row
                        // catch then skips that row.
                        checksum = ThumbnailChecksum.computeChecksum(requireActivity().getApplicationContext(), filePath, tempId,
                                Utility.getMimeTypeFromPath(filePath));
                        fileRotation = "" + Utility.getImageRotation(activity.getApplicationContext(), fileUri);
                        dtime = Utility.formatCurrentDate("yyyy-MM-dd");

                        // Example: destFolder "/ModelX_acct/Photos" and bucket "Camera" give
                        // "/ModelX_acct/Photos/Camera".
                        if (destFolder.endsWith("/")) {
                            bucketName = destFolder + bucketName;
                        } else {
                            bucketName = destFolder + "/" + bucketName;
                        }

                        isPhoto = "" + 0;
                        // The flag is "0" for any MIME type containing "image" and "1" otherwise;
                        // insertUploadRecord inverts it for the isphoto column.
                        if (mimeType.indexOf("image") != -1) {
                            // is photo
                            //if photo set to zero
                            isPhoto = "" + 0;

                        } else {
                            isPhoto = "" + 1;
                        }

                        // The order of the twelve entries must match the indexes
                        // insertUploadRecord binds: name, path, destination, rotation, size,
                        // upload status "0", date, backup-all "1", media flag, checksum, user
                        // name, auto-upload "0".
                        fileList = new ArrayList<>();
                        fileList.add(fileName);
                        fileList.add(filePath);
                        fileList.add(bucketName);
                        fileList.add(fileRotation);
                        fileList.add(fileSize);
                        fileList.add("0");
                        fileList.add(dtime);
                        fileList.add("1");
                        fileList.add(isPhoto);
                        fileList.add(checksum);
                        fileList.add(userNameEmailId);
                        fileList.add("0");

                        //Insert values to DB
                        if (isFirstUpload) {
                            // totdupimages counts rows actually handed to insertUploadRecord, not
                            // duplicates skipped.
                            totdupimages++;
                            insertUploadRecord(fileList);
                        } else if (!com.dordero.android.ibackup.activity.util.Utility.checkUploadFileExists(activity.getApplicationContext(), filePath, "0", bucketName)) {
                            totdupimages++;
                            insertUploadRecord(fileList);
                        }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } while (imageCursor.moveToNext());
                }

                // Videos are processed only when backupVideos is set, even if the cursor was
                // opened for a "video" run.
                if (backupVideos) {
                    if (videoCursor != null && videoCursor.getCount() > 0 && videoCursor.moveToFirst()) {
                        videoCount = videoCursor.getCount();

                        int
                                bucketColumn = videoCursor.getColumnIndex(MediaStore.Video.Media.BUCKET_DISPLAY_NAME),
                                bucketIdColumn = videoCursor.getColumnIndex(MediaStore.Video.Media.BUCKET_ID),
                                dataColumn = videoCursor.getColumnIndex(MediaStore.Video.Media.DATA),
                                idColumn = videoCursor.getColumnIndex(MediaStore.Video.Media._ID);

                        do {
                            try {
                            // Get the field values
                            bucketName = videoCursor.getString(bucketColumn);
                            videoCursor.getString(bucketIdColumn);
                            filePath = videoCursor.getString(dataColumn);
                            tempId = videoCursor.getString(idColumn);

                            if (filePath.indexOf("/DCIM/") != -1) {
                                bucketName = "Camera";
                            }
                            Uri fileUri = Uri.fromFile(new File(filePath));
                            fileName = filePath.substring(filePath.lastIndexOf("/") + 1);

                            mimeType = Utility.getMimeTypeFromPath(fileName);
                            fileSize = Utility.getFileLengthString(filePath);

                            fileRotation = "" + Utility.getImageRotation(activity.getApplicationContext(), fileUri);
                            dtime = Utility.formatCurrentDate("yyyy-MM-dd");
                            // Resetting destFolder here puts videos under "/<folder>/Videos" even
                            // when the run began as a photo run with a Photos destination.
                            destFolder = "/" + folderName + "/Videos";

                            checksum = ThumbnailChecksum.computeChecksum(requireActivity().getApplicationContext(), filePath, tempId,
                                    Utility.getMimeTypeFromPath(filePath));
                            if (destFolder.endsWith("/")) {
                                bucketName = destFolder + bucketName;
                            } else {
                                bucketName = destFolder + "/" + bucketName;
                            }

                            isPhoto = "" + 0;
                            if (mimeType.indexOf("image") != -1) {
                                // is photo
                                //if photo set to zero
                                isPhoto = 0 + "";

                            } else {
                                isPhoto = 1 + "";
                            }

                            fileList = new ArrayList<>();
                            fileList.add(fileName);
                            fileList.add(filePath);
                            fileList.add(bucketName);
                            fileList.add(fileRotation);
                            fileList.add(fileSize);
                            fileList.add("0");
                            fileList.add(dtime);
                            fileList.add("1");
                            fileList.add(isPhoto);
                            fileList.add(checksum);
                            fileList.add(userNameEmailId);
                            fileList.add("0");
                            if (isFirstUpload) {
                                totdupimages++;
                                insertUploadRecord(fileList);
                            } else if (!com.dordero.android.ibackup.activity.util.Utility.checkUploadFileExists(activity.getApplicationContext(), filePath, "0", bucketName)) {
                                totdupimages++;
                                insertUploadRecord(fileList);
                            }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } while (videoCursor.moveToNext());
                    }
                }

                if (imageCursor != null) {
                    imageCursor.close();
                }
            } finally {
                if (imageCursor != null) {
                    imageCursor.close();
                }
                if (videoCursor != null) {
                    videoCursor.close();
                }

                // Commits every insert made in this run as one transaction, then nulls the shared
                // fields so the next run opens a fresh database; when nothing was inserted the
                // helper is null and the resulting exception is swallowed.
                try {
                    insertHelper.close();
                    database.setTransactionSuccessful();
                    database.endTransaction();
                    database.close();
                    insertHelper = null;
                    dbHelper = null;
                    database = null;
                } catch (Exception ignored) {
                }
            }
        } catch (Exception ignored) {
        }

        // The inserted-row count rides in msg.obj, but the handler decides its toasts from
        // photoCount and videoCount alone.
        Message msg = new Message();
        msg.obj = totdupimages;
        handler.sendMessage(msg);
        dismissProgressDialog();
    }

    /**
     * Queries the legacy calendar provider first and falls back to the
     * com.android.calendar provider when the first query yields no cursor.
     */
    private static Cursor queryCalendar(String[] projection, String selection, String tableName, Context context) {
        Cursor cursor = null;
        String calendarUriStr = null;
        Uri calendarUri = null;
        try {
            calendarUriStr = "content://calendar/" + tableName;
            calendarUri = Uri.parse(calendarUriStr);
            cursor = context.getContentResolver().query(calendarUri, projection, selection, null, null);
        } catch (IllegalArgumentException e) {
        }

        if (cursor == null) {
            try {
                calendarUriStr = "content://com.android.calendar/" + tableName;
                calendarUri = Uri.parse(calendarUriStr);
                cursor = context.getContentResolver().query(calendarUri, projection, selection, null, null);
            } catch (IllegalArgumentException e) {
            }

        }
        return cursor;
    }

    /**
     * Returns a cursor over external-storage videos with id, bucket id, file path and bucket name,
     * or null when the query throws or yields nothing.
     */
    private Cursor queryVideos() {
        Cursor videoCursor = null;
        try {
            String[] videoProjection = {
                    MediaStore.Video.Media._ID,
                    MediaStore.Video.Media.BUCKET_ID,
                    MediaStore.Video.Media.DATA,
                    MediaStore.Video.Media.BUCKET_DISPLAY_NAME
            };
            Uri videoContent = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

            videoCursor = activity.getContentResolver()
                    .query(videoContent, videoProjection, "", null, "");

        } catch (Exception e) {
        }
        return videoCursor;
    }

    /**
     * Same as queryVideos but over the external images table; the caller owns and must close the
     * cursor.
     */
    private Cursor queryPhotos() {
        Cursor imageCursor = null;
        try {
            String[] imageProjection = {
                    MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.BUCKET_ID,
                    MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.BUCKET_DISPLAY_NAME
            };
            Uri imageContent = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

            imageCursor = activity.getContentResolver()
                    .query(imageContent, imageProjection, "", null, "");


        } catch (Exception e) {
        }
        return imageCursor;
    }

    /**
     * Persists the auto-upload choice under "Autocameraupload" in the preference file named by
     * Utility; commit writes synchronously before returning.
     */
    private void saveAutoUploadSetting(boolean value) {
        SharedPreferences iBigBoss = requireActivity().
                getSharedPreferences(
                        Utility.getPreferenceName(requireActivity().getApplicationContext()), Context.MODE_PRIVATE
                );
        SharedPreferences.Editor editor = iBigBoss.edit();

        editor.putBoolean("Autocameraupload", value);

        editor.commit();
    }

    /**
     * Shows the progress dialog with request code 1 and runs insertFiles on a new thread named
     * "insertdata"; insertFiles dismisses the dialog when it finishes.
     */
    public void startInsertThread(final String type) {
        showProgressDialog(1);
        Runnable runInsert = new Runnable() {

            public void run() {
                insertFiles(type);
            }
        };

        try {
            insertThread = new Thread(runInsert, "insertdata");
            insertThread.start();
        } catch (Exception ignored) {
        }
    }

    /**
     * Called by the backup button only when at least one contact exists.
     */
    protected void onContactsBackup() {
        //---------DO NOT DELETE-----------------
    }

    /**
     * Called by the backup button only when at least one calendar event exists.
     */
    protected void onCalendarBackup() {
        //-----------DO NOT DELETE--------------
    }

    /**
     * Binds one record from insertFiles into "uploadinfo", opening the database, starting the
     * transaction and building the insert helper on the first call of a run. Any exception during
     * binding or insertion drops that record silently.
     */
    public void insertUploadRecord(ArrayList<String> record) {
        try {
            if (insertHelper == null) {
                if(dbHelper==null) {
                    dbHelper = new ShortcutDatabase(activity.getApplicationContext(), 48);
                    dbHelper.getWritableDatabase();
                }
                if(database==null) {
                    database = dbHelper.getWritableDatabase();
                }
                // The transaction opened here stays open across all records of a run and is
                // committed and ended only by insertFiles' finally block.
                database.beginTransaction();
                insertHelper = new DatabaseUtils.InsertHelper(database, "uploadinfo");
            }
            insertHelper.prepareForInsert();

            // Indexes 0 to 11 must follow the order in which insertFiles fills the record list.
            insertHelper.bind(insertHelper.getColumnIndex("uploadfilename"), record.get(0).toString());
            insertHelper.bind(insertHelper.getColumnIndex("uploadfilepath"), record.get(1).toString());
            insertHelper.bind(insertHelper.getColumnIndex("uploaddestpath"), record.get(2).toString());
            insertHelper.bind(insertHelper.getColumnIndex("uploadfileornt"), record.get(3).toString());
            insertHelper.bind(insertHelper.getColumnIndex("uploadfilesize"), record.get(4).toString());

            //uploadstatus
            insertHelper.bind(insertHelper.getColumnIndex("uploadstatus"), record.get(5).toString());

            //uploaddatetime
            insertHelper.bind(insertHelper.getColumnIndex("uploaddatetime"), record.get(6).toString());

            //isbackupall
            insertHelper.bind(insertHelper.getColumnIndex("isbackupall"), record.get(7).toString());

            // Index 8 holds the media flag from insertFiles, "0" for images; the isphoto column
            // then gets the inverse, so an image row stores isphoto "1".
            insertHelper.bind(insertHelper.getColumnIndex("uploadfilemime"), record.get(8).toString());

            insertHelper.bind(insertHelper.getColumnIndex("uploadfilemd5"), record.get(9).toString());

            insertHelper.bind(insertHelper.getColumnIndex("uploadusername"), record.get(10).toString());

            // auto upload
            insertHelper.bind(insertHelper.getColumnIndex("uploadautoupload"), record.get(11).toString());


            //set is photo
            if (record.get(8).toString().equals("0")) {
                insertHelper.bind(insertHelper.getColumnIndex("isphoto"), "1");
            } else {
                insertHelper.bind(insertHelper.getColumnIndex("isphoto"), "0");
            }

            insertHelper.execute();
        } catch (Exception e) {
        } finally {
            insertHelper.close();
        }
    }



    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    /**
     * Looks up the dialog by the "dialog" tag used in showProgressDialog; a missing dialog or any
     * exception leaves nothing to dismiss.
     */
    public void dismissProgressDialog() {
        try {
            DialogFragment fragProgress =
                    (DialogFragment) getParentFragmentManager().findFragmentByTag("dialog");
            if (fragProgress != null) {
                fragProgress.dismiss();
            }
        } catch (Exception e) {


        }
    }

    void showProgressDialog(int requestCode) {


        // DialogFragment.show() will take care of adding the fragment
        // in a transaction do we don't need to call <pre>commit()</pre>

        FragmentTransaction ft = getParentFragmentManager().beginTransaction();
        // Removes an earlier fragment whose tag is the request code, e.g. "1", before the new
        // dialog is added in the same transaction.
        Fragment prev = getParentFragmentManager().findFragmentByTag(String.valueOf(requestCode));
        if (prev != null) {
            ft.remove(prev);
        }

        // The dialog receives this fragment and the request code so it can refer back to its
        // caller.
        progressDialog = new ActionDialogFragment(this, requestCode);
        progressDialog.show(ft, "dialog");
    }




    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Locks the screen to sensor landscape while this fragment is shown; the backup button
        // later switches to full sensor.
        requireActivity().getRequestedOrientation();
        requireActivity().setRequestedOrientation(
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        );

        rootView = inflater.inflate(
                R.layout.welcome_backupall, container, false
        );
        calendarButtonLayout = (RelativeLayout)
                rootView.findViewById(
                        R.id.layout_CalendarBtn
                );
        backupAllButton = (ImageButton)
                rootView.findViewById(
                        R.id.backupAll_button
                );
        autoUploadButton = (ImageButton)
                rootView.findViewById(
                        R.id.image_autoupload
                );

        // Marks this screen as shown; the flag is cleared again when a backup starts.
        SharedPreferences.Editor editor =
                AppPreferences.getPreferences().edit();
        editor.putBoolean("isbackupallfrag", true);
        editor.apply();

        accountName = Utility.getPhoneState(
                requireActivity().getApplicationContext()
        );
        deviceModel = Build.MODEL;
        // Tapping this layout toggles auto-upload: the grey checkbox means off, the green one
        // means on, and each change is saved at once.
        calendarButtonLayout.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        if (autoUploadEnabled) {
                            autoUploadButton.setImageResource(
                                    R.drawable.checkbox_gry_btn
                            );
                            autoUploadEnabled = false;
                        } else {
                            autoUploadButton.setImageResource(
                                    R.drawable.checkbox_green_btn
                            );
                            autoUploadEnabled = true;
                        }
                        saveAutoUploadSetting(autoUploadEnabled);
                    }
                }
        );

        backupAllButton.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {

                        // Assumes a FileListFragment sits in R.id.id_listfragment;
                        // findFragmentById returns null otherwise and the openFolder call would
                        // throw.
                        FileListFragment file = (FileListFragment)
                                getParentFragmentManager().findFragmentById(
                                        R.id.id_listfragment
                                );
                        // Example: model "ModelX" and account "acct" give "ModelX_acct", opened as
                        // "/ModelX_acct"; it must be set here because insertFiles builds its
                        // destination paths from it.
                        folderName = deviceModel + "_" + accountName;
                        file.openFolder(
                                folderName, "/" + folderName
                        );

                        BrandingFragment branding = new BrandingFragment();
                        FragmentTransaction
                                fragmentTransaction = getParentFragmentManager().beginTransaction();
                        fragmentTransaction.replace(
                                R.id.id_detailfragment, branding
                        ).addToBackStack(
                                null
                        ).commit();

                        requireActivity()
                                .setRequestedOrientation(
                                        ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
                                );

                        // Requires the host activity to have a framework action bar, since
                        // getActionBar returns null otherwise.
                        requireActivity()
                                .getActionBar()
                                .setTitle("My Device Backup");

                        // Non-short-circuit OR over unboxed flags; the preferences are written
                        // when any category is enabled.
                        if (backupPhotos | backupCalendar | backupContacts | backupVideos) {
                            SharedPreferences.Editor editor = AppPreferences.getPreferences()
                                    .edit();
                            editor.putBoolean("isbackup", true);
                            editor.putBoolean("isbackupallfrag", false);
                            editor.putBoolean("backupallinitiated", true);
                            editor.commit();
                        }

                        // Only the photo thread is started here; videos join that run inside
                        // insertFiles when backupVideos is set.
                        if (backupPhotos) {
                            startInsertThread("photo");
                        }

                        if (backupCalendar) {
                            // Runs the provider query on the UI thread and calls the hook only
                            // when at least one event row exists.
                            if (hasCalendarEvents(activity.getApplicationContext())) {

                                onCalendarBackup();
                            } else {
                                Toast.makeText(
                                        activity.getApplicationContext(),
                                        "No Calendar Events found",
                                        Toast.LENGTH_SHORT
                                ).show();
                            }
                        }

                        if (backupContacts) {
                            // Same pattern for contacts: an empty address book shows a toast
                            // instead of calling the hook.
                            if (hasContacts(activity.getApplicationContext())) {

                                onContactsBackup();
                            } else {
                                Utility.showShortToast(
                                        activity.getApplicationContext(),
                                        "Address book is empty"
                                );
                            }
                        }
                    }
                }
        );

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
