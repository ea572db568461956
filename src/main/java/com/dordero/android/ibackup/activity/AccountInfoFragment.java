/*
 * Shows account settings (username, plan, app version, storage used and a cellular-upload toggle),
 * read from saved preferences and refreshed over the network. onCreateView fills the views from
 * cached values, then starts QuotaTask. Its background fetchAccountQuota posts credentials through
 * postRequest, parses the XML reply and writes new quota values back to preferences;
 * updateQuotaDisplay then runs on the main thread and either redraws the quota or reacts to the
 * error text. Row clicks go through onClick to a password change, help, problem reporting via a
 * share chooser, or an upgrade flow in which TokenFetchTask hands a token to onResult, which opens
 * a web page with it.
 */
package com.dordero.android.ibackup.activity;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.backup.AppPreferences;
import app.backup.AccountLoginHelper;
import app.backup.ShareChooserFragment;
import app.backup.TokenFetchTask;
import app.backup.Utility;
import app.backup.XmlResponseHandler;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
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

public class AccountInfoFragment extends BaseFragment implements View.OnClickListener,
        TokenFetchTask.ResultListener, AppDialogFragment.ConfirmListener, ShareChooserFragment.ShareTargetListener {
    private CheckBox cellularCheckBox;
    private ImageButton backButton;
    private RelativeLayout changePasswordRow, uploadNetworkRow, upgradeAccountRow, helpRow,
            reportProblemRow;
    /**
     * Read back by updateQuotaDisplay to get the status, so it must still point at the task that
     * just finished; onDestroyView cancels and clears it.
     */
    private QuotaTask quotaTask;
    private View rootView;
    /**
     * These start as empty strings so the preference fallbacks and the equals checks below never
     * see null.
     */
    String totalQuota = "", username = "", placeholder = "", usedQuota = ""
            , accountType = "", appVersion;
    private SharedPreferences prefs, uploadPrefs;
    private TextView usernameText, planText, usedQuotaText, appVersionText;
    /**
     * authToken holds the token from the last successful onResult and is reused by onConfirm.
     */
    String authToken, planType;
    TokenFetchTask tokenTask;
    /**
     * Built in reportProblem and kept until the share chooser calls startShare, because the email
     * is only sent then.
     */
    private String deviceInfo;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance across configuration changes; onDestroyView clears the dialog's
        // dismiss message so the retained dialog is not closed when its view is torn down.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        prefs = AppPreferences.getPreferences();
        // Only set when shown as a dialog: back closes it, a tap outside does not.
        if (getDialog() != null) {
            getDialog().setTitle(R.string.menu_settings);
            getDialog().setCancelable(true);
            getDialog().setCanceledOnTouchOutside(false);
        }
        rootView = inflater.inflate(R.layout.accountinfo, container, false);
        usernameText = rootView.findViewById(R.id.id_username_val);
        planText = rootView.findViewById(R.id.id_plan_val);
        usedQuotaText = rootView.findViewById(R.id.id_usedquota_val);
        appVersionText = rootView.findViewById(R.id.id_appversion_val);
        changePasswordRow = rootView.findViewById(R.id.id_row_changepwd);
        uploadNetworkRow = rootView.findViewById(R.id.id_row_uploadnetwork);
        upgradeAccountRow = rootView.findViewById(R.id.id_row_upgrade_acct);
        helpRow = rootView.findViewById(R.id.id_row_help);

        cellularCheckBox = rootView.findViewById(R.id.checkbox_cellular);

        reportProblemRow = rootView.findViewById(R.id.id_row_reportproblem);

        if (backButton != null)
            backButton.setOnClickListener(this);
        changePasswordRow.setOnClickListener(this);
        uploadNetworkRow.setOnClickListener(this);
        upgradeAccountRow.setOnClickListener(this);
        helpRow.setOnClickListener(this);
        reportProblemRow.setOnClickListener(this);
        //Remove upgrade account option for S type users
        accountType = prefs.getString("accounttype", accountType);
        if (accountType.equalsIgnoreCase("S")) {
            upgradeAccountRow.setVisibility(View.GONE);
        }
        username = prefs.getString("username", "");
        usernameText.setText(username);
        planType = prefs.getString("plantype", "");
        planText.setText(planType);

        appVersion = Utility.getVersionName(requireActivity().getApplicationContext());
        appVersionText.setText("" + appVersion);

        totalQuota = prefs.getString("totalquota", "");
        usedQuota = prefs.getString("usedquota", "");
        uploadPrefs = requireActivity().getSharedPreferences(Utility.getPreferenceName(requireActivity().getApplicationContext()), Context.MODE_PRIVATE);
        uploadPrefs.getBoolean("Autocameraupload", false);
        String uploadNetworkMethod = uploadPrefs.getString("UploadMethod", "");
        // UploadMethod holds "wifi" or "wifi+data" as written by onClick, so any value containing
        // "data" ticks the cellular box.
        if (uploadNetworkMethod.contains("data"))
            cellularCheckBox.setChecked(true);
        else
            cellularCheckBox.setChecked(false);
        //Don't show upload network row if there is no phone service
        if (!Utility.hasPhoneService(requireActivity().getApplicationContext()))
            uploadNetworkRow.setVisibility(View.GONE);

        // A missing or zero total means no quota fetch has succeeded yet, so a placeholder is
        // shown until QuotaTask finishes; otherwise the cached values are formatted and shown at
        // once.
        if (totalQuota.equals("") || totalQuota.equals("0")) {
            usedQuotaText.setText(" Loading...");
        } else {
            totalQuota = Utility.formatSizeCompact(totalQuota);
            usedQuota = Utility.formatSizeString(usedQuota);

            usedQuotaText.setText(usedQuota + " of " + totalQuota);
        }
        quotaTask = new QuotaTask(this);
        // From API level 14 the thread pool is used so the fetch does not wait behind other tasks
        // on the default serial executor; below that plain execute is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            quotaTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            quotaTask.execute();
        }
        return rootView;
    }

    /**
     * Sends the credentials as a form-encoded POST body and returns the response stream, unwrapped
     * from gzip when the server compressed it; the caller must close it. serverURL must be https
     * because the connection is cast to HttpsURLConnection. Example: user "a b" and password "x"
     * give uid=a+b&pwd=x, with &pvtkey=... added only when pvtKey is not empty.
     */
    private InputStream postRequest(String serverURL, String username, String password, String pvtKey) throws ClientProtocolException, IOException {
        URL url;
        String param;
        URLConnection uRLConnection = null;
        DataOutputStream os;
        InputStream is;
        try {
            param = "uid=" + URLEncoder.encode(username, "UTF-8") + "&pwd="
                    + URLEncoder.encode(password, "UTF-8");
            if (!pvtKey.equals(""))
                param += "&pvtkey=" + URLEncoder.encode(pvtKey, "UTF-8");
            url = new URL(serverURL);
            uRLConnection = url.openConnection();
            try {
                ((HttpsURLConnection) uRLConnection)
                        .setSSLSocketFactory(Utility.createPingSocketFactory(requireActivity().getApplicationContext()));
            } catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
                // Certificate setup failures become an IOException carrying the
                // client_certificate_exception text, which fetchAccountQuota compares against to
                // tell them apart from lost connectivity.
                throw new IOException(requireActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            }
            HttpsURLConnection urlConnection = (HttpsURLConnection) uRLConnection;
            urlConnection.setRequestMethod("POST");
            // Asking for gzip by hand turns off the connection's transparent decompression, hence
            // the GZIPInputStream below.
            urlConnection.setRequestProperty("Accept-Encoding", "gzip");
            urlConnection.setRequestProperty("User-Agent", "IBackup-Android(" + Utility.getVersionName(requireActivity().getApplicationContext()) + ")");

            uRLConnection.setUseCaches(false);
            uRLConnection.setDoInput(true);
            uRLConnection.setDoOutput(true);

            // Writing the body sends the request; getInputStream then waits for the reply and
            // throws IOException on network errors or error statuses.
            os = new DataOutputStream(uRLConnection.getOutputStream());
            os.writeBytes(param);
            os.flush();
            os.close();

            is = uRLConnection.getInputStream();

            String contentEncoding = uRLConnection.getContentEncoding();

            if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
                return new GZIPInputStream(is);
            }
            return is;
        } catch (ClientProtocolException e) {
            throw new ClientProtocolException(e.getMessage());
        } catch (IOException e) {
            throw e;
        }

    }

    /**
     * Lines are joined with <br> because sendFeedbackEmail passes the text through Html.fromHtml;
     * appVersion is the value set in onCreateView.
     */
    private String buildDeviceInfo() {
        String deviceInfo = "UserName : " + AppPreferences.getPreferences().getString("username", "") + "<br>";
        deviceInfo += "Version : " + appVersion + "<br>";
        deviceInfo += "Android Api Level : " + Build.VERSION.SDK_INT + "<br>";
        deviceInfo += "Model Name : " + Build.MODEL + "<br>";
        return deviceInfo;
    }

    /**
     * Runs on QuotaTask's background thread and returns the status that updateQuotaDisplay acts
     * on: "SUCCESS", a server error message, a fixed text for network or protocol failures, or
     * null when an invalid server address started a resync. On success the quota values go into
     * preferences, and the main thread reads them from there rather than from the return value.
     */
    private String fetchAccountQuota() {
        SharedPreferences prefs = AppPreferences.getPreferences();
        String result = null;

        String username = prefs.getString("username", "");
        String password = prefs.getString("password", "");
        String serverAddress = prefs.getString("servername", "");

        String encPassword;
        encPassword = prefs.getString("encpassword", "");
        // A stored encrypted password is decrypted and sent as pvtkey; when none is stored, the
        // empty string keeps postRequest from adding that field.
        if (encPassword != null && !encPassword.equalsIgnoreCase(""))
            encPassword = Utility.decryptPassword(requireActivity().getApplicationContext(), encPassword);
        String method = "/evs/getAccountQuota";
        String url = "https://" + serverAddress + "/sc" + method;
        InputStream inputStream = null;
        ByteArrayOutputStream bos = null;
        try {
            inputStream = postRequest(url, username, password, encPassword);
            bos = new ByteArrayOutputStream();

            byte[] buf = new byte[8 * 1024];
            int nRead;
            // read returns -1 only at the end of the stream, so the loop copies the whole body
            // into bos in 8 KiB chunks.
            while ((nRead = inputStream.read(buf)) >= 0) {
                bos.write(buf, 0, nRead);
            }

            byte[] response = bos.toByteArray();
            String ans = new String(response, "UTF-8");
            // A blank body is reported as a failure rather than parsed.
            if (ans.trim().equals(""))
                result = "Server not responding";
            else {
                XmlResponseHandler responseHandler;
                responseHandler = new XmlResponseHandler(8, requireActivity().getApplicationContext());
                responseHandler.parseString(ans);
                String res = responseHandler.getResult();
                if (res.equalsIgnoreCase("SUCCESS")) {
                    ArrayList<Hashtable<String, String>> items =
                            responseHandler.getItems();
                    // SUCCESS is returned even when no items came back; preferences change only
                    // when the first item carries a totalquota.
                    if (items != null && items.size() > 0) {
                        Hashtable<String, String> quotaItem = items.get(0);

                        String totalQuota = quotaItem.get("totalquota");
                        String usedQuota = quotaItem.get("usedquota");
                        String fileCount = quotaItem.get("filecount");

                        if (totalQuota != null)
                        {
                            SharedPreferences.Editor ed = prefs.edit();
                            ed.putString("totalquota", totalQuota);
                            ed.putString("usedquota", usedQuota);
                            ed.putString("filecount", fileCount);

                            // commit writes synchronously, which suits this background thread
                            // since updateQuotaDisplay reads the values right after.
                            ed.commit();
                        }
                    }

                    result = "SUCCESS";


                } else if (res.indexOf("INVALID SERVER ADDRESS") != -1) {
                    // result stays null here, so the main thread shows nothing while the address
                    // is looked up again.
                    resyncAccountInBackground();
                } else {
                    result = responseHandler.getErrorMessage();
                }

            }
        } catch (ClientProtocolException e) {
            result = "Protocol not working(401 Unauthorised.) ";
        } catch (IOException e) {
            String certMessage = requireActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception);
            // Only the certificate text is passed through; any other IOException, including HTTP
            // error statuses, is reported as lost connectivity.
            result = certMessage.equals(e.getMessage()) ? certMessage : "No Internet Connection";
        } catch (Exception e) {
            // Any other failure while parsing gives a generic retry message instead of reaching
            // the task.
            result = "Operation failed.Try again.";
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (bos != null) {
                    bos.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    // Looks up the account's server address again on a separate thread.
    private void resyncAccountInBackground() {
        // No result returns to the fragment, so a plain thread is enough; requireActivity runs on
        // that thread, so the fragment must still be attached when it starts.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                SharedPreferences prefs = AppPreferences.getPreferences();
                AccountLoginHelper.fetchServerAddress(prefs.getString("username", ""),
                        prefs.getString("password", ""), requireActivity().getApplicationContext());
            }
        };

        new Thread(runnable).start();
    }

    /**
     * Targets the component picked in the share chooser so that app opens directly, with
     * deviceInfo as the HTML body; without a matching handler a toast is shown instead.
     */
    private void sendFeedbackEmail(String deviceInfo, ComponentName component) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("text/html");
        emailIntent.setComponent(component);
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@vault.example"});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "IBackup for Android Feedback");
        emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(deviceInfo));
        try {
            startActivity(emailIntent);
        } catch (ActivityNotFoundException ex) {
            Utility.showShortToast(requireActivity().getApplicationContext(), "There are no email clients installed.");
        }
    }

    private void openHelp() {
        // The settings dialog is dismissed before the help screen starts, so it is not showing on
        // return.
        dismiss();
        Intent helpIntent = new Intent(requireActivity(), MyHelpActivity.class);
        startActivity(helpIntent);

    }

    private void showChangePasswordDialog() {
        ChangePasswordFragment changePasswordFragment = new ChangePasswordFragment();
        // Uses the "dialog" tag shared with the share chooser, which dismissFeedbackDialog looks
        // up.
        changePasswordFragment.show(getParentFragmentManager(), "dialog");
    }

    private void reportProblem() {
        // Connectivity is checked before any targets are offered; the "mail" argument is passed to
        // ShareChooserFragment in its arguments.
        if (Utility.isNetworkAvailable(requireActivity().getApplicationContext())) {
            deviceInfo = buildDeviceInfo();
            Bundle argument = new Bundle();
            argument.putString("mail", "yes");
            showShareChooser(argument);
        } else {
            Utility.showShortToast(requireActivity().getApplicationContext(), "No Internet Connection");
        }
    }

    @Override
    public void startShare(Intent intent) {
        // Called by the share chooser once a target is picked: the chooser is closed, then the
        // email goes to the chosen app with the text saved by reportProblem.
        dismissFeedbackDialog();
        sendFeedbackEmail(deviceInfo, intent.getComponent());
    }

    /**
     * Opens a web page via ACTION_VIEW with the token appended to the query as given.
     */
    public void openDesktopAuth(String token) {
        AppPreferences.getPreferences().getString("user_location", "");
        String url = "https://www5.vault.example/newvault/desktop/Auto?token=" + token;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    /**
     * Shows an AppDialogFragment tagged "upgrade" while TokenFetchTask runs with the "upgrade"
     * argument; onResult removes that dialog when the reply arrives.
     */
    void startUpgrade() {
        showUpgradeDialog(0);
        tokenTask = new TokenFetchTask(requireActivity().getApplicationContext(), this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            tokenTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{"upgrade"});
        } else {
            tokenTask.execute(new String[]{"upgrade"});
        }
    }

    /**
     * Non-static, so it also holds the outer fragment; doInBackground calls fetchAccountQuota off
     * the main thread and onPostExecute hands control back on it. After cancel(true) in
     * onDestroyView, AsyncTask calls onCancelled instead of onPostExecute, so no update reaches a
     * destroyed view.
     */
    private class QuotaTask extends AsyncTask<Void, Void, Void> {
        private String result;
        private AccountInfoFragment fragment;

        public QuotaTask(AccountInfoFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            result = AccountInfoFragment.this.fetchAccountQuota();
            return null;
        }

        public String getResult() {
            return result;
        }

        @Override
        protected void onPostExecute(Void dump) {
            super.onPostExecute(dump);
            if (fragment != null)
                fragment.updateQuotaDisplay();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Reads the status from quotaTask rather than a parameter, so it must run while that field
     * still holds the finished task. Some checks ignore case and some look for substrings; invalid
     * credentials, a canceled account, failed authentication or an unconfigured account all wipe
     * saved state through Utility.clearAllAndRestart and then show a toast.
     */
    public void updateQuotaDisplay() {
        String res = quotaTask.getResult();
        // No result is left when the server address had to be looked up again
        if (res == null)
            return;
        if (res.equalsIgnoreCase("SUCCESS")) {
            // The quota is read again from preferences, where fetchAccountQuota stored it, and
            // formatted the same way as in onCreateView.
            String totalQuota = prefs.getString("totalquota", "");
            String usedQuota = prefs.getString("usedquota", "");

            totalQuota = totalQuota = Utility.formatSizeCompact(totalQuota);
            usedQuota = Utility.formatSizeString(usedQuota);

            usedQuotaText.setText(usedQuota + " of " + totalQuota);

        } else if (res.toLowerCase().indexOf("invalid username or password") != -1 || res.equalsIgnoreCase("INVALID PASSWORD") || res.equalsIgnoreCase("INVALID USER")) {
            Utility.clearAllAndRestart(getContext());
            Toast.makeText(requireActivity().getApplicationContext(),
                    "Enter a valid username/email or password to access your account",
                    Toast.LENGTH_SHORT).show();
        } else if (res.equalsIgnoreCase("you are trying to access a canceled account.")) {
            Utility.clearAllAndRestart(getContext());
            Toast.makeText(requireActivity().getApplicationContext(),
                    "Enter a valid username/email or password to access your account",
                    Toast.LENGTH_SHORT).show();

        } else if (res.indexOf("INVALID SERVER ADDRESS") != -1) {
            resyncAccountInBackground();
        } else if (res.equalsIgnoreCase("AUTHENTICATION FAILED")) {
            Utility.clearAllAndRestart(requireActivity().getApplicationContext());
            Utility.showShortToast(requireActivity().getApplicationContext(),requireActivity().getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
        } else if (res.equalsIgnoreCase("ACCOUNT NOT YET CONFIGURED")) {
            Utility.clearAllAndRestart(requireActivity().getApplicationContext());
            Utility.showShortToast(requireActivity().getApplicationContext(),requireActivity().getResources().getString(R.string.account_not_yet_configured));
        } else if (res.indexOf("Your account is temporarily unavailable") != -1)

            Utility.showShortToast(requireActivity().getApplicationContext(), getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));


        else {
            // Any unmatched text, such as "No Internet Connection", is shown to the user as it is.
            Toast.makeText(requireActivity().getApplicationContext(), res, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Expects "STATUS:value": "SUCCESS:abc" stores abc in authToken and opens it, while
     * "ERROR:msg" shows msg. Split with limit -1 keeps empty parts, so "SUCCESS:" still yields
     * result[1] as an empty token. A reply without a colon is ignored once the upgrade dialog is
     * removed.
     */
    @Override
    public void onResult(String res) {
        removeUpgradeFragment();
        if (res.indexOf(":") != -1) {
            String[] result = res.split(":", -1);
            String token = result[1];
            if (result[0].equalsIgnoreCase("SUCCESS")) {
                authToken = result[1];
                openDesktopAuth(result[1]);
            } else {
                Utility.showShortToast(requireActivity().getApplicationContext(), token);
            }
        }
    }

    public void dismissFeedbackDialog() {
        // Dismisses whatever fragment holds the "dialog" tag; any exception, such as a failed cast
        // or a detached fragment, is swallowed.
        try {
            DialogFragment uv = (DialogFragment) getParentFragmentManager().findFragmentByTag("dialog");
            if (uv != null) {
                uv.dismiss();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Removes the dialog shown by showUpgradeDialog, if it is still present.
     */
    void removeUpgradeFragment() {
        Fragment f = requireActivity().getSupportFragmentManager().findFragmentByTag("upgrade");
        if (f != null) {
            requireActivity().getSupportFragmentManager().beginTransaction().remove(f).commit();
        }
    }

    void showShareChooser(Bundle arguments) {
        // A fragment already under "dialog" is removed in the same transaction that shows the
        // chooser, so only one fragment holds that tag; the target fragment lets the chooser call
        // startShare back.
        FragmentTransaction ft = getParentFragmentManager().beginTransaction();
        Fragment prev = getParentFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ShareChooserFragment dialog = new ShareChooserFragment();
        dialog.setArguments(arguments);
        dialog.setTargetFragment(AccountInfoFragment.this, 4000);
        dialog.show(ft, "dialog");
    }

    void showUpgradeDialog(int type) {
        new AppDialogFragment(type, this).show(getParentFragmentManager(), "upgrade");
    }


    @Override
    public void onDestroyView() {
        // Cancels the quota fetch and detaches the token task's listener so neither reports into a
        // destroyed view.
        if (quotaTask != null) {
            quotaTask.cancel(true);
            quotaTask = null;
        }
        if (tokenTask != null) {
            tokenTask.cancel(true);
            tokenTask.setListener(null);
        }
        if ((getDialog() != null) && (getRetainInstance())) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();

    }


    /**
     * Called when the user confirms in AppDialogFragment; it opens a second web page with the
     * token kept by onResult.
     */
    @Override
    public void onConfirm() {
        String url = "https://www.storage.example/portal/desktop/Auto?token=" + authToken;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.id_row_changepwd:
                showChangePasswordDialog();
                break;
            case R.id.id_row_upgrade_acct:
                startUpgrade();
                break;
            case R.id.id_row_reportproblem:
                reportProblem();
                break;
            case R.id.id_row_help:
                openHelp();
                break;
            case R.id.id_row_uploadnetwork:
                // The whole row toggles the checkbox and the saved UploadMethod together, writing
                // "wifi" or "wifi+data", which onCreateView reads back; commit writes
                // synchronously on the main thread.
                SharedPreferences preferences = requireActivity().getSharedPreferences(Utility.getPreferenceName(requireActivity().getApplicationContext()), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                if (cellularCheckBox.isChecked()) {
                    cellularCheckBox.setChecked(false);
                    editor.putString("UploadMethod", "wifi");
                    editor.commit();
                } else {
                    cellularCheckBox.setChecked(true);
                    editor.putString("UploadMethod", "wifi+data");
                    editor.commit();
                }
                break;

        }
    }
}
