/*
 * Holds a file's name, path and id, plus a sync flag and a capture date that both default to "0".
 * The constructors chain, each one adding one field. Equality and hashing use only id, name and
 * path, so two entries that differ only in the sync flag or capture date count as the same.
 */
package com.dordero.android.ibackup.activity.util;

public class FileInfo {
	public String filename;
	public String filepath;
	public String fileID;
	public String is_fromSync = "0";
	public String capturedate = "0";
	public FileInfo(String fname,String fpath,String fID){
		this.filename = fname;
		this.filepath =  fpath;
		this.fileID = fID;
	}
	
	public FileInfo(String fname,String fpath,String fID,String isSync){
		this(fname,fpath,fID);
		this.is_fromSync = isSync;
	}
	
	public FileInfo(String fname,String fpath,String fID,String isSync, String cdate){
		this(fname,fpath,fID,isSync);
		this.capturedate = cdate;
	}
	
	
	@Override
	public boolean equals(Object o) {
		  FileInfo inv = (FileInfo)o;
		 return inv.fileID.equals(fileID)
				 && inv.filename.equals(filename) && inv.filepath.equals(filepath);
	}

	@Override
	public int hashCode() {
		// Uses 0 for a null field and combines the three fields with multiplier 31, in the same
		// fields that equals compares.
		int result = fileID == null ? 0 : fileID.hashCode();
		result = 31 * result + (filename == null ? 0 : filename.hashCode());
		result = 31 * result + (filepath == null ? 0 : filepath.hashCode());
		return result;
	}

	
	

}
