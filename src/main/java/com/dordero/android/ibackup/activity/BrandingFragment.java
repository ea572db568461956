/*
 * Shows the branding layout and swaps its background between landscape and portrait drawables
 * whenever the configuration changes.
 */
package com.dordero.android.ibackup.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

public class BrandingFragment extends Fragment {

	View view;
	RelativeLayout brandingLayout;

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.branding_fragment, container, false);
		brandingLayout = (RelativeLayout) view.findViewById(R.id.branding_relative_layout);
		return view;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		applyOrientationBackground(newConfig);
	}

	/**
	 * Runs only on configuration changes, not at creation; orientations other than landscape or
	 * portrait keep the current background, and nothing happens before onCreateView has set
	 * brandingLayout.
	 */
	void applyOrientationBackground(Configuration orientation){
		if(brandingLayout != null) {
			if (orientation.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				brandingLayout.setBackgroundResource(R.drawable.bg_horizontal);
			} else if (orientation.orientation == Configuration.ORIENTATION_PORTRAIT) {
				brandingLayout.setBackgroundResource(R.drawable.bg_vertical);
			}
		}
	}

}
