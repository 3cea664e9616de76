/*
 * Shows wallpaper image search results in a grid, fetching one page at a time from four search
 * sources with an AsyncTask. performSearch resets the shared offset and each source's static ended
 * flag, then starts a task. That task queries the first source not yet ended and publishes each
 * new image to the UI thread, which appends it to the shown list. Scrolling to the last item
 * starts another task while any source remains. checkNetwork decides whether searching is allowed
 * and which views are visible. On newer platforms, long-pressing an image and dropping it on the
 * bottom bar starts a download of its URL.
 */
package com.quavotec.wallpaperdownloader.fragments;

import android.annotation.SuppressLint;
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
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.quavotec.wallpaperdownloader.FullScreenViewActivity;
import com.quavotec.wallpaperdownloader.MainActivity;
import com.quavotec.wallpaperdownloader.MyDragShadowBuilder;
import com.quavotec.wallpaperdownloader.R;
import com.quavotec.wallpaperdownloader.listadapters.SearchGridViewAdapter;
import com.quavotec.wallpaperdownloader.model.PiImage;
import com.quavotec.wallpaperdownloader.searchapis.Faroo;
import com.quavotec.wallpaperdownloader.searchapis.GoogleImage;
import com.quavotec.wallpaperdownloader.searchapis.PiImageSearch;
import com.quavotec.wallpaperdownloader.searchapis.Picasa;
import com.quavotec.wallpaperdownloader.tasks.DownloadWallPaperTask;
import com.quavotec.wallpaperdownloader.utils.AppConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SearchFragment extends SherlockFragment {
	View turnOnMobileDataTV;
	View noNetworkImage;
	GridView searchGV;
	View searchWallTV;
	LinearLayout bottomBtnBar;
	/**
	 * Backs the grid adapter and is handed to the full-screen activity by reference. It is cleared
	 * in performSearch and clearSearch, and grows only in onProgressUpdate.
	 */
	ArrayList<PiImage> searchURLs = new ArrayList<PiImage>();
	String searchTerm;
	/**
	 * Page offset for the next request, reset to 1 by a new search or when a source ends. Each
	 * task reads it in its constructor and writes it back at the end of doInBackground.
	 */
	int nextStart = 1;
	/**
	 * Starts true so a scroll event before any task has finished starts no request. onPostExecute
	 * sets it back to false.
	 */
	Boolean loadingMore=true;
	/**
	 * Read only by the scroll listener: while it is true, reaching the end of the grid loads
	 * nothing more.
	 */
	Boolean stopLoadingData=false;
	/**
	 * Set by checkNetwork and checked before every task start, so no search request is made while
	 * it is false.
	 */
	Boolean isOnline=true;
	// The task started last; a new search cancels it so its results stay out of the new list.
	private SearchWallPaperTask searchTask;
	
	View linlaProgressBarBottom;
	View linlaProgressBarTop;
	//to show search result
	private SearchGridViewAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_search, container,
				false);
		searchGV = (GridView) rootView.findViewById(R.id.search_gv);
		searchWallTV = rootView.findViewById(R.id.search_wall_text);
		bottomBtnBar = (LinearLayout) rootView
				.findViewById(R.id.bottomBtnBar);

		//reference to progressbar
		linlaProgressBarBottom=rootView.findViewById(R.id.linlaProgressBarBottom);
		linlaProgressBarTop=rootView.findViewById(R.id.linlaProgressBarTop);
		//view to show no network symbol 
		noNetworkImage=rootView.findViewById(R.id.no_network);
		//view to show turn on the mobile data as per settings
		turnOnMobileDataTV=rootView.findViewById(R.id.mobile_data_turn_on);
		
		// Column width is the screen width divided by the column count for the current
		// orientation; for example, a 720 px screen with 3 columns gives 240 px, or 232 px before
		// Honeycomb.
		if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			int calculatedColumnWidth = (AppConstants.getScreenWidth(getActivity()) / AppConstants.COLOUM_COUNT_LANDSCAPE);
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				//on lower versions shrink the column a little
				calculatedColumnWidth=calculatedColumnWidth-8;
			}
			searchGV.setColumnWidth(calculatedColumnWidth);
		} else {
			int calculatedColumnWidth = (AppConstants.getScreenWidth(getActivity()) / AppConstants.COLOUM_COUNT_PORTRAIT);
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				//on lower versions shrink the column a little
				calculatedColumnWidth=calculatedColumnWidth-8;
			}
			searchGV.setColumnWidth(calculatedColumnWidth);
		}

		searchGV.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				startFullScreenViewActivity(position);
			}
		});
		
		//adding onScroll function
		searchGV.setOnScrollListener(new OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				//--------check if we have reached end
				int lastInScreen = firstVisibleItem + visibleItemCount; 
				if ((lastInScreen == totalItemCount) && loadingMore==false && stopLoadingData==false){
					// More can be loaded while any one of the four sources has not reported its
					// end.
					if( GoogleImage.isEnded()==false ||  Faroo.isEnded()==false || 
					Picasa.isEnded()==false || PiImageSearch.isEnded()==false){
						if(isOnline){
							// The new task continues the current term from the offset left in
							// nextStart.
							new SearchWallPaperTask(searchTerm).execute();
						}
					}
				}
			}
		});
		
		searchWallTV.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				MainActivity mainActivity = (MainActivity) getActivity();
				mainActivity.setSearchViewIconified(false);
			}
		});

		// Drag and drop and the bottom drop bar are wired only from Honeycomb on, where the drag
		// APIs exist.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			//bottom toolbar listener
			bottomBtnBar.setOnDragListener(new BottomBarDragListener());

			//drag listener to show drag-drop on start-drag start
			rootView.setOnDragListener(new MyDragListener());

			searchGV.setOnItemLongClickListener(new OnItemLongClickListener() {
				@SuppressLint("NewApi")
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View v,
						int _position, long id) {
					Vibrator vibrator = (Vibrator) getActivity()
							.getSystemService(Context.VIBRATOR_SERVICE);
					vibrator.vibrate(50);
					
					//drag
					PiImage image = searchURLs.get(_position);
					String downloadURL = image.getDownloadURL();
					ClipData.Item item = new ClipData.Item(downloadURL);
					String[] clipDescription = { ClipDescription.MIMETYPE_TEXT_PLAIN };
					ClipData dragData = new ClipData("IMAGE_URL_POS",
							clipDescription, item);
					DragShadowBuilder myShadow = new MyDragShadowBuilder(v);
					v.startDrag(dragData, myShadow,
							v, 0);
					return false;
				}
			});
		}
		
		noNetworkImage.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				checkNetwork(true);
			}
		});
		
		// add to grid view
		adapter=new SearchGridViewAdapter(getActivity(), searchURLs);
		searchGV.setAdapter(adapter);
		
		// Passing false sets up visibility and isOnline without opening the settings dialog.
		checkNetwork(false);
		
		return rootView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		getSherlockActivity().getSupportMenuInflater().inflate(
				R.menu.search_frag, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_share_app:
			((MainActivity) getActivity()).shareApp();
			break;
		case R.id.action_clear_search:
			// Clears this fragment's term and results and then the activity's search state; the
			// case falls through into default's break.
			clearSearch();
			((MainActivity)getActivity()).clearSearch();
		default:
			break;
		}
		// Every menu item is reported as handled, including ones not matched above.
		return true;
	}
	
	/**
	 * With the term set to null, checkNetwork shows the search prompt instead of the grid whenever
	 * the network is usable.
	 */
	private void clearSearch(){
		this.searchTerm=null;
		searchURLs.clear();
		checkNetwork(false);
	}
	
	/**
	 * Sets isOnline and shows exactly one of the no-network image, the prompt or the grid,
	 * depending on connectivity and the saved network setting. It does nothing when the fragment
	 * is not attached. Only a tap on the no-network image passes true to open the settings dialog.
	 */
	public void checkNetwork(boolean openSettingPopup){
		
		if(getActivity()!=null){
			boolean isConnected = false;
			ConnectivityManager cm =
			        (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			
			if ((activeNetwork != null) && activeNetwork.isConnectedOrConnecting()) {
			isConnected = true;
			}
			
			//------set search text
			TextView searchTV=(TextView)searchWallTV.findViewById(R.id.search_wall_text_tv);
			// The prompt text is reset each time because onPostExecute may have replaced it with
			// the no-results message.
			searchTV.setText(getResources().getText(R.string.search_wallpapers));
			
			if(isConnected==false){
				isOnline=false;
				noNetworkImage.setVisibility(View.VISIBLE);
				turnOnMobileDataTV.setVisibility(View.GONE);
				searchGV.setVisibility(View.GONE);
				searchWallTV.setVisibility(View.GONE);
			}else{
				SharedPreferences mySharedPreferences=getActivity().getSharedPreferences(AppConstants.PREFERENCES_SETTINGS_KEY, 
						Context.MODE_PRIVATE);
				// The setting stores a radio button id. The default of -1 matches neither case, so
				// then isOnline and view visibility stay as they were.
				int networkSettings=mySharedPreferences.getInt(AppConstants.APP_NETWORK_SETTINGS_KEY, -1);
				switch (networkSettings) {
				// Wi-Fi only: searching is allowed only when the active network is Wi-Fi.
				// Otherwise the mobile data hint is shown together with the no-network image.
				case R.id.radio_wifi_only:
					//means it should use only wifi
					if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI){
						//show internet
						isOnline=true;
						noNetworkImage.setVisibility(View.GONE);
						turnOnMobileDataTV.setVisibility(View.GONE);
						// With no term yet, the prompt is shown in place of an empty grid.
						if(searchTerm==null || searchTerm.isEmpty()  ){
							searchGV.setVisibility(View.GONE);
							searchWallTV.setVisibility(View.VISIBLE);
						}else{
							searchGV.setVisibility(View.VISIBLE);
							searchWallTV.setVisibility(View.GONE);
						}
					}else{
						//show no network image
						isOnline=false;
						if(openSettingPopup){
							((MainActivity)getActivity()).openSettingsDialog();
						}
						turnOnMobileDataTV.setVisibility(View.VISIBLE);
						noNetworkImage.setVisibility(View.VISIBLE);
						searchGV.setVisibility(View.GONE);
						searchWallTV.setVisibility(View.GONE);
					}
					break;
				case R.id.radio_wifi_plus_mobile:
					//allow search - since user is on any network
					isOnline=true;
					noNetworkImage.setVisibility(View.GONE);
					turnOnMobileDataTV.setVisibility(View.GONE);
					if(searchTerm==null || searchTerm.isEmpty()  ){
						searchGV.setVisibility(View.GONE);
						searchWallTV.setVisibility(View.VISIBLE);
					}else{
						searchGV.setVisibility(View.VISIBLE);
						searchWallTV.setVisibility(View.GONE);
					}
					break;
				default:
					break;
				}
			}
			// Both progress bars are hidden on every call, even while a task is still running.
			linlaProgressBarBottom.setVisibility(View.GONE);
			linlaProgressBarTop.setVisibility(View.GONE);
		}
		
	}

	@SuppressLint("NewApi")
	class MyDragListener implements OnDragListener {
		@Override
		public boolean onDrag(View v, DragEvent event) {
			switch (event.getAction()) {
			case DragEvent.ACTION_DRAG_STARTED:
				bottomBtnBar.setVisibility(View.VISIBLE);
				break;
			case DragEvent.ACTION_DRAG_ENDED:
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
			// Handles each of the expected events
			// The parameter is the bottom bar, which is a LinearLayout in the XML
			LinearLayout container = (LinearLayout) v;
			float scale = getResources().getDisplayMetrics().density;
			// Converts dp to pixels with rounding; at density 2.0, 60 dp gives (int) 120.5 = 120
			// px and 75 dp gives 150 px. The bar grows to the larger height while a drag is over
			// it.
			int orgHeight=(int) (60 * scale + 0.5f);
			int maxHeight=(int) (75 * scale + 0.5f);
			switch (event.getAction()) {
			case DragEvent.ACTION_DRAG_ENTERED:
				Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
				vibrator.vibrate(50);
				container.setBackgroundResource(R.drawable.bottom_border_blue);
				
				// The copy constructor keeps only width and height, so the bottom-alignment rule
				// must be added again or the resized bar would lose its bottom anchoring.
				RelativeLayout.LayoutParams  lp = new RelativeLayout.LayoutParams(container.getLayoutParams());
				lp.height =maxHeight;
				lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				
				container.setLayoutParams(lp);
				
				break; 
			case DragEvent.ACTION_DROP:
				// gets the item containing the dragged data
				System.out.println("Dropped here");
				// The first clip item is the download URL put there by the long-press handler.
				ClipData.Item item = event.getClipData().getItemAt(0);
				CharSequence downloadURL=item.getText();
				if(downloadURL!=null){
					Toast.makeText(getActivity(), "Downloading started...", Toast.LENGTH_LONG).show();
					new DownloadWallPaperTask(downloadURL.toString(), AppConstants.DOWNLOAD_TASK, getActivity()).execute();
				}
				System.out.println(item.getText());
				break;
			case DragEvent.ACTION_DRAG_ENDED:
				// When the drag ends the height goes back to 60 dp; the background is restored
				// only on the exit event.
				RelativeLayout.LayoutParams  lp1 = new RelativeLayout.LayoutParams(container.getLayoutParams());
				lp1.height =orgHeight;
				lp1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				container.setLayoutParams(lp1);
				break;
			case DragEvent.ACTION_DRAG_EXITED:
				// On leaving the bar the blue border and height are undone, then the case falls
				// into default.
				vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
				vibrator.vibrate(50);
				container.setBackgroundResource(R.drawable.bottom_border);
				RelativeLayout.LayoutParams  lp2 = new RelativeLayout.LayoutParams(container.getLayoutParams());
				lp2.height =orgHeight;
				lp2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				container.setLayoutParams(lp2);
			default:
				break;
			}
			return true;
		}
	}
	
	private void startFullScreenViewActivity(int _position){
		// The full-screen activity reads this static reference, so the position given in the
		// intent indexes into these same results.
		AppConstants.CURRENT_CAT_ADAPTER=searchURLs;
		Intent i = new Intent(getActivity(), FullScreenViewActivity.class);
		i.putExtra("position", _position);
		getActivity().startActivity(i);
	}
	
	/**
	 * Order matters: the term, list, offset and all four ended flags are reset before a task
	 * starts, because the task's constructor picks its source from those flags and nextStart. The
	 * previous task is cancelled without interrupting it, so its background work may finish but
	 * adds nothing to the list.
	 */
	public void performSearch(String searchTerm){
		searchWallTV.setVisibility(View.GONE);
		searchGV.setVisibility(View.VISIBLE);
		this.searchTerm=searchTerm;
		searchURLs.clear();//clear older result
		nextStart = 1;
		GoogleImage.setIsEnded(false);
		Faroo.setIsEnded(false);
		Picasa.setIsEnded(false);
		PiImageSearch.setIsEnded(false);
		if(searchTask!=null){
			searchTask.cancel(false);
		}
		
		// While offline the term is kept but no request is made, leaving the grid empty.
		if(isOnline){
			new SearchWallPaperTask(searchTerm).execute();
		}
	}
	
	public void removeItem(){
		
	}
	
	/**
	 * Each run fetches one batch from a single source. Sources are used in the fixed order Google,
	 * PiImageSearch, Picasa, Faroo, and the next one is used only once the previous one reports
	 * its end.
	 */
	private class SearchWallPaperTask extends AsyncTask<String, PiImage, String> {
		String searchTerm;
		// This task's copy of the results, which the background work reads and extends. The
		// shown list changes only in onProgressUpdate, on the UI thread.
		List<PiImage> found = new ArrayList<PiImage>(searchURLs);
		
		/**
		 * Google is called up to maxRetryTimes times until at least this many results have arrived
		 * or it ends; at 8 results per call, for example, five calls give 40 and the loop stops on
		 * the call limit.
		 */
		int maxResultInOneSet=64;
		int maxRetryTimes=5;
		
		
		GoogleImage googleImageSearch;
		PiImageSearch piImageSearch;
		Picasa picasaImageSearch;
		Faroo farooImageSearch;
		
		//constructor
		public SearchWallPaperTask(String searchTerm){
			this.searchTerm=searchTerm;
			searchTask=this;
			//when coming first time OR Initializing
			if(GoogleImage.isEnded()==false ){
				googleImageSearch=new GoogleImage(nextStart);
			}else if(PiImageSearch.isEnded()==false ){
				piImageSearch=new PiImageSearch(getActivity());
			}else if(Picasa.isEnded()==false ){
				picasaImageSearch=new Picasa(nextStart);
			}else if(Faroo.isEnded()==false ){
				farooImageSearch=new Faroo(nextStart);
			}
		}
		
		@Override
		protected String doInBackground(String... params) {
			// A null term, as left by clearSearch, makes the task fetch nothing.
			if (searchTerm != null) {
				List<PiImage> currentResult=null;
				
				int currentResultSize=0;
				
				if (GoogleImage.isEnded()==false  && googleImageSearch!=null) {
					for(int i=0;i<maxRetryTimes &&   currentResultSize < maxResultInOneSet &&  GoogleImage.isEnded()==false;i++){
						currentResult = googleImageSearch.getSearchResult(
								searchTerm);
						
						// The count includes duplicates, since it is taken before filtering.
						currentResultSize+=currentResult.size();
						
						for(PiImage image: currentResult){
							// Duplicates are filtered with List.contains, which relies on
							// PiImage.equals.
							if(found.contains(image)==false){
								found.add(image);
								publishProgress(image);
							}
						}
					}
					
					// Resetting to 1 after a source ends makes the next source start from its
					// first page.
					if(GoogleImage.isEnded()){
						nextStart=1;
					}else{
						nextStart=googleImageSearch.getStart();
					}
					
				}else if(PiImageSearch.isEnded()==false && piImageSearch!=null){
					currentResult = piImageSearch.getSearchResult(
							searchTerm);
					// These results are not de-duplicated.
					publishProgress(currentResult.toArray(new PiImage[currentResult.size()]));
					
					// This searcher takes no offset; nextStart is only reset to 1 when the source
					// ends.
					if(PiImageSearch.isEnded()){
						nextStart=1;
					}
					
				}else if(Picasa.isEnded()==false && picasaImageSearch!=null){
					currentResult = picasaImageSearch.getSearchResult(
							searchTerm);
					currentResultSize+=currentResult.size();
					
					for(PiImage image: currentResult){
						if(found.contains(image)==false){
							found.add(image);
							publishProgress(image);
						}
					}
						
					if(Picasa.isEnded()){
						nextStart=1;
					}else{
						nextStart=picasaImageSearch.getStart();
					}
					
					return "";
				}else if(Faroo.isEnded()==false && farooImageSearch!=null){
					currentResult = farooImageSearch.getSearchResult(
							searchTerm);
					currentResultSize+=currentResult.size();
					
					for(PiImage image: currentResult){
						if(found.contains(image)==false){
							found.add(image);
							publishProgress(image);	
						}
					}
						
					if(Faroo.isEnded()){
						nextStart=1;
					}else{
						nextStart=farooImageSearch.getStart();
					}
					return "";
				}
				
				
			}
			return "";
			
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Set before the background work starts, so a scroll meanwhile starts no second task.
			loadingMore=true;
			linlaProgressBarTop.setVisibility(View.VISIBLE);
			linlaProgressBarBottom.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected void onPostExecute(String result) {
			linlaProgressBarTop.setVisibility(View.GONE);
			linlaProgressBarBottom.setVisibility(View.GONE);
			
			// The grid and any open full-screen view are refreshed once more after the batch.
			if(adapter!=null){
				adapter.notifyDataSetChanged();
			}
			FullScreenViewActivity.notifyDataSetChanged();
			
			// Clearing the flag lets the next scroll to the end start another page.
			loadingMore=false;
			//if no result found
			if(GoogleImage.isEnded() && PiImageSearch.isEnded() && Picasa.isEnded() &&
					Faroo.isEnded() && searchURLs.isEmpty()){
				clearSearch();
				//-----show result-----
				TextView searchTV=(TextView)searchWallTV.findViewById(R.id.search_wall_text_tv);
				searchTV.setText(R.string.no_search_found);
			}
			
		}
		@Override
		protected void onProgressUpdate(PiImage... values) {
			// Runs on the UI thread, so the shown list is changed only here and never from the
			// background thread.
			if(!isCancelled()){
				searchURLs.addAll(Arrays.asList(values));
			}
			if(adapter!=null){
				adapter.notifyDataSetChanged();
			}
			FullScreenViewActivity.notifyDataSetChanged();
			super.onProgressUpdate(values);
		}
	}
}
