/*
 * Searches the app's own stored gallery rather than the web. For each category the application
 * holds, it passes that category's file name and the search term to
 * AppConstants.readGalleryCatagoryData, but only if the file exists in the app files directory,
 * and gathers what comes back into one list. The whole result arrives in a single call, so the
 * static end flag is set afterwards, and a failure part way keeps what was already gathered.
 */
package com.quavotec.wallpaperdownloader.searchapis;

import android.app.Activity;

import com.quavotec.wallpaperdownloader.PiWallpaperSDApp;
import com.quavotec.wallpaperdownloader.fragments.GalleryFragment;
import com.quavotec.wallpaperdownloader.model.PiImage;
import com.quavotec.wallpaperdownloader.utils.AppConstants;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PiImageSearch implements IImageSearch {
	private Activity activity;
	private static boolean isEnded = false;

	public PiImageSearch(Activity activity) {
		this.activity = activity;
		// Creating a search clears the flag shared by all instances.
		isEnded = false;
	}

	@Override
	public List<PiImage> getSearchResult(String searchTerm) {
		List<PiImage> searchResult = new ArrayList<PiImage>();
		try {
			List<HashMap<String, Object>> catList = ((PiWallpaperSDApp) activity.getApplicationContext()).getGalleryImages();
			for (int i = 0; i < catList.size(); i++) {
				Map<String, Object> catagory = catList.get(i);
				String filename = (String) catagory.get(GalleryFragment.KEY_FILENAME);
				/* Create a new File object that is stored in the directory with filename */
				File file = new File(activity.getFilesDir(), filename);
				if (file.exists()) {
					searchResult.addAll(AppConstants.readGalleryCatagoryData(activity, filename, searchTerm));
				}
			}
		} catch (Exception e) {
		}
		isEnded = true;
		return searchResult;
	}

	@Override
	public List<PiImage> getSearchResultByCategory(String searchTerm, String catName) {
		return null;
	}

	public static boolean isEnded() {
		return isEnded;
	}

	public static void setIsEnded(boolean isEnded) {
		PiImageSearch.isEnded = isEnded;
	}

}
