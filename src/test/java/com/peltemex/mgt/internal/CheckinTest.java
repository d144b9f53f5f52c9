package com.peltemex.mgt.internal;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.*;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.*;
import android.widget.*;

import com.peltemex.mgt.Maopao;
import com.peltemex.mgt.internal.activity.*;
import com.peltemex.mgt.internal.app.image.CropImage3;
import com.peltemex.mgt.internal.mpcamera.*;
import com.peltemex.mgt.internal.providers.*;
import com.peltemex.mgt.internal.types.*;
import com.peltemex.mgt.internal.widget.ScrollChoiceView;

import java.io.*;
import java.util.Arrays;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

/** Photo and check-in: camera button, filters, gallery, venue picker, the post. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CheckinTest.Lens.class)
public class CheckinTest {
	static final int RED = Color.rgb(200, 60, 30);

	/** The device's camera: its shot goes to the PictureCallback the app registers; broken, it won't open. */
	@Implements(Camera.class)
	public static class Lens extends ShadowCamera {
		static boolean broken;
		@RealObject
		Camera real;

		@Implementation
		protected static Camera open() {
			if (broken)
				throw new RuntimeException("Fail to connect to camera service");
			return ShadowCamera.open(0);
		}

		@Implementation
		protected void takePicture(Camera.ShutterCallback s, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			jpeg.onPictureTaken(jpeg(RED), real);
		}
	}

	/**
	 * The device's MediaStore: one picture in the folder "Camera", no stored thumbnails; its scanner gives
	 * a file's content uri (the system turns an app's file:// output uri into one), which opens the file.
	 */
	public static class Gallery extends ContentProvider {
		static String picture;

		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, MediaStore.Files.getContentUri("external").buildUpon()
					.appendQueryParameter("path", arg).build());
			return out;
		}

		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			return ParcelFileDescriptor.open(new File(uri.getQueryParameter("path")), ParcelFileDescriptor.parseMode(mode));
		}

		public Cursor query(Uri uri, String[] cols, String sel, String[] args, String order) {
			if (!uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI))
				return null;
			MatrixCursor c = new MatrixCursor(cols);
			c.addRow(new Object[] { "7", picture, "b1", "Camera" });
			return c;
		}

		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues v) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	private Stage stage;
	private MaopaoApplication app;
	private String meId;

	@Before
	public void setUp() throws Exception {
		Lens.broken = false;
		stage = new Stage();
		app = stage.app;
		meId = stage.signIn("aa");
	}

	@After
	public void tearDown() {
		stage.stop();
	}

	static byte[] jpeg(int color) {
		Bitmap b = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.JPEG, 95, out);
		return out.toByteArray();
	}

	static File write(File f, byte[] data) throws Exception {
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(data);
		out.close();
		return f;
	}

	/** The colour of a picture file at (x, y) in eighths of its size. */
	static int at(String path, int x, int y) {
		Bitmap b = BitmapFactory.decodeFile(path);
		return b.getPixel(b.getWidth() * x / 8, b.getHeight() * y / 8);
	}

	static boolean near(int c1, int c2) {
		return Math.abs(Color.red(c1) - Color.red(c2)) + Math.abs(Color.green(c1) - Color.green(c2))
				+ Math.abs(Color.blue(c1) - Color.blue(c2)) < 30;
	}

	static boolean gray(int c) {
		return Math.abs(Color.red(c) - Color.blue(c)) < 8 && Math.abs(Color.red(c) - Color.green(c)) < 8;
	}

	static boolean square(String path) {
		Bitmap b = BitmapFactory.decodeFile(path);
		return b.getWidth() == b.getHeight();
	}

	/** A finger down at x1, moved to x2, up there. */
	static void swipe(View v, float x1, float x2) {
		swipe(v, x1, x2, 2);
	}

	static void swipe(View v, float x1, float x2, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_MOVE, x2, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x2, y, 0));
	}

	/** The user stands near 三里屯: a GPS fix for the app's BestLocationListener. */
	void locate() throws Exception {
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(39.9337);
		here.setLongitude(116.4549);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		Stage.until(() -> app.getLastKnownLocation() != null, 10000);
	}

	/** Starts the screen `from` asked a result of, as the system would. */
	static <T extends Activity> T ask(Activity from, Class<T> c) {
		Intent i = shadowOf(from).getNextStartedActivityForResult().intent;
		assertEquals(c.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(c, i).setup().get();
	}

	/** Hands a finished screen's result back to the one that asked for it. */
	static void answer(Activity to, Activity done) {
		assertTrue(done.isFinishing());
		shadowOf(to).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
	}

	static Intent next(Activity from, Class<?> c) {
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(c.getName(), i.getComponent().getClassName());
		return i;
	}

	static boolean started(Activity from, Class<?> c) {
		Intent i = shadowOf(from).peekNextStartedActivity();
		return i != null && c.getName().equals(i.getComponent().getClassName());
	}

	static void until(java.util.concurrent.Callable<Boolean> done) throws Exception {
		Stage.until(done, 30000);
	}

	/** The camera screen's surface comes up, as the window brings it on a device. */
	static void surface(Activity camera) {
		SurfaceView sv = (SurfaceView) camera.findViewById(R.id.cameraSv);
		for (SurfaceHolder.Callback cb : shadowOf(sv).getFakeSurfaceHolder().getCallbacks()) {
			cb.surfaceCreated(sv.getHolder());
			if (!camera.isFinishing())
				cb.surfaceChanged(sv.getHolder(), 0, 480, 640);
		}
	}

	/** CropImgActivity squares what the camera screen gives it; the square's file. */
	static String crop(CameraActivity camera, float dragTo) {
		CropImgActivity crop = ask(camera, CropImgActivity.class);
		View picture = ((ViewGroup) crop.findViewById(R.id.picLay)).getChildAt(0);
		if (dragTo >= 0)
			swipe(picture, picture.getWidth() / 2, dragTo);
		crop.findViewById(R.id.saveBtn).performClick();
		answer(camera, crop);
		return shadowOf(crop).getResultIntent().getStringExtra("savePath");
	}

	/** No camera opens: the asker turns to the system camera, which shoots; CropImage3 crops; the crop's file. */
	static String fallback(Activity asker, int color) throws Exception {
		Lens.broken = true;
		Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
		CameraActivity camera = ask(asker, CameraActivity.class);
		surface(camera);
		answer(asker, camera);
		Intent sys = shadowOf(asker).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, sys.getAction());
		OutputStream shot = asker.getContentResolver().openOutputStream((Uri) sys.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		shot.write(jpeg(color));
		shot.close();
		shadowOf(asker).receiveResult(sys, Activity.RESULT_OK, new Intent());
		CropImage3 crop = ask(asker, CropImage3.class);
		crop.findViewById(R.id.crop_done).performClick();
		answer(asker, crop);
		return shadowOf(crop).getResultIntent().getStringExtra("path");
	}

	static MainActivity cameraButton(MainActivity main) {
		Stage.run(300);
		swipe(((ViewGroup) main.findViewById(R.id.Menu_Container)).getChildAt(2), 2, 2);
		return main;
	}

	Venue venue(String q) throws Exception {
		return app.getMaopao().venues(null, q, null, null).get(0).get(0);
	}

	/** The check-in with these words in a (grouped) list. */
	static Checkin find(Group<?> g, String words) {
		for (Object o : g) {
			Checkin c = o instanceof Group ? find((Group<?>) o, words) : (Checkin) o;
			if (c != null && words.equals(c.getShout()))
				return c;
		}
		return null;
	}

	// The camera button, a shot, squared, on to the filters; when no camera opens: the system camera,
	// CropImage3, the cropped path to the venue picker
	@Test
	public void cameraButtonShotIsSquaredOrFallsBackToSystemCamera() throws Exception {
		MainActivity main = cameraButton(Robolectric.buildActivity(MainActivity.class).setup().get());
		CameraActivity camera = ask(main, CameraActivity.class);
		surface(camera);
		camera.findViewById(R.id.takePicBtn).performClick();
		String square = crop(camera, -1);
		assertTrue(square(square) && near(RED, at(square, 4, 4)));
		assertEquals(square, next(camera, PictureEffectActivity.class).getStringExtra("path"));
		assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
		String path = fallback(cameraButton(main), Color.BLUE);
		assertTrue(near(Color.BLUE, at(path, 4, 4)));
		assertEquals(path, next(main, NearbyVenuesActivity.class).getStringExtra("path"));
	}

	// Each filter changes the picture, "原图" brings it back; the saved one goes to the venue picker
	@Test
	public void filtersChangeThePictureAndTheSavedOneGoesToVenuePicker() throws Exception {
		File shot = write(new File(app.getFilesDir(), "MpCamera/1.jpg"), jpeg(RED));
		Intent in = new Intent(app, PictureEffectActivity.class).putExtra("path", shot.getPath());
		Activity fx = Robolectric.buildActivity(PictureEffectActivity.class, in).setup().get();
		ViewGroup strip = (ViewGroup) fx.findViewById(R.id.scrollContainer);
		ImageView pic = (ImageView) fx.findViewById(R.id.pictureiv);
		Bitmap original = ((BitmapDrawable) pic.getDrawable()).getBitmap();
		assertEquals(7, strip.getChildCount());
		for (int k = 6; k >= 0; k--) {
			strip.getChildAt(k).findViewById(R.id.effectIv).performClick();
			Bitmap shown = ((BitmapDrawable) pic.getDrawable()).getBitmap();
			assertEquals(k == 0, shown == original);
			assertEquals(k == 0, near(RED, shown.getPixel(80, 60)));
		}
		strip.getChildAt(5).findViewById(R.id.effectIv).performClick(); // 黑白
		fx.findViewById(R.id.titleRightBtn).performClick();
		Intent picker = shadowOf(fx).getNextStartedActivityForResult().intent;
		assertEquals(NearbyVenuesActivity.class.getName(), picker.getComponent().getClassName());
		String saved = picker.getStringExtra("path");
		assertTrue(saved.startsWith(Environment.getExternalStorageDirectory() + "/maopao/MpCamera/"));
		assertTrue(gray(at(saved, 4, 4)) && fx.isFinishing());
	}

	// From a venue's "check in here": the system camera's photo comes back filtered to the check-in
	@Test
	public void checkinHerePhotoComesBackFiltered() throws Exception {
		Venue v = venue("太古里");
		Intent in = new Intent(app, VenueActivity.class).putExtra(VenueActivity.INTENT_EXTRA_VENUE_ID, v.getId());
		final VenueActivity venue = Robolectric.buildActivity(VenueActivity.class, in).setup().get();
		until(() -> venue.findViewById(R.id.venueCheckinBtn) != null);
		venue.findViewById(R.id.venueCheckinBtn).performClick();
		Intent toCheckin = next(venue, CheckinActivity.class);
		assertEquals(v.getId(), toCheckin.getStringExtra("venueId"));
		CheckinActivity checkin = Robolectric.buildActivity(CheckinActivity.class, toCheckin).setup().get();
		checkin.findViewById(R.id.titleRightBtn).performClick(); // an empty post is refused, the camera stays
		checkin.findViewById(R.id.getPicBtnIv).performClick();
		fallback(checkin, RED);
		PictureEffectActivity fx = ask(checkin, PictureEffectActivity.class);
		((ViewGroup) fx.findViewById(R.id.scrollContainer)).getChildAt(5).findViewById(R.id.effectIv).performClick();
		fx.findViewById(R.id.titleRightBtn).performClick();
		answer(checkin, fx);
		// the check-in has the filtered photo now: a tap shows it
		checkin.findViewById(R.id.getPicBtnIv).performClick();
		assertTrue(gray(at(next(checkin, ImageViewActivity.class).getData().getPath(), 4, 4)));
	}

	// The gallery from the camera screen, a folder's picture, moved in the square, on to the filters
	@Test
	public void galleryPictureIsSquaredForFilters() throws Exception {
		File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/a.jpg");
		Gallery.picture = write(dcim, jpeg(Color.GREEN)).getPath();
		Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
		CameraActivity camera = Robolectric.buildActivity(CameraActivity.class).setup().get();
		surface(camera);
		camera.findViewById(R.id.galleryBtn).performClick();
		ChooseImgActivity choose = ask(camera, ChooseImgActivity.class);
		ListView folders = (ListView) choose.findViewById(R.id.groupLv);
		assertEquals(1, folders.getAdapter().getCount());
		folders.performItemClick(null, 0, 0);
		((AdapterView<?>) choose.findViewById(R.id.imgGv)).performItemClick(null, 0, 0);
		assertEquals(Gallery.picture, shadowOf(choose).getResultIntent().getData().getPath());
		answer(camera, choose);
		String square = crop(camera, 0); // dragged to the left edge
		assertTrue(square(square) && near(Color.GREEN, at(square, 1, 4)) && !near(Color.GREEN, at(square, 7, 4)));
		assertEquals(square, next(camera, PictureEffectActivity.class).getStringExtra("path"));
	}

	// Search by name from the venue picker, pick one, "next" without one, add one; no match; recent queries
	@Test
	public void venuePickerSearchesNearbyAndHandsTheVenueToCheckin() throws Exception {
		Intent in = new Intent(app, NearbyVenuesActivity.class).putExtra("path", "/sdcard/maopao/MpCamera/1.jpg");
		String path = in.getStringExtra("path");
		NearbyVenuesActivity nearby = Robolectric.buildActivity(NearbyVenuesActivity.class, in).setup().get();
		locate();
		nearby.findViewById(R.id.nearbySearchLay).performClick();
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dlg).getView()).setText("北京");
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Stage.run(100);
		Intent toSearch = shadowOf(nearby).getNextStartedActivityForResult().intent;
		ActivityController<NormalSearchActivity> sc = Robolectric.buildActivity(NormalSearchActivity.class, toSearch).setup();
		NormalSearchActivity search = sc.get();
		final ListView list = (ListView) search.findViewById(R.id.list);
		until(() -> list.getAdapter().getCount() > 1);
		int first = 0;
		while (!(list.getAdapter().getItem(first) instanceof Venue))
			first++;
		Venue nearer = (Venue) list.getAdapter().getItem(first);
		assertEquals("北京站", nearer.getName()); // 北京大学 is further away
		list.performItemClick(null, first, 0);
		Intent pick = next(search, CheckinActivity.class);
		assertEquals(Arrays.asList(nearer.getId(), "北京站", path), Arrays.asList(pick.getStringExtra("venueId"),
				pick.getStringExtra("venueName"), pick.getStringExtra("path")));
		search.findViewById(R.id.titleRightBtn).performClick();
		Intent without = next(search, CheckinActivity.class);
		assertTrue(without.getStringExtra("venueId") == null && path.equals(without.getStringExtra("path")));
		search.findViewById(R.id.addVenueLay).performClick();
		Intent add = next(search, AddVenueActivity.class);
		assertEquals("北京", add.getStringExtra(NormalSearchActivity.INTENT_EXTRA_VENUENAME));
		assertEquals(path, add.getStringExtra("path"));
		// a search the user typed is kept among the recent queries; nothing matches: only "add venue" is left
		sc.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "火星基地"));
		until(() -> list.getAdapter().getCount() == 1);
		assertEquals(View.VISIBLE, search.findViewById(R.id.addVenueLay).getVisibility());
		final Uri suggest = Uri.parse("content://" + VenueQuerySuggestionsProvider.AUTHORITY + "/"
				+ SearchManager.SUGGEST_URI_PATH_QUERY);
		final Cursor[] c = new Cursor[1];
		until(() -> (c[0] = app.getContentResolver().query(suggest, null, " ?", new String[] { "火星" }, null)).moveToFirst());
		assertEquals("火星基地", c[0].getString(c[0].getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
	}

	// Words with a face and an @friend, seen by all, not to Sina, the photo; the result, then the lists
	@Test
	public void checkinWithFaceFriendAndPhotoReachesFeedVenueAndHistory() throws Exception {
		Maopao bb = MaopaoApplication.createMaopao(app);
		String bbId = bb.newRegister("bb", "dev-b").getId();
		bb.setCredentials("bb", "^dev-b");
		bb.friendSendrequest(meId, "", null);
		app.getMaopao().friendApprove(bbId);
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		locate();
		Venue v = venue("太古里");
		File photo = write(new File(Environment.getExternalStorageDirectory(), "maopao/MpCamera/2.jpg"), jpeg(RED));
		Intent in = new Intent(app, CheckinActivity.class).putExtra("venueId", v.getId())
				.putExtra("venueName", v.getName()).putExtra("path", photo.getPath());
		final CheckinActivity checkin = Robolectric.buildActivity(CheckinActivity.class, in).setup().get();
		EditText text = (EditText) checkin.findViewById(R.id.textEt);
		text.setText("好吃");
		text.setSelection(2);
		checkin.findViewById(R.id.inputIvBtn).performClick();
		Stage.run(200);
		ViewGroup faces = (ViewGroup) ((ViewGroup) checkin.findViewById(R.id.facePanelLay)).getChildAt(0);
		View face = ((ViewGroup) ((ViewGroup) faces.getChildAt(2)).getChildAt(0)).getChildAt(0);
		swipe(face.findViewById(R.id.gridItem), 2, 2);
		assertEquals(3, text.length());
		checkin.findViewById(R.id.atIvBtn).performClick();
		UserContact contact = ask(checkin, UserContact.class);
		final ListView friends = (ListView) contact.findViewById(R.id.contactlist);
		until(() -> friends.getAdapter() != null && friends.getAdapter().getCount() > 0);
		friends.performItemClick(null, 0, 0);
		answer(checkin, contact);
		String words = "好吃" + text.getText().charAt(2) + "@bb (bb)";
		assertEquals(words, text.getText().toString());
		// beside sina and qq the slider shows its three stops whole; a tap through the window picks each, 所有人可见 last
		assertEquals(View.VISIBLE, checkin.findViewById(R.id.sinaBtn).getVisibility());
		ScrollChoiceView slider = (ScrollChoiceView) ((ViewGroup) checkin.findViewById(R.id.visiableLay)).getChildAt(0);
		ViewGroup stops = (ViewGroup) slider.findViewById(R.id.ivLine);
		View window = checkin.getWindow().getDecorView();
		int[] at = new int[2];
		for (int i = 0, w = 0; i < stops.getChildCount(); i++) {
			ImageView stop = (ImageView) stops.getChildAt(i);
			assertTrue(slider.getWidth() >= (w += stop.getDrawable().getIntrinsicWidth()));
			stop.getLocationInWindow(at);
			swipe(window, at[0] + stop.getWidth() / 2f, at[0] + stop.getWidth() / 2f, at[1] + stop.getHeight() / 2f);
			assertEquals(i, slider.getChoice());
		}
		checkin.findViewById(R.id.sinaBtn).performClick();
		assertFalse(checkin.getSharedPreferences("InputCheckinInfoActivityPreferences", 0).getBoolean("synchro_sina", true));
		checkin.findViewById(R.id.titleRightBtn).performClick();
		until(() -> started(checkin, MainActivity.class));
		// MainActivity is singleTask: the one under the check-in comes back, with the result
		ComponentName mainName = new ComponentName(app, MainActivity.class);
		assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, app.getPackageManager().getActivityInfo(mainName, 0).launchMode);
		main.newIntent(next(checkin, MainActivity.class));
		Stage.run(200);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ResultDialog && ShadowDialog.getLatestDialog().isShowing());
		Checkin c = find(bb.checkins(null).getCheckin(), words);
		assertEquals("1", c.getPublic());
		assertArrayEquals(jpeg(RED), new java.net.URL(c.getPicurl()).openStream().readAllBytes());
		assertNotNull(find(bb.venueCheckins(v.getId(), null, null), words));
		assertNotNull(find(bb.history(null, meId, null).getHistory(), words));
	}

	/** Whether the check-in post has gone out whole and waits for its answer. */
	static boolean posted() {
		for (StackTraceElement[] st : Thread.getAllStackTraces().values()) {
			String s = Arrays.toString(st);
			if (s.contains("CheckInTask.doInBackground") && s.contains("receiveResponseHeader"))
				return true;
		}
		return false;
	}

	// Over 140 characters is refused; after giving up on a slow post, the same post asks about its session
	@Test
	public void overlongWordsAreRefusedAndTheRetryDoesNotPostTwice() throws Exception {
		Venue v = venue("太古里");
		Intent in = new Intent(app, CheckinActivity.class).putExtra("venueId", v.getId()).putExtra("venueName", v.getName());
		final CheckinActivity checkin = Robolectric.buildActivity(CheckinActivity.class, in).setup().get();
		EditText text = (EditText) checkin.findViewById(R.id.textEt);
		View post = checkin.findViewById(R.id.titleRightBtn);
		text.setText(new String(new char[141]).replace('\0', '好'));
		post.performClick();
		until(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("冒泡内容不能超过140个字", ShadowToast.getTextOfLatestToast());
		text.setText("排队中");
		synchronized (stage.server) { // the stand-in is slow to answer: the user gives up waiting
			post.performClick();
			for (int i = 0; i < 200 && !posted(); i++)
				Thread.sleep(50);
			ShadowDialog.getLatestDialog().cancel();
			Stage.run(200);
		}
		final Maopao me = app.getMaopao();
		until(() -> me.history(null, meId, null).getHistory().size() == 1); // it got there all the same
		assertNull(shadowOf(checkin).getNextStartedActivity());
		post.performClick();
		until(() -> started(checkin, MainActivity.class));
		assertEquals(1, me.history(null, meId, null).getHistory().size());
	}
}
