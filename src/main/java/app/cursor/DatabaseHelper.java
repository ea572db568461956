/*
 * Keeps the app's local SQLite database and can refresh the signed-in account from a login server.
 * The constructor opens "ibackupdb.db" at the given version, and SQLiteOpenHelper then calls
 * onCreate for a new file or onUpgrade for an older one. onCreate builds ten tables. onUpgrade
 * drops and rebuilds those same ten tables, then either logs out or re-runs login on a background
 * thread, depending on the new version. performLogin sends stored credentials through
 * postLoginRequest and parses the JSON reply. It copies account fields into AppPreferences, builds
 * the device list for DeviceListCache and sets default upload options in the file named by
 * Utility.getPreferenceName.
 */
package app.cursor;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.dordero.android.ibackup.activity.DeviceListCache;
import com.dordero.android.ibackup.activity.R;

import app.backup.Utility;
import app.backup.BackupManager;
import app.backup.Logger;
import app.backup.AppPreferences;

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

//Used for local sqlite database
public class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Context used for preferences, resources and Utility calls; the background threads started
	 * from onUpgrade also read it.
	 */
	Context c = null;
	/**
	 * Static, so every instance sees the version passed to whichever helper was constructed last.
	 */
	public static int dbVersion;

	public DatabaseHelper(Context context,int version) {
		// On the first getReadableDatabase or getWritableDatabase, SQLiteOpenHelper calls onCreate
		// when the file has no tables yet, or onUpgrade when the stored version is lower than
		// version.
		super(context, "ibackupdb.db", null, version);
		c = context;
		dbVersion = version;
	}

	/**
	 * Builds a form body from the saved credentials and device details, posts it over HTTPS and
	 * returns the response body, gunzipped when needed; the caller owns the stream and must close
	 * it.
	 */
	private InputStream postLoginRequest(String url) throws IOException {
		String strUsername = null ;
		String strPassword = null ;
		String strEncPassword = null ;
		
		try {
			String model = android.os.Build.MODEL;
			SharedPreferences pref = AppPreferences.getPreferences();
			String strIdentifier = Utility.getPhoneState(c);
			strUsername = pref.getString("username", "");
			strPassword = pref.getString("password", "");
			strEncPassword = pref.getString("encpassword", "");

			// Only a non-empty stored encrypted password is passed on to
			// Utility.saveEncryptedPassword; a missing or empty one is skipped.
			if (strEncPassword != null && !strEncPassword.equalsIgnoreCase("")) {
				Utility.saveEncryptedPassword(c.getApplicationContext(), strEncPassword);
			}

			// Each value is URL-encoded as UTF-8 so that '&' or '=' inside a value cannot split a
			// field; for example a password "a&b" is sent as "password=a%26b".
			String postdata = "";
			postdata += "username="+ URLEncoder.encode(strUsername, "UTF-8");
			postdata += "&"+"password="+URLEncoder.encode(strPassword, "UTF-8");
			postdata += "&"+"Identifier="+URLEncoder.encode(strIdentifier, "UTF-8");
			postdata += "&"+"Type="+URLEncoder.encode("android", "UTF-8");
			postdata += "&"+"Name="+URLEncoder.encode(model, "UTF-8");
			postdata += "&calendar="+URLEncoder.encode("yes", "UTF-8");
			postdata += "&android_folders=" + URLEncoder.encode("yes", "UTF-8");
			
			HttpsURLConnection conn;
			conn = (HttpsURLConnection) new URL(url).openConnection();
			try {
				// Any certificate or key-store error from building the socket factory is turned
				// into an IOException carrying a localized message.
				conn.setSSLSocketFactory(Utility.createPingSocketFactory(c.getApplicationContext()));
			} catch (CertificateException | NoSuchAlgorithmException
					| KeyStoreException | KeyManagementException e) {
				throw new IOException(c.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			}

			conn.setRequestMethod("POST");
			// The server is asked for gzip; the stream is unwrapped below only when the reply's
			// Content-Encoding actually says gzip.
			conn.setRequestProperty("Accept-Encoding", "gzip");
			conn.setRequestProperty("User-Agent", "IBackup-Android(" + Utility.getVersionName(c.getApplicationContext()) + ")");
			
			conn.setUseCaches(false);
			conn.setDoInput(true);
			// setDoOutput must be set before getOutputStream, or the connection will not accept a
			// request body.
			conn.setDoOutput(true);
			DataOutputStream outputStream = new DataOutputStream(conn.getOutputStream());
			// writeBytes keeps only the low byte of each char, which is enough here because URL
			// encoding leaves the body plain ASCII.
			outputStream.writeBytes(postdata);// send request parameter
			outputStream.flush();
			outputStream.close();
			// For an HTTP error status, getInputStream throws an IOException, so error replies go
			// to the handlers below instead of being returned.
			InputStream in = conn.getInputStream();
			String encoding = conn.getContentEncoding();
			if (encoding != null && encoding.equalsIgnoreCase("gzip")){
				in = new GZIPInputStream(in);
			} 
			return in; // response
		}catch (ClientProtocolException cpe) {
			throw new ClientProtocolException(cpe.getMessage());
		} catch (IOException e) {
			// Every other IOException raised in the block, including the certificate one built
			// above, is rethrown with this one generic message.
			throw new IOException("No Internet Connection");
		}
	}

	/**
	 * Runs the logout on a new thread so that onUpgrade returns without waiting for it.
	 */
	private void logOutInBackground() {

		Runnable r = new Runnable() {
			public void run() {
				Utility.logOutFromApp(c);
			}
		};
		Thread t=new Thread(r);
		t.start();

	}
	/**
	 * Returns "SUCCESS" for an Evs account. For a successful non-Evs login, or a FAIL reply whose
	 * desc is "Legacy account", it returns the raw response. Otherwise it returns the server's
	 * desc or one of the fixed error messages below.
	 */
	private String performLogin(final Context context){
		String responseCode = "";
		String url = "https://app.backupservice.example/appjsp/LiteEVSLogin.jsp";
		InputStream iPStr = null;
		ByteArrayOutputStream bO=null;

		// Used to pick out this phone among the devices in the reply, so that its backup flag can
		// be set.
		String deviceIdentifier = Utility.getPhoneState(context);

		ArrayList<Hashtable<String, String>> listVector;
		try {
			iPStr = postLoginRequest(url);
			Log.e("Got  login response", "login");
			bO =  new ByteArrayOutputStream();
			byte[] b = new byte[1024];
			int i;
			SharedPreferences.Editor prefEditor = null;

			SharedPreferences pref = AppPreferences.getPreferences();

			// read returns -1 at the end of the stream, which ends the loop; each chunk of up to
			// 1024 bytes is appended in order.
			while((i = iPStr.read(b)) >= 0){
				bO.write(b, 0, i);
			}
			String responseString = new String(bO.toByteArray());
			responseCode = responseString;
			Log.e("Stated parsing response", "parsing");
			JSONObject jObj;

			jObj = new JSONObject(responseString);

			// getString throws if "res" is absent, and that ends up as the generic "Operation
			// failed" result.
			String status = jObj.getString("res");
			String desc="";
			// desc is read here only so that the legacy-account FAIL case below can be told apart
			// from other failures.
			if(!status.equalsIgnoreCase("SUCCESS")){
				desc= jObj.optString("desc", "");
			}

			if(status.equalsIgnoreCase("SUCCESS")){

				// The whole reply is saved and committed before any field is parsed, so it stays
				// stored even if a required key turns out to be missing.
				saveDeviceList(responseString);

				prefEditor = pref.edit();

				// Optional keys fall back to an empty string. Keys read with getString are
				// required: a missing one throws before the commit below, so none of this editor's
				// changes are saved.
				if (jObj.has("configtype")) {
					desc = jObj.getString("configtype");
					prefEditor.putString("configtype", desc);
				} else {
					prefEditor.putString("configtype", "");  // if configtype is not available store an empty value
				}

				desc = jObj.getString("configstatus");
				prefEditor.putString("configstatus", desc);

				desc = jObj.getString("encstatus");
				prefEditor.putString("encstatus", desc);

				desc = jObj.getString("acctype");
				prefEditor.putString("acctype", desc);

				desc = jObj.getString("accounttype");
				prefEditor.putString("accounttype", desc);

				desc = jObj.getString("plantype");
				prefEditor.putString("plantype", desc);

				desc = jObj.getString("servername");
				prefEditor.putString("servername", desc);

				desc = jObj.getString("username");
				prefEditor.putString("username", desc);

				desc = jObj.getString("user_location");
				prefEditor.putString("user_location", desc);

				if (jObj.has("firstname")) {
					desc = jObj.getString("firstname");
					prefEditor.putString("firstname", desc);
				} else {
					prefEditor.putString("firstname", "");  // if firstname is not available store an empty value
				}

				if (jObj.has("lastname")) {
					desc = jObj.getString("lastname");
					prefEditor.putString("lastname", desc);
				} else {
					prefEditor.putString("lastname", "");  // if lastname is not available store an empty value
				}

				if (jObj.has("emailid")) {
					desc = jObj.getString("emailid");
					prefEditor.putString("emailid", desc);
				} else {
					prefEditor.putString("emailid", "");  // if emailid is not available store an empty value
				}
				// Both backup flags are reset here; the device loop sets isbackup to true again if
				// this phone is listed with backups.
				prefEditor.putBoolean("isbackup", false);
				prefEditor.putBoolean("isbackupallfrag", false);

				desc = jObj.getString("accountCreation_date");
				prefEditor.putString("accountCreation_date", desc);

				desc = jObj.getString("totalquota");
				prefEditor.putString("totalquota", desc);

				desc = jObj.getString("usedquota");
				prefEditor.putString("usedquota", desc);

				desc = jObj.getString("optionid");
				prefEditor.putString("optionid", desc);

				// When this key is absent, the value stored earlier is left as it is instead of
				// being blanked.
				if (jObj.has("new_backup_approach_android")) {
					desc = jObj.getString("new_backup_approach_android");
					prefEditor.putString("new_backup_approach_android", desc);
				}

				desc = jObj.getString("new_backup_approach_date");
				prefEditor.putString("new_backup_approach_date", desc);

				desc = jObj.getString("enddate");
				prefEditor.putString("enddate", desc);
				prefEditor.commit();


				listVector = new ArrayList<Hashtable<String,String>>();

				if(jObj.has("devices")) {
					// Device entries are keyed by arbitrary names. An empty devices object has
					// no names (null) and lists no device.
					JSONObject devInfo = jObj.getJSONObject("devices");
					JSONArray devInfoNames = devInfo.names();
					// names() returns null for an empty devices object, and the null check ends
					// the loop at once in that case.
					for (int j = 0; devInfoNames != null && j < devInfoNames.length(); j++) {
						Hashtable<String, String> devicesHash = new Hashtable<String, String>();
						// Each device needs Name, Type, ReferencingFolder and Identifier; if any
						// is missing, getString throws and the whole login result becomes
						// "Operation failed".
						JSONObject o = devInfo.getJSONObject(devInfoNames.getString(j));
						String name = o.getString("Name");
						String type = o.getString("Type");
						String referencePath = o.getString("ReferencingFolder");
						String identifier = o.getString("Identifier");
						String facebookDate = "";
						if(type.equalsIgnoreCase("FACEBOOK") && o.has("BackupTime")){
							facebookDate = o.getString("BackupTime");
						}
						String fbStatus = "";
						if(type.equalsIgnoreCase("FACEBOOK") && o.has("FBStatus")){
							fbStatus = o.getString("FBStatus");
						}

						// For this phone, isBackup becomes false only when isEmpty is "true" in
						// any letter case; any other value, or no isEmpty key at all, gives true.
						if (identifier.equals(deviceIdentifier)) {
							if(o.has("isEmpty")) {
								if(o.getString("isEmpty").equalsIgnoreCase("true")) {
									prefEditor.putBoolean("isbackup", false);
								}else{
									prefEditor.putBoolean("isbackup", true);
								}
							}else{//isEmpty key is not available then set values to isBackup as true
								prefEditor.putBoolean("isbackup", true);
							}
							// The editor was already committed above, and committing it again
							// saves only the new isbackup value.
							prefEditor.commit();
						}
						devicesHash.put("Name", name);
						devicesHash.put("Type", type);
						devicesHash.put("ReferencingFolder", referencePath);
						devicesHash.put("Identifier", identifier);
						// Only FACEBOOK entries carry BackupTime and FBStatus, and they may be
						// empty strings when the reply leaves them out.
						if(type.equalsIgnoreCase("FACEBOOK")) {
							devicesHash.put("BackupTime", facebookDate);
							devicesHash.put("FBStatus", fbStatus);
						}
						listVector.add(devicesHash);
					}
					// The cache is replaced only when the reply has a devices key; otherwise
					// whatever list it held before stays.
					DeviceListCache.setDevices(listVector);
				}


				SharedPreferences prefs = c.getSharedPreferences(Utility.getPreferenceName(c),
						Context.MODE_PRIVATE);

				SharedPreferences.Editor editor = prefs.edit();
				String orien = prefs.getString("UploadMethod", "") ;
				// uploadquality gets "good" only when no value is stored yet; an existing choice
				// is kept.
				if(prefs.getString("uploadquality",null)==null){
					editor.putString("uploadquality", "good");
				}
				// An empty UploadMethod marks a first login: it defaults to wifi and auto camera
				// upload is switched off. setAutoCameraUpload commits its key on its own, and this
				// editor never touches that key.
				if (orien != null && orien.equalsIgnoreCase("")) {
					editor.putString("UploadMethod", "wifi");
					setAutoCameraUpload(false);
				}
				editor.commit();
				
				// Reads the acctype committed above, so the check uses the value from this reply.
				if(pref.getString("acctype","").equalsIgnoreCase("Evs"))
				{
					responseCode = "SUCCESS";
				}
				else
				{
					// Clearing wipes every key in the AppPreferences store, including the saved
					// credentials and devicelist, and the raw response is returned.
					prefEditor.clear();
					prefEditor.commit();	
				}

			}else if("FAIL".equalsIgnoreCase(status) && "Legacy account".equalsIgnoreCase(desc)){

			}else{
				// Fallback used when the FAIL reply has no desc; if desc is present, it replaces
				// this text.
				responseCode = "Server not responding";

				try{
					desc= jObj.getString("desc");
					responseCode = desc;
				}catch(Exception ex){}
			}
		} catch (ClientProtocolException e) {
			responseCode = "Protocol not working(401 Unauthorised.) ";
		} catch (IOException e) {
			responseCode = "No Internet Connection";
		} catch (Exception e) {
			// getStackTrace only reads the trace; nothing is logged and only the fixed message is
			// returned.
			e.getStackTrace();
			responseCode = "Operation failed.Try again.";
		}finally{

			try{
				// iPStr stays null when postLoginRequest threw, so the close is wrapped and a
				// NullPointerException is ignored.
				iPStr.close();
			}catch(Exception ex){}

			try {
				bO.close();
			}catch(Exception ex){}

		}
		return responseCode;
	}
	 
	/**
	 * Writes Autocameraupload to the same file that performLogin uses for the upload defaults, and
	 * commits at once.
	 */
	private void setAutoCameraUpload(boolean isAuto) {
		SharedPreferences sPrefs = c.getSharedPreferences(Utility.getPreferenceName(c) , Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsPrivateEditorLAll = sPrefs.edit();
		prefsPrivateEditorLAll.putBoolean("Autocameraupload", isAuto);
		prefsPrivateEditorLAll.commit();
	}
	
	/**
	 * Stores the full JSON reply, not only its devices part, under devicelist in the
	 * AppPreferences store.
	 */
	private void saveDeviceList(String responseString) {
		SharedPreferences.Editor prefEditor = null;
		SharedPreferences pref = AppPreferences.getPreferences();
		prefEditor = pref.edit();
		
		prefEditor.putString("devicelist", responseString);
		prefEditor.commit();
	}
	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
			Log.e("DATABASEHELPEr", "oNcREATE CALLED ::");
			// With the case-insensitive UNIQUE ... ON CONFLICT REPLACE, inserting "photo.JPG" into
			// a folder that already holds "Photo.jpg" deletes the old row and inserts the new one
			// with a new _id.
			db.execSQL("create table fileinfo" + "(_id integer primary key autoincrement," 
					+ "filename text not null,"  
					+ "filetype text not null,"
					+ " contentlength text not null,"
					+ "referencefolder text not null,"
					+ "version text not null,"
					+ "lastmodifieddate text not null,"
					+ "savedate text not null,"
					+ "capturedate text not null," 
					+ "insertiondate text not null,"
					+ "isshortcut text not null," 
					+ "hasthumbnail text not null,"
					+ "isdevice text not null,"
					+ "iscurrentdevice text not null,"
					+ "devicetype text not null,"
					+ "chk text default 'NA',"
					+ "uploadstatus text default 'finished',"
					+ "filesrcpath text default '',"
					+ "devicename text not null,"
					+ "devicereferencepath text not null,"
					+ "UNIQUE(referencefolder,filename COLLATE NOCASE) ON CONFLICT REPLACE);");

			// ON CONFLICT IGNORE skips an insert whose source and destination pair already exists,
			// so the first row for that pair is kept.
			db.execSQL("create table selectiveuploadinfo" + "(_id integer primary key autoincrement,"
					+ "uploadfilename text not null,"
					+ "uploadfilepath text not null,"
					+ "uploaddestpath text not null,"
					+ "uploadfileornt text not null,"
					+ "uploadfilesize text not null," 
					+ "uploadstatus text not null,"
					+ "uploaddatetime text not null,"
					+ "uploadlocation text not null,"
					+ "uploadfilemime text not null,"
					+ "uploadfilemd5 text not null,"
					+ "isphoto text not null,"
					+ "uploadid text," 
					+ "uploadauth text, UNIQUE(uploadfilepath,uploaddestpath) ON CONFLICT IGNORE)");

			// Same columns and replace rule as fileinfo, except chk, uploadstatus and filesrcpath.
			db.execSQL("create table searchinfo" + "(_id integer primary key autoincrement," 
					+ "filename text not null,"  
					+ "filetype text not null,"
					+ " contentlength text not null,"
					+ "referencefolder text not null,"
					+ "version text not null,"
					+ "lastmodifieddate text not null,"
					+ "savedate text not null,"
					+ "capturedate text not null," 
					+ "insertiondate text not null,"
					+ "isshortcut text not null," 
					+ "hasthumbnail text not null,"
					+ "isdevice text not null,"
					+ "iscurrentdevice text not null,"
					+ "devicetype text not null,"
					+ "devicename text not null,"
					+ "devicereferencepath text not null,"
					+ "UNIQUE(referencefolder,filename COLLATE NOCASE) ON CONFLICT REPLACE);");

			// Unlike selectiveuploadinfo, uniqueness here is on the source path alone, so a second
			// queueing of the same file to another destination is ignored.
			db.execSQL("create table uploadinfo"
					+ "(_id integer primary key autoincrement,"
					+ "uploadfilename text not null,"
					+ "uploadfilepath text not null unique ON CONFLICT IGNORE,"
					+ "uploaddestpath text not null,"
					+ "uploadfileornt text not null,"
					+ "uploadfilesize text not null," 
					+ "uploadstatus text not null,"
					+ "uploaddatetime text not null,"
					+ "isbackupall text not null,"
					+ "uploadfilemime text not null,"
					+ "uploadfilemd5 text not null,"
					+ "uploadusername text not null,"
					+ "uploadautoupload text not null,"
					+ "isphoto text not null,"
					+ "uploadid text ," 
					+ "uploadauth text);");

			// No unique constraint, so the same file can be queued for download more than once.
			db.execSQL("create table downloadinfo"
					+ "(_id integer primary key autoincrement, "
					+ "filename text not null, "
					+ "referencefolder text not null, "
					+ "downloaddestfilepath text not null, "
					+ "downloadfileversion text not null, "
					+ "downloadfilestatus text not null, "
					+ "downloadsrcfilepath text not null, "
					+ "downloadfiletype text not null, "
					+ "downloadisfromshare text not null, "
					+ "downloadfilenameforsave text, "
					+"downloadisfromsync text not null);");

			db.execSQL("create table cacheinfo"
					+ "(_id integer primary key autoincrement,"
					+ "filename text not null,"
					+ "referencefolder text not null," 
					+ "version text not null);");

			// Has no unique constraint, unlike fileinfo, so repeated inserts add duplicate rows.
			db.execSQL("create table favinfo" + "(_id integer primary key autoincrement," 
					+ "filename text not null,"  
					+ "filetype text not null,"
					+ " contentlength text not null,"
					+ "referencefolder text not null,"
					+ "version text not null,"
					+ "lastmodifieddate text not null,"
					+ "savedate text not null,"
					+ "capturedate text not null," 
					+ "insertiondate text not null,"
					+ "isshortcut text not null," 
					+ "hasthumbnail text not null,"
					+ "isdevice text not null,"
					+ "iscurrentdevice text not null,"
					+ "devicetype text not null,"
					+ "devicename text not null,"
					+"devicereferencepath text not null,"
					+"issyncthumb text not null);");

			db.execSQL("create table shareinfo" + "(_id integer primary key autoincrement," 
					+ "filename text not null,"  
					+ "filetype text not null,"
					+ " contentlength text not null,"
					+ "referencefolder text not null,"
					+ "version text not null,"
					+ "lastmodifieddate text not null,"
					+ "insertiondate text not null,"
					+ "refrencepathshare text not null," 
					+ "hasthumbnail text not null,"
					+ "isdevice text not null,"
					+ "iscurrentdevice text not null,"
					+ "devicetype text not null,"
					+ "devicename text not null,"
					+ "devicereferencepath text not null);");

			// md5info and filenamesizeinfo have the same three-column shape: a path, a checksum
			// value and a common path.
			db.execSQL("create table md5info"
					+ "(_id integer primary key autoincrement,"
					+ "md5filepath text not null,"	
					+ "md5filechecksum text not null,"
					+ "md5filecommonpath text not null);");

			db.execSQL("create table filenamesizeinfo"
					+ "(_id integer primary key autoincrement,"
					+ "fnamesizepath text not null,"	
					+ "fnamesizechecksum text not null,"
					+ "fnamesizecommonpath text not null);");

			Log.e("DATABASEHELPEr", "oNcREATE CALLED ::");
		} catch (Exception e) {
			// A failure partway leaves the earlier tables created and the later ones missing.
			// Because the exception is swallowed, SQLiteOpenHelper still records the new version.
			Log.e("DATABASEHELPEr", "Exception ::"+e);
		}
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldversion, int newversion) {
		// drop the table and recreate
		Logger.log(c,"DatabaseHelper -> onUpgrade called");
		// Encrypted preferences are set up before the AppPreferences reads below, but only when
		// upgrading to version 62 or lower; a failure is logged and the upgrade goes on.
		if(newversion<=62) {
			try {

				/**
				 * Initialising the encrypted shared preferences
				 * */
				AppPreferences.initEncryptedSharedPref(c);
				Log.d("Shared Pref", "Shared Pref initialized");
				Logger.log(c, "Shared Pref initialized");
			}catch(Exception ex){
				Logger.log(c,"Exception in DatabaseHelper -> PreferenceManager.initEncryptedSharedPref(c) :: "+Utility.getStackTraceString(ex));
			}
		}

		try {
			// Dropping all ten tables discards the local data; the onCreate call below rebuilds
			// them empty.
			db.execSQL("DROP TABLE IF EXISTS " + "fileinfo");
			db.execSQL("DROP TABLE IF EXISTS " + "searchinfo");
			db.execSQL("DROP TABLE IF EXISTS " + "uploadinfo");
			db.execSQL("DROP TABLE IF EXISTS " + "downloadinfo");
			db.execSQL("DROP TABLE IF EXISTS " + "favinfo");
			db.execSQL("DROP TABLE IF EXISTS " + "cacheinfo");
			db.execSQL("DROP TABLE IF EXISTS " + "shareinfo");
			db.execSQL("DROP TABLE IF EXISTS " + "md5info");
			db.execSQL("DROP TABLE IF EXISTS " + "filenamesizeinfo");
			db.execSQL("DROP TABLE IF EXISTS " + "selectiveuploadinfo");

			// After an upgrade, uploads are set back to Wi-Fi only.
			BackupManager.setWifiOnly(true);

			Log.e("DATABASEHELPEr", "onUpgrade CALLED ::");
		}catch(SQLException e){
			e.printStackTrace();
		}
		// Runs even when a drop above failed, in which case onCreate's CREATE TABLE for that table
		// fails inside its own catch.
		onCreate(db);
		SharedPreferences pref = AppPreferences.getPreferences();
		String orien = pref.getString("new_backup_approach_android", "kumar");
			// Versions 34 and up log out; versions 26 to 33 log in again, so for example a new
			// version of 30 starts performLogin; below 26, neither happens.
			if(newversion>=34){
				Log.e("DATABASEHELPEr", "logOutFromApp ::");
				logOutInBackground();
			 }
			else if(newversion>=26){
				// The try guards only the thread start; exceptions inside performLogin are caught
				// by performLogin itself.
				try{
					Runnable r = new Runnable() {

						public void run() {
							performLogin(c);
						}

					};
					Thread t=new Thread(r);
					t.start();
				}catch(Exception e){
					
				}
			}
	}

}
