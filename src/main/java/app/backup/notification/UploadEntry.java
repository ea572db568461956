/*
 * Plain holder pairing a number with a source path, set by the constructor or setters; the boxed
 * Integer number may be null, unlike an int.
 */
package app.backup.notification;

public class UploadEntry {
	private Integer number;
    private String sourcePath;

    public UploadEntry(Integer number, String sourcePath)
    {
        setNumber(number);
        setSourcePath(sourcePath);
    }

    public Integer getNumber()
    {
        return number;
    }

    public String getSourcePath()
    {
        return sourcePath;
    }

    public void setNumber(Integer number)
    {
        this.number = number;
    }

    public void setSourcePath(String sourcePath)
    {
        this.sourcePath = sourcePath;
    }
}
