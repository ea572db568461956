/*
 * Restores a chosen subset of backed-up contacts into the device contacts provider on a background
 * AsyncTask, then tells a listener it has finished. restoreContacts picks the selected entries and
 * hands them to restore. restore may first delete the existing contacts, then downloads every
 * needed photo from the server as one zip file, then walks the contacts. For each contact it
 * either reuses a matching raw contact (when the backup path names this device) or inserts a new
 * one, and the update methods queue insert or update operations into the shared updateContacts
 * list, which restore applies in batches. Photos are applied per contact at once, read from the
 * downloaded zip through the decompress field, and most failures are swallowed with only the last
 * message kept in strResult.
 */
package com.dordero.android.ibackup.activity.phone;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;

import com.dordero.android.ibackup.activity.R;
import com.dordero.android.ibackup.activity.util.HttpUtils;
import com.dordero.android.ibackup.activity.util.Utility;
import com.dordero.android.ibackup.activity.util.XMLParser;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;

/**
 * Params, progress and result are all Void: every input arrives through the constructor, and the
 * outcome is signalled only through the listener callback and the strResult field.
 */
public class RestoreContactsTask extends AsyncTask<Void, Void, Void> {
	/**
	 * Listener told on the UI thread after doInBackground returns; setActivity can replace it
	 * before then, and the callback goes to whichever listener was set last.
	 */
	RestoreContactsTaskInterface restoreInterface;

	/**
	 * Holds the text of the most recent failure, either an exception's text or a server error
	 * message; each failure overwrites it, and nothing in this class clears it on success.
	 */
	Object strResult;
	/**
	 * Response code parsed from the server's XML error body, read only when the RESTORE_STATUS
	 * header reports an error.
	 */
	String strResponse;
	Activity myCon;
	/**
	 * When true, restore deletes the phone's existing contacts before adding any restored ones.
	 */
	boolean isDelete;
	/**
	 * Read in parallel with contactList: entry i says whether contactList entry i is restored, so
	 * both lists must line up index by index.
	 */
	ArrayList<Boolean> selectedList;
	ArrayList<ContactDetails> contactList;
	String strversion;
	Boolean isMyPhone;
	/**
	 * Backup location on the server; it prefixes each photo name in the download request, and
	 * restore checks whether it contains this device's model/id string to decide between a
	 * same-phone and a new-contact restore.
	 */
	String strSelectedDrivePath;

	private XMLParser parser;
	private SharedPreferences settings;
	/**
	 * Value of the RESTORE_STATUS response header, set by whichever download method ran and set to
	 * empty when the header is absent; "ERROR" in any letter case makes getPhotosFromServer treat
	 * the body as an error reply.
	 */
	private String strRestoreStatus;
	/**
	 * Largest number of queued operations restore sends in one applyBatch call while it walks the
	 * contacts; deleteAddressBook uses the same limit as a literal 400.
	 */
	int CONTACT_XML_SIZE = 400;
	/**
	 * Opened in restore over every data row's id, raw contact id and mimetype, and closed and
	 * nulled when restore finishes.
	 */
	private Cursor dataCursor;
	/**
	 * Queue of pending provider operations shared by restore and every update method except
	 * updatePhotos; restore creates it, the update methods append to it, and restore trims,
	 * applies and replaces it with the carried-over remainder.
	 */
	private ArrayList<ContentProviderOperation> updateContacts;
	/**
	 * Account type read from preferences by the non-share download only; getPhotosFromServer uses
	 * it to pick the XMLParser mode.
	 */
	private String acctType;
	/**
	 * Built in restore on the path returned by getPhotosFromServer, and read by updatePhotos to
	 * get each photo's zip stream by file name.
	 */
	private Decompress decompress;
	/**
	 * Starts true and every assignment in this class sets it to true, so the extra account-less
	 * RawContacts insert in the update methods runs only if something outside this class clears
	 * it.
	 */
	boolean accountInfoAdded = true;
	/**
	 * Private and never changed, so every raw contact that insertRawcontact creates has
	 * aggregation disabled.
	 */
	private boolean shouldAggregate = false;

	/**
	 * Chooses the shared-backup download (server address and cookie from the share preferences)
	 * over the normal credential-based download.
	 */
	private boolean isfromShare = false;

	/**
	 * Only stores its arguments; no provider or network work happens until the task is executed.
	 */
	RestoreContactsTask(RestoreContactsTaskInterface activity,
			Activity swipeActivity, boolean isDelete,
			ArrayList<Boolean> selectedList,
			ArrayList<ContactDetails> contactList, String strversion,
			Boolean isMyPhone, String strSelectedDrivePath, boolean isfromShare) {
		this.restoreInterface = activity;
		this.myCon = swipeActivity;
		this.isDelete = isDelete;
		this.selectedList = selectedList;
		this.contactList = contactList;
		this.strversion = strversion;
		this.isMyPhone = isMyPhone;
		this.strSelectedDrivePath = strSelectedDrivePath;
		this.isfromShare = isfromShare;
	}

	/**
	 * Runs on a worker thread and does all provider and network work; restoreContacts catches
	 * exceptions itself, so they end up in strResult instead of escaping the task.
	 */
	@Override
	protected Void doInBackground(Void... params) {
		restoreContacts();
		return null;
	}

	/**
	 * AsyncTask calls this on the UI thread only when the task was not cancelled, so a cancelled
	 * restore never reaches the listener.
	 */
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		restoreInterface.onRestoreContactTaskCompleted();
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

	}

	/**
	 * Lets the caller swap the completion listener while the task runs; only the reference is
	 * replaced, and the work in progress is not affected.
	 */
	void setActivity(RestoreContactsTaskInterface restoreInterface) {
		this.restoreInterface = restoreInterface;
	}

	/**
	 * Turns the boolean selection into the list of contacts to restore. Example: selectedList
	 * [true, false, true] gives selectedIds [0, 2], so contactList entries 0 and 2 go to restore.
	 * With nothing selected, restore is not called, so the delete option is not applied either.
	 * Any exception, such as selectedList being longer than contactList, is stored as text in
	 * strResult.
	 */
	private void restoreContacts() {

		ArrayList<ContactDetails> restoreAddressBookIds = new ArrayList<ContactDetails>();
		ArrayList<Integer> selectedIds = new ArrayList<Integer>();
		try {
			for (int i = 0; i < selectedList.size(); i++) {
				if (selectedList.get(i) == true) {
					selectedIds.add(i);
				}

			}

			if (selectedIds.size() > 0) {
				for (int i = 0; i < selectedIds.size(); i++) {
					restoreAddressBookIds.add(contactList.get(selectedIds
							.get(i)));
				}
				restore(restoreAddressBookIds);
			}
		} catch (Exception e) {
			strResult = e.toString();

		}

	}

	/**
	 * Deletes every contact the aggregated Contacts table returns; in the contacts provider,
	 * deleting a contact also removes its raw contacts and their data. Deletes are sent in
	 * batches, and cancelling stops the scan, but the deletes already queued are still applied
	 * after the loop.
	 */
	private void deleteAddressBook() {
		ContentResolver cr = myCon.getContentResolver();
		Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null,
				null, null, null);
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		while (cur.moveToNext() && !isCancelled()) {
			try {
				// Contacts and Data both name their id column _id, so this reads the contact id.
				Long contactID = cur.getLong(cur
						.getColumnIndex(ContactsContract.Data._ID));

				ContentProviderOperation op = ContentProviderOperation
						.newDelete(
								ContentUris.withAppendedId(
										ContactsContract.Contacts.CONTENT_URI,
										(Long) contactID)).build();

				// The size check runs before adding, so a batch holds at most 400 deletes.
				// Example: rows 1 to 400 are queued; on row 401 those 400 are applied and the list
				// cleared, and row 401 starts the next batch.
				if (ops.size() >= 400) {
					cr.applyBatch(ContactsContract.AUTHORITY, ops);
					ops.clear();
				}
				ops.add(op);

			} catch (Exception e) {
				// A failed batch, or a bad row, drops every delete queued so far, and scanning
				// continues with an empty list.
				ops.clear();
			}
		}
		cur.close();

		// Sends the last partial batch, which holds between 1 and 400 deletes.
		if (ops.size() > 0) {
			try {
				cr.applyBatch(ContactsContract.AUTHORITY, ops);
				ops.clear();
			} catch (Exception e) {
				ops.clear();
			}

		}
	}

	/**
	 * Cancellation is cooperative: the delete scan, the per-contact loop in restore and the zip
	 * download loop each check isCancelled() between steps.
	 */
	@Override
	protected void onCancelled() {
		super.onCancelled();
	}

	/**
	 * Drives the restore of the given contacts. The order matters: the optional delete runs first;
	 * the single zip download happens before any contact is touched, so updatePhotos can read from
	 * decompress; and each contact's raw contact is settled before its data rows are queued,
	 * because new rows depend on the id it sets.
	 */
	private void restore(ArrayList<ContactDetails> addressbookList) {
		// A fresh queue for each run, so no operations from an earlier run are carried over.
		updateContacts = new ArrayList<ContentProviderOperation>();

		if (isDelete) {
			deleteAddressBook();
		}

		Uri uri = null;
		// remove duplicates from the contact list before restoring
		addressbookList = Utility.removeDuplicateFromContacts(myCon, addressbookList);

		// A null or empty list after filtering leaves the device untouched, apart from any delete
		// already done above.
		if (addressbookList != null && addressbookList.size() > 0) {
			String strPhotoName;
			uri = RawContacts.CONTENT_URI;
			String[] projection = new String[] { Data._ID };

			Cursor cur = myCon.getContentResolver().query(uri, projection,
					RawContacts.DELETED + "=?", null, null);

			// check whether rawrecord contains Data
			boolean rawContactId;
			uri = Data.CONTENT_URI;
			projection = new String[] { Data._ID, Data.RAW_CONTACT_ID,
					Data.MIMETYPE };

			dataCursor = myCon.getContentResolver().query(uri, projection, null,
					null, null);

			// Collects one photo file name per contact: only the first PhotoDetails entry counts,
			// and null names or "noimage" in any letter case are skipped. These names become the p
			// parameters of the zip request.
			Vector<String> photos = new Vector<String>();
			for (int i = 0; i < addressbookList.size(); i++) {
				ContactDetails contactDetails = addressbookList.get(i);
				if (contactDetails != null) {
					ArrayList<PhotoDetails> arrayList = contactDetails.getPhoto();
					if (arrayList != null) {
						PhotoDetails photoDetails = arrayList.get(0);
						if (photoDetails != null) {
							strPhotoName = photoDetails.getPhotoName();
							if (strPhotoName != null && !strPhotoName.equalsIgnoreCase("noimage")) {
								photos.add(strPhotoName);
							}
						}
					}

				}
			}
			String responsePath;
			if (strversion.equalsIgnoreCase("") && isMyPhone) {
				responsePath = getPhotosFromServer(photos);
			} else {
				responsePath = getPhotosFromServer(photos);
			}
			// Decompress receives whatever getPhotosFromServer returned: the zip path on success,
			// an empty string after a server error or failed download, or the localized
			// protocol-error text.
			decompress = new Decompress(responsePath);
			// The loop stops early on cancellation; operations still queued at that point are not
			// applied, because the final flush below only runs when i reaches the last index.
			for (int i = 0; i < addressbookList.size() && !isCancelled(); i++) {
				ContactDetails contactDetails = addressbookList.get(i);

				// Stay empty unless an existing raw contact is found; the update methods read
				// primaryRawId only when existingRawContact is true.
				String primaryRawId = "";
				String strPrimaryName = "";

				rawContactId = false;
				boolean existingRawContact = false;

				// When the backup path contains this device's model/id string, the contact is
				// looked up on the phone by display name and original contact id, so its data rows
				// can be updated in place; a backup from another device always gets a new raw
				// contact.
				if (strSelectedDrivePath.contains(Utility
						.getdeviceModel_deviceId(myCon))) {// for same phone
															// restore

					int sdk_Version = android.os.Build.VERSION.SDK_INT;

					uri = Data.CONTENT_URI;
					Cursor phoneCursor = null;
					String[] projections = { Data.RAW_CONTACT_ID,
							Data.DISPLAY_NAME };

					// LIKE with no wildcards added compares the whole name, case-insensitively for
					// ASCII letters in SQLite, while the contact id must match exactly; the first
					// matching row supplies the raw contact id.
					String selection = Data.DISPLAY_NAME + " LIKE ? AND "
							+ Data.CONTACT_ID + " == ?";
					phoneCursor = myCon.getContentResolver().query(uri, projections,
							selection,
							new String[] { contactDetails.getDisplayName(),
									contactDetails.getContactID() }, null);
					if (phoneCursor != null && phoneCursor.getCount() > 0) {
						phoneCursor.moveToFirst();
						primaryRawId = phoneCursor.getString(phoneCursor
								.getColumnIndex(Data.RAW_CONTACT_ID));
						strPrimaryName = phoneCursor.getString(phoneCursor
								.getColumnIndex(Data.DISPLAY_NAME));
						Log.e("PRIMARY NAME", strPrimaryName);
						rawContactId = true;
						existingRawContact = true;
					} else {
						// No match on the phone: a new raw contact is created and, as on a
						// different phone, its id is written into contactDetails for the update
						// methods.
						rawContactId = insertRawcontact(contactDetails);
					}
					phoneCursor.close();

				} else {
					rawContactId = insertRawcontact(contactDetails);
				}

				// If the raw contact insert failed, no data rows are queued for this contact, but
				// the batch check below still runs. Each update method receives existingRawContact
				// in its rawContactId parameter, so inside them that flag means the raw contact
				// found on the phone is reused.
				if (rawContactId) {
					updateName(contactDetails, existingRawContact, primaryRawId);

					updateEmail(contactDetails, existingRawContact,
							primaryRawId);

					updatePhone(contactDetails, existingRawContact,
							primaryRawId);

					updateIMs(contactDetails, existingRawContact, primaryRawId);

					updateNote(contactDetails, existingRawContact, primaryRawId);

					updateAddress(contactDetails, existingRawContact, primaryRawId);

					updateOrganizations(contactDetails, existingRawContact,
							primaryRawId);

					updateWebsites(contactDetails, existingRawContact, primaryRawId);

					updateNicknames(contactDetails, existingRawContact, primaryRawId);

					// Photos are written at once, before the queued text rows are applied; for a
					// new raw contact this works because insertRawcontact inserted it directly and
					// not through the queue.
					updatePhotos(contactDetails, existingRawContact, primaryRawId);

				}

				// Flushes when the queue reaches CONTACT_XML_SIZE or at the last contact. Example
				// with 430 queued at a middle contact: operations 400 to 429 go to
				// arTempUpateContacts, the queue is cut to the first 400 and applied, and the 30
				// leftovers become the new queue. At the last contact with 150 queued, nothing is
				// carried over and all 150 are applied.
				int count = updateContacts.size();

				if (count >= CONTACT_XML_SIZE || i == addressbookList.size() - 1) {
					ArrayList<ContentProviderOperation> arTempUpateContacts = new ArrayList<ContentProviderOperation>();
					try {
						// Copies everything past the first CONTACT_XML_SIZE operations; the loop
						// body does not run when 400 or fewer are queued.
						for (int j = CONTACT_XML_SIZE; j < updateContacts
								.size(); j++) {
							arTempUpateContacts.add(updateContacts.get(j));
						}

						if (count > CONTACT_XML_SIZE) {
							// applyBatch takes an ArrayList and subList returns only a List view,
							// so the first 400 are copied into a new ArrayList before the queue is
							// replaced.
							List<ContentProviderOperation> subList = updateContacts
									.subList(0, CONTACT_XML_SIZE);
							ArrayList<ContentProviderOperation> newList = new ArrayList<ContentProviderOperation>();
							newList.addAll(subList);
							updateContacts = newList;
						}
						myCon.getContentResolver().applyBatch(
								ContactsContract.AUTHORITY, updateContacts);
					} catch (Exception e) {
						// A failed batch is not retried: the finally block replaces the queue with
						// the carried-over part, so the failed operations are dropped and only the
						// exception text is kept.
						strResult = e.toString();

					} finally {
						// Runs whether or not the batch succeeded, so the carried-over operations
						// become the new queue in both cases.
						updateContacts = arTempUpateContacts;

						try {
							// At the last contact the leftovers go out as one more batch that is
							// not capped at CONTACT_XML_SIZE, and its failures are ignored.
							// Example: 950 queued at the end sends 400, then 550.
							if (i == addressbookList.size() - 1) {
								if (updateContacts.size() > 0) {
									myCon.getContentResolver().applyBatch(
											ContactsContract.AUTHORITY,
											updateContacts);
								}

							}

						} catch (Exception e) {

						}

					}

				}
			}

			cur.close();
			dataCursor.close();
			dataCursor = null;

		}
	}

	/**
	 * Queues the structured-name row for a contact. When a raw contact on the phone is reused and
	 * the backup holds a name data id, that id is checked on the phone: an existing name row is
	 * updated in place, otherwise a new name row is inserted for primaryRawId. For a new raw
	 * contact the row is inserted against contactDetails.getID(), which insertRawcontact filled
	 * in. Returns false only when an exception occurs.
	 */
	private boolean updateName(ContactDetails contactDetails,
			boolean rawContactId, String primaryRawId) {
		boolean result = false;
		Uri uri = Data.CONTENT_URI;
		boolean hasRecord = false;
		try {
			if (rawContactId && contactDetails.getNameDataID() != null
					&& contactDetails.getNameDataID().trim().length() != 0) {

				Cursor phoneCursor = null;
				String[] projections = { Data._ID };

				phoneCursor = myCon.getContentResolver().query(
						uri,
						projections,
						Data._ID + " == ? and " + Data.MIMETYPE
								+ "=='vnd.android.cursor.item/name'",
						new String[] { contactDetails.getNameDataID().trim() },
						null);
				if (phoneCursor != null && phoneCursor.getCount() > 0) {
					hasRecord = true;
				}
				if (phoneCursor != null) {
					phoneCursor.close();
				}

			}

			ContentValues values = new ContentValues();

			boolean blnUpdateData = false;
			// Each non-null part is trimmed and marks that there is something to write; an empty
			// string still counts, so a row is queued only when at least one part is non-null.
			if (contactDetails.getFamilyName() != null) {
				blnUpdateData = true;

				values.put(StructuredName.FAMILY_NAME, contactDetails
						.getFamilyName().trim());

			}
			if (contactDetails.getGivenName() != null) {
				blnUpdateData = true;
				values.put(StructuredName.GIVEN_NAME, contactDetails
						.getGivenName().trim());

			}
			if (contactDetails.getMiddleName() != null) {
				blnUpdateData = true;

				values.put(StructuredName.MIDDLE_NAME, contactDetails
						.getMiddleName().trim());

			}
			if (contactDetails.getPhoneticFamilyName() != null) {
				blnUpdateData = true;

				values.put(StructuredName.PHONETIC_FAMILY_NAME, contactDetails
						.getPhoneticFamilyName().trim());

			}
			if (contactDetails.getPhoneticGivenName() != null) {
				blnUpdateData = true;
				values.put(StructuredName.PHONETIC_GIVEN_NAME, contactDetails
						.getPhoneticGivenName().trim());

			}
			if (contactDetails.getPhoneticMiddleName() != null) {
				blnUpdateData = true;

				values.put(StructuredName.PHONETIC_MIDDLE_NAME, contactDetails
						.getPhoneticMiddleName().trim());

			}
			if (contactDetails.getPrefix() != null) {
				blnUpdateData = true;

				values.put(StructuredName.PREFIX, contactDetails.getPrefix()
						.trim());

			}
			if (contactDetails.getSuffix() != null) {
				blnUpdateData = true;
				values.put(StructuredName.SUFFIX, contactDetails.getSuffix()
						.trim());

			}

			// An update keeps the row's current raw contact, so RAW_CONTACT_ID is set only for
			// inserts.
			if (rawContactId && !hasRecord) {
				values.put(Data.RAW_CONTACT_ID, primaryRawId);
			} else if (!hasRecord) {
				values.put(Data.RAW_CONTACT_ID, contactDetails.getID());
			}
			values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);

			// The update selection repeats the mimetype, so a data id that now belongs to another
			// kind of row is not overwritten.
			if (hasRecord && blnUpdateData) {

				String where = Data._ID + "=? and " + Data.MIMETYPE + "=?";
				String[] params = new String[] {
						contactDetails.getNameDataID().trim(),
						StructuredName.CONTENT_ITEM_TYPE };

				updateContacts.add(ContentProviderOperation.newUpdate(uri)
						.withValues(values).withSelection(where, params)
						.build());

			} else if (blnUpdateData) {

				// This branch is skipped while accountInfoAdded stays true; when taken, an
				// account-less raw contact insert is queued ahead of the data row, and the flag is
				// set again so it happens once.
				if (!accountInfoAdded) {
					updateContacts
							.add(ContentProviderOperation
									.newInsert(
											ContactsContract.RawContacts.CONTENT_URI)
									.withValue(
											ContactsContract.RawContacts.ACCOUNT_TYPE,
											null)
									.withValue(
											ContactsContract.RawContacts.ACCOUNT_NAME,
											null).build());
					accountInfoAdded = true;
				}

				updateContacts.add(ContentProviderOperation.newInsert(uri)
						.withValues(values).build());

			}

			result = true;
		} catch (Exception e) {

		}

		return result;
	}

	/**
	 * Queues one email row per backed-up address, with the same update-or-insert rule as
	 * updateName and the email mimetype. Entries with a null type are skipped. Returns true when
	 * the list is non-empty, even if every entry was skipped, and false when it is null or an
	 * exception ends the loop; rows queued before the exception stay queued.
	 */
	private boolean updateEmail(ContactDetails contactDetails,
			boolean rawContactId, String primaryRawId) {
		boolean result = false;
		Uri uri = Data.CONTENT_URI;
		try {

			ArrayList<EmailDetails> emailDetails = contactDetails.getEmails();
			if (emailDetails != null) {

				for (int i = 0; i < emailDetails.size(); i++) {
					EmailDetails email = emailDetails.get(i);

					boolean hasRecord = false;

					if (rawContactId && email.getEmailDataID() != null
							&& email.getEmailDataID().trim().length() != 0) {

						String[] projections = { Data._ID, Data.RAW_CONTACT_ID };
						Cursor phoneCursor = null;
						uri = Data.CONTENT_URI;
						phoneCursor = myCon.getContentResolver().query(
								uri,
								projections,
								Data._ID + " == ? and "
										+ Data.MIMETYPE
										+ "=='vnd.android.cursor.item/email_v2'",
								new String[] { email.getEmailDataID().trim() },
								null);
						phoneCursor.moveToFirst();
						if (phoneCursor != null && phoneCursor.getCount() > 0) {
							hasRecord = true;
						}
						if (phoneCursor != null) {
							phoneCursor.close();
						}

					}

					ContentValues values = new ContentValues();

					if (email.getEmailType() != null) {

						values.put(Email.TYPE, email.getEmailType());

						// Both the display name and the address column receive the address text as
						// given; a custom label is added only when present, and trimmed.
						values.put(Email.DISPLAY_NAME, email.getEmail());

						values.put(Email.ADDRESS, email.getEmail());

						if (email.getCustomLabel() != null) {
							values.put(Email.LABEL, email.getCustomLabel()
									.trim());
						}

						if (rawContactId && !hasRecord) {
							values.put(Data.RAW_CONTACT_ID, primaryRawId);
						} else if (!hasRecord) {
							values.put(Data.RAW_CONTACT_ID,
									contactDetails.getID());
						}

						values.put(Data.MIMETYPE,
								Email.CONTENT_ITEM_TYPE);

						if (hasRecord) {

							String where = Data._ID + "=? and " + Data.MIMETYPE
									+ "=?";
							String[] params = new String[] {
									email.getEmailDataID().trim(),
									Email.CONTENT_ITEM_TYPE };
							updateContacts.add(ContentProviderOperation
									.newUpdate(uri).withValues(values)
									.withSelection(where, params).build());

						} else {

							if (!accountInfoAdded) {
								updateContacts
										.add(ContentProviderOperation
												.newInsert(
														ContactsContract.RawContacts.CONTENT_URI)
												.withValue(
														ContactsContract.RawContacts.ACCOUNT_TYPE,
														null)
												.withValue(
														ContactsContract.RawContacts.ACCOUNT_NAME,
														null).build());

								accountInfoAdded = true;
							}
							updateContacts.add(ContentProviderOperation
									.newInsert(uri).withValues(values).build());

						}
					}
				}
				result = emailDetails.size() > 0;
			}

		} catch (Exception e) {

		}

		return result;
	}

	/**
	 * Same update-or-insert rule for phone numbers. The number is stored exactly as given, while
	 * the data id used for the lookup and the custom label are trimmed; entries with a null type
	 * are skipped.
	 */
	private boolean updatePhone(ContactDetails contactDetails,
			boolean rawContactId, String primaryRawId) {
		boolean result = false;
		Uri uri = Data.CONTENT_URI;
		try {

			ArrayList<PhoneDetails> phoneDetails = contactDetails.getPhones();
			if (phoneDetails != null) {
				for (int i = 0; i < phoneDetails.size(); i++) {
					PhoneDetails phone = phoneDetails.get(i);

					boolean hasRecord = false;

					if (rawContactId && phone.getPhoneDataID() != null
							&& phone.getPhoneDataID().trim().length() != 0) {

						Cursor phoneCursor = null;
						String[] projections = { Data._ID };
						phoneCursor = myCon.getContentResolver().query(
								uri,
								projections,
								Data._ID + " == ? and "
										+ Data.MIMETYPE
										+ "=='vnd.android.cursor.item/phone_v2'",
								new String[] { phone.getPhoneDataID().trim() },
								null);
						if (phoneCursor != null && phoneCursor.getCount() > 0) {
							hasRecord = true;
						}
						if (phoneCursor != null) {
							phoneCursor.close();
						}

					}

					ContentValues values = new ContentValues();

					if (phone.getPhoneType() != null) {

						values.put(Phone.TYPE, phone.getPhoneType());
						values.put(Phone.NUMBER, phone.getPhone());
						if (phone.getCustomLabel() != null) {
							values.put(Phone.LABEL, phone.getCustomLabel()
									.trim());
						}

						if (rawContactId && !hasRecord) {
							values.put(Data.RAW_CONTACT_ID, primaryRawId);
						} else if (!hasRecord) {
							values.put(Data.RAW_CONTACT_ID,
									contactDetails.getID());
						}

						values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);

						if (hasRecord) {

							String where = Data._ID + "=? and " + Data.MIMETYPE
									+ "=?";
							String[] params = new String[] {
									phone.getPhoneDataID().trim(),
									Phone.CONTENT_ITEM_TYPE };
							updateContacts.add(ContentProviderOperation
									.newUpdate(uri).withValues(values)
									.withSelection(where, params).build());

						} else {

							if (!accountInfoAdded) {
								updateContacts
										.add(ContentProviderOperation
												.newInsert(
														ContactsContract.RawContacts.CONTENT_URI)
												.withValue(
														ContactsContract.RawContacts.ACCOUNT_TYPE,
														null)
												.withValue(
														ContactsContract.RawContacts.ACCOUNT_NAME,
														null).build());
								accountInfoAdded = true;

							}
							updateContacts.add(ContentProviderOperation
									.newInsert(uri).withValues(values).build());

						}
					}

				}
				result = phoneDetails.size() > 0;

			}

		} catch (Exception e) {

		}

		return result;
	}

	/**
	 * Same update-or-insert rule for nicknames: the lookup by stored data id happens before the
	 * values are built, and an entry with a null type queues nothing.
	 */
	private boolean updateNicknames(ContactDetails contactDetails,
			boolean rawContactId, String primaryRawId) {
		boolean result = false;
		Uri uri = Data.CONTENT_URI;
		try {

			ArrayList<NicknameDetails> nicknameDetails = contactDetails
					.getNicks();
			if (nicknameDetails != null) {
				for (int i = 0; i < nicknameDetails.size(); i++) {
					NicknameDetails nickname = nicknameDetails.get(i);

					ContentValues values = new ContentValues();
					boolean hasRecord = false;

					if (rawContactId && nickname.getNickDataID() != null
							&& nickname.getNickDataID().trim().length() != 0) {

						String[] projections = { Data._ID };
						Cursor phoneCursor = null;

						phoneCursor = myCon.getContentResolver().query(
								uri,
								projections,
								Data._ID + " == ? and "
										+ Data.MIMETYPE
										+ "=='vnd.android.cursor.item/nickname'",
								new String[] { nickname.getNickDataID().trim() },
								null);
						if (phoneCursor != null && phoneCursor.getCount() > 0) {
							hasRecord = true;
						}
						if (phoneCursor != null) {
							phoneCursor.close();
						}

					}
					if (nickname.getNickType() != null) {
						values.put(Nickname.TYPE, nickname.getNickType());
						values.put(Nickname.NAME, nickname.getNick());

						if (rawContactId && !hasRecord) {
							values.put(Data.RAW_CONTACT_ID, primaryRawId);
						} else if (!hasRecord) {
							values.put(Data.RAW_CONTACT_ID,
									contactDetails.getID());
						}

						values.put(Data.MIMETYPE, Nickname.CONTENT_ITEM_TYPE);

						if (hasRecord) {

							String where = Data._ID + "=? and " + Data.MIMETYPE
									+ "=?";
							String[] params = new String[] {
									nickname.getNickDataID().trim(),
									Nickname.CONTENT_ITEM_TYPE };
							updateContacts.add(ContentProviderOperation
									.newUpdate(uri).withValues(values)
									.withSelection(where, params).build());

						} else {

							if (!accountInfoAdded) {
								updateContacts
										.add(ContentProviderOperation
												.newInsert(
														ContactsContract.RawContacts.CONTENT_URI)
												.withValue(
														ContactsContract.RawContacts.ACCOUNT_TYPE,
														null)
												.withValue(
														ContactsContract.RawContacts.ACCOUNT_NAME,
														null).build());

								accountInfoAdded = true;

							}
							updateContacts.add(ContentProviderOperation
									.newInsert(uri).withValues(values).build());

						}

					}
				}
				result = nicknameDetails.size() > 0;

			}

		} catch (Exception e) {

		}

		return result;
	}

	/**
	 * Each note is a two-element array: index 0 holds the stored data id used for the lookup and
	 * the update selection, and index 1 holds the note text. A null text skips the entry, and the
	 * text is trimmed; an array shorter than two elements throws, which ends the loop and returns
	 * false.
	 */
	private boolean updateNote(ContactDetails contactDetails,
			boolean rawContactId, String primaryRawId) {
		boolean result = false;
		Uri uri = Data.CONTENT_URI;
		try {

			ArrayList<String[]> note = contactDetails.getNote();
			if (note != null) {

				for (int i = 0; i < note.size(); i++) {

					String[] strNote = note.get(i);
					ContentValues values = new ContentValues();
					boolean hasRecord = false;
					if (rawContactId && strNote[0] != null
							&& strNote[0].trim().length() != 0) {

						String[] projections = { Data._ID };
						Cursor phoneCursor = null;

						phoneCursor = myCon.getContentResolver().query(
								uri,
								projections,
								Data._ID + " == ? and " + Data.MIMETYPE
										+ "=='vnd.android.cursor.item/note'",
								new String[] { strNote[0].trim() }, null);
						if (phoneCursor != null && phoneCursor.getCount() > 0) {
							hasRecord = true;
						}
						if (phoneCursor != null) {
							phoneCursor.close();
						}

					}
					if (strNote[1] != null) {

						values.put(Note.NOTE, strNote[1].trim());

						if (rawContactId && !hasRecord) {
							values.put(Data.RAW_CONTACT_ID, primaryRawId);
						} else if (!hasRecord) {
							values.put(Data.RAW_CONTACT_ID,
									contactDetails.getID());
						}

						values.put(Data.MIMETYPE, Note.CONTENT_ITEM_TYPE);
						if (hasRecord) {

							String where = Data._ID + "=? and " + Data.MIMETYPE
									+ "=?";
							String[] params = new String[] { strNote[0].trim(),
									Note.CONTENT_ITEM_TYPE };
							updateContacts.add(ContentProviderOperation
									.newUpdate(uri).withValues(values)
									.withSelection(where, params).build());

						} else {

							if (!accountInfoAdded) {
								updateContacts
										.add(ContentProviderOperation
												.newInsert(
														ContactsContract.RawContacts.CONTENT_URI)
												.withValue(
														ContactsContract.RawContacts.ACCOUNT_TYPE,
														null)
												.withValue(
														ContactsContract.RawContacts.ACCOUNT_NAME,
														null).build());
								accountInfoAdded = true;

							}
							updateContacts.add(ContentProviderOperation
									.newInsert(uri).withValues(values).build());

						}
					}
				}
				result = note.size() > 0;
			}

		} catch (Exception e) {

		}

		return result;
	}

	/**
	 * Same update-or-insert rule for instant-messaging entries. The protocol column gets the
	 * service value and DATA1, the IM handle column, gets the account id; a custom protocol name
	 * is written only when present.
	 */
	private boolean updateIMs(ContactDetails contactDetails,
			boolean rawContactId, String primaryRawId) {
		boolean result = false;
		Uri uri = Data.CONTENT_URI;
		try {
			ArrayList<IMDetails> im = contactDetails.getIm();
			if (im != null) {
				for (int i = 0; i < im.size(); i++) {
					boolean hasRecord = false;

					IMDetails imDetails = im.get(i);

					if (rawContactId && imDetails.getImDataID() != null
							&& imDetails.getImDataID().trim().length() != 0) {

						String[] projections = { Data._ID };
						Cursor phoneCursor = null;

						phoneCursor = myCon.getContentResolver().query(
								uri,
								projections,
								Data._ID + " == ? and "
										+ Data.MIMETYPE
										+ "=='vnd.android.cursor.item/im'",
								new String[] { imDetails.getImDataID().trim() },
								null);
						if (phoneCursor != null && phoneCursor.getCount() > 0) {
							hasRecord = true;
						}
						if (phoneCursor != null) {
							phoneCursor.close();
						}

					}
					ContentValues values = new ContentValues();
					if (imDetails.getImType() != null) {
						values.put(Im.TYPE, imDetails.getImType());
						values.put(Im.PROTOCOL, imDetails.getImService());
						values.put(Data.DATA1, imDetails.getImID());
						if (imDetails.getCustomService() != null) {
							values.put(Im.CUSTOM_PROTOCOL,
									imDetails.getCustomService());
						}
						if (rawContactId && !hasRecord) {
							values.put(Data.RAW_CONTACT_ID, primaryRawId);
						} else if (!hasRecord) {
							values.put(Data.RAW_CONTACT_ID,
									contactDetails.getID());
						}

						values.put(Data.MIMETYPE, Im.CONTENT_ITEM_TYPE);

						if (hasRecord) {

							String where = Data._ID + "=? and " + Data.MIMETYPE
									+ "=?";
							String[] params = new String[] {
									imDetails.getImDataID().trim(),
									Im.CONTENT_ITEM_TYPE };
							updateContacts.add(ContentProviderOperation
									.newUpdate(uri).withValues(values)
									.withSelection(where, params).build());

						} else {

							if (!accountInfoAdded) {
								updateContacts
										.add(ContentProviderOperation
												.newInsert(
														ContactsContract.RawContacts.CONTENT_URI)
												.withValue(
														ContactsContract.RawContacts.ACCOUNT_TYPE,
														null)
												.withValue(
														ContactsContract.RawContacts.ACCOUNT_NAME,
														null).build());

								accountInfoAdded = true;

							}
							updateContacts.add(ContentProviderOperation
									.newInsert(uri).withValues(values).build());

						}
					}
				}
				result = im.size() > 0;
			}

		} catch (Exception e) {

		}

		return result;
	}

	/**
	 * Only the type is required here; every other organization field is written only when
	 * non-null, so on an update a field missing from the backup keeps its current value on the
	 * phone.
	 */
	private boolean updateOrganizations(ContactDetails contactDetails,
			boolean rawContactId, String primaryRawId) {
		boolean result = false;
		Uri uri = Data.CONTENT_URI;
		try {
			ArrayList<OrganizationDetails> organization = contactDetails
					.getOrganization();
			if (organization != null) {
				for (int i = 0; i < organization.size(); i++) {
					OrganizationDetails orgDetails = organization.get(i);

					boolean hasRecord = false;

					if (rawContactId && orgDetails.getOrgDataID() != null
							&& orgDetails.getOrgDataID().trim().length() != 0) {

						String[] projections = { Data._ID };
						Cursor phoneCursor = null;
						phoneCursor = myCon.getContentResolver().query(
								uri,
								projections,
								Data._ID + " == ? and "
										+ Data.MIMETYPE
										+ "=='vnd.android.cursor.item/organization'",
								new String[] { orgDetails.getOrgDataID().trim() },
								null);
						if (phoneCursor != null && phoneCursor.getCount() > 0) {
							hasRecord = true;
						}
						if (phoneCursor != null) {
							phoneCursor.close();
						}

					}

					ContentValues values = new ContentValues();

					if (orgDetails.getType() != null) {
						values.put(Organization.TYPE, orgDetails.getType());
						if (orgDetails.getCompany() != null) {
							values.put(Organization.COMPANY,
									orgDetails.getCompany());
						}
						if (orgDetails.getDepartment() != null) {
							values.put(Organization.DEPARTMENT,
									orgDetails.getDepartment());
						}

						if (orgDetails.getJobdesc() != null) {
							values.put(Organization.JOB_DESCRIPTION,
									orgDetails.getJobdesc());
						}
						if (orgDetails.getLocation() != null) {
							values.put(Organization.OFFICE_LOCATION,
									orgDetails.getLocation());
						}
						if (orgDetails.getPhoneticname() != null) {
							values.put(Organization.PHONETIC_NAME,
									orgDetails.getPhoneticname());
						}
						if (orgDetails.getSymbol() != null) {
							values.put(Organization.SYMBOL,
									orgDetails.getSymbol());
						}
						if (orgDetails.getTitle() != null) {
							values.put(Organization.TITLE,
									orgDetails.getTitle());
						}
						if (orgDetails.getCustomlabel() != null) {
							values.put(Organization.LABEL,
									orgDetails.getCustomlabel());
						}

						if (rawContactId && !hasRecord) {
							values.put(Data.RAW_CONTACT_ID, primaryRawId);
						} else if (!hasRecord) {
							values.put(Data.RAW_CONTACT_ID,
									contactDetails.getID());
						}

						values.put(Data.MIMETYPE,
								Organization.CONTENT_ITEM_TYPE);

						if (hasRecord) {

							String where = Data._ID + "=? and " + Data.MIMETYPE
									+ "=?";
							String[] params = new String[] {
									orgDetails.getOrgDataID().trim(),
									Organization.CONTENT_ITEM_TYPE };
							updateContacts.add(ContentProviderOperation
									.newUpdate(uri).withValues(values)
									.withSelection(where, params).build());

						} else {

							if (!accountInfoAdded) {
								updateContacts
										.add(ContentProviderOperation
												.newInsert(
														ContactsContract.RawContacts.CONTENT_URI)
												.withValue(
														ContactsContract.RawContacts.ACCOUNT_TYPE,
														null)
												.withValue(
														ContactsContract.RawContacts.ACCOUNT_NAME,
														null).build());

								accountInfoAdded = true;

							}
							updateContacts.add(ContentProviderOperation
									.newInsert(uri).withValues(values).build());

						}
					}
				}
				result = organization.size() > 0;
			}

		} catch (Exception e) {

		}

		return result;
	}

	/**
	 * Same pattern for postal addresses: the type is required, each other part is written only
	 * when non-null, and an update leaves parts missing from the backup unchanged on the phone.
	 */
	private boolean updateAddress(ContactDetails contactDetails,
			boolean rawContactId, String primaryRawId) {
		boolean result = false;
		Uri uri = Data.CONTENT_URI;
		try {

			ArrayList<AddressDetails> address = contactDetails.getAddress();
			if (address != null) {
				for (int i = 0; i < address.size(); i++) {
					AddressDetails addressDetails = address.get(i);

					boolean hasRecord = false;

					if (rawContactId
							&& addressDetails.getAddressDataID() != null
							&& addressDetails.getAddressDataID().trim()
									.length() != 0) {

						Cursor phoneCursor = null;
						String[] projections = { Data._ID };
						phoneCursor = myCon.getContentResolver()
								.query(uri,
										projections,
										Data._ID
												+ " == ? and "
												+ Data.MIMETYPE
												+ "=='vnd.android.cursor.item/postal-address_v2'",
										new String[] { addressDetails
												.getAddressDataID().trim() },
										null);
						if (phoneCursor != null && phoneCursor.getCount() > 0) {
							hasRecord = true;
						}
						if (phoneCursor != null) {
							phoneCursor.close();
						}

					}
					ContentValues values = new ContentValues();
					if (addressDetails.getType() != null) {
						values.put(StructuredPostal.TYPE,
								addressDetails.getType());
						if (addressDetails.getCity() != null) {
							values.put(StructuredPostal.CITY,
									addressDetails.getCity());
						}
						if (addressDetails.getCountry() != null) {
							values.put(StructuredPostal.COUNTRY,
									addressDetails.getCountry());
						}
						if (addressDetails.getNeighbourhood() != null) {
							values.put(StructuredPostal.NEIGHBORHOOD,
									addressDetails.getNeighbourhood());
						}
						if (addressDetails.getPobox() != null) {
							values.put(StructuredPostal.POBOX,
									addressDetails.getPobox());
						}
						if (addressDetails.getPostcode() != null) {
							values.put(StructuredPostal.POSTCODE,
									addressDetails.getPostcode());
						}
						if (addressDetails.getRegion() != null) {
							values.put(StructuredPostal.REGION,
									addressDetails.getRegion());
						}
						if (addressDetails.getStreet() != null) {
							values.put(StructuredPostal.STREET,
									addressDetails.getStreet());
						}
						if (addressDetails.getCustomlabel() != null) {
							values.put(StructuredPostal.LABEL,
									addressDetails.getCustomlabel());
						}
						if (rawContactId && !hasRecord) {
							values.put(Data.RAW_CONTACT_ID, primaryRawId);
						} else if (!hasRecord) {
							values.put(Data.RAW_CONTACT_ID,
									contactDetails.getID());
						}

						values.put(Data.MIMETYPE,
								StructuredPostal.CONTENT_ITEM_TYPE);

						if (hasRecord) {

							String where = Data._ID + "=? and " + Data.MIMETYPE
									+ "=?";
							String[] params = new String[] {
									addressDetails.getAddressDataID().trim(),
									StructuredPostal.CONTENT_ITEM_TYPE };
							updateContacts.add(ContentProviderOperation
									.newUpdate(uri).withValues(values)
									.withSelection(where, params).build());

						} else {
							if (!accountInfoAdded) {
								updateContacts
										.add(ContentProviderOperation
												.newInsert(
														ContactsContract.RawContacts.CONTENT_URI)
												.withValue(
														ContactsContract.RawContacts.ACCOUNT_TYPE,
														null)
												.withValue(
														ContactsContract.RawContacts.ACCOUNT_NAME,
														null).build());

								accountInfoAdded = true;

							}
							updateContacts.add(ContentProviderOperation
									.newInsert(uri).withValues(values).build());

						}
					}
				}
				result = address.size() > 0;
			}

		} catch (Exception e) {

		}

		return result;
	}

	/**
	 * Same update-or-insert rule for websites; the URL is stored as given, and entries with a null
	 * type are skipped.
	 */
	private boolean updateWebsites(ContactDetails contactDetails,
			boolean rawContactId, String primaryRawId) {
		boolean result = false;
		Uri uri = Data.CONTENT_URI;
		try {
			ArrayList<WebsiteDetails> website = contactDetails.getWebsite();
			if (website != null) {
				for (int i = 0; i < website.size(); i++) {
					boolean hasRecord = false;
					WebsiteDetails websiteDetails = website.get(i);

					if (rawContactId && websiteDetails.getWebsiteDataID() != null
							&& websiteDetails.getWebsiteDataID().trim().length() != 0) {

						Cursor phoneCursor = null;
						String[] projections = { Data._ID };
						phoneCursor = myCon.getContentResolver().query(
								uri,
								projections,
								Data._ID + " == ? and "
										+ Data.MIMETYPE
										+ "=='vnd.android.cursor.item/website'",
								new String[] { websiteDetails.getWebsiteDataID().trim() },
								null);
						if (phoneCursor != null && phoneCursor.getCount() > 0) {
							hasRecord = true;
						}
						if (phoneCursor != null) {
							phoneCursor.close();
						}

					}
					ContentValues values = new ContentValues();

					if (websiteDetails.getType() != null) {
						values.put(Website.TYPE, websiteDetails.getType());
						values.put(Website.URL, websiteDetails.getWebsite());
						if (rawContactId && !hasRecord) {
							values.put(Data.RAW_CONTACT_ID, primaryRawId);
						} else if (!hasRecord) {
							values.put(Data.RAW_CONTACT_ID,
									contactDetails.getID());
						}

						values.put(Data.MIMETYPE,
								Website.CONTENT_ITEM_TYPE);

						if (hasRecord) {

							String where = Data._ID + "=? and " + Data.MIMETYPE
									+ "=?";
							String[] params = new String[] {
									websiteDetails.getWebsiteDataID().trim(),
									Website.CONTENT_ITEM_TYPE };
							updateContacts.add(ContentProviderOperation
									.newUpdate(uri).withValues(values)
									.withSelection(where, params).build());

						} else {

							if (!accountInfoAdded) {
								updateContacts
										.add(ContentProviderOperation
												.newInsert(
														ContactsContract.RawContacts.CONTENT_URI)
												.withValue(
														ContactsContract.RawContacts.ACCOUNT_TYPE,
														null)
												.withValue(
														ContactsContract.RawContacts.ACCOUNT_NAME,
														null).build());

								accountInfoAdded = true;
							}
							updateContacts.add(ContentProviderOperation
									.newInsert(uri).withValues(values).build());

						}
					}
				}
				result = website.size() > 0;

			}

		} catch (Exception e) {

		}

		return result;
	}

	/**
	 * Restores a contact's photos at once instead of through updateContacts. For each named photo
	 * it reads the zip entry, re-encodes it as PNG, and either updates the photo data row or
	 * writes the display photo and inserts a photo data row, applying each photo's operations in
	 * its own batch. A photo missing from the zip is skipped but counts as success; a decode or
	 * write failure skips the entry and leaves result false unless a later entry succeeds.
	 */
	private boolean updatePhotos(ContactDetails contactDetails,
			boolean rawContactId, String primaryRawId) {
		boolean result = false;

		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		Uri uri = Data.CONTENT_URI;
		try {

			ArrayList<PhotoDetails> photo = contactDetails.getPhoto();
			if (photo == null) {
				return result;
			}
			for (int i = 0; i < photo.size(); i++) {
				boolean hasRecord = false;
				PhotoDetails photoDetails = photo.get(i);

				if (rawContactId && photoDetails.getPhotoName() != null
						&& photoDetails.getPhotoName().trim().length() != 0) {

					Cursor phoneCursor = null;
					String pName = photoDetails.getPhotoName();
					// The lookup id is the photo name without its extension; for example,
					// "1234.png" gives "1234". A name with no dot makes substring throw, and the
					// outer catch then returns false and stops the remaining photos.
					pName = pName.substring(0, pName.lastIndexOf("."));

					String[] projections = { Data._ID };
					phoneCursor = myCon.getContentResolver().query(
							uri,
							projections,
							Data._ID + " == ? and "
									+ Data.MIMETYPE
									+ "=='vnd.android.cursor.item/photo'",
							new String[] { pName.trim() }, null);
					if (phoneCursor != null && phoneCursor.getCount() > 0) {
						hasRecord = true;
					}
					if (phoneCursor != null) {
						phoneCursor.close();
					}

				}

				// Cleared for each entry, so each applyBatch below sends only this photo's
				// operations.
				operations.clear();
				ContentValues values = new ContentValues();
				if (photoDetails.getPhotoName() != null
						&& !photoDetails.getPhotoName().equals("noimage")) {

					ZipInputStream inputStream = null;
					try {
						inputStream = decompress.getInputStream(photoDetails
								.getPhotoName());
					} catch (Exception e2) {

					}
					if (inputStream == null) {
						result = true;
						continue;
					}
					try {
						// decodeStream returns null for data it cannot read, and the compress call
						// then throws, which the catch below handles. PNG is lossless, so the
						// quality value of 100 has no effect.
						Bitmap mIcon = BitmapFactory
								.decodeStream(inputStream);
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						mIcon.compress(CompressFormat.PNG, 100, bos);

						// For an insert the full-size image goes to the raw contact's display
						// photo through writeContactDisplayPhoto, and the photo data row inserted
						// below carries no PHOTO bytes.
						if (rawContactId && !hasRecord) {

							values.put(Data.RAW_CONTACT_ID, primaryRawId);

							writeContactDisplayPhoto(Long.parseLong(primaryRawId),
									bos.toByteArray(), myCon);
						} else if (!hasRecord) {
							values.put(Data.RAW_CONTACT_ID,
									contactDetails.getID());
							writeContactDisplayPhoto(
									Long.parseLong(contactDetails.getID()),
									bos.toByteArray(), myCon);
						}

						values.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
						// An update puts the PNG bytes into the PHOTO column of the row selected
						// by getPhotoDataID().
						if (hasRecord) {

							String where = Data._ID + "=? and " + Data.MIMETYPE
									+ "=?";
							values.put(Photo.PHOTO, bos.toByteArray());
							String[] params = new String[] {
									photoDetails.getPhotoDataID().trim(),
									Photo.CONTENT_ITEM_TYPE };
							operations.add(ContentProviderOperation
									.newUpdate(uri).withValues(values)
									.withSelection(where, params).build());

						} else {

							if (!accountInfoAdded) {
								operations
										.add(ContentProviderOperation
												.newInsert(
														ContactsContract.RawContacts.CONTENT_URI)
												.withValue(
														ContactsContract.RawContacts.ACCOUNT_TYPE,
														null)
												.withValue(
														ContactsContract.RawContacts.ACCOUNT_NAME,
														null).build());

								accountInfoAdded = true;

							}
							operations.add(ContentProviderOperation.newInsert(
									uri).withValues(values).build());

						}
					} catch (Exception e1) {
						result = false;
						continue;
					}
					// Failures of this per-photo batch are ignored, and the entry still counts as
					// success.
					if (operations.size() > 0) {

						try {
							myCon.getContentResolver().applyBatch(
									ContactsContract.AUTHORITY, operations);

						} catch (Exception e) {

						}
					}
					result = true;

				}
			}

		} catch (Exception e) {
			result = false;
		}

		return result;
	}
	// to write contact photo to the contact

	private void writeContactDisplayPhoto(long rawContactId,
			byte[] photoBytes, Context context) {

		// Writes the image bytes to the raw contact's display-photo directory, opened read-write
		// through an asset file descriptor. The stream and the descriptor are closed in nested
		// finally blocks, so the descriptor is closed even if the write or the stream close fails.
		// IOExceptions, including a failed open, are swallowed, so the caller cannot tell whether
		// the photo was stored.
		Uri rawContactPhotoUri = Uri.withAppendedPath(
				ContentUris.withAppendedId(RawContacts.CONTENT_URI,
						rawContactId), RawContacts.DisplayPhoto.CONTENT_DIRECTORY);
		try {
			AssetFileDescriptor fd = context.getContentResolver()
					.openAssetFileDescriptor(rawContactPhotoUri, "rw");

			OutputStream os = null;
			try {
				os = fd.createOutputStream();
				os.write(photoBytes);
			} finally {
				try {
					if (os != null) {
						os.close();
					}
				} finally {
					fd.close();
				}
			}
		} catch (IOException e) {

		}
	}

	/**
	 * Inserts an empty raw contact with null account type and name, which keeps it as a local
	 * device contact, and with aggregation disabled. The new row id, parsed from the returned URI,
	 * is stored in contactDetails as a string, and the update methods rely on it for new contacts.
	 * On any exception it returns false and leaves the old ID in place.
	 */
	private boolean insertRawcontact(ContactDetails contactDetails) {
		ContentResolver cr = myCon.getContentResolver();
		ContentValues cv = new ContentValues();
		boolean result = false;
		try {

			cv.put(RawContacts.ACCOUNT_TYPE, (String) null);
			cv.put(RawContacts.ACCOUNT_NAME, (String) null);
			if (!shouldAggregate) {
				cv.put(RawContacts.AGGREGATION_MODE,
						RawContacts.AGGREGATION_MODE_DISABLED);
			}
			long rowId = ContentUris.parseId(cr.insert(
					ContactsContract.RawContacts.CONTENT_URI, cv));
			contactDetails.setID(rowId + "");
			result = true;
		} catch (Exception e) {

		}
		return result;
	}

	
	/**
	 * Fetches all requested photos as one zip file and returns its local path, or an empty string
	 * on failure. The download method sets strRestoreStatus, and acctType on the normal path, and
	 * both are read right after. When the header reports an error, the body is parsed as an XML
	 * error reply instead of a zip, and depending on the message the stored account data may be
	 * wiped with a toast, or a background refresh of the server address started.
	 */
	private String getPhotosFromServer(Vector<String> contacts) {
		String result = "";
		try {
			InputStream openHttpConnection;
			if (isfromShare) {
				openHttpConnection = OpenHttpConnectionForZipDownload_Share(contacts);
			} else {
				openHttpConnection = OpenHttpConnectionForZipDownload(contacts);
			}

			BufferedInputStream bufferedInputStream = new BufferedInputStream(
					openHttpConnection);
			if (strRestoreStatus.equalsIgnoreCase("ERROR")) {

				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] byteArray = new byte[1024];
				int read = 0;
				// Reads to the end of the unbuffered stream; read returns -1 at the end, which
				// stops the loop, and an empty or blank body is reported as no response.
				while ((read = openHttpConnection.read(byteArray)) >= 0) {
					baos.write(byteArray, 0, read);
				}
				byteArray = baos.toByteArray();
				String data = new String(byteArray, "UTF-8");
				if (data.trim().equals("")) {
					strResult = myCon.getResources().getString(
							R.string.ERROR_NO_RESPONSE);
					return result;
				}

				// acctType is set only by the non-share download; after a share download it keeps
				// its earlier value, and a null value compares unequal here, so the second parser
				// mode is used.
				if ("evs".equalsIgnoreCase(acctType)) {
					parser = new XMLParser(8, myCon);
				} else {
					parser = new XMLParser(6, myCon);
				}
				parser.parseDocument(data);
				strResponse = parser.getResponse();
				if (strResponse.equalsIgnoreCase("ERROR")) {
					String errorMessage = parser.getErrorMessage();
					strResult = errorMessage;

					// Credential, unconfigured-account, authentication, cancelled-account and
					// blocked-account errors wipe the app's stored data through
					// Utility.deleteAlldata before showing a toast; the maintenance message only
					// shows a toast and keeps the data.
					if (errorMessage.equalsIgnoreCase("invalid username or password")
							|| errorMessage.equalsIgnoreCase("INVALID PASSWORD")) {
						Utility.deleteAlldata(myCon.getApplicationContext());
						Utility.showToast(
								myCon.getApplicationContext(),
								myCon.getResources().getString(
										R.string.ERROR_PASSWORD_CHANGE));
					}else if (errorMessage.indexOf("INVALID SERVER ADDRESS") != -1) {
							// An invalid server address starts getServerThreadCall, which asks for
							// the server address again on its own thread without being awaited;
							// this restore still ends with an empty path.
							getServerThreadCall();
						}
					else if (errorMessage
							.indexOf("ACCOUNT NOT YET CONFIGURED") != -1) {
						Utility.deleteAlldata(myCon.getApplicationContext());
						Utility.showToast(
								myCon.getApplicationContext(),
								myCon.getApplicationContext().getResources()
										.getString(R.string.accountnotyetconfigured));
					}

					else if (errorMessage.equalsIgnoreCase("AUTHENTICATION FAILED")) {
						Utility.deleteAlldata(myCon.getApplicationContext());
						Utility.showToast(
								myCon.getApplicationContext(),
								myCon.getApplicationContext().getResources()
										.getString(R.string.MSG_AUTHEHTICATION_FAILED));
					}

					else if (errorMessage.equalsIgnoreCase("you are trying to access a canceled account.")) {
						Utility.deleteAlldata(myCon.getApplicationContext());
						Utility.showToast(
								myCon.getApplicationContext(),
								myCon.getResources().getString(
										R.string.try_to_access_cancelled_account));
					}
					else if (errorMessage != null && errorMessage.indexOf("ACCOUNT IS BLOCKED") != -1){

						Utility.deleteAlldata(myCon.getApplicationContext());
						Utility.showToast(
								myCon.getApplicationContext(),
								myCon.getResources().getString(
										R.string.account_blocked));

					} 
					else if (errorMessage.indexOf("Your account is temporarily unavailable") != -1){
						Utility.showToast(
								myCon.getApplicationContext(),
								myCon.getResources().getString(
										R.string.ERROR_ACCOUNT_MAINTENANCE));
					}
				}

				return result;
			}

			// The zip always goes to the same temp.zip under the app's folder on external storage,
			// so each run overwrites the previous download.
			String zipFolder = Environment.getExternalStorageDirectory()
					.getAbsolutePath()
					+ File.separator
					+ "Android/data"
					+ File.separator
					+ myCon.getApplication().getPackageName()
					+ "/contact/other/";

			// Create the folder.
			File folder = new File(zipFolder);
			// mkdirs creates any missing parent folders; its result is not checked, so a failure
			// shows up only when the file is opened below.
			if (!folder.exists())
				folder.mkdirs();

			String zipPath = zipFolder + "temp.zip";

			FileOutputStream fileOutputStream = new FileOutputStream(zipPath);
			try {
				int byteCount;
				byte[] buffer = new byte[8192];
				// The copy stops at the end of the stream or on cancellation; a cancelled download
				// leaves a partial file, and its path is still returned.
				while ((byteCount = bufferedInputStream.read(buffer)) > 0
						&& !isCancelled()) {
					fileOutputStream.write(buffer, 0, byteCount);
				}
			} finally {
				try {
					bufferedInputStream.close();
				} catch (IOException e) {
				}
				fileOutputStream.close();
			}
			result = zipPath;

		} catch (ClientProtocolException e) {
			result = myCon.getResources().getString(R.string.ERROR_CLIENTPROTOCOL);
		} catch (Exception e) {
			strResult = e.getMessage();

		}

		return result;

	}

	/**
	 * Posts a form to the download endpoint of the server stored in shared preferences and returns
	 * the response stream, wrapped for gzip when the server compressed it. The credentials come
	 * from preferences, and the stored private key is decrypted through Utility before use or left
	 * empty when none is stored. The RESTORE_STATUS header is saved before the body is opened.
	 */
	InputStream OpenHttpConnectionForZipDownload(Vector<String> videos)
			throws IOException {
		InputStream in = null;

		try {
			// Also stores the preferences in the settings field; mode 0 opens the file in private
			// mode.
			settings = myCon.getSharedPreferences("IBackupPrefFile", 0);
			String serverAddress = settings.getString("servername", "");
			String url = "https://" + serverAddress + "/evs/downloadFile";
			String strPrivateKey = settings.getString("encpassword", "");
			if (strPrivateKey != null && !strPrivateKey.equalsIgnoreCase("")) {
				strPrivateKey = Utility.getDecryptedPvtKey(
						myCon.getApplicationContext(), strPrivateKey);
			}
			String strUsername = settings.getString("username", "");
			String strPassword = settings.getString("password", "");
			acctType = "";
			acctType = settings.getString("acctype", "");
			String strFinalURL = "";

			// Form-encoded body: uid, pwd, pvtkey, an empty version and zipfile=yes, each name and
			// value URL-encoded as UTF-8.
			strFinalURL += URLEncoder.encode("uid", "UTF-8") + "="
					+ URLEncoder.encode(strUsername, "UTF-8") + "&"
					+ URLEncoder.encode("pwd", "UTF-8") + "="
					+ URLEncoder.encode(strPassword, "UTF-8") + "&"
					+ URLEncoder.encode("pvtkey", "UTF-8") + "="
					+ URLEncoder.encode(strPrivateKey, "UTF-8") + "&"
					+ URLEncoder.encode("version", "UTF-8") + "="
					+ URLEncoder.encode("", "UTF-8") + "&"
					+ URLEncoder.encode("zipfile", "UTF-8") + "="
					+ URLEncoder.encode("yes", "UTF-8");

			// Adds one p parameter per photo: the backup path, then "/", then the file name,
			// encoded as a whole so the slashes become %2F. Example: path "/Backup" and "12.png"
			// give p=%2FBackup%2F12.png.
			for (int i = 0; i < videos.size(); i++) {
				strFinalURL += "&"
						+ URLEncoder.encode("p", "UTF-8")
						+ "="
						+ URLEncoder.encode(strSelectedDrivePath + "/"
								+ videos.get(i), "UTF-8");
			}

			URL serverURL = new URL(url);
			HttpsURLConnection conn = (HttpsURLConnection) serverURL
					.openConnection();
			try {
				// Uses the socket factory from Utility for this connection only; any of the four
				// key or certificate errors is turned into an IOException.
				conn.setSSLSocketFactory(Utility
						.getSSLSocketFactory_Certificate(myCon
								.getApplicationContext()));

			} catch (CertificateException e) {
				throw new IOException(myCon.getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception));

			} catch (NoSuchAlgorithmException e) {
				throw new IOException(myCon.getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception));
			} catch (KeyStoreException e) {
				throw new IOException(myCon.getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception));
			} catch (KeyManagementException e) {
				throw new IOException(myCon.getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception));
			}

			conn.setRequestMethod("POST");
			// Because gzip is requested explicitly, HttpURLConnection does not decompress the body
			// itself, so the stream is wrapped below when the response's Content-Encoding is gzip.
			conn.setRequestProperty("Accept-Encoding", "gzip");
			String versionName = Utility
					.getVersionName(myCon.getApplicationContext());
			conn.setRequestProperty("User-Agent", "IDriveOnline-Android("
					+ versionName + ")");
			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			// Writing the body sends the request. writeBytes keeps only the low byte of each char,
			// which does no harm here because URL encoding leaves only ASCII characters.
			DataOutputStream output = new DataOutputStream(
					conn.getOutputStream());
			output.writeBytes(strFinalURL);
			output.flush();
			output.close();

			// Read before the body stream is opened; a missing header becomes an empty string so
			// the equalsIgnoreCase check in getPhotosFromServer never sees null.
			strRestoreStatus = conn.getHeaderField("RESTORE_STATUS");

			if (strRestoreStatus == null) {
				strRestoreStatus = "";
			}

			in = conn.getInputStream();
			String contentEncoding = conn.getContentEncoding();
			if (contentEncoding != null) {
				if (contentEncoding.equalsIgnoreCase("gzip")) {
					in = new GZIPInputStream(in);
				}
			}

		} catch (ClientProtocolException e) {
			throw new ClientProtocolException(e.getMessage());
		} catch (IOException e) {
			throw new IOException(Utility.getNoInternetErrorMessage(myCon));
		}
		return in;
	}

	/**
	 * Variant for shared backups: the server address and a session cookie come from the share
	 * entries in preferences, the cookie is sent as a request header instead of credentials in the
	 * body, and the body flags iscontacts=yes. acctType is not set here.
	 */
	InputStream OpenHttpConnectionForZipDownload_Share(Vector<String> videos)
			throws IOException {
		InputStream in = null;

		try {
			settings = myCon.getSharedPreferences("IBackupPrefFile", 0);
			String serverAddress = settings.getString("shareevsserver", "");
			String cookie = settings.getString("sharecookie", "");
			String url = "https://" + serverAddress + "/evs/downloadFile";

			String strFinalURL = "";

			strFinalURL += URLEncoder.encode("version", "UTF-8") + "="
					+ URLEncoder.encode("", "UTF-8") + "&"
					+ URLEncoder.encode("iscontacts", "UTF-8") + "="
					+ URLEncoder.encode("yes", "UTF-8");

			// Here each photo path is the drive path followed directly by "Contacts/" and the file
			// name, with no separator added; for example, "/Shared/" and "12.png" give
			// "/Shared/Contacts/12.png" before encoding.
			for (int i = 0; i < videos.size(); i++) {
				strFinalURL += "&"
						+ URLEncoder.encode("p", "UTF-8")
						+ "="
						+ URLEncoder.encode(strSelectedDrivePath
								+ "Contacts/" + videos.get(i), "UTF-8");
			}

			URL serverURL = new URL(url);
			HttpsURLConnection conn = (HttpsURLConnection) serverURL
					.openConnection();
			try {
				conn.setSSLSocketFactory(Utility
						.getSSLSocketFactory_Certificate(myCon
								.getApplicationContext()));

			} catch (CertificateException e) {
				throw new IOException(myCon.getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception));

			} catch (NoSuchAlgorithmException e) {
				throw new IOException(myCon.getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception));
			} catch (KeyStoreException e) {
				throw new IOException(myCon.getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception));
			} catch (KeyManagementException e) {
				throw new IOException(myCon.getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception));
			}

			conn.setRequestMethod("POST");
			conn.setRequestProperty("Cookie", cookie);
			conn.setRequestProperty("Accept-Encoding", "gzip");
			String versionName = Utility
					.getVersionName(myCon.getApplicationContext());
			conn.setRequestProperty("User-Agent", "IDriveOnline-Android("
					+ versionName + ")");
			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			DataOutputStream output = new DataOutputStream(
					conn.getOutputStream());
			output.writeBytes(strFinalURL);
			output.flush();
			output.close();

			strRestoreStatus = conn.getHeaderField("RESTORE_STATUS");

			if (strRestoreStatus == null) {
				strRestoreStatus = "";
			}

			in = conn.getInputStream();
			String contentEncoding = conn.getContentEncoding();
			if (contentEncoding != null) {
				if (contentEncoding.equalsIgnoreCase("gzip")) {
					in = new GZIPInputStream(in);
				}
			}

		} catch (ClientProtocolException e) {
			throw new ClientProtocolException(e.getMessage());
		} catch (IOException e) {
			throw new IOException(Utility.getNoInternetErrorMessage(myCon));
		}
		return in;
	}

	/**
	 * Implemented by the screen that starts the task; its single method runs on the UI thread
	 * after a restore that was not cancelled.
	 */
	public interface RestoreContactsTaskInterface {
		public void onRestoreContactTaskCompleted();
	}
	
	
	/**
	 * Starts a plain thread that asks HttpUtils for the server address with the stored username
	 * and password; nothing in this class waits for it or reads its result.
	 */
	private void getServerThreadCall(){
		
		Runnable r=new Runnable() {
			
			@Override
			public void run() {
				final SharedPreferences settings = myCon.getSharedPreferences("IBackupPrefFile", 0);

				HttpUtils.getServerAddress(settings.getString("username", ""), 
						settings.getString("password", ""), myCon.getApplicationContext());
				
				
			}
		};
		new Thread(r).start();
		
	}
}
