package app.model;

import java.io.Serializable;

/**
 * Serializable organization record. All fields start null and are never checked.
 */
public class OrganizationInfo implements Serializable {

	public String company = null;
	/**
	 * The exporter sends ticker alongside a note built from company, title, department, job
	 * description, location and phonetic name. phoneticCompany and costCenter are not exported.
	 */
	public String ticker = null;
	public String department = null;
	public String jobDescription = null;
	public String location = null;
	public String phoneticName = null;
	public String phoneticCompany = null;
	public String title = null;
	/**
	 * The exporter passes division to Integer.parseInt, so it must hold a decimal integer there or
	 * exportContacts returns false.
	 */
	public String division = null;
	public String costCenter = null;
	
	
	
	/**
	 * @return the company
	 */
	public String getCompany() {
		return company;
	}
	/**
	 * @return the ticker
	 */
	public String getTicker() {
		return ticker;
	}
	/**
	 * @return the department
	 */
	public String getDepartment() {
		return department;
	}
	/**
	 * @return the jobDescription
	 */
	public String getJobDescription() {
		return jobDescription;
	}
	/**
	 * @return the location
	 */
	public String getLocation() {
		return location;
	}
	/**
	 * @return the costCenter
	 */
	public String getCostCenter() {
		return costCenter;
	}
	
	/**
	 * @return the phoneticName
	 */
	public String getPhoneticName() {
		return phoneticName;
	}
	/**
	 * @return the phoneticCompany
	 */
	public String getPhoneticCompany() {
		return phoneticCompany;
	}
	/**
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}
	/**
	 * @return the division
	 */
	public String getDivision() {
		return division;
	}
	
	/**
	 * Only company decides. A title or department alone does not give a contact content, and a
	 * whitespace-only company counts as missing.
	 */
	public boolean hasCompany(){
		return (getCompany() != null && !getCompany().trim().equals(""));
	}
	
	/**
	 * @param company the company to set
	 */
	public void setCompany(String company) {
		this.company = company;
	}
	/**
	 * @param ticker the ticker to set
	 */
	public void setTicker(String ticker) {
		this.ticker = ticker;
	}
	/**
	 * @param department the department to set
	 */
	public void setDepartment(String department) {
		this.department = department;
	}
	/**
	 * @param jobDescription the jobDescription to set
	 */
	public void setJobDescription(String jobDescription) {
		this.jobDescription = jobDescription;
	}
	/**
	 * @param location the location to set
	 */
	public void setLocation(String location) {
		this.location = location;
	}
	/**
	 * @param costCenter the costCenter to set
	 */
	public void setCostCenter(String costCenter) {
		this.costCenter = costCenter;
	}
	
	/**
	 * @param phoneticName the phoneticName to set
	 */
	public void setPhoneticName(String phoneticName) {
		this.phoneticName = phoneticName;
	}
	/**
	 * @param phoneticCompany the phoneticCompany to set
	 */
	public void setPhoneticCompany(String phoneticCompany) {
		this.phoneticCompany = phoneticCompany;
	}
	/**
	 * @param title the title to set
	 */
	public void setTitle(String title) {
		this.title = title;
	}
	/**
	 * @param division the division to set
	 */
	public void setDivision(String division) {
		this.division = division;
	}
	
}
