/*
 * Tests FullScreenViewActivity under each way it is opened. An ACTION_VIEW of a download pages
 * through the whole download folder. ATTACH_DATA and SEND set the image as wallpaper and finish.
 * ACTION_HTTP_URL shows one web image with download, share, set-as, about and close buttons.
 * Tapping the image toggles full screen and stops the slideshow. open() builds the activity
 * through resume and lets posted work run. current() finds the visible page, because the pager
 * also keeps neighbouring pages as children.
 */
package com.quavotec.wallpaperdownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.quavotec.wallpaperdownloader.model.PiImage;
import com.quavotec.wallpaperdownloader.service.WallpaperOfTheDay;
import com.quavotec.wallpaperdownloader.utils.AppConstants;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class FullScreenTest extends AppRun {

	/**
	 * setup() takes the activity through create, start and resume. The 200 ms idle then runs the
	 * main looper so work posted during start-up completes.
	 */
	static FullScreenViewActivity open(Intent intent) throws Exception {
		FullScreenViewActivity viewer = Robolectric.buildActivity(FullScreenViewActivity.class, intent).setup().get();
		idle(200);
		return viewer;
	}

	/** The page in view: the one the pager has scrolled to. */
	static View current(FullScreenViewActivity viewer) {
		// Children are in creation order, not screen order, so position is read from layout. With
		// page width W and current item 1, scrollX is W and the page in view has left W.
		ViewPager pager = (ViewPager) viewer.findViewById(R.id.pager);
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
				return pager.getChildAt(i);
			}
		}
		// Reached when no child is aligned with the scroll offset, for instance while a page
		// change is still animating.
		throw new AssertionError("no page in view");
	}

	/**
	 * A file: URI with the PNG type, the intent the viewer receives for a local image.
	 */
	static Intent view(File file) {
		return new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "image/png");
	}

	@Test
	public void viewIntentOpensTheFileAmongItsFolderAndDeleteAsksFirst() throws Exception {
		// All three files share one modification time, so the expected index is taken from
		// listFiles() order rather than assumed to be 1.
		saveImage("a.png", 10, 1000);
		File b = saveImage("b.png", 10, 1000);
		saveImage("c.png", 10, 1000);
		FullScreenViewActivity viewer = open(view(b));
		ViewPager pager = (ViewPager) viewer.findViewById(R.id.pager);

		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(Arrays.asList(downloads().listFiles()).indexOf(b), pager.getCurrentItem());
		View page = current(viewer);
		// Local files already exist on storage, so the download button is hidden.
		assertFalse(shown(page.findViewById(R.id.btn_download)));
		page.findViewById(R.id.btn_share).performClick();
		// The started intent wraps the share intent in EXTRA_INTENT, as a chooser does. Its stream
		// is the viewed file's URI.
		Intent share = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Uri.fromFile(b), share.getParcelableExtra(Intent.EXTRA_STREAM));
		page.findViewById(R.id.btn_delete).performClick();
		confirm();
		assertFalse(b.exists());
		assertEquals("Deleted successfully", ShadowToast.getTextOfLatestToast());
		// After the delete, the adapter has one page fewer and the activity stays open on the
		// remaining images.
		assertEquals(2, pager.getAdapter().getCount());
		assertFalse(viewer.isFinishing());
	}

	@Test
	public void attachDataAndSendSetTheImageAsWallpaperAndClose() throws Exception {
		// The widths 12 and 14 tell the two images apart: the shadow WallpaperManager keeps the
		// bitmap set last, so its width shows which intent took effect.
		File image = saveImage("wall.png", 12, 1000);
		FullScreenViewActivity viewer = open(new Intent(Intent.ACTION_ATTACH_DATA).setDataAndType(Uri.fromFile(image), "image/png"));
		assertTrue(viewer.isFinishing());
		assertEquals(12, shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM).getWidth());

		image = saveImage("sent.png", 14, 1000);
		viewer = open(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image)));
		assertTrue(viewer.isFinishing());
		assertEquals(14, shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM).getWidth());

		// An address no provider can map to a file is passed over.
		viewer = open(new Intent(Intent.ACTION_ATTACH_DATA).setDataAndType(Uri.parse("content://media/external/images/media/1"), "image/png"));
		// Even when no file can be found, the viewer finishes instead of staying open.
		assertTrue(viewer.isFinishing());
	}

	@Test
	public void webImageDownloadsSharesSetsAsShowsDetailsAndCloses() throws Exception {
		// A category shown earlier keeps its images when the viewer opens a single web image.
		List<PiImage> category = new ArrayList<PiImage>(Arrays.asList(new PiImage("file:///a.png"), new PiImage("file:///b.png")));
		AppConstants.CURRENT_CAT_ADAPTER = category;
		// An explicit intent with no action or data opens first. The final size check then shows
		// that the later web-image viewer left the shared category list at its two images.
		open(new Intent(app, FullScreenViewActivity.class));
		// The type carries the WallpaperOfTheDay class name, and the "URL" extra points at an
		// image on the gallery server.
		FullScreenViewActivity viewer = open(new Intent(AppConstants.ACTION_HTTP_URL).setType(WallpaperOfTheDay.class.getName())
				.putExtra("URL", AppConstants.GALLERY_BASE_URL + "images/blue_nebula.jpg"));
		View page = current(viewer);
		// A web image has no local file, so the delete button is hidden.
		assertFalse(shown(page.findViewById(R.id.btn_delete)));

		page.findViewById(R.id.btn_download).performClick();
		// The download runs in the background and saves under the same base name with a .png
		// extension: blue_nebula.jpg becomes blue_nebula.png.
		assertTrue(settle(() -> new File(downloads(), "blue_nebula.png").exists()));

		page.findViewById(R.id.btn_share).performClick();
		// Sharing a web image first needs a local copy, so the test waits for the started intent.
		// It then checks that the stream path exists on disk.
		assertTrue(settle(() -> shadowOf(viewer).peekNextStartedActivity() != null));
		Intent share = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).exists());

		page.findViewById(R.id.btn_setas).performClick();
		assertTrue(settle(() -> shadowOf(viewer).peekNextStartedActivity() != null));
		Intent setAs = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_ATTACH_DATA, setAs.getAction());

		page.findViewById(R.id.btn_about).performClick();
		// The about dialog shows once its data is ready. Its table must hold at least one row.
		assertTrue(settle(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
		Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(((ViewGroup) about.findViewById(R.id.table)).getChildCount() > 0);

		page.findViewById(R.id.btnClose).performClick();
		assertTrue(viewer.isFinishing());
		assertEquals(2, category.size());
	}

	@Test
	public void tapTogglesFullScreenAndTheSlideshowTurnsPagesUntilATap() throws Exception {
		saveImage("one.png", 10, 1000);
		saveImage("two.png", 10, 1000);
		// listFiles()[0] is whichever file the folder lists first, so the test needs no particular
		// order.
		FullScreenViewActivity viewer = open(view(downloads().listFiles()[0]));
		ViewPager pager = (ViewPager) viewer.findViewById(R.id.pager);
		View image = current(viewer).findViewById(R.id.imgDisplay);

		image.performClick();
		// The first tap sets FLAG_FULLSCREEN on the window, and the second clears it again.
		assertTrue((viewer.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		image.performClick();
		assertEquals(0, viewer.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);

		viewer.onOptionsItemSelected(new RoboMenuItem(R.id.action_slideshow));
		assertTrue(viewer.isSliding());
		// The slideshow moves from item 0 to 1 within settle's 10 s limit. The extra second lets
		// the page change finish.
		assertTrue(settle(() -> pager.getCurrentItem() == 1));
		idle(1000);
		// The page that moved off screen has shrunk and faded.
		View left = pager.getChildAt(0) == current(viewer) ? pager.getChildAt(1) : pager.getChildAt(0);
		assertTrue(left.getScaleX() < 1f && left.getAlpha() < 1f);
		// Any tap on the image while sliding stops the slideshow.
		current(viewer).findViewById(R.id.imgDisplay).performClick();
		assertFalse(viewer.isSliding());
	}
}
