/*
 * Shows one backed-up calendar event read from the fragment arguments and restores it to the
 * device calendar. The restore button first checks calendar permission and requests it with code 1
 * when it is missing. startRestore then needs the trusted-device preference; without it, an OTP is
 * sent and TrustedDeviceActivity may be opened with code 3023, and a SUCCESS result from that
 * screen calls startRestore again. Once the device is trusted, a type 6 CalendarRestoreDialog is
 * shown under the tag "dialog" and a RestoreCalendarTask runs on the thread pool. The task's
 * completion callback dismisses that dialog and shows a toast, and a cancel coming back from the
 * dialog cancels the task.
 */
package com.dordero.android.ibackup.activity.phone;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.backup.Utility;
import app.backup.AppPreferences;
import app.permission.PermissionHelper;
import app.permission2.PermissionGroups;
import app.permission2.StoragePermissions;
import category.PermissionType;

import com.dordero.android.ibackup.activity.R;
import com.dordero.android.ibackup.activity.trustedDevice.SendTrustedDeviceOTPTask;
import com.dordero.android.ibackup.activity.trustedDevice.TrustedDeviceActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.TimeZone;

public class CalendarDetailFragment extends Fragment implements View.OnClickListener,RestoreCalendarTask.RestoreCalendarTaskInterface,DialogInterface.OnCancelListener
{
    /**
     * Replaced in onCreateView by the "calendar" argument; startRestore hands this object to the
     * task as the single event to restore.
     */
    CalendarInfo event = new CalendarInfo();
    private Button restoreButton;
    private TextView eventTitleView, dateView, endDateView, locationView,noteView;
    private LinearLayout alarmLayout;
    /**
     * Kept from onCreateView so createReminderView can inflate reminder rows with the same
     * inflater.
     */
    LayoutInflater inflater = null;
    ImageView imageView;

    /**
     * Null until the first startRestore that reaches the trusted branch; cancelRestore uses it to
     * stop the running task.
     */
    private RestoreCalendarTask restoreTask;
    private Boolean isMyPhone = null;
    private String version = "";
    private String path = "";
    private boolean isFromShare = false;
    /**
     * Checked in onResume; it is reset before startRestore is called, so a second resume does not
     * start the restore again.
     */
    private boolean restoreCancelled = false;
    public ArrayList<String> items = new ArrayList<>();
    public CalendarDetailFragment()
    {

    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflated without a parent and returned as the fragment's view; every view field below is
        // looked up in it.
        View viewInflater = inflater.inflate(R.layout.calendar_detailview, null);
        this.inflater = inflater;
        eventTitleView = (TextView) viewInflater.findViewById(R.id.calendar_event_title);
        dateView = (TextView) viewInflater.findViewById(R.id.calendar_date);
        endDateView = (TextView) viewInflater.findViewById(R.id.calendar_enddate);
        noteView = (TextView) viewInflater.findViewById(R.id.note_text);
        locationView = (TextView) viewInflater.findViewById(R.id.location_text);
        alarmLayout = (LinearLayout) viewInflater.findViewById(R.id.alarmtext_linear);

        restoreButton = (Button) viewInflater.findViewById(R.id.restore_button_calendar);
        restoreButton.setOnClickListener(this);

        Bundle bundle = getArguments();
        // The bundle must carry a CalendarInfo under "calendar" (see newInstance); a missing value
        // leaves event null and gettitle below throws.
        event = (CalendarInfo) bundle.getSerializable("calendar");
        // getBoolean gives false for a missing key, so isMyPhone is never left null here.
        isMyPhone = bundle.getBoolean("isMyPhone");
        version = bundle.getString("strversion");
        path = bundle.getString("path");
        isFromShare = bundle.getBoolean("isfromShare");
        eventTitleView.setText(event.gettitle());

        // The pattern gives the weekday and month abbreviations, the day, the year, a 12-hour
        // clock and an AM/PM marker, all in the default locale; start and end share this one
        // formatter and therefore one time zone.
        SimpleDateFormat sdfstart = new SimpleDateFormat("EEE, MMM dd, yyyy, hh:mm aa");

        // The event time zone ID: when it is null the formatter keeps the device's default zone,
        // and an unrecognised ID falls back to GMT.
        if(event.geteventTimezone() != null)
        {
            sdfstart.setTimeZone(TimeZone.getTimeZone(event.geteventTimezone()));
        }

        String startdate = sdfstart.format(event.getStartTime());
        String enddate = sdfstart.format(event.getEndTime());
        dateView.setText("Start Date: " + startdate);
        endDateView.setText("End Date: " + enddate);
        locationView.setText(event.getEventLocation());
        noteView.setText(event.getDescription());
        // A null or empty list leaves alarmLayout without rows; otherwise each non-blank entry
        // becomes one reminder row.
        ArrayList<String>reminderList = event.getReminderMin();
        if(reminderList != null && reminderList.size() >0)
        {
            for(int iCount = 0;iCount < reminderList.size();iCount++)
            {
                // Blank entries are skipped; the rows that are kept are inserted at the entry's
                // own list index.
                if(reminderList.get(iCount).equalsIgnoreCase(""))
                    continue;

                View view = createReminderView(reminderList.get(iCount));
                alarmLayout.addView(view, iCount);
            }
        }


        return viewInflater;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the bitmap reference when the view hierarchy goes away, so the image is not held
        // by a dead view.
        if(imageView != null)
            imageView.setImageBitmap(null);

    }
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {

        // Code 1 matches the requestPermissions call in onClick. grantResults is not read; the
        // permission is checked again directly, and a refusal leads to the open-settings dialog.
        if (requestCode == 1)
        {
            if(StoragePermissions.INSTANCE.hasCategories(requireActivity().getApplicationContext(),PermissionType.CALENDAR))
            {
                startRestore(false);
            }
            else
            {
                PermissionHelper.showOpenSettingsDialog(requireActivity(), 1, false);
            }
        }
    }

    @Override
    public void onActivityResult(int reqCode, int resCode, Intent data) {

        super.onActivityResult(reqCode, resCode, data);

        // result of the trusted device verification screen
        if (reqCode == 3023) {
            if (data != null) {
                String strStatus = data.getStringExtra("VerifyTrustedDeviceOTPTaskResponse");
                if (strStatus != null && strStatus.equals("SUCCESS")) {
                    startRestore(false);
                }
            }
        }
    }

    /**
     * Called by CalendarRestoreDialog, because showDialog passes this fragment as its cancel
     * listener.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        cancelRestore();
    }

    /**
     * strRemainder must parse as a number or Double.valueOf throws NumberFormatException. The
     * value is divided by 60 and truncated, so "900" gives 15.0 and the text "15Minutes", with no
     * space.
     */
    @SuppressLint("InflateParams")
    View createReminderView(String strRemainder)
    {
        View view = inflater.inflate(
                R.layout.detailview_remainder_text, null);

        TextView reminder = (TextView) view.findViewById(R.id.textView1);

        double reminderInterval = (Double.valueOf(strRemainder)) / 60;


        reminder.setText((long)reminderInterval + "Minutes");

        return view;
    }

    @Override
    public void onClick(View view)
    {
        // Only the restore button is handled; other ids fall through to the default break.
        switch(view.getId())
        {
            case R.id.restore_button_calendar:
            {
                if(!StoragePermissions.INSTANCE.hasCategories(requireActivity().getApplicationContext(), PermissionType.CALENDAR))
                {
                    // Requested through the fragment, so the answer arrives in this fragment's
                    // onRequestPermissionsResult with code 1.
                    requestPermissions(PermissionGroups.INSTANCE.getPermissions(PermissionType.CALENDAR), 1);
                }
                else {
                    startRestore(false);
                }
            }
            break;
            default:
                break;
        }
    }

    /**
     * Closes the type 6 progress dialog before the toast; requireActivity throws if the fragment
     * is no longer attached by then.
     */
    @Override
    public void onRestoreCalendarTaskCompleted() {

        dismissDialog();
        Utility.showShortToast(requireActivity().getApplicationContext(), "Calendar events restored");
    }

    /**
     * The bundle is expected to hold "calendar", "isMyPhone", "strversion", "path" and
     * "isfromShare", which onCreateView reads.
     */
    public static CalendarDetailFragment newInstance(Bundle bundle) {
        CalendarDetailFragment fragment = new CalendarDetailFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * cancel(true) allows the worker thread to be interrupted; nothing happens if no task has been
     * created yet.
     */
    void cancelRestore() {
        if (restoreTask != null)
            restoreTask.cancel(true);
    }

    /**
     * Any dialog fragment tagged "dialog" in the parent manager is closed. Exceptions are
     * swallowed, which includes the IllegalStateException getParentFragmentManager throws when the
     * fragment is not attached to a manager.
     */
    public void dismissDialog() {
        try {
            DialogFragment prevFrag = (DialogFragment) getParentFragmentManager().findFragmentByTag(
                    "dialog");

            if (prevFrag != null) {
                prevFrag.dismiss();
            }
        } catch (Exception e) {
        }
    }
    /**
     * The old "dialog" fragment is removed in the same transaction that shows the new one, so at
     * most one dialog with that tag is kept by this fragment.
     */
    void showDialog(int type) {
        FragmentTransaction ft = getParentFragmentManager().beginTransaction();

        Fragment prev = getParentFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }


        CalendarRestoreDialog dialog = new CalendarRestoreDialog(type,
                this);
        dialog.show(ft, "dialog");
    }

    void startRestore(boolean isDeleteEvents) {

        // A device without the stored flag counts as untrusted and goes through OTP verification
        // instead of restoring.
        boolean isTrusted = AppPreferences
                .getPreferences()
                .getBoolean(
                        "isThisDeviceIPTrusted",
                        false);
        if(!isTrusted)
        {
            // Only a false result opens TrustedDeviceActivity; a true result ends here without
            // starting the restore.
            Utility.startSendTrustedOtp(requireActivity(), false, new SendTrustedDeviceOTPTask.SendTrustedDeviceOTPTaskInterface()
                    {
                @Override
                public void onSendTrustedDeviceOTPTaskCompleted(boolean isTrusted) {
                    if (!isTrusted) {
                        Intent intent = new Intent(requireActivity().getApplicationContext(), TrustedDeviceActivity.class);
                        startActivityForResult(intent, 3023);
                    }
                }
            });
        }
        else
        {
            //start calendar restore process
            dismissDialog();
            // progress dialog shown while the events are restored
            showDialog(6);

            // The task receives a table and matching lists with one entry: key "1" in the table
            // and in the event list, plus one true flag. The key and the list entry must match.
            Hashtable<String, CalendarInfo>  calendar = new Hashtable<String, CalendarInfo>();
            ArrayList<String> events = new ArrayList<String>();
            calendar.put("1", event);

            events.add("1");

            ArrayList<Boolean> booleans = new ArrayList<Boolean>();
            booleans.add(true);

            // The two calls differ only in the last argument, which carries isFromShare.
            if(isFromShare)
                restoreTask = new RestoreCalendarTask(this,requireActivity(), isDeleteEvents,booleans, calendar, version, isMyPhone, path, events,true);
            else
                restoreTask = new RestoreCalendarTask(this,requireActivity(), isDeleteEvents,booleans, calendar, version, isMyPhone, path, events,false);

            // THREAD_POOL_EXECUTOR lets the task run in parallel rather than on the default serial
            // AsyncTask executor.
            restoreTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void onResume() {
    super.onResume();

    // The flag is cleared before the call, so a restore that needs OTP verification again cannot
    // loop on each resume.
    if(restoreCancelled)
    {
        restoreCancelled = false;
        startRestore(false);
    }
    }
}
