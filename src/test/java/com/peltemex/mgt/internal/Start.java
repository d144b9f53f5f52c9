package com.peltemex.mgt.internal;

import android.app.Activity;
import android.content.Intent;

import com.peltemex.mgt.internal.activity.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.CellServer;
import standin.PushServer;

/**
 * The start (README): launches the app as a launcher would, against the stand-ins (API, push and
 * cell positioning), lets its own start run, and writes a PNG of each screen it reaches under
 * target/screens/. Not a test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		Stage stage = new Stage();
		System.out.println("API stand-in on 127.0.0.1:" + stage.server.port());
		PushServer push = new PushServer(PushServer.PORT);
		push.start();
		stage.server.setPushSink(push);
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
		cells.stop();
		push.stop();
		stage.stop();
	}
}
