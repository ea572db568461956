/*
 * Parses XML server responses with SAX and turns them into in-memory results, preference data or
 * rows in local stores. A numeric mode fixed at construction tells startElement which element
 * names matter and what to do with their attributes. Most modes copy attributes into responseAttrs
 * and items and derive result, errorMessage and successMessage. Others build checksum indexes,
 * queue upload or download records, or write listings to the file, favourite and search stores.
 * endElement assembles a device list from character data and saves it. Callers run one parse
 * method, then read the getters; parseRestoreStream supplies the context and request type that
 * item routing needs.
 */
package app.backup;

import com.dordero.android.ibackup.activity.util.UtilityBackupAll;

import com.dordero.android.ibackup.activity.util.HashMapEntitiy;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import com.dordero.android.ibackup.activity.database.DbDownloadInfo;
import com.dordero.android.ibackup.activity.database.DbFileInfo;
import com.dordero.android.ibackup.activity.database.DbSearchInfo;
import com.dordero.android.ibackup.activity.database.DbFavInfo;
import com.dordero.android.ibackup.activity.DeviceListCache;

/**
 * One instance serves one response. The parse methods do not reset result, the messages, items or
 * responseAttrs, so a second parse on the same handler adds to the state of the first and keeps
 * the first result it found.
 */
public class XmlResponseHandler extends DefaultHandler {

    /**
     * Text built from filehref attributes in modes 9 and 14, where each name is followed by
     * ":<br>" and each href by three "<br>"; read back through getFileLinks.
     */
    StringBuffer fileLinks;
    /**
     * Server folder that saveFileItem records as the reference folder of every item. It is set by
     * the second constructor or by parseRestoreStream and must be non-null before saveFileItem
     * runs.
     */
    String rootPath;
    /**
     * Stays null after the first constructor until parseRestoreStream supplies one. Mode 8 and
     * mode 14 item handling checks it to choose between collecting items in memory and storing
     * them.
     */
    Context context;
    /**
     * Selects the switch branch in startElement. Values with no case reach default and their start
     * tags are ignored, while endElement still handles success, error and device tags.
     */
    int mode = 0;
    /**
     * Empty until the first qualifying attribute is seen. Start tags only set it while it is still
     * empty, except mode 16 items, which clear it first; the success and error end tags overwrite
     * it.
     */
    String result = "";
    String syncMessage = "";
    String errorMessage = "";
    String successMessage = "";
    /**
     * Number of restore items found to exist already, in MediaStore or in the download folder, and
     * therefore not queued; read through getSavedCount.
     */
    private int savedCount;
    String facebookId = "";
    String facebookProfileName = "";
    /**
     * Filled between the Devices start and end tags. device is the entry being built for the
     * current Device element.
     */
    ArrayList<Hashtable<String, String>> devices;
    Hashtable<String, String> device;
    /**
     * Shared map that receives every attribute of the header element in most modes. The same
     * object is appended to items, so later writes show up in every items entry that refers to it.
     */
    Hashtable<String, String> responseAttrs;

    /**
     * Character data gathered since the last startElement; the device field end tags trim and
     * consume it.
     */
    String text = "";
    /**
     * Created fresh by parseStream and filled only in mode 26. checksums holds both checksum and
     * size strings, and pathChecksums maps a lower-cased file path to its size.
     */
    Set<String> checksums;
    HashMap<String, String> pathChecksums;
    /**
     * Position for the next items.add. It equals items.size() only while each increment is paired
     * with an add.
     */
    int itemIndex = 0;
    ArrayList<Hashtable<String, String>> items;
    /**
     * Rebuilt at each tree start tag in modes 10, 24 and 25; item elements in those modes rely on
     * a tree tag having come first.
     */
    HashMapEntitiy tree;
    /**
     * Folder path taken from the tree element in mode 25; every later item in that response is
     * placed under it.
     */
    String treePath = "";
    Hashtable<String, String> currentItem;
    /**
     * Cached device list loaded at construction, possibly null. saveFavorite, saveSearchItem and
     * saveFileItem look folder names up in it to mark those folders as devices.
     */
    ArrayList<Hashtable<String, String>> previousListing;
    /**
     * Value from Utility.getPhoneState; a device folder name that contains it is marked as the
     * current device.
     */
    String accountId = "";
    String deviceModel = "";
    /**
     * Created by saveFileItem on its first item and kept for later items of the same response.
     */
    public DbFileInfo fileStore;
    /**
     * Set only by parseRestoreStream. It picks the storage routine for mode 8 items and sets the
     * share handling in markFileStatus and insertDownload.
     */
    String requestType = "";
    String userId = "";
    private HashMap<String, String> fileCache = new HashMap<String, String>();
    /**
     * Path and file count from a mode 19 tree element; fileCount starts as "0".
     */
    String currentPath = "";
    String fileCount = "0";
    private int processedCount;
    /**
     * Created by whichever of markFileStatus, getStoredVersion or insertDownload runs first.
     */
    public DbDownloadInfo downloadStore;
    /**
     * Both are set up by the first insertDownload call, which also begins a transaction on
     * database. Both then stay on the handler, so the caller can finish the transaction.
     */
    public DatabaseUtils.InsertHelper insertHelper;
    public SQLiteDatabase database;

    /**
     * Set to true when a mode 8 tree, or a mode 20 tree or item, carries api_type="md5" in any
     * letter case. The parser never sets it back to false.
     */
    Boolean md5Flag = false;
    /**
     * Set by parseRestoreStream. It decides the sync flag in restore download records and in the
     * downloadinfo rows written by insertDownload.
     */
    Boolean fromSync = false;
    /**
     * True once a mode 8 tree element has desc="NO RECORDS" in any letter case.
     */
    boolean noRecords = false;

    String lastText = "";

    /**
     * Reads the device cache and phone state from the given context but does not keep that
     * context, and leaves rootPath null. Store-writing paths therefore need parseRestoreStream to
     * supply both first.
     */
    public XmlResponseHandler(int requestType, Context context) {
        this.mode = requestType;
        responseAttrs = new Hashtable<String, String>();
        items = new ArrayList<Hashtable<String, String>>();
        itemIndex = 0;
        result = "";
        syncMessage = "";
        errorMessage = "";
        successMessage = "";
        noRecords = false;
        lastText = "";
        fileLinks = new StringBuffer();
        // May yield null. The saving routines test previousListing for null before looking up
        // devices.
        previousListing = DeviceListCache.getDevices(context);
        accountId = Utility.getPhoneState(context);
        // Platform model name of the running device.
        deviceModel = android.os.Build.MODEL;
        treePath = "";
    }

    /**
     * Keeps the context and rootPath, so saveFileItem can run on items; requestType stays empty
     * unless parseRestoreStream sets it.
     */
    public XmlResponseHandler(int requestType, Context context, String rootPath) {
        this.rootPath = rootPath;
        this.mode = requestType;
        responseAttrs = new Hashtable<String, String>();
        items = new ArrayList<Hashtable<String, String>>();
        itemIndex = 0;
        result = "";
        syncMessage = "";
        errorMessage = "";
        successMessage = "";
        fileLinks = new StringBuffer();
        previousListing = DeviceListCache.getDevices(context);
        this.context = context;
        accountId = Utility.getPhoneState(context);
        deviceModel = android.os.Build.MODEL;
    }

    /**
     * text gathers the current element's chunks (startElement clears it); lastText holds only this
     * call's chunk.
     */
    @Override
    public void characters(char buffer[], int start, int length) {
        // Example: chunks "ab" then "c" leave text "abc" and lastText "c".
        text += new String(buffer, start, length);
        lastText = new String(buffer, start, length);
    }

    @Override
    public void endDocument() {
    }

    /**
     * Handles device-list elements and the plain success and error elements in every mode. Field
     * values come from text, the character data since the field element started. trim removes the
     * surrounding whitespace.
     */
    public void endElement(String uri, String name, String qName) {

        // The Devices end tag publishes the list built by the Device end tags to DeviceListCache.
        // It also stores the list as JSON under "devicelist" in the app preferences.
        if (name.equalsIgnoreCase("Devices")) {

            // Clearing before setting makes the new list replace the cached one.
            DeviceListCache.clearDevices();

            DeviceListCache.setDevices(devices);

            JSONObject deviceObject = new JSONObject();

            for (Hashtable<String, String> device : devices) {
                String devicename = device.get("Name");
                String deviceid = device.get("Identifier");
                String deviceNickname = device.get("Nickname");
                String folderName = device.get("ReferencingFolder");
                String deviceType = device.get("Type");
                String backupTime = device.get("BackupTime");
                String isBackupEnabled = device.get("FBStatus");

                JSONObject deviceDetailObject = new JSONObject();
                try {
                    // On Android, JSONObject.put with a null value removes the key, so a device
                    // with a missing field simply lacks that key in the stored JSON.
                    deviceDetailObject.put("Name", devicename).put("Identifier", deviceid)
                            .put("Nickname", deviceNickname).put("ReferencingFolder", folderName)
                            .put("Type", deviceType).put("BackupTime", backupTime)
                            .put("FBStatus", isBackupEnabled);
                    // Each device is keyed by name and identifier joined by "_". For example, Name
                    // "Tab" and Identifier "7" give "Tab_7", and a later device with the same pair
                    // replaces the earlier one.
                    deviceObject.put(devicename + "_" + deviceid, deviceDetailObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            if (!deviceObject.toString().equalsIgnoreCase("")) {

                JSONObject deviceInfo = new JSONObject();

                try {
                    deviceInfo.put("devices", deviceObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (!deviceInfo.toString().equalsIgnoreCase("")) {

                    // apply saves asynchronously. The stored string has the shape
                    // {"devices":{"Tab_7":{...}}}.
                    SharedPreferences.Editor editor = AppPreferences.getPreferences().edit();
                    editor.putString("devicelist", deviceInfo.toString());
                    editor.apply();
                }

            }

        } else if (name.equalsIgnoreCase("Device")) {
            // Appends the map built since the Device start tag in mode 8; the field end tags below
            // fill it before this end tag arrives.
            devices.add(device);
        } else if (name.equalsIgnoreCase("Identifier")) {
            // Device field tags are matched in any letter case, so </name> also fills Name; each
            // stores the trimmed text and then clears it.
            device.put("Identifier", text.trim());
            text = "";
        } else if (name.equalsIgnoreCase("Name")) {
            device.put("Name", text.trim());
            text = "";
        } else if (name.equalsIgnoreCase("ReferencingFolder")) {
            device.put("ReferencingFolder", text.trim());
            text = "";
        } else if (name.equalsIgnoreCase("Type")) {
            device.put("Type", text.trim());
            text = "";
        } else if (name.equalsIgnoreCase("BackupTime")) {
            device.put("BackupTime", text.trim());
            text = "";
        } else if (name.equalsIgnoreCase("FBStatus")) {
            device.put("FBStatus", text.trim());
            text = "";
        } else if (name.equals("success")) {
            // Unlike the device tags, success and error are matched case-sensitively, and they
            // replace whatever result the start tags set.
            result = "SUCCESS";
            // The message is lastText, the last chunk characters delivered before this end tag.
            successMessage = lastText;

        } else if (name.equals("error")) {
            result = "ERROR";
            errorMessage = lastText;
        }
    }

    /**
     * True when downloadStore already holds an entry for this path and version. The
     * shared-download lookup is used only for requestType "restoreshare" or "stringrestoreshare"; any exception
     * counts as not processed.
     */
    public boolean markFileStatus(Context context, String currentFilePath, String currentFileVersion,
                                  String restorefromsyncLocal) {
        // The store created here is reused by getStoredVersion and insertDownload.
        if (downloadStore == null) {
            downloadStore = new DbDownloadInfo(context);
        }

        boolean isFileProcessed = false;
        try {
            // Shared restores check the share table by path and version only, so the sync flag
            // argument is not used for them. Other requests also pass that flag, "1" or "0" as
            // restoreItem gives it.
            if (requestType.equalsIgnoreCase("restoreshare") || requestType.equalsIgnoreCase("stringrestoreshare")) {
                isFileProcessed = downloadStore.isFilePresent_Share(currentFilePath, currentFileVersion);
            } else {
                isFileProcessed = downloadStore.isFilePresent(currentFilePath, currentFileVersion, restorefromsyncLocal);
            }
        } catch (Exception e) {

        }

        return isFileProcessed;
    }

    /**
     * Returns the download status stored for the path, or null if the lookup throws.
     */
    public String getStoredVersion(Context context, String currentFilePath) {
        if (downloadStore == null) {
            downloadStore = new DbDownloadInfo(context);
        }
        String status = null;

        try {
            status = downloadStore.getDownloadStatusForPath(currentFilePath);
        } catch (Exception e) {

        }

        return status;
    }

    public HashMap<String, String> getPathChecksums() {
        return pathChecksums;
    }

    public Set<String> getChecksums() {
        return checksums;
    }

    public Hashtable<String, String> getAttributes() {
        return responseAttrs;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getSuccessMessage() {
        return successMessage;
    }

    public HashMapEntitiy getTree() {
        return tree;
    }

    public String getResult() {
        return result;
    }

    /**
     * Returns the accumulated link text, which is empty when no filehref element was seen.
     */
    public String getFileLinks() {
        return fileLinks.toString();
    }

    /**
     * On the first call, opens a transaction on database (opened here when the caller set none)
     * and a batch InsertHelper for "downloadinfo"; later calls reuse both.
     * This method only begins the transaction, so ending it falls to the caller. Record position 6
     * is not read; the from-sync column comes from fromSync instead.
     */
    public void insertDownload(String path, ArrayList<String> record) {
        // Any exception, including one from a record with fewer than eight entries, is printed and
        // swallowed. The row is then skipped while the transaction begun earlier stays open.
        try {
            if (insertHelper == null) {
                if (downloadStore == null) {
                    downloadStore = new DbDownloadInfo(context);
                }
                // database may be set from outside before the first call; the method fetches a
                // writable database itself only when it is null.
                if (database == null) {
                    database = DbDownloadInfo.getDatabaseHelper().getWritableDatabase();
                }
                // The transaction and the InsertHelper are created together. Later calls therefore
                // see insertHelper non-null and neither reopen nor restart the transaction.
                database.beginTransaction();
                insertHelper = new DatabaseUtils.InsertHelper(database, "downloadinfo");
            }

            // prepareForInsert starts a fresh row. Each bind looks its column up in "downloadinfo"
            // by name.
            insertHelper.prepareForInsert();

            insertHelper.bind(insertHelper.getColumnIndex("filename"), record.get(0).toString());
            insertHelper.bind(insertHelper.getColumnIndex("referencefolder"), record.get(1).toString());
            insertHelper.bind(insertHelper.getColumnIndex("downloaddestfilepath"), path);
            insertHelper.bind(insertHelper.getColumnIndex("downloadfileversion"), record.get(2).toString());
            insertHelper.bind(insertHelper.getColumnIndex("downloadfilestatus"), record.get(3).toString());
            insertHelper.bind(insertHelper.getColumnIndex("downloadsrcfilepath"), record.get(4).toString());
            insertHelper.bind(insertHelper.getColumnIndex("downloadfiletype"), record.get(5).toString());
            insertHelper.bind(insertHelper.getColumnIndex("downloadfilenameforsave"), record.get(7).toString());

            if (fromSync) {
                insertHelper.bind(insertHelper.getColumnIndex("downloadisfromsync"), "1");
            } else {
                insertHelper.bind(insertHelper.getColumnIndex("downloadisfromsync"), "0");
            }

            // Only the request type "restoreshare", in any case, marks the row as shared;
            // "stringrestoreshare" gets "".
            if (requestType.equalsIgnoreCase("restoreshare")) {
                insertHelper.bind(insertHelper.getColumnIndex("downloadisfromshare"), "1");
            } else {
                insertHelper.bind(insertHelper.getColumnIndex("downloadisfromshare"), "");
            }

            insertHelper.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void startDocument() {
    }

    public Hashtable<String, String> getCurrentItem() {
        return currentItem;
    }

    public int getSavedCount() {
        return savedCount;
    }

    public ArrayList<Hashtable<String, String>> getItems() {
        return items;
    }

    @Override
    public void startElement(String uri, String name, String qName, Attributes attributes) {
        String localName;
        String value;
        // Clearing text at each start tag means endElement sees only the innermost element's
        // character data. For example, <Device> <Name>Tab</Name> yields "Tab" without the
        // whitespace before <Name>.
        text = "";

        // Each case looks only at its own element names. Cases 2, 10, 14 and 16 continue into the
        // case below, so those modes also handle the next case's element names.
        switch (mode) {
            case 0:
                if (name.equals("login")) {

                    // In this pattern, the value of the first attribute reported for the first
                    // qualifying element becomes result, whatever that attribute's name. While
                    // result equals "FAIL", errorMessage is taken from desc. For <login res="FAIL"
                    // desc="Bad">, result becomes "FAIL" and errorMessage "Bad".
                    for (int i = 0; i < attributes.getLength(); i++) {
                        localName = attributes.getLocalName(i); // Attr name
                        value = attributes.getValue(localName);
                        if (result.equals("")) {// Save it only once
                            localName.equals("res");
                            result = value;
                        }
                        if (result.equals("FAIL")) {
                            errorMessage = attributes.getValue("desc");

                        }
                        responseAttrs.put(localName, value);
                    }
                    // responseAttrs becomes one items entry; because itemIndex equals items.size()
                    // here, this acts as an append.
                    items.add(itemIndex, responseAttrs);
                    itemIndex++;
                } else if (name.equals("item")) {
                    // Each item gets its own map holding all of its attributes, appended in
                    // document order.
                    currentItem = new Hashtable<String, String>();

                    for (int i = 0; i < attributes.getLength(); i++) {
                        localName = attributes.getLocalName(i); // Attr name
                        value = attributes.getValue(localName);
                        currentItem.put(localName, value);

                    }
                    items.add(itemIndex, currentItem);
                    itemIndex++;
                }
                break;
            case 1:
                // Mode 1 handles a listing header plus items, in the same way as mode 0.
                if (name.equals("listing")) {

                    for (int i = 0; i < attributes.getLength(); i++) {
                        localName = attributes.getLocalName(i); // Attr name
                        value = attributes.getValue(localName);
                        if (result.equals("")) {// Save it only once
                            localName.equals("res");
                            result = value;
                        }
                        if (result.equals("FAIL")) {
                            errorMessage = attributes.getValue("desc");

                        }
                        responseAttrs.put(localName, value);
                    }
                    items.add(itemIndex, responseAttrs);
                    itemIndex++;
                } else if (name.equals("item")) {
                    currentItem = new Hashtable<String, String>();

                    for (int i = 0; i < attributes.getLength(); i++) {
                        localName = attributes.getLocalName(i); // Attr name
                        value = attributes.getValue(localName);
                        currentItem.put(localName, value);

                    }
                    items.add(itemIndex, currentItem);
                    itemIndex++;
                }
                break;
            case 2:// processed for saved file browsing view structure
                // Mode 2 handles a searchlist header and items; in this mode a SUCCESS element is
                // also handled by the case below.
                if (name.equals("searchlist")) {

                    for (int i = 0; i < attributes.getLength(); i++) {
                        localName = attributes.getLocalName(i); // Attr name
                        value = attributes.getValue(localName);
                        if (result.equals("")) {// Save it only once
                            localName.equals("res");
                            result = value;
                        }
                        if (result.equals("FAIL")) {
                            errorMessage = attributes.getValue("desc");

                        }
                        responseAttrs.put(localName, value);
                    }
                    items.add(itemIndex, responseAttrs);
                    itemIndex++;
                } else if (name.equals("item")) {
                    currentItem = new Hashtable<String, String>();

                    for (int i = 0; i < attributes.getLength(); i++) {
                        localName = attributes.getLocalName(i); // Attr name
                        value = attributes.getValue(localName);
                        currentItem.put(localName, value);

                    }
                    items.add(itemIndex, currentItem);
                    itemIndex++;
                }
                // falls through to the SUCCESS element handling
            case 3:
                // In modes 3 and 2, the SUCCESS element also copies desc into successMessage when
                // result is "SUCCESS". For example, res="SUCCESS" desc="Saved" gives
                // successMessage "Saved".
                if (name.equals("SUCCESS")) {

                    for (int i = 0; i < attributes.getLength(); i++) {
                        localName = attributes.getLocalName(i); // Attr name
                        value = attributes.getValue(localName);
                        if (result.equals("")) {// Save it only once
                            localName.equals("res");
                            result = value;
                        }
                        if (result.equals("FAIL")) {
                            errorMessage = attributes.getValue("desc");

                        } else if (result.equals("SUCCESS")) {
                            successMessage = attributes.getValue("desc");

                        }
                        responseAttrs.put(localName, value);
                    }
                    items.add(itemIndex, responseAttrs);
                    itemIndex++;
                }
                break;
            case 4:
                // Modes 4 to 7 repeat the SUCCESS-element handling for their own element names:
                // share, accountinfo, restore and encvalidate.
                if (name.equals("share")) {

                    for (int i = 0; i < attributes.getLength(); i++) {
                        localName = attributes.getLocalName(i); // Attr name
                        value = attributes.getValue(localName);
                        if (result.equals("")) {// Save it only once
                            localName.equals("res");
                            result = value;
                        }
                        if (result.equals("FAIL")) {
                            errorMessage = attributes.getValue("desc");

                        } else if (result.equals("SUCCESS")) {
                            successMessage = attributes.getValue("desc");

                        }
                        responseAttrs.put(localName, value);
                    }
                    items.add(itemIndex, responseAttrs);
                    itemIndex++;
                }
                break;
            case 5:
                if (name.equals("accountinfo")) {

                    for (int i = 0; i < attributes.getLength(); i++) {
                        localName = attributes.getLocalName(i); // Attr name
                        value = attributes.getValue(localName);
                        if (result.equals("")) {// Save it only once
                            localName.equals("res");
                            result = value;
                        }
                        if (result.equals("FAIL")) {
                            errorMessage = attributes.getValue("desc");

                        } else if (result.equals("SUCCESS")) {
                            successMessage = attributes.getValue("desc");

                        }
                        responseAttrs.put(localName, value);
                    }
                    items.add(itemIndex, responseAttrs);
                    itemIndex++;
                }
                break;
            case 6:
                if (name.equals("restore")) {

                    for (int i = 0; i < attributes.getLength(); i++) {
                        localName = attributes.getLocalName(i); // Attr name
                        value = attributes.getValue(localName);
                        if (result.equals("")) {// Save it only once
                            localName.equals("res");
                            result = value;
                        }
                        if (result.equals("FAIL")) {
                            errorMessage = attributes.getValue("desc");

                        } else if (result.equals("SUCCESS")) {
                            successMessage = attributes.getValue("desc");

                        }
                        responseAttrs.put(localName, value);
                    }
                    items.add(itemIndex, responseAttrs);
                    itemIndex++;
                }
                break;
            case 7:

                if (name.equals("encvalidate")) {

                    for (int i = 0; i < attributes.getLength(); i++) {
                        localName = attributes.getLocalName(i); // Attr name
                        value = attributes.getValue(localName);
                        if (result.equals("")) {// Save it only once
                            localName.equals("res");
                            result = value;
                        }
                        if (result.equals("FAIL")) {
                            errorMessage = attributes.getValue("desc");

                        } else if (result.equals("SUCCESS")) {
                            successMessage = attributes.getValue("desc");

                        }
                        responseAttrs.put(localName, value);
                    }
                    items.add(itemIndex, responseAttrs);
                    itemIndex++;
                }
                break;
            case 8:
                // The mode 8 tree element takes result only from an attribute named message. It
                // matches "error" in any letter case but "SUCCESS" exactly, so message="Success"
                // sets result but neither message field.
                if (name.equals("tree")) {

                    for (int i = 0; i < attributes.getLength(); i++) {
                        localName = attributes.getLocalName(i); // Attr name
                        value = attributes.getValue(localName);
                        if (result.equals("") && localName.equalsIgnoreCase("message")) {
                            result = value;
                        }
                        if (localName.equalsIgnoreCase("api_type") && value.equalsIgnoreCase("md5")) {
                            md5Flag = Boolean.TRUE;
                        }
                        // Example: <tree message="SUCCESS" desc="No Records"> sets noRecords,
                        // result "SUCCESS" and successMessage "No Records".
                        if (localName.equalsIgnoreCase("desc") && value.equalsIgnoreCase("NO RECORDS")) {
                            noRecords = true;
                        }
                        if (result.equalsIgnoreCase("error")) {
                            errorMessage = attributes.getValue("desc");

                        } else if (result.equals("SUCCESS")) {
                            successMessage = attributes.getValue("desc");

                        }
                        responseAttrs.put(localName, value);
                    }
                    items.add(itemIndex, responseAttrs);
                    itemIndex++;
                } else if (name.equals("item")) {
                    // Item attributes are copied into a new map first, then stored or collected
                    // below.
                    currentItem = new Hashtable<String, String>();

                    for (int i = 0; i < attributes.getLength(); i++) {
                        localName = attributes.getLocalName(i); // Attr name
                        value = attributes.getValue(localName);
                        currentItem.put(localName, value);

                    }
                    // Without a context the items are only collected, otherwise they are stored
                    if (context == null) {
                        items.add(itemIndex, currentItem);
                    } else if (requestType.equalsIgnoreCase("search")) {
                        saveSearchItem(currentItem);
                    } else if (requestType.equalsIgnoreCase("file")) {
                        saveFileItem(currentItem);
                    } else if (requestType.equalsIgnoreCase("fav")) {
                        saveFavorite(currentItem);
                    } else if (requestType.equalsIgnoreCase("restore")) {
                        restoreItem(currentItem);
                    } else if (requestType.equalsIgnoreCase("restoreshare")) {
                        restoreShareItem(currentItem);
                    }
                    itemIndex++;
                } else if (name.equalsIgnoreCase("Devices")) {
                    // Devices and Device start tags create the containers that endElement fills;
                    // only mode 8 creates them.
                    devices = new ArrayList<Hashtable<String, String>>();
                } else if (name.equalsIgnoreCase("Device")) {
                    device = new Hashtable<String, String>();
                }
                break;
            case 14:
                // Mode 14 handles the tree like mode 8, without the md5 and no-records flags.
                // Items are kept only when there is no context, and the case below then also
                // handles share and filehref elements.
                if (name.equals("tree")) {

                    for (int i = 0; i < attributes.getLength(); i++) {
                        localName = attributes.getLocalName(i); // Attr name
                        value = attributes.getValue(localName);
                        if (result.equals("") && localName.equalsIgnoreCase("message")) {
                            result = value;
                        }
                        if (result.equalsIgnoreCase("error")) {
                            errorMessage = attributes.getValue("desc");

                        } else if (result.equals("SUCCESS")) {
                            successMessage = attributes.getValue("desc");

                        }
                        responseAttrs.put(localName, value);
                    }
                    items.add(itemIndex, responseAttrs);
                    itemIndex++;
                } else if (name.equals("item")) {
                    currentItem = new Hashtable<String, String>();

                    for (int i = 0; i < attributes.getLength(); i++) {
                        localName = attributes.getLocalName(i); // Attr name
                        value = attributes.getValue(localName);
                        currentItem.put(localName, value);

                    }
                    if (context == null) {
                        items.add(itemIndex, currentItem);
                    }
                    itemIndex++;
                }
                // falls through to the share and file link handling
            case 9:
                // Mode 9: share takes result from an attribute named res, and both "error" and
                // "FAIL", in any case, set errorMessage.
                if (name.equals("share")) {

                    for (int i = 0; i < attributes.getLength(); i++) {
                        localName = attributes.getLocalName(i); // Attr name
                        value = attributes.getValue(localName);
                        if (result.equals("") && localName.equalsIgnoreCase("res")) {
                            result = value;
                        }
                        if (result.equalsIgnoreCase("error") || result.equalsIgnoreCase("FAIL")) {
                            errorMessage = attributes.getValue("desc");

                        } else if (result.equals("SUCCESS")) {
                            successMessage = attributes.getValue("desc");

                        }
                        responseAttrs.put(localName, value);
                    }
                    items.add(itemIndex, responseAttrs);
                    itemIndex++;
                } else if (name.equals("filehref")) {
                    // Text is added in attribute order; for example, name="a.jpg" href="u" gives
                    // "a.jpg:<br>u<br><br><br>". Other attributes are ignored.
                    for (int i = 0; i < attributes.getLength(); i++) {
                        localName = attributes.getLocalName(i); // Attr name
                        value = attributes.getValue(localName);
                        if (localName.equalsIgnoreCase("name")) {
                            fileLinks.append(value + ":<br>");
                        } else if (localName.equalsIgnoreCase("href")) {
                            fileLinks.append(value + "<br><br><br>");
                        }

                    }

                }

                break;
            case 10:
                // Mode 10: each item becomes a twelve-entry upload record. The entries are name,
                // file path, destination, fornt, size, "0", date taken, backup-all flag, a media
                // flag, checksum, user name and auto-upload flag.
                if (name.equals("item")) {
                    String fileName = "";
                    String destinationPath = "";
                    String userName = "";
                    String checksum = "";
                    String dateTaken = "";
                    String fileSize = "";
                    String fornt = "";
                    String filePath = "";
                    String isBackupAll = "";
                    String isAutoUpload = "";
                    for (int i = 0; i < attributes.getLength(); i++) {
                        localName = attributes.getLocalName(i); // Attr name
                        value = attributes.getValue(localName);
                        if (localName.equalsIgnoreCase("filename")) {
                            fileName = value;
                        } else if (localName.equalsIgnoreCase("filepath")) {
                            filePath = value;
                        } else if (localName.equalsIgnoreCase("destinationpath")) {
                            destinationPath = value;
                        } else if (localName.equalsIgnoreCase("size")) {
                            fileSize = value;
                        } else if (localName.equalsIgnoreCase("fornt")) {
                            fornt = value;
                        } else if (localName.equalsIgnoreCase("datetaken")) {
                            dateTaken = value;
                        } else if (localName.equalsIgnoreCase("isbackupall")) {
                            isBackupAll = value;
                        } else if (localName.equalsIgnoreCase("checksum")) {
                            checksum = value;
                        } else if (localName.equalsIgnoreCase("username")) {
                            userName = value;
                        } else if (localName.equalsIgnoreCase("isautoupload")) {
                            isAutoUpload = value;
                        }
                    }
                    String fileMimeType = Utility.getMimeTypeFromPath(fileName);
                    ArrayList<String> uploadRecord = new ArrayList<String>();
                    uploadRecord.add(fileName);
                    uploadRecord.add(filePath);
                    uploadRecord.add(destinationPath);
                    uploadRecord.add(fornt);
                    uploadRecord.add(fileSize);
                    uploadRecord.add("0");
                    uploadRecord.add(dateTaken);
                    uploadRecord.add(isBackupAll);
                    // The media flag is "0" when the MIME type derived from the file name contains
                    // "image", and "1" otherwise.
                    if (fileMimeType.indexOf("image") != -1) {
                        uploadRecord.add("0");
                    } else {
                        uploadRecord.add("1");
                    }
                    uploadRecord.add(checksum);
                    uploadRecord.add(userName);
                    uploadRecord.add(isAutoUpload);
                    // The record is inserted only while UtilityBackupAll.getPhotoStatus() returns
                    // false. The same item then also reaches the checksum handling in the case
                    // below.
                    if (!UtilityBackupAll.getPhotoStatus()) {
                        UtilityBackupAll.insertDataToUploadTable_loader(uploadRecord, context);
                    }
                }
                // falls through to the checksum tree handling
            case 24:
                // In modes 24 and 10, a tree element starts a new HashMapEntitiy, replacing any
                // earlier tree. It sets the result fields like mode 8 but adds nothing to
                // responseAttrs or items.
                if (name.equals("tree")) {
                    tree = new HashMapEntitiy();
                    for (int i = 0; i < attributes.getLength(); i++) {
                        localName = attributes.getLocalName(i); // Attr name
                        value = attributes.getValue(localName);
                        if (result.equals("") && localName.equalsIgnoreCase("message")) {
                            result = value;
                        }
                        if (result.equalsIgnoreCase("error")) {
                            errorMessage = attributes.getValue("desc");

                        } else if (result.equals("SUCCESS")) {
                            successMessage = attributes.getValue("desc");

                        }
                    }
                } else if (name.equals("item")) {
                    String checksum = "";
                    String itemPath = "";
                    String itemName = "";
                    String itemSize = "";
                    String itemType = "";
                    for (int i = 0; i < attributes.getLength(); i++) {
                        localName = attributes.getLocalName(i); // Attr name
                        value = attributes.getValue(localName);
                        if (localName.equals("restype")) {
                            itemType = value;
                        } else if (localName.equals("chk")) {
                            checksum = value;
                        } else if (localName.equals("path")) {
                            itemPath = value;
                        } else if (localName.equals("resname")) {
                            itemName = value;
                        } else if (localName.equals("size")) {
                            itemSize = value;
                        }
                    }
                    // Folders (restype "0") and items whose chk is "NA" in any case are left out;
                    // an item without chk keeps "" and is still added.
                    if (!itemType.equals("0") && !checksum.equalsIgnoreCase("NA")) {
                        String filePath;
                        if (itemPath.endsWith("/")) {
                            filePath = itemPath + itemName;
                        } else {
                            filePath = itemPath + "/" + itemName;
                        }
                        // The folder path drops the last character of path unless path is "/". For
                        // example, path "/Pics/" with resname "A.jpg" gives file key "/pics/a.jpg"
                        // and folder key "/pics", while path "/" gives "/a.jpg" and "/".
                        String folderPath = !itemPath.equals("/") ? itemPath.substring(0, itemPath.length() - 1)
                                : itemPath;
                        String fileKey = filePath.toLowerCase();
                        String folderKey = folderPath.toLowerCase();
                        // The tree gets three views: checksum to file key; folder key to that
                        // folder's list of checksums, which is read, extended and stored back; and
                        // file key to the combined checksum and size entry.
                        tree.addtomd5CheckBackupALL(checksum, fileKey);
                        ArrayList<String> folderChecksums;
                        if (tree.conatainsCommonpath(folderKey)) {
                            folderChecksums = tree.getMd5ChecklistForCommonPath(folderKey);
                        } else {
                            folderChecksums = new ArrayList<String>();
                        }
                        folderChecksums.add(checksum);
                        tree.addToMd5ChecklistForCommonPath(folderKey, folderChecksums);
                        tree.addBothChksumandActualSizeofImage(fileKey, Utility.toChecksumEntry(checksum, itemSize));
                    }
                }
                break;
            case 15:
                if (name.equals("item")) {
                    currentItem = new Hashtable<String, String>();
                    String questionValue = "";
                    String answerValue = "";
                    for (int i = 0; i < attributes.getLength(); i++) {
                        localName = attributes.getLocalName(i); // Attr name
                        value = attributes.getValue(localName);
                        // Each item becomes a map keyed by the question, for example question="Q"
                        // answer="A" gives {Q=A}, whichever of the two attributes comes first.
                        if (localName.equalsIgnoreCase("question")) {
                            questionValue = value;
                        } else if (localName.equalsIgnoreCase("answer")) {
                            answerValue = value;
                        }
                        if (!questionValue.equals(""))
                            currentItem.put(questionValue, answerValue);

                    }
                    // An item with no question attribute still adds an empty map.
                    items.add(itemIndex, currentItem);
                    itemIndex++;
                }
                break;
            case 16:
                // Mode 16 handles its tree like mode 8 without the flags, and adds responseAttrs
                // to items.
                if (name.equals("tree")) {

                    for (int i = 0; i < attributes.getLength(); i++) {
                        localName = attributes.getLocalName(i); // Attr name
                        value = attributes.getValue(localName);
                        if (result.equals("") && localName.equalsIgnoreCase("message")) {
                            result = value;
                        }
                        if (result.equalsIgnoreCase("error")) {
                            errorMessage = attributes.getValue("desc");

                        } else if (result.equals("SUCCESS")) {
                            successMessage = attributes.getValue("desc");

                        }
                        responseAttrs.put(localName, value);
                    }
                    items.add(itemIndex, responseAttrs);
                    itemIndex++;
                } else if (name.equals("item")) {
                    // Each item clears result and takes it again from its own message attribute,
                    // so afterwards result holds the last item's message or is empty. The
                    // attributes go into the shared responseAttrs, not a new map.
                    result = "";
                    for (int i = 0; i < attributes.getLength(); i++) {
                        localName = attributes.getLocalName(i); // Attr name
                        value = attributes.getValue(localName);
                        if (result.equals("") && localName.equalsIgnoreCase("message")) {
                            result = value;
                        }
                        if (result.equalsIgnoreCase("FAIL")) {
                            errorMessage = attributes.getValue("desc");

                        } else if (result.equals("SUCCESS")) {
                            successMessage = attributes.getValue("desc");

                        }
                        responseAttrs.put(localName, value);
                    }
                    // Because the case below also matches item, each mode 16 item adds two entries
                    // to items: the shared responseAttrs here and a fresh map there.
                    items.add(itemIndex, responseAttrs);
                    itemIndex++;
                }
                // falls through to the signup handling
            case 17:
                // Modes 17 and 16 handle a signup header and items with the mode 0 pattern.
                if (name.equals("signup")) {

                    for (int i = 0; i < attributes.getLength(); i++) {
                        localName = attributes.getLocalName(i); // Attr name
                        value = attributes.getValue(localName);
                        if (result.equals("")) {// Save it only once
                            localName.equals("res");
                            result = value;
                        }
                        if (result.equals("FAIL")) {
                            errorMessage = attributes.getValue("desc");
                        }
                        responseAttrs.put(localName, value);
                    }
                    items.add(itemIndex, responseAttrs);
                    itemIndex++;
                } else if (name.equals("item")) {
                    currentItem = new Hashtable<String, String>();

                    for (int i = 0; i < attributes.getLength(); i++) {
                        localName = attributes.getLocalName(i); // Attr name
                        value = attributes.getValue(localName);
                        currentItem.put(localName, value);

                    }
                    items.add(itemIndex, currentItem);
                    itemIndex++;
                }
                break;
            case 18:
                // Mode 18 handles changepassword with the SUCCESS-aware pattern of mode 3.
                if (name.equals("changepassword")) {

                    for (int i = 0; i < attributes.getLength(); i++) {
                        localName = attributes.getLocalName(i); // Attr name
                        value = attributes.getValue(localName);
                        if (result.equals("")) {// Save it only once
                            localName.equals("res");
                            result = value;
                        }
                        if (result.equals("FAIL")) {
                            errorMessage = attributes.getValue("desc");

                        } else if (result.equals("SUCCESS")) {
                            successMessage = attributes.getValue("desc");

                        }
                        responseAttrs.put(localName, value);
                    }
                    items.add(itemIndex, responseAttrs);
                    itemIndex++;
                }
                break;
            case 19:
                // In mode 19, the tree element also records its path and filecount attributes into
                // currentPath and fileCount.
                if (name.equals("tree")) {

                    for (int i = 0; i < attributes.getLength(); i++) {
                        localName = attributes.getLocalName(i); // Attr name
                        value = attributes.getValue(localName);
                        if (localName.equalsIgnoreCase("path")) {
                            currentPath = value;
                        }
                        if (localName.equalsIgnoreCase("filecount")) {
                            fileCount = value;
                        }
                        if (result.equals("") && localName.equalsIgnoreCase("message")) {
                            result = value;
                        }
                        if (result.equalsIgnoreCase("error")) {
                            errorMessage = attributes.getValue("desc");

                        } else if (result.equals("SUCCESS")) {
                            successMessage = attributes.getValue("desc");

                        }
                        responseAttrs.put(localName, value);
                    }
                    items.add(itemIndex, responseAttrs);
                    itemIndex++;
                }
                break;
            case 20:
                // Mode 20: a tree whose result is "SUCCESS" also has its profile id and name
                // attributes read. Attributes.getValue returns null for either one when absent.
                if (name.equals("tree")) {

                    for (int i = 0; i < attributes.getLength(); i++) {
                        localName = attributes.getLocalName(i); // Attr name
                        value = attributes.getValue(localName);
                        if (result.equals("") && localName.equalsIgnoreCase("message")) {
                            result = value;
                        }
                        if (localName.equalsIgnoreCase("api_type") && value.equalsIgnoreCase("md5")) {
                            md5Flag = Boolean.TRUE;
                        }
                        if (result.equalsIgnoreCase("error")) {
                            errorMessage = attributes.getValue("desc");

                        } else if (result.equals("SUCCESS")) {
                            successMessage = attributes.getValue("desc");
                            facebookId = attributes.getValue("facebook_id");
                            facebookProfileName = attributes.getValue("facebook_profile_name");

                        }
                        responseAttrs.put(localName, value);
                    }
                    items.add(itemIndex, responseAttrs);
                    itemIndex++;
                } else if (name.equals("item")) {

                    // Mode 20 items follow the same rules, merging their attributes into
                    // responseAttrs. result changes only while it is still empty.
                    for (int i = 0; i < attributes.getLength(); i++) {
                        localName = attributes.getLocalName(i); // Attr name
                        value = attributes.getValue(localName);
                        if (result.equals("") && localName.equalsIgnoreCase("message")) {
                            result = value;
                        }
                        if (localName.equalsIgnoreCase("api_type") && value.equalsIgnoreCase("md5")) {
                            md5Flag = Boolean.TRUE;
                        }
                        if (result.equalsIgnoreCase("error")) {
                            errorMessage = attributes.getValue("desc");

                        } else if (result.equals("SUCCESS")) {
                            successMessage = attributes.getValue("desc");

                        }
                        responseAttrs.put(localName, value);
                    }
                    items.add(itemIndex, responseAttrs);
                    itemIndex++;
                }
                break;
            case 21:
                // In modes 21 and 22, both "ERROR" and "FAIL" set errorMessage, and no success
                // message is kept.
                if (name.equals("accountconfigure")) {

                    for (int i = 0; i < attributes.getLength(); i++) {
                        localName = attributes.getLocalName(i); // Attr name
                        value = attributes.getValue(localName);
                        if (result.equals("")) {// Save it only once
                            localName.equals("res");
                            result = value;
                        }
                        if (result.equals("ERROR") || result.equals("FAIL")) {
                            errorMessage = attributes.getValue("desc");

                        }
                        responseAttrs.put(localName, value);
                    }
                    items.add(itemIndex, responseAttrs);
                    itemIndex++;
                }
                break;
            case 22:

                if (name.equals("accountinfo")) {

                    for (int i = 0; i < attributes.getLength(); i++) {
                        localName = attributes.getLocalName(i); // Attr name
                        value = attributes.getValue(localName);
                        if (result.equals("")) {// Save it only once
                            localName.equals("res");
                            result = value;
                        }
                        if (result.equals("ERROR") || result.equals("FAIL")) {
                            errorMessage = attributes.getValue("desc");

                        }
                        responseAttrs.put(localName, value);
                    }
                    items.add(itemIndex, responseAttrs);
                    itemIndex++;
                }
                break;
            case 23:
                // Mode 23: a "SUCCESS" result stores desc in syncMessage instead of
                // successMessage.
                if (name.equals("syncaccountcheck")) {

                    for (int i = 0; i < attributes.getLength(); i++) {
                        localName = attributes.getLocalName(i); // Attr name
                        value = attributes.getValue(localName);
                        if (result.equals("")) {// Save it only once
                            localName.equals("res");
                            result = value;
                        }
                        if (result.equals("SUCCESS")) {
                            syncMessage = attributes.getValue("desc");

                        } else if (result.equals("ERROR")) {
                            errorMessage = attributes.getValue("desc");

                        } else if (result.equals("FAIL")) {
                            errorMessage = attributes.getValue("desc");

                        }
                        responseAttrs.put(localName, value);
                    }
                    items.add(itemIndex, responseAttrs);
                    itemIndex++;
                }
                break;
            case 25:
                // In mode 25, the tree's path attribute gives the folder for every later item, and
                // items rely on the tree created here.
                if (name.equals("tree")) {
                    tree = new HashMapEntitiy();
                    for (int i = 0; i < attributes.getLength(); i++) {
                        localName = attributes.getLocalName(i); // Attr name
                        value = attributes.getValue(localName);
                        if (localName.equalsIgnoreCase("path")) {
                            treePath = value;
                        }
                        if (result.equals("") && localName.equalsIgnoreCase("message")) {
                            result = value;
                        }
                        if (result.equalsIgnoreCase("error")) {
                            errorMessage = attributes.getValue("desc");

                        } else if (result.equals("SUCCESS")) {
                            successMessage = attributes.getValue("desc");

                        }
                    }
                } else if (name.equals("item")) {
                    String itemType = "";
                    String checksum = "";
                    String itemName = "";
                    String itemSize = "";
                    for (int i = 0; i < attributes.getLength(); i++) {
                        localName = attributes.getLocalName(i); // Attr name
                        value = attributes.getValue(localName);
                        if (localName.equals("restype")) {
                            itemType = value;
                        } else if (localName.equals("chk")) {
                            checksum = value;
                        } else if (localName.equals("resname")) {
                            itemName = value;
                        } else if (localName.equals("size")) {
                            itemSize = value;
                        }
                    }
                    if (!itemType.equals("0") && !checksum.equalsIgnoreCase("NA")) {
                        String folderPath;
                        // The items' own path attributes are not read in this mode. For example,
                        // tree path "/Docs/" with resname "R.pdf" gives folder key "/docs" and
                        // file key "/docs/r.pdf"; tree path "/" gives "/" and "/r.pdf".
                        if (!treePath.equals("/")) {
                            folderPath = treePath.substring(0, treePath.length() - 1);
                        } else {
                            folderPath = treePath;
                        }
                        String filePath;
                        if (folderPath.endsWith("/")) {
                            filePath = folderPath + itemName;
                        } else {
                            filePath = folderPath + "/" + itemName;
                        }
                        String folderKey = folderPath.toLowerCase();
                        String fileKey = filePath.toLowerCase();
                        tree.addtomd5CheckBackupALL(checksum, fileKey);
                        ArrayList<String> folderChecksums;
                        if (tree.conatainsCommonpath(folderKey)) {
                            folderChecksums = tree.getMd5ChecklistForCommonPath(folderKey);
                        } else {
                            folderChecksums = new ArrayList<String>();
                        }
                        folderChecksums.add(checksum);
                        tree.addToMd5ChecklistForCommonPath(folderKey, folderChecksums);
                        tree.addBothChksumandActualSizeofImage(fileKey, Utility.toChecksumEntry(checksum, itemSize));
                    }
                }
                break;
            case 26:
                // In mode 26, the tree tag only sets result and the messages; no tree object is
                // built.
                if (name.equals("tree")) {
                    for (int i = 0; i < attributes.getLength(); i++) {
                        localName = attributes.getLocalName(i); // Attr name
                        value = attributes.getValue(localName);
                        if (result.equals("") && localName.equalsIgnoreCase("message")) {
                            result = value;
                        }
                        if (result.equalsIgnoreCase("error")) {
                            errorMessage = attributes.getValue("desc");

                        } else if (result.equals("SUCCESS")) {
                            successMessage = attributes.getValue("desc");

                        }
                    }
                } else if (name.equals("item")) {
                    String itemType = "";
                    String itemPath = "";
                    String itemName = "";
                    String checksum = "";
                    // An item without a size attribute records "0", and one without chk adds "" to
                    // checksums.
                    String itemSize = "0";
                    for (int i = 0; i < attributes.getLength(); i++) {
                        localName = attributes.getLocalName(i); // Attr name
                        value = attributes.getValue(localName);
                        if (localName.equals("restype")) {
                            itemType = value;
                        } else if (localName.equals("path")) {
                            itemPath = value;
                        } else if (localName.equals("resname")) {
                            itemName = value;
                        } else if (localName.equals("size")) {
                            itemSize = value;
                        } else if (localName.equals("chk")) {
                            checksum = value;
                        }
                    }
                    // Only files (restype "1") are indexed. For example, path "/A", resname
                    // "B.png", size "20" and chk "k" store "/a/b.png" -> "20" and add both "k" and
                    // "20" to the one checksums set. Both collections exist only after parseStream
                    // created them.
                    if (itemType.equals("1")) {
                        String fileKey = (itemPath.endsWith("/") ? itemPath + itemName : itemPath + "/" + itemName)
                                .toLowerCase();
                        pathChecksums.put(fileKey, itemSize);
                        if (checksums.contains(itemSize)) {
                            checksums.contains(checksum);
                        }
                        checksums.add(checksum);
                        checksums.add(itemSize);
                    }
                }
                break;

            default:
                // do nothing
                break;
        }

    }

    /**
     * Turns one restore item into a pending download record unless the file is already present.
     * Returns at once while RestoreTask.stopped is set. Duplicates raise savedCount, and every
     * item past the cancel check raises processedCount.
     */
    private void restoreItem(Hashtable<String, String> setting) {

        if (RestoreTask.stopped)
            return;
        String mimeType;
        String filename;
        String filetype;
        String size;
        String chk;
        String downloadPath;
        String srcPath;
        String serverFilePath;
        String srcFileVersion;
        int currentCount = 0;

        String fileNameForSavingInDb;

        boolean isExists = false;
        processedCount++;

        ArrayList<String> downloadRecord = new ArrayList<String>();

        filename = setting.get("resname");
        serverFilePath = setting.get("path");
        srcFileVersion = setting.get("ver");
        size = setting.get("size");

        if (setting.containsKey("chk"))
            chk = setting.get("chk");
        else
            chk = "";

        // One trailing slash is removed, so "/Pics/" becomes "/Pics" and "/" becomes "", and
        // downloadPath is the download root followed by the server folder.
        if (serverFilePath.endsWith("/")) {
            serverFilePath = serverFilePath.substring(0, serverFilePath.lastIndexOf("/"));
        }
        downloadPath = Utility.getDownloadPath(context) + serverFilePath;
        // Items whose name would resolve outside the download root, for example through ".."
        // segments, are dropped before they count as saved or queued.
        if (!isInsideDownloadFolder(downloadPath, filename)) {
            return;
        }

        filetype = "image";

        mimeType = Utility.getMimeTypeFromPath(filename);

        // Under the new backup approach, an image without a usable checksum uses its size in place
        // of the checksum, so imageExists receives the size as both size values.
        if (mimeType.contains("image") && Utility.isNewBackupApproach(context) && (chk.equals("") || chk.equalsIgnoreCase("NA"))) {
            chk = size;
        }

        // After the trim above the folder seldom ends in "/". srcPath is then folder + "/" + name,
        // for example "/Pics/a.jpg", or "/a.jpg" for the root.
        if (serverFilePath.endsWith("/")) {
            srcPath = serverFilePath + filename;
        } else {
            srcPath = serverFilePath + "/" + filename;
        }

        fileNameForSavingInDb = filename;

        // The four system files delete any earlier local copy at the server path and are never
        // counted as duplicates here.
        if (filename.equals("contacts.xml")) {
            Utility.deleteFileByPath(context, serverFilePath + File.separator + "contacts.xml");
            filetype = "contact";
        } else if (filename.equals("events.xml")) {
            Utility.deleteFileByPath(context, serverFilePath + File.separator + "events.xml");
            filetype = "events";
        } else if (filename.equals("sms.xml")) {
            Utility.deleteFileByPath(context, serverFilePath + File.separator + "sms.xml");
            filetype = "sms";
        } else if (filename.equals("calllogs.xml")) {
            Utility.deleteFileByPath(context, serverFilePath + File.separator + "calllogs.xml");
            filetype = "calllog";
        } else if (mimeType.contains("image")) {

            // Images are looked up in MediaStore by name and size, plus the checksum under the new
            // approach. A hit counts as saved, and the type stays "image".
            if (Utility.isNewBackupApproach(context)) {
                isExists = imageExists(filename, size, chk);
            } else {
                isExists = imageExists(filename, size);
            }

            if (isExists) {
                savedCount++;
            }


        } else if (mimeType.contains("video")) {
            // Check for the duplicate file
            isExists = videoExists(filename, size);
            if (isExists)
                savedCount++;

            filetype = "video";
        } else if (mimeType.contains("audio")) {
            // Audio is checked the same way as video but recorded with the type "other".
            isExists = audioExists(filename, size);
            if (isExists) {
                savedCount++;
            }
            filetype = "other";
        } else {
            // Other files are compared with the download folder: a same-named file of equal size
            // is a duplicate. A different size makes the loop try numbered names with counter 1, 2
            // and so on, each built from the previous candidate, until a free or matching name is
            // found; that name goes into position 7.
            while (new File(downloadPath + File.separator + fileNameForSavingInDb).exists()) {
                if (Utility.getFileLengthString(downloadPath + File.separator + fileNameForSavingInDb)
                        .equalsIgnoreCase(size)) {
                    isExists = true;
                    savedCount++;
                    break;
                }
                fileNameForSavingInDb = Utility.buildNumberedFileName(fileNameForSavingInDb, ++currentCount);
            }
            filetype = "other";
        }

        // If the file is duplicate file we are not bothering about inserting it to
        // down load record
        if (!isExists) {

            // Record layout read by insertDownload and the Utility insert routines: 0 name, 1
            // server folder, 2 version, 3 status "new", 4 server path, 5 type, 6 sync flag, 7
            // local file name.
            downloadRecord.add(0, filename);
            downloadRecord.add(1, serverFilePath);
            downloadRecord.add(2, srcFileVersion);
            downloadRecord.add(3, "new");
            downloadRecord.add(4, srcPath);
            downloadRecord.add(5, filetype);

            if (fromSync) {
                downloadRecord.add(6, "1");
            } else {
                downloadRecord.add(6, "0");
            }

            downloadRecord.add(7, fileNameForSavingInDb);

            if (fromSync) {
                // A record already in the download store for this path and version is not queued
                // again.
                isExists = markFileStatus(context, srcPath, srcFileVersion, "1");
            } else {
                isExists = markFileStatus(context, srcPath, srcFileVersion, "0");
            }

            getStoredVersion(context, srcPath);

            if (!isExists) {
                // Taken together, the three branches queue a file unless its path contains
                // "/Contacts" and its name is not contacts.xml. So "/Contacts/a.vcf" is skipped,
                // while "/Pics/a.jpg" and "/Contacts/contacts.xml" are queued.
                if (filename.equals("contacts.xml") && srcPath.indexOf("/Contacts") != -1) {
                    Utility.insertDownloadRecordFromList(downloadRecord, context, downloadPath);
                } else if (srcPath.indexOf("/Contacts") == -1) {
                    Utility.insertDownloadRecordFromList(downloadRecord, context, downloadPath);
                } else if (filename.equals("contacts.xml")) {
                    Utility.insertDownloadRecordFromList(downloadRecord, context, downloadPath);
                }

            }
        }

    }


    /**
     * Works like restoreItem for shared restores but has no MediaStore lookups: every file, images
     * included, is checked only against the download folder. Position 6 is always "1", and the
     * store check passes "0".
     */
    private void restoreShareItem(Hashtable<String, String> setting) {

        if (RestoreTask.stopped)
            return;
        String filename;
        String filetype;
        String size;
        String downloadPath;
        String srcPath;
        String serverFilePath;
        int currentCount = 0;

        String fileNameForSavingInDb;
        String srcFileVersion;

        boolean isExists = false;
        processedCount++;
        String restoreType;

        ArrayList<String> downloadRecord = new ArrayList<String>();

        filename = setting.get("resname");
        serverFilePath = setting.get("path");
        srcFileVersion = setting.get("ver");
        size = setting.get("size");
        restoreType = setting.get("restype");

        if (serverFilePath.endsWith("/")) {
            serverFilePath = serverFilePath.substring(0, serverFilePath.lastIndexOf("/"));
        }
        downloadPath = Utility.getDownloadPath(context) + serverFilePath;
        if (!isInsideDownloadFolder(downloadPath, filename)) {
            return;
        }

        filetype = "image";

        currentCount = 0;
        fileNameForSavingInDb = filename;
        // Same on-disk duplicate loop as in restoreItem; savedCount rises on a same-size match.
        while (new File(downloadPath + File.separator + fileNameForSavingInDb).exists()) {
            if (Utility.getFileLengthString(downloadPath + File.separator + fileNameForSavingInDb)
                    .equalsIgnoreCase(size)) {
                isExists = true;
                savedCount++;
                break;
            }
            fileNameForSavingInDb = Utility.buildNumberedFileName(fileNameForSavingInDb, ++currentCount);
        }

        if (!isExists) {

            if (serverFilePath.endsWith("/")) {
                srcPath = serverFilePath + filename;
            } else {
                srcPath = serverFilePath + "/" + filename;
            }
            // Every file other than the four system files gets the type "other" here, replacing
            // the initial "image".
            if (filename.equals("contacts.xml")) {
                filetype = "contact";
            } else if (filename.equals("events.xml")) {
                filetype = "events";
            } else if (filename.equals("sms.xml")) {
                filetype = "sms";
            } else if (filename.equals("calllogs.xml")) {
                filetype = "calllog";
            } else {
                filetype = "other";
            }

            downloadRecord.add(0, filename);
            downloadRecord.add(1, serverFilePath);
            downloadRecord.add(2, srcFileVersion);
            downloadRecord.add(3, "new");
            downloadRecord.add(4, srcPath);
            downloadRecord.add(5, filetype);
            downloadRecord.add(6, "1");

            downloadRecord.add(7, fileNameForSavingInDb);

            // For requestType "restoreshare", markFileStatus uses the share lookup and ignores
            // this flag.
            isExists = markFileStatus(context, srcPath, srcFileVersion, "0");

            getStoredVersion(context, srcPath);

            if (!isExists) {
                // contacts.xml under /Contacts goes through insertDownload's batched transaction,
                // which the caller ends. Other eligible files go through
                // insertSyncDownloadRecord, and other files under /Contacts are skipped.
                if (filename.equals("contacts.xml") && srcPath.indexOf("/Contacts") != -1) {
                    insertDownload(downloadPath, downloadRecord);
                } else if (srcPath.indexOf("/Contacts") == -1 || filename.equals("contacts.xml")) {
                    Utility.insertSyncDownloadRecord(downloadRecord, context, downloadPath);
                }

            }
        }

    }

    /**
     * Resolves both paths with getCanonicalPath, which removes "." and ".." and resolves links,
     * then requires the target to start with the root plus a separator. For example, root "/s/dl"
     * accepts "/s/dl/P/a.jpg" but rejects "/s/dl/../x" (canonical "/s/x"). A path that fails to
     * resolve counts as outside.
     */
    private boolean isInsideDownloadFolder(String downloadPath, String fileName) {
        try {
            String base = new File(Utility.getDownloadPath(context)).getCanonicalPath();
            String target = new File(downloadPath + File.separator + fileName).getCanonicalPath();
            // The separator stops a sibling folder sharing the prefix, such as "/s/dlx/a" beside
            // "/s/dl", from passing, and the root itself is not accepted as a target.
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Builds a seventeen-entry listing from a favourite item and inserts it through insertListing;
     * folders found in the cached device list are marked as devices.
     */
    private void saveFavorite(Hashtable<String, String> setting) {
        int mypc = 0;
        String boolMyPc = "0";

        ArrayList<String> localListing = new ArrayList<String>();

        String isShortCut;
        String version = setting.get("ver");
        String hasThumb = setting.get("thumb");

        String restype = setting.get("restype");
        String resName = setting.get("resname");
        String path;

        String capturedate = setting.get("capture_date");
        String saveTime = setting.get("save_time");

        String serverFilePath = setting.get("path");
        String lastModifiedDate = setting.get("lmd");
        String contentLength = setting.get("size");

        // A missing save_time or capture_date becomes "0".
        if (saveTime == null) {
            saveTime = "0";
        }

        if (capturedate == null) {
            capturedate = "0";
        }

        isShortCut = setting.get("attrib_star");


        // A file with thumb "n", in any case, whose extension is one of the listed image types,
        // such as "IMG.HEIC", is marked "Y"; other items keep their thumb value.
        if (restype.equals("1") && hasThumb.equalsIgnoreCase("n")) {
            String ext = Utility.getFileExtension(resName);

            if (ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("tif") || ext.equalsIgnoreCase("ai")
                    || ext.equalsIgnoreCase("jpeg") || ext.equalsIgnoreCase("bmp") || ext.equalsIgnoreCase("gif")
                    || ext.equalsIgnoreCase("png") || ext.equalsIgnoreCase("tiff") || ext.equalsIgnoreCase("jfif")
                    || ext.equalsIgnoreCase("HEIC") || ext.equalsIgnoreCase("HEIF") || ext.equalsIgnoreCase("AVCI")
                    || ext.equalsIgnoreCase("NEF")) {
                hasThumb = "Y";
            }
        }

        String type;
        String myPC;

        // An empty path counts as the root; any other non-root path loses its last character, so
        // "/Pics/" becomes "/Pics".
        path = serverFilePath;
        if (path.equals("")) {
            path = "/";
        }
        if (!path.equals("/")) {
            path = path.substring(0, path.length() - 1);

        }

        // Default it is files in root dir
        mypc = 0;
        boolMyPc = "0";
        type = "folder";
        myPC = "noname";

        // Only folders are checked against previousListing. A match is marked as a device, with
        // type and referencing folder taken from the listing, and as the current device when its
        // name contains accountId.
        if (restype.equals("0")) {
            // Assume it is directory
            if (previousListing != null) {
                if (Utility.containsIdentifier(resName, previousListing)) {
                    type = Utility.findFileType(resName, previousListing);
                    myPC = Utility.findReferencingFolder(resName, previousListing);
                    boolMyPc = "1";

                    if (resName.indexOf(accountId) != -1) {
                        mypc = 1;
                    }
                }
            }
        } else {
            // Assume it is file
            type = "file";
            myPC = "noname";
            boolMyPc = "0";
        }

        // Positions follow the column order read by insertListing; position 6 is today's date
        // formatted yyyy-MM-dd.
        localListing.add(0, resName);
        localListing.add(1, restype);
        localListing.add(2, contentLength);
        localListing.add(3, path);
        localListing.add(4, version);
        localListing.add(5, lastModifiedDate);
        localListing.add(6, Utility.formatCurrentDate("yyyy-MM-dd"));
        localListing.add(7, isShortCut);
        localListing.add(8, hasThumb);
        localListing.add(9, boolMyPc);
        localListing.add(10, mypc == 1 ? "1" : "0");
        localListing.add(11, type);
        localListing.add(12, resName);
        localListing.add(13, myPC);
        localListing.add(14, userId);
        localListing.add(15, saveTime);
        localListing.add(16, capturedate);

        insertListing(localListing, context);

    }

    /**
     * Builds a sixteen-entry listing for a search result and stores it through
     * insertDeviceListing, leaving out the four system backup files.
     */
    private void saveSearchItem(Hashtable<String, String> setting) {
        String isShortCut;
        String hasThumb = setting.get("thumb");
        String resName = setting.get("resname");
        String path;

        String capturedate = setting.get("capture_date");
        String saveTime = setting.get("save_time");

        String lastModifiedDate = setting.get("lmd");
        String contentLength = setting.get("size");
        String restype = setting.get("restype");
        String version = setting.get("ver");
        String type;
        String myPC;

        isShortCut = setting.get("attrib_star");
        ArrayList<String> localListing = new ArrayList<String>();

        // Comparing from the literal means a missing thumb attribute does not throw; such items
        // get "N" further down.
        if (restype.equals("1") && "n".equalsIgnoreCase(hasThumb)) {
            String ext = Utility.getFileExtension(resName);

            if (ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("tif") || ext.equalsIgnoreCase("ai")
                    || ext.equalsIgnoreCase("jpeg") || ext.equalsIgnoreCase("bmp") || ext.equalsIgnoreCase("gif")
                    || ext.equalsIgnoreCase("png") || ext.equalsIgnoreCase("tiff") || ext.equalsIgnoreCase("jfif")
                    || ext.equalsIgnoreCase("HEIC") || ext.equalsIgnoreCase("HEIF") || ext.equalsIgnoreCase("AVCI")
                    || ext.equalsIgnoreCase("NEF")) {
                hasThumb = "Y";
            }
        }

        path = setting.get("path");
        if (!path.equals("/")) {
            path = path.substring(0, path.length() - 1);
        }

        // Default it is files in root dir
        String mypc = "0";
        String boolMyPc = "0";
        type = "folder";
        myPC = "noname";

        // Device detection here applies only to folders at the root path.
        if (path.equals("/") && previousListing != null) {
            if (restype.equals("0")) {
                // Assume it is directory
                if (Utility.containsIdentifier(resName, previousListing)) {
                    boolMyPc = "1";
                    type = Utility.findFileType(resName, previousListing);
                    myPC = Utility.findReferencingFolder(resName, previousListing);

                    if (resName.indexOf(accountId) != -1) {
                        mypc = "1";
                    }

                }
            }
        }

        if (hasThumb == null) {
            hasThumb = "N";
        }
        localListing.add(0, resName);
        localListing.add(1, restype);
        localListing.add(2, contentLength);
        localListing.add(3, path);
        localListing.add(4, version);
        localListing.add(5, lastModifiedDate);
        localListing.add(6, Utility.formatCurrentDate("yyyy-MM-dd"));
        localListing.add(7, isShortCut);
        localListing.add(8, hasThumb);
        localListing.add(9, boolMyPc);
        localListing.add(10, mypc);
        localListing.add(11, type);
        localListing.add(12, resName);
        localListing.add(13, myPC);
        localListing.add(14, saveTime);
        localListing.add(15, capturedate);

        // contacts.xml, events.xml, calllogs.xml and sms.xml are not added to the search store.
        if (!resName.equals("contacts.xml") && !resName.equals("events.xml")
                && !resName.equals("calllogs.xml") && !resName.equals("sms.xml")) {
            insertDeviceListing(localListing, context);
        }

    }

    public boolean hasNoRecords() {
        return noRecords;
    }

    /**
     * Creates fresh checksum collections on each call. Parser errors of any kind are printed and
     * swallowed, leaving whatever state the handler had built before the failure.
     */
    public void parseStream(InputStream responseStream) {
        pathChecksums = new HashMap<String, String>();
        checksums = new HashSet<String>();

        SAXParserFactory spf = SAXParserFactory.newInstance();
        SAXParser sp;
        try {
            sp = spf.newSAXParser();

            // Parse the stream here
            sp.parse(new InputSource(responseStream), this);

        } catch (SAXException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Stores the context, root path, request type and sync flag before parsing, because mode 8
     * item routing and the restore routines read them during the parse. Unlike parseStream, it
     * does not create the mode 26 checksum collections.
     */
    public void parseRestoreStream(InputStream responseStream, Context context, String rootpath, String reqType,
                                   Boolean fromSync) {
        this.context = context;
        this.rootPath = rootpath;
        this.requestType = reqType;
        this.fromSync = fromSync;

        SAXParserFactory spf = SAXParserFactory.newInstance();
        SAXParser sp;
        try {
            sp = spf.newSAXParser();

            // Parse the stream here
            sp.parse(new InputSource(responseStream), this);

        } catch (SAXException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Encodes the string with the platform default charset before parsing. The parser decodes the
     * bytes by the XML declaration, so the two must agree for non-ASCII text.
     */
    public void parseString(String responseString) {

        SAXParserFactory spf = SAXParserFactory.newInstance();
        SAXParser sp;
        try {
            sp = spf.newSAXParser();

            // Parse the stream here
            sp.parse(new InputSource(new ByteArrayInputStream(responseString.getBytes())), this);

        } catch (SAXException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Builds a seventeen-entry listing for an item of the folder at rootPath and queues it through
     * queueEntry, unless DbFileInfo already holds that name under the folder.
     */
    public void saveFileItem(Hashtable<String, String> setting) {
        int mypc = 0;
        String boolMyPc = "0";

        String isShortCut;
        String version = setting.get("ver");
        String hasThumb = setting.get("thumb");

        String restype = setting.get("restype");
        String resName = setting.get("resname");
        String lastModifiedDate = setting.get("lmd");

        String capturedate = setting.get("capture_date");
        String saveTime = setting.get("save_time");
        if (saveTime == null) {
            saveTime = "0";
        }

        if (capturedate == null) {
            capturedate = "0";
        } else if (capturedate.contains("ct")) {
            JSONObject capturedatejson;
            try {
                capturedatejson = new JSONObject(capturedate);
                capturedate = capturedatejson.getString("ct");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        String contentLength = setting.get("size");
        // Every item's reference folder is rootPath, not the item's own path attribute.
        String serverFilePath = rootPath;
        ArrayList<String> localListing = new ArrayList<String>();
        isShortCut = setting.get("attrib_star");
        if (restype.equals("1") && hasThumb.equalsIgnoreCase("n")) {
            String ext = Utility.getFileExtension(resName);

            if (ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("tif") || ext.equalsIgnoreCase("ai")
                    || ext.equalsIgnoreCase("jpeg") || ext.equalsIgnoreCase("bmp") || ext.equalsIgnoreCase("gif")
                    || ext.equalsIgnoreCase("png") || ext.equalsIgnoreCase("tiff") || ext.equalsIgnoreCase("jfif")
                    || ext.equalsIgnoreCase("HEIC") || ext.equalsIgnoreCase("HEIF") || ext.equalsIgnoreCase("AVCI")
                    || ext.equalsIgnoreCase("NEF")) {
                hasThumb = "Y";
            }
        }

        String type;
        String myPC;
        // Device marks are considered only at the root. In other folders every item is recorded
        // with type "folder" and no device marks, whatever its restype.
        if (rootPath.equals("/")) {

            mypc = 0;
            boolMyPc = "0";
            type = "folder";
            myPC = "noname";

            if (previousListing != null) {
                if (restype.equals("0")) {
                    // Assume it is directory
                    if (Utility.containsIdentifier(resName, previousListing)) {
                        boolMyPc = "1";
                        type = Utility.findFileType(resName, previousListing);
                        myPC = Utility.findReferencingFolder(resName, previousListing);
                        mypc = 0;
                        if (resName.indexOf(accountId) != -1) {
                            boolMyPc = "1";
                            mypc = 1;
                        }
                    }
                }
            }

        } else {

            mypc = 0;
            type = "folder";

            myPC = "noname";
            boolMyPc = "0";
        }
        localListing.add(0, resName);
        localListing.add(1, restype);
        localListing.add(2, contentLength);
        localListing.add(3, serverFilePath);
        localListing.add(4, version);
        localListing.add(5, lastModifiedDate);
        localListing.add(6, Utility.formatCurrentDate("yyyy-MM-dd"));
        localListing.add(7, isShortCut);
        localListing.add(8, hasThumb);
        localListing.add(9, boolMyPc);
        localListing.add(10, mypc == 1 ? "1" : "0");
        localListing.add(11, type);
        localListing.add(12, resName);
        localListing.add(13, myPC);
        localListing.add(14, saveTime);
        localListing.add(15, capturedate);
        // Position 16 is always "NA" for file listings.
        localListing.add(16, "NA");
        if (fileStore == null) {
            fileStore = new DbFileInfo(context);
        }

        // isFilePresent is asked with "1", rootPath and the name; only entries it reports absent
        // are queued.
        if (!fileStore.isFilePresent("1", serverFilePath, resName)) {
            queueEntry(localListing, context);
        }

    }

    /**
     * Maps positions 0 to 16 onto the columns in order and inserts them through a new DbFavInfo. A
     * record shorter than seventeen entries throws inside the try, is printed, and nothing is
     * inserted.
     */
    public void insertListing(ArrayList<String> record, Context context) {
        try {
            ContentValues values = new ContentValues();
            values.put("filename", record.get(0));
            values.put("filetype", record.get(1));
            values.put("contentlength", record.get(2));
            values.put("referencefolder", record.get(3));
            values.put("version", record.get(4));
            values.put("lastmodifieddate", record.get(5));
            values.put("insertiondate", record.get(6));
            values.put("isshortcut", record.get(7));
            values.put("hasthumbnail", record.get(8));
            values.put("isdevice", record.get(9));
            values.put("iscurrentdevice", record.get(10));
            values.put("devicetype", record.get(11));
            values.put("devicename", record.get(12));
            values.put("devicereferencepath", record.get(13));
            values.put("issyncthumb", record.get(14));
            values.put("savedate", record.get(15));
            values.put("capturedate", record.get(16));

            DbFavInfo syncThumbStore = new DbFavInfo(context);
            syncThumbStore.insertFavInfo(values);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Hands the seventeen-entry record to Utility.insertFileRecordFromList.
     */
    public void queueEntry(ArrayList<String> record, Context context) {
        Utility.insertFileRecordFromList(record, context);
    }

    /**
     * Works like insertListing for sixteen entries, without the issyncthumb column, and writes to
     * the search store through a new DbSearchInfo.
     */
    public void insertDeviceListing(ArrayList<String> record, Context context) {
        try {
            ContentValues values = new ContentValues();
            values.put("filename", record.get(0));
            values.put("filetype", record.get(1));
            values.put("contentlength", record.get(2));
            values.put("referencefolder", record.get(3));
            values.put("version", record.get(4));
            values.put("lastmodifieddate", record.get(5));
            values.put("insertiondate", record.get(6));
            values.put("isshortcut", record.get(7));
            values.put("hasthumbnail", record.get(8));
            values.put("isdevice", record.get(9));
            values.put("iscurrentdevice", record.get(10));
            values.put("devicetype", record.get(11));
            values.put("devicename", record.get(12));
            values.put("devicereferencepath", record.get(13));
            values.put("savedate", record.get(14));
            values.put("capturedate", record.get(15));
            DbSearchInfo devFileMap = new DbSearchInfo(context);
            devFileMap.insertToSearchInfoTable(values);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public Boolean getMd5Flag() {
        return md5Flag;
    }

    /**
     * True when MediaStore has an audio file whose path ends in "/" plus the name and whose size
     * equals fileSize; sqlEscapeString quotes the name for the LIKE clause. Only
     * NumberFormatException from a non-numeric size is caught, so other exceptions reach the
     * caller. The cursor is closed in every case.
     */
    public boolean audioExists(String imageName, String fileSize) {
        Cursor cursor = null;
        boolean isImageExists = false;
        try {
            String[] fileProjection = { MediaStore.Audio.AudioColumns._ID, MediaStore.Audio.AudioColumns.DATA };
            String fileSelection = MediaStore.Audio.AudioColumns.DATA + " LIKE "
                    + DatabaseUtils.sqlEscapeString("%/" + imageName) + " AND " + MediaStore.Audio.AudioColumns.SIZE
                    + " = " + Long.parseLong(fileSize);
            Uri VIDEO_EXTERNAL_CONTENT_URI = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            cursor = context.getContentResolver().query(VIDEO_EXTERNAL_CONTENT_URI, fileProjection, fileSelection,
                    null, "");
            // A null cursor or an empty result leaves the answer false.
            if (cursor != null) {
                if (cursor.getCount() > 0)
                    isImageExists = true;
            }
        } catch (NumberFormatException ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
        }

        return isImageExists;
    }

    /**
     * args[0] is the file name and args[1] its size; an optional args[2] that is neither "" nor
     * "NA" adds a second allowed size. Each size used must be a decimal number, or parseLong
     * throws, the catch prints it, and the result is false. For example, ("a.jpg","100","120")
     * matches a.jpg of 100 or 120 bytes.
     */
    public boolean imageExists(final String... args) {
        Cursor cursor = null;
        boolean isImageExists = false;
        try {
            String[] fileProjection = { MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATA };
            Uri fileUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            String fileSelection = null;

            if (args.length == 3 && !args[2].equals("") && !args[2].equalsIgnoreCase("NA")) {

                fileSelection = MediaStore.Images.ImageColumns.DATA + " LIKE "
                        + DatabaseUtils.sqlEscapeString("%/" + args[0]) + " AND " + "("
                        + MediaStore.Images.ImageColumns.SIZE + " = " + Long.parseLong(args[1]) + " OR "
                        + MediaStore.Images.ImageColumns.SIZE + " = " + Long.parseLong(args[2]) + ")";
            } else {

                fileSelection = MediaStore.Images.ImageColumns.DATA + " LIKE "
                        + DatabaseUtils.sqlEscapeString("%/" + args[0]) + " AND " + MediaStore.Images.ImageColumns.SIZE
                        + " = " + Long.parseLong(args[1]);
            }

            cursor = context.getContentResolver().query(fileUri, // Uri
                    fileProjection, // Projection
                    fileSelection, // Selection
                    null, // Selection args (none)
                    null);
            if (cursor != null) {
                if (cursor.getCount() > 0)
                    isImageExists = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
        return isImageExists;
    }

    /**
     * Runs the same query as audioExists against the video table, but any exception is caught and
     * yields false.
     */
    public boolean videoExists(String videoName, String fileSize) {
        Cursor cursor = null;
        boolean isVideoExists = false;
        try {
            String[] fileProjection = { MediaStore.Video.VideoColumns._ID, MediaStore.Video.VideoColumns.DATA };
            String fileSelection = MediaStore.Video.VideoColumns.DATA + " LIKE "
                    + DatabaseUtils.sqlEscapeString("%/" + videoName) + " AND " + MediaStore.Video.VideoColumns.SIZE
                    + " = " + Long.parseLong(fileSize);
            Uri fileUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

            cursor = context.getContentResolver().query(fileUri, fileProjection, fileSelection, null, null);
            if (cursor != null) {
                if (cursor.getCount() > 0)
                    isVideoExists = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
        return isVideoExists;
    }

}
