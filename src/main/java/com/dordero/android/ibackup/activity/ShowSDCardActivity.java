/*
 * Lets the user browse folders on the device's primary external storage and, when present, a
 * secondary storage volume, and save one folder as the download location. onCreate reads the
 * launch extras, binds the views and calls loadRoot. loadRoot shows either the primary storage's
 * folders or two root entries, one per volume. Tapping a folder pushes its name on pathStack,
 * makes it currentDir and relists through refreshListing. The back key pops pathStack and walks up
 * again. Done writes currentDir's absolute path to shared preferences under "downloadpath", then
 * the activity returns result 1 and finishes.
 */
package com.dordero.android.ibackup.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import de.jockels.open.Environment2;
import de.jockels.open.NoSecondaryStorageException;
import app.backup.Utility;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

@SuppressLint({ "NewApi", "HandlerLeak" })
public class ShowSDCardActivity extends BaseActivity implements View.OnClickListener
{

	// Static, so it is shared by every instance; the back key sets it to true.
	static boolean initialLoad = true;
	public static ArrayList<String> storedPaths = new ArrayList<String>();
	public static HashMap<Integer, String> storedPathMap = new HashMap<Integer, String>();
	// Rows currently shown; SdCardAdapter reads this array on every call, so replacing it and
	// calling notifyDataSetChanged is enough to redraw.
	FileEntry[] entries;
	SdCardAdapter adapter;
	String[] fileNames;
	private ListView listView;
	private String selectedName;
	// Holder of the row most recently built by getView; updateStorageLabel writes its label
	// through this field.
	ItemViewHolder holder;
	private TextView headerText=null;
	public int depth=0;
	String storageLabel=null;
	// Lets updateStorageLabel's pre-KitKat branch run once; the back key sets it to true again.
	private boolean firstVisit = true;
	// Cleared once a root entry has been opened, so later taps on a name equal to rootName or
	// mountedName open a child of currentDir instead; the back key sets it to true again.
	private boolean allowNavigate = true;
	String mountedName="";
	ItemViewHolder currentHolder=null;
	String[] volumeNames=null;
	ProgressBar progressBar=null; 	
	boolean busy = false;
	boolean pendingRefresh = false;
	String internalLabel=null;
	long lastUpdated = 0L;
	boolean hasSubdirs = false;
	boolean canGoUp = false;
	boolean storageAvailable=true;
	boolean showRoot=true;
	boolean mounted=true;
	int lastIndex=0;
	boolean listingMode=true;
	int scrollPos=0;
	int pendingCount=0;
	// Name of the primary storage directory, set by showDriveRoots and matched against tapped
	// names.
	String rootName="";
	// Folder names pushed on each navigation and popped by the back key to rebuild the parent
	// path.
	ArrayList<String> pathStack= new ArrayList<String>();
	ArrayList<String> hiddenNames= new ArrayList<String>();
	ArrayList<FileEntry> folderItems = new ArrayList<FileEntry>();
	ArrayList<String> fileList=null;
	String externalPath="";
	private ProgressDialog progressDialog=null;
	String[] sdPaths=null;
	// The folder being listed, and the one saved when Done is pressed.
	File currentDir=new File(""+Environment.getExternalStorageDirectory());
	File previousDir=new File(""+Environment.getExternalStorageDirectory());
	File rootDir=new File(""+Environment.getExternalStorageDirectory());
	String selectedPath = null;
	private Button doneButton = null;
	private TextView emptyView = null;
	private String drivePath=null;
	private String driveName=null;
	String launchedFrom="";
	CheckBox selectAllBox=null;
	
	/*item click listener*/
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() 
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
		{
			// The tapped row is resolved to a File in one of three ways: a secondary volume root,
			// the primary storage root, or a child of currentDir.
			selectedName = entries[position].name;//getting filename

			File theFile = null;
					
			// check for mount/unmount only on Honeycomb and later
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB &&  allowNavigate && mountedName.equals(selectedName)   )
			{
				mounted=false;
				theFile = currentDir;
				String extPath;
				try 
				{
					extPath = Environment2.getSecondaryExternalStorageDirectory().getAbsolutePath();
				} catch (NoSecondaryStorageException e) 
				{
					e.printStackTrace();
					extPath = null;
				}
				if (!theFile.equals(extPath))
				{
					theFile = new File("" + extPath);
				}
				// For a secondary volume, mounted becomes true when its path is not a directory,
				// so the toast below fires; the other branches leave mounted false.
				mounted = !theFile.isDirectory();
				allowNavigate=false;
			}
			else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB &&  allowNavigate && rootName.equals(selectedName) )
			{
				allowNavigate=false;
				theFile = new File("" + Environment.getExternalStorageDirectory());
				mounted=false;
			}
			else
			{
				mounted=false;
				theFile=new File(currentDir+"/"+selectedName);
			}

			// Taps that resolve to something other than a directory change nothing.
			if (theFile.isDirectory())
			{
				previousDir=theFile;
				// Pushing the tapped name lets the back key strip exactly this segment off
				// currentDir later.
				pathStack.add(selectedName); // to keep track of previous path
				fileNames=null;
				currentDir = new File("" + theFile); //folder becomes current dir

				hasSubdirs=false;
				listingMode=false;
				canGoUp=false;
				hiddenNames.clear();

				try 
				{
					externalPath = Environment2.getSecondaryExternalStorageDirectory().getAbsolutePath();
				} 
				catch (NoSecondaryStorageException e) 
				{
					e.printStackTrace();
				}

				String intStPath = (Environment.getExternalStorageDirectory()).getAbsolutePath();

				
				// A folder whose parent has an empty name sits just below the filesystem root (for
				// example "/storage", whose parent "/" has an empty name), so it gets
				// storageLabel.
				if( currentDir.getParentFile().getName().equals("") )
				{	
					headerText.setText( storageLabel );
				}
				else if(theFile.getAbsolutePath().equalsIgnoreCase(externalPath))
				{				
					headerText.setText("External Storage");
				}
				else if(theFile.getAbsolutePath().equalsIgnoreCase(intStPath))
				{		
					headerText.setText("Internal Storage");
				}				
				else
				{
					headerText.setText(selectedName);
				}

				// refreshListing replaces entries; the explicit notify then redraws the existing
				// list.
				refreshListing();
				adapter.notifyDataSetChanged(); //update listview
			}
			if (mounted)
			{
				Toast.makeText(getApplicationContext(), "Mount the SDCard", Toast.LENGTH_LONG).show();	
				allowNavigate=true;
			}			
		}	
	};
	
	/*compact array entries*/
	private FileEntry[] compactEntries() 
	{
		// basis counts the null slots, so the result has one element per non-null entry, in the
		// same order; for example [A, null, B] becomes [A, B].
		int j=0,basis=0;

		for (int i = 0; i < entries.length; i++) 
		{
			if (entries[i] == null) 
			{
				basis++;
			}
		}
		
		FileEntry[] direntries = new FileEntry[entries.length - basis];
		for (int i = 0; i < entries.length; i++) 
		{
			if (entries[i] != null) 
			{
				direntries[j] = entries[i];
				j++;
			}
		}
		// When nothing survives, an array of fileNames.length slots is returned, which has length
		// 0 for an empty folder.
		if (direntries.length == 0)
		{
			direntries = new FileEntry[fileNames.length];
		}
		return direntries;
	}

	/*list view setup*/
	void setupListView() 
	{
		// A fresh adapter is built on each call, and the empty-folder label is shown only when
		// entries exists and has no rows.
		adapter = new SdCardAdapter(this);
		
		if ( entries != null && entries.length == 0 )
		{
			emptyView.setVisibility(View.VISIBLE);
		}
		else
		{
			emptyView.setVisibility(View.INVISIBLE);
		}	
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(itemClickListener);
	}

	/*returning parent dir*/
	public File getParentStorageDir() 
	{
		// For example, when the primary storage is "/storage/emulated/0" this returns
		// "/storage/emulated", the folder that holds the two root entries.
		return ((Environment.getExternalStorageDirectory()).getParentFile());
	}

	/*refresh listing*/
	void refreshListing() 
	{
		// Re-enables Done, which loadRoot disables while the two-volume root is shown.
		doneButton.setEnabled(true);
		if (currentDir.exists())
		{
			// Only folders whose names don't begin with "." are listed; files are never shown.
			FilenameFilter filter = new FilenameFilter() 
			{
				public boolean accept(File dir, String name) 
				{
					File f = new File(dir, name);
					if (f.isDirectory()) 
					{
						// is it a folder?
						return (!f.getName().startsWith("."));
					} 
					return false;
				}
			};
			fileNames = currentDir.list(filter);

			// File.list returns null when the folder can't be read; the view then falls back to
			// the storage parent, and existing entries are kept.
			if (fileNames == null) 
			{
				Toast.makeText(getApplicationContext(), "Mount the SDCard", Toast.LENGTH_LONG).show();
				headerText.setText("Storage");
				storageAvailable = false;
				currentDir = getParentStorageDir();
				if (entries == null) entries = new FileEntry[0];
			} 
			else 
			{
				// Case-insensitive sorting puts "apps" and "Apps" next to each other instead of
				// all capitals first.
				Arrays.sort(fileNames, String.CASE_INSENSITIVE_ORDER);
				entries = new FileEntry[fileNames.length];
				if (fileNames != null) 
				{
					for (int i = 0; i < fileNames.length; i++) 
					{
						entries[i] = new FileEntry(fileNames[i],R.drawable.folder_ft);
					}
				}
				entries = compactEntries();
			}
			// Without a secondary volume the adapter is rebuilt on each call; otherwise the
			// adapter made by showDriveRoots is only told to redraw.
			if (mountedName.equals ("") ) 
			{
				setupListView();
			}
			else
			{
				refreshAdapter();
			}
		}
	}

	/*refresh adapter*/
	void refreshAdapter()
	{
		adapter.notifyDataSetChanged();
	}
	
	/*dismiss existing dialogs*/ 
	public void dismissDialog()
	{
		try
		{
			// Looks up the fragment tagged "dialog"; any failure during lookup or dismissal is
			// silently ignored.
			androidx.fragment.app.DialogFragment fragmentPreview =  (androidx.fragment.app.DialogFragment)getSupportFragmentManager().findFragmentByTag("dialog");
			if (fragmentPreview != null)
			{
				fragmentPreview.dismiss();
			}
		}
		catch (Exception exp)
		{

		}
	}

	/*load root directory*/
	void loadRoot() 
	{
		// Done stays disabled until refreshListing runs, so the two-volume root can't be saved as
		// the download path.
		doneButton.setEnabled(false);
		rootDir = new File(""+Environment.getExternalStorageDirectory());
		try 
		{
			mountedName = Environment2.getSecondaryExternalStorageDirectory().getName();
		} 
		catch (NoSecondaryStorageException e)
		{
			e.printStackTrace();
		}

		// With no secondary volume, the primary storage is listed directly, labelled "Internal
		// Storage" after Froyo and "External Storage" on Froyo and earlier.
		if ( mountedName.equals("") )
		{
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO)  // after Froyo
			{
				internalLabel = "Internal Storage"; 	
			}
			else
			{
				internalLabel = "External Storage";
			}
			headerText.setText(internalLabel);
			refreshListing();
		}
		else //For Storage
		{
			storageLabel = "Storage";
			headerText.setText("Storage");
			showDriveRoots();
		}
	}

	/*showing two rootdirectories*/
	void showDriveRoots() 
	{
		// Builds exactly two rows: the primary storage folder's name followed by the secondary
		// volume's name.
		rootName = rootDir.getName();
		String[] rootNames = new String[2];
		rootNames[0] = rootName;
		rootNames[1] = mountedName;
		entries = new FileEntry[2];

		for (int i = 0; i < 2; i++)
		{
			entries[i] = new FileEntry(rootNames[i], R.drawable.folder_ft);
		}

		// currentDir is moved to the storage parent so a later child lookup resolves against it.
		currentDir = getParentStorageDir();
		setupListView();
	}

	/*update storage label*/
	public void updateStorageLabel(String theName) 
	{

		// Acts only for an empty name during firstVisit, relabelling the current row as internal
		// or external storage by comparing its path with the primary path and externalPath.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && firstVisit  && "".equals(theName) )
		{	
			String intStPath = (Environment.getExternalStorageDirectory()).getAbsolutePath();		
			File theFile= new File(currentDir+"/"+theName);
			if (!(theFile.getAbsolutePath().equalsIgnoreCase(intStPath))) 
			{
				if (theFile.getAbsolutePath().equalsIgnoreCase(externalPath))
				{			
					holder.nameView.setText("External Storage");
				}
			}
			else
			{
				holder.nameView.setText("Internal Storage");
			}
		}
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && firstVisit  && "".equals(theName) )
		{
			// From Honeycomb up to KitKat, the first matching call also moves currentDir to the
			// secondary volume and clears firstVisit, so the branch runs once per visit.
			File theRemote=null;
			try 
			{
				externalPath = Environment2.getSecondaryExternalStorageDirectory().getAbsolutePath();
				theRemote = Environment2.getSecondaryExternalStorageDirectory().getAbsoluteFile();
			} 
			catch (NoSecondaryStorageException e) 
			{
				e.printStackTrace();
			}	
			firstVisit=false;
			currentDir=theRemote;	
			File theFile= new File(currentDir+"/"+theName);
			if (!(theFile.getAbsolutePath().equalsIgnoreCase(""))) 
			{
				if (theFile.getAbsolutePath().equalsIgnoreCase(externalPath))
				{			
					holder.nameView.setText("External Storage");
				}
			}
			else
			{
				holder.nameView.setText("Internal Storage");
			}

		}
		File theFile= new File(currentDir+"/"+theName);
	}

	/*adapter class*/
	public class SdCardAdapter extends BaseAdapter
	{
		private ShowSDCardActivity activity;

	
		public SdCardAdapter(ShowSDCardActivity act) 
		{		
			this.activity = act;	
		}

		public int getCount() 
		{		
			// Row count follows activity.entries at the time of the call.
			return activity.entries.length;
		}

		public Object getItem(int position) 
		{
			return null;
		}

		public long getItemId(int position) 
		{
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) 
		{
			// A new row view is inflated on every call; convertView is not reused.
			ItemViewHolder holder = new ItemViewHolder();
			LayoutInflater inflater = LayoutInflater.from(this.activity);
			convertView = inflater.inflate(R.layout.itemofsdcardlisting,null);		
			holder.iconView = (ImageView) convertView.findViewById(R.id.id_ImageView_sdcard);
			holder.nameView = (TextView) convertView.findViewById(R.id.filefoldername);
			convertView.setTag(holder);

			// Exposes this row's holder to updateStorageLabel, which may overwrite the filename
			// label set next.
			ShowSDCardActivity.this.holder =  (ItemViewHolder) convertView.getTag();
			String filename = activity.entries[position].toString(); //String given to icons
			int version = Build.VERSION.SDK_INT;	
			holder.nameView.setText(filename);
			updateStorageLabel(filename);		
			holder.iconView.setImageResource( activity.entries[position].getIconRes());	
			
			// SDK 16 is Jelly Bean; above it, the secondary volume's row refreshes externalPath.
			if (version > 16 && mountedName.equals(filename)) 
			{
				try 
				{
					externalPath = Environment2.getSecondaryExternalStorageDirectory().getAbsolutePath();
					String extPath=externalPath.toString();
				} 
				catch ( NoSecondaryStorageException e ) 
				{
					e.printStackTrace();
				}
			}
			else
			{	
				File theRemoteFile= new File(currentDir+"/"+filename);
				String selectedPath = theRemoteFile.getAbsolutePath();	
			}					
			
			return convertView;
		}	
	}
	
	/*item view holder*/
	static class ItemViewHolder
	{
		public TextView nameView;
		public ImageView iconView;
	}

	/*folder entry shown in the list*/
	class FileEntry
	{
		/**
		 * The displayed label, returned by toString and matched against rootName and mountedName
		 * on taps.
		 */
		public String name;
		public int iconRes;

		public FileEntry(String name, Integer iconRes)
		{
			this.name = name;
			this.iconRes = iconRes;
		}

		public Integer getIconRes()
		{
			return iconRes;
		}

		@Override
		public String toString()
		{
			return name;
		}
	}

	/*click listener for done*/ 
	public void onClick(View v) 
	{
		// Only the Done button saves; any click still ends the activity with result 1.
		if (v.getId() == R.id.id_done) 
		{
			SharedPreferences.Editor editor = getSharedPreferences(Utility.getPreferenceName(getApplicationContext()), Context.MODE_PRIVATE).edit();
			editor.putString("downloadpath", currentDir.getAbsolutePath());
			editor.apply();
		}
		setResult(1);
		finish();
	}

	@Override
	public void onCreate(Bundle savedState) 
	{
		super.onCreate(savedState, this.getClass().getName());

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sdcardlisting);

		Bundle extras = getIntent().getExtras();

		if (extras != null) 
		{
			drivePath=extras.getString("drivepath");
			driveName=extras.getString("drivename");
			launchedFrom = extras.getString("launchedFrom");
		}

		if( launchedFrom == null )
		{
			launchedFrom = "";
		}

		// A missing or empty drive path becomes "/", and the root path always forces the name
		// "Home".
		if( drivePath==null || drivePath.equalsIgnoreCase("") )
		{
			drivePath = "/";
		}	

		if( driveName==null || driveName.equalsIgnoreCase("") )
		{
			driveName = "Home";
		}

		if( drivePath.equalsIgnoreCase("/") )
		{
			driveName = "Home";
		}			
		headerText = (TextView) findViewById(R.id.header_text_other_files);
		emptyView = (TextView) findViewById(R.id.empty);
		doneButton = (Button) findViewById(R.id.id_done);			
		progressBar = (ProgressBar)findViewById(R.id.title_progress_bar);
		doneButton.setOnClickListener(this);
		emptyView.setVisibility(View.INVISIBLE);
		fileList=new ArrayList<String>();
		listView = (ListView) findViewById(R.id.listView1);
		listView.setOnItemClickListener(itemClickListener);
		// Builds the initial list, either the primary storage folders or the two volume roots.
		loadRoot();
	}


	@Override
	protected Dialog onCreateDialog(int id) 
	{

		switch (id) 
		{
		// Id 2 yields a "Loading..." dialog that back can cancel but an outside touch cannot.
		case 2:
			progressDialog = new ProgressDialog(ShowSDCardActivity.this);
			progressDialog.setCancelable(true);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setMessage("Loading...");
			return progressDialog;
		default:
			return super.onCreateDialog(id);
		}
	}

	/*back key handling*/
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		if (keyCode == KeyEvent.KEYCODE_BACK) 
		{
			// Going back resets the navigation flags so the root entries and the first-visit
			// labelling work again.
			firstVisit=true;
			allowNavigate=true;
			mounted=true;
			initialLoad=true;
			dismissDialog();
			String  theName = "";

			if (pathStack.isEmpty())
			{
				super.onKeyDown(keyCode,event);
			}	
			else
			{
				// Pops the last pushed name and trims it from the end of currentDir; when the path
				// doesn't end with that segment, currentDir stays unchanged.
				String pathPart= pathStack.get(pathStack.size() - 1);
				pathStack.remove(pathStack.size() - 1);				
				try
				{
					// Strips the last pushed segment from the path. Example:
					// "/storage/emulated/0/Music" with "Music" on the stack becomes
					// "/storage/emulated/0". Only a trailing match of the segment is removed.
					String curPath=currentDir.getAbsolutePath();
					String newPath=curPath.endsWith("/"+pathPart) ? curPath.substring(0, curPath.length() - pathPart.length() - 1) : curPath;
					currentDir=new File(newPath);
				}
				catch( Exception exp )
				{
					exp.printStackTrace();
				}	
			}

			// theName is the parent's name, so an empty value means currentDir sits just below the
			// filesystem root.
			if( !(currentDir.toString().equalsIgnoreCase("")) )
			{
				theName = currentDir.getParentFile().getName();
			}

			try 
			{
				externalPath = Environment2.getSecondaryExternalStorageDirectory().getAbsolutePath();
			} 
			catch (NoSecondaryStorageException e) 
			{
				e.printStackTrace();
			}
			String intStPath = (Environment.getExternalStorageDirectory()).getAbsolutePath();

			// The header follows the folder now shown: the secondary root is "External Storage",
			// the primary root is "Internal Storage", and anything else shows its own name unless
			// it is at or near the storage parent.
			if (currentDir.getAbsolutePath().equalsIgnoreCase(externalPath)) 
			{			
				headerText.setText("External Storage");
			}
			else if (!(currentDir.getAbsolutePath().equalsIgnoreCase(intStPath)))
			{		
				// Directly below the filesystem root, the two-volume root view is rebuilt instead.
				if (theName.equals("") )
				{
					loadRoot();
					headerText.setText(storageLabel);
					return true ;
				}										
				else if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)  && theName.equals("emulated"))
				{
					// A folder inside one named "emulated" is relisted but gets storageLabel as
					// its header.
					refreshListing();
					headerText.setText(storageLabel);
					return true ;
				}
				// A folder named "emulated" is treated as the storage parent, so the root view is
				// loaded again.
				String content = currentDir.getName(); 
				if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)  && content.equals("emulated"))
				{
					loadRoot();
					return true ;
				}
				headerText.setText(content);
			}
			else
			{
				// Matches loadRoot's labelling: "Internal Storage" after Froyo, otherwise
				// internalLabel.
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO)  
				{
					headerText.setText("Internal Storage");		
				}
				else
				{
					headerText.setText(internalLabel);	
				}
			}

			// Relists the folder reached by going back; the event is consumed so the activity
			// stays open.
			refreshListing();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}	

}
