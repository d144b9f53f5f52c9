/*
 * Hosts the system, comment and private message lists as tabs of one TabHost and switches between
 * them with three buttons below the title. A single index i ties together GROUP_TYPES[i],
 * GROUP_NAMES[i] and mGroupButtons[i]. GROUP_TYPES[i] serves as the tab tag, the "type" extra
 * value and the database group key. Unread counts are read through MaoPaoDBHelper on creation, on
 * each new-message broadcast and after a private conversation is deleted. onResume clears the
 * application's message cache and broadcasts that the messages were read.
 */
package com.peltemex.mgt.internal.activity;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TabHost;

import com.peltemex.mgt.internal.R;
import com.peltemex.mgt.internal.control.ClickAction;
import com.peltemex.mgt.internal.control.UITitleBar;
import com.peltemex.mgt.internal.providers.MaoPaoDBHelper;
import com.peltemex.mgt.internal.types.PrivateMessageState;

/**
 * 消息中心：系统消息、评论、私信三个列表，由标题下的按钮组切换。
 * 按钮上的未读数取自本地消息库。"type"(system/comment/private)选择打开哪个列表。
 */
public class SynchroMessageTabActivity extends TabActivity {
	static final String TAG = "SynchroMessageTabActivity";

	public static final String INTENT_EXTRA_TYPE = "type";

	/**
	 * The order must match the tabs added in onCreate and the buttons in mGroupButtons, because
	 * one index selects all three.
	 */
	private static final String[] GROUP_TYPES = { "system", "comment", "private" };
	private static final String[] GROUP_NAMES = { "系统", "评论", "私信" };

	private TabHost mTabHost;
	private Button[] mGroupButtons = new Button[3];

	private BroadcastReceiver mLoggedOutReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	/**
	 * 同步到新消息时刷新各组的未读数
	 */
	private BroadcastReceiver mNewMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// initGroupButtonText numbers its groups from 1, so this loop runs from 1 to 3 rather
			// than from 0 to 2.
			for (int i = 1; i <= 3; i++) {
				initGroupButtonText(i);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		registerReceiver(mLoggedOutReceiver, new IntentFilter("com.peltemex.mgt.internal.action.LOGGED_OUT"));
		registerReceiver(mNewMessageReceiver, new IntentFilter("com.maopao.new.message"));
		setContentView(R.layout.synchro_message_activity);

		UITitleBar titleBar = (UITitleBar) findViewById(R.id.titleBar);
		titleBar.initTitleContent("消息", -1, -1);
		// getParent() is null only when this activity runs on its own, so only then does the left
		// button finish it.
		if (getParent() == null) {
			titleBar.setLeftBtnClickListener(new ClickAction() {
				@Override
				public void dealClickAction(View v) {
					finish();
				}
			});
		} else {
			// 主界面的标签页
			titleBar.initLeftBtn(null, -1, -1, false);
		}

		mTabHost = getTabHost();
		mTabHost.addTab(mTabHost.newTabSpec(GROUP_TYPES[0]).setIndicator(GROUP_NAMES[0])
				.setContent(new Intent(this, SystemMessageListActivity.class)));
		mTabHost.addTab(mTabHost.newTabSpec(GROUP_TYPES[1]).setIndicator(GROUP_NAMES[1])
				.setContent(new Intent(this, CommentMessageListActivity.class)));
		mTabHost.addTab(mTabHost.newTabSpec(GROUP_TYPES[2]).setIndicator(GROUP_NAMES[2])
				.setContent(new Intent(this, PrivateMessageListActivity.class)));

		mGroupButtons[0] = (Button) findViewById(R.id.messageGroupSystem);
		mGroupButtons[1] = (Button) findViewById(R.id.messageGroupComment);
		mGroupButtons[2] = (Button) findViewById(R.id.messageGroupPrivate);
		for (int i = 0; i < 3; i++) {
			final int index = i;
			mGroupButtons[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectGroup(index);
				}
			});
			// Button i gets group number i + 1 for its unread count.
			initGroupButtonText(i + 1);
		}

		// A missing or unknown type opens the system list, through typeToIndex.
		selectGroup(typeToIndex(getIntent().getStringExtra(INTENT_EXTRA_TYPE)));
	}

	/**
	 * 打开消息中心即视为已看过新消息：清除未读计数，动态页标题上的消息数随之隐藏
	 */
	@Override
	protected void onResume() {
		super.onResume();
		((MaopaoApplication) getApplication()).clearSynchroMessageCache();
		sendBroadcast(new Intent("com.maopao.synchromessage.read"));
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A reused instance switches lists only when the new intent names a type; otherwise the
		// current list stays.
		if (intent.hasExtra(INTENT_EXTRA_TYPE)) {
			selectGroup(typeToIndex(intent.getStringExtra(INTENT_EXTRA_TYPE)));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mLoggedOutReceiver);
		unregisterReceiver(mNewMessageReceiver);
	}

	private int typeToIndex(String type) {
		for (int i = 0; i < GROUP_TYPES.length; i++) {
			if (GROUP_TYPES[i].equals(type)) {
				return i;
			}
		}
		// Null and unknown types map to 0, the system list.
		return 0;
	}

	private void selectGroup(int index) {
		mTabHost.setCurrentTab(index);
		// Exactly one button is marked selected: the one whose tab is now current.
		for (int i = 0; i < 3; i++) {
			mGroupButtons[i].setSelected(i == index);
		}
	}

	/**
	 * @param which 1 系统消息，2 评论，3 私信
	 */
	public void initGroupButtonText(int which) {
		// Numbers outside 1 to 3 do nothing.
		if (which < 1 || which > 3) {
			return;
		}
		MaoPaoDBHelper dbHelper = new MaoPaoDBHelper(this);
		// Example: 4 unread comments make the second button read 评论(4); a count of zero leaves
		// just the name.
		int count = dbHelper.getGroupSynchroMessageUnReadCount(GROUP_TYPES[which - 1]);
		dbHelper.close();
		mGroupButtons[which - 1].setText(count > 0 ? GROUP_NAMES[which - 1] + "(" + count + ")"
				: GROUP_NAMES[which - 1]);
	}

	/**
	 * 私信列表点一行：查看对话或删除这个人的全部私信
	 */
	public void showOperateDialog(final PrivateMessageState message) {
		String[] items = { "查看对话", "删除对话" };
		new AlertDialog.Builder(this)
				.setTitle(message.getUserName())
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							Intent intent = new Intent(SynchroMessageTabActivity.this, PrivateMessageChatActivity.class);
							intent.putExtra(PrivateMessageChatActivity.EXTRA_MESSAGE_STATE_PARCEL, message);
							startActivity(intent);
						} else {
							confirmDelete(message);
						}
					}
				})
				.show();
	}

	private void confirmDelete(final PrivateMessageState message) {
		new AlertDialog.Builder(this)
				.setTitle(R.string.attention_all)
				.setMessage(R.string.delete_text)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The conversation detail rows and the per-user state row for this user id
						// are both deleted.
						String[] args = { message.getUserId() };
						MaoPaoDBHelper dbHelper = new MaoPaoDBHelper(SynchroMessageTabActivity.this);
						dbHelper.deletePrivateMessageDetail("userid = ?", args);
						dbHelper.deletePrivateMessageState("userid = ?", args);
						dbHelper.close();
						// 私信列表收到后重新读库
						sendBroadcast(new Intent(SendPrivateMessageActivity.ACTION_PRIVATE_MESSAGE_SEND));
						// Only the private button is recounted, since only that group changed.
						initGroupButtonText(3);
					}
				})
				.show();
	}
}
