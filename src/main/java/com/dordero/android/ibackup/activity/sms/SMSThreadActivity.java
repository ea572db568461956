package com.dordero.android.ibackup.activity.sms;

import android.content.Intent;
import android.os.Bundle;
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

/**
 * Single-pane view of one conversation, built in code from MySMSActivity.threads plus the address
 * and time zone passed as extras.
 */
public class SMSThreadActivity extends BaseActivity {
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
        if (intent != null) {
            address = intent.getStringExtra("address");
            timeZoneId = intent.getStringExtra("timezone");
        }
        TextView textView = new TextView(this);
        this.addressView = textView;
        textView.setText(address);
        this.addressView.setTextSize(22.0f);
        this.addressView.setTextColor(-16777216);
        // Set by MySMSActivity just before this activity starts. If it is null, only the address
        // line is shown.
        ArrayList<SmsEntry> arrayList = MySMSActivity.threads;
        ScrollView scrollView = new ScrollView(this);
        scrollView.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.addView(this.addressView);
        linearLayout.setOrientation(1);
        linearLayout.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
        String previousDay = null;
        if (arrayList != null) {
            int size = arrayList.size() - 1;
            // Walks from the last entry to the first, so messages display in reverse list order.
            // Date headers compare each entry with the one drawn before it.
            while (size >= 0) {
                RelativeLayout relativeLayout = null;
                String type = arrayList.get(size).getType();
                String date = arrayList.get(size).getDate();
                String sdate = arrayList.get(size).getSdate();
                // The raw date string becomes the header text when it isn't epoch milliseconds or
                // formatting fails.
                String day = date;
                try {
                    Date date2 = new Date(Long.parseLong(date));
                    TimeZone timeZone = TimeZone.getTimeZone(timeZoneId);
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM,dd yyyy");
                    simpleDateFormat.setTimeZone(timeZone);
                    day = simpleDateFormat.format(date2);
                } catch (Exception unused) {
                }
                // Two slots, so the fallbacks below can always write index 1.
                String[] timeParts = {"", ""};
                // Type "1" is drawn on the left with the body before the time. Any other value,
                // including null, goes on the right with the time first.
                if ("1".equals(type)) {
                    LinearLayout linearLayout2 = new LinearLayout(this);
                    linearLayout2.setOrientation(1);
                    linearLayout2.setGravity(3);
                    linearLayout2.setPadding(5, 0, 0, 0);
                    linearLayout2.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
                    RelativeLayout relativeLayout2 = new RelativeLayout(this);
                    relativeLayout2.setGravity(3);
                    this.timeView = new TextView(this);
                    try {
                        Date date3 = new Date(Long.parseLong(date));
                        TimeZone timeZone2 = TimeZone.getTimeZone(timeZoneId);
                        SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("MMM:dd:yyyy-HH:mm:ss");
                        simpleDateFormat2.setTimeZone(timeZone2);
                        // Splitting on the hyphen leaves MMM:dd:yyyy at index 0 and HH:mm:ss at
                        // index 1.
                        String[] split = simpleDateFormat2.format(date3).split("-");
                        relativeLayout = relativeLayout2;
                        timeParts = split;
                    } catch (Exception unused2) {
                        try {
                            // For a non-numeric date such as "x y", the second space-separated
                            // token "y" is shown. With no space, the whole string is used.
                            timeParts[1] = date.split(" ")[1];
                        } catch (Exception unused3) {
                            timeParts[1] = date;
                        }
                        relativeLayout = relativeLayout2;
                    }
                    // A stored sdate takes precedence over the computed time. It must contain a
                    // space, and the token after the first space is shown.
                    this.timeView.setText(sdate != null ? sdate.split(" ")[1] : timeParts[1]);
                    this.bodyView = new TextView(this);
                    this.bodyView.setLayoutParams(new ViewGroup.LayoutParams(-2, -2));
                    this.bodyView.setText(arrayList.get(size).getBody());
                    this.bodyView.setTextColor(-16777216);
                    this.bodyView.setGravity(3);
                    this.bodyView.setTextSize(20.0f);
                    this.bodyView.setBackgroundResource(R.drawable.leftpatch);
                    this.bodyView.setId(View.generateViewId());
                    RelativeLayout.LayoutParams timeParams = new RelativeLayout.LayoutParams(-2, -2);
                    timeParams.addRule(RelativeLayout.BELOW, this.bodyView.getId());
                    this.timeView.setLayoutParams(timeParams);
                    relativeLayout.addView(this.bodyView);
                    relativeLayout.addView(this.timeView);
                } else {
                    LinearLayout linearLayout3 = new LinearLayout(this);
                    linearLayout3.setOrientation(1);
                    linearLayout3.setGravity(5);
                    linearLayout3.setPadding(0, 0, 5, 0);
                    linearLayout3.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
                    RelativeLayout relativeLayout3 = new RelativeLayout(this);
                    relativeLayout3.setGravity(5);
                    this.timeView = new TextView(this);
                    try {
                        SimpleDateFormat simpleDateFormat3 = new SimpleDateFormat("MMM:dd:yyyy-HH:mm:ss");
                        simpleDateFormat3.setTimeZone(TimeZone.getTimeZone(timeZoneId));
                        String[] split2 = simpleDateFormat3.format(new Date(Long.parseLong(date))).split("-");
                        relativeLayout = relativeLayout3;
                        timeParts = split2;
                    } catch (Exception unused4) {
                        try {
                            timeParts[1] = date.split(" ")[1];
                        } catch (Exception unused5) {
                            timeParts[1] = date;
                        }
                        relativeLayout = relativeLayout3;
                    }
                    this.timeView.setText(sdate != null ? sdate.split(" ")[1] : timeParts[1]);
                    this.bodyView = new TextView(this);
                    this.bodyView.setText(arrayList.get(size).getBody());
                    this.bodyView.setTextColor(-16777216);
                    this.bodyView.setGravity(5);
                    this.bodyView.setTextSize(20.0f);
                    this.bodyView.setBackgroundResource(R.drawable.rightpatch1);
                    this.timeView.setId(View.generateViewId());
                    RelativeLayout.LayoutParams bodyParams = new RelativeLayout.LayoutParams(-2, -2);
                    bodyParams.addRule(RelativeLayout.BELOW, this.timeView.getId());
                    this.bodyView.setLayoutParams(bodyParams);
                    relativeLayout.addView(this.timeView);
                    relativeLayout.addView(this.bodyView);
                }
                // A header is added only when the day differs from the previous entry's.
                // previousDay starts null, so the first entry always gets one.
                if (!day.equals(previousDay)) {
                    this.dateHeader = new TextView(this);
                    this.dateHeader.setText(day);
                    this.dateHeader.setTextColor(-16777216);
                    this.dateHeader.setBackgroundResource(R.drawable.bardate);
                    linearLayout.addView(this.dateHeader);
                }
                linearLayout.addView(relativeLayout);
                size--;
                previousDay = day;
            }
        }
        // -1 is opaque white. The text colour -16777216 used above is opaque black.
        linearLayout.setBackgroundColor(-1);
        scrollView.setBackgroundColor(-1);
        scrollView.addView(linearLayout);
        setContentView(scrollView);
    }
}
