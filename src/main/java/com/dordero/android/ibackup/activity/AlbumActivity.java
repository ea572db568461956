/*
 * Shows an album list fragment and opens LoadImagesFromSDCardActivity for the album the user
 * picks. onCreate reads the drive path, drive name and display type from the intent extras and
 * keeps them in fields. The display type goes to the list fragment as an argument. All three are
 * forwarded, with the album's bucket name, when the fragment calls onAlbumSelected.
 */
package com.dordero.android.ibackup.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.Fragment;

import com.dordero.android.ibackup.R;
import com.dordero.android.ibackup.activity.upload.LoadImagesFromSDCardActivity;

public class AlbumActivity extends BaseActivity implements
        AlbumListFragment.AlbumSelectedListener {

    private Boolean isTwoPane = false;
    private String drivePath = "";
    private String driveName = "";
    private String displayType = "";

    private void setupListFragment(boolean isTwoPane) {
        // The null check stops a fragment that was restored after recreation from being added a
        // second time into the same container.
        if (getSupportFragmentManager().findFragmentById(R.id.id_listfragment) == null) {
            final Fragment listfragment = new AlbumListFragment();
            final Bundle arguments = new Bundle();
            arguments.putString("displaytype", displayType);
            listfragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.id_listfragment, listfragment).commit();
        }
    }

    private void launchLoadImages(String bucketname) {
        Intent loadImages = new Intent(AlbumActivity.this,
                LoadImagesFromSDCardActivity.class);
        // These keys must match the ones the receiving activity reads, and the drive values are
        // the ones onCreate received.
        loadImages.putExtra("bucketname", bucketname);
        loadImages.putExtra("drivepath", drivePath);
        loadImages.putExtra("drivename", driveName);
        loadImages.putExtra("displaytype", displayType);
        startActivity(loadImages);
    }

    @Override
    public void onAlbumSelected(String bucketname) {
        launchLoadImages(bucketname);
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, getClass().getName());
        setContentView(R.layout.main);
        final Bundle b = getIntent().getExtras();
        if (b != null) {
            // getString returns null for an absent key, so a missing extra replaces the empty
            // default with null.
            drivePath = b.getString("drivepath");
            driveName = b.getString("drivename");
            displayType = b.getString("displaytype");
        }

        // Two-pane mode depends on whether the loaded layout contains the detail container.
        isTwoPane = findViewById(R.id.id_detailfragment) != null;
        setupListFragment(isTwoPane);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        super.onKeyDown(keyCode, event);

        switch (keyCode) {
            // Back finishes this activity directly and reports the key as handled.
            case KeyEvent.KEYCODE_BACK:
                this.finish();
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }

    }

}
