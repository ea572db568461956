/*
 * Shows a long toast with a fixed string resource each time a broadcast reaches this receiver;
 * nothing is read from the intent.
 */
package com.dordero.android.ibackup.activity.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.dordero.android.ibackup.activity.R;

public class MmsReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Toast.makeText(context, R.string.MESG_REVERT_TO_DEFAULT_MEES_APP, Toast.LENGTH_LONG).show();
    }
}
