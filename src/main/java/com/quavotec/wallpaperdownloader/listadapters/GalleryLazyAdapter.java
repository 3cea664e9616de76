/*
 * Binds one list row per gallery category, where each row map supplies a label, an optional count
 * and a list of PiImage thumbnails. getView fills the row header and a horizontal strip of square
 * thumbnails no wider than the screen. It reuses the strip's existing ImageViews, adds missing
 * ones and removes surplus ones so a recycled row matches its new category. Each thumbnail keeps
 * its URL as its tag so an unchanged image is not reloaded. Taps and header clicks go back to the
 * owning fragment, which must be a GalleryFragment because the listeners cast to it, and long
 * presses start a drag carrying the image's download URL.
 */
package com.quavotec.wallpaperdownloader.listadapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.DragShadowBuilder;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavotec.wallpaperdownloader.MyDragShadowBuilder;
import com.quavotec.wallpaperdownloader.R;
import com.quavotec.wallpaperdownloader.fragments.GalleryFragment;
import com.quavotec.wallpaperdownloader.model.PiImage;
import com.quavotec.wallpaperdownloader.utils.AppConstants;

import java.util.HashMap;
import java.util.List;

public class GalleryLazyAdapter extends BaseAdapter {

	private Activity activity;
	private List<HashMap<String, Object>> data;
	/**
	 * Static, so all adapter instances share it and each construction replaces it with the
	 * inflater of the newest fragment's activity.
	 */
	private static LayoutInflater inflater = null;
	private SherlockFragment frag;

	public GalleryLazyAdapter(SherlockFragment fragment, List<HashMap<String, Object>> data) {
		this.frag = fragment;
		// The fragment must already be attached, since its activity supplies the inflater,
		// resources and screen width for every later getView call.
		activity = fragment.getActivity();
		this.data = data;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		return data.size();
	}

	public Object getItem(int position) {
		return data.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		HashMap<String, Object> catView = data.get(position);
		// The row map must hold a non-null List of PiImage under this key, because size() is read
		// below without a null check.
		final List<PiImage> galleryURLs = (List<PiImage>) catView.get(GalleryFragment.KEY_IMAGE_URLS);
		LinearLayout llGV = null;
		RelativeLayout headerExpand = null;
		ImageButton btnExpand = null;
		if (convertView == null) {
			vi = inflater.inflate(R.layout.gallery_list_row, null);
			TextView title = (TextView) vi.findViewById(R.id.cat_title);
			TextView count = (TextView) vi.findViewById(R.id.cat_wall_count);
			llGV = (LinearLayout) vi.findViewById(R.id.ll_grid_view);
			headerExpand = (RelativeLayout) vi.findViewById(R.id.rl_header);
			btnExpand = (ImageButton) vi.findViewById(R.id.btnExpand);
			title.setText((String) catView.get(GalleryFragment.KEY_LABEL));
			// Shows the count in parentheses, so 12 becomes "(12)", and shows an empty string when
			// the key is absent or maps to null.
			count.setText((catView.containsKey(GalleryFragment.KEY_COUNT) && catView.get(GalleryFragment.KEY_COUNT) != null) ? "("
					+ catView.get(GalleryFragment.KEY_COUNT) + ")"
					: "");
		} else {
			TextView title = (TextView) vi.findViewById(R.id.cat_title);
			title.setText((String) catView.get(GalleryFragment.KEY_LABEL));
			TextView count = (TextView) vi.findViewById(R.id.cat_wall_count);
			count.setText((catView.containsKey(GalleryFragment.KEY_COUNT) && catView.get(GalleryFragment.KEY_COUNT) != null) ? "("
					+ catView.get(GalleryFragment.KEY_COUNT) + ")"
					: "");
			llGV = (LinearLayout) vi.findViewById(R.id.ll_grid_view);
			headerExpand = (RelativeLayout) vi.findViewById(R.id.rl_header);
			btnExpand = (ImageButton) vi.findViewById(R.id.btnExpand);
		}

		// Cells are square, one screen width split evenly by the orientation's column count; for
		// example, a 720 px wide screen with 3 columns gives 240 px cells.
		int columnWidth = 0;
		int COLOUM_COUNT = 0;
		if (this.activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// In Landscape
			COLOUM_COUNT = AppConstants.COLOUM_COUNT_LANDSCAPE;
			columnWidth = AppConstants.getScreenWidth(activity) / COLOUM_COUNT;
		} else {
			// In portrait
			COLOUM_COUNT = AppConstants.COLOUM_COUNT_PORTRAIT;
			columnWidth = AppConstants.getScreenWidth(activity) / COLOUM_COUNT;
		}

		int maxGVImages = 0;
		// The strip shows the smaller of the column count and the image total: with 3 columns, 7
		// images show 3, 2 images show 2, and none show nothing.
		if (COLOUM_COUNT < galleryURLs.size()) {
			maxGVImages = COLOUM_COUNT;
		} else {
			maxGVImages = galleryURLs.size();
		}

		// Adding images to the linear Layout
		for (int i = 0; i < maxGVImages; i++) {

			ImageView iv = null;
			// getChildAt returns null past the last child, so an existing view at index i is
			// reused and a new one is created only when none is there.
			if (llGV.getChildCount() >= i && llGV.getChildAt(i) != null) {
				iv = (ImageView) llGV.getChildAt(i);
			} else {

				iv = new ImageView(this.activity);
				iv.setLayoutParams(new AbsListView.LayoutParams(columnWidth, columnWidth));
				iv.setScaleType(ImageView.ScaleType.FIT_XY);
				float scale = this.activity.getResources().getDisplayMetrics().density;
				// Converts 1 dp to pixels with rounding: density 1.5 gives 2 and density 0.75
				// gives 1.
				int dpAsPixels = (int) (1 * scale + 0.5f);
				iv.setPadding(dpAsPixels, 0, dpAsPixels, 0);
				llGV.addView(iv);
			}

			PiImage image = galleryURLs.get(i);

			String imageURL = image.getThumbUrl();
			String tagURL = (String) iv.getTag();
			// Only a changed URL starts a load, so rebinding the same row does not restart the
			// image request.
			if (tagURL == null || !tagURL.equals(imageURL)) {
				iv.setTag(imageURL);
				ImageLoader.getInstance().displayImage(imageURL, iv, AppConstants.optionsWithDC);
			}

			iv.setOnClickListener(new ImageClickListener(position, i));
			// startDrag is only available from Honeycomb on, so older devices get no long-press
			// handler.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				iv.setOnLongClickListener(new ImageLongClickListener(image));
			}
		}
		// A recycled row that showed more images drops the extra views.
		if (llGV.getChildCount() > maxGVImages) {
			// For example, a reused strip with 5 children and 3 images removes 2 views starting at
			// index 3.
			llGV.removeViews(maxGVImages, llGV.getChildCount() - maxGVImages);
		}

		// Both the expand button and the whole header open the category at this row position.
		btnExpand.setOnClickListener(new MyButtonClickListener(position));
		headerExpand.setOnClickListener(new MyButtonClickListener(position));
		return vi;
	}

	class ImageLongClickListener implements OnLongClickListener {
		PiImage image;

		public ImageLongClickListener(PiImage image) {
			this.image = image;
		}

		@SuppressLint("NewApi")
		@Override
		public boolean onLongClick(View v) {
			// Vibrates for 50 ms as press feedback before the drag starts.
			Vibrator vibrate = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
			vibrate.vibrate(50);
			String downloadURL = image.getDownloadURL();
			ClipData.Item item = new ClipData.Item(downloadURL);
			ClipData dragData = new ClipData("IMAGE_URL_POS", new String[] { ClipDescription.MIMETYPE_TEXT_PLAIN }, item);
			DragShadowBuilder myShadow = new MyDragShadowBuilder(v);
			// The drag carries one plain-text item holding the download URL, with the pressed view
			// passed as local state and no extra drag flags.
			v.startDrag(dragData, myShadow, v, 0);
			return false;
		}

	}

	class ImageClickListener implements OnClickListener {
		private int galPos;
		private int imgPos;

		public ImageClickListener(int position, int imgPos) {
			this.galPos = position;
			this.imgPos = imgPos;
		}

		@Override
		public void onClick(View v) {
			((GalleryFragment) frag).onImageItemClick(galPos, imgPos);
		}
	}

	class MyButtonClickListener implements OnClickListener {
		int position;

		// Constructor
		public MyButtonClickListener(int pos) {
			position = pos;
		}

		@Override
		public void onClick(View v) {
			((GalleryFragment) frag).setGalleryGVAdapter(position);
		}
	}
}
