/*
 * Holds one postal address as plain String fields for Java serialization. Callers fill it through
 * the setters and read it back through the getters. No method checks or transforms a value, so
 * each getter returns exactly what its setter last stored, or null if it was never set.
 */
package com.dordero.android.ibackup.activity.phone;

import java.io.Serializable;

/**
 * One postal address of a contact as the contact backup writes it: the Data row id, the
 * StructuredPostal columns and the type code ("0" custom ... "3" other) with its custom label.
 */
public class AddressDetails implements Serializable {
	/**
	 * Every field starts as null, so a reader must treat null as absent for any part of the
	 * address, the row id included.
	 */
	private String addressDataID=null;
	private String city=null;
	private String country=null;
	private String formattedaddress=null;
	private String neighbourhood=null;
	private String pobox=null;
	private String postcode=null;
	private String region=null;
	private String street=null;
	/**
	 * The type code is stored as a String, not a number, so tests against a code such as "0" need
	 * equals.
	 */
	private String type=null;
	/**
	 * Kept separately from type, and setType never clears it.
	 */
	private String customlabel=null;
	public String getAddressDataID() {
		return addressDataID;
	}
	public void setAddressDataID(String addressDataID) {
		this.addressDataID = addressDataID;
	}
	public String getCity() {
		return city;
	}
	public void setCity(String city) {
		this.city = city;
	}
	public String getCountry() {
		return country;
	}
	public void setCountry(String country) {
		this.country = country;
	}
	public String getFormattedaddress() {
		return formattedaddress;
	}
	public void setFormattedaddress(String formattedaddress) {
		this.formattedaddress = formattedaddress;
	}
	public String getNeighbourhood() {
		return neighbourhood;
	}
	public void setNeighbourhood(String neighbourhood) {
		this.neighbourhood = neighbourhood;
	}
	public String getPobox() {
		return pobox;
	}
	public void setPobox(String pobox) {
		this.pobox = pobox;
	}
	public String getPostcode() {
		return postcode;
	}
	public void setPostcode(String postcode) {
		this.postcode = postcode;
	}
	public String getRegion() {
		return region;
	}
	public void setRegion(String region) {
		this.region = region;
	}
	public String getStreet() {
		return street;
	}
	public void setStreet(String street) {
		this.street = street;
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
