package org.privetro;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.Random;

import org.privetro.surface.HistoryState;

/**
 * Brush behaviour for one stroke. Calls come in the order strokeStart, then stroke for each point,
 * then strokeEnd.
 */
public interface Style {

	/**
	 * Interface fields are implicitly static, so this single Random is shared by every Style
	 * implementation.
	 */
	public final static Random RAND = new Random();

	/**
	 * Sets style's paint
	 */
	public abstract void setPaint(Paint paint);

	/**
	 * Called before any line, the stroke consists of.
	 * 
	 * @param x
	 *            x coordinate of a point
	 * @param y
	 *            y coordinate of a point
	 */
	public abstract void strokeStart(float x, float y);

	/**
	 * Called for each line the stroke consist of.
	 * 
	 * @param canvas
	 * @param scaledX
	 *            x coordinate of a point, zoom-scaled
	 * @param scaledY
	 *            y coordinate of a point, zoom-scaled
	 */
	public abstract void stroke(Canvas canvas, float scaledX, float scaledY);

	/**
	 * Called after all lines of stroke have been drawn.
	 * 
	 * @param canvas
	 * @param toX
	 *            stroke end x coordinate
	 * @param toY
	 *            stroke end y coordinate
	 */
	public abstract void strokeEnd(Canvas canvas, float toX, float toY);

	/**
	 * Called to save current style state.
	 * 
	 * @param historyState
	 */
	public abstract void saveState(HistoryState historyState);

	/**
	 * Called to restore style internal state.
	 * 
	 * @param historyState
	 */
	public abstract void restoreState(HistoryState historyState);

	public abstract void setBackgroundColor(int backgroundColor);

}
