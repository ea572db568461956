/*
 * Turns an SMS backup XML file into a list of threads, each a list of SmsEntry, by acting as its
 * own SAX handler. Call parse first, then getConversations. startElement opens a thread for each
 * SMSThread and an entry for each SMS, characters collects text, and endElement closes them. A
 * Conversations element with any attribute selects a layout where body and displayname are child
 * elements and each SMS is added at its end tag. Otherwise they are SMS attributes and the entry
 * is added at its start tag.
 */
package app.filelist;

import android.util.Log;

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

import app.model.BackupInfo;

public class SmsXmlParser extends DefaultHandler {
	/**
	 * Collects every character event since the last reset. It is reset at each element start and
	 * after displayname and body, so their value holds only their own text.
	 */
	StringBuilder text = new StringBuilder(); 
	private BackupInfo settings = null;
	private Integer counter = 0;
	private String zone = "";
	private String threadId = "";
	/**
	 * Set at each Conversations start: true when that element carries at least one attribute. It
	 * selects between the child-element and attribute layouts.
	 */
	private boolean inConversations = false;
	SmsEntry currentSms = null;
	List<SmsEntry> currentThread = null;
	/**
	 * Replaced by an empty list at each Conversations start, so threads collected under an earlier
	 * Conversations element are dropped.
	 */
	List<List<SmsEntry>> conversations = new ArrayList<List<SmsEntry>>();
	String pendingValue = null;
	
	
	public SmsXmlParser(String pendingValue){
		
		this.pendingValue  = pendingValue;
	}
	
	/**
	 * Returns the live list; after a failed parse it holds the threads completed before the error.
	 */
	public List<List<SmsEntry>> getConversations(){
		return conversations;
	}
	
	/**
	 * Parses the given SMS xml file as UTF-8 with a SAX parser, using this
	 * object as the handler.
	 */
	public void parse(File file) {

		SAXParserFactory factory = SAXParserFactory.newInstance();
		// external entities are not needed for the sms xml
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception e) {
			// the parser does not support these features
		}
		SAXParser saxParser = null;
		FileInputStream fstream = null;
		try {
			saxParser = factory.newSAXParser();
	        fstream = new FileInputStream(file.getPath());
	        InputSource is = new InputSource(fstream);
	        is.setEncoding("UTF-8");
			saxParser.parse(is, this);

		} catch (SAXException e) {
			// On a parse error, the bodies of the last completed thread are printed to stdout
			// before the stack trace.
			if(conversations != null && conversations.size() > 0){
				List<SmsEntry> sms = conversations.get(conversations.size() -1);
				for(int i=0;i < sms.size();i++){
					System.out.println(sms.get(i).body);
				}
			}
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			if(conversations != null && conversations.size() > 0){
				List<SmsEntry> sms = conversations.get(conversations.size() -1);
				for(int i=0;i < sms.size();i++){
					System.out.println(sms.get(i).body);
				}
			}
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fstream != null) {
				try {
					fstream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void characters(char[] ch, int start, int length) {
			text.append(ch, start, length);
	}

	public void endDocument() {
		
	}

	public void endElement(String uri, String localName, String qName) {
		try{
			if (localName.equalsIgnoreCase("Timezone")){
				
			}
			else if (localName.equalsIgnoreCase("SMSThread")){
				// Each SMSThread end appends its list, so a thread with no SMS becomes an empty
				// list.
				conversations.add(currentThread);
				
			}
			else if (localName.equalsIgnoreCase("Conversations") ){
				
			}else if (localName.equalsIgnoreCase("displayname") && inConversations){
				// Empty text becomes "Unknown", so <displayname></displayname> yields "Unknown".
				if(text != null && text.length() > 0){
					currentSms.setDisplayName(text.toString());
				}else{
					currentSms.setDisplayName("Unknown");
				}
				text = new StringBuilder();
			} 
			else if (localName.equalsIgnoreCase("body") && inConversations){
				// Unlike displayname, an empty body is kept as "" with no fallback.
				currentSms.setBody(text.toString());
				text = new StringBuilder();
			}
			else if (localName.equalsIgnoreCase("SMS" ) && inConversations){
				currentThread.add(currentSms);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public void startDocument() {
		
	}

	public void startElement(String uri, String localName, String qName,
			Attributes attributes) {
		pendingValue = null;
		text = new StringBuilder();
		if (localName.equalsIgnoreCase("Conversations")){
			if(attributes.getLength() > 0){
				inConversations = true;
			}else {
				inConversations = false;
			}
			
			try{
				conversations = new ArrayList<List<SmsEntry>>();
			}catch(Exception e){
				
			}
		} 
		else if (localName.equalsIgnoreCase("Timezone") ){
			try{
				for(int i =0; i < attributes.getLength(); i++){
					String attrName = attributes.getLocalName(i);
					String val = attributes.getValue(attrName);
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		
		} 
		else if (localName.equalsIgnoreCase("Zone") ){
			try{
				// Each attribute's value is assigned in turn, so the last one wins: <Zone id="a"
				// name="b"> leaves zone as "b". The zone persists and is stamped onto every later
				// SMS.
				for(int i =0; i < attributes.getLength(); i++){
					String attrName = attributes.getLocalName(i);
					String val = attributes.getValue(attrName);
					this.zone = val;
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		else if (localName.equalsIgnoreCase("SMSThread") ){
			try{
				// threadId changes only when the attribute is present, so a thread without it
				// inherits the previous thread's id.
				currentThread = new ArrayList<SmsEntry>();
				String attrName;
				for(int i =0; i < attributes.getLength(); i++){
					attrName = attributes.getLocalName(i);
					if(attrName.equalsIgnoreCase("threadId")){
						this.threadId = attributes.getValue(attrName);
					}
				}
			} catch(Exception e){
				Log.e("Exception::","In SMSThread");
				e.printStackTrace();
			}
			
		} 
		else if (localName.equalsIgnoreCase("SMS") ){
			try{
				currentSms = new SmsEntry();
				String laddress = "";
				String attrName;
				for(int i =0; i < attributes.getLength(); i++){
					attrName = attributes.getLocalName(i);
					String val = attributes.getValue(attrName);
					if(attrName.equalsIgnoreCase("eventid")){
						currentSms.setEventId(val);
					}else if(attrName.equalsIgnoreCase("address")){
						// An empty or missing address becomes "Unknown", but laddress stays "", so
						// a later empty displayname also falls back to "Unknown".
						if(val == null || val.equalsIgnoreCase("")){
							currentSms.setAddress("Unknown");
						}else{
							currentSms.setAddress(val);
							laddress = val;
						}
					}else if(attrName.equalsIgnoreCase("body") && !inConversations){
						currentSms.setBody(val);
					}else if(attrName.equalsIgnoreCase("type")){
						currentSms.setType(val);
					}else if(attrName.equalsIgnoreCase("status")){
						currentSms.setStatus(val);
					}else if(attrName.equalsIgnoreCase("read")){
						currentSms.setRead(val);
					}else if(attrName.equalsIgnoreCase("date")){
						currentSms.setDate(val);
					}else if(attrName.equalsIgnoreCase("displayname") && !inConversations){
						// The fallback depends on attribute order: address="555" then
						// displayname="" gives "555". With displayname first, laddress is still
						// empty and the result is "Unknown".
						if(val == null || val.equalsIgnoreCase("")){
							if(!laddress.isEmpty())
								currentSms.setDisplayName(laddress);
							else
								currentSms.setDisplayName("Unknown");
						}else{
							currentSms.setDisplayName(val);
						}
						
					}else if(attrName.equalsIgnoreCase("sdate")){
						currentSms.setSdate(val);
					}
				}
				// Copies the threadId and zone of the latest SMSThread and Zone elements seen.
				currentSms.setThreadId(this.threadId);
				currentSms.setZone(this.zone);
				// In the attribute layout the entry is complete here. In the child-element layout,
				// endElement adds it after body and displayname have been read.
				if(!inConversations)
					currentThread.add(currentSms);
			} catch(Exception e){
				// The failure is logged and parsing continues with the next element.
				Log.e("Exception::","In SMS");
				e.printStackTrace();
			}
			
		} 
	}

}
