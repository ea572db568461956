package app.backup;

/**
 * Holds the result of an operation
 */
public class OperationResult {
    /**
     * If the operation was successful
     */
    public boolean success;
    /**
     * Result message of the operation.
     */
    public String  message;
}
