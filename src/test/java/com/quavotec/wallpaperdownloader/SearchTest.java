/*
 * Tests the search tab, page 1. A term delivered by onNewIntent runs the sources in turn: Google,
 * the cached category files (PiImageSearch), Picasa, then Faroo. Each source's end is read from
 * its static isEnded(), and each page is loaded by an AsyncTask whose results join the grid on the
 * main thread. holdTasks() redirects those tasks into a list, so a test decides when each runs and
 * can change the term or destroy the activity in between. Other tests check PiImage equality, the
 * UTF-8 query and each source's paging end.
 */
package com.quavotec.wallpaperdownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView.OnScrollListener;
import android.widget.GridView;
import android.widget.TextView;

import com.quavotec.wallpaperdownloader.listadapters.SearchGridViewAdapter;
import com.quavotec.wallpaperdownloader.model.PiImage;
import com.quavotec.wallpaperdownloader.searchapis.Faroo;
import com.quavotec.wallpaperdownloader.searchapis.GoogleImage;
import com.quavotec.wallpaperdownloader.searchapis.PiImageSearch;
import com.quavotec.wallpaperdownloader.searchapis.Picasa;
import com.quavotec.wallpaperdownloader.utils.AppConstants;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

public class SearchTest extends AppRun {

	/** Delivers a search as Android does: an ACTION_SEARCH intent to the running MainActivity. */
	static View search(MainActivity main, String term) throws Exception {
		// The test waits for all four sources to end, then idles so their last results reach the
		// grid.
		ask(main, term);
		assertTrue(settle(() -> GoogleImage.isEnded() && PiImageSearch.isEnded() && Picasa.isEnded() && Faroo.isEnded()));
		idle(100);
		return page(main, 1).getView();
	}

	static void ask(MainActivity main, String term) {
		// The test calls onNewIntent directly, as the platform does for a search sent to an
		// activity already running.
		main.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, term));
	}

	/** Holds each search task's background work until the test runs it. */
	static List<Runnable> holdTasks() {
		List<Runnable> held = new ArrayList<Runnable>();
		// From here on, each AsyncTask's background runnable is added to the list instead of
		// running. It runs only when the test calls it.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		return held;
	}

	static String text(View page) {
		return ((TextView) page.findViewById(R.id.search_wall_text_tv)).getText().toString();
	}

	@Test
	public void searchTakesGoogleThenCachedCategoriesThenPicasaThenFarooAndOpensAResult() throws Exception {
		MainActivity main = launch();
		// Expanding Nature caches nature.json, the file the local source searches.
		GalleryTest.expand(main, 0);
		int mark = requestMark();
		GridView grid = (GridView) search(main, "sunset").findViewById(R.id.search_gv);

		String asked = requestsSince(mark);
		int google = asked.indexOf("ajax.googleapis.com"), picasa = asked.indexOf("picasaweb.google.com");
		// The first occurrence of each host in the request log gives the order: Google, then
		// Picasa, then Faroo.
		assertTrue(google >= 0 && google < picasa && picasa < asked.indexOf("www.faroo.com"));
		// Google's first page starts at offset 1 (2 of the 3 matches); the cached Nature file adds
		// its 3 matches, which this source does not de-duplicate.
		assertEquals(5, grid.getAdapter().getCount());
		// The action-bar title becomes the term, and the search tab is selected.
		assertEquals("sunset", main.getSupportActionBar().getTitle());
		assertEquals(1, main.getSupportActionBar().getSelectedNavigationIndex());

		grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
		// Dropping the first result's download URL saves it as sunset_hills.png.
		GalleryTest.drop(page(main, 1).getView().findViewById(R.id.bottomBtnBar), ((PiImage) grid.getAdapter().getItem(0)).getDownloadURL());
		assertTrue(settle(() -> new File(downloads(), "sunset_hills.png").exists()));

		grid.performItemClick(grid.getChildAt(3), 3, 3);
		// The grid position is passed on, and the shared list is set to all 5 results.
		assertEquals(3, shadowOf(main).getNextStartedActivity().getIntExtra("position", -1));
		assertEquals(5, AppConstants.CURRENT_CAT_ADAPTER.size());
	}

	@Test
	public void unknownTermShowsNoSearchFoundAndClearSearchResets() throws Exception {
		MainActivity main = launch();
		View page = search(main, "zebra");
		// A term no source matches leaves the no-results text.
		assertEquals(app.getString(R.string.no_search_found), text(page));

		search(main, "moon");
		assertTrue(shown(page.findViewById(R.id.search_gv)));
		// Clear search restores the prompt text, empties and hides the grid, and puts the app name
		// back as title.
		tap(main, R.id.action_clear_search);
		assertEquals(app.getString(R.string.search_wallpapers), text(page));
		assertEquals(0, ((GridView) page.findViewById(R.id.search_gv)).getAdapter().getCount());
		assertFalse(shown(page.findViewById(R.id.search_gv)));
		assertEquals(app.getString(R.string.app_name), main.getSupportActionBar().getTitle());
	}

	/** One task at a time, for the latest term, its results joining the list on the UI thread. */
	@Test
	public void aNewTermDropsTheRunningTasksResultsAndTasksDoNotOverlap() throws Exception {
		MainActivity main = launch();
		GridView grid = (GridView) search(main, "zebra").findViewById(R.id.search_gv);
		// Tasks are held only after the first search has finished, so only tasks for later terms
		// are queued.
		List<Runnable> held = holdTasks();
		ask(main, "sunset");
		((OnScrollListener) ReflectionHelpers.getField(grid, "mOnScrollListener")).onScroll(grid, 0, 0, 0);
		assertEquals(1, held.size());

		// Both held tasks run in the background. The grid is still empty right after, because
		// results are posted to the main thread. After the idle, only the mist term's single match
		// is shown and the sunset results are dropped.
		ask(main, "mist");
		held.get(0).run();
		held.get(1).run();
		assertEquals(0, grid.getAdapter().getCount());
		idle(100);
		assertEquals(1, grid.getAdapter().getCount());
		assertEquals(new PiImage(AppConstants.GALLERY_BASE_URL + "images/waterfall_mist.jpg"), grid.getAdapter().getItem(0));
	}

	@Test
	public void searchFindingNothingAfterTheUserLeftEndsQuietly() throws Exception {
		// The controller is kept so that the activity can be paused, stopped and destroyed before
		// the last task runs.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launchSplash()).setup();
		idle(200);
		List<Runnable> held = holdTasks();
		ask(controller.get(), "zebra");
		// Each task's end starts the next source's on scroll, up to Faroo's, the last.
		while (!Picasa.isEnded()) {
			held.remove(0).run();
			assertTrue(settle(() -> !held.isEmpty()));
		}
		// The activity is destroyed before Faroo's task runs. That task then finds nothing, must
		// not fail, and still marks Faroo ended.
		controller.pause().stop().destroy();
		held.remove(0).run();
		idle(100);
		assertTrue(Faroo.isEnded());
	}

	@Test
	public void aCellWhoseThumbnailFailedShowsTheNextImageItIsGiven() throws Exception {
		ArrayList<PiImage> images = new ArrayList<PiImage>(Arrays.asList(new PiImage(AppConstants.GALLERY_BASE_URL + "images/missing.png")));
		SearchGridViewAdapter adapter = new SearchGridViewAdapter(launch(), images);
		View cell = adapter.getView(0, null, null);
		View image = cell.findViewById(R.id.grid_item_image);
		// The thumbnail load fails for a missing file and the image view is hidden.
		assertTrue(settle(() -> !shown(image)));
		images.set(0, new PiImage(AppConstants.GALLERY_BASE_URL + "images/race_track.jpg"));
		// Reusing the same cell for a loadable image makes it visible again.
		adapter.getView(0, cell, null);
		assertTrue(shown(image));
	}

	@Test
	public void imagesOfOneFileNameAreOneImageInAHashedSet() {
		// Different hosts and folders with the same file name moon.jpg count as one PiImage in a
		// hashed set.
		assertEquals(1, new HashSet<PiImage>(Arrays.asList(new PiImage("http://a.example/x/moon.jpg"), new PiImage("file:///sdcard/y/moon.jpg"))).size());
	}

	@Test
	public void eachSearchServiceSendsTheTermAsUtf8() {
		int mark = requestMark();
		new GoogleImage(1).getSearchResult("\u6708");
		new Picasa(1).getSearchResult("\u6708");
		new Faroo(1).getSearchResult("\u6708");
		// split with limit -1 keeps trailing empty pieces, so n occurrences of "q=" plus the term
		// give n + 1 pieces. Three means each service sent the term.
		assertEquals(3, requestsSince(mark).split("q=\u6708", -1).length - 1);
	}

	@Test
	public void localSearchGathersTheMatchesOfEveryCachedCategory() throws Exception {
		MainActivity main = launch();
		GalleryTest.expand(main, 0);
		main.findViewById(R.id.btnCollapse).performClick();
		GalleryTest.expand(main, 2);
		// Nature's file holds 3 sunset matches. Row 2's cached file adds none, and the matches
		// from every cached file are combined.
		assertEquals(3, new PiImageSearch(main).getSearchResult("sunset").size());
	}

	/** Google ends past the last cursor page, Picasa on a short page, Faroo on an empty one. */
	@Test
	public void eachSearchServiceEndsItsPaging() {
		GoogleImage google = new GoogleImage(1);
		Set<PiImage> found = new HashSet<PiImage>();
		int calls = 0;
		// calls++ runs only while Google has not ended, so calls counts the requests made. The cap
		// of 20 stops a loop that would never end.
		while (!GoogleImage.isEnded() && calls++ < 20) {
			found.addAll(google.getSearchResult("_"));
		}
		// 28 images, 5 a page: six cursor pages, the first asked from offset 1.
		assertEquals(6, calls);
		// found is a set, so a result repeated on two pages would be counted once.
		assertEquals(27, found.size());

		Picasa picasa = new Picasa(1);
		// Three results are fewer than a full page, so Picasa ends after one call.
		assertEquals(3, picasa.getSearchResult("sunset").size());
		assertTrue(Picasa.isEnded());

		Faroo faroo = new Faroo(1);
		assertEquals(3, faroo.getSearchResult("sunset").size());
		// Faroo stays open after a page with results and ends only once a page comes back empty.
		assertFalse(Faroo.isEnded());
		assertEquals(0, faroo.getSearchResult("sunset").size());
		assertTrue(Faroo.isEnded());
	}
}
