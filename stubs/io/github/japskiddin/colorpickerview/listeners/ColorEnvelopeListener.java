/*
 * Stand-in for the io.github.japskiddin colour picker, which no registry serves: the members that
 * BrushesColorPickerDialog calls, handing the work on to com.github.skydoves:colorpickerview.
 */
package io.github.japskiddin.colorpickerview.listeners;

import io.github.japskiddin.colorpickerview.ColorEnvelope;

public interface ColorEnvelopeListener {
    void onColorSelected(ColorEnvelope colorEnvelope, boolean fromUser);
}
