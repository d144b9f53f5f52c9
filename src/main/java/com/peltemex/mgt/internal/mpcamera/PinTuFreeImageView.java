/*
 * A frame that stacks images, each added as a PinTuImageView filling the frame, and sends each
 * touch gesture to one of them. On press it raises the topmost child whose eventOnImg accepts the
 * event; that press and the rest of the gesture then go to the front child.
 */
package com.peltemex.mgt.internal.mpcamera;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class PinTuFreeImageView extends FrameLayout {

	private Context context;

	private LayoutParams childParam;

	private boolean touchImg;

	public PinTuFreeImageView(Context context) {
		this(context, null, 0);
	}

	public PinTuFreeImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PinTuFreeImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		childParam = new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);
	}
	
	public void addImage(Bitmap bmp){
		PinTuImageView ptiv = new PinTuImageView(context);
		ptiv.setImageBitmap(bmp);
		addView(ptiv, childParam);
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Taking every event from the children lets onTouchEvent alone pick the target.
		return true;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		
		if(getChildCount()>=1){
			if (ev.getAction() == MotionEvent.ACTION_DOWN) {
				touchImg = false;
				// topmost image under the touch point is brought to front
				for (int i = getChildCount()-1; i >= 0 ; i--) {
					if(((PinTuImageView) getChildAt(i)).eventOnImg(ev)){
						bringChildToFront(getChildAt(i));
						touchImg = true;
						break;
					}
				}
			}
			
			// touchImg is set only on ACTION_DOWN, so it holds for the whole gesture; after
			// bringChildToFront the chosen image is the last child.
			if(touchImg){
				getChildAt(getChildCount() - 1).dispatchTouchEvent(ev);
			}
		}
		
		return true;
	}
	
}
