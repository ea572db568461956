/*
 * Lets the user pick internal or external memory as the download location. The choice is stored in
 * the app's private SharedPreferences as a "downloadpath" ending in /IBackup_download plus an
 * "int" or "ext" marker, and the SettingsFragment summary is updated to match.
 * onPrepareDialogBuilder installs a two-item list instead of buttons, and the click handler builds
 * the path, commits both keys and calls setDownloadSummary. Picking external when no mounted
 * secondary storage is found falls through to the internal branch.
 */
package com.dordero.android.ibackup.activity.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.View;

import java.io.File;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.backup.Utility;

import com.dordero.android.ibackup.activity.R;

import de.jockels.open.Environment2;
import de.jockels.open.NoSecondaryStorageException;

public class DownloadPathDialogPreference extends AlertDialogPreference {

    private SettingsFragment settingsFragment;
    private Context context;
    /**
     * The same colour is passed to setDownloadSummary for both choices.
     */
    public int messageColor = Color.parseColor("#758baa");

    public DownloadPathDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;

        // Empty button texts leave the item list as the only control; a tap on an item both
        // applies the choice and closes the dialog.
        this.setPositiveButtonText("");
        this.setNegativeButtonText("");


    }

    @Override
    protected void onBindDialogView(View view) {

        super.onBindDialogView(view);

    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // Item 0 is internal and item 1 is external, matching the switch cases below.
        final CharSequence[] items = {this.context.getResources().getString(R.string.INTERNAL_MEMORY), this.context.getResources().getString(R.string.EXTERNAL_MEMORY)};
        builder.setTitle(this.context.getResources().getString(R.string.RESTORE_PATH));

        builder.setItems(items, new AlertDialog.OnClickListener() {

            public void onClick(DialogInterface dialog, int item) {

                SharedPreferences preferences = context.getSharedPreferences(Utility.getPreferenceName(context), Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = preferences.edit();
                FragmentManager fm = ((FragmentActivity) getContext()).getSupportFragmentManager();
                // The fragment is looked up at click time, so the summary update reaches whichever
                // SettingsFragment currently fills android.R.id.content.
                settingsFragment = (SettingsFragment) fm.findFragmentById(android.R.id.content);

                switch (item) {
                    case 1:
                        // An empty path means no mounted secondary storage was found, which
                        // selects the fall-through below.
                        String externalMemoryPath = "";

                        try {
                            Environment2.updateDevices();

                            final String state = Environment2.getSecondaryExternalStorageState();

                            if (state.equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {

                                externalMemoryPath = new File(Environment2.getSecondaryExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
                            }
                        } catch (NoSecondaryStorageException e) {

                            // A missing secondary storage only logs, leaving the path empty so the
                            // internal branch runs.
                            e.printStackTrace();
                        }

                        // For example, a mounted secondary card stores its Download folder
                        // followed by /IBackup_download together with "ext".
                        if (!externalMemoryPath.equals("")) {

                            edit.putString("downloadpath", externalMemoryPath + "/IBackup_download");

                            edit.putString("intextmemory", "ext");

                            // commit writes synchronously, so the preferences are saved before the
                            // summary changes.
                            edit.commit();

                            settingsFragment.setDownloadSummary(context.getResources().getString(R.string.EXTERNAL_MEMORY_SELECTED), messageColor);
                            break;

                        }

                        // no external storage available: fall through to internal memory
                    case 0:
                        //show internal memory
                        edit.putString("downloadpath", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/IBackup_download");

                        // The internal path is the primary shared Downloads directory plus
                        // /IBackup_download, with the "int" marker; this also runs after a failed
                        // external choice.
                        edit.putString("intextmemory", "int");

                        edit.commit();

                        settingsFragment.setDownloadSummary(context.getResources().getString(R.string.INTERNAL_MEMORY_SELECTED), messageColor);

                        break;

                    // Only indices 0 and 1 exist, so this case does nothing.
                    default:
                        break;

                }

            }
        });

        super.onPrepareDialogBuilder(builder);
    }
}
