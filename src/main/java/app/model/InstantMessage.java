package app.model;

import java.io.Serializable;

/**
 * Fields start as "" rather than null, so the getters return "" until a setter stores something
 * else. displayName has no accessors.
 */
public class InstantMessage implements Serializable{

	public String service = "";
	public String username = "";
	public String displayName = "";
	public String label = "";
	
	/**
	 * @return the service
	 */
	public String getService() {
		return service;
	}	
	/**
	 * @return the label
	 */
	public String getLabel() {
		return label;
	}
	/**
	 * @return the username
	 */
	public String getUsername() {
		return username;
	}

	/**
	 * @param service
	 *            the service to set
	 */
	public void setService(String service) {
		this.service = service;
	}
	
	/**
	 * @param label
	 *            the label to set
	 */
	public void setLabel(String label) {
		this.label = label;
	}
	/**
	 * @param username
	 *            the username to set
	 */
	public void setUsername(String username) {
		this.username = username;
	}

}
