/*
 * Callbacks for a task starting, reporting each item, and finishing.
 */
package app.backup;

public interface ProgressListener {
    public void onItem(String operation, String item_name, String item_value, String completed_percent, String failure);

    public void onTaskStarted();

    public void onTaskFinished();

}
