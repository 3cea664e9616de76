/*
 * Service that, when started and enabled, fetches the day's wallpaper description from the gallery
 * server and posts a notification that opens it full screen. onStartCommand checks the settings
 * first. LoadWallpaperOfTheDay then downloads and parses the JSON in the background and, on the
 * main thread, stops the service and notifies if an image was parsed. When the feature is disabled
 * or the network is not allowed, the service stops at once.
 */
package com.quavotec.wallpaperdownloader.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.IBinder;

import com.quavotec.wallpaperdownloader.FullScreenViewActivity;
import com.quavotec.wallpaperdownloader.R;
import com.quavotec.wallpaperdownloader.fragments.GalleryFragment;
import com.quavotec.wallpaperdownloader.model.PiImage;
import com.quavotec.wallpaperdownloader.utils.AppConstants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class WallpaperOfTheDay extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		getPiWallpaperOfDay();
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	public void getPiWallpaperOfDay()
	{
		SharedPreferences mySharedPreferences = getSharedPreferences(AppConstants.PREFERENCES_SETTINGS_KEY, Context.MODE_PRIVATE);
		int networkSettings = mySharedPreferences.getInt(AppConstants.APP_NETWORK_SETTINGS_KEY, -1);
		boolean wallOfDayEnabled = mySharedPreferences.getBoolean(AppConstants.APP_WALL_OF_DAY_ENABLED_SETTINGS_KEY, false);
		
		// Runs only when wallpaper of the day is enabled and the network setting allows the current
		// connection.
		if(wallOfDayEnabled && canAccessInternet(networkSettings))
			new LoadWallpaperOfTheDay().execute();
		else
			stopSelf();
	}
	
	
	
	/**
	 * Carries the parsed image from the background step to onPostExecute through its fields.
	 */
	class LoadWallpaperOfTheDay extends AsyncTask<Void, Void, Void> {
		PiImage image = null;
		Bitmap bitmap = null;
	
		@Override
		protected Void doInBackground(Void... params) {
			
			HttpClient httpclient = new DefaultHttpClient();
			String responseString = null;
			try {
				// The endpoint is a fixed path appended to the gallery base URL. A non-200 status
				// closes the body and is handled like a network failure.
				HttpResponse response = httpclient.execute(new HttpGet(AppConstants.GALLERY_BASE_URL + "/wallpaperOfDay.php"));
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
			
			// A network failure or an empty body ends the task with image still null, so no
			// notification is shown.
			if (responseString == null || responseString.isEmpty()) {
				return null;
			}
			
			try {
				JSONObject piImageJson = new JSONObject(responseString);
				// Both the thumbnail and the download URL keys must be present; a missing key
				// throws and leaves image null.
				image = new PiImage(piImageJson.getString(GalleryFragment.KEY_THUMB_URL), piImageJson.getString(GalleryFragment.KEY_DOWNLOAD_URL));
			} catch (JSONException e) {
			}
			if(image == null)
				return null;
			
			bitmap = null;
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// stopSelf is called whether or not an image came back, so each start ends the service
			// once the task finishes.
			stopSelf();
			if(image==null)return ;
			// Notify for this image
			notifyForWallpaperOfTheDay(image, bitmap);
			
		}
	
	}
	
	private void notifyForWallpaperOfTheDay(PiImage image, Bitmap bitmap) {
		Intent resultIntent = new Intent(this, FullScreenViewActivity.class);
		resultIntent.setAction(AppConstants.ACTION_HTTP_URL);
		resultIntent.putExtra("URL", image.getDownloadURL());
		resultIntent.setType(WallpaperOfTheDay.class.getName());
		// Request code 0 with FLAG_UPDATE_CURRENT means a newer notification updates the extras of
		// an existing pending intent instead of adding a second one.
		PendingIntent pi = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		Notification n = new Notification.Builder(this)
		.setContentTitle("Pi Wallpaper of the Day")
		.setContentText("Tap to open")
		.setSmallIcon(R.drawable.ic_launcher)
		.setContentIntent(pi)
		.setAutoCancel(true)
		.build();
		// Sound and vibration defaults are added after building, on top of whatever the builder
		// set.
		n.defaults |= Notification.DEFAULT_SOUND;
	    n.defaults |= Notification.DEFAULT_VIBRATE;
		
		NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// The fixed id 1 makes each new notification replace the previous one if it is still
		// shown.
		nm.notify(1, n);
		
	}
	
	/**
	 * Same rule as in the wallpaper service. Wi-Fi-only needs Wi-Fi and Wi-Fi-plus-mobile accepts
	 * any connection. Any other setting value, including the default -1, gives false.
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
	
	
	


}
