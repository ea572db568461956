/*
 * Binds each row of a cursor of backed-up entries to a list item, choosing its icon, display name,
 * size, date and action buttons. newView inflates a fresh item, and bindView fills it each time a
 * row is shown, so bindView resets every view it touches before setting it from the row's type,
 * device type and download status and from the adapter's mode. The nested EditModeHashmap holds
 * the rows selected in edit mode, keyed by the same file path that bindView builds, and bindView
 * ticks a row's checkbox when that path is present. The three-argument constructor tries to fill
 * the shared DeviceList from saved preferences when it is empty, and bindView looks devices up in
 * that list.
 */
package com.dordero.android.ibackup.activity.util;

import app.backup.BackgroundTask;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dordero.android.ibackup.activity.DeviceList;
import com.dordero.android.ibackup.activity.FileListActivity;
import com.dordero.android.ibackup.activity.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class UploadFromGalleryAdapter extends CursorAdapter 
{
	/**
	 * Views of the row bound most recently; bindView reassigns all of them on each call, so
	 * between calls they point at whichever item was bound last.
	 */
	ImageView imgbt,fav1,restore,cancel,bottomStroke,vdoBut,semitransparentImageView;
	TextView filesizeView;
	TextView filnameView;
	TextView lmdView;
	ViewGroup topLayout;
	CheckBox checkbox;
	FileListActivity fileListActivity;
	LayoutInflater layoutInflater;
	public EditModeHashmap checkBoxMap;
	Context myCon;
	boolean isFromListing = false;
	/**
	 * Any value other than Constants.NON_EDIT_MODE takes the edit branch at the end of bindView,
	 * which shows checkboxes.
	 */
	private int mode = Constants.NON_EDIT_MODE;
	SharedPreferences settings;
	String strDeviceid = "";
	String strDeviceName = "";
	boolean isPhoneFolder = false;
	
	private ImageFetcher mImageFetcher=null;
	ProgressBar progressbar ;
	ImageView fb_Tick;
	String strVersion="";
	/**
	 * Read from preferences in the constructor and read again for each row that loads a thumbnail.
	 */
	public String strSyncEnabled="";
	
	/**
	 * Selection set for edit mode, keyed by a row's folder-plus-name path, which also counts how
	 * many selected entries were flagged as device folders.
	 */
	public class EditModeHashmap
	{
		/**
		 * Kept in step only by put, remove and clear; reads of checkBoxMap1 leave it alone.
		 */
		int deviceFolderCount = 0;
		public HashMap<String,HashMap<String,String>> checkBoxMap1 = new HashMap<String,HashMap<String,String>>();
		public boolean containsKey(String key)
		{
			if(checkBoxMap1.containsKey(key))
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		
		public HashMap<String,String> get(String key)
		{
			return checkBoxMap1.get(key);
		}
		
		public Set<String> keySet()
		{
			return checkBoxMap1.keySet();
		}

		public int size()
		{
			return checkBoxMap1.size();
		}

		public void clear()
		{
			checkBoxMap1.clear();
			deviceFolderCount = 0;
		}

		/**
		 * The count rises on every flagged put, so putting the same key twice with the flag set
		 * counts it twice while the map holds one entry.
		 */
		public void put(String key, HashMap<String, String> value, boolean isDeviceFolder)
		{
			checkBoxMap1.put(key, value);
			if(isDeviceFolder)
			{
				deviceFolderCount++;
			}
		}
		
		/**
		 * The count drops on every flagged remove, even when the key was absent, so callers must
		 * pass the same flag they used in put.
		 */
		public void remove(String key, boolean isDeviceFolder)
		{
			checkBoxMap1.remove(key);
			if(isDeviceFolder)
			{
				deviceFolderCount--;
			}
		}

		/**
		 * Callers get the answer without scanning the map, so it is only as accurate as the flags
		 * passed to put and remove.
		 */
		public boolean doesContainDeviceFolder()
		{
			return deviceFolderCount > 0;
		}
	}
	   
	/**
	 * Sets up only the cursor; the inflater, preferences, selection map and image fetcher, which
	 * newView and bindView use, are set only by the three-argument constructor.
	 */
	public UploadFromGalleryAdapter(Context context, Cursor c) 
	{
		super(context, c);
		
	}
	
	public UploadFromGalleryAdapter(Context context, Cursor c, ImageFetcher mImageFetcher) 
	{
		super(context, c);
		myCon = context;
		checkBoxMap = new EditModeHashmap();
		// These cached values (preferences, inflater, device id and model) are read by bindView
		// for every row.
		settings = context.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
		layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		strDeviceid = Utility.getDeviceID(context);
		strDeviceName = Build.MODEL;
		
		
		this.mImageFetcher=mImageFetcher;
		strSyncEnabled = settings.getString("syncEnabled", "");
		isFromListing = true;
		// The device list is shared and may already be filled elsewhere; it is rebuilt from
		// preferences only when it is null or empty.
		if(DeviceList.getDeviceList(myCon) == null || DeviceList.getDeviceList(myCon).size() <= 0)
		{
			setDeviceList();
		}
		
	}
	
	/**
	 * The cursor must hold every column read below; type "0" rows get folder or device icons and
	 * no size or date, and every other row gets a file icon or thumbnail, size, date and download
	 * controls.
	 */
	@Override
	public void bindView(View arg0, Context arg1, Cursor arg2) 
	{
			
			String strType=arg2.getString(arg2.getColumnIndex("filetype"));
			String strName=arg2.getString(arg2.getColumnIndex("filename"));
			String strSize=arg2.getString(arg2.getColumnIndex("contentlength"));
			String strLmd=arg2.getString(arg2.getColumnIndex("lastmodifieddate"));
			String hasthumbnail=arg2.getString(arg2.getColumnIndex("hasthumbnail"));
			String strReffolderName=arg2.getString(arg2.getColumnIndex("referencefolder"));
			String device_type=arg2.getString(arg2.getColumnIndex("devicetype"));
			strVersion=arg2.getString(arg2.getColumnIndex("version"));
			String isFolderDevice=arg2.getString(arg2.getColumnIndex("isdevice"));
			String fileStatus = arg2.getString(arg2.getColumnIndex("downloadfilestatus"));
			
			String url = "";
			
			// A null date becomes empty, so parsing fails with a caught ParseException and the row
			// shows an empty date.
			if(strLmd == null)
			{
				strLmd = "";
			}
			Locale locale = new Locale("en");
			SimpleDateFormat simpleDateFormatsrc = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", locale);
			// Rewrites the date from year-first 24-hour form to day-first 12-hour form with an
			// AM/PM marker; if parsing fails, the raw text is kept.
			if(!strType.equals("0"))
			{
				Date date = null;
				try 
				{
					date = simpleDateFormatsrc.parse(strLmd);
				} 
				catch (ParseException e) 
				{
					e.printStackTrace();
				}
				
				SimpleDateFormat simpleDateFormatdest = new SimpleDateFormat("dd/MM/yyyy hh:mm a", locale);
				if(date != null)
				{
					strLmd = simpleDateFormatdest.format(date);
				}
			}
			
			String filePath = "";
			// Joins folder and name with exactly one slash: "/a" with "b" and "/a/" with "b" both
			// give "/a/b".
			if(strReffolderName.endsWith("/"))
				filePath = strReffolderName+strName;
			else
				filePath = strReffolderName+"/"+strName;
			
			imgbt=(ImageView)arg0.findViewById(R.id.id_listimage);
			filnameView=(TextView)arg0.findViewById(R.id.listdata);
			filesizeView=(TextView)arg0.findViewById(R.id.size);
			lmdView=(TextView)arg0.findViewById(R.id.lmd);
			fav1=(ImageView)arg0.findViewById(R.id.id_fav);
			checkbox=(CheckBox)arg0.findViewById(R.id.id_checkBox);
			restore=(ImageView)arg0.findViewById(R.id.id_restore);
			cancel=(ImageView)arg0.findViewById(R.id.id_download_cancel);
			bottomStroke=(ImageView)arg0.findViewById(R.id.id_cel_strock);
			topLayout=(ViewGroup)arg0.findViewById(R.id.topLayout);
			vdoBut = (ImageView)arg0.findViewById(R.id.vdoIcon);
			
			progressbar=(ProgressBar)arg0.findViewById(R.id.progressBarFB);
			fb_Tick=(ImageView)arg0.findViewById(R.id.id_fb_done);
			semitransparentImageView=(ImageView)arg0.findViewById(R.id.id_semitransparentlayer);
			
			// Items are recycled, so each view state set for an earlier row is cleared here before
			// this row sets its own.
			fav1.setVisibility(View.GONE);
			semitransparentImageView.setVisibility(View.GONE);
			
			if(device_type == null)
				device_type = "";
			// A name that holds both this phone's device id and its model is shown as the
			// localized default phone name instead.
			if(strName.indexOf(strDeviceid) != -1)
			{
				if(strName.indexOf(strDeviceName) != -1)
				{
					strName = arg1.getResources().getString(R.string.DEFAULT_PHONE_NAME);
				}
			}
						
			arg0.setContentDescription(filePath);
			topLayout.setBackgroundResource(R.drawable.listitembackground);
			bottomStroke.setVisibility(View.GONE);
			// The cancel button carries the file path and restore carries the cursor position, so
			// their click handlers can tell which row was tapped.
			cancel.setTag(filePath);
			restore.setTag(arg2.getPosition());
			
			imgbt.setVisibility(View.VISIBLE);
			filesizeView.setVisibility(View.GONE);
			lmdView.setVisibility(View.GONE);
			progressbar.setVisibility(View.INVISIBLE);
			fb_Tick.setVisibility(View.GONE);
			
			if(strType.equalsIgnoreCase("0"))
			{
				// The top backup row gets its own background, and a bottom stroke only when at
				// least one row follows it.
				if(strName.equals("My Device Backup"))
				{
					imgbt.setImageResource(R.drawable.android_ft);
																			//Device State for Main Phone Backup Folder
					if(device_type != null && device_type.equals("folder"))
						imgbt.setImageResource(R.drawable.folder_ft);
										
					topLayout.setBackgroundResource(R.drawable.myphonebackup_bg);
					if(this.getCount()>1)
						bottomStroke.setVisibility(View.VISIBLE);
					
					semitransparentImageView.setVisibility(View.VISIBLE);
				}
				else
				{
					String identifier="";
					// For device rows the raw name is turned into an identifier and a readable
					// phone name, both looked up in the shared device list.
					if(isFolderDevice.equals("1"))
					{
						identifier = Utility.getDeviceidentifier(strName,DeviceList.getDeviceList(myCon));
						strName = Utility.getPhoneName(strName, DeviceList.getDeviceList(myCon));
					}
										
					if(device_type.equalsIgnoreCase("android"))
					{
						imgbt.setImageResource(R.drawable.android_ft);
						semitransparentImageView.setVisibility(View.VISIBLE);
					}
					else if(device_type.equalsIgnoreCase("iphone"))
					{
						imgbt.setImageResource(R.drawable.iphone_ft);
						semitransparentImageView.setVisibility(View.VISIBLE);
					}
					else if(device_type.equalsIgnoreCase("ipad"))
					{
						imgbt.setImageResource(R.drawable.ipad_ft);
					}
					else if(device_type.equalsIgnoreCase("ipod touch"))
					{
						imgbt.setImageResource(R.drawable.iphone_ft);
						semitransparentImageView.setVisibility(View.VISIBLE);
					}
					else if(device_type.equalsIgnoreCase("WindowsPhone"))
					{
						imgbt.setImageResource(R.drawable.windows_ft);
						semitransparentImageView.setVisibility(View.VISIBLE);
						
					}
					else if(device_type.equalsIgnoreCase("INSTAGRAM"))
					{
						semitransparentImageView.setVisibility(View.VISIBLE);
					}
					else if(device_type.equalsIgnoreCase("FACEBOOK") || device_type.contains("FACEBOOK"))
					{
						imgbt.setImageResource(R.drawable.facebook_icon);
						semitransparentImageView.setVisibility(View.VISIBLE);
						
						
						
						// The backup status saved for this device's identifier picks the
						// indicator: "started" shows the spinner and starts tracking, "completed"
						// shows the tick, and anything else hides both.
						if(Utility.getFacebookBackupStatusPref(myCon,identifier).equalsIgnoreCase("started"))
						{
							
							progressbar.setVisibility(View.VISIBLE);
														
							ArrayList<String> fb_idList = Utility.getFb_idList_withstatus(myCon, "started");
							TrackFacebookBackup trackFB = new TrackFacebookBackup(myCon, fb_idList);
							
							// A tracker is started only when the new instance does not report a
							// backup already in progress; on the older-SDK path any exception from
							// starting it is caught and printed.
							if(!trackFB.isFBbackupinProgress)
							{
								if(android.os.Build.VERSION.SDK_INT >= 14)
									trackFB.executeOnExecutor(BackgroundTask.executor);
								else
								{
									try
									{
										trackFB.executeOnExecutor(BackgroundTask.executor);
									}
									catch(Exception e)
									{
										e.printStackTrace();
									}
								}
							}
							
						}
						else if(Utility.getFacebookBackupStatusPref(myCon,identifier).equalsIgnoreCase("completed"))
						{
							progressbar.setVisibility(View.INVISIBLE);
							fb_Tick.setVisibility(View.VISIBLE);
						}
						else if(Utility.getFacebookBackupStatusPref(myCon,identifier).equalsIgnoreCase("incomplete"))
						{
							progressbar.setVisibility(View.INVISIBLE);
							fb_Tick.setVisibility(View.GONE);
						}
						else
						{
							progressbar.setVisibility(View.INVISIBLE);
							fb_Tick.setVisibility(View.GONE);
						}
						
					}
					else if(device_type.equalsIgnoreCase(""))
					{
						imgbt.setImageResource(R.drawable.folder_ft);
						semitransparentImageView.setVisibility(View.GONE);
					}
					else if(device_type.equalsIgnoreCase("folder"))
					{
						imgbt.setImageResource(R.drawable.folder_ft);
						semitransparentImageView.setVisibility(View.GONE);
					}
					else //other than mobile
					{
						imgbt.setImageResource(R.drawable.folder_ft);//Device State as folder
						semitransparentImageView.setVisibility(View.GONE);
					}
					
				    // Inside a phone's backup folder, known category names replace the generic
				    // folder icon; other names keep the icon chosen above.
				    isPhoneFolder = Utility.isPhoneFolder(strReffolderName + "/", DeviceList.getDeviceList(myCon));
				    if(isPhoneFolder)
					{
						if(strName.equals("Contacts"))
				    	{
							imgbt.setImageResource(R.drawable.contacticon_ft);
				    	}
				    	else if(strName.equals("Photos"))
				    	{
				    		imgbt.setImageResource(R.drawable.photosicon_ft);				    		
				    	}
				    	else if(strName.equals("Videos"))
				    	{
				    		imgbt.setImageResource(R.drawable.vedioicon_ft);
				    	}
				    	else if(strName.equals("Calendar"))
				    	{
				    		imgbt.setImageResource(R.drawable.calendaricon_ft);
				    	}
				    	else if(strName.equals("Call Logs"))
				    	{
				    		imgbt.setImageResource(R.drawable.calllogs_ft);
				    	}
				    	else if(strName.equals("SMS"))
				    	{
				    		imgbt.setImageResource(R.drawable.sms_ft);
				    	}
				    	else if(strName.equals("Apps"))
				    	{
				    		imgbt.setImageResource(R.drawable.app_ft);
				    	}
				    	else if(strName.equals("Other Files"))
				    	{
				    		imgbt.setImageResource(R.drawable.sd_ft);
				    	}
				    	else if(strName.equals("Music"))
				    	{
				    		imgbt.setImageResource(R.drawable.musicset_ft);
				    	}
					}
				}
			}
			else
			{
				semitransparentImageView.setVisibility(View.VISIBLE);
				// Takes the text after the last dot: "photo.jpg" gives "jpg", and a name with no
				// dot gives the whole name.
				String extension = strName.substring(strName.lastIndexOf(".")+1);
				int resid=Utility.getDrawableID(extension);
						imgbt.setImageResource(resid);
			}
			
			filnameView.setText(strName);
			
			
			// Shows the video overlay only for type "1" files that Utility marks as able to form a
			// video thumbnail.
			if(strType.equals("0"))
			{
				if(vdoBut.getVisibility()==View.VISIBLE)
					vdoBut.setVisibility(View.GONE);
				
			}
			else if(Utility.willThumbFormForVideo(strName) && strType.equals("1"))
			{
				vdoBut.setVisibility(View.VISIBLE);
			}
			else
			{
				vdoBut.setVisibility(View.GONE);
			}
			
			
			if(!strType.equals("0"))
			{
				filesizeView.setVisibility(View.VISIBLE);
				lmdView.setVisibility(View.VISIBLE);
				filesizeView.setText(Utility.getFileSizeForSettings(strSize));
				// Download status drives the row: none, "finished" or "not in queue" show the date
				// and restore; "new" shows cancel; "started" shows cancel and a red status label;
				// any other status shows restore and the date.
				if(fileStatus == null)
				{
					cancel.setVisibility(View.GONE);
					lmdView.setTextColor(Color.BLACK);
					lmdView.setText(strLmd);
				}
				else if(fileStatus.equals("finished")
					|| fileStatus.equals("not in queue"))
				{
					lmdView.setTextColor(Color.BLACK);
					lmdView.setText(strLmd);
					cancel.setVisibility(View.GONE);
					restore.setVisibility(View.VISIBLE);
				}
				else if(fileStatus.equals("new"))
				{
					cancel.setVisibility(View.VISIBLE);
					restore.setVisibility(View.GONE);
				}
				else if(fileStatus.equals("started"))
				{
					restore.setVisibility(View.GONE);
					cancel.setVisibility(View.VISIBLE);
					
					lmdView.setTextColor(Color.RED);
					String lmdstatusVisible = "";
						lmdstatusVisible+=arg1.getResources().getString(R.string.downloaded);
					lmdView.setText(lmdstatusVisible);
				}
				else
				{
					restore.setVisibility(View.VISIBLE);
					cancel.setVisibility(View.GONE);
					lmdView.setTextColor(Color.BLACK);
					lmdView.setText(strLmd);
				}
				
				String extension = strName.substring(strName.lastIndexOf(".")+1);
				// Rows flagged "y" load a server thumbnail through the image fetcher, which draws
				// into the icon view; other rows keep a static icon for their extension.
				if(hasthumbnail.equalsIgnoreCase("y"))
				{

					String serverName = settings.getString("servername", "");
					String userName = settings.getString("username", "");
					String password = settings.getString("password", "");
					String encryptPassword = settings.getString("encpassword", "");
					strSyncEnabled = settings.getString("syncEnabled", "");
					
					if(encryptPassword == null)
						encryptPassword = "";

					// A stored key is decrypted only when it is non-empty; an empty value is sent
					// as is.
					if(encryptPassword != null && !encryptPassword.equalsIgnoreCase(""))
					{
						encryptPassword = Utility.getDecryptedPvtKey(myCon.getApplicationContext(), encryptPassword);
					}

					// Replaces the version read from the cursor with the one Utility returns for
					// this name and folder.
					strVersion = Utility.getFileVersion(myCon, strName, strReffolderName);
					
					MD5.md5(strReffolderName+strName+strLmd);

					if(userName == null)
						userName = "";
					if(password == null)
						password = "";
					if(encryptPassword == null)
						encryptPassword = "";

					try
					{
						// Each query value is URL-encoded; if encoding throws, url stays empty and
						// that empty string is passed to the fetcher.
						url = "https://"+serverName+"/sc/evs/getThumbnail?uid="+URLEncoder.encode(userName,"UTF-8")+"&pwd="+URLEncoder.encode(password,"UTF-8")+"&p="+URLEncoder.encode(filePath,"UTF-8")+
								"&thumbnail_type=T"+"&version="+strVersion+ "&pvtkey="+ URLEncoder.encode(encryptPassword,"UTF-8");
					}
					catch (UnsupportedEncodingException e) 
					{
						e.printStackTrace();
					}
				
				
					imgbt.setScaleType(ImageView.ScaleType.CENTER_CROP);
		        	mImageFetcher.loadImage(url, imgbt);
				}
				else
				{
					imgbt.setImageResource(Utility.getDrawableID(extension));
				}
			}
				
			// Runs after the type-specific code for every row, so its checkbox, restore and cancel
			// settings override the ones made above.
			if(this.mode == Constants.NON_EDIT_MODE)
			{
				if(fileStatus == null
						|| fileStatus.equals("finished")
						|| fileStatus.equals("not in queue"))
				{
					checkbox.setVisibility(View.GONE);
					cancel.setVisibility(View.GONE);
					restore.setVisibility(View.VISIBLE);
					lmdView.setText(strLmd);
				}
				else if(fileStatus.equals("new")
					|| fileStatus.equals("started"))
				{
					checkbox.setVisibility(View.GONE);
					restore.setVisibility(View.GONE);
					cancel.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				// In edit mode idle rows swap restore for a checkbox; rows queued or downloading
				// keep cancel and hide the checkbox, whose checked state is still synced from the
				// selection map.
				if(fileStatus == null
						|| fileStatus.equals("finished")
						|| fileStatus.equals("not in queue"))
				{
					checkbox.setVisibility(View.VISIBLE);
					restore.setVisibility(View.GONE);
					cancel.setVisibility(View.GONE);
					if(checkBoxMap.containsKey(filePath))
					{
						checkbox.setChecked(true);
					}
					else
					{
						checkbox.setChecked(false);
					}
				}
				else if(fileStatus.equals("new")
					|| fileStatus.equals("started"))
				{
					checkbox.setVisibility(View.GONE);
					restore.setVisibility(View.GONE);
					cancel.setVisibility(View.VISIBLE);
					if(checkBoxMap.containsKey(filePath))
					{
						checkbox.setChecked(true);
					}
					else
					{
						checkbox.setChecked(false);
					}
				}
			}
	}

	@Override
	public View newView(Context arg0, Cursor arg1, ViewGroup arg2) 
	{
		// Passing no parent means the layout's root layout parameters are not applied; bindView
		// fills the item afterwards.
		return layoutInflater.inflate(R.layout.uploadfromgallerylistitem, null);
	}
	
	/**
	 * Rebuilds the shared device list from the JSON saved under "devicelist"; any parse or lookup
	 * failure, including a missing value, is swallowed and leaves the list unchanged.
	 */
	private void setDeviceList()
	{
		SharedPreferences settings = myCon.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
		String res = settings.getString("devicelist", "");
		
		try
		{
			JSONObject jsonObj = new JSONObject(res);
			ArrayList<Hashtable<String, String>> devicelist = new ArrayList<Hashtable<String, String>>();
			
			if(jsonObj.has("devices"))
			{
				JSONObject devices = jsonObj.getJSONObject("devices");
				JSONArray keys;
				
				keys = devices.names();
				// Each key under "devices" names one device object, which must have Name, Type,
				// ReferencingFolder and Identifier, or the JSON lookup throws and the list is not
				// set.
				for (int i = 0; i < keys.length(); ++i) 
				{
					Hashtable<String, String> device = new Hashtable<String, String>();
				    String key = keys.getString(i);
				    
				    JSONObject jsonObject = devices.getJSONObject(key);
				    
				    String name = jsonObject.getString("Name");
				    String type = jsonObject.getString("Type");
				    String refFolder = jsonObject.getString("ReferencingFolder");
				    String identifier = jsonObject.getString("Identifier");
				    String fbBackupTime="";
				    // Only this device type stores a backup time and status, each empty when
				    // absent from the JSON.
				    if(type.equalsIgnoreCase("FACEBOOK"))
				    {
				    	if(jsonObject.has("BackupTime"))
				    	{
				    		fbBackupTime = jsonObject.getString("BackupTime");
				    	}
				    }
				    String fbStatus="";
				    if(type.equalsIgnoreCase("FACEBOOK"))
				    {
				    	if(jsonObject.has("FBStatus"))
				    		fbStatus = jsonObject.getString("FBStatus");
				    }
				    
				    device.put("Name", name);
				    device.put("Type", type);
				    device.put("ReferencingFolder", refFolder);
				    device.put("Identifier", identifier);
				    if(type.equalsIgnoreCase("FACEBOOK"))
				    {
				    	device.put("BackupTime", fbBackupTime);
				    	device.put("FBStatus", fbStatus);
				    }
				    
				    devicelist.add(device);
				}
				// The list is set only when "devices" exists; otherwise the previous list stays.
				DeviceList.setDeviceList(devicelist);
			}
		}
		catch(Exception e)
		{}
	}
	
	/**
	 * Takes effect only when rows are bound again, since bindView reads the mode on each call.
	 */
	public void setMode(int mode)
	{
		this.mode = mode;
	}
	
	public int getMode()
	{
		return mode;
	}
	
	 private static class ViewHolder
	    {
		 	ImageView fav,imgbt,restore,cancel,bottomStroke,vdoBut;
			TextView filnameView,filesizeView,lmdView;
			ViewGroup topLayout;
			CheckBox checkbox;
			ProgressBar progressbar;
			ImageView fb_Tick;
		 
	    }

	
}
