/*
 * Brush that stamps concentric rings centred on a 50-pixel grid cell, their total radius set by
 * how far the pointer moved since the last event.
 */
package org.privetro.style;

import android.graphics.Canvas;
import android.graphics.Paint;

import org.privetro.Style;
import org.privetro.surface.HistoryState;

class CirclesStyle implements Style {
    Paint paint = null;
    float prevX, prevY;
    public void stroke(Canvas canvas, float x, float y) {
        float dx = x - prevX, dy = y - prevY;
        // Twice the distance moved; a move of (3, 4) gives distance 5 and size 10.
        int size = (int)(Math.sqrt(dx*dx + dy*dy)*2.0f);
        // Centre of the 50-pixel cell holding x; x = 120 gives floor(2.4) = 2, so 125.
        int cx = (int)(25 + (Math.floor(x/50.0f)*50.0f));
        int cy = (int)(25 + (Math.floor(y/50.0f)*50.0f));
        int count = RAND.nextInt(9) + 1;
        // Integer division, so when size is below the ring count every radius is 0.
        int s_each = size / count;
        for( int i = 0; i<count; i++ ) {
            canvas.drawCircle(cx, cy, s_each * (count - i), paint);
        }
        prevX = x;
        prevY = y;
    }

    public void strokeStart(float prevX, float prevY) {
        this.prevX = prevX;
        this.prevY = prevY;
    }

    public void strokeEnd(Canvas canvas, float prevX, float prevY) {}

    public void setPaint( Paint paint ) {
        // Copied before switching to outline style so the caller's paint is left unchanged.
        this.paint = new Paint( paint );
        this.paint.setStyle( Paint.Style.STROKE );
    }

    public void saveState(HistoryState state) {
    }

    public void restoreState(HistoryState state) {
    }

    @Override
    public void setBackgroundColor(int backgroundColor) {

    }
}
