/*
 * Holds the callback through which colour pickers hand over the chosen colour as a Paint.
 */
package org.privetro.colorpicker;

import android.graphics.Paint;

public interface Picker {
    /**
     * Called with the paint holding the newly picked colour.
     */
    interface OnColorChangedListener {
        void colorChanged(Paint color);
    }
}
