/*
 * Searches venues around the device's last known location and lists them in titled sections. The
 * mode depends on whether the launching intent carries a "path" extra. A StateHolder keeps the
 * query, the last results, the running SearchTask and the ids of venues refreshed from the detail
 * screen, and it is handed across configuration changes. startTask runs a SearchTask whose
 * onPostExecute passes results or an exception to onTaskComplete on the UI thread, which stores
 * them, rebuilds the list adapter and clears the task. In picking mode a tap or the next button
 * opens CheckinActivity; otherwise a tap opens VenueActivity, and an OK result from check-in or
 * adding a venue is passed back and closes this screen.
 */
package com.peltemex.mgt.internal.activity;

import android.app.Activity;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.SearchRecentSuggestions;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.peltemex.mgt.Maopao;
import com.peltemex.mgt.error.LocationException;
import com.peltemex.mgt.internal.R;
import com.peltemex.mgt.internal.control.ClickAction;
import com.peltemex.mgt.internal.control.UITitleBar;
import com.peltemex.mgt.internal.error.MaopaoException;
import com.peltemex.mgt.internal.location.LocationUtils;
import com.peltemex.mgt.internal.types.Venue;
import com.peltemex.mgt.internal.widget.SeparatedListAdapter;
import com.peltemex.mgt.internal.widget.VenueListAdapter;
import com.peltemex.mgt.util.NotificationsUtil;
import com.peltemex.mgt.util.VenueUtils;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class NormalSearchActivity extends Activity {
    private static final String TAG = "NormalSearchActivity";
    private static final boolean DEBUG = false;

    private static final int MENU_GROUP_SEARCH = 0;
    private static final int MENU_REFRESH = 1;
    private static final int MENU_ADD_VENUE = 3;
    /**
     * onActivityResult tells results apart by request code, so this value, intentCheckin (100001)
     * and intentAddVenue (10002) must stay distinct.
     */
    private static final int RESULT_CODE_ACTIVITY_VENUE = 1;
    public static final String INTENT_EXTRA_VENUENAME = "com.peltemex.mgt.internal."
            + "SearchVenuesActivity.INTENT_EXTRA_VENUENAME";

    /**
     * ensureTitle compares venueName with == against this null, so only a null venueName selects
     * the no-query titles.
     */
    public static final String QUERY_NEARBY = null;

    private final int intentCheckin = 100001;
    private final int intentAddVenue = 10002;

    private ListView mListView;
    private SeparatedListAdapter mListAdapter;
    private boolean mIsShortcutPicker;
    /**
     * Static, so it is shared by every instance; each onCreate overwrites it from the "venueName"
     * extra, and it feeds the title and the add-venue screen.
     */
    private static String venueName;
    public static com.peltemex.mgt.internal.types.Group<com.peltemex.mgt.internal.types.Group<Venue>> gpv;
    private View mListFooterView;

    private StateHolder mStateHolder;
    private UITitleBar mtitleBar;
    /**
     * True whenever the launching intent has a "path" extra; it switches the title bar, item
     * clicks and ensureTitle into picking mode.
     */
    private boolean chooseVenue;
    private String path;
    /**
     * Set in onStop when a search was cancelled there, and consumed by onRestart.
     */
    private boolean mSearchInterrupted;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Unregistered in onDestroy; the pair must stay balanced, because unregistering a receiver
        // that is not registered throws IllegalArgumentException.
        registerReceiver(mLoggedOutReceiver, new IntentFilter(
                "com.peltemex.mgt.internal.action.LOGGED_OUT"));

        setContentView(R.layout.normal_search_venue);

        final Intent intent = getIntent();
        path = getIntent().getStringExtra("path");
        chooseVenue = path != null;
        venueName = intent.getStringExtra("venueName");

        // Must come before initListViewAdapter, which adds mListFooterView to the list; that
        // footer only exists once ensureUi has inflated it.
        ensureUi();

        initListViewAdapter();

        // Restore activity state, all we care about here is the venue query.
        if (getLastNonConfigurationInstance() != null) {
            mStateHolder = (StateHolder) getLastNonConfigurationInstance();
        } else {
            mStateHolder = new StateHolder();
            // A fresh state is seeded with the launching venue name. startTask below does not
            // check the query, so even a null name is searched.
            mStateHolder.setQuery(venueName);
        }

        // A retained running search keeps going; the results stored so far are shown with the
        // in-progress title.
        if (mStateHolder.getIsRunningTask()) {
            setProgressBarIndeterminateVisibility(true);

            // may want to remove if no results
            putSearchResultsInAdapter(mStateHolder.getResults());

            ensureTitle(false);

        } else {
            // An empty result group, including the empty group stored after a failed search,
            // triggers a new search. Non-empty retained results are shown again through
            // onTaskComplete without touching the network.
            if (mStateHolder.getResults().size() == 0) {
                startTask();
            } else {
                onTaskComplete(mStateHolder.getResults(), null);
            }
        }

        if(DEBUG) Log.d(TAG, "onCreate()");
    }

    private void ensureUi() {
        mtitleBar = (UITitleBar) findViewById(R.id.titleBar);
        if(chooseVenue) {
            mtitleBar.setTitle("选择地点");
            mtitleBar.setIsNetWorkAction(false);
            // Picking mode: the left button closes the screen, and the right button goes to
            // check-in without a chosen venue, forwarding only the path.
            mtitleBar.initLeftBtn(null, -1, -1, true);
            mtitleBar.initRightBtn(null, -1, R.drawable.xiayibu, true);

            mtitleBar.setLeftBtnClickListener(new ClickAction() {

                @Override
                public void dealClickAction(View titleBar) {
                    NormalSearchActivity.this.finish();
                }
            });

            mtitleBar.setRightBtnClickListener(new ClickAction() {

                @Override
                public void dealClickAction(View titleBar) {
                    Intent intent = new Intent();
                    intent.setClass(NormalSearchActivity.this, CheckinActivity.class);
                    intent.putExtra("path", NormalSearchActivity.this.path);
                    startActivityForResult(intent, intentCheckin);
                }
            });

        } else {
            // Normal mode starts the title bar's network indicator at once, since onCreate
            // searches right away; the right button re-runs the stored query.
            mtitleBar.onNetworkActivityStart();
            mtitleBar.setIsNetWorkAction(true);
            mtitleBar.setLeftBtnClickListener(new ClickAction() {

                @Override
                public void dealClickAction(View titleBar) {
                    finish();
                }
            });

            mtitleBar.setRightBtnClickListener(new ClickAction() {

                @Override
                public void dealClickAction(View titleBar) {
                    executeSearchTask(mStateHolder.getQuery());
                }
            });
        }

        // The add-venue footer starts hidden and is shown by putSearchResultsInAdapter once
        // results are listed.
        mListFooterView = LayoutInflater.from(this)
                .inflate(R.layout.search_venue_list_footer_view, null);
        final LinearLayout addVenueLay = (LinearLayout) mListFooterView.findViewById(R.id.addVenueLay);
        addVenueLay.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(NormalSearchActivity.this,
                        AddVenueActivity.class);
                intent.putExtra(INTENT_EXTRA_VENUENAME, NormalSearchActivity.venueName);
                // The path is forwarded only in picking mode, so a venue added from there can
                // carry on to the same destination.
                if(NormalSearchActivity.this.chooseVenue) intent.putExtra("path", NormalSearchActivity.this.path);
                startActivityForResult(intent, intentAddVenue);
            }
        });

        mListFooterView.setVisibility(View.GONE);
    }

    @Override
    public void onPause() {
        if(DEBUG) Log.d(TAG, "onPause()");
        super.onPause();
        MaopaoApplication mpApplication = (MaopaoApplication) getApplication();
        // Location updates held by the application are released whenever this screen leaves the
        // foreground.
        mpApplication.removeLocationUpdates();
        Log.e(TAG, "onPause");
    }

    @Override
    public void onDestroy() {
        if(DEBUG) Log.d(TAG, "onDestroy()");
        super.onDestroy();
        // Cancels the search, detaches the adapter's observer and drops the logout receiver
        // registered in onCreate.
        mStateHolder.cancelAllTasks();
        mListAdapter.removeObserver();
        unregisterReceiver(mLoggedOutReceiver);
        Log.e(TAG, "onDestroy");
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mStateHolder != null) {
            // Records whether a search was in flight before cancelling it, so onRestart can start
            // it again.
            mSearchInterrupted = mStateHolder.getIsRunningTask();
            mStateHolder.cancelAllTasks();
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // A search cancelled in onStop is started again when the screen comes back.
        if (mSearchInterrupted) {
            mSearchInterrupted = false;
            startTask();
        }
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Hands the StateHolder, with its query, results and fully loaded ids, to the next
        // instance after a configuration change.
        return mStateHolder;
    }

    @Override
    public void onNewIntent(Intent intent) {
        if(DEBUG) Log.d(TAG, "onNewIntent()");

        String action = intent.getAction();
        String query = intent.getStringExtra(SearchManager.QUERY);

        if (intent == null) {
            // no query is ok
            executeSearchTask(query);

        } else if (Intent.ACTION_SEARCH.equals(action) && query != null) {
            if (DEBUG) Log.d(TAG, "New intent: query = " + query);

            // save recent query
            new SearchRecentSuggestions(this,
                    "com.peltemex.mgt.internal.providers.VenueQuerySuggestionsProvider",
                    1).saveRecentQuery(query, null);

            executeSearchTask(query);
        } else {
            onSearchRequested();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
        case RESULT_CODE_ACTIVITY_VENUE:
            // Comes back from venue activity
            if (resultCode == Activity.RESULT_OK
                    && intent.hasExtra("com.peltemex.mgt.internal.VenueActivity.EXTRA_VENUE_RETURNED")) {
                Venue venue = intent.getParcelableExtra("com.peltemex.mgt.internal.VenueActivity.EXTRA_VENUE_RETURNED");

                mStateHolder.updateVenue(venue);
                // The venue object inside mResults was replaced, so the list is invalidated to
                // redraw it.
                mListAdapter.notifyDataSetInvalidated();

                if (DEBUG) Log.d(TAG, "Updating venue from returned data.");
            }

            break;
        case intentAddVenue:
            // A venue added in AddVenueActivity ends this screen too, reporting OK to whoever
            // started it.
            if (resultCode == Activity.RESULT_OK) {
                setResult(Activity.RESULT_OK);
                finish();
            }

            break;
        case intentCheckin:
            if (resultCode == Activity.RESULT_OK) {
                setResult(Activity.RESULT_OK);
                finish();
            }
            break;
        default:
            break;
        }
    }

    public void putSearchResultsInAdapter(
            com.peltemex.mgt.internal.types.Group<com.peltemex.mgt.internal.types.Group<Venue>> groupedVenues) {
        // The old adapter's observer is removed and its data cleared before a new adapter replaces
        // it on every call.
        mListAdapter.removeObserver();
        mListAdapter.clear();
        mListAdapter = new SeparatedListAdapter(this);

        int groupsSize = groupedVenues.size();
        for (int groupsIndex = 0; groupsIndex < groupsSize; groupsIndex++) {
            com.peltemex.mgt.internal.types.Group<Venue> group = (com.peltemex.mgt.internal.types.Group<Venue>) groupedVenues
                    .get(groupsIndex);
            // Empty groups get no section, so no header is left without rows. For example, groups
            // of sizes 2, 0 and 5 give two sections holding 7 venues, each headed by its group's
            // type.
            if (group.size() > 0) {
                VenueListAdapter groupAdapter = new VenueListAdapter(this,
                        ((MaopaoApplication) getApplication()).getImgMan());
                groupAdapter.setGroup(group);

                mListAdapter.addSection(group.getType(), groupAdapter);
            }
        }

        // The footer becomes visible even when no section was added, so a venue can still be added
        // after an empty search.
        mListFooterView.setVisibility(View.VISIBLE);
        mListView.setAdapter(mListAdapter);
    }

    void executeSearchTask(String query) {
        mStateHolder.setQuery(query);

        // A null or empty query starts no search; only the title bar's network indicator is
        // stopped.
        if (!TextUtils.isEmpty(mStateHolder.getQuery())) {
            startTask();
        } else {
            mtitleBar.onNetworkActivityEnd();
        }
    }

    /**
     * Opens the venue detail view for the given venue.
     *
     * @param venue A venue instance
     */
    void startItemActivity(Venue venue, String venueIndex) {
        Intent intent = new Intent(this, VenueActivity.class);

        // Ids are recorded as fully loaded by StateHolder.updateVenue after the detail screen
        // returned the venue, so it is sent as a full venue rather than a partial one.
        if (mStateHolder.isFullyLoadedVenue(venue.getId())) {
            intent.putExtra("com.peltemex.mgt.internal.VenueActivity.INTENT_EXTRA_VENUE", venue);
        } else {
            intent.putExtra("com.peltemex.mgt.internal.VenueActivity.INTENT_EXTRA_VENUE_PARTIAL", venue);
        }
        intent.putExtra("com.peltemex.mgt.internal.VenueActivity.INTENT_EXTRA_VENUEFROMTYPE",
                "2");
        // venueIndex is the clicked list position, passed as text.
        intent.putExtra("com.peltemex.mgt.internal.VenueActivity.INTENT_EXTRA_VENUE_INDEX", venueIndex);

        startActivityForResult(intent, RESULT_CODE_ACTIVITY_VENUE);
    }

    private BroadcastReceiver mLoggedOutReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any logout broadcast closes this screen.
            finish();
        }
    };

    /**
     * Show the correct title based on whether the query is nearby or not and
     * whether the search is done or not.
     *
     * @param finished True if the search is done.
     */
    private void ensureTitle(boolean finished) {
        // In picking mode the fixed title set in ensureUi is kept.
        if (!chooseVenue) {
            if (finished) {
                if (venueName == QUERY_NEARBY) {
                    mtitleBar.setTitle(getString(R.string.title_search_finished_noquery));
                } else {
                    mtitleBar.setTitle(getString(R.string.title_search_finished, venueName));
                }
            } else {
                if (venueName == QUERY_NEARBY) {
                    mtitleBar.setTitle(getString(R.string.title_search_inprogress_noquery));
                } else {
                    mtitleBar.setTitle(getString(R.string.title_search_inprogress, venueName));
                }
            }
        }
    }

    private void initListViewAdapter() {
        // Calling this a second time would add the footer and click listener again, so it is
        // refused.
        if (mListView != null) {
            throw new IllegalStateException("Trying to initialize already initialized ListView");
        }

        mListView = (ListView) findViewById(R.id.list);
        mListAdapter = new SeparatedListAdapter(this);

        mListView.setSmoothScrollbarEnabled(true);
        mListView.setDividerHeight(0);
        // The footer is added as not selectable, so its own click listener handles it and
        // onItemClick does not.
        mListView.addFooterView(mListFooterView, null, false);
        mListView.setAdapter(mListAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final Venue venue = (Venue) parent.getAdapter().getItem(position);

                // Picking mode sends the chosen venue's id and name, plus the path, to
                // CheckinActivity.
                if (chooseVenue) {
                    final Intent intent = new Intent();
                    intent.setClass(NormalSearchActivity.this, CheckinActivity.class);
                    intent.putExtra("venueId", venue.getId());
                    intent.putExtra("venueName", venue.getName());
                    intent.putExtra("path", NormalSearchActivity.this.path);
                    startActivityForResult(intent, intentCheckin);

                } else {
                    // As a shortcut picker the chosen venue becomes the activity result and the
                    // screen closes; otherwise its detail screen opens.
                    if (mIsShortcutPicker) {
                        setupShortcut(venue);

                        finish();
                    } else {
                        startItemActivity(venue, String.valueOf(position));
                    }
                }
            }
        });
    }

    protected void setupShortcut(Venue venue) {
        // The shortcut intent reopens VenueActivity for this venue by id; the outer intent adds
        // the venue name as label and a drawable as icon.
        Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
        shortcutIntent.setClassName(this, VenueActivity.class.getName());
        shortcutIntent.putExtra("com.peltemex.mgt.internal.VENUE_ID", venue.getId());

        Intent intent = new Intent();
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, venue.getName());
        Parcelable iconResource = Intent.ShortcutIconResource.fromContext(this,
                R.drawable.venue_shortcut_icon);
        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);

        // Only sets the result; the caller in onItemClick finishes the activity afterwards.
        setResult(RESULT_OK, intent);
    }

    /**
     * Called when we receive the result from the network. This MUST be called
     * from the UI thread.
     *
     * @param results The groups of search results.
     * @param ex The reason for failure, null on success.
     */
    private void onTaskComplete(com.peltemex.mgt.internal.types.Group<com.peltemex.mgt.internal.types.Group<Venue>> results,
            Exception ex) {
        // Stops the title bar's network indicator whether the search succeeded or failed.
        mtitleBar.onNetworkActivityEnd(); //加载完成 菊花停止跳动

        // Null results mean the search failed: an empty group is stored so the list clears, and
        // the reason from ex is shown in a toast.
        if (results != null) {
            mStateHolder.setResults(results);
        } else {
            mStateHolder.setResults(new com.peltemex.mgt.internal.types.Group<com.peltemex.mgt.internal.types.Group<Venue>>());
            NotificationsUtil.ToastReasonForFailure(this, ex);
        }

        putSearchResultsInAdapter(mStateHolder.getResults());
        setProgressBarIndeterminateVisibility(false);
        ensureTitle(true);
        // Clearing mSearchTask makes getIsRunningTask false again; without it, every later
        // startTask call would be ignored.
        mStateHolder.cancelAllTasks();
    }

    // /////////////////////////////////////////////////////////////////////////////////////////////
    // Everything related to creating and running an Async task. Currently we
    // only need to
    // support search.
    // /////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Start the search task.
     */
    private void startTask() {
        // Ignored while a search is pending, so searches never overlap.
        if (!mStateHolder.getIsRunningTask()) {
            setProgressBarIndeterminateVisibility(true);
            ensureTitle(false);

            mStateHolder.startTask(this);
        }
    }

    /**
     * A task for doing a search for nearby venues.
     */
    private static class SearchTask extends AsyncTask<Void, Void, com.peltemex.mgt.internal.types.Group<com.peltemex.mgt.internal.types.Group<Venue>>> {
        /**
         * Held so onPostExecute can deliver results back to this activity.
         */
        private NormalSearchActivity mActivity;
        private String mQuery;

        private Maopao m_MaoPao;
        private Exception mReason = null;

        public SearchTask(NormalSearchActivity activity, String query) {
            mActivity = activity;
            mQuery = query;
            m_MaoPao = ((MaopaoApplication) activity.getApplication()).getMaopao();
        }

        @Override
        public void onPreExecute() {
        }

        @Override
        public com.peltemex.mgt.internal.types.Group<com.peltemex.mgt.internal.types.Group<Venue>> doInBackground(Void... params) {
            try {
                // Any exception from the location lookup or the venue call is stored in mReason,
                // and a null return marks the failure for onTaskComplete.
                return search();
            } catch (Exception ex) {
                mReason = ex;
            }

            return null;
        }

        @Override
        public void onPostExecute(com.peltemex.mgt.internal.types.Group<com.peltemex.mgt.internal.types.Group<Venue>> results) {
            if (mActivity != null) {
                mActivity.onTaskComplete(results, mReason);
            }
        }

        /**
         * Use Maopao API to search for nearby venues.
         *
         * @return A group of search results.
         * @throws MaopaoException
         * @throws IOException
         * @throws LocationException
         */
        public com.peltemex.mgt.internal.types.Group<com.peltemex.mgt.internal.types.Group<Venue>> search() throws MaopaoException,
                LocationException, IOException {
            MaopaoApplication mpApplication = ((MaopaoApplication) mActivity.getApplication());
            // Gets the application's last known location; per the signature, this step may end the
            // search with a LocationException.
            Location location = mpApplication.getLastKnownLocationOrThrow();

            com.peltemex.mgt.internal.types.Group<com.peltemex.mgt.internal.types.Group<Venue>> groupedVenues = null;

            // The stored query is sent with the converted location; the two remaining arguments
            // are passed as null.
            groupedVenues = m_MaoPao.venues(LocationUtils.createMaopaoLocation(location), mQuery,
                    null, null);

            return groupedVenues;
        }
    }

    private static class StateHolder {
        private String mQuery;
        private com.peltemex.mgt.internal.types.Group<com.peltemex.mgt.internal.types.Group<Venue>> mResults;
        private SearchTask mSearchTask;
        private Set<String> mFullyLoadedVenueIds;

        public StateHolder() {
            mResults = new com.peltemex.mgt.internal.types.Group<com.peltemex.mgt.internal.types.Group<Venue>>();
            mSearchTask = null;
            mFullyLoadedVenueIds = new HashSet<String>();
        }

        public String getQuery() {
            return mQuery;
        }

        public void setQuery(String query) {
            mQuery = query;
        }

        public com.peltemex.mgt.internal.types.Group<com.peltemex.mgt.internal.types.Group<Venue>> getResults() {
            return mResults;
        }

        public void setResults(com.peltemex.mgt.internal.types.Group<com.peltemex.mgt.internal.types.Group<Venue>> results) {
            mResults = results;
        }

        public void startTask(NormalSearchActivity activity) {
            // A new task is made for each start, capturing the query as it is now; later setQuery
            // calls do not change a search already running.
            mSearchTask = new SearchTask(activity, mQuery);
            mSearchTask.execute();
        }

        public boolean getIsRunningTask() {
            // A search counts as running as long as the task object exists; it is cleared only by
            // cancelAllTasks, which runs from onTaskComplete, onStop and onDestroy.
            return mSearchTask != null;
        }

        public void cancelAllTasks() {
            if (mSearchTask != null) {
                // AsyncTask skips onPostExecute for a cancelled task, so onTaskComplete is not
                // called for it.
                mSearchTask.cancel(true);
                mSearchTask = null;
            }
        }

        public void updateVenue(Venue venue) {
            // Every entry whose id matches is replaced, in all groups, so a venue listed in two
            // sections is updated in both.
            for (com.peltemex.mgt.internal.types.Group<Venue> group : mResults) {
                for (int i = 0, m = group.size(); i < m; i++) {
                    //compare venue ids
                    if (group.get(i).getId().equals(venue.getId())) {
                        Venue oldVenue = group.get(i);
                        Venue clonedVenue = VenueUtils.cloneVenue(venue);
                        // The copy keeps the distance calculated by the search, which the returned
                        // venue replaces.
                        clonedVenue.setDistance(oldVenue.getDistance());

                        group.set(i, clonedVenue);

                        // Recorded so that startItemActivity later sends this venue as a full
                        // venue.
                        mFullyLoadedVenueIds.add(clonedVenue.getId());
                    }
                }
            }
        }

        public boolean isFullyLoadedVenue(String vid) {
            return mFullyLoadedVenueIds.contains(vid);
        }
    }
}
