/*
 * Long-fur brush: draws no stroke segment, only hairs between the current point and earlier ones
 * within a wider reach, with random length and a little jitter. Points accumulate across strokes
 * and are stored and restored under settings key 5.
 */
package org.privetro.style;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;

import org.privetro.Style;
import org.privetro.surface.HistoryState;
import org.privetro.util.FArray;

class LongfurStyle implements Style {
    Paint paint = null;
    FArray pointsX = new FArray(), pointsY = new FArray();

    /**
     * Compared with the squared distance, so the reach is about 63 pixels.
     */
    static final int RANGE = 4000;

    public void stroke(Canvas canvas, float x, float y) {
        pointsX.add(x);
        pointsY.add(y);

        FArray.Iterator iPX = pointsX.iterator();
        FArray.Iterator iPY = pointsY.iterator();

        while(iPX.hasNext()) {
            float otherX = iPX.next();
            float otherY = iPY.next();

            float dx = otherX - x;
            float dy = otherY - y;
            // Drawn for every point even when the range test then fails.
            float trand = RAND.nextFloat();
            float dist = dx*dx + dy*dy;
            if( dist < RANGE && RAND.nextFloat() > (dist/RANGE) ) {
                // The offset is scaled by a value in [0, 1); at 0 the hair joins the current point
                // to the earlier one, and larger values pull both ends toward the midpoint and
                // past it.
                dx *= trand; dy *= trand;
                // The far end gets up to 2 pixels of random jitter on each axis.
                canvas.drawLine(x + dx, y + dy,
                        otherX - dx + RAND.nextFloat()*2.0f,
                        otherY - dy + RAND.nextFloat()*2.0f, paint);
            }
        }
    }

    /**
     * Nothing to record, since no segment is drawn from a previous point.
     */
    public void strokeStart(float x, float y) {}

    public void strokeEnd(Canvas canvas, float x2, float y2 ) {}

    public void setPaint( Paint paint ) {
        this.paint = paint;
    }

    public void saveState(HistoryState state) {
        Object [] data = {pointsX.clone(), pointsY.clone()};
        // Clones so the snapshot is unaffected by later strokes.
        state.settings.put( 5, data );
    }

    public void restoreState(HistoryState state) {
        Object [] data = (Object[])state.settings.get(5);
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
