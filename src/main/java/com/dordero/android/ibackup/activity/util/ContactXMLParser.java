package com.dordero.android.ibackup.activity.util;

import android.content.Context;
import android.util.Log;

import com.dordero.android.ibackup.activity.phone.AddressDetails;
import com.dordero.android.ibackup.activity.phone.ContactDetails;
import com.dordero.android.ibackup.activity.phone.EmailDetails;
import com.dordero.android.ibackup.activity.phone.IMDetails;
import com.dordero.android.ibackup.activity.phone.NicknameDetails;
import com.dordero.android.ibackup.activity.phone.OrganizationDetails;
import com.dordero.android.ibackup.activity.phone.ParcelList;
import com.dordero.android.ibackup.activity.phone.PhoneDetails;
import com.dordero.android.ibackup.activity.phone.PhotoDetails;
import com.dordero.android.ibackup.activity.phone.WebsiteDetails;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ContactXMLParser extends DefaultHandler {
	ArrayList<ContactDetails> contacts;
	ArrayList<EmailDetails> emails;
	ArrayList<PhoneDetails> phones;
	ArrayList<NicknameDetails> nicknames;
	ArrayList<AddressDetails> addresses;
	ArrayList<OrganizationDetails> organizations;
	ArrayList<IMDetails> ims;
	ArrayList<WebsiteDetails> websites;
	ArrayList<PhotoDetails> photos;
	ArrayList<String[]> notes;
	ContactDetails contact;
	EmailDetails email;
	PhoneDetails phone;
	NicknameDetails nickname;
	AddressDetails address;
	PhotoDetails photo;

	OrganizationDetails organization;
	IMDetails im;
	WebsiteDetails website;
	StringBuilder tempVal;
	String[] data;

	OrganizationDetails ipOrganization = null;

	private boolean restore;

	private Context mContext;

	public ContactXMLParser(Context cxt, boolean restore) {
		tempVal = new StringBuilder();
		mContext = cxt;
		this.restore = restore;
	}

	public void parseDocument(File xmldoc) {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		try {
			SAXParser parser = factory.newSAXParser();
			parser.parse(xmldoc, this);
		} catch (SAXException se) {
			se.printStackTrace();
		} catch (ParserConfigurationException pce) {
			pce.printStackTrace();
		} catch (IOException ie) {
			ie.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void parseDocument(String fileName) {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		try {
			SAXParser parser = factory.newSAXParser();

			FileInputStream fis = new FileInputStream(fileName);
			InputSource inputSource = new InputSource(fis);
			inputSource.setEncoding("UTF-8");

			parser.parse(inputSource, this);

		} catch (SAXException se) {
			se.printStackTrace();
		} catch (ParserConfigurationException pce) {
			pce.printStackTrace();
		} catch (IOException ie) {
			ie.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// External entities are never loaded; they resolve to empty content
	public InputSource resolveEntity(String publicId, String systemId)
			throws IOException, SAXException {
		return new InputSource(new StringReader(""));
	}

	// Event Handlers
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {

		// Tags are handled by local name

		if (localName.equalsIgnoreCase("contactr")) {
			emails = new ArrayList<EmailDetails>();
			phones = new ArrayList<PhoneDetails>();
			nicknames = new ArrayList<NicknameDetails>();
			addresses = new ArrayList<AddressDetails>();
			organizations = new ArrayList<OrganizationDetails>();
			websites = new ArrayList<WebsiteDetails>();
			ims = new ArrayList<IMDetails>();
			notes = new ArrayList<String[]>();
			photos = new ArrayList<PhotoDetails>();

			if (contacts == null) {
				contacts = new ArrayList<ContactDetails>();
			}
			ipOrganization = null;
			contact = new ContactDetails();

		} else if (localName.equalsIgnoreCase("displyname")) {
			if (attributes.getValue("id") != null) {
				contact.setNameDataID(attributes.getValue("id"));
			}
		} else if (localName.equalsIgnoreCase("emailhome")
				|| localName.equalsIgnoreCase("emailcustom")
				|| localName.equalsIgnoreCase("emailmobile")
				|| localName.equalsIgnoreCase("emailother")
				|| localName.equalsIgnoreCase("emailwork")) {

			email = new EmailDetails();
			if (attributes.getValue("id") != null) {
				email.setEmailDataID(attributes.getValue("id"));
			}

		} else if (localName.equalsIgnoreCase("phoneassistant")
				|| localName.equalsIgnoreCase("phonecallback")
				|| localName.equalsIgnoreCase("phonecar")
				|| localName.equalsIgnoreCase("phonecompanymain")
				|| localName.equalsIgnoreCase("phonecustom")
				|| localName.equalsIgnoreCase("phonehomefax")
				|| localName.equalsIgnoreCase("phoneworkfax")
				|| localName.equalsIgnoreCase("phone")
				|| localName.equalsIgnoreCase("phoneisdn")
				|| localName.equalsIgnoreCase("phonemail")
				|| localName.equalsIgnoreCase("phonemms")
				|| localName.equalsIgnoreCase("mobile")
				|| localName.equalsIgnoreCase("phoneotherfax")
				|| localName.equalsIgnoreCase("otherphone")
				|| localName.equalsIgnoreCase("phonepager")
				|| localName.equalsIgnoreCase("phoneradio")
				|| localName.equalsIgnoreCase("phonetelex")
				|| localName.equalsIgnoreCase("phonettd")
				|| localName.equalsIgnoreCase("phoneworkmobile")
				|| localName.equalsIgnoreCase("phoneworkpager")
				|| localName.equalsIgnoreCase("workphone")) {
			phone = new PhoneDetails();

			if (attributes.getValue("id") != null) {

				phone.setPhoneDataID(attributes.getValue("id"));
			}
		} else if (localName.equalsIgnoreCase("personnote")) {
			data = new String[2];
			if (attributes.getValue("id") != null) {
				data[0] = (attributes.getValue("id"));
			}

		} else if (localName.equalsIgnoreCase("instantmessager")) {
			im = new IMDetails();

			if (attributes.getValue("id") != null) {
				im.setImDataID(attributes.getValue("id"));
			}
		} else if (localName.equalsIgnoreCase("organization")) {
			organization = new OrganizationDetails();

			if (attributes.getValue("id") != null) {
				organization.setOrgDataID(attributes.getValue("id"));
			}
		} else if (localName.equalsIgnoreCase("addressr")) {
			address = new AddressDetails();
			if (attributes.getValue("id") != null) {
				address.setAddressDataID(attributes.getValue("id"));
			}
		} else if (localName.equalsIgnoreCase("blogurl")
				|| localName.equalsIgnoreCase("ftpurl")
				|| localName.equalsIgnoreCase("home url")
				|| localName.equalsIgnoreCase("home page url")
				|| localName.equalsIgnoreCase("other url")
				|| localName.equalsIgnoreCase("profileurl")
				|| localName.equalsIgnoreCase("work url")) {
			website = new WebsiteDetails();
			if (attributes.getValue("id") != null) {
				website.setWebsiteDataID(attributes.getValue("id"));
			}

		} else if (localName.equalsIgnoreCase("nickname")
				|| localName.equalsIgnoreCase("nicknameinitials")
				|| localName.equalsIgnoreCase("nicknamemaiden")
				|| localName.equalsIgnoreCase("nicknameother")
				|| localName.equalsIgnoreCase("nicknameshort")) {

			nickname = new NicknameDetails();
			if (attributes.getValue("id") != null) {
				nickname.setNickDataID(attributes.getValue("id"));
			}

		}

		else if (localName.equalsIgnoreCase("phoner")) {
			phone = new PhoneDetails();
			if (attributes.getValue("id") != null) {
				phone.setPhoneDataID(attributes.getValue("id"));
			}

		}

		else if (localName.equalsIgnoreCase("emailr")) {
			email = new EmailDetails();
			if (attributes.getValue("id") != null) {
				email.setEmailDataID(attributes.getValue("id"));
			}
		}

		else if (localName.equalsIgnoreCase("urlr")) {
			website = new WebsiteDetails();
			if (attributes.getValue("id") != null) {
				website.setWebsiteDataID(attributes.getValue("id"));
			}
		}

		else if (localName.equalsIgnoreCase("imageindex")) {
			photo = new PhotoDetails();
		}

		if (tempVal.length() > 0) {
			tempVal.delete(0, tempVal.length());
		}
	}

	public void characters(char[] ch, int start, int length)
			throws SAXException {
		tempVal.append(ch, start, length);
	}

	public void endElement(String uri, String localName, String qName)
			throws SAXException {

		try {

			if (localName.equalsIgnoreCase("contactr")) {

				if (emails.size() == 0) {
					emails = null;
				}

				if (phones.size() == 0) {
					phones = null;
				}

				if (nicknames.size() == 0) {
					nicknames = null;
				}

				if (ims.size() == 0) {
					ims = null;
				}

				if (organizations.size() == 0) {
					organizations = null;
				}

				if (addresses.size() == 0) {
					addresses = null;
				}

				if (websites.size() == 0) {
					websites = null;
				}

				if (notes.size() == 0) {
					notes = null;
				}
				if (photos.size() == 0) {
					photos = null;
				}

				contact.setEmails(emails);
				contact.setPhones(phones);
				contact.setNicks(nicknames);
				contact.setIm(ims);
				contact.setPhoto(photos);
				/*
				 * this may occur in case when ipOrganization xml tag occurse
				 * rather then tag organization in that case organization list
				 * is null so we have to create it;
				 */
				if (ipOrganization != null) {
					if (organizations == null) {
						organizations = new ArrayList<OrganizationDetails>();
					}

					organizations.add(ipOrganization);
					ipOrganization = null;
				}

				contact.setOrganization(organizations);
				contact.setAddress(addresses);
				contact.setWebsite(websites);
				contact.setNote(notes);

				// We have to check the contact for its existence if its already
				// on phone then we will not restore it else we will add the
				// contact in final list of contact

				try {
					if (restore) {
						if (!Utility.checkContactsForDuplicates(mContext,
								contact)) {
							this.contacts.add(contact);
						}
					} else {
						this.contacts.add(contact);
					}
				} catch (Exception e) {
					Log.e("",
							"-----------> exception in contact duplicate check: "
									+ e.getMessage());
				}

				contact = null;

			}
			else if (localName.equalsIgnoreCase("idstring")) {
				contact.setID(tempVal.toString());
				tempVal.delete(0, tempVal.length());
			}

			else if (localName.equalsIgnoreCase("displyname")) {
				contact.setDisplayName(tempVal.toString());
				tempVal.delete(0, tempVal.length());
			} else if (localName.equalsIgnoreCase("lname")) {
				contact.setFamilyName(tempVal.toString());
				tempVal.delete(0, tempVal.length());
			} else if (localName.equalsIgnoreCase("fname")) {
				contact.setGivenName(tempVal.toString());
				tempVal.delete(0, tempVal.length());
			} else if (localName.equalsIgnoreCase("mname")) {
				contact.setMiddleName(tempVal.toString());
				tempVal.delete(0, tempVal.length());
			} else if (localName.equalsIgnoreCase("phoneticlast")) {
				contact.setPhoneticFamilyName(tempVal.toString());
				tempVal.delete(0, tempVal.length());
			} else if (localName.equalsIgnoreCase("phoneticfirst")) {
				contact.setPhoneticGivenName(tempVal.toString());
				tempVal.delete(0, tempVal.length());
			} else if (localName
					.equalsIgnoreCase("phoneticmiddlename")) {
				contact.setPhoneticMiddleName(tempVal.toString());
				tempVal.delete(0, tempVal.length());
			} else if (localName.equalsIgnoreCase("prefixname")) {
				contact.setPrefix(tempVal.toString());
				tempVal.delete(0, tempVal.length());
			} else if (localName.equalsIgnoreCase("suffixname")) {
				contact.setSuffix(tempVal.toString());
				tempVal.delete(0, tempVal.length());
			}

			else if (localName.equalsIgnoreCase("emailhome")
					|| localName.equalsIgnoreCase("emailmobile")
					|| localName.equalsIgnoreCase("emailother")
					|| localName.equalsIgnoreCase("emailwork")
					|| localName.equalsIgnoreCase("emailcustom")) {

				if (localName.equalsIgnoreCase("emailhome")) {
					email.setEmailType("1");
				} else if (localName.equalsIgnoreCase("emailmobile")) {
					email.setEmailType("4");
				} else if (localName.equalsIgnoreCase("emailother")) {
					email.setEmailType("3");
				} else if (localName.equalsIgnoreCase("emailwork")) {
					email.setEmailType("2");
				}

				// custom label added (in case of custom)

				if (localName.equalsIgnoreCase("emailcustom")) {
					email.setEmailType("0");
					// check for custom values

					email.setEmail(tempVal.toString());

					String[] contents = tempVal.toString().split(
							"#######");
					if (contents.length == 2) {
						email.setCustomLabel(contents[0]);
						email.setEmail(contents[1]);
					}
				} else {
					email.setEmail(tempVal.toString());
				}

				tempVal.delete(0, tempVal.length());

				emails.add(email);
				email = null;
			}

			else if (localName.equalsIgnoreCase("phoneassistant")
					|| localName.equalsIgnoreCase("phonecallback")
					|| localName.equalsIgnoreCase("phonecar")
					|| localName.equalsIgnoreCase("phonecompanymain")
					|| localName.equalsIgnoreCase("phonecustom")
					|| localName.equalsIgnoreCase("phonehomefax")
					|| localName.equalsIgnoreCase("phoneworkfax")
					|| localName.equalsIgnoreCase("phone")
					|| localName.equalsIgnoreCase("phoneisdn")
					|| localName.equalsIgnoreCase("phonemail")
					|| localName.equalsIgnoreCase("phonemms")
					|| localName.equalsIgnoreCase("mobile")
					|| localName.equalsIgnoreCase("phoneotherfax")
					|| localName.equalsIgnoreCase("otherphone")
					|| localName.equalsIgnoreCase("phonepager")
					|| localName.equalsIgnoreCase("phoneradio")
					|| localName.equalsIgnoreCase("phonetelex")
					|| localName.equalsIgnoreCase("phonettd")
					|| localName.equalsIgnoreCase("phoneworkmobile")
					|| localName.equalsIgnoreCase("phoneworkpager")
					|| localName.equalsIgnoreCase("workphone")) {

				if (localName.equalsIgnoreCase("phonecallback")) {
					phone.setPhoneType("8");
				} else if (localName.equalsIgnoreCase("phonecar")) {
					phone.setPhoneType("9");
				} else if (localName
						.equalsIgnoreCase("phonecompanymain")) {
					phone.setPhoneType("10");
				} else if (localName.equalsIgnoreCase("phonehomefax")) {
					phone.setPhoneType("5");
				} else if (localName.equalsIgnoreCase("phoneworkfax")) {
					phone.setPhoneType("4");
				} else if (localName.equalsIgnoreCase("phone")) {
					phone.setPhoneType("1");
				} else if (localName.equalsIgnoreCase("phoneisdn")) {
					phone.setPhoneType("11");
				} else if (localName.equalsIgnoreCase("phonemail")) {
					phone.setPhoneType("12");
				} else if (localName.equalsIgnoreCase("phonemms")) {
					phone.setPhoneType("20");
				} else if (localName.equalsIgnoreCase("mobile")) {
					phone.setPhoneType("2");
				} else if (localName.equalsIgnoreCase("phoneotherfax")) {
					phone.setPhoneType("13");
				} else if (localName.equalsIgnoreCase("otherphone")) {
					phone.setPhoneType("7");
				} else if (localName.equalsIgnoreCase("phonepager")) {
					phone.setPhoneType("6");
				} else if (localName.equalsIgnoreCase("phoneradio")) {
					phone.setPhoneType("14");
				} else if (localName.equalsIgnoreCase("phonetelex")) {
					phone.setPhoneType("15");
				} else if (localName.equalsIgnoreCase("phonettd")) {
					phone.setPhoneType("16");
				} else if (localName
						.equalsIgnoreCase("workphone")) {
					phone.setPhoneType("3");
				}

				else if (localName
						.equalsIgnoreCase("phoneworkmobile")) {
					phone.setPhoneType("17");
				} else if (localName.equalsIgnoreCase("phoneworkpager")) {
					phone.setPhoneType("18");
				}

				// custom label added (in case of custom)

				if (localName.equalsIgnoreCase("phonecustom")) {
					phone.setPhoneType("0");
					phone.setPhone(tempVal.toString());

					String[] contents = tempVal.toString().split(
							"#######");
					if (contents.length == 2) {
						phone.setCustomLabel(contents[0]);
						phone.setPhone(contents[1]);
					}
				}

				else if (localName.equalsIgnoreCase("phoneassistant")) {
					phone.setPhoneType("19");
					phone.setPhone(tempVal.toString());

					String[] contents = tempVal.toString().split(
							"#######");
					if (contents.length == 2) {
						phone.setCustomLabel(contents[0]);
						phone.setPhone(contents[1]);
					}
				}

				else {
					phone.setPhone(tempVal.toString());
				}
				tempVal.delete(0, tempVal.length());
				phones.add(phone);
				phone = null;
			} else if (localName.equalsIgnoreCase("personnote")) {

				data[1] = (tempVal.toString());
				tempVal.delete(0, tempVal.length());
				notes.add(data);
				data = null;
			}

			else if (localName
					.equalsIgnoreCase("instantmessager")) {
				ims.add(im);
				im = null;
				tempVal.delete(0, tempVal.length());
			}

			else if (localName
					.equalsIgnoreCase("instantmessageuser")) {

				im.setImID(tempVal.toString());
				tempVal.delete(0, tempVal.length());
			}

			else if (localName
					.equalsIgnoreCase("instantmessageservice")) {

				if (tempVal.toString().trim()
						.equalsIgnoreCase("AIM")) {
					im.setImService("0");
				} else if (tempVal
						.toString()
						.trim()
						.equalsIgnoreCase("GOOGLE TALK")) {
					im.setImService("5");
				} else if (tempVal.toString().trim()
						.equalsIgnoreCase("ICQ")) {
					im.setImService("6");
				} else if (tempVal.toString().trim()
						.equalsIgnoreCase("JABBER")) {
					im.setImService("7");
				}

				else if (tempVal.toString().trim()
						.equalsIgnoreCase("MSN")) {
					im.setImService("1");
				} else if (tempVal
						.toString()
						.trim()
						.equalsIgnoreCase("GOOGLE TALK")) {
					im.setImService("5");
				}

				else if (tempVal
						.toString()
						.trim()
						.equalsIgnoreCase("NETMEETING")) {
					im.setImService("8");
				}

				else if (tempVal.toString().trim()
						.equalsIgnoreCase("QQ")) {
					im.setImService("4");
				} else if (tempVal.toString().trim()
						.equalsIgnoreCase("SKYPE")) {
					im.setImService("3");
				}

				else if (tempVal.toString().trim()
						.equalsIgnoreCase("YAHOO")) {
					im.setImService("2");
				} else {
					im.setImService("-1");
					im.setCustomService(tempVal.toString());
				}

				tempVal.delete(0, tempVal.length());
			}

			else if (localName
					.equalsIgnoreCase("instantmessagecategory")) {

				if (tempVal
						.toString()
						.trim()
						.equalsIgnoreCase("Home")) {
					im.setImType("1");
				} else if (tempVal
						.toString()
						.trim()
						.equalsIgnoreCase("Other")) {
					im.setImType("3");
				} else if (tempVal
						.toString()
						.trim()
						.equalsIgnoreCase("Work")) {
					im.setImType("2");
				}
			}

			else if (localName
					.equalsIgnoreCase("companyname")) {
				organization.setCompany(tempVal.toString());
				tempVal.delete(0, tempVal.length());
			}

			else if (localName.equalsIgnoreCase("title")) {
				organization.setTitle(tempVal.toString());
				tempVal.delete(0, tempVal.length());
			}

			else if (localName
					.equalsIgnoreCase("companytype")) {

				if (tempVal
						.toString()
						.trim()
						.equalsIgnoreCase("Other")) {
					organization.setType("2");
				} else if (tempVal
						.toString()
						.trim()
						.equalsIgnoreCase("Work")) {
					organization.setType("1");
				} else if (tempVal
						.toString()
						.trim()
						.equalsIgnoreCase("Custom")) {
					organization
							.setType("0");
				}

			}

			else if (localName
					.equalsIgnoreCase("customlabel")) {
				organization.setCustomlabel(tempVal.toString());
				tempVal.delete(0, tempVal.length());
			}

			else if (localName
					.equalsIgnoreCase("companydept")) {
				organization.setDepartment(tempVal.toString());
				tempVal.delete(0, tempVal.length());
			}

			else if (localName
					.equalsIgnoreCase("jobdesc")) {
				organization.setJobdesc(tempVal.toString());
				tempVal.delete(0, tempVal.length());
			}

			else if (localName
					.equalsIgnoreCase("companylocation")) {
				organization.setLocation(tempVal.toString());
				tempVal.delete(0, tempVal.length());
			}

			else if (localName
					.equalsIgnoreCase("phoneticcompanyname")) {
				organization.setPhoneticname(tempVal.toString());
				tempVal.delete(0, tempVal.length());
			}

			else if (localName
					.equalsIgnoreCase("companysymbol")) {
				organization.setSymbol(tempVal.toString());
				tempVal.delete(0, tempVal.length());
			}

			else if (localName.equalsIgnoreCase("organization")) {
				organizations.add(organization);
				organization = null;
				tempVal.delete(0, tempVal.length());
			}

			else if (localName.equalsIgnoreCase("city")) {
				address.setCity(tempVal.toString());
				tempVal.delete(0, tempVal.length());
			}

			else if (localName
					.equalsIgnoreCase("country")) {
				address.setCountry(tempVal.toString());
				tempVal.delete(0, tempVal.length());
			} else if (localName
					.equalsIgnoreCase("formattedaddress")) {
				address.setFormattedaddress(tempVal.toString());
				tempVal.delete(0, tempVal.length());
			}

			else if (localName
					.equalsIgnoreCase("neighbourhood")) {
				address.setNeighbourhood(tempVal.toString());
				tempVal.delete(0, tempVal.length());
			}

			else if (localName
					.equalsIgnoreCase("countrycode")) {
				address.setPobox(tempVal.toString());
				tempVal.delete(0, tempVal.length());
			}

			else if (localName
					.equalsIgnoreCase("zip")) {
				address.setPostcode(tempVal.toString());
				tempVal.delete(0, tempVal.length());
			}

			else if (localName.equalsIgnoreCase("region")) {
				address.setRegion(tempVal.toString());
				tempVal.delete(0, tempVal.length());
			}

			else if (localName.equalsIgnoreCase("street")) {
				address.setStreet(tempVal.toString());
				tempVal.delete(0, tempVal.length());
			}

			else if (localName.equalsIgnoreCase("category")) {
				if (tempVal
						.toString()
						.trim()
						.equalsIgnoreCase("home")) {
					address.setType("1");
				} else if (tempVal
						.toString()
						.trim()
						.equalsIgnoreCase("other")) {
					address.setType("3");
				}

				else if (tempVal
						.toString()
						.trim()
						.equalsIgnoreCase("work")) {
					address.setType("2");
				}

				else if (tempVal
						.toString()
						.trim()
						.equalsIgnoreCase("custom")) {
					address.setType("0");
				} else {
					address.setType("0");
					address.setCustomlabel(tempVal.toString());
				}
				tempVal.delete(0, tempVal.length());
			} else if (localName
					.equalsIgnoreCase("customaddress")) {
				address.setCustomlabel(tempVal.toString());
				tempVal.delete(0, tempVal.length());
			} else if (localName.equalsIgnoreCase("addressr")) {

				addresses.add(address);
				address = null;
			}

			else if (localName.equalsIgnoreCase("blogurl")
					|| localName.equalsIgnoreCase("ftpurl")
					|| localName.equalsIgnoreCase("home url")
					|| localName.equalsIgnoreCase("home page url")
					|| localName.equalsIgnoreCase("other url")
					|| localName.equalsIgnoreCase("profileurl")
					|| localName.equalsIgnoreCase("work url")) {

				website.setWebsite(tempVal.toString());

				if (localName.equalsIgnoreCase("blogurl")) {
					website.setType("2");
				} else if (localName.equalsIgnoreCase("ftpurl")) {
					website.setType("6");
				} else if (localName.equalsIgnoreCase("home url")) {
					website.setType("4");
				} else if (localName
						.equalsIgnoreCase("home page url")) {
					website.setType("1");
				} else if (localName.equalsIgnoreCase("other url")) {
					website.setType("7");
				} else if (localName
						.equalsIgnoreCase("profileurl")) {
					website.setType("3");
				} else if (localName.equalsIgnoreCase("work url")) {
					website.setType("5");
				}

				tempVal.delete(0, tempVal.length());
				websites.add(website);
				website = null;
			}

			else if (localName.equalsIgnoreCase("duplicate")) {
				if (tempVal.toString().equals("1")) {
					contact.setDuplicate(true);
				} else {
					contact.setDuplicate(false);
				}
			}

			else if (localName.equalsIgnoreCase("nicknameshort")
					|| localName.equalsIgnoreCase("nickname")
					|| localName.equalsIgnoreCase("nicknameinitials")
					|| localName.equalsIgnoreCase("nicknamemaiden")
					|| localName.equalsIgnoreCase("nicknameother")) {
				nickname.setNick(tempVal.toString());

				tempVal.delete(0, tempVal.length());

				if (localName.equalsIgnoreCase("nicknameinitials")) {
					nickname.setNickType("5");
				} else if (localName.equalsIgnoreCase("nicknamemaiden")) {
					nickname.setNickType("3");
				} else if (localName.equalsIgnoreCase("nicknameother")) {
					nickname.setNickType("2");
				}

				else if (localName.equalsIgnoreCase("nicknameshort")) {
					nickname.setNickType("4");
				} else if (localName
						.equalsIgnoreCase("nickname")) {
					nickname.setNickType("1");
				}

				nicknames.add(nickname);
				nickname = null;
			}

			else if (localName.equalsIgnoreCase("contactid")) {
				contact.setContactID(tempVal.toString());
				tempVal.delete(0, tempVal.length());
			} else if (localName.equalsIgnoreCase("organizationname")) {
				if (ipOrganization == null)
					ipOrganization = new OrganizationDetails();
				ipOrganization.setCompany(tempVal.toString());
				ipOrganization.setType("1");
			} else if (localName.equalsIgnoreCase("jobtitlename")) {
				if (ipOrganization == null)
					ipOrganization = new OrganizationDetails();
				ipOrganization.setTitle(tempVal.toString());
				ipOrganization.setType("1");
				tempVal.delete(0, tempVal.length());
			}

			else if (localName.equalsIgnoreCase("phonenumber")) {
				if (tempVal.indexOf("#######") != -1) {
					String[] contents = tempVal.toString().split(
							"#######");

					if (contents.length > 1) {
						phone.setCustomLabel(contents[0]);
						phone.setPhone(contents[1]);
					} else {
						phone.setPhone(tempVal.toString());
					}
				} else {
					phone.setPhone(tempVal.toString());
				}
				tempVal.delete(0, tempVal.length());
			} else if (localName.equalsIgnoreCase("phonecategory")) {
				if (tempVal.toString().equalsIgnoreCase(
						"assistant")) {
					phone.setPhoneType("19");
				} else if (tempVal.toString().equalsIgnoreCase(
						"callback")) {
					phone.setPhoneType("8");
				} else if (tempVal.toString().equalsIgnoreCase(
						"car")) {
					phone.setPhoneType("9");
				} else if (tempVal.toString().equalsIgnoreCase(
						"phonemainlabel")) {
					phone.setPhoneType("10");
				} else if (tempVal.toString().equalsIgnoreCase(
						"home fax")) {
					phone.setPhoneType("5");
				}

				else if (tempVal.toString().equalsIgnoreCase(
						"work fax")) {
					phone.setPhoneType("4");
				} else if (tempVal.toString().equalsIgnoreCase(
						"home")) {
					phone.setPhoneType("1");
				}

				else if (tempVal.toString().equalsIgnoreCase(
						"isdn")) {
					phone.setPhoneType("11");
				} else if (tempVal.toString().equalsIgnoreCase(
						"main")) {
					phone.setPhoneType("12");
				} else if (tempVal.toString().equalsIgnoreCase(
						"mms")) {
					phone.setPhoneType("20");
				}

				else if (tempVal.toString().equalsIgnoreCase(
						"mobile")) {
					phone.setPhoneType("2");
				} else if (tempVal.toString().equalsIgnoreCase(
						"other")) {
					phone.setPhoneType("7");
				}

				else if (tempVal.toString().equalsIgnoreCase(
						"other fax")) {
					phone.setPhoneType("13");
				} else if (tempVal.toString().equalsIgnoreCase(
						"pager")) {
					phone.setPhoneType("6");
				}

				else if (tempVal.toString().equalsIgnoreCase(
						"radio")) {
					phone.setPhoneType("14");
				} else if (tempVal.toString().equalsIgnoreCase(
						"telex")) {
					phone.setPhoneType("15");
				}

				else if (tempVal.toString().equalsIgnoreCase(
						"ttd")) {
					phone.setPhoneType("16");
				} else if (tempVal.toString().equalsIgnoreCase(
						"workphone")) {
					phone.setPhoneType("3");
				}

				else if (tempVal.toString().equalsIgnoreCase(
						"workmobile")) {
					phone.setPhoneType("17");
				} else if (tempVal.toString().equalsIgnoreCase(
						"workpager")) {
					phone.setPhoneType("18");
				}

				else if (tempVal.toString().equalsIgnoreCase(
						"custom")) {
					phone.setPhoneType("0");
				} else {
					phone.setPhoneType("0");
					phone.setCustomLabel(tempVal.toString());
				}
				tempVal.delete(0, tempVal.length());
			} else if (localName.equalsIgnoreCase("phoner")) {

				phones.add(phone);
				phone = null;
			}

			else if (localName.equalsIgnoreCase("emailid")) {
				email.setEmail(tempVal.toString());
				tempVal.delete(0, tempVal.length());
			}

			else if (localName.equalsIgnoreCase("emailcategory")) {

				if (tempVal == null) {
					email.setEmailType("2");
				}

				else if (tempVal
						.toString()
						.equalsIgnoreCase("home")) {
					email.setEmailType("1");
				} else if (tempVal
						.toString()
						.equalsIgnoreCase("mobile")) {
					email.setEmailType("4");
				}

				else if (tempVal
						.toString()
						.equalsIgnoreCase("other")) {
					email.setEmailType("3");
				} else if (tempVal
						.toString()
						.equalsIgnoreCase("work")) {
					email.setEmailType("2");
				}

				else if (tempVal
						.toString()
						.equalsIgnoreCase("custom")) {
					email.setEmailType("0");
				} else {
					email.setEmailType("0");
					email.setCustomLabel(tempVal.toString());
				}
				tempVal.delete(0, tempVal.length());
			}

			else if (localName.equalsIgnoreCase("emailr")) {
				emails.add(email);
				email = null;
			}

			else if (localName.equalsIgnoreCase("urlstring")) {
				website.setWebsite(tempVal.toString());
				tempVal.delete(0, tempVal.length());
			}

			else if (localName.equalsIgnoreCase("urlcategory")) {
				if (tempVal.toString().equalsIgnoreCase("blogurl")) {
					website.setType("2");
				} else if (tempVal.toString().equalsIgnoreCase("ftpurl")) {
					website.setType("6");
				} else if (tempVal.toString().equalsIgnoreCase("home url")) {
					website.setType("4");
				} else if (tempVal.toString().equalsIgnoreCase(
						"home page url")) {
					website.setType("1");
				} else if (tempVal.toString().equalsIgnoreCase("other url")) {
					website.setType("7");
				} else if (tempVal.toString().equalsIgnoreCase("profileurl")) {
					website.setType("3");
				} else if (tempVal.toString().equalsIgnoreCase("work url")) {
					website.setType("5");
				} else {
					website.setType("7");
				}
			}

			else if (localName.equalsIgnoreCase("urlr")) {
				websites.add(website);
				website = null;
			}

			else if (localName.equalsIgnoreCase("imageindex")) {
				photo.setPhotoName(tempVal.toString());
				photos.add(photo);
				photo = null;
			}

			tempVal.delete(0, tempVal.length());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void startDocument() throws SAXException {
	}

	public void endDocument() throws SAXException {
	}

	public ArrayList<ContactDetails> getContacts() {

		return contacts;
	}

	public ParcelList getParcelContacts() {
		ParcelList parcelList = new ParcelList();

		ArrayList<Object> list = null;

		if (contacts != null && contacts.size() > 0) {
			list = new ArrayList<Object>();

			for (int i = 0; i < contacts.size(); i++) {
				ContactDetails contact = contacts.get(i);

				if (!contact.isDuplicate()) {
					list.add(contact);
				}
			}
		}

		parcelList.setList(list);

		return parcelList;

	}
}
