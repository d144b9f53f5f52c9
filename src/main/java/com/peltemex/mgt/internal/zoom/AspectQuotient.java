package com.peltemex.mgt.internal.zoom;

/**
 * (image width / image height) / (view width / view height): above 1 the image is wider than the
 * view.
 */
public class AspectQuotient {
	private float mAspectQuotient = 1f;

	public float get() {
		return mAspectQuotient;
	}

	public void updateAspectQuotient(float viewWidth, float viewHeight, float contentWidth,
			float contentHeight) {
		if (viewWidth > 0 && viewHeight > 0 && contentWidth > 0 && contentHeight > 0) {
			mAspectQuotient = (contentWidth / contentHeight) / (viewWidth / viewHeight);
		}
	}
}
