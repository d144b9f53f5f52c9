/*
 * Builds an alert-style dialog for the first special of a venue. The special's message appears as
 * a one-row list. A lock or unlock image and label are chosen from the special's match flag, and a
 * button leads to the special's own venue. The constructor keeps both the special and the venue it
 * came from. onCreate inflates the layout and then ensureUi binds the views, and onClick opens
 * VenueActivity for the special's venue.
 */
package com.peltemex.mgt.internal.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.peltemex.mgt.internal.R;
import com.peltemex.mgt.internal.types.Special;
import com.peltemex.mgt.internal.types.Venue;

public class SpecialMessageDialog extends AlertDialog implements android.view.View.OnClickListener{
	
	private Special mSpecialResult;
	

	private Venue mVenue;
	private TextView tv_MessageTitle;
	private ListView tv_MessageContent;
	
	private ImageView iv_Lock;
	private TextView tv_LockText;
	private Button btn_goVenue;

	private Venue mVenueOri; 
	
	private static final String TAG = "SpecialMessageDialog";
	private static final boolean DEBUG = false;
	
	public SpecialMessageDialog(Context context, Venue SpecialVenue) {
		super(context, R.style.ThemeCustomDlgBase_ThemeCustomDlg);
		
		// Only the first special is used, so the venue must hold at least one.
		mSpecialResult = (Special)SpecialVenue.getSpecials().get(0);
		mVenueOri = SpecialVenue;
		
	}

	protected void onCreate(Bundle savedInstanceState){
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.special_message_dialog);
		
		ensureUi();
		
	}

	private void ensureUi(){
		
		// Any exception while binding is caught and dropped, so views after the failing step keep
		// their layout defaults.
		try{
			tv_MessageTitle = ((TextView)findViewById(R.id.textViewSpecialTitle));
			tv_MessageContent = ((ListView)findViewById(R.id.SpecialMessageListView));
			ArrayAdapter<String> listAdapter = new ArrayAdapter<String>(getContext(), R.layout.message_item,
					R.id.tv_messageitem, new String[] {mSpecialResult.getMessage()});
			tv_MessageContent.setAdapter(listAdapter);
			
			iv_Lock = (ImageView)findViewById(R.id.imageViewSpecialLock);
			tv_LockText = (TextView)findViewById(R.id.textViewSpecialLock);
			// A match flag of exactly "1" shows the unlocked image and label; null or any other
			// value shows the locked ones.
			if(mSpecialResult.getIsMatch()!=null&&mSpecialResult.getIsMatch().equals("1"))
			{
				iv_Lock.setImageResource(R.drawable.discount_activity05);
				tv_LockText.setText(R.string.special_unlock_label);
			}
			else
			{
				iv_Lock.setImageResource(R.drawable.discount_activity04);
				tv_LockText.setText(R.string.special_lock_label);
			}
			
			btn_goVenue = (Button)findViewById(R.id.buttonSpecialMessage);
	
			mVenue = mSpecialResult.getVenue();
			// With no venue attached to the special, the button is hidden and a fixed title is
			// shown.
			if (mVenue == null) {
				btn_goVenue.setVisibility(View.INVISIBLE);
				tv_MessageTitle.setText("欢迎到达目的地");
			} else {
				String venueId = mVenueOri.getId();
				String SpecialVenueId = mSpecialResult.getVenue().getId();
				// The button is shown only when the special points to a different venue from the
				// one the dialog was opened for; matching ids keep it hidden.
				if(!venueId.equals(SpecialVenueId))
				{
					tv_MessageTitle.setText("欢迎前往目的地");
					btn_goVenue.setVisibility(View.VISIBLE);
				}
				else
				{
					btn_goVenue.setVisibility(View.INVISIBLE);
				}
				
				btn_goVenue.setOnClickListener(this);
			}
		}catch(Exception e)
		{
		}

	}

	@Override
	public void onClick(View v) {

		Intent intent = new Intent(getContext(), VenueActivity.class);
       	intent.setAction(Intent.ACTION_VIEW);
       	// The entrance extra tells VenueActivity that the visit came from a special.
       	intent.putExtra("com.peltemex.mgt.internal.VENUE_ID",mSpecialResult.getVenue().getId());
       	intent.putExtra("com.peltemex.mgt.internal.VenueActivity.INTENT_EXTRA_VENUE_ENTRANCE","Special");
       	getContext().startActivity(intent);
		
	}

}
