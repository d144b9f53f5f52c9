/*
 * Shows a list of categories, each with an icon and a name, and records the one the user taps. The
 * constructor builds the whole view from the group passed in and keeps that group by reference, so
 * the rows follow it as it stands. The owner reads the result from getChosenCategory after the
 * dialog is cancelled.
 */
package com.peltemex.mgt.internal.activity;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.peltemex.mgt.internal.R;
import com.peltemex.mgt.internal.types.Category;
import com.peltemex.mgt.internal.types.Group;

/**
 * 选择地点类别。Tapping a category chooses it and cancels the dialog, so the caller reads
 * getChosenCategory() in its OnCancelListener; back leaves it null.
 */
public class CategoryPickerDialog extends Dialog {

	private final Group<Category> mCategories;
	private final MaopaoApplication mApp;
	private Category mChosenCategory;

	public CategoryPickerDialog(Context context, Group<Category> categories, MaopaoApplication app) {
		super(context);
		mCategories = categories;
		mApp = app;
		setTitle(R.string.category_picket_dialog_title);
		setContentView(R.layout.category_picker_dialog);

		ListView listView = (ListView) findViewById(R.id.categoryPickerListView);
		listView.setAdapter(new CategoryAdapter());
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position maps straight into mCategories because the adapter serves that
				// group in order, with no headers.
				mChosenCategory = mCategories.get(position);
				cancel();
			}
		});
	}

	public Category getChosenCategory() {
		return mChosenCategory;
	}

	private class CategoryAdapter extends BaseAdapter {

		public int getCount() {
			return mCategories.size();
		}

		public Object getItem(int position) {
			return mCategories.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.category_picker_list_item, null);
			}
			Category category = mCategories.get(position);
			ImageView icon = (ImageView) convertView.findViewById(R.id.categoryPickerIcon);
			// A category without an icon URL gets the default drawable directly. Otherwise the URL
			// goes to the app's image manager, with the same default drawable passed for both
			// drawable arguments.
			if (!TextUtils.isEmpty(category.getIconUrl())) {
				mApp.getImgMan().showUnRequestedImg(icon, category.getIconUrl(), R.drawable.category_none,
						R.drawable.category_none, null);
			} else {
				icon.setImageResource(R.drawable.category_none);
			}
			((TextView) convertView.findViewById(R.id.categoryPickerName)).setText(category.getNodeName());
			return convertView;
		}
	}
}
