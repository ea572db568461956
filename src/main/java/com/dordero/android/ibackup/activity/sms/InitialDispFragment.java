/*
 * Shows the branding layout and swaps its background drawable to match the screen orientation when
 * the configuration changes while the fragment is alive.
 */
package com.dordero.android.ibackup.activity.sms;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.dordero.android.ibackup.activity.R;

public class InitialDispFragment extends Fragment {
	View view;

	RelativeLayout mLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

		view = inflater.inflate(R.layout.branding_fragment, container, false);

		mLayout = (RelativeLayout) view.findViewById(R.id.branding_relative_layout);
		return view;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setBackGround(newConfig);
	}

	void setBackGround(Configuration newConfig) {

		// mLayout is null until onCreateView has run, so an earlier configuration change is
		// ignored.
		if (null != mLayout) {

			// Only landscape and portrait are handled; any other orientation value leaves the
			// current background in place.
			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				mLayout.setBackgroundResource(R.drawable.bg_horizontal);

			} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
				mLayout.setBackgroundResource(R.drawable.bg_vertical);

			}
		}
	}
}
