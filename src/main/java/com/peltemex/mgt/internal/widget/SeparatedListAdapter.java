package com.peltemex.mgt.internal.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * Sectioned list: for each section a header row (from HeaderArrayAdapter) followed by the rows of
 * the section's adapter. Header rows are disabled, so they are never clicked.
 * The view type count is read by the list in setAdapter, so callers add their sections and then
 * set (or set again) this adapter on the list.
 */
public class SeparatedListAdapter extends BaseAdapter implements ObservableAdapter {

	private static final int TYPE_SECTION_HEADER = 0;

	private HeaderArrayAdapter mHeaders;
	private ArrayList<Adapter> mSections = new ArrayList<Adapter>();

	public SeparatedListAdapter(Context context) {
		mHeaders = new HeaderArrayAdapter(context);
	}

	/**
	 * Does not notify the list. HeaderArrayAdapter reads its items as "title_flag", so "_" in the
	 * title becomes a space; an empty title gets a hidden header.
	 */
	public void addSection(String header, Adapter adapter) {
		String title = (header == null) ? "" : header.replace('_', ' ');
		mHeaders.add(title + (title.length() > 0 ? "_1" : "_0"));
		mSections.add(adapter);
	}

	/**
	 * Drops every section and notifies, so a list still showing this adapter empties at once.
	 */
	public void clear() {
		mHeaders.clear();
		mSections.clear();
		notifyDataSetChanged();
	}

	public void removeObserver() {
		for (Adapter adapter : mSections) {
			if (adapter instanceof ObservableAdapter) {
				((ObservableAdapter) adapter).removeObserver();
			}
		}
	}

	public int getCount() {
		int total = 0;
		for (Adapter adapter : mSections) {
			total += adapter.getCount() + 1;
		}
		return total;
	}

	/**
	 * A header row gives its header item, any other row the item of its section's adapter.
	 */
	public Object getItem(int position) {
		for (int i = 0; i < mSections.size(); i++) {
			Adapter adapter = mSections.get(i);
			int size = adapter.getCount() + 1;
			if (position == 0) {
				return mHeaders.getItem(i);
			}
			if (position < size) {
				return adapter.getItem(position - 1);
			}
			position -= size;
		}
		return null;
	}

	public long getItemId(int position) {
		return position;
	}

	public int getViewTypeCount() {
		int total = 1;
		for (Adapter adapter : mSections) {
			total += adapter.getViewTypeCount();
		}
		return total;
	}

	/**
	 * Type 0 is the header; each section's own types follow, shifted past those of the sections
	 * before it.
	 */
	public int getItemViewType(int position) {
		int type = 1;
		for (Adapter adapter : mSections) {
			int size = adapter.getCount() + 1;
			if (position == 0) {
				return TYPE_SECTION_HEADER;
			}
			if (position < size) {
				int sectionType = adapter.getItemViewType(position - 1);
				return (sectionType < 0) ? sectionType : type + sectionType;
			}
			position -= size;
			type += adapter.getViewTypeCount();
		}
		return IGNORE_ITEM_VIEW_TYPE;
	}

	public boolean areAllItemsEnabled() {
		return false;
	}

	public boolean isEnabled(int position) {
		return getItemViewType(position) != TYPE_SECTION_HEADER;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		for (int i = 0; i < mSections.size(); i++) {
			Adapter adapter = mSections.get(i);
			int size = adapter.getCount() + 1;
			if (position == 0) {
				return mHeaders.getView(i, convertView, parent);
			}
			if (position < size) {
				return adapter.getView(position - 1, convertView, parent);
			}
			position -= size;
		}
		return null;
	}
}
