/*
 * Menu for starting a drawing. Help opens a HelpDialog, and New resets the surface to a white
 * background at the configured default size and clears it. The other buttons ask the listener to
 * open the gallery or a background-colour picker, or launch a system image chooser for a
 * background picture. Every action except help then asks the listener to close the menu.
 */
package org.privetro;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import org.privetro.pro.R;
import org.privetro.surface.Surface;
import org.privetro.util.Tools;
import org.privetro.widget.SImageButton;

public class CreateDialog extends RelativeLayout {
	private Privetro mContext;
	private Surface mSurface;
	private ViewListener listener;

	public CreateDialog(Context context) {
		super(context);
		initView(context);
	}

	private void initView(Context context) {
		LayoutInflater.from(context).inflate(R.layout.create_dialog, this);
	}

	public void setListener(ViewListener listener) {
		this.listener = listener;
	}

	public interface ViewListener {
		void onClose();

		void onShowGallery();

		void onShowBgColorPicker();
	}

	public void start(Privetro context, Surface surface) {
		this.mContext = context;
		this.mSurface = surface;
		SImageButton helpButton = findViewById(R.id.help);

		helpButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				HelpDialog dialog = new HelpDialog(mContext);
				dialog.show();
			}
		});

		SImageButton newButton = findViewById(R.id.new_default);
		newButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// The surface is reset even when no listener is set; only the closing step needs
				// one.
				mSurface.setBgColor(Color.WHITE);
				mSurface.initDefaultCanvasSizeFromConfig();
				mSurface.clear();
				if (listener != null) {
					listener.onClose();
				}
			}
		});
		SImageButton openButton = findViewById(R.id.button_open);
		openButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (listener != null) {
					// The gallery is requested before the menu closes. With no listener set, this
					// button does nothing.
					listener.onShowGallery();
					listener.onClose();
				}
			}
		});

		SImageButton bgColorButton = findViewById(R.id.new_background);
		bgColorButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (listener != null) {
					listener.onShowBgColorPicker();
					listener.onClose();
				}
			}
		});

		SImageButton bgPictureButton = findViewById(R.id.new_blueprint);
		bgPictureButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = Tools.newOpenImageIntent();
				intent = Intent.createChooser(intent, mContext.getString(R.string.select_background_picture));
				// The chosen image returns through the activity's result callback under request
				// code 2. The menu closes without waiting for it.
				mContext.startActivityForResult(intent, 2);
				if (listener != null) {
					listener.onClose();
				}

			}
		});
	}
}
