/*
 * Shows the tips left at one venue. onCreate reads the Venue parcel, sets up the title bar and
 * list, and starts TipsTask, which asks the API for tips around the venue's coordinates off the
 * main thread. The task flattens the nested groups it gets back and keeps only tips whose venue id
 * equals this venue's. onPostExecute then fills the adapter or shows the empty view. A logged-out
 * broadcast closes the screen, and onDestroy cancels the task and unregisters that receiver.
 */
package com.peltemex.mgt.internal.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.peltemex.mgt.Maopao;
import com.peltemex.mgt.internal.R;
import com.peltemex.mgt.internal.app.LoadableListActivity;
import com.peltemex.mgt.internal.control.ClickAction;
import com.peltemex.mgt.internal.types.Group;
import com.peltemex.mgt.internal.types.Tip;
import com.peltemex.mgt.internal.types.Venue;
import com.peltemex.mgt.internal.widget.TipsListAdapter;
import com.peltemex.mgt.util.NotificationsUtil;

/**
 * 地点的小贴士: the tips the API gives around the venue's position, keeping those left at this
 * venue. A row opens TipActivity.
 */
public class VenueTipsActivity extends LoadableListActivity {
	static final String TAG = "VenueTipsActivity";

	public static final String INTENT_EXTRA_VENUE = "com.peltemex.mgt.internal.VenueTipsActivity.INTENT_EXTRA_VENUE";

	private Venue mVenue;
	private TipsListAdapter mListAdapter;
	/**
	 * Set only once onCreate has a venue, so it is null when the screen closes early; onDestroy
	 * checks for that.
	 */
	private TipsTask mTask;

	private BroadcastReceiver mLoggedOutReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered before the venue check, so the early finish() path still reaches onDestroy's
		// unregisterReceiver with the receiver registered.
		registerReceiver(mLoggedOutReceiver, new IntentFilter("com.peltemex.mgt.internal.action.LOGGED_OUT"));

		mVenue = (Venue) getIntent().getParcelableExtra(INTENT_EXTRA_VENUE);
		if (mVenue == null) {
			Log.e(TAG, "VenueTipsActivity requires a venue parcel in its intent extras.");
			finish();
			return;
		}

		mtitleBar.setTitle(mVenue.getName());
		mtitleBar.setLeftBtnClickListener(new ClickAction() {
			@Override
			public void dealClickAction(View v) {
				finish();
			}
		});

		mListAdapter = new TipsListAdapter(this, ((MaopaoApplication) getApplication()).getImgMan(), R.layout.tip_list_item);
		getListView().setAdapter(mListAdapter);
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(VenueTipsActivity.this, TipActivity.class);
				intent.putExtra(TipActivity.EXTRA_TIP_PARCEL, (Tip) mListAdapter.getItem(position));
				startActivity(intent);
			}
		});

		mTask = new TipsTask();
		mTask.execute();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mTask != null) {
			// cancel(true) interrupts the background work, and a cancelled AsyncTask calls
			// onCancelled instead of onPostExecute, so no result reaches a destroyed screen.
			mTask.cancel(true);
		}
		unregisterReceiver(mLoggedOutReceiver);
	}

	@Override
	public int getNoSearchResultsStringId() {
		return R.string.venue_tips_activity_empty;
	}

	private class TipsTask extends AsyncTask<Void, Void, Group<Tip>> {
		/**
		 * Set by doInBackground on failure and read in onPostExecute on the main thread for the
		 * toast.
		 */
		private Exception mReason;


		@Override
		protected Group<Tip> doInBackground(Void... params) {
			try {
				Maopao maopao = ((MaopaoApplication) getApplication()).getMaopao();
				Group<Group<Tip>> groups = maopao.tips(new Maopao.Location(mVenue.getGeolat(), mVenue.getGeolong()),
						null, null, 30);
				Group<Tip> tips = new Group<Tip>();
				if (groups != null) {
					// Flattens the group of groups. For example, two groups of 3 and 2 tips, of
					// which one tip names this venue's id, give a list of one.
					for (Group<Tip> group : groups) {
						for (Tip tip : group) {
							// Tips with no venue are dropped, and if this venue has no id nothing
							// matches, so the list ends up empty.
							if (tip.getVenue() != null && mVenue.getId() != null
									&& mVenue.getId().equals(tip.getVenue().getId())) {
								tips.add(tip);
							}
						}
					}
				}
				return tips;
			} catch (Exception e) {
				mReason = e;
			}
			// null marks failure. An empty group means instead that the request worked but no tip
			// matched.
			return null;
		}

		@Override
		protected void onPostExecute(Group<Tip> tips) {
			if (tips == null) {
				NotificationsUtil.ToastReasonForFailure(VenueTipsActivity.this, mReason);
				setEmptyView();
			} else if (tips.size() == 0) {
				setEmptyView();
			} else {
				mListAdapter.setGroup(tips);
				setShowListView();
			}
		}
	}
}
