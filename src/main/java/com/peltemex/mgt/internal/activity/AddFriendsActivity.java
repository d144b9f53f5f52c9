/*
 * Builds the add-friends screen and adapts it to the mode passed in the launching Intent. onCreate
 * inflates the layout and then calls ensureUI, which wires the title bar's back button and a
 * search button. The push-friend-flow mode hides the title bar and shows a completion panel that
 * leads on to MainActivity. A non-empty search text opens AddFriendsByUserNameActivity with that
 * text as a query extra.
 */
package com.peltemex.mgt.internal.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.peltemex.mgt.internal.R;
import com.peltemex.mgt.internal.control.ClickAction;
import com.peltemex.mgt.internal.control.UITitleBar;

public class AddFriendsActivity extends Activity {

	/**
	 * Each label index pairs with the same index in imgResources, so both arrays must keep the
	 * same length and order.
	 */
	public static final int[] textResources = {
		R.string.add_friends_by_address_book_btn_label,
		R.string.add_friends_by_msn_btn_label,
		R.string.add_friends_by_sina_name_btn_label,
		R.string.add_friends_by_gmail_name_btn_label
	};

	public static final int[] imgResources = {
		R.drawable.user_photo_icon,
		R.drawable.msnicon,
		R.drawable.user_sina_icon,
		R.drawable.gmailicon
	};
	
	/**
	 * If this extra is absent, getIntExtra falls back to DEFAULT_MODE and the title bar stays
	 * visible.
	 */
	public static final String MODE = "AddFriendsActivity_mode";
	public static final int DEFAULT_MODE = 0;
	public static final int PUSHFRIENDFLOW_MODE = 1;
	public static final int RECOMMANDFRIEND_MODE = 2;

	
	/** Called when the activity is first created. */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_friends_activity);
        
        // Must run after setContentView, because every findViewById in ensureUI looks up views in
        // that layout.
        ensureUI();
    }
    
    Button searchbtn;
    EditText edittext;
    
    int NICKNAME = 0;
    int EMAIL = 1;
    int searchwhat = NICKNAME;
        
    public void ensureUI() {
    	//初始化标题
		UITitleBar title = (UITitleBar) findViewById(R.id.titleBar);
		title.initTitleContent(getString(R.string.user_details_activity_add_friends), -1, -1);
		title.setLeftBtnClickListener(new ClickAction(){//返回按钮
			@Override
			public void dealClickAction(View view) {
				finish();
			}});
		
		int mode = this.getIntent().getIntExtra(MODE, DEFAULT_MODE);
		// For example, mode 1 hides the title and shows the completion panel, mode 2 only hides
		// the title, and 0 or any other value changes nothing.
		if(mode == PUSHFRIENDFLOW_MODE){
	    	title.setVisibility(View.GONE);

			RelativeLayout pushFriendFlow_completed_instruction = (RelativeLayout) findViewById(R.id.pushFriendFlow_completed);
			pushFriendFlow_completed_instruction.setVisibility(View.VISIBLE);
			Button completed = (Button)findViewById(R.id.pushFriendFlow_completed_next);
    	        	completed.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(AddFriendsActivity.this, MainActivity.class);
					startActivity (i);
					// MainActivity is started first, then RESULT_OK is set before finish so it
					// reaches the activity that launched this one.
					setResult (RESULT_OK);  //把结果传递给前一个Activity
	                                finish();
				}});
		}else if(mode == RECOMMANDFRIEND_MODE){
	    	title.setVisibility(View.GONE);
		}
		
        searchbtn = (Button) findViewById(R.id.btnSearch);
        searchbtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				String condition = edittext.getText().toString();
				// Only null or zero-length text is skipped; whitespace-only text is still sent as
				// a query.
				if(!TextUtils.isEmpty(condition)){
					Intent i = new Intent(AddFriendsActivity.this, AddFriendsByUserNameActivity.class);
					i.putExtra("com.peltemex.mgt.internal.AddFriendsByUserName.QUERY", condition);
					startActivity(i);
				} 
				
			}
        });
        
        // The search listener reads this field only when clicked, so assigning it after
        // registration still works.
        edittext = (EditText) findViewById (R.id.editTextView);
    }    
}
