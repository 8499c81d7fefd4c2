/*
 * Drives a Surface view under Robolectric through touch strokes, undo and redo, state
 * serialization, background drawing and pan and zoom. setUp gives every test fresh preferences, an
 * empty shared history queue and a 320x470 view over a 640x940 canvas. Robolectric drawing does
 * not change pixels. The tests therefore write pixels into the private strokes bitmap and then
 * check that history states carry those pixels back.
 */
package org.privetro.surface;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.privetro.Prefs;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SurfaceTest {
	private Surface surface;

	@Before
	public void setUp() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Clearing the singleton first makes Prefs.init bind to this test's application rather
		// than one left over from an earlier test.
		resetPrefs();
		Prefs.init(context);
		// The canvas is twice the view's 320x470 size, so fit-to-window later shows 2 bitmap
		// pixels per view pixel.
		Prefs.getInstance().setValue("canvas_size", "640x940");
		// QUEUE is static, so without this, undo steps from an earlier test would still be
		// available.
		HistoryHelper.QUEUE.clear();
		surface = new Surface(context, null);
		surface.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
		surface.layout(0, 0, 320, 470);
		surface.initDefaultCanvasSizeFromConfig();
		// clear() here leaves a current history state but no previous one, which the first test
		// asserts.
		surface.clear();
	}

	/** Prefs is one per process; each test starts from its own application's preferences. */
	public static void resetPrefs() throws Exception {
		Field instance = Prefs.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/**
	 * Down, a 20-pixel diagonal move, then up: one complete stroke, which the surface stores as
	 * one undo step.
	 */
	private void stroke(float x, float y) {
		long now = SystemClock.uptimeMillis();
		surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x + 20, y + 20, 0));
		surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x + 20, y + 20, 0));
	}

	/** The strokes' bitmap; drawing on a Canvas leaves pixels alone here, so tests set them. */
	private Bitmap strokes() throws Exception {
		Field bitmap = Surface.class.getDeclaredField("mBitmap");
		bitmap.setAccessible(true);
		return (Bitmap) bitmap.get(surface);
	}

	@Test
	public void eachStrokeIsOneUndoStepAndUndoRedoGiveBackThePixels() throws Exception {
		assertEquals(640, surface.getBitmap().getWidth());
		assertFalse(surface.getHistory().getCurrentState() == null);
		assertFalse(HistoryHelper.QUEUE.isPrevAvailable());

		// Red at (5,5) exists before the first stroke, so the state saved by that stroke contains
		// it; blue is added before the second stroke.
		strokes().setPixel(5, 5, Color.RED);
		stroke(10, 10);
		assertTrue(HistoryHelper.QUEUE.isPrevAvailable());
		strokes().setPixel(6, 6, Color.BLUE);
		stroke(30, 30);

		// Trace: undo goes back to the state with only red, so (6,6) is 0. A second undo reaches
		// the cleared start, with no red and no earlier step. Two redos restore blue, and there is
		// no next step.
		surface.getHistory().undo();
		assertEquals(Color.RED, surface.getBitmap().getPixel(5, 5));
		assertEquals(0, surface.getBitmap().getPixel(6, 6));
		surface.getHistory().undo();
		assertEquals(0, surface.getBitmap().getPixel(5, 5));
		assertFalse(HistoryHelper.QUEUE.isPrevAvailable());
		surface.getHistory().redo();
		surface.getHistory().redo();
		assertEquals(Color.BLUE, surface.getBitmap().getPixel(6, 6));
		assertFalse(HistoryHelper.QUEUE.isNextAvailable());
	}

	@Test
	public void backgroundColourAndPictureSurviveTheStreamAndARestore() throws Exception {
		File picture = new File(RuntimeEnvironment.getApplication().getFilesDir(), "picture.png");
		try (FileOutputStream out = new FileOutputStream(picture)) {
			Bitmap.createBitmap(64, 94, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The colour and picture are set before a stroke, so the saved current state includes
		// both.
		surface.setBgColor(Color.YELLOW);
		surface.setBackgroundFile(Uri.fromFile(picture));
		stroke(10, 10);

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(surface.getHistory().getCurrentState());
		}
		HistoryState read = (HistoryState) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		// The background colour is stored in settings under key 20, and the picture URI is stored
		// separately.
		assertEquals(Color.YELLOW, read.settings.get(20));
		assertEquals(Uri.fromFile(picture), read.backgroundFilePath);

		surface.setBgColor(Color.WHITE);
		// clear() resets the background file to null, so the assertions after putState can only
		// pass if the restored state brings the URI back.
		surface.clear();
		assertEquals(null, surface.getBackgroundFile());
		// The state read back is given the current strokes bitmap before putState applies it.
		read.writeBitmap(strokes(), 0);
		surface.getHistory().putState(read);
		assertEquals(Color.YELLOW, surface.getBgColor());
		assertEquals(Uri.fromFile(picture), surface.getBackgroundFile());

		// A state saved without key 20 gets white with no picture.
		HistoryState old = new HistoryState();
		old.writeBitmap(strokes(), 0);
		surface.getHistory().putState(old);
		assertEquals(Color.WHITE, surface.getBgColor());
		assertEquals(null, surface.getBackgroundFile());
	}

	@Test
	public void theBackgroundsAlphaShowsOnlyWhenTheSettingIsOn() {
		// Red with an alpha of 0x40.
		surface.setBgColor(0x40FF0000);
		Canvas canvas = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
		surface.draw(canvas);
		ShadowLegacyCanvas drawn = Shadow.extract(canvas);
		// With the setting off, one rectangle is drawn and the alpha is dropped, giving opaque
		// red.
		assertEquals(1, drawn.getRectPaintHistoryCount());
		assertEquals(0xFFFF0000, drawn.getDrawnRect(0).paint.getColor());

		Prefs.getInstance().setValue("PREF_SHOW_BG_ALPHA", true);
		// resume() is called after the preference changes and before the next draw.
		surface.resume();
		drawn.resetCanvasHistory();
		surface.draw(canvas);
		// With the setting on, two rectangles are drawn: one with a shader underneath, then the
		// colour with its alpha kept as 0x40.
		assertEquals(2, drawn.getRectPaintHistoryCount());
		assertTrue(drawn.getDrawnRect(0).paint.getShader() != null);
		assertEquals(0x40FF0000, drawn.getDrawnRect(1).paint.getColor());
	}

	@Test
	public void panAndZoomMoveTheMappingAndRedraw() {
		PanZoomHelper helper = surface.getPanZoomHelper();
		// 100 % shows one bitmap pixel per view pixel around the middle.
		float left = helper.translateX(0);
		assertEquals(left + 100, helper.translateX(100), 0.5f);

		shadowOf(surface).clearWasInvalidated();
		helper.pan(0.25f, 0);
		// Panning must invalidate the view, and it moves the bitmap point under view x 0 to a
		// larger x.
		assertTrue(shadowOf(surface).wasInvalidated());
		assertTrue(helper.translateX(0) > left);

		float middle = helper.translateY(235);
		// Doubling the zoom around (0.5, 0.5) keeps the bitmap point under view y 235, the middle
		// of 470, fixed. A 50-pixel view step then covers 25 bitmap pixels.
		helper.zoom(helper.getZoom() * 2, 0.5f, 0.5f);
		assertEquals(middle, helper.translateY(235), 1f);
		assertEquals(25, helper.translateY(285) - helper.translateY(235), 0.5f);

		helper.fitToWindow();
		// Fit-to-window fits 640 bitmap pixels across 320 view pixels, so 1 view pixel spans 2
		// bitmap pixels.
		assertEquals(2, helper.translateX(1) - helper.translateX(0), 0.01f);
		helper.view100();
		assertNotEquals(2, helper.translateX(1) - helper.translateX(0), 0.01f);
	}
}
