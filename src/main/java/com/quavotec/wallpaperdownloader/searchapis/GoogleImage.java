/*
 * Fetches pages of image results from the Google AJAX image search endpoint, reads the JSON body,
 * and keeps each result's url and tbUrl as a PiImage. The next page's start offset is not computed
 * here but read from the response's cursor pages list, indexed by currentPageIndex, which the
 * constructor derives from the starting offset. Any exception, including running past the last
 * entry in that list, sets the static end flag shared by all instances. A response status other
 * than 200 returns an empty list and leaves the flag as it was.
 */
package com.quavotec.wallpaperdownloader.searchapis;

import com.quavotec.wallpaperdownloader.model.PiImage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GoogleImage implements IImageSearch {

	// API URL
	private String API_URL = "http://ajax.googleapis.com/ajax/services/search/images?v=1.0&q=$searchTerm&start=$start&safe=off&rsz=$count"; // Default
																																							// urL
	static final String KEY_STATUS = "responseStatus"; // response status node
	static final String KEY_CONTENT_TAG = "imageUrl";
	private String DEFAULT_SEARCH_COUNT = "5"; // Default search value
	
	
	public static String SEARCH_TERM = "$searchTerm";
	public static String SEARCH_COUNT = "$count";
	public static String SEARCH_KEY = "$apikey";
	public static String SEARCH_START = "$start";
	private int start = 1;
	/**
	 * Static and shared across instances; the start-1 constructor clears it for a new search.
	 */
	private static boolean isEnded = false;
	private int currentPageIndex = 0;

	public GoogleImage() {
		super();
	}

	public GoogleImage(int start) {
		super();
		if (start == 1) {
			isEnded = false;
		}
		this.start = start;
		// The page size is 5, so integer division gives page 0 for start 1 and page 2 for start
		// 10.
		currentPageIndex  = start/Integer.parseInt(DEFAULT_SEARCH_COUNT); // page index for the start offset
	}

	@Override
	public List<PiImage> getSearchResult(String searchTerm) {

		if (searchTerm != null) {
			try {
				// The term is encoded as UTF-8 before substitution.
				searchTerm = URLEncoder.encode(searchTerm, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		
		List<PiImage> results = new ArrayList<PiImage>();
		API_URL = API_URL.replace(SEARCH_TERM, searchTerm);
		API_URL = API_URL.replace(SEARCH_COUNT, DEFAULT_SEARCH_COUNT); // place
																		// the
																		// count

		try {
			// Only this copy gets the offset, so the start placeholder stays in API_URL for later
			// calls.
			String tempApiURL = API_URL.replace(SEARCH_START, "" + start);
			URL apiURL = new URL(tempApiURL);
			URLConnection conn = apiURL.openConnection();
			StringBuilder builder = new StringBuilder();
			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			String line;
			while ((line = reader.readLine()) != null) {
				builder.append(line);
			}
			reader.close();
			JSONObject json = new JSONObject(builder.toString());
			int status = json.getInt(KEY_STATUS);
			if(status == 200){
				JSONObject resData = json.getJSONObject("responseData");
				JSONArray resultArr = resData.getJSONArray("results");
				for (int i = 0; i < resultArr.length(); i++) {
					JSONObject imageData = resultArr.getJSONObject(i);
					String imageUrl = imageData.getString("url");
					String thumbUrl = imageData.getString("tbUrl");
					if (imageUrl != null && !imageUrl.isEmpty()) {
						results.add(new PiImage(thumbUrl, imageUrl));
					}
				}
				// Get Cursor Object
			    JSONObject cursor = resData.getJSONObject("cursor");

                // Get Result Pages, for Start Index
                JSONArray pages = cursor.getJSONArray("pages");

                // Get Next Result Page Object
                JSONObject nextPageMetaData = pages.getJSONObject(currentPageIndex + 1);
                // If no next-page entry exists, getJSONObject throws before this line, the catch
                // below sets the end flag, and this page's results are still returned.
                currentPageIndex +=1; // Increasing the current page index
                // Set start for next page
                start = Integer.parseInt(nextPageMetaData.getString("start"));
                
			}
		} catch (IOException e) {
			isEnded = true; // end the search on failure
		} catch (Exception e) {
			isEnded = true; // end the search on failure
		}
		return results;
	}

	public void setStart(int start) {
		this.start = start;
	}

	public int getStart() {
		return start;
	}

	@Override
	public List<PiImage> getSearchResultByCategory(String searchTerm, String catName) {
		// Category search is not offered by this source and returns null.
		return null;
	}
	
	public int getCurrentPageIndex(){
		return currentPageIndex;
	}
	
	public static boolean isEnded() {
		return isEnded;
	}

	public static boolean setIsEnded(boolean b) {
		isEnded = b;
		return isEnded;
	}
}
