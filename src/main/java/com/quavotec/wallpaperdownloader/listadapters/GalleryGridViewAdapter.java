/*
 * Backs a grid of gallery thumbnails from a list of PiImage. Cells are squares sized as the screen
 * width divided by the orientation's column count, and ImageLoader fills them asynchronously with
 * the optionsWithDC display options. Recycled cells come in through convertView, and the
 * ImageView's tag remembers the requested URL so rebinding the same item skips a reload. The
 * isExpanded flag is only stored and returned for callers, and getView does not read it.
 */
package com.quavotec.wallpaperdownloader.listadapters;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavotec.wallpaperdownloader.R;
import com.quavotec.wallpaperdownloader.model.PiImage;
import com.quavotec.wallpaperdownloader.utils.AppConstants;

import java.util.List;

public class GalleryGridViewAdapter extends BaseAdapter {

	private Activity _activity;
	private List<PiImage> imageUrls = null;
	/**
	 * Static and shared by every instance, and it is reassigned by each constructor from that
	 * instance's activity.
	 */
	private static LayoutInflater inflater = null;
	
	private boolean isExpanded = false;

	public GalleryGridViewAdapter(Activity activity, List<PiImage> filePaths) {
		this._activity = activity;
		this.imageUrls = filePaths;

		inflater = (LayoutInflater) _activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return this.imageUrls.size();
	}

	@Override
	public Object getItem(int position) {
		return this.imageUrls.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void setIsExpanded(boolean isExpanded){
		this.isExpanded = isExpanded;
	}
	
	public boolean getIsExpanded(){
		return isExpanded;
	}
	
	/**
	 * Returns the adapter's own list rather than a copy, so callers that change it must call
	 * notifyDataSetChanged for the grid to follow.
	 */
	public List<PiImage> getImageURLs(){
		return imageUrls;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		PiImage image = this.imageUrls.get(position);
		String imageURL = image.getThumbUrl();
		ImageView iv;
		if (convertView == null) {
			vi = inflater.inflate(R.layout.image_gridview_cell, null);
			iv = (ImageView) vi.findViewById(R.id.grid_item_image);
			// For example, a 1080-px-wide screen with a column count of 4 gives 270 x 270 px
			// cells, and integer division drops any remainder.
			int columnWidth;
			// Column count depends on the screen orientation
			if (_activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
				columnWidth = AppConstants.getScreenWidth(_activity) / AppConstants.COLOUM_COUNT_LANDSCAPE;
			else
				columnWidth = AppConstants.getScreenWidth(_activity) / AppConstants.COLOUM_COUNT_PORTRAIT;
			vi.setLayoutParams(new AbsListView.LayoutParams(columnWidth, columnWidth));
			iv.setScaleType(ImageView.ScaleType.FIT_XY);
			final float scale = _activity.getResources().getDisplayMetrics().density;
			// Converts dp to px with rounding: density 2.0 gives 2 px sides and 4 px bottom
			// padding, and density 1.5 gives 2 and 3 px.
			int pixels_1 = (int) (1 * scale + 0.5f);
			int pixels_2 = (int) (2 * scale + 0.5f);
			vi.setPadding(pixels_1, 0, pixels_1, pixels_2);
		} else {
			iv = (ImageView) vi.findViewById(R.id.grid_item_image);
		}

		// Only a fresh view or a changed URL calls displayImage, so scrolling back onto an
		// unchanged cell does not reload it.
		String tagURL = (String)iv.getTag();
		if(tagURL == null || !tagURL.equals(imageURL)){
			iv.setTag(imageURL);
			ImageLoader.getInstance().displayImage(imageURL, iv, AppConstants.optionsWithDC);
		}
		
		return vi;
	}
	
}
