/*
 * Backs the full-screen ViewPager. Each page inflates layout_fullscreen_image, loads the image's
 * full URL into a zoomable view with a spinner, and attaches one OnButtonClickListener per toolbar
 * action. Tapping the image toggles full-screen mode, which is shared across pages through
 * isFullScreen. The button bars of the two newest pages are tracked so hideButtonBars and
 * showButtonBars switch them together. Local images hide download and allow delete, remote images
 * hide delete, and share or set-as either use the local URI directly or go through
 * DownloadWallPaperTask. AboutWallPaperTask reads image metadata off the UI thread and shows it in
 * a dialog table.
 */
package com.quavotec.wallpaperdownloader.listadapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.Tag;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.quavotec.wallpaperdownloader.FullScreenViewActivity;
import com.quavotec.wallpaperdownloader.PiWallpaperSDApp;
import com.quavotec.wallpaperdownloader.R;
import com.quavotec.wallpaperdownloader.model.PiImage;
import com.quavotec.wallpaperdownloader.tasks.DownloadWallPaperTask;
import com.quavotec.wallpaperdownloader.utils.AppConstants;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class FullScreenImageAdapter extends PagerAdapter {

	/**
	 * Cast to FullScreenViewActivity for slideshow, full-screen and item removal calls, so the
	 * hosting activity must be of that type.
	 */
	private Activity _activity;
	private List<PiImage> _imagePaths;
	private LayoutInflater inflater;
	/**
	 * Bars of the two most recently instantiated pages, newest at index 0, so a full-screen toggle
	 * on one page also reaches the previously built page.
	 */
	private List<View> currentBottomBar = new ArrayList<View>(2);
	private List<View> currentTopBar = new ArrayList<View>(2);
	/**
	 * Shared by all pages, so pages instantiated after full-screen is entered start with their
	 * bars hidden.
	 */
	private boolean isFullScreen = false;

	// constructor
	public FullScreenImageAdapter(Activity activity,
			List<PiImage> imagePaths) {
		this._activity = activity;
		this._imagePaths = imagePaths;
	}

	@Override
	public int getCount() {
		// When constructed with null, the list is taken from AppConstants.CURRENT_CAT_ADAPTER on
		// the first count and kept from then on.
		if(_imagePaths == null){
			_imagePaths = AppConstants.CURRENT_CAT_ADAPTER;
		}
		return this._imagePaths.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Page keys are the inflated roots returned by instantiateItem, so that layout's root must
		// be a RelativeLayout or this cast throws ClassCastException.
		return view == ((RelativeLayout) object);
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		inflater = (LayoutInflater) _activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View viewLayout = inflater.inflate(R.layout.layout_fullscreen_image, container,false);
		ImageViewTouch imgDisplay = (ImageViewTouch) viewLayout
				.findViewById(R.id.imgDisplay);
		View btnClose = viewLayout.findViewById(R.id.btnClose);
		final View bottomBtnBar = viewLayout.findViewById(R.id.bottomBtnBar);
		final View topBtnBar = viewLayout.findViewById(R.id.topBtnBar);
		View shareButton = viewLayout.findViewById(R.id.btn_share);
		View aboutImageButton = viewLayout.findViewById(R.id.btn_about);
		View setAsButton = viewLayout.findViewById(R.id.btn_setas);
		View downloadButton = viewLayout.findViewById(R.id.btn_download);
		View deleteButton = viewLayout.findViewById(R.id.btn_delete); 
		
		
		// Shifts the newest bar into index 0 and the previous one into index 1. Trace: page A
		// gives [A]; page B gives [A,A], then [B,A]; page C gives [C,B].
		if (currentBottomBar.size() == 0) {
			currentBottomBar.add(bottomBtnBar);
		} else {
			if (currentBottomBar.size() == 1) {
				currentBottomBar.add(currentBottomBar.get(0));
			}
			if (currentBottomBar.size() == 2) {
				currentBottomBar.set(1, currentBottomBar.get(0));
			}
			currentBottomBar.set(0, bottomBtnBar);
		}
		if (currentTopBar.size() == 0) {
			currentTopBar.add(topBtnBar);
		} else {
			if (currentTopBar.size() == 1) {
				currentTopBar.add(currentTopBar.get(0));
			}
			if (currentTopBar.size() == 2) {
				currentTopBar.set(1, currentTopBar.get(0));
			}
			currentTopBar.set(0, topBtnBar);
		}
		
		final ProgressBar spinner = (ProgressBar)viewLayout.findViewById(R.id.progress);

		PiImage image = this._imagePaths.get(position);
		String imageURL = image.getUrl();
		// A path with no scheme is prefixed with PATH_FILE_PATTERN, which also makes isLocalUri
		// treat it as local.
		if(Uri.parse(imageURL).isRelative()){
			imageURL = AppConstants.PATH_FILE_PATTERN+imageURL;
		}
		
		DisplayImageOptions dispOpt;
		// Local images hide the download button and remote ones hide the delete button, and each
		// kind uses its own display options.
		if(isLocalUri(imageURL)){
			downloadButton.setVisibility(View.GONE);
			dispOpt = AppConstants.optionsWithoutLoadDCMC;
		} else {
			deleteButton.setVisibility(View.GONE);
			dispOpt = AppConstants.optionsWithoutLoad;
		}
		imgDisplay.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
		// The spinner shows from the start of loading until either success or failure hides it.
		ImageLoader.getInstance().displayImage(imageURL, imgDisplay, dispOpt, new SimpleImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				spinner.setVisibility(View.VISIBLE);
			}
			@Override
			public void onLoadingFailed(String imageUri, View view,
					FailReason failReason) {
				spinner.setVisibility(View.GONE);
			}
			@Override
			public void onLoadingComplete(String imageUri, View view,
					Bitmap loadedImage) {
				spinner.setVisibility(View.GONE);
			}
		});

		imgDisplay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// While a slideshow runs, a tap only stops it and shows this page's bars, and
				// isFullScreen is left unchanged.
				if (((FullScreenViewActivity) _activity).isSliding()) {
					((FullScreenViewActivity) _activity).stopSlideshow();
					topBtnBar.setVisibility(View.VISIBLE);
					bottomBtnBar.setVisibility(View.VISIBLE);
				} else {
					// Otherwise the tap flips the shared mode, changes the tracked bars and this
					// page's own bars, then tells the activity the new state.
					if (!isFullScreen) {
						hideButtonBars();
						topBtnBar.setVisibility(View.INVISIBLE);
						bottomBtnBar.setVisibility(View.INVISIBLE);
						isFullScreen = true;
						((FullScreenViewActivity) _activity)
								.toggleFullScreen(isFullScreen);
					} else {
						showButtonBars();
						topBtnBar.setVisibility(View.VISIBLE);
						bottomBtnBar.setVisibility(View.VISIBLE);
						isFullScreen = false;
						((FullScreenViewActivity) _activity)
								.toggleFullScreen(isFullScreen);
					}
				}
			}
		});
		// A freshly built page matches the current mode, so its bars start hidden during a
		// slideshow or in full-screen.
		if (((FullScreenViewActivity) _activity).isSliding()
				|| isFullScreen) {
			topBtnBar.setVisibility(View.INVISIBLE);
			bottomBtnBar.setVisibility(View.INVISIBLE);
		}

		// close button click event
		btnClose.setOnClickListener(new OnButtonClickListener(position, AppConstants.CLOSE_TASK));
		
		// share button click event
		shareButton.setOnClickListener(new OnButtonClickListener(position, AppConstants.SHARE_TASK));
		
		//about button click event
		aboutImageButton.setOnClickListener(new OnButtonClickListener(position, AppConstants.ABOUT_TASK));
		
		//Set as button click event
		setAsButton.setOnClickListener(new OnButtonClickListener(position, AppConstants.SETAS_TASK));
		
		//download button click event
		downloadButton.setOnClickListener(new OnButtonClickListener(position, AppConstants.DOWNLOAD_TASK));
		
		//delete button click event
		deleteButton.setOnClickListener(new OnButtonClickListener(position, AppConstants.DELETE_TASK)); 

		((ViewPager) container).addView(viewLayout);

		// The same view added to the pager is returned as the page key that isViewFromObject and
		// destroyItem compare against.
		return viewLayout;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		((ViewPager) container).removeView((RelativeLayout) object);

	}

	/**
	 * Applies to both tracked entries of each list, and the size and null checks let it run before
	 * two pages exist.
	 */
	public void hideButtonBars() {
		if (currentBottomBar.size() > 0 && currentBottomBar.get(0) != null)
			currentBottomBar.get(0).setVisibility(View.INVISIBLE);
		if (currentBottomBar.size() > 1 && currentBottomBar.get(1) != null)
			currentBottomBar.get(1).setVisibility(View.INVISIBLE);
		if (currentTopBar.size() > 0 && currentTopBar.get(0) != null)
			currentTopBar.get(0).setVisibility(View.INVISIBLE);
		if (currentTopBar.size() > 1 && currentTopBar.get(1) != null)
			currentTopBar.get(1).setVisibility(View.INVISIBLE);
	}

	/**
	 * Mirror of hideButtonBars, making the same up-to-four tracked bars visible.
	 */
	public void showButtonBars() {
		if (currentBottomBar.size() > 0 && currentBottomBar.get(0) != null)
			currentBottomBar.get(0).setVisibility(View.VISIBLE);
		if (currentBottomBar.size() > 1 && currentBottomBar.get(1) != null)
			currentBottomBar.get(1).setVisibility(View.VISIBLE);
		if (currentTopBar.size() > 0 && currentTopBar.get(0) != null)
			currentTopBar.get(0).setVisibility(View.VISIBLE);
		if (currentTopBar.size() > 1 && currentTopBar.get(1) != null)
			currentTopBar.get(1).setVisibility(View.VISIBLE);
	}

	private boolean isLocalUri(String uri) {
		// A URI counts as local if it starts with the file or content pattern, or if it starts
		// with neither the HTTP nor the HTTPS pattern. For example, "/sdcard/a.jpg" is local and
		// only an HTTP(S) prefix makes a URI remote.
		return (uri.indexOf(AppConstants.PATH_FILE_PATTERN) == 0 || uri.indexOf(AppConstants.PATH_CONTENT_PATTERN) == 0) || 
				!(uri.indexOf(AppConstants.PATH_HTTP_PATTERN) == 0 || uri.indexOf(AppConstants.PATH_HTTPS_PATTERN) == 0); 
	}
	
	/**
	 * Opens a plain URL connection and returns its body stream. Any failure is swallowed and null
	 * is returned, and the caller owns closing the stream.
	 */
	public InputStream retrieveInputStream(String url) {  
        HttpURLConnection connection;  
        InputStream stream = null;  
        try {  
           connection = (HttpURLConnection) new URL(url)  
            .openConnection();  
          stream = connection.getInputStream();  
         }   
        catch (FileNotFoundException e) {    
        }  
        catch (Throwable e) {  
        }  
        return stream;  
    } 
	
	/**
	 * Runs the metadata read on a background thread and builds the dialog in onPostExecute on the
	 * UI thread. It is started by the about button with the image URL as its single argument.
	 */
	private class AboutWallPaperTask extends AsyncTask<String, Void, Metadata>{

		@Override
		protected Metadata doInBackground(String... imageURLs) {
			String url = imageURLs[0];
			Metadata metadata = null;
			try{
				// Local URIs are read from the file at the URI's path, and a missing file leaves
				// metadata null.
				if(isLocalUri(url)){
					Uri u = Uri.parse(url);
					File f = new File(u.getPath());
					if(f.exists()){
						InputStream is = new FileInputStream(f);
						metadata = ImageMetadataReader.readMetadata(new BufferedInputStream(is),true);
						is.close();
					}
				}else{
					// Remote images are streamed over HTTP through retrieveInputStream before the
					// metadata is parsed.
					InputStream is = retrieveInputStream(url);
					metadata = ImageMetadataReader.readMetadata(new BufferedInputStream(is),true);
					is.close();
				}
			}catch(ImageProcessingException ipe){
				Log.i("Error", ipe.toString());
			}catch(IOException ioe){
				
			}catch(Exception e){
				Log.i("Error", e.toString());
			}
			return metadata;
		}
		
		@Override
		protected void onPostExecute(Metadata metadata){
			// Adds one table row per tag across every metadata directory, then shows the dialog.
			// An exception while filling the table is logged and the dialog is not shown.
			Dialog dialog = new Dialog(_activity);
			
			dialog.setContentView(R.layout.image_about_dialog);
			dialog.setTitle("Image Details");
			
			TableLayout table = (TableLayout) dialog.findViewById(R.id.table); // get the reference of TableLayout
			
			try{
				// Iterate over all Directories
				for(Directory directory : metadata.getDirectories()){
					// Iterate over all tags
					for(Tag tag :directory.getTags()){
						TableRow tableRow = new TableRow(_activity);
						
						TextView tvKey = new TextView(_activity);
						tvKey.setTypeface(null, Typeface.BOLD);
						tvKey.setText(tag.getTagName());
						tableRow.addView(tvKey);
						
						TextView tvDesc = new TextView(_activity);
						// A weight of 1.0 lets the description cell take the row's remaining width
						// after the bold tag name.
						TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,TableRow.LayoutParams.WRAP_CONTENT,1.0f);
						tvDesc.setLayoutParams(params);
						tvDesc.setText(tag.getDescription());
						tableRow.addView(tvDesc);
						table.addView(tableRow);   // add the row to the table
						
						System.out.println(tag);
					}
					
				}
				
				dialog.show();
			}catch(Exception e){
				Log.i("Error", e.toString());
			}
		}
		
	}
	
	/**
	 * Binds one page position to one action string, matched case-insensitively against the
	 * AppConstants task names in onClick.
	 */
	class OnButtonClickListener implements View.OnClickListener {
		int _position;
		String action;

		// constructor
		public OnButtonClickListener(int position, String action) {
			this._position = position;
			this.action = action;
		}

		@Override
		public void onClick(View v) {
			// The raw URL is read again on each click from the current list at the stored
			// position, without the relative-path prefix used in instantiateItem.
			PiImage image = _imagePaths.get(_position);
			String imageURL = image.getUrl();
			if(action.equalsIgnoreCase(AppConstants.DOWNLOAD_TASK)){
				Toast.makeText(_activity, "Downloading started...", Toast.LENGTH_LONG).show();
				// The URL and action go to DownloadWallPaperTask, after a toast that is shown at
				// once.
				new DownloadWallPaperTask(imageURL, AppConstants.DOWNLOAD_TASK,_activity).execute();
			}else if(action.equalsIgnoreCase(AppConstants.SHARE_TASK)){
				try {
					// A local image is shared directly as an image/png stream through a chooser,
					// and a remote one is passed to DownloadWallPaperTask with the share action.
					if(isLocalUri(imageURL)){
						Uri u = Uri.parse(imageURL); 							
						Intent intent = new Intent(Intent.ACTION_SEND);
						intent.setType("image/png");
						intent.putExtra(Intent.EXTRA_STREAM, u);
						_activity.startActivity(Intent.createChooser(intent, "Share via"));
					}else{
						new DownloadWallPaperTask(imageURL, AppConstants.SHARE_TASK,_activity).execute();						
					}
				} catch (Exception e) {
					Log.i("Error", e.getMessage());
				}
			}else if(action.equalsIgnoreCase(AppConstants.SETAS_TASK)){
				// A local image goes to an ACTION_ATTACH_DATA chooser with image/png as both the
				// intent type and the mimeType extra, and a remote one goes to
				// DownloadWallPaperTask.
				if(isLocalUri(imageURL)){
					Uri u = Uri.parse(imageURL); 							
					Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
					intent.setDataAndType(u, "image/png");
					intent.putExtra("mimeType", "image/png");
					_activity.startActivity(Intent.createChooser(intent, "Set as"));
				}else{
					new DownloadWallPaperTask(imageURL, AppConstants.SETAS_TASK,_activity).execute();
				}
			}else if(action.equalsIgnoreCase(AppConstants.DELETE_TASK)){
				
				// Final copy, so the dialog's anonymous listener can read the URL after this
				// method returns.
				final String deleteImageURL = imageURL;  
				
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				    @Override
				    public void onClick(DialogInterface dialog, int which) {
				        switch (which){
				        	case DialogInterface.BUTTON_POSITIVE:
						            //Yes button clicked
				        			Uri u = Uri.parse(deleteImageURL); 
				        			// The file is located from the URI's path component, so both a
				        			// file-scheme URI and a bare path resolve to the same file.
				        			File f = new File(u.getPath());
				        			// The pager item and the app's downloaded-image entry are
				        			// removed only when an existing regular file was deleted.
				        			// Otherwise only a toast is shown.
				        			if(f.isFile() && f.exists() && f.delete()){
				        			    ((FullScreenViewActivity)_activity).removeItem(_position);
				        			    ((PiWallpaperSDApp)_activity.getApplicationContext()).removeDownloadedImage(new PiImage(deleteImageURL));
				        			    Toast.makeText(_activity, "Deleted successfully", Toast.LENGTH_LONG).show();
				        			}else{
				        				Toast.makeText(_activity, "Unable to delete the file.", Toast.LENGTH_LONG).show();
				        			}
						            break;
		
				        	case DialogInterface.BUTTON_NEGATIVE:
						            break;
				        }
				    }
				};

				// Deletion runs only from the Yes button, and No closes the dialog with nothing
				// changed.
				AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
				builder.setMessage("Are you sure you want to delete this image?").setPositiveButton("Yes", dialogClickListener).setNegativeButton("No", dialogClickListener).show();
				
			}else if(action.equalsIgnoreCase(AppConstants.ABOUT_TASK)){
				(new AboutWallPaperTask()).execute(imageURL);
			}else if(action.equalsIgnoreCase(AppConstants.CLOSE_TASK)){
				// Closing finishes the whole hosting activity, not just the current page.
				_activity.finish();
			}
		}
	}
}
