/*
 * Reads an SMS backup XML file into a flat list of SMSInfo, each tagged with the threadId of its
 * SMSThread. The static parseXML builds a DOM tree and walks the direct SMS children of each
 * SMSThread. parse instead runs SAX with this object as handler: startElement remembers the
 * current thread's attributes and adds one SMSInfo for each SMS start tag. Both paths read the
 * same attributes and replace an empty, missing or "null" address with "Unknown".
 */
package com.dordero.android.ibackup.activity.sms;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XMLParser1 extends DefaultHandler {

	/**
	 * Never cleared, so calling parse twice on one instance returns the messages of both files.
	 */
	List<SMSInfo> smsList = new ArrayList<SMSInfo>();

	private String threadId;
	SAXParser parser;

	String msgCount;

	public static List<SMSInfo> parseXML(File xmlFile) throws FileNotFoundException {
		List<SMSInfo> smsList = new ArrayList<SMSInfo>();

		 // Opened before the try, so a missing file throws FileNotFoundException to the caller;
		 // later errors are caught.
		 FileInputStream fis = new FileInputStream(xmlFile);
		 InputSource is = new InputSource(fis);
	  
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(is);

			NodeList smsThreadList = doc.getElementsByTagName("SMSThread");
			for (int i = 0; i < smsThreadList.getLength(); i++) {
				Node smsThread = (Node) smsThreadList.item(i);

				NamedNodeMap attribs = smsThread.getAttributes();
				Node threadId = attribs.getNamedItem("threadId");
				Node msgCount = attribs.getNamedItem("msgCount");
				// A thread without a threadId or msgCount attribute throws here, ending the walk;
				// the messages gathered so far are still returned.
				String strThreadId = threadId.getNodeValue();
				String strMsgCount = msgCount.getNodeValue();

				NodeList nodes = smsThread.getChildNodes();
				for (int j = 0; j < nodes.getLength(); j++) {
					Node sms = (Node) nodes.item(j);
					// Only direct children named SMS count; whitespace text nodes fail this name
					// check and deeper elements are never visited.
					if (sms.getNodeName().equalsIgnoreCase("SMS")) {
						SMSInfo info = new SMSInfo();
						NamedNodeMap subattribs = sms.getAttributes();
						// If any of eventid, address, body, type, status, read or date is missing,
						// getNamedItem returns null and the whole parse stops with the list so
						// far.
						info.setEventID(subattribs.getNamedItem("eventid").getNodeValue());
						info.setThreadId(strThreadId);
						// The literal string "null" counts as no address, as does an empty value.
						if(subattribs.getNamedItem("address").getNodeValue() != null && !"".equals(subattribs.getNamedItem("address").getNodeValue()) &&  !"null".equalsIgnoreCase(subattribs.getNamedItem("address").getNodeValue())){
							info.setAddress(subattribs.getNamedItem("address").getNodeValue());
						}else{
							info.setAddress("Unknown");
						}
						info.setBody(subattribs.getNamedItem("body").getNodeValue());
						info.setType(subattribs.getNamedItem("type").getNodeValue());
						info.setStatus(subattribs.getNamedItem("status").getNodeValue());
						info.setRead(subattribs.getNamedItem("read").getNodeValue());
						info.setDate(subattribs.getNamedItem("date").getNodeValue());
						smsList.add(info);
					}
				}
			}

		} catch (Exception e) {
			 e.printStackTrace();

		} finally {
			try {
				fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		 
		return smsList;
	}

	public List<SMSInfo> parse(File xmlFile) {

		SAXParserFactory factory = SAXParserFactory.newInstance();

		// set an instance of the DefaultHandler to SaxParser

		try {

			SAXParser xmlParser = factory.newSAXParser();
			// Errors are printed and whatever was collected before them is returned.
			xmlParser.parse(xmlFile, this);

		} catch (ParserConfigurationException e) {

			e.printStackTrace();
		} catch (SAXException e) {

			e.printStackTrace();
		} catch (IOException e) {

			e.printStackTrace();
		}

		return smsList;

	}

	// overriden methods
	@Override
	public void startElement(String namespaceURI, String localNane,
			String qName, Attributes attrs) {

		// Matches on qName, so the names must appear in the file exactly as written, ignoring
		// case.
		if (qName.equalsIgnoreCase("SMSThread")) {
			threadId = attrs.getValue("threadId");
			msgCount = attrs.getValue("msgCount");
		}

		if (qName.equalsIgnoreCase("SMS")) {

			// build an SMSInfo from the attributes of the element
			SMSInfo info = new SMSInfo();
			info.setEventID(attrs.getValue("eventid"));
			// The threadId of the most recent SMSThread, or null for an SMS before any thread.
			info.setThreadId(threadId);
			if(attrs.getValue("address") != null && !"".equals(attrs.getValue("address")) && !"null".equalsIgnoreCase(attrs.getValue("address"))){
				info.setAddress(attrs.getValue("address"));
			}else{
				info.setAddress("Unknown");
			}
			// getValue returns null for a missing attribute, so this path keeps nulls where
			// parseXML would stop.
			info.setBody(attrs.getValue("body"));
			info.setType(attrs.getValue("type"));
			info.setStatus(attrs.getValue("status"));
			info.setRead(attrs.getValue("read"));
			info.setDate(attrs.getValue("date"));
			smsList.add(info);

		}

	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName) {

		

	}

}
