/*
 * Round-trips a HistoryState through standard Java object streams and checks that size, paint
 * colour, stroke width and settings come back equal. It runs under Robolectric, so Paint and Point
 * work off a device.
 */
package org.privetro.surface;

import android.graphics.Paint;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.HashMap;

import junit.framework.Assert;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HistoryStateTest {
	@Test
	public void testSirialization() throws IOException, ClassNotFoundException {
		HistoryState testState = new HistoryState();
		testState.size.set(640, 480);
		// Arbitrary color and width, which must survive the round trip.
		testState.background.setColor(0xF88457C2);
		testState.background.setStrokeWidth(24F);
		HashMap<Integer, Object> settings = new HashMap<Integer, Object>();
		HashMap<String, String> str = new HashMap<String, String>();
		str.put("key", "value");
		// A nested map checks that readObject restores nested serializable values in settings.
		settings.put(56, str);
		// Replaces the constructor's empty map, so the nested map is what gets written.
		testState.settings = settings;

		// Round trip through a real temp file with standard object streams.
		File tempFile = File.createTempFile("testFile", null);
		Object readedObj;
		try (OutputStream out = new FileOutputStream(tempFile);
				ObjectOutputStream objectOut = new ObjectOutputStream(out)) {
			// HistoryState is Externalizable, so this calls writeExternal; readObject later needs
			// the public no-arg constructor before readExternal.
			objectOut.writeObject(testState);
		}
		try (InputStream in = new FileInputStream(tempFile);
				ObjectInputStream objectIn = new ObjectInputStream(in)) {
			readedObj = objectIn.readObject();
		} finally {
			// The file is deleted whether or not reading succeeds.
			tempFile.delete();
		}
		Assert.assertTrue(readedObj instanceof HistoryState);
		HistoryState historyState = (HistoryState) readedObj;

		// Point equality compares x and y, so 640x480 must come back exactly.
		Assert.assertEquals(testState.size, historyState.size);
		Paint background = historyState.background;
		Assert.assertEquals(testState.background.getColor(), background.getColor());
		// A delta of 0 requires the exact float, which writeFloat and readFloat preserve.
		Assert.assertEquals(testState.background.getStrokeWidth(), background.getStrokeWidth(), 0f);
		Assert.assertEquals(testState.settings, historyState.settings);

	}

}
