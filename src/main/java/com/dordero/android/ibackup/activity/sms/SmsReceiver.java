/*
 * Accepts broadcasts and does nothing with them; the intent is never read.
 */
package com.dordero.android.ibackup.activity.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SmsReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
