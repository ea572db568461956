/*
 * Lists the device's photos and videos in a grid, marks the ones the server already holds, and
 * lets the user pick files to queue for backup upload. onCreate reads the intent extras, starts a
 * cursor loader over the upload table, and launches BrowseFolderTask or Md5ListTask. Each task
 * fetches server checksum data into md5Cache or into UtilityBackupAll's lists, then calls
 * populateGrid, which lists MediaStore paths and installs a fresh ImageGridAdapter. Grid taps edit
 * selectedPaths. Upload queues the selection on a worker thread and finishes with a result intent,
 * while cancel unselects and finishes. The MediaStore queries fill the path-to-id and path-to-date
 * tables that the queueing code reads, so listing must happen before queueing.
 */
package com.dordero.android.ibackup.activity.upload;

import com.dordero.android.ibackup.activity.util.UtilityBackupAll;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.ImageColumns;
import android.provider.MediaStore.Images.Media;
import android.provider.MediaStore.Video;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import com.bumptech.glide.Glide;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.dordero.android.ibackup.activity.AlbumListDailogActivity;
import com.dordero.android.ibackup.activity.BackupallActivtiy;
import com.dordero.android.ibackup.activity.BaseActivity;
import com.dordero.android.ibackup.activity.DialogFragmentHandler;
import com.dordero.android.ibackup.activity.R;

import app.backup.BackgroundTask;
import app.backup.AppPreferences;
import app.backup.TokenFetchTask;
import app.backup.BackupManager;
import app.backup.Logger;
import app.backup.AccountLoginHelper;
import app.backup.ThumbnailChecksum;
import com.dordero.android.ibackup.activity.util.HashMapEntitiy;
import app.backup.Utility;
import app.backup.XmlResponseHandler;
import com.dordero.android.ibackup.activity.cursorloader.UploadSQLiteCursorLoader;
import com.dordero.android.ibackup.activity.cursorloader.SortCursor;
import com.dordero.android.ibackup.activity.database.DbUploadInfo;
import androidx.loader.content.Loader;

import java.io.ByteArrayOutputStream;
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
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;

public class LoadImagesFromSDCardActivity extends  BaseActivity  implements View.OnClickListener,
		TokenFetchTask.ResultListener,LoaderManager.LoaderCallbacks<Cursor>
{
	/**
	 * Built once at class load from the external storage directory. cameraBucketId is derived from
	 * it below and is the only whereArg of both bucket queries, which either include or exclude
	 * camera items.
	 */
	public static final String cameraPath = Environment.getExternalStorageDirectory().toString() + "/DCIM/Camera";
	/**
	 * Declared after cameraPath so that the static initializer sees a non-null path when
	 * computeBucketId runs.
	 */
	public static final String cameraBucketId = computeBucketId(LoadImagesFromSDCardActivity.cameraPath);
	/**
	 * Both are set in loadMediaList from dimension resources. The global layout listener in
	 * populateGrid divides the grid width by their sum to get the column count.
	 */
	private int thumbnailSize;
	private int thumbnailSpacing;

	/**
	 * Destination folder from the "drivepath" extra; onCreate sets it to "/" when it is missing or
	 * empty. Every server path and metadata folder is built from it.
	 */
	private String drivePath;
	private Md5ListTask md5ListTask;
	private BrowseFolderTask browseFolderTask;
	TextView totalCountText;
	private Bitmap placeholderBitmap;
	private GridView gridView;
	private ImageGridAdapter gridAdapter;

	private Md5InsertTask md5InsertTask;

	private TextView infoText;
	private LayoutInflater inflater;
	UploadSQLiteCursorLoader loader = null ;
	/**
	 * pendingPaths and pendingIds are parallel lists that Md5InsertTask reads by the same index,
	 * so pendingIds needs at least as many entries as pendingPaths.
	 */
	public ArrayList<String> pendingPaths = new ArrayList<String>();
	public ArrayList<String> pendingIds = new ArrayList<String>();
	private Button uploadButton = null;
	private Button cancelButton = null;
	String serverUrl = "https://app.cloudvault.example";
	private ProgressDialog progressDialog = null;	
	private TextView emptyView = null;
	/**
	 * The user's current selection of absolute file paths. loadMediaList replaces it on every
	 * call, and in backupall mode preloads it from the upload table.
	 */
	private ArrayList<String> selectedPaths = new ArrayList<String>();
	/**
	 * Grid positions index into this list, so the position keys in the adapter's checkedPositions
	 * and syncedPositions only stay meaningful while its order is unchanged.
	 */
	private ArrayList<String> displayedPaths = null;
	/**
	 * Keyed by absolute file path and valued with the MediaStore _ID string. It is filled by the
	 * bucket and folder queries and read when building upload metadata and thumbnail checksums.
	 */
	private Hashtable<String, String> pathToId = new Hashtable<String, String>();
	private Hashtable<String, String> pathToDate = new Hashtable<String, String>();
	/**
	 * Filled only by loadCameraMedia and loadOtherMedia, and read by the adapter when it computes
	 * a thumbnail checksum in the default launch mode.
	 */
	private Hashtable<String, String>  pathToMediaId= new Hashtable<String, String>();
	/**
	 * Read when building metadata. A missing entry becomes the "x" placeholder in the queued row.
	 */
	private Hashtable<String, String> pathToSource = new Hashtable<String, String>();
	/**
	 * Records the last argument passed to loadMediaList.
	 */
	private String currentFolder = "";
	Cursor imageCursor1 = null;
	Cursor videoCursor1 = null;
	private String driveName = "";
	/**
	 * Monitor for the scrolling flag: setScrolling writes under it and wakes any waiting thread
	 * when a fling ends.
	 */
	private final Object loaderLock = new Object();
	protected boolean scrolling = false;
	private boolean unusedFlag = false;
	private String bucketName = "";
	private String bucketPath = "";
	/**
	 * "" selects the default mode and "backupall" the album mode. The value chooses the fetch
	 * task, the button label, how checksums are looked up, and whether back navigation returns a
	 * result. onCreate and populateGrid turn null into "".
	 */
	private String launchedFrom = "";
	/**
	 * "photo" or "video" makes loadMediaList list that media kind from bucketPath. Null becomes
	 * "", which merges camera and other media. Any other non-empty value leaves the grid empty.
	 */
	private String displayType = "";
	Boolean selectAll = null;
	/**
	 * Server checksum tree, replaced by browseFolder or syncMd5Tree. populateGrid hands the
	 * current reference to the adapter, so a later replacement is only seen after another
	 * populateGrid.
	 */
	private HashMapEntitiy md5Cache = new HashMapEntitiy();
	/**
	 * onActivityResult finishes the activity whenever a result arrives with this request code.
	 */
	final int REQUEST_CODE = 5000;


	/**
	 * Default-mode upload path. Splits selectedPaths by mime type into image and video tables of
	 * [media id, drivePath, date]. If the backup type stored under "currentbackup" matches, the
	 * table goes straight to AddTouploadDb. Otherwise, when files of that kind exist, the method
	 * queues them, registers the type in the backup-all set and refreshes its status text. The
	 * literal codes "0"/"1", "3" and "4"/"5" are passed through as the UtilityBackupAll and
	 * Utility calls expect.
	 */
	private void queueSelectedForBackup() {

		SharedPreferences appPrefs = AppPreferences.getPreferences();
		String currentOpenBackup = appPrefs.getString("currentbackup", "");

		Hashtable<String, ArrayList<String>> imageData = new Hashtable<String, ArrayList<String>>();
		Hashtable<String, ArrayList<String>> videoData = new Hashtable<String, ArrayList<String>>();

		ArrayList<String> pathsToUpload = new ArrayList<String>();
		ArrayList<String> videoPathsToUpload = new ArrayList<String>();

		// Split the selected files into images and videos
		for (int j = 0; j < selectedPaths.size(); j++) {
			// Pull out the details to insert
			ArrayList<String> metadata = new ArrayList<String>();
			ArrayList<String> videoMetadata = new ArrayList<String>();
			String filePath = selectedPaths.get(j);
			// The mime type comes from the name after the last "/". Anything whose type does not
			// contain "image" takes the video branch.
			String mimetype = Utility.getMimeTypeFromPath(filePath.substring(filePath.lastIndexOf("/") + 1));

			if (mimetype.indexOf("image") != -1) {
				pathsToUpload.add(selectedPaths.get(j));
				metadata.add(pathToId.get(selectedPaths.get(j)));
				metadata.add(drivePath);
				metadata.add(pathToDate.get(selectedPaths.get(j)));

				// If a path appears twice in selectedPaths, the first metadata is kept, but the
				// path list still receives both entries.
				if (!imageData.containsKey(selectedPaths.get(j)))
					imageData.put(selectedPaths.get(j), metadata);
			} else {
				videoPathsToUpload.add(selectedPaths.get(j));
				videoMetadata.add(pathToId.get(selectedPaths.get(j)));
				videoMetadata.add(drivePath);
				videoMetadata.add(pathToDate.get(selectedPaths.get(j)));

				if (!videoData.containsKey(selectedPaths.get(j)))
					videoData.put(selectedPaths.get(j), videoMetadata);
			}
		}

		// Any files for backup type "Photos"?
		if (currentOpenBackup.equalsIgnoreCase("Photos")) {
			// When the open backup is "Photos", the image table goes directly to AddTouploadDb,
			// even when it is empty, and queueFilesForUpload is not called.
			UtilityBackupAll.AddTouploadDb(getApplicationContext(), pathsToUpload, imageData);
		} else if (pathsToUpload.size() > 0) {

			Set<String> tmpBackupAllSet = new HashSet<String>();
			// From Honeycomb onward the set is read from the "backupAllSet" preference. Earlier
			// releases use the copy kept in UtilityBackupAll.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				tmpBackupAllSet = appPrefs.getStringSet("backupAllSet",
						new HashSet<String>());
			else
				tmpBackupAllSet = UtilityBackupAll.getBackupSet();

			// An empty set means no type is registered yet. The method queues, sets the status
			// text to the upload count plus " Selected", sends the type update, adds "Photos" to
			// the set and calls Backupnext.
			if (tmpBackupAllSet.size() == 0) {
				// queueFilesForUpload walks selectedPaths itself rather than pathsToUpload.
				queueFilesForUpload(drivePath);
				UtilityBackupAll.settext_Type("Photos",
						UtilityBackupAll.getUploadCount(
								getApplicationContext(), "0", "3") + " Selected");
				Utility.sendTypeUpdate(getApplicationContext(),
						"4");
				UtilityBackupAll.AddPrefSet(getApplicationContext(),"Photos");
				UtilityBackupAll.Backupnext(
						getApplicationContext(),"Photos");
			} else {
				boolean found = UtilityBackupAll.isExistsInPrefSet(
						getApplicationContext(), "Photos");
				// If Photos is already registered, files are queued only while the photo id list
				// is non-empty. Otherwise this branch queues nothing.
				if (found) {
					// Already in the set: only queue when photos are pending
					if (UtilityBackupAll.getPhotosidList().size() != 0) {
						queueFilesForUpload(drivePath);
						UtilityBackupAll.settext_Type("Photos",
								UtilityBackupAll
										.getUploadCount(
												getApplicationContext(),
												"0", "3")
										+ " Selected");
						Utility.sendTypeUpdate(getApplicationContext(),
								"4");
					}
				} else {
					queueFilesForUpload(drivePath);
					UtilityBackupAll.settext_Type("Photos",
							UtilityBackupAll
									.getUploadCount(
											getApplicationContext(),
											"0", "3")
									+ " Selected");
					Utility.sendTypeUpdate(getApplicationContext(),
							"4");
					UtilityBackupAll.AddPrefSet(getApplicationContext(),
							"Photos");
				}
			}
		}

		// Any files for backup type "Videos"?
		if (currentOpenBackup.equalsIgnoreCase("Videos")) {
			UtilityBackupAll.AddTouploadDb(getApplicationContext(), videoPathsToUpload, videoData);
		} else if (videoPathsToUpload.size() > 0) {
			Set<String> tmpBackupAllSet = new HashSet<String>();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				tmpBackupAllSet = appPrefs.getStringSet("backupAllSet",
						new HashSet<String>());
			else
				tmpBackupAllSet = UtilityBackupAll.getBackupSet();

			if (tmpBackupAllSet.size() == 0) {
				// Unlike the photo branch, an empty set makes the method store the video table
				// with setVideosidList before queueing, and write the Videos type index into the
				// preference set directly.
				UtilityBackupAll.setVideosidList(videoData);
				UtilityBackupAll.settext_Type("Videos",
						UtilityBackupAll.getUploadCount(
								getApplicationContext(), "1", "3")
								+ " Selected");
				Utility.sendTypeUpdate(getApplicationContext(),
						"5");
				queueFilesForUpload(drivePath);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					SharedPreferences.Editor edit = appPrefs.edit();
					// The set returned by getStringSet must not be modified in place, so it is
					// copied into a new HashSet before the Videos index is added.
					Set<String> tmpStrSet = new HashSet<String>(appPrefs.getStringSet(
							"backupAllSet", new HashSet<String>()));
					if (!tmpStrSet.contains(Utility.getBackupTypeIndex("Videos")))
						tmpStrSet.add(Utility.getBackupTypeIndex("Videos"));
					edit.putStringSet("backupAllSet", tmpStrSet);
					// commit writes synchronously. This method runs on the worker thread started
					// by the upload click, not on the UI thread.
					edit.commit();
				} else
					UtilityBackupAll.addToBackupSet(Utility.getBackupTypeIndex(
							"Videos"));
				UtilityBackupAll.Backupnext(
						getApplicationContext(),"Videos");
			} else {
				boolean found = UtilityBackupAll
						.isExistsInPrefSet(
								getApplicationContext(), "Videos");
				if (found) {
					/* Check if it has files in the queue to be uploaded */
					if (UtilityBackupAll.getVideosidList().size() != 0) {
						queueFilesForUpload(drivePath);
						UtilityBackupAll
								.settext_Type(
										"Videos",
										UtilityBackupAll
												.getUploadCount(
														getApplicationContext(),
														"1", "3")
												+ " Selected");
						Utility.sendTypeUpdate(getApplicationContext(),
								"5");
					}
				} else {
					queueFilesForUpload(drivePath);
					UtilityBackupAll.settext_Type("Videos",
							UtilityBackupAll.getUploadCount(
									getApplicationContext(), "1", "3")
									+ " Selected");
					Utility.sendTypeUpdate(getApplicationContext(),
							"5");
					UtilityBackupAll.AddPrefSet(getApplicationContext(),
							"Videos");
				}

			}
		}

	}

	/**
	 * Builds a URL-encoded form body with uid, pwd and p, plus pvtkey when one is present. It
	 * POSTs the body over HTTPS using Utility's socket factory and returns the response stream,
	 * unwrapped from gzip when needed. The certificate IOException raised inside is itself caught
	 * by the outer IOException handler, so callers only see "No Internet Connection".
	 */
	private InputStream postToServer(String requestUrl, String userName,
			String password, String folderPath, String pvtKey) throws IOException {
		InputStream is = null;
		HttpsURLConnection conn;
		try {
			String data = URLEncoder.encode("uid", "UTF-8") + "="
					+ URLEncoder.encode(userName, "UTF-8");
			data += "&" + URLEncoder.encode("pwd", "UTF-8") + "="
					+ URLEncoder.encode(password, "UTF-8");
			data += "&" + URLEncoder.encode("p", "UTF-8") + "="
					+ URLEncoder.encode(folderPath, "UTF-8");

			// Callers pass "" when no encrypted key is stored, and then the pvtkey field is left
			// out.
			if (pvtKey.length() > 0) {
				data += "&" + URLEncoder.encode("pvtkey", "UTF-8") + "="
						+ URLEncoder.encode(pvtKey, "UTF-8");
			}

			URL url = new URL(requestUrl);
			conn = (HttpsURLConnection) url.openConnection();
			try {
				conn.setSSLSocketFactory(Utility
						.createPingSocketFactory(getApplicationContext()));
			} catch (CertificateException | NoSuchAlgorithmException
					| KeyStoreException | KeyManagementException localCertificateException) {
				throw new IOException(getApplicationContext().getResources()
					.getString(R.string.client_certificate_exception));
			}
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Accept-Encoding", "gzip");
			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			// writeBytes keeps only the low byte of each char. The body is URL-encoded and
			// therefore ASCII, so nothing is lost.
			DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
			dos.writeBytes(data);
			dos.flush();
			dos.close();
			is = conn.getInputStream();

			// The encoding header is read after getInputStream. A gzip response is wrapped so that
			// callers always read plain text.
			String str = conn.getContentEncoding();

			if (str != null && str.equalsIgnoreCase("gzip")) {
				is = new GZIPInputStream(is);
			}

		} catch (ClientProtocolException e) {
			throw new ClientProtocolException(e.getMessage());
		} catch (IOException e) {
			throw new IOException("No Internet Connection");
		}
		return is;
	}

	/**
	 * Same request as postToServer, except that it is static, takes its context from myCon, and
	 * adds a User-Agent header carrying the app version name.
	 */
	private static InputStream postToServerWithAgent(String requestUrl, String userName,
													 String password, String folderPath, String pvtKey, String offsetCount) throws IOException {
		InputStream is = null;
		HttpsURLConnection conn;
		try {
			String data = URLEncoder.encode("uid", "UTF-8") + "="
					+ URLEncoder.encode(userName, "UTF-8");
			data += "&" + URLEncoder.encode("pwd", "UTF-8") + "="
					+ URLEncoder.encode(password, "UTF-8");
			data += "&" + URLEncoder.encode("p", "UTF-8") + "="
					+ URLEncoder.encode(folderPath, "UTF-8");

			if (pvtKey.length() > 0) {
				data += "&" + URLEncoder.encode("pvtkey", "UTF-8") + "="
						+ URLEncoder.encode(pvtKey, "UTF-8");
			}

			URL url = new URL(requestUrl);
			conn = (HttpsURLConnection) url.openConnection();
			try {
				conn.setSSLSocketFactory(Utility
						.createPingSocketFactory(myCon
								.getApplicationContext()));
			} catch (CertificateException | NoSuchAlgorithmException
					| KeyStoreException | KeyManagementException localCertificateException) {
				throw new IOException(myCon.getApplicationContext().getResources()
						.getString(R.string.client_certificate_exception));
			}
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Accept-Encoding", "gzip");
			conn.setRequestProperty("User-Agent", "CloudVault-Android(" + Utility.getVersionName(myCon) + ")");
			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
			dos.writeBytes(data);
			dos.flush();
			dos.close();
			is = conn.getInputStream();

			String str = conn.getContentEncoding();

			if (str != null && str.equalsIgnoreCase("gzip")) {
				is = new GZIPInputStream(is);
			}

		} catch (ClientProtocolException e) {
			throw new ClientProtocolException(e.getMessage());
		} catch (IOException e) {
			throw new IOException("No Internet Connection");
		}
		return is;
	}

	/**
	 * Request used by browseFolder. It always sends pvtkey, even when empty, sets an explicit form
	 * Content-Type with UTF-8, and guarantees a trailing slash on the path: "/Dev/Photos" is sent
	 * as "/Dev/Photos/".
	 */
	private InputStream postFolderRequest(String requestUrl, String userName,
			String password, String pvtKey, String filePath) throws IOException {
		InputStream is = null;
		HttpsURLConnection conn;
		try {
			// The folder path sent to the server must end with "/"
			String folder = filePath;
			if (!filePath.endsWith("/"))
				folder = filePath + "/";

			String data = URLEncoder.encode("uid", "UTF-8") + "="
					+ URLEncoder.encode(userName, "UTF-8");
			data += "&" + URLEncoder.encode("pwd", "UTF-8") + "="
					+ URLEncoder.encode(password, "UTF-8");
			data += "&" + URLEncoder.encode("pvtkey", "UTF-8") + "="
					+ URLEncoder.encode(pvtKey, "UTF-8");
			data += "&" + URLEncoder.encode("p", "UTF-8") + "="
					+ URLEncoder.encode(folder, "UTF-8");

			URL url = new URL(requestUrl);
			conn = (HttpsURLConnection) url.openConnection();
			try {
				conn.setSSLSocketFactory(Utility
						.createPingSocketFactory(getApplicationContext()));
			} catch (CertificateException | NoSuchAlgorithmException
					| KeyStoreException | KeyManagementException localCertificateException) {
				throw new IOException(getApplicationContext().getResources()
						.getString(R.string.client_certificate_exception));
			}
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded;charset=UTF-8");
			conn.setRequestProperty("Accept-Encoding", "gzip");
			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
			dos.writeBytes(data);
			dos.flush();
			dos.close();
			is = conn.getInputStream();

			String str = conn.getContentEncoding();

			if (str != null && str.equalsIgnoreCase("gzip")) {
				is = new GZIPInputStream(is);
			}
		} catch (ClientProtocolException e) {
			// Both protocol and I/O failures reach callers with the same "No Internet Connection"
			// message.
			throw new ClientProtocolException("No Internet Connection");
		} catch (IOException e) {
			throw new IOException("No Internet Connection");
		}
		return is;
	}

	/**
	 * Default-mode queueing. For each selected path it takes the Utility.getFileLengthString
	 * value, the rotation and a thumbnail checksum, then skips duplicates. Each remaining file
	 * gets a 13-entry positional metadata list, inserted into the upload table unless
	 * Utility.isUploadQueued already reports it. The result is a count of files as decimal text.
	 */
	private String queueFilesForUpload(String folderPath) {
		String status = "";
		int count = 0, rotation = 0;
		Boolean exists = false;
		
		// Push the files onto the backup list
		HashMapEntitiy md5ChkInsert = new HashMapEntitiy();
		
		for (int j = 0; j < selectedPaths.size(); j++) {
			/* Pull out the details to insert */
			Uri imageUri = Uri.fromFile(new File(selectedPaths.get(j)));

			String fileNew = selectedPaths.get(j).substring(
					selectedPaths.get(j).lastIndexOf("/") + 1);
			String mimetype = Utility.getMimeTypeFromPath(fileNew);
			String imageDate = pathToDate.get(selectedPaths.get(j));
			String source = pathToSource.get(selectedPaths.get(j));
			String chkSum;

			// In the new backup approach this value also serves as thumbChksum, so duplicate
			// detection compares these strings.
			chkSum = Utility.getFileLengthString(selectedPaths.get(j));
			
			rotation = Utility.getImageRotation(getApplicationContext(), imageUri);
			
			String thumbChksum = "";

			// In the old approach, the local MD5 cache keyed by "folderPath/name" is checked
			// first. On a miss ThumbnailChecksum computes the checksum, which is stored for the
			// next lookup. An exception leaves thumbChksum as "".
			if (Utility.isNewBackupApproach(getApplicationContext())) {
				thumbChksum = chkSum;
			} else {
					try {
						if (UtilityBackupAll.getLocalMd5().containsKey(folderPath + "/" + fileNew)) {
							thumbChksum = UtilityBackupAll.getLocalMd5().get(folderPath + "/" + fileNew);
						} else {
							thumbChksum = ThumbnailChecksum.computeChecksum(getApplicationContext(),
									selectedPaths.get(j), pathToId.get(selectedPaths.get(j)), Utility.getMimeTypeFromPath(selectedPaths.get(j)));
							UtilityBackupAll.AddItemToLocalMd5(folderPath + "/" + fileNew, thumbChksum);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
			}

			if (Utility.isNewBackupApproach(getApplicationContext())) {
				// md5ChkInsert is local to this call, so new-approach duplicate detection only
				// spans this batch. For example, if two selected files both yield "1024" under the
				// same folder, the second gets exists=true and is skipped.
				if (md5ChkInsert.conatainsCommonpath(folderPath)) {
					ArrayList<String> hashCodeList = md5ChkInsert
							.getMd5ChecklistForCommonPath(folderPath);
					if (hashCodeList.contains(thumbChksum)) {
						exists = true;
					} else {
						exists = false;
					}
					if(!exists)	{ hashCodeList.add(thumbChksum); md5ChkInsert.addToMd5ChecklistForCommonPath(folderPath, hashCodeList); }
				}
				else { // folderPath not in the hashtable
					ArrayList<String> hashcodeList = new ArrayList<String>();
					hashcodeList.add(thumbChksum);
					md5ChkInsert.addToMd5ChecklistForCommonPath(folderPath, hashcodeList);
					exists = false;
				}
			} else {
				// The old approach instead asks Utility.updateRecordBoolean whether this folder
				// and checksum are already recorded.
				exists = Utility
					.updateRecordBoolean(getApplicationContext(), folderPath, thumbChksum, "3");
			}

			if (!exists) {
				// The entry order is positional and read by insertDataToUploadTable_loader: name,
				// full path, folder, rotation, length string, "3", date, "1", type flag, checksum,
				// user name, "0", source.
				ArrayList<String> metadata = new ArrayList<String>();
				metadata.add(fileNew);
				metadata.add(selectedPaths.get(j));
				metadata.add(folderPath);
				metadata.add("" + rotation);
				metadata.add(chkSum);
				metadata.add("3");
				// A null, empty or "-1" date falls back to the current time in milliseconds.
				if ((imageDate != null) && !imageDate.equals("")
						&& !(imageDate.equalsIgnoreCase("-1")))
					metadata.add(imageDate);
				else
					metadata.add(Utility.getCurrentTimeMillis().toString());
				metadata.add("1");

				// The type flag is "0" when the mime type contains "image" and "1" otherwise.
				if (mimetype.indexOf("image") != -1) {
					metadata.add("0");
				} else {
					metadata.add("1");
				}
					
				metadata.add(thumbChksum);
				metadata.add(AppPreferences.getPreferences().getString("username",""));
				metadata.add("0");
			if (source != null)
				metadata.add(source);
			else
				metadata.add("x");
			// Skips the insert when Utility.isUploadQueued finds this path already queued under
			// the same folder with code "3".
			if(!Utility.isUploadQueued(getApplicationContext(), selectedPaths.get(j), "3", folderPath))
				UtilityBackupAll.insertDataToUploadTable_loader(metadata,getApplicationContext()); // Queue the file
				count++;
			}
		}

		status = "" + count;
		return status;
	}

	/**
	 * Backupall variant. Each file goes under folderPath plus the name of its own parent folder,
	 * through UtilityBackupAll.insertDataToUploadTable_loader and without an isFileQueued check. Returns the count
	 * as decimal text; "0" means nothing was queued.
	 */
	private String queueFilesInFolder(String folderPath) {
		String status = "";
		int count = 0, rotation = 0;
		boolean exists = false;

		HashMapEntitiy md5ChkInsert = new HashMapEntitiy();
		// Push the files onto the backup list
		for (int j = 0; j < selectedPaths.size(); j++) {
			// Pull out the details to insert
			Uri imageUri = Uri.fromFile(new File(selectedPaths.get(j)));

			String fileNew = selectedPaths.get(j).substring(
					selectedPaths.get(j).lastIndexOf("/") + 1);
			String mimetype = Utility.getMimeTypeFromPath(fileNew);
			String source = pathToSource.get(selectedPaths.get(j));
			String imageDate = pathToDate.get(selectedPaths.get(j));
			String chkSum;

			chkSum = Utility.getFileLengthString(selectedPaths.get(j));
			rotation = Utility.getImageRotation(getApplicationContext(), imageUri);
			String thumbChksum = "";
			// srcFolderPath is the file's parent directory and tempBucketName its last segment.
			// For example, ".../DCIM/Camera/a.jpg" with folderPath "/Dev/Photos" gives
			// destFolderPath "/Dev/Photos/Camera".
			String srcFolderPath = selectedPaths.get(j).substring(0, selectedPaths.get(j).lastIndexOf("/"));

			String tempBucketName = srcFolderPath.substring(srcFolderPath.lastIndexOf("/") + 1);

			String destFolderPath = "";

			// Joins with exactly one slash whether or not folderPath already ends in "/".
			if(folderPath.endsWith("/"))
				destFolderPath =  folderPath + tempBucketName;
			else
				destFolderPath =  folderPath + "/" + tempBucketName;

			if (Utility.isNewBackupApproach(getApplicationContext())) {
				thumbChksum = chkSum;
			} else {
				try {
					if (UtilityBackupAll.getLocalMd5().containsKey(destFolderPath + "/"
							+ fileNew)) {
						thumbChksum = UtilityBackupAll.getLocalMd5().get(destFolderPath
								+ "/" + fileNew);
					} else {
						thumbChksum = ThumbnailChecksum.computeChecksum(getApplicationContext(),
								selectedPaths.get(j), pathToId.get(selectedPaths.get(j)), Utility.getMimeTypeFromPath(selectedPaths.get(j)));
						UtilityBackupAll.AddItemToLocalMd5(destFolderPath + "/" + fileNew,thumbChksum);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// The batch-local duplicate check is keyed by destFolderPath, so equal checksums in
			// different source folders are both queued.
			if(Utility.isNewBackupApproach(getApplicationContext())) {
			if (md5ChkInsert.conatainsCommonpath(destFolderPath)) {
				ArrayList<String> hashCodeList = md5ChkInsert
						.getMd5ChecklistForCommonPath(destFolderPath);
						exists = hashCodeList.contains(thumbChksum);
						if (!exists) {
							hashCodeList.add(thumbChksum);
							md5ChkInsert.addToMd5ChecklistForCommonPath(destFolderPath,
									hashCodeList);
						}
					} else { // destFolderPath not in the hashtable
						ArrayList<String> hashcodeList = new ArrayList<String>();
						hashcodeList.add(thumbChksum);
						md5ChkInsert.addToMd5ChecklistForCommonPath(destFolderPath, hashcodeList);
						exists = false;
					}

			}
			else
				exists = Utility.updateRecordBoolean(getApplicationContext(), destFolderPath, thumbChksum, "3");

			if (!exists) {
				ArrayList<String> metadata = new ArrayList<String>();
				metadata.add(fileNew);
				if (selectedPaths.size() > 0)
					metadata.add(selectedPaths.get(j));

				metadata.add(destFolderPath);
				metadata.add("" + rotation);
				metadata.add(chkSum);
				metadata.add("3");
				if ((imageDate != null) && !imageDate.equals("")
						&& !(imageDate.equalsIgnoreCase("-1")))
					metadata.add(imageDate);
				else
					metadata.add(Utility.getCurrentTimeMillis().toString());

				metadata.add("1");
				// type 1: video
				if (mimetype.indexOf("image") != -1) {
					metadata.add("0");
				} else {
					metadata.add("1");
				}
				metadata.add(thumbChksum);
				metadata.add(AppPreferences.getPreferences().getString("username",""));
				metadata.add("0");
				if(source != null)
					metadata.add(source);
				else
					metadata.add("x");
				UtilityBackupAll.insertDataToUploadTable_loader(metadata,getApplicationContext()); // Queue the file
				count++;
			}
		}
		status = "" + count;
		return status;
	}

	/**
	 * Lowercases the path and returns its String.hashCode as decimal text, so paths that differ
	 * only in case give the same id. The queries compare BUCKET_ID against this value.
	 */
	public static String computeBucketId(String folderPath)
	{
		return String.valueOf(folderPath.toLowerCase().hashCode());
	}

	/**
	 * Old-approach checksum fetch. For each folder it POSTs to getMD5List and parses the XML. On
	 * SUCCESS, default mode clears and refills UtilityBackupAll's checklist with md5 mapped to
	 * "folder/name", while other modes store "folder/name" to md5 in the local MD5 cache. The
	 * returned status holds the outcome of the most recent folder that set it.
	 */
	private String fetchMd5List(ArrayList<String> imageFilePaths) {
		SharedPreferences appPrefs = AppPreferences.getPreferences();
		String userName = appPrefs.getString("username","");
		String password = appPrefs.getString("password","");
		String serverName = appPrefs.getString("servername","");
		String oauthKeyEnc = appPrefs.getString("encpassword","");
		serverName = appPrefs.getString("servername","");

		String pvtKey = "";
		// The private key is decrypted only when "encpassword" is non-empty. Otherwise the empty
		// string is passed on and postToServer omits the field.
		if (oauthKeyEnc != null && !oauthKeyEnc.equalsIgnoreCase(""))
			pvtKey = Utility.decryptPassword(getApplicationContext(),
					oauthKeyEnc);
		else
			pvtKey = oauthKeyEnc;

		String status = null;
		String errMsg = null;
		String serverURL = "https://" + serverName + "/"
				+ "sc/evs/getMD5List";
		String folderPath = "";

		// A null list is treated as empty, and in that case the method returns null.
		if (imageFilePaths == null) {
			imageFilePaths = new ArrayList<String>();
		}

		ArrayList<String> imgPathList = imageFilePaths;

		for (int index = 0; index < imgPathList.size(); index++) {

			folderPath = imgPathList.get(index);
			// When both photo and video status flags are set, the folder is skipped without a
			// request and status keeps its previous value.
			if (UtilityBackupAll.getPhotoStatus() && (UtilityBackupAll.getVideoStatus())) {
				continue;
			}

			// Post to server
			InputStream iStream = null;
			ByteArrayOutputStream os = null;

			try {
				iStream = postToServer(serverURL, userName,
						password, (folderPath + "/"), pvtKey);

				os = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int read;
				while ((read = iStream.read(buffer)) >= 0) {
					os.write(buffer, 0, read);
				}
				byte[] response = os.toByteArray();

				errMsg = new String(response, "UTF-8");

				// Close the stream
				try {
					iStream.close();
					os.close();
				} catch (Exception ex) {
				}
				// The streams are nulled after closing. The finally block's close calls then fail
				// on null and are absorbed by its catch.
				iStream = null;
				os = null;

				if (errMsg.trim().equals("")) {
					status = "Server not responding";
				} else {

					XmlResponseHandler objXmlResponse = new XmlResponseHandler(
							8, getApplicationContext());
					objXmlResponse.parseString(errMsg);

					String status_msg = objXmlResponse.getResult();

					if (status_msg.equalsIgnoreCase("SUCCESS")) {

						ArrayList<Hashtable<String, String>> browseList = objXmlResponse.getItems();
						Boolean isMd5DataPresent = objXmlResponse.getMd5Flag();

						// Default mode clears the shared checklist before each successful folder's
						// entries are added.
						if (launchedFrom.equalsIgnoreCase("")) {
							UtilityBackupAll.clearMd5Checklist();
						}
						for (int i = 0; i < browseList.size(); i++) {
							// Entries are read only from index 1. The first item of the parsed
							// list is skipped.
							if (i != 0) {
								Hashtable<String, String> folderContents = browseList
										.get(i);
								if (isMd5DataPresent) {
									String md5str = folderContents.get("md5");
									String bkpFileName = folderContents
											.get("name");

										if (launchedFrom.equalsIgnoreCase("")) {
											UtilityBackupAll.addToMd5Checklist(md5str,
												(folderPath + "/" + bkpFileName));
										} else {
											UtilityBackupAll.AddItemToLocalMd5(
												(folderPath + "/" + bkpFileName),md5str);
										}

								} else {
									String resName = folderContents
											.get("resname");
									String size = folderContents.get("size");

								}

							}

						}
						status = "SUCCESS";
					} else { // if status_msg is !"SUCCESS"

						// An "INVALID SERVER ADDRESS" result starts a background address refresh
						// and leaves status unchanged, so for a first folder it stays null. The
						// current request is not retried.
						if (status_msg.indexOf("INVALID SERVER ADDRESS") != -1) {
							reauthenticateInBackground();
						} else {
							status = "Server not responding";
						}
					}
				}
			} catch (ClientProtocolException e) {
				status = "Protocol not working(401 Unauthorised.) ";
			} catch (IOException e) {
				status = "No Internet Connection";
			} catch (Exception e) {
				status = "Operation failed.Try again.";
			} finally {
				try {
					iStream.close();
					os.close();
				} catch (Exception ex) {
				}

			}

		}
		return status;
	}

	/**
	 * Reads the stored credentials on a new thread and calls
	 * AccountLoginHelper.fetchServerAddress. The caller does not wait for it to finish.
	 */
	private void reauthenticateInBackground() {
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				SharedPreferences appPrefs = AppPreferences
						.getPreferences();
				String userName = appPrefs.getString("username", "");
				String password = appPrefs.getString("password", "");

				AccountLoginHelper.fetchServerAddress(userName, password, getApplicationContext());
			}
		};
		Thread mythread = new Thread(runnable);
		mythread.start();
	}

	/**
	 * Must run on the UI thread, after onCreate has found the buttons, because it touches views.
	 * It reads the thumbnail dimensions, fills displayedPaths for the given mode and resets
	 * selectedPaths. It then wires the scroll and item-click listeners and sets the count text,
	 * the upload button and the empty message to match.
	 */
	private void loadMediaList(String path) {
		thumbnailSize = getResources().getDimensionPixelSize(
				R.dimen.image_phone_gallery_thumbnail_size);
		thumbnailSpacing = getResources().getDimensionPixelSize(
				R.dimen.image_phone_gallery_thumbnail_spacing);

		displayedPaths = new ArrayList<String>();

		ArrayList<String> cameraMedia = null;
		ArrayList<String> backupMedia = null;

		if (!path.equals("")) {
			if (path.equals("photo")) {// Photo
				displayedPaths = listImagesInFolder(bucketPath);
			} else if (path.equals("video")) {// Video
				displayedPaths = listVideosInFolder(bucketPath);
			}
		} else {
			displayedPaths = new ArrayList<String>();
			// Load camera media from the URI
			cameraMedia = loadCameraMedia();
			// Load the other media from the URI
			backupMedia = loadOtherMedia();
			if (cameraMedia != null && cameraMedia.size() > 0) {
				displayedPaths.addAll(cameraMedia);
			}
			if (backupMedia != null && backupMedia.size() > 0) {
				displayedPaths.addAll(backupMedia);
			}
			cameraMedia.clear();
			backupMedia.clear();
		}
		currentFolder = path;

		selectedPaths = new ArrayList<String>();
		// In backupall mode the selection is restored from the upload table, using "0" for photos
		// and "1" for videos. getView then shows these paths as checked.
		if (displayType.equalsIgnoreCase("photo")
				&& launchedFrom.equalsIgnoreCase("backupall")) {
			selectedPaths = UtilityBackupAll
					.getUploadPaths(getApplicationContext(),
							"3", "0");
		} else if (displayType.equalsIgnoreCase("video")
				&& launchedFrom.equalsIgnoreCase("backupall")) {
			selectedPaths = UtilityBackupAll
					.getUploadPaths(getApplicationContext(),
							"3", "1");
		} else {
			selectedPaths = new ArrayList<String>();
		}

		gridView = (GridView) findViewById(R.id.PhoneImageGrid);
		gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView listView, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}

			@Override
			public void onScrollStateChanged(AbsListView view,
					int scrollState) {
				// Only a fling counts as scrolling. Idle or touch scrolling clears the flag and
				// wakes waiters.
				setScrolling(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING);
			}
		});

		ProgressBar pb = (ProgressBar) this
				.findViewById(R.id.title_progress_bar);
		emptyView = (TextView) this.findViewById(R.id.empty);
		cancelButton.setOnClickListener(this);
		uploadButton.setOnClickListener(this);
		pb.setVisibility(View.GONE);
		totalCountText = (TextView) this.findViewById(R.id.total_count);

		// The initial state uses the string resource for "selected"; the click handler below
		// writes the literal " Selected".
		if (selectedPaths.size() > 0) {
			uploadButton.setEnabled(true);
			totalCountText.setVisibility(View.VISIBLE);
			totalCountText.setTextColor(Color.WHITE);
			totalCountText.setText(selectedPaths.size() + " "
					+ getResources().getString(R.string.selected));
		} else {
			uploadButton.setEnabled(false);
			totalCountText.setVisibility(View.GONE);
		}

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {

				// getView tags each checkbox with its position as a string, so this lookup finds
				// the box of the tapped item. If none is found, the tap is ignored.
				CheckBox checkbox = (CheckBox) v.findViewWithTag(""
						+ position);

				if (checkbox != null) {
					// Untoggles a checked item: removes it from the map and the selection and
					// hides the box. In backupall mode it also calls Utility.unselectFile with "0"
					// for photos or "1" for videos.
					if (gridAdapter.checkedPositions.containsKey(position)) {

						// Grid item is already checked; uncheck it
						gridAdapter.checkedPositions.remove(position);
						String path = displayedPaths.get(position);

						// remove the file from selectedPaths arrayList
						selectedPaths.remove(path);
						checkbox.setVisibility(View.INVISIBLE);
						checkbox.setChecked(false);
						if (displayType.equalsIgnoreCase("photo")
								&& launchedFrom.equalsIgnoreCase("backupall")) {
							Utility
									.unselectFile(getApplicationContext(), path,
											"0", "3");
						} else if (displayType.equalsIgnoreCase("video")
								&& launchedFrom.equalsIgnoreCase("backupall")) {
							Utility
									.unselectFile(getApplicationContext(), path,
											"1", "3");
						}

					} else {// Check the item unless it is already synced
						// getView records each rendered position in syncedPositions, so items
						// already on the server cannot be checked.
						if (!gridAdapter.syncedPositions.get(position)) {
							gridAdapter.checkedPositions.put(position, true);
							String path = displayedPaths.get(position);
							// add the file to selectedPaths arrayList
							selectedPaths.add(path);
							checkbox.setVisibility(View.VISIBLE);
							checkbox.setChecked(true);
							uploadButton.setEnabled(true);

						}

					}

					// Recomputes the counter and button after every toggle. With nothing selected
					// the counter is hidden and upload is disabled.
					if (selectedPaths.size() > 0) {
						uploadButton.setEnabled(true);
						totalCountText.setVisibility(View.VISIBLE);
						totalCountText.setTextColor(Color.WHITE);
						totalCountText.setText(selectedPaths.size()
								+ " Selected");
					} else {
						totalCountText.setVisibility(View.INVISIBLE);
						uploadButton.setEnabled(false);
					}
				}
			}
		});
		// If no files display the info message
		if (displayedPaths.size() == 0) {
			emptyView.setText(R.string.no_files);
			emptyView.setVisibility(View.VISIBLE);
		}
		else
			emptyView.setVisibility(View.INVISIBLE);
	}

	/**
	 * Removes any fragment tagged with the id, then shows a DialogFragmentHandler for that id
	 * under the tag "dialog", which is the tag dismissDialog later looks up.
	 */
	public void showProgressDialog(int id) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		Fragment prev = getSupportFragmentManager().findFragmentByTag(String.valueOf(id));
		if (prev != null) {
			transaction.remove(prev);
		}
		DialogFragmentHandler newFragment = new DialogFragmentHandler(
				id);
		newFragment.show(transaction, "dialog");

	}

	/**
	 * Expects "STATUS:token". For example, "SUCCESS:abc" opens the web backup with "abc", while
	 * any other status toasts the part after the first colon. A string with no colon is ignored,
	 * and only the second split segment is used.
	 */
	@Override
	public void onResult(String jobStatus) {
		dismissUpgradeFragment();

		if (jobStatus.indexOf(":") != -1) {
			String status[] = jobStatus.split(":");
			String token = status[1];
			if (status[0].equalsIgnoreCase("SUCCESS")) {
				openWebBackup(token);
			} else {
				Utility.showShortToast(
						getApplicationContext(), token);
			}
		}
	}

	/**
	 * Creates a cursor loader over DbUploadInfo rows whose uploadstatus is 0 or 2 and passes it to
	 * a new UtilityBackupAll. onLoadFinished only dismisses the dialog and never reads the cursor.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {

		DbUploadInfo db = new DbUploadInfo(getApplicationContext());
		loader = new UploadSQLiteCursorLoader(this,
				db, "", null,
				"uploadstatus=0 OR uploadstatus=2", null, null);

		new UtilityBackupAll(loader);
		return loader;
	}

	/*Query to Get Images*/
	public Cursor queryImagesInBucket(Context context,
			String type) {
		Cursor cursor = null;
		try {
			String[] projection = { ImageColumns._ID,
					ImageColumns.DATA, ImageColumns.DATE_TAKEN };

			String WHERE_CLAUSE_IMG = ImageColumns.BUCKET_ID
					+ " <> ?";
			// The comparison is case-insensitive, so "Camera" also selects the camera bucket.
			if (type
					.equalsIgnoreCase("camera")) {
				WHERE_CLAUSE_IMG = ImageColumns.BUCKET_ID
						+ " = ?";
			}

			String[] whereArgs = { cameraBucketId };

			cursor = context.getContentResolver().query(
					android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					projection, WHERE_CLAUSE_IMG, whereArgs,
					ImageColumns.DATE_TAKEN + " DESC");

			if (pathToId == null)
				pathToId = new Hashtable<String, String>();

			if (cursor != null && cursor.moveToFirst()) {

				do {
					int columnIndex = cursor
							.getColumnIndexOrThrow(ImageColumns.DATA);
					int columnIndexId = cursor
							.getColumnIndexOrThrow(ImageColumns._ID);

					String tmpImgPath = cursor.getString(columnIndex);
					String tmpImgId = cursor.getString(columnIndexId);
					pathToId.put(tmpImgPath, tmpImgId);
				} while (cursor.moveToNext());

			}

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			cursor = null;
		} catch (Exception e) {
			cursor = null;
		}
		return cursor;
	}

	/*Query to Get Videos*/
	public Cursor queryVideosInBucket(Context context,
			String type) {

		Cursor cursor = null;
		try {
			String[] projection = { Video.Media._ID,
					Video.Media.DATA, Video.Media.DATE_TAKEN };

			String WHERE_CLAUSE_IMG = Video.Media.BUCKET_ID
					+ " <> ?";
			if (type
					.equalsIgnoreCase("camera")) {
				WHERE_CLAUSE_IMG = Video.Media.BUCKET_ID
						+ " = ?";
			}

			String[] whereArgs = { cameraBucketId };

			cursor = context.getContentResolver().query(
					Video.Media.EXTERNAL_CONTENT_URI, projection,
					WHERE_CLAUSE_IMG, whereArgs,
					Video.Media.DATE_TAKEN + " DESC");

			if (pathToId == null)
				pathToId = new Hashtable<String, String>();

			if (cursor != null && cursor.moveToFirst()) {

				do {
					int columnIndex = cursor
							.getColumnIndexOrThrow(Video.Media.DATA);
					int columnIndexId = cursor
							.getColumnIndexOrThrow(Video.Media._ID);

					String tmpImgPath = cursor.getString(columnIndex);
					String tmpImgId = cursor.getString(columnIndexId);
					pathToId.put(tmpImgPath, tmpImgId);
				} while (cursor.moveToNext());
			}

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			cursor = null;
		} catch (Exception e) {
			cursor = null;
		}
		return cursor;
	}

	/**
	 * Lists images directly inside folderPath. DATA must start with the folder path, and the
	 * bucket display name must equal its last segment. For example, ".../DCIM/Camera" gives the
	 * args ".../DCIM/Camera%" and "Camera", so a subfolder whose path shares the prefix is
	 * excluded. It fills pathToId, and pathToDate for non-null dates. It returns null when the
	 * query or reading throws.
	 */
	public ArrayList<String> listImagesInFolder(String folderPath) {
		Cursor imageCursor = null;
		String imagePath = "";
		ArrayList<String> pathsToReturn = null;

		try {

			String folderName = folderPath
					.substring(folderPath.lastIndexOf("/") + 1);
			imagePath = folderPath + "%";

			String[] projection = { ImageColumns._ID,
					ImageColumns.DATA, ImageColumns.DATE_TAKEN };
			final String orderBy = ImageColumns.DATE_TAKEN
					+ " DESC";

			String selection = ImageColumns.DATA
					+ " like ? AND " + ImageColumns.BUCKET_DISPLAY_NAME + " = ?";

			String[] selectionArgs = {imagePath, folderName};

			imageCursor = getApplicationContext()
					.getContentResolver().query(
							Media.EXTERNAL_CONTENT_URI,projection
							, selection, selectionArgs,
							orderBy);

			if (pathToId == null)
				pathToId = new Hashtable<String, String>();
			if (pathToDate == null)
				pathToDate = new Hashtable<String, String>();

			// The list is sized from the cursor's row count before the rows are read.
			pathsToReturn = new ArrayList<String>(imageCursor.getCount());

			if (imageCursor != null && imageCursor.moveToFirst()) {
				do {
					int columnIndex = imageCursor
							.getColumnIndexOrThrow(ImageColumns.DATA);
					int columnIndexId = imageCursor
							.getColumnIndexOrThrow(ImageColumns._ID);
					int columnIndexDate = imageCursor
							.getColumnIndexOrThrow(ImageColumns.DATE_TAKEN);

					String tmpImgPath = imageCursor
							.getString(columnIndex);
					String tmpImgId = imageCursor
							.getString(columnIndexId);
					String tmpImgDate = imageCursor
							.getString(columnIndexDate);

					// hashtable value shouldn't be null
					if (tmpImgDate != null) {
						pathToDate.put(tmpImgPath, tmpImgDate);
					}

					pathToId.put(tmpImgPath, tmpImgId);
					pathsToReturn.add(tmpImgPath);

				} while (imageCursor.moveToNext());
			}
			// Close the cursor once all paths are stored
			imageCursor.close();
		} catch (Exception e) {
			Log.e("", "");
		} finally {
			
		}

		return pathsToReturn;

	}

	/**
	 * Camera images and videos together, merged by SortCursor on DATE_TAKEN, then reversed.
	 * Fills pathToDate and pathToMediaId. The source cursors are closed once the merge is read.
	 */
	public ArrayList<String> loadCameraMedia() {
		SortCursor mergedCursor = null;
		Cursor imageCursor = null;
		Cursor videoCursor = null;
		ArrayList<String> pathsToReturn = null;
		int index = 0;

		try {
			imageCursor = queryImagesInBucket(
					getApplicationContext(), "camera");
			videoCursor = queryVideosInBucket(
					getApplicationContext(), "camera");

			// Merge both cursors into one, ordered by date taken
			mergedCursor = new SortCursor(new Cursor[] { (imageCursor == null) ? null : imageCursor, (videoCursor == null) ? null : videoCursor }, android.provider.MediaStore.Images.ImageColumns.DATE_TAKEN);
			// Copy the merged cursor into the ArrayList so that the result
			// outlives the closed cursors
			pathsToReturn = new ArrayList<String>();

			if (mergedCursor.getCount() > 0) {
				if (mergedCursor.moveToFirst()) {
					do {
						// Column 1 is DATA in both projections (_ID, DATA, DATE_TAKEN) of
						// queryImagesInBucket and queryVideosInBucket, so this reads the same
						// value as dataColumnPath. Reordering either projection changes which value
						// gets listed.
						String tmpImgPath = mergedCursor.getString(1);

						int columnIndex = mergedCursor
								.getColumnIndexOrThrow(Images.Media.DATA);
						int columnIndexId = mergedCursor
								.getColumnIndexOrThrow(android.provider.MediaStore.Images.ImageColumns._ID);
						int columnIndexDate = mergedCursor
								.getColumnIndexOrThrow(Images.Media.DATE_TAKEN);

						String dataColumnPath = mergedCursor
								.getString(columnIndex);
						String tmpImgId = mergedCursor
								.getString(columnIndexId);
						String tmpImgDate = mergedCursor
								.getString(columnIndexDate);
						// Both maps are keyed by the DATA column value.
						pathToDate.put(dataColumnPath, tmpImgDate);
						pathToMediaId.put(dataColumnPath, tmpImgId);
						pathsToReturn.add(index++, tmpImgPath);
					} while (mergedCursor.moveToNext());
				}
			}
			mergedCursor.close();
			if (imageCursor != null)
				imageCursor.close();
			if (videoCursor != null)
				videoCursor.close();

			// Reversing flips the merged cursor's order, so the grid shows the opposite of
			// SortCursor's iteration order.
			Collections.reverse(pathsToReturn);
		} catch (Exception e) {
			e.printStackTrace();
			mergedCursor.close();
			imageCursor.close();
			videoCursor.close();
		}

		return pathsToReturn;
	}

	/**
	 * Same merge as loadCameraMedia but over every non-camera bucket. Column 1 is DATA in both
	 * projections, so tmpImgPath matches dataColumnPath.
	 */
	public ArrayList<String> loadOtherMedia() {
		SortCursor mergedCursor = null;
		Cursor imageCursor = null;
		Cursor videoCursor = null;
		ArrayList<String> pathsToReturn = null;
		int index = 0;

		try {
			imageCursor = queryImagesInBucket(
					getApplicationContext(), "");
			videoCursor = queryVideosInBucket(
					getApplicationContext(), "");

			// Merge both cursors into one, ordered by date taken
			mergedCursor = new SortCursor(new Cursor[] { (imageCursor == null) ? null : imageCursor, (videoCursor == null) ? null : videoCursor }, android.provider.MediaStore.Images.ImageColumns.DATE_TAKEN);
			// Copy the merged cursor into the ArrayList so that the result
			// outlives the closed cursors

			pathsToReturn = new ArrayList<String>();

			if (mergedCursor.getCount() > 0) {
				if (mergedCursor.moveToFirst()) {
					do {
						String tmpImgPath = mergedCursor.getString(1);

						int columnIndex = mergedCursor
								.getColumnIndexOrThrow(Images.Media.DATA);
						int columnIndexId = mergedCursor
								.getColumnIndexOrThrow(android.provider.MediaStore.Images.ImageColumns._ID);
						int columnIndexDate = mergedCursor
								.getColumnIndexOrThrow(Images.Media.DATE_TAKEN);

						String dataColumnPath = mergedCursor
								.getString(columnIndex);
						String tmpImgId = mergedCursor
								.getString(columnIndexId);
						String tmpImgDate = mergedCursor
								.getString(columnIndexDate);
						pathToDate.put(dataColumnPath, tmpImgDate);
						pathToMediaId.put(dataColumnPath, tmpImgId);
						pathsToReturn.add(index++, tmpImgPath);
					} while (mergedCursor.moveToNext());
				}
			}
			mergedCursor.close();
			if (imageCursor != null)
				imageCursor.close();
			if (videoCursor != null)
				videoCursor.close();

			Collections.reverse(pathsToReturn);
		} catch (Exception e) {
			e.printStackTrace();
			mergedCursor.close();
			imageCursor.close();
			videoCursor.close();
		}

		return pathsToReturn;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader,
			Cursor cursor) {

		dismissDialog();

	}

	@Override
	public void onLoaderReset(Loader<Cursor> objLoader) {

	}

	/**
	 * Old-approach sync for backupall mode. It fetches the server's MD5 tree for chkSumPath and
	 * fills md5Cache from the local rows in cursor, grouped by lowercased folder. It then drops
	 * every server checksum that is also known locally, inserts those that are not, and finally
	 * passes the local leftovers to updateFileRecord. The method closes the given cursor on the
	 * success paths and absorbs every error silently.
	 */
	public void syncMd5Tree(String chkSumPath,
			final Context context, String offsetCount, Cursor cursor) {

		SharedPreferences appPrefs = AppPreferences.getPreferences();
		String userName = appPrefs.getString("username", "");
		String password = appPrefs.getString("password", "");
		String serverName = appPrefs.getString("servername", "");

		String oauthKeyEnc = appPrefs.getString("encpassword","");

		String pvtKey = "";
		if (oauthKeyEnc != null && !oauthKeyEnc.equalsIgnoreCase(""))
			pvtKey = Utility.decryptPassword(context, oauthKeyEnc);
		else
			pvtKey = oauthKeyEnc;

		InputStream is = null;
		String errMsg = null;
		String serverURL = "https://" + serverName + "/"
				+ "sc/evs/getMD5Tree";
		// The trailing slash is added for the request and stripped again below.
		// "/Dev/Photos/Camera" is sent as "/Dev/Photos/Camera/", and deleteFileByName receives
		// "/Dev/Photos/Camera".
		if (!chkSumPath.endsWith("/"))
			chkSumPath = chkSumPath + "/";

		ByteArrayOutputStream os = null;

		try {
			is = postToServerWithAgent(serverURL, userName,
					password, chkSumPath, pvtKey, offsetCount);

			// Read response
			os = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int read;
			while ((read = is.read(buffer)) >= 0) {
				os.write(buffer, 0, read);
			}
			byte[] response = os.toByteArray();

			errMsg = new String(response, "UTF-8");
			// Close the stream
			try {
				is.close();
				os.close();
			} catch (Exception ex) {
			}
			is = null;
			os = null;

			if (!errMsg.trim().equals("")) {
				XmlResponseHandler objXmlResponse = new XmlResponseHandler(
						8, context);
				objXmlResponse.parseString(errMsg);
				String status_msg = objXmlResponse.getResult();
				if (status_msg.equalsIgnoreCase("SUCCESS")) {

					ArrayList<Hashtable<String, String>> browseList = objXmlResponse
							.getItems();
					Boolean isMd5DataPresent = objXmlResponse.getMd5Flag();
					// The cache is replaced before the empty-folder check, so an empty server
					// folder leaves the adapter with an empty cache.
					md5Cache = new HashMapEntitiy();
					// Empty folder on the server
					if (objXmlResponse.hasNoRecords()) {

						Utility.deleteFileByName(
								context,
								(chkSumPath.substring(0,
										chkSumPath.lastIndexOf("/"))));
						if (cursor != null) {
							cursor.close();
						}
						return;
					}

					// Load the locally stored checksums per folder

					if (isMd5DataPresent && cursor != null
							&& cursor.getCount() > 0) {
						cursor.moveToFirst();
						do {

							// Paths are lowercased so they match the lowercased server folders
							// below. Checksums keep their case.
							String md5filepath = cursor
									.getString(
											cursor.getColumnIndex("md5filepath"))
									.toLowerCase();
							String md5filecommonpath = cursor
									.getString(
											cursor.getColumnIndex("md5filecommonpath"))
									.toLowerCase();
							String md5filechksum = cursor
									.getString(cursor.getColumnIndex("md5filechecksum"));
							// Each local checksum is also recorded against its file path in the
							// cache's backup-all table.
							md5Cache.addtomd5CheckBackupALL(md5filechksum,md5filepath);

							if (md5Cache.conatainsCommonpath(md5filecommonpath)) {
								ArrayList<String> hashCodeList = md5Cache
										.getMd5ChecklistForCommonPath(md5filecommonpath);
								hashCodeList.add(md5filechksum);
								md5Cache.addToMd5ChecklistForCommonPath(md5filecommonpath,
										hashCodeList);
							} else {
								ArrayList<String> hashCodeList = new ArrayList<String>();
								hashCodeList.add(md5filechksum);
								md5Cache.addToMd5ChecklistForCommonPath(md5filecommonpath,
										hashCodeList);
							}

						} while (cursor.moveToNext());
					}
					if (cursor != null)
						cursor.close();

					for (int i = 0; i < browseList.size(); i++) {
						if (i != 0) {
							Hashtable<String, String> folderContents = browseList
									.get(i);
							if (isMd5DataPresent) {
								String md5 = folderContents.get("md5");
								String serverFilePath = folderContents
										.get("file_path");
								String serverFolderPath = serverFilePath
										.substring(
												0,
												serverFilePath
														.lastIndexOf("/"));
								// always compare in lower case
								String commonfolderpath = serverFolderPath
										.toLowerCase();

								// Worked example: the local folder "/dev/photos/camera" holds [a,
								// b] and the server lists a. a is removed, leaving [b]. After the
								// loop, b is sent to updateFileRecord.
								if (md5Cache.conatainsCommonpath(commonfolderpath)) {

									ArrayList<String> hashCodeList = md5Cache
											.getMd5ChecklistForCommonPath(commonfolderpath);
									int md5chksPos = hashCodeList
											.indexOf(md5);
									// Checksum already known locally: drop it from the list
									if (md5chksPos != -1) {
										hashCodeList.remove(md5chksPos);
										md5Cache
												.addToMd5ChecklistForCommonPath(commonfolderpath,
														hashCodeList);
										// Drop the folder once it has no checksums left
										if(md5Cache.getMd5ChecklistForCommonPath(commonfolderpath).size() == 0)
											md5Cache.removeCommonpath(commonfolderpath);
									} else {
										String filePath = serverFilePath;
										Utility.insertMd5Record(
												filePath,md5,
												serverFolderPath,
												context);
									}
								} else {
									/* insert */
									String filePath = serverFilePath;
									Utility.insertMd5Record(
											filePath,md5,
											serverFolderPath,
											context);
								}
							}
						}

					}

					// Now delete the checksums that are not in the cloud
					if (md5Cache.getCommonpathMapSize() > 0) {
						// Any checksum still listed here was not reported by the server for its
						// folder.
						for (String path : md5Cache.getKeySetForCommonpathMap()) {
							for (String md5 : md5Cache
									.getMd5ChecklistForCommonPath(path)) {
								Utility.updateFileRecord(
										context, md5,path);
							}
						}
					}
					
				}
			}

		} catch (ClientProtocolException e) {

		} catch (IOException e) {

		} catch (Exception e) {

		} finally {
			try {
				is.close();
				os.close();
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Renders one thumbnail per displayedPaths entry. Each getView decides whether the file is
	 * already on the server, which shows the overlay and records true in syncedPositions. It then
	 * loads the image with Glide and restores the checkbox from checkedPositions or selectedPaths.
	 * populateGrid builds a new adapter each time, so both maps start empty.
	 */
	class ImageGridAdapter extends BaseAdapter {
		private RelativeLayout.LayoutParams itemLayoutParams;
		private int columnCount = 0;
		private int rowHeight = 0;
		/**
		 * Shadows the activity's md5Cache field; populateGrid sets it through setMd5Cache.
		 */
		private HashMapEntitiy md5Cache = null;
		public HashMap<Integer, Boolean> checkedPositions = new HashMap<Integer, Boolean>();
		public HashMap<Integer, Boolean> syncedPositions = new HashMap<Integer, Boolean>();

		/**
		 * Sets the activity's inflater and full-size layout params. setRowHeight replaces the
		 * params once the grid has been measured.
		 */
		public ImageGridAdapter(Context context, LoadImagesFromSDCardActivity activity) {

			inflater = (LayoutInflater) LoadImagesFromSDCardActivity.this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			itemLayoutParams = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
		}

		private void setMd5Cache(HashMapEntitiy cache) {
			md5Cache = cache;
		}
		
		public int getColumnCount() {
			return columnCount;
		}

		@Override
		public int getCount() {

			return displayedPaths.size();
		}

		@Override
		public Object getItem(int position) {
			return displayedPaths.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			// Falls back to the parent's context if the inflater is still unset.
			if (inflater == null) {
				inflater = (LayoutInflater) parent.getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}
			final ThumbnailHolder holder;
			View gridView;
			// A new view is inflated only when there is nothing to recycle. The holder stored as
			// its tag saves later findViewById calls.
			if (convertView == null) {
				holder = new ThumbnailHolder();
				gridView = inflater.inflate(R.layout.galleryitemuploadlocal,
						null);
				holder.thumbImage = (ImageView) gridView
						.findViewById(R.id.thumbImage);
				holder.checkBox = (CheckBox) gridView
						.findViewById(R.id.itemCheckBox);
				holder.videoIcon = (ImageView) gridView
						.findViewById(R.id.vdoIcon);
				holder.overlayImage = (ImageView) gridView
						.findViewById(R.id.id_transp_img);
				gridView.setTag(holder);

			} else {
				gridView = convertView;
				holder = (ThumbnailHolder) gridView.getTag();
			}

			String path = displayedPaths.get(position);
			String tmpBktName ="";
			// current dir pointer

			if (launchedFrom.equalsIgnoreCase("")) {
				tmpBktName = drivePath;
			} else {
				if (drivePath.endsWith("/")) {
					tmpBktName = drivePath + bucketName;
				} else {
					tmpBktName = drivePath + "/" + bucketName;
				}
			}

			if (tmpBktName.equals("/"))
			{
				tmpBktName = "";
			}

			String namePlusQuery = path
					.substring(path.lastIndexOf("/") + 1);
			// In the new approach this length string is the value compared against md5Cache.
			String thumbChksum = Utility
					.getFileLengthString(path);
			String tempMType = Utility.getMimeTypeFromPath(namePlusQuery);
			Boolean exists = false;

			if (launchedFrom.equalsIgnoreCase("")) {

				// Default mode with the new approach looks up the checksum list stored for the
				// lowercased drivePath and shows the overlay when it contains this file's value.
				if(Utility.isNewBackupApproach(
								getApplicationContext())) {
					drivePath.endsWith("/");
					if (md5Cache.conatainsCommonpath(
							drivePath.toLowerCase())) {
						ArrayList<String> hashcodeList = md5Cache.getMd5ChecklistForCommonPath(
								drivePath.toLowerCase());
						md5Cache
								.getMd5ChecklistForCommonPath(
										drivePath.toLowerCase());
						if (hashcodeList.contains(thumbChksum)) {
							exists = true;
							holder.overlayImage.setVisibility(View.VISIBLE);
						} else {
							exists = false;
							holder.overlayImage.setVisibility(View.INVISIBLE);
						}
					} else {
						exists = false;
						holder.overlayImage.setVisibility(View.INVISIBLE);
					}
				}
				else {
					// Default mode with the old approach gets the checksum from the local MD5
					// cache, computing and storing it on a miss with pathToMediaId. It then checks
					// the values of the checklist that fetchMd5List filled.
					String thumbChksum1 = "";

					try {
						if (UtilityBackupAll.getLocalMd5().containsKey(tmpBktName + "/" + namePlusQuery)) {
							thumbChksum1 = UtilityBackupAll.getLocalMd5().get(tmpBktName + "/" + namePlusQuery);
						} else {
							thumbChksum1 = ThumbnailChecksum.computeChecksum(getApplicationContext(),
									path,
									pathToMediaId.get(path), Utility.getMimeTypeFromPath(path));
							UtilityBackupAll.AddItemToLocalMd5(tmpBktName + "/" + namePlusQuery, thumbChksum1);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (UtilityBackupAll.getmd5List().containsValue(thumbChksum1)) {
						exists = true;
						holder.overlayImage.setVisibility(View.VISIBLE);
					} else {
						exists = false;
						holder.overlayImage.setVisibility(View.INVISIBLE);
					}
				}
			}
			else {

				// Backupall mode with the old approach replaces the length string with a thumbnail
				// checksum, cached per "folder/name" and computed with pathToId on a miss.
				if(!Utility.isNewBackupApproach(getApplicationContext())) {
					thumbChksum = "";

					try {
						if (UtilityBackupAll.getLocalMd5().containsKey(tmpBktName + "/" + namePlusQuery))
						{
							thumbChksum = UtilityBackupAll.getLocalMd5().get(tmpBktName + "/" + namePlusQuery);
						}
						else
						{
							thumbChksum = ThumbnailChecksum.computeChecksum(getApplicationContext(), path,
									pathToId.get(path), Utility.getMimeTypeFromPath(path));
							UtilityBackupAll.AddItemToLocalMd5(tmpBktName + "/" + namePlusQuery, thumbChksum);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				if (Utility.isNewBackupApproach(
								getApplicationContext())) {
					// Backupall mode with the new approach keys by file: the lowercased folder
					// with a trailing slash plus the lowercased name, e.g.
					// "/dev/photos/camera/img1.jpg". The entry must exist and its list must
					// contain the length string.
					if (!tmpBktName.endsWith("/")) {
						tmpBktName = tmpBktName + "/";
					}

					ArrayList<String> hashcodeList = md5Cache.getMd5ChecklistForCommonPath(
							tmpBktName.toLowerCase() + namePlusQuery.toLowerCase());

					boolean alreadyExist = md5Cache.conatainsPath(tmpBktName.toLowerCase() + namePlusQuery.toLowerCase());
					if (alreadyExist && hashcodeList.contains(thumbChksum)) {
						exists = true;
						holder.overlayImage.setVisibility(View.VISIBLE);
					} else {
						exists = false;
						holder.overlayImage.setVisibility(View.INVISIBLE);
					}
				}
				else {
					String folderPathToChk = "";
					if (!tmpBktName.endsWith("/")) {
						folderPathToChk = tmpBktName + "/";
					}
					else
						folderPathToChk = tmpBktName;
					// && binds tighter than ||, so the file counts as present if a file record
					// exists, or if the cache's MD5 list is non-null and contains the checksum.
					if (Utility.isFileRecordExists(getApplicationContext(),folderPathToChk + namePlusQuery, thumbChksum)
							|| md5Cache.getCheckSumMD5() != null
							&& md5Cache.getCheckSumMD5().contains(thumbChksum)) {
						exists = true;
						holder.overlayImage.setVisibility(View.VISIBLE);
					} else {
						exists = false;
						holder.overlayImage.setVisibility(View.INVISIBLE);
					}
				}
			}

			// Read by the item-click listener to refuse checking files that are already present.
			syncedPositions.put(position, exists);
			if (tempMType.indexOf("video") != -1) {
				holder.videoIcon.setVisibility(View.VISIBLE);
			} else {
				holder.videoIcon.setVisibility(View.INVISIBLE);
			}

			holder.thumbImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// Every view shares the same params object, whose height setRowHeight sets.
			holder.thumbImage.setLayoutParams(itemLayoutParams);
			holder.overlayImage.setLayoutParams(itemLayoutParams);

			try {
				// Glide loads straight from the file path. Load errors are ignored so that the
				// rest of the cell still renders.
				Glide
						.with(LoadImagesFromSDCardActivity.this)
						.load(displayedPaths.get(position))
						.centerCrop()
						.placeholder(R.drawable.jpeg)
						.into(holder.thumbImage);

			} catch (Exception e) {
			}

			// The box cannot be clicked or focused, so taps reach the grid's item listener. It is
			// reset to unchecked because recycled views carry the previous item's state.
			holder.checkBox.setClickable(false);
			holder.checkBox.setFocusable(false);
			holder.checkBox.setFocusableInTouchMode(false);
			holder.checkBox.setTag("" + position);
			holder.checkBox.setChecked(false);
			holder.checkBox.setVisibility(View.INVISIBLE);

			// On first render, a path already in selectedPaths is entered into checkedPositions so
			// that later taps treat it as checked.
			if (!checkedPositions.containsKey(position)) {

				if (selectedPaths.contains(displayedPaths.get(position))) {
					// Check the item in the map
					checkedPositions.put(position, true);
				} else {
					return gridView;
				}
			}

			holder.checkBox.setChecked(true);
			holder.checkBox.setVisibility(View.VISIBLE);

			return gridView;

		}

		/**
		 * The same height is a no-op. A new height creates fresh params and redraws every cell.
		 */
		public void setRowHeight(int height) {

			if (height == rowHeight) {
				return;
			}
			rowHeight = height;
			itemLayoutParams = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, rowHeight);
			notifyDataSetChanged();
		}

		public void setColumnCount(int count) {
			columnCount = count;
		}

	}

	/**
	 * Per-cell view references stored as the cell's tag.
	 */
	class ThumbnailHolder {
		ImageView thumbImage;
		ImageView videoIcon;
		ImageView overlayImage;
		CheckBox checkBox;
	}

	/**
	 * Runs fetchMd5List on a background thread with the list given to the constructor; the execute
	 * arguments are not read. It then rebuilds the grid on the UI thread, whatever status string
	 * comes back.
	 */
	private class Md5ListTask extends AsyncTask<String, Void, String> {
		ArrayList<String> pathsToUpload = null;
		Md5ListTask(ArrayList<String> pathsToUpload) {
			this.pathsToUpload = pathsToUpload;
		}

		@Override
		protected String doInBackground(String... filepath) {
			return fetchMd5List(pathsToUpload);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			populateGrid();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

	}

	/**
	 * Chooses the server folder. Default mode uses the constructor path. Backupall replaces it
	 * with "/" + device label + "/Photos/" or "/Videos/" + bucketName; a label "Phone" with bucket
	 * "Camera" gives "/Phone/Photos/Camera". Backupall with the old approach runs syncMd5Tree and
	 * returns. Every other case calls browseFolder. onPostExecute rebuilds the grid either way.
	 */
	private class BrowseFolderTask extends BackgroundTask<Void, Void, Void> {
		private String folderPath;

		public BrowseFolderTask(String folderPath) {
			this.folderPath = folderPath;
		}

		@Override
		protected Void doInBackground(Void... unused) {
			String tmpFolderPath =  folderPath;

			if(launchedFrom.equalsIgnoreCase("backupall")){
				tmpFolderPath = "/" + Utility.getDeviceLabel(getApplicationContext()) + "/";
				if(displayType.equalsIgnoreCase("photo"))
				{
					tmpFolderPath += "Photos/" + bucketName;
				}
				else if(displayType.equalsIgnoreCase("video"))
				{
					tmpFolderPath += "Videos/" + bucketName;
				}

				if(!Utility.isNewBackupApproach(getApplicationContext()))
				{
					int folderMetaCount = 0;
					Cursor folderMetaCursor = Utility.getFileCursorByPath(getApplicationContext(), tmpFolderPath);
					if(folderMetaCursor != null) folderMetaCount = folderMetaCursor.getCount();

					// The local row count is passed as decimal text, and "0" is passed when the
					// cursor is null or empty.
					if(folderMetaCount > 0)
						syncMd5Tree(tmpFolderPath, getApplicationContext(), folderMetaCount + "", folderMetaCursor);
					else
						syncMd5Tree(tmpFolderPath, getApplicationContext(), "0", folderMetaCursor);

					if(folderMetaCursor != null)
					{
						// syncMd5Tree may already have closed this cursor. A failure on the second
						// close is absorbed.
						try {
							folderMetaCursor.close();
						} catch (Exception e) {
							// The cursor may already have been closed by syncMd5Tree
						}
					}

					return null;
				}
			}
			browseFolder(getApplicationContext(), tmpFolderPath);
			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {
			populateGrid();
			super.onPostExecute(unused);
		}

	}

	/**
	 * POSTs the folder to browseFolder and parses the XML with handler code 25. Only a SUCCESS
	 * result replaces md5Cache with the parsed tree. Every failure leaves the previous cache in
	 * place and is ignored.
	 */
	public void browseFolder(Context context, String currfolderPath) {
		SharedPreferences appPrefs = AppPreferences.getPreferences();
		String userName = appPrefs.getString("username","");
		String password = appPrefs.getString("password","");
		String serverName = appPrefs.getString("servername","");

		String oauthKeyEnc = appPrefs.getString("encpassword","");
		String pvtKey = "";
		if (oauthKeyEnc != null && !oauthKeyEnc.equalsIgnoreCase(""))
			pvtKey = Utility.decryptPassword(getApplicationContext(),oauthKeyEnc);
		else
			pvtKey = oauthKeyEnc;

		InputStream is = null;
		String errMsg = null;
		String serverURL = "https://" + serverName + "/"
				+ "sc/evs/browseFolder";

		try {
			is = postFolderRequest(serverURL, userName, password,
					pvtKey, currfolderPath);

			// Read response
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			byte[] buffer = new byte[8000];
			int read;
			while ((read = is.read(buffer)) >= 0) {
				os.write(buffer, 0, read);
			}
			byte[] response = os.toByteArray();

			errMsg = new String(response, "UTF-8");
			if (!errMsg.trim().equals("")) {
				XmlResponseHandler objXmlResponse = new XmlResponseHandler(
						25, context);// BROWSE_FOLDER
				objXmlResponse.parseString(errMsg);
				String status = objXmlResponse.getResult();

				if (status.equalsIgnoreCase("SUCCESS")) {
					md5Cache = objXmlResponse
							.getTree();
				}
			}

		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		} catch (Exception e) {
			e.getStackTrace();
		} finally {
			try {
				is.close();
			} catch (Exception ex) {
			}
		}
	}

	public void clearPendingPaths() {
		pendingPaths.clear();
	}

	/**
	 * Video counterpart of listImagesInFolder, querying Video.Media with the same prefix and
	 * bucket-name rule and filling pathToId and pathToDate. Failures are written to the app log,
	 * and the method returns null or a partly filled list.
	 */
	public ArrayList<String> listVideosInFolder(String folderPath) {
		Cursor videoCursor = null;
		String imagePath = "";
		ArrayList<String> pathsToReturn = null;

		try {

			String folderName = folderPath.substring(folderPath.lastIndexOf("/") + 1);
			imagePath = folderPath + "%";

			String[] projection = { Video.Media._ID,
					Video.Media.DATA, Video.Media.DATE_TAKEN };
			final String orderBy = Video.Media.DATE_TAKEN
					+ " DESC";

			String selection = Video.Media.DATA
					+ " like ? AND " + ImageColumns.BUCKET_DISPLAY_NAME + " = ?";

			String[] selectionArgs = {imagePath, folderName};

			videoCursor = getApplicationContext()
					.getContentResolver().query(
							Video.Media.EXTERNAL_CONTENT_URI,
							 projection, selection, selectionArgs,
							orderBy);

			if (pathToId == null)
				pathToId = new Hashtable<String, String>();
			if (pathToDate == null)
				pathToDate = new Hashtable<String, String>();

			pathsToReturn = new ArrayList<String>(videoCursor.getCount());

			if (videoCursor != null && videoCursor.moveToFirst()) {

				do {
					int columnIndex = videoCursor
							.getColumnIndexOrThrow(Video.Media.DATA);
					int columnIndexId = videoCursor
							.getColumnIndexOrThrow(Video.Media._ID);
					int columnIndexDate = videoCursor
							.getColumnIndexOrThrow(Video.Media.DATE_TAKEN);

					String tmpImgPath = videoCursor.getString(columnIndex);
					String tmpImgId = videoCursor.getString(columnIndexId);
					String tmpImgDate = videoCursor
							.getString(columnIndexDate);

					if (tmpImgDate != null) {
						pathToDate.put(tmpImgPath, tmpImgDate);
					}

					pathToId.put(tmpImgPath, tmpImgId);
					pathsToReturn.add(tmpImgPath);

				} while (videoCursor.moveToNext());
			}
			// Close the cursor once all paths are stored
			videoCursor.close();
		} catch (Exception e) {
			Logger.log(getApplicationContext(), "Exception in LoadImagesFromSDCardActivity -> " + Utility.getStackTraceString(e));
		} finally {
		}

		return pathsToReturn;

	}

	/**
	 * Appends the token to the web backup address as the token query parameter, without encoding
	 * it, and opens it in the default browser.
	 */
	public void openWebBackup(String authtoken) {
		String webUrl = "https://www5.cloudvault.example/newcloudvault/desktop/Auto?token="
				+ authtoken;

		Intent defaultBrowserIntent = new Intent(Intent.ACTION_VIEW);
		defaultBrowserIntent.setData(Uri.parse(webUrl));
		startActivity(defaultBrowserIntent);

	}

	/**
	 * Runs on the UI thread, from the tasks' onPostExecute. It normalises null modes, lists media
	 * through loadMediaList, and installs a new adapter, which resets the checked state. A layout
	 * listener sizes the cells. Example: width 1080, thumbnail 200 and spacing 10 give 1080/210 =
	 * 5 columns and a row height of 1080/5 - 10 = 206.
	 */
	public void populateGrid() {
		if (launchedFrom == null) {
			launchedFrom = "";
		}
		if (displayType == null) {
			displayType = "";
			loadMediaList("");
		} else {
			loadMediaList(displayType);
		}
		gridAdapter = new ImageGridAdapter(getApplicationContext(), this);
		gridView.setAdapter(gridAdapter);
		// Size the grid cells once the grid has been laid out
		gridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// The listener fires on every layout but only acts until a column count has been
				// set. A width too narrow for one column keeps it trying.
				if (gridAdapter.getColumnCount() == 0) {
					gridView.getWidth();
					int numColumns = (int) Math.floor(gridView.getWidth()
							/ (thumbnailSize + thumbnailSpacing));
					if (numColumns > 0) {
						int columnWidth = gridView.getWidth() / numColumns
								- thumbnailSpacing;
						gridAdapter.setColumnCount(numColumns);
						gridAdapter.setRowHeight(columnWidth);
					}
				}
			}
		});
		// The adapter receives md5Cache as it is now, after the fetch task has replaced it.
		gridAdapter.setMd5Cache(md5Cache);
		gridAdapter.notifyDataSetChanged();
	}

	/**
	 * Joins the pending files into "id/name" and checksum lists separated by commas and POSTs them
	 * to insertMD5. Ids 11 and 12 for a.jpg and b.jpg give "11/a.jpg,12/b.jpg" and "c1,c2". It
	 * then clears pendingPaths on the UI thread. With no pending files it posts empty strings.
	 */
	private class Md5InsertTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... filepath) {
			ArrayList<String> pathsToUpload = pendingPaths;
			String folderPath = "";
			String checksum = "";
			if (pathsToUpload != null && pathsToUpload.size() > 0) {
				String path = "";
				String thumbChksum = "";
				for (int index = 0; index < pathsToUpload.size(); index++) {
					path = pathsToUpload.get(index);
					String imageId = pendingIds.get(index);

					thumbChksum = "";
					try {
						// The checksum uses Utility.getMediaId for the path rather than
						// pendingIds. A failure leaves "", which is still joined into the list.
						thumbChksum = ThumbnailChecksum.computeChecksum(
									getApplicationContext(), path, Utility.getMediaId(path), Utility.getMimeTypeFromPath(path));
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (thumbChksum != null)
						thumbChksum.equalsIgnoreCase("");

					// Index 0 starts both strings without a leading comma. Every later entry
					// appends after a comma.
					if (path != null && index != 0) {
						folderPath = folderPath + ","
								+ imageId
								+ "/"
								+ path.substring(path.lastIndexOf("/") + 1);
						checksum = checksum + "," + thumbChksum;
					}
					if (index == 0) {
						folderPath = imageId
								+ "/"
								+ path.substring(path.lastIndexOf("/") + 1);
						checksum = "" + thumbChksum;
					}

				} // for
			}
			return uploadMd5(folderPath, checksum);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			clearPendingPaths();
		}

		/**
		 * Reads the whole response into a string and parses it with handler code 8. It returns
		 * "SUCCESS", a failure string, or null after an "INVALID SERVER ADDRESS" reply, which
		 * starts a background address refresh.
		 */
		private String uploadMd5(String md5FilePath, String md5checksum) {
			String status = null;
			String errMsg = null;
			SharedPreferences appPrefs = AppPreferences.getPreferences();
			String userName = appPrefs.getString("username","");
			String password = appPrefs.getString("password","");
			String serverName = appPrefs.getString("servername","");

			String oauthKeyEnc = appPrefs.getString("encpassword","");
			serverName = appPrefs.getString("servername","");
			String pvtKey = "";
			if (oauthKeyEnc != null && !oauthKeyEnc.equalsIgnoreCase(""))
				pvtKey = Utility.decryptPassword(
						getApplicationContext(), oauthKeyEnc);
			else
				pvtKey = oauthKeyEnc;
			String serverURL = "https://" + serverName + "/"
					+ "sc/evs/insertMD5";

			// Post to server
			InputStream iStream = null;
			InputStream responseStream = null;
			ByteArrayOutputStream os = null;
			try {
				responseStream = openUploadConnection(serverURL, userName,
						password, md5FilePath, md5checksum, pvtKey);

				os = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int read;
				while ((read = responseStream.read(buffer)) >= 0) {
					os.write(buffer, 0, read);
				}
				byte[] response = os.toByteArray();

				errMsg = new String(response, "UTF-8");

				// The response stream is aliased so that the close below and the null checks in
				// the finally block act on the same stream.
				iStream = responseStream;

				// Close the stream
				try {
					iStream.close();
					os.close();
				} catch (Exception ex) {
				}
				iStream = null;
				os = null;

				if (errMsg.trim().equals("")) {
					status = "Server not responding";
				} else {

					XmlResponseHandler objXmlResponse = new XmlResponseHandler(
							8, getApplicationContext());
					objXmlResponse.parseString(errMsg);

					String status_msg = objXmlResponse.getResult();

					if (status_msg.equalsIgnoreCase("SUCCESS")) {

						ArrayList<Hashtable<String, String>> browseList = objXmlResponse
								.getItems();
						Boolean isMd5DataPresent = objXmlResponse.getMd5Flag();

						status = "SUCCESS";

					} else { // if status_msg is !"SUCCESS"

						if (status_msg.indexOf("INVALID SERVER ADDRESS") != -1) {
							reauthenticateInBackground();
						} else {
							status = "Server not responding";
						}

					}

				}

			} catch (ClientProtocolException e) {
				status = "Protocol not working(401 Unauthorised.) ";

			} catch (IOException e) {
				status = "No Internet Connection";

			} catch (Exception e) {
				status = "Operation failed.Try again.";

			} finally {
				try {
					iStream.close();
					os.close();
					responseStream.close();
				} catch (Exception ex) {
				}

			}
			return status;
		}

		/**
		 * The same POST as postToServer, with an extra md5 field carrying the comma-joined
		 * checksums.
		 */
		private InputStream openUploadConnection(String requestUrl,
				String userName, String password, String folderPath,
				String checksums, String pvtKey) throws IOException {
			InputStream is = null;
			HttpsURLConnection conn;
			try {
				String data = URLEncoder.encode("uid", "UTF-8") + "="
						+ URLEncoder.encode(userName, "UTF-8");
				data += "&" + URLEncoder.encode("pwd", "UTF-8") + "="
						+ URLEncoder.encode(password, "UTF-8");
				data += "&" + URLEncoder.encode("p", "UTF-8") + "="
						+ URLEncoder.encode(folderPath, "UTF-8");
				data += "&" + URLEncoder.encode("md5", "UTF-8") + "="
						+ URLEncoder.encode(checksums, "UTF-8");

				if (pvtKey.length() > 0) {
					data += "&"
							+ URLEncoder.encode("pvtkey", "UTF-8")
							+ "="
							+ URLEncoder.encode(pvtKey, "UTF-8");
				}
				URL url = new URL(requestUrl);
				conn = (HttpsURLConnection) url.openConnection();
				try {
					conn.setSSLSocketFactory(Utility
							.createPingSocketFactory(getApplicationContext()));
				} catch (CertificateException | NoSuchAlgorithmException
						| KeyStoreException | KeyManagementException localCertificateException) {
					throw new IOException(getApplicationContext().getResources()
						.getString(R.string.client_certificate_exception));
				}
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Accept-Encoding", "gzip");
				conn.setUseCaches(false);
				conn.setDoInput(true);
				conn.setDoOutput(true);
				DataOutputStream dos = new DataOutputStream(
						conn.getOutputStream());
				dos.writeBytes(data);
				dos.flush();
				dos.close();
				is = conn.getInputStream();

				String str = conn.getContentEncoding();

				if (str != null && str.equalsIgnoreCase("gzip")) {
					is = new GZIPInputStream(is);
				}

			} catch (ClientProtocolException e) {
				throw new ClientProtocolException(e.getMessage());
			} catch (IOException e) {
				throw new IOException("No Internet Connection");
			}
			return is;
		}

	}

	/**
	 * Cancel resets both upload counts to 0 and flushes any pending MD5 entries in the background.
	 * In backupall mode it unselects each chosen file, or deletes all of that type's rows when
	 * nothing is selected, and resets the status text. Upload disables the button, shows dialog 7
	 * and queues on a worker thread, which sets result 199 and finishes.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.id_cancel:
			UtilityBackupAll.updateSelectedPhotosCountForUpload(
					getApplicationContext(),0);
			UtilityBackupAll.updateSelectedVideosCountForUpload(
					getApplicationContext(),0);
			SharedPreferences appPrefs = AppPreferences.getPreferences();
			SharedPreferences.Editor editor = appPrefs.edit();
			String photoBackupID = appPrefs.getString("typeID_Photo","");
			String videoBackupID = appPrefs.getString("typeID_Video","");

			// The task keeps running after finish below, using the application context.
			if(pendingPaths != null && pendingPaths.size() >0 ){
				md5InsertTask = new Md5InsertTask();
				md5InsertTask.execute();
			}
				for (String selectedPath : selectedPaths) {
					if (displayType
							.equalsIgnoreCase("photo")
							&& launchedFrom
									.equalsIgnoreCase("backupall")) {
						if (!photoBackupID.isEmpty() && appPrefs.contains("typeID_Photo")){
							editor.remove("typeID_Photo");
						}
						/* Unselect the files */
						Utility.unselectFile(
								getApplicationContext(),selectedPath, "0", "3");
						UtilityBackupAll.settext_Type(
								"Photos", "Waiting to upload...");
						Utility.sendTypeUpdate(getApplicationContext(),"4");
					} else if (displayType
							.equalsIgnoreCase("video")
							&& launchedFrom
									.equalsIgnoreCase("backupall")) {
						if (!videoBackupID.isEmpty() && appPrefs.contains("typeID_Video")){
							editor.remove("typeID_Video");
						}
						/* Unselect the files */
						Utility.unselectFile(
								getApplicationContext(),selectedPath, "1", "3");
						UtilityBackupAll.settext_Type(
								"Videos", "Waiting to upload...");
						Utility.sendTypeUpdate(getApplicationContext(),
							"5");
					}
				}
				// An empty selection clears the whole type from the upload table rather than
				// removing files one by one.
				if(selectedPaths != null && selectedPaths.size() == 0){
					if (displayType
							.equalsIgnoreCase("photo")
							&& launchedFrom
									.equalsIgnoreCase("backupall")) {
						if (!photoBackupID.isEmpty() && appPrefs.contains("typeID_Photo")){
							editor.remove("typeID_Photo");
						}
						/* Unselect the files */
						UtilityBackupAll.DeletefromUploadDB(
								getApplicationContext(),"0", "3");
						UtilityBackupAll.settext_Type(
								"Photos", "Waiting to upload...");
							Utility.sendTypeUpdate(getApplicationContext(),"4");
					} else if (displayType
							.equalsIgnoreCase("video")
							&& launchedFrom
									.equalsIgnoreCase("backupall")) {
						if (!videoBackupID.isEmpty() && appPrefs.contains("typeID_Video")){
							editor.remove("typeID_Video");
						}
						/* Unselect the files */
						UtilityBackupAll.DeletefromUploadDB(
								getApplicationContext(),"1", "3");
				UtilityBackupAll.settext_Type(
						"Videos", "Waiting to upload...");
				Utility.sendTypeUpdate(getApplicationContext(), "5");
			}
				}
				// apply writes the typeID removals asynchronously. The activity then finishes
				// without setting a result.
				editor.apply();
		UtilityBackupAll.clearMd5Checklist();
		UtilityBackupAll.clearPhotosidList();
		finish();
		break;

		case R.id.id_upload:
			uploadButton.setEnabled(false);
			showProgressDialog(7);

			Thread th = new Thread(new Runnable() {
				@Override
				public void run() {

					Hashtable<String, ArrayList<String>> imageData = new Hashtable<String, ArrayList<String>>();

					if (launchedFrom
							.equalsIgnoreCase("backupall")) {
						for (int j = 0; j < selectedPaths.size(); j++) {
							// Pull out the details to insert
							ArrayList<String> metadata = new ArrayList<String>();
							// Each entry holds [media id, drivePath joined to bucketName, date,
							// source].
							metadata
									.add(pathToId.get(selectedPaths.get(j)));
							metadata.add(drivePath
									+ (drivePath.endsWith("/") ? ""
									: "/") + bucketName);
							metadata.add(pathToDate.get(selectedPaths
									.get(j)));
							metadata.add(pathToSource.get(selectedPaths
									.get(j)));

							if (!imageData.containsKey(selectedPaths
									.get(j)))
								imageData.put(selectedPaths.get(j),
										metadata);
						}

						String status = "";
						// The type's rows are deleted before queueing because queueFilesInFolder
						// does not check existing queue entries. Three new files give "3" and the
						// text "3 Selected", while "0" resets the text to "Waiting to upload...".
						if (displayType.equalsIgnoreCase("photo")) {
							// Reset the current selection before queueing
							UtilityBackupAll.DeletefromUploadDB(
									getApplicationContext(),"0", "3");
							status = queueFilesInFolder(drivePath);

							if (!status
									.equalsIgnoreCase("0")) {
								UtilityBackupAll
										.settext_Type(
												"Photos",
												"" + selectedPaths.size()
														+ " Selected");
								UtilityBackupAll.updateSelectedPhotosCountForUpload(
										LoadImagesFromSDCardActivity.this,
										selectedPaths.size());
							} else {
								UtilityBackupAll.settext_Type(
										"Photos", "Waiting to upload...");
									}

						} else if (displayType.equalsIgnoreCase("video")) {
							UtilityBackupAll.DeletefromUploadDB(
									getApplicationContext(),"1", "3");
							status = queueFilesInFolder(drivePath);
							if (!status
									.equalsIgnoreCase("0")) {
								UtilityBackupAll.setPhotoidList(imageData);
								UtilityBackupAll
										.settext_Type(
												"Videos",
												"" + selectedPaths.size()
														+ " Selected");
								UtilityBackupAll.updateSelectedVideosCountForUpload(LoadImagesFromSDCardActivity.this,
												selectedPaths.size());
							} else {
								UtilityBackupAll
										.settext_Type(
												"Videos",
												"Waiting to upload...");

							}

						}
						UtilityBackupAll.clearPhotosidList();
					} else {
						// Default mode splits the selection and queues it by type.
						queueSelectedForBackup();
					}
					dismissDialog();
					SharedPreferences appPrefs = AppPreferences.getPreferences();
					SharedPreferences.Editor editor = appPrefs.edit();
					Intent intent = new Intent(getApplicationContext(), BackupallActivtiy.class);
					// listSize is read after queueing, so it reports the final selection size.
					intent.putExtra("listSize", selectedPaths.size());

				if (displayType.equalsIgnoreCase("photo")){
					editor.putString("typeID_Photo", String.valueOf(4));
					intent.putExtra("typeID", String.valueOf(
							4));
				}
				else if (displayType.equalsIgnoreCase("video")) {
					editor.putString("typeID_Video", String.valueOf(5));
					intent.putExtra("typeID", String.valueOf(
							5));
				}
					editor.apply();
					// Result code 199 marks a completed selection. Back and home navigation use
					// 299 instead.
					setResult(199, intent);

					UtilityBackupAll.clearMd5Checklist();
					LoadImagesFromSDCardActivity.this.finish();

				}

			});
			th.start();
			break;
		}

	}

	/**
	 * The buttons must be found before any task finishes, because loadMediaList attaches listeners
	 * to them. The "bucketname" extra holds a path, and bucketName is its last segment.
	 * folderPathsToCheck has one entry: drivePath, with "" for the root in default mode, or
	 * drivePath joined to bucketName. Backupall and the new approach start BrowseFolderTask, and
	 * everything else starts Md5ListTask. From Ice Cream Sandwich on, the task runs on the thread
	 * pool executor.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState,this.getClass().getName());
		setContentView(R.layout.uploadgallerylocal);
		// Toolbar creation
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			toolbar.setTitle("");
			toolbar.setPadding(0, 0, 0, 0);
			toolbar.setContentInsetsAbsolute(0, 0);
			setSupportActionBar(toolbar);
			androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
		}
		//StatusBar Color handling
		Window window = getWindow();
		Utility.setStatusBarColor(window, androidx.core.content.ContextCompat.getColor(this, R.color.statusbar_color));
		uploadButton = (Button) findViewById(R.id.id_upload);
		cancelButton = (Button) findViewById(R.id.id_cancel);
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		
		LoaderManager lm = getSupportLoaderManager();
		lm.initLoader(0, null, this);

		placeholderBitmap = BitmapFactory.decodeResource(getApplicationContext().getResources(),
				R.drawable.jpeg);

		if (extras != null) {
			drivePath = extras.getString("drivepath");
			driveName = extras.getString("drivename");
			bucketPath = extras.getString("bucketname");
			displayType = extras.getString("displaytype");
			launchedFrom = extras.getString("launchedFrom");
			selectAll = extras.getBoolean("selectall");

			if(bucketPath != null){
			bucketName = bucketPath.substring(bucketPath.lastIndexOf("/") + 1);
			}else
				bucketPath = "";
			
		}
		// An empty or missing drivePath becomes "/" so that later joins and endsWith checks always
		// have a value.
		if (drivePath == null || "".equals(drivePath)) {
			drivePath = "/";
		}

		infoText = (TextView) findViewById(R.id.id_info);
		if (displayType != null && displayType.equalsIgnoreCase("video")){
			toolbar.setTitle(R.string.videogallery);
			infoText.setText(R.string.videos_already_uploaded);
		}
		else{
			toolbar.setTitle(R.string.photogallery);
			infoText.setText(R.string.images_already_uploaded);
		}

		// Folder paths whose MD5 list is checked
		ArrayList<String> folderPathsToCheck = new ArrayList<String>();

		if (launchedFrom== null)
			launchedFrom = "";
		if (launchedFrom.equalsIgnoreCase("backupall")) {
			uploadButton.setText("Done");
		} else {
			uploadButton.setText("Upload");
		}
		if (launchedFrom.equalsIgnoreCase("")) {
			folderPathsToCheck = new ArrayList<String>();
			// The root "/" maps to "", so fetchMd5List's appended slash requests "/" rather than
			// "//".
			folderPathsToCheck.add(drivePath.equalsIgnoreCase("/")?"":drivePath);
		}
		else {
			folderPathsToCheck = new ArrayList<String>();
			String filePath = drivePath + (drivePath.endsWith("/") ? "" : "/") + bucketName;
			folderPathsToCheck.add(filePath);
		}
		md5ListTask = new Md5ListTask(folderPathsToCheck);

		browseFolderTask = new BrowseFolderTask(drivePath);

		 if (launchedFrom.equals("backupall")) {
			 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				 browseFolderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
						 new Void[0]);
			 } else {
				 browseFolderTask.execute(new Void[0]);
			 }
		 }
		else if(Utility.isNewBackupApproach(
						 getApplicationContext())){
			 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				 browseFolderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
								 new Void[0]);
			 } else {
				 browseFolderTask.execute(new Void[0]);
			 }
		 } else {
			 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				 md5ListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
						 folderPathsToCheck.get(0));
			 } else {
				 md5ListTask.execute(folderPathsToCheck.get(0));
			 }
		 }

	}

	/**
	 * Clears UtilityBackupAll's shared checklist and photo id list so that the next screen starts
	 * empty.
	 */
	@Override
	protected void onDestroy() {
		try {
			UtilityBackupAll.clearMd5Checklist();
			UtilityBackupAll.clearPhotosidList();
			super.onDestroy();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {

		}
	}

	/**
	 * Dismisses the fragment shown under the tag "dialog". Any exception, including a missing or
	 * mistyped fragment, is ignored.
	 */
	public void dismissDialog() {
		try {
			androidx.fragment.app.DialogFragment prev = (androidx.fragment.app.DialogFragment) getSupportFragmentManager()
					.findFragmentByTag("dialog");
			if (prev != null) {
				prev.dismiss();
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Removes the fragment tagged "upgrade" if present; onResult calls this before acting on the
	 * token.
	 */
	void dismissUpgradeFragment() {
		Fragment prev = getSupportFragmentManager().findFragmentByTag("upgrade");
		if (prev != null) {
			getSupportFragmentManager().beginTransaction().remove(prev).commit();
		}
	}

	/**
	 * super.onKeyDown runs first for every key. For back, any mode other than default returns
	 * result 299 with the drive details and the selection size. The activity finishes and the key
	 * counts as handled.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = super.onKeyDown(keyCode, event);
		
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			try {
				if(!launchedFrom.equals("")){
					Intent intent = new Intent(getApplicationContext(), AlbumListDailogActivity.class);
					intent.putExtra("drivepath",drivePath);
					intent.putExtra("drivename",driveName);
					intent.putExtra("displaytype",displayType);
					intent.putExtra("launchedFrom",launchedFrom);
					intent.putExtra("listSize", selectedPaths.size());
					setResult(299, intent);
				}
				finish();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {

			}
			return true;
		}
		return handled;
	}
	
	/**
	 * The home button mirrors back: the same 299 result outside default mode, then finish.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			if(!launchedFrom.equals("")){
				Intent intent = new Intent(getApplicationContext(), AlbumListDailogActivity.class);
				intent.putExtra("drivepath",drivePath);
				intent.putExtra("drivename",driveName);
				intent.putExtra("displaytype",displayType);
				intent.putExtra("launchedFrom",launchedFrom);
				intent.putExtra("listSize", selectedPaths.size());
				setResult(299, intent);
			}
			finish();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Finishes on REQUEST_CODE whatever the result code.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CODE  ) {
			finish();
		}
	}

	@Override
	protected void onStart() {
		
		super.onStart();

	}

	@Override
	protected void onRestart() {
		
		super.onRestart();
	}

	/**
	 * Updates the flag under loaderLock. When scrolling stops, it wakes every thread waiting on
	 * that lock.
	 */
	public void setScrolling(boolean scrolling) {
		synchronized (loaderLock) {
			this.scrolling = scrolling;
			if (!this.scrolling) {
				loaderLock.notifyAll();
			}
		}
	}

}
