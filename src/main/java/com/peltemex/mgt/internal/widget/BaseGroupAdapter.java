package com.peltemex.mgt.internal.widget;

import android.content.Context;
import android.widget.BaseAdapter;

import com.peltemex.mgt.internal.types.Group;
import com.peltemex.mgt.internal.types.MaopaoType;

/**
 * List adapter over a Group; subclasses supply getView. removeObserver does nothing here, adapters
 * that register an observer override it.
 */
public abstract class BaseGroupAdapter<T extends MaopaoType> extends BaseAdapter implements ObservableAdapter {

	protected Group<T> group = null;

	public BaseGroupAdapter(Context context) {
	}

	public int getCount() {
		return (group == null) ? 0 : group.size();
	}

	public Object getItem(int position) {
		return group.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public void removeObserver() {
	}

	/**
	 * Keeps the group itself, not a copy, so later changes to it show after a notify.
	 */
	public void setGroup(Group<T> g) {
		group = g;
		notifyDataSetChanged();
	}
}
