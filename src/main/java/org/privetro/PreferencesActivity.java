/*
 * Settings screen that reads stored preferences, shows them, and writes each change back to Prefs
 * as soon as it is made. onCreate starts Prefs and seeds missing zoom and orientation values. It
 * then turns each stored zoom, size and orientation value into a row index in its resource array
 * and wires every row to a single-choice dialog or a checkbox toggle. The three index fields are
 * shared between onCreate and the dialog callbacks, so a reopened dialog preselects the last
 * choice made while this screen is open.
 */
package org.privetro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.privetro.pro.R;

/**
 * Settings screen. Each choice is written to Prefs as soon as it is picked, with no separate save
 * step.
 */
public class PreferencesActivity extends Activity {

	/**
	 * Dialog row indexes live in fields rather than locals because the anonymous click listeners
	 * below reassign them, and Java lets inner classes assign only fields, not captured locals.
	 */
	private int checkedZoomMethod = 0;
	private int checkedSizes = 0;
	private int checkedOrientation = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// Must run before any Prefs.getInstance() call below; until the first init, getInstance
		// returns null.
		Prefs.init(getApplicationContext());
		setContentView(R.layout.settings_layout);
		
		final TextView zoomMethodView = findViewById(R.id.tv_settings_zoom_method);
		final TextView canvasSizeView = findViewById(R.id.tv_settings_canvas_size);
		final TextView orientationView = findViewById(R.id.tv_settings_canvas_orientation);

		final CheckBox cbVolumeControl = findViewById(R.id.cb_settings_volume_controls);
		final LinearLayout volumeControlsLayout = findViewById(R.id.btn_settings_volume_controls);
		final CheckBox showAlphaCheckBox = findViewById(R.id.cb_settings_show_alpha);
		final LinearLayout showAlphaLayout = findViewById(R.id.btn_settings_show_alpha);
		// Both checkboxes start from the stored booleans and default to unchecked when the key is
		// absent.
		showAlphaCheckBox.setChecked(Prefs.getInstance().getValue("PREF_SHOW_BG_ALPHA", false));
		cbVolumeControl.setChecked(Prefs.getInstance().getValue("volume_controls_enabled", false));
		TouchImpl.TouchMethod defaultMethod = TouchImpl.TouchMethod.MULTI; 
		// Seeds missing keys so the stored value is readable as a String. Zoom method values must
		// be exact TouchMethod names, because ZoomMenu parses them with valueOf.
		setDefault("zoom_method", defaultMethod.name());
		// Orientation is seeded as the String "1", so the getValue(String) read below cannot meet
		// a value of another type.
		setDefault("canvas_orientation", "1");
		final String[] zoomMethodEntries = getResources().getStringArray(R.array.zoomMethodsArray);
		final String[] zoomMethodValues = getResources().getStringArray(R.array.zoomMethodsValues);
		final String[] sizesEntries = getResources().getStringArray(R.array.sizesArray);
		final String[] sizesValues = getResources().getStringArray(R.array.sizesValues);
		final String[] orientationEntries = getResources().getStringArray(R.array.orientationArray);
		final String[] orientationValues = getResources().getStringArray(R.array.orientationValues);
		
		// Finds the position of the stored value in the values array. If no entry matches,
		// checkedZoomMethod keeps its initial 0 and the first entry is preselected.
		String savedMethod = Prefs.getInstance().getValue("zoom_method", defaultMethod.name());
		for (int i = 0; i < zoomMethodValues.length; i++){
			if(zoomMethodValues[i].equals(savedMethod)){
				checkedZoomMethod = i;
				break;
			}
		}
		// Canvas size is never seeded, so with no stored value the lookup usually finds nothing
		// and the first size entry is preselected.
		String savedSize = Prefs.getInstance().getValue("canvas_size", "");
		for (int i = 0; i < sizesValues.length; i++){
			if(sizesValues[i].equals(savedSize)){
				checkedSizes = i;
				break;
			}
		}
		String savedOrientation = Prefs.getInstance().getValue("canvas_orientation", "1");
		for (int i = 0; i < orientationValues.length; i++){
			if(orientationValues[i].equals(savedOrientation)){
				checkedOrientation = i;
				break;
			}
		}
		
		zoomMethodView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(PreferencesActivity.this);
				builder.setTitle(R.string.zoom_method);
				builder.setSingleChoiceItems(zoomMethodEntries, checkedZoomMethod, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Records the pick before writing it, so reopening the dialog highlights
						// the saved entry.
						checkedZoomMethod = which;
						Prefs.getInstance().setValue("zoom_method", zoomMethodValues[checkedZoomMethod]);
						dialog.dismiss();
					}
				});
				builder.setNegativeButton(R.string.button_close, null);
				builder.create().show();
			}
		});
		
		canvasSizeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(PreferencesActivity.this);
				builder.setTitle(R.string.canvas_size);
				builder.setSingleChoiceItems(sizesEntries, checkedSizes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						checkedSizes = which;
						// The new size is stored before the warning is shown, so dismissing the
						// warning does not undo the choice.
						Prefs.getInstance().setValue("canvas_size", sizesValues[checkedSizes]);
						dialog.dismiss();
						// Second dialog that only shows the resize warning; its OK button just
						// closes it.
						AlertDialog.Builder builder = new AlertDialog.Builder(PreferencesActivity.this);
						builder.setMessage(R.string.warning_before_resize);
						builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
					
						});
						// Skips the warning while the activity is finishing, and the try/catch
						// logs any failure to show it instead of letting it crash the screen.
						if (!isFinishing()) {
							try {
								builder.create().show();
							} catch (Exception e) {
								Log.wtf("Privetro", "Exception caught", e);
							}
						}
					}
				});
				builder.setNegativeButton(R.string.button_close, null);
				builder.create().show();
			}
		});
		
		orientationView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(PreferencesActivity.this);
				builder.setTitle(R.string.orientation);
				builder.setSingleChoiceItems(orientationEntries, checkedOrientation, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						checkedOrientation = which;
						Prefs.getInstance().setValue("canvas_orientation", orientationValues[checkedOrientation]);
						dialog.dismiss();
					}
				});
				builder.setNegativeButton(R.string.button_close, null);
				builder.create().show();
			}
		});
		
		volumeControlsLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the whole row flips the checkbox first and then stores its new state, so
				// the saved value always matches what is shown.
				cbVolumeControl.setChecked(!cbVolumeControl.isChecked());
				Prefs.getInstance().setValue("volume_controls_enabled", cbVolumeControl.isChecked());
			}
		});

		showAlphaLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAlphaCheckBox.setChecked(!showAlphaCheckBox.isChecked());
				Prefs.getInstance().setValue("PREF_SHOW_BG_ALPHA", showAlphaCheckBox.isChecked());
			}
		});
	}
	
	/**
	 * Writes a String default when the key is missing, or when it holds another type, which makes
	 * SharedPreferences.getString throw ClassCastException. An existing String value is left as it
	 * is.
	 */
	private void setDefault(String key, String value) {
		try {
			if (Prefs.getInstance().getValue(key, null) == null) {
				Prefs.getInstance().setValue(key, value);
			}
		} catch (ClassCastException e) {
			Prefs.getInstance().setValue(key, value);
		}
	}

}
