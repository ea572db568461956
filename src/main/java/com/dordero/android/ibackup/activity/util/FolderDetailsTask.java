/*
 * Asks the backup server which files of this device are already stored, and for each category
 * (photos, videos, music, installed apps, other files) records in per-user preferences how many
 * local files are still not protected. doInBackground runs the network call and the counting, then
 * leaves the server's status text in the result field. onPostExecute reads that field and decides
 * what to do: refresh the counts on success, wipe local data and show a toast on credential or
 * account errors, or only show a toast when the account is temporarily unavailable or under
 * maintenance. OpenHttpConnectionForSearch builds the POST request, and
 * isPhotosVideosUploadGoingOn decides whether the selected photo and video counts may be
 * overwritten.
 */
package com.dordero.android.ibackup.activity.util;

import app.backup.BackgroundTask;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.dordero.android.ibackup.activity.BackupallActivtiy;
import com.dordero.android.ibackup.activity.R;

import de.jockels.open.Environment2;
import de.jockels.open.NoSecondaryStorageException;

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
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;

public class FolderDetailsTask extends BackgroundTask<String, Void, String> {
	
	public FolderDetailsTask(Context context){
		// The context is used for preferences, resources, toasts and media queries, so it must
		// outlive the task.
		myCon = context; 
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
	}

	public String getResult() {
		return result;
	}
	
	Activity activity;
	/**
	 * Used by every step, from reading credentials in the background to showing toasts afterwards.
	 */
	Context myCon;
	/**
	 * Carries the status from doInBackground to onPostExecute, because doInBackground returns null
	 * to the framework and the real value travels only through this field.
	 */
	String result;
	@Override
	protected void onPostExecute(String result) {

		// The parameter is ignored in favour of the field, because the value passed in is always
		// the null that doInBackground returns.
		super.onPostExecute(this.result);
		Log.e("folder details", " response = "+this.result);

		// A null or empty status means nothing to report, so the method returns without a
		// broadcast or a toast.
		if((this.result==null)|| this.result.equalsIgnoreCase(""))
		{
			return;
		}
		else if(this.result.equalsIgnoreCase("SUCCESS"))
		{
			// Only the exact text SUCCESS (any case) triggers the broadcast; the counts were
			// already written to preferences in the background.
			Utility.sendbroadcastToUpdatePersuasiveCount(myCon,false);
		}
		else if(this.result.toLowerCase().indexOf("invalid username or password")!=-1 ||
				this.result.equalsIgnoreCase("INVALID PASSWORD")
				||this.result.equalsIgnoreCase("INVALID USER")){
			// The credential check lower-cases the result and searches for a substring, so a
			// longer server message that contains that phrase also wipes local data before the
			// toast.
			Utility.deleteAlldata(this.myCon);
			Toast.makeText(this.myCon, this.myCon.getResources().getString(R.string.ERROR_PASSWORD_CHANGE), Toast.LENGTH_SHORT).show();
		}

		else if(this.result!=null && this.result.equalsIgnoreCase("you are trying to access a canceled account.")){
			Utility.deleteAlldata(myCon);
			Toast.makeText(myCon,myCon.getResources().getString(R.string.try_to_access_cancelled_account),Toast.LENGTH_SHORT).show();
		}
		
		
		else if(this.result!=null && 
				this.result.indexOf("ACCOUNT IS BLOCKED") != -1){
			// This test and the next one use a case-sensitive substring match, unlike the
			// equalsIgnoreCase checks around them.
			Utility.deleteAlldata(myCon);
			Toast.makeText(myCon,this.myCon.getResources().getString(R.string.account_blocked),Toast.LENGTH_SHORT).show();
		}
		else if(this.result!=null && 
				this.result.indexOf("ACCOUNT NOT YET CONFIGURED") != -1){
			Utility.deleteAlldata(myCon);
			Toast.makeText(myCon,myCon.getResources().getString(R.string.accountnotyetconfigured),Toast.LENGTH_SHORT).show();
		}
		else if(this.result!=null && 
				this.result.equalsIgnoreCase("AUTHENTICATION FAILED")){
			Utility.deleteAlldata(this.myCon);
			Utility.showToast(this.myCon,this.myCon.getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
		}
		else if(this.result!=null && 
				this.result.indexOf("Your account is temporarily unavailable") != -1){
			// This case and the maintenance case below only show a message; local data is kept,
			// unlike the account and credential errors above.
			Utility.showToast(this.myCon,this.myCon.getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
		}
		else if(this.result!=null && 
				this.result.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")){
			Utility.showLongToast(this.myCon, this.myCon.getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
		}
		else if(this.result!=null && 
				this.result.equalsIgnoreCase(this.myCon.getResources().getString(R.string.server_error_connection_msg))){

		}


		else{
		}

	}
	@Override
	protected String doInBackground(String... params) {
		// The returned null is discarded; onPostExecute reads the field set here.
		result = getSearchResultFromServer();
		return null;
	}

	/*
	 * Fetches the list of backed-up files from the server and stores, per category,
	 * how many local files are not yet protected.
	 */
	private String getSearchResultFromServer()
	{
		// Returns SUCCESS, ERROR_NO_RESPONSE when no stream opens, the server error message on
		// ERROR, or a client-protocol, certificate or no-internet message. Any other exception
		// returns whatever value was last assigned.
		String response_xml = null;
		InputStream is = null;
		String url_search;
		// Not sent with the request, because OpenHttpConnectionForSearch leaves out its
		// start_limit parameter.
		String default_start_limit = "0";
		String default_search_key = "*";
		SharedPreferences settings = null;
		SharedPreferences.Editor pref_editor_backup_count = null;
		String serverName = "";
		String username = "";
		String password = "";

		try
		{
			String deviceId = Utility.getdeviceModel_deviceId(myCon);
			settings = myCon.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);

			// The counts go to a preference file whose name depends on the user, while the
			// credentials come from the shared IBackupPrefFile.
			pref_editor_backup_count = myCon.getSharedPreferences(Utility.getPreferenceNameWithUsername(myCon), Context.MODE_PRIVATE).edit();
			serverName = settings.getString("servername","");
			username = settings.getString("username","");
			password = settings.getString("password","");
			// If no server name is stored, the URL has an empty host and the connection fails
			// inside the try.
			url_search = "https://"+serverName+"/sc/evs/searchFiles"; 

			is = OpenHttpConnectionForSearch(url_search, username, password, default_start_limit, default_search_key);
			if(is == null)
			{
				response_xml = myCon.getResources().getString(R.string.ERROR_NO_RESPONSE);
				// The finally block still runs; is is null, and the exception from closing it is
				// swallowed there.
				return response_xml;
			}
			/**
			 * response parsing
			 */
			XMLParser service_parser;
			service_parser = new XMLParser(26,myCon.getApplicationContext());
			service_parser.parseDocument(is);
			response_xml = service_parser.getResponse();

			if(response_xml!=null && response_xml.equalsIgnoreCase("SUCCESS"))
			{
				// Every lookup below lower-cases the built path first, so a match depends on the
				// map keys being stored in lower case.
				HashMap<String,String> allFilesDetails = service_parser.getAllFilesDetails();
				Set<String> allFilesSizeDetails = service_parser.getAllFilesSizeDetails();

				Cursor cursorForImage = null;
				cursorForImage = UtilityBackupAll.getCursorForPhotos(myCon.getApplicationContext());
				if(cursorForImage!=null)
				{
					try {
						if(cursorForImage.getCount() != 0)
						{
							cursorForImage.moveToFirst();
							int i = 0;
							String bucketColumn = "bucket_display_name";
							do{
								String bucketName = cursorForImage.getString(cursorForImage.getColumnIndex(bucketColumn));
								int filepath = cursorForImage.getColumnIndex("_data");
								String imageId = cursorForImage.getString(cursorForImage.getColumnIndex("_id"));
								String imagePath = cursorForImage.getString(filepath);					
								// Only the file name is kept. For example, a file a.jpg in the
								// bucket Camera becomes /<deviceId>/Photos/Camera/a.jpg, whatever
								// its real folder depth.
								imagePath =imagePath.substring(imagePath.lastIndexOf("/")+1);
								String filePathToCompare = "/"+deviceId+"/Photos/"+bucketName+"/"+imagePath;

								String fingerprintId ="";
								if(Utility.isAccountCreatedNewely(myCon)){

									// For a new account the fingerprint is the file size;
									// otherwise it is the MD5 from GetMd5FromThumbnail. Both are
									// checked against the same size set from the parser.
									fingerprintId = Utility.getFileSize(cursorForImage.getString(filepath));
								}else{
									fingerprintId = GetMd5FromThumbnail.getMD5(myCon,cursorForImage.getString(filepath),imageId,"image");
								}


								// For a new account a photo counts if its path is missing or its
								// fingerprint is absent; for an older account only a missing
								// fingerprint counts, whatever the path.
								if((!allFilesDetails.containsKey(filePathToCompare.toLowerCase()) && Utility.isAccountCreatedNewely(myCon.getApplicationContext()))||
										!allFilesSizeDetails.contains(fingerprintId)){

									i++;
								}

							}while(cursorForImage.moveToNext());

							// Each category commits on its own, so a failure in a later category
							// still leaves the earlier counts saved.
							pref_editor_backup_count.putString("photoscountnotprotected", i+"");
							pref_editor_backup_count.commit();
							// the selected count is only refreshed while no photo/video backup is running

							if(!isPhotosVideosUploadGoingOn(myCon)&& BackupallActivtiy.selectiveBackupForPhotosSelected == false)
								UtilityBackupAll.updateSelectedPhotosCountForUpload(myCon,i);

						} else{
							pref_editor_backup_count.putString("photoscountnotprotected", "0");
							pref_editor_backup_count.commit();
						}
					} finally {
					try
					{
						// Closing in finally releases the cursor even when a row has a null path
						// and substring throws.
						cursorForImage.close();
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
					}
				}
				Cursor cursorForVideo = null;
				cursorForVideo = UtilityBackupAll.getCursorForVideos(myCon.getApplicationContext());

				if(cursorForVideo!=null){
					try {
						if(cursorForVideo.getCount() != 0)
						{

							cursorForVideo.moveToFirst();

							int i = 0;


							String bucketColumn = "bucket_display_name";
							do{
								String bucketName = cursorForVideo.getString(cursorForVideo.getColumnIndex(bucketColumn));
								int filepath = cursorForVideo.getColumnIndex("_data");
								String imagePath = cursorForVideo.getString(filepath);
								imagePath =imagePath.substring(imagePath.lastIndexOf("/")+1);
								// Videos are matched by path only, with no size or fingerprint
								// check, so a changed video under the same name counts as
								// protected.
								String filePathToCompare = "/"+deviceId+"/Videos/"+bucketName+"/"+imagePath;

								if(!allFilesDetails.containsKey(filePathToCompare.toLowerCase())){


									i++;
								}

							}while(cursorForVideo.moveToNext());

							pref_editor_backup_count.putString("videoscountnotprotected", i+"");
							pref_editor_backup_count.commit();
							// the selected count is only refreshed while no photo/video backup is running
							if(!isPhotosVideosUploadGoingOn(myCon)&& BackupallActivtiy.selectiveBackupForVideosSelected == false)
								UtilityBackupAll.updateSelectedVideosCountForUpload(myCon,i);

						} else{
							pref_editor_backup_count .putString("videoscountnotprotected", "0");
							pref_editor_backup_count.commit();
						}
					} finally {
					try
					{
						cursorForVideo.close();
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
					}

				}
				// maintain the total count of photos and videos
				int countPhotosAndVideos = UtilityBackupAll.getSelectedPhotosCountForUpload(myCon)+UtilityBackupAll.getSelectedVideosCountForUpload(myCon);
				// The total adds up the stored selected counts, which may be the older values if
				// the updates above were skipped during an upload.
				UtilityBackupAll.updateTotalFileCountOfPhotosAndVideosInPref(myCon, countPhotosAndVideos);



				// count for backup-all music
				Cursor cursorMusic;
				cursorMusic = UtilityBackupAll.getCursorForMusic(myCon.getApplicationContext());

				if(cursorMusic!=null)
				{
					try {
						if(cursorMusic.getCount() == 0)
						{
							pref_editor_backup_count.putString("musiccountnotprotected", 0+"");
							pref_editor_backup_count.commit();
						}
						else
						{
							cursorMusic.moveToFirst();

							String path="";
							String totalPathOfFile="";
							String fileSize="";
							int total_files_for_music = 0;
							do
							{              	
								path = cursorMusic.getString(cursorMusic.getColumnIndex("_data"));
								path=path.substring(path.lastIndexOf("/")+1);
								// For a file stored at .../Music/Album/song.mp3, this gives the
								// parent folder .../Music/Album, which is then cut down to
								// /<deviceId>/Music/Album, so only the last folder name is kept.
								String parentfolder = cursorMusic.getString(cursorMusic.getColumnIndex("_data")).substring(0,cursorMusic.getString(cursorMusic.getColumnIndex("_data")).lastIndexOf("/"));
								parentfolder = "/"+deviceId+"/Music/"+parentfolder.substring(parentfolder.lastIndexOf("/")+1,parentfolder.length());
								totalPathOfFile=parentfolder+"/"+path;

								fileSize = cursorMusic.getString(cursorMusic.getColumnIndex("_size"));

								// A track counts when the server lacks its path or stores a value
								// different from the _size column, so a changed size marks it
								// unprotected.
								if(!allFilesDetails.containsKey(totalPathOfFile.toLowerCase())|| ((allFilesDetails.containsKey(totalPathOfFile.toLowerCase())) && !(allFilesDetails.get(totalPathOfFile.toLowerCase())).equals(fileSize))){
									total_files_for_music++;
								}

							}while(cursorMusic.moveToNext());

							pref_editor_backup_count.putString("musiccountnotprotected", total_files_for_music+"");
							pref_editor_backup_count.commit();
						}
					} finally {
					try
					{
						cursorMusic.close();
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
					}
				}


				// installed apps
				List<ApplicationInfo>  packages = myCon.getPackageManager().getInstalledApplications(128);

				Iterator<ApplicationInfo> it = packages.iterator();
				ApplicationInfo packageInfo = null;
				int count_apps = 0;
				String sourceDir;
				String fileName;
				String fingerprintId;
				while(it.hasNext())
				{
					packageInfo = it.next();
					sourceDir = packageInfo.sourceDir.substring(packageInfo.sourceDir.lastIndexOf("/") + 1);
					// The fingerprint is the apk file size, compared with the value the server
					// stores for the same path.
					fingerprintId = Utility.getFileSize(packageInfo.sourceDir);
					if(sourceDir.contains("pkg.apk") || sourceDir.contains("base.apk"))
					{
						// the apk is named after its parent folder
						fileName = packageInfo.sourceDir.replace("/"+sourceDir,"");
						// For example, /data/app/com.example-1/base.apk gives the folder
						// com.example-1, which becomes com.example-1.apk, so each app gets its own
						// name on the server.
						fileName = fileName.substring(fileName.lastIndexOf("/")+1)+".apk";
						if(allFilesDetails.containsKey(("/"+deviceId+"/Apps/"+fileName).toLowerCase())){
							if(((allFilesDetails.get(("/"+deviceId+"/Apps/"+fileName).toLowerCase())).equals(fingerprintId))){
								// An app is skipped only when both its path and its size match;
								// otherwise the code falls through to count_apps++.
								continue;
							}
						}
					}
					else
					{
						fileName = sourceDir;

						if(allFilesDetails.containsKey(("/"+deviceId+"/Apps/"+fileName).toLowerCase())){
							if(((allFilesDetails.get(("/"+deviceId+"/Apps/"+fileName).toLowerCase())).equals(fingerprintId))){
								continue;
							}
						}
					}


					count_apps++;
				}

				pref_editor_backup_count.putString("appscountnotprotected", count_apps+"");	
				pref_editor_backup_count.commit();
				if(packages!=null)
				{
					// Clears the list once the apps have been counted and the count committed.
					packages.clear();
				}

				// other files

				ArrayList<String> all_other_files_list = new ArrayList<String>();

				File otherFileDir = null;

				if(Build.VERSION.SDK_INT>=11)
				{
					// On API 11 and later the document list comes from UtilityBackupAll; the
					// branch below is used only on older devices.
					all_other_files_list = UtilityBackupAll.getAllFilesForDoc_BackupAll(myCon);
				}
				else
				{
					Environment2.updateDevices();
					String filePathFor_others_samsung;
					try
					{
						// Secondary storage is scanned only when its state is mounted; any other
						// state, or no such storage, leaves its path empty and skips it.
						if(Environment2.getSecondaryExternalStorageState().equalsIgnoreCase("mounted"))
						{
							File externalMemory_2 =  Environment2.getSecondaryExternalStorageDirectory();
							filePathFor_others_samsung = externalMemory_2.getAbsolutePath();                		
						}
						else
						{
							filePathFor_others_samsung = "";
						}
					}
					catch(NoSecondaryStorageException ex)
					{
						ex.printStackTrace();
						filePathFor_others_samsung = "";
					}

					String filePathFor_others=Environment.getExternalStorageDirectory().getAbsolutePath();
					if(!filePathFor_others.equalsIgnoreCase(""))
					{
						otherFileDir= new File(filePathFor_others);
						// When the primary path is empty the list stays the empty one created
						// above, so addAll for secondary storage still works.
						all_other_files_list = UtilityBackupAll.getAllFiles(otherFileDir,myCon,Utility.getdeviceModel_deviceId(myCon));
					}

					if(!filePathFor_others_samsung.equals(""))
					{
						otherFileDir= new File(filePathFor_others_samsung);
						all_other_files_list.addAll(UtilityBackupAll.getAllFiles(otherFileDir,myCon,Utility.getdeviceModel_deviceId(myCon)));

					}
				}


				//now compare the AllFilesDetail map to all_other_files_list to get the new files to upload
				int i=0; 
				int other_file_count = 0;
				while(i<all_other_files_list.size())
				{
					String other_file_path =all_other_files_list.get(i);
					other_file_path = other_file_path.substring(other_file_path.lastIndexOf("/")+1);  //file_name only

					//check whether this filename is present in allFilesDetails under the trimmed parent path
					String tpath = all_other_files_list.get(i);
					tpath=tpath.substring(0,tpath.lastIndexOf("/"));
					// The parent folder goes through getTrimedPath before the Other Files prefix
					// is added, so lookups use the trimmed form, not the raw device path.
					tpath= "/"+deviceId+"/Other Files"+UtilityBackupAll.getTrimedPath(myCon, tpath);
					if(!allFilesDetails.containsKey((tpath+"/"+other_file_path).toLowerCase()))
					{										
						// Other files are matched by path only; a file whose content changed under
						// the same name is not counted.
						other_file_count++;
						
					}
					i++;
				}
				
				pref_editor_backup_count.putString("otherfilescountnotprotected", other_file_count+"");	
				pref_editor_backup_count.commit();

			}
			else if(response_xml!=null && response_xml.equalsIgnoreCase("ERROR"))
			{
				// On ERROR the returned status becomes the parser's error message, which
				// onPostExecute then matches against its known account errors.
				response_xml = service_parser.getErrorMessage();
			}

		}
		catch (ClientProtocolException cpe)
		{
			response_xml = myCon.getResources().getString(R.string.ERROR_CLIENTPROTOCOL);
		}
		catch (IOException e)
		{	String certMsg = myCon.getApplicationContext().getResources().getString(R.string.client_certificate_exception);
			// A certificate failure keeps its own message; every other I/O failure, including the
			// ones already reworded by OpenHttpConnectionForSearch, ends up as the no-internet
			// message.
			response_xml = certMsg.equals(e.getMessage()) ? certMsg : Utility.getNoInternetErrorMessage(myCon);
		}
		catch (Exception e)
		{

			StackTraceElement[] trace = e.getStackTrace();
			for(int len=0;len<trace.length;len++)
			{
			}
		}
		finally
		{
			try
			{
				// Closing here covers every path out of the try; when is was never opened the
				// NullPointerException is caught and dropped.
				is.close();
			}
			catch(Exception e)
			{
			}
		}
		return response_xml;


	}

	/**
	 * Posts the search request for the Photos, Videos, Music, Apps and Other Files folders
	 * of this device and returns the response stream, unzipped when gzip-encoded.
	 * 
	 * @param url --> search file url
	 * @param username -> login username
	 * @param password -> login password
	 * @param start_limit -> not sent with the request
	 * @param searchkey -> search key
	 * @return InputStream
	 * @throws IOException
	 */
	private InputStream OpenHttpConnectionForSearch(String url, String username, String password, String start_limit, String searchkey) throws IOException
	{
		String deviceId = Utility.getdeviceModel_deviceId(myCon);
		try
		{
			// Five p parameters name the category folders, which match the prefixes used when
			// building lookup paths in getSearchResultFromServer.
			String strParams = "uid=" + URLEncoder.encode(username, "UTF-8")
					+ "&pwd=" + URLEncoder.encode(password, "UTF-8")
					+ "&searchkey=" + URLEncoder.encode(searchkey, "UTF-8") +
					"&p=" + URLEncoder.encode("/"+deviceId+"/Photos/", "UTF-8") +
					"&p=" + URLEncoder.encode("/"+deviceId+"/Videos/", "UTF-8") +
					"&p=" + URLEncoder.encode("/"+deviceId+"/Music/", "UTF-8") +
					"&p=" + URLEncoder.encode("/"+deviceId+"/Apps/", "UTF-8") +
					"&p=" + URLEncoder.encode("/"+deviceId+"/Other Files/", "UTF-8");
			URL my_url = new URL(url); 
			HttpsURLConnection conn = (HttpsURLConnection) my_url.openConnection(); 


			try {
				// The socket factory comes from Utility. All four certificate-related exceptions
				// turn into an IOException carrying the client_certificate_exception text, which
				// the catch below recognises.
				conn.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(myCon.getApplicationContext()));
			} catch (CertificateException e) {

				throw new IOException(myCon.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (NoSuchAlgorithmException e) {

				throw new IOException(myCon.getApplicationContext().getResources().getString(R.string.client_certificate_exception));

			} catch (KeyStoreException e) {
				throw new IOException(myCon.getApplicationContext().getResources().getString(R.string.client_certificate_exception));

			} catch (KeyManagementException e) {
				throw new IOException(myCon.getApplicationContext().getResources().getString(R.string.client_certificate_exception));

			}
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded;charset=UTF-8");
			conn.setRequestProperty("Accept-Encoding", "gzip");  
			conn.setUseCaches(false); 
			conn.setDoInput(true); 
			conn.setDoOutput(true); 

			DataOutputStream os = new DataOutputStream(conn.getOutputStream());
			os.writeBytes(strParams);
			os.flush();
			os.close();
			// Reading the input stream sends the request and waits for the response; an HTTP error
			// status surfaces here as an IOException.
			InputStream is = conn.getInputStream();                
			String encoding = conn.getContentEncoding();                 
			// The stream is wrapped only when the server answers with gzip encoding, as the
			// Accept-Encoding header above allows; any other answer is returned as it is.
			InputStream content = ((encoding != null) && (encoding.equalsIgnoreCase("gzip")))? new GZIPInputStream(is) : is;
			return content;
		}
		catch (ClientProtocolException cpe)
		{
			throw new ClientProtocolException(cpe.getMessage());
		}
		catch (IOException e)
		{
			String certMsg = myCon.getApplicationContext().getResources().getString(R.string.client_certificate_exception);
			// The certificate message passes through unchanged; any other I/O failure, such as no
			// network, is replaced by the no-internet text, so callers see only these two
			// messages.
			throw new IOException(certMsg.equals(e.getMessage()) ? certMsg : Utility.getNoInternetErrorMessage(myCon));
		}
	}

	private boolean isPhotosVideosUploadGoingOn(Context myCon) {


		SharedPreferences prefs = myCon.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
		// With no stored set, the method returns false and the selected counts may be updated.
		Set<String> backupTypeSet = prefs.getStringSet("backupAllSet", null);

		// Returns true only when the stored backupAllSet contains the string "4".
		return backupTypeSet!=null?
				(backupTypeSet.contains(String.valueOf(4))
						|| backupTypeSet.contains(String.valueOf(4)))
						:false;

	}
}
