/*
 * Queues remote files for restore into a local download table on a background thread, then starts
 * the download service. Each of the four constructors sets one mode (pager, thumb, list or share),
 * and doInBackground runs the matching insert method. Each method builds an eight-slot row per
 * file, skips files already found on the device, and inserts the row through Utility. Listed
 * folders are expanded by posting a search to the server, whose XML reply XMLParser turns into
 * rows. onPreExecute must create the handler on the main thread before the background steps post
 * toasts through it, and onPostExecute returns the result string to the caller.
 */
package com.dordero.android.ibackup.activity.util;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Handler;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.dordero.android.ibackup.activity.R;
import com.dordero.android.ibackup.activity.database.DbDownloadInfo;
import com.dordero.android.ibackup.activity.workmanager.FilesDownloadWorkManager;
import com.dordero.android.ibackup.activity.workmanager.UtilityWorkManager;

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
import java.util.Set;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;

/**
 * The String varargs are read only in pager mode, which needs nine of them; the String result is
 * passed to onPostExecute.
 */
public class DownloadProcessTask extends AsyncTask<String, Void, String> {

	Context myCon;
	DownloadProcessInterface activity;
	private String result;
	/**
	 * Category codes compared with nCategory in thumb mode; any other value, including the default
	 * 0, selects the general file list.
	 */
	private int TYPE_SEARCH = 1, TYPE_SHORTCUT = 2, TYPE_GALLERY = 3, TYPE_OFFLINE = 4, TYPE_SHARELIST = 5, TYPE_SYNC = 6;
	/**
	 * Bound to the main thread in onPreExecute so background code can post toasts; it is null
	 * until then.
	 */
	private Handler handler;
	/**
	 * Indices into the cached file list that nCategory selects; used only in thumb mode.
	 */
	private Set<Integer> keySet = null;
	private int nCategory = 0;
	/**
	 * doInBackground tests the flags in the order thumb, pager, list, share. In pager and thumb
	 * mode isFromShare is also set from shareorsync and only changes how rows are built and
	 * checked.
	 */
	private boolean isFromPager = false, isFromThumb = false, isFromList = false, isFromShare = false;
	/**
	 * Full remote paths such as "/Photos/a.jpg"; every entry must contain a '/' or the split in
	 * the list methods throws.
	 */
	private ArrayList<String> filePath = null;
	/**
	 * Remote folders whose contents are added through a server search instead of row by row.
	 */
	private ArrayList<String> folderPath = null;
	/**
	 * Static, so it is shared by every instance. The calls written isCancelled() read AsyncTask's
	 * own per-task flag, not this field.
	 */
	public static boolean isCancelled = false;
	/**
	 * Written into row slot 6 and passed to lookups in list mode; the other modes leave it at "0".
	 */
	public String isSyncList = "0";

	DatabaseUtils.InsertHelper insertHelper = null;
	/**
	 * Created on first use by checkStatusForPath or checkDownloadFileExists and then reused for
	 * the rest of the batch.
	 */
	DbDownloadInfo downloadInfo = null;
	SQLiteDatabase db = null;

	/**
	 * Pager mode: the single row arrives later as the nine execute() arguments, so keySet stays
	 * null.
	 */
	public DownloadProcessTask(Context context, DownloadProcessInterface activity, int category, int position, boolean shareorsync) {
		this.activity = activity;
		this.myCon = context;
		this.keySet = null;
		this.nCategory = category;

		this.isFromPager = true;
		this.isFromThumb = false;
		this.isFromList = false;
		this.isFromShare = shareorsync;

	}

	/**
	 * Thumb mode: every key in keySet is resolved to a FileInfo in the list for the given
	 * category.
	 */
	public DownloadProcessTask(Context context, DownloadProcessInterface activity, Set<Integer> keySet, int category, int position, boolean shareorsync) {
		this.activity = activity;
		this.myCon = context;
		this.keySet = keySet;
		this.nCategory = category;

		this.isFromPager = false;
		this.isFromThumb = true;
		this.isFromList = false;
		this.isFromShare = shareorsync;

	}

	/**
	 * Share mode: nCategory stays 0 and isSyncList stays "0", and every row gets the share flag
	 * "1".
	 */
	public DownloadProcessTask(Context context, DownloadProcessInterface activity, ArrayList<String> filePath, ArrayList<String> folderPath) {
		this.activity = activity;
		this.myCon = context;

		this.isFromPager = false;
		this.isFromThumb = false;
		this.isFromList = false;
		this.isFromShare = true;
		this.filePath = filePath;
		this.folderPath = folderPath;
	}

	/**
	 * List mode: isfromSync becomes isSyncList, which fills slot 6 of every row built from
	 * filePath.
	 */
	public DownloadProcessTask(Context context, DownloadProcessInterface activity, ArrayList<String> filePath, ArrayList<String> folderPath, String isfromSync) {
		this.activity = activity;
		this.myCon = context;

		this.isFromPager = false;
		this.isFromThumb = false;
		this.isFromList = true;
		this.isFromShare = false;
		this.filePath = filePath;
		this.folderPath = folderPath;
		this.isSyncList = isfromSync;
	}

	@Override
	protected String doInBackground(String... params) {

		// When the task is already cancelled, both lists are emptied so the list and share loops
		// find nothing to do. These are the caller's own list objects, so the caller sees them
		// empty too.
		if (isCancelled()) {
			isCancelled = true;
			if (folderPath != null) folderPath.clear();
			if (filePath != null) filePath.clear();
		} else {
			// For a live task, clears the cancel-all flag held by FilesDownloadWorkManager and
			// resets the static flag.
			FilesDownloadWorkManager.setCancelAllFlag(false);
			isCancelled = false;
		}
		UtilityBackupAll.registerReceivers(myCon);
		// Thumb and pager are tested before share because those constructors can also set
		// isFromShare.
		if (isFromThumb) {
			result = insertDataToDownloadTableForThumb(keySet);
		} else if (isFromPager) {

			// The params must be, in order: name, parent path, version, versioning status, full
			// path, category, local folder, sync flag and local file name. Fewer than nine throws
			// here, outside any try.
			result = insertDataToDownloadTableForPager(params[0], params[1], params[2], params[3], params[4], params[5], params[6], params[7], params[8]);
		} else if (isFromList) {
			result = insertDataToDownloadTableForList();
		} else if (isFromShare) {
			result = insertDataToDownloadTableForListShare();
		}
		return result;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		// new Handler() binds to the calling thread's Looper; onPreExecute runs on the main
		// thread, so posted Runnables run there.
		handler = new Handler();

	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// The callback is optional; without it the result is simply dropped.
		if (activity != null) {
			activity.onDownloadProcessCompleted(result);
		}
	}

	/**
	 * For each key, takes the FileInfo from the category's cached list and reads version, size and
	 * change marker from the matching table. It skips files already on the device and inserts the
	 * row unless the download table already holds that path and version. Any exception ends the
	 * batch with "FAIL".
	 */
	private String insertDataToDownloadTableForThumb(Set<Integer> keySet2) {

		String status = "SUCCESS";
		try {
			// Declared outside the loop, but every branch below reassigns version, size and time
			// for each item, so no value carries over; versioningstatus stays "new".
			String filepath = null, version = "1", filename = null, versioningstatus = "new", fullPathForDownloadItem = null;
			String is_fromSync = null;
			// A null keySet2 throws inside the outer try, so the method returns "FAIL" but still
			// starts the download service.
			Iterator it = keySet2.iterator();
			String mimeType = null, strContentlength = "";
			String strModifiedTime = "";
			int existCount = 0;

			while (it.hasNext()) {
				Integer emp = (Integer) it.next();
				ArrayList<String> cv = new ArrayList<String>();

				FileInfo finfo;
				if (nCategory == TYPE_OFFLINE) {
					finfo = ArrayListContainer.getOfflineFilesWithThumb().get(emp);
				} else if (nCategory == TYPE_GALLERY) {
					finfo = ArrayListContainer.getGalleryFilesWithThumb().get(emp);
				} else if (nCategory == TYPE_SEARCH) {
					finfo = ArrayListContainer.getSearchFilesWithThumb().get(emp);
				} else if (nCategory == TYPE_SHORTCUT) {
					finfo = ArrayListContainer.getFavFilesWithThumb().get(emp);
				} else if (nCategory == TYPE_SHARELIST) {
					finfo = ArrayListContainer.getShareFilesWithThumb().get(emp);
				} else {

					finfo = ArrayListContainer.getFilesWithThumb().get(emp);
				}
				// A missing entry throws here inside the outer try; the rest of the batch is
				// skipped and the method returns "FAIL".
				filepath = finfo.filepath;
				filename = finfo.filename;
				is_fromSync = finfo.is_fromSync;
				String imagePath = "";

				mimeType = Utility.getMimeTypeFromExtension(filename);

				// The lookup table follows the category: search, shortcut and share have their own
				// tables, offline uses no lookup, and every other code uses the file-list table. A
				// null lookup gives version "1" and empty size and time.
				if (nCategory == TYPE_SEARCH) {
					HashMap<String, String> result = Utility.getFileSizeVersionFromSearchTable(myCon, filename, filepath);
					if (result != null) {
						version = result.get("version");
						strContentlength = result.get("contentlength");
						strModifiedTime = result.get("chk");
					} else {
						version = "1";
						strContentlength = "";
						strModifiedTime = "";

					}
				} else if (nCategory == TYPE_SHORTCUT) {
					HashMap<String, String> result = Utility.getFileSizeVersionFromShortcutTable(myCon, filename, filepath);
					if (result != null) {
						version = result.get("version");
						strContentlength = result.get("contentlength");
						strModifiedTime = result.get("chk");
					} else {
						version = "1";
						strContentlength = "";
						strModifiedTime = "";

					}

				} else {
					if (nCategory == TYPE_OFFLINE) {
						version = "1";
						strContentlength = "";
						strModifiedTime = "";

					} else {
						if (nCategory == TYPE_SHARELIST) {
							HashMap<String, String> result = Utility.getFileSizeVersionFromShareTable(myCon, filename, filepath);
							if (result != null) {
								version = result.get("version");
								strContentlength = result.get("contentlength");
								strModifiedTime = result.get("chk");
							} else {
								version = "1";
								strContentlength = "";
								strModifiedTime = "";

							}

						} else {

							HashMap<String, String> result = Utility.getFileSizeVersionFromFileListTable(myCon, filename, filepath);
							if (result != null) {
								version = result.get("version");
								strContentlength = result.get("contentlength");
								strModifiedTime = result.get("chk");
							} else {
								version = "1";
								strContentlength = "";
								strModifiedTime = "";

							}

						}

					}

				}
				// Local file name for the row; it can differ from filename when a name clash
				// forces a numbered variant below.
				String remotefilename = "";
				/* code for creating full path to be inserted in downlaod table **/
				if (filepath.endsWith("/")) {
					fullPathForDownloadItem = (filepath + filename);
				} else
					fullPathForDownloadItem = (filepath + "/" + filename);
				// Local target folder: the root download path followed by the remote parent path,
				// so the remote layout is mirrored on the device.
				String strPathForDownldTable = Utility.getRootDownloadPath(myCon) + filepath;

				// With no usable change marker the size is used in its place. For example, chk
				// "NA" with contentlength "2048" makes strModifiedTime "2048" for the image check.
				if (strModifiedTime.equalsIgnoreCase("NA") || strModifiedTime.equals("")) {
					strModifiedTime = strContentlength;
				}

				// A placeholder; each branch that reaches the row assigns its own category.
				String categoryType = "video";
				if (mimeType != null) {

					// An image counts as already restored if the media store matches its name,
					// size and marker, or if a file already sits at the target path. Either way it
					// is counted and no row is written.
					if (mimeType.contains("image")) {
						boolean isAlready = Utility.isPhotoExistInMedia(myCon, filename, strContentlength, strModifiedTime);
						if (isAlready) {
							existCount++;
							continue;
						}

						if (strPathForDownldTable.endsWith("/")) {
							imagePath = strPathForDownldTable + filename;
						} else {
							imagePath = strPathForDownldTable + "/" + filename;
						}
						File file = new File(imagePath);
						if (file.exists()) {
							existCount++;
							continue;
						}
						categoryType = "image";
						remotefilename = filename;
					} else if (mimeType.contains("video")) {

						// Videos are matched in the media store by name and size only, then by an
						// existing file at the target path.
						boolean isAlready = Utility.isVideoExistInMedia(myCon, filename, strContentlength);
						if (isAlready) {
							existCount++;
							continue;
						}

						if (strPathForDownldTable.endsWith("/")) {
							imagePath = strPathForDownldTable + filename;
						} else {
							imagePath = strPathForDownldTable + "/" + filename;
						}
						File file = new File(imagePath);
						if (file.exists()) {
							existCount++;
							continue;
						}
						categoryType = "video";
						remotefilename = filename;
					} else if (mimeType.contains("audio")) {

						// Audio is checked only against the media store; an existing local file
						// alone does not stop it from being queued.
						boolean isExist = Utility.isMusicFileExistInMedia(myCon, filename, strContentlength);
						if (isExist) {
							existCount++;
							continue;
						}
						remotefilename = filename;
						categoryType = "other";
					} else {
						// Other types probe the target folder. A file of the same size counts as
						// already restored. A file of a different size makes Utility produce a new
						// name from the current name and a counter (1, then 2, and so on), and the
						// probe repeats until a free name or a size match is found.
						remotefilename = filename;
						boolean isAlreadyinFilePath = false;
						int count = 1;
						while (true) {
							File file = new File(strPathForDownldTable + File.separator + remotefilename);

							if (file.exists()) {
								String fZesize = Utility.getFileSize(strPathForDownldTable + File.separator + remotefilename);
								// Sizes are compared as strings, so the match depends on
								// getFileSize formatting its result the same way as the stored
								// contentlength.
								if (fZesize.equalsIgnoreCase(strContentlength)) {
									existCount++;
									isAlreadyinFilePath = true;
									break;
								}
								remotefilename = Utility.getFileNameForDownloadIncrementalCheck(remotefilename, count);
								count++;
							} else {
								isAlreadyinFilePath = false;
								break;
							}
						}

						if (isAlreadyinFilePath) {
							continue;
						}

						categoryType = "other";
					}
				} else {
					remotefilename = filename;
					categoryType = "other";
				}
				// Row slot order read by the Utility insert methods: name, parent path, version,
				// status, full path, category, sync flag, local name.
				cv.add(0, filename);
				cv.add(1, filepath);
				cv.add(2, version);
				cv.add(3, versioningstatus);
				cv.add(4, fullPathForDownloadItem);
				cv.add(5, categoryType);
				// Share rows carry "1" in slot 6 instead of the item's own sync flag.
				if (isFromShare) {
					cv.add(6, "1");
				} else {
					cv.add(6, is_fromSync);
				}
				cv.add(7, remotefilename);
				// The table check uses path and version, plus the sync flag outside share mode, so
				// a new version of the same path is queued again.
				boolean isTrue = checkDownloadFileExists(myCon, fullPathForDownloadItem, version, is_fromSync);
				checkStatusForPath(myCon, fullPathForDownloadItem);
				if (!isTrue) {
					if (isFromShare) {
						// Called directly rather than through the wrapper, so a failed insert here
						// reaches the outer catch and ends the batch with "FAIL".
						Utility.insertDataToDownldTable_share(cv, myCon, strPathForDownldTable);
					} else {
						Utility.insertDataToDownldTable(cv, myCon, strPathForDownldTable);
					}
				}

			}
			// The toast has to run on the main thread, so it is posted through the handler; the
			// message string is effectively final for the anonymous class.
			if (existCount > 0) {
				String strToastMsg = existCount + " file(s) have already been restored";

				handler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(myCon, strToastMsg, Toast.LENGTH_LONG).show();
					}
				});
			}

			// Finishes the batch on the shared helper and database; any exception here is
			// swallowed and leaves status unchanged.
			try {
				insertHelper.close();
				db.setTransactionSuccessful();
				db.endTransaction();
			} catch (Exception e) {

			}
		}
		catch (Exception e) {
			status = "FAIL";
		}
		// Runs after all inserts whatever the status, including "FAIL".
		UtilityWorkManager.startDownloadService(myCon.getApplicationContext());
		return status;
	}

	/**
	 * Inserts one prepared row with no on-device checks; the caller has already chosen category
	 * and local name. Returns "SUCCESS" even when the row was already present or the insert
	 * failed.
	 */
	private String insertDataToDownloadTableForPager(String filename, String filepath, String version, String versioningstatus, String fullPathForDownloadItem, String categoryType, String strPathForDownldTable, String is_fromSync, String remotefilename) {

		ArrayList<String> cv = new ArrayList<String>();
		cv.add(0, filename);
		cv.add(1, filepath);
		cv.add(2, version);
		cv.add(3, versioningstatus);
		cv.add(4, fullPathForDownloadItem);
		cv.add(5, categoryType);
		if (isFromShare) {
			cv.add(6, "1");
		} else {
			cv.add(6, is_fromSync);
		}

		cv.add(7, remotefilename);

		boolean isTrue = checkDownloadFileExists(myCon, fullPathForDownloadItem, version, is_fromSync);
		checkStatusForPath(myCon, fullPathForDownloadItem);
		if (!isTrue) {
			if (isFromShare) {
				insertDataToDownloadTable_forShare(strPathForDownldTable, cv);
			} else {
				insertDataToDownloadTable(strPathForDownldTable, cv);
			}
		}

		try {
			insertHelper.close();
			db.setTransactionSuccessful();
			db.endTransaction();
		}
		catch (Exception e) {

		}

		UtilityWorkManager.startDownloadService(myCon.getApplicationContext());
		return "SUCCESS";

	}

	/**
	 * Handles explicit file paths first and then expands each folder through a server search.
	 * Returns "" when there are no folders, otherwise a value taken from the folder searches as
	 * described below.
	 */
	private String insertDataToDownloadTableForList() {

		if (filePath != null && filePath.size() > 0) {

			int existcount = 0;
			for (int j = 0; j < filePath.size(); j++) {

				String tokenPath = filePath.get(j);

				// For example, "/Photos/a.jpg" gives filename "a.jpg" and filepath "/Photos";
				// "/a.jpg" gives an empty filepath, which the next step turns into "/".
				String filename = tokenPath.substring(tokenPath.lastIndexOf("/") + 1, tokenPath.length());
				String filepath = tokenPath.substring(0, tokenPath.lastIndexOf("/"));

				if (filepath.equals("")) {
					filepath = "/";
				}

				String strPathForDownldTable = Utility.getRootDownloadPath(myCon) + filepath;

				String version = "1", contentlength = "", modifiedtime = "";

				// The lookup also takes isSyncList. On a miss, modifiedtime stays "" and is
				// replaced by the size just below.
				HashMap<String, String> result = Utility.getFileSizeVersionFromFileListTable(myCon, filename, filepath, isSyncList);
				if (result != null) {
					version = result.get("version");
					contentlength = result.get("contentlength");
					modifiedtime = result.get("chk");
				} else {
					version = "1";
					contentlength = "";
				}

				if (modifiedtime.equalsIgnoreCase("NA") || modifiedtime.equals("")) {
					modifiedtime = contentlength;
				}

				String categoryType = "video";

				// "none" is only a starting value; each branch that reaches the row replaces it.
				String imagePath = "", remotefilename = "none";
				// The full path stored is the entry exactly as the caller passed it, not rebuilt
				// from its parts.
				String strFullPathForDownloadTable = tokenPath;
				String mimeType = Utility.getMimeTypeFromExtension(filename);

				if (mimeType != null) {

					if (mimeType.contains("image")) {
						boolean isAlready = Utility.isPhotoExistInMedia(myCon, filename, contentlength, modifiedtime);
						if (isAlready) {
							existcount++;
							continue;
						}

						if (strPathForDownldTable.endsWith("/")) {
							imagePath = strPathForDownldTable + filename;
						} else {
							imagePath = strPathForDownldTable + "/" + filename;
						}
						File file = new File(imagePath);
						if (file.exists()) {
							existcount++;
							continue;
						}
						categoryType = "image";
						remotefilename = filename;
					} else if (mimeType.contains("video")) {
						boolean isAlready = Utility.isVideoExistInMedia(myCon, filename, contentlength);
						if (isAlready) {
							existcount++;
							continue;
						}
						if (strPathForDownldTable.endsWith("/")) {
							imagePath = strPathForDownldTable + filename;
						} else {
							imagePath = strPathForDownldTable + "/" + filename;
						}
						File file = new File(imagePath);
						if (file.exists()) {
							existcount++;
							continue;
						}
						categoryType = "video";
						remotefilename = filename;
					} else if (mimeType.contains("audio")) {

						boolean isExist = Utility.isMusicFileExistInMedia(myCon, filename, contentlength);
						if (isExist) {
							existcount++;
							continue;
						}
						remotefilename = filename;
						categoryType = "other";
					} else {
						remotefilename = filename;
						boolean isAlreadyinFilePath = false;
						int count = 1;
						while (true) {
							File file = new File(strPathForDownldTable + File.separator + remotefilename);

							if (file.exists()) {
								String fZesize = Utility.getFileSize(strPathForDownldTable + File.separator + remotefilename);
								if (fZesize.equalsIgnoreCase(contentlength)) {
									existcount++;
									isAlreadyinFilePath = true;
									break;
								}
								remotefilename = Utility.getFileNameForDownloadIncrementalCheck(remotefilename, count);
								count++;
							} else {
								isAlreadyinFilePath = false;
								break;
							}
						}

						if (isAlreadyinFilePath) {
							continue;
						}

						categoryType = "other";

					}
				} else {
					remotefilename = filename;
					categoryType = "other";
				}

				ArrayList<String> cv = new ArrayList<String>();
				cv.add(0, filename);
				cv.add(1, filepath);
				cv.add(2, version);
				cv.add(3, "new");
				cv.add(4, strFullPathForDownloadTable);
				cv.add(5, categoryType);
				cv.add(6, isSyncList);
				cv.add(7, remotefilename);

				// Same duplicate check as in thumb mode, with isSyncList as the sync flag.
				boolean isTrue = checkDownloadFileExists(myCon, strFullPathForDownloadTable, version, isSyncList);
				checkStatusForPath(myCon, strFullPathForDownloadTable);
				if (!isTrue) {
					// Goes through the wrapper, so one failed insert is ignored and the loop goes
					// on.
					insertDataToDownloadTable(strPathForDownldTable, cv);
				}

			}
			if (existcount > 0) {
				String strToastMsg = existcount + " file(s) have already been restored";

				handler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(myCon, strToastMsg, Toast.LENGTH_LONG).show();
					}
				});
			}

			try {
				insertHelper.close();
				db.setTransactionSuccessful();
				db.endTransaction();
			}
			catch (Exception e) {

			}
		}

		String result = "";
		// Skipped when the task is cancelled, in which case doInBackground has already cleared
		// folderPath.
		if (folderPath != null && folderPath.size() > 0 && !isCancelled()) {

			for (int i = 0; i < folderPath.size(); i++) {
				String folderResult = doSearchForFolder(folderPath.get(i), "*.*");
				// The first folder's result is taken, and later ones replace it only while it is
				// still "SUCCESS", so the first failure is kept. For example, SUCCESS, "No
				// Internet Connection", SUCCESS ends as "No Internet Connection"; a null from a
				// search also stays.
				if (i == 0 || "SUCCESS".equals(result)) {
					result = folderResult;
				}
			}

		}
		// Started even when the task was cancelled or a search failed.
		UtilityWorkManager.startDownloadService(myCon.getApplicationContext());
		return result;
	}

	/**
	 * Share variant: no media-store checks and no download-table duplicate check, the category is
	 * chosen only after the file probe, and slot 6 is "1". Returns "SUCCESS" whatever the folder
	 * searches report.
	 */
	private String insertDataToDownloadTableForListShare() {

		if (filePath != null && filePath.size() > 0) {

			int existcount = 0;
			for (int j = 0; j < filePath.size(); j++) {

				String tokenPath = filePath.get(j);

				String filename = tokenPath.substring(tokenPath.lastIndexOf("/") + 1, tokenPath.length());
				String filepath = tokenPath.substring(0, tokenPath.lastIndexOf("/"));

				if (filepath.equals("")) {
					filepath = "/";
				}

				String strPathForDownldTable = Utility.getRootDownloadPath(myCon) + filepath;

				// The share table gives no change marker here, so only the size is read for the
				// probe.
				String version = "1", contentlength = "";

				HashMap<String, String> result = Utility.getFileSizeVersionFromShareTable(myCon, filename, filepath);
				if (result != null) {
					version = result.get("version");
					contentlength = result.get("contentlength");
				} else {
					version = "1";
					contentlength = "";
				}

				String categoryType = "video";

				String remotefilename = filename;
				String strFullPathForDownloadTable = tokenPath;

				boolean isAlreadyinFilePath = false;
				int count = 1;
				while (true) {
					File file = new File(strPathForDownldTable + File.separator + remotefilename);

					if (file.exists()) {
						String fZesize = Utility.getFileSize(strPathForDownldTable + File.separator + remotefilename);
						if (fZesize.equalsIgnoreCase(contentlength)) {
							existcount++;
							isAlreadyinFilePath = true;
							break;
						}
						remotefilename = Utility.getFileNameForDownloadIncrementalCheck(remotefilename, count);
						count++;
					} else {
						isAlreadyinFilePath = false;
						break;
					}
				}

				if (isAlreadyinFilePath) {
					continue;
				}

				String mimeType = Utility.getMimeTypeFromExtension(filename);

				if (mimeType != null) {
					// "text" and every other non-image, non-video type map to "other".
					if ((mimeType.indexOf("image") != -1)) {
						categoryType = "image";
					} else if ((mimeType.indexOf("video") != -1)) {
						categoryType = "video";
					} else if ((mimeType.indexOf("text") != -1)) {
						categoryType = "other";
					} else {
						categoryType = "other";
					}
				} else {
					categoryType = "other";
				}

				ArrayList<String> cv = new ArrayList<String>();
				cv.add(0, filename);
				cv.add(1, filepath);
				cv.add(2, version);
				cv.add(3, "new");
				cv.add(4, strFullPathForDownloadTable);
				cv.add(5, categoryType);
				cv.add(6, "1");
				cv.add(7, remotefilename);

				// Inserted with no checkDownloadFileExists call, so a row for the same path can be
				// queued again.
				insertDataToDownloadTable_forShare(strPathForDownldTable, cv);

			}
			if (existcount > 0) {
				String strToastMsg = existcount + " file(s) have already been restored";

				handler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(myCon, strToastMsg, Toast.LENGTH_LONG).show();
					}
				});
			}

			try {
				insertHelper.close();
				db.setTransactionSuccessful();
				db.endTransaction();
			}
			catch (Exception e) {

			}
		}

		if (folderPath != null && folderPath.size() > 0 && !isCancelled()) {

			for (int i = 0; i < folderPath.size(); i++) {
				// Each folder's result is ignored; only the rows its search inserts matter.
				getSearchResultFromServer_froshare(folderPath.get(i), "*.*");
			}

		}
		return "SUCCESS";
	}

	/**
	 * Returns the stored status for a full path, or null when the lookup throws.
	 */
	private String checkStatusForPath(Context myCon, String strFullPathForDownloadItem) {
		String isDownloadCompleted = null;

		if (downloadInfo == null) {
			downloadInfo = new DbDownloadInfo(myCon);
		}
		try {
			isDownloadCompleted = downloadInfo.getDownloadStatusForPath(strFullPathForDownloadItem);

		} catch (Exception e) {
		}

		return isDownloadCompleted;
	}

	/**
	 * Reports whether the download table already holds this path and version; the share table is
	 * checked without the sync flag. A lookup that throws gives false, so the caller goes on to
	 * insert.
	 */
	private boolean checkDownloadFileExists(Context myCon, String strFullPathForDownloadItem, String version, String is_fromSync) {

		boolean isTrue = false;

		if (downloadInfo == null) {
			downloadInfo = new DbDownloadInfo(myCon);
		}

		try {
			if (isFromShare) {
				isTrue = downloadInfo.isFilePresent_Share(strFullPathForDownloadItem, version);
			} else {
				isTrue = downloadInfo.isFilePresent(strFullPathForDownloadItem, version, is_fromSync);
			}

		} catch (Exception e) {

		}

		return isTrue;
	}

	/**
	 * Swallows insert failures so one bad row does not stop a list loop.
	 */
	private void insertDataToDownloadTable(String strPathForDownldTable, ArrayList<String> cv) {
		try {
			Utility.insertDataToDownldTable(cv, myCon, strPathForDownldTable);
		} catch (Exception e) {

		}

	}

	/**
	 * Same as above for the share table; failures are ignored.
	 */
	private void insertDataToDownloadTable_forShare(String strPathForDownldTable, ArrayList<String> cv) {
		try {
			Utility.insertDataToDownldTable_share(cv, myCon, strPathForDownldTable);
		} catch (Exception e) {

		}
	}

	/**
	 * Delegates to getSearchResultFromServer; the return value becomes one folder's result in the
	 * list method.
	 */
	private String doSearchForFolder(String path, String searchString) {

		String strResult = "";
		strResult = getSearchResultFromServer(path, searchString);
		return strResult;

	}

	/**
	 * Opens a POST search authenticated by the share cookie over a connection that uses the
	 * client-certificate socket factory. Any IOException during the request is rethrown as "No
	 * Internet Connection".
	 */
	private InputStream OpenHttpConnectionForSearch_share(String urlString, String cookie, String searchKey, String path) throws IOException {

		InputStream in = null;

		// The path gets a trailing slash so the server treats it as a folder; for example "/Docs"
		// becomes "/Docs/".
		if (!path.endsWith("/")) {
			path = path + "/";
		}
		try {

			// For example, searchKey "*.*" and path "/Docs/" give "searchkey=*.*&p=%2FDocs%2F",
			// since URLEncoder leaves '*' and '.' as they are and encodes '/'.
			String param = "searchkey=" + URLEncoder.encode(searchKey, "UTF-8") + "&p=" + URLEncoder.encode(path, "UTF-8");

			URL url = new URL(urlString);

			HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
			try {

				conn.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(myCon.getApplicationContext()));

			} catch (CertificateException e1) {
				// Each of the four certificate setup failures becomes an IOException carrying the
				// same localized message.
				throw new IOException(myCon.getApplicationContext().getResources().getString(R.string.client_certificate_exception));

			} catch (NoSuchAlgorithmException e) {
				throw new IOException(myCon.getApplicationContext().getResources().getString(R.string.client_certificate_exception));

			} catch (KeyStoreException e) {
				throw new IOException(myCon.getApplicationContext().getResources().getString(R.string.client_certificate_exception));

			} catch (KeyManagementException e) {
				throw new IOException(myCon.getApplicationContext().getResources().getString(R.string.client_certificate_exception));

			}

			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			conn.setRequestProperty("Cookie", cookie);
			/**
			 * included to set gzip compressor for http
			 **/
			conn.setRequestProperty("Accept-Encoding", "gzip");
			/**
			 * included to set gzip compressor for http ends here
			 **/
			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);

			// Writing the body sends the request, which must happen before getInputStream reads
			// the reply.
			DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
			wr.writeBytes(param);
			wr.flush();
			wr.close();

			in = conn.getInputStream();
			/** included to handle gzip, if the server is returning gzip only **/
			String contentEncoding = conn.getContentEncoding();
			// Because Accept-Encoding is set by hand, the connection does not unzip the reply
			// itself, so it is wrapped here only when the server marks it gzip.
			if (null != contentEncoding && contentEncoding.equalsIgnoreCase("gzip")) {
				in = new GZIPInputStream(in);
			}
			/** return response stream **/
		} catch (ClientProtocolException e2) {
			throw new ClientProtocolException(e2.getMessage());
		} catch (IOException e1) {
			throw new IOException("No Internet Connection");
		}
		return in;
	}

	/**
	 * Same request as the share version but authenticated with uid and pwd in the form body, and
	 * the path is sent exactly as given, with no trailing slash added.
	 */
	private InputStream OpenHttpConnectionForSearch(String urlString, String uidey, String pwdkey, String sessionid, String searchKey, String path) throws IOException {

		InputStream in = null;
		try {

			String param = "uid=" + URLEncoder.encode(uidey, "UTF-8") + "&pwd=" + URLEncoder.encode(pwdkey, "UTF-8") + "&searchkey=" + URLEncoder.encode(searchKey, "UTF-8") + "&p=" + URLEncoder.encode(path, "UTF-8");
			URL url = new URL(urlString);

			HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
			try {

				conn.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(myCon.getApplicationContext()));

			} catch (CertificateException e1) {
				throw new IOException(myCon.getApplicationContext().getResources().getString(R.string.client_certificate_exception));

			} catch (NoSuchAlgorithmException e) {
				throw new IOException(myCon.getApplicationContext().getResources().getString(R.string.client_certificate_exception));

			} catch (KeyStoreException e) {
				throw new IOException(myCon.getApplicationContext().getResources().getString(R.string.client_certificate_exception));

			} catch (KeyManagementException e) {
				throw new IOException(myCon.getApplicationContext().getResources().getString(R.string.client_certificate_exception));

			}

			conn.setRequestMethod("POST");

			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			/**
			 * included to set gzip compressor for http
			 **/
			conn.setRequestProperty("Accept-Encoding", "gzip");
			/**
			 * included to set gzip compressor for http ends here
			 **/

			conn.setUseCaches(false);

			conn.setDoInput(true);
			conn.setDoOutput(true);

			DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
			wr.writeBytes(param);
			wr.flush();
			wr.close();

			in = conn.getInputStream();
			/** included to handle gzip, if the server is returning gzip only **/
			String contentEncoding = conn.getContentEncoding();
			if (null != contentEncoding && contentEncoding.equalsIgnoreCase("gzip")) {
				in = new GZIPInputStream(in);
			}
			/** return response stream **/
		} catch (ClientProtocolException e2) {
			throw new ClientProtocolException(e2.getMessage());
		} catch (IOException e1) {
			throw new IOException("No Internet Connection");
		}
		return in;
	}

	/**
	 * Stores "y" under "showPasscode"; commit() writes to disk synchronously before returning.
	 */
	void putShowPasscodeInPreferences(Context context) {

		SharedPreferences prefs = context.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);

		SharedPreferences.Editor edit = prefs.edit();

		edit.putString("showPasscode", "y");
		edit.commit();
	}

	/**
	 * Reads user, password and server host from preferences and posts a search to the server's
	 * "/sc/evs/searchFiles" endpoint. XMLParser then parses the reply in mode 8 with "restore",
	 * which writes the rows. Returns "SUCCESS", null for server errors and unexpected exceptions,
	 * the parser's message, or a fixed failure string.
	 */
	private String getSearchResultFromServer(String path, String searchString) {
		String strResult = "SUCCESS";

		String uid = null, pwd = null;
		String strServer = null;

		SharedPreferences prefs = myCon.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
		uid = prefs.getString("username", "");
		pwd = prefs.getString("password", "");
		strServer = prefs.getString("servername", "");

		strServer = "https://" + strServer + "/sc/evs/searchFiles";

		String urlString = strServer;

		InputStream in = null;
		String tempValue = searchString;
		tempValue = tempValue.trim();

		try {

			in = OpenHttpConnectionForSearch(urlString, uid, pwd, "0", tempValue, path);

			// A null stream ends the search early; the finally block then has nothing to close.
			if (in == null) {
				return "Server not responding";
			}

			XMLParser xmlParser = new XMLParser(8, myCon.getApplicationContext());
			xmlParser.parseDocument(in, myCon.getApplicationContext(), null, "restore", false);
			// Commits the transaction the parser opened while inserting rows; failures are
			// ignored.
			try {
				xmlParser.insertHelper.close();
				xmlParser.db.setTransactionSuccessful();
				xmlParser.db.endTransaction();
			} catch (Exception e) {

			}
			String reasonPhase = xmlParser.getResponse();
			// On an ERROR reply, credential errors, a canceled account, failed authentication and
			// an unconfigured account all wipe local data through Utility.deleteAlldata and show a
			// toast. An invalid server address triggers a server lookup instead. In every ERROR
			// case the result becomes null.
			if (reasonPhase.equals("ERROR")) {
				String strError = xmlParser.getErrorMessage();
				// Turning null into "" keeps the later equalsIgnoreCase and indexOf calls from
				// throwing.
				if (strError == null) {
					strError = "";
				}

				if (strError != null && strError.toLowerCase().indexOf("invalid username or password") != -1 || strError.equalsIgnoreCase("INVALID PASSWORD") || strError.equalsIgnoreCase("INVALID USER")) {

					Utility.deleteAlldata(myCon.getApplicationContext());

					handler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(myCon, myCon.getResources().getString(R.string.ERROR_PASSWORD_CHANGE), Toast.LENGTH_LONG).show();
						}
					});
				} else if (strError != null && strError.equalsIgnoreCase("you are trying to access a canceled account.")) {
					Utility.deleteAlldata(myCon.getApplicationContext());

					handler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(myCon, myCon.getResources().getString(R.string.ERROR_PASSWORD_CHANGE), Toast.LENGTH_LONG).show();
						}
					});
				} else if (strError.indexOf("INVALID SERVER ADDRESS") != -1) {
					getServerThreadCall();

				} else if (strError.equalsIgnoreCase("AUTHENTICATION FAILED")) {
					Utility.deleteAlldata(myCon.getApplicationContext());
					handler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(myCon, myCon.getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED), Toast.LENGTH_LONG).show();
						}
					});
				} else if (strError.equalsIgnoreCase("ACCOUNT NOT YET CONFIGURED")) {
					Utility.deleteAlldata(myCon.getApplicationContext());
					handler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(myCon, myCon.getResources().getString(R.string.account_not_yet_configured), Toast.LENGTH_LONG).show();
						}
					});

				} else if (strError.indexOf("Your account is temporarily unavailable") != -1) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(myCon, myCon.getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE), Toast.LENGTH_LONG).show();
						}
					});

				}
				strResult = null;
			} else if (reasonPhase.equals("SUCCESS")) {

				if (xmlParser.getTotalFileCountAlreadyDownloaded() > 0) {

					final String strToastMsg = xmlParser.getTotalFileCountAlreadyDownloaded() + " file(s) have already been restored";

					handler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(myCon, strToastMsg, Toast.LENGTH_LONG).show();
						}
					});
				}
			} else {
				strResult = xmlParser.getErrorMessage();
			}

			// When the parser found no drive details, this message replaces any earlier result,
			// including null from an error reply.
			if (xmlParser.getTableDriveDetails() == null) {
				strResult = myCon.getResources().getString(R.string.file_count_zero);
			}

		} catch (ClientProtocolException e2) {
			// Caught before IOException because ClientProtocolException is a subclass of it.
			return "Protocol not working(401 Unauthorised.) ";
		} catch (IOException e1) {
			return "No Internet Connection";
		} catch (Exception e) {
			// Any other exception gives a null result rather than an error string.
			StackTraceElement[] stateTraceElements = e.getStackTrace();

			for (int i = 0; i < stateTraceElements.length; i++) {
			}
			strResult = null;
		} finally {
			// Closing the stream releases the connection whichever way the search ended.
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {

				}
			}
		}

		return strResult;

	}

	/**
	 * Searches as the share session, with server host and cookie from preferences and parser mode
	 * "restoreshare". When the reply has no drive details it sets the "showPasscode" preference,
	 * posts a "0 out of 0" restore notification and returns "FAIL".
	 */
	private String getSearchResultFromServer_froshare(String path, String searchString) {
		String strResult = "SUCCESS";

		String strServer = null;

		SharedPreferences prefs = myCon.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
		strServer = prefs.getString("shareevsserver", "");
		String sharecookie = prefs.getString("sharecookie", "");

		strServer = "https://" + strServer + "/sc/evs/searchFiles";

		String urlString = strServer;

		InputStream in = null;
		String tempValue = searchString;
		tempValue = tempValue.trim();

		try {

			in = OpenHttpConnectionForSearch_share(urlString, sharecookie, tempValue, path);

			if (in != null) {

				XMLParser xmlParser = new XMLParser(8, myCon.getApplicationContext());
				xmlParser.parseDocument(in, myCon.getApplicationContext(), null, "restoreshare");
				try {
					xmlParser.insertHelper.close();
					xmlParser.db.setTransactionSuccessful();
					xmlParser.db.endTransaction();
				} catch (Exception e) {

				}
				String reasonPhase = xmlParser.getResponse();
				// Any response other than "SUCCESS" takes the parser's error message, with none of
				// the account handling that the non-share search does.
				if (!reasonPhase.equals("SUCCESS")) {
					strResult = xmlParser.getErrorMessage();

				} else if (xmlParser.getTotalFileCountAlreadyDownloaded() > 0) {

					final String strToastMsg = xmlParser.getTotalFileCountAlreadyDownloaded() + " file(s) have already been restored";

					handler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(myCon, strToastMsg, Toast.LENGTH_LONG).show();
						}
					});
				}

				if (xmlParser.getTableDriveDetails() == null) {
					putShowPasscodeInPreferences(myCon);
					String strText = "0 files out of 0 files downloaded. ";
					strResult = "FAIL";
					NotificationManager mNotifyManager = (NotificationManager) myCon.getSystemService(Context.NOTIFICATION_SERVICE);
					// The channel is created through Utility just before notify, which newer
					// Android versions need before posting to a channel.
					final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(myCon, "435264");
					mBuilder.setSmallIcon(R.drawable.ibackup_logo_ticker);
					long when = System.currentTimeMillis();
					mBuilder.setContentTitle("IBackup");
					mBuilder.setContentText(strText);

					if (strText != null) {

						mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText("Restored file(s) " + "0"
								+ " out of " + "0"));
						mBuilder.setTicker("Restored file(s) " + "0" + " out of "
								+ "0");
					}

					mBuilder.setWhen(when);
					mBuilder.setOnlyAlertOnce(true);
					mBuilder.setAutoCancel(true);

					Utility.createNotificationsForOreoAndAbove(mNotifyManager, "435264", "Restore");

					// A fixed notification id, so a repeated post replaces the earlier notice
					// instead of stacking a new one.
					if (mNotifyManager != null)
						mNotifyManager.notify(123456666, mBuilder.build());
				}

			} else {
				strResult = "Server not responding";
			}

		} catch (IOException e1) {
			strResult = "No Internet Connection";
		} catch (Exception e) {
			StackTraceElement[] stateTraceElements = e.getStackTrace();

			for (int i = 0; i < stateTraceElements.length; i++) {
			}
			strResult = null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {

				}
			}
		}
		/** return result value **/
		return strResult;

	}

	/**
	 * Looks up the server address on a new plain thread with the stored credentials and does not
	 * wait for it; the calling search has already set its result to null.
	 */
	private void getServerThreadCall() {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				SharedPreferences prefs = myCon.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
				String username = prefs.getString("username", "");
				String password = prefs.getString("password", "");

				HttpUtils.getServerAddress(username, password, myCon);

			}
		};
		new Thread(r).start();
	}

}
