package com.dordero.android.ibackup.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.ActionMode;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.dordero.android.ibackup.activity.interfaces.CommonShareInterface;
import com.dordero.android.ibackup.activity.interfaces.TargetFragmentInterface;
import com.dordero.android.ibackup.activity.twitter.TweetTask;
import com.dordero.android.ibackup.activity.twitter.TwitterAuthenticateTask;
import com.dordero.android.ibackup.activity.twitter.TwitterPostDialog;
import com.dordero.android.ibackup.activity.twitter.TwitterWebviewFragment;
import com.dordero.android.ibackup.activity.util.ArrayListContainer;
import com.dordero.android.ibackup.activity.util.ClipboardInterface;
import com.dordero.android.ibackup.activity.util.CopyInterface;
import com.dordero.android.ibackup.activity.util.DownloadProcessInterface;
import com.dordero.android.ibackup.activity.util.EmailInterface;
import com.dordero.android.ibackup.activity.util.ExportDialogFragment;
import com.dordero.android.ibackup.activity.util.FileListAdapter_new;
import com.dordero.android.ibackup.activity.util.GetTokenTask;
import com.dordero.android.ibackup.activity.util.HttpUtils;
import com.dordero.android.ibackup.activity.util.MD5;
import com.dordero.android.ibackup.activity.util.MoveInterface;
import com.dordero.android.ibackup.activity.util.MultipleDeleteInterFace;
import com.dordero.android.ibackup.activity.util.RenameInterface;
import com.dordero.android.ibackup.activity.util.RenameTask;
import com.dordero.android.ibackup.activity.util.ShareInfo;
import com.dordero.android.ibackup.activity.util.ShareSettingInterface;
import com.dordero.android.ibackup.activity.util.ShareTask;
import com.dordero.android.ibackup.activity.util.Utility;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class FileFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, 
        LoaderManager.LoaderCallbacks<Cursor>, MultipleDeleteInterFace, CopyInterface,
		RenameInterface, CommonShareInterface, ExportDialogFragment.ExportInterface, TwitterAuthenticateTask.TwitterAuthenticateTaskInterface,
		TweetTask.TweetTaskInterface, TwitterWebviewFragment.TwitterCallBackInterface, ShareSettingInterface, MoveInterface, DownloadProcessInterface,PagerFragment.UpdateListAdapterInterface, GetTokenTask.GetTokenTaskInterface	{
private ShareDialog shareDialog = null;
private String strComponentSelectedName = "";
public String strSelectedDrivePath = "";
    public TextView textMiddle;
	public TextView textNoFile;
	public ProgressBar titleProgressBar;
    private TextView countView;
	private RenameTask renameTask;
	public LinearLayout cancel_restore_bottom_layout;
	private int itemPostion;
	final HashMap<String, String> map;
	Activity act;
	OnItemSelectedListener mListener;

	Context context;
	boolean isLoading;
	public FileListAdapter_new fileListAdapterNew;
	Intent imageReturnedIntent;
    ShareTask shareTask;
    private String toTweet;
    TwitterAuthenticateTask task;
    private TweetTask tweetTask;
	ShareType shareType;
	
	  //this thread function is used to call server on different thread	
	private void getServerThreadCall() {
		Runnable runnable = new Runnable() {
		    public void run() {
		    	SharedPreferences sharedPreferences = getActivity().getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
		    	HttpUtils.getServerAddress(sharedPreferences.getString("username", ""),sharedPreferences.getString("password", ""), context);
		    }
		};
		new Thread(runnable).start();
	}
	
	public int isphonedeviceitemPresent(){
		int boolval = 0;
		boolval = fileListAdapterNew.checkBoxMap.doesContainDeviceFolder() ? 1 : 0;
		return boolval;
	}
		
	
	@Override
    public void onPause() {
    
        super.onPause();
        
    }
	
	 @Override
	 public void onSaveInstanceState(Bundle outState) {

	     super.onSaveInstanceState(outState);

	 }

    

    //This function builds the server URL of the thumbnail of a file
    	public String getURLforI_Thmb(String fname,String strFolderPath,String filesizes) {
    		String me = "";
    		SharedPreferences sharedPreferences = getActivity().getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE); 
			String strpublickey		= sharedPreferences.getString("encpassword", "");
			String sname 		    = sharedPreferences.getString("servername", "");
			String uname		    = sharedPreferences.getString("username", "");
			String pwd			    = sharedPreferences.getString("password", "");	
			strpublickey 	= strpublickey==null?"":strpublickey;
			if(strpublickey!=null && !strpublickey.equalsIgnoreCase(""))
				strpublickey = Utility.getDecryptedPvtKey(getActivity().getApplicationContext(), strpublickey);
			String version=Utility.getFileVersion(getActivity().getApplicationContext(), fname, strFolderPath);
			MD5.md5(strFolderPath+fname+filesizes);
			String strRemotePath_IN_UTF = strFolderPath.endsWith("/")?strFolderPath+fname:strFolderPath+"/"+fname;
			try {
					me="https://"+sname+"/sc/evs/getThumbnail?uid="+URLEncoder.encode(uname,"UTF-8")+"&pwd="+URLEncoder.encode(pwd,"UTF-8")+"&p="+URLEncoder.encode(strRemotePath_IN_UTF,"UTF-8")+"&thumbnail_type=I&version="+version+"&pvtkey="+URLEncoder.encode(strpublickey,"UTF-8");
			} catch (UnsupportedEncodingException e) {

				e.printStackTrace();
			}

    		return me;
    	}
    	
    	
    	
    	
    	private boolean loadingStarted;
    	
    	
    	

		public Boolean isLoading(){
			return loadingStarted;
		}
		
		//to refresh the data loaded on list
		public Boolean refreshLoader(String strFrom, int loader_selected) {
					//remove any ongoing dialog progress		 
					Fragment fragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.id_detailfragment);
					final PagerFragment pager=new PagerFragment();
					if(fragment != null && fragment.getClass() == pager.getClass()){
						FragmentTransaction fragmentTransaction 	= getActivity().getSupportFragmentManager().beginTransaction();
		    		   Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
		    		    if (prev!=null)//check the dilalog fragment prasent in the current context
		    		       fragmentTransaction.detach(prev);//dettach it and proceed
		    		    else//show the progress
		    		    	showDialog(1);
					}
					
					if(strFrom.equals("")){
							countView.setVisibility(View.GONE);
							getActivity().getSupportLoaderManager().restartLoader(loader_selected,null,this);
					}else {
						getActivity().getSupportLoaderManager().restartLoader(loader_selected,null,this);
					 }
					
					if(Utility.getAllFilesForDownload_count(act, "0")>0){
						cancel_restore_bottom_layout.setVisibility(View.VISIBLE);
					}else{
						cancel_restore_bottom_layout.setVisibility(View.GONE);
					}
						
						
					if(fileListAdapterNew.getItemCount() == 0)
					{
						textMiddle.setVisibility(View.VISIBLE);
						textMiddle.setText("Loading...");
						titleProgressBar.setVisibility(View.VISIBLE);
						textNoFile.setVisibility(View.INVISIBLE);
					}
				return true;
		}

		private void showPasswordDialogForShare(){
			FragmentTransaction fragmentTransaction 		= getActivity().getSupportFragmentManager().beginTransaction();
   		   	Fragment prev 		    						= getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
   		    if (prev!=null)//check the dilalog fragment prasent in the current context
   		       fragmentTransaction.detach(prev);//dettach it and proceed
			  DialogFragment newFragment 					= new MyDialogfileFragment(this,33);
		      newFragment.show(fragmentTransaction, "dialog");
		}

		public void showShareDialog(){
			FragmentTransaction fragmentTransaction 		= getActivity().getSupportFragmentManager().beginTransaction();
   		   	Fragment prev 		    						= getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
   		    if (prev!=null)//check the dilalog fragment prasent in the current context
   		       fragmentTransaction.detach(prev);//dettach it and proceed
			  DialogFragment newFragment 					= new MyDialogfileFragment(this,getActivity(),10);
		      newFragment.show(fragmentTransaction, "dialog");
		}

		@Override
		public void onTaskRenameCompleted() {
			removeDialog();
			String strResult = renameTask.getResult();
			if(strResult.equalsIgnoreCase("SUCCESS"))
			{
				Utility.changeFileFromCacheForRename(getActivity().getApplicationContext(), strSelectedDrivePath, renameTask.getOldName(), renameTask.getNewName());
				Utility.updateFileDataForRename(getActivity().getApplicationContext(), renameTask.getNewName(), renameTask.getOldName(), strSelectedDrivePath, renameTask.getNewPath());
				refreshLoader("", 0);
				if(Utility.isTabletDevice(getActivity()))
					mListener.updatePagerFragment(itemPostion, "gallery", renameTask.getNewName());
				else
					mListener.updatePagerFragment(itemPostion, "gallery");
				Toast.makeText(getActivity().getApplicationContext(), "File/Folder renamed", Toast.LENGTH_SHORT).show();
			}
			else if(strResult.equals(""))
			{
				Toast.makeText(getActivity().getApplicationContext(), "Unable to rename the file", Toast.LENGTH_SHORT).show();
			}
			else if(strResult.toLowerCase().indexOf("invalid username or password") != -1 || strResult.equalsIgnoreCase("INVALID PASSWORD"))
			{
				Utility.deleteAlldata(getActivity().getApplicationContext());
				Utility.showToast(getActivity().getApplicationContext(), "Enter a valid username/email or password to access your account");
			}
			else if(strResult.equalsIgnoreCase("you are trying to access a canceled account."))
			{
				Utility.deleteAlldata(getActivity().getApplicationContext());
				Utility.showToast(getActivity().getApplicationContext(), "Enter a valid username/email or password to access your account");
			}
			else if(strResult.indexOf("INVALID SERVER ADDRESS") != -1)
			{
				//Find new server ip on different thread
				getServerThreadCall();
			}
			else if(strResult.equalsIgnoreCase("AUTHENTICATION FAILED"))
			{
				Utility.deleteAlldata(getActivity().getApplicationContext());
				Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
			}
			else if(strResult.equalsIgnoreCase("ACCOUNT NOT YET CONFIGURED"))
			{
				Utility.deleteAlldata(getActivity().getApplicationContext());
				Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.account_not_yet_configured));
			}
			else
			{
				Toast.makeText(getActivity().getApplicationContext(), strResult, Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void showProgressForRenameTask() {
			showDialog(1);
		}

			void callAuthorizeOnParentActivity(){
				((TargetFragmentInterface)getActivity()).setFragmentToCall(this.getClass().getName());
			}

		public void onPrivateXMLTaskCompleted() {
			removeDialog();
		}

    	/*
    	 *  
    	 *  CommonShareInterface -- Interface Methods Implementation
    	 * */
		
		 /*
	 	 *  copy public shared link
	     */
		
		@Override
		public void copyPublicLink() {
			shareType = ShareType.COPY_PUBLIC_LINK;
			launchShareTask("","");
		}

		/*
		 *  E-MAIL files info
		 */
		@Override
		public void emailLink() {
			shareType = ShareType.NORMAL_SHARE;
			onShareSettingDilaogClosed("NO","");
		}
		
		/*
		 *  Post on FB Wall.   FROM COMMON CLASS
		 * */
		
		@Override
		public void postOnWall() {
			shareType = ShareType.POST_ON_WALL;
			launchShareTask("","");
		}

		/*
		 *  Post on FB Friend Wall.   FROM COMMON CLASS
		 * */
		
		@Override
		public void postOnFriendWall() {
			shareType = ShareType.POST_ON_FRIENDS_WALL;
			callAuthorizeOnParentActivity();
		}
		

		/*
		 *  Tweet the selected File     FROM COMMON CLASS
		 * */
		
		@Override
		public void twtMesg() {
				shareType = ShareType.TWEET;
				authenticateWithTwitter();
				
		}
		
		/*
		 *  Make PROPER SHARE LIST FOR ShareTask Call     FROM COMMON CLASS
		 * */
		
		void sendDataForShare(ActionMode mode){
			
			if (fileListAdapterNew.checkBoxMap.size() > 0) {				
                if (fileListAdapterNew.checkBoxMap.size() == 1) {
                  
                    ArrayListContainer.setFilesForShare(null);
                    Set<String> set = fileListAdapterNew.checkBoxMap.keySet();
                    Iterator<String> myIterator = (Iterator<String>) set.iterator();

                    while (myIterator.hasNext()) {                    
                        String key = myIterator.next();
                        HashMap<String, String> tempMap = fileListAdapterNew.checkBoxMap.get(key);
                       
                        ArrayListContainer.getFilesForShare().add(new ShareInfo(key, tempMap.get("filetype").toString(), tempMap.get("filename")
                                .toString(),tempMap.get("filethumb").toString(),tempMap.get("fileversion").toString(),"0"));
                    }
                   
                   showPasswordDialogForShare();
                    
                } else {
                	 shareType = ShareType.NORMAL_SHARE;
                    ArrayListContainer.setFilesForShare(null);
                    Set<String> set = fileListAdapterNew.checkBoxMap.keySet();
                    Iterator<String> myIterator = (Iterator<String>) set.iterator();
                    
                    int counter = 0;
                    
                    while (myIterator.hasNext()) {                    
                        String key = myIterator.next();
                        HashMap<String, String> tempMap = fileListAdapterNew.checkBoxMap.get(key);
                       
                         
                        ArrayListContainer.getFilesForShare().add(counter, new ShareInfo(key, tempMap.get("filetype").toString(), tempMap.get("filename")
                                .toString(),tempMap.get("filethumb").toString(),tempMap.get("fileversion").toString(),"0"));
                        counter++;
                       
                    }
               
                    showPasswordDialogForShare();
                    
                }
                
                mode.finish();
               
           }else
           {
          
           		 Utility.showToast(getActivity().getApplicationContext(), "Select items to share");
           
           } 
			
					
		}
		 /**************************************
		  * 
		  * posts a delayed message to the share handler
		  * 
		  ***************************************/
		Handler shareHandler;
		 public void shareCallBack(){
			 shareHandler.sendEmptyMessageDelayed(0,ShareTask.DELAY);
		 }
		/*************************************************************************
		 * 
		 * Share App launch and email
		 * 
		 * ***********************************************************************
		 * */
		 void showExportDialog(Bundle canViewBundle){
			FragmentTransaction fragmentTransaction 	= getFragmentManager().beginTransaction();
	   		Fragment prev 									= getFragmentManager().findFragmentByTag("dialog");
	   		if (prev!=null)//check the dilalog fragment prasent in the current context
	   		       fragmentTransaction.detach(prev);//dettach it and proceed
	    	DialogFragment newFragment 	= new ExportDialogFragment();
	    	  newFragment.setArguments(canViewBundle);
		      newFragment.setTargetFragment(this, 4000);
			  newFragment.show(fragmentTransaction, "dialog");
		}
		 
		public void removeExportDialog(){
            try{
                DialogFragment prev = (DialogFragment) getFragmentManager().findFragmentByTag("dialog");
                if (prev != null)
                	prev.dismiss();
                
            }catch(Exception e){
            	
            }
		}

		@Override
		public void doSomethingWithReceivedIntent(Intent data) {
				removeExportDialog();
				imageReturnedIntent = data;
				Bundle shareBundle = imageReturnedIntent.getExtras();
				strComponentSelectedName = shareBundle.getString("name");
				if(strComponentSelectedName.contains("facebook"))
					shareType = ShareType.POST_ON_WALL;
				launchShareTask(shareBundle.getString("sharecanview"), shareBundle.getString("sharepassword"));
				
		}
		/*********************************************************************************************
		 * 
		 * Share taskLuchner
		 * 
		 *********************************************************************************************
		 */
		private void launchShareTask(String sharecanview, String sharepassword)
		{
			showDialog(11);
			shareTask = new ShareTask(getActivity(),this);		
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				shareTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {sharecanview,sharepassword});
	        }else{
	        	shareTask.execute(new String[] {sharecanview,sharepassword});
	        }
		}
		@Override
		public void onShareTaskCompleted(String[] filesForShareMailOnly) {
			removeDialog();
			String strResult = shareTask.getResult();
			/******** After share Task Completion use the share link according to the share type *********/
		if(strResult.equalsIgnoreCase("SUCCESS"))
		{
			String strFileURL = shareTask.getShareLink();
			String filePath = shareTask.getPath();
			String filetype = shareTask.getFileType();
			String isSyncFile = shareTask.get_isSyncFile();
			
			if(shareType == ShareType.POST_ON_WALL)
			{	
				showFBPostDialog(filePath,filetype, filePath.substring(filePath.lastIndexOf("/")+1), strFileURL,isSyncFile);	
			}
			else if(shareType == ShareType.POST_ON_FRIENDS_WALL)
			{
				showFacebookFriendList(filePath,filetype, filePath.substring(filePath.lastIndexOf("/")+1), strFileURL,isSyncFile);
			}
			else if(shareType == ShareType.COPY_PUBLIC_LINK)
			{
				ClipboardInterface.copyLink(getActivity().getApplicationContext(), strFileURL);
			}
			else if(shareType == ShareType.NORMAL_SHARE)
			{
				EmailInterface.openMailIntentForShare(imageReturnedIntent.getComponent(),getActivity(),filesForShareMailOnly);	
			}

		}else
		{
			 if(strResult.toLowerCase().indexOf("invalid username or password") != -1 || strResult.equalsIgnoreCase("INVALID PASSWORD"))
		   	        	{
		   	        		Utility.deleteAlldata(getActivity());
		   	        		Utility.showToast(getActivity().getApplicationContext(), "Enter a valid username/email or password to access your account");
		   	        	}
		   	        	
		   	        	else if(strResult.indexOf("INVALID SERVER ADDRESS") != -1)
		   	        	{
		   				//Find new server ip on different thread	
		   	        		getServerThreadCall();
		   	        	}
		   	        	else if(strResult.equalsIgnoreCase("AUTHENTICATION FAILED"))
		   	        	{
		   	        		Utility.deleteAlldata(getActivity().getApplicationContext());
		   	        		Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
		   	        	} else if(strResult.equalsIgnoreCase("ACCOUNT NOT YET CONFIGURED"))
		   	        	{
		   	        	Utility.deleteAlldata(getActivity().getApplicationContext());
		   	        	Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.account_not_yet_configured));
		   	    	 
		   	       } else if(!strResult.equalsIgnoreCase(""))
		   	        	{
		   	        		Utility.showToast(getActivity().getApplicationContext(), strResult);
		   	        	}
		}
		}
		void showFBPostDialog(String filePath,String filetype, String fileName, final String strFileURL, String isSyncFile)
		{
			if( ShareDialog.canShow( ShareLinkContent.class ) ) 
			{
				   ShareLinkContent shareContent = new ShareLinkContent.Builder().setContentUrl( Uri.parse( strFileURL ) ).build();
		    	shareDialog.show(shareContent);
			}
		}
		
		void showTwitterPostDialog(String filePath)
		{
			FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
			Fragment prev 		     = 	getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
			if (prev!=null)//check the dilalog fragment prasent in the current context
			       fragmentTransaction.detach(prev);//dettach it and proceed
			DialogFragment newFragment 		= 	new TwitterPostDialog(getActivity(), filePath,this);
			newFragment.show(fragmentTransaction, "dialog");
		}
		
		void showFacebookFriendList(String filePath,String filetype, String fileName, String fileLink, String isSyncFile)
		{	Intent i = new Intent(getActivity(), FbFriendShareActivity.class);
			final Bundle extras = new Bundle();
			extras.putString("filepath", filePath);
			extras.putString("filetype", filetype);
			extras.putString("fileName", fileName);
			extras.putString("fileLink", fileLink);
			extras.putString("isSyncFile", isSyncFile);
			i.putExtras(extras);
		    startActivity(i);
		}
		
		void authenticateWithTwitter(){
			SharedPreferences sharedPreferences = getActivity().getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE); 
			if(sharedPreferences.contains("user_token")){
				launchShareTask("","");
			}else{
				((TargetFragmentInterface)getActivity()).setFragmentToCall(this.getClass().getName());
				showDialog(13);
				task = new TwitterAuthenticateTask(getActivity(),this);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {});
		        }else{
		        	task.execute(new String[] {});
		        }
			}
		}


		@Override
		public void openTwitterWebview(String url) {
			removeDialog();
			Bundle authenticationBundle = new Bundle();
			authenticationBundle.putString("url", url);
			showTwitterAuthenticatonDialog(authenticationBundle);

		}
		void showTwitterAuthenticatonDialog(Bundle authenticationBundle){
			FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
			Fragment prev 		    					= getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
			
			if (prev!=null)//check the dilalog fragment prasent in the current context
			       fragmentTransaction.detach(prev);//dettach it and proceed
			TwitterWebviewFragment newDialogFragment = new TwitterWebviewFragment(getActivity(),this);
			newDialogFragment.setArguments(authenticationBundle);
		    newDialogFragment.show(fragmentTransaction, "dialog");
		    
		   
		}
		
		@Override
		public void tweet(String msg) {
			toTweet = msg;
			toTweet = toTweet.replace(" \n", " ");
			if(toTweet.trim().length() > 0){
				removeDialog();
				showDialog(13);
				tweetTask = new TweetTask(getActivity(), this);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						tweetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {toTweet});
			        }else{
			        	tweetTask.execute(new String[] {toTweet});
			        }
			}
		}

		@Override
		public void onTweetTaskCompleted() {
			removeDialog();
			String result = tweetTask.getResult();
			 if (result != null) {
			if(result.equalsIgnoreCase("SUCCESS")){
					Utility.showToast(getActivity().getApplicationContext(), "File has been posted on Twitter");
				
			}else if(result.equalsIgnoreCase("Authenticate")){
					authenticateWithTwitter();
				
			}else if(result.equalsIgnoreCase("retweet")){
				Utility.showLongToast(getActivity().getApplicationContext(), "The tweet \""+toTweet+"\" is a duplicate and cannot be sent");
				
			}else{
				  if(Utility.isOnline(getActivity()))
					 Utility.showToast(getActivity().getApplicationContext(), result);
				  else
					  Utility.showToast(getActivity().getApplicationContext(), "No Internet Connection");
			}
			 }
			
		}


		@Override
		public void onTwitterAuthenticationFinished(Integer resultCode) {
			removeDialog();
			if(resultCode!=null) {
				if(resultCode == 10001)
					shareCallBack();

			}
		}

		
		@Override
		public void onShareSettingDilaogClosed(String canView,String password) {
				//Create a Bundle for the share app chooser
				Bundle canViewBundle = new Bundle();
				canViewBundle.putString("mimetype", "text/*");
				canViewBundle.putString("mail", "yes");
				canViewBundle.putString("share", "yes");
				canViewBundle.putString("sharecanview", canView);
				canViewBundle.putString("sharepassword", password);
				showExportDialog(canViewBundle);
		}

	}
