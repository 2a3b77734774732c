/*
 * Lists groups of media as rows, each row holding a five-column grid whose ThumbnailAdapter shows
 * that group's items. All grids share one multi-selection object, and each new grid adapter is
 * registered with it before being attached. Header parts of the row layout (icon, label, arrow,
 * timestamp) are hidden, so rows show only their grids.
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
import com.mirino.filemanager.utils.Util;

import java.util.List;

public class AppMediaAdapter extends RecyclerView.Adapter<RecentMediaHolder> {

    private final Context context;
    /**
     * One inner list per row, so getItemCount counts groups, not media items.
     */
    private final List<List<MediaInfo>> appMedia;
    private final OnMultiSelectionImpl multiSelection;

    public AppMediaAdapter(Context context, List<List<MediaInfo>> result,
                           OnMultiSelectionImpl multiSelection) {
        this.context = context;
        this.appMedia = result;
        this.multiSelection = multiSelection;
    }

    @NonNull
    @Override
    public RecentMediaHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_app_media_container, parent, false);
        return new RecentMediaHolder(context, view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecentMediaHolder holder, int position) {
        holder.upArrow.setFocusable(true);
        holder.upArrow.setOnFocusChangeListener(Util.getInstance(context)
                .getFocusChangeListener(context, holder.itemView.getBackground()));
        // The shared row layout has header views, but these rows show only the grid.
        holder.appIcon.setVisibility(View.GONE);
        holder.appLabel.setVisibility(View.GONE);
        holder.upArrow.setVisibility(View.GONE);
        holder.timestamp.setVisibility(View.GONE);
        RecyclerView recyclerView = holder.recyclerView;
        // A recycled row's previous adapter leaves the multi-selection observer.
        if (recyclerView.getAdapter() != null) {
            ((ThumbnailAdapter) recyclerView.getAdapter()).destroy();
            // The old adapter is detached before a fresh one is built for the new position.
            recyclerView.setAdapter(null);
        }

        // A new layout manager is made per bind because one instance cannot be shared between
        // RecyclerViews.
        recyclerView.setLayoutManager(new GridLayoutManager(context, 5));
        ThumbnailAdapter adapter = new ThumbnailAdapter(context,
                appMedia.get(position), holder.upArrow, multiSelection);
        // The tag joins the class name and position, for example "AppMediaAdapter:#3" for the
        // fourth row.
        adapter.setTag(getClass().getSimpleName() + ":" + "#" + position);
        // Registering adapter with multiselection class observer
        adapter.registerThumbnailAdapterToMultiSelection();
        // Registration happens before the adapter is attached, so its items are bound while it
        // already observes the selection.
        recyclerView.setAdapter(adapter);
    }

    @Override
    public int getItemCount() {
        return appMedia.size();
    }
}
