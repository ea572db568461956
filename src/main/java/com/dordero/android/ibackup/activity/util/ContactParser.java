/*
 * A SAX handler that turns a devices XML reply into three views: a list of per-device Hashtables,
 * a list of identifiers, and a JSON object keyed by each device's ReferencingFolder. Call a
 * parseDocument overload first, then the getters. The lists and the JSON object are recreated at
 * each devices element, but isDeviceExist and isDeviceEmpty are never reset, so on a reused
 * instance they stay true from earlier parses. Parse errors are only printed, so the getters can
 * return null when no devices element was read.
 */
package com.dordero.android.ibackup.activity.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This  class  parses  the  Different  Backup  Device list sent by the server and stores them in an 
 * ArrayList<Hashtable<String, String>> type variable.
 * 
 *
 */
public class ContactParser extends DefaultHandler{	

	//temporary string.
	String 	tempVal 			= "";
	
	String version=null;
	
	/**
	 * Each Hashtable maps field tag names such as Identifier or Name to the trimmed text of one
	 * device.
	 */
	ArrayList< Hashtable<String, String> >privatexmlList = null;
	Hashtable<String, String> tableData = null;
	
	boolean isDeviceExist = false;
	boolean isNameChanged = false;
	String strDeviceID = "";
	String strDeviceName = "";
	
	ArrayList<String> deviceIDList = null;
	boolean isDeviceEmpty =false;
	/**
	 * Keyed by ReferencingFolder with every slash removed, so "/Phone/Main/" becomes "PhoneMain";
	 * devices that share a key overwrite earlier ones.
	 */
	JSONObject deviceListObject = null;
	JSONObject obj = null;
	
	
	public ContactParser(){
	}
	

	/**
	 * Parses the device list XML returned by the server and remembers the
	 * device id and name to compare against.
	 * */
	public void parseDocument(String strFullRes, String strDeviceID, String strDeviceName){

		
		SAXParserFactory factory = SAXParserFactory.newInstance();
				
		try {
			
			SAXParser saxParser = factory.newSAXParser();
			// The target ID is stored before parsing starts because endElement compares each
			// Identifier against it while the parse runs.
			this.strDeviceID = strDeviceID;
			this.strDeviceName = strDeviceName;
			saxParser.parse(new InputSource(new ByteArrayInputStream(strFullRes.getBytes())), this);
			
			
		} catch (SAXException e1) {
			e1.printStackTrace();
		} catch (ParserConfigurationException e2) {
			e2.printStackTrace();
		} catch (IOException e3) {
			e3.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Parses the device list XML returned by the server.
	 * */
	public void parseDocument(String strFullRes){

		SAXParserFactory factory = SAXParserFactory.newInstance();
		
		try {
			
			SAXParser saxParser = factory.newSAXParser();
			saxParser.parse(new InputSource(new ByteArrayInputStream(strFullRes.getBytes())), this);
			
		} catch (SAXException e1) {
			e1.printStackTrace();
		} catch (ParserConfigurationException e2) {
			e2.printStackTrace();
		} catch (IOException e3) {
			e3.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void startDocument() {
			
	}

	/**
	 * Each element start clears tempVal, so whitespace between tags never leaks into a field's
	 * text.
	 */
	public void startElement (String uri, String localName, String qName, Attributes attrs) {
		tempVal = "";
		
		if (localName.equalsIgnoreCase("devices")){
			privatexmlList = new ArrayList< Hashtable<String, String> >();
			deviceIDList = new ArrayList<String>();
			deviceListObject = new JSONObject();
		}
		else if (localName.equalsIgnoreCase("device")){
			tableData = new Hashtable<String, String>();
			obj = new JSONObject();
		}
	}
		 
	public void characters (char ch[], int start, int length) {
		// SAX may split text into several chunks, so they are appended. tempVal is cleared when
		// each element starts.
		tempVal += new String(ch, start, length);	    	
	}
	
	public void endDocument() {
	
    }
	
	public void endElement (String uri, String localName, String qName) {
		if (!localName.equalsIgnoreCase("devices")){
			
			if (localName.equalsIgnoreCase("device")){
				// A device is added to the list even when it has no ReferencingFolder; getString
				// then throws JSONException, which is printed, and that device is left out of the
				// JSON object.
				privatexmlList.add(tableData);
				try {
					deviceListObject.put(obj.getString("ReferencingFolder").replaceAll("/", ""), obj);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			else if (localName.equalsIgnoreCase("Identifier")){
				tableData.put("Identifier", tempVal.trim());
				try {
					obj.put(localName, tempVal.trim());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				deviceIDList.add(tempVal.trim());
				// The match ignores case and the XML text's surrounding whitespace, so " ab12 "
				// equals "AB12"; a single match anywhere sets the flag.
				if (tempVal.trim().equalsIgnoreCase(strDeviceID)){
					isDeviceExist = true;
				}
				tempVal = "";
			}
			else if (localName.equalsIgnoreCase("Name")){
				tableData.put("Name", tempVal.trim());
				try {
					obj.put(localName, tempVal.trim());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				tempVal = "";
			}
			else if (localName.equalsIgnoreCase("ReferencingFolder")){
				tableData.put("ReferencingFolder", tempVal.trim());
				try {
					obj.put(localName, tempVal.trim());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				tempVal = "";
			}
			else if (localName.equalsIgnoreCase("Type")){
				tableData.put("Type", tempVal.trim());
				try {
					obj.put(localName, tempVal.trim());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				tempVal = "";
			}
			else if (localName.equalsIgnoreCase("isEmpty")){
				tableData.put("isEmpty", tempVal.trim());
				try {
					obj.put(localName, tempVal.trim());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// One device reporting isEmpty true sets the flag for the whole parse, not per
				// device.
				if (tempVal.trim().equalsIgnoreCase("true"))
				{
					isDeviceEmpty =true;
				}
				tempVal = "";
			}
			else if (localName.equalsIgnoreCase("BackupTime")){
				tableData.put("BackupTime", tempVal.trim());
				try {
					obj.put(localName, tempVal.trim());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				tempVal = "";
			}
			
		}
	}
	
	/**
	 * This method returns the privatexmlList variable.
	 */
	public ArrayList< Hashtable<String, String> > getDeviceList(){
		return privatexmlList;
	}
	
	
	/**
	 * This method returns the isEmpty variable.
	 */
	public boolean isDeviceEmpty(){
		return isDeviceEmpty;
	}
	
	public boolean isDeviceExist()
	{
		return isDeviceExist;
	}
	
	public boolean isNameChanged()
	{
		return isNameChanged;
	}

	/**
	 * Identifiers in document order, with duplicates kept.
	 */
	public ArrayList<String> getDeviceIDList()
	{
		return deviceIDList;
	}
	
	/**
	 * Wraps the per-folder object under a "devices" key, as in {"devices":{"PhoneMain":{...}}};
	 * the wrapper is built fresh on every call.
	 */
	public String getDevicesList()
	{
		JSONObject devices = new JSONObject();
		
		try {
			devices.put("devices", deviceListObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return  devices.toString();
	}
}
