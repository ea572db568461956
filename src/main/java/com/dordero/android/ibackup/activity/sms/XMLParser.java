/*
 * Parses XML server responses with SAX into per-request results that callers read through the
 * getters once a parseDocument overload returns. The request type given to the constructor decides
 * which element names startElement reacts to. Each recognised element's attributes become a
 * Hashtable in totalList, a status attribute fills strRes, and desc fills the error or success
 * message. For request type 8 with a Context supplied, item elements are instead turned into
 * fourteen-field rows and written through insertHelper, which the caller must assign first.
 * Nothing is reset between parses, so a second parse on one instance adds to the earlier results.
 */
package com.dordero.android.ibackup.activity.sms;

import android.content.Context;
import android.database.DatabaseUtils;
import android.os.Build;
import android.util.Log;

import com.dordero.android.ibackup.activity.util.Utility;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XMLParser extends DefaultHandler 
{
	/**
	 * Selects the branch in startElement; a value with no matching case makes every element a
	 * no-op.
	 */
	int nReqType=0;
	/**
	 * Result status, taken from the first qualifying attribute of a parse and then kept; only case
	 * 16 items reset it.
	 */
	String strRes="";
	/**
	 * Filled from the desc attribute while strRes reads as a failure; a missing desc makes it null
	 * rather than empty.
	 */
	String strErrorMessage="";
	/**
	 * Filled from desc when strRes is exactly SUCCESS, in cases 3 to 9, 16, 18 and 19.
	 */
	String strSuccessMessage="";
	/**
	 * Only request type 19 sets this and strPath, from attributes of its tree element.
	 */
	String strFileCount="";
	String strPath="";
	/**
	 * Set by a type 8 tree element whose api_type is md5, compared ignoring case; nothing sets it
	 * back to false.
	 */
	Boolean isApiTypeMd5=false;
	
	/**
	 * One map shared by every header element of a parse: all header attributes land here and the
	 * same instance is appended each time, so later puts show through every earlier list entry.
	 */
	Hashtable<String, String> tableData=null;
	/**
	 * Replaced with a new map for each item element, so item entries in totalList stay
	 * independent.
	 */
	Hashtable<String, String> tableDriveDetails=null;
	
	ArrayList<Hashtable<String, String>> totalList=null;
	/**
	 * Insertion index into totalList; each add(i, ...) paired with an increment keeps it equal to
	 * the list size, so the add appends.
	 */
	int i=0;
	
	
	/**
	 * Folder path passed to the context-taking overloads; addDataToFileDB stores it as the
	 * reference folder of every row.
	 */
	String filePath;
	/**
	 * Null until a context-taking overload runs, and kept across later calls; case 8 uses it to
	 * choose between the list and the database.
	 */
	Context myCon;
	/**
	 * Collects the share text that request type 9 builds from filehref elements.
	 */
	StringBuffer strLinkBuffer=null;
	
	/**
	 * Only read by the two add methods, where it picks which log line is written.
	 */
	ArrayList<Hashtable<String, String>> phoneData=null;
	
	/**
	 * Must be assigned by the caller before any database insert runs; each insert method closes it
	 * in a finally block after its row.
	 */
	public DatabaseUtils.InsertHelper insertHelper;
	
	String strDeviceID="";
	String strDeviceName="";
	/**
	 * Chooses search, file or fav handling for case 8 items; only the four-argument overload sets
	 * it.
	 */
	String strOptType="";
	
	/**
	 * Starts with empty result state and an empty list, and records the device ID from Utility and
	 * the device model.
	 */
	public XMLParser(int requestType,Context contxt)
	{
		this.nReqType = requestType;
		tableData = new Hashtable<String, String>();
		totalList = new ArrayList<Hashtable<String,String>>();
		i = 0;
		strRes = "";
		strErrorMessage = "";
		strSuccessMessage = "";
		strLinkBuffer=new StringBuffer();
		strDeviceID = Utility.getDeviceID(contxt);
		strDeviceName = android.os.Build.MODEL;
	}
	
	/**
	 * Text content is ignored: every value this handler keeps comes from element attributes in
	 * startElement.
	 */
	@Override
	public void characters(char[] ch, int start, int length) 
	{
		
	}

	@Override
	public void endDocument() 
	{
		
	}

	/**
	 * No work happens when an element closes; all state spans the whole document.
	 */
	@Override
	public void endElement(String uri, String localName, String qName) 
	{
		
		
	}
	
	@Override
	public void startDocument() 
	{
		
	}

	// External entities are never fetched; they resolve to empty content.
	@Override
	public InputSource resolveEntity(String publicId, String systemId) throws IOException, SAXException
	{
		return new InputSource(new StringReader(""));
	}

	/**
	 * Dispatches on nReqType; within each case only specific element names do anything. Where one
	 * attribute decides how later ones are read, their order in the element matters.
	 */
	@Override
	public void startElement(String uri, String sNodeName, String qName,
			Attributes sAttr) 
	{
		switch (nReqType) 
		{
			case 0:
				// Because both branches assign, strRes takes the value of the first attribute
				// whatever its name, and later attributes leave it alone. For login res="FAIL"
				// desc="x", strRes becomes FAIL and strErrorMessage becomes x.
				if(sNodeName.equals("login"))
				{
					for(int ii=0;ii<sAttr.getLength();ii++)
					{
						String strName = sAttr.getLocalName(ii);
						String strValue = sAttr.getValue(strName);
						if(strRes.equals(""))
						{
							if(strName.equals("res"))
								strRes = strValue;
							else
								strRes = strValue;
						}
						// The check reruns after every attribute, but getValue looks desc up
						// across the whole element, so each run stores the same message.
						if(strRes.equals("FAIL"))
							strErrorMessage = sAttr.getValue("desc");
						
						tableData.put(strName, strValue);
					}
					// Appends the shared header map; the item branch below adds fresh maps after
					// it.
					totalList.add(i,tableData);
					this.i = i + 1;
				}
				else if(sNodeName.equals("item"))
				{
					tableDriveDetails = new Hashtable<String, String>();
					for(int ii=0;ii<sAttr.getLength();ii++)
					{
						String sLocalName = sAttr.getLocalName(ii);
						String sValue = sAttr.getValue(sLocalName); 
						tableDriveDetails.put(sLocalName, sValue);
					}
					totalList.add(i,tableDriveDetails);
					this.i = i + 1;
				}
				break;

			case 1:
				// Handles listing responses the same way as login: a header map followed by one
				// map per item.
				if(sNodeName.equals("listing"))
				{
					for(int ii=0;ii<sAttr.getLength();ii++)
					{
						String strName = sAttr.getLocalName(ii);
						String strValue = sAttr.getValue(strName);
						if(strRes.equals(""))
						{
							if(strName.equals("res"))
								strRes = strValue;
							else
								strRes = strValue;
						}
						if(strRes.equals("FAIL"))
							strErrorMessage = sAttr.getValue("desc");
						
						tableData.put(strName, strValue);
					}
					totalList.add(i,tableData);
					this.i = i + 1;
				}
				else if(sNodeName.equals("item"))
				{
					tableDriveDetails = new Hashtable<String, String>();
					for(int ii=0;ii<sAttr.getLength();ii++)
					{
						String sLocalName = sAttr.getLocalName(ii);
						String sValue = sAttr.getValue(sLocalName); 
						tableDriveDetails.put(sLocalName, sValue);
					}
					totalList.add(i,tableDriveDetails);
					this.i = i + 1;
				}
				break;
				
			case 2:
				// Handles searchlist responses like login and listing.
				if(sNodeName.equals("searchlist"))
				{
					for(int ii=0;ii<sAttr.getLength();ii++)
					{
						String strName = sAttr.getLocalName(ii);
						String strValue = sAttr.getValue(strName);
						if(strRes.equals(""))
						{
							if(strName.equals("res"))
								strRes = strValue;
							
							else
								strRes = strValue;
						}
						if(strRes.equals("FAIL"))
							strErrorMessage = sAttr.getValue("desc");
						
						tableData.put(strName, strValue);
					}
					totalList.add(i,tableData);
					this.i = i + 1;
				}
				else if(sNodeName.equals("item"))
				{
					tableDriveDetails = new Hashtable<String, String>();
					for(int ii=0;ii<sAttr.getLength();ii++)
					{
						String sLocalName = sAttr.getLocalName(ii);
						String sValue = sAttr.getValue(sLocalName); 
						tableDriveDetails.put(sLocalName, sValue);
					}
					totalList.add(i,tableDriveDetails);
					this.i = i + 1;
				}
				// no break: a forgotpassword element is also handled here

			case 3:
				// Unlike cases 0 to 2, a SUCCESS status also fills strSuccessMessage, which
				// getForgotPassMessage returns.
				if(sNodeName.equals("forgotpassword"))
				{
					for(int ii = 0 ; ii < sAttr.getLength() ; ii++)
					{
						String strName = sAttr.getLocalName(ii);
						String strValue = sAttr.getValue(strName);
						if(strRes.equals(""))
						{
							if(strName.equals("res"))
								strRes = strValue;
							else
								strRes = strValue;
						}
						if(strRes.equals("FAIL"))
							strErrorMessage = sAttr.getValue("desc");
						else if (strRes.equals("SUCCESS"))
							strSuccessMessage = sAttr.getValue("desc");
						tableData.put(strName, strValue);
					}
					totalList.add(i,tableData);
					this.i = i + 1;
				}
				break;

			case 4:
				// Share responses; header attributes only, with both failure and success messages
				// captured.
				if(sNodeName.equals("share"))
				{
					for(int ii=0;ii<sAttr.getLength();ii++)
					{
						String strName = sAttr.getLocalName(ii);
						String strValue = sAttr.getValue(strName);
						if(strRes.equals(""))
						{
							if(strName.equals("res"))
								strRes = strValue;
								
							else
								strRes = strValue;
						}
						if(strRes.equals("FAIL"))
							strErrorMessage = sAttr.getValue("desc");
						else if(strRes.equals("SUCCESS"))
							strSuccessMessage = sAttr.getValue("desc");
						
						tableData.put(strName, strValue);
					}
					totalList.add(i,tableData);
					this.i = i +1;
				}
				break;

			case 5:
				// Account info responses; the whole element becomes the one header map.
				if(sNodeName.equals("accountinfo"))
				{
					for(int ii=0;ii<sAttr.getLength();ii++)
					{
						String strName = sAttr.getLocalName(ii);
						String strValue= sAttr.getValue(strName);
						if(strRes.equals(""))
						{
							if(strName.equals("res"))
								strRes = strValue;
							else
								strRes = strValue;
						}
						if(strRes.equals("FAIL"))
							strErrorMessage = sAttr.getValue("desc");
						else if (strRes.equals("SUCCESS"))
							strSuccessMessage = sAttr.getValue("desc");
						
						tableData.put(strName, strValue);
					}
					totalList.add(i,tableData);
					this.i = i +1;
				}
				break;

			case 6:
				// Restore responses, handled like share and accountinfo.
				if(sNodeName.equals("restore"))
				{
					for(int ii=0;ii<sAttr.getLength();ii++)
					{
						String strName = sAttr.getLocalName(ii);
						String strValue = sAttr.getValue(strName);
						if(strRes.equals(""))
						{
							if(strName.equals("res"))
								strRes = strValue;
							else
								strRes = strValue;
						}
						if(strRes.equals("FAIL"))
							strErrorMessage = sAttr.getValue("desc");
						else if(strRes.equals("SUCCESS"))
							strSuccessMessage = sAttr.getValue("desc");
						
						tableData.put(strName, strValue);
					}
					totalList.add(i,tableData);
					this.i = i+1;
				}
				break;

			case 7:
				// encvalidate responses, handled like restore.
				if(sNodeName.equals("encvalidate"))
				{
					for(int ii=0;ii<sAttr.getLength();ii++)
					{
						String strName = sAttr.getLocalName(ii);
						String strValue = sAttr.getValue(strName);
						if(strRes.equals(""))
						{
							if(strName.equals("res"))
								strRes = strValue;
							else
								strRes = strValue;
						}
						if(strRes.equals("FAIL"))
							strErrorMessage = sAttr.getValue("desc");
						else if(strRes.equals("SUCCESS"))
							strSuccessMessage = sAttr.getValue("desc");
						
						tableData.put(strName, strValue);
					}
					totalList.add(i,tableData);
					this.i = i+1;
				}
				break;

			case 8:
				// Here strRes comes from the message attribute alone, not from the first
				// attribute. error is matched ignoring case, while SUCCESS must match exactly.
				if(sNodeName.equals("tree"))
				{
					for(int ii=0;ii<sAttr.getLength();ii++)
					{
						String strName = sAttr.getLocalName(ii);
						String strValue = sAttr.getValue(strName);
						if(strRes.equals(""))
						{
							if(strName.equalsIgnoreCase("message"))
								strRes = strValue;
							
						}
						if(strName.equalsIgnoreCase("api_type") && strValue.equalsIgnoreCase("md5"))
							isApiTypeMd5=true;
						if(strRes.equalsIgnoreCase("error"))
							strErrorMessage = sAttr.getValue("desc");
						else if(strRes.equals("SUCCESS"))
							strSuccessMessage = sAttr.getValue("desc");
						
						tableData.put(strName, strValue);
					}
					totalList.add(i,tableData);
					this.i = i+1;
				}
				else if(sNodeName.equals("item"))
				{
					tableDriveDetails = new Hashtable<String, String>();
					for(int ii=0;ii<sAttr.getLength();ii++)
					{
						String sLocalName = sAttr.getLocalName(ii);
						String sValue = sAttr.getValue(sLocalName); 
						tableDriveDetails.put(sLocalName, sValue);
					}
					// Without a context, items are listed as in the other cases. With one,
					// strOptType routes them: search rows to addDataToSearchDB, file rows to
					// addDataToFileDB.
					if (myCon == null)
						totalList.add(i,tableDriveDetails);
					else {
						if(strOptType.equalsIgnoreCase("search"))
							addDataToSearchDB(tableDriveDetails);
						else if(strOptType.equalsIgnoreCase("file"))
							addDataToFileDB(tableDriveDetails);
						else if(strOptType.equalsIgnoreCase("fav"))
							;
						}
					this.i = i + 1;
				}
				break;
				
			case 9:
				// Status is the res attribute, matched ignoring case. Both error and FAIL, in any
				// case, count as failures.
				if(sNodeName.equals("share"))
				{
					for(int ii=0;ii<sAttr.getLength();ii++)
					{
						String strName = sAttr.getLocalName(ii);
						String strValue = sAttr.getValue(strName);
						if(strRes.equals(""))
						{
							if(strName.equalsIgnoreCase("res"))
								strRes = strValue;
								
						}
						if(strRes.equalsIgnoreCase("error") || strRes.equalsIgnoreCase("FAIL"))
							strErrorMessage = sAttr.getValue("desc");
						else if(strRes.equals("SUCCESS"))
							strSuccessMessage = sAttr.getValue("desc");
						
						tableData.put(strName, strValue);
					}
					totalList.add(i,tableData);
					this.i = i+1;
				}
				else if (sNodeName.equals("filehref")) 
				{
					for (int ii = 0; ii < sAttr.getLength(); ii++) 
					{
						String strName = sAttr.getLocalName(ii);
						String strValue = sAttr.getValue(strName);
						if (strName.equalsIgnoreCase("name"))
							strLinkBuffer.append(strValue + ":<br>");
						else if (strName.equalsIgnoreCase("href"))
							strLinkBuffer.append(strValue + "<br><br><br>");
					}
				}
				break;

			case 18:
				// Change-password responses, handled like forgotpassword.
				if(sNodeName.equals("changepassword"))
				{
					for(int ii = 0 ; ii < sAttr.getLength() ; ii++)
					{
						String strName = sAttr.getLocalName(ii);
						String strValue = sAttr.getValue(strName);
						if(strRes.equals(""))
						{
							if(strName.equals("res"))
								strRes = strValue;
							else
								strRes = strValue;
						}
						if(strRes.equals("FAIL"))
							strErrorMessage = sAttr.getValue("desc");
						else if (strRes.equals("SUCCESS"))
							strSuccessMessage = sAttr.getValue("desc");
						tableData.put(strName, strValue);
					}
					totalList.add(i,tableData);
					this.i = i + 1;
				}
				break;

			case 17:
				// Sign-up responses capture only a failure message; item elements are listed as
				// separate maps.
				if(sNodeName.equals("signup"))
				{
					for(int ii = 0 ; ii < sAttr.getLength() ; ii++)
					{
						String strName = sAttr.getLocalName(ii);
						String strValue = sAttr.getValue(strName);
						if(strRes.equals(""))
						{
							if(strName.equals("res"))
								strRes = strValue;
							else
								strRes = strValue;
						}
						if(strRes.equals("FAIL"))
							strErrorMessage = sAttr.getValue("desc");
						tableData.put(strName, strValue);
					}
					totalList.add(i,tableData);
					this.i = i + 1;
				}
				else if(sNodeName.equals("item"))
				{
					tableDriveDetails = new Hashtable<String, String>();
					for(int ii = 0 ; ii < sAttr.getLength() ; ii++)
					{
						String sLocalName = sAttr.getLocalName(ii);
						String sValue = sAttr.getValue(sLocalName); 
						tableDriveDetails.put(sLocalName, sValue);
					}
					totalList.add(i,tableDriveDetails);
					this.i = i + 1;
				}
				break;

			case 19:
				// Status comes from message as in case 8, and this case also pulls path and
				// filecount for their getters.
				if(sNodeName.equals("tree"))
				{	
					for(int ii = 0 ; ii < sAttr.getLength() ; ii++)
					{
						String strName = sAttr.getLocalName(ii);
						String strValue = sAttr.getValue(strName);
						
						// getFilePath returns this value, not the filePath field set by
						// parseDocument.
						if(strName.equalsIgnoreCase("path"))
							strPath=strValue;
						
						if(strName.equalsIgnoreCase("filecount"))
							strFileCount=strValue;
						
						if(strRes.equals(""))
						{
							if(strName.equalsIgnoreCase("message"))
								strRes = strValue;
								
						}

						if(strRes.equalsIgnoreCase("error"))
							strErrorMessage = sAttr.getValue("desc");
						else if(strRes.equals("SUCCESS"))
							strSuccessMessage = sAttr.getValue("desc");
						
						tableData.put(strName, strValue);
					}
					totalList.add(i,tableData);
					this.i = i+1;
				}
				break;
			case 15:
				if(sNodeName.equals("item"))
				{
					tableDriveDetails = new Hashtable<String, String>();
					// Both start empty for each item, so an item without a question attribute adds
					// an empty map.
					String question="", answer = "";
					for(int ii = 0 ; ii < sAttr.getLength() ; ii++)
					{
						String sLocalName = sAttr.getLocalName(ii);
						String sValue = sAttr.getValue(sLocalName); 
						if(sLocalName.equalsIgnoreCase("question"))
							question = sValue;
						else if(sLocalName.equalsIgnoreCase("answer"))
							answer = sValue;
						// The put runs after every attribute once a question is known. For
						// answer="b" question="a", the map ends as {"a"="b"}.
						if(!question.equals(""))
							tableDriveDetails.put(question,answer);
						
					}
					totalList.add(i,tableDriveDetails);
					this.i = i + 1;
				}
				break;
			case 16:
				// The tree header is read like case 19 without path or filecount. Its item
				// elements are handled below rather than as separate maps.
				if(sNodeName.equals("tree"))
				{	
					for(int ii = 0 ; ii < sAttr.getLength() ; ii++)
					{
						String strName = sAttr.getLocalName(ii);
						String strValue = sAttr.getValue(strName);
						
						if(strRes.equals(""))
						{
							if(strName.equalsIgnoreCase("message"))
								strRes = strValue;
								
						}

						if(strRes.equalsIgnoreCase("error"))
							strErrorMessage = sAttr.getValue("desc");
						else if(strRes.equals("SUCCESS"))
							strSuccessMessage = sAttr.getValue("desc");
						
						tableData.put(strName, strValue);
					}
					totalList.add(i,tableData);
					this.i = i+1;
				}
				else if(sNodeName.equals("item"))
				{
					// Cleared per item so each item's own message decides. After the parse, strRes
					// holds the last item's message, or is empty if that item had none.
					strRes="";
					for(int ii = 0 ; ii < sAttr.getLength() ; ii++)
					{
						String strName = sAttr.getLocalName(ii);
						String strValue = sAttr.getValue(strName);
						
						if(strRes.equals(""))
						{
							if(strName.equalsIgnoreCase("message"))
								strRes = strValue;
								
						}

						if(strRes.equalsIgnoreCase("FAIL"))
							strErrorMessage = sAttr.getValue("desc");
						else if(strRes.equals("SUCCESS"))
							strSuccessMessage = sAttr.getValue("desc");
						
						// Item attributes go into the shared header map and overwrite keys with
						// the same name, and that one map is appended again for each item.
						tableData.put(strName, strValue);
					}
					
					totalList.add(i,tableData);
					this.i = i+1;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Exceptions propagate to the caller. strOptType is left as it was, so on a fresh instance
	 * case 8 items match none of search, file or fav.
	 */
	public void parseDocument(InputStream inputStream,Context pContext,String filePath) throws ParserConfigurationException, SAXException, IOException 
	{
		this.myCon=pContext;
		this.filePath=filePath;
		SAXParserFactory spf = SAXParserFactory.newInstance();
		SAXParser sp = spf.newSAXParser();		
		InputSource inputSource = new InputSource(inputStream);
		sp.parse(inputSource, this);		
	}
	
	/**
	 * Leaves myCon unchanged, so on a fresh instance case 8 items go to totalList. Errors are
	 * printed and swallowed, and anything gathered before the failure stays readable through the
	 * getters.
	 */
	public void parseDocument(String strXML) 
	{
		SAXParserFactory spf = SAXParserFactory.newInstance();
		
		try 
		{
			SAXParser sp;
			sp = spf.newSAXParser();
		
			// getBytes uses the platform default charset, so the parser sees the string in that
			// encoding.
			InputSource inputSource = new InputSource(new ByteArrayInputStream(strXML.getBytes()));
			
			sp.parse(inputSource, this);
		} 
		catch (SAXException e)
		{
			e.printStackTrace();
		} 
		catch (ParserConfigurationException e)
		{
			e.printStackTrace();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		} 
		catch (Exception e1) 
		{
			e1.printStackTrace();
		}
	}
	
	/**
	 * Sets the context, base folder and operation type that route case 8 items into the database;
	 * errors are handled as in the one-argument overload.
	 */
	public void parseDocument(String strXML,Context pContext,String filepath,String strOptType) 
	{
		this.myCon=pContext;
		this.filePath=filepath;
		this.strOptType =strOptType;
		SAXParserFactory spf = SAXParserFactory.newInstance();
		
		try 
		{
			SAXParser sp;
			sp = spf.newSAXParser();
		
			InputSource inputSource = new InputSource(new ByteArrayInputStream(strXML.getBytes()));
			
			sp.parse(inputSource, this);
		} 
		catch (SAXException e)
		{
			e.printStackTrace();
		} 
		catch (ParserConfigurationException e)
		{
			e.printStackTrace();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		} 
		catch (Exception e1) 
		{
			e1.printStackTrace();
		}
	}

	/**
	 * Returns the field itself, so later parses on this instance change the list a caller already
	 * holds.
	 */
	public ArrayList<Hashtable<String, String>> getTotalList()
	{
		return totalList;
	}
	
	public String getResponse()
	{
		return strRes;
	}
	
	public String getErrorMessage()
	{
		return strErrorMessage;
	}
	
	/**
	 * Returns the success message from whichever request type set it, not only forgot-password
	 * responses.
	 */
	public String getForgotPassMessage()
	{
		return strSuccessMessage;
	}
	
	public String getFilecount()
	{
		return strFileCount;
	}
	
	public String getFilePath()
	{
		return strPath;
	}
	
	/**
	 * Empty unless a type 9 response contained filehref elements.
	 */
	public String getShareLink()
	{
		return strLinkBuffer.toString();
	}
	
	public Boolean isApiTypeMd5()
	{
		return isApiTypeMd5;
	}
	
	/**
	 * Maps one search item's attributes onto the fourteen-value row layout that
	 * insertDataToSearchInfo1 binds by position. Items named contacts.xml or events.xml are not
	 * written.
	 */
	@SuppressWarnings("deprecation")
	private void addDataToSearchDB(Hashtable<String, String> hShData)
	{
		 ArrayList<String> shFileData = new ArrayList<String>();
		 
		 String thumb = hShData.get("thumb");
		 String resName = hShData.get("resname");
		 String path = hShData.get("path");
		 // A missing thumb attribute is stored as N.
		 if(thumb == null) thumb = "N";
		 String lmd = hShData.get("lmd");
		 String size = hShData.get("size");
		 String resType = hShData.get("restype");
		 String ver= hShData.get("ver");
		 String attributes= hShData.get("attrib_star");
		 
		 String hasThumbnail = "FALSE";
		 
		 if(resType.equals("1"))
		 {
			 if(thumb.equalsIgnoreCase("n"))
			 {
				 hasThumbnail= "FALSE" ;
			 }
			 else
			 {
				 hasThumbnail = "TRUE" ;
			 }
		 }

		 String fileName = resName; 

		 // Drops the last character of any path other than the root, so "/docs/" is stored as
		 // "/docs" while "/" stays "/".
		 if(!path.equals("/"))
		 {
			 path =path.substring(0, path.length()-1);
		 }

		 String devicereferencepath ="noname";
		 String devicename=fileName;
		 String devicetype="folder";
				
		 // The branches differ only in the log line; devicetype stays folder in every case.
		 if(path.equals("/"))
		 {
			 if(phoneData!=null){		
				 		Log.e("addDataToSearchDBsmspar","devicetype = folder");
						
		     		}
		     else
		     		{
		     	Log.e("addDataToSearchDBsmspar","devicetype 1 = folder");
		     		}

		 }
		 else
		 {

			 Log.e("addDataToSearchDBsmspar","devicetype 2 = folder");
		 }
		 if(thumb == null)
		 {

			 thumb = "N";

		 }
		 String isCurrentDeviceStr="0";
		 String isDeviceStr="0";

		 // Positions must match the bind order in the insert methods. Slot 6 (insertiondate) is
		 // empty, 7 takes attrib_star into isshortcut, 8 takes thumb into hasthumbnail, 9 and 10
		 // are "0", 11 is folder, 12 repeats the file name and 13 is noname.
		 shFileData.add(0,fileName);
		 shFileData.add(1,resType);
		 shFileData.add(2,size);
		 shFileData.add(3,path);
		 shFileData.add(4,ver);
		 shFileData.add(5,lmd);
		 shFileData.add(6,"");
		 shFileData.add(7,attributes);
		 shFileData.add(8,thumb);
		 shFileData.add(9,isDeviceStr);
		 shFileData.add(10,isCurrentDeviceStr);
		 shFileData.add(11,devicetype);
		 shFileData.add(12,devicename);
		 shFileData.add(13,devicereferencepath);
		 
		 // These two names never reach the search table; every other item is inserted.
		 if( !fileName.equals("contacts.xml") && !fileName.equals("events.xml") ){
		 
			 insertDataToSearchInfo1(shFileData,myCon);
		 }
	}
	
	/**
	 * Builds the same fourteen-value row as addDataToSearchDB, but with two differences. The
	 * reference folder is the filePath given to parseDocument rather than the item's own path, and
	 * no file name is filtered out.
	 */
	@SuppressWarnings("deprecation")
	private void addDataToFileDB(Hashtable<String, String> hShData)
	{
		 ArrayList<String> shFileData = new ArrayList<String>();
		 
		 String ver= hShData.get("ver");
		 String thumb = hShData.get("thumb");
		 if(thumb == null) thumb = "N";
		 String resName = hShData.get("resname");
		 String lmd = hShData.get("lmd");
		 String size = hShData.get("size");
		 String resType = hShData.get("restype");
		 String attributes= hShData.get("attrib_star");
		 
		 String hasThumbnail = "FALSE";
		 
		 if(resType.equals("1"))
		 {
			 if(thumb.equalsIgnoreCase("n"))
			 {
				 hasThumbnail= "FALSE" ;
			 }
			 else
			 {
				 hasThumbnail = "TRUE" ;
			 }
		 }

		 String fileName = resName; 
		 // Stored as given, with no trailing-character trimming.
		 String path = filePath;

		 String devicereferencepath ="noname";
		 String devicename=fileName;
		 String devicetype="folder";
				
		 if(path.equals("/"))
		 {
			 if(phoneData!=null)
		     		{		
						Log.e("addDataToFileDBsmspar","devicetype  = folder");
						
		     		}
		     		else
		     		{
		     			Log.e("addDataToFileDBsmspar","devicetype 1 = folder");
		     		}

		 }
		 else
		 {

			 Log.e("addDataToFileDBsmspar","devicetype 2 = folder");
		 }
		
		 String isCurrentDeviceStr="0";
		 String isDeviceStr="0";

		 shFileData.add(0,fileName);
		 shFileData.add(1,resType);
		 shFileData.add(2,size);
		 shFileData.add(3,path);
		 shFileData.add(4,ver);
		 shFileData.add(5,lmd);
		 shFileData.add(6,"");
		 shFileData.add(7,attributes);
		 shFileData.add(8,thumb);
		 shFileData.add(9,isDeviceStr);
		 shFileData.add(10,isCurrentDeviceStr);
		 shFileData.add(11,devicetype);
		 shFileData.add(12,devicename);
		 shFileData.add(13,devicereferencepath);
		 
		 insertDataToFileInfo1(shFileData,myCon);
			 
	}
	
	/**
	 * Binds the fourteen row values to columns looked up by name on each call, then runs one
	 * insert. Errors are logged, and the helper is closed whether or not execute succeeded.
	 */
	public void insertDataToFileInfo1(ArrayList<String> fdata,Context contxt)
	{
		try
		{
			insertHelper.prepareForInsert();
	
			int filenameIndex = insertHelper.getColumnIndex("filename");
			insertHelper.bind(filenameIndex,fdata.get(0).toString());
	
			int filetypeIndex = insertHelper.getColumnIndex("filetype");
			insertHelper.bind(filetypeIndex,fdata.get(1).toString());
	
			int contentlengthIndex = insertHelper.getColumnIndex("contentlength");
			insertHelper.bind(contentlengthIndex,fdata.get(2).toString());
	
			int referencefolderIndex = insertHelper.getColumnIndex("referencefolder");
			insertHelper.bind(referencefolderIndex,fdata.get(3).toString());//referencefolder
	
			int versionIndex = insertHelper.getColumnIndex("version");
			insertHelper.bind(versionIndex,fdata.get(4).toString());//version
	
			int lastmodifieddateIndex = insertHelper.getColumnIndex("lastmodifieddate");
			insertHelper.bind(lastmodifieddateIndex,fdata.get(5).toString());//lastmodifieddate
	
			int insertiondateIndex = insertHelper.getColumnIndex("insertiondate");
			insertHelper.bind(insertiondateIndex,fdata.get(6).toString());//insertiondate
	
			int isshortcutIndex = insertHelper.getColumnIndex("isshortcut");
			insertHelper.bind(isshortcutIndex,fdata.get(7).toString());//isshortcut
	
			int hasthumbnailDeviceIndex = insertHelper.getColumnIndex("hasthumbnail");
			insertHelper.bind(hasthumbnailDeviceIndex,fdata.get(8).toString());//hasthumbnail
	
			int isdeviceIndex = insertHelper.getColumnIndex("isdevice");
			insertHelper.bind(isdeviceIndex,fdata.get(9).toString());//isdevice
	
			int iscurrentdeviceIndex = insertHelper.getColumnIndex("iscurrentdevice");
			insertHelper.bind(iscurrentdeviceIndex,fdata.get(10).toString());//iscurrentdevice
	
			int devicetypeIndex = insertHelper.getColumnIndex("devicetype");
			insertHelper.bind(devicetypeIndex,fdata.get(11).toString());//devicetype
	
			int devicenameIndex = insertHelper.getColumnIndex("devicename");
			insertHelper.bind(devicenameIndex,fdata.get(12).toString());//devicename
	
			int devicereferencepathIndex = insertHelper.getColumnIndex("devicereferencepath");
			insertHelper.bind(devicereferencepathIndex,fdata.get(13).toString());//devicereferencepath
	
			insertHelper.execute();
		}
		catch (Exception e) {
			Log.e("XMLParser", "Insert into file table failed", e);
		}
		finally 
		{
			insertHelper.close();
		}
		
	}
	
	/**
	 * Uses the same column binding as insertDataToFileInfo1. An exception is caught with nothing
	 * logged, so the caller cannot tell whether the row was written.
	 */
	public void insertDataToFavInfo1(ArrayList<String> fdata,Context contxt)
	{
		try 
		{
			insertHelper.prepareForInsert();
	
			int filenameIndex = insertHelper.getColumnIndex("filename");
			insertHelper.bind(filenameIndex,fdata.get(0).toString());
	
			int filetypeIndex = insertHelper.getColumnIndex("filetype");
			insertHelper.bind(filetypeIndex,fdata.get(1).toString());
	
			int contentlengthIndex = insertHelper.getColumnIndex("contentlength");
			insertHelper.bind(contentlengthIndex,fdata.get(2).toString());
	
			int referencefolderIndex = insertHelper.getColumnIndex("referencefolder");
			insertHelper.bind(referencefolderIndex,fdata.get(3).toString());//referencefolder
	
			int versionIndex = insertHelper.getColumnIndex("version");
			insertHelper.bind(versionIndex,fdata.get(4).toString());//version
	
			int lastmodifieddateIndex = insertHelper.getColumnIndex("lastmodifieddate");
			insertHelper.bind(lastmodifieddateIndex,fdata.get(5).toString());//lastmodifieddate
	
			int insertiondateIndex = insertHelper.getColumnIndex("insertiondate");
			insertHelper.bind(insertiondateIndex,fdata.get(6).toString());//insertiondate
	
			int isshortcutIndex = insertHelper.getColumnIndex("isshortcut");
			insertHelper.bind(isshortcutIndex,fdata.get(7).toString());//isshortcut
	
			int hasthumbnailDeviceIndex = insertHelper.getColumnIndex("hasthumbnail");
			insertHelper.bind(hasthumbnailDeviceIndex,fdata.get(8).toString());//hasthumbnail
	
			int isdeviceIndex = insertHelper.getColumnIndex("isdevice");
			insertHelper.bind(isdeviceIndex,fdata.get(9).toString());//isdevice
	
			int iscurrentdeviceIndex = insertHelper.getColumnIndex("iscurrentdevice");
			insertHelper.bind(iscurrentdeviceIndex,fdata.get(10).toString());//iscurrentdevice
	
			int devicetypeIndex = insertHelper.getColumnIndex("devicetype");
			insertHelper.bind(devicetypeIndex,fdata.get(11).toString());//devicetype
	
			int devicenameIndex = insertHelper.getColumnIndex("devicename");
			insertHelper.bind(devicenameIndex,fdata.get(12).toString());//devicename
	
			int devicereferencepathIndex = insertHelper.getColumnIndex("devicereferencepath");
			insertHelper.bind(devicereferencepathIndex,fdata.get(13).toString());//devicereferencepath
	
			insertHelper.execute();
		}
		catch (Exception e)
		{
		}
		finally 
		{
			insertHelper.close();
		}
	}
	
	/**
	 * Returns true at the first entry whose Identifier is non-empty and occurs anywhere in
	 * SyncDataModel. With model "SM-G950F", an entry with Identifier "G950" matches. An entry
	 * lacking Identifier throws NullPointerException.
	 */
	private boolean isPhone(String SyncDataModel,ArrayList<Hashtable<String, String>> contactsHash)
	{
		boolean value=false;
		for(int i=0;i<contactsHash.size();i++)
		{
				Hashtable<String,String> mem = contactsHash.get(i);
				String strIdentifier = mem.get("Identifier");
				
				if(!strIdentifier.equals(""))
				{
					if(SyncDataModel.indexOf(strIdentifier)!= -1)
					{						
						value=true;
						break;
					}				 
				}
		}
		
		return value;
		
	}
	
	/**
	 * Scans like isPhone and returns the Type of the first matching entry, empty when none
	 * matches, or null if that entry has no Type.
	 */
	private String getPhoneType(String SyncDataModel,ArrayList<Hashtable<String, String>> contactsHash)
	{
		String value="";
			for(int i=0;i<contactsHash.size();i++)
			{
				Hashtable<String,String> mem=contactsHash.get(i);
				String strIdentifier = mem.get("Identifier");
				
				if(!strIdentifier.equals(""))
				{
					if(SyncDataModel.indexOf(strIdentifier)!= -1){
						
						String strType = mem.get("Type");
						value=strType;
						
						break;
					}	
				 
				}
		}
			return value;
		
	}
	/**
	 * Writes one search row with the shared column binding. A failed insert is swallowed and
	 * parsing moves on to the next item.
	 */
	public void insertDataToSearchInfo1(ArrayList<String> fdata,Context contxt)
	{
		try 
		{
			insertHelper.prepareForInsert();
	
			int filenameIndex = insertHelper.getColumnIndex("filename");
			insertHelper.bind(filenameIndex,fdata.get(0).toString());
	
			int filetypeIndex = insertHelper.getColumnIndex("filetype");
			insertHelper.bind(filetypeIndex,fdata.get(1).toString());
	
			int contentlengthIndex = insertHelper.getColumnIndex("contentlength");
			insertHelper.bind(contentlengthIndex,fdata.get(2).toString());
	
			int referencefolderIndex = insertHelper.getColumnIndex("referencefolder");
			insertHelper.bind(referencefolderIndex,fdata.get(3).toString());//referencefolder
	
			int versionIndex = insertHelper.getColumnIndex("version");
			insertHelper.bind(versionIndex,fdata.get(4).toString());//version
	
			int lastmodifieddateIndex = insertHelper.getColumnIndex("lastmodifieddate");
			insertHelper.bind(lastmodifieddateIndex,fdata.get(5).toString());//lastmodifieddate
	
			int insertiondateIndex = insertHelper.getColumnIndex("insertiondate");
			insertHelper.bind(insertiondateIndex,fdata.get(6).toString());//insertiondate
	
			int isshortcutIndex = insertHelper.getColumnIndex("isshortcut");
			insertHelper.bind(isshortcutIndex,fdata.get(7).toString());//isshortcut
	
			int hasthumbnailDeviceIndex = insertHelper.getColumnIndex("hasthumbnail");
			insertHelper.bind(hasthumbnailDeviceIndex,fdata.get(8).toString());//hasthumbnail
	
			int isdeviceIndex = insertHelper.getColumnIndex("isdevice");
			insertHelper.bind(isdeviceIndex,fdata.get(9).toString());//isdevice
	
			int iscurrentdeviceIndex = insertHelper.getColumnIndex("iscurrentdevice");
			insertHelper.bind(iscurrentdeviceIndex,fdata.get(10).toString());//iscurrentdevice
	
			int devicetypeIndex = insertHelper.getColumnIndex("devicetype");
			insertHelper.bind(devicetypeIndex,fdata.get(11).toString());//devicetype
	
			int devicenameIndex = insertHelper.getColumnIndex("devicename");
			insertHelper.bind(devicenameIndex,fdata.get(12).toString());//devicename
	
			int devicereferencepathIndex = insertHelper.getColumnIndex("devicereferencepath");
			insertHelper.bind(devicereferencepathIndex,fdata.get(13).toString());//devicereferencepath
	
			insertHelper.execute();
		} 
		catch (Exception e) 
		{
		} 
		finally 
		{
			insertHelper.close();
		}
	}
}
