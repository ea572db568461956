/*
 * Builds a cursor over locally stored file entries for one folder and fills the local database
 * from the server when needed. buildCursor runs the local query first. When mode is 1, or the
 * local query returns no rows, it calls fetchFolderListing and then runs the query again.
 * fetchFolderListing posts the request through openPostStream and lets XmlResponseHandler write
 * the parsed entries into the database. Its outcome text ends up in resultMsg, which
 * getResultMessage returns to callers.
 */
package app.cursor;

import com.dordero.android.ibackup.activity.cursorloader.AbstractCursorLoader;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.dordero.android.ibackup.activity.DeviceListCache;
import com.dordero.android.ibackup.activity.R;

import app.backup.AppPreferences;
import app.backup.DeviceListFetcher;
import app.backup.XmlResponseHandler;
import app.backup.AccountLoginHelper;
import app.backup.Utility;
import com.dordero.android.ibackup.activity.database.DbFileInfo;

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

import org.apache.http.client.ClientProtocolException;

public class BrowseCursor extends AbstractCursorLoader {

	String rawQuery = null;
	String[] path = null;
	String operation = null;
	/**
	 * Outcome of the last buildCursor pass: "SUCCESS" or an error text. It stays empty when the
	 * network is down or no fallback path is given.
	 */
	String resultMsg = "";
	String fallbackPath = null;

	Context ctx = null;
	DbFileInfo db = null;

	/**
	 * A value of 1 forces a server fetch before the query; any other value fetches only when the
	 * local query returns no rows.
	 */
	int mode = 0;
	boolean hasResult = false;
	/**
	 * Set before the device-list reload in a root listing, so the nested fetchFolderListing call
	 * does not reload again; the finally block of each fetchFolderListing call clears it.
	 */
	private boolean refetchingListing = false;
	/**
	 * These credentials are passed only to the local database query; fetchFolderListing reads its
	 * own from preferences through locals of the same names.
	 */
	String user = "", pass = "", key = "";

	public BrowseCursor(Context context, DbFileInfo database,
			String rawQuery, String[] path, String fallbackPath, int mode,
			String user, String pass, String key) {
		super(context);
		this.ctx = context;
		this.db = database;
		this.rawQuery = rawQuery;
		this.path = path;
		this.fallbackPath = fallbackPath;
		this.user = user;
		this.pass = pass;
		this.key = key;
		this.mode = mode;
	}

	/**
	 * Delegates to fetchFolderListing; buildCursor stores the returned text in resultMsg.
	 */
	private String retryFetchListing(String fallbackPath) {
		return fetchFolderListing(fallbackPath);
	}

	/**
	 * Returns "SUCCESS" or a message, and leaves the listing rows in the database for the caller
	 * to re-query.
	 */
	private String fetchFolderListing(String path) {
		
	
	SharedPreferences settings = AppPreferences.getPreferences();
	String servername = settings.getString("servername", "");
	String user = settings.getString("username", "");
	String pass =settings.getString("password", "");
	
	// The stored key is decrypted only when it is non-empty; an empty key leaves pvtkey out of the
	// request.
	String privateKey=settings.getString("encpassword", "");
	if (privateKey != null && ! privateKey.equalsIgnoreCase(""))
		privateKey= Utility.decryptPassword(getContext().getApplicationContext(),privateKey);
	
	// With no saved server, the address is looked up first and then re-read from preferences,
	// keeping the empty value as default.
	if(servername.equalsIgnoreCase("")){
		String response = AccountLoginHelper.fetchServerAddress(user, pass, ctx);
		if(response.equalsIgnoreCase("SUCCESS"))
			servername = settings.getString("servername", servername);
		else
			return "Server not responding";
	}
	
	String url = "https://" + servername + "/sc/evs/browseFolder";

	InputStream in = null;
	try {
		in = openPostStream(url, user, pass, privateKey, path);
		if (in == null) {
			return "Server not responding";
		}
		XmlResponseHandler rp = new XmlResponseHandler(8, getContext().getApplicationContext());
		rp.parseRestoreStream(in, getContext().getApplicationContext(), path,
				"file", false);		

		// finish the parser's pending database transaction
		try{
			// Any failure while closing the insert helper or ending the parser's transaction is
			// ignored, and the parse result below is still used.
			rp.insertHelper.close();
			rp.database.setTransactionSuccessful();
			rp.database.endTransaction();
		}
		catch(Exception e){

		}
		
		
		String result = rp.getResult();
		if (result.equalsIgnoreCase("SUCCESS")) {
			// Only the root listing adds device folders. Each device whose path is found in the
			// list gets a row under "/", with canDelete "1" only when the path contains this
			// device's label.
			if(path.equals("/"))
			{
				ArrayList<Hashtable<String, String>> deviceList = DeviceListCache.getDevices(ctx);			
				String deviceName = Utility.getDeviceLabel(getContext().getApplicationContext());			
				int deviceSize = deviceList.size();			
				String devicePath = null;
				for(int i = 0 ; i < deviceList.size(); i++)
				{
					devicePath = deviceList.get(i).get("ReferencingFolder");			
					// Drops the first and last character, e.g. "/Phone/" becomes "Phone".
					devicePath = devicePath.substring(1, devicePath.length()-1);				
					String canDelete = "0";
					boolean bFilePathExists =Utility.containsReferencingFolder(devicePath,deviceList); 				
					if(bFilePathExists && devicePath.contains(deviceName)){
						String deviceIdentifier = Utility.findMatchingIdentifier(devicePath,deviceList); 
						String deviceDisplayName = Utility.findDeviceName(devicePath,deviceList); 
						canDelete = "1";
						Utility.insertDeviceFolder(getContext().getApplicationContext(),devicePath,"/","1", canDelete, deviceIdentifier, devicePath, deviceDisplayName);
					}
					else if(bFilePathExists)
					{
						String deviceIdentifier = Utility.findMatchingIdentifier(devicePath,deviceList); 
						String deviceDisplayName = Utility.findDeviceName(devicePath,deviceList); 
						Utility.insertDeviceFolder(getContext().getApplicationContext(),devicePath,"/","1", canDelete, deviceIdentifier, devicePath, deviceDisplayName);
					}
				}			
				// An empty device list triggers one reload. A SUCCESS result fetches the listing
				// again, and the matched failure texts are returned as messages. Any unmatched
				// reload result falls through to the SUCCESS return below.
				if(deviceList.size() == 0 && !refetchingListing){
					refetchingListing = true;
				DeviceListFetcher c = new DeviceListFetcher(ctx, true);
					String deviceListLoadingResult = c.loadDeviceList();
					
					
					if(deviceListLoadingResult.equalsIgnoreCase("SUCCESS"))
					{							
						fetchFolderListing(path);	
					}
					else if(deviceListLoadingResult.contains("INVALID SERVER ADDRESS"))
					{						
						String response = AccountLoginHelper.fetchServerAddress(user, pass, ctx);
						if(response.equalsIgnoreCase("SUCCESS"))
		    			{
		    				retryFetchListing(path);
		    			}
		    			else 
		    				return  ctx.getResources().getString(R.string.ERROR_NO_RESPONSE);
					}
					else if(deviceListLoadingResult.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")){
						return "ACCOUNT IS UNDER MAINTENANCE";
					}
					else if(deviceListLoadingResult.equalsIgnoreCase(ctx.getResources().getString(R.string.server_error_connection_msg))){
						return ctx.getResources().getString(R.string.server_error_connection_msg);
					}
					else if(deviceListLoadingResult.equalsIgnoreCase(ctx.getResources().getString(R.string.cancelled_account))){
						return ctx.getResources().getString(R.string.cancelled_account);
					}
					else if(deviceListLoadingResult.contains("ACCOUNT IS BLOCKED"))		    
						return "ACCOUNT IS BLOCKED";		    
					else if(deviceListLoadingResult.equalsIgnoreCase("AUTHENTICATION FAILED"))
						return "AUTHENTICATION FAILED";
					else if(deviceListLoadingResult.contains("Your account is temporarily unavailable"))
					{	    	
						return "Your account is temporarily unavailable";		    	
					}
				}
			}	
			
			
			return "SUCCESS";
		} else if (result.equalsIgnoreCase("ERROR")) {
			String message = "";
			message = rp.getErrorMessage();
			if (message.indexOf("INVALID SERVER ADDRESS") != -1) {
				validateCredentialsAsync();
			}
			return message;
		} else {
			return rp.getErrorMessage();
		}
	} catch (ClientProtocolException e) {
		return "Protocol not working(401 Unauthorised.) ";
	} catch (IOException e) {
		if(e.getMessage().equalsIgnoreCase(ctx.getResources().getString(R.string.client_certificate_exception))){
			return ctx.getResources().getString(R.string.server_error_connection_msg);
		}else{
		return "No Internet Connection";
		}
	} catch (Exception ex) {
		return "Operation failed.Try again.";
	} finally {
		refetchingListing = false;
		try {
			in.close();
		} catch (Exception ex) {
		}
	}
}

	/**
	 * Refreshes the server address on a new thread using the stored credentials. The result is
	 * discarded and the caller does not wait for it.
	 */
	private void validateCredentialsAsync() {
		Runnable r = new Runnable() {		
			@Override
			public void run() {
				SharedPreferences settings = AppPreferences.getPreferences();			
				AccountLoginHelper.fetchServerAddress(settings.getString("username", ""),settings.getString("password", ""), ctx);			
			}
		};	
		Thread t = new Thread(r);
		t.start();
	}

	/**
	 * Sends form-encoded uid, pwd and p, with the path forced to end in "/" (e.g. "docs" becomes
	 * "docs/"). It adds pvtkey when a key is set and devices=yes for the root. Returns the
	 * response stream, wrapped in a gzip decoder when the server says gzip.
	 */
	private InputStream openPostStream(String urlStr, String user, String pass,
			String key, String path) throws IOException {
			if (!path.endsWith("/"))
				path = path + "/";
			try {
				String params = "uid=" + URLEncoder.encode(user, "UTF-8")
						+ "&pwd=" + URLEncoder.encode(pass, "UTF-8") + "&p="
						+ URLEncoder.encode(path, "UTF-8");
				if (key != null && !key.equals("")) {
					params += "&pvtkey=" + URLEncoder.encode(key, "UTF-8");
				}
				// the root listing also asks for the backed-up devices
				if (path.equals("/")) {
					params += "&devices=" + URLEncoder.encode("yes", "UTF-8");
				}
				HttpsURLConnection conn = (HttpsURLConnection) new URL(urlStr)
						.openConnection();
						
				try{
					conn.setSSLSocketFactory(Utility.createPingSocketFactory(ctx.getApplicationContext()));	
				}
				catch(CertificateException | NoSuchAlgorithmException
						| KeyStoreException | KeyManagementException e){
					// Socket factory setup failures become an IOException carrying the
					// client-certificate message, which fetchFolderListing checks for.
					throw new IOException(ctx.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
				}
						
		
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded;charset=UTF-8");
				conn.setUseCaches(false);
				conn.setDoInput(true);
				conn.setDoOutput(true);

				DataOutputStream oos = new DataOutputStream(
						conn.getOutputStream());
				oos.writeBytes(params);
				oos.flush();
				oos.close();

				InputStream in = conn.getInputStream();
				String cencoding = conn.getContentEncoding();
				if (cencoding != null
						&& cencoding.equalsIgnoreCase("gzip")) {
					in = new GZIPInputStream(in);
				}
				return in;
			} catch (ClientProtocolException cpe) {
				throw new ClientProtocolException(cpe.getMessage());
			} catch (IOException e) {
				// Other I/O errors are rethrown with their own message, or with "No Internet
				// Connection" when they have none.
				String errMsg = e.getMessage();
				if (errMsg != null)
					throw new IOException(errMsg);
				else
					throw new IOException("No Internet Connection");
			}
	}

	@Override
	protected Cursor buildCursor() {

		Cursor cursor = null;
		try {

			if(Utility.isNetworkAvailable(ctx)){

				// Mode 1 refreshes the folder from the server before every query, even when local
				// rows exist.
				if (mode == 1) {

					if (fallbackPath == null || fallbackPath.equals(""))
						return cursor;
					resultMsg = retryFetchListing(fallbackPath);
					cursor = db.getFilesForSQLiteCursorLoader(rawQuery, user, pass);

				} else {

					cursor = db.getFilesForSQLiteCursorLoader(rawQuery, user, pass);

					// A non-empty local result is used as is. An empty one triggers a fetch and a
					// second query, and the empty cursor is closed only after the new one is
					// obtained.
					if (cursor != null && cursor.getCount() <= 0) {
						if (fallbackPath == null || fallbackPath.equals(""))
							return cursor;
						resultMsg = retryFetchListing(fallbackPath);
						Cursor emptyCursor = cursor;
						cursor = db.getFilesForSQLiteCursorLoader(rawQuery, user, pass);
						emptyCursor.close();
					} else {
						resultMsg = "SUCCESS";
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cursor;
	}

	public String getResultMessage() {
		return resultMsg;
	}

	/**
	 * Adds the query and the dump arguments to the loader's debug output.
	 */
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

}
