/*
 * Runs PreviewThread from end to end. The activity's file helper makes three autosaves: one with a
 * red background setting, one with no setting, and one on a picture background. The first two are
 * renamed so that the next autosave does not overwrite them. The three PNG paths are queued on the
 * thread, and the listener records each preview's Robolectric draw description, which shows what
 * was painted under the drawing. Runnables posted to the thread's looper act as barriers, because
 * a looper runs its messages in order. The main looper is then idled so the results posted back to
 * it reach the listener.
 */
package org.privetro;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.privetro.cache.PreviewCache;
import org.privetro.cache.PreviewThread;
import org.privetro.surface.HistoryState;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PreviewThreadTest {

	/** Under Robolectric a bitmap's description lists what was drawn on it, in order. */
	@Test
	public void previewsPutTheSavedColourThenWhiteOrNothingUnderThePicture() throws Exception {
		Privetro activity = PrivetroTest.startPastCreatePanel();
		// The 7 x 9 PNG only has to exist as a file; its preview's description later names it as
		// "Bitmap for file:...picture.png".
		File picture = new File(activity.getCacheDir(), "picture.png");
		try (FileOutputStream out = new FileOutputStream(picture)) {
			Bitmap.createBitmap(7, 9, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		File dir = new File(activity.getFilesDir(), "privetro");
		Bitmap drawing = Bitmap.createBitmap(60, 90, Bitmap.Config.ARGB_8888);
		HistoryState coloured = new HistoryState();
		// Settings key 20 is the colour the preview must fill first, Color.RED here; the second
		// autosave leaves it unset and must come out white.
		coloured.settings.put(20, Color.RED);
		activity.getFileHelper().autoSave(coloured, drawing);
		// Every autosave writes autosave.png and autosave.skr, so each pair is renamed before the
		// next autosave replaces it; the third pair keeps its autosave name.
		new File(dir, "autosave.png").renameTo(new File(dir, "image_coloured.png"));
		new File(dir, "autosave.skr").renameTo(new File(dir, "image_coloured.skr"));
		activity.getFileHelper().autoSave(new HistoryState(), drawing);
		new File(dir, "autosave.png").renameTo(new File(dir, "image_white.png"));
		new File(dir, "autosave.skr").renameTo(new File(dir, "image_white.skr"));
		HistoryState onPicture = new HistoryState();
		onPicture.backgroundFilePath = Uri.fromFile(picture);
		activity.getFileHelper().autoSave(onPicture, drawing);

		final Map<String, String> drawn = new HashMap<>();
		final List<Bitmap> previews = new ArrayList<>();
		// Room for two 21 KiB previews, so the third evicts the first.
		PreviewCache cache = new PreviewCache(50);
		// Results are posted through a handler on the main looper, so the listener runs only when
		// that looper is idled.
		PreviewThread<String> thread = new PreviewThread<>(new Handler(Looper.getMainLooper()),
				cache, activity.getFileHelper());
		// The description is taken inside the listener, at the moment the bitmap is handed out.
		thread.setPreviewThreadListener((target, preview) -> {
			drawn.put(target, shadowOf(preview).getDescription());
			previews.add(preview);
		});
		thread.start();
		// The request handler is made once the thread's looper is prepared, before it runs this.
		final CountDownLatch prepared = new CountDownLatch(1);
		new Handler(thread.getLooper()).post(prepared::countDown);
		prepared.await();
		// The string target only tells the three results apart in the map; the path selects which
		// saved image is drawn.
		thread.queuePreview("coloured", new File(dir, "image_coloured.png").getPath());
		thread.queuePreview("white", new File(dir, "image_white.png").getPath());
		thread.queuePreview("picture", new File(dir, "autosave.png").getPath());
		// The previews are drawn on the thread, while the main looper does not run.
		final CountDownLatch drawnOnThread = new CountDownLatch(1);
		// Posted after the three requests, this runnable runs only after all of them have been
		// drawn.
		new Handler(thread.getLooper()).post(drawnOnThread::countDown);
		drawnOnThread.await();
		// This is checked before the main looper runs, so it shows that the cache is filled on the
		// preview thread itself and keeps the newest entry.
		assertNotNull(cache.getBitmapFromMemory(new File(dir, "autosave.png").getPath()));
		// Delivers the three results that were posted back to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		thread.quit();

		// The first preview, evicted by the third, is checked too: eviction must not recycle a
		// bitmap that was already handed to the listener.
		assertEquals(3, previews.size());
		for (Bitmap preview : previews) {
			assertFalse(preview.isRecycled());
		}

		// (?s) lets .* run across the description's line breaks, so only the first drawing step,
		// the fill colour, is pinned down.
		assertTrue(drawn.get("coloured"), drawn.get("coloured").matches("(?s)Bitmap \\(\\d+ x \\d+\\)draw color " + Color.RED + "\n.*"));
		assertTrue(drawn.get("white"), drawn.get("white").matches("(?s)Bitmap \\(\\d+ x \\d+\\)draw color " + Color.WHITE + "\n.*"));
		// Transparent, then the picture, then the drawing.
		assertTrue(drawn.get("picture"), drawn.get("picture").matches("(?s)Bitmap \\(\\d+ x \\d+\\)draw color 0\nBitmap for file:.*picture.png[^\n]*\nBitmap \\(60 x 90\\).*"));
	}
}
