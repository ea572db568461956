/*
 * Shows the calendar events stored in a backed-up events XML file, lets the user check events and
 * restore them into the device calendar, and can start a new backup of the phone's calendar. On
 * view creation, a run with no version first asks the server whether events.xml exists
 * (FileExistTask) and then loads it (DisplayCalendarTask); a run with a version goes straight to
 * loading. Loading downloads the XML over HTTPS into the app's external storage folder and parses
 * it into calendarEventList and eventid_arraylist; onDisplayTaskCompleted then turns these into
 * title/date/ID rows for OrderAdapter. Long press or the context menu opens an action mode that
 * tracks checked rows by event ID, and restore turns those IDs into a flag list aligned with
 * eventid_arraylist for RestoreCalendarTask. Share listings authenticate with a stored cookie,
 * while own and other-device listings post the stored username, password and optional private key.
 */
package com.dordero.android.ibackup.activity.phone;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.CalendarContract.Events;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.dordero.android.ibackup.activity.FileListActivity;
import com.dordero.android.ibackup.activity.R;
import com.dordero.android.ibackup.activity.util.CalendarXMLParser;
import com.dordero.android.ibackup.activity.util.ClearableEditText;
import app.backup.ShareChooserFragment;
import app.backup.AccountLoginHelper;
import com.dordero.android.ibackup.activity.util.Utility;
import com.dordero.android.ibackup.activity.util.UtilityBackupAll;
import app.backup.XmlResponseHandler;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;

/**
 * The host Activity must implement OnCalendarListItemSelectedListener, because onAttach casts it
 * unconditionally. The fragment also receives completion callbacks from RestoreCalendarTask and
 * FileFolderDetailsTask, and dialog cancel events through OnCancelListener.
 */
@SuppressWarnings({"Convert2Diamond", "static-access", "deprecation"})
public class CalendarListFragment extends Fragment implements RestoreCalendarTask.RestoreCalendarTaskInterface, FileFolderDetailsTask.FileFolderDetailsTaskInterface, OnCancelListener {
    // External storage root, reassigned by each fetch and download method before it builds the
    // local calendar folder path from it.
    private File root = null;
    // strSelectedDrivePath is the remote folder holding events.xml, taken from the arguments or,
    // when empty, from the stored "path" preference; share requests append strSelectedDriveName to
    // it.
    private String strSelectedDriveName = "", strSelectedDrivePath = "";
    // Last-modified time of the backup file. When null, getLMDforPath fetches it and
    // onFileFolderDetailsTaskCompleted fills it in.
    private String backup_time = null;
    // True when listing this device's own backup; it enables the backup button and makes the
    // latest version cache in the "calendar" folder instead of "calendar/other".
    private boolean isMyPhone = false;
    // An empty strversion means the latest backup, and "latest" is normalised to empty by the
    // fetch methods. Any non-null isfromShare marks a share listing, which switches requests to
    // cookie authentication and hides the version button.
    private String strversion = "", isfromShare = "";
    // Holds the decrypted private key when the "encpassword" preference is set; the network
    // methods read and decrypt the preference again themselves.
    private String encValue = "";
    private ProgressBar myProgressBar = null;
    public ClearableEditText filterField = null;
    private TextView textEmpty = null, textDialogSettings;
    private ImageView noCalendar_image = null;
    private TextView backup_time_tv = null;
    private ViewGroup backup_header = null;
    ViewGroup bottomBar;
    Button backupButton = null;
    public Button versionButton = null;
    // Full, unfiltered list of rows. Each row is an ArrayList<String> of [title, formatted start
    // time, event ID], and CalendarFilter always filters from this list, not from the adapter's
    // current one.
    private ArrayList<Object> m_orders = null;
    private ListView lv = null;
    private String strTotalFiles = "0";
    // Parsed events keyed by event ID string. eventid_arraylist holds the same IDs in parser
    // order, and restore flags are aligned with that order.
    private Hashtable<String, CalendarInfo> calendarEventList = null;
    private ArrayList<String> eventid_arraylist = null;
    private OrderAdapter m_adapter = null;
    private IntentFilter filter = null;
    private ResponseReceiverForCalendar receiver = null;
    // Collects the raw response body of the non-share existence check before it is parsed.
    private ByteArrayOutputStream bout = null;
    // Mirrors the "backupProgressCalendar" preference, so an empty list reads "Backup in
    // progress..." instead of "No Events" while a backup runs.
    private boolean backupInProgress = false;
    private String strFileLocalPath = "";
    public DisplayCalendarTask displaycalendarTask = null;
    public FileExistTask fileExistTask = null;
    private RestoreCalendarTask restoreCalendarEventsTask;
    // One restore flag per entry of eventid_arraylist, rebuilt by generateSelectedList just before
    // each restore.
    private ArrayList<Boolean> selectedList;
    // Value of the RESTORE_STATUS response header from the last download or existence request, ""
    // when absent. "ERROR" makes the download methods parse the body as an error XML instead of
    // saving it.
    private String strRestoreStatus = null;
    // isMenuEnabled is cleared whenever no events can be shown and set once they load, and each
    // change is followed by invalidateOptionsMenu. isbackedup becomes true after a successful
    // existence check or upload and is passed to the version list.
    public Boolean isMenuEnabled = true, isbackedup = false;
    public FileFolderDetailsTask fileFolderDetailsTask = null;
    SharedPreferences settings;
    Activity activity;
    Context context;
    // Host listener set in onAttach and cleared in onDetach; row taps outside action mode do
    // nothing while it is null.
    OnCalendarListItemSelectedListener _act;
    // The running action mode, or null; isActionModeShowing and the title refresh through
    // invalidate rely on it.
    ActionMode mode;
    // Row highlighted in the two-pane layout, so that the previous row can be un-highlighted on
    // the next tap.
    private View currentSelectedView;

    // Set when every requested permission was granted; onResume consumes it and opens the restore
    // options dialog.
    private boolean showDialog = false;
    // Requested together with request code 217, which onRequestPermissionsResult matches.
    private String[] storagePermissions = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_CALENDAR,
            Manifest.permission.WRITE_CALENDAR
    };

    // Set when a denial came back without a rationale to show; after that, a restore attempt shows
    // the open-settings dialog instead of requesting again.
    private Boolean neverAskAgainClickedForStorage = false;
    private Boolean hasStoragePermissionsForSave = true;
    // Permissions found missing by the last checkStoragePermissions call; rebuilt from empty on
    // each call.
    public ArrayList<String> list = new ArrayList<String>();
    // Built in onCreateView, so it must exist before showneverAskAgainDialogForStorage runs.
    private Dialog dialogForOpenSettings = null;


    // Action mode used for multi-select restore; it runs alongside OrderAdapter's EDIT_MODE, which
    // shows the row checkboxes.
    ActionMode.Callback acCallback = new ActionMode.Callback() {
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            getActivity().getMenuInflater().inflate(R.menu.restoremenu_calendar, menu);
            // Storing the mode makes isActionModeShowing true, which switches row taps from
            // opening details to toggling checkboxes.
            CalendarListFragment.this.mode = mode;
            lv.setFastScrollEnabled(false);
            return true;
        }

        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // The title counts checked event IDs; with three rows checked it reads "3 selected".
            // Every toggle calls mode.invalidate so this runs again.
            mode.setTitle(m_adapter.bCheckedList.size() + " selected");
            return true;
        }

        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.id_menu_select_all:
                    selectAll();
                    return true;
                case R.id.id_menu_deselect_all:
                    deSelectAll();
                    return true;
                case R.id.id_menu_restore:
                    if (m_adapter.bCheckedList.size() > 0) {
                        // From Android 6 the options dialog opens only if all four permissions are
                        // already granted. Otherwise a request or the settings dialog is shown,
                        // and after a full grant onResume opens the dialog instead.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                            if (hasStoragePermissionsForSave()) {
                                showOptionsDialogFromListing(2);
                            }
                        } else {
                            showOptionsDialogFromListing(2);
                        }
                    } else {
                        Utility.showToast(activity.getApplicationContext(), "Select calendar events to restore");
                    }
                    return true;
                default:
                    return false;
            }
        }

        // Leaving action mode hides the checkboxes and shows the bottom bar again, but
        // setNonEditMode keeps bCheckedList, so a restore started from the mode still sees the
        // selection.
        public void onDestroyActionMode(ActionMode mode) {
            lv.setFastScrollEnabled(true);
            setNonEditMode();
            CalendarListFragment.this.mode = null;
        }
    };
    // Filters the list on each edit of the search field.
    private TextWatcher oTextWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Filtering runs on the Filter's worker thread and publishResults swaps the adapter's
            // list; setAdapter re-binds the list view to the same adapter.
            m_adapter.getFilter().filter(s);
            lv.setAdapter(m_adapter);
            textEmpty.setVisibility(View.GONE);
            if (m_adapter.isEmpty()) {
                textEmpty.setVisibility(View.VISIBLE);
                textEmpty.setText("no events found");
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    };
    // Text shown by CalendarFilter when no row matches.
    private final String NO_EVENTS = "No events found";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    boolean isActionModeShowing() {
        return mode != null;
    }

    // Returns true only when none of the four permissions is missing. Otherwise it returns false
    // and either shows the open-settings dialog (after a permanent denial) or requests the
    // permissions with code 217, whose result arrives in onRequestPermissionsResult.
    private boolean hasStoragePermissionsForSave() {
        checkStoragePermissions();
        if (list != null && list.size() > 0) {
            hasStoragePermissionsForSave = false;
            if (neverAskAgainClickedForStorage) {
                showneverAskAgainDialogForStorage();
            } else {
                requestPermissions(storagePermissions, 217);
            }
        } else {
            hasStoragePermissionsForSave = true;
        }
        return hasStoragePermissionsForSave;
    }

    /**
     * Collects the storage and calendar permissions that are not granted yet
     */
    private void checkStoragePermissions() {
        // Rebuilt from empty each time, so permissions granted since the last call drop out of the
        // list.
        list.clear();
        if (context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (!list.contains(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                list.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
        }
        if (context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (!list.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                list.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        }
        if (context.checkSelfPermission(Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            if (!list.contains(Manifest.permission.READ_CALENDAR)) {
                list.add(Manifest.permission.READ_CALENDAR);
            }
        }
        if (context.checkSelfPermission(Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            if (!list.contains(Manifest.permission.WRITE_CALENDAR)) {
                list.add(Manifest.permission.WRITE_CALENDAR);
            }
        }
    }

    private void showneverAskAgainDialogForStorage() {
        // Builds the label shown in the dialog: the list prints as "[Storage, Calendar]" and the
        // brackets are stripped, leaving "Storage, Calendar" after the rationale text.
        ArrayList<String> mPermissionNaming = new ArrayList<String>();
        if (!mPermissionNaming.contains("Storage")) {
            mPermissionNaming.add("Storage");
        }
        if (!mPermissionNaming.contains("Calendar")) {
            mPermissionNaming.add("Calendar");
        }
        String permission = mPermissionNaming.toString().replace("[", "").replace("]", "");
        textDialogSettings.setText(getResources().getString(R.string.permission_deny_rationale) + " " + permission);
        // The settings button reuses the dialog created in onCreateView and sends the user to the
        // app's system settings page, the only place a permanently denied permission can be
        // granted.
        Button button = (Button) dialogForOpenSettings.findViewById(R.id.button);
        button.setText("Open Settings");
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogForOpenSettings.dismiss();
                Utility.startInstalledAppDetailsActivity(activity);
            }
        });
        dialogForOpenSettings.show();
    }


    void showVersionDialog(Bundle args) {
        // Every dialog in this fragment shares the tag "dialog"; an existing one is detached
        // before the version list is shown, and removeDialog and its twins dismiss whichever
        // fragment holds that tag.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.detach(prev);
        }
        VersionListFragment vd = new VersionListFragment();
        vd.setArguments(args);
        vd.show(ft, "dialog");
    }


    // Clears every checked ID, redraws the rows so their checkboxes clear, and invalidates the
    // mode so the title drops to "0 selected".
    private void deSelectAll() {
        m_adapter.bCheckedList.clear();
        m_adapter.notifyDataSetChanged();
        mode.invalidate();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Argument keys here match those written by showVersionListing, plus "version",
        // "backup_time" and "isfromShare", which come from other callers.
        Bundle args = getArguments();

        SharedPreferences pref = activity.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
        activity.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
        if (args != null) {
            strSelectedDrivePath = args.getString("drivepath");
            strSelectedDriveName = args.getString("drivename");
            strversion = args.getString("version");
            isMyPhone = args.getBoolean("ismyphone", isMyPhone);
            backup_time = args.getString("backup_time");
            isfromShare = args.getString("isfromShare");
        }
        View v = inflater.inflate(R.layout.calendarlist, container, false);

        backupButton = (Button) v.findViewById(R.id.id_backup);
        backupButton.setOnClickListener(new View.OnClickListener() {

            @SuppressWarnings("unused")
            @Override
            public void onClick(View arg0) {
                // A backup starts only if the device calendar provider returns at least one event
                // row.
                if (CalendarListFragment.checkEventsExists(arg0.getContext())) {
                    backupCalendar();
                } else {
                    Toast.makeText(activity.getApplicationContext(), "No Calendar Events found", Toast.LENGTH_SHORT).show();
                }
            }
        });
        dialogForOpenSettings = new Dialog(activity);
        dialogForOpenSettings.setContentView(R.layout.permission_open_settings_dialog);
        textDialogSettings = (TextView) dialogForOpenSettings.findViewById(R.id.textView);
        // Only the device's own listing may start a backup; the button is then hidden a few steps
        // below until later code shows it.
        backupButton.setEnabled(isMyPhone);
        bottomBar = (ViewGroup) v.findViewById(R.id.id_uploadbottom);

        if (strversion == null) {
            strversion = "";
        }
        // With no path in the arguments, the last remote path stored in preferences is used.
        if (strSelectedDrivePath.equals("")) {
            strSelectedDrivePath = pref.getString("path", strSelectedDrivePath);
        }

        encValue = pref.getString("encpassword", "");
        if ((encValue != null) && !encValue.equalsIgnoreCase("")) {
            encValue = Utility.getDecryptedPvtKey(activity.getApplicationContext(), encValue);
        }

        myProgressBar = (ProgressBar) v.findViewById(R.id.title_progress_bar);
        filterField = (ClearableEditText) v.findViewById(R.id.filterField);
        filterField.addTextChangedListener(oTextWatcher);
        // The search field starts hidden; the version button click hides it again and clears its
        // text.
        filterField.setVisibility(View.GONE);
        textEmpty = (TextView) v.findViewById(R.id.empty);
        versionButton = (Button) v.findViewById(R.id.id_version);
        backup_time_tv = (TextView) v.findViewById(R.id.id_backup_time);
        backup_header = (ViewGroup) v.findViewById(R.id.id_backup_header);
        noCalendar_image = (ImageView) v.findViewById(R.id.nocalendar_image);

        // The header stays hidden until a count or backup time is known, through showBackupTime or
        // the share count text.
        backup_header.setVisibility(View.GONE);
        backupButton.setVisibility(View.GONE);
        if (isfromShare != null) {
            versionButton.setVisibility(View.GONE);
        }
        versionButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clearing the filter before switching versions keeps an old query from hiding
                // rows of the next version.
                filterField.setVisibility(View.GONE);
                filterField.setText("");
                showVersionListing();
            }
        });

        if ((strSelectedDriveName == null) || (strSelectedDriveName.equals(""))) {
            strSelectedDriveName = "";

        }

        // Starts with an empty list; rows arrive once DisplayCalendarTask finishes and
        // getcalendarEventsList publishes them.
        m_orders = new ArrayList<Object>();
        m_adapter = new OrderAdapter(activity, m_orders, OrderAdapter.NON_EDIT_MODE);
        lv = (ListView) v.findViewById(R.id.mylist);
        lv.setAdapter(m_adapter);
        m_adapter.notifyDataSetChanged();

        lv.setTextFilterEnabled(true);
        lv.setItemsCanFocus(true);
        lv.setFastScrollEnabled(true);


        lv.setOnItemLongClickListener(new OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> av, View v, int pos, long id) {
                CheckBox ckBox;
                // showActionMode enters EDIT_MODE, which clears bCheckedList, so a long press
                // starts a fresh selection around the pressed row.
                showActionMode();
                if (isActionModeShowing()) {
                    ckBox = (CheckBox) v.findViewById(R.id.checkBox_calender);
                    if (ckBox.isChecked()) {
                        // The event ID is boxed to Long so that it matches the HashMap<Long,
                        // Boolean> keys; selection is kept by event ID, not by position, so it
                        // survives filtering.
                        m_adapter.bCheckedList.remove((Long) id);
                        ckBox.setChecked(false);
                    } else {
                        m_adapter.bCheckedList.put(id, true);
                        ckBox.setChecked(true);
                    }
                    m_adapter.notifyDataSetChanged();
                    mode.invalidate();
                }
                return true;
            }
        });

        lv.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
                CheckBox ckBox;
                // In action mode a tap toggles the row's checkbox and selection entry; otherwise
                // it opens the event's details through the host listener.
                if (isActionModeShowing()) {
                    ckBox = (CheckBox) v.findViewById(R.id.checkBox_calender);
                    if (ckBox.isChecked()) {
                        m_adapter.bCheckedList.remove((Long) id);
                        ckBox.setChecked(false);
                    } else {
                        m_adapter.bCheckedList.put(id, true);
                        ckBox.setChecked(true);
                    }
                    m_adapter.notifyDataSetChanged();
                    mode.invalidate();
                } else {
                    if (CalendarListFragment.this._act != null) {
                        // The detail fragment exists only in the two-pane layout, so highlighting
                        // happens only there: the previous row gets the normal strip and the
                        // tapped row the hover strip.
                        if (CalendarListFragment.this.getActivity().getSupportFragmentManager().findFragmentById(R.id.id_calendardetailfragment) != null) {
                            if ((currentSelectedView != null) && (currentSelectedView != v)) {
                                currentSelectedView.setBackgroundResource(R.drawable.strip_ft);
                            }
                            currentSelectedView = v;
                            currentSelectedView.setBackgroundResource(R.drawable.strip_hover_ft);
                        }
                        // pos indexes the adapter's current list, which may be filtered; the event
                        // ID in column 2 of the row picks the CalendarInfo from calendarEventList.
                        ArrayList<String> selectedItem = (ArrayList<String>) m_adapter.getList().get(pos);
                        String eventID_selectedItem = selectedItem.get(2);
                        // The last argument tells the listener whether this is a share listing.
                        if (isfromShare != null) {
                            CalendarListFragment.this._act.onCalendarListItemSelected(calendarEventList.get(eventID_selectedItem), strversion, isMyPhone, strSelectedDrivePath, true);
                        } else {
                            CalendarListFragment.this._act.onCalendarListItemSelected(calendarEventList.get(eventID_selectedItem), strversion, isMyPhone, strSelectedDrivePath, false);
                        }
                    }
                }
            }
        });

        // The receiver is registered here and unregistered in onDestroyView, so each view creation
        // registers exactly once.
        filter = new IntentFilter("com.dordero.intent.action.idrive_calendar_backup");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        receiver = new ResponseReceiverForCalendar();
        activity.registerReceiver(receiver, filter);
        // A known version skips the server existence check and goes straight to loading.
        if (!strversion.equals("")) {
            displaycalendarTask = new DisplayCalendarTask(this);
            // From Ice Cream Sandwich on, the thread pool lets these tasks run alongside other
            // AsyncTasks instead of queuing on the serial executor.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                displaycalendarTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                displaycalendarTask.execute();
            }
        } else {
            fileExistTask = new FileExistTask(this);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                fileExistTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                fileExistTask.execute();
            }
        }
        return v;
    }

    @Override
    public void onDestroyView() {
        // Pending tasks are cancelled before the views go away, so their completion callbacks do
        // not run against a destroyed view.
        if (displaycalendarTask != null) {
            displaycalendarTask.cancel(true);
            displaycalendarTask = null;
        }

        if (fileExistTask != null) {
            fileExistTask.cancel(true);
            fileExistTask = null;
        }
        super.onDestroyView();
        activity.unregisterReceiver(receiver);
    }

    void getLMDforPath() {
        // Runs only when the backup time is still unknown. A share listing shows an event count
        // instead; other listings ask the server for the file's last-modified time, which
        // onFileFolderDetailsTaskCompleted shows only if rows are already loaded, while
        // onDisplayTaskCompleted shows it otherwise.
        if (backup_time == null) {
            if (isfromShare != null) {
                if (m_adapter.getCount() > 0) {
                    backup_time_tv.setText(m_adapter.getCount() + " Event(s) are sahred");
                    backup_header.setVisibility(View.VISIBLE);
                }
            } else {
                fileFolderDetailsTask = new FileFolderDetailsTask(getActivity().getApplicationContext(), this);
                // Own and other-device listings keep the file directly under the selected path,
                // e.g. "/calendar" becomes "/calendar/events.xml".
                fileFolderDetailsTask.setPath(strSelectedDrivePath + "/events.xml");

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    fileFolderDetailsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    fileFolderDetailsTask.execute();
                }
            }
        }
    }

    void showVersionListing() {
        // The version dialog gets the current path, name, device flag and backed-up flag; the
        // chosen version comes back through fromVersion.
        Bundle args = new Bundle();
        args.putString("drivepath", strSelectedDrivePath);
        args.putString("drivename", strSelectedDriveName);
        args.putBoolean("ismyphone", isMyPhone);
        args.putBoolean("isbackedup", isbackedup);
        showVersionDialog(args);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
        // Ignored while action mode is open. Otherwise it opens the mode with the pressed row
        // pre-checked; the put must follow setEditMode, because entering EDIT_MODE clears
        // bCheckedList.
        if (isActionModeShowing()) {
            return;
        }
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        long movieId = info.id;
        getActivity().startActionMode(acCallback);
        setEditMode();
        m_adapter.bCheckedList.put(movieId, true);
        mode.invalidate();
        m_adapter.notifyDataSetChanged();
    }

    void showActionMode() {
        getActivity().startActionMode(acCallback);
        setEditMode();
    }

    // Shows the row checkboxes, hides the bottom bar and clears any earlier selection through
    // setMode.
    void setEditMode() {
        m_adapter.setMode(OrderAdapter.EDIT_MODE);
        bottomBar.setVisibility(View.GONE);
        m_adapter.notifyDataSetChanged();
    }

    void setNonEditMode() {
        m_adapter.setMode(OrderAdapter.NON_EDIT_MODE);
        bottomBar.setVisibility(View.VISIBLE);
        m_adapter.notifyDataSetChanged();
    }


    @Override
    public void onAttach(Activity a) {
        // The cast throws if the host does not implement OnCalendarListItemSelectedListener. The
        // application context kept here is used for permission checks and the server address
        // lookup.
        _act = (OnCalendarListItemSelectedListener) a;
        activity = a;
        context = a.getApplicationContext();
        super.onAttach(a);
    }

    @Override
    public void onDetach() {
        _act = null;
        super.onDetach();
    }

    void hideActionMode() {
        // Finishing the mode triggers onDestroyActionMode, which resets mode to null; this call
        // requires a running mode.
        mode.finish();
    }

    void onBack(int keyCode, KeyEvent event) {
        // Back closes the action mode first. Otherwise the parent folder is derived and the file
        // list is opened there: path "/Docs/calendar" with name "calendar" cuts to "/Docs/", then
        // the name becomes "/Docs"; path "/calendar" cuts to "/" and the name becomes "".
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isActionModeShowing()) {
                hideActionMode();
            } else {
                if (CalendarListFragment.this.strSelectedDrivePath.endsWith("/")) {
                    // A path that already ends with "/" is kept as it is.
                    CalendarListFragment.this.strSelectedDrivePath = CalendarListFragment.this.strSelectedDrivePath;
                } else {
                    CalendarListFragment.this.strSelectedDrivePath = CalendarListFragment.this.strSelectedDrivePath.substring(0, CalendarListFragment.this.strSelectedDrivePath.lastIndexOf(strSelectedDriveName));
                }
                if (CalendarListFragment.this.strSelectedDrivePath.equals("/")) {
                    CalendarListFragment.this.strSelectedDriveName = "";
                } else {
                    CalendarListFragment.this.strSelectedDriveName = CalendarListFragment.this.strSelectedDrivePath.substring(0, CalendarListFragment.this.strSelectedDrivePath.lastIndexOf("/"));
                }
                gotoFileActivity(CalendarListFragment.this.strSelectedDrivePath, CalendarListFragment.this.strSelectedDriveName);
            }
        }
    }

    private void gotoFileActivity(String drivePath, String driveName) {
        Intent intent = new Intent(activity, FileListActivity.class);
        intent.putExtra("drivepath", drivePath);
        intent.putExtra("drivename", driveName);
        startActivity(intent);
    }

    // Runs on the main thread after FileExistTask. "SUCCESS" or an empty result counts as a backup
    // to load. The non-share check returns "" both when no item matches and when the request
    // threw, and either way loading proceeds.
    void onFileExistTaskCompleted() {
        myProgressBar.setVisibility(View.GONE);

        String result = fileExistTask.getResult();
        if (result.equalsIgnoreCase("SUCCESS") || result.equalsIgnoreCase("")) {
            isbackedup = true;
            isMenuEnabled = true;
            getActivity().invalidateOptionsMenu();
            // Starts the last-modified lookup in parallel with loading; the backup time appears
            // once both have finished.
            getLMDforPath();
            displaycalendarTask = new DisplayCalendarTask(this);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                displaycalendarTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                displaycalendarTask.execute();
            }
        } else {
            isbackedup = false;
            // Credential failures wipe the stored account data through Utility.deleteAlldata
            // before telling the user, as do the authentication, not-configured and
            // cancelled-account cases below.
            if (result.equalsIgnoreCase("invalid username or password") || (result.equalsIgnoreCase("INVALID PASSWORD"))) {
                Utility.deleteAlldata(activity);
                Toast.makeText(activity.getApplicationContext(), R.string.ERROR_PASSWORD_CHANGE, Toast.LENGTH_SHORT).show();
            } else {
                if (result.indexOf("INVALID SERVER ADDRESS") != -1) {
                    // A stale server address starts a background lookup of the current one; this
                    // result is not retried, so the user must reload.
                    this.getServerThreadCall();

                } else if (result.equalsIgnoreCase("AUTHENTICATION FAILED")) {
                    Utility.deleteAlldata(activity);
                    Utility.showToast(activity.getApplicationContext(), activity.getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
                } else if (result.equalsIgnoreCase("ACCOUNT NOT YET CONFIGURED")) {
                    Utility.deleteAlldata(activity);
                    Utility.showToast(activity.getApplicationContext(), activity.getResources().getString(R.string.account_not_yet_configured));
                } else if (result.equalsIgnoreCase("you are trying to access a canceled account.")) {
                    Utility.deleteAlldata(activity.getApplicationContext());
                    Utility.showToast(activity.getApplicationContext(), activity.getResources().getString(R.string.try_to_access_cancelled_account));
                } else if (result.indexOf("Your account is temporarily unavailable") != -1) {
                    Utility.showToast(activity.getApplicationContext(), activity.getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
                } else if (result.equalsIgnoreCase("No Internet Connection")) {
                    Toast.makeText(activity.getApplicationContext(), "No Internet Connection", Toast.LENGTH_SHORT).show();
                } else {
                    // Any other result means no events to show; both drive-name branches set the
                    // same text and image and disable the menu.
                    if (strSelectedDriveName.equalsIgnoreCase("calendar")) {
                        textEmpty.setText("No Events");
                        noCalendar_image.setVisibility(View.VISIBLE);

                        isMenuEnabled = false;
                        getActivity().invalidateOptionsMenu();
                    } else {
                        textEmpty.setText("No Events");
                        noCalendar_image.setVisibility(View.VISIBLE);

                        isMenuEnabled = false;
                        getActivity().invalidateOptionsMenu();
                    }
                    // For the device's own listing, while a calendar backup is flagged as running
                    // and no rows are shown, the text says the backup is in progress, but only if
                    // the device calendar actually has events.
                    if (isMyPhone) {
                        SharedPreferences prefs = activity.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
                        backupInProgress = prefs.getBoolean("backupProgressCalendar", backupInProgress);
                        if (backupInProgress) {
                            if (m_adapter.getCount() == 0) {
                                boolean hasData = checkEventsExists(getActivity().getApplicationContext());
                                if (hasData) {
                                    textEmpty.setText("Backup in progress...");
                                    noCalendar_image.setVisibility(View.GONE);
                                } else {
                                    textEmpty.setText("No Events");
                                    noCalendar_image.setVisibility(View.VISIBLE);
                                    isMenuEnabled = false;
                                    getActivity().invalidateOptionsMenu();
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    void showBackupTime(String backup_time) {
        // With no known time, the stored time is shown only for this phone's latest backup. Only
        // the first whitespace-separated token is shown, so a stored "<date> <time>" value
        // displays just its date part.
        String time;
        if (backup_time == null) {
            settings = activity.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
            time = settings.getString("backupTimeCalendar", "");
            if (isMyPhone) {
                if (strversion.equals("")) {
                    if (!time.equals("")) {
                        StringTokenizer st = new StringTokenizer(time);
                        String strDate = st.nextToken();
                        backup_time_tv.setText(m_adapter.getCount() + " Event(s) backed up on " + strDate);
                        backup_header.setVisibility(View.VISIBLE);
                    }
                }
            }

        } else {
            // A known time is always shown, then stored for the latest version under a key that
            // depends on whether it came from this phone or another device.
            settings = activity.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
            time = backup_time;
            StringTokenizer st = new StringTokenizer(time);
            String strDate = st.nextToken();
            backup_time_tv.setText(m_adapter.getCount() + " Event(s) backed up on " + strDate);
            backup_header.setVisibility(View.VISIBLE);

            if (isMyPhone) {
                if (strversion.equals("")) {
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("backupTimeCalendar", backup_time);
                    editor.commit();
                }
            }
            if (!isMyPhone) {
                if (strversion.equals("")) {
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("backupTimeCalendarForOtherDevice", backup_time);
                    editor.commit();
                }
            }
        }
    }

    private void onDisplayTaskCompleted() {
        // Runs on the main thread after DisplayCalendarTask. On "SUCCESS" it builds the rows
        // first, so that the counts shown by the header lines below are correct.
        String result = displaycalendarTask.getResult();
        myProgressBar.setVisibility(View.GONE);
        if (result.equalsIgnoreCase("SUCCESS")) {
            getcalendarEventsList();
            if (isfromShare != null) {
                if (m_adapter.getCount() > 0) {
                    backup_time_tv.setText(m_adapter.getCount() + " Event(s) are sahred");
                    backup_header.setVisibility(View.VISIBLE);
                }
            }
            showBackupTime(backup_time);

            myProgressBar.setVisibility(View.GONE);
            isMenuEnabled = true;
            getActivity().invalidateOptionsMenu();
            versionButton.setEnabled(true);

            if (isfromShare != null) {
                versionButton.setVisibility(View.GONE);
            }
        } else {
            myProgressBar.setVisibility(View.GONE);
            // Maps server errors to toasts; credential and account errors also wipe stored account
            // data. "invalid path" means nothing was backed up, and any other non-empty text is
            // shown as it is.
            if (result.equalsIgnoreCase("invalid username or password") || (result.equalsIgnoreCase("INVALID PASSWORD"))) {
                Utility.deleteAlldata(activity);
                Toast.makeText(activity.getApplicationContext(), "Enter a valid username/email or password to access your account", Toast.LENGTH_SHORT).show();
            } else if (result.equalsIgnoreCase("AUTHENTICATION FAILED")) {
                Utility.deleteAlldata(activity);
                Utility.showToast(activity.getApplicationContext(), activity.getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
            } else if (result.equalsIgnoreCase("ACCOUNT NOT YET CONFIGURED")) {
                Utility.deleteAlldata(activity);
                Utility.showToast(activity.getApplicationContext(), activity.getResources().getString(R.string.account_not_yet_configured));
            } else if (result.equalsIgnoreCase("you are trying to access a canceled account.")) {
                Utility.deleteAlldata(activity);
                Toast.makeText(activity.getApplicationContext(), "Enter a valid username/email or password to access your account", Toast.LENGTH_SHORT).show();
            } else if (result.indexOf("Your account is temporarily unavailable") != -1) {
                Utility.showToast(activity.getApplicationContext(), activity.getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
            } else if (result.equalsIgnoreCase("invalid path")) {
                Toast.makeText(activity.getApplicationContext(), "No calendar events backed up", Toast.LENGTH_SHORT).show();
            } else if (!result.equals("")) {
                Toast.makeText(activity.getApplicationContext(), result, Toast.LENGTH_SHORT).show();
            }


            if (strSelectedDriveName.equalsIgnoreCase("calendar")) {
                textEmpty.setText("No Events");
                noCalendar_image.setVisibility(View.VISIBLE);


                isMenuEnabled = false;
                getActivity().invalidateOptionsMenu();
            } else {
                textEmpty.setText("No Events");
                noCalendar_image.setVisibility(View.VISIBLE);

                isMenuEnabled = false;
                getActivity().invalidateOptionsMenu();
            }

            // On failure with a backup still flagged as running, the empty list reads "Backup in
            // progress..." without checking the device calendar, unlike the existence-check path.
            if (isMyPhone) {
                SharedPreferences prefs = activity.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
                backupInProgress = prefs.getBoolean("backupProgressCalendar", backupInProgress);
                if (backupInProgress) {
                    if (m_adapter.getCount() == 0) {
                        textEmpty.setText("Backup in progress...");
                        noCalendar_image.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    public static Boolean checkEventsExists(Context context) {
        // Returns true when the calendar provider reports at least one event row, and false for a
        // null cursor or zero rows. Before Ice Cream Sandwich the account columns had other names,
        // so the projection switches column names by API level.
        Boolean isInCalendar = true;
        String calendarId = "calendar_id";
        String accountType = "_sync_account_type";
        String accountName = "ownerAccount";
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            accountType = "account_type";
            accountName = "account_name";
        }
        String[] projection = {Events._ID, accountType, accountName, Events.TITLE, Events.EVENT_LOCATION, Events.DESCRIPTION, Events.EVENT_TIMEZONE, Events.RRULE, Events.HAS_ALARM, Events.DTSTART, Events.DTEND, calendarId};

        // A null selection matches every event of every calendar.
        String selectionCalenderOnly = null;
        String uri = "events";
        Cursor cur = getCalendarManagedCursor(projection, selectionCalenderOnly, uri, context);

        if (cur == null || cur.getCount() <= 0) {
            if (cur != null) {
                cur.close();
            }
            return false;
        }
        cur.close();
        return isInCalendar;
    }

    //check whether File/Folder present
    private String whetherFileExists_Share() {
        // Asks the share server whether "<path><name>/events.xml" exists, e.g. "/shared/" +
        // "calendar" gives "/shared/calendar/events.xml". The result starts as "No Internet
        // Connection" and stays so if any exception other than ClientProtocolException occurs.
        InputStream serverStream = null;
        ByteArrayOutputStream bout = null;

        String result = "No Internet Connection";
        SharedPreferences prefs = activity.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
        String cookie = prefs.getString("sharecookie", "");
        String serverName = prefs.getString("shareevsserver", "");
        serverName = "https://" + serverName + "/sc/evs/isFileFolderExists";
        try {
            serverStream = OpenHttpConnectionForFileExistsWithCookie(serverName, cookie, strSelectedDrivePath + strSelectedDriveName + "/events.xml");
            bout = new ByteArrayOutputStream();

            byte[] streamBuffer = new byte[1024];
            int bytesRead;
            // Copies the whole response into memory in 1024-byte chunks until read returns -1.
            while (true) {
                bytesRead = serverStream.read(streamBuffer);
                if (bytesRead < 0)
                    break;

                bout.write(streamBuffer, 0, bytesRead);
            }

            byte[] byteArray = bout.toByteArray();
            String strData = new String(byteArray, "UTF-8");
            if (!strData.trim().equals("")) {
                XmlResponseHandler parser = new XmlResponseHandler(8, this.activity.getApplicationContext());
                parser.parseString(strData);

                String response = parser.getResult();

                if (response.equalsIgnoreCase("SUCCESS")) {
                    result = "";
                    ArrayList<Hashtable<String, String>> ht = parser.getItems();
                    // Item 0 is skipped and later items are matched on their "path" value; the
                    // matching item's "result" becomes the return value. With "SUCCESS" but no
                    // match, the result stays "".
                    for (int i = 0; i < ht.size(); i++) {
                        Hashtable<String, String> hs = ht.get(i);
                        if (i != 0) {
                            String strPath = hs.get("path");
                            if (strPath.equals(strSelectedDrivePath + strSelectedDriveName + "/events.xml")) {
                                result = hs.get("result");
                                break;
                            }
                        }
                    }
                } else {

                    // A stale server address starts the background lookup and returns "", which
                    // the caller treats like an existing file.
                    if (response.indexOf("INVALID SERVER ADDRESS") != -1) {
                        this.getServerThreadCall();
                        result = "";
                    } else {

                        result = parser.getErrorMessage();
                    }
                }
            } else {
                result = "";
            }
        } catch (ClientProtocolException e) {
            result = "Protocol not working(401 Unauthorised.) ";
        } catch (Exception e) {
        } finally {
            // Closes both streams; exceptions here, such as a stream that was never opened, are
            // ignored.
            try {
                serverStream.close();
                bout.close();
            } catch (Exception e) {
            }
        }
        return result;
    }

    // Posts "p=<URL-encoded path>" with the share cookie. The outer catch rethrows every
    // IOException, including the certificate errors raised just below, as "No Internet
    // Connection", while ClientProtocolException passes through with its message.
    private InputStream OpenHttpConnectionForFileExistsWithCookie(String sUrl, String cookie, String strFile) throws IOException {

        String strPostRequest = null;
        InputStream in = null;

        try {
            String strFilePath = "p=" + URLEncoder.encode(strFile, "UTF-8");
            strPostRequest = strFilePath;

            URL url = new URL(sUrl);
            HttpsURLConnection c = (HttpsURLConnection) url.openConnection();
            try {
                c.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(getActivity().getApplicationContext()));

            } catch (CertificateException e) {
                throw new IOException(getActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));

            } catch (NoSuchAlgorithmException e) {
                throw new IOException(getActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));

            } catch (KeyStoreException e) {
                throw new IOException(getActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));

            } catch (KeyManagementException e) {
                throw new IOException(getActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));

            }
            c.setRequestMethod("POST");
            c.setRequestProperty("Cookie", cookie);
            c.setRequestProperty("Accept-Encoding", "gzip");
            c.setUseCaches(false);
            c.setDoInput(true);
            c.setDoOutput(true);
            // The body must be fully written and closed before the response is read, because
            // reading the response completes the request.
            DataOutputStream dStream = new DataOutputStream(c.getOutputStream());
            dStream.writeBytes(strPostRequest);
            dStream.flush();
            dStream.close();

            in = c.getInputStream();
            // The gzip Accept-Encoding header is set by hand, so HttpURLConnection does not unpack
            // the body itself; the stream is wrapped in GZIPInputStream when the server declares
            // gzip.
            String strGzip = c.getContentEncoding();
            if ((strGzip != null) && strGzip.equalsIgnoreCase("gzip")) {
                in = new GZIPInputStream(in);
            }
        } catch (ClientProtocolException e) {
            throw new ClientProtocolException(e.getMessage());
        } catch (IOException e) {
            throw new IOException("No Internet Connection");
        }
        return in;
    }


    // Non-share existence check for "<path>/events.xml" using the stored credentials and optional
    // private key. The result starts as ""; exceptions are only printed, so a failed request also
    // returns "".
    public String whetherFileExists() {
        SharedPreferences prefs = activity.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
        String serverName = prefs.getString("servername", "");
        serverName = "https://" + serverName + "/sc/evs/isFileFolderExists";
        String uName = prefs.getString("username", "");
        String password = prefs.getString("password", "");
        String encValue = prefs.getString("encpassword", "");
        String pvtKey = "";
        if ((encValue != null) && !encValue.equalsIgnoreCase("")) {
            pvtKey = Utility.getDecryptedPvtKey(activity.getApplicationContext(), encValue);
        }
        InputStream serverStream = null;

        String result = "";
        try {
            // The shared bout field receives the body; each call replaces it with a new buffer.
            serverStream = OpenHttpConnectionForFileExists(serverName, uName, password, strSelectedDrivePath + "/events.xml", pvtKey);
            bout = new ByteArrayOutputStream();

            byte[] streamBuffer = new byte[1024];
            int bytesRead;
            while (true) {
                bytesRead = serverStream.read(streamBuffer);
                if (bytesRead < 0)
                    break;

                bout.write(streamBuffer, 0, bytesRead);
            }

            byte[] byteArray = bout.toByteArray();
            String strData = new String(byteArray, "UTF-8");
            if (!strData.trim().equals("")) {

                XmlResponseHandler parser = new XmlResponseHandler(8, this.activity.getApplicationContext());
                parser.parseString(strData);

                String response = parser.getResult();

                // As in the share check, item 0 is skipped and the first later item whose path
                // matches supplies the result; no match leaves "".
                if (response.equalsIgnoreCase("SUCCESS")) {
                    ArrayList<Hashtable<String, String>> ht = parser.getItems();
                    for (int i = 0; i < ht.size(); i++) {
                        Hashtable<String, String> hs = ht.get(i);
                        if (i != 0) {
                            String strPath = hs.get("path");
                            if (strPath.equals(strSelectedDrivePath + "/events.xml")) {
                                result = hs.get("result");
                                break;
                            }
                        }
                    }
                } else {

                    // A stale server address starts the background lookup and leaves the result
                    // "", so the caller goes on to load the listing.
                    if (response.indexOf("INVALID SERVER ADDRESS") != -1) {
                        this.getServerThreadCall();
                    } else {

                        result = parser.getErrorMessage();
                    }
                }
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (serverStream != null) {
                    serverStream.close();
                }
            } catch (IOException e) {
            }
        }
        return result;
    }

    // Builds the body "uid=<user>&pwd=<password>&p=<path>", adding "&pvtkey=<key>" only when a
    // private key is set, with every value URL-encoded. As a side effect it stores the
    // RESTORE_STATUS header in strRestoreStatus.
    private InputStream OpenHttpConnectionForFileExists(String sUrl, String uName, String password, String strFilePath, String strPvtKey) throws IOException {

        InputStream in = null;
        String strPostRequest = null;

        try {
            // A null key is treated like an empty one, so no pvtkey parameter is sent.
            if ((strPvtKey == null)) {
                strPvtKey = "";
            }
            String strUserNamePass = "uid=" + URLEncoder.encode(uName, "UTF-8") + "&pwd=" + URLEncoder.encode(password, "UTF-8");
            String strBackupFileAndPath = "&p=" + URLEncoder.encode(strFilePath, "UTF-8");
            strPostRequest = strUserNamePass + strBackupFileAndPath;
            // Check for encryption starts here
            if (!strPvtKey.equals("")) {
                String pvtKeyParam = "&pvtkey=" + URLEncoder.encode(strPvtKey, "UTF-8");
                strPostRequest += pvtKeyParam;
            }

            URL url = new URL(sUrl);
            HttpsURLConnection c = (HttpsURLConnection) url.openConnection();
            try {
                c.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(getActivity().getApplicationContext()));

            } catch (CertificateException e) {
                throw new IOException(getActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));

            } catch (NoSuchAlgorithmException e) {
                throw new IOException(getActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));

            } catch (KeyStoreException e) {
                throw new IOException(getActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));

            } catch (KeyManagementException e) {
                throw new IOException(getActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));

            }
            c.setRequestMethod("POST");
            c.setRequestProperty("Accept-Encoding", "gzip");
            c.setUseCaches(false);
            c.setDoInput(true);
            c.setDoOutput(true);
            DataOutputStream dStream = new DataOutputStream(c.getOutputStream());
            dStream.writeBytes(strPostRequest);
            dStream.flush();
            dStream.close();
            // Reading a header completes the request, so this follows the body write; a missing
            // header becomes "" so that later equalsIgnoreCase calls work on a non-null value.
            strRestoreStatus = c.getHeaderField("RESTORE_STATUS");
            if (strRestoreStatus == null) {
                strRestoreStatus = "";
            }

            in = c.getInputStream();
            String strGzip = c.getContentEncoding();
            if ((strGzip != null) && strGzip.equalsIgnoreCase("gzip")) {
                in = new GZIPInputStream(in);
            }
        } catch (ClientProtocolException e) {
            throw new ClientProtocolException(e.getMessage());
        } catch (IOException e) {
            throw new IOException("No Internet Connection");
        }

        return in;
    }

    private void getServerThreadCall() {
        // Looks up the current server address with the stored credentials on a new thread; nothing
        // waits for it, and only later requests benefit.
        Runnable runnable = new Runnable() {
            public void run() {
                SharedPreferences prefs = activity.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
                String uName = prefs.getString("username", "");
                String password = prefs.getString("password", "");
                AccountLoginHelper.fetchServerAddress(uName, password, context);

            }
        };

        Thread getTree = new Thread(runnable);
        getTree.start();
    }

    private void getcalendarEventsList() {
        // Builds rows only when the "configstatus" preference is "set"; otherwise the adapter
        // keeps its current list.
        try {
            SharedPreferences prefs = activity.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
            String strConfigStatus = prefs.getString("configstatus", "");
            if (strConfigStatus.equalsIgnoreCase("set")) {
                m_orders = new ArrayList<Object>();

                if ((calendarEventList != null) && (calendarEventList.size() > 0)) {
                    strTotalFiles = Integer.toString(calendarEventList.size());
                    // A fixed English locale keeps day and month names in English whatever the
                    // device language.
                    Locale locale = new Locale("en");
                    // Walks the IDs from last to first and inserts each row at size-1-i, so the
                    // rows come out in reverse parser order: with three IDs, ID 2 lands at row 0,
                    // ID 1 at row 1 and ID 0 at row 2.
                    for (int i = calendarEventList.size() - 1; i >= 0; i--) {
                        CalendarInfo calInfo = calendarEventList.get(eventid_arraylist.get(i));
                        String titlevalue = calInfo.gettitle();
                        SimpleDateFormat sdf = new SimpleDateFormat("EEE, MMM dd, yyyy, hh:mm aa", locale);
                        // The start time is formatted in the event's own time zone when one is
                        // stored, and in the device's zone otherwise.
                        if (calInfo.geteventTimezone() != null) {
                            sdf.setTimeZone(TimeZone.getTimeZone(calInfo.geteventTimezone()));
                        }

                        String date_Time = sdf.format(calInfo.getStartTime());

                        try {
                            // For all-day events the start's local wall-clock fields are re-read
                            // as GMT and then formatted. If toLocaleString does not match the
                            // parse pattern, ParseException is caught and the earlier text stays.
                            if (calInfo.getAllDay().equalsIgnoreCase("1")) {
                                SimpleDateFormat gmtTextFormat = new SimpleDateFormat("dd-MMM-yyyy hh:mm:ss a zzz");
                                Date startDate = new Date(calInfo.getStartTime().longValue());

                                try {
                                    date_Time = sdf.format((gmtTextFormat.parse(startDate.toLocaleString() + " GMT")).getTime());
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }

                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // A null or empty title is shown as "No Title".
                        if (titlevalue != null && !titlevalue.equalsIgnoreCase("")) {
                        } else {
                            titlevalue = "No Title";
                        }
                        ArrayList<String> row = new ArrayList<String>();
                        row.add(0, titlevalue);
                        row.add(1, date_Time);
                        row.add(2, calInfo.getEventID());

                        CalendarListFragment.this.m_orders.add(calendarEventList.size() - 1 - i, row);

                    }
                }

                // Waits 2000 ms before dismissing any dialog tagged "dialog" and publishing the
                // full row list; publishing also drops any active filter list.
                Thread.sleep(2000);
                removeDialog(0);
                m_adapter.setList(m_orders);
                m_adapter.notifyDataSetChanged();
            }
        } catch (SQLException e) {
            removeDialog(0);
        } catch (Exception e) {
            removeDialog(0);
        }
    }

    //function for retreieving calendar Event details
    private static Cursor getCalendarManagedCursor(String[] projection, String selection, String uri, Context context) {
        Cursor managedCursor = null;
        Uri calendars = Uri.parse("content://calendar/" + uri.toString());
        try {
            managedCursor = context.getContentResolver().query(calendars, projection, selection, null, null);
        } catch (IllegalArgumentException e) {
            managedCursor = null;
        }
        if (managedCursor == null) {
            calendars = Uri.parse("content://com.android.calendar/" + uri);
            try {
                managedCursor = context.getContentResolver().query(calendars, projection, selection, null, null);
            } catch (IllegalArgumentException e) {
                managedCursor = null;
            }
        }
        return managedCursor;
    }

    private String fetchCalendarDetails_Share() {
        // "latest" is sent to the server as an empty version.
        if (strversion.equalsIgnoreCase("latest")) {
            strversion = "";
        }
        String strResult = "";
        calendarEventList = new Hashtable<String, CalendarInfo>();
        eventid_arraylist = new ArrayList<String>();

        CalendarXMLParser parser = new CalendarXMLParser(null);
        root = Environment.getExternalStorageDirectory();
        String path = "";

        // Share files are cached under ".../calendar/other" in external storage, the same folder
        // other-device listings use.
        path = root.getAbsolutePath() + "/Android/data/" + activity.getApplication().getPackageName() + "/calendar/other";
        File eventxml = new File(path);
        if (!eventxml.exists()) {
            eventxml.mkdirs();
        }
        // When the folder cannot be created, for example with storage unmounted, the handler shows
        // "Mount the SDCard" on the main thread and the method returns "".
        if (!eventxml.isDirectory()) {
            Message msg = handler.obtainMessage();
            handler.sendMessage(msg);
            return "";
        }
        String eventxmlfile = eventxml + "/events.xml";
        File eventxmlF = new File(eventxmlfile);
        // The folder is shared with other devices' listings, so the shared file is always fetched.
        eventxmlF.delete();
        // After the delete this check normally fails, so the else branch downloads a fresh copy
        // from "<path><name>".
        if (eventxmlF.exists()) {
            parser.parseDocument(eventxmlF);
            this.calendarEventList = parser.getCalendar_Events();
            eventid_arraylist = parser.getcal_event_info();
            if (calendarEventList == null) {
                strResult = downloadCalendarXML_Share("events.xml", strSelectedDrivePath + strSelectedDriveName, strversion);
                if (strResult.equalsIgnoreCase("SUCCESS")) {
                    File downloadedEventsFile = new File(eventxmlfile);
                    try {
                        parser.parseDocument(downloadedEventsFile);
                    } catch (Exception e) {
                    }
                }
            }
        } else {
            strResult = downloadCalendarXML_Share("events.xml", strSelectedDrivePath + strSelectedDriveName, strversion);
            if (strResult.equalsIgnoreCase("SUCCESS")) {
                File downloadedEventsFile = new File(eventxmlfile);
                try {
                    parser.parseDocument(downloadedEventsFile);
                } catch (Exception e) {
                }
            }

        }
        // The file is parsed once more whatever happened above, and the result is "SUCCESS" only
        // when the parsed map is non-empty; otherwise "" replaces any download error text.
        parser.parseDocument(eventxmlF);
        this.calendarEventList = parser.getCalendar_Events();
        eventid_arraylist = parser.getcal_event_info();
        if ((calendarEventList != null) && (calendarEventList.size() > 0)) {
            strResult = "SUCCESS";
        } else {
            strResult = "";
        }
        return strResult;
    }

    private String fetchCalendarDetails() {
        // Same flow for this phone's latest backup, but a cached ".../calendar/events.xml" is
        // reused; the download runs only when no file exists or the parser returns a null map.
        if (strversion.equalsIgnoreCase("latest")) {
            strversion = "";
        }
        String strResult = "";
        calendarEventList = new Hashtable<String, CalendarInfo>();
        eventid_arraylist = new ArrayList<String>();

        CalendarXMLParser parser = new CalendarXMLParser(null);
        root = Environment.getExternalStorageDirectory();
        String path = "";

        path = root.getAbsolutePath() + "/Android/data/" + activity.getApplication().getPackageName() + "/calendar";
        File eventxml = new File(path);
        if (!eventxml.exists()) {
            eventxml.mkdirs();
        }
        if (!eventxml.isDirectory()) {
            Message msg = handler.obtainMessage();
            handler.sendMessage(msg);
            return "";
        }
        String eventxmlfile = eventxml + "/events.xml";
        File eventxmlF = new File(eventxmlfile);
        if (eventxmlF.exists()) {
            parser.parseDocument(eventxmlF);
            this.calendarEventList = parser.getCalendar_Events();
            eventid_arraylist = parser.getcal_event_info();
            if (calendarEventList == null) {
                strResult = downloadCalendarXML("events.xml", strSelectedDrivePath, strversion, "");
                if (strResult.equalsIgnoreCase("SUCCESS")) {
                    File downloadedEventsFile = new File(eventxmlfile);
                    try {
                        parser.parseDocument(downloadedEventsFile);
                    } catch (Exception e) {
                    }
                }
            }
        } else {
            strResult = downloadCalendarXML("events.xml", strSelectedDrivePath, strversion, "");
            if (strResult.equalsIgnoreCase("SUCCESS")) {
                File downloadedEventsFile = new File(eventxmlfile);
                try {
                    parser.parseDocument(downloadedEventsFile);
                } catch (Exception e) {
                }
            }

        }
        // The final parse decides the result: "SUCCESS" with at least one event, "" otherwise.
        parser.parseDocument(eventxmlF);
        this.calendarEventList = parser.getCalendar_Events();
        eventid_arraylist = parser.getcal_event_info();
        if ((calendarEventList != null) && (calendarEventList.size() > 0)) {
            strResult = "SUCCESS";
        } else {
            strResult = "";
        }
        return strResult;
    }


    // Other devices and older versions are downloaded on every load into ".../calendar/other".
    // When the download fails, its error text is returned unchanged and no parsing happens.
    private String fetchCalendarDetailsForOtherDevice() {
        String strResult = "";
        String path = "";

        strResult = downloadCalendarXML("events.xml", strSelectedDrivePath, strversion, "");
        if (strResult.equalsIgnoreCase("SUCCESS")) {
            calendarEventList = new Hashtable<String, CalendarInfo>();
            eventid_arraylist = new ArrayList<String>();

            CalendarXMLParser parser = new CalendarXMLParser(null);
            root = Environment.getExternalStorageDirectory();

            path = root.getAbsolutePath() + "/Android/data/" + activity.getApplication().getPackageName() + "/calendar/other";
            File eventxml = new File(path);
            if (!eventxml.exists()) {
                eventxml.mkdirs();
            }
            if (!eventxml.isDirectory()) {
                Message msg = handler.obtainMessage();
                handler.sendMessage(msg);
                return "";
            }
            String eventxmlfile = eventxml + "/events.xml";
            File downloadedEventsFile = new File(eventxmlfile);
            try {
                // A parse failure is ignored; an empty or null map then yields "".
                parser.parseDocument(downloadedEventsFile);
            } catch (Exception e) {

            }
            this.calendarEventList = parser.getCalendar_Events();
            eventid_arraylist = parser.getcal_event_info();
            if ((calendarEventList != null) && (calendarEventList.size() > 0)) {
                strResult = "SUCCESS";
            } else {
                strResult = "";
            }
        }
        return strResult;
    }

    //get XML from server
    private String downloadCalendarXML_Share(String strFileName, String strRemoteDir, String strVersion) {
        // Downloads a shared file into ".../calendar/other/<name>", overwriting any earlier copy.
        // The Range offset comes from the size of a "favtempfile.file" in that folder, or 0 when
        // there is none.
        String strResult = "";
        InputStream serverStream = null;
        BufferedInputStream in = null;
        FileOutputStream fos = null;
        root = Environment.getExternalStorageDirectory();
        String path = "";

        path = root.getAbsolutePath() + "/Android/data/" + activity.getApplication().getPackageName() + "/calendar/other";
        File file_path = new File(path);
        if (!file_path.exists()) {
            file_path.mkdirs();
        }

        SharedPreferences prefs = activity.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
        String evsServer = prefs.getString("shareevsserver", "");
        String cookie = prefs.getString("sharecookie", "");

        String serverUrl = "https://" + evsServer + "/evs/downloadFile";

        try {
            Long offset = new Long(0);
            File fTempFile = new File(file_path + "/" + "favtempfile.file");
            if (fTempFile.exists()) {
                String strFileSize = Utility.getFileSize(file_path + "/" + "favtempfile.file");
                offset = Long.parseLong(strFileSize);
            }
            // Joins directory and file name with exactly one slash: "/a/calendar" and "events.xml"
            // give "/a/calendar/events.xml", as does "/a/calendar/".
            serverStream = OpenHttpConnectionForPrivateXMLDownload_Share(serverUrl, cookie, strRemoteDir.endsWith("/") ? (strRemoteDir + strFileName) : (strRemoteDir + "/" + strFileName), strVersion, offset, "");
            in = new BufferedInputStream(serverStream);

            // strRestoreStatus was set by the connection call just above; "ERROR" means the body
            // is an error XML, so it is parsed for a message instead of being saved.
            if (strRestoreStatus.equalsIgnoreCase("ERROR")) {
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                byte[] streamBuffer = new byte[1024];
                int bytesRead;
                while (true) {
                    bytesRead = serverStream.read(streamBuffer);
                    if (bytesRead < 0)
                        break;

                    bout.write(streamBuffer, 0, bytesRead);
                }

                byte[] byteArray = bout.toByteArray();
                String strData = new String(byteArray, "UTF-8");
                if (!strData.trim().equals("")) {

                    XmlResponseHandler parser = new XmlResponseHandler(8, this.activity.getApplicationContext());
                    parser.parseString(strData);

                    String errorMessage = parser.getErrorMessage();
                    // A credentials error becomes a readable prompt. A stale server address starts
                    // the lookup and leaves the result "", and any other error message is returned
                    // as it is.
                    if (errorMessage.equalsIgnoreCase("invalid username or password")) {
                        strResult = "Enter a valid username/email or password to access your account";
                    } else {
                        if (parser.getErrorMessage().indexOf("INVALID SERVER ADDRESS") != -1) {
                            this.getServerThreadCall();
                        } else {

                            strResult = parser.getErrorMessage();
                        }
                    }
                } else {
                    // An empty error body is reported as "Server not responding".
                    strResult = "Server not responding";
                }

                return strResult;
            }

            String outFilePath = file_path + "/" + strFileName;
            try {
                fos = new FileOutputStream(outFilePath);
            } catch (Exception e) {
            }
            byte[] data = new byte[1024];
            int count;
            // Copies the body into the file in 1024-byte chunks and stops at the first read of
            // zero or fewer bytes.
            while (true) {
                count = in.read(data);
                if (count <= 0)
                    break;
                fos.write(data, 0, count);
            }
            serverStream.close();
            in.close();
            fos.close();
            strResult = "SUCCESS";
        } catch (ClientProtocolException e) {
            // Each exception type maps to its own message; the caller either shows it or replaces
            // it with "" after parsing.
            strResult = "Protocol not working(401 Unauthorised.) ";
        } catch (MalformedURLException e) {
            strResult = "Invalid Url";
        } catch (ProtocolException e) {
            strResult = "Protocol not working(2000 Connection failed.) ";
        } catch (FileNotFoundException e) {

            strResult = "Unable to download the file";
        } catch (Exception e) {
            strResult = "Operation failed.Try again.";
        } finally {
            // Streams are closed again here; errors from closing twice or from null streams are
            // ignored.
            try {
                serverStream.close();
                fos.close();
            } catch (Exception e) {
            }
        }

        return strResult;
    }

    //Make Private XML Download connection
    private InputStream OpenHttpConnectionForPrivateXMLDownload_Share(String url, String cookie, String downLoadFilePath, String Version, Long offset, String menuitem) throws IOException {
        // Posts "p=<path>&version=<version>&iscontacts=yes" with the share cookie. The Range
        // header is "bytes=<offset>-<menuitem>"; with offset 0 and an empty menuitem it reads
        // "bytes=0-", the whole file from the start.
        InputStream in = null;
        String strPostRequest = null;
        try {
            String strDownloadFile = "p=" + URLEncoder.encode(downLoadFilePath, "UTF-8");
            String strVersion = "&version=" + URLEncoder.encode(Version, "UTF-8");
            String iscontatcs = "&iscontacts=" + URLEncoder.encode("yes", "UTF-8");
            strPostRequest = strDownloadFile + strVersion + iscontatcs;
            URL requestUrl = new URL(url);

            HttpsURLConnection c = (HttpsURLConnection) requestUrl.openConnection();
            try {
                c.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(getActivity().getApplicationContext()));

            } catch (CertificateException e) {
                throw new IOException(getActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));

            } catch (NoSuchAlgorithmException e) {
                throw new IOException(getActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));

            } catch (KeyStoreException e) {
                throw new IOException(getActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));

            } catch (KeyManagementException e) {
                throw new IOException(getActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));

            }
            c.setRequestMethod("POST");
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            c.setRequestProperty("Range", "bytes=" + offset + "-" + menuitem);
            c.setRequestProperty("Cookie", cookie);
            c.setRequestProperty("Accept-Encoding", "gzip");
            c.setUseCaches(false);
            c.setDoInput(true);
            c.setDoOutput(true);
            DataOutputStream dStream = new DataOutputStream(c.getOutputStream());
            dStream.writeBytes(strPostRequest);
            dStream.flush();
            dStream.close();
            // Records RESTORE_STATUS for the caller, "" when the server sends none.
            strRestoreStatus = c.getHeaderField("RESTORE_STATUS");
            if (strRestoreStatus == null) {
                strRestoreStatus = "";
            }
            in = c.getInputStream();
            String strGzip = c.getContentEncoding();
            if ((strGzip != null) && strGzip.equalsIgnoreCase("gzip")) {
                in = new GZIPInputStream(in);
            }
        } catch (ClientProtocolException e) {
            throw new ClientProtocolException(e.getMessage());
        } catch (IOException e) {
            throw new IOException("No Internet Connection");
        }
        return in;
    }

    //Make Private XML Download connection
    private InputStream OpenHttpConnectionForPrivateXMLDownload(String sUrl, String uName, String password, String strFileName, String strRemoteDir, String strVersion, String strPvtKey) throws IOException {
        // Same download request authenticated by stored credentials: the body carries uid, pwd, p
        // as "<dir>/<name>", version and iscontacts=yes, plus pvtkey only when a private key is
        // set.
        InputStream in = null;
        String strPostRequest = null;
        try {
            if (strPvtKey == null) {
                strPvtKey = "";
            }
            String strUserNamePass = "uid=" + URLEncoder.encode(uName, "UTF-8") + "&pwd=" + URLEncoder.encode(password, "UTF-8");
            String strRestoreFileAndPath = "&p=" + URLEncoder.encode(strRemoteDir + "/" + strFileName, "UTF-8");
            String versionParam = "&version=" + URLEncoder.encode(strVersion, "UTF-8");
            String iscontatcs = "&iscontacts=" + URLEncoder.encode("yes", "UTF-8");
            strPostRequest = strUserNamePass + strRestoreFileAndPath + versionParam + iscontatcs;
            //Check for encryption starts here
            if (!strPvtKey.equals("")) {
                String pvtKeyParam = "&pvtkey=" + URLEncoder.encode(strPvtKey, "UTF-8");
                strPostRequest += pvtKeyParam;

            }
            URL url = new URL(sUrl);

            HttpsURLConnection c = (HttpsURLConnection) url.openConnection();
            try {
                c.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(getActivity().getApplicationContext()));

            } catch (CertificateException e) {
                throw new IOException(getActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));

            } catch (NoSuchAlgorithmException e) {
                throw new IOException(getActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));

            } catch (KeyStoreException e) {
                throw new IOException(getActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));

            } catch (KeyManagementException e) {
                throw new IOException(getActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));

            }
            c.setRequestMethod("POST");
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            c.setRequestProperty("Accept-Encoding", "gzip");
            c.setUseCaches(false);
            c.setDoInput(true);
            c.setDoOutput(true);
            DataOutputStream dStream = new DataOutputStream(c.getOutputStream());
            dStream.writeBytes(strPostRequest);
            dStream.flush();
            dStream.close();
            strRestoreStatus = c.getHeaderField("RESTORE_STATUS");
            if (strRestoreStatus == null) {
                strRestoreStatus = "";
            }
            in = c.getInputStream();
            String strGzip = c.getContentEncoding();
            if ((strGzip != null) && strGzip.equalsIgnoreCase("gzip")) {
                in = new GZIPInputStream(in);
            }

        } catch (ClientProtocolException e) {
            throw new ClientProtocolException(e.getMessage());
        } catch (IOException e) {
            throw new IOException("No Internet Connection");
        }

        return in;
    }

    //get XML from server
    private String downloadCalendarXML(String strFileName, String strRemoteDir, String strVersion, String etEventid) {
        // Writes to ".../calendar" only for this phone's latest backup and to ".../calendar/other"
        // for every other case, which fetchCalendarDetails and fetchCalendarDetailsForOtherDevice
        // read back.
        String strResult = "";
        InputStream serverStream = null;
        BufferedInputStream in = null;
        root = Environment.getExternalStorageDirectory();
        String path = "";

        if (isMyPhone && strversion.equals("")) {
            path = root.getAbsolutePath() + "/Android/data/" + activity.getApplication().getPackageName() + "/calendar";
        } else {
            path = root.getAbsolutePath() + "/Android/data/" + activity.getApplication().getPackageName() + "/calendar/other";
        }
        File file_path = new File(path);
        if (!file_path.exists()) {
            file_path.mkdirs();
        }
        FileOutputStream fos = null;
        SharedPreferences prefs = activity.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
        String uName = prefs.getString("username", "");
        String password = prefs.getString("password", "");
        String encVal = prefs.getString("encpassword", "");
        String pvtKey = "";
        // The private key is decrypted from preferences on each call and sent only when one is
        // stored.
        if ((encVal != null) && !encVal.equalsIgnoreCase("")) {
            pvtKey = Utility.getDecryptedPvtKey(activity.getApplicationContext(), encVal);
        }
        String strServer = prefs.getString("servername", "");

        String serverUrl = "https://" + strServer + "/evs/downloadFile";
        try {
            serverStream = OpenHttpConnectionForPrivateXMLDownload(serverUrl, uName, password, strFileName, strRemoteDir, strVersion, pvtKey);
            in = new BufferedInputStream(serverStream);

            // An "ERROR" status header means the body holds an error XML rather than the calendar
            // file; the mapped message is returned without touching the local file.
            if (strRestoreStatus.equalsIgnoreCase("ERROR")) {
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                byte[] streamBuffer = new byte[1024];
                int bytesRead;
                while (true) {
                    bytesRead = serverStream.read(streamBuffer);
                    if (bytesRead < 0)
                        break;

                    bout.write(streamBuffer, 0, bytesRead);
                }

                byte[] byteArray = bout.toByteArray();
                String strData = new String(byteArray, "UTF-8");
                if (!strData.trim().equals("")) {

                    XmlResponseHandler parser = new XmlResponseHandler(8, this.activity.getApplicationContext());
                    parser.parseString(strData);
                    String errorMessage = parser.getErrorMessage();
                    if (errorMessage.equalsIgnoreCase("invalid username or password")) {
                        strResult = "Enter a valid username/email or password to access your account";
                    } else {
                        if (parser.getErrorMessage().indexOf("INVALID SERVER ADDRESS") != -1) {
                            this.getServerThreadCall();
                        } else {

                            strResult = parser.getErrorMessage();
                        }
                    }
                } else {
                    strResult = "Server not responding";
                }
                return strResult;
            }

            // The response overwrites "<folder>/events.xml", so a cached copy is replaced only
            // after the server answered without an error status.
            String outFilePath = file_path + "/" + strFileName;
            try {
                fos = new FileOutputStream(outFilePath);
            } catch (Exception e) {
            }
            byte[] data = new byte[1024];
            int count;
            while (true) {
                count = in.read(data);
                if (count <= 0)
                    break;
                fos.write(data, 0, count);
            }
            serverStream.close();
            in.close();
            fos.close();

            strResult = "SUCCESS";

        } catch (ClientProtocolException e) {
            strResult = "Protocol not working(401 Unauthorised.) ";
        } catch (MalformedURLException e) {
            strResult = "Invalid Url";
        } catch (ProtocolException e) {
            strResult = "Protocol not working(2000 Connection failed.) ";
        } catch (FileNotFoundException e) {

            strResult = "Unable to download the file";
        } catch (Exception e) {
            strResult = "Operation failed.Try again.";
        } finally {
            try {
                serverStream.close();
                fos.close();
            } catch (Exception e) {
            }
        }

        return strResult;
    }

    public void removeExportDialog() {
        // Dismisses whatever DialogFragment holds the shared "dialog" tag; any exception, for
        // example when the fragment is detached, is ignored.
        try {
            DialogFragment ndf = (DialogFragment) getFragmentManager().findFragmentByTag("dialog");
            if (ndf != null) {
                ndf.dismiss();
            }
        } catch (Exception e) {
        }

    }

    public void removeCalendarDialog() {
        try {
            DialogFragment ndf = (DialogFragment) getFragmentManager().findFragmentByTag("dialog");
            if (ndf != null) {
                ndf.dismiss();
            }
        } catch (Exception e) {
        }

    }


    // Used by getcalendarEventsList to close the loading dialog; like the two methods above, it
    // acts on the single "dialog" tag.
    public void removeDialog(int id) {
        try {
            DialogFragment ndf = (DialogFragment) getFragmentManager().findFragmentByTag("dialog");
            if (ndf != null) {
                ndf.dismiss();
            }
        } catch (Exception e) {
        }

    }

    void showDialog(int id) {
        // Shows a CalendarRestoreDialog for the given id with this fragment passed in;
        // launchRestoreTask uses id 6 while the restore runs.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.detach(prev);
        }
        CalendarRestoreDialog newFragment = new CalendarRestoreDialog(id, this);
        newFragment.show(ft, "dialog");
    }

    void showExportDialog(Bundle args) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.detach(prev);
        }
        ShareChooserFragment newFragment = new ShareChooserFragment();
        newFragment.setArguments(args);
        // Request code 4000 marks this fragment as the chooser's target, so the chooser can report
        // back to it.
        newFragment.setTargetFragment(this, 4000);
        newFragment.show(ft, "dialog");
    }


    void showOptionsDialogFromListing(int id) {
        // Opens the restore options dialog (id 2 from the action mode and onResume); its choice
        // leads to launchRestoreTask.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.detach(prev);
        }
        CalendarRestoreDialog newFragment = new CalendarRestoreDialog(id, null);
        newFragment.showFor(ft, "dialog", this);
    }

    void showCalendarDialog(int id, Bundle args) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.detach(prev);
        }
        CalendarRestoreDialog newFragment = new CalendarRestoreDialog(id, null);
        if (args != null) {
            newFragment.setArguments(args);
        }
        newFragment.showFor(ft, "dialog", this);
    }


    // Builds one flag per event of eventid_arraylist, in that order (the one the restore reads),
    // whatever the search shows. A flag is true when that event's ID is in bCheckedList.
    void generateSelectedList() {
        selectedList = new ArrayList<Boolean>();
        for (int i = 0; i < eventid_arraylist.size(); ++i) {
            // An ID that does not parse falls back to 0, the same fallback getItemId uses, so such
            // events line up with the rows they came from.
            long id = 0;
            try {
                id = Long.parseLong(eventid_arraylist.get(i));
            } catch (NumberFormatException e) {
            }
            boolean val = m_adapter.bCheckedList.containsKey(id);
            selectedList.add(val);
        }
    }


    void selectAll() {
        // Checks only the rows the adapter currently holds, so with a search active only the
        // matching events are selected.
        for (int i = 0; i < m_adapter.getCount(); ++i) {
            m_adapter.bCheckedList.put(m_adapter.getItemId(i), true);
        }
        m_adapter.notifyDataSetChanged();
        mode.invalidate();
    }

    void launchRestoreTask(boolean ask_ans) {
        // Order matters: closing the action mode leaves bCheckedList intact, so
        // generateSelectedList can still read it after the options dialog is swapped for the
        // progress dialog.
        hideActionMode();
        removeCalendarDialog();
        showDialog(6);
        generateSelectedList();

        // The task receives the flags, the parsed events and their ID order; the last argument
        // marks a share listing.
        if (isfromShare != null) {
            restoreCalendarEventsTask = new RestoreCalendarTask(this, activity, ask_ans, selectedList, calendarEventList, strversion, isMyPhone, strSelectedDrivePath, eventid_arraylist, true);
        } else {
            restoreCalendarEventsTask = new RestoreCalendarTask(this, activity, ask_ans, selectedList, calendarEventList, strversion, isMyPhone, strSelectedDrivePath, eventid_arraylist, false);
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            restoreCalendarEventsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            restoreCalendarEventsTask.execute();
        }
    }

    @Override
    public void onRestoreCalendarTaskCompleted() {
        removeCalendarDialog();
        Utility.showToast(activity.getApplicationContext(), "Calendar events restored");
    }

    public void fromVersion(String data) {
        // A fresh adapter drops the old rows, selection and filter list before the chosen version
        // loads; an empty version takes the existence-check path as on first load.
        m_orders = new ArrayList<Object>();
        m_adapter = new OrderAdapter(activity, m_orders, OrderAdapter.NON_EDIT_MODE);
        backup_header.setVisibility(View.GONE);
        lv.setAdapter(m_adapter);
        m_adapter.notifyDataSetChanged();

        this.strversion = data;


        if (!strversion.equals("")) {
            displaycalendarTask = new DisplayCalendarTask(this);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                displaycalendarTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                displaycalendarTask.execute();
            }
        } else {
            fileExistTask = new FileExistTask(this);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                fileExistTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                fileExistTask.execute();
            }
        }
    }

    @Override
    public void onFileFolderDetailsTaskCompleted() {
        // Stores the last-modified time as backup_time and shows it now only if rows are already
        // loaded; otherwise onDisplayTaskCompleted shows it later.
        String result = fileFolderDetailsTask.getResult();
        if (result.equalsIgnoreCase("SUCCESS")) {
            backup_time = fileFolderDetailsTask.getLmd();
            if (m_adapter.getCount() > 0) {
                showBackupTime(backup_time);
            }
        }
    }

    public interface OnCalendarListItemSelectedListener {
        public void onCalendarListItemSelected(CalendarInfo calInfo, String version, Boolean isMyphone, String strPath, boolean share);
    }

    public int numberListItems() {
        // Returns 0 before onCreateView has built the adapter.
        return (m_adapter == null) ? 0 : m_adapter.getCount();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        cancelRestoreCalendarEventsTask();
    }

    void cancelRestoreCalendarEventsTask() {
        if (restoreCalendarEventsTask != null) {
            restoreCalendarEventsTask.cancel(true);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Any denied permission clears the flag, and a denial without a rationale to show marks
        // the denial as permanent. With a full grant, the options dialog waits for onResume, which
        // follows once the system permission prompt closes.
        if (requestCode == 217) {
            hasStoragePermissionsForSave = true;
            for (int index = 0, len = permissions.length; index < len; index++) {
                String permission = permissions[index];

                if (grantResults[index] == PackageManager.PERMISSION_DENIED) {
                    hasStoragePermissionsForSave = false;
                    if (!shouldShowRequestPermissionRationale(permission)) {
                        neverAskAgainClickedForStorage = true;
                    }
                }
            }
            if (hasStoragePermissionsForSave) {
                showDialog = true;

            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Show the restore options once the requested permissions were granted
        if (showDialog) {
            showDialog = false;
            showOptionsDialogFromListing(2);
        }
    }

    protected void backupCalendar() {
        backupCalendar(activity);
    }

    /**
     * Starts a calendar backup of this phone (the backup-all chain's calendar step); false, and no
     * backup, when the device calendar holds no events.
     */
    public static boolean backupCalendar(Activity activity) {
        if (!checkEventsExists(activity)) {
            return false;
        }
        // Hands the actual work to UtilityBackupAll under the "Calendar" label, after the event
        // check above.
        UtilityBackupAll.Backupnext(activity.getApplicationContext(), "Calendar");
        return true;
    }

    // Loads events in the background. When the list is empty, onPreExecute shows "Loading..." and
    // disables the buttons and menu; doInBackground picks the share, own-latest or other-device
    // fetch; onPostExecute re-enables the controls and calls onDisplayTaskCompleted on the main
    // thread.
    public class DisplayCalendarTask extends AsyncTask<Uri, Void, Void> {
        private String strResult = "";
        /**
         * Holds the fragment, not an Activity; callbacks go through it.
         */
        private CalendarListFragment activity;

        private DisplayCalendarTask(CalendarListFragment act) {
            this.activity = act;
        }

        public String getResult() {
            return strResult;
        }

        @Override
        protected void onPreExecute() {
            activity.myProgressBar.setVisibility(View.VISIBLE);
            // Loading feedback appears only when no rows are shown yet, so a reload keeps the old
            // list visible.
            if (m_adapter.isEmpty()) {
                isMenuEnabled = false;
                getActivity().invalidateOptionsMenu();
                activity.textEmpty.setText("Loading...");
                activity.backupButton.setEnabled(false);
                activity.versionButton.setEnabled(false);
                activity.backupButton.setClickable(false);
                activity.versionButton.setClickable(false);

                noCalendar_image.setVisibility(View.GONE);
            }
        }

        @Override
        protected Void doInBackground(Uri... params) {
            // The fetch is chosen in this order: share listing, then this phone's latest backup,
            // then any other device or version.
            if (isfromShare != null) {
                strResult = fetchCalendarDetails_Share();
            } else if (isMyPhone && strversion.equals("")) {
                strResult = fetchCalendarDetails();
            } else {
                strResult = fetchCalendarDetailsForOtherDevice();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            activity.textEmpty.setText("");

            activity.backupButton.setEnabled(true);
            activity.versionButton.setEnabled(true);
            activity.backupButton.setClickable(true);
            activity.versionButton.setClickable(true);

            if (isfromShare != null) {
                activity.versionButton.setVisibility(View.GONE);
            }
            noCalendar_image.setVisibility(View.GONE);
            notifyActivityTaskCompleted();
        }

        private void notifyActivityTaskCompleted() {
            if (null != activity) {
                activity.onDisplayTaskCompleted();
            }
        }
    }

    // Checks that the backup file exists before loading, with the same loading feedback as
    // DisplayCalendarTask. The version button is re-enabled only for a "SUCCESS" result; an empty
    // result continues into loading, whose completion enables it.
    public class FileExistTask extends AsyncTask<Uri, Void, Void> {
        private String strResult = "";
        private CalendarListFragment activity;

        private FileExistTask(CalendarListFragment act) {
            this.activity = act;
        }

        public String getResult() {
            return strResult;
        }

        @Override
        protected void onPreExecute() {
            activity.myProgressBar.setVisibility(View.VISIBLE);
            if (m_adapter.isEmpty()) {
                isMenuEnabled = false;
                getActivity().invalidateOptionsMenu();
                activity.textEmpty.setText("Loading...");
                noCalendar_image.setVisibility(View.GONE);
                backupButton.setEnabled(false);
                versionButton.setEnabled(false);
                backupButton.setClickable(false);
                versionButton.setClickable(false);
            }
        }

        @Override
        protected Void doInBackground(Uri... params) {
            // Share listings use the cookie-based check; all others use the stored credentials.
            if (isfromShare != null) {
                strResult = whetherFileExists_Share();
            } else {
                strResult = whetherFileExists();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            activity.textEmpty.setText("");
            backupButton.setEnabled(true);

            if (strResult.equalsIgnoreCase("SUCCESS")) {
                versionButton.setEnabled(true);
            }
            backupButton.setClickable(true);
            versionButton.setClickable(true);

            if (isfromShare != null) {
                activity.versionButton.setVisibility(View.GONE);
            }
            noCalendar_image.setVisibility(View.GONE);
            notifyActivityTaskCompleted();
        }

        private void notifyActivityTaskCompleted() {
            if (null != activity) {
                activity.onFileExistTaskCompleted();
            }
        }
    }

    // Reacts to the calendar backup broadcast. After a successful upload it clears and reloads the
    // list, but only when the upload path equals the listed path plus "/", e.g. "/calendar" needs
    // "/calendar/".
    public class ResponseReceiverForCalendar extends BroadcastReceiver {
        public static final String ACTION_RESP = "com.dordero.intent.action.idrive_calendar_backup";

        @Override
        public void onReceive(Context context, Intent intent) {
            String result = intent.getStringExtra("uploadresult");
            String uploadFilePath = intent.getStringExtra("uploadfilepath");
            if (result.equalsIgnoreCase("SUCCESS")) {
                isbackedup = true;
                if (uploadFilePath.equalsIgnoreCase(strSelectedDrivePath + "/")) {
                    m_adapter.clear();
                    displaycalendarTask = new DisplayCalendarTask(CalendarListFragment.this);
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        displaycalendarTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        displaycalendarTask.execute();
                    }
                }
            } else if (m_adapter.getCount() == 0) {
                textEmpty.setText("No Events");
            }
        }
    }

    // Caches the row's views on the recycled row view so getView need not look them up again.
    private static class ViewHolder {
        TextView title;
        CheckBox checkBox;
        TextView date_time;
    }

    // items is the list currently shown: m_orders itself, or a filtered copy after a search.
    // bCheckedList keys are event IDs from getItemId, so checks follow events rather than
    // positions.
    private class OrderAdapter extends BaseAdapter implements Filterable {

        private LayoutInflater vi;
        private ArrayList<Object> items;
        static final int EDIT_MODE = 1, NON_EDIT_MODE = 0;
        int _mode;
        public HashMap<Long, Boolean> bCheckedList;

        public OrderAdapter(Context context, ArrayList<Object> items, int mode) {
            setList(items);
            _mode = mode;
            bCheckedList = new HashMap<Long, Boolean>();
            // The inflater comes from the fragment's activity field.
            vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        }

        public Filter getFilter() {
            return calendarFilter;
        }

        CalendarFilter calendarFilter = new CalendarFilter();

        /**
         * Because setList stores the reference, clearing an unfiltered adapter also empties
         * m_orders.
         */
        void clear() {
            items.clear();
            bCheckedList.clear();
            notifyDataSetChanged();
        }

        boolean isItEditMode() {
            return _mode == EDIT_MODE;
        }

        /**
         * Entering EDIT_MODE clears the selection; leaving it keeps the selection, which
         * launchRestoreTask relies on.
         */
        void setMode(int mode) {
            _mode = mode;
            if (mode == EDIT_MODE) {
                bCheckedList.clear();
            }
        }

        @Override
        public int getCount() {
            return items.size();
        }

        void setList(ArrayList<Object> items) {
            this.items = items;
        }

        public ArrayList<Object> getList() {
            return this.items;
        }

        public View getView(int position, View convertView, ViewGroup parent) {


            ViewHolder viewHolder = null;
            View v = convertView;
            // Builds a row view only when none is offered for recycling; a recycled view reuses
            // its tagged holder.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                v = vi.inflate(R.layout.calendaritem, null);
                viewHolder.title = (TextView) v.findViewById(R.id.listdata_calendar);
                viewHolder.date_time = (TextView) v.findViewById(R.id.date_textview);
                viewHolder.checkBox = (CheckBox) v.findViewById(R.id.checkBox_calender);
                v.setTag(viewHolder);
            } else {

                viewHolder = (ViewHolder) convertView.getTag();
            }
            ArrayList<String> o = (ArrayList<String>) this.getItem(position);
            // Shows column 0 as the title and column 1 as the formatted start; a row with a null
            // title keeps the recycled view's old text.
            if (this.items != null && items.size() > 0) {
                if (o.get(0) != null) {

                    String folderName = o.get(0).toString();
                    String date_time = o.get(1).toString();

                    viewHolder.title.setText(folderName);
                    viewHolder.date_time.setText(date_time);

                }
            }
            // Checkboxes appear only in edit mode, checked when the row's event ID is selected.
            if (isItEditMode()) {
                viewHolder.checkBox.setVisibility(View.VISIBLE);
                boolean val = bCheckedList.containsKey(this.getItemId(position));
                viewHolder.checkBox.setChecked(val);
            } else {
                viewHolder.checkBox.setVisibility(View.GONE);
            }
            return v;

        }

        public Object getItem(int position) {
            return items.get(position);
        }

        public long getItemId(int position) {
            // Parses column 2 (the event ID) as the row ID. A null or non-numeric ID gives 0, so
            // such rows all share that key in bCheckedList.
            long result = 0;

            ArrayList<String> p = (ArrayList<String>) getItem(position);
            String title = (p.get(2) != null) ? p.get(2) : null;

            if (title != null) {
                try {
                    result = Long.parseLong(title);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }

            return result;
        }
    }

    // Case-insensitive substring match on titles: the query "meet" keeps "Team Meeting". A blank
    // or whitespace-only query returns m_orders itself.
    private class CalendarFilter extends Filter {


        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            String fileName = constraint.toString();
            FilterResults results = new FilterResults();

            ArrayList<ArrayList<String>> filteredList = new ArrayList<ArrayList<String>>();
            // Reads the full list from the fragment every time, so narrowing or widening a query
            // never depends on the previous result.
            ArrayList<ArrayList<String>> original = (ArrayList<ArrayList<String>>) (ArrayList<?>) m_orders;
            if (original == null) {
                results.values = m_orders;
                return results;
            }
            if (fileName.trim().equals("")) {
                results.values = m_orders;
            } else {
                for (int i = 0; i < original.size(); i++) {
                    ArrayList<String> ft = original.get(i);
                    String x = ft.get(0);

                    if (x.toLowerCase().contains(fileName.toLowerCase())) {
                        filteredList.add(ft);
                    }
                }
                results.values = filteredList;
            }

            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            if ((results == null) || (results.values == null)) {
                textEmpty.setText(NO_EVENTS);
                return;
            }

            ArrayList<Object> filteredFtList = (ArrayList<Object>) results.values;
            m_adapter.setList(filteredFtList);
            m_adapter.notifyDataSetChanged();

            if (filteredFtList.size() < 1) {
                textEmpty.setText(NO_EVENTS);
            } else {
                textEmpty.setText("");
            }
        }
    }

    // Created with the no-argument constructor, so it runs on the thread that constructs the
    // fragment; background fetches post to it to show the unmounted-storage toast.
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            Toast.makeText(activity, "Mount the SDCard", Toast.LENGTH_LONG).show();
        }
    };
}
