/*
 * Overlay whose undo, redo, 100% and fit-to-window buttons call the Surface's history and pan-zoom
 * helper. start binds the Surface and picks a touch handler from the stored zoom_method, and every
 * touch reaching this view is forwarded to that handler. When multi-touch cannot be built, it
 * falls back to single-touch and saves that choice so later starts use it directly.
 */
package org.privetro;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import org.privetro.pro.R;
import org.privetro.surface.NotSupportedException;
import org.privetro.surface.Surface;
import org.privetro.widget.SImageButton;

public class ZoomMenu extends RelativeLayout {
	private Surface mSurface;
	/**
	 * Set by initTouchImpl and replaced only when the stored method differs from the current one.
	 */
	private TouchImpl mTouchImpl = null;

	public ZoomMenu(Context context) {
		super(context);
		initView(context);
	}

	private void initView(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.zoom_menu, this);
	}

	/**
	 * Must be called before any touch reaches onTouchEvent, because mTouchImpl stays null
	 * until initTouchImpl runs.
	 */
	public void start(final Privetro privetro, Surface surface) {
		mSurface = surface;

		SImageButton undoButton = findViewById(R.id.undo);
		SImageButton redoButton = findViewById(R.id.redo);
		SImageButton show100Button = findViewById(R.id.show100);
		SImageButton showAllButton = findViewById(R.id.show_all);
		
		undoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mSurface.getHistory().undo();
			}
		});

		redoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mSurface.getHistory().redo();
			}
		});

		show100Button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mSurface.getPanZoomHelper().view100();
			}
		});

		showAllButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mSurface.getPanZoomHelper().fitToWindow();
			}
		});
		
		initTouchImpl();
		// The help topic id is passed to Toast.makeText as a string resource id.
		Toast.makeText(privetro, mTouchImpl.getHelpTopicId(), Toast.LENGTH_SHORT).show();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return mTouchImpl.onTouch(ev);
	}

	private void initTouchImpl() {
		String zoomMethodName = Prefs.getInstance().getValue("zoom_method", TouchImpl.TouchMethod.MULTI.name());
		TouchImpl.TouchMethod zoomMethod;
		try {
			// A stored name that is not an exact enum constant throws IllegalArgumentException and
			// falls back to MULTI.
			zoomMethod = TouchImpl.TouchMethod.valueOf(zoomMethodName);
		} catch (IllegalArgumentException e) {
			Log.w("Privetro", e);
			zoomMethod = TouchImpl.TouchMethod.MULTI;
		}
		// Keeps the current handler and its gesture state when the method has not changed.
		if (mTouchImpl != null && mTouchImpl.getTouchMethod() == zoomMethod) {
			// the configured touch method is already in use
			return;
		}
		switch (zoomMethod) {
			case SINGLE:
				Log.d("Privetro", "Restoring touch method from settings");
				mTouchImpl = new SingleTouchImpl(mSurface, mSurface.getPanZoomHelper());
				return;
			case MULTI:
				Log.d("Privetro", "Restoring touch method from settings");
				break;
			default:
				break;
		}
		try {
			mTouchImpl = new MultiTouchImpl(mSurface, mSurface.getPanZoomHelper());
			// This point is reached only for non-SINGLE methods, so any other stored value is
			// replaced by MULTI once it is built.
			if (zoomMethod != TouchImpl.TouchMethod.MULTI) {
				saveMethod(TouchImpl.TouchMethod.MULTI.name());
			}
		} catch (NotSupportedException e) {
			Log.d("Privetro", "Multitouch is not supported. Falling back to one-touch pan/zooming");
			// Saving SINGLE makes the next start take the SINGLE case without trying multi-touch
			// again.
			mTouchImpl = new SingleTouchImpl(mSurface, mSurface.getPanZoomHelper());
			saveMethod(TouchImpl.TouchMethod.SINGLE.name());
		}
	}

	private void saveMethod(String method) {
		Prefs.getInstance().setValue("zoom_method", method);
	}
}
