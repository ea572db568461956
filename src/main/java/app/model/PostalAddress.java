package app.model;

import java.io.Serializable;

/**
 * Serializable value holder for one postal address. Every field is public, starts null and is
 * never validated, so callers may fill any subset.
 */
public class PostalAddress implements Serializable
{
  public String addressType = null;
  /**
   * The exporter builds its address text from the separate parts below, and no setter keeps this
   * field in step with those parts.
   */
  public String formattedAddress = null;
  public String street = null;
  public String city = null;
  public String region = null;
  public String postalCode = null;
  public String country = null;
  public String extendedAddress = null;
  public String poBox = null;
  public String neighborhood = null;
  public String label = null;
  
  /**
   * @return the addressType
   */
  public String getAddressType()
  {
    return addressType;
  }
  
  
  /**
   * @return the street
   */
  public String getStreet()
  {
    return street;
  }
  
  
  /**
   * @return the city
   */
  public String getCity()
  {
    return city;
  }
  
  
  /**
   * @return the label
   */
  public String getLabel()
  {
    return label;
  }
  
  
  /**
   * @return the region
   */
  public String getRegion()
  {
    return region;
  }
  
  
  /**
   * @return the postalCode
   */
  public String getPostalCode()
  {
    return postalCode;
  }
  
  
  /**
   * @return the country
   */
  public String getCountry()
  {
    return country;
  }
  
  
  /**
   * @return the extendedAddress
   */
  public String getExtendedAddress()
  {
    return extendedAddress;
  }
  
  
  /**
   * @return the poBox
   */
  public String getPoBox()
  {
    return poBox;
  }
  
  
  /**
   * @return the neighborhood
   */
  public String getNeighborhood()
  {
    return neighborhood;
  }
  
  /**
   * @return the formattedAddress
   */
  public String getFormattedAddress()
  {
    return formattedAddress;
  }
  
  /**
   * True only when the formatted address has at least one non-whitespace character; null, "" and "
   * " all count as absent. Contact.hasContent uses this to decide whether an address alone gives a
   * contact content.
   */
  public boolean hasFormattedAddress(){
	  return (getFormattedAddress() != null && !getFormattedAddress().trim().equals(""));
  }

  
  /**
   * @param addressType the addressType to set
   */
  public void setAddressType(String addressType)
  {
    this.addressType = addressType;
  }
  
  
  /**
   * @param street the street to set
   */
  public void setStreet(String street)
  {
    this.street = street;
  }
  
  
  /**
   * @param city the city to set
   */
  public void setCity(String city)
  {
    this.city = city;
  }
  
  
  /**
   * @param label the label to set
   */
  public void setLabel(String label)
  {
    this.label = label;
  }
  
  
  /**
   * @param region the region to set
   */
  public void setRegion(String region)
  {
    this.region = region;
  }
  
  
  /**
   * @param postalCode the postalCode to set
   */
  public void setPostalCode(String postalCode)
  {
    this.postalCode = postalCode;
  }
  
  
  /**
   * @param country the country to set
   */
  public void setCountry(String country)
  {
    this.country = country;
  }
  
  
  /**
   * @param extendedAddress the extendedAddress to set
   */
  public void setExtendedAddress(String extendedAddress)
  {
    this.extendedAddress = extendedAddress;
  }
  
  
  /**
   * @param poBox the poBox to set
   */
  public void setPoBox(String poBox)
  {
    this.poBox = poBox;
  }
  
  
  /**
   * @param neighborhood the neighborhood to set
   */
  public void setNeighborhood(String neighborhood)
  {
    this.neighborhood = neighborhood;
  }
  
  
  
  /**
   * @param formattedAddress the formattedAddress to set
   */
  public void setFormattedAddress(String formattedAddress)
  {
    this.formattedAddress = formattedAddress;
  }
  
}
