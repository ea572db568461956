package com.dordero.android.ibackup.activity.util;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import com.dordero.android.ibackup.activity.R;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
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

public class UtilityBackupAll {

/**
 * Used by the network helpers below for preferences, resources and the SSL socket factory.
 */
private static Context con;

public static boolean gofornext=false;	
/**
 * These status texts are static and shared by the whole process. "No backup scheduled" is the
 * default that scheduleStatusChange tests for.
 */
public static String totalPhotosUploaded="No backup scheduled";
public static String totalVideosUploaded="No backup scheduled";

public static String ScheduleContactStatus ="No backup scheduled";
public static String ScheduleCalendarStatus="No backup scheduled";
public static String ScheduleSMSStatus="No backup scheduled";
public static String ScheduleCallLogsStatus="No backup scheduled";
public static String totalMusicUploaded="No backup scheduled";
public static String ScheduleOtherFileStatus="No backup scheduled";

public static void setScheduleCountPhotos(String phtos){
	totalPhotosUploaded = phtos;
}

public static String getScheduleCountPhotos(){
	return totalPhotosUploaded;
}
public static void setScheduleCountVideos(String phtos){
	totalVideosUploaded = phtos;
}

public static String getScheduleCountVideos(){
	return totalVideosUploaded;
}

public static void setScheduleCalendarStatus(String contact){
	ScheduleCalendarStatus = contact;
}

public static String getScheduleCalendarStatus(){
	return ScheduleCalendarStatus;
}

public static void setScheduleSMSStatus(String sms){
	ScheduleSMSStatus = sms;
}

public static String getScheduleSMSStatus(){
	return ScheduleSMSStatus;
}
public static void setScheduleCallLogStatus(String calllog){
	ScheduleCallLogsStatus = calllog;
}public static String getScheduleCallLogStatus(){
	return ScheduleCallLogsStatus;
}
public static void setScheduleMusicCount(String musiccount){
	totalMusicUploaded = musiccount;
}

public static String getScheduleMusicCount(){
	return totalMusicUploaded;
}public static void setScheduleOtherfileCount(String othercount){
	ScheduleOtherFileStatus = othercount;
}

public static String getScheduleOtherfileCount(){
	return ScheduleOtherFileStatus;
}

public static void setScheduleContactStatus(String contact){
	ScheduleContactStatus = contact;
}

public static String getScheduleContactStatus(){
	return ScheduleContactStatus;
}


public static Hashtable<String,String> Image_idForupload =new Hashtable<String,String>();
/**
 * Replaces the shared table with the caller's own instance, so later clears and changes affect
 * that same table.
 */
public static void setimageidForupload(Hashtable<String,String> add){
	Image_idForupload = add;
}

public static Hashtable<String,String>getimageidForupload(){
	return Image_idForupload;
}

public static void ClearImageidForupload(){
	Image_idForupload.clear();
}


/**
 * Each preference key "0" to "7" switches on one category, in order: contacts, calendar, SMS, call
 * logs, photos, videos, music, other files. A category's status is overwritten only while it still
 * holds the default text or a "Scheduled for" text, so any other status already set is kept.
 */
public static void scheduleStatusChange(String message,Context context) {
	SharedPreferences preferences = context.getSharedPreferences(com.dordero.android.ibackup.activity.util.Utility.getPreferenceNameWithUsername(context), Context.MODE_PRIVATE);
	if(preferences.getBoolean("0", false)){
		if(ScheduleContactStatus.equalsIgnoreCase("No backup scheduled") 
				|| ScheduleContactStatus.contains("Scheduled for")){
			setScheduleContactStatus(message);
		}
	}
	if(preferences.getBoolean("1", false)){
		if(ScheduleCalendarStatus.equalsIgnoreCase("No backup scheduled")
				|| ScheduleCalendarStatus.contains("Scheduled for")){
			setScheduleCalendarStatus(message);
		}
	}
	if(preferences.getBoolean("2", false)){
		if(ScheduleSMSStatus.equalsIgnoreCase("No backup scheduled")
				|| ScheduleSMSStatus.contains("Scheduled for")){
			setScheduleSMSStatus(message);
		}
	}
	if(preferences.getBoolean("3", false)){
		if(ScheduleCallLogsStatus.equalsIgnoreCase("No backup scheduled")
				|| ScheduleCallLogsStatus.contains("Scheduled for")){
			setScheduleCallLogStatus(message);
		}
	}
	if(preferences.getBoolean("4", false)){
		if(totalPhotosUploaded.equalsIgnoreCase("No backup scheduled")
				|| totalPhotosUploaded.contains("Scheduled for")){
			setScheduleCountPhotos(message);
		}
	}
	if(preferences.getBoolean("5", false)){
		if(totalVideosUploaded.equalsIgnoreCase("No backup scheduled")
				|| totalVideosUploaded.contains("Scheduled for")){
			setScheduleCountVideos(message);
		}
	}
	if(preferences.getBoolean("6", false)){
		if(totalMusicUploaded.equalsIgnoreCase("No backup scheduled")
				|| totalMusicUploaded.contains("Scheduled for")){
			setScheduleMusicCount(message);
		}
	}
	if(preferences.getBoolean("7", false)){
		if(ScheduleOtherFileStatus.equalsIgnoreCase("No backup scheduled")
				|| ScheduleOtherFileStatus.contains("Scheduled for")){
			setScheduleOtherfileCount(message);
		}
	}

}


/**
 * Passes an empty string as the last argument to removeAllPhotosFromUpload.
 */
public static void DeletefromUploadDB(Context context,String username,String server){
	Utility.removeAllPhotosFromUpload(context,username,server,"");
}



/**
 * Builds one entry "/<deviceModel_deviceId>/Music/<parent folder name>" per distinct parent
 * folder. For example, "/storage/emulated/0/Download/a.mp3" gives ".../Music/Download". An empty
 * or null cursor yields an empty list.
 */
public static ArrayList<String> getMusicFolderPaths(Context context) {
	ArrayList<String> folderPaths=new ArrayList<String>();
	Cursor	cursor=getCursorForMusic(context);
	if(cursor != null && cursor.getCount() > 0) {
		if (cursor.moveToFirst()) {
			int idx=cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
			do {
				String fullName=cursor.getString(idx);
				Uri uri=Uri.fromFile(new File(fullName));
				String fullNameWithoutPath = fullName.substring(fullName.lastIndexOf("/")+1);
				String match=Utility.getMimeTypeFromExtension(fullNameWithoutPath);
				String size=Utility.getFileSize(fullName);
				File file=new File(fullName);
				String parentName="";
				// A file with no parent leaves parentName empty, giving a path ending in
				// "/Music/".
				if(file.getParentFile() != null) {
					String absolutePath=file.getParentFile().toString();
					parentName=absolutePath.substring(absolutePath.lastIndexOf("/")+1);
				}
				String deviceModel_deviceId=Utility.getdeviceModel_deviceId(context);
				String message="/"+deviceModel_deviceId+"/Music/"+parentName;

				if(!folderPaths.contains(message)) {
					folderPaths.add(message);
				}
			} while(cursor.moveToNext());

		}
	}
	// Closed on every path, including when the cursor was empty.
	if(cursor!=null){cursor.close();}
	return folderPaths;

}

private static String getMd5_MusicTask(String param, Context context) {
	SharedPreferences mSharedPrefs = context.getSharedPreferences("IBackupPrefFile",
			Context.MODE_PRIVATE);
	String errorMsg = null;
	String username = mSharedPrefs.getString("username", "");
	String PASSWORD = mSharedPrefs.getString("password", "");
	String servername = mSharedPrefs.getString("servername", "");
	String encpvtkey		= mSharedPrefs.getString("encpassword", "");
	if(encpvtkey != null && !encpvtkey.equalsIgnoreCase("")) {
		encpvtkey=Utility.getDecryptedPvtKey(context,encpvtkey);
	}
	String url = "https://" + servername + "/sc/evs/getMD5List";
	// When getMusicStatus() returns true, no request is sent and null is returned.
	if (!UtilityBackupAll.getMusicStatus()) {

		InputStream is = null;
		ByteArrayOutputStream bos = null;
		try {

			is = OpenHttpConnectionForMd5List(url, username, PASSWORD, param + "/", encpvtkey);
			bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int bytesRead;

			// read returns -1 only at end of stream, so a zero-length read just loops again.
			while ((bytesRead = is.read(buffer)) >= 0) {
				bos.write(buffer, 0, bytesRead);
			}

			byte[] data = bos.toByteArray();
			String result = new String(data, "UTF-8");
			if (!result.trim().equals("")) {
				XMLParser xmlparser = new XMLParser(8, context);
				xmlparser.parseDocument(result);
				String resp_parser = xmlparser.getResponse();

				if (resp_parser.equalsIgnoreCase("SUCCESS")) {

					ArrayList<Hashtable<String, String>> mainList = xmlparser
							.getTotalList();
					Boolean isApiTypeMd5 = xmlparser.isApiTypeMd5();

					for (int i = 0; i < mainList.size(); i++) {
						// The first entry of getTotalList() is never treated as a file record;
						// only entries from index 1 on are read.
						if (i != 0) {
							Hashtable<String, String> tempHash = mainList
									.get(i);
							// With an MD5 API response the MD5 is recorded; otherwise the size is
							// recorded in the same list. Either way, only when param contains
							// "Music".
							if (isApiTypeMd5) {
								String md5 = tempHash.get("md5");
								String name = tempHash.get("name");
								if(param.contains("Music")){
									addToMd5Musiclist(md5);
								}
							} else {
								String resname = tempHash.get("resname");
								String size = tempHash.get("size");
								if(param.contains("Music")){
									addToMd5Musiclist(size);
								}
							}
						}
					}
					errorMsg = "SUCCESS";
				} else if (resp_parser.indexOf("INVALID SERVER ADDRESS") != -1) {
					getServerThreadCall();
				} else {
					errorMsg = "Server not responding";
				}

			} else {
				errorMsg = "Server not responding";
			}
		} catch (ClientProtocolException e) {

			errorMsg = "Protocol not working(401 Unauthorised.) ";
		} catch (IOException e) {

			errorMsg = "No Internet Connection";
		} catch (Exception e) {
			errorMsg = "Operation failed.Try again.";
		} finally {
			// Closing errors are ignored, and the streams are null if the connection was never
			// opened.
			try {
				is.close();
				bos.close();
			} catch (Exception f) {
			}
		}
	}
	return errorMsg;
}

/**
 * Runs on a new thread and reads the saved username and password through the static con.
 */
private static void getServerThreadCall() {
	Runnable networkRunnable = new Runnable() {

		@Override
		public void run() {
			SharedPreferences mSharedPrefs = con.getSharedPreferences("IBackupPrefFile",
					Context.MODE_PRIVATE);
			String username = mSharedPrefs.getString("username", "");
			String PASSWORD = mSharedPrefs.getString("password", "");
			HttpUtils.getServerAddress(username, PASSWORD, con);
		}
	}; 
	Thread networkThread = new Thread(networkRunnable);
	networkThread.start();
}


public static void setgotonext(boolean isgoonext){
	gofornext = isgoonext;
}

public static boolean getgotonext(){
	return gofornext;
}


/**
 * Fetches the server's MD5 list for param into the checklist. uniqueFolderPath selects getMD5Tree
 * instead of getMD5List.
 */
public static void getMd5_NEW(String param,
		Context context,boolean uniqueFolderPath) {
	SharedPreferences mSharedPrefs = context.getSharedPreferences("IBackupPrefFile",
			Context.MODE_PRIVATE);

	String username = mSharedPrefs.getString("username", "");
	String PASSWORD = mSharedPrefs.getString("password", "");
	String servername = mSharedPrefs.getString("servername", "");
	String encpvtkey		= mSharedPrefs.getString("encpassword", "");
	if(encpvtkey != null && !encpvtkey.equalsIgnoreCase("")) {
		encpvtkey=Utility.getDecryptedPvtKey(context,encpvtkey);
	}
	String url=null;
	if(uniqueFolderPath) {
		url = "https://" + servername + "/sc/evs/getMD5Tree";
	} else {
		url = "https://" + servername + "/sc/evs/getMD5List";
	}
	
	//----ensuring param is ending with "/"-----
	if(!param.endsWith("/")){
		param = param+"/";
	}
	
	InputStream is = null;
	ByteArrayOutputStream bos = null;
	try {
		is = OpenHttpConnectionForMd5List_NEW(url,
				username, PASSWORD, param,encpvtkey);
		bos = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int bytesRead;

		while ((bytesRead = is.read(buffer)) >= 0) {
			bos.write(buffer, 0, bytesRead);
		}

		byte[] data = bos.toByteArray();
		String result = new String(data, "UTF-8");

		if (!result.trim().equals("")) {
			XMLParser xmlparser = new XMLParser(
					8, context);
			xmlparser.parseDocument(result);
			String resp_parser = xmlparser.getResponse();

			if (resp_parser.equalsIgnoreCase("SUCCESS")) {
				ArrayList<Hashtable<String, String>> mainList = xmlparser
						.getTotalList();
				Boolean isApiTypeMd5 = xmlparser.isApiTypeMd5();
				ArrayList<String> md5List = new ArrayList<String>();

				// getMD5Tree entries are keyed by their lowercased file_path, while getMD5List
				// entries are keyed by their plain name. The two modes therefore fill the
				// checklist with different keys.
				if(uniqueFolderPath) {
					for (int i = 0; i < mainList.size(); i++) {
						if (i != 0) {
							Hashtable<String, String> tempHash = mainList
									.get(i);
							if (isApiTypeMd5) {
								String md5 = tempHash.get("md5");
								String absolutePath = tempHash
										.get("file_path");
								addToMd5Checklist(md5, absolutePath.toLowerCase());
							} else {
								String resname = tempHash.get("resname");
								String size = tempHash.get("size");
							}
						}
					}
				}
				else{
					for (int i = 0; i < mainList.size(); i++) {
						if (i != 0) {
							Hashtable<String, String> tempHash = mainList
									.get(i);
							if (isApiTypeMd5) {
								String md5 = tempHash.get("md5");
								String name = tempHash.get("name");
								addToMd5Checklist(md5, name);
							} else {
								String resname = tempHash.get("resname");
								String size = tempHash.get("size");
							}
						}
					}
				}

			}

		}
	} catch (ClientProtocolException e) {
	} catch (IOException e) {
	} catch (Exception e) {
	} finally {
		try {
			is.close();
			bos.close();
		} catch (Exception f) {
		}
	}

}

/**
 * Posts the credentials and path as a form body and returns the response stream, already unzipped
 * when needed. The caller must close it.
 */
private static InputStream OpenHttpConnectionForMd5List_NEW(String urlString, String username, String pwd,String param,String pvtKey)
throws IOException {

    InputStream in = null;
    try {
        String paramData = "uid=" + URLEncoder.encode(username, "UTF-8") + "&pwd="
                + URLEncoder.encode(pwd, "UTF-8") + "&p="
                + URLEncoder.encode(param, "UTF-8");
        // pvtkey is sent only when non-empty, so accounts without a private key post just uid, pwd
        // and p.
        if(pvtKey.length() > 0) {
            paramData += "&pvtkey="
                    + URLEncoder.encode(pvtKey, "UTF-8");
        }

        URL url = new URL(urlString);

        HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();

        try {
            conn.setSSLSocketFactory(Utility
                    .getSSLSocketFactory_Certificate(con
                            .getApplicationContext()));
        } catch (CertificateException certificateException) {
            throw new IOException(con
                    .getApplicationContext().getResources()
                    .getString(R.string.client_certificate_exception));

        } catch (NoSuchAlgorithmException noSuchAlgorithmException) {
            throw new IOException(con
                    .getApplicationContext().getResources()
                    .getString(R.string.client_certificate_exception));

        } catch (KeyStoreException keyStoreException) {
            throw new IOException(con
                    .getApplicationContext().getResources()
                    .getString(R.string.client_certificate_exception));

        } catch (KeyManagementException keymngrException) {
            throw new IOException(con
                    .getApplicationContext().getResources()
                    .getString(R.string.client_certificate_exception));

        }

        conn.setRequestMethod("POST");
        // The server is asked for gzip, and the stream is unwrapped below only if it actually
        // answers with gzip encoding.
        conn.setRequestProperty("Accept-Encoding", "gzip");
        conn.setUseCaches(false);
        conn.setDoInput(true);
        conn.setDoOutput(true);

        DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
        dos.writeBytes(paramData);
        dos.flush();
        dos.close();
        in = conn.getInputStream();
        String contentEncoding = conn.getContentEncoding();

        if (contentEncoding != null
                && contentEncoding.equalsIgnoreCase("gzip")) {

            in = new GZIPInputStream(in);
        }
    } catch (ClientProtocolException cpe) {
        throw new ClientProtocolException(cpe.getMessage());
    } catch (IOException ioe) {
        // Every IOException from this block ends up with this message, including the ones thrown
        // above when the certificate setup fails, because those are raised inside the same try.
        throw new IOException("No Internet Connection");
    }
    return in;
}

/**
 * Fetches the MD5 tree for param and stores each file's path, MD5 and parent folder through
 * insertDataToMd5InfoTable.
 */
public static void getMd5tree(String param,
		Context context) {
	SharedPreferences mSharedPrefs = context.getSharedPreferences("IBackupPrefFile",
			Context.MODE_PRIVATE);

	String username = mSharedPrefs.getString("username", "");
	String PASSWORD = mSharedPrefs.getString("password", "");
	String servername = mSharedPrefs.getString("servername", "");
	String encpvtkey		= mSharedPrefs.getString("encpassword", "");
	if(encpvtkey != null && !encpvtkey.equalsIgnoreCase("")) {
		encpvtkey=Utility.getDecryptedPvtKey(context,encpvtkey);
	}
	String url="https://" + servername + "/sc/evs/getMD5Tree";

	
	//----ensuring param is ending with "/"-----
	if(!param.endsWith("/")){
		param = param+"/";
	}
	
	InputStream is = null;
	ByteArrayOutputStream bos = null;
	try {
		is = OpenHttpConnectionForMd5List_NEW(url,
				username, PASSWORD, param,encpvtkey);
		bos = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int bytesRead;

		while ((bytesRead = is.read(buffer)) >= 0) {
			bos.write(buffer, 0, bytesRead);
		}

		byte[] data = bos.toByteArray();
		String result = new String(data, "UTF-8");

		if (!result.trim().equals("")) {
			XMLParser xmlparser = new XMLParser(
					8, context);
			xmlparser.parseDocument(result);
			String resp_parser = xmlparser.getResponse();

			if (resp_parser.equalsIgnoreCase("SUCCESS")) {
				ArrayList<Hashtable<String, String>> mainList = xmlparser
						.getTotalList();
				Boolean isApiTypeMd5 = xmlparser.isApiTypeMd5();

				for (int i = 0; i < mainList.size(); i++) {
					if (i != 0) {
						Hashtable<String, String> tempHash = mainList
								.get(i);
						if (isApiTypeMd5) {
							String md5 = tempHash.get("md5");
							String absolutePath = tempHash
									.get("file_path");
							// The bucket is the path up to its last "/": "/a/Music/x.mp3" gives
							// "/a/Music". A file_path without "/" makes substring throw, and the
							// empty catch below then ends the whole loop.
							String bucketName=absolutePath.substring(0,absolutePath.lastIndexOf("/"));
							Utility.insertDataToMd5InfoTable(absolutePath, md5,bucketName,context);
						} else {
							String resname = tempHash.get("resname");
							String size = tempHash.get("size");
						}
					}
				}
			}

		}
	} catch (ClientProtocolException e) {
	} catch (IOException e) {
	} catch (Exception e) {
	} finally {
		try {
			is.close();
			bos.close();
		} catch (Exception f) {
		}
	}

}

}
