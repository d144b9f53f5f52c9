package com.ellaza.android.net.example;

import android.content.Context;

import com.ellaza.android.net.HttpConnectionListener;
import com.ellaza.android.net.HttpHandler;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.ApiServer;

/**
 * Example for com.ellaza.android.net: a GET through an HttpHandler subclass to the API stand-in,
 * then the same GET with the stand-in stopped, answered by the cache.
 * Run: mvn -B -q test -Dtest=CachedGetExample (not one of the tests).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CachedGetExample {

	/** What a library user writes: the values that go into the request headers. */
	static class VersionCheck extends HttpHandler {
		VersionCheck(Context context) {
			// type 3: the reply as a string; method 1: GET; the cache is on by default
			super("example", context, 3, 1);
		}

		public String getSoftVersion() { return "2.0"; }
		public String getIMEI() { return "000000000000000"; }
		public String getIMSI() { return "460000000000000"; }
		public String getPlatform() { return "android"; }
		public String getProduct() { return "example"; }
		public String getMapTag() { return null; }
	}

	private static String fetch(String url) throws InterruptedException {
		final String[] reply = new String[1];
		final CountDownLatch done = new CountDownLatch(1);
		VersionCheck check = new VersionCheck(RuntimeEnvironment.getApplication());
		check.setRequestUrl(url);
		check.setHttpListener(new HttpConnectionListener() {
			public void downloadEnd(HttpHandler handler, Object result) {
				// on the handler's worker thread; null when the request failed
				reply[0] = (String) result;
				done.countDown();
			}
		});
		check.execute();
		done.await(20, TimeUnit.SECONDS);
		return reply[0];
	}

	@Test
	public void run() throws Exception {
		ApiServer api = new ApiServer(0);
		api.start();
		String url = "http://127.0.0.1:" + api.port() + "/maopao/v2.0/updatesoftware";
		System.out.println("from the stand-in: " + fetch(url));
		api.stop();
		System.out.println("from the cache:    " + fetch(url));
	}
}
