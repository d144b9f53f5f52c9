package com.peltemex.mgt.internal;

import android.app.Activity;
import android.content.Intent;

import com.peltemex.mgt.internal.activity.MaopaoApplication;
import com.peltemex.mgt.internal.activity.StartActivity;

import java.net.InetAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import standin.ApiServer;
import standin.CellServer;
import standin.PushServer;

/**
 * The start (README): launches the app as a launcher would, against the stand-ins (API, push and
 * cell positioning), lets its own start run, finding the API through its domain detector, and writes
 * a PNG of each screen it reaches under target/screens/. Not a test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		// stubs/hosts puts the API candidates (MaopaoDomainDetector) on 127.0.0.2: the app finds this itself
		ApiServer api = new ApiServer(InetAddress.getByName("127.0.0.2"), 80);
		api.start();
		System.out.println("API stand-in on 127.0.0.2:80");
		PushServer push = new PushServer(PushServer.PORT);
		push.start();
		api.setPushSink(push);
		CellServer cells = new CellServer(CellServer.PORT);
		cells.start();
		System.out.println("push stand-in on 127.0.0.1:" + PushServer.PORT + ", cell stand-in on 127.0.0.1:" + CellServer.PORT);
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Activity screen = Robolectric.buildActivity(StartActivity.class, launch).setup().get();
		for (int i = 1; screen != null && i <= 10; i++) {
			Stage.run(500);
			Stage.shot(screen, i + "-" + screen.getClass().getSimpleName());
			System.out.println("screen " + i + ": " + screen.getClass().getName());
			Activity next = null;
			for (int wait = 0; next == null && wait < 20; wait++) {
				Stage.run(500);
				next = Stage.follow(screen);
			}
			screen = next;
		}
		System.out.println("MAOPAODOMAIN: " + ((MaopaoApplication) RuntimeEnvironment.getApplication()).getPrefs()
				.getString("MAOPAODOMAIN", null));
		cells.stop();
		push.stop();
		api.stop();
	}
}
