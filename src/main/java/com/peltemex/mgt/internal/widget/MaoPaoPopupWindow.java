/*
 * Contract for a popup shown at a pair of integer coordinates, exposing its content view and
 * dismissal.
 */
package com.peltemex.mgt.internal.widget;

import android.view.View;

/**
 * Desc: 泡泡窗口的标准接口
 */
public interface MaoPaoPopupWindow {
	public void showWindowAtLoction(int mapLatitude, int mapLongtitude);
	/** Popup泡泡顶部直接对应的控件 */
	public View getContentView();
	public void dismiss();
}
