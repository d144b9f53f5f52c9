package com.peltemex.mgt.internal.widget;

import android.content.Context;
import android.content.res.Resources;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.peltemex.mgt.internal.R;
import com.peltemex.mgt.internal.activity.MaopaoApplication;
import com.peltemex.mgt.internal.types.Checkin;
import com.peltemex.mgt.internal.types.Group;
import com.peltemex.mgt.internal.types.User;
import com.peltemex.mgt.util.RemoteResourceManager;
import com.peltemex.mgt.util.SpanFilter;
import com.peltemex.mgt.util.StringFormatters;
import com.peltemex.mgt.util.StringUtils;

import java.util.HashMap;

/**
 * One user's check-in history: venue, shout and relative time per row. The check-ins carry no user
 * of their own, so the user given here decides how times are worded. Times are computed once per
 * setGroup and cached by check-in id.
 */
public class HistoryListAdapter extends BaseCheckinAdapter implements ObservableAdapter {
	private static final String TAG = "HistoryListAdapter";

	private LayoutInflater mInflater;
	private Resources mResources;
	private Context mContext;
	private User mUser;
	private HashMap<String, String> mCachedTimestamps;

	public HistoryListAdapter(Context context, RemoteResourceManager rrm, User user) {
		super(context);
		mInflater = LayoutInflater.from(context);
		mResources = context.getResources();
		mContext = context;
		mUser = user;
		mCachedTimestamps = new HashMap<String, String>();
	}

	/**
	 * If any item throws, the loop stops: earlier entries keep their times and later ones show none.
	 */
	public void setGroup(Group<Checkin> g) {
		super.setGroup(g);
		mCachedTimestamps.clear();
		boolean isMe = ((MaopaoApplication) mContext.getApplicationContext()).isMe(mUser);
		try {
			for (Checkin it : g) {
				mCachedTimestamps.put(it.getId(), StringFormatters.getDateAge(mResources, it.getCreated(), isMe));
			}
		} catch (Exception ex) {
			Log.e(TAG, "setGroup: " + ex.getMessage());
		}
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.history_list_item, null);
			holder = new ViewHolder();
			holder.venue = (TextView) convertView.findViewById(R.id.historyListItemVenue);
			holder.shout = (TextView) convertView.findViewById(R.id.historyListItemShout);
			holder.time = (TextView) convertView.findViewById(R.id.historyListItemTime);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Checkin checkin = (Checkin) getItem(position);

		if (checkin.getVenue() != null) {
			holder.venue.setText(checkin.getVenue().getName());
		} else {
			holder.venue.setText("");
		}

		// Topic spans first, then @ spans on that result, then the emoticons.
		if (!TextUtils.isEmpty(checkin.getShout())) {
			SpannableString shoutSs = SpanFilter.filterTopic(mContext, checkin.getShout(), false);
			shoutSs = SpanFilter.filterAt(mContext, shoutSs, false);
			StringUtils.develiverSpannable(shoutSs, mContext, holder.shout.getTextSize());
			holder.shout.setText(shoutSs);
			holder.shout.setVisibility(View.VISIBLE);
		} else {
			holder.shout.setVisibility(View.GONE);
		}

		String date = mCachedTimestamps.get(checkin.getId());
		if (date != null) {
			holder.time.setText(date);
			holder.time.setVisibility(View.VISIBLE);
		} else {
			holder.time.setVisibility(View.GONE);
		}
		return convertView;
	}

	private class ViewHolder {
		TextView venue;
		TextView shout;
		TextView time;
	}
}
