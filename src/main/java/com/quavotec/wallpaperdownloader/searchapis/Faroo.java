/*
 * Asks the Faroo web search API for one page of results as XML and turns each result's imageUrl
 * into a PiImage that uses that URL for thumbnail, display and download. Each call puts the search
 * term, page size and key into the request URL, fetches and parses it, then advances start by the
 * number of result elements so the next call gets the following page. An empty page sets a static
 * end flag shared by every instance. A failure while fetching or parsing returns whatever was
 * collected so far.
 */
package com.quavotec.wallpaperdownloader.searchapis;

import com.quavotec.wallpaperdownloader.model.PiImage;
import com.quavotec.wallpaperdownloader.utils.XMLParser;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Faroo  implements IImageSearch {

	// API URL
	private String API_KEY = "YOUR_FAROO_API_KEY";
	private String API_URL = "http://www.faroo.com/api?q=$searchTerm&start=$start&length=$count&l=en&src=web&i=false&f=xml&key=$apikey"; // Default urL
	static final String KEY_ITEM = "result"; // parent node
	static final String KEY_CONTENT_TAG = "imageUrl"; // image url node
	private String DEFAULT_SEARCH_COUNT = "10"; // Default search value
	public static String SEARCH_TERM = "$searchTerm";
	public static String SEARCH_COUNT = "$count";
	public static String SEARCH_KEY = "$apikey";
	public static String SEARCH_START = "$start";
	private int start = 1;
	/**
	 * Static, so it is shared across instances and read through the static isEnded(); a new search
	 * must clear it, as the start-1 constructor does.
	 */
	private static boolean isEnded = false;

	public Faroo() {
		super();
	}

	public Faroo(int start) {
		super();
		// An offset of 1 means a new search, so the shared end flag is cleared.
		if (start == 1) {
			isEnded = false;
		}
		this.start = start;
	}

	@Override
	public List<PiImage> getSearchResult(String searchTerm) {
		try {
			// The term is URL-encoded as UTF-8 before it goes into the query.
			searchTerm = URLEncoder.encode(searchTerm, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		List<PiImage> results = new ArrayList<PiImage>();
		API_URL = API_URL.replace(SEARCH_TERM, searchTerm);
		API_URL = API_URL.replace(SEARCH_COUNT, DEFAULT_SEARCH_COUNT); // place
																		// the
																		// count
		API_URL = API_URL.replace(SEARCH_KEY, API_KEY); // place the key
		try {
			XMLParser parser = new XMLParser();
			// Only this copy gets the offset, so the start placeholder stays in API_URL and each
			// call can use the current offset.
			String tempApiURL = API_URL.replace(SEARCH_START, "" + start);
			String xml = parser.getXmlFromUrl(tempApiURL); // getting XML from
															// URL
			Document doc = parser.getDomElement(xml); // getting DOM element
			NodeList nl = doc.getElementsByTagName(KEY_ITEM);
			for (int i = 0; i < nl.getLength(); i++) {
				Element e = (Element) nl.item(i);
				String imageUrl = parser.getValue(e, KEY_CONTENT_TAG);
				if (imageUrl != null && !imageUrl.isEmpty()) {
					results.add(new PiImage(imageUrl));
				}
			}
			if (nl.getLength() == 0) {
				isEnded = true;
			}
			int total = nl.getLength();
			 // Set start for next page
            start = start+total;
		} catch (Exception e) {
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
		// Category search is not offered by this source and returns null, not an empty list.
		return null;
	}

	public static boolean isEnded() {
		return isEnded;
	}
	
	
	public static boolean setIsEnded(boolean
			b) {
		isEnded = b;
		return isEnded;
	}
}
