/*
 * Saves and restores drawings. Each save writes the serialized HistoryState as a ".skr" file
 * beside a PNG of the surface bitmap, and also writes a flattened preview that draws the
 * background color or image under the drawing. The paired state and image go through AtomicSave
 * objects: atomicSave fills every temp file first and only then renames them onto their final
 * names. Restoring picks autosave.png or the newest image_ PNG, decodes it, loads the state from
 * the sibling ".skr" found by swapping the extension, and stores the bitmap into that state. Below
 * Android R, saved files reach the gallery through media scanner notifications; from R on, the
 * preview goes in through a pending MediaStore insert.
 */
package org.privetro;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import androidx.exifinterface.media.ExifInterface;

import com.google.common.io.Closer;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.privetro.surface.HistoryHelper;
import org.privetro.surface.HistoryState;
import org.privetro.surface.compatibility.HackedObjectInputStream;
import org.privetro.util.Tools;

public class FileHelper {

    /**
     * The timestamp shared by every name from one save, with zero-padded year, month, day, hour,
     * minute and second fields from largest to smallest, so lexical order of names matches save
     * order.
     */
    private final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd_HHmmss", Locale.getDefault());
    private final Privetro context;

    FileHelper(Privetro context) {
        this.context = context;
    }

    /**
     * Reads only the image header. With inJustDecodeBounds set, decodeStream fills outWidth and
     * outHeight without allocating pixels. The Closer closes the stream on every path and rethrows
     * IOExceptions and unchecked errors unchanged.
     */
    public static BitmapFactory.Options getImageBounds(final Context context, final Uri uri) throws IOException {
        final BitmapFactory.Options result = new BitmapFactory.Options();
        final Closer closer = Closer.create();
        try {
            final InputStream is = closer.register(context.getContentResolver().openInputStream(uri));
            result.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(is, null, result);
        } catch (Throwable e) {
            throw closer.rethrow(e);
        } finally {
            closer.close();
        }
        return result;
    }

    /**
     * Before R this is the external storage root; from R on it is app-private storage. Either way
     * it is created on demand at every call, so callers can write into it immediately.
     */
    private File getSDDir() {
        final File result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            result = new File(context.getFilesDir(), "privetro");
        } else {
            result = new File(Environment.getExternalStorageDirectory(), "privetro");
        }
        if (!result.exists()) {
            result.mkdirs();
        }
        return result;
    }

    /**
     * Prefers the fixed autosave.png. Otherwise it sorts the image_*.png files by name in
     * descending order. It returns null when listFiles fails and yields null, or when nothing
     * matches.
     */
    private File getLastFile(File dir) {
        final File appSave = new File(dir, "autosave.png");
        if (appSave.exists()) return appSave;
        File[] files = dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.getName().startsWith("image_") && file.getName().endsWith(".png");
            }
        });
        if (files == null || files.length == 0)
            return null;
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File object1, File object2) {
                // Names end in the save date, so the newest drawing comes first.
                return object2.getName().compareTo(object1.getName());
            }
        });
        return files[0];
    }

    /**
     * Cuts from the last dot, so ".../image_X.png" becomes ".../image_X". A string with no dot
     * makes lastIndexOf return -1, and substring then throws.
     */
    private String getPath(String uri) {
        return uri.substring(0, uri.lastIndexOf("."));
    }

    /**
     * The pattern's single %s receives the timestamp, so "background_%s" becomes "background_"
     * followed by the formatted date.
     */
    private String getUniqueFileName(String pattern) {
        return String.format(pattern, DATE_FORMAT.format(new Date()));
    }

    /**
     * Runs on the shared executor, and the future yields the path that save returns. The current
     * state is cloned so that rewriting backgroundFilePath below leaves the live history
     * untouched.
     */
    ListenableFuture<String> saveToSD() {
        return Privetro.EXECUTOR_SERVICE.submit(new Callable<String>() {
            @Override
            public String call() throws IOException, UserException {
                final HistoryState state = (HistoryState) context.getSurface().getHistory().getCurrentState().clone();
                final Uri backgroundFilePath = state.backgroundFilePath;
                if (backgroundFilePath != null) {
                    // Replaces the source Uri with a file Uri inside the app directory, because
                    // the preview code reads the background through Uri.getPath() as a filesystem
                    // path.
                    state.backgroundFilePath = copyBackground(backgroundFilePath);
                }
                return save(state, context.getSurface().getBitmap());
            }
        });
    }

    /**
     * Fixed names mean each autosave overwrites the previous one, and getLastFile checks
     * autosave.png first. IOExceptions are logged and swallowed, so a failed autosave never
     * reaches the caller.
     */
    void autoSave(HistoryState history, Bitmap bitmap) {
        try {
            saveToFile(history, bitmap, "autosave");
            savePreviewToFile(history, bitmap, "preview_autosave");
        } catch (IOException e) {
            Log.wtf("Privetro", "Exception caught", e);
        }
    }

    /**
     * Both saves are passed to one atomicSave call, so the state and the image are written to temp
     * files before either is renamed. If serialization throws, neither existing final file is
     * replaced.
     */
    private void saveToFile(final HistoryState state, final Bitmap bitmap, String name) throws IOException {
        final AtomicSave saved = new AtomicSave() {
            @Override
            void save() throws IOException {
                saveState(state, file);
            }
        };
        saved.setOutFile(new File(getSDDir(), name + ".skr"));
        final AtomicSave imageSave = new AtomicSave() {
            @Override
            void save() throws IOException {
                OutputStream ios = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, ios);
                ios.flush();
                ios.close();
            }
        };
        imageSave.setOutFile(new File(getSDDir(), name + ".png"));
        atomicSave(saved, imageSave);
    }

    private void savePreviewToFile(final HistoryState state, final Bitmap bitmap, String name) throws IOException {
        final AtomicSave imageSave = new AtomicSave() {
            @Override
            void save() throws IOException {
                // Background choice: setting 20 takes priority; otherwise the color is transparent
                // when a background image exists, so the image alone shows; with neither, it is
                // white.
                int backgroundColor = Color.WHITE;
                // setting 20 holds the background color
                if (state.settings != null && state.settings.containsKey(20)) {
                    backgroundColor = (int) state.settings.get(20);
                } else if (state.backgroundFilePath != null) {
                    backgroundColor = Color.TRANSPARENT;
                }
                Bitmap background = null;
                if (state.backgroundFilePath != null) {
                    // The EXIF orientation comes from the file path. The rotation is applied
                    // before the final scale, so the stretch to the drawing's size happens in the
                    // rotated frame.
                    ExifInterface exif = new ExifInterface(state.backgroundFilePath.getPath());
                    int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                    int rotationAngle = Tools.exifToDegrees(orientation);
                    Matrix matrix = new Matrix();
                    if (orientation != ExifInterface.ORIENTATION_UNDEFINED) {
                        matrix.preRotate(rotationAngle);
                    }
                    String backgroundPath = new File(state.backgroundFilePath.getPath()).getAbsolutePath();
                    Bitmap decodedBitmap = Tools.decodeSampledBitmapFromFile(backgroundPath, bitmap.getWidth(), bitmap.getHeight());
                    if (orientation != ExifInterface.ORIENTATION_UNDEFINED) {
                        decodedBitmap = Bitmap.createBitmap(decodedBitmap, 0, 0, decodedBitmap.getWidth(), decodedBitmap.getHeight(), matrix, true);
                    }
                    // Forces exactly the drawing's width and height, so the background's aspect
                    // ratio is not preserved.
                    background = Bitmap.createScaledBitmap(decodedBitmap, bitmap.getWidth(), bitmap.getHeight(), true);
                }
                // ARGB_8888 keeps alpha, so a transparent background stays transparent in the PNG.
                // Layers go color, then background, then drawing on top.
                Bitmap image = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas imageCanvas = new Canvas(image);
                imageCanvas.drawColor(backgroundColor);
                if (background != null) {
                    imageCanvas.drawBitmap(background, 0, 0, new Paint());
                }
                imageCanvas.drawBitmap(bitmap, 0, 0, new Paint());
                OutputStream ios = new FileOutputStream(file);
                image.compress(Bitmap.CompressFormat.PNG, 100, ios);
                ios.flush();
                ios.close();
            }
        };
        imageSave.setOutFile(new File(getSDDir(), name + ".png"));
        atomicSave(imageSave);
    }

    /**
     * Builds the same composite as savePreviewToFile, but writes it into the shared MediaStore
     * under Pictures/privetro instead of the app directory, without the temp-file rename.
     */
    @TargetApi(Build.VERSION_CODES.R)
    private void savePreviewToFileAboveR(final HistoryState state, final Bitmap bitmap, String name) throws IOException {
        int backgroundColor = Color.WHITE;
        // setting 20 holds the background color
        if (state.settings != null && state.settings.containsKey(20)) {
            backgroundColor = (int) state.settings.get(20);
        } else if (state.backgroundFilePath != null) {
            backgroundColor = Color.TRANSPARENT;
        }
        Bitmap background = null;
        if (state.backgroundFilePath != null) {
            ExifInterface exif = new ExifInterface(state.backgroundFilePath.getPath());
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            int rotationAngle = Tools.exifToDegrees(orientation);
            Matrix matrix = new Matrix();
            if (orientation != ExifInterface.ORIENTATION_UNDEFINED) {
                matrix.preRotate(rotationAngle);
            }
            String backgroundPath = new File(state.backgroundFilePath.getPath()).getAbsolutePath();
            Bitmap decodedBitmap = Tools.decodeSampledBitmapFromFile(backgroundPath, bitmap.getWidth(), bitmap.getHeight());
            if (orientation != ExifInterface.ORIENTATION_UNDEFINED) {
                decodedBitmap = Bitmap.createBitmap(decodedBitmap, 0, 0, decodedBitmap.getWidth(), decodedBitmap.getHeight(), matrix, true);
            }
            background = Bitmap.createScaledBitmap(decodedBitmap, bitmap.getWidth(), bitmap.getHeight(), true);
        }
        Bitmap image = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas imageCanvas = new Canvas(image);
        imageCanvas.drawColor(backgroundColor);
        if (background != null) {
            imageCanvas.drawBitmap(background, 0, 0, new Paint());
        }
        imageCanvas.drawBitmap(bitmap, 0, 0, new Paint());
        // Add a media item that other apps shouldn't see until the item is
        // fully written to the media store.
        ContentResolver resolver = context.getContentResolver();
        Uri imageCollection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        long now = System.currentTimeMillis();
        String displayName = name + ".png";
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, displayName);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        values.put(MediaStore.Images.Media.DATE_ADDED, now);
        values.put(MediaStore.Images.Media.DATE_MODIFIED, now);
        // SIZE here is the in-memory pixel byte count, four bytes per pixel for ARGB_8888, not the
        // compressed PNG size. For example, 1080 by 1920 gives 8,294,400.
        values.put(MediaStore.Images.Media.SIZE, image.getByteCount());
        values.put(MediaStore.Images.Media.WIDTH, image.getWidth());
        values.put(MediaStore.Images.Media.HEIGHT, image.getHeight());
        values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator + "privetro" + File.separator);
        values.put(MediaStore.Images.Media.IS_PENDING, 1);
        Uri imageUri = resolver.insert(imageCollection, values);
        OutputStream os = null;
        try {
            os = context.getContentResolver().openOutputStream(imageUri);
            image.compress(Bitmap.CompressFormat.PNG, 100, os);
        } catch (IOException e) {
            resolver.delete(imageUri, null, null);
            throw e;
        } finally {
            try {
                if (os != null) {
                    os.flush();
                    os.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Now that we're finished, release the "pending" status, and allow other apps
        // to see the media entry.
        values.clear();
        values.put(MediaStore.Images.Media.IS_PENDING, 0);
        context.getContentResolver().update(imageUri, values, null, null);
    }

    /**
     * One suffix is computed up front so that the image_ and preview_ names share it. The state
     * and full image always go to the app directory. Before R it returns the image PNG's absolute
     * path; from R on it returns the preview's relative Pictures path.
     */
    private String save(HistoryState state, Bitmap bitmap) throws IOException {
        final int version = Build.VERSION.SDK_INT;
        String suffix = DATE_FORMAT.format(new Date());
        String imageName = String.format("image_%s", suffix);
        String previewName = String.format("preview_%s", suffix);
        saveToFile(state, bitmap, imageName);
        if (version >= Build.VERSION_CODES.R) {
            savePreviewToFileAboveR(state, bitmap, previewName);
        } else {
            savePreviewToFile(state, bitmap, previewName);
        }
        final File imageFile = new File(getSDDir(), imageName + ".png");
        // Only before R are the files scanned, because from R on the preview was inserted through
        // MediaStore directly.
        if (version < Build.VERSION_CODES.R) {
            final File previewFile = new File(getSDDir(), previewName + ".png");
            notifyMediaScanner(imageFile);
            notifyMediaScanner(previewFile);
        }
        if (version >= Build.VERSION_CODES.R) {
            return Environment.DIRECTORY_PICTURES + File.separator + "privetro" + File.separator + previewName + ".png";
        } else {
            return imageFile.getAbsolutePath();
        }
    }

    /**
     * Streams the source into background_<timestamp><ext> in the app directory, with the extension
     * chosen by Tools.getExtFromMimeType. The copy loop ends when read returns 0 or -1. The Closer
     * closes both streams.
     */
    Uri copyBackground(Uri sourceUri) throws IOException {
        final Closer closer = Closer.create();
        try {
            final InputStream is = closer.register(context.getContentResolver().openInputStream(sourceUri));
            String imageName = getUniqueFileName("background_%s");
            String ext = Tools.getExtFromMimeType(context, sourceUri);
            final File imageFile = new File(getSDDir(), imageName + ext);
            final OutputStream os = closer.register(new FileOutputStream(imageFile));
            byte[] buffer = new byte[1024];
            int i;
            while ((i = is.read(buffer)) > 0) {
                os.write(buffer, 0, i);
            }
            os.flush();
            notifyMediaScanner(imageFile);
            return Uri.fromFile(imageFile);
        } catch (Throwable e) {
            throw closer.rethrow(e);
        } finally {
            closer.close();
        }
    }

    /**
     * Synchronized on this helper, so an autosave and an executor save cannot interleave their
     * temp and rename phases. An exception in the first loop aborts before any rename, leaving
     * earlier finals intact. Temp files are created in the same directory, and their "autosave…~"
     * names match neither getLastFile filter.
     */
    private synchronized void atomicSave(AtomicSave... saves) throws IOException {
        for (AtomicSave atomicSave : saves) {
            final File tmpFile = File.createTempFile("autosave", "~", getSDDir());
            Log.d("Privetro", "Trying to save file to " + atomicSave.getOutFile());
            atomicSave.file = tmpFile;
            atomicSave.save();
        }
        for (AtomicSave atomicSave : saves) {
            atomicSave.getOutFile().createNewFile();
            // Renames go in argument order. A failed rename throws after the earlier renames have
            // already been applied.
            boolean succeeded = atomicSave.file.renameTo(atomicSave.getOutFile());
            if (!succeeded) {
                throw new IOException("Couldn't rename tmp file into " + atomicSave.getOutFile());
            }
            Log.d("Privetro", "File successfully saved to " + atomicSave.getOutFile());
        }
    }

    /**
     * Writes the whole HistoryState through Java serialization. memoryConsumingOperation may throw
     * only OutOfMemoryError or InvocationTargetException, so the IOException from writeObject is
     * wrapped in one and unwrapped back into IOException afterwards.
     */
    private void saveState(final HistoryState state, File file) throws IOException {
        Closer closer = Closer.create();
        try {
            final OutputStream os = closer.register(new FileOutputStream(file));
            final ObjectOutputStream objectOS = closer.register(new ObjectOutputStream(os));
            RetryOnOutOfMemory<Void> retryOnOutOfMemory = new RetryOnOutOfMemory<Void>() {
                @Override
                public Void memoryConsumingOperation() throws OutOfMemoryError, InvocationTargetException {
                    try {
                        objectOS.writeObject(state);
                        return null;
                    } catch (IOException e) {
                        throw new InvocationTargetException(e);
                    }
                }
            };
            try {
                retryOnOutOfMemory.run();
            } catch (InvocationTargetException e) {
                throw (IOException) e.getCause();
            }
            objectOS.flush();
            os.flush();
        } catch (Throwable e) {
            throw closer.rethrow(e);
        } finally {
            closer.close();
        }
    }

    /**
     * Returns null when nothing has been saved yet. Otherwise it returns read's result, which is
     * also null if the PNG cannot be decoded.
     */
    HistoryState getSavedState() throws UserException {
        File file = getLastFile(getSDDir());
        if (file == null) {
            Log.d("Privetro", "Last file is not found");
            return null;
        }
        return read(Uri.fromFile(file));
    }

    /**
     * The bitmap is decoded first, and a null result ends the call before the state is read. A
     * missing or unreadable ".skr" file yields a fresh HistoryState, so the image alone still
     * loads. The bitmap is stored at HistoryHelper.QUEUE's current index.
     */
    public HistoryState read(Uri uri) {
        Bitmap image = readBitmap(uri);
        if (image == null) return null;
        final HistoryState state = readState(uri);
        new RetryOnOutOfMemory<Void>() {
            @Override
            public Void memoryConsumingOperation() throws OutOfMemoryException {
                state.writeBitmap(image, HistoryHelper.QUEUE.getCurrentIndex());
                return null;
            }
        }.runNoException();
        return state;
    }

    private HistoryState readState(Uri uri) {
        Uri stateUri = Uri.parse(getPath(uri.toString()) + ".skr");
        HistoryState historyState;
        try {
            Closer closer = Closer.create();
            try {
                InputStream inputStream = closer.register(context.getContentResolver().openInputStream(stateUri));
                Log.d("Privetro", "Trying restore state from " + stateUri);
                final ObjectInputStream objectInputStream = closer.register(new HackedObjectInputStream(inputStream));
                historyState = (HistoryState) objectInputStream.readObject();
                Log.d("Privetro", "State successfully restored from " + stateUri);
            } catch (Throwable e) {
                // Naming ClassNotFoundException lets that checked type reach the outer catch. Each
                // caught failure below falls back to an empty HistoryState, while a failed cast
                // propagates as a RuntimeException.
                throw closer.rethrow(e, ClassNotFoundException.class);
            } finally {
                closer.close();
            }
        } catch (ClassNotFoundException e) {
            Log.wtf("Privetro", "ClassNotFoundException occurred while reading state file", e);
            return new HistoryState();
        } catch (FileNotFoundException e) {
            Log.d("Privetro", "No corresponding state file found: " + stateUri);
            return new HistoryState();
        } catch (IOException e) {
            Log.wtf("Privetro", "IOException occurred while reading state file", e);
            return new HistoryState();
        } catch (SecurityException e) {
            Log.w("Privetro", "Access denied to file: " + stateUri, e);
            return new HistoryState();
        }
        return historyState;
    }

    /**
     * Forces ARGB_8888 decoding. decodeStream returns null for data it cannot decode. IOExceptions
     * are wrapped in RuntimeException because memoryConsumingOperation cannot declare them.
     */
    private Bitmap readBitmap(final Uri uri) {
        return new RetryOnOutOfMemory<Bitmap>() {
            @Override
            public Bitmap memoryConsumingOperation() throws OutOfMemoryException {
                try {
                    final Closer closer = Closer.create();
                    try {
                        final InputStream in = closer.register(context.getContentResolver().openInputStream(uri));
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                        return BitmapFactory.decodeStream(in, null, options);
                    } catch (Throwable e) {
                        throw closer.rethrow(e);
                    } finally {
                        closer.close();
                    }
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }.runNoException();
    }

    /**
     * outFile is the final destination and is set by the caller. file is the temp path that
     * atomicSave assigns just before calling save(), so save() must write only to file.
     */
    private abstract static class AtomicSave {
        File file;
        private File outFile;

        public void setOutFile(File file) {
            this.outFile = file;
        }

        public File getOutFile() {
            return outFile;
        }

        abstract void save() throws IOException;
    }

    /**
     * Below Q it also sends the legacy scan broadcast, swallowing SecurityException.
     * MediaScannerConnection.scanFile runs on every version, with no MIME type and no callback.
     */
    private void notifyMediaScanner(File imageFile) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            try {
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri fileContentUri = Uri.fromFile(imageFile);
                mediaScanIntent.setData(fileContentUri);
                context.sendBroadcast(mediaScanIntent);
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
        MediaScannerConnection.scanFile(context,
                new String[]{imageFile.getAbsolutePath()}, null, null);
    }
}
