/*
 * Shows the device's photos and videos in a grid grouped under bucket headers, marks the ones the
 * server already holds, and queues the ones the user ticks for upload. onCreate starts one of two
 * background tasks. Under the new backup approach, FolderLoadTask fetches the remote folder tree
 * into md5Index; otherwise, Md5ListTask may fetch remote checksums into UtilityBackupAll's lists.
 * Both tasks then query MediaStore into galleryCursor and call setupGridView on the UI thread,
 * where GalleryAdapter checks each row against that remote data and records ticked grid positions
 * in checkedItems. Pressing upload hands galleryCursor to a worker thread that queues each ticked
 * position and starts the upload job service; from then on that thread, not onDestroy, closes the
 * cursor.
 */
package com.dordero.android.ibackup.activity.upload;

import com.dordero.android.ibackup.activity.util.UtilityBackupAll;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.dordero.android.ibackup.activity.AlbumListDailogActivity;
import com.dordero.android.ibackup.activity.BaseActivity;
import com.dordero.android.ibackup.activity.JobIntentService.GalleryFileUploadJobIntentService;
import com.dordero.android.ibackup.activity.R;
import com.dordero.android.ibackup.activity.database.MyIBackupProvider;

import app.backup.AccountLoginHelper;
import app.backup.BackgroundTask;
import app.backup.BackupManager;
import app.backup.AppPreferences;
import com.dordero.android.ibackup.activity.util.HashMapEntitiy;
import app.backup.ThumbnailChecksum;
import app.backup.TokenFetchTask;
import app.backup.Utility;
import app.backup.XmlResponseHandler;

import java.io.ByteArrayOutputStream;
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
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;

import com.bumptech.glide.Glide;

import org.apache.http.client.ClientProtocolException;

/**
 * Handles clicks on both the upload and cancel buttons, and receives TokenFetchTask results, which
 * onResult expects in the form "STATUS:payload".
 */
public class LoadGalleryForSelectiveBackupActivity extends BaseActivity implements
		View.OnClickListener, TokenFetchTask.ResultListener {

	private String pathPrefix = "";
	private int thumbnailSize;
	private int thumbnailSpacing;
	private GalleryAdapter adapter;
	private LayoutInflater inflater;

	private Bitmap placeholderBitmap;
	public ArrayList<String> selectedFiles = new ArrayList<String>();

	private String drivePath;

	private Button uploadButton = null;
	private Button cancelButton = null;
	private ProgressDialog progressDialog = null;

	private TextView emptyView = null;

	private Md5ListTask md5Task;
	private ArrayList<String> fileList = null;
	private String cachedValue = "";
	private FolderLoadTask folderTask;
	Cursor backupCursor = null;
	/**
	 * Written by whichever background task runs, read by the adapter on the UI thread, and
	 * positioned by the upload thread once the grid has released it.
	 */
	Cursor galleryCursor = null;
	private String driveName = "";
	private final Object lock = new Object();
	protected boolean busy = false;
	/**
	 * Set when an upload starts, so that onDestroy leaves galleryCursor open for the upload thread
	 * to close.
	 */
	private boolean uploading = false;
	private GridView gridView;
	TextView totalCountView;
	private String bucketName = "";
	private String bucketPath = "";
	/**
	 * Empty when the activity is opened directly. "backupall" makes FolderLoadTask build the
	 * remote path from the device label, and any non-empty value sends Back to the album list.
	 */
	private String launchedFrom = "";
	private String displayType = "";
	Boolean selectAll = null;
	/**
	 * Remote folder tree that bindView consults under the new backup approach; loadBrowseFolder
	 * replaces it only on a SUCCESS reply, so otherwise the earlier instance stays.
	 */
	HashMapEntitiy md5Index = new HashMapEntitiy();

	/**
	 * Indices into the projection built by queryGalleryCursor, whose order is _ID, BUCKET_ID,
	 * DATA, BUCKET_DISPLAY_NAME, MEDIA_TYPE, DATE_TAKEN, ORIENTATION and, below Android Q only,
	 * LATITUDE and LONGITUDE. Index 0 therefore reads _ID and index 1 reads BUCKET_ID. Reordering
	 * the projection means updating every index here.
	 */
	private int bucketIdColumn = 0;
	private int itemIdColumn = 1;
	private int dataColumn = 2;
	private int bucketNameColumn = 3;
	private int mediaTypeColumn = 4;
	private int dateColumn = 5;
	private int orientationColumn = 6;
	/**
	 * Columns 7 and 8 exist only in the pre-Q projection, and uploadSelectedFiles reads them only
	 * under that same version check.
	 */
	private int latitudeColumn = 7;
	private int longitudeColumn = 8;
	private Toolbar toolbar = null;
	private ActionBar actionBar = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, getClass().getName());
		setContentView(R.layout.uploadgallerylocal);

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.gallery);
		// Zero padding and zero absolute insets let the toolbar content start at the very edge
		// instead of after the default inset.
		toolbar.setPadding(0, 0, 0, 0);
		toolbar.setContentInsetsAbsolute(0, 0);
		setSupportActionBar(toolbar);

		Utility.setStatusBarColor(getWindow(), ContextCompat.getColor(this, R.color.statusbar_color));
		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		uploadButton = (Button) findViewById(R.id.id_upload);
		cancelButton = (Button) findViewById(R.id.id_cancel);
		// Upload stays disabled until the grid's click listener sees at least one ticked item.
		uploadButton.setEnabled(false);
		cancelButton.setOnClickListener(this);
		uploadButton.setOnClickListener(this);

		Bundle extras = getIntent().getExtras();
		placeholderBitmap = BitmapFactory.decodeResource(
				getApplicationContext().getResources(), R.drawable.jpeg);
		if (extras != null) {
			drivePath = extras.getString("drivepath");
			driveName = extras.getString("drivename");
			bucketPath = extras.getString("bucketname");
			displayType = extras.getString("displaytype");
			launchedFrom = extras.getString("launchedFrom");
			// getBoolean yields false when the extra is missing.
			selectAll = extras.getBoolean("selectall");
			if (bucketPath != null) {
				// bucketName is the last path segment: "/storage/emulated/0/DCIM/Camera" gives
				// "Camera". A path with no slash is kept whole, because lastIndexOf returns -1 and
				// substring starts at 0.
				bucketName = bucketPath.substring(bucketPath.lastIndexOf("/") + 1);
			} else {
				bucketPath = "";
			}

		}

		// A missing or empty drive path means the remote root, so every later path join has a
		// non-empty base.
		if (drivePath == null || "".equals(drivePath)) {
			drivePath = "/";
		}

		Resources r = getResources();
		// Thumbnail size and spacing are read once here and used by onGlobalLayout to work out how
		// many columns fit.
		thumbnailSize = r
				.getDimensionPixelSize(R.dimen.image_phone_gallery_thumbnail_size);

		thumbnailSpacing = getResources().getDimensionPixelSize(
				R.dimen.image_phone_gallery_thumbnail_spacing);

		ArrayList<String> paths = new ArrayList<String>();

		if (launchedFrom == null) {
			launchedFrom = "";
		}

		AppPreferences.getPreferences();
		uploadButton.setText(R.string.uploadtext);
		String escription = "";
		// When opened directly, checksums are requested for drivePath itself; the root is sent as
		// an empty entry, which fetchMd5List's appended slash turns into "/". From an album, the
		// path is drivePath and bucketName joined by exactly one slash, so "/Dev/Photos" or
		// "/Dev/Photos/" with "Camera" both give "/Dev/Photos/Camera".
		if (launchedFrom.equalsIgnoreCase("")) {
			escription = drivePath;
			if (!drivePath.equalsIgnoreCase("/")) {
				paths.add(drivePath);
			} else {
				paths.add("");
			}
		} else {
			paths = new ArrayList<String>();
			if (drivePath.endsWith("/")) {
				escription = drivePath + bucketName;
			} else {
				escription = drivePath + "/" + bucketName;
			}
			paths.add(escription);
		}

		md5Task = new Md5ListTask(paths);
		folderTask = new FolderLoadTask(drivePath);
		// Only one task runs: FolderLoadTask for the new backup approach, Md5ListTask otherwise.
		// Both load galleryCursor off the UI thread and build the grid in onPostExecute, so the
		// grid is only set up after the cursor query has returned.
		if (Utility.isNewBackupApproach(getApplicationContext())) {
			folderTask.executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR);
		}else {
			md5Task.executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR, escription);
		}

	}

	/**
	 * Runs fetchMd5List over the paths given at construction (the string passed to execute is not
	 * read), then queries the gallery. Doing it in this order fills the checksum lists before
	 * bindView first consults them.
	 */
	private class Md5ListTask extends BackgroundTask<String, Void, String> {
		ArrayList<String> paths = null;

		Md5ListTask(ArrayList<String> paths) {
			this.paths = paths;
		}

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... arg0) {
			String result = fetchMd5List(paths);
			galleryCursor = queryGalleryCursor(LoadGalleryForSelectiveBackupActivity.this);
			return result;

		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// onPostExecute runs on the UI thread, which setupGridView needs in order to touch
			// views.
			setupGridView();

		}

	}

	/**
	 * Posts each path to the server's getMD5List endpoint and loads the returned checksums into
	 * UtilityBackupAll. It returns the status of the last path that set one, or null when no
	 * request was made. Credentials and server name come from shared preferences, and the stored
	 * encrypted password is decrypted to serve as the private key.
	 */
	private String fetchMd5List(ArrayList<String> paths) {
		SharedPreferences pref = AppPreferences.getPreferences();
		ByteArrayOutputStream baos = null;
		String serverName = "";

		String username = pref.getString("username", "");
		String password = pref.getString("password", "");
		serverName = pref.getString("servername", "");
		String encryptedPassword = pref.getString("encpassword", "");
		String privateKey = encryptedPassword;
		if (encryptedPassword != null && !encryptedPassword.equalsIgnoreCase("")) {
			privateKey = Utility.decryptPassword(
					getApplicationContext(), encryptedPassword);
		}

		// A null list is treated as empty: the loop is skipped and null is returned.
		if (paths == null) {
			paths = new ArrayList<String>();
		}
		String urlStr = "https://" + serverName + "/sc/evs/getMD5List";
		String status = null;
		InputStream is = null;

		for (int i = 0; i < paths.size(); i++) {
			String path = paths.get(i);
			// A request is made only when the photo status or the video status is off.
			if (!UtilityBackupAll.getPhotoStatus()
					|| !UtilityBackupAll.getVideoStatus()) {
				// The path gets a trailing slash, so the root entry "" is sent as "/". The whole
				// body is buffered before it is parsed.
				try {
					is = openPostConnection(urlStr, username, password, path
							+ "/", privateKey);
					baos = new ByteArrayOutputStream();
					// Read the data into a wrapped stream
					byte[] buffer = new byte[8192];
					int len = 0;
					// read returns -1 at end of stream, which ends the loop; a zero-length read
					// simply loops again.
					while ((len = is.read(buffer)) >= 0) {
						baos.write(buffer, 0, len);
					}

					byte[] bytesarray = baos.toByteArray();
					String strChunk = null;
					strChunk = new String(bytesarray, "UTF-8");
					String strResponse = strChunk.trim();
					// A body that is blank after trimming counts as no response.
					if (strResponse.equals("")) {
						status = getResources().getString(
								R.string.ERROR_NO_RESPONSE);
					} else {

						int id = 8;
						XmlResponseHandler parser = new XmlResponseHandler(id,
								getApplicationContext());
						parser.parseString(strChunk);
						String staus = parser.getResult();
						if (staus.equalsIgnoreCase("SUCCESS")) {
							ArrayList<Hashtable<String, String>> vectorList = parser.getItems();

							Boolean md5xists = parser.getMd5Flag();
							// When opened directly, the checksum checklist is cleared before it is
							// refilled; from an album, the selective list is added to instead.
							if (launchedFrom.equalsIgnoreCase("")) {
								UtilityBackupAll.clearMd5Checklist();
							}
							for (int j = 0; j < vectorList.size(); j++) {
								// Item 0 of the parsed list is skipped; only the later items are
								// recorded.
								if (j != 0) {
									Hashtable<String, String> ht = vectorList
											.get(j);
									if (md5xists) {
										String md5 = ht.get("md5");
										String name = ht.get("name");
										// The two lists take their arguments in opposite order.
										// The checklist gets the checksum then "path/name", while
										// the selective list gets "path/name" then the checksum.
										// Path "/Dev" and name "a.jpg" give "/Dev/a.jpg"; the root
										// path "" gives "/a.jpg".
										if (launchedFrom.equalsIgnoreCase("")) {
											UtilityBackupAll.addToMd5Checklist(md5, path
													+ "/" + name);
										} else {

											UtilityBackupAll.addToMd5Selectivelist(path
													+ "/" + name, md5);
										}
									} else {
										String resname = ht.get("resname");
										String size = ht.get("size");
									}
								}
							}
							status = "SUCCESS";
						} else if (staus.indexOf("INVALID SERVER ADDRESS") != -1) {
							startServerSync();

						} else {
							status = getResources().getString(
									R.string.ERROR_NO_RESPONSE);
						}

					}
				} catch (ClientProtocolException cpe) {
					status = getResources().getString(R.string.ERROR_CLIENTPROTOCOL);
				} catch (IOException e) {
					status = Utility.getNoInternetMessage(getApplicationContext());
				} catch (Exception e) {
					status = getResources().getString(R.string.ERROR_EXCEPTION);
				} finally {
					// Closing is wrapped so that any failure here, including a stream that was
					// never opened, is swallowed instead of replacing the status.
					try {
						is.close();
						baos.close();
					} catch (Exception ex) {
					}
				}
			}
		}
		return status;
	}

	/**
	 * Sends a POST to urlStr with the uid, pwd, pvtkey and p form fields, each URL-encoded, and
	 * returns the response stream, unwrapped from gzip when the server says so. The fourth
	 * argument is what goes out as pvtkey (loadBrowseFolder passes the decrypted private key
	 * there). It is sent even when empty, unlike in openPostConnection.
	 */
	private InputStream openBrowseConnection(String urlStr, String username,
											 String password, String badge, String locDir) throws IOException {
		InputStream inputStream = null;
		try {
			String encodedUsername = URLEncoder.encode(username, "UTF-8");
			String pwd = URLEncoder.encode(password, "UTF-8");
			String servernm = URLEncoder.encode(badge, "UTF-8");
			String locationDir = "";
			// p always ends in a slash, so "/Dev/Photos" is sent as "/Dev/Photos/".
			if (!locDir.endsWith("/")) {
				locDir = locDir + "/";
			}
			locationDir = URLEncoder.encode(locDir, "UTF-8");
			String data = "uid=" + encodedUsername + "&pwd=" + pwd + "&pvtkey=" + servernm
					+ "&p=" + locationDir;
			URL url = new URL(urlStr);
			HttpsURLConnection con = (HttpsURLConnection) url
					.openConnection();
			try {
				// The connection uses Utility's socket factory; any certificate or key-store
				// failure surfaces as an IOException carrying the client-certificate message.
				con.setSSLSocketFactory(Utility
						.createPingSocketFactory(getApplicationContext()));
			} catch (CertificateException | NoSuchAlgorithmException
					| KeyStoreException | KeyManagementException e) {
				throw new IOException(getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			}
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded;charset=UTF-8");
			// Asking for gzip means the stream must be wrapped in GZIPInputStream below whenever
			// the server reports that encoding.
			con.setRequestProperty("Accept-Encoding", "gzip");
			con.setUseCaches(false);
			con.setDoInput(true);
			con.setDoOutput(true);

			// The form body is written and closed before getInputStream, which is the call that
			// sends the request and waits for the reply.
			DataOutputStream wr = new DataOutputStream(con.getOutputStream());
			wr.writeBytes(data);
			wr.flush();
			wr.close();

			inputStream = con.getInputStream();
			String encoding = con.getContentEncoding();
			if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
				inputStream = new GZIPInputStream(inputStream);

			}

		} catch (ClientProtocolException cpe) {
			throw new ClientProtocolException(Utility.getNoInternetMessage(getApplicationContext()));
		} catch (IOException e1) {
			throw new IOException(Utility.getNoInternetMessage(getApplicationContext()));
		}

		return inputStream;
	}

	/**
	 * Static POST to getMD5Tree that adds client_md5_count and a User-Agent holding the app
	 * version. It takes the socket factory, the certificate message and the version name from
	 * BaseActivity.myCon, so myCon must be set before it runs; ctx supplies only the no-internet
	 * text.
	 */
	private static InputStream openMd5CountConnection(String urlStr,
													  String username, String password, String locationDir,
													  String privateKey, String md5Count, Context ctx) throws IOException {
		InputStream inputStream = null;
		try {
			String encodedUsername = URLEncoder.encode(username, "UTF-8");
			String pwd = URLEncoder.encode(password, "UTF-8");
			String locDir = URLEncoder.encode(locationDir, "UTF-8");
			String md5CountStr = URLEncoder.encode(md5Count, "UTF-8");
			String data = "uid=" + encodedUsername + "&pwd=" + pwd + "&p=" + locDir
					+ "&client_md5_count=" + md5CountStr;
			// pvtkey is sent only when a private key is stored; an empty key leaves the field out.
			if (privateKey.length() > 0) {
				data = data + "&pvtkey=" + URLEncoder.encode(privateKey, "UTF-8");
			}
			URL url = new URL(urlStr);
			HttpsURLConnection con = (HttpsURLConnection) url
					.openConnection();
			try {
				con.setSSLSocketFactory(Utility
						.createPingSocketFactory(BaseActivity.myCon.getApplicationContext()));
			} catch (CertificateException | NoSuchAlgorithmException
					| KeyStoreException | KeyManagementException e) {
				throw new IOException(BaseActivity.myCon.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			}
			con.setRequestMethod("POST");
			con.setRequestProperty("Accept-Encoding", "gzip");
			con.setRequestProperty("User-Agent",
					"CloudVault-Android(" + Utility.getVersionName(BaseActivity.myCon) + ")");

			con.setUseCaches(false);

			con.setDoInput(true);
			con.setDoOutput(true);

			DataOutputStream wr = new DataOutputStream(con.getOutputStream());
			wr.writeBytes(data);
			wr.flush();
			wr.close();
			inputStream = con.getInputStream();
			String encoding = con.getContentEncoding();
			if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
				inputStream = new GZIPInputStream(inputStream);

			}

		} catch (ClientProtocolException cpe) {
			throw new ClientProtocolException(cpe.getMessage());
		} catch (IOException e1) {
			throw new IOException(Utility.getNoInternetMessage(ctx));
		}

		return inputStream;
	}

	/**
	 * Used by fetchMd5List. It sends the same fields as openMd5CountConnection minus the count and
	 * the User-Agent, and takes every context-dependent value from this activity. A
	 * ClientProtocolException keeps its own message, whereas openBrowseConnection replaces it with
	 * the no-internet text.
	 */
	private InputStream openPostConnection(String urlStr, String username,
										   String password, String locationDir, String privateKey) throws IOException {

		InputStream inputStream = null;
		try {
			String encodedUsername = URLEncoder.encode(username, "UTF-8");
			String pwd = URLEncoder.encode(password, "UTF-8");
			String locDir = URLEncoder.encode(locationDir, "UTF-8");
			String data = "uid=" + encodedUsername + "&pwd=" + pwd + "&p=" + locDir;
			if (privateKey.length() > 0) {
				data = data + "&pvtkey=" + URLEncoder.encode(privateKey, "UTF-8");
			}
			URL url = new URL(urlStr);
			HttpsURLConnection con = (HttpsURLConnection) url
					.openConnection();
			try {
				con.setSSLSocketFactory(Utility
						.createPingSocketFactory(getApplicationContext()));
			} catch (CertificateException | NoSuchAlgorithmException
					| KeyStoreException | KeyManagementException e) {
				throw new IOException(getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			}
			con.setRequestMethod("POST");
			con.setRequestProperty("Accept-Encoding", "gzip");
			con.setUseCaches(false);
			con.setDoInput(true);
			con.setDoOutput(true);
			DataOutputStream wr = new DataOutputStream(con.getOutputStream());
			wr.writeBytes(data);
			wr.flush();
			wr.close();
			inputStream = con.getInputStream();
			String encoding = con.getContentEncoding();
			if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
				inputStream = new GZIPInputStream(inputStream);

			}

		} catch (ClientProtocolException cpe) {
			throw new ClientProtocolException(cpe.getMessage());
		} catch (IOException e1) {
			throw new IOException(Utility.getNoInternetMessage(getApplicationContext()));
		}

		return inputStream;
	}

	/**
	 * Reconciles the locally stored checksums for one remote folder tree with the server's
	 * getMD5Tree reply. cur must hold md5filepath, md5filecommonpath and md5filechecksum columns,
	 * and md5Count tells the server how many rows the client has. Server entries with no local
	 * match are inserted through insertMd5Record. Local checksums the server no longer lists go to
	 * updateFileRecord. Once a SUCCESS reply is parsed, cur is closed.
	 */
	public static void syncMd5Tree(String locationDir, Context ctx,
								   String md5Count, Cursor cur) {
		ByteArrayOutputStream baos = null;
		SharedPreferences pref = AppPreferences.getPreferences();

		String serverName = "";
		String encryptedPassword = pref.getString("encpassword", "");
		String privateKey = encryptedPassword;
		if (encryptedPassword != null && !encryptedPassword.equalsIgnoreCase("")) {
			privateKey = Utility.decryptPassword(ctx, encryptedPassword);
		}

		String username = pref.getString("username", "");
		String password = pref.getString("password", "");
		serverName = pref.getString("servername", "");
		String urlStr = "https://" + serverName + "/sc/evs/getMD5Tree";

		String status = "";
		InputStream is = null;

		// A trailing slash is ensured, so "/Dev/Photos" becomes "/Dev/Photos/"; the no-records
		// branch strips it again.
		if (!locationDir.endsWith("/")) {
			locationDir = locationDir + "/";
		}
		String path = locationDir;

		try {
			is = openMd5CountConnection(urlStr, username, password, path,
					privateKey, md5Count, ctx);
			baos = new ByteArrayOutputStream();
			// Read the data into a wrapped stream
			byte[] buffer = new byte[8192];
			int len = 0;
			while ((len = is.read(buffer)) >= 0) {
				baos.write(buffer, 0, len);
			}

			byte[] bytesarray = baos.toByteArray();
			String strChunk = null;
			strChunk = new String(bytesarray, "UTF-8");
			String strResponse = strChunk.trim();
			if (strResponse.equals("")) {
				status = ctx.getResources().getString(R.string.ERROR_NO_RESPONSE);
			} else {

				int id = 8;
				XmlResponseHandler parser = new XmlResponseHandler(id, ctx);
				parser.parseString(strChunk);
				String staus = parser.getResult();
				if (staus.equalsIgnoreCase("SUCCESS")) {
					ArrayList<Hashtable<String, String>> vectorList = parser.getItems();

					Boolean md5xists = parser.getMd5Flag();
					HashMapEntitiy deleteTransRegistry = new HashMapEntitiy();
					// With no records, the whole local folder entry is dropped: "/Dev/Photos/"
					// yields appPath "/Dev/Photos" for deleteFileByName, and the method returns
					// early after closing cur.
					if (parser.hasNoRecords()) {
						String appPath = locationDir.substring(0, locationDir.lastIndexOf("/"));
						Utility.deleteFileByName(ctx, appPath);
						if (cur != null) {
							cur.close();
						}
						return;
					}
					// Group the locally known checksums by their folder
					if (md5xists == true && cur != null && cur.getCount() > 0) {
						// Paths are lowercased so that the later match against server folders
						// ignores case. When a folder is seen again, the checksum is appended to
						// its existing list, so each folder ends up with one list holding every
						// local checksum, duplicates included.
						cur.moveToFirst();
						do {
							String md5filepath = cur.getString(cur
									.getColumnIndex("md5filepath")).toLowerCase();
							String commonPath = cur.getString(cur
									.getColumnIndex("md5filecommonpath")).toLowerCase();
							String md5value = cur.getString(cur
									.getColumnIndex("md5filechecksum"));
							deleteTransRegistry.addtomd5CheckBackupALL(md5value, md5filepath);
							ArrayList<String> md5List;
							if (deleteTransRegistry.conatainsCommonpath(commonPath)) {
								md5List = deleteTransRegistry
										.getMd5ChecklistForCommonPath(commonPath);
								md5List.add(md5value);
							} else {
								md5List = new ArrayList<String>();
								md5List.add(md5value);
							}

							deleteTransRegistry
									.addToMd5ChecklistForCommonPath(commonPath, md5List);

						} while (cur.moveToNext());
					}

					// cur can be closed here because only the grouped registry is needed from this
					// point on.
					if (cur != null) {
						cur.close();
					}

					// Item 0 is skipped, as in fetchMd5List.
					for (int j = 0; j < vectorList.size(); j++) {
						if (j != 0) {
							Hashtable<String, String> ht = vectorList.get(j);
							if (md5xists == true) {
								String md5 = ht.get("md5");

								String filepath = ht.get("file_path");
								// The folder is the server path up to its last slash:
								// "/Dev/Photos/a.jpg" gives "/Dev/Photos". It is compared in lower
								// case but inserted with its original case.
								String commonPath = filepath.substring(
										0, filepath.lastIndexOf("/"));
								String commonPathLowerCase = commonPath
										.toLowerCase();
								if (deleteTransRegistry
										.conatainsCommonpath(commonPathLowerCase)) {
									ArrayList<String> md5List = deleteTransRegistry
											.getMd5ChecklistForCommonPath(commonPathLowerCase);
									// indexOf removes only the first matching checksum, so two
									// local copies with the same checksum each need their own
									// server entry to be matched. A folder whose list becomes
									// empty is dropped, and continue skips the insert because the
									// file is already known locally.
									int index = md5List.indexOf(md5);
									if (index != -1) {
										md5List.remove(index);
										deleteTransRegistry
												.addToMd5ChecklistForCommonPath(commonPathLowerCase,
														md5List);
										ArrayList<String> al = deleteTransRegistry
												.getMd5ChecklistForCommonPath(commonPathLowerCase);
										if (al.size() == 0) {
											deleteTransRegistry
													.removeCommonpath(commonPathLowerCase);
										}
										continue;
									}

								}
								// Reached when the folder is unknown locally or its list does not
								// hold this checksum.
								Utility.insertMd5Record(filepath, md5, commonPath, ctx);

							}

						}
					}
					// Checksums left over are no longer on the server
					if (deleteTransRegistry.getCommonpathMapSize() > 0) {
						// Each leftover checksum is passed along with its lowercased folder key.
						for (String key : deleteTransRegistry.getKeySetForCommonpathMap()) {
							ArrayList<String> md5List = deleteTransRegistry
									.getMd5ChecklistForCommonPath(key);
							for (String md5Item : md5List) {
								Utility.updateFileRecord(ctx,
										md5Item, key);
							}
						}
					}

				} else {
					status = ctx.getResources().getString(R.string.ERROR_NO_RESPONSE);
				}

			}
		} catch (ClientProtocolException cpe) {
			status = ctx.getResources().getString(R.string.ERROR_CLIENTPROTOCOL);
		} catch (IOException e) {
			status = Utility.getNoInternetMessage(ctx);
		} catch (Exception e) {
			status = ctx.getResources().getString(R.string.ERROR_EXCEPTION);
		} finally {
			try {
				is.close();
				baos.close();
			} catch (Exception ex) {
			}
		}

	}

	/**
	 * Fetches the server address on a new plain thread using the stored credentials, so the
	 * caller's loop carries on without waiting for it.
	 */
	private void startServerSync() {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				SharedPreferences pref = AppPreferences.getPreferences();
				AccountLoginHelper.fetchServerAddress(pref.getString(
						"username", ""), pref.getString("password", ""),
						getApplicationContext());
			}
		};
		Thread thread = new Thread(runnable);
		thread.start();
	}

	/**
	 * Turns every ticked grid position into a row in the selective upload provider and an upload
	 * entry, then starts the upload job service if anything was queued. It runs on the worker
	 * thread started by onClick, after the adapter has released galleryCursor. It relies on
	 * checked positions matching cursor positions, which holds because this same cursor backed the
	 * grid.
	 */
	private void uploadSelectedFiles() {
		SharedPreferences pref = AppPreferences.getPreferences();
		String username = pref.getString("username", "");

		// Nothing is queued when the cursor is null or empty.
		if (galleryCursor != null && galleryCursor.getCount() > 0) {
			int count = 0;
			// checkedItems is a ConcurrentHashMap, so iterating it here does not throw even if the
			// UI thread changes it at the same time.
			Set<Integer> keySet = adapter.checkedItems.keySet();
			for (Integer key : keySet) {
				galleryCursor.moveToPosition(key);
				String backupLabel = pref.getString("currentbackup", "");
				Set<String> largeFilesSet = pref.getStringSet(
						"backupAllSet", new HashSet<String>());
				String id = "";
				double latit = 0.0;
				double longi = 0.0;

				// Index 0 of the projection is _ID, and this value is what computeChecksum
				// receives as the file id.
				id = galleryCursor.getString(bucketIdColumn);
				int type = galleryCursor.getInt(mediaTypeColumn);
				String path = galleryCursor.getString(dataColumn);
				String dateTaken = galleryCursor.getString(dateColumn);
				// From Android Q on, the projection has no latitude or longitude, so the
				// coordinates come from the file's EXIF. A read failure or missing tags leave both
				// at 0.0.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
					latit = galleryCursor.getDouble(latitudeColumn);
					longi = galleryCursor.getDouble(longitudeColumn);
				}else{
					try {
						ExifInterface ei = new ExifInterface( path );

						float[] latLongArray = new float[2];
						ei.getLatLong(latLongArray);
						latit = latLongArray[0];
						longi = latLongArray[1];

					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				int orientation = galleryCursor
						.getInt(orientationColumn);

				String destPath = drivePath;
				String filename = path.substring(path.lastIndexOf("/") + 1);
				String location = "x";
				// location stays "x" unless a coordinate is non-zero; 12.5 and 77.25 give
				// "12.5x77.25".
				if (latit != 0.0 || longi != 0.0)
					location = latit + "" + "x" + longi;
				String size = Utility.getFileLengthString(path);

				String checksum = "";
				// Under the new backup approach, the file size string is stored as the checksum,
				// which is the same value bindView compares against the server's entry.
				if (Utility.isNewBackupApproach(getApplicationContext())) {
					checksum = size;
				} else {
					try {
						String cacheKey;
						// The key joins destPath and filename with one slash, so "/" and "a.jpg"
						// give "/a.jpg". A cached checksum is reused; otherwise computeChecksum
						// runs and its result is cached. If that throws, the checksum stays empty.
						if (destPath.endsWith("/")) {
							cacheKey = destPath + filename;
						} else {
							cacheKey = destPath + "/" + filename;
						}
						if (!UtilityBackupAll.getmd5SelectiveList().containsKey(cacheKey)) {
							checksum = ThumbnailChecksum.computeChecksum(
									LoadGalleryForSelectiveBackupActivity.this, path, id,
									Utility.getMimeTypeFromPath(path));
							UtilityBackupAll.addToMd5Selectivelist(cacheKey, checksum);
						} else {
							checksum = UtilityBackupAll.getmd5SelectiveList().get(cacheKey);
						}

					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}

				ContentValues values = new ContentValues();
				values.put("uploadfilename", filename);
				values.put("uploadfilepath", path);
				values.put("uploaddestpath", destPath);
				values.put("uploadfileornt", orientation + "");
				values.put("uploadfilesize", size);
				// DATE_TAKEN is preferred; when it is null or empty, the file's last-modified time
				// is used instead.
				if (dateTaken == null || dateTaken.equals(""))
					values.put("uploaddatetime", Utility.getLastModifiedString(path));
				else
					values.put("uploaddatetime", dateTaken);
				values.put("uploadfilemd5", checksum);
				values.put("uploadlocation", location);
				String datetaken = Utility.getLastModifiedString(path);
				Log.e("selective backup", " datetaken = " + dateTaken);
				// Anything not reported as an image is recorded as a video, which holds because
				// the gallery query selects only those two media types.
				if (type == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
					values.put("isphoto", "1");
					values.put("uploadfilemime", "0");
				} else {
					values.put("isphoto", "0");
					values.put("uploadfilemime", "1");
				}
				values.put("uploadstatus", "0");
				this.getApplicationContext().getContentResolver()
						.insert(MyIBackupProvider.selectiveUploadInfoUri, values);

				// Each add names an index equal to the list's current size, so the 19 entries must
				// keep this order; an index past the end would throw IndexOutOfBoundsException.
				ArrayList<String> values6upload = new ArrayList<String>();
				values6upload.add(0, filename);
				values6upload.add(1, "1");
				values6upload.add(2, size);// file size

				values6upload.add(3, destPath);

				values6upload.add(4, "1");
				values6upload.add(5, datetaken);
				values6upload.add(6, Utility
						.formatCurrentDate("yyyy-MM-dd"));
				values6upload.add(7, "0");
				values6upload.add(8, "Y");
				values6upload.add(9, "0");
				values6upload.add(10, "0");
				values6upload.add(11, "folder");
				values6upload.add(12, filename);
				values6upload.add(13, "noname");
				values6upload.add(14, datetaken);
				// Index 15 uses DATE_TAKEN when present and last-modified otherwise, while indexes
				// 5 and 14 always hold last-modified.
				if (dateTaken == null || dateTaken.equals(""))
					values6upload.add(15, datetaken);
				else
					values6upload.add(15, dateTaken);

				values6upload.add(16, size);
				values6upload.add(17, "new");
				values6upload.add(18, path);

				Utility.addUploadEntry(values6upload, getApplicationContext());
				count++;

			}

			// The job is enqueued only if something was queued and the service, looked up by its
			// fully qualified class name, is not already running. Renaming that class means
			// updating this string.
			if (count > 0) {
				boolean isServiceAlreadyRunning = Utility.isServiceRunning(getApplicationContext(), "com.dordero.android.ibackup.activity.JobIntentService.GalleryFileUploadJobIntentService");
				if (!isServiceAlreadyRunning) {
					Intent mServiceIntent = new Intent(getApplicationContext(), GalleryFileUploadJobIntentService.class);
					GalleryFileUploadJobIntentService.enqueueUploadWork(
							getApplicationContext(), mServiceIntent, 5678910);
				}
			}
		}
	}

	@Override
	public void onResult(String result) {
		removeUpgradeFragment();
		// Expects "STATUS:payload". "SUCCESS:abc" opens auto-login with token "abc", while
		// "ERROR:msg" shows "msg" as a toast. A result with no colon is ignored, and when there
		// are more colons only the second field is used.
		if (result.indexOf(":") != -1) {
			String[] resultArray = result.split(":");
			String str = resultArray[1];
			if (resultArray[0].equalsIgnoreCase("SUCCESS")) {
				openAutoLogin(str);
			} else {
				Utility.showShortToast(getApplicationContext(), str);
			}
		}
	}

	public Cursor queryGalleryCursor(Context context) {
		Cursor cursor = null;
		try {

			String[] projections = null;

			// Below Android Q, the projection adds LATITUDE and LONGITUDE as its last two columns,
			// so every shared index stays the same on both branches.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
				projections = new String[]{
						MediaStore.Images.ImageColumns._ID,
						MediaStore.Images.ImageColumns.BUCKET_ID,
						MediaStore.Images.ImageColumns.DATA,
						MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
						MediaStore.Files.FileColumns.MEDIA_TYPE,
						MediaStore.Images.ImageColumns.DATE_TAKEN,
						MediaStore.Images.ImageColumns.ORIENTATION,
						MediaStore.Images.ImageColumns.LATITUDE,
						MediaStore.Images.ImageColumns.LONGITUDE};
			}else{
				projections = new String[]{
						MediaStore.Images.ImageColumns._ID,
						MediaStore.Images.ImageColumns.BUCKET_ID,
						MediaStore.Images.ImageColumns.DATA,
						MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
						MediaStore.Files.FileColumns.MEDIA_TYPE,
						MediaStore.Images.ImageColumns.DATE_TAKEN,
						MediaStore.Images.ImageColumns.ORIENTATION};
			}


			// DATA LIKE '<dcim>%' evaluates to 1 for files under DCIM and 0 otherwise, so sorting
			// it DESC puts those files first. sqlEscapeString quotes the pattern for the SQL text.
			String dcimPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();
			Uri queryTable = MediaStore.Files.getContentUri("external");
			// Camera files first, then by bucket and newest first
			String selectOrderBy = MediaStore.Images.ImageColumns.DATA
					+ " LIKE "
					+ DatabaseUtils.sqlEscapeString(dcimPath + "%") + " DESC"
					+ ","
					+ MediaStore.Images.ImageColumns.BUCKET_ID
					+ " DESC,"
					+ MediaStore.Images.ImageColumns.DATE_TAKEN
					+ " DESC";

            // Only rows whose media type is image or video are selected; if the query throws, the
            // method returns null.
            cursor = context.getContentResolver().query(queryTable, projections,
                    MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                            + " OR "+ MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO,
					null,
                    selectOrderBy);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return cursor;
	}

	/**
	 * Works out which remote folder to compare against, loads its data, then queries the gallery
	 * on the same background thread; onPostExecute builds the grid.
	 */
	private class FolderLoadTask extends BackgroundTask<Void, Void, Void> {
		private String folderPath;

		public FolderLoadTask(String folderPath) {
			this.folderPath = folderPath;
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			String path = "";

			// From backup-all, the remote path is rebuilt as "/<device label>/Photos/<bucket>" or
			// ".../Videos/<bucket>", and any other display type leaves "/<device label>/".
			// Otherwise, the drive path given at construction is used.
			if (launchedFrom.equalsIgnoreCase("backupall")) {

				path = "/" + Utility.getDeviceLabel(getApplicationContext()) + "/";
				if (displayType.equalsIgnoreCase("photo")) {
					path = path + "Photos/" + bucketName;
				} else if (displayType.equalsIgnoreCase("video")) {

					path = path + "Videos/" + bucketName;
				}
			} else {
				path = folderPath;
			}

			if (Utility.isNewBackupApproach(getApplicationContext())) {
				loadBrowseFolder(getApplicationContext(), path);
			}else {
				// The local checksum rows for the path are passed to syncMd5Tree with their count
				// as a string, or "0" when the cursor is null or empty. syncMd5Tree may already
				// have closed the cursor, so the close here is wrapped.
				Cursor cursor = Utility.getFileCursorByPath(getApplicationContext(), path);
				int cursorCount = 0;
				if (cursor != null)
					cursorCount = cursor.getCount();
				if (cursorCount > 0) {
					syncMd5Tree(path, getApplicationContext(), cursorCount + "", cursor);
				} else {
					syncMd5Tree(path, getApplicationContext(), "0", cursor);
				}
				if (cursor != null) {
					try {
						cursor.close();
					} catch (Exception ex) {
					}

				}
			}

			// The gallery is queried after the remote data is loaded, so the first bind already
			// sees that data.
			galleryCursor = queryGalleryCursor(LoadGalleryForSelectiveBackupActivity.this);

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			setupGridView();
			super.onPostExecute(result);
		}

	}

	/**
	 * Posts cachedValue as the folder to browseFolder and, on a SUCCESS reply, replaces md5Index
	 * with the parsed tree. Any other outcome returns quietly and leaves md5Index as it was, so
	 * bindView keeps using whatever it held before.
	 */
	public void loadBrowseFolder(Context context, String cachedValue) {
		InputStream is = null;
		ByteArrayOutputStream bo = null;
		SharedPreferences pref = AppPreferences.getPreferences();
		String serverName = "";
		String username = pref.getString("username", "");
		String password = pref.getString("password", "");
		String encryptedPassword = pref.getString("encpassword", "");
		String privateKey = encryptedPassword;
		if (encryptedPassword != null && !encryptedPassword.equalsIgnoreCase("")) {
			privateKey = Utility.decryptPassword(
					getApplicationContext(), encryptedPassword);
		}
		serverName = pref.getString("servername", "");

		String urlStr = "https://" + serverName + "/sc/evs/browseFolder";

		try {
			is = openBrowseConnection(urlStr, username, password, privateKey, cachedValue);

			bo = new ByteArrayOutputStream();
			// Read the data into a wrapped stream
			byte[] buffer = new byte[8000];
			int len = 0;
			while ((len = is.read(buffer)) >= 0) {
				bo.write(buffer, 0, len);
			}

			byte[] bytesarray = bo.toByteArray();
			String strChunk = null;
			strChunk = new String(bytesarray, "UTF-8");
			if (strChunk.trim().equals("")) {
				String temp = getResources().getString(R.string.ERROR_NO_RESPONSE);
			} else {
				int id = 25;
				XmlResponseHandler parser = new XmlResponseHandler(id, context);
				parser.parseString(strChunk);
				String staus = parser.getResult();
				if (staus.equalsIgnoreCase("SUCCESS")) {
					md5Index = parser.getTree();

				} else {
					String temp = getResources().getString(R.string.ERROR_NO_RESPONSE);
				}
			}
		} catch (ClientProtocolException cpe) {
			String temp = getResources().getString(R.string.ERROR_CLIENTPROTOCOL);
		} catch (IOException e) {
			Utility.getNoInternetMessage(getApplicationContext());
		} catch (Exception e) {
			e.getStackTrace();
		} finally {
			try {
				// Only the input stream is closed; any failure, including a stream that was never
				// opened, is swallowed.
				is.close();
			} catch (Exception ex) {
			}

		}
	}

	/**
	 * Opens the web auto-login page in a browser, with the token appended to the query string
	 * without encoding.
	 */
	public void openAutoLogin(String token) {
		final String url = "https://www5.cloudvault.example/newvault/desktop/Auto?token="
				+ token;
		Intent browser = new Intent(Intent.ACTION_VIEW);
		browser.setData(Uri.parse(url));
		startActivity(browser);

	}

	/**
	 * Must run on the UI thread after galleryCursor is set. It builds a fresh adapter on every
	 * call, so checked positions always start empty.
	 */
	public void setupGridView() {
		// Now create a new grid adapter pointing to the cursor
		gridView = (GridView) findViewById(R.id.PhoneImageGrid);
		ProgressBar progressBar = (ProgressBar) findViewById(R.id.title_progress_bar);
		emptyView = (TextView) findViewById(R.id.empty);
		progressBar.setVisibility(View.GONE);
		totalCountView = (TextView) findViewById(R.id.total_count);
		totalCountView.setVisibility(View.GONE);


		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
									long id) {

				CheckBox checkBox = (CheckBox) v.findViewById(R.id.itemCheckBox);
				ImageView transparentOverlay = (ImageView) v.findViewById(R.id.id_transp_img);
				// Tapping a ticked item unticks it. An unticked item is ticked only when its
				// overlay exists and is not visible, so files that bindView marked as already
				// backed up cannot be selected.
				if (adapter.checkedItems.containsKey(position)) {
					adapter.checkedItems.remove(position);
					checkBox.setChecked(false);
					checkBox.setVisibility(View.GONE);
				} else {
					if (transparentOverlay != null) {
						if (transparentOverlay.getVisibility() != View.VISIBLE) {
							adapter.checkedItems.put(position, true);
							checkBox.setChecked(true);
							checkBox.setVisibility(View.VISIBLE);
						}
					}
				}
				// Shows the running count, for example "3 selected"; at zero, the count is hidden
				// and upload is disabled again.
				if (adapter.checkedItems.size() > 0) {
					uploadButton.setEnabled(true);
					totalCountView.setVisibility(View.VISIBLE);
					totalCountView.setTextColor(Color.WHITE);
					totalCountView.setText(adapter.checkedItems.size()
							+ " "
							+ LoadGalleryForSelectiveBackupActivity.this.getResources().getString(R.string.selected));
				} else {
					totalCountView.setVisibility(View.INVISIBLE);
					uploadButton.setEnabled(false);

				}

			}
		});

		// The empty message appears when the query returned null or no rows.
		if (galleryCursor != null && galleryCursor.getCount() > 0) {
			emptyView.setVisibility(View.INVISIBLE);
		} else {
			emptyView.setText(R.string.no_files);
			emptyView.setVisibility(View.VISIBLE);
		}
		adapter = new GalleryAdapter(LoadGalleryForSelectiveBackupActivity.this,
				galleryCursor);

		gridView.setAdapter(adapter);

		final ViewTreeObserver observer = gridView.getViewTreeObserver();
		observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				// Columns are computed once, on the first layout that finds columnCount still 0. A
				// 1080-pixel grid with thumbnails of 200 and spacing of 10 fits 1080 / 210 = 5
				// columns (integer division), each 1080 / 5 - 10 = 206 pixels high. A zero width
				// gives 0 columns, and the check tries again on the next layout.
				if (adapter.getColumnCount() == 0) {
					// Fit as many thumbnail columns as the grid width allows
					int numColumns = (int) Math.floor(gridView.getWidth()
							/ (thumbnailSize + thumbnailSpacing));
					if (numColumns > 0) {
						final int columnWidth = (gridView.getWidth() / numColumns)
								- thumbnailSpacing;
						adapter.setColumnCount(numColumns);
						adapter.setRowHeight(columnWidth);

					}
				}
			}
		});

	}

	/**
	 * Removes the fragment tagged "upgrade" if one is attached; onResult calls this before acting
	 * on the token result.
	 */
	void removeUpgradeFragment() {
		Fragment fragment = getSupportFragmentManager().findFragmentByTag("upgrade");
		if (fragment != null) {
			getSupportFragmentManager().beginTransaction().remove(fragment).commit();
		}
	}

	/**
	 * Create a new Dialogs
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			// Id 2 is the loading dialog that onClick shows during an upload. It cannot be
			// cancelled by Back or an outside touch, and the upload thread removes it when done.
			case 2: {
				progressDialog = new ProgressDialog(LoadGalleryForSelectiveBackupActivity.this);
				progressDialog.setCancelable(false);
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.setMessage(getResources().getString(
						R.string.MESG_LOADING));
				dialog = progressDialog;
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

			// Home finishes the activity, and super still runs afterwards.
			case android.R.id.home:
				finish();
				break;
		}


		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
			case R.id.id_cancel: {

				// Cancel clears the checksum checklist before leaving, as onDestroy also does.
				UtilityBackupAll.clearMd5Checklist();
				finish();
				break;
			}
			case R.id.id_upload: {
				// Disabled at once, so a second tap cannot start a second upload thread.
				uploadButton.setEnabled(false);
				// The grid lets go of the gallery cursor so only the upload thread positions it;
				// that thread closes it when done.
				uploading = true;
				// swapCursor, unlike changeCursor, leaves the old cursor open, which keeps it
				// usable by the thread below.
				adapter.swapCursor(null);
				// The dialog is shown only when myCon is set and the activity is not already
				// finishing.
				if (BaseActivity.myCon != null && !isFinishing()) {
					showDialog(2);
				}
				new Thread(new Runnable() {
					@Override
					public void run() {
						uploadSelectedFiles();
						if (galleryCursor != null) {
							galleryCursor.close();
						}

						// The dialog is removed only after the upload has been queued and the
						// cursor closed.
						removeDialog(2);
					}

				}).start();
				// The activity finishes immediately; the upload carries on in its own thread.
				UtilityBackupAll.clearMd5Checklist();
				finish();
				break;
			}
		}

	}

	@Override
	protected void onDestroy() {
		// The checklist is always cleared, but galleryCursor is closed here only when no upload
		// thread has taken it over.
		try {
			UtilityBackupAll.clearMd5Checklist();
			if (!uploading && galleryCursor != null) {
				galleryCursor.close();
			}
			super.onDestroy();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// super runs first for every key. Back is then consumed: from an album, it reopens the
		// album list with the drive, display type and origin extras, and the activity finishes in
		// both cases.
		boolean handled = super.onKeyDown(keyCode, event);
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK: {
				if (!launchedFrom.equals("")) {
					Intent intent = new Intent(getApplicationContext(), AlbumListDailogActivity.class);
					intent.putExtra("drivepath", drivePath);
					intent.putExtra("drivename", driveName);
					intent.putExtra("displaytype", displayType);
					intent.putExtra("launchedFrom", launchedFrom);
					startActivity(intent);
				}
				finish();
				return true;
			}
			default:
				break;
		}
		return handled;
	}

	/**
	 * View holder for section headers, stored in the header view's tag so the TextView lookup
	 * happens once.
	 */
	protected class HeaderHolder {
		public TextView headerText;
	}

	/**
	 * View holder for grid cells, stored in the cell's tag by newView.
	 */
	class ItemHolder {
		ImageView thumbnail;
		CheckBox checkBox;
		ImageView videoIcon;
		ImageView transparentOverlay;
	}

	/**
	 * Cursor-backed grid adapter that also supplies sticky section headers; adjacent items with
	 * the same getHeaderId value share one header.
	 */
	class GalleryAdapter extends CursorAdapter implements StickyGridHeadersSimpleAdapter {

		Context context;

		public GalleryAdapter(Context context, Cursor c) {

			// Passing false turns off auto-requery. The constructor also sets the activity's
			// inflater, which newView and getHeaderView use.
			super(context, c, false);
			this.context = context;
			this.checkedItems = new ConcurrentHashMap<Integer, Boolean>();
			inflater = (LayoutInflater) LoadGalleryForSelectiveBackupActivity.this
					.getSystemService(LAYOUT_INFLATER_SERVICE);
			layoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

		}

		/**
		 * Grid positions the user ticked. It is concurrent because the upload thread iterates it.
		 */
		public ConcurrentHashMap<Integer, Boolean> checkedItems;
		private RelativeLayout.LayoutParams layoutParams;
		/**
		 * A value of 0 means the grid has not yet been measured; onGlobalLayout uses it as its
		 * run-once flag.
		 */
		private int columnCount = 0;
		private int rowHeight = 0;

		@Override
		public View getHeaderView(int position, View convertView, ViewGroup parent) {
			HeaderHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.gallery_album_header_item,
						parent, false);
				holder = new HeaderHolder();
				holder.headerText = (TextView) convertView.findViewById(R.id.header_text);
				convertView.setTag(holder);
			} else {
				holder = (HeaderHolder) convertView.getTag();
			}
			// The shared cursor is moved to the header's position before reading it, and bindView
			// reads whatever position the adapter sets next.
			getCursor().moveToPosition(position);
			String bucketDisplayName = getCursor().getString(bucketNameColumn);
			holder.headerText.setText(bucketDisplayName);
			return convertView;
		}

		public int getColumnCount() {
			return columnCount;
		}

		/**
		 * Repeating the same height is a no-op. A new height replaces the shared layout params and
		 * notifies the grid so that bindView applies them to every cell.
		 */
		public void setRowHeight(int height) {
			if (height == rowHeight) {
				return;
			}
			rowHeight = height;
			layoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, rowHeight);
			this.notifyDataSetChanged();
		}

		/**
		 * Only stores the count; nothing is re-laid out here.
		 */
		public void setColumnCount(int columnCount) {
			this.columnCount = columnCount;

		}

		@Override
		public long getHeaderId(int position) {
			// itemIdColumn is index 1, which holds BUCKET_ID, so rows from the same bucket get the
			// same header id.
			getCursor().moveToPosition(position);
			return getCursor().getInt(itemIdColumn);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup group) {

			ItemHolder holder = new ItemHolder();
			// Inflated with no parent; the holder saved in the tag spares bindView the view
			// lookups.
			View parentView = inflater.inflate(
					R.layout.gallery_item_for_selective_backup, null);
			holder.thumbnail = (ImageView) parentView
					.findViewById(R.id.thumbImage);
			holder.checkBox = (CheckBox) parentView
					.findViewById(R.id.itemCheckBox);
			holder.videoIcon = (ImageView) parentView.findViewById(R.id.vdoIcon);
			holder.transparentOverlay = (ImageView) parentView.findViewById(R.id.id_transp_img);
			parentView.setTag(holder);

			return parentView;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {

			ItemHolder holder = (ItemHolder) view.getTag();
			// Fallback for a view with no holder: the views are looked up again but not stored in
			// the tag.
			if (holder == null) {
				holder = new ItemHolder();
				holder.thumbnail = (ImageView) view
						.findViewById(R.id.thumbImage);
				holder.checkBox = (CheckBox) view
						.findViewById(R.id.itemCheckBox);
				holder.videoIcon = (ImageView) view.findViewById(R.id.vdoIcon);
				holder.transparentOverlay = (ImageView) view.findViewById(R.id.id_transp_img);
			}
			int type = cursor.getInt(mediaTypeColumn);

			// 3 is the value of MediaStore's MEDIA_TYPE_VIDEO, so only videos show the play icon.
			if (type == 3) {
				holder.videoIcon.setVisibility(View.VISIBLE);
			} else {
				holder.videoIcon.setVisibility(View.GONE);

			}
			String tempPath = cursor.getString(dataColumn);
			// Both images take the params last set by setRowHeight, which makes every cell square
			// to the column width.
			holder.thumbnail.setLayoutParams(layoutParams);
			holder.transparentOverlay.setLayoutParams(layoutParams);
			// Glide loads the local file by path, cropped to fill the cell, and shows the jpeg
			// drawable until the thumbnail is ready.
			Glide.with(context).load("file://" + tempPath)
					.centerCrop().placeholder(R.drawable.jpeg).into(holder.thumbnail);
			String destPath = drivePath + "/" + bucketName;

			if ((destPath).equals("/")) {
				destPath = "";
			}
			// The tick state is keyed by cursor position, the same key the click listener stores.
			int position = cursor.getPosition();
			if (checkedItems.containsKey(position)) {
				holder.checkBox.setVisibility(View.VISIBLE);
				holder.checkBox.setChecked(true);
			} else {
				holder.checkBox.setChecked(false);
				holder.checkBox.setVisibility(View.GONE);
			}

			// Whether this file is already backed up
			boolean exists2b = false;
			int lastIndexOf = tempPath.lastIndexOf("/");
			String nameOfFile = tempPath.substring(lastIndexOf + 1);
			String fileId = cursor.getString(0);
			// New approach: the server value for drivePath plus the file name, lowercased, is
			// compared with the local size. With "/Dev/Photos" and "a.jpg" the key is
			// "/dev/photos/a.jpg", and a stored "20480" matching a 20480-byte file counts as
			// backed up.
			if (Utility.isNewBackupApproach(getApplicationContext())) {
				String size = Utility.getFileLengthString(tempPath);
				String path = LoadGalleryForSelectiveBackupActivity.this.drivePath;
				if (!path.endsWith("/")) {
					path = path + "/";
				}
				String actPath = path+nameOfFile;
				if (md5Index.conatainsPath(
						actPath.toLowerCase())) {
					String mdvalue = md5Index.getmd5PathChecksum(
							actPath.toLowerCase());
					if (mdvalue.equals(size)) {
						exists2b = true;
					}
				}
			} else {
				// Old approach: the checksum is read from the selective list, or computed and
				// cached under destPath plus the file name; if computation throws, md stays empty.
				String md = "";
				try {
					if (!UtilityBackupAll.getmd5SelectiveList().containsKey(destPath + "/" + nameOfFile)) {
						md = ThumbnailChecksum.computeChecksum(
								getApplicationContext(), tempPath, fileId,
								Utility.getMimeTypeFromPath(tempPath));
						UtilityBackupAll.addToMd5Selectivelist(destPath + "/" + nameOfFile, md);
					} else {
						md = UtilityBackupAll.getmd5SelectiveList().get(destPath + "/" + nameOfFile);
					}

				} catch (Exception ex) {
					ex.printStackTrace();
				}
				// The file counts as backed up when its checksum appears anywhere among the values
				// of the UtilityBackupAll md5 list.
				if (UtilityBackupAll.getmd5List().containsValue(md)) {
					exists2b = true;
				}
			}

			// Backed-up files get the visible overlay and an invisible checkbox, which the click
			// listener reads to refuse selecting them.
			if (exists2b) {
				ImageView transparentOverlay = holder.transparentOverlay;
				transparentOverlay.setVisibility(View.VISIBLE);
				holder.checkBox.setVisibility(View.INVISIBLE);
			} else {
				ImageView transparentOverlay = holder.transparentOverlay;
				transparentOverlay.setVisibility(View.GONE);
			}


		}
	}
}
