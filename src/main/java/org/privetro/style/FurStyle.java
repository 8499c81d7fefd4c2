/*
 * Fur brush: each event draws the stroke segment, then short hairs across earlier points that lie
 * near the current point. Points accumulate across strokes, since strokeStart does not clear them,
 * and are stored in and restored from history settings under key 4.
 */
package org.privetro.style;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;

import org.privetro.Style;
import org.privetro.surface.HistoryState;
import org.privetro.util.FArray;

class FurStyle implements Style {
    Paint paint = null;
    float prevX, prevY;
    FArray pointsX = new FArray(), pointsY = new FArray();

    /**
     * Compared with the squared distance, so the reach is about 44.7 pixels.
     */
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
            // Drawn with chance 1 - dist/RANGE; a squared distance of 500 passes when the random
            // value exceeds 0.25, about three times in four.
            if( dist < RANGE && RAND.nextFloat() > (dist/RANGE) ) {
                dx *= 0.5f; dy *= 0.5f;

                // The hair is centred on the earlier point and spans the full offset, half each
                // way.
                canvas.drawLine(otherX + dx, otherY + dy,
                        otherX - dx, otherY - dy, paint);
            }
        }

        prevX = x;
        prevY = y;
    }

    public void strokeStart(float x, float y) {
        prevX = x;
        prevY = y;
    }

    public void strokeEnd(Canvas canvas, float x2, float y2 ) {}

    public void setPaint( Paint paint ) {
        this.paint = paint;
    }

    public void saveState(HistoryState state) {
        // Clones so points added later do not change the saved snapshot.
        Object [] data = {pointsX.clone(), pointsY.clone()};
        state.settings.put( 4, data );
    }

    public void restoreState(HistoryState state) {
        Object [] data = (Object[])state.settings.get(4);
        // On a missing or malformed entry the current point history is kept and a warning is
        // logged.
        if( data==null || data.length != 2 ) {
            Log.w( "Privetro", "Failed to restore style state for " + this.getClass().getName());
            return;
        }
        // Cloned again so further strokes do not alter the stored history entry.
        pointsX = ((FArray)data[0]).clone();
        pointsY = ((FArray)data[1]).clone();
    }

    @Override
    public void setBackgroundColor(int backgroundColor) {

    }
}
