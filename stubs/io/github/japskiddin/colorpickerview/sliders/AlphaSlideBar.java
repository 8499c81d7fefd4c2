/*
 * Stand-in for the io.github.japskiddin colour picker, which no registry serves: the members that
 * BrushesColorPickerDialog calls, handing the work on to com.github.skydoves:colorpickerview.
 */
package io.github.japskiddin.colorpickerview.sliders;

import android.content.Context;
import android.util.AttributeSet;

public class AlphaSlideBar extends com.skydoves.colorpickerview.sliders.AlphaSlideBar {

    public AlphaSlideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
