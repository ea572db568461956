/*
 * Holds one organization's values as plain strings with matching getters and setters that do no
 * validation or conversion, so any value, including null or empty, is stored and returned
 * unchanged; with only String fields and Serializable, an instance can travel whole through Java
 * serialization.
 */
package com.dordero.android.ibackup.activity.phone;

import java.io.Serializable;

/**
 * One organization of a contact as the contact backup writes it: the Data row id, the
 * Organization columns and the type code with its custom label.
 */
public class OrganizationDetails implements Serializable {
	/**
	 * Every field starts as null, so callers must read null as a value that was never set.
	 */
	private String orgDataID=null;
	private String company=null;
	private String department=null;
	private String jobdesc=null;
	private String location=null;
	private String phoneticname=null;
	private String symbol=null;
	private String title=null;
	/**
	 * The type code is kept as text and not parsed into a number, so callers compare or convert it
	 * themselves.
	 */
	private String type=null;
	private String customlabel=null;
	public String getOrgDataID() {
		return orgDataID;
	}
	public void setOrgDataID(String orgDataID) {
		this.orgDataID = orgDataID;
	}
	public String getCompany() {
		return company;
	}
	public void setCompany(String company) {
		this.company = company;
	}
	public String getDepartment() {
		return department;
	}
	public void setDepartment(String department) {
		this.department = department;
	}
	public String getJobdesc() {
		return jobdesc;
	}
	public void setJobdesc(String jobdesc) {
		this.jobdesc = jobdesc;
	}
	public String getLocation() {
		return location;
	}
	public void setLocation(String location) {
		this.location = location;
	}
	public String getPhoneticname() {
		return phoneticname;
	}
	public void setPhoneticname(String phoneticname) {
		this.phoneticname = phoneticname;
	}
	public String getSymbol() {
		return symbol;
	}
	public void setSymbol(String symbol) {
		this.symbol = symbol;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getCustomlabel() {
		return customlabel;
	}
	public void setCustomlabel(String customlabel) {
		this.customlabel = customlabel;
	}
}
