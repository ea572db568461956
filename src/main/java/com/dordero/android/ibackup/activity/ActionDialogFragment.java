/*
 * Builds and shows one of many dialogs from a single fragment, chosen by an integer type:
 * indeterminate progress spinners, yes/no confirmations, text-entry dialogs for renaming and
 * passwords, and short choice lists. A caller picks the type through a constructor and passes
 * whatever receives the result: a target fragment, a share, rotate or restore-path callback, or
 * nothing. onCreateDialog switches on that type and stores the built dialog in progressDialog or
 * alertDialog. Its buttons call back into the target fragment after an instanceof check, into the
 * attached activity, or into the stored callback. onAttach replaces the context with the activity
 * and records it for clearLocalData and the SMS branches. Types without a case fall through to the
 * base class's dialog.
 */
package com.dordero.android.ibackup.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dordero.android.ibackup.activity.sms.SmsFragment;
import com.dordero.android.ibackup.activity.util.ClearableEditText;

import app.backup.AppPreferences;
import app.backup.OperationResult;
import app.backup.Utility;
import com.dordero.android.ibackup.activity.interfaces.ShowSDcardInterface;
import com.dordero.android.ibackup.activity.interfaces.RotateInterface;
import callback.ShareResultListener;
import app.backup.notification.UploadProgressFragment;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Apart from drivePath in type 4, everything a dialog needs arrives through constructor fields
 * rather than the arguments bundle. setRetainInstance in onCreate keeps this same instance, and
 * with it these fields, across configuration changes such as rotation.
 */
public class ActionDialogFragment extends BaseFragment {
    /**
     * Chooses the branch in onCreateDialog. The no-argument constructor leaves it at the Java
     * default of 0, so a fragment built that way shows the delete confirmation of case 0, not a
     * blank dialog. Types 8, 9, 27 and any value outside 0 to 35 have no case and reach the
     * default branch.
     */
    private int                 dialogType;
    /**
     * Holds the last spinner built by a progress branch (1, 2, 5, 6, 7, 11, 13, 14, 16, 18, 25).
     * It is reassigned on every onCreateDialog call and never read elsewhere in this class.
     */
    private ProgressDialog      progressDialog  = null;
    /**
     * Holds the last alert built. The show listeners of types 0, 34 and 35, and the button
     * handlers of type 33, call methods on this field rather than on the dialog they are handed.
     * It must therefore still refer to the dialog just built when that dialog is shown.
     */
    private AlertDialog         alertDialog     = null;
    /**
     * Filled only by type 4 from the "drivepath" argument. Bundle.getString returns null for a
     * missing key, so an arguments bundle without that key leaves null here, while no bundle at
     * all keeps the empty string.
     */
    String                      drivePath       = "";
    /**
     * Set only in onAttach. clearLocalData reads it on a worker thread, and types 34 and 35 test
     * whether it is the list activity before calling into it.
     */
    Activity                    activity        = null;
    /**
     * Callbacks for the three list dialogs: linkHandler for type 10, imageRotator for type 20,
     * restorePathChooser for type 30. Each is set by one constructor only and stays null for any
     * other constructor.
     */
    ShareResultListener         linkHandler;
    RotateInterface             imageRotator;
    ShowSDcardInterface         restorePathChooser;
    /**
     * First set by the callback constructors, then overwritten by onAttach with the attached
     * activity. The list branches (10, 20, 30) build their AlertDialog with it instead of
     * getContext().
     */
    private Context             context;
    /**
     * Receiver of most button actions. Each branch tests it with instanceof against the fragment
     * types that branch supports. A target of any other type, or null, makes those buttons do
     * nothing beyond closing the dialog, except in types 23 and 26, which cast it directly.
     */
    public  Fragment            targetFragment;

    // Characters allowed in a share password
    public final Pattern  passwordPattern =
            Pattern.compile("^[a-zA-Z0-9\\_\\!\\@\\#\\$\\%\\^\\&\\*\\-\\+\\=\\(\\)\\<\\>\\/\\,\\{\\}\\[\\]\\~\\`\\'\\;\\?\\.\\\"\\|]*$");

    /**
     * Leaves dialogType at 0 and every callback null. The framework needs a public no-argument
     * constructor to re-create the fragment from saved state, and onCreate then closes such a
     * re-created instance.
     */
    public ActionDialogFragment() {
        super();
    }

    /**
     * For dialogs that need no receiver, mainly the progress spinners. targetFragment stays null,
     * so confirmation types built this way only close when a button is pressed.
     */
    public ActionDialogFragment(int dialogtype) {
        super();
        dialogType = dialogtype;
    }

    /**
     * Used for the share list (type 10). The context passed here is replaced by the activity once
     * onAttach runs.
     */
    public ActionDialogFragment(ShareResultListener handler, Context context, int dialogType) {
        super();
        linkHandler = handler;
        this.dialogType = dialogType;
        this.context = context;
    }

    /**
     * Used for the restore-path list (type 30). Its two items call path_InternalMemory and
     * path_ExternalMemory on the chooser.
     */
    public ActionDialogFragment(Context context, ShowSDcardInterface pathchooser, int dialogType) {
        super();
        this.restorePathChooser = pathchooser;
        this.dialogType = dialogType;
        this.context = context;
    }

    /**
     * Constructor for the rotate list (type 20): it supplies the rotate callbacks and the context
     * that branch builds with.
     */
    public ActionDialogFragment(Context context, RotateInterface rotator, int dialogType) {
        super();
        this.imageRotator = rotator;
        this.dialogType = dialogType;
        this.context = context;
    }

    /**
     * Used by the confirmation and text-entry types whose buttons call back into a fragment. The
     * fragment is stored in a public field rather than registered with setTargetFragment.
     */
    public ActionDialogFragment(Fragment targetFragment, int dialogType) {
        super();
        this.targetFragment = targetFragment;
        this.dialogType = dialogType;
    }

    /**
     * Returns true only when every character of the input is in passwordPattern. An empty input
     * also returns true, which is why type 33 tests isEmpty before calling it.
     */
    private boolean isValidPassword(String checkStr) {
        Matcher matcher = passwordPattern.matcher(checkStr);
        return (matcher.matches()) ;
    }

    /**
     * Runs Utility.clearAllAndRestart on a new background thread, so the sign-out click handler
     * returns at once. It reads the activity field when the thread runs, which relies on onAttach
     * having set it before the dialog was shown.
     */
    private void clearLocalData() {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                Utility.clearAllAndRestart(activity.getApplicationContext());
            }
        };

        Thread t1 = new Thread(r);
        t1.start();
    }

    /**
     * Overrides the Activity form of onAttach. It stores the activity both as activity and as
     * context, replacing any context given to a constructor.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        this.context = activity;
    }

    /**
     * With setRetainInstance(true), a rotation keeps this object and its constructor-supplied
     * callbacks instead of rebuilding it through the no-argument constructor.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        // Re-created from saved state (the process was ended while it showed), it has lost that
        // state: it closes at once.
        closeIfRecreated(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The dialog shown depends on the type passed to the constructor
        switch (dialogType) {
            // Loading spinner that neither back nor an outside touch can close. Only a call to
            // dismiss from code removes it.
            case 1: {
                progressDialog = new ProgressDialog(getContext());
                progressDialog.setMessage("Loading...");
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                return progressDialog;
            }
            case 3: {
                // Rename dialog. Its layout supplies the text field and its own OK and Cancel
                // buttons, so the AlertDialog below gets no builder buttons.
                LayoutInflater inflater = (LayoutInflater)requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View view = inflater.inflate(R.layout.customrename, (ViewGroup)requireActivity().findViewById(R.id.enclayout));
                final ClearableEditText renameVal = (ClearableEditText)view.findViewById(R.id.renameval);
                // Only a FileListFragment target pre-fills the field with its current name and
                // takes focus. Any other target gets an empty field.
                if (targetFragment instanceof FileListFragment) {
                    renameVal.setText(((FileListFragment)targetFragment).oldName);
                    renameVal.requestFocus();
                    renameVal.requestFocusFromTouch();
                }
                // Submits the rename from the keyboard. When the IME sends an action it may pass a
                // null event, so only actionId is tested then. With an event, either the Done
                // action or an Enter key-down submits: a hardware Enter press arrives as
                // ACTION_DOWN with KEYCODE_ENTER and calls renameItem. Returning true consumes the
                // event; anything else returns false so default handling continues.
                renameVal.setOnEditorActionListener(new EditText.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId,
                                                  KeyEvent event) {
                        if (event != null) {
                            if ((actionId == EditorInfo.IME_ACTION_DONE)
                                    || (((event.getAction() == KeyEvent.ACTION_DOWN) && (event
                                    .getKeyCode() == KeyEvent.KEYCODE_ENTER)))) {
                                if (targetFragment instanceof FileListFragment) {
                                    ((FileListFragment) targetFragment).renameItem(renameVal);
                                }
                                return true;
                            }
                        }
                        else {
                            if ((actionId == EditorInfo.IME_ACTION_DONE)) {
                                if (targetFragment instanceof FileListFragment) {
                                    ((FileListFragment) targetFragment).renameItem(renameVal);
                                }
                                return true;
                            }
                        }

                        return false;
                    }
                });
                // The layout's OK button passes the field to renameItem and leaves the dialog
                // open. Cancel below is the button in this dialog that dismisses it.
                View.OnClickListener okClkListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (targetFragment instanceof FileListFragment) {
                            ((FileListFragment)targetFragment).renameItem(renameVal);
                        }
                    }
                };

                View.OnClickListener cancelClkListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                };

                Button okButton = (Button)view.findViewById(R.id.rename_ok);
                Button cancelButton = (Button)view.findViewById(R.id.rename_cancel);
                okButton.setOnClickListener(okClkListener);
                cancelButton.setOnClickListener(cancelClkListener);
                // setView with zero spacing lets the custom layout fill the dialog.
                // SOFT_INPUT_STATE_ALWAYS_VISIBLE asks for the keyboard to show as soon as the
                // window gains focus.
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                alertDialog = builder.create();
                alertDialog.setView(view, 0, 0, 0 ,0);
                alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                return alertDialog;
            }
            // Rename progress. Back cancels it, but an outside touch does not. Types 5, 6, 7, 11,
            // 13 and 14 below follow the same pattern with other messages.
            case 2: {
                progressDialog = new ProgressDialog(getContext());
                progressDialog.setMessage("Renaming is in progress...");
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(true);
                progressDialog.setCanceledOnTouchOutside(false);
                return progressDialog;
            }
            // Delete confirmation. Builder buttons close the dialog after their listener returns,
            // so OK only needs to start the delete on whichever target type matches.
            case 0 : {
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if (targetFragment instanceof FileListFragment) {
                            ((FileListFragment)targetFragment).deleteSelectedItems();
                        }
                        else if (targetFragment instanceof FileDetailFragment) {
                            ((FileDetailFragment)targetFragment).startDelete();
                        }
                        else if (targetFragment instanceof ThumbnailGridFragment) {
                            ((ThumbnailGridFragment)targetFragment).deleteSelectedItems();
                        }
                    }
                };

                DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                };

                // The message is picked from the target. For a list or grid target, the selection
                // info's success flag chooses the wording: false gives "item" and true gives
                // "items". A detail target always gets the single-item wording, and any other or
                // null target gets the plural.
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                boolean success = true;
                OperationResult confirm = null;
                if ((targetFragment instanceof FileListFragment) ||
                        (targetFragment instanceof ThumbnailGridFragment)) {
                    if (targetFragment instanceof FileListFragment) {
                        confirm = ((FileListFragment)targetFragment).getSelectionInfo();
                    }
                    else if (targetFragment instanceof ThumbnailGridFragment) {
                        confirm = ((ThumbnailGridFragment)targetFragment).getShareInfo();
                    }

                    success = confirm.success;
                    if (!success) {
                        builder.setMessage("Are you sure you want to delete the selected item?");
                    }
                    else {
                        builder.setMessage("Are you sure you want to delete the selected items?");
                    }
                }
                else if (targetFragment instanceof FileDetailFragment) {
                    builder.setMessage("Are you sure you want to delete the selected item?");
                }
                else {
                    builder.setMessage("Are you sure you want to delete the selected items?");
                }
                builder.setPositiveButton("Ok", okListener);
                builder.setNegativeButton("Cancel", cancelListener);
                alertDialog =  builder.create();
                // Dialog buttons exist only once the dialog is shown, so their all-caps styling is
                // turned off in the show listener. The listener reads the alertDialog field, which
                // at that point is this dialog.
                alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface arg0) {
                        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setAllCaps(false);
                        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(false);
                    }
                });
                // Back closes the confirmation without deleting, while touches outside it are
                // ignored.
                alertDialog.setCancelable(true);
                alertDialog.setCanceledOnTouchOutside(false);
                return alertDialog;
            }
            case 7: {
                progressDialog = new ProgressDialog(getContext());
                progressDialog.setMessage("Copying...");
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(true);
                progressDialog.setCanceledOnTouchOutside(false);
                return progressDialog;
            }
            case 6: {
                progressDialog = new ProgressDialog(getContext());
                progressDialog.setMessage("Moving...");
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(true);
                progressDialog.setCanceledOnTouchOutside(false);
                return progressDialog;
            }
            case 5: {
                progressDialog = new ProgressDialog(getContext());
                progressDialog.setMessage("Deletion is in progress...");
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(true);
                progressDialog.setCanceledOnTouchOutside(false);
                return progressDialog;
            }
            // Photo backup prompt. It first copies the "drivepath" argument into drivePath when
            // arguments exist. Both button listeners have empty bodies, so either button just
            // closes the dialog.
            case 4: {
                Bundle args = getArguments();
                if (args != null) {
                    drivePath = args.getString("drivepath");
                }
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }
                };
                DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setMessage("Would you like to backup all photos?");
                builder.setPositiveButton("Ok", okListener);
                builder.setNegativeButton("Cancel", cancelListener);
                alertDialog =  builder.create();
                alertDialog.setCancelable(true);
                alertDialog.setCanceledOnTouchOutside(false);
                return alertDialog;
            }
            // Video counterpart of type 4, without reading any arguments.
            case 12: {
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }
                };
                DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setMessage("Would you like to backup all videos?");
                builder.setPositiveButton("Ok", okListener);
                builder.setNegativeButton("Cancel", cancelListener);
                alertDialog =  builder.create();
                alertDialog.setCancelable(true);
                alertDialog.setCanceledOnTouchOutside(false);
                return alertDialog;
            }
            case 11: {
                progressDialog = new ProgressDialog(getContext());
                progressDialog.setMessage("Processing...");
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(true);
                progressDialog.setCanceledOnTouchOutside(false);
                return progressDialog;
            }
            case 13 : {
                progressDialog = new ProgressDialog(getContext());
                progressDialog.setMessage("Checking with twitter...");
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(true);
                progressDialog.setCanceledOnTouchOutside(false);
                return progressDialog;
            }
            case 14 : {
                progressDialog = new ProgressDialog(getContext());
                progressDialog.setMessage("Tweeting...");
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(true);
                progressDialog.setCanceledOnTouchOutside(false);
                return progressDialog;
            }
            // Sign-out confirmation. OK starts clearLocalData on its worker thread. Cancel and
            // outside touches use the dialog defaults, since neither setCancelable nor
            // setCanceledOnTouchOutside is called here.
            case 15: {
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        clearLocalData();
                    }
                };
                DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setMessage("Any ongoing upload and restore, or scheduled backup, will be canceled. Are you sure you want to sign out?");
                builder.setPositiveButton("Ok", okListener);
                builder.setNegativeButton("Cancel", cancelListener);
                alertDialog =  builder.create();
                return alertDialog;
            }
            // The only spinner that an outside touch also closes.
            case 16 : {
                progressDialog = new ProgressDialog(getContext());
                progressDialog.setMessage("Loading...");
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(true);
                progressDialog.setCanceledOnTouchOutside(true);
                return progressDialog;
            }
            // Auto-upload prompt. It is built with requireActivity, which throws
            // IllegalStateException if the fragment is not attached when the dialog is created.
            case 17: {
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // OK sets two flags in two stores: "Autocameraupload" in the private
                        // preference file named by Utility.getPreferenceName, and
                        // "startautoupload" in AppPreferences. apply writes each one
                        // asynchronously.
                        SharedPreferences sharedPreferences =requireActivity().getSharedPreferences(Utility.getPreferenceName(requireActivity().getApplicationContext()), Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putBoolean("Autocameraupload",true);
                        editor.apply();
                        SharedPreferences pref = AppPreferences.getPreferences();
                        SharedPreferences.Editor edit = pref.edit();
                        edit.putBoolean("startautoupload", true);
                        edit.apply();
                    }
                };
                DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
                builder.setMessage("Would you like to enable Auto Upload");
                builder.setPositiveButton("Ok", okListener);
                builder.setNegativeButton("Cancel", cancelListener);
                alertDialog =  builder.create();
                alertDialog.setCancelable(true);
                alertDialog.setCanceledOnTouchOutside(false);
                return alertDialog;
            }
            // Restore confirmation for a file list. OK dismisses first and then calls
            // startDownload. Any non-list target only closes the dialog.
            case 19: {
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if (targetFragment instanceof FileListFragment) {
                            dialog.dismiss();
                            ((FileListFragment)targetFragment).startDownload();
                        }
                    }
                };
                DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setMessage("Restoring may take several minutes. Do you wish to continue?");
                builder.setPositiveButton("Ok", okListener);
                builder.setNegativeButton("Cancel", cancelListener);
                alertDialog =  builder.create();
                alertDialog.setCancelable(true);
                alertDialog.setCanceledOnTouchOutside(false);
                return alertDialog;
            }
            // Same prompt as type 19, but OK restores through downloadPendingFolder instead of
            // startDownload.
            case 21: {
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if (targetFragment instanceof FileListFragment) {
                            dialog.dismiss();
                            ((FileListFragment)targetFragment).downloadPendingFolder();
                        }
                    }
                };
                DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setMessage("Restoring may take several minutes. Do you wish to continue?");
                builder.setPositiveButton("Ok", okListener);
                builder.setNegativeButton("Cancel", cancelListener);
                alertDialog =  builder.create();
                alertDialog.setCancelable(true);
                alertDialog.setCanceledOnTouchOutside(false);
                return alertDialog;
            }
            // Spinner that cannot be cancelled by back or an outside touch. The key listener
            // returns true for KEYCODE_BACK to consume the press, and returns false for other keys
            // so they pass on.
            case 18: {
                progressDialog = new ProgressDialog(getContext());
                progressDialog.setMessage("Fetching file details...");
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            return true;
                        }
                        return false;
                    }
                };
                progressDialog.setOnKeyListener(keyListener);
                return progressDialog;
            }
            // Cancel-restore confirmation. After dismissing, each target type is tested with its
            // own if rather than else-if, so a target that matched more than one type would
            // receive each matching call.
            case 22: {
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                      dialog.dismiss();
                      if (targetFragment instanceof FileListFragment) {
                          ((FileListFragment)targetFragment).cancelRestore();
                      }
                      if (targetFragment instanceof ShortcutListFragment) {
                          ((ShortcutListFragment)targetFragment).notifyHost();
                      }
                      if (targetFragment instanceof SearchListFragment) {
                          ((SearchListFragment)targetFragment).refreshParentActivity();
                      }
                      if (targetFragment instanceof ThumbnailGridFragment) {
                          ((ThumbnailGridFragment)targetFragment).refreshHostActivity();
                      }
                    }
                };

                DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setMessage("Do you want to cancel restoring files?");
                builder.setPositiveButton("Yes", okListener);
                builder.setNegativeButton("No", cancelListener);
                alertDialog =  builder.create();
                alertDialog.setCancelable(true);
                alertDialog.setCanceledOnTouchOutside(false);
                return alertDialog;
            }
            // Quota dialog for a file list. OK casts targetFragment to FileListFragment without a
            // type check, so this type expects that target.
            case 23: {
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        String accountType = AppPreferences.getPreferences().getString("accounttype", "");
                        ((FileListFragment)targetFragment).startUpgrade();
                    }
                };

                DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

                builder.setMessage("Your account has exceeded the quota. Upgrade to continue.");
                // The Upgrade button is added only when "accounttype" is not "S", ignoring case. A
                // missing value defaults to "", which shows the button, while "s" hides it and
                // leaves Cancel alone.
                String accountType = AppPreferences.getPreferences().getString("accounttype", "");
                if (!(accountType.equalsIgnoreCase("S"))) {
                   builder.setPositiveButton("Upgrade", okListener);
                }
                builder.setNegativeButton("Cancel", cancelListener);
                alertDialog =  builder.create();
                alertDialog.setCancelable(true);
                alertDialog.setCanceledOnTouchOutside(false);
                return alertDialog;
            }
            // Same quota dialog, but the target is cast to UploadProgressFragment and OK calls
            // checkQuotaAsync.
            case 26: {
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        ((UploadProgressFragment)targetFragment).checkQuotaAsync();
                    }
                };

                DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

                builder.setMessage("Your account has exceeded the quota. Upgrade to continue.");
                String accountType = AppPreferences.getPreferences().getString("accounttype", "");
                if (!(accountType.equalsIgnoreCase("S"))) {
                    builder.setPositiveButton("Upgrade", okListener);
                }
                builder.setNegativeButton("Cancel", cancelListener);
                alertDialog = builder.create();
                alertDialog.setCancelable(true);
                alertDialog.setCanceledOnTouchOutside(false);
                return alertDialog;
            }
            // Single-button notice. OK calls the fragment's dismiss rather than the dialog's, so
            // the fragment is removed as well.
            case 28: {
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                            dismiss();
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setMessage("Restoring will get cancelled on navigating back");
                builder.setPositiveButton("Ok", okListener);
                alertDialog =  builder.create();
                alertDialog.setCancelable(true);
                alertDialog.setCanceledOnTouchOutside(false);
                return alertDialog;
            }
            // Password prompt with only a message and title, no input field. Neither back nor an
            // outside touch closes it, so one of its two buttons must be pressed.
            case 24: {
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }
                };

                DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

                builder.setMessage("Enter the file password that is shared by the sender");
                builder.setTitle("Enter Password");
                builder.setPositiveButton("Continue", okListener);
                builder.setNegativeButton("Cancel", cancelListener);
                alertDialog =  builder.create();
                alertDialog.setCancelable(false);
                alertDialog.setCanceledOnTouchOutside(false);
                return alertDialog;
            }
            // Password entry built from a custom layout with its own buttons. Done or Enter closes
            // it through the same null-event test as the rename field in type 3.
            case 29: {
                    LayoutInflater inflater = (LayoutInflater)requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View view = inflater.inflate(R.layout.customenterpassword, (ViewGroup)requireActivity().findViewById(R.id.enclayout));
                    final ClearableEditText renameVal = (ClearableEditText)view.findViewById(R.id.renameval);
                    renameVal.setOnEditorActionListener(new EditText.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId,
                                                      KeyEvent event) {
                            if (event != null) {
                                if ((actionId == EditorInfo.IME_ACTION_DONE)
                                        || (((event.getAction() == KeyEvent.ACTION_DOWN) && (event
                                        .getKeyCode() == KeyEvent.KEYCODE_ENTER)))) {
                                    dismiss();
                                    return true;
                                }
                            }
                            else {
                                if ((actionId == EditorInfo.IME_ACTION_DONE)) {
                                    dismiss();
                                    return true;
                                }
                            }
                            return false;
                        }
                    });
                    View.OnClickListener okClkListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Only the trimmed text is checked: "   " trims to "", so a toast
                            // appears and the dialog stays open. Any other text closes the
                            // fragment.
                            String passwd = renameVal.getText().toString().trim();
                            if (passwd.equals("")) {
                                Utility.showShortToast(requireActivity().getApplicationContext(), "Password cannot be blank");
                            }
                            else {
                                dismiss();
                            }
                        }
                    };

                    View.OnClickListener cancelClkListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dismiss();
                        }
                    };

                    Button okButton = (Button)view.findViewById(R.id.rename_ok);
                    Button cancelButton = (Button)view.findViewById(R.id.rename_cancel);
                    TextView title = (TextView)view.findViewById(R.id.renametext);
                    title.setText("Enter the file password that is shared by the sender");
                    okButton.setOnClickListener(okClkListener);
                    cancelButton.setOnClickListener(cancelClkListener);
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle("Enter Password");
                    // Not cancelable, so the layout's buttons or the keyboard action are the ways
                    // it closes.
                    alertDialog = builder.create();
                    alertDialog.setView(view, 0, 0, 0 ,0);
                    alertDialog.setCancelable(false);
                    alertDialog.setCanceledOnTouchOutside(false);
                    return alertDialog;
            }
            // Loading spinner that neither back nor an outside touch closes. It never calls
            // setIndeterminate, unlike the other spinners.
            case 25: {
                progressDialog = new ProgressDialog(getContext());
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setMessage("Loading...");
                return progressDialog;
            }
            // Share-password dialog. Its layout is reused with the text field, show-password label
            // and checkbox made visible here.
            case 33: {
                LayoutInflater inflater = (LayoutInflater)requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                 View layout = inflater.inflate(R.layout.sharepassword_dialog,
                        (ViewGroup)requireActivity().findViewById(R.id.layout_root));


                final TextView text = (TextView) layout.findViewById(R.id.text);
                text.setText(getResources().getString(R.string.sharepassword_dialog));
                text.setTextSize(17);
                final EditText edittext = (EditText)layout.findViewById(R.id.edittext);
                edittext.setVisibility(View.VISIBLE);
                edittext.setHint(getResources().getString(R.string.password_text_box));

                final TextView showPassword = (TextView)layout.findViewById(R.id.showPasswordTextView);
                showPassword.setVisibility(View.VISIBLE);
                showPassword.setTextSize(13);
                showPassword.setText(getResources().getString(R.string.showpassword));

                final CheckBox checkBox = (CheckBox)layout.findViewById(R.id.checkbox);
                checkBox.setVisibility(View.VISIBLE);
                // The checkbox toggles masking. A null transformation shows the text plainly,
                // while PasswordTransformationMethod masks it. setSelection then puts the cursor
                // at the end of the text after the switch.
                checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(checkBox.isChecked()) {
                            edittext.setTransformationMethod(null);
                        }
                        else {
                            edittext.setTransformationMethod(new PasswordTransformationMethod());
                        }
                        edittext.setSelection(edittext.getText().length());
                    }
                });
                // These listeners do nothing. In onShow both buttons get their own View click
                // handlers, and after that this dialog closes only through the explicit
                // alertDialog.dismiss calls.
                DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                };

                DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setView(layout);
                builder.setPositiveButton(getResources().getString(R.string.continue_dialog), positiveListener);
                builder.setNegativeButton(getResources().getString(R.string.cancel_dialog), negativeListener);
                alertDialog =  builder.create();
                alertDialog.setCancelable(true);
                alertDialog.setCanceledOnTouchOutside(false);
                alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        AlertDialog dialog = (AlertDialog)dialogInterface;
                       Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                       Button cancelButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);

                       // Replacing the button's click handler means a failed check leaves the
                       // dialog open with a toast instead of closing it.
                       okButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The text is saved under "dialogsharepassword" before it is
                                // checked, so whatever was typed is written even when the check
                                // fails.
                                SharedPreferences pref =AppPreferences.getPreferences();
                                SharedPreferences.Editor edit = pref.edit();
                                String  sharepassword = edittext.getText().toString();
                                edit.putString("dialogsharepassword", sharepassword);
                                edit.apply();
                                boolean isValidPass = true;
                                String msg = "";
                                // Checks run in order and stop at the first failure: empty, then
                                // length outside 6 to 20, then characters outside passwordPattern.
                                // For example, "abc12" (5 characters) fails on length, "abc 123"
                                // fails on the space, and "abc123" passes.
                                if(sharepassword.isEmpty())
                                {
                                    msg = getResources().getString(R.string.ERROR_EMPTY_PASSWORD);
                                    isValidPass = false;
                                }
                                else
                                {
                                    if ((sharepassword.length() < 6 || sharepassword.length() > 20)) {
                                        msg = getResources().getString(R.string.ERROR_PASSWORD_LENGTH);
                                        isValidPass = false;
                                    } else if ((isValidPassword(sharepassword) == false)) {
                                        msg = "Password can only contain characters A-Z,a-z, 0-9 and /~`!@#$%^&*()-_+={}[]|;" +
                                                "'<>,.?\"";
                                        isValidPass = false;
                                    }
                                }
                                // On success the keyboard is hidden using the field's window
                                // token, the target type chooses the next step, and only then is
                                // the dialog dismissed.
                                if (isValidPass)
                                {
                                    InputMethodManager imm = (InputMethodManager)  requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(edittext.getWindowToken(), 0);
                                    if(targetFragment instanceof  FileListFragment){
                                        ((FileListFragment) targetFragment).showShareOptionsDialog();
                                    }
                                    else if (targetFragment instanceof FileDetailFragment) {
                                        ((FileDetailFragment)targetFragment).showPicker();
                                    }
                                    else if (targetFragment instanceof ThumbnailGridFragment) {
                                        ((ThumbnailGridFragment)targetFragment).showConfirmDialog();
                                    }
                                    alertDialog.dismiss();
                                }
                                else {
                                    Utility.showShortToast( requireActivity(),msg);
                                }
                            }
                        });

                       // Cancel hides the keyboard using the button's own window token, then
                       // dismisses the dialog.
                       cancelButton.setOnClickListener(new View.OnClickListener() {
                           @Override
                           public void onClick(View v) {
                               InputMethodManager imm = (InputMethodManager)  requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                               imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                               alertDialog.dismiss();
                           }
                       });
                    }
                });
                return alertDialog;
            }
            // One-button notice that neither back nor an outside touch closes. OK starts the list
            // load only for a ThumbnailGridFragment target.
            case 32: {
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if ((targetFragment instanceof ThumbnailGridFragment)) {
                            ((ThumbnailGridFragment)targetFragment).startListLoad();
                        }
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setMessage("Restore will be cancelled if you navigate back or quit the application");
                builder.setPositiveButton("Ok", okListener);
                alertDialog =  builder.create();
                alertDialog.setCancelable(false);
                alertDialog.setCanceledOnTouchOutside(false);
                return alertDialog;
            }
            // Delete-shared confirmation. Yes only closes the dialog, while Cancel dismisses the
            // whole fragment. Back and outside touch use the dialog defaults.
            case 31: {
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }
                };
                DialogInterface.OnClickListener cancelClickListener = new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dismiss();
                    }
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setMessage("Are you sure you want to delete the shared item(s)?");
                builder.setPositiveButton("Yes", okListener);
                builder.setNegativeButton("Cancel", cancelClickListener);
                alertDialog =  builder.create();
                return alertDialog;
            }
            case 30 :{
                final CharSequence[] items = {"Internal Memory", "External Memory" };
                // This branch builds with the context field, the activity it is attached to.
                // Choosing a list item closes the dialog after the callback runs: index 0 selects
                // internal storage and index 1 external.
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Restore Path");
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        switch (item) {
                            case 0:
                                restorePathChooser.path_InternalMemory();
                                break;
                            case 1:
                                restorePathChooser.path_ExternalMemory();
                                break;
                        }
                    }
                });
                alertDialog = builder.create();
                alertDialog.setCancelable(true);
                alertDialog.setCanceledOnTouchOutside(true);
                return alertDialog;
            }
            // Rotate list built with the context field. Index 0 rotates left and index 1 rotates
            // right, and both an outside touch and back close it without rotating.
            case 20 :{
                final CharSequence[] items = {"Rotate Left", "Rotate Right" };
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Rotate Image");
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        switch (item) {
                            case 0:
                                imageRotator.rotateLeft();
                                break;
                            case 1:
                                imageRotator.rotateRight();
                                break;
                        }
                    }
                });
                alertDialog = builder.create();
                alertDialog.setCancelable(true);
                alertDialog.setCanceledOnTouchOutside(true);
                return alertDialog;
            }
            // Share list. Index 0 sends a normal share and index 1 copies the public link through
            // linkHandler. Back closes it, but an outside touch does not.
            case 10 :{
                final CharSequence[] items = {"Share Link", "Copy Link"};
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Share");
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        switch (item) {
                            case 0:
                                linkHandler.onNormalShare();
                                break;
                            case 1:
                                linkHandler.onCopyPublicLink();
                                break;
                        }
                    }
                });
                alertDialog = builder.create();
                alertDialog.setCancelable(true);
                alertDialog.setCanceledOnTouchOutside(false);
                return alertDialog;
            }
            // SMS default-handler confirmation. OK prefers the attached activity: if it is a
            // FileListActivity, handleSmsItem runs and an SmsFragment target is not consulted.
            case 34: {

                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if (activity instanceof FileListActivity) {
                            ((FileListActivity)activity).handleSmsItem();
                        }
                        else if (targetFragment instanceof SmsFragment) {
                            ((SmsFragment)targetFragment).requestDefaultSmsApp();
                        }
                    }
                };
                DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

                builder.setTitle(getResources().getString(R.string.sms_default_handler_confirmation_title));
                builder.setMessage(getResources().getString(R.string.sms_default_handler_confirmation_content));
                builder.setPositiveButton("Ok", okListener);
                builder.setNegativeButton("Cancel", cancelListener);
                alertDialog = builder.create();
                // As in type 0, all caps is turned off on both buttons once they exist.
                alertDialog.setOnShowListener( new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface arg0) {
                        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setAllCaps(false);
                        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(false);
                    }
                });
                alertDialog.setCancelable(true);
                alertDialog.setCanceledOnTouchOutside(false);
                return alertDialog;
            }
            // One-button notice. OK clears smsRestoreShown on a FileListActivity and then
            // dismisses the dialog explicitly.
            case 35: {
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if (activity instanceof FileListActivity) {
                            ((FileListActivity)activity).smsRestoreShown = false;
                        }

                        dialog.dismiss();
                    }
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

                builder.setTitle(getResources().getString(R.string.message_default_handler_confirmation_title));
                builder.setMessage(getResources().getString(R.string.message_default_handler_confirmation_content));
                builder.setPositiveButton("Ok", okListener);
                alertDialog = builder.create();
                alertDialog.setOnShowListener( new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface arg0) {
                        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(false);
                    }
                });
                alertDialog.setCancelable(true);
                alertDialog.setCanceledOnTouchOutside(false);
                return alertDialog;
            }
            // Types without a case (8, 9, 27, or any value below 0 or above 35) get whatever
            // dialog the base class builds.
            default:
                return super.onCreateDialog(savedInstanceState);
        }
    }
}
