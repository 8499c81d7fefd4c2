/*
 * Draws a dark grey horizontal line whose thickness previews a brush width in pixels.
 */
package org.privetro.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A horizontal line of the brush width, shown beside the width's name.
 */
public class BrushView extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BrushView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.DKGRAY);
    }

    public void setStrokeWidth(int width) {
        // Setting the width redraws at once; a width of 0 gives Android's one-pixel hairline.
        mPaint.setStrokeWidth(width);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The line runs through the vertical centre between the side paddings, so a thick stroke
        // spreads equally up and down.
        final float y = getHeight() / 2f;
        canvas.drawLine(getPaddingLeft(), y, getWidth() - getPaddingRight(), y, mPaint);
    }
}
