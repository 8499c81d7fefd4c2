/*
 * Round-trips HistoryState through FileHelper: an autosave writes a .png and a .skr into the app's
 * privetro folder, and read or getSavedState rebuild the state with its size taken from the image.
 * The tests cover which file getSavedState picks without an autosave, a damaged or missing file,
 * and a state file whose class names carry the other package prefix.
 */
package org.privetro;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import com.google.common.io.Files;
import com.google.common.primitives.Bytes;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.privetro.surface.HistoryState;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FileHelperTest {
	private FileHelper fileHelper;
	private File dir;

	@Before
	public void setUp() throws Exception {
		Privetro activity = PrivetroTest.startPastCreatePanel();
		fileHelper = activity.getFileHelper();
		dir = new File(activity.getFilesDir(), "privetro");
	}

	private static HistoryState state(int bgColor, Uri background) {
		HistoryState state = new HistoryState();
		// Key 20 holds the given colour, and each test checks it in the state read back.
		state.settings.put(20, bgColor);
		state.backgroundFilePath = background;
		return state;
	}

	private static Bitmap bitmap() {
		return Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
	}

	@Test
	public void savedStateReadsBackWithTheImageSizeAndAutosaveComesFirst() throws Exception {
		Uri background = Uri.fromFile(new File(dir, "background_x.jpg"));
		fileHelper.autoSave(state(Color.BLUE, background), bitmap());

		HistoryState read = fileHelper.getSavedState();
		assertEquals(30, read.size.x);
		assertEquals(20, read.size.y);
		assertEquals(Color.BLUE, read.settings.get(20));
		assertEquals(background, read.backgroundFilePath);

		// Without an autosave the newest drawing is read, not an older one, a picture or a preview.
		Files.copy(new File(dir, "autosave.png"), new File(dir, "image_2026-01-01_000000.png"));
		// This copy has the later name but is a picture, and the older image has no .skr, so only
		// the renamed drawing can give BLUE.
		Files.copy(new File(dir, "autosave.png"), new File(dir, "background_2026-12-16_090000.png"));
		new File(dir, "autosave.skr").renameTo(new File(dir, "image_2026-12-16_090000.skr"));
		new File(dir, "autosave.png").renameTo(new File(dir, "image_2026-12-16_090000.png"));
		read = fileHelper.getSavedState();
		assertEquals(Color.BLUE, read.settings.get(20));
	}

	@Test
	public void aBrokenStateFileGivesAnEmptyStateAndNoImageGivesNone() throws Exception {
		fileHelper.autoSave(state(Color.BLUE, null), bitmap());
		Files.write(new byte[]{1, 2, 3}, new File(dir, "autosave.skr"));
		HistoryState read = fileHelper.read(Uri.fromFile(new File(dir, "autosave.png")));
		// The size still comes from the image, but the unreadable state leaves the settings empty.
		assertEquals(30, read.size.x);
		assertTrue(read.settings.isEmpty());

		new File(dir, "autosave.png").delete();
		assertEquals(null, fileHelper.read(Uri.fromFile(new File(dir, "autosave.png"))));
	}

	@Test
	public void aStateFileOfTheOtherVersionsPackagesReads() throws Exception {
		// The RED autosave provides the .png that read() needs; its .skr is then replaced, so
		// GREEN can come only from the rewritten stream.
		fileHelper.autoSave(state(Color.RED, null), bitmap());
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(state(Color.GREEN, null));
		}
		// The class name is written as a length and its UTF-8 bytes.
		byte[] stream = bytes.toByteArray();
		byte[] name = "org.privetro.surface.HistoryState".getBytes(StandardCharsets.UTF_8);
		byte[] oldName = "org.privetro.pro.surface.HistoryState".getBytes(StandardCharsets.UTF_8);
		int at = Bytes.indexOf(stream, name);
		ByteArrayOutputStream old = new ByteArrayOutputStream();
		// The two bytes before the name hold its length, high byte first. 37 fits in the low byte,
		// so 0 and 37 replace 0 and 33.
		old.write(stream, 0, at - 2);
		old.write(0);
		old.write(oldName.length);
		old.write(oldName);
		// Everything after the old name is copied unchanged, so only the class name in the stream
		// differs.
		old.write(stream, at + name.length, stream.length - at - name.length);
		Files.write(old.toByteArray(), new File(dir, "autosave.skr"));

		HistoryState read = fileHelper.read(Uri.fromFile(new File(dir, "autosave.png")));
		assertEquals(Color.GREEN, read.settings.get(20));
	}
}
