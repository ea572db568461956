/*
 * Writes a list of contacts into one UTF-8 vCard file, and separately downloads a backed-up file
 * over HTTPS into a local folder. generateVCard walks the contacts in order and fills a
 * ContactStruct with the name, phones, emails, IM entries, postal addresses, organizations and
 * notes. It then appends one composed card per contact, and it checks the passed task's
 * cancellation flag before each one. getFileFromServer reads credentials and the server host from
 * shared preferences and posts them through OpenHttpConnectionForFileDownload. That call stores
 * the RESTORE_STATUS header in a field, which getFileFromServer reads next to choose between
 * parsing an error body and saving the stream. The download reports its outcome through the
 * strResult field and returns only the local path.
 */
package com.dordero.android.ibackup.activity.phone;

import a_vcard.android.syncml.pim.vcard.ContactStruct;
import a_vcard.android.syncml.pim.vcard.VCardComposer;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Contacts;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.dordero.android.ibackup.activity.R;
import com.dordero.android.ibackup.activity.util.HttpUtils;
import com.dordero.android.ibackup.activity.util.Utility;
import com.dordero.android.ibackup.activity.util.XMLParser;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.client.ClientProtocolException;

public class VCardGenerator {
    /**
     * Outcome text of the last download: "SUCCESS" after a completed copy, otherwise a user-facing
     * error message.
     */
    String strResult;
    Context con;
    /**
     * Response text taken from the XMLParser when the server reports an error.
     */
    String strResponse;
    /**
     * Set by OpenHttpConnectionForFileDownload from the response header, with an absent header
     * stored as "", and read by getFileFromServer right after that call returns.
     */
    private String strRestoreStatus;

    /**
     * The stored context supplies preferences for the background server lookup, and supplies the
     * certificate factory and string resources for the HTTPS request.
     */
    public VCardGenerator(Context context) {
        this.con = context;
    }

    /**
     * Returns true once the loop finishes and the writer closes. Any exception closes the writer
     * and returns false, leaving whatever cards were already written. That includes a
     * NumberFormatException from a non-numeric type string. Cancellation does not end the loop
     * early; it only skips the remaining contacts, so a cancelled run still returns true.
     */
    public boolean generateVCard(Context con, ArrayList<ContactDetails> contacts, String filepath, String numberType, boolean isSharingAll, final ShareContactsTask shareContactsTask) {
        OutputStreamWriter writer = null;
        try {

            // FileOutputStream creates or truncates the file at filepath, so earlier content is
            // replaced rather than appended to.
            writer = new OutputStreamWriter(
                    new FileOutputStream(filepath), "UTF-8");
            for (int k = 0; k < contacts.size(); k++) {
                // Checked before every contact, so a cancel takes effect at the next contact and
                // the cards already written stay in the file.
                if (!shareContactsTask.isCancelled()) {

                    ContactDetails contact = contacts.get(k);
                    // A fresh composer and struct per contact keep fields from leaking from one
                    // card into the next.
                    VCardComposer composer = new VCardComposer();
                    ContactStruct contactinfo = new ContactStruct();

                    if (contact != null) {
                        // A name that is empty after trimming falls back to "No Name". For
                        // example, all name parts null gives "", and a display name of "  " trims
                        // to "". A non-blank name is stored untrimmed, trailing space included.
                        if(!getNameFromContact(contact).trim().equalsIgnoreCase("")) {
                            contactinfo.name = getNameFromContact(contact);
                        }
                        else
                        {
                            contactinfo.name = "No Name";
                        }

                        if (contact.phones != null) {
                            ArrayList<PhoneDetails> phonelist = contact.phones;
                            for (PhoneDetails pat : phonelist) {
                                String customLabel = null;
                                int type = 0;
                                // Maps the stored numeric phone type to the type passed to
                                // addPhone. Type 0 keeps the custom label, and 1, 2, 4, 5 and 6
                                // pass through unchanged. 3, 10, 17 and 18 become Phone.TYPE_WORK,
                                // while 7–9, 11–16, 19 and 20 become Phone.TYPE_OTHER. Any other
                                // number leaves type 0 with a null label. For example, "17" gives
                                // TYPE_WORK.
                                switch (Integer.parseInt(pat.getPhoneType())) {
                                    case 0:
                                        type = 0;
                                        customLabel = pat.getCustomLabel();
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
                                        type = Phone.TYPE_WORK;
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
                                        type = Phone.TYPE_OTHER;
                                        break;

                                }
                                contactinfo.addPhone(type, pat.getPhone(),
                                        customLabel, true);
                            }
                        }
                        if (contact.emails != null) {
                            ArrayList<EmailDetails> emaillist = contact.emails;
                            for (EmailDetails eat : emaillist) {
                                // Unlike phones, the email type string is parsed and passed
                                // through with no remapping.
                                int type = Integer.parseInt(eat.getEmailType());
                                contactinfo.addContactmethod(
                                        Contacts.KIND_EMAIL, type,
                                        eat.getEmail(),
                                        eat.getCustomLabel(), true);
                            }
                        }
                        if (contact.im != null) {
                            ArrayList<IMDetails> imlist = contact.im;
                            for (IMDetails im : imlist) {
                                // IM entries use the parsed IM type, the service value as data and
                                // the custom service as label.
                                contactinfo.addContactmethod(
                                        Contacts.KIND_IM, Integer.parseInt(im.getImType()), im.getImService(), im.getCustomService(),
                                        true);
                            }
                        }
                        if (contact.address != null) {
                            ArrayList<AddressDetails> addresslist = contact.address;
                            for (AddressDetails add : addresslist) {
                                // Each postal address is flattened into one string by
                                // getAddressFromContact before it is stored.
                                contactinfo.addContactmethod(
                                        Contacts.KIND_POSTAL,
                                        Integer.parseInt(add.getType()),
                                        getAddressFromContact(add), add
                                                .getCustomlabel(), true);
                            }
                        }
                        if (contact.organization != null) {
                            ArrayList<OrganizationDetails> orglist = contact.organization;
                            for (OrganizationDetails orgAt : orglist) {
                                // Organization data is stored as a multi-line "Label: value" block
                                // built by getOrganisationFromContact.
                                contactinfo.addContactmethod(
                                        Contacts.KIND_ORGANIZATION,
                                        Integer.parseInt(orgAt.getType()),
                                        getOrganisationFromContact(orgAt), orgAt
                                                .getCustomlabel(), true);
                            }
                        }
                        if (contact.note != null) {
                            StringBuilder strBuilder = null;
                            ArrayList<String> note = new ArrayList<String>();
                            // Each String[] is joined with no separator into one note, so
                            // {"a","b"} becomes "ab". Each array gives one note.
                            for (String[] strToArray : contact.note) {
                                strBuilder = new StringBuilder(
                                        "");
                                for (String s : strToArray
                                        ) {
                                    strBuilder.append(s);

                                }
                                note.add(strBuilder.toString());
                            }
                            contactinfo.notes = note;
                        }
                        // The second argument selects the vCard version the composer emits. A
                        // blank line follows each card as a separator.
                        writer.write(composer.createVCard(contactinfo,
                                2));
                        writer.write("\n");
                    }


                }

            }
            // Closing on the normal path flushes the writer's buffer; without it, the last cards
            // might not reach the file.
            writer.close();
        } catch (Exception e) {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ignored) {
                }
            }
            return false;
        }

        return true;

    }

    /**
     * Fills a buffer of exactly size bytes by repeating read, because one read may return fewer
     * bytes than requested. Closing the BufferedInputStream also closes the wrapped stream, so the
     * caller must not reuse it.
     */
    byte[] getBytes(InputStream inputStream, int size) throws IOException {
        byte[] buf = new byte[size];
        BufferedInputStream bufferedInputStream = new BufferedInputStream(
                inputStream);
        int count = 0;
        int bytesRead = 0;
        while (count != -1 && bytesRead < size) {
            count = bufferedInputStream.read(buf, bytesRead, (size - bytesRead));
            bytesRead = (bytesRead + count);
        }
        bufferedInputStream.close();

        return buf;
    }

    /**
     * Builds one line per non-blank field in a fixed order: company, title, department, job
     * description, location, phonetic name. Each line ends in "\n". Null or whitespace-only fields
     * are skipped, and all blank fields give "". For example, company "Blue" and location "Paris"
     * give "Company:Blue\nLocation: Paris\n". The company label has no space after its colon.
     */
    String getOrganisationFromContact(
            OrganizationDetails organisationDetails) {
        String company = organisationDetails.getCompany();
        String title = organisationDetails.getTitle();
        String department = organisationDetails.getDepartment();
        String jobDescription = organisationDetails.getJobdesc();
        String location = organisationDetails.getLocation();
        String phoneticName = organisationDetails.getPhoneticname();
        String addBody = "";

        if (company != null && !company.trim().equalsIgnoreCase("")) {
            addBody += "Company:" + company + "\n";
        }
        if (title != null && !title.trim().equalsIgnoreCase("")) {
            addBody += "Title: " + title + "\n";
        }

        if (department != null && !department.trim().equalsIgnoreCase("")) {

            addBody += "Department: " + department + "\n";
        }

        if (jobDescription != null
                && !jobDescription.trim().equalsIgnoreCase("")) {
            addBody += "Job Description: " + jobDescription
                    + "\n";
        }

        if (location != null && !location.trim().equalsIgnoreCase("")) {
            addBody += "Location: " + location + "\n";

        }
        if (phoneticName != null && !phoneticName.trim().equalsIgnoreCase("")) {
            addBody += "Phonetic Name: " + phoneticName
                    + "\n";
        }


        return addBody;
    }

    /**
     * A non-blank formatted address is used alone. Otherwise the non-blank parts are joined with
     * commas in the order street, PO box, neighbourhood, city, postcode, region, country. isAdded
     * records whether a comma must precede the next part. For example, only city "Lyon" and
     * country "France" give "Lyon,France". The country branch does not set isAdded because nothing
     * follows it.
     */
    String getAddressFromContact(
            AddressDetails addressDetails) {
        String city = addressDetails.getCity();
        String country = addressDetails.getCountry();
        String formattedAddress = addressDetails.getFormattedaddress();
        String neightbourhood = addressDetails.getNeighbourhood();
        String pobox = addressDetails.getPobox();
        String postcode = addressDetails.getPostcode();
        String region = addressDetails.getRegion();
        String street = addressDetails.getStreet();
        String combinedAddress = "";
        boolean isAdded = false;

        if (formattedAddress != null
                && !formattedAddress.trim().equalsIgnoreCase("")) {
            combinedAddress += formattedAddress;

        } else {
            if (street != null && !street.trim().equalsIgnoreCase("")) {
                combinedAddress += street;
                isAdded = true;

            }
            if (pobox != null && !pobox.trim().equalsIgnoreCase("")) {
                if (!isAdded) {
                    combinedAddress += pobox;
                    isAdded = true;
                } else {
                    combinedAddress += "," + pobox;
                }

            }

            if (neightbourhood != null
                    && !neightbourhood.trim().equalsIgnoreCase("")) {
                if (!isAdded) {
                    combinedAddress += neightbourhood;
                    isAdded = true;
                } else {
                    combinedAddress += "," + neightbourhood;
                }
            }
            if (city != null && !city.trim().equalsIgnoreCase("")) {
                if (!isAdded) {
                    combinedAddress += city;
                    isAdded = true;
                } else {
                    combinedAddress += "," + city;
                }
            }
            if (postcode != null && !postcode.trim().equalsIgnoreCase("")) {
                if (!isAdded) {
                    combinedAddress += postcode;

                    isAdded = true;
                } else {
                    combinedAddress += "," + postcode;
                }

            }
            if (region != null && !region.trim().equalsIgnoreCase("")) {
                if (!isAdded) {
                    combinedAddress += region;
                    isAdded = true;
                } else {
                    combinedAddress += "," + region;
                }
            }
            if (country != null && !country.trim().equalsIgnoreCase("")) {
                if (!isAdded) {
                    combinedAddress += country;
                } else {
                    combinedAddress += "," + country;
                }
            }

        }

        return combinedAddress;
    }

    /**
     * A non-null display name is returned as is, even when it is empty. Otherwise prefix, given,
     * middle and family names are each followed by a space, then the suffix. Given "Ann" and
     * family "Lee" give "Ann Lee " with a trailing space, and all-null parts give "".
     */
    String getNameFromContact(ContactDetails contactAt) {
        String displayName = contactAt.displayName;
        String firstName = contactAt.givenName;
        String midName = contactAt.middleName;
        String lastName = contactAt.familyName;
        String suffix = contactAt.suffix;
        String prefix = contactAt.prefix;
        String fullname = "";
        if (displayName != null) {
            fullname += displayName;
        } else {
            if (prefix != null) {
                fullname += prefix + " ";
            }
            if (firstName != null) {
                fullname += firstName + " ";
            }
            if (midName != null) {
                fullname += midName + " ";
            }
            if (lastName != null) {
                fullname += lastName + " ";

            }
            if (suffix != null) {
                fullname += suffix;
            }

        }
        return fullname;
    }

    /**
     * Returns the local path the file was saved to. That is "" when the server reports an error or
     * when a failure occurs before a path is resolved. The status message lands in strResult. The
     * request sends the stored username and password, the date argument as p, "1" as version, and
     * the decrypted key when one exists.
     */
    private String getFileFromServer(String filename, String date,
                                    String fileid, String uid, String pwd, String destinationPath,
                                    Context context) {

        FileOutputStream fileOutputStream = null;

        // mkdirs also creates missing parent folders, so a deep destination path works on first
        // use.
        File destinationFile = new File(destinationPath);
        if (!destinationFile.exists()) {
            destinationFile.mkdirs();
        }

        String strList = "";
        String fileName = "";
        InputStream isInbound = null;
        BufferedInputStream bufferedInputStream = null;
        // Credentials, the encrypted key and the server host all come from the "IBackupPrefFile"
        // preferences; missing keys read as "".
        SharedPreferences prefs = context.getSharedPreferences(
                "IBackupPrefFile", Context.MODE_PRIVATE);
        String username = prefs.getString("username", "");
        String password = prefs.getString("password", "");
        String eid = "";
        if (uid == null)
            uid = "";
        if ((uid.equals(""))) {
            eid = "";
        } else {
            eid = "";
        }
        String pvtkey = prefs.getString("encpassword", "");
        if (pvtkey == null)
            pvtkey = "";
        // The stored key is decrypted through Utility before sending; an empty key means no pvtkey
        // parameter is added.
        if (pvtkey != null && !pvtkey.equalsIgnoreCase("")) {
            pvtkey = Utility.getDecryptedPvtKey(
                    context.getApplicationContext(), pvtkey);
        }
        String restoreServer = prefs.getString("servername", "");
        // The server host comes only from preferences; when it is empty, the request fails and
        // ends in one of the catch messages below.
        String url = "https://" + restoreServer
                + "/evs/downloadFile";

        try {
            isInbound = OpenHttpConnectionForFileDownload(url, username,
                    password, filename, date, "1", pvtkey, pwd);
            bufferedInputStream = new BufferedInputStream(isInbound);
            int partSize = 1024;
            try {

                // An ERROR status means the body is an error document, not file content. It is
                // read to the end in 8000-byte chunks and decoded as UTF-8.
                if (strRestoreStatus.equalsIgnoreCase("ERROR")) {
                    ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8000];

                    int len = 0;
                    while ((len = isInbound.read(buffer)) >= 0) {
                        outStream.write(buffer, 0, len);
                    }
                    buffer = outStream.toByteArray();
                    strList = new String(buffer, "UTF-8");
                    // An empty or whitespace-only body gives "Server not responding".
                    if (strList.trim().equals(""))
                        strResult = "Server not responding";
                    else {
                        XMLParser restore = new XMLParser(8, context);
                        restore.parseDocument(strList);
                        strResponse = restore.getResponse();
                        // The invalid-credentials text matches case-insensitively and becomes a
                        // friendlier prompt. "INVALID SERVER ADDRESS" is found with a
                        // case-sensitive indexOf and starts a background server lookup, leaving
                        // strResult unchanged. Any other message is shown as is.
                        if (restore.getErrorMessage().equalsIgnoreCase(
                                "invalid username or password"))
                            strResult = "Enter a valid username/email or password to access your account";
                        else if (restore.getErrorMessage().indexOf(
                                "INVALID SERVER ADDRESS") != -1) {
                            getServerThreadCall();
                        } else
                            strResult = restore.getErrorMessage();
                    }
                } else {
                    try {
                        // resolveInFolder throws when the name would land outside the destination
                        // folder. Any such exception, or a failure to open the file, switches to
                        // the fallback name below.
                        fileName = resolveInFolder(destinationFile, filename);
                        fileOutputStream = new FileOutputStream(fileName);
                    } catch (Exception e) {
                        // Fall back to a generic name that keeps the original extension
                        String fileName_response = "sdsdsdf."
                                + filename.substring(filename.lastIndexOf(".") + 1);
                        fileName = resolveInFolder(destinationFile, fileName_response);
                        fileOutputStream = new FileOutputStream(fileName);

                    }

                    byte[] data = new byte[partSize];
                    int count = -1;
                    // Copies in 1024-byte parts until read returns 0 or -1, then marks success.
                    while ((count = bufferedInputStream.read(data)) > 0) {
                        fileOutputStream.write(data, 0, count);
                    }
                    strResult = "SUCCESS";

                }
            } finally {
                // All three closes share one try, so the first exception skips the remaining
                // closes and is ignored.
                try {
                    bufferedInputStream.close();
                    fileOutputStream.close();
                    isInbound.close();
                } catch (Exception es) {
                }
            }

        } catch (ClientProtocolException e) {
            strResult = "Protocol not working(401 Unauthorised.) ";
        } catch (MalformedURLException e) {
            strResult = "Invalid Url";
        } catch (ProtocolException e) {
            strResult = "Protocol not working(2000 Connection failed.) ";

        } catch (FileNotFoundException e) {
            // Reached when the fallback local file cannot be resolved or opened, because
            // FileNotFoundException escapes that inner catch.
            strResult = "Unable to download the file";
        } catch (Exception e) {
            // IOExceptions from the connection arrive here rewrapped as plain IOException with the
            // message "No Internet Connection", so they get this generic text.
            strResult = "Operation failed.Try again.";
        } finally {
            try {
                bufferedInputStream.close();
                fileOutputStream.close();
                isInbound.close();
            } catch (Exception es1) {
            }
        }
        // A copy that fails partway still returns the path of the partly written file, with
        // strResult holding the error text.
        return fileName;
    }

    /**
     * Canonical paths resolve "..", so a name such as "../x" lands outside the folder and throws.
     * The trailing separator on base stops a sibling folder like "/data/out2" from passing as
     * inside "/data/out". The returned path is built from the folder as given, not the canonical
     * form.
     */
    private static String resolveInFolder(File folder, String name) throws IOException {
        String base = folder.getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base += File.separator;
        }
        String target = new File(folder, name).getCanonicalPath();
        if (!target.startsWith(base)) {
            throw new FileNotFoundException(name);
        }
        return folder + "/" + name;
    }

    /**
     * Builds a URL-encoded form body, posts it over HTTPS with the socket factory from Utility,
     * and records RESTORE_STATUS. It returns the response stream, unwrapping gzip when the
     * Content-Encoding says so. The caller owns the stream and must close it.
     */
    private InputStream OpenHttpConnectionForFileDownload(String strURL,
                                                          String uid, String pwd, String p, String encryptedDate,
                                                          String file, String pvtKey, String password) throws IOException {
        try {
            if (pvtKey == null)
                pvtKey = "";

            String urlParameters = "uid=" + URLEncoder.encode(uid, "UTF-8");
            urlParameters += "&pwd=" + URLEncoder.encode(pwd, "UTF-8");
            urlParameters += "&p=" + URLEncoder.encode(encryptedDate, "UTF-8");
            urlParameters += "&version=" + URLEncoder.encode(file, "UTF-8");
            // The pvtkey pair is sent only when the key is non-empty.
            if (!pvtKey.equals(""))
                urlParameters += "&pvtkey="
                        + URLEncoder.encode(pvtKey, "UTF-8");
            URL url = new URL(strURL);
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();

            try {

                // Each certificate or key-store failure becomes an IOException with a localized
                // message. The outer IOException handler catches these too and replaces the
                // message.
                SSLSocketFactory sslSocketFactory = Utility
                        .getSSLSocketFactory_Certificate(con
                                .getApplicationContext());
                conn.setSSLSocketFactory(sslSocketFactory);

            } catch (CertificateException e) {
                throw new IOException(con.getApplicationContext()
                        .getResources()
                        .getString(R.string.client_certificate_exception));

            } catch (NoSuchAlgorithmException e) {
                throw new IOException(con.getApplicationContext()
                        .getResources()
                        .getString(R.string.client_certificate_exception));
            } catch (KeyStoreException e) {
                throw new IOException(con.getApplicationContext()
                        .getResources()
                        .getString(R.string.client_certificate_exception));
            } catch (KeyManagementException e) {
                throw new IOException(con.getApplicationContext()
                        .getResources()
                        .getString(R.string.client_certificate_exception));
            }

            conn.setRequestMethod("POST");
            // gzip is only requested; whether to decompress is decided later from the actual
            // response encoding.
            conn.setRequestProperty("Accept-Encoding", "gzip");
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            InputStream response = null;
            // Send request
            DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
            wr.writeBytes(urlParameters);
            wr.flush();
            wr.close();
            // Must be set before returning, since getFileFromServer branches on this field as soon
            // as the stream comes back.
            strRestoreStatus = conn
                    .getHeaderField("RESTORE_STATUS");
            if (strRestoreStatus == null) {
                strRestoreStatus = "";
            }

            // HttpURLConnection throws here for HTTP error statuses, which the IOException handler
            // turns into "No Internet Connection".
            InputStream in = conn.getInputStream();

            String encoding = conn.getContentEncoding();
            response = (encoding != null && encoding.equalsIgnoreCase("gzip")) ? new GZIPInputStream(
                    in) : in;

            return response;
        } catch (ClientProtocolException e) {
            // Listed before IOException because ClientProtocolException is a subclass of it. This
            // keeps its type so the caller can report it separately.
            throw new ClientProtocolException(e.getMessage());
        } catch (IOException e) {
            // Every other IOException is replaced with a fixed message, and the original cause is
            // not attached.
            throw new IOException("No Internet Connection");
        }

    }

    /**
     * Starts a background thread that passes the stored username and password to
     * HttpUtils.getServerAddress. It returns at once, so the current download's strResult is not
     * updated by the lookup.
     */
    private void getServerThreadCall() {
        Runnable objRunnable = new Runnable() {
            public void run() {
                SharedPreferences prefs = con.getSharedPreferences(
                        "IBackupPrefFile", Context.MODE_PRIVATE);
                String username = prefs.getString("username", "");
                String password = prefs.getString("password", "");
                HttpUtils.getServerAddress(username, password,
                        con);

            }
        };
        Thread merchantThread = new Thread(objRunnable);
        merchantThread.start();

    }
}
