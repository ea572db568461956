/*
 * Shows the upload queue as two lists read from the upload database: loader 0 holds pending rows
 * (status 0 or 2) and loader 1 holds uploaded rows (status 1) for the backup type passed in the
 * launch intent. Two broadcast receivers, registered in onResume and unregistered in onPause,
 * update the progress bar of the matching visible row and reload both loaders. When an upload
 * ends, its row is marked as uploaded or sent back to pending. If the quota was flagged full at
 * launch, an AsyncTask posts the stored credentials to the account-info endpoint and stores the
 * returned quota in preferences. handleAccountResult then shows the quota dialog or starts an
 * upgrade-token fetch, and onResult opens the returned token in a browser.
 */
package com.dordero.android.ibackup.activity.upload;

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
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;

import com.dordero.android.ibackup.activity.AppDialogFragment;
import com.dordero.android.ibackup.activity.BaseActivity;
import com.dordero.android.ibackup.activity.DialogFragmentHandler;
import com.dordero.android.ibackup.activity.R;
import com.dordero.android.ibackup.activity.workmanager.FileUploadWorkManager;

import app.backup.notification.UploadListAdapter;
import app.backup.AppPreferences;
import app.backup.AccountLoginHelper;
import app.backup.TokenFetchTask;
import app.backup.Utility;
import app.backup.XmlResponseHandler;
import com.dordero.android.ibackup.activity.cursorloader.UploadSQLiteCursorLoader;
import com.dordero.android.ibackup.activity.database.DbUploadInfo;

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

import org.apache.http.client.ClientProtocolException;

import androidx.loader.content.Loader;

/**
 * Serves as the loader callback for both list queries and as the listener that receives the
 * upgrade token from TokenFetchTask.
 */
public class MyUploadQueueOtherFolder extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>, TokenFetchTask.ResultListener{
/**
 * Both loaders are set in onCreateLoader and again from initLoader in onCreate. The receivers,
 * onResume and deleteUploadQueue call forceLoad on them, and the receivers are registered only in
 * onResume, which runs after onCreate.
 */
private UploadSQLiteCursorLoader uploadLoader = null;
private UploadSQLiteCursorLoader otherLoader = null;
ListView listView;
UploadListAdapter adapter;
private boolean isLoading = false;
/**
 * drivePath and driveName come from the launch intent and are only passed on to the two selection
 * screens. backupType is the mime value that loader 1 binds into its query.
 */
private String drivePath = null;
private String backupType = null;
private String driveName = null;
private Button photoVideoButton;
private Button otherFilesButton;
/**
 * totalQuota and usedQuota hold raw byte counts as strings read from preferences; formatSize turns
 * them into the matching text fields.
 */
String totalQuota="";
String totalQuotaText="";
String usedQuotaText="";
String usedQuota="";
String lastError="";
String fileCount="";
String lastMessage="";
String statusText="";
private String uploadQuery="SELECT * FROM uploadinfo WHERE (uploadstatus=0 OR uploadstatus=2)";
/**
 * Created only when the quota was flagged full in onCreate. handleAccountResult reads its result,
 * and the back key cancels it.
 */
private AccountInfoTask accountInfoTask;
String baseUrl = "https://app.cloudvault.example";
TokenFetchTask upgradeTask;
/**
 * Pending rows have status 0 or 2. The sort puts photos first, then status 2 before 0, then rows
 * in _id order.
 */
String pendingFilter = "uploadstatus=0 OR uploadstatus=2";
String pendingSortOrder ="isphoto DESC, uploadstatus DESC,_id";
private ProgressDialog progressDialog = null;

    /**
     * Reloads both lists when the update-list action arrives. Exceptions are printed so that a
     * failed reload does not escape the receiver.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            try {
                uploadLoader.forceLoad();
                otherLoader.forceLoad();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
/**
 * Receives "STATUS:payload" from TokenFetchTask and always dismisses the upgrade dialog first. For
 * example, "SUCCESS:abc" opens the page with token abc, and "FAILED:msg" shows msg as a toast. A
 * string with no colon only dismisses the dialog. Because only result[1] is used, a payload that
 * itself contains a colon is cut at that colon.
 */
@Override
public void onResult(String s) {
    dismissUpgradeFragment();
    if (s.indexOf(":") != -1) {
        String[] result = s.split(":");
        String response = result[1];
        if (result[0].equalsIgnoreCase("SUCCESS")) {
            openBackupWebsite(response);
        } else {
            Utility.showShortToast(getApplicationContext(), response);

        }
    }
}

/**
 * Runs fetchAccountInfo off the main thread and then calls back into the activity it holds.
 * setActivity(null) detaches it so the callback is skipped.
 */
private class AccountInfoTask extends AsyncTask<Void, Void, Void>
{
        private String result = "";
        private MyUploadQueueOtherFolder activity;
        public AccountInfoTask(MyUploadQueueOtherFolder activity) {
                super();
            this.activity = activity;
        }

        @Override
        protected Void doInBackground(Void... params)
        {
                result =fetchAccountInfo();
                return null;
        }
        public String getResult()
        {
                return result;
        }
        @Override
        protected void onPostExecute(Void param)
        {
                super.onPostExecute(param);
                // The activity is null after onKeyDown has detached the task on back, so no dialog
                // or toast is shown for a screen that is closing.
                if(activity != null)
                    activity.handleAccountResult();
        }
        public void setActivity(MyUploadQueueOtherFolder activity)
        {
                this.activity = activity;
        }

        @Override
        protected void onPreExecute()
        {
                super.onPreExecute();
        }

}

/**
 * Each broadcast carries the source path, a progress value (0 when absent), the upload result text
 * and the server path. The receiver finds the visible row whose content description equals the
 * source path and updates it.
 */
private BroadcastReceiver progressReceiver = new BroadcastReceiver()
{
        @Override
        public void onReceive(Context context, Intent intent)
        {
                try{
                String srcPath = intent.getStringExtra("path");
                Integer progress = intent.getIntExtra("progress", 0);
                String uploadResult =intent.getStringExtra("uploadresult");
                String uploadedPath =intent.getStringExtra("uploadpath");

                // getChildCount covers only rows currently on screen. For a file whose row is
                // scrolled off, only the database update and reload below take effect.
                int size = listView.getChildCount();
                // find the list row whose content description is the uploaded file's path
                View curView = null;
                for (int i = 0; i <= size; i++)
                {
                        try
                        {
                                curView = listView.getChildAt(i);
                                // A mismatch resets curView to null, and exceptions from empty
                                // slots or rows without a description are swallowed. After the
                                // loop, curView is non-null only when a row matched.
                                if (curView.getContentDescription().equals(srcPath))
                                        break;
                                else
                                        curView = null;
                        }
                        catch (Exception ex)
                        {
                        }
                }
                ProgressBar progressBar = null;
                TextView messageText = null;
                if (curView != null)
                {
                        progressBar = (ProgressBar) curView.findViewById(R.id.id_upload_progress);
                        messageText = (TextView) curView.findViewById(R.id.id_upload_wait);
                }
                // Once progress arrives, the row shows its bar and hides its waiting text.
                if (progressBar != null)
                        progressBar.setVisibility(android.view.View.VISIBLE);
                if (messageText != null)
                        messageText.setVisibility(android.view.View.GONE);

                // A value of 100 or -1 ends the upload, and the result text then decides the
                // outcome. Any other value just moves the bar, for example 40 sets it to 40.
                if (progress == 100 || progress == -1)
                {
                    if (uploadResult != null && uploadResult.equalsIgnoreCase("SUCCESS"))
                    {
                        if (progressBar != null)
                            progressBar.setProgress(100);
                        // Marks the record as status "1" with today's date and the server path.
                        // Both lists then reload, so the row moves from the pending list to the
                        // uploaded list.
                        Utility.updateRecordWithDetails(getApplicationContext(), srcPath, "1", Utility.formatCurrentDate("yyyy-MM-dd"), uploadedPath);
                        uploadLoader.forceLoad();
                        otherLoader.forceLoad();
                    }
                    else if (uploadResult != null && uploadResult.equalsIgnoreCase("Your account has exceeded the quota. Upgrade to continue."))
                    {
                        // On the quota message the record goes back to status "0" (pending), both
                        // lists reload, and quota dialog 1 is shown.
                        Utility.updateRecordWithDetails(getApplicationContext(), srcPath, "0", Utility.formatCurrentDate("yyyy-MM-dd"), uploadedPath);
                        uploadLoader.forceLoad();
                        otherLoader.forceLoad();
                        showQuotaDialog(1);
                    } else
                    {
                        // Any other final result only fills the bar. The record is left as it is.
                        if (progressBar != null)
                            progressBar.setProgress(100);
                    }
                } else if (progressBar != null)
                    progressBar.setProgress(progress);
                }catch(Exception ex){ex.printStackTrace();}
        }

};
/**
 * Set from the passcode preference in onNewIntent, set to true in onPause unless this screen
 * started another one, and cleared by the startActivity overrides.
 */
boolean needsPasscode = false;
    /**
     * Asks Utility.resetQuotaState whether uploads may continue at the current used and total
     * values. When they may not, it shows the "upgrade" dialog and fetches an upgrade token, and
     * onResult later dismisses that dialog. When they may, it stores isquotafull as "false" with a
     * synchronous commit.
     */
    private void checkQuotaAndUpgrade() {
        boolean quotaEnabled = Utility.resetQuotaState(getApplicationContext(), usedQuota, totalQuota);

        if (!quotaEnabled) {
            showUpgradeDialog(0);
            upgradeTask = new TokenFetchTask(getApplicationContext(), MyUploadQueueOtherFolder.this);
            // THREAD_POOL_EXECUTOR lets the token fetch run alongside other AsyncTasks instead of
            // waiting in the default serial queue.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                upgradeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "upgrade");
            else
                upgradeTask.execute("upgrade");
        } else {
            SharedPreferences.Editor editor = AppPreferences.getPreferences().edit();
            editor.putString("isquotafull","false");
            editor.commit();
        }
    }

/**
 * Sends uid and pwd as a form-encoded POST, adding pvtkey only when the key is non-empty, and
 * returns the response stream, gunzipped when the server answers with gzip. The caller must close
 * the stream.
 */
private InputStream postAccountRequest(final String endPoint, final String loginId, final String password, final String puvateKey) throws ClientProtocolException, IOException
{
        // A null key is treated as empty, so pvtkey is left out of the form.
        String key=puvateKey;
        if(key == null)
                key="";
        try
        {
                // Each value is URL-encoded as UTF-8, so characters such as & or = in a password
                // cannot break the form fields.
                String params = "uid=" + URLEncoder.encode(loginId, "UTF-8") + "&pwd=" + URLEncoder.encode(password, "UTF-8");
                if(!key.equals(""))
                        params+="&pvtkey="+URLEncoder.encode(key, "UTF-8");
                URL url = new URL(endPoint);
                HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
                try
                {
                        // Certificate setup errors become an IOException carrying the
                        // client-certificate resource text. fetchAccountInfo compares against that
                        // exact message to tell them apart from network failures.
                        connection.setSSLSocketFactory(Utility.createPingSocketFactory(getApplicationContext()));
                }
                catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | KeyManagementException e)
                {
                        throw new IOException(getApplicationContext().getResources().getString(R.string.client_certificate_exception));
                }

                connection.setRequestMethod("POST");
                connection.setRequestProperty("Accept-Encoding", "gzip");
                connection.setUseCaches(false);
                connection.setDoInput(true);
                connection.setDoOutput(true);

                // Send POST output.
                DataOutputStream printout = new DataOutputStream(connection.getOutputStream());
                try
                {
                        printout.writeBytes(params);
                        printout.flush();
                }
                catch (IOException e)
                {
                        // On a write failure the connection is dropped before the exception is
                        // rethrown. The finally block still closes the output stream.
                        connection.disconnect();
                        throw e;
                }
                finally
                {
                        printout.close();
                }
                // getInputStream throws IOException for HTTP error responses, and that exception
                // goes to the caller.
                InputStream input = connection.getInputStream();
                // wrap the input stream if compression is enabled
                String contentEncodingValue = connection.getContentEncoding();
                // The response is wrapped for gzip only when the server declares gzip, even though
                // gzip is always requested.
                if (contentEncodingValue != null && contentEncodingValue.equalsIgnoreCase("gzip"))
                {
                        input = new GZIPInputStream(input);
                }
                return input;

        }
        catch (ClientProtocolException e)
        {
                // The exception is rethrown with only its message kept.
                throw new ClientProtocolException(e.getMessage());
        }
        catch (IOException e)
        {
                throw e;
        }

}
@Override
public Loader<Cursor> onCreateLoader(int id, Bundle args)
{
    // Each id gets a new loader over the upload table. An unknown id returns null.
    UploadSQLiteCursorLoader loader =null;
    DbUploadInfo uploadDao = new DbUploadInfo(getApplicationContext());
    switch (id)
    {
        case 0: {
            // Loader 0 has no selection arguments; pendingFilter is used as the whole selection.
            loader = new UploadSQLiteCursorLoader(getApplicationContext(), uploadDao, "", null,
                    pendingFilter, null, pendingSortOrder);
            uploadLoader=loader;
            break;
        }
        case 1: {
            // The mime type is bound as an argument when backupType is set. Without a backup type,
            // no argument array is passed.
            String uploadStatusSql = backupType != null ? "uploadstatus =1 AND uploadfilemime = ?" : "uploadstatus =1 AND uploadfilemime = NULL";
            String[] uploadStatusArgs = backupType != null ? new String[] { backupType } : null;
            loader = new UploadSQLiteCursorLoader(getApplicationContext(), uploadDao, "", null, uploadStatusSql, uploadStatusArgs, "isphoto,_id DESC");
            otherLoader=loader;
            break;
        }
        default:
    }
    return loader;
}
/**
 * Appends the token to the fixed page address and hands it to whatever app handles ACTION_VIEW.
 * This goes through the overridden startActivity, so the passcode flag is cleared here too.
 */
public void openBackupWebsite(String url)
{
    String tempUrl = "https://www5.cloudvault.example/newbackup/desktop/Auto?token="+url;
    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(tempUrl));
    startActivity(browserIntent);
}
/**
 * Returns "SUCCESS" or an error message, or null once a server-address refresh has started.
 * "Server not responding" is returned when the body is blank. On success the quota values are
 * saved to preferences. It runs on the AsyncTask thread.
 */
private String fetchAccountInfo()
{
        String result = "Server not responding";
        SharedPreferences pref = AppPreferences.getPreferences();
        String userName = pref.getString("username", "");
        String passWord = pref.getString("password", "");
        String serverName = pref.getString("servername", "");
        String encPassWord = pref.getString("encpassword", "");
        // A stored encrypted password is decrypted and sent as the pvtkey field.
        if(encPassWord != null && !encPassWord.equalsIgnoreCase("")){
            encPassWord = Utility.decryptPassword(getApplicationContext(), encPassWord);
        }
        String endpoint = "https://" + serverName + "/newbackup/appjsp/LiteAccountInfo.jsp";
        InputStream input = null;
        ByteArrayOutputStream resultStream = null;

        try
        {
                // The whole body is read in 8 KB chunks until read returns -1, and only then is it
                // decoded and parsed.
                input = postAccountRequest(endpoint, userName, passWord,encPassWord);
                resultStream = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                while (true)
                {
                        int len = input.read(buffer);
                        if (len < 0)
                        {
                                byte[] data = resultStream.toByteArray();
                                String strRs = null;
                                strRs = new String(data, "UTF-8");
                                if (strRs.trim().equals(""))
                                {
                                        return result;
                                }

                                int operationType = 8;
                                XmlResponseHandler myXMLHandler = new XmlResponseHandler(operationType, getApplicationContext());
                                myXMLHandler.parseString(strRs);
                                result = myXMLHandler.getResult();
                                if (result.equalsIgnoreCase("SUCCESS"))
                                {

                                        ArrayList<Hashtable<String, String>> responseList = myXMLHandler.getItems();
                                        if (responseList != null && responseList.size() > 0)
                                        {
                                                Hashtable<String, String> tempSettings = responseList.get(0);
                                                String totQuota = tempSettings.get("totalquota");
                                                String usQuota = tempSettings.get("usedquota");
                                                String fileSize = tempSettings.get("filecount");
                                                // Preferences change only when totalquota is
                                                // present. usedquota and filecount are written as
                                                // received, which may be null.
                                                if (totQuota != null)
                                                {
                                                        SharedPreferences.Editor editor = pref.edit();
                                                        editor.putString("totalquota", totQuota);
                                                        editor.putString("usedquota", usQuota);
                                                        editor.putString("filecount", fileSize);
                                                        editor.commit();
                                                }
                                        }
                                        // Sets the result to exactly "SUCCESS", whatever case the
                                        // server used, because handleAccountResult compares
                                        // against it.
                                        result = "SUCCESS";
                                }
                                else if (result.indexOf("INVALID SERVER ADDRESS") != -1)
                                {
                                        // A null result tells handleAccountResult to stay silent
                                        // while the address lookup runs in the background.
                                        resendCredentials();
                                        result = null;
                                }
                                else
                                {
                                        result = myXMLHandler.getErrorMessage();
                                }
                                break;
                        }
                        resultStream.write(buffer, 0, len);
                }
        }
        catch (ClientProtocolException ex)
        {
                result = "Protocol not working(401 Unauthorised.) ";
        }
        catch (IOException ex)
        {
                String certMessage = getApplicationContext().getResources().getString(R.string.client_certificate_exception);
                // Shows the certificate message when the IOException came from the socket-factory
                // setup, and a generic connectivity message for every other IOException.
                result = certMessage.equals(ex.getMessage()) ? certMessage : "No Internet Connection";
        }
        catch (Exception ex)
        {
                result = "Operation failed.Try again.";
        }
        finally
        {
                try
                {
                        if (input != null)
                                input.close();
                        if (resultStream != null)
                                resultStream.close();
                }
                catch (Exception ex)
                {
                        ex.printStackTrace();
                }
        }
        return result;
}
/**
 * Parses a byte count and scales it to GB, MB or KB, rounded half-up to two places. Text that
 * cannot be parsed counts as 0 and gives "0.0 KB". For example, "1610612736" gives 1.5 GB, while
 * exactly 1048576 is not above the MB limit and gives "1024.0 KB".
 */
private String formatSize(String str)
{
        double size = 0;
        String result = "";
        try
        {
                size = Double.valueOf(str);

        }
        catch (Exception ex)
        {
        }

        if (size > (1024 * 1024 * 1024))
        {
                BigDecimal dp= new BigDecimal(size /(1024 * 1024 * 1024)).setScale(2, BigDecimal.ROUND_HALF_UP);
                result = dp.doubleValue() + " GB";
        }
        else if (size > (1024 * 1024))
        {
                BigDecimal dp= new BigDecimal(size /(1024 * 1024)).setScale(2, BigDecimal.ROUND_HALF_UP);
                result = dp.doubleValue() + " MB";
        }
        else
        {
                BigDecimal dp= new BigDecimal(size / 1024).setScale(2, BigDecimal.ROUND_HALF_UP);
                result = dp.doubleValue() + " KB";
        }
        return result;
}

/**
 * Runs the server-address lookup on a new thread with the stored username and password. Nothing
 * waits for it or reads its result here.
 */
private void resendCredentials()
{
        Runnable runnable = new Runnable()
        {
                public void run()
                {
                        SharedPreferences pref = AppPreferences.getPreferences();
                        String userName = pref.getString("username", "");
                        String password = pref.getString("password", "");
                        AccountLoginHelper.fetchServerAddress(userName, password, getApplicationContext());
                }
        };
        Thread thread = new Thread(runnable);
        thread.start();
}


@Override
public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
{
    // The count is read and then discarded; both ids fall through to the redraw below.
    int lid = loader.getId();
    switch (lid)
    {
        case 0:
        case 1: {
             int count = cursor.getCount();
        }
    }
    // Whichever loader finished, the adapter redraws. UploadListAdapter needs a MyUploadQueue, so
    // this screen sets none.
    if (adapter != null)
        adapter.notifyDataSetChanged();
}

@Override
public void onLoaderReset(Loader<Cursor> loader)
{
    loader.getId();
}

/**
 * Runs on the main thread from onPostExecute. On success, the quota fields are taken from
 * preferences, falling back to the current values. It shows quota dialog 1 when resetQuotaState
 * says uploads are blocked, and otherwise calls checkQuotaAndUpgrade, which asks resetQuotaState
 * again.
 */
public void handleAccountResult()
{
        String result=accountInfoTask.getResult();

        if(result != null && result.equalsIgnoreCase("SUCCESS"))
        {
                SharedPreferences pref = AppPreferences.getPreferences();
                totalQuota = pref.getString("totalquota", totalQuota);
                usedQuota = pref.getString("usedquota", usedQuota);
                totalQuotaText=formatSize(totalQuota);
                usedQuotaText =formatSize(usedQuota);
            boolean quotaEnabled = Utility.resetQuotaState(getApplicationContext(), usedQuota, totalQuota);
            if (!quotaEnabled) {
                showQuotaDialog(1);
            } else {
                checkQuotaAndUpgrade();
            }
        }
        else
        {
                // no message to show; the server address is already being refreshed
                if (result == null)
                        return;
                // An invalid login is matched as a case-insensitive substring and the other
                // credential errors as whole strings. Each of them clears stored data and restarts
                // through Utility.clearAllAndRestart.
                if (result != null && result.toLowerCase().indexOf("invalid username or password") != -1
                                || result.equalsIgnoreCase("INVALID PASSWORD") || result.equalsIgnoreCase("INVALID USER")
                                || result.equalsIgnoreCase("you are trying to access a canceled account."))
                {
                        Utility.clearAllAndRestart(getApplicationContext());
                        Toast.makeText(getApplicationContext(), "Enter a valid username/email or password to access your account", Toast.LENGTH_SHORT).show();
                }
                else if (result.indexOf("INVALID SERVER ADDRESS") != -1)
                {
                        resendCredentials();
                }
                else if (result.equalsIgnoreCase("AUTHENTICATION FAILED"))
                {
                        Utility.clearAllAndRestart(getApplicationContext());
                        Utility.showShortToast(getApplicationContext(), getApplicationContext().getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
                }
                else if (result.equalsIgnoreCase("ACCOUNT NOT YET CONFIGURED"))
                {

                        Utility.clearAllAndRestart(getApplicationContext());
                        Utility.showShortToast(getApplicationContext(), getResources().getString(R.string.account_not_yet_configured));
                }
                else if (result.indexOf("Your account is temporarily unavailable") != -1)
                {
                        Utility.showShortToast(getApplicationContext(), getApplicationContext().getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
                }
                else
                {
                        // Any unrecognized message is shown to the user as it was received.
                        Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT).show();
                }
        }
}
@Override
public void onConfigurationChanged(final Configuration newConfig)
{
        super.onConfigurationChanged(newConfig);
}
@Override
protected void onCreate(Bundle savedInstanceState)
{
        // BaseActivity takes the class name along with the saved state.
        super.onCreate(savedInstanceState,this.getClass().getName());
        setContentView(R.layout.uploadqueue_otherfolder);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.app_name);
        toolbar.setPadding(0, 0, 0, 0);
        toolbar.setContentInsetsAbsolute(0, 0);

        setSupportActionBar(toolbar);
        ActionBar actionBar=getSupportActionBar();

        if (actionBar != null)
        {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowHomeEnabled(true);
        }
        Utility.setStatusBarColor(getWindow(),ContextCompat.getColor(this, R.color.statusbar_color));
        photoVideoButton=(Button)findViewById(R.id.id_photo_video);
        otherFilesButton=(Button)findViewById(R.id.otherfiles);

        listView = findViewById(R.id.upload_listview);
        // The extras are optional. Without them, the drive fields and backupType stay null and
        // loader 1 passes no argument.
        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            drivePath = extras.getString("drivepath");
            driveName = extras.getString("drivename");
        }
        if (extras != null) {
            backupType = extras.getString("backuptype");
        }
        // The receivers and the remove item reload both loaders (loader 1 reads backupType).
        // After a recreate initLoader hands back the kept loaders.
        uploadLoader = (UploadSQLiteCursorLoader) getSupportLoaderManager().initLoader(0, null, this);
        otherLoader = (UploadSQLiteCursorLoader) getSupportLoaderManager().initLoader(1, null, this);

        photoVideoButton.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    // Both buttons open a selection screen with the same drive path and name, and
                    // then finish this screen. Because they use the overridden startActivity,
                    // leaving this way does not set the passcode flag.
                    Intent mediaIntent = new Intent(getApplicationContext(), LoadGalleryForSelectiveBackupActivity.class);
                    mediaIntent.putExtra("type", "image");
                    mediaIntent.putExtra("drivepath", drivePath);
                    mediaIntent.putExtra("drivename", driveName);
                    startActivity(mediaIntent);
                    finish();
                }

        });

        otherFilesButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                Intent othersIntent = new Intent(getApplicationContext(), OtherFilesUploadActivity.class);
                othersIntent.putExtra("drivepath", drivePath);
                othersIntent.putExtra("drivename", driveName);
                startActivity(othersIntent);
                finish();
            }

        });

        // Account info is fetched only when the quota is already flagged full. Otherwise no quota
        // check runs on this screen.
        if(Utility.isQuotaFull(this)){
            accountInfoTask = new AccountInfoTask(MyUploadQueueOtherFolder.this);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                accountInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            else
                accountInfoTask.execute();
        }

}


@Override
public boolean onCreateOptionsMenu(Menu menu)
{
        return super.onCreateOptionsMenu(menu);
}
@Override
protected void onDestroy()
{
        super.onDestroy();
}

@Override
public boolean onKeyDown(int keyCode, KeyEvent event)
{
        // The back key is passed to super first. Then any running account task is interrupted and
        // detached so handleAccountResult cannot run against this finishing screen.
        boolean handled = super.onKeyDown(keyCode, event);
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
                if (accountInfoTask != null)
                {
                        accountInfoTask.cancel(true);
                        accountInfoTask.setActivity(null);
                }

        }
        return handled;
}

/**
 * Only refreshes the passcode flag, where "y" (any case) means it is required. super and setIntent
 * are not called, so getIntent still returns the launch intent and backupType is not reread.
 */
@Override
protected void onNewIntent(Intent intent)
{
        // the passcode is required when it is enabled in the preferences
        SharedPreferences pref = AppPreferences.getPreferences();
        String passcodeStatus = pref.getString("showPasscode", "");
        if (passcodeStatus.equalsIgnoreCase("y"))
                needsPasscode = true;
        else
                needsPasscode = false;

}

@Override
public boolean onOptionsItemSelected(final MenuItem item)
{
        int id = item.getItemId();
        switch (id)
        {
                // The remove item clears the pending queue. Like the home case, it still falls
                // through to super.
                case R.id.menu_removephoto:
                        deleteUploadQueue();
                        break;
                case android.R.id.home:
                        finish();
                        break;
        }


        return super.onOptionsItemSelected(item);
}

@Override
protected void onPause()
{
        // Unregistering here means no row updates or reloads arrive while the screen is paused.
        // onResume registers the receivers again.
        super.onPause();
        Utility.unregisterReceiverCompat(getApplicationContext(), progressReceiver);
        Utility.unregisterReceiverCompat(getApplicationContext(), refreshReceiver);
        if(!activityStarted)
        {
                needsPasscode = true;
        }

}

@Override
protected void onResume()
{
        super.onResume();

        // Only tablets force both lists to reload on every resume. The null check covers a resume
        // before either loader exists.
        if(Utility.isTabletDevice(getApplicationContext()))
        {
            if(uploadLoader != null && otherLoader != null){
                uploadLoader.forceLoad();
                otherLoader.forceLoad();
            }
        }
        // The progress action and the update-list action are separate strings and feed different
        // receivers.
        Utility.registerReceiverCompat(getApplicationContext(), progressReceiver, new IntentFilter("com.dordero.android.ibackup.upload.MyUploadQueue"));
        Utility.registerReceiverCompat(getApplicationContext(), refreshReceiver, new IntentFilter("com.dordero.android.ibackup.upload.MyUploadQueue.Updatelist"));

}

@Override
protected void onStart()
{
        super.onStart();
}

@Override
protected void onStop()
{
        super.onStop();
}
/**
 * Only the two start overrides ever set this to true, and nothing shown sets it back. Once this
 * screen has started another, onPause no longer sets needsPasscode.
 */
boolean activityStarted = false;
@Override
public boolean isStartActivityCalled()
{
        return activityStarted;
}


/**
 * Leaving for a screen this activity opened clears the passcode flag and records that a start
 * happened, so onPause does not set the flag again.
 */
@Override
public void startActivity(Intent intent)
{
        needsPasscode = false;
        activityStarted = true;
        super.startActivity(intent);
}

@Override
public void startActivityForResult(Intent intent, int requestCode)
{
        needsPasscode = false;
        activityStarted = true;
        super.startActivityForResult(intent, requestCode);
}
/**
 * Only when the pending list is non-empty does it update the device entry and cancel every
 * scheduled upload. Only the pending list is reloaded; the uploaded list is left as it is.
 */
public void deleteUploadQueue()
{
    ArrayList<String> pendingMedia = Utility.getPendingList(getApplicationContext());
    if (pendingMedia != null && pendingMedia.size() > 0) {
        Utility.updateDeviceEntry(getApplicationContext(), "0", "0", "2");
        FileUploadWorkManager.cancelAllUploads(getApplicationContext(), "");
    }
    uploadLoader.forceLoad();
}
/**
 * Removes the dialog that showUpgradeDialog added under the "upgrade" tag. If none is attached, it
 * does nothing.
 */
void dismissUpgradeFragment() {
    Fragment dialog = getSupportFragmentManager().findFragmentByTag("upgrade");
    if (dialog != null) {
        getSupportFragmentManager().beginTransaction().remove(dialog).commit();
    }
}
/**
 * Shows a DialogFragmentHandler for the given message tag, first removing any fragment already
 * added as "dialog".
 */
public void showQuotaDialog(int tag) {
    // Removing the old dialog and showing the new one in one transaction keeps two "dialog"
    // fragments from being attached at once.
    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
    Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
    if (prev != null) {
        ft.remove(prev);
    }
    DialogFragmentHandler newFragment;
    newFragment = new DialogFragmentHandler(tag);
    newFragment.show(ft, "dialog");
}
/**
 * The "upgrade" tag is what dismissUpgradeFragment looks up when onResult arrives.
 */
void showUpgradeDialog(int msgId) {
    AppDialogFragment appDialogFragment=new AppDialogFragment(msgId);
    appDialogFragment.show(getSupportFragmentManager(), "upgrade");

}
}
