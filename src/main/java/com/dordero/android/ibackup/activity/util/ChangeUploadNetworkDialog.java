/*
 * Shows a dialog for choosing whether uploads use Wi-Fi only or Wi-Fi plus mobile data. The choice
 * is read from and written to "UploadMethod" in the current user's preferences file. The host
 * activity captured in onAttach supplies those preferences. Each table row works as the click
 * target for its own radio button, so only one option is ever checked. Done saves the choice and
 * Cancel closes the dialog without saving.
 */
package com.dordero.android.ibackup.activity.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TableRow;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.dordero.android.ibackup.activity.R;

public class ChangeUploadNetworkDialog extends DialogFragment implements
        View.OnClickListener {

    View view;
    RadioButton photoWifiOnly;
    RadioButton photoWifiData;
    TableRow photoWifiOnlyWrapper;
    TableRow photoWifiDataWrapper;
    Button doneButton;
    Button cancelButton;
    Button yesButton;
    Button noButton;
    AlertDialog alertDialog;
    AlertDialog.Builder builder;
    FragmentActivity oFragmentActivity;
    ViewGroup photo_bar;

    /**
     * Keeps the host activity, which onCreateView and done use later to reach the preferences.
     */
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        oFragmentActivity = (FragmentActivity) activity;

    }

    public View onCreateView(LayoutInflater inflater,
                             ViewGroup root, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getDialog() != null) {
            getDialog().setTitle("Upload Settings");
            // Back presses and outside touches do not close the dialog, so it closes only through
            // Done or Cancel.
            setCancelable(false);
        }
        view = inflater.inflate(R.layout.upload_settings, root, false);

        photoWifiOnly = (RadioButton) view.findViewById(R.id.photo_wifi_only);
        photoWifiData = (RadioButton) view.findViewById(R.id.photo_wifi_data);
        photoWifiOnlyWrapper = (TableRow) view.findViewById(R.id.photo_wifi_only_wrapper);
        photoWifiDataWrapper = (TableRow) view.findViewById(R.id.photo_wifi_data_wrapper);
        SharedPreferences prefs = oFragmentActivity.getSharedPreferences(Utility.getPreferenceNameWithUsername(oFragmentActivity.getApplicationContext()), Context.MODE_PRIVATE);
        String upload = prefs.getString("UploadMethod", "");
        // Any stored value containing "data" selects Wi-Fi plus data. A missing value falls back
        // to "" and so selects Wi-Fi only.
        if (upload.contains("data")) {
            photoWifiOnly.setChecked(false);
            photoWifiData.setChecked(true);
        } else {
            photoWifiOnly.setChecked(true);
            photoWifiData.setChecked(false);
        }
        photo_bar = (ViewGroup) view.findViewById(R.id.photo_bar);
        // Shows the option bar only when Utility.whetherDeviceSupportsSim returns true. Otherwise
        // it is hidden and the stored choice still decides which radio is checked.
        if (Utility
                .whetherDeviceSupportsSim(getActivity().getApplicationContext())) {
            photo_bar.setVisibility(View.VISIBLE);
        } else {
            photo_bar.setVisibility(View.GONE);
        }
        doneButton = (Button) view.findViewById(R.id.doneButton);
        cancelButton = (Button) view.findViewById(R.id.cancelButton);
        photoWifiOnlyWrapper.setOnClickListener(this);
        photoWifiDataWrapper.setOnClickListener(this);
        doneButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        return view;

    }

    /**
     * The row cases set both radios explicitly, which keeps them exclusive even though they sit in
     * separate rows.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.photo_wifi_only_wrapper:
                photoWifiOnly.setChecked(true);
                photoWifiData.setChecked(false);
                break;
            case R.id.photo_wifi_data_wrapper:
                photoWifiOnly.setChecked(false);
                photoWifiData.setChecked(true);
                break;

            case R.id.doneButton:
                done();
                break;

            case R.id.cancelButton:
                dismiss();
                break;
        }

    }

    /**
     * Sends the stored preference through onClick so the radios follow the same rules as a tap.
     */
    void setRadioButtons() {
        SharedPreferences prefs = oFragmentActivity.getSharedPreferences(Utility.getPreferenceNameWithUsername(oFragmentActivity.getApplicationContext()), Context.MODE_PRIVATE);
        String upload = prefs.getString("UploadMethod", "");
        if (upload.contains("data")) {
            onClick(photoWifiDataWrapper);
        } else {
            onClick(photoWifiOnlyWrapper);
        }
    }

    void done() {
        SharedPreferences prefs = oFragmentActivity
                .getSharedPreferences(Utility.getPreferenceNameWithUsername(oFragmentActivity.getApplicationContext()), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Writes "wifi" or "wifi+data". The second value contains "data", so the same choice is
        // restored when the dialog reopens.
        if (photoWifiOnly.isChecked()) {
            editor.putString("UploadMethod", "wifi");
        } else {
            editor.putString("UploadMethod", "wifi+data");
        }
        // commit() writes synchronously before the dialog closes.
        editor.commit();
        dismiss();
    }

}
