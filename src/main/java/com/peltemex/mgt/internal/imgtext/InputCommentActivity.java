/*
 * Shows a full-screen comment editor that is seeded with draft text and a hint from the launching
 * intent, and returns the edited text to the caller. The text field, a character counter and an
 * ImgInputView panel added below them all share the words field, which a TextWatcher keeps equal
 * to the field's content. The back key, the touch strip, cancel and send each hide the panel where
 * needed and put words.trim() under intent_key_text. Only send reports RESULT_OK; the others
 * report RESULT_CANCELED.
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
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peltemex.mgt.internal.R;
import com.peltemex.mgt.util.StringUtils;

public class InputCommentActivity extends Activity {

	/**
	 * Extra key used both for the incoming draft and for the returned text, so a caller reads its
	 * result under the same key it sent.
	 */
	public static String intent_key_text = "inputText";
	public static String intent_key_hint = "hint";
	private ImgInputView inputView;

	/**
	 * Current editor text; never null after onCreate, because a missing extra becomes the empty
	 * string and afterTextChanged only stores s.toString().
	 */
	private String words;
	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the back key is handled; every other key returns false and is not consumed here.
		boolean ret = false;
		
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// A first back press only closes an open panel and consumes the key; the next press
			// leaves with the trimmed text, e.g. "  hi " comes back as "hi".
			if (inputView.isShowing()){
				inputView.hidePanel();
				ret = true;
			}else{
				Intent data = new Intent();
				data.putExtra(intent_key_text, words.trim());
				setResult(RESULT_CANCELED, data);
				finish();
			}
		}
		
		return ret;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.input_comment_activity);

		
		LinearLayout touchLine = (LinearLayout)findViewById(R.id.touchLine);
		// Touching the strip outside the editor acts like cancel: the current text is still
		// returned, but with RESULT_CANCELED.
		touchLine.setOnTouchListener( new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				inputView.hidePanel();
				Intent data = new Intent();
				data.putExtra(intent_key_text, words.trim());
				setResult(RESULT_CANCELED, data);
				finish();
				return false;
			}
		});
		
		
		Button cancelBtn = (Button)findViewById(R.id.cancelBtn);
		Button sendBtn = (Button)findViewById(R.id.sendBtn);
		
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				inputView.hidePanel();
				Intent data = new Intent();
				data.putExtra(intent_key_text, words.trim());
				setResult(RESULT_CANCELED, data);
				finish();
			}
		});
		// Send differs from cancel only in the result code; both hand back the same trimmed text.
		sendBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				inputView.hidePanel();
				Intent data = new Intent();
				data.putExtra(intent_key_text, words.trim());
				setResult(RESULT_OK, data);
				finish();
			}
		});
		
		final ImageView inputIvBtn = (ImageView)findViewById(R.id.inputIvBtn);
		inputIvBtn.setImageResource(R.drawable.btn_insert_face);
		// Toggles between the image panel and the text panel, and swaps the icon to show the panel
		// the next tap will open.
		inputIvBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (inputView.isShown()){
					inputView.showTextPanel();
					inputIvBtn.setImageResource(R.drawable.btn_insert_face);
				}else{
					inputView.showImgPanel();
					inputIvBtn.setImageResource(R.drawable.btn_insert_keyboard);
				}
			}
		});
		
		
		// A null draft becomes empty so that the trim() calls on every exit path cannot fail.
		words = getIntent().getStringExtra(intent_key_text);
		if (words == null){
			words = "";
		}
		String hint = getIntent().getStringExtra(intent_key_hint);
		
		
		
		
		final EditText textEt = (EditText)findViewById(R.id.textEt);
		
		if (hint != null){
			
			// The hint goes through the same StringUtils call as the draft, with the field's text
			// size, before it is set.
			SpannableString ss = new SpannableString(hint);
			StringUtils.develiverSpannable(ss,this,textEt.getTextSize());			
			textEt.setHint(ss);
			
		}
		// The draft handed in under intent_key_text is shown, as ImgInputActivity does, so what
		// is sent is what the user sees.
		if (words != null && !words.trim().equals("")) {
			SpannableString ss = new SpannableString(words);
			StringUtils.develiverSpannable(ss, this, textEt.getTextSize());
			textEt.setText(ss);
		}
		
		
		
		
		textEt.setOnTouchListener(new View.OnTouchListener(){		
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touching the field switches back to the text panel and resets the icon;
				// returning false lets the EditText still handle the touch itself, e.g. to place
				// the cursor.
				inputView.showTextPanel();
				inputIvBtn.setImageResource(R.drawable.btn_insert_face);
				return false;
			}
		});
		
		final TextView textNumTv = (TextView)findViewById(R.id.textNumTv);
		// The counter starts from the preset text length, so a 12-character draft shows 12/140,
		// and it is refreshed on every change.
		textNumTv.setText(String.valueOf(textEt.getText().length()) + "/" + 140);
		textEt.addTextChangedListener(new TextWatcher(){
			@Override
			public void afterTextChanged(Editable s) {
				words = s.toString();
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				textNumTv.setText(String.valueOf(s.length()) + "/" + 140);
			}
		});
		
		
		// Created last, after the listeners that call it; those callbacks only run once onCreate
		// has returned, so inputView is set by then.
		inputView = new ImgInputView(this,textEt);
		LinearLayout panelLay = (LinearLayout)findViewById(R.id.panelLay);
		panelLay.addView(inputView);


	}
	


}
