package com.dordero.android.ibackup.activity.util;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Message;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class UtilityBackupAll {
	private static int totalPhotoCount = 0;
	private static int totalVideoCount = 0;
    public static android.content.Context ForphotoUploadContext;
    private static String strType="";
	public static HashMap<String, String> localmd5 = new HashMap<String, String>();

	/*
	 * Getting all the photo or video paths and inserting the new ones into the upload table
	 */
	public static void getAllPath(Context context,String type,String folder) {
		// Static, so the last call's type is visible to other code in this class.
		strType=type;
		String scomp_path;
		// Any type other than "photo" or "video" opens no cursor, so nothing is scanned. It still
		// reaches the upload/logout handling at the end.
		if(type.equals("photo")){
			scomp_path= "/" + folder + "/Photos";
		}else if(type.equals("video")){
			scomp_path= "/" + folder + "/Videos";
		}else{
			scomp_path= "";
		}

		Cursor photoCursor = null;
		Cursor videoCursor = null;
		Integer uploadCount = 0;
		Integer videoUploadCount = 0;

		String commpath = "";
		int countofphotochecksum = 0;
		HashMapEntitiy hmapEntityDb;
		Cursor checkCurser;
		ArrayList<String> tempCommonpathMd5;

		try {

			if(type.equals("photo")){
				photoCursor=getCursorForPhotos(context);
			}else if(type.equals("video")){
				videoCursor=getCursorForVideos(context);
			}

			try {
				if (photoCursor != null) {
					if (photoCursor.getCount() > 0) {
						if (photoCursor.moveToFirst()) {
							String bucketName = "";
							String parentName = "";
							String imagePath = "";
							String photoid = "";
							String datetaken = "";
							String filename = "";
							String filesize = "";
							String checksum = "";
							int orientation = 0;
							hmapEntityDb = new HashMapEntitiy();

							settext_Type("Photos","Checking for new content...");
							Utility.sendbroadcastForUpdate(ForphotoUploadContext);
							setProgress_Type("Photos", true);

							//Populating Md5 Table in  HashmapEntityDb and in HashMapentity values with actual path ,checksum
							checkCurser = Utility.get_filepath_checksumMD5table(context);
							commpath = "/" + Utility.getdeviceModel_deviceId(context) + "/";
							countofphotochecksum = 0;
							if (checkCurser != null)
								countofphotochecksum = checkCurser.getCount();// Entries in the Md5 Table
							if (countofphotochecksum > 0) {
								// The row count is passed as a string, with "0" when the MD5 table
								// cursor is null or empty.
								getMd5tree1(commpath, context, countofphotochecksum + "", checkCurser);
							} else {

								getMd5tree1(commpath, context, 0 + "", checkCurser);
							}
							if (checkCurser != null) {
								try {
									checkCurser.close();
								} catch (Exception e) {
								}
							}

							// Queried again so the loop below starts from a fresh cursor rather
							// than the one handed to getMd5tree1.
							checkCurser = Utility.get_filepath_checksumMD5table(context);

							if (checkCurser != null && checkCurser.getCount() > 0) {
								// Cleared before refilling, so the lookups reflect only the
								// current MD5 table.
								hmapEntityDb.clearmd5CheckBackupALL();
								hmapEntityDb.clearMd5ChecklistForCommonPath();
								checkCurser.moveToFirst();
								do {
									String tmpPathTreetoCompare = checkCurser.getString(checkCurser.getColumnIndex("md5filepath")).toLowerCase();
									String tmpCommonPathtoCompare = checkCurser.getString(checkCurser.getColumnIndex("md5filecommonpath")).toLowerCase();
									String tmpChecksumfromCursorMd5 = checkCurser.getString(checkCurser.getColumnIndex("md5filechecksum"));
									hmapEntityDb.addtomd5CheckBackupALL(tmpChecksumfromCursorMd5, tmpPathTreetoCompare);

									// Groups every checksum under its lowercase common path.
									// Repeated checksums are appended, not merged.
									if (hmapEntityDb.conatainsCommonpath(tmpCommonPathtoCompare)) {
										tempCommonpathMd5 = hmapEntityDb.getMd5ChecklistForCommonPath(tmpCommonPathtoCompare);
										tempCommonpathMd5.add(tmpChecksumfromCursorMd5);
										hmapEntityDb.addToMd5ChecklistForCommonPath(tmpCommonPathtoCompare, tempCommonpathMd5);
									} else {
										tempCommonpathMd5 = new ArrayList<String>();
										tempCommonpathMd5.add(tmpChecksumfromCursorMd5);
										hmapEntityDb.addToMd5ChecklistForCommonPath(tmpCommonPathtoCompare, tempCommonpathMd5);
									}

								} while (checkCurser.moveToNext());

								if (checkCurser != null) {
									checkCurser.close();
								}
							}


							// A stopped photo scan is checked here and again before each row, so
							// stopping takes effect between files.
							if (!getPhotoStatus()) {
								photoCursor.moveToFirst();
								// This is the number of rows on the device, not the number queued
								// for upload.
								totalPhotoCount = photoCursor.getCount();

								int bucketNameColumn = 0;
								int bucket_id = 0;
								int columnIndex = 0;
								int photoId = 0;
								int datetakenvalue = 0;
								int datemodifiedvalue = 0;
								if(type.equals("photo")) {
									bucketNameColumn = photoCursor.getColumnIndex("bucket_display_name");
									bucket_id = photoCursor.getColumnIndex("bucket_id");
									columnIndex = photoCursor.getColumnIndex("_data");
									photoId = photoCursor.getColumnIndex("_id");
									datetakenvalue = photoCursor.getColumnIndex("datetaken");
									datemodifiedvalue = photoCursor.getColumnIndex("date_modified");
								}
								do {
									if (getPhotoStatus()  || Utility.getLogout())
										break;

									// A failing photo row is logged and skipped. continue in a
									// do-while still goes through moveToNext(), so the scan goes
									// on. The video loop has no such catch.
									try {
										photoCursor.getColumnNames();
										bucketName = photoCursor.getString(bucketNameColumn);
										photoCursor.getString(bucket_id);
										imagePath = photoCursor.getString(columnIndex);
										photoid = photoCursor.getString(photoId);
										datetaken = photoCursor.getString(datetakenvalue);
										photoCursor.getString(datemodifiedvalue);

										Uri imageUri = Uri.fromFile(new File(imagePath));
										// With no slash, lastIndexOf gives -1, so the whole path
										// becomes the file name. For example, "/sdcard/DCIM/a.jpg"
										// gives "a.jpg".
										int indexslash = imagePath.lastIndexOf("/") + 1;
										// File name taken from the MediaStore path, used for the
										// MIME type, the cache key and the upload record.
										filename = imagePath.substring(indexslash);

										String smime_type = Utility.getMimeTypeFromExtension(filename);
										filesize = Utility.getFileSize(imagePath);

										orientation = Utility.rotationForImage(context, imageUri);

										String parentPathToCompare; //This Need to be Used for comparison along with the filename,save this parent path for upload and processing
										parentName = scomp_path;

										// For folder "X" and bucket "Camera" this gives
										// "/X/Photos/Camera". An unknown type leaves scomp_path
										// empty, giving "/Camera".
										if (parentName.endsWith("/")) {
											parentPathToCompare = parentName + bucketName;
										} else {
											parentPathToCompare = parentName + "/" + bucketName;
										}


										String photofilecommonpath;
										String photopath;
										// The cache key keeps the file name's original case, while
										// the comparisons below use lowercase. An empty checksum
										// is replaced by the file name, so cached values are never
										// empty.
										if (localmd5.containsKey(parentPathToCompare + "/" + filename)) {
											checksum = getLocalMd5().get(parentPathToCompare + "/" + filename);

											if (checksum.equals(""))
												checksum = filename;

										} else {
											checksum = GetMd5FromThumbnail.getMD5(context, imagePath, photoid, Utility.getMimeTypeFromExtension(imagePath));

											if (checksum.equals(""))
												checksum = filename;
											// localmd5 is static, so checksums computed here are
											// reused by every later scan in the process.
											AddItemToLocalMd5(parentPathToCompare + "/" + filename, checksum);
										}
										String lowerFilename = filename.toLowerCase();
										// Lowercased to match the md5filepath and
										// md5filecommonpath keys, which are lowercased when
										// loaded.
										photofilecommonpath = parentPathToCompare.toLowerCase();
										photopath = photofilecommonpath + "/" + lowerFilename;

										hmapEntityDb.getBothChksumandActualSizeofImage(photopath);

										// A file is skipped when the same path is already known
										// with an equal checksum, ignoring case. A changed
										// checksum at the same path is queued again.
										if (hmapEntityDb.conatainsPath(photopath)) {
											if (hmapEntityDb.getmd5PathChecksum(photopath).equalsIgnoreCase(checksum))
												continue;
										}

										// Skips files already in the upload table with the same
										// parent path and checksum, so a rescan does not queue
										// duplicates.
										if (Utility.CheckUploadFileExists_uploadPathChecksumCheck(context, parentPathToCompare, checksum, "0"))
											continue;

										// Positional record: name, full path, parent path,
										// orientation, size, "0", date taken (or current time),
										// "1", video flag, checksum, username, auto-camera flag.
										// The video list must keep the same order.
										ArrayList<String> imageDetails = new ArrayList<String>();
										imageDetails.add(filename);
										imageDetails.add(imagePath);
										imageDetails.add(parentPathToCompare);
										imageDetails.add("" + orientation);
										imageDetails.add(filesize);
										imageDetails.add("0");
										if (datetaken != null && !(datetaken.equals("")))
											imageDetails.add(datetaken);
										else
											imageDetails.add(Utility.getCurrentTimeinlong().toString());
										imageDetails.add("1");
										// The video flag comes from the file's MIME type, not from
										// the scan type: "1" unless the type contains "image".
										if (smime_type.indexOf("image") == -1) {
											imageDetails.add("1");//isVideo->1 for video

										} else {

											imageDetails.add("0");

										}
										imageDetails.add(checksum);
										imageDetails.add(context.getSharedPreferences("IBackupPrefFile", 0).getString("username", ""));
										if (UtilityBackupAll.getAutoCameraPhotosStatus())
											imageDetails.add("1");
										else
											imageDetails.add("0");

										// Counted even when the insert below is skipped because
										// the photo scan was stopped meanwhile.
										uploadCount += 1;
										if (!getPhotoStatus())
											insertDataToUploadTable_loader(imageDetails,context);

										// Starts the upload service once, while the scan is still
										// running, so uploading overlaps the rest of the scan.
										// Counts above 30 never start it again.
										if (uploadCount == 30) {
											startUploadService(ForphotoUploadContext);

										}

									} catch (Exception ex) {
										ex.printStackTrace();
										continue;
									}

								} while (photoCursor.moveToNext());

								// Cleared only after the loop has run. An early stop by status or
								// logout still reaches this point.
								clearMd5Checklist();
								hmapEntityDb.clearmd5CheckBackupALL();
								hmapEntityDb.clearMd5ChecklistForCommonPath();
							}
						}
					}

				}
			} catch (Exception e) {}

			try {
				if (type.equals("video") && videoCursor != null) {
					if (videoCursor.getCount() > 0) {
						if (videoCursor.moveToFirst()) {
							String bucketName = "";
							String parentName = "";
							String imagePath = "";
							String photoid = "";
							String datetaken = "";
							String filename = "";
							String filesize = "";
							String checksum = "";
							int orientation = 0;
							hmapEntityDb = new HashMapEntitiy();

							//Populating Md5 Table in  HashmapEntityDb and in HashMapentity values with actual path ,checksum
							checkCurser = Utility.get_filepath_checksumMD5table(context);
							commpath = "/" + Utility.getdeviceModel_deviceId(context) + "/";
							countofphotochecksum = 0;
							if (checkCurser != null)
								countofphotochecksum = checkCurser.getCount();// Entries in the Md5 Table
							if (countofphotochecksum > 0) {
								getMd5tree1(commpath, context, countofphotochecksum + "", checkCurser);
							} else {

								getMd5tree1(commpath, context, 0 + "", checkCurser);
							}
							if (checkCurser != null) {
								try {
									checkCurser.close();
								} catch (Exception e) {
								}
							}

							checkCurser = Utility.get_filepath_checksumMD5table(context);

							if (checkCurser != null && checkCurser.getCount() > 0) {
								hmapEntityDb.clearmd5CheckBackupALL();
								hmapEntityDb.clearMd5ChecklistForCommonPath();
								checkCurser.moveToFirst();
								do {
									String tmpPathTreetoCompare = checkCurser.getString(checkCurser.getColumnIndex("md5filepath")).toLowerCase();
									String tmpCommonPathtoCompare = checkCurser.getString(checkCurser.getColumnIndex("md5filecommonpath")).toLowerCase();
									String tmpChecksumfromCursorMd5 = checkCurser.getString(checkCurser.getColumnIndex("md5filechecksum"));
									hmapEntityDb.addtomd5CheckBackupALL(tmpChecksumfromCursorMd5, tmpPathTreetoCompare);

									if (hmapEntityDb.conatainsCommonpath(tmpCommonPathtoCompare)) {
										tempCommonpathMd5 = hmapEntityDb.getMd5ChecklistForCommonPath(tmpCommonPathtoCompare);
										tempCommonpathMd5.add(tmpChecksumfromCursorMd5);
										hmapEntityDb.addToMd5ChecklistForCommonPath(tmpCommonPathtoCompare, tempCommonpathMd5);
									} else {
										tempCommonpathMd5 = new ArrayList<String>();
										tempCommonpathMd5.add(tmpChecksumfromCursorMd5);
										hmapEntityDb.addToMd5ChecklistForCommonPath(tmpCommonPathtoCompare, tempCommonpathMd5);
									}

								} while (checkCurser.moveToNext());

								if (checkCurser != null) {
									checkCurser.close();
								}
							}

							// For videos the progress text is set after the MD5 lookups are built,
							// whereas photos set it before.
							settext_Type("Videos","Checking for new content...");
							Utility.sendbroadcastForUpdate(ForphotoUploadContext);
							setProgress_Type("Videos", true);

							if (!getVideoStatus()) {
								videoCursor.moveToFirst();
								totalVideoCount = videoCursor.getCount();

								int videobucketNameColumn = videoCursor.getColumnIndex("bucket_display_name");
								int video_bucket_id = videoCursor.getColumnIndex("bucket_id");
								int videocolumnIndex = videoCursor.getColumnIndex("_data");
								int videoId = videoCursor.getColumnIndex("_id");
								int datetakenvideovalue = videoCursor.getColumnIndex("datetaken");

								// Any failure inside the loop ends the video scan
								do {
									if (getVideoStatus()  || Utility.getLogout())
										break;

									bucketName = videoCursor.getString(videobucketNameColumn);

									videoCursor.getString(video_bucket_id);
									imagePath = videoCursor.getString(videocolumnIndex);
									photoid = videoCursor.getString(videoId);
									datetaken = videoCursor.getString(datetakenvideovalue);

									Uri imageUri = Uri.fromFile(new File(imagePath));
									int indexslash = imagePath.lastIndexOf("/") + 1;
									filename = imagePath.substring(indexslash);

									String smime_type = Utility.getMimeTypeFromExtension(filename);
									filesize = Utility.getFileSize(imagePath);

									orientation = Utility.rotationForImage(context, imageUri);

									String parentPathToCompare; //This Need to be Used for comparison along with the filename,save this parent path for upload and processing
									String tempParentPathToCompare;


									// Rebuilt per row from folder, equal to scomp_path for the
									// video type.
									tempParentPathToCompare = "/" + folder + "/Videos";
									parentName = tempParentPathToCompare;
									if (parentName.endsWith("/")) {
										parentPathToCompare = parentName + bucketName;
									} else {
										parentPathToCompare = parentName + "/" + bucketName;
									}
									String photofilecommonpath;
									String photopath;
									if (localmd5.containsKey(parentPathToCompare + "/" + filename)) {
										checksum = getLocalMd5().get(parentPathToCompare + "/" + filename);

										if (checksum.equals(""))
											checksum = filename;

									} else {
										checksum = GetMd5FromThumbnail.getMD5(context, imagePath, photoid, Utility.getMimeTypeFromExtension(imagePath));

										if (checksum.equals(""))
											checksum = filename;
										AddItemToLocalMd5(parentPathToCompare + "/" + filename, checksum);
									}
									String lowerFilename = filename.toLowerCase();
									photofilecommonpath = parentPathToCompare.toLowerCase();
									photopath = photofilecommonpath + "/" + lowerFilename;


									if (hmapEntityDb.conatainsPath(photopath)) {
										if (hmapEntityDb.getmd5PathChecksum(photopath).equalsIgnoreCase(checksum))
											continue;
									}


									// Unlike the photo scan, a video is also skipped if its
									// checksum is already recorded anywhere under the same
									// lowercase folder, not just at the same file path.
									tempCommonpathMd5 = hmapEntityDb.getMd5ChecklistForCommonPath(photofilecommonpath);
									if (tempCommonpathMd5 == null)
										tempCommonpathMd5 = new ArrayList<String>();
									if (tempCommonpathMd5 != null) {


										if (tempCommonpathMd5.contains(checksum))
											continue;
										if (Utility.CheckUploadFileExists_uploadPathChecksumCheck(context, parentPathToCompare, checksum, "0"))
											continue;
										ArrayList<String> videoDetails = new ArrayList<String>();
										videoDetails.add(filename);
										videoDetails.add(imagePath);
										videoDetails.add(parentPathToCompare);
										videoDetails.add("" + orientation);
										videoDetails.add(filesize);
										videoDetails.add("0");
										// A missing or empty date taken is replaced by the current
										// time, same as for photos.
										if (datetaken == null || datetaken.equals("")) {
											videoDetails.add(Utility.getCurrentTimeinlong().toString());
										} else
											videoDetails.add(datetaken);
										videoDetails.add("1");
										if (smime_type.indexOf("image") == -1) {
											videoDetails.add("1");//isVideo->1 for video

										} else {
											videoDetails.add("0");

										}
										videoDetails.add(checksum);
										videoDetails.add(context.getSharedPreferences("IBackupPrefFile", 0).getString("username", ""));
										if (UtilityBackupAll.getAutoCameraVideosStatus())
											videoDetails.add("1");
										else
											videoDetails.add("0");

										videoUploadCount += 1;
										insertDataToUploadTable_loader(videoDetails,context);
										if (videoUploadCount == 30) {
											startUploadService(ForphotoUploadContext);

										}

									}

								} while (videoCursor.moveToNext());

								clearMd5Checklist();
								hmapEntityDb.clearmd5CheckBackupALL();
								hmapEntityDb.clearMd5ChecklistForCommonPath();
							}
						}
					}
				}
			} catch (Exception e) {}

			//backup next in backupall
			if(type.equals("photo")){
				SharedPreferences prefs = context.getSharedPreferences("IBackupPrefFile", 0);

				if(uploadCount>0){
					// Inside this branch uploadCount is already positive, so only getPhotoStatus()
					// and getgotonext() decide whether the next backup type starts.
					if(getPhotoStatus()||uploadCount<=0){
						if(getgotonext()){
							if (prefs.getString("currentbackup", "").equalsIgnoreCase("Photos")){
								// 4 is passed when leaving the photo backup and 5 when leaving the
								// video backup.
								Backupnext(ForphotoUploadContext, Utility.getbackupNext(ForphotoUploadContext, 4));

							}
						}}
				}else{
					// Moves on only when nothing new was queued and the pending image list is
					// empty, not null. getAllImageFilesForUpload is queried twice here.
					if(Utility.getAllImageFilesForUpload(ForphotoUploadContext)!=null
							&&Utility.getAllImageFilesForUpload(ForphotoUploadContext).size()<=0) {
						Message msg = new Message();
						msg.obj = uploadCount;
						if(!(getPhotoStatus())){
							// Called for photos and videos alike when nothing new was found and
							// the scan was not stopped.
							NoPhotosCase();
						}
						if (prefs.getString("currentbackup", "").equalsIgnoreCase("Photos")){
							Backupnext(ForphotoUploadContext, Utility.getbackupNext(ForphotoUploadContext, 4));

						}

					}
				}}
			else if(type.equals("video")){
				SharedPreferences prefs = context.getSharedPreferences("IBackupPrefFile", 0);

				if(videoUploadCount>0){
					if(getVideoStatus()||videoUploadCount<=0) {
						if (getgotonext()) {
							if (prefs.getString("currentbackup", "").equalsIgnoreCase("Videos")){
								Backupnext(ForphotoUploadContext, Utility.getbackupNext(ForphotoUploadContext, 5));
							}
						}}
				}else{
					if(Utility.getAllVideoFilesForUpload(ForphotoUploadContext)!=null
							&&Utility.getAllVideoFilesForUpload(ForphotoUploadContext).size()<=0) {
						Message msg = new Message();
						msg.obj = videoUploadCount;
						if(!(getVideoStatus())){
							NoPhotosCase();
						}
						if (prefs.getString("currentbackup", "").equalsIgnoreCase("Videos")){
							Backupnext(ForphotoUploadContext, Utility.getbackupNext(ForphotoUploadContext, 5));
						}
					}
				}}

			if (photoCursor != null) {
				photoCursor.close();
			}
			if (videoCursor != null) {
				videoCursor.close();
			}
		} catch (Exception e) {
		} finally {
			// Runs on the exception path too. On the normal path these cursors were already closed
			// above.
			if (photoCursor != null) {
				photoCursor.close();
			}
			if (videoCursor != null) {
				videoCursor.close();
			}
		}

		if (!Utility.getLogout()) {
			// Each call scans only one type, so the other counter stays 0 and this branch always
			// reaches startUploadService while logged in. The in-loop start fires only when a
			// counter hits exactly 30.
			if (videoUploadCount < 30 || uploadCount < 30) {
				if (uploadCount < 30) {
					startUploadService(context);
				} else if (videoUploadCount < 30) {
					startUploadService(context);
				}
			}
		}else{
			// On logout, pending entries of the scanned type are removed instead of starting an
			// upload: "0" for photos, "1" for videos.
			if (type.equals("photo")) {
				ArrayList<String> filePaths = Utility.getAllImageFilesForUpload(context);
				if (filePaths != null) {
					if (filePaths.size() > 0) {
						Utility.removeAllPhotosFromUpload(context, "0", "0", "2");
					}
				}
			}else if(type.equals("video")) {
				ArrayList<String> filePaths = Utility.getAllVideoFilesForUpload(context);
				if (filePaths != null) {
					if (filePaths.size() > 0) {
						Utility.removeAllPhotosFromUpload(context, "1", "0", "2");
					}
				}
			}
		}
	}

}
