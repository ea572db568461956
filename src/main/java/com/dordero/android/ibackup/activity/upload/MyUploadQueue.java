/*
 * Shows an upload queue screen as a sectioned list fed by two cursor loaders over the uploadinfo
 * table: one for rows still uploading and one for finished rows of the current backup type. Two
 * broadcast receivers are registered in onResume and removed in onPause. They update the progress
 * bar of a visible row and force both loaders to reload, and onLoadFinished then adds or removes
 * the "Uploading" and "Finished" sections. When the stored quota is full, onCreate starts
 * AccountQuotaTask, which posts the stored credentials to the quota endpoint, saves the returned
 * figures in preferences and hands the outcome to onQuotaResult on the main thread. Menu actions
 * and setUploadTarget remove queued uploads and then reload the uploading loader.
 */
package com.dordero.android.ibackup.activity.upload;

import com.dordero.android.ibackup.activity.util.UtilityBackupAll;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;

import app.backup.AppPreferences;
import app.backup.BackupManager;
import app.backup.AccountLoginHelper;
import app.backup.TokenFetchTask;
import app.backup.Utility;
import app.backup.XmlResponseHandler;
import app.backup.notification.BackupNotificationManager;
import app.backup.notification.CompletedCursorAdapter;
import app.backup.notification.UploadCursorAdapter;
import app.backup.notification.UploadListAdapter;
import com.dordero.android.ibackup.activity.cursorloader.UploadSQLiteCursorLoader;
import com.dordero.android.ibackup.activity.database.DbUploadInfo;

import com.dordero.android.ibackup.activity.BaseActivity;
import com.dordero.android.ibackup.activity.DialogFragmentHandler;
import com.dordero.android.ibackup.activity.R;
import com.dordero.android.ibackup.activity.workmanager.FileUploadWorkManager;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.client.ClientProtocolException;

import androidx.loader.content.Loader;

/**
 * Acts as its own loader callbacks for loader ids 0 and 1, and as the token task's listener
 * through onResult.
 */
public class MyUploadQueue extends BaseActivity
        implements LoaderManager.LoaderCallbacks<Cursor>, TokenFetchTask.ResultListener {

	ListView listView;
    UploadListAdapter adapter;

	/**
	 * Both section adapters start with null cursors and are replaced in onLoadFinished whenever
	 * their section has been removed and must be added again.
	 */
	private UploadCursorAdapter uploadingSection = null;
    private CompletedCursorAdapter finishedSection = null;
    /**
     * Assigned only in onCreateLoader, so both loaders stay null until initLoader has run in
     * onCreate; the receivers and remove methods depend on that.
     */
    private UploadSQLiteCursorLoader uploadingLoader = null;
    private UploadSQLiteCursorLoader finishedLoader = null;
	private boolean busy = false;
	String drivePath = null;
	private String backupType = null;
	String driveName = null;
	private String totalQuota = "";
	String totalQuotaText = "";
	String usedQuotaText = "";
	private String usedQuota = "";
	private String rawQuery = "SELECT * FROM uploadinfo WHERE uploadstatus=0";
	/**
	 * Rows with uploadstatus 0 or 2 both belong to the uploading section; status 1 rows go to the
	 * finished loader.
	 */
	private String uploadingSelection = "uploadstatus=0 OR uploadstatus=2";
	/**
	 * Photos come first, then higher status first, so status 2 rows precede status 0 rows, with
	 * ties broken by insertion id.
	 */
	private String sortOrder = "isphoto DESC, uploadstatus DESC,_id";
	private AccountQuotaTask quotaTask;
	String serverUrl = "https://app.vault.example";
	private ProgressDialog progressDialog = null;
    /**
     * Listens for the Updatelist action and reloads both sections; any exception, such as a loader
     * not yet created, is printed and ignored.
     */
    private BroadcastReceiver loaderRefreshReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			try{
                uploadingLoader.forceLoad();
                finishedLoader.forceLoad();
				
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	};
	public Intent launchIntent = null;
	/**
	 * Each broadcast carries the file path, a progress value (0 when absent) and an optional
	 * result text; the UI work is posted with runOnUiThread because it touches list rows.
	 */
	private BroadcastReceiver uploadProgressReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String path = intent.getStringExtra("path");
			final Integer progress = intent.getIntExtra("progress", 0);
			final String errMsg = intent.getStringExtra("uploadresult");
			String uploadPathExtra = intent.getStringExtra("uploadpath");
			
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					try{
						// Only the rows currently on screen are children of the ListView, so a
						// path whose row is scrolled away gets no visual update, although a final
						// result still triggers the reloads below.
						int listViewCount = listView.getChildCount();
						View view = null;
						
				    	for (int pos = 0; pos <= listViewCount; pos++) {
				    		try{
				    			view = listView.getChildAt(pos);
								
				    			
					    		// A row matches when its content description equals the broadcast
					    		// path; any row that fails the comparison or throws leaves view
					    		// null, so view is non-null only after a match.
					    		if(view.getContentDescription().equals(path))
					    		{
					    		break;	
					    		}
					    		else
					    		{
					    			view = null;
					    		}
								
								
							}catch(Exception e){
								
							}
							
				        }
						ProgressBar progressbar = null;
						if(view!=null){
                            progressbar = (ProgressBar) view.findViewById(R.id.id_upload_progress);
						}
						TextView centreText = null;
						if(view!=null){
                            centreText = (TextView) view.findViewById(R.id.id_upload_wait);
						}
						if(progressbar!=null){
							progressbar.setVisibility(View.VISIBLE);
						}
						
						if(centreText!=null){
							centreText.setVisibility(View.GONE);
						}
						
						// Values other than 100 and -1 are in-flight progress, for example 42 sets
						// the bar to 42; 100 or -1 means the upload ended, and the result text
						// decides which branch runs.
						if(progress!= 100 && progress != -1){//More progress update
							if(progressbar!=null){
								progressbar.setProgress(progress);
							}
							
						}else if(errMsg!=null && errMsg.equalsIgnoreCase("SUCCESS")){//Upload success updated to full progress
							if(progressbar!=null){
								progressbar.setProgress(100);
							}
							uploadingLoader.forceLoad();
				    		finishedLoader.forceLoad();
							
						}else if(errMsg!=null && errMsg.equalsIgnoreCase("Your account has exceeded the quota. Upgrade to continue.")){//Quota exceeded
                            uploadingLoader.forceLoad();
                            finishedLoader.forceLoad();
							showErrorDialog(1);
						}else{
							//failed for unknown reason. Update progress bar to full progress
							if(progressbar!=null){
								progressbar.setProgress(100);
							}
						}
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			});
			
		}
	};
	public String uploadPath = "";
	public int uploadTargetType = 0;
	
	/**
	 * Created during activity construction on the main thread, so messages from the background
	 * removal threads are handled there and can safely dismiss the progress dialog.
	 */
	public Handler refreshHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
			dismissDialog();
		}
	};

	/**
	 * passcodeLocked is set in onDestroy and onNewIntent; activityStarted is set by the
	 * startActivity overrides and reported by isStartActivityCalled.
	 */
	boolean passcodeLocked = false;
	boolean activityStarted = false;

    /**
     * Depends on usedQuota and totalQuota having been loaded from preferences by onQuotaResult
     * first. If the reset fails, dialog type 1 is shown; otherwise the stored isquotafull flag is
     * cleared to "false".
     */
    private void updateQuotaFullState() {
		boolean updateSuccess = Utility.resetQuotaState(this.getApplicationContext(), usedQuota, totalQuota);
		if (!updateSuccess)
			showErrorDialog(1);
		else {
            //Reset flag
            SharedPreferences settings = AppPreferences.getPreferences();
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("isquotafull", "false");
            editor.commit();
        }
	}

	@Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle, getClass().getName());
		setContentView(R.layout.uploadqueue);
        getSupportActionBar().setIcon(R.drawable.ibackup_logo_ticker);
        getSupportActionBar().setTitle(R.string.app_name);
		// The adapters start empty; the loaders started below supply their cursors through
		// onLoadFinished.
		uploadingSection = new UploadCursorAdapter(this,null);
		finishedSection = new CompletedCursorAdapter(this,null);
		listView =(ListView)findViewById(R.id.upload_listview);

		Bundle extras = getIntent().getExtras();
		if(extras!=null){
			drivePath = extras.getString("drivepath");
			driveName = extras.getString("drivename");
		}
        // backupType is later used as the selection argument of the finished loader and is parsed
        // as an int in onOptionsItemSelected.
        if (extras != null) {
			backupType = extras.getString("backuptype");
		}

		adapter = new UploadListAdapter(this);
		adapter.addSection("Uploading", uploadingSection);
		adapter.addSection("Finished", finishedSection);
		listView.setAdapter(adapter);
		// Ids 0 and 1 are the keys that onCreateLoader, onLoadFinished and onLoaderReset switch
		// on.
		getSupportLoaderManager().initLoader(0, null, this);
		getSupportLoaderManager().initLoader(1, null, this);
		// The quota check runs only while the stored quota flag says full. On API 14 and above the
		// thread pool executor is used, so the task does not wait behind other AsyncTasks on the
		// serial executor.
		if(Utility.isQuotaFull(this)){
			quotaTask = new AccountQuotaTask(this);
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ){
				quotaTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
	        }
			else
				quotaTask.execute(new Void[0]);
		}

	}

	/**
	 * Holds a reference to the activity so it can report back after the fetch. Setting that
	 * reference to null through setActivity, as the back key handler does, stops the callback.
	 */
	private class AccountQuotaTask extends AsyncTask<Void, Void, Void> {

		private String result ="";
		private MyUploadQueue activity;
		
		public AccountQuotaTask(MyUploadQueue activity) {
	        this.activity = activity;
	    }


		@Override
		protected void onPreExecute() {
			super.onPreExecute();


		}

		@Override
	    protected Void doInBackground(Void... params) {
			// fetchAccountQuota belongs to the enclosing activity and runs here on the worker
			// thread; result is written here and read by onQuotaResult only after onPostExecute.
			result = fetchAccountQuota();
			return null;
    	}

		public String getResult(){
    		return result;
    	}
    	
        @Override
    	protected void onPostExecute(Void param) {
			super.onPostExecute(param);
			if(activity!=null){
				activity.onQuotaResult();
			}
		}

	    public void setActivity(MyUploadQueue activity) {
	        this.activity = activity;
	    }

	}
	
	/**
	 * Sends uid and pwd as a URL-encoded form body, adding pvtkey only when the key is non-empty,
	 * over a POST with a custom socket factory and gzip accepted. Returns the response stream,
	 * unzipped when the server reports gzip encoding; the caller must close it.
	 */
	private InputStream openQuotaConnection(String serverUrl, String loginId,
											String password, String prvtKey) throws IOException {
		URL url;
		HttpsURLConnection urlConnection = null;
		InputStream in = null;
		try {
			String param = "uid=" + URLEncoder.encode(loginId, "UTF-8") + "&pwd=" + URLEncoder.encode(password, "UTF-8");
			if(!prvtKey.equals("")){
				param += "&pvtkey=" + URLEncoder.encode(prvtKey, "UTF-8");
			}
			url = new URL(serverUrl.toString());
			urlConnection = (HttpsURLConnection) url.openConnection();
            SSLSocketFactory sslSF = null;
            try {
                sslSF = Utility.createPingSocketFactory(this.myCon.getApplicationContext());
            }catch(CertificateException | NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
                // A failure to build the socket factory becomes an IOException whose message is
                // the client_certificate_exception string, which fetchAccountQuota compares
                // against to choose its error text.
                throw new IOException(this.myCon.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            }

            urlConnection.setSSLSocketFactory(sslSF);

			urlConnection.setRequestMethod("POST");

			urlConnection.setRequestProperty("Accept-Encoding", "gzip");
			urlConnection.setRequestProperty("User-Agent", "Vault-Android(" + Utility.getVersionName(this.myCon.getApplicationContext()) + ")");
			urlConnection.setUseCaches(false);
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);

			// Send request
			DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
			wr.writeBytes(param);
			wr.flush();
			wr.close();

			in = urlConnection.getInputStream();
			String encoding = urlConnection.getContentEncoding();
			if(encoding!=null && encoding.equalsIgnoreCase("gzip"))
			{
				in = new GZIPInputStream(in);
			}

			return in;
		} catch (ClientProtocolException e) {
			throw new ClientProtocolException(e.getMessage());
		} catch (IOException e) {
			throw e;
		}
	}
	
	/**
	 * Returns "SUCCESS" or a human-readable error text that onQuotaResult matches on. As a side
	 * effect, a successful parse stores totalquota, usedquota and filecount in preferences. The
	 * stored private key is decrypted only when it is non-empty.
	 */
	private String fetchAccountQuota() {
			String result = "SUCCESS";
			SharedPreferences settings = AppPreferences.getPreferences();
			String loginId = settings.getString("username", "");
			String password = settings.getString("password", "");
			String serverName = settings.getString("servername", "");
            String privatekey = settings.getString("encpassword", "");
            if (privatekey != null && !privatekey.equalsIgnoreCase("")) {
                privatekey = Utility.decryptPassword(getApplicationContext(), privatekey);
            }
            String quotaUrl = "https://"+serverName+"/sc/evs/getAccountQuota";

			InputStream serverResponse= null;
			ByteArrayOutputStream out = null;
			try {
				serverResponse = openQuotaConnection(quotaUrl, loginId, password, privatekey);

				out = new ByteArrayOutputStream();
				byte[] bytes = new byte[8192];
				int n;
				// Reads until read returns -1, so the entire body is held in memory before
				// parsing.
				while ((n = serverResponse.read(bytes)) >= 0) {
					out.write(bytes, 0, n);
				}
				bytes = out.toByteArray();

				String response = new String(bytes, "UTF-8");

				// A body that is blank after trimming is reported as "Server not responding"
				// without being parsed.
				if(response.trim().equals("")){
					result = "Server not responding";
				}else{
					XmlResponseHandler handler = new XmlResponseHandler(8, getApplicationContext());
					handler.parseString(response);
					
					
					if(handler.getResult().equalsIgnoreCase("SUCCESS")){
						
						ArrayList<Hashtable<String, String>> quotaList = handler.getItems();
						// Only the first parsed item is used, and the figures are saved only when
						// totalquota is present.
						if(quotaList!=null && quotaList.size()>0){
							Hashtable<String, String> quotaHash = quotaList.get(0);
							String totalquota = quotaHash.get("totalquota");
							String usedquota = quotaHash.get("usedquota");
							String filecount = quotaHash.get("filecount");
							
							if(totalquota!= null){
								SharedPreferences.Editor editor = settings.edit();
								editor.putString("totalquota", totalquota);
								editor.putString("usedquota", usedquota);
								editor.putString("filecount", filecount);
								editor.commit();
							}
						}
					}else{
						result = handler.getErrorMessage();
					}
				}

			} catch (ClientProtocolException e) {
				result = "Protocol not working(401 Unauthorised.) ";
			} catch (IOException e) {
				String certMessage = getApplicationContext().getResources().getString(R.string.client_certificate_exception);
				result = certMessage.equals(e.getMessage()) ? certMessage : "No Internet Connection";
			} catch (Exception e) {
				result = "Operation failed.Try again.";
			} finally {
				try {
					if(serverResponse!=null)
						serverResponse.close();
					if(out !=null)
						out.close();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
			
			return result;

	}

	/**
	 * Parses a byte count and picks GB, MB or KB using strictly-greater thresholds, rounding half
	 * up to two decimals. Text that does not parse counts as 0 and gives "0.0 KB". For example,
	 * "1610612736" gives 1.5 GB, and exactly 1048576 gives "1024.0 KB".
	 */
	private String formatBytes(String sizeInBytes){
		double dsize=0.0 ;
		try{
			dsize= Double.valueOf(sizeInBytes);
		}catch(Exception e){

		}
		if (dsize > 1024 *1024 *1024) {

			BigDecimal divSize = new BigDecimal(dsize / (1024 *1024 *1024)).setScale(2, BigDecimal.ROUND_HALF_UP);
			return divSize.doubleValue() + " GB";
		} else if (dsize > 1024 *1024) {

			BigDecimal divSize = new BigDecimal(dsize / (1024 *1024)).setScale(2, BigDecimal.ROUND_HALF_UP);
			return divSize.doubleValue() + " MB";
		} else {
			BigDecimal divSize = new BigDecimal(dsize / (1024)).setScale(2, BigDecimal.ROUND_HALF_UP);
			return divSize.doubleValue() + " KB";
		}

	}

	/**
	 * Called when the server reports an invalid server address; re-resolves the account's server
	 * on a new thread using the stored username and password.
	 */
	private void syncServerAccount(){
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				SharedPreferences settings = AppPreferences.getPreferences();
				String userName = settings.getString("username", "");
				String password = settings.getString("password", "");

                AccountLoginHelper.fetchServerAddress(userName, password, getApplicationContext());

			}
		};
		new Thread(runnable).start();

	}

	/**
	 * Expects "STATUS:payload" and uses the text between the first and second colons. For example,
	 * "SUCCESS:abc" opens the auto backup page with token abc, while "ERR:msg" shows msg as a
	 * toast; a result with no colon is ignored.
	 */
	@Override
	public void onResult(String result) {
		
		dismissUpgradePrompt();
		if(result.indexOf(":")!=-1){
			String[] results = result.split(":");
			String errMsg = results[1];
			
			if(results[0].equalsIgnoreCase("SUCCESS")){
				openAutoBackupPage(errMsg);
				
			}else{
				Utility.showShortToast(this.getApplicationContext(), errMsg);
			}
		}
		
	}
	/**
	 * Id 0 builds the uploading loader from uploadingSelection. Id 1 selects status 1 rows whose
	 * uploadfilemime equals the backup type, non-photos first and newest id first. Any other id
	 * returns null.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {

		DbUploadInfo dao = new DbUploadInfo(getApplicationContext());
		switch (id) {
		
		
		case 0:

			uploadingLoader = new UploadSQLiteCursorLoader(getApplicationContext(),
					dao, "", null, uploadingSelection , null,sortOrder);
			return uploadingLoader;
		case 1:

            // String.valueOf on a null backupType yields the text "null" as the argument.
            finishedLoader = new UploadSQLiteCursorLoader(getApplicationContext(),
					dao, "", null, "uploadstatus =1 AND uploadfilemime = ?" , new String[]{ String.valueOf(backupType) },"isphoto,_id DESC");
			return finishedLoader;
			
		}
		return null;
		
	}

	public String getUploadTitle(){


		// Without a filter path there is no progress to show (the worker's table takes no null key).
		String progress = getUploadFilter() == null ? null : FileUploadWorkManager.getUploadProgress(getUploadFilter());


		return progress;
	}
	public String getUploadMessage(){

		String message= FileUploadWorkManager.getUploadStatus(getUploadFilter());

		return message;
	}
	public String getUploadFilter(){

		return null;
	}
	/**
	 * Opens the auto backup web page in a viewer with the token appended as given. The call goes
	 * through this class's startActivity override, so activityStarted becomes true.
	 */
	public void openAutoBackupPage(String message){
		StringBuffer sb = new StringBuffer();
		sb.append("https://www5.vault.example/newvault/desktop/Auto");
		sb.append("?");
		
		
		
		sb.append("token=");
		sb.append(message);
		String url = sb.toString();
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		startActivity(i);
		
	}

	/**
	 * sections is keyed by section title. A non-empty cursor restores its section if it was
	 * removed and swaps in the new cursor, and an empty cursor removes the section. Resetting the
	 * adapter on the list makes it rebuild with the changed set of sections.
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

		switch (loader.getId()) {

		case 0:
			
			if(data.getCount() >0)
			{
				if(!adapter.sections.containsKey("Uploading")){
					uploadingSection = new UploadCursorAdapter(this,data);
					adapter.addSection("Uploading", uploadingSection);
					listView.setAdapter(adapter);
				}
				// Sends the update-list broadcast and refreshes the completed-uploads notification
				// before the new cursor is swapped in.
				notifyUploadListChanged();
				uploadingSection.changeCursor(data);
			}
			else{
				if(adapter.sections.containsKey("Uploading")){
					adapter.removeSection("Uploading",uploadingSection);
					listView.setAdapter(adapter);
				}
			}
			// Checked only when loader 0 delivers: once neither section remains, the screen closes
			// itself.
			if(adapter.getCount()<=0){
				
				this.finish();
			}
			break;
			
			case 1:
				
				if(data.getCount() >0)
				{
					if(!adapter.sections.containsKey("Finished")){
						finishedSection = new CompletedCursorAdapter(this,data);
						adapter.addSection("Finished", finishedSection);
						listView.setAdapter(adapter);
					}
					notifyUploadListChanged();
					finishedSection.changeCursor(data);
				}
				else
				{
					if(adapter.sections.containsKey("Finished")){
						adapter.removeSection("Finished", finishedSection);
						listView.setAdapter(adapter);
					}
				}
				
				
				break;
		}
		
		adapter.notifyDataSetChanged();

	}

	/**
	 * Runs on the main thread from onPostExecute. The branches are tried in order: success loads
	 * and formats the stored quota and resets the full state; credential or canceled-account
	 * errors clear all data and restart; an invalid server address triggers a resync; other known
	 * texts show a matching message. Anything else, such as "No Internet Connection", is shown as
	 * a toast as is.
	 */
	public void onQuotaResult(){
		String result = quotaTask.getResult();
		Toast toast = null;
		if(result!=null && result.equalsIgnoreCase("SUCCESS")){

			SharedPreferences settings = AppPreferences.getPreferences();
			
			// If a key is absent, the current field value is kept as the default.
			totalQuota = settings.getString("totalquota", totalQuota);
			usedQuota = settings.getString("usedquota", usedQuota);
			totalQuotaText = formatBytes(totalQuota);
			usedQuotaText = formatBytes(usedQuota);
			
			
			updateQuotaFullState();

		}else if((result != null && result.toLowerCase().indexOf("invalid username or password") != -1)
				|| result.equalsIgnoreCase("INVALID PASSWORD")
				|| result.equalsIgnoreCase("INVALID USER")
				|| result.equalsIgnoreCase("you are trying to access a canceled account.")){
			
			Utility.clearAllAndRestart(this
					.getApplicationContext());
			toast = Toast.makeText(this.getApplicationContext(),
					"Enter a valid username/email or password to access your account", Toast.LENGTH_SHORT);
            toast.show();
		}else if(result.indexOf("INVALID SERVER ADDRESS")!=-1){
			syncServerAccount();
			return;
		}else if(result.equalsIgnoreCase("AUTHENTICATION FAILED")){
			Utility.clearAllAndRestart(this
					.getApplicationContext());
			Utility.showShortToast(this.getApplicationContext(),
                    this.getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
			return;
		}else if(result.equalsIgnoreCase("ACCOUNT NOT YET CONFIGURED")){
            Utility.clearAllAndRestart(this.getApplicationContext());
            Utility.showShortToast(this.getApplicationContext(),
                    this.getResources().getString(R.string.account_not_yet_configured));
			return;
        }else if(result.indexOf("Your account is temporarily unavailable")!=-1){
            Utility.showShortToast(this.getApplicationContext(),
                    this.getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
            return;
        }else{
			toast = Toast.makeText(this.getApplicationContext(), result, Toast.LENGTH_SHORT);
            toast.show();
		}
		
		
	}
	/**
	 * Drops the cursor from the matching section so the adapter no longer reads a cursor the
	 * loader is releasing.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

		switch (loader.getId()) {
		
		case 0:
			uploadingSection.changeCursor(null);
			break;
			
		case 1:
			finishedSection.changeCursor(null);
			break;

		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);

	}

	/**
	 * On back, the quota task is cancelled with interruption and detached so onQuotaResult is not
	 * called, and the activity finishes; the superclass's handled flag is returned unchanged.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		boolean handled = super.onKeyDown(keyCode, event);
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (quotaTask != null) {
				quotaTask.cancel(true);
				quotaTask.setActivity(null);
			}
			
			this.finish();
		}
		return handled;
	}
	/**
	 * Both start overrides mark that this screen launched another activity and clear
	 * passcodeLocked, so onDestroy will not set the lock.
	 */
	@Override
	public void startActivity(Intent intent) {
		passcodeLocked = false;
		activityStarted = true;
		super.startActivity(intent);
	}

	@Override
	public void startActivityForResult(Intent intent, int reqCode) {
		passcodeLocked = false;
		activityStarted = true;
		super.startActivityForResult(intent, reqCode);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.uploadqueuemenu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * passcodeLocked is set only when no activity was started from this screen.
	 */
	@Override
	protected void onDestroy() {
		
		super.onDestroy(); 
		if(!activityStarted)
			{
			passcodeLocked = true;
				
			}
	}

	/**
	 * The lock flag is taken from the stored showPasscode preference: "y", ignoring case, locks;
	 * any other value unlocks.
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{
		android.content.SharedPreferences prefs = AppPreferences.getPreferences();
	    String showPin = prefs.getString("showPasscode", "");
	    passcodeLocked =false;
	    if(showPin.equalsIgnoreCase("y")) passcodeLocked =true;
	}

	/**
	 * Unregisters both receivers registered in onResume, so row updates and reloads stop while
	 * paused.
	 */
	@Override
	protected void onPause() {
		
		super.onPause();
		Utility.unregisterReceiverCompat(getApplicationContext(), uploadProgressReceiver);
		Utility.unregisterReceiverCompat(getApplicationContext(), loaderRefreshReceiver);
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Only tablets force a reload on resume, and only after both loaders exist.
		if (Utility.isTabletDevice(getApplicationContext())) {
			if (uploadingLoader != null && finishedLoader != null) {
				uploadingLoader.forceLoad();
				finishedLoader.forceLoad();
			}
		}
        // Both receivers use the application context and are removed in onPause. The action
        // strings must match what senders use, including the one in notifyUploadListChanged.
        Utility.registerReceiverCompat(getApplicationContext(), uploadProgressReceiver, new IntentFilter("com.dordero.android.ibackup.upload.MyUploadQueue"));
        Utility.registerReceiverCompat(getApplicationContext(), loaderRefreshReceiver, new IntentFilter("com.dordero.android.ibackup.upload.MyUploadQueue.Updatelist"));
	}
	
	@Override
	protected void onStart() {
		
		super.onStart();
	}

	@Override
	protected void onStop() {
		
		super.onStop();

	}

	/**
	 * Looks up the fragment tagged "dialog", the tag showErrorDialog uses, and dismisses it; any
	 * exception during the lookup or dismissal is swallowed.
	 */
	public void dismissDialog(){
		try {
			androidx.fragment.app.DialogFragment dlg = (androidx.fragment.app.DialogFragment)getSupportFragmentManager().findFragmentByTag("dialog");
			if (dlg != null){
				dlg.dismiss();

			}



		} catch (Exception e) {
		}
	}

	/**
	 * Shows dialog type 7, then on a new thread clears upload records, deletes device entry "0",
	 * sends an adapter update and cancels all worker uploads, and finally asks refreshHandler to
	 * dismiss the dialog on the main thread.
	 */
	public void removeAllUploads(final String backupType){
		showErrorDialog(7);
		Runnable removeAllUploadRunnable = new Runnable() {

			@Override
			public void run() {
				Utility.clearUploadRecords(MyUploadQueue.this.getApplicationContext());
                Utility.deleteDeviceEntry(MyUploadQueue.this.getApplicationContext(), "0");
                Utility.sendAdapterUpdate(MyUploadQueue.this.getApplicationContext());
                FileUploadWorkManager.cancelAllUploads(MyUploadQueue.this.getApplicationContext(), "");
                refreshHandler.sendEmptyMessage(0);
			}
		};
		new Thread(removeAllUploadRunnable).start();
        uploadingLoader.forceLoad();
	}
	/**
	 * With a null or empty list, nothing is removed and no dialog appears, but the uploading
	 * loader still reloads. Otherwise each path is unselected with "0" and with "2", the same two
	 * values the uploading selection covers, and removed from the worker queue on a new thread
	 * before the dialog is dismissed through refreshHandler.
	 */
	public void removeUploads(final String sourceType, final ArrayList<String> uploadList){
		if(uploadList!=null && uploadList.size()>0){
			showErrorDialog(7);
			Runnable removeUploadRunnable = new Runnable() {

				@Override
				public void run() {
                    for (String path : uploadList) {
                        Utility.unselectFile(getApplicationContext(), path, sourceType, "0");
                        Utility.unselectFile(getApplicationContext(), path, sourceType, "2");
                        FileUploadWorkManager.removeUpload(getApplicationContext(), path);
                    }
                    Utility.sendAdapterUpdate(getApplicationContext());
					refreshHandler.sendEmptyMessage(0);
				}
			};
			new Thread(removeUploadRunnable).start();
		}
        uploadingLoader.forceLoad();
		
	}
	
	
	/**
	 * Acts only on the remove item and only when a backup type was passed; a non-numeric type
	 * makes Integer.valueOf throw. Types 0, 1 and 3 remove the list fetched for that type, type 4
	 * removes everything, and any other value, such as 2, does nothing.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		 if (backupType!= null && item.getItemId() == R.id.menu_removephoto) {
			 
			 ArrayList<String> photoList = null;
			 int intType = Integer.valueOf(backupType);
			 switch (intType) {
			 
				case 0:
					UtilityBackupAll.setPhotoStatus(true);
					photoList = Utility.getPendingList(this.getApplicationContext());
					removeUploads(backupType,photoList);
					break;
				case 1:

					UtilityBackupAll.setVideoStatus(true);
					photoList = Utility.getAllRecords(this.getApplicationContext());
					removeUploads(backupType,photoList);
					break;
					
				
					
				case 3:
					UtilityBackupAll.setOtherfileStatus(true);
					photoList = Utility.getListOfRecords(this.getApplicationContext());
					removeUploads(backupType,photoList);
					break;

                case 4:
                    UtilityBackupAll.setMusicStatus(true);
                    removeAllUploads(backupType);
                    break;
			}
		 }
		 return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Stores the path and type in the public fields, which the posted runnable reads. The runnable
	 * deletes that upload record, refreshes the completed notification when the count is non-zero,
	 * drops the upload from the worker queue and reloads the uploading section.
	 */
	public void setUploadTarget(String path, int targetType){
		
		uploadPath = path;
		uploadTargetType = targetType;
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Utility.deleteUpload(MyUploadQueue.this
						.getApplicationContext(), uploadPath,uploadTargetType);
				int newCount = Utility.getRecordCountByPath(MyUploadQueue.this
						.getApplicationContext(), "0");

                BackupNotificationManager bnManager = BackupNotificationManager.getInstance();

                if(newCount !=0){
                    bnManager.showCompletedUploads(MyUploadQueue.this
                            .getApplicationContext(), newCount,0);
                }
                FileUploadWorkManager.removeUpload(MyUploadQueue.this
                        .getApplicationContext(), uploadPath);
                uploadingLoader.forceLoad();
			}
		});
		
	}

	/**
	 * Removes the fragment tagged "upgrade" if present; onResult calls this before acting on the
	 * token result.
	 */
	void dismissUpgradePrompt() {
        Fragment prev = getSupportFragmentManager().findFragmentByTag("upgrade");
        if (prev != null) {
            getSupportFragmentManager().beginTransaction().remove(prev).commit();
        }
    }

	/**
	 * Removes any existing "dialog" fragment in the same transaction that shows the new one, so
	 * only one dialog with that tag is attached; errorType is passed to DialogFragmentHandler
	 * unchanged.
	 */
	public void showErrorDialog(int errorType) {
	
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		Fragment prev = getSupportFragmentManager().findFragmentByTag(
				"dialog");
	
		if (prev != null) {
			ft.remove(prev);
		}
	
		DialogFragmentHandler dialogFragment = new DialogFragmentHandler(
				errorType, this);
		dialogFragment.show(ft, "dialog");
		return;
	}

	/**
	 * Broadcasts the Updatelist action, which loaderRefreshReceiver picks up while the screen is
	 * resumed, and then updates the completed-uploads notification when the count for "0" is
	 * non-zero.
	 */
	public  void notifyUploadListChanged(){
        BackupNotificationManager bnManager = BackupNotificationManager.getInstance();

        Intent localIntent = new Intent("com.dordero.android.ibackup.upload.MyUploadQueue.Updatelist");
		getApplicationContext().sendOrderedBroadcast(localIntent, null);
		int newCount = Utility.getRecordCountByPath(MyUploadQueue.this
				.getApplicationContext(), "0");
		
		if(newCount !=0)
			bnManager.showCompletedUploads(MyUploadQueue.this
					.getApplicationContext(), newCount,0);
	}

	/**
	 * Reports whether startActivity or startActivityForResult has been called on this screen.
	 */
	@Override
    public boolean isStartActivityCalled() {

		return activityStarted;
    }

}
