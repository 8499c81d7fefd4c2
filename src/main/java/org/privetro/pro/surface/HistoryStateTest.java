package org.privetro.pro.surface;

import android.os.MemoryFile;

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

public class HistoryStateTest {
	@Test
	public void testSirialization() throws IOException, ClassNotFoundException {
		// Mostly zero bytes with two marked positions, so lost or shifted content shows up.
		byte[] data = new byte[3456];
		data[0] = 'f';
		data[543] = '4';

		HistoryState testState = new HistoryState();

		testState.file = new MemoryFile("test", data.length);
		testState.file.writeBytes(data, 0, 0, data.length);
		// Arbitrary color and width, which must survive the round trip.
		testState.background.setColor(0xF88457C2);
		testState.background.setStrokeWidth(24F);
		HashMap<Integer, Object> settings = new HashMap<Integer, Object>();
		HashMap<String, String> str = new HashMap<String, String>();
		str.put("key", "value");
		// A nested map checks that readObject restores nested serializable values in settings.
		settings.put(56, str);
		testState.settings = settings;

		// Round trip through a real temp file with standard object streams.
		File tempFile = File.createTempFile("testFile", null);
		OutputStream out = new FileOutputStream(tempFile);
		ObjectOutputStream objectOut = new ObjectOutputStream(out);
		objectOut.writeObject(testState);

		InputStream in = new FileInputStream(tempFile);
		ObjectInputStream objectIn = new ObjectInputStream(in);
		Object readedObj = objectIn.readObject();
		Assert.assertTrue(readedObj instanceof HistoryState);
		HistoryState historyState = (HistoryState) readedObj;

		byte[] readedData = new byte[historyState.file.length()];
		historyState.file.readBytes(readedData, 0, 0, readedData.length);
		Assert.assertEquals(readedData, data);
		Assert.assertEquals(testState.background, historyState.background);
		Assert.assertEquals(testState.settings, historyState.settings);

	}

}
