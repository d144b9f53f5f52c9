/*
 * Shows the like, comment and edit buttons for a check-in, plus a tappable, comma-separated list
 * of the users who liked it. InitData takes the total count, an optional list of likes, the
 * check-in id and whether the current user has liked it. If no list is given, DiggsTask fetches
 * one off the UI thread while a progress bar shows, and onTaskDiggsComplete then renders it.
 * Rendering measures each name against the view width. Unless the check-in is marked isAll, it
 * keeps only what fits on two lines and adds a tappable suffix that reloads and shows every name.
 * The layout must be inflated (onFinishInflate → ensureUi) before InitData, and a
 * CheckinDetailClickListener must be set before any button is tapped.
 */
package com.peltemex.mgt.internal.widget;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peltemex.mgt.Maopao;
import com.peltemex.mgt.internal.R;
import com.peltemex.mgt.internal.activity.MaopaoApplication;
import com.peltemex.mgt.internal.activity.UserDetailsActivity;
import com.peltemex.mgt.internal.types.Checkin;
import com.peltemex.mgt.internal.types.Dig;
import com.peltemex.mgt.internal.types.Diggs;
import com.peltemex.mgt.internal.types.Group;
import com.peltemex.mgt.internal.types.User;
import com.peltemex.mgt.util.NotificationsUtil;
import com.peltemex.mgt.util.StringUtils;

import java.util.ArrayList;

public class DiggsView extends LinearLayout {
    private static final boolean DEBUG = false;
    private static final String TAG = "DiggsView";

    /**
     * Last list of likes that was rendered; onLayout re-renders it whenever the view size changes.
     */
    private Group<Dig> mDiggs = null;
    /**
     * Server-side total of likes; the displayed count is compared with it to decide whether the
     * show-all suffix is needed.
     */
    private int mTotalDiggsCount;
    /**
     * At most one fetch is kept here; any running task is cancelled before a new one is started.
     */
    private AsyncTask<Void, Void, Diggs> diggsTask;

    /**
     * Whether the current user has liked; only InitData assigns it, and the dig button's touch
     * listener reads it.
     */
    private boolean mIsdig = false;
    private LinearLayout mlayoutDig;
    private TextView tv_DigCount;// 赞过的人数
    private ImageView iv_dig;// 赞Img
    private TextView tv_digged;// 赞文本
    private String mCheckinID;
    private ProgressDialog mDlgProgress;
    private CheckinDetailClickListener mCheckinDetailClickListener;

    // 名单缓存
    private ArrayList<Integer> mCachedNameLength;

    private LinearLayout mlayoutProgressBar;
    private LinearLayout mlayoutDiggsUser;
    private TextView mtvUserNames;

    private Context myContext;
    private Checkin myCheckin;
    /**
     * Holds this view's own width from onLayout, not the device's; the line-fitting code falls
     * back to the display width while it is still 0.
     */
    private int ScreenWidth;// 手机屏幕宽度
    private ImageView Zan_Img;

    public DiggsView(Context context) {
        super(context);
        myContext = context;
    }

    public DiggsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        myContext = context;
    }

    public void setCheckin(Checkin tempCheckin) {
        myCheckin = tempCheckin;
    }

    public Checkin getCheckin() {
        return myCheckin;
    }

    /**
     * Names wrap by measured width, so a size change must recompute which names fit; when mDiggs
     * is still null, InitDiggsView just hides the names row.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (changed) {
            ScreenWidth = right - left;
            InitDiggsView(mDiggs);
        }
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * Children are inflated only here, not in the constructors; the cast requires the view to live
     * in an Activity context.
     */
    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        Activity activity = (Activity) getContext();
        activity.getLayoutInflater().inflate(R.layout.digsview_me, this);
        ensureUi();
    }

    /**
     * Needs ensureUi to have run first, since it writes to bound child views; each call resets the
     * per-name length cache used for span offsets.
     */
    public void InitData(int totalDiggsCount, Group<Dig> myDigs, String checkinid, boolean hasdigged) {
        mTotalDiggsCount = totalDiggsCount;
        mCheckinID = checkinid;
        mIsdig = hasdigged;
        initZanState(mIsdig);
        mCachedNameLength = new ArrayList<Integer>();
        if (myDigs != null) {
            mDiggs = myDigs;
            InitDiggsView(mDiggs);
        } else {
            if (diggsTask != null) {
                if (!diggsTask.isCancelled()) {
                    diggsTask.cancel(true);
                }
            }
            diggsTask = new DiggsTask();
            diggsTask.execute();
        }

        // With a total of zero the count text is left as it was, not cleared.
        if (mTotalDiggsCount > 0) {
            tv_DigCount.setText(myContext.getResources().getString(R.string.checkin_detail_activity_total_dig_count,
                    mTotalDiggsCount));
        }
    }

    /**
     * An empty or null list hides the whole names row rather than showing an empty line.
     */
    private void InitDiggsView(Group<Dig> myDigs) {
        if (myDigs != null && myDigs.size() > 0) {
            mlayoutDiggsUser.setVisibility(View.VISIBLE);
            InitUserName(myDigs);
        } else {
            mlayoutDiggsUser.setVisibility(View.GONE);
        }
    }

    /**
     * Adding 0.5 before truncating rounds to the nearest pixel, e.g. 21 dp at density 1.5 gives
     * 21*1.5+0.5 = 32.0 → 32 px.
     */
    private int dipTopx(int Dip) {
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) myContext).getWindowManager().getDefaultDisplay().getMetrics(dm);
        int px = (int) (Dip * dm.density + 0.5f);
        return px;
    }

    // TextView文字长度,高度
    private int[] getTxtWidth(String txt) {
        // A fresh TextView measured with 0,0 (an unspecified spec) reports its natural single-line
        // width and height at the default text style; if anything throws, both entries stay 0.
        int[] result = new int[2];
        try {
            TextView myTxt = new TextView(myContext);
            myTxt.setText(txt);
            myTxt.measure(0, 0);
            result[0] = myTxt.getMeasuredWidth();
            result[1] = myTxt.getMeasuredHeight();
        } catch (Exception e) {
        }
        return result;
    }

    // 显示两行赞
    private Group<Dig> CalTwoRowZan(Group<Dig> myDigs) {
        // Budget is two lines of (width − like icon − 21dp), minus the suffix width; names, each
        // with a trailing comma, are taken in order while they strictly fit. E.g. width 480, icon
        // 40, 21dp = 32 → 408 per line, 816 for two, minus a 120 suffix = 696; six 100-wide names
        // leave 96, so the seventh stops the loop. An undeterminable width returns an empty group.
        Group<Dig> Digs = new Group<Dig>();
        String AllTxt = "...(显示全部)";
        int AllTxtWidth = getTxtWidth(AllTxt)[0];// 显示全部字符长度
        if (ScreenWidth == 0) {
            ScreenWidth = ((Activity) getContext()).getWindowManager().getDefaultDisplay().getWidth();
        }
        if (ScreenWidth > 0) {
            Zan_Img.measure(0, 0);
            int txtWidth = ScreenWidth - Zan_Img.getMeasuredWidth() - dipTopx(21);
            txtWidth = txtWidth * 2;
            txtWidth = txtWidth - AllTxtWidth;
            for (Dig digs : myDigs) {
                String UserName = digs.getUser().getUserName() + "，";
                int NameWidth = getTxtWidth(UserName)[0];
                if (txtWidth - NameWidth > 0) {
                    Digs.add(digs);
                    txtWidth = txtWidth - NameWidth;
                } else {
                    return Digs;
                }
            }
        }
        return Digs;
    }

    // 显示一行赞
    private Group<Dig> CalRowZan(Group<Dig> myDigs, int rows[], boolean istwo) {
        // Simulates word wrap and returns every like, since both branches add it; the caller uses
        // the side effects instead: rows[0] gets the suffix height and rows[1] the number of lines
        // used. When the width cannot be determined, rows is left untouched.
        Group<Dig> Digs = new Group<Dig>();
        if (ScreenWidth == 0) {
            ScreenWidth = ((Activity) getContext()).getWindowManager().getDefaultDisplay().getWidth();
        }
        if (ScreenWidth > 0) {
            String AllTxt = "...(显示全部)";
            int AllTxtRow[] = getTxtWidth(AllTxt);
            int AllTxtWidth = AllTxtRow[0];
            int AllTxtHeight = AllTxtRow[1];// 显示全部字符高度
            Zan_Img.measure(0, 0);
            int txtWidth = ScreenWidth - Zan_Img.getMeasuredWidth() - dipTopx(21);
            int tempTxtWidth = txtWidth;
            int myRows = 1;
            for (Dig digs : myDigs) {
                String UserName = digs.getUser().getUserName() + "，";
                int NameWidth = getTxtWidth(UserName)[0];
                if (tempTxtWidth - NameWidth > 0) {
                    Digs.add(digs);
                    tempTxtWidth = tempTxtWidth - NameWidth;
                } else {
                    myRows = myRows + 1;
                    // In the dry run (istwo), the second line reserves room for the suffix, so the
                    // line count reflects where the suffix would go.
                    if (myRows == 2 && istwo) {
                        tempTxtWidth = txtWidth - AllTxtWidth;
                    } else {
                        tempTxtWidth = txtWidth;
                    }
                    // The name that overflowed opens the new line, so its width is charged to that
                    // line.
                    tempTxtWidth = tempTxtWidth - NameWidth;
                    Digs.add(digs);
                }
            }
            rows[0] = AllTxtHeight;
            rows[1] = myRows;
        }
        return Digs;
    }

    /**
     * When not isAll, a dry run with the suffix reserved counts lines: more than two → trim to two
     * lines; otherwise every name is shown. It then builds "name，name，…" text with one
     * ClickableSpan per name, plus one for the suffix when needed.
     */
    private void InitUserName(Group<Dig> myDigs) {
        String AllTxt = "...(显示全部)";
        int myRowsHeight[] = new int[2];
        Group<Dig> Digs;
        if (!getCheckin().getIsAll()) {// 如果未显示全部
            CalRowZan(myDigs, myRowsHeight, true);// 显示一行总共有多少行
            if (myRowsHeight[1] > 2) {// 如果大于两行
                Digs = CalTwoRowZan(myDigs);// 计算显示两行的用户名并显示省略号
            } else {
                Digs = CalRowZan(myDigs, myRowsHeight, false);// 显示总一行赞
            }
        } else {
            Digs = CalRowZan(myDigs, myRowsHeight, false);// 显示总一行赞
        }
        if (Digs.size() > 0) {
            // Name lengths are stored in display order so span offsets can be rebuilt; the suffix
            // length, when added, goes last.
            mCachedNameLength.clear();
            StringBuffer buffer = new StringBuffer();
            for (Dig item : Digs) {
                User tempUser = item.getUser();
                String userName = tempUser.getUserName();
                buffer.append(userName);
                buffer.append("，");
                mCachedNameLength.add(userName.length());
            }

            SpannableString ss = null;
            if (!getCheckin().getIsAll()) {// 如果未显示全部
                // rows[1] comes from the last CalRowZan call: the dry run on the trimmed path, or
                // the plain run otherwise. The suffix is shown only from two lines up and when
                // fewer names are shown than the total.
                if (myRowsHeight[1] >= 2 && Digs.size() < mTotalDiggsCount) {
                    buffer.append(AllTxt);
                    mCachedNameLength.add(AllTxt.length());
                    String nameString = buffer.toString();
                    mtvUserNames.setText(nameString, TextView.BufferType.SPANNABLE);
                    ss = (SpannableString) mtvUserNames.getText();
                    int start = 0;
                    // Runs one step past the names; the last span covers the suffix with a null
                    // user. E.g. "Ann" and "Bo" give "Ann，Bo，...(显示全部)" with spans [0,3), [4,6)
                    // and then from 7 over the suffix length.
                    for (int i = 0; i <= Digs.size(); i++) {
                        int end = start + mCachedNameLength.get(i);
                        NameClickSpan nameClickSpan;
                        if (i == Digs.size()) {
                            nameClickSpan = new NameClickSpan(null);
                        } else {
                            nameClickSpan = new NameClickSpan(Digs.get(i).getUser());
                        }
                        try {
                            ss.setSpan(nameClickSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            start = end + 1;// 下一个Span开始位置，每个名字后面有一个“，”,所以开始位置要加1
                        } catch (Exception e) {
                        }
                    }
                } else {
                    String nameString = buffer.toString();
                    if (nameString.length() > 0) {
                        // Drops the trailing comma, e.g. "Ann，Bo，" → "Ann，Bo"; the buffer and
                        // string lengths are equal here.
                        nameString = nameString.substring(0, buffer.length() - 1);
                    }
                    mtvUserNames.setText(nameString, TextView.BufferType.SPANNABLE);
                    ss = (SpannableString) mtvUserNames.getText();
                    int start = 0;
                    for (int i = 0; i < Digs.size(); i++) {
                        int end = start + mCachedNameLength.get(i);
                        NameClickSpan nameClickSpan = new NameClickSpan(Digs.get(i).getUser());
                        try {
                            ss.setSpan(nameClickSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            start = end + 1;// 下一个Span开始位置，每个名字后面有一个“，”,所以开始位置要加1
                        } catch (Exception e) {
                        }
                    }
                }
            } else {
                String nameString = buffer.toString();
                if (nameString.length() > 0) {
                    nameString = nameString.substring(0, buffer.length() - 1);
                }
                mtvUserNames.setText(nameString, TextView.BufferType.SPANNABLE);
                ss = (SpannableString) mtvUserNames.getText();
                int start = 0;
                for (int i = 0; i < Digs.size(); i++) {
                    int end = start + mCachedNameLength.get(i);
                    NameClickSpan nameClickSpan = new NameClickSpan(Digs.get(i).getUser());
                    try {
                        ss.setSpan(nameClickSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        start = end + 1;// 下一个Span开始位置，每个名字后面有一个“，”,所以开始位置要加1
                    } catch (Exception e) {
                    }
                }
            }
            // The span-bearing text passes through StringUtils with the label's text size before
            // being set back on the label.
            StringUtils.develiverSpannable(ss, myContext, mtvUserNames.getTextSize());
            mtvUserNames.setText(ss);
            // Without LinkMovementMethod the TextView would not route taps to the ClickableSpans.
            mtvUserNames.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * A span with a user opens that user's details; a span with a null user is the show-all
     * suffix.
     */
    private class NameClickSpan extends ClickableSpan {
        private User mUser = null;
        private String mUserName;

        public NameClickSpan(User user) {
            mUser = user;
        }

        @Override
        public void onClick(View widget) {
            if (mUser != null) {
                Intent intent = new Intent(getContext(), UserDetailsActivity.class);
                intent.putExtra("com.peltemex.mgt.internal.UserDetailsActivity.EXTRA_USER_PARCEL", mUser);
                getContext().startActivity(intent);
            } else {
                // Setting isAll first means the refetched list takes the isAll branch of
                // InitUserName and renders every name without the suffix.
                getCheckin().setIsAll(true);
                if (diggsTask != null) {
                    if (!diggsTask.isCancelled()) {
                        diggsTask.cancel(true);
                    }
                }
                diggsTask = new DiggsTask();
                diggsTask.execute();
            }
        }

        public void setUser(User user) {
            mUser = user;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // Colors names as links without an underline.
            ds.setColor(Color.rgb(15, 147, 184));
            ds.setUnderlineText(false);
        }
    }

    /**
     * Sets the dig button's background, icon and label to the liked or not-liked look.
     */
    private void initZanState(boolean myIsDig) {
        if (myIsDig) {
            mlayoutDig.setBackgroundResource(R.drawable.dig_selected);
            iv_dig.setImageResource(R.drawable.dig_y);
            tv_digged.setText("已赞");
        } else {
            mlayoutDig.setBackgroundResource(R.drawable.dig_unselect);
            iv_dig.setImageResource(R.drawable.dig_n);
            tv_digged.setText("   赞");
        }
    }

    /**
     * Binds child views from the inflated layout and sets the dig button look from mIsdig, which
     * is still false unless it was set before inflation.
     */
    public void ensureUi() {
        mlayoutProgressBar = (LinearLayout) findViewById(R.id.layout_loading);
        mlayoutDiggsUser = (LinearLayout) findViewById(R.id.layoutDigsUser);
        mtvUserNames = (TextView) findViewById(R.id.userNames);

        mlayoutDig = (LinearLayout) findViewById(R.id.checkinDetailDigLayout);
        tv_digged = (TextView) findViewById(R.id.digsphotosText);
        iv_dig = (ImageView) findViewById(R.id.checkinActivityDig);
        Zan_Img = (ImageView) findViewById(R.id.digsusericon);// 赞图标
        tv_DigCount = (TextView) findViewById(R.id.userCount);
        if (mIsdig) {
            mlayoutDig.setBackgroundResource(R.drawable.dig_selected);
            iv_dig.setImageResource(R.drawable.dig_y);
            tv_digged.setText("已赞");
        } else {
            mlayoutDig.setBackgroundResource(R.drawable.dig_unselect);
            iv_dig.setImageResource(R.drawable.dig_n);
            tv_digged.setText("   赞");
        }
        mlayoutDig.setClickable(true);
        mlayoutDig.setFocusable(true);
        // Acts only while not yet liked: down shows the pressed background, up switches to the
        // liked look and notifies the listener, cancel restores the look. It returns false, so the
        // view's own clickable handling consumes the down event and keeps later events coming
        // here.
        mlayoutDig.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!mIsdig) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        v.setBackgroundResource(R.drawable.dig_selected_focus);
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (!mIsdig) {
                            mlayoutDig.setBackgroundResource(R.drawable.dig_selected);
                            iv_dig.setImageResource(R.drawable.dig_y);
                            tv_digged.setText("已赞");
                        } else {
                            mlayoutDig.setBackgroundResource(R.drawable.dig_unselect);
                            iv_dig.setImageResource(R.drawable.dig_n);
                            tv_digged.setText("   赞");
                        }
                        // mIsdig is not changed here; the stored state follows only what the next
                        // InitData call passes in.
                        mCheckinDetailClickListener.DigClickListener();
                    } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                        if (mIsdig) {
                            mlayoutDig.setBackgroundResource(R.drawable.dig_selected);
                            iv_dig.setImageResource(R.drawable.dig_y);
                            tv_digged.setText("已赞");
                        } else {
                            mlayoutDig.setBackgroundResource(R.drawable.dig_unselect);
                            iv_dig.setImageResource(R.drawable.dig_n);
                            tv_digged.setText("   赞");
                        }
                    }
                }
                return false;
            }
        });

        // Comment button: pressed background on down, restore and notify on up, restore on cancel.
        LinearLayout btn_addComment = (LinearLayout) findViewById(R.id.checkinDetailComment);
        btn_addComment.setBackgroundResource(R.drawable.dig_unselect);
        btn_addComment.setClickable(true);
        btn_addComment.setFocusable(true);
        btn_addComment.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setBackgroundResource(R.drawable.checkdetail_button_down);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.setBackgroundResource(R.drawable.dig_unselect);
                    mCheckinDetailClickListener.CommentClickListener();
                } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    v.setBackgroundResource(R.drawable.dig_unselect);
                }
                return false;
            }
        });

        // Edit button, handled the same way as the comment button but notifying EditClickListener.
        LinearLayout btn_addEdit = (LinearLayout) findViewById(R.id.checkinDetailEdit);
        btn_addEdit.setBackgroundResource(R.drawable.dig_unselect);
        btn_addEdit.setClickable(true);
        btn_addEdit.setFocusable(true);
        btn_addEdit.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setBackgroundResource(R.drawable.checkdetail_button_down);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.setBackgroundResource(R.drawable.dig_unselect);
                    mCheckinDetailClickListener.EditClickListener();
                } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    v.setBackgroundResource(R.drawable.dig_unselect);
                }
                return false;
            }
        });
    }

    /**
     * Callbacks the hosting screen implements to react to taps on the dig, comment and edit
     * buttons.
     */
    public interface CheckinDetailClickListener {
        void DigClickListener();

        void DigListClickListener();

        void CommentClickListener();

        void EditClickListener();
    }

    public void setDigClickListener(CheckinDetailClickListener listener) {
        mCheckinDetailClickListener = listener;
    }

    /**
     * Creates the dialog once and reuses it on later calls.
     */
    @SuppressWarnings("unused")
    private void startProgressDialog() {
        if (mDlgProgress == null) {
            mDlgProgress = ProgressDialog.show(getContext(), getContext().getResources().getString(
                    R.string.checkin_detail_activity_label), getContext().getResources().getString(
                    R.string.checkin_detail_activity_dig_loading));
        }
        mDlgProgress.show();
    }

    private void stopProgressBar() {
        if (mlayoutProgressBar != null) {
            mlayoutProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * The names row is hidden while loading and is shown again only if the fetched list is
     * non-empty.
     */
    private void startProgressBar() {
        if (mlayoutProgressBar != null) {
            mlayoutProgressBar.setVisibility(View.VISIBLE);
        }
        mlayoutDiggsUser.setVisibility(View.GONE);
    }

    /**
     * On success, replaces mDiggs and re-renders; otherwise shows the captured reason as a toast.
     * The progress bar is hidden in both cases.
     */
    private void onTaskDiggsComplete(Diggs result, Exception ex) {
        if (result != null) {
            mDiggs = result.getDiggs();
            InitDiggsView(mDiggs);
        } else {
            NotificationsUtil.ToastReasonForFailure(getContext(), ex);
        }
        stopProgressBar();
    }

    /**
     * Fetches the like list on a background thread; any exception is stored in mReason and handed
     * over on the UI thread.
     */
    private class DiggsTask extends AsyncTask<Void, Void, Diggs> {
        private Exception mReason;

        @Override
        protected void onPreExecute() {
            startProgressBar();
        }

        @Override
        protected Diggs doInBackground(Void... params) {
            Diggs diggs = null;
            try {
                MaopaoApplication app = (MaopaoApplication) getContext().getApplicationContext();
                Maopao maopao = app.getMaopao();
                // Reads mCheckinID when the task runs, so it uses the id from the latest InitData
                // call.
                diggs = maopao.checkinDiggs(mCheckinID, "checkin", "1000", null);
            } catch (Exception e) {
                mReason = e;
            }
            return diggs;
        }

        @Override
        protected void onPostExecute(Diggs result) {
            // AsyncTask skips onPostExecute for a cancelled task, so a superseded fetch never
            // overwrites newer results.
            onTaskDiggsComplete(result, mReason);
        }
    }

}
