/*
 * Hosts the app's main screen: a tab host of four content activities driven by a custom
 * five-button bottom bar, in which button 2 opens the camera and buttons 3 and 4 map to tabs 2 and
 * 3. onCreate either builds everything, once the application reports it is ready, or sends the
 * user to StartActivity. Along the way it registers broadcast receivers, a repeating alarm that
 * triggers message sync, location updates and, if the preference is set, an update check.
 * Background work runs in AsyncTasks whose running flags live in StateHolder, which survives
 * configuration changes. Sync and recommendation results feed the badges, a temporary strangers
 * banner and a notification; reset undoes the registrations and runs on destroy and before each
 * System.exit.
 */
package com.peltemex.mgt.internal.activity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.peltemex.mgt.Maopao;
import com.peltemex.mgt.internal.R;
import com.peltemex.mgt.internal.app.LoadableListActivity;
import com.peltemex.mgt.internal.app.image.CropImage2;
import com.peltemex.mgt.internal.app.image.CropImage3;
import com.peltemex.mgt.internal.app.notification.SyncNotificationBuilder;
import com.peltemex.mgt.internal.mpcamera.CameraActivity;
import com.peltemex.mgt.internal.mpcamera.CameraUtil;
import com.peltemex.mgt.internal.preferences.Preferences;
import com.peltemex.mgt.internal.providers.MaoPaoDBHelper;
import com.peltemex.mgt.internal.types.CheckinResult;
import com.peltemex.mgt.internal.types.Download;
import com.peltemex.mgt.internal.types.Group;
import com.peltemex.mgt.internal.types.MessageData;
import com.peltemex.mgt.internal.types.ResponseData;
import com.peltemex.mgt.internal.types.SynchroMessage;
import com.peltemex.mgt.internal.types.SynchroMessages;
import com.peltemex.mgt.internal.types.User;
import com.peltemex.mgt.internal.widget.SystemMessageDialog;
import com.peltemex.mgt.util.FocusChangedUtils;
import com.peltemex.mgt.util.NotificationsUtil;
import com.peltemex.mgt.util.SynchroMessageUtils;
import com.peltemex.mgt.util.TabsUtil;
import com.peltemex.mgt.util.UiUtil;
import com.peltemex.mgt.util.UserUtils;
import com.peltemex.mgt.util.VeDate;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

/**
 * Main tab host with the bottom toolbar menu: stream / maopao / camera /
 * messages / user.
 */
public class MainActivity extends TabActivity {
	public static final String TAG = "MainActivity";
	/**
	 * 手机网络是否正常连接
	 */
	public static boolean isNetWork = true;
	public static final boolean DEBUG = false;
	/**
	 * Repeat period of the sync alarm set in registerSynchroTask, in milliseconds (20 s between
	 * broadcasts).
	 */
	private static final long INTERVAL_ACTIVE = 20 * 1000;
	/**
	 * Seconds added to the current time for the first alarm, so the first alarm broadcast comes 30
	 * s after registration.
	 */
	private static final int INTERVAL_ACTIVE_DELAY = 30;
	private TabHost mTabHost;
	/**
	 * Default shared preferences, assigned only in the ready branch of onCreate.
	 * NearbyRecommendSettingTask writes share_location here, and onTaskSynchroMessageComplete
	 * reads the message count from it.
	 */
	SharedPreferences settings;
	/** 定义主页底部菜单栏 */
	private LinearLayout myLayMenu = null;
	/** 定义底部菜单栏标题 */
	private String[] menu_toolbar_name_array = new String[] { "动态", "冒泡", "", "消息",
			"用户" };
	/** 是否触发点击事件 */
	private boolean isClick = false;
	/**
	 * Request codes that onActivityResult uses to tell apart the in-app camera, the system camera
	 * and the crop screen.
	 */
	private final int intentMpCamera = 101;
	private final int intentSysCamera = 102;
	private final int intentCrop = 103;
	/**
	 * Output file of the system camera capture; the same Uri is then passed as data to the crop
	 * activity, so it must stay set between the two results.
	 */
	private Uri excUri;
	/** 是否由带 type 参数的 intent 启动 */
	private boolean mIsCreateFromMessage = false;
	private static final int DIALOG_NO_NETWORK = 11;
	/**
	 * Action sent by the alarm PendingIntent and caught by mSynchroMessageReceiver, which starts a
	 * sync with type "on".
	 */
	private static final String ACTION_REFRESH_MESSAGE = "com.maopao.refresh.message";
	public static final String ACTION_REFRESH_USER = "com.maopao.refresh.user";
	public static final String ACTION_REFRESH_STRANGER = "com.maopao.refresh.stranger";
	private static final int DIALOG_SHARE_LOCATION = 12;
	private static final int DIALOG_SYSTEM_MESSAGE = 41;
	/**
	 * Holds task references, running flags and recommended users; it is returned from
	 * onRetainNonConfigurationInstance and picked up again in onCreate so it outlives a rotation.
	 */
	private StateHolder mStateHolder;
	/**
	 * Passed to the application's location requests in onCreate and removed in onPause or after
	 * its first update.
	 */
	private LocationObserver mSearchLocationObserver = new LocationObserver();//定位
	/**
	 * Created on the main thread, so the delayed sync and banner-hiding runnables posted here run
	 * on the UI thread.
	 */
	private Handler mHandler = new Handler();
	public String mIntentType;
	private TextView txt_info_friend = null;
	private TextView txt_info_venue = null;
	private TextView txt_info_message = null;
	private TextView txt_info_user = null;
	/**
	 * Recomputes the user-tab badge whenever ACTION_REFRESH_USER is broadcast.
	 */
	private BroadcastReceiver updateUserStatus = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			initUserStatus();
		}
	};
	/**
	 * Kept as a field so reset can unregister the same instance that onCreate registered.
	 */
	private SynchroMessageReceiver mSynchroMessageReceiver = new SynchroMessageReceiver();
	/**
	 * Banner announcing recommended strangers; shown by initStrangerView and hidden by
	 * hideStrangersView or after 10 s.
	 */
	private LinearLayout mStrangersView;
	/**
	 * Broadcast PendingIntent behind the repeating sync alarm; reset cancels the alarm through it.
	 */
	PendingIntent mAs;
	/**
	 * Ends the activity when the logged-out broadcast arrives.
	 */
	private BroadcastReceiver mLoggedOutReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};
	/**
	 * A broadcast receiver to receive the command of refreshing username
	 */
	private BroadcastReceiver refreshUsernameReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The name is filtered as in onCreate. changeSelectTab then redraws every label and
			// highlights the button of the tab that is showing.
			menu_toolbar_name_array[4] = ((MaopaoApplication) getApplication())
					.getUserName();
			menu_toolbar_name_array[4] = FilterUserName(menu_toolbar_name_array[4]);
			// Tabs 0 and 1 match buttons 0 and 1, while tabs 2 and 3 sit one slot later because
			// button 2 is the camera; e.g. tab 3 gives button 4.
			int tab = mTabHost.getCurrentTab();
			changeSelectTab(myLayMenu, tab < 2 ? tab : tab + 1);
		}
	};
	/**
	 * Posted 10 s after a fresh creation to run the first sync with type "off".
	 */
	private Runnable requestSynchroMessageRunnable = new Runnable() {
		@Override
		public void run() {
			startTask("off");
		}
	};
	/**
	 * Posted by initStrangerView to close the strangers banner after its delay.
	 */
	private Runnable hidestrangerViewRunnable = new Runnable() {
		@Override
		public void run() {
			hideStrangersView();
		}
	};

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Fetched first: a non-null StateHolder here means the activity is being recreated after a
		// configuration change.
		final Object data = getLastNonConfigurationInstance();
		setDefaultKeyMode(Activity.DEFAULT_KEYS_SEARCH_LOCAL);

		// receivers
		registerReceiver(mLoggedOutReceiver, new IntentFilter(
				"com.peltemex.mgt.internal.action.LOGGED_OUT"));

		// These receivers are registered before the readiness check, so they exist on both
		// branches, and reset unregisters every one of them.
		registerReceiver(mSynchroMessageReceiver, new IntentFilter(
				ACTION_REFRESH_MESSAGE));
		registerReceiver(refreshUsernameReceiver, new IntentFilter(
				"com.peltemex.mgt.internal.action.userdetailrefresh"));
		registerReceiver(updateUserStatus, new IntentFilter(
				ACTION_REFRESH_USER));

		// Only load content and create objects if login was successful
		if (((MaopaoApplication) getApplication()).isReady() == true) {
			// Start the service if it is not started already
			boolean pingsIsRuning = ((MaopaoApplication) this.getApplication())
					.IsPingsServiceRunning();
			// Starts the background service only if the application reports it is not already
			// running, then registers the device.
			if (pingsIsRuning == false) {
				((MaopaoApplication) this.getApplication())
						.requestStartService();
			}
			((MaopaoApplication) this.getApplication()).registerDevice();
			// The update check runs only when the auto_download preference is true; the task takes
			// the application's soft pid as its single parameter.
			settings = PreferenceManager.getDefaultSharedPreferences(this);
			if (settings.getBoolean("auto_download", false)) {
				// Update Software.
				new UpdateRequestTask()
						.execute(((MaopaoApplication) this.getApplication())
								.getSoft_Pid());
			}
			// Only records a missing network in the static flag; the rest of the setup still
			// proceeds.
			if (((MaopaoApplication) getApplication()).isNetworkAvailable() == false) {
				Log.w(TAG, "Invalid network!");
				isNetWork = false;
			}
			// The layout must be set before any findViewById below; myLayMenu and the label array
			// must be ready before initTabHost, which calls changeSelectTab on them.
			setContentView(R.layout.main_activity);
			myLayMenu = (LinearLayout) findViewById(R.id.Menu_Container);
			txt_info_friend = (TextView) findViewById(R.id.info_friend);
			txt_info_venue = (TextView) findViewById(R.id.info_venue);
			txt_info_message = (TextView) findViewById(R.id.info_message);
			txt_info_user = (TextView) findViewById(R.id.info_user);
			// The user-tab label (slot 4) is replaced with the filtered user name only when a name
			// exists; otherwise the default label stays.
			if (!TextUtils.isEmpty(((MaopaoApplication) this.getApplication())
					.getUserName())) {
				String myName = ((MaopaoApplication) this.getApplication())
						.getUserName();
				myName = FilterUserName(myName);
				menu_toolbar_name_array[4] = myName;
			}
			// Builds the tabs and highlights the starting button, reading the same "type" extra
			// checked next.
			initTabHost();
			// A "type" extra marks a launch from a message; getIsCreateFromNotification reports it
			// to the tabs.
			Bundle extras = getIntent().getExtras();
			if (extras != null && extras.containsKey("type")) {
				mIsCreateFromMessage = true;
			}
			((MaopaoApplication) this.getApplication())
					.requestLocationUpdates(mSearchLocationObserver);
			// Pending pop-up system messages are shown at once through the managed system message
			// dialog.
			Group<MessageData> msg_Pop = ((MaopaoApplication) getApplication())
					.getMessage_Pop();
			if (msg_Pop != null && msg_Pop.size() > 0) {
				showDialog(DIALOG_SYSTEM_MESSAGE);
			}
			// A retained holder means a configuration change. The delayed sync and the DB cleanup
			// below then run only on a fresh creation; the alarm is registered in both cases.
			if (data != null && data instanceof StateHolder) {
				mStateHolder = (StateHolder) data;
				registerSynchroTask();
			} else {
				mStateHolder = new StateHolder(this);
				registerSynchroTask();
				// The first sync waits 10 s; the alarm itself first fires 30 s after registration.
				mHandler.postDelayed(requestSynchroMessageRunnable, 10000);
				// Stored sync messages are deleted only when the application says no sync request
				// is in flight, so a running request does not lose its rows.
				if (MaopaoApplication.SYNCHRO_MESSAGE_REQUEST_RUNNING != true) {
					MaoPaoDBHelper dbheHelper = new MaoPaoDBHelper(this);
					dbheHelper.deleteSynchroMessage();
					dbheHelper.close();
				}
			}
			// Each bottom button is tagged with its position so the shared touch listener can find
			// which button was pressed.
			for (int i = 0; i < myLayMenu.getChildCount(); i++) {
				LinearLayout MenuBtnLayout = ((LinearLayout) myLayMenu
						.getChildAt(i));
				MenuBtnLayout.setTag(i);
				// The listener always returns false, so the view's own clickable handling must
				// consume ACTION_DOWN; without it ACTION_UP would never reach the listener.
				MenuBtnLayout.setClickable(true);
				MenuBtnLayout.setFocusable(true);
				MenuBtnLayout.setOnTouchListener(new View.OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {
						// Button index 0..4, as stored in the tag above.
						int index = Integer.valueOf(v.getTag().toString());
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							isClick = false;
							// The camera button is not a tab, so it never resets the highlight of
							// the current tab and always acts on release.
							if (index == 2) {
								isClick = true;
							} else if (index < 2) {
								// Pressing the button of the tab already shown scrolls to the top
								// instead of switching: tab 0 asks FriendsPaipaiActivity, others
								// go through doubleClickMenu.
								if (mTabHost.getCurrentTab() == index) {
									if (index == 0) {
										FriendsPaipaiActivity.showTopItem();
									} else if (index == 1) {
										doubleClickMenu(index);
									}
									// isClick stays false here, so the matching ACTION_UP does
									// nothing and the button look is not changed.
									return false;
								} else {
									isClick = true;
									// Resets every tab button to its off look before the pressed
									// one is highlighted below.
									InitLay((LinearLayout) v.getParent());
								}
							} else if (index > 2) {
								// Buttons 3 and 4 map to tabs 2 and 3, so the reselect check
								// compares against index - 1.
								if (mTabHost.getCurrentTab() == (index - 1)) {
									if (index == 3) {
										doubleClickMenu(index);
									} else if (index == 4) {
										doubleClickMenu(index);
									}
									return false;
								} else {
									isClick = true;
									InitLay((LinearLayout) v.getParent());
								}
							}
							// Shows the pressed look of this button; reached for the camera and
							// for a switch to a new tab.
							MenuBtn_Down(v, index);
						} else if (event.getAction() == MotionEvent.ACTION_UP) {
							// The switch happens on release only when the press started a click;
							// reselects and cancelled touches skip it.
							if (isClick == true) {
								switch (index) {
								case 0:
									mTabHost.setCurrentTab(0);
									break;
								case 1:
									mTabHost.setCurrentTab(1);
									break;
								case 2:
									// 清除目录下所有文件
									CameraUtil.deleFiles(getFilesDir()
											.getAbsolutePath()
											+ "/MpCamera/");
									// On API 4 or lower the system camera is used directly,
									// writing to a timestamped file under maopao/SysCamera on
									// external storage.
									if (Build.VERSION.SDK_INT <= 4) {// api4
										Intent intent = new Intent(
												MediaStore.ACTION_IMAGE_CAPTURE);
										final String path = Environment
												.getExternalStorageDirectory()
												+ "/maopao/SysCamera/";
										File dir = new File(path);
										dir.mkdirs();
										File f = new File(path
												+ CameraUtil.createTimeStr()
												+ ".jpg");
										excUri = Uri.fromFile(f);
										intent.putExtra(MediaStore.EXTRA_OUTPUT,
												excUri);
										startActivityForResult(intent,
												intentSysCamera);
										break;
									}
									((ImageView) ((LinearLayout) ((LinearLayout) v)
											.getChildAt(0)).getChildAt(0))
											.setImageResource(R.drawable.camere);
									// Otherwise the camera icon is put back to its normal image
									// and the in-app camera starts; its result goes to
									// onActivityResult.
									Intent intent = new Intent(
											MainActivity.this,
											CameraActivity.class);
									startActivityForResult(intent,
											intentMpCamera);
									break;
								case 3:
									mTabHost.setCurrentTab(2);
									break;
								case 4:
									mTabHost.setCurrentTab(3);
									break;
								}
							}
						} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
							// A cancelled touch restores this button's off look.
							MenuBtn_Cancel(v, index);
						}

						// Returning false leaves the event to the view's own touch handling.
						return false;
					}
				});
			}
			// A message count cached in the application's preferences is shown on badge 3 straight
			// away, before any sync finishes.
			int message_cache = ((MaopaoApplication) getApplication())
					.getPrefs().getInt("notification_synchromessage_count", 0);
			if(message_cache > 0){
				Info_SetTxt(3, String.valueOf(message_cache));
				Info_SetVisible(3, true);
			}
			// Fills the user-tab badge from the cached user, or from a background fetch if none is
			// cached.
			initUserStatus();
			mStrangersView = (LinearLayout) findViewById(R.id.StrangersView);
			// The activity is started before the banner is hidden, because hideStrangersView
			// clears the recommended users that startNearbyRecommendActivity reads.
			mStrangersView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					startNearbyRecommendActivity();
					hideStrangersView();
				}
			});
			FocusChangedUtils.setViewFocusChanged(mStrangersView);
		} else {
			// Without a ready application nothing above is built and the user goes to
			// StartActivity; mStateHolder and mAs then stay null, which reset allows for.
			Intent intent1 = new Intent(this, StartActivity.class);
			startActivity(intent1);
			finish();
		}
	}


	/**
	 * Besides hiding the banner, drops the stored recommended users so a later tap cannot open
	 * stale data.
	 */
	private void hideStrangersView() {
		mStrangersView.setVisibility(View.GONE);
		mStateHolder.setRecommendUsers(null);
	}

	/**
	 * Sends the recommended users plus a parallel list of each group's type as section names, and
	 * load type 0; getRecommendUsers must be non-null when called.
	 */
	private void startNearbyRecommendActivity() {
		Intent intent = new Intent(this, NearByRecommendFriendActivity.class);
		ArrayList<String> usersSection = new ArrayList<String>();
		for (Group<User> group : mStateHolder.getRecommendUsers()) {
			usersSection.add(group.getType());
		}
		intent.putExtra(
				"com.peltemex.mgt.internal.NearByRecommendFriendActivity.INTENT_EXTRA_RECOMMEND_USERS_PARTIAL_SECTION",
				usersSection);
		intent.putExtra(
				"com.peltemex.mgt.internal.NearByRecommendFriendActivity.INTENT_EXTRA_RECOMMEND_USERS_PARTIAL",
				mStateHolder.getRecommendUsers());
		intent.putExtra(
				"com.peltemex.mgt.internal.NearByRecommendFriendActivity.INTENT_EXTRA_RECOMMEND_USERS_LOAD_TYPE",
				0);
		startActivity(intent);
	}

	/** 去掉用户名中私有区的表情字符 */
	private String FilterUserName(String UserName) {
		String Result = "";
		for (int i = 0; i < UserName.length(); i++) {
			char ch = UserName.charAt(i);
			boolean inRange1 = ch <= '\ue05a' && ch >= '\ue001';
			boolean inRange2 = ch <= '\ue537' && ch >= '\ue501';
			boolean inRange3 = ch <= '\ue44c' && ch >= '\ue401';
			boolean inRange4 = ch <= '\ue34d' && ch >= '\ue301';
			boolean inRange5 = ch <= '\ue253' && ch >= '\ue201';
			boolean inRange6 = ch <= '\ue15a' && ch >= '\ue101';
			boolean isfilter = inRange1 | inRange2 | inRange3 | inRange4 | inRange5 | inRange6;
			if (!isfilter) {
				Result += String.valueOf(ch);
			}
		}
		return Result;
	}

	/**
	 * Lets other screens clear or set the launched-from-message flag read through
	 * getIsCreateFromNotification.
	 */
	public void setIsCreateformMessage(boolean value) {
		mIsCreateFromMessage = value;
	}

	public boolean getIsCreateFromNotification() {
		return mIsCreateFromMessage;
	}

	/**
	 * Applies the pressed look for one button: the on icon with white text, except the camera,
	 * which only swaps its icon. The view passed must be the button layout whose child 0 wraps the
	 * icon and child 1 is the label.
	 */
	private void MenuBtn_Down(View v, int selectIndex) {
		LinearLayout myLay = (LinearLayout) v;
		switch (selectIndex) {
		case 0:
			((LinearLayout) myLay.getChildAt(0))
					.setBackgroundResource(R.drawable.toolbar_menu_item_null);
			((ImageView) ((LinearLayout) myLay.getChildAt(0)).getChildAt(0))
					.setImageResource(R.drawable.menu_btn_friends_on);
			((TextView) myLay.getChildAt(1)).setTextColor(getResources()
					.getColor(R.color.white));
			break;
		case 1:// 冒泡
			((LinearLayout) myLay.getChildAt(0))
					.setBackgroundResource(R.drawable.toolbar_menu_item_null);
			((ImageView) ((LinearLayout) myLay.getChildAt(0)).getChildAt(0))
					.setImageResource(R.drawable.menu_btn_maopao_on);
			((TextView) myLay.getChildAt(1)).setTextColor(getResources()
					.getColor(R.color.white));
			break;
		case 2:// 相机
			((ImageView) ((LinearLayout) myLay.getChildAt(0)).getChildAt(0))
					.setImageResource(R.drawable.camere_press);
			break;
		case 3:// 消息
			((LinearLayout) myLay.getChildAt(0))
					.setBackgroundResource(R.drawable.toolbar_menu_item_null);
			((ImageView) ((LinearLayout) myLay.getChildAt(0)).getChildAt(0))
					.setImageResource(R.drawable.menu_btn_message_on);
			((TextView) myLay.getChildAt(1)).setTextColor(getResources()
					.getColor(R.color.white));
			break;
		case 4:// 用户
			((LinearLayout) myLay.getChildAt(0))
					.setBackgroundResource(R.drawable.toolbar_menu_item_null);
			((ImageView) ((LinearLayout) myLay.getChildAt(0)).getChildAt(0))
					.setImageResource(R.drawable.menu_btn_user_on);
			((TextView) myLay.getChildAt(1)).setTextColor(getResources()
					.getColor(R.color.white));
			break;
		}
	}

	/**
	 * Search and Back are consumed here (true); every other key returns false so it is reported as
	 * unhandled.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_SEARCH: {
			Intent intent = new Intent(this, NormalSearchActivity.class);
			intent.setAction(Intent.ACTION_SEARCH);
			startActivity(intent);
			break;
		}
		// Back never finishes the activity directly: it always opens a dialog, and leaving the app
		// means reset followed by System.exit.
		case KeyEvent.KEYCODE_BACK: {// 按退出改为添加桌面快捷方式
			SharedPreferences myPreferences = ((MaopaoApplication) getApplication())
					.getPrefs();
			boolean isShortcut = myPreferences.getBoolean("isShortcut", false);
			boolean isCreate = UiUtil.isShortcutExist(this);
			// The shortcut offer appears only when the flag is unset and no shortcut exists;
			// either answer sets the flag, so it is shown at most once per stored preference.
			if (!isShortcut && !isCreate) {
				final SharedPreferences preferences = myPreferences;
				AlertDialog dialog = new AlertDialog.Builder(this).create();
				dialog.setTitle(R.string.friendsactivity_alert_title);
				String title = getResources().getString(R.string.shortcut_title);
				dialog.setMessage(title);
				dialog.setButton2(getString(R.string.friendsactivity_alert_btn_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								SharedPreferences.Editor edit = preferences.edit();
								edit.putBoolean("isShortcut", true);
								edit.commit();
								reset();
								// reset runs first because System.exit skips onDestroy, so
								// receivers, the alarm and tasks would otherwise stay registered.
								System.exit(0);
							}
						});
				dialog.setButton(DialogInterface.BUTTON_POSITIVE,
						getString(R.string.friendsactivity_alert_btn_ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								UiUtil.addShortcut(MainActivity.this);
								SharedPreferences.Editor edit = preferences.edit();
								edit.putBoolean("isShortcut", true);
								edit.commit();
								reset();
								System.exit(0);
							}

						});
				dialog.show();
			} else {
				// A shortcut that already exists also sets the flag, so the offer is skipped next
				// time too.
				if(!isShortcut){
					SharedPreferences.Editor edit = myPreferences.edit();
					edit.putBoolean("isShortcut", true);
					edit.commit();
				}
				AlertDialog dialog = new AlertDialog.Builder(this)
				.create();
				dialog.setTitle(R.string.friendsactivity_alert_title);
				dialog.setMessage("确定要退出冒泡吗？");
				dialog.setButton2(getString(R.string.friendsactivity_alert_btn_cancel),
						(DialogInterface.OnClickListener) null);
				dialog.setButton(DialogInterface.BUTTON_POSITIVE,
						getString(R.string.friendsactivity_alert_btn_ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								reset();
								System.exit(0);
							}
						});
				dialog.show();
			}
			break;
		}
		default:
			result = false;
			break;
		}
		return result;
	}

	/**
	 * Chains the capture flow: in-app camera, system camera as fallback, crop screen, then
	 * NearbyVenuesActivity with the cropped file path.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancel from the in-app camera with extra "exception" true falls back to the system
		// camera; a plain cancel does nothing.
		if (requestCode == intentMpCamera && resultCode == RESULT_CANCELED) {
			if (data != null) {
				if (data.getBooleanExtra("exception", false)) {
					final Intent intent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					final String path = Environment
							.getExternalStorageDirectory()
							+ "/maopao/SysCamera/";
					File dir = new File(path);
					dir.mkdirs();
					File f = new File(path + CameraUtil.createTimeStr() + ".jpg");
					excUri = Uri.fromFile(f);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, excUri);
					startActivityForResult(intent, intentSysCamera);
				}
			}
		} else if (requestCode == intentSysCamera && resultCode == RESULT_OK) {
			// Integer division picks the crop screen: SDK 10 gives 10 / 11 = 0 and CropImage2, SDK
			// 14 gives 1 and CropImage3.
			int versionFlag = Build.VERSION.SDK_INT / 11;
			Intent it = new Intent();
			if (versionFlag == 0) {// 小于api11
				it.setClass(this, CropImage2.class);
				Log.i("MainActivity", "versionFlag=" + versionFlag);
			} else {// 大等于api11
				it = new Intent(this, CropImage3.class);
				Log.i("MainActivity", "versionFlag=" + versionFlag);
			}

			// The crop screen gets the private MpCamera folder as root, a fresh timestamped file
			// name and the captured image as its data.
			it.putExtra("rootPath", getFilesDir().getAbsolutePath() + "/MpCamera/");
			it.putExtra("return-path", true);
			String fileName = CameraUtil.createTimeStr() + ".jpg";
			it.putExtra("fileName", fileName);
			it.setData(excUri);
			startActivityForResult(it, intentCrop);
		} else if (requestCode == intentCrop && resultCode == Activity.RESULT_OK) {
			// The crop result carries the saved file path under "path".
			String path = data.getStringExtra("path");
			Intent intentnv = new Intent(this, NearbyVenuesActivity.class);
			intentnv.putExtra("path", path);
			startActivity(intentnv);
		}
	}

	/**
	 * Handles a tap on the current tab by moving its content to the top: the list of tab 1, the
	 * list inside the current sub-tab of the message tab, or scrollToTop on the user tab, where
	 * any exception is ignored.
	 */
	private void doubleClickMenu(int index) {
		ListView list = null;
		switch (index) {
		case 1:
			LoadableListActivity listActivity = (LoadableListActivity) getCurrentActivity();
			list = listActivity.getListView();
			break;
		case 3:
			SynchroMessageTabActivity messageTabActivity = (SynchroMessageTabActivity) getCurrentActivity();
			LoadableListActivity activity = (LoadableListActivity) messageTabActivity
					.getCurrentActivity();
			list = activity.getListView();
			break;
		case 4:
			try {
				UserDetailsActivity userTabActivity = (UserDetailsActivity) getCurrentActivity();
				userTabActivity.scrollToTop();
			} catch (Exception e) {
			}
			break;
		}
		// The first row is selected only when the list has at least one item.
		if (list != null && list.getAdapter().getCount() > 0)
			list.setSelection(0);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		Log.d(TAG, "onWindowFocusChanged");
	}

	/**
	 * Restores the off look of one button after a cancelled touch, with the same child layout
	 * MenuBtn_Down expects.
	 */
	private void MenuBtn_Cancel(View v, int selectIndex) {
		LinearLayout myLay = (LinearLayout) v;
		switch (selectIndex) {
		case 0:
			((LinearLayout) myLay.getChildAt(0))
					.setBackgroundResource(R.drawable.toolbar_menu_item_null);
			((ImageView) ((LinearLayout) myLay.getChildAt(0)).getChildAt(0))
					.setImageResource(R.drawable.menu_btn_friends_off);
			((TextView) myLay.getChildAt(1)).setTextColor(getResources()
					.getColor(R.color.white));
			break;
		case 1:// 冒泡

			((LinearLayout) myLay.getChildAt(0))
					.setBackgroundResource(R.drawable.toolbar_menu_item_null);
			((ImageView) ((LinearLayout) myLay.getChildAt(0)).getChildAt(0))
					.setImageResource(R.drawable.menu_btn_maopao_off);
			((TextView) myLay.getChildAt(1)).setTextColor(getResources()
					.getColor(R.color.white));
			break;
		case 2:// 相机
			((ImageView) ((LinearLayout) myLay.getChildAt(0)).getChildAt(0))
					.setImageResource(R.drawable.camere);
			break;
		case 3:// 消息
			((LinearLayout) myLay.getChildAt(0))
					.setBackgroundResource(R.drawable.toolbar_menu_item_null);
			((ImageView) ((LinearLayout) myLay.getChildAt(0)).getChildAt(0))
					.setImageResource(R.drawable.menu_btn_message_off);
			((TextView) myLay.getChildAt(1)).setTextColor(getResources()
					.getColor(R.color.white));
			break;
		case 4:// 用户
			((LinearLayout) myLay.getChildAt(0))
					.setBackgroundResource(R.drawable.toolbar_menu_item_null);
			((ImageView) ((LinearLayout) myLay.getChildAt(0)).getChildAt(0))
					.setImageResource(R.drawable.menu_btn_user_off);
			((TextView) myLay.getChildAt(1)).setTextColor(getResources()
					.getColor(R.color.white));
			break;
		}
	}

	/**
	 * Puts every tab button back to its off icon, label from menu_toolbar_name_array and
	 * menu_name_color text; child 2, the camera, is skipped so its own image is kept.
	 */
	private void InitLay(LinearLayout myLay) {
		for (int i = 0; i < myLay.getChildCount(); i++) {
			if (i == 2)
				continue;
			LinearLayout tempLay = (LinearLayout) myLay.getChildAt(i);
			tempLay.getChildAt(0).setBackgroundResource(
					R.drawable.toolbar_menu_item_null);
			switch (i) {
			case 0:
				((ImageView) ((LinearLayout) tempLay.getChildAt(0))
						.getChildAt(0))
						.setImageResource(R.drawable.menu_btn_friends_off);
				break;
			case 1:// 冒泡
				((ImageView) ((LinearLayout) tempLay.getChildAt(0))
						.getChildAt(0))
						.setImageResource(R.drawable.menu_btn_maopao_off);
				break;
			case 3:// 消息
				((ImageView) ((LinearLayout) tempLay.getChildAt(0))
						.getChildAt(0))
						.setImageResource(R.drawable.menu_btn_message_off);
				break;
			case 4:// 用户
				((ImageView) ((LinearLayout) tempLay.getChildAt(0))
						.getChildAt(0))
						.setImageResource(R.drawable.menu_btn_user_off);
				break;
			}
			((TextView) tempLay.getChildAt(1)).setText(menu_toolbar_name_array[i]);
			((TextView) tempLay.getChildAt(1)).setTextColor(getResources()
					.getColor(R.color.menu_name_color));
		}
	}

	/**
	 * Shows or hides a badge by button index: 0, 1, 3 or 4; any other index, including the camera
	 * slot 2, is ignored.
	 */
	public void Info_SetVisible(int index, boolean isVisible) {
		switch (index) {
			case 0:
				if (isVisible)
					txt_info_friend.setVisibility(View.VISIBLE);
				else
					txt_info_friend.setVisibility(View.GONE);
				break;
			case 1:
				if (isVisible)
					txt_info_venue.setVisibility(View.VISIBLE);
				else
					txt_info_venue.setVisibility(View.GONE);
				break;
			case 3:
				if (isVisible)
					txt_info_message.setVisibility(View.VISIBLE);
				else
					txt_info_message.setVisibility(View.GONE);
				break;
			case 4:
				if (isVisible)
					txt_info_user.setVisibility(View.VISIBLE);
				else
					txt_info_user.setVisibility(View.GONE);
				break;
		}
	}
	/**
	 * Sets badge text by the same button indices as Info_SetVisible; other indices do nothing.
	 */
	public void Info_SetTxt(int index, String InfoTxt) {
		switch (index) {
			case 0:
				txt_info_friend.setText(InfoTxt);
				break;
			case 1:
				txt_info_venue.setText(InfoTxt);
				break;
			case 3:
				txt_info_message.setText(InfoTxt);
				break;
			case 4:
				txt_info_user.setText(InfoTxt);
				break;
		}
	}
	/**
	 * Highlights one button after resetting the rest; index is the button position 0..4, not the
	 * tab index.
	 */
	private void changeSelectTab(LinearLayout myLay, int index) {
		View myView = myLay.getChildAt(index);
		InitLay(myLay);
		MenuBtn_Down(myView, index);
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	/**
	 * Reused-instance launches choose the tab: a "type" extra opens messages, anything else
	 * returns to tab 0 and broadcasts a check-in refresh.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		MaopaoApplication application = (MaopaoApplication) getApplication();
		Bundle extras = intent.getExtras();
		// Tab 2 is paired with button 3 because the camera occupies button 2.
		if (extras != null && extras.containsKey("type")) {
			mTabHost.setCurrentTab(2);
			changeSelectTab(myLayMenu, 3);
		} else if (application.getLastResult() != null) {
			sendBroadcast(new Intent("com.peltemex.mgt.internal.CHECKIN_REFRESH"));
			mTabHost.setCurrentTab(0);
			changeSelectTab(myLayMenu, 0);
			final CheckinResult result = application.getLastResult();
			ResultDialog dlg = new ResultDialog(MainActivity.this, result);
			dlg.show();
			application.setLastResult(null);
		} else {
			sendBroadcast(new Intent("com.peltemex.mgt.internal.CHECKIN_REFRESH"));
			mTabHost.setCurrentTab(0);
			changeSelectTab(myLayMenu, 0);
		}
	}

	/**
	 * The holder returned here is what onCreate reads back with getLastNonConfigurationInstance.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		return mStateHolder;
	}

	/**
	 * Undoes what onCreate set up: unregisters all four receivers, cancels the sync alarm, drops
	 * pending runnables, clears the last location, removes the image manager's observers and
	 * cancels the holder's tasks.
	 */
	public void reset() {
		unregisterReceiver(mLoggedOutReceiver);
		// mAs is set only when onCreate ran with the application ready.
		if (mAs != null) {
			AlarmManager mAm = (AlarmManager) getSystemService(ALARM_SERVICE);
			mAm.cancel(mAs);
		}
		if (mSynchroMessageReceiver != null)
			unregisterReceiver(mSynchroMessageReceiver);
		// Both delayed runnables are removed so neither runs against a finishing activity.
		mHandler.removeCallbacks(requestSynchroMessageRunnable);
		mHandler.removeCallbacks(hidestrangerViewRunnable);
		unregisterReceiver(refreshUsernameReceiver);
		unregisterReceiver(updateUserStatus);
		MaopaoApplication maopao = (MaopaoApplication) getApplication();
		maopao.clearLastKnownLocation();
		((MaopaoApplication) getApplication()).getImgMan().deleteObservers();
		// 未登录时 onCreate 不会创建 mStateHolder
		if (mStateHolder != null)
			mStateHolder.cancelAllTasks();
	}

	/**
	 * Runs the same teardown as the exit dialogs.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		reset();
	}

	/**
	 * Stops location updates and cancels all holder tasks, which also clears their running flags
	 * so they can start again.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		((MaopaoApplication) this.getApplication())
				.removeLocationUpdates(mSearchLocationObserver);
		if (mStateHolder != null)
			mStateHolder.cancelAllTasks();
	}

	/**
	 * Runs on a background thread from PostLocationTask; it fetches system messages and stores
	 * them in the application, and any exception is swallowed so the location post still proceeds.
	 */
	public void requestSystemMessage() {
		try {
			Log.d(TAG, "getting System Message.");
			Group<MessageData> messageList = ((MaopaoApplication) getApplication())
					.getMaopao().messagecheck();
			((MaopaoApplication) getApplication())
					.setSystemMessage(messageList);
		} catch (Exception e) {
		}
	}

	/**
	 * Builds the three managed dialogs: the no-network notice, the offer to turn on location
	 * sharing, and the system message dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_NO_NETWORK:

			AlertDialog.Builder networkMsg = new AlertDialog.Builder(this);
			networkMsg
					.setTitle(R.string.friendsactivity_alert_title)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setMessage(
							getResources().getString(
									R.string.network_failed_toast))
					.setPositiveButton(
							getString(R.string.friendsactivity_alert_btn_ok),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Confirming the notice only records the missing network in
									// the static flag.
									isNetWork = false;
								}
							}).setCancelable(false);
			dialog = networkMsg.create();
			break;

		case DIALOG_SHARE_LOCATION:
			AlertDialog.Builder sharebuilder = new AlertDialog.Builder(this);
			sharebuilder
					.setTitle(R.string.nearby_friend_title)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setMessage(
							getResources().getString(
									R.string.nearby_friend_intro_comfirm))
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Agreeing sends the "on" setting through
									// NearbyRecommendSettingTask, which opens the recommendation
									// screen on success.
									mStateHolder.startNearbyRecommendSettingTask();
								}
							})
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});
			dialog = sharebuilder.create();
			break;
		case DIALOG_SYSTEM_MESSAGE:
			dialog = new SystemMessageDialog(this,
					(MaopaoApplication) getApplication());
			// Cancelling drops the dialog and removes the shown pop message from the application,
			// so it is not shown again.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface arg0) {
					removeDialog(DIALOG_SYSTEM_MESSAGE);
					((MaopaoApplication) getApplication())
							.removePopSystemMessage();
				}
			});
			break;
		default:
			break;
		}
		return dialog;
	}

	/**
	 * Returns the installed versionName of the package, or an empty string if the package is not
	 * found.
	 */
	private String getVer() {
		String result = "";
		PackageManager packageManager = getPackageManager();
		PackageInfo packInfo;
		try {
			packInfo = packageManager.getPackageInfo(
					"com.peltemex.mgt.internal", 0);
			result = packInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Compares dotted versions part by part, padding the shorter with "0" and comparing
	 * numerically with a string fallback. E.g. "1.0" vs "1" gives 0; "1.2" vs "" compares "1" with
	 * "", which is not numeric, so the string order makes it positive.
	 */
	static int compareVersion(String a, String b) {
		String[] x = a.split("\\.");
		String[] y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			String p = i < x.length ? x[i] : "0";
			String q = i < y.length ? y[i] : "0";
			int d;
			try {
				d = Long.valueOf(p).compareTo(Long.valueOf(q));
			} catch (NumberFormatException e) {
				d = p.compareTo(q);
			}
			if (d != 0)
				return d;
		}
		return 0;
	}

	/**
	 * Fetches the newest release info in the background and, in onPostExecute on the UI thread,
	 * offers the update when it is newer than the installed version.
	 */
	private class UpdateRequestTask extends
			AsyncTask<String, Void, Download> {
		private Exception mReason;

		@Override
		protected Download doInBackground(String... params) {
			MaopaoApplication maopaoed = (MaopaoApplication) getApplication();
			Maopao maopao = maopaoed.getMaopao();
			Download download = null;
			try {
				download = maopao.UpdateSoftware(params[0]);
			} catch (Exception ex) {
				// Failures are kept in mReason and a null result is returned, which onPostExecute
				// turns into a failure toast.
				mReason = ex;
			}
			return download;
		}

		@Override
		protected void onPostExecute(Download result) {
			MaopaoApplication maopaoed = (MaopaoApplication) getApplication();
			final SharedPreferences.Editor editor = maopaoed.getPrefs().edit();
			// A null result means the request threw; the stored exception decides the toast text.
			if (result == null) {
				NotificationsUtil.ToastReasonForFailure(MainActivity.this,
						mReason);
			} else { // success
				// Versions are compared part by part as numbers, e.g. "2.10" > "2.9".
				if (compareVersion(result.getVer(), getVer()) > 0) {
					final String UpdateUrl = result.getUrl();
					String UpdateDesc = result.getDesc();
					String myDesc = "";
					// The description is split on ";" and rejoined with newlines, and the trailing
					// newline is trimmed: "a;b" becomes "a\nb".
					String[] myStr = UpdateDesc.split(";");
					for (String tempStr : myStr) {
						myDesc += tempStr + "\n";
					}
					myDesc = myDesc.substring(0, myDesc.length() - 1);
					// A stored update time means the user declined before; the prompt then waits
					// until VeDate.getTwoDay reports at least one day since that time. With no
					// stored time the same dialogs appear at once.
					String lastTime = Preferences.getUpdateTime(maopaoed
							.getPrefs());
					if (lastTime != null) {
						Integer ti = Integer.valueOf(VeDate.getTwoDay(
								new Date(), lastTime));
						// When getMarket() is "1" the dialog has three choices: market, direct
						// download through UpdateActivity, or cancel; otherwise only download or
						// cancel.
						if (ti >= 1) {
							// 大于一天
							if (result.getMarket().equals("1")) {
								// 可从市场更新
								new AlertDialog.Builder(MainActivity.this)
										.setTitle(R.string.update_title)
										.setIcon(
												android.R.drawable.ic_dialog_info)
										.setMessage(myDesc)
										.setPositiveButton(
												getString(R.string.update_market),
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int which) {
														// Opens the store search for the package, then tears
														// down and exits the process.
														Uri uri = Uri
																.parse("market://search?q=pname:com.peltemex.mgt.internal");
														Intent it = new Intent(
																Intent.ACTION_VIEW,
																uri);
														startActivity(it);
														reset();
														System.exit(0);
													}
												})
										.setNeutralButton(
												getString(R.string.update_server),
												new DialogInterface.OnClickListener() {

													@Override
													public void onClick(
															DialogInterface arg0,
															int arg1) {
														// The direct-download path passes the update URL to
														// UpdateActivity and leaves the app running.
														Intent intent = new Intent(
																MainActivity.this,
																UpdateActivity.class);
														intent.putExtra(
																"com.peltemex.mgt.internal.UpdateActivity.EXTRA_UPDATE_URL",
																UpdateUrl);
														startActivity(intent);
													}
												})
										.setNegativeButton(
												getString(R.string.friendsactivity_alert_btn_cancel),
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int which) {
														// Declining records the current time as the last
														// update prompt, which starts the one-day wait
														// checked above.
														Preferences
																.setUpdateTime(
																		editor,
																		VeDate.getStringDate());
														editor.commit();
													}
												}).setCancelable(false).show();
							} else {
								// 不通过市场更新
								new AlertDialog.Builder(MainActivity.this)
										.setTitle(R.string.update_title)
										.setIcon(
												android.R.drawable.ic_dialog_info)
										.setMessage(myDesc)
										.setPositiveButton(
												getString(R.string.update_server_nomarket),
												new DialogInterface.OnClickListener() {

													@Override
													public void onClick(
															DialogInterface dialog,
															int i) {
														Intent intent = new Intent(
																MainActivity.this,
																UpdateActivity.class);
														intent.putExtra(
																"com.peltemex.mgt.internal.UpdateActivity.EXTRA_UPDATE_URL",
																UpdateUrl);
														startActivity(intent);
													}
												})
										.setNegativeButton(
												getString(R.string.friendsactivity_alert_btn_cancel),
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int which) {
														Preferences
																.setUpdateTime(
																		editor,
																		VeDate.getStringDate());
														editor.commit();
													}
												}).setCancelable(false).show();
							}
						}
					} else {
						// 第一次检查
						if (result.getMarket().equals("1")) {
							// 可从市场更新
							new AlertDialog.Builder(MainActivity.this)
									.setTitle(R.string.update_title)
									.setIcon(android.R.drawable.ic_dialog_info)
									.setMessage(myDesc)
									.setPositiveButton(
											getString(R.string.update_market),
											new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog,
														int which) {
													Uri uri = Uri
															.parse("market://search?q=pname:com.peltemex.mgt.internal");
													Intent it = new Intent(
															Intent.ACTION_VIEW, uri);
													startActivity(it);
													reset();
													System.exit(0);
												}
											})
									.setNeutralButton(getString(R.string.update_server),
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface arg0,
														int arg1) {
													Intent intent = new Intent(
															MainActivity.this,
															UpdateActivity.class);
													intent.putExtra(
															"com.peltemex.mgt.internal.UpdateActivity.EXTRA_UPDATE_URL",
															UpdateUrl);
													startActivity(intent);
												}
											})
									.setNegativeButton(
											getString(R.string.friendsactivity_alert_btn_cancel),
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
													Preferences.setUpdateTime(
															editor,
															VeDate.getStringDate());
													editor.commit();
												}
											}).setCancelable(false).show();
						} else {
							// 不通过市场更新
							new AlertDialog.Builder(MainActivity.this)
									.setTitle(R.string.update_title)
									.setIcon(android.R.drawable.ic_dialog_info)
									.setMessage(myDesc)
									.setPositiveButton(
											getString(R.string.update_server_nomarket),
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int i) {
													Intent intent = new Intent(
															MainActivity.this,
															UpdateActivity.class);
													intent.putExtra(
															"com.peltemex.mgt.internal.UpdateActivity.EXTRA_UPDATE_URL",
															UpdateUrl);
													startActivity(intent);
												}
											})
									.setNegativeButton(
											getString(R.string.friendsactivity_alert_btn_cancel),
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
													Preferences.setUpdateTime(
															editor,
															VeDate.getStringDate());
													editor.commit();
												}
											}).setCancelable(false).show();
						}
					}
				}
			}
		}
	}

	/**
	 * Creates the four tabs once; a second call throws because mTabHost is already set.
	 */
	private void initTabHost() {
		if (mTabHost != null) {
			throw new IllegalStateException(
					"Trying to intialize already initializd TabHost");
		}

		mTabHost = getTabHost();

		// The startup_tab preference picks the order of the first two tabs; its default is the
		// first value of startup_tabs_values.
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(this);
		String[] startupTabValues = getResources().getStringArray(
				R.array.startup_tabs_values);
		String startupTab = settings.getString(
				"startup_tab",
				startupTabValues[0]);

		// NEARBY TAB
		Intent intent = new Intent(this, NearbyVenuesActivity.class);

		// With the first value, friends comes first and nearby second.
		if (startupTab.equals(startupTabValues[0])) {

			TabsUtil.addTab(mTabHost,
					getString(R.string.tab_main_nav_friends),
					R.drawable.tab_main_nav_friends_selector, 1, new Intent(
							this, FriendsPaipaiActivity.class));

			TabsUtil.addTab(mTabHost, getString(R.string.tab_main_nav_nearby),
					R.drawable.tab_main_nav_nearby_selector, 2, intent);

		} else {

			// Otherwise nearby comes first and gets the startup geolocation delay extra of 4000
			// ms.
			intent.putExtra(
					"com.peltemex.mgt.internal.NearbyVenuesActivity.INTENT_EXTRA_STARTUP_GEOLOC_DELAY",
					4000L);
			TabsUtil.addTab(mTabHost, getString(R.string.tab_main_nav_nearby),
					R.drawable.tab_main_nav_nearby_selector, 1, intent);

			TabsUtil.addTab(mTabHost,
					getString(R.string.tab_main_nav_friends),
					R.drawable.tab_main_nav_friends_selector, 2, new Intent(
							this, FriendsPaipaiActivity.class));

		}

		// The user tab shows the user's own details, with "unknown" as the id when none is stored.
		String userId = ((MaopaoApplication) this.getApplication())
				.getUserId_2();
		String userGender = ((MaopaoApplication) this.getApplication())
				.getUserGender();
		Intent intentTabMe = new Intent(this, UserDetailsActivity.class);
		if (userId == null) {
			userId = "unknown";
		}

		intentTabMe.putExtra(
				"com.peltemex.mgt.internal.UserDetailsActivity.EXTRA_USER_NONE", userId);
		intentTabMe.putExtra(UserDetailsActivity.EXTRA_ISMAIN, true);

		Intent intentMessage = new Intent(this,
				SynchroMessageTabActivity.class);
		// Messages and the user tab always take the last two places, labelled with the message
		// string and the user name.
		TabsUtil.addTab(mTabHost,
				getString(R.string.tab_main_nav_message),
				R.drawable.tab_main_message_selector, 3, intentMessage);

		TabsUtil.addTab(mTabHost,
				((MaopaoApplication) this.getApplication()).getUserName(),
				UserUtils.getDrawableForMeTabByGender(userGender), 4,
				intentTabMe);

		// On SDK levels below 4 the tab content padding is removed.
		if (UiUtil.sdkVersion() < 4) {
			FrameLayout flTabContent = (FrameLayout) findViewById(android.R.id.tabcontent);
			flTabContent.setPadding(0, 0, 0, 0);
		}
		// 判断是否有intent;
		Bundle extras = getIntent().getExtras();
		// A launch carrying a "type" extra opens the message tab and highlights button 3;
		// otherwise button 0 is highlighted on the default tab.
		if (extras != null && extras.containsKey("type")) {
			mTabHost.setCurrentTab(2);
			changeSelectTab(myLayMenu, 3);
		} else {
			changeSelectTab(myLayMenu, 0);
		}
	}

	/**
	 * Reacts to the first location fix: it stops further updates and starts one location post, so
	 * each request leads to at most one post.
	 */
	private class LocationObserver implements Observer {

		@Override
		public void update(Observable observable, Object data) {
			Log.d(TAG, "request location successful.");
			((MaopaoApplication) getApplication())
					.removeLocationUpdates(mSearchLocationObserver);
			mStateHolder.startTaskPostLocation();
		}

	}

	/**
	 * Owns the AsyncTasks started from this activity and a running flag for each; each start
	 * method runs a task only when its flag is false, so a second call while one runs is ignored.
	 */
	private class StateHolder {
		Group<SynchroMessage> mSynchroMessage;
		boolean mRanOnce;
		boolean mIsRunningPostLocationTask;
		private PostLocationTask mLocationTask;
		boolean mIsRunningRecommendTask;
		private RecommendMessageTask mRecommendMessageTask;
		boolean mIsRunningNearbyRecommendSettingTask;
		private NearbyRecommendSettingTask mNearbyRecommendSettingTask;
		/**
		 * Groups of recommended users with each group's type; set from sync or recommend results
		 * and cleared when the banner hides.
		 */
		private Group<Group<User>> mRecommendUsers;
		private String mSinceID;
		private MainActivity mActivity;

		public StateHolder(MainActivity activity) {
			mActivity = activity;
			mSynchroMessage = new Group<SynchroMessage>();
			mRanOnce = false;
			mIsRunningPostLocationTask = false;
			mIsRunningRecommendTask = false;
			mIsRunningNearbyRecommendSettingTask = false;
		}

		/**
		 * Opens a helper on the application context, stores the messages and since id, and closes
		 * it before returning the helper's result.
		 */
		public boolean storeSynchroMessageAndSinceid(SynchroMessages messages) {
			// 保存synchromessage
			MaoPaoDBHelper dbheHelper = new MaoPaoDBHelper(mActivity
					.getApplicationContext());
			boolean result = dbheHelper.storeSynchroMessageAndSinceid(messages);
			dbheHelper.close();
			return result;
		}

		public boolean storeSynchroMessageSinceid(String sinceid) {
			// 保存sinceid
			MaoPaoDBHelper dbheHelper = new MaoPaoDBHelper(mActivity
					.getApplicationContext());
			boolean result = dbheHelper.updateLastSinceID(sinceid);
			dbheHelper.close();
			return result;
		}

		public String getSinceID() {
			return mSinceID;
		}

		public void setRecommendUsers(Group<Group<User>> users) {
			this.mRecommendUsers = users;
		}

		public Group<Group<User>> getRecommendUsers() {
			return mRecommendUsers;
		}

		public boolean getIsRunningPostLocationTask() {
			return mIsRunningPostLocationTask;
		}

		public void setIsRunningPostLocationTask(boolean isRunning) {
			mIsRunningPostLocationTask = isRunning;
		}

		public boolean getIsRunningRecommendTask() {
			return mIsRunningRecommendTask;
		}

		public void setIsRunningRecommendTask(boolean isRunning) {
			mIsRunningRecommendTask = isRunning;
		}

		public boolean getIsRunningNearbyRecommendSettingTask() {
			return mIsRunningNearbyRecommendSettingTask;
		}

		public void setIsRunningNearbyRecommendSettingTask(boolean isRunning) {
			mIsRunningNearbyRecommendSettingTask = isRunning;
		}

		/**
		 * Cancels every task still referenced, drops the references and clears all flags so each
		 * task can be started again.
		 */
		public void cancelAllTasks() {
			if (mLocationTask != null) {
				mLocationTask.cancel(true);
				mLocationTask = null;
			}
			if (mRecommendMessageTask != null) {
				mRecommendMessageTask.cancel(true);
				mRecommendMessageTask = null;
			}
			if (mNearbyRecommendSettingTask != null) {
				mNearbyRecommendSettingTask.cancel(true);
				mNearbyRecommendSettingTask = null;
			}
			mIsRunningNearbyRecommendSettingTask = false;
			mIsRunningRecommendTask = false;
			mIsRunningPostLocationTask = false;
		}

		public void startNearbyRecommendSettingTask() {
			if (mIsRunningNearbyRecommendSettingTask == false) {
				mIsRunningNearbyRecommendSettingTask = true;
				mNearbyRecommendSettingTask = new NearbyRecommendSettingTask();
				mNearbyRecommendSettingTask.execute();
			}
		}

		public void startRecommendTask() {
			if (mIsRunningRecommendTask == false) {
				mIsRunningRecommendTask = true;
				mRecommendMessageTask = new RecommendMessageTask();
				mRecommendMessageTask.execute();
			}
		}

		public void startTaskPostLocation() {
			if (mIsRunningPostLocationTask == false) {
				mIsRunningPostLocationTask = true;
				mLocationTask = new PostLocationTask();
				mLocationTask.execute();
			}
		}

	}

	/**
	 * Posts the last known location to the server together with the device and user ids after
	 * fetching system messages.
	 */
	private class PostLocationTask extends AsyncTask<Void, Void, ResponseData> {
		private Exception mReason;

		public PostLocationTask() {
		}

		@Override
		protected ResponseData doInBackground(Void... params) {
			ResponseData responseData = null;
			// the pop notice fetched here is shown at the next start of the main screen
			requestSystemMessage();
			try {
				MaopaoApplication application = (MaopaoApplication) getApplication();
				Location loc = application.getLastKnownLocation();
				// Without a known location nothing is posted and the result stays null.
				if (loc != null) {
					Maopao maopao = application.getMaopao();
					responseData = maopao.postLocation(
							String.valueOf(loc.getLatitude()),
							String.valueOf(loc.getLongitude()),
							application.getDeviceId_2(),
							application.getUserId_2());
				}
			} catch (Exception ex) {
				mReason = ex;
			}
			return responseData;
		}

		/**
		 * The result is not used and the running flag is not reset here; it clears only through
		 * cancelAllTasks, which onPause calls.
		 */
		@Override
		protected void onPostExecute(ResponseData result) {
		}
	}

	/**
	 * Requests sync messages with type "only" and shows the recommended users of the first message
	 * in the strangers banner.
	 */
	private class RecommendMessageTask extends
			AsyncTask<Void, Void, SynchroMessages> {
		private Exception mReason;

		public RecommendMessageTask() {
		}

		@Override
		protected SynchroMessages doInBackground(Void... params) {
			SynchroMessages responseData = null;
			try {
				responseData = ((MaopaoApplication) getApplication()).getMaopao()
						.synchroMessages(null, "only");
			} catch (Exception ex) {
				mReason = ex;
			}
			return responseData;
		}

		@Override
		protected void onPostExecute(SynchroMessages result) {
			// The flag is cleared first so a new recommend task can start even when the result is
			// empty.
			mStateHolder.setIsRunningRecommendTask(false);
			if (result != null) {
				Group<SynchroMessage> messages = result.getMessages();
				if (messages != null && messages.size() > 0) {
					Group<SynchroMessage> synchroMessages = new Group<SynchroMessage>();
					// Only the first message's recommended users are used, and only a non-empty
					// group opens the banner.
					Group<Group<User>> groupUser = messages.get(0)
							.getRecommendUser();
					if (groupUser != null && groupUser.size() > 0) {
						mStateHolder.setRecommendUsers(groupUser);
						initStrangerView(messages.get(0).getShowText());
					}
				}
			}
		}
	}

	/**
	 * Turns on nearby friend recommendation on the server, storing the setting and opening the
	 * recommendation screen when the server agrees.
	 */
	private class NearbyRecommendSettingTask extends
			AsyncTask<Void, Void, ResponseData> {

		private boolean mAuto;
		private Exception mReason;

		public NearbyRecommendSettingTask() {
		}

		@Override
		protected ResponseData doInBackground(Void... params) {
			ResponseData result = null;
			String onoff = "on";
			try {
				result = ((MaopaoApplication) getApplication()).getMaopao()
						.nearbyFriendCommend(onoff);
			} catch (Exception e) {
				mReason = e;
			}
			return result;
		}

		@Override
		protected void onPostExecute(ResponseData result) {
			super.onPostExecute(result);
			// Clearing the flag first lets the user retry after a failure.
			mStateHolder.setIsRunningNearbyRecommendSettingTask(false);
			if (result == null) {
				NotificationsUtil.ToastReasonForFailure(MainActivity.this,
						mReason);
			} else {
				// On success share_location is stored as true with the string "on"; on refusal the
				// server's message is shown.
				if (result.status()) {
					Toast.makeText(MainActivity.this, "设置成功！",
							Toast.LENGTH_SHORT).show();
					SharedPreferences.Editor editor = settings.edit();
					editor.putBoolean(
							"share_location",
							true);
					editor.putString(
							"share_location_string",
							"on");
					editor.commit();
					// Same order as the banner click: open the screen before hideStrangersView
					// clears the users.
					startNearbyRecommendActivity();
					hideStrangersView();
				} else {
					Toast.makeText(MainActivity.this, result.getMessage(),
							Toast.LENGTH_SHORT).show();
				}
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}

	/**
	 * Called for every alarm broadcast, each one starting a sync with type "on".
	 */
	private class SynchroMessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			startTask("on");
		}
	}

	/**
	 * Handles a finished sync: a recommend message with users fills the strangers banner, and a
	 * stored unread count above zero posts a notification. A null result or empty list does
	 * nothing; the exception is not used.
	 */
	private void onTaskSynchroMessageComplete(SynchroMessages result,
			Exception ex) {
		if (result != null) {
			if (result.getMessages().size() > 0) {
				SynchroMessage recommendMessage = SynchroMessageUtils
						.getRecommendMessage(result.getMessages());
				if (recommendMessage != null) {
					Group<Group<User>> groupUser = recommendMessage
							.getRecommendUser();
					if (groupUser != null && groupUser.size() > 0) {
						mStateHolder.setRecommendUsers(groupUser);
						initStrangerView(recommendMessage.getShowText());
					}
				}
				// The count is read from the default preferences in settings, which onCreate must
				// have set.
				int message_cache = settings.getInt("notification_synchromessage_count", 0);
				if(message_cache>0){
					showNotifyMessage();
				}
			}
		}
	}

	/**
	 * Always uses notification id 2, so each new notice replaces the previous one.
	 */
	private void showNotifyMessage(){
		SyncNotificationBuilder notificationBuilder=new SyncNotificationBuilder(this,"你有新消息");
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		manager.notify(2, notificationBuilder.create());
	}


	private void startRecommendTask() {
		mStateHolder.startRecommendTask();
	}

	/**
	 * Hands the sync to the application with a callback into onTaskSynchroMessageComplete; type is
	 * "off" for the delayed first run and "on" for alarm runs.
	 */
	private void startTask(String type) {
		((MaopaoApplication) getApplication())
				.startSynchroMessageTask(new MaopaoApplication.SynchroMessageTaskAction() {
					@Override
					public void OnTaskComplete(SynchroMessages result,
							Exception ex) {
						onTaskSynchroMessageComplete(result, ex);
					}
				}, type);
	}

	/**
	 * Registers the repeating sync alarm; it wakes the device and first fires 30 s from now, then
	 * every 20 s.
	 */
	private void registerSynchroTask() {
		AlarmManager mAm = (AlarmManager) getSystemService(ALARM_SERVICE);
		Intent intent = new Intent(ACTION_REFRESH_MESSAGE);
		// Same action and request code give the same PendingIntent each time, so re-registering
		// after a rotation replaces the alarm rather than adding a second one.
		mAs = PendingIntent.getBroadcast(this, 0, intent, 0);
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.SECOND, INTERVAL_ACTIVE_DELAY);
		long t = calendar.getTimeInMillis();
		mAm.setRepeating(AlarmManager.RTC_WAKEUP, t, INTERVAL_ACTIVE, mAs);
	}

	private void redirectToLoginActivity() {
		setVisible(false);
		Intent intent = new Intent(this, LoginActivity.class);
		intent.setAction(Intent.ACTION_MAIN);
		intent.setFlags(1149239296);
		startActivity(intent);
		finish();
	}

	/**
	 * Shows the banner only for non-empty text; empty or null text leaves it as it is.
	 */
	private void initStrangerView(String text) {
		TextView tv_StrangerCount = (TextView) findViewById(R.id.mainActivityStrangersCount);
		if (!TextUtils.isEmpty(text)) {
			mStrangersView.setVisibility(View.VISIBLE);
			tv_StrangerCount.setText(text);
			// Removing the pending hide first restarts the 10 s countdown when new results arrive.
			mHandler.removeCallbacks(hidestrangerViewRunnable);
			mHandler.postDelayed(hidestrangerViewRunnable, 10000);
		}
	}


	/**
	 * Sets badge 4 to "new" when the user's recommend time sorts after the stored one, else to the
	 * pending friend count, else hides it. A cached user is used at once; otherwise the user is
	 * fetched on a new thread.
	 */
	public void initUserStatus(){
		int c;
		try{
			User user = ((MaopaoApplication)this.getApplication()).getUser_2();
			// When the preference is unset the stored time is empty, so any non-empty recommend
			// time counts as new.
			String timestr = PreferenceManager.getDefaultSharedPreferences(this)
					.getString("recommendfriendtime", "");
			if(user!=null){
				String recTimeStr=user.getRecommandtime();
				// Times are compared as plain strings with String.compareTo, so both must use the
				// same fixed-width format for the order to hold.
				if (!TextUtils.isEmpty(recTimeStr) && recTimeStr.compareTo(timestr) > 0) {
					Info_SetVisible(4, true);
					Info_SetTxt(4, "new" );
				} else if((c= user.getStats().getFriendcount().getPending())> 0){
					Info_SetVisible(4, true);
					Info_SetTxt(4, c+"" );
				} else {
					Info_SetVisible(4, false);
				}
			}
			else {
				// This Handler is bound to the calling thread, the main thread for onCreate and
				// receivers, so the badge updates below run on the UI thread.
				final Handler mHandler= new Handler();
				new Thread() {
					@Override
					public void run() {
						User user=null;
						try {
							// A failed fetch leaves user null and the badge untouched.
							user = ((MaopaoApplication) getApplication()).getMaopao().user(null, false, false, null);
						} catch (Exception e) {
						}
						if (user != null) {
							String recTimeStr = user.getRecommandtime();
							if (!TextUtils.isEmpty(recTimeStr) && recTimeStr.compareTo(timestr) > 0) {
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										Info_SetVisible(4, true);
										Info_SetTxt(4, "new" );
									}
								});
							} else if (user.getStats().getFriendcount().getPending() > 0) {
								int c = user.getStats().getFriendcount().getPending();
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										Info_SetVisible(4, true);
										Info_SetTxt(4, c+"" );
									}
								});
							} else {
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										Info_SetVisible(4, false);
									}
								});
							}
						}
					}
				}.start();
			}
		}catch(Exception e){

		}
	}

	/**
	 * Each managed dialog is dropped from the activity's set when prepared, so the next showDialog
	 * with the same id builds a fresh one through onCreateDialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		removeDialog(id);
	}

}
