package app.model;

import java.io.Serializable;

/**
 * Serializable email record. All fields start null.
 */
public class EmailEntry implements Serializable{

	public String label = null;
	public String address = null;
	/**
	 * The exporter passes this value to Integer.parseInt, so it must hold a decimal integer there
	 * or exportContacts returns false.
	 */
	public String displayLabel = null;
	public String comment = null;
	/**
	 * @return the comment
	 */
	public String getComment() {
		return comment;
	}
	/**
	 * @return the address
	 */
	public String getAddress() {
		return address;
	}
	/**
	 * @return the label
	 */
	public String getLabel() {
		return label;
	}
	/**
	 * @return the displayLabel
	 */
	public String getDisplayLabel() {
		return displayLabel;
	}
	
	/**
	 * Only the address decides. A whitespace-only address counts as missing, and label,
	 * displayLabel and comment are ignored.
	 */
	public boolean hasAddress(){
		return (getAddress() != null && !getAddress().trim().equals(""));
	}
	/**
	 * @param comment the comment to set
	 */
	public void setComment(String comment) {
		this.comment = comment;
	}
	/**
	 * @param address the address to set
	 */
	public void setAddress(String address) {
		this.address = address;
	}
	/**
	 * @param label the label to set
	 */
	public void setLabel(String label) {
		this.label = label;
	}
	/**
	 * @param displayLabel the displayLabel to set
	 */
	public void setDisplayLabel(String displayLabel) {
		this.displayLabel = displayLabel;
	}
}
