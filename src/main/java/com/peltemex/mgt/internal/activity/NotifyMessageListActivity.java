/*
 * Lists notification messages read from a local database through MaoPaoDBHelper, showing each
 * row's "content" and "created" columns as two text lines. On a fresh start it clears the
 * application's message cache and reads MODEL from the launching intent, defaulting to 1. A
 * "MESSAGE_REFRESH" broadcast re-queries the database, swaps the new cursor into the adapter and
 * clears the cache again. MODEL decides whether the back key starts MainActivity before closing,
 * and the adapter's current cursor is closed in onDestroy.
 */
package com.peltemex.mgt.internal.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.peltemex.mgt.internal.R;
import com.peltemex.mgt.internal.app.LoadableListActivity;
import com.peltemex.mgt.internal.control.ClickAction;
import com.peltemex.mgt.internal.providers.MaoPaoDBHelper;
import com.peltemex.mgt.internal.widget.NotifyMessageAdapter;

public class NotifyMessageListActivity extends LoadableListActivity {
    private static final String TAG = "NotifyMessageListActivity";
    private static final boolean DEBUG = false;

    private static final int MENU_DELETE = 1;
    public static final String INTENT_EXTRA_NOTIFYMESSAGE_MODEL = "com.peltemex.mgt.internal."
            + "NotifyMessageListActivity.INTENT_EXTRA_NOTIFYMESSAGE_MODEL";

    private ListView mListView;
    private StateHolder mStateHolder;
    NotifyMessageAdapter adapter;

    // 从哪个页面过来
    private static int MODEL = 1;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        registerReceiver(mRefreshReceiver, new IntentFilter(
                "com.peltemex.mgt.internal.MESSAGE_REFRESH"));

        // Restore the state if present
        Object retained = getLastNonConfigurationInstance();
        // A retained StateHolder means a configuration change, so clearing the cache and reading
        // MODEL are skipped.
        if (retained != null && retained instanceof StateHolder) {
            mStateHolder = (StateHolder) retained;
        } else {
            mStateHolder = new StateHolder();

            MaopaoApplication mpApp = (MaopaoApplication) getApplication();
            mpApp.clearMessageCache();

            // Reset to 1 first, so a launch without the extra never inherits a value left over
            // from an earlier launch.
            MODEL = 1;
            final Bundle extras = getIntent().getExtras();

            if(extras != null) {
                if(extras.containsKey(INTENT_EXTRA_NOTIFYMESSAGE_MODEL)) {
                    MODEL = extras
                            .getInt(INTENT_EXTRA_NOTIFYMESSAGE_MODEL);
                }
            }
        }

        ensureUi();
    }

    @Override
    public int getNoSearchResultsStringId() {
        return R.string.message_activity_no_data;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        unregisterReceiver(mRefreshReceiver);

        // Closes whatever cursor the adapter holds at this point, which is the newest one after
        // any refresh.
        adapter.getCursor().close();
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        return mStateHolder;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    private void ensureUi() {
        mtitleBar.initRightBtn(null, -1, -1, false);
        mtitleBar.setLeftBtnClickListener(new ClickAction() {

            @Override
            public void dealClickAction(View titleBar) {
                final Intent intent = new Intent(NotifyMessageListActivity.this,
                        MainActivity.class);
                // The title bar's left button always returns to MainActivity, whatever MODEL is,
                // unlike the back key.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
        });

        mListView = getListView();

        final MaoPaoDBHelper dbhelp = new MaoPaoDBHelper(this);
        final Cursor cur = dbhelp.query(null, null);
        // Columns map to views by position: "content" goes to the first line and "created" to the
        // second.
        adapter = new NotifyMessageAdapter(this, R.layout.message_list_item, cur,
                new String[] {"content", "created"},
                new int[] {R.id.messageItemLine1, R.id.messageItemLine2});

        mListView.setAdapter(adapter);
        mListView.setDividerHeight(1);
        mListView.setSmoothScrollbarEnabled(true);
        mListView.setItemsCanFocus(false);
        mListView.setFocusable(false);
        mListView.setSelector(this.getResources().getDrawable(R.drawable.listview_background));

        dbhelp.close();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Only MODEL 1 starts MainActivity before closing; any other value just closes.
                // Back is consumed, and every other key returns false.
                if(MODEL == 1)
                {
                    final Intent intent = new Intent(this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
                finish();
                return true;

            default:
                return false;
        }
    }

    private BroadcastReceiver mRefreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final MaoPaoDBHelper dbhelp = new MaoPaoDBHelper(NotifyMessageListActivity.this);
            final Cursor cur = dbhelp.query(null, null);
            // CursorAdapter.changeCursor closes the previous cursor, so each refresh does not
            // leave the old query open.
            adapter.changeCursor(cur);
            adapter.notifyDataSetChanged();
            mListView.setAdapter(adapter);
            dbhelp.close();

            ((MaopaoApplication) getApplication()).clearMessageCache();
        }
    };

    /**
     * Holds no data; retaining it only signals to onCreate that this is a configuration change
     * rather than a new launch.
     */
    private class StateHolder {
        public StateHolder() {

        }
    }
}
