/*
 * Tests the settings dialog, alarm scheduling and the main menu's links. Alarms are checked
 * through alarms(), which maps each scheduled alarm's target service class to its repeat interval
 * by unwrapping the alarm's PendingIntent. Saving the dialog should schedule the auto-change alarm
 * and the daily alarm and store every choice. Reopening the dialog shows the stored values, and
 * turning both options off removes all alarms. The schedule interval is the entered count times a
 * unit picked by index, and an empty count stores 0 and schedules nothing.
 */
package com.quavotec.wallpaperdownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.quavotec.wallpaperdownloader.service.Wallpaper;
import com.quavotec.wallpaperdownloader.service.WallpaperOfTheDay;
import com.quavotec.wallpaperdownloader.utils.AppConstants;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

public class SettingsTest extends AppRun {
	/**
	 * The long literal keeps the arithmetic in long. For example, 365 * DAY = 31,536,000,000 ms
	 * would overflow an int.
	 */
	private static final long HOUR = 60 * 60000L, DAY = 24 * HOUR;

	/** The repeat interval of each scheduled alarm, by the service it starts. */
	Map<String, Long> alarms() {
		Map<String, Long> byService = new HashMap<String, Long>();
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			// Keyed by class name, so two alarms for the same service leave only one interval in
			// the map.
			byService.put(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName(), alarm.interval);
		}
		return byService;
	}

	@Test
	public void settingsDialogSaveSchedulesBothAlarmsAndStoresEverything() throws Exception {
		MainActivity main = launch();
		// The latest dialog after launch is the settings dialog that the following steps fill in.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((RadioButton) dialog.findViewById(R.id.radio_wifi_only)).setChecked(true);
		((CheckBox) dialog.findViewById(R.id.autochange_wall)).setChecked(true);
		// Checking auto-change must reveal its options container.
		assertTrue(shown(dialog.findViewById(R.id.autochange_wall_container)));
		((EditText) dialog.findViewById(R.id.autochange_interval)).setText("2");
		((Spinner) dialog.findViewById(R.id.spinner1)).setSelection(1);
		((CheckBox) dialog.findViewById(R.id.wall_of_day)).setChecked(true);
		// Clicking the categories row opens a list dialog. Item 0 is toggled there and confirmed.
		dialog.findViewById(R.id.autochange_wall_cats_container).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		confirm();
		// The label joins categories with ", ", while the stored preference joins them with ","
		// and no space.
		assertEquals("Downloaded Wallpapers, Nature", ((TextView) dialog.findViewById(R.id.autochange_wall_cats)).getText().toString());
		confirm(dialog);

		assertEquals(Long.valueOf(2 * HOUR), alarms().get(Wallpaper.class.getName()));
		assertEquals(Long.valueOf(DAY), alarms().get(WallpaperOfTheDay.class.getName()));
		assertEquals(R.id.radio_wifi_only, prefs().getInt(AppConstants.APP_NETWORK_SETTINGS_KEY, -1));
		assertEquals(2, prefs().getInt(AppConstants.APP_AUTO_CHANGE_INTERVAL_SETTINGS_KEY, 0));
		// The stored interval key is the spinner index, not a duration.
		assertEquals(1, prefs().getInt(AppConstants.APP_AUTO_CHANGE_INTERVALKEY_SETTINGS_KEY, 0));
		assertTrue(prefs().getBoolean(AppConstants.APP_WALL_OF_DAY_ENABLED_SETTINGS_KEY, false));
		assertEquals("Downloaded Wallpapers,Nature", prefs().getString(AppConstants.APP_AUTO_CHANGE_CATS_SETTINGS_KEY, ""));

		// Reopening through the menu must load the saved interval back into the field.
		tap(main, R.id.action_settings);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("2", ((EditText) dialog.findViewById(R.id.autochange_interval)).getText().toString());
		((CheckBox) dialog.findViewById(R.id.autochange_wall)).setChecked(false);
		((CheckBox) dialog.findViewById(R.id.wall_of_day)).setChecked(false);
		confirm(dialog);
		// Unchecking both options and saving must cancel both alarms.
		assertTrue(alarms().isEmpty());
	}

	/** Units follow R.array.time_array; an empty interval saves auto-change but schedules nothing. */
	@Test
	public void scheduleIntervalFollowsTheUnitAndAnEmptyIntervalSchedulesNothing() throws Exception {
		MainActivity main = launch();
		// Index equals the unit key. For example, key 2 with count 3 gives 3 * 86,400,000 =
		// 259,200,000 ms.
		long[] unit = { 60000L, HOUR, DAY, 7 * DAY, 30 * DAY, 365 * DAY };
		for (int key = 0; key < unit.length; key++) {
			main.btnStartSchedule(3, key);
			assertEquals(Long.valueOf(3 * unit[key]), alarms().get(Wallpaper.class.getName()));
		}
		// Cancels the schedules made by the loop. The settings dialog from launch is still the
		// latest dialog and is used next.
		main.btnCancelSchedules(null);

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((CheckBox) dialog.findViewById(R.id.autochange_wall)).setChecked(true);
		((EditText) dialog.findViewById(R.id.autochange_interval)).setText("");
		confirm(dialog);
		assertFalse(alarms().containsKey(Wallpaper.class.getName()));
		assertTrue(prefs().getBoolean(AppConstants.APP_AUTO_CHANGE_ENABLED_SETTINGS_KEY, false));
		// An empty field is stored as 0 while auto-change stays enabled.
		assertEquals(0, prefs().getInt(AppConstants.APP_AUTO_CHANGE_INTERVAL_SETTINGS_KEY, -1));
	}

	@Test
	public void menuOpensTheFacebookPageRateUsFallsBackToTheWebAndSharesTheApp() throws Exception {
		MainActivity main = launch();
		tap(main, R.id.action_fb);
		assertEquals("https://www.facebook.com/" + AppConstants.APP_PAGE_FBID, shadowOf(main).getNextStartedActivity().getDataString());

		// No market app here, only a browser.
		String web = "http://play.google.com/store/apps/details?id=" + app.getPackageName();
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		// Only the web URL resolves, and only to the fake browser.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
		// With activity checking on, starting an intent that no activity resolves throws, so the
		// market link fails and the web link is used. Checking is turned off again after the tap.
		shadowOf(app).checkActivities(true);
		tap(main, R.id.action_rateus);
		assertEquals(web, shadowOf(main).getNextStartedActivity().getDataString());
		shadowOf(app).checkActivities(false);

		tap(main, R.id.action_share_app);
		// The share is wrapped in a chooser, whose EXTRA_INTENT holds the ACTION_SEND intent.
		Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(app.getPackageName()));
	}

	@Test
	public void settingsActivityShowsTheSettingsLayout() {
		// setup() takes the activity through create, start and resume, so its layout is inflated.
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		assertNotNull(settings.findViewById(R.id.radioGroup1));
		assertNotNull(settings.findViewById(R.id.autochange_wall_cats));
	}
}
