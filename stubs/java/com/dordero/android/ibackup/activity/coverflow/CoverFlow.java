package com.dordero.android.ibackup.activity.coverflow;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;
import android.widget.SpinnerAdapter;

/**
 * Stand-in for the CoverFlow widget of the android-coverflow library (copied into this package by the app; no
 * package registry serves it): a Gallery that gives its AbstractCoverFlowImageAdapter the size of the images.
 * The library's 3D tilt of the side images is left out. Only the members the share dialog calls.
 */
@SuppressWarnings("deprecation")
public class CoverFlow extends Gallery {

    private static final int IMAGE_SIZE_DP = 120;

    public CoverFlow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(SpinnerAdapter adapter) {
        float size = IMAGE_SIZE_DP * getResources().getDisplayMetrics().density;
        ((AbstractCoverFlowImageAdapter) adapter).setWidth(size);
        ((AbstractCoverFlowImageAdapter) adapter).setHeight(size);
        super.setAdapter(adapter);
    }
}
