/*
 * Serves an expandable list from nested groups, reading every count and item straight from the
 * lists by position. setGroup swaps in new data and notifies the list, which then asks for counts,
 * items and views. Group rows reuse the platform's simple expandable item layout, and the subclass
 * draws the children.
 */
package com.peltemex.mgt.internal.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.peltemex.mgt.internal.types.Group;
import com.peltemex.mgt.internal.types.MaopaoType;

/**
 * Expandable list over a Group of Groups: each inner Group is a list group headed by its type, and
 * its items are the children. Subclasses supply getChildView.
 */
public abstract class BaseExpandGroupAdapter<T extends MaopaoType> extends BaseExpandableListAdapter {

	/**
	 * Null until setGroup is called. getGroupCount treats null as zero groups, but the
	 * per-position methods assume the groups are set.
	 */
	protected Group<Group<T>> groups = null;

	private LayoutInflater mInflater;

	public BaseExpandGroupAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
	}

	public void setGroup(Group<Group<T>> g) {
		groups = g;
		notifyDataSetChanged();
	}

	public int getGroupCount() {
		return (groups == null) ? 0 : groups.size();
	}

	/**
	 * Each inner group's size is its child count; for example, an inner group of 4 items gives 4
	 * children.
	 */
	public int getChildrenCount(int groupPosition) {
		return groups.get(groupPosition).size();
	}

	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	public Object getChild(int groupPosition, int childPosition) {
		return groups.get(groupPosition).get(childPosition);
	}

	/**
	 * The ids are just positions, and hasStableIds returns false, so an id does not follow an item
	 * when the data changes.
	 */
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	public boolean hasStableIds() {
		return false;
	}

	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * Reuses convertView when the list passes one in; otherwise it inflates the platform layout,
	 * whose text1 then shows the inner group's type.
	 */
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(android.R.layout.simple_expandable_list_item_1, parent, false);
		}
		((TextView) convertView.findViewById(android.R.id.text1)).setText(groups.get(groupPosition).getType());
		return convertView;
	}
}
