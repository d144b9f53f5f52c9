/*
 * Adapts a list whose items are each a Group<Checkin> onto VenuePhotoRowView cells. getView gives
 * each row its own slice through setData and then calls initData with the full venue group held
 * since construction. A tap in any row can therefore open the detail screen at that photo's index
 * across the whole group.
 */
package com.peltemex.mgt.internal.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.peltemex.mgt.internal.R;
import com.peltemex.mgt.internal.types.Checkin;
import com.peltemex.mgt.internal.types.Group;

public class VenuePhotoAdapter extends BaseGroupAdapter<Group<Checkin>> implements ObservableAdapter {

	@Override
	public void removeObserver() {
	}

	static class ViewHolder {
		VenuePhotoRowView checkinView;
	}

	private LayoutInflater mInflater;
	private int mLayoutToInflate;
	private Group<Checkin> mAllCheckins;

	public VenuePhotoAdapter(Context context, Group<Checkin> all) {
		super(context);
		mInflater = LayoutInflater.from(context);
		mLayoutToInflate = R.layout.venue_photo_item;
		mAllCheckins = all;
	}

	public VenuePhotoAdapter(Context context, int layoutResource, Group<Checkin> all) {
		super(context);
		mInflater = LayoutInflater.from(context);
		mLayoutToInflate = layoutResource;
		mAllCheckins = all;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v;
		ViewHolder holder;
		if (convertView == null) {
			v = mInflater.inflate(mLayoutToInflate, null);
			holder = new ViewHolder();
			// A fresh row looks up its VenuePhotoRowView once and keeps it in the tag holder; a
			// recycled row reuses that holder.
			holder.checkinView = (VenuePhotoRowView) v.findViewById(R.id.checkinView);
			v.setTag(holder);
		} else {
			v = convertView;
			holder = (ViewHolder) v.getTag();
		}
		Group<Checkin> dataGroup = (Group<Checkin>) getItem(position);

		// setData must come before initData, which iterates the slice set here.
		holder.checkinView.setData(dataGroup);
		holder.checkinView.initData(mAllCheckins);

		return v;
	}

	/**
	 * Works on the base class's group field directly; if remove throws, notifyDataSetInvalidated
	 * is skipped.
	 */
	public void removeItem(int index) throws IndexOutOfBoundsException {
		group.remove(index);
		notifyDataSetInvalidated();
	}

	public void setGroup(Group<Group<Checkin>> g) {
		super.setGroup(g);
	}
}
