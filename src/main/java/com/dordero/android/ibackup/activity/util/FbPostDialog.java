/*
 * Shows a Facebook share preview for one backed-up file or folder and starts the post when the
 * user presses Post. The long constructor chooses the account (sync or regular) from shared
 * preferences, works out the file's parent folder and prepares the thumbnail loader.
 * onCreateDialog builds the view from that state, either loading a server thumbnail or falling
 * back to a type icon. launchShareTask starts a MultipleFbShareTask with this dialog as its
 * FbShareTaskInterface, and onFbShareTaskCompleted turns the task's result text into toasts, a
 * data wipe or a Facebook logout.
 */
package com.dordero.android.ibackup.activity.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.dordero.android.ibackup.activity.R;

import app.backup.DiskBitmapLoader;
import app.backup.ImageCache;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

public class FbPostDialog extends DialogFragment implements
FbShareTaskInterface, DialogInterface.OnCancelListener, View.OnClickListener {


	private TextView nameTextview;
	private TextView captionTextview;
	private TextView descriptionTextview;
	private Context myCon;
	private String fileName ="";
	private String fileType ="";
	MultipleFbShareTask fbShareTask;
	private boolean fromReferFriends;
	private EditText messageBox;
	private ProgressDialog mSpinner;
	private String link;
	private String referenceFolder;
	private Button postButton;
	private Button cancelButton;

	private String strUsername = "";
	private String strPassword = "";
	private String strServerName = "";
	private String strURL;

	private DiskBitmapLoader mImageFetcher = null;
	private static final String IMAGE_CACHE_DIR = "thumbs";
	private ImageView fileIcon;
	private ImageView thumbView;
	public  String isSyncFile = "0";
	private SharedPreferences settings; 
	AlertDialog alertDialog;
	private FragmentActivity _fragAct;
	private GridView friendGrid;
	private HashMap<String,String> selectedFriends;

	/**
	 * Set by launchShareTask and read in onFbShareTaskCompleted; each Post press replaces it.
	 */
	private MultipleFbShareTask shareTask;


	public FbPostDialog(){
	}

	protected FbPostDialog(Context context, int theme){
	}

	public FbPostDialog(Context myCon, String url){
		this.myCon = myCon;
		this.link = url;
		setCancelable(true);
		// Uses the regular account keys and keeps the empty defaults when a key is missing.
		settings = myCon.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
		strUsername = settings.getString("username", strUsername);
		strPassword = settings.getString("password", strPassword);
		strServerName = settings.getString("servername", strServerName);
	}

	protected FbPostDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener){
	}

	public FbPostDialog(Context myCon,FragmentActivity context,String fileName, String fileType,
			String fbShareURL,String remotePath,HashMap<String,String> selectedFriends, String is_FromSync){
		setCancelable(true);
		this.fileName = fileName;
		// remotePath must contain fileName after at least one character. For example
		// "/Photos/a.jpg" with "a.jpg" gives index 8 and folder "/Photos". "/a.jpg" gives an empty
		// folder, which becomes "/".
		int dotPos = remotePath.lastIndexOf(fileName);
		String folder = remotePath.substring(0, dotPos -1);
		referenceFolder = (folder.equals(""))? "/" : folder;	
		this.fileType = fileType;
		this.myCon = myCon;
		this._fragAct = context;
		this.link = fbShareURL;
		this.selectedFriends = selectedFriends;
		isSyncFile = is_FromSync;
		settings = myCon.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
		// "1" selects the sync account's server and credentials; any other value selects the
		// regular account.
		if(is_FromSync.equalsIgnoreCase("1")){
			strServerName = settings.getString("idrive_sync_server_address", "");
			strUsername = settings.getString("idrivesync_username", "");
			strPassword = settings.getString("idrivesync_password", "");
			
		}else{
			strUsername = settings.getString("username", strUsername);
			strPassword = settings.getString("password", strPassword);
			strServerName = settings.getString("servername", strServerName);
		}
		
		// Thumbnail requests for the chosen account go to this endpoint; onCreateDialog appends
		// the query.
		strURL = "https://" + strServerName + "/sc/evs/getThumbnail";
		ImageCache.CacheListener cacheParams = new ImageCache.CacheListener(myCon, IMAGE_CACHE_DIR);

		cacheParams.setMemCacheSizePercent(myCon, 0.25f); // Set memory cache to 25% of app memory


		mImageFetcher = new DiskBitmapLoader(myCon, 50);
		mImageFetcher.setLoadingImageResource(R.drawable.jpeg_ft);
		mImageFetcher.initCache(context.getSupportFragmentManager(), cacheParams);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Re-created by the system (e.g. after a rotation), the dialog has lost its context, file,
		// link and account: it closes at once.
		if(savedInstanceState != null){
			setShowsDialog(false);
			dismissAllowingStateLoss();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The "Data" argument marks a refer-friends post, which changes the fallback icon and the
		// success toast.
		Bundle bundle = this.getArguments();
		if(bundle != null){
			fromReferFriends = bundle.getBoolean("Data");
		}
		View v;
		// Without a FragmentActivity, myCon must be an Activity because it is cast to inflate the
		// layout.
		if(_fragAct != null){
			alertDialog = new AlertDialog.Builder(_fragAct).create();
			v = _fragAct.getLayoutInflater().inflate(R.layout.fb_share_dialog, null);
			mSpinner = new ProgressDialog(_fragAct);
		}else{
			alertDialog = new AlertDialog.Builder(myCon).create();
			v = ((Activity)myCon).getLayoutInflater().inflate(R.layout.fb_share_dialog, null);
			mSpinner = new ProgressDialog(myCon);

		}
		mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
		nameTextview = (TextView) v.findViewById(R.id.nameTextview);
		captionTextview = (TextView) v.findViewById(R.id.captionTextview);
		descriptionTextview = (TextView) v.findViewById(R.id.descriptionTextview);
		thumbView = (ImageView) v.findViewById(R.id.id_webImageView);
		fileIcon = (ImageView) v.findViewById(R.id.id_listimage);
		cancelButton = (Button) v.findViewById(R.id.cancelButton);
		postButton = (Button) v.findViewById(R.id.postButton);
		messageBox =  (EditText) v.findViewById(R.id.messageBox);
		friendGrid =  (GridView) v.findViewById(R.id.friendGrid);
		// Only the spinner text differs here; the friend grid is hidden either way.
		if(selectedFriends == null){
			mSpinner.setMessage("Posting on your wall...");
			friendGrid.setVisibility(View.GONE);
		}else{
			mSpinner.setMessage("Posting on friends' wall...");
			friendGrid.setVisibility(View.GONE);
		}

		cancelButton.setOnClickListener(this);
		postButton.setOnClickListener(this);
		
		nameTextview.setText(fileName + "-IBackup");
		captionTextview.setText("www.ibackup.com");
		descriptionTextview.setText(" via IBackup");
		// Looks up the file's metadata in three sources in turn, stopping at the first that
		// returns a map.
		HashMap<String,String> map = Utility.getFileDetails(fileName, referenceFolder, myCon, isSyncFile);

		if(map == null ){
			map =  Utility.getFileDetailsFromSearch(fileName, referenceFolder, myCon);
		}
		if(map == null ){
			map =  Utility.getFileDetailsFromShortcut(fileName, referenceFolder, myCon, isSyncFile);
		}
		String thumbDate = "";
		String thumbVersion = "";
		String hasThumb =  null;
		if(map != null){
			hasThumb = map.get("hasthumbnail");
			thumbDate = map.get("lastmodifieddate");
			thumbVersion = map.get("version");
			
		}
		// With no metadata, the thumbnail flag is guessed from whether the name looks like a photo
		// or video.
		if(hasThumb ==null){
			hasThumb = (Utility.willThumbFormForPhoto(fileName) || Utility.willThumbFormForVideo(fileName))?"y" : "n"; 
		}
		
		
	if(hasThumb.equalsIgnoreCase("y")){

			String enPath = null;
			try {
				// Adds a slash only when the folder lacks one. For example "/" plus "a.jpg" gives
				// "/a.jpg", and "/Photos" gives "/Photos/a.jpg".
				enPath = (referenceFolder.endsWith("/")) ? URLEncoder.encode(referenceFolder +fileName, "UTF-8") : URLEncoder.encode(referenceFolder +"/" +fileName, "UTF-8");
			} catch (UnsupportedEncodingException e) {

				e.printStackTrace();
			}
			String enEmail = URLEncoder.encode(strUsername);
			String enPwd = URLEncoder.encode(strPassword);

			// Carries the account credentials, the encoded path, thumbnail type "I" and the
			// version from the metadata. The version is empty when no metadata was found.
			String tUrl = new String(strURL + "?uid=" + enEmail + "&pwd=" + enPwd + "&p="+enPath +
					"&thumbnail_type=" + "I" + "&version=" + thumbVersion);
			thumbView.setScaleType(ScaleType.CENTER_CROP);
			Utility.loadImage( _fragAct, thumbView, tUrl);	
			fileIcon.setVisibility(View.GONE);					
		}else{
			if(fromReferFriends){
				thumbView.setVisibility(View.GONE);
				fileIcon.setImageResource(R.drawable.ibackup_app_icon);
			}else{
				thumbView.setVisibility(View.GONE);
				if(fileType.equalsIgnoreCase("folder")){
					fileIcon.setImageResource(R.drawable.folder);
				}else{
					// Takes the text after the last dot, so "a.jpg" gives "jpg". A name without a
					// dot gives the whole name, because index -1 plus 1 is 0.
					String fileExt = fileName.substring(fileName.lastIndexOf(".") + 1);
					fileIcon.setImageResource(Utility.getDrawableIDLargeIcon(fileExt));

				}
			}
		}
		alertDialog.setView(v,0,0,0,0);
		return alertDialog;
	}






	/**
	 * Closes the spinner and the dialog before reading the result, so every outcome is reported
	 * only by toast. Credential or cancelled-account messages wipe stored data through
	 * Utility.deleteAlldata, and "Not logged into facebook" logs out of Facebook. Matching is by
	 * exact text, except for the "invalid username or password" substring and the "#341" code. A
	 * null result, or any other exception, ends in the catch and shows nothing.
	 */
	@Override
	public void onFbShareTaskCompleted() {

		try{

			mSpinner.dismiss();
			dismiss();
			String result = shareTask.getResult();
			if( result.equalsIgnoreCase("SUCCESS")){
				if(fromReferFriends){
					Utility.showToast(myCon, "Link has been posted on Facebook");
				}else if(fileType.equalsIgnoreCase("file")){
					Utility.showToast(myCon, "Posted on Wall");
				}else{
					Utility.showToast(myCon, "Posted on Wall");
				}

			} else if(result.toLowerCase().indexOf("invalid username or password") != -1||  result.equalsIgnoreCase("INVALID PASSWORD")){
				Utility.deleteAlldata(myCon);
				Toast.makeText(myCon, "Enter a valid username/email or password to access your account", Toast.LENGTH_SHORT).show();

			} else if( result.equalsIgnoreCase("you are trying to access a canceled account.")){
				Utility.deleteAlldata(myCon);
				Toast.makeText(myCon, "Enter a valid username/email or password to access your account", Toast.LENGTH_SHORT).show();
			}else if(result.equalsIgnoreCase("(#200) The user hasn't authorized the application to perform this action")){
				dismiss();
				Toast.makeText(myCon, "You must allow 'Post on your behalf' permission to post on Facebook", Toast.LENGTH_SHORT).show();

			}else if(result.indexOf("#341") != -1){
				dismiss();
				Toast.makeText(myCon, "Unable to share! One-Day limit reached. Try later", Toast.LENGTH_SHORT).show();
			}else if(result.equalsIgnoreCase("Not logged into facebook")){
				Utility.fbLogout(myCon);
				dismiss();
			}else{
				Toast.makeText(myCon, result, Toast.LENGTH_SHORT).show();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Cancels the task and detaches it with setActivity(null), but only when fbShareTask has
		// been set.
		if(fbShareTask != null){
			fbShareTask.cancel(true);
			fbShareTask.setActivity(null);
		}
	}

	@Override
	public void onClick(View arg0) {
		switch(arg0.getId())
		{
		case R.id.cancelButton: {
			dismiss();
			break;
		}
		case R.id.postButton: {
			launchShareTask();
			break;
		}
		}


	}


	/**
	 * Shows the spinner first; it is dismissed in onFbShareTaskCompleted. The four strings are
	 * passed in the order fileName, fileType, link, message, with FRIEND_WALL and the selected
	 * friends given to the task.
	 */
	void launchShareTask(){
		mSpinner.show();
		shareTask = new MultipleFbShareTask(myCon, this,
				MultipleFbShareTask.FRIEND_WALL, selectedFriends);
		// On API 14 and above the task runs on the thread pool, so it does not queue behind other
		// AsyncTasks on the default serial executor.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			shareTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{ fileName, fileType, link,
					messageBox.getEditableText().toString()} );
		}
		else {
			shareTask.execute(new String[]{ fileName, fileType, link,
					messageBox.getEditableText().toString()});
		}
	}

}
