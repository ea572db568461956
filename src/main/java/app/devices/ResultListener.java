/*
 * Receives the status string produced by a device-list request.
 */
package app.devices;

public interface ResultListener {
    public void onResult(String result);
}
