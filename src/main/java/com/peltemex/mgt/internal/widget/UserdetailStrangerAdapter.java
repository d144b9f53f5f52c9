/*
 * Shows a user's checkins as pages of eight pictures: each list row is a GridView backed by a
 * fresh UserdetailStrangerGridAdapter holding that page's slice. Clicking a picture stores the
 * whole checkin list on the application object and opens the checkin details screen at the clicked
 * checkin's overall index.
 */
package com.peltemex.mgt.internal.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.peltemex.mgt.internal.R;
import com.peltemex.mgt.internal.activity.CheckinDetailsNewActivity;
import com.peltemex.mgt.internal.activity.MaopaoApplication;
import com.peltemex.mgt.internal.types.Checkin;
import com.peltemex.mgt.internal.types.Group;
import com.peltemex.mgt.internal.types.User;

import java.util.ArrayList;

public class UserdetailStrangerAdapter extends BaseAdapter {

	private Context context;
	LayoutInflater inflater;
	private Group<Checkin> historys;
	private User mUser;

	public UserdetailStrangerAdapter(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	public void setGroup(Group<Checkin> historys) {
		this.historys = historys;
	}

	@Override
	public int getCount() {
		// Number of pages, rounded up: 17 checkins give 3 rows, 16 give 2, and a null list gives
		// none.
		return historys == null ? 0
				: (historys.size() % 8 == 0 ? (historys.size() / 8)
						: (historys.size() / 8 + 1));
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int id) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		GridView gv;
		if (convertView == null) {
			gv = (GridView) inflater.inflate(
					R.layout.userdetail_stranger_gridview, null);
		} else {
			gv = (GridView) convertView;
		}
		
		// Copied into a final local so the click listener can compute the overall index; e.g. row
		// 2, cell 3 gives 2*8+3 = 19.
		final int page = position;
		UserdetailStrangerGridAdapter adapter = new UserdetailStrangerGridAdapter(
				context);
		gv.setAdapter(adapter);

		ArrayList<Checkin> group = new ArrayList<Checkin>(8);
		// Takes checkins from position*8 up to the end of the list; with 17 checkins the third row
		// gets only index 16.
		for (int i = position * 8, end = Math.min(i + 8, historys.size()); i < end; i++) {
			group.add(historys.get(i));
		}
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position2, long id) {
				// The full list rather than this page's slice is passed, so the index is counted
				// across all pages; the intent sends fromType 3.
				String sinceId = historys.getType();
				MaopaoApplication app = (MaopaoApplication) ((Activity)context).getApplication();
				app.setTransCheckins(sinceId, historys);
				Intent intent = new Intent(context, CheckinDetailsNewActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("fromType", 3);
				bundle.putInt("page", page*8 + position2);
				if(mUser != null){
					bundle.putString("userId", mUser.getId());
				}
				intent.putExtras(bundle);
				context.startActivity(intent);
			}
		});

		adapter.setGroup(group);
		adapter.notifyDataSetChanged();
		return gv;
	}

	public void setUser(User user) {
		this.mUser = user;
	}
}
