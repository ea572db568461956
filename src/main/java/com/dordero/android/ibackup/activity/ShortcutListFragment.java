/*
 * Shows the items flagged as shortcuts in a local SQLite database as a list, with pull-to-refresh
 * and a multi-select action mode. onCreateView builds the views and the FileListAdapter4, opens
 * ShortcutDatabase and starts loader 0. onCreateLoader runs the SQL from buildQuery, and
 * onLoadFinished swaps in the cursor, updates the empty and progress views, reacts to the loader's
 * status text and rebuilds the shared thumbnail list. A tap opens a folder screen or hands a file
 * to the host through ShortcutCallbacks; in selection mode a tap instead toggles entries in two
 * parallel maps keyed by path, which downloadSelected later reads. A broadcast receiver registered
 * in onCreate and unregistered in onDestroy shows or hides the bottom progress bar from the count
 * of new records.
 */
package com.dordero.android.ibackup.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dordero.android.ibackup.activity.calllogs.CallLogActivity;
import com.dordero.android.ibackup.activity.phone.CalendarActivity;
import com.dordero.android.ibackup.activity.phone.ContactActivity;
import com.dordero.android.ibackup.activity.sms.MySMSActivity;

import com.dordero.android.ibackup.activity.util.ArrayListContainer;
import app.backup.AppPreferences;
import com.dordero.android.ibackup.activity.util.FileInfo;
import app.backup.DiskBitmapLoader;
import app.backup.FileListAdapter4;
import app.backup.Flags;
import com.dordero.android.ibackup.activity.util.MD5;
import app.backup.ImageCache;
import app.backup.Logger;
import app.backup.ShareResultListener;
import app.backup.UpdateStarTask;
import app.backup.Utility;
import app.cursor.ShortcutSearchLoader;
import com.dordero.android.ibackup.activity.database.DbFileInfo;
import app.dao.ShortcutDatabase;
import com.dordero.android.ibackup.activity.database.DbFavInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Set;

/**
 * Serves as its own loader callback, detail-refresh listener, swipe listener and adapter selection
 * listener, so all of these paths act on the same adapter, selectedItems and swipeRefresh fields.
 */
public class ShortcutListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, FileDetailFragment.RefreshListener, SwipeRefreshLayout.OnRefreshListener , FileListAdapter4.SelectionListener {

	private View rootView = null;
    public ListView shortcutList = null;
	/**
	 * loadingFlag is set true in startLoader and false only when onLoadFinished sees a SUCCESS
	 * status.
	 */
	boolean loadingFlag = false, reloadPending = false;
	private TextView emptyText = null;
    private ShortcutDatabase shortcutDatabase = null;
	/**
	 * Holds the SQL that buildQuery produced at the latest onCreateLoader call.
	 */
	private String query = "";
	public Boolean selectFlag = false;
	public Boolean deselectFlag= false;	
	private DiskBitmapLoader thumbLoader = null;
	/**
	 * Static, so the value is shared by every instance; onCreateView fills it from the activity
	 * intent and falls back to "/" when it is null or empty.
	 */
	public static String drivePath ="";
	/**
	 * Also static and shared; onCreateView falls back to "My Files" when the intent gives null or
	 * an empty string.
	 */
	public static String driveName ="";
    public DownloadProgressReceiver progressReceiver;
	/**
	 * Non-null only while selection mode runs: startSelection sets it, onDestroyActionMode nulls
	 * it, and the long-click listener uses it to avoid starting a second session.
	 */
	public ActionMode actionMode=null;
	private SharedPreferences preferences=null;
	private ProgressBar  progressBar  = null;
	public FileListAdapter4 adapter = null;	
	public ShortcutSearchLoader cursorLoader = null;
	private TextView logoText=null;
    /**
     * Fragment-side selection map from a row key (the joined path, with a "Sync" prefix for
     * sync-thumb rows added by the tap and select-all paths) to [referenceFolder, fileName, sync
     * flag]. It runs parallel to adapter.selectedItems, which maps the same key to "folder" or
     * "file". downloadSelected walks the adapter's keys and looks each one up here, so both maps
     * must hold the same keys. It is null until startSelection first runs.
     */
    private Hashtable<String, ArrayList<String>> selectedItems = null;
	/**
	 * Taken from the fragment arguments in onCreateView; downloadSelected only calls onAllSelected
	 * when this is true.
	 */
	private boolean dualPane = false;
	/**
	 * Set by reloadList. When false, onCreateLoader disables the swipe gesture for the duration of
	 * the load; a swipe-started reload passes true.
	 */
	boolean refreshing = false;
	public Boolean enabledFlag = false;
	public LinearLayout bottomProgressBar = null;
	/**
	 * Set in onAttach by casting the host activity. A host that does not implement
	 * ShortcutCallbacks fails there.
	 */
	ShortcutCallbacks callbacks;
	private ImageView cancelButton = null;
	/**
	 * Assigned in onAttach. onCreate and onDestroy both take the application context from it,
	 * which keeps the receiver registration and unregistration on the same context.
	 */
	Activity hostActivity = null;
	private DialogFragment actionDialog = null;
	/**
	 * Set when a folder whose sync marker maps to "1" is opened from the list, and cleared by
	 * handleBackKey.
	 */
	boolean syncPending = false;
	private SwipeRefreshLayout swipeRefresh;
	/**
	 * skipNextResume starts true, so only the first call to onResume skips the reload.
	 */
	boolean resumeFlag = false, firstLoad = true, skipNextResume = true;
	public boolean unusedFlag = false;

	
    /**
     * Contract the host activity must implement. openItem is called for file rows, onAllSelected
     * and openCategory are called after downloadSelected, depending on how many rows were
     * selected.
     */
    public interface ShortcutCallbacks {
        /**
         * At the single call site, position is the index of the row in the shared thumbnail list
         * (-1 when indexOf finds no equal entry) and the Type argument receives the row's
         * referenceFolder.
         */
        public void openItem(int position, String selectedText, String fileDirPath, String lastModified, String Type,String isSyncThumb);
        public void onAllSelected();
        public void openCategory(int id, String category);
    }
   
    /**
     * Picks the screen to open for a folder row. For the six names checked below, the phone-folder
     * test uses fileType, which the only caller fills with referenceFolder, and only that branch
     * can set isRootPhoneFolder. Any other name tests fileDirPath and can only set
     * isRootMyPhoneFolder, so it always reaches FileListActivity. Example: "Contacts" under a
     * folder that isPhoneFolder accepts opens ContactActivity. "Photos" or "Videos" under the same
     * folder still open FileListActivity, because no branch below matches them.
     */
    private void openDriveScreen(String selectedText,String fileDirPath,String fileType){

    	boolean isRootPhoneFolder = false;
    	boolean isRootMyPhoneFolder = false;
    	
    	if( selectedText.equals("Contacts")||selectedText.equals("Photos")|| 
    	selectedText.equals("Videos")|| selectedText.equals("Calendar")||
    	selectedText.equals("Call Logs")||selectedText.equals("SMS")){
    		
    		// If the database lookup throws, the error is only logged and both flags keep the
    		// value false, which routes to FileListActivity.
    		try {
    			DbFileInfo  fileInfoStore = new DbFileInfo(requireActivity().getApplicationContext());
    			
    			if (fileInfoStore.isPhoneFolder(fileType)){
                    isRootPhoneFolder =true;
                    isRootMyPhoneFolder = fileInfoStore.isMyPhoneFolder(fileType);
    			}

    		} catch (Exception e) {
    			Logger.log(this.getContext(), "goToFilesScreen"+e);
    		}
    			
    	}else {
    		try {

    			DbFileInfo  fileInfoStore = new DbFileInfo(requireActivity().getApplicationContext());
    			
    			if (fileInfoStore.isPhoneFolder(fileDirPath)){
                    isRootMyPhoneFolder = fileInfoStore.isMyPhoneFolder(fileDirPath);
    			}
    			
    		} catch (Exception e) {
    			Logger.log(this.getContext(), "goToFilesScreen"+e);
    		}
    	}

    	
    	// Each special screen gets the same four extras: drivename, drivepath and the two
    	// phone-folder flags. Only the contact screen also gets displaytype "contact".
    	if(isRootPhoneFolder && selectedText.equals("Contacts")){
    		Intent menuIntent = new Intent(requireActivity(), ContactActivity.class);
    		menuIntent.putExtra("drivename", selectedText);
    		menuIntent.putExtra("drivepath",fileDirPath);
    		menuIntent.putExtra("isrootphonefolder", isRootPhoneFolder);
    		menuIntent.putExtra("isrootmyphonefolder", isRootMyPhoneFolder);
    		menuIntent.putExtra("displaytype", "contact");
    		startActivity(menuIntent);    		
    	} else if(isRootPhoneFolder && selectedText.equals("Calendar")){
    		Intent menuIntent = new Intent(requireActivity(), CalendarActivity.class);
    		menuIntent.putExtra("drivename", selectedText);
    		menuIntent.putExtra("drivepath",fileDirPath);
    		menuIntent.putExtra("isrootphonefolder", isRootPhoneFolder);
    		menuIntent.putExtra("isrootmyphonefolder", isRootMyPhoneFolder);
    		startActivity(menuIntent);
    	}else if(isRootPhoneFolder && selectedText.equals("Call Logs")){
    		Intent menuIntent = new Intent(requireActivity(), CallLogActivity.class);
    		menuIntent.putExtra("drivename", selectedText);
    		menuIntent.putExtra("drivepath",fileDirPath);
    		menuIntent.putExtra("isrootphonefolder", isRootPhoneFolder);
    		menuIntent.putExtra("isrootmyphonefolder", isRootMyPhoneFolder);
    		startActivity(menuIntent);
    	}else if(isRootPhoneFolder && selectedText.equals("SMS")){
    		Intent menuIntent = new Intent(requireActivity(), MySMSActivity.class);
    		menuIntent.putExtra("drivename", selectedText);
    		menuIntent.putExtra("drivepath",fileDirPath);
    		menuIntent.putExtra("isrootphonefolder", isRootPhoneFolder);
    		menuIntent.putExtra("isrootmyphonefolder", isRootMyPhoneFolder);
    		startActivity(menuIntent);
    	}else{
    		   // Fallback for every other case. It passes category "shortcut" and leaves out the
    		   // phone-folder flags.
    		   Intent menuIntent = new Intent(requireActivity().getApplicationContext(), FileListActivity.class);
	    	   menuIntent.putExtra("drivename", selectedText);
	    	   menuIntent.putExtra("drivepath", fileDirPath);
	    	   menuIntent.putExtra("category", "shortcut");
	     	   startActivity(menuIntent);
    	}
    	    	
    }
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// The image cache is named "thumbs" and its memory part is sized with the fraction 0.1
		// through setMemCacheSizePercent. It is attached to thumbLoader below.
		ImageCache.CacheListener cacheParams = new ImageCache.CacheListener(requireActivity(), "thumbs");
		cacheParams.setMemCacheSizePercent(requireActivity(), 0.1f);
		// thumbLoader shows the jpeg_ft drawable as its loading image. onCreateView hands it to
		// the adapter.
		thumbLoader = new DiskBitmapLoader( requireActivity(), 50);
		thumbLoader.setLoadingImageResource(R.drawable.jpeg_ft);
		thumbLoader.initCache(requireActivity().getSupportFragmentManager(), cacheParams);
		// hostActivity is already set at this point because onAttach runs before onCreate.
		progressReceiver = new DownloadProgressReceiver();
	    // Registered on the application context; onDestroy must unregister on that same context, or the
	    // receiver stays registered.
	    Utility.registerReceiverCompat(hostActivity.getApplicationContext(),progressReceiver,
                new IntentFilter("com.dordero.android.ibackup.Download.DownloadService"));      	
    }   
  
    /**
     * Acts only on KEYCODE_BACK and consumes nothing, since it returns void. In selection mode it
     * finishes the action mode, which runs onDestroyActionMode to reset the adapter. Otherwise it
     * drops the shared thumbnail list, recounts folder records and clears syncPending.
     */
    void handleBackKey(int keyCode,KeyEvent event){
    	if (keyCode == KeyEvent.KEYCODE_BACK) {	
				if (adapter.getViewMode() == Flags.FLAG_ON){
					if (actionMode != null){
						actionMode.finish();
					}
				}else{
					
				  ArrayListContainer.setFavFilesWithThumb(null);
		  	      Utility.countFolderRecords(requireActivity().getApplicationContext());
				  if(syncPending) syncPending = false;
				}
		}
    }
    
    /**
     * restartLoader discards any loader with id 0 and calls onCreateLoader again, so the query is
     * rebuilt and the list reloads. The bottom bar is then shown when there is at least one new
     * record and hidden otherwise. Always returns true.
     */
    public Boolean refreshLoader() {
        Logger.log( this.getContext(), "Refresh shortcut loader called ");
    	requireActivity().getSupportLoaderManager().restartLoader(0, null, this);
        if(Utility.getNewRecords(requireActivity().getApplicationContext()).size()>0){
            bottomProgressBar.setVisibility(View.VISIBLE);
        }else{
            bottomProgressBar.setVisibility(View.GONE);
        }
    	return true;
    }

	public void startSelection(){
		// A new map is created on each call, so selections from an earlier session are dropped.
		// The adapter's map is cleared below, so both maps start out empty together.
		selectedItems = new Hashtable<String, ArrayList<String>>();
		
		// The view mode is switched before notifyDataSetChanged so that the redraw sees the
		// selection mode.
		adapter.setViewMode(Flags.FLAG_ON);
		adapter.selectedItems.clear();
		adapter.notifyDataSetChanged();
		
        actionMode = requireActivity().startActionMode(actionModeCallback);
	}
   

	/**
	 * Clears the adapter cursor first so the list shows the "Loading..." state, then stores
	 * refresh for onCreateLoader and restarts the loader through refreshLoader.
	 */
	public void reloadList(boolean refresh){ 		
		refreshing = refresh;
		adapter.changeCursor(null);
		logoText.setVisibility(View.GONE);
		emptyText.setText("Loading...");
		progressBar.setVisibility(View.VISIBLE);
		requireActivity().invalidateOptionsMenu();

        refreshLoader();
		
	}
	
	   /**
	    * Used for the first load. initLoader reuses an existing loader with id 0 instead of
	    * recreating it, unlike refreshLoader's restartLoader.
	    */
	   private void startLoader() {
		  loadingFlag = true;
		  emptyText.setText("Loading...");		  	       		  
		  progressBar.setVisibility(View.VISIBLE);
		  logoText.setVisibility(View.GONE);
		  requireActivity().invalidateOptionsMenu();
		  requireActivity().getSupportLoaderManager().initLoader(0, null, this);
	  }

	/**
	 * The bundle should not be null, because onCreateView reads isDualPane from getArguments()
	 * without a null check.
	 */
	public static ShortcutListFragment newInstance(Bundle bundle) {
		ShortcutListFragment fragment = new ShortcutListFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

    /**
     * Runs for broadcasts matching the filter set up in onCreate. It applies the same new-records
     * visibility rule for the bottom bar as refreshLoader and onCreateView.
     */
    public class DownloadProgressReceiver extends BroadcastReceiver {

        // Called when the BroadcastReceiver gets an Intent it's registered to receive
        @Override
        public void onReceive (Context context, Intent intent){
            if(Utility.getNewRecords(requireActivity().getApplicationContext()).size()>0){
                bottomProgressBar.setVisibility(View.VISIBLE);
            }else{
                bottomProgressBar.setVisibility(View.GONE);
            }
        }
    }
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		  try {
			  // hostActivity is assigned before the cast, so it is set even when the cast throws.
			  this.hostActivity = activity;  
	          this.callbacks = (ShortcutCallbacks) activity;	         
	      } catch (ClassCastException e) {
	          throw new ClassCastException(activity.toString()
	                  + " must implement OnItemSelectedListener");
	      }		
	}



	@Override
	public void refreshAdapter() {

		adapter.notifyDataSetChanged();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        preferences = AppPreferences.getPreferences();         
		
		rootView = inflater.inflate(R.layout.shortcutlist, container,false);

		// Drive path, name and dual-pane flag come first from the activity's intent extras.
		final Bundle extras = requireActivity().getIntent().getExtras();
		if (extras != null) {
	    	   drivePath = extras.getString("drivepath");
		       driveName =extras.getString("drivename");
		       dualPane = extras.getBoolean("isDualPane");			      		
		  }
		// The value from the fragment arguments overwrites the intent's isDualPane, so the
		// arguments win.
		dualPane = getArguments().getBoolean("isDualPane");
		if (drivePath == null || drivePath.equalsIgnoreCase("")) drivePath = "/";
		if (driveName == null || driveName.equalsIgnoreCase("")) driveName = "My Files";
		

			
		emptyText = (TextView) rootView.findViewById(R.id.empty);
		progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
	
		shortcutList = (ListView) rootView.findViewById(R.id.shortcutlist); 
        // Pull-to-refresh is allowed only when no refresh is running and the list sits exactly at
        // its top. Both callbacks below apply the same test. Example: first visible position 0
        // with child 0 at top 0 enables the gesture; after scrolling so that child 0's top is -1,
        // it is disabled. An empty list has no child 0 and counts as being at the top.
        shortcutList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if ((swipeRefresh != null)&&(view!=null)&&(shortcutList!=null)) {
                    boolean enable = false;
                    if (shortcutList != null && !swipeRefresh.isRefreshing()) {
                        // check if the first item of the list is visible
                        boolean topOfTheList = shortcutList.getFirstVisiblePosition() == 0;
                        if (topOfTheList) {
                            // check if the top of the first item is visible
                            boolean topOfFirstItem = (shortcutList.getChildAt(0) == null) || (shortcutList.getChildAt(0).getTop() == 0);
                            if (topOfFirstItem) {
                                enable = true;
                            }
                        }
                    }
                    // enable or disable the gesture
                    swipeRefresh.setEnabled(enable);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                if ((swipeRefresh != null)&&(view!=null)&&(shortcutList!=null)) {
                    boolean enable = false;
                    if (shortcutList != null && !swipeRefresh.isRefreshing()) {
                        // check if the first item of the list is visible
                        boolean topOfTheList = shortcutList.getFirstVisiblePosition() == 0;
                        if (topOfTheList) {
                            // check if the top of the first item is visible
                            boolean topOfFirstItem = (shortcutList.getChildAt(0) == null) || (shortcutList.getChildAt(0).getTop() == 0);
                            if (topOfFirstItem) {
                                enable = true;
                            }
                        }
                    }
                    // enable or disable the gesture
                    swipeRefresh.setEnabled(enable);
                }
            }
        });
        bottomProgressBar = (LinearLayout) rootView.findViewById(R.id.bottom_progress_bar);
        cancelButton = (ImageView) rootView.findViewById(R.id.id_download_cancel);

        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        // Swipes call this fragment's onRefresh.
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeColors(Color.parseColor("#f05d5a"),
                Color.parseColor("#ecb24e"),
                Color.parseColor("#0086cb"),
                Color.parseColor("#a685b4")
        );
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the action dialog with the type code 22.
                showActionDialog(22);
            }
        });

        logoText = (TextView)rootView.findViewById(R.id.shortcut_logo_textview);

        // Sets the initial bottom bar state before any broadcast arrives, using the new-records
        // count.
        if(Utility.getNewRecords(requireActivity().getApplicationContext()).size()>0){
            bottomProgressBar.setVisibility(View.VISIBLE);
        }else{
            bottomProgressBar.setVisibility(View.GONE);
        }		
	     
	    // The adapter starts with no cursor; onLoadFinished supplies one. Passing this registers
	    // the fragment as its SelectionListener.
	    adapter = new FileListAdapter4(requireActivity(), null, thumbLoader, this);
	    shortcutList.setAdapter(adapter);           
		
	    // Created once per instance; onDestroy closes it.
	    if(shortcutDatabase == null) { 
	    	shortcutDatabase = new ShortcutDatabase(requireActivity().getApplicationContext(), Utility.getVersionCode(requireActivity().getApplicationContext()));
        }
	    // Must come after the adapter and shortcutDatabase exist, because onCreateLoader passes
	    // the database to the loader and onLoadFinished writes into the adapter.
	    startLoader();

        shortcutList.setTextFilterEnabled(true);
        shortcutList.setItemsCanFocus(true);
        shortcutList.setOnItemClickListener(new AdapterView.OnItemClickListener() {            
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                // The adapter's item at a position is the cursor moved to that row, so the columns
                // below are read from the tapped row.
                final Cursor cursor = (Cursor)shortcutList.getItemAtPosition(position);

				if (cursor != null) {

                    final String type = cursor.getString(cursor.getColumnIndex("filetype"));
                    final String fileName = cursor.getString(cursor.getColumnIndex("filename"));
                    final String referenceFolder = cursor.getString(cursor.getColumnIndex("referencefolder"));
                    final String modDate = cursor.getString(cursor.getColumnIndex("lastmodifieddate"));
                    String isthumbNail = cursor.getString(cursor.getColumnIndex("hasthumbnail"));
					String fileVersion = cursor.getString(cursor.getColumnIndex("version"));
					String isSyncThumb  = cursor.getString(cursor.getColumnIndex("issyncthumb"));
					String pathName ="";
					
					// Joins folder and name with exactly one slash. Example: "/a/" + "b" and "/a"
					// + "b" both give "/a/b".
					if (referenceFolder.endsWith("/"))
                        pathName = referenceFolder+fileName;
                    else
                        pathName = referenceFolder+"/"+fileName;
                    
                    // An empty marker becomes "0" and the sync-thumb marker (compared ignoring
                    // case) becomes "1"; any other value is kept as it is. selectAll maps
                    // everything except the exact marker to "0".
                    if (isSyncThumb.equals("")) {
    					isSyncThumb = "0";
    				}else  if (isSyncThumb.equalsIgnoreCase("idrivesyncthumb")){
    					isSyncThumb = "1";
    				}										
					
					if (adapter.getViewMode()==Flags.FLAG_OFF){

						// Filetype "0" is treated as a folder here and in the selection maps.
						if (type.equals("0")){

							if (isSyncThumb.equals("1")) {
								syncPending = true;	
							}

							String fileDirPath ="";
							if (referenceFolder.endsWith("/"))
								fileDirPath = referenceFolder+fileName;
							else
								fileDirPath = referenceFolder+"/"+fileName;
							
							// referenceFolder is passed as openDriveScreen's fileType argument,
							// which its phone-folder check uses for the special names.
							openDriveScreen(fileName,fileDirPath,referenceFolder);							
							return;

						}else{
							
	                        // Files are opened through the host using their position in the shared
	                        // list built by loadCacheEntries. The key is the MD5 of folder + name
	                        // + modified date, the same formula used there, so indexOf can find an
	                        // equal FileInfo. If there is none, -1 is passed on.
	                        final ArrayList<FileInfo> cacheList = ArrayListContainer.getFavFilesWithThumb();
	                        final String uKey = MD5.md5(referenceFolder+fileName+modDate);
	                        final FileInfo ce	= new FileInfo(fileName,referenceFolder,uKey,isSyncThumb);
	                        int index = cacheList.indexOf(ce);
	                        callbacks.openItem(index,fileName,pathName,modDate,referenceFolder,isSyncThumb);
						}					
					} else {
						
						// Selection mode: the tap toggles the row. Sync-thumb rows get a "Sync"
						// key prefix, so "/a/b" becomes "Sync/a/b" and stays distinct from a
						// normal row with the same path. A key already present is unchecked and
						// removed from both maps; otherwise it is checked and added to both.
						// invalidate then reruns onPrepareActionMode to update the title count.
						ArrayList<String> favData = new ArrayList<String>();
						favData.add(referenceFolder);
						favData.add(fileName);
						favData.add(isSyncThumb);
						if (isSyncThumb.equals("1")) {
	   						pathName = "Sync".concat(pathName);
	   					}

						CheckBox star = (CheckBox) v.findViewById(R.id.id_checkBox);
						
						if (adapter.selectedItems.containsKey(pathName)) {
							star.setChecked(false);					
							adapter.selectedItems.remove(pathName);
							
							if (selectedItems.containsKey(pathName))
				            	selectedItems.remove(pathName);
							
						} else {
							star.setChecked(true);
							if (type.equals("0")) adapter.selectedItems.put(pathName, "folder");
		                    else{
		                    	adapter.selectedItems.put(pathName, "file");
		                    }
		                    if (!selectedItems.containsKey(pathName)){
		                    	selectedItems.put(pathName, favData);
		                    }
		                }						
						actionMode.invalidate();
					}
				}
			}
		});
		
		 // Starts selection mode and selects the pressed row. When a session is already active it
		 // returns false and leaves the event unconsumed.
		 shortcutList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> a, View v, int position, long id) {	 
						
					if (actionMode != null) return false;
					startSelection();

                    final Cursor cursor = (Cursor)shortcutList.getItemAtPosition(position);

                    if (cursor != null) {
                        final String type = cursor.getString(cursor.getColumnIndex("filetype"));
                        final String fileName = cursor.getString(cursor.getColumnIndex("filename"));
                        final String referenceFolder = cursor.getString(cursor.getColumnIndex("referencefolder"));
                        final String modDate = cursor.getString(cursor.getColumnIndex("lastmodifieddate"));
                        String isthumbNail = cursor.getString(cursor.getColumnIndex("hasthumbnail"));
                        String fileVersion = cursor.getString(cursor.getColumnIndex("version"));
                        String isSyncThumb  = cursor.getString(cursor.getColumnIndex("issyncthumb"));
                        // Unlike the tap path, the key built here carries no "Sync" prefix.
                        // downloadSelected accepts keys in both forms.
                        String pathName ="";

                        if (referenceFolder.endsWith("/"))
                            pathName = referenceFolder+fileName;
                        else
                            pathName = referenceFolder+"/"+fileName;

                        if (isSyncThumb.equals("")) {
                            isSyncThumb = "0";
                        }else  if (isSyncThumb.equalsIgnoreCase("idrivesyncthumb")){
                            isSyncThumb = "1";
                        }
                        final ArrayList<String> favData = new ArrayList<String>();
                        favData.add(referenceFolder);
                        favData.add(fileName);
                        favData.add(isSyncThumb);
                        final CheckBox star = (CheckBox) v.findViewById(R.id.id_checkBox);

                        star.setChecked(true);
                        if (type.equals("0")) adapter.selectedItems.put(pathName, "folder");
                        else{
                            adapter.selectedItems.put(pathName, "file");
                        }
                        if (!selectedItems.containsKey(pathName)){
                            selectedItems.put(pathName, favData);
                        }

                        actionMode.invalidate();
                    }
                 return true;
			}
		}); 
	
		return rootView;
	}

    /**
     * Drives the selection action bar. onPrepareActionMode runs after every invalidate, clears the
     * menu and inflates it again, then shows either Select all or Deselect all and sets the title
     * from the adapter's map. Example: with 3 of 5 rows selected the title reads "3 selected" and
     * Select all is visible; with 5 of 5, Deselect all is visible.
     */
    public ActionMode.Callback actionModeCallback = new ActionMode.Callback(){

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.setTitle("Select items");
            requireActivity().getMenuInflater().inflate(R.menu.shortcut_edit_actionmode, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

            menu.clear();

            mode.setTitle("Select Items");
            requireActivity().getMenuInflater().inflate(R.menu.shortcut_edit_actionmode, menu);
            if (adapter.selectedItems.size() == adapter.getCount()) {
                MenuItem selectAllItem = menu.findItem(R.id.id_select_all);
                MenuItem deselectAllItem = menu.findItem(R.id.id_deselect_all);
                selectAllItem.setVisible(false);
                deselectAllItem.setVisible(true);
            } else {
                MenuItem selectAllItem = menu.findItem(R.id.id_select_all);
                MenuItem deselectAllItem = menu.findItem(R.id.id_deselect_all);
                selectAllItem.setVisible(true);
                deselectAllItem.setVisible(false);
            }
            if (adapter.selectedItems.size() == 0) {
                mode.setTitle("Select Items");
            } else {
                mode.setTitle(adapter.selectedItems.size() + " selected");
            }
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.id_select_all:
                    selectAll();
                    return true;

                case R.id.id_deselect_all:
                    deselectAll();
                    return true;
                // With at least one selection, this runs downloadSelected and closes the action
                // mode. With none, it only shows a toast and stays in selection mode.
                case R.id.id_delete:
                    HashMap<String, String> selectedItems = adapter.selectedItems;
                    if (selectedItems != null && selectedItems.size() > 0) {
                        downloadSelected();
                        mode.finish();
                    } else {
                        Toast.makeText(requireActivity().getApplicationContext(), "Select items to remove", Toast.LENGTH_SHORT).show();
                    }
                    return true;
            }
            return false;
        }

        // Nulling actionMode lets a later long press start a new session. The selection maps are
        // not cleared here; startSelection resets them next time.
        @Override
        public void onDestroyActionMode(ActionMode mode) {

            rootView.setSelected(false);
            actionMode = null;
            adapter.setViewMode(Flags.FLAG_OFF);
            adapter.notifyDataSetChanged();
        }

        // Walks every cursor row and adds it to both maps with the same key and data layout as a
        // tap. It moves the adapter's shared cursor, so the adapter is redrawn at the end.
        public void selectAll() {
            Cursor cur = adapter.getCursor();
            if (cur != null && cur.getCount() > 0) {
                cur.moveToFirst();
                do {
                    final String fileName = cur.getString(cur.getColumnIndex("filename"));
                    final String referenceFolder = cur.getString(cur.getColumnIndex("referencefolder"));
                    final String type = cur.getString(cur.getColumnIndex("filetype"));
                    final String fileVersion = cur.getString(cur.getColumnIndex("version"));
                    final String fileDirPath = cur.getString(cur.getColumnIndex("referencefolder"));
                    String isSyncThumb = cur.getString(cur.getColumnIndex("issyncthumb"));
                    if (isSyncThumb.equals("idrivesyncthumb")) isSyncThumb = "1";
                    else isSyncThumb = "0";

                    String fileUrl = "";
                    if (referenceFolder.endsWith("/")) {
                        fileUrl = referenceFolder + fileName;
                    } else {
                        fileUrl = referenceFolder + "/" + fileName;
                    }

                    if (isSyncThumb.equals("1")) {
                        fileUrl = "Sync".concat(fileUrl);
                    }

                    CheckBox threeStateCB = ((CheckBox) shortcutList.findViewById(R.id.id_checkBox));
                    threeStateCB.setChecked(true);

                    ArrayList<String> data = new ArrayList<String>();
                    data.add(fileDirPath);
                    data.add(fileName);
                    data.add(isSyncThumb);

                    if (type.equals("0")) adapter.selectedItems.put(fileUrl, "folder");
                    else {
                        adapter.selectedItems.put(fileUrl, "file");
                        threeStateCB.setChecked(true);
                    }
                    if (!selectedItems.containsKey(fileUrl)) {
                        selectedItems.put(fileUrl, data);
                    }
                } while (cur.moveToNext());
            }
            actionMode.invalidate();
            adapter.notifyDataSetChanged();
        }

        // Both maps are cleared only when the selected count equals the row count. On the first
        // row that clears everything and the counts no longer match on later rows. When fewer than
        // all rows are selected, nothing is removed.
        public void deselectAll() {

            Cursor cur = adapter.getCursor();
            if (cur != null && cur.getCount() > 0) {
                cur.moveToFirst();
                do {
                    final String fileName = cur.getString(cur.getColumnIndex("filename"));
                    final String referenceFolder = cur.getString(cur.getColumnIndex("referencefolder"));

                    String fileUrl = "";
                    if (referenceFolder.endsWith("/")) {
                        fileUrl = referenceFolder + fileName;
                    } else {
                        fileUrl = referenceFolder + "/" + fileName;
                    }
                    ArrayList<String> data = new ArrayList<String>();

                    if (adapter.getCount() == adapter.selectedItems.size()) {

                        adapter.selectedItems.clear();
                        selectedItems.clear();
                        CheckBox threeStateCB = ((CheckBox) shortcutList.findViewById(R.id.id_checkBox));
                        threeStateCB.setChecked(false);

                        if ((selectedItems.containsKey(fileUrl))) {
                            selectedItems.remove(fileUrl);
                        }
                    }
                } while (cur.moveToNext());
            }
            actionMode.invalidate();
            adapter.notifyDataSetChanged();
        }

    };

    /**
     * Makes two passes over the adapter's selected keys. The first counts sync and non-sync
     * entries to size the arrays, and the second fills them, stripping a leading "Sync" from sync
     * keys. Example: keys "/a/x" (flag "0") and "Sync/s/y" (flag "1") give urlArray ["/a/x"] and
     * syncThumbUrlArray ["/s/y"]. Every key must also be present in selectedItems, because get
     * returns null for a missing key.
     */
    void downloadSelected(){

        Set<String> keys =  adapter.selectedItems.keySet();
        // The dialog shown here is closed by dismissDialog, either from onLoadFinished after a
        // successful update or from the listener's onFailure.
        showActionDialog(1);

        int syncThumbCount = 0;
        int nonSyncThumbCount = 0;
        for (String temp : keys) {
            ArrayList<String>	favSelectData = selectedItems.get(temp);
            if (favSelectData.get(2).toString().equals("1")) {
                syncThumbCount++;
            } else {
                nonSyncThumbCount++;
            }
        }
        String[] urlArray = new String[nonSyncThumbCount];
        String[] syncThumbUrlArray = new String[syncThumbCount];
        nonSyncThumbCount = 0;
        syncThumbCount = 0;
        String fileName="";
        for (final String fileUrl : keys) {

            final ArrayList<String> favSelectData	= selectedItems.get(fileUrl);
            fileName = favSelectData.get(1).toString();
            final String fileDir = favSelectData.get(0).toString();
            final String isSyncThumb =  favSelectData.get(2).toString();
    	  
    		if (isSyncThumb.equals("1")) {
    			
    			if (fileUrl.startsWith("Sync")){
    				syncThumbUrlArray[syncThumbCount]= fileUrl.substring(4);
    			}else{
    				syncThumbUrlArray[syncThumbCount]= fileUrl;
    			}
    			syncThumbCount++;
    									
    		} else { 			
    			urlArray[nonSyncThumbCount]= fileUrl;
    			nonSyncThumbCount++;
    		}
    		
    		// Each selected entry also has its folder path and shortcut flag updated locally, with
    		// "0" passed as the shortcut value.
    		Utility.updateFolderPath("1",fileName,fileDir,  requireActivity().getApplicationContext(),"0");
			Utility.setShortcutFlag("0",fileName,fileDir, requireActivity().getApplicationContext(),"0");	  	
        }

        // Parameter layout: [0] username, [1] password, [2] server name, [3] decrypted encrypted
        // password, [4] empty, [5] "0", [6] the file name from the last loop iteration. That last
        // entry depends on the key set's iteration order.
        String [] paramArray = new String[7];
		paramArray[0] = preferences.getString("username", "");
		paramArray[1] = preferences.getString("password", paramArray[1]);
		paramArray[2] = preferences.getString("servername", paramArray[2]);		
		String encPassword = preferences.getString("encpassword", "");
		if( encPassword == null) encPassword = "";		
		// Decryption runs only for a non-empty stored value, so a missing setting stays "".
		if (!encPassword.equalsIgnoreCase("")) encPassword = Utility.decryptPassword(requireActivity().getApplicationContext(), encPassword);
		paramArray[3] = encPassword;
		paramArray[4] = "";
		paramArray[5] = "0";
		paramArray[6] = fileName;
		
		// The update task starts only when there is at least one non-sync entry. Its thread-pool
		// executor lets it run alongside other AsyncTasks.
		if(nonSyncThumbCount > 0){
            UpdateStarTask updateTask = new UpdateStarTask(syncListener, requireActivity().getApplicationContext(),"0");
            updateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, paramArray, urlArray);
		}
		
        // When every row was selected in dual-pane layout the host gets onAllSelected; otherwise
        // it is asked to open the "shortcut" category with id 0.
        if(adapter.selectedItems.keySet().size() == adapter.getCount() && dualPane) {
            callbacks.onAllSelected();
        }else{
            callbacks.openCategory(0, "shortcut");
        }
    }

    /**
     * Results of the update task. Success reloads the list without the refresh flag, and the
     * dialog is then dismissed in onLoadFinished. Failure only dismisses the dialog.
     */
    ShareResultListener syncListener =  new ShareResultListener() {
        @Override
        public void onSuccess(String action, String[] response) {
            reloadList(false);
        }

        @Override
        public void onFailure(String action, String[] response) {
            dismissDialog();
        }
    };

    /**
     * Finds the dialog by the same "dialog" tag that showActionDialog uses. Any exception is
     * swallowed, including the IllegalStateException getParentFragmentManager throws when the
     * fragment is not attached.
     */
    public void dismissDialog() {
        try {
            final DialogFragment alertDialog = ((DialogFragment) getParentFragmentManager().findFragmentByTag("dialog"));
            if (alertDialog != null) {
                alertDialog.dismiss();
            }
        }catch (Exception e){}
    }
    /**
     * Acts only when the host is a ShortcutActivity; other hosts are left alone.
     */
    public void notifyHost(){
    	if (hostActivity instanceof ShortcutActivity){
    		((ShortcutActivity)hostActivity).refreshShortcuts();
    	}
    }

    /**
     * The earlier dialog is looked up by the same tag "dialog" that the new one is shown under.
     */
    void showActionDialog(int type) {
        // The old dialog is removed and the new one shown in a single transaction, so at most one
        // dialog holds the tag.
        FragmentTransaction ft = getParentFragmentManager().beginTransaction();
        Fragment prev = this.getParentFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        actionDialog = new ActionDialogFragment(this, type);
        actionDialog.show(ft, "dialog");
    }


    /**
     * Builds the query again for each new loader. A swipe-started reload keeps the gesture
     * enabled, any other load disables it, and the spinner shows in both cases until
     * onLoadFinished.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        query = buildQuery();
        cursorLoader = new ShortcutSearchLoader(requireActivity().getApplicationContext(), shortcutDatabase, query, null,"");
        if(!refreshing)
        swipeRefresh.setEnabled(false);
        swipeRefresh.setRefreshing(true);
        return cursorLoader;
    }
    
	@Override
	public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor data) {
        dismissDialog();
	    Logger.log(this.getContext(), "onLoadFinished ---------------->"+this.cursorLoader);

	    if( this.cursorLoader != null){
	    	// The loader's status text decides the outcome. For statuses other than SUCCESS the
	    	// progress bar keeps its current visibility.
	    	String status = this.cursorLoader.getStatus();
        Logger.log(this.getContext(), "onLoadFinished ---------------->"+status);
			adapter.changeCursor(data);
			
			// Empty SUCCESS shows the logo text. SUCCESS with rows hides it and rebuilds the
			// thumbnail list that onItemClick indexes into.
			if (status.equalsIgnoreCase("SUCCESS") && data.getCount()<=0){		
			    loadingFlag = false;
			    emptyText.setText("");
				progressBar.setVisibility(View.GONE);
				logoText.setVisibility(View.VISIBLE);				
			}else if(status.equalsIgnoreCase("SUCCESS") && data.getCount()>0){
			    loadingFlag = false;
                progressBar.setVisibility(View.GONE);
				emptyText.setText("");
				logoText.setVisibility(View.GONE);
                loadCacheEntries();
			}

			// These three statuses are compared ignoring case; each of them clears the stored
			// state and restarts the app with a toast. An "INVALID SERVER ADDRESS" substring
			// matches an empty branch and does nothing.
			if (status.equalsIgnoreCase("invalid username or password") || 
					status.equalsIgnoreCase("INVALID PASSWORD") ||
					status.equalsIgnoreCase("you are trying to access a canceled account.")) {
				Utility.clearAllAndRestart(requireActivity().getApplicationContext());
				Utility.showShortToast(requireActivity().getApplicationContext(), "Enter a valid username/email or password to access your account");
							
			}else if (!(status.indexOf("INVALID SERVER ADDRESS") == -1)){
				
			}else if (status.equalsIgnoreCase("AUTHENTICATION FAILED")){
				Utility.clearAllAndRestart(requireActivity().getApplicationContext());				
				Utility.showShortToast(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
			}else if (status.equalsIgnoreCase("ACCOUNT NOT YET CONFIGURED")){
				Utility.clearAllAndRestart(requireActivity().getApplicationContext());				
				Utility.showShortToast(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.account_not_yet_configured));
			}else if (!(status.indexOf("Your account is temporarily unavailable") == -1)){
				Utility.showShortToast(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
			}else if (status.equalsIgnoreCase(requireActivity().getResources().getString(R.string.client_certificate_exception))){
				Utility.showShortToast(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.client_certificate_exception));
			}
			
			requireActivity().invalidateOptionsMenu();
            // Stops the spinner and reapplies the same top-of-list test as the scroll listener,
            // because a load may finish while the list is scrolled.
            swipeRefresh.setRefreshing(false);
            boolean enable = false;
            // check if the first item of the list is visible
            boolean topOfTheList = shortcutList.getFirstVisiblePosition() == 0;
            if (topOfTheList) {
                // check if the top of the first item is visible
                boolean topOfFirstItem = (shortcutList.getChildAt(0) == null) || (shortcutList.getChildAt(0).getTop() == 0);
                if (topOfFirstItem) {
                    enable = true;
                }
            }
            // enable or disable the gesture
            swipeRefresh.setEnabled(enable);
            dismissDialog();

		}
	}

    /**
     * Drops the adapter's reference to the cursor so that it is not used after the loader releases
     * it.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

        adapter.changeCursor(null);
    }

    /**
     * Closes the database that onCreateView opened and unregisters the receiver on the same
     * application context that onCreate used. A SQLiteException on close is only printed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Clean up
        try {
            shortcutDatabase.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        Utility.unregisterReceiverCompat(hostActivity.getApplicationContext(), progressReceiver);
    }

    
    /**
     * The first resume is skipped because onCreateView has already started the load. Every later
     * resume restarts the loader to pick up changes made while the fragment was in the background.
     */
    @Override
    public void onResume(){    	
    	super.onResume();
        if(!skipNextResume) {
            refreshLoader();
        }else{
            skipNextResume = false;
        }
    }


	/**
	 * Selects favinfo rows whose isshortcut equals '1' (sqlEscapeString adds the quotes). The LEFT
	 * JOIN on folder and name keeps rows with no downloadinfo match, whose download status is then
	 * NULL. Rows are ordered by filetype, then by filename case-insensitively.
	 */
	public String buildQuery(){

        String shortcut = "favinfo.isshortcut="+DatabaseUtils.sqlEscapeString("1");
        return "SELECT favinfo._id,downloadinfo.downloadfilestatus,favinfo.filename,favinfo.contentlength,favinfo.lastmodifieddate,favinfo.filetype,favinfo.hasthumbnail,favinfo.version,favinfo.referencefolder,favinfo.devicetype,favinfo.version,favinfo.isdevice,favinfo.isshortcut,favinfo.issyncthumb FROM favinfo LEFT JOIN downloadinfo ON downloadinfo.referencefolder = favinfo.referencefolder AND downloadinfo.filename = favinfo.filename   WHERE  "
                +shortcut+"  ORDER BY  favinfo.filetype ,favinfo.filename COLLATE NOCASE ASC";

    }
    
    /**
     * Rebuilds the shared list of thumbnail entries: the list is reset, then one FileInfo is
     * appended per thumbnail row. The key is the MD5 of folder + name + modified date, the same
     * formula onItemClick uses with indexOf. The sync flag is "1" for the marker (ignoring case)
     * and "0" otherwise.
     */
    void loadCacheEntries(){
        DbFavInfo thumbDao = new DbFavInfo(requireActivity().getApplicationContext());
        Cursor thumbCur = thumbDao.getThumbnails();
        ArrayListContainer.setFavFilesWithThumb(null); 
	   if (thumbCur != null && thumbCur.getCount()>0){
			thumbCur.moveToFirst();

	       do { //get the data from the Cursor.  	    	  
		    	  final String fileName = thumbCur.getString(thumbCur.getColumnIndex("filename"));
		    	  final String lastModifiedDate = thumbCur.getString(thumbCur.getColumnIndex("lastmodifieddate"));
		    	  final String referenceFolder = thumbCur.getString(thumbCur.getColumnIndex("referencefolder"));
		    	  final String isSyncThumb = thumbCur.getString(thumbCur.getColumnIndex("issyncthumb"));
		    	  final String uKey = MD5.md5(referenceFolder+fileName+lastModifiedDate);
		    	  FileInfo e = null;	 
		    	  if (isSyncThumb.equalsIgnoreCase("idrivesyncthumb")){
		    		  e = new FileInfo(fileName,referenceFolder,uKey,"1");
		    	  }else{
		    		  e = new FileInfo(fileName,referenceFolder,uKey,"0");
		    	  }
		    	  ArrayListContainer.getFavFilesWithThumb().add(e);
		      } while (thumbCur.moveToNext());
	    }
		  // If getThumbnails returned null, the NullPointerException from close is caught here and
		  // printed.
		  try {
			  thumbCur.close();
		  }catch (Exception ex){
			  ex.printStackTrace();
		  }

    }

	/**
	 * Swipe gesture handler: recounts folder records, then reloads with refresh true, which keeps
	 * the gesture enabled while loading.
	 */
	@Override
	public void onRefresh() {
        Utility.countFolderRecords(hostActivity.getApplicationContext());
        reloadList(true);
	}

}
