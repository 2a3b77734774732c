/*
 * Lists imported media as rows, each holding a five-column grid backed by a new ThumbnailAdapter
 * for that row's list. Rows have no header or expand arrow. All grids share one multi-selection
 * object, with each grid adapter registered to it before attachment, and the grid itself can take
 * focus.
 */
package com.mirino.filemanager.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mirino.filemanager.R;
import com.mirino.filemanager.data.MediaInfo;
import com.mirino.filemanager.holder.RecentMediaHolder;
import com.mirino.filemanager.interfaces.OnMultiSelectionImpl;

import java.util.List;

public class ImportMediaAdapter extends RecyclerView.Adapter<RecentMediaHolder> {

    private final Context context;
    /**
     * One inner list per row; the row count is the number of lists, not of files.
     */
    private final List<List<MediaInfo>> appMedia;
    private final OnMultiSelectionImpl onMultiSelection;

    public ImportMediaAdapter(Context context, List<List<MediaInfo>> result,
                              OnMultiSelectionImpl multiSelection) {
        this.context = context;
        this.appMedia = result;
        this.onMultiSelection = multiSelection;
    }

    @NonNull
    @Override
    public RecentMediaHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.list_item_app_media_container, parent, false);
        return new RecentMediaHolder(context, view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecentMediaHolder holder, int position) {

        // Files are shown without header or expand/collapse option
        holder.appIcon.setVisibility(View.GONE);
        holder.appLabel.setVisibility(View.GONE);
        holder.timestamp.setVisibility(View.GONE);
        holder.upArrow.setVisibility(View.GONE);

        RecyclerView recyclerView = holder.recyclerView;
        // A recycled row's previous adapter leaves the multi-selection observer.
        if (recyclerView.getAdapter() != null) {
            ((ThumbnailAdapter) recyclerView.getAdapter()).destroy();
            // Detaching here means the holder never shows the previous position's items while the
            // new adapter is built.
            recyclerView.setAdapter(null);
        }
        // Lets the nested grid receive focus as a whole, unlike the app media rows, which leave it
        // unset.
        recyclerView.setFocusable(true);
        // Five thumbnails per grid row; a new manager is needed per bind since one cannot serve
        // two RecyclerViews.
        recyclerView.setLayoutManager(new GridLayoutManager(context, 5));
        ThumbnailAdapter adapter = new ThumbnailAdapter(context,
                appMedia.get(position), holder.upArrow, onMultiSelection);
        // Tag is class name plus position, for example "ImportMediaAdapter:#0" for the first row.
        adapter.setTag(getClass().getSimpleName() + ":" + "#" + position);
        // Registering adapter with multiselection class observer
        adapter.registerThumbnailAdapterToMultiSelection();
        // Attached only after registration with the selection observer.
        recyclerView.setAdapter(adapter);
    }

    @Override
    public int getItemCount() {
        return appMedia.size();
    }
}
