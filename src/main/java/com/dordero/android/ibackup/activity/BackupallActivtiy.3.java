package com.dordero.android.ibackup.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import com.dordero.android.ibackup.activity.upload.OtherFilesUploadActivity;

import androidx.core.app.ActivityCompat;
import androidx.loader.app.LoaderManager;
import app.backup.AppPreferences;
import app.backup.BackupAllAdapter;
import app.backup.BackupManager;
import app.backup.PermissionBaseActivity;
import app.backup.TokenFetchTask;
import app.backup.Utility;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * This screen lets the user pick backup categories. The NewApi lint check is suppressed for the
 * whole class.
 */
@SuppressLint("NewApi")
public class BackupallActivtiy extends PermissionBaseActivity implements
        LoaderManager.LoaderCallbacks<Cursor>, TokenFetchTask.ResultListener {

    /**
     * These static fields belong to the class, not to one screen instance. They outlive this
     * activity and are shared by every instance.
     */
    public static ArrayList<String> backupFolders = new ArrayList<>();
    /**
     * This holds the same value last passed to BackupManager.setBackupState here: 3 after a select
     * and 4 after a deselect.
     */
    public static int currentState;
    public static boolean backupAllEnabled = true;
    public static int selectedCount = 0;
    public static boolean isBackupInProgress = false;
    ListView listView;
    Button selectAllButton;
    ArrayList<String> backupNames;
    boolean allSelected = false;
    BackupAllAdapter adapter;
    TypeIdReceiver checkedItemReceiver;
    int selectionIndex;
    TextView countLabel, fileCountText;
    CheckBox selectAllCheckBox;
    ImageView checkBoxImage;
    private String[] activeTypes;
    private ArrayList<String> filePaths;
    private TextView dialogText;
    private Dialog permissionDialog;
    private TextView quotaWarningView;
    int failedCount;
    boolean clearOnDeselect;
    ScheduleReceiver scheduleReceiver;
    final AdapterView.OnItemClickListener itemClickListener;

    /**
     * This holds the permissions from the last request. It may be null, and then no request was
     * made.
     */
    private String[] pendingPermissions2;

    private void toggleCategory(View convertView, String categoryName) {
        // Each child is assigned in turn, so the loop ends on the last one. With no children,
        // convertView stays null and fileCountText keeps the view set by an earlier call.
        if (convertView == null) {
            // No row given: fall back to the last child of the list
            int size = listView.getChildCount();
            for (int i = 0; i < size; i++) {
                try {
                    convertView = listView.getChildAt(i);
                } catch (Exception e) {
                }

            }
        }
        if (convertView != null) {
            fileCountText = (TextView) convertView.findViewById(R.id.waitingTextview);
        }
        new OtherFilesScanTask(this, categoryName);

        // A hidden checkbox counts as unchecked, so tapping a row whose checkbox is not shown
        // always takes the select path, even if the box is still ticked.
        if (!(selectAllCheckBox.isChecked() && selectAllCheckBox.getVisibility() == View.VISIBLE)) {

            selectAllCheckBox.setChecked(true);
            selectedCount++;

            adapter.selection.select(Utility.getTypeId(categoryName),
                    categoryName);
            currentState = 3;
            BackupManager.setBackupState(3);

            // Any exception while reading or counting the other files falls to the catch below,
            // which shows the "all" label with the files-selected suffix instead of a number.
            try {
                String countOtherFilesString = getApplicationContext()
                        .getSharedPreferences(Utility.getPreferencesName(getApplicationContext()), MODE_PRIVATE)
                        .getString("otherfilescountnotprotected", null);

                // With no stored count, the number comes from the current other-files list. A
                // stored "0" is split into up to date (files exist) and no files.
                if (countOtherFilesString == null) {
                    countOtherFilesString =
                            BackupManager.getOtherFiles(getApplicationContext()).size() + "";

                    BackupManager.setCategoryStatus("OtherFiles",
                            countOtherFilesString
                                    + getResources().getString(R.string.files_selected));

                } else {
                    if (countOtherFilesString.equalsIgnoreCase("0")) {

                        if (BackupManager.getOtherFiles(getApplicationContext()).size() > 0) {
                            BackupManager.setCategoryStatus("OtherFiles", getResources()
                                    .getString(R.string.OTHERFILES_UPTODATE));
                            fileCountText.setText(R.string.OTHERFILES_UPTODATE);

                        } else {
                            BackupManager.setCategoryStatus("OtherFiles",
                                    getResources().getString(R.string.no_files));
                            fileCountText.setText(R.string.no_files);
                        }

                    } else {

                        BackupManager.setCategoryStatus("OtherFiles",
                                countOtherFilesString + getResources()
                                        .getString(R.string.files_selected));
                        fileCountText.setText(countOtherFilesString + getResources()
                                .getString(R.string.files_selected));
                    }
                }

            } catch (Exception e) {
                String allSelected = getResources().getString(R.string.all);
                BackupManager.setCategoryStatus("OtherFiles",
                        allSelected + getResources().getString(R.string.files_selected));
                fileCountText.setText(allSelected
                        + getResources().getString(R.string.files_selected));
            }

            BackupManager.setOtherFilePaths(filePaths);
            selectAllCheckBox.setEnabled(true);
            checkBoxImage.setEnabled(true);
            selectAllCheckBox.setVisibility(View.VISIBLE);
            selectAllCheckBox.setChecked(true);
            updateSelectionButtons();
            fileCountText.setVisibility(View.VISIBLE);

        } else {

            SharedPreferences preferences = AppPreferences.getPreferences();
            SharedPreferences.Editor editor = preferences.edit();
            // Dropping this key stops restorePendingSelections, which reads the same preferences,
            // from selecting OtherFiles again after the user cleared it.
            if (preferences.contains("typeID_OtherFiles")) {
                editor.remove("typeID_OtherFiles");
            }
            editor.apply();
            selectAllCheckBox.setChecked(false);
            // selectedCount mirrors the increment in the select branch, so it stays in step only
            // if each select is paired with one deselect.
            selectedCount--;

            adapter.selection.deselect(Utility.getTypeId(categoryName));
            updateSelectionButtons();

            BackupManager.updateCategoryFlags(getApplicationContext(), "3", "3");
            BackupManager.resetOtherFilesUpload();
            BackupManager.resetOtherFilesState();

            fileCountText.setText("");
            fileCountText.setVisibility(View.VISIBLE);

            selectionIndex = 0;
            int size = filePaths.size();
            // Both branches end in state 4. Only the first one empties filePaths, and it resets
            // clearOnDeselect so the list is cleared just once per arming. The other branch sets
            // upload mode 2 instead.
            if (clearOnDeselect) {
                filePaths.clear();
                currentState = 4;
                BackupManager.setBackupState(4);
                size = filePaths.size();
                clearOnDeselect = false;
            } else {
                BackupManager.setUploadMode(2);
                currentState = 4;
                BackupManager.setBackupState(4);
            }

            OtherFilesUploadActivity.resetUploadState();

        }

        // Eight selected categories count as everything selected, so the button turns into
        // "deselect all".
        if (adapter.selection.count() == 8) {
            allSelected = true;
            selectAllButton.setText(R.string.restore_deselect_all);
        } else {
            allSelected = false;
            selectAllButton.setText(R.string.restore_select_all);
        }
        updateSelectionButtons();
        adapter.notifyDataSetChanged();
    }

    /**
     * This rebuilds the selection and selectedCount from stored preferences and restrictionsMap,
     * then sets each selected category's status text from stored or freshly counted values.
     */
    private void refreshSelectionState(HashMap<Integer, String> restrictionsMap) {
        selectedCount = 0;
        Set<String> backupSet = new HashSet<>();
        SharedPreferences pref = AppPreferences.getPreferences();
        // The set from getStringSet is copied into a new HashSet because the instance
        // SharedPreferences returns must not be modified.
        backupSet.addAll(pref.getStringSet("backupAllSet", new HashSet<String>()));

        // Ids 0 through 8 are walked, so backupNames needs at least nine entries. An id stored in
        // backupAllSet is only counted and is not re-added to the adapter. Any other id is
        // selected only when restrictionsMap has it as a key.
        for (int m = 0; m < 9; m++) {
            if (!backupSet.contains(m + "")) {
                if (restrictionsMap.containsKey(m)) {

                    adapter.selection.select(m + "", backupNames.get(m));
                    selectedCount++;
                }
            } else {
                selectedCount++;
            }

            updateSelectionButtons();
        }

        // When restrictionsMap is empty, neither branch runs, so allSelected and the button text
        // keep their earlier values even if eight ids were counted.
        if (selectedCount == 8 || restrictionsMap.size() <= 0) {
            if (selectedCount == 8 && restrictionsMap.size() > 0) {
                allSelected = true;
                selectAllButton.setText(R.string.restore_deselect_all);
            }
        } else {
            allSelected = false;
            selectAllButton.setText(R.string.restore_select_all);
        }

        // While auto upload is waiting, Photos and Videos are taken out of the selection, so the
        // count blocks below for "4" and "5" are skipped. selectedCount still includes them.
        if (BackupManager.getAutoUploadStatus().equalsIgnoreCase(getResources().getString(R.string.Waiting_ForAutoUpload))) {
            adapter.selection.deselect(Utility.getTypeId("Photos"));
        }

        if (BackupManager.getAutoUploadStatus().equalsIgnoreCase(getResources().getString(R.string.Waiting_ForAutoUpload))) {
            adapter.selection.deselect(Utility.getTypeId("Videos"));
        }

        // A stored count that is not a number makes parseInt throw. That jumps to the outer catch
        // and skips the categories checked after it, while finally still refreshes the buttons and
        // the list.
        try {

            if (adapter.selection.isSelected("4")) {

                String countPhotosString = getApplicationContext()
                        .getSharedPreferences(Utility.getPreferencesName(getApplicationContext()), MODE_PRIVATE)
                        .getString("photoscountnotprotected", null);

                if (countPhotosString == null) {

                    Cursor cursor = BackupManager.getPhotosCursor(getApplicationContext());

                    int photoCount = 0;

                    if (cursor != null) {
                        photoCount = cursor.getCount();
                        cursor.close();
                    }
                    BackupManager.setCategoryStatus("Photos", photoCount + getResources()
                            .getString(R.string.photos_selected));
                    countPhotosString = photoCount + "";
                } else {
                    // This inner catch keeps a failing cursor lookup in the "0" branch from
                    // aborting the whole refresh. The parseInt calls after it are not covered by
                    // it.
                    try {
                        if (countPhotosString.equalsIgnoreCase("0")) {
                            if (BackupManager.getPhotosCursor(getApplicationContext()).getCount() > 0) {
                                BackupManager.setCategoryStatus("Photos", getResources()
                                        .getString(R.string.PHOTOS_All_UPTODATE));
                            } else {
                                BackupManager.setCategoryStatus("Photos",
                                        getResources().getString(R.string.no_photos));
                            }

                        } else {

                            BackupManager.setCategoryStatus("Photos",
                                    countPhotosString + getResources()
                                            .getString(R.string.photos_selected));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                Utility.savePhotosCount(getApplicationContext(),
                        Integer.parseInt(countPhotosString));
                BackupManager.setPhotosCount(getApplicationContext(),
                        Integer.parseInt(countPhotosString));

            }
            if (adapter.selection.isSelected("5")) {

                String currentVideoCountString = getApplicationContext()
                        .getSharedPreferences(Utility.getPreferencesName(getApplicationContext()), MODE_PRIVATE)
                        .getString("videoscountnotprotected", null);

                if (currentVideoCountString == null) {

                    Cursor videoCursor = BackupManager.getVideosCursor(getApplicationContext());
                    int videoCount = 0;
                    if (videoCursor != null) {
                        videoCount = videoCursor.getCount();
                        videoCursor.close();
                    }
                    BackupManager.setCategoryStatus("Videos", videoCount + getResources()
                            .getString(R.string.photos_selected));
                    currentVideoCountString = videoCount + "";
                } else {
                    if (currentVideoCountString.equalsIgnoreCase("0")) {

                        if (BackupManager.getVideosCursor(getApplicationContext()).getCount() > 0) {
                            BackupManager.setCategoryStatus("Videos", getResources()
                                    .getString(R.string.VIDEO_All_UPTODATE));
                        } else {
                            BackupManager.setCategoryStatus("Videos",
                                    getResources().getString(R.string.NOVIDEO_TOUPLOAD));
                        }
                    } else {
                        BackupManager.setCategoryStatus("Videos",
                                currentVideoCountString + getResources()
                                        .getString(R.string.videos_selected));
                    }

                }
                // Videos are saved the same way as Photos. Music below only updates its status
                // text and saves no count.
                Utility.saveVideosCount(getApplicationContext(),
                        Integer.parseInt(currentVideoCountString));
                BackupManager.setVideosCount(getApplicationContext(),
                        Integer.parseInt(currentVideoCountString));

            }

            if (adapter.selection.isSelected("6")) {
                String countMusicString = getApplicationContext()
                        .getSharedPreferences(Utility.getPreferencesName(getApplicationContext()), MODE_PRIVATE)
                        .getString("musiccountnotprotected", null);
                // With no stored music count, the count comes from BackupManager.getMusicCount,
                // not from a cursor.
                if (countMusicString == null) {
                    int musicCount = BackupManager.getMusicCount(
                            getApplicationContext());
                    BackupManager.setCategoryStatus("Music",
                            musicCount + getResources().getString(R.string.music_files_selected));

                } else {
                    if (countMusicString.equalsIgnoreCase("0")) {
                        if (BackupManager.getMusicCursor(getApplicationContext()).getCount() > 0) {
                            BackupManager.setCategoryStatus("Music", getResources()
                                    .getString(R.string.MUSIC_UPTODATE));
                        } else {
                            BackupManager.setCategoryStatus("Music",
                                    getResources().getString(R.string.NOMUSIC_TOUPLOAD));
                        }
                    } else {

                        BackupManager.setCategoryStatus("Music",
                                countMusicString + getResources()
                                        .getString(R.string.music_files_selected));
                    }

                }
            }

            if (adapter.selection.isSelected("7")) {
                String countOtherFilesString = getApplicationContext()
                        .getSharedPreferences(Utility.getPreferencesName(getApplicationContext()), MODE_PRIVATE)
                        .getString("otherfilescountnotprotected", null);

                // If the other-files list cannot be read, the status falls back to the "all"
                // label, the same as in toggleCategory.
                if (countOtherFilesString == null) {
                    try {
                        countOtherFilesString = BackupManager.getOtherFiles(getApplicationContext()).size() + "";

                        BackupManager.setCategoryStatus("OtherFiles",
                                countOtherFilesString
                                        + getResources().getString(R.string.files_selected));
                    } catch (Exception e) {
                        BackupManager.setCategoryStatus("OtherFiles",
                                getResources().getString(R.string.all)
                                        + getResources().getString(R.string.files_selected));
                    }

                } else {
                    if (countOtherFilesString.equalsIgnoreCase("0")) {
                        try {
                            if (BackupManager.getOtherFiles(getApplicationContext()).size() > 0) {
                                BackupManager.setCategoryStatus("OtherFiles", getResources()
                                        .getString(R.string.OTHERFILES_UPTODATE));
                            } else {
                                BackupManager.setCategoryStatus("OtherFiles",
                                        getResources().getString(R.string.no_files));
                            }
                        } catch (NullPointerException e) {
                            // A missing file list leaves the status unchanged
                        }

                    } else {
                        BackupManager.setCategoryStatus("OtherFiles",
                                countOtherFilesString
                                        + getResources().getString(R.string.files_selected));
                    }

                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            updateSelectionButtons();
            adapter.notifyDataSetChanged();
        }

    }

    /**
     * This always adds a selection. selectedCount rises with each call and is never checked
     * against the adapter's own count.
     */
    private void selectCategory(String categoryName) {
        selectAllCheckBox.setChecked(true);
        selectedCount++;
        adapter.selection.select(Utility.getTypeId(categoryName),
                categoryName);
        updateSelectionButtons();

        // Any name other than "Photos" (ignoring case) is handled as Videos. Unlike
        // refreshSelectionState, this method has no try, so a stored count that is not a number
        // throws to the caller.
        if (categoryName.equalsIgnoreCase("Photos")) {

            String countPhotosString = getApplicationContext()
                    .getSharedPreferences(Utility.getPreferencesName(getApplicationContext()), MODE_PRIVATE)
                    .getString("photoscountnotprotected", null);

            if (countPhotosString == null) {

                Cursor cursor = BackupManager.getPhotosCursor(getApplicationContext());

                int photoCount = 0;

                if (cursor != null) {
                    photoCount = cursor.getCount();
                    cursor.close();
                }
                BackupManager.setCategoryStatus("Photos", photoCount + getResources()
                        .getString(R.string.photos_selected));
                // The row label shows the count, a space and the item name. For example, 12 photos
                // gives "12 " followed by the PHOTOS_lISTITEM text.
                countLabel.setText(
                        photoCount + " " + getResources().getString(R.string.PHOTOS_lISTITEM));
                countPhotosString = photoCount + "";
            } else {
                if (countPhotosString.equalsIgnoreCase("0")) {

                    if (BackupManager.getPhotosCursor(getApplicationContext()).getCount() > 0) {
                        BackupManager.setCategoryStatus("Photos", getResources().getString(R.string.PHOTOS_All_UPTODATE));
                        countLabel.setText(R.string.PHOTOS_All_UPTODATE);
                    } else {
                        BackupManager.setCategoryStatus("Photos", getResources().getString(R.string.no_photos));
                        countLabel.setText(R.string.no_photos);
                    }
                } else {

                    BackupManager.setCategoryStatus("Photos", countPhotosString
                            + getResources().getString(R.string.photos_selected));
                    countLabel.setText(countPhotosString + " "
                            + getResources().getString(R.string.PHOTOS_lISTITEM));
                }

            }
            // The count is saved in two places, Utility and BackupManager. Both receive the same
            // parsed value, so they stay in step.
            Utility.savePhotosCount(getApplicationContext(),
                    Integer.parseInt(countPhotosString));
            BackupManager.setPhotosCount(getApplicationContext(), Integer.parseInt(countPhotosString));
        } else {

            String currentVideoCountString = getApplicationContext()
                    .getSharedPreferences(Utility.getPreferencesName(getApplicationContext()), MODE_PRIVATE)
                    .getString("videoscountnotprotected", null);

            if (currentVideoCountString == null) {

                Cursor videoCursor = BackupManager.getVideosCursor(getApplicationContext());
                int videoCount = 0;
                if (videoCursor != null) {
                    videoCount = videoCursor.getCount();
                    videoCursor.close();
                }
                BackupManager.setCategoryStatus("Videos", videoCount + getResources()
                        .getString(R.string.videos_selected));
                countLabel.setText(
                        videoCount + " " + getResources().getString(R.string.VIDEOS_lISTITEM));
                currentVideoCountString = videoCount + "";
            } else {
                if (currentVideoCountString.equalsIgnoreCase("0")) {

                    if (BackupManager.getVideosCursor(getApplicationContext()).getCount() > 0) {
                        BackupManager.setCategoryStatus("Videos", getResources().getString(R.string.VIDEO_All_UPTODATE));
                        countLabel.setText(R.string.VIDEO_All_UPTODATE);
                    } else {
                        BackupManager.setCategoryStatus("Videos", getResources().getString(R.string.NOVIDEO_TOUPLOAD));
                        countLabel.setText(R.string.NOVIDEO_TOUPLOAD);
                    }
                } else {
                    BackupManager.setCategoryStatus("Videos", currentVideoCountString
                            + getResources().getString(R.string.videos_selected));
                    countLabel.setText(currentVideoCountString + " "
                            + getResources().getString(R.string.VIDEOS_lISTITEM));
                }

            }
            Utility.saveVideosCount(getApplicationContext(),
                    Integer.parseInt(currentVideoCountString));
            BackupManager.setVideosCount(getApplicationContext(), Integer.parseInt(currentVideoCountString));

        }

        countLabel.setVisibility(View.VISIBLE);
        if (adapter.selection.count() == 8) {
            allSelected = true;
            selectAllButton.setText(R.string.restore_deselect_all);
        } else {
            allSelected = false;
            selectAllButton.setText(R.string.restore_select_all);
        }
        updateSelectionButtons();
        adapter.notifyDataSetChanged();
    }

    /**
     * pendingPermissions2 is overwritten even when getMissingPermissions returns null, so it
     * always reflects the latest check. helperNumber is the request code passed back to the
     * permission result callback.
     */
    private void requestPermissionsWithRationale(String[] permissions, int helperNumber) {
        collectMissingPermissions(permissions);
        String[] accessPermissions = getMissingPermissions();
        pendingPermissions2 = accessPermissions;
        if (accessPermissions != null) {
            ActivityCompat.requestPermissions(this, accessPermissions, helperNumber);
        }
    }

    /**
     * This puts back any category ids recorded under the four typeID keys, then clears those keys.
     */
    private void restorePendingSelections() {
        SharedPreferences sharedPrefs = AppPreferences.getPreferences();
        SharedPreferences.Editor editor = sharedPrefs.edit();

        String photoString = sharedPrefs.getString("typeID_Photo", "");

        String videoString = sharedPrefs.getString("typeID_Video", "");

        String musicString = sharedPrefs.getString("typeID_Music", "");

        String othersString = sharedPrefs.getString("typeID_OtherFiles", "");
        // If there is no adapter yet, nothing is restored and the keys are kept for a later call.
        if (adapter != null) {
            adapter.notifyDataSetChanged();

            if (adapter.selection.isSelected(photoString)) {
                adapter.selection.deselect(photoString + "");

            }
            if (adapter.selection.isSelected(videoString)) {
                adapter.selection.deselect(videoString + "");

            }
            if (adapter.selection.isSelected(musicString)) {
                adapter.selection.deselect(musicString + "");

            }
            if (adapter.selection.isSelected(othersString)) {
                adapter.selection.deselect(othersString + "");

            }

            // Each id is deselected above first, so these blocks select it again with its name and
            // reset the status line. For example, if "typeID_Video" is "5" and failedCount is 3,
            // Videos shows 3 plus the videos-selected text. A stored id must parse as an int that
            // indexes backupNames.
            if (!photoString.isEmpty()
                    && !adapter.selection.isSelected(photoString)) {

                BackupManager.setCategoryStatus("Photos", failedCount + getResources()
                        .getString(R.string.photos_selected));
                adapter.selection.select(photoString, backupNames.get(Integer.parseInt(photoString)));

            }

            if (!videoString.isEmpty()
                    && !adapter.selection.isSelected(videoString)) {

                BackupManager.setCategoryStatus("Videos", failedCount + getResources()
                        .getString(R.string.videos_selected));
                adapter.selection.select(videoString, backupNames.get(Integer.parseInt(videoString)));

            }

            if (!musicString.isEmpty() && !adapter
                    .selection.isSelected(musicString)) {

                BackupManager.setCategoryStatus("Music", failedCount + getResources()
                        .getString(R.string.music_files_selected));
                adapter.selection.select(musicString, backupNames.get(Integer.parseInt(musicString)));

            }

            if (!othersString.isEmpty()
                    && !adapter.selection.isSelected(othersString)) {
                adapter.selection.select(othersString, backupNames.get(Integer.parseInt(othersString)));
            }

            // The keys are blanked rather than removed, so each pending selection is applied once
            // and skipped by the isEmpty checks on later calls.
            editor.putString("typeID_Photo", "");
            editor.putString("typeID_Video", "");
            editor.putString("typeID_Music", "");
            editor.putString("typeID_OtherFiles", "");
            editor.apply();

        }

    }

    /**
     * The one shared dialog is reused. Each call replaces its text and its button listener, so
     * only the latest listener is active.
     */
    private void showCalendarPermissionDialog() {
        dialogText.setText(getResources().getString(R.string.permission_deny_rationale) + " Calendar");
        Button button = (Button) permissionDialog.findViewById(R.id.button);
        button.setText("Open Settings");
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the settings screen opens, so it is not left
                // showing behind it.
                permissionDialog.dismiss();
                Utility.openAppSettings(BackupallActivtiy.this);
            }
        });
        permissionDialog.show();
    }

    private void showContactPermissionDialog() {
        dialogText.setText(getResources().getString(R.string.permission_deny_rationale) + " Contact");
        Button button = (Button) permissionDialog.findViewById(R.id.button);
        button.setText("Open Settings");
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                permissionDialog.dismiss();
                Utility.openAppSettings(BackupallActivtiy.this);
            }
        });
        permissionDialog.show();
    }


}
