/*
 * Bridges View.OnClickListener to dealClickAction, so a title-bar handler overrides only that
 * method and onClick forwards the clicked view.
 */
package com.peltemex.mgt.internal.control;

import android.view.View;

/**
 * 标题栏按钮的点击动作，由UITitleBar的setLeftBtnClickListener/setRightBtnClickListener设置
 */
public abstract class ClickAction implements View.OnClickListener {

	/**
	 * @param v 被点击的标题栏按钮
	 */
	public abstract void dealClickAction(View v);

	@Override
	public void onClick(View v) {
		dealClickAction(v);
	}
}
