/*
 * Builds the app's dialogs from one fragment. A constructor picks a numeric id, and onCreateDialog
 * switches on it to return a progress spinner, an alert built over a custom layout, or, for
 * unknown ids, the inherited default. The button and key listeners call back into the host screen,
 * or into the fragment field, to start deletes, uploads, folder creation, key entry and account
 * actions, and some of them write shared preferences. The constructors only store fields, so the
 * id, the strings and the host references must be in place before the dialog is first built. The
 * instance is retained across configuration changes, and onDestroyView clears the dialog's dismiss
 * message while it is retained.
 */
package com.dordero.android.ibackup.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnKeyListener;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceFragmentCompat;
import androidx.fragment.app.Fragment;

import com.dordero.android.ibackup.activity.util.ClearableEditText;
import com.dordero.android.ibackup.activity.util.Utility;
import com.dordero.android.ibackup.activity.util.UtilityBackupAll;

import java.util.HashSet;
import java.util.Set;

/**
 * Builds one of many dialogs, chosen by dialogId in onCreateDialog. The host activity or fragment is
 * reached through getActivity() casts or the fragment field, so each id assumes a particular host
 * type. A cast to the wrong host throws ClassCastException when the dialog is built or when a
 * button is clicked.
 */
@SuppressLint("InflateParams")
public class DialogFragmentHandler extends BaseFragment {
    // key to identify which dialog has to be created.
    private int dialogId;
    /**
     * Holds the spinner from whichever progress case ran last (3, 4, 6, 7, 11, 12, 13, 15, 19, 25,
     * 28 or 29). Each of those cases replaces it with a new ProgressDialog on every build.
     */
    private ProgressDialog myProgressDialog = null;

    /**
     * Holds the alert built by most of the alert cases. Listeners in cases 23 and 24 read this
     * field when they are clicked, not when they are built, so they see the dialog that is
     * assigned later in the same case. Case 16 returns its alert without storing it here.
     */
    @SuppressWarnings("deprecation")
    private AlertDialog myStatusDialog = null;

    /**
     * Set only by case 14, to the bar inside the download layout, and null for every other id.
     * Because it is public, code that holds this instance can move the bar after onCreateDialog
     * returns.
     */
    public ProgressBar progressBar;
    /**
     * Set by the (Fragment, int) constructor. Cases 0, 5 and 14 act on it only when it is a
     * FileDetailFragment. A null value fails that instanceof test, so those buttons then do
     * nothing beyond their normal closing.
     */
    public Fragment fragment;

    String strSelectedDrivePath = ""; // We need to get this value from
    // calling activity.

    String strFileLocalPath = "";

    private SharedPreferences settings;
    /**
     * Set by the (int, Activity) constructor. The cases below reach the host through
     * getActivity(), not through this field.
     */
    private Activity activity = null;

    /**
     * Set by the (Context, int, String) constructor. Case 1 reads the account type from
     * preferences instead of from this field.
     */
    private String acctype = "";
    /**
     * Set by the (int, String) constructor to the same string as strUserLocation. Only the
     * photos-only path of case 10 compares it, against enable with case ignored.
     */
    private String plan = "";

    /**
     * The two buttons of the case 18 folder layout, kept as fields. Case 23 finds the same two ids
     * but holds them in locals.
     */
    private Button newFolderOKButton = null;
    private Button newFolderCancelButton = null;
    /**
     * Set only by the (Context, int, String) constructor.
     */
    Context context;
    private PreferenceFragmentCompat preferenceFragment;
    /**
     * Passed to the host's openVerificationLink when OK is tapped in case 21.
     */
    private String strUserLocation = "";
    /**
     * Receives the trimmed, non-blank key typed in case 22, just before the host starts validating
     * it.
     */
    private String encValue = "";

    /**
     * Id 50 matches no case in the switch, so a dialog built after this constructor falls through
     * to the inherited onCreateDialog.
     */
    public DialogFragmentHandler() {
        this.dialogId = 50;

    }

    /**
     * Leaves fragment null, so cases 0, 5 and 14 built this way never call into a pager.
     */
    public DialogFragmentHandler(int id) {
        this.dialogId = id;
    }

    public DialogFragmentHandler(int id, Activity activity) {
        this.dialogId = id;
        this.activity = activity;
    }

    /**
     * The one string fills both plan and strUserLocation, so case 10 and case 21 read the same
     * value under two names.
     */
    public DialogFragmentHandler(int key, String strUsrLocation) {
        this.dialogId = key;
        this.plan = strUsrLocation;
        this.strUserLocation = strUsrLocation;
    }

    public DialogFragmentHandler(Context context, int key, String accountType) {
        this.context = context;
        this.dialogId = key;
        this.acctype = accountType;
    }

    public DialogFragmentHandler(PreferenceFragmentCompat preferenceFragment, int id) {
        this.preferenceFragment = preferenceFragment;
        this.dialogId = id;
    }

    /**
     * The only constructor that sets fragment. Use it for ids 0, 5 and 14, so their buttons can
     * reach the FileDetailFragment that owns them.
     */
    public DialogFragmentHandler(Fragment fragment, int id) {
        this.fragment = fragment;
        this.dialogId = id;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this same instance across configuration changes. This matters because dialogId and the
        // host references are plain fields set by the constructors and are never saved into the
        // arguments Bundle.
        setRetainInstance(true);
    }

    /**
     * Reads the two path strings from the arguments, then builds the dialog for dialogId. Every
     * case inflates its views or creates its dialog through getActivity(), so the fragment must be
     * attached when this runs. The casts inside each case decide which host class it needs. A new
     * dialog object is made on each call, and the listeners read host state when they are clicked,
     * not when they are built.
     */
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Bundle bundle = this.getArguments();
        if (bundle != null) {
            // Bundle.getString returns null for a missing key, so an arguments Bundle without
            // these keys sets both fields to null, not to the empty default. Without any
            // arguments, both fields keep their earlier values.
            strSelectedDrivePath = bundle.getString("selecteddrivepath");
            strFileLocalPath = bundle.getString("localfilepath");
        }

        // Any id without a case, such as 26 or the 50 set by the default constructor, goes on to
        // the super call after the switch.
        switch (this.dialogId) {
            // Delete confirmation. OK and Cancel both close the dialog, and only OK with a pager
            // owner starts the delete.
            case 0:
                OnClickListener okListener = new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // OK deletes only when the owning fragment is the pager (FileDetailFragment). With any
                        // other owner, the click just closes the dialog, because AlertDialog
                        // buttons dismiss on click.
                        if (fragment instanceof FileDetailFragment) {
                            ((FileDetailFragment) fragment).startDelete();
                        }

                    }
                };
                OnClickListener cancelListener = new OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                         int whichButton) {
                        dialog.dismiss();
                    }
                };
                LayoutInflater li = (LayoutInflater) getActivity()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // inflate with a null parent returns the new layout without attaching it. With a
                // non-null parent it attaches the layout and returns that parent instead, so the
                // view handed to setView depends on what this lookup of enclayout finds in the
                // host. The later cases make the same kind of call.
                View view = li.inflate(R.layout.custom_dialog, (ViewGroup) getActivity()
                        .findViewById(R.id.enclayout));

                TextView text = (TextView) view.findViewById(R.id.text);
                text.setText("Are you sure you want to delete the selected item?");

                AlertDialog.Builder logout = new AlertDialog.Builder(getActivity());
                logout.setView(view);

                logout.setPositiveButton("OK", okListener);
                logout.setNegativeButton("Cancel", cancelListener);
                // The back key cancels the dialog, but setCanceledOnTouchOutside(false) ignores
                // taps outside it. Most alert cases below repeat this pair of settings.
                myStatusDialog = logout.create();
                myStatusDialog.setCancelable(true);
                myStatusDialog.setCanceledOnTouchOutside(false);
                return myStatusDialog;

            // Quota prompt. The instanceof test makes Upgrade a no-op on any host that is not
            // BackupallActivtiy.
            case 1:
                OnClickListener upgradeListener = new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (getActivity() instanceof BackupallActivtiy) {
                            ((BackupallActivtiy) getActivity()).startUpgrade();
                        }

                    }
                };
                OnClickListener cancelUpgradeListener = new OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                         int whichButton) {
                        dialog.dismiss();
                    }
                };
                LayoutInflater liupgrade = (LayoutInflater) getActivity()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View viewupgrade = liupgrade.inflate(R.layout.custom_dialog, (ViewGroup) getActivity()
                        .findViewById(R.id.enclayout));

                TextView textupgrade = (TextView) viewupgrade.findViewById(R.id.text);
                textupgrade
                        .setText("Your account has exceeded the quota. Upgrade to continue.");

                AlertDialog.Builder upgrade = new AlertDialog.Builder(getActivity());
                upgrade.setView(viewupgrade);
                // Read from the shared IBackupPrefFile store. Mode 0 is the same value as
                // Context.MODE_PRIVATE.
                SharedPreferences settingsupgrade = getActivity().getSharedPreferences(
                        "IBackupPrefFile", 0);
                // An accounttype of S, in either case, hides Upgrade and leaves only Cancel. A
                // missing value reads as the empty string, so Upgrade is shown. Example: a stored
                // s gives one button, while a stored P gives two.
                if (!settingsupgrade.getString("accounttype", "").equalsIgnoreCase("S")) {
                    upgrade.setPositiveButton("Upgrade", upgradeListener);
                }
                upgrade.setNegativeButton("Cancel", cancelUpgradeListener);
                myStatusDialog = upgrade.create();
                myStatusDialog.setCancelable(true);
                myStatusDialog.setCanceledOnTouchOutside(false);
                return myStatusDialog;

            case 2:

                OnClickListener okListenercontact = new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                };
                OnClickListener cancelListenercontact = new OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                         int whichButton) {

                    }
                };
                LayoutInflater licontact = (LayoutInflater) getActivity()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // This case uses layout_root, not enclayout, as the parent lookup for inflate.
                View viewcontact = licontact.inflate(R.layout.custom_dialog, (ViewGroup) getActivity()
                        .findViewById(R.id.layout_root));

                TextView textcontact = (TextView) viewcontact.findViewById(R.id.text);
                textcontact.setText("Would you like to backup contact(s)?");

                AlertDialog.Builder contactBackup = new AlertDialog.Builder(getActivity());
                contactBackup.setView(viewcontact);
                contactBackup.setPositiveButton("OK", okListenercontact);
                contactBackup
                        .setNegativeButton("Cancel", cancelListenercontact);
                // No cancel flags are set here, so back and outside taps keep the dialog's default
                // behaviour.
                myStatusDialog = contactBackup.create();
                return myStatusDialog;

            case 3:

                // Indeterminate and not cancelable, so it stays open until code dismisses it.
                myProgressDialog = new ProgressDialog(getActivity());
                myProgressDialog.setMessage("Processing...");
                myProgressDialog.setIndeterminate(true);
                myProgressDialog.setCancelable(false);
                myProgressDialog.setCanceledOnTouchOutside(false);
                return myProgressDialog;


            case 4:

                // Unlike case 3, the back key cancels this one, though taps outside still do not.
                myProgressDialog = new ProgressDialog(getActivity());
                myProgressDialog.setMessage("Deletion is in progress...");
                myProgressDialog.setIndeterminate(true);
                myProgressDialog.setCancelable(true);
                myProgressDialog.setCanceledOnTouchOutside(false);
                return myProgressDialog;

            // Warning with a single OK button. With a pager owner, OK calls its save(); with any
            // other owner, OK only closes the dialog.
            case 5:
                OnClickListener okerrorListener = new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (fragment instanceof FileDetailFragment) {
                            ((FileDetailFragment) fragment).save();
                        }
                    }
                };
                LayoutInflater liErrorMsg = (LayoutInflater) getActivity()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View viewRestoreCancelMsg = liErrorMsg.inflate(R.layout.custom_dialog, (ViewGroup) getActivity()
                        .findViewById(R.id.enclayout));

                TextView textError = (TextView) viewRestoreCancelMsg.findViewById(R.id.text);
                textError
                        .setText("Restore will be cancelled if you navigate back or quit the application");


                AlertDialog.Builder restoreCancel = new AlertDialog.Builder(getActivity());
                restoreCancel.setView(viewRestoreCancelMsg);

                restoreCancel.setPositiveButton("OK",
                        okerrorListener);
                myStatusDialog = restoreCancel.create();
                // The only way to close this dialog is the OK button.
                myStatusDialog.setCancelable(false);
                myStatusDialog.setCanceledOnTouchOutside(false);
                return myStatusDialog;

            // Cases 6 and 7 differ only in their message, and neither sets indeterminate the way
            // case 3 does.
            case 6:
                myProgressDialog = new ProgressDialog(getActivity());
                myProgressDialog.setCancelable(false);
                myProgressDialog.setCanceledOnTouchOutside(false);
                myProgressDialog.setMessage("Checking quota...");
                return myProgressDialog;

            case 7:
                myProgressDialog = new ProgressDialog(getActivity());
                myProgressDialog.setCancelable(false);
                myProgressDialog.setCanceledOnTouchOutside(false);
                myProgressDialog.setMessage("Loading...");
                return myProgressDialog;

            // Confirms clearing the schedule. The Yes listener casts without a check, so this id
            // needs a BackupallActivtiy host. Yes clears the schedule, and then the dialog closes
            // as AlertDialog buttons do.
            case 8:
                OnClickListener yesListener = new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {

                        ((BackupallActivtiy) getActivity()).clearSchedule();

                    }
                };
                OnClickListener noListener = new OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                         int whichButton) {
                        dialog.dismiss();
                    }
                };
                LayoutInflater liCancel = (LayoutInflater) getActivity()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View viewCancel = liCancel.inflate(R.layout.custom_dialog, (ViewGroup) getActivity()
                        .findViewById(R.id.enclayout));

                TextView textCancel = (TextView) viewCancel.findViewById(R.id.text);
                textCancel
                        .setText("Are you sure you want to cancel the scheduled backup?");
                AlertDialog.Builder cancelalert = new AlertDialog.Builder(getActivity());
                cancelalert.setView(viewCancel);
                cancelalert.setPositiveButton("Yes", yesListener);
                cancelalert.setNegativeButton("No", noListener);
                myStatusDialog = cancelalert.create();
                myStatusDialog.setOnKeyListener(new OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode,
                                         KeyEvent event) {
                        // Same back key handling as the auto upload prompt. The host is told
                        // through resetAutoUpload before the dismiss, and the event is consumed,
                        // so no OnCancelListener fires.
                        if (keyCode == KeyEvent.KEYCODE_BACK
                                && event.getAction() == KeyEvent.ACTION_UP
                                && !event.isCanceled()) {
                            ((BackupallActivtiy) getActivity())
                                    .resetAutoUpload();
                            dialog.dismiss();
                            return true;
                        }
                        return false;

                    }
                });
                myStatusDialog.setCancelable(true);
                myStatusDialog.setCanceledOnTouchOutside(false);
                return myStatusDialog;

            // Yes resets auto upload on a BackupallActivtiy host, and No only dismisses. Unlike
            // case 8, the back key simply cancels this dialog.
            case 9:
                OnClickListener yesClickListener = new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {

                        ((BackupallActivtiy) getActivity()).resetAutoUpload();

                    }
                };
                OnClickListener noClickListener = new OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                         int whichButton) {
                        dialog.dismiss();
                    }
                };
                LayoutInflater liCancelAutoCamera = (LayoutInflater) getActivity()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View viewCancelAutoCamera = liCancelAutoCamera.inflate(R.layout.custom_dialog, (ViewGroup) getActivity()
                        .findViewById(R.id.enclayout));

                TextView textCancelAutoCamera = (TextView) viewCancelAutoCamera.findViewById(R.id.text);
                textCancelAutoCamera
                        .setText("Are you sure you want to cancel Auto Camera Upload?");
                AlertDialog.Builder cancelAutoCamera = new AlertDialog.Builder(getActivity());
                cancelAutoCamera.setView(viewCancelAutoCamera);

                cancelAutoCamera.setPositiveButton("Yes", yesClickListener);
                cancelAutoCamera.setNegativeButton("No", noClickListener);
                myStatusDialog = cancelAutoCamera.create();
                myStatusDialog.setCancelable(true);
                myStatusDialog.setCanceledOnTouchOutside(false);
                return myStatusDialog;

            case 10:
                // Opened once when the dialog is built and then shared by both button listeners.
                // The per-user file name comes from Utility.getPreferenceNameWithUsername.
                final SharedPreferences.Editor upload_edit = getActivity()
                        .getApplicationContext().getSharedPreferences(
                                Utility.getPreferenceNameWithUsername(getActivity()
                                        .getApplicationContext()), 0).edit();
                // The shared IBackupPrefFile store. Its editor, created just below, is also made
                // once and reused by both listeners.
                final SharedPreferences autoCameraUpdateSettings = getActivity()
                        .getApplicationContext().getSharedPreferences(
                                "IBackupPrefFile", Context.MODE_PRIVATE);

                final SharedPreferences.Editor autoCameraUploadsettings_edit = autoCameraUpdateSettings
                        .edit();
                OnClickListener videoListener = new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Both counts are taken from UtilityBackupAll at click time. For example,
                        // 12 photos and 3 videos store a total of 15.
                        int img_count = UtilityBackupAll
                                .getSelectedPhotosCountForUpload(getActivity()
                                        .getApplicationContext());
                        int video_count = UtilityBackupAll
                                .getSelectedVideosCountForUpload(getActivity()
                                        .getApplicationContext());
                        int total_count = img_count + video_count;

                        // The combined count is saved first, and then the host's own editor
                        // records UploadVideo as enable and commits.
                        UtilityBackupAll
                                .updateTotalFileCountOfPhotosAndVideosInPref(
                                        getActivity().getApplicationContext(),
                                        total_count);
                        ((BackupallActivtiy) getActivity()).prefsEditor
                                .putString("UploadVideo",
                                        "enable");
                        ((BackupallActivtiy) getActivity()).prefsEditor
                                .commit();

                        // commit writes synchronously, so these flags are saved before the host is
                        // switched to auto upload at the end of this listener.
                        upload_edit.putBoolean("Autocameraupload",
                                true);
                        upload_edit.commit();
                        // Code for Start the upload,once Restart the App
                        autoCameraUploadsettings_edit.putBoolean("startautoupload", true);
                        autoCameraUploadsettings_edit.commit();

                        // Selection keys 4 and 5 are cleared only if they are selected; the rest
                        // of the adapter's selection is left as it was.
                        if (((BackupallActivtiy) getActivity()).adapter.selection.isSelected("4"))
                            ((BackupallActivtiy) getActivity()).adapter.selection.deselect("4");
                        if (((BackupallActivtiy) getActivity()).adapter.selection.isSelected("5"))
                            ((BackupallActivtiy) getActivity()).adapter.selection.deselect("5");

                        ((BackupallActivtiy) getActivity())
                                .setAutoCameraUpload(true);

                    }
                };
                OnClickListener photosListener = new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {

                        // Starts from the photo count alone. For 12 photos and 3 videos it stores
                        // 12 here, and the plan check below may overwrite that with 15.
                        int img_count = UtilityBackupAll
                                .getSelectedPhotosCountForUpload(getActivity()
                                        .getApplicationContext());
                        UtilityBackupAll
                                .updateTotalFileCountOfPhotosAndVideosInPref(
                                        getActivity().getApplicationContext(),
                                        img_count);

                        // Copy the stored set: the instance returned by getStringSet must not be modified.
                        Set<String> BackupStepKey = new HashSet<String>(
                                autoCameraUpdateSettings.getStringSet("backupAllSet",
                                        new HashSet<String>()));

                        // Writes the same two flags as the video path and also sets both
                        // UtilityBackupAll statuses. UploadVideo is not written on this path.
                        upload_edit.putBoolean("Autocameraupload",
                                true);
                        upload_edit.commit();

                        UtilityBackupAll
                                .setAutoCameraStatus(true);

                        UtilityBackupAll
                                .setAutoCameraPhotosStatus(true);

                        // Code for Start the upload,once Restart the App
                        autoCameraUploadsettings_edit.putBoolean("startautoupload", true);
                        autoCameraUploadsettings_edit.commit();
                        if (((BackupallActivtiy) getActivity()).adapter.selection.isSelected("4"))
                            ((BackupallActivtiy) getActivity()).adapter.selection.deselect("4");
                        // When plan equals enable, ignoring case, key 5 is also cleared and the
                        // stored total becomes photos plus videos. A null plan, the empty default,
                        // or any other value keeps the photos-only total.
                        if (plan != null) {
                            if (plan.equalsIgnoreCase("enable")) {
                                if (((BackupallActivtiy) getActivity()).adapter.selection.isSelected("5"))
                                    ((BackupallActivtiy) getActivity()).adapter.selection.deselect("5");

                                int video_count = UtilityBackupAll
                                        .getSelectedVideosCountForUpload(getActivity()
                                                .getApplicationContext());
                                int new_total_image_video_count = img_count + video_count;
                                UtilityBackupAll
                                        .updateTotalFileCountOfPhotosAndVideosInPref(
                                                getActivity().getApplicationContext(),
                                                new_total_image_video_count);

                            }
                        }
                        // Key 4 is added to the copied set at most once. A set that already holds
                        // it is left unchanged, and the Photos label is not set again.
                        if (!BackupStepKey.contains("4")) {

                            BackupStepKey.add("4");
                            UtilityBackupAll.settext_Type("Photos",
                                    getResources().getString(
                                            R.string.Waiting_ForUpload));
                        }
                        // The copy, changed or not, replaces the stored set before the adapter is
                        // redrawn.
                        autoCameraUploadsettings_edit
                                .putStringSet("backupAllSet", BackupStepKey);
                        autoCameraUploadsettings_edit.commit();
                        ((BackupallActivtiy) getActivity()).adapter
                                .notifyDataSetChanged();

                        autoCameraUpdateSettings.getString("currentbackup",
                                "");
                        // Runs last, after every preference above has been committed, with Photos
                        // as the type.
                        UtilityBackupAll.Backupnext(
                                getActivity().getApplicationContext(),
                                "Photos");

                    }
                };
                LayoutInflater liB4AUC = (LayoutInflater) getActivity()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View viewB4AUC = liB4AUC.inflate(R.layout.custom_dialog, (ViewGroup) getActivity()
                        .findViewById(R.id.enclayout));

                TextView textB4AUC = (TextView) viewB4AUC.findViewById(R.id.text);
                textB4AUC
                        .setText("Do you want to include videos during auto upload?");

                // Positive runs videoListener and negative runs photosListener. Each button closes
                // the dialog after its listener returns.
                AlertDialog.Builder AutoCameraUpload = new AlertDialog.Builder(getActivity());
                AutoCameraUpload.setView(viewB4AUC);

                AutoCameraUpload.setPositiveButton(R.string.INCLUDE_VIDEOS,
                        videoListener);
                AutoCameraUpload.setNegativeButton(R.string.ONLY_IMAGES,
                        photosListener);
                myStatusDialog = AutoCameraUpload.create();
                myStatusDialog.setOnKeyListener(new OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode,
                                         KeyEvent event) {
                        // Acts only on the release of the back key, and only if that press was not
                        // canceled, so one back press resets auto upload once. The key-down event
                        // returns false and goes on to the dialog's own handling.
                        if (keyCode == KeyEvent.KEYCODE_BACK
                                && event.getAction() == KeyEvent.ACTION_UP
                                && !event.isCanceled()) {
                            ((BackupallActivtiy) getActivity())
                                    .resetAutoUpload();
                            dialog.dismiss();
                            return true;
                        }
                        return false;

                    }
                });
                // Not cancelable, so touches outside and the default back handling cannot close
                // this dialog. The key listener below is the only way out without choosing a
                // button. It has the host reset auto upload first, so neither upload path
                // runs.
                myStatusDialog.setCancelable(false);
                myStatusDialog.setCanceledOnTouchOutside(false);

                return myStatusDialog;


            case 11:
                myProgressDialog = new ProgressDialog(getActivity());
                myProgressDialog.setMessage("Processing...");
                myProgressDialog.setIndeterminate(true);
                myProgressDialog.setCancelable(true);
                myProgressDialog.setCanceledOnTouchOutside(false);
                return myProgressDialog;
            // Cases 11, 12 and 13 are the same cancelable spinner; only the message text differs.
            case 12:
                myProgressDialog = new ProgressDialog(getActivity());
                myProgressDialog.setMessage("Tweeting...");
                myProgressDialog.setIndeterminate(true);
                myProgressDialog.setCancelable(true);
                myProgressDialog.setCanceledOnTouchOutside(false);
                return myProgressDialog;
            case 13:
                myProgressDialog = new ProgressDialog(getActivity());
                myProgressDialog.setMessage("Checking with twitter...");
                myProgressDialog.setIndeterminate(true);
                myProgressDialog.setCancelable(true);
                myProgressDialog.setCanceledOnTouchOutside(false);
                return myProgressDialog;


            case 14:
                // A plain View listener on a button inside the custom layout, so the dialog does
                // not close by itself on click. It closes only when the pager has a
                // downloadTask to cancel. Otherwise the click does nothing.
                View.OnClickListener okListenerDownload = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (fragment instanceof FileDetailFragment) {
                            // Cancels the task with interruption, then the pane lets go of it.
                            if(((FileDetailFragment) fragment).downloadTask!=null) {
                                ((FileDetailFragment) fragment).downloadTask.cancel(true);
                                ((FileDetailFragment) fragment).downloadTask = null;
                                dismiss();
                            }
                        }
                    }
                };

                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // download_dialog uses relativelayout1 as its parent lookup, not the enclayout
                // used elsewhere.
                View dialogView = inflater.inflate(R.layout.download_dialog,(ViewGroup) getActivity()
                        .findViewById(R.id.relativelayout1));
                // Stored in the public field so the bar can be updated after this method returns.
                // It is reset on each build.
                progressBar = (ProgressBar) dialogView.findViewById(R.id.progressBar1);
                progressBar.setProgress(0);//initially progress zero
                Button b = (Button) dialogView.findViewById(R.id.button1);
                b.setOnClickListener(okListenerDownload);

                TextView tv = (TextView) dialogView.findViewById(R.id.textView1);

                // The file name is shown only when the owning fragment is the pager.
                // Otherwise the layout's own text stays.
                if(this.fragment instanceof FileDetailFragment){
                    tv.setText(this.fragment.getArguments().getString("filename"));
                }

                // The builder carries no view. The layout is set on the created dialog below, with
                // zero spacing on all four sides.
                AlertDialog.Builder downloadDialog = new AlertDialog.Builder(getActivity());

                myStatusDialog = downloadDialog.create();
                myStatusDialog.setCancelable(true);
                myStatusDialog.setCanceledOnTouchOutside(false);
                myStatusDialog.setView(dialogView, 0, 0, 0, 0);
                // Registers the fragment itself as the cancel listener, so a back press goes to
                // the fragment's onCancel, not to the button listener above.
                myStatusDialog.setOnCancelListener(this);
                return myStatusDialog;


            case 15:
                myProgressDialog = new ProgressDialog(getActivity());
                myProgressDialog.setCancelable(false);
                myProgressDialog.setCanceledOnTouchOutside(false);
                myProgressDialog.setMessage("Uploading facebook data...");
                return myProgressDialog;

            // Upgrade Now casts the host to DashboardActivity with no check, so this id needs that
            // host.
            case 16:
                OnClickListener okListenerUpgradeStorage = new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        ((DashboardActivity)(getActivity())).upgradeAccount();
                    }
                };
                OnClickListener cancelUpgradeListenerStorage = new OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int whichButton) {
                        dialog.dismiss();
                    }
                };
                LayoutInflater liUpgradeStorage = (LayoutInflater) getActivity()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View viewUpgradeStorage = liUpgradeStorage.inflate(R.layout.custom_dialog, (ViewGroup) getActivity()
                        .findViewById(R.id.enclayout));

                TextView textUpgradeStorage = (TextView) viewUpgradeStorage.findViewById(R.id.text);
                textUpgradeStorage
                        .setText("Upgrade to a yearly subscription and get 100 GB for just $0.99/year.\nSpecial offer on mobile only!");

                AlertDialog.Builder upgradeStorage = new AlertDialog.Builder(getActivity());
                upgradeStorage.setView(viewUpgradeStorage);
                upgradeStorage.setTitle("Need more storage?");
                upgradeStorage.setPositiveButton("Upgrade Now", okListenerUpgradeStorage);
                upgradeStorage.setNegativeButton("Cancel", cancelUpgradeListenerStorage);

                // Kept in a local, so myStatusDialog is not updated for this id.
                AlertDialog alertDialog = upgradeStorage.create();
                alertDialog.setCancelable(true);
                alertDialog.setCanceledOnTouchOutside(false);
                return alertDialog;

            // OK opens the per-user preferences at click time and saves UploadMethod as wifi+data.
            // Cancel leaves the stored method as it was.
            case 17:
                OnClickListener okenableListener = new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        final SharedPreferences.Editor upload_edit = getActivity().getSharedPreferences(Utility.getPreferenceNameWithUsername(getActivity().getApplicationContext()), 0).edit();
                        upload_edit.putString("UploadMethod", "wifi+data");
                        upload_edit.commit();
                    }
                };
                OnClickListener cancelenableListener = new OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int whichButton) {
                        dialog.dismiss();
                    }
                };
                LayoutInflater lienableUMethod = (LayoutInflater) getActivity()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View viewenableUMethod = lienableUMethod.inflate(R.layout.custom_dialog, (ViewGroup) getActivity()
                        .findViewById(R.id.enclayout));

                TextView textenableUMethod = (TextView) viewenableUMethod.findViewById(R.id.text);
                textenableUMethod
                        .setText("Are you sure you want to enable wifi and cellular data for upload?");

                AlertDialog.Builder enableUMethod = new AlertDialog.Builder(getActivity());
                enableUMethod.setView(viewenableUMethod);

                enableUMethod.setPositiveButton("OK", okenableListener);
                enableUMethod.setNegativeButton("Cancel", cancelenableListener);
                myStatusDialog = enableUMethod.create();
                myStatusDialog.setCancelable(true);
                myStatusDialog.setCanceledOnTouchOutside(false);
                return myStatusDialog;

            // Clears the host's folderName before the layout is built. The input then starts as
            // New Folder, so pressing DONE straight away calls createFolder with that text in the
            // field.
            case 18:

                ((FileListActivity) getActivity()).folderName = "";
                View.OnClickListener listener_okFolder = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((FileListActivity) getActivity()).createFolder();
                    }

                };
                View.OnClickListener cancelListenerFolder = new View.OnClickListener() {
                    public void onClick(View v) {
                        ((FileListActivity) getActivity()).folderInput.setText("");
                        dismiss();

                    }
                };
                LayoutInflater layoutFolder = (LayoutInflater) getActivity()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View viewFolder = layoutFolder.inflate(R.layout.customfolder, (ViewGroup) getActivity()
                        .findViewById(R.id.enclayout));

                ((FileListActivity) getActivity()).folderInput = (ClearableEditText) viewFolder
                        .findViewById(R.id.folderval);
                ((FileListActivity) getActivity()).folderInput.setText("New Folder");
                ((FileListActivity) getActivity()).folderInput
                        .setOnEditorActionListener(new OnEditorActionListener() {

                            @Override
                            public boolean onEditorAction(TextView v,
                                                          int actionId, KeyEvent event) {
                                // A hardware Enter comes with a non-null event, and then either
                                // Enter key-down or DONE creates the folder. With a null event,
                                // which soft keyboards may send, only DONE counts. Returning true
                                // consumes the action; anything else returns false and gets the
                                // default handling.
                                if (event != null) {
                                    if (actionId == EditorInfo.IME_ACTION_DONE
                                            || ((event.getAction() == KeyEvent.ACTION_DOWN) && (event
                                            .getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
                                        ((FileListActivity) getActivity()).createFolder();
                                        return true;

                                    }
                                } else {
                                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                                        ((FileListActivity) getActivity()).createFolder();
                                        return true;

                                    }
                                }
                                return false;
                            }
                        });

                newFolderOKButton = (Button) viewFolder
                        .findViewById(R.id.newfolder_ok);
                newFolderCancelButton = (Button) viewFolder
                        .findViewById(R.id.newfolder_cancel);
                // These are View listeners, not dialog button listeners, so OK does not close the
                // dialog by itself. Cancel clears the input and then dismisses the fragment.
                newFolderOKButton.setOnClickListener(listener_okFolder);
                newFolderCancelButton.setOnClickListener(cancelListenerFolder);

                AlertDialog.Builder folderCreate = new AlertDialog.Builder(getActivity());
                myStatusDialog = folderCreate.create();
                // The back key cancels the dialog, and this listener then clears the input the
                // same way the Cancel button does.
                myStatusDialog
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                ((FileListActivity) getActivity()).folderInput.setText("");
                            }
                        });
                // The view is set on the dialog after create, with zero spacing, as in case 14.
                myStatusDialog.setView(viewFolder, 0, 0, 0, 0);
                myStatusDialog.setCancelable(true);
                myStatusDialog.setCanceledOnTouchOutside(false);
                return myStatusDialog;

            case 19:
                myProgressDialog = new ProgressDialog(getActivity());
                myProgressDialog.setMessage("Loading...");
                myProgressDialog.setIndeterminate(true);
                myProgressDialog.setCancelable(false);
                myProgressDialog.setCanceledOnTouchOutside(false);
                return myProgressDialog;

            // Encryption key prompt on a HomescreenActivity host. The key field is stored on the
            // host, so the host's code can reach what the user typed when OK calls
            // submitEncryptionKey2.
            case 20:
                OnClickListener okListenerEnc = new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        ((HomescreenActivity)(getActivity())).submitEncryptionKey2();

                    }
                };
                OnClickListener cancelWeblogin = new OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int whichButton) {
                        ((HomescreenActivity)getActivity()).clearSavedCredentials();
                        // The keyboard is hidden using the key field's window token, after the
                        // saved credentials have been cleared and before the dialog is dismissed.
                        InputMethodManager keyboard = (InputMethodManager) getActivity()
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        keyboard.hideSoftInputFromWindow(((HomescreenActivity)getActivity()).encKeyField2
                                .getApplicationWindowToken(), 0);
                        dialog.dismiss();

                    }
                };
                LayoutInflater liEnc = (LayoutInflater) getActivity()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View viewEnc = liEnc.inflate(R.layout.customenc, (ViewGroup) getActivity()
                        .findViewById(R.id.enclayout));

                ((HomescreenActivity)getActivity()).encKeyField2 = (ClearableEditText) viewEnc.findViewById(R.id.enckeyval);

                try {
                    AlertDialog.Builder weblogin = new AlertDialog.Builder(getActivity());
                    weblogin.setView(viewEnc);
                    weblogin.setPositiveButton("OK", okListenerEnc);
                    weblogin.setNegativeButton("Cancel",
                            cancelWeblogin);
                    myStatusDialog = weblogin.create();

                } catch (Exception e) {
                    e.toString();
                }
                // Not cancelable, so only OK or Cancel closes it. The soft input mode asks for the
                // keyboard to be visible when the window is shown.
                myStatusDialog.setCancelable(false);
                myStatusDialog.setCanceledOnTouchOutside(false);
                myStatusDialog.getWindow()
                        .setSoftInputMode(
                                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                return myStatusDialog;

            case 21:
                OnClickListener okListeneredit = new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Only the sign-in screen, HomescreenActivity (both branches name it), is sent
                        // to web login with strUserLocation. Under any other host, OK just closes the dialog.
                        if(getActivity() instanceof HomescreenActivity) {
                            ((HomescreenActivity) getActivity()).openVerificationLink(strUserLocation);
                        } else if(getActivity() instanceof HomescreenActivity){
                            ((HomescreenActivity)getActivity()).openVerificationLink(strUserLocation);
                        }

                    }
                };
                OnClickListener cancelListeneredit = new OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int whichButton) {
                        dialog.dismiss();
                    }
                };
                LayoutInflater liedit = (LayoutInflater) getActivity()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View viewedit = liedit.inflate(R.layout.custom_dialog, (ViewGroup) getActivity()
                        .findViewById(R.id.enclayout));

                // The message sends the user to the website. OK on a HomescreenActivity host opens
                // the verification link with strUserLocation.
                TextView textedit = (TextView) viewedit.findViewById(R.id.text);
                textedit.setText("Due to change in IBackup's architecture, the current version does not support your account.Tap OK to view your files on IBackup.com");

                AlertDialog.Builder edittheNicknameName = new AlertDialog.Builder(getActivity());
                edittheNicknameName.setView(viewedit);

                edittheNicknameName.setPositiveButton("OK",
                        okListeneredit);
                edittheNicknameName.setNegativeButton("Cancel", cancelListeneredit);
                myStatusDialog = edittheNicknameName.create();
                myStatusDialog.setCancelable(true);
                myStatusDialog.setCanceledOnTouchOutside(false);
                return myStatusDialog;


            // Encryption key prompt on a Signup host. Both buttons and the stored field go through
            // unchecked Signup casts.
            case 22:
                OnClickListener okListenerSignup = new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        InputMethodManager keyboard = (InputMethodManager) getActivity()
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        keyboard.hideSoftInputFromWindow(((Signup) getActivity()).encryptionKeyField
                                .getApplicationWindowToken(), 0);
                        // Trimmed before the check. Example: "  abc  " becomes abc and is
                        // validated, while "   " becomes empty and only the toast appears.
                        // AlertDialog closes the dialog after either branch.
                        String txtEnckey = ((Signup) getActivity()).encryptionKeyField.getText().toString()
                                .trim();
                        if (txtEnckey.equals("") || txtEnckey.length() <= 0) {
                            Toast.makeText(getActivity().getApplicationContext(),
                                            "Encryption Key cannot be blank", Toast.LENGTH_SHORT)
                                    .show();

                        } else {
                            ((Signup) getActivity()).dismissDialog();
                            // Stored before the validation task starts, so the fragment keeps the
                            // exact key that was sent.
                            encValue = txtEnckey;
                            ((Signup) getActivity()).startKeyValidationTask(txtEnckey);

                        }

                    }
                };
                OnClickListener cancelListenerSignup = new OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int whichButton) {
                        dialog.dismiss();
                    }
                };
                LayoutInflater liSignup = (LayoutInflater) getActivity()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View viewSignup = liSignup.inflate(R.layout.customenc, (ViewGroup) getActivity()
                        .findViewById(R.id.enclayout));

                ((Signup) getActivity()).encryptionKeyField=(EditText) viewSignup.findViewById(R.id.enckeyval);

                try {
                    AlertDialog.Builder weblogin = new AlertDialog.Builder(getActivity());
                    weblogin.setView(viewSignup);
                    weblogin.setPositiveButton("OK",
                            okListenerSignup);
                    weblogin.setNegativeButton("Cancel", cancelListenerSignup);
                    myStatusDialog = weblogin.create();

                } catch (Exception e) {
                    e.toString();
                }

                // No cancel flags are set, so back and outside taps keep the dialog's defaults.
                return myStatusDialog;


            // The same folder prompt as case 18, but the input keeps the layout's own starting
            // text and the buttons are held in locals.
            case 23:

                ((FileListActivity) getActivity()).folderName = "";
                View.OnClickListener upanelistenerFolder = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((FileListActivity) getActivity()).createFolder();
                    }

                };
                View.OnClickListener upanelistenerCancelFolder = new View.OnClickListener() {
                    public void onClick(View v) {
                        ((FileListActivity) getActivity()).folderInput.setText("");

                        // Closes the dialog object directly instead of the fragment.
                        // myStatusDialog is read at click time, after it has been assigned below.
                        myStatusDialog.dismiss();

                    }
                };
                LayoutInflater layoutupdateFolder = (LayoutInflater) getActivity()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View viewupdateFolder = layoutupdateFolder.inflate(R.layout.customfolder, (ViewGroup) getActivity()
                        .findViewById(R.id.enclayout));

                ((FileListActivity) getActivity()).folderInput = (ClearableEditText) viewupdateFolder
                        .findViewById(R.id.folderval);

                ((FileListActivity) getActivity()).folderInput
                        .setOnEditorActionListener(new TextView.OnEditorActionListener() {

                            @Override
                            public boolean onEditorAction(TextView v,
                                                          int actionId, KeyEvent event) {
                                if (event != null) {
                                    if (actionId == EditorInfo.IME_ACTION_DONE
                                            || ((event.getAction() == KeyEvent.ACTION_DOWN) && (event
                                            .getKeyCode() == KeyEvent.KEYCODE_ENTER))) {

                                        ((FileListActivity) getActivity())
                                                .createFolder();
                                        return true;

                                    }
                                } else {
                                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                                        ((FileListActivity) getActivity())
                                                .createFolder();
                                        return true;

                                    }
                                }
                                return false;
                            }
                        });

                Button newupanelokButton = (Button) viewupdateFolder
                        .findViewById(R.id.newfolder_ok);
                Button newupanelcancelButton = (Button) viewupdateFolder
                        .findViewById(R.id.newfolder_cancel);
                newupanelokButton.setOnClickListener(upanelistenerFolder);
                newupanelcancelButton
                        .setOnClickListener(upanelistenerCancelFolder);

                AlertDialog.Builder upanelfolder = new AlertDialog.Builder(getActivity());
                myStatusDialog = upanelfolder.create();
                myStatusDialog
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                ((FileListActivity) getActivity()).folderInput
                                        .setText("");
                            }
                        });
                myStatusDialog.setView(viewupdateFolder, 0, 0, 0, 0);
                myStatusDialog.setCancelable(true);
                myStatusDialog.setCanceledOnTouchOutside(false);
                return myStatusDialog;

            case 24:
                SharedPreferences autoUploadInfoDialogSettings = getActivity()
                        .getSharedPreferences(
                                Utility.getPreferenceNameWithUsername(getActivity().getApplicationContext()), Context.MODE_PRIVATE);
                // Read once when the dialog is built. A stored true labels the button disable,
                // while false or a missing value labels it enable. The label does not change while
                // the dialog is open.
                boolean isAutoCameraSet = autoUploadInfoDialogSettings.getBoolean("Autocameraupload", false);
                LayoutInflater liAutocamera = (LayoutInflater) getActivity()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View viewautocameratoggle = liAutocamera.inflate(R.layout.auto_camera_info_dialog,
                        (ViewGroup) getActivity().findViewById(R.id.enclayout));
                Button toggleBtn = (Button) viewautocameratoggle.
                        findViewById(R.id.id_enable_auto_camera);
                if (isAutoCameraSet) {
                    toggleBtn.setText(R.string.disable_txt);
                } else {
                    toggleBtn.setText(R.string.enable_txt);
                }
                ImageView closedialog = (ImageView) viewautocameratoggle.findViewById(R.id.cancel_dialog);
                closedialog.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        myStatusDialog.dismiss();
                    }
                });
                // The host toggles first, then the dialog closes. The new state appears on the
                // button only the next time this id is built.
                toggleBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((BackupallActivtiy) getActivity()).toggleAutoCameraSwitch();
                        myStatusDialog.dismiss();
                    }
                });
                AlertDialog.Builder autoCamDialog = new AlertDialog.Builder(getActivity());
                autoCamDialog.setView(viewautocameratoggle);
                myStatusDialog = autoCamDialog.create();
                myStatusDialog.setCancelable(true);
                myStatusDialog.setCanceledOnTouchOutside(false);
                return myStatusDialog;

            case 25:
                // The message comes from the msg_signout string resource. Not cancelable, so it
                // stays open until code dismisses it.
                myProgressDialog = new ProgressDialog(getActivity());
                myProgressDialog.setMessage(getResources().getString(R.string.msg_signout));
                myProgressDialog.setIndeterminate(true);
                myProgressDialog.setCancelable(false);
                myProgressDialog.setCanceledOnTouchOutside(false);
                return myProgressDialog;

            case 27:
                // Two-step verification is on for the account but no method (e-mail, app, SMS) is set.
                LayoutInflater liTwoStep = (LayoutInflater) getActivity()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View viewTwoStep = liTwoStep.inflate(R.layout.custom_dialog, (ViewGroup) getActivity()
                        .findViewById(R.id.enclayout));
                ((TextView) viewTwoStep.findViewById(R.id.text)).setText(R.string.two_step_method_not_set);
                AlertDialog.Builder twoStep = new AlertDialog.Builder(getActivity());
                twoStep.setView(viewTwoStep);
                // A null listener still closes the dialog when OK is tapped, so this is a plain
                // notice.
                twoStep.setPositiveButton("OK", null);
                myStatusDialog = twoStep.create();
                myStatusDialog.setCancelable(true);
                myStatusDialog.setCanceledOnTouchOutside(false);
                return myStatusDialog;

            // The two ids share one spinner. 28 shows signing_in, and 29 shows creating_account.
            case 28:
            case 29:
                myProgressDialog = new ProgressDialog(getActivity());
                myProgressDialog.setMessage(getResources().getString(
                        this.dialogId == 28 ? R.string.signing_in : R.string.creating_account));
                myProgressDialog.setIndeterminate(true);
                myProgressDialog.setCancelable(false);
                myProgressDialog.setCanceledOnTouchOutside(false);
                return myProgressDialog;
        }

        // Reached for ids with no case. The result is whatever the inherited onCreateDialog
        // builds.
        return super.onCreateDialog(savedInstanceState);

    }

    /**
     * With a retained instance, the fragment's view is torn down on a configuration change while
     * the dialog object is kept. Clearing the dismiss message keeps that teardown from dismissing
     * the dialog, so it can be shown again once the view is recreated. Without retain, the normal
     * dismissal is left in place.
     */
    @Override
    public void onDestroyView() {
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }
}
