/*
 * Backs one GridView page for UserdetailStrangerAdapter, turning each checkin in the given list
 * into a picture cell loaded from a reduced 150x150 URL. The list is set through setGroup and
 * shown in its given order.
 */
package com.peltemex.mgt.internal.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.peltemex.mgt.internal.R;
import com.peltemex.mgt.internal.types.Checkin;

import java.util.ArrayList;

public class UserdetailStrangerGridAdapter extends BaseAdapter {

	private Context context;
	LayoutInflater inflater;
	private ArrayList<Checkin> historys;

	public UserdetailStrangerGridAdapter(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	/**
	 * Empties the list object that was passed to setGroup, so the caller's list changes too.
	 */
	public void clear() {
		if (historys != null) {
			historys.clear();
		}
	}

	@Override
	public int getCount() {
		return historys == null ? 0 : historys.size();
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
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(
					R.layout.userdetail_stranger_gridview_item, null);
			holder = new ViewHolder();
			holder.picView = (LoadingImgView) convertView
					.findViewById(R.id.picView);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// position must be below getCount() and historys must be set; a null entry yields no
		// picture URL.
		Checkin ck = historys.get(position);
		String picurl = smallPicUrl(ck);
		// Cells whose checkin has no picture URL get no showImg call.
		if (!TextUtils.isEmpty(picurl)) {
			holder.picView.showImg(picurl, 80, R.drawable.loading_pic,
					R.drawable.loading_pic, true);
		}
		return convertView;
	}

	/**
	 * Same size swap as in the history adapter: a 625x625 or 306x306 marker becomes 150x150, with
	 * each replacement applied to the original URL. Returns null for a missing checkin or an empty
	 * URL.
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

	private void setOnClick(View view, Checkin checkin) {
		view.setTag(checkin);
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});
	}

	/**
	 * Holds the cell's image view, stored as the cell's tag so recycled cells skip findViewById.
	 */
	class ViewHolder {
		LoadingImgView picView;

	}

	public void setGroup(ArrayList<Checkin> group) {
		this.historys = group;
	}
}
