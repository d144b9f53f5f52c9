/*
 * Shows a drawable through one Matrix, so the user can drag it with one finger and pinch to scale
 * it, and also twist it when rotatable. onLayout resets the matrix to fit and center the drawable
 * and records the image center. onTouchEvent then changes that matrix a little on each move event,
 * and when the finger lifts it may snap the image back inside the view edges. center, totalScale
 * and matrixValues are shared state kept in step with the matrix. getMatrixBmp renders the current
 * matrix into a new bitmap, and eventOnImg tests whether a touch lands on the image.
 */
package com.peltemex.mgt.internal.mpcamera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.widget.ImageView;

public class PinTuImageView extends ImageView {

    /**
     * The single transform handed to setImageMatrix; every gesture builds on it with post calls,
     * so the order of gestures matters.
     */
    private Matrix matrix = new Matrix();
    
    /**
     * View and drawable sizes, set in onLayout; they stay 0 until the first layout, which
     * getMatrixBmp checks before drawing.
     */
    private int viewW, viewH, bmpW, bmpH;
    
    /**
     * Snapshot of matrix refreshed by getValues in onLayout, at each drag move and on finger up;
     * entries 0 and 4 hold scale, entries 2 and 5 hold translation.
     */
    private float[] matrixValues = new float[9];

    private float lastMotionX, lastMotionY;

    private float oldDist, newDist;

    private float difX, difY;

    /**
     * NONE follows a second finger lifting, so later moves are ignored until a new ACTION_DOWN;
     * DRAG is one finger; ZOOM starts when a second finger lands.
     */
    private final int NONE = -1;

    private final int DRAG = 0;

    private final int ZOOM = 1;

    private int mode = DRAG;

    /**
     * Product of the fit scale from onLayout and every pinch factor applied since; used only to
     * stop growing past 8 and shrinking below 1.
     */
    private float totalScale = 1;

    private boolean rotatable = true;

    /**
     * Image center in view coordinates; scaling and rotating pivot on it and so leave it fixed,
     * and only translations move it.
     */
    private PointF center = new PointF(0, 0);

    /**
     * Finger positions from the previous pinch event and the current one; the old pair is replaced
     * after each rotation, so angles are applied step by step.
     */
    private PointF oldP0 = new PointF(0, 0);

    private PointF oldP1 = new PointF(0, 0);

    private PointF newP0 = new PointF(0, 0);

    private PointF newP1 = new PointF(0, 0);

    /**
     * Scratch vectors that computeRotation writes into instead of allocating on every move.
     */
    private PointF oria = new PointF(0, 0);

    private PointF orib = new PointF(0, 0);
    
    private Matrix invertMat = new Matrix();
    
    private float[] invertValues = new float[9];
    
    private PointF p =new PointF(0, 0);
    
    public void setRotatable(boolean value) {
        rotatable = value;
    }

    /**
     * Renders the view's content into a new ARGB bitmap whose longer side is size pixels; a
     * 1080x720 view with size 540 gives 540x360 and scale 0.5. Returns null when size is not
     * positive, layout has not run or there is no drawable; the drawable must be a BitmapDrawable.
     */
    public Bitmap getMatrixBmp(float size, int bgColor) {
        Bitmap bmp = null;
        Drawable drawable = getDrawable();
        if (size > 0 && viewW > 0 && viewH > 0 && drawable != null) {

            float scale = 1;
            if (viewW > viewH) {
                bmp = Bitmap.createBitmap((int) size, (int) (viewH * size / viewW), Bitmap.Config.ARGB_8888);
                scale = size / viewW;
            } else {
                bmp = Bitmap.createBitmap((int) size * viewW / viewH, (int) size, Bitmap.Config.ARGB_8888);
                scale = size / viewH;
            }
            Canvas canvas = new Canvas(bmp);
            Paint paint = new Paint();
            // Fill first, so areas the image does not cover come out in bgColor.
            canvas.drawColor(bgColor);
            // Work on a copy, so the output scale never reaches the live matrix.
            Matrix tempMat = new Matrix(matrix);
            if (scale != 1) {
                tempMat.postScale(scale, scale);
            }
            canvas.drawBitmap(((BitmapDrawable) drawable).getBitmap(), tempMat, paint);
        }
        return bmp;
    }

    /**
     * Maps the touch back through the inverse of the matrix held in matrixValues and reports
     * whether it lands inside the bitmap bounds, edges included; the result follows the matrix as
     * of the last getValues call.
     */
    public boolean eventOnImg(MotionEvent event){
        invertMat.setValues(matrixValues);
        invertMat.invert(invertMat);
        invertMat.getValues(invertValues);
        // Applies the inverse affine transform; for scale 2 and translate 100, the inverse is
        // scale 0.5 and translate -50, so touch x 300 maps to 100.
        p.x=invertValues[Matrix.MSCALE_X] * event.getX() + invertValues[Matrix.MSKEW_X] * event.getY() + invertValues[Matrix.MTRANS_X];
        p.y=invertValues[Matrix.MSKEW_Y] * event.getX() + invertValues[Matrix.MSCALE_Y] * event.getY() + invertValues[Matrix.MTRANS_Y];
        return p.x >= 0 && p.x <= bmpW && p.y >= 0 && p.y <= bmpH;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        viewW = right - left;
        viewH = bottom - top;
        matrix.reset();
        Drawable drawable = getDrawable();
        if (drawable != null) {
            bmpW = drawable.getIntrinsicWidth();
            bmpH = drawable.getIntrinsicHeight();
            float scaleX = 1, scaleY = 1;
            if (bmpW > viewW) {
                scaleX = (float) viewW / bmpW;
            }
            if (bmpH > viewH) {
                scaleY = (float) viewH / bmpH;
            }
            scaleX = scaleX < scaleY ? scaleX : scaleY;
            matrix.postScale(scaleX, scaleX);
            totalScale = scaleX;
            matrix.postTranslate((viewW - bmpW * scaleX) / 2, (viewH - bmpH * scaleX) / 2);
            matrix.getValues(matrixValues);
            center.x = matrixValues[2] + bmpW * matrixValues[0] / 2;
            center.y = matrixValues[5] + bmpH * matrixValues[4] / 2;
        }
        setImageMatrix(matrix);
    }

    public PinTuImageView(Context context) {
        this(context, null);
    }

    public PinTuImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PinTuImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setPadding(0, 0, 0, 0);
        // With MATRIX, ImageView draws through setImageMatrix, and zero padding makes the layout
        // size equal the drawing area.
        setScaleType(ScaleType.MATRIX);
    }

    /**
     * Distance between the first two pointers; it is only reached once a second pointer is down.
     */
    private float computeDist(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return FloatMath.sqrt(x * x + y * y);
    }

    /**
     * Signed angle from the old pair to the new one; old (1,0) and new (0,1) give cross 1 and dot
     * 0, so 90 degrees.
     */
    private double computeRotation(PointF oldP0, PointF oldP1, PointF newP0, PointF newP1) {
        // vector p0-p1
        oria.x = oldP0.x - oldP1.x;
        oria.y = oldP0.y - oldP1.y;

        orib.x = newP0.x - newP1.x;
        orib.y = newP0.y - newP1.y;

        // Signed angle from the old to the new vector, in degrees as postRotate expects. It does
        // not depend on how far apart the fingers are.
        double dot = oria.x * orib.x + oria.y * orib.y;
        return Math.toDegrees(Math.atan2(oria.x * orib.y - oria.y * orib.x, dot));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return super.onTouchEvent(event);
        }
        // Returning true here claims the gesture, so the move and up events that follow are
        // delivered.
        if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
            mode = DRAG;
            lastMotionX = event.getX();
            lastMotionY = event.getY();
            return true;
        } else if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN) {
            // Records the baseline distance and positions that the first ZOOM move compares
            // against.
            mode = ZOOM;
            oldDist = computeDist(event);
            oldP0.x = event.getX(0);
            oldP0.y = event.getY(0);
            oldP1.x = event.getX(1);
            oldP1.y = event.getY(1);
        } else if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE) {
            if (mode == DRAG) {
                matrix.getValues(matrixValues);
                difX = event.getX() - lastMotionX;
                difY = event.getY() - lastMotionY;
                // Translates by the change since the last event and then moves the baseline, so
                // each move applies only its own delta.
                matrix.postTranslate(difX, difY);
                setImageMatrix(matrix);
                center.x += difX;
                center.y += difY;
                lastMotionX = event.getX();
                lastMotionY = event.getY();

            } else if (mode == ZOOM) {
                newDist = computeDist(event);
                // Ratio to the previous event, not to the start of the pinch, so factors multiply
                // up.
                float scale = newDist / oldDist;
                oldDist = newDist;
                // Limits are checked before applying, so one step can overshoot: at 7.9, a factor
                // of 1.2 gives 9.48. A fit scale below 1 blocks shrinking from the start.
                if (scale > 1 && totalScale > 8) {
                    scale = 1;
                } else if (scale < 1 && totalScale < 1) {
                    scale = 1;
                }
                matrix.postScale(scale, scale, center.x, center.y);
                totalScale *= scale;
                setImageMatrix(matrix);
                if (rotatable) {
                    newP0.x = event.getX(0);
                    newP0.y = event.getY(0);
                    newP1.x = event.getX(1);
                    newP1.y = event.getY(1);
                    double rotateSin = computeRotation(oldP0, oldP1, newP0, newP1);
                    oldP0.x = newP0.x;
                    oldP0.y = newP0.y;
                    oldP1.x = newP1.x;
                    oldP1.y = newP1.y;
                    // Rotating about center keeps it valid without an update.
                    matrix.postRotate((float) rotateSin, center.x, center.y);
                    setImageMatrix(matrix);
                }
            }
        } else if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP) {
            // Lifting one of two fingers ends the gesture; the finger that remains moves nothing.
            mode = NONE;
        } else if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {

            matrix.getValues(matrixValues);
            // Snapping runs only without rotation, because it takes width and height from the
            // scale entries.
            if(!rotatable){
                int w = (int) (bmpW * matrixValues[0]);
                int h = (int) (bmpH * matrixValues[4]);
                difY = 0;
                difX = 0;
                // An image narrower than the view stays wholly inside it, and a wider one must
                // cover it; with a 1000-wide view, width 800 at left -30 gives difX 30, and width
                // 1200 at left 50 gives difX -50.
                if (w < viewW) {
                    { // horizontal scroll
                        if (matrixValues[2] < 0) {
                            difX = -matrixValues[2];// left pic can't go out of the
                                                    // left border
                        } else if (matrixValues[2] > viewW - w) {
                            // right prevent right border scale
                            difX = -matrixValues[2] + viewW - w;
                        }
                    }
                } else {
                    { // horizontal scroll
                        if (matrixValues[2] > 0) {
                            difX = -matrixValues[2];
                        }
                        if (matrixValues[2] < viewW - w) {
                            difX = -matrixValues[2] + viewW - w;
                        }
                    }
                }
                if (h < viewH) {
                    {
                        if (matrixValues[5] < 0) {
                            difY = -matrixValues[5];// up prevent up border scale
                        }
                        if (matrixValues[5] > viewH - h) {
                            difY = -matrixValues[5] + viewH - h;// down prevent down border scale
                        }
                    }
                } else {
                    {
                        if (matrixValues[5] > 0) {
                            difY = -matrixValues[5];
                        }
                        if (matrixValues[5] < viewH - h) {
                            difY = -matrixValues[5] + viewH - h;
                        }
                    }
                }
                // center moves by the same correction, so later pivots stay on the middle of the
                // image.
                matrix.postTranslate(difX, difY);
                setImageMatrix(matrix);
                matrix.getValues(matrixValues);
                center.x += difX;
                center.y += difY;
            }

        }
        return super.onTouchEvent(event);
    }
}
