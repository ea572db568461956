/*
 * Holds one email entry of a contact: data row id, address, type and custom label, all null until
 * set. The fields are public and also reachable through getters and setters.
 */
package com.dordero.android.ibackup.activity.phone;

import java.io.Serializable;

public class EmailDetails implements Serializable {
	public EmailDetails() {
	}
	public String emailDataID=null,email=null,emailType=null,customLabel=null;
	public String getEmailDataID() {
		return emailDataID;
	}
	public void setEmailDataID(String emailDataID) {
		this.emailDataID = emailDataID;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}		
	public String getEmailType() {
		return emailType;
	}
	public void setEmailType(String emailType) {
		this.emailType = emailType;
	}
	public String getCustomLabel() {
		return customLabel;
	}
	public void setCustomLabel(String customLabel) {
		this.customLabel = customLabel;
	}
	/**
	 * Returns false for a null address or one that is blank after trimming, such as three spaces.
	 */
	public boolean isValidEmailDetail(){
		if(getEmail()==null || getEmail().trim().equals(""))
			return false;
		return true;
	}
}
