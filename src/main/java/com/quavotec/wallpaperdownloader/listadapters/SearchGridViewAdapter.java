/*
 * Feeds a grid with one square cell per PiImage and loads each thumbnail through the shared
 * ImageLoader. Size, padding and scale type are set only when a cell is first inflated, so a
 * recycled cell keeps the column width of the orientation in force at that time. The ImageView's
 * tag records the URL it shows, so a load starts only for a different URL, and a failed load hides
 * the image.
 */
package com.quavotec.wallpaperdownloader.listadapters;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.quavotec.wallpaperdownloader.R;
import com.quavotec.wallpaperdownloader.model.PiImage;
import com.quavotec.wallpaperdownloader.utils.AppConstants;

import java.util.ArrayList;

public class SearchGridViewAdapter extends BaseAdapter {
	private Activity _activity;
	private ArrayList<PiImage> imageUrls = null;
	/**
	 * Static and shared by all instances; each constructor call replaces it.
	 */
	private static LayoutInflater inflater = null;

	public SearchGridViewAdapter(Activity activity, ArrayList<PiImage> filePaths) {
		this._activity = activity;
		this.imageUrls = filePaths;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return imageUrls.size();
	}

	@Override
	public Object getItem(int position) {
		return imageUrls.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		ImageView iv;
		PiImage image = imageUrls.get(position);
		String imageURL = image.getThumbUrl();
		if (convertView == null) {
			vi = inflater.inflate(R.layout.image_gridview_cell, null);
			iv = (ImageView) vi.findViewById(R.id.grid_item_image);
			// declare the single GV view on the base of orientation..
			int columnWidth = 0;
			// Width is the screen width divided by the orientation's column count; for example,
			// 1080 px over 4 columns gives 270 px square cells.
			if (_activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				// In Landscape
				columnWidth = AppConstants.getScreenWidth(_activity) / AppConstants.COLOUM_COUNT_LANDSCAPE;
			} else {
				// In portrait
				columnWidth = AppConstants.getScreenWidth(_activity) / AppConstants.COLOUM_COUNT_PORTRAIT;
			}
			vi.setLayoutParams(new AbsListView.LayoutParams(columnWidth, columnWidth));
			float scale = _activity.getResources().getDisplayMetrics().density;
			// 1 dp rounded to pixels, so density 2.0 gives 2; the padding goes on the left, right
			// and bottom only.
			int dpAsPixels = (int) (1 * scale + 0.5f);
			 vi.setPadding(dpAsPixels,0, dpAsPixels, dpAsPixels);
			iv.setScaleType(ImageView.ScaleType.CENTER_CROP);

		} else {
			iv = (ImageView) vi.findViewById(R.id.grid_item_image);
		}
		String tagURL = (String) iv.getTag();
		// Skips reloading when a recycled cell already shows this URL.
		if (tagURL == null || !tagURL.equals(imageURL)) {
			iv.setTag(imageURL);
			// A recycled cell may have been hidden by a failed load.
			iv.setVisibility(View.VISIBLE);
			ImageLoader.getInstance().displayImage(imageURL, iv, AppConstants.optionsWithDC, new SimpleImageLoadingListener() {

				@Override
				public void onLoadingStarted(String imageUri, View view) {
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					// GONE hides the ImageView; the visibility reset above undoes this when the
					// cell is bound to a new URL.
					view.setVisibility(View.GONE);
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				}
			});
		}
		return vi;
	}
}
