/*
 * Hosts two tabs, each running its own activity: search by name and nearby recommendations. The
 * mode extra is forwarded to the search tab, and the nearby tab is always told to load by
 * location. When a non-empty recommendation time arrives, it is stored in the default preferences
 * under "recommendfriendtime" and the nearby tab is opened first.
 */
package com.peltemex.mgt.internal.activity;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.TabHost;

import com.peltemex.mgt.internal.R;

/**
 * 找朋友：按名字找(AddFriendsActivity)和附近推荐(NearByRecommendFriendActivity)两个标签。
 * 注册完成后以EXTRA_MODE=1进入；带recommandtime时先显示推荐，并记下已看过的推荐时间。
 */
public class FindFriendsActivity extends TabActivity {
	static final String TAG = "FindFriendsActivity";

	public static final String EXTRA_MODE = "com.peltemex.mgt.internal.RecommendFriend.EXTRA_MODE";
	public static final String EXTRA_RECOMMANDTIME = "com.peltemex.mgt.internal.RecommendFriend.recommandtime";

	private BroadcastReceiver mLoggedOutReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		registerReceiver(mLoggedOutReceiver, new IntentFilter("com.peltemex.mgt.internal.action.LOGGED_OUT"));
		setContentView(R.layout.find_friends_activity);

		TabHost tabHost = getTabHost();

		Intent addIntent = new Intent(this, AddFriendsActivity.class);
		// getIntExtra returns DEFAULT_MODE when the caller set no mode.
		addIntent.putExtra(AddFriendsActivity.MODE,
				getIntent().getIntExtra(EXTRA_MODE, AddFriendsActivity.DEFAULT_MODE));
		tabHost.addTab(tabHost.newTabSpec("add").setIndicator("查找好友").setContent(addIntent));

		Intent nearbyIntent = new Intent(this, NearByRecommendFriendActivity.class);
		nearbyIntent.putExtra(NearByRecommendFriendActivity.INTENT_EXTRA_RECOMMEND_USERS_LOAD_TYPE,
				NearByRecommendFriendActivity.LOAD_TYPE_LOCATION);
		tabHost.addTab(tabHost.newTabSpec("nearby").setIndicator("附近推荐").setContent(nearbyIntent));

		String recommandtime = getIntent().getStringExtra(EXTRA_RECOMMANDTIME);
		// A null or empty time leaves the stored value alone, and the screen opens on the search
		// tab.
		if (!TextUtils.isEmpty(recommandtime)) {
			// 推荐已看过，主界面不再显示"new"
			PreferenceManager.getDefaultSharedPreferences(this).edit()
					.putString("recommendfriendtime", recommandtime).commit();
			// Tabs are indexed in the order they were added, so index 1 is the nearby tab.
			tabHost.setCurrentTab(1);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mLoggedOutReceiver);
	}
}
