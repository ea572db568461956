/*
 * Shows the calendar list for one backup drive path and version and, when the layout has a detail
 * container, a detail pane beside it. onCreate copies the launching intent's drive, version,
 * backup-time and share values into fields, sets up the toolbar and picks dual-pane mode.
 * showFragments then hands those fields to the list fragment as arguments. A picked calendar
 * either replaces the detail pane or starts CalendarDetailPhoneActivity with the same bundle keys,
 * and a picked version updates the fields and calls the existing list's fromVersion. The menu, Up
 * and back handlers reach into the list fragment's public filter field and task fields, cancelling
 * its running tasks before finishing.
 */
package com.dordero.android.ibackup.activity.phone;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.backup.Utility;

import com.dordero.android.ibackup.activity.AccountInfoFragment;
import com.dordero.android.ibackup.activity.BaseActivity;
import com.dordero.android.ibackup.activity.BrandingFragment;
import com.dordero.android.ibackup.activity.DashboardActivity;
import com.dordero.android.ibackup.activity.R;

public class CalendarActivity extends BaseActivity
    implements CalendarListFragment.OnCalendarListItemSelectedListener, VersionListFragment.OnVersionChosenListener {
    /**
     * Set once in onCreate and read by showFragments and onCalendarListItemSelected to choose
     * between an in-page detail pane and a separate activity.
     */
    private boolean isDualPane = false;
    /**
     * The drive, version and backup-time fields start from the intent extras and are overwritten
     * by onVersionChosen.
     */
    private String driveName;
    private String drivePath;
    private String version;
    private String backupTime;
    private boolean isMyPhone;
    /**
     * Kept as a String because it comes from getStringExtra and is forwarded under the same
     * "isfromShare" key without conversion.
     */
    private String isFromShare;

    /**
     * Builds the list fragment's arguments from the current fields, then adds the fragment if the
     * list container is empty or replaces whatever is there. Version, backup time and share flag
     * are only put when non-null, so the fragment finds them absent rather than null. The branches
     * differ in back stack use: single pane puts the list transaction on the back stack, while
     * dual pane commits it directly and back-stacks only the branding placeholder.
     */
    private void showFragments(boolean isdualpane){
        Fragment calendarListFragment;
        FragmentTransaction transaction;
        if(isdualpane) {
            calendarListFragment = new CalendarListFragment ();

            Bundle argsdualpane = new Bundle ();
            argsdualpane.putString ("drivepath", drivePath);
            argsdualpane.putString ("drivename", driveName);

            if (version != null) {
                argsdualpane.putString ("version", version);
            }

            if (backupTime != null) {
                argsdualpane.putString ("backup_time", backupTime);
            }

            if (isFromShare != null) {
                argsdualpane.putString ("isfromShare", isFromShare);
            }

            argsdualpane.putBoolean ("ismyphone", isMyPhone);

            calendarListFragment.setArguments (argsdualpane);

            // An empty container takes add; if the fragment manager already holds a fragment
            // there, replace swaps in one built from the current fields.
            if (getSupportFragmentManager ().findFragmentById (R.id.id_calendarlistfragment)
                == null) {
                transaction = getSupportFragmentManager ().beginTransaction ().add (R.id
                                                               .id_calendarlistfragment, calendarListFragment);
            } else {
                transaction = getSupportFragmentManager ().beginTransaction ().replace (R.id
                                                               .id_calendarlistfragment, calendarListFragment);
            }
            transaction.commit ();

            // The branding fragment fills the detail pane only when it is empty, so a detail
            // fragment already shown there is kept.
            if (getSupportFragmentManager ().findFragmentById (R.id.id_calendardetailfragment)
                == null) {

                BrandingFragment fragment = new BrandingFragment ();

                transaction = getSupportFragmentManager ().beginTransaction ().add (R.id
                                                               .id_calendardetailfragment, fragment);

                transaction.addToBackStack (null).commit ();

            }

        } else {
            calendarListFragment = new CalendarListFragment ();
            Bundle args = new Bundle ();
            args.putString ("drivepath", drivePath);
            args.putString ("drivename", driveName);

            if (version != null) {
                args.putString ("version", version);
            }

            if (backupTime != null) {
                args.putString ("backup_time", backupTime);
            }

            if (isFromShare != null) {
                args.putString ("isfromShare", isFromShare);
            }

            args.putBoolean ("ismyphone", isMyPhone);

            calendarListFragment.setArguments (args);


            if (getSupportFragmentManager ().findFragmentById (R.id.id_calendarlistfragment)
                == null) {
                transaction = getSupportFragmentManager ().beginTransaction ().add (R.id
                                                               .id_calendarlistfragment, calendarListFragment);
            } else {
                transaction = getSupportFragmentManager ().beginTransaction ().replace (R.id
                                                               .id_calendarlistfragment, calendarListFragment);
            }

            // In single pane each call pushes one more entry onto the back stack.
            transaction.addToBackStack (null).commit ();
        }
    }

    /**
     * Handles toolbar Up in two steps: if the filter field is showing, the first press only hides
     * it and returns; a later press cancels the list's tasks and finishes. When no list fragment
     * is found, nothing happens and the activity stays open.
     */
    private void exitListFragment(){
        CalendarListFragment calendarListFragment = (CalendarListFragment)getSupportFragmentManager ().findFragmentById (R.id.id_calendarlistfragment);
        if(calendarListFragment != null){

            // An open search box is closed first instead of leaving the screen
            if( calendarListFragment.filterField.getVisibility() == View.VISIBLE){
                calendarListFragment.filterField.setVisibility(View.GONE);
                return;
            }

            // Each task is cancelled and its field set to null, so the same cleanup in onKeyDown
            // finds nothing left to cancel.
            if(calendarListFragment.displaycalendarTask != null){
                calendarListFragment.displaycalendarTask.cancel (true);
                calendarListFragment.displaycalendarTask = null;
            }

            if(calendarListFragment.fileExistTask != null){
                calendarListFragment.fileExistTask.cancel (true);
                calendarListFragment.fileExistTask = null;
            }

            finish ();

        }
    }

    /**
     * Finishing after starting the dashboard keeps this screen from staying under it.
     */
    private void goToDashboard(){
        Intent i = new Intent (this, DashboardActivity.class);
        startActivity (i);
        finish ();
    }

    private void showAccountInfoDialog(){
        // Create an instance of the dialog fragment and show it
        AccountInfoFragment dialog = new AccountInfoFragment ();
        dialog.show (getSupportFragmentManager (), "dialog");
    }

    @Override
    public void onCalendarListItemSelected(CalendarInfo backupInfo, String strVersion, Boolean isMyPhone, String drivePath, boolean isfromShare) {
        if(isDualPane){
            Bundle args = new Bundle ();
            args.putSerializable("calendar", backupInfo);
            args.putString ("strversion", strVersion);
            args.putBoolean("isMyPhone", isMyPhone);
            args.putString("path", drivePath);
            args.putBoolean("isfromShare", isfromShare);
            CalendarDetailFragment fragment = CalendarDetailFragment.newInstance(args);
            // Replace swaps out whatever the detail pane holds, including the branding
            // placeholder, and is not added to the back stack.
            getSupportFragmentManager ().beginTransaction ().replace (R.id.id_calendardetailfragment, fragment)
                .commit ();
        }else{
            Intent i = new Intent (getApplicationContext (),CalendarDetailPhoneActivity.class);
            Bundle b = new Bundle ();
            b.putSerializable("calendar", backupInfo);
            b.putString ("strversion", strVersion);
            b.putBoolean("isMyPhone", isMyPhone);
            b.putString("path", drivePath);
            b.putBoolean("isfromShare", isfromShare);
            i.putExtras (b);
            startActivity (i);
        }
    }

    @Override
    public void onVersionChosen(String backuptime, String drivepath, String version, String drivename) {
        this.backupTime = backuptime;
        this.drivePath = drivepath;

        // Maps version "0" to "latest": for example, ("t", "/p", "0", "d") stores and passes
        // "latest", while "3" is kept as given.
        if (version.equals ("0")) {
            version = "latest";
        }
        this.version = version;
        this.driveName = drivename;

        // The list fragment is not rebuilt; only fromVersion is called on the existing one, so its
        // arguments keep the values it was created with.
        CalendarListFragment calendarListFragment = (CalendarListFragment)getSupportFragmentManager ().findFragmentById (R.id.id_calendarlistfragment);
        calendarListFragment.fromVersion (version);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passes the class name to BaseActivity's two-argument onCreate.
        super.onCreate (savedInstanceState, getClass ().getName ());

        setContentView (R.layout.calendar);

        // Missing string extras stay null and are then skipped by showFragments, and missing
        // boolean extras default to false.
        driveName = getIntent().getStringExtra("drivename");
        drivePath = getIntent().getStringExtra("drivepath");
        version = getIntent().getStringExtra("version");
        boolean isRootPhoneFolder = getIntent().getBooleanExtra("isrootphonefolder", false);
        isMyPhone = getIntent().getBooleanExtra("isrootmyphonefolder", false);

        backupTime = getIntent().getStringExtra("backup_time");

        isFromShare = getIntent().getStringExtra("isfromShare");

        // Toolbar
        Toolbar toolbar = findViewById (R.id.toolbar);
        toolbar.setTitle (R.string.CALENDAR_lISTITEM);
        toolbar.setPadding (0, 0, 0, 0);
        toolbar.setContentInsetsAbsolute (0, 0);
        // The toolbar must be installed before getSupportActionBar, otherwise ab would not refer
        // to it.
        setSupportActionBar (toolbar);
        ActionBar ab = getSupportActionBar ();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled (true);
            ab.setHomeButtonEnabled (true);
        }

        // Status bar color
        Utility.setStatusBarColor (getWindow (), ContextCompat.getColor (this, R.color.statusbar_color));

        // Dual pane when the layout has a detail container
        isDualPane = findViewById (R.id.id_calendardetailfragment) != null;

        // Show fragments
        showFragments(isDualPane);
    }

    @Override
    protected void onResume() {
        super.onResume ();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater ().inflate (R.menu.calendar_menu, menu);
        return super.onCreateOptionsMenu (menu);
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        // Search is visible only when the list's isMenuEnabled is true, and edit then follows
        // search.
        CalendarListFragment calendarListFragment = (CalendarListFragment)getSupportFragmentManager ().findFragmentById (R.id.id_calendarlistfragment);

        MenuItem home = menu.findItem (R.id.menu_home);
        home.setVisible (true);

        MenuItem search = menu.findItem (R.id.menu_search);
        if(calendarListFragment.isMenuEnabled) {
            search.setVisible (true);
        }
        else {
            search.setVisible (false);
        }

        MenuItem edit = menu.findItem (R.id.menu_edit);

        //need to hide the edit if there are no entries
        if(search != null && !search.isVisible()){
            edit.setVisible (search.isVisible ());;
        }else{
            edit.setVisible (true);
        }

        return super.onPrepareOptionsMenu (menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Every case breaks instead of returning, so the result is always the superclass's, even
        // for handled items.
        switch (item.getItemId ()){
            case android.R.id.home:
                // Exit List fragment
                exitListFragment ();
                break;
            case R.id.menu_edit:
                // Enter edit mode on the list
                CalendarListFragment calendarListFragment = (CalendarListFragment)getSupportFragmentManager ().findFragmentById (R.id.id_calendarlistfragment);
                calendarListFragment.showActionMode ();
                break;
            case R.id.menu_home:
                // Go to Dashboard
                goToDashboard ();
                break;
            case R.id.menu_accinfo:
                // Show Current account info
                showAccountInfoDialog ();
                break;
            case R.id.menu_search:
                //for search

                CalendarListFragment calendarlist = (CalendarListFragment)getSupportFragmentManager ().findFragmentById (R.id.id_calendarlistfragment);
                // Search shows the filter field with its previous text cleared; exitListFragment
                // hides it again.
                calendarlist.filterField.setVisibility(View.VISIBLE);
                calendarlist.filterField.setText("");
                break;
        }
        return super.onOptionsItemSelected (item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy ();
    }

    @Override
    public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
        // super.onKeyDown runs for every key first, but its result is returned only for keys other
        // than back, because back always returns true.
        boolean handled = super.onKeyDown (keyCode, event); // default back key processing
        // Back cancels the list's running tasks and closes the activity
        CalendarListFragment calendarListFragment = (CalendarListFragment)getSupportFragmentManager ().findFragmentById (R.id.id_calendarlistfragment);
        switch (keyCode) {
            case android.view.KeyEvent.KEYCODE_BACK:
                // Unlike Up, back does not close an open filter field first; it cancels any tasks
                // and finishes, and it still finishes when no list fragment exists.
                if(calendarListFragment != null){
                    if(calendarListFragment.displaycalendarTask != null){
                        calendarListFragment.displaycalendarTask.cancel (true);
                        calendarListFragment.displaycalendarTask = null;
                    }

                    if(calendarListFragment.fileExistTask != null){
                        calendarListFragment.fileExistTask.cancel (true);
                        calendarListFragment.fileExistTask = null;
                    }
                    finish();
                    return true;

                }else{
                    finish();
                    return true;
                }
        }

        return handled;
    }
}
