/*
 * Lists SMS conversation threads from a backed-up XML file and restores the threads the user
 * selects into the device message store. onCreateView reads credentials from preferences and
 * options from the arguments, then starts DownloadSmsTask, RemoteDownloadTask or
 * ShareDownloadTask; each posts form parameters over HTTPS to the server's downloadFile endpoint,
 * saves the response as a file and parses it into a list of threads, each thread a list of
 * SmsEntry. The parsed list backs SmsThreadAdapter, and showSmsList then asks
 * FileFolderDetailsTask for the backup time. A long press opens an action mode for selection. Its
 * restore item runs the permission, trusted-device and default-SMS-app checks, and then restoreSms
 * hands the checked threads to RestoreSmsTask, which inserts them through insertSms and posts
 * progress notifications. LoadSmsTask goes the other way: it reads the device SMS provider, writes
 * sms.xml through buildSmsXml and starts SmsBackupService.
 */
package com.dordero.android.ibackup.activity.sms;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.role.RoleManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.backup.AppPreferences;
import app.backup.Utility;
import app.filelist.SmsBackupService;
import app.filelist.SmsEntry;
import app.filelist.SmsXmlParser;
import app.permission.PermissionHelper;
import app.permission2.PermissionGroups;
import app.permission2.StoragePermissions;
import category.PermissionType;

import com.dordero.android.ibackup.activity.ActionDialogFragment;
import com.dordero.android.ibackup.activity.FileListActivity;
import com.dordero.android.ibackup.activity.R;
import com.dordero.android.ibackup.activity.phone.FileFolderDetailsTask;
import com.dordero.android.ibackup.activity.trustedDevice.SendTrustedDeviceOTPTask;
import com.dordero.android.ibackup.activity.trustedDevice.TrustedDeviceActivity;
import com.dordero.android.ibackup.activity.util.IBackupApplication;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Implements the FileFolderDetailsTask callback so that onFileFolderDetailsTaskCompleted receives
 * the details of the remote sms.xml requested in showSmsList.
 */
public class SmsFragment extends Fragment implements  FileFolderDetailsTask.FileFolderDetailsTaskInterface{
	private ProgressBar progressBar;
	public SmsItemListener itemListener;
	  /**
	   * LoadSmsTask replaces this for every message it reads. Each map holds exactly one entry,
	   * keyed by the running message index.
	   */
	  Map<Integer, SmsEntry> currentSmsMap;
	  SmsEntry currentSms;
	  /**
	   * threadIds and threadMsgCounts are parallel lists. Index k in both refers to the same
	   * conversation, and buildSmsXml reads them together by that index.
	   */
	  List<String> threadIds; 
	  List<String> threadMsgCounts;
	/**
	 * Filled by LoadSmsTask with one single-entry map per device message and passed to
	 * buildSmsXml. It is cleared at the start of each load.
	 */
	private List<Map<Integer, SmsEntry>> threadList = new ArrayList<Map<Integer, SmsEntry>>();
	ListView smsListView = null;
	 public SmsThreadAdapter smsAdapter;
	private  ViewGroup backupHeader;
	private  TextView backupTimeText;
	
	ActionMode actionMode;
	/**
	 * Static, so it holds whichever host activity attached last. The tasks, the adapter and the
	 * notification code all take their context from it.
	 */
	static MySMSActivity smsActivity;
	String driveName;
	private String drivePath;
	private String backupVersion;
	private boolean isMyPhone;
	private String userName ;
	private String versionStatus;
	private String serverName;
	private Button restoreButton = null;
	private Button versionButton = null;
	private String userPassword;
	private String privateKey;
	private TextView emptyText;
	private ImageView noContactImage=null;
	/**
	 * Progress counters that RestoreSmsTask resets and insertSms increments. They feed the
	 * percentage in showBackupProgress.
	 */
	private int restoredCount=0;
	private int totalMessages=0;
	private String isFromShare;
	private String backupTime;
	/**
	 * Set by requestDefaultSmsApp to the default SMS package seen before the restore.
	 * RestoreSmsTask uses it as the fallback when the preference file holds no stored package
	 * name.
	 */
	String defaultSmsPackage = "";
	/**
	 * Index of the thread being restored and the number of threads selected, both written by
	 * RestoreSmsTask and shown in the progress text.
	 */
	private int currentThreadIndex = 0;
	private int threadCount=0;
	
	FileFolderDetailsTask phoneSmsTask;
		/**
		 * Starts the string fields as empty strings. onCreateView later overwrites them from
		 * preferences and from the fragment arguments.
		 */
		public SmsFragment()
		{
			driveName = "";
			drivePath = "";
			backupVersion="";
			isMyPhone=false;
			userName  = "";
			userPassword = "";
			privateKey="";
			backupTime = "";
		}
		/**
		 * Loads the current backup, sent with an empty version. On the own-phone path it goes
		 * through downloadSmsFile, which stores sms/sms.xml. On the other path it posts the
		 * request itself, stores the response as sms/others/tmpsms.xml and sorts the threads
		 * newest first. failed is set only by an exception in that second path, and onPostExecute
		 * uses it to offer a fresh backup.
		 */
		private class DownloadSmsTask extends AsyncTask<Void,Void,List<List<SmsEntry>>>{
			boolean failed=false;
			@Override
			protected List<List<SmsEntry>> doInBackground(Void... arg0) {
				String backupPath=null;
				List<List<SmsEntry>> threadList = new ArrayList<List<SmsEntry>>();
				//check for folder
					File externalDir = Environment.getExternalStorageDirectory();
					File iDriveDir = new File(externalDir+"/Android/data/"+smsActivity.getApplication().getPackageName());
					if(!iDriveDir.exists()){
						iDriveDir.mkdirs();
					}
					if(!iDriveDir.isDirectory()){
						Message msg = toastHandler.obtainMessage();
						toastHandler.sendMessage(msg);
						return threadList;
					}
					
				if(isMyPhone)
				{
					backupPath=externalDir+"/Android/data/"+smsActivity.getApplication().getPackageName()+"/sms/"+"sms.xml";
					new File(backupPath);
					// The empty last argument asks for the current version. The list comes back in
					// the order the parser produced it.
					threadList=downloadSmsFile(userName,userPassword,drivePath,"");
				}
				
				else
				{
					String smsFileName = "sms.xml";
					String urlString = null;
					urlString = "https://" +serverName+"/sc/evs/downloadFile" ;
					HttpsURLConnection conn;
				
					StringBuffer sb = new StringBuffer();
					try{
						 // Form body: uid, pwd, the path of sms.xml under drivePath, an empty
						 // version and iscontacts=yes. Each value is URL-encoded as UTF-8, so the
						 // whole body is ASCII.
						 String postParameters = "uid="+ URLEncoder.encode(userName, "UTF-8") +
												"&pwd=" + URLEncoder.encode(userPassword, "UTF-8") +
												"&p=" + URLEncoder.encode(drivePath + "/" + smsFileName, "UTF-8")+
												"&version=" + URLEncoder.encode("","UTF-8") +
												"&iscontacts=" + URLEncoder.encode("yes","UTF-8");
										
					// pvtkey is sent only when a non-empty private key was loaded in onCreateView.
					if(privateKey != null && !privateKey.equals("")) {
						postParameters = postParameters + "&pvtkey=" +  URLEncoder.encode(privateKey, "UTF-8");
					}
					
					conn = (HttpsURLConnection)new URL(urlString).openConnection();
					  // The client certificate socket factory must be set before the connection
					  // opens. Each of its four checked failures becomes an IOException carrying a
					  // localized message, so the outer catch handles it and marks the load
					  // failed.
					  try {
		                //Initialize the Client Certificate to be send to Server
		                conn.setSSLSocketFactory(Utility.createPingSocketFactory(requireActivity().getApplicationContext()));
		            } catch (CertificateException CE) {
		               
		            	String errorMsg = requireActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception);
		            	throw new IOException(errorMsg);
		            } catch (NoSuchAlgorithmException NSA) {
		               
		            	String errorMsg = requireActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception);
		            	throw new IOException(errorMsg);
		            } catch (KeyStoreException KSE) {
		               
		            	String errorMsg = requireActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception);
		            	throw new IOException(errorMsg);
		            } catch (KeyManagementException KME) {
		               
		            	String errorMsg = requireActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception);
		            	throw new IOException(errorMsg);
		            }
					conn.setRequestMethod("POST");

					conn.setUseCaches(false);
					conn.setDoInput(true);
					conn.setDoOutput(true); 
			
					OutputStream output  = conn.getOutputStream();
					
					DataOutputStream os = new DataOutputStream(output);
					// writeBytes keeps only the low byte of each char. The URL-encoded body is
					// pure ASCII, so no data is lost.
					os.writeBytes(postParameters);
					
					os.flush();
					os.close();
					InputStream in = conn.getInputStream();
					String ce = conn.getContentEncoding();
					
					// The stream is unwrapped with GZIP only when the server reports gzip content
					// encoding. Otherwise it is read as plain text.
					if( ce != null && ce.equalsIgnoreCase("gzip" ) )
									{
										in = new GZIPInputStream(in);
									}
					InputStreamReader xmlStream = new InputStreamReader(in);
					BufferedReader responseReader = new BufferedReader(xmlStream);
					String inputLine;
			   
					// readLine strips the line breaks and the lines are appended with no
					// separator, so the stored XML ends up on a single line.
					while((inputLine = responseReader.readLine()) != null)
									{
										sb.append(inputLine);
									}
					
					in.close();

					// When the response holds no "<", indexOf returns -1 and subSequence throws.
					// That exception lands in the catch and sets failed, so a non-XML reply is
					// treated as a missing backup.
					String xmlContent = sb.toString().subSequence(sb.toString().indexOf("<"),sb.toString().indexOf("</tree>") + "</tree>".length()).toString();
					
					File smsFolder = new File(Environment.getExternalStorageDirectory()+"/Android/data/"+smsActivity.getApplication().getPackageName()+"/sms"+"/others");
					if(!smsFolder.exists()){
						smsFolder.mkdirs();
					}
					File smsFile = new File(smsFolder+"/tmpsms.xml");
					FileWriter myFWWriter = new FileWriter(smsFile);
					// The whole response text is written to tmpsms.xml, and SmsXmlParser then
					// reads it from that file.
					myFWWriter.write(sb.toString());
					myFWWriter.close();

					SmsXmlParser parser = new SmsXmlParser(null);
					parser.parse(smsFile);
					threadList = parser.getConversations();
					return sortThreadsByDate(threadList);
				}catch(Exception e)
				{
					// Any failure, whether network, certificate or parse, ends here. threadList
					// keeps whatever it held at that point, usually the empty list.
					failed = true;
				}
			}
				
					return threadList;
			}
			

			@Override
			protected void onPostExecute(List<List<SmsEntry>> result) {
				
				// On failure the task offers to make a backup now. OK runs LoadSmsTask, which
				// reads the device messages and writes a new sms.xml.
				if(failed)
				{

					progressBar.setVisibility(View.GONE);
					emptyText.setText("No SMS");
					//no back up
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setMessage("No back up found. Backup now?");
					builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							LoadSmsTask loadSmsTask = new LoadSmsTask();
							loadSmsTask.execute("");
							
						}
					});
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
							
						}
					});
					builder.show();
					
				}
				else
				{
					progressBar.setVisibility(View.GONE);
					emptyText.setVisibility(View.GONE);
					// An empty result shows the empty state, hides the version button and returns
					// before any adapter is set. smsAdapter therefore keeps its earlier value,
					// which may be null.
					if(result!=null) {
						if(result.size()<=0){
							emptyText.setText("No messages");
							emptyText.setVisibility(View.VISIBLE);
							noContactImage.setVisibility(ImageView.VISIBLE);
							versionButton.setVisibility(View.GONE);
							return;
						}
					}
					else
						result = new ArrayList<List<SmsEntry>>();
					// The adapter wraps the result list directly. showSmsList then fills in the
					// header text.
					smsAdapter = new SmsThreadAdapter(smsActivity, R.layout.smsdata,result);
					smsListView.setAdapter(smsAdapter);
					smsAdapter.setNotifyOnChange(true);
					smsAdapter.notifyDataSetChanged();
					emptyText.setVisibility(View.GONE);
					noContactImage.setVisibility(ImageView.GONE);
					versionButton.setEnabled(true);

					showSmsList();

				}
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				progressBar.setVisibility(View.VISIBLE);
				emptyText.setText("Loading...");
				emptyText.setVisibility(View.VISIBLE);

			}
			
		}
		
	
	
	/**
	 * For a shared view the header shows the thread count straight away. Otherwise
	 * FileFolderDetailsTask fetches the details of drivePath/sms.xml, and its completion callback
	 * fills in the backup time. The caller must have set smsAdapter first.
	 */
	public void showSmsList()
	{
		if(isFromShare!=null) {
			if (smsAdapter.getCount() > 0) {
				backupTimeText.setText(smsAdapter.getCount() + " SMS are shared");
				backupHeader.setVisibility(View.VISIBLE);
				backupTimeText.setVisibility(View.VISIBLE);
			}
		}else{
			phoneSmsTask = new FileFolderDetailsTask(smsActivity.getApplicationContext(), this);
			phoneSmsTask.setPath(drivePath + "/sms.xml");
			phoneSmsTask.execute();
		}
	}
	/**
	 * Any fragment already tagged "dialog" is removed in the same transaction, so only one
	 * versions dialog is shown at a time. It receives the arguments bundle captured in
	 * onCreateView.
	 */
	public void showVersionDialog(Bundle args){
		FragmentTransaction fragTransaction = getParentFragmentManager().beginTransaction();
		Fragment previousFrag = getParentFragmentManager().findFragmentByTag("dialog");
		if(previousFrag !=null){
			fragTransaction.remove(previousFrag);
		}
		
		VersionsDialogFragment fragment = new VersionsDialogFragment(getActivity());
		fragment.setArguments(args);
		fragment.show(fragTransaction, "dialog");
	}
	/**
	 * Shows only the part of the time string before its first space, which is the date part of a
	 * date-time string with a space separator. A failure, for example a null adapter, is printed
	 * and the header stays as it was.
	 */
	public void showBackupTime(String backupTime)
	{
	
		if(backupTime != null)
		{
			
			try {
				
				backupTimeText.setText(smsAdapter.getCount()+" SMS backed up on " + backupTime.split(" ")[0]);
				backupHeader.setVisibility(View.VISIBLE);
				backupTimeText.setVisibility(View.VISIBLE);
			} catch (Exception e) {
			
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Bubble sort in place, newest first, using the date of each thread's first entry parsed as a
	 * long. Threads with no entries are never compared, and a pair whose date will not parse keeps
	 * its order. With n threads it makes n passes of n-1 comparisons and returns the same list
	 * object.
	 */
	public List<List<SmsEntry>> sortThreadsByDate(List<List<SmsEntry>> threads)
	{
		
		for(int index=0; index < threads.size(); index++) {
		    for(int index2=0; index2 < threads.size()-1; index2++) {
		    	try{
		    		if(threads.get(index2).size()>0 && threads.get(index2+1).size()>0)
		    		{
				        long date = Long.parseLong(threads.get(index2).get(0).date);
				        long date2 = Long.parseLong(threads.get(index2+1).get(0).date);
				        if (date < date2) {
				            // Swap the two threads so the newer one comes first
				        	List<SmsEntry> currentThread = threads.get(index2+1);
				        	threads.remove(index2+1);
				        	threads.add(index2+1, threads.get(index2));
				        	threads.remove(index2);
				        	threads.add(index2, currentThread);
				        }
		    		}
		    	}catch(NumberFormatException e){
		    		//ignore it.
		    	}
		    }
		}

		return threads;
	}

	/**
	 * DOM-parses a backup file into one list per SMSThread element, holding that thread's SMS
	 * child elements in document order. A missing file throws FileNotFoundException before the
	 * try. Any later failure is printed and the threads parsed so far are returned, and the stream
	 * is closed in the finally block.
	 */
	public static List<List<SmsEntry>> parseSmsFile(File smsFile) throws FileNotFoundException{
		 FileInputStream in = new FileInputStream(smsFile);
		 List<List<SmsEntry>> threadList = new ArrayList<List<SmsEntry>>();
		//Gets all the threads list
		try {
			DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			InputSource input = new InputSource(in);
			Document doc = db.parse(input);
			String timeZone = null;
			// Reads the value attribute of every Zone child under Timezone. The last one found is
			// copied into each entry, and timeZone stays null if there is none.
			try {
				NodeList timeZones =  doc.getElementsByTagName("Timezone");
				for(int index = 0; index < timeZones.getLength();index++){
					Node node = timeZones.item(index);
					NodeList childNodes = node.getChildNodes();
					for(int zoneIndex=0;zoneIndex<childNodes.getLength(); zoneIndex++){
						node = childNodes.item(zoneIndex);
						if(node.getNodeName().equalsIgnoreCase("Zone")){
							timeZone = node.getAttributes().getNamedItem("value").getNodeValue();
						}
					}
				}
			} catch (Exception ignored) {
			}

			NodeList nodes = doc.getElementsByTagName("SMSThread");
			for(int nodeIndex = 0; nodeIndex < nodes.getLength(); nodeIndex++) {
				Node node = nodes.item(nodeIndex);
				NamedNodeMap nodeMap = node.getAttributes();
				// threadId and msgCount are required. If either is missing, getNamedItem returns
				// null, and the resulting NullPointerException stops parsing through the outer
				// catch.
				Node threadIdNode = nodeMap.getNamedItem("threadId");
				Node msgCountNode = nodeMap.getNamedItem("msgCount");
				String threadId = threadIdNode.getNodeValue();
				String msgCount = msgCountNode.getNodeValue();
				NodeList messages  = node.getChildNodes();
				List<SmsEntry> smsMessages = new ArrayList<SmsEntry>();
				for(int messageIndex = 0; messageIndex < messages.getLength(); messageIndex++) {
					node = messages.item(messageIndex);
					if(node.getNodeName().equalsIgnoreCase("SMS")) {
						SmsEntry smsEntry = new SmsEntry();
						nodeMap = node.getAttributes();
						smsEntry.setEventId(nodeMap.getNamedItem("eventid").getNodeValue());
						smsEntry.setThreadId(threadId);
						String smsAddress = "Unknown";
						// The address attribute must exist. An empty value or the literal text
						// "null" is shown as "Unknown", and any other value is kept.
						if(nodeMap.getNamedItem("address").getNodeValue() != null &&
								!"".equals(nodeMap.getNamedItem("address").getNodeValue()) &&
								!"null".equalsIgnoreCase(nodeMap.getNamedItem("address").getNodeValue()))
						{
							smsAddress = nodeMap.getNamedItem("address").getNodeValue();
						}
						smsEntry.setAddress(smsAddress);
						smsEntry.setBody(nodeMap.getNamedItem("body").getNodeValue());
						smsEntry.setType(nodeMap.getNamedItem("type").getNodeValue());
						smsEntry.setStatus(nodeMap.getNamedItem("status").getNodeValue());
						smsEntry.setRead(nodeMap.getNamedItem("read").getNodeValue());
						smsEntry.setDate(nodeMap.getNamedItem("date").getNodeValue());
						// displayname and sdate are optional. When they are absent, the entry's
						// fields keep whatever SmsEntry sets by default.
						if (nodeMap.getNamedItem("displayname") != null) {
							smsEntry.setDisplayName(nodeMap.getNamedItem("displayname").getNodeValue());
						}
						if (nodeMap.getNamedItem("sdate") != null) {
							smsEntry.setSdate(nodeMap.getNamedItem("sdate").getNodeValue());
						}
						smsEntry.setZone(timeZone);
						smsMessages.add(smsEntry);
					}
				}
				threadList.add(smsMessages);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return threadList;

	}
	/**
	 * Restores the given list of threads. It first counts every message so the progress percentage
	 * has its total, then inserts thread by thread through insertSms. Finally it replaces the
	 * progress notification with a completion notice.
	 */
	private class RestoreSmsTask extends AsyncTask<List<List<SmsEntry>>,Void,Void>{


		@Override
		protected Void doInBackground(List<List<SmsEntry>>... params) {
				List<List<SmsEntry>> threads = null;
				boolean[] status=new boolean[2];
				long starttime=System.currentTimeMillis();
		        totalMessages=0;
		        restoredCount=0;
		        if(params!=null)
				{
					threads=params[0];
					for(int i = 0; i< threads.size();i++) {
						List<SmsEntry> thread = threads.get(i);
						for (int j = 0; j < thread.size(); j++) {
							totalMessages++;
						}
					}
		        threadCount = threads.size();
				for(int i = 0; i< threads.size();i++) {
					currentThreadIndex = i;
					boolean[] threadStatus = insertSms(threads.get(i));
					// The overall status is the first thread's status, replaced by the status of
					// any later thread that failed. For statuses [ok, fail, ok], i=1 replaces it
					// with fail and i=2 is skipped, so the result is fail.
					if (i == 0 || !threadStatus[0])
						status = threadStatus;
				}
				}
				// status starts as a new array and insertSms returns a new array, so this branch
				// runs on every path. An empty selection leaves status[0] false and reports "SMS
				// Restore failed."
				if(status!=null)
				{
					// The progress notifications use id 1. They are cancelled first, and the final
					// notice is then posted under that same id.
					cancelNotification(smsActivity.getApplicationContext());
					String message;
					if(status[0])
						message="SMS Restore complete.";
					else
						message = "SMS Restore failed.";
					
					NotificationCompat.Builder mBuilder;
					String NOTIFICATION_CHANNEL_ID = "435263";
					String channelName = "Backup";
					NotificationManager notifManager = (NotificationManager) smsActivity.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
					mBuilder = new NotificationCompat.Builder(smsActivity.getApplicationContext(), NOTIFICATION_CHANNEL_ID);
					mBuilder.setSmallIcon(R.drawable.ibackup_logo_ticker);
					mBuilder.setContentTitle("IBackup");
					mBuilder.setContentText(message);
					mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
					mBuilder.setTicker(message);
					mBuilder.setWhen(starttime);
					mBuilder.setOnlyAlertOnce(true);

					mBuilder.setOngoing(false);
					Intent intent = new Intent(smsActivity, FileListActivity.class);
					PendingIntent pendingIntent = PendingIntent.getActivity(smsActivity, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
					mBuilder.setContentIntent(pendingIntent);
					markPasscodeShown(smsActivity);
					Utility.createNotificationChannel(notifManager, NOTIFICATION_CHANNEL_ID, channelName);
					if (notifManager != null) {
						notifManager.notify(1, mBuilder.build());
					}
				}

				// In debug mode the SMS receiver is turned off again if this app still holds the
				// default SMS role.
				if(IBackupApplication.debugMode) {
					if(Utility.isDefaultSmsApp(smsActivity.getApplicationContext())) {
						Utility.disableSmsReceiver(smsActivity.getApplicationContext());
					}
				}

			return null;
		}
		
		
		
		/**
		 * If this app is still the default SMS app after the restore, a restore dialog is shown
		 * and the system is asked to make the package stored in the preference file the default
		 * again. defaultSmsPackage is used when that preference is missing.
		 */
		@Override
		protected void onPostExecute(Void arg) {
			
			String currentDefaultPackage = Telephony.Sms.getDefaultSmsPackage(smsActivity.getApplicationContext());
			String myPackageName = smsActivity.getApplicationContext().getPackageName();
			if (currentDefaultPackage != null && currentDefaultPackage.equals(myPackageName)) {
				showRestoreDialog(35);

				SharedPreferences sPrefs = smsActivity.getApplicationContext().getSharedPreferences("IBackupPrefFileNeverdelete", Context.MODE_PRIVATE);
				String defaultMessagingApp = sPrefs.getString("defaultmessagingapp", defaultSmsPackage);

				Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
				intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, defaultMessagingApp);

				smsActivity.startActivity(intent);
			}
		}
		
		
	}
	 /**
	  * Request code 1 comes from requestDefaultSmsApp: RESULT_OK continues with restoreSms, and
	  * anything else shows a toast. Request code 3023 comes from RestoreTrustedDeviceListener, and
	  * only a "SUCCESS" verification extra restarts startRestoreFlow.
	  */
	 @Override
	    public void onActivityResult(int requestCode, int resultCode, Intent data)
	  {
	    super.onActivityResult(requestCode, resultCode, data);
	    if (requestCode == 1) {
			if (resultCode == Activity.RESULT_OK) {
				
				restoreSms();

			} else {

				Utility.showShortToast(this.requireActivity().getApplicationContext(),getResources().getString(R.string.mesg_revert_to_restoresms));
			}
		} else if (requestCode == 3023) {
            if(data != null){
                String verification = data.getStringExtra("VerifyTrustedDeviceOTPTaskResponse");
                if(verification != null){
                    if(verification.equals("SUCCESS")){
                        startRestoreFlow();
                    }
                }
            }
		}
	  }
	  /**
	   * The host activity must be both a MySMSActivity and an SmsItemListener, otherwise these
	   * casts throw ClassCastException. It is stored in the static field before the superclass
	   * call.
	   */
	  @Override
	public void onAttach(Activity activity) {
		smsActivity = (MySMSActivity)activity; 
		itemListener  = (SmsItemListener)activity;
		super.onAttach(activity);
	}
	  /**
	   * Same request as in DownloadSmsTask, with an explicit version plus Content-Type, gzip
	   * Accept-Encoding and a User-Agent that carries the app version name. The response
	   * overwrites the local sms/sms.xml and is parsed from there. Errors are printed and the list
	   * parsed so far, possibly empty, is returned.
	   */
	  public List<List<SmsEntry>> downloadSmsFile(String userName,String password,String drivePath , String backupVersion){
		  List<List<SmsEntry>> threads = new ArrayList<List<SmsEntry>>();
		
			String smsFileName = "sms.xml";
			String urlString = null;
			urlString = "https://" +serverName+"/sc/evs/downloadFile" ;
			HttpsURLConnection conn;
		
			StringBuffer sb = new StringBuffer();
		
			try{
				 String postParameters = "uid="+ URLEncoder.encode(userName, "UTF-8") +
										"&pwd=" + URLEncoder.encode(password, "UTF-8") +
										"&p=" + URLEncoder.encode(drivePath + "/" + smsFileName, "UTF-8")+
										"&version=" + URLEncoder.encode(backupVersion,"UTF-8") +
										"&iscontacts=" + URLEncoder.encode("yes","UTF-8");
				
			if(privateKey != null && !privateKey.equals("")) {
				postParameters = postParameters + "&pvtkey=" +  URLEncoder.encode(privateKey, "UTF-8");
			}
			conn = (HttpsURLConnection)new URL(urlString).openConnection();
			 try {                                   		                
		                //Initialize the Client Certificate to be send to Server
		                conn.setSSLSocketFactory(Utility.createPingSocketFactory(getActivity().getApplicationContext()));
		            } catch (CertificateException CE) {
		          
		            	String errorMsg = getActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception);
		            	throw new IOException(errorMsg);
		            } catch (NoSuchAlgorithmException NSA) {
		              
		            	String errorMsg = getActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception);
		            	throw new IOException(errorMsg);
		            } catch (KeyStoreException KSE) {
		               
		            	String errorMsg = getActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception);
		            	throw new IOException(errorMsg);
		            } catch (KeyManagementException KME) {
		               
		            	String errorMsg = getActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception);
		            	throw new IOException(errorMsg);
		            }
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded;charset=UTF-8");
			conn.setRequestProperty( "Accept-Encoding", "gzip" );
			
	        conn.setRequestProperty("User-Agent", "IBackup-Android("+ Utility.getVersionName(getActivity())+")");

			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true); 
	
			OutputStream output  = conn.getOutputStream();
			
			DataOutputStream os = new DataOutputStream(output);
			os.writeBytes(postParameters);
			
			os.flush();
			os.close();
			InputStream in = conn.getInputStream();
			String ce = conn.getContentEncoding();
			if( ce != null && ce.equalsIgnoreCase("gzip" ) )
							{
							    in = new GZIPInputStream(in);
							}
			InputStreamReader xmlStream = new InputStreamReader(in);
			BufferedReader responseReader = new BufferedReader(xmlStream);
			String inputLine;
	   
			while((inputLine = responseReader.readLine()) != null)
							{
								sb.append(inputLine);
							}
			
			in.close();
			
			// mkdir creates only the last folder level. The callers in this class create the
			// parent app folder before they get here.
			String smsRootDirectory = Environment.getExternalStorageDirectory()+"/Android/data/"+smsActivity.getApplication().getPackageName()+"/sms";
			 File smsDirectory = new File(smsRootDirectory);
			 if(!smsDirectory.exists()){
				 smsDirectory.mkdir();
			 }
			 smsRootDirectory += "/sms.xml";
			 File smsFile = new File(smsRootDirectory);
			FileWriter myFWWriter = new FileWriter(smsFile);
			myFWWriter.write(sb.toString());
			myFWWriter.flush();
			myFWWriter.close();
				try{
					SmsXmlParser parser = new SmsXmlParser(null);
					parser.parse(smsFile);
					threads = parser.getConversations();
				}catch(Exception e)
				{
					e.printStackTrace();
				}
			
			}catch(Exception e)
			{
				e.printStackTrace();
			}
			
		    return threads;
	  }
	  
	  /**
	   * Fetches the given version of sms.xml and stores it in the cache directory as tmpsms.xml.
	   * It parses the file and then deletes it, so nothing stays on external storage. Failures are
	   * printed and whatever list was built is returned.
	   */
	  public List<List<SmsEntry>> downloadOtherSms(String backupVersion){
		     String backupPath=null;
		     
			  List<List<SmsEntry>> threads = new ArrayList<List<SmsEntry>>();
		
				String smsFileName = "sms.xml";
				String urlString = null;
				urlString = "https://" +serverName+"/sc/evs/downloadFile" ;
				HttpsURLConnection conn;
			
				StringBuffer sb = new StringBuffer();
			
				try{
					  String postParameters = "uid="+ URLEncoder.encode(userName, "UTF-8") +
						"&pwd=" + URLEncoder.encode(userPassword, "UTF-8") +
						"&p=" + URLEncoder.encode(drivePath + "/" + smsFileName, "UTF-8")+
						"&version=" + URLEncoder.encode(backupVersion,"UTF-8") +
						"&iscontacts=" + URLEncoder.encode("yes","UTF-8");

					  // Unlike the other request builders, this one reads privateKey without a
					  // null check. onCreateView defaults it to an empty string.
					  if(!privateKey.equals("")) {
						  postParameters = postParameters + "&pvtkey=" +  URLEncoder.encode(privateKey, "UTF-8");
					  }
					
					conn = (HttpsURLConnection)new URL(urlString).openConnection();
					 try {
			                //Initialize the Client Certificate to be send to Server
			                conn.setSSLSocketFactory(Utility.createPingSocketFactory(getActivity().getApplicationContext()));
			            } catch (CertificateException CE) {
			             
			            	String errorMsg = getActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception);
			            	throw new IOException(errorMsg);
			            } catch (NoSuchAlgorithmException NSA) {
			              
			            	String errorMsg = getActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception);
			            	throw new IOException(errorMsg);
			            } catch (KeyStoreException KSE) {
			              
			            	String errorMsg = getActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception);
			            	throw new IOException(errorMsg);
			            } catch (KeyManagementException KME) {
			               
			            	String errorMsg = getActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception);
			            	throw new IOException(errorMsg);
			            }
					conn.setRequestMethod("POST");
					
					conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded;charset=UTF-8");
					conn.setRequestProperty( "Accept-Encoding", "gzip" );
					
			        conn.setRequestProperty("User-Agent", "IBackup-Android("+ Utility.getVersionName(getActivity())+")");
		
					conn.setUseCaches(false);
					conn.setDoInput(true);
							
					conn.setDoOutput(true); 
			
					OutputStream output  = conn.getOutputStream();
					
					DataOutputStream os = new DataOutputStream(output);
					os.writeBytes(postParameters);
					
					os.flush();
					os.close();
					
					InputStream in = conn.getInputStream();
					String ce = conn.getContentEncoding();
					
					if( ce != null && ce.equalsIgnoreCase("gzip" ) )
									{
										in = new GZIPInputStream(in);
									}
					
					InputStreamReader xmlStream = new InputStreamReader(in);
					BufferedReader responseReader = new BufferedReader(xmlStream);
					String inputLine;
				   
					while((inputLine = responseReader.readLine()) != null)
									{
										sb.append(inputLine);
									}
					
					
					in.close();
					backupPath=new File(getActivity().getCacheDir(),"tmpsms.xml").getPath();
					File smsFile = new File(backupPath);
					FileWriter myFWWriter = new FileWriter(smsFile);
					myFWWriter.write(sb.toString());
					myFWWriter.close();
					
					threads = new ArrayList<List<SmsEntry>>();
					try{
						backupPath=new File(getActivity().getCacheDir(),"tmpsms.xml").getPath();
						File tmpSmsFile = new File(backupPath);
						SmsXmlParser parser = new SmsXmlParser(null);
						parser.parse(tmpSmsFile);
						threads = parser.getConversations();
					}catch(Exception e)
					{
						e.printStackTrace();
					}
					// The temporary file is deleted after parsing, whether or not the parse
					// succeeded.
					new File(backupPath).delete();
				
				}catch(Exception e)
				{
					e.printStackTrace();
				}
				
			    return threads;
		  }
	/**
	 * Returns 0 until one of the load tasks has created an adapter.
	 */
	public int getSmsCount(){
		if(smsAdapter!=null)
			return smsAdapter.getCount();
		else 
			return 0;
	}
	/**
	 * Looks up the number through ContactsContract.PhoneLookup and returns the first display name,
	 * or null when no contact matches. getView calls it for every row that has no stored display
	 * name, so each such row runs one provider query.
	 */
	public String getContactName(String phNum)
	{
			    String name = null;
			    Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phNum));
			    
			    ContentResolver res = smsActivity.getContentResolver();
		
		      Cursor cursor = res.query(uri, new String[] {ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
		      if (cursor.moveToFirst())
		        name = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
		      cursor.close();
		    
			    return name;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}
	
	/**
	 * The Handler is built with no looper argument, so it binds to the looper of the thread that
	 * creates the fragment. Background tasks post to it so the toast shows on that thread.
	 */
	private final Handler toastHandler=new Handler(){				
		public void handleMessage(Message msg){
			Toast.makeText(requireActivity(), "Mount the SDCard", Toast.LENGTH_LONG).show();
		}
	};
	
	
	/**
	 * Writes conversations in the same XML shape that parseSmsFile reads. For each thread id in
	 * order, it scans every single-entry map and emits the entries whose thread id matches. It
	 * saves the result to sms/sms.xml and starts SmsBackupService with that file name. It returns
	 * the XML text even if the write fails.
	 */
	private String buildSmsXml(List<Map<Integer,SmsEntry>> smsMaps,List<String> threadIds,String outputFile){
		StringBuffer smsXml = new StringBuffer((1024 * 64));
		smsXml.append("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>");
		smsXml.append("\n");
		smsXml.append("<Conversations>");
		smsXml.append("\n");
				
		for(int k = 0; k<threadIds.size();k++){
			SmsEntry sms=null;
			smsXml.append("<SMSThread threadId=\""+threadIds.get(k)+"\" msgCount=\""+ threadMsgCounts.get(k)+"\">");
			smsXml.append("\n");
			for(int i = 0; i<smsMaps.size();i++){
				Map<Integer, SmsEntry> smsMap = smsMaps.get(i);
				if(smsMap==null)
					continue;
				// Looks up key i in the map at list position i. This works because LoadSmsTask's
				// running index grows by one with every map it appends. For example, with ids
				// ["5","9"] and list [{0:e5},{1:e9},{2:e5}], thread 5 gets entries 0 and 2.
				SmsEntry tmpSms= smsMap.get(i);
				// Compares numerically, so "05" and "5" count as the same thread. A thread id that
				// is not a number throws NumberFormatException, which the caller catches.
				if(Integer.parseInt(threadIds.get(k))==Integer.parseInt(tmpSms.getThreadId()))
					sms=tmpSms;
				else
					continue;
				if(sms.getBody()==null)
					sms.setBody("");
				String smsBody;
				// Only a body with an inner line break has its newlines turned into spaces. "hi\n"
				// splits into one piece, because trailing empty strings are dropped, so it takes
				// the else branch with its newline kept.
				if(sms.getBody().split("\n").length>1){
					 smsBody = sms.getBody().replaceAll("\n"," ");
					// The ampersand is escaped first, so the ampersands in &lt; and &quot; are not
					// escaped a second time.
					smsBody = smsBody.replaceAll("&","&amp;").replaceAll("<","&lt;").replaceAll("\"","&quot;");
					smsXml.append("<SMS eventid=\""+sms.getEventId()+"\" address=\""+String.valueOf(sms.getAddress()).replaceAll("&","&amp;").replaceAll("<","&lt;").replaceAll("\"","&quot;")+"\" body=\""+smsBody);
				}
				else{
					smsXml.append("<SMS eventid=\""+sms.getEventId()+"\" address=\""+String.valueOf(sms.getAddress()).replaceAll("&","&amp;").replaceAll("<","&lt;").replaceAll("\"","&quot;")+"\" body=\""+sms.getBody().replaceAll("&","&amp;").replaceAll("<","&lt;").replaceAll("\"","&quot;"));
				}
				smsXml.append("\" type=\"");
				smsXml.append(sms.getType());
				smsXml.append("\" status=\"");
				smsXml.append(sms.getStatus());
				smsXml.append("\" read=\"");
				smsXml.append(sms.getRead());
				smsXml.append("\" date=\"");
				smsXml.append(sms.getDate());
				smsXml.append("\"");
				smsXml.append("/>");
				smsXml.append("\n");
			}
			smsXml.append("</SMSThread>");
			smsXml.append("\n");
		}
		smsXml.append("</Conversations>");
		try {
			File externalDir = Environment.getExternalStorageDirectory();
			File iDriveDir = new File(externalDir.getAbsolutePath()+"/Android/data/"+requireActivity().getApplication().getPackageName()+"/sms");
			if(!iDriveDir.exists()){
				iDriveDir.mkdirs();
			}
			FileWriter smsFile = new FileWriter(iDriveDir+"/sms.xml");
			smsFile.write(smsXml.toString());
			smsFile.flush();
			smsFile.close();
			
			Intent intent = new Intent(requireActivity(), SmsBackupService.class);
        intent.putExtra("filename", iDriveDir+"/sms.xml");
        requireActivity().startService(intent);
		} catch (Exception e) {			
			e.printStackTrace();
		}
		return smsXml.toString();
	}
	/**
	 * Backs up the device messages. It collects the distinct thread ids from the conversations
	 * view, reads each thread's messages from the SMS provider and writes them out with
	 * buildSmsXml. onPostExecute then parses that file back and shows it.
	 */
	private class LoadSmsTask extends AsyncTask<String,Void,Void>{

		@Override
		protected Void doInBackground(String... params) {
			threadList.clear();
			Uri sms = Uri.parse("content://sms/conversations");
			 Cursor c = requireActivity().getContentResolver().query(sms, null, null, null, null);
			 threadIds=new ArrayList<String>();
			 threadMsgCounts = new ArrayList<String>();
			 threadIds.clear();
			 threadMsgCounts.clear();
			 while(c.moveToNext())
			 {
				String tmpThreadId =  c.getString(c.getColumnIndexOrThrow("thread_id"));
				// Only the first row for each thread is kept. This keeps threadIds and
				// threadMsgCounts aligned by index.
				if(!threadIds.contains(tmpThreadId)){
		            threadIds.add(tmpThreadId);
		            threadMsgCounts.add(c.getString(c.getColumnIndexOrThrow("msg_count")));
				}
		        
			 }
			  int index = 0;
			  String str = null;
				for(int i=0;i<threadIds.size();i++) { // Loop through every thread
		            Uri message = Uri.parse("content://sms/");
		            // str holds the previous thread id, so the same id twice in a row is queried
		            // only once.
		            if(!threadIds.get(i).equalsIgnoreCase(str)){
				    Cursor cursor = requireActivity().getContentResolver().query(message, null, "thread_id="+threadIds.get(i), null, null);
				    //check that there are messages in the thread
				    if(cursor !=null && cursor.getCount()!=0) {
				    while (cursor.moveToNext()) 
				    { // Loop through the thread's messages
				    	currentSms = new SmsEntry();
				    	currentSmsMap = new HashMap<Integer, SmsEntry>();
				    	 currentSms.setEventId(cursor.getString(cursor.getColumnIndexOrThrow("_id")));
				    	 currentSms.setThreadId(cursor.getString(cursor.getColumnIndexOrThrow("thread_id")));
				    	 currentSms.setAddress(cursor.getString(cursor.getColumnIndexOrThrow("address")));
				    	 // A null person column is stored as "Unknown". buildSmsXml does not write
				    	 // this field to the XML.
				    	 if (cursor.getString(cursor.getColumnIndexOrThrow("person")) == null) {
				    		 currentSms.setPerson("Unknown");
						}
			          	else
				            currentSms.setPerson(cursor.getString(cursor.getColumnIndexOrThrow("person")));
				         
				         currentSms.setDate(cursor.getString(cursor.getColumnIndexOrThrow("date")));
				         currentSms.setRead(cursor.getString(cursor.getColumnIndexOrThrow("read")));
				         currentSms.setStatus(cursor.getString(cursor.getColumnIndexOrThrow("status")));
				         currentSms.setType(cursor.getString(cursor.getColumnIndexOrThrow("type")));
				         currentSms.setBody(cursor.getString(cursor.getColumnIndexOrThrow("body")));
				         currentSmsMap.put(index,currentSms);
				         threadList.add(currentSmsMap);
				         
				         index++;
			         }
				    }
				    cursor.close();
		            }
		            str = threadIds.get(i);
		          }
			try {
				buildSmsXml(threadList,threadIds,null);
			} catch (IllegalArgumentException e) {
				
				e.printStackTrace();
			} catch (IllegalStateException e) {
				
				e.printStackTrace();
			}catch(Exception e)
			{
				e.printStackTrace();
			}
			c.close();
			return null;
		}
		
		
		/**
		 * Reads back the sms.xml that doInBackground just wrote instead of using the in-memory
		 * maps, so the list shows what the file holds. The version button is enabled even when
		 * parsing fails.
		 */
		@Override
		protected void onPostExecute(Void arg0) {
			List<List<SmsEntry>> smsThread = new ArrayList<List<SmsEntry>>();
			try {
				smsThread = parseSmsFile(new File(Environment.getExternalStorageDirectory()+"/Android/data/"+requireActivity().getApplication().getPackageName()+"/sms/sms.xml"));
				smsAdapter = new SmsThreadAdapter(requireActivity().getApplicationContext(),R.layout.smsdata, smsThread);
				progressBar.setVisibility(View.GONE);
				smsListView.setAdapter(smsAdapter);
				smsAdapter.setNotifyOnChange(true);
				smsAdapter.notifyDataSetChanged();
				emptyText.setVisibility(View.GONE);
				noContactImage.setVisibility(View.GONE);
			} catch (Exception e) {
				e.printStackTrace();
			}
			versionButton.setEnabled(true);
		}
	}

	/**
	 * Loads a shared backup using the server name and cookie from the shared preferences instead
	 * of uid and pwd. The file path is drivePath followed directly by "SMS/sms.xml", so a
	 * drivePath of "X/" becomes "X/SMS/sms.xml". Failures set failed, which triggers the same
	 * backup-now prompt as DownloadSmsTask.
	 */
	private class ShareDownloadTask extends AsyncTask<Void,Void,List<List<SmsEntry>>>{
		boolean failed=false;
		@Override
		protected List<List<SmsEntry>> doInBackground(Void... arg0) {

			List<List<SmsEntry>> threadList = new ArrayList<List<SmsEntry>>();
			SharedPreferences sPrefs = AppPreferences.getPreferences();
			String shareServer  = sPrefs.getString("shareevsserver","");
			String shareCookie = sPrefs.getString("sharecookie","");
			String urlString = "https://"+shareServer+"/sc/evs/downloadFile";
			HttpsURLConnection conn;

			StringBuffer sb = new StringBuffer();
			try{
				String  postParameters =  "&p=" + URLEncoder.encode(drivePath + "SMS/sms.xml", "UTF-8")+
						"&version=" + URLEncoder.encode("","UTF-8") +
						"&iscontacts=" + URLEncoder.encode("yes","UTF-8");

				conn = (HttpsURLConnection)new URL(urlString).openConnection();
				try {

					//Initialize the Client Certificate to be send to Server
					conn.setSSLSocketFactory(Utility.createPingSocketFactory(requireActivity().getApplicationContext()));
				} catch (CertificateException CE) {

					String errorMsg = requireActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception);
					throw new IOException(errorMsg);
				} catch (NoSuchAlgorithmException NSA) {

					String errorMsg = requireActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception);
					throw new IOException(errorMsg);
				} catch (KeyStoreException KSE) {

					String errorMsg = requireActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception);
					throw new IOException(errorMsg);
				} catch (KeyManagementException KME) {

					String errorMsg = requireActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception);
					throw new IOException(errorMsg);
				}
				conn.setRequestMethod("POST");
				// The stored share cookie authenticates the request. That is why the body carries
				// only the path, version and iscontacts fields.
				conn.setRequestProperty( "Cookie", shareCookie);

				conn.setUseCaches(false);
				conn.setDoInput(true);
				conn.setDoOutput(true);

				DataOutputStream os = new DataOutputStream(conn.getOutputStream());

				os.writeBytes(postParameters);
				os.flush();
				os.close();

				InputStream in = conn.getInputStream();
				String ce = conn.getContentEncoding();

				if( ce != null && ce.equalsIgnoreCase("gzip" ) )
				{
					in = new GZIPInputStream(in);
				}
				BufferedReader responseReader = new BufferedReader(new InputStreamReader(in));
				String inputLine;

				while((inputLine = responseReader.readLine()) != null)
				{
					sb.append(inputLine);
				}

				in.close();

				String xmlContent = sb.toString().subSequence(sb.toString().indexOf("<"),sb.toString().indexOf("</tree>") + "</tree>".length()).toString();
				File smsFolder = new File(Environment.getExternalStorageDirectory()+"/Android/data/"+smsActivity.getApplication().getPackageName()+"/sms"+"/others");
				if(!smsFolder.exists())
					smsFolder.mkdirs();
				// After mkdirs, a path that still is not a directory makes the handler show a
				// toast, and the empty list is returned without writing anything.
				if(!smsFolder.isDirectory()){
					Message msg = toastHandler.obtainMessage();
					toastHandler.sendMessage(msg);
					return threadList;
				}
				else
				{
					File smsFile = new File(smsFolder+"/tmpsms.xml");
					FileWriter myFWWriter = new FileWriter(smsFile);
					myFWWriter.write(sb.toString());
					myFWWriter.close();

					SmsXmlParser parser = new SmsXmlParser(null);
					parser.parse(smsFile);
					return parser.getConversations();

				}
			}catch(Exception e)
			{
				failed = true;
			}
			return threadList;
		}

		@Override
		protected void onPostExecute(List<List<SmsEntry>> result) {

			if(failed)
			{

				progressBar.setVisibility(View.GONE);
				emptyText.setText("No SMS");
				//no back up
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage("No back up found. Backup now?");
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						LoadSmsTask loadSmsTask = new LoadSmsTask();
						loadSmsTask.execute("");

					}
				});
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();

					}
				});
				builder.show();

			}
			else
			{
				progressBar.setVisibility(View.GONE);
				emptyText.setVisibility(View.GONE);
				if(result!=null) {
					if(result.size()<=0){
						emptyText.setText("No messages");
						emptyText.setVisibility(View.VISIBLE);
						noContactImage.setVisibility(ImageView.VISIBLE);
						versionButton.setVisibility(View.GONE);
						return;
					}
				}
				else
					result = new ArrayList<List<SmsEntry>>();
				smsAdapter = new SmsThreadAdapter(smsActivity,R.layout.smsdata, result);
				smsListView.setAdapter(smsAdapter);
				smsAdapter.setNotifyOnChange(true);
				smsAdapter.notifyDataSetChanged();
				emptyText.setVisibility(View.GONE);
				noContactImage.setVisibility(ImageView.GONE);
				showSmsList();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressBar.setVisibility(View.VISIBLE);
			emptyText.setText("Loading...");
			emptyText.setVisibility(View.VISIBLE);
			versionButton.setEnabled(false);
		}

	}
	/**
	 * Loads a specific backup version. If the version is "0" on the own phone, it reads the local
	 * sms/sms.xml when that file exists and downloads the current version otherwise. If the
	 * version is "0" for another device, it downloads the current version. For any other version
	 * it posts a request with that version and parses the response from tmpsms.xml at the root of
	 * external storage.
	 */
	private class RemoteDownloadTask extends AsyncTask<Void,Void,List<List<SmsEntry>>>{
		@Override
		protected List<List<SmsEntry>> doInBackground(Void... params) {
			String smsFileName = "sms.xml";
			String urlString = null;
			urlString = "https://" +serverName+"/sc/evs/downloadFile" ;
			HttpsURLConnection conn;
			InputStream in;
			StringBuffer sb = new StringBuffer();
			List<List<SmsEntry>> threads = new ArrayList<List<SmsEntry>>();
			
			String rootPath= Environment.getExternalStorageDirectory().toString();
			String appName = smsActivity.getApplication().getPackageName();
			File backUpFolder=new File(rootPath+"/Android/data/"+appName);
			if(!backUpFolder.exists())
				backUpFolder.mkdirs();
			
			if(!backUpFolder.isDirectory()){
				Message msg = toastHandler.obtainMessage();
				toastHandler.sendMessage(msg);
				return threads;
			}
			
			
			if(isMyPhone && "0".equals(backupVersion))
			{
				File smsFile=new File(rootPath+"/Android/data/"+appName+"/sms/sms.xml" );
				if(!smsFile.exists()){
					threads = downloadOtherSms("");
					return sortThreadsByDate(threads);
				}
					
				// If parsing the local file throws, the error is printed and execution falls
				// through to the network request below, with the version still "0".
				try{
				
					SmsXmlParser parser = new SmsXmlParser(null);
					parser.parse(smsFile);
					return parser.getConversations();
				}catch(Exception e)
				{
					e.printStackTrace();
				}
			
			} else if(!isMyPhone && "0".equals(backupVersion)) {
                threads = downloadOtherSms("");
                return sortThreadsByDate(threads);

            }
			try{
				 String postParameters = "uid="+ URLEncoder.encode(userName, "UTF-8") +
										"&pwd=" + URLEncoder.encode(userPassword, "UTF-8") +
										"&p=" + URLEncoder.encode(drivePath + "/" + smsFileName, "UTF-8")+
										"&version=" + URLEncoder.encode(backupVersion,"UTF-8") +
										"&iscontacts=" + URLEncoder.encode("yes","UTF-8");
				
			if(!privateKey.equals("")) {
				postParameters = postParameters + "&pvtkey=" +  URLEncoder.encode(privateKey, "UTF-8");
			}
			conn = (HttpsURLConnection)new URL(urlString).openConnection();

			 try {
		                //Initialize the Client Certificate to be send to Server
		                conn.setSSLSocketFactory(Utility.createPingSocketFactory(requireActivity().getApplicationContext()));
		            } catch (CertificateException CE) {
		               
		            	String errorMsg = requireActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception);
		            	throw new IOException(errorMsg);
		            } catch (NoSuchAlgorithmException NSA) {
		               
		            	String errorMsg = requireActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception);
		            	throw new IOException(errorMsg);
		            } catch (KeyStoreException KSE) {
		               
		            	String errorMsg = requireActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception);
		            	throw new IOException(errorMsg);
		            } catch (KeyManagementException KME) {
		               
		            	String errorMsg = requireActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception);
		            	throw new IOException(errorMsg);
		            }
			conn.setRequestMethod("POST");
		
			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true); 
	
			OutputStream output  = conn.getOutputStream();
			DataOutputStream os = new DataOutputStream(output);
			os.writeBytes(postParameters);
			
			os.flush();
			os.close();

			in = conn.getInputStream();
			
			String ce = conn.getContentEncoding();
			
			if( ce != null && ce.equalsIgnoreCase("gzip" ) )
							{
								in = new GZIPInputStream(in);
							}
			
			InputStreamReader xmlStream = new InputStreamReader(in);
			BufferedReader responseReader = new BufferedReader(xmlStream);
			String inputLine;
	   
			while((inputLine = responseReader.readLine()) != null)
							{
								sb.append(inputLine);
							}
			
			in.close();
			
			//here sb contains full content
			String xmlContent = sb.toString().subSequence(sb.toString().indexOf("<"),sb.toString().indexOf("</tree>") + "</tree>".length()).toString();
			String emailpath=Environment.getExternalStorageDirectory().toString();
			File foldertodelete=new File(emailpath+"/tmpsms.xml" );
			FileWriter myFWWriter = new FileWriter(foldertodelete);
			myFWWriter.write(sb.toString());
			myFWWriter.close();
			
			try{
				File smsFile = new File(Environment.getExternalStorageDirectory()+"/tmpsms.xml");
				SmsXmlParser parser = new SmsXmlParser(null);
				parser.parse(smsFile);
				threads = parser.getConversations();
			}catch(Exception e)
			{
				e.printStackTrace();
			}
			
			}catch(Exception e)
			{
				e.printStackTrace();
			}
			
		    return threads;
		}
		
		/**
		 * Hides the progress bar and turns the version button back on in every case. The
		 * backup-time header comes from the backup_time argument and is shown only when the list
		 * is not empty.
		 */
		@Override
		protected void onPostExecute(List<List<SmsEntry>> result) {
			progressBar.setVisibility(View.GONE);
			versionButton.setEnabled(true);
			noContactImage.setVisibility(ImageView.GONE);

			if(result!=null) {
				if(result.size()<=0){
					emptyText.setText("No messages");
					emptyText.setVisibility(View.VISIBLE);
					versionButton.setVisibility(View.GONE);
					noContactImage.setVisibility(ImageView.VISIBLE);
					return;
				}
			}
			else
				result = new ArrayList<List<SmsEntry>>();
			smsAdapter = new SmsThreadAdapter(smsActivity.getApplicationContext(),R.layout.smsdata, result);
			smsListView.setAdapter(smsAdapter);
			smsAdapter.setNotifyOnChange(true);
			smsAdapter.notifyDataSetChanged();
			emptyText.setVisibility(View.GONE);
			if(smsAdapter.getCount()>0&&backupTime!=null)
			{
				backupTimeText.setText(smsAdapter.getCount()+" SMS backed up on " + backupTime.split(" ")[0]);
				backupTimeText.setVisibility(View.VISIBLE);
				backupHeader.setVisibility(View.VISIBLE);
				
			}
			
		}
		@Override
		protected void onPreExecute() {
			progressBar.setVisibility(View.VISIBLE);
			emptyText.setText("Loading...");
			emptyText.setVisibility(View.VISIBLE);
			versionButton.setEnabled(false);
		}
	}	
	/**
	 * Acts only on a "SUCCESS" result. It stores phoneSmsTask.getLmd() in backupTime and shows the
	 * header only when the list has threads.
	 */
	@Override
	public void onFileFolderDetailsTaskCompleted() {
		if("SUCCESS".equalsIgnoreCase(phoneSmsTask.getResult()))
		{

			backupTime = phoneSmsTask.getLmd();
			if(smsAdapter.getCount() > 0)
			{
				showBackupTime(backupTime);
			}
		}
	}
	/**
	 * Each item is one thread. The row shows the name or address and the date from the thread's
	 * first entry. checkedIds uses getItemId as its key, which ArrayAdapter returns as the row
	 * position, so the keys are positions from 0 to count-1. selectionMode 1 shows the checkboxes
	 * and 0 hides them.
	 */
	public class SmsThreadAdapter extends ArrayAdapter<List<SmsEntry>>
	{
		 int selectionMode;
		 List<List<SmsEntry>> threadData;
		 private LayoutInflater inflater;
		 private ArrayList<ArrayList<String>> unusedNames;
		 HashMap<Long,Boolean> checkedIds;
		void setThreadData(List<List<SmsEntry>> threadData)
		{
			this.threadData = threadData;
		}
		 public SmsThreadAdapter(Context context, int textViewResourceId,
					List<List<SmsEntry>> threads)
	     {
			  
	         // The same list goes to the superclass and to threadData, so getItem and getCount
	         // read the same data.
	         super(context, textViewResourceId, threads);
	         setThreadData(threads);
	         checkedIds = new HashMap<Long,Boolean>();
	         inflater = (LayoutInflater) smsActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	         this.threadData = threads;
	     }
		boolean isSelectionMode() {
			  return selectionMode == 1;
		}
		@Override
		public void clear() {
			unusedNames.clear();
			checkedIds.clear();
	        notifyDataSetChanged();
	    }

		/**
		 * Changing the mode always empties the selection. restoreSms therefore collects the
		 * checked threads before it calls stopSelectionMode.
		 */
		void setSelectionMode(int selectionMode) {
			  this.selectionMode = selectionMode;
			  checkedIds.clear();
		 }
		@Override
        public int getCount()
		{
			return threadData.size();
        }
        @Override
        public Filter getFilter() {
			return null;
		}
      
       
        /**
         * Recycles rows through ThreadViewHolder. The title is the stored display name, or else
         * the contact name looked up from the address, or else the address itself. Empty, null and
         * the text "null" all count as missing.
         */
        @Override
     public View getView(int position, View convertView, ViewGroup parent) {
             View v = convertView;

             ThreadViewHolder holder = null;
             
             
             if (convertView == null) {
                 holder = new ThreadViewHolder();
                 
                 v = inflater.inflate(R.layout.smsdata, null);
                 
                 holder.listText = (TextView)v.findViewById(R.id.listdata);
                 holder.dateText = (TextView)v.findViewById(R.id.date);
                 holder.checkBox = (CheckBox) v.findViewById(R.id.checkBox1);
                 v.setTag(holder);
             }
            else
             {
                holder = (ThreadViewHolder) v.getTag();
             }

             getItem(position);
             String smsAddress="";
             String smsContactName="";
             String smsDate="";
             if(threadData != null && threadData.size() > 0 && position < threadData.size())
             {
            	 try 
            	 {
            	 smsAddress = threadData.get(position).get(0).address;
            	 smsContactName = threadData.get(position).get(0).displayName;
            	 smsDate = threadData.get(position).get(0).sdate;
            	 } catch (Exception e) {
            		 e.printStackTrace();
				}
            	 try 
            	 {
            		 if("".equalsIgnoreCase(smsContactName) || smsContactName == null || "null".equalsIgnoreCase(smsContactName))
            		 {
            			String contactName =  getContactName(smsAddress);
	            		if("".equalsIgnoreCase(contactName) || contactName == null || "null".equalsIgnoreCase(contactName))
	            		{
	            			holder.listText.setText(smsAddress);
	            		}
	            		else
	            		{
	            			holder.listText.setText(contactName);
	            		}
            		 }
            		 else
            		 {
            		 	holder.listText.setText(smsContactName);
            		 }
            		 // When sdate is null or a single space, the date is built from the
            		 // epoch-millisecond date field as yyyy/MM/dd; 0 would show as 1970/01/01 on a
            		 // UTC device. Otherwise only the part of sdate before its first space is
            		 // shown. If either path throws, the raw sdate is shown instead.
            		 if(" ".equals(smsDate) || smsDate == null)
	            	 {
	            		 Date myDate = new Date(Long.parseLong(threadData.get(position).get(0).date));
	            		 SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd");
	            		 String dateText = formatter.format(myDate);
	                     holder.dateText.setText(dateText);
	            	 }
	            	 else
	            	 {
	                     holder.dateText.setText(smsDate.split(" ")[0]);
	            	 }
            		
            	 }
            	 catch(Exception e){
            		 holder.dateText.setText(smsDate);
            		
				}
             
             }
            

              // Rows are recycled, so the checkbox state is set again from checkedIds each time
              // rather than left from the row's previous use.
              if(isSelectionMode())
             {
            	
            	 holder.checkBox.setVisibility(View.VISIBLE);
                 if(checkedIds.containsKey(getItemId(position)))
            	 {
            		
            		 holder.checkBox.setChecked(true);
            	 }
            	 else
            	 {
            		
            		 holder.checkBox.setChecked(false);
            	 }
            	
				}
             else
             {
            	 holder.checkBox.setVisibility(View.GONE);
             }
             return v;
         }
         
        
         /**
          * Also invalidates the host's options menu so its items can reflect the new list state.
          */
         @Override
         public void notifyDataSetChanged() {
        	 super.notifyDataSetChanged();
        	 androidx.core.app.ActivityCompat.invalidateOptionsMenu(smsActivity); 
        	 
         }     
	}
	private static class ThreadViewHolder
	   {
			   
			    TextView listText;
			    TextView dateText;
			    CheckBox checkBox;
	        }
	/**
	 * Reads the username, password and server from preferences. The stored encpassword is
	 * decrypted into privateKey only when it is non-empty. The arguments supply the path, version,
	 * own-phone flag, backup time and share marker. Because backupVersion.equals is called below,
	 * any arguments bundle that is passed must contain a version.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		Bundle args = getArguments();
		SharedPreferences userPreference = AppPreferences.getPreferences();
		userName = userPreference.getString("username", userName);
		userPassword = userPreference.getString("password", userPassword);	 
		serverName = userPreference.getString("servername", serverName);
		privateKey = userPreference.getString("encpassword", "");
		
		if(privateKey != null && !privateKey.equalsIgnoreCase("")){
			privateKey=Utility.decryptPassword(requireActivity().getApplicationContext(), privateKey);
		}
		if(args!=null)
		{
			drivePath = args.getString("drivepath");
			driveName = args.getString("drivename");
			backupVersion = args.getString("version");
			isMyPhone=args.getBoolean("ismyphone", isMyPhone);
			backupTime = args.getString("backup_time");
			isFromShare = args.getString("isfromShare");
		}
		Bundle bundle=args;
		View view = inflater.inflate(R.layout.sms,container,false);
		restoreButton  = (Button)view.findViewById(R.id.id_restore);
		emptyText  = (TextView)view.findViewById(R.id.empty);
		smsListView = (ListView)view.findViewById(R.id.mysmslist);
		noContactImage  = (ImageView)view.findViewById(R.id.nocontact_image);
		restoreButton.setEnabled(true);
		restoreButton.setText("Restore");
		restoreButton.setVisibility(View.GONE);
		backupHeader = (ViewGroup)view.findViewById(R.id.id_backup_header_sms);
		backupHeader.setVisibility(View.GONE);
		backupTimeText = (TextView)view.findViewById(R.id.id_backup_time_sms);
		progressBar = (ProgressBar) view.findViewById(R.id.title_progress_bar);
		versionButton = (Button)view.findViewById(R.id.id_version);
		versionButton.setEnabled(true);
		versionButton.setClickable(true);
		if(isFromShare!=null){
			versionButton.setVisibility(View.GONE);
		}
		versionButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				showVersionDialog(bundle);
			}
		});
		
		
		ItemClickListener itemClickListener = new ItemClickListener();
		// Task choice: own phone with no version runs DownloadSmsTask, and own phone with a
		// version runs RemoteDownloadTask. Another device with no version runs ShareDownloadTask
		// for a share and DownloadSmsTask otherwise. Another device with a version runs
		// RemoteDownloadTask.
		if(isMyPhone && backupVersion.equals("")){
		new DownloadSmsTask().execute();
		}else if(isMyPhone && !backupVersion.equals("")){
			new RemoteDownloadTask().execute();
		}else if(!isMyPhone && backupVersion.equals("")){
			if(isFromShare!=null) {
				new ShareDownloadTask().execute();
			}else{
				new DownloadSmsTask().execute();
			}
		
			
		}else{
			new RemoteDownloadTask().execute();
			
		}
		// A long press toggles the row's selection. Outside action mode it first starts selection
		// mode. startActionMode calls onCreateActionMode at once, which sets actionMode, so the
		// second check passes and the same press also selects the row. It returns true so that no
		// click event follows.
		smsListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){

		
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				CheckBox selected = (CheckBox)arg1.findViewById(R.id.checkBox1);
				
				if(isActionModeActive())
				{
					if(selected.isChecked())
		     		   {

		     			   smsAdapter.checkedIds.remove(arg3);
		     			   selected.setChecked(false);
		     		   }
		     		else
		     		 {
		     		
		     		   smsAdapter.checkedIds.put(arg3,true);
		     		   selected.setChecked(true);
		     		}
						actionMode.invalidate();
						return true;
				}
				
				startSelectionMode();
				if(isActionModeActive())
				{
				
					
			   		
			   	   if(selected.isChecked())
			   	   {
			   		  smsAdapter.checkedIds.remove(arg3);
			   		  selected.setChecked(false);
			   	   }
			   	   else
			   	   {
			   	   
			   		   smsAdapter.checkedIds.put(arg3, true);
			   		   selected.setChecked(true);
		
			   	   }
			   	actionMode.invalidate();
				}
				return true;
			}
			
		});
		smsListView.setOnItemClickListener(itemClickListener);
		
		return view;
	}

	boolean isActionModeActive() {
		return actionMode != null;
	}
	
	/**
	 * Does nothing until an adapter exists. Otherwise it turns on the checkboxes, hides the
	 * version button and opens the contextual action mode.
	 */
	void startSelectionMode() {
		if(smsAdapter != null && versionButton != null && restoreButton != null)
		{
			smsAdapter.setSelectionMode(1);
			versionButton.setVisibility(View.GONE);

			smsAdapter.notifyDataSetChanged();
			requireActivity().startActionMode(actionModeCallback);
		}
	}

	// resets selection mode
	  void stopSelectionMode() {
	  
	    smsAdapter.setSelectionMode(0);
		if("NO FILE VERSIONS FOUND".equalsIgnoreCase(versionStatus)
				|| "ERROR".equalsIgnoreCase(versionStatus)){
			versionButton.setVisibility(View.GONE);
		}else {
			versionButton.setVisibility(View.VISIBLE);
		}
		if(isFromShare!=null)
			versionButton.setVisibility(View.GONE);

		restoreButton.setVisibility(View.GONE);

	    smsAdapter.notifyDataSetChanged();
	  }
	/**
	 * In action mode a tap toggles the row's checkbox and its checkedIds entry. Otherwise the
	 * thread's entries go to the host through SmsItemListener.
	 */
	private class ItemClickListener implements AdapterView.OnItemClickListener
	{

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			if(isActionModeActive())
			{
				CheckBox selected = (CheckBox)arg1.findViewById(R.id.checkBox1);
				
				if(selected.isChecked()){
					
					smsAdapter.checkedIds.remove(arg3);
							selected.setChecked(false);
				}else {
					smsAdapter.checkedIds.put(arg3, true);
							selected.setChecked(true);
		

				}	  		
			actionMode.invalidate();
				
			}else {
				else_code(arg2);
			}
		}
		private void else_code(int arg2)
		{
			// The cast needs each thread list to be an ArrayList. A list of any other type would
			// throw ClassCastException here.
			ArrayList<SmsEntry> smsEntries = (ArrayList<SmsEntry>)smsAdapter.getItem(arg2);
			itemListener.onThreadSelected(smsEntries);
		}
		
	}
	
	
	ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

		@Override
		@SuppressLint("NewApi")
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

			switch (item.getItemId()) {

                case R.id.id_menu_select_all:
                    selectAll();
                    return true;
                case R.id.id_menu_deselect_all:
                    clearSelection();
                    return true;
                // Restore needs at least one checked thread, phone service and the SMS permission
                // group. A missing permission is requested with code 2, and
                // onRequestPermissionsResult resumes the flow from there.
                case R.id.id_menu_restore:

                    if (smsAdapter.checkedIds.size() > 0) {
                    
                        boolean simCardAvailable = Utility.hasPhoneService(requireActivity().getApplicationContext());

                        if(simCardAvailable) {

							if(Utility.hasPhoneService(requireActivity().getApplicationContext())) {
								boolean allPermissionGranted = StoragePermissions.INSTANCE.hasCategories(requireActivity().getApplicationContext(), PermissionType.SMS);

								if(allPermissionGranted) {
									startRestoreFlow();
								}else{
									String[] permissions = PermissionGroups.INSTANCE.getPermissions(PermissionType.SMS);
									requestPermissions(permissions, 2);
								}
							}else{
								restoreSms();
							}

                        }else{
							String mesg= " SIM Card not detected.Unable to restore sms.";
							Utility.showShortToast(requireActivity().getApplicationContext(),mesg);
					}
				}else{
					
					Utility.showShortToast(requireActivity().getApplicationContext(), "Select items to download");
				}
					
				
				return true;

			default:
				return false;
			}
		}

		// Stores the mode so isActionModeActive turns true. Fast scroll is turned off while the
		// selection checkboxes are shown.
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {

			MenuInflater inflater = requireActivity().getMenuInflater();
			inflater.inflate(R.menu.smsmenu, menu);
			actionMode = mode;

			smsListView.setFastScrollEnabled(false);
			return true;
		}

		// Ending the action mode restores fast scroll and leaves selection mode. Clearing
		// actionMode turns taps back into thread opens.
		@Override
		public void onDestroyActionMode(ActionMode mode) {
			smsListView.setFastScrollEnabled(true);
			stopSelectionMode();
			actionMode = null;
		}

		// The title shows the selection count, for example "3 selected". selectAll, clearSelection
		// and the click handlers call invalidate so it is refreshed.
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			mode.setTitle((smsAdapter.checkedIds.size()) + " selected");
			return true;
		}
	};

	/**
	 * If another app is the default SMS app, its package name is saved under "defaultmessagingapp"
	 * so RestoreSmsTask can hand the role back later. The receiver is then enabled and the role is
	 * requested with code 1, through RoleManager on Q and later or ACTION_CHANGE_DEFAULT before
	 * that. If this app is already the default, or no default is reported, it restores straight
	 * away.
	 */
	public void requestDefaultSmsApp() {
		if(Utility.hasPhoneService(requireActivity().getApplicationContext())) {
			String defaultPkgName = Telephony.Sms.getDefaultSmsPackage(requireActivity().getApplicationContext());
			defaultSmsPackage = defaultPkgName;
			final String myPackageName = requireActivity().getApplicationContext().getPackageName();
			if (defaultPkgName != null && !defaultPkgName.equals(myPackageName)) {
				// App is not default.
				SharedPreferences sPrefs = requireActivity().getApplicationContext().getSharedPreferences("IBackupPrefFileNeverdelete",
						0);
				SharedPreferences.Editor editor = sPrefs.edit();
				editor.putString("defaultmessagingapp", defaultPkgName);
				editor.apply();
				Utility.enableSmsReceiver(this.requireActivity().getApplicationContext());
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					RoleManager roleManager = requireActivity().getApplicationContext().getSystemService(RoleManager.class);
					// request the SMS role if it is available
					if (roleManager.isRoleAvailable(RoleManager.ROLE_SMS)) {
						Intent intent = roleManager.createRequestRoleIntent(RoleManager.ROLE_SMS);
						this.startActivityForResult(intent, 1);
					}
				} else {
					// Starts an activity that asks the user to set the given package name as the default SMS app.
					Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
					intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, myPackageName);
					this.startActivityForResult(intent, 1);
				}
			} else {
				// App is already default.
				restoreSms();
			}
		}
	}

	/**
	 * Reacts only when sending the trusted-device code fails. It then opens TrustedDeviceActivity
	 * with code 3023, and onActivityResult resumes the restore on a "SUCCESS" result.
	 */
	private class RestoreTrustedDeviceListener implements SendTrustedDeviceOTPTask.SendTrustedDeviceOTPTaskInterface{
		@Override
		public void onSendTrustedDeviceOTPTaskCompleted(boolean success) {
			if(!success) {
				Intent intent = new Intent(requireActivity().getApplicationContext(), TrustedDeviceActivity.class);
				startActivityForResult(intent, 3023);
			}
		}
	}
	/**
	 * An untrusted device first goes through the one-time code flow. A trusted device that already
	 * holds the default SMS role continues through requestDefaultSmsApp. Any other trusted device
	 * gets restore dialog 34.
	 */
	private void startRestoreFlow(){

		SharedPreferences prefs = AppPreferences.getPreferences();
		boolean isIPTrusted = prefs.getBoolean("isThisDeviceIPTrusted", false);

		if(!isIPTrusted){
			Utility.startSendTrustedOtp(requireActivity(), false, new RestoreTrustedDeviceListener());
		}else{
			String defaultPkgName = Telephony.Sms.getDefaultSmsPackage(this.requireActivity().getApplicationContext());
			final String myPackageName = this.requireActivity().getApplicationContext().getPackageName();
			if (defaultPkgName != null && defaultPkgName.equals(myPackageName)) {
				requestDefaultSmsApp();
			}else{
				showRestoreDialog(34);
			}
		}
	}
	/**
	 * The ids come from getItemId, which for this adapter are the positions from 0 to count-1.
	 */
	void selectAll() {
		  for (int i = 0; i < smsAdapter.getCount(); i++) 
		  {
			 smsAdapter.checkedIds.put(smsAdapter.getItemId(i), true);
		  }
		  smsAdapter.notifyDataSetChanged();
		  actionMode.invalidate();
	}

	private void clearSelection() {
		smsAdapter.checkedIds.clear();
		smsAdapter.notifyDataSetChanged();
		actionMode.invalidate();
	}

	/**
	 * The checked threads are collected in list order before stopSelectionMode, because that call
	 * clears checkedIds. The action mode is finished before RestoreSmsTask starts on the collected
	 * list.
	 */
	public void restoreSms()
	{
		
		Utility.showShortToast(requireActivity().getApplicationContext(),"Restoring SMS");
		Intent notificationIntent = new Intent(smsActivity, FileListActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(smsActivity, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		NotificationManager notificationManager = (NotificationManager)smsActivity.getSystemService(Context.NOTIFICATION_SERVICE); 
	    Notification notification = new Notification(R.drawable.ibackup_logo_ticker, "Restoring SMS", System.currentTimeMillis());
		RemoteViews contentView = new RemoteViews(smsActivity.getApplicationContext().getPackageName(), R.layout.upload_notification);  		  
        contentView.setTextViewText(R.id.id_uploading_file_text, "Restoring SMS");
        notification.contentView = contentView; 
        notification.contentIntent = contentIntent; 
        List<List<SmsEntry>> restoreThreads = new ArrayList<List<SmsEntry>>();
        for(int i=0;i<smsAdapter.getCount();i++)
		{
        	if(smsAdapter.checkedIds.containsKey(smsAdapter.getItemId(i)))
        		restoreThreads.add(smsAdapter.getItem(i));
		}
        stopSelectionMode();
		if(actionMode !=null )
			actionMode.finish();
		RestoreSmsTask smsTask = new RestoreSmsTask();
		smsTask.execute(restoreThreads);
		
		
	}

	public boolean[] insertSms(List<SmsEntry> smsEntries)
	{

		boolean[] status=new boolean[2];
		Uri uriSms = Uri.parse("content://sms");
		// Loads every existing date and body once per thread, so the duplicate check below is a
		// map lookup rather than a query for each entry.
		Cursor c = smsActivity.getContentResolver().query(uriSms,null,null,null,null);
		ArrayList<String> tDateArray = new ArrayList<String>();
		ArrayList<String> tBodyArray = new ArrayList<String>();
		HashMap<String,String> existingMessageMap = new HashMap<String,String>();
		boolean insertFailed = false;
		while(c != null && c.moveToNext()) 
		{
			String tDate = c.getString(c.getColumnIndexOrThrow("date"));
			tDateArray.add(tDate);
			String tBody = c.getString(c.getColumnIndexOrThrow("body"));
			tBodyArray.add(tBody);
			existingMessageMap.put(tDate, tBody);
		}
		try
		{
			if(smsEntries != null)
			{

				for(int j = 0;j<smsEntries.size();j++)
				{

					SmsEntry temp = smsEntries.get(j);
					ContentValues smsValues = new ContentValues();

					smsValues.put("address", temp.getAddress());
					smsValues.put("person",temp.getPerson());
					smsValues.put("date",temp.getDate());
					smsValues.put("read",temp.getRead());
					smsValues.put("status", temp.getStatus());
					smsValues.put("type",temp.getType());
					smsValues.put("body", temp.getBody());
					restoredCount++;
					try
					{
					if(existingMessageMap.containsKey(temp.getDate())){

					}
					else
					 {
					  // insert returning null marks the thread as failed but does not stop the
					  // loop. The remaining entries are still tried.
					  if (smsActivity.getContentResolver().insert(uriSms, smsValues) == null)
						  insertFailed = true;
					 }
					}
					catch(Exception e)
					{
						e.printStackTrace();
						insertFailed = true;
					}
					showBackupProgress(restoredCount,totalMessages,smsActivity.getApplicationContext(),threadCount,currentThreadIndex);
				}
				status[0]=!insertFailed;
				status[1]=false;
			}

			else
			{
				status[0]=false;
				status[1]=true;

			}


		}

		catch(Throwable t)
		{
			t.printStackTrace();
		}
		if(c!=null)
			c.close();

		return status;
	}
	/**
	 * Code 2 is the permission request from the restore action. Granting continues
	 * startRestoreFlow, and a denial offers to open the app settings.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == 2) {
			boolean permissionGranted = StoragePermissions.INSTANCE.hasCategories(this.requireActivity().getApplicationContext(), PermissionType.SMS);
			if (permissionGranted) {
				startRestoreFlow();
			}else{
				PermissionHelper.showOpenSettingsDialog(requireActivity(), 2, false);
			}
		}
	}

	/**
	 * Posts or replaces notification 1 with a determinate bar. The percentage uses integer
	 * division, so 7 of 20 messages gives 700/20 = 35. The text shows currentThread as the
	 * zero-based index, so the first of three threads reads "0/3".
	 */
	public void showBackupProgress(int noOfFiles, int totalFiles,Context myCtx,int totalThreads,int currentThread)
	{

		NotificationCompat.Builder mBuilder;
		String NOTIFICATION_CHANNEL_ID = "435263";
		String channelName = "Backup";
		NotificationManager notifManager = (NotificationManager) smsActivity.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);

		int percentageProgress =Math.round((Long.parseLong(String.valueOf(noOfFiles))*100)/Long.parseLong(String.valueOf(totalFiles)));
		long starttime=System.currentTimeMillis();
		mBuilder = new NotificationCompat.Builder(myCtx,NOTIFICATION_CHANNEL_ID);
		mBuilder.setSmallIcon(R.drawable.ibackup_logo_ticker);
		mBuilder.setContentTitle("IBackup");
		mBuilder.setContentText("Sms Threads: "+currentThread+"/"+totalThreads+" Messages: "+noOfFiles);
		mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText("Sms Threads: "+currentThread+"/"+totalThreads+" Messages: "+noOfFiles));
		mBuilder.setWhen(starttime);
		mBuilder.setProgress(100,percentageProgress,false);
		mBuilder.setOnlyAlertOnce(true);
		mBuilder.setOngoing(false);
		Intent intent = new Intent(myCtx, FileListActivity.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(myCtx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		mBuilder.setContentIntent(pendingIntent);
		Utility.createNotificationChannel(notifManager, NOTIFICATION_CHANNEL_ID, channelName);


		if (notifManager != null) {
			notifManager.notify(1, mBuilder.build());
		}

	}

	/**
	 * Stores "showPasscode" as "y" in the app preferences. RestoreSmsTask calls it just before
	 * posting the completion notice.
	 */
	void markPasscodeShown(Context ctx){

		SharedPreferences sPrefs = AppPreferences.getPreferences();
		SharedPreferences.Editor editor = sPrefs.edit();
		editor.putString("showPasscode", "y");
		editor.apply();
	}

	/**
	 * Cancels notification id 1, which the progress and completion notices share. Any failure is
	 * rethrown unchecked.
	 */
	public void cancelNotification( Context globalContext) {

		try {
			NotificationManager myNotificationManager = (NotificationManager) globalContext.getSystemService(Context.NOTIFICATION_SERVICE);
			myNotificationManager.cancel(1);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}
	/**
	 * Returns without showing anything when the fragment is not added, the activity is finishing
	 * or the fragment is being removed. Any dialog already tagged "dialog_sms_restore" is removed
	 * in the same transaction. Operation 5 is made non-cancelable.
	 */
	public void showRestoreDialog(int operation){

		if(!isAdded()){
			return;
		}
		FragmentTransaction fragTransaction = requireActivity().getSupportFragmentManager().beginTransaction();
		Fragment previousFrag = requireActivity().getSupportFragmentManager().findFragmentByTag("dialog_sms_restore");
		if(previousFrag !=null){
			fragTransaction.remove(previousFrag);
		}
		ActionDialogFragment fragment = new ActionDialogFragment(this, operation);
		try{
			if(smsActivity.isFinishing() || isRemoving() || fragment.isAdded()) {
				return;
			}

			fragment.show(fragTransaction, "dialog_sms_restore");

			if(operation == 5){
				fragment.setCancelable(false);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * The host activity implements this. ItemClickListener passes it a thread's entries when a row
	 * is tapped outside selection mode.
	 */
	public interface SmsItemListener {
		public  void onThreadSelected(ArrayList<SmsEntry> smsEntries);
	}
}
