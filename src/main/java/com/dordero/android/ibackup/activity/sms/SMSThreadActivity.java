/*
 * Renders one SMS conversation as a scrolling column of views built in code. It uses the messages
 * MySMSActivity left in its static threads list, plus the address and time zone passed as extras.
 * Entries are walked from last to first. An entry of type "1" goes on the left with its body above
 * its time; any other entry goes on the right with its time above its body. A date header is
 * inserted whenever the formatted day differs from the previous entry's. Dates are read as epoch
 * milliseconds and formatted in the given zone, with fallbacks that cut the time out of the raw
 * text when parsing fails.
 */
package com.dordero.android.ibackup.activity.sms;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dordero.android.ibackup.activity.BaseActivity;
import com.dordero.android.ibackup.activity.R;

import app.backup.Utility;
import app.filelist.SmsEntry;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class SMSThreadActivity extends BaseActivity {
    /**
     * Each of these view fields is reassigned for every message, so after onCreate they refer only
     * to the views of the last entry processed.
     */
    TextView bodyView;
    TextView dateHeader;
    TextView addressView;
    TextView timeView;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle, getClass().getName());
        if (getLayoutInflater() != null) {
            getLayoutInflater().inflate(R.layout.smsdisplay, (ViewGroup) null);
        }
        getSupportActionBar().setTitle("SMS");
        getSupportActionBar().setIcon(R.drawable.ibackup_logo_ticker);
        Utility.setStatusBarColor(getWindow(), ContextCompat.getColor(this, R.color.statusbar_color));
        Intent intent = getIntent();
        String address = null;
        String timeZoneId = null;
        // Address and zone stay null when there is no intent or the extras are absent; a null
        // address gives an empty header line.
        if (intent != null) {
            address = intent.getStringExtra("address");
            timeZoneId = intent.getStringExtra("timezone");
        }
        this.addressView = new TextView(this);
        this.addressView.setText(address);
        this.addressView.setTextSize(22.0f);
        this.addressView.setTextColor(Color.BLACK);
        // Null when no thread has been chosen in this process, in which case only the address line
        // is shown.
        ArrayList<SmsEntry> messages = MySMSActivity.threads;
        ScrollView scrollView = new ScrollView(this);
        scrollView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.addView(this.addressView);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        String previousDay = null;
        if (messages != null) {
            // Counts down, so the list's last entry appears at the top of the screen.
            int index = messages.size() - 1;
            while (index >= 0) {
                RelativeLayout relativeLayout = null;
                String type = messages.get(index).getType();
                String date = messages.get(index).getDate();
                String sdate = messages.get(index).getSdate();
                // Header key: stays the raw date string unless that string parses as epoch
                // milliseconds. In that case it becomes the day, formatted as "MMM,dd yyyy" in the
                // thread's zone. TimeZone falls back to GMT for an ID it does not recognise.
                String day = date;
                try {
                    Date messageDate = new Date(Long.parseLong(date));
                    TimeZone timeZone = TimeZone.getTimeZone(timeZoneId);
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM,dd yyyy");
                    simpleDateFormat.setTimeZone(timeZone);
                    day = simpleDateFormat.format(messageDate);
                } catch (Exception unused) {
                }
                // Two slots, so the fallback paths can write index 1 even when formatting failed
                // before the array was replaced.
                String[] timeParts = {"", ""};
                // Calling equals on the literal keeps a null type out of the left branch; null and
                // every other type go right.
                if ("1".equals(type)) {
                    LinearLayout leftColumn = new LinearLayout(this);
                    leftColumn.setOrientation(LinearLayout.VERTICAL);
                    leftColumn.setGravity(Gravity.LEFT);
                    leftColumn.setPadding(5, 0, 0, 0);
                    leftColumn.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    RelativeLayout leftRow = new RelativeLayout(this);
                    leftRow.setGravity(Gravity.LEFT);
                    this.timeView = new TextView(this);
                    try {
                        Date messageDate = new Date(Long.parseLong(date));
                        TimeZone timeZone = TimeZone.getTimeZone(timeZoneId);
                        // Formatting yields "<month>:<day>:<year>-<hh>:<mm>:<ss>". Splitting on
                        // its single hyphen leaves the time of day in the second part.
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM:dd:yyyy-HH:mm:ss");
                        simpleDateFormat.setTimeZone(timeZone);
                        String[] split = simpleDateFormat.format(messageDate).split("-");
                        relativeLayout = leftRow;
                        timeParts = split;
                    } catch (Exception unused) {
                        // For a non-numeric date, the second space-separated token is used, so "x
                        // 12:30" gives "12:30". With no second token, the whole string is used.
                        try {
                            timeParts[1] = date.split(" ")[1];
                        } catch (Exception ignored) {
                            timeParts[1] = date;
                        }
                        relativeLayout = leftRow;
                    }
                    // A non-null sdate overrides the computed time with its second space-separated
                    // token.
                    this.timeView.setText(sdate != null ? sdate.split(" ")[1] : timeParts[1]);
                    this.bodyView = new TextView(this);
                    this.bodyView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    this.bodyView.setText(messages.get(index).getBody());
                    this.bodyView.setTextColor(Color.BLACK);
                    this.bodyView.setGravity(Gravity.LEFT);
                    this.bodyView.setTextSize(20.0f);
                    this.bodyView.setBackgroundResource(R.drawable.leftpatch);
                    // The body needs a generated id so the time view's BELOW rule can point at it,
                    // which places the time under the bubble.
                    this.bodyView.setId(View.generateViewId());
                    RelativeLayout.LayoutParams timeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    timeParams.addRule(RelativeLayout.BELOW, this.bodyView.getId());
                    this.timeView.setLayoutParams(timeParams);
                    relativeLayout.addView(this.bodyView);
                    relativeLayout.addView(this.timeView);
                } else {
                    LinearLayout rightColumn = new LinearLayout(this);
                    rightColumn.setOrientation(LinearLayout.VERTICAL);
                    rightColumn.setGravity(Gravity.RIGHT);
                    rightColumn.setPadding(0, 0, 5, 0);
                    rightColumn.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    RelativeLayout rightRow = new RelativeLayout(this);
                    rightRow.setGravity(Gravity.RIGHT);
                    this.timeView = new TextView(this);
                    // Same formatting and fallbacks as the left branch; only the order of time and
                    // body differs.
                    try {
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM:dd:yyyy-HH:mm:ss");
                        simpleDateFormat.setTimeZone(TimeZone.getTimeZone(timeZoneId));
                        String[] split = simpleDateFormat.format(new Date(Long.parseLong(date))).split("-");
                        relativeLayout = rightRow;
                        timeParts = split;
                    } catch (Exception unused) {
                        try {
                            timeParts[1] = date.split(" ")[1];
                        } catch (Exception ignored) {
                            timeParts[1] = date;
                        }
                        relativeLayout = rightRow;
                    }
                    this.timeView.setText(sdate != null ? sdate.split(" ")[1] : timeParts[1]);
                    this.bodyView = new TextView(this);
                    this.bodyView.setText(messages.get(index).getBody());
                    this.bodyView.setTextColor(Color.BLACK);
                    this.bodyView.setGravity(Gravity.RIGHT);
                    this.bodyView.setTextSize(20.0f);
                    this.bodyView.setBackgroundResource(R.drawable.rightpatch1);
                    // Here the time gets the id and the body is laid out below it, so the time
                    // sits above the bubble.
                    this.timeView.setId(View.generateViewId());
                    RelativeLayout.LayoutParams bodyParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    bodyParams.addRule(RelativeLayout.BELOW, this.timeView.getId());
                    this.bodyView.setLayoutParams(bodyParams);
                    relativeLayout.addView(this.timeView);
                    relativeLayout.addView(this.bodyView);
                }
                // A header is inserted only when the day differs from the previous entry's.
                // previousDay starts null, so the first entry gets one.
                if (!day.equals(previousDay)) {
                    this.dateHeader = new TextView(this);
                    this.dateHeader.setText(day);
                    this.dateHeader.setTextColor(Color.BLACK);
                    this.dateHeader.setBackgroundResource(R.drawable.bardate);
                    linearLayout.addView(this.dateHeader);
                }
                linearLayout.addView(relativeLayout);
                index--;
                // Updated on every pass, so consecutive entries with the same day share one
                // header.
                previousDay = day;
            }
        }
        linearLayout.setBackgroundColor(Color.WHITE);
        scrollView.setBackgroundColor(Color.WHITE);
        scrollView.addView(linearLayout);
        // The scroll view built above becomes the whole screen.
        setContentView(scrollView);
    }
}
