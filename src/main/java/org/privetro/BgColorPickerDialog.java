/*
 * Reuses the brush colour panel's layout and picker, hiding the width control and replacing its
 * Accept and Cancel handlers.
 */
package org.privetro;

import android.content.Context;
import android.graphics.Paint;
import android.view.View;

import org.privetro.pro.R;

/**
 * The background-colour panel: the brush colour panel's picker, without the brush width, whose
 * Accept hands the colour on and whose Cancel goes back.
 */
public class BgColorPickerDialog extends BrushesColorPickerDialog {
	private ViewListener listener = null;

	public BgColorPickerDialog(Context context) {
		super(context);
		findViewById(R.id.brushes_width).setVisibility(GONE);
		findViewById(R.id.picker_button_accept).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The new Paint is copied from the picker's, so later changes in the picker don't
				// alter the accepted colour; the colour listener is told before the panel's own
				// listener.
				mListener.colorChanged(new Paint(mPaint));
				if (listener != null) {
					listener.onAccept();
				}
			}
		});
		findViewById(R.id.picker_button_cancel).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onClose();
				}
			}
		});
	}

	public void setListener(ViewListener listener) {
		this.listener = listener;
	}

	public interface ViewListener {
		void onClose();

		void onAccept();
	}
}
