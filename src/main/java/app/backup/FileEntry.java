/*
 * Holds the fields of one listing entry; equals and hashCode use only name and id, so entries that
 * differ only in date, size, type, folder or label compare equal.
 */
package app.backup;

public class FileEntry {
	public String label;
	public String name;
	public String id;
	public String date;
	public String size;
	public String type;
	public String folder="";
	
	public FileEntry(String id, String name,String date, String size, String type,String folder) {
		this.name=name;
		this.id=id;
		this.date=date;
		this.size=size;
		this.type=type;
		this.folder=folder;
	}
	
	@Override
	public boolean equals(Object value) {
		if (!(value instanceof FileEntry)) return false;
		FileEntry entry=(FileEntry)value;
		return entry.name.equals(name) && entry.id.equals(id);
	}

	@Override
	public int hashCode() {
		return java.util.Objects.hash(name, id);
	}
}
