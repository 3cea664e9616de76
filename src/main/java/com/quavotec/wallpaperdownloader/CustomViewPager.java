/*
 * A ViewPager with only the two standard constructors, the second used when a layout inflates it,
 * and no behaviour added.
 */
package com.quavotec.wallpaperdownloader;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The main screen's pager, inflated from activity_main.
 */
public class CustomViewPager extends ViewPager {

	public CustomViewPager(Context context) {
		super(context);
	}

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
