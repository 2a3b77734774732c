/*
 * Caches the views of one recent-media row: app icon and label, timestamp, an up arrow, and a
 * nested RecyclerView for that row's own items. All of them are looked up once in the constructor,
 * and the context argument is not used.
 */
package com.mirino.filemanager.holder;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mirino.filemanager.R;

public class RecentMediaHolder extends RecyclerView.ViewHolder {

    public ImageView appIcon;
    public TextView timestamp;
    public TextView appLabel;
    public RecyclerView recyclerView;
    public ImageView upArrow;

    public RecentMediaHolder(Context context, View itemView) {
        super(itemView);
        appIcon = itemView.findViewById(R.id.appIcon);
        appLabel = itemView.findViewById(R.id.appLabel);
        timestamp = itemView.findViewById(R.id.timeStamp);
        recyclerView = itemView.findViewById(R.id.recyclerView);
        upArrow = itemView.findViewById(R.id.upArrow);
    }

}
