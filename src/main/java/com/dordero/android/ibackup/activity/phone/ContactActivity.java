/*
 * Shows the contacts list for one backup drive path and version, with a detail pane when the
 * layout has a divider view. onCreate reads the intent extras into fields and showFragments passes
 * them to a new list fragment. Choosing a version stores the new values and rebuilds the list
 * through showFragments. A picked contact replaces the detail pane or starts ContactDetailActivity
 * with the same bundle. Up, back and the menu reach into the list fragment's public filter field,
 * item count and task fields.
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
import app.model.Contact;

import com.dordero.android.ibackup.activity.AccountInfoFragment;
import com.dordero.android.ibackup.activity.BaseActivity;
import com.dordero.android.ibackup.activity.BrandingFragment;
import com.dordero.android.ibackup.activity.DashboardActivity;
import com.dordero.android.ibackup.activity.R;

public class ContactActivity extends BaseActivity
    implements ContactListFragment.OnContactListItemSelectedListener, VersionsDialogFragment.OnVersionSelectedListener {
    private boolean isDualPane = false;
    /**
     * The drive, version and backup-time fields come from the intent in onCreate and are replaced
     * by onVersionSelected before the list is rebuilt.
     */
    private String driveName;
    private String drivePath;
    private String version;
    private boolean isRootPhoneFolder;
    private boolean isMyPhone;
    private String displayType;
    private String isFromShare;
    private String backupTime;

    /**
     * The two if blocks test opposite conditions, so exactly one runs per call. Each builds a
     * fresh list fragment from the current fields, putting optional values only when non-null, and
     * adds it to an empty list container or replaces the one there.
     */
    private void showFragments(boolean isdualpane){
        Fragment contactListFragment;
        FragmentTransaction transaction;
        if(isdualpane) {
            contactListFragment = new ContactListFragment ();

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

            contactListFragment.setArguments (argsdualpane);

            if (getSupportFragmentManager ().findFragmentById (R.id.id_contactlistfragment)
                == null) {
                transaction = getSupportFragmentManager ().beginTransaction ().add (R.id
                                                               .id_contactlistfragment, contactListFragment);
            } else {
                transaction = getSupportFragmentManager ().beginTransaction ().replace (R.id
                                                               .id_contactlistfragment, contactListFragment);
            }
            transaction.commit ();

            // Because onVersionSelected calls this method again, the placeholder is added only
            // when the detail pane is empty, so a contact detail already shown is kept.
            if (getSupportFragmentManager ().findFragmentById (R.id.id_contactdetailfragment)
                == null) {
                BrandingFragment contactDetailFragment = new BrandingFragment ();

                transaction = getSupportFragmentManager ().beginTransaction ().add (R.id
                                                               .id_contactdetailfragment, contactDetailFragment);

                transaction.addToBackStack (null).commit ();
            }
        }
        if(!isdualpane) {
            contactListFragment = new ContactListFragment ();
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

            contactListFragment.setArguments (args);

            if (getSupportFragmentManager ().findFragmentById (R.id.id_contactlistfragment)
                == null) {
                transaction = getSupportFragmentManager ().beginTransaction ().add (R.id
                                                               .id_contactlistfragment, contactListFragment);
            } else {
                transaction = getSupportFragmentManager ().beginTransaction ().replace (R.id
                                                               .id_contactlistfragment, contactListFragment);
            }

            // Unlike CalendarActivity, the single-pane list transaction is not put on the back
            // stack.
            transaction.commit ();
        }
    }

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

    /**
     * Cancels the list's tasks and clears their fields when the list exists, and finishes in every
     * case.
     */
    public void exitListFragment(){
        ContactListFragment contactListFragment = (ContactListFragment)getSupportFragmentManager ().findFragmentById (R.id.id_contactlistfragment);

        if(contactListFragment != null){

            if(contactListFragment.disContactTask != null){
                contactListFragment.disContactTask.cancel (true);
                contactListFragment.disContactTask = null;
            }

            if(contactListFragment.fileExistTask != null){
                contactListFragment.fileExistTask.cancel (true);
                contactListFragment.fileExistTask = null;
            }
        }

        finish ();
    }

    @Override
    public void onVersionSelected(String backuptime, String drivepath, String version, String drivename) {
        this.backupTime = backuptime;
        this.drivePath = drivepath;

        // Example: version "0" is stored as "latest", while "5" is kept; showFragments then finds
        // the list container occupied and replaces it with a list built from the new values.
        if (version.equals ("0")) {
            version = "latest";
        }

        this.version = version;
        this.driveName = drivename;

        showFragments(isDualPane);
    }

    @Override
    public void onContactListItemSelected(Contact contact, String strVersion, Boolean isMyPhone, String drivePath, boolean isfromShare) {
        // One bundle serves both layouts and also records isDualPane for the receiver. In single
        // pane it becomes the extras of ContactDetailActivity, which passes them to its fragment
        // as arguments.
        Bundle args = new Bundle ();
        args.putSerializable ("contact", contact);
        args.putString ("strversion", strVersion);
        args.putBoolean("isMyPhone", isMyPhone);
        args.putString("path", drivePath);
        args.putBoolean("isDualPane", isDualPane);
        args.putBoolean("isfromShare", isfromShare);

        if (isDualPane) {
            ContactDetailFragment fragment = ContactDetailFragment.newInstance (args);
            // Replaces the placeholder or the previous contact's detail, without a back stack
            // entry.
            getSupportFragmentManager ().beginTransaction ().replace (R.id.id_contactdetailfragment, fragment)
                .commit ();
        } else {
            Intent i = new Intent (this,ContactDetailActivity.class);
            i.putExtras (args);
            startActivity (i);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate (savedInstanceState, getClass ().getName ());

        setContentView (R.layout.contactactivity);

        // Toolbar
        Toolbar toolbar = findViewById (R.id.toolbar);
        toolbar.setTitle (R.string.CONTACT_lISTITEM);
        toolbar.setPadding (0, 0, 0, 0);
        toolbar.setContentInsetsAbsolute (0,0);
        setSupportActionBar (toolbar);
        ActionBar ab = getSupportActionBar ();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled (true);
            ab.setHomeButtonEnabled (true);
        }

        // Status bar color
        Utility.setStatusBarColor (getWindow (), ContextCompat.getColor (this, R.color.statusbar_color));

        driveName = getIntent().getStringExtra("drivename");
        drivePath = getIntent().getStringExtra("drivepath");
        version = getIntent().getStringExtra("version");

        isRootPhoneFolder = getIntent().getBooleanExtra("isrootphonefolder", false);
        isMyPhone = getIntent().getBooleanExtra("isrootmyphonefolder", false);

        displayType = getIntent().getStringExtra("displaytype");

        backupTime = getIntent().getStringExtra("backup_time");

        isFromShare = getIntent().getStringExtra("isfromShare");

        // Dual-pane mode depends on a divider view being present, not on the detail container.
        isDualPane = findViewById (R.id.divider) != null;

        showFragments(isDualPane);
    }

    @Override
    protected void onResume() {
        super.onResume ();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater ().inflate (R.menu.contacts_menu, menu);
        return super.onCreateOptionsMenu (menu);
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        ContactListFragment contactListFragment = (ContactListFragment)getSupportFragmentManager ().findFragmentById (R.id.id_contactlistfragment);

        // With no list fragment the menu items are left as inflated.
        if(contactListFragment != null){
            MenuItem home = menu.findItem (R.id.menu_home);
            home.setEnabled (true);

            MenuItem editContact = menu.findItem (R.id.menu_edit);
            MenuItem search = menu.findItem (R.id.menu_search);

            // Example: with 0 items, search and edit are both disabled and hidden; with 5 items,
            // both are enabled and visible.
            if(contactListFragment.getItemCount () < 1){
                search.setEnabled (false);
            }else{
                search.setEnabled (true);
            }

            //need to hide the edit if there are no contacts
            editContact.setEnabled (search.isEnabled ());

            search.setVisible (editContact.isEnabled ());
            editContact.setVisible (search.isEnabled ());

        }

        return super.onPrepareOptionsMenu (menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId ()){
            case android.R.id.home:
                // Exit List fragment
                exitListFragment ();
                break;
            case R.id.menu_edit:
                // Toggle edit mode on the list
                ((ContactListFragment)getSupportFragmentManager ().findFragmentById (R.id.id_contactlistfragment)).setEditMode ();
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
                ContactListFragment contactlist = (ContactListFragment)getSupportFragmentManager ().findFragmentById (R.id.id_contactlistfragment);
                // Search shows the filter field with its previous text cleared.
                contactlist.filterField_contact.setVisibility (View.VISIBLE);
                contactlist.filterField_contact.setText ("");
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
        // super.onKeyDown runs for every key first; back then cancels the list's tasks when
        // present and always finishes with true.
        boolean handled = super.onKeyDown (keyCode, event); // default back key processing
        // Back cancels the list's running tasks and closes the activity
        ContactListFragment contactListFragment = (ContactListFragment)getSupportFragmentManager ().findFragmentById (R.id.id_contactlistfragment);
        switch (keyCode) {
            case android.view.KeyEvent.KEYCODE_BACK:
                if(contactListFragment != null){
                    if(contactListFragment.disContactTask != null){
                        contactListFragment.disContactTask.cancel (true);
                        contactListFragment.disContactTask = null;
                    }

                    if(contactListFragment.fileExistTask != null){
                        contactListFragment.fileExistTask.cancel (true);
                        contactListFragment.fileExistTask = null;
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
