/*
 * Each pointer event draws 50 lines converging on the nearest 100-pixel grid intersection,
 * starting from random points on the far side of the pointer from it. Keeps no state between
 * events.
 */
package org.privetro.style;

import android.graphics.Canvas;
import android.graphics.Paint;

import org.privetro.Style;
import org.privetro.surface.HistoryState;

class GridStyle implements Style {
    Paint paint = null;

    public void stroke(Canvas canvas, float x, float y) {
        // Nearest multiple of 100: x = 130 gives round(1.3) = 1, so 100, and mx = (100 - 130) * 10
        // = -300, so starts fall between x - 300 and x.
        float px = Math.round(x/100.0f)*100;
        float py = Math.round(y/100.0f)*100;
        float mx = (px-x)*10.0f;
        float my = (py-y)*10.0f;

        for( int i=0; i<50; i++ ) {
            canvas.drawLine(x+RAND.nextFloat()*mx, y+RAND.nextFloat()*my, px, py, paint);
        }
    }

    public void strokeStart(float x, float y) {}

    public void strokeEnd(Canvas canvas, float x2, float y2 ) {}

    public void setPaint( Paint paint ) {
        this.paint = paint;
    }

    public void saveState(HistoryState state) {}

    public void restoreState(HistoryState state) {}

    @Override
    public void setBackgroundColor(int backgroundColor) {

    }
}
