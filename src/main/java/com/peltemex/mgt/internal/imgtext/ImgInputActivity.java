/*
 * Lets the user edit a short text that may contain emoji, then hands it back to the calling
 * activity. The caller supplies a title and starting text through the two intent keys. The field
 * words follows the edit box through a TextWatcher and is trimmed into the result under
 * intent_key_text. The done button returns RESULT_OK, while the back key and the left title button
 * return RESULT_CANCELED with the text still attached. An ImgInputView added to panelLay is told
 * through showImgPanel and showTextPanel which input to show.
 */
package com.peltemex.mgt.internal.imgtext;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peltemex.mgt.internal.R;
import com.peltemex.mgt.internal.control.ClickAction;
import com.peltemex.mgt.internal.control.UITitleBar;
import com.peltemex.mgt.util.StringUtils;

public class ImgInputActivity extends Activity{
	private ImgInputView inputView;
	/**
	 * Extra keys shared with callers: the title is read from intent_key_title, and intent_key_text
	 * carries the text both in and out.
	 */
	public static String intent_key_title = "titleString"; 
	public static String intent_key_text = "inputText"; 
	/**
	 * Current text of the edit box; onCreate sets it to an empty string when no usable text
	 * arrives, so the trim calls on exit do not meet null.
	 */
	private String words;
	
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);

	}
	
	 @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first closes an open panel and consumes the key; only when no panel is showing does
		// it finish with RESULT_CANCELED. Other keys return false and keep their default handling.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			if(inputView.isShowing()){
				inputView.hidePanel();
				return true;
			}else{
				Intent intent=new Intent();
				intent.putExtra(intent_key_text, words.trim());
				ImgInputActivity.this.setResult(RESULT_CANCELED, intent);
				ImgInputActivity.this.finish();
			}
		}
		return false;
	}

	@Override
	 public void onCreate(Bundle savedInstanceState) {
		  super.onCreate(savedInstanceState);
		  setContentView(R.layout.img_input_activity);
		  

		   UITitleBar titleBar=(UITitleBar)findViewById(R.id.titleBar);
    	   titleBar.initTitleContent(getIntent().getStringExtra(intent_key_title),-1,-1);
    	   titleBar.initLeftBtn(null, -1, -1, true);
    	   titleBar.setIsNetWorkAction(false);
	       titleBar.initRightBtn(null, -1, R.drawable.wancheng, true);
	       // Cancel still sends the current trimmed text, the same as the back key path.
	       titleBar.setLeftBtnClickListener(new ClickAction(){
			@Override
			public void dealClickAction(View v) {
				Intent intent=new Intent();
				intent.putExtra(intent_key_text, words.trim());
				ImgInputActivity.this.setResult(RESULT_CANCELED, intent);
				ImgInputActivity.this.finish();
			}
			 
		 });
	       
	       // Done is the only path that returns RESULT_OK.
	       titleBar.setRightBtnClickListener(new ClickAction(){
			@Override
			public void dealClickAction(View v) {
				Intent intent=new Intent();
				intent.putExtra(intent_key_text, words.trim());
				ImgInputActivity.this.setResult(RESULT_OK, intent);
				ImgInputActivity.this.finish();
			}
			 
		 });
	       
	       //初始化控件按钮图片
	       final ImageView inputIvBtn=(ImageView)findViewById(R.id.inputIvBtn);	    
	       inputIvBtn.setImageResource(R.drawable.btn_insert_face);
	       inputIvBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// When inputView is shown, this switches to the keyboard and sets the face icon;
				// otherwise it opens the image panel and sets the keyboard icon, so the icon names
				// the mode not in use.
				if(inputView.isShown()){
					inputView.showTextPanel();
					inputIvBtn.setImageResource(R.drawable.btn_insert_face);
				}else{
					inputView.showImgPanel();
					inputIvBtn.setImageResource(R.drawable.btn_insert_keyboard);
				}
			}	    	   
	       });
	       	       
	       final EditText textEt=(EditText)findViewById(R.id.textEt);
	       //初始化从上个activity传过来的数据
	       words=getIntent().getStringExtra(intent_key_text);
	       // Missing or blank text becomes ""; other text goes through
	       // StringUtils.develiverSpannable with the field's text size before display, and words
	       // keeps the untrimmed original.
	       if(words != null&&!words.trim().equals("")){
	    	   SpannableString ss = new SpannableString(words);
	    	   StringUtils.develiverSpannable(ss, this, textEt.getTextSize());
	    	   textEt.setText(ss);
	       }else{
	    	   words="";
	    	   textEt.setText(words);
	       }
	       //当点击输入框的时候，原先显示的是表情，现在变为键盘			
	       textEt.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				inputView.showTextPanel();
				inputIvBtn.setImageResource(R.drawable.btn_insert_face);
				// Returning false lets the EditText still handle the touch, so focus and cursor
				// placement work as usual.
				return false;
			}
		    	   
	       });
	       final TextView textNumTv=(TextView)findViewById(R.id.textNumTv);
	       // The counter shows the character count over 140; for example, 12 characters gives
	       // "12/140".
	       textNumTv.setText(String.valueOf(textEt.getText().length())+"/140");
	       textEt.addTextChangedListener(new TextWatcher(){

			@Override
			public void afterTextChanged(Editable s) {								
				// Keeps words in step with every edit, so each exit path returns the latest text.
				words=s.toString();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {				
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				textNumTv.setText(String.valueOf(s.length())+"/140");
			}	    	   
	       });

	       // Created after the listeners that refer to it; those listeners only run once onCreate
	       // has returned, so they see it set.
	       inputView=new ImgInputView(this,textEt);
	       LinearLayout panelLay=(LinearLayout)findViewById(R.id.panelLay);
	       panelLay.addView(inputView);
	 }

	 

	
}
