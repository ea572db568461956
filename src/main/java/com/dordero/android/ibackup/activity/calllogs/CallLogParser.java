/*
 * Reads a call-log backup XML file with SAX and collects one CallLogInfo per "call" element into a
 * table keyed by a running index. It can then write those entries back into the device call log.
 * parseXML must run before restoreLogs, because it stores the Context whose content resolver
 * restoreLogs uses. The table and counter are never reset, so a second parse adds its entries
 * after the first one's.
 */
package com.dordero.android.ibackup.activity.calllogs;

import android.content.ContentValues;
import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.Date;
import java.util.Hashtable;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CallLogParser extends DefaultHandler {

	CallLogInfo call_info;
	/**
	 * Keys are 0, 1, 2 and so on in document order with no gaps, which lets restoreLogs fetch
	 * entries by counting an int up to size().
	 */
	Hashtable<Integer,CallLogInfo>callLogs = new Hashtable<Integer,CallLogInfo>();
	int count=0;
	Context context;
	public CallLogParser() 
	{
	}

	public void parseXML(Context con,String filePath)
	{
		//get a factory
		context =con;
		File fileObj = new File(filePath);
		SAXParserFactory spf = SAXParserFactory.newInstance();

		try 
		{
				//get a new instance of parser
			SAXParser sp = spf.newSAXParser();

			// Passing this makes the parser call back into startElement and the other handlers
			// below. Any exception is only printed, so a failed parse keeps whatever entries were
			// read before the error.
			sp.parse(fileObj, this);

		} catch(SAXException se) 
		{
			se.printStackTrace();
		} catch(ParserConfigurationException pce) 
		{
			pce.printStackTrace();
		} catch (IOException ie) 
		{
			ie.printStackTrace();
		}catch (Exception e) 
		{
			
			e.printStackTrace();
		}
	}

	// External entities are never loaded from the backup file
	@Override
	public InputSource resolveEntity(String publicId, String systemId)
	{
		return new InputSource(new StringReader(""));
	}

	@Override
	public void startDocument() 
	{
		
		
	}

	@Override
	public void endDocument()
	{
		
	}

	/**
	 * Reads each call element into a CallLogInfo and stores it
	 * under the next running index.
	 */
	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) 
	{
		String attValue="";
		if (qName.equalsIgnoreCase("call")) 
		{
			
			call_info =new CallLogInfo();
			
				// Attributes.getValue returns null for an attribute the element lacks, so a
				// missing attribute reaches its setter as null.
				attValue = atts.getValue("callLogIdentifier");
				
				call_info.setEventID(attValue);
				attValue = atts.getValue("name");
				
				
				
				call_info.setName(attValue);
				attValue = atts.getValue("number");
				
				call_info.setNumber(attValue);
				attValue = atts.getValue("callLogType");
				
				call_info.setCallLogType(attValue);
				attValue = atts.getValue("date");
				call_info.setDate(attValue);
				attValue = atts.getValue("duration");
				
				call_info.setDuration(attValue);
			
			// The post-increment stores the first call under 0 and leaves count equal to the
			// number of calls read so far.
			callLogs.put(count++, call_info);
		} 
		
	}
	
	@Override
	public void characters(char ch[], int start, int length)
	{
		
	}

	@Override
	public void endElement(String uri, String localName, String qName) 
	{
		if (qName.equalsIgnoreCase("callLog"))
		{
				
		}
	}
	
	public Hashtable<Integer,CallLogInfo> getcallLogs()
	{
		return callLogs;
	}
	public void restoreLogs()
	{
		ContentValues values = new ContentValues();			 
		
		if (null != callLogs && callLogs.size() >0 )
		{
			for (int i=0 ;i<callLogs.size();i++)
			{
				CallLogInfo call = callLogs.get(i);
				// One ContentValues object is reused for every row, so it is cleared first to drop
				// the previous call's columns.
				values.clear(); 
				values.put(android.provider.CallLog.Calls._ID,call.getEventID());//_id
				values.put(android.provider.CallLog.Calls.TYPE,call.getCallLogType());//type
				// A stored name of "Unknown" and a null name both become a null CACHED_NAME;
				// otherwise the inner test returns getName() unchanged.
				values.put(android.provider.CallLog.Calls.CACHED_NAME,("Unknown".equals(call.getName()))?null:( call.getName() ==null ? null:call.getName()));
				values.put(android.provider.CallLog.Calls.NUMBER,call.getNumber());
				Date date = new Date (call.getDate());
				values.put(android.provider.CallLog.Calls.DATE,date.getTime());
				
				values.put(android.provider.CallLog.Calls.DURATION,call.getDuration());
				// Each call is inserted as its own row in the order of its index.
				context.getContentResolver().insert(android.provider.CallLog.Calls.CONTENT_URI, values);

			}
		}
	}
}
