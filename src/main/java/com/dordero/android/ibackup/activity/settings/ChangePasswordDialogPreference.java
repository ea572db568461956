/*
 * Provides a password-change dialog preference. The user enters the current, new and confirmation
 * passwords, and once they pass every check they go to the SettingsFragment shown in
 * android.R.id.content, which performs the change. onPrepareDialogBuilder clears the builder's own
 * buttons so that the layout's OK and Cancel buttons are used instead. onBindDialogView finds the
 * fragment and the fields, then wires OK and the keyboard's Done or Enter on the confirm field to
 * changePassword. Because changePassword reads those fields and the fragment, it can only run
 * after onBindDialogView has bound the view.
 */
package com.dordero.android.ibackup.activity.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.backup.AppPreferences;
import app.backup.Utility;

import com.dordero.android.ibackup.activity.R;
import com.dordero.android.ibackup.activity.util.ClearableEditText;

public class ChangePasswordDialogPreference extends AlertDialogPreference {

    /**
     * Bound in onBindDialogView from the changepassword layout; they stay null until the dialog
     * view exists.
     */
    public ClearableEditText newPassword;
    public ClearableEditText confirmNewPassword;
    public ClearableEditText oldPassword;
    private Button okButton, cancelButton;
    private Context context;
    private SharedPreferences preferences;
    private SettingsFragment settingsFragment;

    public ChangePasswordDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;

        // set dialog look
        this.setDialogLayoutResource( R.layout.changepassword);


    }

    /**
     * Checks run in a fixed order and only the first failure is shown as a toast, with the dialog
     * left open; for example, a correct current password with new and confirm both "abc12" fails
     * the length check (5 < 6), provided isPasswordValid accepts it.
     */
    private void changePassword() {

        InputMethodManager imm = (InputMethodManager) confirmNewPassword.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(confirmNewPassword.getApplicationWindowToken(), 0);
        String oldPasswordValue = oldPassword.getText().toString();
        String newPasswordValue = newPassword.getText().toString();
        String confirmNewPasswordValue = confirmNewPassword.getText().toString();

        preferences = AppPreferences.getPreferences();
        // A missing key yields an empty string, and blank current input is rejected just below, so
        // no input can match an unset saved password.
        String savedPassword = preferences.getString("password", "");

        // The blank checks trim, so whitespace-only input counts as blank, but every later
        // comparison and the length check use the untrimmed values.
        if (oldPasswordValue.trim().equals("")) {

            Utility.showShortToast(context, "Current Password cannot be blank");

        } else if (newPasswordValue.trim().equals("")) {

            Utility.showShortToast(context, "New Password cannot be blank");

        } else if (confirmNewPasswordValue.trim().equals("")) {

            Utility.showShortToast(context, "Confirm Password cannot be blank");

        } else if (!oldPasswordValue.equals(savedPassword)) {

            Utility.showShortToast(context, "Current Password is invalid");

        } else if (!settingsFragment.isPasswordValid(newPasswordValue)) {

            Utility.showShortToast(context, "Password can only contain characters A-Z,a-z, 0-9 and /~`!@#$%^&*()-_+={}[]|;'<>,.?\"");

        } else if (newPasswordValue.length() < 6 || newPasswordValue.length() > 20) {

            Utility.showShortToast(context, context.getResources().getString(R.string.ERROR_PASSWORD_LENGTH));

        } else if (newPasswordValue.equals(oldPasswordValue)) {

            Utility.showShortToast(context, "New password cannot be the same as current password");

        } else if (!newPasswordValue.equals(confirmNewPasswordValue)) {

            Utility.showShortToast(context, "New password and confirm new password should match");

        } else {

            // By this point confirmNewPasswordValue equals newPasswordValue, so passing either
            // gives the same result.
            settingsFragment.startPasswordChange(oldPasswordValue, confirmNewPasswordValue);
            this.getDialog().dismiss();
        }

    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {

        builder.setTitle(R.string.changepassword);

        builder.setInverseBackgroundForced(true);

        builder.setCancelable(true);

        // Null buttons leave only the layout's id_but_ok and id_but_cancel, so closing happens
        // only through changePassword's success path or the cancel listener.
        builder.setPositiveButton(null, null);

        builder.setNegativeButton(null, null);

        super.onPrepareDialogBuilder(builder);
    }

    @Override
    protected void onBindDialogView(View view) {

        // The cast assumes the host is a FragmentActivity whose content fragment is a
        // SettingsFragment; changePassword relies on this reference.
        settingsFragment = (SettingsFragment) ((FragmentActivity) getContext()).getSupportFragmentManager().findFragmentById(android.R.id.content);

        View.OnClickListener okListener = new View.OnClickListener() {
            public void onClick(View v) {

                changePassword();
            }

        };

        View.OnClickListener cancelListener = new View.OnClickListener() {
            public void onClick(View v) {

                getDialog().dismiss();
            }

        };

        okButton = (Button) view.findViewById(R.id.id_but_ok);
        cancelButton = (Button) view.findViewById(R.id.id_but_cancel);

        okButton.setOnClickListener(okListener);
        cancelButton.setOnClickListener(cancelListener);

        newPassword = (ClearableEditText) view.findViewById(R.id.newpassword);

        oldPassword = (ClearableEditText) view.findViewById(R.id.oldpassword);

        confirmNewPassword = (ClearableEditText) view.findViewById(R.id.confirmnewpassword);

        confirmNewPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                boolean handled = false;

                // A soft keyboard's Done action may arrive with a null event, while a hardware
                // Enter key arrives with one; returning true consumes the action.
                if (event != null) {

                    if (actionId == EditorInfo.IME_ACTION_DONE || (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {

                        changePassword();

                        handled = true;
                    }
                } else if (actionId == EditorInfo.IME_ACTION_DONE) {

                    changePassword();

                    handled = true;
                }

                return handled;
            }
        });

        super.onBindDialogView(view);


    }

}
