/*
 * Shows a feed screen with two pages that the user can flip between: a flat list of checkins with
 * photos, digs and comments (paipai), and an expandable list of checkins grouped by type (trends),
 * with a friend search box over the trends page. AsyncTasks fetch pages from app.getMaopao() and
 * preload images through ImgManager on worker threads. On the UI thread they merge the results
 * into the shared paipaiCheckins and trendsCheckins groups, which the two adapters read. Paging
 * uses the since id that each fetch returns: null reloads from the newest page, a non-null id
 * appends, and a null returned id ends paging. Broadcast receivers and a CheckinObserver keep the
 * lists in step with actions taken elsewhere; all are registered in onCreate and released in
 * onDestroy.
 */
package com.peltemex.mgt.internal.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.peltemex.mgt.internal.R;
import com.peltemex.mgt.internal.control.ClickAction;
import com.peltemex.mgt.internal.control.UITitleBar;
import com.peltemex.mgt.internal.imgtext.ImgInputActivity;
import com.peltemex.mgt.internal.mpcamera.CameraUtil;
import com.peltemex.mgt.internal.mpcamera.Rotate3dAnimation;
import com.peltemex.mgt.internal.providers.FriendDBHelper;
import com.peltemex.mgt.internal.providers.FriendsDBSynchronous;
import com.peltemex.mgt.internal.providers.FriendsTable;
import com.peltemex.mgt.internal.providers.SortedCursor;
import com.peltemex.mgt.internal.types.Checkin;
import com.peltemex.mgt.internal.types.Checkins;
import com.peltemex.mgt.internal.types.Comment;
import com.peltemex.mgt.internal.types.Data;
import com.peltemex.mgt.internal.types.Feed;
import com.peltemex.mgt.internal.types.Group;
import com.peltemex.mgt.internal.types.ResponseData;
import com.peltemex.mgt.internal.types.User;
import com.peltemex.mgt.internal.widget.HighlightSearchText;
import com.peltemex.mgt.internal.widget.ListDragView;
import com.peltemex.mgt.internal.widget.LoadingImgView;
import com.peltemex.mgt.util.CheckinActionManager;
import com.peltemex.mgt.util.ImgManager;
import com.peltemex.mgt.util.NotificationsUtil;
import com.peltemex.mgt.util.SpanFilter;
import com.peltemex.mgt.util.StringFormatters;
import com.peltemex.mgt.util.StringUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Expects to be hosted by a MainActivity, since clearMessageCache casts getParent() to it. The
 * list views, the adapters and trendsCheckins are static so that showTopItem can reach them
 * without an instance; each onCreate replaces them.
 */
public class FriendsPaipaiActivity extends Activity {
	public final static boolean DEBUG = false;
	public final static String TAG = "FriendsPaipaiActivity";
	private static String tag = FriendsPaipaiActivity.class.getSimpleName();

	// 被回复的那条消息id
	private String comment_checkinId;
	/**
	 * Set together with comment_checkinId by inputImgText. It is reset to null after every OK or
	 * cancel result from the input screen, so a later plain comment is not sent as a reply to an
	 * older comment.
	 */
	private String comment_commentId; // 为null，则为新评论，否则为对该评论的回复
	private ImgManager imgMan;
	private MaopaoApplication app;
	private LinearLayout progressLay, noFriendsLay;
	private View trendsLvFooter, paipaiLvFooter;
	private ListDragView paipaiLdv, trendsLdv;
	/**
	 * Created in code in onCreate and handed to paipaiLdv. It is static only so that showTopItem
	 * can reset its adapter.
	 */
	private static ListView paipaiLv;
	private Group<Checkin> paipaiCheckins;
	private static PaipaiAdapter feedAdapter;
	/**
	 * Each outer entry is one checkin type and holds the checkins of that type. TrendsAdapter maps
	 * an outer index to a list group and an inner index to a child row. TrendsTask merges later
	 * pages into this structure by matching getType().
	 */
	private static Group<Group<Checkin>> trendsCheckins;
	private static TrendsAdapter trendsAdapter;
	private static ExpandableListView trendsLv;
	/**
	 * Draft text carried between visits to ImgInputActivity. It is sent back as the initial text,
	 * kept when the input is cancelled, and reset to empty only after a comment posts
	 * successfully.
	 */
	private static String commentWords = "";
	/**
	 * Each running flag is set true in its task's constructor and false in that task's
	 * onPostExecute, and callers test it before creating another task of the same kind.
	 * paipaiBottom is recomputed on every scroll callback of the paipai list.
	 */
	private boolean digRunning = false, paipaiRunning = false,paipaiBottom = false;
	private Handler mHandler;
	private FriendDBHelper friendDBHelper;
	private CheckinActionManager checkinActionManager;
	private CheckinObserver checkinObserver;
	/**
	 * Shorter side of the screen in pixels, set in onCreate. It sizes the square photos in
	 * PaipaiAdapter and the wide thumbnails in TrendsAdapter.
	 */
	private int border;
	private SharedPreferences mSettings;
	private SharedPreferences.Editor editor;
	/**
	 * Request code that ties onActivityResult back to the ImgInputActivity launch in inputImgText.
	 */
	private final int intentInputImg = 1001;
	/**
	 * Paging cursors taken from the last successful fetch of each page. Null means the next fetch
	 * starts over, or that no older page exists. A non-null value is passed to the next task so
	 * that it appends a page.
	 */
	private String paipaiSinceId, trendsSinceId;
	private Button clearBtn;
	private EditText searchAtEt;
	private FriendAdapter friendAdapter;
	private ListView atLv;
	private boolean trendsRunning = false, trendsBottom = false;
	/**
	 * Set on the first onResume so that the friend database sync started there runs once per
	 * instance; onCreate starts its own sync separately.
	 */
	private boolean friendsSynchroed = false;
	private ViewGroup mContainer;
	/**
	 * True shows the paipai page and false the trends page. It is read from the showImg preference
	 * in onCreate and saved each time the left title button flips it.
	 */
	private boolean isShowImg = false;
	private UITitleBar titleBar;

	// 旋转动画后半段：切换页面并转回
	private class SwapView implements Runnable {
		/**
		 * Second half of the page flip, posted by applyRotation once the container has turned
		 * edge-on. It swaps the visible page first and then turns the container from 90 back to 0
		 * degrees with deceleration, so the new page rotates into view.
		 */
		public void run() {
			Log.e(TAG, "Rotate3dAnimation");
			showImgPage(isShowImg);
			// Post a new rotation to the container. (第二次旋转)
			final int winw = getWindowManager().getDefaultDisplay().getWidth();
			final int winh = getWindowManager().getDefaultDisplay().getHeight();
			// Rotates about the screen centre, like applyRotation. setFillAfter keeps the final
			// angle after the animation ends.
			final Rotate3dAnimation rotation = new Rotate3dAnimation(90, 0,
					winw / 2, winh / 2, 0, false, 2);
			rotation.setDuration(500);
			rotation.setFillAfter(true);
			rotation.setInterpolator(new DecelerateInterpolator());
			rotation.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation arg0) {
				}

				public void onAnimationRepeat(Animation arg0) {
				}

				// When the turn completes, starts a full reload (null since id) of the page that
				// isShowImg now selects, unless that page's task is already running.
				public void onAnimationEnd(Animation arg0) {
					if (isShowImg) {
						if (!paipaiRunning)
							(new PaipaiTask(null)).execute();
					} else {
						if (!trendsRunning)
							(new TrendsTask(null)).execute();
					}
				}
			});
			mContainer.startAnimation(rotation);

		}

	}

	/**
	 * First half of the page flip. It rotates mContainer from start to end (the left button passes
	 * 0 and -90) about the screen centre with acceleration over 500 ms. The page swap itself is
	 * done later by SwapView.
	 */
	private void applyRotation(float start, float end) {
		// Find the center of image
		final int winw = getWindowManager().getDefaultDisplay().getWidth();
		final int winh = getWindowManager().getDefaultDisplay().getHeight();
		// Create a new 3D rotation with the supplied parameter
		// The animation listener is used to trigger the next animation)
		final Rotate3dAnimation rotation = new Rotate3dAnimation(start, end,
				winw / 2, winh / 2, 0, true, 2);
		rotation.setDuration(500);
		rotation.setFillAfter(true);
		// 加速插值
		rotation.setInterpolator(new AccelerateInterpolator());
		rotation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation arg0) {
			}

			public void onAnimationRepeat(Animation arg0) {
			}

			public void onAnimationEnd(Animation arg0) {
				// Posting SwapView instead of running it here moves the swap and the second
				// animation to a later message on the UI thread, after this end callback has
				// returned.
				mContainer.post(new SwapView());
			}
		});
		mContainer.startAnimation(rotation);
	}

	/*
	 * 返回图文编辑数据
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			final Intent data) {
		// Only results for intentInputImg are handled. On OK, non-empty text posts a comment or a
		// reply for comment_checkinId; empty text shows a toast and sends nothing. In both
		// branches comment_commentId is cleared afterwards.
		if (requestCode == intentInputImg && resultCode == RESULT_OK) {
			// The returned text overwrites the draft before it is checked, so an empty submit also
			// clears the saved draft.
			commentWords = data.getStringExtra(ImgInputActivity.intent_key_text);
			if (commentWords != null && !commentWords.equals("")) {
				CommentReplyTask commentTask = new CommentReplyTask(
						comment_checkinId, comment_commentId, commentWords);
				commentTask.execute();
			} else {
				Toast.makeText(FriendsPaipaiActivity.this, "评论内容不能为空！",
						Toast.LENGTH_SHORT).show();
			}
			comment_commentId = null;
		} else if (requestCode == intentInputImg && resultCode == RESULT_CANCELED) {
			// A cancelled input screen may still return its text. Keeping it in commentWords lets
			// the next inputImgText call reopen the screen with that draft.
			if (data != null) {

				commentWords = data
						.getStringExtra(ImgInputActivity.intent_key_text);

			}
			comment_commentId = null;
		}
	}

	/**
	 * 重新设置适配器并展开所有分组，刷新列表显示
	 */
	public static void showTopItem() {
		// Setting the adapters again makes both lists rebuild from their data. The expandable list
		// comes back with its groups collapsed, so every group is expanded again. Any exception,
		// for example when onCreate has not yet assigned the static fields, is logged and ignored.
		try {
			trendsLv.setAdapter(trendsAdapter);
			for (int i = 0; i < trendsCheckins.size(); i++) {
				trendsLv.expandGroup(i);
			}
			paipaiLv.setAdapter(feedAdapter);
		} catch (Exception ex) {
			Log.e(tag, ex.toString());
		}
	}

	private void showProgress(boolean show) {
		// The network indicator is turned on in each task's onPreExecute. DigTask and
		// CommentReplyTask leave it on when they succeed and hand over to CheckinDetailTask, which
		// turns it off.
		if (show) {
			titleBar.onNetworkActivityStart();
		} else {
			titleBar.onNetworkActivityEnd();
		}
	}

	private void showImgPage(boolean isImgPage) {
		// Shows exactly one of the two ListDragViews and sets the left button's icon to match. The
		// focus request moves focus onto the page that is now visible.
		if (isImgPage) {
			titleBar.initLeftBtn(null, -1, R.drawable.switch_paipai_btn_bg, true);
			paipaiLdv.setVisibility(View.VISIBLE);
			trendsLdv.setVisibility(View.GONE);
			paipaiLdv.requestFocus();
		} else {
			titleBar.initLeftBtn(null, -1, R.drawable.switch_trends_btn_bg, true);
			trendsLdv.setVisibility(View.VISIBLE);
			paipaiLdv.setVisibility(View.GONE);
			trendsLdv.requestFocus();
		}
	}

	private void clearMessageCache() {
		// Called when each list fetch finishes. When the parent reports
		// getIsCreateFromNotification() as true, it calls setIsCreateformMessage(false) on the
		// parent.
		MainActivity state = (MainActivity) this.getParent();
		if (state.getIsCreateFromNotification()) {
			state.setIsCreateformMessage(false);
		}
	}

	private void showException(Exception ex) {
		// A null exception, from a call that returned null or a failed status without throwing,
		// shows nothing.
		if (ex != null) {
			NotificationsUtil.ToastReasonForFailure(this, ex);
		}
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 注册冒字动态刷新action
		registerReceiver(checkinReceiver, new IntentFilter(
				"com.peltemex.mgt.internal.CHECKIN_REFRESH"));
		// 退出登录，销毁此Activity
		registerReceiver(logOutReceiver, new IntentFilter(
				"com.peltemex.mgt.internal.action.LOGGED_OUT"));
		// The new-message broadcast updates the unread badge from preferences, and the read
		// broadcast resets it to zero; see the receivers at the end of the class.
		registerReceiver(mSynchroNewReceiver, new IntentFilter(
				"com.maopao.new.message"));
		// 取消未读消息数
		registerReceiver(mReadMessageReceiver, new IntentFilter(
				"com.maopao.synchromessage.read"));

		// Must run before every findViewById below, including the one in the worker thread that
		// starts next.
		setContentView(R.layout.friends_paipai_activity);

		app = (MaopaoApplication) getApplication();
		imgMan = ImgManager.getInstance();
		checkinActionManager = app.getCheckinActionManager();
		mSettings = app.getPrefs();
		editor = mSettings.edit();
		checkinObserver = new CheckinObserver();
		checkinActionManager.addObserver(checkinObserver);
		// Created before the worker thread below starts, because that thread posts its view
		// changes through this handler to the UI thread.
		mHandler = new Handler();

		// Runs on a worker thread because app.getMaopao().user(...) is a blocking call. The
		// warning banner opens ModifyUserActivity when it is tapped.
		new Thread() {
			public void run() {

				try {

					final View warnview = findViewById(R.id.warning_addPassword);
					warnview.setOnClickListener(new View.OnClickListener() {
						public void onClick(View arg0) {
							startActivity(new Intent(
									FriendsPaipaiActivity.this,
									ModifyUserActivity.class));
						}
					});
					User user = app.getMaopao().user(null, false, false, null);
					// The banner is shown only when no password is set and the user has at least
					// one checkin or at least one friend. If the user or its stats is null, the
					// exception is caught below and the banner's visibility is left unchanged.
					if (!app.passwordIsNotNull()
							&& (user.getStats().getCheckincount() > 0 || user
									.getStats().getFriendcount().getAll() > 0)) {
						mHandler.post(new Runnable() {

							@Override
							public void run() {
								warnview.setVisibility(View.VISIBLE);
							}
						});

						// One-shot timer: after 10000 ms it cancels itself and posts a task that
						// hides the banner if it is still visible.
						final Timer time = new Timer();
						time.schedule(new TimerTask() {

							@Override
							public void run() {
								time.cancel();
								mHandler.post(new Runnable() {

									@Override
									public void run() {
										if (warnview.getVisibility() == View.VISIBLE)
											warnview.setVisibility(View.GONE);
									}
								});
							}
						}, 10000);

					}
				} catch (Exception ex) {
					Log.e(tag, ex.toString());
				}

			};
		}.start();

		int winw = getWindowManager().getDefaultDisplay().getWidth();
		int winh = getWindowManager().getDefaultDisplay().getHeight();
		// Uses the shorter screen side, so a 480x800 screen gives 480 in both orientations and row
		// photos keep the same size when the screen rotates.
		border = winw > winh ? winh : winw;
		// 初始化冒泡界面
		paipaiLdv = (ListDragView) findViewById(R.id.friends_paipai_lv);
		// The ListView is built in code and given to ListDragView, which reports a completed drag
		// through onDragDownBack, handled below.
		paipaiLv = new ListView(this);
		paipaiLdv.setContentListView(paipaiLv);
		// 热门照片入口
		View hotHeader = LayoutInflater.from(this).inflate(R.layout.paipai_hot_header, null);
		hotHeader.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(FriendsPaipaiActivity.this, HotPictureActivity.class));
			}
		});
		// The header is added before any adapter is set on the list, which ListView requires on
		// older platform versions.
		paipaiLv.addHeaderView(hotHeader);
		paipaiLdv.setOnDragListener(new ListDragView.OnDragListener() {
			@Override
			public void onDragDownBack() {
				if (!paipaiRunning) {
					// A pull-down reload starts from the newest page. Clearing paipaiSinceId first
					// also keeps paging off if the reload fails, because a failed fetch does not
					// set a new id.
					paipaiSinceId = null;
					(new PaipaiTask(null)).execute();
				}
			}
		});
		paipaiLvFooter = LayoutInflater.from(this).inflate(
				R.layout.footerlist, null);
		paipaiCheckins = new Group<Checkin>();
		feedAdapter = new PaipaiAdapter(this);
		paipaiLv.setOnScrollListener(new AbsListView.OnScrollListener(){
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// The list is at the bottom when the last visible row is the last row, counting
				// the header and footer; for example, first 5 plus 7 visible equals a total of 12.
				paipaiBottom = ((firstVisibleItem + visibleItemCount) == totalItemCount);
			}
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// The next page is requested on a scroll-state change while the list is at the
				// bottom, only when no paipai fetch is running and the last fetch returned a since
				// id.
				if (paipaiBottom && !paipaiRunning && paipaiSinceId != null) {
					Log.e(TAG, "onScroll");
					(new PaipaiTask(paipaiSinceId)).execute();
				}
			}
		});
		paipaiLv.setFocusable(false);

		// 初始化动态界面
		trendsLdv = (ListDragView) findViewById(R.id.friends_trends_lv);
		trendsLv = new ExpandableListView(this);
		trendsLdv.setContentListView(trendsLv);
		trendsLdv.setOnDragListener(new ListDragView.OnDragListener() {
			@Override
			public void onDragDownBack() {
				if (!trendsRunning) {
					// Same reload rule as the paipai drag: restart from the newest page and leave
					// paging off if the reload fails.
					trendsSinceId = null;
					(new TrendsTask(null)).execute();
				}
			}
		});
		trendsLv.setHeaderDividersEnabled(false);
		trendsLvFooter = LayoutInflater.from(this).inflate(R.layout.footerlist,
				null);

		// No expand arrow is drawn, because groups are kept expanded by the collapse listener
		// below.
		trendsLv.setGroupIndicator(null);
		trendsCheckins = new Group<Group<Checkin>>();
		trendsAdapter = new TrendsAdapter(this);
		trendsLv.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			// Sends only the tapped checkin to CheckinDetailsNewActivity through
			// app.setTransCheckins, with fromType 1. The group and child positions index
			// trendsCheckins directly. Returning false leaves the click unconsumed.
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				Group<Checkin> children = new Group<Checkin>();
				children.add(trendsCheckins.get(groupPosition).get(childPosition));
				app.setTransCheckins(null, children);
				Intent intent = new Intent(FriendsPaipaiActivity.this,
						CheckinDetailsNewActivity.class);
				intent.putExtra("fromType", 1);
				startActivity(intent);
				return false;
			}
		});
		trendsLv.setOnScrollListener(new AbsListView.OnScrollListener(){

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				trendsBottom = ((firstVisibleItem + visibleItemCount) == totalItemCount);
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (trendsBottom && !trendsRunning && trendsSinceId != null) {
					Log.e(TAG, "onScroll");
					(new TrendsTask(trendsSinceId)).execute();
				}
				// Any scroll of the trends list, not only one that reaches the bottom, also hides
				// the friend search results.
				if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					atLv.setVisibility(View.GONE);
				}
			}});
		trendsLv.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {

			public void onGroupCollapse(int groupPosition) {
				// 分组始终保持展开
				trendsLv.expandGroup(groupPosition);
			}
		});
		trendsLv.setDividerHeight(0);

		isShowImg = mSettings.getBoolean("showImg", false);
		mContainer = (ViewGroup) findViewById(R.id.animaContainer);

		titleBar = (UITitleBar) findViewById(R.id.friends_paipai_titleBar);
		titleBar.setIsNetWorkAction(true);
		titleBar.initTitleImage(R.drawable.title_center_img, true);

		titleBar.setLeftBtnClickListener(new ClickAction() {

			@Override
			public void dealClickAction(View view) {
				// Flips the page flag, starts the first half of the rotation, and saves the new
				// flag right away so the next onCreate opens the same page. The visible page
				// changes later, in SwapView.
				if (isShowImg) {
					isShowImg = false;
				} else {
					isShowImg = true;
				}
				applyRotation(0, -90);
				editor.putBoolean("showImg", isShowImg);
				editor.commit();
			}
		});

		titleBar.setRightBtnClickListener(new ClickAction() {

			@Override
			public void dealClickAction(View view) {
				// Refresh button: reloads the visible page from the newest entries, unless that
				// page's task is running.
				if (isShowImg) {
					if (!paipaiRunning)
						(new PaipaiTask(null)).execute();
				} else {
					if (!trendsRunning)
						(new TrendsTask(null)).execute();
				}
			}
		});
		// The badge starts from the stored unread count, which is 0 when the preference is
		// missing.
		int notifications_message_count = (((MaopaoApplication) getApplication())
				.getPrefs().getInt("notification_synchromessage_count", 0));
		titleBar.initMessageInfo(notifications_message_count);

		progressLay = (LinearLayout) findViewById(R.id.progressLay);
		noFriendsLay = (LinearLayout) findViewById(R.id.noFriendsLay);
		TextView noFriendsTv = (TextView) findViewById(R.id.noFriendsTv);
		noFriendsTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(FriendsPaipaiActivity.this,
						AddFriendsActivity.class);
				startActivity(intent);
			}
		});

		friendDBHelper = FriendDBHelper.getInstance(this);
		View trendsLvHeader = LayoutInflater.from(this).inflate(
				R.layout.search_friend_lv_header, null);
		// measure(0, 0) passes UNSPECIFIED measure specs and yields the header's natural height
		// before layout. atLvLay is padded by that height so the search results begin below the
		// search box that sits in the trends header.
		trendsLvHeader.measure(0, 0);
		LinearLayout atLvLay = (LinearLayout) findViewById(R.id.atLvLay);
		atLvLay.setPadding(0, trendsLvHeader.getMeasuredHeight(), 0, 0);
		atLv = (ListView) findViewById(R.id.atLv);
		trendsLv.addHeaderView(trendsLvHeader);
		// Header row of the search results that shows the match count. It is created once and
		// updated by the text watcher.
		final TextView searchCountTv = new TextView(this);
		searchCountTv.setBackgroundColor(0xff777777);// 深灰色
		atLv.addHeaderView(searchCountTv);
		clearBtn = (Button) trendsLvHeader.findViewById(R.id.clearBtn);
		clearBtn.setVisibility(View.GONE);
		searchAtEt = (EditText) trendsLvHeader.findViewById(R.id.atSearchEt);
		searchAtEt.setBackgroundResource(R.drawable.search_edittext_round_bg);
		clearBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				searchAtEt.setText("");
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(searchAtEt.getWindowToken(),
				// 此处为得到焦点的视图,不一定是edittext
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
		});
		searchAtEt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				trendsLv.requestFocus();
				searchAtEt.requestFocus();
				// Tapping the box while it already holds text shows the result list again in its
				// active style. The trends adapter is reset and every group is re-expanded, the
				// same steps as showTopItem.
				if (searchAtEt.getText().length() > 0) {
					clearBtn.setVisibility(View.VISIBLE);
					searchAtEt.setBackgroundResource(R.drawable.search_edittext_bg);
					atLv.setVisibility(View.VISIBLE);
					trendsLv.setAdapter(trendsAdapter);
					for (int i = 0; i < trendsCheckins.size(); i++) {
						trendsLv.expandGroup(i);
					}
				} else {
					searchAtEt.setBackgroundResource(R.drawable.search_edittext_round_bg);
					clearBtn.setVisibility(View.GONE);
					atLv.setVisibility(View.GONE);
				}
			}
		});
		searchAtEt.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Each edit queries the friend database with the trimmed text. A non-empty cursor
				// goes into the single FriendAdapter, which is created on first use; later cursors
				// are swapped in with changeCursor, which closes the previous one. An empty result
				// closes its cursor and clears the list.
				if (s.length() > 0) {
					Cursor atFriendCursor = friendDBHelper
							.search(FriendsTable.Friend.SEARCH_PROJECTION, s
									.toString().trim());
					if (atFriendCursor != null && atFriendCursor.getCount() > 0) {
						// For example, 3 matching rows show "查询结果：3条记录".
						searchCountTv.setText("查询结果："
								+ atFriendCursor.getCount() + "条记录");
						if (friendAdapter == null) {
							friendAdapter = new FriendAdapter(
									FriendsPaipaiActivity.this,
									atFriendCursor, false);
						} else {
							friendAdapter.changeCursor(atFriendCursor);
						}
						atLv.setAdapter(friendAdapter);
					} else {
						if (atFriendCursor != null)
							atFriendCursor.close();
						searchCountTv.setText("查询结果：0条记录");
						atLv.setAdapter(null);
					}
					clearBtn.setVisibility(View.VISIBLE);
					searchAtEt.setBackgroundResource(R.drawable.search_edittext_bg);
					atLv.setVisibility(View.VISIBLE);
				} else {
					// Emptying the box, whether by typing, clearBtn or onPause, returns it to the
					// round style and hides the results.
					searchAtEt.setBackgroundResource(R.drawable.search_edittext_round_bg);
					clearBtn.setVisibility(View.GONE);
					atLv.setVisibility(View.GONE);
				}
			}
		});
		// Page visibility is set before the first fetch, so the first task fills the page the user
		// sees.
		showImgPage(isShowImg);

		if (isShowImg) {
			if (!paipaiRunning)
				(new PaipaiTask(null)).execute();
		} else {
			if (!trendsRunning)
				(new TrendsTask(null)).execute();
		}
		// Updates the friend database on a worker thread so the search has current data. onResume
		// starts another update on its first call.
		new Thread() {
			public void run() {

				try {
					FriendsDBSynchronous.getInstance(FriendsPaipaiActivity.this)
							.updateFriendDB();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();

	}

	// 实现onResume()方法
	@Override
	protected void onResume() {
		super.onResume();
		if (!friendsSynchroed) {
			friendsSynchroed = true;
			new Thread() {
				public void run() {
					try {
						FriendsDBSynchronous.getInstance(
								FriendsPaipaiActivity.this).updateFriendDB();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.start();
		}

	}

	// 实现onPause()方法
	@Override
	protected void onPause() {
		super.onPause();
		// Setting empty text fires the text watcher, which hides the search results, so returning
		// to the screen shows the plain trends list.
		if (!searchAtEt.getText().toString().equals("")) {
			searchAtEt.setText("");
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the search results and consumes the key when they are shown. Every other
		// key, and Back while the results are hidden, returns false without passing the event to
		// super.onKeyDown.
		boolean backEvent = false;
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& atLv.getVisibility() == View.VISIBLE) {
			atLv.setVisibility(View.GONE);
			backEvent = true;
		}
		return backEvent;
	}

	public void onDestroy() {
		// Reverses each registration made in onCreate: the four receivers and the checkin
		// observer. It then empties both data groups and shuts the friend database helper down.
		super.onDestroy();
		unregisterReceiver(checkinReceiver);
		unregisterReceiver(logOutReceiver);
		checkinActionManager.deleteObserver(checkinObserver);
		unregisterReceiver(mSynchroNewReceiver);
		unregisterReceiver(mReadMessageReceiver);
		paipaiCheckins.clear();
		trendsCheckins.clear();
		friendDBHelper.shutDown();
		System.gc();
		Log.e(tag, "onDestroy");
	}

	/**
	 * Adds a dig to one checkin. digRunning is set at construction and cleared in onPostExecute,
	 * and the dig button tests it. On success it chains to CheckinDetailTask, which reloads the
	 * checkin so its row shows the new dig; on failure it turns the progress indicator off itself.
	 */
	private class DigTask extends AsyncTask<Void, Void, ResponseData> {

		private String checkinId, commandStr, type;
		private Exception ex;

		public DigTask(String checkinId, String commandStr, String type) {
			digRunning = true;
			this.checkinId = checkinId;
			this.commandStr = commandStr;
			this.type = type;
		}

		protected void onPreExecute() {
			showProgress(true);
		}

		protected ResponseData doInBackground(Void... params) {
			ResponseData status = null;
			try {
				Log.e(tag, "DigTask Running");
				// Any exception is kept in ex for the UI thread, and status stays null.
				status = app.getMaopao().dig(checkinId, commandStr, type);
			} catch (Exception ex2) {
				ex = ex2;
			}
			return status;
		}

		@Override
		protected void onPostExecute(ResponseData result) {
			if (result == null || !result.status()) {
				showProgress(false);
				showException(ex);
			} else {
				CheckinDetailTask detailTask = new CheckinDetailTask(checkinId);
				detailTask.execute();
			}
			digRunning = false;
		}
	}

	/**
	 * Fetches one page of the paipai feed. A null lastId reloads from the newest page and replaces
	 * the list; a since id appends the next page to it.
	 */
	private class PaipaiTask extends AsyncTask<Void, Void, Feed> {
		private String lastId;
		private Exception ex;

		public PaipaiTask(String lastId) {
			this.lastId = lastId;
			paipaiRunning = true;
		}

		protected void onPreExecute() {
			// The UI changes are posted to run after the current message. They add the loading
			// footer when it is missing and show the full-screen progress only while the list is
			// empty.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					showProgress(true);
					noFriendsLay.setVisibility(View.GONE);
					if (paipaiLv.getFooterViewsCount() == 0)
						paipaiLv.addFooterView(paipaiLvFooter);
					if (paipaiCheckins.size() == 0) {
						progressLay.setVisibility(View.VISIBLE);
					}
				}
			});
		}

		protected Feed doInBackground(Void... params) {
			Feed feed = null;
			try {
				Log.e(tag, "PaipaiTask Running");
				feed = app.getMaopao().getCheckins(lastId);
			} catch (Exception ex2) {
				ex = ex2;
			}
			// Avatars and photos of the new page are requested from ImgManager here, on the worker
			// thread, with the same boolean flags that the adapter later passes to showImg for
			// each view.
			if (feed != null && feed.getCheckins() != null && feed.getCheckins().size() > 0) {
				for (int i = 0; i < feed.getCheckins().size(); i++) {
					Checkin checkin = feed.getCheckins().get(i);
					imgMan.loadImg(checkin.getUser().getPhoto(), true, null);
					imgMan.loadImg(checkin.getPicurl(), false, null);
				}
			}
			return feed;
		}

		@Override
		protected void onPostExecute(Feed feed) {
			clearMessageCache();
			if (feed != null && feed.getCheckins() != null) {

				// A full reload replaces the data and sets the adapter again so the list rebuilds.
				// An appended page only notifies the adapter, which keeps the scroll position.
				if (lastId == null) {
					paipaiCheckins.clear();
					paipaiCheckins.addAll(feed.getCheckins());
					paipaiLv.setAdapter(feedAdapter);
				} else {
					paipaiCheckins.addAll(feed.getCheckins());
					feedAdapter.notifyDataSetChanged();
				}
				paipaiSinceId = feed.getSinceid();
				// A null since id from the server ends paging: the footer is removed, and the
				// scroll listener stops asking for pages because its check needs a non-null id.
				if (paipaiSinceId == null) {
					try {
						paipaiLv.removeFooterView(paipaiLvFooter);
					} catch (Exception ex0) {
						Log.e(tag, ex0.toString());
					}
				}
			} else {
				// On failure the existing rows and paipaiSinceId are kept, and the footer is
				// removed.
				showException(ex);
				try {
					paipaiLv.removeFooterView(paipaiLvFooter);
				} catch (Exception ex0) {
					Log.e(tag, ex0.toString());
				}
			}
			// The empty-state panel appears when nothing is loaded and no exception was caught. A
			// failed fetch with an empty list shows the error toast instead.
			if (paipaiCheckins.size() == 0 && ex == null) {
				noFriendsLay.setVisibility(View.VISIBLE);
			} else {
				noFriendsLay.setVisibility(View.GONE);
			}

			progressLay.setVisibility(View.GONE);
			showProgress(false);
			paipaiRunning = false;
			paipaiLdv.hideHeader();
		}
	}

	/**
	 * Grouped counterpart of PaipaiTask for the trends page. The server returns checkins in
	 * groups, one group per type.
	 */
	private class TrendsTask extends AsyncTask<Void, Void, Checkins> {
		private String lastId;
		private Exception ex;

		public TrendsTask(String lastId) {
			this.lastId = lastId;
			trendsRunning = true;
		}

		protected void onPreExecute() {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					showProgress(true);
					noFriendsLay.setVisibility(View.GONE);
					if (trendsCheckins.size() == 0) {
						progressLay.setVisibility(View.VISIBLE);
					}
					if (trendsLv.getFooterViewsCount() == 0)
						trendsLv.addFooterView(trendsLvFooter);
				}
			});
		}

		protected Checkins doInBackground(Void... params) {
			Checkins checkins = null;
			try {
				Log.e(tag, "TrendsTask Running");
				checkins = app.getMaopao().checkins(lastId);
			} catch (Exception ex2) {
				ex = ex2;
			}
			if (checkins != null && checkins.getCheckin() != null && checkins.getCheckin().size() > 0) {
				for (int i = 0; i < checkins.getCheckin().size(); i++) {
					Group<Checkin> checkinGroup = checkins.getCheckin().get(i);
					for (int j = 0; j < checkinGroup.size(); j++) {
						Checkin checkin = checkinGroup.get(j);
						imgMan.loadImg(checkin.getUser().getPhoto(), true, null);
						if (checkin.getPicurl() != null) {
							// Photo URLs are rewritten from "625x625" to "150x150", the same
							// rewrite TrendsAdapter applies, so the preloaded image is the one the
							// row requests.
							String picurl = checkin.getPicurl().replace(
									"625x625", "150x150");
							imgMan.loadImg(picurl, true, null);
						}
					}
				}
			}
			return checkins;
		}

		@Override
		public void onPostExecute(Checkins checkins) {
			clearMessageCache();
			// Unlike PaipaiTask, the running flag and the indicators are reset before the data is
			// merged.
			progressLay.setVisibility(View.GONE);
			showProgress(false);
			trendsRunning = false;
			trendsLdv.hideHeader();
			if (checkins != null && checkins.getCheckin() != null) {
				// A page is merged by type: each incoming group's checkins are appended to the
				// existing group whose getType() equals the incoming type, or the group is added
				// at the end when none matches. For example, [A:3, B:2] plus the page [B:1, C:4]
				// gives [A:3, B:3, C:4].
				if (lastId != null) {
					// 找到相同的checkin分类，合并
					boolean findsuccess = false;
					for (int i = 0; i < checkins.getCheckin().size(); i++) {
						Group<Checkin> checkinGroup = checkins.getCheckin().get(i);
						findsuccess = false;
						for (int i2 = 0; i2 < trendsCheckins.size(); i2++) {
							if (trendsCheckins.get(i2).getType()
									.equals(checkinGroup.getType())) {
								findsuccess = true;
								trendsCheckins.get(i2).addAll(checkinGroup);
								break;
							}
						}
						// 没有找到相同的checkin，则添加分类
						if (!findsuccess)
							trendsCheckins.add(checkinGroup);
					}
					trendsAdapter.notifyDataSetChanged();
				} else {
					trendsCheckins.clear();
					trendsCheckins.addAll(checkins.getCheckin());
					trendsLv.setAdapter(trendsAdapter);
				}
				// Expansion runs on both paths, because setAdapter leaves groups collapsed and
				// appended groups start collapsed.
				for (int i = 0; i < trendsCheckins.size(); i++) {
					trendsLv.expandGroup(i);
				}

				trendsSinceId = checkins.getSinceid();
				// A null since id ends paging on the trends page, as it does on the paipai page.
				if (trendsSinceId == null) {
					try {
						trendsLv.removeFooterView(trendsLvFooter);
					} catch (Exception ex0) {
						Log.e(tag, ex0.toString());
					}
				}
			} else {
				showException(ex);
				try {
					trendsLv.removeFooterView(trendsLvFooter);
				} catch (Exception ex0) {
					Log.e(tag, ex0.toString());
				}
			}
			// Same empty-state rule as PaipaiTask: the panel is shown only when no groups are
			// loaded and no exception was caught.
			if (trendsCheckins.size() == 0 && ex == null) {
				noFriendsLay.setVisibility(View.VISIBLE);
			} else {
				noFriendsLay.setVisibility(View.GONE);
			}

		}
	}

	/**
	 * Toggles new-comment notification for one checkin: concerned true sends "del" and false sends
	 * "add". The server's message is shown as a toast either way.
	 */
	private class ConcernTask extends AsyncTask<Void, Void, ResponseData> {

		private String checkinId;
		private boolean concerned;
		private Exception mReason;

		public ConcernTask(String checkinId, boolean concerned) {
			this.checkinId = checkinId;
			this.concerned = concerned;
		}

		protected void onPreExecute() {
			showProgress(true);
		}

		protected ResponseData doInBackground(Void... params) {
			ResponseData responseData = null;
			try {
				responseData = app.getMaopao().concern(checkinId,
						concerned ? "del" : "add");
			} catch (Exception e) {
				mReason = e;
			}
			return responseData;
		}

		@Override
		protected void onPostExecute(ResponseData responseData) {
			if (responseData == null) {
				showException(mReason);
			} else {
				Toast.makeText(FriendsPaipaiActivity.this,
						responseData.getMessage(), Toast.LENGTH_SHORT).show();
				// status() is part of the loop condition, so a failed response only shows its
				// message. On success the matching paipai checkin's flag is flipped, which lets
				// the next showOperateDialog offer the opposite choice.
				for (int i = 0; responseData.status() && i < paipaiCheckins.size(); i++) {
					Checkin checkin = paipaiCheckins.get(i);
					if (checkin.getId().equals(checkinId)) {
						checkin.setHasConcerned(!concerned);
						break;
					}
				}
			}
			showProgress(false);
		}
	}

	/**
	 * Shared by delete (isSelf true, reason "delete") and report (isSelf false, reason typed by
	 * the user). Only a successful delete of the user's own checkin changes the local lists.
	 */
	private class DeleCheckinTask extends AsyncTask<Void, Void, Data> {

		private boolean isSelf;
		private String checkinId, reason;
		private Exception ex;

		public DeleCheckinTask(String checkinId, String reason, boolean isSelf) {
			this.checkinId = checkinId;
			this.reason = reason;
			this.isSelf = isSelf;
		}

		protected void onPreExecute() {
			showProgress(true);
		}

		protected Data doInBackground(Void... params) {
			Data data = null;
			try {
				Log.e(tag, "DeleCheckinTask Running");
				data = app.getMaopao().DeleteCheckin(checkinId, reason);
			} catch (Exception ex2) {
				ex = ex2;
			}
			return data;
		}

		@Override
		protected void onPostExecute(Data result) {
			// A response without a message counts as a failure even when result itself is
			// non-null.
			if (result == null || result.getMessage() == null) {
				showException(ex);
			} else {
				Toast.makeText(FriendsPaipaiActivity.this,
						result.getMessage(), Toast.LENGTH_SHORT).show();
				if (isSelf && result.status()) {
					for (int i = 0; i < paipaiCheckins.size(); i++) {
						if (checkinId.equals(paipaiCheckins.get(i).getId())) {
							paipaiCheckins.remove(i);
							feedAdapter.notifyDataSetChanged();
							break;
						}
					}
					// On the trends page only the first child of the first group is compared, and
					// a match removes that whole group.
					if (trendsCheckins != null && trendsCheckins.size() > 0
							&& trendsCheckins.get(0).get(0) != null
							&& checkinId.equals(trendsCheckins.get(0).get(0)
									.getId())) {
						trendsCheckins.remove(0);
						trendsAdapter.notifyDataSetChanged();
					}
				}
			}
			showProgress(false);
		}
	}

	/**
	 * Receives CheckinActionManager notifications, and getActionType() selects the case. data is a
	 * checkin id String for DelCheckin and RefreshCommentList, and a Checkin for the other types.
	 * Any exception, such as a failed cast, is caught and logged.
	 */
	private class CheckinObserver implements Observer {
		public void update(Observable observable, Object data) {
			try {
				// A delete removes the whole trends group that holds the id, then the matching
				// paipai row.
				if (checkinActionManager.getActionType().equals(
						CheckinActionManager.ActionType.DelCheckin)) {
					Log.e(tag, "ActionType.DelCheckin");
					String checkinId = (String) data;
					if (checkinId == null)
						return;
					for (int i = 0; i < trendsCheckins.size(); i++) {
						for (int i2 = 0; i2 < trendsCheckins.get(i).size(); i2++) {
							if (checkinId.equals(trendsCheckins.get(i).get(i2)
									.getId())) {
								trendsCheckins.remove(i);
								trendsAdapter.notifyDataSetChanged();
								break;
							}
						}
					}
					for (int i = 0; i < paipaiCheckins.size(); i++) {
						if (checkinId.equals(paipaiCheckins.get(i).getId())) {
							paipaiCheckins.remove(i);
							feedAdapter.notifyDataSetChanged();
							break;
						}
					}
				} else if (checkinActionManager.getActionType().equals(
						CheckinActionManager.ActionType.RefreshCheckin)) {
					Log.e(tag, "ActionType.RefreshCheckin");
					Checkin checkin1 = (Checkin) data;
					if (checkin1 == null)
						return;
					String checkinId = checkin1.getId();
					if (checkinId == null)
						return;
					for (int i = 0; i < trendsCheckins.size(); i++) {
						for (int i2 = 0; i2 < trendsCheckins.get(i).size(); i2++) {
							if (checkinId.equals(trendsCheckins.get(i).get(i2)
									.getId())) {
								trendsCheckins.get(i).get(i2)
										.setStats(checkin1.getStats());
								trendsAdapter.notifyDataSetChanged();
								break;
							}
						}
					}
				} else if (checkinActionManager.getActionType().equals(
						CheckinActionManager.ActionType.RefreshCommentList)) {
					Log.e(tag, "ActionType.RefreshCommentList");
					String checkinId = (String) data;
					if (checkinId == null)
						return;
					for (int i = 0; i < paipaiCheckins.size(); i++) {
						if (checkinId.equals(paipaiCheckins.get(i).getId())) {
							CheckinDetailTask detailTask = new CheckinDetailTask(
									checkinId);
							detailTask.execute();
							break;
						}
					}
				} else {
					// Every other action type (the log names Dig and Comment) replaces the stored
					// checkin object with the received one in both lists.
					Log.e(tag, "ActionType.Dig Or ActionType.Comment");
					Checkin checkin1 = (Checkin) data;
					if (checkin1 == null)
						return;
					String checkinId = checkin1.getId();
					if (checkinId == null)
						return;

					for (int i = 0; i < trendsCheckins.size(); i++) {
						for (int i2 = 0; i2 < trendsCheckins.get(i).size(); i2++) {
							if (checkinId.equals(trendsCheckins.get(i).get(i2)
									.getId())) {
								trendsCheckins.get(i).set(i2, checkin1);
								trendsAdapter.notifyDataSetChanged();
								break;
							}
						}
					}
					for (int i = 0; i < paipaiCheckins.size(); i++) {
						if (checkinId.equals(paipaiCheckins.get(i).getId())) {
							paipaiCheckins.set(i, checkin1);
							feedAdapter.notifyDataSetChanged();
							break;
						}
					}
				}
			} catch (Exception ex) {
				Log.e(tag, ex.toString());
			}
		}
	}

	/**
	 * Fetches one checkin and replaces the matching paipai row, which refreshes its digs and
	 * comments. It also turns off the progress indicator that DigTask and CommentReplyTask leave
	 * on.
	 */
	private class CheckinDetailTask extends AsyncTask<Void, Void, Checkin> {

		private String checkinId;
		private Exception ex;

		public CheckinDetailTask(String checkinId) {
			this.checkinId = checkinId;
		}

		protected void onPreExecute() {
			showProgress(true);
		}

		protected Checkin doInBackground(Void... params) {
			Checkin ckdetail = null;
			try {
				Log.e(tag, "CheckinDetailTask Running");
				ckdetail = app.getMaopao().CheckinDetail(checkinId);
			} catch (Exception ex2) {
				ex = ex2;
			}
			return ckdetail;
		}

		@Override
		protected void onPostExecute(Checkin result) {
			// A result without an id is treated as a failure.
			if (result == null || result.getId() == null) {
				showException(ex);
			} else {
				for (int i = 0; i < paipaiCheckins.size(); i++) {
					if (result.getId().equals(paipaiCheckins.get(i).getId())) {
						paipaiCheckins.set(i, result);
						feedAdapter.notifyDataSetChanged();
						break;
					}
				}
			}
			showProgress(false);
		}
	}

	/**
	 * A null commentId comments on the checkin with target type "checkin"; otherwise the text
	 * replies to that comment with type "comment". Success clears the saved draft and reloads the
	 * checkin.
	 */
	private class CommentReplyTask extends
			AsyncTask<Void, Void, ResponseData> {

		private String checkinId, commentId, words;
		private Exception ex;

		public CommentReplyTask(String checkinId, String commentId, String words) {
			this.checkinId = checkinId;
			this.commentId = commentId;
			this.words = words;
		}

		@Override
		protected void onPreExecute() {
			showProgress(true);
		}

		@Override
		protected ResponseData doInBackground(Void... params) {
			ResponseData status = null;
			try {
				Log.e(tag, "CommentReplyTask Running");
				if (commentId == null) {
					status = app.getMaopao().addComment(checkinId, "checkin",
							words);
				} else {
					status = app.getMaopao().addComment(commentId, "comment",
							words);
				}
			} catch (Exception ex2) {
				ex = ex2;
			}
			return status;
		}

		@Override
		protected void onPostExecute(ResponseData result) {
			if (result == null || !result.status()) {
				showProgress(false);
				showException(ex);
			} else {
				commentWords = "";
				CheckinDetailTask detailTask = new CheckinDetailTask(checkinId);
				detailTask.execute();
			}
		}
	}

	/**
	 * Binds paipaiCheckins to rows. Each row shows a photo layout or a text-only layout, at most
	 * 10 dig names and 10 comments as clickable spans, and buttons that start the dig, comment and
	 * operate flows.
	 */
	public class PaipaiAdapter extends BaseAdapter {
		private SpannableString ss;
		private StringBuilder digNamesBuilder;
		private ArrayList<Integer> namesLengths;
		private String digNamesStr;
		/**
		 * Holder of the row currently being bound. It is reassigned on every getView, so it is
		 * valid only during that call.
		 */
		private ViewHolder holder;
		private Context context;
		/**
		 * Spannables for the row being bound. The 10 slots match the 10 comment TextViews that
		 * each row creates.
		 */
		private SpannableString[] commentSs = new SpannableString[10];
		private String commentNamesStr = null;
		private String commentNameStr = null;
		private String clickStr;// 用于ListView中图片双击事件
		/**
		 * Double-tap detection shared by all rows: two taps within 500 ms on the same picture URL
		 * open the full image view.
		 */
		private long clickTime = 0l;

		private class ViewHolder {
			private LoadingImgView headView;// 用户头像
			private ImageView isMayorIv; // 是否是市长
			private TextView userNameTv;
			private TextView atTv, userPlaceTv;
			private FrameLayout photoLayA; // 冒字照片布局A
			private ImageView photoIvA; // 照片A
			private LinearLayout photoLayB;// 冒字照片布局B
			private LinearLayout diggsLine;// 冒过列表
			private LoadingImgView liv;// 照片B
			private TextView checkinTimeTv;// 冒字时间
			private TextView checkinWordsTvA; // 动态A
			private TextView checkinWordsTvB; // 动态B
			private TextView[] commentsTvs;// 评论列表
			private TextView diggsListTv, allDigsTv, allCommentsTv;// 赞列表List,赞其他,评论其他
			private ImageView digIv;
			private TextView digTv;
			private FrameLayout centerFrame;// 可点击区域
			private LinearLayout digBtnLay, commentBtnLay;// 赞按钮，评论按钮
			private LinearLayout commentsLine, commentListLine;// 评论布局,评论列表布局
			private Button operateBtn;// 编辑按钮
		}

		public PaipaiAdapter(Context context) {
			this.context = context;
		}

		/**
		 * 初始化Dig列表Spannable字符串，点击用户名查看用户详情
		 * 
		 * @param checkin
		 *            参数值
		 */
		private void setDigSpannableString(Checkin checkin, ViewHolder holder) {

			// Builds "name1，name2…" from at most the first 10 digs and puts a UserDetailSpan over
			// each name. Offsets advance by the name length plus one for the separator; for
			// example, the names "ab" and "cde" give "ab，cde" with spans [0,2) and [3,6).
			digNamesBuilder = new StringBuilder();
			namesLengths = new ArrayList<Integer>();
			int max = 10;
			if (checkin.getDigs().size() <= 10)
				max = checkin.getDigs().size();
			for (int j = 0; j < max; j++) {
				digNamesBuilder.append(checkin.getDigs().get(j).getUser()
						.getUserName()
						+ "，");
				int len = checkin.getDigs().get(j).getUser().getUserName()
						.length();
				namesLengths.add(len);
			}
			digNamesStr = digNamesBuilder.toString();
			// Drops the trailing separator. This needs at least one dig, otherwise substring(0,
			// -1) throws; getView calls this method only for a non-empty dig list.
			digNamesStr = digNamesStr.substring(0, (digNamesStr.length() - 1));
			ss = new SpannableString(digNamesStr);
			int len = 0;
			for (int j = 0; j < max; j++) {
				len += namesLengths.get(j);
				ss.setSpan(new UserDetailSpan(context, checkin.getDigs()
						.get(j).getUser()), len - namesLengths.get(j),
						len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				len++;
			}
			StringUtils.develiverSpannable(ss, context,
					holder.diggsListTv.getTextSize());
			holder.diggsListTv.setText(ss);
			// LinkMovementMethod is what passes taps on to the ClickableSpans.
			holder.diggsListTv.setMovementMethod(LinkMovementMethod
					.getInstance());
		}

		/**
		 * 初始化为Comment列表Spannable字符串，并且设置评论人的回复操作
		 * 
		 * @param checkin
		 *            参数值
		 */
		private void setCommentSpannableString(final Checkin checkin,
				ViewHolder holder) {

			// Fills the first min(10, comment count) TextViews and hides the rest. The author's
			// name span is UserDetailOrReplySpan (details or reply) for other users and
			// UserDetailSpan for the current user.
			int max = 0;
			if (checkin.getComment().size() > 10)
				max = 10;
			else {
				max = checkin.getComment().size();
			}

			for (int j = 0; j < max; j++) {
				Comment mComment = checkin.getComment().get(j);
				// The name is trimmed once, and the trimmed length sets the span ends, so the
				// spans line up with the text built from it.
				commentNameStr = mComment.getUser().getUserName().trim();
				// 有回复目标
				if (mComment.getToUser() != null) {
					commentNamesStr = commentNameStr + " 回复 "
							+ mComment.getToUser().getUserName() + "："
							+ mComment.getText();
					commentSs[j] = new SpannableString(commentNamesStr);
					if (!app.isMe(mComment.getUser().getId())) {
						commentSs[j].setSpan(new UserDetailOrReplySpan(
								mComment.getDeleteflag(), checkin.getId(),
								mComment.getId(), mComment.getUser()), 0,
								commentNameStr.length(),
								Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					} else {
						commentSs[j].setSpan(
								new UserDetailSpan(context, mComment.getUser()),
								0, commentNameStr.length(),
								Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
					// The reply target's name starts after the author's name and " 回复 ", which is
					// 4 characters; for example, author "ab" puts the target span at [6, 6 +
					// target name length).
					commentSs[j].setSpan(new UserDetailSpan(context, mComment
							.getToUser()),
							commentNameStr.length() + 4,
							commentNameStr.length() + 4
									+ mComment.getToUser().getUserName()
											.length(),
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				} else {
					// 无回复目标
					commentNamesStr = commentNameStr
							+ "："
							+ checkin.getComment().get(j).getText().trim();
					commentSs[j] = new SpannableString(commentNamesStr);
					if (!app.isMe(mComment.getUser().getId())) {
						commentSs[j].setSpan(new UserDetailOrReplySpan(
								mComment.getDeleteflag(), checkin.getId(),
								mComment.getId(), mComment.getUser()), 0,
								commentNameStr.length(),
								Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					} else {
						commentSs[j].setSpan(
								new UserDetailSpan(context, mComment.getUser()),
								0, commentNameStr.length(),
								Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				}
				StringUtils.develiverSpannable(commentSs[j], context,
						holder.commentsTvs[j].getTextSize());
				holder.commentsTvs[j].setText(commentSs[j]);
				holder.commentsTvs[j].setMovementMethod(LinkMovementMethod
						.getInstance());
				holder.commentsTvs[j].setVisibility(View.VISIBLE);
			}
			// Hides the unused slots, so a recycled row does not show another checkin's comments.
			for (int j = max; j < 10; j++) {
				holder.commentsTvs[j].setVisibility(View.GONE);
			}
		}

		public int getCount() {
			return paipaiCheckins.size();
		}

		public Object getItem(int position) {
			return paipaiCheckins.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses the ViewHolder kept in convertView's tag. A new row builds its 10 comment
		 * TextViews once and sizes its photo views as a square of border - 20 pixels, for example
		 * 460x460 when border is 480.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.friends_paipai_lv_adapter, null);
				holder = new ViewHolder();
				holder.headView = (LoadingImgView) convertView
						.findViewById(R.id.headView);
				holder.isMayorIv = (ImageView) convertView
						.findViewById(R.id.isMayorIv);
				holder.userNameTv = (TextView) convertView
						.findViewById(R.id.userNameTv);
				holder.atTv = (TextView) convertView.findViewById(R.id.atTv);
				holder.userPlaceTv = (TextView) convertView
						.findViewById(R.id.placeTv);
				holder.checkinTimeTv = (TextView) convertView
						.findViewById(R.id.timeTv);
				holder.centerFrame = (FrameLayout) convertView
						.findViewById(R.id.centerline);
				LinearLayout.LayoutParams picParam = new LinearLayout.LayoutParams(
						border - 20, border - 20);
				holder.photoLayA = (FrameLayout) convertView
						.findViewById(R.id.photoLayA);
				holder.photoIvA = (ImageView) convertView
						.findViewById(R.id.photoIvA);
				holder.photoIvA.setLayoutParams(picParam);
				holder.checkinWordsTvA = (TextView) convertView
						.findViewById(R.id.checkinWordsTva);
				holder.checkinWordsTvA.setMovementMethod(LinkMovementMethod
						.getInstance());
				holder.checkinWordsTvA.setLayoutParams(picParam);
				holder.liv = (LoadingImgView) convertView
						.findViewById(R.id.picView);
				holder.liv.setLayoutParams(picParam);
				holder.photoLayB = (LinearLayout) convertView
						.findViewById(R.id.photoLayB);
				holder.checkinWordsTvB = (TextView) convertView
						.findViewById(R.id.checkinWordsTvb);
				holder.checkinWordsTvB.setMovementMethod(LinkMovementMethod
						.getInstance());
				LinearLayout.LayoutParams moreLayParam = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				moreLayParam.setMargins(0, 0, 0, 10);
				holder.diggsLine = (LinearLayout) convertView
						.findViewById(R.id.diggsLine);
				holder.diggsListTv = (TextView) convertView
						.findViewById(R.id.diggsListTv);
				holder.diggsListTv.setPadding(0, 0, 0, 10);
				holder.allDigsTv = (TextView) convertView
						.findViewById(R.id.allDigsTv);
				holder.allDigsTv.setLayoutParams(moreLayParam);
				holder.commentsLine = (LinearLayout) convertView
						.findViewById(R.id.commentsLine);
				holder.commentListLine = (LinearLayout) convertView
						.findViewById(R.id.commentsListLine);
				holder.commentsTvs = new TextView[10];
				for (int j = 0; j < 10; j++) {
					holder.commentsTvs[j] = new TextView(context);
					holder.commentsTvs[j].setTextColor(Color.BLACK);
					holder.commentsTvs[j].setPadding(0, 0, 0, 10);
					holder.commentListLine.addView(holder.commentsTvs[j]);
				}
				holder.allCommentsTv = (TextView) convertView
						.findViewById(R.id.allCommentsTv);
				holder.allCommentsTv.setLayoutParams(moreLayParam);
				holder.digBtnLay = (LinearLayout) convertView
						.findViewById(R.id.digBtnLay);
				holder.digIv = (ImageView) convertView
						.findViewById(R.id.digIv);
				holder.digTv = (TextView) convertView
						.findViewById(R.id.digTv);
				holder.commentBtnLay = (LinearLayout) convertView
						.findViewById(R.id.commentBtnLay);
				holder.operateBtn = (Button) convertView
						.findViewById(R.id.operateBtn);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final int index = position;
			final Checkin checkin = (Checkin) getItem(index);
			// Placeholder avatar chosen by gender. Any value other than "male", including null,
			// gets the girl placeholder.
			int defImg = "male".equals(checkin.getUser().getGender()) ? R.drawable.blank_boy
					: R.drawable.blank_girl;
			holder.headView.showImg(checkin.getUser().getPhoto(), 0, defImg,
					defImg, true);
			// Rows with a picture use layout B (the photo with optional text under it). Rows
			// without one use layout A, where the text fills the square. The unused layout is
			// hidden because row views are recycled.
			if (checkin.getPicurl() != null) {
				holder.liv.showImg(checkin.getPicurl(), 0,
						-1, R.drawable.load_img_failed_bg, false);
				if (checkin.getShout() != null
						&& !checkin.getShout().trim().equals("")) {
					SpannableString shoutSS = SpanFilter.filterTopic(context,
							checkin.getShout(), true);
					shoutSS = SpanFilter.filterAt(context, shoutSS, true);
					StringUtils.develiverSpannable(shoutSS, context,
							holder.checkinWordsTvB.getTextSize());
					holder.checkinWordsTvB.setText(shoutSS);
					holder.checkinWordsTvB.setVisibility(View.VISIBLE);
				} else {
					holder.checkinWordsTvB.setVisibility(View.GONE);
				}
				holder.photoLayB.setVisibility(View.VISIBLE);
				holder.photoLayA.setVisibility(View.GONE);
			} else {
				if (checkin.getShout() != null
						&& !checkin.getShout().trim().equals("")) {
					SpannableString shoutSS = SpanFilter.filterTopic(context,
							checkin.getShout(), true);
					shoutSS = SpanFilter.filterAt(context, shoutSS, true);
					StringUtils.develiverSpannable(shoutSS, context,
							holder.checkinWordsTvA.getTextSize());
					holder.checkinWordsTvA.setText(shoutSS);
					holder.checkinWordsTvA.setVisibility(View.VISIBLE);
				} else {
					holder.checkinWordsTvA.setVisibility(View.GONE);
				}
				holder.photoLayB.setVisibility(View.GONE);
				holder.photoLayA.setVisibility(View.VISIBLE);
			}

			if (checkin.ismayor()) {
				holder.isMayorIv.setVisibility(View.VISIBLE);
			} else {
				holder.isMayorIv.setVisibility(View.GONE);
			}
			// Appending "" turns a null user name into the text "null" instead of throwing.
			SpannableString userNameSs = new SpannableString(checkin.getUser()
					.getUserName() + "");
			StringUtils.develiverSpannable(userNameSs, context,
					holder.userNameTv.getTextSize());
			holder.userNameTv.setText(userNameSs);
			holder.userNameTv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context,
							UserDetailsActivity.class);
					// The user's own profile is opened with the EXTRA_USER_NONE key and other
					// users with EXTRA_USER_ID; both extras carry the user id.
					if (app.isMe(checkin.getUser().getId())) {
						intent.putExtra(
								"com.peltemex.mgt.internal.UserDetailsActivity.EXTRA_USER_NONE",
								checkin.getUser().getId());
					} else {
						intent.putExtra(
								"com.peltemex.mgt.internal.UserDetailsActivity.EXTRA_USER_ID", checkin
										.getUser().getId());
					}
					context.startActivity(intent);
				}
			});

			if (checkin.getVenue() != null) {
				SpannableString userPlaceSs = new SpannableString(
						checkin.getVenue().getName() + "");
				StringUtils.develiverSpannable(userPlaceSs, context,
						holder.userPlaceTv.getTextSize());
				holder.userPlaceTv.setText(userPlaceSs);
				holder.userPlaceTv.setVisibility(View.VISIBLE);
				holder.atTv.setVisibility(View.VISIBLE);
			} else {
				// Cleared and hidden so a recycled row does not show another checkin's venue.
				holder.userPlaceTv.setText(null);
				holder.userPlaceTv.setVisibility(View.GONE);
				holder.atTv.setVisibility(View.GONE);
			}

			// Set on every row. When the venue is null the view is GONE, so it cannot be tapped.
			holder.userPlaceTv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, VenueActivity.class);
					intent.putExtra("com.peltemex.mgt.internal.VenueActivity.INTENT_EXTRA_VENUE_ID",
							checkin.getVenue().getId());
					context.startActivity(intent);
				}
			});

			holder.checkinTimeTv.setText(StringFormatters.getDateAge(null,
					checkin.getCreated(), app.isMe(checkin.getUser())));

			holder.centerFrame.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// A single tap only records the time and URL. A second tap on the same URL
					// within 500 ms opens FetchImageForViewIntent, or shows a toast while
					// ImgManager is still loading that URL. Rows without a picture ignore taps.
					if (checkin.getPicurl() != null) {
						if (System.currentTimeMillis() - clickTime < 500
								&& checkin.getPicurl().equals(clickStr)) {
							if (imgMan.isLoading(checkin.getPicurl()))
								Toast.makeText(context, "图片正在下载中！",
										Toast.LENGTH_SHORT).show();
							else {
								Intent intent = new Intent(context,
										FetchImageForViewIntent.class);
								intent.putExtra(
										"com.peltemex.mgt.internal.FetchImageForViewIntent.IMAGE_URL",
										checkin.getPicurl());
								startActivity(intent);
								Log.e(tag, "FetchImageForViewIntent");
							}
						}
						clickTime = System.currentTimeMillis();
						clickStr = checkin.getPicurl();// 用于设定String相同判断
					}
				}
			});

			if (checkin.getDigs() != null && checkin.getDigs().size() > 0) {
				setDigSpannableString(checkin, holder);
				holder.diggsLine.setVisibility(View.VISIBLE);
				// The all-digs link appears when the server count exceeds the 10 names shown. It
				// passes the whole checkin to CheckinDigListActivity.
				if (checkin.getStats().getDiggcount() > 10) {
					holder.allDigsTv.setVisibility(View.VISIBLE);
					holder.allDigsTv.setText("查看所有赞（"
							+ checkin.getStats().getDiggcount() + "个）");
					holder.allDigsTv
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Intent intent = new Intent(context,
											CheckinDigListActivity.class);
									intent.putExtra(
											"com.peltemex.mgt.internal.CheckinDigListActivity.INTENT_EXTRA_CHECKIN",
											checkin);
									startActivity(intent);
								}
							});
				} else {
					holder.allDigsTv.setVisibility(View.GONE);
				}
			} else {
				holder.diggsLine.setVisibility(View.GONE);
			}

			if (checkin.HasDigged()) {
				holder.digIv.setImageResource(R.drawable.dig_y);
				holder.digTv.setText("已赞");
				holder.digBtnLay
						.setBackgroundResource(R.drawable.dig_selected);
			} else {
				holder.digIv.setImageResource(R.drawable.dig_n);
				holder.digTv.setText("   赞");
				holder.digBtnLay
						.setBackgroundResource(R.drawable.dig_comment_btn_bg);
			}
			holder.digBtnLay.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A checkin the user has already dug, or a dig still in flight, ignores the
					// tap; this button cannot undo a dig.
					if (checkin.HasDigged() || digRunning)
						return;
					DigTask digTask = new DigTask(checkin.getId(), "checkin",
							"add");
					digTask.execute();
				}
			});

			if (checkin.getComment() != null && checkin.getComment().size() > 0) {
				setCommentSpannableString(checkin, holder);
				holder.commentsLine.setVisibility(View.VISIBLE);
				// Same rule as the digs: a link to the full list when the server count exceeds the
				// 10 comments shown.
				if (checkin.getStats().getCommentcount() > 10) {
					holder.allCommentsTv.setVisibility(View.VISIBLE);
					holder.allCommentsTv.setText("查看所有评论（"
							+ checkin.getStats().getCommentcount() + "条）");
					holder.allCommentsTv
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Intent intent = new Intent(context,
											CommentListActivity.class);
									intent.putExtra("checkinId",
											checkin.getId());
									startActivity(intent);
								}
							});
				} else {
					holder.allCommentsTv.setVisibility(View.GONE);
				}
			} else {
				holder.commentsLine.setVisibility(View.GONE);
			}

			holder.commentBtnLay.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A null comment id starts a new comment on the checkin rather than a reply.
					inputImgText(checkin.getId(), null);
				}
			});
			holder.operateBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showOperateDialog(checkin);
				}
			});
			return convertView;
		}

		/**
		 * Opens the user's detail screen with the User object as a parcel. The activity is started
		 * through the outer activity rather than the stored context.
		 */
		private class UserDetailSpan extends ClickableSpan {
			private User mUser;
			private Context context;

			public UserDetailSpan(Context context, User mUser) {
				this.context = context;
				this.mUser = mUser;
			}

			@Override
			public void onClick(View widget) {
				Intent intent = new Intent(context, UserDetailsActivity.class);
				intent.putExtra("com.peltemex.mgt.internal.UserDetailsActivity.EXTRA_USER_PARCEL", mUser);
				startActivity(intent);
			}

			@Override
			public void updateDrawState(TextPaint ds) {
				// Link-coloured text without underline, shared by both span types.
				ds.setColor(Color.rgb(15, 147, 184));
				ds.setUnderlineText(false);
			}
		}

		/**
		 * Carries what the user-or-reply dialog needs. deled comes from the comment's
		 * getDeleteflag() and removes the reply choice.
		 */
		private class UserDetailOrReplySpan extends ClickableSpan {
			private User user;
			private String checkinId;
			private String commentid;
			private boolean deled;

			public UserDetailOrReplySpan(boolean deled, String checkinId,
					String commentid, User mUser) {
				this.deled = deled;
				this.checkinId = checkinId;
				this.commentid = commentid;
				this.user = mUser;
			}

			@Override
			public void onClick(View widget) {
				showUserDetailOrReplyDialog(deled, checkinId, commentid, user);
			}

			public void updateDrawState(TextPaint ds) {
				ds.setColor(Color.rgb(15, 147, 184));
				ds.setUnderlineText(false);
			}
		}
	}

	private void inputImgText(String checkinId, String commentId) {
		// Records which checkin and which comment the result will target; onActivityResult reads
		// both fields back. It then opens ImgInputActivity with the new-comment or reply title and
		// the saved draft.
		comment_checkinId = checkinId;
		comment_commentId = commentId;
		String title = comment_commentId == null ? "添加评论" : "回复评论";
		Intent intent = new Intent(FriendsPaipaiActivity.this,
				ImgInputActivity.class);
		intent.putExtra(ImgInputActivity.intent_key_title, title);
		intent.putExtra(ImgInputActivity.intent_key_text, commentWords);
		startActivityForResult(intent, intentInputImg);
	}

	private void showUserDetailOrReplyDialog(boolean deled,
			final String checkinId, final String commentid, final User user) {
		// Item 0 is always user details. Item 1, reply, exists only when deled is false, and the
		// else-if checks that again before replying.
		String[] items;
		if (deled) {
			final String[] choices = { "用户详情" };
			items = choices;
		} else {
			final String[] choices = { "用户详情", "回复评论" };
			items = choices;
		}
		AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
		dlgBuilder.setTitle("选择操作").setItems(items,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							Intent intent = new Intent(
									FriendsPaipaiActivity.this,
									UserDetailsActivity.class);
							intent.putExtra(
									"com.peltemex.mgt.internal.UserDetailsActivity.EXTRA_USER_PARCEL",
									user);
							startActivity(intent);
						} else if (!deled) {
							inputImgText(checkinId, commentid);
						}
					}
				}).setPositiveButton("取消", null);
		dlgBuilder.create().show();
	}

	/**
	 * Copies the file that ImgManager caches for the URL into maopao/collectionpic on external
	 * storage under a time-based .jpg name, then broadcasts a media scan so the gallery lists it.
	 * It returns a toast message: load failed when no cached path exists, saved on success, or
	 * save failed on any exception. It runs on the caller's thread.
	 */
	private String saveAndScanImg(String uri) {
		FileInputStream fi = null;
		FileOutputStream fos = null;
		String result = "图片加载失败！";
		String rootPath = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/maopao";
		String path = imgMan.getFilePath(uri);
		try {
			if (path != null) {
				fi = new FileInputStream(path);
				// 文件路径
				String FilePath = rootPath + "/collectionpic/";
				File fe = new File(FilePath);
				// Creates the folder and any missing parents; if it already exists this does
				// nothing.
				fe.mkdirs();
				// 照片的文件名称
				String sPhotoName = CameraUtil.createTimeStr();
				// 存放文件
				String photoUrl = FilePath + sPhotoName + ".jpg";
				fos = new FileOutputStream(photoUrl);
				byte[] bys = new byte[1024];
				int len = 0;
				// Copies in 1024-byte chunks until read returns -1 at the end of the file.
				while ((len = fi.read(bys)) != -1) {
					fos.write(bys, 0, len);
					fos.flush();
				}
				// The streams are closed here on success. closeQuietly in the finally block closes
				// them again, which also covers the failure path.
				fos.close();
				fi.close();
				// 发送广播，扫描图片到手机相册
				File file = new File(photoUrl);
				Intent intentScan = new Intent(
						Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				Uri uri1 = Uri.fromFile(file);
				intentScan.setData(uri1);
				sendBroadcast(intentScan);
				result = "图片保存成功！";
			}
		} catch (Exception ex) {
			Log.e(tag, String.valueOf(ex.getMessage()));
			result = "图片保存失败！";
		} finally {
			closeQuietly(fos);
			closeQuietly(fi);
		}
		return result;
	}

	/**
	 * Null-tolerant close that logs any exception instead of throwing it, so a failed close cannot
	 * replace the result of the copy.
	 */
	private static void closeQuietly(Closeable c) {
		if (c == null)
			return;
		try {
			c.close();
		} catch (Exception e) {
			Log.e(tag, String.valueOf(e.getMessage()));
		}
	}

	private void showOperateDialog(final Checkin checkin) {
		// The item list depends on whether the checkin has a picture and whether it belongs to the
		// user; for example, another user's photo checkin gives [save, notify toggle, report] and
		// the user's own text checkin gives [delete]. The click handler repeats the same two
		// tests, so each which maps back to the item that was shown.
		final String[] storeStr;
		if (checkin.getPicurl() != null) {
			if (app.isMe(checkin.getUser().getId())) {
				final String[] storeStr1 = { "保存照片", "删除冒泡" };
				storeStr = storeStr1;
			} else {
				final String[] storeStr1 = { "保存照片",
						checkin.getHasConcerned() ? "有新评论不通知" : "有新评论通知我", "举报" };
				storeStr = storeStr1;
			}
		} else {
			if (app.isMe(checkin.getUser().getId())) {
				final String[] storeStr1 = { "删除冒泡" };
				storeStr = storeStr1;
			} else {
				final String[] storeStr1 = {
						checkin.getHasConcerned() ? "有新评论不通知" : "有新评论通知我", "举报" };
				storeStr = storeStr1;
			}
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(FriendsPaipaiActivity.this);
		builder.setTitle("编辑");
		builder.setItems(storeStr, new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (checkin.getPicurl() != null) {
							if (app.isMe(checkin.getUser().getId())) {
								if (which == 0) {
									String result = saveAndScanImg(checkin
											.getPicurl());
									Toast.makeText(FriendsPaipaiActivity.this,
											result, Toast.LENGTH_SHORT).show();
								} else if (which == 1) {
									showDeleDialog(checkin.getId());
								}
							} else {
								if (which == 0) {
									String result = saveAndScanImg(checkin
											.getPicurl());
									Toast.makeText(FriendsPaipaiActivity.this,
											result, Toast.LENGTH_SHORT).show();
								} else if (which == 1) {
									ConcernTask concernTask = new ConcernTask(
											checkin.getId(),
											checkin.getHasConcerned());
									concernTask.execute();
								} else if (which == 2) {
									showReportDialog(checkin.getId());
								}
							}
						} else {
							if (app.isMe(checkin.getUser().getId())) {
								if (which == 0) {
									showDeleDialog(checkin.getId());
								}
							} else {
								if (which == 0) {
									ConcernTask concernTask = new ConcernTask(
											checkin.getId(),
											checkin.getHasConcerned());
									concernTask.execute();
								} else {
									showReportDialog(checkin.getId());
								}
							}
						}
					}
				});
		builder.setNegativeButton("取消", null);
		builder.create().show();
	}

	private void showDeleDialog(final String checkinId) {
		// Asks for confirmation, then deletes with the reason "delete" and isSelf true, so a
		// successful result also removes the checkin from the local lists.
		AlertDialog.Builder builder = new AlertDialog.Builder(FriendsPaipaiActivity.this);
		builder.setTitle("提示");
		builder.setMessage("确定要删 除吗？");
		builder.setPositiveButton("确定",
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						FriendsPaipaiActivity.DeleCheckinTask deleCheckinTask = new FriendsPaipaiActivity.DeleCheckinTask(
								checkinId, "delete", true);
						deleCheckinTask.execute();
					}
				});
		builder.setNegativeButton("取消", null);
		builder.create().show();
	}

	private void showReportDialog(final String checkinId) {
		// Reuses the comment dialog layout with its word counter hidden. A blank or
		// whitespace-only reason shows a toast and sends nothing; otherwise the untrimmed text is
		// sent as a report through DeleCheckinTask with isSelf false.
		LayoutInflater layoutInflater = LayoutInflater
				.from(FriendsPaipaiActivity.this);
		final View dlgView = layoutInflater.inflate(R.layout.comment_dlg, null);

		final EditText dlgEt = (EditText) dlgView
				.findViewById(R.id.comment_dlg_et);
		TextView countWordTv = (TextView) dlgView
				.findViewById(R.id.comment_words_count_tv);
		countWordTv.setVisibility(View.GONE);

		AlertDialog.Builder builder = new AlertDialog.Builder(FriendsPaipaiActivity.this);
		builder.setTitle("举报");
		builder.setPositiveButton("确定",
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (!dlgEt.getText().toString().trim().equals("")) {
							FriendsPaipaiActivity.DeleCheckinTask deleCheckinTask = new DeleCheckinTask(
									checkinId, dlgEt.getText().toString(), false);
							deleCheckinTask.execute();
						} else
							Toast.makeText(FriendsPaipaiActivity.this,
									"请填写举报理由！", Toast.LENGTH_SHORT).show();
					}
				});
		builder.setNegativeButton("取消", null);

		AlertDialog commentDlg = builder.create();
		// The custom view is set with zero spacing on all sides.
		commentDlg.setView(dlgView, 0, 0, 0, 0);
		commentDlg.show();
	}

	/**
	 * Expandable adapter over trendsCheckins: a header per type and a compact child row per
	 * checkin. When the show_small_img preference (default true) is on, photos show as wide
	 * thumbnails; otherwise only a small icon marks the row.
	 */
	private class TrendsAdapter extends BaseExpandableListAdapter {
		private ChildHolder cHolder;
		private ParentHolder pHolder;
		private Context context;

		private class ParentHolder {
			private TextView groupTv;
			private LinearLayout groupLine;
		}

		private class ChildHolder {
			private LoadingImgView headView;
			ImageView MayorImg;
			TextView firstLine_User;
			TextView secondLine;
			ImageView digImg;
			ImageView commentImg;
			TextView firstLine_By;
			TextView firstLine_Venue;
			TextView shoutTextView;
			TextView timeTextView;
			TextView clientTextView;
			TextView digTextView;
			TextView commentTextView;
			ImageView smallIv;// 小图
			private LinearLayout picLay;
			private LoadingImgView picView;// 大图
			LinearLayout checkinCommentLayout;
		}

		public TrendsAdapter(Context context) {
			this.context = context;
		}

		public Object getChild(int groupPosition, int childPosition) {
			return trendsCheckins.get(groupPosition).get(childPosition);
		}

		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		public int getChildrenCount(int groupPosition) {
			return trendsCheckins.get(groupPosition).size();
		}

		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {

			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.checkin_list_item, null);
				cHolder = new ChildHolder();

				// icon
				cHolder.smallIv = (ImageView) convertView
						.findViewById(R.id.smallIv);
				cHolder.headView = (LoadingImgView) convertView
						.findViewById(R.id.headView);
				cHolder.MayorImg = (ImageView) convertView
						.findViewById(R.id.MayorImg);
				cHolder.firstLine_User = (TextView) convertView
							.findViewById(R.id.firstLine_User);
				cHolder.firstLine_By = (TextView) convertView
							.findViewById(R.id.firstLine_By);
				cHolder.firstLine_Venue = (TextView) convertView
							.findViewById(R.id.firstLine_Venue);
				cHolder.secondLine = (TextView) convertView
						.findViewById(R.id.secondLine);
				cHolder.shoutTextView = (TextView) convertView
						.findViewById(R.id.shoutTextView);
				cHolder.timeTextView = (TextView) convertView
						.findViewById(R.id.timeTextView);
				cHolder.clientTextView = (TextView) convertView
						.findViewById(R.id.clientTextView);
				cHolder.digImg = (ImageView) convertView
						.findViewById(R.id.digImg);
				cHolder.digTextView = (TextView) convertView
						.findViewById(R.id.digTextView);
				cHolder.commentImg = (ImageView) convertView
						.findViewById(R.id.commentImg);
				cHolder.commentTextView = (TextView) convertView
						.findViewById(R.id.commentTextView);
				cHolder.checkinCommentLayout = (LinearLayout) convertView
						.findViewById(R.id.checkinCommentLayout);

				cHolder.picLay = (LinearLayout) convertView
						.findViewById(R.id.picLine);
				cHolder.picView = (LoadingImgView) convertView
						.findViewById(R.id.picView);
				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);
				// The thumbnail width is border minus 60 dp, and its height is that width divided
				// by 3.4. For example, border 480 at density 1.5 gives a padding of 90 and a size
				// of 390 x 114.
				int padding = (int) (dm.density * 60);
				LinearLayout.LayoutParams picParam = new LinearLayout.LayoutParams(
						border - padding, (int) (border / 3.4f - padding / 3.4f));
				cHolder.picView.setLayoutParams(picParam);

				convertView.setTag(cHolder);
			} else {
				cHolder = (ChildHolder) convertView.getTag();
			}

			final Checkin checkin = (Checkin) getChild(groupPosition,
					childPosition);
			int defImg = "male".equals(checkin.getUser().getGender()) ? R.drawable.blank_boy
					: R.drawable.blank_girl;
			cHolder.headView.showImg(checkin.getUser().getPhoto(), 0, defImg,
					defImg, true);
			if (checkin.ismayor()) {
				cHolder.MayorImg.setVisibility(View.VISIBLE);
				cHolder.MayorImg.setImageResource(R.drawable.crown_small);
			} else {
				cHolder.MayorImg.setVisibility(View.GONE);
			}
			SpannableString userNameSs = new SpannableString(checkin.getUser()
					.getUserName() + "");
			StringUtils.develiverSpannable(userNameSs, context,
					cHolder.firstLine_User.getTextSize());
			cHolder.firstLine_User.setText(userNameSs);

			if (checkin.getClientinfo() != null) {
				cHolder.clientTextView.setText(" 来自" + checkin.getClientinfo());
			} else {
				cHolder.clientTextView.setText("");
			}

			String imgUrl = checkin.getPicurl();
			if (mSettings.getBoolean("show_small_img", true)) {
				if (imgUrl != null) {
					cHolder.picLay.setVisibility(View.VISIBLE);
					// Requests the same "150x150" URL that TrendsTask preloaded.
					imgUrl = imgUrl.replace("625x625", "150x150");
					cHolder.picView.showImg(imgUrl, 0,
							R.drawable.trends_pic_loading,
							R.drawable.trends_pic_loading, false);
				} else {
					cHolder.picLay.setVisibility(View.GONE);
				}
				cHolder.smallIv.setVisibility(View.GONE);
			} else {
				cHolder.smallIv.setVisibility(View.VISIBLE);
				cHolder.picLay.setVisibility(View.GONE);
			}

			if (checkin.getStats() != null) {
				cHolder.checkinCommentLayout.setVisibility(View.VISIBLE);
				// With zero digs the dig icon and count are INVISIBLE and keep their space. With
				// zero comments the comment views are GONE.
				if (checkin.getStats().getDiggcount() > 0) {
					cHolder.digImg.setVisibility(View.VISIBLE);
					cHolder.digTextView.setVisibility(View.VISIBLE);
					cHolder.digTextView.setText(String.valueOf(checkin
							.getStats().getDiggcount()));
				} else {
					cHolder.digImg.setVisibility(View.INVISIBLE);
					cHolder.digTextView.setVisibility(View.INVISIBLE);
				}
				if (checkin.getStats().getCommentcount() > 0) {
					cHolder.commentImg.setVisibility(View.VISIBLE);
					cHolder.commentTextView.setVisibility(View.VISIBLE);
					cHolder.commentTextView.setText(String.valueOf(checkin
							.getStats().getCommentcount()));
				} else {
					cHolder.commentImg.setVisibility(View.GONE);
					cHolder.commentTextView.setVisibility(View.GONE);
				}
			} else {
				// Without stats, every count view is removed and the count layout keeps its space
				// as INVISIBLE.
				cHolder.digImg.setVisibility(View.GONE);
				cHolder.digTextView.setVisibility(View.GONE);
				cHolder.commentImg.setVisibility(View.GONE);
				cHolder.commentTextView.setVisibility(View.GONE);
				cHolder.checkinCommentLayout.setVisibility(View.INVISIBLE);
			}
			if (checkin.getVenue() != null) {
				cHolder.firstLine_By.setVisibility(View.VISIBLE);
				SpannableString userPlaceSs = new SpannableString(checkin.getVenue().getName()
								+ "");
				StringUtils.develiverSpannable(userPlaceSs, context,
						cHolder.firstLine_Venue.getTextSize());
				cHolder.firstLine_Venue.setText(userPlaceSs);
				cHolder.firstLine_Venue.setClickable(true);
				cHolder.firstLine_Venue.setFocusable(false);
				// A touch listener rather than a click listener: it highlights on down, clears the
				// highlight on up or cancel, and opens the venue on up. Returning false leaves the
				// event unconsumed.
				cHolder.firstLine_Venue
						.setOnTouchListener(new View.OnTouchListener() {
							@Override
							public boolean onTouch(View v, MotionEvent event) {
								if (event.getAction() == MotionEvent.ACTION_DOWN) {
									v.setBackgroundColor(Color.argb(255, 255,
											170, 0));
								} else if (event.getAction() == MotionEvent.ACTION_UP) {
									v.setBackgroundResource(android.R.color.transparent);
									if (checkin.getVenue() != null) {
										Intent intent = new Intent(context,
												VenueActivity.class);
										intent.putExtra(
												"com.peltemex.mgt.internal.VenueActivity.INTENT_EXTRA_VENUE_PARTIAL",
												checkin.getVenue());
										intent.putExtra(
												"com.peltemex.mgt.internal.VenueActivity.INTENT_EXTRA_VENUEFROMTYPE",
												"4");
										context.startActivity(intent);
									}
								} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
									v.setBackgroundResource(android.R.color.transparent);
								}
								return false;
							}
						});

			} else {
				// Hidden and cleared so a recycled row does not show another checkin's venue.
				cHolder.firstLine_By.setVisibility(View.GONE);
				cHolder.firstLine_Venue.setText("");
			}

			cHolder.firstLine_User.setFocusable(false);
			cHolder.firstLine_User.setClickable(true);
			// 动作：用户
			cHolder.firstLine_User.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							if (event.getAction() == MotionEvent.ACTION_DOWN) {
								v.setBackgroundColor(Color.argb(255, 255, 170, 0));
							} else if (event.getAction() == MotionEvent.ACTION_UP) {
								v.setBackgroundResource(android.R.color.transparent);
								if (checkin.getUser() != null) {
									Intent intent;
									intent = new Intent(context,
											UserDetailsActivity.class);

									if (app.isMe(checkin.getUser().getId())) {
										intent.putExtra(
												"com.peltemex.mgt.internal.UserDetailsActivity.EXTRA_USER_NONE",
												checkin.getUser().getId());
									} else {
										intent.putExtra(
												"com.peltemex.mgt.internal.UserDetailsActivity.EXTRA_USER_ID",
												checkin.getUser().getId());
									}
									context.startActivity(intent);
								}
							} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
								v.setBackgroundResource(android.R.color.transparent);
							}
							return false;
						}
					});
			// A shout takes the place of the second line. Without a shout, the second line shows
			// the venue address with the cross street in parentheses, for example "1 Main St (Oak
			// Ave)". Without an address it is blank but visible for text-only checkins and hidden
			// for photo checkins.
			if (!TextUtils.isEmpty(checkin.getShout())) {
					SpannableString shoutSs = SpanFilter.filterTopic(context, checkin.getShout(), false);
					shoutSs = SpanFilter.filterAt(context, shoutSs, false);
					StringUtils.develiverSpannable(shoutSs, context, cHolder.shoutTextView.getTextSize());
					cHolder.shoutTextView.setText(shoutSs);
					cHolder.shoutTextView.setVisibility(View.VISIBLE);
					cHolder.secondLine.setVisibility(View.GONE);
			} else {
					cHolder.shoutTextView.setText("");
					cHolder.shoutTextView.setVisibility(View.GONE);
					if (checkin.getVenue() != null && checkin.getVenue().getAddress() != null && checkin.getVenue().getAddress().length() > 0) {
							String address = checkin.getVenue().getAddress();
							if (checkin.getVenue().getCrossstreet() != null && checkin.getVenue().getCrossstreet().length() > 0) {
								address += " ("
											+ checkin.getVenue().getCrossstreet() + ")";
							}
							cHolder.secondLine.setText(address);
							cHolder.secondLine.setVisibility(View.VISIBLE);
					} else if (checkin.getPicurl() == null) {
							cHolder.secondLine.setText("");
							cHolder.secondLine.setVisibility(View.VISIBLE);
					} else {
							cHolder.secondLine.setVisibility(View.GONE);
					}
			}
			
			cHolder.timeTextView.setText(StringFormatters.getDateAge(null, checkin.getCreated(),
					app.isMe(checkin.getUser())));

			return convertView;
		}

		public Object getGroup(int groupPosition) {
			return trendsCheckins.get(groupPosition);
		}

		public int getGroupCount() {
			return trendsCheckins.size();
		}

		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		/**
		 * The header text is the group's type. The separator line is hidden for the first group.
		 */
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {

			if (convertView == null) {
				pHolder = new ParentHolder();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.trends_lv_parent_adapter, null);
				pHolder.groupTv = (TextView) convertView
						.findViewById(R.id.groupTypeTv);
				pHolder.groupLine = (LinearLayout) convertView
						.findViewById(R.id.groupLine);
				convertView.setTag(pHolder);
			} else {
				pHolder = (ParentHolder) convertView.getTag();
			}

			if (trendsCheckins.get(groupPosition) != null) {
				pHolder.groupTv.setText(trendsCheckins.get(groupPosition)
						.getType() + "");
			} else {
				pHolder.groupTv.setText("");
			}
			if (groupPosition == 0) {
				pHolder.groupLine.setVisibility(View.GONE);
			} else {
				pHolder.groupLine.setVisibility(View.VISIBLE);
			}

			return convertView;
		}

		public boolean hasStableIds() {
			return true;
		}

		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}

	/**
	 * Binds the friend search cursor from friendDBHelper. bindView casts the cursor to
	 * SortedCursor, so only cursors of that kind may be passed in. Tapping a row opens
	 * CheckinDetailsNewActivity for that user with fromType 5.
	 */
	public class FriendAdapter extends CursorAdapter {

		public FriendAdapter(Context context, Cursor c, boolean autoRequery) {
			super(context, c, autoRequery);
		}

		@Override
		public void bindView(View view, final Context context, Cursor cursor) {
			String nickName = cursor.getString(cursor.getColumnIndex("nickname"));
			final String id = cursor.getString(cursor.getColumnIndex("userid"));
			// The row layout must have the nickname TextView as its first child and the match
			// TextView as its second.
			TextView nickNameTv = (TextView) ((LinearLayout) view).getChildAt(0);
			TextView matchTv = (TextView) ((LinearLayout) view).getChildAt(1);
			// Asks the cursor for the highlight of the current search text. For type 0 the
			// highlighted string replaces the nickname and the second line is blank; for any other
			// type the nickname stays plain and the highlight goes on the second line.
			HighlightSearchText match = ((SortedCursor) cursor)
					.getHighlightString(searchAtEt.getText().toString());
			SpannableString matchSS = null;
			if (match != null) {
				if (match.getType() == 0) {
					matchTv.setText("");
					matchSS = (new SpannableString(match.getStyle()));
					StringUtils.develiverSpannable(matchSS, context,
							nickNameTv.getTextSize());
				} else {
					matchTv.setText(match.getStyle());
					matchSS = (new SpannableString(nickName + ""));
					StringUtils.develiverSpannable(matchSS, context,
							nickNameTv.getTextSize());
				}
			} else {
				matchTv.setText("");
				matchSS = (new SpannableString(nickName + ""));
				StringUtils.develiverSpannable(matchSS, context,
						nickNameTv.getTextSize());
			}
			nickNameTv.setText(matchSS);

			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context,
							CheckinDetailsNewActivity.class);
					intent.putExtra("fromType", 5);
					intent.putExtra("userId", id);
					startActivity(intent);
				}
			});
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			LinearLayout line = (LinearLayout) LayoutInflater.from(context)
					.inflate(R.layout.search_friend_lv_adapter, null);
			return line;
		}

	}

	private BroadcastReceiver checkinReceiver = new BroadcastReceiver() {
		// A CHECKIN_REFRESH broadcast reloads the visible page from the newest entries, unless
		// that page's fetch is running.
		public void onReceive(Context context, Intent intent) {
			Log.e(tag, "checkinReceiver onReceive");
			if (isShowImg) {
				if (!paipaiRunning)
					(new PaipaiTask(null)).execute();
			} else {
				if (!trendsRunning)
					(new TrendsTask(null)).execute();
			}
		}
	};

	private BroadcastReceiver logOutReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			// Logging out closes this screen, and onDestroy then releases its registrations.
			finish();
		}
	};

	private BroadcastReceiver mSynchroNewReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int notifications_message_count = (((MaopaoApplication) getApplication())
					.getPrefs().getInt("notification_synchromessage_count", 0));
			// Only a positive stored count updates the badge; clearing it is left to
			// mReadMessageReceiver.
			if (notifications_message_count > 0)
				titleBar.initMessageInfo(notifications_message_count);
		}
	};

	private BroadcastReceiver mReadMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The read broadcast clears the badge without reading preferences.
			titleBar.initMessageInfo(0);
		}
	};

 }
