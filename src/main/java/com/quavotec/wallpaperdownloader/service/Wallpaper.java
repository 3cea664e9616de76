/*
 * Background service that, when started, picks a wallpaper according to the auto-change settings
 * and applies it. A random category is taken from the comma-separated list in the settings. For
 * the downloaded category, a random stored file is set directly from its local path. For a gallery
 * category, a random image's download URL is handed to DownloadWallPaperTask with the
 * set-as-wallpaper task code. If that category's list file is not stored yet, LoadCategoryData
 * fetches the JSON, saves it, updates the application's cached gallery list and then picks an
 * image.
 */
package com.quavotec.wallpaperdownloader.service;

import android.app.ProgressDialog;
import android.app.Service;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;

import com.quavotec.wallpaperdownloader.PiWallpaperSDApp;
import com.quavotec.wallpaperdownloader.R;
import com.quavotec.wallpaperdownloader.fragments.GalleryFragment;
import com.quavotec.wallpaperdownloader.model.PiImage;
import com.quavotec.wallpaperdownloader.tasks.DownloadWallPaperTask;
import com.quavotec.wallpaperdownloader.utils.AppConstants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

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

public class Wallpaper extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	 	// Only the downloaded-files branch returns an image here; gallery categories start their
	 	// own task and return null.
	 	PiImage randomWall = getRandomPiWallpaper();
	 	if(randomWall!=null)
	 		setWallpaper(randomWall.getUrl());
	 	
	 	
	 	return super.onStartCommand(intent, flags, startId);
	 }
	
	private PiImage getRandomPiWallpaper()
	{
		PiImage retObj = null;
		SharedPreferences mySharedPreferences = getSharedPreferences(AppConstants.PREFERENCES_SETTINGS_KEY, Context.MODE_PRIVATE);
		String selectedCategoriesStr = mySharedPreferences.getString(AppConstants.APP_AUTO_CHANGE_CATS_SETTINGS_KEY, AppConstants.APP_AUTO_CHANGE_CATS_DOWNLOADED);
		int networkSettings = mySharedPreferences.getInt(AppConstants.APP_NETWORK_SETTINGS_KEY, -1);
		int autoChangeTime = mySharedPreferences.getInt(AppConstants.APP_AUTO_CHANGE_INTERVAL_SETTINGS_KEY, 0);
		boolean autoChangeEnabled = mySharedPreferences.getBoolean(AppConstants.APP_AUTO_CHANGE_ENABLED_SETTINGS_KEY, false);
		
		// An interval below 1 or a disabled switch means the wallpaper is left unchanged.
		if(autoChangeTime < 1 || !autoChangeEnabled)
			return null;
		
		// Offline, only the downloaded category can still work, so the list collapses to just that
		// entry if it was selected, and otherwise nothing happens.
		if(!canAccessInternet(networkSettings))
		{
			if(selectedCategoriesStr.contains(AppConstants.APP_AUTO_CHANGE_CATS_DOWNLOADED))
				selectedCategoriesStr = AppConstants.APP_AUTO_CHANGE_CATS_DOWNLOADED;
			else
				return null;
		}
		
		// Select a category
		String[] categories = selectedCategoriesStr.split(",");
		// now random select a category
		int randNo = getRandomNumber(categories.length);
		// A list of two names gives randNo 0 or 1. An empty setting splits into one empty entry,
		// which the next check rejects.
		String category = categories[randNo];
		if(category.isEmpty())
			return null;
		if(category.equals(AppConstants.APP_AUTO_CHANGE_CATS_DOWNLOADED)) // This is for downloaded, so read files, select a file
		{
			
			List<PiImage> piImages = AppConstants.readDownloadedFiles();
			if(piImages.size() > 0)
			{
				int rand = getRandomNumber(piImages.size());
				retObj = piImages.get(rand);
			}
		}else{
			// The application's in-memory gallery list is used first; when it is missing or empty,
			// it is rebuilt from stored data and cached back on the application.
			List<HashMap<String, Object>> catList = ((PiWallpaperSDApp) this.getApplicationContext()).getGalleryImages();
			if(catList==null || catList.isEmpty())
			{
				catList = AppConstants.readGalleryData(this.getApplicationContext());
				((PiWallpaperSDApp) this.getApplicationContext()).setGalleryImages(catList);
			}
			for(int i=0; i < catList.size(); i ++ )
			{
				Map<String, Object> catData = catList.get(i);
				String catName = (String)catData.get(GalleryFragment.KEY_LABEL);
				if(catName.equals(category))
				{ // Yes found the category, now downlaod list from sd card, if not then from website
					// now check if category list already exists
					String filename = (String) catData.get(GalleryFragment.KEY_FILENAME);
					File file = new File(this.getFilesDir(), filename);
					// The presence of the category file marks that this entry already holds its
					// image list. Without it, the list is fetched asynchronously and the wallpaper
					// is set once that task finishes.
					if (! file.exists()){ // file does not exists, then read from web
						// dowbload in a thread, so that next time it will exists
						new  LoadCategoryData(catData, i).execute();
						break;
					}else{ // file exists, read list randomly
						List<PiImage> piImageList = (List<PiImage>) catData.get(GalleryFragment.KEY_IMAGE_URLS);
						int randNo1 = getRandomNumber(piImageList.size());
						PiImage image = piImageList.get(randNo1);
						// Setting the wallpaper is left to DownloadWallPaperTask, so retObj stays
						// null on this path.
						new DownloadWallPaperTask(image.getDownloadURL(), AppConstants.SETASWALL_TASK, this.getApplicationContext()).execute();
						break;
					}

				}
			}
		}
		

		return retObj;
	}
	
	public void setWallpaper(String imageURL)
	{
		WallpaperManager myWallpaperManager = 
				WallpaperManager.getInstance(this.getApplicationContext());
		try 
		{
			// Only the path part of the URI is used, as a local file; when no such file exists,
			// nothing is set.
			Uri u = Uri.parse(imageURL);
			File f = new File(u.getPath());
			if (f.exists()) {
				InputStream is = new FileInputStream(f);
				myWallpaperManager.setStream(is);
				is.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * True only with an active connection that the network setting allows. Wi-Fi-only needs a
	 * Wi-Fi connection and Wi-Fi-plus-mobile accepts any connection. Any other value, including
	 * the default -1, gives false.
	 */
	private boolean canAccessInternet(int networkSettings) {
		boolean isConnected = false;
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		isConnected = (activeNetwork != null && activeNetwork
				.isConnectedOrConnecting());
		if (isConnected) {
			switch (networkSettings) {
			case R.id.radio_wifi_only:
				if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
					return true;
				else {
					return false;
				}

			case R.id.radio_wifi_plus_mobile:
				return true;

			}
		}

		return false;
	}
	
	/**
	 * Returns 0 when count is 1 or less, otherwise a value from 0 to count - 1.
	 */
	public int getRandomNumber(int count)
	{
		Random random = new Random();
		int rand = 0;
		// nextInt rejects counts of 0 or less, which is why those counts fall back to 0.
		if (count > 1)
			rand = random.nextInt(count);

		return rand;
	}
	
	/**
	 * Fetches one gallery category's JSON in the background and picks a wallpaper from it on the
	 * main thread. pos is the category's index in the application's gallery list, where the parsed
	 * entry is written back.
	 */
	class LoadCategoryData extends AsyncTask<Void, Void, Void>
	
	{
		Map<String, Object> catagory;
		int pos;
		ProgressDialog dialog;

		public LoadCategoryData(Map<String, Object> catagory, int pos) {
			super();
			this.catagory = catagory;
			this.pos = pos;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			Map<String, Object> catMap = new HashMap<String, Object>();
		
			String filename = (String) catagory.get(GalleryFragment.KEY_FILENAME);
			
			// read from website
			HttpClient httpclient = new DefaultHttpClient();

			String responseString = null;
			try {
				// The request URL is the gallery base URL followed directly by the category's file
				// name.
				HttpResponse response = httpclient.execute(new HttpGet(AppConstants.GALLERY_BASE_URL + filename));
				StatusLine statusLine = response.getStatusLine();
				if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					response.getEntity().writeTo(out);
					out.close();
					responseString = out.toString();
				} else {
					// Closes the connection.
					response.getEntity().getContent().close();
					throw new IOException(statusLine.getReasonPhrase());
				}
			} catch (ClientProtocolException e) {
			} catch (IOException e) {
			}

			// A network error or a non-200 status leaves responseString null, so the task ends
			// with the passed-in map unchanged.
			if (responseString == null || responseString.isEmpty()) {
				return null;
			}
				
			
			try {
				JSONObject catData = new JSONObject(responseString);
				
				try {
					
					
					catMap.put(GalleryFragment.KEY_LABEL, catData.get(GalleryFragment.KEY_LABEL));
					catMap.put(GalleryFragment.KEY_FILENAME, catData.get(GalleryFragment.KEY_FILENAME));

					
					// Each array entry must have both a download and a thumbnail URL, or the whole
					// parse is abandoned.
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
					return null;
				}

				// Replaced, and saved below, only when the label, file name and every image parsed;
				// otherwise the map passed in is kept and its listed images are picked from.
				catagory = catMap;
				
				//  Save it string to a local file
				try {
					// The raw response is saved under the category's file name in private app
					// storage, so the existence check in getRandomPiWallpaper succeeds on later
					// runs; a failed write is only logged.
					FileOutputStream outputStream = openFileOutput(filename, Context.MODE_PRIVATE);
					outputStream.write(responseString.getBytes());
					outputStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			} catch (JSONException e) {
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			// Runs on the main thread after doInBackground, whatever it returned; on a failed
			// fetch or parse, the list comes from the original map.
			List<PiImage> piImageList = (List<PiImage>) catagory.get(GalleryFragment.KEY_IMAGE_URLS);
			int randNo = getRandomNumber(piImageList.size());
			PiImage image = piImageList.get(randNo);
			new DownloadWallPaperTask(image.getDownloadURL(), AppConstants.SETASWALL_TASK, getApplicationContext()).execute();
			
			List<HashMap<String, Object>> catList = ((PiWallpaperSDApp) getApplicationContext()).getGalleryImages();
			// Writes the entry back at its original index, so later runs find the parsed list in
			// the application cache.
			catList.set(pos, (HashMap) catagory);
		}

	
	}
	

	

}
