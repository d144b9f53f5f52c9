/*
 * Static image filters that draw srcBmp onto a mutable newBmp through a Canvas and a Paint
 * configured with a color matrix or a blend mode. processImg chains them in order: RGB scaling,
 * then saturation, then a scaled drawable overlay. Each later step reads newBmp and draws back
 * onto it in place.
 */
package com.peltemex.mgt.internal.mpcamera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.Xfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class ImgMaker {

	public static void processImgBright(Bitmap srcBmp, Bitmap newBmp, float bright) {
		Canvas cv = new Canvas(newBmp);
		Paint p = new Paint();
		ColorMatrix cm = new ColorMatrix();
		// Multiplies R, G and B by bright and leaves alpha unchanged. For example, 1.2 turns a
		// channel of 100 into 120, clamped at 255.
		cm.setScale(bright, bright, bright, 1);
		ColorMatrixColorFilter cmcf = new ColorMatrixColorFilter(cm);
		p.setColorFilter(cmcf);
		cv.drawBitmap(srcBmp, 0, 0, p);
	}

	public static void processImgRgb(Bitmap srcBmp, Bitmap newBmp, float rValue,
			float gValue, float bValue) {
		Canvas cv = new Canvas(newBmp);
		Paint p = new Paint();
		ColorMatrix cm = new ColorMatrix();
		cm.setScale(rValue, gValue, bValue, 1);
		ColorMatrixColorFilter cmcf = new ColorMatrixColorFilter(cm);
		p.setColorFilter(cmcf);
		cv.drawBitmap(srcBmp, 0, 0, p);
	}

	public static void processImgSatura(Bitmap srcBmp, Bitmap newBmp, float satura) {
		Canvas cv = new Canvas(newBmp);
		Paint p = new Paint();
		ColorMatrix cm = new ColorMatrix();
		// 0 gives grayscale and 1 leaves the colors unchanged.
		cm.setSaturation(satura);
		ColorMatrixColorFilter cmcf = new ColorMatrixColorFilter(cm);
		p.setColorFilter(cmcf);
		cv.drawBitmap(srcBmp, 0, 0, p);
	}

	public static void processImgDouble(Context context, Bitmap srcBmp,
			Bitmap newBmp, int drawableId, int alpha, int extractId) {
		// With no drawable, the method returns before drawing anything, so newBmp is left
		// untouched.
		if (drawableId == 0) {
			return;
		}
		Paint p = new Paint();
		Canvas cv = new Canvas(newBmp);
		cv.drawBitmap(srcBmp, 0, 0, p);
		Drawable d = context.getResources().getDrawable(drawableId);
		// The cast requires the resource to be a BitmapDrawable.
		Bitmap bmpOval = ((BitmapDrawable) d).getBitmap();
		// DARKEN is also used for any extractId outside 0 to 4.
		Mode extractMode = Mode.DARKEN;
		if (extractId == 0) {
			extractMode = Mode.DARKEN;
		} else if (extractId == 1) {
			extractMode = Mode.LIGHTEN;
		} else if (extractId == 2) {
			extractMode = Mode.MULTIPLY;
		} else if (extractId == 3) {
			extractMode = Mode.SCREEN;
		} else if (extractId == 4) {
			extractMode = Mode.SRC_OVER;
		}
		Xfermode xfm = new PorterDuffXfermode(extractMode);
		p.setXfermode(xfm);
		// The overlay opacity, from 0 to 255.
		p.setAlpha(alpha);
		Matrix mat = new Matrix();
		// Stretches the overlay to cover the source. For example, an 800x600 source and a 400x300
		// overlay give a scale of 2 on each axis.
		mat.postScale((float) srcBmp.getWidth() / bmpOval.getWidth(),
				(float) srcBmp.getHeight() / bmpOval.getHeight());
		cv.drawBitmap(bmpOval, mat, p);
	}

	public static void processImg(Context context, Bitmap srcBmp, Bitmap newBmp,
			float rValue, float gValue, float bValue, float satura, int drawableId, int alpha,
			int extractId) {

		processImgRgb(srcBmp, newBmp, rValue, gValue, bValue);
		// Works in place, reading the RGB-scaled result from newBmp.
		processImgSatura(newBmp, newBmp, satura);
		processImgDouble(context, newBmp, newBmp, drawableId, alpha, extractId);

	}

}
