/*
 * Eraser brush that joins successive pointer points with round-capped lines, taking only its width
 * from the chosen brush and its colour from the canvas background.
 */
package org.privetro.style;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import org.privetro.Style;
import org.privetro.surface.HistoryState;

class EraserStyle implements Style {
    Paint paint;
    float prevX, prevY;

    /**
     * White with a 5-pixel width until setPaint and setBackgroundColor are called.
     */
    EraserStyle() {
        this.paint = new Paint();

        paint.setAntiAlias( true );
        paint.setStrokeWidth( 5.0f );
        paint.setStrokeCap( Paint.Cap.ROUND );
        paint.setStrokeJoin( Paint.Join.ROUND );
        paint.setColor(Color.WHITE);
        paint.setAlpha(255);
    }
    @Override
    public void stroke(Canvas canvas, float nextX, float nextY) {
        canvas.drawLine(prevX, prevY, nextX, nextY, paint);
        prevX = nextX;
        prevY = nextY;
    }

    @Override
    public void strokeStart(float x, float y) {
        this.prevX = x;
        this.prevY = y;
    }

    @Override
    public void strokeEnd(Canvas canvas, float x, float y) {

    }

    @Override
    public void setPaint(Paint paint) {
        // Only the width is taken over; colour stays whatever setBackgroundColor set.
        this.paint.setStrokeWidth(paint.getStrokeWidth());
    }

    @Override
    public void saveState(HistoryState state) {

    }

    @Override
    public void restoreState(HistoryState state) {

    }

    @Override
    public void setBackgroundColor(int backgroundColor) {
        paint.setColor(backgroundColor);
        // SRC mode writes the background colour and alpha straight into the pixels instead of
        // blending, so a transparent background makes erased pixels transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        paint.setAntiAlias(true);
        paint.setDither(true);
    }
}
