/*
 * Shows a read-only profile card for a User passed as a parcelable extra, and lets friends dial,
 * e-mail or edit a private remark. onCreate reads the extra, then ensureUI binds views and click
 * listeners, ensurePhoto loads the avatar asynchronously and initData fills the text fields and
 * hides rows based on friendship and the linked Sina name. Tapping the remark row opens
 * ModifyUserRemark for a result; a RESULT_OK reply updates the shown remark and sets
 * remarkModifyed. That flag makes both the title-bar back button and the hardware back key return
 * RESULT_OK to the caller, so callers know to refresh.
 */
package com.peltemex.mgt.internal.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.peltemex.mgt.internal.R;
import com.peltemex.mgt.internal.control.ClickAction;
import com.peltemex.mgt.internal.control.UITitleBar;
import com.peltemex.mgt.internal.types.User;
import com.peltemex.mgt.util.RemoteImgManager;
import com.peltemex.mgt.util.StringUtils;
import com.peltemex.mgt.util.UiUtil;
import com.peltemex.mgt.util.UserUtils;

public class UserCard extends Activity implements View.OnClickListener {

    private static final String EXTRA_USER = "com.peltemex.mgt.internal.activity.UserCard.extrauser";

    private User user;
    
    ImageView photo;
    
    TextView account;
    
    TextView username;
    
    TextView remark_text;
    
    TextView phone_text;
    
    TextView sina_text;
    
    TextView email_text;
    
    TextView signatue_text;
    
    View sepLine;
    
    View sina;
    
    View remark;
    
    View remark_sep;
    
    View email;
    
    View phone;
    
    ImageView email_img;
    
    ImageView phone_img;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

        // Without the user extra the card cannot be drawn, so the activity shows a toast and
        // closes before any view is inflated.
        if (getIntent().getExtras().containsKey(EXTRA_USER)) {
            user = (User) getIntent().getExtras().getParcelable(EXTRA_USER);
        } else {
            Toast.makeText(this, "出错，请刷新重试", Toast.LENGTH_LONG).show();
            this.finish();
            return;
        }

        // ensureUI must run first because ensurePhoto and initData write into the view fields it
        // assigns.
        ensureUI();
        ensurePhoto();
        initData(user);
	}

    private void ensureUI() {
        setContentView(R.layout.usercard);
        UITitleBar titlebar = (UITitleBar) findViewById(R.id.titleBar);
        titlebar.setLeftBtnClickListener(new ClickAction() {
            @Override
            public void dealClickAction(View v) {
            	// The caller receives RESULT_OK only if a remark edit was confirmed during this
            	// visit; otherwise the default result is left unchanged.
            	if (remarkModifyed)
            		UserCard.this.setResult(RESULT_OK);
                UserCard.this.finish();
            }
        });
        titlebar.initTitleImage(R.drawable.title_center_img, true);
        photo = (ImageView)findViewById(R.id.photo);
        account = (TextView)findViewById(R.id.account);
        username = (TextView)findViewById(R.id.username);
        remark_text = (TextView)findViewById(R.id.remark_text);
        signatue_text = (TextView)findViewById(R.id.signatue_text);
        phone_text = (TextView)findViewById(R.id.phone_text);
        email_text = (TextView)findViewById(R.id.email_text);
        sina_text = (TextView)findViewById(R.id.sina_text);
        sepLine = findViewById(R.id.sepLine);
        sina = findViewById(R.id.sina);
        remark = findViewById(R.id.remark);
        remark_sep = findViewById(R.id.remark_sep);
        email = findViewById(R.id.email);
        phone = findViewById(R.id.phone);
        email_img = (ImageView)findViewById(R.id.email_img);
        phone_img = (ImageView)findViewById(R.id.phone_img);
    	remark.setOnClickListener(this);
    	email.setOnClickListener(this);
    	phone.setOnClickListener(this);
    	sina.setOnClickListener(this);
    }
    
    public void initData(User u) {
    	account.setText("冒号：" + u.getmAccount());
    	if (u.getUserName() != null) {
    		SpannableString ss = new SpannableString("名字：" + u.getUserName());
  	        // Name and signature go through StringUtils.develiverSpannable with the target view's
  	        // text size before being set, unlike the plain phone, e-mail and remark fields.
  	        StringUtils.develiverSpannable(ss, this, username.getTextSize());
    		username.setText(ss);
    	}
    	if (u.getSignature() != null) {
    		SpannableString ss = new SpannableString(u.getSignature());
  	        StringUtils.develiverSpannable(ss, this, signatue_text.getTextSize());
    		signatue_text.setText(ss);
    	}
    	phone_text.setText(u.getPhone());
    	email_text.setText(u.getEmail());
    	remark_text.setText(u.getRemark());
    	// Non-friends lose the remark row and the phone and e-mail icons; onClick checks isFriend
    	// again, so the dialer and mail app are never started for them.
    	if (!UserUtils.isFriend(u)) {
    		remark.setVisibility(View.GONE);
    		remark_sep.setVisibility(View.GONE);
    		phone_img.setVisibility(View.GONE);
    		email_img.setVisibility(View.GONE);
    	}
    	
    	// The Sina row and the separator line above it are shown or hidden together, depending
    	// only on whether a Sina user name is present.
    	if (!TextUtils.isEmpty(u.getSinausername())) {
    		sina.setVisibility(View.VISIBLE);
    		sepLine.setVisibility(View.VISIBLE);
    		sina_text.setText(u.getSinausername());
    	} else {
    		sina.setVisibility(View.GONE);
    		sepLine.setVisibility(View.GONE);
    	}
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handle = false;
        // Only the back key is consumed; returning false for other keys leaves them to default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	if (remarkModifyed)
        		UserCard.this.setResult(RESULT_OK);
            finish();
            handle = true;
        }
        return handle;

    }
    
    public void ensurePhoto() {
		String photoUrl = user.getPhoto();
		// The Handler is created on the main thread, so posting to it sets the bitmap on the UI
		// thread whichever thread calls onLoadingOver.
		final Handler mHandler = new Handler();
		if (!TextUtils.isEmpty(photoUrl)) {
			MaopaoApplication maopaoed = (MaopaoApplication) getApplication();
			maopaoed.getImgMan().showListenedImg(photoUrl, null,
					new RemoteImgManager.ImgLoadingListener() {
						public void onLoading(String imgUrl) {

						}

						@Override
						public void onLoadingOver(final Bitmap bmp,
								String imgUrl) {
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									// A failed load (null bitmap) falls back to the same blank
									// drawable used when the user has no photo URL.
									if (bmp != null) {
										photo.setImageBitmap(bmp);
									} else {
										photo.setImageBitmap(BitmapFactory
												.decodeResource(getResources(),
														R.drawable.blank));
									}
								}
							});						
						}
					});
		} else {
			photo.setImageBitmap(BitmapFactory
					.decodeResource(getResources(),
							R.drawable.blank));
		}
	}

	public static void launch(Context context, User user) {
		Intent intent = new Intent(context, UserCard.class);
        intent.putExtra(EXTRA_USER, user);
        context.startActivity(intent);
	}

	/**
	 * This variant casts the context to Activity to start for a result, so it throws
	 * ClassCastException when given a non-Activity context.
	 */
	public static void launch(Context context, User user, int requestCode) {
		Intent intent = new Intent(context, UserCard.class);
        intent.putExtra(EXTRA_USER, user);
        ((Activity) context).startActivityForResult(intent, requestCode);
	}

	public static final int MODIFYREMARK_RETURN = 0;
	
	/**
	 * Becomes true after the first confirmed remark edit and is never cleared; it controls the
	 * result code and which remark text is passed to the editor.
	 */
	private boolean remarkModifyed;
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
        	switch(requestCode) {
        	case MODIFYREMARK_RETURN:
                    // The edited remark comes back under the "remark_return_ok" extra and replaces
                    // the displayed text only; the User object keeps its old remark.
                    String res = data
                            .getStringExtra("remark_return_ok");
        		remark_text.setText(res);
        		remarkModifyed = true;
        		break;
        	}
        }
    }

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.sina:
			// The profile link is the string resource with the user's getTSina() value appended.
			UiUtil.startSinaIntent(
					this,
					getString(R.string.user_actions_activity_action_sina_url)
							+ user.getTSina());
			break;
		case R.id.remark:
			ModifyUserRemark.WrapperData wrapperData = new ModifyUserRemark.WrapperData();
			wrapperData.friendId = user.getId();
			MaopaoApplication maopaoed = (MaopaoApplication) this
					.getApplication();
			wrapperData.id = maopaoed.getUserId_2();
			// After an edit the editor is seeded with the text shown on screen, because the User
			// object still holds the remark from before the edit.
			wrapperData.remark = remarkModifyed ? remark_text.getText().toString() : user.getRemark();
			ModifyUserRemark.launchForResult(this, wrapperData,
					MODIFYREMARK_RETURN);
			break;
		case R.id.phone:
			if (!TextUtils.isEmpty(user.getPhone()) && UserUtils.isFriend(user)) {
				UiUtil.startDialer(this, user.getPhone());
			}
			break;
		case R.id.email:
			if (!TextUtils.isEmpty(user.getEmail()) && UserUtils.isFriend(user)) {
				UiUtil.startEmailIntent(this, user.getEmail());
			}
			break;
		}
	}
}
