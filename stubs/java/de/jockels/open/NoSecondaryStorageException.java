package de.jockels.open;

/**
 * Stand-in for the open-source Environment2 helper's exception (the library is served by no registry):
 * thrown when the device has no secondary (removable) storage.
 */
public class NoSecondaryStorageException extends Exception {

	public NoSecondaryStorageException() {
		super("No secondary external storage");
	}
}
