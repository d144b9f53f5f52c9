/*
 * Shows one user's check-in history as a paged list that loads the next page when scrolled to the
 * bottom. A background HistoryTask fetches one page, keyed by a since id ("-1" asks for the first
 * page), and hands it back on the UI thread to onHistoryTaskComplete. That method appends the
 * rows, adjusts the footer and stores the next since id in the StateHolder. The holder survives
 * configuration changes through onRetainNonConfigurationInstance, carrying the loaded rows and the
 * running task, which is re-pointed at the new instance. A check-in action observer reloads from
 * the first page after a deletion and patches counts after a comment or dig.
 */
package com.peltemex.mgt.internal.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.peltemex.mgt.Maopao;
import com.peltemex.mgt.internal.R;
import com.peltemex.mgt.internal.app.LoadableListActivity;
import com.peltemex.mgt.internal.control.ClickAction;
import com.peltemex.mgt.internal.control.UITitleBar;
import com.peltemex.mgt.internal.types.Checkin;
import com.peltemex.mgt.internal.types.Group;
import com.peltemex.mgt.internal.types.History;
import com.peltemex.mgt.internal.types.User;
import com.peltemex.mgt.internal.widget.HistoryListAdapter;
import com.peltemex.mgt.util.CheckinActionManager;
import com.peltemex.mgt.util.NotificationsUtil;

import java.util.Observable;
import java.util.Observer;

public class UserHistoryActivity extends LoadableListActivity {
    static final String TAG = "UserHistoryActivity";

    // 变量
    private boolean isPos = false;
    private StateHolder mStateHolder;
    private LayoutInflater mInflater;
    private ListView mListView;
    private View myView;
    private HistoryListAdapter mListAdapter;
    /**
     * Accumulates every page fetched; after a successful fetch it is handed to the holder, so both
     * then refer to the same group, and on restore it is taken back from the holder.
     */
    private Group<Checkin> myHistory = new Group<Checkin>();
    /**
     * Since id of the most recently started fetch, written by StateHolder.startTaskHistory;
     * onScroll compares it with the holder's next since id so the same page is not requested
     * twice.
     */
    private String mySinceid = "";
    private Observer mCheckinsObserver;

    // 接收事件
    private BroadcastReceiver mLoggedOutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any logged-out broadcast closes this screen, whatever its loading state.
            finish();
        }
    };

    // 由Activity传入
    public static final String EXTRA_USER_ID = "com.peltemex.mgt.internal.UserHistoryActivity.EXTRA_USER_ID";
    /**
     * Both the id and this name are required; onCreate finishes the activity when either is
     * absent.
     */
    public static final String EXTRA_USER_NAME = "com.peltemex.mgt.internal.UserHistoryActivity.EXTRA_USER_NAME";
    /**
     * Optional; the parcelled User goes to the adapter and is set on a row before its details
     * open.
     */
    public static final String EXTRA_USER_PARCEL = "com.peltemex.mgt.internal.UserHistoryActivity.EXTRA_USER_PARCEL";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 当退出时关闭Activity
        registerReceiver(mLoggedOutReceiver, new IntentFilter("com.peltemex.mgt.internal.action.LOGGED_OUT"));

        // 初始化实例变量
        mCheckinsObserver = new CheckinsObserver();
        // A retained holder means a configuration change: rows and any running task are reused and
        // no new fetch starts.
        Object retained = getLastNonConfigurationInstance();
        if (retained != null && retained instanceof StateHolder) {
            mStateHolder = (StateHolder) retained;
            myHistory = mStateHolder.getHistory();
            // Re-points the still-running task at this instance so its result reaches the live
            // activity.
            mStateHolder.setActivityForTaskFriends(this);
        } else {
            if (!getIntent().hasExtra(EXTRA_USER_ID) || !getIntent().hasExtra(EXTRA_USER_NAME)) {
                Log.e(TAG, "UserHistoryActivity requires username as intent extra.");
                finish();
                return;
            }
            mStateHolder = new StateHolder(getIntent().getStringExtra(EXTRA_USER_ID),
                    getIntent().getStringExtra(EXTRA_USER_NAME));
            if (getIntent().hasExtra(EXTRA_USER_PARCEL)) {
                mStateHolder.setUser((User) getIntent().getParcelableExtra(EXTRA_USER_PARCEL));
            }
            // "-1" requests the first page; HistoryTask turns it into a null since argument.
            mStateHolder.startTaskHistory(this, "-1");
        }

        // 关联监听
        mListView = getListView();
        mListAdapter = new HistoryListAdapter(this,
                ((MaopaoApplication)getApplication()).getRemoteResourceManager(),
                mStateHolder.getUser());
        mInflater = LayoutInflater.from(mListView.getContext());
        // The footer row marks that more pages exist; it is removed once the server returns no
        // since id.
        myView = mInflater.inflate(R.layout.footerlist, null);
        mListView.addFooterView(myView, null, true);

        // 处理编辑
        ((MaopaoApplication)getApplication()).getCheckinActionManager().addObserver(mCheckinsObserver);

        ensureUi();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pairs with registerReceiver in onCreate; every created instance registered one.
        unregisterReceiver(mLoggedOutReceiver);

        // 处理编辑
        if (mCheckinsObserver != null) {
            ((MaopaoApplication)getApplication()).removeCheckinActionObservable(mCheckinsObserver);
        }

        // The adapter's observer is released here, alongside the check-in observer above.
        if (mListAdapter != null) {
            mListAdapter.removeObserver();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // 关闭界面后，关闭操作等
        if (isFinishing()) {
            // Only cancels when truly finishing; on a configuration change the task lives on in
            // the holder.
            if (mStateHolder != null) {
                mStateHolder.cancelTasks();
            }
        }
    }

    /**
     * @return 保存用户名和历史的状态
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        // Detaches the task from this instance so a result arriving afterwards is not delivered to
        // it; the next onCreate reattaches it.
        mStateHolder.setActivityForTaskFriends(null);
        return mStateHolder;
    }

    /**
     * 调整UI
     */
    private void ensureUi() {
        // On restore this shows the retained rows immediately, without refetching.
        mListAdapter.setGroup(mStateHolder.getHistory());

        UITitleBar uititle = (UITitleBar) findViewById(R.id.titleBar);
        uititle.setLeftBtnClickListener(new ClickAction() {
            @Override
            public void dealClickAction(View view) {
                finish();
            }
        });
        uititle.initRightBtn(null, -1, -1, false);
        uititle.initTitleContent("冒泡历史 - " + mStateHolder.mUsername, -1, -1);

        ListView listView = getListView();
        listView.setAdapter(mListAdapter);
        listView.setSmoothScrollbarEnabled(true);
        // A null since id means the last page was already reached, so the footer is dropped; any
        // failure from removeFooterView is ignored.
        if (mStateHolder.getSinceid() == null) {
            try {
                mListView.removeFooterView(myView);
            } catch (Exception ex) {
            }
        }

        // 列表选择跳转
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> adapter, final View view, final int pos,
                    final long id) {
                // Clicks on the footer row are ignored; only real check-in rows open details.
                if (view != myView) {
                    final Object obj = mListAdapter.getItem(pos);
                    if (obj != null) {
                        Checkin checkin = (Checkin) obj;
                        // Sets the holder's user on the row, since the history entries are shown
                        // for that one user.
                        checkin.setUser(mStateHolder.getUser());
                        UserHistoryActivity.this.startCheckinDetailActivity(checkin);
                    }
                }
            }
        });

        // AbsListView.OnScrollListener 是用来监听AbsListView的滚动状态的。
        // AbsListView的滚动状态分3种：

        // SCROLL_STATE_FLING：开始滚动，页面惯性滑动过程中触发（手指已经抬起）
        // SCROLL_STATE_IDLE：已经停止
        // SCROLL_STATE_TOUCH_SCROLL：触屏滚动，手指始终没有离开屏幕。

        // onScroll是滚动过程中被触发回调，
        // firstVisibleItem：当前屏幕显示的第一个item的item索引
        // visibleItemCount：当前屏幕显示了多少个item
        // totalItemCount：item总数
        // 滚动到底部时加载下一页
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(final AbsListView view, final int scrollState) {
            }

            @Override
            public void onScroll(final AbsListView view, final int firstVisibleItem,
                    final int visibleItemCount, final int totalItemCount) {
                // Cleared on every scroll; it stays true only if the footer is selected after the
                // last scroll.
                isPos = false;
                // Bottom reached when first plus visible equals total: e.g. first 8, visible 5,
                // total 13 (12 rows plus footer) triggers. A null since id or an empty list never
                // does.
                if ((firstVisibleItem + visibleItemCount == totalItemCount)
                        && mStateHolder.getSinceid() != null && totalItemCount > 0) {
                    // mySinceid already equals the next since id once that page has been
                    // requested, so repeated scroll callbacks at the bottom start only one fetch.
                    if (!mySinceid.equals(mStateHolder.getSinceid())) {
                        // Detaches and cancels any earlier task before starting the next page.
                        mStateHolder.cancelTasks();
                        // 启动线程
                        mStateHolder.startTaskHistory(UserHistoryActivity.this,
                                mStateHolder.getSinceid());
                    }
                }
            }
        });

        // 选择监听，用于数据刷新后，跳转到刷新前最后一条记录
        listView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> parent, final View view,
                    final int position, final long id) {
                // The footer's position equals the row count before the next page arrives; with 20
                // rows it is 20, and after 20 more rows are appended setSelection(20) lands on the
                // first new row.
                if (view == myView) {
                    isPos = true;
                    mStateHolder.setCurrentrecord(position);
                }
            }

            @Override
            public void onNothingSelected(final AdapterView<?> parent) {
            }
        });

        // A restored running task shows the loading view; a finished fetch with no rows shows the
        // empty view.
        if (mStateHolder.getIsRunningHistoryTask()) {
            setLoadingView();
        } else {
            if (mStateHolder.getFetchedOnce() && mStateHolder.getHistory().size() == 0) {
                setEmptyView();
            }
        }

        // Uses the holder's name, which survives rotation along with the rows.
        setTitle(getString(R.string.user_history_activity_title, mStateHolder.getUsername()));
    }

    @Override
    public int getNoSearchResultsStringId() {
        return R.string.user_history_activity_no_info;
    }

    /**
     * Patches the matching row in place and redraws; no refetch is needed for comment or dig
     * changes.
     */
    private void updateCheckin(Checkin checkin) {
        mStateHolder.updateCheckin(checkin);
        mListAdapter.notifyDataSetChanged();
    }

    /**
     * mySinceid is the activity field at delivery time, i.e. the since id the latest fetch started
     * with.
     */
    private void onHistoryTaskComplete(History group, Exception ex, String mySinceid) {

        setProgressBarIndeterminateVisibility(false);
        if (group != null) {
            // A response without a since id means no more pages, so the footer goes.
            if (group.getSinceid() == null) {
                try {
                    mListView.removeFooterView(myView);
                } catch (Exception exx) {
                }
            }

            // Only non-empty pages are appended; an empty page still updates the since id below.
            if (group.getHistory() != null && group.getHistory().size() > 0) {
                myHistory.addAll(group.getHistory());
                mStateHolder.setHistory(myHistory);
                mListAdapter.setGroup(mStateHolder.getHistory());
                mListAdapter.notifyDataSetChanged();
            }

            // 如果是第一次执行
            if (mySinceid != null && mySinceid.equals("-1")) {
                // On the first page with more to come, the footer is recreated and re-added so it
                // sits after the new rows, and the list scrolls to the top.
                if (group.getSinceid() != null) {
                    try {
                        mListView.removeFooterView(myView);
                    } catch (Exception exx) {
                    }
                    mInflater = LayoutInflater.from(mListView.getContext());
                    myView = mInflater.inflate(R.layout.footerlist, null);
                    mListView.addFooterView(myView, null, true);
                    mListView.setSelection(0);
                }
            }

            // Stored even when null, which stops further paging in onScroll.
            mStateHolder.setSinceid(group.getSinceid());

            // Returns to the footer's old position, now the first new row, if the footer was
            // selected.
            if (isPos) {
                getListView().setSelection(mStateHolder.getCurrentrecord());
            }
        } else {
            // On failure the holder keeps the rows already loaded, and the toast explains the reason.
            mStateHolder.setHistory(myHistory);
            NotificationsUtil.ToastReasonForFailure(this, ex);
        }

        // Runs for success and failure, so the loading state always ends and later empty checks
        // apply.
        mStateHolder.setIsRunningHistoryTask(false);
        mStateHolder.setFetchedOnce(true);
        if (mStateHolder.getHistory().size() == 0) {
            setEmptyView();
        }
    }

    private void startCheckinDetailActivity(Checkin checkin) {
        if (checkin != null) {
            Intent intent = new Intent(this, CheckinDetailsNewActivity.class);
            intent.putExtra("fromType", 6);
            intent.putExtra("checkinId", checkin.getId());
            startActivity(intent);
        }
    }

    /**
     * 冒泡处理监听
     */
    private final class CheckinsObserver implements Observer {
        @Override
        public void update(final Observable observable, final Object data) {
            // Assumes only a CheckinActionManager notifies this observer.
            CheckinActionManager tmpObservable = (CheckinActionManager)observable;
            CheckinActionManager.ActionType actionType = tmpObservable.getActionType();
            if (actionType == CheckinActionManager.ActionType.DelCheckin) {
                // A deletion reload is skipped while a fetch is running, so two tasks are not
                // started.
                if (!mStateHolder.getIsRunningHistoryTask()) {
                    // Clears the shared row group, resets the record position and goes back to
                    // since id "-1".
                    mStateHolder.clearResult();
                    mStateHolder.startTaskHistory(UserHistoryActivity.this, "-1");
                }
            } else if (actionType == CheckinActionManager.ActionType.Comment
                    || actionType == CheckinActionManager.ActionType.Dig) {
                // Comment and dig actions pass the changed check-in as data.
                updateCheckin((Checkin)data);
            }
        }
    }

    /**
     * 线程最终执行部分
     */
    private static class HistoryTask extends AsyncTask<String, Void, History> {

        /**
         * Null after cancelTasks or while the activity is being recreated; the callbacks check it
         * before use.
         */
        private UserHistoryActivity mActivity;
        private Exception mReason;

        public HistoryTask(UserHistoryActivity activity) {
            mActivity = activity;
        }

        @Override
        protected void onPreExecute() {
            mActivity.setLoadingView();
        }

        @Override
        protected History doInBackground(String... params) {
            // 执行线程时，params分别对应
            // params[0]：mUserId
            // params[1]：sinceid
            try {
                // Any exception here, including from the network call, is kept in mReason and null
                // is returned.
                MaopaoApplication maopaoed = (MaopaoApplication)mActivity.getApplication();
                Maopao maopao = maopaoed.getMaopao();
                History result = null;
                // A null since id yields a null result with no reason recorded.
                if (params[1] != null) {
                    if (params[1].equals("-1")) {
                        result = maopao.history(null, params[0], null);
                    } else {
                        result = maopao.history(null, params[0], params[1]);
                    }
                }

                return result;
            } catch (Exception ex) {
                mReason = ex;
            }
            return null;
        }

        @Override
        protected void onPostExecute(History checkins) {
            if (mActivity != null) {
                // A null result with mReason set takes the failure branch and shows a toast.
                mActivity.onHistoryTaskComplete(checkins, mReason, mActivity.mySinceid);
            }
        }

        @Override
        protected void onCancelled() {
            if (mActivity != null) {
                // Reports through the failure branch; tasks cancelled via cancelTasks have already
                // lost their activity and skip it.
                mActivity.onHistoryTaskComplete(null, mReason, mActivity.mySinceid);
            }
        }

        public void setActivity(UserHistoryActivity activity) {
            mActivity = activity;
        }

    }

    /**
     * 保存界面状态
     */
    private static class StateHolder {
        /**
         * "-1" before the first fetch; null once the server reports no further pages.
         */
        private String sinceid = "-1";
        /**
         * Footer position remembered for restoring the selection after a page loads.
         */
        private int currentrecord;
        private boolean mIsRunningHistoryTask;
        private String mUserId;
        private String mUsername;
        private Group<Checkin> mHistory;
        private boolean mFetchedOnce;
        /**
         * Only the latest task is held; cancelTasks and setActivityForTaskFriends act on it alone.
         */
        private HistoryTask mTaskHistory;
        private User mUser;

        public String getSinceid() {
            return sinceid;
        }

        public void setSinceid(final String sinceid) {
            this.sinceid = sinceid;
        }

        public int getCurrentrecord() {
            return currentrecord;
        }

        public void setCurrentrecord(final int currentrecord) {
            this.currentrecord = currentrecord;
        }

        public StateHolder(final String userId, final String username) {
            mUserId = userId;
            mUsername = username;
            mIsRunningHistoryTask = false;
            mFetchedOnce = false;
            mHistory = new Group<Checkin>();
        }

        /**
         * Linear search by id; the first match gets the new comment count, dig count and dig flag,
         * and no match changes nothing.
         */
        public void updateCheckin(Checkin checkin) {
            for (final Checkin item : mHistory) {
                if (item.getId().equals(checkin.getId())) {
                    item.getStats().setCommentcount(checkin.getStats().getCommentcount());
                    item.getStats().setDiggcount(checkin.getStats().getDiggcount());
                    item.setDigged(checkin.HasDigged());
                    break;
                }
            }
        }

        public String getUsername() {
            return mUsername;
        }

        public Group<Checkin> getHistory() {
            return mHistory;
        }

        public void setHistory(Group<Checkin> history) {
            mHistory = history;
        }

        /**
         * Marks running before execute, so ensureUi and the observer see it; the activity's
         * mySinceid is set for onScroll's duplicate check.
         */
        public void startTaskHistory(final UserHistoryActivity activity, final String sinceid) {
            mIsRunningHistoryTask = true;
            mTaskHistory = new HistoryTask(activity);
            activity.mySinceid = sinceid;
            mTaskHistory.execute(mUserId, sinceid);
        }

        /**
         * Passing null detaches the task; used before retaining the holder across a configuration
         * change.
         */
        public void setActivityForTaskFriends(final UserHistoryActivity activity) {
            if (mTaskHistory != null) {
                mTaskHistory.setActivity(activity);
            }
        }

        public void setIsRunningHistoryTask(final boolean isRunning) {
            mIsRunningHistoryTask = isRunning;
        }

        public boolean getIsRunningHistoryTask() {
            return mIsRunningHistoryTask;
        }

        /**
         * Clears the group in place, so the activity's myHistory, which shares it after a fetch,
         * empties too.
         */
        public void clearResult() {
            mHistory.clear();
            setCurrentrecord(0);
            sinceid = "-1";
        }

        public void setFetchedOnce(final boolean fetchedOnce) {
            mFetchedOnce = fetchedOnce;
        }

        public boolean getFetchedOnce() {
            return mFetchedOnce;
        }

        /**
         * Detaching first means the cancelled task's callbacks no longer reach the activity.
         */
        public void cancelTasks() {
            if (mTaskHistory != null) {
                mTaskHistory.setActivity(null);
                mTaskHistory.cancel(true);
            }
        }

        public User getUser() {
            return mUser;
        }

        public void setUser(final User user) {
            mUser = user;
        }
    }

}
