/*
 * Shows the images already saved on the device in a grid and lets the user open one full screen,
 * delete all of them from the menu, or, on Honeycomb and later, long-press one and drag it onto a
 * bottom bar to delete it. The image list comes from the application object. It is reread from
 * storage when that list is null or empty and then handed back to the application object, so the
 * grid adapter and the delete paths all work on one shared list reference. Deletions go through
 * deleteImage, then notifyDownloadsDataSetChanged refreshes the grid and the empty-state text.
 */
package com.quavotec.wallpaperdownloader.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.DragShadowBuilder;
import android.view.View.OnDragListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.quavotec.wallpaperdownloader.FullScreenViewActivity;
import com.quavotec.wallpaperdownloader.MainActivity;
import com.quavotec.wallpaperdownloader.MyDragShadowBuilder;
import com.quavotec.wallpaperdownloader.PiWallpaperSDApp;
import com.quavotec.wallpaperdownloader.R;
import com.quavotec.wallpaperdownloader.listadapters.DownloadsGridViewAdapter;
import com.quavotec.wallpaperdownloader.model.PiImage;
import com.quavotec.wallpaperdownloader.utils.AppConstants;

import java.io.File;
import java.util.List;

public class DownloadsFragment extends SherlockFragment {
	
	/**
	 * Created in onCreateView over downloadedImages and null before then.
	 */
	private DownloadsGridViewAdapter adapter;
	
	/**
	 * The same list reference the application object returns or was given, also passed to the
	 * adapter and to the full-screen activity.
	 */
	List<PiImage> downloadedImages;
	
	/**
	 * Visible only when the list is non-null and empty; null until onCreateView runs.
	 */
	View noDownloadsText;

	public DownloadsFragment() {
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps this instance and its fields across activity recreation such as rotation, but
		// onCreateView still runs again and rebuilds every view.
		setRetainInstance(true);
		// Without this, onCreateOptionsMenu and onOptionsItemSelected are never called.
		setHasOptionsMenu(true);
	}
	
	/**
	 * Hidden and shown by MyDragListener during a drag and resized by BottomBarDragListener, which
	 * is its own drag listener.
	 */
	LinearLayout bottomBtnBar;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_downloads, container, false);
        
        bottomBtnBar = (LinearLayout) rootView.findViewById(R.id.bottomBtnBar);
        
        noDownloadsText = rootView.findViewById(R.id.no_downloads_text);
        
        // Loading below runs synchronously on this thread, so the bar is hidden again before the
        // view is returned.
        View linlaProgressBar = rootView.findViewById(R.id.linlaProgressBar);
        linlaProgressBar.setVisibility(View.VISIBLE);
        
        // if there are no downloaded file, read files again and then decide
        downloadedImages = ((PiWallpaperSDApp) getActivity().getApplicationContext()).getDownloadedImages();
        // An empty cache is treated like a missing one and read again from storage.
        if (downloadedImages == null || downloadedImages.isEmpty()) {
        	downloadedImages = AppConstants.readDownloadedFiles();
        	((PiWallpaperSDApp) getActivity().getApplicationContext()).setDownloadedImages(downloadedImages);
        }
        
        // A null list counts as not empty here, so the empty text stays hidden.
        if (downloadedImages != null && downloadedImages.isEmpty() )
        	noDownloadsText.setVisibility(View.VISIBLE);
        else
        	noDownloadsText.setVisibility(View.GONE);
        
        GridView downloadGV = (GridView) rootView.findViewById(R.id.downloads_gv);
        
        // Column width is screen width over the column count; for example, 720 px over 3 columns
        // gives 240 px, or 232 px before Honeycomb.
        if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// landscape
			 int columnWidth = AppConstants.getScreenWidth(getActivity()) / AppConstants.COLOUM_COUNT_LANDSCAPE;
			 if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) // pre-Honeycomb: narrow each column by 8
			 	columnWidth = columnWidth - 8;
			 
			 downloadGV.setColumnWidth(columnWidth);
		} else {
			// portrait
			 int columnWidth = AppConstants.getScreenWidth(getActivity()) / AppConstants.COLOUM_COUNT_PORTRAIT;
			 if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) // pre-Honeycomb: narrow each column by 8
			 	columnWidth = columnWidth - 8;
			 
			 downloadGV.setColumnWidth(columnWidth);
		}
        
        // The adapter shares the list, so notifyDataSetChanged shows changes made to that same
        // list.
        adapter = new DownloadsGridViewAdapter(getActivity(), downloadedImages);
		
        downloadGV.setAdapter(adapter);
        downloadGV.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position is an index into downloadedImages, which
				// startFullScreenViewActivity hands over.
				startFullScreenViewActivity(position);
			}
		});
        
        linlaProgressBar.setVisibility(View.GONE);
        
        // Drag and drop needs Honeycomb; older devices can only use delete-all.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
        	//bottom bar
        	bottomBtnBar.setOnDragListener(new BottomBarDragListener());
        	//whole layout
            rootView.setOnDragListener(new MyDragListener());
            downloadGV.setOnItemLongClickListener(new OnItemLongClickListener(){
                @SuppressLint("NewApi")
				@Override
    			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					Vibrator vibrator = (Vibrator)  getActivity().getSystemService(Context.VIBRATOR_SERVICE);
					vibrator.vibrate(50);
					// The payload is the grid position as text, e.g. "4". The drop handler parses
					// it back and looks it up in the application object's list, so grid order must
					// match that list.
					ClipData.Item item = new ClipData.Item(position+"");
    				String[] mClipDescription = {ClipDescription.MIMETYPE_TEXT_PLAIN}; 
    				ClipData dragData = new ClipData("IMAGE_URL_POS", mClipDescription, item);
    				DragShadowBuilder myShadow = new MyDragShadowBuilder(view);
    				// The long-pressed view is passed as local state; flags are 0.
    				view.startDrag(dragData, myShadow, view, 0);
    				return false;
    			}
    		});
        }
		
        return rootView;
    }
	
	private void startFullScreenViewActivity(int _position) {
		// Only the position travels in the intent, so the activity must read the list from this
		// static field; setting it first is required.
		AppConstants.CURRENT_CAT_ADAPTER = downloadedImages;
		Intent i = new Intent(getActivity(), FullScreenViewActivity.class);
		i.putExtra("position", _position);
		getActivity().startActivity(i);
	}
	
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflates with the Sherlock activity's menu inflater, not the one passed in.
        this.getSherlockActivity().getSupportMenuInflater().inflate(R.menu.download_frag, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle presses on the action bar items
        switch (item.getItemId()) {
        case R.id.action_delete_all:
        	deleteAllDownloads();
            break;
        case R.id.action_share_app:
        	((MainActivity)getActivity()).shareApp();
            break;
		default:
			break;
		}
		
		// Reports every item as handled, including ones this switch ignores.
		return true;
	}
	
	private void deleteAllDownloads() {
		
		// Assumes downloadedImages is non-null, as onCreateView leaves it.
		if (downloadedImages.isEmpty()){
			Toast.makeText(getActivity(), "Nothing to Delete.", Toast.LENGTH_SHORT).show();
		} else {
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int which) {
			        switch (which){
			        case DialogInterface.BUTTON_POSITIVE:
			            //Yes button clicked
			            for (int pos = (downloadedImages.size() - 1); pos >= 0; pos--) {
							PiImage image = downloadedImages.get(pos);
							// An entry whose file is already gone is dropped from the list too.
							if (!deleteImage(image) && !new File(Uri.parse(image.getUrl()).getPath()).exists())
								((PiWallpaperSDApp) getActivity().getApplicationContext()).removeDownloadedImage(image);
						}
			            
			            // Refreshes once after the whole loop rather than per image.
			            notifyDownloadsDataSetChanged();
			        	
			            break;

			        case DialogInterface.BUTTON_NEGATIVE:
			            //No button clicked
			            break;
			        }
			    }
			};

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage("Are you sure you want to delete all the images?").setPositiveButton("Yes", dialogClickListener)
			    .setNegativeButton("No", dialogClickListener).show();
		}
	}
	
	/**
	 * The image URL is parsed as a URI and its path used as a file. True means a regular file
	 * existed and was deleted. The application object's entry is removed only in that case, so an
	 * entry whose file is already gone or could not be deleted stays in the list.
	 */
	private boolean deleteImage(PiImage image) {
		boolean isDeleted = false;
		Uri uri = Uri.parse(image.getUrl());
		File file = new File(uri.getPath());
		
		if(file.isFile() && file.exists() && file.delete()) { 
			((PiWallpaperSDApp) getActivity().getApplicationContext()).removeDownloadedImage(image);
			isDeleted = true;
		}
		return isDeleted;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Picks up changes to the shared list made while the fragment was not resumed.
		adapter.notifyDataSetChanged();
		if (downloadedImages != null && downloadedImages.isEmpty() )
			noDownloadsText.setVisibility(View.VISIBLE);
		else
			noDownloadsText.setVisibility(View.GONE);
	}
	
	/**
	 * Public and null-guarded because callers may reach it before onCreateView has set the adapter
	 * and text view.
	 */
	public void notifyDownloadsDataSetChanged() {
		if (adapter != null)
			adapter.notifyDataSetChanged();
		
		if (noDownloadsText != null)
			if (downloadedImages != null && downloadedImages.isEmpty() )
				noDownloadsText.setVisibility(View.VISIBLE);
			else
				noDownloadsText.setVisibility(View.GONE);
	}
	
	/**
	 * Set on the root view: it shows the delete bar for as long as any drag lasts and hides it
	 * when the drag ends, whether or not a drop happened.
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
			final LinearLayout container = (LinearLayout)v;
			// Converts dp to px with rounding; at density 2.0, 60 dp gives (int)120.5 = 120 px and
			// 75 dp gives 150 px.
			final float scale = getResources().getDisplayMetrics().density;

			final int orgHeight = (int) (60 * scale + 0.5f);
			final int maxHeight = (int) (75 * scale + 0.5f);
			
			switch (event.getAction()) {
			case DragEvent.ACTION_DRAG_STARTED:
				break;
		
			case DragEvent.ACTION_DRAG_ENTERED:
				((Vibrator)getActivity().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(50);
				container.setBackgroundResource(R.drawable.bottom_border_red);
				
				// A new RelativeLayout params built from generic params carries no layout rules,
				// so ALIGN_PARENT_BOTTOM is added again to keep the bar at the bottom; this
				// requires a RelativeLayout parent.
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams( container.getLayoutParams() );
				lp.height = maxHeight;
				lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				container.setLayoutParams(lp);
				
				
				break;
		
			case DragEvent.ACTION_DRAG_EXITED:
				((Vibrator)getActivity().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(50);
				container.setBackgroundResource(R.drawable.bottom_border);
				lp = new RelativeLayout.LayoutParams( container.getLayoutParams() );
				lp.height = orgHeight;
				lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				container.setLayoutParams(lp);
				break;
			
			// Restores the height after a drop too, since a drop may end the drag without a prior
			// EXITED event.
			case DragEvent.ACTION_DRAG_ENDED:
				lp = new RelativeLayout.LayoutParams( container.getLayoutParams() );
				lp.height = orgHeight;
				lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				container.setLayoutParams(lp);
				break;
			
			case DragEvent.ACTION_DRAG_LOCATION: 
				break;

			case DragEvent.ACTION_DROP:
				System.out.println("Dropped here");
				// The first clip item holds the position text set on long-press.
				final ClipData.Item item = event.getClipData().getItemAt(0);
				
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				    @Override
				    public void onClick(DialogInterface dialog, int which) {
				        switch (which){
				        case DialogInterface.BUTTON_POSITIVE:
				        	CharSequence _position = item.getText();
				        	if (_position != null) {
				        		// Parsed only when the user confirms, then used as an index into
				        		// the application object's list.
				        		int pos = Integer.parseInt(_position.toString());
				            	PiImage image = ((PiWallpaperSDApp) getActivity().getApplicationContext()).getDownloadedImage(pos);
				            	// The toast and refresh happen only when deleteImage found the
				            	// file.
				            	if(deleteImage(image)) {
				            		Toast.makeText(getActivity(), "Deleted successfully", Toast.LENGTH_LONG).show();
				            		notifyDownloadsDataSetChanged();
				            	} else {
				            		Toast.makeText(getActivity(), "Unable to delete the file.", Toast.LENGTH_LONG).show();
				            	}
				        	}
			        	
			            //Yes button clicked
				        System.out.println(item.getText());
				        break;
	
				        case DialogInterface.BUTTON_NEGATIVE:
				            //No button clicked
				        break;
				        }
				    }
				};

				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage("Are you sure you want to delete this image?").setPositiveButton("Yes", dialogClickListener)
				    .setNegativeButton("No", dialogClickListener).show();
				
				break;
			default:
				break;
			}
			// Returning true for every event, including STARTED, keeps this view receiving the
			// rest of the drag, such as ENTERED and DROP.
			return true;
		}
	}
}
