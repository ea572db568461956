/*
 * Shows the account settings dialog from cached preferences, then refreshes the storage quota in
 * the background. onCreateView reads the username, plan and quota from "IBackupPrefFile" and the
 * cellular upload choice from a per-user preference file, wires the rows to onClick, and starts
 * GetQuotaTask. GetQuotaTask runs getAccQuota, which POSTs the stored credentials over HTTPS,
 * parses the XML reply and writes the quota back to preferences; onPostExecute then calls
 * onQuotaTaskCompleted to redraw the quota or react to an error string. The upgrade row runs
 * GetTokenTask and opens a browser page with the returned token, and the report-problem row hands
 * device details to an export dialog that calls back to open the chosen mail app. The instance is
 * retained across configuration changes, and onDestroyView cancels both tasks.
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

import com.dordero.android.ibackup.activity.util.ChangeUploadNetworkDialog;
import com.dordero.android.ibackup.activity.util.ExportDialogFragment;
import com.dordero.android.ibackup.activity.util.GetTokenTask;
import com.dordero.android.ibackup.activity.util.HttpUtils;
import com.dordero.android.ibackup.activity.util.Utility;
import com.dordero.android.ibackup.activity.util.XMLParser;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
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

/**
 * Besides handling clicks, the fragment is the callback target for GetTokenTask,
 * UpgradeDialogFragment and ExportDialogFragment, so those dialogs reach back into it through the
 * interface methods further down.
 */
public class SettingDialogFragment extends BaseFragment implements  View.OnClickListener, GetTokenTask.GetTokenTaskInterface, UpgradeDialogFragment.ConfirmationDialogFragmentInterface, ExportDialogFragment.ExportInterface {
    private ImageButton but_logout;
    private TextView text_username;
    private TextView text_userquota;
    private TextView text_plan;
    private TextView text_appversion;
    private RelativeLayout tablerow_changePassword;
    private RelativeLayout tablerow_changeNetwork;
    private RelativeLayout tablerow_upgradeAccount;
    private RelativeLayout tablerow_help;
    private RelativeLayout tablerow_reportProblem;
    private CheckBox checkBox_Cellular;
    private View dialogView;
    /**
     * Set only by a successful onGetTokenTaskCompleted and read by gotoWebLogin; it stays null
     * until a token has arrived.
     */
    String strOldAccountToken;
    String appVersion;
    /**
     * totalQuota and usedQuota first hold raw preference values, and onCreateView replaces them
     * with formatted text when a cached total exists.
     */
    String plan, totalQuota = "", username = "", password = "", usedQuota = "", accountType = "";
    /**
     * Kept so onDestroyView and showlogoutConfirmDialog can cancel it, and so onQuotaTaskCompleted
     * can read its result.
     */
    private GetQuotaTask getQuotaTask;
    /**
     * settings is the shared "IBackupPrefFile" store, and settings_new is the per-user store named
     * from the username.
     */
    private SharedPreferences settings,  settings_new;
    GetTokenTask getTokenTask;
    /**
     * Report text saved by showReportProblem and read later in doSomethingWithReceivedIntent, once
     * the user has picked a mail app.
     */
    private String content;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the running tasks and fields alive across rotation, which
        // is why onDestroyView later clears the dialog's dismiss message.
        setRetainInstance(true);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        settings = getActivity().getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);

        // getDialog() is null when the fragment is embedded rather than shown as a dialog, and
        // then the title and cancel setup is skipped.
        if(getDialog()!=null) {
            getDialog().setTitle(R.string.menu_settings);
            getDialog().setCancelable(true);
            getDialog().setCanceledOnTouchOutside(false);
        }

        dialogView = inflater.inflate(R.layout.accountinfo, container, false);
        text_username = (TextView) dialogView.findViewById(R.id.id_username_val);
        text_plan = (TextView) dialogView.findViewById(R.id.id_plan_val);
        text_userquota = (TextView) dialogView.findViewById(R.id.id_usedquota_val);
        text_appversion = (TextView) dialogView.findViewById(R.id.id_appversion_val);

        tablerow_changePassword = (RelativeLayout) dialogView.findViewById(R.id.id_row_changepwd);
        tablerow_changeNetwork = (RelativeLayout) dialogView.findViewById(R.id.id_row_uploadnetwork);
        tablerow_upgradeAccount = (RelativeLayout) dialogView.findViewById(R.id.id_row_upgrade_acct);
        tablerow_help = (RelativeLayout) dialogView.findViewById(R.id.id_row_help);
        checkBox_Cellular = (CheckBox) dialogView.findViewById(R.id.checkbox_cellular);

        tablerow_reportProblem = (RelativeLayout) dialogView.findViewById(R.id.id_row_reportproblem);

        // the logout button is never bound to a view
        if (but_logout != null) {
            but_logout.setOnClickListener(this);
        }
        tablerow_changePassword.setOnClickListener(this);
        tablerow_changeNetwork.setOnClickListener(this);
        tablerow_upgradeAccount.setOnClickListener(this);
        tablerow_help.setOnClickListener(this);
        tablerow_reportProblem.setOnClickListener(this);


        // The current field value ("") is the default, so a missing key gives "" and the upgrade
        // row stays visible; only type "S" hides it.
        accountType = settings.getString("accounttype", accountType);
        if (accountType.equalsIgnoreCase("S")) {
            tablerow_upgradeAccount.setVisibility(View.GONE);
        }
        username = settings.getString("username", "");
        text_username.setText(username);
        plan = settings.getString("plantype", "");
        text_plan.setText(plan);

        appVersion = Utility.getVersionName(getActivity().getApplicationContext());
        text_appversion.setText("" + appVersion);
        totalQuota = settings.getString("totalquota", "");
        usedQuota = settings.getString("usedquota", "");
        settings_new = getActivity().getSharedPreferences(Utility.getPreferenceNameWithUsername(getActivity().getApplicationContext()), Context.MODE_PRIVATE);

        settings_new.getBoolean("Autocameraupload", false);
        String uploadMehod = settings_new.getString("UploadMethod", "");

        // The substring test matches "wifi+data", which onClick writes when cellular uploads are
        // on, while "wifi" or an empty value leaves the box unchecked.
        if (uploadMehod.contains("data")) {
            checkBox_Cellular.setChecked(true);
        } else {
            checkBox_Cellular.setChecked(false);
        }

        // Without a SIM there is no cellular network to choose, so the whole network row is
        // hidden.
        if (!Utility.whetherDeviceSupportsSim(getActivity().getApplicationContext())) {
            tablerow_changeNetwork.setVisibility(View.GONE);
        }

        // An empty or "0" total counts as never fetched and shows " Loading..." until
        // onQuotaTaskCompleted fills in real numbers; any other value is formatted at once, for
        // example used and total shown as "<used> of <total>".
        if (totalQuota.equals("") || totalQuota.equals("0")) {
            text_userquota.setText(" Loading...");
        } else {
            totalQuota = Utility.getTotalQuota(totalQuota);
            usedQuota = Utility.getFileSizeForSettings(usedQuota);
            text_userquota.setText(usedQuota + " of " + totalQuota);
        }

        // The task keeps this fragment so that onPostExecute can call onQuotaTaskCompleted.
        getQuotaTask = new GetQuotaTask(this);
        // From API 14 on, plain execute() runs AsyncTasks one at a time on a single thread, so the
        // thread pool executor keeps the quota request from waiting behind other tasks such as
        // GetTokenTask.
        if (Build.VERSION.SDK_INT  >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            getQuotaTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            getQuotaTask.execute();
        }
        return dialogView;
    }

    @Override
    public void onDestroyView() {
        if (getQuotaTask != null) {
            // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so
            // onQuotaTaskCompleted will not touch views that are being torn down.
            getQuotaTask.cancel(true);
            getQuotaTask = null;
        }

        if (getTokenTask != null) {
            getTokenTask.cancel(true);
            getTokenTask.setActivity(null);
        }


        // With a retained instance, the old dismiss message would close the dialog when its view
        // is destroyed on rotation; clearing it keeps the dialog open.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }


    @Override
    public void onClick(View v) {
        // Rows are told apart by view id; ids without a case, including the checkbox itself, fall
        // to default and do nothing here.
        switch (v.getId()) {
            case R.id.id_row_changepwd:
                showPasswordDialog();
                break;
            case R.id.id_row_upgrade_acct:
                launchUpgradeAccountTask();
                break;
            case R.id.id_row_help:
                showHelp();
                break;
            case R.id.id_row_reportproblem:
                showReportProblem();
                break;

            // Tapping the network row flips the checkbox and saves "wifi" or "wifi+data" to the
            // per-user file, the same values onCreateView checks with contains("data"); commit()
            // writes synchronously on the UI thread.
            case R.id.id_row_uploadnetwork:

                SharedPreferences.Editor editor = getActivity().getSharedPreferences(Utility.getPreferenceNameWithUsername(getActivity().getApplicationContext()), Context.MODE_PRIVATE).edit();

                if (checkBox_Cellular.isChecked()) {
                    checkBox_Cellular.setChecked(false);
                    editor.putString("UploadMethod", "wifi");
                    editor.commit();
                } else {
                    checkBox_Cellular.setChecked(true);
                    editor.putString("UploadMethod", "wifi+data");
                    editor.commit();

                }


                break;
            default:
                break;
        }
    }

    /**
     * The "upgrade" dialog is shown before the token request starts, and onGetTokenTaskCompleted
     * removes it through removeUpgradeDialog when the result comes back.
     */
    void launchUpgradeAccountTask() {
        showUpgradeDialog(0);
        getTokenTask = new GetTokenTask(getActivity().getApplicationContext(), this);
        if (Build.VERSION.SDK_INT  >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            getTokenTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "upgrade");
        } else {
            getTokenTask.execute("upgrade");
        }
    }

    /**
     * Shows the change-password dialog under the shared "dialog" tag.
     */
    private void showPasswordDialog() {

        DialogFragment newFrag=new ChangePasswordDialogFragment();
        newFrag.show(getFragmentManager(),"dialog");

    }

    private void showNetworkChangeDialog() {

        DialogFragment newFrag=new ChangeUploadNetworkDialog();
        newFrag.show(getFragmentManager(),"dialog");

    }
    private void showlogoutConfirmDialog() {

        // The quota task is cancelled before dismissing so that its callback never runs against a
        // dismissed view.
        if (getQuotaTask != null) {
            getQuotaTask.cancel(true);
            getQuotaTask = null;
        }

        dismiss();
        // Opens MyDialogfileFragment with argument 15 in place of the settings dialog.
        MyDialogfileFragment newFrag=new MyDialogfileFragment(15);
        newFrag.show(getFragmentManager(),"dialog");

    }

    private void showHelp() {
        // The settings dialog is dismissed first, so it is not left above the screen when the user
        // comes back from help.
        dismiss();
        Intent help = new Intent(getActivity(), MyHelpActivity.class);
        startActivity(help);
    }

    private void showReportProblem() {
        // The report is offered only when online; otherwise a toast is shown and no dialog opens.
        if (Utility.isOnline(getActivity().getApplicationContext())) {
            // The text is saved in a field because the mail intent is only built later, in
            // doSomethingWithReceivedIntent.
            content = generateContent();
            Bundle bundle = new Bundle();
            // The "mail" = "yes" argument is passed to ExportDialogFragment through its arguments
            // bundle.
            bundle.putString("mail", "yes");
            showExportDialog(bundle);
        } else {
            Utility.showToast(getActivity().getApplicationContext(), "No Internet Connection");
        }
    }

    private String generateContent() {

        // Lines are joined with "<br>" because openMailIntent sends the text through
        // Html.fromHtml, which turns each one into a line break; appVersion must already be set by
        // onCreateView.
        String text = "UserName : " + getActivity().getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE).getString("username", "") + "<br>";
        text = text + "Version : " + appVersion + "<br>";
        text = text + "Android Api Level : " + android.os.Build.VERSION.SDK_INT + "<br>";
        text = text + "Model Name : " + android.os.Build.MODEL + "<br>";


        return text;
    }

    private void openMailIntent(String content, ComponentName comName) {

        // setComponent sends the intent straight to the app picked in the export dialog instead of
        // opening a chooser.
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);

        intent.setType("text/html");
        intent.setComponent(comName);
        intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "support@vendor.example" });
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "IBackup for Android Feedback");
        intent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(content));

        // The catch covers a component that is gone or cannot be started, and shows a toast
        // instead of crashing.
        try {
            startActivity(intent);
        } catch (android.content.ActivityNotFoundException ex) {
            Utility.showToast(getActivity().getApplicationContext(), "There are no email clients installed.");
        }

    }



    private void gotoLogin() {
        // Opens HomescreenActivity through the application context.
        Intent intent = new Intent(getActivity().getApplicationContext(), HomescreenActivity.class);
        startActivity(intent);
    }

    /**
     * Runs on the UI thread from GetQuotaTask.onPostExecute and reads the task's result, so
     * getQuotaTask must still be set when it runs.
     */
    public void onQuotaTaskCompleted() {
        String serverResponse = getQuotaTask.getResult();
        // no result when the server address was invalid; a lookup is already running
        if (serverResponse == null) {
            return;
        }
        // On success the values are read again from preferences, where getAccQuota has just
        // written them.
        if (serverResponse.equalsIgnoreCase("SUCCESS")) {
            String getTotalquotaString = settings.getString("totalquota", "");
            String getUsedquotaString = settings.getString("usedquota", "");
            String totalQuotaFormatted = Utility.getTotalQuota(getTotalquotaString);
            String usedQuotaFormatted = Utility.getFileSizeForSettings(getUsedquotaString);
            text_userquota.setText(usedQuotaFormatted + " of " + totalQuotaFormatted);
        } else if (serverResponse.toLowerCase().indexOf("invalid username or password") != -1 || serverResponse.equalsIgnoreCase("INVALID PASSWORD") || serverResponse.equalsIgnoreCase("INVALID USER")) {


            // Credential errors match either a case-insensitive substring or one of two exact
            // strings, and all of them wipe the stored data before asking for a valid login.
            Utility.deleteAlldata(getActivity());
            Toast.makeText(getActivity().getApplicationContext(), "Enter a valid username/email or password to access your account", Toast.LENGTH_SHORT).show();

        } else if (serverResponse.equalsIgnoreCase("you are trying to access a canceled account.")) {
            Utility.deleteAlldata(getActivity());

            Toast.makeText(getActivity().getApplicationContext(), "Enter a valid username/email or password to access your account", Toast.LENGTH_SHORT).show();
        } else if (serverResponse.indexOf("INVALID SERVER ADDRESS") != -1) {
            // The quota is not redrawn in this case; only a server lookup is started.
            getServerThreadCall();
        } else if (serverResponse.equalsIgnoreCase("AUTHENTICATION FAILED")) {
            Utility.deleteAlldata(getActivity().getApplicationContext());
            Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
        } else if (serverResponse.equalsIgnoreCase("ACCOUNT NOT YET CONFIGURED")) {
            Utility.deleteAlldata(getActivity().getApplicationContext());
            Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.account_not_yet_configured));
        } else if (serverResponse.indexOf("Your account is temporarily unavailable") != -1) {
            // Maintenance messages leave stored data untouched and only show a toast.
            Utility.showToast(getActivity().getApplicationContext(), getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
        } else {
            // Any other text, including the messages getAccQuota builds such as "No Internet
            // Connection", is shown to the user exactly as received.
            Toast.makeText(getActivity().getApplicationContext(), serverResponse, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs on the task's background thread and returns "SUCCESS", a server or local error message,
     * or null when a server lookup has been started; exceptions raised inside the try become fixed
     * messages instead of being rethrown.
     */
    private String getAccQuota() {

        InputStream stream = null;
        String error_message = null;
        ByteArrayOutputStream outstream = null;

        SharedPreferences settings = getActivity()
                .getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);

        String username = settings.getString("username", "");
        String password = settings.getString("password", "");
        String ipAddress = settings.getString("servername", "");


        String getPvtKey = settings.getString("encpassword", "");
        // The stored key is decrypted only when one exists, and an empty key is left out of the
        // request.
        if (getPvtKey != null && !getPvtKey.equalsIgnoreCase(""))
            getPvtKey = Utility.getDecryptedPvtKey(
                    getActivity().getApplicationContext(), getPvtKey);

        String url = "https://" + ipAddress + "/sc/evs/getAccountQuota";
        try {
            stream = OpenHttpConnectionForServerAddress(url, username, password, getPvtKey);
            outstream = new ByteArrayOutputStream();
            byte BUFFER[] = new byte[8192];
            int count;
            // Reads until read() returns -1, 8192 bytes at a time, so a reply of any length is
            // buffered in full before parsing.
            while ((count = stream.read(BUFFER)) >= 0) {
                outstream.write(BUFFER, 0, count);
            }
            byte[] data = outstream.toByteArray();
            String responseXML = new String(data, "UTF-8");
            // A blank or whitespace-only body counts as no response and is never passed to the
            // parser.
            if (responseXML.trim().equals("")) {
                return "Server not responding";
            } else {
                Context context = getActivity().getApplicationContext();

                XMLParser parser = new XMLParser(
                        8, context);
                // The parser yields a status string plus a list of field tables, and only the
                // first table is used.
                parser.parseDocument(responseXML);
                String evs_response = parser.getResponse();
                if (evs_response.equalsIgnoreCase("SUCCESS")) {
                    ArrayList<Hashtable<String, String>> totalQuotaList = parser
                            .getTotalList();
                    if (totalQuotaList != null && totalQuotaList.size() > 0) {
                        Hashtable<String, String> eachTotalQuotaList = totalQuotaList
                                .get(0);
                        String totalquota, usedquota, filecount;
                        totalquota = eachTotalQuotaList.get("totalquota");
                        usedquota = eachTotalQuotaList.get("usedquota");
                        filecount = eachTotalQuotaList.get("filecount");

                        // Quota values are saved only when a total is present, so a reply without
                        // one leaves the cached values as they were.
                        if (totalquota != null) {
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putString("totalquota", totalquota);
                            editor.putString("usedquota", usedquota);
                            editor.putString("filecount", filecount);
                            editor.commit();
                        }
                    }

                    return "SUCCESS";
                } else if (evs_response.indexOf("INVALID SERVER ADDRESS") != -1) {
                    // Returning null makes onQuotaTaskCompleted stop early while the lookup thread
                    // runs.
                    getServerThreadCall();
                    return null;
                } else {
                    error_message = parser.getErrorMessage();
                    return error_message;
                }
            }
        } catch (ClientProtocolException e) {
            // ClientProtocolException is a subclass of IOException, so its clause must come before
            // the IOException clause to be reached.
            error_message = "Protocol not working(401 Unauthorised.) ";
        } catch (IOException e) {
            error_message = "No Internet Connection";
        } catch (Exception e) {
            error_message = "Operation failed.Try again.";
        } finally {
            // Both streams are closed whatever the outcome, and a failure while closing is only
            // logged.
            try {
                if (stream != null)
                    stream.close();

                if (outstream != null)
                    outstream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Reached only after one of the catch clauses has set error_message.
        return error_message;
    }

    /**
     * Sends the credentials as a form body and returns the response stream, unwrapped from gzip
     * when the server says it compressed it; any IOException leaves with the message "No Internet
     * Connection".
     */
    private InputStream OpenHttpConnectionForServerAddress(String urlString,
                                                           String username, String password, String pvtKey) throws IOException {
        try {
            InputStream in = null;

            // Values are URL-encoded so that characters such as "&" or "=" in a password cannot
            // split the form fields; "a&b" is sent as "a%26b".
            String parameters = "uid="
                    + URLEncoder.encode(username, ("UTF-8"))
                    + "&pwd="
                    + URLEncoder.encode(password,
                    ("UTF-8"));

            if (!pvtKey.equals("")) {
                parameters = parameters + "&pvtkey=" + URLEncoder.encode(pvtKey, "UTF-8");
            }
            URL url = new URL(urlString);
            HttpsURLConnection conn;

            conn = (HttpsURLConnection) url.openConnection();
            try {
                // Each of the four certificate and key errors becomes an IOException with the same
                // message, and the outer catch below then replaces that message with "No Internet
                // Connection".
                conn.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(getActivity().getApplicationContext()));
            } catch (CertificateException e) {
                throw new IOException(getActivity().getApplicationContext().getResources().
                        getString(R.string.client_certificate_exception));
            } catch (NoSuchAlgorithmException e) {
                throw new IOException(getActivity().getApplicationContext().getResources().
                        getString(R.string.client_certificate_exception));
            } catch (KeyStoreException e) {
                throw new IOException(getActivity().getApplicationContext().getResources().
                        getString(R.string.client_certificate_exception));
            } catch (KeyManagementException e) {
                throw new IOException(getActivity().getApplicationContext().getResources().
                        getString(R.string.client_certificate_exception));
            }
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Accept-Encoding", "gzip");
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);

            // The body has to be written and closed before getInputStream(), which completes the
            // request and throws on error statuses.
            DataOutputStream wr = new DataOutputStream(conn.getOutputStream());

            wr.writeBytes(parameters);
            wr.flush();
            wr.close();


            in = conn.getInputStream();
            String encoding = conn.getContentEncoding();
            // Gzip was requested above, but the stream is unwrapped only when the response header
            // confirms it, since a server may send plain data anyway.
            if(encoding!=null && encoding.equalsIgnoreCase("gzip")) {
                in = new GZIPInputStream(in);
            }
            return in;
        } catch (ClientProtocolException e) {
            // Rethrown under its own type so that getAccQuota's ClientProtocolException clause can
            // still tell it apart.
            throw new ClientProtocolException(e.getMessage());
        } catch (IOException e) {
            throw new IOException("No Internet Connection");
        }
    }

    @Override
    public void onGetTokenTaskCompleted(String result) {
        removeUpgradeDialog();
        // The result has the form "STATUS:payload"; for example "SUCCESS:abc" opens the upgrade
        // page with token abc, while any other status toasts the payload, and a result with no
        // colon is ignored.
        if (result.indexOf(":") != -1) {
            // A limit of -1 keeps trailing empty fields, so arr[1] exists whenever a colon is
            // present.
            String arr[] = result.split(":", -1);
            String token = arr[1];
            if (arr[0].equalsIgnoreCase("SUCCESS")) {
                strOldAccountToken = arr[1];
                gotoUpgradePage(arr[1]);
            } else {
                Utility.showToast(getActivity().getApplicationContext(), token);
            }
        }
    }

    /**
     * The token is appended to the page address and the page is opened through ACTION_VIEW, which
     * normally means a browser.
     */
    public void gotoUpgradePage(String token) {
        getActivity().getSharedPreferences("IBackupPrefFile",
                Context.MODE_PRIVATE).getString("user_location", "");
        String nextURL = "https://www5.vendor.example/app/desktop/Auto?token=" + token;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(nextURL));
        startActivity(intent);
    }

    void showExportDialog(Bundle bundle) {
        // Any earlier "dialog" fragment is detached in the same transaction that shows the new
        // one, so two dialogs under that tag do not stack up.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.detach(prev);
        }
        ExportDialogFragment newFragment = new ExportDialogFragment();
        newFragment.setArguments(bundle);
        // Making this fragment the target, with a request code, is how ExportDialogFragment
        // reaches doSomethingWithReceivedIntent.
        newFragment.setTargetFragment(this, 4000);
        newFragment.show(ft, "dialog");
    }

    void showUpgradeDialog(int upgradePlan) {
        // The "upgrade" tag is what removeUpgradeDialog looks up later.
        DialogFragment newFragment = new UpgradeDialogFragment(upgradePlan, this);
        newFragment.show(getFragmentManager(), "upgrade");
    }

    public void removeExportDialog() {
        try {
            // Any exception is swallowed, including a ClassCastException if the "dialog" fragment
            // is not a DialogFragment.
            DialogFragment df = (DialogFragment) getFragmentManager().findFragmentByTag("dialog");
            if (df != null)
                df.dismiss();
        } catch (Exception e) {

        }
    }

    @Override
    public void doSomethingWithReceivedIntent(Intent activityIntent) {
        // Called by ExportDialogFragment with the intent of the app the user chose; the export
        // dialog is closed first, then the mail goes to that app's component with the text saved
        // by showReportProblem.
        removeExportDialog();
        openMailIntent(content, activityIntent.getComponent());
    }

    void removeUpgradeDialog() {
        // Looks the dialog up through the activity's support fragment manager and removes it with
        // an ordinary commit.
        Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("upgrade");
        if (prev != null) {
            getActivity().getSupportFragmentManager().beginTransaction().remove(prev).commit();
        }
    }

    @Override
    public void gotoWebLogin() {
        // Called back from UpgradeDialogFragment; if no token has arrived yet, string joining puts
        // the word "null" in the address.
        String nextURL = "https://www.partner.example/app/desktop/Auto?token=" + strOldAccountToken;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(nextURL));
        startActivity(intent);
    }

    /**
     * The lookup runs on a plain thread whose result is not used here; the thread calls
     * getActivity() off the UI thread.
     */
    private void getServerThreadCall() {
        Runnable serverThread = new Runnable() {
            @Override
            public void run() {
                SharedPreferences settings = getActivity().getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
                String username = settings.getString("username", "");
                String password = settings.getString("password", "");
                HttpUtils.getServerAddress(username, password, getActivity().getApplicationContext());
            }
        };
        Thread serverThreadInstance = new Thread(serverThread);
        serverThreadInstance.start();
    }

    /**
     * result is written in doInBackground and read through getResult after onPostExecute, the
     * ordering that onQuotaTaskCompleted relies on.
     */
    private class GetQuotaTask extends AsyncTask<Void, Void, Void> {
        private String result;

        /**
         * Despite its name, this holds the owning fragment and not an activity.
         */
        private SettingDialogFragment activity;

        public GetQuotaTask(SettingDialogFragment activity) {
            this.activity = activity;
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
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            // When the task is cancelled first, onPostExecute does not run at all, so the callback
            // is skipped.
            if (activity != null) {
                activity.onQuotaTaskCompleted();
            }
        }

        public String getResult() {
            return result;
        }
    }
}
