/*
 * Keeps the drawing in mBitmap and draws it over the background colour and optional picture at the
 * current pan and zoom. Touches go to the Controller after being mapped into bitmap coordinates,
 * and the Controller paints through mCanvas. HistoryHelper and PanZoomHelper are told whenever
 * mBitmap is replaced, and each finished stroke is saved to history. pause() stops redraws and
 * touches, and after destroy() the view draws and handles nothing.
 */
package org.privetro.surface;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Shader;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import androidx.exifinterface.media.ExifInterface;

import java.io.IOException;

import org.privetro.Controller;
import org.privetro.Prefs;
import org.privetro.util.Tools;

/**
 * The drawing surface. The bitmap holds the strokes alone; the background colour and picture are
 * shown under it and saved beside it.
 */
public class Surface extends View {
	private final HistoryHelper mHistoryHelper = new HistoryHelper(this);
	private final PanZoomHelper mPanZoomHelper = new PanZoomHelper(this);
	private final Canvas mCanvas = new Canvas();
	private final Controller mController;
	private final Point mCanvasSize = new Point();
	private final Paint mBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Paint mBgPaint = new Paint();
	private final Paint mCheckerPaint = new Paint();
	private final Rect mBackgroundSrc = new Rect();
	private Bitmap mBitmap;
	private Bitmap mBackground;
	private Uri mBackgroundUri;
	private int mBgColor = Color.WHITE;
	private boolean mShowBgAlpha;
	private boolean mPaused;

	public Surface(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The size must be known before newBitmap, so mCanvas already targets the bitmap when the
		// Controller is given that canvas.
		initDefaultCanvasSizeFromConfig();
		newBitmap(mCanvasSize.x, mCanvasSize.y);
		mController = new Controller(mCanvas);
		// An 8 px checker pattern shows through a transparent background colour.
		Bitmap checker = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
		// A 16 px white tile with grey squares at the top left and bottom right; repeated, it
		// forms the checkerboard.
		checker.eraseColor(Color.WHITE);
		Canvas checkerCanvas = new Canvas(checker);
		mBgPaint.setColor(Color.LTGRAY);
		checkerCanvas.drawRect(0, 0, 8, 8, mBgPaint);
		checkerCanvas.drawRect(8, 8, 16, 16, mBgPaint);
		mCheckerPaint.setShader(new BitmapShader(checker, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
		mShowBgAlpha = Prefs.getInstance().getValue("PREF_SHOW_BG_ALPHA", false);
	}

	public HistoryHelper getHistory() {
		return mHistoryHelper;
	}

	public PanZoomHelper getPanZoomHelper() {
		return mPanZoomHelper;
	}

	public Paint getPaint() {
		return mController.getPaint();
	}

	public void setPaint(Paint paint) {
		mController.setPaint(paint);
	}

	public int getCurrentStyleId() {
		return mController.getCurrentStyleId();
	}

	public void setStyleId(int styleId) {
		mController.setStyleId(styleId);
	}

	public int getBgColor() {
		return mBgColor;
	}

	public void setBgColor(int bgColor) {
		mBgColor = bgColor;
		// The eraser paints with the background colour.
		mController.setBackgroundColor(bgColor);
		redraw();
	}

	Uri getBackgroundFile() {
		return mBackgroundUri;
	}

	/**
	 * Shows the picture under the drawing, rotated as its EXIF orientation says; null shows none.
	 */
	public void setBackgroundFile(Uri uri) {
		mBackgroundUri = uri;
		mBackground = null;
		if (uri != null) {
			try {
				String path = uri.getPath();
				int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
						ExifInterface.ORIENTATION_NORMAL);
				// The picture is decoded near the drawing's size, so mBitmap must exist; a file
				// that can't be decoded leaves mBackground null.
				mBackground = Tools.decodeSampledBitmapFromFile(path, mBitmap.getWidth(), mBitmap.getHeight());
				// exifToDegrees gives 0 for flips and other values, so those pictures are turned
				// by 0 degrees.
				if (mBackground != null && orientation != ExifInterface.ORIENTATION_UNDEFINED) {
					Matrix matrix = new Matrix();
					matrix.preRotate(Tools.exifToDegrees(orientation));
					mBackground = Bitmap.createBitmap(mBackground, 0, 0, mBackground.getWidth(),
							mBackground.getHeight(), matrix, true);
				}
			} catch (IOException e) {
				// The Uri is kept even then, so getBackgroundFile still returns it while no
				// picture is shown.
				Log.w("Privetro", "Background picture is not readable: " + uri, e);
			}
		}
		redraw();
	}

	/**
	 * Reads the "canvas_size" setting, WIDTHxHEIGHT or "" for the screen's size, for clear().
	 */
	public void initDefaultCanvasSizeFromConfig() {
		// An empty value, or any value that doesn't split into exactly two parts such as "800x",
		// falls back to the screen size. "800x600" gives 800 by 600, and non-numeric parts throw
		// NumberFormatException.
		String[] size = Prefs.getInstance().getValue("canvas_size", "").split("x");
		if (size.length == 2) {
			mCanvasSize.set(Integer.parseInt(size[0]), Integer.parseInt(size[1]));
		} else {
			mCanvasSize.set(Tools.getScreenWidth(), Tools.getScreenHeight());
		}
	}

	/**
	 * Starts an empty drawing of the default size, with no background picture, as the first
	 * history entry.
	 */
	public void clear() {
		newBitmap(mCanvasSize.x, mCanvasSize.y);
		mBackgroundUri = null;
		mBackground = null;
		// This order leaves the empty canvas as the first history entry, the base that undo
		// returns to.
		mHistoryHelper.clear();
		mController.clear();
		mHistoryHelper.saveState();
		redraw();
	}

	/**
	 * An empty bitmap of that size, joined to the controller's canvas and the helpers; one of the
	 * same size is erased and kept, so pan and zoom stay.
	 */
	public void newBitmap(int width, int height) {
		// For the same size, erasing avoids a new allocation and leaves the helpers' setup as it
		// is.
		if (mBitmap != null && mBitmap.getWidth() == width && mBitmap.getHeight() == height) {
			mBitmap.eraseColor(Color.TRANSPARENT);
			return;
		}
		Bitmap old = mBitmap;
		mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		mCanvas.setBitmap(mBitmap);
		mHistoryHelper.initBitmap(mBitmap);
		// Before the view is laid out its size is 0; onSizeChanged sets up pan and zoom then.
		if (getWidth() > 0 && getHeight() > 0) {
			mPanZoomHelper.initBitmap(mBitmap);
		}
		// The old bitmap is recycled only after mCanvas has moved to the new one, so the
		// Controller never draws into a freed bitmap.
		if (old != null) {
			old.recycle();
		}
	}

	/**
	 * A copy of the strokes, which the caller may keep or recycle.
	 */
	public Bitmap getBitmap() {
		return mBitmap == null ? null : mBitmap.copy(Bitmap.Config.ARGB_8888, true);
	}

	public void pause() {
		mPaused = true;
	}

	public void resume() {
		mPaused = false;
		// The setting may have changed while paused, so it is read again before the redraw.
		mShowBgAlpha = Prefs.getInstance().getValue("PREF_SHOW_BG_ALPHA", false);
		invalidate();
	}

	public void destroy() {
		mPaused = true;
		// The canvas lets go of the bitmap before it is recycled; later touches and draws see
		// mBitmap as null and do nothing.
		mCanvas.setBitmap(null);
		if (mBitmap != null) {
			mBitmap.recycle();
			mBitmap = null;
		}
		mBackground = null;
	}

	private void redraw() {
		if (!mPaused) {
			invalidate();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (mBitmap != null && w > 0 && h > 0) {
			mPanZoomHelper.initBitmap(mBitmap);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false lets the touch pass on to other views while paused or destroyed.
		if (mPaused || mBitmap == null) {
			return false;
		}
		int action = event.getActionMasked();
		// Touches are translated from view to bitmap coordinates, so strokes land in the right
		// place at any pan and zoom.
		mController.onTouch(action, mPanZoomHelper.translateX(event.getX()), mPanZoomHelper.translateY(event.getY()));
		// Each stroke is one undo step.
		if (action == MotionEvent.ACTION_UP) {
			mHistoryHelper.saveState();
		}
		redraw();
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mBitmap == null) {
			return;
		}
		Rect src = mPanZoomHelper.mRectSrc;
		Rect dst = mPanZoomHelper.mRectDst;
		// With the setting off, the colour's alpha is forced to full, so 0x80FF0000 is drawn as
		// 0xFFFF0000; with it on, the checkerboard shows through.
		if (mShowBgAlpha) {
			canvas.drawRect(dst, mCheckerPaint);
			mBgPaint.setColor(mBgColor);
		} else {
			mBgPaint.setColor(mBgColor | 0xFF000000);
		}
		canvas.drawRect(dst, mBgPaint);
		if (mBackground != null) {
			// The picture is stretched over the whole canvas, as in saved previews.
			float sx = (float) mBackground.getWidth() / mBitmap.getWidth();
			float sy = (float) mBackground.getHeight() / mBitmap.getHeight();
			mBackgroundSrc.set((int) (src.left * sx), (int) (src.top * sy), (int) (src.right * sx), (int) (src.bottom * sy));
			canvas.drawBitmap(mBackground, mBackgroundSrc, dst, mBitmapPaint);
		}
		canvas.drawBitmap(mBitmap, src, dst, mBitmapPaint);
	}
}
