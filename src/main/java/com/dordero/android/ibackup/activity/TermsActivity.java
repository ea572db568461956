/*
 * Shows the terms and privacy screen in one of two modes, chosen by whether Utility reports the
 * terms as already accepted. On first run it shows the policy text, the logo and the accept
 * container, with no action bar title or up arrow. Otherwise it hides those views and shows the
 * privacy policy title with an up arrow, which onOptionsItemSelected turns into a back press.
 * Ticking the checkbox enables and restyles the accept button. Pressing the button records
 * acceptance, opens HomescreenActivity and finishes this screen.
 */
package com.dordero.android.ibackup.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import kotlin.jvm.internal.Intrinsics;

import app.backup.Utility;

import java.util.LinkedHashMap;
import java.util.Map;

public final class TermsActivity extends AppCompatActivity {
    /**
     * Maps a view id to its view, filled lazily by findCachedView and kept for the life of this
     * activity instance.
     */
    public Map<Integer, View> viewCache;

    public TermsActivity(){
        super();
        viewCache = new LinkedHashMap<>();
    }

    /**
     * Runs on every checkbox change; enabled state, clickability and background drawable flip
     * together, so the button both looks and acts inactive while the box is unticked.
     */
    private static final void updateAcceptButton(Button acceptButton, TermsActivity term, CompoundButton compoundButton, boolean isChecked) {
        // Kotlin's Intrinsics check throws a NullPointerException at once if the activity
        // reference is null.
        Intrinsics.checkNotNullParameter(term, "this$0");
        if (isChecked){
            acceptButton.setEnabled(true);
            acceptButton.setClickable(true);
            acceptButton.setBackground(androidx.core.content.ContextCompat.getDrawable(term.getApplicationContext(), R.drawable.ripple_effect));
        } else {
            acceptButton.setEnabled(false);
            acceptButton.setClickable(false);
            acceptButton.setBackground(androidx.core.content.ContextCompat.getDrawable(term.getApplicationContext(), R.drawable.ripple_effect_opacity));
        }

    }
    /**
     * Click handler for the accept button.
     */
    private static final void acceptAndContinue(TermsActivity term, View view) {
        Intrinsics.checkNotNullParameter(term, "this$0");
        // Acceptance is stored before leaving, so a later onCreate of this activity takes the
        // already-accepted branch.
        Utility.acceptTerms(term.getApplicationContext());
        Intent homescreenActivityIntent = new Intent(term.getApplicationContext(), HomescreenActivity.class);
        term.startActivity(homescreenActivityIntent);
        // Finishing removes the terms screen from the back stack, so Back from the home screen
        // does not return here.
        term.finish();
    }

    // Looks up a view by id and remembers it for later calls.
    public View findCachedView(int i) {
        // On a cache miss the view is looked up with findViewById; a null result is returned
        // without being cached, so a missing id is searched again on the next call.
        View cachedView = viewCache.get(i);
        if (cachedView == null) {
            cachedView = findViewById(i);
            if (cachedView == null)
                return null;
            viewCache.put(i, cachedView);
        }
        return cachedView;
    }

    @Override
    protected void onCreate(Bundle bundle) {

        super.onCreate(bundle);
        // The layout must be set before any of the view lookups below, or they find nothing.
        setContentView(R.layout.activity_terms);
        Utility.setStatusBarColor(getWindow(), androidx.core.content.ContextCompat.getColor(this, R.color.toolbar_color));
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            // Zero padding and zero content insets let the toolbar content start at the screen
            // edge.
            toolbar.setPadding(0, 0, 0, 0);
        }
        if (toolbar != null) {
            toolbar.setContentInsetsAbsolute(0, 0);
        }
        setSupportActionBar(toolbar);
        ImageView imageViewIDriveLogo = findViewById(R.id.id_idrive_logo);
        androidx.appcompat.app.ActionBar supportActionBar = getSupportActionBar();
        TextView textView = findViewById(R.id.privacy_policy_textview);
        // First-run mode: the user has not yet accepted, so the acceptance controls are shown.
        if (!Utility.isTermsAccepted(getApplicationContext())){
            if (textView != null) {
                textView.setVisibility(View.VISIBLE);
            }
            ((LinearLayout)findCachedView(ResourceIds.secondResourceId)).setVisibility(View.VISIBLE);
            if (imageViewIDriveLogo != null) {
                imageViewIDriveLogo.setVisibility(View.VISIBLE);
            }
            if (supportActionBar != null) {
                supportActionBar.setTitle("");
            }
            if (supportActionBar != null) {
                supportActionBar.setDisplayUseLogoEnabled(false);
            }
            if (supportActionBar != null) {
                // No up arrow here, so the only way forward is accepting.
                supportActionBar.setDisplayHomeAsUpEnabled(false);
            }
        } else {
            // Already-accepted mode: the screen is only a policy viewer, so the acceptance
            // controls are hidden.
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
            if (imageViewIDriveLogo != null) {
                imageViewIDriveLogo.setVisibility(View.GONE);
            }
            LinearLayout linearLayout = (LinearLayout)findCachedView(ResourceIds.secondResourceId);
            linearLayout.setVisibility(View.GONE);
            if (supportActionBar != null) {
                supportActionBar.setDisplayUseLogoEnabled(true);
            }
            if (supportActionBar != null) {
                // The up arrow is handled in onOptionsItemSelected as a back press.
                supportActionBar.setDisplayHomeAsUpEnabled(true);
            }

            if (supportActionBar != null) {
                supportActionBar.setTitle(getResources().getString(R.string.privacy_policy));
            }
        }
        Button buttonAcceptAndContinue = findViewById(R.id.accept_button);
        CheckBox checkBoxAcceptTerms = (CheckBox)findCachedView(ResourceIds.firstResourceId);
        // Captured for the two listener lambdas below.
        final TermsActivity activity = this;
        checkBoxAcceptTerms.setOnCheckedChangeListener((compoundButton, isChecked) -> updateAcceptButton(buttonAcceptAndContinue, activity, compoundButton, isChecked));
        buttonAcceptAndContinue.setOnClickListener(clickedView -> acceptAndContinue(activity, clickedView));
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intrinsics.checkNotNullParameter(item, "item");
        boolean retVal = false;
        int id = item.getItemId();
        // android.R.id.home is the up arrow enabled in the already-accepted mode; any other item
        // goes to the superclass.
        if (id == android.R.id.home) {
            this.onBackPressed();
            retVal = true;
        } else {
            retVal = super.onOptionsItemSelected(item);
        }

        return retVal;
    }
}
