package com.dordero.android.ibackup.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.dordero.android.ibackup.activity.database.DbFileInfo;
import com.dordero.android.ibackup.activity.interfaces.CommonShareInterface;
import com.dordero.android.ibackup.activity.twitter.TweetTask;
import com.dordero.android.ibackup.activity.twitter.TwitterAuthenticateTask;
import com.dordero.android.ibackup.activity.twitter.TwitterWebviewFragment;
import com.dordero.android.ibackup.activity.util.CopyInterface;
import com.dordero.android.ibackup.activity.util.DownloadProcessInterface;
import com.dordero.android.ibackup.activity.util.ExportDialogFragment;
import com.dordero.android.ibackup.activity.util.FileListAdapter_new;
import com.dordero.android.ibackup.activity.util.GetTokenTask;
import com.dordero.android.ibackup.activity.util.ImageFetcher;
import com.dordero.android.ibackup.activity.util.MoveInterface;
import com.dordero.android.ibackup.activity.util.MultipleDeleteInterFace;
import com.dordero.android.ibackup.activity.util.RenameInterface;
import com.dordero.android.ibackup.activity.util.ShareSettingInterface;
import com.dordero.android.ibackup.activity.util.Utility;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists one remote folder of the drive. The rows come from loader 1, and a bottom bar offers
 * select all, restore, paste and move.
 */
public class FileFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, LoaderManager.LoaderCallbacks<Cursor>, MultipleDeleteInterFace, CopyInterface, RenameInterface, CommonShareInterface, ExportDialogFragment.ExportInterface, TwitterAuthenticateTask.TwitterAuthenticateTaskInterface, TweetTask.TweetTaskInterface, TwitterWebviewFragment.TwitterCallBackInterface, ShareSettingInterface, MoveInterface, DownloadProcessInterface, PagerFragment.UpdateListAdapterInterface, GetTokenTask.GetTokenTaskInterface {

    Context context;
    public FileListAdapter_new fileListAdapterNew;
    ScrollListenerForRecyclerView listener;
    public RecyclerView recyclerView = null;
    public TextView textMiddle;
    public TextView textNoFile;
    public ProgressBar titleProgressBar;
    private View oView = null;
    public TextView filePathView = null;
    public ImageView dummyView = null;
    private DbFileInfo fileDb = null;
    public String strSelectedDrivePath = "";
    public String strSelectedDriveName = "";
    public String strRootPhotoPath = "";
    private String  isFromSearch;
    private TextView countView;

    private String strDeviceID;
    private String strDeviceName;

    private String strSearchRoot;

    private SwipeRefreshLayout swipeView;

    public Boolean isMyPhone;
    public ActionMode oActionMode;
    private boolean isMove;
    public Boolean isphonefolder_selected;
    private Boolean ismyphonefolder_selected;
    private Boolean is_only_files_selected;

    private ImageFetcher tinyImageFetcher;

    public String fullpath_forWelcomeScreen;

    private Boolean isFromSignup;
    private Boolean ShowAutocameraDialog;

    private LinearLayout restore_bottom_layout;
    public LinearLayout cancel_restore_bottom_layout;
    private Button but_restore;
    private Button but_select_all;
    private ImageView img_cancel_restore;
    private int  resfolderCount;
    String welcomeitemname;
    String welcomeitempath;

    public String pathToDisplay;
    public boolean fromBack;
    public ArrayList<String> requiredPermissionList;
    private Boolean hasAndroidPermissions;
    public boolean isPhoneFolder;
    public boolean isMyPhoneFolder;
 private ActionBar actionBar;
    LinearLayoutManager mLayoutManager;
    final HashMap<String, String> map;
    boolean hasPermissions;
    Activity act;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The device ID and model name are used later to recognise this device's own backup. For
        // example, model "Pixel 5" and ID "abc" give "Pixel 5_abc".
        strDeviceID = Utility.getDeviceID(getActivity().getApplicationContext());
        strDeviceName = Build.MODEL;

        oView = inflater.inflate(R.layout.filelist,  container, false);

        fullpath_forWelcomeScreen = strDeviceName + "_" + strDeviceID;
        getActivity().invalidateOptionsMenu();

        // Without extras from the hosting activity's intent, all of these fields keep their
        // defaults.
        Bundle intentObject = getActivity().getIntent().getExtras();
        if(intentObject != null) {
            strSelectedDrivePath = intentObject.getString("drivepath");
            strSelectedDriveName = intentObject.getString("drivename");
            isFromSearch = intentObject.getString("category");
            isFromSignup = intentObject.getBoolean("isFromSignup");
            ShowAutocameraDialog = intentObject.getBoolean("showAutoUploadDailog");
        }
        // The welcome entry keeps the raw name and path before the defaults below are applied, so
        // goToFilesScreen gets exactly what the intent carried.
        if(isFromSearch != null && isFromSearch.equals("welcome")){
         welcomeitemname = strSelectedDriveName;
         welcomeitempath = strSelectedDrivePath;
        }
        // A null or empty path means the root "/". pathToDisplay is only set when a real path was
        // passed in.
        if( strSelectedDrivePath != null && !strSelectedDrivePath.equalsIgnoreCase("")) {
            pathToDisplay = strSelectedDrivePath;
        }else{
            strSelectedDrivePath = "/";
        }
        strSearchRoot = strSelectedDrivePath;

        // After this block the drive name is never null or empty; it falls back to "IBackup".
        if(strSelectedDriveName != null && !strSelectedDriveName.equalsIgnoreCase(""))
        {
        }else {
            strSelectedDriveName = "IBackup";
        }
        strRootPhotoPath = strSelectedDrivePath;

        recyclerView = (RecyclerView) oView.findViewById(R.id.mylistview);
        mLayoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        filePathView = (TextView) oView.findViewById(R.id.filepath);
        filePathView.setSelected(true);
        restore_bottom_layout = (LinearLayout) oView.findViewById(R.id.id_bottom_bar);
        cancel_restore_bottom_layout = (LinearLayout) oView.findViewById(R.id.bottom_progress_bar);

        dummyView  = (ImageView) oView.findViewById(R.id.dummyview);
        dummyView .setVisibility(View.GONE);

        but_restore = (Button)oView.findViewById(R.id.id_restore);
        but_restore.setTransformationMethod(null);

        but_select_all = (Button)oView.findViewById(R.id.id_selectall);
        but_select_all.setTransformationMethod(null);

        img_cancel_restore = (ImageView)oView.findViewById(R.id.id_download_cancel);

        getActivity().getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);

        swipeView = (SwipeRefreshLayout) oView.findViewById(R.id.swipe_container);
        swipeView.setOnRefreshListener(this);
        // The refresh spinner cycles through these four colours in order.
        swipeView.setColorSchemeColors(Color.parseColor("#f05d5a"), Color.parseColor("#ecb24e"),
                Color.parseColor("#0086cb"), Color.parseColor("#a685b4"));


        // The download progress bar is shown only while the download count query returns more than
        // zero.
        if(Utility.getAllFilesForDownload_count(act,"0") > 0) {
            cancel_restore_bottom_layout.setVisibility(View.VISIBLE);
        }else
        {
            cancel_restore_bottom_layout.setVisibility(View.GONE);
        }

        img_cancel_restore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDialog(22);
            }
        });

        but_select_all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // This one button has three roles, chosen by its exact label. "Paste" copies,
                // "Move" moves, and any other label toggles select all. The labels must stay
                // exactly "Paste" and "Move" for these branches to run.
                if(but_select_all.getText().equals("Paste")) {
                     // Pasting is refused when the current folder is a phone folder whose name
                     // matches photos, other files, videos, music or apps, ignoring case.
                     if(isPhoneFolder && (strSelectedDriveName.equalsIgnoreCase("photos") || strSelectedDriveName.equalsIgnoreCase("other files") || strSelectedDriveName.equalsIgnoreCase("videos") || strSelectedDriveName.equalsIgnoreCase("music") || strSelectedDriveName.equalsIgnoreCase("apps"))){
                         Toast.makeText(getActivity().getApplicationContext(),R.string.ERROR_PASTE_DEVICE_FOLDER, Toast.LENGTH_SHORT).show();
                     }else {
                         copy_paste();
                         isMove = false;
                     }
                }
                else if(but_select_all.getText().equals("Move"))
                {
                    if(isPhoneFolder && (strSelectedDriveName.equalsIgnoreCase("photos") || strSelectedDriveName.equalsIgnoreCase("other files") || strSelectedDriveName.equalsIgnoreCase("videos") || strSelectedDriveName.equalsIgnoreCase("music") || strSelectedDriveName.equalsIgnoreCase("apps"))){
                        Toast.makeText(getActivity().getApplicationContext(),R.string.ERROR_PASTE_DEVICE_FOLDER, Toast.LENGTH_SHORT).show();
                    }else {
                        move_paste();
                        isMove = false;
                    }
                }else {
                    Cursor cursor;
                    cursor = fileListAdapterNew.getCursor();

                    // If every item is already in the checked map, the press works as deselect
                    // all. The map is cleared and the folder count reset. findViewById unchecks
                    // only the first checkbox it finds; the rest of the list is redrawn by
                    // notifyDataSetChanged below.
                    if (fileListAdapterNew.getItemCount() == fileListAdapterNew.checkBoxMap.size()) {

                        fileListAdapterNew.checkBoxMap.clear();
                        CheckBox cb = (CheckBox) recyclerView.findViewById(R.id.id_checkBox);
                        cb.setChecked(false);
                        resfolderCount = 0;
                        but_select_all.setText(R.string.restore_select_all);
                    } else {
                        // Walks every row from the first. A row is added to the selection only if
                        // hasPermissions is still true after its checks.
                        if (cursor != null && cursor.getCount() > 0) {
                            cursor.moveToFirst();
                            do {
                                // hasPermissions is reset for each row, so a row denied a
                                // permission does not block later rows.
                                hasPermissions = true;
                                String strfilename = cursor.getString(cursor.getColumnIndex("filename"));
                                String strfiletype = cursor.getString(cursor.getColumnIndex("filetype"));
                                @SuppressWarnings("unused")
                                String strlastmodifieddate = cursor.getString(cursor
                                        .getColumnIndex("lastmodifieddate"));
                                String strthumb = cursor.getString(cursor.getColumnIndex("hasthumbnail"));
                                String fileVersion = cursor.getString(cursor.getColumnIndex("version"));

                                // Joins the path without doubling the slash. "/" and "a.txt" give
                                // "/a.txt", and "/Docs" and "a.txt" give "/Docs/a.txt".
                                final String strFullPath = strSelectedDrivePath.endsWith("/") ? strSelectedDrivePath
                                        + strfilename : strSelectedDrivePath + "/" + strfilename;

                                // isphonefolder_selected is reset for each row.
                                // ismyphonefolder_selected is not reset, so once set it stays true
                                // for the later rows.
                                isphonefolder_selected = false;
                                CheckBox cb = (CheckBox) recyclerView.findViewById(R.id.id_checkBox);
                                try {
                                    fileDb = new DbFileInfo(getActivity().getApplicationContext());
                                    // A row that is itself a phone folder needs the activity's
                                    // runtime permission check from API 23 on. Below 23
                                    // permissions are granted at install, so no check is made.
                                    if (fileDb.isPhoneFolder(strFullPath)) {

                                        if (Build.VERSION.SDK_INT >= 23) {
                                            if (((FileListActivity) act).hasAndroidPermissions()) {
                                                if (fileDb.isMyPhoneFolder(strFullPath)) {
                                                    ismyphonefolder_selected = true;
                                                }
                                                isphonefolder_selected = true;

                                            } else {
                                                hasPermissions = false;
                                            }
                                        } else {
                                            if (fileDb.isMyPhoneFolder(strFullPath)) {
                                                ismyphonefolder_selected = true;
                                            }
                                            isphonefolder_selected = true;
                                        }
                                    } else if (fileDb.isPhoneFolder(strSelectedDrivePath)) {
                                        if(strFullPath.endsWith("Contacts")){
                                            if (Build.VERSION.SDK_INT >= 23) {
                                                // marshmallow
                                                if (hasContactPermissionsForSelectAll()) {
                                                    ismyphonefolder_selected = true;
                                                    isphonefolder_selected = true;
                                                } else {
                                                    hasPermissions = false;
                                                    requiredPermissionList.add(Manifest.permission.READ_CONTACTS);

                                                    requiredPermissionList.add(Manifest.permission.WRITE_CONTACTS);
                                                }

                                            } else {
                                                // pre marshmallow

                                                ismyphonefolder_selected = true;
                                                isphonefolder_selected = true;
                                            }



                                        }else if(strFullPath.endsWith("Calendar")){
                                            if (Build.VERSION.SDK_INT >= 23) {
                                                // marshmallow
                                                if (hasCalendarPermissionsForSelectAll()) {
                                                    ismyphonefolder_selected = true;
                                                    isphonefolder_selected = true;
                                                } else {
                                                    hasPermissions = false;
                                                    requiredPermissionList.add(Manifest.permission.READ_CALENDAR);
                                                    requiredPermissionList.add(Manifest.permission.WRITE_CALENDAR);
                                                }

                                            } else {
                                                // pre marshmallow

                                                ismyphonefolder_selected = true;
                                                isphonefolder_selected = true;
                                            }
                                        }else if(strFullPath.endsWith("Call Logs")){
                                            if (Build.VERSION.SDK_INT >= 23) {
                                                // marshmallow
                                                if (hasCallLogsPermissionsForSelectAll()) {
                                                    ismyphonefolder_selected = true;
                                                    isphonefolder_selected = true;
                                                } else {
                                                    hasPermissions = false;
                                                    requiredPermissionList.add(Manifest.permission.READ_CALL_LOG);
                                                    requiredPermissionList.add(Manifest.permission.WRITE_CALL_LOG);
                                                }
                                            } else {
                                                // pre marshmallow
                                                ismyphonefolder_selected = true;
                                                isphonefolder_selected = true;
                                            }
                                        }else if(strFullPath.endsWith("SMS")){
                                            if (Build.VERSION.SDK_INT >= 23) {
                                                // marshmallow
                                                if (hasSmsPermissionsForSelectAll()) {
                                                    ismyphonefolder_selected = true;
                                                    isphonefolder_selected = true;
                                                } else {
                                                    hasPermissions = false;
                                                    // SMS queues only the read permission, unlike the
                                                    // other groups, which queue both read and write.
                                                    requiredPermissionList.add(Manifest.permission.READ_SMS);
                                                }

                                            } else {
                                                // pre marshmallow
                                                ismyphonefolder_selected = true;
                                                isphonefolder_selected = true;
                                            }
                                        }else if(strFullPath.endsWith("Photos") || strFullPath.endsWith("Videos")|| strFullPath.endsWith("Other Files")|| strFullPath.endsWith("Apps")|| strFullPath.endsWith("Music")){
                                            if (Build.VERSION.SDK_INT >= 23) {
                                                // marshmallow
                                                if (hasStoragePermissionsForSelectAll()) {
                                                    ismyphonefolder_selected = true;
                                                    isphonefolder_selected = true;
                                                } else {
                                                    hasPermissions = false;
                                                    requiredPermissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                                                    requiredPermissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

                                                }

                                            } else {
                                                // pre marshmallow
                                                ismyphonefolder_selected = true;
                                                isphonefolder_selected = true;
                                            }
                                        }
                                    }
                                }catch (Exception e){

                                }


                                // A file type of "0" marks a folder. Folders are counted in
                                // resfolderCount, and any folder clears is_only_files_selected.
                                if (strfiletype.equals("0") && hasPermissions) {
                                    Log.e("filefragment" , "filetype  = folder");

                                    map.put("filetype", "folder");
                                    map.put("filethumb", strthumb);
                                    map.put("filename", strfilename);
                                    map.put("fileversion", fileVersion);

                                    fileListAdapterNew.checkBoxMap.put(strFullPath, map,isphonefolder_selected);


                                    resfolderCount = resfolderCount + 1;
                                    if(is_only_files_selected){
                                        is_only_files_selected = false;
                                    }
                                } else if (hasPermissions) {
                                    map.put("filetype", "file");
                                    map.put("filethumb", strthumb);
                                    map.put("filename", strfilename);
                                    map.put("fileversion", fileVersion);


                                    fileListAdapterNew.checkBoxMap.put(strFullPath, map,isphonefolder_selected);
                                }
                                if(hasPermissions) {
                                    cb.setChecked(true);
                                }
                            } while (cursor.moveToNext());
                        }

                        // All missing permissions are requested together with request code 221. A
                        // permission can appear more than once if several rows lacked it.
                        if (requiredPermissionList.size() > 0) {
                            requestPermissions(requiredPermissionList.toArray(new String[requiredPermissionList.size()]), 221);
                        }
                    }

                    // The label is recomputed from the counts each time. It reads "deselect all"
                    // only when every item is in the checked map.
                    if (fileListAdapterNew.getItemCount() == fileListAdapterNew.checkBoxMap.size()) {
                        but_select_all.setText(R.string.restore_deselect_all);
                    } else {
                        but_select_all.setText(R.string.restore_select_all);
                    }
                    // Invalidating the action mode lets its menu reflect the new selection.
                    if (oActionMode != null)
                        oActionMode.invalidate();


                    fileListAdapterNew.notifyDataSetChanged();
                }
            }
        });

        but_restore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The restore button doubles as "Cancel" for a pending copy or move, again
                    // chosen by its exact label.
                    if(but_restore.getText().equals("Cancel")){
                       handleCasesAfterCopyOrMove();
                 }else {
                        // From API 23 on, a restore runs only if the storage permission check
                        // passes. Otherwise nothing is restored, but the action mode below still
                        // finishes.
                        if (act instanceof FileListActivity) {
                            if (Build.VERSION.SDK_INT >= 23) {
                                // marshmallow
                                if (hasStoragePermissionsForRestore()) {
                                    restoreAllFilesAndFolder();
                                }
                            } else {
                                // pre marshmallow
                                restoreAllFilesAndFolder();
                            }
                        }
                        if (oActionMode != null)
                            oActionMode.finish();
                    }
                }
            });

        actionBar = ((AppCompatActivity)act).getSupportActionBar();

        textMiddle = (TextView) oView.findViewById(R.id.empty);
        textNoFile = (TextView) oView.findViewById(R.id.no_files);
        titleProgressBar = (ProgressBar) oView.findViewById(R.id.title_progress_bar);

        // The loading text and the title progress bar stay visible until the loader delivers rows.
        textMiddle.setText("Loading...");
        textMiddle.setVisibility(View.VISIBLE);
        textNoFile.setVisibility(View.GONE);

        // Arriving from signup opens dialog 1 before the list appears.
        if(isFromSignup){
            showDialog(1);
        }

        titleProgressBar.setVisibility(View.VISIBLE);

        // At the root the path bar is hidden. Anywhere else it shows the raw drive path.
        if (strSelectedDrivePath.equals("/") || strSelectedDrivePath.equals("")) {
            filePathView.setVisibility(View.GONE);
        } else {
            filePathView.setVisibility(View.VISIBLE);
            filePathView.setText(strSelectedDrivePath);
        }

        if(strSelectedDriveName.equals(""))
        {
            actionBar.setTitle(R.string.app_name);
        }else{
            try{
                // A drive name containing this device's ID is this device's backup. If it also
                // contains the model name, it is renamed "My Phone Backup" and isMyPhone is set.
                // In both cases the name then goes through getDriveNameFromDeviceList. If anything
                // throws, the title is left as it was.
                if(strSelectedDriveName.indexOf(strDeviceID) != -1){
                    if(strSelectedDriveName.indexOf(strDeviceName) != -1){
                        strSelectedDriveName = "My Phone Backup";
                        isMyPhone = true;
                    }
                    strSelectedDriveName = getDriveNameFromDeviceList(strSelectedDriveName);
                }
                actionBar.setTitle(strSelectedDriveName);
            }catch(Exception e){

            }
        }



        // The adapter starts with no cursor; loader 1 supplies it once data arrives.
        fileListAdapterNew = new FileListAdapter_new(getActivity(), null, tinyImageFetcher,this);
        recyclerView.setAdapter(fileListAdapterNew);

        // The scroll listener is created only once and reused whenever the view is recreated.
        if (listener == null) {
            listener = new ScrollListenerForRecyclerView();
        }
    recyclerView.setOnScrollListener(listener);


        // The loader belongs to the activity's LoaderManager. initLoader therefore reuses an
        // existing loader 1 instead of starting a new one.
        getActivity().getSupportLoaderManager().initLoader(1, null, this);
        countView = (TextView)oView.findViewById(R.id.id_count);
        countView.setVisibility(View.GONE);
        // Search and shortcut entries point at a file, so the display path drops the last segment.
        // For example, "/Docs/a.txt" becomes "/Docs".
        if(isFromSearch != null && (isFromSearch.equalsIgnoreCase("search")|| isFromSearch.equalsIgnoreCase("shortcut"))){
            pathToDisplay = pathToDisplay.substring(0, pathToDisplay.lastIndexOf("/"));
            goToFilesScreen(strSelectedDriveName, strSelectedDrivePath);
        }
        // The welcome entry opens the remembered item under the title "My Device Backup". The
        // suffix "/My Device Backup" is added to the displayed path only when fromBack is false.
        if(isFromSearch != null && isFromSearch.equalsIgnoreCase("welcome")){
            goToFilesScreen(welcomeitemname, welcomeitempath);
            actionBar.setTitle("My Device Backup");
            if(strSelectedDrivePath.equals("/") || strSelectedDrivePath.equals("")){
                filePathView.setVisibility(View.GONE);
            } else{
                if(!fromBack) {
                    pathToDisplay = pathToDisplay + "/" + "My Device Backup";
                }
                filePathView.setVisibility(View.VISIBLE);
                filePathView.setText(pathToDisplay);
        }
        }
        // The flag is cleared first so this fragment instance asks only once.
        if(ShowAutocameraDialog){
            ShowAutocameraDialog = false;

            SharedPreferences prefs_accId  = getActivity().getSharedPreferences(Utility.getPreferenceNameWithUsername(getActivity().getApplicationContext()), Context.MODE_PRIVATE);
            // The auto-upload prompt, dialog 17, is skipped if the per-account Autocameraupload
            // setting is already on. The "canshowdailog" flag in IBackupPrefFile limits the prompt
            // to one showing. commit writes the flag synchronously, before the dialog appears.
            if(!prefs_accId.getBoolean("Autocameraupload",false)) {
                SharedPreferences prefs_file = getActivity().getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
                if (!prefs_file.getBoolean("canshowdailog", false)) {
                    SharedPreferences.Editor editor = prefs_file.edit();
                    editor.putBoolean("canshowdailog", true);
                    editor.commit();
                    showDialog_forautoUpload(17);
                }
            }
        }
        // A pending refresh request forces one reload. The flag is then cleared so the next
        // creation does not reload again.
        if(Utility.getFilelistRefreshPref(getActivity())){
            refreshListing();
            Utility.setFilelistRefreshPref(getActivity(), false);
        }

        IntentFilter screenStateFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);

        return oView;
    }
}
