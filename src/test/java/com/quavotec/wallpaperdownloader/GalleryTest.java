/*
 * Tests the gallery tab, page 0. It covers the category list built from the cached index,
 * expanding a category whose file is fetched from the gallery server and cached in the files dir,
 * opening images full screen, reacting to connectivity broadcasts, and saving images dropped on
 * the bottom bar. The helpers expand, drop and connect play the user's or the host's part.
 * DownloadsTest and SearchTest reuse drop and expand.
 */
package com.quavotec.wallpaperdownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.quavotec.wallpaperdownloader.fragments.GalleryFragment;
import com.quavotec.wallpaperdownloader.model.PiImage;
import com.quavotec.wallpaperdownloader.utils.AppConstants;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

public class GalleryTest extends AppRun {
	/**
	 * Base URL of the image files on the gallery server.
	 */
	private static final String IMAGES = AppConstants.GALLERY_BASE_URL + "images/";

	/** Expands a category by a tap on its row header and waits for the expanded grid. */
	static GridView expand(MainActivity main, int row) throws Exception {
		// The expanded panel may appear only after a background fetch, so the test waits until it
		// is visible before returning its grid.
		final View gallery = main.findViewById(R.id.ll_galleryGridView);
		((GridView) main.findViewById(R.id.gallery_list)).getChildAt(row).findViewById(R.id.rl_header).performClick();
		assertTrue(settle(() -> shown(gallery)));
		return (GridView) main.findViewById(R.id.gallery_gv);
	}

	/** The category that the gallery list's row shows: its preview, not the gallery's own entry. */
	@SuppressWarnings("unchecked")
	static Map<String, Object> category(MainActivity main, int row) {
		// The adapter's item is the category's map itself, so tests can change what a row shows by
		// putting new values in it.
		return (Map<String, Object>) ((GridView) main.findViewById(R.id.gallery_list)).getAdapter().getItem(row);
	}

	/** The host's part of a drag: the drag starts, then the item is dropped on bar. */
	static void drop(View bar, String text) {
		// The clip's text is what the bar acts on: an image URL from the gallery or search grids,
		// a grid position from downloads.
		ClipData clip = ClipData.newPlainText("IMAGE_URL_POS", text);
		// As on a device, the start event carries only the clip description and the drop carries
		// the clip data.
		bar.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_STARTED).setClipDescription(clip.getDescription()).build());
		bar.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP).setClipData(clip).build());
	}

	@Test
	public void galleryListsEachCategoryWithCountAndOneRowOfThumbnailsAndSwitchesViewAs() throws Exception {
		MainActivity main = launch();
		GridView list = (GridView) main.findViewById(R.id.gallery_list);
		View nature = list.getChildAt(0);

		// Three categories are listed. Nature comes first, with its image count in brackets and
		// one row of three thumbnails.
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("Nature", ((TextView) nature.findViewById(R.id.cat_title)).getText().toString());
		assertEquals("(20)", ((TextView) nature.findViewById(R.id.cat_wall_count)).getText().toString());
		assertEquals(3, ((ViewGroup) nature.findViewById(R.id.ll_grid_view)).getChildCount());
		// Nature's row, recycled for a category of one image, keeps no thumbnail of Nature's.
		category(main, 1).put(GalleryFragment.KEY_IMAGE_URLS, new ArrayList<PiImage>(Arrays.asList(new PiImage(IMAGES + "race_track.jpg"))));
		// Nature's row view is passed as convertView, so the adapter reuses it for row 1. That row
		// now holds a single image.
		assertEquals(1, ((ViewGroup) list.getAdapter().getView(1, nature, list).findViewById(R.id.ll_grid_view)).getChildCount());
		tap(main, R.id.action_viewas);
		// View-as switches the list to one column the full screen width.
		assertEquals(AppConstants.getScreenWidth(main), list.getRequestedColumnWidth());
	}

	@Test
	public void categoryExpandsFromTheServerIsCachedAndCollapsesOnBack() throws Exception {
		MainActivity main = launch();
		int mark = requestMark();
		GridView grid = expand(main, 0);

		// The first expand requests nature.json and saves it in the files dir. The grid shows all
		// 20 images and the header repeats the count.
		assertTrue(requestsSince(mark).contains("/android/wallpaper/nature.json"));
		assertTrue(new File(app.getFilesDir(), "nature.json").exists());
		assertEquals(20, grid.getAdapter().getCount());
		assertEquals("(20)", ((TextView) main.findViewById(R.id.ll_galleryGridView).findViewById(R.id.cat_wall_count)).getText().toString());

		// Back is consumed (returns true) while a category is expanded, and it collapses to the
		// list.
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(shown(main.findViewById(R.id.gallery_list)));
		mark = requestMark();
		expand(main, 0);
		// The second expand reads the cached file, so no request for it reaches the server.
		assertFalse(requestsSince(mark).contains("nature.json"));
	}

	/** A category file without its images keeps the category as listed, and is not saved. */
	@Test
	public void categoryFileWithoutImagesExpandsTheListedImagesAndIsNotSaved() throws Exception {
		MainActivity main = launch();
		// Only the file name in the category's map is changed, to a file served without images.
		// The other fields, including the listed image count, stay as the index gave them.
		app.getGalleryImages().get(1).put(GalleryFragment.KEY_FILENAME, "broken.json");
		assertEquals(4, expand(main, 1).getAdapter().getCount());
		assertFalse(new File(app.getFilesDir(), "broken.json").exists());
	}

	@Test
	public void imagesOpenFullScreenFromTheExpandedGridAndFromListRows() throws Exception {
		MainActivity main = launch();
		GridView grid = expand(main, 2);
		// The extra is the grid position clicked. The shared CURRENT_CAT_ADAPTER is set to the
		// category's 4 images for the viewer to page through.
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		Intent full = shadowOf(main).getNextStartedActivity();
		assertEquals(FullScreenViewActivity.class.getName(), full.getComponent().getClassName());
		assertEquals(1, full.getIntExtra("position", -1));
		assertEquals(4, AppConstants.CURRENT_CAT_ADAPTER.size());

		// After collapsing, view-as changes the column layout, and the idle lets the list lay out
		// its rows again.
		main.findViewById(R.id.btnCollapse).performClick();
		tap(main, R.id.action_viewas);
		idle(100);
		View cars = ((GridView) main.findViewById(R.id.gallery_list)).getChildAt(1);
		((ViewGroup) cars.findViewById(R.id.ll_grid_view)).getChildAt(2).performClick();
		assertEquals(2, shadowOf(main).getNextStartedActivity().getIntExtra("position", -1));
		assertEquals(new PiImage(IMAGES + "race_track.jpg"), AppConstants.CURRENT_CAT_ADAPTER.get(2));
	}

	/** The host's part of a connectivity change: the new network, then the broadcast. */
	void connect(NetworkInfo network) throws InterruptedException {
		// The active network is set before the broadcast so that the app, reading it on receipt,
		// sees the new state. Passing null means no network.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle(50);
	}

	@Test
	public void offlineShowsNoNetworkAndWifiOnlyOnMobileDataAsksToTurnItOn() throws Exception {
		MainActivity main = launch();
		// Both the gallery and search pages listen, so both are checked.
		View gallery = page(main, 0).getView(), search = page(main, 1).getView();
		connect(null);
		assertTrue(shown(gallery.findViewById(R.id.no_network)) && shown(search.findViewById(R.id.no_network)));
		assertFalse(shown(gallery.findViewById(R.id.gallery_list)));

		// Wi-Fi only is stored before the mobile connection arrives, so the mobile-data prompt
		// replaces the list.
		prefs().edit().putInt(AppConstants.APP_NETWORK_SETTINGS_KEY, R.id.radio_wifi_only).commit();
		connect(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		assertTrue(shown(gallery.findViewById(R.id.mobile_data_turn_on)) && shown(search.findViewById(R.id.mobile_data_turn_on)));
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		gallery.findViewById(R.id.no_network).performClick();
		// Tapping the prompt opens a new dialog, so the latest dialog differs from the one before.
		assertNotSame(before, ShadowAlertDialog.getLatestAlertDialog());

		// A Wi-Fi connection clears both prompts and shows the list again.
		connect(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertFalse(shown(gallery.findViewById(R.id.no_network)));
		assertTrue(shown(gallery.findViewById(R.id.gallery_list)));
		assertFalse(shown(gallery.findViewById(R.id.mobile_data_turn_on)) || shown(search.findViewById(R.id.mobile_data_turn_on)));
	}

	@Test
	public void imageDroppedOnTheBottomBarIsSavedAsPngAndListedFirstInDownloads() throws Exception {
		MainActivity main = launch();
		GridView grid = expand(main, 1);
		// The bottom bar is outside the expanded panel, so it is looked up from the root view.
		View bar = main.findViewById(R.id.ll_galleryGridView).getRootView().findViewById(R.id.bottomBtnBar);
		grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
		drop(bar, IMAGES + "red_sportscar.jpg");

		// The .jpg from the server is saved with a .png extension in the download folder.
		File saved = new File(downloads(), "red_sportscar.png");
		assertTrue(settle(() -> saved.exists()));
		// The new file is put first in the app's downloaded list, and the downloads tab then
		// counts it.
		assertEquals(new PiImage(saved.getPath()), app.getDownloadedImages().get(0));
		assertEquals(1, ((GridView) showTab(main, 2).findViewById(R.id.downloads_gv)).getAdapter().getCount());

		int toasts = ShadowToast.shownToastCount();
		drop(bar, IMAGES + "red_sportscar.jpg");
		// A second drop of the same URL shows two toasts and adds no entry, so the list still has
		// one image.
		assertTrue(settle(() -> ShadowToast.shownToastCount() == toasts + 2));
		assertEquals(1, app.getDownloadedImages().size());
		// The server has no such image; the failed download leaves the saved one of that name.
		drop(bar, IMAGES + "red_sportscar.png");
		assertTrue(settle(() -> "Error occured while downloading.".equals(ShadowToast.getTextOfLatestToast())));
		// The existing file of that name keeps its content.
		assertTrue(saved.length() > 0);
	}
}
