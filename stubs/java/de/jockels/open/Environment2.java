package de.jockels.open;

import android.os.Environment;

import java.io.File;

/**
 * Stand-in for the Environment2 helper library (de.jockels.open), which no package registry serves:
 * the secondary (removable) storage beside Environment's primary one. As the library does, it takes
 * the card's mount point from the SECONDARY_STORAGE variable (the first of its paths) and asks the
 * file system whether it is there; a device without one has no secondary storage.
 */
public class Environment2 {

	private static File secondary;

	/** Looks for the card again (it may have been inserted or removed). */
	public static void updateDevices() {
		secondary = null;
		String paths = System.getenv("SECONDARY_STORAGE");
		if (paths != null && !paths.trim().isEmpty()) {
			File card = new File(paths.split(":")[0].trim());
			if (card.isDirectory()) {
				secondary = card;
			}
		}
	}

	public static boolean isSecondaryExternalStorageAvailable() {
		if (secondary == null) {
			updateDevices();
		}
		return secondary != null && secondary.canRead();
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

	/** Environment.MEDIA_MOUNTED, MEDIA_MOUNTED_READ_ONLY or MEDIA_REMOVED, as for the primary storage. */
	public static String getSecondaryExternalStorageState() throws NoSecondaryStorageException {
		File card = getSecondaryExternalStorageDirectory();
		if (!card.canRead()) {
			return Environment.MEDIA_REMOVED;
		}
		return card.canWrite() ? Environment.MEDIA_MOUNTED : Environment.MEDIA_MOUNTED_READ_ONLY;
	}
}
