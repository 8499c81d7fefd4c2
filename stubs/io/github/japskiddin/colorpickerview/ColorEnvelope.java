/*
 * Stand-in for the io.github.japskiddin colour picker, which no registry serves: the members that
 * BrushesColorPickerDialog calls, handing the work on to com.github.skydoves:colorpickerview.
 */
package io.github.japskiddin.colorpickerview;

/**
 * A picked colour with its hex code (AARRGGBB, without '#').
 */
public class ColorEnvelope extends com.skydoves.colorpickerview.ColorEnvelope {

    public ColorEnvelope(int color) {
        super(color);
    }
}
