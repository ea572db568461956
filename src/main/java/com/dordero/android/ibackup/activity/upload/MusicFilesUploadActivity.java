/*
 * Lets the user pick audio files on the device, grouped by parent folder, and queue them for
 * backup. onStart runs MusicScanTask, which builds folderItems from the MediaStore audio cursor
 * and shows the folder list. Tapping a folder runs FolderScanTask. It first brings the folder up
 * to date with the server, either through syncMd5Tree and postMusicRequest or through
 * fetchFolderContents and postFolderRequest. It then builds fileItems, marking files that already
 * look backed up. In file mode, taps toggle paths in selectedPaths. Done writes them to the upload
 * table and returns a result intent, and inFolderMode decides which list the row positions index.
 */
package com.dordero.android.ibackup.activity.upload;

import com.dordero.android.ibackup.activity.util.UtilityBackupAll;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.dordero.android.ibackup.activity.BaseActivity;
import com.dordero.android.ibackup.activity.BackupallActivtiy;
import com.dordero.android.ibackup.activity.DialogFragmentHandler;
import com.dordero.android.ibackup.activity.R;
import com.dordero.android.ibackup.activity.database.MyIBackupProvider;

import app.backup.Utility;
import app.backup.BackgroundTask;
import app.backup.BackupManager;
import com.dordero.android.ibackup.activity.util.MusicListAdapter;
import com.dordero.android.ibackup.activity.util.HashMapEntitiy;
import app.backup.AppPreferences;
import app.backup.XmlResponseHandler;
import app.backup.ThumbnailChecksum;
import com.dordero.android.ibackup.activity.cursorloader.UploadSQLiteCursorLoader;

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
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;

public class MusicFilesUploadActivity extends BaseActivity implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor> {
	private ListView listView;
	private ProgressBar progressBar = null;
	private TextView emptyText = null;
	private String uploadQuery = "SELECT * FROM uploadinfo WHERE (uploadstatus=0 OR uploadstatus=2)";
	UploadSQLiteCursorLoader syncStatus = null;
	int count = 0;
	/**
	 * Replaced as a whole by fetchFolderContents with the tree parsed from the server reply;
	 * collectFilesFromMediaStore reads it to mark files as already backed up. syncMd5Tree builds
	 * its own local HashMapEntitiy and never touches this field.
	 */
	HashMapEntitiy md5Index = new HashMapEntitiy();
	boolean scanning = false;
	MusicScanTask loadTask = null;
	/**
	 * Absolute device paths the user has picked. onCreate replaces this initial empty list with
	 * paths read back from the upload table, every MusicListAdapter is handed this same list, and
	 * the cancel button sets it to null just before finishing.
	 */
	public ArrayList<String> selectedPaths = new ArrayList<String>();
	MusicListAdapter adapter = null;
	HashMap<Integer, String> idMap = new HashMap<Integer, String>();
	private FolderScanTask folderScanTask = null;

	long timestamp = 0;
	boolean flagA = false;
	boolean flagB = false;
	boolean flagC = true;
	boolean flagD = true;
	boolean flagE = false;
	int countF = 0;
	boolean flagG = true;
	int countH = 0;
	int countI = 0;
	ArrayList<String> listJ = new ArrayList<String>();
	ArrayList<String> listK = new ArrayList<String>();
	ArrayList<MusicFileItem> itemsL = new ArrayList<MusicFileItem>();
	ArrayList<String> folderList = null;
	String searchText = "";
	private ProgressDialog progressDialog = null;
	String[] pathArray = null;
	String currentPath = null;
	private Button doneButton = null, cancelButton = null;
	/**
	 * Folder rows shown in folder mode; row positions index into it while inFolderMode is true.
	 * MusicScanTask replaces it with the copy returned by loadMusicFolders.
	 */
	public ArrayList<MusicFileItem> folderItems = null;
	/**
	 * Rows for the folder last opened, assigned by FolderScanTask on its background thread and
	 * indexed by row position while inFolderMode is false.
	 */
	public ArrayList<MusicFileItem> fileItems = null;
	private String drivePath = null;
	private String driveName = null;

	String launchedFrom = "";
	CheckBox selectAllBox = null;
	/**
	 * True while the list shows folderItems and false once FolderScanTask has shown fileItems; the
	 * item click listener, the toolbar navigation and the back key all branch on it.
	 */
	public boolean inFolderMode = true;

	/**
	 * One list row, used for both folders and files. checked marks a file found already backed up,
	 * and such rows ignore taps. selected mirrors whether the path is in selectedPaths. Equality
	 * compares path only, so contains and indexOf find a row whatever its flags; for example, a
	 * checked and an unchecked item for the same path are equal.
	 */
	public class MusicFileItem {
		String label = "";
		public boolean checked, selected;
		public String path;

		public MusicFileItem(String path) {
			this.path = path;
		}

		public MusicFileItem(String path, boolean selected) {
			this.path = path;
			this.selected = selected;
		}

		public boolean isChecked() {
			return checked;
		}

		public String getPath() {
			return path;
		}

		public void setSelected(boolean selected) {
			this.selected = selected;
		}

		public void setChecked(boolean checked) {
			this.checked = checked;
		}

		@Override
		public boolean equals(Object o) {
			boolean isEqual = false;
			if (o instanceof MusicFileItem) {
				String strPath = ((MusicFileItem) o).path;
				if (this.path.equals(strPath)) {
					isEqual = true;
				}
			}
			return isEqual;
		}

		@Override
		public String toString() {
			return this.path;
		}
	}

	/**
	 * Posts uid, pwd, p (the folder) and client_md5_count form-encoded over HTTPS, using the
	 * socket factory from Utility.createPingSocketFactory. It returns the response body stream,
	 * wrapped in a GZIPInputStream when the server reports gzip encoding. The certificate and key
	 * errors become IOExceptions, and the outer catch rewraps every IOException, those included,
	 * with the message "No Internet Connection". The caller reads the stream and closes it.
	 */
	private static InputStream postMusicRequest(String urlStr, String uid, String passwd, String path, String pvtKey,
			String clientMD5Count) throws ClientProtocolException, IOException {

		InputStream is = null;
		try {
			StringBuilder sb = new StringBuilder("uid=");
			sb.append(URLEncoder.encode(uid, "UTF-8"));
			sb.append("&pwd=");
			sb.append(URLEncoder.encode(passwd, "UTF-8"));
			sb.append("&p=");
			sb.append(URLEncoder.encode(path, "UTF-8"));
			sb.append("&client_md5_count=");
			sb.append(URLEncoder.encode(clientMD5Count, "UTF-8"));
			// pvtkey is sent only when non-empty; postFolderRequest, by contrast, always sends the
			// parameter.
			if (pvtKey.length() > 0) {
				sb.append("&pvtkey=");
				sb.append(URLEncoder.encode(pvtKey, "UTF-8"));
			}
			URL url = new URL(urlStr);
			HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();

			try {
				// Being static, the method takes its Context from BaseActivity.myCon instead of
				// from an activity instance.
				conn.setSSLSocketFactory(Utility.createPingSocketFactory(myCon.getApplicationContext()));
			} catch (CertificateException e1) {
				throw new IOException(BaseActivity.myCon.getApplicationContext().getResources()
						.getString(R.string.client_certificate_exception));
			} catch (NoSuchAlgorithmException e1) {
				throw new IOException(BaseActivity.myCon.getApplicationContext().getResources()
						.getString(R.string.client_certificate_exception));
			} catch (KeyStoreException e1) {
				throw new IOException(BaseActivity.myCon.getApplicationContext().getResources()
						.getString(R.string.client_certificate_exception));
			} catch (KeyManagementException e1) {
				throw new IOException(BaseActivity.myCon.getApplicationContext().getResources()
						.getString(R.string.client_certificate_exception));
			}

			conn.setRequestMethod("POST");
			conn.setRequestProperty("Accept-Encoding", "gzip");
			final String VERSION = Utility.getVersionName(BaseActivity.myCon);
			final String USER_AGENT = "IBackup-Android" + "(" + VERSION + ")";
			conn.setRequestProperty("User-Agent", USER_AGENT);
			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			// writeBytes keeps only the low byte of each char, which is enough here because
			// URLEncoder output is plain ASCII.
			DataOutputStream ds = new DataOutputStream(conn.getOutputStream());
			ds.writeBytes(sb.toString());
			ds.flush();
			ds.close();

			is = conn.getInputStream();
			// check for compression.
			final String encoding = conn.getContentEncoding();
			if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
				is = new GZIPInputStream(is);
			}
		} catch (ClientProtocolException e) {
			throw new ClientProtocolException(e.getMessage());
		} catch (IOException e) {
			throw new IOException("No Internet Connection");
		}
		return is;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, this.getClass().getName());
		// Must come before setContentView, because Android rejects window features requested after
		// the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.musicfiles);
		Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
		mToolbar.setTitle(R.string.music_header);
		mToolbar.setPadding(0, 0, 0, 0);
		mToolbar.setContentInsetsAbsolute(0, 0);
		setSupportActionBar(mToolbar);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
		}
		// Same behaviour as the back key in onKeyDown: folder mode clears the selection and
		// finishes without a result, and file mode rebuilds the folder adapter over the same
		// selectedPaths.
		mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (inFolderMode) {
					selectedPaths.clear();
					finish();
				} else {
					emptyText.setText("");
					adapter = new MusicListAdapter(MusicFilesUploadActivity.this, 0, folderItems, true, selectedPaths);
					listView.setAdapter(adapter);
					inFolderMode = true;
				}
			}
		});
		Utility.setStatusBarColor(getWindow(), ContextCompat.getColor(this, R.color.statusbar_color));
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		emptyText = (TextView) findViewById(R.id.empty);
		// The cursor this loader delivers is never read; its only effect is that onLoadFinished
		// dismisses the "dialog" fragment each time a result arrives.
		getSupportLoaderManager().initLoader(0, null, this);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			drivePath = bundle.getString("drivepath");
			driveName = bundle.getString("drivename");

			launchedFrom = bundle.getString("launchedFrom");
		}

		folderItems = new ArrayList<MusicFileItem>();

		if (launchedFrom == null) {
			launchedFrom = "";
		}

		if (drivePath == null || drivePath.equalsIgnoreCase("")) {
			drivePath = "/";

		}

		if (driveName == null || driveName.equalsIgnoreCase("")) {
			driveName = "Home";

		}

		doneButton = (Button) findViewById(R.id.id_done);
		cancelButton = (Button) findViewById(R.id.id_cancel);
		cancelButton.setOnClickListener(this);
		doneButton.setOnClickListener(this);
		if (selectedPaths != null && selectedPaths.size() > 0) {
			doneButton.setEnabled(true);
		} else {
			doneButton.setEnabled(false);
		}

		emptyText.setVisibility(View.INVISIBLE);
		folderList = new ArrayList<String>();
		listView = (ListView) findViewById(R.id.listView1);
		listView.setOnItemClickListener(itemClickListener);
		// Pre-selects the paths the upload table already holds for the codes "3" and "4". These
		// are the same type and status values addSelectedToUploadQueue writes, so picks queued
		// earlier come back checked when the screen reopens.
		selectedPaths = UtilityBackupAll.getUploadPaths(getApplicationContext(), "3", "4");
		// folderList is replaced only when rows exist; otherwise it stays the empty list created
		// above.
		if (UtilityBackupAll.getUploadCount(getApplicationContext(), "3", "3") > 0) {
			folderList = UtilityBackupAll.getUploadPaths(getApplicationContext(), "3", "3");
		}

	}

	/*
	 * item click listener
	 */
	final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
			// In folder mode the position indexes folderItems. A non-empty MediaStore cursor for
			// that folder is handed to FolderScanTask, which closes it. An empty cursor is closed
			// here and the screen shows "No Music".
			if (inFolderMode) {
				MusicFileItem item = folderItems.get(i);
				Cursor cursor = UtilityBackupAll.getCursorMusic_ForFolderpaths(getApplicationContext(), item.getPath());
				if (cursor != null && cursor.getCount() > 0) {
					folderScanTask = new FolderScanTask(cursor, item.getPath());
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						folderScanTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else {
						folderScanTask.execute();
					}
				} else {
					if (cursor != null) {
						cursor.close();
					}
					emptyText.setText("No Music");
				}
			} else {
				// In file mode the position indexes fileItems. Rows already marked checked ignore
				// taps. Otherwise the tap toggles the row: if its path is in selectedPaths it is
				// unchecked and removed, and Done stays enabled only while other paths remain; if
				// not, it is checked and added.
				MusicFileItem clickedItem = fileItems.get(i);
				if (!clickedItem.isChecked()) {
					CheckBox cb = (CheckBox) view.findViewById(R.id.id_checkbox);
					if (selectedPaths != null && selectedPaths.contains(clickedItem.getPath())) {
						if (!selectedPaths.isEmpty()) {
							cb.setChecked(false);
							clickedItem.setSelected(false);
							selectedPaths.remove(clickedItem.getPath());
							doneButton.setEnabled(!selectedPaths.isEmpty());

						}
					} else {
						cb.setChecked(true);
						clickedItem.setSelected(true);
						selectedPaths.add(clickedItem.getPath());
						doneButton.setEnabled(true);
					}

				}

			}
		}
	};

	/**
	 * The same HTTPS POST as postMusicRequest, but as an instance method. It always sends pvtkey,
	 * even when empty, and it adds a trailing slash to p when missing, so "/Dev/Music/Rock" is
	 * sent as "/Dev/Music/Rock/". It also declares the form Content-Type with UTF-8 and sends no
	 * User-Agent or client_md5_count. Any failure, a ClientProtocolException included, is rethrown
	 * with the message "No Internet Connection".
	 */
	private InputStream postFolderRequest(String urlStr, String uid, String pwd, String pvtKey, String path)
			throws ClientProtocolException, IOException {
		InputStream is = null;

		try {
			String filePath = "";

			if (path.endsWith("/")) {
				filePath = path;
			} else {
				filePath = path + "/";
			}
			StringBuilder sb = new StringBuilder("uid=");
			sb.append(URLEncoder.encode(uid, "UTF-8"));
			sb.append("&pwd=");
			sb.append(URLEncoder.encode(pwd, "UTF-8"));
			sb.append("&pvtkey=");
			sb.append(URLEncoder.encode(pvtKey, "UTF-8"));
			sb.append("&p=");
			sb.append(URLEncoder.encode(filePath, "UTF-8"));

			URL url = new URL(urlStr);
			HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();

			try {
				conn.setSSLSocketFactory(Utility.createPingSocketFactory(this.getApplicationContext()));
			} catch (CertificateException e1) {
				throw new IOException(getApplicationContext().getResources()
						.getString(R.string.client_certificate_exception));
			} catch (NoSuchAlgorithmException e1) {
				throw new IOException(getApplicationContext().getResources()
						.getString(R.string.client_certificate_exception));
			} catch (KeyStoreException e1) {
				throw new IOException(getApplicationContext().getResources()
						.getString(R.string.client_certificate_exception));
			} catch (KeyManagementException e1) {
				throw new IOException(getApplicationContext().getResources()
						.getString(R.string.client_certificate_exception));
			}

			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			conn.setRequestProperty("Accept-Encoding", "gzip");

			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);

			DataOutputStream ds = new DataOutputStream(conn.getOutputStream());
			ds.writeBytes(sb.toString());
			ds.flush();
			ds.close();

			is = conn.getInputStream();

			// check for compression.
			final String encoding = conn.getContentEncoding();
			if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
				is = new GZIPInputStream(is);
			}
		} catch (ClientProtocolException e) {
			throw new ClientProtocolException("No Internet Connection");
		} catch (IOException e) {
			throw new IOException("No Internet Connection");
		}
		return is;
	}

	/**
	 * For "/storage/emulated/0/Music/Rock/song.mp3" this yields fileNameOnly "song.mp3",
	 * devicePath "/storage/emulated/0/Music/Rock", path "Rock" and the destination
	 * "/<label>/Music/Rock". A new upload row is inserted only when Utility.updateRecordBoolean
	 * returns false for that destination and size.
	 */
	private void addSelectedToUploadQueue() {
		for (int i = 0; i < selectedPaths.size(); i++) {
			String fileNameOnly = selectedPaths.get(i).substring(selectedPaths.get(i).lastIndexOf("/") + 1);
			String devicePath = selectedPaths.get(i).substring(0, selectedPaths.get(i).lastIndexOf("/"));
			String path = devicePath.substring(devicePath.lastIndexOf("/") + 1);
			// Only the immediate parent folder name survives, so files under "/a/Rock" and
			// "/b/Rock" share the destination "/<label>/Music/Rock".
			String finalDestinationPath = "/" + Utility.getDeviceLabel(getApplicationContext()) + "/Music/" + path;
			String size = Utility.getFileLengthString(selectedPaths.get(i));
			if (!Utility.updateRecordBoolean(getApplicationContext(), finalDestinationPath, size, "3")) {

				// The values carry no keys and are passed by position only, so reordering them
				// shifts every column; note that size is added twice.
				ArrayList<String> fieldsList = new ArrayList<String>();
				fieldsList.add(fileNameOnly);
				fieldsList.add(selectedPaths.get(i));
				fieldsList.add(finalDestinationPath);
				fieldsList.add("0");
				fieldsList.add(size);
				fieldsList.add("3");
				fieldsList.add(Utility.getCurrentTimeMillis().toString());

				String clearStatus = "1";
				fieldsList.add(clearStatus);
				String status = "4";
				fieldsList.add(status);
				fieldsList.add(size);
				fieldsList.add(AppPreferences.getPreferences().getString("username", ""));
				fieldsList.add("0");
				UtilityBackupAll.insertDataToUploadTable_loader(fieldsList, getApplicationContext());
			}
		}
	}

	private void startLoadingFiles() {
		loadTask = new MusicScanTask(this);
		// From this API level, plain execute runs AsyncTasks one at a time on a shared serial
		// executor, so the thread pool lets the scan run alongside other tasks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			loadTask.execute();
		}
	}

	// Compares the server's MD5 tree with the local records and updates them accordingly.
	public static void syncMd5Tree(String folderPath, Context ctx, String count, Cursor folderCursor) {

		String urlStr = "https://";

		String uid = "";
		String passwd = "";
		String servername = "";
		String encPvtKey = "";
		String pvtKey = null;
		InputStream is = null;

		SharedPreferences prefs = AppPreferences.getPreferences();
		uid = prefs.getString("username", "");
		passwd = prefs.getString("password", "");
		servername = prefs.getString("servername", "");
		encPvtKey = prefs.getString("encpassword", "");
		pvtKey = (encPvtKey == null || encPvtKey.equalsIgnoreCase("")) ? encPvtKey : Utility.decryptPassword(ctx,
				encPvtKey);
		urlStr = urlStr + servername + "/sc/evs/getMD5Tree";

		String folder = "";
		if (folderPath.endsWith("/")) {
			folder = folderPath;
		} else {
			folder = folderPath + "/";
		}
		ByteArrayOutputStream bais = null;
		try {
			byte[] buffer = null;

			try {
				is = postMusicRequest(urlStr, uid, passwd, folder, pvtKey, count);
				bais = new ByteArrayOutputStream();

				// Read the entire resp into a local byte buffer.
				int bytesRead;
				byte[] tmpBuff = new byte[8192];

				// read returns -1 only at end of stream, so the loop also survives zero-byte
				// reads; the whole reply is buffered before it is decoded as UTF-8.
				while ((bytesRead = is.read(tmpBuff)) >= 0) {
					bais.write(tmpBuff, 0, bytesRead);
				}

				buffer = bais.toByteArray();
				String respStr = new String(buffer, "UTF-8");
				boolean md5Flag = false;

				// A blank or whitespace-only reply changes nothing.
				if (!respStr.trim().equals("")) {

					XmlResponseHandler prp;
					prp = new XmlResponseHandler(8, ctx);
					prp.parseString(respStr);

					if (prp.getResult().equalsIgnoreCase("SUCCESS")) {

						ArrayList<Hashtable<String, String>> entryList = prp.getItems();
						md5Flag = prp.getMd5Flag();

						HashMapEntitiy md5Index = new HashMapEntitiy();
						// When the server has no records, the local entries are deleted by the
						// folder name without its trailing slash, for example "/Dev/Music/Rock/"
						// becomes "/Dev/Music/Rock". The method then returns before any
						// comparison.
						if (prp.hasNoRecords()) {
							Utility.deleteFileByName(ctx, folder.substring(0, folder.lastIndexOf("/")));
							if (folderCursor != null) {
								folderCursor.close();
							}
							return;
						}

						String uniqueFlag = "";
						// Local rows are indexed only when the server sets md5Flag. Without it,
						// the entry loop below breaks at once and the index stays empty, so
						// nothing is inserted or updated.
						if (md5Flag) {
							if (folderCursor != null && folderCursor.getCount() > 0) {
								folderCursor.moveToFirst();
								// Each local row adds its checksum to a per-folder list keyed by
								// the lower-cased common path, and duplicates are kept as separate
								// entries. For example, two local files in "/dev/music/rock" with
								// checksums A and B give {"/dev/music/rock": [A, B]}.
								do {

									String filePath = folderCursor.getString(
											folderCursor.getColumnIndex("md5filepath"))
											.toLowerCase();
									String commonPath = folderCursor.getString(
											folderCursor.getColumnIndex("md5filecommonpath"))
											.toLowerCase();
									String thumbChecksumzoTemp = folderCursor.getString(folderCursor
											.getColumnIndex("md5filechecksum"));
									md5Index.addtomd5CheckBackupALL(thumbChecksumzoTemp, filePath);
									ArrayList<String> checkList = null;

									if (md5Index.conatainsCommonpath(commonPath)) {
										checkList = md5Index.getMd5ChecklistForCommonPath(commonPath);
										checkList.add(thumbChecksumzoTemp);
									} else {
										checkList = new ArrayList<String>();
										checkList.add(thumbChecksumzoTemp);
									}

									md5Index.addToMd5ChecklistForCommonPath(commonPath, checkList);

								} while (folderCursor.moveToNext());
							}
						}
						if (folderCursor != null) {
							folderCursor.close();
						}

						for (int i = 0; i < entryList.size(); i++) {

							// The first parsed entry is never compared or inserted.
							if (i != 0) {
								Hashtable<String, String> curEntry;
								String thumbChecksumzo;
								String path;

								curEntry = entryList.get(i);

								if (!md5Flag) {
									break;
								}
								thumbChecksumzo = curEntry.get("md5");
								path = curEntry.get("file_path");

								String parentPath = path.substring(0, path.lastIndexOf("/"));

								// The parent path is lower-cased to match the lower-cased common
								// paths from the cursor, so the folder comparison ignores case
								// while the inserted record keeps the original path.
								uniqueFlag = parentPath.toLowerCase();

								// A server entry whose checksum is in its folder's list consumes
								// one occurrence, and an emptied folder key is dropped. An entry
								// with no match is inserted locally. With local [A, B] and server
								// entries A and C, A is removed leaving [B], and C is inserted
								// through Utility.insertMd5Record.
								if (md5Index.conatainsCommonpath(uniqueFlag)) {
									ArrayList<String> checkList = md5Index.getMd5ChecklistForCommonPath(uniqueFlag);
									int idx = checkList.indexOf(thumbChecksumzo);
									if (idx != -1) {
										checkList.remove(idx);
										md5Index.addToMd5ChecklistForCommonPath(uniqueFlag, checkList);
										ArrayList<String> remaining = md5Index.getMd5ChecklistForCommonPath(uniqueFlag);
										if (remaining.size() == 0) {
											md5Index.removeCommonpath(uniqueFlag);
										}
										continue;
									}

								}

								Utility.insertMd5Record(path, thumbChecksumzo, parentPath, ctx);
							}
						}
						// Whatever is left are local checksums the server did not report; each is
						// passed to Utility.updateFileRecord with its folder. Continuing the
						// example, that call is updateFileRecord(ctx, B, "/dev/music/rock").
						if (md5Index.getCommonpathMapSize() > 0) {
							Set<String> childList = md5Index.getKeySetForCommonpathMap();
							for (String childname : childList) {
								ArrayList<String> removeArray = md5Index.getMd5ChecklistForCommonPath(childname);
								for (String children : removeArray) {
									Utility.updateFileRecord(ctx, children, childname);

								}
							}
						}
					}
				}
			} catch (ClientProtocolException e) {
				return;
			} catch (IOException e) {
				return;
			} catch (Exception e) {
				return;
			}
		} finally {
			try {
				is.close();
				bais.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Builds folderItems on a worker thread and shows them on the UI thread. refreshList calls the
	 * outer showFileList, so the activity field serves only as a non-null check.
	 */
	public class MusicScanTask extends AsyncTask<Uri, Void, String> {
		private MusicFilesUploadActivity activity;

		private MusicScanTask(MusicFilesUploadActivity activity) {
			this.activity = activity;
		}

		private void refreshList() {
			if (this.activity != null) {
				showFileList();
			}
		}

		@Override
		protected String doInBackground(Uri... uri) {
			// Assigns the outer field from the worker thread; the list is read only after
			// onPostExecute runs on the UI thread.
			folderItems = loadMusicFolders();
			return null;
		}

		@Override
		protected void onPostExecute(String o) {
			refreshList();
		}

		@Override
		protected void onPreExecute() {

			progressBar.setVisibility(View.VISIBLE);
			emptyText.setVisibility(View.VISIBLE);
			emptyText.setText("Loading...");
		}
	}

	/**
	 * Used when Utility.isNewBackupApproach is false. Before the MediaStore rows are examined, the
	 * local records for the server folder are refreshed through syncMd5Tree. That folder is built
	 * from the last path segment, so "/storage/emulated/0/Music/Rock" maps to
	 * "/<label>/Music/Rock". The count passed is the local cursor's row count, or "0" when that
	 * cursor is null or empty.
	 */
	private ArrayList<MusicFileItem> collectFilesFromCursor(Cursor cursor, String path) {
		ArrayList<MusicFileItem> musicFilesList = new ArrayList<MusicFileItem>();
		if (cursor != null && cursor.getCount() > 0) {

			if (cursor.moveToFirst()) {
				int columnIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);

				String devicePath = "/" + Utility.getDeviceLabel(getApplicationContext()) + "/";
				String mainMusicPath = devicePath
						+ "Music/"
						+ path.substring(path.lastIndexOf("/") + 1);
				Cursor fileCursor = Utility.getFileCursorByPath(getApplicationContext(), mainMusicPath);
				int cursorCount = 0;
				if (fileCursor != null) {
					cursorCount = fileCursor.getCount();
				}
				if (cursorCount > 0) {
					syncMd5Tree(mainMusicPath, getApplicationContext(), "" + cursorCount, fileCursor);
				} else {
					syncMd5Tree(mainMusicPath, getApplicationContext(), "0", fileCursor);
				}
				if (fileCursor != null) {
					try {
						fileCursor.close();
					} catch (Exception e) {

					}
				}
				do {

					String strPath = cursor.getString(columnIndex);
					String size = cursor.getString(cursor
							.getColumnIndex(MediaStore.Audio.Media.SIZE));
					String fileName = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME));
					String finalPath = "/" + Utility.getDeviceLabel(getApplicationContext()) + "/Music/"
							+ path.substring(path.lastIndexOf("/") + 1);
					if (!(new File(strPath).isDirectory())) {
						if (!musicFilesList.contains(new MusicFileItem(strPath, false))
								&& !musicFilesList.contains(new MusicFileItem(strPath, true))) {
							// A file counts as already backed up when a record exists for its name
							// and size or when Utility.checkFileStatus accepts the folder and
							// size. Such files are listed checked.
							if (Utility.isFileRecordExists(getApplicationContext(), finalPath + "/" + fileName, size)
									|| Utility.checkFileStatus(getApplicationContext(), finalPath, size)) {

								MusicFileItem fileItem = new MusicFileItem(strPath);
								fileItem.setChecked(true);
								musicFilesList.add(fileItem);
							} else {

								File currentFile = new File(strPath);
								// Files with no record are listed only when their parent directory
								// equals path exactly; checked files skip this test.
								if (currentFile.getParent() != null && currentFile.getParent().equals(path)) {
									musicFilesList.add(new MusicFileItem(strPath, false));
								}
							}
						} else {

							// For a repeated path, the new item serves only as a search key, since
							// equality ignores flags. The row already in the list has its selected
							// flag cleared.
							MusicFileItem fileItem = new MusicFileItem(strPath);
							fileItem.setChecked(true);
							musicFilesList.get(musicFilesList.indexOf(fileItem)).setSelected(false);

						}
					}

				} while (cursor.moveToNext());
			}
		}
		return musicFilesList;
	}

	/**
	 * Used when Utility.isNewBackupApproach is true. fetchFolderContents first refreshes md5Index
	 * from the server's browseFolder reply. Then each non-directory, not-yet-listed file is added
	 * checked if "/<label>/Music/<folder>/<display name>", lower-cased, is in md5Index, and
	 * unchecked otherwise. Unlike collectFilesFromCursor, this method applies no size test and no
	 * parent-directory filter.
	 */
	private ArrayList<MusicFileItem> collectFilesFromMediaStore(Cursor cursor, String path) {
		ArrayList<MusicFileItem> musicFilesList = new ArrayList<MusicFileItem>();
		if (cursor != null && cursor.getCount() > 0) {

			if (cursor.moveToFirst()) {
				int columnIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);

				String devicePath = "/" + Utility.getDeviceLabel(getApplicationContext()) + "/";
				String mainMusicPath = devicePath
						+ "Music/"
						+ path.substring(path.lastIndexOf("/") + 1);

				fetchFolderContents(getApplicationContext(), mainMusicPath);
				do {

					String strPath = cursor.getString(columnIndex);
					String size = cursor.getString(cursor
							.getColumnIndex(MediaStore.Audio.Media.SIZE));
					String fileName = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME));
					String finalPath = "/" + Utility.getDeviceLabel(getApplicationContext()) + "/Music/"
							+ path.substring(path.lastIndexOf("/") + 1);
					if (!(new File(strPath).isDirectory())) {
						if (!musicFilesList.contains(new MusicFileItem(strPath, false))
								&& !musicFilesList.contains(new MusicFileItem(strPath, true))) {
							String pathCheck = finalPath + "/" + fileName;
							// The lookup uses the lower-cased path, so it matches only keys stored
							// in lower case.
							if (md5Index.conatainsPath(pathCheck.toLowerCase())) {
								MusicFileItem fileItem = new MusicFileItem(strPath);
								fileItem.setChecked(true);
								musicFilesList.add(fileItem);

							} else {
								MusicFileItem newItem = new MusicFileItem(strPath);
								newItem.setChecked(false);
								musicFilesList.add(newItem);
							}
						}
					}

				} while (cursor.moveToNext());
			}
		}
		return musicFilesList;
	}

	/**
	 * Shows progress dialog 7 and builds fileItems off the UI thread, choosing the collector by
	 * Utility.isNewBackupApproach. It then dismisses the dialog and switches the list to file
	 * mode.
	 */
	private class FolderScanTask extends BackgroundTask<Void, Void, Void> {
		Cursor cursor = null;
		String folderPath = "";

		public FolderScanTask(Cursor cursor, String folderPath) {
			this.cursor = cursor;
			this.folderPath = folderPath;
		}

		@Override
		protected void onPreExecute() {
			showProgressDialog(7);
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (Utility.isNewBackupApproach(getApplicationContext())) {
				fileItems = collectFilesFromMediaStore(cursor, folderPath);
			} else {
				fileItems = collectFilesFromCursor(cursor, folderPath);
			}
			// Closes the cursor the click listener handed over; both collectors only iterate it.
			cursor.close();

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			dismissProgressDialog();
			if (fileItems != null) {
				adapter = new MusicListAdapter(getApplicationContext(), 0, fileItems, false, selectedPaths);
				listView.setAdapter(adapter);
				inFolderMode = false;
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Runs on the UI thread after MusicScanTask. An empty or null folderItems leaves the previous
	 * adapter in place and shows "No Music".
	 */
	private void showFileList() {

		progressBar.setVisibility(View.GONE);
		emptyText.setText("");
		if (folderItems != null && folderItems.size() > 0) {
			adapter = new MusicListAdapter(this, 0, folderItems, true, selectedPaths);
			listView.setAdapter(adapter);
			inFolderMode = true;
		} else {
			emptyText.setVisibility(View.VISIBLE);
			emptyText.setText("No Music");
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Returns a new CursorLoader
		String where = "uploadstatus=0 OR uploadstatus=2";
		// Queries the same rows uploadQuery describes, through MyIBackupProvider.uploadInfoUri.
		return new CursorLoader(this, MyIBackupProvider.uploadInfoUri, null, where, null, null);
	}

	// Loop to find the music folders.
	public ArrayList<MusicFileItem> loadMusicFolders() {

		// Adds each audio file's parent folder once to a copy of folderItems and returns the copy; it
		// also computes a thumbnail checksum per file. It runs on every onStart, so the list only
		// grows.
		ArrayList<String> fileList = new ArrayList<String>();
		// When folderItems is null, items stays null, no folder is collected and the method
		// returns null, so showFileList shows "No Music".
		ArrayList<MusicFileItem> items = folderItems != null ? new ArrayList<MusicFileItem>(folderItems) : null;

		Cursor cursor = UtilityBackupAll.getCursorForMusic(getApplicationContext());
		if (cursor != null && cursor.getCount() > 0) {
			if (cursor.moveToFirst()) {
				int titlecolumnIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME);
				int idcolumnIndex = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
				int columnIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
				int sizeColumnIndex = cursor.getColumnIndex(MediaStore.Audio.Media.SIZE);
				int albumColumnIndex = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);
				int albumColumnId = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
				int albumKeyColumnIndex = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_KEY);

				do {

					String displayName = cursor.getString(titlecolumnIndex);
					String mediaId = cursor.getString(idcolumnIndex);
					String strPath = cursor.getString(columnIndex);
					String fileSize = cursor.getString(sizeColumnIndex);
					String album = cursor.getString(albumColumnIndex);
					String mediaSize = cursor.getString(sizeColumnIndex);
					String albumKey = cursor.getString(albumKeyColumnIndex);
					// Empty directories are skipped; continue in a do-while still evaluates
					// moveToNext, so the scan advances.
					if ((new File(strPath).isDirectory()) && (new File(strPath).list().length == 0)) {
						continue;

					}
					Uri contentUri = Uri.fromFile(new File(strPath));

					String mimeType = Utility.getMimeTypeFromPath(strPath.substring(strPath.lastIndexOf("/") + 1));
					String fileSizeString = Utility.getFileLengthString(strPath);
					try {

						// A checksum failure is only printed, so one unreadable file does not stop
						// the scan.
						ThumbnailChecksum.computeChecksum(getApplicationContext(), strPath,
								mediaId, Utility.getMimeTypeFromPath(strPath));
					} catch (Exception e) {
						e.printStackTrace();
					}

					String parent = null;
					try {
						// getParentFile returns null for a root path, and the resulting exception
						// is caught, so such a file contributes no folder.
						parent = new File(strPath).getParentFile().toString();
					} catch (Exception e) {
						// nothing to handle
					}
					if (parent != null) {
						fileList.add(parent);
					}

					// Path-only equality keeps each folder once, in the order the cursor first
					// reaches it.
					if (parent != null && items != null
							&& !items.contains(new MusicFileItem(parent, false))) {
						items.add(new MusicFileItem(parent, false));
					}

				} while (cursor.moveToNext());
			}
		}
		// Wrapped in try so that a null cursor does not escape as an exception.
		try {
			cursor.close();
		} catch (Exception e) {
		}

		return items;

	}

	/**
	 * Runs on FolderScanTask's worker thread. It posts the server folder path to
	 * /sc/evs/browseFolder and, on a SUCCESS result, replaces md5Index with the parsed tree. After
	 * a failure, a blank reply or a non-success result, md5Index keeps the tree it held before.
	 */
	public void fetchFolderContents(Context ctx, String params) {
		String pvtKey = "";
		String uid = "";
		String passwd = "";
		String encPvtKey = "";
		String servername = "";
		String urlStr;
		InputStream is = null;

		SharedPreferences prefs = AppPreferences.getPreferences();
		uid = prefs.getString("username", "");
		passwd = prefs.getString("password", "");
		servername = prefs.getString("servername", "");
		encPvtKey = prefs.getString("encpassword", "");

		pvtKey = (encPvtKey == null || encPvtKey.equalsIgnoreCase("")) ? encPvtKey : Utility.decryptPassword(
				getApplicationContext(), encPvtKey);
		urlStr = "https://" + servername + "/sc/evs/browseFolder";

		try {
			byte[] buffer = null;
			ByteArrayOutputStream bais = null;
			try {
				is = postFolderRequest(urlStr, uid, passwd, pvtKey, params);

				bais = new ByteArrayOutputStream();
				// Read the entire resp into a local byte buffer.
				int bytesRead;
				byte[] tmpBuff = new byte[8000];

				while ((bytesRead = is.read(tmpBuff)) >= 0) {
					bais.write(tmpBuff, 0, bytesRead);
				}

				buffer = bais.toByteArray();
				String respStr = new String(buffer, "UTF-8");

				if (!respStr.trim().equals("")) {
					XmlResponseHandler prp;
					prp = new XmlResponseHandler(25, ctx);
					prp.parseString(respStr);
					if (prp.getResult().equalsIgnoreCase("SUCCESS")) {
						md5Index = prp.getTree();
					} else {
						getResources().getString(R.string.ERROR_NO_RESPONSE);
					}
				}

			} catch (ClientProtocolException e) {

			} catch (IOException e) {

			} catch (Exception e) {
				e.getStackTrace();
			}
		} finally {
			try {
				is.close();
			} catch (Exception e) {
				// nothing to handle
			}
		}

	}

	/**
	 * The delivered cursor is not read; the callback only closes any "dialog" fragment.
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		dismissProgressDialog();
	}

	/**
	 * Looks up the fragment under the "dialog" tag that showProgressDialog uses. Exceptions are
	 * swallowed, for example the IllegalStateException dismiss can throw after the activity's
	 * state has been saved.
	 */
	public void dismissProgressDialog() {
		try {
			DialogFragment fragment = (DialogFragment) getSupportFragmentManager()
					.findFragmentByTag("dialog");
			if (fragment != null) {
				fragment.dismiss();
			}
		} catch (Exception e2) {
			// nothing to handle
		}
	}

	/**
	 * Removing any earlier "dialog" fragment in the same transaction keeps at most one attached
	 * under that tag; show commits the transaction.
	 */
	public void showProgressDialog(int whichDialog) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		Fragment prev = getSupportFragmentManager().findFragmentByTag(
				"dialog");
		if (prev != null) {
			ft.remove(prev);
		}

		DialogFragmentHandler dialogFragment = new DialogFragmentHandler(whichDialog);
		dialogFragment.show(ft, "dialog");

	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// Cancel removes the stored "typeID_Music" preference when it holds a value, then
			// finishes without setting a result.
			case R.id.id_cancel: {
				SharedPreferences someData = AppPreferences.getPreferences();
				SharedPreferences.Editor edit = someData.edit();
				if (!someData.getString("typeID_Music", "").isEmpty()) {
					if (someData.contains("typeID_Music")) {
						edit.remove("typeID_Music");
					}

				}

				edit.apply();
				selectedPaths = null;
				finish();
			}

				break;
			// Done requires at least one selected path; otherwise a toast appears and the screen
			// stays open. It queues the paths, records "6" under "typeID_Music" and returns result
			// 199 with listSize and typeID extras.
			case R.id.id_done:
				if (selectedPaths != null && selectedPaths.size() > 0) {
					addSelectedToUploadQueue();
					int totfiles = selectedPaths.size();

					UtilityBackupAll.settext_Type("Music", totfiles + "  Selected");

					Intent myIntent = new Intent(getApplicationContext(), BackupallActivtiy.class);
					myIntent.putExtra("listSize", selectedPaths.size());
					myIntent.putExtra("typeID", String.valueOf(6));
					SharedPreferences someData = AppPreferences.getPreferences();
					SharedPreferences.Editor edit = someData.edit();
					edit.putString("typeID_Music", String.valueOf(6));
					edit.apply();
					setResult(199, myIntent);
				} else {
					Toast.makeText(getApplicationContext(), "Select files to backup", Toast.LENGTH_SHORT).show();
					return;
				}
				finish();
				break;

		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Consumes the back key: in folder mode it clears the selection and finishes, and in
			// file mode it returns to the folder list with the selection kept.
			if (inFolderMode) {
				selectedPaths.clear();
				finish();
			} else {
				emptyText.setText("");
				adapter = new MusicListAdapter(MusicFilesUploadActivity.this, 0, folderItems, true, selectedPaths);
				listView.setAdapter(adapter);
				inFolderMode = true;
			}
			return true;
		}
		// Other keys go to the default handling.
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Resets the loading view and starts a fresh MusicScanTask on every start, so returning to the
	 * screen rescans the MediaStore.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		emptyText.setVisibility(View.VISIBLE);
		emptyText.setText(R.string.MESG_LOADING);
		emptyText.setTextSize(18);
		emptyText.setTypeface(null, Typeface.BOLD);
		progressBar.setVisibility(View.VISIBLE);
		doneButton.setVisibility(View.VISIBLE);
		cancelButton.setVisibility(View.VISIBLE);
		startLoadingFiles();

	}
}
