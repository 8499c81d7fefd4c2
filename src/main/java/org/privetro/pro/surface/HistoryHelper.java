package org.privetro.pro.surface;

import android.graphics.Bitmap;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;

import org.privetro.pro.OutOfMemoryException;
import org.privetro.pro.RetryOnOutOfMemory;
import org.privetro.pro.style.StylesFactory;
import org.privetro.pro.util.CircularQueue;

public class HistoryHelper {
	private final Surface mSurface;
	private Bitmap mBitmap;
	/**
	 * Shared by every HistoryHelper instance, since it is static; holds at most 5 states.
	 */
	public static final CircularQueue<HistoryState> QUEUE = new CircularQueue<HistoryState>(5);

	public void initBitmap(Bitmap bitmap) {
		mBitmap = bitmap;
	}

	public HistoryHelper(Surface drawView) {
		mSurface = drawView;
	}

	public void saveState() {
		// Closes the memory file of the state one slot past the current index before a new state
		// is pushed.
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
		// Without a bitmap the state stays empty, yet saveState() still pushes it.
		if (mBitmap != null) {
			new RetryOnOutOfMemory(){

				@Override
				public void memoryConsumingOperation() throws OutOfMemoryError, InvocationTargetException, OutOfMemoryException {
					// The memory file is named after the index current before the push.
					state.writeBitmap(mBitmap, QUEUE.getCurrentIndex());
				}	
				
			}.runNoException();
			
			
			StylesFactory.saveState(state);
			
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

	/**
	 * Pushes the state first, so it becomes the current entry, then applies it to the surface.
	 */
	public void putState(HistoryState historyState) {
		QUEUE.push(historyState);
		restoreState(historyState);
	}

	private void restoreState(final HistoryState state) {
		// The surface is resized to the saved size before pixels are copied back, because
		// copyPixelsFromBuffer needs the buffer to hold enough bytes for the whole bitmap.
		mSurface.newBitmap(state.size.x, state.size.y);

		new RetryOnOutOfMemory(){

			@Override
			public void memoryConsumingOperation() throws OutOfMemoryError, InvocationTargetException, OutOfMemoryException {
				state.readBitmap(mBitmap);
				
			}

		}.runNoException();

		StylesFactory.restoreState(state);
		Log.d("Privetro", "Surface state successfully restored");
	}

	public HistoryState getCurrentState() {
		return QUEUE.current();
	}
}
