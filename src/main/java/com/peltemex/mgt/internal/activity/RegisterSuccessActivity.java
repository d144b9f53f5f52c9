/*
 * Shows the account name from the application and the nickname from shared preferences, offers a
 * link to change the nickname and a button to finish. The nickname is reloaded in onResume, so
 * coming back from ModifyUsernameActivity shows the new value. Finishing opens FindFriendsActivity
 * with mode 1 and closes this screen.
 */
package com.peltemex.mgt.internal.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.peltemex.mgt.internal.R;
import com.peltemex.mgt.internal.preferences.Preferences;
import com.peltemex.mgt.util.FocusChangedUtils;

/**注册成功页面，提示用户初始的用户帐号，提供修改用户昵称和完成注册的按钮
 */
public class RegisterSuccessActivity extends Activity {

	Button completeButton;  // 完成注册的按钮
	TextView clickableText_changeUsername; //修改用户昵称
	TextView accountText; // 目前用户名
	TextView usernameEditText;  // 用户昵称
	ProgressBar waitingProgress;
	Exception mReson = null;
	SharedPreferences prefs;
	MaopaoApplication mgtApp;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Has to run before the account name is set below, because accountText is assigned inside
		// ensureUI.
		ensureUI();
		mgtApp = (MaopaoApplication) getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		accountText.setText(mgtApp.getUserLoginName());
	}
	
	/**
	 * 窗体恢复的时候，初始化用户昵称
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// prefs is assigned in onCreate, which always runs before onResume.
		usernameEditText.setText(Preferences.getUserName(prefs));
	}
	/**
	 * 初始化UI
	 */
	public void ensureUI() {

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.registersuccess_activity);
		completeButton = (Button) findViewById(R.id.completeButton);
		completeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				Intent i = new Intent(RegisterSuccessActivity.this,
						FindFriendsActivity.class);
				// Passes mode value 1 to FindFriendsActivity under this key.
				i.putExtra("com.peltemex.mgt.internal.RecommendFriend.EXTRA_MODE", 1);
				startActivity(i);
				// Finishing means the back key from the friends screen does not return here.
				finish();
			}

		});
		
		
		clickableText_changeUsername=(TextView) findViewById(R.id.userinfo_box_changeName);
		clickableText_changeUsername.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				// Press darkens the text color; release restores it and opens the nickname editor.
				if(event.getAction()==MotionEvent.ACTION_DOWN){
					
					clickableText_changeUsername.setTextColor(Color.rgb(36, 96, 214));
					
				}else if (event.getAction()==MotionEvent.ACTION_UP){
					
					clickableText_changeUsername.setTextColor(Color.rgb(51, 184, 230));
					startActivity(new Intent(RegisterSuccessActivity.this,ModifyUsernameActivity.class));
				}
				// Returning false leaves the touch unconsumed, so the view's own handling still
				// receives it.
				return false;
			}
			
		});
		accountText = (TextView) findViewById(R.id.userinfo_box_accountName);
		
		
	
		usernameEditText = (TextView) findViewById(R.id.userinfo_box_userName);

		
		FocusChangedUtils.setViewFocusChanged(completeButton);
	}
	
	

}
