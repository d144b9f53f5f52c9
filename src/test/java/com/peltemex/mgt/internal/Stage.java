package com.peltemex.mgt.internal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;

import com.peltemex.mgt.Maopao;
import com.peltemex.mgt.internal.activity.MaopaoApplication;
import com.peltemex.mgt.internal.providers.FriendDBHelper;
import com.peltemex.mgt.internal.providers.FriendsDBSynchronous;
import com.peltemex.mgt.util.MaopaoDomainDetector;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivityGroup;

import standin.ApiServer;

/**
 * The host's part for tests and the start: the API stand-in on a free port, the real
 * MaopaoApplication pointed at it, and the main looper run as a device would run it.
 */
public class Stage {
	public final ApiServer server = new ApiServer(0);
	public final MaopaoApplication app;
	private final ExecutorService tasks = Executors.newSingleThreadExecutor();

	public Stage() {
		server.start();
		// as in a new process: no message sync left running by an earlier test, and AsyncTask's
		// one-at-a-time queue holds none of its tasks
		MaopaoApplication.SYNCHRO_MESSAGE_REQUEST_RUNNING = false;
		AsyncTask.setDefaultExecutor(tasks);
		app = (MaopaoApplication) RuntimeEnvironment.getApplication();
		point(app, server);
	}

	/**
	 * Points the app at the stand-in as MaopaoDomainDetector does when it picks a host (store the
	 * domain, then load Maopao), once the detector that the Application's start ran, which finds a
	 * candidate in every run (stubs/hosts), has stored its pick and finished. The main looper does
	 * not run meanwhile, so nothing the start posted reaches the API before.
	 */
	public static void point(MaopaoApplication app, ApiServer server) {
		String ours = "127.0.0.1:" + server.port();
		for (long end = System.nanoTime() + 20_000_000_000L; !detected(app, ours);) {
			if (System.nanoTime() > end)
				throw new IllegalStateException("MaopaoDomainDetector stored no host");
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		app.getPrefs().edit().putString("MAOPAODOMAIN", ours).commit();
		app.initDomain();
		app.loadMaopao();
	}

	/** Whether the detector stored a host other than ours and no thread runs its code any more. */
	private static boolean detected(MaopaoApplication app, String ours) {
		String stored = app.getPrefs().getString("MAOPAODOMAIN", null);
		if (stored == null || stored.equals(ours))
			return false;
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
			for (StackTraceElement frame : stack)
				if (frame.getClassName().startsWith(MaopaoDomainDetector.class.getName()))
					return false;
		return true;
	}

	public void stop() {
		// as logout does: the next test's user opens its own friends database
		FriendDBHelper.getInstance(app).shutDown();
		FriendsDBSynchronous.clear();
		tasks.shutdownNow();
		server.stop();
		try {
			// a task cut short still posts its end (a toast, say) to the looper: let it do so before
			// this test's looper is reset, not into the next test
			tasks.awaitTermination(20, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** The GPS reports a fix next to 北京站 to the listeners the app has registered. */
	public void fix() {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(39.9030);
		l.setLongitude(116.4270);
		l.setAccuracy(30);
		l.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
	}

	/** Signs this phone in as a new ACCOUNT registered from it, as the splash does; returns the user id. */
	public String signIn(String account) throws Exception {
		String id = app.getMaopao().newRegister(account, "dev-" + account).getId();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("dev-" + account);
		app.setDeviceId();
		if (!app.loginWithDeviceId(null))
			throw new IllegalStateException("no login for " + account);
		return id;
	}

	/** Another phone, signed in as a new ACCOUNT registered from it. */
	public Maopao account(String account) throws Exception {
		Maopao m = MaopaoApplication.createMaopao(app);
		m.newRegister(account, "dev-" + account);
		m.setCredentials(account, "^dev-" + account);
		return m;
	}

	/** Runs the main looper for ms of device time, giving background tasks real time too. */
	public static void run(long ms) {
		for (long t = 0; t < ms; t += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(50, java.util.concurrent.TimeUnit.MILLISECONDS);
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/**
	 * Runs the main looper in 100 ms steps until done holds, for at least deviceMs of device time
	 * and at least 20 s of real time: threads in the background need real time, and more of it on
	 * a loaded machine, where a class's first load alone may take seconds. Tells whether it holds.
	 */
	public static boolean until(Callable<Boolean> done, long deviceMs) throws Exception {
		long end = System.nanoTime() + 20_000_000_000L;
		for (long t = 0; !done.call(); t += 100) {
			if (t >= deviceMs && System.nanoTime() > end)
				return false;
			run(100);
		}
		return true;
	}

	/** Starts the activity a screen asked for, as the system would; null if none was asked for. */
	public static Activity follow(Activity from) {
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null)
			return null;
		try {
			Class<? extends Activity> c = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
			return Robolectric.buildActivity(c, next).setup().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Shows the host's current tab as TabHost does: its content activity started as the host's child, its
	 * window inside the host's tabcontent. (Robolectric's TabHost only keeps the tab specs.)
	 */
	public static Activity tab(TabActivity host) {
		Intent in = shadowOf(shadowOf(host.getTabHost()).getCurrentTabSpec()).getContentAsIntent();
		try {
			Class<? extends Activity> c = Class.forName(in.getComponent().getClassName()).asSubclass(Activity.class);
			ActivityController<? extends Activity> child = Robolectric.buildActivity(c, in);
			shadowOf(child.get()).setParent(host);
			child.create().start().postCreate(null).resume();
			((ShadowActivityGroup) Shadow.extract(host)).setCurrentActivity(child.get());
			ViewGroup content = (ViewGroup) host.findViewById(android.R.id.tabcontent);
			content.removeAllViews();
			content.addView(child.get().getWindow().getDecorView());
			return child.get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Draws the activity's window into target/screens/NAME.png. */
	public static void shot(Activity a, String name) throws Exception {
		View v = a.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(Math.max(v.getWidth(), 1), Math.max(v.getHeight(), 1), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		File f = new File("target/screens/" + name + ".png");
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
