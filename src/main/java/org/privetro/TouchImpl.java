package org.privetro;

import android.view.MotionEvent;

/**
 * Pan and zoom by touch, as ZoomMenu forwards its touches.
 */
interface TouchImpl {
	enum TouchMehod {
		SINGLE, MULTI
	}

	boolean onTouch0(MotionEvent event);

	TouchMehod getTouchMethod();

	int getHelpTopicId();
}
