/*
 * Builds small thumbnail previews of saved drawings on a background looper and hands them back
 * through a caller-supplied handler. queuePreview records the newest path for a target in a
 * concurrent map and posts a message, and the looper's callback reads that map, takes the bitmap
 * from the shared PreviewCache or renders and caches one. The result is posted to the response
 * handler, which gives it to the listener only if the target still maps to the same path. The
 * thread must be started and its looper prepared before queuePreview or clearQueue, because
 * mRequestHandler is only created in onLooperPrepared.
 */
package org.privetro.cache;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.privetro.FileHelper;
import org.privetro.OutOfMemoryException;
import org.privetro.surface.HistoryState;
import org.privetro.util.Tools;

public class PreviewThread<T> extends HandlerThread {
    /**
     * Held weakly, so once the helper is collected getBitmap returns null and no preview is
     * delivered.
     */
    private final WeakReference<FileHelper> fileHelper;
    private final Handler mResponseHandler;
    private final PreviewCache previewCache;
    private Handler mRequestHandler;
    /**
     * Latest requested path per target; a newer queuePreview for the same target overwrites the
     * old path, which is how stale results are dropped.
     */
    private final ConcurrentMap<T, String> mRequestMap = new ConcurrentHashMap<>();
    private PreviewThreadListener<T> mPreviewThreadListener;

    public PreviewThread(Handler responseHandler, PreviewCache cache, FileHelper fileHelper) {
        super("PreviewThread");
        this.fileHelper = new WeakReference<>(fileHelper);
        mResponseHandler = responseHandler;
        previewCache = cache;
    }

    public void setPreviewThreadListener(PreviewThreadListener<T> previewThreadListener) {
        mPreviewThreadListener = previewThreadListener;
    }

    @Override
    protected void onLooperPrepared() {
        mRequestHandler = new Handler(getLooper(), new IncomingHandlerCallback());
    }

    /**
     * Runs on this looper; a missing map entry means the request was cancelled or already served,
     * so nothing happens.
     */
    private void handleRequest(final T target) {
        final String filePath = mRequestMap.get(target);
        final Bitmap bitmap;

        if (filePath != null) {
            if (previewCache.getBitmapFromMemory(filePath) == null) {
                bitmap = getBitmap(filePath);
                // A failed render leaves the map entry in place and sends no callback.
                if (bitmap == null)
                    return;

                previewCache.setBitmapToMemory(filePath, bitmap);
            } else {
                bitmap = previewCache.getBitmapFromMemory(filePath);
            }

            mResponseHandler.post(new Runnable() {
                public void run() {
                    // Re-checked on the response thread because the target may have been requeued
                    // with another path, or cancelled, while the bitmap was built.
                    String temp = mRequestMap.get(target);
                    if (temp != null && temp.equals(filePath)) {
                        mRequestMap.remove(target);
                        if (mPreviewThreadListener != null)
                            mPreviewThreadListener.onPreviewReady(target, bitmap);
                    }
                }
            });
        }
    }

    /**
     * Scales the drawing down by Tools.calculateInSampleSize against a sixth of the screen; with a
     * 2000x3000 drawing and a sample size of 4 the output is 500x750.
     */
    private Bitmap getBitmap(String file) {
        if (fileHelper.get() == null)
            return null;

        HistoryState state = fileHelper.get().read(Uri.fromFile(new File(file)));

        if (state == null || state.size == null)
            return null;

        int targetW = Tools.getScreenWidth() / 6;
        int targetH = Tools.getScreenHeight() / 6;

        int inSampleSize = Tools.calculateInSampleSize(targetW, targetH, state.size.x, state.size.y);
        int outWidth = state.size.x / inSampleSize;
        int outHeight = state.size.y / inSampleSize;

        try {
            Bitmap picture;
            // The full-size drawing is read first and only then scaled, so memory use follows the
            // drawing size, not the preview size.
            Bitmap alpha = Bitmap.createBitmap(state.size.x, state.size.y, Bitmap.Config.ARGB_8888);

            state.readBitmap(alpha);
            picture = Bitmap.createScaledBitmap(alpha, outWidth, outHeight, true);

            int backgroundColor;
            // Settings key 20 overrides the fill colour; otherwise white when there is no
            // background image and transparent when there is one.
            if (state.settings != null && state.settings.containsKey(20)) {
                backgroundColor = (int) state.settings.get(20);
            } else if (state.backgroundFilePath == null) {
                backgroundColor = Color.WHITE;
            } else backgroundColor = Color.TRANSPARENT;

            Bitmap background = null;
            if (state.backgroundFilePath != null) {
                ExifInterface exif = new ExifInterface(state.backgroundFilePath.getPath());
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                int rotate = Tools.exifToDegrees(orientation);
                Matrix matrix = new Matrix();

                if (orientation != ExifInterface.ORIENTATION_UNDEFINED) {
                    matrix.preRotate(rotate);
                }

                // The background is decoded sampled, rotated by its EXIF orientation, then
                // stretched to exactly the output size, ignoring its aspect ratio.
                background = Tools.decodeSampledBitmapFromFile(new File(state.backgroundFilePath.getPath()).getAbsolutePath(), outWidth, outHeight);
                if (background != null) {
                    if (orientation != ExifInterface.ORIENTATION_UNDEFINED) {
                        background = Bitmap.createBitmap(background, 0, 0, background.getWidth(), background.getHeight(), matrix, true);
                    }

                    background = Bitmap.createScaledBitmap(background, outWidth, outHeight, true);
                }

            }

            // Create blank background
            Bitmap target = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
            // Layer order is fill colour, then background image, then the drawing on top.
            Canvas canvas = new Canvas(target);
            canvas.drawColor(backgroundColor);

            if (background != null) // Draw background image
                canvas.drawBitmap(background, 0f, 0f, new Paint());

            // Draw the drawing
            canvas.drawBitmap(picture, 0f, 0f, new Paint());

            return target;

        } catch (OutOfMemoryError | IOException | OutOfMemoryException err) {
            return null;
        }

    }

    /**
     * A null url cancels the target: a message already queued still runs but finds no map entry.
     */
    public void queuePreview(T target, String url) {
        if (url == null) {
            mRequestMap.remove(target);
        } else {
            mRequestMap.put(target, url);
            mRequestHandler.obtainMessage(0, target).sendToTarget();
        }
    }

    /**
     * Drops pending messages but leaves map entries, so later results for those targets can still
     * be delivered.
     */
    public void clearQueue() {
        mRequestHandler.removeMessages(0);
    }

    /**
     * Clearing the map means results already posted find no entry and never reach the listener.
     */
    public void onDestroy() {
        mRequestMap.clear();
    }

    public interface PreviewThreadListener<T> {
        void onPreviewReady(T target, Bitmap preview);
    }

    class IncomingHandlerCallback implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 0) {
                @SuppressWarnings("unchecked") T target = (T) msg.obj;
                handleRequest(target);
            }
            return true;
        }
    }
}
