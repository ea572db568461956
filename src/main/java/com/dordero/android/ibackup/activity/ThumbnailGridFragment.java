/*
 * Shows a grid of thumbnails for one folder or list (gallery folder, search results, shortcuts,
 * offline files or share list) and runs the delete, download, share and shortcut actions on the
 * items the user checks. onActivityCreated reads stored credentials and the fragment arguments,
 * shows a progress dialog and starts FileLoadTask. Its background step copies database rows into
 * the category's shared list in ArrayListContainer, and its main-thread step turns each entry into
 * a thumbnail URL row for GalleryAdapter2. The adapter's checkedItems map, keyed by grid position,
 * is the shared selection: every action indexes the same category list with those positions, so
 * list order and adapter row order must stay identical. Dialogs are ActionDialogFragment instances
 * kept under the single tag "dialog", and results come back through the listener methods this
 * class implements.
 */
package com.dordero.android.ibackup.activity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.Profile;
import com.facebook.share.ShareApi;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.dordero.android.ibackup.activity.trustedDevice.SendTrustedDeviceOTPTask;
import com.dordero.android.ibackup.activity.trustedDevice.TrustedDeviceActivity;

import app.permission2.StoragePermissions;
import com.dordero.android.ibackup.activity.util.ArrayListContainer;
import app.backup.AppPreferences;
import com.dordero.android.ibackup.activity.util.FileInfo;
import com.dordero.android.ibackup.activity.util.ClipboardInterface;
import app.backup.DeleteTask;
import app.backup.StringListCallback;
import app.backup.DiskBitmapLoader;
import com.dordero.android.ibackup.activity.util.ShareInfo;
import app.backup.Flags;
import app.backup.GalleryAdapter2;
import com.dordero.android.ibackup.activity.util.MD5;
import app.backup.ImageCache;
import app.backup.OperationResult;
import app.backup.RestoreTask;
import app.backup.ResultListener2;
import app.backup.AccountLoginHelper;
import com.dordero.android.ibackup.activity.database.DbShareInfo;
import app.backup.ShareChooserFragment;
import app.backup.ShareTask;
import app.backup.ShareResultListener;
import app.backup.UpdateStarTask;
import app.backup.Utility;
import com.dordero.android.ibackup.activity.database.DbFileInfo;
import com.dordero.android.ibackup.activity.database.DbSearchInfo;
import com.dordero.android.ibackup.activity.database.DbFavInfo;
import category.PermissionType;
import app.permission.PermissionHelper;
import com.dordero.android.ibackup.activity.interfaces.ShowSDcardInterface;
import de.jockels.open.Environment2;
import de.jockels.open.NoSecondaryStorageException;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * Implements the callback interfaces that the tasks and dialogs it creates are given, so their
 * results return here. The host activity must also implement ThumbnailListener and PaneController;
 * onAttach fails with ClassCastException otherwise.
 */
public class ThumbnailGridFragment extends Fragment implements StringListCallback, ShowSDcardInterface, ShareChooserFragment.ShareTargetListener, ResultListener2, callback.ShareResultListener {

	/**
	 * Lazily created by getInstance and then handed out again on every later call, so arguments
	 * passed after the first call are ignored there.
	 */
	private static ThumbnailGridFragment instance;
	DiskBitmapLoader thumbLoader;
	/**
	 * Thumbnail edge and gap in pixels, read from dimension resources in onCreate; both feed
	 * DiskBitmapLoader and the column count worked out in onGlobalLayout.
	 */
	private int thumbnailSize;
	private int thumbnailSpacing;
	/**
	 * The action mode an item was last clicked in; kept so that a permission or trusted-device
	 * result arriving later can call downloadSelected with it again.
	 */
	ActionMode selectionMode;
	private Context appContext;
	public ProgressReceiver progressReceiver;
	/**
	 * True when ShareDialog can show link content; postToWall uses it to pick the dialog over a
	 * direct ShareApi post.
	 */
	private boolean isShareApiReady;
	private boolean isLinkApiReady;
	/* Thumbnail cache */
	ImageCache.CacheListener thumbCache;
	/**
	 * Chosen before a share link is made (startShare, shareSelected, onNormalShare,
	 * onCopyPublicLink) and read by onShareResult to decide what to do with the link; when it is
	 * null no branch there runs.
	 */
	ShareType shareType;
	/* Share link task */
	ShareTask shareTask;
	/* Pending share intent */
	Intent pendingIntent;
	/**
	 * Created in onCreateView; its checkedItems keys are grid positions, which the actions read as
	 * indexes into the current category's list.
	 */
	private GalleryAdapter2 thumbAdapter = null;
	private FileLoadTask loadTask = null;
	private String password = "";
	private String username = "";
	private SharedPreferences prefs = null;
	private String fileName = "";
	private String drivePath = "";
	private String category = "";
	private String loadResult = "";
	/**
	 * Holds the decrypted private key after onActivityCreated, or "" when none is stored;
	 * buildThumbnailList URL-encodes it into the pvtkey parameter.
	 */
	private String encPassword = "";
	/**
	 * Base getThumbnail endpoint; each URL-building branch rebuilds it from the server name it
	 * uses before appending the query.
	 */
	private String thumbnailUrl = "";
	private String serverName = "";
	private String spareText = "";
	private GridView gridView = null;
	private TextView emptyText = null;
	private ImageView arrowImage = null;
	boolean isRefreshing = false;
	boolean isActive = true;
	public ActionMode currentActionMode = null;
	private View rootView = null;
	private DeleteTask deleteTask = null;
	private DialogFragment progressDialog = null;
	/**
	 * Boxed, but filled from getBoolean in onCreateView and onActivityCreated, so it is set before
	 * any handler unboxes it with if (isDualPane).
	 */
	private Boolean isDualPane = null;
	private FragmentActivity hostActivity = null;
	public ArrayList<String> selectedPaths = new ArrayList<String>();
	private ThumbnailListener listener = null;
	private PaneController paneController = null;
	public RestoreTask fetchTask = null;
	public LinearLayout bottomProgressBar = null;
	private ImageView downloadCancelButton = null;
	public ImageView dummyThumbnail = null;
	Activity activity = null;
	private FragmentActivity fragmentHost = null;
	private CallbackManager callbackManager = null;
	private ShareDialog castContext = null;
	private String sharedName = "";
	/**
	 * Set in onCreateView and cleared at the end of onResume, so the deleted-index pruning in
	 * onResume only runs on a resume that did not rebuild the view.
	 */
	private boolean wasViewCreated = false;
	private String driveRootPath = "";
	private String driveName = "";
	/**
	 * These two flags record which action is waiting for trusted-device verification;
	 * onActionItemClicked clears both, and onActivityResult resumes the one still set, download
	 * first.
	 */
	private boolean isDownloadPending = false;
	private boolean isSharePending = false;
	/**
	 * Passed to requestAllFilesAccess; onActivityResult and onRequestPermissionsResult test the
	 * same value, written there as a literal.
	 */
	public final int storagePermissionRequest = 4578;

	/**
	 * Listener handed to each UpdateStarTask in addToShortcuts; both methods are empty, so
	 * shortcut results are not reported to the user.
	 */
	ShareResultListener progressCallback = new ShareResultListener() {

		@Override
		public void onSuccess(String progress, String[] pathlist) {
		}

		@Override
		public void onFailure(String progress, String[] pathlist) {
		}
	};

	/**
	 * Drives the contextual bar opened by startSelectionMode; each action reads
	 * thumbAdapter.checkedItems, and mode.invalidate() after every check change re-runs
	 * onPrepareActionMode to refresh the title.
	 */
	public ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

		// Reread from preferences each time the mode is created, so a change of account type takes
		// effect on the next selection.
		String configType = "";

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			// Remembers the mode and clears both pending flags, so a verification result from an
			// earlier action cannot resume it after the user picks a new one.
			selectionMode = mode;
			isDownloadPending = false;
			isSharePending = false;
			switch (item.getItemId()) {
			// Finishing the mode does not clear checkedItems (onDestroyActionMode only turns the
			// selection display off), so the delete started from dialog 0 can still read the
			// selection.
			case R.id.id_delete:
				if (thumbAdapter.checkedItems != null
						&& thumbAdapter.checkedItems.size() > 0) {
					showDialog(0);
					mode.finish();
				} else {
					Utility.showShortToast(requireActivity().getApplicationContext(), "Select items to delete");
				}
				return true;
			case R.id.id_menu_deselect_all:
				deselectAll(mode);
				return true;
			// Order of checks: something selected, then network, then all-files access. When
			// access is missing the request goes out with storagePermissionRequest and the
			// download restarts from the permission callbacks instead of here.
			case R.id.id_save:
				if (thumbAdapter.checkedItems.keySet().size() == 0) {
					Utility.showShortToast(requireActivity().getApplicationContext(), "Select items to download");
				} else if (Utility.isNetworkAvailable(requireActivity().getApplicationContext())) {
					if (!StoragePermissions.INSTANCE.hasCategories(requireActivity(), PermissionType.MANAGE_STORAGE))
						PermissionHelper.requestAllFilesAccess(requireActivity(), storagePermissionRequest);
					else
						downloadSelected(mode);
				} else {
					Toast.makeText(requireActivity().getApplicationContext(),
							"No Internet Connection", Toast.LENGTH_SHORT).show();
				}
				return true;
			case R.id.id_selectall:
				selectAll(mode);
				return true;
			// With a network the mode stays open here; shareSelected finishes it after building
			// the share list. Without one the mode is closed at once.
			case R.id.id_share:
				if (Utility.isNetworkAvailable(requireActivity().getApplicationContext())) {
					shareSelected(mode);
				} else {
					Toast.makeText(requireActivity().getApplicationContext(),
							"No Internet Connection", Toast.LENGTH_SHORT).show();
					mode.finish();
				}
				return true;
			case R.id.id_shortcut:
				// The mode is finished before addToShortcuts so the selection display goes off,
				// while checkedItems still holds the positions that method reads. In dual pane,
				// onOpenFolder("") lets the host redraw the other pane.
				if (Utility.isNetworkAvailable(requireActivity().getApplicationContext())) {
					if (thumbAdapter.checkedItems != null
							&& thumbAdapter.checkedItems.size() > 0) {
						mode.finish();
						addToShortcuts();
						thumbAdapter.notifyDataSetChanged();
						if (isDualPane)
							listener.onOpenFolder("");
					} else {
						Utility.showShortToast(requireActivity().getApplicationContext(), "Select item for add to shortcut");
					}
				} else {
					Toast.makeText(requireActivity().getApplicationContext(),
							"No Internet Connection", Toast.LENGTH_SHORT).show();
					mode.finish();
				}
				return true;
			// Unknown items return false so other menu handlers may process them.
			default:
				return false;
			}
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mode.setTitle("Select Items");
			configType = AppPreferences.getPreferences().getString("configtype", "");
			MenuInflater inflater = requireActivity().getMenuInflater();
			if (category.equalsIgnoreCase("sharelist")) {
				inflater.inflate(R.menu.sharelist_edit_actionmode, menu);
			} else if (configType.equalsIgnoreCase("private") || category.equalsIgnoreCase("shortcut")
					|| category.equalsIgnoreCase("offline")) {
				inflater.inflate(R.menu.thumb_edit_actionmode_private_enc, menu);
			} else {
				inflater.inflate(R.menu.thumb_edit_actionmode, menu);
			}
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			rootView.setSelected(false);
			currentActionMode = null;
			thumbAdapter.setSelectionMode(Flags.FLAG_OFF);
			thumbAdapter.notifyDataSetChanged();
			if (!Utility.isTabletDevice(requireActivity().getApplicationContext())) {
				ArrayList<String> records = Utility.getNewRecords(requireActivity().getApplicationContext());
				if (records != null && records.size() > 0) {
					bottomProgressBar.setVisibility(View.VISIBLE);
					return;
				}
			}
			bottomProgressBar.setVisibility(View.GONE);
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			String title = "";
			if (thumbAdapter.checkedItems.size() == 0)
				title = "Select Items";
			else
				title = thumbAdapter.checkedItems.size() + " selected";

			mode.setTitle(title);

			MenuItem item = menu.findItem(R.id.id_shortcut);
			if (category.equalsIgnoreCase("shortcut")) {
				item.setVisible(false);
			}
			return true;
		}
	};

	/**
	 * Any message shows dialog 11 and runs a ShareTask with empty view and password parameters,
	 * the same as startShareTask("", "") but bound to the host activity.
	 */
	Handler shareHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			showDialog(11);
			shareTask = new ShareTask(hostActivity, ThumbnailGridFragment.this);
			shareTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { "", "" });
		}
	};

	/**
	 * Result of the share dialog or ShareApi post; each outcome only writes a log line.
	 */
	private FacebookCallback<Sharer.Result> shareCallback = new FacebookCallback<Sharer.Result>() {
		@Override
		public void onCancel() {
			Log.d("sharecallback", "dialog got canceled");
		}

		@Override
		public void onError(FacebookException error) {
			Log.d("share Exception", "dialog got canceled");
		}

		@Override
		public void onSuccess(Sharer.Result result) {
			Log.d("shareException", "dialog got canceled");
		}
	};

	/**
	 * Public no-argument constructor, which the fragment framework needs to re-create the
	 * fragment.
	 */
	public ThumbnailGridFragment() {

	}

	/**
	 * Registered in onCreate for the download service's broadcast action; each broadcast
	 * recomputes whether the bottom progress bar should show, using the phone-and-pending-records
	 * rule.
	 */
	public class ProgressReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			bottomProgressBar.setVisibility(Utility.isTabletDevice(requireActivity().getApplicationContext()) || Utility.getNewRecords(requireActivity().getApplicationContext()) == null || Utility.getNewRecords(requireActivity().getApplicationContext()).size() <= 0 ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * Sends the link as plain text. The subject uses the stored first and last name, or the
	 * username when both are blank; e.g. "Ann" and "Lee" give "Ann Lee  shared files with you".
	 */
	private void shareText(Context context, String text) {
		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		SharedPreferences prefs = AppPreferences.getPreferences();
		String firstname = prefs.getString("firstname", "");
		String lastname = prefs.getString("lastname", "");
		String fullName = "";
		if (firstname.equalsIgnoreCase("") && lastname.equalsIgnoreCase(""))
			fullName = prefs.getString("username", "");
		else
			fullName = firstname + " " + lastname;

		String subject = fullName + "  shared files with you";
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		shareIntent.putExtra(Intent.EXTRA_TEXT, text);
		// Below Android 10 the target list is filtered by hand and a custom chooser is built; from
		// Android 10 on the plain system chooser is used with no filtering.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			PackageManager pm = context.getPackageManager();

			List<Intent> targetShareIntents = new ArrayList<Intent>();
			Set<String> pack = new HashSet<String>();
			List<ResolveInfo> resInfos = pm.queryIntentActivities(shareIntent, 0);
			// Offer every target except our own apps and the social/transfer apps listed here
			for (ResolveInfo resInfo : resInfos) {
				String packageName = resInfo.activityInfo.packageName;
				if (packageName.contains("com.dordero.android") || packageName.contains("com.idrive.photos.android") || packageName.contains("facebook") || packageName.contains("twitter") || packageName.contains("bluetooth") || packageName.contains("dropbox") || packageName.contains("instagram") || packageName.contains("vlc") || packageName.contains("skype")) {
					continue;
				}
				Intent intent = new Intent(shareIntent);
				intent.setPackage(resInfo.activityInfo.packageName);
				pack.add(resInfo.activityInfo.packageName);
				targetShareIntents.add(intent);
			}
			// Throws ActivityNotFoundException to the caller when nothing resolves the intent or
			// every target was filtered out. If the default resolution is one of the kept
			// packages, the unfiltered intent is started directly.
			ResolveInfo defaultTarget = pm.resolveActivity(shareIntent, 0);
			if (defaultTarget == null || pack.isEmpty())
				throw new ActivityNotFoundException();
			if (pack.contains(defaultTarget.activityInfo.packageName))
				context.startActivity(shareIntent);
			else {
				// remove(0) makes the first kept intent the chooser's base intent and takes it out
				// of the list, so it is not offered twice among the initial intents.
				Intent chooserIntent = Intent.createChooser(targetShareIntents.remove(0), context.getResources().getText(R.string.share_with));
				chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetShareIntents.toArray(new Parcelable[] {}));
				requireActivity().startActivity(chooserIntent);
			}
		} else {
			requireActivity().startActivity(Intent.createChooser(shareIntent, getText(R.string.share_with)));
		}
	}

	/**
	 * Runs AccountLoginHelper.fetchServerAddress with the stored credentials on a new thread,
	 * keeping the network call off the main thread; onListReady calls it when a delete reports
	 * INVALID SERVER ADDRESS.
	 */
	private void refreshServerInfo() {
		Runnable setupTask = new Runnable() {
			@Override
			public void run() {
				final SharedPreferences pref = AppPreferences.getPreferences();
				final String username = pref.getString("username", "");
				final String password = pref.getString("password", "");
				AccountLoginHelper.fetchServerAddress(username, password, activity);
			}
		};

		new Thread(setupTask).start();
	}

	/**
	 * Runs on FileLoadTask's background thread. It resets the category's shared list with
	 * set...(null) and then appends through its getter. It returns "SUCCESS" only when the cursor
	 * has at least one row; an empty or failed query leaves "ERROR", which buildThumbnailList
	 * handles in its final fallback.
	 */
	private String loadFilesFromDb() {
		prefs.getString("servername", "");
		String rs = "ERROR";
		Cursor result = null;
		try {
			if (category.equalsIgnoreCase("search")) {
				ArrayListContainer.setSearchFilesWithThumb(null);
				DbSearchInfo store = new DbSearchInfo(
						requireActivity().getApplicationContext());
				result = store.getThumbnails();
			} else if (category.equalsIgnoreCase("shortcut")) {
				ArrayListContainer.setFavFilesWithThumb(null);
				DbFavInfo store = new DbFavInfo(requireActivity().getApplicationContext());
				result = store.getThumbnails();
			} else if (category.equalsIgnoreCase("sharelist")) {
				ArrayListContainer.setShareFilesWithThumb(null);
				DbShareInfo shareDb = new DbShareInfo(requireActivity().getApplicationContext());
				result = shareDb.getThumbnails(drivePath);
			} else {
				ArrayListContainer.setGalleryFilesWithThumb(null);
				DbFileInfo store = new DbFileInfo(requireActivity()
						.getApplicationContext());
				result = store.getThumbnail(drivePath);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		final Vector filelist = new Vector();
		try {
		if (result != null && result.getCount() > 0) {
			result.moveToFirst();
			do {
				String filename = result.getString(result
						.getColumnIndex("filename"));
				String dateStr = result.getString(result
						.getColumnIndex("lastmodifieddate"));
				String folderString = result.getString(result
						.getColumnIndex("referencefolder"));
				result.getString(result.getColumnIndex("version"));
				String captureDate = result.getString(result
						.getColumnIndex("capturedate"));
				// The id hashes folder, name and modified date before the trailing slash is
				// removed, so "/Photos/" and "/Photos" give different ids for the same file.
				final String id = MD5.md5(folderString
						+ filename + dateStr);
				// Drops one trailing slash except on the root, e.g. "/Photos/" becomes "/Photos"
				// while "/" stays "/"; findItemIndex later compares against this slash-free form.
				if (folderString.endsWith("/") && folderString.length() > 1)
					folderString = folderString.substring(0,
							folderString.lastIndexOf("/"));
				if (category.startsWith("offline")) {
					// offline entries are not collected here
				} else if (category.equalsIgnoreCase("sharelist")) {
					// In a do-while, continue jumps to the moveToNext() condition, so a row with
					// no file name is skipped without ending the loop.
					if (filename == null) continue;
					try {
						filelist.add(filename);
						FileInfo tEntry = new FileInfo(filename, folderString, id);
						ArrayListContainer.getShareFilesWithThumb().add(tEntry);
					} catch (Exception exc) {
						exc.printStackTrace();
					}
				} else if (category.equalsIgnoreCase("shortcut")) {
					if (filename == null) continue;
					try {
						filelist.add(filename);
						String issync = result.getString(result.getColumnIndex("issyncthumb"));
						// Shortcut entries get is_fromSync "1" when the issyncthumb column holds
						// the sync marker, else "0"; that flag later picks credentials and splits
						// delete and shortcut batches.
						FileInfo entry = new FileInfo(filename, folderString, id, issync.equalsIgnoreCase("idrivesyncthumb") ? "1" : "0", captureDate);
						ArrayListContainer.getFavFilesWithThumb().add(entry);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (category.equalsIgnoreCase("search")) {
					if (filename == null) continue;
					try {
						filelist.add(filename);
						FileInfo entry = new FileInfo(filename, folderString, id, "0", captureDate);
						ArrayListContainer.getSearchFilesWithThumb().add(entry);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					try {
						if (filename == null) continue;
						filelist.add(filename);
						FileInfo entry = new FileInfo(filename, folderString, id, "0", captureDate);
						ArrayListContainer.getGalleryFilesWithThumb().add(entry);
					} catch (Exception e2) {
						e2.printStackTrace();
					}
				}

			} while (result.moveToNext());
			result.close();

			rs = "SUCCESS";
		}
		} finally {
			if (result != null)
				result.close();
		}

		return rs;
	}

	/**
	 * Dismisses whatever dialog is stored under "dialog" in the parent fragment manager.
	 * Exceptions are swallowed, e.g. the IllegalStateException getParentFragmentManager throws
	 * once the fragment is detached.
	 */
	public void dismissDialog() {
		DialogFragment progressDialog = null;
		try {
			progressDialog = (DialogFragment) getParentFragmentManager()
					.findFragmentByTag("dialog");
			if (progressDialog != null)
				progressDialog.dismiss();
		} catch (Exception e) {
		}
	}

	public void dismissDialogSafely() {
		DialogFragment progressDialog = null;
		try {
			progressDialog = (DialogFragment) getParentFragmentManager()
					.findFragmentByTag("dialog");
			if (progressDialog != null)
				progressDialog.dismiss();
		} catch (Exception e) {
		}
	}

	/**
	 * Looks in the host activity's fragment manager, which is where showDialog adds its dialogs,
	 * and ignores any failure.
	 */
	public void dismissHostDialog() {
		DialogFragment progressDialog = null;
		try {
			progressDialog = (DialogFragment) hostActivity
					.getSupportFragmentManager().findFragmentByTag("dialog");
			if (progressDialog != null)
				progressDialog.dismiss();
		} catch (Exception e) {
		}
	}

	/**
	 * Empties the selection and redraws; invalidating the mode runs onPrepareActionMode, which
	 * resets the title to "Select Items".
	 */
	public void deselectAll(ActionMode mode) {
		thumbAdapter.checkedItems.clear();
		thumbAdapter.notifyDataSetChanged();

		if (mode != null)
			mode.invalidate();
	}

	/**
	 * True only when a current access token exists and it grants publish_actions.
	 */
	private boolean hasPublishPermission() {
		final AccessToken accessToken = AccessToken.getCurrentAccessToken();
		return accessToken != null
				&& accessToken.getPermissions().contains(
						"publish_actions");
	}

	/**
	 * Shows progress dialog 11 and runs ShareTask on the thread pool with the view setting and
	 * password as its two parameters. The task gets this fragment as listener, and onShareResult
	 * reads the outcome back through the shareTask field.
	 */
	private void startShareTask(String canView, String password) {
		showDialog(11);
		shareTask = new ShareTask(requireActivity(), this);
		shareTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { canView, password });
	}

	/**
	 * Returns the single stored fragment, creating it with args on the first call only; if
	 * creation throws, the trace is printed and whatever is stored is returned.
	 */
	public static ThumbnailGridFragment getInstance(Bundle args) {
		try {
			if (instance == null) {
				instance = new ThumbnailGridFragment();
				instance.setArguments(args);
			}
		} catch (Exception exc) {
			exc.printStackTrace();
		}
		return instance;
	}

	/**
	 * Loads the current category off the main thread: doInBackground runs loadFilesFromDb and
	 * keeps its status, and onPostExecute, on the main thread, calls buildThumbnailList. That
	 * method reads the status through the loadTask field, so it sees the most recently started
	 * task.
	 */
	private class FileLoadTask extends AsyncTask<Uri, Void, Void> {
		private boolean loaded;
		private String result = "";
		private ThumbnailGridFragment fragment;

		private FileLoadTask(ThumbnailGridFragment fragment) {
			this.fragment = fragment;
		}

		private void onLoadComplete() {
			if (fragment != null)
				fragment.buildThumbnailList();
		}

		@Override
		protected Void doInBackground(Uri... params) {
			result = loadFilesFromDb();
			return null;
		}

		public String getResult() {
			return result;
		}

		@Override
		protected void onPostExecute(Void result) {
			loaded = true;
			onLoadComplete();
		}

		@Override
		protected void onPreExecute() {
		}
	}

	/**
	 * Runs on the main thread after a load. It builds one row per list entry, in list order,
	 * holding the thumbnail URL and capture date, so adapter position i always matches list index
	 * i. The selection actions depend on that match.
	 */
	private void buildThumbnailList() {
		dismissDialog();
		ArrayList<FileInfo> list = null;
		loadResult = loadTask.getResult();
		if (loadResult.equalsIgnoreCase("SUCCESS")) {
			if (category.startsWith("offline")) {
				list = ArrayListContainer.getOfflineFilesWithThumb();
			} else if (category.equalsIgnoreCase("shortcut")) {
				list = ArrayListContainer.getFavFilesWithThumb();
			} else if (category.equalsIgnoreCase("search")) {
				list = ArrayListContainer.getSearchFilesWithThumb();
			} else if (category.equalsIgnoreCase("sharelist")) {
				list = ArrayListContainer.getShareFilesWithThumb();
			} else {
				list = ArrayListContainer.getGalleryFilesWithThumb();
			}
			if (list != null && list.size() > 0) {
				emptyText.setText("");
				ArrayList<HashMap<String, String>> dtlsList = new ArrayList<HashMap<String, String>>();
				// url and version carry over to the next entry when a branch fails
				String url = "";
				String version = "";
				for (int i = 0; i < list.size(); i++) {
					FileInfo entry = list.get(i);
					// Offline entries use the sync account's credentials when is_fromSync is "1"
					// and the main account's otherwise; the stored private key is decrypted before
					// use.
					if (category.startsWith("offline")) {
						try {
							String userName = "";
							String password = "";
							String server = "";
							String encPassword = "";

							if (entry.is_fromSync.equals("1")) {
								userName = prefs.getString("idrivesync_username", "");
								password = prefs.getString("idrivesync_password", "");
								encPassword = prefs.getString("encpassword", "");
								server = prefs.getString("idrive_sync_server_address", "");
							} else {
								userName = prefs.getString("username", "");
								password = prefs.getString("password", "");
								server = prefs.getString("servername", "");
								encPassword = prefs.getString("encpassword", "");
							}
							if (encPassword != null && !encPassword.equalsIgnoreCase("")) {
								encPassword = Utility.decryptPassword(requireActivity().getApplicationContext(), encPassword);
							}
							String rpath = "";
							if (entry.filepath.endsWith("/"))
								rpath = entry.filepath + entry.filename;
							else
								rpath = entry.filepath + "/" + entry.filename;
							// Each query value is URL-encoded, e.g. "/A" plus "b.jpg" gives rpath
							// "/A/b.jpg" and p=%2FA%2Fb.jpg.
							String path = URLEncoder.encode(rpath, "UTF-8");
							userName = URLEncoder.encode(userName, "UTF-8");
							password = URLEncoder.encode(password, "UTF-8");
							encPassword = URLEncoder.encode(encPassword, "UTF-8");

							thumbnailUrl = "https://" + server
									+ "/sc/evs/getThumbnail";
							String suffix = "I";
							url = thumbnailUrl + "?uid=" + userName + "&" + "pwd="
									+ password + "&" + "p=" + path + "&thumbnail_type="
									+ suffix + "&version="
									+ version + "&pvtkey=" + encPassword;

						} catch (UnsupportedEncodingException e1) {
							e1.printStackTrace();
						}
					} else if (category.startsWith("sharelist")) {
						String shareEvsServerUrl = prefs.getString("shareevsserver",
								"");
						String ver = Utility.getStoredFolderValue(
								requireActivity().getApplicationContext(),
								entry.filename, entry.filepath);
						if (ver == null) ver = "";

						String remotePath = entry.filepath;
						try {
							if (remotePath.endsWith("/"))
								remotePath = remotePath + entry.filename;
							else
								remotePath = remotePath + "/" + entry.filename;
							remotePath = URLEncoder.encode(remotePath, "UTF-8");
							version = URLEncoder.encode(ver, "UTF-8");
							thumbnailUrl = ("https://" + shareEvsServerUrl
									+ "/sc/evs/getThumbnail");
							url = thumbnailUrl + "?p=" +
									remotePath + "&thumbnail_type=I" + "&version=" + version;
							url = new String(url);
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}

					} else {
						try {

							String rpath = "";
							if (entry.filepath.endsWith("/"))
								rpath = entry.filepath + entry.filename;
							else
								rpath = entry.filepath + "/" + entry.filename;

							String path = URLEncoder.encode(rpath, "UTF-8");

							String userName = prefs.getString("username", "");

							String password = prefs.getString("password", "");

							String server = prefs.getString("servername", "");

							userName = URLEncoder.encode(userName, "UTF-8");
							password = URLEncoder.encode(password, "UTF-8");
							String prvKey = URLEncoder.encode(encPassword, "UTF-8");

							thumbnailUrl = "https://" + server
									+ "/sc/evs/getThumbnail";
							// Recovers the parent folder from the full path, e.g. filepath "/A"
							// and filename "b.jpg" give "/A/b.jpg", lastIndexOf 3, and
							// substring(0, 2) = "/A". A root entry "/b.jpg" gives "", which
							// becomes "/".
							String parentPath = "";
							String filePath = "";
							if (entry.filepath.endsWith("/"))
								parentPath = entry.filepath + entry.filename;
							else
								parentPath = entry.filepath + "/" + entry.filename;
							if (!parentPath.equals("/"))
								filePath = parentPath.substring(0, parentPath
										.lastIndexOf(entry.filename) - 1);

							if (filePath.equals(""))
								filePath = "/";
							// The version parameter comes from the table that matches the
							// category: search records, folder records for shortcuts (with the
							// entry's sync flag), or the main record table.
							if (category.equalsIgnoreCase("search")) {
								version = Utility.getSearchRecordValue(requireActivity(),
										entry.filename, filePath);
							} else if (category.equalsIgnoreCase("shortcut")) {
								version = Utility.getFolderValueByPath(requireActivity(), entry.filename, filePath, entry.is_fromSync);
							} else {
								version = Utility.getRecordValueByName(
										requireActivity(), entry.filename, filePath);
							}
							String suffix = "I";
							url = thumbnailUrl + "?uid=" + userName + "&" + "pwd="
									+ password + "&" + "p=" + path
									+ "&thumbnail_type=" + suffix + "&version="
									+ version + "&pvtkey=" + prvKey;
							url = new String(url);
						} catch (Exception e) {
						}
					}
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("url", url);
					map.put("capturedate", entry.capturedate);
					dtlsList.add(map);
				}

				// The adapter normally exists from onCreateView; it is only created here if that
				// has not happened.
				if (thumbAdapter == null) {
					thumbAdapter = new GalleryAdapter2(this,
							drivePath, category, thumbLoader);
				}

				thumbAdapter.setItems(dtlsList);

				thumbAdapter.notifyDataSetChanged();

			} else {
				emptyText.setText("No files");
			}
		} else {
			// loadFilesFromDb only returns "SUCCESS" or "ERROR", so a failed or empty load reaches
			// the last branch. There, dual pane swaps the detail pane for BrandingFragment if one
			// is present, single pane finishes the activity, and "No Files to Display" is shown.
			if (loadResult.equalsIgnoreCase("invalid username or password")
					|| loadResult.equalsIgnoreCase("INVALID PASSWORD")) {
				Utility.clearAllAndRestart(requireActivity().getApplicationContext());
				Toast.makeText(
						requireActivity().getApplicationContext(),
						"Enter a valid username/email or password to access your account",
						Toast.LENGTH_SHORT).show();
			} else if (loadResult.equalsIgnoreCase("you are trying to access a canceled account.")) {
				Utility.clearAllAndRestart(requireActivity().getApplicationContext());
				Toast.makeText(
						requireActivity().getApplicationContext(),
						"Enter a valid username/email or password to access your account",
						Toast.LENGTH_SHORT).show();
			} else if (loadResult.indexOf("INVALID SERVER ADDRESS") != -1)
				return;
			else if (loadResult.equalsIgnoreCase("AUTHENTICATION FAILED")) {
				Utility.clearAllAndRestart(requireActivity().getApplicationContext());
				Utility.showShortToast(
						requireActivity().getApplicationContext(),
						requireActivity().getResources().getString(
								R.string.MSG_AUTHEHTICATION_FAILED));
			} else if (loadResult
					.equalsIgnoreCase("ACCOUNT NOT YET CONFIGURED")) {
				Utility.clearAllAndRestart(requireActivity().getApplicationContext());

				Utility.showShortToast(
						requireActivity().getApplicationContext(),
						requireActivity().getResources().getString(
								R.string.account_not_yet_configured));

			} else {
				if (isDualPane) {
					if (requireActivity().getSupportFragmentManager().findFragmentById(R.id.id_detailfragment) != null) {
						BrandingFragment bsfrag = new BrandingFragment();
						requireActivity().getSupportFragmentManager()
								.beginTransaction()
								.replace(R.id.id_detailfragment, bsfrag)
								.commit();
					}
				} else {
					requireActivity().finish();
				}
				Toast.makeText(requireActivity().getApplicationContext(),
						"No Files to Display", Toast.LENGTH_SHORT).show();

			}
		}

	}

	/**
	 * Replaces any open dialog with dialog 30, passing this fragment as its target; the
	 * path_ExternalMemory and path_InternalMemory overrides below save the chosen folder and
	 * continue the download.
	 */
	private void showDownloadPathDialog() {

		FragmentTransaction ft = requireActivity().getSupportFragmentManager()
				.beginTransaction();
		Fragment prev = requireActivity().getSupportFragmentManager()
				.findFragmentByTag("dialog");
		if (prev != null) {
			ft.remove(prev);
		}
		DialogFragment downloadPathDialog = new ActionDialogFragment(
				requireActivity(), this, 30);
		downloadPathDialog.show(ft, "dialog");

	}

	/**
	 * Splits the checked items by is_fromSync in two passes: the first counts to size the arrays,
	 * the second fills them. Both iterate the same unchanged key set, so counts and fills agree.
	 * E.g. checked {0, 2, 5} with flags "0", "1", "0" give two backup paths and one sync path.
	 */
	void deleteSelectedItems() {

		Set<Integer> selectedIndexes = thumbAdapter.checkedItems.keySet();
		Iterator<Integer> itr = selectedIndexes.iterator();
		ArrayList<FileInfo> list = null;
		int offlineCounter = 0;
		int onlineCounter = 0;
		while (itr.hasNext()) {
			int index = itr.next();
			String keyType = "0";
			if (category.equalsIgnoreCase("shortcut")) {
				list = ArrayListContainer.getFavFilesWithThumb();
				keyType = list.get(index).is_fromSync;
			} else if (category.equalsIgnoreCase("gallery")) {
				// gallery entries always count as backup files
				ArrayListContainer.getGalleryFilesWithThumb().get(index);
			} else if (category.equalsIgnoreCase("search")) {
				list = ArrayListContainer.getSearchFilesWithThumb();
				keyType = list.get(index).is_fromSync;
			} else if (category.startsWith("offline")) {
				list = ArrayListContainer.getOfflineFilesWithThumb();
				keyType = list.get(index).is_fromSync;
			} else {
				list = ArrayListContainer.getGalleryFilesWithThumb();
				keyType = list.get(index).is_fromSync;
			}

			if (keyType.equals("1")) {
				onlineCounter++;
			} else {
				offlineCounter++;
			}
		}
		String[] offlineList = new String[offlineCounter];
		String[] onlineList = new String[onlineCounter];

		offlineCounter = 0;
		onlineCounter = 0;
		Iterator<Integer> itr2 = selectedIndexes.iterator();
		while (itr2.hasNext()) {
			String folderString = "";
			int index = itr2.next();
			FileInfo entry = null;
			String keyType = "0";
			if (category.equalsIgnoreCase("shortcut")) {
				list = ArrayListContainer.getFavFilesWithThumb();
				entry = list.get(index);
				keyType = entry.is_fromSync;
			} else if (category.equalsIgnoreCase("gallery")) {
				list = ArrayListContainer.getGalleryFilesWithThumb();
				entry = list.get(index);
			} else if (category.equalsIgnoreCase("search")) {
				list = ArrayListContainer.getSearchFilesWithThumb();
				entry = list.get(index);
				keyType = entry.is_fromSync;
			} else if (category.startsWith("offline")) {
				list = ArrayListContainer.getOfflineFilesWithThumb();
				entry = list.get(index);
				keyType = entry.is_fromSync;
			} else {
				list = ArrayListContainer.getGalleryFilesWithThumb();
				entry = list.get(index);
				keyType = entry.is_fromSync;
			}
			if (entry.filepath.endsWith("/"))
				folderString = entry.filepath + entry.filename;
			else
				folderString = entry.filepath + "/" + entry.filename;

			if (keyType.equals("1")) {
				onlineList[onlineCounter] = folderString;
				onlineCounter++;
			} else {
				offlineList[offlineCounter] = folderString;
				offlineCounter++;
			}
		}

		// Dialog 5 is shown before either task starts. Each non-empty batch gets its own
		// DeleteTask, flagged "0" or "1", on the thread pool where the API level allows, otherwise
		// on the serial executor.
		showDialog(5);
		if (offlineCounter > 0) {
			deleteTask = newDeleteTask("0");

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				deleteTask
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
								new String[][] { offlineList });
			} else {
				deleteTask.execute(new String[][] { offlineList });
			}
		}
		if (onlineCounter > 0) {
			deleteTask = newDeleteTask("1");
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				deleteTask.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, new String[][] { onlineList });
			} else {
				deleteTask.execute(new String[][] { onlineList });
			}
		}
	}

	// A delete batch that, when it ends, is the task whose status onListReady reads.
	private DeleteTask newDeleteTask(String fromSync) {
		// deleteTask is set to the finishing task just before super.onPostExecute runs, so with
		// two batches onListReady reads the status of whichever batch ends last.
		return new DeleteTask(requireActivity().getApplicationContext(), this, fromSync) {
			@Override
			protected void onPostExecute(Void result) {
				deleteTask = this;
				super.onPostExecute(result);
			}
		};
	}

	/**
	 * Shows dialog 18 and starts a RestoreTask over the checked positions. The fourth argument is
	 * a per-category code (search, shortcut, offline, share list, default) that tells the task
	 * which list the positions index; only the share list passes true as the last argument.
	 */
	public void startListLoad() {

		showDialog(18);

		Set<Integer> selectedIndexes = thumbAdapter.checkedItems.keySet();
		if (category.equalsIgnoreCase("search")) {
			fetchTask = new RestoreTask(requireActivity(), this,
					selectedIndexes, 1, 3, false);
		} else if (category.equalsIgnoreCase("shortcut")) {
			fetchTask = new RestoreTask(requireActivity(), this,
					selectedIndexes, 2, 3, false);
		} else if (category.startsWith("offline")) {
			fetchTask = new RestoreTask(requireActivity(), this,
					selectedIndexes, 4, 3, false);
		} else if (category.startsWith("sharelist")) {
			fetchTask = new RestoreTask(requireActivity(), this,
					selectedIndexes, 5, 3, true);
		} else {
			fetchTask = new RestoreTask(requireActivity(), this,
					selectedIndexes, 0, 3, false);
		}
		fetchTask.execute();

	}

	/**
	 * Sets the pending-download flag first. On a device not yet trusted, an OTP is sent, and if
	 * sending fails TrustedDeviceActivity opens with request code 3023; onActivityResult later
	 * calls this method again after a successful verification.
	 */
	private void downloadSelected(ActionMode mode) {

		isDownloadPending = true;
		if (!AppPreferences.getPreferences().getBoolean(
				"isThisDeviceIPTrusted", false)) {
			Utility.startSendTrustedOtp(requireActivity(), false, new SendTrustedDeviceOTPTask.SendTrustedDeviceOTPTaskInterface() {

				@Override
				public void onSendTrustedDeviceOTPTaskCompleted(boolean success) {
					if (!success) {
						Intent intent = new Intent(requireActivity().getApplicationContext(),
								TrustedDeviceActivity.class);
						startActivityForResult(intent, 3023);
					}
				}
			});

			return;
		}
		if (Utility.isNetworkAvailable(requireActivity().getApplicationContext())) {
			if (thumbAdapter.checkedItems.keySet().size() > 0) {

				String downloadPath = null;
				SharedPreferences settings = null;
				settings = requireActivity().getSharedPreferences(
						Utility.getPreferenceName(requireActivity()
								.getApplicationContext()), 0);
				downloadPath = settings.getString("downloadpath", null);
				// With no saved download folder, the user is asked only when a secondary storage
				// volume is mounted; otherwise the download goes on at once.
				if (downloadPath == null) {

					String extStoragePath = "";
					try {
						Environment2.updateDevices();
						if (Environment2.getSecondaryExternalStorageState().equalsIgnoreCase("mounted")) {
							extStoragePath = Environment2.getSecondaryExternalStorageDirectory().getAbsolutePath();
						}

					} catch (NoSecondaryStorageException e) {
						e.printStackTrace();
					}

					if (!extStoragePath.equals("")) {
						showDownloadPathDialog();
					} else {
						continueDownload();
					}
				} else {

					String extStoragePath = "";
					try {
						Environment2.updateDevices();
						if (Environment2.getSecondaryExternalStorageState().equalsIgnoreCase("mounted")) {
							extStoragePath = Environment2.getSecondaryExternalStorageDirectory().getAbsolutePath();
						}
					} catch (NoSecondaryStorageException e) {
						e.printStackTrace();
					}
					// A saved folder is dropped when no secondary volume is mounted now; putString
					// with null removes the key, so the next download asks or falls back again.
					if (extStoragePath.equals("")) {
						SharedPreferences.Editor satelliteProps = settings.edit();
						satelliteProps.putString("downloadpath", null);
						satelliteProps.commit();
					}
					continueDownload();
				}

				mode.finish();
			} else {
				Utility.showShortToast(requireActivity().getApplicationContext(), "Select items to download");
			}

		} else {
			Toast.makeText(requireActivity().getApplicationContext(),
					"No Internet Connection", Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Gated like downloadSelected by the trusted-device check, with isSharePending telling
	 * onActivityResult to come back here. It then replaces any open dialog with dialog 33, whose
	 * choice returns through startShare, onNormalShare or onCopyPublicLink.
	 */
	private void showShareDialog() {

		isSharePending = true;
		if (!AppPreferences.getPreferences().getBoolean(
				"isThisDeviceIPTrusted", false)) {
			Utility.startSendTrustedOtp(requireActivity(), false, new SendTrustedDeviceOTPTask.SendTrustedDeviceOTPTaskInterface() {

				@Override
				public void onSendTrustedDeviceOTPTaskCompleted(boolean success) {
					if (!success) {
						Intent intent = new Intent(requireActivity(),
								TrustedDeviceActivity.class);
						startActivityForResult(intent, 3023);
					}
				}
			});
			return;
		}
		FragmentTransaction ft = requireActivity().getSupportFragmentManager()
				.beginTransaction();
		Fragment prev = requireActivity().getSupportFragmentManager()
				.findFragmentByTag("dialog");

		if (prev != null) {
			ft.remove(prev);
		}

		DialogFragment shareDialog = new ActionDialogFragment(ThumbnailGridFragment.this, 33);
		shareDialog.show(ft, "dialog");
	}

	/**
	 * Share-list downloads go through dialog 32 first; every other category starts the RestoreTask
	 * directly.
	 */
	private void continueDownload() {
		if (category.startsWith("sharelist")) {
			showDialog(32);
		} else {
			startListLoad();
		}
	}

	@Override
	public void startShare(Intent intent) {
		dismissDialogSafely();
		pendingIntent = intent;
		Bundle extras = intent.getExtras();
		sharedName = extras.getString("name");
		if (sharedName.contains("facebook"))
			shareType = ShareType.POST_ON_WALL;
		startShareTask(extras.getString("sharecanview"), extras.getString("sharepassword"));
	}

	@Override
	public void onResult2(String status) {
		dismissHostDialog();

		if (status.equalsIgnoreCase("SUCCESS") && isDualPane) {
			listener.onOpenFolder("");
		}
	}

	/**
	 * Marks every checked entry as a shortcut: local tables are updated at once, then one
	 * UpdateStarTask per sync flag runs. proplist holds username, password and server (0 to 2),
	 * the decrypted private key (3), the star value "1" (5), and empty strings at 4 and 6.
	 */
	void addToShortcuts() {

		Set<Integer> checkedIndexes = thumbAdapter.checkedItems.keySet();

		SharedPreferences prefs = AppPreferences.getPreferences();
		String[] proplist = new String[7];

		String starValue = "1";
		proplist[5] = starValue;
		String prvtPwd = prefs.getString("encpassword", "");

		if (prvtPwd == null)
			prvtPwd = "";
		proplist[3] = !prvtPwd.equalsIgnoreCase("") ? Utility.decryptPassword(requireActivity().getApplicationContext(), prvtPwd) : prvtPwd;

		ArrayList<FileInfo> list = null;

		if (category.startsWith("offline")) {
			list = ArrayListContainer.getOfflineFilesWithThumb();
		} else if (category.equalsIgnoreCase("shortcut")) {
			list = ArrayListContainer.getFavFilesWithThumb();
		} else if (category.equalsIgnoreCase("search")) {
			list = ArrayListContainer.getSearchFilesWithThumb();
		} else {
			list = ArrayListContainer.getGalleryFilesWithThumb();
		}
		int offlineCounter = 0, onlineCounter = 0;
		// Entries whose flag is neither "0" nor "1" are counted in neither group. The second loop
		// skips them in the same way, so each array is indexed only when its count is above zero.
		for (int index : checkedIndexes) {
			String keyType = list.get(index).is_fromSync;

			if (keyType.equals("1")) {
				onlineCounter++;
			} else if (keyType.equals("0")) {
				offlineCounter++;
			}
		}
		String[] offlineList = null, onlineList = null;

		if (offlineCounter > 0)
			offlineList = new String[offlineCounter];
		if (onlineCounter > 0)
			onlineList = new String[onlineCounter];

		int position = 0, onlinePosition = 0;
		for (int index : checkedIndexes) {

			String folderString = "";
			FileInfo entry = list.get(index);

			// Credentials are read again for each entry. The defaults are the previous values,
			// which are null on the first pass.
			proplist[0] = prefs.getString("username", proplist[0]);
			proplist[1] = prefs.getString("password", proplist[1]);
			proplist[2] = prefs.getString("servername", proplist[2]);

			if (entry.filepath.endsWith("/"))
				folderString = entry.filepath + entry.filename;
			else
				folderString = entry.filepath + "/" + entry.filename;

			if (entry.is_fromSync.equals("1")) {
				onlineList[onlinePosition] = folderString;
				onlinePosition++;
			} else if (entry.is_fromSync.equals("0")) {
				offlineList[position] = folderString;
				position++;
			}
			folderString.lastIndexOf("/");
			Utility.setShortcutFlag(starValue, entry.filename, entry.filepath, requireActivity().getApplicationContext(), "0");
			Utility.updateSearchShortcut(starValue, entry.filename, entry.filepath, requireActivity().getApplicationContext());
			Utility.updateFolderPath(starValue, entry.filename, entry.filepath, requireActivity().getApplicationContext(), "0");
			ContentValues cv = new ContentValues();
			cv.put("isshortcut", starValue);
		}
		proplist[4] = "";
		proplist[6] = "";

		if (offlineCounter > 0) {
			UpdateStarTask task = new UpdateStarTask(progressCallback, requireActivity().getApplicationContext(), "0");
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, proplist, offlineList);
			else
				task.execute(proplist, offlineList);
		}

		if (onlineCounter > 0) {
			UpdateStarTask task = new UpdateStarTask(progressCallback, requireActivity().getApplicationContext(), "1");
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, proplist, onlineList);
			else
				task.execute(proplist, onlineList);
		}
	}

	/**
	 * success is true only for more than one checked item; the message is always "file".
	 */
	public OperationResult getShareInfo() {

		OperationResult info = new OperationResult();

		info.success = thumbAdapter.checkedItems.size() > 1;
		info.message = "file";

		return info;
	}

	/**
	 * Clears any earlier checks before the mode starts, and stores the mode in currentActionMode,
	 * which makes the long-click handler ignore further long presses.
	 */
	public void startSelectionMode() {
		thumbAdapter.setSelectionMode(Flags.FLAG_ON);
		thumbAdapter.checkedItems.clear();
		thumbAdapter.notifyDataSetChanged();
		currentActionMode = requireActivity().startActionMode(actionModeCallback);
	}

	/**
	 * The path must contain "/" + filename, or substring throws. The parent is what comes before
	 * it, e.g. "/A/b.jpg" gives "/A" and "/b.jpg" gives "/". Returns the first index whose name
	 * and slash-free folder match, or -1.
	 */
	int findItemIndex(String filename, String path) {
		String parentFolder = path.substring(0, path.lastIndexOf("/" + filename));
		if (parentFolder.equalsIgnoreCase(""))
			parentFolder = "/";

		ArrayList<FileInfo> list = null;

		if (category.startsWith("offline")) {
			list = ArrayListContainer.getOfflineFilesWithThumb();
		} else if (category.startsWith("shortcut")) {
			list = ArrayListContainer.getFavFilesWithThumb();
		} else if (category.startsWith("search")) {
			list = ArrayListContainer.getSearchFilesWithThumb();
		} else {
			list = ArrayListContainer.getGalleryFilesWithThumb();
		}

		for (int itemIndex = 0; itemIndex < list.size(); itemIndex++) {
			FileInfo item = list.get(itemIndex);
			if (item.filename.equals(filename) && item.filepath.equals(parentFolder)) {
				return itemIndex;
			}
		}

		return -1;
	}

	/** Loads the grid again, for the folder the (updated) arguments name. */
	public void refreshThumbnails() {
		// Only the path, category and drive name are read again; credentials and isDualPane keep
		// the values set in onActivityCreated.
		drivePath = getArguments().getString("drivepath");
		category = getArguments().getString("category");
		driveName = getArguments().getString("drivename");
		showDialog(1);
		loadTask = new FileLoadTask(this);
		loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Uri[0]);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		prefs = AppPreferences.getPreferences();
		username = prefs.getString("username", username);
		password = prefs.getString("password", password);
		serverName = prefs.getString("servername", serverName);
		encPassword = prefs.getString("encpassword", encPassword);
		if (encPassword != null && !encPassword.equalsIgnoreCase("")) {
			encPassword = Utility.decryptPassword(requireActivity().getApplicationContext(), encPassword);
		}
		serverName = prefs.getString("servername", "");
		thumbnailUrl = "https://" + serverName + "/sc/evs/getThumbnail";
		if (encPassword == null || encPassword.equals("")) {
			encPassword = "";
		}
		drivePath = getArguments().getString("drivepath");
		category = getArguments().getString("category");
		driveName = getArguments().getString("drivename");
		driveRootPath = getArguments().getString("drivepath");
		isDualPane = getArguments().getBoolean("isDualPane");
		if (drivePath == null) {
			drivePath = "";
		}
		if (drivePath != null) {
			fileName = drivePath.substring(drivePath.lastIndexOf("/") + 1);
		}
		if (fileName == null) {
			fileName = "";
		}
		showDialog(1);
		loadTask = new FileLoadTask(this);
		loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Uri[0]);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results go to the callback manager first so login and share dialogs receive their
		// replies.
		callbackManager.onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
		// After trusted-device verification only a "SUCCESS" reply goes on: a pending download
		// falls through to downloadSelected, otherwise a pending share reopens the share dialog.
		// For the storage request, a still-missing permission opens the settings dialog instead.
		if (requestCode == 3023) {
			if (data == null) {
				return;
			}
			String response = data.getStringExtra("VerifyTrustedDeviceOTPTaskResponse");
			if (response == null || !response.equals("SUCCESS")) {
				return;
			}
			if (!isDownloadPending) {
				if (isSharePending) {
					showShareDialog();
				}
				return;
			}
		} else {
			if (requestCode != 4578) {
				return;
			}
			if (!PermissionHelper.hasStoragePermission(appContext)) {
				PermissionHelper.showOpenSettingsDialog(requireActivity(), requestCode, true);
				return;
			}
		}
		downloadSelected(selectionMode);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		hostActivity = (FragmentActivity) activity;
		try {
			this.activity = activity;
			listener = (ThumbnailListener) activity;
			paneController = (PaneController) activity;

		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnItemSelectedListener");
		}
		fragmentHost = hostActivity;
		appContext = fragmentHost.getApplicationContext();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		thumbCache = new ImageCache.CacheListener(
				requireActivity(), "smallthumb");
		thumbnailSize = getResources().getDimensionPixelSize(R.dimen.image_phone_gallery_thumbnail_size);
		thumbnailSpacing = getResources().getDimensionPixelSize(R.dimen.image_phone_gallery_thumbnail_spacing);
		thumbCache.setMemCacheSizePercent(requireActivity(),
				0.3f);
		thumbLoader = new DiskBitmapLoader(requireActivity(), thumbnailSize);
		thumbLoader.setLoadingImageResource(R.drawable.thumbnail_preview_icon);
		thumbLoader.initCache(requireActivity().getSupportFragmentManager(),
				thumbCache);
		progressReceiver = new ProgressReceiver();
		Utility.registerReceiverCompat(activity.getApplicationContext(), progressReceiver, new IntentFilter("com.dordero.android.ibackup.Download.DownloadService"));
		FacebookSdk.sdkInitialize(requireActivity().getApplicationContext());
		callbackManager = CallbackManager.Factory.create();
		LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {

			@Override
			public void onCancel() {
			}

			@Override
			public void onError(FacebookException error) {
			}

			@Override
			public void onSuccess(LoginResult result) {
			}
		});

		castContext = new ShareDialog(activity);
		castContext.registerCallback(callbackManager, shareCallback);
		isShareApiReady = ShareDialog.canShow(ShareLinkContent.class);
		isLinkApiReady = ShareDialog.canShow(SharePhotoContent.class);
	}

	/**
	 * Rebuilds rows from the gallery list only, whatever the category, using the main account's
	 * credentials. An entry whose URL building throws gets no row.
	 */
	public synchronized void rebuildThumbnailList() {
		ArrayList<FileInfo> list = ArrayListContainer.getGalleryFilesWithThumb();

		if (list != null && list.size() > 0) {
			emptyText.setText("");

			ArrayList<HashMap<String, String>> dtlsList = new ArrayList<HashMap<String, String>>();
			for (int i = 0; i < list.size(); i++) {
				String url = null;
				FileInfo entry = list.get(i);
				try {

					String rpath = "";
					if (entry.filepath.endsWith("/"))
						rpath = entry.filepath + entry.filename;
					else
						rpath = entry.filepath + "/" + entry.filename;

					String path = URLEncoder.encode(rpath, "UTF-8");

					String userName = prefs.getString("username", "");

					String password = prefs.getString("password", "");
					String server = prefs.getString("servername", "");
					userName = URLEncoder.encode(userName, "UTF-8");
					password = URLEncoder.encode(password, "UTF-8");
					String prvtpwd = URLEncoder.encode(encPassword, "UTF-8");

					thumbnailUrl = "https://" + server
							+ "/sc/evs/getThumbnail";
					String parentPath = "";
					String filePath = "";
					if (entry.filepath.endsWith("/"))
						parentPath = entry.filepath + entry.filename;
					else
						parentPath = entry.filepath + "/" + entry.filename;
					if (!parentPath.equals("/"))
						filePath = parentPath.substring(0, parentPath
								.lastIndexOf(entry.filename) - 1);

					// Same parent derivation as buildThumbnailList, e.g. "/A/b.jpg" gives "/A" and
					// "/b.jpg" gives "/".
					if (filePath.equals(""))
						filePath = "/";
					String ver = Utility.getRecordValueByName(requireActivity(), entry.filename, filePath);
					String suffix = "I";
					url = thumbnailUrl + "?uid=" + userName + "&" + "pwd="
							+ password + "&" + "p=" + path
							+ "&thumbnail_type=" + suffix + "&version="
							+ ver + "&pvtkey=" + prvtpwd;
					url = new String(url);
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("url", url);
					map.put("capturedate", entry.capturedate);
					dtlsList.add(map);
				} catch (Exception e) {
				}
			}

			if (thumbAdapter == null) {
				thumbAdapter = new GalleryAdapter2(this,
						drivePath, category, thumbLoader);
			}

			thumbAdapter.setItems(dtlsList);

			thumbAdapter.notifyDataSetChanged();
		} else {
			emptyText.setText(R.string.no_files);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		wasViewCreated = true;
		rootView = inflater.inflate(R.layout.viewthumbnails_new, null);
		drivePath = getArguments().getString("drivepath");
		category = getArguments().getString("category");
		isDualPane = getArguments().getBoolean("isDualPane");

		ArrayList<HashMap<String, String>> dtlsList = new ArrayList<HashMap<String, String>>();
		thumbAdapter = new GalleryAdapter2(this, drivePath,
				category, thumbLoader);
		thumbAdapter.setSelectionMode(Flags.FLAG_OFF);
		thumbAdapter.setItems(dtlsList);

		emptyText = (TextView) rootView.findViewById(R.id.empty);
		gridView = (GridView) rootView.findViewById(R.id.id_thumb_grid);
		arrowImage = (ImageView) rootView.findViewById(R.id.id_arrow_image);
		bottomProgressBar = (LinearLayout) rootView.findViewById(R.id.bottom_progress_bar);
		downloadCancelButton = (ImageView) rootView.findViewById(R.id.id_download_cancel);
		dummyThumbnail = (ImageView) rootView.findViewById(R.id.dummythumbnail);
		dummyThumbnail.setVisibility(View.GONE);
		downloadCancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDialog(22);
			}
		});

		arrowImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (paneController.isSelectionEnabled())
					arrowImage.setImageResource(R.drawable.tap_btn_right_arrow);
				else
					arrowImage.setImageResource(R.drawable.tap_btn_left_arrow);
			}
		});

		if (Utility.isTabletDevice(requireActivity().getApplicationContext()) || Utility.getNewRecords(requireActivity().getApplicationContext()) == null || Utility.getNewRecords(requireActivity().getApplicationContext()).size() <= 0)
			bottomProgressBar.setVisibility(View.GONE);
		else
			bottomProgressBar.setVisibility(View.VISIBLE);

		gridView.setAdapter(thumbAdapter);

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Each cell's check box is tagged with its position as a string, which is how the
				// handler finds it.
				CheckBox box = (CheckBox) view.findViewWithTag(""
						+ position);
				String url = thumbAdapter.getItemUrl(position);
				if (url != null) {
					String fileId = url.substring(
							url.lastIndexOf("="), url.length());
					// With selection off, a tap opens the item through the host. With selection
					// on, it toggles the position in checkedItems and invalidates the mode so the
					// title count follows.
					if (thumbAdapter.getSelectionMode() == Flags.FLAG_OFF.intValue()) {
						box.setVisibility(View.INVISIBLE);

						listener.onOpenItem(position, category);

					} else {

						if (thumbAdapter.checkedItems
								.containsKey(position)) {
							thumbAdapter.checkedItems
									.remove(Integer.valueOf(position));
							box.setChecked(false);
						} else {
							thumbAdapter.checkedItems.put(position,
									Boolean.TRUE);
							box.setVisibility(View.VISIBLE);
							box.setChecked(true);
						}
						if (currentActionMode != null)
							currentActionMode.invalidate();
					}
				}
			}
		});

		gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {

				// A long press while a mode is open returns false, leaving the press unconsumed.
				if (currentActionMode != null) {
					return false;
				}

				// Starting the mode clears earlier checks, so the pressed cell is the only checked
				// item afterwards.
				startSelectionMode();
				CheckBox box = (CheckBox) view
						.findViewWithTag("" + position);
				String url = thumbAdapter.getItemUrl(position);
				if (url != null) {

					thumbAdapter.checkedItems.put(position, Boolean.TRUE);
					box.setVisibility(View.VISIBLE);
					box.setChecked(true);
					if (currentActionMode != null)
						currentActionMode.invalidate();
				}
				return true;
			}

		});

		if (isDualPane)
			arrowImage.setVisibility(View.VISIBLE);
		else
			arrowImage.setVisibility(View.GONE);

		gridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {

				// set the number of columns and the row height
				// only the first time so we don't keep trying

				if (thumbAdapter.getColumns() == 0) {

					int width = gridView.getWidth();

					// Columns are set once, from the first layout with a usable width. E.g. width
					// 1080, size 200 and spacing 10 give 1080 / 210 = 5 columns and a row height
					// of 1080 / 5 - 10 = 206. A width of 0 gives 0 columns, so nothing is set and
					// the next layout tries again.
					int dynamicColumns = (int) Math.floor(gridView.getWidth() / (thumbnailSize + thumbnailSpacing));
					if (dynamicColumns > 0) {
						int rowHeight = gridView.getWidth() / dynamicColumns - thumbnailSpacing;
						thumbAdapter.setColumns(dynamicColumns);
						thumbAdapter.setRowHeight(rowHeight);
					}
				}
			}
		});
		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregisters the receiver registered in onCreate, on the same application context.
		Utility.unregisterReceiverCompat(activity.getApplicationContext(), progressReceiver);
	}

	/**
	 * Only a ThumbnailActivity host has downloads scheduled; other hosts are left alone.
	 */
	public void refreshHostActivity() {
		if (activity instanceof ThumbnailActivity)
			((ThumbnailActivity) activity).scheduleDownloads();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	public void selectAll(ActionMode mode) {

		// Checks every adapter position from 0 to getCount() - 1, then redraws and refreshes the
		// title.
		for (int i = 0; i < thumbAdapter.getCount(); i++) {
			thumbAdapter.checkedItems.put(i, Boolean.TRUE);
		}
		thumbAdapter.notifyDataSetChanged();
		if (mode != null)
			mode.invalidate();

	}

	/**
	 * Refills the shared share list from the checked entries: full path, type "file", name, "Y",
	 * the stored version and the sync flag. More than one item forces NORMAL_SHARE, while a single
	 * item keeps the current shareType. The share dialog opens next and the mode closes.
	 */
	void shareSelected(ActionMode mode) {

		if (thumbAdapter.checkedItems.size() > 0) {

			Set<Integer> selectedIndexes = thumbAdapter.checkedItems.keySet();

			ArrayList<FileInfo> list = null;
			if (category.equalsIgnoreCase("search")) {
				list = ArrayListContainer.getSearchFilesWithThumb();
			} else if (category.equalsIgnoreCase("gallery")) {
				list = ArrayListContainer.getGalleryFilesWithThumb();
			} else if (category.equalsIgnoreCase("shortcut")) {
				list = ArrayListContainer.getFavFilesWithThumb();
			} else {
				list = ArrayListContainer.getGalleryFilesWithThumb();
			}
			FileInfo entry;

			if (selectedIndexes.size() == 1) {
				ArrayListContainer.setFilesForShare(null);
			} else {
				shareType = ShareType.NORMAL_SHARE;
				ArrayListContainer.setFilesForShare(null);
			}
			for (Integer index : selectedIndexes) {
				entry = list.get(index);
				String keyType = entry.is_fromSync;

				String fname = entry.filename;
				String folderpath = entry.filepath;
				String fullpath = "";
				if (folderpath.endsWith("/"))
					fullpath = folderpath + fname;
				else
					fullpath = folderpath + "/" + fname;

				String ver = Utility.getRecordValueByName(requireActivity(),
						fname, folderpath);

				ArrayListContainer.getFilesForShare().add(new ShareInfo(fullpath, "file", fname, "Y", ver, keyType));
			}

			showShareDialog();
			mode.finish();
		} else {
			Utility.showShortToast(requireActivity().getApplicationContext(), "Select items to share");
		}

	}

	/**
	 * Removes the old "dialog" fragment and adds the new one in two separate transactions under
	 * the same tag, so lookups by tag find the newest. commitAllowingStateLoss avoids the
	 * exception a commit after onSaveInstanceState would raise.
	 */
	void showDialog(int dialogId) {

		FragmentTransaction ft = hostActivity.getSupportFragmentManager()
				.beginTransaction();
		Fragment prev = hostActivity.getSupportFragmentManager()
				.findFragmentByTag("dialog");
		if (prev != null) {
			ft.remove(prev);
		}
		ft.commitAllowingStateLoss();
		DialogFragment dialogFragment = new ActionDialogFragment(
				ThumbnailGridFragment.this, dialogId);
		FragmentTransaction ft1 = hostActivity.getSupportFragmentManager()
				.beginTransaction();
		ft1.add(dialogFragment, "dialog");
		ft1.commitAllowingStateLoss();
	}

	@Override
	public void onListReady(final ArrayList<String> selectedList) {
		dismissHostDialog();
		final String status = deleteTask.getResult();

		if (status.equalsIgnoreCase("SUCCESS")) {

			for (final String path : selectedList) {
				final String deletedFile = path.substring(path.lastIndexOf("/") + 1);
				String deletedPath = path.substring(0, path.lastIndexOf("/" + deletedFile));
				if (deletedPath == null || deletedPath.equals(""))
					deletedPath = "/";

				Utility.deleteSearchRecord(
						requireActivity().getApplicationContext(),
						deletedPath, deletedFile);
				int fileIndex = findItemIndex(path.substring(path.lastIndexOf("/") + 1), path);
				String offlineFlag = "0";
				if (fileIndex != -1) {
					ArrayList<FileInfo> list = null;
					if (category.startsWith("offline")) {
						list = ArrayListContainer.getOfflineFilesWithThumb();
					} else if (category.equalsIgnoreCase("search")) {
						list = ArrayListContainer.getSearchFilesWithThumb();
					} else if (category.equalsIgnoreCase("shortcut")) {
						list = ArrayListContainer.getFavFilesWithThumb();
					} else {
						list = ArrayListContainer.getGalleryFilesWithThumb();
					}
					offlineFlag = list.get(fileIndex).is_fromSync;
				}
				Utility.insertRecord(
						requireActivity().getApplicationContext(),
						deletedPath, deletedFile, offlineFlag);
				com.dordero.android.ibackup.activity.util.Utility.deleteFileDataForFav(deletedPath, deletedFile, requireActivity().getApplicationContext(), offlineFlag);

				final SharedPreferences prefs = AppPreferences.getPreferences();

				SharedPreferences.Editor e = prefs.edit();
				if (offlineFlag.equals("1")) {
					String quota = prefs.getString("issyncquotafull", "true");
					if (quota.equalsIgnoreCase("true"))
						e.putString("issyncquotafull", "false");
				} else {
					String quota = prefs.getString("isquotafull", "true");
					if (quota.equalsIgnoreCase("true"))
						e.putString("isquotafull", "false");
				}
				try {
					if (FileListActivity.class.isInstance(
							getActivity()))
						((FileListActivity) getActivity()).onDownloadRemoved(path);
					if (SearchListActivity.class.isInstance(
							getActivity()))
						((SearchListActivity) getActivity()).onItemDeleted(path);
					if (ShortcutActivity.class.isInstance(
							getActivity()))
						((ShortcutActivity) getActivity()).onItemDeleted(path);

				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
			// Each path is looked up again in the current list, so earlier removals cannot shift
			// its index. The same index is removed from the adapter rows and the category list,
			// keeping both in step.
			for (final String path : selectedList) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				int fileIndex = findItemIndex(path.substring(path.lastIndexOf("/") + 1), path);
				ArrayList<HashMap<String, String>> folderlist = null;
				if (fileIndex != -1) {
					folderlist = thumbAdapter.getItems();
					folderlist.remove(fileIndex);
					ArrayList<FileInfo> list = null;
					if (category.startsWith("offline")) {
						list = ArrayListContainer.getOfflineFilesWithThumb();
					} else if (category.equalsIgnoreCase("search")) {
						list = ArrayListContainer.getSearchFilesWithThumb();
					} else if (category.equalsIgnoreCase("shortcut")) {
						list = ArrayListContainer.getFavFilesWithThumb();
					} else {
						list = ArrayListContainer.getGalleryFilesWithThumb();
					}

					list.remove(fileIndex);
				}
				if (thumbAdapter == null) {
					thumbAdapter = new GalleryAdapter2(this,
							drivePath, category, thumbLoader);
				}

				thumbAdapter.setSelectionMode(Flags.FLAG_OFF);
				thumbAdapter.setItems(folderlist);

				thumbAdapter.notifyDataSetChanged();

				gridView.invalidateViews();

				// Once the grid is empty, dual pane resets and clears the host's panes and single
				// pane closes the activity; otherwise dual pane only asks for a redraw.
				if (thumbAdapter.getCount() == 0) {
					if (isDualPane) {
						listener.onOpenFolder("");
						listener.onClearSelection();
					} else {
						requireActivity().finish();
					}
				} else {
					if (isDualPane) {
						listener.onOpenFolder("");
					}
				}
			}
			if (selectedList.size() > 1)
				Toast.makeText(
						requireActivity().getApplicationContext(),
						"Selected items have been deleted",
						Toast.LENGTH_SHORT).show();
			else
				Toast.makeText(
						requireActivity().getApplicationContext(),
						"Selected item has been deleted",
						Toast.LENGTH_SHORT).show();

		} else if (status.equals("")) {

			Toast.makeText(requireActivity().getApplicationContext(),
					"Unable to delete the file",
					Toast.LENGTH_SHORT).show();
		} else {
			if (status.toLowerCase().contains(
					"invalid username or password")
					|| status.equalsIgnoreCase("INVALID PASSWORD") || status.equalsIgnoreCase("you are trying to access a canceled account.")) {
				Utility.clearAllAndRestart(requireActivity().getApplicationContext());
				Utility.showShortToast(
						requireActivity().getApplicationContext(),
						"Enter a valid username/email or password to access your account");
				return;
			}

			if (status.contains("INVALID SERVER ADDRESS")) {
				refreshServerInfo();
				return;
			}

			if (status.equalsIgnoreCase("AUTHENTICATION FAILED")) {
				Utility.clearAllAndRestart(requireActivity().getApplicationContext());
				Utility.showShortToast(
						requireActivity().getApplicationContext(),
						requireActivity().getResources().getString(
								R.string.MSG_AUTHEHTICATION_FAILED));
				return;
			} else if (status
					.equalsIgnoreCase("ACCOUNT NOT YET CONFIGURED")) {
				Utility.clearAllAndRestart(requireActivity().getApplicationContext());
				Utility.showShortToast(
						requireActivity().getApplicationContext(),
						requireActivity().getResources().getString(
								R.string.account_not_yet_configured));
				return;
			} else if (status.equalsIgnoreCase("")) {
				return;
			}

			Toast.makeText(requireActivity().getApplicationContext(), status,
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * For a single item, the record is looked up in the main, search and folder tables in that
	 * order, and a device entry's name is resolved. Only the share URL goes into the posted
	 * content. It uses ShareDialog when possible, or ShareApi when a profile with publish
	 * permission exists; otherwise nothing is posted.
	 */
	void postToWall(String path, String type, String fileName, String sharePath, String hasThumb) {
		Profile profile = Profile.getCurrentProfile();
		ShareLinkContent.Builder contentBuilder;

		if (ArrayListContainer.getFilesForShare().size() <= 1) {
			HashMap<String, String> match = Utility.getRecordMap(fileName, drivePath, requireActivity().getApplicationContext(), hasThumb);
			if (match == null)
				match = Utility.getSearchRecordMap(fileName, drivePath, requireActivity().getApplicationContext());
			if (match == null)
				match = Utility.getFolderRecordMap(fileName, drivePath,
						requireActivity().getApplicationContext(), hasThumb);
			String hasThumbnail;
			String isDevice;
			if (match != null) {
				hasThumbnail = match.get("hasthumbnail");
				match.get("lastmodifieddate");
				match.get("version");
				isDevice = match.get("isdevice");
				if (isDevice == null)
					isDevice = "0";
			} else {
				hasThumbnail = null;
				isDevice = "";
			}
			if (isDevice.equals("1")) {
				fileName = Utility.findDeviceName(fileName, DeviceListCache.getDevices(activity));
			}
			if (hasThumbnail == null) {
				if (!Utility.isImageFile(fileName) && !Utility.isVideoFile(fileName))
					hasThumbnail = "n";
				else
					hasThumbnail = "y";
			}
			contentBuilder = new ShareLinkContent.Builder();
		} else {
			int folders = 0, files = 0;
			for (ShareInfo item : ArrayListContainer.getFilesForShare()) {
				if (item.fileType.equalsIgnoreCase("folder")) {
					++folders;
				} else
					files++;
			}

			if (folders > 0)
				new StringBuilder().append(folders).append(getResources().getString(R.string.folders_new));

			if (files <= 1 && files != 0 || files > 1)
				getResources().getString(R.string.files);

			contentBuilder = new ShareLinkContent.Builder();
		}
		ShareLinkContent content = contentBuilder.setContentUrl(Uri.parse(sharePath)).build();
		if (isShareApiReady)
			castContext.show(content);
		else if (profile != null && hasPublishPermission()) {
			ShareApi.share(content, shareCallback);
		}
	}

	/**
	 * Hands the share to FbFriendShareActivity; the hasThumb argument travels under the key
	 * "isSyncFile".
	 */
	void postToFriendsWall(String fullPath, String type, String fileName, String sharePath, String hasThumb) {
		Intent in = new Intent(requireActivity(), FbFriendShareActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("filepath", fullPath);
		bundle.putString("filetype", type);
		bundle.putString("fileName", fileName);
		bundle.putString("fileLink", sharePath);
		bundle.putString("isSyncFile", hasThumb);
		in.putExtras(bundle);
		startActivity(in);
	}

	/**
	 * Replaces any open dialog with confirmation dialog 10, given both this fragment and the host
	 * activity.
	 */
	public void showConfirmDialog() {

		FragmentTransaction ft = requireActivity().getSupportFragmentManager()
				.beginTransaction();
		Fragment prev = requireActivity().getSupportFragmentManager()
				.findFragmentByTag("dialog");
		if (prev != null) {
			ft.remove(prev);
		}
		DialogFragment dialog = new ActionDialogFragment(ThumbnailGridFragment.this,
				requireActivity(), 10);
		dialog.show(ft, "dialog");

	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void path_ExternalMemory() {
		String extStoragePath;
		try {
			Environment2.updateDevices();
			if (Environment2.getSecondaryExternalStorageState().equalsIgnoreCase("mounted")) {
				extStoragePath = new File(Environment2.getSecondaryExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
			} else {
				extStoragePath = "";
			}
		} catch (NoSecondaryStorageException e) {
			e.printStackTrace();
			extStoragePath = "";
		}
		SharedPreferences.Editor editor = requireActivity().getSharedPreferences(Utility.getPreferenceName(requireActivity().getApplicationContext()), 0).edit();
		String memoryType;
		if (!extStoragePath.equals("")) {
			editor.putString("downloadpath", extStoragePath + "/IBackup_download");
			memoryType = "ext";
		} else {
			editor.putString("downloadpath",
					Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()
							+ "/IBackup_download");
			memoryType = "int";
		}
		editor.putString("intextmemory", memoryType);
		editor.commit();
		continueDownload();
	}

	@Override
	public void onNormalShare() {
		shareType = ShareType.NORMAL_SHARE;
		startShareTask("NO", "");
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == 4578) {
			if (PermissionHelper.hasStoragePermission(appContext)) {
				downloadSelected(selectionMode);
			} else {
				PermissionHelper.showOpenSettingsDialog(requireActivity(), requestCode, false);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		dummyThumbnail.setVisibility(View.GONE);

		if (!wasViewCreated) {
			ArrayList<Integer> removeIndexes = ArrayListContainer.getdeletedIndexes();

			if (removeIndexes.size() > 0 && thumbAdapter != null) {

				Collections.sort(removeIndexes);
				ArrayList<HashMap<String, String>> m_Data = thumbAdapter.getItems();
				// each removal shifts the following rows up by one
				int minus = 0;
				for (int index : removeIndexes) {
					int rIndex = index - minus;
					if (rIndex < 0)
						continue;

					m_Data.remove(rIndex);
					++minus;
				}

				thumbAdapter.setItems(m_Data);
				thumbAdapter.notifyDataSetChanged();

				if (thumbAdapter.getCount() == 0) {
					emptyText.setText(R.string.no_files);
				}
			}
		}
		ArrayListContainer.setdeletedIndexes(null);
		Utility.isServiceRunning(requireActivity().getApplicationContext(), "com.dordero.android.ibackup.offline.OfflineService");

		wasViewCreated = false;
	}

	@Override
	public void onShareResult(String[] param) {

		dismissDialog();

		String status = shareTask.getResultStatus();
		if (status.equalsIgnoreCase("SUCCESS")) {
			final String shareUrl = shareTask.getShareUrl();
			String name = shareTask.getItemName();
			String type = shareTask.getItemType();
			String loc = shareTask.getLocation();
			if (shareType == ShareType.POST_ON_WALL) {
				int index = name.lastIndexOf("/");
				String fileName = name.substring(index + 1);
				postToWall(name, type, fileName, shareUrl, loc);
			} else if (shareType == ShareType.POST_ON_FRIENDS_WALL) {
				int index = name.lastIndexOf("/");
				String fileName = name.substring(index + 1);
				postToFriendsWall(name, type, fileName, shareUrl, loc);
			} else if (shareType == ShareType.COPY_PUBLIC_LINK) {
				ClipboardInterface.copyLink(requireActivity().getApplicationContext(), shareUrl);
			} else if (shareType == ShareType.NORMAL_SHARE) {
				shareText(getActivity().getApplicationContext(), shareUrl);
			}

		} else {
			// Error handling matches onListReady, except that a bad server address is ignored here
			// and an empty error shows nothing.
			String error = status;
			if (error.toLowerCase().indexOf("invalid username or password") != -1
					|| error.equalsIgnoreCase("INVALID PASSWORD")) {
				Utility.clearAllAndRestart(getActivity());
				Utility.showShortToast(
						requireActivity().getApplicationContext(),
						"Enter a valid username/email or password to access your account");
			} else if (error.indexOf("INVALID SERVER ADDRESS") != -1)
				return;
			else if (error.equalsIgnoreCase("AUTHENTICATION FAILED")) {
				Utility.clearAllAndRestart(getActivity());
				Utility.showShortToast(
						requireActivity().getApplicationContext(),
						requireActivity().getResources().getString(
								R.string.MSG_AUTHEHTICATION_FAILED));
			} else if (error
					.equalsIgnoreCase("ACCOUNT NOT YET CONFIGURED")) {
				Utility.clearAllAndRestart(requireActivity().getApplicationContext());
				Utility.showShortToast(
						requireActivity().getApplicationContext(),
						requireActivity().getResources().getString(
								R.string.account_not_yet_configured));
			} else if (!error.equalsIgnoreCase("")) {
				Utility.showShortToast(requireActivity().getApplicationContext(), error);
			}
		}
	}

	@Override
	public void path_InternalMemory() {
		File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		SharedPreferences.Editor editor = requireActivity().getSharedPreferences(Utility.getPreferenceName(requireActivity().getApplicationContext()), 0).edit();
		editor.putString("downloadpath", downloadDir.getAbsolutePath() + "/IBackup_download");
		editor.putString("intextmemory", "int");
		editor.commit();
		continueDownload();
	}

	@Override
	public void onCopyPublicLink() {
		shareType = ShareType.COPY_PUBLIC_LINK;
		startShareTask("", "");
	}

	/**
	 * The host reports whether selection is enabled; the arrow image in dual pane switches its
	 * direction from this.
	 */
	public interface PaneController {
		public boolean isSelectionEnabled();
	}

	/**
	 * Host callbacks; this class calls onOpenFolder("") after changes to redraw the other pane,
	 * and onOpenItem with the tapped position and current category.
	 */
	public interface ThumbnailListener {
		public void onClearSelection();

		public void onOpenFolder(String path);

		public void onOpenItem(Integer position, String category);
	}
}
