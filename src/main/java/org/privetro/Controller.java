/*
 * Holds the current brush style and paint for one canvas and passes touch events to the style's
 * stroke methods. The brush id and the paint's colour, alpha, flags and stroke width are saved in
 * Prefs, loaded again in the constructor and written back when they change. Every style switch,
 * including clear(), gives the new style the current paint and background colour.
 */
package org.privetro;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;

import org.privetro.style.StylesFactory;

public class Controller {

    private int currentStyleId;
    private int mBgColor = Color.WHITE;
    final Canvas mCanvas;
    Style currentStyle;

    Paint mPaint = new Paint();

    public Controller(Canvas canvas) {
        mPaint.setAntiAlias(true);
        mPaint.setAlpha(50);
        this.mCanvas = canvas;
        // With no saved brush, the pixel brush is used.
        currentStyleId = Prefs.getInstance().getValue("paint.brush", StylesFactory.PIXEL);
        currentStyle = StylesFactory.getStyle(currentStyleId);
        restorePaint();
        clear();
    }

    public void setStyleId(int styleId) {
        this.currentStyleId = styleId;
        currentStyle = StylesFactory.getStyle(styleId);
        // A newly fetched style gets the shared paint and background before it draws. The choice
        // is saved under "paint.brush", the key the constructor reads.
        currentStyle.setPaint(mPaint);
        currentStyle.setBackgroundColor(mBgColor);
        Prefs.getInstance().setValue("paint.brush", currentStyleId);
    }

    public boolean onTouch(int action, float x, float y) {
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                currentStyle.strokeStart(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                currentStyle.stroke(mCanvas, x, y);
                break;
            case MotionEvent.ACTION_UP:
                currentStyle.strokeEnd(mCanvas, x, y);
                break;
        }
        // Other actions, such as cancel, do nothing, and true is returned in every case.
        return true;
    }

    public void clear() {
        // Once the style cache is emptied, setStyleId fetches a new style object for the same id.
        StylesFactory.clearCache();
        setStyleId(currentStyleId);
    }

    public void setPaint(Paint paint) {
        // The passed object itself is kept, not a copy, so later changes the caller makes to it
        // reach this controller's paint.
        mPaint = paint;
        currentStyle.setPaint(paint);
        savePaint(paint);
    }

    private void savePaint(Paint paint) {
        Prefs.getInstance().setValue("paint.color", paint.getColor());
        Prefs.getInstance().setValue("paint.alpha", paint.getAlpha());
        Prefs.getInstance().setValue("paint.flags", paint.getFlags());
        Prefs.getInstance().setValue("paint.stroke.width", paint.getStrokeWidth());
    }

    private void restorePaint() {
        mPaint.setFlags(Prefs.getInstance().getValue("paint.flags", Paint.ANTI_ALIAS_FLAG));
        // Colour is restored before alpha because setColor also sets alpha from the colour's top
        // byte. The saved alpha then overrides it: colour 0xFFFF0000 with saved alpha 128 ends as
        // half-transparent red.
        mPaint.setColor(Prefs.getInstance().getValue("paint.color", Color.RED));
        mPaint.setAlpha(Prefs.getInstance().getValue("paint.alpha", 255));
        mPaint.setStrokeWidth(Prefs.getInstance().getValue("paint.stroke.width", 0.0f));
    }

    public Paint getPaint() {
        return mPaint;
    }

    public void setBackgroundColor(int bgColor) {
        mBgColor = bgColor;
        currentStyle.setBackgroundColor(bgColor);
    }

    public int getCurrentStyleId() {
        return currentStyleId;
    }
}
