/*
 * Loads the picture named by the hosting Activity's intent in the constructor, then draws the part
 * chosen by a shared ZoomState. BasicZoomControl changes that state from onTouch, the state
 * notifies its observers, and update() invalidates. onDraw then turns pan and zoom into a source
 * rectangle of the bitmap. setZoomState must be called before anything is drawn, and
 * setZoomControl before touches do anything. The view must also be registered as the touch and
 * click listener. getAspectQuotient exposes the AspectQuotient, which is refreshed at each layout
 * and rotation, so the same object can be given to the zoom control.
 */
package com.peltemex.mgt.internal.zoom;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.peltemex.mgt.internal.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Observable;
import java.util.Observer;

/**
 * 裁剪视图：显示所在界面 Intent 的图片 (getData())，可拖动、两指缩放、左右旋转。
 * crop_done saves what the square view shows as a JPEG to the extras rootPath + fileName and
 * returns it as "path" with RESULT_OK.
 */
public class ImageZoomView extends View implements Observer, View.OnTouchListener, View.OnClickListener {
	private static final String TAG = "ImageZoomView";

	/**
	 * FILTER_BITMAP_FLAG smooths the bitmap when drawBitmap scales it.
	 */
	private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Rect mRectSrc = new Rect();
	private final Rect mRectDst = new Rect();
	private final AspectQuotient mAspectQuotient = new AspectQuotient();
	private Bitmap mBitmap;
	private ZoomState mState;
	private BasicZoomControl mZoomControl;

	/** Last touch point and finger distance of a pinch. */
	private float mX;
	private float mY;
	private float mDist;

	public ImageZoomView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Only an Activity carries an intent. With any other context mBitmap stays null and onDraw
		// draws nothing.
		if (context instanceof Activity) {
			mBitmap = loadBitmap(((Activity) context).getIntent().getData());
		}
	}

	/** Decodes the picture down to about the longer screen side; null when it can't be read. */
	private Bitmap loadBitmap(Uri uri) {
		if (uri == null) {
			return null;
		}
		try {
			DisplayMetrics dm = getResources().getDisplayMetrics();
			int border = Math.max(dm.widthPixels, dm.heightPixels);
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// This first pass reads only the width and height into opts, without allocating
			// pixels.
			opts.inJustDecodeBounds = true;
			InputStream in = getContext().getContentResolver().openInputStream(uri);
			try {
				BitmapFactory.decodeStream(in, null, opts);
			} finally {
				if (in != null) {
					in.close();
				}
			}
			// For example, a 4000 x 3000 picture on a 1920 px screen gives 4000 / 1920 = 2, a
			// half-size decode. A picture smaller than the screen divides to 0, which is raised to
			// 1.
			opts.inSampleSize = Math.max(1, Math.max(opts.outWidth, opts.outHeight) / border);
			opts.inJustDecodeBounds = false;
			in = getContext().getContentResolver().openInputStream(uri);
			try {
				return BitmapFactory.decodeStream(in, null, opts);
			} finally {
				if (in != null) {
					in.close();
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString());
			return null;
		}
	}

	public void setZoomControl(BasicZoomControl zoomControl) {
		mZoomControl = zoomControl;
	}

	public void setZoomState(ZoomState state) {
		if (mState != null) {
			// Detaching from the old state stops its notifications from invalidating this view.
			mState.deleteObserver(this);
		}
		mState = state;
		mState.addObserver(this);
		invalidate();
	}

	public AspectQuotient getAspectQuotient() {
		return mAspectQuotient;
	}

	@Override
	public void update(Observable observable, Object data) {
		invalidate();
	}

	/** A square as wide as the room given, e.g. the screen width. */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h = MeasureSpec.getSize(heightMeasureSpec);
		// For example, width 1080 and height 1920 give a 1080 square. A height of 0 falls back to
		// the width.
		int border = (h > 0 && h < w) ? h : w;
		setMeasuredDimension(border, border);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// The quotient needs the view's final size, which is known only after layout.
		updateAspectQuotient();
	}

	private void updateAspectQuotient() {
		if (mBitmap != null) {
			mAspectQuotient.updateAspectQuotient(getWidth(), getHeight(), mBitmap.getWidth(), mBitmap.getHeight());
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mBitmap == null || mState == null) {
			return;
		}
		float aspectQuotient = mAspectQuotient.get();
		int viewWidth = getWidth();
		int viewHeight = getHeight();
		int bitmapWidth = mBitmap.getWidth();
		int bitmapHeight = mBitmap.getHeight();
		float panX = mState.getPanX();
		float panY = mState.getPanY();
		// screen pixels per bitmap pixel
		float zoomX = mState.getZoomX(aspectQuotient) * viewWidth / bitmapWidth;
		float zoomY = mState.getZoomY(aspectQuotient) * viewHeight / bitmapHeight;

		// The source spans viewWidth / zoomX bitmap pixels, centred on panX * bitmapWidth. With
		// panX 0.5 and the numbers above, that span is 2000 wide and starts at 1000 - 1000 = 0.
		mRectSrc.left = (int) (panX * bitmapWidth - viewWidth / (zoomX * 2));
		mRectSrc.top = (int) (panY * bitmapHeight - viewHeight / (zoomY * 2));
		mRectSrc.right = (int) (mRectSrc.left + viewWidth / zoomX);
		mRectSrc.bottom = (int) (mRectSrc.top + viewHeight / zoomY);
		mRectDst.set(0, 0, viewWidth, viewHeight);

		// Keep the source inside the bitmap; the destination shrinks to match (letterbox).
		if (mRectSrc.left < 0) {
			// The overhang is converted to screen pixels by zoomX, and the destination is moved
			// inward by that amount. The image then keeps its scale instead of stretching.
			mRectDst.left += -mRectSrc.left * zoomX;
			mRectSrc.left = 0;
		}
		if (mRectSrc.right > bitmapWidth) {
			mRectDst.right -= (mRectSrc.right - bitmapWidth) * zoomX;
			mRectSrc.right = bitmapWidth;
		}
		if (mRectSrc.top < 0) {
			mRectDst.top += -mRectSrc.top * zoomY;
			mRectSrc.top = 0;
		}
		if (mRectSrc.bottom > bitmapHeight) {
			mRectDst.bottom -= (mRectSrc.bottom - bitmapHeight) * zoomY;
			mRectSrc.bottom = bitmapHeight;
		}
		canvas.drawBitmap(mBitmap, mRectSrc, mRectDst, mPaint);
	}

	/** One finger pans, two fingers zoom around their middle. */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (mZoomControl == null) {
			return false;
		}
		// ACTION_MASK strips the pointer index, so second-finger events match the cases below.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			mX = event.getX();
			mY = event.getY();
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			// The finger spacing at the start of the pinch is the base for the first zoom ratio.
			mDist = spacing(event);
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// Go on panning with the finger that stays.
			int up = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
			// Only two pointers are handled: the index that stays is whichever of 0 and 1 did not
			// lift.
			int stay = up == 0 ? 1 : 0;
			mX = event.getX(stay);
			mY = event.getY(stay);
			break;
		case MotionEvent.ACTION_MOVE:
			if (event.getPointerCount() > 1) {
				float dist = spacing(event);
				// When the fingers nearly touch, dist / mDist swings widely. Below 10 px the zoom
				// step is skipped, but mDist is still updated.
				if (mDist > 10f && dist > 10f) {
					// The factor is the spacing ratio, for example 200 px to 220 px gives 1.1. The
					// midpoint of the fingers is passed as fractions of the view size.
					mZoomControl.zoom(dist / mDist, (event.getX(0) + event.getX(1)) / 2 / getWidth(),
							(event.getY(0) + event.getY(1)) / 2 / getHeight());
				}
				mDist = dist;
			} else {
				// Dragging right makes mX - x negative, so the pan moves left and the image
				// follows the finger.
				mZoomControl.pan((mX - event.getX()) / getWidth(), (mY - event.getY()) / getHeight());
				mX = event.getX();
				mY = event.getY();
			}
			break;
		}
		return true;
	}

	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.leftRotateBtn) {
			rotate(-90);
		} else if (v.getId() == R.id.rightRotateBtn) {
			rotate(90);
		} else if (v.getId() == R.id.crop_done) {
			saveCrop();
		}
	}

	private void rotate(float degrees) {
		if (mBitmap == null) {
			return;
		}
		Matrix mat = new Matrix();
		mat.postRotate(degrees);
		// A 90-degree rotation swaps width and height, so the aspect quotient must be recomputed
		// before the next draw.
		mBitmap = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), mat, true);
		updateAspectQuotient();
		invalidate();
	}

	private void saveCrop() {
		Activity activity = (Activity) getContext();
		if (mBitmap == null) {
			// With no picture loaded, the activity finishes without a result, so the caller gets
			// RESULT_CANCELED.
			Toast.makeText(activity, "打开图片失败！", Toast.LENGTH_SHORT).show();
			activity.finish();
			return;
		}
		Intent intent = activity.getIntent();
		String rootPath = intent.getStringExtra("rootPath");
		String path = rootPath + intent.getStringExtra("fileName");
		// The output is exactly what the view shows, letterbox included, drawn through onDraw.
		// RGB_565 has no alpha channel.
		Bitmap bmp = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.RGB_565);
		draw(new Canvas(bmp));
		try {
			new File(rootPath).mkdirs();
			FileOutputStream fos = new FileOutputStream(path);
			boolean saved = bmp.compress(Bitmap.CompressFormat.JPEG, 90, fos);
			fos.close();
			// A false return from compress is routed to the catch branch, so no result is set and
			// a failure toast is shown.
			if (!saved) {
				throw new IllegalStateException("compress failed");
			}
			Intent result = new Intent();
			result.putExtra("path", path);
			activity.setResult(Activity.RESULT_OK, result);
		} catch (Exception e) {
			Log.e(TAG, e.toString());
			Toast.makeText(activity, "图片剪切失败！", Toast.LENGTH_SHORT).show();
		}
		bmp.recycle();
		// The activity finishes on both paths. Only the success path has set RESULT_OK with
		// "path".
		activity.finish();
	}
}
