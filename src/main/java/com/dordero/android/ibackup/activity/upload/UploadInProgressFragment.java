/*
 * Lists the files waiting for upload from a SQLite cursor loader and moves each visible row's
 * progress bar as local broadcasts arrive. The host activity is cached in onAttach; onCreateView
 * builds the adapter and starts loader 0, whose cursor goes to onLoadFinished; onResume and
 * onPause register and unregister the progress receiver. Cancelling one file or a whole media type
 * deletes queue rows, cancels WorkManager jobs and rewrites counters in preferences, with bulk
 * work done on a plain thread that dismisses its dialog through a Handler. When preferences mark
 * the quota as exceeded, a background task posts the stored credentials to the account server,
 * saves the quota figures and then shows the full-quota dialog or the server's error. Upgrades
 * fetch a token through GetTokenTask and open a browser page.
 */
package com.dordero.android.ibackup.activity.upload;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.WorkManager;

import com.dordero.android.ibackup.activity.BackupallActivtiy;
import com.dordero.android.ibackup.activity.MyDialogfileFragment;
import com.dordero.android.ibackup.activity.R;
import com.dordero.android.ibackup.activity.UpgradeDialogFragment;
import com.dordero.android.ibackup.activity.cursorloader.UploadSQLiteCursorLoader;
import com.dordero.android.ibackup.activity.database.DbUploadInfo;
import com.dordero.android.ibackup.activity.util.GetTokenTask;
import com.dordero.android.ibackup.activity.util.HttpUtils;
import com.dordero.android.ibackup.activity.util.ImageFetcher;
import com.dordero.android.ibackup.activity.util.Utility;
import com.dordero.android.ibackup.activity.util.UtilityBackupAll;
import com.dordero.android.ibackup.activity.util.XMLParser;
import com.dordero.android.ibackup.activity.workmanager.FileUploadWorkManager;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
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

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Serves as the loader callback for the upload-queue cursor and as the receiver of GetTokenTask
 * results; most methods dereference act and context, so they assume onAttach has already run.
 */
public class UploadInProgressFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, GetTokenTask.GetTokenTaskInterface {
	/**
	 * Application context from onAttach; the background runnables use it because it stays valid
	 * after the fragment detaches.
	 */
	Context context;
	ListView uploadqueuelv;
	/**
	 * Created in onCreateView with no cursor; onLoadFinished and onLoaderReset swap cursors into
	 * it.
	 */
	private UploadQueueAdapter adapter = null;
	/**
	 * Assigned only in onCreateLoader, so it is null until the loader exists, which is why every
	 * forceLoad call is guarded.
	 */
	private UploadSQLiteCursorLoader queueloader = null;
	String StrUploadPath = null;
	/**
	 * Read from the host intent's "backuptype" extra; removeFileFromUploadList compares it with
	 * "0" and "1" to pick the photo or video counters.
	 */
	String BackupType = null;
	String strSelectedDriveName = null;
	private DialogFragment newFragment = null;
	/**
	 * Raw quota strings copied from preferences in onQuotaTaskCompleted and passed to
	 * Utility.isAccountUpgraded; getFileSize turns them into totalspace and usedspace.
	 */
	private String totalQuota = "";
	String totalspace="",usedspace="";
	private String usedQuota = "";
    String upgradeurl = "https://app.vendor.example";
	FragmentActivity act;
	private ImageFetcher tinyImageFetcher = null;
	GetTokenTask getTokenTask;
	TextView nofiles,loadingView;
	/**
	 * Loader WHERE clause: only rows whose uploadstatus is 0 or 2 appear in this list.
	 */
	String selection = "uploadstatus=0 OR uploadstatus=2";
	/**
	 * Photos come before other rows (isphoto descending), then higher uploadstatus values, then
	 * insertion order by _id.
	 */
	String sortOrder = "isphoto DESC, uploadstatus DESC,_id";
	public Intent intent= null;
	/**
	 * Both task references are kept in fields so myOnKeyDown can cancel them.
	 */
	private GetQuotaTask getQuotaTask;
	private LoginTask loginTask;

	@Override
	public void onAttach(Activity activity) {
		// The host is stored before super.onAttach; the cast throws ClassCastException unless the
		// activity is a FragmentActivity.
		act = (FragmentActivity) activity;
		super.onAttach(activity);
		context = activity.getApplicationContext();
	}
	
	/**
	 * Arguments go through setArguments, but onCreateView reads drive and backup settings from the
	 * activity's intent extras, not from these arguments.
	 */
	public static UploadInProgressFragment newInstance(Bundle args) {
		UploadInProgressFragment fragment = new UploadInProgressFragment();
        fragment.setArguments(args);
        return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}
	/**
	 * Handles broadcasts carrying "path", "progress" and "uploadresult" extras; it is registered
	 * in onResume and unregistered in onPause, so rows update only while the fragment is resumed.
	 */
	private BroadcastReceiver mProgressReciever = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String path = intent.getStringExtra("path");
			// A missing extra gives 0; 100 and -1 are both treated as the end of an upload.
			final Integer progress = intent.getIntExtra("progress", 0);
			final String result = intent.getStringExtra("uploadresult");
			String uploadpath = intent.getStringExtra("uploadpath");

			// Row lookup and view changes are posted through the activity's UI thread.
			act.runOnUiThread(new Runnable() {
				@Override
				public void run() {

					try {
						View child = null;
						int childcount = uploadqueuelv.getChildCount();
						// At most the first four visible rows are checked. The bound x <=
						// childcount also reaches one index past the last child; getChildAt
						// returns null there and the inner catch absorbs the resulting exception.
						// Example: with 10 rows on screen, a file shown in row 6 gets no progress
						// update.
						for (int x = 0; x <= childcount && x < 4; x++) {
							
							try {
								child = uploadqueuelv.getChildAt(x);
								// A row matches when its content description equals the broadcast
								// path; a null description throws and is absorbed by the inner
								// catch.
								if (child.getContentDescription().equals(path)) {
									break;
								}
								// Resetting here leaves child non-null only when a row actually
								// matched.
								child = null;
							} catch (Exception ex) {
								
							}
							
						}
						ProgressBar pb1 = null;
						TextView wait1 = null;
						if (child != null)
							pb1 = (ProgressBar) child.findViewById(R.id.id_upload_progress);
						if (child != null)
							wait1 = (TextView) child.findViewById(R.id.id_upload_wait);

						// display progressbar
						if (pb1 != null) {
							// Any progress event for a matched row shows its bar and hides its
							// waiting label, including the final one.
							pb1.setVisibility(View.VISIBLE);
						}
						if (wait1 != null) {
							wait1.setVisibility(View.GONE);
						}
						// On completion a SUCCESS result changes nothing here, and a null result
						// does nothing either; the other outcomes reload the queue so the list
						// reflects the new row states.
						if (progress == 100 || progress == -1) {
							if (result != null){
							// Exact case-insensitive match against the server's quota text; any
							// other wording falls into the generic failure branch.
							if(result.equalsIgnoreCase("Your account has exceeded the quota. Upgrade to continue.")) {
												// show full quota dialog
								queueloader.forceLoad();
								// Dialog 26 is the same one ForFullQuota and onLoginTaskCompleted
								// show.
								showDialog(26);
							} else if (!result.equalsIgnoreCase("SUCCESS")) {
									// A failed upload fills its bar before the reload replaces the
									// row.
									if (pb1 != null)
										pb1.setProgress(100);
									queueloader.forceLoad();
								
								}
								
							}
						} else {
							// Intermediate values go straight to the bar, e.g. progress 42 sets it
							// to 42.
							if (pb1 != null)
								pb1.setProgress(progress);
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}

	};
	/**
	 * A Handler created with no looper binds to the thread that builds the fragment, so background
	 * runnables in removeAll and removeAll_music can post here to dismiss the dialog on that
	 * thread.
	 */
	public Handler myremoveAllHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			removeDialog();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View mRootView = inflater.inflate(R.layout.upload_inprogress, container, false);
		uploadqueuelv=(ListView) mRootView.findViewById(R.id.uploadinprogress_listview);
		nofiles = (TextView) mRootView.findViewById(R.id.no_files);
		loadingView = (TextView) mRootView.findViewById(R.id.loading_files);
		// Settings come from the activity's launch intent, so every fragment in that activity sees
		// the same drive and backup type; without extras all three fields stay null.
		Bundle extras = act.getIntent().getExtras();
		if (extras != null) {
			StrUploadPath = extras.getString("drivepath");
			strSelectedDriveName = extras.getString("drivename");
		}
		if (extras != null) {
			BackupType = extras.getString("backuptype");
		}

		// The adapter starts empty and is filled by onLoadFinished.
		adapter = new UploadQueueAdapter(act.getApplicationContext(), null,this);
		uploadqueuelv.setAdapter(adapter);
		// initLoader reuses an existing loader with id 0 on the activity's manager and calls
		// onCreateLoader only when none exists.
		act.getSupportLoaderManager().initLoader(0, null, this);

		// The quota request is made only when preferences already flag the account as over quota.
		boolean quotaexceeded = Utility.isQuotaExceeded(act.getApplicationContext());
		if (quotaexceeded) {
			getQuotaTask = new GetQuotaTask();
			// The thread-pool executor keeps this request from queuing behind other AsyncTasks on
			// the serial executor.
			getQuotaTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		
		return mRootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads on each resume so rows changed while paused are shown; skipped before the loader
		// has been created.
		if (queueloader != null)
			queueloader.forceLoad();
		LocalBroadcastManager.getInstance(act).registerReceiver(mProgressReciever,
				new IntentFilter("com.dordero.android.ibackup.upload.MyUploadQueue"));

	}

	@Override
	public void onPause() {
		// Unregistered before super.onPause so no broadcast reaches the receiver while the
		// fragment is paused.
		LocalBroadcastManager.getInstance(act).unregisterReceiver(mProgressReciever);
		super.onPause();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		DbUploadInfo dbinfo= new DbUploadInfo(act.getApplicationContext());
		// The loading label stays visible until onLoadFinished hides it.
		loadingView.setVisibility(View.VISIBLE);
		// Builds the loader with this fragment's selection and sortOrder; its cursor arrives in
		// onLoadFinished.
		queueloader = new UploadSQLiteCursorLoader(act.getApplicationContext(), dbinfo, "", null, selection, null,
				sortOrder);
		return queueloader;

	}
		/**
		 * Dismisses whichever DialogFragment holds the "dialog" tag; any exception is ignored, so
		 * a call with nothing to dismiss does nothing.
		 */
		public void removeDialog() {
		try {
			DialogFragment prev = (DialogFragment) getFragmentManager().findFragmentByTag("dialog");
			if (prev != null) {
				prev.dismiss();
			}
		} catch (Exception e) {

		}
	}

	/**
	 * The previous "dialog" fragment is detached in the same transaction that adds the new one, so
	 * one tag serves every dialog id.
	 */
	public void showDialog(int dialogid) {
		FragmentTransaction ft = act.getSupportFragmentManager().beginTransaction();
		Fragment prev = act.getSupportFragmentManager().findFragmentByTag("dialog");
		if (prev != null) {
			ft.detach(prev);
		}

		newFragment = new MyDialogfileFragment(UploadInProgressFragment.this, dialogid);
		newFragment.show(ft, "dialog");
	}
	
	/**
	 * Shows the upgrade wait dialog (id 0) and then asks GetTokenTask for an "upgrade" token;
	 * onGetTokenTaskCompleted removes that dialog and handles the result.
	 */
	public void getUpgradeURL() {
		SharedPreferences app_preferences = act.getSharedPreferences("IBackupPrefFile", 0);
		String previousUserName = app_preferences.getString("username", null);
		String previousPassword = app_preferences.getString("password", null);
		showUpgradeDialog(0);
		getTokenTask = new GetTokenTask(act.getApplicationContext(), this);
		// From API 14 on, the task runs on the thread pool; older versions use the default
		// execute.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			getTokenTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "upgrade");
		else
			getTokenTask.execute("upgrade");
	
	}
	
	/**
	 * The "upgrade" tag is what removeUpgradeDialog searches for.
	 */
	void showUpgradeDialog(int dialogid) {
		DialogFragment newFragment = new UpgradeDialogFragment(dialogid);
		newFragment.show(getFragmentManager(), "upgrade");
	}

	void removeUpgradeDialog() {
		Fragment prev = getFragmentManager().findFragmentByTag("upgrade");
		if (prev != null) {
			getFragmentManager().beginTransaction().remove(prev).commit();
		}
	}

	/**
	 * With rows, the cursor is swapped in, other components are told the list changed and the
	 * notification total is updated. Without rows, the empty label shows and the shared selection
	 * lists are cleared. Exceptions are only printed.
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> arg0, Cursor arg1) {
		try {
			loadingView.setVisibility(View.INVISIBLE);
			if (arg1.getCount() > 0) {
				nofiles.setVisibility(View.INVISIBLE);
				// Normally false since onCreateView builds the adapter; this recreates it if it is
				// missing.
				if (adapter == null) {
					adapter = new UploadQueueAdapter(act.getApplicationContext(), arg1,this);
					uploadqueuelv.setAdapter(adapter);
				}
				adapter.changeCursor(arg1);
				// Sent as an ordered broadcast through the application context, not through
				// LocalBroadcastManager, so receivers registered system-wide for this action get
				// it.
				Intent in = new Intent("com.dordero.android.ibackup.upload.MyUploadQueue.Updatelist");
				act.getApplicationContext().sendOrderedBroadcast(in, null);
				
				int getFileQueCount=Utility.getFilesForUploadCount(act.getApplicationContext(), "0");
				NotificationHelper noti = NotificationHelper.getInstance();
				// The notification is updated only when files with status "0" remain; a count of 0
				// leaves it unchanged.
				if(getFileQueCount != 0)
					noti.totalRequestUpdate(act.getApplicationContext(), getFileQueCount, 0);
			} else {

				nofiles.setVisibility(View.VISIBLE);
				clearAllList();
				adapter.changeCursor(arg1);
			}
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {
		// Drops the cursor reference when the loader is reset so the adapter no longer reads a
		// closed cursor.
		adapter.changeCursor(null);

	}

	/**
	 * -- Gets the account quota
	 * 
	 * @return
	 */
	private String getAccQuota() {
		// Runs on GetQuotaTask's background thread. It returns "SUCCESS", null when a
		// server-address refresh was started, or a message for the user.
		String data = "";
		String userName,password,webserver,encrypedPVTKey;
		InputStream is = null;
		ByteArrayOutputStream baos = null;
		SharedPreferences app_preferences;

		app_preferences = act.getSharedPreferences("IBackupPrefFile", 0);
		userName = app_preferences.getString("username", "");
		password = app_preferences.getString("password", "");
		webserver = app_preferences.getString("servername", "");
		String pvtKey = "";
		encrypedPVTKey = app_preferences.getString("encpassword", "");
		// The stored key is decrypted only when present; otherwise pvtKey stays empty and the
		// request omits the pvtkey field.
		if(encrypedPVTKey != null && !encrypedPVTKey.equalsIgnoreCase("")){
		pvtKey = Utility.getDecryptedPvtKey(act,encrypedPVTKey);
		}
		
		// The host comes from the stored "servername" preference; an empty value gives a URL with
		// no host and ends in an exception branch below.
		String urlStr = "https://" + webserver + "/sc/evs/getAccountQuota";
		try {
			is = UploadInProgressFragment.this.OpenHttpConnectionForServerAddressForQuota(urlStr, userName, password,
					pvtKey);
			baos = new ByteArrayOutputStream();
			byte data_en[] = new byte[8192];
			int b_index;
			// Reads 8 KB chunks into baos until read returns -1, then decodes and parses the whole
			// body once.
			while (true) {
				b_index = is.read(data_en);
				if (b_index < 0) {
					byte[] data1 = baos.toByteArray();
					data = new String(data1, "UTF-8");

					if (data.trim().equals("")) {
						data = "Server not responding";
						break;
					}

					// XMLParser mode 8 supplies the response status, the error text and the quota
					// rows used below.
					XMLParser xps = new XMLParser(8, act);
					xps.parseDocument(data);
					String response1 = xps.getResponse();
					if (response1.equalsIgnoreCase("SUCCESS")) {

						data = "SUCCESS";
						ArrayList<Hashtable<String, String>> list = xps.getTotalList();
						// Only the first parsed row is read for the quota figures.
						if(list!= null && list.size() > 0){
						Hashtable<String, String> hash = (Hashtable<String, String>) list.get(0);
						String totalquo = hash.get("totalquota");
						String usedquo = hash.get("usedquota");
						String filecount = hash.get("filecount");
						
						// Values are saved only when totalquota is present; commit writes
						// synchronously, which is acceptable on this background thread.
						if (totalquo != null) {
							SharedPreferences.Editor ed = app_preferences.edit();
							ed.putString("synctotalquota", totalquo);
							ed.putString("syncusedquota", usedquo);
							ed.putString("syncfilecount", filecount);
							ed.commit();
						}
						}

					} else if (response1.indexOf("INVALID SERVER ADDRESS") != -1) {
						// Null tells onQuotaTaskCompleted to return quietly while the address
						// lookup runs on its own thread.
						data = null;
						getServerThreadCall();
					}

					else {
						data = xps.getErrorMessage();
					}

					break;
				} else
					baos.write(data_en, 0, b_index);
			}

		} catch (ClientProtocolException e) {
			data = "Protocol not working(401 Unauthorised.) ";
		} catch (IOException e) {
			data = "No Internet Connection";
		} catch (Exception e) {
			data = "Operation failed.Try again.";
		} finally {
			// Both streams are closed whatever the outcome; a failure while closing is only
			// printed.
			try {
				if (is != null) {
					is.close();
				}
				if (baos != null)
					baos.close();

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		return data;

	}

	/**
	 * Sends a form-encoded POST of uid, pwd and an optional pvtkey over HTTPS, using the socket
	 * factory built by Utility, and returns the response stream; the caller must close it.
	 */
	private InputStream OpenHttpConnectionForServerAddressForQuota(String urlStr, String uid, String Pwd,
			String Pvtkey) throws IOException {
		if (Pvtkey == null)
			Pvtkey = "";
		try {

			String POST = "uid=" + URLEncoder.encode(uid, "UTF-8") + "&pwd=" + URLEncoder.encode(Pwd, "UTF-8");
			if (!Pvtkey.equals("")) {
				POST = POST + "&pvtkey=" + URLEncoder.encode(Pvtkey, "UTF-8");
			}

			URL url = new URL(urlStr);
			HttpsURLConnection connect = (HttpsURLConnection) url.openConnection();

			try {

				// getActivity() is null once the fragment is detached, so the fragment must still
				// be attached when this runs.
				connect.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(getActivity().getApplicationContext()));
			} catch (CertificateException e) {
				// Each of the four setup failures becomes an IOException with a resource message,
				// but the outer catch replaces it with "No Internet Connection", so callers see
				// that text.
				throw new IOException(getActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (NoSuchAlgorithmException e) {
				throw new IOException(getActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (KeyStoreException e) {
				throw new IOException(getActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (KeyManagementException e) {
				throw new IOException(getActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			}

			connect.setRequestMethod("POST");
			// Gzip is requested here, and the stream is unwrapped only when the server reports
			// gzip Content-Encoding.
			connect.setRequestProperty("Accept-Encoding", "gzip");
			connect.setUseCaches(false);
			connect.setDoInput(true);
			connect.setDoOutput(true);

			DataOutputStream dos = new DataOutputStream(connect.getOutputStream());
			// writeBytes writes only the low byte of each char; this holds up because URLEncoder
			// output is plain ASCII.
			dos.writeBytes(POST);
			dos.flush();
			dos.close();
			// HttpURLConnection throws IOException here for HTTP error statuses, which the catch
			// below turns into "No Internet Connection".
			InputStream stream = connect.getInputStream();
			String contentEncode = connect.getContentEncoding();
			if (contentEncode != null && contentEncode.equalsIgnoreCase("gzip"))
				stream = new GZIPInputStream(stream);
			return stream;

		} catch (ClientProtocolException e) {
			throw new ClientProtocolException(e.getMessage());
		} catch (IOException e) {
			throw new IOException("No Internet Connection");
		}

	}
	/**
	 * Runs on the main thread from GetQuotaTask.onPostExecute. On SUCCESS it reads the saved
	 * figures and shows the full-quota handling when the account is still full; other results are
	 * mapped to messages or cleanup.
	 */
	public void onQuotaTaskCompleted() {
		String result = getQuotaTask.getResult();
		removeDialog();
		// no result when the server address had to be refreshed
		if (result == null) {
			return;
		}
		if (result != null && result.equalsIgnoreCase("SUCCESS")) {

			SharedPreferences app_preferences = act.getSharedPreferences("IBackupPrefFile", 0);
			totalQuota = app_preferences.getString("synctotalquota", totalQuota);
			usedQuota = app_preferences.getString("syncusedquota", usedQuota);
			

			// getFileSize returns display text; totalspace and usedspace are not used in the
			// checks below.
			totalspace=getFileSize(totalQuota);
			usedspace=getFileSize(usedQuota);
			
			// Both preference strings must be numeric here; parseDouble throws
			// NumberFormatException otherwise.
			Double db_used = Double.parseDouble(usedQuota);
			Double db_total = Double.parseDouble(totalQuota);

			//If all the user available quota is exceeded
			if (app_preferences.contains("totalQuotaWhenQuotaExceeded")) {
				
				// With a stored snapshot, the account counts as full until its total grows past
				// that snapshot. Example: snapshot 5368709120 and total 5368709120 gives
				// !(5368709120 < 5368709120), so ForFullQuota runs; a total of 10737418240 skips
				// it.
				Double db_totalInInit = Double.parseDouble (app_preferences.getString("totalQuotaWhenQuotaExceeded", usedQuota));
			
				if (!(db_totalInInit < db_total)) {
					ForFullQuota();
				}

			} else {
				
				// Without a snapshot, full means used is not below total, e.g. used 2000 and total
				// 2000 calls ForFullQuota.
				if(!(db_used < db_total)) {
					ForFullQuota();
				}
			}

		}
			
			
		else if ((result != null && result.toLowerCase().indexOf("invalid username or password") != -1)
				|| result.equalsIgnoreCase("INVALID PASSWORD") || result.equalsIgnoreCase("INVALID USER")) {
			Utility.deleteAlldata(act);
			Toast.makeText(act, "Enter a valid username/email or password to access your account", Toast.LENGTH_SHORT).show();
		} else if (result != null && result.equalsIgnoreCase("you are trying to access a canceled account.")) {
			Utility.deleteAlldata(act);
			Toast.makeText(act, "Enter a valid username/email or password to access your account", Toast.LENGTH_SHORT).show();
		} else if (result.indexOf("INVALID SERVER ADDRESS") != -1) {
			// A stale server address starts a new lookup and shows nothing.
			getServerThreadCall();

		} else if (result.equalsIgnoreCase("AUTHENTICATION FAILED")) {
			Utility.deleteAlldata(act);
			Utility.showToast(act, act.getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
			
		} else if (result.equalsIgnoreCase("ACCOUNT NOT YET CONFIGURED")) {
			Utility.deleteAlldata(act);
			Utility.showToast(act, getResources().getString(R.string.account_not_yet_configured));
		} 
		
		else if (result.indexOf("Your account is temporarily unavailable") != -1) {
			Utility.showToast(act, act.getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
		}
		else if (result != null || result.equals("")) {
			Toast.makeText(act, result, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Formats a byte count with 1024-based units, rounded half-up to two decimals. Example:
	 * "1610612736" gives 1.5 GB; exactly 1048576 fails the strict > test and gives 1024.0 KB;
	 * unparseable text leaves size 0 and gives 0.0 KB.
	 */
	private String getFileSize(String strSize){
		double size=0;
		try{
			size = Double.valueOf(strSize);
		}
		catch(Exception ex){
			
		}
		String finalsize="";
		 if(size > 1073741824)
         	{
         		// doubleValue drops trailing zeros before concatenation, so 1.50 prints as 1.5.
         		finalsize= (new BigDecimal(size/1024/1024/1024).setScale(2,BigDecimal.ROUND_HALF_UP)).doubleValue() + " GB";
         	}
         	else if(size > 1048576)
         	{
         		finalsize= (new BigDecimal(size/1024/1024).setScale(2,BigDecimal.ROUND_HALF_UP)).doubleValue() + " MB";
         	}
         	else
         	{
         		finalsize= (new BigDecimal(size/1024).setScale(2,BigDecimal.ROUND_HALF_UP)).doubleValue() + " KB";
         	}
		 return finalsize;
	}
	
	/**
	 * Shows dialog 26 when Utility reports no upgrade for these quota values; otherwise it clears
	 * the "isquotafull" flag by storing "false".
	 */
	private void ForFullQuota(){
			if(!Utility.isAccountUpgraded(act.getApplicationContext(),usedQuota,totalQuota))
				showDialog(26);
			else {
				SharedPreferences app_preferences = act.getSharedPreferences("IBackupPrefFile", 0);
				SharedPreferences.Editor prefEdit = app_preferences.edit();
				prefEdit.putString("isquotafull", "false");
				prefEdit.commit();
			}
	}

	public String getUploadProgress(String strpath) {
		// Progress text for a path comes straight from FileUploadWorkManager.
		return FileUploadWorkManager.getProgressForPath(strpath);
	}

	/**
	 * Deletes one queue entry, clears the shared selection lists, reloads the list, cancels that
	 * path's pending work and then decrements the photo or video counters when BackupType is "0"
	 * or "1".
	 */
	public void removeFileFromUploadList(final String fullpath, int isphoto) {
	
		Utility.removeFileFromUpload(act.getApplicationContext(),fullpath,isphoto);
		clearAllList();
		if(queueloader != null){
			queueloader.forceLoad();
		}
		
		FileUploadWorkManager.removeTaskWithPath_cancel(context.getApplicationContext(),fullpath);
		if(BackupType.equalsIgnoreCase("0")){
			updatePhotosVideosTotalPreferenceOnIndividualFileCancelClick(4);
		}else if (BackupType.equalsIgnoreCase("1")){
			updatePhotosVideosTotalPreferenceOnIndividualFileCancelClick(5);
		}
	}

	// Reduce the number of photos and videos on Preference.
	private void updatePhotosVideosTotalPreferenceOnIndividualFileCancelClick(int fileType){
		// Decrements both the combined total and the per-type selected count by one, with no
		// floor. Example: total 10 and 4 selected photos become 9 and 3.
		int totalFileCount = UtilityBackupAll.getTotalFileCountOfPhotosAndVideosFromPref(act.getApplicationContext());
			if(fileType ==  4){
				int selectedPhotoCountSetViaLoader = UtilityBackupAll.getSelectedPhotosCountForUpload(act.getApplicationContext());
				UtilityBackupAll.updateTotalFileCountOfPhotosAndVideosInPref(act.getApplicationContext(), --totalFileCount);
				UtilityBackupAll.updateSelectedPhotosCountForUpload(act.getApplicationContext(), --selectedPhotoCountSetViaLoader);
			}else if (fileType ==  5){
				int selectedVideoCountSetViaLoader = UtilityBackupAll.getSelectedVideosCountForUpload(act.getApplicationContext());
				UtilityBackupAll.updateTotalFileCountOfPhotosAndVideosInPref(act.getApplicationContext(), --totalFileCount);
				UtilityBackupAll.updateSelectedVideosCountForUpload(act.getApplicationContext(), --selectedVideoCountSetViaLoader);
			}
	}
	
	
	/**
	 * Shows dialog 25 and does the cancellation on a new thread; the dialog is dismissed through
	 * myremoveAllHandler once the rows are gone.
	 */
	public void removeAll(final String type,ArrayList<String> uploadEntry) {
		showDialog(25);

		Runnable run = new Runnable() {

			@Override
			public void run() {
				clearAllList();
				// Cancels every job with this tag, whatever the type being cleared.
				WorkManager.getInstance(context.getApplicationContext()).cancelAllWorkByTag("ibackupUploadServiceWorkManagerTag");

				// Type "0" is photos, "1" videos, "4" music and "3" other files; each resets its
				// status flag, progress state and label and removes its preference set.
				if(type.equals("0")){ // Cancel all in Photos
				UtilityBackupAll.setPhotoStatus(true);
				UtilityBackupAll.setAutoCameraPhotosStatus(false);
				UtilityBackupAll.setProgress_Type("Photos", false);
				UtilityBackupAll.settext_Type("Photos", "Waiting for Upload...");

				UtilityBackupAll.removefromPrefSet(context, "Photos");
				}else if(type.equals("1")){
					UtilityBackupAll.setVideoStatus(true);
					UtilityBackupAll.setAutoCameraVideosStatus(false);
					UtilityBackupAll.setProgress_Type("Videos", false);
					UtilityBackupAll.settext_Type("Videos", "Waiting for Upload...");

					UtilityBackupAll.removefromPrefSet(context, "Videos");

				}else if(type.equals("4")){
					UtilityBackupAll.setMusicStatus(true);
					UtilityBackupAll.setProgress_Type("Music", false);
					UtilityBackupAll.settext_Type("Music", "Waiting for Upload...");

					UtilityBackupAll.removefromPrefSet(context, "Music");

				}else if(type.equals("3")){
					UtilityBackupAll.setOtherfileStatus(true);
					UtilityBackupAll.setProgress_Type("OtherFiles", false);
					UtilityBackupAll.settext_Type("OtherFiles", "Waiting for Upload...");

					UtilityBackupAll.removefromPrefSet(context, "OtherFiles");
				}
				
				// Deletes this type's rows with statuses "0" and "2", matching the loader's
				// selection.
				UtilityBackupAll.delete_loader(context,type,"0","2");
				
				Utility.sendbroadcastForUpdate(act.getApplicationContext());
				// Posted through the Handler because dismissing the dialog touches fragments,
				// which must happen on the Handler's thread.
				myremoveAllHandler.sendEmptyMessage(0);
				if(queueloader != null){
					queueloader.forceLoad();
				}
				// Only photo and video cancels adjust the counters; music and other files leave
				// them unchanged.
				if(type.equals("0")){
					// Reduce the number of photos and videos on Preference.
					updatePhotosVideosTotalPreferenceOnCancelClick(4);

				}else if(type.equals("1")){
					// Reduce the number of photos and videos on Preference.
					updatePhotosVideosTotalPreferenceOnCancelClick(5);
				}
				
			}
		};

		Thread thread = new Thread(run);
		thread.start();

	}
	
	// Reduce the number of photos and videos on Preference and reset the selective backup flag.
	private void updatePhotosVideosTotalPreferenceOnCancelClick(int fileType){
			int totalFileCount = UtilityBackupAll.getTotalFileCountOfPhotosAndVideosFromPref(act.getApplicationContext());
			if(fileType == 4){
				int selectedPhotosCount = UtilityBackupAll.getSelectedPhotosCountForUpload(act.getApplicationContext());
				int recursionCount = 0;
				// difference between the selected count and the total count
				if(selectedPhotosCount>totalFileCount){
						recursionCount = selectedPhotosCount - totalFileCount;
				}else if(totalFileCount>selectedPhotosCount){
					recursionCount = totalFileCount - selectedPhotosCount;
				}
				UtilityBackupAll.updateTotalFileCountOfPhotosAndVideosInPref(act.getApplicationContext(),recursionCount );
				UtilityBackupAll.updateSelectedPhotosCountForUpload(act.getApplicationContext(), 0);
				UtilityBackupAll.updateProcessedCountOfPhotosInPref(act.getApplicationContext(), 0);
				BackupallActivtiy.selectiveBackupForPhotosSelected = false;
			}else if (fileType == 5){
				int selectedVideosCount = UtilityBackupAll.getSelectedVideosCountForUpload(act.getApplicationContext());
				int recursionCount = 0;
				// difference between the selected count and the total count
				if(selectedVideosCount>totalFileCount){
						recursionCount = selectedVideosCount - totalFileCount;
				}else if(totalFileCount>selectedVideosCount){
					recursionCount = totalFileCount - selectedVideosCount;
				}
				UtilityBackupAll.updateTotalFileCountOfPhotosAndVideosInPref(act.getApplicationContext(),recursionCount );
				UtilityBackupAll.updateSelectedVideosCountForUpload(act.getApplicationContext(), 0);
				UtilityBackupAll.updateProcessedCountOfVideosInPref(act.getApplicationContext(), 0);
				BackupallActivtiy.selectiveBackupForVideosSelected = false;
			}
		
	}
	
	/**
	 * Empties static selection collections held by OtherFilesUploadActivity and UtilityBackupAll,
	 * so they are cleared for every screen that reads them.
	 */
	protected void clearAllList() {
		OtherFilesUploadActivity.checkUncheckForAccssRestore.clear();
		OtherFilesUploadActivity.selectAllPath.clear();
		OtherFilesUploadActivity.checkUncheckList.clear();
		OtherFilesUploadActivity.selectAllPathAccessRestore.clear();
        UtilityBackupAll.clearOtherfilesList();
        UtilityBackupAll.clearOtherfilesFromAccessRestore();
        
	}

	/**
	 * Removes this type's status "0" and "2" rows and their running tasks on a new thread;
	 * forceLoad below runs on the calling thread right after start, so it may reload before the
	 * removal ends.
	 */
	public void removeAll_music(final String type) {
		showDialog(25);
		Runnable run = new Runnable() {

			@Override
			public void run() {
				Utility.removeAllPhotosFromUpload(act.getApplicationContext(), type, "0","2");
				Utility.sendbroadcastForUpdate(act.getApplicationContext());
				// An empty path is passed to removeTaskWithAllRunningPath.
				FileUploadWorkManager.removeTaskWithAllRunningPath(act.getApplicationContext(),"");
				myremoveAllHandler.sendEmptyMessage(0);
			}
		};

		Thread thread = new Thread(run);
		thread.start();

		if(queueloader != null){
			queueloader.forceLoad();
		}

	}


		@Override
		public void onStart() {
			super.onStart();
		}
		
		@Override
		public void onDestroyView() {
			
			super.onDestroyView();
		}
		@Override
		public void onStop() {
			super.onStop();
		}
		/**
		 * Unregisters the receiver again in case onPause did not run; the two exception types are
		 * only printed.
		 */
		@Override
		public void onDestroy() {
			super.onDestroy();
			 
			if(mProgressReciever!=null){
				try{
					LocalBroadcastManager.getInstance(act).unregisterReceiver(mProgressReciever);
				}
				catch(IllegalStateException ex){
					ex.printStackTrace();

				}
				catch(IllegalArgumentException ex){
					ex.printStackTrace();

				}
			}

			// checkLock ends up true only when neither startActivity override ran during this
			// fragment's life.
			if(!startActivityCalled)
				checkLock=true;
			
		}
		/**
		 * Set by onDestroy and cleared by both startActivity overrides.
		 */
		boolean checkLock=false;
		boolean startActivityCalled=false;

		
		@Override
		public void startActivity(Intent i) {
			checkLock=false;
			startActivityCalled=true;
			super.startActivity(i);
		}

		public boolean isStartActivityCalled(){
			return startActivityCalled;
		}

		@Override
		public void startActivityForResult(Intent intent, int requestCode) {
			checkLock=false;
			startActivityCalled=true;
			super.startActivityForResult(intent, requestCode);
		}

	/**
	 * callback for GetTokenTask once it is completed
	 * 
	 * @param result
	 *            result from Get token
	 */
	@Override
	public void onGetTokenTaskCompleted(String result) {
		// Expects "STATUS:value". Example: "SUCCESS:abc" opens the upgrade page with token abc,
		// while "FAILED:msg" shows msg as a toast. Text without a colon only removes the wait
		// dialog.
		removeUpgradeDialog();
		if (result.indexOf(":") != -1) {
			// split cuts at every colon, so only the text between the first and second colon is
			// used as strResult.
			String[] strGetToken = result.split(":");
			String strResult = strGetToken[1];

			if (strGetToken[0].equalsIgnoreCase("SUCCESS")) {
				gotoUpgradePage(strResult);
				
			} else {
				Utility.showToast(act.getApplicationContext(), strResult);
			}
		}
	}
	
	/**
	 * Appends the token to the page URL without encoding and opens it with ACTION_VIEW through the
	 * overridden startActivity, which sets startActivityCalled.
	 */
	public void gotoUpgradePage(String token){
		SharedPreferences app_preferences = getActivity().getApplicationContext().getSharedPreferences("IBackupPrefFile", 0);
        String strServerAddress = app_preferences.getString("user_location", "");
		String urlStr= "https://www5.vendor.example/vault/desktop/Auto?token=" + token;
	
		Intent myintent= new Intent(Intent.ACTION_VIEW);
		myintent.setData(Uri.parse(urlStr));
		startActivity(myintent);
	}
	
	/**
	 * cancel(true) may interrupt a running request; setActivity(null) makes LoginTask drop its
	 * activity reference.
	 */
	public void myOnKeyDown(int nKeyCode) {
		if(getQuotaTask!=null)
        	getQuotaTask.cancel(true);
        
        if(loginTask!=null){
        	loginTask.cancel(true);
        	loginTask.setActivity(null);
        }
	}
	
	/**
	 * -- Login Asynchronous task
	 * 
	 * 
	 */
	private class LoginTask extends AsyncTask<String, Void, Void> {
		private String strResult;
		FragmentActivity activity;

		LoginTask(UploadTabActivity upoadTab) {
			activity = upoadTab;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			activity.showDialog(25);

		}

		@Override
		protected Void doInBackground(String... params) {
			strResult = login(params[0], params[1]);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);


		}

		public String getResult() {
			return strResult;
		}

		public void setActivity(FragmentActivity activity) {
			this.activity = activity;
		}
	}

	/**
	 * -- Get quota Asynchronous task
	 */
	private class GetQuotaTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Starts empty and is replaced by getAccQuota's return value, which may be null.
		 */
		private String result = "";

		public GetQuotaTask() {
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			result = getAccQuota();
			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {
			super.onPostExecute(unused);
			onQuotaTaskCompleted();
		}

		public String getResult() {
			return result;
		}
	}

	/**
	 * -- Logs in to the account
	 * 
	 * @param uid
	 * @param Pwd
	 * @return
	 */
	private String login(String uid, String Pwd) {
		String data = "Server not responding";
		InputStream is = null;
		SharedPreferences client_app_pref;
		ByteArrayOutputStream baos = null;

		client_app_pref = act.getSharedPreferences("IBackupPrefFile", 0);
		String immutablePvtkey = client_app_pref.getString("encpassword", "");
		String Pvtkey = "";
		if (immutablePvtkey != null && !immutablePvtkey.equalsIgnoreCase("")) {
			Pvtkey = Utility.getDecryptedPvtKey(act.getApplicationContext(), immutablePvtkey);
		}

		String urlStr = "https://mobile.vendor-login.example/login";
		try {
			is = OpenHttpConnectionForAccount(urlStr, uid, Pwd, Pvtkey);
			baos = new ByteArrayOutputStream();
			byte data_en[] = new byte[8192];
			int b_index;
			while (true) {
				b_index = is.read(data_en);
				if (b_index < 0) {
					byte[] data1 = baos.toByteArray();
					// Decodes with the platform default charset, unlike getAccQuota, which names
					// UTF-8.
					String response = new String(data1);

					if (response.trim().equals("")) {
						data = "Server not responding";
						break;
					}
					JSONObject jobj = new JSONObject(response);
					String strError = jobj.getString("error");

					if (strError.equalsIgnoreCase("FALSE")) {
						try {
							upgradeurl = jobj.getString("upgrade_url");
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						data = "SUCCESS";

					} else {
						String desc = jobj.getString("desc");
						data = desc;
					}

					break;
				} else
					baos.write(data_en, 0, b_index);
			}

		} catch (ClientProtocolException e) {
			data = "Protocol not working(401 Unauthorised.) ";
		} catch (JSONException e) {

		} catch (IOException e) {
			data = "No Internet Connection";
		} catch (Exception e) {
			data = "Operation failed.Try again.";
		} finally {
			try {
				if (is != null) {
					is.close();
				}
				if (baos != null)
					baos.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		return data;

	}

	/**
	 * Same POST pattern as the quota call, but with username, password, access_token=Y, an
	 * explicit form content type and the connection's default SSL setup.
	 */
	private InputStream OpenHttpConnectionForAccount(String urlStr, String uid, String Pwd, String Pvtkey)
			throws IOException {
		if (Pvtkey == null)
			Pvtkey = "";
		try {

			String POST = "username=" + URLEncoder.encode(uid, "UTF-8") + "&password="
					+ URLEncoder.encode(Pwd, "UTF-8") + "&access_token=" + URLEncoder.encode("Y", "UTF-8");
			if (!Pvtkey.equals("")) {
				POST = POST + "&pvtkey=" + URLEncoder.encode(Pvtkey, "UTF-8");
			}

			URL url = new URL(urlStr);
			HttpsURLConnection connect = (HttpsURLConnection) url.openConnection();
			connect.setRequestMethod("POST");
			connect.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded;charset=UTF-8");
			connect.setRequestProperty("Accept-Encoding", "gzip");
			connect.setUseCaches(false);
			connect.setDoInput(true);
			connect.setDoOutput(true);

			DataOutputStream dos = new DataOutputStream(connect.getOutputStream());
			dos.writeBytes(POST);
			dos.flush();
			dos.close();
			InputStream stream = connect.getInputStream();
			String contentEncode = connect.getContentEncoding();
			if (contentEncode != null && contentEncode.equalsIgnoreCase("gzip"))
				stream = new GZIPInputStream(stream);
			return stream;

		} catch (ClientProtocolException e) {
			throw new ClientProtocolException(e.getMessage());
		} catch (IOException e) {
			throw new IOException("No Internet Connection");
		}

	}

	/**
	 * callback for Login AsyncTask
	 */
	public void onLoginTaskCompleted() {
		removeDialog();
		String result = loginTask.getResult();
		if (result != null && result.equalsIgnoreCase("SUCCESS")) {
			showDialog(26);
		
		} else {
			showDialog(26);
		
		}

	}
	/**
	 * Creates one view by class name with the given attributes by handing inflate() a stub parser.
	 * On its first next() call the stub builds the view into view[0] and throws, which stops the
	 * inflation. view[0] stays null when creation fails.
	 */
	static void chaneDeafultMenu(String name, AttributeSet attrs, final LayoutInflater inflater, final View[] view) {
		final XmlPullParser[] xmlParser = new XmlPullParser[2];
		XmlPullParser fakeParser = new XmlPullParser(){

			@Override
			public void defineEntityReplacementText(String entityName,
					String replacementText) {
				
			}

			@Override
			public int getAttributeCount() {
				return 0;
			}

			@Override
			public String getAttributeName(int index) {
				return null;
			}

			@Override
			public String getAttributeNamespace(int index) {
				return null;
			}

			@Override
			public String getAttributePrefix(int index) {
				return null;
			}

			@Override
			public String getAttributeType(int index) {
				return null;
			}

			@Override
			public String getAttributeValue(int index) {
				return null;
			}

			@Override
			public String getAttributeValue(String namespace, String name) {
				return null;
			}

			@Override
			public int getColumnNumber() {
				return 0;
			}

			@Override
			public int getDepth() {
				return 0;
			}

			@Override
			public int getEventType() throws XmlPullParserException {
				return 0;
			}

			@Override
			public boolean getFeature(String name) {
				return false;
			}

			@Override
			public String getInputEncoding() {
				return null;
			}

			@Override
			public int getLineNumber() {
				return 0;
			}

			@Override
			public String getName() {
				return null;
			}

			@Override
			public String getNamespace() {
				return null;
			}

			@Override
			public String getNamespace(String prefix) {
				return null;
			}

			@Override
			public int getNamespaceCount(int depth)
					throws XmlPullParserException {
				return 0;
			}

			@Override
			public String getNamespacePrefix(int pos)
					throws XmlPullParserException {
				return null;
			}

			@Override
			public String getNamespaceUri(int pos) throws XmlPullParserException {
				return null;
			}

			@Override
			public String getPositionDescription() {
				return null;
			}

			@Override
			public String getPrefix() {
				return null;
			}

			@Override
			public Object getProperty(String name) {
				return null;
			}

			@Override
			public String getText() {
				return null;
			}

			@Override
			public char[] getTextCharacters(int[] holderForStartAndLength) {
				return null;
			}

			@Override
			public boolean isAttributeDefault(int index) {
				return false;
			}

			@Override
			public boolean isEmptyElementTag()
					throws XmlPullParserException {
				return false;
			}

			@Override
			public boolean isWhitespace() throws XmlPullParserException {
				return false;
			}

			// creates the view, then aborts the inflation
			@Override
			public int next() throws XmlPullParserException {

					// A null prefix makes createView treat name as the full class name; creation
					// errors are ignored and leave view[0] unset.
					try {
						view[0] = inflater.createView(name, null, attrs);
					} catch (InflateException e) {

					} catch (ClassNotFoundException e) {

					}
					// inflate wraps this in an InflateException, which the caller catches, so
					// nothing beyond the single view is inflated.
					throw new XmlPullParserException("exit");
			}

			@Override
			public int nextTag() throws XmlPullParserException {
				return 0;
			}

			@Override
			public String nextText() throws XmlPullParserException {
				return null;
			}

			@Override
			public int nextToken() throws XmlPullParserException {
				return 0;
			}

			@Override
			public void require(int type, String namespace, String name)
					throws XmlPullParserException {
				
			}

			@Override
			public void setFeature(String name, boolean state)
					throws XmlPullParserException {
				
			}

			@Override
			public void setInput(InputStream inputStream, String inputEncoding)
					throws XmlPullParserException {
				
			}

			@Override
			public void setInput(Reader in) throws XmlPullParserException {
				
			}

			@Override
			public void setProperty(String name, Object value)
					throws XmlPullParserException {
				
			}
			

		};
		
		xmlParser[0] = fakeParser;
		try {
			// Inflated with no root, so the created view is not attached to any parent.
			inflater.inflate(xmlParser[0], null, false);
		} catch (InflateException ep) {
		}
	
	}

	/**
	 * Refreshes the server address on a separate thread using the stored credentials; no caller
	 * waits for it to finish.
	 */
	private void getServerThreadCall() {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				SharedPreferences app_preferences = act.getSharedPreferences("IBackupPrefFile", 0);
				String prev_username = app_preferences.getString("username", "");
				String prev_password = app_preferences.getString("password", "");
				HttpUtils.getServerAddress(prev_username,prev_password, context);
	        	}
		};
		
		Thread myThread = new Thread(runnable);
		myThread.start();
	}


	}
