/*
 * Holds a count paired with a label as a mutable pair of boxed values; the constructor goes
 * through both setters, so either value may be null.
 */
package app.backup.count;

public class CountedLabel {

    private Integer count;
    private String label;

    public CountedLabel(Integer count, String label){
        setCount(count);
        setLabel(label);
    }

    public Integer getCount() {
        return count;
    }

    public String getLabel() {
        return label;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    public void setLabel(String label) {
        this.label = label;
    }

}
