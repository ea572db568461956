package com.dordero.android.ibackup.activity.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Message;
import com.dordero.android.ibackup.activity.R;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;

public class UtilityBackupAll{

	public static Context ForphotoUploadContext;
	
	private static String strType = "";
	
	private static int totalPhotoCount = 0;
	private static int totalVideoCount = 0;
	
	public static void getAllPath_newUsers(Context context, String actualType,String deviceId){

		strType = actualType;
		
		String nonCmnFolderpath = "";
		if(actualType.equals("photo"))
		{
			nonCmnFolderpath = "/"+deviceId+"/Photos";
		}else if(actualType.equals("video"))
		{
			nonCmnFolderpath = "/"+deviceId+"/Videos";
		}
		
		Cursor photoCursor = null;
		Cursor VideoCursor = null;
		Integer photoUploadCount = 0;
		Integer videoUploadCount = 0;
		InputStream stream = null;
		
		String result = null;
		int uploadItemsCountTmp =0;
		int uploadcountForVideos = 0;
		
		HashMapEntitiy EvsHashMap = null;
		try{
		
			if(actualType.equals("photo")){

				photoCursor = getCursorForPhotos(context);
			
			}else if(actualType.equals("video")){
			
				VideoCursor = getCursorForVideos(context);
			
			}
			
			if(actualType.equals("photo")){
				try
				{
					if (photoCursor != null && photoCursor.getCount() > 0 && photoCursor.moveToFirst())
					{
					    Resources resources = ForphotoUploadContext.getResources();
						
						UtilityBackupAll.settext_Type("Photos",resources.getString(R.string.CHECK_FOR_DUPLICATES));
						Utility.sendbroadcastForUpdate(ForphotoUploadContext);
						UtilityBackupAll.setProgress_Type("Photos", true);
						
						SharedPreferences settings = context.getSharedPreferences("IBackupPrefFile", 0);
						String user = settings.getString("username", "");
						String password = settings.getString("password", "");
						String hostname = settings.getString("servername", "");

						String UrlStr = "https://" + hostname + "/sc/evs/searchFiles";
						
				        String selectedDevice = Utility.getdeviceModel_deviceId(context);
						
						String defaultparentpath_nonCmnFolder = "/"+selectedDevice+"/Photos";
						
						String SearchKey = "*.*"; 
						try {
							stream = OpenHttpConnectionForSearch(UrlStr, user, password, "0", SearchKey, defaultparentpath_nonCmnFolder, context);
				    	    
				    	    ByteArrayOutputStream baos = new ByteArrayOutputStream();
							int i;
							
							byte[] buffer = new byte[8000];
							while (true) {
								i = stream.read(buffer);

								if (i < 0) {
									break;
								}

								baos.write(buffer, 0, i);
							}

							byte[] datas = baos.toByteArray();

							String xmlString = new String(datas, "UTF-8");

							if (xmlString.trim().equals(""))
								result  = context.getResources().getString(
										R.string.ERROR_NO_RESPONSE);
							else {

								XMLParser obj = new XMLParser(24, context);
								obj.parseDocument(xmlString);

								if (obj.getResponse().equalsIgnoreCase("SUCCESS"))
								{
									EvsHashMap = obj.getHashMapEntity();
									result = "SUCCESS";
									
								}
								else
									result  = context.getResources().getString(
											R.string.ERROR_NO_RESPONSE);
								
							 }				 

							} catch (ClientProtocolException cPe) {

								result = 
										context.getResources().getString(
												R.string.ERROR_CLIENTPROTOCOL);

							} catch (IOException iO) {
								
								result = Utility.getNoInternetErrorMessage(context); 

							} catch (Exception e) {

								e.getStackTrace();
								

							} finally {

								try {
									if (null != stream) {
										stream.close();
										stream =null;
									}
								} catch (Exception e) {

								}

								
							}
						
						if (!result.equalsIgnoreCase("SUCCESS")){
							
							// Search failed: refresh the notification and go on with the next backup
							Utility.sendbroadcastForUpdate(context, "shownotification");
							
							Utility.setScheduleStatus(context);
							Backupnext(ForphotoUploadContext, Utility.getbackupNext(ForphotoUploadContext, 4));
							
							return;
							
						}
					
						// Photo loop; a cancel that came in meanwhile keeps it from starting
						if(!getPhotoStatus()){

							photoCursor.moveToFirst();
							totalPhotoCount = photoCursor.getCount();
							
							while(!getPhotoStatus() && !Utility.getLogout())
							{
								try {
									int column_index_folder_name =0, column_index_bucket_id =0, column_index_data_Path =0, column_index_photo_ID=0;
									int column_index_DATETAKEN =0, column_index_DATE_MODIFIED =0, column_index_latitude = 0, column_index_longitude=0;
									
									String file4bendStatus = "0";

									column_index_folder_name = photoCursor.getColumnIndex("bucket_display_name");

									column_index_bucket_id = photoCursor.getColumnIndex("bucket_id");
									
									column_index_data_Path = photoCursor.getColumnIndex("_data");
									column_index_photo_ID = photoCursor.getColumnIndex("_id");

									column_index_DATETAKEN = photoCursor.getColumnIndex("datetaken");
									column_index_DATE_MODIFIED =photoCursor.getColumnIndex("date_modified");
									column_index_latitude = photoCursor.getColumnIndex("latitude");
									column_index_longitude = photoCursor.getColumnIndex("longitude");

									photoCursor.getColumnNames();

									String folderName = photoCursor.getString(column_index_folder_name);
									String BKID = photoCursor.getString(column_index_bucket_id);
									
									String FullFilePath = photoCursor.getString(column_index_data_Path);

									String photoId = photoCursor.getString(column_index_photo_ID);

									String dateTaken = photoCursor.getString(column_index_DATETAKEN);
									String dateModified = photoCursor.getString(column_index_DATE_MODIFIED);

									Uri uri = Uri.fromFile (new File(FullFilePath)); 
									
									String fileName = FullFilePath.substring(FullFilePath.lastIndexOf("/")+1);
									
									String mimeType = Utility.getMimeTypeFromExtension(fileName);
									String filesize = Utility.getFileSize(FullFilePath);
									
									int orientation = Utility.rotationForImage(context, uri);
									
									String uploadpath = "";
									if(nonCmnFolderpath.endsWith("/"))
										uploadpath = nonCmnFolderpath + folderName;
									else
										uploadpath = nonCmnFolderpath + "/"+ folderName;
									
									String fileNameToSearch = fileName;
									String decfoldername = uploadpath;
									decfoldername = decfoldername.toLowerCase();
									fileNameToSearch = fileNameToSearch.toLowerCase();
									
									ArrayList<String> Files2BeDel_FileNameAndPathList = EvsHashMap.getBothChksumandActualSizeofImage(decfoldername+"/"+fileNameToSearch);
									
									// shows this file exists on the server
									boolean fileInHashList = EvsHashMap.conatainsPath(decfoldername+"/"+fileNameToSearch);
									
									// same file with the same size already on the server, no need to upload it
									boolean chksumvalidationstatus = fileInHashList && Files2BeDel_FileNameAndPathList.contains(filesize);
									
									// files already in the local upload table are not inserted again
									if(!chksumvalidationstatus
											&& !Utility.CheckUploadFileExists_FilenameCheck(context, fileName, uploadpath, "0"))
									{
										ArrayList<String> params =new ArrayList<String>();
										
										params.add(fileName);params.add(FullFilePath);
										params.add(uploadpath);
										params.add(orientation+"");
										params.add(filesize);
										params.add(file4bendStatus);
										
										if(dateTaken!=null && !dateTaken.equals(""))
											params.add(dateTaken);
										else
											params.add(Utility.getCurrentTimeinlong().toString());// gets current time in long
										
										params.add("1");
										
										if(mimeType.indexOf("image") == -1)
											params.add("1"); 
										else
											params.add("0");
										
										params.add(filesize);
										params.add(settings.getString("username", ""));
										
										if(getAutoCameraPhotosStatus()) {
											params.add("1");
										} else {
											params.add("0");
										}
										
										photoUploadCount = photoUploadCount +1;
										uploadItemsCountTmp = uploadItemsCountTmp + 1;
										
										if(!getPhotoStatus()){
											insertDataToUploadTable_loader(params, context);
										}
										
										// start uploading once the first 30 items are queued
										if(uploadItemsCountTmp == 30)
										{
											startUploadService(ForphotoUploadContext);
										}
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
								
								if (photoCursor.moveToNext() == false || getPhotoStatus() || Utility.getLogout()){
									
									break;
									
								}
								
							}// while		
							
							clearMd5Checklist();
							EvsHashMap.clearmd5CheckBackupALL();
							EvsHashMap.clearMd5ChecklistForCommonPath();
						}
						
				    }
				} catch (Exception e) {
				}
			
			}
			
			if (actualType.equals("video")) {
				try {
					if (VideoCursor != null && VideoCursor.getCount() > 0 && VideoCursor.moveToFirst() )
					{
						EvsHashMap = new HashMapEntitiy(); 
						
						SharedPreferences settings = context.getSharedPreferences("IBackupPrefFile", 0);
						String user = settings.getString("username", "");
						String password = settings.getString("password", "");
						String hostname = settings.getString("servername", "");

						String UrlStr = "https://" + hostname + "/sc/evs/searchFiles";
						
				        String selectedDevice = Utility.getdeviceModel_deviceId(context);
				        
						String defaultparentpath_nonCmnFolder = "/"+selectedDevice+"/Videos";
						
						String SearchKey = "*.*"; 
						try {
							stream = OpenHttpConnectionForSearch(UrlStr,user, password,"0",SearchKey,defaultparentpath_nonCmnFolder,context); 
				    	    
				    	    ByteArrayOutputStream baos = new ByteArrayOutputStream();
				    		int i;
				    		
				    		byte[] buffer = new byte[8000];
				    		while (true) {
				    			i = stream.read(buffer);

				    			if (i < 0) {
				    				break;
				    			}

				    			baos.write(buffer, 0, i);
				    		}

				    		byte[] datas = baos.toByteArray();

				    		String xmlString = new String(datas, "UTF-8");

				    		if (xmlString.trim().equals("")) {
				    			
				    			result  = context.getResources().getString(
			    						R.string.ERROR_NO_RESPONSE);
				    			
				    		} else {

				    			XMLParser obj = new XMLParser(24, context);

				    			obj.parseDocument(xmlString);
				    			if (obj.getResponse().equalsIgnoreCase("SUCCESS"))
				    			{
				    				EvsHashMap = obj.getHashMapEntity();
				    				result = "SUCCESS";
				    			}
				    			else{
				    				
				    				result  = context.getResources().getString(
				    						R.string.ERROR_NO_RESPONSE);
				    			}
							 
							  }
							  
							} catch (ClientProtocolException cPe) {

								result = 
										context.getResources().getString(
												R.string.ERROR_CLIENTPROTOCOL);

							} catch (IOException iO) {

								result = Utility.getNoInternetErrorMessage(context);

							} catch (Exception e) {

								e.getStackTrace();

							} finally {

								try {
									if (null != stream) {
										stream.close();
										stream = null;
									}
								} catch (Exception e) {

								}

								
							}
					
						if (!result.equalsIgnoreCase("SUCCESS")){
							
							// Search failed: refresh the notification and go on with the next backup
							Utility.sendbroadcastForUpdate(context, "shownotification");
							
							Utility.setScheduleStatus(context);
							Backupnext(ForphotoUploadContext, Utility.getbackupNext(ForphotoUploadContext, 5));
							
							return;
						}
						
					    Resources resources = ForphotoUploadContext.getResources();
						
						UtilityBackupAll.settext_Type("Videos",resources.getString(R.string.CHECK_FOR_DUPLICATES));
						Utility.sendbroadcastForUpdate(ForphotoUploadContext);
						UtilityBackupAll.setProgress_Type("Videos", true);
						
						if(!getVideoStatus()){
							
							VideoCursor.moveToFirst();
							totalVideoCount = VideoCursor.getCount();
							
							new HashMapEntitiy();
			
							while(!getVideoStatus() && !Utility.getLogout())
							{
							
								int column_index_folder_name =0, column_index_bucket_id =0, column_index_data_Path =0, column_index_video_ID=0;
								int column_index_DATETAKEN =0, column_index_latitude = 0, column_index_longitude=0;
								
								column_index_folder_name = VideoCursor.getColumnIndex("bucket_display_name");

								column_index_bucket_id = VideoCursor.getColumnIndex("bucket_id");
								
								column_index_data_Path = VideoCursor.getColumnIndex("_data");
								column_index_video_ID = VideoCursor.getColumnIndex("_id");

								column_index_DATETAKEN = VideoCursor.getColumnIndex("datetaken");
								column_index_latitude = VideoCursor.getColumnIndex("latitude");
								column_index_longitude = VideoCursor.getColumnIndex("longitude");

								String folderName = VideoCursor.getString(column_index_folder_name);
								String BKID = VideoCursor.getString(column_index_bucket_id);
								
								String FullFilePath = VideoCursor.getString(column_index_data_Path);

								String photoId = VideoCursor.getString(column_index_video_ID);

								String dateTaken = VideoCursor.getString(column_index_DATETAKEN);

								Uri uri = Uri.fromFile (new File(FullFilePath)); 
								
								String fileName = FullFilePath.substring(FullFilePath.lastIndexOf("/")+1);
								
								String mimeType = Utility.getMimeTypeFromExtension(fileName);
								String filesize = Utility.getFileSize(FullFilePath);
								
								int orientation = Utility.rotationForImage(context, uri);
								
								String uploadpath = "";
								if(nonCmnFolderpath.endsWith("/"))
									uploadpath = nonCmnFolderpath + folderName;
								else
									uploadpath = nonCmnFolderpath + "/"+ folderName;
								
								String fileNameToSearch = fileName;
								String decfoldername = uploadpath;
								decfoldername = decfoldername.toLowerCase();
								fileNameToSearch = fileNameToSearch.toLowerCase();
								
								boolean fileInHashList = EvsHashMap.conatainsPath(decfoldername+"/"+fileNameToSearch);
								// same file with the same checksum already on the server, no need to upload it
								if(fileInHashList == true
										&& EvsHashMap.getmd5PathChecksum(decfoldername+"/"+fileNameToSearch).equalsIgnoreCase(filesize)){
									
									if(!VideoCursor.moveToNext())
										break;
									else
										continue;
								
								}else{
									
									boolean results = Utility.CheckUploadFileExists_FilenameCheck(context, fileName, uploadpath, "0");

									// files already in the local upload table are not inserted again
									if(results){
										if(!VideoCursor.moveToNext())
											break;
										else
											continue;
									}
									
									String file4bendStatus = "0";
									
									ArrayList<String> params =new ArrayList<String>();
									
									params.add(fileName);params.add(FullFilePath);
									params.add(uploadpath);
									params.add(orientation+"");
									params.add(filesize);
									params.add(file4bendStatus);
									
									if(dateTaken!=null && !dateTaken.equals(""))
										params.add(dateTaken);
									else
										params.add(Utility.getCurrentTimeinlong().toString());// gets current time in long
									
									params.add("1");
									
									if(mimeType.indexOf("image") == -1)
										params.add("1");
									else
										params.add("0");
									
									params.add(filesize);									 
									params.add(settings.getString("username", ""));
									
									if(getAutoCameraVideosStatus()) {
										params.add("1");
									} else {
										params.add("0");
									}
									
									videoUploadCount = videoUploadCount +1;
									uploadcountForVideos = uploadcountForVideos+1;
									
									insertDataToUploadTable_loader(params, context);
									
									// start uploading once the first 30 items are queued
									if(uploadcountForVideos == 30)
									{
										startUploadService(ForphotoUploadContext);
									}
								}
								
								if (VideoCursor.moveToNext() == false || getVideoStatus() || Utility.getLogout()){
									break;
								}
								
							}// while		
				
							clearMd5Checklist();
							EvsHashMap.clearmd5CheckBackupALL();
							EvsHashMap.clearMd5ChecklistForCommonPath();
						}
					}
				} catch (Exception e) {
				}
			}
				
			if(actualType.equals("photo"))
			{
				SharedPreferences settings = context.getSharedPreferences("IBackupPrefFile", 0);
				
				if(photoUploadCount > 0)
				{
					if((getPhotoStatus() || photoUploadCount <= 0 ) && getgotonext() )
					{
						if(settings.getString("currentbackup", "").equalsIgnoreCase("Photos")){
							Backupnext((ForphotoUploadContext), Utility.getbackupNext(ForphotoUploadContext, 4));
						}
					}
				}else{ // nothing new was queued for upload
					
					if(Utility.getAllImageFilesForUpload(ForphotoUploadContext) != null
							&& Utility.getAllImageFilesForUpload(ForphotoUploadContext).size() <= 0)
					{
						Message msg = new Message();
						msg.obj = photoUploadCount;
						
						if(!getPhotoStatus())
						{
							NoPhotosCase();
						}
						
						if(settings.getString("currentbackup", "").equalsIgnoreCase("Photos")){
							Backupnext((ForphotoUploadContext), Utility.getbackupNext(ForphotoUploadContext, 4));
						}
					}
				}
				
			}else if(actualType.equals("video"))
			{
				SharedPreferences settings = context.getSharedPreferences("IBackupPrefFile", 0);
				
				if(videoUploadCount > 0)
				{
					if((getVideoStatus() || videoUploadCount <= 0 ) && getgotonext() ){
						
						if(settings.getString("currentbackup", "").equalsIgnoreCase("Videos")){
							Backupnext((ForphotoUploadContext),Utility.getbackupNext(ForphotoUploadContext, 5));
						}
					}
				}else{ // nothing new was queued for upload
					
					if(Utility.getAllVideoFilesForUpload(ForphotoUploadContext) != null
							&& Utility.getAllVideoFilesForUpload(ForphotoUploadContext).size() <= 0)
					{
						Message msg = new Message();
						msg.obj = videoUploadCount;
						
						if(!getVideoStatus()){
							
							NoPhotosCase();
						}
						
						if(settings.getString("currentbackup", "").equalsIgnoreCase("Videos")){
							Backupnext((ForphotoUploadContext), Utility.getbackupNext(ForphotoUploadContext, 5));
						}
					}
				}
				
			}
			
			if(photoCursor != null)
				photoCursor.close();
			if(VideoCursor != null)
				VideoCursor.close();
		} catch (Exception e) {
		} finally {
			if(photoCursor != null)
				photoCursor.close();
			if(VideoCursor != null)
				VideoCursor.close();
		}
		
		if(!Utility.getLogout()){
			if(uploadItemsCountTmp < 30)
				startUploadService(context);
			else if(uploadcountForVideos < 30)
				startUploadService(context);
		}else if(actualType.equals("photo")){
			// on logout the queued photos are taken out of the upload table
			ArrayList<String> allImageFilesForUpload = Utility.getAllImageFilesForUpload(context);
			if(allImageFilesForUpload != null && allImageFilesForUpload.size() > 0)
				Utility.removeAllPhotosFromUpload(context, "0", "0", "2");
		}else if(actualType.equals("video")){
			// on logout the queued videos are taken out of the upload table
			ArrayList<String> allVideoFilesForUpload = Utility.getAllVideoFilesForUpload(context);
			if(allVideoFilesForUpload != null && allVideoFilesForUpload.size() > 0)
				Utility.removeAllPhotosFromUpload(context, "1", "0", "2");
		}
	}
}
