/*
 * Holds the app's shared settings: server URLs, storage folder names, preference keys, task
 * identifiers and Universal Image Loader display options. It also holds static helpers that list
 * the downloaded-images folder on external storage and parse cached gallery JSON from the app's
 * internal files directory into category maps and PiImage lists. Other helpers resolve file and
 * content URIs to paths, measure the screen, and configure the global ImageLoader. All members are
 * static, and initImageLoader has to run before ImageLoader loads images with these options.
 */
package com.quavotec.wallpaperdownloader.utils;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Display;
import android.view.WindowManager;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.quavotec.wallpaperdownloader.R;
import com.quavotec.wallpaperdownloader.fragments.GalleryFragment;
import com.quavotec.wallpaperdownloader.model.PiImage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppConstants {

	public static final String ACTION_HTTP_URL = "ACTION_HTTP_URL";

	public static String APP_PAGE_FBID = "YOUR_FACEBOOK_PAGE_ID";
	public static String GALLERY_BASE_URL = "http://wallpapers.example/android/wallpaper/";
	public static String GALLERY_DATA_URL_FILENAME = "walldata.json";
	public static String APP_DATA_UPDATES_URL = GALLERY_BASE_URL + "update.json";
	public static String GALLERY_DATA_URL = GALLERY_BASE_URL + GALLERY_DATA_URL_FILENAME;
	public static int DEFAULT_GALLERY_DATA_SIZE = 18;

	// Paths and file names
	public static String APP_DOWNLOAD_FOLDER = "WallpaperSD";
	/**
	 * Resolves to "WallpaperSD/.temp", inside the download folder; readDownloadedFiles still skips
	 * it because the directory has no image extension.
	 */
	public static String APP_TEMP_DOWNLOAD_FOLDER = APP_DOWNLOAD_FOLDER + "/.temp";
	/**
	 * saveBitmapToDisk appends ".png", so share and set-as always write
	 * "WallpaperSD/.temp/temp.png".
	 */
	public static String APP_TEMP_DOWNLOAD_FILE = "temp";

	// Shared Preferences and Keys
	public static String PREFERENCES_SETTINGS_KEY = "PREFERENCES_SETTINGS_KEY";
	public static String APP_NETWORK_SETTINGS_KEY = "networkSettings";
	public static String APP_WALL_OF_DAY_ENABLED_SETTINGS_KEY = "wallOfDayEnabled";
	public static String APP_AUTO_CHANGE_ENABLED_SETTINGS_KEY = "autoChangeEnabled";
	public static String APP_AUTO_CHANGE_INTERVAL_SETTINGS_KEY = "autoChangeInterval";
	public static String APP_AUTO_CHANGE_INTERVALKEY_SETTINGS_KEY = "autoChangeIntervalkey";
	public static String APP_AUTO_CHANGE_CATS_SETTINGS_KEY = "autoChangeCats";
	public static String APP_AUTO_CHANGE_CATS_DOWNLOADED = "Downloaded Wallpapers";

	public static String APP_UPDATE_NUMBER_KEY = "updateNumber";
	public static String APP_UPDATE_CAT_KEY = "catUpdated";

	public static String APP_SHOULD_UPDATE_KEY = "APP_SHOULD_UPDATE_KEY";
	public static String APP_UPDATE_TYPE_IMMIDIATE = "IMMIDIATE_UPDATE";
	public static String APP_UPDATE_TYPE_NEXT = "NEXT_UPDATE"; 

	// Grid column counts
	public static int COLOUM_COUNT_LANDSCAPE = 6, COLOUM_COUNT_PORTRAIT = 3;

	// URL patterns
	public static String PATH_CONTENT_PATTERN = "content://";
	/**
	 * getRealPathFromURI matches URIs by these prefixes; the file form is stripped before
	 * decoding.
	 */
	public static String PATH_FILE_PATTERN = "file://";
	public static String PATH_HTTP_PATTERN = "http://";
	public static String PATH_HTTPS_PATTERN = "https://";

	// Adapter variables
	public static List<PiImage> CURRENT_CAT_ADAPTER = null;

	// AsyncTask Identifiers
	public static String SETASWALL_TASK = "setaswall";
	/**
	 * DownloadWallPaperTask compares these case-insensitively, so they must stay distinct ignoring
	 * case.
	 */
	public static String SETAS_TASK = "setas";
	public static String DOWNLOAD_TASK = "download";
	public static String SHARE_TASK = "share";
	public static String DELETE_TASK = "delete";
	public static String ABOUT_TASK = "about";
	public static String CLOSE_TASK = "close";

	// Universal Image Loader DisplayOptions
	public static DisplayImageOptions optionsWithDC = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.ic_action_cancel)
			.showImageOnLoading(R.drawable.ic_action_download).showImageOnFail(R.drawable.ic_action_discard).cacheInMemory(false)
			.cacheOnDisc(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).displayer(new FadeInBitmapDisplayer(300))
			.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).build();

	/**
	 * All five option sets below use RGB_565, two bytes per pixel instead of four for ARGB_8888,
	 * and honour EXIF orientation. This one caches in both memory and disk with a 500 ms fade,
	 * while optionsWithDC above keeps images on disk only with a 300 ms fade.
	 */
	public static DisplayImageOptions optionsWithDCMC = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.ic_action_cancel)
			.showImageOnLoading(R.drawable.ic_action_download).showImageOnFail(R.drawable.ic_action_discard).cacheInMemory(true)
			.cacheOnDisc(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).displayer(new FadeInBitmapDisplayer(500))
			.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).build();

	/**
	 * Caches nowhere, so every display fetches and decodes the image again.
	 */
	public static DisplayImageOptions optionsWithoutDCMC = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.ic_action_cancel)
			.showImageOnLoading(R.drawable.ic_action_download).showImageOnFail(R.drawable.ic_action_discard).cacheInMemory(false)
			.cacheOnDisc(false).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).displayer(new FadeInBitmapDisplayer(500))
			.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).build();

	/**
	 * Has no loading placeholder, caches in memory and on disk, and scales to the exact target
	 * size rather than by powers of two.
	 */
	public static DisplayImageOptions optionsWithoutLoad = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.ic_action_cancel)
			.showImageOnFail(R.drawable.ic_action_discard).cacheInMemory(true).cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565)
			.imageScaleType(ImageScaleType.EXACTLY).considerExifParams(true).build();

	/**
	 * Has no loading placeholder and no caching; images are subsampled by powers of two.
	 */
	public static DisplayImageOptions optionsWithoutLoadDCMC = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.ic_action_cancel)
			.showImageOnFail(R.drawable.ic_action_discard).cacheInMemory(false).cacheOnDisc(false).considerExifParams(true)
			.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).bitmapConfig(Bitmap.Config.RGB_565).build();

	/**
	 * getSize may be missing on older platform levels, which shows up as NoSuchMethodError; the
	 * deprecated getWidth/getHeight then fill the point. Returns the default display's width in
	 * pixels.
	 */
	@SuppressWarnings("deprecation")
	public static int getScreenWidth(Activity activity) {

		WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point point = new Point();
		try {
			display.getSize(point);
		} catch (java.lang.NoSuchMethodError ignore) { // Older
			// device
			point.x = display.getWidth();
			point.y = display.getHeight();
		}
		return point.x;
	}

	/**
	 * Same lookup as getScreenWidth, returning the y value instead.
	 */
	@SuppressWarnings("deprecation")
	public static int getScreenHeight(Activity activity) {

		WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point point = new Point();
		try {
			display.getSize(point);
		} catch (java.lang.NoSuchMethodError ignore) { // Older
			// device
			point.x = display.getWidth();
			point.y = display.getHeight();
		}
		return point.y;
	}

	/**
	 * Universal Image Loader: Create global configuration and initialize ImageLoader with this configuration
	 * 
	 * @param context context used to build the configuration
	 */
	public static void initImageLoader(Context context) {

		// Disk-cached images are limited to 480x800 and re-encoded as JPEG at quality 75; two
		// worker threads take tasks in FIFO order; the weak memory cache is capped at 2 * 1024 *
		// 1024 = 2,097,152 bytes.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context).discCacheExtraOptions(480, 800, Bitmap.CompressFormat.JPEG, 75, null)
				.threadPriority(3).discCacheFileNameGenerator(new Md5FileNameGenerator()).tasksProcessingOrder(QueueProcessingType.FIFO)
				.denyCacheImageMultipleSizesInMemory().threadPoolSize(2).memoryCache(new WeakMemoryCache()).memoryCacheSize(2 * 1024 * 1024)
				.denyCacheImageMultipleSizesInMemory().build();
		// Initialize ImageLoader with configuration
		ImageLoader.getInstance().init(config);
	}

	/**
	 * Returns a decoded path for file URIs, the MediaStore DATA column for content URIs, and the
	 * URI's own string for anything else or when lookup fails.
	 */
	public static String getRealPathFromURI(Context context, Uri contentUri) {

		if (contentUri.toString().startsWith(AppConstants.PATH_FILE_PATTERN)) {
			String s = contentUri.toString().replace(AppConstants.PATH_FILE_PATTERN, "");
			try {
				return URLDecoder.decode(s, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		} else if (contentUri.toString().startsWith(AppConstants.PATH_CONTENT_PATTERN)) {
			Cursor cursor = null;
			try {
				String[] proj = { MediaStore.Images.Media.DATA };
				// Asks the content resolver for just the file-path column of this URI.
				cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
				// Without a row or the data column, the address itself is returned below.
				int column_index = cursor == null ? -1 : cursor.getColumnIndex(MediaStore.Images.Media.DATA);
				if (column_index >= 0 && cursor.moveToFirst()) {
					return cursor.getString(column_index);
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}

		// Also reached for http or https URIs, which are returned unchanged.
		return contentUri.toString();
	}

	/**
	 * Returns an empty list when external storage is not mounted or the folder does not exist.
	 */
	public static List<PiImage> readDownloadedFiles() {

		List<PiImage> _imagePaths = new ArrayList<PiImage>();
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			File images = new File(Environment.getExternalStorageDirectory(), AppConstants.APP_DOWNLOAD_FOLDER);
			FilenameFilter filter = new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {
					// Extensions are matched case-sensitively, so "photo.JPG" is not listed; the
					// ".temp" directory fails the test too.
					return filename.endsWith(".jpg") || filename.endsWith(".png") || filename.endsWith(".jpeg") || filename.endsWith(".gif");
				}
			};

			// listFiles returns null when the folder is missing or is not a directory, and the
			// list then stays empty.
			File[] imagelist = images.listFiles(filter);
			if (imagelist != null) {
				// newest first
				Arrays.sort(imagelist, new Comparator<File>() {
					public int compare(File o1, File o2) {
						// Comparing the long timestamps directly avoids the overflow that
						// subtracting them and casting to int could cause; files with equal times
						// keep their listing order because object sorting is stable.
						if (o1.lastModified() > o2.lastModified()) {
							return -1;
						} else if (o1.lastModified() < o2.lastModified()) {
							return 1;
						} else {
							return 0;
						}
					}

				});

				for (int i = 0; i < imagelist.length; i++) {
					_imagePaths.add(new PiImage("file:///" + imagelist[i].getAbsolutePath()));
				}
			}
		}
		return _imagePaths;
	}

	/**
	 * Parses the cached gallery index from the app's internal files directory; a missing or
	 * unparsable file gives an empty list.
	 */
	public static List<HashMap<String, Object>> readGalleryData(Context activity) { 
		List<HashMap<String, Object>> catList = new ArrayList<HashMap<String, Object>>();
		File file = new File(activity.getFilesDir(), GALLERY_DATA_URL_FILENAME);

		if (file.exists()) {
			JSONArray jsonData;
			try {
				FileInputStream fin = new FileInputStream(file);
				String gdata = convertStreamToString(fin);

				jsonData = new JSONArray(gdata);
				catList = jsonArrayToList(jsonData);
				fin.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return catList;
	}

	/**
	 * Maps each category object to a HashMap holding its label, file name, count and a list of
	 * PiImage(thumb, download URL) built from its image entries.
	 */
	public static List jsonArrayToList(JSONArray jsonData) {

		List catList = new ArrayList<HashMap<String, Object>>();

		for (int cats = 0; cats < jsonData.length(); cats++) {
			try {
				HashMap<String, Object> hmap = new HashMap<String, Object>();
				JSONObject catData = jsonData.getJSONObject(cats);
				hmap.put(GalleryFragment.KEY_LABEL, catData.get(GalleryFragment.KEY_LABEL));
				hmap.put(GalleryFragment.KEY_FILENAME, catData.get(GalleryFragment.KEY_FILENAME));
				hmap.put(GalleryFragment.KEY_COUNT, catData.get(GalleryFragment.KEY_COUNT));

				JSONArray picLinks = catData.getJSONArray(GalleryFragment.KEY_IMAGE_URLS);
				ArrayList<PiImage> urls = new ArrayList<PiImage>();
				for (int i = 0; i < picLinks.length(); i++) {
					JSONObject links = picLinks.getJSONObject(i);
					String url = links.getString(GalleryFragment.KEY_DOWNLOAD_URL);
					String thumb = links.getString(GalleryFragment.KEY_THUMB_URL);
					urls.add(new PiImage(thumb, url));
				}
				hmap.put(GalleryFragment.KEY_IMAGE_URLS, urls);
				catList.add(hmap);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return catList;
	}

	/**
	 * Reads one category file holding a single JSON object; unlike jsonArrayToList, no count is
	 * stored.
	 */
	public static Map<String, Object> readGalleryCatagoryData(Activity activity, String filename) {

		Map<String, Object> catMap = new HashMap<String, Object>();
		File file = new File(activity.getFilesDir(), filename);

		if (file.exists()) {
			JSONObject catData;
			try {
				FileInputStream fin = new FileInputStream(file);
				String gdata = convertStreamToString(fin);

				catData = new JSONObject(gdata);
				try {
					catMap.put(GalleryFragment.KEY_LABEL, catData.get(GalleryFragment.KEY_LABEL));
					catMap.put(GalleryFragment.KEY_FILENAME, catData.get(GalleryFragment.KEY_FILENAME));
					JSONArray picLinks = catData.getJSONArray(GalleryFragment.KEY_IMAGE_URLS);
					ArrayList<PiImage> urls = new ArrayList<PiImage>();
					for (int i = 0; i < picLinks.length(); i++) {
						JSONObject links = picLinks.getJSONObject(i);
						String url = links.getString(GalleryFragment.KEY_DOWNLOAD_URL);
						String thumb = links.getString(GalleryFragment.KEY_THUMB_URL);
						urls.add(new PiImage(thumb, url));
					}
					catMap.put(GalleryFragment.KEY_IMAGE_URLS, urls);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				fin.close();

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return catMap;
	}

	/**
	 * Same file as the two-argument form, returning only the images whose download-URL file name
	 * contains the filter.
	 */
	public static List<PiImage> readGalleryCatagoryData(Activity activity, String filename, String filter) {
		ArrayList<PiImage> urls = new ArrayList<PiImage>();
		File file = new File(activity.getFilesDir(), filename);

		if (file.exists()) {
			JSONObject catData;
			try {
				FileInputStream fin = new FileInputStream(file);
				String gdata = convertStreamToString(fin);

				catData = new JSONObject(gdata);
				try {
					JSONArray picLinks = catData.getJSONArray(GalleryFragment.KEY_IMAGE_URLS);
					for (int i = 0; i < picLinks.length(); i++) {
						JSONObject links = picLinks.getJSONObject(i);
						String url = links.getString(GalleryFragment.KEY_DOWNLOAD_URL);
						String thumb = links.getString(GalleryFragment.KEY_THUMB_URL);
						// The piece keeps its leading slash, e.g. ".../cats/sunset_1.jpg" gives
						// "/sunset_1.jpg", which matches filter "sunset"; matching is
						// case-sensitive.
						String urlFileName = url.substring(url.lastIndexOf("/"), url.length());
						if (urlFileName.contains(filter)) {
							urls.add(new PiImage(thumb, url));
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				fin.close();

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return urls;
	}

	/**
	 * readLine strips line terminators and "\n" is appended after each line, so "\r\n" endings
	 * become "\n" and a non-empty result ends with a newline. Bytes are decoded with the platform
	 * default charset, and closing the reader also closes the stream passed in.
	 */
	public static String convertStreamToString(InputStream is) throws Exception {

		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();

		String line = null;
		while ((line = reader.readLine()) != null) {
			sb.append(line).append("\n");
		}
		reader.close();
		return sb.toString();
	}

	/**
	 * A blocking network call that decodes the image at full size; it returns null on an
	 * IOException or when the response is not a decodable image.
	 */
	public static Bitmap getBitmapFromURL(String strURL) {
		Bitmap bitmap = null;
		try {
			URL url = new URL(strURL);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setDoInput(true);
			connection.connect();
			InputStream input = connection.getInputStream();
			bitmap = BitmapFactory.decodeStream(input);
			input.close();
			connection.disconnect();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}
}
