/*
 * Declares a single no-argument refresh callback for implementers.
 */
package app.backup;

public interface Refreshable {
    void refresh();
}
