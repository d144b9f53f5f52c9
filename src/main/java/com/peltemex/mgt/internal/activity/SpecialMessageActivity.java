/*
 * Shows one special-offer dialog, for the Venue passed in the launching intent, over a screen with
 * no title. The activity closes when that dialog is cancelled or when a logged-out broadcast
 * arrives. onCreate registers the receiver, stores the venue in mSpecialVenue and then calls
 * showDialog. That call leads to onCreateDialog, which builds the dialog from the stored venue.
 * onDestroy unregisters the receiver.
 */
package com.peltemex.mgt.internal.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Window;

import com.peltemex.mgt.internal.R;
import com.peltemex.mgt.internal.types.Venue;

public class SpecialMessageActivity extends Activity{
	
	private static final String TAG = "SpecialMessageActivity";
	private static final boolean DEBUG = false;
	
	private Venue mSpecialVenue;
	
	public static final String EXTRA_SPECIAL_ID = "com.peltemex.mgt.internal.SpecialMessageActivity.EXTRA_SPECIAL_ID";
	private static final int DIALOG_SPECIAL_MESSAGE = 1;
	
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
        
		// The window feature has to be requested before setContentView, so this call comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.special_message_activity);
        registerReceiver(mLoggedOutReceiver, new IntentFilter("com.peltemex.mgt.internal.action.LOGGED_OUT"));
        Bundle extras = getIntent().getExtras();
        // The launching intent must carry a Venue parcel under EXTRA_SPECIAL_ID, because the
        // dialog reads that venue's first special.
        mSpecialVenue = (Venue)extras.getParcelable(EXTRA_SPECIAL_ID);
        
        // mSpecialVenue must be set before this call, since onCreateDialog passes it to the dialog
        // constructor.
        showDialog(DIALOG_SPECIAL_MESSAGE);
	
	}
	
	@Override
    protected Dialog onCreateDialog(int id)
    {
		Dialog dialog = null;
        switch (id)
        {
	        case DIALOG_SPECIAL_MESSAGE:
	    		
	    		dialog = new SpecialMessageDialog(this, mSpecialVenue);
	    		((SpecialMessageDialog)dialog).setOnCancelListener(new DialogInterface.OnCancelListener()
	    		{
	    		    public void onCancel(DialogInterface dialog)
	    		    {
	    		        // Removing the dialog drops the activity's cached instance before the
	    		        // screen closes, so it is not kept for reuse.
	    		        removeDialog(DIALOG_SPECIAL_MESSAGE);
	    		        SpecialMessageActivity.this.finish();
	    		    }
	
	    		});
				break;
        }
        return dialog;
    }

	/**
	 * Finishes this screen whenever the LOGGED_OUT action is broadcast. It is registered in
	 * onCreate and unregistered in onDestroy.
	 */
	private BroadcastReceiver mLoggedOutReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            finish();
        }
    };
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        unregisterReceiver(mLoggedOutReceiver);
    }
    
    @Override
    public void onPause()
    {
    	super.onPause();
    }
}
