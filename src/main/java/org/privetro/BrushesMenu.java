/*
 * Shows each brush style in StylesFactory.BRUSHES as an icon button in a grid and marks the one
 * matching the surface's current style as active. A tap switches the surface to that style, moves
 * the active mark to the tapped button and asks the listener to close the menu. start() must run
 * before the grid is shown, because the adapter reads mContext and mSurface for every cell.
 */
package org.privetro;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import org.privetro.pro.R;
import org.privetro.style.StylesFactory;
import org.privetro.surface.Surface;
import org.privetro.widget.SImageButton;

public class BrushesMenu extends RelativeLayout {

	private Privetro mContext;
	private Surface mSurface;
	private ViewListener listener = null;


	public BrushesMenu(Context context) {
		super(context);
		initView(context);
	}

	private void initView(Context context) {
		LayoutInflater.from(context).inflate(R.layout.brushes_menu, this);
	}

	public void setListener(ViewListener listener) {
		this.listener = listener;
	}

	public interface ViewListener {
		void onClose();
	}

	public void start(Privetro context, Surface surface) {
		this.mContext = context;
		this.mSurface = surface;
		final GridView list = findViewById(R.id.brushes);
		final BrushesAdapter adapter = new BrushesAdapter();
		list.setAdapter(adapter);
	}

	class BrushesAdapter extends BaseAdapter {
		/**
		 * Holds every button getView creates, so a tap can clear the active mark on all of them.
		 * Recycled buttons are reused without being added again.
		 */
		final List<SImageButton> buttons = new ArrayList<>();

		public BrushesAdapter() {

		}

		@Override
		public int getCount() {
			return StylesFactory.BRUSHES.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final SImageButton selectedButton;
			if (convertView == null) {
				selectedButton = new SImageButton(mContext);
				buttons.add(selectedButton);
				selectedButton.setTextAppearance(parent.getContext(), R.style.SButton);
			} else {
				selectedButton = (SImageButton) convertView;
			}
			final int brush = StylesFactory.BRUSHES[position];
			// The active state is recomputed on each bind, because a recycled button can still
			// carry the mark from another brush.
			selectedButton.setActive(mSurface.getCurrentStyleId() == brush);
			selectedButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mSurface.setStyleId(brush);
					for (SImageButton button : buttons) {
						button.setActive(false);
					}
					selectedButton.setActive(true);
					if (listener != null) {
						listener.onClose();
					}
				}
			});
			selectedButton.setImage(StylesFactory.BRUSH_ICONS.get(brush));
			// The name is looked up by brush id and shown in lower case.
			selectedButton.setText(mContext.getString(StylesFactory.BRUSHES_NAMES.get(brush)).toLowerCase());
			return selectedButton;
		}

	}

}
