package category;

/**
 * The permission categories the app asks for. PermissionGroups maps each one to the Android
 * permissions it needs on the running build.
 */
public enum PermissionType {
    MEDIA,
    PHOTOS,
    VIDEOS,
    MUSIC,
    MANAGE_STORAGE,
    CONTACTS,
    CALENDAR,
    CALL_LOGS,
    SMS,
    SCHEDULE,
    MEDIA_LOCATION,
    NOTIFICATIONS,
    IGNORE_BATTERY_OPTIMIZATION
}
