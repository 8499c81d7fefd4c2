/*
 * Checks that deleting one drawing from the gallery removes its image, state file, preview and the
 * picture its state refers to, while leaving the other drawing's files. Two drawings are made from
 * one autosave, and the list is laid out by hand so it has rows. The main looper is then run so
 * the deletion finishes before the checks.
 */
package org.privetro;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.google.common.io.Files;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.privetro.pro.R;
import org.privetro.surface.HistoryState;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FileGalleryTest {
	@Test
	public void deleteRemovesTheDrawingsFilesAndItsPictureAndNothingElse() throws Exception {
		Privetro activity = PrivetroTest.startPastCreatePanel();
		File dir = new File(activity.getFilesDir(), "privetro");
		File picture = new File(dir, "background_1.png");
		// One byte is enough for the picture to exist as a file.
		Files.write(new byte[]{1}, picture);
		HistoryState state = new HistoryState();
		state.backgroundFilePath = Uri.fromFile(picture);
		activity.getFileHelper().autoSave(state, Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888));
		for (String name : new String[]{"image_7.png", "image_7.skr", "preview_7.png"}) {
			// The last three letters pick the source, png or skr, so preview_7.png is another copy
			// of autosave.png.
			Files.copy(new File(dir, "autosave." + name.substring(name.length() - 3)), new File(dir, name));
		}
		new File(dir, "autosave.skr").renameTo(new File(dir, "image_17.skr"));
		new File(dir, "autosave.png").renameTo(new File(dir, "image_17.png"));
		// A minute in the future makes image_17 the newer drawing, which the test relies on to
		// find image_7 at position 1.
		new File(dir, "image_17.png").setLastModified(System.currentTimeMillis() + 60000);

		activity.showFileGallery();
		ViewGroup parent = activity.findViewById(R.id.parent_layout);
		View gallery = parent.getChildAt(parent.getChildCount() - 1);
		RecyclerView list = gallery.findViewById(R.id.rv_gallery);
		// Robolectric does not lay out views by itself; without a measure and layout the list has
		// no children to click.
		list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 320, 470);
		list.getChildAt(1).findViewById(R.id.btn_gallery_delete).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, list.getAdapter().getItemCount());
		for (String name : new String[]{"image_7.png", "image_7.skr", "preview_7.png", "background_1.png"}) {
			assertFalse(name, new File(dir, name).exists());
		}
		assertTrue(new File(dir, "image_17.png").exists());
		assertTrue(new File(dir, "image_17.skr").exists());
	}
}
