/*
 * Base activity that works out which runtime permissions are still missing for groups given by
 * name. checkPermissions fills the shared list, and getRequiredPermissions turns it into an array
 * for a permission request, so the calls must come in that order. Group names it does not
 * recognise add nothing.
 */
package com.dordero.android.ibackup.activity.util;

import android.Manifest;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

public abstract class CheckPermissionsFragmentActivity extends AppCompatActivity {

    /**
     * Holds the permissions found missing by the last checkPermissions call. It is public and
     * changeable, and each new check clears it.
     */
    public ArrayList<String> list = new ArrayList<>();

    /**
     * Adds each permission in a named group that is not yet granted. The contains checks stop a
     * group listed twice, such as {"SMS", "SMS"}, from adding READ_SMS twice.
     */
    public void checkPermissions(String[] required_Permissions, boolean PhoneOnly) {
        list.clear();
        for (String permission : required_Permissions) {
            switch (permission) {
                case "CALENDAR":
                    if ((checkSelfPermission(Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) && (!list.contains(Manifest.permission.READ_CALENDAR))) {
                        list.add(Manifest.permission.READ_CALENDAR);
                    }
                    if ((checkSelfPermission(Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) && (!list.contains(Manifest.permission.WRITE_CALENDAR)))
                        list.add(Manifest.permission.WRITE_CALENDAR);

                    break;
                case "CONTACTS":
                    if ((checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) && (!list.contains(Manifest.permission.READ_CONTACTS)))
                        list.add(Manifest.permission.READ_CONTACTS);
                    if ((checkSelfPermission(Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED) && (!list.contains(Manifest.permission.WRITE_CONTACTS)))
                        list.add(Manifest.permission.WRITE_CONTACTS);

                    break;
                case "PHONE":
                    // With PhoneOnly set, only phone state is checked. Otherwise the two call log
                    // permissions are checked as well.
                    if (PhoneOnly) {
                        if ((checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) && (!list.contains(Manifest.permission.READ_PHONE_STATE)))
                            list.add(Manifest.permission.READ_PHONE_STATE);
                    } else {
                        if ((checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) && (!list.contains(Manifest.permission.READ_PHONE_STATE)))
                            list.add(Manifest.permission.READ_PHONE_STATE);
                        if ((checkSelfPermission(Manifest.permission.WRITE_CALL_LOG) != PackageManager.PERMISSION_GRANTED) && (!list.contains(Manifest.permission.WRITE_CALL_LOG)))
                            list.add(Manifest.permission.WRITE_CALL_LOG);
                        if ((checkSelfPermission(Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) && (!list.contains(Manifest.permission.READ_CALL_LOG)))
                            list.add(Manifest.permission.READ_CALL_LOG);
                    }
                    break;
                case "SMS":
                    if ((checkSelfPermission(Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) && (!list.contains(Manifest.permission.READ_SMS)))
                        list.add(Manifest.permission.READ_SMS);
                    break;
                case "STORAGE":
                    if ((checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) && (!list.contains(Manifest.permission.READ_EXTERNAL_STORAGE)))
                        list.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                    if ((checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) && (!list.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)))
                        list.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    break;
            }
        }
    }

    /**
     * Returns null, not an empty array, when nothing is missing, so callers must test for null
     * before requesting. Otherwise it returns a new array in the order the permissions were found.
     */
    public String[] getRequiredPermissions() {
        String[] array = new String[list.size()];
        if (list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                array[i] = list.get(i);
            }
            return array;
        }
        return null;
    }
}
