/*
 * Holds an immutable label and returns it unchanged from toString, so the object prints as that
 * label.
 */
package app.dispatch;

public final class LabelHolder {
    private final String label;

    public LabelHolder(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return this.label;
    }
}
