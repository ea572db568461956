/*
 * Static helpers that check, explain and request the app's permissions. Each has* check passes a
 * single PermissionType to the shared StoragePermissions instance. After a denial,
 * showOpenSettingsDialog names the category derived from the request code and sends the user to
 * either all-files access settings or the app settings page. requestAllFilesAccess asks for
 * storage access through the system settings screen on API 30 and above, and through a runtime
 * permission request below that.
 */
package app.permission;

import com.dordero.android.ibackup.activity.util.IBackupApplication;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dordero.android.ibackup.activity.R;

import app.backup.Utility;

import app.permission2.PermissionGroups;
import app.permission2.StoragePermissions;
import category.PermissionType;

public class PermissionHelper {

    /**
     * Each has* method below is a one-line delegation, and StoragePermissions.hasCategories
     * decides what counts as granted for the given type.
     */
    public static boolean hasCalendarPermission(Context context) {
        return StoragePermissions.INSTANCE.hasCategories(context, PermissionType.CALENDAR);
    }

    public static boolean hasCallLogPermission(Context context) {
        return StoragePermissions.INSTANCE.hasCategories(context, PermissionType.CALL_LOGS);
    }

    public static boolean hasContactsPermission(Context context) {
        return StoragePermissions.INSTANCE.hasCategories(context, PermissionType.CONTACTS);
    }

    public static boolean hasStoragePermission(Context context) {
        // Storage is checked against MANAGE_STORAGE, the same type whose permission list
        // requestAllFilesAccess requests below API 30.
        return StoragePermissions.INSTANCE.hasCategories(context, PermissionType.MANAGE_STORAGE);
    }
        public static boolean hasNotificationPermission(Context context) {
        return StoragePermissions.INSTANCE.hasCategories(context, PermissionType.NOTIFICATIONS);
    }
    public static boolean hasSmsPermission(Context context) {
        return StoragePermissions.INSTANCE.hasCategories(context, PermissionType.SMS);
    }

    /**
     * Opens the all-files access settings screen for this app; if that fails,
     * opens the general all-files access settings screen.
     */
    public static void openAllFilesAccessSettings(Context context) {
        // The package URI uses the application's package name, not the passed context's.
        // FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start the screen.
        try {
            Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setData(Uri.parse(String.format("package:%s", IBackupApplication.getInstance().getPackageName())));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    public static void showOpenSettingsDialog(Activity activity, int requestCode, boolean finishActivity) {
        final Dialog dialog = new Dialog(activity);
        dialog.setContentView(R.layout.permission_open_settings_dialog);

        TextView textView = dialog.findViewById(R.id.textView);
        String message = activity.getResources().getString(R.string.permission_deny_rationale);

        // Codes 0 to 3 each name one category, and 4 to 7 all read as Storage; any other code
        // shows the rationale with no suffix. For example, code 3 yields the rationale text
        // followed by " CallLogs".
        switch (requestCode) {
            case 0:
                message += " " + "Contacts";
                break;
            case 1:
                message += " " + "Calendar";
                break;
            case 2:
                message += " " + "Sms";
                break;
            case 3:
                message += " " + "CallLogs";
                break;
            case 4:
            case 5:
            case 6:
            case 7:
                message += " " + "Storage";
                break;
        }

        textView.setText(message);

        Button OpenSettingsButton = dialog.findViewById(R.id.button);
        OpenSettingsButton.setText(R.string.open_settings);
        OpenSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before leaving, so it is not still showing when the user
                // comes back.
                dialog.dismiss();
                // finishActivity only selects the destination here: when it is set on API 30 or
                // later the user gets all-files access, otherwise the app settings page; this
                // listener itself never finishes the activity.
                if (finishActivity && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // The application context has no task of its own, which is why
                    // openAllFilesAccessSettings adds FLAG_ACTIVITY_NEW_TASK.
                    PermissionHelper.openAllFilesAccessSettings(activity.getApplicationContext());
                } else {
                    Utility.openAppSettings(activity);
                }
            }
        });

        dialog.show();
    }

    /**
     * The outcome returns to the activity with requestCode, through onActivityResult on API 30 and
     * above and through onRequestPermissionsResult below.
     */
    public static void requestAllFilesAccess(Activity activity, int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setData(Uri.parse(String.format("package:%s", IBackupApplication.getInstance().getPackageName())));
                activity.startActivityForResult(intent, requestCode);
            } catch (Exception e) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                activity.startActivityForResult(intent, requestCode);
            }
        } else {
            // The all-files access screens exist only from API 30, so older versions request the
            // runtime permissions that PermissionGroups lists for MANAGE_STORAGE.
            androidx.core.app.ActivityCompat.requestPermissions(
                    activity,
                    PermissionGroups.INSTANCE.getPermissions(PermissionType.MANAGE_STORAGE),
                    requestCode);
        }
    }
}
