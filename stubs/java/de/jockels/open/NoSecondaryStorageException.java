package de.jockels.open;

/**
 * Stand-in for the exception of the Environment2 helper library (de.jockels.open), which no package
 * registry serves: thrown when the device has no secondary (removable) storage.
 */
public class NoSecondaryStorageException extends Exception {

	public NoSecondaryStorageException() {
		super("no secondary storage");
	}
}
