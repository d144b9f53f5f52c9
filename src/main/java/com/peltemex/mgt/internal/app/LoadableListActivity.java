/*
 * Base list screen with the same three display states as the expandable version: loading with a
 * visible spinner, empty with a message, and list shown with spinner and text hidden. onCreate
 * inflates the layout, finds the spinner, text and title bar, begins in the loading state and puts
 * the activity title in the title bar.
 */
package com.peltemex.mgt.internal.app;

import android.app.ListActivity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.peltemex.mgt.internal.R;
import com.peltemex.mgt.internal.control.UITitleBar;

public class LoadableListActivity extends ListActivity {

    protected ProgressBar mEmptyProgress;
    protected TextView mEmptyText;
    public UITitleBar mtitleBar;

    /**
     * Filled in while the object is constructed, so an override of getNoSearchResultsStringId runs
     * before subclass fields exist and must return a constant.
     */
    private int mNoSearchResultsString = getNoSearchResultsStringId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Has to come before setContentView; Android throws if a window feature is requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        

        setContentView(R.layout.loadable_list_activity);

        mEmptyProgress = (ProgressBar) findViewById(R.id.emptyProgress);
        mEmptyText = (TextView) findViewById(R.id.emptyText);
        mtitleBar = (UITitleBar) findViewById(R.id.titleBar);
        setLoadingView();
        setTitle();

        DisplayMetrics dms = getResources().getDisplayMetrics();
        // A low-density screen gets a 1-pixel divider; all others get a divider height of 0.
        switch (dms.densityDpi) {
            case DisplayMetrics.DENSITY_LOW: {
                getListView().setDividerHeight(1);
            }
                break;

            default:
                getListView().setDividerHeight(0);
                break;
        }
        
    }
    
    private void setTitle(){
        mtitleBar.setTitle(getTitle().toString());
    }
    
    /**
     * Sets the list shown to empty
     */
    public void setEmptyView() {

        mEmptyProgress.setVisibility(View.GONE);

        // Passes an int, so setText looks it up as a string resource.
        mEmptyText.setText(mNoSearchResultsString);

    }

    public void setEmptyView(String info){
        // A null or empty string shows the default no-results text.
        if(TextUtils.isEmpty(info)){
            setEmptyView();
        }else{
            mEmptyProgress.setVisibility(View.GONE);
            mEmptyText.setText(info);
        }
    }
    
    public void setShowListView(){
        mEmptyProgress.setVisibility(View.GONE);
        // The text is made invisible, not emptied; later loading or empty calls change only the
        // text, so it remains hidden.
        mEmptyText.setVisibility(View.GONE);
    }

    public void setLoadingView() {
        mEmptyProgress.setVisibility(View.VISIBLE);
        mEmptyText.setText("");
    }

    public void setLoadingView(String loadingText) {
        setLoadingView();
        mEmptyText.setText(loadingText);
    }

    /**
     * Get the string resource Id to use when there are no results. Override
     * this to return your string resource
     */
    public int getNoSearchResultsStringId() {
        return R.string.no_search_results;
    }
}
