/*
 * Answers whether the app currently holds permissions, given as one string, a list, or
 * PermissionType categories whose strings come from PermissionGroups. Ordinary permissions are
 * checked with ContextCompat.checkSelfPermission. MANAGE_EXTERNAL_STORAGE is judged by
 * Environment.isExternalStorageManager instead, since it is a special access and not a runtime
 * grant. A media category counts as held whenever all-files access is held.
 */
package app.permission2;

import kotlin.jvm.internal.Intrinsics;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;

import category.PermissionType;

public final class StoragePermissions {
    public static final StoragePermissions INSTANCE = new StoragePermissions();

    private StoragePermissions() {
    }

    private boolean hasAllFilesAccess(Context context) {
        // On builds without all-files support, MANAGE_STORAGE resolves to the media group, so this
        // then checks those permissions instead.
        return hasAllPermissions(context, PermissionGroups.INSTANCE.getPermissions(PermissionType.MANAGE_STORAGE));
    }

    private boolean isGranted(Context context, String permission) {
        // 0 is PackageManager.PERMISSION_GRANTED.
        return androidx.core.content.ContextCompat.checkSelfPermission(context, permission) == 0;
    }

    @SuppressLint("NewApi")
    private boolean checkAllFilesAccess(String permission) {
        return Intrinsics.areEqual(permission, "android.permission.MANAGE_EXTERNAL_STORAGE")
                && Environment.isExternalStorageManager();
    }

    private boolean isManageStoragePermission(String permission) {
        return Intrinsics.areEqual(permission, "android.permission.MANAGE_EXTERNAL_STORAGE");
    }

    public final boolean hasAllPermissions(Context context, String[] permissions) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(permissions, "permissions");
        // Stops at the first missing permission; an empty array counts as all held.
        for (String permission : permissions) {
            if (!INSTANCE.hasPermission(context, permission)) {
                return false;
            }
        }
        return true;
    }

    public final boolean hasPermission(Context context, String permission) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(permission, "permission");
        return isManageStoragePermission(permission) ? checkAllFilesAccess(permission) : isGranted(context, permission);
    }

    public final boolean hasCategories(Context context, PermissionType... category) {
        boolean hasAllPermissions;
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(category, "category");
        // Every category must pass, and no categories at all returns true.
        for (PermissionType c : category) {
            // All-files access also covers every media category.
            if (isMediaCategory(c) && hasAllFilesAccess(context)) {
                hasAllPermissions = true;
            } else {
                hasAllPermissions = hasAllPermissions(context, PermissionGroups.INSTANCE.getPermissions(c));
            }
            if (!hasAllPermissions) {
                return false;
            }
        }
        return true;
    }

    public final boolean isMediaCategory(PermissionType category) {
        Intrinsics.checkNotNullParameter(category, "category");
        return category == PermissionType.MEDIA || category == PermissionType.PHOTOS || category == PermissionType.VIDEOS || category == PermissionType.MUSIC;
    }
}
