/*
 * Works out, on a background thread, how many local photos, videos, music files, installed apps
 * and document files have no matching entry on the server, and saves each count in shared
 * preferences. doInBackground calls fetchUnprotectedCounts. That method posts the stored
 * credentials and a search over five device folders through openHttpConnectionForSearch, parses
 * the XML reply, and checks each local item against the returned path map or checksum set. The
 * outcome string is kept in the response field. onPostExecute reads that field, not its argument,
 * and either sends a count update or clears the session on account errors.
 */
package app.backup;

import com.dordero.android.ibackup.activity.util.UtilityBackupAll;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.dordero.android.ibackup.activity.BackupallActivtiy;
import com.dordero.android.ibackup.activity.R;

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
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;

public class FolderDetailsTask extends BackgroundTask<String, Void, String>{
	
	/**
	 * Used for preferences, resources, logging and toasts, including the toasts shown on the UI
	 * thread in onPostExecute.
	 */
	Context context;
	/**
	 * Written by doInBackground and read by onPostExecute; this field is how the outcome reaches
	 * the UI step, because doInBackground returns null.
	 */
	String response;
	
	public FolderDetailsTask(Context context) {
		super();
		this.context = context;
	}



	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}



	/**
	 * Builds a form body of uid, pwd, searchkey and five repeated p parameters, one per backup
	 * folder under the device label, and posts it over HTTPS. Because URLEncoder turns "/" into
	 * %2F and a space into "+", a label "Tab" gives p=%2FTab%2FOther+Files%2F.
	 * ClientProtocolException is a subclass of IOException, so its catch must stay first; every
	 * other IOException is rethrown with the no-internet message.
	 */
	private InputStream openHttpConnectionForSearch(String actionUrl, String userName, String data, String reserved, String searchkey) throws IOException {
		InputStream in = null;
		HttpsURLConnection conn = null;
		DataOutputStream os = null;
		StringBuilder str = new StringBuilder();
		String deviceId = Utility.getDeviceLabel(context);
		try {
			str.append("uid").append("=").append(URLEncoder.encode(userName, "UTF-8"));
			str.append("&").append("pwd").append("=").append(URLEncoder.encode(data, "UTF-8"));
			str.append("&").append("searchkey").append("=").append(URLEncoder.encode(searchkey, "UTF-8"));
			str.append("&").append("p").append("=").append(URLEncoder.encode("/"+deviceId+"/Photos/", "UTF-8"));
			str.append("&").append("p").append("=").append(URLEncoder.encode("/"+deviceId+"/Videos/", "UTF-8"));
			str.append("&").append("p").append("=").append(URLEncoder.encode("/"+deviceId+"/Music/", "UTF-8"));
			str.append("&").append("p").append("=").append(URLEncoder.encode("/"+deviceId+"/Apps/", "UTF-8"));
			str.append("&").append("p").append("=").append(URLEncoder.encode("/"+deviceId+"/Other Files/", "UTF-8"));
			URL url =new URL(actionUrl);
			conn = (HttpsURLConnection) url.openConnection();
			try {
				// Certificate setup failures are turned into an IOException with a localized
				// message, so callers only deal with IOException.
				conn.setSSLSocketFactory(Utility.createPingSocketFactory(context.getApplicationContext()));
			} catch(CertificateException|NoSuchAlgorithmException|KeyStoreException|KeyManagementException e){
				throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			}
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			// Asking for gzip is why the stream may need unwrapping after the response arrives.
			conn.setRequestProperty("Accept-Encoding", "gzip");
			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			// The body must be written and closed before getInputStream, which sends the request
			// and waits for the status and headers.
			os = new DataOutputStream(conn.getOutputStream());
			os.writeBytes(str.toString());
			os.flush();
			os.close();
			in = conn.getInputStream();
			// Unwrap a gzip-compressed response
			String encoding = conn.getContentEncoding();
			if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
				in = new GZIPInputStream(in);
			}
		}catch(ClientProtocolException e){
			Logger.log(context.getApplicationContext(), "Exception in FolderDetailsTask 1------>> OpenHttpConnectionForSearch() ---> "
					+ Utility.getStackTraceString(e));
			throw new ClientProtocolException(e.getMessage());
		}catch (IOException e) {
			Logger.log(context.getApplicationContext(), "Exception in FolderDetailsTask 2------>> OpenHttpConnectionForSearch() ---> "
					+ Utility.getStackTraceString(e));

			throw new IOException(Utility.getNoInternetMessage(context));

		}
		return in;
	}




	@Override
	protected String doInBackground(String... params) {
		response = fetchUnprotectedCounts();
		return null;
	}

	/**
	 * Returns "SUCCESS" after all counts are stored, or the server's message when the reply says
	 * ERROR. Connection failures return localized error strings, and any other exception while
	 * opening the connection returns null. The local response hides the field, which
	 * doInBackground assigns from this return value.
	 */
	private String fetchUnprotectedCounts(){
		InputStream in = null;
		String response = null;
		String serverName = null;

		int photosCount = 0, videosCount = 0, musicCount = 0,appsCount = 0, otherfilesCount=0;

		String deviceId = Utility.getDeviceLabel(context);
		SharedPreferences sharedPreferences = AppPreferences.getPreferences();
		// Reads come from AppPreferences while writes go to the file named by
		// Utility.getPreferenceName; each count is saved as a string under a key ending in
		// "countnotprotected".
		SharedPreferences.Editor editor = context.getSharedPreferences(Utility.getPreferenceName(context), Context.MODE_PRIVATE).edit();
		String userName =  sharedPreferences.getString("username", "");
		String password =  sharedPreferences.getString("password", "");
		serverName = sharedPreferences.getString("servername", "");
		String ajaxSearchURL = "https://"+serverName+"/sc/evs/searchFiles";
		try {
			in = openHttpConnectionForSearch(ajaxSearchURL, userName, password, "0", "*");
		}catch(ClientProtocolException e){
			Logger.log(context.getApplicationContext(), "Exception in FolderDetailsTask 3------>> OpenHttpConnectionForSearch() ---> "
					+ Utility.getStackTraceString(e));
			return context.getResources().getString(R.string.ERROR_CLIENTPROTOCOL);
		}catch (IOException e) {
			Logger.log(context.getApplicationContext(), "Exception in FolderDetailsTask 4------>> OpenHttpConnectionForSearch() ---> "
					+ Utility.getStackTraceString(e));
			return Utility.getNoInternetMessage(context);
		}
		catch(Exception e){
			Logger.log(context.getApplicationContext(), "Exception in FolderDetailsTask 5------>> OpenHttpConnectionForSearch() ---> "
					+ Utility.getStackTraceString(e));
			return response;
		}
		if( in != null ){
			Cursor cursor = null;
			try{
				// getResult gives the status. If it were null, the equalsIgnoreCase call below
				// would throw, and the catch at the end would log it and leave response null.
				XmlResponseHandler xmlHandler = new XmlResponseHandler(26, context.getApplicationContext());
				xmlHandler.parseStream(in);
				response = xmlHandler.getResult();
				Logger.log(context.getApplicationContext(), "FolderDetailsTask Response  ---> "+response);
				if(response.equalsIgnoreCase("SUCCESS")){
					// Every lookup below lowercases the local path, device label included, so a
					// match needs the map's keys in lowercase. The values are compared with size
					// strings for music and apps.
					HashMap<String,String> fileNamePath = xmlHandler.getPathChecksums();
					Set<String> checksums = xmlHandler.getChecksums();
					cursor = UtilityBackupAll.getCursorForPhotos(context.getApplicationContext());
					// A null cursor writes nothing, so the earlier stored photo count stays as it
					// was.
					if(cursor != null){
						if(cursor.getCount() != 0){
							photosCount = 0;
							cursor.moveToFirst();
							while(true){
								int bucketNamecolumnIndex = cursor.getColumnIndex(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME);
								int columnIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
								String imageId = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
								String bucketName = cursor.getString(bucketNamecolumnIndex);
								String imagePath = cursor.getString(columnIndex);
								String imageName = imagePath.substring(imagePath.lastIndexOf("/") + 1);


								String thumbnailChksum = null;

								if(Utility.isNewBackupApproach(context)){
									thumbnailChksum = Utility.getFileLengthString(imagePath);
								} else {
									thumbnailChksum = ThumbnailChecksum.computeChecksum(context, imagePath,
											imageId, "image");
								}

								// Under the new approach, a photo whose path is missing counts at
								// once. Otherwise it counts only when its checksum (the file
								// length string under the new approach) is absent from the set.
								// For example, with the old approach a photo with no path entry
								// but a known checksum is not counted.
								if(!fileNamePath.containsKey(("/"+deviceId+"/Photos/"+bucketName+"/"+imageName).toLowerCase())
										&& Utility.isNewBackupApproach(context.getApplicationContext())){
									photosCount++;
								}else if(!checksums.contains(thumbnailChksum)){
									photosCount++;
								}

								// Saving happens once the last row is passed. The
								// selected-for-upload count is pushed only when backupAllSet has
								// neither "4" nor "5" and no backup-all run has started.
								if(!cursor.moveToNext()){
									editor.putString("photoscountnotprotected", ""+photosCount);
									editor.commit();
									if (!isBackupAllSet(context) && !BackupallActivtiy.isBackupStarted)
										UtilityBackupAll.updateSelectedPhotosCountForUpload(context, photosCount);
									break;
								}
							}

						}else{
							// An empty library stores "0" and leaves the selected-for-upload count
							// untouched.
							editor.putString("photoscountnotprotected", "0");
							editor.commit();
						}
						try{
							cursor.close();
						}catch(Exception e){
							e.printStackTrace();
						}
					}

					cursor = UtilityBackupAll.getCursorForVideos(context.getApplicationContext());
					if(cursor != null){
						if(cursor.getCount() != 0){
							cursor.moveToFirst();
							// The do-while is entered only after a non-zero count and moveToFirst,
							// so the first row always exists. Videos are matched by path alone,
							// with no size or checksum check.
							do{ 
								int bucketNamecolumnIndex = cursor.getColumnIndex(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME);
								int columnIndex = cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATA);
								String bucketName = cursor.getString(bucketNamecolumnIndex);
								String videoPath = cursor.getString(columnIndex);
								String videoName = videoPath.substring(videoPath.lastIndexOf("/") + 1);
								if(!fileNamePath.containsKey(("/"+deviceId+"/Videos/"+bucketName+"/"+videoName).toLowerCase())){
									videosCount++;
								}
							} while(cursor.moveToNext());
							editor.putString("videoscountnotprotected", ""+videosCount);
							editor.commit();
							// Gated on videosDone, not isBackupStarted as photos are.
							if (!isBackupAllSet(context) && !BackupallActivtiy.videosDone)
								UtilityBackupAll.updateSelectedVideosCountForUpload(context, videosCount);
						}else{
							editor.putString("videoscountnotprotected", "0");
							editor.commit();
						}
						try{
							cursor.close();
						}catch(Exception e){
							e.printStackTrace();
						}

					}


					// Reads back the stored selected counts. When the updates above were skipped,
					// the earlier values go into the total.
					int beforePhoto = UtilityBackupAll.getSelectedPhotosCountForUpload(context);
					int beforeVideo = UtilityBackupAll.getSelectedVideosCountForUpload(context);
					UtilityBackupAll.updateTotalFileCountOfPhotosAndVideosInPref(context, beforePhoto+beforeVideo);

					cursor = UtilityBackupAll.getCursorForMusic(context.getApplicationContext());

					if(cursor != null){
						if(cursor.getCount() != 0){
							cursor.moveToFirst();
							do{ 
								String audioPath = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
								String audioName = audioPath.substring(audioPath.lastIndexOf("/") + 1);
								// The album is the parent directory name, not a MediaStore bucket
								// column. For "/sdcard/Music/Rock/a.mp3" this gives audioName
								// "a.mp3" and bucket "Rock", so the key is
								// "/<label>/music/rock/a.mp3".
								String bucketAudioName_Path = audioPath.substring(0,audioPath.lastIndexOf("/"));
								String bucketAudioName = bucketAudioName_Path.substring(bucketAudioName_Path.lastIndexOf("/") + 1);

								String audioSize = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.SIZE));

								if(!fileNamePath.containsKey(("/"+deviceId+"/Music/"+bucketAudioName+"/"+audioName).toLowerCase())){
									musicCount++;
								}else if(!fileNamePath.get(("/"+deviceId+"/Music/"+bucketAudioName+"/"+audioName).toLowerCase()).equals(audioSize)){
									musicCount++;
								}
							} while(cursor.moveToNext());
							editor.putString("musiccountnotprotected", ""+musicCount);

						}else{
							editor.putString("musiccountnotprotected", "0");

						}
						// One commit covers both the counted and the empty case.
						editor.commit();
						try{
							cursor.close();
						}catch(Exception e){
							e.printStackTrace();
						}

					}


					int totalCount = 0;
					List<ApplicationInfo> apps = context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
					Iterator<ApplicationInfo> iter = apps.iterator();
					while(iter.hasNext()){
						ApplicationInfo applicationInfo = iter.next();
						String apkPath = applicationInfo.sourceDir;
						String appName = apkPath.substring(apkPath.lastIndexOf("/") + 1);
						String appLength = Utility.getFileLengthString(applicationInfo.sourceDir);

						// An APK named base.apk or pkg.apk is matched under its folder name plus
						// ".apk". For example, "/data/app/com.x-1/base.apk" gives parentPath
						// "/data/app/com.x-1" and the key "/<label>/apps/com.x-1.apk".
						if(appName.contains("pkg.apk") || appName.contains("base.apk") ){
							String parentApkName = null;
							String parentPath = applicationInfo.sourceDir.replace("/"+appName,"");

							String parentAppName = parentPath.substring(parentPath.lastIndexOf("/") + 1);
							parentApkName = parentAppName+".apk";
							// An app counts if its key is missing or the stored value differs from
							// the length of its APK file.
							if((!fileNamePath.containsKey(("/"+deviceId+"/Apps/"+parentApkName).toLowerCase())) || !(fileNamePath.get(("/"+deviceId+"/Apps/"+parentApkName).toLowerCase())).equals(appLength)){
								totalCount++;
							}

						}else{
							if ((!fileNamePath.containsKey(("/"+deviceId+"/Apps/"+appName).toLowerCase()) || !(fileNamePath.get(("/"+deviceId+"/Apps/"+appName).toLowerCase())).equals(appLength)))
								totalCount++;
						}
					}

					editor.putString("appscountnotprotected", ""+totalCount);
					editor.commit();
					// Empties the list once the count is saved; nothing later reads it.
					apps.clear();

					List<String> otherFiles = new ArrayList<String>();
					ArrayList<String> docFiles = UtilityBackupAll.getAllFilesForDoc_BackupAll(context);

					// This is the same list, not a copy, so adding here fills
					// otherFiles too.
					List<String> otherFilesTemp = otherFiles;
					// Only document files are gathered, so otherFiles holds exactly docFiles.
					for(int j = 0; j < docFiles.size(); j++){
						otherFilesTemp.add(docFiles.get(j));
					}

					for(int i = 0; i < otherFilesTemp.size(); i++){

						String selectedPath = otherFilesTemp.get(i);
						String selectedPath_name;
						String path_part;

						selectedPath_name = selectedPath.substring(selectedPath.lastIndexOf("/") + 1);
						path_part = selectedPath.substring(0,selectedPath.lastIndexOf("/"));
						// The trimmed directory is appended right after "Other Files", so it has
						// to supply its own leading slash. For "/sdcard/Docs/a.pdf" the name is
						// "a.pdf" and the part passed to getTrimedPath is "/sdcard/Docs".
						String path = UtilityBackupAll.getTrimedPath(context, path_part);

						String data = "/"+deviceId+"/Other Files"+path+"/"+selectedPath_name;
						if(!fileNamePath.containsKey(data.toLowerCase())){
							otherfilesCount++;
						}
					}
					editor.putString("otherfilescountnotprotected", ""+otherfilesCount);
					// apply writes in the background; this is the last preference write of the
					// pass.
					editor.apply();

				} else if(response.equalsIgnoreCase("ERROR")){
					// The server's error text replaces "ERROR" so onPostExecute can match it
					// against the account-error texts.
					response = xmlHandler.getErrorMessage();
					Logger.log(context.getApplicationContext(), "Exception in FolderDetailsTask ERROR Response  ---> "+response);
				}
			}
			catch(Exception e){
				Logger.log(context.getApplicationContext(), "Exception in FolderDetailsTask 5------>> OpenHttpConnectionForSearch() ---> "
						+ Utility.getStackTraceString(e));
			}
			finally{	
				// The stream, and a cursor left open by a failed count, are closed whether counting
				// succeeded or failed.
				try{
					in.close();
				}catch(Exception e){
	
				}
				if(cursor != null && !cursor.isClosed())
					cursor.close();
			}
		} else {
			// Reached only when no stream was returned without an exception.
			response = context.getResources().getString(R.string.ERROR_NO_RESPONSE);
		}
		
		return response;
	}



	/**
	 * True only when the stored set exists and contains "4" or "5"; a missing set gives false.
	 */
	private boolean isBackupAllSet(Context context) {
		SharedPreferences sharedPreferences = AppPreferences.getPreferences();

		Set<String> backupAllHashSetType = sharedPreferences.getStringSet("backupAllSet", null);

		if (backupAllHashSetType != null
				&& (backupAllHashSetType.contains(String.valueOf(4)) || backupAllHashSetType
				.contains(String.valueOf(5)))) {
			return true;
		} else {
			return false;
		}
	}



	@Override
	protected void onPostExecute(String result) {
		// Works from the field, not result, which is always null.
		super.onPostExecute(response);
		Log.e("folder details"," response = "+response);
		// SUCCESS sends a count update. The credential, cancelled, blocked, not-configured and
		// authentication-failed replies clear all state and restart before showing a toast. A null
		// response matches no branch.
		if(response != null && response.equalsIgnoreCase("SUCCESS")){
			Utility.sendCountUpdate(context, false);
		} else if(response != null && 
				(response.toLowerCase().indexOf("invalid username or password") != -1 || 	response.equalsIgnoreCase("INVALID PASSWORD") || response.equalsIgnoreCase("INVALID USER"))){
			Utility.clearAllAndRestart(context);
			Toast.makeText(context, context.getResources().getString(R.string.ERROR_PASSWORD_CHANGE), Toast.LENGTH_SHORT).show();
		} else if(response != null && response.equalsIgnoreCase("you are trying to access a canceled account.")){
			Utility.clearAllAndRestart(context);
			Toast.makeText(context, context.getResources().getString(R.string.try_to_access_cancelled_account), Toast.LENGTH_SHORT).show();
		}
		else if(response != null && response.indexOf("ACCOUNT IS BLOCKED") != -1){
			Utility.clearAllAndRestart(context);
			Toast.makeText(context, context.getResources().getString(R.string.account_blocked), Toast.LENGTH_SHORT).show();
		}
		else if(response !=null && response.indexOf("ACCOUNT NOT YET CONFIGURED") != -1){
			Utility.clearAllAndRestart(context);
			Toast.makeText(context, context.getResources().getString(R.string.accountnotyetconfigured), Toast.LENGTH_SHORT).show();
		}
		else if(response != null && response.equalsIgnoreCase("AUTHENTICATION FAILED")){
			Utility.clearAllAndRestart(context);
			Utility.showShortToast(context, context.getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
		}
		else if(response != null && response.indexOf("Your account is temporarily unavailable") != -1){
			Utility.showShortToast(context, context.getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
		}
		else if(response != null && response.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")){
			Utility.showLongToast(context, context.getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
		}
		else if(response != null && response.equalsIgnoreCase(context.getResources().getString(R.string.server_error_connection_msg))){
		}
	}
}
