/*
 * Lists saved drawings, the PNG files whose names contain "image_", newest first in a grid. A tap
 * passes the file's URI to the listener and closes the gallery. Delete first reads the drawing's
 * history state; if that works, it removes the background file named in the state and every file
 * in the folder that shares the drawing's number, and takes the PNG out of the adapter. Each
 * deleted path is passed to MediaScannerConnection. Below Android Q, scan broadcasts are also
 * sent, and a SecurityException from them is only logged.
 */
package org.privetro;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.privetro.adapter.GalleryAdapter;
import org.privetro.cache.PreviewThread;
import org.privetro.pro.R;
import org.privetro.surface.HistoryState;
import org.privetro.util.Tools;

public class FileGallery extends RelativeLayout {
	private RecyclerView rvGallery;
	private ViewListener listener = null;


	public FileGallery(Context context) {
		super(context);
		initView(context);
	}

	private void initView(Context context) {
		LayoutInflater.from(context).inflate(R.layout.gallery_layout, this);
		rvGallery = findViewById(R.id.rv_gallery);
		rvGallery.setLayoutManager(new GridAutofitLayoutManager(context, Tools.dpToPx(100)));
	}

	public void setListener(ViewListener listener) {
		this.listener = listener;
	}

	public interface ViewListener {
		void onItemClick(Uri uri);

		void onClose();
	}

	public void start(Privetro context, PreviewThread<GalleryAdapter.GalleryHolder> previewThread) {
		final List<File> list = prepareList();
		rvGallery.setAdapter(new GalleryAdapter(previewThread, list, new GalleryAdapter.AdapterListener() {
			@Override
			public void onClick(File file) {
				Uri uri = Uri.fromFile(file);
				if (listener != null) {
					listener.onItemClick(uri);
					listener.onClose();
				}
			}

			@Override
			public void onDelete(File file) {
				// A file that cannot be read as a saved drawing is left in place.
				final HistoryState state = context.getFileHelper().read(Uri.fromFile(file));
				if (state == null) {
					return;
				}

				// This is the part between "image_" and ".png", so "image_42.png" gives "42".
				// Every file in the folder named "<prefix>_42.<ext>" is deleted, but not
				// "image_142.png".
				String name = file.getName().substring(file.getName().indexOf("image_") + 6, file.getName().indexOf(".png"));
				File parentFile = file.getParentFile();

				// listFiles returns null when the folder cannot be listed; nothing is deleted
				// then.
				if (parentFile.listFiles() == null) {
					return;
				}

				if (state.backgroundFilePath != null) {
					File backgroundFile = new File(state.backgroundFilePath.getPath());
					backgroundFile.delete();
					// The broadcast runs only below Q. A SecurityException is printed and deletion
					// goes on.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
						try {
							context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(backgroundFile)));
						} catch (SecurityException e) {
							e.printStackTrace();
						}
					}
					// This scan runs on every version, so the media index drops the deleted file.
					MediaScannerConnection.scanFile(getContext(), new String[]{backgroundFile.getAbsolutePath()}, null, null);
				}
				for (File parentListFile : parentFile.listFiles()) {
					if (parentListFile.getName().contains("_" + name + ".")) {
						parentListFile.delete();
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
							try {
								context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
										Uri.fromFile(parentListFile)));
							} catch (SecurityException e) {
								e.printStackTrace();
							}
						}
						// Removes the tapped PNG from the list shown.
						if (rvGallery.getAdapter() != null) {
							((GalleryAdapter) rvGallery.getAdapter()).removeItem(file);
						}
						MediaScannerConnection.scanFile(getContext(), new String[]{parentListFile.getAbsolutePath()}, null, null);
					}

				}
				// A final mount broadcast for the external storage root, sent only below Q.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
					try {
						context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
								Uri.parse("file://" + Environment.getExternalStorageDirectory())));
					} catch (SecurityException e) {
						e.printStackTrace();
					}
				}
			}

		}));
	}

	private List<File> prepareList() {
		List<File> list = new ArrayList<>();
		File dir;
		// From API 30 drawings live in app-private storage, below that in "privetro" at the
		// external storage root.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			dir = new File(getContext().getFilesDir(), "privetro");
		} else {
			dir = new File(Environment.getExternalStorageDirectory(), "privetro");
		}
		if (!dir.exists()) {
			dir.mkdirs();
		}
		// A null result means the folder could not be listed, for example when mkdirs failed; an
		// empty list is returned.
		if (dir.listFiles() == null) {
			return list;
		}

		for (File f : dir.listFiles()) {
			// Both conditions must hold, so files that only share a drawing's number are not
			// listed.
			if (f.getName().endsWith(".png") && f.getName().contains("image_")) {
				list.add(f);
			}
		}
		Collections.sort(list, new Comparator<File>() {
			@Override
			public int compare(File o1, File o2) {
				// o2 is compared before o1, which sorts newest first.
				return Long.compare(o2.lastModified(), o1.lastModified());
			}
		});

		return list;
	}
}
