package app.model;

import java.io.Serializable;

/**
 * Unlike the other entry types, these fields are private and reached only through the accessors.
 */
public class PhoneNumber implements Serializable {

	private String extension = null;
	private String number = null;
	/**
	 * The exporter parses this as an integer to pick the vCard phone type. Null or non-numeric
	 * text makes exportContacts return false.
	 */
	private String typeCode = null;
	private String label = null;

	/**
	 * @return the label
	 */
	public String getLabel() {
		return label;
	}

	/**
	 * @return the number
	 */
	public String getNumber() {
		return number;
	}

	/**
	 * A whitespace-only number counts as missing. Contact.hasContent checks phone numbers first.
	 */
	public boolean hasNumber() {
		return (getNumber() != null && !getNumber().trim().equals(""));
	}

	/**
	 * @return the extension
	 */
	public String getExtension() {
		return extension;
	}

	/**
	 * @return the typeCode
	 */
	public String getTypeCode() {
		return typeCode;
	}

	/**
	 * @param label
	 *            the label to set
	 */
	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * @param number
	 *            the number to set
	 */
	public void setNumber(String number) {
		this.number = number;
	}

	/**
	 * @param extension
	 *            the extension to set
	 */
	public void setExtension(String extension) {
		this.extension = extension;
	}

	/**
	 * @param typeCode
	 *            the typeCode to set
	 */
	public void setTypeCode(String typeCode) {
		this.typeCode = typeCode;
	}

}
