/*
 * Shows one tile per folder, labelled with the last part of the folder path and a preview icon
 * tinted with the primary color. The path is stored as the tile's tag at bind time, and a single
 * click listener shared by all tiles reads it back. A click replaces the activity's details
 * container with a GalleryTabManager fragment given that path, pushes a back stack entry named
 * after the activity's index and raises the index by one.
 */
package com.mirino.filemanager.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.mirino.filemanager.MainActivity;
import com.mirino.filemanager.R;
import com.mirino.filemanager.data.FolderInfo;
import com.mirino.filemanager.fragments.GalleryTabManager;
import com.mirino.filemanager.holder.FolderThumbnailHolder;
import com.mirino.filemanager.utils.Constants;
import com.mirino.filemanager.utils.Util;

import java.io.File;
import java.util.List;

public class FolderListAdapter extends RecyclerView.Adapter<FolderThumbnailHolder> {

    private final Context mContext;
    /**
     * Held by reference; the tile count always equals this list's size.
     */
    private final List<FolderInfo> mFolderInfoList;

    public FolderListAdapter(Context context, List<FolderInfo> folderInfoList) {
        mContext = context;
        mFolderInfoList = folderInfoList;
    }

    @NonNull
    @Override
    public FolderThumbnailHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.list_item_folder_thumbnail, parent, false);
        return new FolderThumbnailHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull FolderThumbnailHolder holder, int position) {

        holder.itemView.setFocusable(true);
        holder.itemView.setOnFocusChangeListener(Util.getInstance(mContext)
                .getFocusChangeListener(mContext, holder.itemView.getBackground()));

        // File.getName returns the last path part, so a path "/sdcard/DCIM" is shown as "DCIM".
        holder.folderLabel.setText(new File(mFolderInfoList.get(position).getFilePath()).getName());
        holder.folderPreview.setColorFilter(ContextCompat.getColor(mContext, R.color.colorPrimary));
        // The path travels on the view itself, so the shared listener needs no position lookup and
        // always sees the latest binding.
        holder.thumbnailContainer.setTag(mFolderInfoList.get(position).getFilePath());
        holder.thumbnailContainer.setOnClickListener(onFolderClickListener);
    }

    /**
     * The one listener is reused by every tile; it casts the clicked view's tag to String, so only
     * views tagged with a path may use it.
     */
    View.OnClickListener onFolderClickListener = view -> {

        if (MainActivity.getInstance() == null) {
            return;
        }

        // Fragments are swapped through the activity's manager, not one owned by this adapter, so
        // navigation lands in the main details container.
        FragmentManager fragmentManager = MainActivity.getInstance().getSupportFragmentManager();

        if (fragmentManager == null) {
            return;
        }

        Fragment fragment = new GalleryTabManager();
        Bundle bundle = new Bundle();

        bundle.putString(Constants.ARG_FOLDER_PATH, (String) view.getTag());
        fragment.setArguments(bundle);

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.fragment_details_container, fragment);

        int activityIndex = MainActivity.getInstance().getIndex();
        // Named with the current index as text, e.g. index 4 gives "4", and the index is then
        // raised to 5.
        fragmentTransaction.addToBackStack("" + activityIndex);
        MainActivity.getInstance().setIndex(activityIndex + 1);
        // Commits even after state is saved, rather than throwing, so a late click may be lost on
        // restore.
        fragmentTransaction.commitAllowingStateLoss();
    };

    @Override
    public int getItemCount() {
        return mFolderInfoList.size();
    }
}
