package com.peltemex.mgt.internal.zoom;

import java.util.Observable;

/**
 * Pan and zoom of an image view. pan is the image point (0..1 of its width/height) at the view
 * centre; zoom 1 fits the whole image into the view. Observers (the view) are told after
 * notifyObservers().
 */
public class ZoomState extends Observable {
	private float mPanX = 0.5f;
	private float mPanY = 0.5f;
	private float mZoom = 1f;

	public float getPanX() {
		return mPanX;
	}

	public float getPanY() {
		return mPanY;
	}

	public float getZoom() {
		return mZoom;
	}

	public void setPanX(float panX) {
		if (panX != mPanX) {
			mPanX = panX;
			setChanged();
		}
	}

	public void setPanY(float panY) {
		if (panY != mPanY) {
			mPanY = panY;
			setChanged();
		}
	}

	public void setZoom(float zoom) {
		if (zoom != mZoom) {
			mZoom = zoom;
			setChanged();
		}
	}

	/** Horizontal zoom for the given aspect quotient (see AspectQuotient). */
	public float getZoomX(float aspectQuotient) {
		return Math.min(mZoom, mZoom * aspectQuotient);
	}

	/** Vertical zoom for the given aspect quotient. */
	public float getZoomY(float aspectQuotient) {
		return Math.min(mZoom, mZoom / aspectQuotient);
	}
}
