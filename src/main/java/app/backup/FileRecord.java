package app.backup;

public class FileRecord {

	public String fileName;

	public String version;

	public String referenceFolder;

	public String checksum;

	/*
	 * records are equal when reference folder, file name and version match
	 */
	@Override
	public boolean equals(Object o) {

		// Casts without a type check, so a non-FileRecord argument throws ClassCastException.
		// checksum is not compared.
		FileRecord record = (FileRecord) o;
		if (record.referenceFolder.equals(referenceFolder) && record.fileName.equals(fileName)
				&& record.version.equals(version)) {
			return true;
		}
		return false;

	}
}
