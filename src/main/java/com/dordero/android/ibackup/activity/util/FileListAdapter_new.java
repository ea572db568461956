/*
 * Binds the rows of a database cursor that describes backed-up files, folders and devices to
 * RecyclerView list items, picking for each row an icon or thumbnail, a star marker and widgets
 * for upload and restore status. The cursor lives in mCursor and is replaced through swapCursor or
 * changeCursor. Each bind moves the cursor to the row and reads its named columns. Taps on a
 * ViewHolder are routed by view id to handlers that re-read the cursor at the holder's current
 * position and forward to FileListActivity or FileFragment. In edit mode, checkbox state comes
 * from checkBoxMap, keyed by full path.
 */
package com.dordero.android.ibackup.activity.util;

import app.backup.BackgroundTask;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.dordero.android.ibackup.activity.DeviceList;
import com.dordero.android.ibackup.activity.FileFragment;
import com.dordero.android.ibackup.activity.FileListActivity;
import com.dordero.android.ibackup.activity.R;

import java.io.File;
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

public class FileListAdapter_new extends RecyclerView.Adapter<FileListAdapter_new.ViewHolder>
{
	/**
	 * Edit-mode selections keyed by the same full path that binding builds (referencefolder joined
	 * with filename), so a checkbox keeps its checked state when its holder is recycled; binding
	 * only reads this map.
	 */
	public EditModeHashmap checkBoxMap;

	Context mContext;

	/**
	 * Used in binding to recognise this phone's own backup row, which is then shown under the
	 * DEFAULT_PHONE_NAME string.
	 */
	String strDeviceid = "", strDeviceName = "";

	LayoutInflater layoutInflater = null;
	boolean isFromListing = false;

	SharedPreferences settings;
	/**
	 * Shared across binds: it is overwritten from the "version" column on every row and again by
	 * Utility.getFileVersion in the thumbnail branch, so it only holds the last bound row's value.
	 */
	String strVersion = "";

	/**
	 * Recomputed for each folder row that is not the default backup folder; it decides whether the
	 * fixed category icons (Contacts, Photos, and so on) replace the device-type icon.
	 */
	boolean isPhoneFolder = false;

	/**
	 * Binding compares this only against Constants.NON_EDIT_MODE; any other value takes the
	 * edit-mode branch with checkboxes.
	 */
	private int mode = Constants.NON_EDIT_MODE;

	private Cursor mCursor;
	private int mRowIdColumn;
	/**
	 * True only while a non-null cursor is held; when false, getItemCount reports 0 and
	 * onBindViewHolder throws.
	 */
	protected boolean mDataValid;
	private ImageFetcher mImageFetcher = null;
	private FileFragment fileFragment = null;

	public FileListAdapter_new(Context context, Cursor c, ImageFetcher imageFetcher, FileFragment fileFragmentFilder) {
		mContext = context;
		checkBoxMap = new EditModeHashmap();

		// The same preference file later supplies the server name, credentials and the
		// "devicelist" JSON read by setDeviceList.
		settings = context.getSharedPreferences("IBackupPrefFile", 0);
		layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		strDeviceid = Utility.getDeviceID(mContext);
		strDeviceName = Build.MODEL;

		this.mImageFetcher = imageFetcher;
		isFromListing = true;

		mCursor = c;
		boolean cursorPresent = mCursor != null;
		mDataValid = cursorPresent;
		fileFragment = fileFragmentFilder;
		// -1 stands for "no cursor"; swapCursor keeps the same convention when it is given null.
		mRowIdColumn = cursorPresent ? mCursor.getColumnIndex("_id") : -1;

		// DeviceList is shared state that folder binding passes to Utility.getDeviceidentifier,
		// getPhoneName and isPhoneFolder. It is filled from preferences only when it is absent or
		// empty, so if the stored JSON cannot be parsed the check simply repeats the next time an
		// adapter is created.
		if((DeviceList.getDeviceList(this.mContext) == null) || (DeviceList.getDeviceList(this.mContext).size()) <= 0) {
            setDeviceList();
        }
	}

	/**
	 * When this equals "copyOrMove" (case ignored), non-edit mode hides the restore button on
	 * finished rows; the empty default keeps the button visible.
	 */
	private String fromCopyOrMove = "";

	/**
	 * Leaves fromCopyOrMove as it was, so a marker set through the two-argument form stays in
	 * effect.
	 */
	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setMode(int mode, String fromCopyOrMove) {
		this.mode = mode;
		this.fromCopyOrMove = fromCopyOrMove;
	}

	public int getMode() {
		return mode;
	}

	@Override
	public void onViewRecycled(ViewHolder holder) {
		super.onViewRecycled(holder);
		// Cancels any pending Glide load aimed at this ImageView, so a late thumbnail cannot land
		// in a row that now shows a different item.
		Glide.clear(holder.imgbt);
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
		// With a null parent, the layout_* attributes on the item root are not applied by the
		// inflater.
		View v = layoutInflater.inflate(R.layout.listitem, null);
		ViewHolder vi = new ViewHolder(v);
		return vi;
	}

	@Override
	public void onBindViewHolder(ViewHolder viewHolder, int position) {
		if (!mDataValid) {
			throw new IllegalStateException("this should only be called " +
					"when the cursor is valid");
		}
		// A closed or out-of-range cursor leaves the holder showing whatever it displayed last,
		// instead of throwing.
		if (mCursor.isClosed()) {
			return;
		}
		if (!mCursor.moveToPosition(position)) {
			return;
		}
		onBindViewHolder(viewHolder, mCursor, position);
	}

	/**
	 * Reads every needed column at the cursor's current row. It then resets the reusable widgets,
	 * chooses an icon by folder or file and device type, and sets the upload, download and
	 * thumbnail widgets. The mode block runs last and overrides the button and checkbox visibility
	 * set earlier, so any change to earlier visibility logic must be checked against it.
	 */
	public void onBindViewHolder(final ViewHolder holder, Cursor c, int pos)
	{
		int filetype_position = c.getColumnIndex("filetype");
		final String str_filetype = c.getString(filetype_position);

		int filename_position = c.getColumnIndex("filename");
		String filename = c.getString(filename_position);

		int contentlength_position = c.getColumnIndex("contentlength");
		final String contentlength = c.getString(contentlength_position);

		int lmd_position = c.getColumnIndex("lastmodifieddate");
		String lmd = c.getString(lmd_position);

		int hasthu_position = c.getColumnIndex("hasthumbnail");
		final String hasthumbnail = c.getString(hasthu_position);

		int ref_position = c.getColumnIndex("referencefolder");
		final String referencefolder = c.getString(ref_position);

		int devicetype_position = c.getColumnIndex("devicetype");
		String devicetype = c.getString(devicetype_position);

		int version_position = c.getColumnIndex("version");
		strVersion = c.getString(version_position);

		int isDevice_position =  c.getColumnIndex("isdevice");
		final String isDevice = c.getString(isDevice_position);

		int downloadStatus_position =  c.getColumnIndex("downloadfilestatus");

		int uploadstatus_position =  c.getColumnIndex("uploadstatus");
		final String uploadstatus = c.getString(uploadstatus_position);

		int filesrcpath_pos =  c.getColumnIndex("filesrcpath");
		String filesrcpath = c.getString(filesrcpath_pos);

		// A null date becomes "" so the equals and parse calls below work on a value; folders skip
		// date handling entirely.
		if (lmd == null) { lmd = ""; }

		final Locale locale = new Locale("en");
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", locale);
        final SimpleDateFormat sdf2 = new SimpleDateFormat("dd/MM/yyyy hh:mm a", locale);
		Date date = null;
        String progress = null;

        // filetype "0" marks a folder; any other value is treated as a file. Only files have their
        // date reformatted.
        if(!str_filetype.equals("0")) {   // file
            // The stored date is either text in "yyyy/MM/dd HH:mm:ss" form or epoch milliseconds.
            // A digits-only value fails the pattern parse and is converted through Long.parseLong.
            // Both paths end in day/month/year order with a 12-hour clock and an AM/PM marker, in
            // the English locale.
            try {
                date = sdf.parse(lmd);
            } catch(ParseException pe) {
                if (!lmd.equals(""))
                    lmd = sdf2.format(new Date(Long.parseLong(lmd)));
            }

            // date stays null when parsing failed, so the result of the milliseconds path is not
            // overwritten here.
            if (date != null)
            	lmd = sdf2.format(date);
        }

		// Joins the folder and name without doubling the slash: "/A/" with "b.txt" and "/A" with
		// "b.txt" both give "/A/b.txt". This path is the key for restore status, checkBoxMap, the
		// cancel tag and the content description.
		String file_path = referencefolder.endsWith("/") ?
				referencefolder + filename : referencefolder + "/" + filename;
		String downloadstatus = Utility.getRestoreStatusForPath(mContext, file_path);

		String starredval = Utility.getStarredValFromFileTable(filename, referencefolder, mContext, "0");

		if (devicetype == null) {
			devicetype = "";
		}

		// All three tests must pass: the device id and the model name each appear in either the
		// name or the folder, and the type is android. Only then is the row relabelled; the
		// literal comparison with "My Device Backup" below then sees the new label.
		if((filename.contains(strDeviceid) || referencefolder.contains(strDeviceid))
				&& devicetype.equalsIgnoreCase("android")
				&& (filename.contains(strDeviceName) || referencefolder.contains(strDeviceName)))
		{    // check for the default name(My Device Backup) and android
			filename = mContext.getResources().getString(R.string.DEFAULT_PHONE_NAME);
		}

		// Holders are reused, so every widget the branches below may turn on is first put back to
		// its default. Without this, a recycled row would keep the star, the tick or the spinner
		// of its previous item.
		holder.mView.setContentDescription(file_path);
		holder.topLayout.setBackgroundResource(R.color.white);
		holder.bottomStroke.setVisibility(View.GONE);
		holder.cancel.setTag(file_path);
		holder.restore.setTag(pos);
		holder.fav.setVisibility(View.GONE);
		holder.imgbt.setVisibility(View.VISIBLE);
		holder.filesizeView.setVisibility(View.GONE);
		holder.lmdView.setVisibility(View.GONE);
		holder.progressbar.setVisibility(View.INVISIBLE);
		holder.fb_Tick.setVisibility(View.GONE);
		holder.divider.setVisibility(View.VISIBLE);

		if(str_filetype.equalsIgnoreCase("0"))  // check for file or folder, folder
		{
			if(filename.equals("My Device Backup"))
			{
				if(devicetype.equalsIgnoreCase("android")){
					holder.imgbt.setImageResource(R.drawable.android_ft);
					holder.topLayout.setBackgroundResource(R.color.mydevice_backup_bg);
					// The highlighted default row gets a bottom stroke instead of a divider only
					// when other rows follow it.
					if (getItemCount() > 1) {
						holder.bottomStroke.setVisibility(View.VISIBLE);
						holder.divider.setVisibility(View.GONE);
					}
				}
				else if(devicetype != null && devicetype.equals("folder"))
					holder.imgbt.setImageResource(R.drawable.folder_ft);
			}
			else
			{
				String fb_identifier = "";
				// For device rows, the name shown is replaced by the phone name held in
				// DeviceList. fb_identifier feeds the FACEBOOK status lookup; for non-device rows
				// it stays "".
				if(isDevice.equals("1"))
				{
					fb_identifier = Utility.getDeviceidentifier(filename, DeviceList.getDeviceList(mContext));
					String phonename = Utility.getPhoneName(filename, DeviceList.getDeviceList(mContext));
					filename = phonename;
				}

				if(devicetype.equalsIgnoreCase("android")){
					holder.imgbt.setImageResource(R.drawable.android_ft);
				}else if(devicetype.equalsIgnoreCase("iphone")){
					holder.imgbt.setImageResource(R.drawable.iphone_ft);
				}else if(devicetype.equalsIgnoreCase("ipad")){
					holder.imgbt.setImageResource(R.drawable.ipad_ft);
				}else if(devicetype.equalsIgnoreCase("ipod touch")){
					holder.imgbt.setImageResource(R.drawable.iphone_ft);
				}else if(devicetype.equalsIgnoreCase("WindowsPhone")){
					holder.imgbt.setImageResource(R.drawable.windows_ft);
				}else if (devicetype.equalsIgnoreCase("FACEBOOK") || devicetype.contains("FACEBOOK")) {
					holder.imgbt.setImageResource(R.drawable.facebook_icon);
					// A "started" status shows the spinner and launches a tracking task for every
					// FACEBOOK id whose status is "started", unless the new task's
					// isFBbackupinProgress flag is already set. "completed" shows the tick. Any
					// other status shows neither.
					String fbStatusStr = Utility.getFacebookBackupStatusPref(mContext, fb_identifier);
					if (fbStatusStr.equalsIgnoreCase("started")) {
						holder.progressbar.setVisibility(View.VISIBLE);
						ArrayList<String> fb_Id_List = Utility.getFb_idList_withstatus(mContext, "started");
						final TrackFacebookBackup task = new TrackFacebookBackup(mContext, fb_Id_List);

						if (!task.isFBbackupinProgress) {
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
								task.executeOnExecutor(BackgroundTask.executor);
							} else {
								try {
									task.executeOnExecutor(BackgroundTask.executor);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					} else if (fbStatusStr.equalsIgnoreCase("completed")) {
						holder.progressbar.setVisibility(View.INVISIBLE);
						holder.fb_Tick.setVisibility(View.VISIBLE);
					} else if (fbStatusStr.equalsIgnoreCase("incomplete")) {
						holder.progressbar.setVisibility(View.INVISIBLE);
						holder.fb_Tick.setVisibility(View.GONE);
					} else {
						holder.progressbar.setVisibility(View.INVISIBLE);
						holder.fb_Tick.setVisibility(View.GONE);
					}
				}else if(devicetype.equalsIgnoreCase("")) {
					holder.imgbt.setImageResource(R.drawable.folder_ft);
	            } else if(devicetype.equalsIgnoreCase("folder")) {
			        holder.imgbt.setImageResource(R.drawable.folder_ft);
		        } else {
			        holder.imgbt.setImageResource(R.drawable.folder_ft);
		        }

				// A trailing "/" is appended before the lookup. Names that match none of the
				// categories below keep the device-type icon chosen above.
				isPhoneFolder = Utility.isPhoneFolder(referencefolder + "/", DeviceList.getDeviceList(mContext));

				if(true == isPhoneFolder)
				{
					if(filename.equals("Contacts")){
						holder.imgbt.setImageResource(R.drawable.contacticon_ft);
					}else if(filename.equals("Photos")){
						holder.imgbt.setImageResource(R.drawable.photosicon_ft);
					}else if(filename.equals("Videos")){
						holder.imgbt.setImageResource(R.drawable.vedioicon_ft);
					}else if(filename.equals("Calendar")){
						holder.imgbt.setImageResource(R.drawable.calendaricon_ft);
					}else if(filename.equals("Call Logs")){
						holder.imgbt.setImageResource(R.drawable.calllogs_ft);
					}else if(filename.equals("SMS")){
						holder.imgbt.setImageResource(R.drawable.sms_ft);
					}else if(filename.equals("Apps")){
						holder.imgbt.setImageResource(R.drawable.app_ft);
					}else if(filename.equals("Other Files")){
						holder.imgbt.setImageResource(R.drawable.sd_ft);
					}else if(filename.equals("Music")){
						holder.imgbt.setImageResource(R.drawable.musicset_ft);
					}
				}
			}
		}
		else   // for files
		{
			// lastIndexOf gives -1 when there is no dot, so substring(0) uses the whole name.
			// "notes" yields "notes", while "a.b.jpg" yields "jpg".
			int index = filename.lastIndexOf(".");
			String extension = filename.substring(index+1);
			holder.imgbt.setImageResource(Utility.getDrawableID(extension));
		}
		holder.filnameView.setText(filename);

	    if(str_filetype.equals("0"))    // folder
	    {
	    	if(starredval.equalsIgnoreCase("1"))
			{
	    		holder.fav.setVisibility(View.VISIBLE);
			    holder.fav.setImageResource(R.drawable.staricon);
			}
	    	else
			{
	    		holder.fav.setVisibility(View.GONE);
			}

	    	// A recycled holder may still show a video badge from a file row, so it is hidden for
	    	// folders.
	    	if(holder.vdoBut.getVisibility() == View.VISIBLE){
	    		holder.vdoBut.setVisibility(View.GONE);
		    }
	    }
	    else    // files
	    {
	    	// The play badge needs both a name Utility treats as video and filetype exactly "1".
	    	if(Utility.willThumbFormForVideo(filename) && str_filetype.equals("1")) {
	    		holder.vdoBut.setVisibility(View.VISIBLE);
		    } else {
	    		holder.vdoBut.setVisibility(View.GONE);
		    }

	    	// No else branch is needed because the star was already hidden during the reset above.
	    	if(starredval.equalsIgnoreCase("1"))
			{
	    		holder.fav.setVisibility(View.VISIBLE);
			    holder.fav.setImageResource(R.drawable.staricon);
			}

	    	// "new" means the upload is queued. Size and date give way to a waiting label and an
	    	// upload-cancel button. When filesrcpath is non-empty, the local file supplies the
	    	// preview.
	    	if(uploadstatus.equalsIgnoreCase("new"))
			{
	    		holder.filesizeView.setVisibility(View.GONE);
			    holder.lmdView.setVisibility(View.GONE);
			    holder.restore.setVisibility(View.GONE);
			    holder.cancel.setVisibility(View.GONE);
			    holder.waitingUpload.setVisibility(View.VISIBLE);
			    holder.uploadProgress.setVisibility(View.GONE);
			    holder.uploadcancel.setVisibility(View.VISIBLE);

			    if(!filesrcpath.equals("")){
				    int index = filename.lastIndexOf(".");
				    String extension = filename.substring(index+1);
				    Utility.loadImage(mContext, new GlideDrawableImageViewTarget(holder.imgbt), Uri.fromFile(new File(filesrcpath)), extension);
			    }
			}
			else if(uploadstatus.equalsIgnoreCase("started")) {
	    		holder.filesizeView.setVisibility(View.GONE);
			    holder.lmdView.setVisibility(View.GONE);
			    holder.restore.setVisibility(View.GONE);
			    holder.cancel.setVisibility(View.GONE);
			    holder.waitingUpload.setVisibility(View.GONE);
			    holder.uploadProgress.setVisibility(View.VISIBLE);
			    holder.uploadcancel.setVisibility(View.VISIBLE);

			    // The fragment may return null for a path it is not tracking; the bar then shows
			    // 0.
			    Integer iPercentage = 0;
	    		iPercentage = fileFragment.getProgressForSelectiveUpload(filesrcpath);
	    		if(iPercentage != null) {
				    holder.uploadProgress.setProgress(iPercentage);
			    } else {
				    holder.uploadProgress.setProgress(0);
			    }

				if(!filesrcpath.equals("")){
					int index = filename.lastIndexOf(".");
					String extension = filename.substring(index+1);
					Utility.loadImage(mContext, new GlideDrawableImageViewTarget(holder.imgbt), Uri.fromFile(new File(filesrcpath)), extension);
				}
			}
			else
			{
                // Rows that are not uploading show size and date, and the download state decides
                // the date text and which of restore or cancel appears.
                if (!filesrcpath.equals("")) {
                    int index = filename.lastIndexOf(".");
                    String extension = filename.substring(index + 1);
                    Utility.loadImage(mContext, new GlideDrawableImageViewTarget(holder.imgbt), Uri.fromFile(new File(filesrcpath)), extension);
                }

				holder.waitingUpload.setVisibility(View.GONE);
				holder.uploadProgress.setVisibility(View.GONE);
				holder.uploadcancel.setVisibility(View.GONE);

	    		holder.filesizeView.setVisibility(View.VISIBLE);
                holder.lmdView.setVisibility(View.VISIBLE);
                holder.filesizeView.setText(Utility.getFileSizeForSettings(contentlength));

			    // Progress is looked up only when the host is FileListActivity. Otherwise it stays
			    // null, and the "100" comparison below, written constant-first, is simply false.
			    if(mContext instanceof FileListActivity)
			    	progress = ((FileListActivity)mContext).getProgress(file_path);

				// A progress of exactly "100" shows the normal date, whatever the stored restore
				// status says.
				if("100".equalsIgnoreCase(progress))
				{
			    	holder.lmdView.setTextColor(Color.BLACK);
					holder.lmdView.setText(lmd);
					holder.cancel.setVisibility(View.GONE);
				}
				else {
					// A null status means the path has no restore entry. Restore visibility is not
					// touched here; the mode block below sets it.
					if(downloadstatus == null) {
						holder.cancel.setVisibility(View.GONE);
						holder.lmdView.setTextColor(Color.BLACK);
						holder.lmdView.setText(lmd);
					} else if (downloadstatus.equals("finished") || downloadstatus.equals("not in queue")) {
						holder.lmdView.setTextColor(Color.BLACK);
						holder.lmdView.setText(lmd);
						holder.cancel.setVisibility(View.GONE);
						holder.restore.setVisibility(View.VISIBLE);
					} else if (downloadstatus.equals("new") || downloadstatus.equals("started")) {
						holder.cancel.setVisibility(View.VISIBLE);
						holder.restore.setVisibility(View.GONE);
						if (Utility.isStatusStartedForRestore(mContext, file_path)) {
							holder.lmdView.setTextColor(Color.RED);
							holder.lmdView.setText(progress + "% downloaded");
						} else {
							holder.lmdView.setTextColor(Color.RED);
							holder.lmdView.setText("Waiting to download...");
						}
					} else if (downloadstatus.equals("started")) {
						holder.restore.setVisibility(View.GONE);
						holder.cancel.setVisibility(View.VISIBLE);
						holder.lmdView.setTextColor(Color.RED);
						holder.lmdView.setText(progress + "% downloaded");
					} else {
						holder.restore.setVisibility(View.VISIBLE);
						holder.cancel.setVisibility(View.GONE);
				    	holder.lmdView.setTextColor(Color.BLACK);
						holder.lmdView.setText(lmd);
					}
				}
			}

		    int index = filename.lastIndexOf(".");
			String extension = filename.substring(index+1);

		    // For "y", a server thumbnail URL is built from the stored credentials. A local source
		    // file, when present, is still preferred over the URL, with the type icon as
		    // placeholder.
		    if(hasthumbnail.equalsIgnoreCase("y"))
			{
				String servername = settings.getString("servername", "");
				String username = settings.getString("username", "");
				String password = settings.getString("password", "");
				String encPassword = settings.getString("encpassword", "");

	            if(encPassword == null) { encPassword = ""; }
	            // The stored private key is decrypted only when non-empty; an empty value goes
	            // into the URL as "".
	            if(encPassword != null && !encPassword.equalsIgnoreCase("")) {
	                encPassword = Utility.getDecryptedPvtKey(mContext.getApplicationContext(), encPassword);
	            }

				// The version placed in the URL comes from this lookup, not from the cursor's
				// "version" column read earlier.
				strVersion = Utility.getFileVersion(mContext, filename, referencefolder);
				String filePath = referencefolder +  filename + lmd;
				String md5String = MD5.md5(filePath);

				if(username == null) {
					username = "";
				}

				String url = "";

				try {
					if(password == null) {
						password = "";
					}
					if(encPassword == null) {
						encPassword = "";
					}

					// Each query value is URL-encoded as UTF-8 except the version. UTF-8 is always
					// supported, so the catch leaves url as "" only in theory.
					url = "https://"+servername+
							"/sc/evs/getThumbnail?uid="+URLEncoder.encode(username, "UTF-8")+
							"&pwd="+URLEncoder.encode(password, "UTF-8")+
							"&p=" + URLEncoder.encode(file_path, "UTF-8") +
							"&thumbnail_type=T&version=" + strVersion +
                            "&pvtkey=" + URLEncoder.encode(encPassword, "UTF-8");

				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				// Set before either load path, so both the local and the server image fill the
				// icon area cropped.
				holder.imgbt.setScaleType(ImageView.ScaleType.CENTER_CROP);
			    if(!filesrcpath.equals("")){
				    Glide.with(mContext)
						    .load(Uri.fromFile(new File(filesrcpath)))
						    .placeholder(Utility.getDrawableID(extension))
						    .centerCrop()
						    .into(holder.imgbt);
			    } else {
					Utility.loadImage(mContext, holder.imgbt, url);
				}
			}
			else
			{
				holder.imgbt.setImageResource(Utility.getDrawableID(extension));
			}
		}

		// Runs after all the branches above and has the last word on restore, cancel, upload
		// widgets and checkboxes. Upload states hide restore and cancel. Otherwise, a finished or
		// absent restore shows restore, unless in copy or move, and an active restore shows
		// cancel.
		if(mode == Constants.NON_EDIT_MODE)
		{
			if(uploadstatus.equalsIgnoreCase("new"))
			{
			    holder.uploadProgress.setVisibility(View.GONE);
			    holder.uploadcancel.setVisibility(View.VISIBLE);
			    holder.waitingUpload.setVisibility(View.VISIBLE);
			    holder.restore.setVisibility(View.GONE);
			    holder.cancel.setVisibility(View.GONE);
			}
			else if(uploadstatus.equalsIgnoreCase("started")) {
			    holder.uploadProgress.setVisibility(View.VISIBLE);
			    holder.uploadcancel.setVisibility(View.VISIBLE);
			    holder.waitingUpload.setVisibility(View.GONE);
			    holder.restore.setVisibility(View.GONE);
			    holder.cancel.setVisibility(View.GONE);
			} else {
			    holder.uploadProgress.setVisibility(View.GONE);
			    holder.uploadcancel.setVisibility(View.GONE);
			    holder.waitingUpload.setVisibility(View.GONE);

				if(downloadstatus == null || downloadstatus.equals("finished") || downloadstatus.equals("not in queue")) {
					holder.checkbox.setVisibility(View.GONE);
					if (fromCopyOrMove.equalsIgnoreCase("copyOrMove"))
						holder.restore.setVisibility(View.GONE);
					else
						holder.restore.setVisibility(View.VISIBLE);
					holder.cancel.setVisibility(View.GONE);
					// Puts the formatted date back as the text for finished or absent restores.
					holder.lmdView.setText(lmd);
				} else if(downloadstatus.equals("new") || downloadstatus.equals("started")) {
					holder.checkbox.setVisibility(View.GONE);
					holder.restore.setVisibility(View.GONE);
					holder.cancel.setVisibility(View.VISIBLE);
				}
			}
		}
		else
		{
			if(uploadstatus.equalsIgnoreCase("new"))
			{
			    holder.uploadProgress.setVisibility(View.GONE);
			    holder.uploadcancel.setVisibility(View.VISIBLE);
			    holder.waitingUpload.setVisibility(View.VISIBLE);
			    holder.restore.setVisibility(View.GONE);
			    holder.cancel.setVisibility(View.GONE);
			    holder.checkbox.setVisibility(View.GONE);

			    if(checkBoxMap.containsKey(file_path)) {
				    holder.checkbox.setChecked(true);
			    } else {
				    holder.checkbox.setChecked(false);
			    }
			}
			else if(uploadstatus.equalsIgnoreCase("started")) {
			    holder.uploadProgress.setVisibility(View.VISIBLE);
			    holder.uploadcancel.setVisibility(View.VISIBLE);
			    holder.waitingUpload.setVisibility(View.GONE);
			    holder.restore.setVisibility(View.GONE);
			    holder.cancel.setVisibility(View.GONE);
			    holder.checkbox.setVisibility(View.GONE);

			    if(checkBoxMap.containsKey(file_path)) {
				    holder.checkbox.setChecked(true);
			    } else {
				    holder.checkbox.setChecked(false);
			    }
			} else {
			    holder.uploadProgress.setVisibility(View.GONE);
			    holder.uploadcancel.setVisibility(View.GONE);
			    holder.waitingUpload.setVisibility(View.GONE);

				if(downloadstatus == null || downloadstatus.equals("finished") || downloadstatus.equals("not in queue")) {
					holder.checkbox.setVisibility(View.VISIBLE);
					holder.restore.setVisibility(View.GONE);
					holder.cancel.setVisibility(View.GONE);

					if(checkBoxMap.containsKey(file_path))
						holder.checkbox.setChecked(true);
					else
						holder.checkbox.setChecked(false);
				} else if(downloadstatus.equals("new") || downloadstatus.equals("started")) {
					holder.checkbox.setVisibility(View.GONE);
					holder.restore.setVisibility(View.GONE);
					holder.cancel.setVisibility(View.VISIBLE);

					if(checkBoxMap.containsKey(file_path))
						holder.checkbox.setChecked(true);
					else
						holder.checkbox.setChecked(false);
				}
				return;
			}
		}
	}

	/**
	 * Path-to-attributes selection map that also counts how many selected entries are device
	 * folders. The count moves only by the flag the caller passes, so the caller must pass the
	 * same flag for put and remove of a key. put on an existing key with true raises the count
	 * twice for one entry: after two such puts of "/a", size() is 1 but the count is 2.
	 */
	public class EditModeHashmap
	{
		public HashMap<String, HashMap<String, String>> checkBoxMap1 = new HashMap<String, HashMap<String, String>>();

		int deviceFolderCount = 0;

		public boolean containsKey(String key) {
			return checkBoxMap1.containsKey(key);
		}

		public HashMap<String, String> get(String key){
			return checkBoxMap1.get(key);
		}

		public Set<String> keySet() {
			return checkBoxMap1.keySet();
		}

		public int size(){
			return checkBoxMap1.size();
		}

		/**
		 * Resets the count together with the map so doesContainDeviceFolder reports false after a
		 * clear.
		 */
		public void clear() {
			checkBoxMap1.clear();
			deviceFolderCount = 0;
		}

		public void put(String key, HashMap<String, String> val, boolean isDeviceFolder) {
			checkBoxMap1.put(key, val);
			if(isDeviceFolder) {
				deviceFolderCount++;
			}
		}

		public void remove(String key, boolean isDeviceFolder) {
			checkBoxMap1.remove(key);
			if(isDeviceFolder) {
				deviceFolderCount--;
			}
		}

		/**
		 * True while the running count is above zero; it reflects the flags passed, not a scan of
		 * the map.
		 */
		public boolean doesContainDeviceFolder() {
			return deviceFolderCount > 0;
		}
	}

	/**
	 * Caches the row's child views once per inflated item and routes taps on them to the adapter's
	 * handlers, using the position the holder has at click time.
	 */
	public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener
	{
		View mView;
		ImageView imgbt,fav,restore,cancel;
		TextView filnameView,filesizeView,lmdView;
		CheckBox checkbox;
		View bottomStroke;
		ViewGroup topLayout;
		ImageView vdoBut;
		ProgressBar progressbar;
		ImageView fb_Tick;
		ImageView uploadcancel;
		ProgressBar uploadProgress;
		TextView waitingUpload;
		View divider;

		public ViewHolder(View v)
		{
			super(v);
			mView = v;
			imgbt = (ImageView) v.findViewById(R.id.id_listimage);
			filnameView = (TextView) v.findViewById(R.id.listdata);
			filesizeView = (TextView) v.findViewById(R.id.size);
			lmdView = (TextView) v.findViewById(R.id.lmd);
			fav = (ImageView) v.findViewById(R.id.id_fav);
			checkbox = (CheckBox) v.findViewById(R.id.id_checkBox);
			restore = (ImageView) v.findViewById(R.id.id_restore);
			cancel = (ImageView) v.findViewById(R.id.id_download_cancel);
			bottomStroke = v.findViewById(R.id.id_cel_strock);
			topLayout = (ViewGroup) v.findViewById(R.id.topLayout);
			vdoBut = (ImageView) v.findViewById(R.id.vdoIcon);
			progressbar = (ProgressBar) v.findViewById(R.id.progressBarFB);
			fb_Tick = (ImageView) v.findViewById(R.id.id_fb_done);
			uploadcancel = (ImageView) v.findViewById(R.id.id_upload_cancel);
			uploadProgress = (ProgressBar) v.findViewById(R.id.upload_progress);
			waitingUpload = (TextView) v.findViewById(R.id.waitingUpload);
			divider = v.findViewById(R.id.view_divider);
			// Spinner taps go to the adapter-wide listener that re-checks FACEBOOK backup status.
			progressbar.setOnClickListener(progressOnClick);
			cancel.setOnClickListener(this);
			restore.setOnClickListener(this);
			this.getLayoutPosition();
			mView.setOnClickListener(this);
			mView.setOnLongClickListener(this);
			uploadcancel.setOnClickListener(this);
		}

		/**
		 * Dispatches by view id. The row itself and any view without a listed id fall to the
		 * item-click handler, which also receives this holder's checkbox.
		 */
		@Override
		public void onClick(View v)
		{
			int viewID = v.getId();
			switch(viewID)
			{
		    case R.id.id_download_cancel:
		    	stopdownload(this.getLayoutPosition());
		    	break;
		    case R.id.id_restore:
		    	restorefile(this.getLayoutPosition());
		    	break;
				case R.id.id_upload_cancel:
					stopupload(this.getLayoutPosition());
					break;
		    default:
		    	onItemClickListener(this.getLayoutPosition(), checkbox);
		    	break;
			}
		}

		@Override
		public boolean onLongClick(View v)
		{
			onItemLongClickListener(this.getLayoutPosition(), checkbox);
			// Returns false, so the long click is reported as not consumed.
			return false;
		}
	}

	// Facebook progress click listener.
	private View.OnClickListener progressOnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Runs only under FileListActivity. It starts tracking every FACEBOOK id whose status
			// is "started", on the thread pool on newer platforms, then requests a full rebind so
			// rows pick up the status the task records.
			if(mContext instanceof FileListActivity) {
				ArrayList<String> fb_Id_List = Utility.getFb_idList_withstatus(mContext, "started");
				TrackFacebookBackup task = new TrackFacebookBackup(mContext, fb_Id_List);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					task.executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR);
				} else {
					task.execute();
				}
				while (task.isComplete);

				notifyDataSetChanged();
			}
		}
	};

	@Override
	public int getItemCount() {
		// Both checks are needed: mDataValid false and a null cursor each mean no rows.
		if (mDataValid && mCursor != null) {
			return mCursor.getCount();
		} else {
			return 0;
		}
	}

	/**
	 * Reads the "devicelist" JSON: a "devices" object whose keys are device ids, each mapping to
	 * an object with Name, Type, ReferencingFolder and Identifier. FACEBOOK types also carry
	 * BackupTime and FBStatus, which default to "". The list is stored only when "devices" exists.
	 * Any exception, such as an empty string, a missing required key or an empty devices object
	 * whose names() is null, is swallowed, and DeviceList keeps its previous value.
	 */
	private void setDeviceList()
	{
		String jsonString;
		ArrayList<Hashtable<String, String>> deviceListt;
		SharedPreferences settings = mContext.getSharedPreferences("IBackupPrefFile", 0);
		jsonString = settings.getString("devicelist", "");

		JSONObject jObject;
		try
		{
			jObject = new JSONObject(jsonString);
			JSONObject devices;
			deviceListt = new ArrayList<Hashtable<String, String>>();

			if(jObject.has("devices"))
			{
				devices = jObject.getJSONObject("devices");
				JSONArray deviceId = devices.names();

				for(int indx=0;indx < (deviceId.length()); indx++)
				{
					Hashtable<String, String> contentDataHashtable =new Hashtable<String, String>();
					JSONObject device = devices.getJSONObject(deviceId.getString(indx));

					String Name= device.getString("Name");
					String Type= device.getString("Type");
					String ReferencingFolder= device.getString("ReferencingFolder");
					String Identifier = device.getString("Identifier");

					String backuptime = "";
					if(Type.equalsIgnoreCase("FACEBOOK")) {
						if(device.has("BackupTime")) {
							backuptime = device.getString("BackupTime");
						}
					}

					String fbStatusStr = "";
					if(Type.equalsIgnoreCase("FACEBOOK")) {
						if(device.has("FBStatus")) {
							fbStatusStr = device.getString("FBStatus");
						}
					}

					contentDataHashtable.put("Name", Name);
					contentDataHashtable.put("Type", Type);
					contentDataHashtable.put("ReferencingFolder", ReferencingFolder);
					contentDataHashtable.put("Identifier", Identifier);

					if(Type.equalsIgnoreCase("FACEBOOK")) {
						contentDataHashtable.put("BackupTime", backuptime);
						contentDataHashtable.put("FBStatus", fbStatusStr);
					}

					deviceListt.add(contentDataHashtable);
				}
				DeviceList.setDeviceList(deviceListt);
			}

		} catch (Exception e) { }
	}

	/**
	 * Rebuilds the full path of the row at this position and asks FileListActivity to drop it from
	 * its download list. An IllegalStateException from the cursor is printed and ignored.
	 */
	private void stopdownload(int position) {
		try {
			if (getCursor() == null) return;

			getCursor().moveToPosition(position);

			int filename_position = getCursor().getColumnIndex("filename");
			String filename = getCursor().getString(filename_position);

			int reference_position = getCursor().getColumnIndex("referencefolder");
			String referencefolder = getCursor().getString(reference_position);

			String file_path = referencefolder.endsWith("/") ?
					referencefolder + filename : referencefolder + "/" + filename;

			if (mContext instanceof FileListActivity) {
				((FileListActivity) mContext).removeFileFromDownloadList(file_path);
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Acts only when the cursor can move to the position. It passes the full path, the name and
	 * the folder separately to FileFragment.
	 */
	private void stopupload(int position) {
			if (getCursor() != null && getCursor().moveToPosition(position)) {

				int filename_position = getCursor().getColumnIndex("filename");
				String filename = getCursor().getString(filename_position);

				int reference_position = getCursor().getColumnIndex("referencefolder");
				String referencefolder = getCursor().getString(reference_position);

				String file_path = referencefolder.endsWith("/") ?
						referencefolder + filename : referencefolder + "/" + filename;

				fileFragment.stopUploading(file_path, filename, referencefolder);
			}
	}

	/**
	 * Restores only when the device is online; otherwise it shows the no-internet toast. The
	 * activity receives the position together with the name and device type, after a bounds check
	 * against the row count.
	 */
	private void restorefile(int position)
	{
		if(getCursor() != null)
		{
			getCursor().moveToPosition(position);

			int filename_position = getCursor().getColumnIndex("filename");
			String filename = getCursor().getString(filename_position);

			int devicetype_position = getCursor().getColumnIndex("devicetype");
			String devicetype = getCursor().getString(devicetype_position);

			if(Utility.isOnline(mContext))
			{
				if (mContext instanceof FileListActivity) {
					if (getCursor() != null && position < getCursor().getCount())
						((FileListActivity) mContext).callRestoreFiles(position, filename, devicetype);
				}
			}
			else
			{
				Toast.makeText(mContext, Utility.getNoInternetErrorMessage(mContext), Toast.LENGTH_SHORT).show();
			}
		}
	}

	public Cursor getCursor() {
		return mCursor;
	}

	/**
	 * Unlike swapCursor, this closes the replaced cursor. Passing the cursor already held returns
	 * null from swapCursor, so nothing is closed.
	 */
	public void changeCursor(Cursor cursor) {
		Cursor old = swapCursor(cursor);
		if (old != null) {
			old.close();
		}
	}

	/**
	 * Returns the previous cursor without closing it, and the caller then owns it. A new cursor
	 * must have an "_id" column, or getColumnIndexOrThrow throws. Both branches request a full
	 * rebind.
	 */
	public Cursor swapCursor(Cursor newCursor) {
		if (newCursor == mCursor) {
			return null;
		}
		Cursor oldCursor = mCursor;
		mCursor = newCursor;
        if (newCursor != null) {
            mRowIdColumn = newCursor.getColumnIndexOrThrow("_id");
            mDataValid = true;
            // notify the observers about the new cursor
            notifyDataSetChanged();
        } else {
            mRowIdColumn = -1;
            mDataValid = false;
            // notify the observers about the lack of a data set
            notifyDataSetChanged();
        }
        return oldCursor;
    }

	/**
	 * Ignores positions at or beyond the row count. It forwards the row's name, type, date,
	 * thumbnail flag and version, along with the checkbox, to FileFragment.
	 */
	private void onItemClickListener(int position, CheckBox checkBox) {
		if (getCursor() != null && position < getCursor().getCount()) {
			getCursor().moveToPosition(position);

			int filetype_position = getCursor().getColumnIndex("filetype");
			String filetype = getCursor().getString(filetype_position);

			int filename_position = getCursor().getColumnIndex("filename");
			String filename = getCursor().getString(filename_position);

			int lmd_position = getCursor().getColumnIndex("lastmodifieddate");
			String lmd = getCursor().getString(lmd_position);

			int hasthu_position = getCursor().getColumnIndex("hasthumbnail");
			String hasthumbnail = getCursor().getString(hasthu_position);

			int version_position = getCursor().getColumnIndex("version");
			String version = getCursor().getString(version_position);

			if (fileFragment != null) {
				fileFragment.callItemListClicking(filename, filetype, lmd, hasthumbnail, version, checkBox);
			}
		}
	}

	/**
	 * Reads the same five columns as a normal click and forwards them, with the checkbox, to the
	 * fragment's long-click handler.
	 */
	private void onItemLongClickListener(int position, CheckBox checkBox) {
		if (getCursor() != null) {
			getCursor().moveToPosition(position);

			int filetype_position = getCursor().getColumnIndex("filetype");
			String filetype = getCursor().getString(filetype_position);

			int filename_position = getCursor().getColumnIndex("filename");
			String filename = getCursor().getString(filename_position);

			int lmd_position = getCursor().getColumnIndex("lastmodifieddate");
			String lmd = getCursor().getString(lmd_position);

			int hasthu_position = getCursor().getColumnIndex("hasthumbnail");
			String hasthumbnail = getCursor().getString(hasthu_position);

			int version_position = getCursor().getColumnIndex("version");
			String version = getCursor().getString(version_position);

			if (fileFragment != null) {
				fileFragment.callOnLongItemClick(filename, filetype, lmd, hasthumbnail, version, checkBox);
			}
		}
	}
}
