/*
 * Pixel brush: draws the stroke segment without anti-aliasing, then single dots placed
 * symmetrically around the current point for earlier points nearby. Points accumulate across
 * strokes and are saved and restored under settings key 4.
 */
package org.privetro.style;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;

import org.privetro.Style;
import org.privetro.surface.HistoryState;
import org.privetro.util.FArray;

public class PixelStyle implements Style {
    /**
     * Final and never replaced; setPaint copies into it.
     */
    final Paint paint = new Paint();
    float prevX, prevY;
    FArray pointsX = new FArray(), pointsY = new FArray();

    public void strokeStart(float x, float y) {
        prevX = x;
        prevY = y;
    }

    public void strokeEnd(Canvas canvas, float x2, float y2 ) {}

    static final int RANGE = 2000;

    public void stroke(Canvas canvas, float x, float y) {
        pointsX.add(x);
        pointsY.add(y);

        canvas.drawLine( prevX, prevY, x, y, paint );

        FArray.Iterator iPX = pointsX.iterator();
        FArray.Iterator iPY = pointsY.iterator();

        while(iPX.hasNext()) {
            float otherX = iPX.next();
            float otherY = iPY.next();

            float dx = otherX - x;
            float dy = otherY - y;
            float dist = dx*dx + dy*dy;
            // Integer RANGE/2 is 1000, so the chance is 1 - dist/1000 and points at a squared
            // distance of 1000 or more never pass; 250 passes about three times in four.
            if( dist < RANGE && RAND.nextFloat() > (dist/(RANGE/2)) ) {
                dx *= 0.5f; dy *= 0.5f;

                // The two dots sit at the current point plus and minus half the offset, mirroring
                // each other.
                canvas.drawPoint(x + dx, y + dy, paint);
                canvas.drawPoint(x - dx, y - dy, paint);
            }
        }

        prevX = x;
        prevY = y;
    }

    public void setPaint( Paint paint ) {
        // Anti-aliasing is turned off so dots and lines land as hard single pixels.
        this.paint.set(paint);
        this.paint.setAntiAlias(false);
    }

    public void saveState(HistoryState state) {
        Object [] data = {pointsX.clone(), pointsY.clone()};
        // Clones so the snapshot is unaffected by later strokes.
        state.settings.put( 4, data );
    }

    public void restoreState(HistoryState state) {
        Object [] data = (Object[])state.settings.get(4);
        // On a missing or malformed entry the current history is kept and a warning is logged.
        if( data==null || data.length != 2 ) {
            Log.w( "Privetro", "Failed to restore style state for " + this.getClass().getName());
            return;
        }
        pointsX = ((FArray)data[0]).clone();
        pointsY = ((FArray)data[1]).clone();
    }

    @Override
    public void setBackgroundColor(int backgroundColor) {

    }

}
