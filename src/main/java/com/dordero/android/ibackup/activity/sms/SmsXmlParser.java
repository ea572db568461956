/*
 * Reads an SMS backup XML file with SAX into a list of threads, each thread a list of SMSInfo.
 * parseDocument feeds the file to the parser with this object as handler, and the callbacks share
 * the fields: a Conversations element starts a new outer list, Zone sets the time zone, SMSThread
 * starts a thread list and records its threadId, and SMS builds an SMSInfo. Whether Conversations
 * has any attributes picks one of two layouts. With none, body and display name come from SMS
 * attributes and each message is added at its start tag; otherwise they come from the text of body
 * and displayname child elements and each message is added at its end tag. getSmsList returns the
 * threads after parsing.
 */
package com.dordero.android.ibackup.activity.sms;

import android.util.Log;

import com.dordero.android.ibackup.activity.phone.CalendarInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SmsXmlParser extends DefaultHandler {
	
	/**
	 * Collects element text; it is cleared at every start tag, so at an end tag it holds only the
	 * text after the most recent start tag.
	 */
	StringBuilder tempVal = new StringBuilder();;

	private CalendarInfo cal_info = null;
	private Integer counter=0;
	private String timezone="",threadId="";
	/**
	 * true when the Conversations element has at least one attribute, selecting the child element
	 * layout.
	 */
	private boolean isNew=false;

	SMSInfo info = null;
	List<SMSInfo> smsList = null;
	List<List<SMSInfo>> dispList= new ArrayList<List<SMSInfo>>();
	String version=null;
	
	public SmsXmlParser(String version) {
		this.version = version;
	}

	public void parseDocument(File file) {
		SAXParserFactory mFactory = SAXParserFactory.newInstance();
		FileInputStream fin = null;
		try {
			SAXParser mSaxParser = mFactory.newSAXParser();

			// Create a "parser"(created by SAX parser facotory), use it to
			// parse a
			// xml and register it with handler

			fin = new FileInputStream(file.getPath());
			InputSource stream;

			stream = new InputSource(fin);

			// Tells the parser to read the file's bytes as UTF-8.
			stream.setEncoding("UTF-8");
			mSaxParser.parse(stream, this);
		} catch (SAXException e) {
			// A thread is added only at its end tag, so after an error dispList holds the threads
			// completed so far and the last of them is printed.
			if(dispList != null && dispList.size() > 0){
				List<SMSInfo> tempList = dispList.get(dispList.size()-1);
				for(int i=0;i<tempList.size();i++){
					System.out.println(tempList.get(i).body);

				}
			}
			
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			if(dispList != null && dispList.size() > 0){
				List<SMSInfo> tempList = dispList.get(dispList.size()-1);
				for(int i=0;i<tempList.size();i++){
					System.out.println(tempList.get(i).body);

				}
			}
			e.printStackTrace();
		} catch (IOException e) {
			
			e.printStackTrace();
		}catch (Exception e) {
			
			e.printStackTrace();
		} finally {
			if (fin != null) {
				try {
					fin.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	

	}

	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		
		version = null;
		tempVal.setLength(0);
		
		if(localName.equalsIgnoreCase("Conversations")){
			if(attributes.getLength()>0){
				isNew=true;
			}else{
				isNew=false;
			}
			try {
				// A second Conversations element discards the threads collected before it.
				dispList =  new ArrayList<List<SMSInfo>>();	
			}catch (Exception e) {
				
			}
		
			
		}else if(localName.equalsIgnoreCase("Timezone")){
			try {
				
				for(int i=0;i<attributes.getLength();i++){
					String attName = attributes.getLocalName(i);
					String attvalue = attributes.getValue(attName);	
					
				}
			
			} catch (Exception e) {
				
				e.printStackTrace();
			}
			
		}else if(localName.equalsIgnoreCase("Zone")){
			try {
				// The value of the last attribute wins, and it is attached to every later SMS.
				for(int i=0;i<attributes.getLength();i++){
					String attName = attributes.getLocalName(i);
					String attvalue = attributes.getValue(attName);
					
					this.timezone=attvalue;
				}

			} catch (Exception e) {
				
				e.printStackTrace();
			}
			
		}else if(localName.equalsIgnoreCase("SMSThread")){
			// threadId is kept from the previous thread when this element has no threadId
			// attribute.
			smsList = new ArrayList<SMSInfo>();
			try {
				for(int i=0;i<attributes.getLength();i++){
					String attName = attributes.getLocalName(i);
					if(attName.equalsIgnoreCase("threadId")){
						String attvalue = attributes.getValue(attName);
						this.threadId=attvalue;
					}
					
				}
						
				
			} catch (Exception e) {
				
				Log.e("Exception::", "In SMSThread");
				e.printStackTrace();
			}
										
			
			
		}else if(localName.equalsIgnoreCase("SMS")){
			info = new SMSInfo();
			// Holds the address so that a blank displayname can fall back to it; this works only
			// when the address attribute comes before displayname.
			String name = "" ;
			try {
				for(int i=0;i<attributes.getLength();i++){
					String attName = attributes.getLocalName(i);
					String attvalue = attributes.getValue(attName);
			
					if(attName.equalsIgnoreCase("eventid")){
						info.setEventID(attvalue);
					}else if(attName.equalsIgnoreCase("address")){
						// A present but empty address becomes "Unknown"; a missing one leaves the
						// address unset.
						if(attvalue != null && !attvalue.equalsIgnoreCase("")){
							info.setAddress(attvalue);
							name=attvalue;
						}else{
							info.setAddress("Unknown");
						}
					}else if(attName.equalsIgnoreCase("body")){
						if(!isNew){
							info.setBody(attvalue);
						}
					}else if(attName.equalsIgnoreCase("type")){
						info.setType(attvalue);
					}else if(attName.equalsIgnoreCase("status")){
						info.setStatus(attvalue);
					}else if(attName.equalsIgnoreCase("read")){
						info.setRead(attvalue);
					}else if(attName.equalsIgnoreCase("date")){
						info.setDate(attvalue);
					}else if(attName.equalsIgnoreCase("displayname")){
						if(!isNew){
							if(attvalue != null && !attvalue.equalsIgnoreCase("")){
								info.setDisplayName(attvalue);
							}else{
								if(!name.isEmpty()){
									info.setDisplayName(name);
								}else{
									info.setDisplayName("Unknown");
								}
							}
						}
					}else if(attName.equalsIgnoreCase("sdate")){
						info.setsDate(attvalue);
					}
				}
				info.setThreadId(this.threadId);
				info.setTimeZone(timezone);
				// In the attribute layout the message is complete here; in the other layout
				// endElement adds it after its children.
				if(!isNew){
					smsList.add(info);
				}
						
				
			} catch (Exception e) {
				
				Log.e("Exception::", "In SMS");
				e.printStackTrace();
			}
			
			
		}
		
	}
	
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		
		// Text accumulates from the most recent start tag.
		tempVal.append(ch, start, length);
	}

	public void endElement(String uri, String localName, String qName)
			throws SAXException {

		try {

			if (localName.equalsIgnoreCase("Timezone")){
				
			}
			else if (localName.equalsIgnoreCase("SMSThread")) {
				// Threads are appended at their end tag, so they keep document order.
				dispList.add(smsList);
			}else if (localName.equalsIgnoreCase("Conversations")) {
				
			}else if(localName.equalsIgnoreCase("displayname")&& isNew){
				// An empty displayname element gives "Unknown".
				if(tempVal != null && tempVal.length() > 0){
					info.setDisplayName(tempVal.toString());
				}else{
					info.setDisplayName("Unknown");
				}
				tempVal = new StringBuilder();
			}else if(localName.equalsIgnoreCase("body")&& isNew){
				info.setBody(tempVal.toString());
				tempVal = new StringBuilder();
			}else if (localName.equalsIgnoreCase("SMS")) {					
				// Added here so the body and displayname children have already been applied.
				if(isNew){
					smsList.add(info);
				}
			}
			
		} catch (Exception e) {
			
			e.printStackTrace();
		}

	

	}
	
	/**
	 * Empty before any parse; after a failed parse it holds the threads completed before the
	 * error.
	 */
	public List<List<SMSInfo>> getSmsList() {
		return dispList;
	}

	@Override
	public void endDocument() throws SAXException {

	}

	@Override
	public void startDocument() throws SAXException {

	}

}
