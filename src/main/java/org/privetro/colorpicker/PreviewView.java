/*
 * Draws two colours side by side: the left half with the paint given to setOldPaint, the right
 * half with a copy of the latest paint from setColor.
 */
package org.privetro.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Side-by-side view to visualize and compare two colors.
 */
public class PreviewView extends View {
    private final Paint mPaint = new Paint();
    private Paint mOldPaint = new Paint();

    public PreviewView(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    /**
     * The old paint is kept by reference, not copied, and also copied into the right half so both
     * halves match until setColor is called.
     */
    public void setOldPaint(Paint paint) {
        mPaint.set(paint);
        mOldPaint = paint;
        invalidate();
    }

    public void setColor(Paint paint) {
        mPaint.set(paint);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int W = getWidth();
        final int H = getHeight();
        // Integer half, so with an odd width the right half gets the extra pixel.
        final int W2 = W / 2;
        canvas.drawRect(0, 0, W2, H, mOldPaint);
        canvas.drawRect(W2, 0, W, H, mPaint);
    }
}
