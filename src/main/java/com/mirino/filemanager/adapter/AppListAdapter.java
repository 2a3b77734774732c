/*
 * Shows one tile per installed-app entry, with the icon and label from its AppInfo, in a
 * RecyclerView. Tapping a tile swaps the details container of the activity held by
 * MainActivity.getInstance() for an AppMediaTabManager fragment that receives the app's package
 * name. Each such navigation adds a back stack entry named after the activity's current index,
 * then raises that index by one, so the entry names count up.
 */
package com.mirino.filemanager.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.mirino.filemanager.MainActivity;
import com.mirino.filemanager.R;
import com.mirino.filemanager.data.AppInfo;
import com.mirino.filemanager.fragments.AppMediaTabManager;
import com.mirino.filemanager.holder.AppTileHolder;
import com.mirino.filemanager.utils.Constants;
import com.mirino.filemanager.utils.Logger;
import com.mirino.filemanager.utils.Util;

import java.util.List;

public class AppListAdapter extends RecyclerView.Adapter<AppTileHolder> {

    private static final String TAG = "com.mirino.filemanager." + AppListAdapter.class.getSimpleName();
    private final Context context;
    /**
     * Kept as passed in, not copied, so item count and positions follow the caller's list; changes
     * to it must be followed by the matching notify call.
     */
    private final List<AppInfo> appInfoList;

    public AppListAdapter(Context context, List<AppInfo> appInfoList) {
        this.context = context;
        this.appInfoList = appInfoList;
    }

    @NonNull
    @Override
    public AppTileHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the tile itself; the parent is given
        // only so the layout params from the XML apply.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.app_tile, parent, false);
        return new AppTileHolder(context, view);
    }

    @Override
    public void onBindViewHolder(@NonNull AppTileHolder holder, int position) {
        holder.appIcon.setImageDrawable(appInfoList.get(position).getIcon());
        holder.appLabel.setText(appInfoList.get(position).getLabel());

        holder.itemView.setFocusable(true);
        // A new listener is set on every bind, built around this tile's own background, replacing
        // whatever a recycled holder carried from its previous item.
        holder.itemView.setOnFocusChangeListener(Util.getInstance(context)
                .getFocusChangeListener(context, holder.itemView.getBackground()));

        holder.itemView.setOnClickListener(view -> {
            // Without the activity there is no fragment manager to navigate with, so the tap is
            // logged and dropped.
            if (MainActivity.getInstance() == null) {
                Logger.releaseLog(Logger.VERBOSE, TAG, "Main activity instance null, returning " +
                        "from item click in app list adapter");
                return;
            }

            FragmentManager fragmentManager = MainActivity.getInstance().getSupportFragmentManager();

            if (fragmentManager == null) {
                return;
            }

            // A tile tapped while the list is laid out again has no position yet.
            if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) {
                return;
            }

            // Passing package name of the selected app for listing
            // app data
            Fragment fragment = new AppMediaTabManager();
            Bundle args = new Bundle();
            // Reads the holder's current adapter position, not the bind-time position, so the
            // right package is passed even if items moved after binding.
            args.putString(Constants.ARG_APP_PKG, appInfoList.get(holder.getAdapterPosition()).getPkg());
            fragment.setArguments(args);

            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.fragment_details_container, fragment);
            int activityIndex = MainActivity.getInstance().getIndex();
            // The back stack entry is named with the index as text; with index 2 the entry is "2"
            // and the index becomes 3 for the next screen.
            fragmentTransaction.addToBackStack("" + activityIndex);
            MainActivity.getInstance().setIndex(activityIndex + 1);
            // Allows the commit after the activity has saved its state instead of throwing
            // IllegalStateException, at the cost of the change being lost if state is restored.
            fragmentTransaction.commitAllowingStateLoss();
        });
    }

    @Override
    public int getItemCount() {
        return appInfoList.size();
    }
}
