/*
 * Shows one backed-up contact in a detail pane and lets the user restore it to the device or share
 * it as an attachment. onCreateView reads the contact and display flags from the arguments and
 * sets the title from the name or company. It loads the photo from a local cache folder or
 * downloads it with the inner DownloadTask, then builds MyListAdapter, whose constructor adds one
 * row per name, phone, email and other field straight into expandLayout. The restore button checks
 * runtime permissions and starts a RestoreContactsTask; the share button opens an
 * ExportDialogFragment, whose chosen intent comes back through doSomethingWithReceivedIntent, runs
 * a ShareContactsTask and is finally launched with the exported file attached. Every dialog this
 * fragment shows uses the fragment tag "dialog", so showing or removing one replaces any other.
 */
package com.dordero.android.ibackup.activity.phone;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.dordero.android.ibackup.activity.R;
import com.dordero.android.ibackup.activity.ServerList;
import com.dordero.android.ibackup.activity.util.ExportDialogFragment;
import com.dordero.android.ibackup.activity.util.HttpUtils;
import com.dordero.android.ibackup.activity.util.Utility;
import com.dordero.android.ibackup.activity.util.XMLParser;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;

/**
 * Acts as the click listener for both buttons and as the callback target for the restore task, the
 * share task, the export dialog and dialog cancellation, so those collaborators call back into
 * this instance rather than into the activity.
 */
public class MyContactDetailsFragment extends Fragment implements View.OnClickListener, RestoreContactsTask.RestoreContactsTaskInterface, ShareContactsTask.ShareContactsTaskInterface,ExportDialogFragment.ExportInterface,DialogInterface.OnCancelListener
{

	/**
	 * Used by DownloadTask and getServerThreadCall for preferences, resources and toasts.
	 */
	Context		mContext;
	LinearLayout expandLayout;
	ViewGroup middleLayout;
	ScrollView topLayout;
	Button restoreButton;
	Button shareButton;
	/**
	 * Replaced by the contact from the arguments in onCreateView before any row or name is built
	 * from it.
	 */
	ContactDetails contactDetails = new ContactDetails();
	MyListAdapter listAdapter;
	TextView textView1;
	ImageView imgView;

	/**
	 * Held so onDestroyView can cancel it and detach it from this fragment, and so
	 * onDownloadTaskCompleted can read the path it produced.
	 */
	private DownloadTask	downloadTask;
	private XMLParser		parser;
	/**
	 * Loaded inside getFileFromServer and read again by OpenHttpConnectionForFileDownload, so that
	 * call must come after the load.
	 */
	private SharedPreferences	settings;
	/**
	 * Together with strversion, chooses between the contact and contact/other photo cache folders;
	 * it is also passed on to the restore and share tasks.
	 */
	private boolean isMyPhone;;
	private String	strUsername	=	"";
	private	String strPassword	=	"";
	private String	acctType;
	/**
	 * Value of the RESTORE_STATUS response header, set by OpenHttpConnectionForFileDownload and
	 * read by getFileFromServer to tell an error body from file content.
	 */
	private	String strRestoreStatus;
	private	String strRequestType;
	private	String	path	=	"";
	private	String	strResponse;
	private	String	strError;
	private	String	strversion;
	/**
	 * Intent chosen in the export dialog; onShareContactTaskCompleted adds the file, subject and
	 * text to it and starts it, so it must be set before the share task finishes.
	 */
	Intent imageReturnedIntent;
	private	boolean					isDualPane	=	false;
	
	/**
	 * Tested one by one in checkStoragePermissions; the request in hasStoragePermissionsForSave
	 * asks for all four even when only some are missing.
	 */
	private final String[] storagePermissions = { "android.permission.READ_EXTERNAL_STORAGE",
												  "android.permission.WRITE_EXTERNAL_STORAGE",
												  "android.permission.READ_CONTACTS",
												  "android.permission.WRITE_CONTACTS"
												};
	/**
	 * Set in onRequestPermissionsResult when a denial comes back with no rationale to show; after
	 * that the restore button opens the settings dialog instead of asking again.
	 */
	private	Boolean neverAskAgainClickedForStorage	  = false;
	private	Boolean hasStoragePermissionsForSave	  = true;
	/**
	 * Set when every requested permission is granted; onResume clears it and starts the restore,
	 * so the restore never runs inside the permission callback itself.
	 */
	private	boolean					restoreClicked	=	false;
	/**
	 * Permissions still missing, rebuilt from scratch by every checkStoragePermissions call.
	 */
	public ArrayList<String>	list				  = new ArrayList<String>();
	private	Dialog					dialogForOpenSettings	=	null;
	private	TextView				textDialogSettings;
	RestoreContactsTask				restoreContactsTask;
	
	ShareContactsTask				shareContactsTask;
	
	/**
	 * Read from the arguments; when true the share button is hidden and RestoreContactsTask
	 * receives true as its last argument.
	 */
	private boolean					isfromShare		=	false;
	
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// The application context is kept rather than the activity so background code can still
		// use it after the fragment is detached.
		mContext = activity.getApplicationContext();
	}
	
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}
	
	public void doSomethingWithReceivedIntent(Intent imageReturnedIntent){
		// Closes the export dialog first, since its choice has been made and the share progress
		// dialog will take the same "dialog" tag.
		removeExportDialog();
		this.imageReturnedIntent = imageReturnedIntent;
		// The share task runs only when the chosen target's package differs from the single
		// package named here; for that one target this method does nothing more.
		if(!imageReturnedIntent.getComponent().getPackageName().equalsIgnoreCase("com.dordero.android.idrivesync.sdcard"))

			launchShareTask();
	
	}
	
	public void removeExportDialog() {
		try
		{
			// The lookup and cast can throw when the fragment is detached or the tagged fragment
			// is not a DialogFragment; the empty catch turns the call into a no-op then.
			DialogFragment exportDialog	=	(DialogFragment) getFragmentManager().findFragmentByTag("dialog");
			if (exportDialog != null)
			{
				exportDialog.dismiss(); 
			}
		}
		catch(Exception e){
			
		}
	}
	
	/**
	 * The bundle must carry the keys read in onCreateView: contact, isMyPhone, strversion, path,
	 * isDualPane and isfromShare.
	 */
	public static MyContactDetailsFragment newInstance(Bundle args)
	{
		MyContactDetailsFragment f = new MyContactDetailsFragment();
		f.setArguments(args);
		return f;
	}
	
	@Override
    public void onDestroyView()
    {
        super.onDestroyView();
        if (imgView != null)
        {
            // Drops the bitmap reference so the decoded photo is not held after the view is gone.
            imgView.setImageBitmap(null);
        }
        if (downloadTask != null)
        {
            // Cancelling interrupts the background download, and clearing the fragment reference
            // stops a late completion from touching this fragment's destroyed views.
            downloadTask.cancel(true);
            downloadTask.setActivity(null);
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated with no parent, so layout attributes on the root element of detailview are not
        // applied.
        View result = inflater.inflate(R.layout.detailview, null);
        middleLayout = (ViewGroup) result.findViewById(R.id.linearLayout2);
        topLayout = (ScrollView) result.findViewById(R.id.scroll_contactdetail);
        expandLayout = (LinearLayout) result.findViewById(R.id.expandLayout);
        imgView = (ImageView) result.findViewById(R.id.imageView1);
        textView1 = (TextView) result.findViewById(R.id.textView1);
        restoreButton = (Button) result.findViewById(R.id.restoreButton);
        shareButton = (Button) result.findViewById(R.id.shareButton);
        restoreButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        Bundle bundle = this.getArguments();
        contactDetails = (ContactDetails) bundle.getSerializable("contact");
        isMyPhone = bundle.getBoolean("isMyPhone");
        strversion = bundle.getString("strversion");
        path = bundle.getString("path");
        isDualPane = bundle.getBoolean("isDualPane");
        isfromShare = bundle.getBoolean("isfromShare");
        if (isfromShare)
        {
            shareButton.setVisibility(result.GONE);
        }// end if
        Drawable alphadraw = getResources().getDrawable(R.drawable.contact_item_background);
        // Alpha 178 out of 255 leaves the row background about 70 percent opaque.
        alphadraw.setAlpha(178);
        middleLayout.setBackgroundDrawable(alphadraw);
        // dialog for open settings
        dialogForOpenSettings = new Dialog(getActivity());
        // Built once here and reused by showneverAskAgainDialogForStorage, which only fills in its
        // text and button.
        dialogForOpenSettings.setContentView(R.layout.permission_open_settings_dialog);
        textDialogSettings = (TextView) dialogForOpenSettings.findViewById(R.id.textView);
        getActivity().getSharedPreferences("IBackupPrefFile", 0);
        String name_text = null;
        String displayName = contactDetails.displayName;
        String givenname = contactDetails.givenName;
        String midname = contactDetails.middleName;
        String familyname = contactDetails.familyName;
        String suffix = contactDetails.suffix;
        String prefix = contactDetails.prefix;
        // Title is the display name if present, otherwise prefix, given, middle, family and suffix
        // joined by spaces; given "Ann" and family "Lee" with the rest null gives "Ann Lee " with
        // a trailing space, which the trim below ignores for the blank test.
        if (displayName != null)
        {
            name_text = "" + displayName;
        }
        else
        {
            if (prefix != null)
            {
                name_text = prefix + " ";
            }
            else
            {
                name_text = "";
            }// end else
            if (givenname != null)
            {
                name_text += givenname + " ";
            }// end if
            if (midname != null)
            {
                name_text += midname + " ";
            }// end if
            if (familyname != null)
            {
                name_text += familyname + " ";
            }// end if
            if (suffix != null)
            {
                name_text += suffix;
            }// end if
        }// end else
        if (textView1 != null)
        {
            // A name that is blank after trimming falls back to the first non-blank company, or NO
            // NAME.
            if (name_text.trim().equalsIgnoreCase(""))
            {
                textView1.setText(getOrganisationName(contactDetails));
            }// end if
            else
            {
                textView1.setText(name_text);
            }// end else
        }// end if
        // Only the first photo entry is used; its name is both the local file name and the last
        // part of the remote path.
        if (contactDetails.photo != null)
        {
            String start;
            String imgPath;
            String newpath;
            String imgName = contactDetails.photo.get(0).getPhotoName();
            // The name "noimage" marks a contact without a photo, so nothing is loaded or
            // downloaded.
            if (imgName != null && !imgName.equals("noimage"))
            {
                start = Environment.getExternalStorageDirectory().getAbsolutePath();
                String subpath = "/Android/data/" + getActivity().getApplication().getPackageName();
                newpath = path + "/" + imgName;
                // Own-phone contacts with an empty version use the contact folder and all others
                // share contact/other; DownloadTask saves into the same folder, so the next
                // opening finds the file locally.
                if (isMyPhone && strversion.equals(""))
                {
                    imgPath = start + subpath + "/contact";
                }
                else
                {
                    imgPath = start + subpath + "/contact/other";
                }
                File imgFile = new File(imgPath + "/" + imgName);
                FileInputStream stream_image = null;
                // A readable cached file is decoded right here on the UI thread; otherwise the
                // download runs and onDownloadTaskCompleted decodes the result later.
                if (imgFile.exists() && imgFile.canRead())
                {
                    try
                    {
                        stream_image = new FileInputStream(imgFile);
                    }
                    catch(FileNotFoundException e)
                    {
                        e.printStackTrace();
                    }
                    // If the stream could not be opened it stays null, decodeStream then returns
                    // null and the image view is cleared.
                    Bitmap bitmap_image = BitmapFactory.decodeStream(stream_image);
                    imgView.setImageBitmap(bitmap_image);
                    closeQuietly(stream_image);
                }
                else
                {
                    // Arguments in order: file name, remote path, version "1", an empty key so the
                    // username or stored key is used, host id "0", and the local folder to save
                    // into.
                    downloadTask = new DownloadTask(this);
                    // On newer platforms execute() runs AsyncTasks one at a time, so the thread
                    // pool keeps this download from waiting behind other tasks.
                    if (Build.VERSION.SDK_INT >= 14)
                    {
                        downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imgName, newpath, "1", "", "0", imgPath);
                    }
                    else
                    {
                        downloadTask.execute(imgName, newpath, "1", "", "0", imgPath);
                    }
                }
            }
        }
        // The adapter constructor itself adds every row to expandLayout, so this line is what
        // fills the detail list; the adapter is not set on any list view in this fragment.
        listAdapter = new MyListAdapter(getActivity().getApplicationContext());
        return result;
    }
    
    /**
     * Returns the first non-blank company among the organisation entries, or "NO NAME" when the
     * list is null, empty or has no usable company; a null company in the last entry examined also
     * yields NO NAME.
     */
    private String getOrganisationName(ContactDetails aContactDetails)
    {
        ArrayList<OrganizationDetails> organization = aContactDetails.getOrganization();
        String orgName = "";
        if (organization != null)
        {
            for (int i = 0; i < organization.size(); i++)
            {
                OrganizationDetails organizationDetails = organization.get(i);
                if (organizationDetails != null)
                {
                    orgName = organizationDetails.getCompany();
                    if (orgName != null && !orgName.trim().equalsIgnoreCase(""))
                    {
                        break;
                    }
                }
            }
            if (orgName != null && !orgName.trim().equalsIgnoreCase(""))
            {
                return orgName;
            }
            else
            {
                return "NO NAME";
            }
        }
        else
        {
            return "NO NAME";
        }
    }
    
    public void onBack(int keyCode, KeyEvent event)
    {
    }
    
	/**
	 * Row kinds; the adapter adds rows grouped in this same order.
	 */
	enum Type
	{
		NAME, PHONE, EMAIL, IM, ADDRESS, NICK, ORGANISATION, NOTE, WEBSITE
	}
	
	/**
	 * Same joining rules as the title built in onCreateView, but it never returns null and has no
	 * company fallback; MyListAdapter uses it both to decide whether a Name row exists and to fill
	 * that row.
	 */
	String getNameFromContact()
	{
		String name_text = "";
		String displayName = contactDetails.displayName;
		String givenname = contactDetails.givenName;
		String midname = contactDetails.middleName;
		String familyname = contactDetails.familyName;
		String suffix = contactDetails.suffix;
		String prefix = contactDetails.prefix;
		if (displayName != null)
		{
			name_text = "" + displayName;
		}
		else
		{
			if (prefix != null)
			{
				name_text += prefix + " ";
			}
			if (givenname != null)
			{
				name_text += givenname + " ";
			}
			if (midname != null)
			{
				name_text += midname + " ";
			}
			if (familyname != null)
			{
				name_text += familyname + " ";
			}
			if (suffix != null)
			{
				name_text += suffix;
			}
		}
		return name_text;
	}

	/**
	 * One row of the detail list: which field list in contactDetails the row comes from and its
	 * position inside that list.
	 */
	class MyClass
	{
		int index;
		Type type;
	}
	
	/**
	 * Builds all rows eagerly in its constructor and inserts them into expandLayout; getView is
	 * called directly with no parent and returns a freshly inflated row each time.
	 */
	class MyListAdapter extends BaseAdapter
	{
		
		LayoutInflater		layoutInflater;
		Context				mContext;
		ArrayList<MyClass>	arrList;
		
		public MyListAdapter(Context mContext)
		{
			super();
			// Rows are indexed in this order: name, phones, emails, IMs, addresses, nicknames,
			// organisations, notes, websites. showDividerAfter assumes the name and phone rows
			// come first, so any reordering must keep them at the front.
			arrList = new ArrayList<MyClass>();
			this.mContext = mContext;
			layoutInflater = LayoutInflater.from(mContext);
			if (contactDetails != null)
			{
				
				// name
				if (!getNameFromContact().trim().equalsIgnoreCase(""))
				{
					// A name row is added only when the joined name is non-blank, matching the
					// check in showDividerAfter.
					MyClass mc = new MyClass();
					mc.index = 0;
					mc.type = Type.NAME;
					arrList.add(mc);
				}
				
				if (contactDetails.phones != null)
				{
					for (int i = 0; i < contactDetails.phones.size(); i++)
					{
						MyClass mc = new MyClass();
						mc.index = i;
						mc.type = Type.PHONE;
						arrList.add(mc);
					}
				}
				if (contactDetails.emails != null)
				{
					for (int i = 0; i < contactDetails.emails.size(); i++)
					{
						MyClass mc = new MyClass();
						mc.index = i;
						mc.type = Type.EMAIL;
						arrList.add(mc);
					}
				}
				
				if (contactDetails.im != null)
				{
					for (int i = 0; i < contactDetails.im.size(); i++)
					{
						MyClass mc = new MyClass();
						mc.index = i;
						mc.type = Type.IM;
						arrList.add(mc);
					}
				}
				
				if (contactDetails.address != null)
				{
					for (int i = 0; i < contactDetails.address.size(); i++)
					{
						MyClass mc = new MyClass();
						mc.index = i;
						mc.type = Type.ADDRESS;
						arrList.add(mc);
					}
				}
				
				if (contactDetails.nicks != null)
				{
					for (int i = 0; i < contactDetails.nicks.size(); i++)
					{
						MyClass mc = new MyClass();
						mc.index = i;
						mc.type = Type.NICK;
						arrList.add(mc);
					}
				}
				
				if (contactDetails.organization != null)
				{
					for (int i = 0; i < contactDetails.organization.size(); i++)
					{
						MyClass mc = new MyClass();
						mc.index = i;
						mc.type = Type.ORGANISATION;
						arrList.add(mc);
					}
				}
				
				if (contactDetails.note != null)
				{
					for (int i = 0; i < contactDetails.note.size(); i++)
					{
						MyClass mc = new MyClass();
						mc.index = i;
						mc.type = Type.NOTE;
						arrList.add(mc);
					}
				}
				
				if (contactDetails.website != null)
				{
					for (int i = 0; i < contactDetails.website.size(); i++)
					{
						MyClass mc = new MyClass();
						mc.index = i;
						mc.type = Type.WEBSITE;
						arrList.add(mc);
					}
				}
				
				// Views are inserted at explicit positions counted from 0, so the rows appear
				// ahead of any children expandLayout already has from its layout.
				if (getCount() > 0)
				{
					int count = 0;
					for (int i = 0; i < showDividerAfter(); i++)
					{
						expandLayout.addView(getView(i, null, null), count);
						count++;
					}
					
					// The divider separates the name and phone rows from the rest, and is
					// considered only when other rows exist.
					if (shouldAddDividerView())
					{
						if (isDualPane)
						{
							// In dual pane the top block is padded to three rows: name plus one
							// phone gives 2, so one empty row and then the divider are added; with
							// 3 or more rows there is no padding but still a divider; with none,
							// showEmpty is 3 and neither is added.
							int showEmpty = 3 - showDividerAfter();
							if (showEmpty > 0 && showEmpty != 3)
							{
								for (int i = 0; i < showEmpty; i++)
								{
									expandLayout.addView(addEmptyView(), count);
									count++;
								}
							}
							if (showEmpty != 3)
							{
								expandLayout.addView(addDividerView(), count);
								count++;
							}
						}
						else
						{
							// In single pane the divider is skipped when no name or phone rows sit
							// above it.
							if (count != 0)
							{
								expandLayout.addView(addDividerView(), count);
								count++;
							}
						}
					}
					// The remaining rows start at the first index after the top block and go after
					// the divider.
					for (int i = showDividerAfter(); i < getCount(); i++)
					{
						expandLayout.addView(getView(i, null, null), count);
						count++;
					}
				}
			}
		}
		
		@Override
		public int getCount()
		{
			int count = 0;
			
			count += arrList.size();
			
			return count;
		}

		/**
		 * Counts the name row, if any, plus one per phone, which given the constructor's order
		 * equals the index of the first row after the top block; a named contact with two phones
		 * gives 3.
		 */
		int showDividerAfter()
		{
			int count = 0;
			if (!getNameFromContact().trim().equalsIgnoreCase(""))
			{
				count++;
			}
			if (contactDetails.phones != null)
			{
				for (int i = 0; i < contactDetails.phones.size(); i++)
				{
					count++;
				}
			}
			return count;
		}

		/**
		 * True when at least one row other than the name and phone rows exists.
		 */
		boolean shouldAddDividerView()
		{
			return getCount() - showDividerAfter() != 0;
		}
		
		View addDividerView()
		{
			View view = layoutInflater.inflate(R.layout.divider, null);
			return view;
		}
		
		/**
		 * A blank row from the same layout, used only to pad the dual-pane top block.
		 */
		View addEmptyView()
		{
			View view = layoutInflater.inflate(R.layout.detailview_row, null);
			TextView textView1 = (TextView) view.findViewById(R.id.textView1);
			TextView textView2 = (TextView) view.findViewById(R.id.textView2);
			textView1.setText("");
			textView2.setText("");
			return view;
		}

		@Override
		public Object getItem(int position)
		{
			return arrList.get(position);
		}
		
		@Override
		public long getItemId(int position)
		{
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			MyClass item = (MyClass) getItem(position);
			// convertView is ignored and a new row is inflated on every call; any label not set
			// below keeps whatever the layout defines.
			View view = layoutInflater.inflate(R.layout.detailview_row, null);
			TextView usage_view = (TextView) view.findViewById(R.id.textView1);
			TextView value_view = (TextView) view.findViewById(R.id.textView2);
			
			switch (item.type)
			{
			case PHONE:
				PhoneDetails ph = contactDetails.phones.get(item.index);
				
				String custPhoneText = ph.getCustomLabel();
				String phoneText = ph.getPhone();
				String phonetype = ph.getPhoneType();
				// Each phone type code is compared on its own and mapped to a label; an unlisted
				// code leaves the label unset, and code "0" or a missing type uses the custom
				// label, showing "Phone Custom" when it is blank. A null number leaves the whole
				// row unfilled.
				if (phoneText != null)
				{
					if (phonetype != null)
					{
						if (phonetype.equalsIgnoreCase("19"))
						{
							usage_view.setText("Phone Assistant");
						}
						if (phonetype.equalsIgnoreCase("8"))
						{
							usage_view.setText("Phone Callback");
						}
						if (phonetype.equalsIgnoreCase("9"))
						{
							usage_view.setText("Phone Car");
						}
						if (phonetype.equalsIgnoreCase("10"))
						{
							usage_view.setText("Phone Main");
						}
						if (phonetype.equalsIgnoreCase("5"))
						{
							usage_view.setText("Home Fax");
						}
						if (phonetype.equalsIgnoreCase("4"))
						{
							usage_view.setText("Work Fax");
						}
						if (phonetype.equalsIgnoreCase("1"))
						{
							usage_view.setText("Phone Home");
						}
						if (phonetype.equalsIgnoreCase("11"))
						{
							usage_view.setText("Phone ISDN");
						}
						if (phonetype.equalsIgnoreCase("12"))
						{
							usage_view.setText("Phone Main");
						}
						if (phonetype.equalsIgnoreCase("20"))
						{
							usage_view.setText("Phone MMS");
						}
						if (phonetype.equalsIgnoreCase("2"))
						{
							usage_view.setText("Phone Mobile");
						}
						if (phonetype.equalsIgnoreCase("7"))
						{
							usage_view.setText("Phone Other");
						}
						if (phonetype.equalsIgnoreCase("13"))
						{
							usage_view.setText("Other Fax");
						}
						if (phonetype.equalsIgnoreCase("6"))
						{
							usage_view.setText("Other Pager");
						}
						if (phonetype.equalsIgnoreCase("14"))
						{
							usage_view.setText("Phone Radio");
						}
						if (phonetype.equalsIgnoreCase("15"))
						{
							usage_view.setText("Phone Telex");
						}
						if (phonetype.equalsIgnoreCase("16"))
						{
							usage_view.setText("Phone TTD");
						}
						if (phonetype.equalsIgnoreCase("3"))
						{
							usage_view.setText("Phone Work");
						}
						if (phonetype.equalsIgnoreCase("17"))
						{
							usage_view.setText("Work Mobile");
						}
						if (phonetype.equalsIgnoreCase("18"))
						{
							usage_view.setText("Work Pager");
						}
						if (phonetype.equalsIgnoreCase("0"))
						{
							// With type "0" and a null custom label the label stays unset.
							if (custPhoneText != null)
							{
								if (custPhoneText.trim().equalsIgnoreCase(""))
								{
									usage_view.setText("Phone Custom");
								}// end if
								else
								{
									usage_view.setText("Phone " + custPhoneText);
								}// end else
							}// end if
						}// end if
					}// end if
					else
					{
						if (custPhoneText != null)
						{
							if (custPhoneText.trim().equalsIgnoreCase(""))
							{
								usage_view.setText("Phone Custom");
							}// end if
							else
							{
								usage_view.setText("Phone " + custPhoneText);
							}// end else
						}// end if
					}// end else
					value_view.setText(phoneText);
				}
				break;
			case NAME:
				usage_view.setText("Name");
				value_view.setText(getNameFromContact());
				break;
			case EMAIL:
				EmailDetails em = contactDetails.emails.get(item.index);
				
				String custEmailText = em.getCustomLabel();
				String emailText = em.getEmail();
				String emailtype = em.getEmailType();
				// A null custom label becomes empty first, so an email with no type, or type "0",
				// and no custom label shows "Email Custom".
				if (custEmailText == null)
				{
					custEmailText = "";
				}// end if
				if (emailText != null)
				{
					if (emailtype != null)
					{
						if (emailtype.equalsIgnoreCase("1"))
						{
							usage_view.setText("Email Home");
						}
						if (emailtype.equalsIgnoreCase("4"))
						{
							usage_view.setText("Email Mobile");
						}
						if (emailtype.equalsIgnoreCase("3"))
						{
							usage_view.setText("Email Other");
						}
						if (emailtype.equalsIgnoreCase("2"))
						{
							usage_view.setText("Email Work");
						}
						if (emailtype.equalsIgnoreCase("0"))
						{
							if (custEmailText != null)
							{
								if (custEmailText.trim().equalsIgnoreCase(""))
								{
									usage_view.setText("Email Custom");
								}// end if
								else
								{
									usage_view.setText("Email " + custEmailText);
								}// end else
							}// end if
						}// end if
					}// end if
					else
					{
						if (custEmailText.trim().equalsIgnoreCase(""))
						{
							usage_view.setText("Email Custom");
						}// end if
						else
						{
							usage_view.setText("Email " + custEmailText);
						}// end else
					}// end else
					value_view.setText(emailText);
				}// end if
				break;
			case IM:
				IMDetails im = contactDetails.im.get(item.index);
				String custIm = im.getCustomService();
				String imAddress = im.getImID();
				String imType = im.getImService();
				// Service "-1" or a missing service shows the custom service name itself without a
				// prefix, or "IM Custom" when blank; unlisted codes leave the label unset.
				if (imAddress != null)
				{
					if (imType != null)
					{
						if (imType.equalsIgnoreCase("0"))
						{
							usage_view.setText("AIM");
						}
						if (imType.equalsIgnoreCase("5"))
						{
							usage_view.setText("GOOGLE TALK");
						}
						if (imType.equalsIgnoreCase("6"))
						{
							usage_view.setText("ICQ");
						}
						if (imType.equalsIgnoreCase("7"))
						{
							usage_view.setText("JABBER");
						}
						if (imType.equalsIgnoreCase("1"))
						{
							usage_view.setText("MSN");
						}
						if (imType.equalsIgnoreCase("8"))
						{
							usage_view.setText("NETMEETING");
						}
						if (imType.equalsIgnoreCase("4"))
						{
							usage_view.setText("QQ");
						}
						if (imType.equalsIgnoreCase("3"))
						{
							usage_view.setText("SKYPE");
						}
						if (imType.equalsIgnoreCase("2"))
						{
							usage_view.setText("YAHOO");
						}
						if (imType.equalsIgnoreCase("-1"))
						{
							if (custIm != null)
							{
								if (custIm.trim().equalsIgnoreCase(""))
								{
									usage_view.setText("IM Custom");
								}
								else
								{
									usage_view.setText(custIm);
								}
							}
						}
					}
					else
					{
						if (custIm != null)
						{
							if (custIm.trim().equalsIgnoreCase(""))
							{
								usage_view.setText("IM Custom");
							}
							else
							{
								usage_view.setText(custIm);
							}
						}
					}
					value_view.setText(imAddress);
				}
				break;
			case ADDRESS:
				AddressDetails address = contactDetails.address.get(item.index);
				String addrcity = address.getCity();
				String addrcountry = address.getCountry();
				String custaddrtext = address.getCustomlabel();
				String addrformatted = address.getFormattedaddress();
				String addrneighbour = address.getNeighbourhood();
				String addrpob = address.getPobox();
				String addrpostcode = address.getPostcode();
				String addrregion = address.getRegion();
				String addrstreet = address.getStreet();
				String addrtype = address.getType();
				if (custaddrtext == null)
				{
					custaddrtext = "";
				}
				// Types 1 to 3 have fixed labels; "0" or a missing type uses the custom label
				// followed by " Address", or "Custom Address" when it is blank.
				if (addrtype != null)
				{
					if (addrtype.equalsIgnoreCase("1"))
					{
						usage_view.setText("Home address");
					}
					if (addrtype.equalsIgnoreCase("2"))
					{
						usage_view.setText("Work address");
					}
					if (addrtype.equalsIgnoreCase("3"))
					{
						usage_view.setText("Other address");
					}
					if (addrtype.equalsIgnoreCase("0"))
					{
						if (custaddrtext != null)
						{
							if (custaddrtext.trim().equalsIgnoreCase(""))
							{
								usage_view.setText("Custom Address");
							}
							else
							{
								usage_view.setText(custaddrtext + " Address");
							}
						}
						else
						{
							if (custaddrtext.trim().equalsIgnoreCase(""))
							{
								usage_view.setText("Custom Address");
							}
							else
							{
								usage_view.setText(custaddrtext + " Address");
							}
						}
					}
				}
				else
				{
					if (custaddrtext != null)
					{
						if (custaddrtext.trim().equalsIgnoreCase(""))
						{
							usage_view.setText("Custom Address");
						}
						else
						{
							usage_view.setText(custaddrtext + " Address");
						}
					}
					else
					{
						usage_view.setText("Address");
					}
				}
				String addStr = "";
				// Becomes true once any part has been written, so each later part gets a leading
				// comma.
				boolean needComa = false;
				// A non-blank formatted address is shown as is; otherwise the non-blank parts are
				// joined with commas in the order street, PO box, neighbourhood, city, postcode,
				// region, country, so street "1 Main St" and city "Springfield" with the rest
				// blank give "1 Main St,Springfield".
				if (addrformatted != null && !addrformatted.trim().equalsIgnoreCase(""))
				{
					addStr += addrformatted;
				}
				else
				{
					if (addrstreet != null && !addrstreet.trim().equalsIgnoreCase(""))
					{
						addStr += addrstreet;
						if (!needComa)
						{
							needComa = true;
						}
					}
					if (addrpob != null && !addrpob.trim().equalsIgnoreCase(""))
					{
						if (!needComa)
						{
							addStr += addrpob;
							needComa = true;
						}
						else
						{
							addStr += "," + addrpob;
						}
					}
					if (addrneighbour != null && !addrneighbour.trim().equalsIgnoreCase(""))
					{
						if (!needComa)
						{
							addStr += addrneighbour;
							needComa = true;
						}
						else
						{
							addStr += "," + addrneighbour;
						}
					}
					if (addrcity != null && !addrcity.trim().equalsIgnoreCase(""))
					{
						if (!needComa)
						{
							addStr += addrcity;
							needComa = true;
						}
						else
						{
							addStr += "," + addrcity;
						}
					}
					if (addrpostcode != null && !addrpostcode.trim().equalsIgnoreCase(""))
					{
						if (!needComa)
						{
							addStr += addrpostcode;
							needComa = true;
						}
						else
						{
							addStr += "," + addrpostcode;
						}
					}
					if (addrregion != null && !addrregion.trim().equalsIgnoreCase(""))
					{
						if (!needComa)
						{
							addStr += addrregion;
							needComa = true;
						}
						else
						{
							addStr += "," + addrregion;
						}
					}
					if (addrcountry != null && !addrcountry.trim().equalsIgnoreCase(""))
					{
						if (!needComa)
						{
							addStr += addrcountry;
							needComa = true;
						}
						else
						{
							addStr += "," + addrcountry;
						}
					}
				}
				value_view.setText(addStr);
				break;
			case NICK:
				NicknameDetails custnick = contactDetails.nicks.get(item.index);
				String custtext = custnick.getCustomLabel();
				String custval = custnick.getNick();
				String custType = custnick.getNickType();
				// Nickname types map to fixed labels; "0" or a missing type shows the custom label
				// itself, falling back to "Nickname" when it is null or blank. A null nickname
				// leaves the row unfilled.
				if (custval != null)
				{
					if (custType != null)
					{
						if (custType.equalsIgnoreCase("1"))
						{
							usage_view.setText("Nickname");
						}
						if (custType.equalsIgnoreCase("5"))
						{
							usage_view.setText("Nickname Initials");
						}
						if (custType.equalsIgnoreCase("3"))
						{
							usage_view.setText("Nickname Maiden");
						}
						if (custType.equalsIgnoreCase("2"))
						{
							usage_view.setText("Nickname Other");
						}
						if (custType.equalsIgnoreCase("4"))
						{
							usage_view.setText("Nickname Short");
						}
						if (custType.equalsIgnoreCase("0"))
						{
							if (custtext != null)
							{
								if (custtext.trim().equalsIgnoreCase(""))
								{
									usage_view.setText("Nickname");
								}
								else
								{
									usage_view.setText(custtext);
								}
							}
							else
							{
								usage_view.setText("Nickname");
							}
						}
					}
					else
					{
						if (custtext != null)
						{
							if (custtext.trim().equalsIgnoreCase(""))
							{
								usage_view.setText("Nickname");
							}
							else
							{
								usage_view.setText(custtext);
							}
						}
						else
						{
							usage_view.setText("Nickname");
						}
					}
					value_view.setText(custval);
				}
				break;
			case ORGANISATION:
				OrganizationDetails orgdata = contactDetails.organization.get(item.index);
				String com = orgdata.getCompany();
				String title = orgdata.getTitle();
				String department = orgdata.getDepartment();
				String desc = orgdata.getJobdesc();
				String location = orgdata.getLocation();
				String org = orgdata.getPhoneticname();
				// Each non-blank field adds one labelled line ending in a newline, so a shown
				// value always ends with a newline and an organisation with no fields shows an
				// empty value.
				String text = "";
				if (com != null && !com.trim().equalsIgnoreCase(""))
				{
					text += "Company:" + com + "\n";
				}
				if (title != null && !title.trim().equalsIgnoreCase(""))
				{
					text += "Title: " + title + "\n";
				}
				if (department != null && !department.trim().equalsIgnoreCase(""))
				{
					text += "Department: " + department + "\n";
				}
				if (desc != null && !desc.trim().equalsIgnoreCase(""))
				{
					text += "Job Description: " + desc + "\n";
				}
				if (location != null && !location.trim().equalsIgnoreCase(""))
				{
					text += "Location: " + location + "\n";
				}
				if (org != null && !org.trim().equalsIgnoreCase(""))
				{
					text += "Phonetic Name: " + org + "\n";
				}
				value_view.setText(text);
				usage_view.setText("Organisation");
				break;
			case NOTE:
				
				String text_data = "";
				// Element 0 of each note array is skipped, null elements are dropped and the rest
				// are joined with no separator; {"x", "Call", " back"} shows "Call back".
				String[] notedata = contactDetails.note.get(item.index);
				int length_string = notedata.length;
				for (int i = 0; i < length_string; i++)
				{
					if (notedata[i] != null)
					{
						if (i > 0)
						{
							text_data += notedata[i];
						}
					}
				}
				usage_view.setText("Notes");
				value_view.setText(text_data);
				break;
			case WEBSITE:
				WebsiteDetails website = contactDetails.website.get(item.index);
				String url = website.getWebsite();
				String type = website.getType();
				// Website types use an else-if chain, so unlike the other fields an unknown or
				// missing type falls back to the label "Website".
				if (url != null)
				{
					if (type != null)
					{
						if (type.equalsIgnoreCase("2"))
						{
							usage_view.setText("Blog");
						}
						else if (type.equalsIgnoreCase("6"))
						{
							usage_view.setText("Ftp");
						}
						else if (type.equalsIgnoreCase("4"))
						{
							usage_view.setText("Home");
						}
						else if (type.equalsIgnoreCase("1"))
						{
							usage_view.setText("Homepage");
						}
						else if (type.equalsIgnoreCase("7"))
						{
							usage_view.setText("Other");
						}
						else if (type.equalsIgnoreCase("3"))
						{
							usage_view.setText("Profile");
						}
						else if (type.equalsIgnoreCase("5"))
						{
							usage_view.setText("Work");
						}
						else
						{
							usage_view.setText("Website");
						}
					}
					else
					{
						usage_view.setText("Website");
					}
					value_view.setText(url);
				}
				break;
			}
			return view;
		}
	}
	
	/**
	 * Downloads one photo file in the background and reports back through the fragment reference,
	 * which setActivity can swap or clear.
	 */
	private class DownloadTask extends AsyncTask<String, Void, Void>
	{
		/**
		 * Set in onPostExecute so setActivity can deliver a completion that happened while no
		 * fragment was attached.
		 */
		private boolean completed = false;
		/**
		 * doInBackground overwrites it with the path returned by getFileFromServer, so after
		 * completion it holds the saved file's path, or an empty string when no file name was
		 * chosen.
		 */
		private String	strResult	=	"";
		private MyContactDetailsFragment	activity;
		
		private DownloadTask(MyContactDetailsFragment activity)
		{
			this.activity = activity;
		}// end constructor
		
		public	String	getResult()
		{
			return	strResult;
		}// end method
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}
		
		@Override
		protected Void doInBackground(String... data)
		{
			// These positions must match the argument order of the executeOnExecutor call in
			// onCreateView.
			String fileName = data[0];
			String imgPath = data[1];
		    String pwd = data[2];
			String enckey = data[3];
			String hid = data[4];
			String localpath = data[5];
			// do the download
            strResult	=	getFileFromServer(fileName, imgPath, pwd, enckey, hid, localpath);
	        return null;
		}
        
		/**
		 * Runs on the UI thread, so the fragment callback may touch views; it is not called if the
		 * task was cancelled.
		 */
		protected void onPostExecute(Void result)
		{
			completed = true;
			notifyActivityTaskCompleted();
		}
		
		/**
		 * Called with null from onDestroyView; if the download already finished, a non-null
		 * fragment passed in gets the completion right away.
		 */
		private void setActivity(MyContactDetailsFragment activity)
		{
			this.activity = activity;
			if (completed)
			{
				notifyActivityTaskCompleted();
			}// end if
		}
		
		private void notifyActivityTaskCompleted()
		{
			if (null != activity)
			{
				activity.onDownloadTaskCompleted();
			}
		}
        
        /**
         * Returns the local path written to, which stays empty when the server reports an error or
         * the request fails before a file name is chosen.
         */
        private		String getFileFromServer(String fileName, String imgPath, String pwd, String enckey, String hid, String localpath)
        {
                String filepath = "", strVal = "", folderName = "";
                File fileDir;
                folderName = localpath;
                fileDir = new File(folderName);
                // Creates the cache folder so the FileOutputStream below can open a file inside
                // it.
                if (!fileDir.exists())
                fileDir.mkdirs();
                settings	=	mContext.getSharedPreferences("IBackupPrefFile", 0);
    			strUsername = settings.getString("username", strUsername);
    			strPassword = settings.getString("password", strPassword);
    			acctType = settings.getString("acctype", acctType);
            	// An empty key defaults to the username; for "evs" accounts it is then replaced by
            	// the stored encrypted key, decrypted when non-empty, or by an empty string.
            	if(enckey == null || enckey.equals(""))
				{
					enckey = strUsername;
				}// end if
				if (acctType.equalsIgnoreCase("evs"))
    			{
    				enckey = settings.getString("encpassword", "");
    				if(enckey	==	null)
    				{
    					enckey	=	"";
    				}
    				if(enckey != null && !enckey.equalsIgnoreCase(""))
					{
						enckey	=	Utility.getDecryptedPvtKey(getActivity().getApplicationContext(), enckey);
					}// end if
    			}// end if 
				// Non-evs accounts post to the fixed restore address in ServerList; evs accounts
				// post to a downloadFile path on the server name kept in preferences.
				String strUrl	=	ServerList.nonEVSRestoreURL;	
         		if(acctType.equalsIgnoreCase("evs"))
    			{
    				String strServername = settings.getString("servername", "");
    				strUrl	=	"https://" + strServername + "/evs/downloadFile";
    			}// end if
            	BufferedInputStream in = null;
				InputStream is = null;
				FileOutputStream fOut = null;
            	try
            	{
    				is =	OpenHttpConnectionForFileDownload(strUrl, strUsername, strPassword, fileName, imgPath, "1", enckey, hid);
    				in = new BufferedInputStream(is);
    				// The RESTORE_STATUS header decides the branch: ERROR means the body is an XML
    				// error document, anything else means the body is the file itself.
    				if(strRestoreStatus.equalsIgnoreCase("ERROR"))
    				{
	    				ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    	    		// The whole error body is buffered and decoded as UTF-8 before parsing; a
	    	    		// blank body is reported as the server not responding.
	    	    		byte[] buffer = new byte[8000];
	    	    		int read;
	    	    		while ((read = is.read(buffer)) >= 0)
    	                {
	    	    			baos.write(buffer, 0, read);
    	                }// end while

	    	    		byte[] resBuff = baos.toByteArray();
	    	    		String res = new String(resBuff, "UTF-8");
	    	    		if(res.trim().equals(""))
	    				{
	    					strResult	=	"Server not responding";
	    				}// end if
	    	    		else
	    	    		{
	    	    			// The parser mode differs between evs and other accounts.
	    	    			if (acctType.equalsIgnoreCase("evs"))
	    	    				parser = new XMLParser(8, getActivity().getApplicationContext());
	    	    			else
	    	    				parser = new XMLParser(6, getActivity().getApplicationContext());
	    	    			parser.parseDocument(res);
	    					strResponse	=	parser.getResponse();
    						String errMsg = parser.getErrorMessage();
	    					// Credential and account errors wipe stored data through
	    					// Utility.deleteAlldata and show a toast; an invalid server address
	    					// starts a background server lookup; temporary unavailability only
	    					// shows a toast; any other message is kept as the result.
	    					if (errMsg.equalsIgnoreCase("invalid username or password") || errMsg.equalsIgnoreCase("INVALID PASSWORD"))
		    		        {
		                    	Utility.deleteAlldata(mContext.getApplicationContext());
				                Utility.showToast(mContext.getApplicationContext(), mContext.getResources().getString(R.string.ERROR_PASSWORD_CHANGE));
		    		        }
		    		        else if (errMsg.indexOf("INVALID SERVER ADDRESS") != -1)
		    		        {
		    		        	//to get server url on api fail
		    		            getServerThreadCall();
		    		        }
		    		        else if (errMsg.equalsIgnoreCase("AUTHENTICATION FAILED"))
		    		        {
		    		        	Utility.deleteAlldata(mContext.getApplicationContext());
								Utility.showToast(mContext.getApplicationContext(), mContext.getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
		    		        }
		    		        else if (errMsg.equalsIgnoreCase("ACCOUNT NOT YET CONFIGURED"))
		    		        {
		    		        	Utility.deleteAlldata(mContext.getApplicationContext());
		    		        	Utility.showToast(mContext.getApplicationContext(), mContext.getResources().getString(R.string.account_not_yet_configured));
		    		        }
		    		        else if(errMsg.equalsIgnoreCase("you are trying to access a canceled account.")){
		                    	   
		                    	   Utility.deleteAlldata(mContext.getApplicationContext());
		                           Utility.showToast(mContext.getApplicationContext(), mContext.getResources().getString(R.string.try_to_access_cancelled_account));

		                   }
		                   else if (errMsg.indexOf("Your account is temporarily unavailable") != -1)
		                   {
		                	   Utility.showToast(mContext.getApplicationContext(), mContext.getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
		                   }
		                   else
		                   {
		                	   strResult	=	parser.getErrorMessage();
		                   }
    	    		    }
    				}// end if
    				else
    				{
            		    // If the file cannot be created under its own name, a fixed base name with
            		    // the original extension is tried; a second failure goes to the outer
            		    // catch blocks.
            		    try
                        {
                                filepath = folderName + "/" + fileName;
                                fOut = new FileOutputStream(filepath);
                        }
                        catch(Exception ex)
                        {
                                strVal = fileName.substring(fileName.lastIndexOf(".") + 1);
                                String timestamp = "sdsdsdf";
                                String tempfile = timestamp + "." + strVal;
                                filepath = folderName + "/" + tempfile;
                                fOut = new FileOutputStream(filepath);
                        }
    					byte[] buffer = new byte[1024];
        	    		int read;
        	    		// Copies until read returns 0 or -1; the buffered stream wraps the
        	    		// connection stream, already gzip-decoded when needed.
        	    		while ((read = in.read(buffer)) > 0)
                        {
                                fOut.write(buffer, 0, read);
                        }
        	    		strResult	=	"SUCCESS";
    				}// end else
                }
            	catch (ClientProtocolException e)
            	{
            		// Failures inside OpenHttpConnectionForFileDownload other than
            		// ClientProtocolException arrive as a plain IOException and so reach the
            		// generic message below.
            		strResult	=	"Protocol not working(401 Unauthorised.) ";
            	}
            	catch (MalformedURLException e)
        		{
        			strResult	=	"Invalid Url";
        		}
        		catch (ProtocolException e)
        		{
        			strResult	=	"Protocol not working(2000 Connection failed.) ";
        		}
        		catch(FileNotFoundException e)
        		{
        			strResult	=	"Unable to download the file";
        		}
        		catch(Exception e)
        		{
        			strResult	=	"Operation failed.Try again.";
        		}
            	finally
                {
        			// All three closes share one try, so the first failure skips the remaining
        			// closes and only sets strError.
        			try
    				{
            			in.close();
            			fOut.close();
            			is.close();
    				}// end try
    				catch(Exception e)
    				{
    					strError	=	"error";
    				}// end catch
                }// end finally
                return filepath;
        }
        
        /**
         * The lookup runs on a new plain thread, and start() returns at once, so the download task
         * finishes without waiting for it.
         */
        private void getServerThreadCall() 
		{
			// Creating thread object and calling run method
			Runnable runnable = new Runnable() {
				public void run() {
					// The application context is read on the new thread, which may run after the
					// fragment has left its activity.
					SharedPreferences settings1  = mContext.getSharedPreferences("IBackupPrefFile", 0);
					String username			     = settings1.getString("username", "");
					String password				 = settings1.getString("password", "");
					HttpUtils.getServerAddress(username, password, mContext);
				}
			};
			Thread mythread = new Thread(runnable);
			mythread.start();

		}
        /**
         * Posts form-encoded credentials and the remote path and returns the response stream,
         * which the caller reads and closes.
         */
        private InputStream OpenHttpConnectionForFileDownload(
    			String url,String username,String password, String fileName, String imgPath, String pwd, String enckey, String hid) throws IOException
        {
    		InputStream	in1 = null;
    		String strParam	=	"";
    		//pwd is version
    		if(enckey == null)
			{
				enckey = "";
			}// end if
    		// Re-reads the account type from settings, which getFileFromServer must have loaded
    		// before this call.
    		acctType = settings.getString("acctype", acctType);
    		try
    		{
    				// The two account kinds use different field names; evs sends the key only when
    				// non-empty, while the other kind always sends ENCPWD and HID, even when
    				// empty.
    				if(acctType.equalsIgnoreCase("evs"))
    				{
    					strParam	=	"uid="+URLEncoder.encode(username, "UTF-8");
    				    strParam += "&pwd="+URLEncoder.encode(password, "UTF-8");
    				    strParam += "&p="+URLEncoder.encode(imgPath, "UTF-8");
    				    strParam += "&version="+URLEncoder.encode(pwd, "UTF-8");  		
    				    if(!enckey.equals(""))
    				    {
    				    	strParam += "&pvtkey=" + URLEncoder.encode(enckey, "UTF-8");
    				    }// end if
    				}// end if
    				else
    				{
    					strParam	=	"USERNAME="+URLEncoder.encode(username, "UTF-8");
    				    strParam += "&PASSWORD="+URLEncoder.encode(password, "UTF-8");
    				    strParam += "&PATH="+URLEncoder.encode(imgPath, "UTF-8");
    				    strParam += "&ENCPWD="+URLEncoder.encode(enckey, "UTF-8");
    				    strParam += "&HID="+URLEncoder.encode(hid, "UTF-8");
    				    strParam += "&VERSION="+URLEncoder.encode(pwd, "UTF-8");
    				}// end else
    				URL	urlObj = new URL(url);
    				HttpsURLConnection httpConn = (HttpsURLConnection) urlObj.openConnection();
    				try
					{
    					// The socket factory comes from Utility.getSSLSocketFactory_Certificate;
    					// its checked exceptions become IOExceptions, which the outer catch then
    					// replaces with the no-connection message.
    					httpConn.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(getActivity().getApplicationContext()));
					}// end try
					catch(CertificateException e)
					{
						throw new IOException(getActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));
					}
					catch(NoSuchAlgorithmException e)
					{
						throw new IOException(getActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));
					}
					catch(KeyStoreException e)
					{
						throw new IOException(getActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));
					}
					catch(KeyManagementException e)
					{
						throw new IOException(getActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));
					}
    				httpConn.setRequestMethod("POST");
    				// Gzip is requested here and undone below when the response declares it, so
    				// the caller reads plain bytes either way.
    				httpConn.setRequestProperty("Accept-Encoding", "gzip");
    				httpConn.setUseCaches(false);
    				httpConn.setDoInput(true);
    				httpConn.setDoOutput(true);
    				// Writing and closing the body sends the request; getHeaderField then waits
    				// for the response headers.
    				DataOutputStream wr = new DataOutputStream(httpConn.getOutputStream());
    				wr.writeBytes(strParam);
    				wr.flush();
    				wr.close();
    				strRestoreStatus	=	httpConn.getHeaderField("RESTORE_STATUS");
    				if(strRestoreStatus	==	null)
    				{
    					// An absent header becomes empty so the caller's equalsIgnoreCase check
    					// cannot fail on null.
    					strRestoreStatus	=	"";
    				}// end if
    				in1 = httpConn.getInputStream();
    				String contentEncoding = httpConn.getContentEncoding();
    				if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip"))
    					in1 = new GZIPInputStream(in1);
    				return in1;
    		}
        		catch (ClientProtocolException e)
        		{
        			throw new	ClientProtocolException(e.getMessage());
        		}
           		catch (IOException e) 
        		{
    		      // Every IOException, including the certificate ones thrown above, leaves with
    		      // this one message.
    		      throw new IOException("No Internet Connection");
    		    }
        	}
        
	}
	
	/**
	 * Reads the path stored by the task; an empty or unreadable path leaves the current image
	 * unchanged.
	 */
	public void onDownloadTaskCompleted()
	{
		String result	=	downloadTask.getResult();
		File file = new File(result);
		FileInputStream stream_image = null;
		if (file.exists() && file.canRead())
		{
			try
			{
				stream_image = new FileInputStream(result);
			}
			catch(FileNotFoundException e)
			{
				e.printStackTrace();
			}
			Bitmap bitmap_image = BitmapFactory.decodeStream(stream_image);
			imgView.setImageBitmap(bitmap_image);
			closeQuietly(stream_image);
		}
	}
	
	@Override
	public void onClick(View v)
	{
		int id = v.getId();
		if (id == R.id.restoreButton)
		{
						// Runtime permission checks exist from API 23; older versions start the
						// restore directly. When a permission is missing, the restore starts later
						// from onResume once the request is answered.
						if(Build.VERSION.SDK_INT >= 23)
						{
							if(hasStoragePermissionsForSave())
								launchRestoreTask(false);
						}// end if
						else{
							launchRestoreTask(false);
						}
		}
		else if (id == R.id.shareButton)
		{
								// The export dialog gets only the MIME type; its chosen intent
								// comes back through doSomethingWithReceivedIntent.
								Bundle	noteInfo	=	new Bundle();
								noteInfo.putString("mimetype", "text/*");
							 	showExportDialog(noteInfo);
		}
	}
	
	/**
	 * function to check the already allowed permissions and change the list of permissions based on requirement
	 * 
	 * @return
	 */
	private boolean hasStoragePermissionsForSave()
	{

		// Refreshes the missing list first; after a permanent denial the settings dialog is shown
		// instead of a new request.
		checkStoragePermissions();
		if (null != list && list.size() > 0)

		{
			hasStoragePermissionsForSave = false;
			if (neverAskAgainClickedForStorage)
				showneverAskAgainDialogForStorage();
			else
				requestPermissions(storagePermissions, 229);
		}// end if
		else
			hasStoragePermissionsForSave = true;

		return hasStoragePermissionsForSave;
	}// end method
	
	private void checkStoragePermissions()
	{
		// Cleared first so permissions granted since the last call drop out.
		list.clear();

		if ((getContext().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) && (!list.contains(Manifest.permission.READ_EXTERNAL_STORAGE)))
			list.add(Manifest.permission.READ_EXTERNAL_STORAGE);

		if ((getContext().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) && (!list.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)))
			list.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (getContext().checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED && (!list.contains(Manifest.permission.READ_CONTACTS)))
			list.add(Manifest.permission.READ_CONTACTS);

		if (getContext().checkSelfPermission(Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED && (!list.contains(Manifest.permission.WRITE_CONTACTS)))
			list.add(Manifest.permission.WRITE_CONTACTS);

	}

	// end method

	/**
	 * shows the dialog that sends the user to the app settings once the permissions were permanently denied
	 */
	private void showneverAskAgainDialogForStorage()
	{
		// The message always names both groups; ArrayList.toString gives "[Storage, Contacts]" and
		// removing the brackets leaves "Storage, Contacts".
		ArrayList<String> deniedGroups = new ArrayList<String>();
		if (!deniedGroups.contains("Storage"))
			deniedGroups.add("Storage");
		if (!deniedGroups.contains("Contacts"))
			deniedGroups.add("Contacts");
		String groups = deniedGroups.toString().replace("[", "").replace("]", "");
		textDialogSettings.setText(getResources().getString(R.string.permission_deny_rationale) + " " + groups);
		Button openSettings = (Button) dialogForOpenSettings.findViewById(R.id.button);
		openSettings.setText("Open Settings");
		openSettings.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialogForOpenSettings.dismiss();
				Utility.startInstalledAppDetailsActivity(getActivity());
			}
		});
		dialogForOpenSettings.show();
	}// end method

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, int[] grantResults)
	{

		switch(requestCode)
		{
		// Any denial clears the granted flag; a denial for which
		// shouldShowRequestPermissionRationale returns false is taken as a permanent refusal, so
		// later clicks go to the settings dialog.
		case 229:
				hasStoragePermissionsForSave = true;
				for (int i = 0; i < permissions.length; i++)
				{
					String permission = permissions[i];
					if (grantResults[i] == PackageManager.PERMISSION_DENIED)
					{
						hasStoragePermissionsForSave = false;
						if (!shouldShowRequestPermissionRationale(permission))
                             neverAskAgainClickedForStorage = true;
					}// end if
				}// end for

				// The restore is not started here; onResume picks up the flag.
				if(hasStoragePermissionsForSave)
				{
					restoreClicked	=	true;
				}
				break;		
			}// end switch
	}// end method


	@Override
	public void onResume()
	{
		super.onResume();
		// A restore requested while permissions were being asked for starts here once, since the
		// flag is cleared before launching.
		if(restoreClicked)
		{
			restoreClicked			=	false;
			launchRestoreTask(false);
		}
	}
	
	
	/**
	 * Detaching any earlier "dialog" fragment in the same transaction keeps a single tagged
	 * dialog; this fragment is set as the export dialog's target with request code 4000.
	 */
	void showExportDialog(Bundle noteInfo)
	{
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		Fragment prev = getFragmentManager().findFragmentByTag("dialog");
		if (prev != null)
		{
			ft.detach(prev);
		}// end if	
		ExportDialogFragment	exportDialog1	=	new ExportDialogFragment();
		exportDialog1.setArguments(noteInfo);
		exportDialog1.setTargetFragment(this, 4000);
		exportDialog1.show(ft, "dialog");

	}// end method

	
	/**
	 * method to remove the dialogs
	 */
	public void removeDialog()
	{
		try
		{
			DialogFragment	dialog	=	(DialogFragment) getFragmentManager().findFragmentByTag("dialog");
	        if (dialog != null)
			{
				dialog.dismiss();
			}
		}
		catch(Exception exception)
		{
			
		}
	}// end method
	/**
	 * Action id 5 is shown by launchRestoreTask and 3 by launchShareTask; the previous tagged
	 * dialog is detached in the same transaction.
	 */
	void showDialog(int actionId)
	{
		
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		Fragment prev = getFragmentManager().findFragmentByTag("dialog");
		if (prev != null)
		{
			ft.detach(prev);
		}
		// Create and show the dialog.
		ContactDialogFragment contactDialogFragment	=	new ContactDialogFragment(actionId, this);
		contactDialogFragment.show(ft, "dialog");
		
	}// end method
	
	/**
	 * Differs from showDialog by passing this fragment to show rather than to the constructor.
	 */
	void showOptionDialog(int actionId)
	{
		FragmentTransaction ft										   = getFragmentManager().beginTransaction();
		Fragment            prev									   = getFragmentManager().findFragmentByTag("dialog");
		if (prev != null)
		{
			ft.detach(prev);
		}
		ContactDialogFragment contactDialogFragment	=	new ContactDialogFragment(actionId, null);
		contactDialogFragment.show(ft, "dialog", this);
	}// end method


	void launchRestoreTask(boolean isShare)
	{
		// Any open dialog is removed before the progress dialog is shown, so only one "dialog"
		// fragment exists.
		removeDialog();
		showDialog(5);
		
		// The task works on lists, so the single contact is wrapped together with one true entry
		// in the parallel check list.
		ArrayList<ContactDetails> contactList	=	new ArrayList<ContactDetails>();
		contactList.add(contactDetails);

		ArrayList<Boolean>	checkList	=	new ArrayList<Boolean>();
		checkList.add(true);
        // The two branches differ only in the final flag, which equals isfromShare.
        if (isfromShare)
        {
			restoreContactsTask = new RestoreContactsTask(this, getActivity(), isShare, checkList, contactList, strversion, this.isMyPhone, this.path, true);
        }// end if
        else
        {
			restoreContactsTask	=	new RestoreContactsTask(this, getActivity(), isShare, checkList, contactList, strversion, this.isMyPhone, this.path, false);
        }// end else
		// Thread pool execution as in onCreateView, so the restore does not wait behind the photo
		// download.
		if (Build.VERSION.SDK_INT >= 14)
		{
			restoreContactsTask.executeOnExecutor(RestoreContactsTask.THREAD_POOL_EXECUTOR);
		}// end if
		else
		{
			restoreContactsTask.execute();
		}//end else
	}// end method
	
	void launchShareTask()
	{
			// Share follows the same pattern as restore: progress dialog, single-contact lists,
			// then the task, whose completion arrives in onShareContactTaskCompleted.
			showDialog(3);
		
			ArrayList<ContactDetails> contactList	=	new ArrayList<ContactDetails>();
			contactList.add(contactDetails);
			
			ArrayList<Boolean>	checkList			=	new ArrayList<Boolean>();
			checkList.add(true);

			shareContactsTask	=	new ShareContactsTask(getActivity(), this, checkList, contactList, strversion, this.isMyPhone);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			{
				shareContactsTask.executeOnExecutor(ShareContactsTask.THREAD_POOL_EXECUTOR);
			}// end if
			else
			{
				shareContactsTask.execute();
			}// end else
	}// end method

	@Override
	public void onRestoreContactTaskCompleted()
	{
		 // The toast is shown whenever the task reports completion; this method reads no result
		 // from the task.
		 removeDialog();
		Utility.showToast(getActivity().getApplicationContext(), "Contacts restored");
	}// end method
	
	@Override
	public void onShareContactTaskCompleted()
	{
		 removeDialog();
		// On success the exported file is exposed through the FileProvider authority made of the
		// package name plus ".provider", which must match the provider the app declares.
		if (shareContactsTask.result)
		{	
			
            // finally, send the uri
		    Uri imageUri = FileProvider.getUriForFile(
	                getActivity().getApplicationContext(),
	                getActivity().getApplicationContext().getPackageName()+".provider",
	                new File(shareContactsTask.getPath()));
			imageReturnedIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
			settings = getActivity().getSharedPreferences("IBackupPrefFile", 0);
	        String firstname = settings.getString("firstname", "");
	        String lastname = settings.getString("lastname", "");
	        // The subject uses the stored first and last name, or the username when both are
	        // empty; first name "Ann" with an empty last name gives "Ann  shared files with you"
	        // with two spaces.
	        if (firstname.equalsIgnoreCase("") && lastname.equalsIgnoreCase("")){
	        	 String username = settings.getString("username", "");
		            
		            imageReturnedIntent.putExtra(Intent.EXTRA_SUBJECT, username + " shared files with you");
	        }
	        else{
	            imageReturnedIntent.putExtra(Intent.EXTRA_SUBJECT, firstname + " " + lastname + " shared files with you");
	        }
	        // The body is the contactshare.html asset with $USERNAME$ filled in, rendered to
	        // styled text by Html.fromHtml.
	        String msg =    generateMailContentContactShare_template(getActivity().getApplicationContext());
	        imageReturnedIntent.putExtra(Intent.EXTRA_TEXT,Html.fromHtml(msg));
	        
			// imageReturnedIntent must have been set by doSomethingWithReceivedIntent before this
			// runs.
			startActivity(imageReturnedIntent);
		}
		else
		{
			Utility.showToast(getActivity().getApplicationContext(), "Unable to share contacts");
		}
	}// end method

	
	@Override
	public void onCancel(DialogInterface dialog)
	{
		// Stops whichever of the restore and share tasks have been created.
		cancelRestoreContactTask();
	}
	
	void cancelRestoreContactTask()
	{
		if (restoreContactsTask != null)
		{
			restoreContactsTask.cancel(true);
		}
		if(shareContactsTask	!=	null)
		{
			shareContactsTask.cancel(true);
		}
	}
	
	private	String	Content	=	"Hello!\nEmail address has shared mobile contacts with you! You can import or download the shared contacts from the attachment.\n&contacts.vcf&";
	
	/**
	 * reads an asset file into a single string
	 * @param context
	 * @return
	 */
		private static String readAssetFile(String file,Context context) {
			// Lines are appended without their line breaks, so the HTML comes back as one line; a
			// read failure returns whatever was read so far.
			StringBuilder returnString = new StringBuilder();
		    InputStream fIn = null;
		    InputStreamReader isr = null;
		    BufferedReader input = null;
		    try {
		        fIn = context.getAssets().open(file);
		        isr = new InputStreamReader(fIn);
		        input = new BufferedReader(isr);
		        String line = "";
		        while ((line = input.readLine()) != null) {
		            returnString.append(line);
		        }
		    } catch (IOException e) {
		        e.printStackTrace();
		    } finally {
		        // Closed from the outermost wrapper inward; closing a stream that the wrapper
		        // already closed has no further effect.
		        closeQuietly(input);
		        closeQuietly(isr);
		        closeQuietly(fIn);
		    }
		    return returnString.toString();
		}
		
		/**
		 * Ignores null and prints, rather than throws, a failure to close.
		 */
		private static void closeQuietly(Closeable c) {
			if (c != null) {
				try {
					c.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		private static String getUSERNAME(Context context){
			SharedPreferences settings = context.getSharedPreferences(
					"IBackupPrefFile", 0);
			return settings.getString("username","");
		}
		
	private static String generateMailContentContactShare_template(Context context){
	        String content = "";
	        content+=readAssetFile("contactshare.html", context);
	        // Every $USERNAME$ in the template is replaced with the stored username, or with an
	        // empty string if none is saved.
	        content = content.replace("$USERNAME$",""+getUSERNAME(context));    
	        return content;
	}
}// end class
