/*
 * Caches the views of one thumbnail tile in a RecyclerView: image, "more" count and label, file
 * label, foreground overlay, selection check and border. Here the card is a SquareFrameLayout and
 * the thumbnail a plain ImageView, with no video badge or container. The context passed in is
 * stored in a final field.
 */
package com.mirino.filemanager.holder;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mirino.filemanager.R;
import com.mirino.filemanager.customview.SquareFrameLayout;

public class SimpleThumbnailHolder extends RecyclerView.ViewHolder {

    public ImageView thumbnail;
    public TextView moreValue;
    public TextView moreLabel;
    public TextView fileLabel;
    public SquareFrameLayout cardView;
    public LinearLayout moreItemLabelContainer;
    public ImageView foreground;
    public ImageView check, border;
    private final Context context;

    /**
     * Each view is looked up once by id when the holder is built. If an id is absent from the
     * inflated layout, that field is left null.
     */
    public SimpleThumbnailHolder(Context context, View itemView) {
        super(itemView);
        this.context = context;
        thumbnail = itemView.findViewById(R.id.thumbnail);
        moreValue = itemView.findViewById(R.id.moreValue);
        moreLabel = itemView.findViewById(R.id.moreLabel);
        fileLabel = itemView.findViewById(R.id.fileLabel);
        moreItemLabelContainer = itemView.findViewById(R.id.moreItemsLabelContainer);
        foreground = itemView.findViewById(R.id.thumbnailForeground);
        cardView = itemView.findViewById(R.id.card_view);
        check = itemView.findViewById(R.id.check);
        border = itemView.findViewById(R.id.border);
    }

}
