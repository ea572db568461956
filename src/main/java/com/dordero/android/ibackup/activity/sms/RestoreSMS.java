/*
 * Restores backed-up text messages into the device SMS store. restoreMessages picks the source:
 * the local sms.xml under the app's external-storage folder when isMyPhone is set and that file
 * exists, otherwise the server. On the server path, getLatestVersion asks for the newest version
 * and downloadAndGetDataStructureFromXML fetches and parses that version. The parsed list goes to
 * restore, which inserts messages whose date is not already in the SMS store. restoreMessages and
 * restore report through a two-element boolean array, and the server address always comes from the
 * IBackupPrefFile preferences.
 */
package com.dordero.android.ibackup.activity.sms;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Built with its constructor as a plain object; the activity base supplies getSharedPreferences,
 * getContentResolver, getCacheDir and getPackageName once a base context is attached.
 */
public class RestoreSMS  extends AppCompatActivity {
	private boolean isMyPhone;
	private String userName;
	private String password;
	private String drivePath;
	/**
	 * Compared case-insensitively with the message and desc attributes of the server's version
	 * reply; NO_VERSION is also a possible return value of getLatestVersionFromXML.
	 */
	private static final String SUCCESS = "SUCCESS";
	private static final String ERROR = "ERROR";
	private static final String NO_VERSION = "NO FILE VERSIONS FOUND";


	/**
	 * Attaching the given context gives the inherited Context methods a base to delegate to;
	 * without it they would fail. drivePath is the remote folder under which /SMS/sms.xml is
	 * requested.
	 */
	public RestoreSMS(Context context,boolean isMyPhone,String userName,String password, String drivePath) {
		super();
		attachBaseContext(context);
		this.isMyPhone = isMyPhone;
		this.userName = userName;
		this.password = password;
		this.drivePath=drivePath;
	}

	/**
	 * Accesses the details from the XML file
	 * and passes it to the restore method
	 */
	public boolean[] restoreMessages() {
		// Index 0 set means restored or nothing to restore, index 1 set means failure; both start
		// false.
		boolean toRestore[]=new boolean[2];
		List<SMSInfo> restoredSmsList=new ArrayList<SMSInfo>();


		File smsSaveDir=android.os.Environment.getExternalStorageDirectory();

		try 
		{
			if(isMyPhone)
			{
				// Same folder the backup service writes sms.xml to; java.io.File collapses the
				// doubled slash, so the path ends in /sms/sms.xml.
				String FILENAME = smsSaveDir + "/Android/data/"
						+ getPackageName() + "/sms//sms.xml";
				File file=new File(FILENAME);

				if(!file.exists())
				{

					//IF NOT ALREADY AVAILABLE, DOWNLOAD THE XML FILE AND PASS TO PARSER
					//DOWNLOAD XML FILE AND STORE IT ON SD CARD TO PASS TO PARSER
					String latestVerNumber = getLatestVersion(userName, password, drivePath+"/SMS/sms.xml");
					// A null reply, ERROR or NO FILE VERSIONS FOUND ends the restore as a failure
					// without attempting a download.
					if(latestVerNumber == null || ERROR.equalsIgnoreCase(latestVerNumber) || NO_VERSION.equalsIgnoreCase(latestVerNumber)){
						toRestore[0]=false;
						toRestore[1]=true;

						return toRestore;
					}

					restoredSmsList=downloadAndGetDataStructureFromXML(userName, password, drivePath+"/SMS/sms.xml", latestVerNumber);
				}
				else
				{
					//PASS THE FILE TO PARSER
					XMLParser1 smsParser = new XMLParser1();	
					// The local file goes through an XMLParser1 instance, while downloaded files
					// go through the static parseXML.
					restoredSmsList = smsParser.parse(file);
				}
			}
			else
			{
				//ACCESS THE EVS SERVER AND DOWNLOAD THE APPROPRIATE XML FILE
				//DOWNLOAD XML FILE AND STORE ON SD CARD TEMPORARILY
				String latestVerNumber = getLatestVersion(userName, password, drivePath+"/SMS/sms.xml"); 
				// Same failure rule as the local-file branch.
				if(latestVerNumber == null || ERROR.equalsIgnoreCase(latestVerNumber) || NO_VERSION.equalsIgnoreCase(latestVerNumber)){
					toRestore[0]=false;
					toRestore[1]=true;
					return toRestore;
				}

				restoredSmsList=downloadAndGetDataStructureFromXML(userName, password, drivePath+"/SMS/sms.xml", latestVerNumber);
			}
		}	    
		catch (Throwable t) {

			// Any Throwable becomes the failure pair {false, true}; an OutOfMemoryError is dropped
			// without printing anything.
			if(t instanceof FileNotFoundException)
			{
				t.printStackTrace();
			}
			else if(t instanceof OutOfMemoryError){
			}else{
				t.printStackTrace();
			}
			toRestore[0]=false;
			toRestore[1]=true;
			return toRestore;
		}
		// A null or empty list counts as success with nothing inserted, giving {true, false};
		// otherwise restore decides the pair.
		if(restoredSmsList!=null && restoredSmsList.size()>0){
			toRestore=restore(restoredSmsList);
		}else{
			toRestore[0]=true;
			toRestore[1]=false;
		}

		return toRestore;

	}

	public String getLatestVersion(String username, final String password,String filePath)
	{

		String latestVerNumber=null;
		final String strServerAddress= getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE).getString("servername","");
		final String strUrl = "https://"+strServerAddress+"/evs/getVersions";
		StringBuffer xmlResponse = new StringBuffer();

		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(strUrl);

		//FOR HTTP POST WITH USERID,PASSWORD PARAMETERS
		List<NameValuePair> paramsList = new ArrayList<NameValuePair>();
		paramsList.add(new BasicNameValuePair("uid", username));
		paramsList.add(new BasicNameValuePair("pwd", password));

		paramsList.add(new BasicNameValuePair("p", filePath));

		try {	    	 	

			httpPost.setEntity(new UrlEncodedFormEntity(paramsList));	 	

			HttpResponse httpResponse = httpClient.execute(httpPost);
			HttpEntity httpEntity = httpResponse.getEntity();
			InputStream is = httpEntity.getContent();
			try {

			//THE STRINGBUFFER USED FOR CONVERTING THE RESPONSE STREAM TO STRING
			BufferedReader sBuffer = new BufferedReader(new InputStreamReader(is));

			String sResponse;
			while ((sResponse = sBuffer.readLine()) != null) 
			{
				// Lines are rejoined with a newline, so the text written to the temp file keeps
				// its line breaks.
				xmlResponse = xmlResponse.append(sResponse + "\n");
			}

			} finally {
				// Closing in finally releases the response stream even if reading throws.
				is.close();
			}

			latestVerNumber= getLatestVersionFromXML(xmlResponse.toString());	 	

		} 
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		} 
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return latestVerNumber;
	}


	/**
	 * Parses the version reply by way of a file and returns NO_VERSION or ERROR for an error tree.
	 * For a success tree it returns the last ver attribute found, and it returns null when there
	 * is none or parsing throws.
	 */
	public String getLatestVersionFromXML(String xmlResponse){

		// The reply is written to tmpversion.xml on external storage and then read back from that
		// file for DOM parsing.
		File file = new File(Environment.getExternalStorageDirectory() + "/tmpversion.xml");
		try{
			FileWriter fileWriter = new FileWriter(file);
			fileWriter.write(xmlResponse);
			fileWriter.close();
		}catch(Exception ee){
			ee.printStackTrace();
		}


		String latestVerNumber=null;
		InputSource is;

		try{

			is = new InputSource(new FileInputStream(file));

			DocumentBuilderFactory dBF = DocumentBuilderFactory.newInstance();
			DocumentBuilder dB = dBF.newDocumentBuilder();
			Document doc = dB.parse(is);

			NodeList versionsNode = doc.getElementsByTagName("tree");

			for (int i = 0; i < versionsNode.getLength(); i++) 
			{

				Node x = versionsNode.item(i);

				NamedNodeMap attribs = x.getAttributes();
				// A tree without a message attribute makes getNamedItem return null, so
				// getNodeValue throws; the catch then returns whatever version was found so far.
				Node messageNode = attribs.getNamedItem("message");
				String message = messageNode.getNodeValue();

				//IF THERE IS NO FILE - NO BACKUP HAS BEEN MADE YET
				if(ERROR.equalsIgnoreCase(message)){
					Node descNode = attribs.getNamedItem("desc");
					String desc = descNode.getNodeValue();
					if(NO_VERSION.equalsIgnoreCase(desc)){
						return NO_VERSION;
					}else{
						return ERROR;
					}
				} if(SUCCESS.equalsIgnoreCase(message)){
					// the last "item" child holds the latest version
					NodeList dataNode = x.getChildNodes();

					// Each item child overwrites latestVerNumber, so the last one in document
					// order wins: items with ver 1, 2, 3 give "3". The name check skips other
					// children, such as whitespace text nodes.
					for (int k = 0; k < dataNode.getLength(); k++) 
					{
						Node subversion = dataNode.item(k);

						if ("item".equals(subversion.getNodeName())) {
							Node verNode = subversion.getAttributes()
									.getNamedItem("ver");
							latestVerNumber = verNode.getNodeValue();
						}
					}
				}
			}

		}catch(Exception ee){
			ee.printStackTrace();
		}
		return latestVerNumber;
	}

	/**
	 * Downloads the given version of the SMS backup file and parses it
	 * into a list of messages.
	 */
	public List<SMSInfo> downloadAndGetDataStructureFromXML(String username, final String password,String filePath,String version)
	{
		// Posts uid, pwd, p and version to /evs/downloadFile, saves the reply to tmpsms.xml in the
		// app cache and parses it with XMLParser1.parseXML. Any failure is printed and leaves the
		// returned list empty, unless parseXML itself returns null.
		final String strServerAddress = getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE).getString("servername","");
		final String strUrl = "https://"+strServerAddress+"/evs/downloadFile";
		StringBuffer smsXMLStringBuffer = new StringBuffer();
		List<SMSInfo> smsMessagesList=new ArrayList<SMSInfo>();

		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(strUrl);

		//FOR HTTP POST WITH USERID,PASSWORD PARAMETERS
		List<NameValuePair> paramsList = new ArrayList<NameValuePair>();
		paramsList.add(new BasicNameValuePair("uid", username));
		paramsList.add(new BasicNameValuePair("pwd", password));

		paramsList.add(new BasicNameValuePair("p", filePath));
		paramsList.add(new BasicNameValuePair("version", version));

		try {	    	 	

			httpPost.setEntity(new UrlEncodedFormEntity(paramsList));

			HttpResponse httpResponse = httpClient.execute(httpPost);	//EXECUTE THE POST
			HttpEntity httpEntity = httpResponse.getEntity();			
			InputStream is = httpEntity.getContent();

			//EXTRACT THE RESPONSE AND STORE IN XMLSTRINGBUFFER
			BufferedReader smsXMLBuffer = new BufferedReader(new InputStreamReader(is));

			String strSMSXML;
			while ((strSMSXML = smsXMLBuffer.readLine()) != null) 
			{
				// Lines are appended with no separator, so line breaks in the reply are lost.
				smsXMLStringBuffer = smsXMLStringBuffer.append(strSMSXML);
			}

			is.close();

			// Adding 7, the length of "</tree>", makes the cut run from the first "<" through the
			// closing tree tag. When the reply has no "<", the start is -1, so subSequence throws
			// and the outer catch returns the empty list.
			String xmlResponse = smsXMLStringBuffer.toString().subSequence(smsXMLStringBuffer.toString().indexOf("<"), smsXMLStringBuffer.toString().indexOf("</tree>")+7).toString();

			File tempFile = new File(getCacheDir(), "tmpsms.xml");
			FileWriter fileWriter = new FileWriter(tempFile);
			// The temp file receives the full concatenated reply.
			fileWriter.write(smsXMLStringBuffer.toString());
			fileWriter.close();

			try{

				smsMessagesList= XMLParser1.parseXML(tempFile);

			}catch(Exception ee){
				ee.printStackTrace();
			}finally{
				// Deleted in finally, so the cache file is removed whether parsing succeeds or
				// throws.
				tempFile.delete();
			}

		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		return smsMessagesList;
	}
	
	
	public static void createDialogForNonExistantBackup(Context context)
	{
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage("No backup found. Do you want to backup now?");
	}

	/**
	 * Queries the existing SMS table and inserts every message of the
	 * given list whose date is not already present.
	 */
	public boolean[] restore(List<SMSInfo> messageList)
	{
		boolean toRestore[]=new boolean[2];

		/*FETCH THE EXISTING SMS DATA */
		Uri uri = Uri.parse("content://sms");

		Cursor cursor = (Cursor) getContentResolver().query(uri, null, null, null, null);

		String sDate = null, sBody = null;
		ArrayList<String> alContactDate = new ArrayList<String>();
		ArrayList<String> alContactBody = new ArrayList<String>();

		// Keyed by the date column text; a later row with the same date replaces the earlier body.
		Map<String, String> dateBodyMap = new HashMap<String, String>();

		while (cursor.moveToNext()) {

			int dateIndex = cursor.getColumnIndexOrThrow("date");
			sDate = cursor.getString(dateIndex);
			alContactDate.add(sDate);

			int bodyIndex = cursor.getColumnIndexOrThrow("body");
			sBody = cursor.getString(bodyIndex);
			alContactBody.add(sBody);
			dateBodyMap.put(sDate, sBody);
		}

		try{

			if (messageList != null) {

				for (int i = 0; i < messageList.size(); i++) {

					final SMSInfo smsData = messageList.get(i);
					final ContentValues values = new ContentValues();

					values.put("address", smsData.getAddress());
					values.put("person", smsData.getContactName());
					values.put("date", smsData.getDate());
					values.put("read", smsData.getRead());
					values.put("status", smsData.getStatus());
					values.put("type", smsData.getType());
					values.put("body", smsData.getBody());

					// The skip rule compares date strings only. A backup message dated
					// "1300000000000" is not inserted when any existing row has that exact date
					// text, whatever its body. The map is not updated after an insert, so two
					// backup messages sharing a new date are both inserted.
					if (!dateBodyMap
							.containsKey(smsData.getDate())) {

						getContentResolver().insert(uri, values);
					}

				}
				// Success is set only after the whole list is walked; a Throwable partway reports
				// {false, true} but leaves earlier inserts in place.
				toRestore[0]=true;
				toRestore[1]=false;
			}
			else
			{
				toRestore[0]=false;
				toRestore[1]=true;
			}
		}catch(Throwable t){
			toRestore[0]=false;
			toRestore[1]=true;
		}

		cursor.close();
		return toRestore;
	}
}
