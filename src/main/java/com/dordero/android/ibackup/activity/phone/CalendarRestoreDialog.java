/*
 * Builds one of several dialogs for calendar backup and restore, chosen by the integer type given
 * to the two-argument constructor. Types 1 and 3 are progress dialogs that the back key can
 * cancel. Types 2 and 5 list restore choices and send the picked option to the detail fragment
 * when hostFragment is set, or otherwise to the list fragment given to showFor. Type 4 asks
 * whether to back up calendar events, and type 6 is a restoring progress dialog that ignores the
 * back key. Any cancel is forwarded to the listener passed in; other type values fall back to the
 * base class dialog.
 */
package com.dordero.android.ibackup.activity.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import com.dordero.android.ibackup.activity.BaseFragment;
import com.dordero.android.ibackup.activity.R;

public class CalendarRestoreDialog extends BaseFragment {

    /**
     * Set only by the two-argument constructor; the no-argument constructor leaves it 0, which
     * reaches the default branch.
     */
    private int dialogType;
    private ProgressDialog progressDialog = null;
    private AlertDialog alertDialog;
    /**
     * Read by types 2 and 5; when it is null those types call host instead, so one of the two must
     * be set.
     */
    CalendarDetailFragment hostFragment;
    /**
     * Set by showFor; types 2 and 5 need it when hostFragment is null, and the Cancel button of
     * type 4 always uses it.
     */
    CalendarListFragment host;
    /**
     * Receives every cancel of the dialog; for CalendarDetailFragment this cancels its restore
     * task.
     */
    DialogInterface.OnCancelListener cancelListener;
    private String drivePath = "";
    private String localPath = "";

    /**
     * Used when the framework recreates the fragment; dialogType stays 0 and both hosts and the
     * listener stay null.
     */
    public CalendarRestoreDialog() {
    }

    public CalendarRestoreDialog(int iDialogType,
                          DialogInterface.OnCancelListener cl) {
        dialogType = iDialogType;
        cancelListener = cl;
    }

    /**
     * Clears hostFragment so types 2 and 5 send the choice to parent, then returns the value from
     * show.
     */
    public int showFor(FragmentTransaction ft, String tag,
                       CalendarListFragment parent) {
        hostFragment = null;
        host = parent;

        return show(ft, tag);
    }

    /**
     * A null listener leaves cancel with no effect beyond closing the dialog.
     */
    @Override
    public void onCancel(DialogInterface dif) {
        if (cancelListener != null) {
            cancelListener.onCancel(dif);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // savedInstanceState is non-null only when the fragment is being recreated, the case where
        // the values from the two-argument constructor are gone.
        closeIfRecreated(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        switch (dialogType) {

            // loading progress
            case 1:
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage("Loading...");
                progressDialog.setIndeterminate(true);
                // The back key cancels and so reaches onCancel; a touch outside the dialog does
                // not.
                progressDialog.setCancelable(true);
                progressDialog.setCanceledOnTouchOutside(false);
                return progressDialog;
            // choice between plain restore and restore after deleting all events
            case 2:

                // Item index 0 means a plain restore and index 1 means deleting all events first.
                CharSequence[] versions = { "Simply Restore to Default Calendar", "Delete All Calendar Events & Restore"};

                // The builder context comes from whichever host is set; when both are null,
                // host.requireActivity throws.
                android.app.AlertDialog.Builder adb = new android.app.AlertDialog.Builder(
                        hostFragment == null ? host.requireActivity()
                                : hostFragment.getActivity());
                adb.setTitle("How do you like to restore the calendar events ?");
                adb.setItems(versions,
                        new android.content.DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(

                                    DialogInterface dif, int item) {
                                boolean isDeleteEvents = false;
                                // Only the second item, "Delete All Calendar Events & Restore",
                                // sets the delete flag.
                                if (item == 1) {
                                    isDeleteEvents = true;
                                }
                                // The list fragment starts the restore through launchRestoreTask,
                                // while the detail fragment goes through startRestore and its
                                // trusted-device check.
                                if (hostFragment == null)
                                    host.launchRestoreTask(isDeleteEvents);
                                else
                                    hostFragment.startRestore(isDeleteEvents);

                            }
                        });
                alertDialog = adb.create();
                return alertDialog;

            // processing progress
            case 3:
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage("Processing...");
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(true);
                progressDialog.setCanceledOnTouchOutside(false);
                return progressDialog;

            // asks whether to back up the calendar events
            case 4:

                // A missing "localfilepath" becomes an empty string, while a missing
                // "selecteddrivepath" leaves drivePath null.
                Bundle selectedBundle = getArguments();
                if(selectedBundle !=null)
                {
                    drivePath = selectedBundle.getString("selecteddrivepath");
                    localPath = selectedBundle.getString("localfilepath");
                    if(localPath == null)
                        localPath = "";


                }
                else
                {
                    drivePath = "";
                    localPath = "";
                }

                DialogInterface.OnClickListener onClickListenerYes = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // A false return shows "No Calendar Events found"; a true return shows
                        // nothing here.
                        boolean isCallbackcalled = CalendarListFragment.backupCalendar(getActivity());

                            if(!isCallbackcalled)
                              Toast.makeText(requireActivity().getApplicationContext(), "No Calendar Events found", Toast.LENGTH_SHORT).show();
                    }
                };

                DialogInterface.OnClickListener onClickListenerNo = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Declining the backup disables host.backupButton, which needs host set
                        // through showFor.
                        host.backupButton.setEnabled(false);
                    }
                };

                LayoutInflater inflater = (LayoutInflater)requireActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                View  layout = inflater.inflate(R.layout.custom_dialog,
                        (ViewGroup)requireActivity().findViewById(R.id.layout_root));

                // The custom layout supplies only the question text; the OK and Cancel buttons
                // come from the builder.
                TextView text = (TextView) layout.findViewById(R.id.text);
                text.setText("Would you like to backup calendar event(s)?");
                // create dialog object
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                // set layout
                builder.setView(layout);
                // add entries to handle onpositive click event
                builder.setPositiveButton("OK", onClickListenerYes);
                // add entries to handle onnegative click event
                builder.setNegativeButton("Cancel", onClickListenerNo);
                alertDialog = builder.create();
                return alertDialog;

            // restore choice with the default calendar only
            case 5:

                // With a single item the index is always 0, so isDeleteEvents below stays false
                // and this type only offers a plain restore.
                CharSequence[] restoreOnlyItems = { "Simply Restore to Default Calendar"};

                android.app.AlertDialog.Builder restoreOnlyBuilder = new android.app.AlertDialog.Builder(
                        hostFragment == null ? host.requireActivity()
                                : hostFragment.getActivity());
                restoreOnlyBuilder.setTitle("How do you like to restore the calendar events ?");
                restoreOnlyBuilder.setItems(restoreOnlyItems,
                        new android.content.DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dif,
                                                int item) {

                                boolean isDeleteEvents = false;
                                if (item == 1) {
                                    isDeleteEvents = true;
                                }
                                if (hostFragment == null)
                                    host.launchRestoreTask(isDeleteEvents);
                                else
                                    hostFragment.startRestore(isDeleteEvents);

                            }
                        });
                alertDialog = restoreOnlyBuilder.create();
                return alertDialog;

            // restoring progress, not cancelable with the back key
            case 6:
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage("Restoring Events...");
                progressDialog.setIndeterminate(true);
                // Not cancelable, so the progress dialog stays until dismissed from code, such as
                // CalendarDetailFragment.dismissDialog.
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);

                DialogInterface.OnKeyListener keylistener = new DialogInterface.OnKeyListener() {

                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode,
                                         KeyEvent event) {

                        // Returning true consumes the back key so it never reaches the dialog; all
                        // other keys are handled normally.
                        if (keyCode == KeyEvent.KEYCODE_BACK)
                            return true;
                        else
                            return false;
                    }
                };
                progressDialog.setOnKeyListener(keylistener);

                return progressDialog;
            default:
                break;

        }
        // Reached for any type outside 1 to 6, including 0 from the no-argument constructor.
        return super.onCreateDialog(savedInstanceState);

    }

    /**
     * Passes straight to the base show; showFor returns the same value.
     */
    @Override
    public int show(FragmentTransaction ft, String tag) {
        return super.show(ft, tag);
    }

}
