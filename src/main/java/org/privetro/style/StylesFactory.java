/*
 * Hands out one shared brush instance per id, creating it on first request and keeping it in a
 * static map, and gives the resource ids for each brush's icon and name. saveState and
 * restoreState walk only the brushes created so far, so each can store or reload its own stroke
 * data in a HistoryState; brushes not yet created are skipped.
 */
package org.privetro.style;

import java.util.HashMap;
import java.util.Map;

import org.privetro.Style;
import org.privetro.pro.R;
import org.privetro.surface.HistoryState;

/**
 * The brushes by id. Each style is made once and kept, with its stroke state, until clearCache().
 */
public final class StylesFactory {
	public static final int PIXEL = 1;
	public static final int FUR = 2;
	public static final int LONGFUR = 3;
	public static final int RIBBON = 4;
	public static final int CIRCLES = 5;
	public static final int GRID = 6;
	public static final int ERASER = 7;

	/**
	 * The fixed brush order; each id here has an entry in both maps below.
	 */
	public static final int[] BRUSHES = {PIXEL, FUR, LONGFUR, RIBBON, CIRCLES, GRID, ERASER};
	public static final Map<Integer, Integer> BRUSH_ICONS = new HashMap<>();
	public static final Map<Integer, Integer> BRUSHES_NAMES = new HashMap<>();

	static {
		BRUSH_ICONS.put(PIXEL, R.drawable.brush_pixel);
		BRUSH_ICONS.put(FUR, R.drawable.brush_fur);
		BRUSH_ICONS.put(LONGFUR, R.drawable.brush_longfur);
		BRUSH_ICONS.put(RIBBON, R.drawable.brush_ribbon);
		BRUSH_ICONS.put(CIRCLES, R.drawable.brush_circles);
		BRUSH_ICONS.put(GRID, R.drawable.brush_grid);
		BRUSH_ICONS.put(ERASER, R.drawable.brush_eraser);
		BRUSHES_NAMES.put(PIXEL, R.string.brush_pixel);
		BRUSHES_NAMES.put(FUR, R.string.brush_fur);
		BRUSHES_NAMES.put(LONGFUR, R.string.brush_longfur);
		BRUSHES_NAMES.put(RIBBON, R.string.brush_ribbon);
		BRUSHES_NAMES.put(CIRCLES, R.string.brush_circles);
		BRUSHES_NAMES.put(GRID, R.string.brush_grid);
		BRUSHES_NAMES.put(ERASER, R.string.brush_eraser);
	}

	private static final Map<Integer, Style> CACHE = new HashMap<>();

	private StylesFactory() {
	}

	/**
	 * Any id other than the six listed cases, PIXEL included, gets a PixelStyle, cached under the
	 * id asked for. So getStyle(99) and getStyle(PIXEL) give two separate instances.
	 */
	public static Style getStyle(int id) {
		Style style = CACHE.get(id);
		if (style == null) {
			switch (id) {
				case FUR:
					style = new FurStyle();
					break;
				case LONGFUR:
					style = new LongfurStyle();
					break;
				case RIBBON:
					style = new RibbonStyle();
					break;
				case CIRCLES:
					style = new CirclesStyle();
					break;
				case GRID:
					style = new GridStyle();
					break;
				case ERASER:
					style = new EraserStyle();
					break;
				default:
					style = new PixelStyle();
					break;
			}
			CACHE.put(id, style);
		}
		return style;
	}

	public static void clearCache() {
		// Drops every instance along with its stroke data; the next getStyle for an id makes a
		// fresh one.
		CACHE.clear();
	}

	public static void saveState(HistoryState state) {
		for (Style style : CACHE.values()) {
			style.saveState(state);
		}
	}

	public static void restoreState(HistoryState state) {
		// A brush first created after this call does not receive the restored state.
		for (Style style : CACHE.values()) {
			style.restoreState(state);
		}
	}
}
