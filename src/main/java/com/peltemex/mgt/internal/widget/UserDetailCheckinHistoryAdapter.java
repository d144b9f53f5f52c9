/*
 * Binds a user's checkin history to a list in which each row is either a date header or a strip of
 * up to three checkin cells (left, center, right). A caller supplies the rows with setGroup, and
 * optionally the viewed user with setUser, before the list asks for views. getView picks the row
 * kind from the item's mode and hands each checkin to the matching init method. Each init method
 * fills one cell with a small picture, the shout text or a placeholder, plus like, comment and
 * public markers. Clicking a cell flattens every checkin of every row into one list, stores it on
 * the application object and opens the checkin details screen at the clicked checkin's index.
 */
package com.peltemex.mgt.internal.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.peltemex.mgt.internal.R;
import com.peltemex.mgt.internal.activity.CheckinDetailsNewActivity;
import com.peltemex.mgt.internal.activity.MaopaoApplication;
import com.peltemex.mgt.internal.types.Checkin;
import com.peltemex.mgt.internal.types.Group;
import com.peltemex.mgt.internal.types.User;
import com.peltemex.mgt.internal.types.UserDetailHistoryItem;
import com.peltemex.mgt.util.DateTool;
import com.peltemex.mgt.util.StringUtils;

public class UserDetailCheckinHistoryAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	/**
	 * Rows shown by the list. While it is null the list reports no rows. It is read again when a
	 * cell is clicked, so a click sees whatever group is set at that moment.
	 */
	private Group<UserDetailHistoryItem> groups;
	/**
	 * Size argument passed to every showImg call in the three cells.
	 */
	private static final int PICSIZE = 80;
	/**
	 * User whose id is added as the userId extra when a cell is clicked; the extra is left out
	 * while this is null.
	 */
	private User mUser;

	public UserDetailCheckinHistoryAdapter(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	public void setGroup(Group<UserDetailHistoryItem> groups) {
		this.groups = groups;
	}

	@Override
	public int getCount() {
		return groups == null ? 0 : groups.size();
	}

	@Override
	public Object getItem(int position) {
		return groups == null ? null : groups.get(position);
	}

	@Override
	public long getItemId(int id) {
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		// A new row looks up its child views once and keeps them in a ViewHolder stored as the
		// row's tag, so recycled rows skip the lookups.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.userdetail_history_item, null);
			holder = new ViewHolder();
			holder.headerItem = convertView.findViewById(R.id.headerItem);
			holder.yearAndMonth = (TextView) convertView
					.findViewById(R.id.yearAndMonth);
			holder.dayOfMonth = (TextView) convertView
					.findViewById(R.id.dayOfMonth);
			holder.week = (TextView) convertView.findViewById(R.id.week);
			holder.checkItem = convertView.findViewById(R.id.checkItem);
			holder.leftView = convertView.findViewById(R.id.left);
			holder.centerView = convertView.findViewById(R.id.center);
			holder.rightView = convertView.findViewById(R.id.right);

			holder.picViewLeft = (LoadingImgView) convertView
					.findViewById(R.id.picViewLeft);
			holder.picViewCenter = (LoadingImgView) convertView
					.findViewById(R.id.picViewCenter);
			holder.picViewRight = (LoadingImgView) convertView
					.findViewById(R.id.picViewRight);

			holder.checkWordLeft = (TextView) convertView
					.findViewById(R.id.checkWordLeft);
			holder.checkWordRight = (TextView) convertView
					.findViewById(R.id.checkWordRight);
			holder.checkWordCenter = (TextView) convertView
					.findViewById(R.id.checkWordCenter);

			holder.isPublicLeft = convertView.findViewById(R.id.isPublicLeft);
			holder.isPublicCenter = convertView.findViewById(R.id.isPublicCenter);
			holder.isPublicRight = convertView.findViewById(R.id.isPublicRight);

			holder.digAndRemarkLeft = convertView
					.findViewById(R.id.digAndRemarkLeft);
			holder.digViewLeft = convertView.findViewById(R.id.digViewLeft);
			holder.digNumLeft = (TextView) convertView
					.findViewById(R.id.digNumLeft);
			holder.remarkViewLeft = convertView
					.findViewById(R.id.remarkViewLeft);
			holder.remarkNumLeft = (TextView) convertView
					.findViewById(R.id.remarkNumLeft);

			holder.digAndRemarkCenter = convertView
					.findViewById(R.id.digAndRemarkCenter);
			holder.digViewCenter = convertView.findViewById(R.id.digViewCenter);
			holder.digNumCenter = (TextView) convertView
					.findViewById(R.id.digNumCenter);
			holder.remarkViewCenter = convertView
					.findViewById(R.id.remarkViewCenter);
			holder.remarkNumCenter = (TextView) convertView
					.findViewById(R.id.remarkNumCenter);

			holder.digAndRemarkRight = convertView
					.findViewById(R.id.digAndRemarkRight);
			holder.digViewRight = convertView.findViewById(R.id.digViewRight);
			holder.digNumRight = (TextView) convertView
					.findViewById(R.id.digNumRight);
			holder.remarkViewRight = convertView
					.findViewById(R.id.remarkViewRight);
			holder.remarkNumRight = (TextView) convertView
					.findViewById(R.id.remarkNumRight);
			convertView.setTag(holder);
		} else {
			// A recycled row may still show the previous row's cells, pictures and badges. The
			// init methods only ever switch these views to VISIBLE when a checkin needs them, so
			// everything is hidden here first. Without this step, the stats or public marker of an
			// earlier checkin would linger on a cell whose checkin has none.
			holder = (ViewHolder) convertView.getTag();
			holder.leftView.setVisibility(View.GONE);
			holder.centerView.setVisibility(View.GONE);
			holder.rightView.setVisibility(View.GONE);
			holder.checkWordLeft.setVisibility(View.GONE);
			holder.checkWordCenter.setVisibility(View.GONE);
			holder.checkWordRight.setVisibility(View.GONE);
			holder.picViewLeft.setVisibility(View.GONE);
			holder.picViewCenter.setVisibility(View.GONE);
			holder.picViewRight.setVisibility(View.GONE);
			holder.digAndRemarkLeft.setVisibility(View.GONE);
			holder.digAndRemarkCenter.setVisibility(View.GONE);
			holder.digAndRemarkRight.setVisibility(View.GONE);
			holder.isPublicCenter.setVisibility(View.GONE);
			holder.isPublicLeft.setVisibility(View.GONE);
			holder.isPublicRight.setVisibility(View.GONE);
			holder.digViewLeft.setVisibility(View.GONE);
			holder.digViewCenter.setVisibility(View.GONE);
			holder.digViewRight.setVisibility(View.GONE);
			holder.remarkViewLeft.setVisibility(View.GONE);
			holder.remarkViewCenter.setVisibility(View.GONE);
			holder.remarkViewRight.setVisibility(View.GONE);
		}

		UserDetailHistoryItem item = (UserDetailHistoryItem) getItem(position);
		// mode 0 marks a date header; any other value is treated as a row of checkins held in
		// item.items.
		if (item.mode == 0) {
			// header item
			holder.headerItem.setVisibility(View.VISIBLE);
			holder.checkItem.setVisibility(View.GONE);

			// The time string is expected as three dash-separated parts: year, month and day. The
			// first two become the year-and-month label with their suffix characters, and the
			// third becomes the day label. With any other number of parts only the weekday text
			// from DateTool is set, and the other two labels keep their old text.
			if (!TextUtils.isEmpty(item.time)) {
				holder.week.setText(DateTool.weekOfStringDate(item.time));
				String[] t = item.time.split("-");
				if (t != null && t.length == 3) {
					holder.yearAndMonth.setText(t[0] + "年" + t[1] + "月");
					holder.dayOfMonth.setText(t[2]);
				}
			}
		} else {
			// checkitem
			holder.headerItem.setVisibility(View.GONE);
			holder.checkItem.setVisibility(View.VISIBLE);
			// item.items must not be null here, since size() is called on it. Only the first three
			// checkins are shown, in list order left, center, right; further ones are read but
			// ignored. Cells without a checkin stay hidden from the reset above.
			int s = item.items.size();
			if (s > 0) {
				for (int i = 0; i < s; i++) {
					Checkin checkin = item.items.get(i);
					if (i == 0) {
						initLeftView(holder, checkin);
					} else if (i == 1) {
						initCenterView(holder, checkin);
					} else if (i == 2) {
						initRightView(holder, checkin);
					}
				}
			}
		}
		return convertView;
	}

	@Override
	public boolean isEnabled(int position) {
		// No row is selectable as a list item; taps are handled only by the per-cell listeners
		// installed in setClickListener.
		return false;
	}

	/**
	 * Caches the child views of one row layout; the left, center and right fields mirror each
	 * other for the three cells.
	 */
	private class ViewHolder {
		TextView yearAndMonth;
		TextView dayOfMonth;
		TextView week;
		
		View headerItem;
		View checkItem;
		
		View leftView;
		View centerView;
		View rightView;

		LoadingImgView picViewLeft;
		LoadingImgView picViewCenter;
		LoadingImgView picViewRight;

		TextView checkWordLeft;
		TextView checkWordCenter;
		TextView checkWordRight;

		View isPublicLeft;
		View isPublicCenter;
		View isPublicRight;

		View digAndRemarkLeft;
		View digAndRemarkCenter;
		View digAndRemarkRight;
		View digViewLeft;
		View digViewCenter;
		View digViewRight;
		TextView digNumLeft;
		TextView digNumCenter;
		TextView digNumRight;
		View remarkViewLeft;
		View remarkViewCenter;
		View remarkViewRight;
		TextView remarkNumLeft;
		TextView remarkNumCenter;
		TextView remarkNumRight;
	}

	/**
	 * Fills the left cell. Content is chosen in this order: a non-empty small picture URL, else
	 * non-empty shout text rendered through StringUtils.develiverSpannable at the view's text
	 * size, else the placeholder drawable loaded with a null URL. The like and comment badges each
	 * appear only for counts above zero, and either one also reveals their shared container. The
	 * public marker appears only when getPublic() is exactly "1".
	 */
	private void initLeftView(ViewHolder holder, Checkin checkin) {
		if(holder == null || checkin == null){
			return;
		}
		holder.leftView.setVisibility(View.VISIBLE);
		setClickListener(holder.leftView, checkin);
		String picUrl = smallPicUrl(checkin);
		if (!TextUtils.isEmpty(picUrl)) {
			holder.picViewLeft.setVisibility(View.VISIBLE);
			holder.picViewLeft.showImg(picUrl, PICSIZE, R.drawable.loading_pic,
					R.drawable.loading_pic, true);
		} else if (!TextUtils.isEmpty(checkin.getShout())) {
			// Hidden explicitly because a freshly inflated row does not go through the reset in
			// getView.
			holder.picViewLeft.setVisibility(View.GONE);
			holder.checkWordLeft.setVisibility(View.VISIBLE);
			SpannableString userSs = new SpannableString(checkin.getShout());
			StringUtils.develiverSpannable(userSs, context,
					holder.checkWordLeft.getTextSize());
			holder.checkWordLeft.setText(userSs);
		} else {
			holder.picViewLeft.setVisibility(View.VISIBLE);
			holder.picViewLeft.showImg(null, PICSIZE, R.drawable.didianmaopao,
					R.drawable.didianmaopao, true);
		}

		if (checkin.getStats() != null) {
			if (checkin.getStats().getDiggcount() > 0) {
				holder.digAndRemarkLeft.setVisibility(View.VISIBLE);
				holder.digViewLeft.setVisibility(View.VISIBLE);
				// The count becomes text by string concatenation, e.g. 12 becomes "12".
				holder.digNumLeft.setText(checkin.getStats().getDiggcount() + "");
			}
			if (checkin.getStats().getCommentcount() > 0) {
				holder.digAndRemarkLeft.setVisibility(View.VISIBLE);
				holder.remarkViewLeft.setVisibility(View.VISIBLE);
				holder.remarkNumLeft.setText(checkin.getStats().getCommentcount() + "");
			}
		}
		if ("1".equals(checkin.getPublic())) {
			holder.isPublicLeft.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Same steps as initLeftView, applied to the center cell's views.
	 */
	private void initCenterView(ViewHolder holder, Checkin checkin) {
		if(holder == null || checkin == null){
			return;
		}
		holder.centerView.setVisibility(View.VISIBLE);
		setClickListener(holder.centerView, checkin);
		String picUrl = smallPicUrl(checkin);
		if (!TextUtils.isEmpty(picUrl)) {
			holder.picViewCenter.setVisibility(View.VISIBLE);
			holder.picViewCenter.showImg(picUrl, PICSIZE, R.drawable.loading_pic, R.drawable.loading_pic, true);
		} else if (!TextUtils.isEmpty(checkin.getShout())) {
			holder.picViewCenter.setVisibility(View.GONE);
			holder.checkWordCenter.setVisibility(View.VISIBLE);
			SpannableString userSs = new SpannableString(checkin.getShout());
			StringUtils.develiverSpannable(userSs, context, holder.checkWordCenter.getTextSize());
			holder.checkWordCenter.setText(userSs);
		} else {
			holder.picViewCenter.setVisibility(View.VISIBLE);
			holder.picViewCenter.showImg(null, PICSIZE, R.drawable.didianmaopao, R.drawable.didianmaopao, true);
		}

		if (checkin.getStats() != null) {
			if (checkin.getStats().getDiggcount() > 0) {
				holder.digAndRemarkCenter.setVisibility(View.VISIBLE);
				holder.digViewCenter.setVisibility(View.VISIBLE);
				holder.digNumCenter.setText(checkin.getStats().getDiggcount() + "");
			}
			if (checkin.getStats().getCommentcount() > 0) {
				holder.digAndRemarkCenter.setVisibility(View.VISIBLE);
				holder.remarkViewCenter.setVisibility(View.VISIBLE);
				holder.remarkNumCenter.setText(checkin.getStats().getCommentcount() + "");
			}
		}

		if ("1".equals(checkin.getPublic())) {
			holder.isPublicCenter.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Same steps as initLeftView, applied to the right cell's views.
	 */
	private void initRightView(ViewHolder holder, Checkin checkin) {
		if(holder == null || checkin == null){
			return;
		}
		holder.rightView.setVisibility(View.VISIBLE);
		setClickListener(holder.rightView, checkin);
		String picUrl = smallPicUrl(checkin);
		if (!TextUtils.isEmpty(picUrl)) {
			holder.picViewRight.setVisibility(View.VISIBLE);
			holder.picViewRight.showImg(picUrl, PICSIZE, R.drawable.loading_pic, R.drawable.loading_pic, true);
		} else if (!TextUtils.isEmpty(checkin.getShout())) {
			holder.picViewRight.setVisibility(View.GONE);
			holder.checkWordRight.setVisibility(View.VISIBLE);
			SpannableString userSs = new SpannableString(checkin.getShout());
			StringUtils.develiverSpannable(userSs, context, holder.checkWordRight.getTextSize());
			holder.checkWordRight.setText(userSs);
		} else {
			holder.picViewRight.setVisibility(View.VISIBLE);
			holder.picViewRight.showImg(null, PICSIZE, R.drawable.didianmaopao, R.drawable.didianmaopao, true);
		}

		if (checkin.getStats() != null) {
			if (checkin.getStats().getDiggcount() > 0) {
				holder.digAndRemarkRight.setVisibility(View.VISIBLE);
				holder.digViewRight.setVisibility(View.VISIBLE);
				holder.digNumRight.setText(checkin.getStats().getDiggcount() + "");
			}
			if (checkin.getStats().getCommentcount() > 0) {
				holder.digAndRemarkRight.setVisibility(View.VISIBLE);
				holder.remarkViewRight.setVisibility(View.VISIBLE);
				holder.remarkNumRight.setText(checkin.getStats().getCommentcount() + "");
			}
		}
		if ("1".equals(checkin.getPublic())) {
			holder.isPublicRight.setVisibility(View.VISIBLE);
		}
	}


	/**
	 * Stores the checkin as the view's tag and installs a listener that reads it back, so one
	 * listener body serves whichever checkin the cell is bound to when it is clicked.
	 */
	private void setClickListener(View view, Checkin checkin){
		view.setTag(checkin);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Checkin tagCheckin = (Checkin) v.getTag();
				int page = 0;
				int count = 0;
				Group<Checkin> checkins = new Group<Checkin>();

				// Walks every row in order, adding each checkin to one flat list and counting
				// positions; rows whose getItems() is null add nothing. page ends as the index of
				// the last checkin whose id equals the tapped one. Example: with rows holding 3
				// and then 2 checkins, tapping the second checkin of the second row gives page 4.
				for (int i = 0; i < groups.size(); i++) {
					UserDetailHistoryItem item = groups.get(i);
					if (item.getItems() != null) {
						for (int j = 0; j < item.getItems().size(); j++) {
							Checkin checkin = item.getItems().get(j);
							checkins.add(checkin);
							if(null!=tagCheckin&&checkin.getId().equals(tagCheckin.getId())){
								page = count;
							}
							count++;
						}
					}
				}
				// context must be an Activity whose application is a MaopaoApplication, or these
				// casts throw ClassCastException. The flat list goes through the application
				// object, keyed by the group's type. The intent carries only fromType 4, the start
				// index and, if a user is set, its id.
				MaopaoApplication app = (MaopaoApplication) ((Activity)context).getApplication();
				app.setTransCheckins(groups.getType(), checkins);
				Intent intent = new Intent(context, CheckinDetailsNewActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("fromType", 4);
				bundle.putInt("page", page);
				if(mUser != null){
					bundle.putString("userId", mUser.getId());
				}
				intent.putExtras(bundle);
				context.startActivity(intent);
			}
		});
	}
	/**
	 * Returns the picture URL with a size marker swapped for 150x150, or null when the checkin or
	 * its URL is missing or empty. Both checks test and replace in the original URL, so if both
	 * markers appear only the 306x306 substitution survives. A URL with neither marker is returned
	 * unchanged. Example: img_625x625.jpg becomes img_150x150.jpg.
	 */
	private String smallPicUrl(Checkin checkin) {
		if (checkin != null && !TextUtils.isEmpty(checkin.getPicurl())) {
			String picUrl = checkin.getPicurl();
			String s = picUrl;
			if (picUrl.contains("625x625")) {
				s = picUrl.replace("625x625", "150x150");
			}
			if (picUrl.contains("306x306")) {
				s = picUrl.replace("306x306", "150x150");
			}
			return s;
		} else {
			return null;
		}
	}
	
	public void setUser(User user) {
		this.mUser = user;
	}
}
