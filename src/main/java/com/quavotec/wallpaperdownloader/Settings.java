/*
 * Shows the settings layout and adds no behaviour of its own.
 */
package com.quavotec.wallpaperdownloader;

import android.app.Activity;
import android.os.Bundle;

public class Settings extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_settings);
		super.onCreate(savedInstanceState);
	}

}
