/*
 * Robolectric tests of the two background services: the wallpaper-of-the-day service posts a
 * notification that opens the full-screen viewer on a gallery image, and the auto-change service
 * sets the system wallpaper from a category or, when offline, from saved images. Each test first
 * writes the preferences the service reads, then builds the service and calls startCommand, then
 * checks the result. The result is the posted notification, the bitmap held by the shadow
 * WallpaperManager, or the files saved in the app's files directory.
 */
package com.quavotec.wallpaperdownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;

import com.quavotec.wallpaperdownloader.fragments.GalleryFragment;
import com.quavotec.wallpaperdownloader.service.Wallpaper;
import com.quavotec.wallpaperdownloader.service.WallpaperOfTheDay;
import com.quavotec.wallpaperdownloader.utils.AppConstants;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class ServicesTest extends AppRun {

	/**
	 * Allows both Wi-Fi and mobile data, turns auto-change on with interval 1, and stores the
	 * comma-separated category list. commit() writes synchronously, so the values are in place
	 * before the service is started.
	 */
	void autoChange(String categories) {
		prefs().edit().putInt(AppConstants.APP_NETWORK_SETTINGS_KEY, R.id.radio_wifi_plus_mobile)
				.putBoolean(AppConstants.APP_AUTO_CHANGE_ENABLED_SETTINGS_KEY, true)
				.putInt(AppConstants.APP_AUTO_CHANGE_INTERVAL_SETTINGS_KEY, 1)
				.putString(AppConstants.APP_AUTO_CHANGE_CATS_SETTINGS_KEY, categories).commit();
	}

	Bitmap wallpaper() {
		// Null until some service has set a system wallpaper, which is why the tests wait for it
		// to become non-null.
		return shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM);
	}

	/** With only wallpaper of the day on, the daily alarm's start posts the notification. */
	@Test
	public void wallpaperOfTheDayPostsANotificationThatOpensItFullScreen() throws Exception {
		prefs().edit().putInt(AppConstants.APP_NETWORK_SETTINGS_KEY, R.id.radio_wifi_plus_mobile)
				.putBoolean(AppConstants.APP_WALL_OF_DAY_ENABLED_SETTINGS_KEY, true).commit();
		// The previous day's notification left its intent behind.
		PendingIntent.getActivity(app, 0, new Intent(app, FullScreenViewActivity.class).setAction(AppConstants.ACTION_HTTP_URL)
				.setType(WallpaperOfTheDay.class.getName()).putExtra("URL", "yesterday"), 0);
		// PendingIntents match on component, action and type but not on extras, so the leftover
		// intent matches the one the service builds. The URL check below therefore shows the
		// notification carries today's URL rather than "yesterday".
		Robolectric.buildService(WallpaperOfTheDay.class).create().startCommand(0, 1);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is awaited through settle rather than counted at once.
		assertTrue(settle(() -> shadowOf(notifications).size() == 1));

		Notification posted = shadowOf(notifications).getAllNotifications().get(0);
		// The saved intent is the Intent wrapped by the notification's PendingIntent.
		Intent open = shadowOf(posted.contentIntent).getSavedIntent();
		assertEquals(FullScreenViewActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(AppConstants.ACTION_HTTP_URL, open.getAction());
		assertTrue(open.getStringExtra("URL").startsWith(AppConstants.GALLERY_BASE_URL + "images/"));
	}

	@Test
	public void autoChangeDownloadsAnUncachedCategoryAndSetsOneOfItsImages() throws Exception {
		launchSplash();
		autoChange("Space");
		Robolectric.buildService(Wallpaper.class).create().startCommand(0, 1);
		assertTrue(settle(() -> wallpaper() != null));
		assertTrue(new File(app.getFilesDir(), "space.json").exists());
		// The gallery server draws full images 180 wide and thumbnails 60 wide, so 180 shows a
		// full image was set, not a thumbnail.
		assertEquals(180, wallpaper().getWidth());
	}

	/** A category file without its images leaves the listed ones to pick from, and is not saved. */
	@Test
	public void autoChangeWithACategoryFileWithoutImagesSetsOneOfTheListedImages() throws Exception {
		launchSplash();
		autoChange("Space");
		// Points the gallery entry at index 2 to a file name that must not end up saved.
		app.getGalleryImages().get(2).put(GalleryFragment.KEY_FILENAME, "broken.json");
		Robolectric.buildService(Wallpaper.class).create().startCommand(0, 1);
		assertTrue(settle(() -> wallpaper() != null));
		assertFalse(new File(app.getFilesDir(), "broken.json").exists());
	}

	/** Offline only downloads count, and each of them gets picked, the first included. */
	@Test
	public void offlineAutoChangePicksAmongAllDownloadedImages() throws Exception {
		saveImage("narrow.png", 10, 1000);
		saveImage("wide.png", 20, 1000);
		autoChange("Space," + AppConstants.APP_AUTO_CHANGE_CATS_DOWNLOADED);
		// A null active network makes the device look offline.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		int mark = requestMark();
		ServiceController<Wallpaper> service = Robolectric.buildService(Wallpaper.class).create();
		Set<Integer> widths = new HashSet<Integer>();
		// With two saved images, 40 starts give each image many chances to be chosen.
		for (int i = 0; i < 40; i++) {
			service.startCommand(0, i);
			widths.add(wallpaper().getWidth());
		}
		// Two distinct widths (10 and 20) mean both saved images were set at least once.
		assertEquals(2, widths.size());
		// An empty log since the mark means no network request was made while offline.
		assertEquals("", requestsSince(mark));
	}
}
