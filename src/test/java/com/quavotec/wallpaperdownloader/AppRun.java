package com.quavotec.wallpaperdownloader;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.Window;

import com.quavotec.wallpaperdownloader.utils.AppConstants;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Plays the host's part for the tests: storage mounted, the main looper run while the app's
 * background tasks talk to the replacement servers, and the app launched as the launcher does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppRun {
	protected PiWallpaperSDApp app;

	@Before
	public void mountStorage() {
		app = (PiWallpaperSDApp) RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** Runs the main looper, its clock moving with real time, until done holds; 10 s at most. */
	protected static boolean settle(BooleanSupplier done) throws InterruptedException {
		return run(10000, done);
	}

	protected static void idle(long millis) throws InterruptedException {
		run(millis, () -> false);
	}

	private static boolean run(long millis, BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			if (done.getAsBoolean()) {
				return true;
			}
		}
		return false;
	}

	/** Starts the launcher activity and returns the activity the splash screen opens. */
	protected Intent launchSplash() throws Exception {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		final Activity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
		final Intent[] next = new Intent[1];
		assertTrue(settle(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null));
		return next[0];
	}

	protected MainActivity launch() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class, launchSplash()).setup().get();
		idle(200);
		return main;
	}

	/** Selects the tab at position, as a tap on it does, and returns the view of its page. */
	protected static View showTab(MainActivity main, int position) throws InterruptedException {
		main.getSupportActionBar().selectTab(main.getSupportActionBar().getTabAt(position));
		idle(300);
		return page(main, position).getView();
	}

	protected static Fragment page(MainActivity main, int position) {
		return main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
	}

	protected SharedPreferences prefs() {
		return app.getSharedPreferences(AppConstants.PREFERENCES_SETTINGS_KEY, Context.MODE_PRIVATE);
	}

	protected static File downloads() {
		return new File(Environment.getExternalStorageDirectory(), AppConstants.APP_DOWNLOAD_FOLDER);
	}

	/** An image file of the given width in the download folder, last modified at modified. */
	protected static File saveImage(String name, int width, long modified) throws IOException {
		File file = new File(downloads(), name);
		file.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(width, 8, BufferedImage.TYPE_INT_RGB), "png", file);
		file.setLastModified(modified);
		return file;
	}

	/** Answers yes to the dialog shown last. */
	protected static void confirm() throws InterruptedException {
		confirm(ShadowAlertDialog.getLatestAlertDialog());
	}

	protected static void confirm(AlertDialog dialog) throws InterruptedException {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(50);
	}

	/** What the replacement servers were asked since mark (a length of that log). */
	protected static String requestsSince(int mark) {
		return System.getProperty("stubs.requests", "").substring(mark);
	}

	protected static int requestMark() {
		return System.getProperty("stubs.requests", "").length();
	}

	/** Selects a menu item as the window does when the user taps it. */
	protected static boolean tap(Activity activity, int id) {
		return activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(id));
	}

	protected static boolean shown(View view) {
		return view.getVisibility() == View.VISIBLE;
	}
}
