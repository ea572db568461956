package com.dordero.android.ibackup.activity.settings;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import app.backup.AppPreferences;
import app.backup.ShareChooserFragment;
import app.backup.Utility;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.dordero.android.ibackup.activity.BaseActivity;
import com.dordero.android.ibackup.activity.R;
import com.dordero.android.ibackup.activity.util.IBackupApplication;

import java.io.File;
import java.util.Objects;

/**
 * Collects feedback of at least 10 characters and shows the mail-app chooser (ShareChooserFragment).
 * It then emails the text with app metadata, attaching the app log when present, through the
 * target picked in the chooser.
 */
public class FeedBackActivity extends BaseActivity implements ShareChooserFragment.ShareTargetListener {

    Context context;
    TextInputEditText feedbackEditText;
    TextInputLayout feedbackLayout;
    Button sendButton;
    private String reportBody;
    private boolean awaitingExport = false;
    private String appVersion;

    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            try {

                // The button is enabled here on the raw length, spaces included. The click handler
                // counts trimmed text instead, so ten characters with surrounding spaces can
                // enable the button yet still fail on click.
                if (TextUtils.isEmpty(feedbackEditText.getText())) {

                    sendButton.setEnabled(false);
                    feedbackLayout.setError(getResources().getString(R.string.error_empty_feedback));

                } else if (feedbackEditText.getText().length() >= 10) {

                    sendButton.setEnabled(true);
                    feedbackLayout.setError(null);

                } else {

                    sendButton.setEnabled(false);
                    feedbackLayout.setError(getResources().getString(R.string.error_min_feedback_chars));

                }

            } catch (Exception e) {

                e.printStackTrace();
            }


        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Constructs the HTML body of the feedback email, including app metadata.
     *
     * @return The formatted, HTML-ready feedback body string.
     */
    private String buildReportBody() {

        // Kept in a field as well as being written into the body.
        appVersion = Utility.getVersionName(context);

        // An absent username gives an empty value after the label rather than a missing line.
        String feedbackPerson = AppPreferences.getPreferences().getString("username", "");

        StringBuilder b = new StringBuilder();

        // The body is HTML. Each "<br>" becomes a line break once sendFeedbackEmail passes it
        // through Html.fromHtml.
        b.append(TextUtils.htmlEncode(getFeedbackText())).append("<br><br>");
        b.append("UserName : ").append(feedbackPerson).append("<br>");
        b.append("Version : ").append(appVersion).append("<br>");
        b.append("Android Api Level : ").append(Build.VERSION.SDK_INT).append("<br>");
        b.append("Model Name : ").append(Build.MODEL).append("<br>");

        return b.toString();
    }

    /**
     * Retrieves and trims the text from the feedback EditText field.
     *
     * @return The trimmed feedback message text.
     */
    private String getFeedbackText() {

        Editable feedbackDescription = feedbackEditText.getText();
        // A null Editable throws NullPointerException here rather than being treated as empty
        // feedback.
        Objects.requireNonNull(feedbackDescription);
        return feedbackDescription.toString().trim();
    }

    /**
     * Prepares and sends the actual feedback email via the selected email client.
     * This method is called by {@link #startShare(Intent) } or after export.
     *
     * @param messageBody    The complete email body (including app info).
     * @param selectedTarget The selected target component.
     */
    private void sendFeedbackEmail(String messageBody, ComponentName selectedTarget) {

        String feedbackSubjectContent = getFeedbackText();

        final Intent sendMail = new Intent(Intent.ACTION_SEND);

        // Set data scheme to mailto: and type to html
        sendMail.setDataAndType(Uri.parse("mailto:"), "text/html");

        // Set the specific component chosen by the user
        sendMail.setComponent(selectedTarget);

        sendMail.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@feedback.example"});

        // The subject is the app name string followed by the whole trimmed feedback text, so long
        // feedback gives a long subject.
        sendMail.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.ibackup_txt) + feedbackSubjectContent);

        sendMail.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(messageBody));

        File internalDirectory = context.getFilesDir();

        File newFile = new File(internalDirectory, "Applogger");

        File file = new File(newFile, "ibackup_log.txt");

        // The log is attached only if files/Applogger/ibackup_log.txt exists. getUriForFile throws
        // unless the authority and the file's directory match a FileProvider declared for the app.
        if (file.exists()) {

            // Create a URI for the file using FileProvider
            Uri uri = FileProvider.getUriForFile(context, "com.dordero.android.ibackup.activity.provider", file);

            // Attach the file stream
            sendMail.putExtra(Intent.EXTRA_STREAM, uri);

            // Grant read permission to the receiving email client
            sendMail.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        try {
            // The activity finishes only after the chooser starts. If no app can handle the
            // intent, the toast is shown and the activity stays open.
            startActivity(Intent.createChooser(sendMail, "Report problem"));

            Utility.hideKeyboard(this);
            finish();

        } catch (ActivityNotFoundException ex) {
            Utility.showShortToast(context, context.getResources().getString(R.string.NO_EMAIL_CLIENTS_INSTALLED));
        }
    }

    /**
     * Handles the back button press in the Toolbar.
     */
    private void handleBackButton() {

        // Read by BaseActivity handling.
        isBackPressed = true;

        // Leaving through the toolbar always turns debug mode off.
        IBackupApplication.debugMode = false;

        finish();
    }

    /**
     * Implementation of the {@link ShareChooserFragment.ShareTargetListener} interface.
     * Called when the user selects a destination from the share chooser dialog.
     *
     * @param selectedIntent The Intent containing the selected ComponentName.
     */
    @Override
    public void startShare(Intent selectedIntent) {

        // Prepare the report body before starting the email intent
        reportBody = buildReportBody();

        sendFeedbackEmail(reportBody, selectedIntent.getComponent());
    }

    /**
     * Initiates the export process before sending the feedback email.
     */
    public void prepareAndExport() {

        // When sending is blocked, nothing is exported and no report body is built.
        if (Utility.isNetworkAvailable(context)) {

            // Prepare the email body before initiating the export
            reportBody = buildReportBody();

            ShareChooserFragment exportMain = new ShareChooserFragment();
            Bundle mail = new Bundle();
            mail.putString("mail", "yes");
            exportMain.setArguments(mail);

            // The chosen target comes back in startShare
            exportMain.show(getSupportFragmentManager(), "dialog");

        } else {

            Utility.showShortToast(context, Utility.getNoInternetMessage(context));
        }
    }

    /**
     * Handles the return from the ExportActivity.
     * Note: The current implementation proceeds to the feedback email
     * regardless of the result if a non-null Intent is returned.
     *
     * @param requestCode The request code (4000 for export).
     * @param resultCode  The result code.
     * @param data        The returned Intent data.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {


        // A null result Intent sends nothing. Result code 123 suppresses the send only while
        // awaitingExport is true.
        if (requestCode == 4000 && data != null) {

            if (!awaitingExport || resultCode != 123) {

                // Send the report to the returned target
                sendFeedbackEmail(reportBody, data.getComponent());
            }
        }

        // super is called after handling so the result still reaches fragments.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.feedback_layout);

        context = FeedBackActivity.this;

        Utility.setStatusBarColor(getWindow(), ContextCompat.getColor(FeedBackActivity.this, R.color.toolbar_color));

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.send_feedback);
        toolbar.setPadding(0, 0, 0, 0);
        toolbar.setContentInsetsAbsolute(0, 0);
        setSupportActionBar(toolbar);

        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {

            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                handleBackButton();
            }
        });

        feedbackLayout = (TextInputLayout) findViewById(R.id.feedback_input);
        feedbackEditText = (TextInputEditText) findViewById(R.id.edt_feedback);
        feedbackEditText.requestFocus();
        feedbackEditText.addTextChangedListener(textWatcher);

        sendButton = (Button) findViewById(R.id.btn_send);

        // Stays disabled until the text watcher sees at least 10 characters.
        sendButton.setEnabled(false);

        sendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Rechecked on trimmed text at click time. The return after export skips
                // refocusing the field.
                if (getFeedbackText().isEmpty()) {

                    feedbackLayout.setError(getResources().getString(R.string.error_empty_feedback));

                } else if (getFeedbackText().length() >= 10) {

                    prepareAndExport();
                    return;

                } else {

                    feedbackLayout.setError(getResources().getString(R.string.error_min_feedback_chars));
                }

                feedbackEditText.requestFocus();
                feedbackLayout.setErrorIconDrawable(null);//remove error icon
            }
        });
    }
}
