/*
 * Robolectric tests that drive HttpHandler end to end against a local ApiServer, plus com.sun
 * HttpServer instances set up inside a test. The run helper sets the URL and both listeners, calls
 * execute, and blocks on a latch until downloadEnd returns the result. Every status code given to
 * the state listener is added to the shared states list, which tests compare as a string such as
 * "[200, 400]". In these tests, type 0 returns bytes, 1 a stream and 3 a string; method 1 is GET
 * and 0 is POST. HttpDataCache is reset around each test.
 */
package com.ellaza.android.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.ellaza.android.net.cache.HttpDataCache;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication.Wrapper;

import standin.ApiServer;

/** Each request path of com.ellaza.android.net.HttpHandler, against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HttpHandlerTest {
	private ApiServer api;
	private String base;
	private Context context;
	/**
	 * The list is copy-on-write because the listener adds codes from the handler's pool thread
	 * while the test thread reads them.
	 */
	private final List<Integer> states = new CopyOnWriteArrayList<Integer>();

	/** The subclass a library user writes: the values for the request headers. */
	static class TestHandler extends HttpHandler {
		TestHandler(Context context, int type, int method) {
			super("test", context, type, method);
		}

		public String getSoftVersion() { return "2.0"; }
		public String getIMEI() { return "000000000000000"; }
		public String getIMSI() { return "460000000000000"; }
		public String getPlatform() { return "android"; }
		public String getProduct() { return "lib"; }
		public String getMapTag() { return null; }
	}

	@Before
	public void setUp() {
		api = new ApiServer(0);
		api.start();
		// base is built from api.port() after start, so it follows whatever port the server bound.
		base = "http://127.0.0.1:" + api.port() + "/maopao/v2.0/";
		context = RuntimeEnvironment.getApplication();
		// destory drops the in-memory cache; cacheAnswersWithoutNetwork shows that the disk copy
		// survives it.
		HttpDataCache.destory();
	}

	@After
	public void tearDown() {
		api.stop();
		HttpDataCache.destory();
	}

	/** Runs h on its pool and waits for downloadEnd; the states go to {@link #states}. */
	private Object run(TestHandler h, String url) throws InterruptedException {
		// A one-element array lets the anonymous listener, running on another thread, hand the
		// result back. The latch's countDown makes that write visible after await.
		final Object[] result = new Object[1];
		final CountDownLatch done = new CountDownLatch(1);
		h.setRequestUrl(url);
		h.setHttpHandlerListener(new HttpHandlerStateListener() {
			public void setHttpResponseState(HttpHandler handler, int code) {
				states.add(code);
			}
		});
		h.setHttpListener(new HttpConnectionListener() {
			public void downloadEnd(HttpHandler handler, Object o) {
				result[0] = o;
				done.countDown();
			}
		});
		h.execute();
		// The 20-second limit makes a handler that never calls downloadEnd fail the test instead
		// of hanging.
		assertTrue("downloadEnd not called", done.await(20, TimeUnit.SECONDS));
		return result[0];
	}

	private String version(String ver) throws InterruptedException {
		api.setLatestVersion(ver, "新版本", false);
		// Each call uses a new handler but the same URL, so a cached reply shows up as an older
		// version than the one just set.
		return (String) run(new TestHandler(context, 3, 1), base + "updatesoftware");
	}

	@Test
	public void bytesByGet() throws Exception {
		api.setLatestVersion("2.5", "新版本", false);
		Object o = run(new TestHandler(context, 0, 1), base + "updatesoftware");
		assertTrue(new String((byte[]) o, "utf-8").contains("<ver>2.5</ver>"));
		// One request reports exactly one state, here 200.
		assertEquals("[200]", states.toString());
	}

	@Test
	public void streamByGetIsReadAfterTheRequest() throws Exception {
		api.setLatestVersion("2.4", "新版本", false);
		// The stream is read only after downloadEnd, so this passes only if the returned stream is
		// still readable after the request ends.
		InputStream in = (InputStream) run(new TestHandler(context, 1, 1), base + "updatesoftware");
		assertTrue(new String(in.readAllBytes(), "utf-8").contains("<ver>2.4</ver>"));
	}

	@Test
	public void stringByGet() throws Exception {
		assertTrue(version("2.6").contains("<ver>2.6</ver>"));
	}

	@Test
	public void postWithFormParameters() throws Exception {
		TestHandler h = new TestHandler(context, 3, 0);
		// Caching is off so the second POST to the same URL reaches the server instead of being
		// answered from cache.
		h.setUseCache(false);
		h.addPostParamete("account", "冒泡用户");
		h.addPostParamete("deviceid", "dev-1");
		String xml = (String) run(h, base + "newregister");
		assertTrue(xml, xml.contains("注册成功"));
		h = new TestHandler(context, 3, 0);
		h.setUseCache(false);
		h.addPostParamete("account", "冒泡用户");
		h.addPostParamete("deviceid", "dev-2");
		xml = (String) run(h, base + "newregister");
		// Registering the same account again gets a 400, which reaches downloadEnd as null and
		// adds 400 to states.
		assertNull(xml);
		assertEquals("[200, 400]", states.toString());
	}

	@Test
	public void gzipReplyIsUnpacked() throws Exception {
		HttpServer gz = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		gz.createContext("/", new com.sun.net.httpserver.HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				String accept = String.valueOf(ex.getRequestHeaders().getFirst("Accept-Encoding"));
				// The server compresses only when asked. Getting the compressed text back
				// therefore shows both that the handler sent Accept-Encoding: gzip and that it
				// unpacked the body.
				boolean zip = accept.contains("gzip");
				ex.getResponseHeaders().set("Content-Encoding", zip ? "gzip" : "identity");
				// A length of 0 makes the server use chunked transfer, since the size is unknown
				// before compressing.
				ex.sendResponseHeaders(200, 0);
				OutputStream out = ex.getResponseBody();
				if (zip)
					out = new GZIPOutputStream(out);
				out.write((zip ? "压缩的内容" : "plain").getBytes("utf-8"));
				out.close();
			}
		});
		gz.start();
		try {
			String url = "http://127.0.0.1:" + gz.getAddress().getPort() + "/x";
			assertEquals("压缩的内容", run(new TestHandler(context, 3, 1), url));
			// The query ?b makes a different URL, so this request cannot be answered from the
			// cache entry of the previous one.
			assertEquals("压缩的内容", new String((byte[]) run(new TestHandler(context, 0, 1), url + "?b"), "utf-8"));
		} finally {
			gz.stop(0);
		}
	}

	@Test
	public void cacheAnswersWithoutNetwork() throws Exception {
		assertTrue(version("3.0").contains("<ver>3.0</ver>"));
		// memory
		assertTrue(version("3.1").contains("<ver>3.0</ver>"));
		// disk, after the memory is gone
		HttpDataCache.destory();
		// The server now reports 3.2, but 3.0 comes back, so the disk entry answered.
		assertTrue(version("3.2").contains("<ver>3.0</ver>"));
		// Cache hits still report 200 to the state listener, giving one code per call.
		assertEquals("[200, 200, 200]", states.toString());
	}

	@Test
	public void expiredDiskEntryIsFetchedAgain() throws Exception {
		assertTrue(version("4.0").contains("<ver>4.0</ver>"));
		HttpDataCache.destory();
		File f = HttpDataCache.buildCachedPath(new File(context.getCacheDir(), "net"), base + "updatesoftware");
		// The file for this URL is set 25 hours back. The next call then ignores it and gets 4.1
		// from the server, which shows disk entries of that age count as expired.
		assertTrue(f.setLastModified(System.currentTimeMillis() - 25 * 3600 * 1000L));
		assertTrue(version("4.1").contains("<ver>4.1</ver>"));
	}

	@Test
	public void httpErrorReachesListener() throws Exception {
		// "user" needs credentials: 401, and downloadEnd gets null
		assertNull(run(new TestHandler(context, 3, 1), base + "\r\nuser\n"));
		// The error status is reported once, and downloadEnd receives null.
		assertEquals("[401]", states.toString());
		// nothing listens: an I/O error, reported as 500
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		// Binding and then closing the socket gives a local port with nothing listening, so the
		// connection fails.
		closed.close();
		assertNull(run(new TestHandler(context, 0, 1), "http://127.0.0.1:" + closed.getLocalPort() + "/"));
		assertEquals("[401, 500]", states.toString());
	}

	@Test
	public void networkFeatureStartsAndStopsWhenConnectivityIsLost() throws Exception {
		// as in a new process: the shared receiver keeps the first context it is given
		Field instance = ConnectedReceiver.class.getDeclaredField("instance");
		instance.setAccessible(true);
		// Clearing the static singleton through reflection makes getInstance build a new receiver
		// tied to this test's context.
		instance.set(null, null);
		TestHandler h = new TestHandler(context, 3, 1);
		ConnectedReceiver receiver = ConnectedReceiver.getInstance(context);
		receiver.setConnectionListener(h);
		// The receivers registered before startUsingNetworkFeature are recorded, so the loop below
		// can reach only the ones the feature adds.
		List<Wrapper> registered = shadowOf((Application) context).getRegisteredReceivers();
		receiver.startUsingNetworkFeature();
		assertTrue(receiver.isStartFeature());
		// a lost connection, to the receiver the feature registered
		Intent lost = new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true);
		// No real broadcast is sent; onReceive is called directly on each newly registered
		// receiver with the no-connectivity intent.
		for (Wrapper w : shadowOf((Application) context).getRegisteredReceivers())
			if (!registered.contains(w))
				w.getBroadcastReceiver().onReceive(context, lost);
		// A lost connection clears the started flag.
		assertFalse(receiver.isStartFeature());
	}
}
