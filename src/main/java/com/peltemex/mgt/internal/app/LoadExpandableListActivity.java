/*
 * Base expandable-list screen that moves between three display states: loading (spinner shown,
 * text cleared or set), empty (spinner hidden, a message shown) and list shown (spinner and text
 * both hidden). onCreate inflates the layout, looks up the spinner, text and title bar, starts in
 * the loading state and copies the activity title into the title bar. Other code moves between
 * states through setLoadingView, setEmptyView and setShowListView.
 */
package com.peltemex.mgt.internal.app;

import android.app.ExpandableListActivity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.peltemex.mgt.internal.R;
import com.peltemex.mgt.internal.control.UITitleBar;

public class LoadExpandableListActivity extends ExpandableListActivity {

    protected ProgressBar mEmptyProgress;
    protected TextView mEmptyText;
    public UITitleBar mtitleBar;

    /**
     * Set during construction, before onCreate, so an overriding getNoSearchResultsStringId runs
     * before the subclass's own field initializers and must not depend on them.
     */
    private int mNoSearchResultsString = getNoSearchResultsStringId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which Android enforces by
        // throwing otherwise.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        

        setContentView(R.layout.loadable_expand_list_activity);

        mEmptyProgress = (ProgressBar) findViewById(R.id.emptyProgress);
        mEmptyText = (TextView) findViewById(R.id.emptyText);
        mtitleBar = (UITitleBar) findViewById(R.id.titleBar);
        setLoadingView();
        setTitle();

        DisplayMetrics dms = getResources().getDisplayMetrics();
        // Only low-density screens get a 1-pixel divider between rows; every other density gets
        // none.
        switch (dms.densityDpi) {
            case DisplayMetrics.DENSITY_LOW: {
                getExpandableListView().setDividerHeight(1);
            }
                break;

            default:
                getExpandableListView().setDividerHeight(0);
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

        // This is the int overload of setText, so the field is read as a string resource id, not
        // displayed as a number.
        mEmptyText.setText(mNoSearchResultsString);

    }

    public void setEmptyView(String info){
        // Both null and "" fall back to the default no-results message.
        if(TextUtils.isEmpty(info)){
            setEmptyView();
        }else{
            mEmptyProgress.setVisibility(View.GONE);
            mEmptyText.setText(info);
        }
    }
    
    public void setShowListView(){
        mEmptyProgress.setVisibility(View.GONE);
        // Hides the text instead of clearing it; setLoadingView and setEmptyView only change the
        // text, never its visibility, so the text stays hidden after either is called later.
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
