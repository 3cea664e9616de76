/*
 * Shows the app name coloured in from the left as loading progresses, then opens the main
 * activity. On first launch, or when a stored flag asks for an update, PrefetchData downloads the
 * gallery JSON, saves it to a private file and clears the flag. Otherwise, on about half of
 * launches, UpdatedManagerTask fetches an update number; if it is newer it stores it, sets the
 * flag and deletes the listed category files, so the next launch downloads the gallery again. The
 * remaining launches just wait one second. Each path ends in startMainActivity.
 */
package com.quavotec.wallpaperdownloader;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import com.quavotec.wallpaperdownloader.utils.AppConstants;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends Activity {

	// Set Splash Screen Time
	private static int SPLASH_TIME_OUT = 1000;

	private String appName; 
	private TextView appNameTV;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);

		appName = getResources().getString(R.string.app_name);

		appNameTV = (TextView) findViewById(R.id.appText);

		setAppNameProgress(1);


		SharedPreferences mySharedPreferences =
				getSharedPreferences(AppConstants.PREFERENCES_SETTINGS_KEY, Activity.MODE_PRIVATE);


		Boolean shouldUpdateKey = mySharedPreferences.getBoolean(AppConstants.APP_SHOULD_UPDATE_KEY, false);


		File file = new File(getFilesDir(), AppConstants.GALLERY_DATA_URL_FILENAME);
		if(!file.exists() || shouldUpdateKey == true){
			new PrefetchData().execute();
		}else {
			Random r = new Random();
			// chance is 1 to 100, so values 1 to 49 (49 in 100 launches) run the update check.
			int chance = r.nextInt(100) + 1;

			if(chance < 50){
				new UpdatedManagerTask().execute();
			}else{
				new Handler().postDelayed(new Runnable() {
					
					@Override
					public void run() {
						// This method will be executed once the timer is over
						// Start your app main activity					
						startMainActivity();
					}
				}, SPLASH_TIME_OUT);
			}
		}
	}

	/**
	 * Colours the first perc percent of the name's characters, rounded down; with a 10-letter name
	 * and perc 47, end is 4. Values above 100 leave the text unchanged.
	 */
	private void setAppNameProgress(int perc){
		if(perc <= 100){
			int end = appName.length() * perc/100;
			SpannableStringBuilder text = new SpannableStringBuilder(appName);			
			text.setSpan(new ForegroundColorSpan(Color.RED), 0, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);			
			appNameTV.setText(text);
		}
	}

	/**
	 * Async Task to make http call
	 */
	private class PrefetchData extends AsyncTask<Void, Integer, Void> {


		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			String responseString = "";

			try {
				int count;

				URL url = new URL(AppConstants.GALLERY_DATA_URL);
				URLConnection conection = url.openConnection();

				conection.connect();
				// getting file length
				int lenghtOfFile = conection.getContentLength();

				// A reported length below the threshold, including -1 when the length is unknown,
				// is replaced by a fixed divisor so the progress division still works.
				if(lenghtOfFile < 10000){
					lenghtOfFile = 30621;
				}

				// input stream to read file - with 8k buffer
				InputStream input = new BufferedInputStream(url.openStream());

				byte data[] = new byte[1024];
				// Bytes are decoded once at the end, so a character split between reads stays whole.
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();

				long total = 0;
				while ((count = input.read(data)) != -1) {
					total += count;
					// publishing the progress....
					// After this onProgressUpdate will be called
					publishProgress((int)((total*95)/lenghtOfFile));			        

					// appending data to the response
					bytes.write(data, 0, count);
				}
				responseString = bytes.toString();
				input.close();

			} catch (ClientProtocolException e) {
			} catch (IOException e) {
			}


			// A failed download leaves the response empty, so nothing is parsed or saved.
			if (responseString != null && !responseString.isEmpty()) {

				try {
					// Parsing first makes sure only text that is valid JSON array data is written
					// to the file.
					JSONArray jsonData = new JSONArray(responseString); 
					publishProgress(95);
					String filename = AppConstants.GALLERY_DATA_URL_FILENAME;
					try {
						FileOutputStream outputStream = openFileOutput(filename, Activity.MODE_PRIVATE);
						outputStream.write(responseString.getBytes());
						outputStream.close();

						SharedPreferences.Editor editor = getSharedPreferences(AppConstants.PREFERENCES_SETTINGS_KEY,  Activity.MODE_PRIVATE).edit();
						// The update flag is cleared only after the file has been written.
						editor.putBoolean(AppConstants.APP_SHOULD_UPDATE_KEY, false);
						editor.commit();

						List<HashMap<String, Object>> catList = AppConstants.jsonArrayToList(jsonData);
						((PiWallpaperSDApp) getApplicationContext()).setGalleryImages(catList);
					} catch (Exception e) {
						e.printStackTrace();
					}

				} catch (JSONException e) {
				}
			}
			return null;
		}

		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values[0]);
			setAppNameProgress(values[0]);

		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			setAppNameProgress(97);
			((PiWallpaperSDApp) getApplicationContext()).setGalleryImages(AppConstants.readGalleryData(SplashActivity.this));
			startMainActivity();
			
		}
	}

	/**
	 * Async Task to make http call
	 */
	private class UpdatedManagerTask extends AsyncTask<Void, Integer, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			setAppNameProgress(5);
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			String responseString = "";
			int count;

			try {
				URL url = new URL(AppConstants.APP_DATA_UPDATES_URL);
				URLConnection conection = url.openConnection();

				conection.connect();

				// getting file length
				int lenghtOfFile = conection.getContentLength();

				if(lenghtOfFile < 100){
					lenghtOfFile = 200;
				}

				// input stream to read file - with 8k buffer
				InputStream input = new BufferedInputStream(url.openStream());

				byte data[] = new byte[1024];
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();

				long total = 0;
				while ((count = input.read(data)) != -1) {
					total += count;
					// publishing the progress....
					// After this onProgressUpdate will be called
					publishProgress((int)((total*95)/lenghtOfFile));			        

					// appending data to the response
					bytes.write(data, 0, count);
				}
				responseString = bytes.toString();
				input.close();

			} catch (ClientProtocolException e) {
			} catch (IOException e) {
			}
			
			publishProgress(97);

			if (responseString != null && !responseString.isEmpty()) {

				try {
					JSONObject updateData = new JSONObject(responseString);
					// A missing or non-integer update number throws JSONException, and then
					// nothing is changed.
					int remoteUpdateNumber = updateData.getInt(AppConstants.APP_UPDATE_NUMBER_KEY);

					SharedPreferences mySharedPreferences =
							getSharedPreferences(AppConstants.PREFERENCES_SETTINGS_KEY,  Activity.MODE_PRIVATE);

					// -1 when no number has been stored yet, so any remote number of 0 or more
					// counts as newer on the first check.
					int localUpdateNumber =mySharedPreferences.getInt(AppConstants.APP_UPDATE_NUMBER_KEY, -1);

					if(remoteUpdateNumber > localUpdateNumber && remoteUpdateNumber != -1){

						SharedPreferences.Editor editor = mySharedPreferences.edit();
						editor.putInt(AppConstants.APP_UPDATE_NUMBER_KEY, remoteUpdateNumber);
						// This flag makes the next launch run PrefetchData.
						editor.putBoolean(AppConstants.APP_SHOULD_UPDATE_KEY, true);
						editor.commit();
						
						JSONArray catsToDelete = updateData.getJSONArray(AppConstants.APP_UPDATE_CAT_KEY);

						for (int i = 0; i < catsToDelete.length(); i++) {
							String filename = catsToDelete.getString(i);
							File f  = new File(getFilesDir(), filename);
							// Only regular files that resolve inside the app's files folder are
							// deleted; a name such as "../x" resolves outside it and is skipped.
							if(isInsideFilesDir(f) && f.isFile() && f.exists()){
								f.delete();
							}
						}
					}

				} catch (JSONException e) {
				}
			}
			return null;
		}

		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values[0]);
			setAppNameProgress(values[0]);

		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			startMainActivity();
			
		}
	}
	
	
	private boolean isInsideFilesDir(File f) {
		try {
			// The trailing separator stops a sibling folder whose name starts with the same text
			// from passing the prefix check.
			String base = getFilesDir().getCanonicalPath() + File.separator;
			return f.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	public void startMainActivity() {
		// Fills the whole name before leaving, whatever progress was reached.
		setAppNameProgress(100);
		
		Intent i = new Intent(SplashActivity.this, MainActivity.class);
		startActivity(i);

		// close this activity
		finish();
	}

}
