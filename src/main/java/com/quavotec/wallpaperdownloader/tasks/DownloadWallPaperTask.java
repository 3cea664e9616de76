/*
 * Downloads an image from a URL on a background thread, then acts on it on the UI thread according
 * to an action string. The actions are saving it to the app's download folder and registering it
 * with the application's downloaded-image list, writing a temporary PNG and offering it to a share
 * or "set as" chooser, or applying it as the wallpaper through WallpaperManager. doInBackground
 * only fetches and decodes; every disk write, toast and intent happens in onPostExecute, whose
 * branches all go through saveBitmapToDisk. The progress dialog is shown in onPreExecute only for
 * share and set-as, and only those two branches dismiss it.
 */
package com.quavotec.wallpaperdownloader.tasks;

import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.quavotec.wallpaperdownloader.MainActivity;
import com.quavotec.wallpaperdownloader.PiWallpaperSDApp;
import com.quavotec.wallpaperdownloader.model.PiImage;
import com.quavotec.wallpaperdownloader.utils.AppConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * AsyncTask to download a bitmap from the Internet and then save, share or set it as wallpaper.
 */
public class DownloadWallPaperTask extends AsyncTask<Void, Void, Bitmap> {
	String url;
	/**
	 * Compared case-insensitively against the task identifiers in AppConstants; a value matching
	 * none of them makes onPostExecute do nothing.
	 */
	String action;
	/**
	 * Non-null only for the share and set-as actions, the two branches that call dismiss on it.
	 */
	ProgressDialog dialog;
	private Context _context;

	public DownloadWallPaperTask(String imageUrl, String action, Context context) {
		this.action = action;
		this.url = imageUrl;
		this._context = context;
	}

	@Override
	protected Bitmap doInBackground(Void... params) {
		// Yields null when the URL is empty or the fetch or decode fails; onPostExecute then
		// receives null, saveBitmapToDisk returns null, and the error branch of the action runs.
		return download(this.url);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (action.equalsIgnoreCase(AppConstants.SHARE_TASK) || action.equalsIgnoreCase(AppConstants.SETAS_TASK)) {
			dialog = ProgressDialog.show(_context, "Loading", "Please wait...", true);
		}
	}

	@Override
	protected void onPostExecute(Bitmap bm) {
		if (action.equalsIgnoreCase(AppConstants.DOWNLOAD_TASK)) {
			// A null file name makes the name come from the URL, so downloading the same URL again
			// overwrites the same file, e.g. ".../sunset.jpg" is saved as
			// "WallpaperSD/sunset.png".
			File f = saveBitmapToDisk(bm, this.url, AppConstants.APP_DOWNLOAD_FOLDER, null);
			if (f != null && f.exists()) {
				Toast.makeText(_context, "Download successful.", Toast.LENGTH_LONG).show();
				String imagePath;
				if (f.isAbsolute()) {
					imagePath = "file:///" + f.getAbsolutePath();
				} else {
					imagePath = f.getAbsolutePath();
				}
				// The lookup below uses indexOf, so whether an earlier entry is found and removed
				// depends on how PiImage defines equality for this path string.
				PiImage image = new PiImage(imagePath);
				// remove if already exists
				if (((PiWallpaperSDApp) _context.getApplicationContext()).getDownloadedImages().indexOf(image) > -1) {
					((PiWallpaperSDApp) _context.getApplicationContext()).removeDownloadedImage(image);
				}
				// add new entry
				((PiWallpaperSDApp) _context.getApplicationContext()).addDownloadedImage(image);
				// Only a MainActivity context is told to refresh its downloads list; other
				// contexts get the toast alone.
				if (_context instanceof MainActivity) {
					((MainActivity) _context).notifyDownloadsDataSetChanged();
				}
			} else {
				Toast.makeText(_context, "Error occured while downloading.", Toast.LENGTH_LONG).show();
			}
		} else if (action.equalsIgnoreCase(AppConstants.SHARE_TASK)) {
			// Share and set-as both write to the one fixed temp name, so each run overwrites the
			// previous temp file; the "image/png" type matches the PNG that saveBitmapToDisk
			// writes.
			File f = saveBitmapToDisk(bm, this.url, AppConstants.APP_TEMP_DOWNLOAD_FOLDER, AppConstants.APP_TEMP_DOWNLOAD_FILE);
			if (f != null && f.exists()) {
				Uri imageUri = Uri.fromFile(f);

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("image/png");
				intent.putExtra(Intent.EXTRA_STREAM, imageUri);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				_context.startActivity(Intent.createChooser(intent, "Share via"));
			} else {
				Toast.makeText(_context, "Error occured. Please try again later.", Toast.LENGTH_LONG).show();
			}
			// Reached on success and on failure, so the dialog opened in onPreExecute is closed
			// either way.
			dialog.dismiss();
		} else if (action.equalsIgnoreCase(AppConstants.SETAS_TASK)) {
			File f = saveBitmapToDisk(bm, this.url, AppConstants.APP_TEMP_DOWNLOAD_FOLDER, AppConstants.APP_TEMP_DOWNLOAD_FILE);
			if (f != null && f.exists()) {
				Uri u = Uri.fromFile(f);
				Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				intent.setDataAndType(u, "image/png");
				// The MIME type is sent both as the intent's type and as a "mimeType" extra.
				intent.putExtra("mimeType", "image/png");
				_context.startActivity(Intent.createChooser(intent, "Set as"));
			} else {
				Toast.makeText(_context, "Error occured. Please try again later.", Toast.LENGTH_LONG).show();
			}
			dialog.dismiss();
		} else if (action.equalsIgnoreCase(AppConstants.SETASWALL_TASK)) {
			// Unlike the other actions, no dialog is shown and a failed save shows no error toast
			// here.
			File f = saveBitmapToDisk(bm, this.url, AppConstants.APP_TEMP_DOWNLOAD_FOLDER, AppConstants.APP_TEMP_DOWNLOAD_FILE);
			if (f != null && f.exists()) {
				WallpaperManager myWallpaperManager = WallpaperManager.getInstance(_context.getApplicationContext()); 
				try {
					InputStream is = new FileInputStream(f);
					// setStream reads the image from the temp file, and the stream is closed only
					// after the wallpaper has been set.
					myWallpaperManager.setStream(is);
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}  
			}
		}

	}

	private Bitmap download(String url) {
		Bitmap bitmap = null;
		InputStream is = null;
		// A null or empty URL skips the network entirely.
		if (url == null || url.length() == 0) {
			return null;
		}
		is = retrieveInputStream(url);
		if (is != null) {
			// decodeStream returns null when the bytes are not a decodable image, and that null
			// flows on to onPostExecute.
			bitmap = BitmapFactory.decodeStream(is, null, null);
			try {
				is.close();
			} catch (IOException e) {
			}
		}
		return bitmap;
	}

	private InputStream retrieveInputStream(String url) {
		InputStream stream = null;
		try {
			// Any failure, including an HTTP error status, leaves stream null, which download
			// treats as "no bitmap".
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			stream = conn.getInputStream();
		} catch (FileNotFoundException exception) {
			// thrown when the server has no such resource
		} catch (Throwable ex) {

		}

		return stream;
	}

	private File saveBitmapToDisk(Bitmap bm, String imageUrl, String dirName, String fileNameWithoutExtn) {
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			try {
				// Without a bitmap nothing is written, so a failed download keeps a saved file.
				if (bm == null) {
					return null;
				}
				// Relative to the external storage root; for APP_TEMP_DOWNLOAD_FOLDER,
				// "WallpaperSD/.temp", mkdirs creates both levels if needed.
				File tempDir = new File(Environment.getExternalStorageDirectory(), dirName);
				if (!tempDir.exists()) {
					tempDir.mkdirs();
				}

				if (fileNameWithoutExtn == null || fileNameWithoutExtn.isEmpty()) {
					String fileName = imageUrl.substring(imageUrl.lastIndexOf('/') + 1, imageUrl.length());
					// A name without a dot is used whole.
					fileNameWithoutExtn = fileName.lastIndexOf('.') < 0 ? fileName : fileName.substring(0, fileName.lastIndexOf('.'));
				}

				File file = new File(tempDir, fileNameWithoutExtn + ".png");

				OutputStream fOut = new FileOutputStream(file);
				try {
					// Always written as PNG whatever the source format; for PNG the quality value
					// 100 is ignored because the format is lossless.
					bm.compress(Bitmap.CompressFormat.PNG, 100, fOut);
					fOut.flush();
				} finally {
					// Closing in finally releases the file even when compress or flush throws.
					fOut.close();
				}

				return file;
			} catch (Exception e) {
				// Any failure is only logged, and the method falls through to return null.
				Log.i("Exp in temp download", e.toString());
			}
		} else {
			// The caller's own error toast follows as well, because null is returned for download,
			// share and set-as.
			Toast.makeText(_context, "Error occured. Storage Media not mounted.", Toast.LENGTH_LONG).show();
		}
		return null;
	}
}
