/*
 * Creates and upgrades the app's local SQLite schema (ten tables for file listings, search
 * results, uploads, downloads, cache, favourites, shares and checksums). When the new schema
 * version is 26 or higher, an upgrade also either wipes all app data or repeats the server login
 * on a background thread. The login path is login1. It posts stored credentials and device details
 * through OpenHttpConnectionForLogin, reads the JSON reply (which may be gzipped), and copies
 * account fields into shared preferences and a device list handed to DeviceList. Every helper
 * reads preferences through the Context kept in c, so the constructor must run first. onUpgrade
 * drops all tables before calling onCreate, so an upgrade discards every stored row.
 */
package com.dordero.android.ibackup.activity.cursorloader;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.util.Log;

import com.dordero.android.ibackup.activity.DeviceList;
import com.dordero.android.ibackup.activity.R;
import com.dordero.android.ibackup.activity.util.Utility;
import com.dordero.android.ibackup.activity.util.UtilityBackupAll;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONObject;

public class DatabaseHelper extends SQLiteOpenHelper {
	/**
	 * Static, so it holds the schema version passed to whichever instance was constructed last,
	 * shared across all instances.
	 */
	public static int version;
	public static DatabaseHelper DBHelper;
	/**
	 * Context used by every preference read and write and by Utility calls; it is set only in the
	 * constructor.
	 */
	Context c=null;
	public DatabaseHelper(Context context, int val) {
		// The fixed database name and the caller's version decide whether SQLiteOpenHelper later
		// runs onCreate (no file yet) or onUpgrade (stored version lower than val).
		super(context, "ibackupdb.db", null, val);
		this.c=context;
		version=val;
	}
	/**
	 * Posts a form-encoded login request over HTTPS with a client certificate and returns the
	 * response body stream, unwrapped from gzip when the server says so; the caller must close it.
	 */
	private InputStream OpenHttpConnectionForLogin(String serverurl)
			throws IOException {
		InputStream in = null;
		// The device model string is sent as the Name field of the request.
		String model=Build.MODEL;
		
		in = null;
		SharedPreferences prefs = c.getSharedPreferences("IBackupPrefFile",
				0);
		// The identifier sent here is the same value login1 later compares against each returned
		// device's Identifier to set isbackup.
		String identifier = Utility.getDeviceID(c);
		String params = "";

		// Both default to empty strings, so a missing login still produces a request with empty
		// username and password fields.
		String username1 = prefs.getString("username", "");
		String password1 = prefs.getString("password", "");

		String encpasswd = prefs.getString("encpassword", "");
		// The decryption helper runs only when a non-empty encrypted value is stored.
		if (encpasswd != null && !encpasswd.equalsIgnoreCase("")) {
			Utility.getDecryptedPvtKey(c.getApplicationContext(),
					encpasswd);
		}

		try {
			// Every value is URL-encoded as UTF-8 so characters like & or = in a password cannot
			// split the form body into extra fields.
			params = "username=" + URLEncoder.encode(username1, "UTF-8") + "&password="
					+ URLEncoder.encode(password1, "UTF-8") + "&Identifier="
					+ URLEncoder.encode(identifier, "UTF-8") + "&Type="
					+ URLEncoder.encode("android", "UTF-8") + "&Name="
					+ URLEncoder.encode(model, "UTF-8") + "&calendar="+URLEncoder.encode("yes", "UTF-8")
					+"&android_folders="+ URLEncoder.encode("yes", "UTF-8");
			URL url = new URL(serverurl);

			// The cast to HttpsURLConnection assumes an https URL; an http URL would fail with
			// ClassCastException, which the IOException handlers below do not catch.
			HttpsURLConnection connection = (HttpsURLConnection) url
					.openConnection();

			// create the client certificate...

			try {
				// Each of the four certificate failures is turned into an IOException carrying a
				// localised message, but the outer catch below replaces any IOException message
				// with "No Internet Connection".
				connection
				.setSSLSocketFactory(Utility
						.getSSLSocketFactory_Certificate(c.getApplicationContext()));
			} catch (CertificateException e) {
				
				throw new IOException(c.getApplicationContext().getResources()
						.getString(R.string.client_certificate_exception));
			} catch (NoSuchAlgorithmException e) {
				
				throw new IOException(c.getApplicationContext().getResources()
						.getString(R.string.client_certificate_exception));
			} catch (KeyStoreException e) {
				
				throw new IOException(c.getApplicationContext().getResources()
						.getString(R.string.client_certificate_exception));
			} catch (KeyManagementException e) {
				
				throw new IOException(c.getApplicationContext().getResources()
						.getString(R.string.client_certificate_exception));
			}

			connection.setRequestMethod("POST");
			// Asks for a gzip body; the check on Content-Encoding further down decides whether to
			// unwrap it.
			connection.setRequestProperty("Accept-Encoding", "gzip");
			connection.setUseCaches(false);
			connection.setDoInput(true);
			connection.setDoOutput(true);

			// Writing the body with setDoOutput(true) and POST already set sends the request;
			// getInputStream then waits for the reply, so this order must be kept.
			DataOutputStream wr = new DataOutputStream(
					connection.getOutputStream());
			wr.writeBytes(params);
			wr.flush();
			wr.close();
			in = connection.getInputStream();
			String encoding = connection.getContentEncoding();

			// Only a Content-Encoding of gzip (in any case) wraps the stream; a missing header
			// leaves the raw stream.
			if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
				in = new GZIPInputStream(in);
			}
		} catch (ClientProtocolException e) {
			
			// ClientProtocolException is an IOException subtype, so it must be caught first to
			// keep its own type and message instead of becoming "No Internet Connection".
			throw new ClientProtocolException(e.getMessage());
		} catch (IOException e) {
			
			throw new IOException("No Internet Connection");
		}

		return in;
	}
	/**
	 * Stores the whole raw login JSON, not just the devices, under devicelist in the shared
	 * preferences file.
	 */
	private void storeDeviceListInPreferences(String devicelist)
	{
		SharedPreferences prefs = c.getSharedPreferences(
				"IBackupPrefFile", 0);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("devicelist", devicelist);
		editor.commit();
	}
	/**
	 * Writes to the per-user preferences file, whose name comes from
	 * Utility.getPreferenceNameWithUsername, not to the shared one.
	 */
	private void setAutoUploadInPreference(boolean autoupload)
	{
		SharedPreferences aLogDetailsPrefs = c.getSharedPreferences(Utility.getPreferenceNameWithUsername(c),0);
		SharedPreferences.Editor editor = aLogDetailsPrefs.edit();
		editor.putBoolean("Autocameraupload", autoupload);
		editor.commit();
	}
	/**
	 * Deletes all app data on a new thread, so the caller returns before deletion finishes.
	 */
	private void logOutFromApp()
	{
		Runnable r = new Runnable() {

			@Override
			public void run() {
				Utility.deleteAlldata(c);
			}
		};
		new Thread(r).start();
	}
	/**
	 * Returns "SUCCESS" only for a successful login on an Evs account. Other outcomes give the raw
	 * response text (non-Evs success or legacy-account failure), the server's desc, or a fixed
	 * error message. Nothing is thrown.
	 */
	private String login1(Context cnt){

		String text=null;
		InputStream in = null;

		String deviceId=Utility.getDeviceID(cnt);


		in = null;
		// The outer catches handle failures from opening the connection; the inner ones handle
		// failures while reading and parsing, and both map to the same messages.
		try {
			in = OpenHttpConnectionForLogin("https://app.ibackup.com/newibackup/appjsp/IBLiteEVSLogin.jsp");
			Log.e("Got  login response", "login");
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			int i;
			try {
				SharedPreferences prefs = cnt.getSharedPreferences("IBackupPrefFile",
						0);
				// The stream is read in 1024-byte chunks until read returns -1; a read of 0 bytes
				// just loops again.
				byte[] buffer = new byte[1024];
				SharedPreferences.Editor editor = prefs.edit();
				while((i = in.read(buffer)) >=0)
				{
					bo.write(buffer,0,i);
				}
				buffer = bo.toByteArray();
				// Decodes with the platform default charset, which on Android is UTF-8.
				text = new String(buffer);

				Log.e("Stated parsing response", "parsing");
				JSONObject jsonObject=new JSONObject(text);
				// getString throws if res is missing, so a reply without it ends in the generic
				// "Operation failed" message.
				String result=jsonObject.getString("res");
				String desc="";
				if(!result.equalsIgnoreCase("SUCCESS")){
					desc=jsonObject.getString("desc");
				}
				if(result.equalsIgnoreCase("SUCCESS")){

					// Storing the device list and the fields below runs only on SUCCESS. Fields
					// read with getString (configstatus, username, enddate and so on) must be
					// present or parsing aborts before commit, while configtype, names and emailid
					// fall back to empty strings.
					storeDeviceListInPreferences(text);
					if(jsonObject.has("configtype")){
						editor.putString("configtype", jsonObject.getString("configtype"));
					}else {
						editor.putString("configtype", "");
					}
					editor.putString("configstatus", jsonObject.getString("configstatus"));
					editor.putString("encstatus", jsonObject.getString("encstatus"));
					editor.putString("acctype", jsonObject.getString("acctype"));
					editor.putString("accounttype", jsonObject.getString("accounttype"));
					editor.putString("plantype", jsonObject.getString("plantype"));
					editor.putString("servername", jsonObject.getString("servername"));
					editor.putString("username", jsonObject.getString("username"));
					editor.putString("user_location", jsonObject.getString("user_location"));
					if(jsonObject.has("firstname")){
						editor.putString("firstname", jsonObject.getString("firstname"));
					}else{
						editor.putString("firstname", "");
					}
					if(jsonObject.has("lastname")){
						editor.putString("lastname", jsonObject.getString("lastname"));
					}else{
						editor.putString("lastname", "");
					}
					if(jsonObject.has("emailid")){
						editor.putString("emailid", jsonObject.getString("emailid"));
					}else{
						editor.putString("emailid", "");
					}
					// Both backup flags are reset here; isbackup is set true again only if the
					// device loop finds this device with a non-empty backup.
					editor.putBoolean("isbackup", false);
					editor.putBoolean("isbackupallfrag", false);
					editor.putString("accountCreation_date", jsonObject.getString("accountCreation_date"));
					editor.putString("totalquota", jsonObject.getString("totalquota"));
					editor.putString("usedquota", jsonObject.getString("usedquota"));
					editor.putString("optionid", jsonObject.getString("optionid"));
					// This key is written only when present, so an older value survives a reply
					// that lacks it.
					if(jsonObject.has("new_backup_approach_android"))
						editor.putString("new_backup_approach_android", jsonObject.getString("new_backup_approach_android"));
					editor.putString("new_backup_approach_date", jsonObject.getString("new_backup_approach_date"));
					editor.putString("enddate", jsonObject.getString("enddate"));
					// This commit must happen before the acctype check below, which reads the
					// value back from prefs.
					editor.commit();

					// Put device list into array list for browse and upload folders.

					ArrayList<Hashtable<String, String>> deviceListObject=new ArrayList<Hashtable<String,String>>();

					// The devices object is keyed by name; names() returns null for an empty
					// object, which the loop condition guards so no entries are added.
					if(jsonObject.has("devices")){
						JSONObject jobj=jsonObject.getJSONObject("devices");
						JSONArray jArray1 = jobj.names();//names of the devices
						for(int i2=0;jArray1!=null && i2<jArray1.length();i2++)
						{
							Hashtable<String, String> mapForDeviceList=new Hashtable<String, String>();
							JSONObject jobj2 = jobj.getJSONObject(jArray1.getString(i2));
							String deviceName=jobj2.getString("Name");
							String deviceType=jobj2.getString("Type");
							String referenceingFolder=jobj2.getString("ReferencingFolder");
							String identifier1=jobj2.getString("Identifier");
							String lastbackuptime="";
							String fbstatus="";
							// Only FACEBOOK-type devices carry BackupTime and FBStatus, defaulting
							// to empty strings when absent.
							if(deviceType.equalsIgnoreCase("FACEBOOK")){
								if(jobj2.has("BackupTime")){
									lastbackuptime=jobj2.getString("BackupTime");
								}
							}
							if(deviceType.equalsIgnoreCase("FACEBOOK")){
								if(jobj2.has("FBStatus")){
									fbstatus=jobj2.getString("FBStatus");
								}
							}
							// this device has a backup unless the server reports it empty
							if(identifier1.equals(deviceId)){

								// An isEmpty of "true" in any case, such as "TRUE", clears
								// isbackup; any other value, or no isEmpty key, sets it.
								if(jobj2.has("isEmpty")){
									String isemp=jobj2.getString("isEmpty");
									if(isemp.equalsIgnoreCase("true")){
										editor.putBoolean("isbackup", false);
										editor.commit();
									}else{
										editor.putBoolean("isbackup", true);
										editor.commit();
									}

								}else{
									editor.putBoolean("isbackup", true);
									editor.commit();
								}
							}

							mapForDeviceList.put("Name", deviceName);
							mapForDeviceList.put("Type", deviceType);
							mapForDeviceList.put("ReferencingFolder", referenceingFolder);
							mapForDeviceList.put("Identifier", identifier1);
							if(deviceType.equalsIgnoreCase("FACEBOOK")){
								mapForDeviceList.put("BackupTime",lastbackuptime);
								mapForDeviceList.put("FBStatus",fbstatus);
							}
							deviceListObject.add(mapForDeviceList);
						}
						// The list reaches DeviceList only when the reply has a devices key;
						// otherwise whatever list DeviceList held before is kept.
						DeviceList.setDeviceList(deviceListObject);
					}
					// Per-user settings get first-login defaults. Upload quality is set to good
					// only when never stored. Upload method becomes wifi and camera auto-upload is
					// turned off only when no method is stored.
					SharedPreferences sharedPref = c.getSharedPreferences(
							Utility.getPreferenceNameWithUsername(c),
							Context.MODE_PRIVATE);
					SharedPreferences.Editor editor1 = sharedPref.edit();
					String uploadMethod = sharedPref.getString("UploadMethod", "");
					if(sharedPref.getString("uploadquality", null) == null){
						editor1.putString("uploadquality", "good");
					}
					// Because the default passed to getString is empty, this branch fires exactly
					// when no UploadMethod has been saved yet.
					if(uploadMethod != null && uploadMethod.equalsIgnoreCase("")){
						editor1.putString("UploadMethod", "wifi");
						setAutoUploadInPreference(false);
					}
					editor1.commit();
					// only EVS accounts keep the stored login details
					if(prefs.getString("acctype", "").equalsIgnoreCase("Evs")){
						// Replacing the response text with "SUCCESS" is what tells the caller the
						// login fully succeeded.
						text="SUCCESS";
					}else{
						// Clearing wipes the whole shared preferences file, including the
						// credentials and fields just stored, and text stays as the raw JSON.
						editor.clear();
						editor.commit();
					}

				}
				else if(result.equalsIgnoreCase("FAIL") && desc.equalsIgnoreCase("Legacy account"))
				{

				}else{
					// Reached for any non-SUCCESS result except a FAIL whose desc is "Legacy
					// account". That case takes the empty branch above and returns the raw
					// response body instead. Here desc replaces the fallback message when present.
					text="Server not responding";
					try {
						text=jsonObject.getString("desc");
					} catch (Exception e) {
					}
				}

			} catch (ClientProtocolException ce) {

				// Covers a ClientProtocolException raised while reading; ones raised while opening
				// the connection are caught by the outer handler.
				text="Protocol not working(401 Unauthorised.) ";


			} catch (IOException e) {
				text="No Internet Connection";

			} catch (Exception e) {
				e.getStackTrace();
				// Catches JSONException and any other failure, such as a missing required key.
				text="Operation failed."+"Try again.";
			}finally{
				// Returning from these catch blocks ends the method with the text computed so far.
				if(in!=null){
					try {
						in.close();
					} catch (Exception e) {
						return text;
					}
				}
				if(bo!=null){
					try {
						bo.close();
					} catch (Exception e) {
						return text;
					}
				}
			}
		} catch (ClientProtocolException ce) {
			// Same mapping as the inner handlers, for failures thrown by
			// OpenHttpConnectionForLogin before any reading starts.
			text="Protocol not working(401 Unauthorised.) ";
		} catch (IOException e) {
			text="No Internet Connection";
		} catch (Exception e) {
			e.getStackTrace();
			text="Operation failed."+"Try again.";
		}
		// text stays null only if no branch assigned it, which the paths above do not allow once
		// the connection opens.
		return text;
	}
	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
			Log.e("DATABASEHELPEr","oNcREATE CALLED ::");
			// Inserting a row with the same referencefolder and a filename that matches ignoring
			// case replaces the old row instead of failing, so re-listing a folder refreshes its
			// entries.
			db.execSQL("create table fileinfo" +
					"(_id integer primary key autoincrement," +
					"filename text not null," +
					"filetype text not null, " +
					"contentlength text not null," +
					"referencefolder text not null," +
					"version text not null," +
					"lastmodifieddate text not null," +
					"savedate text not null," +
					"capturedate text not null," +
					"insertiondate text not null," +
					"isshortcut text not null," +
					"hasthumbnail text not null," +
					"isdevice text not null," +
					"iscurrentdevice text not null," +
					"devicetype text not null," +
					"chk text default 'NA'," +
					"uploadstatus text default 'finished'," +
					"filesrcpath text default ''," +
					"devicename text not null," +
					"devicereferencepath text not null," +
					"UNIQUE(referencefolder,filename COLLATE NOCASE) ON CONFLICT REPLACE);");

			// A second insert with the same source and destination path pair is silently ignored,
			// so the same upload is queued once.
			db.execSQL("create table selectiveuploadinfo"+
					"(_id integer primary key autoincrement," +
					"uploadfilename text not null," +
					"uploadfilepath text not null," +
					"uploaddestpath text not null," +
					"uploadfileornt text not null," +
					"uploadfilesize text not null," +
					"uploadstatus text not null," +
					"uploaddatetime text not null," +
					"uploadlocation text not null," +
					"uploadfilemime text not null," +
					"uploadfilemd5 text not null," +
					"isphoto text not null," +
					"uploadid text," +
					"uploadauth text, "+
					"UNIQUE(uploadfilepath,uploaddestpath) ON CONFLICT IGNORE)");


			// Same layout and replace-on-conflict rule as fileinfo, without the chk, uploadstatus
			// and filesrcpath columns.
			db.execSQL("create table searchinfo" +
					"(_id integer primary key autoincrement," +
					"filename text not null," +
					"filetype text not null, " +
					"contentlength text not null," +
					"referencefolder text not null," +
					"version text not null," +
					"lastmodifieddate text not null," +
					"savedate text not null," +
					"capturedate text not null," +
					"insertiondate text not null," +
					"isshortcut text not null," +
					"hasthumbnail text not null," +
					"isdevice text not null," +
					"iscurrentdevice text not null," +
					"devicetype text not null," +
					"devicename text not null," +
					"devicereferencepath text not null," +
					"UNIQUE(referencefolder,filename COLLATE NOCASE) ON CONFLICT REPLACE);");


			// Uniqueness is on the source path alone, so a file already queued is ignored even if
			// its destination differs.
			db.execSQL("create table uploadinfo" +
					"(_id integer primary key autoincrement," +
					"uploadfilename text not null," +
					"uploadfilepath text not null unique ON CONFLICT IGNORE,"+
					"uploaddestpath text not null," +
					"uploadfileornt text not null," +
					"uploadfilesize text not null," +
					"uploadstatus text not null," +
					"uploaddatetime text not null," +
					"isbackupall text not null," +
					"uploadfilemime text not null," +
					"uploadfilemd5 text not null," +
					"uploadusername text not null," +
					"uploadautoupload text not null," +
					"isphoto text not null," +
					"uploadid text ," +
					"uploadauth text" +
					");");

			// downloadfilenameforsave is the only column here allowed to be null.
			db.execSQL("create table downloadinfo" +
					"(_id integer primary key autoincrement, " +
					"filename text not null, " +
					"referencefolder text not null, " +
					"downloaddestfilepath text not null, " +
					"downloadfileversion text not null, " +
					"downloadfilestatus text not null, " +
					"downloadsrcfilepath text not null, " +
					"downloadfiletype text not null, " +
					"downloadisfromshare text not null, " +
					"downloadfilenameforsave text, " +
					"downloadisfromsync text not null);");

			// Rows carry only the name, folder and version of each cached file.
			db.execSQL("create table cacheinfo" +
					"(_id integer primary key autoincrement," +
					"filename text not null," +
					"referencefolder text not null," +
					"version text not null);");

			// favinfo and shareinfo have no unique constraint, so duplicate rows are possible
			// unless callers prevent them.
			db.execSQL("create table favinfo" +
					"(_id integer primary key autoincrement," +
					"filename text not null," +
					"filetype text not null, " +
					"contentlength text not null," +
					"referencefolder text not null," +
					"version text not null," +
					"lastmodifieddate text not null," +
					"savedate text not null," +
					"capturedate text not null," +
					"insertiondate text not null," +
					"isshortcut text not null," +
					"hasthumbnail text not null," +
					"isdevice text not null," +
					"iscurrentdevice text not null," +
					"devicetype text not null," +
					"devicename text not null," +
					"devicereferencepath text not null," +
					"issyncthumb text not null);");

			db.execSQL("create table shareinfo" +
					"(_id integer primary key autoincrement," +
					"filename text not null," +
					"filetype text not null, " +
					"contentlength text not null," +
					"referencefolder text not null," +
					"version text not null," +
					"lastmodifieddate text not null," +
					"insertiondate text not null," +
					"refrencepathshare text not null," +
					"hasthumbnail text not null," +
					"isdevice text not null," +
					"iscurrentdevice text not null," +
					"devicetype text not null," +
					"devicename text not null," +
					"devicereferencepath text not null);");





			// md5info and filenamesizeinfo share the same shape: a path, a checksum-style value
			// and a common path.
			db.execSQL("create table md5info" +
					"(_id integer primary key autoincrement," +
					"md5filepath text not null," +
					"md5filechecksum text not null," +
					"md5filecommonpath text not null" +
					");");

			db.execSQL("create table filenamesizeinfo" +
					"(_id integer primary key autoincrement," +
					"fnamesizepath text not null," +
					"fnamesizechecksum text not null," +
					"fnamesizecommonpath text not null" +
					");");
			Log.e("DATABASEHELPEr","oNcREATE CALLED ::");
		} catch (Exception e) {
			// All tables are created in one try, so if a statement throws, the tables after it are
			// not created and the error is only logged.
			Log.e("DATABASEHELPEr","Exception ::"+e);
		}

	}
	
	/**
	 * Runs when the stored schema version is lower than the one passed to the constructor. Every
	 * table is dropped and rebuilt, then follow-up work is chosen by the new version alone.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db,int oldVersion, int newVersion) {
		try{
		db.execSQL("DROP TABLE IF EXISTS fileinfo");
		db.execSQL("DROP TABLE IF EXISTS searchinfo");
		db.execSQL("DROP TABLE IF EXISTS uploadinfo");
		db.execSQL("DROP TABLE IF EXISTS downloadinfo");
		db.execSQL("DROP TABLE IF EXISTS favinfo");
		db.execSQL("DROP TABLE IF EXISTS cacheinfo");
		db.execSQL("DROP TABLE IF EXISTS shareinfo");
		db.execSQL("DROP TABLE IF EXISTS md5info");
		db.execSQL("DROP TABLE IF EXISTS filenamesizeinfo");
		db.execSQL("DROP TABLE IF EXISTS selectiveuploadinfo");
		// Setting this flag makes the backup code know the md5info and filenamesizeinfo data is
		// gone.
		UtilityBackupAll.setCallmd5tree(true);
		Log.e("DATABASEHELPEr","onUpgrade CALLED ::");
		}catch(SQLException e){
			e.printStackTrace();
		}
		// onCreate runs even if a drop failed, and its own catch keeps any leftover-table error
		// from stopping the upgrade.
		onCreate(db);
		SharedPreferences prefs=c.getSharedPreferences("IBackupPrefFile",0);
		String enabledhisterybkupapp=prefs.getString("new_backup_approach_android","kumar");

		// Versions are checked from highest down. For example, newVersion 34 or more wipes app
		// data, 26 to 33 re-runs login1, and anything below 26 does neither.
		if(newVersion>=34){
			Log.e("DATABASEHELPEr","logOutFromApp ::");
			logOutFromApp();
		}else if(newVersion>=26){
			try {
				// Login does network I/O, so it runs on a new thread; its result string is
				// discarded, and only its preference and device-list side effects remain.
				Thread th=new Thread(new Runnable() {
					
					@Override
					public void run() {
						login1(c);
					}
				});
				th.start();
			} catch (Exception e) {
			}
		}
	}


}
