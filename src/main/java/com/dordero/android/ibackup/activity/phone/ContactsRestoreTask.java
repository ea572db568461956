/*
 * Restores a chosen subset of backed-up contacts into the device contacts provider on a background
 * thread, then notifies a listener on the UI thread. doInBackground runs collectAndSync, which
 * picks the selected contacts and passes them to syncContacts. syncContacts can first wipe
 * existing contacts, then downloads one zip of contact photos over HTTPS, then for each contact
 * either reuses a matching raw contact or inserts a new one. The add* methods turn each kind of
 * contact data into ContentProviderOperations queued in the shared pendingOperations list, which
 * syncContacts applies in batches of batchSize, falling back to one-by-one application when a
 * batch fails. Photos skip that queue and are written at once from the downloaded archive.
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
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;

import com.dordero.android.ibackup.activity.R;

import app.backup.AppPreferences;
import app.backup.AccountLoginHelper;
import app.backup.Utility;
import app.backup.XmlResponseHandler;

import app.model.Contact;
import app.model.CustomField;
import app.model.EmailEntry;
import app.model.InstantMessage;
import app.model.LabeledEntry;
import app.model.OrganizationInfo;
import app.model.PhoneNumber;
import app.model.PostalAddress;
import app.model.UrlEntry;
import app.model.ZipReader;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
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
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;

/**
 * Takes no params, reports no progress and returns no result. Every outcome is a side effect on
 * the contacts provider or on errorMessage, and completion is signalled only through the listener.
 */
public class ContactsRestoreTask extends AsyncTask<Void, Void, Void> {
    /**
     * Callback invoked from onPostExecute on the UI thread once a restore that was not cancelled
     * has finished, whether or not any contact was written.
     */
    public interface OnTaskFinishedListener {
        public void onTaskFinished();
    }

    OnTaskFinishedListener listener;
    String sourceName;
    Boolean flagged;
    /**
     * Remote backup folder path. syncContacts checks whether it contains the device label to
     * decide if existing contacts should be matched, and both stream openers put it in front of
     * each requested photo path.
     */
    String folder;
    Activity activity;
    ArrayList<Contact> contacts;
    /**
     * Parallel to contacts: the Boolean at index i decides whether the contact at index i is
     * restored. A null element, or a list longer than contacts, makes collectAndSync throw and
     * restore nothing.
     */
    ArrayList<Boolean> selected;
    /**
     * When true, syncContacts deletes every contact on the device before it restores anything.
     */
    boolean deleteExisting;
    /**
     * Opened by syncContacts over the path returned by the download and read by addPhotos, so
     * addPhotos must only run after downloadPhotoArchive has returned.
     */
    private ZipReader photoArchive;
    /**
     * Never set to true in this class, so insertRawContact always asks for
     * AGGREGATION_MODE_DISABLED.
     */
    private boolean aggregationDisabled = false;
    /**
     * Query over all Data rows. It is opened before the restore loop in syncContacts, then closed
     * and nulled after it.
     */
    private Cursor rawDataCursor;
    /**
     * Shared queue: each add* method except addPhotos appends its insert or update operations, and
     * syncContacts applies and replaces the list in batches.
     */
    private ArrayList<ContentProviderOperation> pendingOperations;
    /**
     * Set by whichever stream opener ran. downloadPhotoArchive reads it to pick the
     * XmlResponseHandler mode, so it only holds a current value after openShareStream or
     * openServerStream has returned.
     */
    private String accountType;
    /**
     * Starts true. While it is true, the add* methods queue no extra RawContacts insert before
     * their Data inserts.
     */
    boolean accountInserted = true;
    /**
     * Value of the RESTORE_STATUS response header, set to the empty string when the header is
     * absent. ERROR, in any case, means the body is an XML error reply and not a zip.
     */
    private String restoreStatus;
    private XmlResponseHandler serverResponse;
    String responseStatus;
    /**
     * Last error text of the restore. It can hold a localized resource string, the server's parsed
     * error message or an exception message.
     */
    Object errorMessage;
    /**
     * Chooses openShareStream, which authenticates with a stored cookie, over openServerStream,
     * which sends credentials read from preferences.
     */
    private boolean useShareServer;
    private SharedPreferences prefs;
    /**
     * Largest number of queued operations that syncContacts sends in one applyBatch call.
     * deleteAllContacts uses its own literal 400 instead of this field.
     */
    int batchSize = 400;

    /**
     * Only stores the arguments; nothing runs until the task is executed. The lists are kept by
     * reference, so callers must not change them while the task runs.
     */
    ContactsRestoreTask(OnTaskFinishedListener listener, Activity activity,
                        boolean deleteExisting,
                        ArrayList<Boolean> selected,
                        ArrayList<Contact> contacts, String sourceName,
                        Boolean flagged, String folder, boolean useShareServer) {

        this.listener = listener;
        this.activity = activity;
        this.deleteExisting = deleteExisting;
        this.selected = selected;
        this.contacts = contacts;
        this.sourceName = sourceName;
        this.flagged = flagged;
        this.folder = folder;
        this.useShareServer = useShareServer;

    }

    /**
     * Deletes every aggregated contact through its Contacts URI, in batches of at most 400
     * operations. A new delete is queued only after a full batch has been flushed. For 900
     * contacts the provider sees two batches of 400 inside the loop and the last 100 after it.
     * Cancelling stops the queueing, but deletes already queued are still applied once the cursor
     * is closed.
     */
    private void deleteAllContacts() {
        ContentResolver cr = activity.getContentResolver();

        Cursor cur = cr.query(Contacts.CONTENT_URI, null, null, null, null);

        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

        while (cur.moveToNext()) {
            if (isCancelled()) {
                break;
            }

            try {

                Long id = cur.getLong(cur
                        .getColumnIndex(BaseColumns._ID));

                ContentProviderOperation op = ContentProviderOperation
                        .newDelete(
                                ContentUris.withAppendedId(Contacts.CONTENT_URI,
                                        id)).build();

                // flush a full batch before queueing more deletes
                if (ops.size() >= 400) {
                    cr.applyBatch(ContactsContract.AUTHORITY, ops);
                    ops.clear();
                }
                ops.add(op);

            } catch (Exception e) {
                // Any failure while building or flushing drops every delete still queued, not only
                // the one for this row. Those contacts stay on the device, and the loop goes on
                // with the next row.
                ops.clear();
            }
        }

        cur.close();

        // Sends the final partial batch. A failure here is swallowed, and those contacts remain.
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
     * Fetches one archive that holds every photo named in photos and returns the local path of the
     * saved zip. When restoreStatus is ERROR, the body is parsed as an XML error, errorMessage is
     * set, some errors reset the app or start a new login, and the empty string is returned. An
     * exception from the opener or from the copy puts its message in errorMessage and also returns
     * the empty string. A ClientProtocolException instead returns the localized protocol-error
     * text in place of a path.
     */
    private String downloadPhotoArchive(Vector<String> photos) {
        // archiveFile is the path being written. destinationFile is what the caller receives, and
        // it stays empty until the copy completes.
        String archiveFile = "";
        String destinationFile = "";
        InputStream in = null;
        FileOutputStream fos = null;
        try {


            // Both openers reload prefs and set restoreStatus and accountType, which the code
            // below reads. Either one throwing jumps straight to the catch blocks.
            if (useShareServer) {
                in = openShareStream(photos);
            } else {
                in = openServerStream(photos);
            }

            BufferedInputStream bis = new BufferedInputStream(in);

            // restoreStatus is never null here, because each opener replaces a missing header with
            // the empty string before it returns.
            if (restoreStatus.equalsIgnoreCase("ERROR")) {
                // An error reply is read whole into memory, 1 KB at a time, and then decoded as
                // UTF-8.
                ByteArrayOutputStream baos = new ByteArrayOutputStream();

                byte[] buf = new byte[1024];

                int len = -1;
                while ((len = in.read(buf)) >= 0) {
                    baos.write(buf, 0, len);
                }

                byte[] retData = baos.toByteArray();

                String responseBody = "";

                responseBody = new String(retData, "UTF-8");

                // An error status with a blank body leaves nothing to parse, so only the
                // no-response message is recorded.
                if (responseBody.trim().equals("")) {
                    errorMessage = activity
                            .getResources()
                            .getString(R.string.ERROR_NO_RESPONSE);

                    return destinationFile;
                }


                // Chooses between the two XmlResponseHandler modes by the account type the opener
                // read, compared without regard to case.
                if (accountType.equalsIgnoreCase("evs")) {
                    serverResponse = new XmlResponseHandler(8, activity);
                } else {
                    serverResponse = new XmlResponseHandler(6, activity);
                }


                serverResponse.parseString(responseBody);

                responseStatus = serverResponse.getResult();

                // Only a parsed ERROR result leads to the message checks below. Any other parsed
                // result returns the empty path without setting errorMessage.
                if (responseStatus.equalsIgnoreCase("ERROR")) {

                    String errorMsg = "";
                    errorMsg = serverResponse.getErrorMessage();

                    errorMessage = errorMsg;

                    // The checks run in this order, and only the first match acts. Exact messages
                    // are compared ignoring case, but the indexOf checks are case-sensitive
                    // substring tests, so a message such as Account is blocked would not match its
                    // branch.
                    if (errorMsg
                            .equalsIgnoreCase("invalid username or password")
                            || errorMsg.equalsIgnoreCase("INVALID PASSWORD")) {

                        // Clears stored state and restarts the app first, then shows the
                        // password-changed toast through the application context.
                        Utility.clearAllAndRestart(activity
                                .getApplicationContext());

                        Utility.showShortToast(
                                activity.getApplicationContext(),
                                activity.getResources().getString(
                                        R.string.ERROR_PASSWORD_CHANGE));

                    } else if (errorMsg.indexOf("INVALID SERVER ADDRESS") != -1) {
                        // Starts a fresh server lookup on another thread without waiting for it,
                        // so this restore still returns an empty path.
                        retryLogin();
                    } else if (errorMsg
                            .indexOf("ACCOUNT NOT YET CONFIGURED") != -1) {

                        Utility.clearAllAndRestart(activity
                                .getApplicationContext());

                        Utility.showShortToast(
                                activity.getApplicationContext(),
                                activity.getApplicationContext()
                                        .getResources()
                                        .getString(
                                                R.string.accountnotyetconfigured));

                    } else if (errorMsg
                            .equalsIgnoreCase("AUTHENTICATION FAILED")) {


                        Utility.clearAllAndRestart(activity
                                .getApplicationContext());


                        Utility.showShortToast(
                                activity.getApplicationContext(),
                                activity.getApplicationContext()
                                        .getResources()
                                        .getString(
                                                R.string.MSG_AUTHEHTICATION_FAILED));

                    }
                    else if(errorMsg.equalsIgnoreCase("you are trying to access a canceled account."))
                    {
                        Utility.clearAllAndRestart(activity
                                .getApplicationContext());


                        Utility.showShortToast(
                                activity.getApplicationContext(),
                                activity.getResources()
                                        .getString(
                                                R.string.try_to_access_cancelled_account));

                    }else if (errorMsg.indexOf("ACCOUNT IS BLOCKED") != -1) {


                        Utility.clearAllAndRestart(activity
                                .getApplicationContext());


                        Utility.showShortToast(
                                activity.getApplicationContext(),
                                activity.getResources()
                                        .getString(
                                                R.string.account_blocked));

                    } else if (errorMsg
                            .indexOf("Your account is temporarily unavailable") != -1) {


                        // Unlike the other account errors, this case only shows a toast and leaves
                        // stored state alone.
                        Utility.showShortToast(
                                activity.getApplicationContext(),
                                activity.getResources()
                                        .getString(
                                                R.string.ERROR_ACCOUNT_MAINTENANCE));

                    }

                }

            } else {

                // A successful reply is the zip itself. It is streamed in 8 KB chunks to a fixed
                // temp.zip under the app's folder in external storage, replacing any earlier
                // download.
                int len = -1;
                byte[] buf = new byte[8192];

                String folderName = Environment.getExternalStorageDirectory()
                        .getAbsolutePath()
                        + File.separator
                        + "Android/data"
                        + File.separator
                        + activity.getApplication().getPackageName()
                        + "/contact/other/";

                File dir = new File(folderName);

                // mkdirs also creates missing parent folders. If the folder still cannot be made,
                // the FileOutputStream below throws, and the catch leaves the path empty.
                if (!dir.exists()) {
                    dir.mkdirs();
                }

                archiveFile = folderName + "temp.zip";
                fos = new FileOutputStream(archiveFile);

                // Cancelling stops the copy, but the partial file is still closed and its path
                // returned.
                while ((len = bis.read(buf)) > 0) {
                    if (isCancelled()) {
                        break;
                    }

                    fos.write(buf, 0, len);

                }

                // Closed here so the file is complete before its path is handed back. The
                // closeQuietly call in finally then closes it again, which has no effect.
                fos.close();

                destinationFile = archiveFile;

            }
        } catch (ClientProtocolException e) {
            // Returns the localized protocol-error text where a path would go and leaves
            // errorMessage unchanged.
            destinationFile = activity.getResources().getString(
                    R.string.ERROR_CLIENTPROTOCOL);
        } catch (Exception e) {
            errorMessage = e.getMessage();
        } finally {
            // Closing in also releases the stream the BufferedInputStream wraps. A null left by an
            // opener that threw is ignored by closeQuietly.
            closeQuietly(in);
            closeQuietly(fos);
        }

        return destinationFile;
    }

    /**
     * Runs AccountLoginHelper.fetchServerAddress on a new thread with the stored username and
     * password, using empty strings when they are missing. The thread is neither joined nor
     * tracked, so this task never sees its result.
     */
    private void retryLogin() {
        Runnable task = new Runnable() {
            @Override
            public void run() {

                SharedPreferences preferences = AppPreferences.getPreferences();

                String userName = preferences.getString("username", "");
                String password = preferences.getString("password", "");

                AccountLoginHelper.fetchServerAddress(userName, password,
                        activity.getApplicationContext());

            }
        };

        new Thread(task).start();
    }

    /**
     * Inserts one raw contact with null account type and name, and records its new id on the
     * contact as a decimal string. Returns true only when both the insert and the id parsing
     * succeed. Any exception, including a null Uri from the provider reaching parseId, gives
     * false, and syncContacts then queues no data rows for that contact.
     */
    private boolean insertRawContact(Contact contact) {

        boolean result = false;

        ContentValues values = new ContentValues();

        try {

            values.put(RawContacts.ACCOUNT_TYPE, (String) null);
            values.put(RawContacts.ACCOUNT_NAME, (String) null);

            // Because aggregationDisabled stays false, every raw contact inserted here gets
            // AGGREGATION_MODE_DISABLED, which keeps the provider from merging it with other raw
            // contacts.
            if (!this.aggregationDisabled) {
                values.put(RawContacts.AGGREGATION_MODE,
                        RawContacts.AGGREGATION_MODE_DISABLED);
            }

            Uri rawContactUri = activity.getContentResolver().insert(
                    RawContacts.CONTENT_URI, values);

            long rawContactId = ContentUris.parseId(rawContactUri);

            // the new raw contact id is kept on the contact for the data rows
            contact.setNickname(rawContactId + "");

            result = true;

        } catch (Exception e) {
        }

        return result;
    }

    /**
     * Restores the given contacts in four steps: an optional wipe, filtering through
     * Utility.filterNewContacts, one photo download for the whole list, then a per-contact loop
     * that picks a raw contact, queues its data rows and flushes the queue. pendingOperations is
     * reset first, so operations left over from an earlier call are dropped. A null or empty
     * filtered list returns before any download or query.
     */
    private void syncContacts(ArrayList<Contact> list) {

        ArrayList<Contact> newList = null;

        pendingOperations = new ArrayList<ContentProviderOperation>();

        // Deletion runs before filtering, so filterNewContacts sees the device after the wipe.
        if (deleteExisting) {
            deleteAllContacts();
        }

        // The filtered list replaces the given one for the rest of the method; the list passed in
        // is not used again.
        newList = Utility.filterNewContacts(activity, list);

        if (newList == null || newList.size() <= 0) {
            return;

        }

        String rawContactId = "";
        boolean update = false;
        boolean performInsert = false;

        Cursor cur = null;

        Uri rawContactUri = RawContacts.CONTENT_URI;

        final String[] rawContactProjection = new String[] { RawContacts._ID };

        cur = activity.getContentResolver().query(rawContactUri,
                rawContactProjection, RawContacts.DELETED + "=?", null, null);

        rawDataCursor = activity.getContentResolver().query(
                ContactsContract.Data.CONTENT_URI,
                new String[] { ContactsContract.Data._ID,
                        ContactsContract.Data.RAW_CONTACT_ID,
                        ContactsContract.Data.MIMETYPE }, null, null, null);

        ArrayList<ContentProviderOperation> tempList;

        Vector<String> photoVector = new Vector<String>();

        // The first pass collects, for each contact, the label of its first instant-message entry
        // as a photo file name, where noimage in any case means no photo. A non-null but empty
        // list makes get(0) throw, which ends the whole restore through the catch in
        // collectAndSync.
        for (int i = 0; i < newList.size(); i++) {
            Contact contact = newList.get(i);

            if (contact == null) {
                continue;
            }

            ArrayList<InstantMessage> imList = contact.getInstantMessages();

            if (imList != null) {
                InstantMessage im = imList.get(0);

                if (im != null) {

                    String imLabel = im.getLabel();

                    if (imLabel != null
                            && !imLabel.equalsIgnoreCase("noimage")) {
                        photoVector.add(imLabel);
                    }
                }
            }

        }

        if (sourceName.equalsIgnoreCase("")) {
            if (flagged) {
            }
        }

        // One request fetches every collected photo, and the request is made even when the vector
        // is empty.
        String archive = downloadPhotoArchive(photoVector);

        // The path is passed on as returned, whether the download succeeded or not.
        photoArchive = new ZipReader(archive);

        int i;

        for (i = 0; i < newList.size(); i++) {

            // Cancelling stops at the next contact. Operations queued for earlier contacts that
            // have not yet reached a flush are never applied.
            if (isCancelled()) {
                break;
            }

            Contact aContact = newList.get(i);

            // Per-contact state is reset so that a match for one contact does not carry over to
            // the next.
            performInsert = false;
            update = false;
            rawContactId = "";

            // Existing contacts are matched only when the backup folder name contains this
            // device's label. Otherwise every contact gets a new raw contact.
            if (folder.contains(Utility.getDeviceLabel(activity))) {

                // Matches Data rows whose display name equals the full name under SQL LIKE, where
                // % and _ act as wildcards and ASCII letters match in either case, and whose
                // contact id equals the getNote value. For example, full name Ann Lee and note 42
                // select rows of contact 42 named ann lee or Ann Lee.
                String where = ContactsContract.Data.DISPLAY_NAME + " LIKE ?"
                        + " AND " + ContactsContract.Data.CONTACT_ID
                        + " == ?";

                String[] prmtrs = new String[2];

                prmtrs[0] = aContact.getFullName();
                prmtrs[1] = aContact.getNote();

                final Cursor pCursor = activity.getContentResolver().query(
                        ContactsContract.Data.CONTENT_URI,
                        new String[] { ContactsContract.Data.RAW_CONTACT_ID,
                                ContactsContract.Data.DISPLAY_NAME, },
                        where,
                        prmtrs, null);

                // The raw contact id of the first matching row is reused, and the add* methods
                // switch to update mode for it. The display name is only logged.
                if (pCursor != null && pCursor.getCount() > 0) {
                    pCursor.moveToFirst();

                    final int idIndex = pCursor
                            .getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID);

                    rawContactId = pCursor.getString(idIndex);
                    performInsert = true;
                    update = true;

                    final int primaryNameIndex = pCursor
                            .getColumnIndex(ContactsContract.Data.DISPLAY_NAME);

                    String primaryName = pCursor.getString(primaryNameIndex);

                    Log.e("PRIMARY NAME", primaryName);

                } else {
                    // With no match, the code falls back to inserting a new raw contact, the same
                    // as for other folders.
                    performInsert = insertRawContact(aContact);

                }

                pCursor.close();

            } else {
                performInsert = insertRawContact(aContact);

            }

            // The order of these calls only sets the order of queued operations. addPhotos applies
            // its rows at once, so a contact's photo can reach the provider before that contact's
            // other data rows.
            if (performInsert) {

                addNames(aContact, update, rawContactId);
                addEmails(aContact, update, rawContactId);
                addPhones(aContact, update, rawContactId);
                addInstantMessages(aContact, update, rawContactId);
                addNotes(aContact, update, rawContactId);
                addPostalAddresses(aContact, update, rawContactId);
                addOrganizations(aContact, update, rawContactId);
                addWebsites(aContact, update, rawContactId);
                addNicknames(aContact, update, rawContactId);
                addPhotos(aContact, update, rawContactId);

            }

            // Flushes when the queue reaches batchSize or after the last contact. With batchSize
            // 400 and 450 queued operations, tempList receives operations 400 to 449 and the first
            // 400 are applied. The other 50 stay queued, or are applied in the finally block if
            // this is the last contact. With 300 queued on the last contact, tempList is empty and
            // all 300 go in one batch.
            int ops = pendingOperations.size();

            if (ops >= batchSize || i == newList.size() - 1) {

                tempList = new ArrayList<ContentProviderOperation>();
                try {
                    // Copies everything past the first batchSize operations before the queue is
                    // trimmed, so nothing beyond the batch is lost.
                    for (int t = batchSize; t < pendingOperations.size(); t++) {
                        tempList.add(pendingOperations.get(t));

                    }
                    if (ops > batchSize) {
                        List<ContentProviderOperation> arrayList = new ArrayList<ContentProviderOperation>();
                        arrayList.addAll(pendingOperations.subList(0,
                                batchSize));
                        pendingOperations = new ArrayList<ContentProviderOperation>(
                                arrayList);

                    }

                    // If the batch throws, applyEach retries each operation alone so the others
                    // can still be written.
                    activity.getContentResolver().applyBatch(
                            ContactsContract.AUTHORITY, pendingOperations);
                } catch (Exception e) {
                    applyEach(pendingOperations);
                } finally {
                    // The overflow becomes the new queue whether or not the batch succeeded.
                    pendingOperations = tempList;

                    try {
                        // On the last contact the overflow is applied too, because no later
                        // iteration will flush it. It goes as one batch even if a single contact
                        // pushed it past batchSize.
                        if (i == newList.size() - 1 && pendingOperations.size() > 0) {

                            activity.getContentResolver().applyBatch(
                                    ContactsContract.AUTHORITY, pendingOperations);
                        }
                    } catch (Exception e) {
                        applyEach(pendingOperations);
                    }
                }
            }

        }

        cur.close();
        rawDataCursor.close();
        rawDataCursor = null;

    }

    /**
     * Builds the restore list from the contacts at each index where selected holds true, keeping
     * backup order, and calls syncContacts only when at least one is chosen. For example, selected
     * true, false, true restores contacts 0 and 2. Any exception from here or from syncContacts is
     * swallowed, so the task still finishes normally and the listener is called.
     */
    private void collectAndSync() {

        try {

            ArrayList<Contact> tempList = new ArrayList<Contact>();

            ArrayList<Integer> selectedIndices = new ArrayList<Integer>();

            for (int index = 0; index < selected.size(); index++) {
                if (selected.get(index)) {
                    selectedIndices.add(index);
                }
            }

            if (selectedIndices.size() > 0) {

                for (int i = 0; i < selectedIndices.size(); i++) {
                    tempList.add(contacts.get(selectedIndices.get(i)));
                }

                syncContacts(tempList);
            }

        } catch (Exception e) {
        }
    }

    /**
     * Queues one Data row per postal address. getAddressType holds the _id of an existing postal
     * row. When a matched contact is being updated and that row exists, an update selected by _id
     * and mimetype is queued. Otherwise an insert is queued, tied to rawNickName for a matched
     * contact or to the id stored in getNickname for a new one. Returns true for a non-empty list,
     * and false for a null list or any exception, which also abandons the remaining addresses.
     */
    private boolean addPostalAddresses(Contact tempContact,
                                       boolean updateExisting, String rawNickName) {
        boolean flag = false;

        String wc = "";
        Uri uri = ContactsContract.Data.CONTENT_URI;

        Cursor rawCursor = null;
        ContentValues values;

        try {

            ArrayList<PostalAddress> aList = tempContact.getAddresses();

            if (aList == null) {
                return false;
            }

            int i;
            PostalAddress address;

            for (i = 0; i < aList.size(); i++) {

                boolean update = false;
                address = aList.get(i);

                // existing record in database

                if (updateExisting
                        && address.getAddressType() != null
                        && address.getAddressType().trim().length() != 0) {

                    // Also checks that the id names a postal-address row, so an id of some other
                    // kind of row leads to an insert instead of an update.
                    wc = "_id"
                            + " == ?"
                            + " and "
                            + "mimetype=='vnd.android.cursor.item/postal-address_v2'";

                    rawCursor = activity.getContentResolver().query(uri,
                            new String[]{"_id"}, wc,
                            new String[]{address.getAddressType().trim()}, null);

                    if (rawCursor != null && rawCursor.getCount() > 0) {
                        update = true;
                    }
                    if (rawCursor != null) {
                        rawCursor.close();
                    }

                }

                values = new ContentValues();

                // A null getFormattedAddress skips the whole address. Each other getter fills the
                // StructuredPostal column named on its own line, and only non-null values are
                // written, so an update leaves the row's other columns unchanged.
                if (address.getFormattedAddress() != null) {

                    values.put(StructuredPostal.TYPE,
                            address.getFormattedAddress());

                    if (address.getStreet() != null) {
                        values.put(StructuredPostal.CITY, address.getStreet());
                    }

                    if (address.getCity() != null) {
                        values.put(StructuredPostal.COUNTRY, address.getCity());
                    }

                    if (address.getPostalCode() != null) {
                        values.put(StructuredPostal.NEIGHBORHOOD,
                                address.getPostalCode());
                    }

                    if (address.getCountry() != null) {
                        values.put(StructuredPostal.POBOX,
                                address.getCountry());
                    }

                    if (address.getExtendedAddress() != null) {
                        values.put(StructuredPostal.POSTCODE,
                                address.getExtendedAddress());
                    }

                    if (address.getPoBox() != null) {
                        values.put(StructuredPostal.REGION, address.getPoBox());
                    }

                    if (address.getNeighborhood() != null) {
                        values.put(StructuredPostal.STREET,
                                address.getNeighborhood());
                    }

                    if (address.getLabel() != null) {
                        values.put(StructuredPostal.LABEL, address.getLabel());
                    }

                    // raw_contact_id field

                    if (updateExisting && !update) {
                        values.put(Data.RAW_CONTACT_ID, rawNickName);
                    } else if (!update) {
                        values.put(Data.RAW_CONTACT_ID,
                                tempContact.getNickname());
                    }

                    values.put(StructuredName.MIMETYPE,
                            StructuredPostal.CONTENT_ITEM_TYPE);

                    if (update) {
                        String selection = Data._ID + "=?" + " and "
                                + Data.MIMETYPE + "=?";

                        String[] selectionArgs = {address.getAddressType().trim(),
                                StructuredPostal.CONTENT_ITEM_TYPE};

                        pendingOperations
                                .add(ContentProviderOperation
                                        .newUpdate(uri)
                                        .withValues(values)
                                        .withSelection(selection, selectionArgs)
                                        .build());
                    } else {

                        // Only when accountInserted is false: a RawContacts insert is queued first
                        // and the flag is set, so this happens at most once per task.
                        if (!accountInserted) {
                            pendingOperations
                                    .add(ContentProviderOperation
                                            .newInsert(
                                                    ContactsContract.RawContacts.CONTENT_URI)
                                            .withValue(
                                                    ContactsContract.RawContacts.ACCOUNT_TYPE,
                                                    null)
                                            .withValue(
                                                    ContactsContract.RawContacts.ACCOUNT_NAME,
                                                    null).build());
                            accountInserted = true;
                        }

                        pendingOperations.add(ContentProviderOperation
                                .newInsert(uri).withValues(values).build());

                    }

                }

            }

            flag = aList.size() > 0;
        } catch (Exception e) {
        }
        return flag;
    }

    /**
     * Follows the same lookup, update-or-insert and raw-contact rules as addPostalAddresses.
     * getLabel is the _id of the existing email row, and a null getDisplayLabel skips the entry.
     * The address goes into both DATA1 and DATA4, the display label into DATA2, and the trimmed
     * comment into DATA3.
     */
    private boolean addEmails(Contact tempContact, boolean updateExisting,
                              String rawNickName) {

        boolean flag = false;

        String wc = "";
        Uri uri = ContactsContract.Data.CONTENT_URI;

        Cursor rawCursor = null;

        ContentValues values;

        try {

            ArrayList<EmailEntry> aList = tempContact.getEmailAddresses();

            if (aList == null) {
                return false;
            }

            int i;
            EmailEntry address;

            for (i = 0; i < aList.size(); i++) {
                boolean update = false;
                address = aList.get(i);

                // existing record in database

                if (updateExisting && address.getLabel() != null
                        && address.getLabel().trim().length() != 0) {

                    wc = "_id" + " == ?"
                            + " and "
                            + "mimetype=='vnd.android.cursor.item/email_v2'";

                    rawCursor = activity.getContentResolver().query(uri,
                            new String[]{"_id", "raw_contact_id"}, wc,
                            new String[]{address.getLabel().trim()},
                            null);

                    rawCursor.moveToFirst();

                    if (rawCursor.getCount() > 0) {
                        update = true;
                    }
                    rawCursor.close();

                }

                values = new ContentValues();

                if (address.getDisplayLabel() != null) {

                    values.put(ContactsContract.CommonDataKinds.Email.DATA2,
                            address.getDisplayLabel());
                    values.put(ContactsContract.CommonDataKinds.Email.DATA4,
                            address.getAddress());
                    values.put(ContactsContract.CommonDataKinds.Email.DATA1,
                            address.getAddress());

                    if (address.getComment() != null) {

                        values.put(ContactsContract.CommonDataKinds.Email.DATA3,
                                address.getComment().trim());
                    }

                    if (updateExisting && !update) {
                        values.put(Data.RAW_CONTACT_ID, rawNickName);
                    } else if (!update) {
                        values.put(Data.RAW_CONTACT_ID,
                                tempContact.getNickname());
                    }

                    values.put(StructuredName.MIMETYPE,
                            ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);

                    if (update) {
                        String selection = Data._ID + "=?" + " and "
                                + Data.MIMETYPE + "=?";

                        String[] selectionArgs = {address.getLabel().trim(),
                                ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE};

                        pendingOperations
                                .add(ContentProviderOperation
                                        .newUpdate(uri)
                                        .withValues(values)
                                        .withSelection(selection, selectionArgs)
                                        .build());
                    } else {
                        if (!accountInserted) {
                            pendingOperations
                                    .add(ContentProviderOperation
                                            .newInsert(
                                                    ContactsContract.RawContacts.CONTENT_URI)
                                            .withValue(
                                                    ContactsContract.RawContacts.ACCOUNT_TYPE,
                                                    null)
                                            .withValue(
                                                    ContactsContract.RawContacts.ACCOUNT_NAME,
                                                    null).build());
                            accountInserted = true;
                        }

                        pendingOperations.add(ContentProviderOperation
                                .newInsert(uri).withValues(values).build());

                    }

                }

            }

            flag = aList.size() > 0;
        } catch (Exception e) {
        }
        return flag;
    }

    /**
     * Queues IM rows built from getLabeledEntries, not from getInstantMessages, which addPhotos
     * uses. getGroup supplies the existing row _id, and entries with a null getTypeCode are
     * skipped. The type code goes to DATA2, the label to DATA5, the value to DATA1 and, when
     * present, the name to DATA6. Update, insert and return rules match addPostalAddresses.
     */
    private boolean addInstantMessages(Contact tempContact,
                                       boolean updateExisting, String rawNickName) {
        boolean flag = false;

        String wc = "";
        Uri uri = ContactsContract.Data.CONTENT_URI;

        Cursor rawCursor = null;

        ContentValues values;

        try {

            ArrayList<LabeledEntry> aList = tempContact.getLabeledEntries();

            if (aList == null) {
                return false;
            }

            int i;
            LabeledEntry instMsg;

            for (i = 0; i < aList.size(); i++) {
                boolean update = false;
                instMsg = aList.get(i);

                // existing record in database

                if (updateExisting && instMsg.getGroup() != null
                        && instMsg.getGroup().trim().length() != 0) {

                    wc = "_id" + " == ?" + " and "
                            + "mimetype=='vnd.android.cursor.item/im'";

                    rawCursor = activity.getContentResolver().query(uri,
                            new String[]{"_id"}, wc,
                            new String[]{instMsg.getGroup().trim()}, null);

                    if (rawCursor != null && rawCursor.getCount() > 0) {
                        update = true;
                    }
                    if (rawCursor != null) {
                        rawCursor.close();
                    }

                }

                values = new ContentValues();

                if (instMsg.getTypeCode() != null) {

                    values.put(ContactsContract.CommonDataKinds.Im.DATA2,
                            instMsg.getTypeCode());
                    values.put(ContactsContract.CommonDataKinds.Im.DATA5,
                            instMsg.getLabel());

                    values.put(ContactsContract.CommonDataKinds.Im.DATA1,
                            instMsg.getValue());

                    if (instMsg.getName() != null) {
                        values.put(ContactsContract.CommonDataKinds.Im.DATA6,
                                instMsg.getName());
                    }

                    if (updateExisting && !update) {
                        values.put(Data.RAW_CONTACT_ID, rawNickName);
                    } else if (!update) {
                        values.put(Data.RAW_CONTACT_ID,
                                tempContact.getNickname());
                    }

                    values.put(StructuredName.MIMETYPE,
                            ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE);

                    if (update) {

                        String selection = Data._ID + "=?" + " and "
                                + Data.MIMETYPE + "=?";

                        String[] selectionArgs = {instMsg.getGroup().trim(),
                                ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE};

                        pendingOperations
                                .add(ContentProviderOperation
                                        .newUpdate(uri)
                                        .withValues(values)
                                        .withSelection(selection, selectionArgs)
                                        .build());
                    } else {

                        if (!accountInserted) {
                            pendingOperations
                                    .add(ContentProviderOperation
                                            .newInsert(
                                                    ContactsContract.RawContacts.CONTENT_URI)
                                            .withValue(
                                                    ContactsContract.RawContacts.ACCOUNT_TYPE,
                                                    null)
                                            .withValue(
                                                    ContactsContract.RawContacts.ACCOUNT_NAME,
                                                    null).build());
                            accountInserted = true;
                        }

                        pendingOperations.add(ContentProviderOperation
                                .newInsert(uri).withValues(values).build());

                    }

                }

            }

            flag = aList.size() > 0;
        } catch (Exception e) {
        }
        return flag;

    }

    /**
     * Queues at most one structured-name row per contact. getBirthday holds the _id of an existing
     * name row, and each name getter fills the StructuredName column on its line after trimming.
     * hasName records whether any getter was non-null; without one, nothing is queued. Returns
     * true unless an exception occurs, even when nothing was queued.
     */
    private boolean addNames(Contact tempContact, boolean updateExisting,
                             String rawNickName) {
        boolean flag = false;

        boolean hasName = false;

        boolean update = false;

        String wc = "";
        Uri uri = ContactsContract.Data.CONTENT_URI;

        Cursor rawCursor = null;

        ContentValues values;

        try {

            // existing record in database

            if (updateExisting && tempContact.getBirthday() != null
                    && tempContact.getBirthday().trim().length() != 0) {

                wc = "_id" + " == ?" + " and "
                        + "mimetype=='vnd.android.cursor.item/name'";

                rawCursor = activity.getContentResolver().query(uri,
                        new String[]{"_id"}, wc,
                        new String[]{tempContact.getBirthday().trim()}, null);

                if (rawCursor != null && rawCursor.getCount() > 0) {
                    update = true;
                }
                if (rawCursor != null) {
                    rawCursor.close();
                }

            }

            values = new ContentValues();

            if (tempContact.getFamilyName() != null) {

                hasName = true;

                values.put(StructuredName.FAMILY_NAME, tempContact
                        .getFamilyName().trim());
            }

            if (tempContact.getGivenName() != null) {

                hasName = true;

                values.put(StructuredName.GIVEN_NAME, tempContact.getGivenName()
                        .trim());
            }

            if (tempContact.getMiddleName() != null) {

                hasName = true;

                values.put(StructuredName.MIDDLE_NAME, tempContact
                        .getMiddleName().trim());
            }

            if (tempContact.getPhotoUri() != null) {

                hasName = true;

                values.put(StructuredName.PHONETIC_FAMILY_NAME, tempContact.getPhotoUri()
                        .trim());
            }

            if (tempContact.getAccountType() != null) {

                hasName = true;

                values.put(StructuredName.PHONETIC_GIVEN_NAME, tempContact
                        .getAccountType().trim());
            }

            if (tempContact.getRawContactId() != null) {

                hasName = true;

                values.put(StructuredName.PHONETIC_MIDDLE_NAME, tempContact
                        .getRawContactId().trim());
            }

            if (tempContact.getNamePrefix() != null) {

                hasName = true;

                values.put(StructuredName.PREFIX, tempContact.getNamePrefix()
                        .trim());
            }

            if (tempContact.getNameSuffix() != null) {

                hasName = true;

                values.put(StructuredName.SUFFIX, tempContact.getNameSuffix()
                        .trim());
            }

            if (updateExisting && !update) {
                values.put(Data.RAW_CONTACT_ID, rawNickName);
            } else if (!update) {
                values.put(Data.RAW_CONTACT_ID, tempContact.getNickname());
            }

            values.put(StructuredName.MIMETYPE,
                    StructuredName.CONTENT_ITEM_TYPE);

            // An update needs both an existing row and at least one name field, so a matched row
            // is left alone when the contact has no name fields set.
            if (update && hasName) {

                String selection = Data._ID + "=?" + " and " + Data.MIMETYPE
                        + "=?";

                String[] selectionArgs = {tempContact.getBirthday().trim(),
                        StructuredName.CONTENT_ITEM_TYPE};

                pendingOperations.add(ContentProviderOperation.newUpdate(uri)
                        .withValues(values)
                        .withSelection(selection, selectionArgs).build());
            } else if (hasName) {
                if (!accountInserted) {
                    pendingOperations
                            .add(ContentProviderOperation
                                    .newInsert(
                                            ContactsContract.RawContacts.CONTENT_URI)
                                    .withValue(
                                            ContactsContract.RawContacts.ACCOUNT_TYPE,
                                            null)
                                    .withValue(
                                            ContactsContract.RawContacts.ACCOUNT_NAME,
                                            null).build());
                    accountInserted = true;
                }

                pendingOperations.add(ContentProviderOperation.newInsert(uri)
                        .withValues(values).build());

            }

            flag = true;

        } catch (Exception e) {
        }

        return flag;

    }

    /**
     * Writes each custom field as a nickname row: getFieldValue, which must be non-null, goes to
     * DATA2, and getFieldName goes to DATA1. getFieldType holds the existing row _id for updates.
     * Insert, update and return rules match addPostalAddresses.
     */
    private boolean addNicknames(Contact tempContact, boolean updateExisting,
                                 String rawNickName) {
        boolean flag = false;

        String wc = "";
        Uri uri = ContactsContract.Data.CONTENT_URI;

        Cursor rawCursor = null;

        ContentValues values;

        try {

            ArrayList<CustomField> aList = tempContact.getCustomFields();

            if (aList == null) {
                return false;
            }

            int i;
            CustomField customField;

            for (i = 0; i < aList.size(); i++) {
                boolean update = false;
                customField = aList.get(i);

                // existing record in database
                if (updateExisting && customField.getFieldType() != null
                        && customField.getFieldType().trim().length() != 0) {

                    wc = "_id" + " == ?"
                            + " and "
                            + "mimetype=='vnd.android.cursor.item/nickname'";

                    rawCursor = activity.getContentResolver().query(uri,
                            new String[]{"_id"}, wc,
                            new String[]{customField.getFieldType().trim()}, null);

                    if (rawCursor != null && rawCursor.getCount() > 0) {
                        update = true;
                    }
                    if (rawCursor != null) {
                        rawCursor.close();
                    }

                }

                values = new ContentValues();

                if (customField.getFieldValue() != null) {

                    values.put(ContactsContract.CommonDataKinds.Nickname.DATA2,
                            customField.getFieldValue());

                    values.put(ContactsContract.CommonDataKinds.Nickname.DATA1,
                            customField.getFieldName());

                    if (updateExisting && !update) {
                        values.put(Data.RAW_CONTACT_ID, rawNickName);
                    } else if (!update) {
                        values.put(Data.RAW_CONTACT_ID,
                                tempContact.getNickname());
                    }

                    values.put(StructuredName.MIMETYPE,
                            ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE);

                    if (update) {

                        String selection = Data._ID + "=?" + " and "
                                + Data.MIMETYPE + "=?";

                        String[] selectionArgs = {
                                customField.getFieldType().trim(),
                                ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE};

                        pendingOperations
                                .add(ContentProviderOperation
                                        .newUpdate(uri)
                                        .withValues(values)
                                        .withSelection(selection, selectionArgs)
                                        .build());
                    } else {
                        if (!accountInserted) {
                            pendingOperations
                                    .add(ContentProviderOperation
                                            .newInsert(
                                                    ContactsContract.RawContacts.CONTENT_URI)
                                            .withValue(
                                                    ContactsContract.RawContacts.ACCOUNT_TYPE,
                                                    null)
                                            .withValue(
                                                    ContactsContract.RawContacts.ACCOUNT_NAME,
                                                    null).build());
                            accountInserted = true;
                        }

                        pendingOperations.add(ContentProviderOperation
                                .newInsert(uri).withValues(values).build());

                    }

                }

            }

            flag = aList.size() > 0;
        } catch (Exception e) {
        }
        return flag;

    }

    /**
     * Treats each String[] from getGroups as a pair: element 0 is the _id of an existing note row
     * and element 1 is the note text. Pairs with null text are skipped, and the text is trimmed.
     * An array shorter than two throws, and the catch returns false and skips the remaining notes.
     * For example, the pair 17 and " hi " updates note row 17 to hi when it exists on a matched
     * contact, and otherwise inserts hi.
     */
    private boolean addNotes(Contact tempContact, boolean updateExisting,
                             String rawNickName) {
        boolean flag = false;

        boolean update = false;

        String wc = "";
        Uri uri = ContactsContract.Data.CONTENT_URI;

        Cursor rawCursor = null;

        ContentValues values;

        try {

            ArrayList<String[]> aList = tempContact.getGroups();

            if (aList == null) {
                return false;
            }

            String[] tempStr;

            for (int n = 0; n < aList.size(); n++) {
                update = false;

                tempStr = aList.get(n);

                // existing record in database

                if (updateExisting && tempStr[0] != null
                        && tempStr[0].trim().length() != 0) {

                    wc = "_id" + " == ?" + " and "
                            + "mimetype=='vnd.android.cursor.item/note'";

                    rawCursor = activity.getContentResolver().query(uri,
                            new String[]{"_id"}, wc,
                            new String[]{tempStr[0].trim()}, null);

                    if (rawCursor != null && rawCursor.getCount() > 0) {
                        update = true;
                    }
                    if (rawCursor != null) {
                        rawCursor.close();
                    }

                }

                values = new ContentValues();

                if (tempStr[1] != null) {

                    values.put(Note.NOTE, tempStr[1].trim());

                    if (updateExisting && !update) {
                        values.put(Data.RAW_CONTACT_ID, rawNickName);
                    } else if (!update) {
                        values.put(Data.RAW_CONTACT_ID,
                                tempContact.getNickname());
                    }

                    values.put(StructuredName.MIMETYPE,
                            Note.CONTENT_ITEM_TYPE);

                    if (update) {

                        String selection = Data._ID + "=?" + " and "
                                + Data.MIMETYPE + "=?";

                        String[] selectionArgs = {tempStr[0].trim(),
                                Note.CONTENT_ITEM_TYPE};

                        pendingOperations
                                .add(ContentProviderOperation
                                        .newUpdate(uri)
                                        .withValues(values)
                                        .withSelection(selection, selectionArgs)
                                        .build());
                    } else {
                        if (!accountInserted) {
                            pendingOperations
                                    .add(ContentProviderOperation
                                            .newInsert(
                                                    ContactsContract.RawContacts.CONTENT_URI)
                                            .withValue(
                                                    ContactsContract.RawContacts.ACCOUNT_TYPE,
                                                    null)
                                            .withValue(
                                                    ContactsContract.RawContacts.ACCOUNT_NAME,
                                                    null).build());
                            accountInserted = true;
                        }

                        pendingOperations.add(ContentProviderOperation
                                .newInsert(uri).withValues(values).build());

                    }

                }

            }

            flag = aList.size() > 0;

        } catch (Exception e) {
        }
        return flag;

    }

    /**
     * One organization row per entry. A non-null getJobDescription is required and fills
     * Organization.TYPE, and the other getters fill the columns on their own lines. getCostCenter
     * holds the existing row _id. Insert, update and return rules match addPostalAddresses.
     */
    private boolean addOrganizations(Contact tempContact,
                                     boolean updateExisting, String rawNickName) {
        boolean flag = false;

        String wc = "";
        Uri uri = ContactsContract.Data.CONTENT_URI;

        Cursor rawCursor = null;

        ContentValues values;

        try {

            ArrayList<OrganizationInfo> aList = tempContact
                    .getOrganizations();

            if (aList == null) {
                return false;
            }

            int i;
            OrganizationInfo organizationInfo;

            for (i = 0; i < aList.size(); i++) {
                boolean update = false;
                organizationInfo = aList.get(i);

                // existing record in database
                if (updateExisting && organizationInfo.getCostCenter() != null
                        && organizationInfo.getCostCenter().trim().length() != 0) {

                    wc = "_id"
                            + " == ?"
                            + " and "
                            + "mimetype=='vnd.android.cursor.item/organization'";

                    rawCursor = activity.getContentResolver().query(uri,
                            new String[]{"_id"}, wc,
                            new String[]{organizationInfo.getCostCenter().trim()}, null);

                    if (rawCursor != null && rawCursor.getCount() > 0) {
                        update = true;
                    }
                    if (rawCursor != null) {
                        rawCursor.close();
                    }

                }

                values = new ContentValues();

                if (organizationInfo.getJobDescription() != null) {

                    values.put(Organization.TYPE,
                            organizationInfo.getJobDescription());

                    if (organizationInfo.getCompany() != null) {
                        values.put(Organization.COMPANY,
                                organizationInfo.getCompany());
                    }

                    if (organizationInfo.getDepartment() != null) {
                        values.put(Organization.DEPARTMENT,
                                organizationInfo.getDepartment());
                    }

                    if (organizationInfo.getTicker() != null) {
                        values.put(Organization.JOB_DESCRIPTION,
                                organizationInfo.getTicker());
                    }

                    if (organizationInfo.getLocation() != null) {
                        values.put(Organization.OFFICE_LOCATION,
                                organizationInfo.getLocation());
                    }

                    if (organizationInfo.getPhoneticCompany() != null) {
                        values.put(Organization.PHONETIC_NAME,
                                organizationInfo.getPhoneticCompany());
                    }

                    if (organizationInfo.getDivision() != null) {
                        values.put(Organization.SYMBOL,
                                organizationInfo.getDivision());
                    }

                    if (organizationInfo.getTitle() != null) {
                        values.put(Organization.TITLE,
                                organizationInfo.getTitle());
                    }

                    if (organizationInfo.getPhoneticName() != null) {
                        values.put(Organization.LABEL,
                                organizationInfo.getPhoneticName());
                    }

                    if (updateExisting && !update) {
                        values.put(Data.RAW_CONTACT_ID, rawNickName);
                    } else if (!update) {
                        values.put(Data.RAW_CONTACT_ID,
                                tempContact.getNickname());
                    }

                    values.put(StructuredName.MIMETYPE,
                            Organization.CONTENT_ITEM_TYPE);

                    if (update) {

                        String selection = Data._ID + "=?" + " and "
                                + Data.MIMETYPE + "=?";

                        String[] selectionArgs = {
                                organizationInfo.getCostCenter().trim(),
                                Organization.CONTENT_ITEM_TYPE};

                        pendingOperations
                                .add(ContentProviderOperation
                                        .newUpdate(uri)
                                        .withValues(values)
                                        .withSelection(selection, selectionArgs)
                                        .build());
                    } else {

                        if (!accountInserted) {
                            pendingOperations
                                    .add(ContentProviderOperation
                                            .newInsert(
                                                    ContactsContract.RawContacts.CONTENT_URI)
                                            .withValue(
                                                    ContactsContract.RawContacts.ACCOUNT_TYPE,
                                                    null)
                                            .withValue(
                                                    ContactsContract.RawContacts.ACCOUNT_NAME,
                                                    null).build());
                            accountInserted = true;
                        }

                        pendingOperations.add(ContentProviderOperation
                                .newInsert(uri).withValues(values).build());

                    }

                }

            }

            flag = aList.size() > 0;
        } catch (Exception e) {
        }
        return flag;

    }

    /**
     * One phone row per number. A non-null getTypeCode is required, getExtension holds the
     * existing row _id, the number is stored as given, and the label is trimmed. The other rules
     * match addPostalAddresses.
     */
    private boolean addPhones(Contact tempContact, boolean updateExisting,
                              String rawNickName) {
        boolean flag = false;

        String wc = "";
        Uri uri = ContactsContract.Data.CONTENT_URI;

        Cursor rawCursor = null;

        ContentValues values;

        try {

            boolean update = false;

            ArrayList<PhoneNumber> aList = tempContact.getPhoneNumbers();

            if (aList == null) {
                return false;
            }

            int i;
            PhoneNumber phone;

            for (i = 0; i < aList.size(); i++) {
                update = false;
                phone = aList.get(i);

                // existing record in database
                if (updateExisting && phone.getExtension() != null
                        && phone.getExtension().trim().length() != 0) {

                    wc = "_id" + " == ?" + " and "
                            + "mimetype=='vnd.android.cursor.item/phone_v2'";

                    rawCursor = activity.getContentResolver().query(uri,
                            new String[]{"_id"}, wc,
                            new String[]{phone.getExtension().trim()}, null);

                    if (rawCursor != null && rawCursor.getCount() > 0) {
                        update = true;
                    }
                    if (rawCursor != null) {
                        rawCursor.close();
                    }

                }

                values = new ContentValues();

                if (phone.getTypeCode() != null) {

                    values.put(Phone.TYPE, phone.getTypeCode());

                    values.put(Phone.NUMBER, phone.getNumber());

                    if (phone.getLabel() != null) {
                        values.put(Phone.LABEL, phone.getLabel().trim());
                    }

                    if (updateExisting && !update) {
                        values.put(Data.RAW_CONTACT_ID, rawNickName);
                    } else if (!update) {
                        values.put(Data.RAW_CONTACT_ID,
                                tempContact.getNickname());
                    }

                    values.put(StructuredName.MIMETYPE,
                            Phone.CONTENT_ITEM_TYPE);

                    if (update) {
                        String selection = Data._ID + "=?" + " and "
                                + Data.MIMETYPE + "=?";

                        String[] selectionArgs = {phone.getExtension().trim(),
                                Phone.CONTENT_ITEM_TYPE};

                        pendingOperations
                                .add(ContentProviderOperation
                                        .newUpdate(uri)
                                        .withValues(values)
                                        .withSelection(selection, selectionArgs)
                                        .build());
                    } else {
                        if (!accountInserted) {
                            pendingOperations
                                    .add(ContentProviderOperation
                                            .newInsert(
                                                    ContactsContract.RawContacts.CONTENT_URI)
                                            .withValue(
                                                    ContactsContract.RawContacts.ACCOUNT_TYPE,
                                                    null)
                                            .withValue(
                                                    ContactsContract.RawContacts.ACCOUNT_NAME,
                                                    null).build());
                            accountInserted = true;
                        }

                        pendingOperations.add(ContentProviderOperation
                                .newInsert(uri).withValues(values).build());

                    }

                }

            }

            flag = aList.size() > 0;
        } catch (Exception e) {
        }
        return flag;

    }

    /**
     * Restores photos named by the contact's instant-message labels from photoArchive. It applies
     * its own one-row batch at once instead of using pendingOperations, and for inserts it also
     * writes the full image through setDisplayPhoto. A label of exactly noimage is skipped. The
     * result follows the last label tried: true unless that photo threw while being decoded or
     * written; false for a null list.
     */
    private boolean addPhotos(Contact tempContact, boolean updateExisting,
                              String rawNickName) {
        boolean flag = false;
        String wc = "";
        Uri uri = ContactsContract.Data.CONTENT_URI;
        Cursor rawCursor = null;
        ContentValues values;

        // Local list kept apart from pendingOperations, so photo rows are applied at once and
        // never count toward the syncContacts batch limit.
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

        InstantMessage im;

        ArrayList<InstantMessage> aList = tempContact.getInstantMessages();

        if (aList == null) {
            return false;
        }

        try {

            boolean update = false;

            for (int i = 0; i < aList.size(); i++) {

                update = false;

                im = aList.get(i);

                if (updateExisting
                        && im.getLabel() != null
                        && im.getLabel().trim().length() != 0) {

                    // The existing row _id is the label up to its last dot, so 1234.jpg gives
                    // 1234. A label with no dot makes substring throw, and the outer catch ends
                    // the method with false.
                    String imageName = im.getLabel();

                    int lastIndex = imageName.lastIndexOf(".");

                    String id = imageName.substring(0, lastIndex);

                    wc = "_id" + " == ?" + " and "
                            + "mimetype=='vnd.android.cursor.item/photo'";

                    rawCursor = activity.getContentResolver().query(uri, new String[] { "_id" }, wc,
                            new String[] { id.trim() }, null);

                    if (rawCursor != null && rawCursor.getCount() > 0) {
                        update = true;
                    }
                    if (rawCursor != null) {
                        rawCursor.close();
                    }

                }

                values = new ContentValues();

                if (im.getLabel() != null && !im.getLabel().equals("noimage")) {

                    ZipInputStream io = null;

                    try {
                        // A missing entry or an unreadable archive is swallowed and leaves io
                        // null, so this photo is skipped without failing the contact.
                        io = photoArchive.openEntry(im.getLabel());
                    } catch (Exception e) {
                    }

                    flag = true;

                    if (io != null) {

                        try {
                            // Decodes the entry and re-encodes it as PNG at quality 100. A stream
                            // BitmapFactory cannot decode yields null, and the exception from
                            // compress is caught below, setting the flag to false.
                            Bitmap bitmap = BitmapFactory.decodeStream(io);
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();

                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);

                            flag = true;

                            // For an insert, the image is written at once to the raw contact's
                            // photo file. The id is parsed from rawNickName for a matched contact
                            // or from getNickname for a new one. The Data row itself carries no
                            // image bytes, and updates never write the display photo.
                            if (updateExisting && !update) {
                                values.put(Contacts.Photo.RAW_CONTACT_ID,
                                        rawNickName);
                                setDisplayPhoto(Long.parseLong(rawNickName),
                                        baos.toByteArray(), activity);

                            } else if (!update) {
                                values.put(Data.RAW_CONTACT_ID,
                                        tempContact.getNickname());

                                setDisplayPhoto(
                                        Long.parseLong(tempContact
                                                .getNickname()),
                                        baos.toByteArray(), activity);

                            }

                            values.put(StructuredName.MIMETYPE,
                                    Photo.CONTENT_ITEM_TYPE);

                            if (update) {
                                String selection = Data._ID + "=?" + " and "
                                        + Data.MIMETYPE + "=?";

                                // The update selects its row by the trimmed getService value
                                // together with the photo mimetype.
                                String[] selectionArgs = {im.getService().trim(),
                                        Photo.CONTENT_ITEM_TYPE};

                                ops.add(ContentProviderOperation
                                        .newUpdate(uri)
                                        .withValues(values)
                                        .withSelection(selection, selectionArgs)
                                        .build());
                            } else {
                                if (!accountInserted) {
                                    ops.add(ContentProviderOperation
                                            .newInsert(
                                                    ContactsContract.RawContacts.CONTENT_URI)
                                            .withValue(
                                                    ContactsContract.RawContacts.ACCOUNT_TYPE,
                                                    null)
                                            .withValue(
                                                    ContactsContract.RawContacts.ACCOUNT_NAME,
                                                    null).build());
                                    accountInserted = true;
                                }

                                ops.add(ContentProviderOperation
                                        .newInsert(uri).withValues(values)
                                        .build());

                            }

                            // Applied at once, one photo at a time and apart from the
                            // pendingOperations batches. A failed apply is ignored, and the list
                            // is cleared for the next label.
                            if (ops.size() > 0) {
                                try {
                                    activity.getContentResolver().applyBatch(ContactsContract.AUTHORITY,
                                            ops);
                                } catch (Exception e) {
                                }
                                ops.clear();
                            }

                        } catch (Exception e) {
                            flag = false;
                        } finally {
                            closeQuietly(io);
                        }

                    }

                }

            }

        } catch (Exception e) {
            flag = false;
        }

        return flag;
    }

    /**
     * One website row per entry. A non-null getType is required, and getLabel holds the existing
     * row _id. The other rules match addPostalAddresses.
     */
    private boolean addWebsites(Contact tempContact, boolean updateExisting,
                                String rawNickName) {
        boolean flag = false;

        String wc = "";
        Uri uri = ContactsContract.Data.CONTENT_URI;

        Cursor rawCursor = null;

        ContentValues values;

        try {

            ArrayList<UrlEntry> aList = tempContact.getUrls();

            if (aList == null) {
                return false;
            }

            int i;
            UrlEntry url;

            for (i = 0; i < aList.size(); i++) {
                boolean update = false;
                url = aList.get(i);

                // existing record in database
                if (updateExisting && url.getLabel() != null
                        && url.getLabel().trim().length() != 0) {

                    wc = "_id" + " == ?" + " and "
                            + "mimetype=='vnd.android.cursor.item/website'";

                    rawCursor = activity.getContentResolver().query(uri,
                            new String[]{"_id"}, wc,
                            new String[]{url.getLabel().trim()}, null);

                    if (rawCursor != null && rawCursor.getCount() > 0) {
                        update = true;
                    }
                    if (rawCursor != null) {
                        rawCursor.close();
                    }

                }

                values = new ContentValues();

                if (url.getType() != null) {

                    values.put(Website.TYPE, url.getType());
                    values.put(Website.URL, url.getUrl());

                    if (updateExisting && !update) {
                        values.put(Data.RAW_CONTACT_ID, rawNickName);
                    } else if (!update) {
                        values.put(Data.RAW_CONTACT_ID,
                                tempContact.getNickname());
                    }

                    values.put(StructuredName.MIMETYPE,
                            Website.CONTENT_ITEM_TYPE);

                    if (update) {

                        String selection = Data._ID + "=?" + " and "
                                + Data.MIMETYPE + "=?";

                        String[] selectionArgs = {url.getLabel().trim(),
                                Website.CONTENT_ITEM_TYPE};

                        pendingOperations
                                .add(ContentProviderOperation
                                        .newUpdate(uri)
                                        .withValues(values)
                                        .withSelection(selection, selectionArgs)
                                        .build());
                    } else {

                        if (!accountInserted) {
                            pendingOperations
                                    .add(ContentProviderOperation
                                            .newInsert(
                                                    ContactsContract.RawContacts.CONTENT_URI)
                                            .withValue(
                                                    ContactsContract.RawContacts.ACCOUNT_TYPE,
                                                    null)
                                            .withValue(
                                                    ContactsContract.RawContacts.ACCOUNT_NAME,
                                                    null).build());
                            accountInserted = true;
                        }

                        pendingOperations.add(ContentProviderOperation
                                .newInsert(uri).withValues(values).build());

                    }

                }

            }

            flag = aList.size() > 0;
        } catch (Exception e) {
        }
        return flag;

    }

    /**
     * Writes the image bytes to the raw contact's display-photo file through an asset file
     * descriptor opened for read and write. For raw contact 42 the target is the display_photo
     * directory under raw_contacts/42. Only IOException is caught here; other exceptions propagate
     * to addPhotos.
     */
    private void setDisplayPhoto(long rawContactId, byte[] photo, Context ctx) {
        Uri rawContactPhotoUri = Uri.withAppendedPath(ContentUris
                        .withAppendedId(RawContacts.CONTENT_URI,
                                rawContactId),
                ContactsContract.RawContacts.DisplayPhoto.CONTENT_DIRECTORY);

        try {
            AssetFileDescriptor fd = ctx.getContentResolver()
                    .openAssetFileDescriptor(rawContactPhotoUri, "rw");
            OutputStream os = fd.createOutputStream();
            try {
                os.write(photo);
            } finally {
                closeQuietly(os);
                closeQuietly(fd);
            }
        } catch (IOException e) {
        }
    }

    /**
     * Null-safe close that swallows IOException, so a failing close in a finally block cannot
     * replace an earlier result or exception.
     */
    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Fallback after a failed batch. It applies each operation in its own one-element batch and
     * ignores individual failures, so a rejected row costs only itself.
     */
    private void applyEach(ArrayList<ContentProviderOperation> list) {
        for (ContentProviderOperation op : list) {
            ArrayList<ContentProviderOperation> single = new ArrayList<ContentProviderOperation>();
            single.add(op);
            try {
                activity.getContentResolver().applyBatch(ContactsContract.AUTHORITY, single);
            } catch (Exception e) {
            }
        }
    }

    /**
     * POSTs to the share server's downloadFile endpoint, authenticated by the stored cookie, and
     * returns the response body, wrapped for gzip when the server reports that encoding. As side
     * effects it reloads prefs, sets accountType, and sets restoreStatus from the RESTORE_STATUS
     * header. IOExceptions are rethrown with the no-internet message, while a
     * ClientProtocolException keeps its type.
     */
    InputStream openShareStream(Vector<String> photos) throws IOException {

        InputStream in = null;


        prefs = AppPreferences.getPreferences();
        String shareServer = prefs.getString("shareevsserver", "");
        String cookie = prefs.getString("sharecookie", "");
        accountType = prefs.getString("acctype", "");

        String urlStr = "https://" + shareServer + "/sc/evs/downloadFile";

        try {

            String params = "version=" + URLEncoder.encode("", "UTF-8")
                    + "&iscontacts=" + URLEncoder.encode("yes", "UTF-8");

            Iterator<String> it = photos.iterator();
            String s;

            while (it.hasNext()) {
                s = it.next();

                // Adds one p parameter per photo: the folder, then Contacts/, then the name,
                // URL-encoded. For folder B/ and photo 5.png the parameter is
                // p=B%2FContacts%2F5.png.
                params += "&p="
                        + URLEncoder.encode(folder + "Contacts/" + s, "UTF-8");
            }

            URL url = new URL(urlStr);

            HttpsURLConnection con = null;

            // openConnection does not connect yet, so the socket factory and headers below can
            // still be set.
            con = (HttpsURLConnection) url.openConnection();

            // The socket factory has to be in place before getOutputStream connects. Certificate
            // or key-store setup errors become an IOException with a localized message.
            try {
                // Configure client socket factory

                con.setSSLSocketFactory(Utility.createPingSocketFactory(activity
                        .getApplicationContext()));
            } catch (CertificateException | NoSuchAlgorithmException
                    | KeyStoreException | KeyManagementException e) {

                throw new IOException(
                        activity.getApplicationContext().getResources()
                                .getString(R.string.client_certificate_exception));
            }

            // The method and headers are set before getOutputStream, because that call connects
            // and fixes the request.
            con.setRequestMethod("POST");

            con.setRequestProperty("Cookie", cookie);

            con.setRequestProperty("Accept-Encoding", "gzip");

            con.setRequestProperty("User-Agent",
                    "Cloudkeep-"
                            + "Android"
                            + "("
                            + Utility.getVersionName(activity
                            .getApplicationContext()) + ")");

            con.setUseCaches(false);
            con.setDoInput(true);
            con.setDoOutput(true);

            DataOutputStream outptStrm = new DataOutputStream(
                    con.getOutputStream());
            outptStrm.writeBytes(params);
            outptStrm.flush();
            outptStrm.close();

            // Reading a header waits for the response, so the body must already be written and
            // closed. A missing header becomes the empty string so callers can compare it without
            // a null check.
            restoreStatus = con.getHeaderField("RESTORE_STATUS");

            if (restoreStatus == null) {
                restoreStatus = "";
            }

            in = con.getInputStream();

            // Only a gzip Content-Encoding is decoded; any other encoding is returned as raw
            // bytes.
            String contentEncoding = con.getContentEncoding();

            if (contentEncoding != null
                    && contentEncoding.equalsIgnoreCase("gzip")) {
                in = new GZIPInputStream(in);
            }

        } catch (ClientProtocolException e) {
            // ClientProtocolException is a subclass of IOException, so it is caught first and
            // rethrown with its type intact, letting downloadPhotoArchive handle it on its own
            // path.
            throw new ClientProtocolException(e.getMessage());

        } catch (IOException e) {
            throw new IOException(Utility.getNoInternetMessage(activity));

        }

        return in;
    }

    /**
     * Same request and response handling as openShareStream, but sent to the stored server name,
     * with credentials in the form body instead of a cookie and a zipfile=yes field. accountType
     * is read from preferences here as well, which downloadPhotoArchive relies on.
     */
    InputStream openServerStream(Vector<String> photos) throws IOException {

        InputStream in = null;

        prefs = AppPreferences.getPreferences();
        String serverName = prefs.getString("servername", "");
        String urlStr = "https://" + serverName + "/sc/evs/downloadFile";

        // The stored encrypted value is decrypted only when it is non-empty. pwd then holds the
        // text sent as pvtkey, or the empty string.
        String pwd = prefs.getString("encpassword", "");

        if (pwd != null && !pwd.equalsIgnoreCase("")) {
            pwd = Utility.decryptPassword(activity.getApplicationContext(),
                    pwd);
        }

        String user = prefs.getString("username", "");
        String password = prefs.getString("password", "");

        accountType = "";
        accountType = prefs.getString("acctype", "");

        try {

            // Each form field is URL-encoded on its own, and the version field is always sent
            // empty.
            String params = "uid=" + URLEncoder.encode(user, "UTF-8") + "&pwd="
                    + URLEncoder.encode(password, "UTF-8") + "&pvtkey="
                    + URLEncoder.encode(pwd, "UTF-8") + "&version="
                    + URLEncoder.encode("", "UTF-8") + "&zipfile="
                    + URLEncoder.encode("yes", "UTF-8");

            Iterator<String> it = photos.iterator();
            String s;

            while (it.hasNext()) {
                s = it.next();

                // Here each photo path is the folder, a slash and the name, with no Contacts/
                // part. Folder B and photo 5.png give p=B%2F5.png.
                params += "&p=" + URLEncoder.encode(folder + "/" + s, "UTF-8");
            }

            URL url = new URL(urlStr);

            HttpsURLConnection con = null;

            con = (HttpsURLConnection) url.openConnection();

            try {
                con.setSSLSocketFactory(Utility.createPingSocketFactory(activity
                        .getApplicationContext()));
            } catch (CertificateException | NoSuchAlgorithmException
                    | KeyStoreException | KeyManagementException e) {

                throw new IOException(
                        activity.getApplicationContext().getResources()
                                .getString(R.string.client_certificate_exception));
            }

            con.setRequestMethod("POST");

            con.setRequestProperty("Accept-Encoding", "gzip");

            con.setRequestProperty("User-Agent",
                    "Cloudkeep-"
                            + "Android"
                            + "("
                            + Utility.getVersionName(activity
                            .getApplicationContext()) + ")");

            con.setUseCaches(false);
            con.setDoInput(true);
            con.setDoOutput(true);

            DataOutputStream outptStrm = new DataOutputStream(
                    con.getOutputStream());
            outptStrm.writeBytes(params);
            outptStrm.flush();
            outptStrm.close();

            restoreStatus = con.getHeaderField("RESTORE_STATUS");

            if (restoreStatus == null) {
                restoreStatus = "";
            }

            in = con.getInputStream();

            String contentEncoding = con.getContentEncoding();

            if (contentEncoding != null
                    && contentEncoding.equalsIgnoreCase("gzip")) {
                in = new GZIPInputStream(in);
            }

        } catch (ClientProtocolException e) {
            throw new ClientProtocolException(e.getMessage());

        } catch (IOException e) {
            throw new IOException(Utility.getNoInternetMessage(activity));

        }

        return in;
    }

    /**
     * Runs the whole restore on the AsyncTask worker thread. Any exception has already been
     * swallowed inside collectAndSync.
     */
    @Override
    protected Void doInBackground(Void... params) {

        collectAndSync();

        return null;
    }

    /**
     * Runs on the UI thread only when the task was not cancelled. A cancelled task goes to
     * onCancelled instead, so the listener is not called.
     */
    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);

        listener.onTaskFinished();

    }

    /**
     * Adds nothing to the default. The loops notice cancellation through isCancelled.
     */
    @Override
    protected void onCancelled() {
        super.onCancelled();

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

}
