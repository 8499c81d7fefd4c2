package org.privetro.colorpicker;

import android.graphics.Paint;

/**
 * Called with the paint holding the newly picked colour.
 */
public interface Picker$OnColorChangedListener {
    void colorChanged(Paint color);
}
