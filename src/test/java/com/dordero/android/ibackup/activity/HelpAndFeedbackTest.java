/*
 * Covers the Help list and the report-a-problem mail, both reached from the settings screen opened
 * through the Files menu. Setup signs in and builds SettingsActivity from the menu's intent. It
 * then finds the SettingsFragment the activity placed at android.R.id.content. opened clicks a
 * preference by key and returns the activity it started. Help waits for the server's questions to
 * load, then follows one to MyWebView. Feedback registers a mail app for HTML sends and sends
 * typed text. It picks that app in the chooser and reads the mail intent wrapped inside the
 * started one.
 */
package com.dordero.android.ibackup.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.dordero.android.ibackup.activity.settings.FeedBackActivity;
import com.dordero.android.ibackup.activity.settings.SettingsActivity;
import com.dordero.android.ibackup.activity.settings.SettingsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

/** Help (the server's questions, each opening its answer) and report a problem (a mail to support). */
@RunWith(RobolectricTestRunner.class)
public class HelpAndFeedbackTest {

    /**
     * The signed-in context, whose package manager the feedback test extends with a mail app.
     */
    private Context context;
    private SettingsActivity settingsScreen;
    private SettingsFragment settings;

    @Before
    public void openSettings() throws InterruptedException {
        context = BackupTestSupport.signInOnTheLauncher();
        // dashboard, Files, the list's Settings item
        settingsScreen = Robolectric.buildActivity(SettingsActivity.class, BackupTestSupport.fromFilesMenu(R.id.menu_settings)).setup().get();
        // The settings screen hosts its fragment in the window's content view; the preferences are
        // found through it.
        settings = (SettingsFragment) settingsScreen.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /**
     * Each call takes the started intent off Robolectric's queue, so a later call sees only newer
     * starts.
     */
    private Intent opened(String key) {
        settings.findPreference(key).performClick();
        return shadowOf(settingsScreen).getNextStartedActivity();
    }

    @Test
    public void helpListsTheServersQuestionsAndOpensAnAnswer() throws Exception {
        MyHelpActivity help = Robolectric.buildActivity(MyHelpActivity.class, opened("help")).setup().get();
        ListView questions = help.findViewById(R.id.listView);
        // The questions arrive from the server after the screen is up, so the count is checked
        // only once the adapter is non-empty.
        BackupTestSupport.await(() -> questions.getAdapter().getCount() > 0);
        assertEquals(3, questions.getAdapter().getCount());

        // Position 2 is the third question; the link asserted below is the one that item carries.
        shadowOf(questions).performItemClick(2);
        Intent answer = shadowOf(help).getNextStartedActivity();
        assertEquals(MyWebView.class.getName(), answer.getComponent().getClassName());
        assertEquals("https://app.example/help/3_faq.html", answer.getStringExtra("link"));
    }

    @Test
    public void reportAProblemMailsSupportThroughTheChosenMailApp() {
        ComponentName mailApp = new ComponentName("org.example.mail", "org.example.mail.Compose");
        ShadowPackageManager packages = shadowOf(context.getPackageManager());
        packages.addActivityIfNotPresent(mailApp);
        // ACTION_SEND with the default category and an text/html type, so the app's mail intent
        // resolves to this activity.
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            // addDataType declares a checked exception; the type here is fixed, so it is rethrown
            // unchecked.
            send.addDataType("text/html");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new IllegalStateException(e);
        }
        packages.addIntentFilterForActivity(mailApp, send);

        FeedBackActivity feedback = Robolectric.buildActivity(FeedBackActivity.class, opened("reportproblem")).setup().get();
        ((EditText) feedback.findViewById(R.id.edt_feedback)).setText("The photo backup stops at half way");
        feedback.findViewById(R.id.btn_send).performClick();
        // Running the main looper's queued work lets the chooser fragment attach; before that the
        // "dialog" tag may find nothing.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment chooser = (DialogFragment) feedback.getSupportFragmentManager().findFragmentByTag("dialog");
        // The chooser lists apps in an android.R.id.list ListView; the first entry is picked.
        shadowOf((ListView) chooser.getDialog().findViewById(android.R.id.list)).performItemClick(0);

        Intent started = shadowOf(feedback).getNextStartedActivity();
        // The started intent carries the mail intent, with the chosen component, in EXTRA_INTENT.
        Intent mail = started.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(mailApp, mail.getComponent());
        assertArrayEquals(new String[] {"support@feedback.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).endsWith("The photo backup stops at half way"));

        // the mail's text is the feedback as typed, angle brackets too
        ((EditText) feedback.findViewById(R.id.edt_feedback)).setText("Sizes show as <unknown> & 0 B");
        feedback.findViewById(R.id.btn_send).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A new chooser fragment is shown for the second send, so it is looked up again.
        chooser = (DialogFragment) feedback.getSupportFragmentManager().findFragmentByTag("dialog");
        shadowOf((ListView) chooser.getDialog().findViewById(android.R.id.list)).performItemClick(0);
        mail = shadowOf(feedback).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // Angle brackets and the ampersand must reach the mail text exactly as typed.
        assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().startsWith("Sizes show as <unknown> & 0 B"));
    }
}
