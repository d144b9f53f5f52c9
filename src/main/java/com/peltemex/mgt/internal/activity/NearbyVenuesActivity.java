/*
 * Shows venues near the device's last known location, one list section per server group, and sends
 * a tapped venue to CheckinActivity (picker mode, when a "path" extra is present) or to
 * VenueActivity. Loading runs in TaskVenues, and its results and running flag live in StateHolder.
 * That holder survives a configuration change through onRetainNonConfigurationInstance and
 * getLastNonConfigurationInstance. The task reports back through onStartTaskVenues and
 * onTaskVenuesComplete, which fill the SeparatedListAdapter via putSearchResultsInAdapter.
 * Location updates are requested only between onResume and onPause, and a logged-out broadcast
 * closes the screen.
 */
package com.peltemex.mgt.internal.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.peltemex.mgt.Maopao;
import com.peltemex.mgt.internal.R;
import com.peltemex.mgt.internal.app.LoadableListActivity;
import com.peltemex.mgt.internal.control.ClickAction;
import com.peltemex.mgt.internal.error.MaopaoException;
import com.peltemex.mgt.internal.location.LocationUtils;
import com.peltemex.mgt.internal.types.Group;
import com.peltemex.mgt.internal.types.Venue;
import com.peltemex.mgt.internal.widget.SeparatedListAdapter;
import com.peltemex.mgt.internal.widget.VenueListAdapter;
import com.peltemex.mgt.util.NotificationsUtil;

import java.util.Observable;
import java.util.Observer;

/**
 * 附近地点：主界面的地点标签页。带"path"(照片)启动时，选中的地点连同照片交给CheckinActivity。
 * 列表底部可按名称搜索地点，也可打开附近的小贴士(TipsActivity)。
 */
public class NearbyVenuesActivity extends LoadableListActivity {
    static final String TAG = "NearbyVenuesActivity";
    static final boolean DEBUG = false;

    /**
     * Extra holding a delay in milliseconds that the first fetch sleeps before it reads the
     * location; when the extra is absent the delay is 0, so there is no wait.
     */
    public static final String INTENT_EXTRA_STARTUP_GEOLOC_DELAY = "com.peltemex.mgt.internal"
            + ".NearbyVenuesActivity.INTENT_EXTRA_STARTUP_GEOLOC_DELAY";

    /**
     * Request code shared by CheckinActivity and, in picker mode, by NormalSearchActivity;
     * onActivityResult treats an OK from either one the same way.
     */
    private static final int ACTIVITY_CHECKIN = 100;

    private SeparatedListAdapter mListAdapter;
    private ListView mListView;
    private StateHolder mStateHolder;
    /**
     * Photo path taken from the "path" extra; a non-null value switches the screen into picker
     * mode and is forwarded to whichever screen completes the check-in.
     */
    private String path;

    /**
     * Registered with the application in onResume and removed in onPause; its update method
     * ignores what it receives.
     */
    private SearchLocationObserver mSearchLocationObserver = new SearchLocationObserver();

    /**
     * Finishes this screen when the logged-out action is broadcast; registered in onCreate and
     * unregistered in onDestroy.
     */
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

        path = getIntent().getStringExtra("path");

        // After a rotation the previous StateHolder comes back here and is pointed at this
        // instance, so a fetch that is still running reports to the new activity.
        Object retained = getLastNonConfigurationInstance();
        if (retained != null && retained instanceof StateHolder) {
            mStateHolder = (StateHolder) retained;
            mStateHolder.setActivity(this);
        } else {
            // Fresh state: the startup delay is read once here and consumed by the first
            // startTask.
            mStateHolder = new StateHolder(getIntent().getLongExtra(INTENT_EXTRA_STARTUP_GEOLOC_DELAY, 0L));
        }

        ensureUi();
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MaopaoApplication) getApplication()).requestLocationUpdates(mSearchLocationObserver);
    }

    @Override
    public void onPause() {
        super.onPause();
        ((MaopaoApplication) getApplication()).removeLocationUpdates(mSearchLocationObserver);

        // Only a real finish cancels the fetch and detaches the adapter observer; a configuration
        // change keeps the task alive for the next instance.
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
        // Detaches the task from this instance before the state is handed over; onPostExecute
        // skips its callback while no activity is attached.
        mStateHolder.setActivity(null);
        return mStateHolder;
    }

    private void ensureUi() {
        if (path != null) {
            mtitleBar.setTitle("选择地点");
            mtitleBar.setLeftBtnClickListener(new ClickAction() {
                @Override
                public void dealClickAction(View view) {
                    finish();
                }
            });
        } else {
            // 作为主界面的标签页时，左边按钮是搜索
            mtitleBar.setTitle("附近地点");
            mtitleBar.initLeftBtn(null, -1, R.drawable.nearby_search, true);
            mtitleBar.setLeftBtnClickListener(new ClickAction() {
                @Override
                public void dealClickAction(View view) {
                    showSearchDialog();
                }
            });
        }
        mtitleBar.setIsNetWorkAction(true);
        mtitleBar.initRightBtn(null, -1, R.drawable.refresh_button, true);
        // A refresh tap starts a fetch only when none is running; otherwise it just calls
        // onNetworkActivityEnd on the title bar and leaves the running fetch alone.
        mtitleBar.setRightBtnClickListener(new ClickAction() {
            @Override
            public void dealClickAction(View view) {
                if (!mStateHolder.getIsRunningTask()) {
                    mStateHolder.startTask(NearbyVenuesActivity.this);
                } else {
                    mtitleBar.onNetworkActivityEnd();
                }
            }
        });

        mListView = getListView();
        View footer = LayoutInflater.from(this).inflate(R.layout.nearby_list_footer_view, null);
        footer.findViewById(R.id.nearbySearchLay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSearchDialog();
            }
        });
        footer.findViewById(R.id.nearbyTipsLay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(NearbyVenuesActivity.this, TipsActivity.class));
            }
        });
        // Added before setAdapter, as older ListView versions require, and marked not selectable
        // so that only its two inner layouts react to taps.
        mListView.addFooterView(footer, null, false);
        mListAdapter = new SeparatedListAdapter(this);
        mListView.setAdapter(mListAdapter);
        mListView.setSmoothScrollbarEnabled(true);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItem goes through the sectioned adapter, so section headers and any other
                // non-venue items fail the instanceof test and the tap is ignored.
                Object item = parent.getAdapter().getItem(position);
                if (item instanceof Venue) {
                    Venue venue = (Venue) item;
                    if (path != null) {
                        Intent intent = new Intent(NearbyVenuesActivity.this, CheckinActivity.class);
                        intent.putExtra("venueId", venue.getId());
                        intent.putExtra("venueName", venue.getName());
                        intent.putExtra("path", path);
                        startActivityForResult(intent, ACTIVITY_CHECKIN);
                    } else {
                        Intent intent = new Intent(NearbyVenuesActivity.this, VenueActivity.class);
                        intent.putExtra(VenueActivity.INTENT_EXTRA_VENUE_PARTIAL, venue);
                        intent.putExtra(VenueActivity.INTENT_EXTRA_VENUEFROMTYPE, "1");
                        // position counts every row of the list, section headers included, and is
                        // passed on as a string.
                        intent.putExtra(VenueActivity.INTENT_EXTRA_VENUE_INDEX, String.valueOf(position));
                        startActivity(intent);
                    }
                }
            }
        });

        // Three starting cases: a fetch carried over from before a rotation only needs the loading
        // view, an empty result set triggers a fetch, and retained results are redrawn without a
        // network call.
        if (mStateHolder.getIsRunningTask()) {
            setLoadingView();
        } else if (mStateHolder.getResults().size() == 0) {
            mStateHolder.startTask(this);
        } else {
            putSearchResultsInAdapter(mStateHolder.getResults());
        }
    }

    /**
     * 输入地点名后交给NormalSearchActivity搜索；选照片模式下也把照片带过去
     */
    private void showSearchDialog() {
        final EditText edit = new EditText(this);
        edit.setSingleLine(true);
        new AlertDialog.Builder(this)
                .setTitle("搜索地点")
                .setView(edit)
                .setPositiveButton("搜索", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(NearbyVenuesActivity.this, NormalSearchActivity.class);
                        // A blank or whitespace-only query adds no venueName extra, so the search
                        // screen opens without one.
                        String query = edit.getText().toString().trim();
                        if (!TextUtils.isEmpty(query)) {
                            intent.putExtra("venueName", query);
                        }
                        if (path != null) {
                            intent.putExtra("path", path);
                            // In picker mode the search is started for a result, so a successful
                            // check-in made from the search screen also closes this one.
                            startActivityForResult(intent, ACTIVITY_CHECKIN);
                        } else {
                            startActivity(intent);
                        }
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 冒泡成功后选地点界面也一并关闭
        if (requestCode == ACTIVITY_CHECKIN && resultCode == RESULT_OK) {
            // Passes RESULT_OK on to this screen's own caller before closing, so the chain of
            // screens unwinds together.
            setResult(RESULT_OK);
            finish();
        }
    }

    private void onStartTaskVenues() {
        // Called from TaskVenues.onPreExecute on the UI thread, so the running flag is set before
        // the background work begins.
        mStateHolder.setIsRunningTask(true);
        mtitleBar.onNetworkActivityStart();
        setLoadingView();
    }

    private void onTaskVenuesComplete(Group<Group<Venue>> results, Exception ex) {
        // A failed fetch returns null: the list is replaced with an empty group and the stored
        // exception is shown as a toast.
        if (results != null) {
            mStateHolder.setResults(results);
        } else {
            mStateHolder.setResults(new Group<Group<Venue>>());
            NotificationsUtil.ToastReasonForFailure(this, ex);
        }
        putSearchResultsInAdapter(mStateHolder.getResults());

        mStateHolder.setIsRunningTask(false);
        mtitleBar.onNetworkActivityEnd();
        // The task has already finished, so this only drops the reference, which keeps later
        // setActivity and cancel calls from touching a spent task.
        mStateHolder.cancelAllTasks();
    }

    /**
     * 按服务器返回的分组顺序，每组一个小节
     */
    private void putSearchResultsInAdapter(Group<Group<Venue>> groupedVenues) {
        // Old sections are dropped before the new ones are added; for example, server groups of
        // sizes 4, 0 and 2 yield two sections, because empty groups are skipped.
        mListAdapter.removeObserver();
        mListAdapter.clear();
        for (Group<Venue> group : groupedVenues) {
            if (group.size() > 0) {
                VenueListAdapter adapter = new VenueListAdapter(this,
                        ((MaopaoApplication) getApplication()).getImgMan());
                adapter.setGroup(group);
                mListAdapter.addSection(group.getType(), adapter);
            }
        }
        // Setting the adapter again makes the ListView pick up the rebuilt sections; the empty
        // view is shown when no group had any venue.
        mListView.setAdapter(mListAdapter);
        if (mListAdapter.getCount() == 0) {
            setEmptyView();
        }
    }

    /**
     * Fetches the grouped venues off the UI thread and reaches the activity only through
     * mActivity, which StateHolder swaps across rotations.
     */
    private static class TaskVenues extends AsyncTask<Void, Void, Group<Group<Venue>>> {
        private NearbyVenuesActivity mActivity;
        private long mDelay;
        /**
         * Exception caught in doInBackground; it is delivered together with the null result to
         * onTaskVenuesComplete.
         */
        private Exception mReason;

        public TaskVenues(NearbyVenuesActivity activity, long delay) {
            mActivity = activity;
            mDelay = delay;
        }

        @Override
        protected void onPreExecute() {
            mActivity.onStartTaskVenues();
        }

        @Override
        protected Group<Group<Venue>> doInBackground(Void... params) {
            try {
                MaopaoApplication maopaoApp = (MaopaoApplication) mActivity.getApplication();
                Maopao maopao = maopaoApp.getMaopao();
                // 启动时先让定位跑一会儿
                if (mDelay > 0) {
                    try {
                        // cancel(true) interrupts this thread; the interruption is swallowed here
                        // and the task carries on to read the location.
                        Thread.sleep(mDelay);
                    } catch (InterruptedException e) {
                    }
                }
                Location loc = maopaoApp.getLastKnownLocation();
                // With no fix yet, the task waits 3000 ms once more and then fails with a
                // MaopaoException, which becomes the failure reason passed back.
                if (loc == null) {
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                    }
                    loc = maopaoApp.getLastKnownLocation();
                    if (loc == null) {
                        throw new MaopaoException("您的位置无法确定!");
                    }
                }
                // The Android location is converted with LocationUtils before the call, and the
                // other three arguments are null.
                return maopao.venues(LocationUtils.createMaopaoLocation(loc), null, null, null);
            } catch (Exception e) {
                mReason = e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Group<Group<Venue>> results) {
            // Null while the activity sits between instances; the result is then dropped.
            if (mActivity != null) {
                mActivity.onTaskVenuesComplete(results, mReason);
            }
        }

        public void setActivity(NearbyVenuesActivity activity) {
            mActivity = activity;
        }
    }

    private static class StateHolder {
        private Group<Group<Venue>> mResults;
        private boolean mIsRunningTask;
        private TaskVenues mTask;
        /** 只有第一次定位才等待 */
        private long mStartupDelay;

        public StateHolder(long startupDelay) {
            mResults = new Group<Group<Venue>>();
            mStartupDelay = startupDelay;
        }

        public Group<Group<Venue>> getResults() {
            return mResults;
        }

        public void setResults(Group<Group<Venue>> results) {
            mResults = results;
        }

        public boolean getIsRunningTask() {
            return mIsRunningTask;
        }

        public void setIsRunningTask(boolean isRunning) {
            mIsRunningTask = isRunning;
        }

        /**
         * Does not set the running flag itself; that happens in onPreExecute through
         * onStartTaskVenues.
         */
        public void startTask(NearbyVenuesActivity activity) {
            mTask = new TaskVenues(activity, mStartupDelay);
            // Zeroed right after use, so every later startTask passes 0 to TaskVenues.
            mStartupDelay = 0;
            mTask.execute();
        }

        public void setActivity(NearbyVenuesActivity activity) {
            if (mTask != null) {
                mTask.setActivity(activity);
            }
        }

        public void cancelAllTasks() {
            if (mTask != null) {
                // cancel(true) interrupts the background thread, and AsyncTask then skips
                // onPostExecute, so no callback reaches the activity.
                mTask.cancel(true);
                mTask = null;
            }
        }
    }

    /**
     * 页面在前台时保持定位
     */
    private class SearchLocationObserver implements Observer {
        @Override
        public void update(Observable observable, Object data) {
        }
    }
}
