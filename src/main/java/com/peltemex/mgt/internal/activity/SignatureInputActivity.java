/*
 * A single text screen serves two modes, chosen by which extra the intent carries. In one mode it
 * edits the user's signature, which goes back to the caller as a result; in the other it writes a
 * note for a friend request, sent through FriendTask. A text watcher keeps a remaining-character
 * counter against a limit of 20. launch starts the friend-request mode for a result, and on
 * success the caller receives its own intent back after the target user's friend status is
 * updated.
 */
package com.peltemex.mgt.internal.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.peltemex.mgt.Maopao;
import com.peltemex.mgt.internal.R;
import com.peltemex.mgt.internal.control.ClickAction;
import com.peltemex.mgt.internal.control.UITitleBar;
import com.peltemex.mgt.internal.types.User;
import com.peltemex.mgt.util.StringUtils;

public class SignatureInputActivity extends Activity {

	public static final String EXTRA_SIGNATURE = SignatureInputActivity.class.getName() + 
		".EXTRA_SIGNATURE";
	
	public static final String EXTRA_ADDFRIEND_USER = SignatureInputActivity.class.getName() + 
	".EXTRA_ADDFRIEND_USER";
	private final static int SIGNMODE = 0;
	private final static int ADDFRIENDMODE = 1;
	/**
	 * Defaults to signature editing; onCreate sets it from whichever extra is present, checking
	 * EXTRA_SIGNATURE first.
	 */
	private int MODE = 0;
	
	private final static int limit = 20;
	private String signature = "";
	private User user;
	
	EditText edittext;
	TextView limitnum;
	TextView errormsg;
	TextView tip;
	MaopaoApplication mpApp;
	View sepLine;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mpApp = (MaopaoApplication)getApplication();
		// Only the first matching extra decides the mode; the source type string is read only in
		// add-friend mode and stays null otherwise.
		if(getIntent().getExtras().containsKey(EXTRA_SIGNATURE)){
			signature = getIntent().getStringExtra(EXTRA_SIGNATURE);
			MODE = SIGNMODE;
		}else if(getIntent().getExtras().containsKey(EXTRA_ADDFRIEND_USER)){
			user = getIntent().getParcelableExtra(EXTRA_ADDFRIEND_USER);
			MODE = ADDFRIENDMODE;
			if(getIntent().getExtras().containsKey("addFriSourceType")){
				addFriSourceType = getIntent().getStringExtra("addFriSourceType");
			}
		}
		ensureUI();
	}
	
	private void ensureUI(){
		setContentView(R.layout.modify_signature_activity);
		
		UITitleBar titlebar = (UITitleBar)findViewById(R.id.titleBar);
		titlebar.setLeftBtnClickListener(new ClickAction() {
			
			@Override
			public void dealClickAction(View v) {
				finish();
			}
		});
		
		titlebar.initRightBtn(null, -1, R.drawable.wancheng, true);
		titlebar.setRightBtnClickListener(new ClickAction() {
			
			@Override
			public void dealClickAction(View v) {
				// Reads the text when Done is pressed. In add-friend mode an empty note is still
				// sent, while in signature mode an empty signature is refused with a toast.
				String signature = edittext.getText().toString();
				if(signature == null){
					signature ="";
				}
				if(MODE == ADDFRIENDMODE){
					// onPreExecute sets addFriendTaskRunning and onPostExecute clears it, so
					// repeated taps during a request start no second one.
					if(!addFriendTaskRunning){
						new FriendTask(user.getId(),1,signature).execute();
					}
				}else{
					if(TextUtils.isEmpty(signature) ){
						Toast.makeText(SignatureInputActivity.this, "请输入个性签名", 0).show();
					}else{
						Intent intent = new Intent();
						// The result goes under this fixed key, not EXTRA_SIGNATURE, and the
						// caller reads it from there.
						intent.putExtra("com.peltemex.mgt.internal.activity.ModifyUserActivity.SignatureReturn", signature);
						
						setResult(RESULT_OK, intent);
						finish();
					}
				}
			}
		});
		
		edittext = (EditText)findViewById(R.id.edittext);
		limitnum = (TextView)findViewById(R.id.limitnum);
		
		edittext.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				caculateLimit();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		// Setting the text after the watcher is attached fires caculateLimit, so the counter
		// starts correct; the cursor is then moved to the end.
		edittext.setText(signature);
		if(edittext.getText() != null){
			edittext.setSelection(edittext.getText().length());
		}
		errormsg = (TextView)findViewById(R.id.errormsg);
		tip = (TextView)findViewById(R.id.tip);
		sepLine = findViewById(R.id.sepLine);
		
		if(MODE == SIGNMODE){
			sepLine.setVisibility(View.GONE);
			tip.setVisibility(View.GONE);
		}else{
			titlebar.initTitleContent("添加好友", -1,-1);
			tip.setVisibility(View.VISIBLE);
			sepLine.setVisibility(View.VISIBLE);
			// The prompt names the target user and goes through develiverSpannable for emoji
			// rendering.
			SpannableString userSs = new SpannableString("将添加"+user.getUserName()+"为好友，对TA说点什么吧!");
			StringUtils.develiverSpannable(userSs, SignatureInputActivity.this, tip.getTextSize());
			tip.setText(userSs);
		}
	}
	/**
	 * Shows the limit minus the length; for example, 7 characters shows 13 and empty text shows
	 * 20. At 21 characters or more the label keeps its last value, so it never shows a negative
	 * number.
	 */
	private void caculateLimit(){
		String signature = edittext.getText().toString();
		if(!TextUtils.isEmpty(signature)){
			int num = limit - signature.length();
			if(num >=0){
				limitnum.setText(String.valueOf(num));
			}
		}else{
			limitnum.setText(String.valueOf(limit));
		}
		
	}
	
	/**
	 * context must be an Activity because it is cast to start for a result; the source type goes
	 * under the plain key that onCreate reads back.
	 */
	public static void launch(Context context, User user,String addFriSourceType,int requestCode) {
		Intent intent = new Intent(context, SignatureInputActivity.class);
		intent.putExtra(SignatureInputActivity.EXTRA_ADDFRIEND_USER, user);
		intent.putExtra("addFriSourceType", addFriSourceType);
		((Activity)context).startActivityForResult(intent, requestCode);
	}
	
	private String addFriSourceType;
	private boolean addFriendTaskRunning = false;
	private class FriendTask extends AsyncTask<Void, Void, User> {
		private ProgressDialog dialog;
		private String mUserId;
		private Exception mReason;
		private String valiteText = "";
		
		public FriendTask(String userId,int action,String valiteText) {
			mUserId = userId;
			this.valiteText = valiteText;
			// The progress dialog is built here but shown only in onPreExecute.
			dialog = new ProgressDialog(SignatureInputActivity.this);
			dialog.setMessage("正在请求...");
		}
		@Override
		protected void onPreExecute() {
			dialog.show();
			errormsg.setText("");
			addFriendTaskRunning = true;
		}

		@Override
		protected User doInBackground(Void... params) {
			User retUser = null;
			Maopao mp = mpApp.getMaopao();
			try {
				retUser = mp.friendSendrequest(mUserId,valiteText,addFriSourceType);
			} catch (Exception e) {
				mReason = e;
			}
			return retUser;
		}
		
		@Override
		protected void onPostExecute(User friend) {
			dialog.cancel();
			addFriendTaskRunning = false;
			// A null result or one with id "0" counts as failure; the exception message, if any,
			// is shown inline in errormsg and the screen stays open.
			if(friend == null || "0".equals(friend.getId())){
				if(mReason != null && mReason.getMessage() != null){
					errormsg.setText(mReason.getMessage());
				}
				return;
			}
			// Copies the server's friend status onto this activity's copy of the target user, then
			// returns the launch intent as the result.
			user.setFriendstatus(friend.getFriendstatus());
			setResult(RESULT_OK, getIntent());
			finish();
		}
	}
}
