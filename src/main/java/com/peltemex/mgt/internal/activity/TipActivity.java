/*
 * Shows one Tip passed in as a parcel, and closes at once when none is given. The title bar's left
 * button and the hardware back key both go through returnTip, so leaving by either route hands the
 * tip back to the caller with RESULT_OK. The user and venue labels get click handlers only when
 * the tip carries that object. A logged-out broadcast finishes the screen.
 */
package com.peltemex.mgt.internal.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.SpannableString;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.peltemex.mgt.internal.R;
import com.peltemex.mgt.internal.control.ClickAction;
import com.peltemex.mgt.internal.control.UITitleBar;
import com.peltemex.mgt.internal.types.Tip;
import com.peltemex.mgt.util.StringFormatters;
import com.peltemex.mgt.util.StringUtils;

/**
 * 小贴士详情：who wrote it, where and when. Tapping the author opens the user, tapping the venue
 * opens the venue. On leaving, the tip goes back to the caller under EXTRA_TIP_RETURNED.
 */
public class TipActivity extends Activity {
	private static final String TAG = "TipActivity";

	public static final String EXTRA_TIP_PARCEL = "com.peltemex.mgt.internal.TipActivity.EXTRA_TIP_PARCEL";
	public static final String EXTRA_TIP_RETURNED = "com.peltemex.mgt.internal.TipActivity.EXTRA_TIP_RETURNED";

	private Tip mTip;

	private BroadcastReceiver mLoggedOutReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered before the missing-tip check, so the unconditional unregister in onDestroy
		// still matches when the screen finishes early.
		registerReceiver(mLoggedOutReceiver, new IntentFilter("com.peltemex.mgt.internal.action.LOGGED_OUT"));
		setContentView(R.layout.tip_activity);

		mTip = (Tip) getIntent().getParcelableExtra(EXTRA_TIP_PARCEL);
		if (mTip == null) {
			Log.e(TAG, "TipActivity requires a tip parcel in its intent extras.");
			finish();
			return;
		}

		UITitleBar titleBar = (UITitleBar) findViewById(R.id.titleBar);
		titleBar.initTitleContent("小贴士", -1, -1);
		titleBar.setLeftBtnClickListener(new ClickAction() {
			@Override
			public void dealClickAction(View v) {
				returnTip();
			}
		});

		TextView userTv = (TextView) findViewById(R.id.tipActivityUser);
		TextView venueTv = (TextView) findViewById(R.id.tipActivityVenue);
		TextView textTv = (TextView) findViewById(R.id.tipActivityText);
		TextView timeTv = (TextView) findViewById(R.id.tipActivityTime);

		if (mTip.getUser() != null) {
			// The user name, like the tip text below it, goes through
			// StringUtils.develiverSpannable with the view's text size before it is displayed.
			SpannableString userSs = new SpannableString(mTip.getUser().getUserName());
			StringUtils.develiverSpannable(userSs, this, userTv.getTextSize());
			userTv.setText(userSs);
			userTv.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(TipActivity.this, UserDetailsActivity.class);
					// This key string equals UserDetailsActivity.EXTRA_USER_PARCEL, which that
					// screen reads as the user to show.
					intent.putExtra("com.peltemex.mgt.internal.UserDetailsActivity.EXTRA_USER_PARCEL", mTip.getUser());
					startActivity(intent);
				}
			});
		}
		if (mTip.getVenue() != null) {
			venueTv.setText(mTip.getVenue().getName());
			venueTv.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(TipActivity.this, VenueActivity.class);
					// The venue is opened by its id only, not by parcel.
					intent.putExtra("com.peltemex.mgt.internal.VenueActivity.INTENT_EXTRA_VENUE_ID", mTip.getVenue().getId());
					startActivity(intent);
				}
			});
		}
		if (mTip.getText() != null) {
			SpannableString textSs = new SpannableString(mTip.getText());
			StringUtils.develiverSpannable(textSs, this, textTv.getTextSize());
			textTv.setText(textSs);
		}
		// Shows the relative age of the creation time from StringFormatters.getDateAge, with null
		// and false as the other two arguments.
		timeTv.setText(StringFormatters.getDateAge(null, mTip.getCreated(), false));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes the back key, so the default finish without a result never runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			returnTip();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void returnTip() {
		Intent intent = new Intent();
		intent.putExtra(EXTRA_TIP_RETURNED, mTip);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mLoggedOutReceiver);
	}
}
