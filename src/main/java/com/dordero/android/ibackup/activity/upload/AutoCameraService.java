/*
 * Watches the device's camera folders and queues new photos and videos into a local upload table
 * for later backup. Start commands are handled one at a time on a background HandlerThread. Each
 * one re-registers FileObservers on the primary and, if present, the secondary DCIM/Camera folder,
 * and can also refresh the local checksum cache from the server before running a full MediaStore
 * scan. Each scan compares every media file with that cache, by thumbnail MD5 or by file size when
 * the account is new, and inserts unmatched files as upload rows. File events start the same scans
 * from observer threads. The synchronized fetch and insert methods keep those scans from
 * interleaving, and the static HTTPS helpers need onCreate to have set mContext first.
 */
package com.dordero.android.ibackup.activity.upload;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.provider.MediaStore;

import com.dordero.android.ibackup.activity.R;
import com.dordero.android.ibackup.activity.util.GetMd5FromThumbnail;
import com.dordero.android.ibackup.activity.util.HashMapEntitiy;
import com.dordero.android.ibackup.activity.util.Utility;
import com.dordero.android.ibackup.activity.util.UtilityBackupAll;
import com.dordero.android.ibackup.activity.util.XMLParser;

import de.jockels.open.Environment2;
import de.jockels.open.NoSecondaryStorageException;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;

/**
 * Started (not bound) service. It is restarted from onDestroy while auto upload stays enabled, and
 * it shares status flags and status text with UtilityBackupAll so that the UI and other backup
 * code can see or stop its progress.
 */
public class AutoCameraService extends Service {

	/**
	 * Application context captured in onCreate. The static HTTPS helpers read it to build their
	 * SSL socket factory and their error text, so getMd5tree1 and getSearchResultFromServer depend
	 * on onCreate having run at least once.
	 */
	private static Context mContext;
	/**
	 * Observer on primary storage's DCIM/Camera. It is replaced on every handled start command and
	 * stopped in onDestroy.
	 */
	FileObserver mfileobserver = null;
	/**
	 * Observer on the secondary card's DCIM/Camera. It stays null when no separate secondary
	 * camera folder exists.
	 */
	FileObserver mfileobserver_sdcard = null;

	/**
	 * Looper of the background thread created in onCreate. Quitting it in onDestroy ends that
	 * thread.
	 */
	private Looper looper;
	/**
	 * Receives one message per onStartCommand and processes the messages in order on the
	 * background looper.
	 */
	private AutoCamHandler autoCamHandler;

	/**
	 * Copy of the "UploadVideo" preference, refreshed at the start of each scan. Videos are
	 * scanned and summarised only when it contains "enable".
	 */
	String plan = null;

	/**
	 * Set true when a scan begins and false at the end of fetchData1 and fetchData2. An early
	 * offline return leaves it unchanged.
	 */
	boolean fetchInProgress = true;

	/**
	 * Number of photo rows visited in the last scan, counted before the already-cached check. A
	 * count of zero turns the final status into "No Photo(s)" rather than "up-to-date".
	 */
	int photoCount = 0;
	/**
	 * Video counterpart of photoCount, with the same meaning for the "No Video(s)" and
	 * "up-to-date" status texts.
	 */
	int videoCount = 0;

	/**
	 * Returning null makes the service start-only, so all work arrives through onStartCommand.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Sets up the background thread before any start command can be delivered, because
	 * onStartCommand posts straight to autoCamHandler.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		mContext = getApplicationContext();
		// Background priority keeps MediaStore queries, checksum work and network calls off the
		// main thread and below foreground work.
		HandlerThread thread = new HandlerThread("Auto Cam Thread",
				Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();
		looper = thread.getLooper();
		autoCamHandler = new AutoCamHandler(looper);
	}

	/**
	 * Turns each start request into a handler message that carries the start id and the
	 * "startfetchdata" flag. The handler later reads that flag to decide whether a full scan runs.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Message message = autoCamHandler.obtainMessage();
		message.arg1 = startId;
		Bundle bundle = new Bundle();
		// A null intent or one without extras counts as "startfetchdata" false, so that message
		// only re-registers the folder observers.
		if (intent != null && intent.getExtras() != null) {
			boolean startfetchdata = intent.getExtras().getBoolean(
					"startfetchdata");
			bundle.putBoolean("startfetchdata", startfetchdata);
		} else
			bundle.putBoolean("startfetchdata", false);
		message.setData(bundle);
		autoCamHandler.sendMessage(message);

		// With START_REDELIVER_INTENT, if the process is killed the system restarts the service
		// and delivers the last intent again, so a pending full scan is retried.
		return Service.START_REDELIVER_INTENT;
	}

	/**
	 * Stops the background thread and both observers, resets the status text, then starts the
	 * service again unless the user has logged out or turned off auto camera upload.
	 */
	@Override
	public void onDestroy() {

		// Quitting the looper drops messages that have not been handled yet. A scan already in
		// progress on that thread is not interrupted by this.
		if (looper != null)
			looper.quit();
		looper = null;
		// Stopped observers deliver no more events, so no new observer-started scans begin after
		// this point.
		if (mfileobserver != null)
			mfileobserver.stopWatching();
		if (mfileobserver_sdcard != null)
			mfileobserver_sdcard.stopWatching();
		autoCamHandler = null;

		// Resets both status lines, because nothing queued by this instance is now counted as
		// waiting for auto upload.
		UtilityBackupAll.settext_Type("Photos", "Waiting for Upload...");
		UtilityBackupAll.settext_Type("Videos", "Waiting for Upload...");

		super.onDestroy();

		// Settings are stored in a preference file named per user, so each account keeps its own
		// auto upload switch.
		final SharedPreferences pref = getSharedPreferences(Utility
				.getPreferenceNameWithUsername(getApplicationContext()),
				MODE_PRIVATE);

		// The default is true here but false in handleMessage. With no stored value, the service
		// restarts itself but its handler then does nothing.
		Boolean autoCamAvailable = pref.getBoolean("Autocameraupload", true);
		// Re-starting from onDestroy keeps the watcher alive for as long as the user stays logged
		// in and the switch is on.
		if (!Utility.getLogout() && autoCamAvailable) {
			Intent intent = new Intent(getApplicationContext(),
					AutoCameraService.class);
			getApplicationContext().startService(intent);
		}

	}

	/**
	 * Replaces the camera-folder observers. Any existing observers are stopped first, so repeated
	 * start commands do not stack watchers. The primary folder is always watched. The secondary
	 * folder is watched only if it can be found, has a DCIM/Camera directory, and is not the same
	 * path as the primary one.
	 */
	@SuppressLint("InlinedApi")
	private void fileObserverForAutoCamera() {

		if (mfileobserver != null)
			mfileobserver.stopWatching();
		if (mfileobserver_sdcard != null)
			mfileobserver_sdcard.stopWatching();

		String mSDCardPath = Environment.getExternalStorageDirectory()
				.toString() + "/DCIM/Camera/";

		// The field keeps a reference to the observer so it stays registered after this method
		// returns.
		mfileobserver = new FileObserver(mSDCardPath) {

			// An empty finalize replaces the inherited one, so no cleanup of the watch runs when
			// this object is collected.
			protected void finalize() {
			};

			@Override
			public void onEvent(int event, final String file) {

				// On a delete event, upload rows for files that no longer exist are purged, so
				// deleted photos are not uploaded.
				if (event == android.os.FileObserver.DELETE) {
					Utility.deleteUploadEntriesThatAreDeleted(getApplicationContext());
				}
				// Only event code 8 starts a scan, and only for names other than ".probe". Because
				// of the && order, file is dereferenced only after the event matches. This scan
				// runs on the observer's own thread, unlike the secondary-card observer, which
				// starts a new thread.
				if (event == 8 && !file.equals(".probe")) {
					startOperations(event, file);
				}
			}
		};
		mfileobserver.startWatching();

		// Below KitKat the secondary card comes from Environment2, which throws when none exists.
		// From KitKat on it comes from the SECONDARY_STORAGE variable. Either way, an empty string
		// means there is no secondary card.
		String mSDCardSecondaryPath = "";
		try {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				mSDCardSecondaryPath = Environment2
						.getSecondaryExternalStorageDirectory()
						.getAbsolutePath();
			} else {
				mSDCardSecondaryPath = System.getenv("SECONDARY_STORAGE");
				// SECONDARY_STORAGE can list several mounts joined by ':'; only the first is used.
				// For example "/storage/sdcard1:/storage/usbdisk" gives "/storage/sdcard1".
				if (mSDCardSecondaryPath != null
						&& mSDCardSecondaryPath.contains(":"))
					mSDCardSecondaryPath = mSDCardSecondaryPath.substring(0,
							mSDCardSecondaryPath.indexOf(":"));
				// A null value, an empty value, or a path that does not exist all end up as "",
				// which skips the secondary observer.
				if (mSDCardSecondaryPath == null || mSDCardSecondaryPath.equals(""))
					mSDCardSecondaryPath = "";
				else if (!(new File(mSDCardSecondaryPath).exists()))
					mSDCardSecondaryPath = "";
			}
		} catch (NoSecondaryStorageException e) {
			// The path stays "", so only primary storage is watched.
			e.printStackTrace();
		}

		if (mSDCardSecondaryPath != null && !mSDCardSecondaryPath.equals("")) {
			String mSDCardSecondaryPath1 = mSDCardSecondaryPath
					+ "/DCIM/Camera/";
			if (new File(mSDCardSecondaryPath + "/DCIM/Camera/").exists()) {
				// Compared case-insensitively with the primary camera path, so the same folder is
				// never watched twice.
				if (!mSDCardPath.equalsIgnoreCase(mSDCardSecondaryPath1)) {

					mfileobserver_sdcard = new FileObserver(
							mSDCardSecondaryPath1) {

						protected void finalize() {
						};

						@Override
						public void onEvent(int event, final String file) {
							if (event == android.os.FileObserver.DELETE) {
								Utility.deleteUploadEntriesThatAreDeleted(getApplicationContext());
							}
							if (event == 8 && !file.equals(".probe")) {
								// Each matching event gets its own thread so the observer thread
								// stays free. The synchronized fetch methods still run the scans
								// one after another.
								Thread t = new Thread(new Runnable() {

									@Override
									public void run() {
										startOperations(event, file);
									}
								});
								t.start();

							}
						}
					};
					mfileobserver_sdcard.startWatching();
				}
			}
		}
	}

	/**
	 * Entry point for file events. If the auto camera preference (default true) is on, it raises
	 * the three auto camera flags and runs a full scan. New accounts use fetchData2, which
	 * compares by file size; existing ones use fetchData1, which compares by thumbnail MD5. The
	 * event's file name is handed on as singlefile_Path.
	 */
	private void startOperations(int event, String file) {

		SharedPreferences pref = getSharedPreferences(
				Utility.getPreferenceNameWithUsername(getApplicationContext()),
				MODE_PRIVATE);
		Boolean autoCamAvailable = pref.getBoolean("Autocameraupload", true);
		if (autoCamAvailable) {

			// The fetch loops check these flags before queuing each file. Raising them here lets a
			// new scan run even if an earlier one was stopped by clearing them.
			UtilityBackupAll.setAutoCameraStatus(true);
			UtilityBackupAll.setAutoCameraPhotosStatus(true);
			UtilityBackupAll.setAutoCameraVideosStatus(true);

			if (Utility.isAccountCreatedNewely(getApplicationContext())) {
				fetchData2(file);
			} else {
				fetchData1(file);
			}
		}
	}

	/**
	 * Handler bound to the service's background looper. It handles start commands in the order
	 * they arrive.
	 */
	private final class AutoCamHandler extends Handler {
		public AutoCamHandler(Looper looper) {
			super(looper);
		}

		/**
		 * Does nothing if the user is logged out or the auto camera preference is off (default
		 * false). Otherwise it always re-registers the observers, and when "startfetchdata" is
		 * true it refreshes the server checksum cache and then runs the matching full scan.
		 */
		@Override
		public void handleMessage(Message msg) {

			final SharedPreferences pref = getSharedPreferences(
					Utility.getPreferenceNameWithUsername(getApplicationContext()),
					MODE_PRIVATE);

			Boolean autoCamAvailable = pref
					.getBoolean("Autocameraupload", false);

			if (!Utility.getLogout() && autoCamAvailable) {

				fileObserverForAutoCamera();

				Bundle data = msg.getData();
				boolean startFetchOperation = data
						.getBoolean("startfetchdata");
				if (startFetchOperation) {

					UtilityBackupAll.setAutoCameraStatus(true);
					UtilityBackupAll.setAutoCameraPhotosStatus(true);
					UtilityBackupAll.setAutoCameraVideosStatus(true);

					// The video plan is read before the status text is set, so the Videos line
					// changes only when video upload is enabled.
					final SharedPreferences prefer = getSharedPreferences(
							Utility.getPreferenceNameWithUsername(getApplicationContext()),
							MODE_PRIVATE);
					plan = prefer.getString("UploadVideo", "");

					UtilityBackupAll.settext_Type("Photos",
							"Waiting for Auto Upload...");
					if (plan.contains("enable"))
						UtilityBackupAll.settext_Type("Videos",
								"Waiting for Auto Upload...");
					Utility.sendbroadcastForUpdate(getApplicationContext());

					// New accounts rebuild the cache from a "*.*" search under "/<device id>" and
					// then scan by file size. Other accounts sync the MD5 tree of "/<device id>/"
					// and then scan by MD5. Each cache refresh finishes before its scan starts,
					// because both run on this thread.
					if (Utility.isAccountCreatedNewely(getApplicationContext())) {
						String devicePath = "/"
								+ Utility.getdeviceModel_deviceId(getApplicationContext());
						getSearchResultFromServer(getApplicationContext(),
								devicePath, "*.*");
						fetchData2(null);
					} else {
						getMd5tree1("/"
								+ Utility
										.getdeviceModel_deviceId(getApplicationContext())
								+ "/", getApplicationContext());

						fetchData1(null);
					}
				}
			}
		}
	}

	/**
	 * Single-cursor scan over photos and videos together. Images are compared by thumbnail MD5,
	 * against both the exact path and the checksums listed for the same folder. Unmatched files
	 * are queued with addtoUploadDbSelectiveBackup. After the loop,
	 * updateUploaddbForSelectiveBackup or addToPrefForAutoCamera is called for each category. It
	 * is synchronized on the service, like the other scan and insert methods.
	 */
	private synchronized void fetchData() {

		// Returns before touching any state when logged out or offline, so the counters and
		// fetchInProgress keep their previous values.
		if (!Utility.isLogin(getApplicationContext()))
			return;
		if (!Utility.isOnline(getApplicationContext()))
			return;

		UtilityBackupAll.settext_Type("Photos", "Waiting for Auto Upload...");
		UtilityBackupAll.settext_Type("Videos", "Waiting for Auto Upload...");

		Utility.sendbroadcastForUpdate(getApplicationContext());

		final SharedPreferences pref = getSharedPreferences(
				Utility.getPreferenceNameWithUsername(getApplicationContext()),
				MODE_PRIVATE);
		plan = pref.getString("UploadVideo", "");

		fetchInProgress = true;
		String path = "";

		// Purging rows for deleted files before the scan keeps them from counting as pending.
		Utility.deleteUploadEntriesThatAreDeleted(getApplicationContext());

		// Both tables are looked up by the file's full path, and the value found is handed to
		// GetMd5FromThumbnail.getMD5 as its third argument.
		Hashtable<String, String> photos = UtilityBackupAll
				.getCursorForPhotos_id(getApplicationContext());

		Hashtable<String, String> video = UtilityBackupAll
				.getCursorForVideos_id(getApplicationContext());

		Cursor cursor = null;
		cursor = UtilityBackupAll.getImageVideoList(getApplicationContext());

		photoCount = 0;
		videoCount = 0;

		HashMapEntitiy hashmap = new HashMapEntitiy();

		Cursor cmd5 = null;
		// Builds two lookups from the local checksum table, with lower-cased keys: full path to
		// checksum, and folder to the list of checksums in it. For example, rows for a.jpg "abc"
		// and b.jpg "def" in folder "/x/photos/camera" give that folder the list [abc, def].
		cmd5 = Utility.get_filepath_checksumMD5table(getApplicationContext());
		if (cmd5 != null && cmd5.getCount() > 0) {
			hashmap.clearmd5CheckBackupALL();
			hashmap.clearMd5ChecklistForCommonPath();
			cmd5.moveToFirst();
			do {
				String md5_filepath = cmd5.getString(cmd5
						.getColumnIndex("md5filepath"));
				md5_filepath = md5_filepath.toLowerCase();
				String md5_commonpath = cmd5.getString(cmd5
						.getColumnIndex("md5filecommonpath"));
				md5_commonpath = md5_commonpath.toLowerCase();
				String md5_filechecksum = cmd5.getString(cmd5
						.getColumnIndex("md5filechecksum"));
				hashmap.addtomd5CheckBackupALL(md5_filechecksum, md5_filepath);
				// The existing list is extended in place and stored again. A new folder gets a
				// one-element list.
				if (hashmap.conatainsCommonpath(md5_commonpath)) {
					ArrayList<String> checkList = hashmap
							.getMd5ChecklistForCommonPath(md5_commonpath);
					checkList.add(md5_filechecksum);
					hashmap.addToMd5ChecklistForCommonPath(md5_commonpath,
							checkList);
				} else {
					ArrayList<String> checkList = new ArrayList<String>();
					checkList.add(md5_filechecksum);
					hashmap.addToMd5ChecklistForCommonPath(md5_commonpath,
							checkList);
				}
			} while (cmd5.moveToNext());
			if (cmd5 != null)
				cmd5.close();
		}

		if (cursor != null && cursor.getCount() > 0) {

			if (cursor.moveToFirst()) {
				do {

					String imagePath = cursor.getString(cursor
							.getColumnIndex(MediaStore.Files.FileColumns.DATA));
					String bucketName = cursor
							.getString(cursor
									.getColumnIndex(MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME));
					String dateTaken = cursor.getString(cursor
							.getColumnIndex(MediaStore.Files.FileColumns.DATE_TAKEN));
					String md5checksum = "";

					// The name is the text after the last '/'. A path with no slash gives the
					// whole string, because lastIndexOf returns -1.
					String name = imagePath.substring(imagePath
							.lastIndexOf("/") + 1);
					String mimeType = Utility.getMimeTypeFromExtension(name);
					// The extension's MIME type decides the category. A non-image counts as a
					// video only when the plan contains "enable".
					if (mimeType.indexOf("image") != -1) {
						path = Utility
								.getPathWithBucketName(getApplicationContext(),
										"Photos/");

						// Joins the remote category folder and the bucket without a double slash.
						// "/A/Photos" and "/A/Photos/" both give "/A/Photos/Camera" for bucket
						// "Camera".
						if (path.endsWith("/"))
							path = path + bucketName;
						else
							path = path + "/" + bucketName;
						// If getMD5 throws, the checksum stays "" and the file still goes through
						// the checks below.
						try {
							md5checksum = GetMd5FromThumbnail.getMD5(
									getApplicationContext(), imagePath,
									photos.get(imagePath),
									Utility.getMimeTypeFromExtension(imagePath));
						} catch (Exception ex) {
							ex.printStackTrace();
						}

						photoCount++;
					} else if (plan.contains("enable")) {
						path = Utility
								.getPathWithBucketName(getApplicationContext(),
										"Videos/");

						if (path.endsWith("/"))
							path = path + bucketName;
						else
							path = path + "/" + bucketName;
						videoCount++;
						try {
							md5checksum = GetMd5FromThumbnail.getMD5(
									getApplicationContext(), imagePath,
									video.get(imagePath),
									Utility.getMimeTypeFromExtension(imagePath));
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
					String lowerName = name.toLowerCase();
					String lowerPath = path.toLowerCase();
					// Skips a file whose lower-cased remote path is already cached with the same
					// checksum, compared without regard to case.
					if (hashmap.conatainsPath(lowerPath + "/" + lowerName)
							&& hashmap.getmd5PathChecksum(lowerPath + "/" + lowerName)
									.equalsIgnoreCase(md5checksum)) {
						continue;
					}
					ArrayList<String> md5CheckList = null;
					// Also skips a file whose checksum is already listed for its folder, even
					// under another name.
					md5CheckList = hashmap.getMd5ChecklistForCommonPath(lowerPath);
					if (md5CheckList == null)
						md5CheckList = new ArrayList<String>();
					if (md5CheckList != null
							&& !md5CheckList.contains(md5checksum)) {

						Boolean autoCamavl = pref.getBoolean(
								"Autocameraupload", true);
						// Clearing the auto camera flag stops the scan at the next file to be
						// queued, and both status lines go back to "Waiting for Upload...".
						if (!UtilityBackupAll.getAutoCameraStatus()) {
							UtilityBackupAll.settext_Type("Photos",
									"Waiting for Upload...");
							UtilityBackupAll.settext_Type("Videos",
									"Waiting for Upload...");
							break;
						}
						final SharedPreferences prefe = getSharedPreferences(
								"IBackupPrefFile", MODE_PRIVATE);
						String currentBackupIs = prefe.getString(
								"currentbackup", "");

						// Images are queued when Photos is the current backup, or when Photos is
						// not in the preference set. If Photos is in the set but is not current,
						// they are queued only while getPhotosidList is non-empty. Videos follow
						// the same pattern with the Videos set and getVideosidList.
						if (mimeType.indexOf("image") != -1) {
							if (currentBackupIs.equalsIgnoreCase("Photos"))
								addtoUploadDbSelectiveBackup(path, imagePath,
										dateTaken, md5checksum);
							else if (UtilityBackupAll.isExistsInPrefSet(
									getApplicationContext(), "Photos")) {
								if (UtilityBackupAll.getPhotosidList().size() != 0)
									addtoUploadDbSelectiveBackup(path,
											imagePath, dateTaken, md5checksum);
							} else
								addtoUploadDbSelectiveBackup(path, imagePath,
										dateTaken, md5checksum);
						} else {
							if (plan.contains("enable")) {

								if (currentBackupIs.equalsIgnoreCase("Videos"))
									addtoUploadDbSelectiveBackup(path,
											imagePath, dateTaken, md5checksum);
								else if (UtilityBackupAll.isExistsInPrefSet(
										getApplicationContext(), "Videos")) {
									if (UtilityBackupAll.getVideosidList()
											.size() != 0)
										addtoUploadDbSelectiveBackup(path,
												imagePath, dateTaken,
												md5checksum);
								} else
									addtoUploadDbSelectiveBackup(path,
											imagePath, dateTaken, md5checksum);
							}
						}

					}
				} while (cursor.moveToNext());
			}

			if (cursor != null)
				cursor.close();

			hashmap.clearmd5CheckBackupALL();
			hashmap.clearMd5ChecklistForCommonPath();
		}

		// The summary runs only if the scan was not stopped. If the category is current and
		// already in the set, its queued rows are updated in the database. Otherwise its pending
		// count is handed to addToPrefForAutoCamera.
		if (UtilityBackupAll.getAutoCameraStatus()) {
			final SharedPreferences prefe = getSharedPreferences(
					"IBackupPrefFile", MODE_PRIVATE);
			String currentBackupIs = prefe.getString("currentbackup", "");
			if (currentBackupIs.equalsIgnoreCase("Photos")
					&& UtilityBackupAll.isExistsInPrefSet(
							getApplicationContext(), "Photos"))
				UtilityBackupAll.updateUploaddbForSelectiveBackup(
						getApplicationContext(), "3", "0");
			else {
				int photocount = UtilityBackupAll.getUploadCount(
						getApplicationContext(), "0", "3");
				addToPrefForAutoCamera("Photos", photocount);
			}
			if (plan.contains("enable")) {
				if (currentBackupIs.equalsIgnoreCase("Videos")
						&& UtilityBackupAll.isExistsInPrefSet(
								getApplicationContext(), "Videos"))
					UtilityBackupAll.updateUploaddbForSelectiveBackup(
							getApplicationContext(), "3", "1");
				else {
					int videocount = UtilityBackupAll.getUploadCount(
							getApplicationContext(), "1", "3");
					addToPrefForAutoCamera("Videos", videocount);
				}
			}
		}

	}

	/**
	 * Photo-then-video scan for existing accounts. It caches both path and folder checksums, uses
	 * thumbnail MD5 for photos (and for videos unless the account is new), and queues unmatched
	 * files. The first queued file of a category can start that category's backup. At the end it
	 * adds leftover pending counts or sets the "No ..." or "up-to-date" status. It sleeps 300 ms
	 * before starting.
	 */
	private synchronized void fetchData1(final String singlefile_Path) {
		try {
			Thread.sleep(300);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		// Offline means no scan, and fetchInProgress stays unchanged.
		if (!Utility.isOnline(getApplicationContext()))
			return;

		final SharedPreferences pref = getSharedPreferences(
				Utility.getPreferenceNameWithUsername(getApplicationContext()),
				MODE_PRIVATE);
		plan = pref.getString("UploadVideo", "");

		// The "Waiting for Auto Upload..." text is shown only when the preference is explicitly
		// on, since the default here is false.
		Boolean autoCamAvailable = pref
				.getBoolean("Autocameraupload", false);
		if (autoCamAvailable) {
			UtilityBackupAll.settext_Type("Photos", "Waiting for Auto Upload...");
			if (plan.contains("enable"))
				UtilityBackupAll.settext_Type("Videos",
						"Waiting for Auto Upload...");
			Utility.sendbroadcastForUpdate(getApplicationContext());
		}

		// A fresh lookup object per call means the cache is rebuilt from the database on every
		// scan, so rows changed by getMd5tree1 are seen.
		HashMapEntitiy hashmap = new HashMapEntitiy();
		fetchInProgress = true;
		String path = "";

		Utility.deleteUploadEntriesThatAreDeleted(getApplicationContext());

		Hashtable<String, String> photos = UtilityBackupAll
				.getCursorForPhotos_id(getApplicationContext());

		Hashtable<String, String> video = UtilityBackupAll
				.getCursorForVideos_id(getApplicationContext());

		Cursor cursorForPhotos = null;
		cursorForPhotos = UtilityBackupAll
				.getCursorForPhotos(getApplicationContext());

		Cursor cursorForVideos = null;
		cursorForVideos = UtilityBackupAll
				.getCursorForVideos(getApplicationContext());

		photoCount = 0;
		videoCount = 0;

		Cursor cmd5 = null;
		cmd5 = Utility.get_filepath_checksumMD5table(getApplicationContext());

		if (cmd5 != null && cmd5.getCount() > 0) {
			hashmap.clearmd5CheckBackupALL();
			hashmap.clearMd5ChecklistForCommonPath();
			cmd5.moveToFirst();
			do {
				String md5_filepath = cmd5.getString(cmd5
						.getColumnIndex("md5filepath"));
				md5_filepath = md5_filepath.toLowerCase();
				String md5_commonpath = cmd5.getString(cmd5
						.getColumnIndex("md5filecommonpath"));
				md5_commonpath = md5_commonpath.toLowerCase();
				String md5_filechecksum = cmd5.getString(cmd5
						.getColumnIndex("md5filechecksum"));
				hashmap.addtomd5CheckBackupALL(md5_filechecksum, md5_filepath);
				if (hashmap.conatainsCommonpath(md5_commonpath)) {
					ArrayList<String> checkList = hashmap
							.getMd5ChecklistForCommonPath(md5_commonpath);
					checkList.add(md5_filechecksum);
					hashmap.addToMd5ChecklistForCommonPath(md5_commonpath,
							checkList);
				} else {
					ArrayList<String> checkList = new ArrayList<String>();
					checkList.add(md5_filechecksum);
					hashmap.addToMd5ChecklistForCommonPath(md5_commonpath,
							checkList);
				}
			} while (cmd5.moveToNext());
		}
		if (cmd5 != null)
			cmd5.close();

		// These are declared outside both loops and are overwritten on each row, so the video loop
		// does not see photo values, except on a row that throws before reassigning them.
		String imagePath = "";
		String bucketName = "";
		String dateTaken = "";
		String md5checksum = "";
		String name = "";


		if ((cursorForPhotos != null && cursorForPhotos.getCount() > 0)) {

			cursorForPhotos.moveToFirst();
			// Stays true until the first queued photo finds Photos missing from the preference
			// set. That photo then starts the Photos backup through addToPrefForAutoCamera_new
			// with isFirstImage true.
			Boolean isFirstRun = true;

			// Each row is wrapped in try/catch, so one failing row is logged and the loop
			// continues. In a do-while loop, continue jumps to the moveToNext() condition, so
			// skipped rows still advance the cursor.
			do {
				try {
					imagePath = cursorForPhotos.getString(cursorForPhotos
							.getColumnIndex(MediaStore.Files.FileColumns.DATA));
					bucketName = cursorForPhotos.getString(cursorForPhotos
							.getColumnIndex(MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME));
					dateTaken = cursorForPhotos.getString(cursorForPhotos
							.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN));
					md5checksum = "";

					name = imagePath.substring(imagePath.lastIndexOf("/") + 1);
					path = Utility.getPathWithBucketName(
							getApplicationContext(), "Photos/");

					if (path.endsWith("/"))
						path = path + bucketName;
					else
						path = path + "/" + bucketName;

					try {
						md5checksum = GetMd5FromThumbnail.getMD5(
								getApplicationContext(), imagePath,
								photos.get(imagePath),
								Utility.getMimeTypeFromExtension(imagePath));
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					// Counted before the already-cached check, so photoCount is the number of
					// photo rows visited, not the number queued.
					photoCount++;
					String lowerName = name.toLowerCase();
					String lowerPath = path.toLowerCase();

					if (hashmap.conatainsPath(lowerPath + "/" + lowerName)
							&& hashmap.getmd5PathChecksum(lowerPath + "/" + lowerName)
									.equalsIgnoreCase(md5checksum)) {
						continue;
					}
					ArrayList<String> md5CheckList = null;
					// For a new account the folder list is not used; only the exact path and
					// checksum check above filters photos.
					if (!Utility.isAccountCreatedNewely(getApplicationContext())) {
						md5CheckList = hashmap.getMd5ChecklistForCommonPath(lowerPath);
					}
					if (md5CheckList == null)
						md5CheckList = new ArrayList<String>();
					if (md5CheckList != null
							&& !md5CheckList.contains(md5checksum)) {

						// The preference is re-read for each candidate, so turning auto upload off
						// stops the scan at the next file to be queued and resets both status
						// lines.
						Boolean autoCamavl = pref.getBoolean(
								"Autocameraupload", true);
						if (!autoCamavl) {
							UtilityBackupAll.settext_Type("Photos",
									"Waiting for Upload...");
							UtilityBackupAll.settext_Type("Videos",
									"Waiting for Upload...");
							break;
						}
						// Stops when either the overall flag or the Photos flag has been cleared.
						// The flags are checked per file, so a stop takes effect quickly.
						if (!UtilityBackupAll.getAutoCameraStatus()
								|| !UtilityBackupAll
										.getAutoCameraPhotosStatus()) {
							UtilityBackupAll.settext_Type("Photos",
									"Waiting for Upload...");
							break;
						}
						final SharedPreferences prefe = getSharedPreferences(
								"IBackupPrefFile", MODE_PRIVATE);
						String currentBackupIs = prefe.getString(
								"currentbackup", "");

						// If some other category is the current backup, the photo is queued
						// through addtoUploadDbSelectiveBackup2 with type "3" instead of through
						// addtoUploadDbSelectiveBackup1.
						if (currentBackupIs.equalsIgnoreCase("Contacts")
								|| currentBackupIs.equalsIgnoreCase("Calendar")
								|| currentBackupIs.equalsIgnoreCase("Sms")
								|| currentBackupIs.equalsIgnoreCase("CallLogs")
								|| currentBackupIs.equalsIgnoreCase("Videos")
								|| currentBackupIs.equalsIgnoreCase("Music")
								|| currentBackupIs.equalsIgnoreCase("Apps")
								|| currentBackupIs.equalsIgnoreCase("OtherFiles")) {
							// A row with the same remote folder and checksum under type "0" blocks
							// a duplicate insert, even before the per-name check inside the insert
							// method.
							Boolean checkInDb = Utility
									.CheckUploadFileExists_uploadPathChecksumCheck(
											getApplicationContext(), path,
											md5checksum, "0");
							if (!checkInDb) {
								addtoUploadDbSelectiveBackup2(path, imagePath,
										dateTaken, md5checksum, "3");
							}
						} else {
							Boolean checkInDb = Utility
									.CheckUploadFileExists_uploadPathChecksumCheck(
											getApplicationContext(), path,
											md5checksum, "0");
							if (!checkInDb) {
								addtoUploadDbSelectiveBackup1(path, imagePath,
										dateTaken, md5checksum);
							}
							// Photos not yet in the preference set: the rows are counted with
							// getUploadCount("0", "0") and Photos is registered and made current.
							// If Photos is already in the set, isFirstRun stays true and this
							// check repeats for later photos.
							if (isFirstRun) {
								if (!UtilityBackupAll.isExistsInPrefSet(
										getApplicationContext(), "Photos")) {
									isFirstRun = false;
									int photocount = UtilityBackupAll
											.getUploadCount(
													getApplicationContext(),
													"0", "0");
									addToPrefForAutoCamera_new("Photos",
											photocount, true);
								}
							}
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} while (cursorForPhotos.moveToNext());
		}

		// Videos are scanned only when the plan contains "enable"; otherwise no video rows are
		// visited and videoCount stays 0.
		if ((cursorForVideos != null && cursorForVideos.getCount() > 0)
				&& plan.contains("enable")) {

			cursorForVideos.moveToFirst();
			Boolean isFirstRun = true;

			do {
				try {
					imagePath = cursorForVideos.getString(cursorForVideos
							.getColumnIndex(MediaStore.Files.FileColumns.DATA));
					if (singlefile_Path != null) {
						if (imagePath.equalsIgnoreCase(singlefile_Path)) {

						}
					}
					bucketName = cursorForVideos.getString(cursorForVideos
							.getColumnIndex(MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME));
					dateTaken = cursorForVideos.getString(cursorForVideos
							.getColumnIndex(MediaStore.Video.VideoColumns.DATE_TAKEN));
					name = imagePath
							.substring(imagePath.lastIndexOf("/") + 1);
					path = Utility.getPathWithBucketName(
							getApplicationContext(), "Videos/");

					// Counted before the cache check, like photoCount.
					videoCount++;
					if (path.endsWith("/"))
						path = path + bucketName;
					else
						path = path + "/" + bucketName;

					// New accounts compare videos by their file size, the same value fetchData2
					// uses. Others use the thumbnail MD5, falling back to "" when that fails.
					if (Utility.isAccountCreatedNewely(getApplicationContext())) {
						md5checksum = Utility.getFileSize(imagePath);
					} else {
						try {
							md5checksum = GetMd5FromThumbnail.getMD5(
									getApplicationContext(), imagePath,
									video.get(imagePath),
									Utility.getMimeTypeFromExtension(imagePath));
						} catch (Exception ex) {
							ex.printStackTrace();
							md5checksum = "";
						}
					}

					String lowerName = name.toLowerCase();
					String lowerPath = path.toLowerCase();
					if (hashmap.conatainsPath(lowerPath + "/" + lowerName)
							&& hashmap.getmd5PathChecksum(lowerPath + "/" + lowerName)
									.equalsIgnoreCase(md5checksum)) {
						continue;
					}
					ArrayList<String> md5CheckList = null;
					if (!Utility.isAccountCreatedNewely(getApplicationContext())) {
						md5CheckList = hashmap.getMd5ChecklistForCommonPath(lowerPath);
					}
					if (md5CheckList == null)
						md5CheckList = new ArrayList<String>();

					if (md5CheckList != null
							&& !md5CheckList.contains(md5checksum)) {

						Boolean autoCamavl = pref.getBoolean(
								"Autocameraupload", true);
						if (!autoCamavl) {
							UtilityBackupAll.settext_Type("Videos",
									"Waiting for Upload...");
							break;
						}
						if (!UtilityBackupAll.getAutoCameraStatus()
								|| !UtilityBackupAll
										.getAutoCameraVideosStatus()) {
							UtilityBackupAll.settext_Type("Videos",
									"Waiting for Upload...");
							break;
						}
						final SharedPreferences prefe = getSharedPreferences(
								"IBackupPrefFile", MODE_PRIVATE);
						String currentBackupIs = prefe.getString(
								"currentbackup", "");

						Boolean checkInDb = Utility
								.CheckUploadFileExists_uploadPathChecksumCheck(
										getApplicationContext(), path,
										md5checksum, "0");
						if (!checkInDb) {

							// While the Photos flag is still raised, the first-run insert goes
							// through addtoUploadDbSelectiveBackup1, which picks the type from the
							// MIME type. Otherwise the video is queued through
							// addtoUploadDbSelectiveBackup2 with type "0".
							if (UtilityBackupAll.getAutoCameraPhotosStatus()
									&& isFirstRun) {
									addtoUploadDbSelectiveBackup1(path, imagePath,
											dateTaken, md5checksum);
							} else {
								addtoUploadDbSelectiveBackup2(path, imagePath,
										dateTaken, md5checksum, "0");
							}
						}
						// Once the Photos flag is cleared, the first video updates the queued rows
						// with updateUploaddbForSelectiveBackup("3", "1"). If Videos is not yet in
						// the preference set, it also counts the rows with getUploadCount("1",
						// "0") and starts Videos as the current backup.
						if (isFirstRun) {
							if (!UtilityBackupAll.getAutoCameraPhotosStatus()) {
								isFirstRun = false;
									UtilityBackupAll.updateUploaddbForSelectiveBackup(
											getApplicationContext(), "3", "1");
								if (!UtilityBackupAll.isExistsInPrefSet(
										getApplicationContext(), "Videos")) {
									int videocount = UtilityBackupAll
											.getUploadCount(
													getApplicationContext(),
													"1", "0");
									addToPrefForAutoCamera_new("Videos",
											videocount, true);
								}
							}
						}
					}

				} catch (Exception ex) {
					// A failing video row is skipped without logging, and continue still advances
					// the cursor.
					continue;
				}
			} while (cursorForVideos.moveToNext());
		}
		hashmap.clearmd5CheckBackupALL();
		hashmap.clearMd5ChecklistForCommonPath();
		// The summary is skipped when the scan was stopped through the auto camera flag, so the
		// "Waiting for Upload..." text set by the loop stays.
		if (UtilityBackupAll.getAutoCameraStatus()) {
			final SharedPreferences prefe = getSharedPreferences(
					"IBackupPrefFile", MODE_PRIVATE);
			String currentBackupIs = prefe.getString("currentbackup", "");

			// When Photos is still active and not yet registered, a positive pending count
			// registers it without making it current. A zero count sets "No Photo(s)" if no photo
			// rows were seen, otherwise "up-to-date".
			if (UtilityBackupAll.getAutoCameraPhotosStatus()) {
				if (!UtilityBackupAll.isExistsInPrefSet(getApplicationContext(),
						"Photos")) {
					int photocount = UtilityBackupAll.getUploadCount(
							getApplicationContext(), "0", "3");
					if (photocount > 0) {
						addToPrefForAutoCamera_new("Photos", photocount, false);
					} else {
						if (photoCount == 0) {
							UtilityBackupAll.settext_Type("Photos",
									"No Photo(s)");
						} else {
							UtilityBackupAll.settext_Type("Photos",
									" Photo(s) are up-to-date");
						}
					}
					Utility.sendbroadcastForUpdate(getApplicationContext());
				}
			}

			// The video summary mirrors the photo one. The difference is that Videos being current
			// and registered only updates its queued rows, and the text changes only while the
			// Videos flag is raised and Videos is not registered.
			if (plan.contains("enable")) {
				if (currentBackupIs.equalsIgnoreCase("Videos")
						&& UtilityBackupAll.isExistsInPrefSet(
								getApplicationContext(), "Videos"))
					UtilityBackupAll.updateUploaddbForSelectiveBackup(
							getApplicationContext(), "3", "1");
				else {
					int videocount = UtilityBackupAll.getUploadCount(
							getApplicationContext(), "1", "3");
					if (UtilityBackupAll.getAutoCameraVideosStatus()
							&& !UtilityBackupAll.isExistsInPrefSet(
									getApplicationContext(), "Videos")) {
						if (videocount > 0) {
							addToPrefForAutoCamera_new("Videos", videocount,
									false);
						} else {
							if (videoCount == 0) {
								UtilityBackupAll.settext_Type("Videos",
										"No Video(s)");
							} else {
								UtilityBackupAll.settext_Type("Videos",
										" Video(s) are up-to-date");
							}
						}
					}
				}
			}
		}

		if (cursorForPhotos != null && cursorForPhotos.getCount() == 0) {
			if (cursorForVideos != null && cursorForVideos.getCount() == 0) {
			}
		}
		// Both cursors are closed here on every path that gets past the online check.
		if (cursorForPhotos != null)
			cursorForPhotos.close();
		if (cursorForVideos != null)
			cursorForVideos.close();
		fetchInProgress = false;
	}

	/**
	 * Scan for newly created accounts. Both photos and videos are compared only by exact path and
	 * file size, against a cache built from server search results. Before queuing, it checks the
	 * same preference switch and auto camera flags as fetchData1. Photos are routed away from
	 * addtoUploadDbSelectiveBackup1 only when Videos, Music, Apps or OtherFiles is the current
	 * backup. The tail summary is the same as fetchData1.
	 */
	private synchronized void fetchData2(String singlefile_Path) {
		try {
			Thread.sleep(300);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		if (!Utility.isOnline(getApplicationContext()))
			return;

		final SharedPreferences pref = getSharedPreferences(
				Utility.getPreferenceNameWithUsername(getApplicationContext()),
				MODE_PRIVATE);
		plan = pref.getString("UploadVideo", "");

		Boolean autoCamAvailable = pref
				.getBoolean("Autocameraupload", false);
		if (autoCamAvailable) {
			UtilityBackupAll.settext_Type("Photos", "Waiting for Auto Upload...");
			if (plan.contains("enable"))
				UtilityBackupAll.settext_Type("Videos",
						"Waiting for Auto Upload...");
			Utility.sendbroadcastForUpdate(getApplicationContext());
		}

		HashMapEntitiy hashmap = new HashMapEntitiy();
		fetchInProgress = true;
		String path = "";

		Utility.deleteUploadEntriesThatAreDeleted(getApplicationContext());

		Cursor cursorForPhotos = null;
		cursorForPhotos = UtilityBackupAll
				.getCursorForPhotos(getApplicationContext());

		Cursor cursorForVideos = null;
		cursorForVideos = UtilityBackupAll
				.getCursorForVideos(getApplicationContext());

		photoCount = 0;
		videoCount = 0;

		Cursor cmd5 = null;
		cmd5 = Utility.get_filepath_checksumMD5table(getApplicationContext());

		// Only the path-to-checksum lookup is filled, because this scan never checks folder
		// checksum lists.
		if (cmd5 != null && cmd5.getCount() > 0) {
			hashmap.clearmd5CheckBackupALL();
			hashmap.clearMd5ChecklistForCommonPath();
			cmd5.moveToFirst();
			do {
				String md5_filepath = cmd5.getString(cmd5
						.getColumnIndex("md5filepath"));
				md5_filepath = md5_filepath.toLowerCase();
				String md5_filechecksum = cmd5.getString(cmd5
						.getColumnIndex("md5filechecksum"));
				hashmap.addtomd5CheckBackupALL(md5_filechecksum, md5_filepath);
			} while (cmd5.moveToNext());
		}
		if (cmd5 != null)
			cmd5.close();

		String imagePath = "";
		String bucketName = "";
		String dateTaken = "";
		String md5checksum = "";
		String name = "";

		if (cursorForPhotos != null && cursorForPhotos.getCount() > 0) {


			cursorForPhotos.moveToFirst();
			Boolean isFirstRun = true;
			do {

				try {
					imagePath = cursorForPhotos.getString(cursorForPhotos
							.getColumnIndex(MediaStore.Files.FileColumns.DATA));

					bucketName = cursorForPhotos.getString(cursorForPhotos
							.getColumnIndex(MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME));
					dateTaken = cursorForPhotos.getString(cursorForPhotos
							.getColumnIndex(MediaStore.Files.FileColumns.DATE_TAKEN));

					name = imagePath.substring(imagePath.lastIndexOf("/") + 1);

					path = Utility.getPathWithBucketName(
							getApplicationContext(), "Photos/");

					if (path.endsWith("/"))
						path = path + bucketName;
					else
						path = path + "/" + bucketName;

					// The file size string stands in as the comparison value, so an unchanged path
					// with an unchanged size counts as already backed up.
					md5checksum = Utility.getFileSize(imagePath);

					photoCount++;

					String lowerName = name.toLowerCase();
					String lowerPath = path.toLowerCase();

					if (hashmap.conatainsPath(lowerPath + "/" + lowerName)
							&& hashmap.getmd5PathChecksum(lowerPath + "/" + lowerName)
									.equalsIgnoreCase(md5checksum)) {
						continue;
					}


					// Without a folder-list check, every file not matched by path and size reaches
					// these switch and flag checks.
					Boolean autoCamavl = pref.getBoolean(
							"Autocameraupload", true);
					if (!autoCamavl) {
						UtilityBackupAll.settext_Type("Photos",
								"Waiting for Upload...");
						UtilityBackupAll.settext_Type("Videos",
								"Waiting for Upload...");
						break;
					}
					if (!UtilityBackupAll.getAutoCameraStatus()
							|| !UtilityBackupAll.getAutoCameraPhotosStatus()) {
						UtilityBackupAll.settext_Type("Photos",
								"Waiting for Upload...");
						break;
					}
					final SharedPreferences prefe = getSharedPreferences(
							"IBackupPrefFile", MODE_PRIVATE);
					String currentBackupIs = prefe.getString(
							"currentbackup", "");

					// Only these four categories push a new photo to type "3". Contacts, Calendar,
					// Sms and CallLogs use the normal path here, unlike in fetchData1.
					if (currentBackupIs.equalsIgnoreCase("Videos")
							|| currentBackupIs.equalsIgnoreCase("Music")
							|| currentBackupIs.equalsIgnoreCase("Apps")
							|| currentBackupIs.equalsIgnoreCase("OtherFiles")) {
						Boolean checkInDb = Utility
								.CheckUploadFileExists_uploadPathChecksumCheck(
										getApplicationContext(), path,
										md5checksum, "0");
						if (!checkInDb) {
							addtoUploadDbSelectiveBackup2(path, imagePath,
									dateTaken, md5checksum, "3");
						}
					} else {
						Boolean checkInDb = Utility
								.CheckUploadFileExists_uploadPathChecksumCheck(
										getApplicationContext(), path,
										md5checksum, "0");
						if (!checkInDb) {
							addtoUploadDbSelectiveBackup1(path, imagePath,
									dateTaken, md5checksum);
						}
						// First-run handling works as in fetchData1: the first photo that finds
						// Photos unregistered registers it and makes it the current backup.
						if (isFirstRun) {
							if (!UtilityBackupAll.isExistsInPrefSet(
									getApplicationContext(), "Photos")) {
								isFirstRun = false;
								int photocount = UtilityBackupAll
										.getUploadCount(
												getApplicationContext(), "0",
												"0");
								addToPrefForAutoCamera_new("Photos", photocount,
										true);
							}
						}
					}

				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} while (cursorForPhotos.moveToNext());
		}

		if ((cursorForVideos != null && cursorForVideos.getCount() > 0)
				&& plan.contains("enable")) {


			cursorForVideos.moveToFirst();
			Boolean isFirstRun = true;
			do {
				try {
					imagePath = cursorForVideos.getString(cursorForVideos
							.getColumnIndex(MediaStore.Files.FileColumns.DATA));

					if (singlefile_Path != null) {
						if (imagePath.equalsIgnoreCase(singlefile_Path)) {

						}
					}
					bucketName = cursorForVideos.getString(cursorForVideos
							.getColumnIndex(MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME));
					dateTaken = cursorForVideos.getString(cursorForVideos
							.getColumnIndex(MediaStore.Video.VideoColumns.DATE_TAKEN));
					name = imagePath
							.substring(imagePath.lastIndexOf("/") + 1);
					path = Utility.getPathWithBucketName(
							getApplicationContext(), "Videos/");
					videoCount++;
					if (path.endsWith("/"))
						path = path + bucketName;
					else
						path = path + "/" + bucketName;

					// Videos are always compared by file size here, whatever the account state.
					md5checksum = Utility.getFileSize(imagePath);

					String lowerName = name.toLowerCase();
					String lowerPath = path.toLowerCase();

					if (hashmap.conatainsPath(lowerPath + "/" + lowerName)
							&& hashmap.getmd5PathChecksum(lowerPath + "/" + lowerName)
									.equalsIgnoreCase(md5checksum)) {
						continue;
					}

					Boolean autoCamavl = pref.getBoolean(
							"Autocameraupload", true);
					if (!autoCamavl) {
						UtilityBackupAll.settext_Type("Videos",
								"Waiting for Upload...");
						break;
					}
					if (!UtilityBackupAll.getAutoCameraStatus()
							|| !UtilityBackupAll.getAutoCameraVideosStatus()) {
						UtilityBackupAll.settext_Type("Videos",
								"Waiting for Upload...");
						break;
					}
					final SharedPreferences prefe = getSharedPreferences(
							"IBackupPrefFile", MODE_PRIVATE);
					String currentBackupIs = prefe.getString(
							"currentbackup", "");

					Boolean checkInDb = Utility
							.CheckUploadFileExists_uploadPathChecksumCheck(
									getApplicationContext(), path,
									md5checksum, "0");
					if (!checkInDb) {

						if (UtilityBackupAll.getAutoCameraPhotosStatus()
								&& isFirstRun) {
								addtoUploadDbSelectiveBackup1(path, imagePath,
										dateTaken, md5checksum);
							} else {
								addtoUploadDbSelectiveBackup2(path, imagePath,
										dateTaken, md5checksum, "0");
							}
					}
					// Once the Photos flag is cleared, the first video updates the queued rows
					// and, if Videos is unregistered, counts them and makes Videos current, as in
					// fetchData1.
					if (isFirstRun) {
						if (!UtilityBackupAll
								.getAutoCameraPhotosStatus()) {
							isFirstRun = false;
							UtilityBackupAll.updateUploaddbForSelectiveBackup(
									getApplicationContext(), "3", "1");
							if (!UtilityBackupAll.isExistsInPrefSet(
									getApplicationContext(), "Videos")) {
								int videocount = UtilityBackupAll
										.getUploadCount(
												getApplicationContext(),
												"1", "0");
								addToPrefForAutoCamera_new("Videos", videocount,
										true);
							}
						}
					}

				} catch (Exception ex) {
					// Unlike the video loop in fetchData1, a failing row here is logged before the
					// loop moves on.
					ex.printStackTrace();
				}
			} while (cursorForVideos.moveToNext());
		}
		hashmap.clearmd5CheckBackupALL();
		hashmap.clearMd5ChecklistForCommonPath();
		if (UtilityBackupAll.getAutoCameraStatus()) {
			final SharedPreferences prefe = getSharedPreferences(
					"IBackupPrefFile", MODE_PRIVATE);
			String currentBackupIs = prefe.getString("currentbackup", "");

			if (UtilityBackupAll.getAutoCameraPhotosStatus()) {
				if (!UtilityBackupAll.isExistsInPrefSet(getApplicationContext(),
						"Photos")) {
					int photocount = UtilityBackupAll.getUploadCount(
							getApplicationContext(), "0", "3");
					if (photocount > 0) {
						addToPrefForAutoCamera_new("Photos", photocount, false);
					} else {
						if (photoCount == 0) {
							UtilityBackupAll.settext_Type("Photos",
									"No Photo(s)");
						} else {
							UtilityBackupAll.settext_Type("Photos",
									" Photo(s) are up-to-date");
						}
					}
					Utility.sendbroadcastForUpdate(getApplicationContext());
				}
			}

			if (plan.contains("enable")) {
				if (currentBackupIs.equalsIgnoreCase("Videos")
						&& UtilityBackupAll.isExistsInPrefSet(
								getApplicationContext(), "Videos"))
					UtilityBackupAll.updateUploaddbForSelectiveBackup(
							getApplicationContext(), "3", "1");
				else {
					int videocount = UtilityBackupAll.getUploadCount(
							getApplicationContext(), "1", "3");
					if (UtilityBackupAll.getAutoCameraVideosStatus()
							&& !UtilityBackupAll.isExistsInPrefSet(
									getApplicationContext(), "Videos")) {
						if (videocount > 0) {
							addToPrefForAutoCamera_new("Videos", videocount,
									false);
						} else {
							if (videoCount == 0) {
								UtilityBackupAll.settext_Type("Videos",
										"No Video(s)");
							} else {
								UtilityBackupAll.settext_Type("Videos",
										" Video(s) are up-to-date");
							}
						}
					}
				}
			}
		}

		if (cursorForPhotos != null && cursorForPhotos.getCount() == 0) {
			if (cursorForVideos != null && cursorForVideos.getCount() == 0) {
			}
		}
		if (cursorForPhotos != null)
			cursorForPhotos.close();
		if (cursorForVideos != null)
			cursorForVideos.close();
		fetchInProgress = false;
	}

	/**
	 * Inserts one upload row unless a row with this file name and remote folder already exists
	 * under type "3" or "0". The list is built in a fixed 12-field order: name, local path, remote
	 * folder, rotation, size, type ("0" for images, else "3"), date, "1", media flag ("0" image,
	 * else "1"), checksum, username, "1". insertDataToUploadTable relies on that order.
	 */
	private synchronized void addtoUploadDbSelectiveBackup1(String path,
			String imagePath, String dateTaken, String MD5) {
		try {
			Uri u = Uri.fromFile(new File(imagePath));
			String fileName = imagePath.substring(imagePath
					.lastIndexOf("/") + 1);
			String mimeType_Val = Utility.getMimeTypeFromExtension(fileName);
			String fileSize = Utility.getFileSize(imagePath);
			// Rotation is read through a file Uri built from the local path.
			int rotation = Utility.rotationForImage(getApplicationContext(), u);

			Boolean checkInDb_video = Utility
					.CheckUploadFileExists_FilenameCheck(
							getApplicationContext(), fileName, path, "3");
			Boolean checkInDb_image = Utility
					.CheckUploadFileExists_FilenameCheck(
							getApplicationContext(), fileName, path, "0");

			// The name check covers both type codes, so a file queued under either one is never
			// queued twice for the same folder.
			if ((checkInDb_video || checkInDb_image))
				return;

			ArrayList<String> uploadFileDetails = new ArrayList<String>();
			uploadFileDetails.add(fileName);
			uploadFileDetails.add(imagePath);
			uploadFileDetails.add(path);
			uploadFileDetails.add(rotation + "");
			uploadFileDetails.add(fileSize);
			if (mimeType_Val.indexOf("image") != -1)
				uploadFileDetails.add("0");
			else
				uploadFileDetails.add("3");
			// A missing or empty date taken is replaced by the current time from
			// Utility.getCurrentTimeinlong.
			if (dateTaken != null && !dateTaken.equals("")) {
				uploadFileDetails.add(dateTaken);
			} else {
				uploadFileDetails.add(Utility.getCurrentTimeinlong().toString());
			}
			uploadFileDetails.add("1");

			if (mimeType_Val.indexOf("image") != -1)
				uploadFileDetails.add("0");
			else
				uploadFileDetails.add("1");

			uploadFileDetails.add(MD5);
			SharedPreferences pref = getApplicationContext()
					.getSharedPreferences("IBackupPrefFile", MODE_PRIVATE);
			uploadFileDetails.add(pref.getString("username", ""));
			uploadFileDetails.add("1");

			// Any exception, such as an unreadable file, is swallowed, so the file is simply not
			// queued in this scan.
			Utility.insertDataToUploadTable(uploadFileDetails,
					getApplicationContext());

		} catch (Exception e) {

		}
	}

	/**
	 * Same row layout and duplicate check as addtoUploadDbSelectiveBackup1, but the type field
	 * comes from the caller rather than from the MIME type. The media flag is still "0" for images
	 * and "1" otherwise.
	 */
	private synchronized void addtoUploadDbSelectiveBackup2(String path,
			String imagePath, String dateTaken, String MD5, String type) {
		try {
			Uri u = Uri.fromFile(new File(imagePath));
			String fileName = imagePath.substring(imagePath
					.lastIndexOf("/") + 1);
			String mimeType_Val = Utility.getMimeTypeFromExtension(fileName);
			String fileSize = Utility.getFileSize(imagePath);
			int rotation = Utility.rotationForImage(getApplicationContext(), u);

			Boolean checkInDb_video = Utility
					.CheckUploadFileExists_FilenameCheck(
							getApplicationContext(), fileName, path, "3");
			Boolean checkInDb_image = Utility
					.CheckUploadFileExists_FilenameCheck(
							getApplicationContext(), fileName, path, "0");

			if ((checkInDb_video || checkInDb_image))
				return;

			ArrayList<String> uploadFileDetails = new ArrayList<String>();
			uploadFileDetails.add(fileName);
			uploadFileDetails.add(imagePath);
			uploadFileDetails.add(path);
			uploadFileDetails.add(rotation + "");
			uploadFileDetails.add(fileSize);
			uploadFileDetails.add(type);
			if (dateTaken != null && !dateTaken.equals("")) {
				uploadFileDetails.add(dateTaken);
			} else {
				uploadFileDetails.add(Utility.getCurrentTimeinlong().toString());
			}
			uploadFileDetails.add("1");

			if (mimeType_Val.indexOf("image") != -1)
				uploadFileDetails.add("0");
			else
				uploadFileDetails.add("1");

			uploadFileDetails.add(MD5);
			SharedPreferences pref = getApplicationContext()
					.getSharedPreferences("IBackupPrefFile", MODE_PRIVATE);
			uploadFileDetails.add(pref.getString("username", ""));
			uploadFileDetails.add("1");

			Utility.insertDataToUploadTable(uploadFileDetails,
					getApplicationContext());

		} catch (Exception e) {

		}
	}

	/**
	 * Same row layout and duplicate check, used only by fetchData. The type field is always "3",
	 * and the row is inserted only after a second name check under "3".
	 */
	private synchronized void addtoUploadDbSelectiveBackup(String path,
			String imagePath, String dateTaken, String MD5) {
		try {

			Uri u = Uri.fromFile(new File(imagePath));
			String fileName = imagePath.substring(imagePath.lastIndexOf("/") + 1);
			String mimeType_Val = Utility.getMimeTypeFromExtension(fileName);
			String fileSize = Utility.getFileSize(imagePath);
			int rotation = Utility.rotationForImage(getApplicationContext(), u);

			Boolean checkInDb_video = Utility.CheckUploadFileExists_FilenameCheck(
					getApplicationContext(), fileName, path, "3");
			Boolean checkInDb_image = Utility.CheckUploadFileExists_FilenameCheck(
					getApplicationContext(), fileName, path, "0");

			if ((checkInDb_video || checkInDb_image))
				return;

			ArrayList<String> uploadFileDetails = new ArrayList<String>();
			uploadFileDetails.add(fileName);
			uploadFileDetails.add(imagePath);
			uploadFileDetails.add(path);
			uploadFileDetails.add(rotation + "");
			uploadFileDetails.add(fileSize);
			uploadFileDetails.add("3");
			if (dateTaken != null && !dateTaken.equals("")) {
				uploadFileDetails.add(dateTaken);
			} else {
				uploadFileDetails.add(Utility.getCurrentTimeinlong().toString());
			}
			uploadFileDetails.add("1");

			if (mimeType_Val.indexOf("image") != -1)
				uploadFileDetails.add("0");
			else
				uploadFileDetails.add("1");
			uploadFileDetails.add(MD5);
			SharedPreferences pref = getApplicationContext()
					.getSharedPreferences("IBackupPrefFile", MODE_PRIVATE);
			uploadFileDetails.add(pref.getString("username", ""));
			uploadFileDetails.add("1");

			// Repeats the type "3" name check just before inserting. The early return above
			// already covers this case unless a matching row appears in between.
			Boolean val = Utility.CheckUploadFileExists_FilenameCheck(
					getApplicationContext(), fileName, path, "3");
			if (!val)
				Utility.insertDataToUploadTable(uploadFileDetails,
						getApplicationContext());

		} catch (Exception e) {

		}
	}

	/**
	 * Decides what happens to a category after fetchData. With pending rows, the category gets
	 * "Waiting for Upload..." text. If the backup set is empty it is added and Backupnext starts
	 * it; otherwise it is added only if absent. With no pending rows, while auto camera is active,
	 * the status becomes "No ..." or "up-to-date" based on this scan's count.
	 */
	private void addToPrefForAutoCamera(String setName, int count) {

		SharedPreferences prefe = getSharedPreferences("IBackupPrefFile",
				MODE_PRIVATE);
		if (count > 0) {
			UtilityBackupAll.settext_Type(setName, "Waiting for Upload...");
			Set<String> setList = new HashSet<String>();
			boolean isBackupAllThere = false;
			// getStringSet exists only from API level 11, so older devices read the set kept by
			// UtilityBackupAll instead.
			if (Build.VERSION.SDK_INT < 11)
				setList = UtilityBackupAll.getBackupSet();
			else {
				setList = prefe.getStringSet("backupAllSet",
						setList);
			}
			// An empty set means no other category is queued, so this category can start its
			// backup immediately.
			if (setList.size() == 0) {
				isBackupAllThere = true;
			}
			if (isBackupAllThere) {

				UtilityBackupAll.AddPrefSet(getApplicationContext(), setName);
				Utility.sendbroadcastForUpdate(getApplicationContext());
				UtilityBackupAll.Backupnext(getApplicationContext(), setName);
			} else {
				if (!UtilityBackupAll.isExistsInPrefSet(
						getApplicationContext(), setName)) {
					UtilityBackupAll
							.AddPrefSet(getApplicationContext(), setName);
					Utility.sendbroadcastForUpdate(getApplicationContext());
				}
			}
		} else {
			if (UtilityBackupAll.getAutoCameraStatus()) {

				if (setName.equalsIgnoreCase("Photos")) {
					if (photoCount == 0) {
						UtilityBackupAll.settext_Type(setName, "No Photo(s)");
					} else {
						UtilityBackupAll.settext_Type(setName,
								" Photo(s) are up-to-date");
					}
				} else {
					if (videoCount == 0) {
						UtilityBackupAll.settext_Type(setName, "No Video(s)");
					} else {
						UtilityBackupAll.settext_Type(setName,
								" Video(s) are up-to-date");
					}
				}
			}
			Utility.sendbroadcastForUpdate(getApplicationContext());
		}
	}

	/**
	 * Variant used by fetchData1 and fetchData2. With an empty backup set and isFirstImage true,
	 * it marks this category as the current backup and shows its progress instead of calling
	 * Backupnext. With isFirstImage false, only Videos calls Backupnext. Photos is just added to
	 * the set.
	 */
	private void addToPrefForAutoCamera_new(String setName, int count,
			boolean isFirstImage) {

		SharedPreferences prefe = getSharedPreferences("IBackupPrefFile",
				MODE_PRIVATE);
		if (count > 0) {
			UtilityBackupAll.settext_Type(setName, "Waiting for Upload...");
			Set<String> setList = new HashSet<String>();
			boolean isBackupAllThere = false;
			if (Build.VERSION.SDK_INT < 11)
				setList = UtilityBackupAll.getBackupSet();
			else {
				setList = prefe.getStringSet("backupAllSet",
						setList);
			}
			if (setList.size() == 0) {
				isBackupAllThere = true;
			}
			if (isBackupAllThere) {

				UtilityBackupAll.AddPrefSet(getApplicationContext(), setName);
				Utility.sendbroadcastForUpdate(getApplicationContext());
				if (isFirstImage) {
					if (setName.equalsIgnoreCase("Photos")) {
						UtilityBackupAll.setPhotoStatus(false);
						SharedPreferences.Editor editor = prefe.edit();
						editor.putString("currentbackup", setName);
						// commit writes synchronously, so the next candidate in the running scan,
						// which re-reads "currentbackup" from this file, already sees the new
						// current category.
						editor.commit();
						UtilityBackupAll.setProgress_Type(
								setName, true);

					} else if (setName.equalsIgnoreCase("Videos")) {
						UtilityBackupAll.setPhotoStatus(false);
						SharedPreferences.Editor editor = prefe.edit();
						editor.putString("currentbackup", setName);
						editor.commit();
						UtilityBackupAll.setProgress_Type(
								setName, true);

					}
				} else {
					if (setName.equalsIgnoreCase("Videos")) {
						UtilityBackupAll.Backupnext(getApplicationContext(),
								setName);
					}
				}
			} else {
				if (!UtilityBackupAll.isExistsInPrefSet(
						getApplicationContext(), setName)) {
					UtilityBackupAll
							.AddPrefSet(getApplicationContext(), setName);
					Utility.sendbroadcastForUpdate(getApplicationContext());
				}
			}
		} else {

			// Zero pending rows: the status text depends on whether this scan saw any rows of the
			// category, and it changes only while the auto camera flag is raised.
			if (UtilityBackupAll.getAutoCameraStatus()) {

				if (setName.equalsIgnoreCase("Photos")) {
					if (photoCount == 0) {
						UtilityBackupAll.settext_Type(setName, "No Photo(s)");
					} else {
						UtilityBackupAll.settext_Type(setName,
								" Photo(s) are up-to-date");
					}
				} else {
					if (videoCount == 0) {
						UtilityBackupAll.settext_Type(setName, "No Video(s)");
					} else {
						UtilityBackupAll.settext_Type(setName,
								" Video(s) are up-to-date");
					}
				}
			}
			Utility.sendbroadcastForUpdate(getApplicationContext());
		}
	}

	/**
	 * Opens an HTTPS form POST to the MD5 tree endpoint and returns the response stream, unzipped
	 * if gzip-encoded. It sends uid, pwd, p, client_md5_count, and pvtkey (only when not empty),
	 * each URL-encoded as UTF-8. The caller must close the returned stream.
	 */
	@SuppressLint({ "TrulyRandom", "DefaultHostnameVerifier" })
	private static InputStream OpenHttpConnectionForMd5List_NEW1(String api,
			String userName, String pass, String path, String pvtKey,
			String clientMd5Count) throws IOException {
		InputStream is = null;

		URL url;
		HttpURLConnection httpUrlConnection = null;

		try {
			String params = "uid=" + URLEncoder.encode(userName, "UTF-8")
					+ "&pwd=" + URLEncoder.encode(pass, "UTF-8");
			params = params + "&p=" + URLEncoder.encode(path, "UTF-8")
					+ "&client_md5_count="
					+ URLEncoder.encode(clientMd5Count, "UTF-8");
			if (pvtKey.length() > 0)
				params = params + "&pvtkey="
						+ URLEncoder.encode(pvtKey, "UTF-8");

			url = new URL(api);

			httpUrlConnection = (HttpsURLConnection) url.openConnection();
			// Any of the four key or certificate errors becomes an IOException with the localized
			// certificate message. The outer IOException catch then replaces it with "No Internet
			// Connection".
			try {
				((HttpsURLConnection) httpUrlConnection)
						.setSSLSocketFactory(Utility
								.getSSLSocketFactory_Certificate(mContext
										.getApplicationContext()));
			} catch (CertificateException e) {
				throw new IOException(mContext.getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception));
			} catch (NoSuchAlgorithmException e) {
				throw new IOException(mContext.getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception));
			} catch (KeyStoreException e) {
				throw new IOException(mContext.getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception));
			} catch (KeyManagementException e) {
				throw new IOException(mContext.getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception));
			}

			httpUrlConnection.setRequestMethod("POST");
			// Asks for a gzip response. The Content-Encoding header read after the body is sent
			// decides whether the stream is unwrapped.
			httpUrlConnection.setRequestProperty("Accept-Encoding", "gzip");

			httpUrlConnection.setUseCaches(false);
			httpUrlConnection.setDoInput(true);
			httpUrlConnection.setDoOutput(true);

			DataOutputStream output = new DataOutputStream(
					httpUrlConnection.getOutputStream());

			// writeBytes keeps only the low byte of each char. That works because URLEncoder
			// output is plain ASCII.
			output.writeBytes(params);

			output.flush();
			output.close();

			is = httpUrlConnection.getInputStream();
			// Reading the content encoding after getInputStream uses the response headers that
			// have already arrived.
			String contentEncoding = httpUrlConnection.getContentEncoding();
			if (contentEncoding != null
					&& contentEncoding.equalsIgnoreCase("gzip")) {
				is = new GZIPInputStream(is);
			}

		} catch (ClientProtocolException e) {
			// ClientProtocolException is an IOException subclass, so it must be caught first to
			// keep its own type and message.
			throw new ClientProtocolException(e.getMessage());
		} catch (IOException e) {
			throw new IOException("No Internet Connection");
		}
		return is;
	}

	private final static int XmlListRequest_extra = 8;

	/**
	 * Syncs the local checksum table for one remote folder with the server's MD5 tree. Local
	 * checksums are grouped by folder. Each server entry after the first consumes one matching
	 * local checksum or is inserted as new, and local checksums left unmatched are deleted. Every
	 * network, parse or other error is swallowed, which leaves the table as it was.
	 */
	public static void getMd5tree1(String path, Context context) {

		SharedPreferences prefe = context.getSharedPreferences(
				"IBackupPrefFile", MODE_PRIVATE);
		String userName = prefe.getString("username", "");
		String pass = prefe.getString("password", "");

		String tmsServer = prefe.getString("servername", "");
		String encPvtKey = prefe.getString("encpassword", "");
		String pvtKey = encPvtKey;
		// An empty stored key is sent as "" and omitted from the request. A non-empty one is
		// decrypted first.
		if (encPvtKey != null && !encPvtKey.equalsIgnoreCase(""))
			pvtKey = Utility.getDecryptedPvtKey(context, encPvtKey);

		String httpUrl = "https://" + tmsServer + "/sc/evs/getMD5Tree";

		String clientMd5Count = "0";
		Cursor cmd5 = null;
		// The local row count for this folder is sent to the server as client_md5_count. The same
		// cursor later feeds the lookup, so the query runs with the path exactly as the caller
		// passed it.
		cmd5 = Utility.get_files_commonpath(context, path);
		if (cmd5 != null && cmd5.getCount() > 0)
			clientMd5Count = "" + cmd5.getCount();
		else
			clientMd5Count = "0";

		// The trailing slash is added only after the local query. For example, "/dev" is queried
		// as given and sent as "/dev/".
		if (!path.endsWith("/")) {
			path = path + "/";
		}

		InputStream result = null;
		String responseString = "";
		ByteArrayOutputStream baos = null;

		try {

			result = OpenHttpConnectionForMd5List_NEW1(httpUrl, userName, pass,
					path, pvtKey, clientMd5Count);
			baos = new ByteArrayOutputStream();

			byte[] byteBuffer = new byte[8192];
			int byteRead = 0;

			// Reads the whole response into memory in 8 KB chunks until read returns -1.
			while ((byteRead = result.read(byteBuffer)) >= 0) {
				baos.write(byteBuffer, 0, byteRead);
			}

			byte[] bytes = baos.toByteArray();
			responseString = new String(bytes, "UTF-8");

			// A blank body leaves the table unchanged; the finally block still closes the cursor
			// and streams.
			if (responseString.trim().equals("")) {
				return;
			}

			XMLParser parser = new XMLParser(XmlListRequest_extra, context);
			parser.parseDocument(responseString);
			String response = parser.getResponse();

			if (response.equalsIgnoreCase("SUCCESS")) {

				ArrayList<Hashtable<String, String>> totalList = parser
						.getTotalList();
				Boolean apiType = false;
				apiType = parser.isApiTypeMd5();
				HashMapEntitiy hashmap = new HashMapEntitiy();

				if (parser.is_noRecords()) {
					// The server has no records, so every local row for the folder is deleted.
					// Cutting at the last '/' removes the trailing slash, so "/dev/" becomes
					// "/dev".
					Utility.deleteMd5Table_allfileswithcommonpath(context,
							path.substring(0, path.lastIndexOf("/")));
					if (cmd5 != null)
						cmd5.close();
					return;
				}

				// When the response is not of the MD5 type, the lookup stays empty and the loop
				// below stops at its first file entry, so nothing is inserted or deleted.
				if (apiType) {
					if (cmd5 != null && cmd5.getCount() > 0) {
						cmd5.moveToFirst();
						do {
							String md5_filepath = cmd5.getString(cmd5
									.getColumnIndex("md5filepath"));
							md5_filepath = md5_filepath.toLowerCase();
							String md5_commonpath = cmd5.getString(cmd5
									.getColumnIndex("md5filecommonpath"));
							md5_commonpath = md5_commonpath.toLowerCase();
							String md5_filechecksum = cmd5.getString(cmd5
									.getColumnIndex("md5filechecksum"));
							hashmap.addtomd5CheckBackupALL(md5_filechecksum,
									md5_filepath);
							if (hashmap.conatainsCommonpath(md5_commonpath)) {
								ArrayList<String> checkList = hashmap
										.getMd5ChecklistForCommonPath(md5_commonpath);
								checkList.add(md5_filechecksum);
								hashmap.addToMd5ChecklistForCommonPath(
										md5_commonpath, checkList);
							} else {
								ArrayList<String> checkList = new ArrayList<String>();
								checkList.add(md5_filechecksum);
								hashmap.addToMd5ChecklistForCommonPath(
										md5_commonpath, checkList);
							}
						} while (cmd5.moveToNext());
					}
				}

				if (cmd5 != null)
					cmd5.close();

				// Entry 0 of the parsed list is skipped, and only later entries are treated as
				// files.
				int i = 0;
				for (i = 0; i < totalList.size(); i++) {
					if (i == 0)
						continue;
					Hashtable<String, String> map = totalList.get(i);
					if (!apiType) {
						break;
					} else {
						String filepath_md5 = map.get("md5");
						String filepathecksum = map.get("file_path");
						// The folder is the file path without its last segment, lower-cased to
						// match the lookup. For example, "/dev/Photos/Camera/A.jpg" gives
						// "/dev/photos/camera". The insert stores the folder in its original case.
						String commonpath = filepathecksum.substring(0,
								filepathecksum.lastIndexOf("/"));
						commonpath = commonpath.toLowerCase();

						if (hashmap.conatainsCommonpath(commonpath)) {
							ArrayList<String> checklist = hashmap
									.getMd5ChecklistForCommonPath(commonpath);
							// Only one occurrence is removed per server entry. With local [abc,
							// abc] and one server "abc", one "abc" is left and deleted below.
							int index = checklist.indexOf(filepath_md5);
							if (index == -1) {
								Utility.insertDataToMd5InfoTable(
										filepathecksum, filepath_md5,
										filepathecksum.substring(0,
												filepathecksum.lastIndexOf("/")),
										context);
							} else {
								checklist.remove(index);
								hashmap.addToMd5ChecklistForCommonPath(
										commonpath, checklist);
								ArrayList<String> checklist1 = hashmap
										.getMd5ChecklistForCommonPath(commonpath);
								// Dropping an emptied folder keeps only folders that still have
								// unmatched checksums for the cleanup loop.
								if (checklist1.size() == 0) {
									hashmap.removeCommonpath(commonpath);
								}
							}
						} else {
							Utility.insertDataToMd5InfoTable(filepathecksum,
									filepath_md5, filepathecksum.substring(0,
											filepathecksum.lastIndexOf("/")),
									context);
						}
					}
				}

				// What is left are local checksums the server no longer reports, so each one is
				// deleted for its folder.
				if (hashmap.getCommonpathMapSize() > 0) {
					Set<String> keyset = hashmap.getKeySetForCommonpathMap();
					for (String key : keyset) {
						ArrayList<String> checksums = hashmap
								.getMd5ChecklistForCommonPath(key);
						for (String chk : checksums) {
							Utility.deleteMd5Table_commonpath(context, chk, key);
						}
					}
				}
			}

		} catch (ClientProtocolException e) {

		} catch (IOException e) {

		} catch (Exception e) {

		} finally {

			if (cmd5 != null)
				cmd5.close();
			if (result != null) {
				try {
					result.close();
				} catch (Exception ex) {
				}
			}
			if (baos != null) {
				try {
					baos.close();
				} catch (Exception e) {
				}
			}
		}

	}

	private final static int searchRequest = 8;

	/**
	 * Rebuilds the local checksum table for a folder from a server file search. Used for new
	 * accounts. Each result entry after the first, except those with restype "0", is matched by
	 * lower-cased full path against local rows. Matched rows are kept, unmatched results are
	 * inserted with the server's "chk" value, and local paths the search did not return are
	 * deleted. All errors are swallowed.
	 */
	public static void getSearchResultFromServer(Context context,
			String searchpath, String searchkey) {

		SharedPreferences prefe = context.getSharedPreferences(
				"IBackupPrefFile", MODE_PRIVATE);
		String userName = prefe.getString("username", "");
		String pass = prefe.getString("password", "");
		String tmsServer = prefe.getString("servername", "");
		String httpUrl = "https://" + tmsServer + "/sc/evs/searchFiles";
		// A key of only spaces becomes "" before it is sent.
		searchkey = searchkey.trim();

		InputStream is = null;

		ByteArrayOutputStream baos = null;
		String responseString = "";

		try {

			is = OpenHttpConnectionForSearch(httpUrl, userName, pass, "0",
					searchkey, searchpath);

			baos = new ByteArrayOutputStream();
			byte[] byteBuffer = new byte[8000];
			int byteRead = 0;

			while ((byteRead = is.read(byteBuffer)) >= 0) {
				baos.write(byteBuffer, 0, byteRead);
			}

			byte[] bytes = baos.toByteArray();
			responseString = new String(bytes, "UTF-8");

			if (responseString.trim().equals("")) {
				return;
			}

			XMLParser parser = new XMLParser(searchRequest, context);
			parser.parseDocument(responseString);
			String response = parser.getResponse();

			if (response.equalsIgnoreCase("SUCCESS")) {
				ArrayList<Hashtable<String, String>> totalList = parser
						.getTotalList();
				HashMapEntitiy hashmap = new HashMapEntitiy();

				Cursor cmd5 = null;
				cmd5 = Utility.get_files_commonpath(context, searchpath);
				// Local rows under the search path are keyed by lower-cased full path. Each key
				// removed below marks a path the server confirmed.
				if (cmd5 != null && cmd5.getCount() > 0) {
					cmd5.moveToFirst();
					do {
						String md5_filepath = cmd5.getString(cmd5
								.getColumnIndex("md5filepath"));
						md5_filepath = md5_filepath.toLowerCase();
						String md5_filechecksum = cmd5.getString(cmd5
								.getColumnIndex("md5filechecksum"));
						hashmap.addtomd5CheckBackupALL(md5_filechecksum,
								md5_filepath);
					} while (cmd5.moveToNext());
				}

				if (cmd5 != null)
					cmd5.close();

				for (int i = 0; i < totalList.size(); i++) {
					// Entry 0 of the parsed list is skipped, as in getMd5tree1.
					if (i == 0)
						continue;

					Hashtable<String, String> map = totalList.get(i);
					if (!map.get("restype").equals("0")) {
						String md5_filechecksum = map.get("chk");
						String path = map.get("path");
						String fname = map.get("resname");
						// Builds the full remote name without a double slash. "/dev/Photos" or
						// "/dev/Photos/" with "a.jpg" both give "/dev/Photos/a.jpg".
						if (path.endsWith("/")) {
							fname = path + fname;
						} else {
							fname = path + "/" + fname;
						}

						// The stored folder is the path with its trailing slash cut off. A path of
						// exactly "/" is kept as is.
						if (!path.equals("/") && path.endsWith("/"))
							path = path.substring(0, path.length() - 1);
						String fname1 = fname;
						fname1 = fname1.toLowerCase();

						// A path already cached is removed from the lookup and not re-inserted,
						// even if the server checksum differs.
						if (hashmap.conatainsPath(fname1)) {
							hashmap.removePath(fname1);
							continue;
						}

						Utility.insertDataToMd5InfoTable(fname,
								md5_filechecksum, path, context);
					}
				}

				// Paths left in the lookup were not in the search results, so their rows are
				// deleted by checksum and path.
				if (hashmap.getPathMapSize() > 0) {
					Set<String> keyset = hashmap.getKeySetForPathMap();
					for (String str : keyset) {
						String md5_filechecksum = hashmap
								.getmd5PathChecksum(str);
						Utility.deleteMd5Table_checksum_filepath(context,
								md5_filechecksum, str);
					}
				}

			}

		} catch (ClientProtocolException e) {

		} catch (IOException e) {

		} catch (Exception e) {
			e.getStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * Opens an HTTPS form POST to the search endpoint with uid, pwd, p and searchkey, each
	 * URL-encoded as UTF-8. Unlike the MD5 tree request, it sets an explicit form Content-Type.
	 * The response stream is unzipped when gzip-encoded, and the caller must close it.
	 */
	@SuppressLint({ "TrulyRandom", "DefaultHostnameVerifier" })
	private static InputStream OpenHttpConnectionForSearch(String api,
			String userName, String pass, String includeTrash,
			String searchKey, String searchPath) throws IOException {
		InputStream is = null;

		URL url;
		HttpURLConnection httpUrlConnection = null;

		try {

			String params = "uid=" + URLEncoder.encode(userName, "UTF-8")
					+ "&pwd=" + URLEncoder.encode(pass, "UTF-8");
			params += "&p=" + URLEncoder.encode(searchPath, "UTF-8")
					+ "&searchkey=" + URLEncoder.encode(searchKey, "UTF-8");

			url = new URL(api);

			httpUrlConnection = (HttpsURLConnection) url.openConnection();
			// Certificate setup failures become an IOException with the localized message, and the
			// outer catch then rewrites the message to "No Internet Connection".
			try {
				((HttpsURLConnection) httpUrlConnection)
						.setSSLSocketFactory(Utility
								.getSSLSocketFactory_Certificate(mContext
										.getApplicationContext()));
			} catch (CertificateException e) {
				throw new IOException(mContext.getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception));
			} catch (NoSuchAlgorithmException e) {
				throw new IOException(mContext.getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception));
			} catch (KeyStoreException e) {
				throw new IOException(mContext.getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception));
			} catch (KeyManagementException e) {
				throw new IOException(mContext.getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception));
			}
			httpUrlConnection.setRequestMethod("POST");
			httpUrlConnection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded;charset=UTF-8");
			httpUrlConnection.setRequestProperty("Accept-Encoding", "gzip");
			httpUrlConnection.setUseCaches(false);
			httpUrlConnection.setDoInput(true);
			httpUrlConnection.setDoOutput(true);

			DataOutputStream output = new DataOutputStream(
					httpUrlConnection.getOutputStream());
			// Plain ASCII from URLEncoder means writeBytes sends the form body without loss.
			output.writeBytes(params);
			output.flush();
			output.close();

			is = httpUrlConnection.getInputStream();
			String contentEncoding = httpUrlConnection.getContentEncoding();
			if (contentEncoding != null
					&& contentEncoding.equalsIgnoreCase("gzip")) {
				is = new GZIPInputStream(is);
			}

		} catch (ClientProtocolException e) {
			// Unlike the MD5 tree helper, this rethrow replaces the original protocol error
			// message with "No Internet Connection".
			throw new ClientProtocolException("No Internet Connection");
		} catch (IOException e) {
			throw new IOException("No Internet Connection");
		}
		return is;

	}
}
