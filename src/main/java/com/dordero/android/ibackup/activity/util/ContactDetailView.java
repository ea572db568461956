/*
 * Shows one backed-up contact: a name header, an optional photo fetched from the backup server,
 * and a list of the contact's phones, emails, IM handles, addresses, nicknames, organisations,
 * notes and websites. onCreate reads the ContactDetails and server path from the launching intent,
 * builds the header name, starts a DownloadTask for the photo and installs MyListAdapter, which
 * flattens the detail lists into (type, index) rows that getView renders on demand. The
 * DownloadTask shows progress dialog 0 and runs getFileFromServer on a worker thread. That method
 * posts a form over HTTPS through OpenHttpConnectionForFileDownload and writes the reply to
 * external storage, and the saved path then returns to onDownloadTaskCompleted to be decoded into
 * the image view. Fields such as settings, acctType and strRestoreStatus are written during a
 * download and read later in the same call chain.
 */
package com.dordero.android.ibackup.activity.util;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dordero.android.ibackup.activity.R;
import com.dordero.android.ibackup.activity.phone.AddressDetails;
import com.dordero.android.ibackup.activity.phone.ContactDetails;
import com.dordero.android.ibackup.activity.phone.EmailDetails;
import com.dordero.android.ibackup.activity.phone.IMDetails;
import com.dordero.android.ibackup.activity.phone.NicknameDetails;
import com.dordero.android.ibackup.activity.phone.OrganizationDetails;
import com.dordero.android.ibackup.activity.phone.PhoneDetails;
import com.dordero.android.ibackup.activity.phone.WebsiteDetails;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;

import app.backup.XmlResponseHandler;

public class ContactDetailView extends Activity {	
		TextView textView1;		
		ImageView imgView ;
		/**
		 * Replaced in onCreate by the serialized contact from the intent; the adapter's
		 * constructor and getView read this outer field directly, so the adapter must be created
		 * only after onCreate has assigned it.
		 */
		ContactDetails contactDetails = new ContactDetails();
		ListView listView1;
		MyListAdapter listAdapter;
		/**
		 * isMyPhone together with strversion picks the local photo folder: only when isMyPhone is
		 * true and strversion is empty does the photo go under "/contact", otherwise under
		 * "/contact/other".
		 */
		private boolean isMyPhone;
		private String strversion;
		private String strResponse;
		/**
		 * Holds the response parser built in getFileFromServer when the server answers with an
		 * error document.
		 */
		private XmlResponseHandler parser;
		/**
		 * Written by OpenHttpConnectionForFileDownload from the RESTORE_STATUS response header and
		 * read immediately afterwards by getFileFromServer to decide whether the body is a file or
		 * an error document.
		 */
		private String strRestoreStatus;
		private SharedPreferences settings;
		/**
		 * Username, password and account type are reloaded from shared preferences on every
		 * download, so these initial values only serve as defaults when a key is missing.
		 */
		private String strUsername = "";
		private String strPassword = "";
		private String acctType;
		/**
		 * Server-side folder from the intent; onCreate appends "/" and the photo name, so it holds
		 * the remote file path by the time the download starts.
		 */
		private String path = "";
		/**
		 * Kept so the back key can detach and cancel the task, and so onDownloadTaskCompleted can
		 * read the saved file path from it.
		 */
		private DownloadTask downloadTask;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);		
			setContentView(R.layout.detailview);
			textView1 = (TextView) findViewById(R.id.textView1);	
			imgView = (ImageView)findViewById(R.id.imageView1);
			listView1 = (ListView) findViewById(R.id.listView1);
			Bundle bundle = getIntent().getExtras();
			contactDetails = (ContactDetails) bundle.getSerializable("contact");
			isMyPhone = bundle.getBoolean("isMyPhone");
			strversion = bundle.getString("strversion");
			path =bundle.getString("path");
			
			// A non-null displayName is used on its own; otherwise prefix, given, middle and
			// family name are each appended with a trailing space, then the suffix. Example: no
			// display name, prefix "Dr", given "Ann", family "Lee" gives "Dr Ann Lee " with a
			// trailing space.
			String strName = "";
			String displayName = contactDetails.displayName;
			String givenName= contactDetails.givenName;
			String middleName= contactDetails.middleName;
			String familyName= contactDetails.familyName;
			String suffix= contactDetails.suffix;
			String prefix = contactDetails.prefix;
			if(displayName!= null)
			{
				strName = strName+ displayName;
			}
			else
			{				
				if(prefix!= null)
				{
					strName = strName + prefix +" ";
				}
				if(givenName!= null)
					{
					strName = strName + givenName +" ";
					}
				if(middleName!= null)
					{
					strName = strName + middleName + " ";
					}
				if(familyName!= null)
					{
					strName = strName + familyName + " ";
					}
				if(suffix!= null)
					{
					strName = strName + suffix;
					}
				
			}
			// A name that is blank after trimming falls back to the first non-blank organisation
			// company, or to "NO NAME".
			if(strName.trim().equalsIgnoreCase(""))
			{
				strName = getOrganisationName(contactDetails);
				textView1.setText(strName);
			}
			else
			{
			textView1.setText(strName);
			}
				
			// Only the first photo entry is looked at, and the name "noimage" is treated as no
			// photo at all.
			if(contactDetails.photo != null)
			{
				String strPhotoName = contactDetails.photo.get(0).getPhotoName();
				if(strPhotoName != null && !strPhotoName.equals("noimage")){
				
					File sdCard = Environment.getExternalStorageDirectory();
					// Local target directory under external storage, in the Android/data folder
					// named after this application's package.
					String strDownloadSDRef = sdCard.getAbsolutePath() + "/Android/data/"+ getApplication().getPackageName();
					// Turns the folder into the remote file path, e.g. path "/backup" and photo
					// "a.jpg" give "/backup/a.jpg".
					path = path + "/"+ strPhotoName;
					if (isMyPhone && strversion.equals("")) {
						strDownloadSDRef = strDownloadSDRef + "/contact";
					} else {
						strDownloadSDRef = strDownloadSDRef + "/contact/other";
					}
					downloadTask = new DownloadTask(ContactDetailView.this);
					// From Ice Cream Sandwich on, execute() runs tasks one at a time, so the
					// thread-pool executor lets this download run alongside other AsyncTasks. The
					// six parameters (file name, remote path, version "1", empty private key, hid
					// "0", local folder) are passed positionally by doInBackground to
					// getFileFromServer, so their order must match that signature.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {					
						downloadTask.executeOnExecutor(
						    AsyncTask.THREAD_POOL_EXECUTOR,
						    strPhotoName, path, "1", "", "0",strDownloadSDRef);
					}
					else
					{
						downloadTask.execute(
								 strPhotoName, path, "1", "", "0",strDownloadSDRef
								    );
					}
				}
			}
			// Created last because its constructor reads contactDetails, which is only set earlier
			// in this method.
			listAdapter = new MyListAdapter(ContactDetailView.this);
			listView1.setAdapter(listAdapter);
		}
		/**
		 * Walks the organisation list and stops at the first entry whose company is non-blank.
		 * Returns "NO NAME" when the list is null or empty or no company qualifies, e.g. a list
		 * with one organisation whose company is "  " yields "NO NAME".
		 */
		private String getOrganisationName(ContactDetails contactDetails)
		{
			String strName = "";
			ArrayList<OrganizationDetails> organizationDetails = contactDetails.getOrganization();
			if(organizationDetails != null)
			{
				for(int i = 0; i < organizationDetails.size();i++)
				{
					OrganizationDetails organization = organizationDetails.get(i);
					if(organization!= null)
					{
						strName = organization.getCompany();
						if(strName != null && !strName.trim().equalsIgnoreCase("")){
							break;
						}
					}
				}
				
				if(strName == null || strName.trim().equalsIgnoreCase("")){
					return "NO NAME";
				}
				else{
					return strName;
				}
			}
			else{
			return "NO NAME";
			}
		}
		/**
		 * Each row stores only a category and an index; the actual detail object is looked up in
		 * contactDetails when the row is drawn, so the lists must not change while the adapter is
		 * attached.
		 */
		class MyListAdapter extends BaseAdapter{

			ArrayList<MyClass>arrList = new ArrayList<MyClass>();
			Context mContext;
			LayoutInflater layoutInflater;
			
			/**
			 * Rows are added in a fixed order: phones, emails, IM, addresses, nicknames,
			 * organisations, notes, websites, and that is the on-screen order. Null lists add
			 * nothing. Example: two phones and one email give (PHONE,0), (PHONE,1), (EMAIL,0).
			 */
			public MyListAdapter(Context mContext) {
				super();
				this.mContext = mContext;
				layoutInflater = LayoutInflater.from(mContext);
				
				if(contactDetails !=null)
				{
					if(contactDetails.phones!=null)
					{
						for(int i = 0;i<contactDetails.phones.size();i++)
						{
							MyClass myClass= new MyClass();
							myClass.index= i;
							myClass.type = Type.PHONE;
							arrList.add(myClass);
						}
					}
					if(contactDetails.emails!=null)
					{
						for(int i = 0;i<contactDetails.emails.size();i++)
						{
							MyClass myClass= new MyClass();
							myClass.index = i;
							myClass.type = Type.EMAIL;
							arrList.add(myClass);
						}
					}
					if(contactDetails.im!=null)
					{
						for(int i = 0;i<contactDetails.im.size();i++)
						{
							MyClass myClass= new MyClass();
							myClass.index = i;
							myClass.type = Type.IM;
							arrList.add(myClass);
						}
					}
					if(contactDetails.address !=null)
					{
						for(int i = 0;i<contactDetails.address.size();i++)
						{
							MyClass myClass= new MyClass();
							myClass.index = i;
							myClass.type = Type.ADDRESS;
							arrList.add(myClass);
						}
					}
					if(contactDetails.nicks !=null)
					{
						for(int i = 0;i<contactDetails.nicks.size();i++)
						{
							MyClass myClass= new MyClass();
							myClass.index = i;
							myClass.type = Type.NICK;
							arrList.add(myClass);
						}
					}
					if(contactDetails.organization != null)
					{
						for(int i = 0;i<contactDetails.organization.size();i++)
						{
							MyClass myClass= new MyClass();
							myClass.index = i;
							myClass.type = Type.ORGANISATION;
							arrList.add(myClass);
						}
					}
					if(contactDetails.note != null)
					{
						for(int i = 0;i<contactDetails.note.size();i++)
						{
							MyClass myClass= new MyClass();
							myClass.index = i;
							myClass.type = Type.NOTE;
							arrList.add(myClass);
						}
					}
					if(contactDetails.website != null)
					{
						for(int i = 0;i<contactDetails.website.size();i++)
						{
							MyClass myClass= new MyClass();
							myClass.index = i;
							myClass.type = Type.WEBSITE;
							arrList.add(myClass);
						}
					}
				}
			}
			@Override
			public int getCount() {				
				return arrList.size();
			}
			@Override
			public Object getItem(int poition) {				
				return arrList.get(poition);
			}

			@Override
			public long getItemId(int position) {
				
				// Row ids are simply positions, since rows have no other stable identity.
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A new row is inflated on every call and convertView is not reused. tv1 receives
				// the label and tv2 the value; when a row's main value is null the texts from the
				// layout stay as inflated.
				View row=null;
				MyClass myClass = (MyClass)getItem(position);
				row = layoutInflater.inflate(R.layout.detailview_row, null);
				TextView tv1  =(TextView) row.findViewById(R.id.textView1);
				TextView tv2 = (TextView) row.findViewById(R.id.textView2);
				switch(myClass.type)
				{
				case PHONE:
					PhoneDetails phoneDetails = contactDetails.phones.get(myClass.index);
					String strCustomLabel = phoneDetails.getCustomLabel();
					String strPhone=  phoneDetails.getPhone();
					String strPhoneType = phoneDetails.getPhoneType();
					// Phone labels come from independent comparisons of the numeric type string,
					// e.g. "2" gives "Phone Mobile". An unlisted code leaves tv1 unchanged. Type
					// "0" uses the custom label: blank gives "Phone Custom", "Boat" gives "Phone
					// Boat", and a null label leaves tv1 unset.
					if(strPhone!= null)
					{
						if(strPhoneType !=null)
						{
							if(strPhoneType.equalsIgnoreCase("19"))
								tv1.setText("Phone Assistant");
							if(strPhoneType.equalsIgnoreCase("8"))
								tv1.setText("Phone Callback");
							if(strPhoneType.equalsIgnoreCase("9"))
								tv1.setText("Phone Car");
							if(strPhoneType.equalsIgnoreCase("10"))
								tv1.setText("Phone Main");
							if(strPhoneType.equalsIgnoreCase("5"))
								tv1.setText("Home Fax");
							if(strPhoneType.equalsIgnoreCase("4"))
								tv1.setText("Work Fax");
							if(strPhoneType.equalsIgnoreCase("1"))
								tv1.setText("Phone Home");
							if(strPhoneType.equalsIgnoreCase("11"))
								tv1.setText("Phone ISDN");
							if(strPhoneType.equalsIgnoreCase("12"))
								tv1.setText("Phone Main");
							if(strPhoneType.equalsIgnoreCase("20"))
								tv1.setText("Phone MMS");
							if(strPhoneType.equalsIgnoreCase("2"))
								tv1.setText("Phone Mobile");
							if(strPhoneType.equalsIgnoreCase("7"))
								tv1.setText("Phone Other");
							if(strPhoneType.equalsIgnoreCase("13"))
								tv1.setText("Other Fax");
							if(strPhoneType.equalsIgnoreCase("6"))
								tv1.setText("Other Pager");
							if(strPhoneType.equalsIgnoreCase("14"))
								tv1.setText("Phone Radio");
							if(strPhoneType.equalsIgnoreCase("15"))
								tv1.setText("Phone Telex");
							if(strPhoneType.equalsIgnoreCase("16"))
								tv1.setText("Phone TTD");
							if(strPhoneType.equalsIgnoreCase("3"))
								tv1.setText("Phone Work");
							if(strPhoneType.equalsIgnoreCase("17"))
								tv1.setText("Work Mobile");
							if(strPhoneType.equalsIgnoreCase("18"))
								tv1.setText("Work Pager");
							if(strPhoneType.equalsIgnoreCase("0"))
							{
								if(strCustomLabel!=null)
								{
									if(strCustomLabel.trim().equalsIgnoreCase(""))
									{
										tv1.setText("Phone Custom");
									}else{
										tv1.setText("Phone "+strCustomLabel);
									}
								}
								
										
							}
						}
						else
						{
							// Without a type the same custom-label rule applies as for type "0".
							if(strCustomLabel!=null)
							{								
								if(strCustomLabel.trim().equalsIgnoreCase(""))
								{
									tv1.setText("Phone Custom");
								}else{
									tv1.setText("Phone "+strCustomLabel);
								}
							}
							
						}
						tv2.setText(strPhone);
					}
					
					break;
				case EMAIL:
					EmailDetails emailDetails = contactDetails.emails.get(myClass.index);
					strCustomLabel = emailDetails.getCustomLabel();
					String strEmail = emailDetails.getEmail();
					String strEmailType = emailDetails.getEmailType();
					// Normalising a null label to "" lets the no-type branch below call trim()
					// without a null check.
					if(strCustomLabel == null)
						strCustomLabel = "";
					if(strEmail!= null)
					{
						if(strEmailType!=null)
						{
							if(strEmailType.equalsIgnoreCase("1"))
								tv1.setText("Email Home");
							if(strEmailType.equalsIgnoreCase("4"))
								tv1.setText("Email Mobile");
							if(strEmailType.equalsIgnoreCase("3"))
								tv1.setText("Email Other");
							if(strEmailType.equalsIgnoreCase("2"))
								tv1.setText("Email Work");
							if(strEmailType.equalsIgnoreCase("0"))
							{
								if(strCustomLabel != null)
								{
									if(strCustomLabel.trim().equalsIgnoreCase(""))
									{
										tv1.setText("Email Custom");
									}else{
										tv1.setText("Email "+strCustomLabel);
									}
								}
								
							}
						}else{
							// With no email type, a blank label gives "Email Custom" and a label
							// such as "School" gives "Email School".
							if(strCustomLabel.trim().equalsIgnoreCase(""))
							{
								tv1.setText("Email Custom");
							}else{
								tv1.setText("Email "+strCustomLabel);
							}
						}
						tv2.setText(strEmail);
					}
					
					break;
				case IM:
					IMDetails imDetails = contactDetails.im.get(myClass.index);
					String strCustomService = imDetails.getCustomService();
					String strImID = imDetails.getImID();
					String strImService = imDetails.getImService();
					// IM labels come from the service code, e.g. "3" gives "SKYPE". Service "-1"
					// shows the custom service name as it is, or "IM Custom" when that name is
					// blank.
					if(strImID!= null)
					{
						if(strImService!= null)
						{
							if(strImService.equalsIgnoreCase("0"))
								tv1.setText("AIM");
							if(strImService.equalsIgnoreCase("5"))
								tv1.setText("GOOGLE TALK");
							if(strImService.equalsIgnoreCase("6"))
								tv1.setText("ICQ");
							if(strImService.equalsIgnoreCase("7"))
								tv1.setText("JABBER");
							if(strImService.equalsIgnoreCase("1"))
								tv1.setText("MSN");
							if(strImService.equalsIgnoreCase("8"))
								tv1.setText("NETMEETING");
							if(strImService.equalsIgnoreCase("4"))
								tv1.setText("QQ");
							if(strImService.equalsIgnoreCase("3"))
								tv1.setText("SKYPE");
							if(strImService.equalsIgnoreCase("2"))
								tv1.setText("YAHOO");
							if(strImService.equalsIgnoreCase("-1"))
							{
								if(strCustomService!=null)
								{
									if(strCustomService.trim().equalsIgnoreCase(""))
									{
										tv1.setText("IM Custom");
									}
									else
									{
										tv1.setText(strCustomService);
									}
								}
								
							}
						}
						else
						{	if(strCustomService!=null)
						{
							if(strCustomService.trim().equalsIgnoreCase(""))
							{
								tv1.setText("IM Custom");
							}
							else
							{
								tv1.setText(strCustomService);
							}
						}
							
						}
						tv2.setText(strImID);
					}
					
					break;
				case ADDRESS:
					AddressDetails addressDetails = contactDetails.address.get(myClass.index);
					String strCity = addressDetails.getCity();
					String strCountry = addressDetails.getCountry();
					strCustomLabel= addressDetails.getCustomlabel();
					String strFormattedAddr= addressDetails.getFormattedaddress();
					String strNeighbourhood= addressDetails.getNeighbourhood();
					String strPobox = addressDetails.getPobox();
					String strPostCode = addressDetails.getPostcode();
					String strRegion = addressDetails.getRegion();
					String strStreet = addressDetails.getStreet();
					String strAddrType = addressDetails.getType();
					// After this line the label is non-null. For type "0" a blank label gives
					// "Custom Address" and "Cabin" gives "Cabin Address".
					if(strCustomLabel == null)
						strCustomLabel = "";
					if(strAddrType != null)
					{
						if(strAddrType.equalsIgnoreCase("1"))
							tv1.setText("Home address");
						if(strAddrType.equalsIgnoreCase("2"))
							tv1.setText("Work address");
						if(strAddrType.equalsIgnoreCase("3"))
							tv1.setText("Other address");
						if(strAddrType.equalsIgnoreCase("0"))
						{
							if(strCustomLabel!= null)
							{
								if(strCustomLabel.trim().equalsIgnoreCase(""))
								{
									tv1.setText("Custom Address");
								}
								else
								{
									tv1.setText(strCustomLabel+" Address");
								}
							}
							else {
								if(strCustomLabel.trim().equalsIgnoreCase(""))
								{
									tv1.setText("Custom Address");
								}
								else
								{
									tv1.setText(strCustomLabel+" Address");
								}
							}							
						}
					}
					else
					{	if(strCustomLabel!= null)
					{
						if(strCustomLabel.trim().equalsIgnoreCase(""))
						{
							tv1.setText("Custom Address");
						}
						else
						{
							tv1.setText(strCustomLabel+" Address");
						}
					}
					else {
							tv1.setText("Address");
						}
				}
					String strAddress= "";
					// A non-blank formatted address is shown unchanged. Unlike the other row
					// types, tv2 is set even when nothing is available, so such a row shows an
					// empty value.
					if(strFormattedAddr!= null && !strFormattedAddr.trim().equalsIgnoreCase(""))
					{
						strAddress = strAddress + strFormattedAddr;
					}
					else
					{
						// Join the non-empty parts with commas
						boolean isAnyAvailable = false;
						// Parts are joined in the order street, PO box, neighbourhood, city,
						// postcode, region, country, and isAnyAvailable decides whether a comma
						// goes first. Example: street "1 Main St", city "Springfield", country
						// "US" gives "1 Main St,Springfield,US", with no spaces after the commas.
						if(strStreet!=null && !strStreet.trim().equalsIgnoreCase(""))
						{
							strAddress = strAddress+strStreet;
							isAnyAvailable =true;
						}
						if(strPobox!= null && !strPobox.trim().equalsIgnoreCase(""))
						{
							if(isAnyAvailable == false)
							{
								strAddress = strAddress+ strPobox;
								isAnyAvailable = true;
							}
							else
							{
							strAddress = strAddress+","+ strPobox;
							}
						}
						if(strNeighbourhood!= null && !strNeighbourhood.trim().equalsIgnoreCase(""))
						{
							if(isAnyAvailable == false)
							{
								strAddress= strAddress+strNeighbourhood;
								isAnyAvailable = true;
							}
							else
							{
							strAddress= strAddress+","+strNeighbourhood;
							}
						}
						if(strCity!= null && !strCity.trim().equalsIgnoreCase(""))
						{
							if(isAnyAvailable == false)
							{
								strAddress = strAddress+strCity;
								isAnyAvailable = true;
							}
							else
							{
								strAddress = strAddress+","+strCity;
							}
						}
						if(strPostCode!=null && !strPostCode.trim().equalsIgnoreCase(""))
						{
							if(isAnyAvailable == false)
							{
								strAddress = strAddress+strPostCode;
								isAnyAvailable = true;
							}
							else
							{
								strAddress = strAddress+","+strPostCode;
							}
						}
						if(strRegion!= null && !strRegion.trim().equalsIgnoreCase(""))
						{
							if(isAnyAvailable == false)
							{
								strAddress = strAddress+strRegion;
								isAnyAvailable = true;
							}
							else
							{
								strAddress = strAddress+","+strRegion;
							}
						}
						if(strCountry!= null && !strCountry.trim().equalsIgnoreCase(""))
						{
							if(isAnyAvailable == false)
							{
								strAddress = strAddress+strCountry;
							}
							else
							{
							strAddress = strAddress+","+strCountry;
							}
						}
											
					}
					tv2.setText(strAddress);
					break;
				case NICK:
					NicknameDetails nickNameDetails = contactDetails.nicks.get(myClass.index);
					strCustomLabel= nickNameDetails.getCustomLabel();
					String strNick= nickNameDetails.getNick();
					String strNickType = nickNameDetails.getNickType();
					if(strNick != null)
					{
						// Nickname type "0" shows the custom label itself without a prefix and
						// falls back to "Nickname" when the label is null or blank; the same rule
						// applies when the type is missing.
						if(strNickType != null)
						{
							if(strNickType.equalsIgnoreCase("1"))
								tv1.setText("Nickname");
							if(strNickType.equalsIgnoreCase("5"))
								tv1.setText("Nickname Initials");
							if(strNickType.equalsIgnoreCase("3"))
								tv1.setText("Nickname Maiden");
							if(strNickType.equalsIgnoreCase("2"))
								tv1.setText("Nickname Other");
							if(strNickType.equalsIgnoreCase("4"))
								tv1.setText("Nickname Short");
							if(strNickType.equalsIgnoreCase("0"))
							{
								if(strCustomLabel!= null)
								{
									if(strCustomLabel.trim().equalsIgnoreCase(""))
									{
										tv1.setText("Nickname");
									}
									else
									{
										tv1.setText(strCustomLabel);
									}
								}
								else
								{
									tv1.setText("Nickname");
								}
								
							}
							
						}
						else
						{
							if(strCustomLabel!= null)
							{
								if(strCustomLabel.trim().equalsIgnoreCase(""))
								{
									tv1.setText("Nickname");
								}
								else
								{
									tv1.setText(strCustomLabel);
								}
							}
							else
							{
								tv1.setText("Nickname");
							}
							
						}
						tv2.setText(strNick);
					}
					
					break;
				case ORGANISATION:
					OrganizationDetails organizationDetails = contactDetails.organization.get(myClass.index);
					String strCompany = organizationDetails.getCompany();
					String strTitle = organizationDetails.getTitle();
					organizationDetails.getType();
					String stDepartment = organizationDetails.getDepartment();
					String strJobdesc = organizationDetails.getJobdesc();
					String strLocation = organizationDetails.getLocation();
					String strPhoneticName = organizationDetails.getPhoneticname();
					organizationDetails.getCustomlabel();
					// Each non-blank field goes on its own line ending in "\n", so non-empty text
					// always ends with a newline. Example: company "Acme" and title "CTO" give
					// "Company:Acme\nTitle: CTO\n". The label is always "Organisation".
					String strTemp = "";
					if(strCompany !=null && !strCompany.trim().equalsIgnoreCase(""))
					{
						strTemp = strTemp + "Company:"+strCompany+"\n";						
					}
					if(strTitle != null && !strTitle.trim().equalsIgnoreCase(""))
					{
						strTemp = strTemp + "Title: "+strTitle+"\n";
					}
					if(stDepartment != null && !stDepartment.trim().equalsIgnoreCase(""))
					{
						strTemp = strTemp + "Department: "+stDepartment+"\n";
					}
					if(strJobdesc != null && !strJobdesc.trim().equalsIgnoreCase(""))
					{
						strTemp = strTemp + "Job Description: "+strJobdesc+"\n";
					}
					if(strLocation != null && !strLocation.trim().equalsIgnoreCase(""))
					{
						strTemp = strTemp + "Location: "+strLocation+"\n";
					}
					if(strPhoneticName != null && !strPhoneticName.trim().equalsIgnoreCase(""))
					{
						strTemp = strTemp + "Phonetic Name: "+strPhoneticName+"\n";
					}
					
					tv1.setText("Organisation");
					tv2.setText(strTemp);
					break;
				case NOTE:
					String[]note = contactDetails.note.get(myClass.index);
					String strNote = "";
					// Elements from index 1 on are concatenated with no separator and nulls are
					// ignored, e.g. {"x", "Buy ", "milk"} shows "Buy milk". A note array of length
					// one shows an empty value.
					for(int i = 0 ; i < note.length ; i++)
					{
						String strTmp = note[i];
						if(strTmp != null)
						{
							// The first entry is skipped
							if(i ==0)
							{
								continue;
							}
							else
							{
						strNote = strNote+ strTmp;
							}
						}
					}
					
					tv1.setText("Notes");
					tv2.setText(strNote);
					break;
				case WEBSITE:
					WebsiteDetails websiteDetails = contactDetails.website.get(myClass.index);
					String strWebSite =websiteDetails.getWebsite();
					String strWebSiteType =websiteDetails.getType();
					if(strWebSite != null)
					{	
						// Unlike the other categories, this is an else-if chain, so every type
						// code outside the list, and a null type, fall back to "Website".
						if(strWebSiteType !=null)
						{
							if(strWebSiteType.equalsIgnoreCase("2"))
								tv1.setText("Blog");
							else if(strWebSiteType.equalsIgnoreCase("6"))
								tv1.setText("Ftp");
							else if(strWebSiteType.equalsIgnoreCase("4"))
								tv1.setText("Home");
							else if(strWebSiteType.equalsIgnoreCase("1"))
								tv1.setText("Homepage");
							else if(strWebSiteType.equalsIgnoreCase("7"))
								tv1.setText("Other");
							else if(strWebSiteType.equalsIgnoreCase("3"))
								tv1.setText("Profile");
							else if(strWebSiteType.equalsIgnoreCase("5"))
								tv1.setText("Work");
							else 
								tv1.setText("Website");
						}
						else
						{
							tv1.setText("Website");
						}
						tv2.setText(strWebSite);
					}					
					break;					
				}
				return row;
			}
			
		}
		/**
		 * Points at one detail entry: type selects the list in contactDetails and index gives the
		 * position in that list.
		 */
		class MyClass
		{
			Type type;
			int index;
		}
		/**
		 * The order of these constants does not affect display; row order is set by the adapter's
		 * constructor.
		 */
		enum Type
		{
			 PHONE,
			 EMAIL,
			 IM,
			 ADDRESS, 
			 NICK,
			 ORGANISATION,
			 NOTE,
			 WEBSITE
		}
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			// The superclass handles the key first, normally finishing the activity. The task is
			// then detached so its completion does not call back into this activity, and
			// cancel(true) interrupts the worker thread.
			boolean handled = super.onKeyDown(keyCode, event);
			if(keyCode == KeyEvent.KEYCODE_BACK)
	        {
				if(downloadTask != null){
					downloadTask.setActivity(null);
					downloadTask.cancel(true);
				}
			}
			return handled;
		}
		@Override
		protected void onDestroy() {
			// Clears the view's reference to the decoded photo before the activity goes away.
			imgView.setImageBitmap(null);			
			super.onDestroy();
		}
		
		/**
		 * Runs on the UI thread through notifyActivityTaskCompleted. The result is the local file
		 * path, or "" when the download stopped early, in which case the file does not exist and
		 * no photo is set.
		 */
		public void onDownloadTaskCompleted() {
			String strFile = downloadTask.getResult();
			File file = new File(strFile);
			if (file != null && file.exists() && file.canRead()) {
				FileInputStream fileInputStream = null;
				try {
					fileInputStream = new FileInputStream(strFile);
				} catch (FileNotFoundException e) {				
					e.printStackTrace();
				}
				// The stream is closed only after decoding, because decodeStream reads from it.
				Bitmap bitmap = BitmapFactory.decodeStream(fileInputStream);
				if (fileInputStream != null) {
					try {
						fileInputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				imgView.setImageBitmap(bitmap);
			}
		}
		
		/**
		 * Holds a replaceable activity reference; the completed flag lets a later setActivity
		 * deliver a result that finished while no activity was attached.
		 */
		private class DownloadTask extends AsyncTask<String, Void, Void> {
			private ContactDetailView activity;
			private String strResult = "";
			private boolean completed = false;

			private DownloadTask(ContactDetailView activity) {
				this.activity =activity;
			}

			public String getResult() {
				return strResult;
			}

			@Override
			protected void onPreExecute() {
				// Shows the progress dialog built by onCreateDialog for id 0;
				// notifyActivityTaskCompleted removes it.
				this.activity.showDialog(0);
			}

			@Override
			protected Void doInBackground(String... params) {
				// Runs on the worker thread; strResult is read on the UI thread only after
				// onPostExecute.
				strResult = getFileFromServer(params[0], params[1], params[2],
						params[3], params[4],params[5]);
				return null;
			}

			@Override
			protected void onPostExecute(Void unused) {
				// AsyncTask calls onCancelled instead of this method for a cancelled task, so only
				// downloads that were not cancelled reach the activity.
				completed = true;
				notifyActivityTaskCompleted();
			}

			/**
			 * Passing null detaches the activity. Passing an activity after completion delivers
			 * the result immediately.
			 */
			private void setActivity(ContactDetailView activity) {
				this.activity = activity;
				if (completed) {
					notifyActivityTaskCompleted();
				}
			}

			private void notifyActivityTaskCompleted() {
				if (null != activity) {
					// The dialog is removed before the photo is decoded, so removeDialog discards
					// it and a later showDialog(0) builds a new one.
					activity.removeDialog(0);
					activity.onDownloadTaskCompleted();
				}
			}
		}
		/**
		 * Returns the local path the file was written to, or "" when the server sent an error
		 * document or a failure occurred before the output file was named. The path is recorded
		 * before the bytes are copied, so a failure during the copy still returns it.
		 */
		private String getFileFromServer(String fileName, String path,
				String version, String pvtkey, String hid,String strDownloadSDRef) {
			String strDownloadFileName = "";
			
			Environment.getExternalStorageDirectory();
			File mydir = new File(strDownloadSDRef);
			// mkdirs creates any missing parent folders as well as the target folder.
			if (!mydir.exists())
				mydir.mkdirs();
			String cwd = fileName;
		
			settings = getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
			strUsername = settings.getString("username", strUsername);
			strPassword = settings.getString("password", strPassword);
			acctType = settings.getString("acctype", acctType);
			// The private key defaults to the username. For "evs" accounts it is replaced by the
			// stored "encpassword", decrypted through Utility when non-empty and left as "" when
			// none is stored.
			if (pvtkey == null || pvtkey.equals("")) {
				pvtkey = strUsername;
			}
			if (acctType.equalsIgnoreCase("evs")) {
				pvtkey = settings.getString("encpassword", "");
				if (pvtkey == null) {
					pvtkey = "";
				}
				if (pvtkey != null && !pvtkey.equalsIgnoreCase("")) {
					pvtkey = Utility.getDecryptedPvtKey(
							getApplicationContext(), pvtkey);
				}
			}
			// Non-"evs" accounts use a fixed restore endpoint; "evs" accounts build the URL from
			// the stored server name plus "/evs/downloadFile".
			String strURL = "https://app.ibackup.com/newibackup/appjsp/IDELiteRestore.jsp";
			if (acctType.equalsIgnoreCase("evs")) {
				strURL = "https://" + settings.getString("servername", "")
						+ "/evs/downloadFile";
			}
			InputStream urlInputStream = null;
			FileOutputStream fos = null;
			try {
				// Also sets strRestoreStatus as a side effect, which the check just below depends
				// on.
				urlInputStream = OpenHttpConnectionForFileDownload(strURL,
						strUsername, strPassword, fileName, path, "1",
						pvtkey, hid);
				BufferedInputStream bufferedInputStream = new BufferedInputStream(
						urlInputStream);
				// The server sends an error document instead of the file
				if (strRestoreStatus.equalsIgnoreCase("ERROR")) {
					// The whole error body is read into memory in 8000-byte chunks, decoded as
					// UTF-8 and parsed with XmlResponseHandler; the parser result goes to
					// strResponse. Every exit from this branch returns "", so no photo is shown.
					ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
					int size = 8000;
					byte[] buffer = new byte[size];
					int len = 0;

					while ((len = urlInputStream.read(buffer)) >= 0) {
						byteArrayOutputStream.write(buffer, 0, len);
					}
					byte pre_data[] = byteArrayOutputStream.toByteArray();
					String responseXmlString = new String(pre_data, "UTF-8");
					if (responseXmlString.trim().equals("")) {

						return strDownloadFileName;
					}
					if (acctType.equalsIgnoreCase("evs")) {
						parser = new XmlResponseHandler(
								8,
								getApplicationContext());
					} else {
						parser = new XmlResponseHandler(
								6,
								getApplicationContext());
					}
					parser.parseString(responseXmlString);
					strResponse = parser.getResult();
					if (parser.getErrorMessage().equalsIgnoreCase(
							"invalid username or password")) {
						return strDownloadFileName;
					}
					parser.getErrorMessage();
					return strDownloadFileName;
				}
				// The file body is copied in 1 KB chunks; read returns -1 at the end of the
				// stream, which ends the loop.
				int unbSize = 1024;
				int numBytesRead = 0;
				byte[] unbData = new byte[unbSize];
				fileName = strDownloadSDRef + "/" + fileName;
				try {
					strDownloadFileName = fileName;
					fos = new FileOutputStream(fileName);
				} catch (Exception e) {
					// Retry with a generic name that keeps only the extension
					cwd = "sdsdsdf." + cwd.substring(cwd.lastIndexOf(".") + 1);
					// If the name has no dot, lastIndexOf returns -1 and the whole name follows
					// the fixed base name. If this second open also fails, the exception goes to
					// the catch-all below.
					fileName = strDownloadSDRef + "/" + cwd;
					strDownloadFileName = fileName;
					fos = new FileOutputStream(fileName);
				}
				while ((numBytesRead = bufferedInputStream.read(unbData)) > 0) {
					fos.write(unbData, 0, numBytesRead);
				}
			} catch (ClientProtocolException e) {
				// Every exception here is absorbed, and only this one records a message. The
				// method then returns whatever strDownloadFileName held at the time of failure.
				strResponse = "Protocol not working(401 Unauthorised.) ";
			} catch (MalformedURLException e) {
			} catch (ProtocolException e) {
			} catch (FileNotFoundException e) {
			} catch (Exception e) {

			} finally {
				// Each stream is closed in its own try, so a failure closing the file still lets
				// the network stream be closed.
				try {
					if (fos != null) {
						fos.close();
						fos = null;
					}
				} catch (Exception e) {

				}
				try {
					if (urlInputStream != null) {
						urlInputStream.close();
						urlInputStream = null;
					}
				} catch (Exception e) {

				}
			}
			return strDownloadFileName;
		}
		
		/**
		 * Builds a URL-encoded form whose field names depend on the account type: "evs" sends uid,
		 * pwd, p and version, plus pvtkey only when non-empty; other accounts always send
		 * USERNAME, PASSWORD, PATH, ENCPWD, HID and VERSION. Returns the response body, unwrapped
		 * from gzip when the server compressed it. Any IOException raised inside, including the
		 * certificate ones converted below, leaves with the message "No Internet Connection".
		 */
		private InputStream OpenHttpConnectionForFileDownload(String strURL,
				String username, String password, String fileName, String path,
				String version, String pvtkey, String hid)
				throws ClientProtocolException, IOException {
			if (pvtkey == null) {
				pvtkey = "";
			}
			// Reloads the account type so the form layout matches the current preferences.
			acctType = settings.getString("acctype", acctType);
			try {
				URL url = new URL(strURL);
				String postData = "";
				if (acctType.equalsIgnoreCase("evs")) {
					postData = "uid=" + java.net.URLEncoder.encode(username, "UTF-8")
							+ "&pwd="
							+ java.net.URLEncoder.encode(password, "UTF-8") + "&p="
							+ java.net.URLEncoder.encode(path, "UTF-8") + "&version="
							+ java.net.URLEncoder.encode(version, "UTF-8");
					if (!pvtkey.equals("")) {
						postData = postData + "&pvtkey="
								+ java.net.URLEncoder.encode(pvtkey, "UTF-8");
					}
				} else {
					postData = "USERNAME="
							+ java.net.URLEncoder.encode(username, "UTF-8")
							+ "&PASSWORD="
							+ java.net.URLEncoder.encode(password, "UTF-8") + "&PATH="
							+ java.net.URLEncoder.encode(path, "UTF-8") + "&ENCPWD="
							+ java.net.URLEncoder.encode(pvtkey, "UTF-8") + "&HID="
							+ java.net.URLEncoder.encode(hid, "UTF-8") + "&VERSION="
							+ java.net.URLEncoder.encode(version, "UTF-8");
				}
				HttpsURLConnection conn = (HttpsURLConnection) url
						.openConnection();
				try {
					// Uses the socket factory built by Utility; its four checked exceptions are
					// turned into IOExceptions carrying the localized client-certificate message.
					conn.setSSLSocketFactory(Utility
							.getSSLSocketFactory_Certificate(getApplicationContext()));
				} catch (CertificateException e) {
					throw new IOException(getApplicationContext().getResources()
							.getString(R.string.client_certificate_exception));
				} catch (NoSuchAlgorithmException e) {
					throw new IOException(getApplicationContext().getResources()
							.getString(R.string.client_certificate_exception));
				} catch (KeyStoreException e) {
					throw new IOException(getApplicationContext().getResources()
							.getString(R.string.client_certificate_exception));
				} catch (KeyManagementException e) {
					throw new IOException(getApplicationContext().getResources()
							.getString(R.string.client_certificate_exception));
				}
				conn.setRequestMethod("POST");
				// Asks for a gzip-compressed response; the Content-Encoding check below unwraps
				// it.
				conn.setRequestProperty("Accept-Encoding", "gzip");
				conn.setUseCaches(false);
				conn.setDoInput(true);
				conn.setDoOutput(true);
				// Create the form content
				DataOutputStream out = new DataOutputStream(
						conn.getOutputStream());
				// writeBytes keeps only the low byte of each char, which is enough because the URL
				// encoding above leaves only ASCII in postData.
				out.writeBytes(postData);
				out.flush();
				out.close();

				// Read before the body is used. A missing header becomes "", so the caller's
				// equalsIgnoreCase("ERROR") check never meets null.
				strRestoreStatus = conn.getHeaderField("RESTORE_STATUS");
				if (strRestoreStatus == null || strRestoreStatus.equals("")) {
					strRestoreStatus = "";
				}
				InputStream urlInputStream = conn.getInputStream();
				String contentEncoding = conn.getContentEncoding();
				if (contentEncoding != null
						&& contentEncoding.equalsIgnoreCase("gzip")) {
					return new GZIPInputStream(urlInputStream);
				}
				return urlInputStream;
			} catch (ClientProtocolException e) {
				throw new ClientProtocolException(e.getMessage());
			} catch (IOException e) {
				throw new IOException("No Internet Connection");
			}
		}
		
		@Override
		protected Dialog onCreateDialog(int id) {
			switch (id) {
			case 0:
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage("Loading...");
				dialog.setCancelable(true);
				return dialog;
			default:
				return super.onCreateDialog(id);
			}
		}
}
