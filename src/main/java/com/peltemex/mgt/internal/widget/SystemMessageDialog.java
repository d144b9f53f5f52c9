/*
 * Shows the first entry of the application's pop-up message list in a custom-styled dialog with a
 * detail button and a cancel button. The constructor reads get(0), so that list must hold at least
 * one MessageData when the dialog is created. The detail button opens the message's URL with
 * ACTION_VIEW when a URL is set. Both buttons end by calling cancel(), so any cancel listener runs
 * whichever one is pressed.
 */
package com.peltemex.mgt.internal.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.peltemex.mgt.internal.R;
import com.peltemex.mgt.internal.activity.MaopaoApplication;
import com.peltemex.mgt.internal.types.MessageData;

public class SystemMessageDialog extends Dialog {
	private static final boolean DEBUG = false;
	private static final String TAG = "SystemMessageDialog";
	
	private MessageData mSystemMessage;
	private Context mCtx;
	private TextView mMessageTextView;
	private Button mDetailButton;
	private Button mCancelButton;
	
	public SystemMessageDialog(Context context,MaopaoApplication app) {
		super(context, R.style.ThemeCustomDlgBase_ThemeCustomDlg);
		mSystemMessage = (MessageData) app.getMessage_Pop().get(0);
		mCtx = context;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTitle("系统消息");
		setContentView(R.layout.system_message_dialog);
		// Views exist only after setContentView, so they are looked up here and not in the
		// constructor.
		mMessageTextView = (TextView) findViewById(R.id.messagedialogContentTextView);
		mMessageTextView.setText(mSystemMessage.getText());

		mDetailButton = (Button) findViewById(R.id.messagedialogDetailButton);
		mDetailButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(!TextUtils.isEmpty(mSystemMessage.getUrl())){
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mSystemMessage.getUrl()));
					mCtx.startActivity(intent);
				}
				cancel();
			}
		});
		mCancelButton = (Button) findViewById(R.id.messagedialogCancelButton);
		mCancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				cancel();
			}
		});
	}
}
