/*
 * Caches the preview image, label and container of one folder tile in a RecyclerView, and sets the
 * label up to scroll long names.
 */
package com.mirino.filemanager.holder;

import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mirino.filemanager.R;
import com.mirino.filemanager.customview.SquareImageView;

public class FolderThumbnailHolder extends RecyclerView.ViewHolder {

    public SquareImageView folderPreview;
    public TextView folderLabel;
    public FrameLayout thumbnailContainer;

    public FolderThumbnailHolder(View itemView) {
        super(itemView);
        thumbnailContainer = itemView.findViewById(R.id.thumbnailContainer);
        folderPreview = itemView.findViewById(R.id.folderPreview);
        folderLabel = itemView.findViewById(R.id.folderLabel);
        // Marquee scrolling runs only on a selected, single-line TextView, so all three settings
        // are needed for a long folder name to scroll instead of being cut off.
        folderLabel.setSelected(true);
        folderLabel.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        folderLabel.setSingleLine(true);
    }

}
