package com.dordero.android.ibackup.activity.phone;

import java.io.Serializable;

/**
 * One website of a contact as the contact backup writes it: the Data row id, the URL and the
 * type code.
 */
public class WebsiteDetails implements Serializable {
	private String websiteDataID=null;
	private String website=null;
	private String type=null;
	public String getWebsiteDataID() {
		return websiteDataID;
	}
	public void setWebsiteDataID(String websiteDataID) {
		this.websiteDataID = websiteDataID;
	}
	public String getWebsite() {
		return website;
	}
	public void setWebsite(String website) {
		this.website = website;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
}
