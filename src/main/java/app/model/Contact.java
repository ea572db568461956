/*
 * Holds one contact as a Serializable bean: name parts, note, photo and account data, plus lists
 * of phone numbers, emails, addresses, organizations, messaging handles, labeled entries, URLs,
 * custom fields and groups. Besides plain accessors, getFullName assembles a name from the parts,
 * and hasContent checks whether any list holds a usable value. getKey gives a string key taken
 * from the object's hash. List fields start as null and are stored and returned by reference.
 */
package app.model;

import java.io.Serializable;
import java.util.ArrayList;

public class Contact implements Serializable {

	public boolean favorite = false;

	public String nickname = null;
	public String note = null;
	public String birthday = null;
	public String displayName = null;
	public String familyName = null;
	public String givenName = null;
	public String middleName = null;
	public String photoUri = null;
	public String accountType = null;
	public String rawContactId = null;
	public String namePrefix = null;
	public String nameSuffix = null;
	public String extraData = null;

	/**
	 * Each list stays null until its setter is called; code reading these must treat null and
	 * empty alike, as hasContent does.
	 */
	public ArrayList<PhoneNumber> phoneNumbers = null;
	public ArrayList<EmailEntry> emailAddresses = null;
	public ArrayList<PostalAddress> addresses = null;
	public ArrayList<OrganizationInfo> organizations = null;
	public ArrayList<InstantMessage> instantMessages = null;
	public ArrayList<LabeledEntry> labeledEntries = null;
	public ArrayList<UrlEntry> urls = null;
	public ArrayList<CustomField> customFields = null;
	/**
	 * Each group is a String array; hasContent counts any non-null, non-empty array as content,
	 * whatever its elements hold.
	 */
	public ArrayList<String[]> groups = null;

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}

	public void setEmailAddresses(ArrayList<EmailEntry> emailAddresses) {
		this.emailAddresses = emailAddresses;
	}

	public void setFamilyName(String familyName) {
		this.familyName = familyName;
	}

	public void setGivenName(String givenName) {
		this.givenName = givenName;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public void setLabeledEntries(ArrayList<LabeledEntry> labeledEntries) {
		this.labeledEntries = labeledEntries;
	}

	public void setMiddleName(String middleName) {
		this.middleName = middleName;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public void setCustomFields(ArrayList<CustomField> customFields) {
		this.customFields = customFields;
	}

	public void setGroups(ArrayList<String[]> groups) {
		this.groups = groups;
	}

	public void setOrganizations(ArrayList<OrganizationInfo> organizations) {
		this.organizations = organizations;
	}

	public void setPhoneNumbers(ArrayList<PhoneNumber> phoneNumbers) {
		this.phoneNumbers = phoneNumbers;
	}

	public void setPhotoUri(String photoUri) {
		this.photoUri = photoUri;
	}

	public void setAccountType(String accountType) {
		this.accountType = accountType;
	}

	public void setRawContactId(String rawContactId) {
		this.rawContactId = rawContactId;
	}

	public void setInstantMessages(ArrayList<InstantMessage> instantMessages) {
		this.instantMessages = instantMessages;
	}

	public void setNamePrefix(String namePrefix) {
		this.namePrefix = namePrefix;
	}

	public void setNameSuffix(String nameSuffix) {
		this.nameSuffix = nameSuffix;
	}

	public void setUrls(ArrayList<UrlEntry> urls) {
		this.urls = urls;
	}

	public ArrayList<PostalAddress> getAddresses() {
		return addresses;
	}

	public String getNote() {
		return note;
	}

	/**
	 * displayName wins whenever it is non-null, even if blank. Otherwise the non-null given,
	 * middle and family names are joined with single spaces, for example given "Ann", middle null,
	 * family "Lee" gives "Ann Lee". If all four are null the result is null, and prefix and suffix
	 * are never used.
	 */
	public String getFullName() {
		String fullName = displayName;

		if (fullName == null) {
			fullName = (givenName != null) ? givenName : null;
			if (middleName != null)
				fullName = (fullName == null) ? middleName : fullName + " " + middleName;
			if (familyName != null)
				fullName = (fullName == null) ? familyName : fullName + " " + familyName;
		}

		return fullName;
	}

	public ArrayList<EmailEntry> getEmailAddresses() {
		return emailAddresses;
	}

	public String getFamilyName() {
		return familyName;
	}

	public String getGivenName() {
		return givenName;
	}

	public String getNickname() {
		return nickname;
	}

	public ArrayList<LabeledEntry> getLabeledEntries() {
		return labeledEntries;
	}

	public String getMiddleName() {
		return middleName;
	}

	/**
	 * Contact declares no hashCode, so this is Object's identity-based hash as a decimal string.
	 * Two contacts with identical fields normally get different keys, and the key is not kept
	 * across serialization.
	 */
	public String getKey() {
		return hashCode() + "";
	}

	public String getBirthday() {
		return birthday;
	}

	public ArrayList<CustomField> getCustomFields() {
		return customFields;
	}

	public ArrayList<String[]> getGroups() {
		return groups;
	}

	public ArrayList<OrganizationInfo> getOrganizations() {
		return organizations;
	}

	public ArrayList<PhoneNumber> getPhoneNumbers() {
		return phoneNumbers;
	}

	public String getPhotoUri() {
		return photoUri;
	}

	public String getAccountType() {
		return accountType;
	}

	public String getRawContactId() {
		return rawContactId;
	}

	public ArrayList<InstantMessage> getInstantMessages() {
		return instantMessages;
	}

	public String getNamePrefix() {
		return namePrefix;
	}

	public String getNameSuffix() {
		return nameSuffix;
	}

	public ArrayList<UrlEntry> getUrls() {
		return urls;
	}

	public boolean isFavorite() {
		return favorite;
	}

	/**
	 * Checks the lists in a fixed order: phones, emails, groups, URLs, organizations, addresses,
	 * labeled entries. It returns true at the first list holding an entry with a non-blank value.
	 * A null or empty list is skipped. List elements must be non-null, since the check method is
	 * called on each one directly. With nothing found it returns false.
	 */
	public boolean hasContent() {

		boolean hasContent = false;
		ArrayList<PhoneNumber> phoneNumbers = getPhoneNumbers();
		if (phoneNumbers != null && phoneNumbers.size() > 0) {
			for (PhoneNumber phoneNumber : phoneNumbers) {
				if (phoneNumber.hasNumber()) {
					hasContent = true;
					break;
				}
			}
		}

		if (hasContent)
			return true;

		ArrayList<EmailEntry> emailAddresses = getEmailAddresses();
		if (emailAddresses != null && emailAddresses.size() > 0) {
			for (EmailEntry emailEntry : emailAddresses) {
				if (emailEntry.hasAddress()) {
					hasContent = true;
					break;
				}
			}
		}

		if (hasContent)
			return true;

		ArrayList<String[]> groups = getGroups();
		if (groups != null && groups.size() > 0) {

			for (String group[] : groups) {
				if (group != null && group.length != 0) {
					hasContent = true;
					break;
				}
			}
		}

		if (hasContent)
			return true;

		ArrayList<UrlEntry> urls = getUrls();
		if (urls != null && urls.size() > 0) {
			for (UrlEntry urlEntry : urls) {
				if (urlEntry.hasUrl()) {
					hasContent = true;
					break;
				}
			}
		}

		if (hasContent)
			return true;

		ArrayList<OrganizationInfo> organizations = getOrganizations();
		if (organizations != null && organizations.size() > 0) {
			for (OrganizationInfo organizationInfo : organizations) {
				if (organizationInfo.hasCompany()) {
					hasContent = true;
					break;
				}
			}
		}

		if (hasContent)
			return true;

		// Unlike the earlier loops, these two loops do not break on a match, but the result is the
		// same because hasContent is never reset to false.
		ArrayList<PostalAddress> addresses = getAddresses();
		if (addresses != null && addresses.size() > 0) {
			for (PostalAddress postalAddress : addresses) {
				if (postalAddress.hasFormattedAddress()) {
					hasContent = true;
				}
			}

		}

		if (hasContent)
			return true;

		ArrayList<LabeledEntry> labeledEntries = getLabeledEntries();
		if (labeledEntries != null && labeledEntries.size() > 0) {
			for (LabeledEntry labeledEntry : labeledEntries) {
				if (labeledEntry.hasValue()) {
					hasContent = true;
				}
			}

		}

		if (hasContent)
			return true;

		return hasContent;
	}

	public void setAddresses(ArrayList<PostalAddress> addresses) {
		this.addresses = addresses;
	}

	public void setNote(String note) {
		this.note = note;
	}

}
