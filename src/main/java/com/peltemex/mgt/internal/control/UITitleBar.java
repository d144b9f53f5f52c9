package com.peltemex.mgt.internal.control;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.peltemex.mgt.internal.R;

/**
 * 通用标题栏：左右按钮（文字或背景图）、标题文字或标题图片、网络加载进度和未读消息数。
 * In the init methods a null text, or -1 for a style or a drawable, keeps what the bar already
 * shows; the XML attributes (R.styleable.UITitleBar) go through the same methods. By default the
 * left button (return_button) is shown and the right one (refresh_button) is not.
 */
public class UITitleBar extends FrameLayout {

	private Button mLeftBtn;
	private Button mRightBtn;
	private TextView mTitleTv;
	private ImageView mTitleIv;
	private ProgressBar mProgress;
	private TextView mMessageTv;

	private boolean mIsNetWorkAction;
	private boolean mRightBtnVisible;

	public UITitleBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.head_titlebar, this, true);
		mLeftBtn = (Button) findViewById(R.id.titleLeftBtn);
		mRightBtn = (Button) findViewById(R.id.titleRightBtn);
		mTitleTv = (TextView) findViewById(R.id.titleTv);
		mTitleIv = (ImageView) findViewById(R.id.titleIv);
		mProgress = (ProgressBar) findViewById(R.id.titleProgress);
		mMessageTv = (TextView) findViewById(R.id.titleMessageCount);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.UITitleBar);
		initLeftBtn(a.getString(R.styleable.UITitleBar_leftBtnText),
				a.getResourceId(R.styleable.UITitleBar_leftBtnTextStyle, -1),
				a.getResourceId(R.styleable.UITitleBar_leftBtnBg, -1),
				a.getBoolean(R.styleable.UITitleBar_leftBtnVisibility, true));
		initRightBtn(a.getString(R.styleable.UITitleBar_rightBtnText),
				a.getResourceId(R.styleable.UITitleBar_rightBtnTextStyle, -1),
				a.getResourceId(R.styleable.UITitleBar_rightBtnBg, -1),
				a.getBoolean(R.styleable.UITitleBar_rightBtnVisibility, false));
		initTitleContent(a.getString(R.styleable.UITitleBar_titleText),
				a.getResourceId(R.styleable.UITitleBar_titleTextStyle, -1), -1);
		int titleIcon = a.getResourceId(R.styleable.UITitleBar_titleIcon, -1);
		if (titleIcon != -1) {
			initTitleImage(titleIcon, true);
		}
		a.recycle();
	}

	public void initLeftBtn(String text, int textStyle, int bgRes, boolean visible) {
		initBtn(mLeftBtn, text, textStyle, bgRes);
		mLeftBtn.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * While the progress spinner stands in for the right button, the button stays hidden and
	 * shows again at onNetworkActivityEnd if visible.
	 */
	public void initRightBtn(String text, int textStyle, int bgRes, boolean visible) {
		initBtn(mRightBtn, text, textStyle, bgRes);
		mRightBtnVisible = visible;
		mRightBtn.setVisibility(visible && mProgress.getVisibility() != View.VISIBLE ? View.VISIBLE : View.GONE);
	}

	private void initBtn(Button btn, String text, int textStyle, int bgRes) {
		if (text != null) {
			btn.setText(text);
		}
		if (textStyle != -1) {
			btn.setTextAppearance(getContext(), textStyle);
		}
		if (bgRes != -1) {
			btn.setBackgroundResource(bgRes);
		}
	}

	/**
	 * 显示标题文字（隐藏标题图片）；icon为文字左侧的图标
	 */
	public void initTitleContent(String title, int textStyle, int icon) {
		mTitleTv.setText(title);
		if (textStyle != -1) {
			mTitleTv.setTextAppearance(getContext(), textStyle);
		}
		if (icon != -1) {
			mTitleTv.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
		}
		mTitleTv.setVisibility(View.VISIBLE);
		mTitleIv.setVisibility(View.GONE);
	}

	public void setTitle(String title) {
		initTitleContent(title, -1, -1);
	}

	/**
	 * 显示标题图片（代替标题文字）；resId为-1时使用当前图片（默认title_center_img）
	 */
	public void initTitleImage(int resId, boolean visible) {
		if (resId != -1) {
			mTitleIv.setImageResource(resId);
		}
		mTitleIv.setVisibility(visible ? View.VISIBLE : View.GONE);
		mTitleTv.setVisibility(visible ? View.GONE : View.VISIBLE);
	}

	public void setLeftBtnClickListener(ClickAction action) {
		mLeftBtn.setOnClickListener(action);
	}

	public void setRightBtnClickListener(ClickAction action) {
		mRightBtn.setOnClickListener(action);
	}

	/**
	 * true: the right button is the screen's network action (refresh by default) and is shown;
	 * onNetworkActivityStart then shows the spinner in its place. false leaves the button as is.
	 */
	public void setIsNetWorkAction(boolean isNetWorkAction) {
		mIsNetWorkAction = isNetWorkAction;
		if (isNetWorkAction) {
			initRightBtn(null, -1, -1, true);
		}
	}

	public void onNetworkActivityStart() {
		if (mIsNetWorkAction) {
			mRightBtn.setVisibility(View.GONE);
			mProgress.setVisibility(View.VISIBLE);
		}
	}

	public void onNetworkActivityEnd() {
		mProgress.setVisibility(View.GONE);
		mRightBtn.setVisibility(mRightBtnVisible ? View.VISIBLE : View.GONE);
	}

	/**
	 * 未读消息数，0或以下不显示
	 */
	public void initMessageInfo(int count) {
		if (count > 0) {
			mMessageTv.setText(String.valueOf(count));
			mMessageTv.setVisibility(View.VISIBLE);
		} else {
			mMessageTv.setVisibility(View.GONE);
		}
	}
}
