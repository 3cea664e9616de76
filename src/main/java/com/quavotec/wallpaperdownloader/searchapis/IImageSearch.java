/*
 * Common contract for image sources: a free-text search and a search within a named category, both
 * returning PiImage lists.
 */
package com.quavotec.wallpaperdownloader.searchapis;

import com.quavotec.wallpaperdownloader.model.PiImage;

import java.util.List;

public interface IImageSearch {
	public List<PiImage> getSearchResult(String searchTerm);

	public List<PiImage> getSearchResultByCategory(
			String query, String catName);
}
