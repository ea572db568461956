package com.dordero.android.ibackup.activity.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * The height follows the width, so an exact 300 px width measures 300 x 300.
 */
public class SquareRelativeLayout extends RelativeLayout {

	public SquareRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Use the width for both dimensions to keep the layout square
		super.onMeasure(widthMeasureSpec, widthMeasureSpec);
	}
}
