/*
 * Holds one phone number entry of a contact, keeping data row id, number, type and custom label
 * private behind getters and setters.
 */
package com.dordero.android.ibackup.activity.phone;

import java.io.Serializable;

public class PhoneDetails implements Serializable {
	private String phoneDataID=null,phone=null,phoneType=null,customLabel=null;
	public String getPhoneDataID() {
		return phoneDataID;
	}
	public void setPhoneDataID(String phoneDataID) {
		this.phoneDataID = phoneDataID;
	}
	public String getPhone() {
		return phone;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}		
	public String getPhoneType() {
		return phoneType;
	}
	public void setPhoneType(String phoneType) {
		this.phoneType = phoneType;
	}
	public String getCustomLabel() {
		return customLabel;
	}
	public void setCustomLabel(String customLabel) {
		this.customLabel = customLabel;
	}
	/**
	 * An entry counts only if the number has a non-whitespace character; for null or "  " this
	 * returns false.
	 */
	public boolean isValidPhoneDetail(){
		if(getPhone()==null || getPhone().trim().equals(""))
			return false;
		return true;
	}
}
