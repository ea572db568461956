package com.dordero.android.ibackup.activity.util;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import com.dordero.android.ibackup.activity.workmanager.FileUploadWorkManager;
import com.dordero.android.ibackup.activity.workmanager.UtilityWorkManager;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

public class UtilityBackupAll {

	public static Cursor getCursorForPhotos(Context context)
	{
		Cursor cursor = null;
		try
		{
			String[] projection = { MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.DATE_MODIFIED };
			Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			// The newest photos come first. The caller owns the returned cursor and must close it.
			// It is null if the query failed.
			String sortOrder = String.format("%s", MediaStore.Images.Media.DATE_TAKEN + " DESC");
			// The empty selection means no filter, so every external image row is returned.
			cursor = context.getContentResolver().query(imageUri, projection, "", null, sortOrder);
		}
		catch (Exception e)
		{
			Log.e("", "");
		}
		return cursor;
	}

	public static Cursor getCursorForVideos(Context context)
	{
		Cursor cursor = null;
		try
		{
			String[] projection = { MediaStore.Video.Media._ID, MediaStore.Video.Media.BUCKET_ID, MediaStore.Video.Media.DATA, MediaStore.Video.Media.BUCKET_DISPLAY_NAME, MediaStore.Video.Media.DATE_TAKEN };
			Uri videoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
			String sortOrder = String.format("%s", MediaStore.Video.Media.DATE_TAKEN + " DESC");
			cursor = context.getContentResolver().query(videoUri, projection, "", null, sortOrder);
		}
		catch (Exception e)
		{
		}
		return cursor;
	}

	public static String getCursorForImageID(Context context, String media)
	{
		String thumbimgId = "";
		Cursor cursor = null;
		try
		{
			// sqlEscapeString quotes the path, so quotes in a file name can't break the selection.
			String selection = MediaStore.Images.Media.DATA + "=" + DatabaseUtils.sqlEscapeString(media);
			String[] projection = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATE_TAKEN };
			Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			cursor = context.getContentResolver().query(imageUri, projection, selection, null, "");
			if (cursor != null && cursor.getCount() > 0)
			{
				cursor.moveToFirst();
				thumbimgId = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media._ID));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}
		}
		// Returns "" when no row matches or the query throws.
		return thumbimgId;
	}

	public static String getCursorForVideoID(Context context, String media)
	{
		Cursor cursor = null;
		try
		{
			String selection = MediaStore.Images.Media.DATA + "=" + DatabaseUtils.sqlEscapeString(media);
			String[] projection = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATE_TAKEN };
			Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			cursor = context.getContentResolver().query(imageUri, projection, selection, null, "");
			if (cursor != null && cursor.moveToFirst())
			{
				return cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media._ID));
			}
			return "";
		}
		catch (Exception e)
		{
			return "";
		}
		finally
		{
			// This runs after every return above, so the cursor is closed on every path.
			if (cursor != null)
			{
				cursor.close();
			}
		}
	}

	public static boolean isFileExistsinCursor(Context context, String media)
	{
		boolean isexists = false;
		Cursor cursor = null;
		try
		{
			String selection = MediaStore.Images.Media.DATA + "=" + DatabaseUtils.sqlEscapeString(media);
			Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			cursor = context.getContentResolver().query(imageUri, null, selection, null, null);
			if (cursor != null && cursor.getCount() > 0)
			{
				isexists = true;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}
		}
		return isexists;
	}

	public static Hashtable<String, String> getCursorForPhotos_id(Context context)
	{
		// Maps each file path (DATA) to its _ID. A duplicate path keeps the last _ID seen.
		Hashtable<String, String> media = new Hashtable<>();
		Hashtable<String, String> media1 = new Hashtable<>();
		try
		{
			String[] projection = { MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATE_TAKEN };
			Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			Cursor cursor = context.getContentResolver().query(imageUri, projection, "", null, null);
			if (cursor != null && cursor.getCount() > 0)
			{
				cursor.moveToFirst();
				do
				{
					int idIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					int bucketIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
					int etaken = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_TAKEN);
					// Hashtable throws on a null path or _ID. That ends the scan, and the entries
					// gathered so far are returned.
					media.put(cursor.getString(idIndex), cursor.getString(bucketIndex));
				}
				while (cursor.moveToNext());
			}
			if (cursor != null)
			{
				cursor.close();
			}
		}
		catch (Exception e)
		{
		}
		return media;
	}

	public static Hashtable<String, String> getCursorForVideos_id(Context context)
	{
		Hashtable<String, String> media = new Hashtable<>();
		try
		{
			String[] projection = { MediaStore.Video.Media._ID, MediaStore.Video.Media.BUCKET_ID, MediaStore.Video.Media.DATA, MediaStore.Video.Media.BUCKET_DISPLAY_NAME, MediaStore.Video.Media.DATE_TAKEN };
			Uri imageUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
			Cursor cursor = context.getContentResolver().query(imageUri, projection, "", null, null);
			if (cursor != null && cursor.getCount() > 0)
			{
				cursor.moveToFirst();
				do
				{
					int idIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
					int bucketIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID);
					int etaken = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_TAKEN);
					// Same mapping as for photos: file path to _ID.
					media.put(cursor.getString(idIndex), cursor.getString(bucketIndex));
				}
				while (cursor.moveToNext());
			}
			if (cursor != null)
			{
				cursor.close();
			}
		}
		catch (Exception e)
		{
		}
		return media;
	}

	public static Integer getMusicFilesCount(Context context)
	{
		System.gc();
		int totalcountmusic = 0;
		String[] projection = { MediaStore.Audio.Media._ID };
		Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		// This query is outside a try, so exceptions reach the caller. A null or empty cursor
		// gives 0.
		final Cursor cursormedia = context.getContentResolver().query(uri, projection, "", null, "");
		if (cursormedia != null && (cursormedia.getCount() > 0))
		{
			totalcountmusic = cursormedia.getCount();
		}
		if (cursormedia != null && !cursormedia.isClosed())
		{
			cursormedia.close();
		}
		return totalcountmusic;
	}

	public static Cursor getCursorMusic_ForFolderpaths(Context context, String foldername)
	{
		System.gc();
		// This is a prefix match on the folder path. Any % or _ in foldername still acts as a LIKE
		// wildcard. The caller must close the cursor.
		String selection = MediaStore.Audio.Media.DATA + " LIKE " + DatabaseUtils.sqlEscapeString(foldername + "%");
		String[] projection = { MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.SIZE };
		Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		Cursor cursor = context.getContentResolver().query(uri, projection, selection, null, "");
		return cursor;
	}

	public static Cursor getCursorForMusic(Context context)
	{
		Cursor cursor = null;
		try
		{
			System.gc();
			String[] projection = { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.ALBUM_KEY };
			Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			cursor = context.getContentResolver().query(uri, projection, "", null, "");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return cursor;
	}

	public static void startUploadService(Context mContext)
	{
		// The flag is cleared before the worker starts so it reads the new value. The application
		// context keeps an Activity from being held by the work request.
		FileUploadWorkManager.showFinishedNotification = false;
		UtilityWorkManager.startUploadService(mContext.getApplicationContext());
	}

	public static void removefromPrefSet(Context context, String str)
	{
		SharedPreferences settings = context.getSharedPreferences("IBackupPrefFile", 0);
		SharedPreferences.Editor editor = settings.edit();
		// Entries are the ids from Utility.getidFor_backupAll, not the raw names.
		Set<String> set = settings.getStringSet("backupAllSet", new HashSet<String>());
		if (set.contains(Utility.getidFor_backupAll(str)))
		{
			AppLogger.log(context, " UtilityBackupAll removefromPrefSet called  ");
			set.remove(Utility.getidFor_backupAll(str));
		}
		Log.e("removefromPrefSet", " set = " + set.toString());
		editor.putStringSet("backupAllSet", set);
		// commit() writes synchronously. The set is written back even when nothing was removed.
		editor.commit();
	}

	public static void AddPrefSet(Context context, String str)
	{
		// The status text is set even when the id is already in the set.
		settext_Type(str, "Waiting for Upload...");
		SharedPreferences settings = context.getSharedPreferences("IBackupPrefFile", 0);
		SharedPreferences.Editor editor = settings.edit();
		Set<String> set = settings.getStringSet("backupAllSet", new HashSet<String>());
		if (!set.contains(Utility.getidFor_backupAll(str)))
		{
			set.add(Utility.getidFor_backupAll(str));
		}
		editor.putStringSet("backupAllSet", set);
		editor.commit();
	}

	public static boolean isExistsInPrefSet(Context context, String str)
	{
		SharedPreferences settings = context.getSharedPreferences("IBackupPrefFile", 0);
		Set<String> set = settings.getStringSet("backupAllSet", new HashSet<String>());
		// The raw name is mapped through the same id function used when adding.
		if (set.contains(Utility.getidFor_backupAll(str)))
		{
			return true;
		}
		return false;
	}

	public static void backupMusic(final Context context, String backuptype)
	{
		settext_Type("Music", "Checking for new content...");
		Utility.sendbroadcastForUpdate(context);
		Cursor cursormusic = UtilityBackupAll.getCursorForMusic(context);
		int count = 0;
		int exudelcnt = 0;
		if (cursormusic != null && (cursormusic.getCount() > 0) && cursormusic.moveToFirst())
		{
			int index_TITLE = cursormusic.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
			int index_ID = cursormusic.getColumnIndex(MediaStore.MediaColumns._ID);
			int index_PATH = cursormusic.getColumnIndex(MediaStore.MediaColumns.DATA);
			int size = cursormusic.getColumnIndex(MediaStore.Audio.Media.SIZE);
			int album = cursormusic.getColumnIndex(MediaStore.Audio.Media.ALBUM);
			int albumid = cursormusic.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
			int albumkey = cursormusic.getColumnIndex(MediaStore.Audio.Media.ALBUM_KEY);
			Cursor getcursormd5 = Utility.get_filepath_checksumMD5table(context);
			int md5count = 0;
			String MD5_DEVICECODE = "/" + Utility.getdeviceModel_deviceId(context) + "/";
			if (getcursormd5 != null)
			{
				md5count = getcursormd5.getCount();
			}
			// getMd5tree1 gets the row count as a string, and "0" when the cursor is null or
			// empty.
			if (md5count > 0)
			{
				getMd5tree1(MD5_DEVICECODE, context, "" + md5count, getcursormd5);
			}
			else
			{
				getMd5tree1(MD5_DEVICECODE, context, "0", getcursormd5);
			}
			if (getcursormd5 != null)
			{
				try
				{
					getcursormd5.close();
				}
				catch (Exception e)
				{
				}
			}
			// The table is queried again because the first cursor was consumed and closed by
			// getMd5tree1.
			Cursor getcursormd5path = Utility.get_filepath_checksumMD5table(context);
			HashMapEntitiy hashMapEntitiy = new HashMapEntitiy();
			if (getcursormd5path != null && (getcursormd5path.getCount() > 0))
			{
				hashMapEntitiy.clearmd5CheckBackupALL();
				hashMapEntitiy.clearMd5ChecklistForCommonPath();
				getcursormd5path.moveToFirst();
				do
				{
					// Both map keys are lowercased here, so every lookup below must lowercase its
					// path too or it never matches.
					String md5filepath = getcursormd5path.getString(getcursormd5path.getColumnIndex("md5filepath")).toLowerCase();
					String commomnpath = getcursormd5path.getString(getcursormd5path.getColumnIndex("md5filecommonpath")).toLowerCase();
					String checksum = getcursormd5path.getString(getcursormd5path.getColumnIndex("md5filechecksum"));
					hashMapEntitiy.addtomd5CheckBackupALL(checksum, md5filepath);
					if (hashMapEntitiy.conatainsCommonpath(commomnpath))
					{
						ArrayList<String> arrayList = hashMapEntitiy.getMd5ChecklistForCommonPath(commomnpath);
						arrayList.add(checksum);
						hashMapEntitiy.addToMd5ChecklistForCommonPath(commomnpath, arrayList);
					}
					else
					{
						ArrayList<String> arrayList = new ArrayList<>();
						arrayList.add(checksum);
						hashMapEntitiy.addToMd5ChecklistForCommonPath(commomnpath, arrayList);
					}
				}
				while (getcursormd5path.moveToNext());
			}
			if (getcursormd5path != null)
			{
				getcursormd5path.close();
			}
			do
			{
				String displayname = cursormusic.getString(index_TITLE);
				String id = cursormusic.getString(index_ID);
				String path = cursormusic.getString(index_PATH);
				String isize = cursormusic.getString(size);
				String ialbum = cursormusic.getString(album);
				String lastmodified = "0";
				// Example: path "/storage/emulated/0/Music/Album/song.mp3" gives sname "song.mp3",
				// prevpath "/storage/emulated/0/Music/Album", prevpathC "Album" and uploadPath
				// "/<device>/Music/Album". A path without "/" leaves sname as the whole path.
				String sname = path.substring(path.lastIndexOf("/") + 1);
				String musictype = Utility.getMimeTypeFromExtension(sname);
				String filesize = Utility.getFileSize(path);
				// replace() removes every occurrence of "/" + sname, not just the last one, so a
				// folder with the same name as the file is stripped too.
				String prevpath = path.replace("/" + sname, "");
				String prevpathC = prevpath.substring(prevpath.lastIndexOf("/") + 1);
				String uploadPath = "/" + Utility.getdeviceModel_deviceId(context) + "/Music/" + prevpathC;
				// Checked after the paths are built but before anything is queued. A break leaves
				// count as it stands, so rows already queued still start the upload service below.
				if (getMusicStatus())
				{
					break;
				}
				// lookups in the md5 tables are case-insensitive
				String snameLower = sname.toLowerCase();
				String uploadPathLower = uploadPath.toLowerCase();
				boolean conatians = hashMapEntitiy.conatainsPath(uploadPathLower + "/" + snameLower);
				boolean mCheck = false;
				if (conatians)
				{
					String checksumT = hashMapEntitiy.getmd5PathChecksum(uploadPathLower + "/" + snameLower);
					// The stored value is compared with the size string from Utility.getFileSize,
					// so a matching path counts as already backed up only when that size matches.
					if (checksumT.equalsIgnoreCase(filesize))
					{
						mCheck = true;
					}
				}
				ArrayList<String> md5Datachecksum = hashMapEntitiy.getMd5ChecklistForCommonPath(uploadPathLower);
				if (md5Datachecksum == null)
				{
					md5Datachecksum = new ArrayList<>();
				}
				if (md5Datachecksum != null && !mCheck)
				{
					// A file is queued only if its size is not listed for its upload folder, the
					// path check above failed, and the upload table has no row for this folder and
					// size.
					if (!md5Datachecksum.contains(filesize))
					{
						boolean checkqueExists_new_checksum= Utility.CheckUploadFileExists_uploadPathChecksumCheck(context,uploadPath,filesize,"0");
						if (!checkqueExists_new_checksum)
						{
							// The row values are positional. The size appears twice, at index 4
							// and index 9.
							ArrayList<String> insert1 = new ArrayList<>();
							insert1.add(sname);
							insert1.add(path);
							insert1.add(uploadPath);
							insert1.add("0");
							insert1.add(filesize);
							insert1.add(lastmodified);
							insert1.add(Utility.getCurrentTimeinlong().toString());
							insert1.add("1");
							insert1.add("4");
							insert1.add(filesize);
							insert1.add(context.getSharedPreferences("IBackupPrefFile", 0).getString("username", ""));
							insert1.add("0");
							count++;
							// count is the total queued in this run and decides the final branch.
							// exudelcnt only paces the intermediate service starts.
							exudelcnt++;
							// Even when counted, the row is inserted only if no upload entry
							// exists for this path and upload folder.
							boolean cursorloaderthreadstatus = Utility.checkUploadFileExists(context, path, "0", uploadPath);
							if (!cursorloaderthreadstatus)
							{
								insertDataToUploadTable_loader(insert1,context);
							}
							// start uploading in batches of 30 queued files
							if (exudelcnt == 30)
							{
								startUploadService(context);
								exudelcnt = 0;
							}
						}
					}
				}
			}
			while (cursormusic.moveToNext());
			hashMapEntitiy.clearmd5CheckBackupALL();
			hashMapEntitiy.clearMd5ChecklistForCommonPath();
		}
		if (cursormusic != null)
		{
			cursormusic.close();
		}
		// Nothing was queued, either because everything matched or because the run was stopped
		// before queuing anything.
		if (count <= 0)
		{
			if (getMusicStatus())
			{
				settext_Type("Music", "Waiting for Upload...");
			}
			else
			{
				settext_Type("Music", "Music File(s) are up-to-date");
			}
			SharedPreferences settings = context.getSharedPreferences("IBackupPrefFile", 0);
			String schedulestatusTrack = settings.getString("schedulestatus", "");
			// The timestamped schedule message is set only while a scheduled run is active and its
			// current backup is Music.
			if (schedulestatusTrack.equalsIgnoreCase("started"))
			{
				String backup = settings.getString("currentbackup", "");
				SimpleDateFormat df = new SimpleDateFormat("MMM dd,yy, hh:mm aa");
				String formattedDate = df.format(new Date());
				if (backup.equalsIgnoreCase("Music"))
				{
					String mesage = "Music File(s) are up-to-date (" + formattedDate + ")";
					setScheduleMusicCount(mesage);
				}
			}
			Backupnext(context, Utility.getbackupNext(context, 6));
			Utility.sendbroadcastForUpdate(context);
		}
		else
		{
			startUploadService(context);
		}
		clearMd5Musiclist();
	}

}
