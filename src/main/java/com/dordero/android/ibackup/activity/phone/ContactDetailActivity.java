/*
 * Shows one contact's details in its own screen, which ContactActivity starts in single-pane mode.
 * The whole intent extras bundle becomes the arguments of a new ContactDetailFragment, placed in
 * the calendar layout's list container. Up and back both simply finish.
 */
package com.dordero.android.ibackup.activity.phone;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.backup.Utility;

import com.dordero.android.ibackup.activity.BaseActivity;
import com.dordero.android.ibackup.activity.R;

public class ContactDetailActivity extends BaseActivity{
    private boolean isDualPane = false;
    private Bundle detailExtras;

    /**
     * Each call builds a new fragment from detailExtras and adds it to an empty container or
     * replaces the current one.
     */
    private void showDetailFragment(boolean isdualpane){
        Fragment contactDetailFragment;
        FragmentTransaction transaction;

        contactDetailFragment = new ContactDetailFragment ();
        contactDetailFragment.setArguments (detailExtras);
        if (getSupportFragmentManager ().findFragmentById (R.id.id_calendarlistfragment) == null) {
            transaction = getSupportFragmentManager ().beginTransaction ().add (R.id.id_calendarlistfragment, contactDetailFragment);
        } else {
            transaction = getSupportFragmentManager ().beginTransaction ().replace (R.id.id_calendarlistfragment, contactDetailFragment);
        }

        transaction.commit ();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate (savedInstanceState, getClass ().getName ());

        setContentView (R.layout.calendar);

        // Holds the bundle that ContactActivity built ("contact", "strversion", "isMyPhone",
        // "path", "isDualPane", "isfromShare").
        detailExtras = getIntent ().getExtras ();

        // Toolbar
        Toolbar toolbar = findViewById (R.id.toolbar);
        // The title uses the contacts list string rather than a detail title.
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

        // Dual pane when the layout has a detail container
        isDualPane = findViewById (R.id.id_calendardetailfragment) != null;

        // Show fragments
        showDetailFragment (isDualPane);
    }

    @Override
    protected void onResume() {
        super.onResume ();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy ();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId ()){
            // Up finishes the activity and returns true so the item is consumed; other items go to
            // the superclass.
            case android.R.id.home:
                finish ();

                return true;
        }
        return super.onOptionsItemSelected (item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // super.onKeyDown runs for every key, but back always finishes and returns true.
        boolean handled = super.onKeyDown (keyCode, event); // default back key processing
        // Back closes the activity
        switch (keyCode) {
            case android.view.KeyEvent.KEYCODE_BACK:
                finish();
                return true;
        }
        return handled;
    }
}
