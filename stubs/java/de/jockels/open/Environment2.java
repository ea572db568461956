package de.jockels.open;

import android.os.Environment;

import java.io.File;

/**
 * Stand-in for the Environment2 helper library (de.jockels.open), which no package registry serves: finds the
 * secondary external storage (a removable SD card) beside Environment's primary one. The device's secondary storage
 * paths come from the SECONDARY_STORAGE environment variable (colon-separated), the first existing folder wins.
 * Only the members the app calls.
 */
public class Environment2 {

    private static File secondary;

    /** Looks for the secondary storage again (after a card was put in or taken out). */
    public static void updateDevices() {
        secondary = null;
        String paths = System.getenv("SECONDARY_STORAGE");
        if (paths == null) return;
        for (String path : paths.split(":")) {
            File dir = new File(path);
            if (!path.isEmpty() && dir.isDirectory()) {
                secondary = dir;
                return;
            }
        }
    }

    public static boolean isSecondaryExternalStorageAvailable() {
        if (secondary == null) updateDevices();
        return secondary != null && secondary.canRead();
    }

    public static File getSecondaryExternalStorageDirectory() throws NoSecondaryStorageException {
        if (secondary == null) updateDevices();
        if (secondary == null) throw new NoSecondaryStorageException();
        return secondary;
    }

    /** A public folder (e.g. Environment.DIRECTORY_DOWNLOADS) on the secondary storage. */
    public static File getPublicDirectory(String type) throws NoSecondaryStorageException {
        return new File(getSecondaryExternalStorageDirectory(), type);
    }

    /** The state of the secondary storage, as Environment names it (e.g. "mounted"). */
    public static String getSecondaryExternalStorageState() throws NoSecondaryStorageException {
        return Environment.getExternalStorageState(getSecondaryExternalStorageDirectory());
    }
}
