/*
 * Adapter that shows a list of header rows, each stored as one string of the form name_flag.
 * getView inflates the header layout once per recycled view and caches its two child views in a
 * ViewHolder tag. It then splits the entry to set the title and the header's visibility. add,
 * clear and setGroupName change the backing list directly and call no notify method.
 */
package com.peltemex.mgt.internal.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peltemex.mgt.internal.R;

import java.util.ArrayList;

public class HeaderArrayAdapter extends BaseAdapter {

	private LayoutInflater mInflater;

	private ArrayList<String> mGroupName;

	/**
	 * No change notification is sent, so the caller must refresh the list view.
	 */
	public void add(String headName) {
		mGroupName.add(headName);
	}
	
	/**
	 * 清空列表
	 */
	public void clear(){
		if(mGroupName.size() > 0){
			mGroupName.clear();
		}
	}

	public HeaderArrayAdapter(Context context) {
		this.mInflater = LayoutInflater.from(context);
		mGroupName = new ArrayList<String>();
	}

	public int getCount() {
		return mGroupName.size();
	}

	public Object getItem(int position) {
		return mGroupName.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			// Inflating with a null parent means the root view's layout params from XML are not
			// applied.
			convertView = mInflater.inflate(R.layout.my_list_header, null);

			holder = new ViewHolder();
			holder.myLayout = (LinearLayout) convertView
					.findViewById(R.id.my_list_header);

			holder.myGroupName = (TextView) convertView
					.findViewById(R.id.my_list_header_title);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// 条目格式为 "名称_标志"，标志 0 隐藏表头，1 显示表头
		String[] myGroupName = ((String) getItem(position)).split("_(?=[^_]*$)");
		// A flag other than 0 or 1 leaves whatever visibility the recycled view already had.
		if (myGroupName[1].equals("0")) {
			holder.myLayout.setVisibility(View.GONE);
		} else if (myGroupName[1].equals("1")) {
			holder.myLayout.setVisibility(View.VISIBLE);
		}
		holder.myGroupName.setText(myGroupName[0]);

		return convertView;
	}

	private class ViewHolder {
		LinearLayout myLayout;
		TextView myGroupName;
	}

	public ArrayList<String> getGroupName() {
		return mGroupName;
	}

	/**
	 * The adapter keeps this list itself, so later add and clear calls change the caller's list.
	 */
	public void setGroupName(ArrayList<String> groupName) {
		this.mGroupName = groupName;
	}

}
