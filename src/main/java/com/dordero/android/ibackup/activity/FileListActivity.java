/*
 * Hosts the account file browser: FileListFragment sits in id_listfragment and, when the layout
 * has id_detailfragment, a branding, detail or thumbnail-grid fragment fills the second pane.
 * Opening a row runs checkPermissionsAndOpen, then the permission and activity results, then
 * openSelectedItem and handleSelectedItem, which ends in FileListFragment.downloadItem or an SMS
 * default-app request. Upload checks run QuotaFetchTask, whose background HTTPS quota call reports
 * to onQuotaResult on the main thread. selectedPosition, smsPath and currentDownloadPath carry
 * state across these round trips, and two broadcast receivers update download rows and the SMS
 * restore dialog.
 */
package com.dordero.android.ibackup.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.role.RoleManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Telephony;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.dordero.android.ibackup.activity.database.MyIBackupProvider;
import com.dordero.android.ibackup.activity.settings.SettingsActivity;
import com.dordero.android.ibackup.activity.trustedDevice.SendTrustedDeviceOTPTask;
import com.dordero.android.ibackup.activity.trustedDevice.TrustedDeviceActivity;
import com.dordero.android.ibackup.activity.upload.MyUploadQueueOtherFolder;
import com.dordero.android.ibackup.activity.util.ClearableEditText;
import com.dordero.android.ibackup.activity.workmanager.FilesDownloadWorkManager;

import com.dordero.android.ibackup.activity.util.ArrayListContainer;
import app.backup.AppPreferences;
import app.backup.BackgroundTask;
import app.backup.BackupCallback;
import com.dordero.android.ibackup.activity.util.FileInfo;
import app.backup.CreateFolderTask;
import app.backup.DiskBitmapLoader;
import app.backup.Flags;
import com.dordero.android.ibackup.activity.util.MD5;
import app.backup.ImageCache;
import app.backup.PermissionBaseActivity;
import app.backup.AccountLoginHelper;
import app.backup.TokenFetchTask;
import app.backup.Utility;
import app.backup.XmlResponseHandler;
import app.calllog.RestoreNotification;
import com.dordero.android.ibackup.activity.database.DbFileInfo;
import app.permission.PermissionHelper;
import app.permission2.PermissionGroups;
import app.permission2.StoragePermissions;
import com.dordero.android.ibackup.activity.interfaces.ShowSDcardInterface;
import category.PermissionType;
import de.jockels.open.Environment2;
import de.jockels.open.NoSecondaryStorageException;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;

/**
 * Implements the list, detail and thumbnail fragment callback interfaces so those fragments reach
 * each other through this activity, plus ShowSDcardInterface for the storage choice and
 * TokenFetchTask.ResultListener for the upgrade token.
 */
public class FileListActivity extends PermissionBaseActivity
		implements FileListFragment.FileListListener, FileDetailFragment.ItemSelectionListener, FileDetailFragment.PanelStateProvider,
		ThumbnailGridFragment.ThumbnailListener,
		FileDetailFragment.StatusListener,
		FileDetailFragment.ViewTypeListener,
		ThumbnailGridFragment.PaneController,
		FileDetailFragment.EmptyListListener,
		FileDetailFragment.RefreshListener,
		ShowSDcardInterface,
		TokenFetchTask.ResultListener {


	/** if detail panel has to be displayed */
	private boolean isDualPane = false;
	/**
	 * Built by onCreateDialog for id 0 and not cancelable, so it stays up until removeDialog(0)
	 * runs, as in onQuotaResult and createFolderCallback.onFinish.
	 */
	private ProgressDialog loadingDialog = null;
	/**
	 * Trimmed folder name taken from folderInput in createFolder; onCreateDialog resets it to an
	 * empty string each time dialog 1 is built.
	 */
	String folderName = "";
	/**
	 * Assigned only when onCreateDialog builds dialog 1, so createFolder and onFolderNameSubmit
	 * must run after that dialog exists; the cancel paths clear its text.
	 */
	ClearableEditText folderInput = null;
	/**
	 * Kept after launch so createFolderCallback.onFinish can read the status, message and folder
	 * name from the same task that ran.
	 */
	private CreateFolderTask createFolderTask = null;
	/**
	 * Holds whichever of dialogs 1, 2 or 4 onCreateDialog built last.
	 */
	private AlertDialog activeDialog = null;
	private Button createOkButton = null;
	private Button createCancelButton = null;
	/**
	 * When true, setupFragments shows BackupAllFragment in the dual-pane detail slot, or in
	 * single-pane mode starts WelcomeBackupAllActivity and finishes this activity.
	 */
	private boolean useAlternateLayout = false;

	/** image loader */
	public DiskBitmapLoader imageLoader = null;
	/**
	 * The task onQuotaResult reads its result from; checkAndFetchQuota replaces it on each run.
	 */
	private QuotaFetchTask quotaTask = null;
	/**
	 * Raw byte counts as read from preferences; totalQuotaText and usedQuotaText hold the same
	 * values after formatSize.
	 */
	private String totalQuota = "";

	private String totalQuotaText = "";
	private String usedQuotaText = "";
	private String usedQuota = "";
	/**
	 * Full path of the chosen SMS item. It outlives the default-SMS-app round trip so
	 * onActivityResult can download it for request codes 101 and 102.
	 */
	private String smsPath = null;
	/**
	 * Re-created by each registerReceivers call and unregistered in onPause.
	 */
	DownloadProgressReceiver downloadReceiver = null;
	/**
	 * Set in onCreate when the launching intent carries category "shortcut"; onCreateOptionsMenu
	 * then hides upload and create-folder.
	 */
	private boolean isShortcut = false;

	/**
	 * Assigned in onResume from AppPreferences; openUploadQueueIfNotFull reads the quota flag from
	 * it.
	 */
	SharedPreferences prefs;
	/**
	 * Request codes that tell the permission and settings round trips apart in
	 * onRequestPermissionsResult and onActivityResult; they must stay distinct from each other and
	 * from 101, 102, 105 to 108 and 3023, which have their own branches.
	 */
	private final int fileRequestCode = 37321;
	private final int mediaRequestCode = 46781;
	private final int allPermissionsRequestCode = 51815;
	public final int uploadRequestCode = 61869;
	/**
	 * Label of the row passed to checkPermissionsAndOpen, compared with category strings when a
	 * permission result comes back through onActivityResult.
	 */
	String selectedItemLabel;
	/**
	 * Set true while checkPermissionsAndOpen waits for a grant and cleared just before each
	 * openSelectedItem call that follows a grant.
	 */
	public boolean permissionRetry = false;
	/**
	 * Whether the current folder is a phone category folder according to DbFileInfo.isPhoneFolder;
	 * onActivityResult uses it to decide which permissions to ask for again.
	 */
	boolean isSpecialItem;

	/**
	 * Path of the download that last sent a progress broadcast; a different path triggers one full
	 * adapter refresh in DownloadProgressReceiver.
	 */
	private String currentDownloadPath = "";

	/**
	 * Becomes true once showSmsDialog(35) runs, so smsRestoreReceiver stops showing the
	 * restore-completed dialog; checkPermissionsAndOpen and onDestroy reset it.
	 */
	public boolean smsRestoreShown = false;

	/**
	 * Cursor row of the item being opened; -1 means none, and handleSelectedItem and handleSmsItem
	 * return early on it.
	 */
	public int selectedPosition = -1;
	ThumbnailGridFragment thumbnailFragment = null;
	String lastMessage = "";

	/**
	 * Upgrade token task; its answer arrives in onResult.
	 */
	TokenFetchTask upgradeTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, getClass().getName());
		setContentView(R.layout.main);

		Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
		myToolbar.setTitle(R.string.backup_all_screen_toolbar_txt);
		myToolbar.setPadding( 0, 0, 0, 0);
		myToolbar.setContentInsetsAbsolute( 0, 0);
		setSupportActionBar(myToolbar);

		// The up arrow arrives as android.R.id.home in onOptionsItemSelected, which calls
		// navigateBack.
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
		}
		Utility.setStatusBarColor(this.getWindow(), ContextCompat.getColor(this,
				R.color.statusbar_color));

		// A launch from a shortcut hides uploads and folder creation in the menu for the whole
		// life of this activity.
		if (getIntent().getExtras() != null &&
				"shortcut".equals(getIntent().getExtras().getString("category"))) {
			isShortcut = true;
		}

		/*
		 * here we are ensuring that list and detail panels are attached here
		 * all the sequential fragments will replace the appropriate panels
		 */
		isDualPane = findViewById(R.id.id_detailfragment) == null ? false : true;

		// set up image loader
		ImageCache.CacheListener memCache = new ImageCache.CacheListener(

				FileListActivity.this, "pager");
		// calculate desired height and width based on device resoution
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		int height = metrics.heightPixels;
		int width = metrics.widthPixels;
		// Target bitmap size is half the longer screen side; a 1080 x 2340 screen gives 2340 / 2 =
		// 1170 pixels.
		int dimension = (height > width ? height : width) / 2;

		// Passes 0.1 as the fraction used for the image memory cache.
		memCache.setMemCacheSizePercent(FileListActivity.this, 0.1f);
		imageLoader = new DiskBitmapLoader(FileListActivity.this, dimension);
		BitmapDrawable bDrawable = null;
		// If the icon isn't a BitmapDrawable the cast throws, the catch prints it, and the loader
		// gets a null loading image.
		try {
			bDrawable = (BitmapDrawable) this.getApplicationContext().getResources()
					.getDrawable(R.drawable.image_icon);
		} catch (Exception e) {
			e.printStackTrace();
		}
		imageLoader.setLoadingImage(bDrawable == null ? null : bDrawable
				.getBitmap());
		imageLoader.initCache(getSupportFragmentManager(), memCache);
		imageLoader.setFadeIn(false);

		/* attaches the fragments */
		setupFragments(isDualPane);
		// Receivers are registered here and again in onResume; registerReceivers unregisters the
		// old instances first, so the second call replaces rather than adds.
		registerReceivers();
	}

	/**
	 * Returns true after starting MyUploadQueueOtherFolder for the current folder, or false when
	 * the stored isquotafull flag is "true" in any letter case, which sends checkAndFetchQuota on
	 * to the quota check.
	 */
	private boolean openUploadQueueIfNotFull() {

		// No network only shows a toast; the method still goes on to the quota flag and may open
		// the queue.
		if (Utility.isNetworkAvailable((getApplicationContext())) == false) {
			Toast.makeText((getApplicationContext()), "No Internet Connection",
					Toast.LENGTH_SHORT).show();
		}
		FileListFragment fragment = (FileListFragment) getSupportFragmentManager()
				.findFragmentById(R.id.id_listfragment);

		if (prefs.getString("isquotafull", "false").equalsIgnoreCase("true") == false) {

			SharedPreferences.Editor shareeditor = prefs.edit();
			// showPasscode is emptied before the queue screen opens.
			shareeditor.putString("showPasscode", "");
			shareeditor.commit();

			Intent intent = new Intent(getApplicationContext(),
					MyUploadQueueOtherFolder.class);

			// A missing list fragment or a null path or name is sent as an empty string.
			if (fragment != null && fragment.currentPath != null) {
				intent.putExtra("drivepath", fragment.currentPath);
			} else {
				intent.putExtra("drivepath", "");
			}

			if (fragment != null && fragment.currentName != null) {
				intent.putExtra("drivename", fragment.currentName);
			} else {
				intent.putExtra("drivename",
						"");
			}
			startActivity(intent);
			return true;
		}
		return false;
	}

	/**
	 * Called from onQuotaResult after a successful fetch. When Utility.resetQuotaState reports
	 * false it shows the upgrade fragment and runs TokenFetchTask, whose token comes back to
	 * onResult; otherwise it stores isquotafull as "false" so the next upload opens the queue
	 * directly.
	 */
	private void checkQuotaUpgrade() {
		if (Utility.resetQuotaState((getApplicationContext()), usedQuota,
				totalQuota) == false) {
			showUpgradeDialog(0);
			upgradeTask = new TokenFetchTask((getApplicationContext()),
					FileListActivity.this);
			// executeOnExecutor with the shared BackgroundTask executor is used from API 14; older
			// releases fall back to execute.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				upgradeTask.executeOnExecutor(BackgroundTask.EXECUTOR, "upgrade");
			} else {
				upgradeTask.execute("upgrade");
			}
		} else {
			SharedPreferences cacheprefs = AppPreferences.getPreferences();
			SharedPreferences.Editor editor = cacheprefs.edit();
			editor.putString("isquotafull", "false");
			editor.commit();
		}
	}

	/**
	 * Posts the credentials as a URL-encoded form and returns the response body stream, already
	 * unwrapped from gzip when the server says so; the caller must read and close it. For example
	 * uid "a b" and pwd "x&y" give the body uid=a+b&pwd=x%26y, with &pvtkey= added only for a
	 * non-empty key.
	 */
	private InputStream openQuotaConnection(String url, String uid,
											String pwd, String pvtKey) throws IOException {
		HttpsURLConnection urlConnection = null;
		// A null key is treated as empty, so no pvtkey parameter is sent.
		if (pvtKey == null) {
			pvtKey = "";
		}

		try {
			String postParam = "uid=" + URLEncoder.encode(uid, "UTF-8") + "&pwd="
					+ URLEncoder.encode(pwd, "UTF-8");
			if (!pvtKey.equals("")) {
				postParam += "&pvtkey=" + URLEncoder.encode(pvtKey, "UTF-8");

			}

			// The cast requires an https URL; fetchAccountQuota builds one with the https scheme.
			urlConnection = (HttpsURLConnection) (new URL(url).openConnection());

			// A certificate setup failure becomes an IOException with the certificate message.
			try {
				// create ping ssl socket factory
				urlConnection
						.setSSLSocketFactory(Utility
								.createPingSocketFactory(BaseActivity.myCon
										.getApplicationContext()));
			} catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
				// fetchAccountQuota compares the message with the same string resource to report
				// the certificate problem instead of a network error.
				throw new IOException(
						BaseActivity.myCon.getApplicationContext().getResources()
								.getString(R.string.client_certificate_exception));
			}
			urlConnection.setRequestMethod("POST");
			urlConnection.setRequestProperty(
					"Accept-Encoding",
					"gzip");
			urlConnection.setRequestProperty("User-Agent", "IBackup-Android(" + Utility.getVersionName(BaseActivity.myCon) + ")");
			// Caching off and output enabled are what a POST with a body needs.
			urlConnection.setUseCaches(false);
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			// Writing and closing the body before getInputStream sends the request; getInputStream
			// throws an IOException for HTTP error statuses, which reaches the caller.
			DataOutputStream wr = new DataOutputStream(urlConnection
					.getOutputStream());
			wr.writeBytes(postParam);
			wr.flush();
			wr.close();

			InputStream in = urlConnection.getInputStream();
			// support for gzip encoding
			String encodingType = urlConnection.getContentEncoding();
			// Only a gzip Content-Encoding is unwrapped; any other or missing value returns the
			// raw stream.
			if (encodingType != null
					&& encodingType
					.equalsIgnoreCase("gzip")) {
				in = new GZIPInputStream(in);
			}
			return in;
		} catch (ClientProtocolException e) {
			throw new ClientProtocolException(e.getMessage());
		} catch (IOException e) {
			throw e;
		}
	}

	/* attaches fragments appropriately according to panels layout */
	private void setupFragments(boolean dualMode) {

		// In two panes the list container gets a FileListFragment and the detail container a
		// BrandingFragment, or BackupAllFragment when useAlternateLayout is set.
		if (dualMode) {
			// The null checks skip adding when the fragment manager already holds a fragment in
			// that container, which would otherwise stack a second copy.
			if (getSupportFragmentManager().findFragmentById(R.id.id_listfragment) == null) {
				FragmentTransaction transaction;
				FileListFragment lf = new FileListFragment();
				transaction = getSupportFragmentManager().beginTransaction();
				transaction.add(R.id.id_listfragment, lf);
				transaction.commit();
			}
			// A detail fragment already present is kept as is, so the branding choice below runs
			// only on an empty detail pane.
			if (getSupportFragmentManager().findFragmentById(R.id.id_detailfragment) != null)
				return;
			Fragment maindf = null;
			FragmentTransaction ft = null;
			if (!useAlternateLayout) {
				maindf = new BrandingFragment();
				ft = getSupportFragmentManager().beginTransaction();
				ft.add(R.id.id_detailfragment, maindf);
			} else {
				maindf = new BackupAllFragment();
				ft = getSupportFragmentManager().beginTransaction();
				ft.add(R.id.id_detailfragment, maindf);
			}
			ft.commit();
		}
		if (!dualMode) {
			// The alternate layout has no single-pane form here: WelcomeBackupAllActivity takes
			// over and this activity finishes.
			if (useAlternateLayout) {
				startActivity(new Intent(getApplicationContext(),
						WelcomeBackupAllActivity.class));
				finish();
				return;
			}
			if (getSupportFragmentManager().findFragmentById(R.id.id_listfragment) == null) {
				FragmentTransaction transaction;
				FileListFragment lf = new FileListFragment();
				transaction = getSupportFragmentManager().beginTransaction();
				transaction.add(R.id.id_listfragment, lf);
				// Only the single-pane add is put on the back stack.
				transaction.addToBackStack(null);
				transaction.commit();

			}
		}

	}

	/**
	 * Validates the name typed in dialog 1 and starts CreateFolderTask in the current list folder;
	 * createFolderCallback shows the loading dialog and handles the result. The dialog is dropped
	 * first, the keyboard hidden, then the checks run, and each failed check shows a toast.
	 */
	void createFolder() {
		// removeDialog drops the cached dialog so the next showDialog(1) builds a fresh one with a
		// new folderInput; the field still points at the old input for the rest of this call.
		removeDialog(1);
		FileListFragment lf = (FileListFragment) getSupportFragmentManager()
				.findFragmentById(R.id.id_listfragment);

		if (Utility.isNetworkAvailable(getApplicationContext()) == true) {

			InputMethodManager mgr = (InputMethodManager) this
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			mgr.hideSoftInputFromWindow(folderInput.getApplicationWindowToken(),
					0);
			// The name is trimmed, so "  Docs  " becomes "Docs" and an all-space entry fails the
			// blank check.
			folderName = folderInput.getText().toString().trim();
			if (folderName.trim().equals("")
					|| folderName.trim().length() <= 0) {
				folderInput.setText("");
				Toast.makeText(getApplicationContext(),
						"Folder name cannot be blank", Toast.LENGTH_SHORT)
						.show();
				return;
			}
			// A true result from checkSpecialCharacters clears the input and shows the list of
			// disallowed characters.
			if (com.dordero.android.ibackup.activity.util.Utility.checkSpecialCharacters(folderName) == true) {
				folderInput.setText("");
				Toast.makeText(
						getApplicationContext(),
						"File/folder name cannot contain < > ` / ? | : * \" .",
						Toast.LENGTH_SHORT).show();
				return;
			}

			folderInput.setText("");
			DbFileInfo store = new DbFileInfo(getApplicationContext());

			// The duplicate check uses the local database only; if the folder is already listed
			// under currentPath the task isn't started and an error toast is shown.
			if (store.isDirectoryPresent(lf.currentPath, folderName) == false) {
				// Any fragment tagged "dialog" is dismissed before the task starts.
				dismissQuotaDialog();
				createFolderTask = new CreateFolderTask((getApplicationContext()),
						createFolderCallback);
				createFolderTask.executeOnExecutor(BackgroundTask.EXECUTOR, lf.currentPath,
						folderName);

			} else {
				Utility.showShortToast(getApplicationContext(), this.getResources()
						.getString(R.string.ERROR_FOLDER_EXISTS));
			}

		} else {
			Utility.showShortToast(getApplicationContext(), "No Internet Connection");
		}

	}

	/**
	 * True only when the list fragment exists, its adapter exists and holds at least one item;
	 * onCreateOptionsMenu uses it to choose the full or reduced menu.
	 */
	private boolean hasListItems() {
		boolean flag = false;
		FileListFragment fragment = (FileListFragment) getSupportFragmentManager()
				.findFragmentById(R.id.id_listfragment);
		if (fragment != null) {
			if (fragment.fileAdapter == null) {
				return flag;
			}
			if (fragment.fileAdapter.getItemCount() > 0) {
				flag = true;
			}
		}
		return flag;
	}

	/**
	 * Runs on QuotaFetchTask's background thread, so it touches no views. Returns "SUCCESS" after
	 * storing the first quota record, the parsed error message for other statuses, or a fixed text
	 * for an empty body, a protocol error, a network or certificate error, or anything else; it
	 * returns null when the status mentions INVALID SERVER ADDRESS, after starting
	 * refreshServerAddress.
	 */
	private String fetchAccountQuota() {
		SharedPreferences p = AppPreferences.getPreferences();

		String uid = p.getString("username", "");
		String pwd = p.getString("password", "");
		String serverName = p.getString("servername", "");
		String pvtKey = p.getString("encpassword", "");
		// The stored encrypted key is decrypted only when non-empty; an empty one stays empty and
		// openQuotaConnection sends no pvtkey.
		if (pvtKey != null && !pvtKey.equalsIgnoreCase("")) {
			pvtKey = Utility.decryptPassword(getApplicationContext(), pvtKey);
		}

		// The host comes from the stored servername, so refreshing the server address changes the
		// endpoint of later calls.
		String url = "https://" + serverName + "/sc/evs/getAccountQuota";

		InputStream responseStream = null;
		ByteArrayOutputStream baos = null;
		try {
			responseStream = openQuotaConnection(url, uid, pwd, pvtKey);
			baos = new ByteArrayOutputStream();
			// The body is copied in 8 KB chunks until read returns a negative count at end of
			// stream.
			byte[] readData = new byte[1024 * 8];
			while (true) {
				int i = responseStream.read(readData);
				if (i < 0) {
					break;
				}
				baos.write(readData, 0, i);
			}
			byte[] res = baos.toByteArray();
			String result = new String(res, "UTF-8");
			String strReader = null;
			// A body of only whitespace is reported as a server that isn't responding rather than
			// parsed.
			if (result.trim().equals("")) {
				strReader = "Server not responding";
			} else {
				XmlResponseHandler handler = new XmlResponseHandler(
						8,
						FileListActivity.this.getApplicationContext());

				handler.parseString(result);

				String status = handler.getResult();

				if (status.equalsIgnoreCase("SUCCESS") == true) {

					ArrayList<Hashtable<String, String>> list = handler
							.getItems();

					// Only the first record is used; its totalquota, usedquota and filecount are
					// saved when totalquota is present, and onQuotaResult reads them back.
					if (list != null
							&& list.size() > 0) {
						Hashtable<String, String> accountquota = list
								.get(0);
						String total = accountquota.get("totalquota");
						String used = accountquota.get("usedquota");
						String usedDevices = accountquota.get("filecount");
						if (total != null) {

							SharedPreferences.Editor editor = p.edit();
							editor.putString("totalquota", total);

							editor.putString("usedquota", used);
							editor.putString("filecount", usedDevices);
							editor.commit();
						}

					}
					// SUCCESS is returned even when the list is empty or lacks totalquota, leaving
					// the stored values unchanged.
					strReader = "SUCCESS";

				} else if (status.indexOf("INVALID SERVER ADDRESS") != -1) {
					// invalid server address. refresh the server and login
					// again.
					refreshServerAddress();

				} else {
					strReader = handler.getErrorMessage();
				}

			}
			return strReader;

		} catch (ClientProtocolException e) {
			return "Protocol not working(401 Unauthorised.) ";
		} catch (IOException e) {
			// Only the certificate message wrapped by openQuotaConnection passes through; every
			// other IOException, including HTTP error statuses, becomes "No Internet Connection".
			String certMessage = getApplicationContext().getResources().getString(R.string.client_certificate_exception);
			return certMessage.equals(e.getMessage()) ? certMessage : "No Internet Connection";
		} catch (Exception e) {
			return "Operation failed.Try again.";
		} finally {
			// Both streams are closed whatever happened; a failure while closing is only printed.
			try {
				if (responseStream != null) {
					responseStream.close();
				}
				if (baos != null) {
					baos.close();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Turns a byte count string into text, rounding to two decimals half up and converting back to
	 * double so trailing zeros drop: "1610612736" gives "1.5 GB" and "1536" gives "1.5 KB". The
	 * bounds are strict, so exactly 1048576 stays in the KB branch as "1024.0 KB".
	 */
	private String formatSize(String size) {
		double octet = 0;
		// An unparsable or null string leaves the value at 0, giving "0.0 KB".
		try {
			octet = Double.valueOf(size);
		} catch (Exception ex) {
		}
		String unit = "";
		if (octet > (1024 * 1024 * 1024)) { // GB
			BigDecimal bigDecimal = new BigDecimal(octet
					/ ((double) 1024 * 1024 * 1024)).setScale(2,
					BigDecimal.ROUND_HALF_UP);
			unit = bigDecimal.doubleValue() + " GB";

		} else if (octet > 1024 * 1024) {
			BigDecimal bigDecimal = new BigDecimal((octet / ((double) 1024 * 1024))).setScale(2,
					BigDecimal.ROUND_HALF_UP);
			unit = bigDecimal.doubleValue() + " MB";

		} else {
			BigDecimal bigDecimal = new BigDecimal((octet / ((double) 1024))).setScale(2,
					BigDecimal.ROUND_HALF_UP);
			unit = bigDecimal.doubleValue() + " KB";

		}
		return unit;

	}
	/**
	 * Starts a plain thread that calls AccountLoginHelper.fetchServerAddress with the stored
	 * username and password; nothing waits for it or reports back, so the caller's current request
	 * is not retried here.
	 */
	private void refreshServerAddress() {

		final Runnable r = new Runnable() {
			public void run() {
				SharedPreferences p = AppPreferences.getPreferences();

				String uid = p.getString("username", "");
				String pwd = p.getString("password", "");
				AccountLoginHelper.fetchServerAddress(uid, pwd, FileListActivity.this.getApplicationContext());
			}
		};

		Thread thread = new Thread(r);
		thread.start();


	}

	/**
	 * Dialog 4's Upgrade button lands here: it shows the upgrade fragment tagged "upgrade" and
	 * runs TokenFetchTask the same way checkQuotaUpgrade does, with the token handled in onResult.
	 */
	private void loadFolderEntries() {
		SharedPreferences preferences = AppPreferences.getPreferences();
		String username = preferences.getString("username", null);
		String pswd = preferences.getString("password", null);

		showUpgradeDialog(0);
		upgradeTask = new TokenFetchTask(
				(getApplicationContext()), FileListActivity.this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			upgradeTask.executeOnExecutor(BackgroundTask.EXECUTOR, "upgrade");
		} else {
			upgradeTask.execute("upgrade");
		}

	}

	/**
	 * Opens DashboardActivity and finishes this one, so back from the dashboard doesn't return
	 * here.
	 */
	private void goHome() {
		startActivity(new Intent(this, DashboardActivity.class));
		finish();
	}

	/**
	 * Decides whether the thumbnail menu item appears for a folder path, by asking
	 * Utility.isFileOrSearchOrShortcut with the "file" kind.
	 */
	private boolean isThumbnailSupported(String path) {
		return Utility.isFileOrSearchOrShortcut(getApplicationContext(), path,
				"file");
	}

	/**
	 * Single-pane file opening: packs the selection and the list's current folder into a bundle
	 * under the "pagerdata" extra and starts PagerActivity. The caller's filereferencefolder
	 * travels as deviceserverID; openFile passes an empty string. The list fragment must exist,
	 * since its fields are read without a null check.
	 */
	private void openPagerForFile(int pos, String fileName, String filePath,
								  String filelmd, String filereferencefolder, int selectedFileRowId, String hasThumbnails) {

		FileListFragment fragment = (FileListFragment) getSupportFragmentManager()
				.findFragmentById(R.id.id_listfragment);
		Bundle data = new Bundle();

		data.putInt("position", pos); // Selected Item Position
		data.putString("category", "gallery");
		data.putBoolean("isDualPane", this.isDualPane);

		// Common Factor for gallery
		data.putString("drivepath", fragment.currentPath); // drive path
		data.putString("drivename", fragment.currentName); // drive name
		data.putString("filename", fileName); // selected row Name
		data.putString("filepath", filePath); // selected row path
		data.putString("filelmd", filelmd);
		data.putString("deviceserverID", filereferencefolder);
		data.putInt("selectedFileRowId", selectedFileRowId);
		data.putString("hasThumbnails", hasThumbnails);
		data.putBoolean("isFromThumbnailListing", false);

		Intent intent = new Intent(FileListActivity.this, PagerActivity.class);
		intent.putExtra("pagerdata", data);

		startActivity(intent);

	}

	/**
	 * Dual-pane file opening: removes whatever fragment is in the detail pane, then adds a new
	 * FileDetailFragment built from the same keys openPagerForFile uses, except hasThumbnails.
	 * Removal failures are ignored so the new fragment is still added.
	 */
	private void showDetailFile(int pos, String fileName, String filePath,
								String filelmd, String filereferencefolder, int selectedFileRowId, String hasThumbnails) {
		try {

			Fragment old = getSupportFragmentManager().findFragmentById(
					R.id.id_detailfragment);
			if (old != null) {
				getSupportFragmentManager().beginTransaction().remove(old).commit();
			}

		} catch (Exception e) {

		}

		FileListFragment listfrg = (FileListFragment) getSupportFragmentManager()
				.findFragmentById(R.id.id_listfragment);

		Bundle data = new Bundle();

		data.putInt("position", pos); // Selected Item Position
		data.putString("category", "gallery");
		data.putBoolean("isDualPane", this.isDualPane);

		// Common Factor for gallery
		data.putString("drivepath", listfrg.currentPath); // drive path
		data.putString("drivename", listfrg.currentName); // drive name
		data.putString("filename", fileName); // selected row Name
		data.putString("filepath", filePath); // selected row path
		data.putString("filelmd", filelmd);
		data.putString("deviceserverID", filereferencefolder);
		data.putInt("selectedFileRowId", selectedFileRowId);
		data.putBoolean("isFromThumbnailListing", false);

		FragmentTransaction transaction = null;
		if (getSupportFragmentManager().beginTransaction().isEmpty()) {
			FileDetailFragment fragment = FileDetailFragment.newInstance(data);
			transaction = getSupportFragmentManager().beginTransaction();
			transaction.add(R.id.id_detailfragment, fragment);
			transaction.setCustomAnimations(android.R.anim.slide_in_left,
					android.R.anim.slide_out_right);
		} else {
			FileDetailFragment fragment = FileDetailFragment.newInstance(data);
			transaction = getSupportFragmentManager().beginTransaction();
			transaction.attach(fragment);
		}

		transaction.commit();

	}

	/**
	 * Upload entry point once storage access is confirmed: if the stored quota flag allows it the
	 * upload queue opens; otherwise, when Utility.isQuotaFull agrees, loading dialog 0 appears and
	 * QuotaFetchTask refetches the numbers, ending in onQuotaResult. If Utility.isQuotaFull
	 * returns false nothing else happens.
	 */
	private void checkAndFetchQuota() {
		if (openUploadQueueIfNotFull() == false) {

			if (Utility.isQuotaFull(this) == true) {
				showDialog(0);
				quotaTask = new QuotaFetchTask(
						this);
				quotaTask.executeOnExecutor(BackgroundTask.EXECUTOR);
			}
		}
	}

	/**
	 * Removing the old "dialog" fragment in the same transaction that shows the new one keeps a
	 * single fragment under that tag. openSelectedItem calls this when secondary storage is
	 * mounted and no download path is saved; path_ExternalMemory and path_InternalMemory then save
	 * a path and call handleSelectedItem.
	 */
	private void showAlertFragment() {

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		Fragment prev = getSupportFragmentManager().findFragmentByTag(
				"dialog");

		if (prev != null) {
			ft.remove(prev);
		}

		ActionDialogFragment newFragment = new ActionDialogFragment(this,
				this, 30);
		newFragment.show(ft, "dialog");
	}

	/**
	 * The detail pane reports a selection and the list fragment highlights the matching row; the
	 * list fragment must be present.
	 */
	@Override
	public void onItemSelected(Integer position, String type,
							   String currentPath, String currentName, String refrencename) {
		FileListFragment listfrg = (FileListFragment) getSupportFragmentManager()
				.findFragmentById(R.id.id_listfragment);
		listfrg.highlightItem(position, type, currentPath, currentName,
				refrencename);
	}

	/**
	 * Shares the "dialog" tag with showAlertFragment, so dismissQuotaDialog also closes it.
	 */
	private void showAccountInfo() {
		AccountInfoFragment fragment = new AccountInfoFragment();
		fragment.show(getSupportFragmentManager(), "dialog");
	}

	/**
	 * TokenFetchTask answers with STATUS:payload. The upgrade fragment is removed first in every
	 * case, and a response without a colon ends there. "SUCCESS:abc" opens the upgrade page with
	 * token abc; any other status toasts the second field, so "ERROR:Bad request:retry" shows only
	 * "Bad request".
	 */
	@Override
	public void onResult(String response) {
		removeUpgradeFragment();
		if (response.indexOf(":") != -1) {
			String[] resultSplit = response.split(":");

			String resultString = "";
			resultString = resultSplit[1];

			if (resultSplit[0].equalsIgnoreCase("SUCCESS")) {
				openUpgradePage(resultString);// upgrade account
			} else
				Utility.showShortToast(this.getApplicationContext(),
						resultString);
		}
	}

	/**
	 * Resets the detail pane to BrandingFragment; in single-pane layouts there is no detail
	 * fragment and nothing happens.
	 */
	@Override
	public void onClearSelection() {
		if (getSupportFragmentManager().findFragmentById(R.id.id_detailfragment) != null) {
			Fragment maindf = new BrandingFragment();
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.id_detailfragment, maindf);
			ft.commit();
		}
	}

	/** True while the list is in selection mode (the thumbnail grid beside it follows it). */
	@Override
	public boolean isSelectionEnabled() {
		FileListFragment fileList = (FileListFragment) getSupportFragmentManager().findFragmentById(R.id.id_listfragment);
		// Selection mode means the adapter mode equals Flags.FLAG_ON; a missing fragment or
		// adapter counts as off.
		return fileList != null && fileList.fileAdapter != null && fileList.fileAdapter.getMode() == Flags.FLAG_ON.intValue();
	}

	/**
	 * Returns the loader built in onCreate; it is null before onCreate runs.
	 */
	public DiskBitmapLoader getImageLoader() {
		return imageLoader;
	}

	/**
	 * Final step of opening a row: reads it at selectedPosition, joins referencefolder and
	 * filename with exactly one slash ("/Backup" or "/Backup/" with "a.txt" both give
	 * "/Backup/a.txt"), stores that in smsPath and either downloads it or diverts through the
	 * default-SMS-app flow. It is reached from openSelectedItem and from the storage-choice
	 * callbacks.
	 */
	public void handleSelectedItem() {

		final FileListFragment fileList = (FileListFragment) getSupportFragmentManager()
				.findFragmentById(R.id.id_listfragment);

		// A position past the adapter's count, left over after the list reloaded, returns without
		// touching the cursor.
		if (selectedPosition == -1 || selectedPosition >= fileList.fileAdapter.getItemCount()) {// invalid
			// position
			return;

		}

		Cursor dialogCursor = fileList.fileAdapter
				.getCursor();
		dialogCursor.moveToPosition(selectedPosition);
		int filenameColumn = dialogCursor
				.getColumnIndex("filename");
		int referenceColumn = dialogCursor
				.getColumnIndex("referencefolder");
		int filetypeColumn = dialogCursor
				.getColumnIndex("filetype");
		int deviceType = dialogCursor
				.getColumnIndex("devicetype");

		String referencefolder = dialogCursor
				.getString(referenceColumn);
		String fileName = dialogCursor.getString(filenameColumn);
		String filetype = dialogCursor.getString(filetypeColumn);
		String devicetype = dialogCursor.getString(deviceType);
		String filepath = null;
		if (referencefolder.endsWith("/"))
			filepath = referencefolder + fileName;
		else
			filepath = referencefolder + "/" + fileName;

		smsPath = filepath;
		// The SMS branches run only on devices with phone service; elsewhere every row goes
		// straight to downloadItem.
		if (Utility.hasPhoneService(getApplicationContext()) == true) {

			// The check is a substring, so any path containing "/SMS", such as "/SMSOld/x", takes
			// this branch. When this app is already the default SMS app the restore goes through
			// handleSmsItem; otherwise showSmsDialog(34) runs unless a "dialog" fragment is up,
			// and nothing downloads.
			if (filepath.contains("/SMS") == true) {
				String defaultsms = Telephony.Sms
						.getDefaultSmsPackage(getApplicationContext());
				String myPackage = getApplicationContext().getPackageName();
				if (defaultsms != null && defaultsms.equals(myPackage)) {
					handleSmsItem();
					return;
				}
				DialogFragment piDialogFragment = (DialogFragment) (getSupportFragmentManager()
						.findFragmentByTag("dialog"));
				if (piDialogFragment == null) {
					showSmsDialog(34);
				}
				return;
			}
			// For other rows from an android backup, if another app holds the SMS role its package
			// is saved as defaultmessagingapp, the SMS receiver is enabled and the user is asked
			// to make this app the default; request 102 then downloads smsPath whatever the
			// answer.
			if (devicetype.equalsIgnoreCase("android")) {
				String defaultsms = Telephony.Sms
						.getDefaultSmsPackage(getApplicationContext());
				String myPackage = getApplicationContext().getPackageName();
				// A null default package skips the request and falls through to the download.
				if (defaultsms != null && defaultsms.equals(myPackage) == false) {
					SharedPreferences prefs = getApplicationContext()
							.getSharedPreferences("IBackupPrefFileNeverdelete",
									Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("defaultmessagingapp", defaultsms);
					editor.apply();
					Utility.enableSmsReceiver(getApplicationContext());
					Intent intent = null;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
						RoleManager roleManager = getApplicationContext().getSystemService(RoleManager.class);
						// If the SMS role doesn't exist on the device the method returns and
						// nothing downloads.
						if (!roleManager.isRoleAvailable(RoleManager.ROLE_SMS)) {
							return;
						}
						intent = roleManager.createRequestRoleIntent(
								RoleManager.ROLE_SMS);
					} else {
						intent = new Intent(
								Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
						intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME,
								myPackage);
					}
					intent.putExtra("path", filepath);
					this.startActivityForResult(intent, 102);
					return;
				}
			}
		}
		fileList.downloadItem(filepath, filetype);
	}

	/**
	 * Restore path for SMS items, called from handleSelectedItem when this app is already the
	 * default SMS app and from onActivityResult(101) when the result carries no intent. It checks
	 * for -1 and an empty cursor, so selectedPosition must otherwise lie within the cursor.
	 */
	public void handleSmsItem() {

		FileListFragment fileList = (FileListFragment) getSupportFragmentManager()
				.findFragmentById(R.id.id_listfragment);

		if (selectedPosition == -1) {
			return;
		}

		Cursor dialogCursor = null;
		dialogCursor = fileList.fileAdapter.getCursor();
		// A missing or empty cursor returns without opening anything.
		if (dialogCursor == null || dialogCursor.getCount() == 0) {
			return;
		}

		dialogCursor.moveToPosition(selectedPosition);
		int filenameColumn = dialogCursor
				.getColumnIndex("filename");
		int referenceColumn = dialogCursor
				.getColumnIndex("referencefolder");
		int filetypeColumn = dialogCursor
				.getColumnIndex("filetype");

		String referencefolder = dialogCursor
				.getString(referenceColumn);
		String fileName = dialogCursor.getString(filenameColumn);

		String filetype = dialogCursor.getString(filetypeColumn);
		String filepath = null;
		if (referencefolder.endsWith("/"))
			filepath = referencefolder + fileName;
		else
			filepath = referencefolder + "/" + fileName;
		// If this app is already the default, the restore starts right away. Otherwise result 101
		// resumes the download using the stored path.
		if (filepath.contains("/SMS") == true
				&& Utility.hasPhoneService(getApplicationContext()) == true) {
			String defaultsms = Telephony.Sms.getDefaultSmsPackage(getApplicationContext());
			String myPackage = getApplicationContext().getPackageName();
			// The previous default package is saved as defaultmessagingapp before the role
			// request, and the path goes both into the intent extra and smsPath; onActivityResult
			// reads smsPath.
			if (defaultsms != null && defaultsms.equals(myPackage) == false) {
				SharedPreferences prefs = getApplicationContext()
						.getSharedPreferences("IBackupPrefFileNeverdelete", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("defaultmessagingapp", defaultsms);
				editor.apply();
				Utility.enableSmsReceiver(getApplicationContext());
				Intent intent = null;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					RoleManager roleManager = getApplicationContext().getSystemService(RoleManager.class);
					if (!roleManager.isRoleAvailable(RoleManager.ROLE_SMS)) {
						return;
					}
					intent = roleManager.createRequestRoleIntent(
							RoleManager.ROLE_SMS);
				} else {
					intent = new Intent(
							Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
					intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME,
							myPackage);
				}
				intent.putExtra("filepath_sms", filepath);
				smsPath = filepath;
				this.startActivityForResult(intent, 101);
				return;
			} else {
				fileList.downloadItem(filepath, filetype);
			}
		} else {
			fileList.downloadItem(filepath, filetype);
		}
	}

	/**
	 * Storage choice for the SD card: the Downloads directory on mounted secondary storage plus a
	 * fixed subfolder becomes downloadpath, and intextmemory becomes "ext". If there is no
	 * secondary storage or it isn't mounted, the primary public Downloads directory is used with
	 * "int". The opening then resumes in handleSelectedItem.
	 */
	@Override
	public void path_ExternalMemory() {


		String path = "";
		try {
			Environment2.updateDevices();
			if (Environment2.getSecondaryExternalStorageState().equalsIgnoreCase(
					Environment.MEDIA_MOUNTED)) {
				File sdcard = Environment2
						.getPublicDirectory(Environment.DIRECTORY_DOWNLOADS);
				path = sdcard.getAbsolutePath();
			}
		} catch (NoSecondaryStorageException e) {
			e.printStackTrace();
		}

		SharedPreferences prefs = getSharedPreferences(
				Utility.getPreferenceName(getApplicationContext()), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		String memory = "";
		if (!path.equals("")) {
			memory = "ext";
			editor.putString("downloadpath", path + "/IBackup_download");
		} else {
			memory = "int";
			File internalDir = Environment
					.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
			editor.putString("downloadpath", internalDir.getAbsolutePath()
					+ "/IBackup_download");
		}

		editor.putString("intextmemory", memory);
		editor.commit();
		handleSelectedItem();

	}

	/**
	 * Storage choice for internal memory: saves the primary public Downloads directory plus the
	 * same subfolder and "int", then resumes in handleSelectedItem.
	 */
	@Override
	public void path_InternalMemory() {
		File internalDir = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		SharedPreferences prefs = getSharedPreferences(
				Utility.getPreferenceName(getApplicationContext()), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("downloadpath", internalDir.getAbsolutePath()
				+ "/IBackup_download");
		editor.putString("intextmemory", "int");
		editor.commit();
		handleSelectedItem();
	}

	/**
	 * Entry point for opening a row: stores the label, position and folder kind, asks for whatever
	 * permissions the backup's device type needs, and calls openSelectedItem right away only when
	 * nothing is missing. A request leaves permissionRetry true and returns; the grant arrives in
	 * onRequestPermissionsResult or, after the all-files settings screen, onActivityResult, and
	 * both reopen selectedPosition.
	 */
	public void checkPermissionsAndOpen(int position, String label, String deviceType) {
		selectedItemLabel = label;
		smsRestoreShown = false;
		FileListFragment fileList = (FileListFragment) getSupportFragmentManager()
				.findFragmentById(R.id.id_listfragment);
		boolean categoryFolder = new DbFileInfo(getApplicationContext()).isPhoneFolder(fileList.currentPath);
		isSpecialItem = categoryFolder;
		permissionRetry = true;
		selectedPosition = position;
		// Device types are compared ignoring case, so "iPhone" matches "iphone". Anything other
		// than android, WindowsPhone and the three iOS types takes the per-category path below.
		if (!deviceType.equalsIgnoreCase("android") && !deviceType.equalsIgnoreCase("WindowsPhone")) {
			if (!deviceType.equalsIgnoreCase("iphone") && !deviceType.equalsIgnoreCase("ipad")
					&& !deviceType.equalsIgnoreCase("ipod touch")) {
				// A plain folder needs storage access; in a category folder the row label selects
				// one runtime group with codes 105 to 108, and other category rows need storage.
				if (!categoryFolder) {
					if (!PermissionHelper.hasStoragePermission(this)) {
						PermissionHelper.requestAllFilesAccess(this, fileRequestCode);
						return;
					}
				} else if (label.equals(getResources().getString(R.string.CONTACT_lISTITEM))) {
					if (!PermissionHelper.hasContactsPermission(this)) {
						ActivityCompat.requestPermissions(this, PermissionGroups.INSTANCE.getPermissions(PermissionType.CONTACTS), 105);
						return;
					}
				} else if (label.equals(getResources().getString(R.string.CALENDAR_lISTITEM))) {
					if (!PermissionHelper.hasCalendarPermission(this)) {
						ActivityCompat.requestPermissions(this, PermissionGroups.INSTANCE.getPermissions(PermissionType.CALENDAR), 106);
						return;
					}
				} else if (label.equals(getResources().getString(R.string.SMS_lISTITEM_CAPS))) {
					if (!PermissionHelper.hasSmsPermission(this)) {
						ActivityCompat.requestPermissions(this, PermissionGroups.INSTANCE.getPermissions(PermissionType.SMS), 107);
						return;
					}
				} else if (label.equals(getResources().getString(R.string.CALLLOGS_lISTITEM_TEXT))) {
					if (!PermissionHelper.hasCallLogPermission(this)) {
						ActivityCompat.requestPermissions(this, PermissionGroups.INSTANCE.getPermissions(PermissionType.CALL_LOGS), 108);
						return;
					}
				} else if (!PermissionHelper.hasStoragePermission(this)) {
					// media and other categories need storage access
					PermissionHelper.requestAllFilesAccess(this, fileRequestCode);
					return;
				}
			} else {
				// iOS backups need contacts, calendar and storage together under mediaRequestCode.
				// Runtime permissions are requested directly only once storage is held; otherwise
				// the all-files screen comes first and onActivityResult asks for the rest.
				if (!PermissionHelper.hasContactsPermission(this)) {
					pendingPermissions.addAll(Arrays.asList(PermissionGroups.INSTANCE.getPermissions(PermissionType.CONTACTS)));
				}
				if (!PermissionHelper.hasCalendarPermission(this)) {
					pendingPermissions.addAll(Arrays.asList(PermissionGroups.INSTANCE.getPermissions(PermissionType.CALENDAR)));
				}
				if (!PermissionHelper.hasStoragePermission(this)) {
					pendingPermissions.addAll(Arrays.asList(PermissionGroups.INSTANCE.getPermissions(PermissionType.MANAGE_STORAGE)));
				}
				if (pendingPermissions.size() > 0) {
					String[] permissions = new String[pendingPermissions.size()];
					for (int i = 0; i < pendingPermissions.size(); i++) {
						permissions[i] = pendingPermissions.get(i);
					}
					if (PermissionHelper.hasStoragePermission(this)) {
						ActivityCompat.requestPermissions(this, permissions, mediaRequestCode);
						return;
					}
					PermissionHelper.requestAllFilesAccess(this, mediaRequestCode);
					return;
				}
			}
		} else {
			// android and WindowsPhone backups need all five groups under
			// allPermissionsRequestCode, following the same storage-first rule.
			if (!PermissionHelper.hasContactsPermission(this)) {
				pendingPermissions.addAll(Arrays.asList(PermissionGroups.INSTANCE.getPermissions(PermissionType.CONTACTS)));
			}
			if (!PermissionHelper.hasCalendarPermission(this)) {
				pendingPermissions.addAll(Arrays.asList(PermissionGroups.INSTANCE.getPermissions(PermissionType.CALENDAR)));
			}
			if (!PermissionHelper.hasSmsPermission(this)) {
				pendingPermissions.addAll(Arrays.asList(PermissionGroups.INSTANCE.getPermissions(PermissionType.SMS)));
			}
			if (!PermissionHelper.hasCallLogPermission(this)) {
				pendingPermissions.addAll(Arrays.asList(PermissionGroups.INSTANCE.getPermissions(PermissionType.CALL_LOGS)));
			}
			if (!PermissionHelper.hasStoragePermission(this)) {
				pendingPermissions.addAll(Arrays.asList(PermissionGroups.INSTANCE.getPermissions(PermissionType.MANAGE_STORAGE)));
			}
			if (pendingPermissions.size() > 0) {
				String[] permissions = new String[pendingPermissions.size()];
				for (int i = 0; i < pendingPermissions.size(); i++) {
					permissions[i] = pendingPermissions.get(i);
				}
				if (PermissionHelper.hasStoragePermission(this)) {
					ActivityCompat.requestPermissions(this, permissions, allPermissionsRequestCode);
					return;
				}
				PermissionHelper.requestAllFilesAccess(this, allPermissionsRequestCode);
				return;
			}
		}
		// Reached only when every permission this device type needs is already held.
		permissionRetry = false;
		openSelectedItem(position);
	}

	/**
	 * Any exception from FilesDownloadWorkManager is reported as "not connected" instead of being
	 * thrown.
	 */
	public String getDownloadStatus(String path) {

		String status = "";
		try {
			status = FilesDownloadWorkManager.getTaskStatus(path);
		} catch (Exception e) {
			status = "not connected";
		}

		return status;
	}

	/**
	 * Redraws the current list rows through notifyDataSetChanged; the list fragment must exist.
	 */
	@Override
	public void onOpenFolder(String path) {
		FileListFragment fragment = (FileListFragment) getSupportFragmentManager()
				.findFragmentById(R.id.id_listfragment);

		path.equals("");

		fragment.fileAdapter.notifyDataSetChanged();

	}

	/**
	 * Failures become "0".
	 */
	public String getDownloadProgress(String path) {
		String progress = "";
		try {

			progress = FilesDownloadWorkManager.getTaskProgress(path);

		} catch (Exception e) {
			progress = "0";
		}
		return progress;
	}

	/**
	 * Redraws the list only when a detail fragment exists; any exception is swallowed.
	 */
	@Override
	public void onAllItemsDeleted() {
		try {
			if (this.getSupportFragmentManager().findFragmentById(R.id.id_detailfragment) != null) {
				FileListFragment fragment = (FileListFragment) getSupportFragmentManager()
						.findFragmentById(R.id.id_listfragment);
				fragment.fileAdapter.notifyDataSetChanged();
			}
		} catch (Exception e) {

		}
	}

	/**
	 * In dual-pane mode this rebuilds the detail panel at the new position. If the panel holds a
	 * ThumbnailGridFragment, the cast to FileDetailFragment throws and the empty catch swallows
	 * it. fileDetailFragment then stays null, so control drops into the thumbnail branch below. Any other
	 * fragment type fails both casts and nothing changes.
	 */
	@Override
	public void refreshGallery(int pos, String category) {
		if (isDualPane) {
			FileDetailFragment fileDetailFragment = null;
			try {
				fileDetailFragment = (FileDetailFragment) getSupportFragmentManager()
						.findFragmentById(R.id.id_detailfragment);
				FileListFragment listfrg = (FileListFragment) getSupportFragmentManager()
						.findFragmentById(R.id.id_listfragment);
				FragmentTransaction transaction = null;

				if (fileDetailFragment != null) {
					// The old detail fragment is removed in its own committed transaction before
					// the replacement is built from the new position and the list's folder.
					getSupportFragmentManager().beginTransaction().remove(fileDetailFragment).commit();

					Bundle data = new Bundle();

					data.putInt("position", pos); // Selected Item Position
					data.putString("category", "gallery");
					data.putBoolean("isDualPane", this.isDualPane);

					data.putString("drivepath", listfrg.currentPath); // drive
					// path
					data.putString("drivename", listfrg.currentName); // drive
					// name

					if (getSupportFragmentManager().beginTransaction().isEmpty()) {

						FileDetailFragment fragment = FileDetailFragment
								.newInstance(data);
						transaction = getSupportFragmentManager().beginTransaction();
						transaction.add(R.id.id_detailfragment, fragment);
						transaction.setCustomAnimations(android.R.anim.slide_in_left,
								android.R.anim.slide_out_right);

					} else {

						getSupportFragmentManager().beginTransaction().remove(null).commit();
						FileDetailFragment fragment = FileDetailFragment
								.newInstance(data);
						transaction = getSupportFragmentManager().beginTransaction();
						transaction.attach(fragment);
					}

					transaction.commit();
					// loadGalleryThumbnails then rebuilds the shared list of thumbnail entries for
					// the folder.
					loadGalleryThumbnails();
				}
			} catch (Exception e) {
			}
			if (fileDetailFragment == null) {
				try {
					ThumbnailGridFragment detailFragment = (ThumbnailGridFragment) getSupportFragmentManager()
							.findFragmentById(R.id.id_detailfragment);
					if (detailFragment != null) {
						getSupportFragmentManager().beginTransaction().remove(detailFragment).commit();
						// onViewTypeChanged then either refreshes or replaces the grid, depending
						// on what the pane holds when it runs.
						loadGalleryThumbnails();
						this.onViewTypeChanged("gallery");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Same flow as refreshGallery, but the rebuilt detail fragment also gets the new file name
	 * under "filename". A grid in the pane fails the FileDetailFragment cast, is removed and
	 * reinstalled through onViewTypeChanged; single pane does nothing.
	 */
	@Override
	public void onItemRenamed(int pos, String category, String fileName) {
		if (isDualPane) {
			FileDetailFragment fileDetailFragment = null;
			try {
				fileDetailFragment = (FileDetailFragment) getSupportFragmentManager()
						.findFragmentById(R.id.id_detailfragment);
				FileListFragment listfrg = (FileListFragment) getSupportFragmentManager()
						.findFragmentById(R.id.id_listfragment);
				FragmentTransaction transaction = null;

				if (fileDetailFragment != null) {
					getSupportFragmentManager().beginTransaction().remove(fileDetailFragment).commit();

					Bundle data = new Bundle();

					data.putInt("position", pos); // Selected Item Position
					data.putString("category", "gallery");
					data.putBoolean("isDualPane", this.isDualPane);

					data.putString("drivepath", listfrg.currentPath); // drive path
					data.putString("drivename", listfrg.currentName); // drive name
					data.putString("filename", fileName);

					if (getSupportFragmentManager().beginTransaction().isEmpty()) {

						FileDetailFragment fragment = FileDetailFragment
								.newInstance(data);
						transaction = getSupportFragmentManager().beginTransaction();
						transaction.add(R.id.id_detailfragment, fragment);
						transaction.setCustomAnimations(android.R.anim.slide_in_left,
								android.R.anim.slide_out_right);

					} else {

						getSupportFragmentManager().beginTransaction().remove(null).commit();
						FileDetailFragment fragment = FileDetailFragment
								.newInstance(data);
						transaction = getSupportFragmentManager().beginTransaction();
						transaction.attach(fragment);
					}

					transaction.commit();
					loadGalleryThumbnails();
				}
			} catch (Exception e) {
			}
			if (fileDetailFragment == null) {
				try {
					ThumbnailGridFragment detailFragment = (ThumbnailGridFragment) getSupportFragmentManager()
							.findFragmentById(R.id.id_detailfragment);
					if (detailFragment != null) {
						getSupportFragmentManager().beginTransaction().remove(detailFragment).commit();
						loadGalleryThumbnails();
						this.onViewTypeChanged("gallery");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Resets ArrayListContainer's gallery list and refills it with one FileInfo per row
	 * DbFileInfo.getThumbnail returns for the list's folder. The cache key is the MD5 of folder,
	 * file name and lastmodifieddate joined with no separator, so "/Pics", "a.jpg" and date L hash
	 * "/Picsa.jpg" + L, and a changed date gives a new key.
	 */
	void loadGalleryThumbnails() {
		FileListFragment fragment = (FileListFragment) getSupportFragmentManager()
				.findFragmentById(R.id.id_listfragment);
		DbFileInfo fileStore = new DbFileInfo(getApplicationContext());
		Cursor cursor = fileStore.getThumbnail(fragment.currentPath);

		ArrayListContainer.setGalleryFilesWithThumb(null);
		if (cursor != null && cursor.getCount() > 0) {

			cursor.moveToFirst();

			do {
				String filename = cursor
						.getString(cursor
								.getColumnIndex("filename"));

				String lastmodified = cursor
						.getString(cursor
								.getColumnIndex("lastmodifieddate"));

				String hash = MD5.md5(fragment.currentPath + filename
						+ lastmodified);
				FileInfo cacheEntry = new FileInfo(filename,
						fragment.currentPath, hash);
				ArrayListContainer.getGalleryFilesWithThumb().add(cacheEntry);
			} while (cursor.moveToNext());
		}
		try {
			// A null cursor makes close throw; the catch only prints it.
			cursor.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * While the list's action mode is active every key event is consumed here. Back is forwarded
	 * to onKeyBack on release only, and its press never reaches onKeyDown, so the list's onKeyBack
	 * runs once per back press.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		FileListFragment fileList = (FileListFragment) getSupportFragmentManager()
				.findFragmentById(R.id.id_listfragment);

		if (fileList.actionMode != null) {
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				if (event.getAction() == KeyEvent.ACTION_UP) {
					fileList.onKeyBack(KeyEvent.KEYCODE_BACK);
				}
				return true;
			} else {
				return true;
			}
		}
		return super.dispatchKeyEvent(event);

	}

	/**
	 * Shows thumbnails for the list's folder: in two panes a ThumbnailGridFragment in the detail
	 * pane, put on the back stack as "thumbnailfragment"; in one pane ThumbnailActivity. The
	 * category argument isn't read, so the extras say "gallery" even for the menu's empty string.
	 */
	@Override
	public void onViewTypeChanged(String category) {

		FileListFragment fileitem = (FileListFragment) getSupportFragmentManager()
				.findFragmentById(R.id.id_listfragment);

		if (isDualPane) {

			try {
				Bundle data = new Bundle();
				thumbnailFragment = ThumbnailGridFragment
						.getInstance(data);
				thumbnailFragment.getArguments().clear();

				data.putString("drivepath", fileitem.currentPath);
				data.putString("drivename", fileitem.currentName);
				data.putString("category", "gallery");
				data.putBoolean("isDualPane", this.isDualPane);
				thumbnailFragment.getArguments().putAll(data);

				Fragment frag = getSupportFragmentManager().findFragmentById(
						R.id.id_detailfragment);
				FragmentTransaction transaction = null;
				if (frag != null) {
					// An existing grid is refreshed in place and the fragment built above is
					// dropped; any other detail fragment is replaced.
					if (frag instanceof ThumbnailGridFragment) {
						((ThumbnailGridFragment) frag)
								.refreshThumbnails();
					} else {
						transaction = getSupportFragmentManager().beginTransaction();
						transaction.replace(R.id.id_detailfragment,
								thumbnailFragment).addToBackStack(
								"thumbnailfragment");
						transaction.commit();
					}
				} else {
					transaction = getSupportFragmentManager().beginTransaction();
					transaction.add(R.id.id_detailfragment, thumbnailFragment)
							.addToBackStack("thumbnailfragment");
					transaction.commit();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {

			Intent detailActivity;
			detailActivity = new Intent(FileListActivity.this,
					ThumbnailActivity.class);

			detailActivity.putExtra("drivepath", fileitem.currentPath);
			detailActivity.putExtra("drivename", fileitem.currentName);
			detailActivity.putExtra("category", "gallery");
			detailActivity.putExtra("isDualPane", this.isDualPane);

			startActivity(detailActivity);

		}
	}

	/**
	 * Opens the upgrade page with the token appended as a query parameter through an ACTION_VIEW
	 * intent. Request code 0 has no branch in onActivityResult, so the return is ignored.
	 */
	public void openUpgradePage(String token) {

		SharedPreferences myPrefs = AppPreferences.getPreferences();

		String proLocation = myPrefs.getString("user_location", "");

		String url = "https://www5.portal.example/newportal/desktop/Auto?token="
				+ token;
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		startActivityForResult(i, 0);
	}

	/**
	 * Called on the main thread by QuotaFetchTask.onPostExecute with the text fetchAccountQuota
	 * produced. The loading dialog closes first. On success the stored totals are reread and
	 * formatted; if Utility.resetQuotaState returns false dialog 4 offers an upgrade, otherwise
	 * checkQuotaUpgrade runs. Errors are matched by text: credential, cancelled-account,
	 * authentication and configuration failures sign out through clearAllAndRestart, server
	 * address errors refresh it, maintenance and other texts are toasted.
	 */
	public void onQuotaResult() {
		String result = quotaTask.getResult();
		removeDialog(0);
		if (result != null && result.equalsIgnoreCase("SUCCESS") == true) {
			SharedPreferences myPrefs = AppPreferences.getPreferences();
			// The current fields are the defaults, so missing keys keep the previous values.
			totalQuota = myPrefs.getString("totalquota", totalQuota);
			usedQuota = myPrefs.getString("usedquota", usedQuota);
			totalQuotaText = formatSize(totalQuota);
			usedQuotaText = formatSize(usedQuota);

			if (Utility.resetQuotaState(getApplicationContext(), usedQuota, totalQuota) == false) {
				// The fetch may finish after the user leaves; showing a dialog on a finishing
				// activity is skipped.
				if (!isFinishing()) {
					showDialog(4);
				}
			} else {
				checkQuotaUpgrade();
			}
		} else {
			// This match ignores case and works by substring; the later branches compare whole
			// strings, also ignoring case.
			if (result != null
					&& result.toLowerCase().indexOf(
					"invalid username or password") != -1) {
				Utility.clearAllAndRestart(getApplicationContext());
				Toast.makeText(
						getApplicationContext(),
						"Enter a valid username/email or password to access your account",
						Toast.LENGTH_SHORT).show();

			} else if (result == null) {
				// The server address refresh was already started by fetchAccountQuota.
			} else if (result.equalsIgnoreCase("INVALID PASSWORD")
					|| result.equalsIgnoreCase("INVALID USER")
					|| result
					.equalsIgnoreCase("you are trying to access a canceled account.")) {

				Utility.clearAllAndRestart(getApplicationContext());
				Toast.makeText(
						getApplicationContext(),
						"Enter a valid username/email or password to access your account",
						Toast.LENGTH_SHORT).show();
			} else if (result.indexOf("INVALID SERVER ADDRESS") != -1) {
				// invalid server address. refresh the server and login again.
				refreshServerAddress();
			} else if (result.equalsIgnoreCase("AUTHENTICATION FAILED")) {
				Utility.clearAllAndRestart(getApplicationContext());
				Utility.showShortToast(getApplicationContext(),
						getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));

			} else if (result.equalsIgnoreCase("ACCOUNT NOT YET CONFIGURED")) {
				Utility.clearAllAndRestart(getApplicationContext());
				Utility.showShortToast(getApplicationContext(),
						getResources().getString(R.string.account_not_yet_configured));
			} else if (result.indexOf("Your account is temporarily unavailable") != -1) {
				Utility.showShortToast(getApplicationContext(),
						getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
			} else {
				Toast.makeText(getApplicationContext(), result,
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Builds the managed dialogs: 0 loading spinner, 1 new-folder input, 2 confirmation for
	 * uploading over wifi and cellular data, 3 sort choice, 4 quota exceeded. showDialog caches
	 * each one, so callers that need fresh state call removeDialog first, as createFolder does for
	 * 1 and the sort listener does for 3.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog = null;
		LayoutInflater inflater = null;
		View layout = null;

		switch (id) {
			case 1:
				// Each build clears folderName and makes a new folderInput, so the field points at
				// the input of the latest dialog 1.
				folderName = "";
				View.OnClickListener folderOkListener = new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						onFolderNameSubmit();
					}
				};

				View.OnClickListener folderCancelListener = new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// Cancel clears the text and removes the dialog so the next opening builds
						// it anew.
						FileListActivity.this.folderInput.setText("");
						FileListActivity.this
								.removeDialog(1);

					}
				};

				inflater = (LayoutInflater) this
						.getSystemService(LAYOUT_INFLATER_SERVICE);

				layout = inflater.inflate(R.layout.customfolder,
						(ViewGroup) findViewById(R.id.enclayout));

				folderInput = (ClearableEditText) layout
						.findViewById(R.id.folderval);

				folderInput.setHint(getResources().getString(
						R.string.newfolder_hint));

				folderInput.setText("");

				folderInput.requestFocus();
				folderInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

					@Override
					public boolean onEditorAction(TextView v, int actionId,
												  KeyEvent event) {
						// With a key event, Done or an Enter key-down submits; without one, only
						// IME_ACTION_DONE submits. Anything else returns false so default handling
						// runs.
						if (event != null) {
							if ((actionId == EditorInfo.IME_ACTION_DONE)
									|| (event.getAction() == KeyEvent.ACTION_DOWN && (event
									.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
								onFolderNameSubmit();
								return true;
							} else {
								return false;
							}
						}
						if (actionId == EditorInfo.IME_ACTION_DONE) {
							onFolderNameSubmit();
							return true;
						} else {
							return false;
						}
					}
				});
				createOkButton = (Button) layout
						.findViewById(R.id.newfolder_ok);

				createCancelButton = (Button) layout
						.findViewById(R.id.newfolder_cancel);
				createOkButton.setOnClickListener(folderOkListener);
				createCancelButton.setOnClickListener(folderCancelListener);

				AlertDialog.Builder folderDialogBuilder = new AlertDialog.Builder(this);

				activeDialog = folderDialogBuilder.create();
				// Back cancels the dialog and clears the typed name; touching outside does nothing
				// because of setCanceledOnTouchOutside(false).
				activeDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						FileListActivity.this.folderInput.setText("");

					}
				});

				activeDialog.setView(layout, 0, 0, 0, 0);
				if (activeDialog.getWindow() != null) {
					// Forces the soft keyboard open with the dialog so the name can be typed at
					// once.
					activeDialog.getWindow().setSoftInputMode(
							WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
				activeDialog.setCancelable(true);
				activeDialog.setCanceledOnTouchOutside(false);
				dialog = activeDialog;
				break;
			case 2:

				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						SharedPreferences prefs = getSharedPreferences(
								Utility.getPreferenceName(getApplicationContext()), Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = prefs.edit();
						// OK saves UploadMethod as "wifi+data"; Cancel only dismisses. onResume
						// shows this dialog when the intent action is upload_network_change.
						editor.putString("UploadMethod", "wifi+data");
						editor.commit();
					}
				};

				DialogInterface.OnClickListener networkCancelListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				};

				LayoutInflater inflaternw = (LayoutInflater) this
						.getSystemService(LAYOUT_INFLATER_SERVICE);
				View layoutnw = inflaternw.inflate(R.layout.custom_dialog,
						(ViewGroup) findViewById(R.id.enclayout));

				TextView textnw = (TextView) layoutnw.findViewById(R.id.text);
				textnw.setText("Are you sure you want to enable wifi and cellular data for upload?");

				AlertDialog.Builder networkDialogBuilder = new AlertDialog.Builder(this);

				networkDialogBuilder.setView(layoutnw);

				networkDialogBuilder.setPositiveButton("OK", listener);
				networkDialogBuilder.setNegativeButton("Cancel", networkCancelListener);
				activeDialog = networkDialogBuilder.create();

				activeDialog.setCancelable(true);
				activeDialog.setCanceledOnTouchOutside(false);
				dialog = activeDialog;

				break;
			case 4:

				DialogInterface.OnClickListener listener_upgrade = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						loadFolderEntries();

					}
				};

				DialogInterface.OnClickListener listener_cancel = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dismissQuotaDialog();
					}
				};

				LayoutInflater inflater0 = (LayoutInflater) this
						.getSystemService(LAYOUT_INFLATER_SERVICE);
				View layout0 = inflater0.inflate(R.layout.custom_dialog,
						(ViewGroup) findViewById(R.id.enclayout));

				TextView text = (TextView) layout0.findViewById(R.id.text);
				text.setText("Your account has exceeded the quota. Upgrade to continue.");

				AlertDialog.Builder builder0 = new AlertDialog.Builder(this);

				builder0.setView(layout0);

				// To Show/hide Upgrade Button based on Account Type
				SharedPreferences pref = AppPreferences.getPreferences();
				String account_type = pref.getString("accounttype", "");

				// The Upgrade button is left out for accounttype "S", so those users get only
				// Cancel.
				if (!account_type.equalsIgnoreCase("S")) {
					builder0.setPositiveButton("Upgrade", listener_upgrade);
				}

				builder0.setNegativeButton("Cancel", listener_cancel);
				activeDialog = builder0.create();

				activeDialog.setCancelable(true);
				activeDialog.setCanceledOnTouchOutside(false);
				dialog = activeDialog;

				break;

			case 0:

				// Not cancelable by back or touch, so it stays until removeDialog(0) runs, as in
				// onQuotaResult and createFolderCallback.onFinish.
				loadingDialog = new ProgressDialog(this);
				loadingDialog.setCancelable(false);
				loadingDialog.setCanceledOnTouchOutside(false);
				loadingDialog.setMessage("Loading...");
				dialog = loadingDialog;
				break;
			case 3:
				// createSortDialog picks the checked row from the saved sort each time the dialog
				// is rebuilt.
				dialog = createSortDialog();
				break;
			default:
				// Unknown ids fall back to the superclass, which returns null for ids it doesn't
				// know.
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;

	}

	/**
	 * Picks a menu resource by pane mode, then sets visibility from the list state: with items,
	 * edit, search, sort, refresh and home show, thumbnails only where isThumbnailSupported
	 * allows, and upload and create-folder only outside shortcut, shared and archive views. With
	 * no items, edit, sort, thumbnails and search hide, and while loading refresh, upload,
	 * create-folder, settings and home hide too. refreshFileList calls invalidateOptionsMenu so
	 * this runs again.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		if (isDualPane) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.listactionbar, menu);
		} else {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.menu_phone_listactionbar, menu);
		}

		FileListFragment listFrg = (FileListFragment) getSupportFragmentManager()
				.findFragmentById(R.id.id_listfragment);

		// Any exception, such as findItem returning null, stops the remaining visibility changes;
		// it is printed and the menu is still returned.
		try {
			MenuItem settings, search, createFolder, upload, sort, refresh, thumbnail, home, edit;
			if (hasListItems()) {
				edit = menu.findItem(R.id.menu_edit);
				edit.setVisible(true);

				search = menu.findItem(R.id.menu_search);
				search.setVisible(true);
				createFolder = menu.findItem(R.id.menu_createFolder);
				createFolder.setVisible(true);
				sort = menu.findItem(R.id.menu_sort);
				sort.setVisible(true);
				refresh = menu.findItem(R.id.menu_refresh);
				refresh.setVisible(true);
				home = menu.findItem(R.id.menu_home);
				home.setVisible(true);

				if (isThumbnailSupported(listFrg.currentPath)) {
					thumbnail = menu.findItem(R.id.menu_thumb);
					thumbnail.setVisible(true);
				} else {
					thumbnail = menu.findItem(R.id.menu_thumb);
					thumbnail.setVisible(false);
				}
				if (isShortcut || listFrg.isSharedView || listFrg.isArchiveView) {

					upload = menu.findItem(R.id.menu_upload);
					upload.setVisible(false);
					createFolder = menu.findItem(R.id.menu_createFolder);
					createFolder.setVisible(false);
				} else {

					upload = menu.findItem(R.id.menu_upload);
					upload.setVisible(true);

					createFolder = menu.findItem(R.id.menu_createFolder);
					createFolder.setVisible(true);
				}

			} else {
				edit = menu.findItem(R.id.menu_edit);
				edit.setVisible(false);

				sort = menu.findItem(R.id.menu_sort);
				sort.setVisible(false);
				thumbnail = menu.findItem(R.id.menu_thumb);
				thumbnail.setVisible(false);
				// Later setVisible calls on the same item win, so create-folder's final state is
				// decided by the loading branch below.
				if (listFrg.isLoadingList()) {
					createFolder = menu.findItem(R.id.menu_createFolder);
					createFolder.setVisible(false);
				} else {
					createFolder = menu.findItem(R.id.menu_createFolder);
					createFolder.setVisible(true);
				}

				upload = menu.findItem(R.id.menu_upload);
				upload.setVisible(false);
				createFolder = menu.findItem(R.id.menu_createFolder);
				createFolder.setVisible(false);
				search = menu.findItem(R.id.menu_search);
				search.setVisible(false);
				refresh = menu.findItem(R.id.menu_refresh);
				refresh.setVisible(true);
				if (listFrg.isLoadingList()) {
					refresh = menu.findItem(R.id.menu_refresh);
					refresh.setVisible(false);
					upload = menu.findItem(R.id.menu_upload);
					upload.setVisible(false);
					createFolder = menu.findItem(R.id.menu_createFolder);
					createFolder.setVisible(false);
					settings = menu.findItem(R.id.menu_settings);
					settings.setVisible(false);
					home = menu.findItem(R.id.menu_home);
					home.setVisible(false);
				} else {
					refresh = menu.findItem(R.id.menu_refresh);
					refresh.setVisible(true);
					home = menu.findItem(R.id.menu_home);
					home.setVisible(true);
					if (isShortcut || listFrg.isSharedView || listFrg.isArchiveView) {

						upload = menu.findItem(R.id.menu_upload);
						upload.setVisible(false);
						createFolder = menu.findItem(R.id.menu_createFolder);
						createFolder.setVisible(false);
					} else {

						upload = menu.findItem(R.id.menu_upload);
						upload.setVisible(true);

						createFolder = menu.findItem(R.id.menu_createFolder);
						createFolder.setVisible(true);
					}
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return super.onCreateOptionsMenu(menu);

	}

	/**
	 * Only the SMS receiver is unregistered here; the download receiver is handled in onPause.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		smsRestoreShown = false;
		if (smsRestoreReceiver != null) {
			Utility.unregisterReceiverCompat(this, smsRestoreReceiver);
		}

	}

	/**
	 * When the list pane is hidden, any key press shows it again with its container and the action
	 * bar, and is consumed. Otherwise the detail pane is reset to BrandingFragment, back is passed
	 * to the list's onKeyBack and other keys get default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		FileListFragment listFrag = (FileListFragment) getSupportFragmentManager()
				.findFragmentById(R.id.id_listfragment);

		if (listFrag == null || listFrag.isHidden()) {
			FragmentTransaction trasnaction = getSupportFragmentManager().beginTransaction();
			trasnaction.show(listFrag);
			trasnaction.commit();
			FrameLayout layout = (FrameLayout) findViewById(R.id.id_listfragment);
			layout.setVisibility(View.VISIBLE);
			getSupportActionBar().show();
			return true;
		}

		FileListFragment fileList = null;
		try {
			FileListFragment current = (FileListFragment) getSupportFragmentManager()
					.findFragmentById(R.id.id_listfragment);
			// With the list visible, every key press resets an existing detail pane, even for keys
			// other than back.
			if (getSupportFragmentManager().findFragmentById(R.id.id_detailfragment) != null) {
				Fragment maindf = new BrandingFragment();
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				ft.replace(R.id.id_detailfragment, maindf);
				ft.commit();
			}
			fileList = current;
		} catch (Exception e) {

		}
		try {
			switch (keyCode) {

				case KeyEvent.KEYCODE_BACK:

					if (fileList != null) {
						fileList.onKeyBack(keyCode);
					}
					break;
				default:
					return super.onKeyDown(keyCode, event);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return true;
	}

	/**
	 * Every branch falls through to the superclass call at the end, so the return value comes from
	 * there rather than from the handled item.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

			case R.id.menu_refresh:
				// Refresh and create-folder need a network; without one only a toast appears.
				if (Utility.isNetworkAvailable(this) == true) {
					refreshFileList();
				} else {
					Utility.showShortToast(this, "No Internet Connection");
				}
				break;
			case android.R.id.home:
				navigateBack();
				break;
			case R.id.menu_createFolder:
				if (Utility.isNetworkAvailable(this) == true) {
					showDialog(1);

				} else {
					Utility.showShortToast(this,
							"No Internet Connection");
				}
				break;
			case R.id.menu_accinfo:
				showAccountInfo();
				break;

			case R.id.menu_sort:
				showDialog(3);
				break;

			case R.id.menu_search:
				onSearchRequested();
				break;
			case R.id.menu_settings:
				Intent intent = new Intent(this, SettingsActivity.class);
				startActivity(intent);
				break;

			case R.id.menu_home:
				goHome();
				break;
			case R.id.menu_thumb:
				// onViewTypeChanged ignores the empty category and shows the gallery grid.
				this.onViewTypeChanged("");
				break;
			case R.id.menu_upload:
				if (Utility.isNetworkAvailable((getApplicationContext())) == false) {
					Toast.makeText((getApplicationContext()), Utility.getNoInternetMessage(this),
							Toast.LENGTH_SHORT).show();
				} else {
					// Upload first needs all-files storage access; without it the settings screen
					// opens with uploadRequestCode and onActivityResult continues with
					// checkAndFetchQuota once granted.
					if (StoragePermissions.INSTANCE.hasCategories(FileListActivity.this, PermissionType.MANAGE_STORAGE) == false) {
						PermissionHelper.requestAllFilesAccess(this, uploadRequestCode);
					} else {
						checkAndFetchQuota();
					}
				}

				break;
			case R.id.menu_edit:
				FileListFragment fileList = (FileListFragment) getSupportFragmentManager()
						.findFragmentById(R.id.id_listfragment);
				fileList.startSelectionMode();
				break;
		}
		return super.onOptionsItemSelected(item);

	}

	/**
	 * Toolbar up arrow: with the list showing, the detail pane resets to branding and the list
	 * handles back through onKeyBack; with the list hidden, it is shown again with the action bar.
	 * An exception while resetting the detail pane skips the onKeyBack call.
	 */
	public void navigateBack() {
		FileListFragment fileList = (FileListFragment) getSupportFragmentManager()
				.findFragmentById(R.id.id_listfragment);
		if (fileList != null && !fileList.isHidden()) {
			try {
				if (getSupportFragmentManager().findFragmentById(R.id.id_detailfragment) != null) {
					Fragment maindf = new BrandingFragment();
					FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
					ft.replace(R.id.id_detailfragment, maindf);
					ft.commit();
				}
			} catch (Exception e) {
				fileList = null;
			}
			if (fileList != null) {
				fileList.onKeyBack(KeyEvent.KEYCODE_BACK);
			}
			return;
		}
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.show(fileList);
		transaction.commit();
		FrameLayout layout = (FrameLayout) findViewById(R.id.id_listfragment);
		layout.setVisibility(View.VISIBLE);
		getSupportActionBar().show();
	}

	/**
	 * The download receiver lives from registerReceivers to here; any exception while
	 * unregistering is ignored.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		try {
			Utility.unregisterReceiverCompat(this, downloadReceiver);
		} catch (Exception e) {

		}
	}

	/**
	 * Result of a runtime request from checkPermissionsAndOpen or onActivityResult. Success is
	 * judged by re-checking the permission groups, not grantResults; when all needed groups are
	 * held selectedPosition is reopened, otherwise a settings dialog is shown. The three named
	 * request codes return early, while 105 to 108 and any other code go on to super and to each
	 * child fragment.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == fileRequestCode) {
			if (PermissionHelper.hasStoragePermission(FileListActivity.this)) {
				permissionRetry = false;
				openSelectedItem(selectedPosition);
			} else {

				PermissionHelper.showOpenSettingsDialog(FileListActivity.this, 4, true);
			}
			return;
		} else if (requestCode == mediaRequestCode) {
			// mediaRequestCode serves iOS backups, so storage, contacts and calendar must all be
			// held.
			if (StoragePermissions.INSTANCE.hasCategories(FileListActivity.this,
					PermissionType.MANAGE_STORAGE, PermissionType.CONTACTS, PermissionType.CALENDAR)) {
				permissionRetry = false;
				openSelectedItem(selectedPosition);

			} else {

				PermissionHelper.showOpenSettingsDialog(FileListActivity.this, 4, true);
			}
			return;
		} else if (requestCode == allPermissionsRequestCode) {
			if (StoragePermissions.INSTANCE.hasCategories(FileListActivity.this,
					PermissionType.MANAGE_STORAGE, PermissionType.CONTACTS, PermissionType.CALENDAR, PermissionType.CALL_LOGS, PermissionType.SMS)) {
				permissionRetry = false;
				openSelectedItem(selectedPosition);
			} else {
				PermissionHelper.showOpenSettingsDialog(FileListActivity.this, 4, false);
			}
			return;

		} else {
			switch (requestCode) {
				case 105:
					if (StoragePermissions.INSTANCE.hasCategories(FileListActivity.this, PermissionType.CONTACTS)) {
						permissionRetry = false;
						openSelectedItem(selectedPosition);
					} else {
						PermissionHelper.showOpenSettingsDialog(FileListActivity.this, 0, false);
					}
					break;
				case 106:
					if (StoragePermissions.INSTANCE.hasCategories(FileListActivity.this, PermissionType.CALENDAR)) {
						permissionRetry = false;
						openSelectedItem(selectedPosition);
					} else {
						PermissionHelper.showOpenSettingsDialog(FileListActivity.this, 1, false);
					}
					break;
				case 107:
					if (StoragePermissions.INSTANCE.hasCategories(FileListActivity.this, PermissionType.SMS)) {
						permissionRetry = false;
						openSelectedItem(selectedPosition);
					} else {
						PermissionHelper.showOpenSettingsDialog(FileListActivity.this, 2, false);
					}
					break;
				case 108:
					if (StoragePermissions.INSTANCE.hasCategories(FileListActivity.this, PermissionType.CALL_LOGS)) {
						permissionRetry = false;
						openSelectedItem(selectedPosition);
					} else {
						PermissionHelper.showOpenSettingsDialog(FileListActivity.this, 3, false);
					}
					break;

			}
		}
		super.onRequestPermissionsResult(requestCode,
				permissions, grantResults);

		// Each non-null fragment gets the result too, so requests made by fragments are answered.
		List<Fragment> fragments = getSupportFragmentManager().getFragments();
		for (Fragment fragmentchild : fragments) {
			if (fragmentchild != null) {
				fragmentchild
						.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			SharedPreferences pref = AppPreferences.getPreferences();
			// prefs is filled here, so methods that read it depend on the activity having resumed
			// once.
			prefs = pref;
		} catch (NullPointerException e) {

		}

		// The upload_network_change action shows dialog 2 once; clearing the action stops a later
		// resume from showing it again.
		if (getIntent().getAction() != null &&
				getIntent().getAction().equalsIgnoreCase(
						getResources().getString(R.string.upload_network_change))) {
			showDialog(2);
			getIntent().setAction("");
		}
		// Re-registers both receivers after onPause removed the download one.
		registerReceivers();

		SharedPreferences cacheprefs = AppPreferences.getPreferences();
		// When both isbackup and isbackupallfrag are set and a detail pane exists, it goes back to
		// branding and the orientation lock is released.
		if (cacheprefs.getBoolean("isbackup", false) == true
				&& cacheprefs.getBoolean("isbackupallfrag", false) == true
				&& getSupportFragmentManager().findFragmentById(R.id.id_detailfragment) != null) {
			Fragment maindf = new BrandingFragment();
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.id_detailfragment, maindf);
			ft.commit();
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}

	}

	/**
	 * The superclass is called only before Honeycomb, so on later releases nothing is written to
	 * outState, and onCreate's setupFragments builds the panes again after recreation.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			super.onSaveInstanceState(outState);
		}

	}

	/**
	 * Hides the list pane when it is visible and returns true, otherwise shows it and returns
	 * false. After hiding, the detail pane is cast to ThumbnailGridFragment, so it must hold one;
	 * the action bar stays only while the grid's action mode is active.
	 */
	public boolean toggleListPanel() {
		Boolean slided = false;
		Fragment detailFragment = null;
		detailFragment = getSupportFragmentManager().findFragmentById(
				R.id.id_detailfragment);
		FileListFragment listFragment = (FileListFragment) getSupportFragmentManager()
				.findFragmentById(R.id.id_listfragment);
		if (listFragment != null && listFragment.isVisible()) {
			slided = true;

			FragmentTransaction fragmentTransaction = getSupportFragmentManager()
					.beginTransaction();
			fragmentTransaction.hide(listFragment);
			fragmentTransaction.commit();
			FrameLayout layout = (FrameLayout) findViewById(R.id.id_listfragment);
			layout.setVisibility(View.GONE);

			ThumbnailGridFragment thumbnails = (ThumbnailGridFragment) getSupportFragmentManager()
					.findFragmentById(R.id.id_detailfragment);
			if (thumbnails.currentActionMode == null) {
				getSupportActionBar().hide();
			} else {
				getSupportActionBar().show();
			}

		} else {
			slided = false;

			FragmentTransaction fragmentTransaction = getSupportFragmentManager()
					.beginTransaction();
			fragmentTransaction.show(listFragment);
			fragmentTransaction.commit();
			FrameLayout layout = (FrameLayout) findViewById(R.id.id_listfragment);
			layout.setVisibility(View.VISIBLE);
			getSupportActionBar().show();

		}
		return slided;
	}

	/**
	 * Toggles the list pane like toggleListPanel: a visible list is hidden and true returned, a
	 * hidden one is shown and false returned. It hides the action bar on every hide without
	 * looking at the grid's action mode.
	 */
	@Override
	public boolean isPanelOpen() {
		Boolean slided = false;
		Fragment detailFragment = null;
		detailFragment = getSupportFragmentManager().findFragmentById(
				R.id.id_detailfragment);
		FileListFragment listFragment = (FileListFragment) getSupportFragmentManager()
				.findFragmentById(R.id.id_listfragment);
		if (listFragment != null && listFragment.isVisible()) {
			slided = true;

			FragmentTransaction fragmentTransaction = getSupportFragmentManager()
					.beginTransaction();
			fragmentTransaction.hide(listFragment);
			fragmentTransaction.commit();
			FrameLayout layout = (FrameLayout) findViewById(R.id.id_listfragment);
			layout.setVisibility(View.GONE);

			getSupportActionBar().hide();

		} else {
			slided = false;

			FragmentTransaction fragmentTransaction = getSupportFragmentManager()
					.beginTransaction();
			fragmentTransaction.show(listFragment);
			fragmentTransaction.commit();
			FrameLayout layout = (FrameLayout) findViewById(R.id.id_listfragment);
			layout.setVisibility(View.VISIBLE);
			getSupportActionBar().show();

		}
		return slided;
	}

	/**
	 * In two panes an emptied list swaps the detail pane for BrandingFragment using two separate
	 * transactions, remove then add.
	 */
	@Override
	public void onEmptyList() {
		if (isDualPane) {
			Fragment current = getSupportFragmentManager().findFragmentById(
					R.id.id_detailfragment);
			if (current != null) {
				try {
					getSupportFragmentManager().beginTransaction().remove(current).commit();
					Fragment maindf = new BrandingFragment();
					getSupportFragmentManager().beginTransaction()
							.add(R.id.id_detailfragment, maindf).commit();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Unregisters then registers both receivers, so repeated calls from onCreate and onResume
	 * leave one registration each; failures while unregistering are ignored. The download receiver
	 * listens for DOWNLOAD_PROGRESS broadcasts with the default category, the SMS one for the
	 * restore-completed action.
	 */
	public void registerReceivers() {
		IntentFilter statusIntentFilter = new IntentFilter(
				"com.dordero.intent.action.ibackup.DOWNLOAD_PROGRESS");
		statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		try {
			if (downloadReceiver != null) {
				Utility.unregisterReceiverCompat(this, downloadReceiver);
			}
		} catch (Exception e) {
		}
		try {
			Utility.unregisterReceiverCompat(this, smsRestoreReceiver);
		} catch (Exception e) {
		}
		// A new download receiver instance is made on each call, so onPause unregisters the latest
		// one.
		downloadReceiver = new DownloadProgressReceiver();
		Utility.registerReceiverCompat(this,
				downloadReceiver, statusIntentFilter);

		Utility.registerReceiverCompat(this, smsRestoreReceiver,
				new IntentFilter("com.dordero.android.ibackup.activity.FileListActivity.smsRestoreCompletedReceiver"));
	}

	/**
	 * Stops the restore work, marks the notification finished, reloads the list and recounts
	 * pending downloads; currentDownloadPath is emptied so the next progress broadcast refreshes
	 * the whole list.
	 */
	public void resetDownloadState() {
		currentDownloadPath = "";
		FileListFragment fileList = (FileListFragment) getSupportFragmentManager()
				.findFragmentById(R.id.id_listfragment);
		FilesDownloadWorkManager
				.cancelRestore(getApplicationContext());
		RestoreNotification.getInstance().showFinished(
				getApplicationContext());
		fileList.loadFileList("", 0);
		Utility.countPendingDownloads(getApplicationContext());
		Utility.countPendingDownloads(getApplicationContext());
	}

	/**
	 * Dismisses whatever DialogFragment uses the "dialog" tag, including the storage-choice or
	 * account-info fragments, not only a quota one; failures are logged.
	 */
	public void dismissQuotaDialog() {
		try {

			DialogFragment dialogFragment = (DialogFragment) getSupportFragmentManager()
					.findFragmentByTag("dialog");
			if (dialogFragment != null) {
				dialogFragment.dismiss();
			}

		} catch (Exception e) {
			Log.e("Exception", "e");
		}
	}

	/**
	 * Clears the current download path, removes the finished path through Utility.deleteFileByPath
	 * and FilesDownloadWorkManager.clearCurrentPath, and redraws the list. The notification shows
	 * progress while pending downloads remain and finished when the count is zero. Any exception
	 * is printed and the remaining steps skipped.
	 */
	public void onDownloadCompleted(String path) {
		try {

			currentDownloadPath = "";
			RestoreNotification.getInstance()
					.showProgress(getApplicationContext());
			Utility.deleteFileByPath(getApplicationContext(), path);

			FileListFragment fileList = (FileListFragment) getSupportFragmentManager()
					.findFragmentById(R.id.id_listfragment);

			FilesDownloadWorkManager.clearCurrentPath(getApplicationContext(), path);
			if (com.dordero.android.ibackup.activity.util.Utility.isStatusStartedForRestore(FileListActivity.this, path) == true) {
				Utility.deleteFileByPath(getApplicationContext(), path);
				RestoreNotification.getInstance().showProgress(getApplicationContext());

			} else {

				RestoreNotification.getInstance().showProgress(getApplicationContext());
				Utility.deleteFileByPath(getApplicationContext(), path);

			}

			fileList.fileAdapter.notifyDataSetChanged();
			fileList.fileAdapter.notifyDataSetChanged();

			final int pending_downloads = Utility
					.countPendingDownloads(getApplicationContext());
			int pending_restore_cache = Utility
					.countPendingDownloads(getApplicationContext());

			RestoreNotification notification = RestoreNotification
					.getInstance();
			if (pending_restore_cache > 0 && pending_downloads > 0) {
				notification
						.showProgress(getApplicationContext());
			} else {

				notification
						.showFinished(getApplicationContext());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Drops the path the same way as a completed download, without notification changes, then
	 * redraws the list.
	 */
	public void onDownloadRemoved(String path) {
		Utility.deleteFileByPath(getApplicationContext(), path);
		FileListFragment fileList = (FileListFragment) getSupportFragmentManager()
				.findFragmentById(R.id.id_listfragment);
		FilesDownloadWorkManager.clearCurrentPath(getApplicationContext(), path);
		fileList.fileAdapter.notifyDataSetChanged();
	}

	/**
	 * Receives DOWNLOAD_PROGRESS broadcasts carrying the file path and a progress percentage and
	 * updates the matching visible row. Rows are matched by content description, which must equal
	 * the full path; rows not currently laid out are not found and only the adapter refreshes
	 * apply to them.
	 */
	private class DownloadProgressReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			try {
				FileListFragment fileListFragment = (FileListFragment) getSupportFragmentManager()
						.findFragmentById(R.id.id_listfragment);
				if (fileListFragment == null) {
					return;
				}
				String path = intent.getStringExtra("path");

				// A missing progress extra reads as 0 and is shown as "0% downloaded".
				Integer progress = intent.getIntExtra("progress", 0);

				// A new path redraws the whole list once; later broadcasts for it update only its
				// row.
				if (FileListActivity.this.currentDownloadPath
						.equalsIgnoreCase(path) == false) {
					fileListFragment.fileAdapter.notifyDataSetChanged();
					FileListActivity.this.currentDownloadPath = path;
				}
				// At 100 the whole list is redrawn as well.
				if (progress == 100) {
					fileListFragment.fileAdapter.notifyDataSetChanged();
				}
				View row = null;
				for (int j = 0; j < fileListFragment.recyclerView.getChildCount(); j++) {
					View child = fileListFragment.recyclerView.getChildAt(j);
					// A child without a content description throws here; the outer catch prints it
					// and the broadcast is dropped.
					if (child.getContentDescription().equals(path)) {
						row = child;
						break;
					}
				}

				if (row != null) {
					TextView statusView = (TextView) row
							.findViewById(R.id.lmd);
					// Values other than 100 and -1 show red progress text and stop; 100 or -1
					// restore the row's date from its record and reload the list.
					if (progress != 100 && progress != -1) {
						statusView.setTextColor(Color.RED);
						statusView.setText(progress + "% downloaded");
						return;
					}
					// "/Photos/a.jpg" splits into "a.jpg" and "/Photos"; "/a.jpg" leaves an empty
					// folder, which becomes "/".
					String fname = path.substring(path.lastIndexOf("/") + 1);
					String fpath = path.substring(0, path.lastIndexOf(fname) - 1);
					if (fpath.equals("")) {
						fpath = "/";
					}
					HashMap<String, String> fmap = Utility.getRecordMap(fname, fpath, getApplicationContext(), "0");
					if (fmap != null && fmap.get("lastmodifieddate") != null) {
						statusView.setText(fmap.get("lastmodifieddate"));
					}
					fileListFragment.loadFileList("", 0);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Background wrapper for fetchAccountQuota: the text it returns is kept in result and handed
	 * to onQuotaResult on the main thread after completion. getResult gives "" before the
	 * background step finishes.
	 */
	private class QuotaFetchTask extends BackgroundTask<Void, Void, Void> {

		private FileListActivity host;
		private String result = "";

		public QuotaFetchTask(FileListActivity activity) {
			host = activity;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... args) {
			result = FileListActivity.this.fetchAccountQuota();
			return null;
		}

		public String getResult() {
			return result;
		}

		@Override
		protected void onPostExecute(Void v) {
			super.onPostExecute(v);
			// host is the activity passed in by checkAndFetchQuota.
			if (host != null) {
				host.onQuotaResult();
			}
		}
	}

	/**
	 * Callback for CreateFolderTask: start shows loading dialog 0, and finish closes it and acts
	 * on createFolderTask's status.
	 */
	private BackupCallback createFolderCallback = new BackupCallback() {

		@Override
		public void onStart() {
			FileListActivity.this.showDialog(0);
		}

		@Override
		public void onFinish() {
			FileListActivity.this.removeDialog(0);
			FileListFragment fragment = (FileListFragment) getSupportFragmentManager()
					.findFragmentById(R.id.id_listfragment);
			String result = FileListActivity.this.createFolderTask.getResultStatus();
			// On success the folder is inserted into the local database at once as a 16-value row:
			// current path at index 2, today's date at 3 and 5, the new name at 8 and 10, fixed
			// values elsewhere. The list then reloads.
			if (result.equalsIgnoreCase("SUCCESS")) {

				ArrayList<String> folderDetails = new ArrayList<String>();
				folderDetails.add(0, "N");
				folderDetails.add(1, "noname");
				folderDetails.add(2, fragment.currentPath);

				folderDetails.add(3, Utility.formatCurrentDate("yyyy-MM-dd"));
				folderDetails.add(4, "0");
				folderDetails.add(5, Utility.formatCurrentDate("yyyy-MM-dd"));
				folderDetails.add(6, "0");
				folderDetails.add(7, "0");
				folderDetails.add(8, FileListActivity.this.createFolderTask.getFolderName());
				folderDetails.add(9, "0");
				folderDetails.add(10,
						FileListActivity.this.createFolderTask.getFolderName());
				folderDetails.add(11, "0");
				folderDetails.add(12, "0");
				folderDetails.add(13, "0");
				folderDetails.add(14, "0");
				folderDetails.add(15, "0");

				Utility.insertDeviceRecord(folderDetails,
						FileListActivity.this.getApplicationContext());

				((FileListFragment) getSupportFragmentManager()
						.findFragmentById(R.id.id_listfragment)).loadFileList("", 0);

				Utility.showShortToast(getApplicationContext(),
						"Folder created");

			} else if (result.equalsIgnoreCase("ERROR")) {
				// Credential, cancelled-account, authentication and configuration errors sign the
				// user out through clearAllAndRestart; maintenance and invalid-name errors get
				// their own toasts, and any other error message shows nothing.
				String error = FileListActivity.this.createFolderTask.getMessage();
				if (error
						.equalsIgnoreCase("invalid username or password")
						|| error.equalsIgnoreCase("INVALID PASSWORD")
						|| error.equalsIgnoreCase("you are trying to access a canceled account.")) {
					Utility.clearAllAndRestart(getApplicationContext());
					Utility.showShortToast(
							getApplicationContext(),
							"Enter a valid username/email or password to access your account");
				} else if (error.equalsIgnoreCase("AUTHENTICATION FAILED")) {
					Utility.clearAllAndRestart(getApplicationContext());
					Utility.showShortToast(
							getApplicationContext(),
							getApplicationContext().getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));

				} else if (error
						.equalsIgnoreCase("ACCOUNT NOT YET CONFIGURED")) {
					Utility.clearAllAndRestart(getApplicationContext());
					Utility.showShortToast(getApplicationContext(),
							getResources().getString(R.string.account_not_yet_configured));

				} else if (error
						.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
					Utility.showShortToast(
							getApplicationContext(),
							"Your account is temporarily unavailable due to maintenance. We regret any inconvenience caused.");
				} else if (error.equalsIgnoreCase(getResources().getString(R.string.invalid_folder_name))) {
					Utility.showShortToast(
							getApplicationContext(), getResources().getString(R.string.invalid_folder_name_error_msg));

				}

			} else {
				// Statuses other than SUCCESS and ERROR are shown as they are.
				Utility.showShortToast(getApplicationContext(), result);
			}

		}

	};

	/**
	 * Removes the fragment showUpgradeDialog added under the "upgrade" tag; without one nothing
	 * happens.
	 */
	void removeUpgradeFragment() {
		Fragment prevFragment = getSupportFragmentManager()
				.findFragmentByTag(
						"upgrade");
		if (prevFragment != null) {
			FragmentTransaction transaction = getSupportFragmentManager()
					.beginTransaction();
			transaction.remove(prevFragment);
			transaction.commit();
		}
	}

	/**
	 * Shared by the OK button and the keyboard action. Only a completely empty field is caught
	 * here; a spaces-only name goes on to createFolder, whose trim rejects it.
	 */
	void onFolderNameSubmit() {
		if (TextUtils.isEmpty(folderInput.getText().toString()) == true) {
			Toast.makeText(getApplicationContext(),
					"Folder name cannot be blank", Toast.LENGTH_SHORT).show();

		} else {

			createFolder();
		}

	}

	/**
	 * Replaces the detail pane with a FileDetailFragment for the given position and category in
	 * the list's folder; the old fragment is removed in its own transaction and removal errors are
	 * ignored.
	 */
	@Override
	public void onOpenItem(Integer position, String category) {

		try {

			Fragment currentFragment = getSupportFragmentManager().findFragmentById(
					R.id.id_detailfragment);
			if (currentFragment != null) {
				getSupportFragmentManager().beginTransaction().remove(currentFragment).commit();
			}

		} catch (Exception e) {

		}

		FileListFragment listfrg = (FileListFragment) getSupportFragmentManager()
				.findFragmentById(R.id.id_listfragment);

		Bundle data = new Bundle();

		data.putInt("position", position);
		data.putString("category", category);
		data.putBoolean("isDualPane", this.isDualPane);

		data.putString("drivepath", listfrg.currentPath); // drive path
		data.putString("drivename", listfrg.currentName); // drive name

		Fragment fragment = FileDetailFragment.newInstance(data);

		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();
		transaction.add(R.id.id_detailfragment, fragment);

		transaction.commit();

	}

	/**
	 * Two-row adapter for the sort dialog. Each row is a CheckedTextView whose checked state comes
	 * from sortChecked, which createSortDialog sets before the builder uses this adapter.
	 */
	class SortOptionsAdapter implements ListAdapter {
		SortOptionsAdapter() {

		}

		@Override
		public int getViewTypeCount() {

			// One view type per row, with getItemViewType returning the position, so a recycled
			// view is only reused for the same row.
			return getCount();
		}

		@Override
		public boolean isEmpty() {

			return false;
		}

		@Override
		public boolean hasStableIds() {

			return false;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			CheckedTextView ctvRow = null;
			if (row == null) {
				// The inflated root is cast to CheckedTextView, so each layout getLayoutResource
				// returns must have one as its root.
				row = getLayoutInflater().inflate(getLayoutResource(), null);
			}
			ctvRow = (CheckedTextView) row;
			ctvRow.setChecked(sortChecked[position]);
			ctvRow.setText(sortOptions[position]);
			return row;
		}

		@Override
		public int getItemViewType(int pos) {

			return pos;
		}

		@Override
		public long getItemId(int pos) {

			return pos;
		}

		@Override
		public Object getItem(int pos) {

			return sortOptions[pos];
		}

		@Override
		public int getCount() {

			return sortOptions.length;
		}

		@Override
		public boolean areAllItemsEnabled() {

			return true;
		}

		@Override
		public boolean isEnabled(int position) {

			return true;
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {

		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {

		}

		int getLayoutResource() {
			// Tablets get one layout, other devices from API 14 another, and older ones the
			// platform multichoice row.
			if (Utility.isTabletLayout(FileListActivity.this)) {
				return R.layout.select_dialog_multichoice_holo_honeycomb;
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				return R.layout.select_dialog_multichoice_holo_ics;
			} else {
				return android.R.layout.select_dialog_multichoice;
			}
		}

	}

	/**
	 * Row order matches sortClickListener: 0 saves SORTA2Z and 1 saves SORTLATEST.
	 */
	CharSequence[] sortOptions = new CharSequence[]{"A - Z", "Newest - Oldest"};

	/**
	 * Points at one of the two arrays below, not a copy; createSortDialog chooses which each time
	 * dialog 3 is built.
	 */
	boolean[] sortChecked = null;

	boolean[] sortCheckedAtoZ = new boolean[]{true, false};
	boolean[] sortCheckedNewest = new boolean[]{false, true};

	/**
	 * Created with the activity; getView reads sortChecked when the dialog draws, after
	 * createSortDialog has set it.
	 */
	SortOptionsAdapter sortAdapter = new SortOptionsAdapter();

	/**
	 * Any saved technique other than SORTA2Z, ignoring case, checks the Newest - Oldest row.
	 */
	Dialog createSortDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(FileListActivity.this);

		if (Utility.getSortTechnique(getApplicationContext())
				.equalsIgnoreCase("SORTA2Z") == true) {
			sortChecked = sortCheckedAtoZ;

		} else {

			sortChecked = sortCheckedNewest;
		}
		builder.setAdapter(sortAdapter, sortClickListener);

		return builder.create();

	}

	/**
	 * Saves the chosen order, removes dialog 3 so its checks are rebuilt next time, and reloads
	 * the list. Positions other than 0 and 1 save nothing but still reload.
	 */
	DialogInterface.OnClickListener sortClickListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int position) {

			switch (position) {
				case 0:// atoz
					Utility.saveSortTechnique(getApplicationContext(), "SORTA2Z");

					break;

				case 1:// latest
					Utility.saveSortTechnique(getApplicationContext(), "SORTLATEST");
					break;
			}
			removeDialog(3);
			FileListActivity.this.refreshFileList();

		}
	};

	// Reloads the list items
	public void refreshFileList() {
		FileListFragment fileList = (FileListFragment) getSupportFragmentManager()
				.findFragmentById(R.id.id_listfragment);
		// Upload counts are recomputed for the folder before the reload.
		Utility.countUploadedFiles(fileList.currentPath, getApplicationContext());
		// The adapter's cursor is dropped and the list hidden behind the loading text and progress
		// bar until loadFileList fills it again.
		fileList.fileAdapter
				.swapCursor(null);
		fileList.recyclerView.setVisibility(View.INVISIBLE);

		fileList.emptyView.setText("Loading...");
		fileList.titleProgressBar.setVisibility(View.VISIBLE);
		fileList.loadFileList("", 1);
		// invalidateOptionsMenu makes onCreateOptionsMenu run again with the loading state.
		this.invalidateOptionsMenu();

	}

	/**
	 * Continues flows started elsewhere: SMS default-app requests 101 and 102, trusted-device
	 * verification 3023, the all-files settings screens for upload, media, all-permissions and
	 * file access, and a fixed set of codes forwarded to the list fragment. Codes without a
	 * branch, such as the 0 used by openUpgradePage, are ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		FileListFragment fileList = (FileListFragment) getSupportFragmentManager()
				.findFragmentById(R.id.id_listfragment);
		if (requestCode == 101) {

			// With RESULT_OK and an intent the saved smsPath is downloaded, as an empty string
			// when it was never set; OK without an intent goes through handleSmsItem again; any
			// other result only toasts.
			if (resultCode == Activity.RESULT_OK) {
				if (intent != null) {
					String filepath_sms = smsPath;
					if (filepath_sms == null) {
						filepath_sms = "";
					}
					if (fileList != null) {
						fileList.downloadItem(filepath_sms, "1");
					}

				} else {
					handleSmsItem();
				}

			} else {
				Utility.showShortToast(getApplicationContext(), getResources().getString(R.string.mesg_revert_to_restoresms));
			}
		} else if (requestCode == 102) {
			// 102 downloads smsPath whatever the user chose in the role dialog.
			if (fileList != null) {
				fileList.downloadItem(smsPath, "0");
			}
		} else if (requestCode == 3023) {
			// Verification must return SUCCESS in VerifyTrustedDeviceOTPTaskResponse; then the
			// position saved by openSelectedItem, default 0, is opened again.
			if (intent == null) {
				return;
			}
			String response = intent.getStringExtra("VerifyTrustedDeviceOTPTaskResponse");
			if (response == null || !response.equals("SUCCESS")) {
				return;
			}
			SharedPreferences myPrefs = AppPreferences.getPreferences();
			int restoreSelectedPosition = myPrefs.getInt("restoreSelectedPosition", 0);
			openSelectedItem(restoreSelectedPosition);
		} else if (requestCode == uploadRequestCode) {
			// Back from the all-files screen started by the upload menu; a grant continues to
			// checkAndFetchQuota, a refusal does nothing.
			if (PermissionHelper.hasStoragePermission(FileListActivity.this)) {

				checkAndFetchQuota();

			}
		} else if (requestCode == allPermissionsRequestCode) {
			// Back from the all-files screen for android and WindowsPhone backups. All groups held
			// opens the item; storage still missing shows the settings dialog; otherwise media
			// category rows open with storage alone, and other rows ask for the missing runtime
			// groups under the same code, answered in onRequestPermissionsResult.
			if (StoragePermissions.INSTANCE.hasCategories(FileListActivity.this,
					PermissionType.MANAGE_STORAGE, PermissionType.CONTACTS, PermissionType.CALENDAR, PermissionType.CALL_LOGS, PermissionType.SMS)) {
				permissionRetry = false;
				openSelectedItem(selectedPosition);
			} else {
				if (PermissionHelper.hasStoragePermission(FileListActivity.this) == false) {
					PermissionHelper.showOpenSettingsDialog(FileListActivity.this, 4, true);
				} else {
					// This local list is separate from the pendingPermissions field
					// checkPermissionsAndOpen fills.
					ArrayList<String> pendingPermissions = new ArrayList<String>();
					if (isSpecialItem) {
						if (selectedItemLabel.equals(getResources().getString(R.string.PHOTOS_lISTITEM)) ||
								selectedItemLabel.equals(getResources().getString(R.string.VIDEOS_lISTITEM)) ||
								selectedItemLabel.equals(getResources().getString(R.string.MUSIC_lISTITEM)) ||
								selectedItemLabel.equals(getResources().getString(R.string.OTHERFILES_lISTITEM_TEXT)) ||
								selectedItemLabel.equals(getResources().getString(R.string.APPS_lISTITEM))) {
							if (StoragePermissions.INSTANCE.
									hasCategories(FileListActivity.this,
											PermissionType.MANAGE_STORAGE)) {
								permissionRetry = false;
								openSelectedItem(selectedPosition);

							} else if (PermissionHelper.hasStoragePermission(FileListActivity.this) == false) {
								PermissionHelper.showOpenSettingsDialog(FileListActivity.this, 4, true);

							}
						}
					} else {

						if (PermissionHelper.hasContactsPermission(FileListActivity.this) == false) {
							pendingPermissions.addAll(Arrays.asList(PermissionGroups.INSTANCE.getPermissions(PermissionType.CONTACTS)));
						}
						if (PermissionHelper.hasCalendarPermission(FileListActivity.this) == false) {
							pendingPermissions.addAll(Arrays.asList(PermissionGroups.INSTANCE.getPermissions(PermissionType.CALENDAR)));
						}
						if (PermissionHelper.hasSmsPermission(FileListActivity.this) == false) {
							pendingPermissions.addAll(Arrays.asList(PermissionGroups.INSTANCE.getPermissions(PermissionType.SMS)));
						}
						if (PermissionHelper.hasCallLogPermission(FileListActivity.this) == false) {
							pendingPermissions.addAll(Arrays.asList(PermissionGroups.INSTANCE.getPermissions(PermissionType.CALL_LOGS)));
						}
					}
					if (pendingPermissions.size() > 0) {
						ActivityCompat.requestPermissions(FileListActivity.this, pendingPermissions.toArray(new String[0]), allPermissionsRequestCode);
					}

				}
			}

		} else if (requestCode == mediaRequestCode) {
			// Same handling for iOS backups, where only contacts and calendar are asked for again.
			if (StoragePermissions.INSTANCE.hasCategories(FileListActivity.this,
					PermissionType.MANAGE_STORAGE, PermissionType.CONTACTS, PermissionType.CALENDAR)) {
				permissionRetry = false;
				openSelectedItem(selectedPosition);
			} else {
				if (PermissionHelper.hasStoragePermission(FileListActivity.this) == false) {
					PermissionHelper.showOpenSettingsDialog(FileListActivity.this, 4, true);
				} else {
					ArrayList<String> pendingPermissions = new ArrayList<String>();
					if (isSpecialItem) {
						if (selectedItemLabel.equals(getResources().getString(R.string.PHOTOS_lISTITEM)) ||
								selectedItemLabel.equals(getResources().getString(R.string.VIDEOS_lISTITEM)) ||
								selectedItemLabel.equals(getResources().getString(R.string.MUSIC_lISTITEM)) ||
								selectedItemLabel.equals(getResources().getString(R.string.OTHERFILES_lISTITEM_TEXT)) ||
								selectedItemLabel.equals(getResources().getString(R.string.APPS_lISTITEM))) {

							if (StoragePermissions.INSTANCE.
									hasCategories(FileListActivity.this,
											PermissionType.MANAGE_STORAGE)) {
								permissionRetry = false;
								openSelectedItem(selectedPosition);

							} else if (PermissionHelper.hasStoragePermission(FileListActivity.this) == false) {
								PermissionHelper.showOpenSettingsDialog(FileListActivity.this, 4, true);

							}
						}
					} else {

						if (PermissionHelper.hasContactsPermission(FileListActivity.this) == false) {
							pendingPermissions.addAll(Arrays.asList(PermissionGroups.INSTANCE.getPermissions(PermissionType.CONTACTS)));
						}
						if (PermissionHelper.hasCalendarPermission(FileListActivity.this) == false) {
							pendingPermissions.addAll(Arrays.asList(PermissionGroups.INSTANCE.getPermissions(PermissionType.CALENDAR)));
						}
					}
					if (pendingPermissions.size() > 0) {
						ActivityCompat.requestPermissions(FileListActivity.this, pendingPermissions.toArray(new String[0]), mediaRequestCode);
					}
				}
			}

		} else if (requestCode == fileRequestCode) {
			// Back from the all-files screen for a plain folder, where storage is all that's
			// needed.
			if (PermissionHelper.hasStoragePermission(FileListActivity.this) == false) {
				PermissionHelper.showOpenSettingsDialog(FileListActivity.this, 4, true);
				return;
			}
			permissionRetry = false;
			openSelectedItem(selectedPosition);
		} else {

			// Only these codes are passed on to the list fragment's onActivityResult; others are
			// dropped.
			if (fileList != null && (requestCode == 9512 || requestCode == 9909
					|| requestCode == 9646 ||
					requestCode == 1234 || requestCode == 6612 ||
					requestCode == 9991)) {
				fileList.onActivityResult(requestCode, resultCode, intent);
			}
		}

	}

	/**
	 * Shows AppDialogFragment with the given id under the "upgrade" tag that removeUpgradeFragment
	 * looks for; callers here pass 0.
	 */
	void showUpgradeDialog(int id) {
		AppDialogFragment fragment = new AppDialogFragment(id);
		fragment.show(getSupportFragmentManager(), "upgrade");
	}

	/**
	 * Any previous SMS restore dialog is removed first. Showing id 35 marks the
	 * restore-completed dialog as shown.
	 */
	public void showSmsDialog(int id) {
		try {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog_sms_restore");

			if (prev != null) {
				ft.remove(prev);
			}

			ActionDialogFragment newFragment = new ActionDialogFragment(id);
			try {
				if (newFragment.isAdded() == false) {
					newFragment.show(ft, "dialog_sms_restore");
					if (id == 5) {
						newFragment.setCancelable(false);
					}
				}
				if (id == 35) {
					smsRestoreShown = true;
				}

			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} catch (Exception ex) {

		}
	}

	/**
	 * Registered in registerReceivers for the restore-completed action and unregistered in
	 * onDestroy; each broadcast shows dialog 35 unless smsRestoreShown is already set.
	 */
	public BroadcastReceiver smsRestoreReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (smsRestoreShown == false) {
				FileListActivity.this
						.showSmsDialog(35);
			}
		}
	};

	/**
	 * Opens a file only when its local record's uploadstatus is "finished", ignoring case; any
	 * other status or a missing record does nothing. The first matching row supplies the row id
	 * and hasthumbnail flag, then the file opens in the detail pane or PagerActivity depending on
	 * pane mode.
	 */
	@Override
	public void openFile(int position, String fileName, String filePath,
						 String filelmd, String filereferencefolder) {
		// sqlEscapeString quotes each value and doubles embedded quotes, so "it's.jpg" becomes
		// 'it''s.jpg' in the selection.
		String selection = "referencefolder="
				+ DatabaseUtils.sqlEscapeString(filereferencefolder)
				+ " AND filename="
				+ DatabaseUtils.sqlEscapeString(fileName);
		String[] projection = {"_id",
				"uploadstatus",
				"hasthumbnail"};
		Cursor cursor = getContentResolver().query(
				MyIBackupProvider.fileInfoUri, projection,
				selection, null, null);
		int selectedFileRowId = 0;
		String status = "";
		String hasThumbnails = "";
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			status = cursor.getString(cursor
					.getColumnIndex("uploadstatus"));

			selectedFileRowId = cursor.getInt(cursor
					.getColumnIndex("_id"));

			hasThumbnails = cursor.getString(cursor
					.getColumnIndex("hasthumbnail"));
		}
		if (cursor != null) {
			cursor.close();
		}

		// status starts empty, so a missing record fails this check.
		if (!status.isEmpty() && status.equalsIgnoreCase("finished")) {
			if (isDualPane) {
				getSupportFragmentManager().findFragmentById(
						R.id.id_detailfragment);
				showDetailFile(position, fileName, filePath, filelmd,
						"", selectedFileRowId, hasThumbnails);
			} else {
				openPagerForFile(position, fileName, filePath, filelmd,
						"", selectedFileRowId, hasThumbnails);
			}
		}

	}

	/**
	 * Opens the row at position after the trusted-device and storage checks, then hands off to
	 * handleSelectedItem. Two paths return early and resume later: OTP verification through
	 * onActivityResult(3023), and the storage choice through path_ExternalMemory or
	 * path_InternalMemory.
	 */
	public void openSelectedItem(int position) {

		SharedPreferences pref = AppPreferences.getPreferences();
		Boolean isThisDeviceIPTrusted = pref.getBoolean("isThisDeviceIPTrusted", false);
		// An untrusted device saves the position as restoreSelectedPosition and sends an OTP; a
		// false result opens TrustedDeviceActivity with request 3023, and a true one does nothing
		// more here.
		if (!isThisDeviceIPTrusted) {
			SharedPreferences.Editor ed = pref.edit();
			ed.putInt("restoreSelectedPosition", position);
			ed.apply();

			Utility.startSendTrustedOtp(this, false, new SendTrustedDeviceOTPTask.SendTrustedDeviceOTPTaskInterface() {
				@Override
				public void onSendTrustedDeviceOTPTaskCompleted(boolean results) {
					if (!results) {
						Intent intent = new Intent(FileListActivity.this, TrustedDeviceActivity.class);
						FileListActivity.this.startActivityForResult(intent, 3023);
					}
				}
			});

			return;
		}

		this.selectedPosition = position;
		SharedPreferences prefs = getSharedPreferences(
				Utility.getPreferenceName(getApplicationContext()), Context.MODE_PRIVATE);
		String path = prefs.getString("downloadpath", null);
		FileListFragment fileList = (FileListFragment) getSupportFragmentManager()
				.findFragmentById(R.id.id_listfragment);
		Cursor dialogCursor = null;
		dialogCursor = fileList.fileAdapter.getCursor();
		// A missing or empty cursor returns without opening; selectedPosition has already been
		// updated.
		if (dialogCursor == null || dialogCursor.getCount() == 0) {
			return;
		}

		dialogCursor.moveToPosition(position);

		String referencefolder = dialogCursor
				.getString(dialogCursor
						.getColumnIndex("referencefolder"));
		String fileName = dialogCursor
				.getString(dialogCursor
						.getColumnIndex("filename"));

		String filepath = null;
		if (referencefolder.endsWith("/"))
			filepath = referencefolder + fileName;
		else
			filepath = referencefolder + "/" + fileName;
		// With no saved download path and mounted secondary storage, rows outside the SMS, Call
		// Logs, Calendar and Contacts paths first ask where to save through showAlertFragment.
		// Those four kinds, or no secondary storage, go straight on.
		if (path == null) {
			String value = "";
			try {
				Environment2.updateDevices();
				if (Environment.MEDIA_MOUNTED.equals(Environment2.getSecondaryExternalStorageState())) {
					if (Environment2.getSecondaryExternalStorageState() != null) {
						File sdcard = Environment2.getSecondaryExternalStorageDirectory();
						value = sdcard.getAbsolutePath();
					}
				}
			} catch (NoSecondaryStorageException e) {
				e.printStackTrace();
			}
			if (!value.equals("")) {
				if (filepath.contains("/SMS") == false && filepath.contains("/Call Logs") == false && filepath.contains("/Calendar") == false && filepath.contains("/Contacts") == false) {
					showAlertFragment();
					return;
				}
			}
		} else {
			String value = "";
			try {
				Environment2.updateDevices();
				if (Environment2.getSecondaryExternalStorageState().equalsIgnoreCase(
						Environment.MEDIA_MOUNTED)) {
					File sdcard = Environment2.getSecondaryExternalStorageDirectory();
					value = sdcard.getAbsolutePath();
				}
			} catch (NoSecondaryStorageException e) {
				e.printStackTrace();
			}
			// A saved path with no mounted secondary storage is cleared; putString with null
			// removes the key, so the next open sees no saved path.
			if (value.equals("")) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("downloadpath", null);
				editor.apply();
			}
		}
		handleSelectedItem();
	}

}
