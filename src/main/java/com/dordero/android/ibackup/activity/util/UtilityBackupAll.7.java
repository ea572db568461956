package com.dordero.android.ibackup.activity.util;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

import org.apache.http.client.ClientProtocolException;

/**
 * Scans local files, compares them with known checksums, queues the missing ones into the upload
 * table, and starts the upload service every 30 queued candidates and once more at the end.
 */
public class UtilityBackupAll {

	static int filecount = 0;

	@SuppressWarnings("null")
	public static void backupMusic2(Context context, String deviceID) {
		int totalMusicUploaded = 0;
		settext_Type("Music", "Checking for new content...");
		Utility.sendbroadcastForUpdate(context);
		Cursor cursor = getCursorForMusic(context);
		int dnamecolumn = 0, idcolumn = 0, datacolumn = 0, sizecolumn = 0, albumcolumn = 0, albumIDcolumn = 0, albumKeycolumn = 0;
		// With no audio rows, the server is never queried and the method goes straight to the
		// up-to-date path.
		if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
			dnamecolumn = cursor
					.getColumnIndex(MediaStore.Audio.AudioColumns.DISPLAY_NAME);
			idcolumn = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
			datacolumn = cursor
					.getColumnIndex(MediaStore.Audio.AudioColumns.DATA);
			sizecolumn = cursor
					.getColumnIndex(MediaStore.Audio.AudioColumns.SIZE);
			albumcolumn = cursor
					.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM);
			albumIDcolumn = cursor
					.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM_ID);
			albumKeycolumn = cursor
					.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM_KEY);
			SharedPreferences loginPreferences1 = context.getSharedPreferences(
					"IBackupPrefFile", Context.MODE_PRIVATE);
			String username = loginPreferences1.getString("username", "");
			String password = loginPreferences1.getString("password", "");
			String nodeurl = "https://"
					+ loginPreferences1.getString("servername", "")
					+ "/sc/evs/searchFiles";
			String remotepath = "/" + Utility.getdeviceModel_deviceId(context)
					+ "/Music";
			InputStream is = null;
			ByteArrayOutputStream buff = null;
			String xmlStr = null;
			String response = null;
			HashMapEntitiy myhashmap = null;
			// search the remote music folder and parse the listing into a hash map
			try {
				is = OpenHttpConnectionForSearch(nodeurl, username, password, "0",
						"*.*", remotepath, context);
				buff = new ByteArrayOutputStream();
				int nRead;
				byte[] data = new byte[8000];
				// Reads until read() returns -1. A zero-length read simply loops again.
				while ((nRead = is.read(data)) >= 0) {
					buff.write(data, 0, nRead);
				}
				byte[] responseArray = buff.toByteArray();
				xmlStr = new String(responseArray, "UTF-8");
				response = "Server not responding";
				// An empty or blank body keeps response as "Server not responding".
				if (!xmlStr.trim().equals("")) {
					XMLParser parser = new XMLParser(24, context);
					parser.parseDocument(xmlStr);
					if (parser.getResponse().equalsIgnoreCase("SUCCESS")) {
						myhashmap = parser.getHashMapEntity();
						response = "SUCCESS";
					}
				}
			} catch (ClientProtocolException protocolError) {
				response = "Protocol not working(401 Unauthorised.) ";
			} catch (IOException ioError) {
				response = "No Internet Connection";
			} catch (Exception error) {
				error.getStackTrace();
				response = null;
			} finally {
				try {
					is.close();
				} catch (Exception error) {
				}
			}

			if (response.equalsIgnoreCase("SUCCESS")) {
				// create a hash map with song path and size as hashkey
				HashMapEntitiy md5Songlist = new HashMapEntitiy();
				int countmusic = 0;
				do {
					String singerName;
					String musicdName = cursor.getString(dnamecolumn);
					singerName = cursor.getString(idcolumn);
					String musicdData = cursor.getString(datacolumn);
					String musicdSize = cursor.getString(sizecolumn);
					String musicdAlbum = cursor.getString(albumcolumn);
					// Worked example: "/sdcard/Music/Pop/a.mp3" gives filename "a.mp3", commonpath
					// "Pop" and remotepath "/<model_id>/Music/Pop". Only the last folder name is
					// kept, so equal folder names in different places share one remote folder.
					String filename = musicdData.substring(musicdData
							.lastIndexOf("/") + 1);
					String mimetype = Utility.getMimeTypeFromExtension(filename);

					// For music, the value compared with the server's stored checksum is the file
					// size string from Utility.getFileSize, not a hash.
					String size = Utility.getFileSize(musicdData);

					String trimmedmusicdData = musicdData.replace("/" + filename,
							"");
					String commonpath = trimmedmusicdData
							.substring(trimmedmusicdData.lastIndexOf("/") + 1);
					remotepath = "/" + Utility.getdeviceModel_deviceId(context)
							+ "/" + "Music" + "/" + commonpath;
					// The scan stops at the first row where getMusicStatus() is true.
					if (!getMusicStatus()) {
						// the server listing is keyed by lower-case paths
						String lowerFilename = filename.toLowerCase();
						String lowerRemotepath = remotepath.toLowerCase();
						// A song is skipped when the server has the same lower-cased path with an
						// equal size. Failing that, it is still skipped if any server file in that
						// folder has the same size.
						if (myhashmap.conatainsPath(lowerRemotepath + "/" + lowerFilename)
								&& myhashmap.getmd5PathChecksum(
										lowerRemotepath + "/" + lowerFilename)
										.equalsIgnoreCase(size)) {
						} else {
							ArrayList<String> checksumlist = myhashmap
									.getMd5ChecklistForCommonPath(lowerRemotepath);
							if (checksumlist == null) {
								checksumlist = new ArrayList<String>();
							}

							if (checksumlist != null) {
								if (checksumlist.contains(size))
									;
								else {
									boolean status = false;
									// On a newly created account, duplicates are found only within
									// this run, keyed by remote folder and size. A second song of
									// equal size in the same folder is never queued.
									if (Utility.isAccountCreatedNewely(context)) {
										if (md5Songlist
												.conatainsCommonpath(remotepath)) {
											ArrayList<String> checksumlist1 = md5Songlist
													.getMd5ChecklistForCommonPath(remotepath);
											status = checksumlist1.contains(size);
											if (!status) {
												checksumlist1.add(size);
												md5Songlist
														.addToMd5ChecklistForCommonPath(
																remotepath,
																checksumlist1);
											}

										} else {
											ArrayList<String> checksumlist1 = new ArrayList<String>();
											checksumlist1.add(size);
											md5Songlist
													.addToMd5ChecklistForCommonPath(
															remotepath,
															checksumlist1);
										}
									} else {
										status = Utility
												.CheckUploadFileExists_uploadPathChecksumCheck(
														context, remotepath, size,
														"0");
									}
									if (!status) {
										// The row is positional, and
										// insertDataToUploadTable_loader reads it by index. Keep
										// this order and the twelve entries. Size sits at index 4
										// and again at index 9.
										ArrayList<String> arraylist = new ArrayList<String>();
										arraylist.add(filename);
										arraylist.add(musicdData);
										arraylist.add(remotepath);
										arraylist.add("0");
										arraylist.add(size);
										arraylist.add("0");
										arraylist.add(Utility
												.getCurrentTimeinlong().toString());
										arraylist.add("1");
										arraylist.add("4");
										arraylist.add(size);
										arraylist
												.add(loginPreferences1
														.getString("username", ""));
										arraylist.add("0");

										// Both counters rise even when checkUploadFileExists finds
										// the row already queued, so the batch of 30 and the final
										// startUploadService count candidates, not inserted rows.
										totalMusicUploaded += 1;
										countmusic++;

										// checking for already in uploadtable
										if (!Utility
												.checkUploadFileExists(context,
														musicdData, "0",
														remotepath))
											insertDataToUploadTable_loader(
													arraylist, context);
										// start uploading every 30 files
										if (countmusic == 30) {
											startUploadService(context);
											countmusic = 0;
										}
									}

								}
							}
						}

					} else {
						break;
					}

				} while (cursor.moveToNext());
				myhashmap.clearmd5CheckBackupALL();
				myhashmap.clearMd5ChecklistForCommonPath();
			} else {
				Utility.sendbroadcastForUpdate(context, "shownotification");
				Utility.setScheduleStatus(context);
				Backupnext(context, Utility.getbackupNext(context, 6));
				return;
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		// Status text and the schedule timestamp are only set when nothing was queued.
		if (totalMusicUploaded > 0) {
			startUploadService(context);
		} else {
			// check if music upload already in progress
			if (getMusicStatus()) {
				settext_Type("Music", "Waiting for Upload...");

			} else {
				settext_Type("Music", "Music File(s) are up-to-date");
			}

			SharedPreferences loginPreferences = context
					.getSharedPreferences("IBackupPrefFile",
							Context.MODE_PRIVATE);

			boolean status = loginPreferences.getString("schedulestatus", "")
					.equalsIgnoreCase("started");
			if (status) {
				String backupval = loginPreferences.getString("currentbackup",
						"");
				// Pattern: abbreviated month, day, two-digit year, then 12-hour time with an AM/PM
				// marker, in the default locale.
				SimpleDateFormat sdf = new SimpleDateFormat(
						"MMM dd,yy, hh:mm aa");
				String lastscheduletime = sdf.format(new Date());
				// The timestamped message is recorded only while a schedule is running and the
				// current backup is Music.
				if (backupval.equalsIgnoreCase("Music")) {
					setScheduleMusicCount("Music File(s) are up-to-date ("
							+ lastscheduletime + ")");
				}
			}

			Backupnext(
					context,
					Utility.getbackupNext(context, 6));
			Utility.sendbroadcastForUpdate(context);
		}
		 clearMd5Musiclist();
	}

	/**
	 * Queues each path in otherfilelist under Photos, Videos, Music or Other Files by MIME type,
	 * unless a stored checksum already covers it.
	 */
	public static void insertintoUploaddb_Forotherfiles(
			ArrayList<String> otherfilelist, Context context, String deviceID) {
		int totalOtherfilesUploaded = 0;
		int count = 0;
		Hashtable<String, String> uploadhashtableforimages = getCursorForPhotos_id(context);
		Hashtable<String, String> uploadhashtableforvideos = getCursorForVideos_id(context);
		Cursor cursor = Utility.get_filepath_checksumMD5table(context);
		int md5counttmp = 0;
		if (cursor != null)
			md5counttmp = cursor.getCount();
		String remotepath = "/" + Utility.getdeviceModel_deviceId(context)
				+ "/";
		// getMd5tree1 receives the local checksum row count as a string, or "0" when the table is
		// empty or the cursor is null.
		if (md5counttmp > 0) {
			getMd5tree1(remotepath, context, md5counttmp + "", cursor);
		} else {
			getMd5tree1(remotepath, context, "0", cursor);
		}
		try {
			if (cursor != null)
				cursor.close();
		} catch (Exception error) {

		}
		// load the stored checksums by file path and by common path
		cursor = Utility.get_filepath_checksumMD5table(context);
		HashMapEntitiy myhashmap = new HashMapEntitiy();
		if (cursor != null && cursor.getCount() > 0) {
			myhashmap.clearmd5CheckBackupALL();
			myhashmap.clearMd5ChecklistForCommonPath();
			if (cursor.moveToFirst()) {
				do {
					int pathcolumn = cursor.getColumnIndex("md5filepath");
					int rpathcolumn = cursor
							.getColumnIndex("md5filecommonpath");
					int md5checksum = cursor
							.getColumnIndex("md5filechecksum");
					// Paths are lower-cased to match the lower-cased lookups below. Checksums keep
					// their case, and list contains() compares them case-sensitively.
					String path = cursor.getString(pathcolumn).toLowerCase();
					String rpath = cursor.getString(rpathcolumn).toLowerCase();
					String checksum = cursor.getString(md5checksum);
					myhashmap.addtomd5CheckBackupALL(checksum, path);
					// Checksums are grouped by common path. Duplicates in a group are kept.
					if (myhashmap.conatainsCommonpath(rpath)) {
						ArrayList<String> checksumlist = myhashmap
								.getMd5ChecklistForCommonPath(rpath);
						checksumlist.add(checksum);
						myhashmap.addToMd5ChecklistForCommonPath(rpath,
								checksumlist);
					} else {
						ArrayList<String> checksumlist = new ArrayList<String>();
						checksumlist.add(checksum);
						myhashmap.addToMd5ChecklistForCommonPath(rpath,
								checksumlist);
					}

				} while (cursor.moveToNext());
			}
			if (cursor != null) {
				cursor.close();
			}
		}
		for (int i = 0; i < otherfilelist.size(); i++) {
			// condition to stop uploading on logout button pressed
			if (getOtherfileStatus()) {
				break;
			}
			if (Utility.getLogout()) {
				break;
			}
			String filepath = otherfilelist.get(i);
			Uri fileUri = Uri.fromFile(new File(filepath));
			String filename = filepath.substring(filepath.lastIndexOf("/") + 1);
			String mimetype = Utility.getMimeTypeFromExtension(filename);
			String checksum = Utility.getFileSize(filepath);
			int isrotatable = Utility.rotationForImage(context, fileUri);
			String trimmedfilepath = filepath.replace("/" + filename, "");
			String commonpath = trimmedfilepath.substring(trimmedfilepath
					.lastIndexOf("/") + 1);
			String parentpath = "";
			String Md5 = "";
			boolean ismatched = true;
			// A null MIME type becomes "", so the file falls through to the Other Files branch.
			if (mimetype == null) {
				mimetype = "";
			}
			// setting parentpath based on mimetype
			if (mimetype.indexOf("image") != -1) {
				parentpath = "/" + deviceID + "/" + "Photos" + "/" + commonpath;
				try {
					// If the thumbnail MD5 throws, Md5 becomes "" and matching still runs with
					// that value.
					String idvalue = uploadhashtableforimages.get(filepath);
					Md5 = GetMd5FromThumbnail.getMD5(context, filepath,
							idvalue, Utility.getMimeTypeFromExtension(filepath));
				} catch (Exception error) {
					Md5 = "";
					error.printStackTrace();
				}
				String lowerFilename = filename.toLowerCase();
				String lowerParentpath = parentpath.toLowerCase();
				if (myhashmap.conatainsPath(lowerParentpath + "/" + lowerFilename)
						&& myhashmap.getmd5PathChecksum(
								lowerParentpath + "/" + lowerFilename).equalsIgnoreCase(
								Md5)) {
					ismatched = true;
				} else {
					ismatched = false;
					ArrayList<String> checksumlist = myhashmap
							.getMd5ChecklistForCommonPath(lowerParentpath);
					if (checksumlist == null) {
						checksumlist = new ArrayList<String>();
					}

					if (checksumlist != null) {
						if (checksumlist.contains(Md5))
							ismatched = true;
					}
				}
			} else if (mimetype.indexOf("video") != -1) {
				parentpath = "/" + deviceID + "/" + "Videos" + "/" + commonpath;
				try {
					String idvalue = uploadhashtableforvideos.get(filepath);
					Md5 = GetMd5FromThumbnail.getMD5(context, filepath,
							idvalue, Utility.getMimeTypeFromExtension(filepath));
				} catch (Exception error) {
					Md5 = "";
					error.printStackTrace();
				}
				String lowerFilename = filename.toLowerCase();
				String lowerParentpath = parentpath.toLowerCase();
				if (myhashmap.conatainsPath(lowerParentpath + "/" + lowerFilename)
						&& myhashmap.getmd5PathChecksum(
								lowerParentpath + "/" + lowerFilename).equalsIgnoreCase(
								Md5)) {
					ismatched = true;
				} else {
					ismatched = false;
					ArrayList<String> checksumlist = myhashmap
							.getMd5ChecklistForCommonPath(lowerParentpath);
					if (checksumlist == null) {
						checksumlist = new ArrayList<String>();
					}

					if (checksumlist != null) {
						if (checksumlist.contains(Md5))
							ismatched = true;
					}
				}
			} else if (mimetype.indexOf("audio") != -1) {
				parentpath = "/" + deviceID + "/" + "Music" + "/" + commonpath;
				// Audio uses the file size as its checksum, the same as backupMusic2.
				Md5 = checksum;
				String lowerFilename = filename.toLowerCase();
				String lowerParentpath = parentpath.toLowerCase();
				if (myhashmap.conatainsPath(lowerParentpath + "/" + lowerFilename)
						&& myhashmap.getmd5PathChecksum(
								lowerParentpath + "/" + lowerFilename).equalsIgnoreCase(
								Md5)) {
					ismatched = true;
				} else {
					ismatched = false;
					ArrayList<String> checksumlist = myhashmap
							.getMd5ChecklistForCommonPath(lowerParentpath);
					if (checksumlist == null) {
						checksumlist = new ArrayList<String>();
					}

					if (checksumlist != null) {
						if (checksumlist.contains(Md5))
							ismatched = true;
					}
				}
			} else {
				// Other files keep their directory path through getTrimedPath, unlike media, which
				// keep only the last folder name.
				parentpath = "/"
						+ deviceID
						+ "/"
						+ "Other Files"
						+ getTrimedPath(context,
								filepath.substring(0, filepath.lastIndexOf("/")));
				// other files are identified by last-modified date, size and name
				String str = Utility.getFileLMD(filepath) + checksum + filename;
				Md5 = String.valueOf(str.hashCode());
				String lowerFilename = filename.toLowerCase();
				String lowerParentpath = parentpath.toLowerCase();
				if (myhashmap.conatainsPath(lowerParentpath + "/" + lowerFilename)
						&& myhashmap.getmd5PathChecksum(
								lowerParentpath + "/" + lowerFilename).equalsIgnoreCase(
								Md5)) {
					ismatched = true;
				} else {
					ismatched = false;
					ArrayList<String> checksumlist = myhashmap
							.getMd5ChecklistForCommonPath(lowerParentpath);
					if (checksumlist == null) {
						checksumlist = new ArrayList<String>();
					}

					if (checksumlist != null) {
						if (checksumlist.contains(Md5))
							ismatched = true;
					}
				}
			}

			// A file is queued only if no checksum matched, the filename check finds nothing at
			// parentpath, and the path is not already in the upload table.
			if (!ismatched) {
				Boolean uploadfileexist_flag = Utility.CheckUploadFileExists_FilenameCheck(
						context, filename, parentpath, "0");
				if (!uploadfileexist_flag) {
					// filecount is static and is never reset here, so it keeps growing across
					// calls. It rises before the upload-table check.
					filecount++;
					ArrayList<String> arraylist = new ArrayList<String>();
					arraylist.add(filename);
					arraylist.add(filepath);
					String s = parentpath;
					arraylist.add(s);
					arraylist.add("" + isrotatable);
					arraylist.add(checksum);
					arraylist.add("0");
					arraylist.add(Utility.getCurrentTimeinlong().toString());
					arraylist.add("1");
					arraylist.add("3");
					arraylist.add(Md5);
					SharedPreferences loginPreferences = context
							.getSharedPreferences("IBackupPrefFile",
									Context.MODE_PRIVATE);
					arraylist.add(loginPreferences.getString("username", ""));
					arraylist.add("0");
					// checking for already in uploadtable
					if (!Utility
							.checkUploadFileExists(context, filepath, "0", parentpath)) {
						insertDataToUploadTable_loader(arraylist, context);
						totalOtherfilesUploaded += 1;
						count++;
						// start uploading every 30 files
						if (count == 30) {
							startUploadService(context);
							count = 0;
						}
					}
				}
			}
		}
		myhashmap.clearmd5CheckBackupALL();
		myhashmap.clearMd5ChecklistForCommonPath();
		if (totalOtherfilesUploaded > 0) {
			startUploadService(context);
		} else {
			if (getOtherfileStatus())
				settext_Type("OtherFiles", "Waiting for Upload...");
			else if (Utility.getAllOtherFilesForUpload(context).size() == 0)
				settext_Type("OtherFiles", "File(s) are up-to-date");

			SharedPreferences loginPreferences = context
					.getSharedPreferences("IBackupPrefFile",
							Context.MODE_PRIVATE);
			boolean status = loginPreferences.getString("schedulestatus", "")
					.equalsIgnoreCase("started");
			if (status) {
				String backupval = loginPreferences.getString("currentbackup",
						"");
				SimpleDateFormat sdf = new SimpleDateFormat(
						"MMM dd,yy, hh:mm aa");
				String lastscheduletime = sdf.format(new Date());
				if (backupval.equalsIgnoreCase("OtherFiles")) {
					setScheduleOtherfileCount("File(s) are up-to-date ("
							+ lastscheduletime + ")");
				}
			}

			Backupnext(
					context,
					Utility.getbackupNext(context, 7));

			Utility.sendbroadcastForUpdate(context);
		}

		// The checksum lists are cleared on every path through this method.
		clearMd5Checklist();
	}
}
