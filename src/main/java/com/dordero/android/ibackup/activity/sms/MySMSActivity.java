/*
 * Hosts the SMS backup browser. onCreate reads the drive path, share flag and my-phone flag from
 * the launching intent and checks the layout for a side-by-side pane. loadFragments then puts an
 * SmsFragment into the list container, with those values as its arguments. When the list reports a
 * chosen thread through onThreadSelected, the messages go into the static threads list, which
 * SmsDetailFragment and SMSThreadActivity read to draw the conversation. In the two-pane layout
 * the detail fragment fills the right pane; otherwise SMSThreadActivity is started.
 * onVersionSelected stores a chosen backup version and rebuilds the list.
 */
package com.dordero.android.ibackup.activity.sms;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.dordero.android.ibackup.activity.BaseActivity;
import com.dordero.android.ibackup.activity.DashboardActivity;
import com.dordero.android.ibackup.activity.R;

import app.backup.Utility;
import app.filelist.SmsEntry;
import com.dordero.android.ibackup.activity.BrandingFragment;

import java.util.ArrayList;

public class MySMSActivity extends BaseActivity implements VersionsDialogFragment.VersionSelectListener, SmsFragment.SmsItemListener {
    /**
     * Holds the messages of the thread chosen last. onThreadSelected writes it before the detail
     * fragment or thread screen is created, and both read it instead of getting the messages
     * through a bundle or extras.
     */
    public static ArrayList<SmsEntry> threads;

    /**
     * True when the layout shows list and detail together; set in onCreate and read by
     * loadFragments and onThreadSelected.
     */
    boolean twoPane;
    private boolean isMyPhone;
    /**
     * Replaced in onCreate by the intent extra, so it becomes null when that extra is absent, and
     * later by onVersionSelected.
     */
    private String drivePath = "";
    private String driveName = "";
    /**
     * Empty until onVersionSelected sets it, together with backupTime. loadFragments skips these
     * only when they are null, so the empty starting values are still passed to the list fragment.
     */
    private String version = "";
    private String backupTime = "";
    /**
     * Null unless the intent carries an isfromShare extra; while null it is left out of the list
     * fragment's arguments.
     */
    private String isfromShare = null;

    private void closeScreen() {
        finish();
    }

    private void openDashboard() {
        startActivity(new Intent(this, DashboardActivity.class));
        finish();
    }

    @Override
    public void onThreadSelected(ArrayList<SmsEntry> messages) {
        Bundle bundle = new Bundle();
        // Stored before any screen is built, because the detail views read this static field
        // instead of receiving the messages.
        threads = messages;
        // Only the first entry's address and time zone are passed on. With an empty or null list
        // the bundle stays empty, and the detail shows a blank address line.
        if (messages != null && messages.size() > 0) {
            bundle.putString("address", messages.get(0).getAddress());
            bundle.putString("timezone", messages.get(0).getZone());
        }
        // In the side-by-side layout the detail fragment replaces whatever sits in the right pane,
        // and the method returns without starting an activity.
        if (this.twoPane) {
            SmsDetailFragment detailFragment = SmsDetailFragment.newInstance(bundle);
            detailFragment.setArguments(bundle);
            getSupportFragmentManager().beginTransaction().replace(R.id.id_smsdetailfragment, detailFragment).commit();
            return;
        }
        // Single-pane: the thread opens as its own screen, with the address and time zone of the
        // first entry sent as extras.
        Intent intent = new Intent(this, SMSThreadActivity.class);
        intent.putExtra("address", messages.get(0).getAddress());
        intent.putExtra("timezone", messages.get(0).getZone());
        startActivity(intent);
    }

    /**
     * Builds a new SmsFragment whose arguments carry the drive path, drive name, version, backup
     * time, share flag and my-phone flag. Both branches put the same arguments.
     */
    public void loadFragments() {
        if (this.twoPane) {
            SmsFragment smsFragment = new SmsFragment();
            Bundle bundle = new Bundle();
            bundle.putString("drivepath", this.drivePath);
            bundle.putString("drivename", this.driveName);
            String version = this.version;
            if (version != null) {
                bundle.putString("version", version);
            }
            String backupTime = this.backupTime;
            if (backupTime != null) {
                bundle.putString("backup_time", backupTime);
            }
            String isfromShare = this.isfromShare;
            if (isfromShare != null) {
                bundle.putString("isfromShare", isfromShare);
            }
            bundle.putBoolean("ismyphone", this.isMyPhone);
            smsFragment.setArguments(bundle);
            // setHasOptionsMenu lets the fragment add items to this screen's menu. The list
            // container then gets this fragment added if it is empty or replaced if not, so repeat
            // calls such as the one in onVersionSelected swap in a fresh list instead of stacking
            // another.
            smsFragment.setHasOptionsMenu(true);
            (getSupportFragmentManager().findFragmentById(R.id.id_smslistfragment) == null ? getSupportFragmentManager().beginTransaction().add(R.id.id_smslistfragment, smsFragment) : getSupportFragmentManager().beginTransaction().replace(R.id.id_smslistfragment, smsFragment)).commit();
            // The placeholder goes into the detail pane only when that pane is empty, so a
            // conversation already shown there stays when the list is rebuilt.
            if (getSupportFragmentManager().findFragmentById(R.id.id_smsdetailfragment) == null) {
                BrandingFragment smsPlaceholderFragment = new BrandingFragment();
                getSupportFragmentManager().beginTransaction().add(R.id.id_smsdetailfragment, smsPlaceholderFragment).commit();
            }
        }
        // Single-pane builds the same arguments but adds no detail placeholder.
        if (!this.twoPane) {
            SmsFragment smsFragment = new SmsFragment();
            Bundle bundle = new Bundle();
            bundle.putString("drivepath", this.drivePath);
            bundle.putString("drivename", this.driveName);
            String version = this.version;
            if (version != null) {
                bundle.putString("version", version);
            }
            String backupTime = this.backupTime;
            if (backupTime != null) {
                bundle.putString("backup_time", backupTime);
            }
            String isfromShare = this.isfromShare;
            if (isfromShare != null) {
                bundle.putString("isfromShare", isfromShare);
            }
            bundle.putBoolean("ismyphone", this.isMyPhone);
            smsFragment.setArguments(bundle);
            smsFragment.setHasOptionsMenu(true);
            (getSupportFragmentManager().findFragmentById(R.id.id_smslistfragment) == null ? getSupportFragmentManager().beginTransaction().add(R.id.id_smslistfragment, smsFragment) : getSupportFragmentManager().beginTransaction().replace(R.id.id_smslistfragment, smsFragment)).commit();
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle, getClass().getName());
        setContentView(R.layout.smsactivity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.SMS_lISTITEM_CAPS);
        toolbar.setPadding(0, 0, 0, 0);
        toolbar.setContentInsetsAbsolute(0, 0);
        setSupportActionBar(toolbar);
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setDisplayShowHomeEnabled(true);
        }
        Utility.setStatusBarColor(getWindow(), ContextCompat.getColor(this, R.color.statusbar_color));
        // Extras override the field defaults. When the extra is missing, the my-phone flag keeps
        // its current value, which is false on a fresh instance.
        Intent intent = getIntent();
        if (intent != null) {
            this.drivePath = intent.getStringExtra("drivepath");
            this.isfromShare = intent.getStringExtra("isfromShare");
            this.isMyPhone = intent.getBooleanExtra("isrootmyphonefolder", this.isMyPhone);
        }
        // The divider is only present in the layout that shows list and detail side by side
        this.twoPane = findViewById(R.id.divider) != null;
        // Must run after twoPane is set, since loadFragments branches on it.
        loadFragments();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Adds the edit and home items; onPrepareOptionsMenu later adjusts their state.
        getMenuInflater().inflate(R.menu.smseditmenu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The edit item assumes the list container holds an SmsFragment and switches that fragment
        // into selection mode.
        if (menuItem.getItemId() == R.id.sms_menu_edit) {
            ((SmsFragment) getSupportFragmentManager().findFragmentById(R.id.id_smslistfragment)).startSelectionMode();
        } else if (menuItem.getItemId() == android.R.id.home) {
            closeScreen();
        } else if (menuItem.getItemId() == R.id.menu_home) {
            openDashboard();
        }
        // Every item, handled or not, is still passed to the superclass, and the superclass result
        // is returned.
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // With no list fragment yet, the menu is left as inflated. Otherwise home is enabled, and
        // edit is shown only when the list reports at least one message.
        SmsFragment smsFragment = (SmsFragment) getSupportFragmentManager().findFragmentById(R.id.id_smslistfragment);
        if (smsFragment != null) {
            menu.findItem(R.id.menu_home).setEnabled(true);
            if (smsFragment.getSmsCount() > 0) {
                MenuItem editItem = menu.findItem(R.id.sms_menu_edit);
                if (editItem != null) {
                    editItem.setVisible(true);
                }
            } else {
                MenuItem editItem = menu.findItem(R.id.sms_menu_edit);
                if (editItem != null) {
                    editItem.setVisible(false);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onVersionSelected(String drivePath, String version, String backupTime) {
        this.drivePath = drivePath;
        this.version = version;
        this.backupTime = backupTime;
        loadFragments();
    }
}
