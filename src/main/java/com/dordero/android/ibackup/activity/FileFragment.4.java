package com.dordero.android.ibackup.activity;

import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.os.Build;
import android.util.Log;
import android.view.ActionMode;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.dordero.android.ibackup.activity.database.DbFileInfo;
import com.dordero.android.ibackup.activity.interfaces.CommonShareInterface;
import com.dordero.android.ibackup.activity.twitter.TweetTask;
import com.dordero.android.ibackup.activity.twitter.TwitterAuthenticateTask;
import com.dordero.android.ibackup.activity.twitter.TwitterWebviewFragment;
import com.dordero.android.ibackup.activity.util.ArrayListContainer;
import com.dordero.android.ibackup.activity.util.CopyInterface;
import com.dordero.android.ibackup.activity.util.DownloadProcessInterface;
import com.dordero.android.ibackup.activity.util.ExportDialogFragment;
import com.dordero.android.ibackup.activity.util.FileInfo;
import com.dordero.android.ibackup.activity.util.FileListAdapter_new;
import com.dordero.android.ibackup.activity.util.GetTokenTask;
import com.dordero.android.ibackup.activity.util.MD5;
import com.dordero.android.ibackup.activity.util.MoveInterface;
import com.dordero.android.ibackup.activity.util.MultipleDeleteInterFace;
import com.dordero.android.ibackup.activity.util.RenameInterface;
import com.dordero.android.ibackup.activity.util.ShareSettingInterface;
import com.dordero.android.ibackup.activity.util.Utility;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * File list page implementing the callbacks for copy, move, rename, share, export, download and
 * multiple delete. Selecting entries in phone folders is gated behind runtime permissions. Each
 * permission group uses its own request code: 220 storage, 222 contacts, 223 calendar, 224 SMS,
 * 225 call logs, 226 storage for restore, 227 requestAndroidPermissions.
 */
public class FileFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, LoaderManager.LoaderCallbacks<Cursor>, MultipleDeleteInterFace, CopyInterface, RenameInterface, CommonShareInterface, ExportDialogFragment.ExportInterface, TwitterAuthenticateTask.TwitterAuthenticateTaskInterface, TweetTask.TweetTaskInterface, TwitterWebviewFragment.TwitterCallBackInterface, ShareSettingInterface, MoveInterface, DownloadProcessInterface, PagerFragment.UpdateListAdapterInterface, GetTokenTask.GetTokenTaskInterface {
    String fileThumb;
    String fileVersion;
    String filename;
    String filetype;
    String lmd;
    CheckBox checkBox;
    public String strSelectedDrivePath = "";
    public ActionMode oActionMode;
    public Boolean isphonefolder_selected;
    public FileListAdapter_new fileListAdapterNew;
    final HashMap<String, String> map;
    HashMap<String, String> offline_menu_item;
    boolean callOnLongItemClicked;
    private Boolean ismyphonefolder_selected;
    private Boolean is_only_files_selected;
    private Button but_select_all;
    private int resfolderCount;
    String pasteFrom;
    private String[] storagePermissions;
    private String[] contactsPermissions;
    private String[] calendarPermissions;
    private String[] callLogsPermissions;
    private String[] smsPermissions;
    private Boolean hasSmsPermissions;
    private Boolean hasCallLogsPermissions;
    private Dialog dialogForOpenSettings;
    private Boolean hasStoragePermissions;
    private Boolean hasCalendarPermissions;
    private Boolean hasContactPermissions;

    private Boolean neverAskAgainClickedForStorage;
    private Boolean neverAskAgainClickedForSms;
    private Boolean neverAskAgainClickedForCallLogs;
    private Boolean neverAskAgainClickedForContact;
    private Boolean neverAskAgainClickedForCalendar;
    private String[] permissionsRequiredToAsk;
    Activity act;
    private int itemPostion;
    private DbFileInfo fileDb = null;
    private TextView textDialogSettings;
    private String[] requestAndroidPermissions;
    private Boolean neverAskAgainClickedForAndroid;
    private Boolean hasAndroidPermissions;
    private static Boolean isBackPressed = false;
    /**
     * This only checks storage access and never prompts or shows a dialog. It is true only when no
     * storage permission is still missing.
     */
    private boolean hasStoragePermissionsForSelectAll() {
        ((FileListActivity) act).checkPermissions(storagePermissions);
        permissionsRequiredToAsk = ((FileListActivity) act).getRequiredPermissions();
        hasStoragePermissions = permissionsRequiredToAsk == null;
        return hasStoragePermissions;
    }

    /**
     * This follows the same flow as hasStoragePermissions but uses request code 226 instead of
     * 220, so its result can be told apart from an ordinary storage check.
     */
    public boolean hasStoragePermissionsForRestore() {
        ((FileListActivity) act).checkPermissions(storagePermissions);
        permissionsRequiredToAsk = ((FileListActivity) act).getRequiredPermissions();

        if (permissionsRequiredToAsk != null) {
            if (Arrays.asList(permissionsRequiredToAsk).contains("android.permission.READ_EXTERNAL_STORAGE") || Arrays.asList(permissionsRequiredToAsk).contains("android.permission.WRITE_EXTERNAL_STORAGE")) {
                hasStoragePermissions = false;
                if (neverAskAgainClickedForStorage) {
                    showneverAskAgainDialogForStorage();
                } else {
                    requestPermissions(permissionsRequiredToAsk, 226);
                }
            } else {
                requestPermissions(permissionsRequiredToAsk, 226);
            }
        } else {
            hasStoragePermissions = true;
        }

        return hasStoragePermissions;
    }

    /**
     * Returns true only when nothing in storagePermissions is missing. Otherwise it starts a
     * runtime request with code 220, or shows the settings dialog once never-ask-again is
     * recorded, and returns false. A later grant arrives through the permission result, not
     * through this return value.
     */
    public boolean hasStoragePermissions() {
        ((FileListActivity) act).checkPermissions(storagePermissions);
        permissionsRequiredToAsk = ((FileListActivity) act).getRequiredPermissions();

        if (permissionsRequiredToAsk != null) {
            if (Arrays.asList(permissionsRequiredToAsk).contains("android.permission.READ_EXTERNAL_STORAGE") || Arrays.asList(permissionsRequiredToAsk).contains("android.permission.WRITE_EXTERNAL_STORAGE")) {
                hasStoragePermissions = false;
                if (neverAskAgainClickedForStorage) {
                    showneverAskAgainDialogForStorage();
                } else {
                    requestPermissions(permissionsRequiredToAsk, 220);
                }
            } else {
                requestPermissions(permissionsRequiredToAsk, 220);
            }
        } else {
            hasStoragePermissions = true;
        }
        return hasStoragePermissions;
    }

    private void showneverAskAgainDialogForStorage() {
        ArrayList<String> method_steps = new ArrayList<String>();

        if (!method_steps.contains("Storage")) {
            method_steps.add("Storage");
        }

        String str = method_steps.toString();
        // ArrayList.toString gives "[Storage]", and stripping the brackets leaves the bare names.
        // In the other dialogs, for example, "[Sms, Storage]" becomes "Sms, Storage".
        str = str.replace("[", "").replace("]", "");
        textDialogSettings.setText(getResources().getString(R.string.permission_deny_rationale) + " " + str);
        // dialogForOpenSettings and textDialogSettings are shared by every permission group and
        // must be set up before any check can prompt. Each call rewrites the text and the button
        // listener.
        Button but_done = (Button) dialogForOpenSettings.findViewById(R.id.button);
        but_done.setText("Open Settings");
        but_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogForOpenSettings.dismiss();
                // A permission denied with never-ask-again can only be changed from the app's
                // system settings page.
                Utility.startInstalledAppDetailsActivity(act);
            }
        });

        dialogForOpenSettings.show();
    }

    /**
     * The ForSelectAll variants only check and never prompt. Each one overwrites
     * permissionsRequiredToAsk and its own has-flag.
     */
    private boolean hasSmsPermissionsForSelectAll() {
        ((FileListActivity) act).checkPermissions(smsPermissions);
        permissionsRequiredToAsk = ((FileListActivity) act).getRequiredPermissions();
        hasSmsPermissions = permissionsRequiredToAsk == null;
        return hasSmsPermissions;
    }

    private boolean hasCallLogsPermissionsForSelectAll() {
        ((FileListActivity) act).checkPermissions(callLogsPermissions);
        permissionsRequiredToAsk = ((FileListActivity) act).getRequiredPermissions();
        hasCallLogsPermissions = permissionsRequiredToAsk == null;
        return hasCallLogsPermissions;
    }

    private boolean hasCalendarPermissionsForSelectAll() {
        ((FileListActivity) act).checkPermissions(calendarPermissions);
        permissionsRequiredToAsk = ((FileListActivity) act).getRequiredPermissions();
        hasCalendarPermissions = permissionsRequiredToAsk == null;
        return hasCalendarPermissions;
    }

    /**
     * Any missing contacts permission clears the flag and leads to a request with code 222 or to
     * the settings dialog.
     */
    public boolean hasContactPermissions() {
        ((FileListActivity) act).checkPermissions(contactsPermissions);
        permissionsRequiredToAsk = ((FileListActivity) act).getRequiredPermissions();
        if (permissionsRequiredToAsk != null) {
            hasContactPermissions = false;
            if (neverAskAgainClickedForContact) {
                showNeverAskAgainDialogForContact();
            } else {
                requestPermissions(permissionsRequiredToAsk, 222);
            }
        } else {
            hasContactPermissions = true;
        }
        return hasContactPermissions;
    }

    private void showNeverAskAgainDialogForContact() {
        ArrayList<String> method_steps = new ArrayList<String>();

        if (!method_steps.contains("Storage")) {
            method_steps.add("Storage");
        }
        if (!method_steps.contains("Contact")) {
            method_steps.add("Contact");
        }


        String str = method_steps.toString();
        str = str.replace("[", "").replace("]", "");
        textDialogSettings.setText(getResources().getString(R.string.permission_deny_rationale) + " " + str);
        Button but_done = (Button) dialogForOpenSettings.findViewById(R.id.button);
        but_done.setText("Open Settings");
        but_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogForOpenSettings.dismiss();
                Utility.startInstalledAppDetailsActivity(act);
            }
        });

        dialogForOpenSettings.show();
    }

    public boolean hasContactPermissionsForSelectAll() {
        ((FileListActivity) act).checkPermissions(contactsPermissions);

        permissionsRequiredToAsk = ((FileListActivity) act).getRequiredPermissions();
        hasContactPermissions = permissionsRequiredToAsk == null;
        return hasContactPermissions;
    }

    /**
     * Any missing calendar permission clears the flag and leads to a request with code 223 or to
     * the settings dialog.
     */
    public boolean hasCalendarPermissions() {
        ((FileListActivity) act).checkPermissions(calendarPermissions);
        permissionsRequiredToAsk = ((FileListActivity) act).getRequiredPermissions();

        if (permissionsRequiredToAsk != null) {
            hasCalendarPermissions = false;
            if (neverAskAgainClickedForCalendar) {
                showNeverAskAgainDialogForCalendar();
            } else {
                requestPermissions(permissionsRequiredToAsk, 223);
            }
        } else {
            hasCalendarPermissions = true;
        }
        return hasCalendarPermissions;
    }

    private void showNeverAskAgainDialogForCalendar() {
        ArrayList<String> method_steps = new ArrayList<String>();

        if (!method_steps.contains("Calendar")) {
            method_steps.add("Calendar");
        }
        if (!method_steps.contains("Storage")) {
            method_steps.add("Storage");
        }

        String str = method_steps.toString();
        str = str.replace("[", "").replace("]", "");
        textDialogSettings.setText(getResources().getString(R.string.permission_deny_rationale) + " " + str);
        Button but_done = (Button) dialogForOpenSettings.findViewById(R.id.button);
        but_done.setText("Open Settings");
        but_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogForOpenSettings.dismiss();
                Utility.startInstalledAppDetailsActivity(act);
            }
        });

        dialogForOpenSettings.show();
    }

    /**
     * Prompts for smsPermissions with request code 224, or shows the settings dialog once
     * never-ask-again is recorded for SMS.
     */
    public boolean hasSmsPermissions() {
        ((FileListActivity) act).checkPermissions(smsPermissions);
        permissionsRequiredToAsk = ((FileListActivity) act).getRequiredPermissions();

        if (permissionsRequiredToAsk != null) {
            if (Arrays.asList(permissionsRequiredToAsk).contains("android.permission.READ_SMS")) {
                hasSmsPermissions = false;
                if (neverAskAgainClickedForSms) {
                    showneverAskAgainDialogForSms();
                } else {
                    requestPermissions(permissionsRequiredToAsk, 224);
                }
            } else {
                requestPermissions(permissionsRequiredToAsk, 224);
            }
        } else {
            hasSmsPermissions = true;
        }
        return hasSmsPermissions;
    }

    private void showneverAskAgainDialogForSms() {
        ArrayList<String> method_steps = new ArrayList<String>();

        if (!method_steps.contains("Sms")) {
            method_steps.add("Sms");
        }
        if (!method_steps.contains("Storage")) {
            method_steps.add("Storage");
        }

        String str = method_steps.toString();
        str = str.replace("[", "").replace("]", "");
        textDialogSettings.setText(getResources().getString(R.string.permission_deny_rationale) + " " + str);
        Button but_done = (Button) dialogForOpenSettings.findViewById(R.id.button);
        but_done.setText("Open Settings");
        but_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogForOpenSettings.dismiss();
                Utility.startInstalledAppDetailsActivity(act);
            }
        });

        dialogForOpenSettings.show();
    }

    /**
     * Prompts for callLogsPermissions with request code 225, or shows the settings dialog once
     * never-ask-again is recorded for call logs.
     */
    public boolean hasCallLogsPermissions() {
        ((FileListActivity) act).checkPermissions(callLogsPermissions);
        permissionsRequiredToAsk = ((FileListActivity) act).getRequiredPermissions();

        if (permissionsRequiredToAsk != null) {
            if (Arrays.asList(permissionsRequiredToAsk).contains("android.permission.READ_PHONE_STATE")) {
                hasCallLogsPermissions = false;
                if (neverAskAgainClickedForCallLogs) {
                    showneverAskAgainDialogForCallLogs();
                } else {
                    requestPermissions(permissionsRequiredToAsk, 225);
                }
            } else {
                requestPermissions(permissionsRequiredToAsk, 225);
            }
        } else {
            hasCallLogsPermissions = true;
        }
        return hasCallLogsPermissions;
    }

    private void showneverAskAgainDialogForCallLogs() {
        ArrayList<String> method_steps = new ArrayList<String>();

        if (!method_steps.contains("Call Logs")) {
            method_steps.add("Call Logs");
        }
        if (!method_steps.contains("Storage")) {
            method_steps.add("Storage");
        }

        String str = method_steps.toString();
        str = str.replace("[", "").replace("]", "");
        textDialogSettings.setText(getResources().getString(R.string.permission_deny_rationale) + " " + str);
        Button but_done = (Button) dialogForOpenSettings.findViewById(R.id.button);
        but_done.setText("Open Settings");
        but_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogForOpenSettings.dismiss();
                Utility.startInstalledAppDetailsActivity(act);
            }
        });

        dialogForOpenSettings.show();
    }
    /**
     * Handles a long press on a list entry by starting or extending the multi-selection. The
     * item's fields are stored on the fragment first. filetype "0" means a folder, and anything
     * else is treated as a file. pasteFrom must be non-null.
     */
    public void callOnLongItemClick(String filename, String filetype, String lmd, String fileThumb, String fileVersion, CheckBox checkBox) {
        this.filename = filename;
        this.filetype = filetype;
        this.lmd = lmd;
        this.fileThumb = fileThumb;
        this.fileVersion = fileVersion;
        this.checkBox = checkBox;
        // A fresh map is made on each call, shadowing the field, so every checkBoxMap entry owns
        // its own values.
        final HashMap<String, String> map = new HashMap<>();
        this.callOnLongItemClicked = true;

        // While a copy or move paste is pending, long presses select nothing.
        if ((pasteFrom.equalsIgnoreCase("copy")) || (pasteFrom.equalsIgnoreCase("move"))) {

        } else {

            // The item is also always stored with the phone-folder flag set to true on this path.
            if (oActionMode != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // selection mode already active: add the item without a permission check
                String fileFullPath;
                // The path is joined with exactly one slash: "/Photos/" + "a.jpg" and "/Photos" +
                // "a.jpg" both give "/Photos/a.jpg".
                if (strSelectedDrivePath.endsWith("/")) {
                    fileFullPath = strSelectedDrivePath + filename;
                } else {
                    fileFullPath = strSelectedDrivePath + "/" + filename;
                }

                ismyphonefolder_selected = true;
                isphonefolder_selected = true;

                if (filetype.equals("0")) {
                    Log.e("filefragment 1", "filetype  = folder");
                    map.put("filetype", "folder");
                    map.put("filethumb", fileThumb);
                    map.put("filename", filename);
                    map.put("fileversion", fileVersion);

                    fileListAdapterNew.checkBoxMap.put(fileFullPath, map, isphonefolder_selected);
                    // resfolderCount counts folder selections only; files never change it.
                    resfolderCount++;

                    // offline_menu_item is keyed by bare filename, holding "false" for folders and
                    // "true" for files.
                    offline_menu_item.put(filename, "false");
                    if (is_only_files_selected == true) {
                        is_only_files_selected = false;
                    }
                } else {

                    map.put("filetype", "file");
                    map.put("filethumb", fileThumb);
                    map.put("filename", filename);
                    map.put("fileversion", fileVersion);

                    fileListAdapterNew.checkBoxMap.put(fileFullPath, map, isphonefolder_selected);
                    offline_menu_item.put(filename, "true");
                }

                checkBox.setChecked(true);
                // When every row is selected, the button switches to deselect-all.
                if (fileListAdapterNew.getItemCount() == fileListAdapterNew.checkBoxMap.size()) {
                    but_select_all.setText(R.string.restore_deselect_all);
                }
                // invalidate makes the action mode rebuild its menu for the new selection.
                oActionMode.invalidate();
            } else {
                // Below API 23, an active selection ignores further long presses.
                if (oActionMode != null) {
                    return;
                } else {

                    // getEditMode must leave oActionMode set, because it is invalidated at the end
                    // of this branch.
                    getEditMode();

                    String fileFullPath;
                    if (strSelectedDrivePath.endsWith("/")) {
                        fileFullPath = strSelectedDrivePath + filename;
                    } else {
                        fileFullPath = strSelectedDrivePath + "/" + filename;
                    }

                    ArrayList<FileInfo> mainlist;
                    mainlist = ArrayListContainer.getFilesWithThumb();
                    // The lookup key is the MD5 of folder path, name and lmd joined with no
                    // separator. itemPostion is -1 when no matching FileInfo is in the list.
                    String hashKeyForItem = MD5.md5(strSelectedDrivePath + filename + lmd);
                    FileInfo itemToSearch = new FileInfo(filename, strSelectedDrivePath, hashKeyForItem, "0");
                    itemPostion = (mainlist.indexOf(itemToSearch));

                    // isBackPressed is static, so this reset is seen by every FileFragment
                    // instance.
                    this.isBackPressed = false;
                    // This is cleared before the checks, so items outside phone folders are stored
                    // with the flag false.
                    isphonefolder_selected = false;
                    boolean canAddToList = false;
                    try {
                        fileDb = new DbFileInfo(getActivity().getApplicationContext());

                        // The item is itself a phone folder, so on API 23 and later it needs the
                        // permissions in requestAndroidPermissions. Earlier versions grant
                        // permissions at install time, so nothing is checked there.
                        if (fileDb.isPhoneFolder(fileFullPath)) {
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                                if (fileDb.isMyPhoneFolder(fileFullPath)) {
                                    ismyphonefolder_selected = true;
                                }
                                isphonefolder_selected = true;
                                canAddToList = true;
                            } else {
                                // This is false also when a request was only just started, so the
                                // item is not selected on this press.
                                canAddToList = hasAndroidPermissions();
                                if (canAddToList) {
                                    if (fileDb.isMyPhoneFolder(fileFullPath)) {
                                        ismyphonefolder_selected = true;
                                    }
                                    isphonefolder_selected = true;
                                }

                            }

                        } else {
                            // The item sits inside a phone folder, and the permission checked
                            // depends on its name. Names are matched by suffix, so any name ending
                            // in, for example, "Photos" takes the storage check.
                            if (fileDb.isPhoneFolder(strSelectedDrivePath)) {
                                if (fileFullPath.endsWith("Contacts")) {
                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                                        ismyphonefolder_selected = true;
                                        canAddToList = true;
                                        isphonefolder_selected = true;
                                    } else {
                                        canAddToList = hasContactPermissions();
                                        if (canAddToList) {
                                            ismyphonefolder_selected = true;
                                            isphonefolder_selected = true;
                                        }
                                    }
                                } else if (fileFullPath.endsWith("Calendar")) {
                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                                        ismyphonefolder_selected = true;
                                        canAddToList = true;
                                        isphonefolder_selected = true;
                                    } else {
                                        canAddToList = hasCalendarPermissions();
                                        if (canAddToList) {
                                            ismyphonefolder_selected = true;
                                            isphonefolder_selected = true;
                                        }
                                    }
                                } else if (fileFullPath.endsWith("Call Logs")) {
                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                                        ismyphonefolder_selected = true;
                                        canAddToList = true;
                                        isphonefolder_selected = true;
                                    } else {
                                        canAddToList = hasCallLogsPermissions();
                                        if (canAddToList) {
                                            ismyphonefolder_selected = true;
                                            isphonefolder_selected = true;
                                        }
                                    }
                                } else if (fileFullPath.endsWith("SMS")) {
                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                                        ismyphonefolder_selected = true;
                                        canAddToList = true;
                                        isphonefolder_selected = true;
                                    } else {
                                        canAddToList = hasSmsPermissions();
                                        if (canAddToList) {
                                            ismyphonefolder_selected = true;
                                            isphonefolder_selected = true;
                                        }
                                    }
                                } else if (fileFullPath.endsWith("Photos") || fileFullPath.endsWith("Videos") || fileFullPath.endsWith("Other Files") || fileFullPath.endsWith("Apps") || fileFullPath.endsWith("Music")) {
                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                                        ismyphonefolder_selected = true;
                                        isphonefolder_selected = true;
                                        canAddToList = true;
                                    } else {
                                        canAddToList = hasStoragePermissions();
                                        if (canAddToList) {
                                            ismyphonefolder_selected = true;
                                            isphonefolder_selected = true;
                                        }
                                    }
                                }else {
                                    // Entries in a phone folder that match no known category need
                                    // no permission.
                                    canAddToList = true;
                                }
                            } else {
                                // Items outside phone folders need no permission.
                                canAddToList = true;
                            }

                        }
                    } catch (Exception e) {
                        canAddToList = true;
                    }

                    // Nothing is recorded unless canAddToList is true. In that case the checkbox
                    // stays unchecked, but the action mode is still refreshed below.
                    if (filetype.equals("0") && canAddToList) {
                        Log.e("filefragment 2", "filetype  = folder");
                        map.put("filetype", "folder");
                        map.put("filethumb", fileThumb);
                        map.put("filename", filename);
                        map.put("fileversion", fileVersion);

                        fileListAdapterNew.checkBoxMap.put(fileFullPath, map, isphonefolder_selected);
                        resfolderCount++;

                        offline_menu_item.put(filename, "false");
                        if (is_only_files_selected == true) {
                            is_only_files_selected = false;
                        }
                    } else {
                        if (canAddToList) {
                            map.put("filetype", "file");
                            map.put("filethumb", fileThumb);
                            map.put("filename", filename);
                            map.put("fileversion", fileVersion);

                            fileListAdapterNew.checkBoxMap.put(fileFullPath, map, isphonefolder_selected);
                            offline_menu_item.put(filename, "true");
                        }
                    }

                    if (canAddToList) {
                        checkBox.setChecked(true);

                    }
                    if (fileListAdapterNew.getItemCount() == fileListAdapterNew.checkBoxMap.size()) {
                        but_select_all.setText(R.string.restore_deselect_all);
                    }
                    oActionMode.invalidate();
                }
            }
        }

    }

    /**
     * This follows the same prompt flow as the other checks, for requestAndroidPermissions with
     * request code 227.
     */
    public boolean hasAndroidPermissions() {
        ((FileListActivity) act).checkPermissions(requestAndroidPermissions);
        permissionsRequiredToAsk = ((FileListActivity) act).getRequiredPermissions();

        if (permissionsRequiredToAsk != null) {
            hasAndroidPermissions = false;
            if (neverAskAgainClickedForAndroid) {
                showNeverAskAgainDialogForAndroid();
            } else {
                requestPermissions(permissionsRequiredToAsk, 227);
            }
        } else {
            hasAndroidPermissions = true;
        }

        return hasAndroidPermissions;
    }
}
