/*
 * Lays out a horizontal strip of ROW_COLUMNS check-in photo tiles sized to split the screen width.
 * Construction reads spacing and column count, computes CELL_WIDTH and creates that many hidden
 * VenueCheckinPhotoView children. setData stores the row's check-ins, and initData binds them to
 * the leading tiles and shows them. A tap stores the whole group in the application and opens the
 * detail screen at that check-in's index.
 */
package com.peltemex.mgt.internal.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.peltemex.mgt.internal.R;
import com.peltemex.mgt.internal.activity.CheckinDetailsNewActivity;
import com.peltemex.mgt.internal.activity.MaopaoApplication;
import com.peltemex.mgt.internal.types.Checkin;
import com.peltemex.mgt.internal.types.Group;

public class VenuePhotoRowView extends LinearLayout {
	private static final String TAG = "VenueCheckinPhotoView";
	private static final boolean DEBUG = false;
	private int mPhotoSpacing;
	/**
	 * Static, so a column count read or set on one row applies to every row built afterwards and
	 * to initData on existing rows.
	 */
	private static int ROW_COLUMNS;
	public static final int DEFAULT_COLUMNS = 3;
	private int CELL_WIDTH;

	private Group<Checkin> group;

	public VenuePhotoRowView(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.VenueCheckinPhotoStrip, 0, 0);
		// Styleable index 0 is read as a pixel dimension with default 2, and index 1 as an int
		// with default DEFAULT_COLUMNS.
		mPhotoSpacing = ta.getDimensionPixelSize(0, 2);
		ROW_COLUMNS = ta.getInt(1, DEFAULT_COLUMNS);
		ta.recycle();
		initViews();
	}

	public VenuePhotoRowView(Context context) {
		super(context);
		// mPhotoSpacing stays 0 on this path.
		ROW_COLUMNS = DEFAULT_COLUMNS;
		initViews();
	}

	private void initViews() {
		Resources resource = getResources();
		// Cells are sized from the full display width, not from the view's measured width.
		measureChildWidth(resource.getDisplayMetrics().widthPixels);
		for (int l = 0; l < ROW_COLUMNS; l++) {
			VenueCheckinPhotoView v = new VenueCheckinPhotoView(getContext(), CELL_WIDTH);
			v.setPadding(mPhotoSpacing, mPhotoSpacing, 0, mPhotoSpacing);
			v.setVisibility(INVISIBLE);
			addView(v);
		}
	}

	/**
	 * Children are created only in initViews, so after setColumns this is what brings the tile
	 * count and width in line with the new value.
	 */
	public void reBuildViews() {
		removeAllViews();
		initViews();
		requestLayout();
		invalidate();
	}

	public void initData(final Group<Checkin> allData) {
		// All tiles are hidden first so a shorter slice than the previous binding leaves no stale
		// tiles. The slice from setData must already be set and hold no more than ROW_COLUMNS
		// items, because getChildAt past the last child returns null.
		for (int l = 0; l < ROW_COLUMNS; l++) {
			getChildAt(l).setVisibility(INVISIBLE);
		}
		for (int l = 0; l < group.size(); l++) {
			VenueCheckinPhotoView v = (VenueCheckinPhotoView) getChildAt(l);
			v.initData(group.get(l));
			v.setCheckinPhotoClickListener(new VenueCheckinPhotoView.CheckinPhotoClickListener() {
				@Override
				public void OnPhotoClickListener(Checkin checkin) {
					Context context = getContext();
					final MaopaoApplication app = (MaopaoApplication) ((Activity) context).getApplication();

					// 保存全部的场地图片签到
					app.setTransCheckins(allData.getType(), allData);

					// Linear search by id for the tapped check-in's position in the whole group;
					// if nothing matches, page stays 0.
					int page = 0;
					for (int i = 0; i < allData.size(); i++) {
						String id = ((Checkin) allData.get(i)).getId();
						if (checkin.getId().equals(id)) {
							page = i;
							break;
						}
					}
					Intent intent = new Intent(context, CheckinDetailsNewActivity.class);
					// The extras fromType 2 and page go to the detail activity alongside the group
					// stored on the application above.
					intent.putExtra("fromType", 2);
					intent.putExtra("page", page);
					context.startActivity(intent);
				}
			});
			v.setVisibility(VISIBLE);
		}
	}

	public Group<Checkin> getGroup() {
		return group;
	}

	public void setData(Group<Checkin> checkins) {
		group = checkins;
	}

	public void setColumns(int Columns) {
		ROW_COLUMNS = Columns;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (getChildCount() == 0) {
			return;
		}
	}

	/**
	 * Example: width 1080, no padding, 3 columns and spacing 2 give (1080 - 6) / 3 = 358px per
	 * cell, and integer division drops any remainder.
	 */
	private void measureChildWidth(int width) {
		int horizontalPadding = getPaddingLeft() + getPaddingRight();
		int widthMinusPadding = width - horizontalPadding;
		int widthAfterMargins = widthMinusPadding - (ROW_COLUMNS * mPhotoSpacing);
		CELL_WIDTH = widthAfterMargins / ROW_COLUMNS;
	}
}
