/*
 * Single-finger pan and zoom handler. A touch that moves past the touch slop before the long-press
 * timeout becomes a pan. A touch held past the timeout switches to zoom mode, where vertical drag
 * scales around the point of the first press. ACTION_UP or ACTION_CANCEL cancels the pending long
 * press and resets the mode for the next gesture.
 */
package org.privetro;

import android.content.Context;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import org.privetro.pro.R;
import org.privetro.surface.PanZoomHelper;

class SingleTouchImpl implements TouchImpl {
    private enum Mode {
        UNDEFINED, PAN, ZOOM
    }

    private final View mView;

    private final PanZoomHelper mPanZoomHelper;

    private final Vibrator mVibrator;

    /**
     * Distance in pixels a finger may drift before the gesture counts as a pan.
     */
    private final int mTouchSlop;

    private Mode mMode = Mode.UNDEFINED;

    private float mLastX;

    private float mLastY;
    private float mDownX;
    private float mDownY;

    /**
     * Runs after the long-press timeout unless cancelled by slop, ACTION_UP or ACTION_CANCEL. It
     * vibrates for 50 ms to signal zoom mode.
     */
    private final Runnable mLongPressRunnable = new Runnable() {
        @Override
        public void run() {
            mMode = Mode.ZOOM;
            mVibrator.vibrate(50);
        }
    };

    SingleTouchImpl(View view, PanZoomHelper panZoomHelper) {
        mView = view;
        mPanZoomHelper = panZoomHelper;
        mVibrator = (Vibrator) view.getContext().getSystemService(Context.VIBRATOR_SERVICE);
        mTouchSlop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
    }

    @Override
    public boolean onTouch(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Schedules the switch to ZOOM. Moving past the slop, lifting or cancelling
                // removes it before it can fire.
                mView.postDelayed(mLongPressRunnable, ViewConfiguration.getLongPressTimeout());
                mLastX = x;
                mLastY = y;
                mDownX = x;
                mDownY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                // Deltas are fractions of the view size, so pan and zoom speed do not depend on
                // screen pixels.
                float dx = (x - mLastX) / mView.getWidth();
                float dy = (y - mLastY) / mView.getHeight();
                switch (mMode) {
                    case ZOOM:
                        // Dragging up by a tenth of the height gives dy = -0.1 and a factor of
                        // 20^0.1 ≈ 1.35. Dragging down the full height divides the zoom by 20.
                        float zoom = mPanZoomHelper.getZoom() * (float) Math.pow(20, -dy);
                        mPanZoomHelper.zoom(zoom, mDownX / mView.getWidth(), mDownY / mView.getHeight());
                        break;
                    case PAN:
                        // Deltas are negated before being passed to pan().
                        mPanZoomHelper.pan(-dx, -dy);
                        break;
                    case UNDEFINED:
                        // Slop is measured from the press point, not the last point, so slow drift
                        // still adds up to a pan.
                        float dX = mDownX - x;
                        float dY = mDownY - y;
                        double dxy = Math.sqrt(dX * dX + dY * dY);
                        if (dxy >= mTouchSlop) {
                            mView.removeCallbacks(mLongPressRunnable);
                            mMode = Mode.PAN;
                        }
                        break;
                }
                mLastX = x;
                mLastY = y;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mView.removeCallbacks(mLongPressRunnable);
                mMode = Mode.UNDEFINED;
                break;
        }
        // Consumes every event so the later MOVE and UP events of the same gesture keep arriving.
        return true;
    }

    @Override
    public TouchMethod getTouchMethod() {
        return TouchMethod.SINGLE;
    }
    
	@Override
	public int getHelpTopicId() {
		return R.string.help_topic_singletouch;
	}

}
