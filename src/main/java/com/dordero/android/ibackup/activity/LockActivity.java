/*
 * Runs a four-digit passcode screen with its own on-screen keypad. The "category" intent extra
 * picks the flow: unlocking, turning the passcode on or off, turning off erase-on-failure, or
 * changing the passcode. Each key press stores a digit in a space*Text field and shows a masked
 * "." in the focused box. SpaceTextWatcher then moves focus forward, and SpaceFocusListener clears
 * each box as it gains focus. After the fourth box is filled, delayHandler calls checkPasscode 500
 * ms later; it compares or stores the code in AppPreferences and counts failures. With
 * erase-on-failure on, the tenth failure signs out.
 */
package com.dordero.android.ibackup.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import app.backup.AppPreferences;
import app.backup.Utility;

/**
 * Digit keys 0 to 9 use this activity as their click listener; the back and logout keys use
 * keyClickListener.
 */
public class LockActivity extends Activity implements OnClickListener {
    /**
     * Ids passed to showDialog; onCreateDialog builds the matching dialog.
     */
    private static final int DIALOG_SIGNOUT = 3;
    private static final int DIALOG_CONFIRM = 4;
    private AlertDialog confirmDialog;
    private ProgressDialog signOutProgressDialog;
    /**
     * Box that receives the next digit. SpaceFocusListener sets it whenever a box gains focus, and
     * onClick falls back to space1 while it is null.
     */
    EditText focusedSpace;
    EditText space1Field;
    EditText space2Field;
    EditText space3Field;
    EditText space4Field;
    ImageButton key0Button;
    ImageButton key1Button;
    ImageButton key2Button;
    ImageButton key3Button;
    ImageButton key4Button;
    ImageButton key5Button;
    ImageButton key6Button;
    ImageButton key7Button;
    ImageButton key8Button;
    ImageButton key9Button;
    ImageButton backButton;
    ImageButton logoutButton;
    /**
     * Code from the first entry. In the turn_on flow it is compared with secondPasscode from the
     * repeat entry.
     */
    String firstPasscode;
    String secondPasscode;
    /**
     * Becomes true only after a four-digit first entry in the turn_on flow, and goes back to false
     * on a mismatch.
     */
    boolean secondAttempt = false;
    /**
     * Read from the intent in onCreate, or "" when the extra is absent. It is compared
     * case-insensitively everywhere, and "" means a plain unlock.
     */
    private String category;
    /**
     * Step in the change_passcode flow: 0 checks the current code, 1 takes the new code, 2
     * confirms it.
     */
    Integer changePasswordAttempt = 0;
    private String newPasscode;
    private TextView titleView;
    /**
     * Static, so it can be read without an instance. It starts true, and onDestroy sets it to true
     * again.
     */
    public static boolean destroyed = true;
    Toast toast;
    /**
     * Static, so the count is shared by all instances in the process and survives finish(). It
     * only grows while erase-on-failure is "y", and it is reset to 0 by a successful check.
     */
    static Integer wrongPasscodeCount=0;

    /**
     * These hold the real digits, one per box, or "" when the box is empty. The EditTexts
     * themselves only ever hold "." or "".
     */
    String space1Text = "";
    String space2Text = "";
    String space3Text = "";
    String space4Text = "";
    /**
     * Mirrors the title text so onSaveInstanceState can keep it.
     */
    private String titleText;
    SpaceFocusListener focusListener; 
    SpaceTextWatcher textWatcher;

    /**
     * Handles the back and logout keys.
     */
    private OnClickListener keyClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {

            case R.id.key_back:
                // The back key is ignored while a check is pending or running.
                if (!shouldDisable) {

                    if (focusedSpace == null)
                        return;
                    switch (focusedSpace.getId()) {
                    // In the first box there is nothing earlier to erase, so the box itself is
                    // cleared and kept focused.
                    case R.id.space1:
                        space1Field.setText("");
                        space1Text = "";
                        space1Field.requestFocus();
                        break;
                    // The focused box is still empty, so back erases the previous box and moves
                    // focus there. Gaining focus clears that box again through SpaceFocusListener,
                    // which is harmless. Boxes 3 and 4 follow the same pattern.
                    case R.id.space2:
                        space1Field.setText("");
                        space1Text = "";

                        space2Field.clearFocus();
                        space1Field.requestFocus();
                        break;
                    case R.id.space3:
                        space2Field.setText("");
                        space2Text = "";
                        space3Field.clearFocus();
                        space2Field.requestFocus();
                        break;
                    case R.id.space4:
                        space3Field.setText("");
                        space3Text = "";
                        space4Field.clearFocus();
                        space3Field.requestFocus();
                        break;
                    default:
                        break;
                    }

                }
                break;

            case R.id.key_logout:

                // Logout only asks for confirmation; the OK button of that dialog calls signOut.
                showDialog(DIALOG_CONFIRM);

                break;

            default:
                break;
            }

        }
    };
    /**
     * True from the moment the fourth digit is entered until checkPasscode finishes. While it is
     * set, key presses and the back key are ignored and SpaceTextWatcher does nothing.
     */
    boolean shouldDisable = false;
    /**
     * Set in onRestoreInstanceState and cleared in onResume.
     */
    boolean restoringState = false;

    /**
     * Built without a Looper, so it runs on the thread that creates the activity (the UI thread).
     * This keeps checkPasscode's view updates on that thread.
     */
    Handler delayHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            
                // The message contents are ignored; every delivered message triggers one check.
                checkPasscode();
        }

    };

    /**
     * Turns erase-on-failure on by storing "y" under "passcode_erase_data".
     */
    void markEraseDataEnabled() {
        Editor editor = AppPreferences.getPreferences().edit();
        editor.putString("passcode_erase_data", "y");
        editor.commit();
        
        
        
    }

    /**
     * Counts a failure only when the erase flag is "y". The count is checked before it is
     * incremented. At count 8 (the ninth failure) it warns; at count 9 (the tenth failure) it
     * signs out. When the flag is not "y", the count stays where it is.
     */
    void onWrongPasscodeAttempt() {
        String eraseDataProp = AppPreferences.getPreferences().getString("passcode_erase_data", "");
        
        if (eraseDataProp.equalsIgnoreCase("y")) {

            if (wrongPasscodeCount == 8) {
                showStatusToast(getApplicationContext(), "Only one more attempt left before sign out");
            } else if (wrongPasscodeCount == 9) {
                signOut();
            } 
            // Increments after the check, so the sign-out happens when the count goes from 9 to
            // 10.
            wrongPasscodeCount++;

        }

    }

    /**
     * Shows the progress dialog, then runs Utility.clearAllAndRestart with the application context
     * on a new background thread, so the UI thread is not blocked.
     */
    void signOut() {
        showDialog(DIALOG_SIGNOUT);
        
        Runnable clearAll = new Runnable() {
            @Override
            public void run() {
                Utility.clearAllAndRestart(getApplicationContext());

            }
        };
        
        Thread clearAllThread = new Thread(clearAll);
        clearAllThread.start();


    }

    /**
     * One Toast is reused for every message, so a new message replaces the text of the previous
     * one instead of queuing another toast.
     */
    void showStatusToast(Context context, String msg) {
        if (toast == null) {
            toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
        }
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);

        // For the two failure messages, the count is added before onWrongPasscodeAttempt
        // increments it. With a count of 0 the text reads "Wrong Passcode , 1 failed attempt";
        // with a count of 2 it reads "..., 3 failed attempts".
        if (msg.equals("Incorrect Passcode") || msg.equals("Wrong Passcode")) {
            msg = msg + " , " + (wrongPasscodeCount + 1) + " failed " + ((wrongPasscodeCount + 1 > 1) ? "attempts" : "attempt");

            toast.setText(msg);
            // On the tenth failure (count 9) the text is set but not shown, because signOut
            // follows right after.
            if (wrongPasscodeCount >= 9) {
                return;
            }

            

        } else {
            toast.setText(msg);
        }
        
        
        toast.show();

    }

    /**
     * Checks the four stored digits against the flow chosen by category and the current step. It
     * then clears every box and digit and refocuses the first box. At the end shouldDisable is
     * released, whatever the outcome.
     */
    void checkPasscode() {
    	shouldDisable = true;
    	// Clearing focus first keeps any box from holding focus while the boxes are reset below.
    	this.focusedSpace.clearFocus();
    	/* coming over from editing passcode option */

        if (this.category.equalsIgnoreCase("change_passcode")) {
            // Step 0: the entry must match the saved "passcode_key" before a new code is accepted.
            if (changePasswordAttempt == 0) {

                String passcode = space1Text + space2Text + space3Text + space4Text;
                String passcodeSaved = AppPreferences.getPreferences().getString("passcode_key", "");
                // Each digit is either one character or "", so only four filled boxes give length
                // 4. For example, "1"+"2"+""+"4" gives "124", which is reported as a wrong
                // passcode.
                if (passcode.length() == 4) {
                    if (passcode.equals(passcodeSaved)) {
                        changePasswordAttempt++;
                        titleView.setText("Enter your new passcode");
                        titleText = "Enter your new passcode";
                        // Failures made before the current code was verified no longer count.
                        wrongPasscodeCount=0;
                    } else {
                        showStatusToast(getApplicationContext(), "Incorrect Passcode");
                        onWrongPasscodeAttempt();

                    }
                } else {
                    showStatusToast(getApplicationContext(), "Wrong Passcode");
                    onWrongPasscodeAttempt();

                }
            } else if (changePasswordAttempt == 1) {
                // Step 1: any four digits are taken as the new code. A shorter entry counts as a
                // failure.
                newPasscode = space1Text + space2Text + space3Text + space4Text;

                if (newPasscode.length() == 4) {
                    changePasswordAttempt++;
                    titleView.setText("Re-enter your new passcode");
                    titleText = "Re-enter your new passcode";
                } else {
                    showStatusToast(getApplicationContext(), "Wrong Passcode");
                    onWrongPasscodeAttempt();

                }
            } else if (changePasswordAttempt == 2) {
                String confirmedNewPasscode = space1Text + space2Text + space3Text + space4Text;
                // Step 2: a confirmation shorter than four digits cannot equal the four-digit
                // newPasscode, so it goes to the mismatch branch.
                if (newPasscode.length() == 4) {
                    if (newPasscode.equals(confirmedNewPasscode)) {
                        
                        Editor editor = AppPreferences.getPreferences().edit();
                        editor.putString("passcode_key", newPasscode);
                        editor.commit();
                        finish();
                        // The toast uses the application context, so it does not depend on this
                        // activity, which is finishing.
                        showStatusToast(getApplicationContext(), "Passcode changed successfully");

                    } else {
                        showStatusToast(getApplicationContext(), "Both passcode should match");
                        titleView.setText("Enter your new passcode");
                        titleText = "Enter your new passcode";
                        // On a mismatch the new code is asked for again. The old code is not
                        // checked again.
                        changePasswordAttempt = 1;

                    }
                } else {
                    showStatusToast(getApplicationContext(), "Wrong Passcode");
                    onWrongPasscodeAttempt();

                }

            }

        }

        /* coming over from on off passcode option */
        else {

            // First entry for turn_on, turn_off, erase_data and unlock. firstPasscode is recorded
            // in every category, but only turn_on reads it later.
            if (!secondAttempt) {
                String passcode = space1Text + space2Text + space3Text + space4Text;
                firstPasscode = passcode;
                String savedPasscode = AppPreferences.getPreferences().getString("passcode_key", "");

                if (passcode.length() == 4) {
                    // turn_on never looks at the saved code. It only asks for the same four digits
                    // a second time.
                    if (this.category.equalsIgnoreCase("turn_on")) {
                        secondAttempt = true;
                        titleView.setText("Re-enter your passcode");
                        titleText = "Re-enter your passcode";
                    } else if (this.category.equalsIgnoreCase("turn_off")) {
                        // A correct code clears the stored key, sets "passcode" to "n", clears the
                        // erase flag, and removes "timeDifference", all in one commit.
                        if (passcode.equals(savedPasscode)) {
                            Editor editor = AppPreferences.getPreferences().edit();
                            editor.putString("passcode_key", "");

                            editor.putString("passcode", "n");
                            
                            editor.putString("passcode_erase_data", "");
                            editor.remove("timeDifference");

                            
                            editor.commit();
                            finish();
                            wrongPasscodeCount=0;
                        } else {

                            showStatusToast(getApplicationContext(), "Wrong Passcode");

                            secondAttempt = false;

                            onWrongPasscodeAttempt();

                        }

                    } else if (this.category.equalsIgnoreCase("erase_data")) {

                        if (passcode.equals(savedPasscode)) {
                            Editor editor = AppPreferences.getPreferences().edit();
                            editor.putString("passcode_erase_data", "n");
                            // apply() writes in the background, unlike the commit() calls used
                            // elsewhere in this method.
                            editor.apply();
                            finish();
                            wrongPasscodeCount=0;
                        } else {

                            showStatusToast(getApplicationContext(), "Wrong Passcode");

                            secondAttempt = false;

                            onWrongPasscodeAttempt();

                        }

                    } else if (this.category.equalsIgnoreCase("")) {
                        // Unlock: on success the screen finishes and the static
                        // BaseActivity.checkLock is set to false.
                        if (passcode.equals(savedPasscode)) {
                            finish();
                            BaseActivity.checkLock = false;
                            wrongPasscodeCount=0;
                        } else {
                            showStatusToast(getApplicationContext(), "Wrong Passcode");

                            secondAttempt = false;

                            onWrongPasscodeAttempt();
                        }
                    }

                } else {

                    showStatusToast(getApplicationContext(), "Wrong Passcode");

                    secondAttempt = false;

                    onWrongPasscodeAttempt();

                }

            } else {
                // Repeat entry of the turn_on flow. A mismatch restarts from the first entry, and
                // no failure is counted.
                String passcode = space1Text + space2Text + space3Text + space4Text;
                secondPasscode = passcode;
                if (!firstPasscode.equals(secondPasscode)) {

                    showStatusToast(getApplicationContext(), "Both passcode should match");

                    titleView.setText("Enter your passcode");
                    titleText = "Enter your passcode";
                    secondAttempt = false;
                } else {
                    if (this.category.equalsIgnoreCase("turn_on")) {
                        Editor editor = AppPreferences.getPreferences().edit();
                        editor.putString("passcode_key", firstPasscode);
                        editor.putString("passcode", "y");
                        editor.commit();
                        finish();
                        wrongPasscodeCount=0;
                        // wrongPasscodeCount is reset to 0 two lines above, so this message does
                        // not carry a failure count.
                        showStatusToast(getApplicationContext(), "Passcode set");

                    }
                }

            }

        }
        // The texts are cleared before the boxes. Clearing a box fires SpaceTextWatcher with empty
        // text, which it ignores.
        space1Text = "";
        space2Text = "";
        space3Text = "";
        space4Text = "";
        space1Field.setText("");
        space2Field.setText("");
        space3Field.setText("");
        space4Field.setText("");
        // Giving the first box focus makes SpaceFocusListener set focusedSpace back to space1.
        space1Field.requestFocus();
        
        // From here on, key presses are accepted again.
        shouldDisable = false;
    }

    @Override
    public void onBackPressed() {
       
        // In the unlock flow, back sends the whole task to the background instead of closing the
        // lock screen. In every other flow it just closes the screen.
        if (this.category.equalsIgnoreCase("")) {
            moveTaskToBack(true);
        } else {

            finish();
        }
    }

    @Override
    public void onClick(View v) {

        // Maps the key's id to its digit and stores it for the focused box.
        if (!shouldDisable) {
            if (focusedSpace == null) {
                // Covers a press that comes before any box has reported focus.
                focusedSpace = (EditText) this.findViewById(R.id.space1);
            }
            String number = "";
            switch (v.getId()) {
            case R.id.key0:
                number = "0";
                break;
            case R.id.key1:
                number = "1";
                break;
            case R.id.key2:
                number = "2";
                break;
            case R.id.key3:
                number = "3";
                break;
            case R.id.key4:
                number = "4";
                break;
            case R.id.key5:
                number = "5";
                break;
            case R.id.key6:
                number = "6";
                break;
            case R.id.key7:
                number = "7";
                break;
            case R.id.key8:
                number = "8";
                break;
            case R.id.key9:
                number = "9";
                break;

            default:
                break;
            }

            switch (focusedSpace.getId()) {
            case R.id.space1:

                space1Text = number;
                break;
            case R.id.space2:
                space2Text = number;
                break;
            case R.id.space3:
                space3Text = number;
                break;
            case R.id.space4:
                space4Text = number;
                break;

            default:
                break;

            }
            // The box shows only "."; the digit itself stays in the space*Text field. Setting this
            // text makes SpaceTextWatcher move focus to the next box, or schedule the check after
            // the fourth box.
            focusedSpace.setText(".");
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.passcode_screen);
        // Chooses which flow checkPasscode runs.
        this.category = getIntent().getStringExtra("category");
        if (this.category == null) {
            this.category = "";
        }

        // initialize buttons
        key0Button = (ImageButton) this.findViewById(R.id.key0);
        key1Button = (ImageButton) this.findViewById(R.id.key1);
        key2Button = (ImageButton) this.findViewById(R.id.key2);
        key3Button = (ImageButton) this.findViewById(R.id.key3);
        key4Button = (ImageButton) this.findViewById(R.id.key4);
        key5Button = (ImageButton) this.findViewById(R.id.key5);
        key6Button = (ImageButton) this.findViewById(R.id.key6);
        key7Button = (ImageButton) this.findViewById(R.id.key7);
        key8Button = (ImageButton) this.findViewById(R.id.key8);
        key9Button = (ImageButton) this.findViewById(R.id.key9);

        backButton = (ImageButton) this.findViewById(R.id.key_back);
        logoutButton = (ImageButton) this.findViewById(R.id.key_logout);

        space1Field = (EditText) this.findViewById(R.id.space1);
        space2Field = (EditText) this.findViewById(R.id.space2);
        space3Field = (EditText) this.findViewById(R.id.space3);
        space4Field = (EditText) this.findViewById(R.id.space4);

        titleView = (TextView) this.findViewById(R.id.title);

        focusListener = new SpaceFocusListener();
        textWatcher = new SpaceTextWatcher();
        
        space1Field.setOnFocusChangeListener(focusListener);
        space2Field.setOnFocusChangeListener(focusListener);
        space3Field.setOnFocusChangeListener(focusListener);
        space4Field.setOnFocusChangeListener(focusListener);
        
        space1Field.addTextChangedListener(textWatcher);
        space2Field.addTextChangedListener(textWatcher);
        space3Field.addTextChangedListener(textWatcher);
        space4Field.addTextChangedListener(textWatcher);
        
        
        // TYPE_NULL keeps the soft keyboard out, so the boxes can only be filled through the
        // keypad.
        space1Field.setInputType(InputType.TYPE_NULL);
        space2Field.setInputType(InputType.TYPE_NULL);
        space3Field.setInputType(InputType.TYPE_NULL);
        space4Field.setInputType(InputType.TYPE_NULL);
        
        // Masks the "." placeholder as a password dot.
        space1Field.setTransformationMethod(PasswordTransformationMethod.getInstance());
        space2Field.setTransformationMethod(PasswordTransformationMethod.getInstance());
        space3Field.setTransformationMethod(PasswordTransformationMethod.getInstance());
        space4Field.setTransformationMethod(PasswordTransformationMethod.getInstance());
        
        
        


        key0Button.setOnClickListener(this);
        key1Button.setOnClickListener(this);
        key2Button.setOnClickListener(this);
        key3Button.setOnClickListener(this);
        key4Button.setOnClickListener(this);
        key5Button.setOnClickListener(this);
        key6Button.setOnClickListener(this);
        key7Button.setOnClickListener(this);
        key8Button.setOnClickListener(this);
        key9Button.setOnClickListener(this);

        backButton.setOnClickListener(keyClickListener);
        logoutButton.setOnClickListener(keyClickListener);

        // Only change_passcode starts by asking for the current code; every other flow starts with
        // the same prompt.
        if (this.category.equalsIgnoreCase("change_passcode")) {
            titleView.setText("Enter your current passcode");
            titleText = "Enter your current passcode";
        } else {
            titleView.setText("Enter your passcode");
            titleText = "Enter your passcode";
        }

        // Erasing data after ten wrong passcodes is on until the user turns it off (erase_data).
        if (AppPreferences.getPreferences().getString("passcode_erase_data", "").equals("")) {
            // Only an empty flag is replaced. An "n" stored by erase_data is kept, but turn_off
            // resets the flag to "", so the next time this screen is created the flag becomes "y"
            // again.
            markEraseDataEnabled();
        }

    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // showDialog builds each id here once and then reuses the same dialog.
        switch (id) {
        case DIALOG_SIGNOUT:

            signOutProgressDialog = new ProgressDialog(this);
            // The back key can dismiss the progress dialog, but a touch outside cannot. Either
            // way, the background sign-out keeps running.
            signOutProgressDialog.setCancelable(true);
            signOutProgressDialog.setCanceledOnTouchOutside(false);
            signOutProgressDialog.setMessage("Signing out...");
            return signOutProgressDialog;

        case DIALOG_CONFIRM:
            DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // OK starts the same sign-out path that the tenth failed attempt uses.
                    signOut();

                }

            };

            DialogInterface.OnClickListener negativeDialogListener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // do nothing

                }

            };
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            // Inflates the custom dialog layout with the shared message text view.
            View layout = inflater.inflate(R.layout.custom_dialog, (ViewGroup) findViewById(R.id.enclayout));
            TextView text = (TextView) layout.findViewById(R.id.text);
            text.setText("Any ongoing upload and restore, or scheduled backup, will be canceled. Are you sure you want to sign out?");

            Builder confirmDialogBuilder = new AlertDialog.Builder(this);
            confirmDialogBuilder.setView(layout);
            confirmDialogBuilder.setPositiveButton("OK", dialogListener);
            confirmDialogBuilder.setNegativeButton("Cancel", negativeDialogListener);
            confirmDialog = confirmDialogBuilder.create();
            confirmDialog.setCancelable(true);
            confirmDialog.setCanceledOnTouchOutside(false);
            return confirmDialog;

        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        // Marks the activity as destroyed; this happens after the normal teardown.
        destroyed = true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        // HOME falls through to the BACK case, so both go through onBackPressed.
        case KeyEvent.KEYCODE_HOME:

        case KeyEvent.KEYCODE_BACK:

            onBackPressed();
            break;

        default:
            break;
        }
        // The key is still passed on to the default handling after onBackPressed.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        
        
        // Set before anything is restored; onResume clears it again.
        restoringState = true;
        // Reads the nested bundle written by onSaveInstanceState. When it is absent, the fields
        // keep their defaults.
        Bundle stateObject = savedInstanceState.getBundle("on_rotation");

        /*************** RESTORE THE PASSCODE STATE HERE ************************/
        if (stateObject != null) {
            secondAttempt = stateObject.getBoolean("secondAttempt");
            firstPasscode = stateObject.getString("firstPasscode");
            secondPasscode = stateObject.getString("secondPasscode");
            newPasscode = stateObject.getString("newPassCode");

            space1Text = stateObject.getString("space1Text");
            space2Text = stateObject.getString("space2Text");
            space3Text = stateObject.getString("space3Text");
            space4Text = stateObject.getString("space4Text");
            changePasswordAttempt = stateObject.getInt("changePasswordAttempt");
            titleText = stateObject.getString("titleText");
            // Restoring the static count replaces the shared value with the saved one.
            wrongPasscodeCount = stateObject.getInt("wrongPasscodeCount");
            shouldDisable = stateObject.getBoolean("shouldDisable");
            // The title is reapplied from the saved text, because titleView has been rebuilt by
            // onCreate.
            titleView.setText(titleText);

        }

        // The superclass runs last, restoring the view hierarchy after the fields are set.
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    protected void onResume() {
        super.onResume();
        if (this.restoringState) {

            // This is the only place the flag is read; it is cleared once the screen resumes.
            this.restoringState = false;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        
        
        // Saves every field needed to resume the flow, including its step and the digits entered
        // so far. They go into one nested bundle that onRestoreInstanceState reads back under the
        // same keys.
        Bundle aState = new Bundle();
        aState.putBoolean("secondAttempt", secondAttempt);
        aState.putString("firstPasscode", firstPasscode);
        aState.putString("secondPasscode", secondPasscode);
        aState.putString("newPassCode", newPasscode);
        aState.putString("space1Text", space1Text);
        aState.putString("space2Text", space2Text);
        aState.putString("space3Text", space3Text);
        aState.putString("space4Text", space4Text);
        aState.putString("titleText", titleText);
        aState.putInt("changePasswordAttempt", changePasswordAttempt);
        aState.putInt("wrongPasscodeCount", wrongPasscodeCount);
        aState.putBoolean("shouldDisable", shouldDisable);

        outState.putBundle("on_rotation", aState);
        // call superclass to save any view hierarchy
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        // For unlock and change_passcode, the static BaseActivity.checkLock is set to true again.
        // Because finish() leads to onStop, this also happens after a successful unlock that set
        // it to false.
        if (this.category.equalsIgnoreCase("change_passcode") || this.category.equalsIgnoreCase("")) {
            BaseActivity.checkLock = true;
        }
        // The screen never stays in the back stack once it is no longer visible.
        this.finish();

        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Every focus change, whether gained or lost, calls setisWindowFocusCalled(true) on a
        // BaseActivity object created here.
        BaseActivity base = new BaseActivity();
        base.setisWindowFocusCalled(true);
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Tracks the focused box. Gaining focus erases that box's shown text and its digit, so
     * returning to a box always means typing it again. Losing focus is ignored.
     */
    private class SpaceFocusListener implements OnFocusChangeListener {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {

                switch (v.getId()) {
                case R.id.space1:
                    focusedSpace = space1Field;
                    space1Field.setText("");
                    space1Text="";
                    break;
                case R.id.space2:
                    focusedSpace = space2Field;
                    space2Field.setText("");
                    space2Text="";
                    break;
                case R.id.space3:
                    focusedSpace = space3Field;
                    space3Field.setText("");
                    space3Text="";
                    break;
                case R.id.space4:
                    focusedSpace = space4Field;
                    space4Field.setText("");
                    space4Text="";
                    break;

                default:
                    break;
                }

            }
        }

    }

    /**
     * Advances focus after a digit is shown. It routes by focusedSpace, not by which box changed,
     * so it relies on only the focused box changing.
     */
    private class SpaceTextWatcher implements TextWatcher {

        @Override
        public void afterTextChanged(Editable textField) {
        	// It does nothing before any box has focus, or while a check is pending or running.
        	if(focusedSpace!=null){
	        	if(!shouldDisable){
	                // Empty text comes from clearing a box and does not move focus. Only the "."
	                // set by onClick moves it.
	                if (textField.toString().length() > 0) {
	                    switch (focusedSpace.getId()) {
	                    case R.id.space1:
	                        // Clearing focus first lets the next box's focus listener run and take
	                        // over focusedSpace.
	                        focusedSpace.clearFocus();
	                        space2Field.requestFocus();
	                        break;
	                    case R.id.space2:
	                        focusedSpace.clearFocus();
	                        space3Field.requestFocus();
	                        break;
	                    case R.id.space3:
	                        focusedSpace.clearFocus();
	                        space4Field.requestFocus();
	                        break;
	                    case R.id.space4:
	                        
	                            // last digit entered: check the passcode after a short delay
	                            delayHandler.sendEmptyMessageDelayed(0, 500);
	                            // Blocks the keypad during the 500 ms delay. checkPasscode sets
	                            // the flag again itself and releases it when it finishes.
	                            shouldDisable = true;
	                       
	                        break;

	                    default:
	                        break;

	                    }
	                }

	            }
	        } 
        }

        

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            
        }

    }

}
