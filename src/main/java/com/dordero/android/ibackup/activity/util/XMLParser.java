/*
 * Parses XML responses from the backup server with a SAX handler, and the request type given at
 * construction picks what startElement does. A parseDocument overload feeds the input to
 * startElement, characters and endElement. These copy root attributes into result strings such as
 * strRes and the error and success texts, and collect element attributes into totalList. When a
 * context is set, type 8 tree items are written straight to the search, file, favourite or
 * download tables, chosen by strOptType. Checksum listings fill a HashMapEntitiy, and a Devices
 * element replaces the app's device list and its JSON copy in shared preferences. Nothing resets
 * the result fields between parses, so strRes, tableData, i and the counters carry over if an
 * instance parses a second document.
 */
package com.dordero.android.ibackup.activity.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.dordero.android.ibackup.activity.DeviceList;
import com.dordero.android.ibackup.activity.database.DbDownloadInfo;
import com.dordero.android.ibackup.activity.database.DbFavInfo;
import com.dordero.android.ibackup.activity.database.DbFileInfo;
import com.dordero.android.ibackup.activity.database.DbSearchInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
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

public class XMLParser extends DefaultHandler {

	/**
	 * Chooses the startElement branch. The first two constructors set it; the third leaves it at
	 * 0.
	 */
	int nReqType = 0;
	/**
	 * Parse results read back through the getters. strDesc is only set by a syncaccountcheck
	 * element, strFileCount and strPath only by a type 19 tree, and strFileCount reads "0" when no
	 * filecount attribute was seen.
	 */
	String strRes = "", strDesc = "", strErrorMessage = "",
			strSuccessMessage = "", strFacebookid = "",
			strFacebookName = "", strFileCount = "0", strPath = "";
	public DbSearchInfo searchinfo;
	public DbFavInfo favinfo;
	/**
	 * Created on first use by addDataToFileDB, which checks it for an existing row before
	 * inserting.
	 */
	public DbFileInfo fileinfo;
	/**
	 * Created on first use by checkStatusForPath, checkDownloadFileExists or
	 * insertDataToDownloadTable, from whichever context that call has.
	 */
	public DbDownloadInfo downloadInfo;
	/**
	 * isApiTypeMd5 is set by an api_type attribute equal to "md5" in any case. isFromSync comes
	 * from the five-argument parseDocument and decides the sync flag written into download rows
	 * and used by the duplicate check.
	 */
	Boolean isApiTypeMd5 = false, isFromSync = false;
	/**
	 * Set by a type 8 tree whose desc attribute is "NO RECORDS", ignoring case.
	 */
	boolean is_noRecords = false;

	/**
	 * Holds only the latest characters() chunk; endElement uses it as the text of success and
	 * error elements.
	 */
	String currentValue = "";
	/**
	 * Writable download database and an insert helper bound to its downloadinfo table. Both start
	 * null and insertDataToDownloadTable sets them up on its first call, then reuses the same
	 * helper for every later row.
	 */
	public SQLiteDatabase db;
	public DatabaseUtils.InsertHelper insertHelper;
	/**
	 * Holds the checksum and size strings of type 26 file items. It is created only in
	 * parseDocument(InputStream) and is null before that.
	 */
	Set<String> allFilesInAccountCompressedSize = null;
	private HashMap<String, String> deviceNamesMap = new HashMap<String, String>();

	/**
	 * The only constructor that clears Commonpath. It leaves myCon and filePath unset, so request
	 * type 8 items go to totalList; the context is kept for storing a parsed device list.
	 */
	public XMLParser(int nReqType, Context context) {
		this.nReqType = nReqType;
		this.prefsCon = context;
		tableData = new Hashtable<String, String>();
		totalList = new ArrayList<Hashtable<String, String>>();
		i = 0;
		strRes = "";
		strDesc = "";
		strErrorMessage = "";
		strSuccessMessage = "";
		is_noRecords = false;
		currentValue = "";
		strLinkBuffer = new StringBuffer();
		phoneData = DeviceList.getDeviceList(context);
		strDeviceID = Utility.getDeviceID(context);
		strDeviceName = Build.MODEL;
		Commonpath = "";
	}

	/**
	 * Keeps myCon and filePath, so type 8 items go to the table picked by strOptType instead of
	 * totalList. Commonpath and prefsCon keep their field defaults.
	 */
	public XMLParser(int nReqType, Context myCon, String filePath) {
		this.filePath = filePath;
		this.nReqType = nReqType;
		tableData = new Hashtable<String, String>();
		totalList = new ArrayList<Hashtable<String, String>>();
		i = 0;
		strRes = "";
		strDesc = "";
		strErrorMessage = "";
		strSuccessMessage = "";
		strLinkBuffer = new StringBuffer();
		phoneData = DeviceList.getDeviceList(myCon);
		this.myCon = myCon;
		strDeviceID = Utility.getDeviceID(myCon);
		strDeviceName = Build.MODEL;
	}

	/**
	 * Leaves nReqType at 0, so startElement runs the login branch for this instance.
	 */
	public XMLParser(String filePath, Context myCon) {
		this.filePath = filePath;
		tableData = new Hashtable<String, String>();
		totalList = new ArrayList<Hashtable<String, String>>();
		i = 0;
		strRes = "";
		strDesc = "";
		strErrorMessage = "";
		strSuccessMessage = "";
		strLinkBuffer = new StringBuffer();
		phoneData = DeviceList.getDeviceList(myCon);
		strDeviceID = Utility.getDeviceID(myCon);
		strDeviceName = Build.MODEL;
		this.myCon = myCon;
	}

	/**
	 * Returns null unless parseDocument(InputStream) ran on this instance.
	 */
	public Set<String> getAllFilesSizeDetails() {
		return allFilesInAccountCompressedSize;
	}

	/**
	 * This is the only overload that creates allFilesInAccount and its companion set, so type 26
	 * item handling needs the document to be parsed through it. Errors are printed and swallowed,
	 * so a parse that fails midway leaves whatever was collected before the failure.
	 */
	public void parseDocument(InputStream inputStream) {
		SAXParser parser;
		allFilesInAccount = new HashMap<String, String>();
		allFilesInAccountCompressedSize = new HashSet<String>();
		// get a factory
		SAXParserFactory spf = SAXParserFactory.newInstance();
		try {

			// get a new instance of parser
			parser = spf.newSAXParser();

			// parse the file and also register this class for call backs
			parser.parse(new InputSource(inputStream), this);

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

	/**
	 * Unlike the other overloads, this one lets SAX, parser configuration and I/O errors reach the
	 * caller. Setting myCon makes type 8 items go to the tables and type 14 items be dropped, and
	 * strOptType keeps whatever value it already had.
	 */
	public void parseDocument(final InputStream inputStream, Context myCon,
			String filePath) throws ParserConfigurationException, SAXException,
			IOException {
		SAXParser parser;
		Context context = myCon;
		this.myCon = context;
		this.filePath = filePath;
		// get a factory
		SAXParserFactory spf = SAXParserFactory.newInstance();

		// get a new instance of parser
		parser = spf.newSAXParser();

		// parse the file and also register this class for call backs
		parser.parse(new InputSource(inputStream), this);

	}

	/**
	 * Also stores isFromSync, which sets the sync column of download rows and the sync argument of
	 * the duplicate check in addDataToDownloadDB.
	 */
	public void parseDocument(final InputStream inputStream, Context myCon,
			String filePath, String strOptType, Boolean isFromSync) {
		SAXParser parser;
		Context context = myCon;
		this.myCon = context;
		this.filePath = filePath;
		this.strOptType = strOptType;
		this.isFromSync = isFromSync;
		// get a factory
		SAXParserFactory spf = SAXParserFactory.newInstance();
		try {

			// get a new instance of parser
			parser = spf.newSAXParser();

			// parse the file and also register this class for call backs
			parser.parse(new InputSource(inputStream), this);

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

	/**
	 * strOptType picks where type 8 items go: "search", "file", "fav", "restore" or
	 * "restoreshare", compared ignoring case. Any other value, including the default empty string,
	 * drops the item. strSyncThumb is copied into the issyncthumb column of favourite rows.
	 */
	String strOptType = "", strSyncThumb = "";

	/**
	 * Same as the five-argument forms, except that isFromSync and strSyncThumb keep their previous
	 * values.
	 */
	public void parseDocument(final InputStream inputStream, Context myCon,
			String filePath, String strOptType) {
		SAXParser parser;
		Context context = myCon;
		this.myCon = context;
		this.filePath = filePath;
		this.strOptType = strOptType;

		// get a factory
		SAXParserFactory spf = SAXParserFactory.newInstance();
		try {

			// get a new instance of parser
			parser = spf.newSAXParser();

			// parse the file and also register this class for call backs
			parser.parse(new InputSource(inputStream), this);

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

	/**
	 * Sets strSyncThumb, which only addDataToFavDB reads.
	 */
	public void parseDocument(final InputStream inputStream, Context myCon,
			String filePath, String strOptType, String strSyncThumb) {
		SAXParser parser;
		Context context = myCon;
		this.myCon = context;
		this.filePath = filePath;
		this.strOptType = strOptType;
		this.strSyncThumb = strSyncThumb;

		// get a factory
		SAXParserFactory spf = SAXParserFactory.newInstance();
		try {

			// get a new instance of parser
			parser = spf.newSAXParser();

			// parse the file and also register this class for call backs
			parser.parse(new InputSource(inputStream), this);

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

	/**
	 * Parses the given XML contents and calls the respective methods to build
	 * the data to DB, lists and hashtables.
	 * 
	 * @param xmlContents
	 *            - XML contents
	 */
	public void parseDocument(String xmlContents) {
		SAXParser parser;
		// get a factory
		SAXParserFactory spf = SAXParserFactory.newInstance();
		try {

			// get a new instance of parser
			parser = spf.newSAXParser();
			// getBytes encodes with the platform default charset. This overload does not create
			// allFilesInAccount, so type 26 items cannot be collected through it.
			ByteArrayInputStream bais = new ByteArrayInputStream(
					xmlContents.getBytes());
			InputSource is = new InputSource(bais);

			// parse the file and also register this class for call backs
			parser.parse(is, this);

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

	/**
	 * Resolves every external entity to empty content so that no external
	 * resource is read while parsing.
	 */
	@Override
	public InputSource resolveEntity(String publicId, String systemId) {
		return new InputSource(new StringReader(""));
	}

	/**
	 * This method is called on the start of a tag and gets the values and names
	 * and puts them to the related data variables.
	 * 
	 * @param str
	 *            -namespace URI
	 * @param name
	 *            -local tag name
	 * @param qName
	 *            -qualified tag name
	 * @param tag
	 *            -attributes of the tag
	 */
	@Override
	public void startElement(String str, String name, String qName,
			Attributes tag) {

		// Most branches copy a root element's attributes into the shared tableData and append it
		// to totalList, while item elements usually get a fresh tableDriveDetails map. The insert
		// index is the field i: each attribute loop declares its own i, which goes out of scope
		// after the loop. Since i grows by one per add, entries stay in document order.
		switch (nReqType) {
		case 0: {
			// LOGIN request

			if (name.equals("login")) {

				int len = tag.getLength();
				for (int i = 0; i < len; i++) {

					String attName = tag.getLocalName(i);
					String attValue = tag.getValue(attName);

					// strRes is only assigned while it is empty, and both branches assign it. So
					// the first attribute of the element sets it, whatever that attribute's name,
					// and later root elements cannot change it.
					if (strRes.equals(""))
						if (attName.equals("res"))
							strRes = attValue;
						else
							strRes = attValue;
					// desc is fetched by name on every pass, so it is found even when it comes
					// before the outcome attribute. getValue gives null when the element has no
					// desc.
					if (strRes.equals("FAIL"))
						strErrorMessage = tag.getValue("desc");

					tableData.put(attName, attValue);
				}
				// tableData is the same map for every root element. Each repeated root adds the
				// same object again, and a later attribute with the same name overwrites the
				// earlier value.
				totalList.add(i, tableData);
				i++;
			} else if (name.equals("item")) {

				// A new map per item keeps each item's attributes in its own totalList entry.
				tableDriveDetails = new Hashtable<String, String>();

				int len = tag.getLength();
				for (int i = 0; i < len; i++) {
					String attName = tag.getLocalName(i);
					String attValue = tag.getValue(attName);
					tableDriveDetails.put(attName, attValue);
				}

				totalList.add(i, tableDriveDetails);
				i++;
			}
		}
			break;
		case 1: {
			// Browse Files From Server / Shortcuts

			if (name.equals("listing")) {

				int len = tag.getLength();
				for (int i = 0; i < len; i++) {

					String attName = tag.getLocalName(i);
					String attValue = tag.getValue(attName);
					if (strRes.equals(""))
						if (attName.equals("res"))
							strRes = attValue;
						else
							strRes = attValue;
					if (strRes.equals("FAIL")) {
						strErrorMessage = tag.getValue("desc");
					}

					tableData.put(attName, attValue);
				}
				totalList.add(i, tableData);
				i++;
			} else if (name.equals("item")) {

				tableDriveDetails = new Hashtable<String, String>();

				int len = tag.getLength();
				for (int i = 0; i < len; i++) {
					String attName = tag.getLocalName(i);
					String attValue = tag.getValue(attName);
					tableDriveDetails.put(attName, attValue);
				}

				totalList.add(i, tableDriveDetails);
				i++;
			}
		}
			break;
		case 2: {
			// Search list

			if (name.equals("searchlist")) {

				int len = tag.getLength();
				for (int i = 0; i < len; i++) {

					String attName = tag.getLocalName(i);
					String attValue = tag.getValue(attName);
					if (strRes.equals(""))
						if (attName.equals("res"))
							strRes = attValue;
						else
							strRes = attValue;
					if (strRes.equals("FAIL"))
						strErrorMessage = tag.getValue("desc");

					tableData.put(attName, attValue);
				}
				totalList.add(i, tableData);
				i++;
			} else if (name.equals("item")) {

				tableDriveDetails = new Hashtable<String, String>();

				int len = tag.getLength();
				for (int i = 0; i < len; i++) {
					String attName = tag.getLocalName(i);
					String attValue = tag.getValue(attName);
					tableDriveDetails.put(attName, attValue);
				}

				totalList.add(i, tableDriveDetails);
				i++;
			}
		}
		// falls through
		case 3: {
			// This runs for type 3 and, by fall-through, for type 2, so a SUCCESS element inside a
			// search list response is recorded too. A "SUCCESS" outcome here copies desc into
			// strSuccessMessage.
			if (name.equals("SUCCESS")) {

				int len = tag.getLength();
				for (int i = 0; i < len; i++) {

					String attName = tag.getLocalName(i);
					String attValue = tag.getValue(attName);
					if (strRes.equals(""))
						if (attName.equals("res"))
							strRes = attValue;
						else
							strRes = attValue;
					if (strRes.equals("FAIL"))
						strErrorMessage = tag.getValue("desc");
					else if (strRes.equals("SUCCESS"))
						strSuccessMessage = tag.getValue("desc");

					tableData.put(attName, attValue);
				}
				totalList.add(i, tableData);
				i++;
			}
		}
			break;
		case 4: {
			// Share Files

			if (name.equals("share")) {

				int len = tag.getLength();
				for (int i = 0; i < len; i++) {

					String attName = tag.getLocalName(i);
					String attValue = tag.getValue(attName);
					if (strRes.equals(""))
						if (attName.equals("res"))
							strRes = attValue;
						else
							strRes = attValue;
					if (strRes.equals("FAIL"))
						strErrorMessage = tag.getValue("desc");
					else if (strRes.equals("SUCCESS"))
						strSuccessMessage = tag.getValue("desc");

					tableData.put(attName, attValue);
				}
				totalList.add(i, tableData);
				i++;
			}
		}
			break;
		case 5: {
			// Account Info

			if (name.equals("accountinfo")) {

				int len = tag.getLength();
				for (int i = 0; i < len; i++) {

					String attName = tag.getLocalName(i);
					String attValue = tag.getValue(attName);
					if (strRes.equals(""))
						if (attName.equals("res"))
							strRes = attValue;
						else
							strRes = attValue;
					if (strRes.equals("FAIL"))
						strErrorMessage = tag.getValue("desc");
					else if (strRes.equals("SUCCESS"))
						strSuccessMessage = tag.getValue("desc");

					tableData.put(attName, attValue);
				}
				totalList.add(i, tableData);
				i++;
			}
		}
			break;
		case 6: {
			// Download/Restore Files

			if (name.equals("restore")) {

				int len = tag.getLength();
				for (int i = 0; i < len; i++) {

					String attName = tag.getLocalName(i);
					String attValue = tag.getValue(attName);
					if (strRes.equals(""))
						if (attName.equals("res"))
							strRes = attValue;
						else
							strRes = attValue;
					if (strRes.equals("FAIL"))
						strErrorMessage = tag.getValue("desc");
					else if (strRes.equals("SUCCESS"))
						strSuccessMessage = tag.getValue("desc");

					tableData.put(attName, attValue);
				}
				totalList.add(i, tableData);
				i++;
			}

		}
			break;
		case 7: {
			// Encryption Password

			if (name.equals("encvalidate")) {

				int len = tag.getLength();
				for (int i = 0; i < len; i++) {
					String attName = tag.getLocalName(i);
					String attValue = tag.getValue(attName);
					if (strRes.equals(""))
						if (attName.equals("res"))
							strRes = attValue;
						else
							strRes = attValue;
					if (strRes.equals("FAIL"))
						strErrorMessage = tag.getValue("desc");
					else if (strRes.equals("SUCCESS"))
						strSuccessMessage = tag.getValue("desc");

					tableData.put(attName, attValue);
				}
				totalList.add(i, tableData);
				i++;
			}
		}
			break;
		case 8: {
			// Tree Structure

			if (name.equals("tree")) {

				int len = tag.getLength();
				for (int i = 0; i < len; i++) {

					String attName = tag.getLocalName(i);
					String attValue = tag.getValue(attName);
					// Only an attribute named message sets strRes, and only the first one seen.
					// Below, "error" is compared ignoring case but "SUCCESS" must match exactly.
					if (strRes.equals("") && attName.equalsIgnoreCase("message"))
						strRes = attValue;

					if (attName.equalsIgnoreCase("api_type")
							&& attValue.equalsIgnoreCase("md5"))
						isApiTypeMd5 = true;

					// For example, desc="no records" also sets the flag, because the comparison
					// ignores case.
					if (attName.equalsIgnoreCase("desc")
							&& attValue.equalsIgnoreCase("NO RECORDS"))
						is_noRecords = true;

					if (strRes.equalsIgnoreCase("error"))
						strErrorMessage = tag.getValue("desc");
					else if (strRes.equals("SUCCESS"))
						strSuccessMessage = tag.getValue("desc");

					tableData.put(attName, attValue);
				}

				totalList.add(i, tableData);
				i++;
			} else if (name.equals("item")) {

				tableDriveDetails = new Hashtable<String, String>();

				int len = tag.getLength();
				for (int i = 0; i < len; i++) {
					String attName = tag.getLocalName(i);
					String attValue = tag.getValue(attName);
					tableDriveDetails.put(attName, attValue);
				}

				// Without a context, meaning the first constructor and no context-taking
				// parseDocument call, items are kept in totalList. With a context, each item is
				// written to the table chosen by strOptType and is not kept in memory.
				if (myCon == null) {
					totalList.add(i, tableDriveDetails);
				} else {
					if (strOptType.equalsIgnoreCase("search")) {
						addDataToSearchDB(tableDriveDetails);
					} else if (strOptType.equalsIgnoreCase("file")) {
						addDataToFileDB(tableDriveDetails);
					} else if (strOptType.equalsIgnoreCase("fav")) {
						addDataToFavDB(tableDriveDetails);
					} else if (strOptType.equalsIgnoreCase("restore")) {
						addDataToDownloadDB(tableDriveDetails);
					} else if (strOptType.equalsIgnoreCase("restoreshare")) {
						addDataToDownloadDB_share(tableDriveDetails);
					}
				}

				// i advances for every item, including those written to a table instead of
				// totalList.
				i++;
			} else if (name.equalsIgnoreCase("Devices")) {

				// A Devices element starts a fresh list; each Device end tag adds to it and the
				// Devices end tag publishes it.
				privatexmlList = new ArrayList<Hashtable<String, String>>();

			} else if (name.equalsIgnoreCase("Device")) {
				// Each Device gets its own map, filled by endElement from the text of its child
				// elements.
				tableData_devicelist = new Hashtable<String, String>();
			}
		}
			break;
		case 14: {

			// A type 14 tree is recorded like a type 8 tree but sets neither the md5 nor the
			// no-records flag. Through fall-through, the share and filehref handling below also
			// apply to type 14.
			if (name.equals("tree")) {

				int len = tag.getLength();
				for (int i = 0; i < len; i++) {

					String attName = tag.getLocalName(i);
					String attValue = tag.getValue(attName);
					if (strRes.equals("") && attName.equalsIgnoreCase("message"))
						strRes = attValue;

					if (strRes.equalsIgnoreCase("error"))
						strErrorMessage = tag.getValue("desc");
					else if (strRes.equals("SUCCESS"))
						strSuccessMessage = tag.getValue("desc");

					tableData.put(attName, attValue);
				}
				totalList.add(i, tableData);
				i++;
			} else if (name.equals("item")) {

				tableDriveDetails = new Hashtable<String, String>();

				int len = tag.getLength();
				for (int i = 0; i < len; i++) {
					String attName = tag.getLocalName(i);
					String attValue = tag.getValue(attName);
					tableDriveDetails.put(attName, attValue);
				}

				// Items are kept only when no context is set; with a context they are read and
				// then dropped.
				if (myCon == null) {
					totalList.add(i, tableDriveDetails);
				}

				i++;
			}
		}
		// falls through
		case 9: {
			// Here only an attribute named res sets strRes, and both "error" and "FAIL" count as
			// failure, ignoring case.
			if (name.equals("share")) {

				int len = tag.getLength();
				for (int i = 0; i < len; i++) {

					String attName = tag.getLocalName(i);
					String attValue = tag.getValue(attName);
					if (strRes.equals("") && attName.equalsIgnoreCase("res"))
						strRes = attValue;

					if (strRes.equalsIgnoreCase("error")
							|| strRes.equalsIgnoreCase("FAIL"))
						strErrorMessage = tag.getValue("desc");
					else if (strRes.equals("SUCCESS"))
						strSuccessMessage = tag.getValue("desc");

					tableData.put(attName, attValue);
				}
				totalList.add(i, tableData);
				i++;
			} else if (name.equals("filehref")) {
				// Each filehref adds its name and href attributes to strLinkBuffer in attribute
				// order. For example, name "a.txt" followed by href "h" appends
				// "a.txt:<br>h<br><br><br>".
				int len = tag.getLength();
				for (int i = 0; i < len; i++) {

					String attName = tag.getLocalName(i);
					String attValue = tag.getValue(attName);
					if (attName.equalsIgnoreCase("name"))
						strLinkBuffer.append(attValue + ":<br>");
					else if (attName.equalsIgnoreCase("href"))
						strLinkBuffer.append(attValue + "<br><br><br>");

				}
			}
		}
			break;
		case 10: {
			if (name.equals("item")) {
				// Attributes the item does not have stay as empty strings.
				String filename = "", filepath = "", destinationpath = "", size = "", fornt = "", datetaken = "", isbackupall = "", checksum = "", username = "", isautoupload = "";
				int len = tag.getLength();

				for (int iAtt = 0; iAtt < len; iAtt++) {
					String attName = tag.getLocalName(iAtt);
					String attValue = tag.getValue(attName);
					if (attName.equalsIgnoreCase("filename")) {
						filename = attValue;
					} else if (attName.equalsIgnoreCase("filepath")) {
						filepath = attValue;
					} else if (attName.equalsIgnoreCase("destinationpath")) {
						destinationpath = attValue;
					} else if (attName.equalsIgnoreCase("size")) {
						size = attValue;
					} else if (attName.equalsIgnoreCase("fornt")) {
						fornt = attValue;
					} else if (attName.equalsIgnoreCase("datetaken")) {
						datetaken = attValue;
					} else if (attName.equalsIgnoreCase("isbackupall")) {
						isbackupall = attValue;
					} else if (attName.equalsIgnoreCase("checksum")) {
						checksum = attValue;
					} else if (attName.equalsIgnoreCase("username")) {
						username = attValue;
					} else if (attName.equalsIgnoreCase("isautoupload")) {
						isautoupload = attValue;
					}
				}
				// The list is positional: name, source path, destination, fornt, size, a fixed
				// "0", date taken, backup-all flag, type flag, checksum, user name and auto-upload
				// flag.
				String filetype = Utility.getMimeTypeFromExtension(filename);
				ArrayList<String> runValues = new ArrayList<String>();
				runValues.add(filename);
				runValues.add(filepath);
				runValues.add(destinationpath);
				runValues.add(fornt);
				runValues.add(size);
				runValues.add("0");
				runValues.add(datetaken);
				runValues.add(isbackupall);

				// The type flag is "0" when the MIME type derived from the extension contains
				// "image", and "1" for anything else, such as a video.
				if (filetype.indexOf("image") != -1) {
					runValues.add("0");
				} else {
					runValues.add("1");
				}

				runValues.add(checksum);
				runValues.add(username);
				runValues.add(isautoupload);
				// Rows are added only while UtilityBackupAll.getPhotoStatus() returns false.
				if (!UtilityBackupAll.getPhotoStatus()) {
					UtilityBackupAll.insertDataToUploadTable_loader(runValues,
							myCon);
				}
				// This break leaves the whole switch, so a type 10 item is not also handled by the
				// checksum code below.
				break;
			}
		}
		// other elements fall through to the checksum list handling
		case 24: {

			if (name.equals("tree")) {
				// Each tree starts a fresh HashMapEntitiy, dropping whatever an earlier tree
				// collected; getHashMapEntity returns the latest one.
				oHashMapEntitiy = new HashMapEntitiy();

				int len = tag.getLength();
				for (int i = 0; i < len; i++) {
					String attName = tag.getLocalName(i);
					String attValue = tag.getValue(attName);

					if (strRes.equals("") && attName.equalsIgnoreCase("message"))
						strRes = attValue;

					if (strRes.equalsIgnoreCase("error"))
						strErrorMessage = tag.getValue("desc");

					else if (strRes.equals("SUCCESS"))
						strSuccessMessage = tag.getValue("desc");
				}

			} else if (name.equals("item")) {

				String restype = "", fileChecksum = "", path = "", filename = "", size = "";
				ArrayList<String> md5ChecklistForCommonPath = null;
				int len = tag.getLength();
				for (int i = 0; i < len; i++) {
					String attName = tag.getLocalName(i);
					String attValue = tag.getValue(attName);
					if (attName.equals("restype"))
						restype = attValue;
					else if (attName.equals("chk"))
						fileChecksum = attValue;
					else if (attName.equals("path"))
						path = attValue;
					else if (attName.equals("resname"))
						filename = attValue;
					else if (attName.equals("size"))
						size = attValue;
				}

				// Items with restype "0", which the table writers treat as folders, and items
				// whose chk is "NA" in any case are not indexed.
				if (!restype.equals("0")
						&& !fileChecksum.equalsIgnoreCase("NA")) {
					// For example, path "/Photos/" and resname "A.jpg" give fullPath
					// "/photos/a.jpg" and CommonSubPath "/photos" after lowercasing. Path "/"
					// gives "/a.jpg" and "/".
					String fullPath = path.endsWith("/") ? path + filename
							: path + "/" + filename;
					// the folder path without its trailing '/' unless it is
					// the root
					String CommonSubPath = !path.equals("/") ? path.substring(
							0, path.length() - 1) : path;
					fullPath = fullPath.toLowerCase();
					CommonSubPath = CommonSubPath.toLowerCase();

					// Keys are stored lowercased, so lookups into this entity need lowercase
					// paths.
					oHashMapEntitiy.addtomd5CheckBackupALL(fileChecksum,
							fullPath);

					// Checksums are grouped per folder: the folder's existing list is extended, or
					// a new one is started with this checksum, and stored back. In both cases the
					// file's checksum and size are also recorded under its full path through
					// Utility.getFileSizeList.
					if (oHashMapEntitiy.conatainsCommonpath(CommonSubPath)) {
						md5ChecklistForCommonPath = oHashMapEntitiy
								.getMd5ChecklistForCommonPath(CommonSubPath);
						md5ChecklistForCommonPath.add(fileChecksum);
						oHashMapEntitiy.addToMd5ChecklistForCommonPath(
								CommonSubPath, md5ChecklistForCommonPath);
						oHashMapEntitiy.addBothChksumandActualSizeofImage(
								fullPath,
								Utility.getFileSizeList(fileChecksum, size));

					} else {
						md5ChecklistForCommonPath = new ArrayList<String>();
						md5ChecklistForCommonPath.add(fileChecksum);
						oHashMapEntitiy.addToMd5ChecklistForCommonPath(
								CommonSubPath, md5ChecklistForCommonPath);
						oHashMapEntitiy.addBothChksumandActualSizeofImage(
								fullPath,
								Utility.getFileSizeList(fileChecksum, size));
					}
				}
			}
		}
			break;
		case 15: {

			if (name.equals("item")) {

				// Each item becomes its own map, pairing the question attribute's value with the
				// answer attribute's value, and is appended at index i.
				tableDriveDetails = new Hashtable<String, String>();
				String question = "", answer = "";

				int len = tag.getLength();
				for (int i = 0; i < len; i++) {
					String attName = tag.getLocalName(i);
					String attValue = tag.getValue(attName);
					if (attName.equalsIgnoreCase("question"))
						question = attValue;
					else if (attName.equalsIgnoreCase("answer"))
						answer = attValue;
					tableDriveDetails.put(question, answer);
				}
				totalList.add(i, tableDriveDetails);
				i++;
			}
		}
			break;
		case 16: {

			if (name.equals("tree")) {

				int len = tag.getLength();
				for (int i = 0; i < len; i++) {

					String attName = tag.getLocalName(i);
					String attValue = tag.getValue(attName);
					if (strRes.equals("") && attName.equalsIgnoreCase("message"))
						strRes = attValue;

					if (strRes.equalsIgnoreCase("error"))
						strErrorMessage = tag.getValue("desc");
					else if (strRes.equals("SUCCESS"))
						strSuccessMessage = tag.getValue("desc");

					tableData.put(attName, attValue);
				}
				totalList.add(i, tableData);
				i++;
			} else if (name.equals("item")) {

				// strRes is cleared for each item so that the item's own message attribute decides
				// the outcome. After parsing, strRes therefore describes the last item read.
				strRes = "";

				int len = tag.getLength();
				for (int i = 0; i < len; i++) {

					String attName = tag.getLocalName(i);
					String attValue = tag.getValue(attName);
					if (strRes.equals("") && attName.equalsIgnoreCase("message"))
						strRes = attValue;

					if (strRes.equalsIgnoreCase("FAIL"))
						strErrorMessage = tag.getValue("desc");
					else if (strRes.equals("SUCCESS"))
						strSuccessMessage = tag.getValue("desc");

					// Item attributes also go into the shared tableData, and that same map is
					// appended to totalList again.
					tableData.put(attName, attValue);
				}
				totalList.add(i, tableData);
				i++;
			}
		}
		// falls through
		case 17: {

			// Also reached by type 16 through fall-through. Here a "FAIL" outcome sets the error
			// text.
			if (name.equals("signup")) {

				int len = tag.getLength();
				for (int i = 0; i < len; i++) {

					String attName = tag.getLocalName(i);
					String attValue = tag.getValue(attName);
					if (strRes.equals(""))
						if (attName.equals("res"))
							strRes = attValue;
						else
							strRes = attValue;
					if (strRes.equals("FAIL"))
						strErrorMessage = tag.getValue("desc");

					tableData.put(attName, attValue);
				}
				totalList.add(i, tableData);
				i++;
			} else if (name.equals("item")) {

				tableDriveDetails = new Hashtable<String, String>();

				int len = tag.getLength();
				for (int i = 0; i < len; i++) {
					String attName = tag.getLocalName(i);
					String attValue = tag.getValue(attName);
					tableDriveDetails.put(attName, attValue);
				}

				totalList.add(i, tableDriveDetails);
				i++;
			}
		}
			break;
		case 18: {
			// Change Password

			if (name.equals("changepassword")) {

				int len = tag.getLength();
				for (int i = 0; i < len; i++) {
					String attName = tag.getLocalName(i);
					String attValue = tag.getValue(attName);
					if (strRes.equals(""))
						if (attName.equals("res"))
							strRes = attValue;
						else
							strRes = attValue;
					if (strRes.equals("FAIL"))
						strErrorMessage = tag.getValue("desc");
					else if (strRes.equals("SUCCESS"))
						strSuccessMessage = tag.getValue("desc");

					tableData.put(attName, attValue);
				}
				totalList.add(i, tableData);
				i++;
			}
		}
			break;
		case 19: {

			if (name.equals("tree")) {

				int len = tag.getLength();

				for (int i = 0; i < len; i++) {

					String attName = tag.getLocalName(i);
					String attValue = tag.getValue(attName);

					// path and filecount are kept for getFilePath and getFilecount; if a response
					// repeats the attribute, the last value wins.
					if (attName.equalsIgnoreCase("path"))
						strPath = attValue;

					if (attName.equalsIgnoreCase("filecount"))
						strFileCount = attValue;

					if (strRes.equals("") && attName.equalsIgnoreCase("message"))
						strRes = attValue;

					if (strRes.equalsIgnoreCase("error"))
						strErrorMessage = tag.getValue("desc");
					else if (strRes.equals("SUCCESS"))
						strSuccessMessage = tag.getValue("desc");

					tableData.put(attName, attValue);
				}
				totalList.add(i, tableData);
				i++;
			}
		}
			break;

		case 20: {
			// Facebook Link
			if (name.equals("tree")) {

				int len = tag.getLength();
				for (int i = 0; i < len; i++) {

					String attName = tag.getLocalName(i);
					String attValue = tag.getValue(attName);
					if (strRes.equals("") && attName.equalsIgnoreCase("message"))
						strRes = attValue;

					if (attName.equalsIgnoreCase("api_type")
							&& attValue.equalsIgnoreCase("md5"))
						isApiTypeMd5 = true;

					if (strRes.equalsIgnoreCase("error"))
						strErrorMessage = tag.getValue("desc");
					else if (strRes.equals("SUCCESS")) {
						// These are read only after the outcome is SUCCESS; getValue gives null if
						// the root has no such attribute.
						strSuccessMessage = tag.getValue("desc");
						strFacebookid = tag.getValue("facebook_id");
						strFacebookName = tag.getValue("facebook_profile_name");
					}

					tableData.put(attName, attValue);
				}
				totalList.add(i, tableData);
				i++;
			} else if (name.equals("item")) {

				// Items in a type 20 response are merged into the shared tableData instead of a
				// new map, so same-named attributes from later items overwrite earlier ones.
				int len = tag.getLength();
				for (int i = 0; i < len; i++) {

					String attName = tag.getLocalName(i);
					String attValue = tag.getValue(attName);
					if (strRes.equals("") && attName.equalsIgnoreCase("message"))
						strRes = attValue;

					if (attName.equalsIgnoreCase("api_type")
							&& attValue.equalsIgnoreCase("md5"))
						isApiTypeMd5 = true;

					if (strRes.equalsIgnoreCase("error"))
						strErrorMessage = tag.getValue("desc");
					else if (strRes.equals("SUCCESS"))
						strSuccessMessage = tag.getValue("desc");

					tableData.put(attName, attValue);
				}
				totalList.add(i, tableData);
				i++;
			}
		}
			break;

		case 21: {
			// Account Configure

			if (name.equals("accountconfigure")) {
				int len = tag.getLength();
				for (int i = 0; i < len; i++) {
					String attName = tag.getLocalName(i);
					String attValue = tag.getValue(attName);
					if (strRes.equals(""))
						if (attName.equals("res"))
							strRes = attValue;
						else
							strRes = attValue;
					// Both "ERROR" and "FAIL" set the error text; a success outcome leaves
					// strSuccessMessage unchanged.
					if (strRes.equals("ERROR"))
						strErrorMessage = tag.getValue("desc");
					else if (strRes.equals("FAIL"))
						strErrorMessage = tag.getValue("desc");

					tableData.put(attName, attValue);
				}
				totalList.add(i, tableData);
				i++;
			}
		}
			break;
		case 22: {
			if (name.equals("accountinfo")) {
				int len = tag.getLength();
				for (int i = 0; i < len; i++) {
					String attName = tag.getLocalName(i);
					String attValue = tag.getValue(attName);
					if (strRes.equals(""))
						if (attName.equals("res"))
							strRes = attValue;
						else
							strRes = attValue;
					if (strRes.equals("ERROR"))
						strErrorMessage = tag.getValue("desc");
					else if (strRes.equals("FAIL"))
						strErrorMessage = tag.getValue("desc");

					tableData.put(attName, attValue);
				}
				totalList.add(i, tableData);
				i++;
			}
		}
			break;

		case 23: {
			if (name.equals("syncaccountcheck")) {
				int len = tag.getLength();
				for (int i = 0; i < len; i++) {
					String attName = tag.getLocalName(i);
					String attValue = tag.getValue(attName);
					if (strRes.equals(""))
						if (attName.equals("res"))
							strRes = attValue;
						else
							strRes = attValue;

					// A SUCCESS outcome stores desc in strDesc, which getDescription returns, not
					// in strSuccessMessage.
					if (strRes.equals("SUCCESS"))
						strDesc = tag.getValue("desc");
					else if (strRes.equals("ERROR"))
						strErrorMessage = tag.getValue("desc");
					else if (strRes.equals("FAIL"))
						strErrorMessage = tag.getValue("desc");

					tableData.put(attName, attValue);
				}
				totalList.add(i, tableData);
				i++;
			}
		}
			break;

		case 25: {

			if (name.equals("tree")) {
				// The tree's path attribute becomes Commonpath, the folder of every item that
				// follows, because these items carry no path of their own.
				oHashMapEntitiy = new HashMapEntitiy();

				int len = tag.getLength();
				for (int i = 0; i < len; i++) {
					String attName = tag.getLocalName(i);
					String attValue = tag.getValue(attName);

					if (attName.equalsIgnoreCase("path"))
						Commonpath = attValue;

					if (strRes.equals("") && attName.equalsIgnoreCase("message"))
						strRes = attValue;

					if (strRes.equalsIgnoreCase("error"))
						strErrorMessage = tag.getValue("desc");

					else if (strRes.equals("SUCCESS"))
						strSuccessMessage = tag.getValue("desc");
				}

			} else if (name.equals("item")) {

				String restype = "", filename = "", size = "", fileChecksum = "";
				ArrayList<String> md5ChecklistForCommonPath = null;
				int len = tag.getLength();
				for (int i = 0; i < len; i++) {
					String attName = tag.getLocalName(i);
					String attValue = tag.getValue(attName);
					if (attName.equals("restype"))
						restype = attValue;
					else if (attName.equals("chk"))
						fileChecksum = attValue;
					else if (attName.equals("resname"))
						filename = attValue;
					else if (attName.equals("size"))
						size = attValue;
				}

				if (!restype.equals("0")
						&& !fileChecksum.equalsIgnoreCase("NA")) {
					String CommonSubPath;
					if (!Commonpath.equals("/"))
						// if common path contains last '/' and it is not the
						// root ('/') then the last '/' is removed before
						// adding the filename.
						CommonSubPath = Commonpath.substring(0,
								Commonpath.length() - 1);
					else
						CommonSubPath = Commonpath;

					// For example, Commonpath "/DCIM/Camera/" with resname "IMG.jpg" gives
					// CommonSubPath "/dcim/camera" and fullPath "/dcim/camera/img.jpg". The root
					// "/" gives "/img.jpg".
					String fullPath;
					if (CommonSubPath.endsWith("/")) {
						fullPath = CommonSubPath + filename;
					} else {
						fullPath = CommonSubPath + "/" + filename;
					}

					CommonSubPath = CommonSubPath.toLowerCase();
					fullPath = fullPath.toLowerCase();

					// The folder grouping is the same as in the type 24 branch above.
					oHashMapEntitiy.addtomd5CheckBackupALL(fileChecksum,
							fullPath);

					if (oHashMapEntitiy.conatainsCommonpath(CommonSubPath)) {
						md5ChecklistForCommonPath = oHashMapEntitiy
								.getMd5ChecklistForCommonPath(CommonSubPath);
						md5ChecklistForCommonPath.add(fileChecksum);
						oHashMapEntitiy.addToMd5ChecklistForCommonPath(
								CommonSubPath, md5ChecklistForCommonPath);
						oHashMapEntitiy.addBothChksumandActualSizeofImage(
								fullPath,
								Utility.getFileSizeList(fileChecksum, size));

					} else {
						md5ChecklistForCommonPath = new ArrayList<String>();
						md5ChecklistForCommonPath.add(fileChecksum);
						oHashMapEntitiy.addToMd5ChecklistForCommonPath(
								CommonSubPath, md5ChecklistForCommonPath);
						oHashMapEntitiy.addBothChksumandActualSizeofImage(
								fullPath,
								Utility.getFileSizeList(fileChecksum, size));
					}
				}
			}
		}
			break;
		case 26: {

			// Only the outcome is read from the tree; this type builds no HashMapEntitiy.
			if (name.equals("tree")) {

				int len = tag.getLength();
				for (int i = 0; i < len; i++) {
					String attName = tag.getLocalName(i);
					String attValue = tag.getValue(attName);

					if (strRes.equals("") && attName.equalsIgnoreCase("message"))
						strRes = attValue;

					if (strRes.equalsIgnoreCase("error"))
						strErrorMessage = tag.getValue("desc");

					else if (strRes.equals("SUCCESS"))
						strSuccessMessage = tag.getValue("desc");
				}

			} else if (name.equals("item")) {

				// size defaults to "0" when the item has no size attribute.
				String restype = "", filename = "", size = "0", filePath = "", fileChecksum = "";

				int len = tag.getLength();
				for (int i = 0; i < len; i++) {
					String attName = tag.getLocalName(i);
					String attValue = tag.getValue(attName);
					if (attName.equals("restype"))
						restype = attValue;
					else if (attName.equals("path"))
						filePath = attValue;
					else if (attName.equals("resname"))
						filename = attValue;
					else if (attName.equals("size"))
						size = attValue;
					else if (attName.equals("chk"))
						fileChecksum = attValue;
				}

				// Only restype "1" items are recorded. For example, path "/Music" and resname
				// "A.mp3" become the key "/music/a.mp3", mapped to the size string, and a second
				// item with the same lowercased path replaces the first.
				if (restype.equals("1")) {
					if (filePath.endsWith("/")) {
						filePath = filePath + filename;
					} else {
						filePath = filePath + "/" + filename;
					}

					filePath = filePath.toLowerCase();
					allFilesInAccount.put(filePath, size);
					// Checksums and sizes go into one set of strings, so membership alone does not
					// tell which kind a value was.
					if (allFilesInAccountCompressedSize.contains(size)
							&& allFilesInAccountCompressedSize
									.contains(fileChecksum)) {
						allFilesInAccountCompressedSize.add(fileChecksum);
						allFilesInAccountCompressedSize.add(size);

					} else {
						allFilesInAccountCompressedSize.add(fileChecksum);
						allFilesInAccountCompressedSize.add(size);
					}

				}
			}

		}
			break;
		}

	}

	/**
	 * Null unless parseDocument(InputStream) ran; keys are lowercased full paths.
	 */
	public HashMap<String, String> getAllFilesDetails() {
		return allFilesInAccount;
	}

	/**
	 * Builds a 17-value row in the positional order that insertDataToFavInfo1 maps to columns,
	 * then inserts it. It is called for each type 8 item when strOptType is "fav".
	 */
	private void addDataToFavDB(Hashtable<String, String> tableDriveDetails) {

		ArrayList<String> runValues = new ArrayList<String>();

		String strVer = tableDriveDetails.get("ver");
		String strThumb = tableDriveDetails.get("thumb");
		String strResname = tableDriveDetails.get("resname");
		String strShortCut = tableDriveDetails.get("attrib_star");
		String lmd = tableDriveDetails.get("lmd");
		String size = tableDriveDetails.get("size");
		String restype = tableDriveDetails.get("restype");
		String strBackPath = tableDriveDetails.get("path");
		String datetaken = tableDriveDetails.get("save_time");
		String capturedate = tableDriveDetails.get("capture_date");
		String isDevice = "0";

		// A missing save_time or capture_date is stored as "0".
		if (datetaken == null)
			datetaken = "0";

		if (capturedate == null)
			capturedate = "0";

		// A file (restype "1") with thumb "n" still gets "Y" when its extension is one of the
		// listed image types, compared ignoring case. For example, "photo.heic" becomes "Y".
		if (restype.equals("1") && strThumb.equalsIgnoreCase("n")) {
			String filetype = Utility.getExtensionFromFileName(strResname);
			if (filetype.equalsIgnoreCase("jpg")
					|| filetype.equalsIgnoreCase("tif")
					|| filetype.equalsIgnoreCase("ai")
					|| filetype.equalsIgnoreCase("jpeg")
					|| filetype.equalsIgnoreCase("bmp")
					|| filetype.equalsIgnoreCase("gif")
					|| filetype.equalsIgnoreCase("png")
					|| filetype.equalsIgnoreCase("tiff")
					|| filetype.equalsIgnoreCase("jfif")
					|| filetype.equalsIgnoreCase("HEIC")
					|| filetype.equalsIgnoreCase("HEIF")
					|| filetype.equalsIgnoreCase("AVCI")
					|| filetype.equalsIgnoreCase("NEF")) {
				strThumb = "Y";
			}
		}

		// The folder loses its last character unless it is the root: "/Docs/" becomes "/Docs", and
		// an empty path is treated as "/".
		if (strBackPath.equals("")) {
			strBackPath = "/";
		}
		if (!strBackPath.equals("/")) {
			strBackPath = strBackPath.substring(0, strBackPath.length() - 1);
		}
		String deviceType = "folder";
		String isCurrentDevice = "0";
		String deviceReferencePath = "noname";
		// Only folders are compared with the device list. A folder whose name contains a known
		// device identifier is marked as a device, and as the current device when the name also
		// contains this device's ID.
		if (restype.equals("0")) {
			if (phoneData != null) {
				boolean _isPhone = Utility.isPhone(strResname, phoneData);
				if (_isPhone) {
					isDevice = "1";
					deviceType = Utility.getPhoneType(strResname, phoneData);
					deviceReferencePath = Utility.getPhoneReference(strResname,
							phoneData);
					if (strResname.indexOf(strDeviceID) != -1) {
						isCurrentDevice = "1";
					}
				} else {
					isDevice = "0";
					deviceType = "folder";
				}
			} else {
				deviceType = "folder";
			}
		} else {
			deviceType = "file";
		}
		runValues.add(0, strResname);
		runValues.add(1, restype);
		runValues.add(2, size);
		runValues.add(3, strBackPath);
		runValues.add(4, strVer);
		runValues.add(5, lmd);
		// Index 6 is the current date in yyyy-MM-dd form, and index 12 stores the resource name
		// again for the devicename column.
		runValues.add(6, Utility.now("yyyy-MM-dd"));
		runValues.add(7, strShortCut);
		runValues.add(8, strThumb);
		runValues.add(9, isDevice);
		runValues.add(10, isCurrentDevice);
		runValues.add(11, deviceType);
		runValues.add(12, strResname);
		runValues.add(13, deviceReferencePath);
		runValues.add(14, strSyncThumb);
		runValues.add(15, datetaken);
		runValues.add(16, capturedate);

		insertDataToFavInfo1(runValues, myCon);

	}

	/**
	 * Builds the same row as the favourite one but without issyncthumb, so 16 values. It is
	 * written only for resources other than the four backup XML files.
	 */
	private void addDataToSearchDB(Hashtable<String, String> tableDriveDetails) {

		ArrayList<String> runValues = new ArrayList<String>();
		String strThumb = tableDriveDetails.get("thumb");
		String strResname = tableDriveDetails.get("resname");
		String strBackPath = tableDriveDetails.get("path");
		String lmd = tableDriveDetails.get("lmd");
		String size = tableDriveDetails.get("size");
		String restype = tableDriveDetails.get("restype");
		String strVer = tableDriveDetails.get("ver");
		String strShortCut = tableDriveDetails.get("attrib_star");
		String datetaken = tableDriveDetails.get("save_time");
		String capturedate = tableDriveDetails.get("capture_date");

		// Calling equalsIgnoreCase on the literal means a missing thumb attribute does not throw
		// here; such a thumb later becomes "N".
		if (restype.equals("1") && "n".equalsIgnoreCase(strThumb)) {
			String filetype = Utility.getExtensionFromFileName(strResname);
			if (filetype.equalsIgnoreCase("jpg")
					|| filetype.equalsIgnoreCase("tif")
					|| filetype.equalsIgnoreCase("ai")
					|| filetype.equalsIgnoreCase("jpeg")
					|| filetype.equalsIgnoreCase("bmp")
					|| filetype.equalsIgnoreCase("gif")
					|| filetype.equalsIgnoreCase("png")
					|| filetype.equalsIgnoreCase("tiff")
					|| filetype.equalsIgnoreCase("jfif")
					|| filetype.equalsIgnoreCase("HEIC")
					|| filetype.equalsIgnoreCase("HEIF")
					|| filetype.equalsIgnoreCase("AVCI")
					|| filetype.equalsIgnoreCase("NEF")) {
				strThumb = "Y";
			}
		}
		// path must be present and non-empty: "/Docs/" becomes "/Docs", and "/" stays as it is.
		if (!strBackPath.equals("/")) {
			strBackPath = strBackPath.substring(0, strBackPath.length() - 1);
		}
		String deviceType = "folder";
		String isCurrentDevice = "0";
		String isDevice = "0";
		String deviceReferencePath = "noname";
		// Device detection only applies to folders directly under the root.
		if (strBackPath.equals("/") && phoneData != null) {

			if (restype.equals("0")) {
				boolean _isPhone = Utility.isPhone(strResname, phoneData);
				if (_isPhone) {
					isDevice = "1";
					deviceType = Utility.getPhoneType(strResname, phoneData);
					deviceReferencePath = Utility.getPhoneReference(strResname,
							phoneData);
					if (strResname.indexOf(strDeviceID) != -1) {
						isCurrentDevice = "1";
					}
				} else {
					deviceType = "folder";
				}
			}
		}
		if (strThumb == null) {
			strThumb = "N";
		}
		runValues.add(0, strResname);
		runValues.add(1, restype);
		runValues.add(2, size);
		runValues.add(3, strBackPath);
		runValues.add(4, strVer);
		runValues.add(5, lmd);
		runValues.add(6, Utility.now("yyyy-MM-dd"));
		runValues.add(7, strShortCut);
		runValues.add(8, strThumb);
		runValues.add(9, isDevice);
		runValues.add(10, isCurrentDevice);
		runValues.add(11, deviceType);
		runValues.add(12, strResname);
		runValues.add(13, deviceReferencePath);
		runValues.add(14, datetaken);
		runValues.add(15, capturedate);

		// contacts.xml, events.xml, calllogs.xml and sms.xml are kept out of search results.
		if (!(strResname.equals("contacts.xml")
				|| strResname.equals("events.xml")
				|| strResname.equals("calllogs.xml") || strResname
					.equals("sms.xml"))) {
			insertDataToSearchInfo1(runValues, myCon);
		}
	}

	/**
	 * Folder of the listing being parsed, set by a constructor or a parseDocument call.
	 * addDataToFileDB stores it as each row's reference folder and compares it with "/" for device
	 * detection.
	 */
	String filePath;

	/**
	 * Counts restore items taken up while the restore was not stopped, including ones already on
	 * the device.
	 */
	private int totalFileCount;
	/**
	 * Counts the items that were found already on the device, either in MediaStore or as a local
	 * file of the same size.
	 */
	private int totalFileCountAlreadyDownloaded;

	/**
	 * myCon is the context for database and MediaStore work, and setting it takes type 8 and 14
	 * items off totalList. prefsCon is only used to save the device list when myCon is null.
	 */
	Context myCon;
	Context prefsCon;

	/**
	 * Queues one restore item in the download table unless it is already on the device or already
	 * queued. Items whose path or name has a ".." segment are skipped before any counting.
	 */
	private void addDataToDownloadDB(Hashtable<String, String> tableDriveDetails) {
		if (!isWithinDownloadRoot(tableDriveDetails.get("path"),
				tableDriveDetails.get("resname"))) {
			return;
		}
		// RestoreTask.stopped is read per item, so once it is set the remaining items are skipped
		// and not counted.
		if (!app.backup.RestoreTask.stopped) {
			totalFileCount++;

			ArrayList<String> runValues = new ArrayList<String>();

			String fileName = tableDriveDetails.get("resname");
			String filePath = tableDriveDetails.get("path");
			String strVer = tableDriveDetails.get("ver");
			// The size attribute is the value compared with local and MediaStore file sizes.
			String checkSum_Android = tableDriveDetails.get("size");
			String checksum = "";
			if (tableDriveDetails.containsKey("chk"))
				checksum = tableDriveDetails.get("chk");
			else
				checksum = "";
			// A trailing '/' is removed. For example, "/Photos/" becomes "/Photos", the
			// destination becomes Utility.getRootDownloadPath(myCon) followed by "/Photos", and
			// the source becomes "/Photos/IMG.jpg".
			if (filePath.endsWith("/")) {
				filePath = filePath.substring(0, filePath.lastIndexOf("/"));
			}
			String downloadDestFilepath = Utility.getRootDownloadPath(myCon)
					+ filePath;

			String mimeType = Utility.getMimeTypeFromExtension(fileName);

			boolean fileExist = false;

			String filetype = "image";
			String filenameForSave = fileName;

			// images without a checksum are matched by their size as well
			if (mimeType != null && mimeType.contains("image")
					&& Utility.isAccountCreatedNewely(myCon)) {
				// Both size arguments passed to isPhotoExistInMedia are then equal.
				if (checksum.equals("") || checksum.equalsIgnoreCase("NA")) {
					checksum = checkSum_Android;
				}
			}

			String source = filePath;
			if (source.endsWith("/")) {
				source = source + fileName;
			} else {
				source = source + "/" + fileName;
			}

			// The four backup XML files first remove any earlier download entry for the same path
			// and get their own file types. They are never compared with local files.
			if (fileName.equals("contacts.xml")) {
				Utility.removeFileFromDownload(myCon,
						filePath + File.separator + "contacts.xml");
				filetype = "contact";
				filenameForSave = fileName;
			} else if (fileName.equals("events.xml")) {
				Utility.removeFileFromDownload(
						myCon,
						filePath + File.separator
								+ "events.xml");
				filetype = "events";
				filenameForSave = fileName;
			} else if (fileName.equals("sms.xml")) {
				Utility.removeFileFromDownload(myCon, filePath + File.separator
						+ "sms.xml");
				filetype = "sms";
				filenameForSave = fileName;
			} else if (fileName.equals("calllogs.xml")) {
				Utility.removeFileFromDownload(myCon, filePath + File.separator
						+ "calllogs.xml");
				filetype = "calllog";
				filenameForSave = fileName;
			} else if (mimeType == null) {
				filetype = "other";
			} else if (mimeType.contains("image")) {
				// Images are looked up in MediaStore by name and size. For a new account, the
				// checksum is passed as well and compared as a second size when it parses as a
				// number.
				if (Utility.isAccountCreatedNewely(myCon)) {
					fileExist = isPhotoExistInMedia(fileName, checkSum_Android,
							checksum);
				} else {
					fileExist = isPhotoExistInMedia(fileName, checkSum_Android);
				}
				if (fileExist) {
					totalFileCountAlreadyDownloaded++;
				}
			} else if (mimeType.contains("video")) {
				fileExist = isVideoExistInMedia(fileName, checkSum_Android);
				if (fileExist) {
					totalFileCountAlreadyDownloaded++;
				}
				filetype = "video";
			} else if (mimeType.contains("audio")) {
				fileExist = isMusicFileExistInMedia(fileName, checkSum_Android);
				if (fileExist) {
					totalFileCountAlreadyDownloaded++;
				}
				// Audio is stored with the file type "other", the same as unknown files.
				filetype = "other";
			} else {

				// For other files, the local folder is probed: first the plain name, then the
				// names that getFileNameForDownloadIncrementalCheck returns for 1, 2 and so on.
				// Probing stops at a free name, which becomes the save name, or at a file whose
				// size matches, which counts as already downloaded.
				int autoincrementValue = 1;
				File file = new File(downloadDestFilepath + File.separator
						+ filenameForSave);
				filenameForSave = fileName;

				while (file.exists()) {
					String sdcardFileSize = Utility.getFileSize(downloadDestFilepath
							+ File.separator + filenameForSave);
					if (sdcardFileSize.equalsIgnoreCase(checkSum_Android)) {
						fileExist = true;
						totalFileCountAlreadyDownloaded++;
						filetype = "other";
						break;
					} else {
						filenameForSave = Utility
								.getFileNameForDownloadIncrementalCheck(
										filenameForSave, autoincrementValue);
					}
					autoincrementValue++;
					file = new File(downloadDestFilepath + File.separator
							+ filenameForSave);
				}

				filetype = "other";
			}

			// Row positions are: name, folder, version, status "new", source path, file type, sync
			// flag and save name.
			if (!fileExist) {

				runValues.add(0, fileName);
				runValues.add(1, filePath);
				runValues.add(2, strVer);
				runValues.add(3, "new");
				runValues.add(4, source);
				runValues.add(5, filetype);
				if (isFromSync) {
					runValues.add(6, "1");
				} else {
					runValues.add(6, "0");
				}
				runValues.add(7, filenameForSave);
				boolean isFileExistInDownladTable;
				// The duplicate check passes "1" or "0" to match isFromSync, so the same file can
				// be queued once for sync and once otherwise.
				if (isFromSync) {
					isFileExistInDownladTable = checkDownloadFileExists(myCon,
							source, strVer, "1");
				} else {
					isFileExistInDownladTable = checkDownloadFileExists(myCon,
							source, strVer, "0");
				}
				checkStatusForPath(myCon, source);

				// Under a source path containing "/Contacts", only contacts.xml is queued; files
				// anywhere else are queued regardless of name.
				if (!isFileExistInDownladTable) {

					if (fileName.equals("contacts.xml")
							&& source.indexOf("/Contacts") != -1) {
						Utility.insertDataToDownldTable(runValues, myCon,
								downloadDestFilepath);
					} else if ((source.indexOf("/Contacts") == -1)
							|| fileName.equals("contacts.xml")) {
						Utility.insertDataToDownldTable(runValues, myCon,
								downloadDestFilepath);
					}
				}
			}
		}

	}

	/**
	 * Queues a shared-restore item. Every item is checked against the local folder by size,
	 * without a MediaStore lookup, and the sync column is always "1". A contacts.xml under
	 * /Contacts goes through the batched insertDataToDownloadTable instead of Utility.
	 */
	private void addDataToDownloadDB_share(
			Hashtable<String, String> tableDriveDetails) {
		if (!isWithinDownloadRoot(tableDriveDetails.get("path"),
				tableDriveDetails.get("resname"))) {
			return;
		}
		if (!app.backup.RestoreTask.stopped) {
			totalFileCount++;

			ArrayList<String> runValues = new ArrayList<String>();

			String fileName = tableDriveDetails.get("resname");
			String filePath = tableDriveDetails.get("path");
			String strVer = tableDriveDetails.get("ver");
			String checkSum_Android = tableDriveDetails.get("size");
			String restype = tableDriveDetails.get("restype");
			if (filePath.endsWith("/")) {
				filePath = filePath.substring(0, filePath.lastIndexOf("/"));
			}
			String downloadDestFilepath = Utility.getRootDownloadPath(myCon)
					+ filePath;
			boolean fileExist = false;
			// If "a.txt" exists with a different size, the loop tries the names returned for 1, 2
			// and so on until one is free or matches in size.
			int autoincrementValue = 1;
			String filenameForSave = fileName;
			File file = new File(downloadDestFilepath + File.separator
					+ filenameForSave);
			while (file.exists()) {
				String sdcardFileSize = Utility.getFileSize(downloadDestFilepath
						+ File.separator + filenameForSave);
				if (sdcardFileSize.equalsIgnoreCase(checkSum_Android)) {
					fileExist = true;
					totalFileCountAlreadyDownloaded++;
					break;
				} else {
					filenameForSave = Utility
							.getFileNameForDownloadIncrementalCheck(
									filenameForSave, autoincrementValue);
				}
				autoincrementValue++;
				file = new File(downloadDestFilepath + File.separator
						+ filenameForSave);
			}
			if (!fileExist) {
				String source = filePath;
				if (source.endsWith("/")) {
					source = source + fileName;
				} else {
					source = source + "/" + fileName;
				}
				String filetype;
				if (fileName.equals("contacts.xml")) {
					filetype = "contact";
				} else if (fileName.equals("events.xml")) {
					filetype = "events";
				} else if (fileName.equals("sms.xml")) {
					filetype = "sms";
				} else if (fileName.equals("calllogs.xml")) {
					filetype = "calllog";
				} else {

					filetype = "other";
				}

				runValues.add(0, fileName);
				runValues.add(1, filePath);
				runValues.add(2, strVer);
				runValues.add(3, "new");
				runValues.add(4, source);
				runValues.add(5, filetype);
				runValues.add(6, "1");
				runValues.add(7, filenameForSave);

				boolean isFileExistInDownladTable = checkDownloadFileExists(
						myCon, source, strVer, "0");

				checkStatusForPath(myCon, source);

				if (!isFileExistInDownladTable) {
					if (fileName.equals("contacts.xml")
							&& source.indexOf("/Contacts") != -1) {

						insertDataToDownloadTable(downloadDestFilepath,
								runValues);
						return;
					} else if ((source.indexOf("/Contacts") == -1)
							|| fileName.equals("contacts.xml")) {

						Utility.insertDataToDownldTable_share(runValues, myCon,
								downloadDestFilepath);
					}

				}
			}
		}

	}

	/**
	 * Returns false when any non-null part has a segment that is exactly "..", splitting on both
	 * '/' and '\\'. For example, "a/../b" fails, while "a..b" and "..." pass. Null parts are
	 * ignored, so a missing path or name passes.
	 */
	private static boolean isWithinDownloadRoot(String... parts) {
		for (String part : parts) {
			if (part == null)
				continue;
			for (String segment : part.split("[/\\\\]")) {
				if (segment.equals(".."))
					return false;
			}
		}
		return true;
	}

	/**
	 * Returns the status that downloadInfo holds for path, or null when the lookup throws.
	 * downloadInfo is created from the given context on first use.
	 */
	public String checkStatusForPath(Context context, String path) {
		if (downloadInfo == null)
			downloadInfo = new DbDownloadInfo(context);
		String status = null;
		try {
			status = downloadInfo.getDownloadStatusForPath(path);
		} catch (Exception e) {
		}
		return status;
	}

	public boolean checkDownloadFileExists(Context context, String path,
			String version, String isFromSync) {
		if (downloadInfo == null)
			downloadInfo = new DbDownloadInfo(context);
		boolean isPresent = false;
		try {
			// The opt type "restoreshare" uses the share lookup, which does not take the
			// sync flag. Any lookup failure counts as not present.
			if (strOptType.equalsIgnoreCase("restoreshare"))
				isPresent = downloadInfo.isFilePresent_Share(path, version);
			else
				isPresent = downloadInfo
						.isFilePresent(path, version, isFromSync);
		} catch (Exception e) {
		}
		return isPresent;
	}

	boolean doesFileExistInLocation(String filePath2) {
		File file = new File(filePath2);
		return file.exists();
	}

	/**
	 * deviceData is a file name, a size and an optional second size. A missing size or one that
	 * does not parse as a long ends in the catch and returns false. The name must match the end of
	 * the DATA path: ("a.jpg", "2048") gives DATA LIKE '%/a.jpg' AND size = 2048. The name is
	 * quoted by sqlEscapeString, but '%' and '_' in it still act as LIKE wildcards.
	 */
	public boolean isPhotoExistInMedia(String... deviceData) {

		ContentResolver contentResolver;
		Cursor cursor = null;
		boolean isPhotoExist = false;
		try {
			contentResolver = myCon.getContentResolver();
			String[] columns = { MediaStore.Images.Media._ID,
					MediaStore.Images.Media.DATA };

			Uri queryUri = android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			String whereClause;

			// The second size is used only when a third value is given and it is neither empty nor
			// "NA" in any case.
			if (deviceData.length == 3
					&& !deviceData[2].equals("")
					&& !deviceData[2].equalsIgnoreCase("NA")) {
				whereClause = MediaStore.Images.ImageColumns.DATA
						+ " LIKE "
						+ DatabaseUtils.sqlEscapeString("%/" + deviceData[0])
						+ " AND (" + MediaStore.MediaColumns.SIZE + " = "
						+ Long.parseLong(deviceData[1]) + " OR "
						+ MediaStore.MediaColumns.SIZE + " = "
						+ Long.parseLong(deviceData[2]) + ")";
			} else {
				whereClause = MediaStore.Images.ImageColumns.DATA
						+ " LIKE "
						+ DatabaseUtils.sqlEscapeString("%/" + deviceData[0])
						+ " AND " + MediaStore.MediaColumns.SIZE + " = "
						+ Long.parseLong(deviceData[1]);
			}

			cursor = contentResolver.query(queryUri, columns, whereClause,
					null, null);
			if (cursor != null && cursor.getCount() > 0) {

				isPhotoExist = true;
			}
			return isPhotoExist;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}

	/**
	 * Matches videos the same way, by the end of the path and the exact size; a non-numeric size
	 * returns false.
	 */
	public boolean isVideoExistInMedia(String deviceName, String deviceSize) {

		ContentResolver contentResolver;
		Cursor cursor = null;
		boolean isVideoExist = false;
		try {
			contentResolver = myCon.getContentResolver();
			String[] columns = { MediaStore.Video.Media._ID,
					MediaStore.Video.Media.DATA };

			String whereClause = MediaStore.Video.VideoColumns.DATA
					+ " LIKE " + DatabaseUtils.sqlEscapeString("%/" + deviceName)
					+ " AND " + MediaStore.MediaColumns.SIZE + " = "
					+ Long.parseLong(deviceSize);

			Uri queryUri = android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

			cursor = contentResolver.query(queryUri, columns, whereClause,
					null, null);

			if (cursor != null && cursor.getCount() > 0) {

				isVideoExist = true;
			}
			return isVideoExist;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}

	/**
	 * Only NumberFormatException is caught, so other failures, such as a null myCon, reach the
	 * caller. The projection uses the Images column constants, which name the same _id and _data
	 * columns.
	 */
	public boolean isMusicFileExistInMedia(String name, String size) {

		ContentResolver contentResolver;
		Cursor cursor = null;
		boolean isMusicExist = false;
		try {

			String[] columns = { MediaStore.Images.Media._ID,
					MediaStore.Images.Media.DATA };
			String whereClause = MediaStore.Audio.AudioColumns.DATA
					+ " LIKE " + DatabaseUtils.sqlEscapeString("%/" + name)
					+ " AND " + MediaStore.MediaColumns.SIZE + " = "
					+ Long.parseLong(size);
			Uri queryUri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			String orderBy = "";
			contentResolver = myCon.getContentResolver();

			cursor = contentResolver.query(queryUri, columns, whereClause,
					null, orderBy);

			if (cursor != null && cursor.getCount() > 0) {

				isMusicExist = true;
			}
			return isMusicExist;
		} catch (NumberFormatException ex) {
			ex.printStackTrace();
			return false;
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}

	/**
	 * Writes a 17-value row for one file-listing item unless DbFileInfo already has an entry for
	 * this folder and name. The reference folder is the filePath field, not the item's own path
	 * attribute.
	 */
	public void addDataToFileDB(Hashtable<String, String> tableDriveDetails) {
		ArrayList<String> runValues = new ArrayList<String>();

		String strVer = tableDriveDetails.get("ver");
		String strThumb = tableDriveDetails.get("thumb");
		String strResname = tableDriveDetails.get("resname");
		String lmd = tableDriveDetails.get("lmd");
		String datetaken = tableDriveDetails.get("save_time");
		String capturedate = tableDriveDetails.get("capture_date");
		String isDevice = "0";
		if (capturedate == null) {
			capturedate = "0";
		} else if (capturedate.contains("ct")) {
			try {
				JSONObject jobj = new JSONObject(capturedate);
				capturedate = jobj.getString("ct");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		String size = tableDriveDetails.get("size");
		String restype = tableDriveDetails.get("restype");
		String strShortCut = tableDriveDetails.get("attrib_star");

		if (datetaken == null)
			datetaken = "0";

		if (capturedate == null)
			capturedate = "0";

		if (restype.equals("1") && strThumb.equalsIgnoreCase("n")) {
			String filetype = Utility.getExtensionFromFileName(strResname);
			if (filetype.equalsIgnoreCase("jpg")
					|| filetype.equalsIgnoreCase("tif")
					|| filetype.equalsIgnoreCase("ai")
					|| filetype.equalsIgnoreCase("jpeg")
					|| filetype.equalsIgnoreCase("bmp")
					|| filetype.equalsIgnoreCase("gif")
					|| filetype.equalsIgnoreCase("png")
					|| filetype.equalsIgnoreCase("tiff")
					|| filetype.equalsIgnoreCase("jfif")
					|| filetype.equalsIgnoreCase("HEIC")
					|| filetype.equalsIgnoreCase("HEIF")
					|| filetype.equalsIgnoreCase("AVCI")
					|| filetype.equalsIgnoreCase("NEF")) {
				strThumb = "Y";
			}
		}
		String deviceType = "folder";
		String isCurrentDevice = "0";
		String deviceName = "noname";

		// Device detection runs only for the root listing and only for folders.
		if (filePath.equals("/")) {
			if (phoneData != null) {
				if (restype.equals("0")) {
					boolean _isPhone = Utility.isPhone(strResname, phoneData);
					if (_isPhone) {
						isDevice = "1";
						deviceType = Utility.getPhoneType(strResname, phoneData);
						deviceName = Utility.getPhoneReference(strResname,
								phoneData);
						if (strResname.indexOf(strDeviceID) != -1) {
							isCurrentDevice = "1";
						}
					} else {
						isDevice = "0";
					}
				} else {
					isDevice = "0";
				}
			}
		}
		runValues.add(0, strResname);
		runValues.add(1, restype);
		runValues.add(2, size);
		runValues.add(3, filePath);
		runValues.add(4, strVer);
		runValues.add(5, lmd);
		runValues.add(6, Utility.now("yyyy-MM-dd"));
		runValues.add(7, strShortCut);
		runValues.add(8, strThumb);
		runValues.add(9, isDevice);
		runValues.add(10, isCurrentDevice);
		runValues.add(11, deviceType);
		runValues.add(12, strResname);
		runValues.add(13, deviceName);
		runValues.add(14, datetaken);
		runValues.add(15, capturedate);
		// The last column is always "NA".
		runValues.add(16, "NA");

		if (fileinfo == null) {
			fileinfo = new DbFileInfo(myCon);
		}
		// When the lookup finds this folder and name, nothing is written, so parsing the same
		// listing twice adds no duplicate rows.
		if (!fileinfo.isFilePresent("1", filePath, strResname)) {
			insertDataToFileInfo1(runValues, myCon);
		}
	}

	public void insertDataToFileInfo1(ArrayList<String> runValues,
			Context context) {
		Utility.insertDataToFileInfo(runValues, context);

	}

	/**
	 * Maps the 17 positional values onto named columns and inserts them through a new DbFavInfo.
	 * Any exception, including one from a list that is too short, is printed and the row is
	 * dropped.
	 */
	public void insertDataToFavInfo1(ArrayList<String> runValues,
			Context context) {
		try {

			ContentValues values = new ContentValues();
			values.put("filename", runValues.get(0));
			values.put("filetype", runValues.get(1));
			values.put("contentlength", runValues.get(2));
			values.put("referencefolder", runValues.get(3));
			values.put("version", runValues.get(4));
			values.put("lastmodifieddate", runValues.get(5));
			values.put("insertiondate", runValues.get(6));
			values.put("isshortcut", runValues.get(7));
			values.put("hasthumbnail", runValues.get(8));
			values.put("isdevice", runValues.get(9));
			values.put("iscurrentdevice", runValues.get(10));
			values.put("devicetype", runValues.get(11));
			values.put("devicename", runValues.get(12));
			values.put("devicereferencepath", runValues.get(13));
			values.put("issyncthumb", runValues.get(14));
			values.put("savedate", runValues.get(15));
			values.put("capturedate", runValues.get(16));

			DbFavInfo dbSearchInfo = new DbFavInfo(context);
			dbSearchInfo.insertFavInfo(values);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns true for the first device whose non-empty Identifier occurs in resname; for example,
	 * identifier "abc" matches "Phone_abc". Devices with an empty Identifier are skipped.
	 */
	private boolean isPhone(String resname,
			ArrayList<Hashtable<String, String>> phoneData) {
		boolean isAvail = false;
		for (int i = 0; i < phoneData.size(); i++) {
			String identifier = phoneData.get(i).get("Identifier");

			if (!(identifier.equals(""))) {
				isAvail = (resname.indexOf(identifier) != -1) ? true : false;
				if (isAvail) {
					break;
				}
			}
		}
		return isAvail;
	}

	/**
	 * Returns the Type of the first device whose non-empty Identifier occurs in resname, or ""
	 * when none does.
	 */
	private String getPhoneType(String resname,
			ArrayList<Hashtable<String, String>> phoneData) {
		String type = "";

		for (int i = 0; i < phoneData.size(); i++) {
			Hashtable<String, String> phoneTable = phoneData.get(i);
			String identifier = phoneTable.get("Identifier");

			if (!(identifier.equals(""))) {
				boolean isAvail = (resname.indexOf(identifier) != -1) ? true
						: false;
				if (isAvail) {
					type = phoneTable.get("Type");
					break;
				}
			}
		}
		return type;
	}

	/**
	 * Maps 16 positional values onto named columns and inserts them through a new DbSearchInfo;
	 * errors are printed and the row is dropped.
	 */
	public void insertDataToSearchInfo1(ArrayList<String> runValues,
			Context context) {

		try {

			ContentValues values = new ContentValues();
			values.put("filename", runValues.get(0));
			values.put("filetype", runValues.get(1));
			values.put("contentlength", runValues.get(2));
			values.put("referencefolder", runValues.get(3));
			values.put("version", runValues.get(4));
			values.put("lastmodifieddate", runValues.get(5));
			values.put("insertiondate", runValues.get(6));
			values.put("isshortcut", runValues.get(7));
			values.put("hasthumbnail", runValues.get(8));
			values.put("isdevice", runValues.get(9));
			values.put("iscurrentdevice", runValues.get(10));
			values.put("devicetype", runValues.get(11));
			values.put("devicename", runValues.get(12));
			values.put("devicereferencepath", runValues.get(13));
			values.put("savedate", runValues.get(14));
			values.put("capturedate", runValues.get(15));

			DbSearchInfo dbSearchInfo = new DbSearchInfo(context);
			dbSearchInfo.insertToSearchInfoTable(values);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void insertDataToDownloadTable(String downloadDestFilepath,
			ArrayList<String> runValues) {
		try {

			// The first call begins a transaction on db (opened here when not set) and binds the
			// helper to the downloadinfo table. The transaction stays open for the caller to end.
			if (insertHelper == null) {
				if (downloadInfo == null)
					downloadInfo = new DbDownloadInfo(myCon);
				if (db == null)
					db = DbDownloadInfo.getDatabaseHelper().getWritableDatabase();
				db.beginTransaction();
				insertHelper = new DatabaseUtils.InsertHelper(db, "downloadinfo");
			}

			// Column indexes are looked up again for every row. Values are bound from runValues
			// positions 0 to 5 and 7, while position 6 is replaced by the isFromSync field.
			insertHelper.prepareForInsert();

			int column_filename = insertHelper
					.getColumnIndex("filename");
			int column_referencefolder = insertHelper
					.getColumnIndex("referencefolder");
			int column_destinationfilepath = insertHelper
					.getColumnIndex("downloaddestfilepath");
			int column_downloadfileversion = insertHelper
					.getColumnIndex("downloadfileversion");
			int column_downloadfilestatus = insertHelper
					.getColumnIndex("downloadfilestatus");
			int column_downloadsrcfilepath = insertHelper
					.getColumnIndex("downloadsrcfilepath");
			int column_downloadfiletype = insertHelper
					.getColumnIndex("downloadfiletype");
			int column_downloadfilenameforsave = insertHelper
					.getColumnIndex("downloadfilenameforsave");
			int column_isFromSync = insertHelper
					.getColumnIndex("downloadisfromsync");
			int column_isDownladShare = insertHelper
					.getColumnIndex("downloadisfromshare");

			insertHelper.bind(column_filename, runValues.get(0).toString());
			insertHelper.bind(column_referencefolder, runValues.get(1)
					.toString());
			insertHelper.bind(column_destinationfilepath, downloadDestFilepath);
			insertHelper.bind(column_downloadfileversion, runValues.get(2)
					.toString());
			insertHelper.bind(column_downloadfilestatus, runValues.get(3)
					.toString());
			insertHelper.bind(column_downloadsrcfilepath, runValues.get(4)
					.toString());
			insertHelper.bind(column_downloadfiletype, runValues.get(5)
					.toString());
			insertHelper.bind(column_downloadfilenameforsave, runValues
					.get(7).toString());
			if (isFromSync) {
				insertHelper.bind(column_isFromSync, "1");
			} else {
				insertHelper.bind(column_isFromSync, "0");
			}
			// downloadisfromshare is "1" when strOptType is restoreshare and empty otherwise.
			if (strOptType.equalsIgnoreCase("restoreshare"))
				insertHelper.bind(column_isDownladShare, "1");
			else
				insertHelper.bind(column_isDownladShare, "");

			// Failures are printed and the row is lost, and the transaction is left as it was.
			insertHelper.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * SAX may deliver one element's text in several chunks. tempVal gathers every chunk since its
	 * last reset, while currentValue keeps only the newest one.
	 */
	@Override
	public void characters(char[] ac, int i, int j) {
		tempVal = tempVal + new String(ac, i, j);

		currentValue = new String(ac, i, j);
	}

	/**
	 * tempVal is only reset after a device field element ends, so it also gathers the whitespace
	 * between elements. The trim() in endElement removes it: "\n  abc" is stored as "abc".
	 */
	String tempVal = "";
	/**
	 * Next insert index for totalList. It is a field so that it survives from one startElement
	 * call to the next.
	 */
	int i = 0;
	/**
	 * Collects filehref links for getShareLink; every constructor creates it.
	 */
	StringBuffer strLinkBuffer = null;

	/**
	 * Device list loaded by DeviceList.getDeviceList at construction and used to flag device
	 * folders in table rows. A parsed Devices element does not refresh this copy.
	 */
	ArrayList<Hashtable<String, String>> phoneData = null;

	/**
	 * strDeviceID is this device's ID; a folder name that contains it is flagged as the current
	 * device. strDeviceName holds Build.MODEL.
	 */
	String strDeviceID = "";
	String strDeviceName = "";

	/**
	 * Devices being parsed; it exists only after a type 8 Devices start tag.
	 */
	ArrayList<Hashtable<String, String>> privatexmlList = null;

	/**
	 * Map for the Device element being parsed, which endElement fills from the Device's child
	 * elements.
	 */
	Hashtable<String, String> tableData_devicelist = null;

	/**
	 * This method is called at the end of a tag.
	 * 
	 * @param str
	 *            -namespace URI
	 * @param name
	 *            -local tag name
	 * @param qName
	 *            -qualified tag name
	 */
	@Override
	public void endElement(String str, String name, String qName) {
		// Replaces the app-wide device list with the one just parsed. This instance's phoneData
		// keeps the list loaded at construction. The list is stored through myCon, or through the
		// first constructor's context when no parse set myCon.
		if (name.equalsIgnoreCase("Devices")) {
			DeviceList.clearDeviceList();
			DeviceList.setDeviceList(privatexmlList);
			JSONObject devicesJsonObj = new JSONObject();
			for (int i = 0; i < privatexmlList.size(); i++) {
				Hashtable<String, String> devicesTable = privatexmlList.get(i);

				String deviceName = devicesTable.get("Name");
				String deviceID = devicesTable.get("Identifier");
				String deviceNickname = devicesTable.get("Nickname");
				String referencingPath = devicesTable.get("ReferencingFolder");
				String deviceType = devicesTable.get("Type");
				String backupTime = devicesTable.get("BackupTime");
				String fbStatus = devicesTable.get("FBStatus");

				JSONObject deviceObject = new JSONObject();
				try {
					deviceObject.put("Name", deviceName)
							.put("Identifier", deviceID)
							.put("Nickname", deviceNickname)
							.put("ReferencingFolder", referencingPath)
							.put("Type", deviceType)
							.put("BackupTime", backupTime)
							.put("FBStatus", fbStatus);

					// Each device is keyed by name and identifier joined with '_', for example
					// "Pixel_abc". Two devices with the same name and identifier keep only the
					// last one.
					devicesJsonObj.put(deviceName + "_" + deviceID, deviceObject);

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

			if (!devicesJsonObj.toString().equalsIgnoreCase("")) {
				JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.put("devices", devicesJsonObj);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (!jsonObject.toString().equalsIgnoreCase("")) {

					// Saved under the key "devicelist" in the private "IBackupPrefFile"
					// preferences; commit() writes synchronously.
					String strXMLFilePath = "IBackupPrefFile";
					SharedPreferences myLoginPreferences = (myCon != null ? myCon : prefsCon)
							.getSharedPreferences(strXMLFilePath,
									Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = myLoginPreferences.edit();
					editor.putString("devicelist", jsonObject.toString());
					editor.commit();
				}
			}

		} else if (name.equalsIgnoreCase("Device")) {
			// A Device is added to the list only when its end tag arrives, after its child fields
			// have been stored.
			privatexmlList.add(tableData_devicelist);
		} else if (name.equalsIgnoreCase("Identifier")) {
			// These field names match ignoring case anywhere in the document, so such an element
			// outside a Device writes into the most recent device map.
			tableData_devicelist.put("Identifier", tempVal.trim());
			tempVal = "";
		} else if (name.equalsIgnoreCase("Name")) {
			tableData_devicelist.put("Name", tempVal.trim());
			tempVal = "";
		} else if (name.equalsIgnoreCase("ReferencingFolder")) {
			tableData_devicelist.put("ReferencingFolder", tempVal.trim());
			tempVal = "";
		} else if (name.equalsIgnoreCase("Type")) {
			tableData_devicelist.put("Type", tempVal.trim());
			tempVal = "";
		} else if (name.equalsIgnoreCase("BackupTime")) {
			tableData_devicelist.put("BackupTime", tempVal.trim());
			tempVal = "";
		} else if (name.equalsIgnoreCase("FBStatus")) {
			tableData_devicelist.put("FBStatus", tempVal.trim());
			tempVal = "";
		} else if (name.equals("success")) {
			strRes = "SUCCESS";
			strSuccessMessage = currentValue;
		} else if (name.equals("error")) {
			strRes = "ERROR";
			strErrorMessage = currentValue;

		}
	}

	/**
	 * Folder path from the latest type 25 tree, used for every item under it; only the first
	 * constructor clears it.
	 */
	String Commonpath = "";
	/**
	 * Maps the lowercased full path of each type 26 file item to its size string.
	 */
	HashMap<String, String> allFilesInAccount = null;
	/**
	 * Parsed entries in document order. Items written to tables are not added here.
	 */
	ArrayList<Hashtable<String, String>> totalList = null;
	/**
	 * Built per type 24 or 25 tree; null until one is parsed.
	 */
	HashMapEntitiy oHashMapEntitiy = null;
	/**
	 * tableData is one map shared by every root element added to totalList, while
	 * tableDriveDetails is the latest item map.
	 */
	Hashtable<String, String> tableData = null, tableDriveDetails = null;

	/**
	 * Returns the parsed entries as list.
	 * 
	 * @return
	 */
	public ArrayList<Hashtable<String, String>> getTot() {
		// Returns the same list as getTotalList.
		return totalList;
	}

	public ArrayList<Hashtable<String, String>> getTotalList() {
		return totalList;
	}

	public HashMapEntitiy getHashMapEntity() {
		return oHashMapEntitiy;
	}

	/**
	 * Returns the shared root map, which holds the merged attributes of every root element read.
	 */
	public Hashtable<String, String> getAttributes() {
		return tableData;
	}

	public Hashtable<String, String> getTableDriveDetails() {
		return tableDriveDetails;
	}

	public String getResponse() {
		return strRes;
	}

	public String getDescription() {
		return strDesc;
	}

	public String getErrorMessage() {
		return strErrorMessage;
	}

	/**
	 * Returns strSuccessMessage, the success text from whichever branch set it.
	 */
	public String getForgotPassMessage() {
		return strSuccessMessage;
	}

	/**
	 * Returns the filecount attribute of a type 19 tree, or "0" if none was seen.
	 */
	public String getFilecount() {
		return strFileCount;

	}

	public String getFilePath() {
		return strPath;

	}

	public String getShareLink() {
		return strLinkBuffer.toString();
	}

	public Boolean isApiTypeMd5() {
		return isApiTypeMd5;
	}

	public boolean is_noRecords() {
		return is_noRecords;
	}

	public String getFacebookId() {
		return strFacebookid;

	}

	public String getFacebookName() {
		return strFacebookName;

	}

	@Override
	public void endDocument() {
		// nothing to do
	}

	@Override
	public void startDocument() {
		// nothing to do
	}

	/**
	 * Counts restore items taken up, including those found already downloaded.
	 */
	public int getTotalFileCount() {
		return totalFileCount;
	}

	public int getTotalFileCountAlreadyDownloaded() {
		return totalFileCountAlreadyDownloaded;
	}
}
