package app.backup;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import app.model.Contact;
import app.model.CustomField;
import app.model.EmailEntry;
import app.model.InstantMessage;
import app.model.LabeledEntry;
import app.model.OrganizationInfo;
import app.model.PhoneNumber;
import app.model.PostalAddress;
import app.model.UrlEntry;

/**
 * SAX handler that turns a contact backup XML file into a list of Contact objects. The object for
 * each open record lives in a field. It is created in startElement, filled by the end tags of its
 * child elements, and added to its list when its own end tag closes, so the child end tags must
 * come before the record's end tag.
 */
public class ContactXmlParser extends DefaultHandler {
	ArrayList<Contact> contacts;
	Contact contact;
	ArrayList<EmailEntry> emails;
	EmailEntry email;
	ArrayList<PhoneNumber> phones;
	PhoneNumber phone;
	ArrayList<UrlEntry> urls;
	UrlEntry url;
	ArrayList<CustomField> nicknames;
	CustomField nickname;
	ArrayList<LabeledEntry> instantMessengers;
	LabeledEntry instantMessenger;
	ArrayList<String[]> personNotes;
	String[] personNote;
	ArrayList<PostalAddress> addresses;
	PostalAddress address;
	ArrayList<OrganizationInfo> organizations;
	OrganizationInfo organization;
	ArrayList<InstantMessage> images;
	InstantMessage image;

	/**
	 * Collects the text of the current element. characters() may deliver one element's text in
	 * several chunks, so every branch that reads this buffer must clear it afterwards.
	 */
	StringBuilder text = new StringBuilder();

	// used for the duplicate check
	private Context context;
	private boolean checkDuplicates;

	/**
	 * When checkDuplicates is false, the context is never used.
	 */
	public ContactXmlParser(Context context, boolean checkDuplicates) {
		this.context = context;
		this.checkDuplicates = checkDuplicates;
	}

	/**
	 * Returns null if no contactr element was seen. Contacts that were finished before a parse
	 * error are still returned.
	 */
	public ArrayList<Contact> getContacts() {
		return contacts;
	}

	/**
	 * Every exception is printed and swallowed, so callers learn about a failed parse only through
	 * a missing or partial result.
	 */
	public void parseFile(File F) {
		SAXParserFactory spf = SAXParserFactory.newInstance();

		try {
			// external entities are not resolved in backup files
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			// The features must be set before newSAXParser(). If the parser rejects either one,
			// the error is printed and parsing still goes ahead with the factory defaults.
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			SAXParser saxParser = spf.newSAXParser();
			saxParser.parse(F, this);
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}

	@Override
	public void endDocument() {

	}

	/**
	 * Collects organizationname and jobtitlename values that appear outside an organization
	 * element. It is added to the contact's organizations when the contact closes, and reset when
	 * the next contact starts so it never carries over.
	 */
	OrganizationInfo pendingOrganization = null;

	@Override
	public void endElement(String uri, String localName, String qName) {
		// Any exception in a branch is caught here and printed, and parsing goes on with the next
		// element. For example, a field element that arrives before its owning element has started
		// leaves the target object null. Line 659 is then skipped, but the next startElement
		// clears the buffer.
		try {
			// Kinds with no entries are handed to the contact as null, not as an empty list.
			if (localName.equalsIgnoreCase("contactr")) {
				// check empty items
				if (emails.size() == 0)
					emails = null;
				if (phones.size() == 0)
					phones = null;
				if (nicknames.size() == 0)
					nicknames = null;
				if (instantMessengers.size() == 0)
					instantMessengers = null;
				if (organizations.size() == 0)
					organizations = null;
				if (addresses.size() == 0)
					addresses = null;
				if (urls.size() == 0)
					urls = null;
				if (personNotes.size() == 0)
					personNotes = null;
				if (images.size() == 0)
					images = null;

				// assign to contact
				contact.setEmailAddresses(emails);
				contact.setPhoneNumbers(phones);
				contact.setCustomFields(nicknames);
				contact.setLabeledEntries(instantMessengers);
				contact.setInstantMessages(images);
				// This runs after the empty checks, so the list is recreated here if it was just
				// set to null.
				if (pendingOrganization != null) {
					if (organizations == null)
						organizations = new ArrayList<OrganizationInfo>();
					organizations.add(pendingOrganization);
					pendingOrganization = null;
				}
				contact.setOrganizations(organizations);
				contact.setAddresses(addresses);
				contact.setUrls(urls);
				contact.setGroups(personNotes);

				// finally add to list
				try {
					// duplicate check
					if (checkDuplicates) {
						// The contact is added only when this check returns false. If the check
						// throws, the contact is dropped and only a log line is written.
						if (!Utility.isContactOnDevice(context, contact))
							contacts.add(contact);
					} else {
						contacts.add(contact);
					}
				} catch (Exception e) {
					Log.e("",
							"-----------> exception in contact duplicate check: "
									+ e.getMessage());
				}
				// Field elements that come after the contact has closed now fail on null and are
				// caught by the outer handler.
				contact = null;
			} else if (localName.equalsIgnoreCase("idstring")) {
				contact.setNickname(text.toString());
				text.delete(0, text.length());
			} else if (localName.equalsIgnoreCase("displyname")) {
				contact.setDisplayName(text.toString());
				text.delete(0, text.length());
			} else if (localName.equalsIgnoreCase("lname")) {
				// last name
				contact.setFamilyName(text.toString());
				text.delete(0, text.length());
			} else if (localName.equalsIgnoreCase("fname")) {
				// first name
				contact.setGivenName(text.toString());
				text.delete(0, text.length());
			} else if (localName.equalsIgnoreCase("mname")) {
				// middle name
				contact.setMiddleName(text.toString());
				text.delete(0, text.length());
			} else if (localName.equalsIgnoreCase("phoneticlast")) {
				// phonetic name
				contact.setPhotoUri(text.toString());
				text.delete(0, text.length());
			} else if (localName.equalsIgnoreCase("phoneticfirst")) {
				contact.setAccountType(text.toString());
				text.delete(0, text.length());
			} else if (localName.equalsIgnoreCase("phoneticmiddlename")) {
				contact.setRawContactId(text.toString());
				text.delete(0, text.length());
			} else if (localName.equalsIgnoreCase("prefixname")) {
				// name prefix
				contact.setNamePrefix(text.toString());
				text.delete(0, text.length());
			} else if (localName.equalsIgnoreCase("suffixname")) {
				// name suffix
				contact.setNameSuffix(text.toString());
				text.delete(0, text.length());
			} else if (localName.equalsIgnoreCase("emailhome")
					|| localName.equalsIgnoreCase("emailmobile")
					|| localName.equalsIgnoreCase("emailother")
					|| localName.equalsIgnoreCase("emailwork")
					|| localName.equalsIgnoreCase("emailcustom")) {
				// assign type before comparing
				if (localName.equalsIgnoreCase("emailhome"))
					email.setDisplayLabel("1");
				else if (localName.equalsIgnoreCase("emailmobile"))
					email.setDisplayLabel("4");
				else if (localName.equalsIgnoreCase("emailother"))
					email.setDisplayLabel("3");
				else if (localName.equalsIgnoreCase("emailwork"))
					email.setDisplayLabel("2");

				if (localName.equalsIgnoreCase("emailcustom")) {
					email.setDisplayLabel("0");// custom
					email.setAddress(text.toString());

					// Custom field names
					String[] elements = text.toString().split("#######");
					if (elements.length == 2) {
						email.setComment(elements[0]);
						email.setAddress(elements[1]);
					}
				}
				else
					email.setAddress(text.toString());

				text.delete(0, text.length());
				emails.add(email);
				email = null;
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

				// assign type before comparing
				if (localName.equalsIgnoreCase("phonecallback"))
					phone.setTypeCode("8");
				else if (localName.equalsIgnoreCase("phonecar"))
					phone.setTypeCode("9");
				else if (localName.equalsIgnoreCase("phonecompanymain"))
					phone.setTypeCode("10");
				else if (localName.equalsIgnoreCase("phonehomefax"))
					phone.setTypeCode("5");
				else if (localName.equalsIgnoreCase("phoneworkfax"))
					phone.setTypeCode("4");
				else if (localName.equalsIgnoreCase("phone"))
					phone.setTypeCode("1");
				else if (localName.equalsIgnoreCase("phoneisdn"))
					phone.setTypeCode("11");
				else if (localName.equalsIgnoreCase("phonemail"))
					phone.setTypeCode("12");
				else if (localName.equalsIgnoreCase("phonemms"))
					phone.setTypeCode("20");
				else if (localName.equalsIgnoreCase("mobile"))
					phone.setTypeCode("2");
				else if (localName.equalsIgnoreCase("phoneotherfax"))
					phone.setTypeCode("13");
				else if (localName.equalsIgnoreCase("otherphone"))
					phone.setTypeCode("7");
				else if (localName.equalsIgnoreCase("phonepager"))
					phone.setTypeCode("6");
				else if (localName.equalsIgnoreCase("phoneradio"))
					phone.setTypeCode("14");
				else if (localName.equalsIgnoreCase("phonetelex"))
					phone.setTypeCode("15");
				else if (localName.equalsIgnoreCase("phonettd"))
					phone.setTypeCode("16");
				else if (localName.equalsIgnoreCase("phoneworkmobile"))
					phone.setTypeCode("17");
				else if (localName.equalsIgnoreCase("phoneworkpager"))
					phone.setTypeCode("18");
				else if (localName.equalsIgnoreCase("workphone"))
					phone.setTypeCode("3");

				if (localName.equalsIgnoreCase("phonecustom")) {
					phone.setTypeCode("0");// custom
					phone.setNumber(text.toString());

					// Custom field names
					String[] elements = text.toString().split("#######");
					if (elements.length == 2) {
						phone.setLabel(elements[0]);
						phone.setNumber(elements[1]);
					}
				} else if (localName.equalsIgnoreCase("phoneassistant")) {
					phone.setTypeCode("19");
					phone.setNumber(text.toString());
					// custom field
					String[] elements = text.toString().split("#######");
					if (elements.length == 2) {
						phone.setLabel(elements[0]);
						phone.setNumber(elements[1]);
					}
				} else {
					phone.setNumber(text.toString());
				}

				text.delete(0, text.length());
				phones.add(phone);
				phone = null;
			}
			// instant messages
			else if (localName.equalsIgnoreCase("instantmessager")) {
				// The entry is filled by the instantmessageuser, service and category end tags and
				// is added only here.
				instantMessengers.add(instantMessenger);
				instantMessenger = null;
				text.delete(0, text.length());
			} else if (localName.equalsIgnoreCase("instantmessageuser")) {
				instantMessenger.setValue(text.toString());
				text.delete(0, text.length());
			} else if (localName.equalsIgnoreCase("instantmessageservice")) {
				// Service names are trimmed and compared ignoring case. An unknown service gets
				// label "-1", and its untrimmed text is kept as the name.
				if (text.toString().trim().equalsIgnoreCase("AIM")) {
					instantMessenger.setLabel("0");
				} else if (text.toString().trim().equalsIgnoreCase("GOOGLE TALK")) {
					instantMessenger.setLabel("5");
				} else if (text.toString().trim().equalsIgnoreCase("ICQ")) {
					instantMessenger.setLabel("6");
				} else if (text.toString().trim().equalsIgnoreCase("JABBER")) {
					instantMessenger.setLabel("7");
				} else if (text.toString().trim().equalsIgnoreCase("MSN")) {
					instantMessenger.setLabel("1");
				} else if (text.toString().trim().equalsIgnoreCase("GOOGLE TALK")) {
					instantMessenger.setLabel("5");
				} else if (text.toString().trim().equalsIgnoreCase("NETMEETING")) {
					instantMessenger.setLabel("8");
				} else if (text.toString().trim().equalsIgnoreCase("QQ")) {
					instantMessenger.setLabel("4");
				} else if (text.toString().trim().equalsIgnoreCase("SKYPE")) {
					instantMessenger.setLabel("3");
				} else if (text.toString().trim().equalsIgnoreCase("YAHOO")) {
					instantMessenger.setLabel("2");
				} else {
					instantMessenger.setLabel("-1");
					instantMessenger.setName(text.toString());
				}
				text.delete(0, text.length());
			} else if (localName.equalsIgnoreCase("instantmessagecategory")) {
				// contact type
				if (text.toString().trim().equalsIgnoreCase("Home")) {
					instantMessenger.setTypeCode("1");
				} else if (text.toString().trim().equalsIgnoreCase("Other")) {
					instantMessenger.setTypeCode("3");
				} else if (text.toString().trim().equalsIgnoreCase("Work")) {
					instantMessenger.setTypeCode("2");
				}
				text.delete(0, text.length());
			}
			// organization
			else if (localName.equalsIgnoreCase("companyname")) {
				organization.setCompany(text.toString());
				text.delete(0, text.length());
			} else if (localName.equalsIgnoreCase("title")) {
				// title
				organization.setTitle(text.toString());
				text.delete(0, text.length());
			} else if (localName.equalsIgnoreCase("companytype")) {
				// organization type
				if (text.toString().trim().equalsIgnoreCase("Other")) {
					organization.setDivision("2");
				} else if (text.toString().trim().equalsIgnoreCase("Work")) {
					organization.setDivision("1");
				} else if (text.toString().trim().equalsIgnoreCase("Custom")) {
					organization.setDivision("0");
				}
				text.delete(0, text.length());
			} else if (localName.equalsIgnoreCase("customlabel")) {
				// organization label
				organization.setTicker(text.toString());
				text.delete(0, text.length());
			} else if (localName.equalsIgnoreCase("companydept")) {
				// department
				organization.setDepartment(text.toString());
				text.delete(0, text.length());
			} else if (localName.equalsIgnoreCase("jobdesc")) {
				// job description
				organization.setJobDescription(text.toString());
				text.delete(0, text.length());
			} else if (localName.equalsIgnoreCase("companylocation")) {
				// location
				organization.setLocation(text.toString());
				text.delete(0, text.length());
			} else if (localName.equalsIgnoreCase("phoneticcompanyname")) {
				organization.setPhoneticName(text.toString());
				text.delete(0, text.length());
			} else if (localName.equalsIgnoreCase("companysymbol")) {
				organization.setPhoneticCompany(text.toString());
				text.delete(0, text.length());
			} else if (localName.equalsIgnoreCase("organization")) {
				// Adds the organization built from the child end tags since its start tag.
				organizations.add(organization);
				organization = null;
				text.delete(0, text.length());
			}
			// address
			else if (localName.equalsIgnoreCase("city")) {
				address.setStreet(text.toString());
				text.delete(0, text.length());
			} else if (localName.equalsIgnoreCase("country")) {
				address.setCity(text.toString());
				text.delete(0, text.length());
			} else if (localName.equalsIgnoreCase("formattedaddress")) {
				address.setRegion(text.toString());
				text.delete(0, text.length());
			} else if (localName.equalsIgnoreCase("neighbourhood")) {
				address.setPostalCode(text.toString());
				text.delete(0, text.length());
			} else if (localName.equalsIgnoreCase("countrycode")) {
				address.setCountry(text.toString());
				text.delete(0, text.length());
			} else if (localName.equalsIgnoreCase("zip")) {
				address.setExtendedAddress(text.toString());
				text.delete(0, text.length());
			} else if (localName.equalsIgnoreCase("region")) {
				address.setPoBox(text.toString());
				text.delete(0, text.length());
			} else if (localName.equalsIgnoreCase("street")) {
				address.setNeighborhood(text.toString());
				text.delete(0, text.length());
			} else if (localName.equalsIgnoreCase("category")) {
				// contact type
				if (text.toString().trim().equalsIgnoreCase("home")) {
					address.setFormattedAddress("1");
				} else if (text.toString().trim().equalsIgnoreCase("other")) {
					address.setFormattedAddress("3");
				} else if (text.toString().trim().equalsIgnoreCase("work")) {
					address.setFormattedAddress("2");
				} else if (text.toString().trim().equalsIgnoreCase("custom")) {
					address.setFormattedAddress("0");
				} else {
					address.setFormattedAddress("0");
					address.setLabel(text.toString());
				}
				text.delete(0, text.length());
			} else if (localName.equalsIgnoreCase("customaddress")) {
				address.setLabel(text.toString());
				text.delete(0, text.length());
			} else if (localName.equalsIgnoreCase("addressr")) {
				// Adds the address built from the child end tags since its start tag.
				addresses.add(address);
				address = null;
				text.delete(0, text.length());
			}
			// url
			else if (localName.equalsIgnoreCase("blogurl")
					|| localName.equalsIgnoreCase("ftpurl")
					|| localName.equalsIgnoreCase("home url")
					|| localName.equalsIgnoreCase("home page url")
					|| localName.equalsIgnoreCase("other url")
					|| localName.equalsIgnoreCase("profileurl")
					|| localName.equalsIgnoreCase("work url")) {
				// For these elements the url is added as soon as the element closes. No separate
				// urlr end tag is needed.
				url.setUrl(text.toString());
				text.delete(0, text.length());

				// assign type
				if (localName.equalsIgnoreCase("blogurl"))
					url.setType("2");
				else if (localName.equalsIgnoreCase("ftpurl"))
					url.setType("6");
				else if (localName.equalsIgnoreCase("home url"))
					url.setType("4");
				else if (localName.equalsIgnoreCase("home page url"))
					url.setType("1");
				else if (localName.equalsIgnoreCase("other url"))
					url.setType("7");
				else if (localName.equalsIgnoreCase("profileurl"))
					url.setType("3");
				else if (localName.equalsIgnoreCase("work url"))
					url.setType("5");

				urls.add(url);
				url = null;
			} else if (localName.equalsIgnoreCase("urlstring")) {
				url.setUrl(text.toString());
				text.delete(0, text.length());
			} else if (localName.equalsIgnoreCase("urlcategory")) {
				// assign type before comparing
				if (text.toString().equalsIgnoreCase("blogurl"))
					url.setType("2");
				else if (text.toString().equalsIgnoreCase("ftpurl"))
					url.setType("6");
				else if (text.toString().equalsIgnoreCase("home url"))
					url.setType("4");
				else if (text.toString().equalsIgnoreCase("home page url"))
					url.setType("1");
				else if (text.toString().equalsIgnoreCase("other url"))
					url.setType("7");
				else if (text.toString().equalsIgnoreCase("profileurl"))
					url.setType("3");
				else if (text.toString().equalsIgnoreCase("work url"))
					url.setType("5");
				else
					url.setType("7");
			} else if (localName.equalsIgnoreCase("urlr")) {
				// Adds a url record whose value and type were set by urlstring and urlcategory.
				urls.add(url);
				url = null;
			}
			// nicknames
			else if (localName.equalsIgnoreCase("nicknameinitials")
					|| localName.equalsIgnoreCase("nicknamemaiden")
					|| localName.equalsIgnoreCase("nicknameother")
					|| localName.equalsIgnoreCase("nicknameshort")
					|| localName.equalsIgnoreCase("nickname")) {
				// The element text goes to the field name, and the type code chosen below goes to
				// the field value.
				nickname.setFieldName(text.toString());
				text.delete(0, text.length());

				// type
				if (localName.equalsIgnoreCase("nicknameinitials"))
					nickname.setFieldValue("5");
				else if (localName.equalsIgnoreCase("nicknamemaiden"))
					nickname.setFieldValue("3");
				else if (localName.equalsIgnoreCase("nicknameother"))
					nickname.setFieldValue("2");
				else if (localName.equalsIgnoreCase("nicknameshort"))
					nickname.setFieldValue("4");
				else if (localName.equalsIgnoreCase("nickname"))
					nickname.setFieldValue("1");

				nicknames.add(nickname);
				nickname = null;
			}
			// person note
			else if (localName.equalsIgnoreCase("personnote")) {
				// Slot 0 holds the id attribute, set at the start tag, and slot 1 holds the
				// element text. These pairs are passed to setGroups when the contact closes.
				personNote[1] = text.toString();
				text.delete(0, text.length());
				personNotes.add(personNote);
				personNote = null;
			} else if (localName.equalsIgnoreCase("contactid")) {
				contact.setNote(text.toString());
				text.delete(0, text.length());
			}
			// favorite
			else if (localName.equalsIgnoreCase("duplicate")) {
				// Only the exact text "1" marks a favorite. Anything else, including " 1" with
				// whitespace, clears the flag.
				if (text.toString().equals("1"))
					contact.setFavorite(true);
				else
					contact.setFavorite(false);
			}
			// organization
			else if (localName.equalsIgnoreCase("organizationname")) {
				if (pendingOrganization == null)
					pendingOrganization = new OrganizationInfo();
				pendingOrganization.setCompany(text.toString());
				pendingOrganization.setDivision("1");
			} else if (localName.equalsIgnoreCase("jobtitlename")) {
				if (pendingOrganization == null)
					pendingOrganization = new OrganizationInfo();
				pendingOrganization.setTitle(text.toString());
				pendingOrganization.setDivision("1");
				text.delete(0, text.length());
			}
			// phone record
			else if (localName.equalsIgnoreCase("phonenumber")) {
				// label and number are joined by a separator
				if (text.indexOf("#######") != -1) {
					String[] elements = text.toString().split("#######");
					if (elements.length > 1) {
						phone.setLabel(elements[0]);
						phone.setNumber(elements[1]);
					} else
						phone.setNumber(text.toString());
				} else
					phone.setNumber(text.toString());
				text.delete(0, text.length());
			} else if (localName.equalsIgnoreCase("phonecategory")) {
				// Matched exactly, apart from case, and without trimming. Anything unknown becomes
				// type "0", and its text is kept as the label.
				if (text.toString().equalsIgnoreCase("assistant"))
					phone.setTypeCode("19");
				else if (text.toString().equalsIgnoreCase("callback"))
					phone.setTypeCode("8");
				else if (text.toString().equalsIgnoreCase("car"))
					phone.setTypeCode("9");
				else if (text.toString().equalsIgnoreCase("phonemainlabel"))
					phone.setTypeCode("10");
				else if (text.toString().equalsIgnoreCase("home fax"))
					phone.setTypeCode("5");
				else if (text.toString().equalsIgnoreCase("work fax"))
					phone.setTypeCode("4");
				else if (text.toString().equalsIgnoreCase("home"))
					phone.setTypeCode("1");
				else if (text.toString().equalsIgnoreCase("isdn"))
					phone.setTypeCode("11");
				else if (text.toString().equalsIgnoreCase("main"))
					phone.setTypeCode("12");
				else if (text.toString().equalsIgnoreCase("mms"))
					phone.setTypeCode("20");
				else if (text.toString().equalsIgnoreCase("mobile"))
					phone.setTypeCode("2");
				else if (text.toString().equalsIgnoreCase("other"))
					phone.setTypeCode("7");
				else if (text.toString().equalsIgnoreCase("other fax"))
					phone.setTypeCode("13");
				else if (text.toString().equalsIgnoreCase("pager"))
					phone.setTypeCode("6");
				else if (text.toString().equalsIgnoreCase("radio"))
					phone.setTypeCode("14");
				else if (text.toString().equalsIgnoreCase("telex"))
					phone.setTypeCode("15");
				else if (text.toString().equalsIgnoreCase("ttd"))
					phone.setTypeCode("16");
				else if (text.toString().equalsIgnoreCase("workphone"))
					phone.setTypeCode("3");
				else if (text.toString().equalsIgnoreCase("workmobile"))
					phone.setTypeCode("17");
				else if (text.toString().equalsIgnoreCase("workpager"))
					phone.setTypeCode("18");
				else if (text.toString().equalsIgnoreCase("custom"))
					phone.setTypeCode("0");
				else {
					phone.setTypeCode("0");
					phone.setLabel(text.toString());
				}
				text.delete(0, text.length());
			} else if (localName.equalsIgnoreCase("phoner")) {
				// Adds a phone record whose number and type were set by its phonenumber and
				// phonecategory children.
				phones.add(phone);
				phone = null;
			}
			// email record
			else if (localName.equalsIgnoreCase("emailid")) {
				email.setAddress(text.toString());
				text.delete(0, text.length());
			} else if (localName.equalsIgnoreCase("emailcategory")) {
				if (text == null)
					email.setDisplayLabel("2");
				else if (text.toString().equalsIgnoreCase("home"))
					email.setDisplayLabel("1");
				else if (text.toString().equalsIgnoreCase("mobile"))
					email.setDisplayLabel("4");
				else if (text.toString().equalsIgnoreCase("other"))
					email.setDisplayLabel("3");
				else if (text.toString().equalsIgnoreCase("work"))
					email.setDisplayLabel("2");
				else if (text.toString().equalsIgnoreCase("custom"))
					email.setDisplayLabel("0");
				else {
					email.setDisplayLabel("0");
					email.setComment(text.toString());
				}
				text.delete(0, text.length());
			} else if (localName.equalsIgnoreCase("emailr")) {
				// Adds an email record whose address and type were set by its emailid and
				// emailcategory children.
				emails.add(email);
				email = null;
			}
			// images
			else if (localName.equalsIgnoreCase("imageindex")) {
				// The text becomes the label. The entry created at the start tag is added at once.
				image.setLabel(text.toString());
				images.add(image);
				image = null;
			}
			// This final clear covers the branches that do not clear the buffer themselves, such
			// as urlcategory, duplicate and organizationname.
			text.delete(0, text.length());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void startDocument() {
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) {
		// Each contact gets fresh lists, so entries never carry over from the previous contact.
		if (localName.equalsIgnoreCase("contactr")) {
			emails = new ArrayList<EmailEntry>();
			urls = new ArrayList<UrlEntry>();
			phones = new ArrayList<PhoneNumber>();
			nicknames = new ArrayList<CustomField>();
			addresses = new ArrayList<PostalAddress>();
			organizations = new ArrayList<OrganizationInfo>();
			urls = new ArrayList<UrlEntry>();
			instantMessengers = new ArrayList<LabeledEntry>();
			personNotes = new ArrayList<String[]>();
			images = new ArrayList<InstantMessage>();

			// The result list is created only once and is never reset. Parsing a second file with
			// the same instance appends to the contacts from the first file.
			if (this.contacts == null)
				this.contacts = new ArrayList<Contact>();

			// Drops any organization left over from a contact that did not close cleanly.
			pendingOrganization = null;
			contact = new Contact();
		} else if (localName.equalsIgnoreCase("displyname")) {
			// The id attribute of displyname is passed to setBirthday.
			if (attributes.getValue("id") != null) {
				contact.setBirthday(attributes.getValue("id"));
			}
		} else if (localName.equalsIgnoreCase("emailhome")
				|| localName.equalsIgnoreCase("emailcustom")
				|| localName.equalsIgnoreCase("emailmobile")
				|| localName.equalsIgnoreCase("emailother")
				|| localName.equalsIgnoreCase("emailwork")) {
			email = new EmailEntry();
			// An id attribute, when present, becomes the email's label. Email types are set from
			// the element name only at the end tag.
			if (attributes.getValue("id") != null) {
				email.setLabel(attributes.getValue("id"));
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
			phone = new PhoneNumber();

			// An id attribute, when present, is stored as the phone's extension.
			if (attributes.getValue("id") != null) {
				phone.setExtension(attributes.getValue("id"));
			}
		}
		// instant messages
		else if (localName.equalsIgnoreCase("instantmessager")) {
			instantMessenger = new LabeledEntry();
			if (attributes.getValue("id") != null) {
				instantMessenger.setGroup(attributes.getValue("id"));
			}
		}
		// organization
		else if (localName.equalsIgnoreCase("organization")) {
			organization = new OrganizationInfo();
			if (attributes.getValue("id") != null) {
				organization.setCostCenter(attributes.getValue("id"));
			}
		}
		// adress
		else if (localName.equalsIgnoreCase("addressr")) {
			address = new PostalAddress();
			if (attributes.getValue("id") != null) {
				address.setAddressType(attributes.getValue("id"));
			}
		}
		// url
		else if (localName.equalsIgnoreCase("blogurl")
				|| localName.equalsIgnoreCase("ftpurl")
				|| localName.equalsIgnoreCase("home url")
				|| localName.equalsIgnoreCase("home page url")
				|| localName.equalsIgnoreCase("other url")
				|| localName.equalsIgnoreCase("profileurl")
				|| localName.equalsIgnoreCase("work url")) {
			url = new UrlEntry();

			if (attributes.getValue("id") != null) {
				url.setLabel(attributes.getValue("id"));
			}
		}
		// nickname
		else if (localName.equalsIgnoreCase("nicknameinitials")
				|| localName.equalsIgnoreCase("nicknamemaiden")
				|| localName.equalsIgnoreCase("nicknameother")
				|| localName.equalsIgnoreCase("nicknameshort")
				|| localName.equalsIgnoreCase("nickname")) {
			nickname = new CustomField();

			if (attributes.getValue("id") != null) {
				nickname.setFieldType(attributes.getValue("id"));
			}
		}
		// phone record
		else if (localName.equalsIgnoreCase("phoner")) {
			phone = new PhoneNumber();

			if (attributes.getValue("id") != null) {
				phone.setExtension(attributes.getValue("id"));
			}
		}
		// email record
		else if (localName.equalsIgnoreCase("emailr")) {
			email = new EmailEntry();

			if (attributes.getValue("id") != null) {
				email.setLabel(attributes.getValue("id"));
			}
		}
		// url record
		else if (localName.equalsIgnoreCase("urlr")) {
			url = new UrlEntry();

			if (attributes.getValue("id") != null) {
				url.setLabel(attributes.getValue("id"));
			}
		}
		// person note
		else if (localName.equalsIgnoreCase("personnote")) {
			// Slot 1 is filled from the element text at the end tag. Slot 0 stays null when there
			// is no id attribute.
			personNote = new String[2];

			if (attributes.getValue("id") != null) {
				personNote[0] = attributes.getValue("id");
			}
		}
		// images
		else if (localName.equalsIgnoreCase("imageindex")) {
			image = new InstantMessage();
		}

		// The buffer is cleared at every start tag, so whitespace or text before a child element
		// does not become part of the child's value.
		if (text.length() > 0)
			text.delete(0, text.length());
	}

}
