package de.jockels.open;

/** Stand-in for the Environment2 library's exception (de.jockels.open): the device has no secondary storage. */
public class NoSecondaryStorageException extends Exception {

    public NoSecondaryStorageException() {
        super("no secondary external storage");
    }
}
