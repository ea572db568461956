/*
 * Writes a list of Contact objects as vCards into one UTF-8 file, converting each contact into a
 * ContactStruct and rendering it with a fresh VCardComposer. The helpers build the name, a
 * one-line address and a multi-line organization note from the model fields. Phone types come from
 * a fixed code mapping, while email, labeled-entry, address and organization types are parsed as
 * integers from model fields. The result is false on any exception and true otherwise, including
 * after cancellation.
 */
package app.model;

import android.content.Context;

import a_vcard.android.syncml.pim.vcard.ContactStruct;
import a_vcard.android.syncml.pim.vcard.VCardComposer;

import com.dordero.android.ibackup.activity.phone.ExportTask;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

public class VcardExporter {
	Context context;

	public VcardExporter(Context context) {
		this.context = context;
	}

	/**
	 * conList and exportTask must be non-null. The context parameter is not read here, and the
	 * excludeLabelsAndGroups and selQualifier flags are not consulted in this method.
	 */
	public boolean exportContacts(Context context, ArrayList<Contact> conList, String exportPath, String selQualifier,
			boolean excludeLabelsAndGroups, ExportTask exportTask) {
		boolean status = false;
		OutputStreamWriter out = null;

		try {
			out = new OutputStreamWriter(new FileOutputStream(exportPath), "UTF-8");

			// Cancellation is checked before each contact. A cancelled run breaks out, closes the
			// file and still returns true, leaving only the cards written so far.
			for (int i = 0; i < conList.size(); i++) {
				if (exportTask.isCancelled())
					break;
				Contact contact = conList.get(i);
				VCardComposer mbc = new VCardComposer();

				ContactStruct vcardContact = new ContactStruct();
				if (contact != null) {
					// A name that is blank after trimming becomes "No Name". The untrimmed result
					// of buildDisplayName is stored otherwise.
					vcardContact.name = (!buildDisplayName(contact).trim().equalsIgnoreCase("")) ? buildDisplayName(contact)
							: "No Name";
					ArrayList<PhoneNumber> phoneNumbers = contact.phoneNumbers;
					if (phoneNumbers != null) {
						for (PhoneNumber pn : phoneNumbers) {
							// Every branch below overwrites the default. Type code 0 keeps the
							// entry's own label, and codes outside the listed cases become type 0
							// with a null label; for example "17" maps to 3 and "25" to 0. A null
							// or non-numeric code throws and ends the whole export with false.
							int type = 3;
							String customLabel = null;

							// map the stored phone type code to the vCard phone type
							switch (Integer.parseInt(pn.getTypeCode())) {

							case 0:
								customLabel = pn.getLabel();
								type = 0;
								break;
							case 1:
								type = 1;
								break;
							case 2:
								type = 2;
								break;
							case 3:
							case 10:
							case 17:
							case 18:
								type = 3;
								break;
							case 4:
								type = 4;
								break;
							case 5:
								type = 5;
								break;
							case 6:
								type = 6;
								break;
							case 7:
							case 8:
							case 9:
							case 11:
							case 12:
							case 13:
							case 14:
							case 15:
							case 16:
							case 19:
							case 20:
								type = 7;
								break;
							default:
								type = 0;
								break;
							}
							vcardContact.addPhone(type, pn.getNumber(), customLabel, true);
						}
					}
					ArrayList<EmailEntry> emailEntries = contact.emailAddresses;
					if (emailEntries != null) {

						for (EmailEntry ee : emailEntries) {
							// The email type is parsed from displayLabel and the comment is passed
							// as the label; a non-numeric displayLabel aborts the export.
							vcardContact.addContactmethod(1, Integer.parseInt(ee.getDisplayLabel()), ee.getAddress(), ee.getComment(), true);
						}
					}
					ArrayList<LabeledEntry> labeledEntries = contact.labeledEntries;
					if (labeledEntries != null) {
						for (LabeledEntry le : labeledEntries) {
							vcardContact.addContactmethod(3, Integer.parseInt(le.getTypeCode()), le.getValue(), le.getName(), true);

						}
					}

					ArrayList<PostalAddress> addresses = contact.addresses;
					if (addresses != null) {

						for (PostalAddress pa : addresses) {
							// The type integer is parsed from the formatted-address field, and the
							// text comes from formatAddress; a non-numeric value there ends the
							// export with false.
							vcardContact.addContactmethod(2, Integer.parseInt(pa.getFormattedAddress()), formatAddress(pa), pa.getLabel(), true);
						}
					}

					ArrayList<OrganizationInfo> orgInfo = contact.organizations;
					if (orgInfo != null)
						for (OrganizationInfo oi : orgInfo) {
							vcardContact.addContactmethod(4, Integer.parseInt(oi.getDivision()), buildOrganizationNote(oi),
									oi.getTicker(), true);
						}
					if (contact.groups != null) {
						// Each group is a person note {Data row id, text}: the vCard NOTE is the text.
						ArrayList<String> stringGroup = new ArrayList<String>();
						for (String[] groups : contact.groups) {
							StringBuilder innerGroup = new StringBuilder("");
							// Starts at index 1, skipping the row id, and concatenates the
							// remaining elements with no separator; for example {"12","Team","A"}
							// gives "TeamA".
							for (int g = 1; g < groups.length; g++) {
								innerGroup.append(groups[g]);
							}
							stringGroup.add(innerGroup.toString());
						}
						vcardContact.notes = stringGroup;
					}
					out.write(mbc.createVCard(vcardContact, 2));
					out.write("\n");
				}
			}
			// The finally block closes the writer again, which the Closeable contract makes a
			// no-op.
			out.close();
			status = true;
		} catch (Exception e) {

			// Any failure, including parse errors, returns false and leaves the partly written
			// file at exportPath.
			status = false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
				}
			}
		}

		return status;
	}

	/**
	 * A non-blank region is returned alone, and all other parts are ignored. Otherwise the
	 * non-blank parts are joined with commas in the order neighborhood, country, postal code,
	 * street, extended address, PO box, city; isEmpty decides whether a comma is needed. For
	 * example country "France", street "1 Rue", city "Lyon" gives "France,1 Rue,Lyon". Values are
	 * added untrimmed, and an all-blank address gives "".
	 */
	String formatAddress(PostalAddress pa) {
		boolean isEmpty = true;
		String street = pa.getStreet();
		String city = pa.getCity();
		String region = pa.getRegion();
		String postCode = pa.getPostalCode();
		String country = pa.getCountry();
		String extAddress = pa.getExtendedAddress();
		String poBox = pa.getPoBox();
		String neighborhood = pa.getNeighborhood();
		String formattedAddress = "";

		// a non-empty region is used on its own
		if (region != null && !region.trim().equalsIgnoreCase("")) {
			formattedAddress += region;
		} else {
			if (neighborhood != null && !neighborhood.trim().equalsIgnoreCase("")) {
				formattedAddress += neighborhood;
				isEmpty = false;

			}

			if (country != null && !country.trim().equalsIgnoreCase("")) {
				if (isEmpty) {
					formattedAddress += country;
					isEmpty = false;

				} else
					formattedAddress += "," + country;

			}

			if (postCode != null && !postCode.trim().equalsIgnoreCase("")) {
				if (isEmpty) {
					formattedAddress += postCode;
					isEmpty = false;

				} else
					formattedAddress += "," + postCode;

			}

			if (street != null && !street.trim().equalsIgnoreCase("")) {
				if (isEmpty) {
					formattedAddress += street;
					isEmpty = false;

				} else
					formattedAddress += "," + street;

			}

			if (extAddress != null && !extAddress.trim().equalsIgnoreCase("")) {
				if (isEmpty) {
					formattedAddress += extAddress;
					isEmpty = false;

				} else
					formattedAddress += "," + extAddress;

			}

			if (poBox != null && !poBox.trim().equalsIgnoreCase("")) {
				if (isEmpty) {
					formattedAddress += poBox;
					isEmpty = false;

				} else
					formattedAddress += "," + poBox;

			}

			if (city != null && !city.trim().equalsIgnoreCase("")) {
				if (isEmpty) {
					formattedAddress += city;

				} else
					formattedAddress += "," + city;

			}
		}

		return formattedAddress;

	}

	/**
	 * Only null is tested here, so an empty displayName yields "" and the caller substitutes "No
	 * Name". Each other non-null part gets a trailing space, for example given "Ann", family "Lee"
	 * gives "Ann Lee ".
	 */
	String buildDisplayName(Contact c) {
		String displayName = c.displayName;
		String givenName = c.givenName;
		String middleName = c.middleName;
		String familyName = c.familyName;
		String suffix = c.nameSuffix;
		String prefix = c.namePrefix;

		String name = "";

		if (displayName != null) {
			name += displayName;
		} else {
			if (prefix != null) {
				name += prefix + " ";
			}

			if (givenName != null) {
				name += givenName + " ";
			}
			if (middleName != null) {
				name += middleName + " ";
			}
			if (familyName != null) {
				name += familyName + " ";
			}

			if (suffix != null) {

				name += suffix;

			}

		}

		return name;
	}

	/**
	 * Each non-blank field adds one labeled line ending in a newline, for example company "Foo",
	 * title "Lead" gives "Company:Foo\nTitle: Lead\n". The result is "" when all fields are blank.
	 */
	String buildOrganizationNote(OrganizationInfo oi) {
		String note = "";
		String company = oi.getCompany();
		String title = oi.getTitle();
		String department = oi.getDepartment();
		String desc = oi.getJobDescription();
		String loc = oi.getLocation();
		String phoName = oi.getPhoneticName();

		if (company != null && !company.trim().equalsIgnoreCase("")) {
			note += "Company:" + company + "\n";
		}

		if (title != null && !title.trim().equalsIgnoreCase("")) {
			note += "Title: " + title + "\n";
		}

		if (department != null && !department.trim().equalsIgnoreCase("")) {
			note += "Department: " + department + "\n";
		}

		if (desc != null && !desc.trim().equalsIgnoreCase("")) {
			note += "Job Description: " + desc + "\n";
		}

		if (loc != null && !loc.trim().equalsIgnoreCase("")) {
			note += "Location: " + loc + "\n";
		}

		if (phoName != null && !phoName.trim().equalsIgnoreCase("")) {
			note += "Phonetic Name: " + phoName + "\n";
		}

		return note;

	}

}
