package com.quavotec.wallpaperdownloader.model;

/**
 * Holds the thumbnail, display and download URLs of an image.
 */
public class PiImage {
    private String thumbUrl;
    private String url;
    private String downloadURL;

    /**
     * @param url
     *            Url of the image
     */
    public PiImage(String url) {
        this.thumbUrl = url;
        this.url = url;
        setDownloadURL(url);
    }
    
    
    /**
     * @param thumbUrl
     *            Url of the image thumb
     * @param url
     *            Url of the image
     */
    public PiImage(String thumbUrl, String url) {
        this.thumbUrl = thumbUrl;
        this.url = url;
        // The download URL starts as the full-size URL, not the thumbnail.
        setDownloadURL(url);
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

	public void setDownloadURL(String url) {
		this.downloadURL = url;	}

	public String getDownloadURL() {
		return downloadURL;
	}
	
	

	@Override
	public boolean equals(Object obj) {
		  if (obj == this) return true;
		  if (obj == null || obj.getClass() != this.getClass()) return false;

		  // Images are equal when the file name part of their download URLs matches
		  PiImage fileNewComparision = (PiImage)obj;
		  String newURL = fileNewComparision.getDownloadURL().substring((fileNewComparision.getDownloadURL().lastIndexOf("/")), (fileNewComparision.getDownloadURL().length()));
		  String oldURL = downloadURL.substring((downloadURL.lastIndexOf("/")), (downloadURL.length()));
		  return (newURL.equals(oldURL));	  
	}

	@Override
	public int hashCode() {
		  final int prime = 31;
		  int result = 1;
		  // Hashes the file name part, as equals compares it.
		  String fileName = (downloadURL== null) ? null : downloadURL.substring(downloadURL.lastIndexOf("/"));
		  result = prime * result + ((fileName== null) ? 0 : fileName.hashCode());
		  result = prime * result * prime
		         + ((fileName== null) ? 0 : fileName.hashCode());
		  return result;
	}
}
