/*
 * A pan-and-zoom touch handler that reports its finger mode and help topic.
 */
package org.privetro;

import android.view.MotionEvent;

/**
 * Pan and zoom by touch, as ZoomMenu forwards its touches.
 */
interface TouchImpl {
	enum TouchMethod {
		SINGLE, MULTI
	}

	boolean onTouch(MotionEvent event);

	TouchMethod getTouchMethod();

	int getHelpTopicId();
}
