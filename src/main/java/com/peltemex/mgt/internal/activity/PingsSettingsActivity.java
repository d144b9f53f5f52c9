/*
 * Reads the "push_chose" preference, checks the list row whose value matches it, and writes the
 * tapped row's value back with commit. Row labels and stored values come from two string arrays
 * paired by index, so both must hold their entries in the same order and number. A logged-out
 * broadcast closes the screen.
 */
package com.peltemex.mgt.internal.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.peltemex.mgt.internal.R;
import com.peltemex.mgt.internal.control.ClickAction;
import com.peltemex.mgt.internal.control.UITitleBar;

/**
 * 推送设置：when push messages may come (R.array.push_chose), stored as the matching
 * push_chose_values entry in the "push_chose" preference that PingsService.isPingsTime reads.
 */
public class PingsSettingsActivity extends Activity {

	private BroadcastReceiver mLoggedOutReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		registerReceiver(mLoggedOutReceiver, new IntentFilter("com.peltemex.mgt.internal.action.LOGGED_OUT"));
		setContentView(R.layout.pings_settings_activity);

		UITitleBar titleBar = (UITitleBar) findViewById(R.id.titleBar);
		titleBar.initTitleContent("推送设置", -1, -1);
		titleBar.setLeftBtnClickListener(new ClickAction() {
			@Override
			public void dealClickAction(View v) {
				finish();
			}
		});

		final String[] values = getResources().getStringArray(R.array.push_chose_values);
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// When nothing is stored yet, the first value counts as the current choice.
		String current = prefs.getString("push_chose", values[0]);

		ListView listView = (ListView) findViewById(R.id.pingsSettingsListView);
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice,
				getResources().getStringArray(R.array.push_chose)));
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// A stored value that is not in the array leaves no row checked.
		for (int i = 0; i < values.length; i++) {
			if (values[i].equals(current)) {
				listView.setItemChecked(i, true);
			}
		}
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// commit writes synchronously, so the new value is saved before the toast appears.
				prefs.edit().putString("push_chose", values[position]).commit();
				Toast.makeText(PingsSettingsActivity.this, "设置成功！", Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mLoggedOutReceiver);
	}
}
