/*
 * Ribbon brush: 50 painters each chase the pointer with their own easing, drawing the path they
 * travel, which yields trailing ribbons. strokeStart moves them all to the start point, stroke
 * advances them one step per event, and strokeEnd runs 60 extra steps so they settle on the end
 * point.
 */
package org.privetro.style;

import android.graphics.Canvas;
import android.graphics.Paint;

import org.privetro.Style;
import org.privetro.surface.HistoryState;

class RibbonStyle implements Style {
    Paint paint = null;

    float x, y;

    public void stroke(Canvas canvas, float x, float y) {
        this.x = x;
        this.y = y;
        drawLines(canvas);
    }

    public void strokeStart(float x, float y) {
        this.x = x;
        this.y = y;

        // Positions jump to the start point but velocities carry over from the previous stroke.
        for( Painter painter : painters ) {
            painter.dx = x;
            painter.dy = y;
        }
    }
    public void strokeEnd(Canvas canvas, float x2, float y2 ) {
        this.x = x2;
        this.y = y2;

        for( int a=0; a<60; a++){ // Let the painters catch up with the end point
            drawLines(canvas);
        }
    }

    public void setPaint( Paint paint ) {
        this.paint = paint;
    }

    public void saveState(HistoryState state) {
    }

    public void restoreState(HistoryState state) {
    }

    @Override
    public void setBackgroundColor(int backgroundColor) {

    }

    private static class Painter {
        /**
         * dx, dy are the painter's position, starting at (240, 300) until the first strokeStart;
         * ax, ay are its velocity.
         */
        float dx = 240, dy = 300;
        float ax = 0, ay = 0;
        final float ease;
        final float div = 0.1f;

        private Painter() {
            // Each painter gets its own damping between 0.6 and 0.8, so the ribbons spread apart.
            ease = 0.6f + RAND.nextFloat()*0.2f;
        }
    }

    private void drawLines(Canvas canvas) {
        for( int i=0; i<painters.length; i++ ) {
            Painter painter = painters[i];
            final float dx = painter.dx;
            final float dy = painter.dy;

            // Velocity is pulled by a tenth of the distance to the pointer, then damped; at 100
            // pixels away with velocity 0 and ease 0.7 the velocity becomes 7 and the painter
            // moves to 93.
            painter.ax = (painter.ax + (dx - x) * painter.div) * painter.ease;
            painter.ay = (painter.ay + (dy - y) * painter.div) * painter.ease;

            painter.dx -= painter.ax;
            painter.dy -= painter.ay;

            // Draws from the position before this step to the position after it.
            canvas.drawLine( dx, dy, painter.dx, painter.dy, paint );
        }
    }

    /**
     * Filled once per style instance by the initializer below, so painters keep their easing for
     * the style's lifetime.
     */
    Painter [] painters = new Painter[50];
    {
        for( int i=0; i<painters.length; i++ ) {
            painters[i] = new Painter();
        }
    }
}
