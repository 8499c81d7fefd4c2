/*
 * Exercises the app through its Privetro activity under Robolectric, the way a user would: views
 * are clicked, touches are dispatched and the main looper is idled after each step so posted work
 * runs. A panel counts as open when a direct child of the parent layout has exactly that panel's
 * class. Saved files are checked in the privetro folder under the files directory. Background work
 * is awaited either by polling with waitFor or by posting a latch to the preview thread's looper.
 * setUp resets the process-wide prefs and history queue; startPastCreatePanel reuses it for other
 * test classes.
 */
package org.privetro;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import io.github.japskiddin.colorpickerview.ColorPickerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.privetro.pro.R;
import org.privetro.style.StylesFactory;
import org.privetro.surface.HistoryHelper;
import org.privetro.surface.HistoryState;
import org.privetro.surface.Surface;
import org.privetro.surface.SurfaceTest;
import org.privetro.widget.SImageButton;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.privetro.util.MultiTouchControllerTest.event;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each job of the app, run from Privetro as a user runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class PrivetroTest {
	/**
	 * Set by start(). Tests pause, stop and destroy through it and then call start() again, which
	 * shows what survives a restart.
	 */
	private ActivityController<Privetro> controller;
	private Privetro activity;

	/** Prefs and the history are one per process: each test starts them anew. */
	@Before
	public void setUp() throws Exception {
		// Both prefs and the history queue are shared by every test in the process, so they are
		// reset before Prefs is initialised for this test.
		SurfaceTest.resetPrefs();
		HistoryHelper.QUEUE.clear();
		Prefs.init(RuntimeEnvironment.getApplication());
	}

	/** A new app started past the first start's Create panel. */
	static Privetro startPastCreatePanel() throws Exception {
		// Static and called from other test classes, which have no @Before of their own, so setUp
		// runs on a throwaway instance to give them the same fresh prefs and history.
		new PrivetroTest().setUp();
		// With first_start false, the new activity does not open the Create panel.
		Prefs.getInstance().setValue("first_start", false);
		return Robolectric.buildActivity(Privetro.class).setup().get();
	}

	private Privetro start() {
		// setup() takes the activity through create, start and resume; idle then runs what those
		// steps posted to the main looper.
		controller = Robolectric.buildActivity(Privetro.class).setup();
		activity = controller.get();
		idle();
		return activity;
	}

	/** Starts past the first start's Create panel, on a new drawing. */
	private Surface startOnNewDrawing() {
		Prefs.getInstance().setValue("first_start", false);
		start();
		surface().clear();
		return surface();
	}

	private Surface surface() {
		// Looked up on every call instead of being kept, because start() can replace the activity
		// and with it the surface.
		return activity.findViewById(R.id.surface);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits until the gallery's preview thread has drawn what it was given, then delivers it. */
	private void idlePreviews() throws InterruptedException {
		// The thread is read by reflection from the activity. A runnable posted to its looper runs
		// only after every preview request queued before it.
		HandlerThread previews = ReflectionHelpers.getField(activity, "previewThread");
		CountDownLatch drawn = new CountDownLatch(1);
		new Handler(previews.getLooper()).post(drawn::countDown);
		drawn.await();
		// The drawn previews are posted back to the main looper, so the main looper is idled only
		// after the latch opens.
		idle();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	private static void click(View root, int id) {
		root.findViewById(id).performClick();
		idle();
	}

	/**
	 * Compares exact classes, so a subclass of the requested panel does not match; null means that
	 * panel is not open.
	 */
	@SuppressWarnings("unchecked")
	private <T extends View> T panel(Class<T> type) {
		ViewGroup parent = activity.findViewById(R.id.parent_layout);
		// Only direct children of parent_layout are searched; a panel nested deeper would not be
		// found.
		for (int i = 0; i < parent.getChildCount(); i++) {
			if (parent.getChildAt(i).getClass() == type) {
				return (T) parent.getChildAt(i);
			}
		}
		return null;
	}

	private static MotionEvent touch(int action, float x, float y) {
		// Down time and event time are both the current uptime; the final 0 is the meta state.
		long now = SystemClock.uptimeMillis();
		return MotionEvent.obtain(now, now, action, x, y, 0);
	}

	/**
	 * Down, one move 30 right and 10 down, then up: a single short stroke, followed by an idle so
	 * the surface finishes what it posted.
	 */
	private void stroke(float x, float y) {
		surface().dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y));
		surface().dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, x + 30, y + 10));
		surface().dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x + 30, y + 10));
		idle();
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// Polls every 20 ms for up to 10 seconds, idling the main looper between tries so work
		// posted back from other threads is delivered; the assert fails the test once the deadline
		// has passed.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			idle();
		}
	}

	private File drawings() {
		return new File(activity.getFilesDir(), "privetro");
	}

	private File[] drawingFiles(final String prefix, final String suffix) {
		// listFiles returns null when the folder is missing or cannot be read, so callers always
		// get an array they can count.
		File[] files = drawings().listFiles((dir, name) -> name.startsWith(prefix) && name.endsWith(suffix));
		return files == null ? new File[0] : files;
	}

	private File save() throws Exception {
		// Counting .skr files first makes the wait end only when a new save appears and its toast
		// has shown; the PNG returned is the first image_ PNG listed.
		int before = drawingFiles("image_", ".skr").length;
		click(R.id.actions_menu);
		click(R.id.action_save);
		waitFor(() -> drawingFiles("image_", ".skr").length > before && ShadowToast.getTextOfLatestToast() != null);
		return drawingFiles("image_", ".png")[0];
	}

	private File picture() throws IOException {
		// A blank 40 x 60 PNG in the cache directory, used as the file another app would hand
		// back.
		File file = new File(activity.getCacheDir(), "picked.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	private int currentBgColor() {
		// Settings key 20 of the current history state holds the same colour as the surface's
		// background, which the tests compare it with; the cast unboxes the stored value.
		return (int) surface().getHistory().getCurrentState().settings.get(20);
	}

	@Test
	public void startShowsTheCanvasAndMenusFullScreenAndTheCreatePanelOnlyFirst() {
		start();
		assertTrue(surface().isShown());
		// Full screen here means that the surface is as wide as the decor view and that there is
		// no action bar.
		assertEquals(activity.getWindow().getDecorView().getWidth(), surface().getWidth());
		assertNull(activity.getSupportActionBar());
		for (int id : new int[]{R.id.color_picker, R.id.brushes_menu, R.id.zoom_menu, R.id.actions_menu}) {
			assertTrue(activity.findViewById(id).isShown());
		}
		assertNotNull(panel(CreateDialog.class));

		// Prefs are not reset between the two starts, so the second activity must find that the
		// first start was recorded and must show no Create panel.
		controller.pause().stop().destroy();
		start();
		assertNull(panel(CreateDialog.class));
	}

	@Test
	public void aStrokeDrawsWithTheCurrentBrushColourAndWidthAndIsOneUndoStep() throws Exception {
		startOnNewDrawing();
		// Fur draws with the paint it is given (Paint.set copies nothing under Robolectric).
		surface().setStyleId(StylesFactory.FUR);
		Paint paint = new Paint();
		paint.setColor(Color.BLUE);
		paint.setStrokeWidth(10);
		surface().setPaint(paint);
		// mCanvas is private, so it is read by reflection; its shadow records draw calls, and
		// resetting it drops the calls made while starting.
		java.lang.reflect.Field field = Surface.class.getDeclaredField("mCanvas");
		field.setAccessible(true);
		ShadowLegacyCanvas canvas = Shadow.extract(field.get(surface()));
		canvas.resetCanvasHistory();

		stroke(50, 50);
		// The first recorded line must carry the colour and width of the paint set above.
		ShadowCanvas.LinePaintHistoryEvent line = canvas.getDrawnLine(0);
		assertEquals(Color.BLUE, line.paint.getColor());
		assertEquals(10, line.paint.getStrokeWidth(), 0);
		// One stroke must make exactly one undo step: a single undo leaves nothing earlier to go
		// back to.
		assertTrue(HistoryHelper.QUEUE.isPrevAvailable());
		surface().getHistory().undo();
		assertFalse(HistoryHelper.QUEUE.isPrevAvailable());
	}

	@Test
	public void brushesPanelSelectsAndKeepsABrush() {
		startOnNewDrawing();
		click(R.id.brushes_menu);
		BrushesMenu menu = panel(BrushesMenu.class);
		GridView grid = menu.findViewById(R.id.brushes);
		// Robolectric draws no real frames, so the grid is measured and laid out by hand before
		// its adapter's views are made.
		grid.measure(0, 0);
		grid.layout(0, 0, 320, 400);
		assertEquals(7, grid.getAdapter().getCount());
		// Item 1 is the fur brush and item 0 is the one selected on a new drawing.
		SImageButton fur = (SImageButton) grid.getAdapter().getView(1, null, grid);
		assertEquals("fur", fur.getText().toString());
		assertTrue(((SImageButton) grid.getAdapter().getView(0, null, grid)).isSelected());
		assertFalse(fur.isSelected());

		// Choosing a brush closes the panel, applies the style and stores it under paint.brush,
		// which the restart below reads back.
		fur.performClick();
		idle();
		assertNull(panel(BrushesMenu.class));
		assertEquals(StylesFactory.FUR, surface().getCurrentStyleId());
		assertEquals(StylesFactory.FUR, Prefs.getInstance().getValue("paint.brush", 0));
		controller.pause().stop().destroy();
		start();
		assertEquals(StylesFactory.FUR, surface().getCurrentStyleId());
	}

	@Test
	public void brushColourPanelTakesHexCodesRecentColoursAndWidth() {
		startOnNewDrawing();
		int before = surface().getPaint().getColor();
		click(R.id.color_picker);
		BrushesColorPickerDialog picker = panel(BrushesColorPickerDialog.class);
		assertNotNull(picker.findViewById(R.id.alphaSlideBar));
		assertNotNull(picker.findViewById(R.id.brightnessSlide));
		// Cancel must close the picker and leave the paint colour as it was.
		click(picker, R.id.picker_button_cancel);
		assertNull(panel(BrushesColorPickerDialog.class));
		assertEquals(before, surface().getPaint().getColor());

		click(R.id.color_picker);
		picker = panel(BrushesColorPickerDialog.class);
		// The code dialog rejects an empty code, a code that is too short and a three-digit code,
		// each with a toast while the dialog stays open; an eight-digit #AARRGGBB code closes the
		// dialog and shows in the picker.
		click(picker, R.id.tv_color_code);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		EditText code = dialog.findViewById(R.id.et_color_code);
		code.setText("");
		dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
		assertEquals(activity.getString(R.string.error_field_empty), ShadowToast.getTextOfLatestToast());
		code.setText("#12");
		dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
		assertEquals(activity.getString(R.string.error_hex_color_format), ShadowToast.getTextOfLatestToast());
		// The next expected error has the same text as the last one, so the toasts are reset to
		// prove that a new toast is shown.
		ShadowToast.reset();
		code.setText("#abc");
		dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
		assertEquals(activity.getString(R.string.error_hex_color_format), ShadowToast.getTextOfLatestToast());
		code.setText("#FF00C000");
		dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(dialog.isShowing());
		assertEquals("#FF00C000", ((TextView) picker.findViewById(R.id.tv_color_code)).getText().toString());

		((Spinner) picker.findViewById(R.id.brushes_width)).setSelection(3);
		idle();
		// Width item 3, chosen above, must give a stroke width of 10. Accept applies the colour
		// and width, stores the colour under paint.color and puts it first in the recent list.
		click(picker, R.id.picker_button_accept);
		assertNull(panel(BrushesColorPickerDialog.class));
		assertEquals(0xFF00C000, surface().getPaint().getColor());
		assertEquals(10, surface().getPaint().getStrokeWidth(), 0);
		assertEquals(0xFF00C000, Prefs.getInstance().getValue("paint.color", 0));
		assertEquals(0xFF00C000, (int) Prefs.getInstance().getColorList().get(0));

		// Recent colours: newest first, at most 10, a tap reuses one.
		for (int i = 1; i <= 10; i++) {
			click(R.id.color_picker);
			picker = panel(BrushesColorPickerDialog.class);
			((ColorPickerView) picker.findViewById(R.id.colorPickerView)).setInitialColor(0xFF000000 | i);
			idle();
			click(picker, R.id.picker_button_accept);
		}
		// The first accepted colour plus ten more make eleven, so the oldest, 0xFF00C000, has
		// dropped off and the last one, 0xFF000000 | 10, is first.
		assertEquals(10, Prefs.getInstance().getColorList().size());
		assertEquals(0xFF00000A, (int) Prefs.getInstance().getColorList().get(0));
		click(R.id.color_picker);
		picker = panel(BrushesColorPickerDialog.class);
		LinearLayout recent = picker.findViewById(R.id.saved_colors);
		assertEquals(10, recent.getChildCount());
		// Child 9 is the oldest colour kept, 0xFF000000 | 1; tapping it loads that colour's code
		// into the picker.
		recent.getChildAt(9).performClick();
		idle();
		assertEquals("#FF000001", ((TextView) picker.findViewById(R.id.tv_color_code)).getText().toString());
	}

	@Test
	public void zoomPanelUndoesRedoesAndPansAndZoomsByTouch() {
		startOnNewDrawing();
		stroke(50, 50);
		HistoryState drawn = surface().getHistory().getCurrentState();
		click(R.id.zoom_menu);
		// The multitouch help toast shows because zoom_method has not been set yet.
		assertEquals(activity.getString(R.string.help_topic_multitouch), ShadowToast.getTextOfLatestToast());
		ZoomMenu menu = panel(ZoomMenu.class);
		click(menu, R.id.undo);
		// Undo and redo are checked by the identity of the current state object, not by its
		// contents.
		assertFalse(drawn == surface().getHistory().getCurrentState());
		click(menu, R.id.redo);
		assertTrue(drawn == surface().getHistory().getCurrentState());

		float zoom = surface().getPanZoomHelper().getZoom();
		menu.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 100, 200));
		// (1 << SHIFT) marks pointer 1 as the finger going down, at 150, so the fingers are 50
		// apart; the move spreads them to 50 and 200, 150 apart, so the zoom must triple.
		menu.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200, 150, 200));
		menu.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 50, 200, 200, 200));
		assertEquals(zoom * 3, surface().getPanZoomHelper().getZoom(), 0.01f);
		// show100 must return to the starting zoom, which need not be 1, while show_all gives
		// exactly 1.
		click(menu, R.id.show_all);
		assertEquals(1, surface().getPanZoomHelper().getZoom(), 0);
		click(menu, R.id.show100);
		assertEquals(zoom, surface().getPanZoomHelper().getZoom(), 0);

		// One-finger zoom: a long press, then a drag up.
		click(R.id.zoom_menu);
		// The click above closed the open zoom panel, so the click after the pref change opens it
		// again and reads the new zoom_method.
		Prefs.getInstance().setValue("zoom_method", "SINGLE");
		click(R.id.zoom_menu);
		assertEquals(activity.getString(R.string.help_topic_singletouch), ShadowToast.getTextOfLatestToast());
		menu = panel(ZoomMenu.class);
		menu.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 300));
		// Advancing the main looper by a second turns the held finger into a long press before the
		// drag upward.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		menu.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 200));
		assertTrue(surface().getPanZoomHelper().getZoom() > zoom);
	}

	@Test
	public void volumeKeysUndoAndRedoOnlyWhenEnabled() {
		startOnNewDrawing();
		stroke(50, 50);
		HistoryState drawn = surface().getHistory().getCurrentState();
		KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN);
		// Without volume_controls_enabled the key is not handled and the state stays the same.
		activity.dispatchKeyEvent(down);
		assertTrue(drawn == surface().getHistory().getCurrentState());

		Prefs.getInstance().setValue("volume_controls_enabled", true);
		// The pref is read when the key arrives, so setting it on the running activity is enough.
		// Both the down and the up event are consumed, undo moves off the stroke's state, and
		// volume up redoes it.
		assertTrue(activity.dispatchKeyEvent(down));
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN)));
		assertFalse(drawn == surface().getHistory().getCurrentState());
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertTrue(drawn == surface().getHistory().getCurrentState());
	}

	@Test
	public void createPanelStartsNewDrawingsOnAColourOrPicture() throws Exception {
		start();
		// This stroke must leave no undo step once new_default starts a drawing, which shows that
		// the history is reset.
		stroke(50, 50);
		CreateDialog create = panel(CreateDialog.class);
		click(create, R.id.new_default);
		assertNull(panel(CreateDialog.class));
		assertFalse(HistoryHelper.QUEUE.isPrevAvailable());
		assertEquals(Color.WHITE, currentBgColor());

		// Background colour: Cancel goes back to the panel, Accept starts on the colour.
		activity.showCreateDialog();
		click(panel(CreateDialog.class), R.id.new_background);
		BgColorPickerDialog bg = panel(BgColorPickerDialog.class);
		click(bg, R.id.picker_button_cancel);
		assertNull(panel(BgColorPickerDialog.class));
		click(panel(CreateDialog.class), R.id.new_background);
		bg = panel(BgColorPickerDialog.class);
		((ColorPickerView) bg.findViewById(R.id.colorPickerView)).setInitialColor(0xFF3366CC);
		idle();
		// A stroke made while the picker is open must also be dropped when Accept starts the new
		// drawing.
		stroke(50, 50);
		click(bg, R.id.picker_button_accept);
		assertNull(panel(BgColorPickerDialog.class));
		assertEquals(0xFF3366CC, surface().getBgColor());
		assertEquals(0xFF3366CC, currentBgColor());
		assertFalse(HistoryHelper.QUEUE.isPrevAvailable());

		// Background picture: picked for request 2, copied into the drawings folder.
		activity.showCreateDialog();
		click(panel(CreateDialog.class), R.id.new_blueprint);
		// peek reads the chooser without removing it; get then takes the same entry and gives its
		// request code.
		Intent chooser = shadowOf(activity).peekNextStartedActivityForResult().intent;
		assertEquals(2, shadowOf(activity).getNextStartedActivityForResult().requestCode);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The returned file URI must be copied into the drawings folder as exactly one background_
		// PNG.
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture())));
		assertEquals(1, drawingFiles("background_", ".png").length);
		// After a stroke, the current state's background must point at that copy, not at the
		// picked file.
		stroke(50, 50);
		assertEquals(Uri.fromFile(drawingFiles("background_", ".png")[0]),
				surface().getHistory().getCurrentState().backgroundFilePath);

		activity.showCreateDialog();
		click(panel(CreateDialog.class), R.id.button_open);
		assertNotNull(panel(FileGallery.class));
		assertNull(panel(CreateDialog.class));

		// Back closes the gallery before the Create panel is opened again.
		activity.onBackPressed();
		activity.showCreateDialog();
		click(panel(CreateDialog.class), R.id.help);
		Dialog help = ShadowDialog.getLatestDialog();
		assertTrue(help instanceof HelpDialog && help.isShowing());
	}

	@Test
	public void saveWritesTheDrawingItsStateAndSaysWhere() throws Exception {
		startOnNewDrawing();
		surface().setBgColor(Color.GREEN);
		stroke(50, 50);
		File png = save();
		// The name carries a date and a six-digit time, and a .skr with the same base name must
		// sit beside it.
		assertTrue(png.getName().matches("image_\\d{4}-\\d\\d-\\d\\d_\\d{6}\\.png"));
		assertTrue(new File(png.getPath().replace(".png", ".skr")).isFile());
		// saved_to formatted with an empty path gives the fixed start of the toast.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(activity.getString(R.string.saved_to, "")));
		assertNull(panel(ActionsMenu.class));
		// Reading the PNG back through the file helper must return the state with the green
		// background.
		HistoryState read = activity.getFileHelper().read(Uri.fromFile(png));
		assertEquals(Color.GREEN, read.settings.get(20));
	}

	@Test
	public void galleryListsNewestFirstOpensAndDeletes() throws Exception {
		startOnNewDrawing();
		surface().setBgColor(Color.RED);
		stroke(50, 50);
		File older = save();
		File newer = new File(drawings(), "image_newer.png");
		// A copy of the save, with its .skr, gives a second drawing; setting the original 60
		// seconds earlier makes the copy the newest, so it must be listed first.
		com.google.common.io.Files.copy(older, newer);
		com.google.common.io.Files.copy(new File(older.getPath().replace(".png", ".skr")), new File(drawings(), "image_newer.skr"));
		older.setLastModified(newer.lastModified() - 60000);
		surface().setBgColor(Color.WHITE);
		surface().clear();

		click(R.id.actions_menu);
		click(R.id.action_open);
		FileGallery gallery = panel(FileGallery.class);
		RecyclerView list = gallery.findViewById(R.id.rv_gallery);
		// An exact 320 x 470 size lets the RecyclerView make its item views; without a layout,
		// getChildAt has nothing to return.
		list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 320, 470);
		// Previews are drawn on the gallery's own thread, so the first item has an image only
		// after idlePreviews.
		idlePreviews();
		assertEquals(2, list.getAdapter().getItemCount());
		assertNotNull(((ImageView) list.getChildAt(0).findViewById(R.id.iv_gallery_item)).getDrawable());

		// Deleting the first, newest item must remove both its PNG and its .skr and leave the
		// older save.
		click(list.getChildAt(0), R.id.btn_gallery_delete);
		assertEquals(1, list.getAdapter().getItemCount());
		assertFalse(newer.exists());
		assertFalse(new File(drawings(), "image_newer.skr").exists());
		assertTrue(older.exists());

		// Laid out again so that the child views match the single item left after the deletion.
		list.layout(0, 0, 320, 470);
		click(list.getChildAt(0), R.id.iv_gallery_item);
		assertNull(panel(FileGallery.class));
		// Opening the older save must restore its red background over the cleared white one.
		assertEquals(Color.RED, surface().getBgColor());

		click(R.id.actions_menu);
		click(R.id.action_open);
		activity.onBackPressed();
		assertNull(panel(FileGallery.class));
	}

	@Test
	public void shareWritesTheImageAndOffersItToOtherApps() {
		startOnNewDrawing();
		stroke(50, 50);
		click(R.id.actions_menu);
		click(R.id.action_share);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotNull(((ImageView) dialog.findViewById(R.id.iv_with_bg)).getDrawable());
		assertNotNull(((ImageView) dialog.findViewById(R.id.iv_without_bg)).getDrawable());
		// Choosing the without-background option must uncheck the with-background button.
		dialog.findViewById(R.id.rb_without_bg).performClick();
		assertFalse(((RadioButton) dialog.findViewById(R.id.rb_with_bg)).isChecked());
		dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
		idle();

		// Positive writes shared_image.png to the cache and starts a chooser that wraps a send
		// intent; its stream must be a content URI under the app's provider authority.
		assertTrue(new File(activity.getCacheDir(), "shared_image.png").isFile());
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content", stream.getScheme());
		assertEquals("org.privetro.pro.provider", stream.getAuthority());
	}

	@Test
	public void leavingTheAppAutosavesAndTheNextStartShowsTheDrawing() throws Exception {
		startOnNewDrawing();
		surface().setBgColor(Color.CYAN);
		stroke(50, 50);
		// The autosave files appear only some time after pause, so the test waits for both before
		// stopping and destroying.
		controller.pause();
		waitFor(() -> new File(drawings(), "autosave.skr").isFile() && new File(drawings(), "autosave.png").isFile());
		controller.stop().destroy();

		// With the in-memory history cleared, the next start can only get cyan back from the
		// autosave files.
		HistoryHelper.QUEUE.clear();
		start();
		assertEquals(Color.CYAN, surface().getBgColor());
		assertEquals(Color.CYAN, currentBgColor());
	}

	@Test
	public void settingsAreSavedAtOnceAndApplyBackOnTheCanvas() throws Exception {
		startOnNewDrawing();
		surface().setBgColor(Color.MAGENTA);
		stroke(50, 50);
		click(R.id.actions_menu);
		click(R.id.action_settings);
		org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		// Request 102 opens PreferencesActivity; the activity is then paused and stopped as if
		// covered, which must write an autosave.
		assertEquals(102, started.requestCode);
		assertEquals(PreferencesActivity.class.getName(), started.intent.getComponent().getClassName());
		controller.pause().stop();
		waitFor(() -> new File(drawings(), "autosave.skr").isFile());

		// The settings activity is built from the same intent, and in each list dialog item 1 is
		// chosen.
		PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class, started.intent).setup().get();
		settings.findViewById(R.id.tv_settings_zoom_method).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
		assertEquals("SINGLE", Prefs.getInstance().getValue("zoom_method", ""));
		settings.findViewById(R.id.tv_settings_canvas_size).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
		// Choosing a canvas size must also show the warning about resizing.
		assertEquals("640x480", Prefs.getInstance().getValue("canvas_size", ""));
		assertEquals(activity.getString(R.string.warning_before_resize),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		settings.findViewById(R.id.tv_settings_canvas_orientation).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
		assertEquals("0", Prefs.getInstance().getValue("canvas_orientation", ""));
		settings.findViewById(R.id.btn_settings_volume_controls).performClick();
		assertTrue(Prefs.getInstance().getValue("volume_controls_enabled", false));
		settings.findViewById(R.id.btn_settings_show_alpha).performClick();
		assertTrue(Prefs.getInstance().getValue("PREF_SHOW_BG_ALPHA", false));

		HistoryHelper.QUEUE.clear();
		// With the history cleared before the result and the restart, the magenta background must
		// come back from the autosave.
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
		controller.start().resume();
		idle();
		// The stored canvas_orientation "0" must come back as a landscape request.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		assertEquals(Color.MAGENTA, currentBgColor());
		// The size is checked after clear(), which must make the bitmap at the saved 640x480.
		surface().clear();
		assertEquals(640, surface().getBitmap().getWidth());
		assertEquals(480, surface().getBitmap().getHeight());
	}

	@Test
	public void supportPanelShowsTheAmountAndBuyStaysUnpaid() {
		startOnNewDrawing();
		click(R.id.actions_menu);
		click(R.id.action_support);
		SupportProject support = panel(SupportProject.class);
		// Buy stays hidden until an amount is chosen; five dollars shows all three emoji, ten
		// hides the second.
		assertFalse(support.findViewById(R.id.btn_pro_buy).isShown());
		((RadioButton) support.findViewById(R.id.rb_5_dollars)).setChecked(true);
		assertTrue(support.findViewById(R.id.btn_pro_buy).isShown());
		for (int id : new int[]{R.id.iv_pro_emoji_1, R.id.iv_pro_emoji_2, R.id.iv_pro_emoji_3}) {
			assertTrue(support.findViewById(id).isShown());
		}
		((RadioButton) support.findViewById(R.id.rb_10_dollars)).setChecked(true);
		assertFalse(support.findViewById(R.id.iv_pro_emoji_2).isShown());
		// The buy click must start no activity and must leave AD_REMOVED false.
		click(support, R.id.btn_pro_buy);
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertFalse(Prefs.getInstance().getValue("AD_REMOVED", false));
	}

	@Test
	public void aDrawingPickedInAnotherAppOpens() throws Exception {
		startOnNewDrawing();
		surface().setBgColor(Color.DKGRAY);
		stroke(50, 50);
		File png = save();
		surface().setBgColor(Color.WHITE);
		surface().clear();

		click(R.id.actions_menu);
		// Opening a picked drawing uses request 1 with ACTION_GET_CONTENT.
		click(R.id.action_open_picked);
		org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(1, started.requestCode);
		assertEquals(Intent.ACTION_GET_CONTENT, started.intent.getAction());
		// The saved PNG is returned as if another app had picked it, and its dark grey background
		// must replace the cleared white one.
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		assertEquals(Color.DKGRAY, surface().getBgColor());
		assertEquals(Color.DKGRAY, currentBgColor());
	}

	@Test
	public void backClosesOneLayerAtATimeThenLeaves() {
		start();
		// The first back closes the Create panel shown on the first start.
		activity.onBackPressed();
		assertNull(panel(CreateDialog.class));
		click(R.id.brushes_menu);
		assertNotNull(panel(BrushesMenu.class));
		// Opening the zoom panel must close the brushes panel, so only one menu is open at a time.
		click(R.id.zoom_menu);
		assertNull(panel(BrushesMenu.class));
		activity.onBackPressed();
		assertNull(panel(ZoomMenu.class));
		// With no panel open, the next back finishes the activity.
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}
}
