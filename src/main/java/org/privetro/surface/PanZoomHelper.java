package org.privetro.surface;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

/**
 * A helper class to implement pan and zoom for the drawing surface.
 */
public final class PanZoomHelper {
	private static float ZOOM_MIN = 0.5f;
	private static float ZOOM_MAX = 10.0f;

	private final View mView;

	private float mZoom;
	private float mPanX;
	private float mPanY;
	/**
	 * Bitmap aspect divided by view aspect: a 1000x500 bitmap in an 800x800 view gives 2.0, so
	 * getZoomX() is mZoom and getZoomY() is mZoom / 2.
	 */
	private float mAspectRatio;
		
	PanZoomHelper(View view) {
		mView = view;
	}

	public float getZoom() {
		return mZoom;
	}
	
	/**
	 * Source rect is in bitmap pixels, destination rect in view pixels; translateX/translateY rely
	 * on both being current.
	 */
	final Rect mRectSrc = new Rect();
	final Rect mRectDst = new Rect();
	final Point mBitmapSize = new Point();
	private void updateView() {
		final int width = mView.getWidth();
		final int height = mView.getHeight();
		final int bmpWidth = mBitmapSize.x;
		final int bmpHeight = mBitmapSize.y;

		// View pixels per bitmap pixel: width 800, bitmap 1000, zoom 1 gives 0.8, so the full
		// bitmap width fits the view.
		final float zoomX = width * getZoomX() / bmpWidth;
		final float zoomY = height * getZoomY() / bmpHeight;
		
		// The visible area is centered on the pan point, which is a fraction of the bitmap size.
		mRectSrc.left = (int) (mPanX*bmpWidth - width/(2.0f*zoomX));
		mRectSrc.top = (int) (mPanY*bmpHeight - height/(2.0f*zoomY));
		mRectSrc.right = (int) (mRectSrc.left + width/zoomX);
		mRectSrc.bottom = (int) (mRectSrc.top + height/zoomY);
		
		mRectDst.left = 0;
		mRectDst.top = 0;
		mRectDst.right = width;
		mRectDst.bottom = height;
		
		// Cut image if left/right/top/bottom point it out of bounds
		if (mRectSrc.left < 0) {
			// Where the source passes a bitmap edge it is clipped, and the destination is inset by
			// the same amount in view pixels, leaving blank space.
			mRectDst.left -= mRectSrc.left * zoomX;
			mRectSrc.left = 0;
		}
		if (mRectSrc.right > bmpWidth) {
			mRectDst.right -= (mRectSrc.right - bmpWidth) * zoomX;
			mRectSrc.right = bmpWidth;
		}
		if (mRectSrc.top < 0) {
			mRectDst.top -= mRectSrc.top * zoomY;
			mRectSrc.top = 0;
		}
		if (mRectSrc.bottom > bmpHeight) {
			mRectDst.bottom -= (mRectSrc.bottom - bmpHeight) * zoomY;
			mRectSrc.bottom = bmpHeight;
		}
		mView.invalidate();
	}
	
	/**
	 * mZoom is actually a zoom factor (reversed), converts it to user friendly
	 * zoom value. E. g. if you set this zoom to 2 that means half of a Bitmap
	 * will be displayed on screen. If you set 1/2, that means you see Bitmap as
	 * two times smaller. Setting zoom less then 1 will give you whitespaces
	 * around Bitmap.
	 *
     */
	private float getZoomY() {
		return Math.min(mZoom, mZoom / mAspectRatio);
	}

	// Normalize mZoom in case of the narrow Bitmap dimension (width) is less than the
	// window dimension (width)
	private float getZoomX() {
		return 	Math.min(mZoom, mZoom * mAspectRatio);
	}

	/**
	 * The view must already have a non-zero size, otherwise the aspect ratio is not finite.
	 */
	void initBitmap(Bitmap bmp) {
		mBitmapSize.x = bmp.getWidth();
		mBitmapSize.y = bmp.getHeight();

		mAspectRatio = ((float) mBitmapSize.x / mBitmapSize.y)
				/ ((float) mView.getWidth() / mView.getHeight());

		view100();
	}

	/**
	 * @param tapX		in range [0.0, 1.0]. 0.5 means center of the zoom operation.
	 * @param tapY		in range [0.0, 1.0]. 0.5 means center of the zoom operation.
	 */
	public void zoom(float newZoom, float tapX, float tapY) {
		final float prevZoomX = getZoomX();
		final float prevZoomY = getZoomY();
		
		mZoom = Math.min(ZOOM_MAX, Math.max(ZOOM_MIN, newZoom));

		final float newZoomX = getZoomX();
		final float newZoomY = getZoomY();

		// Keeps the tapped point fixed on screen; a tap at 0.5 leaves pan unchanged.
		mPanX += (tapX - 0.5f) * (1.0f/prevZoomX - 1.0f/newZoomX);
		mPanY += (tapY - 0.5f) * (1.0f/prevZoomY - 1.0f/newZoomY);
		
		limitPan();
		
		updateView();
	}

	public void pan(float deltaX, float deltaY) {
		// Deltas are in view sizes; dividing by zoom turns them into bitmap fractions.
		mPanX += deltaX / getZoomX();
		mPanY += deltaY / getZoomY();

		limitPan();
		
		updateView();
	}
	
	private void limitPan() {
		final float zoomX = getZoomX();
		final float zoomY = getZoomY();
		
		final float maxPanDeltaX = getMaxPanDelta(zoomX);
		final float maxPanDeltaY = getMaxPanDelta(zoomY);
		
		final float minPanX = 0.5f - maxPanDeltaX;
		final float maxPanX = 0.5f + maxPanDeltaX;
		final float minPanY = 0.5f - maxPanDeltaY;
		final float maxPanY = 0.5f + maxPanDeltaY;

		mPanX = Math.min(maxPanX, Math.max(minPanX, mPanX));
		mPanY = Math.min(maxPanY, Math.max(minPanY, mPanY));
	}
	
	/**
	 * Returns the relative point, between [0.0, 1.0], which will be the start
	 * point for maximum possible panning for a specific mZoom value.
	 * By default the `start` point is the center ([0.5, 0.5])
	 * of the drawing surface and can be moved from the center to the borders of
	 * the drawing surface depending on the mZoom value.
	 */
	private float getMaxPanDelta(float zoom) {
		// Zoom 2 gives 0.25, so pan stays in [0.25, 0.75]; zoom 1 or less gives 0, keeping the
		// bitmap centered.
		return Math.max(0.0f, 0.5f * ((zoom - 1.0f) / zoom));
	}

	float translateX(float x) {
		// Inverse of the updateView mapping: view x to bitmap x, offset by the clipped rects.
		return (x - mRectDst.left) / getZoomX() / mView.getWidth() * mBitmapSize.x + mRectSrc.left;
	}

	float translateY(float y) {
		return (y - mRectDst.top) / getZoomY() / mView.getHeight() * mBitmapSize.y + mRectSrc.top;
	}
	
	/**
	 * Zoom 1 shows the whole bitmap, with blank space along the longer side of the view.
	 */
	public void fitToWindow() {
		mPanX = 0.5f;
		mPanY = 0.5f;
		mZoom = 1.0f;
		
		updateView();		
	}
	
	public void view100() {
		mPanX = 0.5f;
		mPanY = 0.5f;
		
		// Bitmap 1000x500 in an 800x400 view gives 1.25; this value is not clamped to ZOOM_MIN and
		// ZOOM_MAX.
		mZoom = (float) Math.min(mBitmapSize.x, mBitmapSize.y) / Math.min(mView.getWidth(), mView.getHeight());
		updateView();
	}
}
