package app.model;

import java.io.Serializable;

/**
 * Serializable name/value entry. All fields start null.
 */
public class LabeledEntry implements Serializable {

	public String group = null;
	public String name = null;
	public String label = null;
	/**
	 * The exporter parses this with Integer.parseInt, so null or non-numeric text makes
	 * exportContacts return false. The exporter sends label and name but not value.
	 */
	public String typeCode = null;
	public String value = null;
	
	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}
	/**
	 * @return the group
	 */
	public String getGroup() {
		return group;
	}
	/**
	 * @return the value
	 */
	public String getValue() {
		return value;
	}
	/**
	 * @return the label
	 */
	public String getLabel() {
		return label;
	}

	/**
	 * @return the typeCode
	 */
	public String getTypeCode() {
		return typeCode;
	}
	
	/**
	 * Non-null and not all whitespace. Contact.hasContent treats a contact as having content when
	 * any entry passes this check.
	 */
	public boolean hasValue(){
		return (getValue() != null && !getValue().trim().equals(""));
	}
	
	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @param group
	 *            the group to set
	 */
	public void setGroup(String group) {
		this.group = group;
	}

	/**
	 * @param value
	 *            the value to set
	 */
	public void setValue(String value) {
		this.value = value;
	}
	/**
	 * @param label
	 *            the label to set
	 */
	public void setLabel(String label) {
		this.label = label;
	}
	/**
	 * @param typeCode the typeCode to set
	 */
	public void setTypeCode(String typeCode) {
		this.typeCode = typeCode;
	}
	
}
