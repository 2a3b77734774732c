/*
 * Caches the icon and label views of one app tile in a RecyclerView, looking them up once from the
 * item view when the holder is built.
 */
package com.mirino.filemanager.holder;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mirino.filemanager.R;

public class AppTileHolder extends RecyclerView.ViewHolder {

    public ImageView appIcon;
    public TextView appLabel;

    private Context context;

    public AppTileHolder(Context context, View itemView) {
        super(itemView);
        this.appIcon = itemView.findViewById(R.id.appIcon);
        this.appLabel = itemView.findViewById(R.id.appLabel);
    }

}
