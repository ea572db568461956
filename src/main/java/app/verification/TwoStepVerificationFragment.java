/*
 * Shows the screen where a user enters a two-step verification code and sends it for checking.
 * onCreateView reads the stored verification type and contact details from app preferences, adapts
 * the layout to that type, wires the buttons and links, and starts a five-minute countdown for any
 * type other than "2". The countdown built in startTimer rewrites the expiry banner each second
 * and re-applies setInputsDisabled, so it controls the enabled state of the inputs while it runs.
 * Entered codes and resend requests go out through LoginTask or the host HomescreenActivity, and
 * the timer is cancelled when the view is destroyed.
 */
package app.verification;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.dordero.android.ibackup.activity.HomescreenActivity;
import com.dordero.android.ibackup.activity.R;

import app.backup.AppPreferences;
import app.backup.Logger;
import app.backup.Utility;

/**
 * The fragment becomes the verify button's click listener only when updateVerifyButton first runs
 * on a text change.
 */
public class TwoStepVerificationFragment extends Fragment implements View.OnClickListener {

    /**
     * Application context, not the activity, set in onCreateView and used for toasts, network
     * checks, colors and logging.
     */
    private Context context;
    private Button cancelButton;
    private Button verifyButton;
    private RelativeLayout otpLayout;
    private EditText otpEditText;
    private TextView expiryText;
    private TextView resendEmailView;
    private TextView resendLinkView;
    /**
     * Holds the most recent countdown started by startTimer; null until the first one.
     */
    private CountDownTimer countDownTimer;
    /**
     * Starts empty so the equalsIgnoreCase checks never run on null; set from preferences in
     * onCreateView.
     */
    private String authType = "";

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Trimmed, so leading and trailing spaces never count toward the three-character minimum in
     * onClick.
     */
    private String getEnteredCode() {
        return otpEditText.getText().toString().trim();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = inflater.inflate(R.layout.layout_two_step_verification, container, false);

        context = requireActivity().getApplicationContext();
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.two_step_verification_header);
        toolbar.setPadding(0, 0, 0, 0);
        toolbar.setContentInsetsAbsolute(0, 0);
        (((AppCompatActivity) getActivity())).setSupportActionBar(toolbar);
        ActionBar actionBar = (((AppCompatActivity) getActivity())).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        // The toolbar's up arrow removes this fragment with a transaction, whereas Cancel pops the
        // back stack.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });

        // Only non-tablet devices get the orientation call from Utility.
        if (!Utility.isTabletDevice(requireActivity().getApplicationContext())) {
            Utility.lockReverseLandscape(getActivity());
        }
        Window window = requireActivity().getWindow();
        Utility.setStatusBarColor(window, ContextCompat.getColor(context, R.color.statusbar_color));

        // The type is read once here, so later changes to it take effect only when the view is
        // recreated.
        SharedPreferences prefs = AppPreferences.getPreferences();
        authType = prefs.getString("two_factor_authentication_type", "");
        String email_id = prefs.getString("two_factor_authentication_type_email_address", "");
        String phone_number = prefs.getString("two_factor_authentication_type_mobile_number", "");

        otpLayout = view.findViewById(R.id.enter_otp_layout);
        expiryText = view.findViewById(R.id.expiry_timer);
        resendEmailView = view.findViewById(R.id.resend_code_email_ink);
        TextView enterVerificationCodeTitle = view.findViewById(R.id.enter_verify_code_title);
        resendLinkView = view.findViewById(R.id.resend_code_link);
        RelativeLayout relativeLayout = view.findViewById(R.id.id_layout_totp);
        TextView otpTextView = view.findViewById(R.id.email_or_mobile);

        // Type "1" shows the stored email address with the expiry text and resend link; type "3"
        // shows the stored mobile number and also the second resend link; type "2" hides both and
        // shows the id_layout_totp block instead. Any other value leaves the layout's defaults.
        if (authType.equalsIgnoreCase("1")) {
            enterVerificationCodeTitle.setText(R.string.enter_verify_code_title_email);
            resendEmailView.setVisibility(View.INVISIBLE);
            expiryText.setVisibility(View.VISIBLE);
            resendLinkView.setVisibility(View.VISIBLE);
            relativeLayout.setVisibility(View.GONE);
            otpTextView.setVisibility(View.VISIBLE);
            otpTextView.setText(email_id);
        } else if(authType.equalsIgnoreCase("2")) {
            enterVerificationCodeTitle.setText(R.string.enter_verify_code_title_totp);
            resendEmailView.setVisibility(View.INVISIBLE);
            expiryText.setVisibility(View.INVISIBLE);
            resendLinkView.setVisibility(View.GONE);
            relativeLayout.setVisibility(View.VISIBLE);
            otpTextView.setVisibility(View.GONE);
        } else if (authType.equalsIgnoreCase("3")) {
            enterVerificationCodeTitle.setText(R.string.enter_verify_code_title_sms);
            resendEmailView.setVisibility(View.VISIBLE);
            expiryText.setVisibility(View.VISIBLE);
            resendLinkView.setVisibility(View.VISIBLE);
            relativeLayout.setVisibility(View.GONE);
            otpTextView.setVisibility(View.VISIBLE);
            otpTextView.setText(phone_number);
        }

        // The textWatcher field already exists here because field initializers run at
        // construction, before onCreateView.
        otpEditText = view.findViewById(R.id.otp_edit_text);
        otpEditText.addTextChangedListener(textWatcher);

        cancelButton = view.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utility.hideKeyboard(getActivity());
                requireActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // Starts disabled and half transparent; textWatcher re-enables it once any text, even
        // spaces, is typed.
        verifyButton = view.findViewById(R.id.verify_button);
        verifyButton.setClickable(false);
        verifyButton.setEnabled(false);
        verifyButton.setAlpha(.5f);

        String otpCode = otpEditText.getText().toString().trim();
        // When the field starts empty this also dims the background drawable, on top of the view
        // alpha set above.
        if (otpCode.isEmpty()) {
            verifyButton.setEnabled(false);
            verifyButton.getBackground().setAlpha(100);
        }

        // Second watcher on the same field: for type "2" only, it swaps the background alpha
        // between 100 and 255 by trimmed length, after textWatcher has already run
        // updateVerifyButton in onTextChanged.
        otpEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (authType.equalsIgnoreCase("2")) {
                    String otpCode = editable.toString().trim();
                    if (otpCode.length() == 0) {
                        verifyButton.setEnabled(false);
                        verifyButton.getBackground().setAlpha(100);
                    } else {
                        verifyButton.setEnabled(true);
                        verifyButton.getBackground().setAlpha(255);
                    }
                }
            }
        });

        // Unlike the expiry banner, this link does no connectivity check and does nothing when the
        // host is not HomescreenActivity.
        resendLinkView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (requireActivity() instanceof HomescreenActivity) {
                    ((HomescreenActivity) requireActivity()).resendOtp();
                }
            }
        });

        // Visible only for type "3"; it repeats the login with the stored credentials and an empty
        // code, passing whether the type is "3", instead of going through the host activity.
        resendEmailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Utility.isNetworkAvailable(context)) {
                    SharedPreferences prefs = AppPreferences.getPreferences();
                    String reg_email_id = prefs.getString("username_2FA", "");
                    String reg_password = prefs.getString("password", "");
                    boolean isSmsAuthType = authType.equalsIgnoreCase("3");
                    LoginTask loginTask = new LoginTask(requireActivity(), context, false,
                            requireActivity().getResources().getString(R.string.resending_code), isSmsAuthType);
                    loginTask.execute(new String[]{reg_email_id, reg_password, ""});
                } else {
                    Toast.makeText(context, "No Internet Connection", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // The banner acts as a link only after onFinish writes the expired message: Html.fromHtml
        // drops the bold tags, so the shown text then equals this plain string, which countdown
        // text never does.
        expiryText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (expiryText.getText().toString().equals("Your verification code has expired! Resend Now!")) {
                    if (Utility.isNetworkAvailable(context)) {
                        if (requireActivity() instanceof HomescreenActivity) {
                            ((HomescreenActivity) requireActivity()).resendOtp();
                        }
                    } else {
                        Toast.makeText(context, "No Internet Connection", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // Type "2" gets no countdown here; its timer starts only through a call to startTimer from
        // elsewhere.
        if (!authType.equalsIgnoreCase("2")) {
            startTimer(false, false);
        }

        return view;
    }

    private void goBack() {
        Utility.hideKeyboard(getActivity());
        requireActivity().getSupportFragmentManager().beginTransaction().remove(TwoStepVerificationFragment.this).commit();
    }

    /**
     * Pads to two digits: 0 gives "00", 7 gives "07", 12 gives "12"; three-digit values come back
     * unchanged.
     */
    private String twoDigits(long n) {
        return (n == 0) ? "00" :( (n/10) == 0 ? ("0" + n): String.valueOf(n));
    }

    /**
     * Runs on every tick, so this state is re-applied each second. Disabling also clears the
     * entered code, which fires both text watchers; enabling turns the verify button on only when
     * the field has text.
     */
    private void setInputsDisabled(boolean disabled) {
        if (disabled) {
            otpLayout.setBackgroundColor(requireActivity().getResources().getColor(R.color.enter_code_disabled_bg_color));
            verifyButton.setEnabled(false);
            verifyButton.setBackgroundColor(requireActivity().getResources().getColor(R.color.verify_button_bg_color_disabled_state));
            cancelButton.setEnabled(true);
            resendLinkView.setEnabled(false);
            resendLinkView.setTextColor(requireActivity().getResources().getColor(R.color.verify_button_bg_color_disabled_state));
            resendEmailView.setEnabled(false);
            resendEmailView.setTextColor(requireActivity().getResources().getColor(R.color.verify_button_bg_color_disabled_state));
            otpEditText.setText("");
            otpEditText.setEnabled(false);
            otpEditText.setClickable(false);
            otpEditText.getBackground().setAlpha(50);
        } else {
            otpLayout.setBackgroundColor(requireActivity().getResources().getColor(R.color.shared_link_count_bg));
            verifyButton.setBackgroundColor(requireActivity().getResources().getColor(R.color.toolbar_color));
            verifyButton.setEnabled(!otpEditText.getText().toString().isEmpty());
            cancelButton.setEnabled(true);
            resendLinkView.setEnabled(true);
            resendLinkView.setTextColor(requireActivity().getResources().getColor(R.color.toolbar_color));
            resendEmailView.setEnabled(true);
            resendEmailView.setTextColor(requireActivity().getResources().getColor(R.color.toolbar_color));
            otpEditText.setEnabled(true);
            otpEditText.setClickable(true);
            otpEditText.getBackground().setAlpha(255);
            otpLayout.getBackground().setAlpha(255);
        }
    }

    /**
     * Example: 125000 ms gives minute 2 and second 5, so "02:05"; minutes wrap at 60, so whole
     * hours are dropped.
     */
    private String formatTime(long msUntilFinished) {
        int minute = (int) (msUntilFinished/60000%60);
        int second = (int) (msUntilFinished/1000)%60;
        return twoDigits(minute) + ":" + twoDigits(second);
    }

    /**
     * The previous timer is cancelled only when cancelIfExists or inputsDisabled is true; either
     * way the new timer replaces it in countDownTimer.
     */
    public void startTimer(boolean cancelIfExists, boolean inputsDisabled) {
        if (inputsDisabled) {
            expiryText.setVisibility(View.VISIBLE);
        }
        if (countDownTimer != null && (cancelIfExists || inputsDisabled)) {
            countDownTimer.cancel();
        }

        // Five minutes in total, one tick per second.
        countDownTimer = new CountDownTimer(300000L, 1000L) {
            @Override
            public void onTick(long msUntilFinished) {
                // A time starting with "00" means under a minute is left, so the seconds wording
                // is chosen; for example, 45000 ms formats as "00:45".
                String status = (formatTime(msUntilFinished).startsWith("00")) ?
                        requireActivity().getResources().getString(R.string.verification_code_expire_msg_seconds)
                        :
                        requireActivity().getResources().getString(R.string.verification_code_expire_msg_minutes);
                // Type "2" puts the over-limit message first and uses the expiry colors; other
                // types use the normal expiry message on the neutral colors.
                if (authType.equalsIgnoreCase("2")) {
                    String otpExceed = requireActivity().getResources().getString(R.string.otp_exceeded_limit_message);
                    String other = "<b>" + formatTime(msUntilFinished) + "</b>" + status;

                    String starting_msg = otpExceed + other;
                    expiryText.setText(Html.fromHtml(starting_msg));
                    expiryText.setBackgroundResource(R.color.otp_counter_expiry);
                    expiryText.setTextColor(requireActivity().getResources().getColor(R.color.white));
                } else {
                    String starting_msg = requireActivity().getResources().getString(R.string.verification_code_expire_msg);
                    String other = "<b>" + formatTime(msUntilFinished) + "</b>" + status;

                    starting_msg = starting_msg + other;

                    expiryText.setText(Html.fromHtml(starting_msg));
                    expiryText.setBackgroundResource(R.color.dummyview_bg);
                    expiryText.setTextColor(requireActivity().getResources().getColor(R.color.black_color));
                }

                // Re-applied each tick with the flag captured when this timer was created.
                if (inputsDisabled) {
                    setInputsDisabled(true);
                } else {
                    setInputsDisabled(false);
                }

            }

            @Override
            public void onFinish() {
                // Type "2" hides the banner and starts another five-minute countdown with inputs
                // enabled, so it repeats; the finished timer needs no cancelling.
                if (authType.equalsIgnoreCase("2")) {
                    expiryText.setVisibility(View.GONE);
                    startTimer(false, false);
                } else {
                    expiryText.setText(Html.fromHtml("Your verification code has expired! <b>Resend Now!</b>"));
                    expiryText.setBackgroundResource(R.color.otp_counter_expiry);
                    expiryText.setTextColor(requireActivity().getResources().getColor(R.color.white));
                    // Other types keep the inputs locked until a resend; the banner text set just
                    // above is what the banner's click listener matches.
                    setInputsDisabled(true);
                }
            }
        }.start();
    }

    /**
     * Runs updateVerifyButton on every edit, which also attaches this fragment as the verify
     * button's click listener.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            updateVerifyButton();
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }
    };

    /**
     * Checks untrimmed text: "  " enables the button, yet onClick trims it to length 0 and rejects
     * it with the invalid-code toast.
     */
    void updateVerifyButton() {
        verifyButton.setOnClickListener(this);
        String otpCode = otpEditText.getText().toString();
        if (otpCode.equals("")) {
            verifyButton.setClickable(false);
            verifyButton.setEnabled(false);
            verifyButton.setAlpha(.5f);
        } else {
            verifyButton.setClickable(true);
            verifyButton.setEnabled(true);
            verifyButton.setAlpha(1f);
        }
    }

    /**
     * Sends the stored username and password with the code through LoginTask, or only shows a
     * toast when offline.
     */
    public void sendVerificationCode(String verificationCode, String actionMessage) {
        if (Utility.isNetworkAvailable(context)) {
            SharedPreferences prefs = AppPreferences.getPreferences();
            String username = prefs.getString("username_2FA", "");
            String password = prefs.getString("password", "");
            LoginTask loginTask = new LoginTask(requireActivity(), context, true,
                    actionMessage, false);
            loginTask.execute(new String[]{username, password, verificationCode});
        } else {
            Toast.makeText(context, "No Internet Connection", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    @Override
    public void onClick(View v) {
        // Only the verify button uses this listener. The log records the code's length, not the
        // code; codes under three characters after trimming are rejected with a toast, and longer
        // ones are sent.
        if (v.getId() == R.id.verify_button) {
            String verificationCode = getEnteredCode();
            Logger.log(context, "TwoStepVerificationFragment verify_button clicked :: , verificationCode length() :: " + verificationCode.length());
            if (verificationCode.length() < 3) {
                Utility.showLongToast(context, requireActivity().getResources().getString(R.string.invalid_otp_toast));
            } else {
                String verifyingCodeMessage = requireActivity().getResources().getString(R.string.verifying_code);
                sendVerificationCode(verificationCode, verifyingCodeMessage);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
