/*
 * Runs a search against the local SQLite database and, when that query returns no rows, asks the
 * server to run the search instead. buildCursor drives this: it runs the first query, then
 * getSearchResultFromServer and OpenHttpConnectionForSearch fetch the results, an XML parser
 * writes the matching rows into the database, and buildCursor runs the query again. The status or
 * error text is left in strResult for getResult. Credentials and the server name come from the
 * IBackupPrefFile preferences. insert, update, delete and execSQL pass writes to small tasks, and
 * each task opens the writable database itself. A second request path fetches the account's device
 * list XML and stores it in preferences and in DeviceList.
 */
package com.dordero.android.ibackup.activity.cursorloader;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import com.dordero.android.ibackup.activity.DeviceList;
import com.dordero.android.ibackup.activity.R;
import com.dordero.android.ibackup.activity.database.DbFileInfo;
import com.dordero.android.ibackup.activity.util.ContactParser;
import com.dordero.android.ibackup.activity.util.HttpUtils;
import com.dordero.android.ibackup.activity.util.Utility;
import com.dordero.android.ibackup.activity.util.XMLParser;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.client.ClientProtocolException;

/**
 * strResult is written only in buildCursor, so getResult reports the outcome of the latest build
 * and is the empty string before any build.
 */
public class SearchSQLiteCursorLoader extends AbstractCursorLoader {
	/**
	 * The same helper serves the search query and is passed to every write task as its first
	 * parameter.
	 */
	SQLiteOpenHelper db=null;
	String rawQuery=null;
	String[] args=null;
	/**
	 * The search pattern is sent to the server only when the local query comes back empty.
	 */
	String strSearchQuery=null;
	/**
	 * OpenHttpConnectionForPrivateXML sets this from the RESTORE_STATUS response header, or to the
	 * empty string when the header is absent; getPrivateXMLFromServer reads it after that call
	 * returns.
	 */
	String strRestoreStatus=null;
	String strResult = "";
	/**
	 * This context is used for preferences, the client certificate socket factory and localized
	 * strings.
	 */
	Context con= null;

	public SearchSQLiteCursorLoader(Context context, SQLiteOpenHelper db, String query,
								String[] args,String strSearch) {
		super(context);
		
		this.db=db;
		this.rawQuery=query;
		this.args=args;
		strSearchQuery=strSearch;
		con = context;
	}
  
	@Override
	protected Cursor buildCursor() {
		Cursor c = db.getReadableDatabase().rawQuery(rawQuery, args);
		// Only a cursor that exists but is empty triggers the server search. A null cursor falls
		// to the else branch and is reported as SUCCESS.
		if(c != null && c.getCount()<=0)
		{	
			strResult = getSearchResultFromServer(strSearchQuery);
			// The empty cursor is closed and the query is run again so that rows the parser
			// inserted are returned. The second query runs even if the server search failed, in
			// which case the cursor may still be empty while strResult holds the error text.
			c.close();
			c = db.getReadableDatabase().rawQuery(rawQuery, args);
		}
		else
		{
			strResult = "SUCCESS";
		}
		return c;
	}
  
	@Override
	protected DbFileInfo getDb() {
		return null;
	}
  
	@Override
	public void dump(String prefix, FileDescriptor fd, PrintWriter writer,
								String[] args) {
		super.dump(prefix, fd, writer, args);
		writer.print(prefix);
		writer.print("rawQuery=");
		writer.println(rawQuery);
		writer.print(prefix);
		writer.print("args=");
		writer.println(Arrays.toString(args));
	}
  	

	////This function will return message of the search result
	public String getResult()
	{
		return strResult;
	}
	
	///Function to insert into db
	public void insert(String db_name, String column, ContentValues values) {
		// The parameters are passed by position. InsertTask casts them as helper, table,
		// null-column-hack column and values, so this order must match its doInBackground.
		new InsertTask(this).execute(db, db_name, column, values);
	}
  
	////Function to update into db
	public void update(String db_name, ContentValues values,
						String whereClause, String[] whereArgs)	{
		// UpdateTask reads these as helper, table, values, where clause and where args, in exactly
		// this order.
		new UpdateTask(this).execute(db, db_name, values, whereClause,
				whereArgs);
	}
  
  ////Function to delete from db
	public void delete(String db_name, String whereClause, String[] whereArgs) {
		// DeleteTask reads these as helper, table, where clause and where args.
		new DeleteTask(this).execute(db, db_name, whereClause, whereArgs);
	}
  
	///Function to change database table details using SQL query
	public void execSQL(String sql, Object[] args) {
		// ExecSQLTask reads these as helper, SQL text and bind arguments.
		new ExecSQLTask(this).execute(db, sql, args);
	}
  
	///Function to start new thread to get server address 
	private void getServerThreadCall()
	{
		Runnable runnable = new Runnable() {
			public void run() {
				// A missing username or password is read as the empty string and passed on as
				// such.
				SharedPreferences sharedPreferences = SearchSQLiteCursorLoader.this.getContext().getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
				String strUsername=sharedPreferences.getString("username", "");
				String strPassword=sharedPreferences.getString("password", "");
				
				HttpUtils.getServerAddress(strUsername,strPassword, con);
		    }
		};
	      
	    // The lookup runs on its own thread, so the caller returns at once without waiting for it.
	    Thread mythread = new Thread(runnable);
	    mythread.start();
	}
	
	/*
	 * This will fetch the search result according to the search pattern given by user. It will
	 * fetch search result and returns response in string variable specifying the search result.
	 *   			
	 */
	private String getSearchResultFromServer(String strSearchPattern) {
		InputStream inputStream = null;
		String url = "";
		String strUsername = "";
		String strPassword = "";
		String strServerName = "";
		String option="0";
		// This local value shadows the field; buildCursor copies the returned value into the
		// field.
		String strResult = null;
		String strErrorReport=null;
	
		SharedPreferences sharedPreferences =getContext().getSharedPreferences(
				"IBackupPrefFile", Context.MODE_PRIVATE);
	
		///Getting credentials
		strUsername = sharedPreferences.getString("username", "");
		strPassword = sharedPreferences.getString("password", "");
		strServerName = sharedPreferences.getString("servername","");
	
		////Framing the server URL for connecting
		url = "https://" + strServerName + "/sc/evs/searchFiles";
		
		// Whitespace around the pattern is removed before encoding, so "  cat " is sent as "cat".
		String strSearchkey=strSearchPattern.trim();
		////Connecting to server
		try {
			inputStream = OpenHttpConnectionForSearch(url, strUsername,
					strPassword, option,strSearchkey);
			// SUCCESS is provisional. It is replaced by a null-stream message, by the parser's
			// response, or by a catch branch.
			strResult = "SUCCESS";
	
			///If not connected to server
			if (inputStream == null)
				strResult = "Server not responding";
			else {
				////creating XML parser
				XMLParser xmlParser = new XMLParser(8,this.getContext().getApplicationContext());
				
				//////Parsing XML
				xmlParser.parseDocument(inputStream, this.getContext().getApplicationContext(), null,"search",false);

				///Committing the parsed rows
				try
				{
				 // Marking the transaction successful before endTransaction commits the rows the
				 // parser wrote; without it, endTransaction would roll them back. A failure here
				 // is ignored so that the parser's response is still read.
				 xmlParser.insertHelper.close();
				 xmlParser.db.setTransactionSuccessful();
				 xmlParser.db.endTransaction();
				} catch (Exception e) {
				}
				strResult = xmlParser.getResponse();
				
				// Any response other than SUCCESS is replaced by the parser's error message, so
				// the caller sees readable text rather than a status word.
				if (!strResult.equals("SUCCESS")) {
					
					if (strResult.equals("ERROR"))
					{	
						strErrorReport = xmlParser.getErrorMessage();
						// An invalid server address starts a background lookup of the server
						// address, but this request still returns the error text.
						if(strErrorReport.indexOf("INVALID SERVER ADDRESS")!=-1)
						{
							getServerThreadCall();
						}
						strResult = strErrorReport;
					} else {
						strErrorReport = xmlParser.getErrorMessage();
						strResult = strErrorReport;
					}
				}
			}
		} catch (ClientProtocolException clientProtocolException) {
			strResult = "Protocol not working(401 Unauthorised.) ";
		} catch (IOException ioException) {
			strResult = "No Internet Connection";
		 } catch (Exception e) {
				// Other failures return the last error message, which stays null unless the parser
				// had already reported one.
				strResult = strErrorReport;
				e.getStackTrace();
		}
		finally {
			// The stream is closed on every path, and failures while closing are ignored.
			try {
				if (inputStream != null)
					inputStream.close();
			} catch (Exception exception) {
			}
		}
		
		return strResult;
	}
	
  //Method to open http connection between server and application

	private InputStream OpenHttpConnectionForSearch(String urlString,
			String strUsername, String strPassword, String option,String strSearchkey)
			throws IOException {
		InputStream in = null;
		HttpsURLConnection connection = null;
		
		// The form body carries uid, pwd, searchkey and p, each URL-encoded as UTF-8. For example,
		// a search key "a b" with p "/" becomes searchkey=a+b&p=%2F.
		try {
			// Framing URL to send in request
			String urlParameters = "uid="+ URLEncoder.encode(strUsername,"UTF-8")+"&pwd="+
							URLEncoder.encode(strPassword,"UTF-8")+"&searchkey="+											
							URLEncoder.encode(strSearchkey,"UTF-8")+"&p="+URLEncoder.encode("/","UTF-8");
	
			URL url = new URL(urlString);
			// The cast assumes the URL is https; the URL built by the caller always starts with
			// https.
			connection = (HttpsURLConnection) url.openConnection();
			
			try {
				// Any of the four checked failures while building the client certificate socket
				// factory becomes an IOException carrying the localized message.
				SSLSocketFactory socketFactory =  Utility.getSSLSocketFactory_Certificate(con.getApplicationContext());
				connection.setSSLSocketFactory(socketFactory);
			
			} catch (CertificateException e1) {
				throw new IOException(con.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (NoSuchAlgorithmException e1) {
				throw new IOException(con.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (KeyStoreException e1) {
				throw new IOException(con.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (KeyManagementException e1) {
				throw new IOException(con.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			}

			// setDoOutput is required before the POST body can be written. Asking for gzip means
			// the response may need to be decompressed below.
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded;charset=UTF-8");
			connection.setRequestProperty("Accept-Encoding", "gzip");
			connection.setUseCaches(false);
			connection.setDoInput(true);
			connection.setDoOutput(true);
	
			// Send request
			DataOutputStream dataOutputStream = new DataOutputStream(
					connection.getOutputStream());
			// writeBytes keeps only the low byte of each char, which loses nothing here because
			// the encoded body is plain ASCII.
			dataOutputStream.writeBytes(urlParameters);
			dataOutputStream.flush();
			// Closing the output stream completes the request body before the response is read.
			dataOutputStream.close();
	
			// get Input stream
			    in = connection.getInputStream();
				    // When the server declares gzip encoding, the stream is wrapped so the caller
				    // reads decompressed XML; otherwise the raw stream is returned.
				    String contentEncoding = connection.getContentEncoding();
				    GZIPInputStream gin = null;
				    if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
				        gin = new GZIPInputStream(in);
				    }
	
				    if(gin != null)
				    	in = gin;
		} catch (ClientProtocolException clientProtocolException) {
			// Only the message is kept when the exception is rethrown.
			throw new ClientProtocolException(clientProtocolException.getMessage());
		} catch (IOException iOException) {
			// Every IOException in the block is rethrown as "No Internet Connection". This
			// includes the certificate setup error above and any error status raised by
			// getInputStream.
			throw new IOException("No Internet Connection");
		} 
	
		// Return InputStream
		return in;

	}	
	
	
	 
	///Used by insert()
	 private class InsertTask extends
				ContentChangingTask<Object, Void, Void> {
		 InsertTask(SearchSQLiteCursorLoader loader) {
				super(loader);
		 }
		   
		 @Override
		 protected Void doInBackground(Object... params) {
			 // The parameter positions follow the argument order used in insert().
			 SQLiteOpenHelper db=(SQLiteOpenHelper)params[0];
			 String db_name=(String)params[1];
			 String column=(String)params[2];
			 ContentValues values=(ContentValues)params[3];
			 // The row id returned by insert, or -1 on failure, is not used.
			 db.getWritableDatabase().insert(db_name, column, values);
			 	return (null);
		 }
	 }
	 
	 ///Used by update()
	 private class UpdateTask extends
	 ContentChangingTask<Object, Void, Void> {
	// this task is called on update on Table
		 UpdateTask(SearchSQLiteCursorLoader loader) {
			 super(loader);
		 }
	   
		 @Override
		 protected Void doInBackground(Object... params) {
			 SQLiteOpenHelper db=(SQLiteOpenHelper)params[0];
			 String db_name=(String)params[1];
			 ContentValues values=(ContentValues)params[2];
			 String whereClause=(String)params[3];
			 String[] whereArgs=(String[]) params[4];
			 // The count of updated rows is discarded.
			 db.getWritableDatabase().update(db_name, values, whereClause, whereArgs);
			 	return (null);
		 }
	 }
	 
	 
	 ///Used by delete()
	 private class DeleteTask extends
			ContentChangingTask<Object, Void, Void> {
	// this task is called on delete on Table
		 
		 DeleteTask(SearchSQLiteCursorLoader loader) {
			super(loader);
		 }
	   
		 @Override
		 protected Void doInBackground(Object... params) {
			 SQLiteOpenHelper db=(SQLiteOpenHelper)params[0];
			 String db_name=(String)params[1];
			 String whereClause=(String)params[2];
			 String[] whereArgs=(String[]) params[3]; 
			 // The count of deleted rows is discarded.
			 db.getWritableDatabase().delete(db_name, whereClause, whereArgs);
			 	return (null);
		 }
	}
	
	 private class ExecSQLTask extends
			 ContentChangingTask<Object, Void, Void> {

		 ExecSQLTask(SearchSQLiteCursorLoader loader) {
			 super(loader);
		 }
	   
		 @Override
		 protected Void doInBackground(Object... params) {
			 SQLiteOpenHelper db=(SQLiteOpenHelper)params[0];
			 String sql=(String)params[1];
			 Object[] args=(Object[])params[2];
			 // The bind arguments fill the ? placeholders in sql, in order.
			 db.getWritableDatabase().execSQL(sql, args);
			 	return (null);
		 }
	 }
	 
	 ///This method will fetch XML of all devices of this account.
	 private String getPrivateXMLFromServer() {
			InputStream inputStream = null;
			ByteArrayOutputStream bos =null;
			String url = "";
			String strUsername = "";
			String strPassword = "";
			String strServerName = "";
			String strResult = "";
			// The device ID and model name are handed to the parser so it can recognise the
			// current device among the account's devices.
			String devID= Utility.getDeviceID(getContext().getApplicationContext());
			String deviceName= Build.MODEL;
			SharedPreferences sharedPreferences = getContext()
					.getSharedPreferences("IBackupPrefFile",
							Context.MODE_PRIVATE);

			strUsername = sharedPreferences.getString("username", "");
			strPassword =sharedPreferences.getString("password", "");
			strServerName = sharedPreferences.getString("servername","");	
			// The stored value is decrypted only when it is not empty. Otherwise the empty string
			// is passed on, and the request then omits the pvtkey field.
			String strEncryptPvtKey = sharedPreferences.getString("encpassword", "");
			String strDecryptedPassword = strEncryptPvtKey;
			Context context = getContext().getApplicationContext();
			if(strEncryptPvtKey != null && !strEncryptPvtKey.equalsIgnoreCase("")) {
				strDecryptedPassword = Utility.getDecryptedPvtKey(context,strEncryptPvtKey);
			}
			
			url = "https://" + strServerName + "/evs/jsp/EVSLiteGetXml.jsp";

	
			try {
				inputStream = OpenHttpConnectionForPrivateXML(url, strUsername,strPassword,strDecryptedPassword);
	
				bos = new ByteArrayOutputStream();
				// The whole response is read into memory in 1024-byte chunks until read returns
				// -1.
				int i = 0;
				byte[] b = new byte[1024];
				ArrayList<Hashtable<String, String>> mylist = null;
				while ((i = inputStream.read(b)) >= 0) {
					bos.write(b, 0, i);
				}
	
				b = bos.toByteArray();
	
				String strXMLResult = new String(b, "UTF-8");
				if(strXMLResult.trim().equals(""))
				{
					strResult = "Server not responding";
				} 
				else if (!strRestoreStatus.equals("")) {
					strResult = "ERROR";
				} else {
					// On an invalid server address a background lookup starts, and the result
					// stays the empty string.
					if (strXMLResult.indexOf("INVALID SERVER ADDRESS")!= -1) {
						getServerThreadCall();
					} else {
						strResult = "SUCCESS";
						
						ContactParser contactParser = new ContactParser();
						
						// store the string in shared preferences to display devices again in case request times out of server.
						storeDeviceListInPreferences(strXMLResult); //store in SharedPreferences
						
						/////Parsing response XML
						contactParser.parseDocument(strXMLResult,devID,deviceName); 	
						if (contactParser.getDeviceIDList() == null) {
							mylist = new ArrayList<Hashtable<String, String>>();
						}
						// mylist always ends up non-null, either as the parser's device list or as
						// an empty list when the parser returns null.
						mylist = contactParser.getDeviceList();
						if (mylist == null) {
							mylist = new ArrayList<Hashtable<String, String>>();
						}
					
					    DeviceList.setDeviceList(mylist); //set it to DeviceList class
					}

				}
			} catch (ClientProtocolException clientProtocolException) {
				// These catch branches turn protocol, I/O and all other failures into fixed
				// user-facing messages.
				strResult = "Protocol not working(401 Unauthorised.) ";
			} catch (IOException ioException) {
				strResult = "No Internet Connection";
			} catch (Exception e) {
				strResult = "Operation failed.Try again.";
			} finally {
				try {
					if (inputStream != null)
						inputStream.close();
					if(bos !=null)
						bos.close();
				} catch (Exception exception) {
				}
			}
			return strResult;
	 }
	 
	 private void storeDeviceListInPreferences(String XMLString) {
		 	// The raw XML is stored under "devicelist" in the same preferences file that holds the
		 	// credentials. commit writes it synchronously.
		 	SharedPreferences sharedPrefs = con.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE); //store device list for next time
			SharedPreferences.Editor editor = sharedPrefs.edit();
			editor.putString("devicelist", XMLString);
			editor.commit(); //commit changes 	
			
	 }
	 
	 private InputStream OpenHttpConnectionForPrivateXML(String urlString,String strUsername,String strPassword,String strPassPhrase) throws IOException {
			InputStream in = null;
			HttpsURLConnection connection = null;
			String devID= Utility.getDeviceID(getContext().getApplicationContext());
			String deviceName= Build.MODEL;

    		try {
			// Framing URL to send in request
    			strUsername = URLEncoder.encode(strUsername, "UTF-8");
    			strPassword = URLEncoder.encode(strPassword, "UTF-8");
    			String devtype = URLEncoder.encode("android", "UTF-8");
    			String identifier = URLEncoder.encode(devID, "UTF-8");
    			deviceName = URLEncoder.encode(deviceName, "UTF-8");
    			String printcalendar = "&calendar=" + URLEncoder.encode("yes", "UTF-8");
    			String printAndroidFolderRestorePath = "&android_folders="+ URLEncoder.encode("yes", "UTF-8");
    			
    			// A null passphrase is normalised to the empty string so the equals check below
    			// cannot throw.
    			if(strPassPhrase == null)
    				strPassPhrase = "";
    			
    			
    			// The body has the form
    			// uid=…&pwd=…&Type=android&Identifier=…&Name=…&calendar=yes&android_folders=yes,
    			// and &pvtkey=… is added only when a passphrase is present.
    			String urlParameters = "uid="+ strUsername+"&pwd="+ strPassword+"&Type="+ devtype+"&Identifier="+ identifier+"&Name="+ deviceName + printcalendar + printAndroidFolderRestorePath;
    			if(!strPassPhrase.equals(""))
    			 urlParameters = urlParameters	+ "&pvtkey=" + URLEncoder.encode(strPassPhrase, "UTF-8");
			
				URL url = new URL(urlString);
				connection = (HttpsURLConnection) url.openConnection();
				try {
					SSLSocketFactory socketFactory =  Utility.getSSLSocketFactory_Certificate(con.getApplicationContext());
					connection.setSSLSocketFactory(socketFactory);
				
				} catch (CertificateException e1) {
					throw new IOException(con.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
				} catch (NoSuchAlgorithmException e1) {
					throw new IOException(con.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
				} catch (KeyStoreException e1) {
					throw new IOException(con.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
				} catch (KeyManagementException e1) {
					throw new IOException(con.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
				}
	
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Accept-Encoding", "gzip");
				connection.setUseCaches(false);
				connection.setDoInput(true);
				connection.setDoOutput(true);
	
			// Send request
				DataOutputStream dataOutputStream = new DataOutputStream(connection.getOutputStream());
				dataOutputStream.writeBytes(urlParameters);
				dataOutputStream.flush();
				dataOutputStream.close();
			
				///Used to check for any restore status in XML
				strRestoreStatus = connection.getHeaderField("RESTORE_STATUS");
				if(strRestoreStatus==null)
					strRestoreStatus="";
			
				in = connection.getInputStream();
			    String contentEncoding = connection.getContentEncoding();
			    GZIPInputStream gin = null;
			    // The stream is decompressed only when the server declares gzip encoding.
			    if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
			        gin = new GZIPInputStream(in);
			    }

			    if(gin != null)
			    	in = gin;
				
    		} catch (ClientProtocolException clientProtocolException) {
	    		throw new ClientProtocolException(clientProtocolException.getMessage());
    		} catch (IOException iOException) {
	    		// Like the search request, every IOException here, certificate errors included,
	    		// becomes "No Internet Connection".
	    		throw new IOException("No Internet Connection");
    		}
		
			return in;
	 }

}
