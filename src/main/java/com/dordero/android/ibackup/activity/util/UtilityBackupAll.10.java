package com.dordero.android.ibackup.activity.util;
import android.content.Context;
import android.content.SharedPreferences;
import com.dordero.android.ibackup.activity.R;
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;

/**
 * Process-wide backup state kept in static fields. Every field and set... method is shared by all
 * callers, and setters store the passed object itself, so later changes by either side are seen by
 * both.
 */
public class UtilityBackupAll {
	private static Context con;
	public static Context ForphotoUploadContext;

	public static String getCount_Type(String id_type) {
		// A non-numeric id throws NumberFormatException. Ids other than 4 to 7 fall through to the
		// empty string.
		int id_type_int = Integer.valueOf(id_type);
		switch (id_type_int) {
		case 4:
			return getcountPhoto();

		case 5:
			return getcountVideo();

		case 6:
			return getcountMusic();

		case 7:
			return getcountothers();
		}
		return "";

	}

	public static void setcount_Type(String id_type_String, String count) {
		// Unlike getCount_Type, the id string is mapped through Utility first. Ids outside 4 to 7
		// are ignored.
		int id_type = Utility.getidFor_backupAll_int(id_type_String);
		switch (id_type) {
		case 4:
			setcountPhoto(count);
			break;
		case 5:
			setcountVideo(count);
			break;
		case 6:
			setcountMusic(count);
			break;
		case 7:
			setcountothers(count);
			break;
		}
	}

	public static HashSet<String> set = new HashSet<String>();
	public static HashSet<String> scheduleSet=new HashSet<String>();
	
	/**
	 * Merges into the current set rather than replacing it. It also recreates the set after
	 * ClearBackupall has nulled it. A null argument throws.
	 */
	public static void setBackupSet(Set<String> shared) {
		if (set == null) {
			set = new HashSet<String>();
		}
		Iterator<String> ite = shared.iterator();
		while (ite.hasNext()) {
			set.add(ite.next());
		}
	}

	/**
	 * Returns the backup set itself, or an empty set if it is null.
	 */
	public static Set<String> getBackupSet() {
		// The empty set returned for null is not stored, so anything added to it is lost.
		if (set != null) {
			return set;
		}
		return new HashSet<String>();
	}

	public static void addToBackupSet(String element) {
		try {
			// Does nothing while set is null, that is after ClearBackupall and before the next
			// setBackupSet.
			if (set != null && !set.contains(element)) {
				set.add(element);
			}
		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	public static void removeFromBackupSet(String element) {
		if (set != null && set.contains(element)) {
			set.remove(element);
		}
	}
	
	public static void setScheduleBackupSet(HashSet<String> shared) {
		
		// Keeps the caller's set by reference. A null here makes the add and remove methods
		// no-ops.
		scheduleSet = shared;
	}

	/**
	 * Returns the schedule set itself, or an empty set if it is null.
	 */
	public static Set<String> getScheduleBackupSet() {
		if (scheduleSet != null) {
			return scheduleSet;
		}
		return new HashSet<String>();
	}

	public static void addToScheduleBackupSet(String element) {
		if (scheduleSet != null && !scheduleSet.contains(element)) {
			scheduleSet.add(element);
		}
	}

	public static void removeFromScheduleBackupSet(String element) {
		if (scheduleSet != null && scheduleSet.contains(element)) {
			scheduleSet.remove(element);
		}
	}

	public static boolean StopContactService = false;
	public static boolean StopCalendarService = false;

	/**
	 * Only these four stop flags are volatile, so a stop request written by one thread is seen by
	 * a worker loop running in another.
	 */
	public static volatile boolean StopPhotoService = false;
	public static volatile boolean StopVideoService = false;

	public static boolean StopSmsService = false;
	public static boolean StopCallLogsService = false;

	public static volatile boolean StopOtherfilesService = false;
	public static volatile boolean StopAutoUpload = false;

	public static String textContact = "Waiting for Upload...";
	public static String textCalendar = "Waiting for Upload...";

	public static String textPhotos = "";
	public static String textVideos = "";

	public static String textCalllogs = "Waiting for Upload...";
	public static String textSMS = "Waiting for Upload...";
	public static String textOtherFiles = "Waiting for Upload...";
	public static String textMusic = "";

	public static String totalPhotosUploaded = "No backup scheduled";
	public static String totalVideosUploaded = "No backup scheduled";

	public static String ScheduleContactStatus = "No backup scheduled";
	public static String ScheduleCalendarStatus = "No backup scheduled";
	public static String ScheduleSMSStatus = "No backup scheduled";
	public static String ScheduleCallLogsStatus = "No backup scheduled";
	public static String totalMusicUploaded="No backup scheduled";
	public static String ScheduleOtherFileStatus = "No backup scheduled";

	public static boolean progressphoto = false;
	public static boolean progressvideo = false;
	public static boolean progressContact = false;
	public static boolean progressCalendar = false;
	public static boolean progressCalllogs = false;
	public static boolean progressSMS = false;
	public static boolean progressOthers = false;
	public static boolean progressMusic = false;
	public static String countPhoto = "";
	public static String countVideo = "";
	public static String countOthers = "";
	public static String countMusic = "";

	public static Hashtable<String, ArrayList<String>> pathidPhoto = new Hashtable<String, ArrayList<String>>();
	public static Hashtable<String, ArrayList<String>> pathidVideo = new Hashtable<String, ArrayList<String>>();

	public static HashMap<String, String> localmd5=new HashMap<String, String>();
	
	public static HashMap<String,String> md5_otherfiles = new HashMap<String, String>();
	public static HashMap<String, String> md5CheckALL = new HashMap<String, String>();
	public static HashMap<String, String> md5CheckAutoCamera = new HashMap<String, String>();
	public static HashMap<String, String> md5CheckSelective = new HashMap<String, String>();
	public static ArrayList<String> md5CheckApk = new ArrayList<String>();
	public static ArrayList<String> md5CheckMusic = new ArrayList<String>();
	/**
	 * Elements start as null until setScheduleArray replaces the array.
	 */
	public static Integer[] scheduleArray = new Integer[8];

	
	
	public static void ClearBackupall() {
		if (pathidPhoto != null) {
			pathidPhoto.clear();
		}
		if (pathidVideo != null) {
			pathidVideo.clear();
		}
		// Nulling rather than clearing makes addToBackupSet a no-op until setBackupSet runs.
		// scheduleSet, md5_otherfiles and localmd5 are not reset here.
		set =null;
		StopContactService = false;
		StopCalendarService = false;

		StopPhotoService = false;
		StopVideoService = false;

		StopSmsService = false;
		StopCallLogsService = false;

		StopOtherfilesService = false;
		StopAutoUpload = false;

		textContact = "Waiting for Upload...";
		textCalendar = "Waiting for Upload...";

		textPhotos = "";
		textVideos = "";

		textCalllogs = "Waiting for Upload...";
		textSMS = "Waiting for Upload...";
		textOtherFiles = "Waiting for Upload...";
		// textMusic is reset to the waiting text, not to its initial empty value.
		textMusic = "Waiting for Upload...";

		UtilityBackupAll.progressphoto=false;
		UtilityBackupAll.progressvideo=false;
		UtilityBackupAll.progressContact=false;
		UtilityBackupAll.progressCalendar=false;
		UtilityBackupAll.progressCalllogs=false;
		UtilityBackupAll.progressSMS=false;		
		UtilityBackupAll.progressOthers=false;
		UtilityBackupAll.progressMusic=false;
		
		countPhoto ="";
		countVideo ="";
		countOthers="";
		countMusic="";
		UtilityBackupAll.ScheduleContactStatus="No backup scheduled";
		UtilityBackupAll.ScheduleCalendarStatus="No backup scheduled";
		UtilityBackupAll.ScheduleCallLogsStatus="No backup scheduled";
		UtilityBackupAll.ScheduleSMSStatus="No backup scheduled";
		UtilityBackupAll.totalPhotosUploaded="No backup scheduled";
		UtilityBackupAll.totalVideosUploaded="No backup scheduled";
		UtilityBackupAll.ScheduleOtherFileStatus="No backup scheduled";
		UtilityBackupAll.totalMusicUploaded="No backup scheduled";
		// These clear the stored maps and lists in place, so a collection handed in through a
		// set... method is emptied for its owner too.
		clearMd5Autolist();
		clearMd5Apklist();
		clearMd5Checklist();
		clearMd5Selectivelist();
		clearMd5Musiclist();
	}
	private static void getMd51(ArrayList<String> al) {
	SharedPreferences sp = ForphotoUploadContext
				.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
		String username = sp.getString("username", "");
		String password = sp.getString("password", "");
		String servername = sp.getString("servername", "");
		String pvtkey = sp.getString("encpassword", "");
		// Only a non-empty stored key is decrypted. An empty one is sent as is, and the request
		// then omits pvtkey.
		if (pvtkey != null && !pvtkey.equalsIgnoreCase("")) {
			pvtkey = Utility.getDecryptedPvtKey(ForphotoUploadContext, pvtkey);
		}
		final String cpUrl = "https://" + servername + "/sc/evs/getMD5List";
		// A new map replaces the old one, so a map obtained earlier from getmd5List no longer sees
		// updates.
		md5CheckALL=new HashMap<String, String>();
		for (int i = 0; i < al.size(); i++) {
			// Rechecked on every path, so the remaining paths are skipped once both statuses are
			// true.
			if(!getPhotoStatus() || !getVideoStatus()){
					String listpath = al.get(i) ;
					InputStream is = null;
					ByteArrayOutputStream baos = null;
					try {
						is = OpenHttpConnectionForMd5List(cpUrl, username,	password, listpath + "/", pvtkey);
						baos = new ByteArrayOutputStream();
						int read;
						byte[] buffer = new byte[8192];
						while ((read = is.read(buffer)) >= 0) {
							baos.write(buffer, 0, read);
						}
						String result = new String(baos.toByteArray(), "UTF-8");

						// A blank response is treated as nothing to record.
						if (!result.trim().equals("")) {
							XMLParser parser = new XMLParser(8,ForphotoUploadContext);
							parser.parseDocument(result);
							if (parser.getResponse().equalsIgnoreCase("SUCCESS")) {
								ArrayList<Hashtable<String, String>> TotalList = parser.getTotalList();
								boolean ismd5=parser.isApiTypeMd5();
								ArrayList<String> md5list=new ArrayList<String>();
								// the first entry of the list is skipped
								for (int j = 0; j < TotalList.size(); j++) {
									if (j == 0) {
										continue;
									}
									Hashtable<String, String> ht1 = TotalList.get(j);
									if(ismd5){
										String md5key = ht1.get("md5");
										String md5value = ht1.get("name");
										md5list.add(md5key);
										// Keyed by the full path listpath/name with the md5 as
										// value. A repeated path keeps the last md5.
										UtilityBackupAll.addToMd5Checklist(md5key,listpath + "/"+ md5value);
									}else{
										String resname=ht1.get("resname");
										String sizeUpload = ht1.get("size");
										// Files for which Utility reports a true status are
										// skipped.
										boolean status =Utility.getStatusFromFilenameAndFilepath(ForphotoUploadContext, resname, listpath);
										if(status){
											continue;
										}
										String mimeTypeUpload = Utility.getMimeTypeFromExtension(resname);
										ArrayList<String> listFileArray=new ArrayList<String>();
										listFileArray.add(resname);
										listFileArray.add("test");
										listFileArray.add(listpath);
										listFileArray.add("0");
										listFileArray.add("0");
										listFileArray.add("1");
										long currentTimeLong = Utility.getCurrentTimeinlong();
										listFileArray.add(currentTimeLong +"");
										listFileArray.add("0");
										String type = mimeTypeUpload;
										if(type.indexOf("image") != -1){
											listFileArray.add("0");// image
										}
										else{
											listFileArray.add("1");// not an image
										}
										listFileArray.add("123");
										SharedPreferences sp1 = ForphotoUploadContext.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
										String uidName= sp1.getString("username", "");
										listFileArray.add(uidName);
										listFileArray.add("0");
									}
								}
							}
						}
					} catch (ClientProtocolException e) {
						// Every failure for a path is swallowed and the loop goes on with the next
						// path. Closing sits in its own try because is or baos is still null when
						// the connection fails.
						try {
							is.close();
							baos.close();;
						} catch (Exception e1) {
						}
					} catch (IOException io) {
						try {
							is.close();
							baos.close();;
						} catch (Exception e1) {
						}
					} catch (Exception e) {
						try {
							is.close();
							baos.close();;
						} catch (Exception e1) {
						}
					}finally{
						try {
							is.close();
							baos.close();;
						} catch (Exception e1) {
						}
					}
			}
		}
	}
	private static InputStream OpenHttpConnectionForMd5List(String url,
			String uid, String pwd,String Relpath,String pvtkey) throws IOException {
		InputStream in = null;
		try {

			// Form-encoded body. The p value already carries the trailing slash added by the
			// caller.
			String postData = "uid=" + URLEncoder.encode(uid, "UTF-8") + "&pwd="
					+ URLEncoder.encode(pwd, "UTF-8")+"&p="+URLEncoder.encode(Relpath, "UTF-8");
			if(pvtkey.length()>0){
				postData = postData + "&pvtkey="+ URLEncoder.encode(pvtkey, "UTF-8");
			}
			URL httpurl = new URL(url);
			HttpsURLConnection conn = (HttpsURLConnection) httpurl.openConnection();
			try {
				conn.setSSLSocketFactory(Utility
						.getSSLSocketFactory_Certificate(con
								.getApplicationContext()));
			} catch (CertificateException e) {
				// Any of the four certificate errors becomes an IOException. The outer catch below
				// then replaces its message.
				throw new IOException(con.getApplicationContext().getResources()
						.getString(R.string.client_certificate_exception));
			} catch (NoSuchAlgorithmException e) {
				throw new IOException(con.getApplicationContext().getResources()
						.getString(R.string.client_certificate_exception));
			} catch (KeyStoreException e) {
				throw new IOException(con.getApplicationContext().getResources()
						.getString(R.string.client_certificate_exception));
			} catch (KeyManagementException e) {
				throw new IOException(con.getApplicationContext().getResources()
						.getString(R.string.client_certificate_exception));
			}
			conn.setRequestMethod("POST");
			// Because this header is set by hand, the connection does not unzip the body itself,
			// so it is wrapped below when the server answers with gzip.
			conn.setRequestProperty("Accept-Encoding", "gzip");
			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
			wr.writeBytes(postData);
			wr.flush();
			wr.close();
			in = conn.getInputStream();
			String encoding = conn.getContentEncoding();
			InputStream inStr = (InputStream) in;
			if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
				// The caller owns the returned stream and must close it. Closing the gzip wrapper
				// also closes the connection stream.
				inStr = new GZIPInputStream((InputStream) in);
			}
			in = inStr;
		} catch (ClientProtocolException e) {

			// ClientProtocolException is an IOException, so it must be caught before the general
			// case to keep its own type and message.
			throw new ClientProtocolException(e.getMessage());

		} catch (IOException e) {

			// Every other IOException, including the certificate ones above, reaches the caller
			// with this single message.
			throw new IOException("No Internet Connection");
		}

		return in;
	}
	public static void addToMd5Checklist(String md5key,String md5value){
		// The arguments are stored swapped: the second argument is the key and the md5 is the
		// value.
		UtilityBackupAll.md5CheckALL.put(md5value, md5key);
	}
	public static HashMap<String, String> getmd5List() {
		return md5CheckALL;
	}
	public static void clearMd5Checklist(){
		UtilityBackupAll.md5CheckALL.clear();
	}
	public static void addToMd5_otherfiles(String md5key,String md5value){
		UtilityBackupAll.md5_otherfiles.put(md5value, md5key);
	}
	public static HashMap<String, String> getmd5_otherfiles() {
		return md5_otherfiles;
	}
	public static void clearMd5_otherfiles(){
		UtilityBackupAll.md5_otherfiles.clear();
	}
	public static void addToMd5Autolist(String md5key,String md5value){
		// Keyed by md5. The first value stored for an md5 is kept, and later ones are dropped.
		if(!UtilityBackupAll.md5CheckAutoCamera.containsKey(md5key)){
			UtilityBackupAll.md5CheckAutoCamera.put(md5key, md5value);
		}
	}
	public static void setMd5Autolist(HashMap<String, String> list){
		UtilityBackupAll.md5CheckAutoCamera=list;
	}
	public static HashMap<String, String> getmd5AutoList() {
		return md5CheckAutoCamera;
	}
	public static void clearMd5Autolist(){
		UtilityBackupAll.md5CheckAutoCamera.clear();
	}
	public static void addToMd5Selectivelist(String md5key,String md5value){
		if(!UtilityBackupAll.md5CheckSelective.containsKey(md5key)){
			UtilityBackupAll.md5CheckSelective.put(md5key, md5value);
		}
	}
	public static void setMd5Selectivelist(HashMap<String, String> list){
		UtilityBackupAll.md5CheckSelective=list;
	}
	public static HashMap<String, String> getmd5SelectiveList() {
		return md5CheckSelective;
	}
	public static void clearMd5Selectivelist(){
		UtilityBackupAll.md5CheckSelective.clear();
	}
	
	public static void addToMd5Apklist(String md5key){
		// Linear contains check keeps the list free of duplicates, at O(n) per add.
		if(!UtilityBackupAll.md5CheckApk.contains(md5key)){
			UtilityBackupAll.md5CheckApk.add(md5key);
		}
	}
	public static void setMd5APklist(ArrayList<String> list){
		UtilityBackupAll.md5CheckApk=list;
	}
	public static ArrayList<String> getmd5APkList() {
		return md5CheckApk;
	}
	public static void clearMd5Apklist(){
		UtilityBackupAll.md5CheckApk.clear();
	}
	
	public static void addToMd5Musiclist(String key){
		if(!UtilityBackupAll.md5CheckMusic.contains(key)){
			UtilityBackupAll.md5CheckMusic.add(key);
		}
	}
	public static void setMd5Musiclist(ArrayList<String> list){
		UtilityBackupAll.md5CheckMusic=list;
	}
	public static ArrayList<String> getmd5MusicList() {
		return md5CheckMusic;
	}
	public static void clearMd5Musiclist(){
		UtilityBackupAll.md5CheckMusic.clear();
	}
	/**
	 * Stores the caller's array itself, with no length check against the initial 8.
	 */
	public static void setScheduleArray(Integer[] a){
		UtilityBackupAll.scheduleArray = a;
	}
	public static Integer[] getScheduleArray(){
		return UtilityBackupAll.scheduleArray;
	}
	public static void setLocalMd5(HashMap<String,String>md5){
		UtilityBackupAll.localmd5=md5;
	}
	public static HashMap<String,String> getLocalMd5(){
		return UtilityBackupAll.localmd5;
	}
	public static void AddItemToLocalMd5(String item,String md5){
		if(!UtilityBackupAll.localmd5.containsKey(md5)){
			UtilityBackupAll.localmd5.put(item,md5);
		}
	}
}
