/*
 * Tests MultiTouchController with a target that stores whatever position and scale the controller
 * sets. One finger moves the position by the finger's movement. Two fingers scale by the change in
 * their distance and keep the point under their midpoint fixed. Lifting one finger continues as a
 * one-finger drag from the finger that stays down.
 */
package org.privetro.util;

import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MultiTouchControllerTest {
	/** Keeps the position it is given, as MultiTouchImpl does, and records each touch point. */
	private static class Target implements MultiTouchController.MultiTouchObjectCanvas<Object> {
		/**
		 * Starting position (100, 100) at scale 2; every expected value below is worked from these
		 * numbers.
		 */
		float x = 100, y = 100, scale = 2;
		final List<Boolean> multi = new ArrayList<>();
		/**
		 * One entry per setPositionAndScale call: the touch point passed in, which is the midpoint
		 * during a two-finger gesture.
		 */
		final List<float[]> points = new ArrayList<>();

		public Object getDraggableObjectAtPoint(MultiTouchController.PointInfo pt) {
			return this;
		}

		public void getPositionAndScale(Object obj, MultiTouchController.PositionAndScale out) {
			out.set(x, y, true, scale, false, 0, 0, false, 0);
		}

		public boolean setPositionAndScale(Object obj, MultiTouchController.PositionAndScale pos, MultiTouchController.PointInfo pt) {
			x = pos.getXOff();
			y = pos.getYOff();
			scale = pos.getScale();
			multi.add(pt.isMultiTouch());
			points.add(new float[]{pt.getX(), pt.getY()});
			return true;
		}

		public void selectObject(Object obj, MultiTouchController.PointInfo pt) {
		}
	}

	public static MotionEvent event(int action, float... xy) {
		// The arguments are x,y pairs, and pointer i gets id i; an odd trailing value is ignored.
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// Both times are 0 and the precisions are 1, with no meta state, buttons, device, edge
		// flags, source or flags.
		return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void oneFingerMovesByItsMovement() {
		Target target = new Target();
		MultiTouchController<Object> controller = new MultiTouchController<>(target);
		controller.onTouchEvent(event(MotionEvent.ACTION_DOWN, 10, 10));
		controller.onTouchEvent(event(MotionEvent.ACTION_MOVE, 40, 5));
		// The finger moved +30 in x and -5 in y from (10, 10), so the target goes from (100, 100)
		// to (130, 95) at the same scale.
		assertEquals(130, target.x, 0.01f);
		assertEquals(95, target.y, 0.01f);
		assertEquals(2, target.scale, 0.01f);
		assertFalse(target.multi.get(0));
		controller.onTouchEvent(event(MotionEvent.ACTION_UP, 40, 5));
		// Once the finger is up, moves do nothing.
		controller.onTouchEvent(event(MotionEvent.ACTION_MOVE, 90, 90));
		assertEquals(130, target.x, 0.01f);
	}

	@Test
	public void twoFingersScaleByTheirDistanceAroundTheirMidPoint() {
		Target target = new Target();
		MultiTouchController<Object> controller = new MultiTouchController<>(target);
		controller.onTouchEvent(event(MotionEvent.ACTION_DOWN, 100, 100));
		// Pointer index 1 is shifted into the action's index bits to mark the second finger as the
		// one going down.
		controller.onTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200, 100));
		controller.onTouchEvent(event(MotionEvent.ACTION_MOVE, 50, 100, 250, 100));
		// The fingers go from 100 apart to 200 apart, so scale 2 becomes 4. The midpoint stays at
		// (150, 100), so x stays 100.
		assertEquals(4, target.scale, 0.01f);
		assertEquals(100, target.x, 0.01f);
		assertTrue(target.multi.get(0));
		assertEquals(150, target.points.get(0)[0], 0.01f);
		assertEquals(100, target.points.get(0)[1], 0.01f);

		// Lifting one finger goes on as a one-finger move from the finger that stays.
		controller.onTouchEvent(event(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 50, 100, 250, 100));
		controller.onTouchEvent(event(MotionEvent.ACTION_MOVE, 60, 100));
		// The remaining finger moves from 50 to 60, so x goes from 100 to 110, and the scale stays
		// 4.
		assertEquals(110, target.x, 0.01f);
		assertEquals(4, target.scale, 0.01f);
		assertFalse(target.multi.get(1));
	}
}
