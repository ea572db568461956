/*
 * Drives the screen where the user picks an existing device or, through header row 0, a new one,
 * using a device list passed in the fragment arguments and shown through DedupDeviceAdapter.
 * Tapping a row records selectedPosition and enables Continue; Continue shows a
 * DialogFragmentHandler of type 26, and the public onContinueClicked performs the selection.
 * Header 0 runs DedupCheckTask, which obtains a result string from DeviceListFetcher, while a
 * device row stores that device's identifier in preferences and starts DeviceListTask, whose
 * result arrives through onResult. Both success paths end in onRegistrationSuccess; failures
 * generally clear the app through Utility.clearAllAndRestart with a toast.
 */
package app.devices;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.dordero.android.ibackup.activity.BackupallActivtiy;
import com.dordero.android.ibackup.activity.DashboardActivity;
import com.dordero.android.ibackup.activity.DialogFragmentHandler;
import com.dordero.android.ibackup.activity.R;

import app.backup.AppPreferences;
import app.backup.BackgroundTask;
import app.backup.DeviceListFetcher;
import app.backup.Logger;
import app.backup.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

public class DedupDeviceListFragment extends Fragment implements View.OnClickListener, ResultListener {
    private Context context;
    private String logTag = DedupDeviceListFragment.class.getSimpleName() + ":::::::::::::::";
    /**
     * Replaced in onCreateView by the "listOfDevices" argument; indexes line up with adapter
     * positions minus 2.
     */
    private ArrayList<Hashtable<String,String>> devices;
    /**
     * Mirrors the adapter's selection; -1 until a row other than header 1 is tapped, which keeps
     * onClick from showing the dialog.
     */
    private int selectedPosition = -1;
    private SharedPreferences preferences = null;
    private Button continueButton;
    /**
     * Launch flags from the arguments; onRegistrationSuccess uses these two to choose which screen
     * follows a successful registration.
     */
    private boolean fromCountZero = false;
    private String shareId = "";
    private boolean fromGallery = false;
    private ArrayList<String> imagePaths = null;
    private HashMap<String, String> locations = null;
    private HashMap<String, String> datesTaken = null;

    /**
     * Runs on DedupCheckTask's background thread: it stores this phone's identifier as
     * "evsidentifier" and returns whatever string loadDeviceList yields, which onPostExecute
     * compares with "SUCCESS".
     */
    private String createBucketOrFolder() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("evsidentifier", Utility.getPhoneState(context.getApplicationContext()));
        editor.apply();
        Logger.log(context.getApplicationContext(), logTag + "callCreateBucketOrCreateFolder  :: " + "EVS_IDENTIFIER :: " + Utility.getPhoneState(context.getApplicationContext()));
        final String evsId;
        DeviceListFetcher deviceListFetcher = new DeviceListFetcher(context.getApplicationContext(), true);
        evsId = deviceListFetcher.loadDeviceList();
        return evsId;
    }

    /**
     * Passes this fragment as the ResultListener, so the task's outcome is expected back in
     * onResult; the serial executor queues it behind other serial tasks.
     */
    private void registerDevice(String adId, String identifier, String nickName) {
        new DeviceListTask(requireActivity().getApplicationContext(), this, nickName, identifier, adId, false)
                .executeOnExecutor(BackgroundTask.SERIAL_EXECUTOR);
    }

    /**
     * The "isfromsignup" extra marks the backup screen as launched straight after setup, and
     * finishing the host activity removes this screen from the back stack.
     */
    private void openBackupAndFinish(){
        final Intent intent = new Intent(requireActivity().getApplicationContext(), BackupallActivtiy.class);
        intent.putExtra("isfromsignup", true);
        startActivity(intent);
        requireActivity().finish();
    }

    /**
     * Enables auto upload, then routes by account type: for "Evs" accounts, fromCountZero without
     * a share id opens the backup screen and with one just finishes, otherwise the dashboard opens
     * only when there is no share id; any other account type clears state and restarts.
     */
    private void onRegistrationSuccess() {
        SharedPreferences.Editor preferences = AppPreferences.getPreferences().edit();
        preferences.putBoolean("canautoupload", true);
        preferences.apply();
        String accType = AppPreferences.getPreferences().getString("acctype", "");
        if (accType != null && accType.equalsIgnoreCase("Evs")) {
            if (fromCountZero) {
                if (shareId == null || shareId.isEmpty()) {
                    openBackupAndFinish();
                    return;
                }
                // With a share id the host activity only finishes, so control returns to whatever
                // launched it.
                requireActivity().finish();
            } else {
                if (shareId == null || shareId.isEmpty()) {
                    final Intent intent = new Intent(requireActivity().getApplicationContext(), DashboardActivity.class);
                    startActivity(intent);
                }
                requireActivity().finish();
            }
        } else {
            Utility.clearAllAndRestart(requireActivity().getApplicationContext());
        }
    }

    /**
     * Shared by the toolbar's up arrow and the back key, so leaving this screen always resets the
     * app rather than returning to an earlier screen.
     */
    private void exitToPrevious() {
        Utility.hideKeyboard(getActivity());
        Utility.clearAllAndRestart(context.getApplicationContext());
    }

    /**
     * Acts on selectedPosition: 0 starts a new-device check, 1 does nothing, and any other value
     * registers devices.get(selectedPosition - 2); any exception resets the app and shows the
     * connection error.
     */
    public void onContinueClicked() {
        try {
            SharedPreferences.Editor preferences = AppPreferences.getPreferences().edit();

            if (selectedPosition == 0) {
                Logger.log(requireActivity().getApplicationContext(), logTag +
                        "on click continue  :: selected position 0");
                // Runs on the parallel executor, unlike registerDevice, and shows and dismisses
                // its own progress dialog.
                new DedupCheckTask(requireActivity().getApplicationContext()).executeOnExecutor(BackgroundTask.PARALLEL_EXECUTOR);
            } else if (selectedPosition == 1) {
                // Second header row: nothing to continue with
            } else {
                Hashtable<String, String> hashtable = devices.get(selectedPosition - 2);
                String modelName = hashtable.get("Name");
                String identifier = hashtable.get("Identifier");
                String adId = hashtable.get("AdvertisingID");
                // Type 1 is also the dialog that DedupCheckTask shows; both paths rely on
                // dismissProgress finding it under the "dialog" tag.
                showDialog(1);
                preferences.putString("evsidentifier", identifier);
                // Stored as model name and identifier joined by an underscore, e.g. "Pixel_abc"
                // for name "Pixel" and identifier "abc".
                preferences.putString("current_device", modelName + "_" + identifier);
                preferences.apply();
                Logger.log(requireActivity().getApplicationContext(), logTag + "on click continue else block evs ::  " +
                        "id :: " + identifier + " aid :: " + adId + "nickName :: " + modelName);
                // The model name is passed as the nickname argument, so registration uses the
                // device's listed name.
                registerDevice(adId, identifier, modelName);
            }
        } catch (Exception e) {
            Utility.clearAllAndRestart(requireActivity().getApplicationContext());
            Utility.showShortToast(requireActivity().getApplicationContext(), getResources().getString(R.string.server_error_connection_msg));
            e.printStackTrace();
        }
    }

    public void dismissProgress() {
        try {
            // Looks the dialog up by the "dialog" tag that showDialog uses and dismisses it only
            // if it is actually showing; any exception is swallowed so a missing dialog never
            // interrupts result handling.
            androidx.fragment.app.DialogFragment prevInstance = (androidx.fragment.app.DialogFragment) getParentFragmentManager().findFragmentByTag("dialog");
            if (prevInstance != null &&
                    prevInstance.getDialog() != null && prevInstance.getDialog().isShowing()) {
                prevInstance.dismiss();
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Every dialog shown from here shares the "dialog" tag, so dismissProgress closes whichever
     * one was shown last under it.
     */
    public void showDialog (final int creationType) {
        final DialogFragmentHandler fragment = new DialogFragmentHandler(DedupDeviceListFragment.this, creationType);
        fragment.show(getActivity().getSupportFragmentManager(), "dialog");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu is called and the info item appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.dedup_device_list_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.layout_list_of_dedup_devices, container, false);

        // The application context is kept so later work, including the background task, does not
        // hold the activity.
        context = getActivity().getApplicationContext();
        preferences = AppPreferences.getPreferences();

        final Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.choose_device);
        toolbar.setPadding(0, 0, 0, 0);
        toolbar.setContentInsetsAbsolute(0, 0);
        ((androidx.appcompat.app.AppCompatActivity) getActivity()).setSupportActionBar(toolbar);

        final androidx.appcompat.app.ActionBar actionBar = ((androidx.appcompat.app.AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitToPrevious();
            }
        });

        // The root view must be focusable and focused to receive the key events that the listener
        // below handles.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the press of the back key is consumed, so the release does not trigger a
                // second reset.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        exitToPrevious();
                        return true;
                    }
                }
                return false;
            }
        });

        imagePaths = new ArrayList<String>();
        locations = new HashMap<String, String>();
        datesTaken = new HashMap<String, String>();
        devices = new ArrayList<Hashtable<String,String>>();

        // Defaults stay in place when the arguments lack a key for the boolean and share-id reads;
        // the list and map reads replace the fields with whatever the bundle holds.
        final Bundle b = getArguments();
        if (b != null) {
            fromCountZero = b.getBoolean("isCountZero", fromCountZero);
            shareId = b.getString("share_id", shareId);
            fromGallery = b.getBoolean("extras_sharefromGallery", fromGallery);

            imagePaths = b.getStringArrayList("listImgPath");
            locations = (HashMap<String, String>) b.getSerializable("locationForupload");
            datesTaken = (HashMap<String, String>) b.getSerializable("dateTakenForupload");
            devices = (ArrayList<Hashtable<String, String>>) b.getSerializable("listOfDevices");
        }

        // Tablets may rotate freely, while other devices use Utility.lockReverseLandscape.
        if (Utility.isTabletDevice(requireActivity().getApplicationContext())) {
            Utility.setUnspecifiedOrientation(getActivity());
        } else {
            Utility.lockReverseLandscape(getActivity());
        }

        TextView description = (TextView) rootView.findViewById(R.id.id_description_text);
        description.setText(getResources().getString(R.string.choose_device_desc) + " " +
                Utility.getManufacturer().toUpperCase() + " " + Utility.getModel().toUpperCase() + " device");
        continueButton = (Button) rootView.findViewById(R.id.id_continue_button);
        // Continue starts disabled and dimmed until the item listener enables it.
        continueButton.setClickable(false);
        continueButton.setEnabled(false);
        continueButton.setBackgroundColor(getResources().getColor(R.color.signup_button_opacity));
        continueButton.setOnClickListener(this);

        ListView deviceListView = (ListView) rootView.findViewById(R.id.id_listview);

        final DedupDeviceAdapter adapter;
        // With no devices no adapter is set, so the list shows no rows, and the app is reset with
        // a connection error.
        if (devices.size() > 0) {
            adapter = new DedupDeviceAdapter(context, devices);
            deviceListView.setAdapter(adapter);
        } else {
            adapter = null;
            Utility.clearAllAndRestart(requireActivity().getApplicationContext());
            Utility.showShortToast(requireActivity().getApplicationContext(), getResources().getString(R.string.server_error_connection_msg));
        }

        deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long id) {
                // Header 1 cannot be selected; any other tap enables Continue and moves the
                // highlight in both the adapter and this fragment.
                if (position != 1) {
                    continueButton.setClickable(true);
                    continueButton.setEnabled(true);
                    continueButton.setBackgroundColor(getResources().getColor(R.color.toolbar_color));
                    adapter.setSelectedPosition(position);
                    adapter.notifyDataSetChanged();
                    selectedPosition = position;
                }
            }
        });

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Utility.hideKeyboard(getActivity());
    }

    @Override
    public void onResult(String result) {
        // The progress dialog is closed first so every result, success or not, leaves no spinner
        // behind.
        dismissProgress();
        // Any exception here, such as a null result or a detached fragment making requireActivity
        // throw, is caught and only printed.
        try {
            if (result.equalsIgnoreCase("SUCCESS")) {
                onRegistrationSuccess();
            } else {
                // Branches are tried in order, mixing exact case-insensitive matches with
                // case-sensitive substring checks; every branch resets the app and differs only in
                // the toast message.
                if (result.equalsIgnoreCase("ERROR")) {
                    Utility.clearAllAndRestart(requireActivity().getApplicationContext());
                    Utility.showShortToast(requireActivity().getApplicationContext(), getResources().getString(R.string.server_error_connection_msg));
                } else if (result.toLowerCase().contains("invalid username or password") ||
                        result.equalsIgnoreCase("INVALID PASSWORD")) {
                    Utility.clearAllAndRestart(requireActivity().getApplicationContext());
                    Utility.showShortToast(requireActivity().getApplicationContext(),
                            requireActivity().getResources().getString(R.string.ERROR_PASSWORD_CHANGE));
                } else if (result.contains("INVALID SERVER ADDRESS")) {
                    Utility.clearAllAndRestart(requireActivity().getApplicationContext());
                    Utility.showShortToast(requireActivity().getApplicationContext(),
                            requireActivity().getResources().getString(R.string.ERROR_INVALID_SERVER));
                } else if (result.contains("ACCOUNT NOT YET CONFIGURED")) {
                    Utility.clearAllAndRestart(requireActivity().getApplicationContext());
                    Utility.showShortToast(requireActivity().getApplicationContext(),
                            requireActivity().getResources().getString(R.string.accountnotyetconfigured));
                } else if (result.equalsIgnoreCase("AUTHENTICATION FAILED")) {
                    Utility.clearAllAndRestart(requireActivity().getApplicationContext());
                    Utility.showShortToast(requireActivity().getApplicationContext(),
                            requireActivity().getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
                } else if (result.contains("ACCOUNT IS BLOCKED")) {
                    Utility.clearAllAndRestart(requireActivity().getApplicationContext());
                    Utility.showShortToast(requireActivity().getApplicationContext(),
                            requireActivity().getResources().getString(R.string.account_blocked));
                } else if (result.equalsIgnoreCase(requireActivity().getApplicationContext().getResources().getString(R.string.cancelled_account))) {
                    Utility.clearAllAndRestart(requireActivity().getApplicationContext());

                    Utility.showShortToast(requireActivity().getApplicationContext(),
                            requireActivity().getResources().getString(R.string.try_to_access_cancelled_account));
                } else if (result.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
                    Utility.clearAllAndRestart(requireActivity().getApplicationContext());
                    Utility.showLongToast(requireActivity().getApplicationContext(),
                            getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
                } else if (result.equalsIgnoreCase(getResources().getString(R.string.server_error_connection_msg))) {
                    Utility.clearAllAndRestart(requireActivity().getApplicationContext());
                    Utility.showShortToast(requireActivity().getApplicationContext(), getResources().getString(R.string.server_error_connection_msg));
                } else if (result.equalsIgnoreCase("INVALID DEVICE ID")) {
                    Utility.clearAllAndRestart(requireActivity().getApplicationContext());
                    Utility.showShortToast(requireActivity().getApplication(), getResources().getString(R.string.other_device_folder_deleted));
                } else {
                    // Unrecognized results are shown to the user as the raw server text.
                    Utility.clearAllAndRestart(requireActivity().getApplicationContext());
                    Toast.makeText(requireActivity().getApplicationContext(), result, Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        switch (id) {
            // Type 69 shows the info dialog through the same DialogFragmentHandler as the progress
            // dialogs.
            case R.id.menu_info :
                showDialog(69);
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.id_continue_button) {
            // Continue does not act directly; it shows dialog type 26 when a row is chosen,
            // otherwise asks the user to pick one.
            if (selectedPosition != -1) {
                showDialog(26);
            } else {
                Toast.makeText(context, R.string.select_device_to_continue, Toast.LENGTH_LONG).show();
            }

        }
    }

    /**
     * Carries the new-device path: shows progress, runs createBucketOrFolder when a network is
     * available, then either finishes registration or resets the app with the message.
     */
    private class DedupCheckTask extends BackgroundTask<String, Void, Void> {

        private Context context;
        /**
         * Starts empty and is overwritten in doInBackground, so onPostExecute always has a
         * non-null string to compare.
         */
        private String resultMessage = "";

        private DedupCheckTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            // The dialog is posted through a Handler on the calling thread's looper, so it is
            // shown on a later pass of that loop rather than inside onPreExecute.
            Handler handle = new Handler();
            handle.post(new Runnable() {
                public void run() {
                    showDialog(1);
                }
            });
        }

        @Override
        protected Void doInBackground(String... params) {
            if (Utility.isNetworkAvailable(context)) {
                resultMessage = createBucketOrFolder();
            } else {
                // The no-internet message never equals "SUCCESS", so onPostExecute shows it and
                // resets the app.
                resultMessage = getResources().getString(R.string.NO_INTERNET_CONNECTION);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            dismissProgress();
            // The "launchfromdevicefragmentdedup" flag is set only on this new-device path before
            // the shared success routing.
            if (resultMessage.equalsIgnoreCase("SUCCESS")) {
                SharedPreferences.Editor prefs = AppPreferences.getPreferences().edit();
                prefs.putBoolean("launchfromdevicefragmentdedup", true);
                prefs.apply();
                onRegistrationSuccess();
            } else {
                Utility.showShortToast(context, resultMessage);
                Utility.clearAllAndRestart(context);
            }
        }
    }
}
