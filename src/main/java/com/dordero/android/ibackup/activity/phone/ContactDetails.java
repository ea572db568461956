/*
 * Holds one raw contact in a serializable form: string ids, name parts and one list per kind of
 * data row, plus a duplicate flag. The public fields and the getters and setters reach the same
 * state, so callers may use either. isValidContact decides whether the contact holds anything to
 * back up. It checks the name fields first, then phone, email and IM entries by their own validity
 * tests, and then whether any other list is non-empty.
 */
package com.dordero.android.ibackup.activity.phone;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One raw contact as the contact backup collects it from ContactsContract before writing
 * contacts.xml: ids, name parts, a duplicate flag and one list per kind of Data row (a note is
 * {Data row id, text}).
 */
public class ContactDetails implements Serializable {
	private String id=null;
	private String contactID=null;
	public String displayName=null;
	private String nameDataID=null;
	public String familyName=null;
	public String givenName=null;
	public String middleName=null;
	public String prefix=null;
	public String suffix=null;
	private String phoneticFamilyName=null;
	private String phoneticGivenName=null;
	private String phoneticMiddleName=null;
	/**
	 * Each list below starts as null, not as an empty list, so every reader must test for null, as
	 * isValidContact does.
	 */
	public ArrayList<PhoneDetails> phones=null;
	public ArrayList<EmailDetails> emails=null;
	public ArrayList<IMDetails> im=null;
	public ArrayList<NicknameDetails> nicks=null;
	public ArrayList<String[]> note=null;
	public ArrayList<OrganizationDetails> organization=null;
	public ArrayList<AddressDetails> address=null;
	public ArrayList<WebsiteDetails> website=null;
	public ArrayList<PhotoDetails> photo=null;
	/**
	 * Defaults to false and is changed only through setDuplicate. isValidContact does not read it.
	 */
	private boolean duplicate=false;
	public String getID() {
		return id;
	}
	public void setID(String id) {
		this.id = id;
	}
	public String getContactID() {
		return contactID;
	}
	public void setContactID(String contactID) {
		this.contactID = contactID;
	}
	public String getDisplayName() {
		return displayName;
	}
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	public String getNameDataID() {
		return nameDataID;
	}
	public void setNameDataID(String nameDataID) {
		this.nameDataID = nameDataID;
	}
	public String getFamilyName() {
		return familyName;
	}
	public void setFamilyName(String familyName) {
		this.familyName = familyName;
	}
	public String getGivenName() {
		return givenName;
	}
	public void setGivenName(String givenName) {
		this.givenName = givenName;
	}
	public String getMiddleName() {
		return middleName;
	}
	public void setMiddleName(String middleName) {
		this.middleName = middleName;
	}
	public String getPrefix() {
		return prefix;
	}
	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}
	public String getSuffix() {
		return suffix;
	}
	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}
	public String getPhoneticFamilyName() {
		return phoneticFamilyName;
	}
	public void setPhoneticFamilyName(String phoneticFamilyName) {
		this.phoneticFamilyName = phoneticFamilyName;
	}
	public String getPhoneticGivenName() {
		return phoneticGivenName;
	}
	public void setPhoneticGivenName(String phoneticGivenName) {
		this.phoneticGivenName = phoneticGivenName;
	}
	public String getPhoneticMiddleName() {
		return phoneticMiddleName;
	}
	public void setPhoneticMiddleName(String phoneticMiddleName) {
		this.phoneticMiddleName = phoneticMiddleName;
	}
	public ArrayList<PhoneDetails> getPhones() {
		return phones;
	}
	public void setPhones(ArrayList<PhoneDetails> phones) {
		this.phones = phones;
	}
	public ArrayList<EmailDetails> getEmails() {
		return emails;
	}
	public void setEmails(ArrayList<EmailDetails> emails) {
		this.emails = emails;
	}
	public ArrayList<IMDetails> getIm() {
		return im;
	}
	public void setIm(ArrayList<IMDetails> im) {
		this.im = im;
	}
	public ArrayList<NicknameDetails> getNicks() {
		return nicks;
	}
	public void setNicks(ArrayList<NicknameDetails> nicks) {
		this.nicks = nicks;
	}
	public ArrayList<String[]> getNote() {
		return note;
	}
	public void setNote(ArrayList<String[]> note) {
		this.note = note;
	}
	public ArrayList<OrganizationDetails> getOrganization() {
		return organization;
	}
	public void setOrganization(ArrayList<OrganizationDetails> organization) {
		this.organization = organization;
	}
	public ArrayList<AddressDetails> getAddress() {
		return address;
	}
	public void setAddress(ArrayList<AddressDetails> address) {
		this.address = address;
	}
	public ArrayList<WebsiteDetails> getWebsite() {
		return website;
	}
	public void setWebsite(ArrayList<WebsiteDetails> website) {
		this.website = website;
	}
	public ArrayList<PhotoDetails> getPhoto() {
		return photo;
	}
	public void setPhoto(ArrayList<PhotoDetails> photo) {
		this.photo = photo;
	}
	public boolean isDuplicate() {
		return duplicate;
	}
	public void setDuplicate(boolean duplicate) {
		this.duplicate = duplicate;
	}
	/**
	 * Valid when it holds something to back up: a name part with text, a valid phone, email or IM
	 * entry, or any nickname, note, organization, address, website or photo.
	 */
	public boolean isValidContact(){
		// Phonetic names, prefix and suffix are not checked here. So a contact whose only value is
		// a prefix such as "Dr." is not valid. A name made only of spaces also does not count,
		// because it is trimmed first.
		for (String name : new String[] { displayName, givenName, familyName, middleName }) {
			if (name != null && !name.trim().equals(""))
				return true;
		}
		// A null list is skipped. Each entry must pass its own validity test, so a list that holds
		// only invalid phones does not make the contact valid on its own.
		if (phones != null)
			for (PhoneDetails phone : phones)
				if (phone.isValidPhoneDetail())
					return true;
		if (emails != null)
			for (EmailDetails email : emails)
				if (email.isValidEmailDetail())
					return true;
		if (im != null)
			for (IMDetails imDetails : im)
				if (imDetails.isValidIMDDetail())
					return true;
		// For the remaining kinds only the size matters, and null and empty are treated alike. A
		// single entry makes the contact valid whatever it holds, for example one nickname.
		return (nicks != null && nicks.size() > 0) || (note != null && note.size() > 0)
				|| (organization != null && organization.size() > 0) || (address != null && address.size() > 0)
				|| (website != null && website.size() > 0) || (photo != null && photo.size() > 0);
	}
}
