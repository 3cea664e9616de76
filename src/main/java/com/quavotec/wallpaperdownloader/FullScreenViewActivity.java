/*
 * Shows a set of images in a swiping full-screen pager and sets images as the wallpaper. onCreate
 * picks the image list and start page from the launching intent, or sets a wallpaper and closes at
 * once for attach and share intents. The list and adapter are static, so the static methods can
 * change the list and refresh the pager without an activity reference. startSlideshow and
 * stopSlideshow drive the pager from a Timer and switch full-screen mode and the ad banner.
 * Wallpapers are set either from a file path or from a cropped bitmap returned to
 * onActivityResult.
 */
package com.quavotec.wallpaperdownloader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.ads.AdView;
import com.google.analytics.tracking.android.EasyTracker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavotec.wallpaperdownloader.animation.ZoomOutPageTransformer;
import com.quavotec.wallpaperdownloader.listadapters.FullScreenImageAdapter;
import com.quavotec.wallpaperdownloader.model.PiImage;
import com.quavotec.wallpaperdownloader.utils.AppConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Full screen image view activity. This Activity handles following actions as well
 * 1. View images directly from other apps.
 * 2. Set Image Wallpaper directly from other apps.
 */
public class FullScreenViewActivity extends Activity {

	private ViewPager viewPager;
	/**
	 * Static so notifyDataSetChanged and addImageURls can reach it; it is replaced on each
	 * onCreate.
	 */
	private static FullScreenImageAdapter adapter;
	/**
	 * Holds the list the pager shows; in the default intent branch it is the same object as
	 * AppConstants.CURRENT_CAT_ADAPTER, so removals here change that list too.
	 */
	private static List<PiImage> imageURLs = new ArrayList<PiImage>();

	/**
	 * Request code that onActivityResult matches to recognise a returned cropped image.
	 */
	public static int CROPPED_IMAGE = 0;
	private AdView adView;
	private Timer slideshowTimer;

	/**
	 * True only between startSlideshow and stopSlideshow.
	 */
	private boolean isSliding = false;

	@SuppressLint("InlinedApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fullscreen_view);

		viewPager = (ViewPager) findViewById(R.id.pager);
		adView = (AdView) findViewById(R.id.adView);
		

		Intent i = getIntent();		
		String action = i.getAction();
		String type = i.getType();

		int positionToLoadOnStartup = 0;
		if (!ImageLoader.getInstance().isInited()) {
			AppConstants.initImageLoader(getApplicationContext());
		}
		// This custom action shows one given URL in a new list, so a list shared with the screen
		// that opened the viewer before is left as it is.
		if(AppConstants.ACTION_HTTP_URL.equals(action) && type != null) {
			imageURLs = new ArrayList<PiImage>();

			String imageURL = i.getExtras().getString("URL");
			imageURLs.add(new PiImage(imageURL));


			positionToLoadOnStartup = 0;
		}else if (Intent.ACTION_VIEW.equals(action) && type != null) {


			imageURLs = new ArrayList<PiImage>();
			Uri imageUri = i.getData();
			//Work on this better
			String imageURL = AppConstants.getRealPathFromURI(getApplicationContext(), imageUri);

			// Loads every image that sits in the same folder as the opened file, so the user can
			// swipe to its neighbours.
			imageURLs.addAll( readImageFilesFromFolder(imageURL));

			// Starts on the opened file if the folder list contains it; indexOf gives -1 when it
			// does not, and that is turned into the first page below.
			positionToLoadOnStartup = imageURLs.indexOf(new PiImage(imageURL));

			if(positionToLoadOnStartup < 0){
				positionToLoadOnStartup = 0;
			}

		}else if (Intent.ACTION_ATTACH_DATA.equals(action) && type != null) {
			Uri imageUri = i.getData();
			if(imageUri != null){
				String imageURL = AppConstants.getRealPathFromURI(getApplicationContext(), imageUri);
				// Attach and share intents only set the wallpaper and close without showing the
				// pager.
				setWallpaper(imageURL);
			}
			finish();
		}else if (Intent.ACTION_SEND.equals(action) && type != null){
			Uri imageUri = i.getParcelableExtra(Intent.EXTRA_STREAM);
			if(imageUri != null){
				String imageURL = AppConstants.getRealPathFromURI(getApplicationContext(), imageUri);
				setWallpaper(imageURL);
			}
			finish();
		}else{

			if(AppConstants.CURRENT_CAT_ADAPTER != null){
				// Shares the list object rather than copying it.
				imageURLs = AppConstants.CURRENT_CAT_ADAPTER;
			}else{
				finish();
			}
			// The caller passes the tapped index as "position"; 0 when absent.
			positionToLoadOnStartup = i.getIntExtra("position", 0);
		}

		adapter = new FullScreenImageAdapter(this,
				imageURLs);

		viewPager.setAdapter(adapter);

		viewPager.setPageTransformer (true, new ZoomOutPageTransformer()); 

		viewPager.setCurrentItem(positionToLoadOnStartup);

	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.fullscreen, menu);
		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{    
		switch (item.getItemId())
		{      
		case R.id.action_slideshow:
			startSlideshow();
			break;


		}
		return super.onOptionsItemSelected(item);
	}


	protected void onStart() 
	{ 
		super.onStart(); 
		EasyTracker.getInstance(this).activityStart(this); 

	} 
	protected void onStop() 
	{ 
		super.onStop(); 
		EasyTracker.getInstance(this).activityStop(this); 
	}

	protected void onPause(){

		// Both the disc and memory caches of the image loader are emptied each time the activity
		// is paused.
		ImageLoader.getInstance().clearDiscCache();
		ImageLoader.getInstance().clearMemoryCache();
		super.onPause();
	}

	@Override
	public void onResume(){
		super.onResume();

		System.out.println(imageURLs.size());

		if(imageURLs == null){
			imageURLs = new ArrayList<PiImage>();
			adapter.notifyDataSetChanged();
		}

	}

	@Override
	protected void onDestroy() {
		stopSlideshow();
		super.onDestroy();
	}

	/**
	 * Refreshes the pager's adapter if one has been created; does nothing before the first
	 * onCreate.
	 */
	public static void notifyDataSetChanged() {
		if(adapter != null){
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Appends to the shared list in place, so the pager sees the new images after the refresh.
	 */
	public static void addImageURls(List<PiImage> imageList){
		if(imageURLs != null){
			imageURLs.addAll(imageList);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Removing the data from views pager
	 * */
	public void removeItem(int position) {

		// The adapter is detached before the list shrinks, so the pager never asks for pages from
		// a list whose size has changed under it.
		viewPager.setAdapter(null);
		imageURLs.remove(position);

		if (imageURLs.isEmpty()) {
			finish();
		} else {
			// After the removal the next image has moved into the removed index, so it is shown;
			// if the last one was removed, the pager clamps the index to the new last page.
			adapter.notifyDataSetChanged();
			viewPager.setAdapter(adapter);
			viewPager.setCurrentItem(position);
		}
	}

	public void startSlideshow() {
		// The first slide after 5 s, then one every 5 s; with 3 images started on page 0 the pager
		// moves to 1, then 2, and the third tick stops the slideshow.
		int delay = 5000; // delay for 5 sec.
		int period = 5000; // repeat every 5 sec.

		// A running slideshow is stopped first. A new Timer is built on each start because a
		// cancelled Timer cannot be scheduled again.
		stopSlideshow();
		slideshowTimer = new Timer();

		isSliding = true;
		toggleFullScreen(isSliding);

		adapter.hideButtonBars();
		slideshowTimer.scheduleAtFixedRate(new TimerTask() {

			public void run() {

				// TimerTask runs on the timer's own thread, so the page change is posted to the UI
				// thread.
				runOnUiThread(new Runnable() {
					public void run() {
						int current =  viewPager.getCurrentItem();
						if (imageURLs.size() -1 == current){
							stopSlideshow();
						}else{
							viewPager.setCurrentItem(current+1,true);
						  System.out.println("slide show running");
						} 
					}
				});
			}

		}, delay, period);

		}

		/**
		 * Cancels the timer if one exists and always leaves full-screen mode and shows the ad
		 * again.
		 */
		public void stopSlideshow() {
		  if(slideshowTimer != null){
			  slideshowTimer.cancel();
		  }

		  isSliding = false;
		  toggleFullScreen(isSliding);

		}
		
		public void toggleFullScreen(boolean fullScreen) {
		   // One flag is added and the opposite one cleared, so the window never holds both
		   // full-screen flags at once.
		   if(fullScreen) {
			   getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); 
			   getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			   adView.setVisibility(View.GONE);
		   }else{
			   getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN); 
			   getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				adView.setVisibility(View.VISIBLE);
		   }
		}
		
		public boolean isSliding() {
			return isSliding;
		}

		/**
		 * Returns the sibling images of the given file, or an empty list when external storage is
		 * not mounted or the folder cannot be listed.
		 */
		private List<PiImage> readImageFilesFromFolder(String imagePath) {


			List<PiImage> _imagePaths = new ArrayList<PiImage>();

			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {

				Uri u = Uri.parse(imagePath);
				File image = new File(u.getPath());
				File images = image.getParentFile();

				File[] imagelist = images.listFiles(new FilenameFilter() {
					public boolean accept(File dir, String filename) {
						// Matching is case-sensitive, so names ending in ".JPG" or ".PNG" are left
						// out.
						return filename.endsWith(".jpg") || filename.endsWith(".png") || filename.endsWith(".jpeg") || filename.endsWith(".gif") ;
					}
				});

				// listFiles gives null when the parent is not a readable folder.
				if(imagelist != null){
					for (int i = 0; i < imagelist.length; i++) {					    	
						// As file URIs, which the share and set-as intents can open.
						_imagePaths.add(new PiImage(AppConstants.PATH_FILE_PATTERN + imagelist[i].getAbsolutePath()));
					}
				}


			}
			return _imagePaths;
		}


		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {

			if (resultCode == RESULT_OK) { 


				// The cropping activity returns the cropped image as a Bitmap in the "data" extra.
				if(requestCode == CROPPED_IMAGE ){
					Bundle extras = data.getExtras();	
					if (extras != null) {
						try{
						Bitmap myImage = extras.getParcelable("data");					
						
						setWallpaperBitmap(myImage);
						}catch (Exception e) {
						   e.printStackTrace();
						}
					}
				}

				super.onActivityResult(requestCode, resultCode, data); 
			}
		}

		/**
		 * Decodes the file at the given path and sets it as wallpaper; a missing file does nothing
		 * and any error is only printed.
		 */
		public void setWallpaper(String imageURL) {
			try{
				File f = new File(imageURL);
				if(f.exists()){
					InputStream inputStream = new FileInputStream(f);
					Bitmap bitmapOrg = BitmapFactory.decodeStream(inputStream);
					inputStream.close();
					setWallpaperBitmap(bitmapOrg);
				}
			}catch (Exception e) {
			   e.printStackTrace();
			}
		}
		public void setWallpaperBitmap(Bitmap bitmap) {
			WallpaperManager wallpaperManager = WallpaperManager.getInstance(getApplicationContext());
			DisplayMetrics metrics = new DisplayMetrics();
			//Get the screen dimensions
			this.getWindowManager().getDefaultDisplay().getMetrics(metrics);

			// The wallpaper manager is asked for wallpaper dimensions equal to the screen size.
			int height = metrics.heightPixels;
			int width = metrics.widthPixels;

			//parameter for scaling

			Bitmap.createScaledBitmap(bitmap, width, height, true);

			wallpaperManager.setWallpaperOffsetSteps(1.0f, 1.0f);
			wallpaperManager.suggestDesiredDimensions(width, height);

			//Sets the image to wallpaper
			try {
				wallpaperManager.setBitmap(bitmap);
				// The toast is shown only when setBitmap did not throw.
				Toast.makeText(getApplicationContext(), "Wallpaper Updated", Toast.LENGTH_LONG).show();

			} catch (IOException e) {
				//messages if something went wrong
				e.printStackTrace();
			}


		}

		/**
		 * Takes the height before the width; a 200×100 bitmap with newHeight 50 and newWidth 100
		 * gets scale factors 0.5 and 0.5.
		 */
		public  Bitmap getResizedBitmap(Bitmap bm, int newHeight, int newWidth) {
			int width = bm.getWidth();
			int height = bm.getHeight();
			float scaleWidth = ((float) newWidth) / width;
			float scaleHeight = ((float) newHeight) / height;
			// create a matrix for the manipulation
			Matrix matrix = new Matrix();
			// resize the bit map
			matrix.postScale(scaleWidth, scaleHeight);
			// recreate the new Bitmap

			Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
			return resizedBitmap;
		}



	}
