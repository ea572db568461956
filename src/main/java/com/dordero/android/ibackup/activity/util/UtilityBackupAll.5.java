package com.dordero.android.ibackup.activity.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;
import com.dordero.android.ibackup.activity.R;
import com.dordero.android.ibackup.activity.cursorloader.SortCursor;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;

public class UtilityBackupAll {
	private static String strType = "";
	private static int totalPhotoCount = 0, totalVideoCount = 0;
	public static Context ForphotoUploadContext = null;
    // Refresh filename and size during backup incremental 
	public static void checkFilenameSize_Incremental(Context context,	Cursor mCursorToDisplay, String strBackUpDestinationPath) {
		SharedPreferences preferences = context.getSharedPreferences("IBackupPrefFile", 0);		
		String strUserName = preferences.getString("username", "");
		String strPassword = preferences.getString("password", "");
		preferences.getString("servername", "");
		String strPrivateKey = preferences.getString("encpassword", "");
		if (strPrivateKey != null && !strPrivateKey.equalsIgnoreCase(""))
			strPrivateKey = Utility.getDecryptedPvtKey(context, strPrivateKey);
				try {
				String strURL = "https://app.backup.example/appjsp/FileCheckLogin.jsp";
				openHttpConnectionForFilenameSizeIncremental(context, strURL, strUserName, strPassword,	strPrivateKey, mCursorToDisplay, strBackUpDestinationPath);
			} catch (Exception e) {
		}
	}		
	/**
	 * Sends the stored credentials plus one group of file parameters per cursor row in a single
	 * POST and returns the response stream, gunzipped when the server says so. The caller owns the
	 * returned stream and must close it.
	 */
	public static InputStream openHttpConnectionForFilenameSizeIncremental(Context context, String strURL, String strUserName, String strPassword, String strPrivateKey, 
				 Cursor mCursorToDisplay, String strBackUpDestinationPath) throws IOException {
		String strParams = "";
		InputStream in = null;
		String strModel = Build.MODEL;
		String strEncrypted = "";
		int iIndexForData = 0, iIndexForDateTaken = 0, iIndexForBucketDisName = 0;
		// Column indexes are looked up once, before the loop. getColumnIndex gives -1 for a
		// missing column, and the getString calls below would then fail.
		iIndexForBucketDisName = mCursorToDisplay.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
		mCursorToDisplay.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_ID);
		iIndexForData = mCursorToDisplay.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
		mCursorToDisplay.getColumnIndex(MediaStore.Images.ImageColumns._ID);
		iIndexForDateTaken = mCursorToDisplay.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN);
		mCursorToDisplay.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED);
		try {
			strParams = "username=" + URLEncoder.encode(strUserName, "UTF-8") + "&password=" + URLEncoder.encode(strPassword, "UTF-8");
			if (!strPrivateKey.equals("")) {
				strEncrypted = strPrivateKey;
				strParams += "&pvtkey=" + URLEncoder.encode(strEncrypted, "UTF-8");
			}
			if (mCursorToDisplay != null && mCursorToDisplay.getCount() > 0) {
				String strFileSize, strFileName,strFilePath, strDestinationPath;
				int iOrientation =0;
				mCursorToDisplay.moveToFirst();
				do {
					strFilePath = mCursorToDisplay.getString(iIndexForData);
					// This takes the text after the last slash, for example "/sdcard/DCIM/a.jpg"
					// gives "a.jpg". With no slash, lastIndexOf is -1 and the whole path is kept.
					strFileName = strFilePath.substring((strFilePath.lastIndexOf("/")) + 1);
					strFileSize = Utility.getFileSize(strFilePath);

					// The destination is the base path plus the bucket name, for example "/Backup"
					// and "Camera" give "/Backup/Camera".
					strDestinationPath = strBackUpDestinationPath + "/" + mCursorToDisplay.getString(iIndexForBucketDisName);
					iOrientation = Utility.rotationForImage(context, Uri.fromFile(new File(strFilePath)));
					String strDateTaken = mCursorToDisplay.getString(iIndexForDateTaken);
					// Rows without DATE_TAKEN fall back to the current time.
					if (strDateTaken == null)
						strDateTaken = Utility.getCurrentTimeinlong().toString();
					Utility.getMimeTypeFromExtension(strFileName);
					// The same parameter names repeat for every row, so a file's values are tied
					// together only by their position in the body. Keep the order and the full set
					// of fields the same for each row.
					strParams += "&filename=" + URLEncoder.encode(strFileName, "UTF-8") + "&filepath=" + URLEncoder.encode(strFilePath, "UTF-8") + "&destinationpath="
							+ URLEncoder.encode(strDestinationPath, "UTF-8") + "&size=" + URLEncoder.encode(strFileSize, "UTF-8") + "&fornt=" + URLEncoder.encode(iOrientation + "", "UTF-8")
							+ "&datetaken=" + URLEncoder.encode(strDateTaken, "UTF-8") + "&isbackupall=" + URLEncoder.encode("1", "UTF-8") + "&checksum=" + URLEncoder.encode("", "UTF-8")
							+ "&username=" + URLEncoder.encode(strUserName, "UTF-8") + "&isautoupload=" + URLEncoder.encode("0", "UTF-8");
				} while (mCursorToDisplay.moveToNext());
			}
			URL url = new URL(strURL);
			HttpsURLConnection connection = null;
			connection = (HttpsURLConnection) url.openConnection();
			try {
				connection.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(context.getApplicationContext()));
			} catch (CertificateException e) {
				throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (NoSuchAlgorithmException e) {
				throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (KeyStoreException e) {
				throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (KeyManagementException e) {
				throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			}
			connection.setRequestMethod("POST");
			// Asking for gzip is why the Content-Encoding check below is needed. Without it the
			// caller would read compressed bytes.
			connection.setRequestProperty("Accept-Encoding", "gzip");
			connection.setUseCaches(false);
			connection.setDoInput(true);
			connection.setDoOutput(true);
			// writeBytes keeps only the low byte of each char. This works because every value in
			// strParams has passed through URLEncoder and is plain ASCII.
			DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
			wr.writeBytes(strParams);
			wr.flush();
			wr.close();
			in = connection.getInputStream();
			String contentEncoding = connection.getContentEncoding();
			if (contentEncoding != null) {
				if (contentEncoding.equalsIgnoreCase("gzip")) {
					in = new GZIPInputStream(in);
				}
			}
			return in;
		}catch (ClientProtocolException e) {
			throw new ClientProtocolException(e.getMessage());
		}catch (IOException e) {
			// Every IOException raised in the try, including the certificate ones above, leaves
			// with this one message.
			throw new IOException("No Internet Connection");
		}
	}	
	/*Show status message in Photos/Videos list if no items in the respective bucket*/
	public static void NoPhotosCase() {
		SharedPreferences preferences = ForphotoUploadContext.getSharedPreferences("IBackupPrefFile", 0);
		String strSchedulestatus = preferences.getString("schedulestatus", "");

		if (strType.equals("photo")) {
			if (UtilityBackupAll.totalPhotoCount <= 0) {
				settext_Type("Photos", "No Photo(s)");

				if (strSchedulestatus.equalsIgnoreCase("started")) {
					String strSchedule = preferences.getString("currentbackup", "");

					// This branch uses a four-digit year. The other three status messages use
					// "yy".
					SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy, hh:mm aa");
					String datetime = sdf.format(new Date());

					if (strSchedule.equalsIgnoreCase("Photos")) {
						UtilityBackupAll.setScheduleCountPhotos("No Photo(s)" + " (" + datetime + ")");
					}
				}
			} else {
				settext_Type("Photos", " Photo(s) are up-to-date");

				if (strSchedulestatus.equalsIgnoreCase("started")) {

					String strSchedule = preferences.getString("currentbackup", "");

					SimpleDateFormat sdf = new SimpleDateFormat("MMM dd,yy, hh:mm aa");
					String datetime = sdf.format(new Date());

					if (strSchedule.equalsIgnoreCase("Photos")) {
						UtilityBackupAll.setScheduleCountPhotos(" Photo(s) are up-to-date" + " (" + datetime + ")");
					}
				}
			}
		} else {
			if (strType.equals("video")) {
				if (UtilityBackupAll.totalVideoCount <= 0) {
					settext_Type("Videos", "No Video(s)");

					if (strSchedulestatus.equalsIgnoreCase("started")) {
						String strSchedule = preferences.getString("currentbackup", "");

						SimpleDateFormat sdf = new SimpleDateFormat("MMM dd,yy, hh:mm aa");
						String datetime = sdf.format(new Date());

						if (strSchedule.equalsIgnoreCase("Videos")) {
							UtilityBackupAll.setScheduleCountVideos("No Video(s)" + " (" + datetime + ")");
						}

					}
				} else {
					settext_Type("Videos", " Video(s) are up-to-date");

					if (strSchedulestatus.equalsIgnoreCase("started")) {
						String strSchedule = preferences.getString("currentbackup", "");

						SimpleDateFormat sdf = new SimpleDateFormat("MMM dd,yy, hh:mm aa");
						String datetime = sdf.format(new Date());

						if (strSchedule.equalsIgnoreCase("Videos")) {
							UtilityBackupAll.setScheduleCountVideos(" Video(s) are up-to-date" + " (" + datetime + ")");
						}
					}
				}
			}
		}
	}
	/**
	 * Lists every non-media row that has a path and a MIME type, ordered by size ascending, with
	 * no document filtering.
	 */
	private static ArrayList<String> getAllFilesCursorForFileTypes(Context context) {
		Uri uri;
		ArrayList<String> files = new ArrayList<String>();
		ContentResolver cR = context.getContentResolver();
		uri = MediaStore.Files.getContentUri("external");
		MimeTypeMap mime = MimeTypeMap.getSingleton();
		DatabaseUtils.sqlEscapeString(mime.getMimeTypeFromExtension("xls"));
		DatabaseUtils.sqlEscapeString(mime.getMimeTypeFromExtension("doc"));
		DatabaseUtils.sqlEscapeString(mime.getMimeTypeFromExtension("zip"));
		DatabaseUtils.sqlEscapeString(mime.getMimeTypeFromExtension("pdf"));
		DatabaseUtils.sqlEscapeString(mime.getMimeTypeFromExtension("pps"));

		String selection = "media_type=0";
		String sortOrder = "_size";
		Cursor cursor = null;
		cursor = cR.query(uri, null, selection, null, sortOrder);
		if (cursor != null && cursor.getCount() > 0) {
			String data = null;
			int idx;
			cursor.moveToFirst();
			do {
				idx = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
				int idxImageId = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID);
				int idxImageMimeType = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MIME_TYPE);

				data = cursor.getString(idx);
				String mimetype = cursor.getString(idxImageMimeType);
				cursor.getString(idxImageId);
				if (data != null && !data.equalsIgnoreCase("")) {
					if (mimetype != null) {
						files.add(data);
					}

				}
			} while (cursor.moveToNext());
		}
		return files;
	}
	/**
	 * Returns full paths of readable, non-empty non-media files, ordered by size, excluding
	 * anything under "/Android/data". Returns null only when the query gives no cursor. After an
	 * exception it returns whatever was collected so far.
	 */
	public static ArrayList<String> getAllFilesForDoc_BackupAll(Context context) {
		Uri uri;
		
		ArrayList<String> files = new ArrayList<String>();
		ContentResolver cR = context.getContentResolver();		
		String selection = "";
		
		uri = MediaStore.Files.getContentUri("external");
		selection = "media_type=0";	
		
		String sortOrder = "_size";
		Cursor cursor = null;
		try {
			cursor = cR.query(uri, null, selection, null, sortOrder);			        		  			 
			if (cursor != null && cursor.getCount() > 0) {
				String data = null;
				int idx;				
			    cursor.moveToFirst();
				do {					
										 
					idx = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
					int idxImageId = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID);
					int idxImageMimeType = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MIME_TYPE);

					data = cursor.getString(idx);
					String mimetype = cursor.getString(idxImageMimeType);
					cursor.getString(idxImageId);
					
					if (data != null && !data.equalsIgnoreCase("")) {
						if (mimetype != null && !mimetype.equals("")) {
							// These are substring tests on the MIME type.
							// "application/vnd.android.package-archive" is excluded through
							// "package", and any type containing "image", "video" or "audio" is
							// excluded too.
							if ((mimetype.indexOf("image") == -1 && mimetype.indexOf("video") == -1 && mimetype.indexOf("audio") == -1) && (mimetype.indexOf("package") == -1)) {
								File fileToUploadDoc = new File(data);
								if (fileToUploadDoc.exists()&& fileToUploadDoc.canRead() && fileToUploadDoc.isFile()&& fileToUploadDoc.length() > 0&& !data.contains("/Android/data")) {									
									files.add(data);
								}
							}
						} else {
                            //checking doc with extensions							
							String strExtension = Utility.getMimeTypeFromExtension(data.substring(data.lastIndexOf("/") + 1));						
							// When the MIME lookup from the extension gives nothing,
							// Utility.isDocumentWithExtension supplies the type used by the
							// filters below.
							if (strExtension.equalsIgnoreCase(""))
								strExtension = Utility.isDocumentWithExtension(data.substring(data.lastIndexOf("/") + 1));
						
							if ((strExtension.indexOf("image") == -1 && strExtension.indexOf("video") == -1	&& strExtension.indexOf("audio") == -1 && strExtension.indexOf("director") == -1) && (strExtension.indexOf("package") == -1)) {
								File fileToUploadDoc = new File(data);
								if (fileToUploadDoc.exists() && fileToUploadDoc.canRead() && fileToUploadDoc.isFile() && fileToUploadDoc.length() > 0 && (!data.contains("/Android/data"))) {									
									files.add(data);
								}
							}
						}
					}
				} while (cursor.moveToNext());
			} else {
				if (cursor == null)
					return null;
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return files;
	}
	
		/**
		 * Returns bare file names, not paths, of non-media files that sit directly in the folder
		 * userSelectedBucketId. An empty id drops the LIKE filter from the query.
		 */
		public static ArrayList<String> getAllFilesForDoc(Context context, String userSelectedBucketId)
		
		{
			Uri uri;
			ArrayList<String> files = new ArrayList<String>();
			ContentResolver cR = context.getContentResolver();	
			String selection = "";
			if(userSelectedBucketId != null && userSelectedBucketId.equalsIgnoreCase(""))
				selection = "media_type=0";
			else
				selection = "media_type=0 AND _data LIKE " + DatabaseUtils.sqlEscapeString(userSelectedBucketId + "%");
			uri = MediaStore.Files.getContentUri("external");
			String sortOrder = "_size";
			Cursor cursor = null;
			try {
				cursor = cR.query(uri, null, selection,	null, sortOrder);	

				if (cursor != null && cursor.getCount() > 0) 
				{
					String data = null;
					int idx;			    
					cursor.moveToFirst();			
					do 
					{
						idx = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
						int idxImageId = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID);
						int idxImageMimeType = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MIME_TYPE);

						data = cursor.getString(idx);
						String mimetype = cursor.getString(idxImageMimeType);
						cursor.getString(idxImageId);

						if (data != null && !data.equalsIgnoreCase("")) 
						{
							if (mimetype != null && !mimetype.equals("")) 								
							{
								if ((mimetype.indexOf("image") == -1 && mimetype.indexOf("video") == -1 && mimetype.indexOf("audio") == -1) && (mimetype.indexOf("package") == -1)) 							
								{
									String folderpath = data.substring(0, data.lastIndexOf("/"));

									// The LIKE prefix also matches subfolders. For example, with
									// bucket "/sdcard/Docs", the row "/sdcard/Docs/old/a.pdf"
									// passes the query, but its folder "/sdcard/Docs/old" is
									// rejected here.
									if(folderpath.equalsIgnoreCase(userSelectedBucketId))
									{
										File fileToUploadDoc = new File(data);
										if (fileToUploadDoc.exists()&& fileToUploadDoc.canRead() && fileToUploadDoc.isFile()&& fileToUploadDoc.length() > 0) {								
											String strFileName = "";
											strFileName = data.substring(data.lastIndexOf("/") + 1);
											files.add(strFileName);
										}
									}
								}
							} 
							else 
							{
								//checking doc with extensions																
								String strExtension = Utility.getMimeTypeFromExtension(data.substring(data.lastIndexOf("/") + 1));							
								if (strExtension.equalsIgnoreCase(""))
									strExtension = Utility.isDocumentWithExtension(data.substring(data.lastIndexOf("/") + 1));
								
								if ((strExtension.indexOf("image") == -1 && strExtension.indexOf("video") == -1	&& strExtension.indexOf("audio") == -1 && strExtension.indexOf("director") == -1) && (strExtension.indexOf("package") == -1)) {									
									String folderpath = data.substring(0, data.lastIndexOf("/"));
									if(folderpath.equalsIgnoreCase(userSelectedBucketId))
									{
										File fileToUploadDoc = new File(data);
										if (fileToUploadDoc.exists()&& fileToUploadDoc.canRead() && fileToUploadDoc.isFile()&& fileToUploadDoc.length() > 0) {								
											String strFileName = "";
											strFileName = data.substring(data.lastIndexOf("/") + 1);	
											files.add(strFileName);
										}
									}
								}
							}
						}
					} while (cursor.moveToNext());
				} 
				else 
				{
					if (cursor == null)
						return null;					
				}
			} 
			catch (IllegalArgumentException e) 
			{
				e.printStackTrace();
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			} 
			return files;
		}
	
		/**
		 * Unlike the listings above, this has no "/Android/data" exclusion and no
		 * isDocumentWithExtension fallback. Rows with no stored MIME type and an unknown extension
		 * are skipped. Callers use the list's size as the count.
		 */
		public static ArrayList<String> getCountForAllDocFiles(Context context)
		{
			Uri uri;

			ArrayList<String> files = new ArrayList<String>();
			ContentResolver cR = context.getContentResolver();		
			String selection = "";			
			selection = "media_type=0";			
			uri = MediaStore.Files.getContentUri("external");
			Cursor cursor = null;			
			try 
			{
				cursor = cR.query(uri, null, selection,	null, null);			        		  			 
				if (cursor != null && cursor.getCount() > 0) 
				{
					String data = null;
					int idx;			    
					cursor.moveToFirst();
					do 
					{							 
						idx = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
						int idxImageId = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID);
						int idxImageMimeType = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MIME_TYPE);

						data = cursor.getString(idx);
						String mimetype = cursor.getString(idxImageMimeType);
						cursor.getString(idxImageId);

						if (data != null && !data.equalsIgnoreCase("")) 
						{
							if (mimetype != null && !mimetype.equals("")) 
							{
								if ((mimetype.indexOf("image") == -1 && mimetype.indexOf("video") == -1 && mimetype.indexOf("audio") == -1) && (mimetype.indexOf("package") == -1)) 							
								{
									File fileToUploadDoc = new File(data);
									if (fileToUploadDoc.exists()&& fileToUploadDoc.canRead() && fileToUploadDoc.isFile()&& fileToUploadDoc.length() > 0) {								
										files.add(data);
									}
								}
							} 
							else 
							{
								//checking doc with extensions								
								String strExtension = Utility.getMimeTypeFromExtension(data.substring(data.lastIndexOf("/") + 1));															
								// An empty extension type fails the first test, so such files are
								// never counted.
								if ((!strExtension.equalsIgnoreCase("")) && (strExtension.indexOf("image") == -1 && strExtension.indexOf("video") == -1	&& strExtension.indexOf("audio") == -1 && strExtension.indexOf("director") == -1) && (strExtension.indexOf("package") == -1)) {									
									File fileToUploadDoc = new File(data);
									if (fileToUploadDoc.exists() && fileToUploadDoc.canRead() && fileToUploadDoc.isFile() && fileToUploadDoc.length() > 0) {										
										files.add(data);
									}
								}
							}
						}
					} while (cursor.moveToNext());
				}
				else 
				{
					if (cursor == null)
						return null;					
				}
			} 
			catch (IllegalArgumentException e) 
			{
				e.printStackTrace();
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			} 	

			return files;
		}
		
	/**
	 * Counts every Files row that has both a path and a MIME type, and returns the count as a
	 * decimal string. Returns null when the query gives no cursor or no rows. After an exception
	 * it returns the count reached so far.
	 */
	private static String getAllFilesCountForFileTypes(Context context) {
		Uri uri;
		
		String count = "";
		int totalCount = 0;

		ContentResolver cR = context.getContentResolver();
		uri = MediaStore.Files.getContentUri("external");

		String sortOrder = "_size";
		Cursor cursor = null;
		try {
			cursor = cR.query(uri, null, null, null, sortOrder);			        		  

			if (cursor == null || cursor.getCount() <= 0)
				return null;
			String data = null;
			int idx;

			cursor.moveToFirst();
			do {

				idx = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
				int idxImageId = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID);
				int idxImageMimeType = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MIME_TYPE);

				data = cursor.getString(idx);
				String mimetype = cursor.getString(idxImageMimeType);
				cursor.getString(idxImageId);

				if (data != null && !data.equalsIgnoreCase("") && mimetype != null) {
					// This adds exactly one per matching row.
					totalCount = ++totalCount;
				}
			} while (cursor.moveToNext());
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}			
		count = "" + totalCount;
		return count;
	}

	/**
	 * Matches only the MIME types of xls, doc, zip, apk, xml and txt. A type the map does not know
	 * gives null, and equalsIgnoreCase(null) is false. mimetype itself must not be null.
	 */
	public static boolean isDocument(String mimetype) {
		if (mimetype.equalsIgnoreCase(MimeTypeMap.getSingleton().getMimeTypeFromExtension("xls"))
				|| mimetype.equalsIgnoreCase(MimeTypeMap.getSingleton().getMimeTypeFromExtension("doc"))
				|| mimetype.equalsIgnoreCase(MimeTypeMap.getSingleton().getMimeTypeFromExtension("zip"))
				|| mimetype.equalsIgnoreCase(MimeTypeMap.getSingleton().getMimeTypeFromExtension("apk"))
				|| mimetype.equalsIgnoreCase(MimeTypeMap.getSingleton().getMimeTypeFromExtension("xml"))
				|| mimetype.equalsIgnoreCase(MimeTypeMap.getSingleton().getMimeTypeFromExtension("txt"))) {
			return true;
		} else {
			return false;
		}
	}
	/**
	 * Keeps the names whose extension maps to a known MIME type other than image, video, audio,
	 * director or package. Names with unknown extensions are dropped, and input order is kept.
	 */
	public static ArrayList<String> isDocumentfile(String[] selectedfiles) {
		ArrayList<String> Files = new ArrayList<String>();
		for (String file : selectedfiles) {

			String mime = Utility.getMimeTypeFromExtension(file);
			if (!mime.equalsIgnoreCase("")) {
				if (mime.indexOf("image") == -1 && mime.indexOf("video") == -1 && mime.indexOf("audio") == -1 && mime.indexOf("director") == -1) {
					if (mime.indexOf("package") == -1)
						Files.add(file);
				}
			}
		}
		return Files;
	}

	/**
	 * Photos always go in slot 0. Videos go in slot 1 only when the per-user "UploadVideo"
	 * preference contains "enable". The other slots stay null, and the merged cursor is keyed on
	 * DATE_TAKEN.
	 */
	public static Cursor getImageVideoList(Context mContext) {

		SortCursor mCursorToDisplay = null;
		SharedPreferences prefs = mContext.getSharedPreferences(Utility.getPreferenceNameWithUsername(mContext), 0);
		String Upload_Video = prefs.getString("UploadVideo", "");
		Hashtable<String, String> mediahashtable = new Hashtable<String, String>();
		ArrayList<Hashtable<String, String>> mArrayListMediaHash = new ArrayList<Hashtable<String,String>>();
		try {
			Cursor[] cursorArray = new Cursor[4];
			cursorArray[0] = UtilityBackupAll.getCursorForPhotos(mContext);
			if (Upload_Video.contains("enable")) {
				cursorArray[1] = UtilityBackupAll.getCursorForVideos(mContext);
			}

			mCursorToDisplay = new SortCursor(cursorArray, MediaStore.Images.ImageColumns.DATE_TAKEN);

		} catch (Exception e) {			
			// An exception leaves the result null.
			e.printStackTrace();
		}
		return mCursorToDisplay;
	}
}
