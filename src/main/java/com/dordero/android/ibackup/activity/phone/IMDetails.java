/*
 * Holds one instant messaging entry of a contact: data row id, service, custom service name, type
 * and account id, all null until set.
 */
package com.dordero.android.ibackup.activity.phone;

import java.io.Serializable;

public class IMDetails implements Serializable {
	public String imDataID=null,customService=null,imService=null,imType=null,imID=null;
	public String getCustomService() {
		return customService;
	}
	public void setCustomService(String customService) {
		this.customService = customService;
	}
	public String getImDataID() {
		return imDataID;
	}
	public void setImDataID(String imDataID) {
		this.imDataID = imDataID;
	}
	public String getImService() {
		return imService;
	}
	public void setImService(String imService) {
		this.imService = imService;
	}
	public String getImType() {
		return imType;
	}
	public void setImType(String imType) {
		this.imType = imType;
	}
	public String getImID() {
		return imID;
	}
	public void setImID(String imID) {
		this.imID = imID;
	}
	/**
	 * Validity depends only on the account id: null or whitespace-only makes the entry invalid,
	 * whatever the service fields hold.
	 */
	public boolean isValidIMDDetail(){
		if(getImID()==null || getImID().trim().equals(""))
			return false;
		return true;
	}
}
