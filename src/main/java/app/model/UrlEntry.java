package app.model;

import java.io.Serializable;

/**
 * Serializable URL record. All fields start null.
 */
public class UrlEntry implements Serializable {

	public String label = null;
	public String url = null;
	public String type = null;
	/**
	 * @return the type
	 */
	public String getType() {
		return type;
	}

	/**
	 * @return the url
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * @return the label
	 */
	public String getLabel() {
		return label;
	}

	/**
	 * Only url decides, and a whitespace-only url counts as missing. Contact.hasContent checks
	 * URLs after emails and groups.
	 */
	public boolean hasUrl() {
		return (getUrl() != null && !getUrl().trim().equals(""));
	}

	/**
	 * @param type
	 *            the type to set
	 */
	public void setType(String type) {
		this.type = type;
	}
	/**
	 * @param url
	 *            the url to set
	 */
	public void setUrl(String url) {
		this.url = url;
	}
	/**
	 * @param label
	 *            the label to set
	 */
	public void setLabel(String label) {
		this.label = label;
	}

}
