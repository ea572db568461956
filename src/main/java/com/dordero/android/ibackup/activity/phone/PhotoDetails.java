/*
 * Holds a contact photo reference as data row id, file path, URI and name. Its fields start as
 * empty strings rather than null.
 */
package com.dordero.android.ibackup.activity.phone;

import java.io.Serializable;

public class PhotoDetails implements Serializable {
	public String photoDataID="",path="",photoURI="",name="";

	public String getPhotoDataID() {
		return photoDataID;
	}

	public void setPhotoDataID(String photoDataID) {
		this.photoDataID = photoDataID;
	}

	public String getPhotoPath() {
		return path;
	}

	public void setPhotoPath(String path) {
		this.path = path;
	}

	public String getPhotoName() {
		return name;
	}

	public void setPhotoName(String name) {
		this.name = name;
	}

}
