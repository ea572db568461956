/*
 * Plain holder for a server file's name, path, id and sync flag, with equality based on the first
 * three.
 */
package com.dordero.android.ibackup.activity.util;

/**
 * Holds the name, path and id of a file on the server.
 */

public class OtherFileInfo {
	public String filename;
	public String filepath;
	public String fileID;
	public String is_fromSync;
	
	@Override
	public boolean equals(Object obj) {
		OtherFileInfo fi=(OtherFileInfo)obj;
		
		// is_fromSync is left out, so two entries that differ only in that flag are equal.
		if(fi.fileID.equals(this.fileID) && fi.filename.equals(this.filename) && fi.filepath.equals(this.filepath))
			return true;
		else
			return false;
	}
	
	public OtherFileInfo(String filename,String filepath,String fileID,String is_fromSync) {
		this.filename=filename;
		this.filepath=filepath;
		this.fileID=fileID;
		this.is_fromSync=is_fromSync;
	}
}
