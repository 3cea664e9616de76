/*
 * Replacement for the servers the app talks to, which can't be had here: the gallery server
 * (wallpapers.example) and the three image-search services (ajax.googleapis.com, picasaweb.google.com
 * over TLS, www.faroo.com). One JDK HTTP server on 127.0.0.1:80 and an HTTPS one on 127.0.0.1:443;
 * stubs/hosts maps the four names here (-Djdk.net.hosts.file). The gallery serves the files of
 * stubs/data and makes each JPEG itself, a solid colour from its file name. The searches page
 * through the gallery's images whose file name holds the query. Surefire starts it once per JVM,
 * as a JUnit RunListener. Every request is appended to the system property "stubs.requests".
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

public class StubServers extends RunListener {
	private static final Pattern IMAGE = Pattern.compile("\"download_url\": \"([^\"]+)\",\\s*\"thumb_url\": \"([^\"]+)\"");

	private final File data = new File(System.getProperty("stubs.data"));

	@Override
	public void testRunStarted(Description description) throws Exception {
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		http.createContext("/", this::handle);
		http.setExecutor(Executors.newCachedThreadPool());
		http.start();

		char[] pass = "changeit".toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(System.getProperty("stubs.keystore"))) {
			keys.load(in, pass);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, pass);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(tls));
		https.createContext("/", this::handle);
		https.setExecutor(Executors.newCachedThreadPool());
		https.start();
		// One request now sets up the JDK's TLS classes, before Robolectric puts its own security
		// provider first, which they can't start with.
		new URL("https://picasaweb.google.com/data/feed/api/all?q=&max-results=1&start-index=1").openStream().close();
	}

	private void handle(HttpExchange ex) throws IOException {
		String host = ex.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
		String path = ex.getRequestURI().getPath().replaceAll("/+", "/");
		Map<String, String> q = query(ex.getRequestURI().getRawQuery());
		log(host + path + (q.isEmpty() ? "" : "?" + q));
		try {
			if (host.equals("ajax.googleapis.com")) {
				google(ex, q);
			} else if (host.equals("picasaweb.google.com")) {
				picasa(ex, q);
			} else if (host.equals("www.faroo.com")) {
				faroo(ex, q);
			} else if (path.endsWith(".jpg")) {
				image(ex, path);
			} else if (path.endsWith("/wallpaperOfDay.php")) {
				List<String[]> all = images();
				String[] today = all.get((int) (LocalDate.now().toEpochDay() % all.size()));
				send(ex, 200, "application/json", "{\"thumb_url\": \"" + today[1] + "\", \"download_url\": \"" + today[0] + "\"}");
			} else {
				File f = new File(data, path.substring(path.lastIndexOf('/') + 1));
				if (f.isFile()) {
					send(ex, 200, "application/json", new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
				} else {
					send(ex, 404, "text/plain", "not found");
				}
			}
		} finally {
			ex.close();
		}
	}

	private static synchronized void log(String line) {
		System.setProperty("stubs.requests", System.getProperty("stubs.requests", "") + line + "\n");
	}

	/** Answers as the image API does: responseData.results[].url/tbUrl and cursor.pages[].start. */
	private void google(HttpExchange ex, Map<String, String> q) throws IOException {
		List<String[]> found = search(q.get("q"));
		int start = Integer.parseInt(q.getOrDefault("start", "0"));
		int size = Integer.parseInt(q.getOrDefault("rsz", "4"));
		StringBuilder results = new StringBuilder();
		for (String[] image : page(found, start, size)) {
			results.append(results.length() == 0 ? "" : ",").append("{\"url\": \"").append(image[0]).append("\", \"tbUrl\": \"").append(image[1]).append("\"}");
		}
		StringBuilder pages = new StringBuilder();
		for (int p = 0; p * size < found.size(); p++) {
			pages.append(p == 0 ? "" : ",").append("{\"start\": \"").append(p * size).append("\", \"label\": ").append(p + 1).append("}");
		}
		send(ex, 200, "application/json", "{\"responseStatus\": 200, \"responseData\": {\"results\": [" + results
				+ "], \"cursor\": {\"pages\": [" + pages + "]}}}");
	}

	/** An Atom feed: one entry a result, its content element's src the image; start-index counts from 1. */
	private void picasa(HttpExchange ex, Map<String, String> q) throws IOException {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><feed xmlns=\"http://www.w3.org/2005/Atom\">");
		for (String[] image : page(search(q.get("q")), Integer.parseInt(q.get("start-index")) - 1, Integer.parseInt(q.get("max-results")))) {
			xml.append("<entry><content type=\"image/jpeg\" src=\"").append(image[0]).append("\"/></entry>");
		}
		send(ex, 200, "application/atom+xml", xml.append("</feed>").toString());
	}

	/** One result element a hit, its imageUrl child the image; start counts from 1. */
	private void faroo(HttpExchange ex, Map<String, String> q) throws IOException {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><faroo_api><results>");
		for (String[] image : page(search(q.get("q")), Integer.parseInt(q.get("start")) - 1, Integer.parseInt(q.get("length")))) {
			xml.append("<result><imageUrl>").append(image[0]).append("</imageUrl></result>");
		}
		send(ex, 200, "text/xml", xml.append("</results></faroo_api>").toString());
	}

	/** A small JPEG of one colour taken from the file name; thumbnails are smaller. */
	private void image(HttpExchange ex, String path) throws IOException {
		boolean thumb = path.contains("/thumbs/");
		BufferedImage img = new BufferedImage(thumb ? 60 : 180, thumb ? 60 : 320, BufferedImage.TYPE_INT_RGB);
		String name = path.substring(path.lastIndexOf('/') + 1);
		Color colour = Color.getHSBColor((name.hashCode() & 0xffff) / 65536f, 0.6f, 0.8f);
		for (int y = 0; y < img.getHeight(); y++) {
			for (int x = 0; x < img.getWidth(); x++) {
				img.setRGB(x, y, colour.getRGB());
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", out);
		send(ex, 200, "image/jpeg", out.toByteArray());
	}

	/** Every gallery image, {download_url, thumb_url}, from the category files. */
	private List<String[]> images() throws IOException {
		List<String[]> all = new ArrayList<String[]>();
		for (File f : data.listFiles()) {
			if (!f.getName().equals("walldata.json") && !f.getName().equals("update.json")) {
				Matcher m = IMAGE.matcher(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
				while (m.find()) {
					all.add(new String[] { m.group(1), m.group(2) });
				}
			}
		}
		all.sort((a, b) -> a[0].compareTo(b[0]));
		return all;
	}

	private List<String[]> search(String term) throws IOException {
		List<String[]> found = new ArrayList<String[]>();
		for (String[] image : images()) {
			if (term != null && !term.isEmpty() && image[0].substring(image[0].lastIndexOf('/') + 1).toLowerCase().contains(term.toLowerCase())) {
				found.add(image);
			}
		}
		return found;
	}

	private static List<String[]> page(List<String[]> found, int offset, int count) {
		return found.subList(Math.min(Math.max(offset, 0), found.size()), Math.min(Math.max(offset, 0) + count, found.size()));
	}

	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> map = new HashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return map;
	}

	private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
		send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
