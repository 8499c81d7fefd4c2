/*
 * A clickable, focusable label centred under its top image; its active state drives both the
 * selected state and a highlight background.
 */
package org.privetro.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * A button with an image above its label. The active one, such as the current brush, is
 * highlighted.
 */
public class SImageButton extends TextView {
	private static final int ACTIVE_COLOR = 0xFFFFCC80;

	public SImageButton(Context context) {
		this(context, null);
	}

	public SImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER);
		setClickable(true);
		setFocusable(true);
	}

	public void setImage(int resId) {
		// The image goes above the text at its own size, and 0 leaves the other sides empty.
		setCompoundDrawablesWithIntrinsicBounds(0, resId, 0, 0);
	}

	public void setActive(boolean active) {
		setSelected(active);
		setBackgroundColor(active ? ACTIVE_COLOR : Color.TRANSPARENT);
	}
}
