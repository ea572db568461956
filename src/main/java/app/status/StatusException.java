/*
 * Turns a Play services Status into a checked exception whose message is "code: text", with empty
 * text when the status has none.
 */
package app.status;

import com.google.android.gms.common.api.Status;

public class StatusException extends Exception {

    @Deprecated
    protected final Status status;

    public StatusException(Status status) {
        super(status.getStatusCode() + ": " + (status.getStatusMessage() != null ? status.getStatusMessage() : ""));
        this.status = status;
    }

}
