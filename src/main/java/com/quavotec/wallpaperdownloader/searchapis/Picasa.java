/*
 * Fetches one page of image results per call from an XML search feed, turning each content
 * element's src attribute into a PiImage. Each instance keeps the next start index and advances it
 * by the number of content elements read. A static end flag, shared by every instance, is set when
 * a page comes back short or the fetch fails. Constructing with start 1 clears that flag.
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

public class Picasa implements IImageSearch {
	public static String SEARCH_TERM = "$searchTerm";
	public static String SEARCH_COUNT = "$count";
	public static String SEARCH_START = "$start";
	static final String KEY_CONTENT_TAG = "src";
	static final String KEY_ITEM = "content"; // parent node
	
	private static boolean isEnded = false;
	/**
	 * Template whose placeholders are filled in getSearchResult. The term and count are written
	 * back into this field, while the start is substituted into a per-call copy so it can change
	 * between calls.
	 */
	private String API_URL = "https://picasaweb.google.com/data/feed/api/all?q=" + SEARCH_TERM + "&max-results=" + SEARCH_COUNT + "&start-index=" + SEARCH_START;

	private int DEFAULT_SEARCH_COUNT = 15;
	private int start = 1;
	
	public Picasa() {}
	
	public Picasa(int start)
	{
		if(start==1)
			isEnded = false;
		
		this.start = start;
	}
	
	@Override
	public List<PiImage> getSearchResult(String searchTerm) {

		try {
			searchTerm = URLEncoder.encode(searchTerm, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		List<PiImage> results = new ArrayList<PiImage>();
		API_URL = API_URL.replace(SEARCH_TERM, searchTerm); 
		API_URL = API_URL.replace(SEARCH_COUNT, DEFAULT_SEARCH_COUNT + "");
		
		
		try{
			XMLParser parser = new XMLParser();
			String tempApiURL = API_URL.replace(SEARCH_START, start + "");
			String xml = parser.getXmlFromUrl(tempApiURL); // getting XML from URL
			Document doc = parser.getDomElement(xml); // getting DOM element
			NodeList nl = doc.getElementsByTagName(KEY_ITEM);
			for (int i = 0; i < nl.getLength(); i++) {
				Element e = (Element) nl.item(i);
				String imageUrl = parser.getAttrValue(e, KEY_CONTENT_TAG);
				
				if(imageUrl!=null && !imageUrl.isEmpty())
				{
					// The thumbnail is the same URL with a fixed query string appended; the plain
					// URL is kept as the download URL.
					results.add(new PiImage(imageUrl + "?imgmax=120&crop=1", imageUrl));
				}
			}
			
			// With 15 requested per page, a page of 9 elements marks the end, and so does an empty
			// page.
			if(nl.getLength() == 0 || nl.getLength() < DEFAULT_SEARCH_COUNT)
				isEnded = true;

			int total = nl.getLength();
			
			// Counts every content element, including ones skipped for a missing src; for example,
			// start 1 plus 15 gives 16.
			start += total;
		}catch(Exception e)
		{
			// Any fetch or parse failure also ends paging, and whatever results were gathered
			// before it are still returned.
			isEnded = true;
		}

		return results;
	}

	@Override
	public List<PiImage> getSearchResultByCategory(String searchTerm,
			String catName) {
		
		return null;
	}

	public void setStart(int start) {
		this.start = start;
	}

	
	public int getStart() {
		return start;
	}

	public static boolean isEnded() {
		return isEnded;
	}

	public static boolean setIsEnded(boolean isEnded) {
		Picasa.isEnded = isEnded;
		return isEnded;
	}
	
	

}
