/*
 * Displays a copy of a file list in a RecyclerView, with one inflated item per file. Binding a
 * holder clears its old image, routes taps on the preview and on the delete button to the listener
 * along with that holder's file, and queues the holder with the file's path on the shared
 * PreviewThread. updatePreview is the entry point that sets the bitmap. removeItem drops the first
 * file with a matching name and animates its removal.
 */
package org.privetro.adapter;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.privetro.cache.PreviewThread;
import org.privetro.pro.R;

public class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.GalleryHolder> {

    public interface AdapterListener {
        void onClick(File data);

        void onDelete(File data);
    }

    private final PreviewThread<GalleryHolder> previewThread;
    private final List<File> list;
    private final AdapterListener listener;

    /**
     * The list is copied into a new ArrayList, so removeItem changes only the adapter's copy and
     * never the caller's list.
     */
    public GalleryAdapter(PreviewThread<GalleryHolder> aPreviewThread, List<File> list, AdapterListener adapterListener) {
        previewThread = aPreviewThread;
        this.list = new ArrayList<>(list);
        this.listener = adapterListener;
    }

    @Override
    public GalleryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The item is inflated with a null parent, so layout_* attributes on the item's root are
        // not applied against the RecyclerView.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_image, null, false);
        return new GalleryHolder(view);
    }

    @Override
    public void onBindViewHolder(GalleryHolder holder, int position) {
        final File item = list.get(position);
        holder.bind(previewThread, item, listener);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Matching is by file name only, not by full path. Only the first match is removed. If nothing
     * matches, nothing changes and no notification is sent.
     */
    public void removeItem(File item) {
        for (Iterator<File> iterator = list.iterator(); iterator.hasNext(); ) {
            File listItem = iterator.next();
            if (listItem.getName().equals(item.getName())) {
                // The index is read before iterator.remove() so that notifyItemRemoved gets the
                // position the item had. Removing first would shift every later index.
                int index = list.indexOf(listItem);
                iterator.remove();
                notifyItemRemoved(index);
                break;
            }
        }
    }

    public static class GalleryHolder extends RecyclerView.ViewHolder  {

        private final ImageView ivPreview;
        private final ImageView ivDelete;
        private final LinearLayout btnDelete;

        GalleryHolder(View itemView) {
            super(itemView);
            ivPreview = itemView.findViewById(R.id.iv_gallery_item);
            ivDelete = itemView.findViewById(R.id.iv_gallery_delete);
            btnDelete = itemView.findViewById(R.id.btn_gallery_delete);
        }

        /**
         * Holders are recycled, so every bind resets the image and replaces both click listeners.
         * Otherwise a reused holder would show the previous file or report it in callbacks.
         */
        void bind(PreviewThread<GalleryHolder> previewThread, final File file, AdapterListener listener) {
            // Clears any bitmap left from the previous file while the new preview is pending.
            ivPreview.setImageBitmap(null);
            ivDelete.setImageDrawable(VectorDrawableCompat.create(ivDelete.getResources(), R.drawable.ic_baseline_delete, ivDelete.getContext().getTheme()));
            ivPreview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onClick(file);
                }
            });
            btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onDelete(file);
                }
            });
            // Queues this holder together with the file's absolute path on the preview thread
            // shared by all holders.
            previewThread.queuePreview(this, file.getAbsolutePath());
        }

        public void updatePreview(Bitmap preview) {
            ivPreview.setImageBitmap(preview);
        }
    }
}
