/*
 * Shows a grid of emoji images for an EditText and inserts the matching character into that field
 * when a cell is tapped. The cells are the 471 private-use code points built by getImgInts, each
 * drawn from a drawable named by its hex form and inserted as a single char. resetLayout sizes the
 * grid by screen orientation and starts it hidden. hidePanel, showImgsPanel and showTextPanel
 * switch between the grid and the soft keyboard of the same EditText, and isShowing reports
 * whether the grid is visible.
 */
package com.peltemex.mgt.internal.imgtext;

import android.app.Activity;
import android.content.Context;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.peltemex.mgt.internal.R;
import com.peltemex.mgt.util.StringUtils;

import java.util.ArrayList;

public class ImgInputPanelView extends GridView {
	private Context context;
	private EditText et;

	/**
	 * Both shorter constructors delegate to the four-argument one, which does all the setup.
	 */
	public ImgInputPanelView(Context context,EditText et) {
		this(context, null,et);
	}

	public ImgInputPanelView(Context context, AttributeSet attrs,EditText et) {
		this(context, attrs, 0,et);
	}

	public ImgInputPanelView(Context context, AttributeSet attrs, int defStyle,EditText et) {
		super(context, attrs, defStyle);
		this.context = context;
		this.et = et;

		setBackgroundColor(0xffb4b8ba);
		
		// Layout is set before the adapter, so the grid starts hidden with its column count
		// already chosen.
		resetLayout();

		ArrayList<Integer> imgInts = getImgInts();
		
		ImgAdapter imgAda = new ImgAdapter(context, imgInts,et);
		setAdapter(imgAda);
	}
	
	public void resetLayout(){
		this.setVisibility(View.GONE);
		
		// The context is cast to Activity to reach its WindowManager, so this view must be built
		// with an Activity context.
		WindowManager wm = ((Activity) context).getWindowManager();
		int width = wm.getDefaultDisplay().getWidth();
		int height = wm.getDefaultDisplay().getHeight();
		
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		float density = metrics.density;
		
		// Portrait gets 8 columns and 216 dp of height, landscape 12 columns and 108 dp; at
		// density 2.0 a portrait panel is 432 px tall. The width is the full display width in
		// pixels.
		if(width < height){
			setNumColumns(8);
			height = (int) (216 * density);
		}else{
			setNumColumns(12);
			height = (int) (108 * density);
		}
		
		LinearLayout.LayoutParams panelParams = new LinearLayout.LayoutParams(width,height);
		this.setLayoutParams(panelParams);
	}
	
	/**
	 * Hides both the grid and the soft keyboard.
	 */
	public void hidePanel(){
		this.setVisibility(View.GONE);
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(et.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	/**
	 * Shows the grid and hides the keyboard, so the two do not stack.
	 */
	public void showImgsPanel(){
		this.setVisibility(View.VISIBLE);
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(et.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	/**
	 * Hides the grid and asks the input method to show the keyboard for et.
	 */
	public void showTextPanel(){
		this.setVisibility(View.GONE);
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(et, 0);
	}

	public boolean isShowing() {
		return this.getVisibility() == View.VISIBLE;
	}

	private class ImgAdapter extends BaseAdapter {
		private Context context;
		private ArrayList<Integer> imgInts;
		private EditText et;
		/**
		 * Reused across getView calls; it only points at the holder of the cell currently being
		 * bound.
		 */
		private ViewHolder holder;

		public ImgAdapter(Context context, ArrayList<Integer> imgInts,EditText et) {
			this.context = context;
			this.imgInts = imgInts;
			this.et = et;
		}

		public int getCount() {
			return imgInts.size();
		}

		public Object getItem(int position) {
			return imgInts.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView,ViewGroup parent) {						
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.img_panel_item, null);
				holder = new ViewHolder();
				holder.iv = (ImageView) convertView.findViewById(R.id.faceBtn);
				holder.gridItem = (LinearLayout) convertView.findViewById(R.id.gridItem);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			
			
			// Looks up the drawable by name. Code 0xE001 gives "e001" because toHexString is
			// lowercase, so the id of drawable e001 is resolved, and 0 means no such drawable
			// exists.
			int imgResId = context.getResources().getIdentifier(
					context.getPackageName() + ":drawable/"
							+ Integer.toHexString((Integer) getItem(position)), null, null);
			
		
			if(imgResId !=0){
				holder.iv.setBackgroundResource(imgResId);
				holder.iv.setVisibility(View.VISIBLE);
			}else{
				// INVISIBLE rather than GONE keeps the cell's space, so the grid stays aligned.
				holder.iv.setVisibility(View.INVISIBLE);
			}

			// The listener is set again on every bind because recycled cells change position.
			holder.gridItem.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Insertion happens only on ACTION_UP; returning false leaves the event
					// unconsumed.
					if(event.getAction()==MotionEvent.ACTION_UP){
						
						int index = et.getSelectionStart();
						StringBuilder text=new StringBuilder(et.getText());
						int commCode= (Integer)getItem(position);
						// Every code here is below 0xFFFF, so one char holds it and the cursor
						// moves by exactly one.
						char ch = (char)commCode;
						String str = String.valueOf(ch);
						text.insert(index, str); 
						
						// The whole text is rebuilt as a spannable and passed through
						// develiverSpannable with the field's text size before setText.
						SpannableString ss = new SpannableString(text);
						StringUtils.develiverSpannable(ss, context, et.getTextSize());
						et.setText(ss);
						index +=1;
						// Clamps the cursor in case the processed text is shorter than the target
						// position, since setSelection throws for an index past the end.
						if(index > et.getText().length()){
							index = et.getText().length();
						}
						et.setSelection(index);
					}
					return false;
				}
			});
			
			return convertView;
		}

		private class ViewHolder{
			private ImageView iv;
			private LinearLayout gridItem;
		}
	}

	// Private-use code points whose hex form names the emoji drawables
	private ArrayList<Integer> getImgInts(){
		// Six ranges are added in this order, holding 90, 90, 83, 77, 76 and 55 codes, 471 in
		// total; for example, 0xE001 to 0xE05A holds 0x5A = 90 values.
		ArrayList<Integer> imgInts = new ArrayList<Integer>();
		int i;
		for (i = 0xE001; i <= 0xE05A; i++) {
			imgInts.add(i);
		}

		for (i = 0xE101; i <= 0xE15A; i++) {
			imgInts.add(i);
		}

		for (i = 0xE201; i <= 0xE253; i++) {
			imgInts.add(i);
		}

		for (i = 0xE301; i <= 0xE34D; i++) {
			imgInts.add(i);
		}

		for (i = 0xE401; i <= 0xE44C; i++) {
			imgInts.add(i);
		}

		for (i = 0xE501; i <= 0xE537; i++) {
			imgInts.add(i);
		}
		
		return imgInts;
	}
}
