/*
 * Stateless helpers around pictures and files. The decode path reads a file's bounds, picks a
 * power-of-two sample size from them and decodes once more. importOldFiles copies drawings from an
 * old folder into the drawings folder.
 */
package org.privetro.util;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.exifinterface.media.ExifInterface;

import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;

public final class Tools {

	private Tools() {
	}

	public static int dpToPx(int dp) {
		// Uses the system display density: 16 dp at a density of 2.75 gives 44 px.
		return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
	}

	public static int getScreenWidth() {
		return Resources.getSystem().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight() {
		return Resources.getSystem().getDisplayMetrics().heightPixels;
	}

	/**
	 * The largest power of two that keeps both sides at least the requested size; 1 for an image
	 * that is already small.
	 */
	public static int calculateInSampleSize(int reqWidth, int reqHeight, int width, int height) {
		int inSampleSize = 1;
		// For 500 by 500 asked and a 4000 by 3000 image, 2 gives 2000x1500 and 4 gives 1000x750,
		// both large enough. 8 would give only 375 high, so the result is 4.
		while (width / (inSampleSize * 2) >= reqWidth && height / (inSampleSize * 2) >= reqHeight) {
			inSampleSize *= 2;
		}
		return inSampleSize;
	}

	public static int exifToDegrees(int exifOrientation) {
		switch (exifOrientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			default:
				// Flipped and undefined orientations count as no turn.
				return 0;
		}
	}

	public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// The first pass fills only outWidth and outHeight. An unreadable file leaves them at -1,
		// which gives a sample size of 1, and the second pass then returns null.
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = calculateInSampleSize(reqWidth, reqHeight, options.outWidth, options.outHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * ".png" for an image/png Uri; a Uri with no known type keeps its own extension, if any.
	 */
	public static String getExtFromMimeType(Context context, Uri uri) {
		String type = context.getContentResolver().getType(uri);
		String ext = type == null ? null : MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
		if (ext == null) {
			// The fallback reads the extension from the Uri text, so .../pic.jpg gives .jpg; it
			// returns an empty string when there is none.
			ext = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
		}
		return ext == null || ext.isEmpty() ? "" : "." + ext;
	}

	public static Intent newOpenImageIntent() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		return intent;
	}

	/**
	 * Copies each drawing of the old "Privetro Projects" folder, its .png and its .skr if any, into
	 * the drawings folder as image_NAME.png and image_NAME.skr.
	 */
	public static void importOldFiles(Context context) {
		File[] files = new File(context.getFilesDir(), "Privetro Projects").listFiles();
		// listFiles gives null when the folder doesn't exist, and then there is nothing to import.
		if (files == null) {
			return;
		}
		// From API level R the target is the app's files folder; below that it is a folder on
		// external storage.
		File dir = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
				? new File(context.getFilesDir(), "privetro")
				: new File(Environment.getExternalStorageDirectory(), "privetro");
		dir.mkdirs();
		for (File png : files) {
			if (!png.getName().endsWith(".png")) {
				continue;
			}
			// Strips the 4-character ".png": cat.png gives image_cat.png and, if cat.skr exists,
			// image_cat.skr.
			String name = png.getName().substring(0, png.getName().length() - 4);
			File skr = new File(png.getParentFile(), name + ".skr");
			try {
				Files.copy(png, new File(dir, "image_" + name + ".png"));
				if (skr.exists()) {
					Files.copy(skr, new File(dir, "image_" + name + ".skr"));
				}
			} catch (IOException e) {
				Log.w("Privetro", "Could not import " + png, e);
			}
		}
	}
}
