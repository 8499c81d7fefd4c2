/*
 * Stores a growable float list as rows of 1000-element float arrays, so growth adds one row
 * instead of copying every value. `add` and `Iterator.add` write through `put`, and `get` and
 * `Iterator.next` read, each splitting an index into row = index / 1000 and column = index % 1000.
 * Custom serialization writes the size and then each float, and `readObject` rebuilds the rows.
 */
package org.privetro.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public final class FArray implements Serializable, Cloneable {

	private static final int F_SIZE = 1000;
	private static final long serialVersionUID = -3986771937389970385L;

	transient Object[] rows;
	transient int size = 0;

	/**
	 * @param initialSize the actual initial size might be larger than requested for efficiency.
	 */
	public FArray(int initialSize) {
		expand(Math.max(1, initialSize));
	}

	public FArray() {
		this(1);
	}

	private void expand(int initialSize) {
		// Rounds up to whole rows: 2500 requested gives 3 rows, and 1 gives one row.
		int rowsCount = (int) Math.ceil(initialSize / (float) F_SIZE);
		rows = new Object[rowsCount];

		for (int i = 0; i < rowsCount; i++) {
			rows[i] = new float[F_SIZE];
		}
	}

	public void add(float f) {
		int indexR = size / F_SIZE;
		int indexC = size % F_SIZE;

		put(indexR, indexC, f);

		size += 1;
	}

	private void put(int indexR, int indexC, float f) {

		// Only one row is appended, so writes must arrive in order, at most one row past the end.
		if (indexR >= rows.length) {
			expand();
		}

		((float[]) rows[indexR])[indexC] = f;
	}

	public float get(int i) {
		int indexR = i / F_SIZE;
		int indexC = i % F_SIZE;
		return ((float[]) rows[indexR])[indexC];
	}

	public int size() {
		return size;
	}

	private void expand() {
		int newSize = rows.length + 1;
		Object[] newRows = new Object[newSize];
		System.arraycopy(rows, 0, newRows, 0, rows.length);
		newRows[newSize - 1] = new float[F_SIZE];
		rows = newRows;
	}

	@Override
	public FArray clone() {
		// `new FArray(size)` allocates ceil(size/1000) rows, or one row when size is 0.
		FArray clone = new FArray(size);

		clone.size = size;

		// the clone is sized by element count, so it may hold fewer rows than this array
		int rowCount = Math.min(rows.length, clone.rows.length);
		for (int i = 0; i < rowCount; i++) {
			float[] cols = (float[]) rows[i];
			float[] c = (float[]) clone.rows[i];
			System.arraycopy(cols, 0, c, 0, F_SIZE);
		}

		return clone;
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		// Stream format: an int count, then that many floats in index order.
		out.writeInt(size);

		for (Iterator it = iterator(); it.hasNext(); ) {
			out.writeFloat(it.next());
		}
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		int count = in.readInt();
		size = count;
		// Rows are preallocated for `count` and `size` is already set, so the `Iterator.add` calls
		// below only fill values.
		expand(size);
		Iterator it = iterator();

		for (int i = 0; i < count; i++) {
			it.add(in.readFloat());
		}
	}

	public Iterator iterator() {
		return new Iterator();
	}

	/**
	 * Inner class sharing `rows` and `size` with its `FArray`; the column starts at -1 so the
	 * first step lands on row 0, column 0.
	 */
	public class Iterator {
		private int i = 0;
		private int indexR  = 0;
		private int indexC = -1;

		public boolean hasNext() {
			return i < size;
		}

		private void iterate() {
			i += 1;
			indexC += 1;
			// After column 999 the cursor wraps to column 0 of the next row.
			if (indexC == F_SIZE) {
				indexC = 0;
				indexR += 1;
			}
		}

		public float next() {
            iterate();

			return ((float[]) rows[indexR])[indexC];
		}

		/**
		 * Overwrites in place inside the current size and grows `size` only when writing past the
		 * end.
		 */
		public void add(float f) {
			iterate();

			put(indexR, indexC, f);

			if (i > size) {
				size = i;
			}
		}

		public void reset() {
			i = 0;
			indexR  = 0;
			indexC = -1;
		}
	}
}
