/*
 * Keeps undo/redo history for the drawing surface in a static five-slot CircularQueue of
 * HistoryState snapshots, shared by every HistoryHelper. saveState copies the bitmap given to
 * initBitmap, the style state, the background colour and the background file into a new state and
 * pushes it. undo and redo move the queue cursor, and restoreState rebuilds the surface from the
 * chosen state.
 */
package org.privetro.surface;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;

import org.privetro.OutOfMemoryException;
import org.privetro.RetryOnOutOfMemory;
import org.privetro.style.StylesFactory;
import org.privetro.util.CircularQueue;

public class HistoryHelper {
	private final Surface mSurface;
	private Bitmap mBitmap;
	public static final CircularQueue<HistoryState> QUEUE = new CircularQueue<HistoryState>(5);

	public void initBitmap(Bitmap bitmap) {
		mBitmap = bitmap;
	}

	public HistoryHelper(Surface drawView) {
		mSurface = drawView;
	}

	public void saveState() {
		// Releases the memory file of any state stored just past the current index before the new
		// state is pushed.
		HistoryState nextState = QUEUE.get(QUEUE.getCurrentIndex() + 1);
		if (nextState != null) {
			nextState.clean();
		}
		HistoryState historyState = new HistoryState();
		saveState(historyState);
		QUEUE.push(historyState);
	}

	public boolean isEmpty() {
		return QUEUE.isEmpty();
	}

	private void saveState(final HistoryState state) {
		if (mBitmap != null) {
			new RetryOnOutOfMemory<Void>(){

				@Override
				public Void memoryConsumingOperation() throws OutOfMemoryError, InvocationTargetException, OutOfMemoryException {
					// The queue's current index, read before the push, becomes part of the memory
					// file name.
					state.writeBitmap(mBitmap, QUEUE.getCurrentIndex());
					return null;
				}	
				
			}.runNoException();
			
			
			StylesFactory.saveState(state);
			state.settings.put(20, mSurface.getBgColor());
			state.backgroundFilePath = mSurface.getBackgroundFile();
			
			Log.d("Privetro", "Surface state successfully saved");
		}
	}

	public void undo() {
		if (QUEUE.isPrevAvailable()) {
			restoreState(QUEUE.prev());
		}
	}

	public void redo() {
		if (QUEUE.isNextAvailable()) {
			restoreState(QUEUE.next());
		}
	}

	public void clear() {
		QUEUE.clear();
	}

	public void putState(HistoryState historyState) {
		QUEUE.push(historyState);
		restoreState(historyState);
	}

	private void restoreState(final HistoryState state) {
		// The surface gets a new bitmap of the saved size before the pixels are copied into
		// mBitmap.
		mSurface.newBitmap(state.size.x, state.size.y);

		new RetryOnOutOfMemory<Void>(){

			@Override
			public Void memoryConsumingOperation() throws OutOfMemoryError, InvocationTargetException, OutOfMemoryException {
				state.readBitmap(mBitmap);
				return null;
			}

		}.runNoException();

		StylesFactory.restoreState(state);
		// Key 20 holds the background colour; states saved without it get PreviewThread's rule.
		Object bgColor = state.settings.get(20);
		// For example, a state without key 20 and with a null background path restores white, and
		// one with a path set restores transparent.
		mSurface.setBgColor(bgColor != null ? (int) bgColor
				: state.backgroundFilePath == null ? Color.WHITE : Color.TRANSPARENT);
		mSurface.setBackgroundFile(state.backgroundFilePath);
		Log.d("Privetro", "Surface state successfully restored");
	}

	public HistoryState getCurrentState() {
		return QUEUE.current();
	}
}
