/*
 * Checked exception that carries a message and the failure that caused it.
 */
package app.verification;

public class EncryptionException extends Exception {

    public EncryptionException(String message, Throwable cause) {
        super(message, cause);
    }
}
