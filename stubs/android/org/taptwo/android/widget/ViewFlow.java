/*
 * Stand-in for org.taptwo.android.widget.ViewFlow (the ViewFlow library, once built into the app
 * as a library project; no registry serves it). Only the members StrangerPicView calls, served by
 * the app's own horizontal pager PagesScrollView: getAdapter, setAdapter and
 * getSelectedItemPosition are the pager's, and the switch listener is its page listener.
 */
package org.taptwo.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.peltemex.mgt.internal.widget.PagesScrollView;

public class ViewFlow extends PagesScrollView {

	public interface ViewSwitchListener {
		void onSwitched(View view, int position);
	}

	public ViewFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnViewSwitchListener(final ViewSwitchListener listener) {
		setOnPageChangedListener(new OnPageChangedListener() {
			public void onPageChanged(View view, int page) {
				listener.onSwitched(view, page);
			}
		});
	}
}
