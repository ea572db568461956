/*
 * Maps each PermissionType category to the Android permission strings the app must hold for it.
 * Strings are chosen by BuildFlags checks on every call. getPermissions concatenates the groups
 * for several categories in argument order and keeps duplicates; only the media group removes
 * repeats. Photos, videos and audio ask for the granular media permission when that is supported
 * and the legacy read permission otherwise, and they add the legacy write permission unless
 * all-files access is supported. Groups gated by a single flag return an empty array when the flag
 * is false.
 */
package app.permission2;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;

import kotlin.NoWhenBranchMatchedException;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;

import category.PermissionType;

public final class PermissionGroups {
    public static final PermissionGroups INSTANCE = new PermissionGroups();

    private PermissionGroups() {
    }

    private final String[] scheduleExactAlarmPermissions() {
        // Starting from an empty array means an unsupported build yields no permissions rather
        // than null.
        String[] strArr = new String[0];
        return BuildFlags.INSTANCE.supportsExactAlarmPermission()
                ? ArraysKt.plus(strArr, "android.permission.SCHEDULE_EXACT_ALARM")
                : strArr;
    }

    private final String[] audioPermissions() {
        ArrayList<String> audioPermissions = new ArrayList<>();
        // On a build with neither granular permissions nor all-files access, this yields
        // READ_EXTERNAL_STORAGE followed by WRITE_EXTERNAL_STORAGE.
        audioPermissions.add(BuildFlags.INSTANCE.supportsGranularPermissions()
                ? "android.permission.READ_MEDIA_AUDIO"
                : "android.permission.READ_EXTERNAL_STORAGE");
        if (!BuildFlags.INSTANCE.supportsAllFilesAccess()) {
            audioPermissions.add("android.permission.WRITE_EXTERNAL_STORAGE");
        }
        return audioPermissions.toArray(new String[0]);
    }

    private final String[] calendarPermissions() {
        return new String[]{
                "android.permission.READ_CALENDAR",
                "android.permission.WRITE_CALENDAR"
        };
    }

    private final String[] callLogPermissions() {
        return new String[]{
                "android.permission.READ_CALL_LOG",
                "android.permission.WRITE_CALL_LOG"
        };
    }

    private final String[] contactsPermissions() {
        return new String[]{
                "android.permission.READ_CONTACTS",
                "android.permission.WRITE_CONTACTS"
        };
    }

    private final String[] batteryOptimizationPermissions() {
        String[] strArr = new String[0];
        return BuildFlags.INSTANCE.supportsBatteryOptimizationRequest()
                ? ArraysKt.plus(strArr, "android.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS")
                : strArr;
    }

    private final String[] photoPermissions() {
        ArrayList<String> photoPermissions = new ArrayList<>();
        photoPermissions.add(BuildFlags.INSTANCE.supportsGranularPermissions()
                ? "android.permission.READ_MEDIA_IMAGES"
                : "android.permission.READ_EXTERNAL_STORAGE");
        if (!BuildFlags.INSTANCE.supportsAllFilesAccess()) {
            photoPermissions.add("android.permission.WRITE_EXTERNAL_STORAGE");
        }
        return photoPermissions.toArray(new String[0]);
    }

    private final String[] manageStoragePermissions() {
        return new String[]{
                "android.permission.MANAGE_EXTERNAL_STORAGE"
        };
    }

    private final String[] mediaLocationPermissions() {
        // Empty when media location is unsupported, so checking that category then succeeds
        // trivially.
        return BuildFlags.INSTANCE.supportsMediaLocation()
                ? new String[]{"android.permission.ACCESS_MEDIA_LOCATION"}
                : new String[0];
    }

    private final String[] mediaPermissions() {
        // A set, so the shared storage permissions appear only once.
        Collection<String> mediaPermissions = new LinkedHashSet<>();
        CollectionsKt.addAll(mediaPermissions, photoPermissions());
        CollectionsKt.addAll(mediaPermissions, videoPermissions());
        CollectionsKt.addAll(mediaPermissions, audioPermissions());
        // With granular permissions on and all-files access off, the order is READ_MEDIA_IMAGES,
        // WRITE_EXTERNAL_STORAGE, READ_MEDIA_VIDEO, READ_MEDIA_AUDIO. With both flags off, the six
        // legacy entries collapse to two.
        return mediaPermissions.toArray(new String[0]);
    }

    private final String[] notificationPermissions() {
        String[] strArr = new String[0];
        // Notification permission is gated by the same flag as granular media permissions.
        return BuildFlags.INSTANCE.supportsGranularPermissions()
                ? ArraysKt.plus(strArr, "android.permission.POST_NOTIFICATIONS")
                : strArr;
    }

    private final String[] permissionsFor(PermissionType category) {
        // MANAGE_STORAGE is routed through storagePermissions, which can return the whole media
        // group instead of the manage permission.
        switch (category) {
            case MEDIA:
                return mediaPermissions();
            case PHOTOS:
                return photoPermissions();
            case VIDEOS:
                return videoPermissions();
            case MUSIC:
                return audioPermissions();
            case MANAGE_STORAGE:
                return storagePermissions();
            case CONTACTS:
                return contactsPermissions();
            case CALENDAR:
                return calendarPermissions();
            case CALL_LOGS:
                return callLogPermissions();
            case SMS:
                return smsPermissions();
            case SCHEDULE:
                return scheduleExactAlarmPermissions();
            case MEDIA_LOCATION:
                return mediaLocationPermissions();
            case NOTIFICATIONS:
                return notificationPermissions();
            case IGNORE_BATTERY_OPTIMIZATION:
                return batteryOptimizationPermissions();
            default:
                // Reached only for an enum constant that has no case above.
                throw new NoWhenBranchMatchedException();
        }
    }

    private final String[] smsPermissions() {
        return new String[]{
                "android.permission.READ_SMS"
        };
    }

    private final String[] storagePermissions() {
        // If all-files access is supported, the answer is MANAGE_EXTERNAL_STORAGE alone; otherwise
        // it falls back to the combined media permissions.
        return BuildFlags.INSTANCE.supportsAllFilesAccess()
                ? manageStoragePermissions()
                : mediaPermissions();
    }

    private final String[] videoPermissions() {
        ArrayList<String> videoPermissions = new ArrayList<>();
        videoPermissions.add(BuildFlags.INSTANCE.supportsGranularPermissions()
                ? "android.permission.READ_MEDIA_VIDEO"
                : "android.permission.READ_EXTERNAL_STORAGE");
        if (!BuildFlags.INSTANCE.supportsAllFilesAccess()) {
            videoPermissions.add("android.permission.WRITE_EXTERNAL_STORAGE");
        }
        return videoPermissions.toArray(new String[0]);
    }

    public final String[] getPermissions(PermissionType... category) {
        // A null varargs array throws here, while an empty one yields an empty result.
        Intrinsics.checkNotNullParameter(category, "category");
        // Duplicates are kept: PHOTOS plus VIDEOS on a legacy build list READ_EXTERNAL_STORAGE
        // twice.
        Collection flattened = new ArrayList();
        for (PermissionType item : category) {
            CollectionsKt.addAll(flattened, INSTANCE.permissionsFor(item));
        }
        return (String[]) flattened.toArray(new String[0]);
    }
}
