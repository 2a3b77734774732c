/*
 * Caches the views of one thumbnail card in a RecyclerView: square image, video badge, "more"
 * count and label, file label, foreground overlay, selection check, border and container. Every
 * lookup happens once in the constructor, so binding code sets these fields directly instead of
 * searching the view tree on each bind.
 */
package com.mirino.filemanager.holder;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mirino.filemanager.R;
import com.mirino.filemanager.async.SaveThumbnails;
import com.mirino.filemanager.customview.SquareCardView;
import com.mirino.filemanager.customview.SquareImageView;

public class CardThumbnailHolder extends RecyclerView.ViewHolder {

    public SquareImageView imageView;
    public TextView moreValue;
    public TextView moreLabel;
    public TextView fileLabel;
    public ImageView icVideo;
    public SquareCardView cardview;
    public LinearLayout moreItemLabelContainer;
    public ImageView foreground;
    public ImageView check, border;
    public FrameLayout thumbnailContainer;
    /**
     * Starts as null; the holder only carries the reference to a SaveThumbnails task.
     */
    public SaveThumbnails mAsync;

    /**
     * A view missing from the inflated layout leaves its field null. The context argument is not
     * kept.
     */
    public CardThumbnailHolder(Context context, View itemView) {
        super(itemView);
        imageView = itemView.findViewById(R.id.thumbnail);
        moreValue = itemView.findViewById(R.id.moreValue);
        moreLabel = itemView.findViewById(R.id.moreLabel);
        icVideo = itemView.findViewById(R.id.icVideo);
        moreItemLabelContainer = itemView.findViewById(R.id.moreItemsLabelContainer);
        foreground = itemView.findViewById(R.id.thumbnailForeground);
        cardview = itemView.findViewById(R.id.card_view);
        check = itemView.findViewById(R.id.check);
        border = itemView.findViewById(R.id.border);
        thumbnailContainer = itemView.findViewById(R.id.thumbnailContainer);
        fileLabel = itemView.findViewById(R.id.fileLabel);
    }

}
