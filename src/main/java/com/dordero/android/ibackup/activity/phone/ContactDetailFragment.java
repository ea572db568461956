/*
 * Shows one backed-up contact in detail and lets the user restore it to the device or share it as
 * a file. onCreateView reads the contact and options from the fragment arguments, fills in the
 * header name and photo, then builds a DetailRowAdapter whose constructor inflates every row
 * straight into expandLayout. The photo is read from local storage when it is already there;
 * otherwise PhotoLoadTask downloads it over HTTPS and calls back loadPhoto. Restore and share both
 * check a trusted-device flag first and resume through onActivityResult after verification, while
 * progress and chooser dialogs share the tag "dialog" so a new one replaces the old.
 */
package com.dordero.android.ibackup.activity.phone;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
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
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dordero.android.ibackup.activity.R;
import com.dordero.android.ibackup.activity.ServerList;
import com.dordero.android.ibackup.activity.trustedDevice.SendTrustedDeviceOTPTask;
import com.dordero.android.ibackup.activity.trustedDevice.TrustedDeviceActivity;

import app.model.Contact;
import app.model.CustomField;
import app.model.EmailEntry;
import app.model.InstantMessage;
import app.model.LabeledEntry;
import app.model.OrganizationInfo;
import app.model.PhoneNumber;
import app.model.PostalAddress;
import app.model.UrlEntry;

import app.backup.AppPreferences;
import app.backup.AccountLoginHelper;
import app.backup.ShareChooserFragment;
import app.backup.Utility;
import app.backup.XmlResponseHandler;

import app.permission.PermissionHelper;
import app.permission2.PermissionGroups;
import app.permission2.StoragePermissions;
import category.PermissionType;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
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
 * Acts as its own click, restore-finished, export-ready, share-target and dialog-cancel listener,
 * so every async step of restore and share reports back to this fragment.
 */
public class ContactDetailFragment extends Fragment implements
		android.view.View.OnClickListener,ContactsRestoreTask.OnTaskFinishedListener, ExportTask.ShareListener, ShareChooserFragment.ShareTargetListener, DialogInterface.OnCancelListener {
	
	/**
	 * Assigned in onShareReady and downloadPhoto; openDownloadStream reads it and relies on
	 * downloadPhoto having set it first within the same background run.
	 */
	private SharedPreferences prefs;
	/**
	 * Application context captured in onAttach, used by the background download's error handling
	 * and by the reconnect thread, so it does not hold on to the activity.
	 */
	Context context;
	ScrollView scrollView;
	/**
	 * Root row container; onCreateView gives it a translucent background.
	 */
	ViewGroup linearLayout;
	/**
	 * Container that the DetailRowAdapter constructor fills with header rows, an optional divider
	 * and the remaining rows; it must be found before the adapter is built.
	 */
	LinearLayout expandLayout;
	 /**
	  * Held so cancelTasks can stop the restore when the progress dialog is cancelled.
	  */
	 ContactsRestoreTask contactsRestoreTask ;
	ExportTask exportTask;
	
	/**
	 * Intent chosen in the share chooser and kept until the export finishes; onShareReady then
	 * adds the file URI, subject and text and launches it.
	 */
	Intent shareIntent;
	
	ImageView imageView;
	
	 private XmlResponseHandler responseParser;
	 DetailRowAdapter adapter;
	 
	TextView nameView;
	
	Button restoreButton;
	Button shareButton;
	/**
	 * Replaced in onCreateView by the serialized contact from the arguments; the default instance
	 * only exists until then.
	 */
	Contact contact=new Contact();
	/**
	 * Written by downloadPhoto from the parsed server reply when the response carries an error
	 * status.
	 */
	String serverResult;
	/**
	 * Set to "error" by downloadPhoto when closing its streams throws.
	 */
	String downloadError;
	/**
	 * Value "evs" selects the download URL, the parameter names and the key source in
	 * PhotoLoadTask; it is reloaded from preferences before each use.
	 */
	private String accountType;
	/**
	 * RESTORE_STATUS response header, or "" when absent, which downloadPhoto uses to choose
	 * between parsing an error reply and saving the file.
	 */
	private String restoreStatus;
	
    /**
     * Together with versionString, decides whether the photo cache folder is contact or
     * contact/other; both are also passed to the restore and export tasks.
     */
    private boolean isMyPhone;
	private String versionString,username="",password="";
	/**
	 * Server-side folder that the photo file name is appended to when building the download
	 * source.
	 */
	private String path = "";
	/**
	 * In dual-pane layout the header section is padded to three rows before the divider.
	 */
	private boolean isDualPane = false;
	
	/**
	 * When true, onResume clears it and runs restoreContacts(false).
	 */
	private boolean pendingRestore = false;
	 public ArrayList<String> extraNames=new ArrayList<String>();
	 
	 /**
	  * Taken from the "isfromShare" argument; it hides the share button and is passed as the last
	  * ContactsRestoreTask constructor flag.
	  */
	 private boolean isFromShare=false;
	 
	 private String shareMessage="Hello!\nEmail address has shared mobile contacts with you! You can import or download the shared contacts from the attachment.\n&contacts.vcf&";
	 
	 /**
	  * These two flags record which action triggered the trusted-device check, so that
	  * onActivityResult resumes the same action after a successful verification; onClick resets
	  * both.
	  */
	 private boolean restoreRequested = false;
	 private boolean shareRequested = false;
	 
	/**
	 * Kept so loadPhoto can read the downloaded path and onDestroyView can cancel and detach the
	 * task.
	 */
	private PhotoLoadTask photoTask;
	
	/**
	 * Reads the contactshare.html asset and substitutes $USERNAME$ with the saved username;
	 * onShareReady passes the result through Html.fromHtml. Because readAssetFile drops line
	 * breaks, the markup must not rely on newlines, and a missing asset yields an empty body.
	 */
	private static String buildShareMessage(Context context) {
		String tempMessage="";
		tempMessage=tempMessage + readAssetFile("contactshare.html", context);
		tempMessage=tempMessage.replace("$USERNAME$", ""+getUsername(context));
	return tempMessage;
}	

	/**
	 * Header fallback used when every name part is blank. It scans organizations in order and
	 * stops at the first non-blank company; a null list, an empty list or no non-blank company
	 * gives "NO NAME". Example: companies [" ", "Acme"] stop at "Acme"; [" ", null] end with null
	 * and return "NO NAME".
	 */
	private String getOrganisationName(Contact contact){
	    	ArrayList<OrganizationInfo> organizations = contact.getOrganizations();
	        String nameStr = "";
	        OrganizationInfo organizationInfo ;
	        
	        
	        if (organizations != null) {
	        	
	        	for(int i =0 ;i<organizations.size();i++){
	            organizationInfo = organizations.get(i);
	            if(organizationInfo != null){
	            	nameStr = organizationInfo.getCompany();
	            	if(nameStr != null && !nameStr.trim().equalsIgnoreCase("")){
	            		
	            		break;
	            	}
	            }
	            	
	        	}
	        
	            if(nameStr != null && !nameStr.trim().equalsIgnoreCase("")){
	            	return nameStr;
	            }
	        	
	            else
	            {
	            	return "NO NAME";
	            }
	        } else {
	        	
	            return "NO NAME";
	        }
	        
	        
	    }
	
	/**
	 * Reads the saved "username" from AppPreferences, defaulting to an empty string.
	 */
	private static String getUsername(Context context) {
		SharedPreferences prefs = AppPreferences.getPreferences();
		String username = prefs.getString("username", "");
		return username;
		}
	/**
	 * The bundle must carry the keys onCreateView reads: contact, isMyPhone, strversion, path,
	 * isDualPane and isfromShare.
	 */
	public static ContactDetailFragment newInstance(Bundle b) {
		ContactDetailFragment f = new ContactDetailFragment();
		f.setArguments(b);
		return f;
	}
	
	/**
	 * readLine strips line terminators, so lines are joined with no separator; an IOException is
	 * logged and whatever was read so far, possibly nothing, is returned.
	 */
	private static String readAssetFile(String path, Context context) {
		StringBuilder buf = new StringBuilder();
		try {
			InputStream json = context.getAssets().open(path);
			BufferedReader in =
					new BufferedReader(new InputStreamReader(json));
			try {
				String str;
				while ((str = in.readLine()) != null) {
					buf.append(str);
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return buf.toString();
	}

	/**
	 * Compares canonical paths, so ".." segments and links are resolved before the prefix test,
	 * and the appended separator stops a sibling such as /x/contact2 from matching /x/contact.
	 * Example: dir /x/contact and file /x/contact/../a.jpg resolve to /x/a.jpg, giving false. The
	 * directory itself also gives false, and a path that cannot be resolved returns false.
	 */
	private static boolean isWithinDirectory(File dir, File file) {
		try {
			String base = dir.getCanonicalPath();
			String target = file.getCanonicalPath();
			return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}


	/**
	 * Called by ShareChooserFragment with the chosen target. The intent must name a component; for
	 * one specific package no export starts here, and for every other package startExport runs and
	 * onShareReady finishes the intent.
	 */
	@Override
    public void startShare(Intent intent) {
        dismissDialogSafely();
        shareIntent = intent;
        if (!intent.getComponent().getPackageName().equalsIgnoreCase("com.dordero.android.idrivesync.sdcard"))
            startExport();
    }
	
	/**
	 * Reached from onCancel when the progress dialog is cancelled; cancel(true) may interrupt the
	 * running background work.
	 */
	void cancelTasks() {
		if (contactsRestoreTask != null) {
			contactsRestoreTask.cancel(true);
		}
		if (exportTask != null) {
			exportTask.cancel(true);
		}
	}
	
	/**
	 * A non-null displayName is used unchanged; otherwise prefix, given, middle and family names
	 * are each followed by a space and the suffix is added bare. Example: prefix "Dr", given
	 * "Ann", family "Lee" gives "Dr Ann Lee ", so callers trim the result. onCreateView repeats
	 * the same composition inline.
	 */
	String buildDisplayName(){
		String nameStr = "";
		if(contact.displayName != null){
			nameStr = nameStr + contact.displayName;
		}
		else {
			if(contact.namePrefix != null){
				nameStr = nameStr + contact.namePrefix + " ";
			}
			if(contact.givenName != null){
				nameStr = nameStr + contact.givenName + " ";
			}
			if(contact.middleName != null){
				nameStr = nameStr + contact.middleName + " ";
			}
			if(contact.familyName != null){
				nameStr = nameStr + contact.familyName + " ";
			}
			if(contact.nameSuffix != null){
				nameStr = nameStr + contact.nameSuffix;
			}
			
		}return nameStr;
	}


	/**
	 * One kind per detail section; NICK rows come from customFields and NOTE rows from groups.
	 */
	enum RowType {
		NAME, PHONE, EMAIL, IM, ADDRESS,
		NICK, ORGANISATION, NOTE, WEBSITE,
	}

	/**
	 * index points into the contact list that matches the row's type.
	 */
	class DetailRow {
		RowType type;
		int index; 
	}

	/**
	 * Not attached to a list view: its constructor renders every row itself into the outer
	 * expandLayout, so that field must already be set when it is constructed.
	 */
	class DetailRowAdapter extends BaseAdapter {
		ArrayList<DetailRow> rows;
		LayoutInflater inflater;
		Context context;
		public DetailRowAdapter(Context context) {
			
			// Row order is fixed: name, phones, emails, IM entries from labeledEntries, addresses,
			// custom fields, organisations, groups, then URLs. countHeaderRows depends on the name
			// and phones coming first.
			rows = new ArrayList<DetailRow>();
			this.context = context;
			inflater = LayoutInflater.from(context);

			if (contact != null) {
				
				String nameStr = buildDisplayName();
				if(nameStr != null)
	    			nameStr = nameStr.trim();
	    		// The name row is added only for a non-blank trimmed name; countHeaderRows applies
	    		// the same test so both agree on the header size.
	    		if(!nameStr.trim().equalsIgnoreCase("")){
					DetailRow r = new DetailRow();
					r.index = 0;
					r.type = RowType.NAME;
					rows.add(r);
	    		}
				
				if (contact.phoneNumbers != null) {
					
					for (int i = 0; i < contact.phoneNumbers.size(); i++) {
						DetailRow p = new DetailRow();
						p.index = i;
						p.type = RowType.PHONE;
						rows.add(p);
					}
				}
				
				
				if (contact.emailAddresses != null) {
					for (int i = 0; i < contact.emailAddresses.size(); i++) {
						DetailRow p = new DetailRow();
						p.index = i;
						p.type = RowType.EMAIL;
						rows.add(p);
					}
					
				}

				
				if (contact.labeledEntries != null) {
					for (int i = 0; i < contact.labeledEntries.size(); i++) {
						DetailRow p = new DetailRow();
						p.index = i;
						p.type = RowType.IM;
						rows.add(p);
					}
					
					
				}

				
				if (contact.addresses != null) {
					for (int i = 0; i < contact.addresses.size(); i++) {
						DetailRow p = new DetailRow();
						p.index = i;
						p.type = RowType.ADDRESS;
						rows.add(p);
					}
				}

				
				
				if (contact.customFields != null) {
					for (int i = 0; i < contact.customFields.size(); i++) {
						DetailRow p = new DetailRow();
						p.index = i;
						p.type = RowType.NICK;
						rows.add(p);
					}
				}

				
				
				if (contact.organizations != null) {
					for (int i = 0; i < contact.organizations.size(); i++) {
						DetailRow p = new DetailRow();
						p.index = i;
						p.type = RowType.ORGANISATION;
						rows.add(p);
					}
				}
				
				
				 if (contact.groups != null) {
					for (int i = 0; i < contact.groups.size(); i++) {
						DetailRow p = new DetailRow();
						p.index = i;
						p.type = RowType.NOTE;
						rows.add(p);
					}
				}
				
				
				if (contact.urls != null) {
					for (int i = 0; i < contact.urls.size(); i++) {
						DetailRow r = new DetailRow();
						r.index = i;
						r.type = RowType.WEBSITE;
						rows.add(r);
					}
				}
				
				{
					// pos is the next insertion index in expandLayout: header rows (name and
					// phones) go first, then the padding or divider, then every other row.
					int pos = 0;

					if (getCount() > 0) {

						for (int i = 0; i < countHeaderRows(); i++) {
							expandLayout.addView(getView(i, null, null), pos++);
						}

						
						
							// A divider is added only when rows exist beyond the header.
							if (hasExtraRows()) {
									if (isDualPane) {
							// pad the header section to three rows before the divider
							int fillCount = 3 - countHeaderRows();

							if (fillCount > 0 && fillCount != 3) {

								for (int i = 0; i < fillCount; i++) {
									expandLayout.addView(createEmptyRow(),
											pos++);
								}
							}

							if (fillCount != 3) {
								expandLayout.addView(createDivider(), pos++);
							}

						} else {

							// pos is non-zero only if at least one header row was added, so in
							// single pane the divider appears only between a header and further
							// rows.
							if (pos != 0) {

								expandLayout.addView(createDivider(), pos++);
							}
						}

					}

					// Starts after the header count so header rows are not rendered twice.
					for (int i = countHeaderRows(); i < getCount(); i++) {
						expandLayout.addView(getView(i, null, null), pos++);
					}

				}

			}
			}
		}

		View createDivider() {

			return inflater.inflate(R.layout.divider, null);
		}

		/**
		 * Uses the same row layout with blank texts so the padding rows line up with real rows.
		 */
		View createEmptyRow() {
			View v = inflater.inflate(R.layout.detailview_row, null);

			TextView txtTitle = (TextView) v.findViewById(R.id.textView1);
			TextView txtValue = (TextView) v.findViewById(R.id.textView2);

			txtTitle.setText("");
			txtValue.setText("");

			return v;
		}

		

		/**
		 * Recomputed from the contact on each call: one for a non-blank name plus one for each
		 * phone number.
		 */
		int countHeaderRows() {

			
			int count = 0;
			String nameStr = buildDisplayName();
			if(nameStr != null)
    			nameStr = nameStr.trim();
    		if(!nameStr.trim().equalsIgnoreCase("")){
				count++;
    		}
			
			if (contact.phoneNumbers != null) {
				for (int i = 0; i < contact.phoneNumbers.size(); i++) {

					
					count++;
				}
			}
			
			
			
			
			return count;
		}


		/**
		 * True when the non-header sections contributed any row.
		 */
		boolean hasExtraRows() {

			return getCount() - countHeaderRows() != 0;
		}

		public int getCount() {
			return rows.size();
		}

		public Object getItem(int position) {
			return rows.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Inflates a fresh row on every call and ignores convertView. Each section picks its title
		 * from a type code and shows the entry's main field as the value. A row whose main field
		 * is null keeps empty texts, and an unrecognised code leaves the title empty.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			DetailRow r = (DetailRow) getItem(position);
			View v = inflater.inflate(R.layout.detailview_row, null);
			TextView txtTitle = (TextView) v.findViewById(R.id.textView1);
			TextView txtValue = (TextView) v.findViewById(R.id.textView2);
			String value ="";
			String label ="";

			switch (r.type) {
			case PHONE: {
				
				
				PhoneNumber pn = contact.phoneNumbers.get(r.index);
				String contactLabel = pn.getLabel();
				String phoneNumber = pn.getNumber();
				String typeCode = pn.getTypeCode();
				// A null type code falls back to the label; code "0" uses the custom label: blank
				// gives "Phone Custom", anything else gives "Phone " plus the label, and a null
				// label leaves the title empty. Codes "10" and "12" both show "Phone Main".
				if(phoneNumber!=null){ 
					if(typeCode != null){
					if(typeCode.equalsIgnoreCase("19")){
						txtTitle.setText("Phone Assistant");
						
					}if(typeCode.equalsIgnoreCase("8")) {
						txtTitle.setText("Phone Callback");
						
					}if(typeCode.equalsIgnoreCase("9")) {
						txtTitle.setText("Phone Car");
						
					}if(typeCode.equalsIgnoreCase("10")) {
						txtTitle.setText("Phone Main");
						
					}if(typeCode.equalsIgnoreCase("5")) {
						txtTitle.setText("Home Fax");
						
					}if(typeCode.equalsIgnoreCase("4")) {
						txtTitle.setText("Work Fax");
						
					}if(typeCode.equalsIgnoreCase("1")) {
						txtTitle.setText("Phone Home");
						
					}if(typeCode.equalsIgnoreCase("11")) {
						txtTitle.setText("Phone ISDN");
						
					}if(typeCode.equalsIgnoreCase("12")) {
						txtTitle.setText("Phone Main");
						
					}if(typeCode.equalsIgnoreCase("20")) {
						txtTitle.setText("Phone MMS");
						
					}if(typeCode.equalsIgnoreCase("2")) {
						txtTitle.setText("Phone Mobile");
						
					}if(typeCode.equalsIgnoreCase("7")) {
						txtTitle.setText("Phone Other");
						
					}if(typeCode.equalsIgnoreCase("13")) {
						txtTitle.setText("Other Fax");
						
					}if(typeCode.equalsIgnoreCase("6")) {
						txtTitle.setText("Other Pager");
						
					}if(typeCode.equalsIgnoreCase("14")) {
						txtTitle.setText("Phone Radio");
						
					}if(typeCode.equalsIgnoreCase("15")) {
						txtTitle.setText("Phone Telex");
						
					}if(typeCode.equalsIgnoreCase("16")) {
						txtTitle.setText("Phone TTD");
						
					}if(typeCode.equalsIgnoreCase("3")) {
						txtTitle.setText("Phone Work");
						
					}if(typeCode.equalsIgnoreCase("17")) {
						txtTitle.setText("Work Mobile");
						
					}if(typeCode.equalsIgnoreCase("18")) {
						txtTitle.setText("Work Pager");
						
					}
					if(typeCode.equalsIgnoreCase("0")) {
						if(contactLabel != null){
							if(contactLabel.trim().equalsIgnoreCase("")){
								txtTitle.setText("Phone Custom");
							}
							else{
								txtTitle.setText("Phone "+ contactLabel);
							}
						}
					}
					}else{
						if(contactLabel != null){
							if(contactLabel.trim().equalsIgnoreCase("")){
								txtTitle.setText("Phone Custom");
							}
							else {
								txtTitle.setText("Phone "+ contactLabel);
							}
						}
					}
					
					
					txtValue.setText(phoneNumber);
				}
				
				
			} return v;

			// The name row shows the untrimmed composed name, trailing space included.
			case NAME: {
				
					txtTitle.setText("Name");
					String nameStr = buildDisplayName();
					txtValue.setText(nameStr);
				
			}return v;

			// The type code comes from getDisplayLabel and the custom text from getComment, which
			// is turned into "" when null so the blank checks cannot fail. Code "0" or a null code
			// gives "Email Custom" or "Email " plus the comment.
			case EMAIL: {
				EmailEntry email = contact.emailAddresses.get(r.index);
				
				String contactLabel = email.getComment();
				value = email.getAddress();
				String typeCode = email.getDisplayLabel();
				if(contactLabel == null){
					contactLabel = "";
				}
				if(value!=null){
					if(typeCode != null){
					if(typeCode.equalsIgnoreCase("1")) {
						txtTitle.setText("Email Home");
						
					}if(typeCode.equalsIgnoreCase("4")) {
						txtTitle.setText("Email Mobile");
						
					}if(typeCode.equalsIgnoreCase("3")) {
						txtTitle.setText("Email Other");
						
					}if(typeCode.equalsIgnoreCase("2")) {
						txtTitle.setText("Email Work");
						
					}
					
					if(typeCode.equalsIgnoreCase("0")) {
						if(contactLabel.trim().equalsIgnoreCase("")){
							txtTitle.setText("Email Custom");
						}
						else{
							txtTitle.setText("Email "+contactLabel);
						}
					}
					
					txtValue.setText(value);
					
				}
					else{
						if(contactLabel.trim().equalsIgnoreCase("")){
							txtTitle.setText("Email Custom");
						}
						else {
							txtTitle.setText("Email "+contactLabel);
						}
						
						txtValue.setText(value);
					}
				
				}return v;

			}

			

			// The type code comes from getLabel, the custom name from getName and the shown value
			// from getValue. Code "-1" or a null code shows the custom name, or "IM Custom" when
			// it is blank; a null custom name leaves the title empty.
			case IM: {
				LabeledEntry imp = contact.labeledEntries.get(r.index);
				String contactlabel=imp.getName();
				String contactuserid=imp.getValue();
				String typeCode = imp.getLabel();
			
				if(contactuserid!=null){ 
				if(typeCode != null){
					if(typeCode.equalsIgnoreCase("0")) {
						txtTitle.setText("AIM");
						
					}if(typeCode.equalsIgnoreCase("5")) {
						txtTitle.setText("GOOGLE TALK");
						
					}if(typeCode.equalsIgnoreCase("6")) {
						txtTitle.setText("ICQ");
						
					}if(typeCode.equalsIgnoreCase("7")) {
						txtTitle.setText("JABBER");
						
					}if(typeCode.equalsIgnoreCase("1")) {
						txtTitle.setText("MSN");
						
					}if(typeCode.equalsIgnoreCase("8")) {
						txtTitle.setText("NETMEETING");
						
					}if(typeCode.equalsIgnoreCase("4")) {
						txtTitle.setText("QQ");
						
					}if(typeCode.equalsIgnoreCase("3")) {
						txtTitle.setText("SKYPE");
						
					}if(typeCode.equalsIgnoreCase("2")) {
						txtTitle.setText("YAHOO");
						
					}
					if(typeCode.equalsIgnoreCase("-1")){
						if(contactlabel!=null){
							if(contactlabel.trim().equalsIgnoreCase("")){
								txtTitle.setText("IM Custom");
							}
							else{
								txtTitle.setText(contactlabel);
							}
						}
					}
				}
				else{
					if(contactlabel!=null){
						if(contactlabel.trim().equalsIgnoreCase("")){
							txtTitle.setText("IM Custom");
						}
						else{
							txtTitle.setText(contactlabel);
						}
					}
				}
			
				txtValue.setText(contactuserid);
			} return v;
			}

			// The type code comes from getFormattedAddress; codes "0" and null build the title
			// from the label, with "Custom Address" when the label is blank.
			case ADDRESS: {
				PostalAddress pa = contact.addresses.get(r.index);
				String streetaddress = pa.getStreet();
				String city = pa.getCity();
				String contactLabel =pa.getLabel();
				String state = pa.getRegion();
				String zipcode = pa.getPostalCode();
				String countryname =pa.getCountry();
				String extendedAddress=pa.getExtendedAddress();
				String poBox=pa.getPoBox();
				String neighborhood=pa.getNeighborhood();
				String typeCode = pa.getFormattedAddress();
				
				if(contactLabel == null){
					contactLabel = "";
				}
				if(typeCode != null){
					if(typeCode.equalsIgnoreCase("1")) {
						txtTitle.setText("Home address");
						
					}if(typeCode.equalsIgnoreCase("2")) {
						txtTitle.setText("Work address");
						
					}if(typeCode.equalsIgnoreCase("3")) {
						txtTitle.setText("Other address");
						
					}if(typeCode.equalsIgnoreCase("0")) {
						if(contactLabel.trim().equalsIgnoreCase("")){
							txtTitle.setText("Custom Address");
						}
						else{
							txtTitle.setText(contactLabel+" Address");
						}
					}
				}else{
					if(contactLabel.trim().equalsIgnoreCase("")){
						txtTitle.setText("Custom Address");
					}
					else {
						txtTitle.setText(contactLabel+" Address");
					}
				}
			
				// A non-blank region is shown on its own. Otherwise the non-blank neighborhood,
				// country, postal code, street, extended address, PO box and city are joined in
				// that order with bare commas. Example: blank region, country "US", code "10001",
				// street "5 Main St", city "Springfield" gives "US,10001,5 Main St,Springfield".
				if(state != null && !state.trim().equalsIgnoreCase("")){
					value = value + state;
				}
				else{
					// prev records whether any part was already appended, so commas only appear
					// between parts.
					boolean prev = false;
					
					if(neighborhood != null && !neighborhood.trim().equalsIgnoreCase("")){
						value = value + neighborhood;
						prev = true;
					}
					
				if(countryname != null && !countryname.trim().equalsIgnoreCase("")){
					if(!prev){
						value = value + countryname;
						prev = true;
					}
					else
					{
						value = value + ","+countryname;
					}
				}
				
				if(zipcode != null && !zipcode.trim().equalsIgnoreCase("")){
					if(!prev){
						value = value + zipcode;
						prev = true;
					}
					else
					{
						value = value + ","+zipcode;
					}
				}
				
				if(streetaddress != null && !streetaddress.trim().equalsIgnoreCase("")){
					if(!prev){
						value = value + streetaddress;
						prev = true;
					}
					else
					{
						value = value +  ","+streetaddress;
					}
				}
				
				if(extendedAddress != null && !extendedAddress.trim().equalsIgnoreCase("")){
					if(!prev){
						value = value + extendedAddress;
						prev = true;
					}
					else
					{
						value = value  + ","+extendedAddress;
					}
				}
				if(poBox != null && !poBox.trim().equalsIgnoreCase("")){
					if(!prev){
						value = value + poBox;
						prev = true;
					}
					else
					{
						value = value  + ","+poBox;
					}
				}
				
				if(city != null && !city.trim().equalsIgnoreCase("")){
					if(!prev){
						value = value + city;
						prev = true;
					}
					else
					{
						value = value + ","+city;
					}
				}
				
					
				}
				
				txtValue.setText(value);
			} return v;

			// The value comes from getFieldName and the type code from getFieldValue. Code "0" or
			// a null code shows the custom label, or "Nickname" when the label is null or blank;
			// nothing is shown when the name is null.
			case NICK: {
				CustomField customField = contact.customFields.get(r.index);
				String custom = customField.getFieldLabel();
				value = customField.getFieldName();
				String typename = customField.getFieldValue();
				
				if(value != null){
					if(typename != null){
						if(typename.equalsIgnoreCase("1")) {
							txtTitle.setText("Nickname");
							
						}if(typename.equalsIgnoreCase("5")) {
							txtTitle.setText("Nickname Initials");
							
						}if(typename.equalsIgnoreCase("3")) {
							txtTitle.setText("Nickname Maiden");
							
						}if(typename.equalsIgnoreCase("2")) {
							txtTitle.setText("Nickname Other");
							
						}if(typename.equalsIgnoreCase("4")) {
							txtTitle.setText("Nickname Short");
							
						}
						if(typename.equalsIgnoreCase("0")) {
							if(custom != null){
								if(custom.trim().equalsIgnoreCase("")){
									txtTitle.setText("Nickname");
								}
								else{
									txtTitle.setText(custom);
								}
							}
							else
							{
								txtTitle.setText("Nickname");
							}
						}
						
						txtValue.setText(value);
					}
					else{
						if(custom != null){
							if(custom.trim().equalsIgnoreCase("")){
								txtTitle.setText("Nickname");
							}
							else{
								txtTitle.setText(custom);
							}
						}else{
							txtTitle.setText("Nickname");
						}
						txtValue.setText(value);
					}
					
					
				}
				
			}return v;

			// Each non-blank field becomes a "Label: value" line ending in a newline, and the
			// company line has no space after its colon. When every field is blank the value is
			// empty, but the title is still "Organisation".
			case ORGANISATION:{
				OrganizationInfo org = contact.organizations.get(r.index);
				String compname = org.getCompany();
				String jobtitle = org.getTitle();
				String department = org.getDepartment();
				String jobdesc = org.getJobDescription();
				String compregion = org.getLocation();
				String comppname  = org.getPhoneticName();
				
				value="";
				if(compname != null && !compname.trim().equalsIgnoreCase("")){
					value = value + "Company:"+compname + "\n";
				}
				
				
				if(jobtitle != null && !jobtitle.trim().equalsIgnoreCase("")){
					value = value + "Title: " + jobtitle + "\n";
				}
				
				if(department != null && !department.trim().equalsIgnoreCase("")){
					value = value + "Department: " + department + "\n";
				}
				
				if(jobdesc != null && !jobdesc.trim().equalsIgnoreCase("")){
					value = value + "Job Description: " + jobdesc + "\n";
				}
				
				if(compregion != null && !compregion.trim().equalsIgnoreCase("")){
					value = value + "Location: " + compregion + "\n";
				}
				
				if(comppname != null && !comppname.trim().equalsIgnoreCase("")){
					value = value + "Phonetic Name: " + comppname + "\n";
				}
				
				txtValue.setText(value);			    
				txtTitle.setText("Organisation");
				
					
			}return v;

			case NOTE:
				
				// After the first element is skipped, the remaining non-null strings are joined
				// with no separator. Example: ["x", "a", null, "b"] shows "ab".
				String[] fficoNotes = contact.groups.get(r.index);
				
				value = "";
				// the first element is skipped
				    for(int i=0;i<fficoNotes.length;i++){
				    	String tempStr = fficoNotes[i];
				    	if(tempStr != null && i>0 ){
				    		value = value + tempStr;
				    }
				    }
				
				txtTitle.setText("Notes");
	    		txtValue.setText(value);
					
				
				return v;

			// Uses an else-if chain, so an unknown or null type shows "Website"; a null URL leaves
			// the row blank.
			case WEBSITE:
				
				
				
				UrlEntry url = contact.urls.get(r.index);
				label="";
				value = url.getUrl();
				String urlType = url.getType();
				
				if(value != null){
					if(urlType != null){
						if(urlType.equalsIgnoreCase("2")) {
							label = "Blog";
							txtTitle.setText(label);
						}else if(urlType.equalsIgnoreCase("6")) {
							label = "Ftp";
							txtTitle.setText(label);
						}else if(urlType.equalsIgnoreCase("4")) {
							label = "Home";
							txtTitle.setText(label);
						}else if(urlType.equalsIgnoreCase("1")) {
							label = "Homepage";
							txtTitle.setText(label);
						}else if(urlType.equalsIgnoreCase("7")) {
							label = "Other";
							txtTitle.setText(label);
						}else if(urlType.equalsIgnoreCase("3")) {
							label = "Profile";
							txtTitle.setText(label);
						}else if(urlType.equalsIgnoreCase("5")) {
							label = "Work";
							txtTitle.setText(label);
						}else{
							txtTitle.setText("Website");
						}
					}
					else{
						txtTitle.setText("Website");
					}
					
					txtValue.setText(value);
					
				}

				return v;
			}

			return v;
		}
	}
	
	
	
	
	/**
	 * Sets restoreRequested before the trust check so a later verification can resume the restore.
	 * When the device is untrusted, an OTP is sent, and if the callback still reports untrusted,
	 * TrustedDeviceActivity opens with request code 3023, which onActivityResult handles. When
	 * trusted, a type 5 progress dialog is shown and ContactsRestoreTask runs for this single
	 * contact; onTaskFinished then dismisses the dialog.
	 */
	void restoreContacts(boolean commonFlag) {
		
		restoreRequested = true;
		
		boolean trusted = AppPreferences.getPreferences().getBoolean("isThisDeviceIPTrusted", false);
		if(!trusted){
			Utility.startSendTrustedOtp(requireActivity(), false,new SendTrustedDeviceOTPTask.SendTrustedDeviceOTPTaskInterface() {
				
				@Override
				public void onSendTrustedDeviceOTPTaskCompleted(boolean trusted) {
					if(!trusted){
						Intent intent=new Intent(requireActivity().getApplicationContext(), TrustedDeviceActivity.class);
		            	startActivityForResult(intent, 3023);
					}
				}
				
			});
			
			
		}else{
		dismissDialog();
		showProgress(5);
		// The contact list and the flag list are parallel, one true flag per contact, here one of
		// each.
		ArrayList<Contact> contacts=new ArrayList<Contact>();
		contacts.add(contact);
		ArrayList<Boolean> opflag=new ArrayList<Boolean>();
		opflag.add(true);
		
		// The two constructions differ only in the final argument, which mirrors isFromShare.
		if(isFromShare){
			 contactsRestoreTask = new ContactsRestoreTask(ContactDetailFragment.this,requireActivity(),commonFlag,opflag, contacts,versionString,isMyPhone,path,true);
		}else{
		 contactsRestoreTask = new ContactsRestoreTask(ContactDetailFragment.this,requireActivity(),commonFlag,opflag, contacts,versionString,isMyPhone,path,false);
		}
		contactsRestoreTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		
	}
	
	/**
	 * Shows a type 3 progress dialog and exports this single contact with a parallel one-element
	 * flag list; ExportTask reports back through onShareReady.
	 */
	void startExport(){
		showProgress(3);
		
		ArrayList<Contact> contactObjects=new ArrayList<Contact>();
		contactObjects.add(contact);
		ArrayList<Boolean> opflag=new ArrayList<Boolean>();
		opflag.add(true);
		
		exportTask = new ExportTask(requireActivity(), ContactDetailFragment.this,opflag, contactObjects, versionString,isMyPhone);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			exportTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		} else {
			exportTask.execute();
		}
	}
	
	
	/**
	 * Called back by PhotoLoadTask once the download ends. getResult holds the saved path, or ""
	 * on failure; a File built from "" does not exist, so no image is set in that case.
	 */
	public void loadPhoto(){
		String photoPath = photoTask.getResult();
		File photoFile = new File(photoPath);
		if(photoFile.exists() && photoFile.canRead()){
			
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(photoPath);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			// decodeStream returns null for data it cannot decode, which leaves the image view
			// empty.
			Bitmap bm = BitmapFactory.decodeStream(fis);
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			imageView.setImageBitmap(bm);
		}
	}
	
	/**
	 * Restore callback; it closes the progress dialog and confirms with a toast.
	 */
	@Override
    public void onTaskFinished() {

        dismissDialog();

        Utility.showShortToast(requireActivity().getApplicationContext(),
				"Contacts restored");
    }
	
	/**
	 * On success the exported file is exposed through FileProvider under the authority
	 * "<package>.provider", which must match the provider declared for the app. The subject comes
	 * from the saved names, or from the username when both are empty, and the body comes from the
	 * HTML asset. shareIntent must already have been set by startShare.
	 */
	@Override
    public void onShareReady() {
        dismissDialog();
		if (exportTask.success) {
			String userpackage =requireActivity().getApplicationContext().getPackageName();
			Uri download = FileProvider.getUriForFile(requireActivity().getApplicationContext(), userpackage+".provider", new File(exportTask.getPath()));
			shareIntent.putExtra(Intent.EXTRA_STREAM, download);
			
			prefs=AppPreferences.getPreferences();
			final String fname=prefs.getString("firstname", "");
			final String lname=prefs.getString("lastname", "");
			
			
		    // Either name being non-empty is enough. Example: only lastname "Lee" gives the
		    // subject " Lee shared files with you".
		    if(!fname.equalsIgnoreCase("") || !lname.equalsIgnoreCase("")){
		    	shareIntent.putExtra(Intent.EXTRA_SUBJECT, fname+" "+lname+" shared files with you");
		    }else {

		    	 final String username=prefs.getString("username", "");
		    	 
		    	 shareIntent.putExtra(Intent.EXTRA_SUBJECT, username+" shared files with you");
		    }
			
			String tempurl =  buildShareMessage(requireActivity().getApplicationContext());
			
			shareIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(tempurl));
			
			startActivity(shareIntent);
			

		}else {

			Utility.showShortToast(requireActivity().getApplicationContext(),
					"Unable to share contacts");
			
			
		}
	}
	
	/**
	 * Exceptions are swallowed, for example when the fragment manager is unavailable after detach
	 * or the dismiss comes too late in the lifecycle.
	 */
	public void dismissDialog() {
        try {
            DialogFragment prev = (DialogFragment) getFragmentManager().findFragmentByTag("dialog");
            if(prev!=null)
                prev.dismiss();

        } catch (Exception ex) {
        }

    }
	
	
	/**
	 * Same body as dismissDialog; startShare uses this one.
	 */
	public void dismissDialogSafely() {
        try {
            DialogFragment prev = (DialogFragment) getFragmentManager().findFragmentByTag("dialog");
            if(prev!=null)
                prev.dismiss();

        } catch (Exception ex) {
        }

    }
	
	/**
	 * Handles only request code 3023, which restoreContacts and openShareChooser use, and proceeds
	 * only on a "SUCCESS" status extra. restoreRequested is checked first, then shareRequested.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode==3023){
			if(data!=null){
				String status=data.getStringExtra("VerifyTrustedDeviceOTPTaskResponse");
				if(status!=null && status.equals("SUCCESS")){
					if(restoreRequested) {
						restoreContacts(false);
					}else if(shareRequested){
						Bundle args = new Bundle();

						args.putString("mimetype", "text/*");

                       openShareChooser(args);
					}
				}
			}
		}
	}
	
	
	/**
	 * Removes any fragment tagged "dialog" in the same transaction that shows the new one. The
	 * type is passed through to ContactRestoreDialog: this file uses 5 for restore and 3 for
	 * export.
	 */
	public void showProgress(int type) {

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ContactRestoreDialog newFragment = new ContactRestoreDialog(type, this);
        newFragment.show(ft,"dialog");
    }
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Keeps the application context rather than the activity, so background work can use it
		// after the activity is gone.
		this.context = activity.getApplicationContext();
	}
	
	void openShareChooser(Bundle args) {
		shareRequested = true;
		boolean trusted = AppPreferences.getPreferences().getBoolean("isThisDeviceIPTrusted", false);
		if(!trusted){
			Utility.startSendTrustedOtp(requireActivity(), false,new SendTrustedDeviceOTPTask.SendTrustedDeviceOTPTaskInterface() {
				
				@Override
				public void onSendTrustedDeviceOTPTaskCompleted(boolean trusted) {
					if(!trusted){
						Intent intent=new Intent(requireActivity(), TrustedDeviceActivity.class);
		            	startActivityForResult(intent, 3023);
					}
				}
				
			});
			
			
		}else{
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = fm.findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }

        DialogFragment newFragment;

           newFragment = new ShareChooserFragment();
            newFragment.setArguments(args);
            newFragment.setTargetFragment(this, 4000);
        
        newFragment.show(ft,"dialog");
		}
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}
	/**
	 * Views are looked up before the adapter is created, because the adapter constructor writes
	 * into expandLayout. getArguments must be non-null and contain the contact.
	 */
	@Override
	@SuppressLint("NewApi")
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.detailview, null);
		
		linearLayout = (ViewGroup) rootView
				.findViewById(R.id.linearLayout2);
		scrollView = (ScrollView) rootView
				.findViewById(R.id.scroll_contactdetail);
		expandLayout = (LinearLayout) rootView
				.findViewById(R.id.expandLayout);
		
		imageView = (ImageView) rootView.findViewById(R.id.imageView1);
		nameView = (TextView) rootView.findViewById(R.id.textView1);
		 restoreButton = (Button) rootView
				.findViewById(R.id.restoreButton);
		 shareButton = (Button) rootView.findViewById(R.id.shareButton);
		
		restoreButton.setOnClickListener(this);
		shareButton.setOnClickListener(this);
		
		
		Bundle args = getArguments();
		this.contact = (Contact) args
				.getSerializable("contact");
		isMyPhone = args.getBoolean(
                       "isMyPhone");
		versionString = args.getString("strversion");
		path = args.getString("path");
		isDualPane = args.getBoolean("isDualPane");
		isFromShare=args.getBoolean("isfromShare");
		if(isFromShare){
			shareButton.setVisibility(View.GONE);
		}
		
		// setAlpha takes 0 to 255, so 178 draws the background at about 70% opacity.
		Drawable drawable = getResources().getDrawable(R.drawable.contact_item_background);
		drawable.setAlpha(178);
		linearLayout.setBackgroundDrawable(drawable);
		
		
		AppPreferences.getPreferences();
		


		String nameStr = "";
		
		String firstname = contact.givenName;
		String middlename = contact.middleName;
		String lastname = contact.familyName;
		String displayName = contact.displayName;
		String suffix = contact.nameSuffix;
		String prefix = contact.namePrefix;
		
		
		     
		    
		    // Repeats buildDisplayName; a blank result falls back to the first non-blank
		    // organization company, or "NO NAME".
		    if(displayName !=  null){

		    	nameStr = nameStr + displayName;
		    }
		    else {
		    	if(prefix !=  null){
		    		nameStr = nameStr + prefix + " ";
		    	}
		    	if(firstname !=  null){
		    		nameStr = nameStr + firstname + " ";
		    	}
		    	
		    	if(middlename !=  null){
		    		nameStr = nameStr + middlename + " ";
		    	}
		    	
		    	if(lastname !=  null){
		    		nameStr = nameStr + lastname + " ";
		    	}
		    	
		    	if(suffix !=  null){
		    		nameStr = nameStr + suffix;
		    	}
		    	
		    }
		    
		    if(nameView != null){
		    	if(nameStr.trim().equalsIgnoreCase("")){
		    		nameStr = getOrganisationName(contact);
		    	}
			
			nameView.setText(nameStr);
		    }
		
		// The first instant message's label doubles as the photo file name, with "noimage" meaning
		// no photo; a non-null list is expected to have at least one element.
		ArrayList<InstantMessage> ims=contact.instantMessages;
		if(ims!=null){
			String imName=ims.get(0).getLabel();
			if(imName!=null && !imName.equals("noimage") ){
				// Photos are cached under Android/data/<package> on external storage: in contact
				// when isMyPhone is set with an empty versionString, otherwise in contact/other.
				// Example: name "p.jpg" goes to .../contact/other/p.jpg.
				String destDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + requireActivity().getApplication().getPackageName();
				String downloadSource = path + "/" + imName;
				if(isMyPhone && versionString.equals("")){
					destDir  += "/contact";
				} else {
					destDir  += "/contact/other";
				}
				
				String destPath = destDir  +"/" + imName;
				
				File photoFile = new File(destPath);
				// Nothing is loaded for a name that escapes the folder; an existing readable file
				// is decoded on the spot, and anything else is downloaded.
				if(!isWithinDirectory(new File(destDir), photoFile)){
					// the name does not resolve to a file inside the contact folder
				} else if(photoFile.exists() && photoFile.canRead()){
					
					FileInputStream fis = null;
					try {
						fis = new FileInputStream(photoFile);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
					Bitmap bm = BitmapFactory.decodeStream(fis);
					if (fis != null) {
						try {
							fis.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					
					imageView.setImageBitmap(bm);
				} else {
					photoTask = new PhotoLoadTask(this);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						// The array order matches downloadPhoto(fname, urlPath, option,
						// userspecificpath, hid, destDir): option "1", an empty user path so the
						// username is used, and hid "0".
						photoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{imName,downloadSource,"1","","0",destDir});
					} else {
						photoTask.execute(new String[]{imName,downloadSource,"1","","0",destDir});
					}
				}
				
			}
		}
		
		// Building the adapter renders every detail row into expandLayout; the adapter is not
		// otherwise attached to a view.
		adapter = new DetailRowAdapter(requireActivity().getApplicationContext());
		
		return rootView;
	}
	
	/**
	 * Releases the bitmap, then cancels the photo task and detaches it so that a late completion
	 * does not call loadPhoto against a destroyed view.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if(imageView != null)
			imageView.setImageBitmap(null);
		if(photoTask != null){
			photoTask.cancel(true);
			photoTask.attachFragment(null);
		}
	}
	
	
	/**
	 * Downloads the photo into destDir off the main thread and keeps the saved path in result;
	 * onPostExecute marks it loaded and notifies the attached fragment. Because it is an inner
	 * class, it reads and writes the outer prefs, accountType, username, password and
	 * restoreStatus fields.
	 */
	private class PhotoLoadTask extends AsyncTask<String, Void, Void> {
        /**
         * Set to null by onDestroyView; refreshPhoto then does nothing.
         */
        private ContactDetailFragment fragment;
        
        private boolean loaded = false;
        
        private String result = "";
        
        private PhotoLoadTask(ContactDetailFragment fragment) {
            this.fragment = fragment;
        }

        private void refreshPhoto(){
        	if(fragment != null){
        		fragment.loadPhoto();
        	}
        }
        
        /**
         * Reattaching after completion delivers the photo at once, since loaded is already true.
         */
        private void  attachFragment(ContactDetailFragment fragment){
        	this.fragment = fragment;
        	if(loaded){
        		refreshPhoto();
        	}
        }
        @Override
        protected void onPreExecute() {
        	
        }
        
        /**
         * Builds a form-encoded POST body. For "evs" the fields are uid, pwd, p and version, plus
         * pvtkey when the key is non-empty; otherwise they are USERNAME, PASSWORD, PATH, ENCPWD,
         * HID and VERSION. A null key becomes "". Any IOException raised inside, including the
         * certificate setup ones, is rethrown with the message "No Internet Connection".
         */
        private InputStream openDownloadStream(String urlStr,String username,String password,String fileName,String filePath,String version,String key,String hid) throws IOException{
        	InputStream inputStream = null;
        	
       	 try {  
     			if(key == null)
     				key = "";
     			
	  			// Depends on prefs having been assigned by downloadPhoto before this call.
	  			accountType=prefs.getString("acctype", accountType);
     			 String postParam ="";
     			 if(accountType.equalsIgnoreCase("evs")) {
    	  			 postParam="uid="+URLEncoder.encode(username, "UTF-8")+"&pwd="+URLEncoder.encode(password, "UTF-8")+"&p="+ URLEncoder.encode(filePath, "UTF-8")+"&version="+ URLEncoder.encode(version, "UTF-8");
    	  			 if(!key.equals("")) {
    					 postParam += "&pvtkey="+URLEncoder.encode(key, "UTF-8");
    				 }
    	  		} else {
    			 postParam="USERNAME="+URLEncoder.encode(username, "UTF-8")+"&PASSWORD="+URLEncoder.encode(password, "UTF-8")+"&PATH="+ URLEncoder.encode(filePath, "UTF-8")+"&ENCPWD="+ URLEncoder.encode(key, "UTF-8")+"&HID="+ URLEncoder.encode(hid, "UTF-8")+"&VERSION="+ URLEncoder.encode(version, "UTF-8");
    		}
   		 
     			URL url = new URL(urlStr);
     			HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
     			
     			try {
					conn.setSSLSocketFactory(Utility.createPingSocketFactory(requireActivity().getApplicationContext()));
				} catch (CertificateException e) {
					throw new IOException(requireActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));
				} catch (NoSuchAlgorithmException e) {
					throw new IOException(requireActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));
				} catch (KeyStoreException e) {
					throw new IOException(requireActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));
				} catch (KeyManagementException e) {
					throw new IOException(requireActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));
				}
     			
     			conn.setRequestMethod("POST");
     			// gzip is requested, and the body is wrapped in GZIPInputStream only when the
     			// response declares gzip content encoding.
     			conn.setRequestProperty("Accept-Encoding", "gzip");
     			conn.setUseCaches(false);
    
     			conn.setDoInput(true);
     			conn.setDoOutput(true);
     			DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
     			// write bytes to the conn
     			wr.writeBytes(postParam);
     			wr.flush();
     			wr.close();
     			
     			// Read before the body so downloadPhoto can branch on it; null becomes "" so its
     			// equalsIgnoreCase check is safe.
     			restoreStatus = conn.getHeaderField("RESTORE_STATUS");
    		    if(restoreStatus == null){
    		    	restoreStatus = "";
    		    }
     			inputStream = conn.getInputStream();
     			String encoding = conn.getContentEncoding();
     			if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
     				return new GZIPInputStream(inputStream);
     			}
     				
     			
     			return inputStream;
     			
       	 } catch (ClientProtocolException e) {
   			throw new ClientProtocolException(e.getMessage());
   		} catch (IOException e) {
   			throw new IOException("No Internet Connection");
   		} 
        	
       	
       }
        
        /**
         * Runs on a new thread because it makes a network call with the stored credentials; it is
         * triggered by an "INVALID SERVER ADDRESS" error.
         */
        private void reconnectAccount() {
			Runnable reconnect = new Runnable() {

				@Override
				public void run() {
					SharedPreferences prefs = AppPreferences.getPreferences();

					AccountLoginHelper.fetchServerAddress(prefs.getString("username", ""),
							prefs.getString("password", ""), context);

				}
			};

			Thread thread = new Thread(reconnect);
			thread.start();
		}
        
        /**
         * Returns the saved file path, or "" when nothing was saved, and sets result to a status
         * message, which doInBackground then overwrites with the returned path. Known account
         * errors clear the app state and restart it, or start a reconnect.
         */
        private String downloadPhoto(String fname,String urlPath,String option,String userspecificpath,String hid,String destDir){
			
			String downloadPath = userspecificpath;
			File destDirLocation = new File(destDir);
		    
		    if(!destDirLocation.exists())
		    	destDirLocation.mkdirs();

			prefs = AppPreferences.getPreferences();
			username=prefs.getString("username", username);
			password=prefs.getString("password", password);
			accountType=prefs.getString("acctype", accountType);
			String filepath = "";

			// The key parameter defaults to the username; for "evs" it becomes the decrypted
			// "encpassword" preference, or "" when that is unset.
			if (userspecificpath == null || userspecificpath.equals("")) {
				downloadPath = username;
			}

			if(accountType.equalsIgnoreCase("evs")){
				downloadPath = prefs.getString("encpassword", "");
				if(downloadPath == null){
					downloadPath = "";
				}
				if(!downloadPath.equalsIgnoreCase("")){
					downloadPath = Utility.decryptPassword(context, downloadPath);
				}
			}

			// A non-"evs" account uses the fixed restore URL; "evs" builds a downloadFile URL on
			// the saved server name.
			String url = ServerList.nonEVSRestoreURL;
			if(accountType.equalsIgnoreCase("evs")){
				String servername = prefs.getString("servername", "");
				url = "https://"+servername+"/sc/evs/downloadFile";
			}

			InputStream inputStream = null;
			BufferedInputStream b = null;
			FileOutputStream outputStream = null;
			try {

				inputStream = openDownloadStream(url, username, password, fname, urlPath, "1", downloadPath, hid);
				// opens input stream from the HTTP conn
				b = new BufferedInputStream(inputStream);

				// An ERROR status means the body is an XML error reply, not image bytes: it is
				// read fully into memory and parsed with handler mode 8 for "evs" or 6 otherwise,
				// and no file is written.
				if(restoreStatus.equalsIgnoreCase("ERROR")){
					
					ByteArrayOutputStream bao=new ByteArrayOutputStream();
					byte[] ml = new byte[8000];
					int r = 0;
					while(( r = inputStream.read(ml))>= 0){
						bao.write(ml,0,r);
						
					}
					byte[] bb = bao.toByteArray();
					String serverResponse=new String(bb, "UTF-8");
					if(!serverResponse.trim().equals("")){
						if(accountType.equalsIgnoreCase("evs")){
							responseParser = new XmlResponseHandler(8,requireActivity().getApplicationContext());
						} else {
							responseParser = new XmlResponseHandler(6,requireActivity().getApplicationContext());
						}
						
						responseParser.parseString(serverResponse);
						
						serverResult = responseParser.getResult();
						
						String error = responseParser.getErrorMessage();
						
						// Error texts are compared case-insensitively; the credential,
						// authentication, unconfigured-account and cancelled-account cases clear
						// everything and restart, the maintenance case only shows a toast, and any
						// other message becomes result.
						if(error.equalsIgnoreCase("invalid username or password") || error.equalsIgnoreCase("INVALID PASSWORD")){
							Utility.clearAllAndRestart(context.getApplicationContext());
							Utility.showShortToast(context.getApplicationContext(),
									context.getResources().getString(R.string.ERROR_PASSWORD_CHANGE));
							
							
						} else if(error.indexOf("INVALID SERVER ADDRESS") != -1){
							reconnectAccount();
						} else if(error.equalsIgnoreCase("AUTHENTICATION FAILED")){
							Utility.clearAllAndRestart(context.getApplicationContext());
							Utility.showShortToast(context.getApplicationContext(),
									context.getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
						} else if(error.equalsIgnoreCase("ACCOUNT NOT YET CONFIGURED")){
							Utility.clearAllAndRestart(context.getApplicationContext());
							Utility.showShortToast(context.getApplicationContext(),
									context.getResources().getString(R.string.account_not_yet_configured));
						} else if(error.equalsIgnoreCase("you are trying to access a canceled account.")){
							Utility.clearAllAndRestart(context.getApplicationContext());
							Utility.showShortToast(context.getApplicationContext(),
									context.getResources().getString(R.string.try_to_access_cancelled_account));
						} else if(error.indexOf("Your account is temporarily unavailable") != -1){
							Utility.showShortToast(context.getApplicationContext(),
									context.getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
						} else {
							result = responseParser.getErrorMessage();
						}
						
					}else {
						result = "Server not responding";
					   }
					
											
				}else
				{
					// opens an output stream to save into file
					if (!isWithinDirectory(destDirLocation, new File(destDirLocation + "/" + fname))) {
						throw new FileNotFoundException(fname);
					}
					try {
						filepath = destDirLocation+"/"+fname;
						outputStream = new FileOutputStream(filepath);

					} catch (Exception fe) {
						// When the file cannot be created, it retries with a fixed name that keeps
						// the text after the last dot. Example: "a:b.jpg" keeps "jpg"; a name with
						// no dot keeps the whole name.
						String fallbackName = "sdsdsdf." + fname.substring((fname.lastIndexOf(".") + 1));
						if (!isWithinDirectory(destDirLocation, new File(destDirLocation + "/" + fallbackName))) {
							filepath = "";
							throw new FileNotFoundException(fallbackName);
						}
						filepath = destDirLocation+"/" + fallbackName;
                        outputStream = new FileOutputStream(filepath);
					}

					int bytesRead = -1;

					byte[] buffer = new byte[1024];

					// Copies in 1 KB chunks; read returns -1 at end of stream, which ends the
					// loop.
					while ((bytesRead = b.read(buffer)) > 0) {

						outputStream.write(buffer, 0, bytesRead);
 
					}
					result = "SUCCESS";
				}

					
					
			} catch (ClientProtocolException ce) {
			    // Each failure type is mapped to a user-facing message in result; filepath stays
			    // "" unless it was assigned before the failure.
			    result = "Protocol not working(401 Unauthorised.) ";
			} catch (MalformedURLException me) {
			    result = "Invalid Url";
			} catch (ProtocolException pe) {
			    result = "Protocol not working(2000 Connection failed.) ";
			} catch (FileNotFoundException fe) {
			    result = "Unable to download the file";
		    }catch (Exception e) {
				result = "Operation failed.Try again.";
			}finally {
				// Any exception while closing the streams sets downloadError to "error".
				try {
					b.close();
					outputStream.close();
					inputStream.close();
				} catch (Exception e) {
					downloadError = "error";
				}
			}
			
			return filepath;
		}
        
        /**
         * params follow the order built in onCreateView: name, source path, option, user path, hid
         * and destination folder.
         */
        @Override
        protected Void doInBackground(String... params) {
        	result=downloadPhoto(params[0], params[1], params[2], params[3], params[4], params[5]);
            
            return null;
        }
        
        public String getResult(){
        	return result;
        }

        /**
         * Runs on the main thread, so refreshPhoto can update the image view.
         */
        @Override
        protected void onPostExecute(Void param) {
        	loaded = true;
        	refreshPhoto();
        }
    }
	
	/**
	 * Runs the deferred restore only once, because the flag is cleared before restoreContacts is
	 * called.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if(pendingRestore){
			pendingRestore = false;
			restoreContacts(false);
		}
	}
	
	@Override
    public void onClick(View v) {
		restoreRequested = false;
		shareRequested = false;
        switch (v.getId()) {        // Get the ID of the clicked view
       case R.id.restoreButton:
            
           	StoragePermissions storagePermissions = StoragePermissions.INSTANCE;
               boolean granted = storagePermissions.hasCategories(requireActivity().getApplicationContext(), new PermissionType[]{PermissionType.CONTACTS});
               if(!granted)
               {
                       PermissionType[] categories = {PermissionType.CONTACTS};
                       String[] permissions = PermissionGroups.INSTANCE.getPermissions(categories[0]);
                       requestPermissions(permissions,0);

               } else {
            	   restoreContacts(false);
               }
    	   
			
        	
        	break;
        case R.id.shareButton:
        	Bundle args = new Bundle();

            args.putString("mimetype", "text/*");

            openShareChooser(args);
			
			break;

        default:
            break;
        }      
    }

	/**
	 * Re-checks the permission category instead of reading grantResults; when it is granted the
	 * restore starts, and when it is still missing a dialog pointing to the app settings is shown.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if(requestCode == 0){
        	boolean granted = StoragePermissions.INSTANCE.hasCategories(requireActivity().getApplicationContext(), new PermissionType[]{PermissionType.CONTACTS});
        	if(granted){
				restoreContacts(false);
	    	}else{
				PermissionHelper.showOpenSettingsDialog(requireActivity(), 0, false);
			}
	    }
	}

	/**
	 * Cancelling the progress dialog stops whichever restore or export task is running.
	 */
	@Override
	    public void onCancel(DialogInterface dialog) {
			cancelTasks();
	}
}
