/*
 * Lets the user edit a working copy of a brush Paint and hand it back on Accept. The colour wheel,
 * with brightness and alpha sliders, writes each picked colour into mPaint and the preview. The
 * width spinner writes the stroke width. A row of saved colours from Prefs reloads the wheel when
 * tapped. start() copies the caller's paint into mPaint and mOldPaint and fills the saved-colour
 * row and the spinner. Accept puts the current colour at the front of the saved list, gives the
 * listener a copy of mPaint and makes mOldPaint match it; Cancel only returns to the colour picker
 * menu.
 */
package org.privetro;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import io.github.japskiddin.colorpickerview.ColorEnvelope;
import io.github.japskiddin.colorpickerview.ColorPickerView;
import io.github.japskiddin.colorpickerview.listeners.ColorEnvelopeListener;
import io.github.japskiddin.colorpickerview.sliders.AlphaSlideBar;
import io.github.japskiddin.colorpickerview.sliders.BrightnessSlideBar;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.privetro.colorpicker.BrushView;
import org.privetro.colorpicker.Picker;
import org.privetro.colorpicker.PreviewView;
import org.privetro.pro.R;
import org.privetro.surface.Surface;
import org.privetro.util.Tools;

/**
 * Panel for picking a brush colour and width. start() must run before any button is used, because
 * the handlers read mPaint, mOldPaint, mListener and mPrivetro, which start() sets.
 */
public class BrushesColorPickerDialog extends RelativeLayout {

	protected Privetro mPrivetro;
	/**
	 * Working copy changed by the wheel and the spinner; it leaves this panel only on Accept, and
	 * only as a copy.
	 */
	protected Paint mPaint;
	/**
	 * The paint as it was at start() or at the last Accept; start() hands this object to the
	 * preview as its comparison paint.
	 */
	protected Paint mOldPaint;
	protected Picker.OnColorChangedListener mListener;
	protected Surface mSurface;

	private ColorPickerView colorPickerView;
	private LinearLayout colorsLayout;
	private Spinner spinner;
	private PreviewView previewView;
	private TextView tvColorCode;

	public BrushesColorPickerDialog(Context context) {
		super(context);
		initView(context);
	}

	private void initView(Context context) {
		View view = LayoutInflater.from(context).inflate(R.layout.brushes_color_picker, this);


		colorsLayout = findViewById(R.id.saved_colors);
		tvColorCode = findViewById(R.id.tv_color_code);
		previewView = findViewById(R.id.preview_new);
		colorPickerView = findViewById(R.id.colorPickerView);
		final AlphaSlideBar alphaSlideBar = findViewById(R.id.alphaSlideBar);
		final BrightnessSlideBar brightnessSlideBar = findViewById(R.id.brightnessSlide);
		colorPickerView.attachBrightnessSlider(brightnessSlideBar);
		colorPickerView.attachAlphaSlider(alphaSlideBar);


		Button button_accept = view.findViewById(R.id.picker_button_accept);
		button_accept.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The newest colour goes to index 0. If the list already held 10, adding makes 11
				// and removing index 10 drops the oldest, so repeated accepts keep ten entries.
				List<Integer> colorList = Prefs.getInstance().getColorList();
				colorList.add(0, colorPickerView.getColor());
				if (colorList.size() > 10) {
					colorList.remove(colorList.size() - 1);
				}
                Prefs.getInstance().setColorList(colorList);
				// The listener gets a fresh Paint, so later edits in this panel do not change what
				// it stores. mOldPaint then matches what was accepted.
				mListener.colorChanged(new Paint(mPaint));
				mOldPaint.set(mPaint);
				mPrivetro.showColorPickerMenu();
			}
		});
		Button button_cancel = view.findViewById(R.id.picker_button_cancel);
		button_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Nothing needs undoing, because start() copied the caller's paint and the edits
				// went only into mPaint.
				mPrivetro.showColorPickerMenu();
			}
		});
		spinner = view.findViewById(R.id.brushes_width);

		colorPickerView.setColorListener(new ColorEnvelopeListener() {
			@Override
			public void onColorSelected(ColorEnvelope colorEnvelope, boolean fromUser) {
				// The '#' prefix gives the shown code the form that the hex dialog's pattern
				// requires.
				String hex = "#" + colorEnvelope.getHexCode();
				tvColorCode.setText(hex);
				mPaint.setColor(colorEnvelope.getColor());
				previewView.setColor(mPaint);
			}
		});
		tvColorCode.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showColorDialog();
			}
		});
	}


	private void showColorDialog() {
		// Accepts '#' followed by exactly 3, 6 or 8 hex digits. The whole text must match, because
		// matches() is used below.
		final Pattern colorPattern = Pattern.compile("#([0-9a-fA-F]{3}|[0-9a-fA-F]{6}|[0-9a-fA-F]{8})");
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
		View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_select_color, null, false);
		alertDialog.setView(view);
		final EditText etColorCode = view.findViewById(R.id.et_color_code);
		alertDialog.setNegativeButton(R.string.cancel, null);
		alertDialog.setPositiveButton(R.string.select, null);
		final AlertDialog dialog = alertDialog.create();
		// The positive handler is set after show() because getButton returns null before then.
		// Replacing the button's listener this way also keeps the dialog open on bad input, so the
		// user can correct it.
		dialog.show();

		etColorCode.setText("#" + colorPickerView.getColorEnvelope().getHexCode());

		dialog.getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (TextUtils.isEmpty(etColorCode.getText().toString())) {
					Toast.makeText(getContext(), getContext().getString(R.string.error_field_empty), Toast.LENGTH_LONG).show();
					return;
				}
				if (!colorPattern.matcher(etColorCode.getText().toString()).matches()) {
					Toast.makeText(getContext(), R.string.error_hex_color_format, Toast.LENGTH_LONG).show();
					return;
				}
				int color;
				// The pattern also lets through three-digit codes such as '#abc', which
				// Color.parseColor rejects with IllegalArgumentException. That case ends here with
				// the same format error.
				try {
					color = Color.parseColor(etColorCode.getText().toString());
				} catch (IllegalArgumentException e) {
					Toast.makeText(getContext(), R.string.error_hex_color_format, Toast.LENGTH_LONG).show();
					return;
				}
				// Loads the typed colour into the wheel; the dialog closes only after a successful
				// parse.
				colorPickerView.setInitialColor(color);
				dialog.dismiss();
			}
		});

	}

	public void start(Privetro context,
					  Surface surface,
					  Picker.OnColorChangedListener listener,
					  Paint paint) {
		initColorList();
		// Both are copies, so nothing done in this panel reaches the caller's paint before Accept.
		mPaint = new Paint(paint);
		mOldPaint = new Paint(paint);

		mPrivetro = context;
		mListener = listener;
		mSurface = surface;


		previewView.setOldPaint(mOldPaint);
		colorPickerView.setInitialColor(paint.getColor());
		String[] brush_names = getContext().getResources().getStringArray(R.array.brush_width_name);
		final int[] brush_values = getContext().getResources().getIntArray(R.array.brush_width_value);
		BrushWidthAdapter adapter = new BrushWidthAdapter(getContext(), R.layout.brush_width_spinner, brush_names, brush_values);
		// Removes the listener left by an earlier start() before the adapter is replaced, then
		// sets a new one bound to this call's brush_values.
		spinner.setOnItemSelectedListener(null);
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				mPaint.setStrokeWidth(brush_values[position]);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		// binarySearch assumes brush_values is sorted ascending. The width is cast to int, so 4.0
		// and 4.5 both look up 4. A width not in the array gives a negative index, and the spinner
		// keeps its current selection.
		int index = Arrays.binarySearch(brush_values, (int) mPaint.getStrokeWidth());
		if (index > -1) {
			spinner.setSelection(index);
		}
	}


	private void initColorList() {
		// Removes swatches from an earlier start(), so each call shows the saved list once.
		colorsLayout.removeAllViews();
		for (int color : Prefs.getInstance().getColorList()) {
			ImageView iv = new ImageView(getContext());
			iv.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.color_flag));
			// A 100×100 bitmap filled with the colour; FIT_XY stretches it over the full-width, 40
			// dp tall view.
			Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			canvas.drawColor(color);
			iv.setImageBitmap(bitmap);
			iv.setScaleType(ImageView.ScaleType.FIT_XY);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Tools.dpToPx(40));
			params.topMargin = Tools.dpToPx(4);
			params.bottomMargin = Tools.dpToPx(4);

			iv.setPadding(Tools.dpToPx(2), Tools.dpToPx(2), Tools.dpToPx(2), Tools.dpToPx(2));
			iv.setLayoutParams(params);
			iv.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					// A tap only loads the colour into the wheel; nothing is saved until Accept.
					colorPickerView.setInitialColor(color);
				}
			});

			colorsLayout.addView(iv);
		}
	}

	/**
	 * Spinner adapter that shows each width name beside a BrushView line drawn at that width.
	 * brushNames and brushValues are read at the same position, so they must be the same length.
	 */
	public static class BrushWidthAdapter extends ArrayAdapter<String> {

		private final String[] brushNames;
		private final int[] brushValues;

		public BrushWidthAdapter(Context ctx, int item, String[] brushNames, int[] brushValues) {
			super(ctx, item, brushNames);
			this.brushNames = brushNames;
			this.brushValues = brushValues;
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated for every drop-down item, and convertView is ignored.
			@SuppressLint("ViewHolder") View view = LayoutInflater.from(getContext()).inflate(R.layout.brush_width_spinner_item, parent, false);
			TextView text = view.findViewById(R.id.text1);
			text.setText(brushNames[position]);
			BrushView brushView = view.findViewById(R.id.line1);
			brushView.setStrokeWidth(brushValues[position]);
			return view;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			View item = convertView;
			if (item == null) {
				item = inflater.inflate(R.layout.brush_width_spinner, parent, false);
			}
			TextView textView = item.findViewById(R.id.text1);
			textView.setText(brushNames[position]);
			BrushView brushView = item.findViewById(R.id.line1);
			// The width is set only when the closed-spinner layout contains a line1 view.
			if (brushView != null) {
				brushView.setStrokeWidth(brushValues[position]);
			}
			return item;
		}
	}

}
