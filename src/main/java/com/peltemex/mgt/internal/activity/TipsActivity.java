package com.peltemex.mgt.internal.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.peltemex.mgt.Maopao;
import com.peltemex.mgt.internal.R;
import com.peltemex.mgt.internal.app.LoadableListActivity;
import com.peltemex.mgt.internal.control.ClickAction;
import com.peltemex.mgt.internal.error.MaopaoException;
import com.peltemex.mgt.internal.location.LocationUtils;
import com.peltemex.mgt.internal.types.Group;
import com.peltemex.mgt.internal.types.MessageData;
import com.peltemex.mgt.internal.types.Tip;
import com.peltemex.mgt.internal.widget.SeparatedListAdapter;
import com.peltemex.mgt.internal.widget.TipsListAdapter;
import com.peltemex.mgt.util.NotificationsUtil;

import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;

/**
 * Shows a list of tips returned from the API.
 */
public class TipsActivity extends LoadableListActivity {

    static final String TAG = "TipsActivity";
    static final boolean DEBUG = false;

    private SeparatedListAdapter mListAdapter;
    private ListView mListView;

    // Menus.
    private static final int MENU_REFRESH = 0;

    // Activity requests.
    private static final int ACTIVITY_TIP = 500;

    // Data.
    private StateHolder mStateHolder;

    /**
     * Registered with the application in onResume and removed in onPause; its update method
     * ignores every notification.
     */
    private SearchLocationObserver mSearchLocationObserver = new SearchLocationObserver();

    private BroadcastReceiver mLoggedOutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Unregistered in onDestroy, which pairs with this single registration.
        registerReceiver(mLoggedOutReceiver, new IntentFilter("com.peltemex.mgt.internal.action.LOGGED_OUT"));

        // We need a scrap holder to store data across orientation change.
        Object retained = getLastNonConfigurationInstance();
        if (retained != null && retained instanceof StateHolder) {
            mStateHolder = (StateHolder) retained;
            // Points a still-running task at this new instance, so its completion callback reaches
            // the live activity.
            mStateHolder.setActivity(this);
        } else {
            mStateHolder = new StateHolder();
        }


        ensureUi();
    }



    @Override
    public void onResume() {
        super.onResume();
        MaopaoApplication application = (MaopaoApplication) getApplication();
        application.requestLocationUpdates(mSearchLocationObserver);
    }

    @Override
    public void onPause() {
        super.onPause();
        MaopaoApplication application = (MaopaoApplication) getApplication();
        application.removeLocationUpdates(mSearchLocationObserver);

        // isFinishing is false on a rotation, so the task and adapter observer survive a
        // configuration change and are torn down only when leaving for good.
        if (isFinishing()) {
            mStateHolder.cancelAllTasks();
            mListAdapter.removeObserver();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mLoggedOutReceiver);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Detaches the task from the old instance; TaskTips checks for a null activity before
        // every callback, so nothing reaches it while detached.
        mStateHolder.setActivity(null);
        return mStateHolder;
    }

    private void ensureUi() {



        mtitleBar.setIsNetWorkAction(true);
        mtitleBar.setLeftBtnClickListener(new ClickAction() {
            @Override
            public void dealClickAction(View clikedView) {
                finish();
            }
        });
        mtitleBar.setRightBtnClickListener(new ClickAction() {
            @Override
            public void dealClickAction(View clikedView) {
                // Starts a fetch only when none is running; a second press while one runs just
                // ends the network indicator.
                if (!mStateHolder.getIsRunningTask()) {
                    mStateHolder.startTask(TipsActivity.this);
                } else {
                    mtitleBar.onNetworkActivityEnd();
                }
            }
        });


        mListView = getListView();

        mListAdapter = new SeparatedListAdapter(TipsActivity.this);
        mListView.setAdapter(mListAdapter);
        mListView.setSmoothScrollbarEnabled(false);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object selectObject = parent.getAdapter().getItem(position);
                // System-message rows open their URL in whatever handles ACTION_VIEW; every other
                // row is treated as a Tip.
                if (selectObject instanceof MessageData) {
                    MessageData item = (MessageData) selectObject;
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(item.getUrl()));
                    startActivity(intent);
                } else {
                    Tip tip = (Tip) parent.getAdapter().getItem(position);
                    Intent intent = new Intent(TipsActivity.this, TipActivity.class);
                    intent.putExtra("com.peltemex.mgt.internal.TipActivity.EXTRA_TIP_PARCEL", tip);
                    startActivityForResult(intent, ACTIVITY_TIP);
                }
            }
        });

        // Only start the task if we don't have any persisted results.
        if (mStateHolder.getResults().size() == 0 && !mStateHolder.getIsRunningTask()) {
            mStateHolder.startTask(this);
        }
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ACTIVITY_TIP) {
            if (resultCode == RESULT_OK) {
                if (data.hasExtra("com.peltemex.mgt.internal.TipActivity.EXTRA_TIP_RETURNED")) {
                    Log.d(TAG,
                            "onActivityResult(), return tip intent extra found, processing.");
                    updateTip((Tip) data.getParcelableExtra("com.peltemex.mgt.internal.TipActivity.EXTRA_TIP_RETURNED"));
                } else {
                    Log
                            .d(TAG,
                                    "onActivityResult(), no return tip intent extra found.");
                }
            }
        }
    }

    private void updateTip(Tip tip) {
        mStateHolder.updateTip(tip);
        mListAdapter.notifyDataSetInvalidated();
    }

    private void onStartTaskTips() {
        // ensureUi assigns mListAdapter before any task starts, so the flag is set on every start
        // reached from this file.
        if (mListAdapter != null) {
            mStateHolder.setIsRunningTask(true);
        }
        mtitleBar.onNetworkActivityStart();


        setProgressBarIndeterminateVisibility(true);

        setLoadingView();
    }

    public void putSearchResultsInAdapter(Group<Group<Tip>> searchResults) {
        // Clearing first makes each call rebuild all sections rather than append to the old ones.
        mListAdapter.removeObserver();
        mListAdapter.clear();
        Group<MessageData> msg_Tips = ((MaopaoApplication) this.getApplication()).getMessage_Tip();
        if (msg_Tips != null && msg_Tips.size() > 0) {
            ArrayAdapter<MessageData> msg_adapter = new ArrayAdapter<MessageData>(this, R.layout.message_item, R.id.tv_messageitem, msg_Tips);
            mListAdapter.addSection("系统消息", msg_adapter);
        }

        // Empty groups are skipped, and each non-empty group becomes a section titled by its type.
        // For example, groups A(3 tips), B(0), C(2) give sections A and C, after "系统消息" if
        // messages exist.
        if (searchResults != null && searchResults.size() > 0) {
            int groupCount = searchResults.size();
            for (int groupsIndex = 0; groupsIndex < groupCount; groupsIndex++) {
                Group<Tip> group = searchResults.get(groupsIndex);
                if (group.size() > 0) {
                    TipsListAdapter tipsAdapter;
                    tipsAdapter = new TipsListAdapter(TipsActivity.this, ((MaopaoApplication)getApplication()).getImgMan(), R.layout.tip_list_item);
                    tipsAdapter.setGroup(group);
                    mListAdapter.addSection(group.getType(), tipsAdapter);
                }
            }
            mListAdapter.notifyDataSetInvalidated();
            mListView.setAdapter(mListAdapter);
        } else {
            // The empty view is set even when a system-message section was just added.
            setEmptyView();
        }
    }

    private void onTaskTipsComplete(Group<Group<Tip>> group, Exception ex) {
        // A null group means failure or cancellation. Results are then reset to an empty group, so
        // a later ensureUi sees size 0 and fetches again.
        if (group != null) {
            mStateHolder.setResults(group);
            putSearchResultsInAdapter(mStateHolder.getResults());
        } else {
            mStateHolder.setResults(new Group<Group<Tip>>());
            NotificationsUtil.ToastReasonForFailure(this, ex);
        }

        mStateHolder.setIsRunningTask(false);
        mtitleBar.onNetworkActivityEnd();

        setProgressBarIndeterminateVisibility(false);
        // The task has already finished, so this only drops the reference and stops setActivity
        // from forwarding to it.
        mStateHolder.cancelAllTasks();
    }

    /**
     * Static so that, once retained across a rotation, it holds no implicit reference to a
     * destroyed activity; the task's link is changed through setActivity.
     */
    private static class StateHolder {

        private Group<Group<Tip>> mResults;
        private boolean mIsRunningTask;
        private TaskTips mSearchTask;

        public StateHolder() {
            mIsRunningTask = false;
            mResults = new Group<Group<Tip>>();
            mSearchTask = null;
        }

        public Group<Group<Tip>> getResults() {
            return mResults;
        }

        public void setIsRunningTask(boolean isRunning) {
            mIsRunningTask = isRunning;
        }

        public void setResults(Group<Group<Tip>> results) {
            mResults = results;
        }

        public void startTask(TipsActivity activity) {
            mSearchTask = new TaskTips(activity);
            mSearchTask.execute();
        }

        public boolean getIsRunningTask() {
            return mIsRunningTask;
        }

        public void cancelAllTasks() {
            if (mSearchTask != null) {
                mSearchTask.cancel(true);
                mSearchTask = null;
            }
        }

        public void setActivity(TipsActivity activity) {
            if (mSearchTask != null) {
                mSearchTask.setActivity(activity);
            }
        }

        public void updateTip(Tip tip) {
            updateTipFromArray(tip);
        }

        /**
         * Within each group the search stops at the first tip with the same id, but every group is
         * searched. A tip with id 7 listed in two groups is therefore updated in both.
         */
        private void updateTipFromArray(Tip tip) {
            Iterator<Group<Tip>> groupsIterator = mResults.iterator();
            while (groupsIterator.hasNext()) {
                Group<Tip> group = groupsIterator.next();
                Iterator<Tip> tipsIterator = group.iterator();
                while (tipsIterator.hasNext()) {
                    Tip it = tipsIterator.next();
                    if (it.getId().equals(tip.getId())) {
                        it.setHasTodo(tip.IsHasTodo());
                        break;
                    }
                }
            }
        }
    }

    /**
     * Static, so its only link to the activity is mActivity, which is replaced on reattach and
     * nulled on detach.
     */
    private static class TaskTips extends AsyncTask<Void, Void, Group<Group<Tip>>> {

        private TipsActivity mActivity;
        private Exception mReason;
        /**
         * Captured at construction so the background work never goes through mActivity, which may
         * be null after a detach.
         */
        private final MaopaoApplication mApp;

        public TaskTips(TipsActivity activity) {
            mActivity = activity;
            mApp = (MaopaoApplication) activity.getApplication();
        }

        @Override
        protected void onPreExecute() {
            mActivity.onStartTaskTips();
        }

        @Override
        protected Group<Group<Tip>> doInBackground(Void... params) {
            Group<Group<Tip>> tips = null;
            try {

                MaopaoApplication maopaoApp = mApp;
                Maopao maopao = maopaoApp.getMaopao();

                Location loc = maopaoApp.getLastKnownLocation();
                // One retry after three seconds; if the location is still unknown, the thrown
                // exception becomes mReason and the result stays null.
                if (loc == null) {
                    // Wait for location to be discovered and try once more.
                    try {
                        // An interruption, such as from cancel(true), ends the wait early and the
                        // retry runs at once.
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                    }
                    loc = maopaoApp.getLastKnownLocation();

                    if (loc == null) {
                        throw new MaopaoException("您的位置无法确定!");
                    }
                }

                tips = maopao.tips(LocationUtils.createMaopaoLocation(loc), null, null,
                        30);

            } catch (Exception e) {
                // Kept for the completion callback, which shows it as a failure toast; tips stays
                // null.
                mReason = e;
            }

            return tips;
        }

        @Override
        protected void onPostExecute(Group<Group<Tip>> tips) {
            if (mActivity != null) {
                mActivity.onTaskTipsComplete(tips, mReason);
            }
        }

        @Override
        protected void onCancelled() {
            if (mActivity != null) {
                mActivity.onTaskTipsComplete(null, mReason);
            }
        }

        public void setActivity(TipsActivity activity) {
            mActivity = activity;
        }
    }

    /**
     * update has an empty body, so location changes never trigger a refresh on their own.
     */
    private class SearchLocationObserver implements Observer {
        @Override
        public void update(Observable observable, Object data) {

        }
    }
}
