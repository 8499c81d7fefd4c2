/*
 * Remembers the object picked when the first finger lands and the position and scale it had at the
 * last anchor. On each move it hands the canvas a new position and scale worked out from that
 * anchor. Every change in the number of fingers re-anchors, so the object continues from where it
 * is instead of jumping. The canvas interface supplies hit testing, reading and writing position
 * and scale, and selection.
 */
package org.privetro.util;

import android.view.MotionEvent;

/**
 * Turns touches into moves and scales of one object: one finger moves it by the finger's
 * movement; two fingers scale it by how far apart they are against when the second one came down,
 * around their mid point.
 */
public class MultiTouchController<T> {
	/**
	 * Every API level the app runs on reports each pointer of a touch.
	 */
	public static final boolean multiTouchSupported = true;

	private final MultiTouchObjectCanvas<T> mObjectCanvas;
	private final PointInfo mPoint = new PointInfo();
	private final PositionAndScale mStart = new PositionAndScale();
	private final PositionAndScale mCurrent = new PositionAndScale();
	private T mSelected;
	private float mStartX;
	private float mStartY;
	private float mStartDistance;

	public MultiTouchController(MultiTouchObjectCanvas<T> objectCanvas) {
		mObjectCanvas = objectCanvas;
	}

	public boolean onTouchEvent(MotionEvent event) {
		// Every event is first read with all its pointers; the pointer-down and pointer-up cases
		// read it again below.
		mPoint.set(event, -1);
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// This may be null when nothing is under the finger; moves are then ignored until
				// the next down.
				mSelected = mObjectCanvas.getDraggableObjectAtPoint(mPoint);
				mObjectCanvas.selectObject(mSelected, mPoint);
				anchor();
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
			case MotionEvent.ACTION_POINTER_UP:
				// The gesture starts again from the fingers that stay down.
				mPoint.set(event, event.getActionMasked() == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1);
				anchor();
				break;
			case MotionEvent.ACTION_MOVE:
				if (mSelected == null) {
					break;
				}
				if (mPoint.isMultiTouch()) {
					// For example, a start scale of 1 and a finger distance going from 200 to 300
					// gives 1.5; the offsets stay those of the anchor.
					float scale = mStartDistance > 0 ? mStart.scale * mPoint.distance / mStartDistance : mStart.scale;
					mCurrent.set(mStart.xOff, mStart.yOff, true, scale, false, 0, 0, false, 0);
				} else {
					// One finger moves the object by its travel since the anchor: a start xOff of
					// 10 and a finger moving from 100 to 130 give 40.
					mCurrent.set(mStart.xOff + mPoint.x - mStartX, mStart.yOff + mPoint.y - mStartY, true, mStart.scale,
							false, 0, 0, false, 0);
				}
				mObjectCanvas.setPositionAndScale(mSelected, mCurrent, mPoint);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mSelected = null;
				mObjectCanvas.selectObject(null, mPoint);
				break;
		}
		// Every event is consumed, whether or not an object is selected.
		return true;
	}

	private void anchor() {
		if (mSelected != null) {
			mObjectCanvas.getPositionAndScale(mSelected, mStart);
			mStartX = mPoint.x;
			mStartY = mPoint.y;
			mStartDistance = mPoint.distance;
		}
	}

	public interface MultiTouchObjectCanvas<T> {
		T getDraggableObjectAtPoint(PointInfo touchPoint);

		void getPositionAndScale(T obj, PositionAndScale objPosAndScaleOut);

		boolean setPositionAndScale(T obj, PositionAndScale newObjPosAndScale, PointInfo touchPoint);

		void selectObject(T obj, PointInfo touchPoint);
	}

	/**
	 * The touch: one finger's position, or two fingers' mid point and distance.
	 */
	public static class PointInfo {
		private boolean multiTouch;
		private float x;
		private float y;
		private float distance;

		/**
		 * Reads the first two pointers other than the one at index skip (-1: none is skipped).
		 */
		void set(MotionEvent event, int skip) {
			int[] index = new int[2];
			int count = 0;
			// Pointer up only comes with at least two pointers, so at least one is always read.
			for (int i = 0; i < event.getPointerCount() && count < 2; i++) {
				if (i != skip) {
					index[count++] = i;
				}
			}
			int first = index[0];
			int second = index[1];
			multiTouch = count == 2;
			x = event.getX(first);
			y = event.getY(first);
			distance = 0;
			if (multiTouch) {
				float dx = event.getX(second) - x;
				float dy = event.getY(second) - y;
				// Fingers at (100,100) and (300,100) give a distance of 200 and a mid point of
				// (200,100).
				distance = (float) Math.sqrt(dx * dx + dy * dy);
				x += dx / 2;
				y += dy / 2;
			}
		}

		public boolean isMultiTouch() {
			return multiTouch;
		}

		public float getX() {
			return x;
		}

		public float getY() {
			return y;
		}
	}

	public static class PositionAndScale {
		private float xOff;
		private float yOff;
		private float scale = 1;

		public void set(float xOff, float yOff, boolean updateScale, float scale, boolean updateScaleXY,
				float scaleX, float scaleY, boolean updateAngle, float angle) {
			this.xOff = xOff;
			this.yOff = yOff;
			// The scaleX, scaleY and angle arguments are not stored; scale keeps its old value
			// unless updateScale is set.
			if (updateScale) {
				this.scale = scale;
			}
		}

		public float getXOff() {
			return xOff;
		}

		public float getYOff() {
			return yOff;
		}

		public float getScale() {
			return scale;
		}
	}
}
