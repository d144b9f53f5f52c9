/*
 * Dialog that collects friend-request text, shows a live character count against a 50-character
 * mark, and passes the text to a registered listener when send is pressed. onCreate inflates the
 * layout, finds the views, and wires the text watcher and both buttons. On every edit the watcher
 * calls setNumber to refresh the counter. The send handler calls the listener directly, so
 * setOnSendRequestClickListener must be called before the send button is used.
 */
package com.peltemex.mgt.internal.activity;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.peltemex.mgt.internal.R;

public class SendFriendRquestDialog extends Dialog{
	
	private static final boolean DEBUG = false;
	private static final String TAG = "SendFriendRquestDialog";
	
	private OnSendRequestClickListener mOnSendRequestClickListener ;
	private Button btn_sendRequest;
	private EditText mEditValidatedText;
	private TextView editNumber;
	
	public SendFriendRquestDialog(Context context) {
		super(context, R.style.ThemeCustomDlgBase_ThemeCustomDlg);
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sendfriendrequest_dialog);
        setTitle(getContext().getResources().getString(R.string.send_friend_request_dialog_title));
        
        editNumber = (TextView) findViewById(R.id.editTextNumber);
        
        btn_sendRequest = (Button) findViewById(R.id.sendFriendRequestDialogButton);
        
        mEditValidatedText = (EditText)findViewById(R.id.sendFriendRequestDialogText);
        
        // Registered only after editNumber is found, because each text change reaches setNumber,
        // which writes to editNumber.
        mEditValidatedText.addTextChangedListener(fieldValidatorTextWatcher);
       
        btn_sendRequest.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sends the full current text; the 50 limit only recolors the counter and does not
				// cut or block longer input.
				mOnSendRequestClickListener.onSendClick(mEditValidatedText.getText().toString());
			}
		});
        
        Button btn_Cancel = (Button) findViewById(R.id.sendFriendRequestDialogCancelButton);
        btn_Cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					// Cancel only closes the dialog; the listener is not notified.
					dismiss();	
			}
		});
        
    }
	

	/**
	 * Created when the dialog object is built, but it fires only after onCreate attaches it to the
	 * edit field.
	 */
	TextWatcher fieldValidatorTextWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {
        }//s.toString() is the total string after changed.

        public void beforeTextChanged(CharSequence s, int start,
                int count, int after) {
        }//s.toString() is the string before this change.
        
        public void onTextChanged(CharSequence s, int start, int before, int count) {
           //s.toString() is the sequence of char showed on screen.
        	setNumber();
        }
    };

    
	private void setNumber(){
		String userInputConCache = mEditValidatedText.getText().toString();
		// At 12 characters the counter reads "12/50" in white; at 50 or more, such as 50, it reads
		// "50/50" in red.
		if(userInputConCache.length()<50){
	    	//user friendly color.
	    	editNumber.setTextColor(Color.WHITE);
	    	editNumber.setText(userInputConCache.length()+ "/50");
	    }
	    else{
	    	editNumber.setTextColor(Color.RED);
	    	editNumber.setText(userInputConCache.length() + "/50");
	    }
	}
    /**
     * add a on Send Click Listener to SendFriendRequest Dialog for dealing with the Sending request
     * @param listener
     */
    public void setOnSendRequestClickListener(OnSendRequestClickListener listener){
    	mOnSendRequestClickListener = listener ;
    }
    
    /**
     * 
     * listener for the "onSendClicklistener" dealing with the process of sending
     *
     */
    
	public interface OnSendRequestClickListener{
		void onSendClick(String text);
	}
	
}
