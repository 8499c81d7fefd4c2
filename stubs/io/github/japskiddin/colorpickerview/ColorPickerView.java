/*
 * Stand-in for the io.github.japskiddin colour picker, which no registry serves: the members that
 * BrushesColorPickerDialog calls, handing the work on to com.github.skydoves:colorpickerview.
 */
package io.github.japskiddin.colorpickerview;

import android.content.Context;
import android.util.AttributeSet;

import io.github.japskiddin.colorpickerview.listeners.ColorEnvelopeListener;

public class ColorPickerView extends com.skydoves.colorpickerview.ColorPickerView {

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColorListener(final ColorEnvelopeListener listener) {
        super.setColorListener(new com.skydoves.colorpickerview.listeners.ColorEnvelopeListener() {
            @Override
            public void onColorSelected(com.skydoves.colorpickerview.ColorEnvelope envelope, boolean fromUser) {
                listener.onColorSelected(new ColorEnvelope(envelope.getColor()), fromUser);
            }
        });
    }
}
