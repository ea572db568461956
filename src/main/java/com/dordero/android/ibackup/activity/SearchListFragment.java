/*
 * Shows the results of a search as a list that a cursor loader fills from a local search table
 * joined with download records, and hands a chosen row either to the hosting activity or to a
 * browsing screen. The host must implement SearchItemListener; onAttach stores it and the
 * activity, and onCreate depends on that activity to get the action bar and register a download
 * receiver. onCreateView builds the views and, when the host's intent is a search action,
 * startSearch clears the table and restarts loader 0. onCreateLoader builds the SQL, and
 * onLoadFinished binds the cursor, shows counts or an empty text, and reacts to server result
 * messages. File rows are matched by an MD5 key against a shared thumbnail list that
 * cacheSearchResults rebuilds after each successful load.
 */
package com.dordero.android.ibackup.activity;

import android.app.Activity;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.dordero.android.ibackup.activity.calllogs.CallLogActivity;
import com.dordero.android.ibackup.activity.phone.CalendarActivity;
import com.dordero.android.ibackup.activity.phone.ContactActivity;
import com.dordero.android.ibackup.activity.sms.MySMSActivity;

import com.dordero.android.ibackup.activity.util.ArrayListContainer;
import app.backup.AppPreferences;
import com.dordero.android.ibackup.activity.util.FileInfo;
import app.backup.DiskBitmapLoader;
import com.dordero.android.ibackup.activity.util.MD5;
import app.backup.ImageCache;
import app.backup.SearchResultAdapter;
import app.backup.Utility;
import app.cursor.SearchCursor;
import com.dordero.android.ibackup.activity.database.DbFileInfo;
import com.dordero.android.ibackup.activity.database.DbSearchInfo;
import app.dao.ShortcutDatabase;

import java.util.ArrayList;

public class SearchListFragment extends Fragment implements
		 LoaderManager.LoaderCallbacks<Cursor> {
	private View rootView = null;
	public ListView listView = null;
	public String drivePath = "";
	public String driveName = "";
	/**
	 * Set true by startSearch and refreshResults, and back to false only when a successful load
	 * returns no rows.
	 */
	boolean loading = false;
	boolean restored = false;
	private TextView emptyView = null;
	private ShortcutDatabase searchDb = null;
	/**
	 * Holds the SQL last built in onCreateLoader by buildSearchQuery.
	 */
	private String searchQuery = "";
	public Boolean cachedFlag = false;
	public Boolean pendingFlag = false;
	/**
	 * Created in onCreate, which runs before onCreateView passes it to the adapter.
	 */
	private DiskBitmapLoader thumbnailLoader = null;
	public android.view.MenuItem menuItem = null;
	private SharedPreferences prefs = null;

	/**
	 * Links this fragment to its activity Throws an exception if it does not
	 * implement SearchItemListener
	 */
	@Override
	public void onAttach(Activity activity) {
		// onAttach runs before onCreate, which reads the activity field stored here to reach the
		// action bar and application context.
		super.onAttach(activity);

		try {
			this.activity = activity;
			// Any host that does not implement SearchItemListener fails here with a
			// ClassCastException, so listener is non-null after attach.
			listener = (SearchItemListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnItemSelectedListener");
		}

	}

	private void refreshSearchData() {
		DbSearchInfo store = new DbSearchInfo(this.requireActivity().getApplicationContext());
		// Empties the search store through deleteFileTable, so a later load only sees rows written
		// for the new search.
		store.deleteFileTable();
	}

	/*
	 * Notify the parent activity of the selected file to display
	 */
	SearchItemListener listener;

	/**
	 * The user's search text, taken from SearchManager.QUERY; it is passed to the loader and shown
	 * in the action bar title.
	 */
	private String query = "";
	private ProgressBar progressBar = null;
	SearchResultAdapter adapter = null;
	/**
	 * The most recent loader from onCreateLoader; onLoadFinished reads its result message.
	 */
	public SearchCursor cursorLoader = null;
	/**
	 * Turned off while a search runs and back on in onLoadFinished, with invalidateOptionsMenu
	 * called each time.
	 */
	public Boolean menuEnabled = true;

	/**
	 * Interface that provides event methods to inform the activity of a list
	 * item selection
	 */
	public static interface SearchItemListener {

		public void onSearchItemSelected(int selectedIndex, String fileName,
				String filePath, String lastModifiedDate, String owner);
	}

	private View footerView = null;
	private TextView countView = null;
	/**
	 * Visible only while Utility.getNewRecords returns a non-empty list; onCreateView,
	 * restartLoader and the download receiver all apply this check.
	 */
	public LinearLayout bottomProgressBar = null;
	private ImageView cancelButton = null;

	/**
	 * Fragment display lifecycle method
	 * 
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.searchlist, container, false);
		prefs = AppPreferences.getPreferences();

		Bundle extras = this.requireActivity().getIntent()
				.getExtras();
		if (extras != null) {
			this.drivePath = extras.getString("drivepath");
			this.driveName = extras.getString("drivename");

		}
		// A missing or empty drivepath extra falls back to the root "/".
		if (drivePath == null || drivePath.equalsIgnoreCase("")) {
			drivePath = "/";
		}
		if (driveName == null || driveName.equalsIgnoreCase("")) {
			driveName = "My Files";

		}

		emptyView = (TextView) rootView.findViewById(R.id.empty);
		progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
		bottomProgressBar = (LinearLayout) rootView
				.findViewById(R.id.bottom_progress_bar);
		cancelButton = (ImageView) rootView
				.findViewById(R.id.id_download_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Operation code 22 is passed to the confirm dialog when the cancel icon is
				// tapped.
				SearchListFragment.this.showConfirmDialog(22);
			}
		});

		// The table is cleared on every view creation, before any loader runs.
		refreshSearchData();
		listView = (ListView) rootView.findViewById(R.id.searchlist);
		LayoutInflater inf = this.requireActivity()
				.getLayoutInflater();
		footerView = inf.inflate(R.layout.countfooter, null);
		footerView.setClickable(false);
		listView.addFooterView(footerView);
		
		// The bottom bar starts in the state implied by any pending records.
		if (Utility.getNewRecords(this.requireActivity().getApplicationContext()).size() > 0) {
			bottomProgressBar.setVisibility(View.VISIBLE);
		} else {
			bottomProgressBar.setVisibility(View.GONE);
		}

		// The adapter starts with no cursor; onLoadFinished later swaps one in.
		adapter = new SearchResultAdapter(this.requireActivity(), null,
				thumbnailLoader);
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();

		countView = (TextView) footerView.findViewById(R.id.id_count);
		countView.setVisibility(View.GONE);

		listView.setTextFilterEnabled(true);
		listView.setItemsCanFocus(true);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view,
					int position, long id) {
				Cursor cursor = (Cursor) listView
						.getItemAtPosition(position);
				String filetype = null;
				String filename = null;
				String referencefolder = null;
				String isshortcut = null;
				String lastmodifieddate = null;
				String filepath = null;

				if (cursor != null) {
					filetype = cursor.getString(cursor
							.getColumnIndex("filetype"));
					filename = cursor.getString(cursor
							.getColumnIndex("filename"));
					referencefolder = cursor.getString(cursor
							.getColumnIndex("referencefolder"));
					isshortcut = cursor.getString(cursor
							.getColumnIndex("isshortcut"));
					lastmodifieddate = cursor.getString(cursor
							.getColumnIndex("lastmodifieddate"));
					// Joins folder and name with exactly one slash, for example "/docs" and
					// "a.txt" give "/docs/a.txt", and "/docs/" and "a.txt" give the same.
					if (referencefolder.endsWith("/")) {
						filepath = referencefolder + filename;
					} else {
						filepath = referencefolder + "/" + filename;
					}
					/*
					 * Notify the listener to display the selected file only if
					 * it is not a folder
					 */
					if (filetype.equals("0")) {
						if (referencefolder.endsWith("/")) {
							openSearchResult(filename, referencefolder
									+ filename, referencefolder);
						} else {
							openSearchResult(filename, referencefolder + "/"
									+ filename, referencefolder);
						}
					} else {
						ArrayList<FileInfo> entries = ArrayListContainer.getSearchFilesWithThumb();
						// The key is the hash of folder + name + modified date, with one trailing
						// slash trimmed from the folder as in cacheSearchResults.
						String keyFolder = referencefolder;
						// A folder of just "/" keeps its slash because of the length check;
						// "/docs/" becomes "/docs".
						if (keyFolder.endsWith("/") && keyFolder.length() > 1) {
							keyFolder = keyFolder.substring(0, keyFolder.lastIndexOf("/"));
						}
						// The key must be built exactly as in cacheSearchResults, or indexOf will
						// not find the entry.
						String bitmapKey = MD5.md5(keyFolder
								+ filename + lastmodifieddate);
						FileInfo entry = new FileInfo(filename,
								keyFolder, bitmapKey);
						// indexOf relies on FileInfo equality and gives -1 when no cached entry
						// matches; that value is passed on to the listener unchanged.
						int selectedIndex = entries.indexOf(entry);
						listener.onSearchItemSelected(selectedIndex, filename,
								filepath, lastmodifieddate, referencefolder);
					}
				}
			}
		});

		if (searchDb == null) {
			// Opened once per fragment with the app's version code and closed in onDestroy; it
			// must exist before handleSearchIntent starts a loader.
			searchDb = new ShortcutDatabase(this.requireActivity().getApplicationContext(),
					Utility.getVersionCode(this.requireActivity().getApplicationContext()));
		}
		Intent intent = this.requireActivity().getIntent();
		handleSearchIntent(intent);

		return rootView;
	}

	/**
	 * Registered on the download service's action and refreshes the bottom progress bar each time
	 * that broadcast arrives.
	 */
	public class DownloadStatusReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (Utility.getNewRecords(SearchListFragment.this.requireActivity().getApplicationContext()).size() > 0) {
				bottomProgressBar.setVisibility(View.VISIBLE);
			} else {
				bottomProgressBar.setVisibility(View.GONE);
			}

		}

	}

	public DownloadStatusReceiver downloadReceiver;
	private ActionBar actionBar;
	Activity activity = null;
	boolean resumed = false;
	boolean active = true;
	/**
	 * Lets onResume skip the first resume, since onCreateView has already started the search.
	 */
	boolean firstResume = true;
	public boolean paused = false;

	/**
	 * Sets up the cached thumbnail loader, the action bar and the download
	 * status receiver
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ImageCache.CacheListener cacheListener = new ImageCache.CacheListener(
				this.requireActivity(), "thumbs");
		cacheListener.setMemCacheSizePercent(this.requireActivity(), .1f);
		thumbnailLoader = new DiskBitmapLoader(this.requireActivity(),
				50);
		thumbnailLoader.setLoadingImageResource(R.drawable.jpeg_ft);

		thumbnailLoader.initCache(this.requireActivity()
				.getSupportFragmentManager(), cacheListener);
		// The receiver object is kept in a field so onDestroy can unregister the same instance.
		this.downloadReceiver = new DownloadStatusReceiver();
		actionBar = ((AppCompatActivity) activity)
				.getSupportActionBar();
		// The receiver is registered on the application context here and unregistered in onDestroy. The
		// two calls must stay paired.
		Utility.registerReceiverCompat(this.activity.getApplicationContext(),
				downloadReceiver, new IntentFilter(
						"com.dordero.android.ibackup.Download.DownloadService"));
	}

	/**
	 * Releases the search database and the download status receiver
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		// Closes the database opened in onCreateView.
		searchDb.close();
		Utility.unregisterReceiverCompat(this.activity.getApplicationContext(),
				downloadReceiver);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// restartLoader calls this again each time, so the SQL is rebuilt for every load.
		searchQuery = buildSearchQuery();
		return cursorLoader = new SearchCursor(this.requireActivity().getApplicationContext(),
				searchDb, searchQuery, null, query);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {

		// Drops the adapter's cursor when the loader releases its data.
		adapter.changeCursor(null);
	}

	/*
	 * Reloads the results on every call except the first one
	 */
	@Override
	public void onResume() {
		super.onResume();

		// Later resumes, for example after returning from an opened folder, reload the results.
		if (!firstResume) {
			restartLoader();

		} else {
			firstResume = false;
		}

	}

	public String buildSearchQuery() {
		// Sorts by type and then by name without regard to case, so rows of the same type group
		// together alphabetically.
		String sortSearchColumn = "searchinfo.filetype ,searchinfo.filename COLLATE NOCASE ASC";
		String cols = "searchinfo._id,downloadinfo.downloadfilestatus,"
				+ "searchinfo.filename,searchinfo.contentlength,"
				+ "searchinfo.lastmodifieddate,searchinfo.filetype,"
				+ "searchinfo.hasthumbnail,searchinfo.version,"
				+ "searchinfo.referencefolder,searchinfo.devicetype,"
				+ "searchinfo.version,searchinfo.isdevice,"
				+ "searchinfo.isshortcut";

		// The LEFT JOIN keeps search rows with no matching download record, whose
		// downloadfilestatus is then null; rows match on both folder and file name.
		String selectSearchSql = "SELECT " + cols + " FROM "
				+ "searchinfo LEFT JOIN downloadinfo"
				+ " ON downloadinfo.referencefolder = "
				+ "searchinfo.referencefolder AND "
				+ "downloadinfo.filename = "
				+ "searchinfo.filename  "
				+ "ORDER BY  " + sortSearchColumn;

		return selectSearchSql;
	}

	void cacheSearchResults() {
		DbSearchInfo store = new DbSearchInfo(this.requireActivity().getApplicationContext());
		Cursor cursor = store.getThumbnails();

		// Each row with a thumbnail becomes a FileInfo keyed by MD5 of trimmed folder + name +
		// modified date, for example "/docs/", "a.jpg" and a date are hashed as "/docs" + "a.jpg"
		// + date.
		if (cursor != null && cursor.getCount() > 0) {
			// The holder is set to null first; each row then goes into whatever list the getter
			// returns.
			ArrayListContainer.setSearchFilesWithThumb(null);
			cursor.moveToFirst();
			do {
				String filename = cursor.getString(cursor
						.getColumnIndex("filename"));
				String lastmodifieddate = cursor.getString(cursor
						.getColumnIndex("lastmodifieddate"));
				String referencefolder = cursor.getString(cursor
						.getColumnIndex("referencefolder"));
				if (referencefolder.endsWith("/") && referencefolder.length() > 1) {
					referencefolder = referencefolder.substring(0, referencefolder.lastIndexOf("/"));
				}
				String key = MD5.md5(referencefolder
						+ filename + lastmodifieddate);
				FileInfo entry = new FileInfo(filename, referencefolder,
						key, "0");
				ArrayListContainer.getSearchFilesWithThumb().add(entry);

			} while (cursor.moveToNext());
		}
		try {
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Handles the receipt of a valid search action
	 */
	public void handleSearchIntent(Intent intent) {

		// Reads the hosting activity's own intent, and only a search action triggers a search.
		if (Intent.ACTION_SEARCH.equals(this.requireActivity().getIntent()
				.getAction())) {
			query = this.requireActivity().getIntent().getStringExtra(SearchManager.QUERY);
			startSearch();
		}
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		menuEnabled = true;
		this.requireActivity().invalidateOptionsMenu();
		// The message is read before the cursor is bound and counts as "" when null, so the string
		// checks below never see null.
		String resultMessage = cursorLoader.getResultMessage();
		adapter.changeCursor(cursor);
		adapter.notifyDataSetChanged();
		if (resultMessage == null)
			resultMessage = "";

		// A successful load with no rows shows the "no files" text; one with rows rebuilds the
		// thumbnail list and shows folder and file counts from the search store.
		if (resultMessage.equalsIgnoreCase("SUCCESS")
				&& cursor.getCount() <= 0) {
			loading = false;
			emptyView.setText(R.string.no_files);
			progressBar.setVisibility(View.GONE);
		} else if (resultMessage.equalsIgnoreCase("SUCCESS")
				&& cursor.getCount() > 0) {
			progressBar.setVisibility(View.INVISIBLE);
			emptyView.setText("");
			cacheSearchResults();
			countView.setVisibility(View.VISIBLE);
			DbSearchInfo store = new DbSearchInfo(this.requireActivity().getApplicationContext());
			countView.setText(store.getCount("0")
					+ " Folder(s) , " + store.getCount("1")
					+ " File(s)");
		}
		// The three credential failures, plus authentication failure and unconfigured account
		// below, clear app state and restart before a toast explains why.
		if (resultMessage.equalsIgnoreCase("invalid username or password")
				|| resultMessage.equalsIgnoreCase("INVALID PASSWORD")
				|| resultMessage
						.equalsIgnoreCase("you are trying to access a canceled account.")) {
			Utility.clearAllAndRestart(this.requireActivity()
					.getApplicationContext());
			Utility.showShortToast(
					this.requireActivity().getApplicationContext(),
					"Enter a valid username/email or password to access your account");
		} else if (resultMessage.indexOf("Your account is temporarily unavailable") != -1) {
			Utility.showShortToast(this.requireActivity().getApplicationContext(),
					this.requireActivity().getResources()
							.getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
		} else if (resultMessage.indexOf("INVALID SERVER ADDRESS") != -1) {
			// An invalid server address ends handling with no message.
			return;
		} else if (resultMessage
				.equalsIgnoreCase("AUTHENTICATION FAILED")) {
			Utility.clearAllAndRestart(this.requireActivity()
					.getApplicationContext());
			Utility.showShortToast(this.requireActivity().getApplicationContext(), this.requireActivity()
					.getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
		}else if (resultMessage
				.equalsIgnoreCase("ACCOUNT NOT YET CONFIGURED")) {
			Utility.clearAllAndRestart(this.requireActivity()
					.getApplicationContext());
			Utility.showShortToast(this.requireActivity().getApplicationContext(), this.requireActivity()
					.getResources().getString(R.string.account_not_yet_configured));
		}

	}

	void onDialogDismissed(int type) {
		// Dismissing a dialog of type 4 resets the shared thumbnail list.
		if (type == 4) {
			ArrayListContainer.setSearchFilesWithThumb(null);
		}
	}

	public void restartLoader() {

		// Loader id 0 is always used; restarting discards the previous loader and calls
		// onCreateLoader again.
		this.requireActivity().getSupportLoaderManager()
				.restartLoader(0, null, this);
		if (Utility.getNewRecords(this.requireActivity().getApplicationContext()).size() > 0) {
			bottomProgressBar.setVisibility(View.VISIBLE);
		} else {
			bottomProgressBar.setVisibility(View.GONE);
		}
	}

	public void refreshResults() {
		restartLoader();
		// Unlike startSearch, this keeps the table and the current cursor and only reloads.
		emptyView.setText("Loading...");
		loading = true;
		countView.setVisibility(View.GONE);
	}

	public void startSearch() {
		// The menu stays disabled until onLoadFinished enables it again.
		menuEnabled = false;
		this.requireActivity().invalidateOptionsMenu();
		// The table is cleared before the restart so the new loader does not read the previous
		// search.
		refreshSearchData();
		this.restartLoader();

		// Clears the visible list right away so older results are not shown while searching.
		adapter.changeCursor(null);
		adapter.notifyDataSetChanged();
		// The action bar is fetched again if onCreate could not get one.
		if(actionBar==null){
			actionBar = ((AppCompatActivity) activity)
					.getSupportActionBar();
		}
		if(this.actionBar!=null){
			this.actionBar.setTitle("Search results for \""
					+ query + "\"");
		}
		emptyView.setText("Searching...");
		loading = true;
		countView.setVisibility(View.GONE);

	}

	public void refreshParentActivity() {

		if (this.activity instanceof SearchListActivity) {
			((SearchListActivity) activity).refresh();
		}

	}

	void showConfirmDialog(final int op) {
		// Removes any fragment tagged with the operation number in the same transaction that shows
		// the new dialog.
		FragmentTransaction ft = this.getParentFragmentManager()
				.beginTransaction();
		Fragment prev = this.getParentFragmentManager().findFragmentByTag(
				String.valueOf(op));
		if (prev != null) {
			ft.remove(prev);
		}
		dialog = new ActionDialogFragment(this, op);
		dialog.show(ft, "dialog");
	}

	DialogFragment dialog = null;

	private void openSearchResult(String filename, String filepath, String remotefoldername) {

		boolean isPhoneFolder = false;
		boolean isMyPhoneFolder = false;
		try {
			// For these fixed names the phone-folder check uses the parent folder; for all other
			// names it uses the full path.
			if (filename.equals("Contacts") 
					|| filename.equals("Photos") 
					|| filename.equals("Videos") 
					|| filename.equals("Calendar") 
					|| filename.equals("Call Logs") 
					|| filename.equals("SMS")) {
				DbFileInfo store = new DbFileInfo(this.requireActivity().getApplicationContext());
				isPhoneFolder = store.isPhoneFolder(remotefoldername);
				if (isPhoneFolder) {
					isMyPhoneFolder = store.isMyPhoneFolder(remotefoldername);
				}
			} else {
				DbFileInfo store = new DbFileInfo(this.requireActivity().getApplicationContext());
				isPhoneFolder = store.isPhoneFolder(filepath);
				if (isPhoneFolder) {
					isMyPhoneFolder = store.isMyPhoneFolder(filepath);
				}
			}
		} catch (Exception e) {

		}
		// If a store lookup throws, both flags stay false and the item opens in FileListActivity.
		Intent dintent = null;
		Class classType = null;
		// Inside a phone folder, Contacts, Calendar, Call Logs and SMS get their own screens; any
		// other name, such as Photos, opens a file list with category "search".
		if (isPhoneFolder) {
			if (filename.equals("Contacts")) {
				classType = ContactActivity.class;
			} else if (filename.equals("Calendar")) {
				classType = CalendarActivity.class;
			} else if (filename.equals("Call Logs")) {
				classType = CallLogActivity.class;
			} else if (filename.equals("SMS")) {
				classType = MySMSActivity.class;
			}
			else {
				classType = FileListActivity.class;
				dintent = new Intent(this.requireActivity().getApplicationContext(), classType);
				dintent.putExtra("drivename", filename);
				dintent.putExtra("drivepath", filepath);

				dintent.putExtra("category", "search");
				this.startActivity(dintent);
				return;
			}

			dintent = new Intent(this.requireActivity(), classType);
			dintent.putExtra("drivename", filename);
			dintent.putExtra("drivepath", filepath);

			// Only the dedicated phone screens receive the two root-folder flags.
			dintent.putExtra("isrootphonefolder", isPhoneFolder);
			dintent.putExtra("isrootmyphonefolder", isMyPhoneFolder);

			// Only the contacts screen takes a display type
			if (filename.equals("Contacts")) {
				dintent.putExtra("displaytype", "contact");
			}
			this.startActivity(dintent);

		} else {
			classType = FileListActivity.class;
			dintent = new Intent(this.requireActivity().getApplicationContext(), classType);
			dintent.putExtra("drivename", filename);
			dintent.putExtra("drivepath", filepath);
			dintent.putExtra("category", "search");
			this.startActivity(dintent);
		}
	}

}
