/*
 * Shows the wallpaper categories as a preview list, with each category cut to one row of
 * thumbnails, and expands a tapped category into a second grid of all its images. Category data
 * comes from the application object or the local store. A category with no cached file is
 * downloaded by LoadCategoryData before the grid expands. Tapping an image opens the full-screen
 * viewer. On Honeycomb and later, a long press drags an image's download URL onto the bottom bar
 * to start a download. catList, currentExpendedGallerypos and _isGridView are shared by the list,
 * the expanded grid, the network check and back handling.
 */
package com.quavotec.wallpaperdownloader.fragments;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.DragShadowBuilder;
import android.view.View.OnClickListener;
import android.view.View.OnDragListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.quavotec.wallpaperdownloader.FullScreenViewActivity;
import com.quavotec.wallpaperdownloader.MainActivity;
import com.quavotec.wallpaperdownloader.MyDragShadowBuilder;
import com.quavotec.wallpaperdownloader.PiWallpaperSDApp;
import com.quavotec.wallpaperdownloader.R;
import com.quavotec.wallpaperdownloader.listadapters.GalleryGridViewAdapter;
import com.quavotec.wallpaperdownloader.listadapters.GalleryLazyAdapter;
import com.quavotec.wallpaperdownloader.model.PiImage;
import com.quavotec.wallpaperdownloader.tasks.DownloadWallPaperTask;
import com.quavotec.wallpaperdownloader.utils.AppConstants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GalleryFragment extends SherlockFragment {

	View noNetworkImage, turnOnMobileDataTV;
	/**
	 * list shows the category previews and acts as a grid or a one-column list depending on its
	 * column width; galleryGV shows the expanded category.
	 */
	GridView list, galleryGV;
	GalleryLazyAdapter adapter;
	LinearLayout bottomBtnBar;

	/**
	 * These keys name entries both in the cached category maps and in the category JSON parsed by
	 * LoadCategoryData.
	 */
	public static String KEY_LABEL = "catLabel";
	public static String KEY_COUNT = "count";
	public static String KEY_IMAGE_URLS = "data";
	public static String KEY_FILENAME = "fileName";
	public static String KEY_DOWNLOAD_URL = "download_url";
	public static String KEY_THUMB_URL = "thumb_url";

	RelativeLayout headerCollapse;
	LinearLayout llGalleryGridView;

	ImageButton btnCollapse;
	/**
	 * -1 means no category is expanded; set only in setGalleryGVAdapterFromCatList and read by
	 * checkNetwork and onBackPressed.
	 */
	int currentExpendedGallerypos = -1;
	/**
	 * Full category maps; an entry can be replaced by a fuller version read from file or
	 * downloaded.
	 */
	List<HashMap<String, Object>> catList;
	View linlaProgressBar;

	MenuItem gridViewAs;
	/**
	 * Last visible position of the expanded grid, taken in onPause or restored state and used in
	 * onResume.
	 */
	private int _savedGridPosition = 0;
	/**
	 * Also decides what a tap on a preview image does, see onImageItemClick.
	 */
	private boolean _isGridView = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment object survives configuration changes such as rotation, so catList,
		// _isGridView and the expanded position persist while onCreateView rebuilds the views.
		setRetainInstance(true);
		// Without this, onCreateOptionsMenu is never called and the view-as toggle never appears.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getSherlockActivity().getSupportMenuInflater().inflate(R.menu.gallery_frag, menu);
		// Kept so its icon can change later; it is null until the menu exists, hence the null
		// checks below.
		gridViewAs = menu.findItem(R.id.action_viewas);

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.action_share_app:
			((MainActivity) getActivity()).shareApp();
			break;
		case R.id.action_viewas:
			updateMainGalleryViewAsStatus(!_isGridView);
			break;

		default:
			break;
		}
		// Every item, including unknown ones, is reported as handled.
		return true;
	}

	/**
	 * 
	 * @param isGrid
	 *            if true then update view as Grid else update view as List
	 *            item.
	 * 
	 */
	private void updateMainGalleryViewAsStatus(boolean isGrid) {
		// Column width is screen width divided by the column count; for example a 720 px screen
		// with three columns would give 240 px, or 232 px below Honeycomb.
		if (isGrid) {
			int width = 0;
			if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				width = (AppConstants.getScreenWidth(getActivity())) / AppConstants.COLOUM_COUNT_LANDSCAPE;
				if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
					width -= 8;
				}
			} else {
				width = (AppConstants.getScreenWidth(getActivity())) / AppConstants.COLOUM_COUNT_PORTRAIT;
				if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
					width -= 8;
				}
			}
			list.setColumnWidth(width);
			_isGridView = true;
			if (gridViewAs != null)
				gridViewAs.setIcon(R.drawable.ic_action_view_as_list);
		} else {
			// List mode is a single column as wide as the screen.
			list.setColumnWidth(AppConstants.getScreenWidth(getActivity()));
			_isGridView = false;
			if (gridViewAs != null)
				gridViewAs.setIcon(R.drawable.ic_action_view_as_grid);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_gallery, container, false);

		bottomBtnBar = (LinearLayout) rootView.findViewById(R.id.bottomBtnBar);

		galleryGV = (GridView) rootView.findViewById(R.id.gallery_gv);
		llGalleryGridView = (LinearLayout) rootView.findViewById(R.id.ll_galleryGridView);
		headerCollapse = (RelativeLayout) rootView.findViewById(R.id.rl_header);
		btnCollapse = (ImageButton) rootView.findViewById(R.id.btnCollapse);

		linlaProgressBar = rootView.findViewById(R.id.linlaProgressBar);
		list = (GridView) rootView.findViewById(R.id.gallery_list);

		noNetworkImage = rootView.findViewById(R.id.no_network);
		turnOnMobileDataTV = rootView.findViewById(R.id.mobile_data_turn_on);

		// Shown while the previews are built; hidden again below and by checkNetwork.
		linlaProgressBar.setVisibility(View.VISIBLE);

		// coloumCount is reused below to trim each category preview to exactly one row.
		int width =0, coloumCount = 0;
		if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			coloumCount = AppConstants.COLOUM_COUNT_LANDSCAPE;
			width = (AppConstants.getScreenWidth(getActivity())) / AppConstants.COLOUM_COUNT_LANDSCAPE;
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
				width -= 8;
			}
			galleryGV.setColumnWidth(width);
		} else {
			coloumCount = AppConstants.COLOUM_COUNT_PORTRAIT;
			width = (AppConstants.getScreenWidth(getActivity())) / AppConstants.COLOUM_COUNT_PORTRAIT;
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
				width -= 8;
			}
			galleryGV.setColumnWidth(width);
		}
		// Reapplies the retained mode so a rebuilt view keeps grid or list layout.
		updateMainGalleryViewAsStatus(_isGridView);

		// Falls back to the stored gallery data when the application object has none, and hands
		// that data back to the application object.
		catList = ((PiWallpaperSDApp) getActivity().getApplicationContext()).getGalleryImages();
		// Checking if catList is empty
		if (catList == null || catList.isEmpty()) {
			catList = AppConstants.readGalleryData(getActivity());
			((PiWallpaperSDApp) getActivity().getApplicationContext()).setGalleryImages(catList);
		}
		// Each preview map copies only label, count and the first coloumCount images, so with
		// three columns a category of ten images shows three, while one of two shows both; catList
		// keeps the full entries.
		List<HashMap<String, Object>> tempCatList = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < catList.size(); i++) {
			Map<String, Object> catData = catList.get(i);
			HashMap<String, Object> hmap = new HashMap<String, Object>();
			hmap.put(KEY_LABEL, catData.get(KEY_LABEL));
			hmap.put(KEY_COUNT, catData.get(KEY_COUNT));

			// Every entry must hold a non-null image list here, or size() throws a
			// NullPointerException.
			List<PiImage> tempList = (List<PiImage>) catData.get(KEY_IMAGE_URLS);

			if (tempList.size() >= coloumCount) {
				hmap.put(KEY_IMAGE_URLS, tempList.subList(0, coloumCount));
			} else {
				hmap.put(KEY_IMAGE_URLS, tempList);
			}

			tempCatList.add(hmap);
		}

		adapter = new GalleryLazyAdapter(this, tempCatList);
		list.setAdapter(adapter);

		// Setting Button Click Listeners
		linlaProgressBar.setVisibility(View.GONE);
		// Tapping the header and tapping the collapse button both collapse by passing -1.
		headerCollapse.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				setGalleryGVAdapter(-1);
			}
		});

		btnCollapse.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				setGalleryGVAdapter(-1);
			}
		});

		/**
		 * GridView item click listener when Grid is expanded.
		 * */
		galleryGV.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// The adapter on galleryGV holds the expanded category's full image list, so the
				// position maps straight into it.
				List<PiImage> galleryUrls = ((GalleryGridViewAdapter) parent.getAdapter()).getImageURLs();
				startFullScreenViewActivity(position, galleryUrls);
			}
		});

		/**
		 * Enabling DragListener on screen.
		 * */
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			// The root listener shows and hides the bar for the whole drag; the bar itself is the
			// drop target.
			bottomBtnBar.setOnDragListener(new BottomBarDragListener());
			rootView.setOnDragListener(new MyDragListener());

			galleryGV.setOnItemLongClickListener(new OnItemLongClickListener() {

				@SuppressLint("NewApi")
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {

					GalleryGridViewAdapter adapter = (GalleryGridViewAdapter) parent.getAdapter();
					Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
					vibrator.vibrate(50);
					PiImage image = adapter.getImageURLs().get(position);
					String downloadURL = image.getDownloadURL();

					// The clip carries the download URL as plain text; BottomBarDragListener reads
					// item 0 on drop.
					ClipData.Item item = new ClipData.Item(downloadURL);

					ClipData data = new ClipData("IMAGE_URL_POS", new String[] { ClipDescription.MIMETYPE_TEXT_PLAIN }, item);

					DragShadowBuilder myShadow = new MyDragShadowBuilder(v);
					v.startDrag(data, myShadow, v, 0);
					return false;
				}
			});
		}

		noNetworkImage.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// A tap rechecks the network and may open the settings dialog if the network type
				// is not allowed.
				checkNetwork(true);
			}
		});

		// Initial check runs without the dialog and also restores any expanded category.
		checkNetwork(false);

		return rootView;
	}

	/**
	 * Saving the current state of the GallerGridView
	 * */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Saved under the same key that onActivityCreated reads back.
		int i = galleryGV.getLastVisiblePosition();
		outState.putInt("grid_position", i);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("grid_position"))
				_savedGridPosition = savedInstanceState.getInt("grid_position");
		}
	}

	@Override
	public void onResume() {
		galleryGV.post(new Runnable() {

			@Override
			public void run() {
				// Scrolls to three items before the last visible one, so a saved 20 targets 17;
				// posting defers it until after onResume returns.
				galleryGV.smoothScrollToPosition(_savedGridPosition - 3);
			}
		});
		super.onResume();
	}

	@Override
	public void onPause() {
		// Refreshed on every pause so onResume scrolls back to where the user was.
		_savedGridPosition = galleryGV.getLastVisiblePosition();

		super.onPause();
	}

	public void checkNetwork(boolean openSettingPopup) {
		// Does nothing unless the fragment is attached and its views exist.
		if (getActivity() != null && noNetworkImage != null) {
			boolean isConnected = false;

			ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

			if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
				isConnected = true;
			}

			// With no active network, both the preview list and the expanded grid are hidden
			// behind the no-network image.
			if (!isConnected) {
				noNetworkImage.setVisibility(View.VISIBLE);
				turnOnMobileDataTV.setVisibility(View.GONE);
				list.setVisibility(View.GONE);
				llGalleryGridView.setVisibility(View.GONE);
			} else {

				SharedPreferences mySharedPreferences = getActivity().getSharedPreferences(AppConstants.PREFERENCES_SETTINGS_KEY, Context.MODE_PRIVATE);
				// The preference holds the id of the chosen radio button; -1 (nothing saved) falls
				// to the default case and leaves visibility unchanged.
				int id = mySharedPreferences.getInt(AppConstants.APP_NETWORK_SETTINGS_KEY, -1);
				switch (id) {
				case R.id.radio_wifi_only:
					// activeNetwork is non-null here because isConnected was set only when it was.
					if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
						noNetworkImage.setVisibility(View.GONE);
						turnOnMobileDataTV.setVisibility(View.GONE);
						// Restores the expanded category, or shows the preview list when the
						// stored position is -1.
						setGalleryGVAdapter(currentExpendedGallerypos);
					} else {
						if (openSettingPopup) {
							((MainActivity) getActivity()).openSettingsDialog();
						}
						noNetworkImage.setVisibility(View.VISIBLE);
						turnOnMobileDataTV.setVisibility(View.VISIBLE);
						list.setVisibility(View.GONE);
						llGalleryGridView.setVisibility(View.GONE);
					}

					break;

				case R.id.radio_wifi_plus_mobile:
					noNetworkImage.setVisibility(View.GONE);
					turnOnMobileDataTV.setVisibility(View.GONE);
					setGalleryGVAdapter(currentExpendedGallerypos);
					break;
				default:
					break;
				}

			}
			// The progress indicator is hidden on every path once the fragment is attached.
			linlaProgressBar.setVisibility(View.GONE);
		}

	}

	private void startFullScreenViewActivity(int position, List<PiImage> galleryURLs) {
		// The viewer reads the image list from this static field and gets only the position
		// through the Intent, so the field must be set before the start.
		AppConstants.CURRENT_CAT_ADAPTER = galleryURLs;
		Intent i = new Intent(getActivity(), FullScreenViewActivity.class);
		i.putExtra("position", position);
		startActivity(i);
	}

	/**
	 * After creating the Gallery, when ever user click on any item from
	 * GalleGridView, it gives the details like image catagory position and
	 * image position from the selected catagory.
	 * 
	 * In grid view mode it expands the catagory galPos, otherwise it starts
	 * the full screen activity with the selected image.
	 * 
	 * @param galPos
	 * @param imgPos
	 */
	public void onImageItemClick(int galPos, int imgPos) {

		// In grid mode a tap expands the whole category; in list mode it opens the viewer at that
		// image.
		if (_isGridView) {
			setGalleryGVAdapter(galPos);
		} else {
			startFullScreenViewActivity(galPos, imgPos);
		}

	}

	public void startFullScreenViewActivity(int galPos, int imgPos) {
		// Uses the full catList entry, not the trimmed preview, so the viewer can page through
		// every image loaded for the category; the value must be an ArrayList.
		HashMap<String, Object> catView = catList.get(galPos);
		List<PiImage> galleryURLs = (ArrayList<PiImage>) catView.get(KEY_IMAGE_URLS);
		startFullScreenViewActivity(imgPos, galleryURLs);
	}

	/**
	 * 
	 * @param pos
	 *            Catagory position which to be expand..if pos is -1 then
	 *            collapse the gallery..
	 * 
	 * 
	 * 
	 */
	public void setGalleryGVAdapter(int pos) {

		// With a cached file, a list no longer than DEFAULT_GALLERY_DATA_SIZE is treated as
		// partial and reread from the file. For example, if that size were 6, a list of 6 is
		// reread and a list of 40 is reused. Without a file, the category is downloaded and
		// expands in onPostExecute.
		if (pos > -1) {
			HashMap<String, Object> catagory = catList.get(pos);
			String filename = (String) catagory.get(KEY_FILENAME);

			File file = new File(getActivity().getFilesDir(), filename);
			if (file.exists()) {
				ArrayList<PiImage> list = (ArrayList<PiImage>) catagory.get(KEY_IMAGE_URLS);

				if (list.size() <= AppConstants.DEFAULT_GALLERY_DATA_SIZE) {
					catagory = (HashMap<String, Object>) AppConstants.readGalleryCatagoryData(getActivity(), filename);
					catList.set(pos, catagory);
				}
				setGalleryGVAdapterFromCatList(pos);
			} else {
				new LoadCategoryData(catagory, pos).execute();
			}
		} else {
			setGalleryGVAdapterFromCatList(pos);
		}

	}

	public void setGalleryGVAdapterFromCatList(int pos) {
		GalleryGridViewAdapter ggva = null;
		// Recorded first so checkNetwork and onBackPressed see the new state, including -1 after a
		// collapse.
		currentExpendedGallerypos = pos;
		if (pos > -1) {
			HashMap<String, Object> catagory = catList.get(pos);
			ArrayList<PiImage> catData = (ArrayList<PiImage>) catagory.get(KEY_IMAGE_URLS);

			ggva = new GalleryGridViewAdapter(getActivity(), catData);
			llGalleryGridView.setVisibility(View.VISIBLE);
			TextView catTitleTV = (TextView) llGalleryGridView.findViewById(R.id.cat_title);
			catTitleTV.setText(((String) catagory.get(KEY_LABEL)));

			TextView catCount = (TextView) llGalleryGridView.findViewById(R.id.cat_wall_count);
			String count = "";
			// An empty or missing image list leaves the count label blank instead of showing
			// "(0)".
			if (catData != null && !catData.isEmpty()) {
				count = "(" + catData.size() + ")";
			}
			catCount.setText(count);

			// Only one of the preview list and the expanded grid is visible at a time.
			list.setVisibility(View.GONE);

			// GoogleAnalytics: track opened categories
			EasyTracker.getInstance(getActivity()).send(
					MapBuilder.createEvent("open_category", (String) catagory.get(KEY_LABEL), "Open Category", null). // Event
					// value
							build());

		} else {
			llGalleryGridView.setVisibility(View.GONE);
			list.setVisibility(View.VISIBLE);

		}
		// On collapse ggva stays null, which clears the expanded grid.
		galleryGV.setAdapter(ggva);
	}

	/**
	 * When Gallery View is expanded and user presses "BackPressed", this method
	 * closes the gallery..(That is Call "setGalleryGVAdapterFromCatList(-1);" method..)
	 * 
	 * @return true if it's handled
	 */
	public boolean onBackPressed() {
		boolean handled = false;
		// The isVisible check stops a hidden fragment from consuming the back press.
		if (currentExpendedGallerypos > -1 && isVisible()) {
			setGalleryGVAdapterFromCatList(-1);
			handled = true;
		}
		return handled;
	}

	/**
	 * Fetches a category's JSON, parses it into a new category map, caches the raw text under the
	 * category file name, then expands the category on the UI thread.
	 */
	class LoadCategoryData extends AsyncTask<Void, Void, Void> {

		Map<String, Object> catagory;
		int pos;
		ProgressDialog dialog;

		public LoadCategoryData(Map<String, Object> catagory, int pos) {
			this.catagory = catagory;
			this.pos = pos;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Indeterminate dialog created on the UI thread and dismissed in onPostExecute.
			dialog = ProgressDialog.show(getActivity(), "Loading", "Please wait...", true);

		}

		@Override
		protected Void doInBackground(Void... params) {
			Map<String, Object> catMap = new HashMap<String, Object>();

			String filename = (String) catagory.get(KEY_FILENAME);
			HttpClient httpclient = new DefaultHttpClient();
			String responseString = null;
			try {

				// Any failure, including a non-200 status turned into an IOException, leaves
				// responseString null, so nothing is parsed and the passed-in map is used
				// unchanged.
				HttpResponse response = httpclient.execute(new HttpGet(AppConstants.GALLERY_BASE_URL + filename));
				StatusLine statusLine = response.getStatusLine();
				if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					response.getEntity().writeTo(out);
					out.close();
					// Decodes with the platform default charset.
					responseString = out.toString();
				} else {
					// Closes the connection.
					response.getEntity().getContent().close();
					throw new IOException(statusLine.getReasonPhrase());
				}
			} catch (ClientProtocolException e) {
			} catch (IOException e) {
			}
			// Expected shape: an object with catLabel, fileName and a data array whose objects
			// each have download_url and thumb_url; count is not copied into the new map.
			if (responseString != null && !responseString.isEmpty()) {
				try {
					JSONObject catData = new JSONObject(responseString);

					try {

						catMap.put(KEY_LABEL, catData.get(KEY_LABEL));
						catMap.put(KEY_FILENAME, catData.get(KEY_FILENAME));

						JSONArray picLinks = catData.getJSONArray(KEY_IMAGE_URLS);
						ArrayList<PiImage> urls = new ArrayList<PiImage>();
						for (int i = 0; i < picLinks.length(); i++) {
							JSONObject links = picLinks.getJSONObject(i);
							// Storing each json item in variable
							String url = links.getString(KEY_DOWNLOAD_URL);
							String thumb = links.getString(KEY_THUMB_URL);
							urls.add(new PiImage(thumb, url));
						}
						catMap.put(KEY_IMAGE_URLS, urls);

					} catch (JSONException e) {
						e.printStackTrace();
						return null;
					}
					// The category is replaced, and saved below, only when its label, file name
					// and every image parsed; otherwise the map passed in is kept and the grid
					// still expands with it.
					catagory = catMap;

					// write the entire file.
					try {
						FileOutputStream outputStream;

						// The raw response is stored so that next time setGalleryGVAdapter finds
						// the file and reads from it instead of downloading; any error here is
						// caught and only logged.
						outputStream = getActivity().openFileOutput(filename, Context.MODE_PRIVATE);
						outputStream.write(responseString.getBytes());
						outputStream.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} catch (JSONException e) {
					/*
					 * Json data is failed to parse..
					 */
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			try {
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Stores either the parsed map or the original one at pos, so the grid still expands
			// after a failed download.
			catList.set(pos, (HashMap<String, Object>) catagory);
			setGalleryGVAdapterFromCatList(pos);

		}

	}

	/**
	 * Attached to the root view; returning true for every event keeps it receiving drag events
	 * until the drag ends.
	 */
	@SuppressLint("NewApi")
	class MyDragListener implements OnDragListener {

		@Override
		public boolean onDrag(View v, DragEvent event) {

			switch (event.getAction()) {
			case DragEvent.ACTION_DRAG_STARTED:
				bottomBtnBar.setVisibility(View.VISIBLE);
				break;
			case DragEvent.ACTION_DRAG_ENDED:
				// INVISIBLE hides the bar but keeps its layout space.
				bottomBtnBar.setVisibility(View.INVISIBLE);
				break;
			default:
				break;
			}

			return true;
		}
	}

	@SuppressLint("NewApi")
	class BottomBarDragListener implements OnDragListener {

		@Override
		public boolean onDrag(View v, DragEvent event) {

			LinearLayout container = (LinearLayout) v;
			// Converts 60 dp and 75 dp to pixels with rounding; at density 2.0 that gives 120 and
			// 150 px.
			float scale = getResources().getDisplayMetrics().density;
			int orgHeight = (int) (60 * scale + 0.5f);
			int maxHeight = (int) (75 * scale + 0.5f);
			switch (event.getAction()) {
			case DragEvent.ACTION_DROP:
				System.out.println("Dropped here");
				// Item 0 is the download URL placed in the clip by the grid's long-press handler.
				ClipData.Item item = event.getClipData().getItemAt(0);
				CharSequence downloadURL = item.getText();
				if (downloadURL != null) {

					Toast.makeText(getActivity(), "Downloading started...", Toast.LENGTH_LONG).show();

					// call Download task for this URL.
					new DownloadWallPaperTask(downloadURL.toString(), AppConstants.DOWNLOAD_TASK, getActivity()).execute();
				}
				System.out.println(item.getText());
				break;

			case DragEvent.ACTION_DRAG_ENTERED:
				Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
				vibrator.vibrate(20);
				container.setBackgroundResource(R.drawable.bottom_border_blue);
				// The copy is made from the general LayoutParams type, which carries only width
				// and height, so the bottom alignment rule has to be added again.
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(container.getLayoutParams());
				lp.height = maxHeight;
				lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				container.setLayoutParams(lp);
				break;
			case DragEvent.ACTION_DRAG_EXITED:
				vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
				vibrator.vibrate(20);
				container.setBackgroundResource(R.drawable.bottom_border);
				lp = new RelativeLayout.LayoutParams(container.getLayoutParams());
				lp.height = orgHeight;
				lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				container.setLayoutParams(lp);
				break;
			// Returns the bar to its normal height when any drag ends, dropped here or not.
			case DragEvent.ACTION_DRAG_ENDED:
				lp = new RelativeLayout.LayoutParams(container.getLayoutParams());
				lp.height = orgHeight;
				lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				container.setLayoutParams(lp);
				break;
			default:
				break;
			}

			// Returning true for every event makes the bar accept drops.
			return true;
		}
	}

}
