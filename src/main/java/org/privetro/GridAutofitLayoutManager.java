/*
 * Picks the column count on every layout pass from the width inside the padding.
 */
package org.privetro;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A grid with as many columns of the given width as fit the list's width, at least one.
 */
public class GridAutofitLayoutManager extends GridLayoutManager {
	private final int mColumnWidth;

	public GridAutofitLayoutManager(Context context, int columnWidth) {
		super(context, 1);
		mColumnWidth = columnWidth;
	}

	@Override
	public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		// Before the first measure the width is 0, so the span count stays as it was, 1 from the
		// constructor. For example, 1040 px inside the padding with 300 px columns gives 3.
		if (width > 0 && mColumnWidth > 0) {
			setSpanCount(Math.max(1, width / mColumnWidth));
		}
		super.onLayoutChildren(recycler, state);
	}
}
