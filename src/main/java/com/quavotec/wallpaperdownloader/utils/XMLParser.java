package com.quavotec.wallpaperdownloader.utils;

import java.io.StringReader;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Fetches XML over HTTP and reads values out of its DOM.
 */
public class XMLParser {

	/**
	 * Returns the body of an HTTP GET of url, or null when it fails.
	 */
	public String getXmlFromUrl(String url) {
		try {
			return AppConstants.convertStreamToString(new URL(url).openStream());
		} catch (Exception e) {
			return null;
		}
	}

	public Document getDomElement(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}

	/**
	 * Text of the first child element of item named tag, or "" when there is none.
	 */
	public String getValue(Element item, String tag) {
		NodeList n = item.getElementsByTagName(tag);
		return n.getLength() > 0 ? n.item(0).getTextContent() : "";
	}

	public String getAttrValue(Element item, String name) {
		return item.getAttribute(name);
	}
}
