/*
 * Draws the same conversation view as SMSThreadActivity, but as a fragment for the detail pane of
 * MySMSActivity's side-by-side layout. onCreateView takes the address and time zone from the
 * arguments and reads the messages from MySMSActivity.threads. It returns a ScrollView holding one
 * column with an address line, date headers, and left or right message rows. Entries run from last
 * to first. Type "1" goes left with the body above the time; everything else goes right with the
 * time above the body. Header grouping prefers the stored sdate text over the formatted epoch
 * date.
 */
package com.dordero.android.ibackup.activity.sms;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dordero.android.ibackup.activity.R;

import app.filelist.SmsEntry;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

/**
 * Implements the list's selection callback but leaves it empty. Its content comes entirely from
 * the arguments and the static thread list at view creation.
 */
public class SmsDetailFragment extends Fragment implements SmsFragment.SmsItemListener {
    TextView bodyView;
    TextView dateHeader;
    TextView addressView;
    TextView timeView;

    /**
     * Attaches the given bundle as the fragment's arguments; onCreateView reads "address" and
     * "timezone" from it.
     */
    public static SmsDetailFragment newInstance(Bundle bundle) {
        SmsDetailFragment smsDetailFragment = new SmsDetailFragment();
        smsDetailFragment.setArguments(bundle);
        return smsDetailFragment;
    }

    @Override
    public void onThreadSelected(ArrayList<SmsEntry> messages) {
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        Bundle args = getArguments();
        String address = null;
        String timeZoneId = null;
        // Without arguments, address and zone stay null, and the address line is blank.
        if (args != null) {
            address = args.getString("address");
            timeZoneId = args.getString("timezone");
        }
        this.addressView = new TextView(getActivity());
        this.addressView.setText(address);
        this.addressView.setTextSize(22.0f);
        this.addressView.setTextColor(Color.BLACK);
        // Read when the view is created, so the detail shows whatever
        // MySMSActivity.onThreadSelected stored last.
        ArrayList<SmsEntry> messages = MySMSActivity.threads;
        ScrollView scrollView = new ScrollView(getActivity());
        LinearLayout linearLayout = new LinearLayout(getActivity());
        linearLayout.addView(this.addressView);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        String previousDay = null;
        if (messages != null) {
            // Last entry first, so the tail of the list is drawn at the top.
            for (int index = messages.size() - 1; index >= 0; index--) {
                String type = messages.get(index).getType();
                String date = messages.get(index).getDate();
                String sdate = messages.get(index).getSdate();
                // Stays the raw date text when it is not epoch milliseconds or formatting throws;
                // otherwise it is the day as "MMM,dd yyyy" in the thread's zone.
                String day = date;
                try {
                    Date messageDate = new Date(Long.parseLong(date));
                    TimeZone timeZone = TimeZone.getTimeZone(timeZoneId);
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM,dd yyyy");
                    simpleDateFormat.setTimeZone(timeZone);
                    day = simpleDateFormat.format(messageDate);
                } catch (Exception unused) {
                }
                RelativeLayout relativeLayout = null;
                // A null type fails this test and is drawn on the right.
                if ("1".equals(type)) {
                    LinearLayout leftColumn = new LinearLayout(getActivity());
                    leftColumn.setOrientation(LinearLayout.VERTICAL);
                    leftColumn.setGravity(Gravity.LEFT);
                    leftColumn.setPadding(5, 0, 0, 0);
                    RelativeLayout leftRow = new RelativeLayout(getActivity());
                    leftRow.setGravity(Gravity.LEFT);
                    this.timeView = new TextView(getActivity());
                    // Two slots, so the fallbacks can assign index 1 without replacing the array.
                    String[] timeParts = {"", ""};
                    try {
                        Date messageDate = new Date(Long.parseLong(date));
                        TimeZone timeZone = TimeZone.getTimeZone(timeZoneId);
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM:dd:yyyy-HH:mm:ss");
                        simpleDateFormat.setTimeZone(timeZone);
                        // Splitting "<month>:<day>:<year>-<time>" on its hyphen puts the time of
                        // day at index 1.
                        timeParts = simpleDateFormat.format(messageDate).split("-");
                        relativeLayout = leftRow;
                    } catch (Exception unused) {
                        try {
                            // The left-side fallback takes the second space-separated token of the
                            // raw date, or the whole text if there is none.
                            timeParts[1] = date.split(" ")[1];
                        } catch (Exception ignored) {
                            timeParts[1] = date;
                        }
                        relativeLayout = leftRow;
                    }
                    // A non-null sdate wins, and its second space-separated token becomes the
                    // shown time.
                    this.timeView.setText(sdate != null ? sdate.split(" ")[1] : timeParts[1]);
                    this.bodyView = new TextView(getActivity());
                    this.bodyView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    this.bodyView.setText(messages.get(index).getBody());
                    this.bodyView.setTextColor(Color.BLACK);
                    this.bodyView.setGravity(Gravity.LEFT);
                    this.bodyView.setTextSize(20.0f);
                    this.bodyView.setBackgroundResource(R.drawable.leftpatch);
                    // Generated id lets the time view's BELOW rule place the time under the body.
                    this.bodyView.setId(View.generateViewId());
                    RelativeLayout.LayoutParams timeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    timeParams.addRule(RelativeLayout.BELOW, this.bodyView.getId());
                    this.timeView.setLayoutParams(timeParams);
                    relativeLayout.addView(this.bodyView);
                    relativeLayout.addView(this.timeView);
                } else {
                    RelativeLayout rightRow = new RelativeLayout(getActivity());
                    rightRow.setGravity(Gravity.RIGHT);
                    this.timeView = new TextView(getActivity());
                    String[] timeParts = {"", ""};
                    try {
                        Date messageDate = new Date(Long.parseLong(date));
                        TimeZone timeZone = TimeZone.getTimeZone(timeZoneId);
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM:dd:yyyy-HH:mm:ss");
                        simpleDateFormat.setTimeZone(timeZone);
                        timeParts = simpleDateFormat.format(messageDate).split("-");
                        relativeLayout = rightRow;
                    } catch (Exception unused) {
                        try {
                            // Unlike the left side, this fallback splits the raw date on hyphens,
                            // so "a-b" gives "b". With no hyphen, the whole text is used.
                            timeParts[1] = date.split("-")[1];
                        } catch (Exception ignored) {
                            timeParts[1] = date;
                        }
                        relativeLayout = rightRow;
                    }
                    this.timeView.setText(sdate != null ? sdate.split(" ")[1] : timeParts[1]);
                    LinearLayout rightColumn = new LinearLayout(getActivity());
                    rightColumn.setOrientation(LinearLayout.VERTICAL);
                    rightColumn.setGravity(Gravity.RIGHT);
                    rightColumn.setPadding(0, 0, 5, 0);
                    this.bodyView = new TextView(getActivity());
                    // Here the time gets the id, and the body is laid out below it.
                    this.timeView.setId(View.generateViewId());
                    RelativeLayout.LayoutParams bodyParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    bodyParams.addRule(RelativeLayout.BELOW, this.timeView.getId());
                    this.bodyView.setLayoutParams(bodyParams);
                    this.bodyView.setText(messages.get(index).getBody());
                    this.bodyView.setTextColor(Color.BLACK);
                    this.bodyView.setGravity(Gravity.RIGHT);
                    this.bodyView.setTextSize(20.0f);
                    this.bodyView.setBackgroundResource(R.drawable.rightpatch1);
                    relativeLayout.addView(this.timeView);
                    relativeLayout.addView(this.bodyView);
                }
                // With sdate present, its first space-separated token is the grouping key, and
                // previousDay always moves to it. Otherwise the formatted day is compared and
                // stored only when a header is added; an equal day already matches previousDay.
                // Entries with and without sdate are compared across these two key forms.
                if (sdate != null) {
                    if (!sdate.split(" ")[0].equals(previousDay)) {
                        this.dateHeader = new TextView(getActivity());
                        this.dateHeader.setText(sdate.split(" ")[0]);
                        this.dateHeader.setTextColor(Color.BLACK);
                        this.dateHeader.setBackgroundResource(R.drawable.bardate);
                        linearLayout.addView(this.dateHeader);
                    }
                    previousDay = sdate.split(" ")[0];
                } else if (!day.equals(previousDay)) {
                    this.dateHeader = new TextView(getActivity());
                    this.dateHeader.setText(day);
                    this.dateHeader.setTextColor(Color.BLACK);
                    this.dateHeader.setBackgroundResource(R.drawable.bardate);
                    linearLayout.addView(this.dateHeader);
                    previousDay = day;
                }
                // Each row follows its header, if one was added.
                linearLayout.addView(relativeLayout);
            }
        }
        linearLayout.setBackgroundColor(Color.WHITE);
        // No layout params are set here, so the pane that holds the fragment decides its size.
        scrollView.addView(linearLayout);
        return scrollView;
    }
}
