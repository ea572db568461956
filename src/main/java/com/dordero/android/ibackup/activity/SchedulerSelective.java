/*
 * Shows a fragment, usually as a dialog, that lists eight backup categories and lets the user tick
 * them by tapping rows or by speaking, then passes the ticked set to ScheduleBackup. Ticked items
 * live in the adapter's oCheckeditems map, keyed by position strings "0" to "7", and each change
 * is also written as a boolean under the same key in a per-user SharedPreferences file. While
 * resumed, unless opened with from_scheduleLayout set, it runs a listening loop: each cycle
 * destroys the previous SpeechRecognizer, creates a new one, and starts again after every result
 * or error.
 */
package com.dordero.android.ibackup.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import com.dordero.android.ibackup.activity.util.SchedulebackAdaptor;
import com.dordero.android.ibackup.activity.util.Utility;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class SchedulerSelective extends BaseFragment implements RecognitionListener {
    private View view;
    ListView oListView;
    Button oDoneButton;
    Button oCancelButton;
    /**
     * Category labels shared by all instances. onCreateView inserts them at indexes 0 to 7, so
     * get(i) gives the label for list position i, and that label is the value stored in
     * oCheckeditems.
     */
    public static ArrayList<String> oArrayList = new ArrayList<String>(10);
    SchedulebackAdaptor oBackupAllAdapter;
    Bundle args;
    Context context;
    boolean isFirstTime = true;
    /**
     * Static, so all instances share one editor. onCreateView replaces it from this instance's
     * preferences, while onResults and the click listener create one only when it is still null.
     */
    static SharedPreferences.Editor editor;
    SharedPreferences pref = null;
    /**
     * When true, onResume skips starting voice recognition.
     */
    private boolean isFromVoiceCommands;

    public SchedulerSelective() {
    }

    /**
     * Supplies the Context used for toasts, preferences and the recognizer; the no-argument
     * constructor does not set it.
     */
    public SchedulerSelective(final Context context) {
        this.context = context;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setRetainInstance(true);
        // getArguments() must return a bundle here. A missing from_scheduleLayout key reads as
        // false, so listening starts by default.
        isFromVoiceCommands = getArguments().getBoolean("from_scheduleLayout");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept false while attached and set back to true on detach.
        isFirstTime = false;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        isFirstTime = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.schedulerselective, container, false);

        // Title and cancel behaviour apply only when the fragment is shown as a dialog. Back
        // cancels it, but a touch outside does not.
        if (getDialog() != null) {
            getDialog().setTitle("Select items to schedule");
            getDialog().setCancelable(true);
            getDialog().setCanceledOnTouchOutside(false);
        }

        oListView = (ListView) view.findViewById(R.id.mylistview);
        oDoneButton = (Button) view.findViewById(R.id.id_doneButton);
        oDoneButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // An empty selection only shows a toast and leaves the dialog open.
                if (oBackupAllAdapter.oCheckeditems.size() == 0) {
                    Toast.makeText(context, "Please select item for schedule backup.", Toast.LENGTH_SHORT).show();
                } else if (oBackupAllAdapter.oCheckeditems.size() > 0) {
                    // This dialog is dismissed before ScheduleBackup is added, so only the new
                    // dialog stays on screen, with a back stack entry recorded for it.
                    dismiss();
                    args = new Bundle();
                    ScheduleBackup dialog = ScheduleBackup.newInstance();
                    dialog.setContext(context);
                    dialog.setItem(oBackupAllAdapter.oCheckeditems);
                    try {
                        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                        // ScheduleBackup is added only when back stack additions are allowed.
                        // commitAllowingStateLoss lets the commit go through even after state was
                        // saved, and an IllegalStateException is only logged.
                        if (transaction.isAddToBackStackAllowed()) {
                            transaction.add(dialog, "dialog");
                            transaction.addToBackStack(null);
                            transaction.commitAllowingStateLoss();
                        }
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        oCancelButton = (Button) view.findViewById(R.id.id_cancelButton);
        oCancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });

        // The array order fixes the position keys: Contacts is "0", Calendar "1", and so on to
        // OtherFiles "7". These match the keys the voice branches in onResults write.
        final String[] oUrls = {"Contacts", "Calendar", "Sms", "CallLogs", "Photos", "Videos", "Music", "OtherFiles"};

        oArrayList.add(0, oUrls[0]);
        oArrayList.add(1, oUrls[1]);
        oArrayList.add(2, oUrls[2]);
        oArrayList.add(3, oUrls[3]);
        oArrayList.add(4, oUrls[4]);
        oArrayList.add(5, oUrls[5]);
        oArrayList.add(6, oUrls[6]);
        oArrayList.add(7, oUrls[7]);

        // The adapter is built from the same array, so row positions line up with the keys and
        // with oArrayList indexes.
        oBackupAllAdapter = new SchedulebackAdaptor(getActivity(), oUrls);

        // The preferences file is per user. The editor is static and shared by every instance of
        // this dialog, so it is recreated here for this instance's preferences file.
        if (pref == null) {
            pref = context.getSharedPreferences(Utility.getPreferenceNameWithUsername(context), Context.MODE_PRIVATE);
        }
        // Always takes a fresh editor from this instance's preferences, replacing whatever another
        // instance left in the static field.
        editor = pref.edit();

        oListView.setAdapter(oBackupAllAdapter);

        oListView.setOnItemClickListener(listOnclickListener);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (!isFromVoiceCommands) {
            // Listening starts on every resume and is torn down in onPause, so a recognizer never
            // runs while the fragment is paused.
            startVoiceRecognitionCycle();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        stopVoiceRecognition();
    }

    private Timer speechTimeout = null;
    private SpeechRecognizer speech = null;

    /**
     * Each cycle begins by cancelling the silence timer and destroying any previous recognizer, so
     * at most one recognizer exists at a time. Partial results are requested, and the toast
     * appears on every restart.
     */
    public void startVoiceRecognitionCycle() {

        stopVoiceRecognition();
        speech = SpeechRecognizer.createSpeechRecognizer(context);
        speech.setRecognitionListener(this);
        Intent recognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE,
                context.getPackageName());

        recognizerIntent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        speech.startListening(recognizerIntent);
        Toast.makeText(context.getApplicationContext(), "Listening Voice", Toast.LENGTH_SHORT).show();
    }

    /**
     * Works when nothing is running, since both checks skip null fields. Clearing speech is what
     * makes the pending restart in onError return early after a pause.
     */
    public void stopVoiceRecognition() {
        if (speechTimeout != null) {
            speechTimeout.cancel();
        }
        if (speech != null) {
            speech.destroy();
            speech = null;
        }
    }

    /**
     * Runs on the Timer's own thread 3000 ms after onReadyForSpeech if speech has not begun. It
     * reports code 6 through onError, which is not ERROR_RECOGNIZER_BUSY, so a new cycle starts.
     */
    public class SilenceTimer extends TimerTask {
        public void run() {
            onError(6);
        }
    }

    /***
     * Called when beginning of user speech is detected.
     */

    public void onBeginningOfSpeech() {
        // Speech began within the window, so the silence restart is dropped. This relies on
        // onReadyForSpeech having created the timer first.
        speechTimeout.cancel();
    }


    public void onBufferReceived(byte[] buffer) {

    }


    /**
     * Deliberately does nothing.
     */
    public void onEndOfSpeech() {
        // The next cycle starts from onResults or onError, which follow the end of speech;
        // starting it here would destroy the recognizer before its result arrives.
    }


    public void onError(int error) {
        // Every code except ERROR_RECOGNIZER_BUSY leads to a restart. Errors raised by
        // SilenceTimer follow the same path.
        boolean restart = error != SpeechRecognizer.ERROR_RECOGNIZER_BUSY;

        if (restart && getActivity() != null) {

            // Moves to the main thread because onError can be called from the Timer thread, and
            // the recognizer is driven from the main thread. A null activity means the fragment is
            // detached, so nothing restarts.
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    // A null recognizer means stopVoiceRecognition ran in the meantime, for
                    // example in onPause, so the loop ends here instead of creating a new
                    // recognizer.
                    if (speech == null) {
                        return;
                    }
                    speech.cancel();
                    startVoiceRecognitionCycle();
                }
            });
        }
    }


    public void onEvent(int eventType, Bundle params) {
    }


    public void onPartialResults(final Bundle partialResults) {


    }

    public void onReadyForSpeech(Bundle params) {
        if (speechTimeout != null) {
            speechTimeout.cancel();
        }
        speechTimeout = new Timer();
        // Starts the 3000 ms silence window, replacing any earlier timer so only one is pending.
        speechTimeout.schedule(new SilenceTimer(), 3000);
    }

    /**
     * Called when recognition results are ready.
     */

    public void onResults(Bundle data) {

        // Restarting first keeps listening going whichever branch runs below, including the ones
        // that dismiss the dialog.
        startVoiceRecognitionCycle();

        ArrayList arr = data.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        // Only the top hypothesis is used, and it must equal one whole phrase, ignoring case. For
        // example, "select calendar" matches the Calendar branch, while "calendar please" falls
        // through to the toast.
        String words = (String) arr.get(0);

        if (pref == null) {
            pref = context.getSharedPreferences(Utility.getPreferenceNameWithUsername(context), Context.MODE_PRIVATE);
        }
        if (editor == null) {
            editor = pref.edit();
        }

        if (words.equalsIgnoreCase("Contacts") || words.equalsIgnoreCase("Contact") || words.equalsIgnoreCase("Schedule Contact") || words.equalsIgnoreCase("ScheduleContact")
                || words.equalsIgnoreCase("Select Contact")) {
            // Single-item branches only add. Saying an item again leaves it ticked; an item can be
            // unticked only by tapping it or by Clear all.
            oBackupAllAdapter.oCheckeditems.put("0", oArrayList.get(0));
            editor.putBoolean("0", true);
            editor.commit();
        } else if (words.equalsIgnoreCase("Calender") || words.equalsIgnoreCase("Schedule Calender") || words.equalsIgnoreCase("ScheduleCalender")
                || words.equalsIgnoreCase("Select Calender") || words.equalsIgnoreCase("Calendar") || words.equalsIgnoreCase("Schedule Calendar")
                || words.equalsIgnoreCase("ScheduleCalendar") || words.equalsIgnoreCase("Select Calendar")) {
            oBackupAllAdapter.oCheckeditems.put("1", oArrayList.get(1));
            editor.putBoolean("1", true);
            editor.commit();
        } else if (words.equalsIgnoreCase("Sms") || words.equalsIgnoreCase("Schedule Sms") || words.equalsIgnoreCase("ScheduleSms")
                || words.equalsIgnoreCase("Select sms")) {
            oBackupAllAdapter.oCheckeditems.put("2", oArrayList.get(2));
            editor.putBoolean("2", true);
            editor.commit();
        } else if (words.equalsIgnoreCase("Call logs") || words.equalsIgnoreCase("calllogs") || words.equalsIgnoreCase("Schedule Call logs") || words.equalsIgnoreCase("ScheduleCall logs")
                || words.equalsIgnoreCase("Select calllogs")) {
            oBackupAllAdapter.oCheckeditems.put("3", oArrayList.get(3));
            editor.putBoolean("3", true);
            editor.commit();
        } else if (words.equalsIgnoreCase("Photos") || words.equalsIgnoreCase("Schedule Photos") || words.equalsIgnoreCase("SchedulePhotos")
                || words.equalsIgnoreCase("Select Photos")) {
            oBackupAllAdapter.oCheckeditems.put("4", oArrayList.get(4));
            editor.putBoolean("4", true);
            editor.commit();
        } else if (words.equalsIgnoreCase("Videos") || words.equalsIgnoreCase("Schedule Videos") || words.equalsIgnoreCase("ScheduleVideos")
                || words.equalsIgnoreCase("Select Videos")) {
            oBackupAllAdapter.oCheckeditems.put("5", oArrayList.get(5));
            editor.putBoolean("5", true);
            editor.commit();
        } else if (words.equalsIgnoreCase("Music") || words.equalsIgnoreCase("Schedule Music") || words.equalsIgnoreCase("ScheduleMusic")
                || words.equalsIgnoreCase("Select Music")) {
            oBackupAllAdapter.oCheckeditems.put("6", oArrayList.get(6));
            editor.putBoolean("6", true);
            editor.commit();
        } else if (words.equalsIgnoreCase("Other files") || words.equalsIgnoreCase("Otherfiles") || words.equalsIgnoreCase("Schedule Otherfiles") || words.equalsIgnoreCase("ScheduleOtherfiles")
                || words.equalsIgnoreCase("Select Otherfiles")) {
            oBackupAllAdapter.oCheckeditems.put("7", oArrayList.get(7));
            editor.putBoolean("7", true);
            editor.commit();
        } else if (words.equalsIgnoreCase("Select all") || words.equalsIgnoreCase("Selectall") || words.equalsIgnoreCase("Schedule all") || words.equalsIgnoreCase("Scheduleall")) {
            // Puts all eight labels under keys "0" to "7", writes true for each, and commits once
            // at the end.
            oBackupAllAdapter.oCheckeditems.put("0", oArrayList.get(0));
            editor.putBoolean("0", true);
            oBackupAllAdapter.oCheckeditems.put("1", oArrayList.get(1));
            editor.putBoolean("1", true);
            oBackupAllAdapter.oCheckeditems.put("2", oArrayList.get(2));
            editor.putBoolean("2", true);
            oBackupAllAdapter.oCheckeditems.put("3", oArrayList.get(3));
            editor.putBoolean("3", true);
            oBackupAllAdapter.oCheckeditems.put("4", oArrayList.get(4));
            editor.putBoolean("4", true);
            oBackupAllAdapter.oCheckeditems.put("5", oArrayList.get(5));
            editor.putBoolean("5", true);
            oBackupAllAdapter.oCheckeditems.put("6", oArrayList.get(6));
            editor.putBoolean("6", true);
            oBackupAllAdapter.oCheckeditems.put("7", oArrayList.get(7));
            editor.putBoolean("7", true);
            editor.commit();
        } else if (words.equalsIgnoreCase("Clear all") || words.equalsIgnoreCase("Clearall") || words.equalsIgnoreCase("UnSchedule all") || words.equalsIgnoreCase("UnScheduleall")) {
            // Removals and false flags are applied only when at least one key is present. The
            // commit runs either way.
            if (oBackupAllAdapter.oCheckeditems.containsKey("0") || oBackupAllAdapter.oCheckeditems.containsKey("1") || oBackupAllAdapter.oCheckeditems.containsKey("2")
                    || oBackupAllAdapter.oCheckeditems.containsKey("3") || oBackupAllAdapter.oCheckeditems.containsKey("4") || oBackupAllAdapter.oCheckeditems.containsKey("5")
                    || oBackupAllAdapter.oCheckeditems.containsKey("6") || oBackupAllAdapter.oCheckeditems.containsKey("7")) {
                oBackupAllAdapter.oCheckeditems.remove("0");
                editor.putBoolean("0", false);
                oBackupAllAdapter.oCheckeditems.remove("1");
                editor.putBoolean("1", false);
                oBackupAllAdapter.oCheckeditems.remove("2");
                editor.putBoolean("2", false);
                oBackupAllAdapter.oCheckeditems.remove("3");
                editor.putBoolean("3", false);
                oBackupAllAdapter.oCheckeditems.remove("4");
                editor.putBoolean("4", false);
                oBackupAllAdapter.oCheckeditems.remove("5");
                editor.putBoolean("5", false);
                oBackupAllAdapter.oCheckeditems.remove("6");
                editor.putBoolean("6", false);
                oBackupAllAdapter.oCheckeditems.remove("7");
                editor.putBoolean("7", false);
            }
            editor.commit();
        } else if (words.equalsIgnoreCase("Cancel") || words.equalsIgnoreCase("Schedule Cancel") || words.equalsIgnoreCase("ScheduleCancel")
                || words.equalsIgnoreCase("Cancel Schedule") || words.equalsIgnoreCase("CancelSchedule")) {
            SchedulerSelective.this.dismiss();
        } else if (words.equalsIgnoreCase("Next")) {
            // Follows the same steps as the Done button, but opens ScheduleBackup with show(). An
            // IllegalStateException from show() is dropped silently.
            if (oBackupAllAdapter.oCheckeditems.size() == 0) {
                Toast.makeText(context, "Please select item for schedule backup.", Toast.LENGTH_SHORT).show();
            } else if (oBackupAllAdapter.oCheckeditems.size() > 0) {
                SchedulerSelective.this.dismiss();
                Bundle args = new Bundle();
                ScheduleBackup dialog = ScheduleBackup.newInstance();
                dialog.setContext(context);
                dialog.setItem(oBackupAllAdapter.oCheckeditems);
                try {
                    dialog.show(getActivity().getSupportFragmentManager(), "dialog");
                } catch (IllegalStateException e) {
                }
            }
        } else {
            Toast.makeText(context, "Unable to recognize the text...", Toast.LENGTH_SHORT).show();
        }

        // Asks the list to redraw its rows after any branch, so the row checkboxes can reflect the
        // changed map.
        oBackupAllAdapter.notifyDataSetChanged();
    }

    /***
     * Called with the sound level in the audio stream.
     */

    public void onRmsChanged(float rmsdB) {

    }

    /**
     * Tapping a row toggles that position in the map and in preferences, keyed by the row position
     * as a string.
     */
    final AdapterView.OnItemClickListener listOnclickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(final AdapterView<?> parent, final View view,
                                final int position, final long id) {

            if (pref == null) {
                pref = context.getSharedPreferences(Utility.getPreferenceNameWithUsername(context), Context.MODE_PRIVATE);
            }
            if (editor == null) {
                editor = pref.edit();
            }
            final int itemsCount = oListView.getChildCount();
            try {
                final View oView = oListView.getChildAt(position);
                // The checkbox is taken from the tapped row view passed to this callback.
                final CheckBox oCheckBox = (CheckBox) view.findViewById(R.id.checkBox_item);
                // Rows whose checkbox is not visible ignore taps.
                if (oCheckBox.getVisibility() == View.VISIBLE) {

                    // Example: tapping position 2 when "2" is absent stores "Sms" under "2" and
                    // writes true. Tapping it again removes the key and writes false.
                    if (oBackupAllAdapter.oCheckeditems.containsKey("" + position)) {
                        oBackupAllAdapter.oCheckeditems.remove("" + position);
                        editor.putBoolean("" + position, false);
                        oCheckBox.setChecked(false);
                    } else {
                        oBackupAllAdapter.oCheckeditems.put("" + position, oArrayList.get(position));
                        editor.putBoolean("" + position, true);
                        oCheckBox.setChecked(true);
                    }
                    // Commits on every tap, writing synchronously. Any exception inside the try is
                    // swallowed, so a failed tap changes nothing visible.
                    editor.commit();
                }
            } catch (Exception e) {
            }
        }
    };

}
