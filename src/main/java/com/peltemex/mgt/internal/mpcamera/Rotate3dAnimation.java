package com.peltemex.mgt.internal.mpcamera;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns a view in 3-D from one angle to another around (centerX, centerY), pushed depthZ away
 * along Z. reverse pushes it away while turning, otherwise it comes back from depthZ. axis 1
 * turns about the X axis, 2 about the Y axis (the page flip), anything else about Z.
 */
public class Rotate3dAnimation extends Animation {
	private final float mFromDegrees;
	private final float mToDegrees;
	private final float mCenterX;
	private final float mCenterY;
	private final float mDepthZ;
	private final boolean mReverse;
	private final int mAxis;
	private Camera mCamera;

	public Rotate3dAnimation(float fromDegrees, float toDegrees, float centerX, float centerY,
			float depthZ, boolean reverse, int axis) {
		mFromDegrees = fromDegrees;
		mToDegrees = toDegrees;
		mCenterX = centerX;
		mCenterY = centerY;
		mDepthZ = depthZ;
		mReverse = reverse;
		mAxis = axis;
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		mCamera = new Camera();
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		float degrees = mFromDegrees + ((mToDegrees - mFromDegrees) * interpolatedTime);
		Matrix matrix = t.getMatrix();

		mCamera.save();
		if (mReverse) {
			mCamera.translate(0.0f, 0.0f, mDepthZ * interpolatedTime);
		} else {
			mCamera.translate(0.0f, 0.0f, mDepthZ * (1.0f - interpolatedTime));
		}
		if (mAxis == 1) {
			mCamera.rotateX(degrees);
		} else if (mAxis == 2) {
			mCamera.rotateY(degrees);
		} else {
			mCamera.rotateZ(degrees);
		}
		mCamera.getMatrix(matrix);
		mCamera.restore();

		// Turn about the centre instead of the top-left corner.
		matrix.preTranslate(-mCenterX, -mCenterY);
		matrix.postTranslate(mCenterX, mCenterY);
	}
}
