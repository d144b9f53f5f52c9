package com.peltemex.mgt.util;

import android.content.Intent;
import android.widget.TabHost;

/**
 * MainActivity switches its tabs from its own menu bar (Menu_Container), so the tab indicator is
 * the plain label and icon.
 */
public class TabsUtil {

	public static void addTab(TabHost host, String label, int iconRes, int index, Intent content) {
		host.addTab(host.newTabSpec(String.valueOf(index))
				.setIndicator(label, host.getContext().getResources().getDrawable(iconRes)).setContent(content));
	}
}
