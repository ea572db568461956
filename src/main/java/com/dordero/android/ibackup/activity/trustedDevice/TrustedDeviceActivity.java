/*
 * Shows a screen where the user enters a verification code sent to the email address stored in
 * preferences, then hands the server's answer back to the calling activity. onCreate wires the
 * views and listeners and starts a five-minute CountDownTimer. Each tick rewrites the expiry text
 * and re-enables the entry area through disableOrEnableOTPLayoutBackground; when the timer
 * finishes it turns that area off and offers a resend. Resending through either the resend link or
 * the expired timer text restarts the timer, so the timer field is shared state that
 * startCountDownTimer must replace and onDestroy must cancel.
 */
package com.dordero.android.ibackup.activity.trustedDevice;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import app.backup.AppPreferences;
import app.backup.Logger;
import app.backup.Utility;

import com.dordero.android.ibackup.activity.BaseActivity;
import com.dordero.android.ibackup.activity.R;

public class TrustedDeviceActivity extends BaseActivity {

    private RelativeLayout enterOtpLayout;
    private TextView txt_expiryTimer;
    private TextView txt_resendCode;
    private CountDownTimer countDownTimer;
    private EditText otp_editText;
    private Button verify_button;
    private Button cancel_button;

    /**
     * Switches the code-entry area between its expired state (true) and its live state (false). In
     * the expired state the typed code is cleared and verify and resend are turned off while
     * cancel stays usable, so the user can only leave or tap the expiry text to ask for a new
     * code. In the live state verify is enabled only if the field holds non-blank text, matching
     * the TextWatcher, because this runs on every timer tick and must not switch verify on for an
     * empty field.
     */
    private void disableOrEnableOTPLayoutBackground(boolean isDisabled){

        if(isDisabled){

            enterOtpLayout.setBackgroundColor(getResources().getColor(R.color.enter_code_disabled_bg_color));

            verify_button.setEnabled(false);
            verify_button.setBackgroundColor(getResources().getColor(R.color.verify_button_bg_color_disabled_state));

            cancel_button.setEnabled(true);

            txt_resendCode.setEnabled(false);
            txt_resendCode.setTextColor(getResources().getColor(R.color.verify_button_bg_color_disabled_state));


            // Clearing the text also fires the TextWatcher, which disables verify as well.
            otp_editText.getText().clear();
            otp_editText.setEnabled(false);
            otp_editText.setClickable(false);
            otp_editText.getBackground().setAlpha(50);

        }else{

            enterOtpLayout.setBackgroundColor(getResources().getColor(R.color.shared_link_count_bg));

            verify_button.setBackgroundColor(getResources().getColor(R.color.toolbar_color));
            if(getTextFromOTPEditText().isEmpty()){
                verify_button.setEnabled(false);
                verify_button.getBackground().setAlpha(100);
            }else{
                verify_button.setEnabled(true);
                verify_button.getBackground().setAlpha(255);
            }

            cancel_button.setEnabled(true);

            txt_resendCode.setEnabled(true);
            txt_resendCode.setTextColor(getResources().getColor(R.color.toolbar_color));

            otp_editText.setEnabled(true);
            otp_editText.setClickable(true);
            otp_editText.getBackground().setAlpha(255);

            // Re set background opacity
            enterOtpLayout.getBackground().setAlpha(255);
        }


    }

    /**
     * Builds an "mm:ss" string from the remaining time, with minutes wrapping at 60, which the
     * five-minute timer never reaches. Example: 299000 ms gives 299 % 60 = 59 seconds and 4
     * minutes, so "04:59"; 45000 ms gives "00:45".
     */
    private String formatMilliSecondsToTime(long milliseconds) {
        // Convert milliseconds to seconds
        int seconds = (int) (milliseconds / 1000) % 60;

        // Get minutes from milliseconds
        int minutes = (int) ((milliseconds / (1000 * 60)) % 60);

        // Format time
        String expiryTime = twoDigitString(minutes) + ":" + twoDigitString(seconds);

        return expiryTime;
    }

    private String getTextFromOTPEditText() {
        return otp_editText.getText().toString().trim();
    }

    private void handleBackButton() {
        Utility.hideKeyboard(this);
        finish();
    }

    /**
     * Left-pads to two digits: 0 gives "00", 7 gives "07" because 7 / 10 is 0, and 12 stays "12".
     */
    private String twoDigitString(long number) {

        if (number == 0) {
            return "00";
        }

        if (number / 10 == 0) {
            return "0" + number;
        }

        return String.valueOf(number);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_trusted_device);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.trust_device);
        toolbar.setPadding(0,0,0,0);
        toolbar.setContentInsetsAbsolute(0,0);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBackButton();
            }
        });

        Utility.setStatusBarColor(getWindow(), ContextCompat.getColor(this, R.color.statusbar_color));

        // Phones are locked with Utility.lockReverseLandscape; tablet layouts are left as they
        // are.
        if(!Utility.isTabletLayout(this)){
            Utility.lockReverseLandscape(this);
        }

        // retrieve View elements
        otp_editText =  findViewById(R.id.otp_edit_text);
        enterOtpLayout =  findViewById(R.id.enter_otp_layout);
        txt_expiryTimer =  findViewById(R.id.expiry_timer);
        txt_resendCode =  findViewById(R.id.resend_code_link);
        TextView notVerifySubMsg_TextView =  findViewById(R.id.email_or_mobile);

        // get email Id and set it to EMAIL view
        String trustedDeviceEmailAddress = AppPreferences.getPreferences().getString("trustedDeviceEmailAddress", "");
        // The address comes from preferences under "trustedDeviceEmailAddress"; when it is absent,
        // an empty string is shown in bold after the message.
        notVerifySubMsg_TextView.setVisibility(View.VISIBLE);
        notVerifySubMsg_TextView.setText(Html.fromHtml(getResources().getString(R.string.trust_device_email_content)+ " <b>" +  trustedDeviceEmailAddress  + "</b> "));


        cancel_button =  findViewById(R.id.cancel_button);
        cancel_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBackButton();
            }
        });

        verify_button =  findViewById(R.id.verify_button);
        verify_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String inputOTP = getTextFromOTPEditText();

                // Codes shorter than six characters after trimming are refused with a toast and
                // never sent; longer ones pass through unchanged.
                if(inputOTP.length() >= 6){

                    // check if internet is available
                    if(!Utility.isNetworkAvailable(TrustedDeviceActivity.this)){
                        Toast.makeText(TrustedDeviceActivity.this, Utility.getNoInternetMessage(getApplicationContext()),Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // verify trusted device otp
                    Logger.log(TrustedDeviceActivity.this, "TrustedDeviceActivity " + "verify_button clicked");
                    // The verification result string goes back to the caller as extra
                    // "VerifyTrustedDeviceOTPTaskResponse" with result code 3023, and this screen
                    // closes.
                    Utility.executeVerifyOtp(TrustedDeviceActivity.this, inputOTP, new VerifyTrustedDeviceOTPTask.VerifyTrustedDeviceOTPTaskInterface() {
                        @Override
                        public void onVerifyTrustedDeviceOTPTaskCompleted(String result) {

                            Utility.hideKeyboard(TrustedDeviceActivity.this);
                            Intent intent = new Intent();
                            intent.putExtra("VerifyTrustedDeviceOTPTaskResponse", result);
                            setResult(3023, intent);
                            finish();
                        }
                    });
                }else{
                    Utility.showLongToast(TrustedDeviceActivity.this,TrustedDeviceActivity.this.getResources().getString(R.string.request_otp));
                }
            }
        });

        // Starts verify in its disabled, dimmed look (alpha 100 of 255), since the field is empty
        // on first layout.
        if(getTextFromOTPEditText().isEmpty()){
            verify_button.setEnabled(false);
            verify_button.getBackground().setAlpha(100);
        }

        // if user typing some char verify button is enabled otherwise not
        otp_editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Uses the trimmed text, so a field holding only spaces keeps verify disabled.
                String str = s.toString().trim();
                if (str.length() == 0) {
                    verify_button.setEnabled(false);
                    verify_button.getBackground().setAlpha(100);
                } else {
                    verify_button.setEnabled(true);
                    verify_button.getBackground().setAlpha(255);
                }
            }
        });

        txt_resendCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // check if internet is available
                if(!Utility.isNetworkAvailable(TrustedDeviceActivity.this)){
                    Toast.makeText(TrustedDeviceActivity.this, Utility.getNoInternetMessage(getApplicationContext()),Toast.LENGTH_SHORT).show();
                    return;
                }

                // send trusted device otp
                Utility.startSendTrustedOtp(TrustedDeviceActivity.this, true, new SendTrustedDeviceOTPTask.SendTrustedDeviceOTPTaskInterface() {
                    @Override
                    public void onSendTrustedDeviceOTPTaskCompleted(boolean isSuccess) {
                        startCountDownTimer(true);
                    }
                });
            }
        });

        txt_expiryTimer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts only while the expired message set by onFinish is showing. Html.fromHtml
                // drops the bold tags, so the plain text compares equal to this literal. During
                // the countdown the view shows the remaining time, so taps do nothing.
                if (txt_expiryTimer.getText().toString().equals("Your verification code has expired! Resend Now!")) {
                    // check if internet is available
                    if(!Utility.isNetworkAvailable(TrustedDeviceActivity.this)){
                        Toast.makeText(TrustedDeviceActivity.this, Utility.getNoInternetMessage(getApplicationContext()),Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // send trusted device otp
                    Utility.startSendTrustedOtp(TrustedDeviceActivity.this, true, new SendTrustedDeviceOTPTask.SendTrustedDeviceOTPTaskInterface() {
                        @Override
                        public void onSendTrustedDeviceOTPTaskCompleted(boolean isSuccess) {
                            startCountDownTimer(true);
                        }
                    });
                }
            }
        });

        // false is passed because no timer exists yet on first creation.
        startCountDownTimer(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        //cancel Countdown Timer
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Replaces countDownTimer with a new five-minute timer that ticks every second. Passing true
     * cancels the previous one first; otherwise both would keep running and take turns writing
     * txt_expiryTimer and toggling the entry area.
     */
    public void startCountDownTimer(boolean cancelTimer) {

        if (cancelTimer && countDownTimer != null) {
            countDownTimer.cancel();
        }

        // 300000-> milliseconds -> 5 minutes
        // 1000-> milliseconds -> 1 seconds
        countDownTimer = new CountDownTimer(300000, 1000) {

            public void onTick(long millisUntilFinished) {

                String str_expiryTimesucc = formatMilliSecondsToTime(millisUntilFinished);

                // Set message according to time in text
                String msgSeconds ="";
                // Zero minutes left ("00:..") selects the seconds wording, otherwise the minutes
                // wording; for example "00:45" reads as seconds and "01:30" as minutes.
                if(str_expiryTimesucc.startsWith("00")){
                    msgSeconds = getResources().getString(R.string.verification_code_expire_msg_seconds);
                }else {
                    msgSeconds= getResources().getString(R.string.verification_code_expire_msg_minutes);
                }

                // Initialize text
                String str_expiryTime = getResources().getString(R.string.verification_code_expire_msg) + "<b>" +str_expiryTimesucc+ "</b>"+msgSeconds;

                // set Time in Textview
                txt_expiryTimer.setText(Html.fromHtml(str_expiryTime));

                // set background for Textview
                txt_expiryTimer.setBackgroundResource(R.color.dummyview_bg);
                txt_expiryTimer.setTextColor(getResources().getColor(R.color.black_color));
                // Re-applied on every tick, which also restores the live state after a resend that
                // follows expiry.
                disableOrEnableOTPLayoutBackground(false);

            }

            public void onFinish() {
                // Initialize text
                String str_expiryTime = "Your verification code has expired! <b>Resend Now!</b>";

                // set Time in Textview
                txt_expiryTimer.setText(Html.fromHtml(str_expiryTime));

                // set background for Textview
                txt_expiryTimer.setBackgroundResource(R.color.otp_counter_expiry);
                txt_expiryTimer.setTextColor(getResources().getColor(R.color.white));
                // Five minutes after the last start, the entry area is locked and the expiry text
                // becomes the resend trigger checked by the txt_expiryTimer listener.
                disableOrEnableOTPLayoutBackground(true);
            }

        }.start();
    }
}
