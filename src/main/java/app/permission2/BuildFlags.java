package app.permission2;

import android.os.Build;

/**
 * Which permission features the running Android version has. PermissionGroups picks its lists
 * from these; FileUploadWorkManager passes the data-sync foreground type only where isEnabled.
 */
public final class BuildFlags {
    public static final BuildFlags INSTANCE = new BuildFlags();

    private BuildFlags() {
    }

    /** MANAGE_EXTERNAL_STORAGE and the all-files access screen: API 30. */
    public final boolean supportsAllFilesAccess() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    /** READ_MEDIA_IMAGES/VIDEO/AUDIO and POST_NOTIFICATIONS: API 33. */
    public final boolean supportsGranularPermissions() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }

    /** SCHEDULE_EXACT_ALARM: API 31. */
    public final boolean supportsExactAlarmPermission() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }

    /** REQUEST_IGNORE_BATTERY_OPTIMIZATIONS: API 23. */
    public final boolean supportsBatteryOptimizationRequest() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /** ACCESS_MEDIA_LOCATION: API 29. */
    public final boolean supportsMediaLocation() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    /** Foreground service types (FOREGROUND_SERVICE_TYPE_DATA_SYNC): API 29. */
    public final boolean isEnabled() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }
}
