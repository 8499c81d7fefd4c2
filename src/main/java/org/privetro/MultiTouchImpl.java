/*
 * Turns touch gestures on a view into pan and zoom of a PanZoomHelper through
 * MultiTouchController, treating the whole canvas as one draggable object. The controller reads
 * the object's current position and scale, then reports new ones through setPositionAndScale.
 * Multi-touch moves zoom around the touch point and single-touch moves pan by the offset change,
 * both expressed as fractions of the view size. Construction throws NotSupportedException when the
 * controller reports no multi-touch support.
 */
package org.privetro;

import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;

import org.privetro.pro.R;
import org.privetro.surface.NotSupportedException;
import org.privetro.surface.PanZoomHelper;
import org.privetro.util.MultiTouchController;

class MultiTouchImpl implements MultiTouchController.MultiTouchObjectCanvas<Object>, TouchImpl {

    /**
     * The single sentinel returned for every touch point, so any touch grabs the canvas.
     */
    final private static Object O = new Object();
    @NonNull
    private final MultiTouchController<Object> multiTouchController;
    @NonNull
    private final PanZoomHelper mPanZoomHelper;
    @NonNull
    private final View mView;
    /**
     * The last offsets reported by the controller, starting at 0. They serve only to compute the
     * pan delta on the next move.
     */
    private float mPanX;
    private float mPanY;

    MultiTouchImpl(@NonNull View view,
                   @NonNull PanZoomHelper panZoomHelper) throws NotSupportedException {
        mView = view;
        multiTouchController = new MultiTouchController<>(this);
        if (!MultiTouchController.multiTouchSupported) {
            throw new NotSupportedException();
        }
        mPanZoomHelper = panZoomHelper;
    }

    @Override
    public Object getDraggableObjectAtPoint(MultiTouchController.PointInfo pt) {
        return O;
    }

    @Override
    public void getPositionAndScale(Object obj, MultiTouchController.PositionAndScale objPosAndScaleOut) {
        // Reports the stored offsets and the helper's current zoom, so each gesture starts from
        // the zoom actually shown.
        objPosAndScaleOut.set(mPanX, mPanY, true, mPanZoomHelper.getZoom(), false, 0, 0, false, 0);
    }

    @Override
    public boolean setPositionAndScale(Object obj, MultiTouchController.PositionAndScale newObjPosAndScale, MultiTouchController.PointInfo touchPoint) {
        final float newPanX = newObjPosAndScale.getXOff();
        final float newPanY = newObjPosAndScale.getYOff();

        final float newZoom = newObjPosAndScale.getScale();

        if (touchPoint.isMultiTouch()) {
            // The focus is normalized to the view. For example, a touch at x=540 on a
            // 1080-pixel-wide view gives 0.5.
            mPanZoomHelper.zoom(newZoom, touchPoint.getX() / mView.getWidth(), touchPoint.getY() / mView.getHeight());
        } else {
            // The delta is old minus new. A finger moving right 108 pixels on a 1080-pixel-wide
            // view raises newPanX by 108, giving pan(-0.1, …).
            mPanZoomHelper.pan((mPanX - newPanX) / mView.getWidth(), (mPanY - newPanY) / mView.getHeight());
        }

        // Stored after either branch, so the next event's delta is measured from this one.
        mPanX = newPanX;
        mPanY = newPanY;

        return true;
    }

    @Override
    public void selectObject(Object obj, MultiTouchController.PointInfo touchPoint) {
    }

    @Override
    public boolean onTouch(MotionEvent event) {
        return this.multiTouchController.onTouchEvent(event);
    }

    @Override
    public TouchMethod getTouchMethod() {
        return TouchMethod.MULTI;
    }

    @Override
    public int getHelpTopicId() {
        return R.string.help_topic_multitouch;
    }
}
