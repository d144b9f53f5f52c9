/*
 * Robolectric tests that drive the feed and check-in screens against accounts built through Stage
 * and the Maopao client. Each test first sets up server state with client calls (befriend, post,
 * dig, addComment), then starts an activity, presses views found by id and waits with until for
 * asynchronous loads. It checks the result through the next intent started anywhere in the app,
 * the latest toast or dialog, or by reading data back from the server. The fields set in setUp are
 * shared by every test and helper, and edit stands in for the system by running an editor and
 * handing its result back to the asker.
 */
package com.peltemex.mgt.internal;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.peltemex.mgt.Maopao;
import com.peltemex.mgt.internal.activity.*;
import com.peltemex.mgt.internal.imgtext.ImgInputActivity;
import com.peltemex.mgt.internal.imgtext.InputCommentActivity;
import com.peltemex.mgt.internal.types.Checkin;
import com.peltemex.mgt.internal.types.CheckinResult;
import com.peltemex.mgt.internal.types.History;
import com.peltemex.mgt.internal.types.User;
import com.peltemex.mgt.internal.types.Venue;
import com.peltemex.mgt.internal.imgtext.ImgPageView;
import com.peltemex.mgt.internal.widget.DiggsUsersView;
import com.peltemex.mgt.internal.widget.PagesScrollView;

import java.nio.file.Files;
import java.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Feed and check-in social: the friends feed, check-in details, comments, digs, editors, history, hot pictures, results. */
@RunWith(RobolectricTestRunner.class)
public class FeedTest {
	/**
	 * Owns the app and the server; each test builds its own in setUp and stops it in tearDown.
	 */
	private Stage stage;
	private MaopaoApplication app;
	/**
	 * me is the app's own client, the one the screens use, and bob is a second account posting
	 * through its own client.
	 */
	private Maopao me, bob;
	/**
	 * photo is the path of a temp image file, passed to checkin as the picture whenever a post
	 * should carry one.
	 */
	private String meId, bobId, photo;

	@Before
	public void setUp() throws Exception {
		stage = new Stage();
		app = stage.app;
		me = app.getMaopao();
		meId = stage.signIn("me");
		bob = stage.account("bob");
		// bob's id is read back from the server through his own client, because account() returns
		// only the client.
		bobId = bob.user(null, false, false, null).getId();
		// The decoded bytes are written once per test to a fresh temp .png file, and only its path
		// string is kept.
		photo = Files.write(Files.createTempFile("pic", ".png"), Base64.getDecoder().decode(
				"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGNgYPgPAAEDAQAIicLsAAAAAElFTkSuQmCC")).toString();
	}

	@After
	public void tearDown() {
		stage.stop();
	}

	/** An empty feed leads to adding friends; with friends: trends, a check-in opened, the flip to photos, paging, pull to refresh. */
	@Test
	public void friendsFeedLists() throws Exception {
		final FriendsPaipaiActivity feed = feed();
		// Before any friendship exists the feed shows the no-friends layout; it loads
		// asynchronously, so the test waits for it.
		until(() -> feed.findViewById(R.id.noFriendsLay).getVisibility() == View.VISIBLE);
		click(feed, R.id.noFriendsTv);
		assertEquals(AddFriendsActivity.class.getName(), next().getComponent().getClassName());
		befriend();
		// 21 posts fill one page of 20 and leave one for paging, as the counts below show.
		for (int i = 0; i < 21; i++)
			post(bob, "p" + i, true);
		click(feed, R.id.titleRightBtn);
		final ExpandableListView trends = find(feed.findViewById(R.id.friends_trends_lv), ExpandableListView.class);
		until(() -> trends.getExpandableListAdapter().getGroupCount() > 0);
		assertEquals(20, trends.getExpandableListAdapter().getChildrenCount(0));
		// performItemClick takes a flat position, so child 0 of group 0 is packed and then
		// converted, because group headers also take flat positions.
		trends.performItemClick(null, trends.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0)), 0);
		assertEquals(1, next().getIntExtra("fromType", -1));
		// The tapped list is handed over through the app and not the intent; p20 is the newest of
		// the 21 posts.
		assertEquals("p20", app.getTransCheckins().get(0).getShout());

		click(feed, R.id.titleLeftBtn);
		// The id may name a container, so the ListView is searched for beneath it.
		final ListView paipai = find(view(feed, R.id.friends_paipai_lv), ListView.class);
		until(() -> items(paipai) == 20);
		assertEquals(View.GONE, feed.findViewById(R.id.friends_trends_lv).getVisibility());
		more(paipai);
		until(() -> items(paipai) == 21);
		post(bob, "new", true);
		// Jumps back to the top so that a downward drag is read as a pull-to-refresh rather than a
		// scroll.
		paipai.setSelection(0);
		Stage.run(300);
		swipe(feed.findViewById(R.id.friends_paipai_lv), 50, 450);
		until(() -> "new".equals(((Checkin) paipai.getItemAtPosition(paipai.getHeaderViewsCount())).getShout()));
		// The refresh reloads only the first page: 22 posts exist, but only 20 rows remain, with
		// "new" first.
		assertEquals(20, items(paipai));
	}

	/** The add-password warning, the friend search; on a photo: its links, dig, comment, follow, save, report; deleting one's own. */
	@Test
	public void friendsFeedRow() throws Exception {
		befriend();
		post(me, "mine", true);
		String id = post(bob, "bob pic", true);
		// Eleven other accounts dig and bob comments eleven times, so both "all" links below show
		// the count 11.
		for (int i = 0; i < 11; i++) {
			stage.account("u" + i).dig(id, "checkin", "add");
			bob.addComment(id, "checkin", "c" + i);
		}
		FriendsPaipaiActivity feed = feed();
		final View warn = feed.findViewById(R.id.warning_addPassword);
		until(() -> warn.getVisibility() == View.VISIBLE);
		warn.performClick();
		assertEquals(ModifyUserActivity.class.getName(), next().getComponent().getClassName());
		final EditText search = (EditText) feed.findViewById(R.id.atSearchEt);
		final ListView at = (ListView) feed.findViewById(R.id.atLv);
		// The text is set again on every poll, so the search is retried until its answer fills the
		// list with bob.
		until(() -> {
			search.setText("bo");
			return items(at) == 1;
		});
		row(at, 0).performClick();
		Intent in = next();
		assertEquals(5, in.getIntExtra("fromType", -1));
		assertEquals(bobId, in.getStringExtra("userId"));

		click(feed, R.id.titleLeftBtn);
		final ListView paipai = find(view(feed, R.id.friends_paipai_lv), ListView.class);
		until(() -> items(paipai) == 2);
		// Row 0 is bob's post, made after "mine"; row 1 is the user's own post, which is deleted
		// at the end.
		View r = row(paipai, 0);
		click(r, R.id.userNameTv);
		assertEquals(bobId, next().getStringExtra(UserDetailsActivity.EXTRA_USER_ID));
		click(r, R.id.placeTv);
		// Every post() uses venue 1, so the place link opens venue "1".
		assertEquals("1", next().getStringExtra(VenueActivity.INTENT_EXTRA_VENUE_ID));
		// A single click does not open the picture; two clicks in a row start the image viewer.
		click(r, R.id.centerline);
		click(r, R.id.centerline);
		assertEquals(FetchImageForViewIntent.class.getName(), next().getComponent().getClassName());
		assertEquals("查看所有赞（11个）", text(r, R.id.allDigsTv));
		click(r, R.id.allDigsTv);
		assertEquals(id, ((Checkin) next().getParcelableExtra(CheckinDigListActivity.INTENT_EXTRA_CHECKIN)).getId());
		assertEquals("查看所有评论（11条）", text(r, R.id.allCommentsTv));
		click(r, R.id.allCommentsTv);
		assertEquals(id, next().getStringExtra("checkinId"));

		click(r, R.id.digBtnLay);
		until(() -> "已赞".equals(text(row(paipai, 0), R.id.digTv).trim()));
		// The dig is checked on the server: 11 earlier digs plus this one make 12.
		assertEquals(12, bob.CheckinDetail(id).getStats().getDiggcount());
		click(row(paipai, 0), R.id.commentBtnLay);
		edit(feed, "nice", R.id.titleRightBtn);
		until(() -> "nice".equals(bob.CheckinDetail(id).getComment().get(0).getText()));
		// Menu items on a friend's post: 0 saves the picture, 1 follows and 2 reports after text
		// is typed into the dialog.
		menu(row(paipai, 0), 1);
		toast("已关注");
		assertTrue(me.CheckinDetail(id).getHasConcerned());
		menu(row(paipai, 0), 0);
		toast("图片保存成功！");
		menu(row(paipai, 0), 2);
		((EditText) view(ShadowAlertDialog.getLatestAlertDialog(), R.id.comment_dlg_et)).setText("spam");
		ok();
		toast("举报成功");
		// On the user's own row, item 1 deletes after the dialog is confirmed, leaving one row and
		// an empty history.
		menu(row(paipai, 1), 1);
		ok();
		toast("删除成功");
		assertEquals(1, items(paipai));
		assertTrue(me.history(null, null, null).getHistory().isEmpty());
	}

	private CheckinDetailsNewActivity details(Intent in) throws Exception {
		final CheckinDetailsNewActivity a = start(CheckinDetailsNewActivity.class, in.setClass(app, CheckinDetailsNewActivity.class));
		// && binds tighter than ||, so the wait ends when the pager finishes (an unknown fromType)
		// or once a page is selected and its user name is filled.
		until(() -> a.isFinishing() || pages(a).getSelectedView() != null && !text(a, R.id.userNameTv).isEmpty());
		return a;
	}

	private static PagesScrollView pages(Activity a) {
		// The pager is found by searching the whole window from the decor view.
		return find(a.getWindow().getDecorView(), PagesScrollView.class);
	}

	/** The pager as each caller opens it (a list handed over, a user's check-ins, one check-in), paging ahead; an unknown fromType. */
	@Test
	public void checkinDetailsFromEachCaller() throws Exception {
		befriend();
		for (int i = 0; i < 12; i++)
			post(bob, "b" + i, true);
		// bob's newest check-ins come first, so entry 1 is b10 (b11 is entry 0).
		History three = bob.history("3", null, null);
		String b10 = three.getHistory().get(1).getId();
		for (int type = 0; type <= 8; type++) {
			// The list is set again before each pass, so every fromType starts from the same
			// handed-over list.
			app.setTransCheckins(three.getSinceid(), three.getHistory());
			CheckinDetailsNewActivity a = details(new Intent().putExtra("fromType", type).putExtra("page", 1)
					.putExtra("userId", bobId).putExtra("checkinId", b10));
			// fromType 8 is not one the pager knows, so it finishes at once.
			if (type == 8) {
				assertTrue(a.isFinishing());
				continue;
			}
			PagesScrollView pages = pages(a);
			assertEquals("bob", text(a, R.id.userNameTv));
			// Types 1 and 5 open on b11 whatever the checkinId is; all other known types open on
			// b10.
			assertEquals(type == 1 || type == 5 ? "b11" : "b10", text(pages.getSelectedView(), R.id.checkinWordsTvb));
			// a list pages on from the history (1, 3, 4, 5) or the venue (2) when near its end
			if (type == 1 || type == 5) {
				// For types 1 and 5, selecting page 8 of 10 comes near the end and makes the pager
				// load more.
				until(() -> pages.getAdapter().getCount() == 10);
				pages.setSelection(8);
			}
			// The final count per type: 0 keeps the three handed over, 6 and 7 show only the one
			// check-in, and 1 to 5 reach all 12 of bob's posts.
			final int n = type == 0 ? 3 : type >= 6 ? 1 : 12;
			until(() -> pages.getAdapter().getCount() == n);
		}
	}

	/** On a friend's check-in: dig, comment through InputCommentActivity, follow, save, report, the links; on one's own: the diggers, a reply, deleting the reply and the check-in. */
	@Test
	public void checkinDetailsActions() throws Exception {
		befriend();
		final String id = post(bob, "bob pic", true);
		final CheckinDetailsNewActivity a = details(new Intent().putExtra("fromType", 6).putExtra("checkinId", id));
		click(a, R.id.digBtn);
		// The dig and comment counters are read from the screen after the server answers, so both
		// are waited for.
		until(() -> "1".equals(text(a, R.id.digTv)));
		click(a, R.id.commentBtn);
		edit(a, "good", R.id.sendBtn);
		until(() -> "1".equals(text(a, R.id.commentTv)));
		View page = pages(a).getSelectedView();
		// The comment list sits inside the selected page, so it is searched there and not in the
		// activity.
		assertEquals("good", text(row(find(page, ListView.class), 0), R.id.commentWordsTv));
		menu(a, 1);
		toast("已关注");
		menu(a, 0);
		toast("图片保存成功！");
		menu(a, 2);
		((EditText) view(ShadowAlertDialog.getLatestAlertDialog(), R.id.comment_dlg_et)).setText("spam");
		ok();
		toast("举报成功");
		click(a, R.id.headView);
		assertEquals(bobId, next().getStringExtra(UserDetailsActivity.EXTRA_USER_ID));
		click(page, R.id.addressFrame);
		assertEquals("1", next().getStringExtra(VenueActivity.INTENT_EXTRA_VENUE_ID));
		click(page, R.id.picView);
		click(page, R.id.picView);
		assertEquals(FetchImageForViewIntent.class.getName(), next().getComponent().getClassName());

		// The user's own check-in, dug and commented by bob, brings up the owner-only actions.
		String mine = post(me, "mine", true);
		bob.dig(mine, "checkin", "add");
		bob.addComment(mine, "checkin", "hi");
		final CheckinDetailsNewActivity b = details(new Intent().putExtra("fromType", 6).putExtra("checkinId", mine));
		page = pages(b).getSelectedView();
		click(page, R.id.diggsContentLine);
		assertEquals(mine, ((Checkin) next().getParcelableExtra(CheckinDigListActivity.INTENT_EXTRA_CHECKIN)).getId());
		final ListView comments = find(page, ListView.class);
		// Reply on bob's comment opens the editor; the reply then appears on top, addressed to
		// bob.
		click(row(comments, 0), R.id.replyBtn);
		edit(b, "re", R.id.sendBtn);
		until(() -> "re".equals(text(row(comments, 0), R.id.commentWordsTv)));
		assertEquals("bob", text(row(comments, 0), R.id.toUserNameTv));
		// On the user's own reply the same button asks to delete it, and the row then shows the
		// deleted text.
		click(row(comments, 0), R.id.replyBtn);
		ok();
		until(() -> "该评论已被发表用户删除".equals(text(row(comments, 0), R.id.commentWordsTv)));
		// On one's own check-in, menu item 1 deletes it once confirmed, which empties the history.
		menu(b, 1);
		ok();
		toast("删除成功");
		assertTrue(me.history(null, null, null).getHistory().isEmpty());
	}

	/** Comments paged, a reply through ImgInputActivity (an empty one is not sent), deleting one's own; faces shown as images. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // image files decoded as on a device
	public void commentList() throws Exception {
		final String id = post(bob, "bob pic", true);
		bob.addComment(id, "checkin", "first");
		// 1 + 20 + 1 gives 22 comments; the newest, the user's own with a face, is row 0, and
		// "first" ends up at index 21.
		for (int i = 0; i < 20; i++)
			bob.addComment(id, "checkin", "c" + i);
		me.addComment(id, "checkin", "mine \ue001");
		// no commenter has an avatar: none is fetched (a failed fetch redraws the list, which fetches again, without end)
		Handler main = new Handler(Looper.getMainLooper());
		// The observer is called for every image fetch; the failure is posted to the main looper,
		// so it is raised on the test's thread when until runs the looper.
		app.getImgMan().addObserver((o, url) -> main.post(() -> fail("an avatar fetched for a commenter without one")));
		CommentListActivity a = start(CommentListActivity.class, new Intent(app, CommentListActivity.class).putExtra("checkinId", id));
		final ListView lv = (ListView) a.findViewById(R.id.commentLv);
		until(() -> items(lv) == 20);
		CharSequence face = ((TextView) view(row(lv, 0), R.id.commentWordsTv)).getText();
		assertEquals(1, ((Spanned) face).getSpans(0, face.length(), ImageSpan.class).length);
		more(lv);
		until(() -> items(lv) == 22);
		assertEquals("first", text(row(lv, 21), R.id.commentWordsTv));
		// Once every comment is loaded, the list drops its load-more footer.
		assertEquals(0, lv.getFooterViewsCount()); // at its end
		click(row(lv, 1), R.id.replyBtn);
		edit(a, " ", R.id.titleRightBtn);
		toast("评论内容不能为空！");
		// The server is asked for up to 30 comments, so all 22 are counted and the blank reply is
		// shown to have added none.
		assertEquals(22, me.checkinComments(id, "checkin", "30", null).getComments().size());
		click(row(lv, 1), R.id.replyBtn);
		edit(a, "re", R.id.titleRightBtn);
		// The new reply is the newest comment, so it takes row 0.
		until(() -> "re".equals(text(row(lv, 0), R.id.commentWordsTv)));
		assertEquals("bob", text(row(lv, 0), R.id.toUserNameTv));
		// Row 0 is now the user's own reply, so reply offers its deletion instead.
		click(row(lv, 0), R.id.replyBtn);
		ok();
		until(() -> "该评论已被发表用户删除".equals(text(row(lv, 0), R.id.commentWordsTv)));
	}

	/** The diggers of a check-in; a digger opens the user. */
	@Test
	public void diggerList() throws Exception {
		String id = post(bob, "bob pic", true);
		stage.account("ann").dig(id, "checkin", "add");
		stage.account("cat").dig(id, "checkin", "add");
		CheckinDigListActivity a = start(CheckinDigListActivity.class, new Intent(app, CheckinDigListActivity.class)
				.putExtra(CheckinDigListActivity.INTENT_EXTRA_CHECKIN, me.CheckinDetail(id)));
		final ListView lv = a.getListView();
		until(() -> items(lv) == 2);
		// Diggers are listed newest first: cat dug after ann.
		assertEquals("cat", text(row(lv, 0), R.id.digListItemName));
		click(row(lv, 1), R.id.digListItemName);
		assertEquals("ann", ((User) next().getParcelableExtra(UserDetailsActivity.EXTRA_USER_PARCEL)).getUserName());
	}

	/** Both editors show the draft, return the typed text and faces (shown as images) when done, and a cancel when cancelled. */
	@Test
	public void emojiEditors() throws Exception {
		for (Class<? extends Activity> c : new Class[] { ImgInputActivity.class, InputCommentActivity.class }) {
			// The two editors name their done and cancel buttons differently; img picks which ones
			// to press.
			boolean img = c == ImgInputActivity.class;
			Activity e = start(c, new Intent(app, c).putExtra(ImgInputActivity.intent_key_text, "draft"));
			EditText et = (EditText) e.findViewById(R.id.textEt);
			assertEquals("draft", et.getText().toString());
			et.setText("hi");
			et.setSelection(2);
			click(e, R.id.inputIvBtn);
			Stage.run(300);
			ViewGroup faces = (ViewGroup) find(e.findViewById(R.id.panelLay), ImgPageView.class).getChildAt(0);
			tap(faces.getChildAt(0).findViewById(R.id.gridItem));
			assertEquals("hi\ue001", et.getText().toString());
			assertEquals(1, et.getText().getSpans(0, 3, ImageSpan.class).length);
			click(e, img ? R.id.titleRightBtn : R.id.sendBtn);
			assertEquals(Activity.RESULT_OK, shadowOf(e).getResultCode());
			assertEquals("hi\ue001", shadowOf(e).getResultIntent().getStringExtra(ImgInputActivity.intent_key_text));
			// A fresh editor without a draft is used for the cancel checks.
			e = start(c, new Intent(app, c));
			((EditText) e.findViewById(R.id.textEt)).setText("no");
			click(e, img ? R.id.titleLeftBtn : R.id.cancelBtn);
			assertTrue(e.isFinishing());
			assertEquals(Activity.RESULT_CANCELED, shadowOf(e).getResultCode());
			// no text given and none typed, as on a check-in's first comment
			e = start(c, new Intent(app, c));
			click(e, img ? R.id.titleLeftBtn : R.id.cancelBtn);
			assertTrue(e.isFinishing());
		}
	}

	/** A user's check-ins from the user's page, paged; a row opens the check-in. */
	@Test
	public void userHistory() throws Exception {
		befriend();
		for (int i = 0; i < 21; i++)
			post(bob, "h" + i, false);
		final UserDetailsActivity u = start(UserDetailsActivity.class, new Intent(app, UserDetailsActivity.class)
				.putExtra(UserDetailsActivity.EXTRA_USER_ID, bobId));
		until(() -> "bob".equals(text(u, R.id.userName)));
		click(u, R.id.userHistoryBtn);
		UserHistoryActivity h = (UserHistoryActivity) Stage.follow(u);
		final ListView lv = h.getListView();
		// The history pages by 20, so 21 posts need one more page.
		until(() -> items(lv) == 20);
		more(lv);
		until(() -> items(lv) == 21);
		lv.performItemClick(row(lv, 0), 0, 0);
		Intent in = next();
		// A row opens the details with fromType 6 and the id of the newest check-in.
		assertEquals(6, in.getIntExtra("fromType", -1));
		assertEquals(bob.history(null, null, null).getHistory().get(0).getId(), in.getStringExtra("checkinId"));
	}

	/** Hot pictures from the photo feed's header: 48 of the public photos; a picture opens its check-in. */
	@Test
	public void hotPictures() throws Exception {
		for (int i = 0; i < 50; i++)
			post(bob, "hot" + i, true);
		app.getPrefs().edit().putBoolean("showImg", true).commit();
		FriendsPaipaiActivity feed = feed();
		// With one header, row(lv, -1) selects position 0, the header itself, whose click opens
		// the hot pictures.
		row(find(view(feed, R.id.friends_paipai_lv), ListView.class), -1).performClick();
		HotPictureActivity hot = (HotPictureActivity) Stage.follow(feed);
		final GridView grid = (GridView) hot.findViewById(R.id.hotpicture_gallery);
		// 50 public photos exist but the grid holds 48.
		until(() -> grid.getAdapter().getCount() == 48);
		grid.performItemClick(grid.getChildAt(3), 3, 3);
		CheckinDetailsNewActivity d = details(next());
		// Newest first, positions 0 to 3 are hot49, hot48, hot47 and hot46.
		assertEquals("hot46", text(pages(d).getSelectedView(), R.id.checkinWordsTvb));
	}

	/** The photo pager: every page's header shows the check-in's photo; the screen lets go of its receiver at the end. */
	@Test
	public void hotPictureGallery() throws Exception {
		// The extra lists two ids, an arbitrary "other" and a real check-in, giving the pager two
		// pages.
		Intent in = new Intent().putCharSequenceArrayListExtra("com.peltemex.mgt.internal",
				new java.util.ArrayList<CharSequence>(java.util.Arrays.asList("other", post(bob, "gallery", true))));
		org.robolectric.android.controller.ActivityController<HotPictureGalleryViewPager> c = Robolectric
				.buildActivity(HotPictureGalleryViewPager.class, in).setup();
		final ViewGroup pager = (ViewGroup) c.get().findViewById(R.id.scrollpager);
		final Intent loggedOut = new Intent("com.peltemex.mgt.internal.action.LOGGED_OUT");
		// The count of receivers for the logged-out action is taken before destroy, so the drop by
		// one belongs to this screen.
		int receivers = shadowOf(app).getReceiversForIntent(loggedOut).size();
		until(() -> {
			for (int i = 0; i < pager.getChildCount(); i++)
				if (!pager.getChildAt(i).findViewById(R.id.photoIv).isShown())
					return false;
			// Waits until both pages exist and each page's photo view is shown.
			return pager.getChildCount() == 2;
		});
		c.destroy();
		assertEquals(receivers - 1, shadowOf(app).getReceiversForIntent(loggedOut).size());
	}

	/** Liker names stand side by side, not on top of each other. */
	@Test
	public void likerNames() {
		DiggsUsersView names = new DiggsUsersView(app, null);
		names.InitData(new String[] { "ann", "cat" });
		// Width is fixed at 320 while height is unspecified, so the view picks its own height for
		// layout.
		names.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
		names.layout(0, 0, 320, names.getMeasuredHeight());
		assertTrue(names.getChildAt(1).getLeft() >= names.getChildAt(0).getRight());
	}

	/** MainActivity after a check-in shows its result: scores, badges, the venue's special (opening the venue), the new mayor. */
	@Test
	public void checkinResult() throws Exception {
		// Venue 1, the one the check-in below uses, gets a special, so the result lists it.
		stage.server.addSpecial("1", "冒泡送咖啡");
		org.robolectric.android.controller.ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		CheckinResult r = me.checkin(app, "s1", "1", null, "hi", "2", "0", photo, null);
		// The result is stored in the app, and the new intent to MainActivity is what makes it
		// show the dialog.
		app.setLastResult(r);
		c.newIntent(new Intent(app, MainActivity.class));
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d instanceof ResultDialog && d.isShowing());
		// Four score entries add up to +4; the result also holds two badges and the mayorship.
		assertEquals(4, ((ViewGroup) d.findViewById(R.id.scoreLine)).getChildCount());
		assertEquals("+4", text(d, R.id.scoreTvb));
		assertEquals(2, ((ViewGroup) d.findViewById(R.id.badgeContainer)).getChildCount());
		assertTrue(text(d, R.id.mayorTv).startsWith("你成为了"));
		TextView special = (TextView) ((ViewGroup) d.findViewById(R.id.specialLine)).getChildAt(1);
		assertEquals("冒泡送咖啡", special.getText().toString());
		special.performClick();
		// The special's click opens the venue, passing a partial Venue parcel instead of an id.
		assertEquals("1", ((Venue) next().getParcelableExtra("com.peltemex.mgt.internal.VenueActivity.INTENT_EXTRA_VENUE_PARTIAL")).getId());
	}

	// ---- helpers

	private void befriend() throws Exception {
		// A friendship needs both steps: me asks, then bob approves.
		me.friendSendrequest(bobId, "", null);
		bob.friendApprove(meId);
	}

	/** A public check-in at venue 1 (with the photo when pic); returns its id. */
	private String post(Maopao m, String words, boolean pic) throws Exception {
		// System.nanoTime makes each call's first argument different; the newest entry of m's own
		// history is taken as the one just posted.
		m.checkin(app, "s" + System.nanoTime(), "1", null, words, "2", "0", pic ? photo : null, null);
		return m.history(null, null, null).getHistory().get(0).getId();
	}

	private static FriendsPaipaiActivity feed() {
		// The activity inside MainActivity's tab is returned after two seconds of looper time for
		// its first load.
		FriendsPaipaiActivity feed = (FriendsPaipaiActivity) Stage.tab(Robolectric.buildActivity(MainActivity.class).setup().get());
		Stage.run(2000);
		return feed;
	}

	private static <T extends Activity> T start(Class<T> c, Intent in) {
		T a = Robolectric.buildActivity(c, in).setup().get();
		Stage.run(2000);
		return a;
	}

	@SuppressWarnings("unchecked")
	private static <T extends View> T find(View v, Class<T> type) {
		if (type.isInstance(v))
			return (T) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T t = find(((ViewGroup) v).getChildAt(i), type);
			if (t != null)
				return t;
		}
		return null;
	}

	/** Runs the main looper until cond holds, as Stage.until does, with 100 s of device time. */
	private static void until(java.util.concurrent.Callable<Boolean> cond) throws Exception {
		// Wraps Stage.until in an assertion, so a timeout fails the test instead of passing
		// silently.
		assertTrue(Stage.until(cond, 100000));
	}

	private static String text(Object root, int id) {
		return ((TextView) view(root, id)).getText().toString();
	}

	/** Row i of a list (after its headers), scrolled into view. */
	private static View row(ListView lv, int i) {
		// The child index counts from the first visible row: with one header, i = 0 is adapter
		// position 1, and if the list shows from position 0 that is child 1.
		lv.setSelection(i + lv.getHeaderViewsCount());
		Stage.run(300);
		return lv.getChildAt(i + lv.getHeaderViewsCount() - lv.getFirstVisiblePosition());
	}

	/** The rows of lv without its headers and footers; -1 before it has an adapter. */
	private static int items(ListView lv) {
		// Example: 20 items, one header and a load-more footer give an adapter count of 22 and a
		// result of 20.
		return lv.getAdapter() == null ? -1 : lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
	}

	/** A slow finger move on v from y0 to y1. */
	private static void swipe(View v, int y0, int y1) {
		// Ten moves, each 100 ms apart, so the gesture reads as a slow drag: from 50 to 450 each
		// step moves by 40.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y0, 0));
		for (int i = 1; i <= 10; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_MOVE, 100, y0 + (y1 - y0) * i / 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_UP, 100, y1, 0));
		// The looper then runs for two seconds so any refresh or load the gesture starts can
		// begin.
		Stage.run(2000);
	}

	/** Scrolls lv to its end and drags on, as a user asking for more. */
	private static void more(ListView lv) {
		// Selects the last adapter row (the footer, if any), then drags upward from two thirds to
		// one third of the height.
		lv.setSelection(lv.getAdapter().getCount() - 1);
		Stage.run(300);
		swipe(lv, lv.getHeight() * 2 / 3, lv.getHeight() / 3);
	}

	/** The view id in root (an activity, a dialog or a view). */
	private static View view(Object root, int id) {
		// Any root that is neither an activity nor a dialog is cast to View.
		return root instanceof Activity ? ((Activity) root).findViewById(id)
				: root instanceof Dialog ? ((Dialog) root).findViewById(id) : ((View) root).findViewById(id);
	}

	private static void click(Object root, int id) {
		view(root, id).performClick();
	}

	private static void tap(View v) {
		// A press and release at (1, 1) 50 ms apart, for views that react to touches but not to
		// performClick.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	/** Item which of the "more" menu (operateBtn) in root. */
	private static void menu(Object root, int which) {
		// The more button opens a list dialog, and the shadow clicks the item at that position.
		click(root, R.id.operateBtn);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
	}

	private static void ok() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	private static void toast(final String text) throws Exception {
		until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * Reads the starts of every activity of the app and consumes the intent, so each call sees the
	 * next one.
	 */
	private Intent next() {
		return shadowOf(app).getNextStartedActivity();
	}

	/** In the editor asker opened for a result: text typed (unless null), the button pressed, the answer handed back. */
	private static Activity edit(Activity asker, String text, int button) {
		// The editor's intent is taken from the asker's starts; any class other than
		// ImgInputActivity is treated as InputCommentActivity.
		Intent asked = shadowOf(asker).getNextStartedActivity();
		Class<? extends Activity> c = ImgInputActivity.class.getName().equals(asked.getComponent().getClassName())
				? ImgInputActivity.class : InputCommentActivity.class;
		Activity editor = Robolectric.buildActivity(c, asked).setup().get();
		if (text != null)
			((EditText) editor.findViewById(R.id.textEt)).setText(text);
		click(editor, button);
		// The editor's result is delivered back to the asker by hand, and the looper then runs so
		// the asker can send and reload.
		shadowOf(asker).receiveResult(asked, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		Stage.run(2000);
		return editor;
	}
}
