/*
 * Tests launching the app. The splash screen fetches and caches the gallery index, colours the app
 * name and starts MainActivity. MainActivity keeps its three tabs and the pager in step and opens
 * the settings dialog on first launch. With an index cached, the splash sometimes runs an update
 * check that can flag a full refetch. Each test reads prefs() and the files dir to see what the
 * splash left behind.
 */
package com.quavotec.wallpaperdownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.quavotec.wallpaperdownloader.utils.AppConstants;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class LaunchTest extends AppRun {

	@Test
	public void firstLaunchCachesTheGalleryIndexAndOpensTheMainScreen() throws Exception {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
		// The splash starts MainActivity from background work, so the test waits for the started
		// intent.
		assertTrue(settle(() -> shadowOf(splash).peekNextStartedActivity() != null));

		assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertTrue(splash.isFinishing());
		TextView name = (TextView) splash.findViewById(R.id.appText);
		// The first ForegroundColorSpan of the app name must end at the text's last character.
		ForegroundColorSpan red = ((Spanned) name.getText()).getSpans(0, name.length(), ForegroundColorSpan.class)[0];
		assertEquals(name.length(), ((Spanned) name.getText()).getSpanEnd(red));
		// The index file is cached in the files dir, and the app holds its three categories.
		assertTrue(new File(app.getFilesDir(), AppConstants.GALLERY_DATA_URL_FILENAME).exists());
		assertEquals(3, app.getGalleryImages().size());
	}

	@Test
	public void mainScreenKeepsTabsAndPagerInStepAndOpensSettingsOnFirstLaunch() throws Exception {
		MainActivity main = launch();
		ActionBar bar = main.getSupportActionBar();
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);

		assertEquals(3, bar.getTabCount());
		// First launch stores Wi-Fi plus mobile as the network setting and shows the settings
		// dialog.
		assertEquals(R.id.radio_wifi_plus_mobile, prefs().getInt(AppConstants.APP_NETWORK_SETTINGS_KEY, -1));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

		// Both directions are checked: a tab selection moves the pager, and a pager move selects
		// the tab.
		showTab(main, 2);
		assertEquals(2, pager.getCurrentItem());
		pager.setCurrentItem(1);
		idle(300);
		assertEquals(1, bar.getSelectedNavigationIndex());
	}

	/**
	 * The splash checks update.json on about half the launches with a cached index: a higher
	 * updateNumber sets the update flag and deletes the listed category files, but never a file
	 * outside the app's files dir. The next launch then fetches the whole index again.
	 */
	@Test
	public void updateCheckDeletesListedCategoriesInsideFilesDirAndFlagsARefetch() throws Exception {
		// The first launch caches the index, so the launches in the loop take the update-check
		// path.
		launchSplash();
		File listed = new File(app.getFilesDir(), "nature.json");
		// A file in the parent of the files dir, which the update must leave alone.
		File outside = new File(app.getFilesDir().getParentFile(), "outside.json");
		assertTrue(listed.createNewFile() && outside.createNewFile());

		// With the check on about half the launches, 40 launches all missing it has odds of
		// (1/2)^40. The loop stops as soon as the flag is set.
		for (int i = 0; i < 40 && !prefs().getBoolean(AppConstants.APP_SHOULD_UPDATE_KEY, false); i++) {
			launchSplash();
		}
		assertTrue(prefs().getBoolean(AppConstants.APP_SHOULD_UPDATE_KEY, false));
		// The updateNumber from update.json is stored as 1.
		assertEquals(1, prefs().getInt(AppConstants.APP_UPDATE_NUMBER_KEY, -1));
		assertFalse(listed.exists());
		assertTrue(outside.exists());

		int mark = requestMark();
		// With the flag set, this launch requests walldata.json again and then clears the flag.
		launchSplash();
		assertTrue(requestsSince(mark).contains("walldata.json"));
		assertFalse(prefs().getBoolean(AppConstants.APP_SHOULD_UPDATE_KEY, false));
	}
}
