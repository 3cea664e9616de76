/*
 * Holds app-wide lists in memory for the life of the process: the downloaded images, the gallery
 * data filled by the splash screen, and a current category list that stays null until set. Screens
 * read and change these lists through the getters and setters, which hand out the lists
 * themselves.
 */
package com.quavotec.wallpaperdownloader;

import android.app.Application;

import com.quavotec.wallpaperdownloader.model.PiImage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PiWallpaperSDApp extends Application{
	
	private List<PiImage> downloadedImages;

	private List<PiImage> CURRENT_CAT_ADAPTER;
	
	private List<HashMap<String, Object>> galleryImages;

	public PiWallpaperSDApp()
	  {
	    downloadedImages = new ArrayList<PiImage>();
	    galleryImages = new ArrayList<HashMap<String, Object>>();
	    CURRENT_CAT_ADAPTER = null;
	  }


	public List<PiImage> getDownloadedImages() {
		return downloadedImages;
	}
	
	public PiImage getDownloadedImage(int pos) {
		// Gives null for a position past the end; a negative position still throws.
		return ((pos < downloadedImages.size()) ? downloadedImages.get(pos):null);
	}

	public void setDownloadedImages(List<PiImage> downloadedImages) {
		this.downloadedImages = downloadedImages;
	}


	public List<PiImage> getCURRENT_CAT_ADAPTER() {
		return CURRENT_CAT_ADAPTER;
	}


	public void setCURRENT_CAT_ADAPTER(List<PiImage> cURRENT_CAT_ADAPTER) {
		CURRENT_CAT_ADAPTER = cURRENT_CAT_ADAPTER;
	}

	public void addDownloadedImage(PiImage image) {
		// Inserts at index 0, so the newest download comes first.
		this.downloadedImages.add(0,image);
	}
	
	public void  removeDownloadedImage(PiImage image) {
		this.downloadedImages.remove(image);
	}
	
	public void  removeDownloadedImage(int pos) {
		this.downloadedImages.remove(pos);
	}

	public void setGalleryImages(List<HashMap<String, Object>> galleryImages) {
		this.galleryImages = galleryImages;
	}
	
	public List<HashMap<String, Object>> getGalleryImages() {
		return galleryImages;
	}

}
