/*
 * Compares FArray with ArrayList<Float> over ten million random floats. Some add and read tests
 * run with no assertions. Others check element-by-element equality, indexed lookup, appending past
 * a full row, serialization through piped streams, and cloning.
 */
package org.privetro.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

import org.junit.Assert;
import org.junit.Test;

public class FArrayTest {
	/**
	 * Ten million floats fill exactly 10,000 FArray rows.
	 */
	private static final int NUM = 10_000_000;

	@Test
	public void testImplAdd() {
		FArray fArray = new FArray();

		populate(fArray);
	}

	@Test
	public void testImplRead() {
		FArray fArray = new FArray();

		populate(fArray);

		FArray.Iterator iterator = fArray.iterator();
		while (iterator.hasNext()) {
			iterator.next();
		}
	}

	/**
	 * Starting from one row, each `Iterator.add` raises `size` by one and lets `put` append a row
	 * every 1000 writes.
	 */
	private void populate(FArray fArray) {
		FArray.Iterator iterator = fArray.iterator();

		Random rand = new Random();
		for (int i = 0; i < NUM; i++) {
			iterator.add(rand.nextFloat());
		}
	}

	@Test
	public void testListAdd() {
		ArrayList<Float> list = new ArrayList<>();

		populate(list);
	}

	@Test
	public void testListRead() {
		ArrayList<Float> list = new ArrayList<>();

		populate(list);

		for (Float aList : list) {

		}
	}

	private void populate(ArrayList<Float> list) {
		Random rand = new Random();
		for (int i = 0; i < NUM; i++) {
			list.add(rand.nextFloat());
		}
	}

	@Test
	public void testImpl() {
		ArrayList<Float> list = new ArrayList<>();
		populate(list);

		FArray fArray = new FArray();
		FArray.Iterator fArrayAdd = fArray.iterator();
		for (float f : list) {
			fArrayAdd.add(f);
		}

		Assert.assertEquals(list.size(), fArray.size());

		FArray.Iterator fArrayIter = fArray.iterator();
		Iterator<Float> listIterator = list.iterator();

		// Loops while either side has elements; a length mismatch fails before `next` could throw.
		while (fArrayIter.hasNext() || listIterator.hasNext()) {
			if (listIterator.hasNext() != fArrayIter.hasNext()) {
				Assert.fail();
			}

			Assert.assertEquals(listIterator.hasNext(), fArrayIter.hasNext());

			float expected = listIterator.next();
			float got = fArrayIter.next();
			if (expected != got) {
				Assert.fail();
			}
		}

		Assert.assertEquals(listIterator.hasNext(), fArrayIter.hasNext());

		Random rand = new Random();
		int randIndex = rand.nextInt(list.size());

		checkIndex(list, fArray, randIndex);

		float val = rand.nextFloat();

		list.add(val);
		// Size 10,000,000 maps to row 10,000, column 0, one past the last row, so `put` must
		// append a row here.
		fArray.add(val);

		checkIndex(list, fArray, list.size() - 1);
	}

	private void checkIndex(ArrayList<Float> list, FArray fArray, int randIndex) {
		float expected = list.get(randIndex);
		float got = fArray.get(randIndex);
		// Exact equality is expected because values are only copied, never computed.
		Assert.assertTrue(expected == got);
	}

	@Test
	public void testImplSerialize() throws IOException, ClassNotFoundException {
		FArray fArray = new FArray();

		populate(fArray);

		PipedInputStream pin = new PipedInputStream();
		PipedOutputStream pout = new PipedOutputStream(pin);

		final ObjectOutputStream objectOS = new ObjectOutputStream(pout);
		// `ObjectOutputStream`'s constructor has already written the stream header, so this
		// constructor, which reads that header, does not block.
		ObjectInputStream objectIS = new ObjectInputStream(pin);

		// The pipe buffer is bounded, so writing on this thread while reading on the other keeps
		// both ends moving.
		new Thread() {
			@Override
			public void run() {
				try {
					objectOS.writeObject(fArray);
					objectOS.close();
				} catch (IOException ignored) {
				}
			}
		}.start();

		FArray unserialized = (FArray) objectIS.readObject();

		// Both sides hold 10,000 rows: the writer's rows grew on demand, and `readObject` calls
		// `expand(10,000,000)`, which gives ceil(10,000) rows.
		assertEquals(fArray, unserialized);
	}

	@Test
	public void testListSerialize() throws IOException, ClassNotFoundException {
		final ArrayList<Float> list = new ArrayList<>();

		populate(list);

		PipedInputStream pin = new PipedInputStream();
		PipedOutputStream pout = new PipedOutputStream(pin);

		final ObjectOutputStream objectOS = new ObjectOutputStream(pout);
		ObjectInputStream objectIS = new ObjectInputStream(pin);

		new Thread() {
			@Override
			public void run() {
				try {
					objectOS.writeObject(list);
					objectOS.close();
				} catch (IOException ignored) {
				}
			}
		}.start();

		objectIS.readObject();
	}

	@Test
	public void testImplClone() throws CloneNotSupportedException {
		FArray fArray = new FArray();

		populate(fArray);
		FArray clone = fArray.clone();

		assertEquals(fArray, clone);
	}

	/**
	 * Compares whole rows, including slots past `size`, so the copy must match the row layout, not
	 * just the values.
	 */
	private void assertEquals(FArray expected, FArray got) {
		Assert.assertEquals(expected.size, got.size);

		Assert.assertEquals(expected.rows.length, got.rows.length);

		for (int i = 0; i < expected.rows.length; i++) {
			// A delta of 0 requires every float to match exactly.
			Assert.assertArrayEquals((float[]) expected.rows[i], (float[]) got.rows[i], 0f);
		}

	}

}
