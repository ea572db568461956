/*
 * Shows one calendar's details on single-pane screens, placing the detail fragment in the calendar
 * layout's list container. The intent extras built by CalendarActivity become the fragment's
 * arguments unchanged. Toolbar navigation and back share one rule: if a detail fragment is shown
 * in single pane, it is removed and the activity stays; otherwise the activity finishes. In a
 * dual-pane layout no detail fragment is created here.
 */
package com.dordero.android.ibackup.activity.phone;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import app.backup.Utility;

import com.dordero.android.ibackup.activity.BaseActivity;
import com.dordero.android.ibackup.activity.R;

public class CalendarDetailPhoneActivity extends BaseActivity{
    private boolean isDualPane = false;
    /**
     * Holds the intent extras passed to CalendarDetailFragment.newInstance; null when the activity
     * starts without extras.
     */
    private Bundle detailExtras;

    /**
     * Callers check hasDetailFragment first, so the cast and remove act on an existing
     * CalendarDetailFragment.
     */
    void removeDetailFragment(){
        CalendarDetailFragment fragment = (CalendarDetailFragment)getSupportFragmentManager ().findFragmentById (R.id.id_calendarlistfragment);
        getSupportFragmentManager ().beginTransaction ().remove(fragment).commit ();
    }

    boolean hasDetailFragment(){
        // instanceof is false for null, so an empty container gives false and callers skip
        // removal.
        return getSupportFragmentManager ().findFragmentById (R.id.id_calendarlistfragment) instanceof CalendarDetailFragment;
    }

    /**
     * Any earlier detail fragment is removed before a new one is built. Only the single-pane
     * branch shows anything; with isdualpane true the method ends after the removal and leaves the
     * container empty.
     */
    private void showDetailFragment(boolean isdualpane,Bundle bundle){
        CalendarDetailFragment calendarDetailFragment;
        FragmentTransaction transaction;

        if(hasDetailFragment ()) {
            removeDetailFragment ();
        }

        if(!isdualpane){
            calendarDetailFragment = CalendarDetailFragment.newInstance (bundle);

            if (getSupportFragmentManager ().findFragmentById (R.id.id_calendarlistfragment)
                == null) {
                transaction = getSupportFragmentManager ().beginTransaction ().add (R.id
                                                               .id_calendarlistfragment, calendarDetailFragment);
            } else {
                transaction = getSupportFragmentManager ().beginTransaction ().replace (R.id
                                                               .id_calendarlistfragment, calendarDetailFragment);
            }

            transaction.commit ();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate (savedInstanceState, getClass ().getName ());

        setContentView (R.layout.calendar);

        detailExtras = getIntent ().getExtras ();

        // Toolbar
        Toolbar toolbar = findViewById (R.id.toolbar);
        toolbar.setTitle (R.string.calendar_event_details);
        toolbar.setPadding (0, 0, 0, 0);
        toolbar.setContentInsetsAbsolute (0,0);
        setSupportActionBar (toolbar);

        toolbar.setNavigationOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick(View view) {
                // Trace: the first press with a detail shown in single pane removes it, leaving an
                // empty container, so the next press finds no detail fragment and finishes.
                if(hasDetailFragment () && !isDualPane){
                    removeDetailFragment ();
                }else{
                    finish();
                }
            }
        });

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
        showDetailFragment (isDualPane,detailExtras);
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
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // super.onKeyDown runs for every key, but back always returns true after removing the
        // detail or finishing.
        boolean handled = super.onKeyDown (keyCode, event); // default back key processing
        // Back removes a single-pane detail fragment, otherwise closes the activity
        switch (keyCode) {
            case android.view.KeyEvent.KEYCODE_BACK:
                if(hasDetailFragment () && !isDualPane){
                    removeDetailFragment ();
                }else{
                    finish();
                }
                return true;
        }
        return handled;
    }
}
