package de.jockels.open;

import android.os.Environment;

import java.io.File;

/**
 * Stand-in for the open-source Environment2 helper (secondary, removable storage; served by no registry).
 * The secondary storage is the first path of the SECONDARY_STORAGE environment variable that exists as a
 * directory, as the platform sets it on devices with an SD card slot.
 */
public class Environment2 {

	private static File secondary;

	/** Looks for the secondary storage again (after a card was inserted or removed). */
	public static void updateDevices() {
		secondary = null;
		String paths = System.getenv("SECONDARY_STORAGE");
		if (paths != null) {
			for (String path : paths.split(":")) {
				File dir = new File(path);
				if (!path.isEmpty() && dir.isDirectory()) {
					secondary = dir;
					break;
				}
			}
		}
	}

	public static File getSecondaryExternalStorageDirectory() throws NoSecondaryStorageException {
		if (secondary == null) {
			updateDevices();
		}
		if (secondary == null) {
			throw new NoSecondaryStorageException();
		}
		return secondary;
	}

	/** The storage state of the secondary storage (Environment.MEDIA_MOUNTED, ...). */
	public static String getSecondaryExternalStorageState() throws NoSecondaryStorageException {
		return Environment.getExternalStorageState(getSecondaryExternalStorageDirectory());
	}
}
