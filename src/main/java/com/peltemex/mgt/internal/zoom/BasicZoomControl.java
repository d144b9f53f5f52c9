package com.peltemex.mgt.internal.zoom;

/**
 * Changes a ZoomState by pinch and drag, keeping zoom between MIN_ZOOM and MAX_ZOOM and the image
 * inside the view.
 */
public class BasicZoomControl {
	private static final float MIN_ZOOM = 1f;
	private static final float MAX_ZOOM = 3f;

	private final ZoomState mState = new ZoomState();
	private AspectQuotient mAspectQuotient = new AspectQuotient();

	public ZoomState getZoomState() {
		return mState;
	}

	public void setAspectQuotient(AspectQuotient aspectQuotient) {
		mAspectQuotient = aspectQuotient;
	}

	/**
	 * Zooms by factor f around (x, y), given as fractions of the view size; that point stays put.
	 */
	public void zoom(float f, float x, float y) {
		float aspectQuotient = mAspectQuotient.get();
		float prevZoomX = mState.getZoomX(aspectQuotient);
		float prevZoomY = mState.getZoomY(aspectQuotient);

		mState.setZoom(Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, mState.getZoom() * f)));

		float newZoomX = mState.getZoomX(aspectQuotient);
		float newZoomY = mState.getZoomY(aspectQuotient);
		mState.setPanX(mState.getPanX() + (x - .5f) * (1f / prevZoomX - 1f / newZoomX));
		mState.setPanY(mState.getPanY() + (y - .5f) * (1f / prevZoomY - 1f / newZoomY));

		limitPan();
		mState.notifyObservers();
	}

	/** Moves by (dx, dy), given as fractions of the view size. */
	public void pan(float dx, float dy) {
		float aspectQuotient = mAspectQuotient.get();
		mState.setPanX(mState.getPanX() + dx / mState.getZoomX(aspectQuotient));
		mState.setPanY(mState.getPanY() + dy / mState.getZoomY(aspectQuotient));
		limitPan();
		mState.notifyObservers();
	}

	/** Whole image, centred. */
	public void resetZoomMinState() {
		reset(MIN_ZOOM);
	}

	/** Closest zoom, centred. */
	public void resetZoomMaxState() {
		reset(MAX_ZOOM);
	}

	private void reset(float zoom) {
		mState.setPanX(0.5f);
		mState.setPanY(0.5f);
		mState.setZoom(zoom);
		mState.notifyObservers();
	}

	/** How far pan may leave 0.5 at this zoom before the image edge enters the view. */
	private float getMaxPanDelta(float zoom) {
		return Math.max(0f, .5f * ((zoom - 1) / zoom));
	}

	private void limitPan() {
		float aspectQuotient = mAspectQuotient.get();
		float maxDeltaX = getMaxPanDelta(mState.getZoomX(aspectQuotient));
		float maxDeltaY = getMaxPanDelta(mState.getZoomY(aspectQuotient));
		mState.setPanX(Math.max(.5f - maxDeltaX, Math.min(.5f + maxDeltaX, mState.getPanX())));
		mState.setPanY(Math.max(.5f - maxDeltaY, Math.min(.5f + maxDeltaY, mState.getPanY())));
	}
}
