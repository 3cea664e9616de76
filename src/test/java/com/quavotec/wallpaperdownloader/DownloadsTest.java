/*
 * Tests of the downloads tab, at tab position 2. Images written with saveImage before launch are
 * listed in downloads_gv, newest modification time first. Deleting, either all at once from the
 * menu or one image dropped on the bottom bar, goes through a dialog that confirm() answers yes
 * to. The empty-text view and toasts report the outcome.
 */
package com.quavotec.wallpaperdownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.GridView;

import com.quavotec.wallpaperdownloader.model.PiImage;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class DownloadsTest extends AppRun {

	@Test
	public void downloadsListNewestFirstAndDeleteAllAsksThenShowsTheEmptyText() throws Exception {
		// The modification times 1000000 and 2000000 ms fix the order: newer.png is listed at
		// index 0 and older.png at index 1.
		File older = saveImage("older.png", 10, 1000000);
		File newer = saveImage("newer.png", 10, 2000000);
		MainActivity main = launch();
		View page = showTab(main, 2);
		GridView grid = (GridView) page.findViewById(R.id.downloads_gv);

		assertEquals(2, grid.getAdapter().getCount());
		assertEquals(new PiImage(newer.getPath()), grid.getAdapter().getItem(0));
		assertFalse(shown(page.findViewById(R.id.no_downloads_text)));
		// A tap on index 1, the older file, starts the viewer with that adapter index as its
		// "position" extra.
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		assertEquals(1, shadowOf(main).getNextStartedActivity().getIntExtra("position", -1));

		tap(main, R.id.action_delete_all);
		confirm();
		assertFalse(older.exists() || newer.exists());
		assertEquals(0, grid.getAdapter().getCount());
		assertTrue(shown(page.findViewById(R.id.no_downloads_text)));
		// With nothing left, delete-all shows a toast instead of a dialog, so no confirm()
		// follows.
		tap(main, R.id.action_delete_all);
		assertEquals("Nothing to Delete.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void downloadDroppedOnTheBarIsDeletedAfterConfirmingAndAGoneFileIsReported() throws Exception {
		File first = saveImage("first.png", 10, 2000000);
		File second = saveImage("second.png", 10, 1000000);
		View page = showTab(launch(), 2);
		GridView grid = (GridView) page.findViewById(R.id.downloads_gv);
		View bar = page.findViewById(R.id.bottomBtnBar);

		// The long click starts the drag. Here the dropped clip text is the grid position ("0"),
		// not an image URL.
		grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
		GalleryTest.drop(bar, "0");
		confirm();
		assertFalse(first.exists());
		assertEquals("Deleted successfully", ShadowToast.getTextOfLatestToast());
		assertEquals(1, grid.getAdapter().getCount());

		// The file is removed behind the app's back. The grid still lists it at index 0 because
		// first.png was already removed. Dropping it reports failure and keeps the count at one.
		assertTrue(second.delete());
		GalleryTest.drop(bar, "0");
		confirm();
		assertEquals("Unable to delete the file.", ShadowToast.getTextOfLatestToast());
		assertEquals(1, grid.getAdapter().getCount());
	}
}
