/*
 * Wraps a PopupWindow tied to an anchor view and gives subclasses hooks at creation, before
 * showing, at placement, after showing and on dismissal. Every show path first calls
 * prepareViewsForShow, which requires a content view and sets the background, wrap-content size,
 * touch and focus. showPopWindow measures the content and places it below the anchor when it fits
 * on screen and above it otherwise, or centres it on screen when mOnScreenXCenter is set.
 */
package com.peltemex.mgt.internal.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

public abstract class CustomPopupWindow implements MaoPaoPopupWindow {
	
	private static final String TAG = "CustomPopupWindow";
	
	/** 
     * 相对关系为在上面的锚点
     */  
    protected static final int RELATIVE_ANCHOR_OVER = 1;  
    
    /** 
     * 相对关系为在下面的锚点
     */  
    protected static final int RELATIVE_ANCHOR_BELOW = 2;  

	/** The anchor view that is responsible for showing this popup */
	protected final View mAnchor;

	/** The root popup window */
	protected final PopupWindow mPopWindow;
	
	/**
	 * Set by showWindowInScreenXCenter and never cleared in this class, so later
	 * showWindowAtLoction calls also centre the popup.
	 */
	protected boolean mOnScreenXCenter = false;

	/** The content view of the popup window */
	private View mContentView;
	
	/**
	 * Null makes prepareViewsForShow use an empty BitmapDrawable instead.
	 */
	private Drawable mBackground = null;

	protected final WindowManager mWindowManager;

	public CustomPopupWindow(View anchor) {
		this(anchor,null);
	}

	/**
	 * onCreate runs from here, before any subclass constructor body or field initializer, so
	 * overrides cannot rely on subclass fields.
	 */
	public CustomPopupWindow(View anchor, View contentView) {
		mAnchor = anchor;
		mPopWindow = new PopupWindow(anchor.getContext());
		mContentView = contentView;
		mWindowManager = (WindowManager) anchor.getContext().getSystemService(Context.WINDOW_SERVICE);
		onCreate(mAnchor.getContext());
	}
	
	public PopupWindow getPopupWindow(){
		return mPopWindow;
	}

	protected void afterShow() {
	}

	protected void onCreate(Context context) {
	}

	protected void onDismiss() {
	}

	protected void onShow() {
	}
	
	protected void beforeShowAt(Rect anchorLocation, int screenWidth, int screenHeight, int currntX, int currentY, int relativeType){
	}
	
	

	@Override
	public void dismiss() {
		try {
			// onDismiss fires only after a showing window was dismissed. An exception from dismiss
			// is swallowed and skips onDismiss.
			if (mPopWindow.isShowing()) {
				mPopWindow.dismiss();
				onDismiss();
			}
		} catch (Exception ex) {
		}
	}

	@Override
	public View getContentView() {
		return mContentView;
	}

	
	/**
	 * onShow runs before the background and content are applied, so a subclass can still change
	 * mBackground or the content view there.
	 */
	protected final void prepareViewsForShow() {
		if ( mContentView == null)
		{
			throw new IllegalStateException(
					"setContentView was not called with a view to display.");
		}
		onShow();

		if (mBackground == null) {
			BitmapDrawable backGroundDrawable = new BitmapDrawable();
			mPopWindow.setBackgroundDrawable(backGroundDrawable);
		} else {
			mPopWindow.setBackgroundDrawable(mBackground);
		}

		mPopWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		mPopWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
		mPopWindow.setTouchable(true);
		mPopWindow.setFocusable(true);
		mPopWindow.setOutsideTouchable(true);
		
		
		// Reapplied because a view given to the constructor is stored only in mContentView and
		// never handed to mPopWindow there.
		mPopWindow.setContentView(mContentView);
	}
	
	public void setBackgroundDrawable( Drawable background )
	{
		this.mBackground = background;
	}

	public void setContentView( int layout ) {
    	LayoutInflater lInflater = (LayoutInflater) mAnchor.getContext().getSystemService (
                Context.LAYOUT_INFLATER_SERVICE );
    	// Inflated with no parent, so the XML root's layout params are dropped; showPopWindow sets
    	// wrap-content params before measuring.
    	View contentView = lInflater.inflate(layout, null);
		setContentView(contentView);
	}
	
	public void setContentView( View contentView ) {
		mContentView = contentView;
		mPopWindow.setContentView(contentView);
	}

	public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
		mPopWindow.setOnDismissListener(listener);
	}
	
	public boolean isShowing(){
		return mPopWindow.isShowing();
	}

	/**
	 * Shows this popup as a drop-down of the anchor view, horizontally starting at the left of
	 * the anchor view.
	 */
	public void showDropDown() {
		showDropDown(0, 0);
	}

	public void showDropDown(int xoff, int yoff) {
		prepareViewsForShow();
		mPopWindow.showAsDropDown(mAnchor, xoff, yoff);
	}
	
	
	public void showWindowInScreenXCenter(int xOffset, int yOffset) {
		mOnScreenXCenter = true;
		prepareViewsForShow();
		showPopWindow(xOffset, yOffset);
	}

	public void showWindowAtLoction(int xOffset, int yOffset) {
		prepareViewsForShow();
		showPopWindow(xOffset, yOffset);
	}
	
	protected final void showPopWindow( int xoffset, int yoffset ){
		int[] anchorlocation = new int[2];
		mAnchor.getLocationOnScreen(anchorlocation);
		int anchorLeft = anchorlocation[0];
		int anchorTop = anchorlocation[1];
		int anchorRight = anchorLeft + mAnchor.getWidth();
		int anchorBottom = anchorTop + mAnchor.getHeight();
		Rect anchorRect = new Rect(anchorLeft, anchorTop, anchorRight, anchorBottom);
		Log.d(TAG, "The anchor view left: " + anchorLeft + " top: " + anchorTop + " right: " + anchorRight + " bottom: " + anchorBottom);
		
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		mContentView.setLayoutParams(params);
		
		// measure(0, 0) passes UNSPECIFIED specs, so the content reports its natural size.
		mContentView.measure(0, 0);
		int rootWidth = mContentView.getMeasuredWidth();
		int rootHeight = mContentView.getMeasuredHeight();
		
		int screenWidth = mWindowManager.getDefaultDisplay().getWidth();
		int screenHeight = mWindowManager.getDefaultDisplay().getHeight();
		
		Log.d(TAG, "The content view width is " + rootWidth + ", and height is " + rootHeight);
		Log.d(TAG, "The anchor bottom is " + String.valueOf(anchorRect.bottom));
		
		int xLocation = anchorLeft + xoffset;
		int yLocation  = 0;
		// E.g. 1280-pixel screen, 200-pixel popup: anchor bottom 900 gives 1100 < 1280, placing it
		// below at 900 + yoffset; bottom 1200 gives 1400, placing it above at anchor top - 200 +
		// yoffset. x is anchorLeft + xoffset either way.
		if(anchorRect.bottom + rootHeight < screenHeight){//When the anchor can show the whole view in bottom
			yLocation = anchorRect.bottom + yoffset;
			// beforeShowAt gets the chosen position by value, so a subclass can read it but cannot
			// move the window.
			beforeShowAt(anchorRect, screenWidth, screenHeight, xLocation, yLocation, RELATIVE_ANCHOR_BELOW);
		}else{ //the top should be firstly shown
			yLocation = anchorRect.top - rootHeight + yoffset;
			beforeShowAt(anchorRect, screenWidth, screenHeight, xLocation, yLocation, RELATIVE_ANCHOR_OVER);
		}
		
		Log.d(TAG, "xLocation :" + xLocation + " yLocation :" + yLocation);
		if(!mOnScreenXCenter){
			mPopWindow.showAtLocation(mAnchor, Gravity.NO_GRAVITY, xLocation, yLocation);
		}else{
			mPopWindow.showAtLocation(mAnchor, Gravity.CENTER, 0, 0);
		}
		
		afterShow();
	}

}
