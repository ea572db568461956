/*
 * Gives permission-aware activities a way to gather the runtime permissions they still lack and to
 * open the all-files-access settings screen. A subclass calls collectMissingPermissions with group
 * names, then getMissingPermissions to get the array to request. The list lives in a shared field,
 * so the two calls must happen in that order.
 */
package app.backup;

import android.content.Intent;
import android.net.Uri;

import app.permission.PermissionHelper;
import app.permission2.PermissionGroups;
import category.PermissionType;

import com.dordero.android.ibackup.activity.BaseActivity;

import java.util.ArrayList;
import java.util.Arrays;

public abstract class PermissionBaseActivity extends BaseActivity {

    public ArrayList<String> pendingPermissions = new ArrayList<>();

    /**
     * Rebuilds the list from scratch on each call. Only STORAGE, CONTACTS, CALENDAR, SMS and
     * CALL_LOGS are recognized; other names are ignored, and a group already granted adds nothing.
     * Passing the same name twice adds its permissions twice.
     */
    public void collectMissingPermissions(String[] what) {
        pendingPermissions.clear();
        for (String i : what) {
            switch (i) {
                case "STORAGE":
                    if (!PermissionHelper.hasStoragePermission(this)) {
                        // STORAGE maps to the MANAGE_STORAGE permission group.
                        pendingPermissions.addAll(Arrays.asList(PermissionGroups.INSTANCE.getPermissions(PermissionType.MANAGE_STORAGE)));
                    }
                    break;
                case "CONTACTS":
                    if (!PermissionHelper.hasContactsPermission(this)) {
                        pendingPermissions.addAll(Arrays.asList(PermissionGroups.INSTANCE.getPermissions(PermissionType.CONTACTS)));
                    }
                    break;
                case "CALENDAR":
                    if (!PermissionHelper.hasCalendarPermission(this)) {
                        pendingPermissions.addAll(Arrays.asList(PermissionGroups.INSTANCE.getPermissions(PermissionType.CALENDAR)));
                    }
                    break;
                case "SMS":
                    if (!PermissionHelper.hasSmsPermission(this)) {
                        pendingPermissions.addAll(Arrays.asList(PermissionGroups.INSTANCE.getPermissions(PermissionType.SMS)));
                    }
                    break;
                case "CALL_LOGS":
                    if (!PermissionHelper.hasCallLogPermission(this)) {
                        pendingPermissions.addAll(Arrays.asList(PermissionGroups.INSTANCE.getPermissions(PermissionType.CALL_LOGS)));
                    }
                    break;
            }
        }
    }

    /**
     * Copies the pending list into an array, or returns null rather than an empty array when
     * nothing is missing, so callers must check for null.
     */
    public String[] getMissingPermissions() {
        if (pendingPermissions.size() > 0) {
            String[] permissions = new String[pendingPermissions.size()];
            for (int i = 0; i < pendingPermissions.size(); i += 1) {
                permissions[i] = pendingPermissions.get(i);
            }
            return permissions;
        } else {
            return null;
        }
    }

    public boolean isManageStorageGranted() {
        return PermissionHelper.hasStoragePermission(this);
    }

    /**
     * Opens this app's own all-files-access page, addressed by a package: URI. If starting that
     * fails, it falls back to the general all-files-access settings list. Either way the result
     * comes back through onActivityResult with requestCode.
     */
    public void openAllFilesAccessSettings(int requestCode) {
        try {
            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
            intent.addCategory("android.intent.category.DEFAULT");
            intent.setData(Uri.parse(String.format("package:%s", new Object[]{getApplicationContext().getPackageName()})));
            startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            Intent intent = new Intent();
            intent.setAction(android.provider.Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
            startActivityForResult(intent, requestCode);
        }
    }
}
