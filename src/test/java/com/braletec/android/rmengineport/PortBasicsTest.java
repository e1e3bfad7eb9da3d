/*
 * Calls the port layer's static entry points the way the engine would, inside an app started by
 * RichMediaStart.launch() before each test and closed after it. Results are checked directly or
 * through callback lines recorded by ShadowRMEInterface and ShadowPortCallbacks. The tests cover
 * dates, math, strings and threads; file and asset I/O; image decoding and drawing onto a Canvas
 * set in AppConfig; HTTP against a local JDK server, including a proxy and a refused TLS
 * handshake; and URL filtering with the multicast lock. Callbacks from other threads are awaited
 * with bounded sleep loops, and the await helper polls an HTTP request's status the same way.
 */
package com.braletec.android.rmengineport;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslCertificate;
import android.net.wifi.WifiManager;

import com.braletec.android.richmedia.AppConfig;
import com.braletec.android.rmengineport.basics.AndroidDate;
import com.braletec.android.rmengineport.basics.AndroidMath;
import com.braletec.android.rmengineport.basics.AndroidThread;
import com.braletec.android.rmengineport.basics.AssetFile;
import com.braletec.android.rmengineport.basics.FileIO;
import com.braletec.android.rmengineport.basics.UnicodeString;
import com.braletec.android.rmengineport.connection.CertificateTrustManager;
import com.braletec.android.rmengineport.connection.HTTPConnectionManager;
import com.braletec.android.rmengineport.connection.HttpRequest;
import com.braletec.android.rmengineport.connection.STZWifiManager;
import com.braletec.android.rmengineport.connection.UrlFilter;
import com.braletec.android.rmengineport.graphics.BitmapImage;
import com.braletec.android.rmengineport.graphics.GraphicRenderer;
import com.braletec.android.rmengineport.graphics.ImageDecoder;
import com.braletec.android.rmengineport.tool.SecureRandom;
import com.braletec.android.rmenginesdk.RichMediaStart;
import com.braletec.android.rmenginesdk.ShadowPortCallbacks;
import com.braletec.android.rmenginesdk.ShadowRMEInterface;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.TimeZone;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Jobs D17 to D21: the port layer called as the engine calls it, in the running app. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PortBasicsTest {

	@Before
	public void launch() throws Exception {
		RichMediaStart.launch();
	}

	@After
	public void close() throws Exception {
		RichMediaStart.close();
	}

	@Test
	public void basics() throws Exception {
		// Fixing the default zone makes the results deterministic: at time 0 the zone is one hour
		// ahead, so the offset is 3600 s, and 86400 × 365 s, one 365-day year after the epoch,
		// reads locally as 1971, month index 0, day 1, hour 1; converting that array back gives
		// the same seconds.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"));
		assertEquals(3600, AndroidDate.getLocalTimeOffset(0));
		int[] date = AndroidDate.getLocaleDateFromTimeSinceEpoch(86400L * 365);
		assertArrayEquals(new int[] { 1971, 0, 1, 1, 0, 0 }, Arrays.copyOf(date, 6));
		assertEquals(86400L * 365, AndroidDate.getTimeSinceEpochFromLocaleDate(new int[] { 1971, 0, 1, 1, 0, 0, 0 }));
		// One degree of latitude along a meridian is about 110.6 km, so the distance in metres
		// must be within 100 of 110574.
		assertEquals(110574, AndroidMath.distanceBetween(0, 0, 1, 0), 100);
		// icmp folds case beyond ASCII, so É and é compare equal, while abc sorts before ABD at
		// its third letter.
		assertEquals(0, UnicodeString.icmp("Élan", "éLAN"));
		assertTrue(UnicodeString.icmp("abc", "ABD") < 0);
		assertEquals(16, SecureRandom.genBytes(16).length);
		// The thread callback arrives off the test thread, so its line is polled every 20 ms for
		// at most about one second.
		AndroidThread.start(77);
		for (int i = 0; i < 50 && !ShadowRMEInterface.lines.contains("onThreadMainT 77"); i++) {
			Thread.sleep(20);
		}
		assertTrue(ShadowRMEInterface.lines.contains("onThreadMainT 77"));
	}

	@Test
	public void fileIo() throws Exception {
		File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "docs");
		dir.mkdirs();
		assertTrue(FileIO.writeFile(dir + "/a.txt", "hello".getBytes()));
		// Writing into a folder that does not exist returns false.
		assertFalse(FileIO.writeFile(dir + "/missing/b.txt", "x".getBytes()));
		new File(dir, "sub").mkdir();
		// short names are no system folders; "proc" is
		assertTrue(FileIO.writeFile(dir + "/s", "x".getBytes()));
		new File(dir, "c").mkdir();
		new File(dir, "proc").mkdir();
		// Folders are listed with a trailing slash and proc is left out; the list is sorted first
		// because directory listing order is not fixed.
		assertEquals(Arrays.asList("a.txt", "c/", "s", "sub/"), sorted(Collections.list(FileIO.listDirectory(dir.getPath()))));
		assertEquals("hello", new String(Files.readAllBytes(new File(dir, "a.txt").toPath())));
		assertEquals("/sdcard/", FileIO.getLocationFromType("video/mp4"));
		// With the shadow's 4096-byte blocks, 1000000 free blocks are 4096000000 bytes, more than
		// Integer.MAX_VALUE (2147483647), so the result is capped; 1000 free blocks give 4096000.
		ShadowStatFs.registerStats(dir, 2000000, 1000000, 1000000);
		assertEquals(Integer.MAX_VALUE, FileIO.getMemoryForLocation(dir.getPath()));
		ShadowStatFs.registerStats(dir, 2000, 1000, 1000);
		assertEquals(1000 * 4096, FileIO.getMemoryForLocation(dir.getPath()));
		// startReadThread reports onStartRead with the same id from another thread, polled like
		// the thread check above.
		FileIO.startReadThread(5);
		for (int i = 0; i < 50 && !ShadowRMEInterface.lines.contains("onStartRead 5"); i++) {
			Thread.sleep(20);
		}
		assertTrue(ShadowRMEInterface.lines.contains("onStartRead 5"));
	}

	private static java.util.List<String> sorted(java.util.List<String> list) {
		Collections.sort(list);
		return list;
	}

	@Test
	public void assetFiles() throws Exception {
		File target = new File(RuntimeEnvironment.getApplication().getFilesDir(), "copy");
		target.mkdirs();
		// Return codes seen here: 0 when an asset is copied into a folder under its own name, 4
		// for a source outside /android_asset, 3 for an asset that does not exist.
		assertEquals(0, AssetFile.copyFile("/android_asset/splash-mdpi-port.png", target.getPath()));
		assertEquals(4, AssetFile.copyFile("/sdcard/x.png", target.getPath()));
		assertEquals(3, AssetFile.copyFile("/android_asset/none.png", target.getPath() + "/none.png"));
		// The copied file is the reference for every later size and byte check on the same asset.
		byte[] expected = Files.readAllBytes(new File(target, "splash-mdpi-port.png").toPath());
		// Attributes come back as 1 for the asset file, 3 for the asset root and 0xffff for a
		// missing path.
		assertEquals(1, AssetFile.getAttributes("/android_asset/splash-mdpi-port.png"));
		assertEquals(3, AssetFile.getAttributes("/android_asset"));
		assertEquals(0xffff, AssetFile.getAttributes("/android_asset/none.png"));
		// listFiles reports entries through onFoundFile lines carrying the two ids, the kind, the
		// name and the byte size.
		assertTrue(AssetFile.listFiles(1, 2, "/android_asset/"));
		assertTrue(ShadowRMEInterface.lines.stream().anyMatch(l -> l.startsWith("onFoundFile 1 2 file splash-mdpi-port.png " + expected.length)));
		AssetFile file = AssetFile.openFileS("/android_asset/splash-mdpi-port.png");
		assertEquals(expected.length, file.getFileSize());
		// After seeking to 100 and reading 10 bytes the position is 110, and the bytes match
		// offsets 100 to 109 of the copy.
		assertTrue(file.seek(0, 100));
		byte[] part = new byte[10];
		assertEquals(10, file.read(part, 10));
		assertEquals(110, file.tell());
		assertArrayEquals(Arrays.copyOfRange(expected, 100, 110), part);
		// Reading 4 bytes then yields offsets 4 to 7, so this seek lands at 4 and not at 110 + 4.
		assertTrue(file.seek(0, 4));
		file.read(part, 4);
		assertArrayEquals(Arrays.copyOfRange(expected, 4, 8), Arrays.copyOf(part, 4));
		file.closeFile();
		// A closed file reads -1, and opening a missing asset gives null.
		assertEquals(-1, file.read(part, 1));
		assertNull(AssetFile.openFileS("/android_asset/none.png"));
		File dirCopy = new File(RuntimeEnvironment.getApplication().getFilesDir(), "all");
		// A folder of the assets that the host's framework brings along.
		assertEquals(0, AssetFile.copyDir("/android_asset/geoid_map", dirCopy.getPath(), 0, 0));
		assertTrue(new File(dirCopy, "README.md").length() > 0);
		// The same folder named without the /android_asset/ prefix returns 1.
		assertEquals(1, AssetFile.copyDir("geoid_map", dirCopy.getPath(), 0, 0));
	}

	@Test
	public void graphicsDecodeDrawAndMeasure() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 4 × 3 all-red PNG made in memory; decodeImage returns its id and writes width and
		// height into dim, while three non-image bytes return -1.
		Bitmap source = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
		source.eraseColor(Color.RED);
		source.compress(Bitmap.CompressFormat.PNG, 100, png);
		int[] dim = new int[2];
		int id = ImageDecoder.decodeImage(png.toByteArray(), png.size(), dim);
		assertArrayEquals(new int[] { 4, 3 }, dim);
		assertEquals(-1, ImageDecoder.decodeImage(new byte[] { 1, 2, 3 }, 3, dim));
		Bitmap screen = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
		// The renderer's pixels are read back from this 20 × 20 bitmap, which backs the canvas set
		// in AppConfig.
		AppConfig.canvas = new android.graphics.Canvas(screen);
		GraphicRenderer.beginRendering(0, 0, 20, 20);
		// Placed at (5, 6), the 4 × 3 bitmap covers x 5 to 8 and y 6 to 8, so pixel (6, 7) must be
		// red; the filled rectangle drawn from (0, 0) covers (1, 1) in opaque blue 0xFF0000FF.
		GraphicRenderer.drawBitmap(id, 5, 6);
		GraphicRenderer.setBrushColor(0xFF0000FF);
		GraphicRenderer.setFont(0, Color.GREEN);
		GraphicRenderer.drawString("x", new int[] { 10, 10 });
		GraphicRenderer.drawFilledRect(0, 0, 2, 2);
		GraphicRenderer.endRendering();
		assertEquals(Color.RED, screen.getPixel(6, 7));
		assertEquals(0xFF0000FF, screen.getPixel(1, 1));
		// Narrowed on its left edge and stretched more across than down, its insets follow the height.
		GraphicRenderer.beginRendering(0, 0, 20, 20);
		GraphicRenderer.drawPerspectiveBitmap(id, 0, 0, 40, 20, 0, 1, 1, 1);
		GraphicRenderer.endRendering();
		assertEquals(Color.RED, screen.getPixel(1, 12));
		// Once released, the id no longer resolves to a bitmap.
		BitmapImage.releaseBitmap(id);
		assertNull(BitmapImage.getBitmap(id));
		int[] size = new int[2];
		// A width of -1 measures the whole string, so all 11 characters of Hello world fit and
		// size gets a pixel width and height; half that width fits fewer characters.
		int fit = GraphicRenderer.measureText("Hello world", -1, size);
		assertEquals(11, fit);
		assertTrue(size[0] > 0 && size[1] > 0);
		assertTrue(GraphicRenderer.measureText("Hello world", size[0] / 2, new int[2]) < 11);
	}

	@Test
	public void httpRequestsReachALocalServer() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The handler echoes method, request URI, the X-Test header and the posted body, so each
		// assertion can see exactly what the port sent; /missing answers 404.
		server.createContext("/", exchange -> {
			InputStream in = exchange.getRequestBody();
			byte[] posted = in.readAllBytes();
			String reply = exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("X-Test")
					+ " " + new String(posted);
			exchange.getResponseHeaders().add("X-Reply", "yes");
			// The reply length is its char count, which equals its byte count because every echoed
			// text here is ASCII.
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, reply.length());
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(reply.getBytes());
			}
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			// A non-HTTP scheme is refused at once with -1.
			assertEquals(-1, HTTPConnectionManager.openURL(1, "ftp://x/", null, null, false));
			// Extra headers go in as raw lines ending in CRLF and the POST body as bytes; the
			// first argument, 11 to 14, is the key under which received bodies are collected.
			int get = HTTPConnectionManager.openURL(11, base + "/bill", "X-Test: one\r\n", null, true);
			int post = HTTPConnectionManager.openURL(12, base + "/pay", null, "amount=42".getBytes(), false);
			int missing = HTTPConnectionManager.openURL(13, base + "/missing", null, null, false);
			// The test waits for headers before asking for the body, then waits until reading is
			// done.
			for (int id : new int[] { get, post, missing }) {
				await(id, HttpRequest.STATUS_HEADERS);
				HTTPConnectionManager.startReadData(id, 4, 1);
				await(id, HttpRequest.STATUS_DONE);
			}
			assertEquals(200, HTTPConnectionManager.getResponseCode(get));
			// The JDK server normalizes header names to one leading capital, so the reply header
			// may come back as X-reply; either spelling is accepted.
			assertTrue(HTTPConnectionManager.getRawHeaders(get).contains("X-reply: yes") || HTTPConnectionManager.getRawHeaders(get).contains("X-Reply: yes"));
			assertEquals("GET /bill one ", ShadowPortCallbacks.Http.bodies.get(11L).toString());
			// The echoed body "GET /bill one " is 14 bytes: the trailing space stands before the
			// empty posted body.
			assertEquals(14, HTTPConnectionManager.getReceivedLength(get));
			assertEquals("POST /pay null amount=42", ShadowPortCallbacks.Http.bodies.get(12L).toString());
			assertEquals(404, HTTPConnectionManager.getResponseCode(missing));
			assertEquals(HttpRequest.ERROR_NONE, HTTPConnectionManager.getError(get));
			HTTPConnectionManager.closeURL(get);
			// After closeURL the id reports error 7 instead of ERROR_NONE.
			assertEquals(7, HTTPConnectionManager.getError(get));
			// Through the configured proxy, "host:port".
			AppConfig.proxyHost = "127.0.0.1:" + server.getAddress().getPort();
			// The proxy is the local server itself, so the echoed request line carries the full
			// absolute URL.
			HTTPConnectionManager.configureProxy();
			int proxied = HTTPConnectionManager.openURL(14, "http://bills.example/via-proxy", null, null, false);
			await(proxied, HttpRequest.STATUS_HEADERS);
			HTTPConnectionManager.startReadData(proxied, 1024, 1);
			await(proxied, HttpRequest.STATUS_DONE);
			assertEquals("GET http://bills.example/via-proxy null ", ShadowPortCallbacks.Http.bodies.get(14L).toString());
		} finally {
			// The proxy settings are static, so they are reset here even when an assertion fails.
			HTTPConnectionManager.proxyEnabled = false;
			AppConfig.proxyHost = "";
			server.stop(0);
		}
	}

	@Test
	public void tlsRefusesAServerThatNeitherStoreTrusts() throws Exception {
		File store = new File(RuntimeEnvironment.getApplication().getCacheDir(), "server.p12");
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
				"-alias", "server", "-dname", "CN=127.0.0.1", "-storetype", "PKCS12", "-keystore", store.getPath(),
				"-storepass", "secret", "-keypass", "secret", "-validity", "2").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(store)) {
			keys.load(in, "secret".toCharArray());
		}
		KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		managers.init(keys, "secret".toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		// Only key managers are given: the server presents its certificate and checks no clients.
		tls.init(managers.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		try {
			int id = HTTPConnectionManager.openURL(21, "https://127.0.0.1:" + server.getAddress().getPort() + "/", null, null, false);
			await(id, HttpRequest.STATUS_DONE);
			// The handshake with the self-signed server ends the request with ERROR_SSL.
			assertEquals(HttpRequest.ERROR_SSL, HTTPConnectionManager.getError(id));
		} finally {
			server.stop(0);
		}
		// The same certificate handed directly to CertificateTrustManager must throw
		// CertificateException; fail ends the test if it returns.
		X509Certificate certificate = (X509Certificate) keys.getCertificate("server");
		try {
			CertificateTrustManager.getInstance().checkCertificate(new SslCertificate(certificate));
			fail("a self-signed certificate was trusted");
		} catch (CertificateException expected) {
		}
	}

	private static void await(int id, int status) throws InterruptedException {
		// Polls every 10 ms for at most 200 rounds, about 2 seconds, then asserts so a timeout
		// fails showing the actual status.
		for (int i = 0; i < 200 && HTTPConnectionManager.getStatus(id) != status; i++) {
			Thread.sleep(10);
		}
		assertEquals(status, HTTPConnectionManager.getStatus(id));
	}

	@Test
	public void urlFilterAndMulticast() throws Exception {
		// Patterns match on the host: *. takes any subdomain, and an explicit port 80 still
		// matches the pattern without a port.
		UrlFilter.setPatterns(new String[] { "https://*.example.com/*", "http://bills.example.org" });
		UrlFilter.enable(true);
		assertTrue(UrlFilter.isAllowed("https://pay.example.com/now"));
		assertTrue(UrlFilter.isAllowed("http://bills.example.org:80/list"));
		// A host that only begins with example.com is refused, and the refused URL is then
		// returned by pollBlockedUrl.
		assertFalse(UrlFilter.isAllowed("https://example.com.evil.org/"));
		assertEquals("https://example.com.evil.org/", UrlFilter.pollBlockedUrl());
		// the allowed domain in the path, query or userinfo is no allowed host
		assertFalse(UrlFilter.isAllowed("https://evil.org/x.example.com/a"));
		assertFalse(UrlFilter.isAllowed("https://evil.org?q.example.com/a"));
		assertFalse(UrlFilter.isAllowed("https://me@evil.org/?.example.com/a"));
		assertTrue(UrlFilter.isAllowed("https://pay.example.com/now?a=b/c"));
		// With the filter off every URL passes, including the one refused above.
		UrlFilter.enable(false);
		assertTrue(UrlFilter.isAllowed("https://example.com.evil.org/"));
		// Allowing multicast holds one Wi-Fi lock until releaseMulticastLock brings the active
		// count back to 0.
		assertTrue(STZWifiManager.allowMulticastPackets());
		WifiManager wifi = RuntimeEnvironment.getApplication().getSystemService(WifiManager.class);
		assertEquals(1, shadowOf(wifi).getActiveLockCount());
		STZWifiManager.releaseMulticastLock();
		assertEquals(0, shadowOf(wifi).getActiveLockCount());
	}
}
