/*
 * Shows a dialog list of eight backup categories that the user ticks by touch or by voice, then
 * passes the ticked set to a ScheduleDialogFragment. Ticks live in the adapter's selection, keyed
 * by list position as a string ("0" to "7"), and each change is also written to the user's shared
 * preferences as a boolean under the same key through a static editor. Unless the fragment was
 * opened with "from_scheduleLayout" true, onResume starts a SpeechRecognizer and onPause stops it.
 * The recognizer's callbacks on this fragment restart it after every result and after every error
 * except busy, and a 3000 ms timer reports a timeout when speech does not begin. The done button
 * and the spoken "Next" command both dismiss this dialog and open the schedule dialog with the
 * same selection.
 */
package com.dordero.android.ibackup.activity;

import android.annotation.SuppressLint;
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

import app.backup.ScheduleBackupAdapter;
import app.backup.Utility;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A simple {@link BaseFragment} subclass.
 */
@SuppressLint({"NewApi", "ValidFragment"})
public class SelectiveScheduleFragment extends BaseFragment implements
        RecognitionListener {

    Bundle extras;
    // Starts true, is set false in onAttach and back to true in onDetach, so it is false only
    // while the fragment is attached.
    boolean attached = true;
    ScheduleBackupAdapter adapter;
    ListView listView;
    Button doneButton;
    Button cancelButton;

    private View rootView;
    // Set by the Context constructor, or by onAttach when that constructor was not used; serves
    // preferences, toasts and recognizer creation.
    Context context;
    // Read once in onCreate; when true, onResume and onPause never start or stop voice listening.
    private boolean fromScheduleLayout;

    // Opened lazily wherever it is needed (onCreateView, item clicks, voice results), each path
    // checking for null first.
    SharedPreferences prefs = null;
    // The click and voice paths create the editor only when it is null, so they normally write
    // through the editor that onCreateView last set.
    static SharedPreferences.Editor editor = null;
    // Created in onReadyForSpeech and cancelled when speech begins or listening stops; the
    // reference itself is never cleared.
    private Timer timeoutTimer = null;

    // Null whenever listening is stopped; the restart posted by onError checks this, so a stop in
    // between is respected.
    private SpeechRecognizer speechRecognizer = null;


    // With this constructor, context stays null until onAttach supplies the activity.
    public SelectiveScheduleFragment() {
    }

    @SuppressLint("ValidFragment")
    public SelectiveScheduleFragment(Context context) {
        this.context = context;

    }

    // Always stops the previous recognizer and timer first, so the repeated calls from onResults
    // and onError keep at most one recognizer alive. Requests the free-form model with partial
    // results, which onPartialResults ignores.
    public void startListening() {
        stopListening();
        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this.context);
        speechRecognizer.setRecognitionListener(this);

        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE,
                context.getPackageName());
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);

        speechRecognizer.startListening(intent);
        // This toast appears on every restart, so it shows again after each result or error.
        Toast.makeText(requireActivity().getApplicationContext(), "Listening Voice",
                Toast.LENGTH_SHORT).show();

    }

    // Destroying and nulling the recognizer is what makes a pending restart in onError return
    // early.
    public void stopListening() {
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
        }

        if (speechRecognizer != null) {
            speechRecognizer.destroy();
            speechRecognizer = null;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The activity becomes the context only when none was passed to the constructor.
        if (context == null)
            context = activity;
        attached = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps fields such as the adapter, its selection and the context
        // across configuration changes.
        setRetainInstance(true);

        // The fragment must be created with an arguments bundle; a missing key reads as false,
        // which means voice listening will run.
        fromScheduleLayout = getArguments().getBoolean("from_scheduleLayout");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                   Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.schedulerselective, container,
                false);

        // A dialog exists only when the fragment is shown as one; it can then be closed with back,
        // but not by touching outside it.
        if (getDialog() != null) {
            getDialog().setTitle("Select items to schedule");
            getDialog().setCancelable(true);
            getDialog().setCanceledOnTouchOutside(false);

        }
        listView = (ListView) rootView.findViewById(R.id.mylistview);
        doneButton = (Button) rootView.findViewById(R.id.id_doneButton);
        doneButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {


                // An empty selection keeps this dialog open and only shows a toast.
                if (adapter.selection.size() == 0) {
                    Toast
                            .makeText(context,
                                    "Please select item for schedule backup.",
                                    Toast.LENGTH_SHORT).show();

                } else if (adapter.selection.size() > 0) {

                    // This dialog is dismissed before the schedule dialog is added, and the
                    // schedule dialog is handed the adapter's selection object.
                    dismiss();


                    extras = new Bundle();

                    ScheduleDialogFragment dialog = ScheduleDialogFragment
                            .newInstance();
                    dialog.setContext(context);
                    dialog.setDaySelection(adapter.selection);

                    try {
                        FragmentTransaction t = requireActivity().getSupportFragmentManager().beginTransaction();
                        // When the back stack cannot be used, nothing is shown after the dismiss.
                        // A state-loss commit avoids failure once state is saved, and any
                        // IllegalStateException is only printed.
                        if (t.isAddToBackStackAllowed()) {
                            t.add(dialog, "dialog");
                            t.addToBackStack(null);
                            t.commitAllowingStateLoss();
                        }
                    }catch(IllegalStateException e){
                        e.printStackTrace();
                    }
                }
            }
        });

        cancelButton = (Button) rootView.findViewById(R.id.id_cancelButton);

        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
               dismiss();

            }
        });

        // The order here fixes each category's position, and that position is its key in the
        // selection and in preferences.
        String[] backupList = new String[]{"Contacts", "Calendar", "Sms",
                "CallLogs", "Photos", "Videos", "Music", "OtherFiles"};

        // The list is static and each name is inserted at its index, so a second onCreateView
        // leaves sixteen entries whose first eight are again Contacts to OtherFiles; lookups at
        // positions 0 to 7 still return the right name.
        selectedNames.add(0, "Contacts");
        selectedNames.add(1, "Calendar");
        selectedNames.add(2, "Sms");
        selectedNames.add(3, "CallLogs");
        selectedNames.add(4, "Photos");
        selectedNames.add(5, "Videos");
        selectedNames.add(6, "Music");
        selectedNames.add(7, "OtherFiles");



        adapter = new ScheduleBackupAdapter(requireActivity(),
                backupList);

        // The file name comes from Utility.getPreferenceName; mode 0 is Context.MODE_PRIVATE.
        if (prefs == null)
            prefs = context.getSharedPreferences(
                    Utility.getPreferenceName(context), 0);
        // The editor is static and shared by every instance of this fragment, so it is made again
        // here for this instance's (the signed-in user's) preferences file.
        editor = prefs.edit();

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(itemClickListener);

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        attached = true;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stopping uses the same fromScheduleLayout condition as starting in onResume(), so the start
        // and stop calls stay paired.
        if(!this.fromScheduleLayout)
            stopListening();
    }

    // Maps list position to the category name stored as the value in the adapter's selection.
    public static ArrayList<String> selectedNames = new ArrayList<String>(10);

    // Toggles one category for a tapped row and saves the new state at once.
    final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, final View view,
                                final int position, long id) {

            if (prefs == null)
                prefs = context.getSharedPreferences(
                        Utility.getPreferenceName(context), 0);
            if (editor == null)
                editor = prefs.edit();

            int childCount = listView.getChildCount();

            try {
                final View child = listView.getChildAt(position);

                // The checkbox is found inside the clicked row view itself.
                CheckBox checkBox = (CheckBox) view
                        .findViewById(R.id.checkBox_item);

                // Taps on rows whose checkbox is hidden change nothing.
                if (checkBox.getVisibility() == View.VISIBLE) {
                    // Example: tapping position 2 while "2" is selected removes it and stores "2"
                    // as false; otherwise it puts "2" with "Sms" and stores true. Either way the
                    // commit follows right away.
                    if (adapter.selection.contains("" + position)) {

                        adapter.selection.remove("" + position);
                        editor.putBoolean("" + position, false);
                        checkBox.setChecked(false);

                    } else {
                        adapter.selection.put("" + position, selectedNames.get(position));
                        editor.putBoolean("" + position, true);
                        checkBox.setChecked(true);
                    }

                    editor.commit();

                }
            } catch (Exception e) {

            }
        }
    };

    @Override
    public void onBeginningOfSpeech() {
        // Speech has begun, so the 3000 ms wait for speech to start no longer applies.
        timeoutTimer.cancel();
    }

    @Override
    public void onBufferReceived(byte[] buffer) {
    }

    @Override
    public void onEndOfSpeech() {
        // Listening restarts from onResults or onError, which follow the end of speech, so voice
        // commands are accepted continuously while this screen is shown.
    }

    @Override
    public void onError(int error) {
        // Busy errors are ignored, and nothing runs once getActivity() returns null. Every other error,
        // including the 3000 ms timeout, cancels the recognizer and starts listening again on the
        // UI thread, unless listening has been stopped meanwhile.
        final Activity activity = getActivity();
        if (error != SpeechRecognizer.ERROR_RECOGNIZER_BUSY && activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (speechRecognizer == null)
                        return;
                    speechRecognizer.cancel();
                    startListening();
                }
            });
        }
    }

    @Override
    public void onEvent(int eventType, Bundle params) {

    }

    @Override
    public void onPartialResults(Bundle partialResults) {
    }

    // Reports a speech timeout so that listening is restarted.
    public class ScheduleTimeoutTask extends TimerTask {
        @Override
        public void run() {
            // Runs on the timer's thread; onError moves the restart onto the UI thread.
            onError(SpeechRecognizer.ERROR_SPEECH_TIMEOUT);
        }
    }

    // Each time the recognizer is ready, a new one-shot timer gives the user 3000 ms to start
    // speaking.
    @Override
    public void onReadyForSpeech(Bundle params) {
        timeoutTimer = new Timer();
        timeoutTimer.schedule(new ScheduleTimeoutTask(), 3000);
    }

    @Override
    public void onResults(Bundle results) {
        // Listening restarts before the command is handled, so the next phrase can be caught even
        // when this one dismisses the dialog.
        startListening();
        String command = null;

        ArrayList<String> data = results
                .getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        // Only the first recognition candidate is used as the command.
        command = data.get(0);

        if (prefs == null)
            prefs = context.getSharedPreferences(
                    Utility.getPreferenceName(context), 0);
        if (editor == null)
            editor = prefs.edit();

        // A command must match a whole phrase, ignoring case. Category commands only ever select:
        // "select contact" puts "0" with "Contacts" and stores true, even when it is already
        // selected.
        if (command.equalsIgnoreCase("Contacts")
                || command.equalsIgnoreCase("Contact")
                || command.equalsIgnoreCase("Schedule Contact")
                || command.equalsIgnoreCase("ScheduleContact")
                || command.equalsIgnoreCase("Select Contact")
                ) {

            adapter.selection.put("0",selectedNames.get(0));


            editor.putBoolean("0", true);
        } else if (command.equalsIgnoreCase("Calendar")
                || command.equalsIgnoreCase("Schedule Calendar")
                || command.equalsIgnoreCase("ScheduleCalendar")
                || command.equalsIgnoreCase("Select Calendar")) {
            adapter.selection.put("1",selectedNames.get(1));
            editor.putBoolean("1", true);
        } else if (command.equalsIgnoreCase("Sms")
                || command.equalsIgnoreCase("Schedule Sms")
                || command.equalsIgnoreCase("ScheduleSms")
                || command.equalsIgnoreCase("Select sms")) {
            adapter.selection.put("2",selectedNames.get(2));
            editor.putBoolean("2", true);
        } else if (command.equalsIgnoreCase("Call logs")
                || command.equalsIgnoreCase("calllogs")
                || command.equalsIgnoreCase("Schedule Call logs")
                || command.equalsIgnoreCase("ScheduleCall logs")
                || command.equalsIgnoreCase("Select calllogs")) {
            adapter.selection.put("3",selectedNames.get(3));
            editor.putBoolean("3", true);
        } else if (command.equalsIgnoreCase("Photos")
                || command.equalsIgnoreCase("Schedule Photos")
                || command.equalsIgnoreCase("SchedulePhotos")
                || command.equalsIgnoreCase("Select Photos")) {
            adapter.selection.put("4",selectedNames.get(4));
            editor.putBoolean("4", true);
        } else if (command.equalsIgnoreCase("Videos")
                || command.equalsIgnoreCase("Schedule Videos")
                || command.equalsIgnoreCase("ScheduleVideos")
                || command.equalsIgnoreCase("Select Videos")) {
            adapter.selection.put("5",selectedNames.get(5));
            editor.putBoolean("5", true);
        } else if (command.equalsIgnoreCase("Music")
                || command.equalsIgnoreCase("Schedule Music")
                || command.equalsIgnoreCase("ScheduleMusic")
                || command.equalsIgnoreCase("Select Music")) {
            adapter.selection.put("6",selectedNames.get(6));
            editor.putBoolean("6", true);
        } else if (command.equalsIgnoreCase("Other files")
                || command.equalsIgnoreCase("Otherfiles")
                || command.equalsIgnoreCase("Schedule Otherfiles")
                || command.equalsIgnoreCase("ScheduleOtherfiles")
                || command.equalsIgnoreCase("Select Otherfiles")) {
            adapter.selection.put("7",selectedNames.get(7));
            editor.putBoolean("7", true);
        } else if (command.equalsIgnoreCase("Select all")
                || command.equalsIgnoreCase("Selectall")
                || command.equalsIgnoreCase("Schedule all")
                || command.equalsIgnoreCase("Scheduleall")) {
            // Selects every position 0 to 7 in selection and preferences, which is what tapping
            // each unselected row would do.
            adapter.selection.put("0",selectedNames.get(0));
            editor.putBoolean("0", true);
            adapter.selection.put("1",selectedNames.get(1));
            editor.putBoolean("1", true);
            adapter.selection.put("2",selectedNames.get(2));
            editor.putBoolean("2", true);
            adapter.selection.put("3",selectedNames.get(3));
            editor.putBoolean("3", true);
            adapter.selection.put("4",selectedNames.get(4));
            editor.putBoolean("4", true);
            adapter.selection.put("5",selectedNames.get(5));
            editor.putBoolean("5", true);
            adapter.selection.put("6",selectedNames.get(6));
            editor.putBoolean("6", true);
            adapter.selection.put("7",selectedNames.get(7));
            editor.putBoolean("7", true);
        }

        else if (command.equalsIgnoreCase("Clear all")
                || command.equalsIgnoreCase("Clearall")
                || command.equalsIgnoreCase("UnSchedule all")
                || command.equalsIgnoreCase("UnScheduleall")) {
            // Clearing happens when any item is selected. With none selected, the command changes
            // nothing, although the commit below still runs.
            if(  (adapter.selection.contains("0")) || (adapter.selection.contains("1")) || (adapter.selection.contains("2")) || ( adapter.selection.contains("3")) ||
            (adapter.selection.contains("4")) || (adapter.selection.contains("5"))  ||  (adapter.selection.contains("6")) || (adapter.selection.contains("7"))){
                // Each position is removed from the selection and stored as false, whether or not
                // it was selected.
                adapter.selection.remove("0");
                editor.putBoolean("0", false);
                adapter.selection.remove("1");
                editor.putBoolean("1", false);
                adapter.selection.remove("2");
                editor.putBoolean("2", false);
                adapter.selection.remove("3");
                editor.putBoolean("3", false);
                adapter.selection.remove("4");
                editor.putBoolean("4", false);
                adapter.selection.remove("5");
                editor.putBoolean("5", false);
                adapter.selection.remove("6");
                editor.putBoolean("6", false);
                adapter.selection.remove("7");
                editor.putBoolean("7", false);
            }
        } else if (command.equalsIgnoreCase("Cancel")
                || command.equalsIgnoreCase("Schedule Cancel")
                || command.equalsIgnoreCase("ScheduleCancel")
                || command.equalsIgnoreCase("Cancel Schedule")
                || command.equalsIgnoreCase("CancelSchedule")) {

            // Returns before the commit, because this branch changes no preference.
            dismiss();
            adapter.notifyDataSetChanged();
            return;
        } else if (command.equalsIgnoreCase("Next")
                 ) {

            // Same effect as the done button, but the dialog is shown with show(), and an
            // IllegalStateException is swallowed silently.
            if (adapter.selection.size() == 0) {
                Toast
                        .makeText(context,
                                "Please select item for schedule backup.",
                                Toast.LENGTH_SHORT).show();

            } else if (adapter.selection.size()  > 0) {

                dismiss();


                Bundle extras = new Bundle();

                ScheduleDialogFragment dialog = ScheduleDialogFragment
                        .newInstance();
                dialog.setContext(context);
                dialog.setDaySelection(adapter.selection);

                try {
                    dialog.show(requireActivity()
                            .getSupportFragmentManager(), "dialog");
                }catch(IllegalStateException e){

                }
            }
            adapter.notifyDataSetChanged();
            return;
        }
        else {
            // Unmatched phrases show a toast and return without committing or changing the
            // selection.
            Toast.makeText(this.context, "Unable to recognize the text...",
                    Toast.LENGTH_SHORT).show();

            adapter.notifyDataSetChanged();
            return;
        }
        // Only the select, select-all and clear-all branches reach this commit.
        editor.commit();

        // Redraws the rows so the checkboxes reflect the selection changed by voice.
        adapter.notifyDataSetChanged();

    }

    @Override
    public void onRmsChanged(float rmsdB) {
    }

    @Override
    public void onResume() {
        super.onResume();

        // Paired with the same check in onPause, so listening runs only while the fragment is
        // resumed.
        if(!this.fromScheduleLayout)
            startListening();

    }

}
