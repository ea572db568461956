/*
 * Turns an XML server response into result fields, lists of attribute maps or database rows, using
 * one SAX callback per start tag. A caller constructs the handler with a mode and, for the
 * database path, sets insertHelper and the package fields it needs. It then calls parseXml, which
 * runs the parser with this object as the handler. startElement reads only element attributes and,
 * depending on mode, fills resultCode, errorDesc, successDesc, items, htmlBuffer, filePath,
 * fileCount or isMd5, which the getters then read. In mode 8 with a context set, item elements go
 * through addToSearchDb or addToFileDb instead, which build a fourteen-value row and hand it to
 * the insert methods.
 */
package app.filelist;

import android.content.Context;
import android.database.DatabaseUtils;
import android.os.Build;
import android.util.Log;

import app.backup.Utility;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class FileListXmlHandler extends DefaultHandler
{
	/**
	 * Parsed results in document order: header elements contribute the shared attrMap and item
	 * elements a fresh map, each inserted at index itemCount.
	 */
	ArrayList<Hashtable<String, String>> items;
	/**
	 * Both are filled from the header element's desc attribute: errorDesc once resultCode reads as
	 * a failure (FAIL, or error in the tree modes), successDesc once it reads SUCCESS.
	 */
	String successDesc = "", errorDesc = "";
	/**
	 * Written only while still empty, so within one parse the first value found sticks, and a
	 * handler reused for a second response keeps the first code; mode 16 item elements are the
	 * exception, clearing it each time.
	 */
	String resultCode = "";
	/**
	 * Chooses where mode 8 items go when a context is present: search goes to addToSearchDb, file
	 * to addToFileDb, any other value is only counted.
	 */
	String category = "";
	/**
	 * Bound to the referencefolder column by addToFileDb, and it must be non-null before a file
	 * item arrives, since equals is called on it.
	 */
	String currentPath;
	Context context;
	/**
	 * Must be assigned before any mode 8 item reaches the insert methods, which both use it and
	 * close it after each row; as an InsertHelper it is tied to one table, so it decides where
	 * rows land.
	 */
	public DatabaseUtils.InsertHelper insertHelper;
	/**
	 * attrMap is a single map shared by every header element of a parse, so repeated headers merge
	 * their attributes into it and the same instance can sit in items more than once; itemAttrs is
	 * replaced for each item element.
	 */
	Hashtable<String, String> attrMap, itemAttrs; 
	/**
	 * Insertion index into items; items.add(itemCount, ...) appends as long as this equals the
	 * list size.
	 */
	int itemCount;
	/**
	 * Selects which element names startElement reacts to; values 0 to 9 and 15 to 19 have
	 * handlers.
	 */
	int mode; // 0:Login, 1:ListFile
	String fileCount = "";
	String filePath = "";
	/**
	 * Set to true in mode 8 when the tree element carries api_type md5, matched ignoring case.
	 */
	Boolean isMd5 = Boolean.FALSE;
	/**
	 * Mode 9 appends each filehref element here as its name and href, separated by HTML line
	 * breaks.
	 */
	StringBuffer htmlBuffer;
	String deviceId = "";
	String deviceModel = "";
	ArrayList<Hashtable<String, String>> resultList;
	/**
	 * Starts every result field empty, so one handler serves one response; the context argument is
	 * passed to Utility.getPhoneState to fill deviceId.
	 */
	public FileListXmlHandler(int parseMode, Context context){
		mode = parseMode;
		attrMap = new Hashtable<String, String>();		
		items = new ArrayList<Hashtable<String, String>>();
		itemCount = 0;
		resultCode = "";
		errorDesc = "";
		successDesc = "";
		htmlBuffer = new StringBuffer();
		deviceId = Utility.getPhoneState(context);
		deviceModel = Build.MODEL;
	}
	/**
	 * Stays empty when no handled element supplied a code, which is also what a caller sees after
	 * a parse error, because parseXml only prints exceptions.
	 */
	public String getResultCode()
	{
		return resultCode;
	}
	public String getErrorDesc()
	{
		return errorDesc;
	}
	/**
	 * Returns the field itself, not a copy, so anything this handler adds later shows up in the
	 * caller's list.
	 */
	public ArrayList<Hashtable<String, String>> getItems()
	{
		return items;
	}
	@Override
	public void characters(char[] ch, int start, int length) {

	}

	@Override
	public void endDocument() {

	}

	/**
	 * End tags need no handling, because each element is processed completely at its start tag,
	 * where all its attributes are available.
	 */
	@Override
	public void endElement(String uri, String localName, String qName) {

	}

	@Override
	public void startDocument() {

	}

	/**
	 * Builds a row for insertFileRecord from one item's attributes, in the index order that method
	 * binds: resname, restype, size, currentPath, ver, lmd, the insertion date, attrib_star and
	 * thumb, then the constants 0, 0 and folder, the name again and noname. For example, an item
	 * with resname a.jpg gets filename a.jpg and devicename a.jpg.
	 */
	private void addToFileDb(Hashtable<String,String> item)
    {
    	ArrayList<String> tempArrayList = new ArrayList<String>();
        String failCount = "0";
        String successCount = "0";
        String deviceType = "folder";
        String version = item.get("ver");
        String thumb = item.get("thumb");
        String name = item.get("resname");
        String path = item.get("lmd");
        String size = item.get("size");
        String rest = item.get("restype");
        String isShort = item.get("attrib_star");
        // An item without a restype attribute throws here, because equals is called on the
        // looked-up value.
        if(rest.equals("1")){
            if(thumb.equalsIgnoreCase("n")){
            }
        }
        // These branches differ only in what they log; every path stores devicetype folder.
        if(currentPath.equals("/")){
            if( resultList != null){
            	Log.e("addDataToFileDBsmspar","devicetype "+" = folder");
            }else{
            	Log.e("addDataToFileDBsmspar","devicetype 1 = folder");
            }
        }
        else
        {
        	Log.e("addDataToFileDBsmspar","devicetype 2 = folder");
        	
        }
        
        // Positions must match the get(n) calls in insertFileRecord, since each column is bound
        // from a fixed index of this list.
        tempArrayList.add(0, name);
        tempArrayList.add(1, rest);
        tempArrayList.add(2, size);
        tempArrayList.add(3, currentPath);
        tempArrayList.add(4, version);
        tempArrayList.add(5, path);
        // insertiondate is whatever Utility.formatCurrentDate returns for the pattern yyyy-MM-dd.
        tempArrayList.add(6, Utility.formatCurrentDate("yyyy-MM-dd"));
        tempArrayList.add(7, isShort);
        tempArrayList.add(8, thumb);
        tempArrayList.add(9, failCount);
        tempArrayList.add(10, successCount);
        tempArrayList.add(11, deviceType);
        tempArrayList.add(12, name);      
        tempArrayList.add(13, "noname");
        insertFileRecord(tempArrayList, context);
    }
    /**
     * method to add each record in search database
     * @param items -- attributes of the item tag
     */
    private void addToSearchDb(Hashtable<String,String> items){

        // Uses the same fourteen-value layout as addToFileDb, except that referencefolder comes
        // from the item's own path attribute instead of currentPath.
        ArrayList<String> tempArrayList = new ArrayList<String>();
        
        String failCount = "0";
        String successCount = "0";
        String deviceType = "folder";
 

        String thumb = items.get("thumb");
        String name = items.get("resname");
        String pat = items.get("path");
        String path = items.get("lmd");
        String size = items.get("size");
        String rest = items.get("restype");
        String version = items.get("ver");
        String isShort = items.get("attrib_star");

        if(rest.equals("1")){
            if("n".equalsIgnoreCase(thumb)){
            }
        }
        // A non-root path loses its last character, so /docs/ becomes /docs, while the root / is
        // kept as it is; an item without a path attribute throws here.
        if(!pat.equals("/"))
            pat = pat.substring(0, pat.length()-1);
        
        
        
        if(pat.equals("/"))
        {
        	if( resultList != null){
        		Log.e("addDataToSearchDBsmspar","devicetype = folder");
	            
            }else{
            	Log.e("addDataToSearchDBsmspar","devicetype 1 = folder");
            }
            
        }
        else
        {
        	Log.e("addDataToSearchDBsmspar","devicetype 2 = folder");
        }
        // A missing thumb attribute is stored as N, so hasthumbnail gets a value rather than a
        // null.
        if(thumb == null)
        {
        	thumb = "N";
        }
        
        tempArrayList.add(0, name);
        tempArrayList.add(1, rest);
        tempArrayList.add(2, size);
        tempArrayList.add(3, pat);
        tempArrayList.add(4, version);
        tempArrayList.add(5, path);
        tempArrayList.add(6, Utility.formatCurrentDate("yyyy-MM-dd"));
        tempArrayList.add(7, isShort);
        tempArrayList.add(8, thumb);
        tempArrayList.add(9, failCount);
        tempArrayList.add(10, successCount);
        tempArrayList.add(11, deviceType);
        tempArrayList.add(12, name);      
        tempArrayList.add(13, "noname");
    	// Entries named contacts.xml or events.xml are left out of the search table; every other
    	// item is inserted.
    	if( !name.equals("contacts.xml") && !name.equals("events.xml"))
    		insertSearchRecord(tempArrayList, context);
    	
    }
	
	/**
	 * Binds the fourteen list entries to columns looked up by name and executes one insert. Any
	 * exception, including a null entry failing on toString, is caught and discarded, so that row
	 * is skipped without notice and parsing carries on. The helper is closed in finally either
	 * way.
	 */
	public void insertFileRecord(ArrayList<String> fileListArrayList, Context cont)
	{
		try {
			insertHelper.prepareForInsert();
			insertHelper.bind(insertHelper.getColumnIndex("filename"), fileListArrayList.get(0).toString());
			insertHelper.bind(insertHelper.getColumnIndex("filetype"), fileListArrayList.get(1).toString());
			insertHelper.bind(insertHelper.getColumnIndex("contentlength"), fileListArrayList.get(2).toString());
			insertHelper.bind(insertHelper.getColumnIndex("referencefolder"), fileListArrayList.get(3).toString());
			insertHelper.bind(insertHelper.getColumnIndex("version"), fileListArrayList.get(4).toString());
			insertHelper.bind(insertHelper.getColumnIndex("lastmodifieddate"), fileListArrayList.get(5).toString());
			insertHelper.bind(insertHelper.getColumnIndex("insertiondate"), fileListArrayList.get(6).toString());
			insertHelper.bind(insertHelper.getColumnIndex("isshortcut"), fileListArrayList.get(7).toString());
			insertHelper.bind(insertHelper.getColumnIndex("hasthumbnail"), fileListArrayList.get(8).toString());
			insertHelper.bind(insertHelper.getColumnIndex("isdevice"), fileListArrayList.get(9).toString());
			insertHelper.bind(insertHelper.getColumnIndex("iscurrentdevice"), fileListArrayList.get(10).toString());
			insertHelper.bind(insertHelper.getColumnIndex("devicetype"), fileListArrayList.get(11).toString());
			insertHelper.bind(insertHelper.getColumnIndex("devicename"), fileListArrayList.get(12).toString());
			insertHelper.bind(insertHelper.getColumnIndex("devicereferencepath"), fileListArrayList.get(13).toString());
			insertHelper.execute();
		}catch(Exception e) {

        }finally{
			insertHelper.close();
		}
	}
	
	/**
	 * Binds columns exactly as insertFileRecord does; the two are told apart only by their
	 * callers, and both use the one insertHelper, so the target table is whichever table that
	 * helper was created for.
	 */
	public void insertSearchRecord(ArrayList<String> fileListArrayList, Context cont)
	{
		try {
			insertHelper.prepareForInsert();
			insertHelper.bind(insertHelper.getColumnIndex("filename"), fileListArrayList.get(0).toString());
			insertHelper.bind(insertHelper.getColumnIndex("filetype"), fileListArrayList.get(1).toString());
			insertHelper.bind(insertHelper.getColumnIndex("contentlength"), fileListArrayList.get(2).toString());
			insertHelper.bind(insertHelper.getColumnIndex("referencefolder"), fileListArrayList.get(3).toString());
			insertHelper.bind(insertHelper.getColumnIndex("version"), fileListArrayList.get(4).toString());
			insertHelper.bind(insertHelper.getColumnIndex("lastmodifieddate"), fileListArrayList.get(5).toString());
			insertHelper.bind(insertHelper.getColumnIndex("insertiondate"), fileListArrayList.get(6).toString());
			insertHelper.bind(insertHelper.getColumnIndex("isshortcut"), fileListArrayList.get(7).toString());
			insertHelper.bind(insertHelper.getColumnIndex("hasthumbnail"), fileListArrayList.get(8).toString());
			insertHelper.bind(insertHelper.getColumnIndex("isdevice"), fileListArrayList.get(9).toString());
			insertHelper.bind(insertHelper.getColumnIndex("iscurrentdevice"), fileListArrayList.get(10).toString());
			insertHelper.bind(insertHelper.getColumnIndex("devicetype"), fileListArrayList.get(11).toString());
			insertHelper.bind(insertHelper.getColumnIndex("devicename"), fileListArrayList.get(12).toString());
			insertHelper.bind(insertHelper.getColumnIndex("devicereferencepath"), fileListArrayList.get(13).toString());
			insertHelper.execute();
		}catch(Exception e) {

        }finally{
			insertHelper.close();
		}
	}
	
	/**
	 * Runs one synchronous SAX parse of the whole string with this object as the handler, so all
	 * results are in place when it returns. getBytes encodes the string with the platform default
	 * charset. Every exception is printed and swallowed, so a caller learns of a failure only from
	 * resultCode staying empty or holding an error value.
	 */
	public void parseXml(String XmlStr){

	    SAXParserFactory factory = SAXParserFactory.newInstance();
	    try {
	    	// keep external entities out of the parsed response
	    	factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    	factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    } catch(Exception ex) {
	    	// the platform parser may not support these features
	    }
	    SAXParser saxParser;
		try {
			saxParser = factory.newSAXParser();
			saxParser.parse(new InputSource( new ByteArrayInputStream( XmlStr.getBytes())), this);
		} catch(SAXException ex){	ex.printStackTrace();
		}catch (ParserConfigurationException ex){	ex.printStackTrace();
		}catch(IOException ex){ex.printStackTrace();}
		catch(Exception ex){ ex.printStackTrace(); }
	}
	/**
	 * Each mode reacts to one header element, whose attributes fill the result fields and attrMap,
	 * and in several modes also to item elements, which are copied into a fresh map; elements with
	 * other names are ignored.
	 */
	@Override
	public void startElement(String uri, String elementName, String qName,
			Attributes attributes) {

		// The response data is carried in the attributes of the elements
		switch(mode)
		{
			case 0:
				if(elementName.equals("login")){
					// Once the code reads FAIL, errorDesc is reread from desc on every later
					// attribute, so it ends up holding the element's desc whatever the attribute
					// order.
					for(int i = 0; i < attributes.getLength(); i++) {
						String qname = attributes.getLocalName(i);
						String val = attributes.getValue(qname);
						// the first attribute's value is taken as the result code
						if(resultCode.equals("")){
							qname.equals("res");
							resultCode = val;
						}
						if(resultCode.equals("FAIL")){
							errorDesc = attributes.getValue("desc");
						}
						attrMap.put(qname, val);
					}
					// Adds attrMap itself rather than a copy, so a second login element would put
					// the same map into items twice.
					items.add(itemCount, attrMap);
					itemCount++;
				}else if(elementName.equals("item")){
					// A new map per item keeps earlier entries in items from being overwritten.
					itemAttrs  = new Hashtable<String, String>();
					for(int j = 0; j < attributes.getLength(); j++) {
						String qname = attributes.getLocalName(j);
						String val = attributes.getValue(qname);
						itemAttrs.put(qname, val);
					}
					items.add(itemCount, itemAttrs);
					itemCount++;
				}
				break;
			// Handled the same way as mode 0, with listing as the header element.
			case 1:
				if(elementName.equals("listing")){
					for(int i = 0; i < attributes.getLength(); i++) {
						String qname = attributes.getLocalName(i);
						String val = attributes.getValue(qname);
						if(resultCode.equals("")){
							qname.equals("res");
							resultCode = val;
						}
						if(resultCode.equals("FAIL")){
							errorDesc = attributes.getValue("desc");
						}
						attrMap.put(qname, val);
					}
					items.add(itemCount, attrMap);
					itemCount++;
				}else if(elementName.equals("item")){
					itemAttrs  = new Hashtable<String, String>();
					for(int j = 0; j < attributes.getLength(); j++) {
						String qname = attributes.getLocalName(j);
						String val = attributes.getValue(qname);
						itemAttrs.put(qname, val);
					}
					items.add(itemCount, itemAttrs);
					itemCount++;
				}
				break;
			// Handled the same way as mode 0, with searchlist as the header element.
			case 2:
				if(elementName.equals("searchlist")){
					for(int i = 0; i < attributes.getLength(); i++) {
						String qname = attributes.getLocalName(i);
						String val = attributes.getValue(qname);
						if(resultCode.equals("")){
							qname.equals("res");
							resultCode = val;
						}
						if(resultCode.equals("FAIL")){
							errorDesc = attributes.getValue("desc");
						}
						attrMap.put(qname, val);
					}
					items.add(itemCount, attrMap);
					itemCount++;
				}else if(elementName.equals("item")){
					itemAttrs  = new Hashtable<String, String>();
					for(int j = 0; j < attributes.getLength(); j++) {
						String qname = attributes.getLocalName(j);
						String val = attributes.getValue(qname);
						itemAttrs.put(qname, val);
					}
					
					items.add(itemCount, itemAttrs);
					itemCount++;
				}
				// falls through: mode 2 also handles a forgotpassword element
			case 3:
				// In mode 3, and in mode 2 through the fall-through, a SUCCESS code also copies
				// desc into successDesc.
				if(elementName.equals("forgotpassword")){
					for(int i = 0; i < attributes.getLength(); i++) {
						String qname = attributes.getLocalName(i);
						String val = attributes.getValue(qname);
						if(resultCode.equals("")){
							qname.equals("res");
							resultCode = val;
						}
						if(resultCode.equals("FAIL")){
							errorDesc = attributes.getValue("desc");
						}else if(resultCode.equals("SUCCESS")){
							successDesc = attributes.getValue("desc");
						}
						attrMap.put(qname, val);
					}
					items.add(itemCount, attrMap);
					itemCount++;
				}
				break;
			// Modes 4 to 7 apply the same pattern as forgotpassword to the share, accountinfo,
			// restore and encvalidate elements.
			case 4:
				if(elementName.equals("share")){
					for(int i = 0; i < attributes.getLength(); i++) {
						String qname = attributes.getLocalName(i);
						String val = attributes.getValue(qname);
						if(resultCode.equals("")){
							qname.equals("res");
							resultCode = val;
						}
						if(resultCode.equals("FAIL")){
							errorDesc = attributes.getValue("desc");
						}else if(resultCode.equals("SUCCESS")){
							successDesc = attributes.getValue("desc");
						}
						attrMap.put(qname, val);
					}
					items.add(itemCount, attrMap);
					itemCount++;
				}
				break;
			case 5:
				if(elementName.equals("accountinfo")){
					for(int i = 0; i < attributes.getLength(); i++) {
						String qname = attributes.getLocalName(i);
						String val = attributes.getValue(qname);
						if(resultCode.equals("")){
							qname.equals("res");
							resultCode = val;
						}
						if(resultCode.equals("FAIL")){
							errorDesc = attributes.getValue("desc");
						}else if(resultCode.equals("SUCCESS")){
							successDesc = attributes.getValue("desc");
						}
						attrMap.put(qname, val);
					}
					items.add(itemCount, attrMap);
					itemCount++;
				}
				break;
			case 6:
				if(elementName.equals("restore")){
					for(int i = 0; i < attributes.getLength(); i++) {
						String qname = attributes.getLocalName(i);
						String val = attributes.getValue(qname);
						if(resultCode.equals("")){
							qname.equals("res");
							resultCode = val;
						}
						if(resultCode.equals("FAIL")){
							errorDesc = attributes.getValue("desc");
						}else if(resultCode.equals("SUCCESS")){
							successDesc = attributes.getValue("desc");
						}
						attrMap.put(qname, val);
					}
					items.add(itemCount, attrMap);
					itemCount++;
				}
				break;
			case 7:
				if(elementName.equals("encvalidate")){
					for(int i = 0; i < attributes.getLength(); i++) {
						String qname = attributes.getLocalName(i);
						String val = attributes.getValue(qname);
						if(resultCode.equals("")){
							qname.equals("res");
							resultCode = val;
						}
						if(resultCode.equals("FAIL")){
							errorDesc = attributes.getValue("desc");
						}else if(resultCode.equals("SUCCESS")){
							successDesc = attributes.getValue("desc");
						}
						attrMap.put(qname, val);
					}
					items.add(itemCount, attrMap);
					itemCount++;
				}
				break;
			// Here the code comes only from an attribute named message, and only error, in any
			// case, counts as failure: for example, message=error with desc=x sets errorDesc to x.
			case 8:
				if(elementName.equals("tree")){
					for(int i = 0; i < attributes.getLength(); i++) {
						String qname = attributes.getLocalName(i);
						String val = attributes.getValue(qname);
						if(resultCode.equals("")){
							if(qname.equalsIgnoreCase("message")){
								resultCode = val;
							}
						}
						// An api_type of md5, matched ignoring case, switches isMd5 on; any other
						// value leaves it as it was.
						if(qname.equalsIgnoreCase("api_type") ){
							if(val.equalsIgnoreCase("md5"))
								isMd5 = true;
						}
						if(resultCode.equalsIgnoreCase("error")){
							errorDesc = attributes.getValue("desc");
						}else if(resultCode.equals("SUCCESS")){
							successDesc = attributes.getValue("desc");
						}
						attrMap.put(qname, val);
					}
					items.add(itemCount, attrMap);
					itemCount++;
				}
				else if(elementName.equals("item")){
					itemAttrs  = new Hashtable<String, String>();
					for(int j = 0; j < attributes.getLength(); j++) {
						String qname = attributes.getLocalName(j);
						String val = attributes.getValue(qname);
						itemAttrs.put(qname, val);
					}
					// Without a context the item is kept in items; with one it is written to the
					// table selected by category instead.
					if( context == null)
					{
						items.add(itemCount, itemAttrs);
						
						itemCount++;
					}else
					{
						// search and file are compared ignoring case; any other category counts
						// the item without storing it.
						if(category.equalsIgnoreCase("search"))
						{
							addToSearchDb(itemAttrs);
							itemCount++;
						}else if(category.equalsIgnoreCase("file"))
						{
							addToFileDb(itemAttrs);
							itemCount++;
						}else
						{
							category.equalsIgnoreCase("fav");
							itemCount++;
						}	
					}
				
				}
				break;
			// A share element reports failure with either error or FAIL, in any case, and the code
			// is taken only from a res attribute.
			case 9:
				if(elementName.equals("share")){
					for(int i = 0; i < attributes.getLength(); i++) {
						String qname = attributes.getLocalName(i);
						String val = attributes.getValue(qname);
						if(resultCode.equals("")){
							if(qname.equalsIgnoreCase("res")){
								resultCode = val;
							}
						}
						if(resultCode.equalsIgnoreCase("error") || resultCode.equalsIgnoreCase("FAIL")){
							errorDesc = attributes.getValue("desc");
						}else if(resultCode.equals("SUCCESS")){
							successDesc = attributes.getValue("desc");
						}
						attrMap.put(qname, val);
					}
					items.add(itemCount, attrMap);
					itemCount++;
				}else if(elementName.equals("filehref")){
					String qname, val;
					for(int j = 0; j < attributes.getLength(); j++) {
						qname = attributes.getLocalName(j);
						val = attributes.getValue(qname);
						if(qname.equalsIgnoreCase("name") ){
							htmlBuffer.append(val +":<br>");							
						}else if(qname.equalsIgnoreCase("href") ){
							htmlBuffer.append(val +"<br><br><br>");							
						}
					}
				}
				break;
				// Builds one map per item, keyed by the question attribute's value with the answer
				// as its value. The put runs after every attribute, so with question q before
				// answer a the map first maps q to an empty string and then q to a.
				case 15:
					if(elementName.equals("item")){
						itemAttrs  = new Hashtable<String, String>();
						String question="",answer="";
						for(int j = 0; j < attributes.getLength(); j++) {
							String qname = attributes.getLocalName(j);
							String val = attributes.getValue(qname);
							if(qname.equalsIgnoreCase("question") ){
								question = val;
							}else if(qname.equalsIgnoreCase("answer") ){
								answer = val;
							}
							itemAttrs.put(question, answer);
						}
						items.add(itemCount, itemAttrs);
						itemCount++;
					}
					break;
				// Handled like the mode 8 tree element but without the api_type check.
				case 16:
					if(elementName.equals("tree")){
						for(int i = 0; i < attributes.getLength(); i++) {
							String qname = attributes.getLocalName(i);
							String val = attributes.getValue(qname);
							if(resultCode.equals("")){
								if(qname.equalsIgnoreCase("message")){
									resultCode = val;
								}
							}
							
							if(resultCode.equalsIgnoreCase("error")){
								errorDesc = attributes.getValue("desc");
							}else if(resultCode.equals("SUCCESS")){
								successDesc = attributes.getValue("desc");
							}
							attrMap.put(qname, val);
						}
						items.add(itemCount, attrMap);
						itemCount++;
					}
					else if(elementName.equals("item")){
						// Each item clears resultCode and then takes its message attribute, so
						// after the parse resultCode holds the last item's message, or is empty if
						// that item had none. Item attributes merge into the shared attrMap, which
						// is added to items once more for every item.
						resultCode = "";
						for(int i = 0; i < attributes.getLength(); i++) {
							String qname = attributes.getLocalName(i);
							String val = attributes.getValue(qname);
							if(resultCode.equals("")){
								if(qname.equalsIgnoreCase("message")){
									resultCode = val;
								}
							}
							
							if(resultCode.equalsIgnoreCase("FAIL")){
								errorDesc = attributes.getValue("desc");
							}else if(resultCode.equals("SUCCESS")){
								successDesc = attributes.getValue("desc");
							}
							attrMap.put(qname, val);
						}
						items.add(itemCount, attrMap);
						itemCount++;
					}
					break;
				// Handled the same way as mode 0, with signup as the header element.
				case 17:
					if(elementName.equals("signup")){
						for(int i = 0; i < attributes.getLength(); i++) {
							String qname = attributes.getLocalName(i);
							String val = attributes.getValue(qname);
							if(resultCode.equals("")){
								qname.equals("res");
								resultCode = val;
							}
							if(resultCode.equals("FAIL")){
								errorDesc = attributes.getValue("desc");
							}
							attrMap.put(qname, val);
						}
						items.add(itemCount, attrMap);
						itemCount++;
					}else if(elementName.equals("item")){
						itemAttrs  = new Hashtable<String, String>();
						for(int j = 0; j < attributes.getLength(); j++) {
							String qname = attributes.getLocalName(j);
							String val = attributes.getValue(qname);
							itemAttrs.put(qname, val);
						}
						items.add(itemCount, itemAttrs);
						itemCount++;
					}
					break;
				// Handled like forgotpassword, with changepassword as the header element.
				case 18:
					if(elementName.equals("changepassword")){
						for(int i = 0; i < attributes.getLength(); i++) {
							String qname = attributes.getLocalName(i);
							String val = attributes.getValue(qname);
							if(resultCode.equals("")){
								qname.equals("res");
								resultCode = val;
							}
							if(resultCode.equals("FAIL")){
								errorDesc = attributes.getValue("desc");
							}else if(resultCode.equals("SUCCESS")){
								successDesc = attributes.getValue("desc");
							}
							attrMap.put(qname, val);
						}
						items.add(itemCount, attrMap);
						itemCount++;
					}
					break;	
				// Besides the result fields, the tree element's path and filecount attributes,
				// matched ignoring case, are kept in filePath and fileCount.
				case 19:
					if(elementName.equals("tree")){
						for(int i = 0; i < attributes.getLength(); i++) {
							String qname = attributes.getLocalName(i);
							String val = attributes.getValue(qname);
							if(qname.equalsIgnoreCase("path") ){
								filePath = val;
							}
							if(qname.equalsIgnoreCase("filecount") ){
								fileCount = val;
							}
							if(resultCode.equals("")){
								if(qname.equalsIgnoreCase("message")){
									resultCode = val;
								}
							}
							if(resultCode.equalsIgnoreCase("error")){
								errorDesc = attributes.getValue("desc");
							}else if(resultCode.equals("SUCCESS")){
								successDesc = attributes.getValue("desc");
							}
							attrMap.put(qname, val);
						}
						items.add(itemCount, attrMap);
						itemCount++;
					}
					break;
			// Modes without a case, including 10 to 14, ignore every element, so items stays empty
			// and resultCode stays empty.
			default:
				break;
		}		
	}
}
