/*
 * Stand-in for the ad SDK's AdView: a plain, empty view where the ad would be. It shows no ads and
 * talks to no ad service.
 */
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class AdView extends RelativeLayout {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
