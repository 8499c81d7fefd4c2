/*
 * Holds one snapshot of the drawing surface: raw bitmap pixels in an Android MemoryFile, plus the
 * bitmap size, a paint, an integer-keyed settings map and the background picture Uri. writeBitmap
 * and readBitmap move the pixels between a Bitmap and the memory file as one byte array.
 * writeExternal and readExternal serialize only the other fields, in a fixed tagged order:
 * version, point, paint, settings, background path, end tag. clean closes the memory file and
 * drops the size, paint and settings.
 */
package org.privetro.surface;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Point;
import android.net.Uri;
import android.os.MemoryFile;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.nio.ByteBuffer;
import java.util.HashMap;

import org.privetro.OutOfMemoryException;

/**
 * Contains state of the drawing surface. Used to place states to the history queue.
 */
@SuppressWarnings("unused")
public class HistoryState implements Externalizable, Cloneable {
	/**
	 * A tag comes before each serialized section, and checkTag compares it on reading, so a stream
	 * read out of order fails with IOException.
	 */
	private static final int FILE_TAG = 0x101;
	private static final int POINT_TAG = 0x102;
	private static final int PAINT_TAG = 0x103;
	private static final int STREAM_ENDTAG = 0x104;
	private static final int BUFFER_SIZE = 256;
	/**
	 * This value is also written as the first long of the stream, and readExternal rejects any
	 * other value.
	 */
	private static final long serialVersionUID = 3715497093188481538L;
	/**
	 * writeExternal stores only size, the paint's color and stroke width, settings and the
	 * background picture's path; the memory file is not part of that stream.
	 */
	public transient MemoryFile file;
	public transient Point size;
	public transient Paint background;
	public transient HashMap<Integer, Object> settings;
	/**
	 * The background picture under the drawing; null when there is none.
	 */
	public transient Uri backgroundFilePath;

	public HistoryState() {
		size = new Point();
		background = new Paint();
		settings = new HashMap<Integer, Object>();
	}

	public void writeBitmap(Bitmap bitmap, int id) throws OutOfMemoryException {
		byte[] bytes;
		int rowBytes = bitmap.getRowBytes();
		int h = bitmap.getHeight();
		// The pixel data spans height times bytes per row; for example, a 100x50 bitmap with 400
		// bytes per row needs 20000 bytes.
		int byteCount = h * rowBytes;
		try {
			bytes = new byte[byteCount];
		} catch (OutOfMemoryError e) {
			// Turns the allocation failure into the checked OutOfMemoryException that this method
			// declares.
			throw new OutOfMemoryException(e);
		}
		ByteBuffer buffer = ByteBuffer.wrap(bytes);
		bitmap.copyPixelsToBuffer(buffer);
		try {
			// The memory file is named from the id argument and sized exactly to the pixel bytes.
			file = new MemoryFile("file" + id, byteCount);
			file.writeBytes(bytes, 0, 0, byteCount);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		size.x = bitmap.getWidth();
		size.y = bitmap.getHeight();
	}

	public void readBitmap(Bitmap bitmap) throws OutOfMemoryException {
		byte[] bytes;
		try {
			// The byte array takes the memory file's full length, and the target bitmap is
			// expected to match the size that writeBitmap recorded.
			bytes = new byte[file.length()];
		} catch (OutOfMemoryError e) {
			throw new OutOfMemoryException(e);
		}
		try {
			file.readBytes(bytes, 0, 0, bytes.length);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		ByteBuffer buffer = ByteBuffer.wrap(bytes);
		bitmap.copyPixelsFromBuffer(buffer);
	}

	/**
	 * A shallow copy: the memory file, size, paint and settings are shared with this state.
	 */
	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}

	public void clean() {
		if (file != null) {
			file.close();
		}
		// The memory file reference and backgroundFilePath keep their values.
		size = null;
		background = null;
		settings = null;
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeLong(serialVersionUID); // version
		// sequence should be the same for write and read
		writePoint(size, out);
		writePaint(background, out);
		out.writeObject(settings);
		// The Uri is written as its string form, or as null when absent, and readExternal parses
		// it back with Uri.parse.
		out.writeObject(backgroundFilePath == null ? null : backgroundFilePath.toString());
		out.writeInt(STREAM_ENDTAG);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		long version = in.readLong(); // version
		if (serialVersionUID != version) {
			throw new IOException("Invalid object version");
		}
		size = readPoint(in);
		background = readPaint(in);
		// This is an unchecked cast, so the map's key and value types are not verified on reading.
		settings = (HashMap<Integer, Object>) in.readObject();
		String path = (String) in.readObject();
		backgroundFilePath = path == null ? null : Uri.parse(path);
		int endtag = in.readInt();
		// The end tag confirms that the record was consumed in the same order writeExternal
		// produced it.
		checkTag(STREAM_ENDTAG, endtag);
	}

	private void writePoint(Point point, ObjectOutput out) throws IOException {
		out.writeInt(POINT_TAG);
		out.writeInt(point.x);
		out.writeInt(point.y);
	}

	private Point readPoint(ObjectInput in) throws IOException {
		int tag = in.readInt();
		checkTag(POINT_TAG, tag);
		Point point = new Point();
		point.x = in.readInt();
		point.y = in.readInt();
		return point;
	}

	private void writePaint(Paint paint, ObjectOutput out) throws IOException {
		out.writeInt(PAINT_TAG);
		out.writeInt(paint.getColor());
		out.writeFloat(paint.getStrokeWidth());
	}

	private Paint readPaint(ObjectInput in) throws IOException {
		int tag = in.readInt();
		checkTag(PAINT_TAG, tag);
		Paint paint = new Paint();
		paint.setColor(in.readInt());
		paint.setStrokeWidth(in.readFloat());
		return paint;
	}

	@SuppressWarnings("unused")
	private void writeFile(MemoryFile file, ObjectOutput out) throws IOException {
		// Writes the tag, then the byte length, then the contents in chunks of BUFFER_SIZE bytes.
		out.writeInt(FILE_TAG);
		int length = file.length();
		out.writeInt(length);
		InputStream stream = null;
		try {
			stream = file.getInputStream();
			byte[] buffer = new byte[BUFFER_SIZE];
			for (int i = 0, count; i < length; i += count) {
				count = stream.read(buffer);
				out.write(buffer, 0, count);
			}
		} finally {
			if (stream != null) {
				stream.close();
			}
		}
	}

	@SuppressWarnings("unused")
	private MemoryFile readFile(ObjectInput in) throws IOException {
		int tag = in.readInt();
		checkTag(FILE_TAG, tag);

		int length = in.readInt();
		// The name uses the current index of the shared history queue.
		MemoryFile memoryFile = new MemoryFile("file" + HistoryHelper.QUEUE.getCurrentIndex(), length);
		for (int i = 0, count, toRead; i < length; i += count) {
			byte[] buffer = new byte[BUFFER_SIZE];
			// Each pass reads at most BUFFER_SIZE bytes; for a length of 600 the passes read 256,
			// 256 and 88 bytes, each written at offset i.
			toRead = (i + BUFFER_SIZE) >= length ? length - i : BUFFER_SIZE;
			count = in.read(buffer, 0, toRead);
			memoryFile.writeBytes(buffer, 0, i, count);
		}
		return memoryFile;
	}

	private void checkTag(int expectedTag, int actualTag) throws IOException {
		if (actualTag != expectedTag) {
			throw new IOException(String.format("Invalid tag. Expected: %s, got: %s", expectedTag, actualTag));
		}
	}
}
