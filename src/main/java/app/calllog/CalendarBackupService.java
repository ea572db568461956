package app.calllog;

import com.dordero.android.ibackup.activity.util.UtilityBackupAll;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.dordero.android.ibackup.activity.BackupallActivtiy;
import com.dordero.android.ibackup.activity.R;

import app.backup.AccountLoginHelper;
import app.backup.AppPreferences;
import app.backup.BackupManager;
import app.backup.Utility;
import app.backup.XmlResponseHandler;
import app.model.BackupInfo;
import app.model.ZipArchiver;
import app.permission.PermissionHelper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

import javax.net.ssl.HttpsURLConnection;

/**
 * One instance carries a single backup run. The working folder, remote folder and notifier are
 * cached in fields and reused by the later steps.
 */
public class CalendarBackupService {

	/**
	 * Used for resources, the content resolver, notifications and the helper calls that need a
	 * Context. It is set once in the constructor.
	 */
	private Context context = null;
	/**
	 * Resolves to <external storage>/Android/data/<package>/calendar/. Five methods build it with
	 * the same expression when it is still null, and it holds events.xml and the zip.
	 */
	private  File calendarDir=null;
	private  File storageRoot=null;

	/**
	 * Remote folder "/<device label>/Calendar/". It is set by whichever of checkRemoteFile,
	 * uploadCalendarFile or onBackupResult runs first, and both HTTP requests append
	 * "calendar.xml" to it in the File_path header.
	 */
	private String remotePath = null;
	/**
	 * Toasts are posted through this handler so that they run on the main looper whatever thread
	 * runs the backup.
	 */
	private Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Size of the zip being uploaded. uploadMultipart sets it before streaming, and it is the
	 * denominator of the progress percentage.
	 */
	private long totalBytes;
	private  SharedPreferences prefs = null;
	/**
	 * Stays null unless "currentbackup" is "Calendar". Every notifier call is guarded by a null
	 * check, so no progress is shown for other backup types.
	 */
	private ProgressNotifier notifier = null;

	/**
	 * Depth first: every child is removed before its parent, because File.delete only removes
	 * empty directories. A plain file is simply deleted. Any exception is rethrown unchecked, and
	 * clearCalendarDir catches it.
	 */
	private void deleteRecursively(File cacheDir){
		try{
			if(cacheDir.isDirectory()){
				File[] children=cacheDir.listFiles();     
				for (int i = 0; i < children.length; i++)
				{
					deleteRecursively(children[i]);
				}
			}
			cacheDir.delete();
		}
		catch(Exception e){
			throw new RuntimeException(e);
		}
	}

	/**
	 * Wipes the whole working folder, including events.xml and the zip. Failures are only printed,
	 * so the result handling in onBackupResult still runs.
	 */
	private void clearCalendarDir(){
		try{
			if((storageRoot == null))
				storageRoot = Environment.getExternalStorageDirectory();
			if(calendarDir == null)
				calendarDir = new File(storageRoot.getAbsolutePath() +
						File.separator+"Android/data" + 
						File.separator+ context.getApplicationContext().getPackageName() +
						File.separator+"calendar"+ File.separator);
			this.deleteRecursively(calendarDir);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Posts every update under one notification id, so the start, progress and completed states
	 * replace the same entry. showStartNotification must run first because it sets
	 * notificationManager, which the other methods use.
	 */
	private class  ProgressNotifier{

		/**
		 * startBackup passes the same number to clearNotification when permission is denied, so
		 * that call removes this entry.
		 */
		private int notificationId = 23456789;
		private NotificationManager notificationManager;
		private final CharSequence title = "Backing up Calendar Event(s)" ;
		/**
		 * Last percentage posted. updateProgress only posts when the new percentage differs, which
		 * limits notify calls to at most one per percent.
		 */
		public int lastProgress = 0;
		private Context context;

		public  ProgressNotifier(Context context){
			this.context = context;
		}

		/**
		 * Picks a unit by threshold and rounds to one decimal through round. For example, 1500 is
		 * above 1023, so 1500/1024 ≈ 1.46, which rounds to 1.5 and gives "1.5Kb". Values up to
		 * 1023 keep the plain "b" suffix.
		 */
		private String formatSize(Long sizeInKb){
			String formattedSize = "";
			float tempSize = 0;
			if(sizeInKb>1048575L){
				tempSize = (sizeInKb.floatValue() / 1.048575E06F);
				formattedSize = round(tempSize)+"Mb";
			} else if(sizeInKb>1023L){
				tempSize = (sizeInKb.floatValue() / 1024.0F);
				formattedSize = round(tempSize)+"Kb";
			} else
				formattedSize = round(sizeInKb.floatValue())+"b";
			return formattedSize;

		}

		/**
		 * Writes a single space under "showPasscode" with commit, which writes synchronously. It
		 * is called only when the progress entry is cancelled.
		 */
		private void resetPasscode() {
			if(prefs==null)
				prefs = AppPreferences.getPreferences();
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("showPasscode", " ");
			editor.commit();
		}

		/**
		 * The bar starts at 0 of 100, and tapping the entry opens BackupallActivtiy. The channel
		 * is created before notify because notifications on channel-based Android versions are not
		 * shown without one.
		 */
		private void  showStartNotification(){
			this.notificationManager =  
					(NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
			CharSequence text = this.title;

			long when = System.currentTimeMillis();

			NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context, "435263");
			builder.setSmallIcon(R.drawable.ibackup_logo_ticker);
			builder.setContentTitle("IBackup");
			builder.setContentText(text);

			builder.setTicker(text);
			builder.setWhen(when);
			builder.setProgress(100, 0, false);

			builder.setOnlyAlertOnce(true);
			builder.setOngoing(false);
			Intent intent = new Intent(this.context, BackupallActivtiy.class);
			PendingIntent pk = PendingIntent.getActivity(this.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);


			builder.setContentIntent(pk);
			Utility.createNotificationChannel(notificationManager, "435263","Backup");
			this.notificationManager.notify(this.notificationId, builder.build());
		}

		/**
		 * The percentage uses long arithmetic before Math.round. For example, 4096 of 8192 bytes
		 * gives 409600/8192 = 50. A maxValue of zero throws ArithmeticException, which
		 * onUploadProgress swallows.
		 */
		private void updateProgress(long value, long maxValue) {

			Long   currentValue = value;
			if(value > maxValue)
				currentValue = maxValue;
			String formattedSize = this.formatSize(currentValue);  
			this.formatSize(maxValue);
		 
			int progress = Math.round(value*100L/maxValue);
			if(progress !=  this.lastProgress){
				CharSequence text = this.title;
				long when = System.currentTimeMillis();

				NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context, "435263");
				builder.setSmallIcon(R.drawable.ibackup_logo_ticker);
				builder.setContentTitle("IBackup");
				builder.setContentText(text);
				builder.setWhen(when);
				builder.setProgress(100, progress, false);

				builder.setOnlyAlertOnce(true);
				builder.setOngoing(false);
				Intent intent = new Intent(this.context, BackupallActivtiy.class);
				PendingIntent pk = PendingIntent.getActivity(this.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);


				builder.setContentIntent(pk);

				Utility.createNotificationChannel(notificationManager, "435263","Backup");
				this.notificationManager.notify(this.notificationId, builder.build());
				this.lastProgress = progress;
			}
		}

		/**
		 * Sets the bar to a full 100 of 100 under the same id. backupCalendar calls it when the
		 * constructor has already created the notifier.
		 */
		private void showCompletedNotification(){
			CharSequence text = this.title;

			long when = System.currentTimeMillis();

			NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context, "435263");
			builder.setSmallIcon(R.drawable.ibackup_logo_ticker);
			builder.setContentTitle("IBackup");
			builder.setContentText(text);
			builder.setWhen(when);
			builder.setProgress(100, 100, false);

			builder.setOnlyAlertOnce(true);
			builder.setOngoing(false);

			Intent intent = new Intent(this.context, BackupallActivtiy.class);
			PendingIntent pk = PendingIntent.getActivity(this.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);


			builder.setContentIntent(pk);

			Utility.createNotificationChannel(notificationManager, "435263","Backup");
			this.notificationManager.notify(this.notificationId, builder.build());
		}

		/**
		 * Removes the progress entry and resets the passcode preference. It needs
		 * notificationManager to have been set by showStartNotification.
		 */
		public void cancelNotification(){
			this.notificationManager.cancel(this.notificationId);
			this.resetPasscode();
		}

		/**
		 * Rounds to one decimal: multiply by 10, Math.round, then divide. For example, 1.46
		 * becomes 14.6, then 15, then 1.5.
		 */
		public Float round(Float d){
			float p = (float) Math.pow(10, 1);
			d = d * p;
			int tmp = Math.round(d);
			return tmp / p;
		}
	}  

	/**
	 * The start notification is shown only when the stored current backup type is "Calendar".
	 * Otherwise notifier stays null for the life of this instance.
	 */
	public CalendarBackupService(Context context){

		if(this.context == null)
			this.context = context;
		if(prefs == null)
			prefs=AppPreferences.getPreferences();

		// "currentbackup" names the backup type in progress. It is compared case-insensitively
		// with "Calendar" here and in backupCalendar, onBackupResult and finishBackup.
		String backupType =  prefs.getString("currentbackup","");
		if(backupType.equalsIgnoreCase("Calendar")){

			if(this.notifier == null)
				this.notifier = new ProgressNotifier(this.context); 
			this.notifier.showStartNotification();

		}
	}

	/**
	 * This is not a pure query. When UtilityBackupAll.getCalendarStatus() is true it also calls
	 * finishBackup, so every call while that holds runs finishBackup again.
	 */
	private boolean isCancelled(){
		if(UtilityBackupAll.getCalendarStatus()){
			this.finishBackup(0,"");
			return true;
		}    
		return false;
	}

	/**
	 * Returns "Upload Cancelled" if the run is already cancelled. Otherwise it refreshes the
	 * notification and returns whatever generateCalendarXml produces.
	 */
	private String backupCalendar(Context context){

		String strResult = "Upload Cancelled";

		if(this.isCancelled())
			return strResult;

		if(prefs == null)
			prefs=AppPreferences.getPreferences();

		// If the notifier already exists, the entry is switched to a full bar. If it does not, it
		// is created here and started at zero.
		if(prefs.getString("currentbackup","").equalsIgnoreCase("Calendar")){
			if(this.notifier == null){
				this.notifier = new ProgressNotifier(context); 
				this.notifier.showStartNotification();

			} else {
				this.notifier.showCompletedNotification();
			}
		}
		strResult=this.generateCalendarXml(context);
		return strResult;
	}

	/**
	 * Asks the server whether the file already exists by sending only headers; no body is written.
	 * The reply is parsed by XmlResponseHandler, and the method returns true only when the parsed
	 * error message contains "FILE ALREADY EXISTS".
	 */
	private boolean requestFileExists(String uploadServerUri,String path,String checkSum,String uid){

		InputStream is = null;

		String result = "";
		try {
			URL url = new URL(uploadServerUri);
			HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
			conn.setRequestMethod("POST");
			conn.setReadTimeout(60000);
			conn.setConnectTimeout(60000);
			conn.setDoInput(true);
			conn.setDoOutput(true);

			conn.setRequestProperty("Camera_upload","Yes");
			// Builds the same File_path value as uploadMultipart, so both requests name one remote
			// file.
			String filePath = path+"calendar.xml";
			conn.setRequestProperty("File_path",filePath);
			// This is the checksum that generateXml stored for events.xml, so an unchanged event
			// set matches the earlier upload.
			conn.setRequestProperty("Photo_MD5",checkSum);
			conn.setRequestProperty("User", uid);
			conn.setRequestProperty("User-Agent", "IBackup-Android" + "(" + Utility.getVersionName(context) + ")");
			is = conn.getInputStream();




			if(is!=null){
				// Reply lines are joined with no separator before parsing.
				BufferedReader reader = new BufferedReader(new InputStreamReader(is));
				StringBuffer buff = new StringBuffer();
				String line = null;
				while((line = reader.readLine()) != null) {
					buff.append(line);
				}
				result = buff.toString();

			}
		} catch (Exception e) {
			e.printStackTrace();
			// On any exception, "fail" is parsed in place of a reply, so the result depends only
			// on what the handler extracts from that text.
			result="fail";
		}
		finally{
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}
		XmlResponseHandler responseHandler=new XmlResponseHandler(8, context);
		responseHandler.parseString(result);
		result = responseHandler.getErrorMessage();
		boolean isFileExits = (result.trim().contains("FILE ALREADY EXISTS"))?true:false;
		return isFileExits;
	}

	private boolean checkRemoteFile(){
		String targetPath = null;

		if(this.remotePath == null){
			targetPath = "/" 
					+ Utility.getDeviceLabel(this.context) + "/Calendar/";
			this.remotePath = targetPath;
		}

		boolean isExists = false;
		String lastCheckSum = null;
		String username = null;
		String servername = null;

		if(prefs == null)
			prefs=AppPreferences.getPreferences();

		username= prefs.getString("username", "");


		servername = prefs.getString("servername", "");


		String uploadServerUri =  "https://"+servername+"/evs/uploadFile";
		lastCheckSum = UtilityBackupAll.getHashkeyCalendar();

		if(!this.isCancelled()){
			String prevUsername = UtilityWorkManager.getProxyAddress(this.context);
			// This is the same proxy test used in uploadCalendarFile. When a proxy address is set,
			// no request is made here, and the upload step returns "fail".
			if(prevUsername == null || prevUsername.equalsIgnoreCase("null") || prevUsername.isEmpty()){
				isExists = requestFileExists(uploadServerUri, this.remotePath,lastCheckSum,username);

			}
		}
		return isExists;
	}

	/**
	 * Writes events.xml one event at a time. The XML header goes out on the first iteration; each
	 * event is built in sb, written, and sb is cleared. After the last event the root is closed
	 * and the file checksum is stored. Returns "SUCCESS", "FAIL", or "" when the map is null or
	 * empty, because then the loop never runs.
	 */
	@SuppressLint("InlinedApi")
	private  String generateXml(Hashtable<String, BackupInfo> cHashInfo, ArrayList<String> Events){
		String result = "";
		Log.i("CalendarService", "--------------> in generateXml() ");
		if((this.storageRoot == null))
			this.storageRoot = Environment.getExternalStorageDirectory();
		if(this.calendarDir == null){
			this.calendarDir = new File(this.storageRoot.getAbsolutePath() + 
					File.separator+"Android/data" + 
					File.separator+ this.context.getApplicationContext().getPackageName() +
					File.separator+"calendar"+ File.separator );
		}
		// mkdirs is needed because clearCalendarDir deletes the folder after every run.
		if(!this.calendarDir.exists())
			this.calendarDir.mkdirs();
		String filePath = this.calendarDir + File.separator+ "events.xml";
		StringBuilder sb = new StringBuilder();
		BufferedWriter output = null;

		int cursorcount=1;

		try {
			output = new BufferedWriter(new FileWriter(filePath));
		} catch (IOException e) {
			result = "FAIL";
			return result;
		}

		java.text.DateFormat df = DateFormat.getDateFormat(this.context.getApplicationContext());
		java.text.DateFormat dt = DateFormat.getTimeFormat(this.context.getApplicationContext());

		String name = "";

		try {
			if(cHashInfo!=null &&cHashInfo.size()>0){
				int k=cHashInfo.size();
				for(int i=0;i<k;i++){
					// cursorcount counts written events from 1, so the header is written once,
					// before the first event.
					if(cursorcount==1)
						output.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"+"\n"+"<events>"+"\n");
					// Index 0 of Events holds a placeholder, so i+1 walks the ids in cursor order.
					// For example, with three events, Events is [placeholder, id1, id2, id3], and
					// i = 0..2 reads id1..id3.
					BackupInfo binfo =  cHashInfo.get(Events.get(i+1));
					sb.append("<event>\n");
					sb.append("<calendar>\n");
					this.appendXmlElement("calendarType",  String.valueOf(binfo.getDescription()), null, sb);
					this.appendXmlElement("calendarTitle",  binfo.getLabel(), null, sb);
					sb.append("</calendar>\n");
					this.appendXmlElement("eventIdentifier",  binfo.getAccountName(), null, sb);
					this.appendXmlElement("account_type",  binfo.getBackupName(), null, sb);
					this.appendXmlElement("title",  binfo.getSourcePath(), null, sb);
					this.appendXmlElement("location",  binfo.getDestinationPath(), null, sb);
					this.appendXmlElement("notes",  binfo.getChecksum(), null, sb);
					this.appendXmlElement("startDate",  binfo.getTimestamp() + "", null, sb);
					this.appendXmlElement("endDate",  binfo.getSize() + "", null, sb);
					this.appendXmlElement("timeZone",  binfo.getMimeType(), null, sb);
					this.appendXmlElement("isAllDay",  String.valueOf(binfo.getVersion()), null, sb);
					this.appendAlarms(binfo, sb);
					this.appendRecurrence(binfo, sb);

					sb.append("</event>\n");

					output.write(sb.toString());
					sb.delete(0, sb.length());
					// The closing tag and the checksum are written only when cursorcount reaches
					// the map size. With three events that happens on the third pass.
					if (cursorcount != cHashInfo.size()) {
						cursorcount++;
					} else {
						output.write("</events>" + "\n");
						output.flush();
						output.close();

						// The checksum is computed on the finished events.xml, and the stored
						// value later goes out in the Photo_MD5 header and field.
						String strChecksum = Utility.computeMd5(filePath);
						if (strChecksum != null) {
							UtilityBackupAll.sethashkeyCalendar(strChecksum);
							result = "SUCCESS";
						} else {
							result = "FAIL";
						}
					}
				}
			}
		} catch (IOException e) {
			// A write failure at any point gives "FAIL". The finally block closes the writer
			// whether or not the loop already closed it.
			result = "FAIL";
		} finally {
			try {
				output.close();
			} catch (IOException ignored) {
			}
		}
		return result;
	}


	private  Cursor queryCalendar(String[] projection, String selection, String tableName){
		Cursor rs = null;
		Uri cDataUri =Uri.parse("content://com.android.calendar/" + tableName);
		 
		try{
			// Reminders are queried unsorted because that table has no dtstart column. Every other
			// table is ordered by dtstart.
			if(tableName.equalsIgnoreCase("reminders"))
				rs = this.context.getApplicationContext().getContentResolver()
						.query(cDataUri, projection,selection,null,null);
			else     
				rs = this.context.getApplicationContext().getContentResolver()
						.query(cDataUri, projection,selection,null,"dtstart");
		}catch(Exception e){
		}
		
		if(rs == null){
			cDataUri =Uri.parse("content://calendar/" + tableName);
			 
			try{
				if(tableName.equalsIgnoreCase("reminders"))
					rs = this.context.getApplicationContext().getContentResolver()
							.query(cDataUri, projection,selection,null,null);
				else     
					rs = this.context.getApplicationContext().getContentResolver()
							.query(cDataUri, projection,selection,null,"dtstart");
			}catch(Exception e){}

		}

		return rs;
	}

	/**
	 * Null or blank data writes nothing, so empty fields are omitted from the XML. With an
	 * attribute, the tag carries id="…". For example, ("title", "Lunch", null) produces
	 * <title><![CDATA[Lunch]]></title>.
	 */
	private void appendXmlElement(String elementName,String elementData, String elementattr, StringBuilder sb){
		if((elementData != null) && (elementData.trim().length()>0)) {
			if(elementattr != null)
				sb.append("<"+elementName+" "+"id="+ "\""+elementattr+"\""+">");
			else
				sb.append("<"+elementName+">");
			// a "]]>" inside the data would end the CDATA section early, so it is split across two sections
			sb.append("<![CDATA["+ elementData.replace("]]>", "]]]]><![CDATA[>") + "]]>");
			sb.append("</"+elementName+">\n");
		}
	}

	/**
	 * Emits a recurrence block only when the raw rrule (kept in deviceModel) is present. The
	 * parsed parts pass through String.valueOf, so a null field is written as the text "null"
	 * rather than omitted.
	 */
	private void appendRecurrence(BackupInfo binfo,StringBuilder sb){

		if ((binfo.getDeviceModel() != null)) {
			sb.append("<recurrenceRule>\n");
			this.appendXmlElement("rrule",binfo.getDeviceModel(), null, sb);
			this.appendXmlElement("frequency",String.valueOf(binfo.getErrorCode()), null, sb);
			this.appendXmlElement("interval", String.valueOf(binfo.getRetryCount()), null, sb);
			this.appendXmlElement("byDate", String.valueOf(binfo.getFolderName()), null, sb);
			this.appendXmlElement("byDay", String.valueOf(binfo.getFolderPath()), null, sb);
			sb.append("</recurrenceRule>\n");
		}
	}

	/**
	 * Loads the reminders of one event, the one whose id is stored in accountName. It fills two
	 * parallel lists, minutes in itemNames and method in tags. With a null cursor or no rows, both
	 * lists are empty.
	 */
	@SuppressLint("InlinedApi")
	private BackupInfo loadReminders(BackupInfo binfo) {
		String[] projection = new String[] {"minutes","method"};
		String selection = null;
		// The event id is concatenated straight into the selection, with no selection arguments.
		selection = "event_id="+binfo.getAccountName();
		Cursor crs = queryCalendar(projection, selection, "reminders");
		ArrayList<String> minArry = new ArrayList<String>();
		ArrayList<String> methodArry = new ArrayList<String>();
		if (crs != null) {
			// Rows are added in pairs, which keeps the two lists the same length. appendAlarms
			// relies on that.
			if (crs.moveToFirst()) {
				while (!crs.isAfterLast()) {
					minArry.add(crs.getString(0));
					methodArry.add(crs.getString(1));
					crs.moveToNext();
				}
			}
			crs.close();
		}
		binfo.setItemNames(minArry);
		binfo.setTags(methodArry);
		return binfo;
	}


	/**
	 * Writes one alarm per reminder, pairing minutes and method by index.
	 */
	private   void appendAlarms(BackupInfo binfo, StringBuilder sb){

		ArrayList<String> minArry = null;
		ArrayList<String> method = null;
		if ((binfo.getItemNames() != null && (binfo.getItemNames().size() > 0))) {
			minArry =binfo.getItemNames();
			method = binfo.getTags();
			for (int i = 0; i < minArry.size(); i++) {
				sb.append("<alarm>\n");
				this.appendXmlElement("alarmtype",method.get(i), null, sb);
				// Converts reminder minutes to seconds. For example, "15" becomes 900.
				this.appendXmlElement("relativeOffset", ((Long.valueOf(minArry.get(i)))*60)+"", null, sb);
				sb.append("</alarm>\n");
			}
		}
	}

	/**
	 * Reads every non-deleted event into a Hashtable keyed by event _id, plus an ordered id list.
	 * It then writes the XML and zips it. It returns "No Calendar Events found" when nothing is
	 * read, "Upload Cancelled" when cancelled after the loop, the generateXml result when that is
	 * not "SUCCESS", and "FAIL" when zipping fails.
	 */
	@SuppressLint("InlinedApi")
	private String generateCalendarXml(Context context){

		Cursor crs = null;
		String result = "";
		try{
			Log.i("CalendarService","--------------> in startGeneratingCalendarXml() ");
			ArrayList<String> cFileVect = new ArrayList<String>();
			String[] projection;
			String accountTypeKey;
			String accountNameKey;
			// The account columns have different names before and after Ice Cream Sandwich. Both
			// column sets keep the same projection positions, 1 and 2, for the code below.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
				accountTypeKey = "account_type";
				accountNameKey = "account_name";
			} else{ 
				accountTypeKey = "_sync_account_type";
				accountNameKey = "ownerAccount";
			}
			projection = new String[] {"_id",accountTypeKey,accountNameKey,"title","eventLocation","description","eventTimezone","rrule",
					"hasAlarm","dtstart","dtend","calendar_id","allDay"};
			// Skips rows the provider has marked as deleted.
			String selection = "deleted=0";
			crs = queryCalendar(projection, selection,"events");
			Hashtable<String, BackupInfo> cHashInfo = new Hashtable<String, BackupInfo>();
			BackupInfo binfo = new BackupInfo();

			ArrayList<String> Events = new ArrayList<String>();
			Events.clear();
			// The placeholder fills index 0, so event ids start at index 1, matching the i+1
			// lookup in generateXml.
			Events.add(0, "CALENDER EVENTS");

			if((crs!=null) && crs.moveToFirst()){
				int k=0;
				do{
					// The cancel check runs per row. A break leads to the cancellation check after
					// the loop, which returns "Upload Cancelled".
					if(this.isCancelled())
						break;
					k++;

					// BackupInfo fields carry calendar data under unrelated names: accountName is
					// the event _id, backupName the account type, label the calendar title,
					// sourcePath the title, destinationPath the location, checksum the
					// description, mimeType the time zone, deviceModel the raw rrule, comment
					// hasAlarm, timestamp dtstart, size dtend, description calendar_id and version
					// allDay. generateXml reads them back under the same mapping.
					binfo = new BackupInfo();
					binfo.setAccountName(crs.getString(0));
					binfo.setBackupName(crs.getString(1));

					// The account name becomes the calendar title only when it contains "@".
					// Otherwise, including when it is null and the call throws, the title becomes
					// "Phone Calendar".
					try{
						if(crs.getString(2).contains("@"))
							binfo.setLabel(crs.getString(2));
						else 
							binfo.setLabel("Phone Calendar");
					}catch(Exception e){
						e.printStackTrace();	
						binfo.setLabel("Phone Calendar");
					}

					binfo.setSourcePath(crs.getString(3));
					binfo.setDestinationPath(crs.getString(4));
					binfo.setChecksum(crs.getString(5));
					binfo.setMimeType(crs.getString(6));



					// Splits the rule at ";" and reads each part by a fixed prefix length: "FREQ="
					// is 5 characters, "INTERVAL=" is 9, "BYDAY=" is 6 and "BYMONTHDAY=" is 11.
					// For example, "FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,WE" gives frequency 1,
					// interval 2 and byDay "MO,WE".
					String rRule = crs.getString(7);
					if(rRule!=null && rRule.length()>0){
						String rule = crs.getString(7);
						String[] ele = rule.split(";");
						for(int i=0;i<ele.length;i++){

							// DAILY, WEEKLY, MONTHLY and YEARLY map to 0, 1, 2 and 3. Any other
							// frequency leaves the code unchanged.
							if(ele[i].contains("FREQ")){
								String temp = ele[i].substring(5);
								if (temp.equalsIgnoreCase("DAILY"))
									binfo.setErrorCode(0);
								else if (temp.equalsIgnoreCase("WEEKLY"))
									binfo.setErrorCode(1);
								else if (temp.equalsIgnoreCase("MONTHLY"))
									binfo.setErrorCode(2);
								else if (temp.equalsIgnoreCase("YEARLY"))
									binfo.setErrorCode(3);

							}
							else if(ele[i].contains("INTERVAL")){
								String temp = ele[i].substring(9);
								// A non-numeric interval throws NumberFormatException, which ends
								// the whole method through the outer catch with the result still
								// "".
								binfo.setRetryCount(Integer.valueOf(temp));
							}
							else if(ele[i].contains("BYDAY")){
								// Parts are handled left to right, so this test sees the frequency
								// set by an earlier FREQ part. For a monthly rule with any BYDAY,
								// or a weekly rule with exactly MO,TU,WE,TH,FR, both byDay and the
								// frequency are cleared. The raw rule is still kept below.
								if ((binfo.getErrorCode() == 2 && ele[i].substring(6) != null)
										|| (binfo.getErrorCode() == 1 && ele[i].substring(6).equalsIgnoreCase("MO,TU,WE,TH,FR"))) {
									binfo.setFolderPath(null);
									binfo.setErrorCode(null);
								} else binfo.setFolderPath(ele[i].substring(6));
							}
							else if(ele[i].contains("BYMONTHDAY"))
								binfo.setFolderName(ele[i].substring(11));
						}
					}
					binfo.setDeviceModel(crs.getString(7));
					binfo.setComment(crs.getString(8));
					binfo.setTimestamp(crs.getLong(9));

					// events without an end time are treated as lasting one hour
					binfo.setSize ( (crs.getLong(10)==0) ? (crs.getLong(9)+(60*60*1000)):(crs.getLong(10)) );
					binfo.setDescription(crs.getString(11));
					binfo.setVersion(crs.getString(12));
					binfo = this.loadReminders(binfo);

					// The Hashtable has no order, so the id list records the cursor order (by
					// dtstart). generateXml follows that list when writing.
					cHashInfo.put(crs.getString(0), binfo);

					Events.add(k,crs.getString(0));
				}while(crs.moveToNext());

				// The cursor is nulled after closing so that the later close and the finally block
				// skip it.
				crs.close();
				crs = null;
				// Checked again after the loop, so a break on cancellation ends the run here
				// without writing XML.
				if(!this.isCancelled()){
					result = this.generateXml(cHashInfo , Events);
					// generateXml returns the literal "SUCCESS", and string literals are
					// interned, so this identity comparison matches it. Any other result is
					// returned without building the zip.
					if(result != "SUCCESS")
						return result;
					if((this.storageRoot == null))
						this.storageRoot = Environment.getExternalStorageDirectory();
					if(this.calendarDir == null){
						this.calendarDir = new File(this.storageRoot.getAbsolutePath() + 
								File.separator+"Android/data" + 
								File.separator+ context.getApplicationContext().getPackageName() +
								File.separator+"calendar" + File.separator );

					}
					// This path equals the one generateXml wrote to, and it becomes the only entry
					// zipped.
					String cFilePath = this.calendarDir + File.separator+ "events.xml";
					cFileVect.add(cFilePath);
				}else
					return "Upload Cancelled";
			} else
				result = "No Calendar Events found";

			if(crs!=null)
				crs.close();
			crs =null;
			// With an empty list, as when no events were found, zipCalendarFiles does nothing. A
			// zip that cannot be written makes the result "FAIL".
			if(!this.zipCalendarFiles(cFileVect))
				result = "FAIL";

		}catch(NumberFormatException e){
			// Only NumberFormatException is caught here. The result keeps its last value, "" when
			// the failure happened during the loop.
			e.printStackTrace();
		}finally{
			if(crs!=null)
				crs.close();
		}


		return result;

	}

	/**
	 * Writes the listed files into <calendar folder>/<Utility.getPhoneState value>.zip.
	 * onBackupResult and uploadCalendarFile rebuild the same name, so all three must stay in
	 * agreement. An empty or null list returns true without creating anything.
	 */
	private boolean zipCalendarFiles(ArrayList<String> fileList) {

		String strHashCode = null;
		if(fileList != null && fileList.size()>0){
			if(this.storageRoot == null)
				this.storageRoot = Environment.getExternalStorageDirectory();
			strHashCode = Utility.getPhoneState(this.context);

			String path = this.storageRoot.getAbsolutePath() + 
					File.separator+"Android/data" + 
					File.separator+ this.context.getApplicationContext().getPackageName() +
					File.separator+"calendar" + File.separator + strHashCode + ".zip";
			ZipArchiver zipObj = new ZipArchiver(fileList, path);
			return zipObj.zipFiles();
		}
		return true;
	}

	/**
	 * Runs after every outcome except permission denial. It clears the working folder, returns if
	 * cancelled, posts the result notification, reports the outcome, then cancels the progress
	 * entry and moves the chain on.
	 */
	private void onBackupResult(String result){
		this.clearCalendarDir();

		String strResult = result;

		if(isCancelled())
			return;

		this.showResultNotification(strResult);


		// If the username check fails, nothing is reported, and the progress entry and
		// finishBackup are left untouched.
		if(!Utility.isUsernameValid(this.context.getApplicationContext()))
			return;

		if(this.storageRoot == null)
			this.storageRoot = Environment.getExternalStorageDirectory();
		String strHashCode = Utility.getPhoneState(this.context);

		if(this.calendarDir == null){
			this.calendarDir = new File(this.storageRoot.getAbsolutePath() + 
					File.separator+"Android/data" + 
					File.separator+ this.context.getApplicationContext().getPackageName() +
					File.separator+"calendar"+ File.separator );
		}

		String path = this.calendarDir + File.separator+ strHashCode + ".zip";

		if(this.remotePath==null){
			String targetPath = "/" 
					+ Utility.getDeviceLabel(this.context) + File.separator+ "Calendar" + File.separator;
			this.remotePath = targetPath;
		}

		// On success, the zip path, remote folder and stored checksum are passed to
		// uploadxmlHashcodeToUploadDB, and the task runs with "S". Every other result except "FILE
		// ALREADY EXISTS" and "No Calendar Events found" runs it with "F". Those two run neither.
		if(strResult.trim().equalsIgnoreCase("success")){
			UtilityBackupAll.uploadxmlHashcodeToUploadDB(this.context, path, this.remotePath, UtilityBackupAll.getHashkeyCalendar());
			Utility.executeUploadTask(this.context,"S","14");
		}
		else if(!strResult.trim().equals("FILE ALREADY EXISTS")
				&& !strResult.trim().equalsIgnoreCase("No Calendar Events found"))
			Utility.executeUploadTask(this.context,"F","14");

		if(isCancelled())
			return;

		if(prefs == null)
			prefs=AppPreferences.getPreferences();

		if(prefs.getString("currentbackup","").equalsIgnoreCase("Calendar")){

			// The notifier is dropped after cancelling, so later progress calls on this instance
			// do nothing.
			if(this.notifier!= null){
				this.notifier.cancelNotification();
				this.notifier = null;
			}

			// Passes "SUCCESS" whatever the actual result was, so finishBackup always starts the
			// next backup type here.
			this.finishBackup(0,"SUCCESS");
		}

	}

	/**
	 * Only "SUCCESS", "FILE ALREADY EXISTS" and "FAIL" (matched in any case, so "fail" counts)
	 * reach the notification below. The branches in between either show a toast, clear the account
	 * through clearAllAndRestart, or refetch the server address, and then return. Any other
	 * string, such as "No Calendar Events found" or "", returns silently.
	 */
	private void showResultNotification(String resultMsg){
		String title = "";
		String shortMessage = "";
		NotificationManager notificationManager =  
				(NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (resultMsg.equalsIgnoreCase("SUCCESS"))
		{
			title  = "Backed up Calendar Event(s)";
			shortMessage = "Backed up";


		}
		else if (resultMsg.equalsIgnoreCase("FILE ALREADY EXISTS"))
		{
			title  = "Event(s) backup are up-to-date";
			shortMessage = "Backup up-to-date";

		}
		else if (resultMsg.equalsIgnoreCase("Upload Cancelled")){


			// "Upload Cancelled" only shows a toast and posts no notification.
			mainHandler.post(new Runnable() {
				public void run() {
					Toast.makeText(context.getApplicationContext(), "Calendar backup cancelled", Toast.LENGTH_SHORT).show();
				}
			});  

			return;
		}

		else if(resultMsg.equalsIgnoreCase("FAIL")){
			title  = "Event(s) backup failed";
			shortMessage = "Backup failed";
		}
		else if((resultMsg.equalsIgnoreCase("invalid username or password")) || (resultMsg.equalsIgnoreCase("INVALID PASSWORD"))){
			Utility.clearAllAndRestart(this.context.getApplicationContext());
			mainHandler.post(new Runnable() {
				public void run() {
					Toast.makeText(context.getApplicationContext(), R.string.ERROR_PASSWORD_CHANGE, Toast.LENGTH_SHORT).show();
				}
			});    
			return;
		}else if(resultMsg.indexOf("INVALID SERVER ADDRESS")!= -1){

			if(prefs == null)
				prefs=AppPreferences.getPreferences();

			// Server address errors are matched anywhere in the message. They trigger a fresh
			// address lookup with the stored credentials and post no notification.
			AccountLoginHelper.fetchServerAddress(prefs.getString("username", ""),prefs.getString("password", ""),
					this.context.getApplicationContext());
			return;
		} else if(resultMsg.equalsIgnoreCase("AUTHENTICATION FAILED")){
			Utility.clearAllAndRestart(this.context.getApplicationContext());
			mainHandler.post(new Runnable() {
				public void run() {
					Toast.makeText(context.getApplicationContext(), R.string.MSG_AUTHEHTICATION_FAILED, Toast.LENGTH_SHORT).show();
				}
			});
			return;
		}else if(resultMsg.equalsIgnoreCase("ACCOUNT NOT YET CONFIGURED")){
			Utility.clearAllAndRestart(this.context.getApplicationContext());
			mainHandler.post(new Runnable() {
				public void run() {
					Toast.makeText(context.getApplicationContext(), R.string.account_not_yet_configured, Toast.LENGTH_SHORT).show();
				}
			});
			return;
		}
		else if (resultMsg.equalsIgnoreCase("you are trying to access a canceled account.")){
			Utility.clearAllAndRestart(this.context.getApplicationContext());
			mainHandler.post(new Runnable() {
				public void run() {
					Toast.makeText(context.getApplicationContext(), R.string.try_to_access_cancelled_account, Toast.LENGTH_SHORT).show();
				}
			});
			return;
		}else if(resultMsg.indexOf("Your account is temporarily unavailable") != -1){
			mainHandler.post(new Runnable() {
				public void run() {                        
					Toast.makeText(context.getApplicationContext(),R.string.ERROR_ACCOUNT_MAINTENANCE,Toast.LENGTH_SHORT ).show();

				}
			});
			return;
		} else
			return;

		// While a schedule is running and the app's named preferences hold true under "1", the
		// schedule status becomes the short message followed by the current time. That time is
		// formatted with the pattern "MMM dd, yyyy, hh:mm aa" and placed in parentheses.
		if(prefs == null)
			prefs=AppPreferences.getPreferences();
		if(prefs.getString("schedulestatus", "").equalsIgnoreCase("started"))
		{
			SharedPreferences sharedpreferences =
					this.context.getApplicationContext().getSharedPreferences(Utility.getPreferenceName(this.context),Context.MODE_PRIVATE);
			String cBackupName =  prefs.getString("currentbackup","");
			if(sharedpreferences.getBoolean("1", false))
			{
				Format formatter;
				String date;
				formatter = new SimpleDateFormat("MMM dd, yyyy, hh:mm aa");
				date = formatter.format(new Date()); 
				UtilityBackupAll.setScheduleCalendarStatus(shortMessage + " ("+date+")");
			}
		}
		long when = System.currentTimeMillis();
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context, "435263");
		builder.setSmallIcon(R.drawable.ibackup_logo_ticker);
		builder.setContentTitle("IBackup");
		builder.setContentText(title);

		builder.setTicker(title);
		builder.setWhen(when);

		builder.setOnlyAlertOnce(true);
		// Unlike the progress entry, this one uses a different id and auto-cancels, so it stays
		// after the progress entry is removed and disappears when tapped.
		builder.setAutoCancel(true);

		Intent intent = new Intent(this.context, BackupallActivtiy.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
		builder.setContentIntent(contentIntent);

		Utility.createNotificationChannel(notificationManager, "435263","Backup");

		if (notificationManager != null) {
			notificationManager.notify(2345678, builder.build());
		}

	}

	/**
	 * Acts only while "currentbackup" is "Calendar". It then sends an adapter update and asks the
	 * helpers for the next backup type to start. If the calendar status flag is set, it moves on
	 * regardless of result. Otherwise it moves on only for "SUCCESS" or "FILE ALREADY EXISTS".
	 */
	private void finishBackup(int bkpId, String result){

		if(prefs == null)
			prefs=AppPreferences.getPreferences();

		if(prefs.getString("currentbackup","").equalsIgnoreCase("Calendar")){

			// isCancelled reaches this branch with an empty result, so a cancelled run still moves
			// on. Each repeated isCancelled call repeats the move.
			if(UtilityBackupAll.getCalendarStatus()){
				Utility.sendAdapterUpdate(this.context);
				String backuptype= prefs.getString("currentbackup","");
				if(!backuptype.equalsIgnoreCase("Calendar")){
					return;
				}
			}
			else{
				Utility.sendAdapterUpdate(this.context);
				String backuptype= prefs.getString("currentbackup","");
				// A failure with the status flag unset stops here, so no next backup is started
				// from this path.
				if(!(result.equalsIgnoreCase("SUCCESS") || result.equalsIgnoreCase("FILE ALREADY EXISTS")))
					return;

				if(!backuptype.equalsIgnoreCase("Calendar")){
					return;
				}
			}
			// getbackupNext picks the next backup, and Backupnext starts it. Both are called only
			// after the key has been re-read and still names Calendar.
			String intent = com.dordero.android.ibackup.activity.util.Utility.getbackupNext(this.context, 1);
			UtilityBackupAll.Backupnext(this.context, intent);

		}
	}


	/**
	 * Any exception from the notification update is ignored, so a progress problem never aborts
	 * the upload loop.
	 */
	private void onUploadProgress(Long value){
		try{
			if(this.notifier != null)
				this.notifier.updateProgress(value, this.totalBytes);
		}catch(Exception e){}
	}

	/**
	 * Builds the multipart body by hand with a fixed boundary. Each part is "--boundary", its
	 * header, a blank line, then the value. The parts are uid, pwd, an optional pvtkey, p,
	 * iscontacts, Camera_upload, Photo_MD5, and the zip under "definition". The file is streamed
	 * in 8 KB chunks. An empty parsed result becomes "fail", and "ERROR" is replaced by the
	 * server's error message.
	 */
	public  String uploadMultipart(String uploadServerUri, String path,String strHashCode, String uid, String password,String pvtKey, String checksum, String fileName) {

		HttpsURLConnection conn = null;
		DataOutputStream outStream = null;
		String lineEnd = "\r\n";
		String twoHyphens = "--";
		String boundary =  "AaB03x";
		int bytesRead;
		byte[] buffer;
		InputStream inputStream = null;
		File sourceFileUri = null;
		StringBuilder sb=new StringBuilder();
		String result="";
		try {
			// strHashCode receives the URL-encoded zip name from uploadCalendarFile. It is quoted
			// here for the filename parameter.
			String strOrgZipName = "\"" + strHashCode + "\"";

			URL url = new URL(uploadServerUri);
			conn = (HttpsURLConnection) url.openConnection();
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setAllowUserInteraction(false);
			conn.setRequestMethod("POST");
			conn.setUseCaches(false);
			conn.setRequestProperty("Content-Type",
					"multipart/form-data; charset=UTF-8; boundary="+boundary);
			conn.setRequestProperty("User-Agent", "IBackup-Android" + "(" + Utility.getVersionName(this.context) + ")");
			conn.setRequestProperty("Camera_upload", "Yes");
			String filePath = path+"calendar.xml";
			conn.setRequestProperty("File_path",filePath);
			conn.setRequestProperty("Photo_MD5",checksum);
			conn.setRequestProperty("User", uid);
			outStream = new DataOutputStream(conn.getOutputStream());

			//User id
			outStream.writeBytes(twoHyphens + boundary + lineEnd);
			outStream.writeBytes("Content-Disposition: form-data; name=\"uid\"" + lineEnd+lineEnd);
			outStream.writeBytes(uid);
			outStream.writeBytes(lineEnd);

			//Password
			outStream.writeBytes(twoHyphens + boundary + lineEnd);
			outStream.writeBytes("Content-Disposition: form-data; charset=UTF-8; name=\"pwd\"" + lineEnd+lineEnd);
			outStream.write(password.getBytes("UTF-8"));
			if(pvtKey != null && !pvtKey.equalsIgnoreCase("")){
				outStream.writeBytes(lineEnd);
				outStream.writeBytes(twoHyphens + boundary + lineEnd);
				outStream.writeBytes("Content-Disposition: form-data; charset=UTF-8; name=\"pvtkey\"" + lineEnd+lineEnd);
				outStream.write(pvtKey.getBytes("UTF-8"));
			}

			//Path
			outStream.writeBytes(lineEnd);
			outStream.writeBytes(twoHyphens + boundary + lineEnd);
			outStream.writeBytes("Content-Disposition: form-data; charset=UTF-8; name=\"p\"" + lineEnd+lineEnd);
			outStream.write(path.getBytes("UTF-8"));
			outStream.writeBytes(lineEnd);

			//is_contacts
			outStream.writeBytes(twoHyphens + boundary + lineEnd);
			outStream.writeBytes("Content-Disposition: form-data; charset=UTF-8; name=\"iscontacts\"" + lineEnd+lineEnd);
			outStream.write( "yes".getBytes("UTF-8"));
			outStream.writeBytes(lineEnd);

			//Camera_Upload
			outStream.writeBytes(twoHyphens + boundary + lineEnd);
			outStream.writeBytes("Content-Disposition: form-data; charset=UTF-8; name=\"Camera_upload\"" + lineEnd+lineEnd);
			outStream.write("yes".getBytes("UTF-8"));
			outStream.writeBytes(lineEnd);

			//Photo_MD5
			outStream.writeBytes(twoHyphens + boundary + lineEnd);
			outStream.writeBytes("Content-Disposition: form-data; charset=UTF-8; name=\"Photo_MD5\"" + lineEnd+lineEnd);
			outStream.write(checksum.getBytes("UTF-8"));
			outStream.writeBytes(lineEnd);

			//Definition
			outStream.writeBytes(twoHyphens + boundary + lineEnd);
			String strTemp = "Content-Disposition: form-data; charset=UTF-8; name=\"definition\"; filename="
					+ strOrgZipName + lineEnd;
			outStream.write(strTemp.getBytes("UTF-8"));
			strTemp = "Content-Type: application/octet-stream" + lineEnd
					+ lineEnd;

			outStream.write(strTemp.getBytes("UTF-8"));

			sourceFileUri = new File(fileName);
			inputStream = new FileInputStream(sourceFileUri);
			buffer = new byte[8192];
			bytesRead = -1;
			long uploadedBytes = 0;
			// The total is taken from the file length before streaming, and each chunk reports the
			// running byte count against it.
			this.totalBytes = sourceFileUri.length();
			while ((bytesRead = inputStream.read(buffer)) >= 0) {
				// Cancellation returns "" mid-stream without reading any reply. The finally block
				// still closes the file and disconnects.
				if(this.isCancelled())
					return "";
				outStream.write(buffer, 0, bytesRead);
				uploadedBytes +=bytesRead;
				this.onUploadProgress(uploadedBytes);
			}

			outStream.writeBytes(lineEnd);
			outStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
			outStream.flush();
			outStream.close();
			outStream = null;

			// The reply is read only after the body has been finished and the output stream
			// closed.
			InputStream is = conn.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			String line = null;
			StringBuffer buff = new StringBuffer();
			while((line = reader.readLine()) != null) {
				buff.append(line);
			}
			sb.append(buff.toString());
			is.close();    
		}catch (Exception e) {
			e.printStackTrace();
		}
		finally{
			if(inputStream != null){
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(conn != null){
				try {
					conn.disconnect();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		XmlResponseHandler responseHandler=new XmlResponseHandler(8, context);
		responseHandler.parseString(sb.toString());
		result = responseHandler.getResult();
		String strErrorMsg = responseHandler.getErrorMessage();

		// An empty result, including one after an exception left sb empty, becomes "fail", which
		// showResultNotification treats like "FAIL".
		if(result.trim().equals(""))
			result="fail";
		else if(result.trim().equalsIgnoreCase("ERROR")){

			result = strErrorMsg;
		} 


		return result;
	}

	/**
	 * Rebuilds the zip path and name, reads the credentials, and uploads. With the same proxy test
	 * as checkRemoteFile, a set proxy address yields "fail" without any request, and a cancelled
	 * run yields "Upload Cancelled".
	 */
	private String uploadCalendarFile(){
		String result = "";


		String strHashCode = Utility.getPhoneState(this.context);

		if(this.storageRoot == null)
			this.storageRoot = Environment.getExternalStorageDirectory();
		if(this.calendarDir == null){
			this.calendarDir = new File(this.storageRoot.getAbsolutePath() + 
					File.separator+"Android/data" + 
					File.separator+ this.context.getApplicationContext().getPackageName() +
					File.separator+"calendar"+ File.separator );
		}
		String path = String.valueOf(this.calendarDir) + File.separator+ strHashCode + ".zip";
		// Keeps only the part after the last separator, such as "<code>.zip", which is sent as the
		// multipart filename.
		String fileName = path.substring(path.lastIndexOf(File.separator)+1);
		if(this.remotePath == null)
			this.remotePath = "/" + Utility.getDeviceLabel(this.context) + "/Calendar/";

		if(prefs == null)
			prefs=AppPreferences.getPreferences();

		String username= prefs.getString("username", "");
		String servername = prefs.getString("servername", "");
		String password = prefs.getString("password", "");
		// When present, the stored value is decrypted before being sent as the pvtkey part. An
		// empty value leaves that part out.
		String pvtKey = prefs.getString("encpassword", "");
		if( pvtKey != null && !pvtKey.equalsIgnoreCase("")){
			pvtKey = Utility.decryptPassword(context, pvtKey);
		}


		String uploadServerUri =  "https://"+servername+"/evs/uploadFile";
		try {
			// UTF-8 is a charset every Java platform must support, so the fallback to an empty
			// name does not run in practice.
			fileName = URLEncoder.encode(fileName, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			fileName = "";
		}

		String lastCheckSum = UtilityBackupAll.getHashkeyCalendar();
		if(!this.isCancelled()){
			String prevUsername = UtilityWorkManager.getProxyAddress(this.context);
			if(prevUsername == null || prevUsername.equalsIgnoreCase("null") || prevUsername.isEmpty()){
				result = this.uploadMultipart(uploadServerUri, this.remotePath, fileName, username, password, pvtKey, lastCheckSum, path);
			} else
				result = "fail";
		} else 
			result = "Upload Cancelled";

		return result;
	} 

	/**
	 * Entry point. Without calendar permission it only clears this backup's state and returns.
	 * Otherwise it builds the archive, skips or performs the upload, and hands the final string to
	 * onBackupResult.
	 */
	public void startBackup(Context context){
		SharedPreferences.Editor editor = AppPreferences.getPreferences().edit();
		String strResult="";
		if (PermissionHelper.hasCalendarPermission(context)) {
			strResult = this.backupCalendar(context);
		}
		else{
			strResult = this.context.getApplicationContext().getResources().getString(R.string.permission_denied);
		}
		// Only "SUCCESS" goes on to the server. Other results, such as "FAIL", "No Calendar Events
		// found", "Upload Cancelled" or "", go straight to onBackupResult.
		if(strResult.equalsIgnoreCase("SUCCESS")){
			boolean isFileExists = checkRemoteFile();
			// Checked again because checkRemoteFile can block for up to its 60-second timeouts.
			if(!this.isCancelled()){
				if(isFileExists)
					strResult = "FILE ALREADY EXISTS";
				else
					strResult = this.uploadCalendarFile();
			} else
				strResult = "Upload Cancelled";

		}else if(strResult.equalsIgnoreCase(this.context.getResources().getString(R.string.permission_denied))){
			// Permission denial sets the calendar status flag, removes "Calendar" from the
			// preference set, clears the progress entry by its id, and resets the progress flag
			// with an asynchronous apply. onBackupResult is never called, so no result
			// notification or next backup follows here.
			UtilityBackupAll.setCalendarStatus(true);


			UtilityBackupAll.removefromPrefSet(this.context.getApplicationContext(),
					"Calendar");         		      	
			UtilityBackupAll.clearNotification(this.context.getApplicationContext(), 23456789, "Calendar", 1);				
			editor.putBoolean("backupProgressCalendar", false);
			editor.apply();
			return;
		}

		Log.i("CalendarService","----------> strResult: "+ strResult +" in Thread: "+Thread.currentThread().getName());
		if(strResult != null)
			this.onBackupResult(strResult);
	}
}
