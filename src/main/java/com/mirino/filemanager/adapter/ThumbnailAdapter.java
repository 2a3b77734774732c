/*
 * Shows a list of MediaInfo items in a RecyclerView as folder tiles, document tiles or media cards
 * for pictures, videos and audio, and opens, plays or browses an item when it is tapped.
 * getItemViewType picks the holder kind from the item's class, and onBindViewHolder fills it in.
 * For media, it decodes a cached thumbnail from the cache directory or starts a SaveThumbnails
 * task that is tracked in AsyncManager and in the holder. When inflateAll is false, only
 * lastPositionValue slots are shown and the last slot carries a count of hidden items;
 * moreClickListener toggles between the two modes and refreshes the list. Selection state lives in
 * OnMultiSelectionImpl: a long click starts selection mode, later clicks toggle paths, and each
 * bind draws the border, check mark and animated margin. setTag must come before
 * registerThumbnailAdapterToMultiSelection, and destroy unregisters the adapter and drops its
 * context.
 */
package com.mirino.filemanager.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.mirino.filemanager.FileDragDropWindow;
import com.mirino.filemanager.MainActivity;
import com.mirino.filemanager.PictureViewerActivity;
import com.mirino.filemanager.R;
import com.mirino.filemanager.async.SaveThumbnails;
import com.mirino.filemanager.data.AudioInfo;
import com.mirino.filemanager.data.DocInfo;
import com.mirino.filemanager.data.FolderInfo;
import com.mirino.filemanager.data.MediaInfo;
import com.mirino.filemanager.data.PictureInfo;
import com.mirino.filemanager.data.VideoInfo;
import com.mirino.filemanager.fragments.ExploreTabManager;
import com.mirino.filemanager.holder.CardThumbnailHolder;
import com.mirino.filemanager.holder.FolderThumbnailHolder;
import com.mirino.filemanager.holder.SimpleThumbnailHolder;
import com.mirino.filemanager.interfaces.FragmentHost;
import com.mirino.filemanager.interfaces.OnMultiSelectionImpl;
import com.mirino.filemanager.interfaces.UpArrowState;
import com.mirino.filemanager.utils.AsyncManager;
import com.mirino.filemanager.utils.Constants;
import com.mirino.filemanager.utils.Logger;
import com.mirino.filemanager.utils.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

/**
 * One adapter serves three layouts, and every bind reads the item at the same position in
 * mediaInfo, so the list and the item count have to stay in step.
 */
public class ThumbnailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "com.mirino.filemanager." + ThumbnailAdapter.class.getSimpleName();
    /**
     * Duration in milliseconds of the margin animation that animateMargin runs when an item is
     * selected or deselected.
     */
    private static final int MARGIN_TOGGLE_TIME = 200;
    /**
     * View type codes that getItemViewType returns and onCreateViewHolder matches. Anything that
     * is neither folder nor doc falls to the media code.
     */
    private final int FILE_TYPE_MEDIA = 0;
    private final int FILE_TYPE_DOC = 1;
    private final int FILE_TYPE_FOLDER = 2;
    /**
     * destroy sets this to null. Every bind and click path reads it, so the adapter is not used
     * once destroyed.
     */
    private Context context;
    /**
     * Positions from RecyclerView index this list directly. setMediaInfo only swaps the reference
     * and triggers no refresh.
     */
    private List<MediaInfo> mediaInfo;
    /**
     * registerThumbnailAdapterToMultiSelection requires this to be non-null. destroy clears it
     * again.
     */
    private String tag;
    private ColorFilter mThumbnailplaceholderColorFilter;
    /**
     * Placeholder drawable and tint are captured from the first card holder bound. Picture cards
     * reset to both on every bind, and video and audio cards reuse the tint.
     */
    private ColorStateList mThumbnailplaceholderColorStateList;
    private Drawable mImagePlaceholder;
    /**
     * Folder taps do nothing while this is null. Apart from that check, the value is not read.
     */
    private FragmentHost mFragmentHost;
    /**
     * Checked for null before selection use in binds and clicks.
     * registerThumbnailAdapterToMultiSelection and destroy call it without a check.
     */
    private final OnMultiSelectionImpl multiSelection;
    /**
     * May be null. Its presence decides whether moreClickListener toggles the list in place or
     * hands off to MainActivity.
     */
    private final ImageView upIcon;
    /**
     * Number of slots shown when collapsed. The last slot, at index lastPositionValue - 1, becomes
     * the "more" overlay when items are hidden.
     */
    private int lastPositionValue = 5;
    /**
     * True shows every item. False caps getItemCount at lastPositionValue.
     */
    private boolean inflateAll = true;
    /**
     * -1 means no fixed orientation, and the card orientation block in onBindViewHolder is
     * skipped.
     */
    private int fixedOrientation = -1;
    /**
     * Optional. It is told the new inflateAll value after each toggle done by moreClickListener.
     */
    private UpArrowState upArrowState;

    /**
     * Attached both to upIcon and to the overlay card in collapsed mode, so tapping either one
     * toggles between collapsed and expanded.
     */
    private final View.OnClickListener moreClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Without an up icon this adapter cannot expand in place. It opens MainActivity on
            // imported files instead and closes the drag-drop window. It does nothing when that
            // window is not available.
            if(upIcon == null){
                if(FileDragDropWindow.getInstance() != null && FileDragDropWindow.fileDragDropWindowAvailable){
                    Intent intent = new Intent(context, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra(Constants.ARG_OPTION, Constants.OPTION_IMPORTED_FILES);
                    context.startActivity(intent);
                    FileDragDropWindow.getInstance().removeFileDragDropWindow();
                }
                return ;
            }

            // A visible icon means the list is expanded. If the icon is INVISIBLE, neither branch
            // runs, inflateAll keeps its value, and the listener still notifies the listener and
            // refreshes.
            if (upIcon.getVisibility() == View.GONE){
                upIcon.setVisibility(View.VISIBLE);
                inflateAll = true;
            } else if (upIcon.getVisibility() == View.VISIBLE){
                upIcon.setVisibility(View.GONE);
                inflateAll = false;
            }
            if(upArrowState != null){
                upArrowState.setUpArrowState(inflateAll);
            }
            // A full refresh is required because getItemCount depends on inflateAll, and every
            // overlay and listener choice is made again in onBindViewHolder.
            notifyDataSetChanged();
        }
    };

    /**
     * Opens the picture viewer on the tapped image, with every picture in the list as the
     * browsable set.
     */
    private final View.OnClickListener imageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // In selection mode a tap toggles the item's selection and opens nothing.
            if (handleSelection(v)) return;
            // Scans the whole list in order, so pictures hidden in collapsed mode are still
            // included in the viewer's set.
            ArrayList<String> images = new ArrayList<>();
            for (MediaInfo media : mediaInfo) {
                if (media instanceof PictureInfo) {
                    images.add(media.getFilePath());
                }
            }
            // Hides the tapped card while the viewer starts. The timer shows it again after 200
            // ms, and onTick does nothing because the tick interval equals the total.
            v.setVisibility(View.INVISIBLE);
            new CountDownTimer(200,200) {
                @Override
                public void onTick(long millisUntilFinished) {

                }
                @Override
                public void onFinish() {
                    v.setVisibility(View.VISIBLE);
                }
            }.start();
            ImageView thumbnailForeground = v.findViewById(R.id.thumbnailForeground);
            thumbnailForeground.setVisibility(View.VISIBLE);
            thumbnailForeground.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            v.getWidth();
            Intent intent = new Intent(context, PictureViewerActivity.class);
            // The item view's tag is the file path set in onBindViewHolder.
            intent.putExtra(Constants.ARG_IMAGE_PATH, (String)v.getTag());
            intent.putExtra(Constants.ARG_IMAGE_LIST, images.toArray(new String[0]));
            // The first attempt uses the context as it is. Starting an activity from a
            // non-Activity context without FLAG_ACTIVITY_NEW_TASK throws, so the retry adds that
            // flag.
            try {
                context.startActivity(intent);
            } catch (Exception e) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }
    };

    /**
     * Opens a document in an external viewer, with the MIME type that Util derives from the path.
     * If no app handles it, the exception is caught and a toast is shown.
     */
    private final View.OnClickListener docClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (handleSelection(v)) return;
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
            intent.setDataAndType(Util.getUriCompat(context, (String)v.getTag()), Util.getInstance(context).getMimeType((String)v.getTag()));
            // NO_HISTORY keeps the viewer off the back stack. The grant flags let the receiving
            // app read and write the content URI.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            try{
                context.startActivity(intent);
            }catch(Exception e){
                e.printStackTrace();
                Toast.makeText(context, context.getResources().getString(R.string.app_not_found), Toast.LENGTH_SHORT).show();
            }
        }
    };

    private final View.OnClickListener videoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (handleSelection(v)) return;
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            File file = new File((String)v.getTag());
            Logger.qaLog(Logger.DEBUG, TAG,v.getTag()+"");
            intent.setDataAndType(Util.getUriCompat(context, file), "video/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            try{
                context.startActivity(intent);
            }catch(Exception e){
                e.printStackTrace();
                Toast.makeText(context, context.getResources().getString(R.string.app_not_found), Toast.LENGTH_SHORT).show();
            }
        }
    };

    private final View.OnClickListener audioClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (handleSelection(v)) return;
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(Util.getUriCompat(context, v.getTag().toString()), "audio/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            try {
                context.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(context, context.getResources().getString(R.string.app_not_found), Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Starts selection mode with the pressed item as its first path. It returns false, so the long
     * click is not consumed, when there is no selection handler, selection is already on, or the
     * view carries no path.
     */
    private final View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (multiSelection == null) return false;
            if (multiSelection.getSelectionEnabled()) return false;
            if (v.getTag() == null) return false;
            multiSelection.setSelectionEnabled(true);
            multiSelection.addPathToSelection((String)v.getTag());
            // Returning true consumes the long press, so no ordinary click follows it.
            return true;
        }
    };

    /**
     * Without upArrowState, toggles still change inflateAll but report it to no one.
     */
    public ThumbnailAdapter(Context context,
                            List<MediaInfo> mediaInfo,
                            ImageView upIcon,
                            OnMultiSelectionImpl multiSelection) {
        super();
        this.context = context;
        this.mediaInfo = mediaInfo;
        this.upIcon = upIcon;
        // The up icon gets the toggle listener only when it exists. The overlay card sets the same
        // listener during bind.
        if(upIcon != null){
            upIcon.setOnClickListener(moreClickListener);
        }
        this.multiSelection = multiSelection;
    }

    /**
     * Same as the other constructor, but also keeps an UpArrowState that is told of each toggle.
     */
    public ThumbnailAdapter(Context context,
                            List<MediaInfo> mediaInfo,
                            ImageView upIcon,
                            UpArrowState upArrowState,
                            OnMultiSelectionImpl multiSelection) {
        super();
        this.context = context;
        this.mediaInfo = mediaInfo;
        this.upIcon = upIcon;
        this.upArrowState = upArrowState;
        if(upIcon != null){
            upIcon.setOnClickListener(moreClickListener);
        }
        this.multiSelection = multiSelection;
    }

    /**
     * Sets the mode and keeps the icon in step: visible when expanded, gone when collapsed. Unlike
     * moreClickListener, it neither notifies upArrowState nor refreshes the list, so the caller
     * has to trigger the redraw.
     */
    public void setInflateAll(boolean inflate_all) {
        this.inflateAll  = inflate_all;
        if(upIcon != null){
            if (inflate_all){
                upIcon.setVisibility(View.VISIBLE);
            } else {
                upIcon.setVisibility(View.GONE);
            }
        }
    }

    /**
     * This method should be called after {@link #setTag(String)}
     * It registers this {@link ThumbnailAdapter} to the multiSelection instance
     */
    public void registerThumbnailAdapterToMultiSelection() {
        if (this.tag == null)
            throw new IllegalStateException("tag must be set first before using this method");
        multiSelection.addThumbnailAdapter(this);
    }

    /**
     * Inflates a layout for each view type. The card and simple holders receive the adapter's
     * context, and the folder holder receives only its view.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == FILE_TYPE_FOLDER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_folder_thumbnail, parent, false);
            return new FolderThumbnailHolder(view);
        } else if (viewType == FILE_TYPE_DOC) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_simple_thumbnail, parent, false);
            return new SimpleThumbnailHolder(context, view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_card_thumbnail, parent, false);
            return new CardThumbnailHolder(context, view);
        }
    }

    /**
     * Dispatches on the holder class. Folders get a label and a navigation click. Cards load a
     * thumbnail and set their click by media type. Document tiles pick an icon and square
     * themselves. Afterwards, selection decoration is applied or cleared for all of them.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        holder.itemView.setFocusable(true);
        if (holder instanceof FolderThumbnailHolder) {
            holder.itemView.setFocusable(true);
            Drawable selectableBackground = holder.itemView.getBackground();
            // The focus-change listener is built from the item's own background drawable, so focus
            // feedback is drawn over that background.
            holder.itemView.setOnFocusChangeListener(Util.getInstance(context).getFocusChangeListener(context, selectableBackground));
            ((FolderThumbnailHolder) holder).folderLabel.setText(new File(this.mediaInfo.get(position).getFilePath()).getName());
            ((FolderThumbnailHolder) holder).folderPreview.setColorFilter(ContextCompat.getColor(context, R.color.colorPrimary));
            ((FolderThumbnailHolder) holder).thumbnailContainer.setTag(this.mediaInfo.get(position).getFilePath());
            ((FolderThumbnailHolder) holder).thumbnailContainer.setOnClickListener(folderClickListener);
        }
        else if (holder instanceof CardThumbnailHolder) {
            // Captured before this bind changes anything, so the values are the layout's own
            // placeholder drawable and tint.
            if (mImagePlaceholder == null) {
                mImagePlaceholder = ((CardThumbnailHolder)holder).imageView.getDrawable();
                mThumbnailplaceholderColorStateList = ((CardThumbnailHolder)holder).imageView.getImageTintList();
            }
            // With a fixed orientation, both card views take it, and the row becomes full height
            // with width set by content. The cast requires the card view's parent to be the item
            // root inside the RecyclerView.
            if (fixedOrientation != -1) {
                ((CardThumbnailHolder)holder).cardview.setFixedOrientation(fixedOrientation);
                ((CardThumbnailHolder)holder).imageView.setFixedOrientation(fixedOrientation);
                View view = (View) ((CardThumbnailHolder)holder).cardview.getParent();
                RecyclerView.LayoutParams lp = ((RecyclerView.LayoutParams)view.getLayoutParams());
                lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                view.setLayoutParams(lp);
            }
            // For a picture, the placeholder is restored first, so a recycled card never shows the
            // previous item's bitmap while its own thumbnail loads.
            if (this.mediaInfo.get(position) instanceof PictureInfo) {
                ((CardThumbnailHolder)holder).imageView.setImageDrawable(mImagePlaceholder);
                ((CardThumbnailHolder)holder).imageView.setImageTintList(mThumbnailplaceholderColorStateList);
                ((CardThumbnailHolder)holder).imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                // Drops the task started for this holder's previous item. mAsync may be null here.
                // The tag names the current path whichever branch follows, so that task, if still
                // running, does not paint over a recycled card (see SaveThumbnails.onPostExecute).
                AsyncManager.getInstance().remove(((CardThumbnailHolder)holder).mAsync);
                ((CardThumbnailHolder)holder).mAsync = null;
                // Cached thumbnails live in the cache directory under the source file's own path.
                ((CardThumbnailHolder)holder).imageView.setTag(this.mediaInfo.get(position).getFilePath());
                // An absolute path is joined under the cache directory. For example,
                // /sdcard/DCIM/a.jpg maps to the cache directory followed by /sdcard/DCIM/a.jpg.
                File file = new File(context.getCacheDir(), this.mediaInfo.get(position).getFilePath());
                //if thumbnail already exists
                if (file.exists()) {
                    // Two-pass decode: the first pass reads only the image bounds, Util turns them
                    // into a sample size capped by the thumbnail limits, and the second pass
                    // decodes the scaled bitmap as RGB_565. If the file cannot be decoded,
                    // decodeFile returns null and the view is cleared. If memory runs out, the
                    // error is logged and the placeholder stays.
                    try {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        options.inPreferredConfig = Bitmap.Config.RGB_565;
                        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                        options.inSampleSize = Util.getInstance(context).getInSampleSizeForThumbnail(context, options, Constants.THUMBNAIL_MAX_WIDTH, Constants.THUMBNAIL_MAX_HEIGHT);
                        options.inJustDecodeBounds = false;
                        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                        ((CardThumbnailHolder)holder).imageView.setImageBitmap(bitmap);
                        ((CardThumbnailHolder)holder).imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        ((CardThumbnailHolder)holder).imageView.setImageTintList(null);
                    } catch (OutOfMemoryError e) {
                        Logger.releaseLog(Logger.ERROR, TAG, "OutOfMemoryException: ", e);
                    }
                }
                //if not, Async decode bitmap and save thumbnails
                else {
                    try {
                        // Runs on the shared thread pool so that several thumbnails load at once.
                        // Registering the task with AsyncManager and with the holder lets a later
                        // bind of the same holder remove it. If the pool rejects the task, only a
                        // log line is written and the placeholder remains.
                        SaveThumbnails async = new SaveThumbnails(context, this.mediaInfo.get(position).getFilePath(), ((CardThumbnailHolder)holder).imageView);
                        async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        AsyncManager.getInstance().add(async);
                        ((CardThumbnailHolder)holder).mAsync = async;
                    } catch (RejectedExecutionException e) {
                        Logger.releaseLog(Logger.ERROR, TAG, "Decode timeout for " + this.mediaInfo.get(position).getFilePath());
                    }
                }

                ((CardThumbnailHolder)holder).icVideo.setVisibility(View.GONE);
                ((CardThumbnailHolder)holder).moreItemLabelContainer.setVisibility(View.GONE);
                ((CardThumbnailHolder)holder).fileLabel.setText(new File(this.mediaInfo.get(position).getFilePath()).getName());
                // Overlay slot test. For example, with 5 slots and 8 items, position 4 shows "3",
                // the count of items at positions 5 to 7 that are not shown. With 5 or fewer items
                // there is nothing hidden and no overlay.
                if (!inflateAll && (position == lastPositionValue -1) && mediaInfo.size() > lastPositionValue){
                    ((CardThumbnailHolder)holder).imageView.setAlpha(0.8F);
                    ((CardThumbnailHolder)holder).moreItemLabelContainer.setVisibility(View.VISIBLE);
                    ((CardThumbnailHolder)holder).foreground.setVisibility(View.VISIBLE);
                    ((CardThumbnailHolder)holder).moreValue.setVisibility(View.VISIBLE);
                    ((CardThumbnailHolder)holder).moreValue.setText(mediaInfo.size()-lastPositionValue+"");
                    // On the overlay card a tap expands the list instead of opening the file.
                    holder.itemView.setOnClickListener(moreClickListener);
                } else {
                    // An alpha other than 1 marks a recycled holder that last showed the overlay.
                    // Only then are the overlay views hidden again.
                    if(((CardThumbnailHolder)holder).imageView.getAlpha() != 1f){
                        ((CardThumbnailHolder)holder).imageView.setAlpha(1f);
                        ((CardThumbnailHolder)holder).moreItemLabelContainer.setVisibility(View.GONE);
                        ((CardThumbnailHolder)holder).foreground.setVisibility(View.GONE);
                        ((CardThumbnailHolder)holder).moreValue.setVisibility(View.GONE);
                    }
                    // The path is put on the item view here, because every click, long-click and
                    // selection handler reads it from there.
                    holder.itemView.setTag(this.mediaInfo.get(position).getFilePath());
                    holder.itemView.setOnClickListener(imageClickListener);
                    holder.itemView.setOnLongClickListener(longClickListener);
                }
            }
            else if (this.mediaInfo.get(position) instanceof VideoInfo) {
                // mutate() gives this card its own drawable state, so tinting the icon here does
                // not change other users of the same resource.
                Drawable d = context.getResources().getDrawable(R.drawable.ic_video).mutate();
                ((CardThumbnailHolder)holder).imageView.setImageDrawable(d);
                ((CardThumbnailHolder)holder).imageView.setImageTintList(mThumbnailplaceholderColorStateList);
                ((CardThumbnailHolder)holder).imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                // Same task hand-off, path tag and cache lookup as for pictures. The cached file
                // or SaveThumbnails supplies the video's thumbnail.
                AsyncManager.getInstance().remove(((CardThumbnailHolder)holder).mAsync);
                ((CardThumbnailHolder)holder).mAsync = null;
                ((CardThumbnailHolder)holder).imageView.setTag(this.mediaInfo.get(position).getFilePath());
                File file = new File(context.getCacheDir(), this.mediaInfo.get(position).getFilePath());
                if (file.exists()) {
                    try {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        options.inPreferredConfig = Bitmap.Config.RGB_565;
                        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                        options.inSampleSize = Util.getInstance(context).getInSampleSizeForThumbnail(context, options, Constants.THUMBNAIL_MAX_WIDTH, Constants.THUMBNAIL_MAX_HEIGHT);
                        options.inJustDecodeBounds = false;
                        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                        ((CardThumbnailHolder)holder).imageView.setImageTintList(null);
                        ((CardThumbnailHolder)holder).imageView.setImageBitmap(bitmap);
                        ((CardThumbnailHolder)holder).imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    } catch (OutOfMemoryError e) {
                        Logger.releaseLog(Logger.ERROR, TAG, "OutOfMemoryException: ", e);
                    }
                } else {
                    try {
                        SaveThumbnails async = new SaveThumbnails(context, this.mediaInfo.get(position).getFilePath(), ((CardThumbnailHolder)holder).imageView);
                        async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        AsyncManager.getInstance().add(async);
                        ((CardThumbnailHolder)holder).mAsync = async;
                    } catch (RejectedExecutionException e) {
                        Logger.releaseLog(Logger.WARNING, TAG, "Decode timeout for " + this.mediaInfo.get(position).getFilePath());
                    }
                }

                ((CardThumbnailHolder)holder).icVideo.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_video));
                ((CardThumbnailHolder)holder).icVideo.setVisibility(View.VISIBLE);
                ((CardThumbnailHolder)holder).foreground.setVisibility(View.GONE);
                ((CardThumbnailHolder)holder).moreItemLabelContainer.setVisibility(View.GONE);
                ((CardThumbnailHolder)holder).fileLabel.setText(new File(this.mediaInfo.get(position).getFilePath()).getName());
                // Same overlay rule as for pictures. Here a normal tap plays the video.
                if(!inflateAll && (position == lastPositionValue-1) && mediaInfo.size() > lastPositionValue){
                    ((CardThumbnailHolder)holder).imageView.setAlpha(0.8F);
                    ((CardThumbnailHolder)holder).moreItemLabelContainer.setVisibility(View.VISIBLE);
                    ((CardThumbnailHolder)holder).moreValue.setVisibility(View.VISIBLE);
                    ((CardThumbnailHolder)holder).moreValue.setText(mediaInfo.size()-lastPositionValue+"");
                    ((CardThumbnailHolder)holder).foreground.setVisibility(View.VISIBLE);
                    holder.itemView.setOnClickListener(moreClickListener);
                } else {
                    if(((CardThumbnailHolder)holder).imageView.getAlpha() != 1f){
                        ((CardThumbnailHolder)holder).imageView.setAlpha(1f);
                        ((CardThumbnailHolder)holder).moreItemLabelContainer.setVisibility(View.GONE);
                        ((CardThumbnailHolder)holder).foreground.setVisibility(View.GONE);
                        ((CardThumbnailHolder)holder).moreValue.setVisibility(View.GONE);
                    }
                    holder.itemView.setTag(this.mediaInfo.get(position).getFilePath());
                    holder.itemView.setOnClickListener(videoClickListener);
                    holder.itemView.setOnLongClickListener(longClickListener);
                }
            }else if (this.mediaInfo.get(position) instanceof AudioInfo) {
                // Audio cards follow the video steps, using the audio icon both as placeholder and
                // as badge.
                Drawable d = context.getResources().getDrawable(R.drawable.ic_audio).mutate();
                ((CardThumbnailHolder)holder).imageView.setImageDrawable(d);
                ((CardThumbnailHolder)holder).imageView.setImageTintList(mThumbnailplaceholderColorStateList);
                ((CardThumbnailHolder)holder).imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                AsyncManager.getInstance().remove(((CardThumbnailHolder)holder).mAsync);
                ((CardThumbnailHolder)holder).mAsync = null;
                ((CardThumbnailHolder)holder).imageView.setTag(this.mediaInfo.get(position).getFilePath());
                File file = new File(context.getCacheDir(), this.mediaInfo.get(position).getFilePath());
                if (file.exists()) {
                    try {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        options.inPreferredConfig = Bitmap.Config.RGB_565;
                        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                        options.inSampleSize = Util.getInstance(context).getInSampleSizeForThumbnail(context, options, Constants.THUMBNAIL_MAX_WIDTH, Constants.THUMBNAIL_MAX_HEIGHT);
                        options.inJustDecodeBounds = false;
                        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                        ((CardThumbnailHolder)holder).imageView.setImageTintList(null);
                        ((CardThumbnailHolder)holder).imageView.setImageBitmap(bitmap);
                        ((CardThumbnailHolder)holder).imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    } catch (OutOfMemoryError e) {
                        Logger.releaseLog(Logger.ERROR, TAG, "OutOfMemoryException: ", e);
                    }
                } else {
                    try {
                        SaveThumbnails async = new SaveThumbnails(context, this.mediaInfo.get(position).getFilePath(), ((CardThumbnailHolder)holder).imageView);
                        async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        AsyncManager.getInstance().add(async);
                        ((CardThumbnailHolder)holder).mAsync = async;
                    } catch (RejectedExecutionException e) {
                        Logger.releaseLog(Logger.ERROR, TAG, "Decode timeout for " + this.mediaInfo.get(position).getFilePath());
                    }
                }

                ((CardThumbnailHolder)holder).icVideo.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_audio));
                ((CardThumbnailHolder)holder).icVideo.setVisibility(View.VISIBLE);
                ((CardThumbnailHolder)holder).foreground.setVisibility(View.GONE);
                ((CardThumbnailHolder)holder).moreItemLabelContainer.setVisibility(View.GONE);
                ((CardThumbnailHolder)holder).fileLabel.setText(new File(this.mediaInfo.get(position).getFilePath()).getName());
                // Same overlay rule again. A normal tap here plays the audio.
                if(!inflateAll && (position == lastPositionValue-1) && mediaInfo.size() > lastPositionValue){
                    ((CardThumbnailHolder)holder).imageView.setAlpha(0.8F);
                    ((CardThumbnailHolder)holder).moreItemLabelContainer.setVisibility(View.VISIBLE);
                    ((CardThumbnailHolder)holder).moreValue.setVisibility(View.VISIBLE);
                    ((CardThumbnailHolder)holder).moreValue.setText(mediaInfo.size()-lastPositionValue+"");
                    ((CardThumbnailHolder)holder).foreground.setVisibility(View.VISIBLE);
                    holder.itemView.setOnClickListener(moreClickListener);
                } else {
                    if(((CardThumbnailHolder)holder).imageView.getAlpha() != 1f){
                        ((CardThumbnailHolder)holder).imageView.setAlpha(1f);
                        ((CardThumbnailHolder)holder).moreItemLabelContainer.setVisibility(View.GONE);
                        ((CardThumbnailHolder)holder).foreground.setVisibility(View.GONE);
                        ((CardThumbnailHolder)holder).moreValue.setVisibility(View.GONE);
                    }
                    holder.itemView.setTag(this.mediaInfo.get(position).getFilePath());
                    holder.itemView.setOnClickListener(audioClickListener);
                    holder.itemView.setOnLongClickListener(longClickListener);
                }
            }
        }
        else {
            // ext must be non-null. pdf, doc, zip, apk and vcf, compared case-insensitively, have
            // their own icon; any other extension gets the layout's document icon.
            String ext = Util.getInstance(context).getFileExtensionFromUrl(this.mediaInfo.get(position).getFilePath());
            if (ext.toLowerCase().equals("pdf")) {
                ((SimpleThumbnailHolder) holder).thumbnail.setImageResource(R.drawable.ic_file_pdf);
            } else if (ext.toLowerCase().equals("doc")) {
                ((SimpleThumbnailHolder) holder).thumbnail.setImageResource(R.drawable.ic_file_doc);
            } else if (ext.toLowerCase().equals("zip")) {
                ((SimpleThumbnailHolder) holder).thumbnail.setImageResource(R.drawable.ic_file_zip);
            } else if (ext.toLowerCase().equals("apk")) {
                ((SimpleThumbnailHolder) holder).thumbnail.setImageResource(R.drawable.ic_file_apk);
            } else if (ext.toLowerCase().equals("vcf")) {
                ((SimpleThumbnailHolder) holder).thumbnail.setImageResource(R.drawable.ic_file_vcf);
            } else {
                ((SimpleThumbnailHolder) holder).thumbnail.setImageResource(R.drawable.ic_file_doc);
            }
            ((SimpleThumbnailHolder) holder).foreground.setVisibility(View.GONE);
            ((SimpleThumbnailHolder) holder).moreItemLabelContainer.setVisibility(View.GONE);
            ((SimpleThumbnailHolder) holder).fileLabel.setText(new File(this.mediaInfo.get(position).getFilePath()).getName());

            // Same collapsed condition and count as for cards: with 12 items and 5 slots it is 7.
            if(!inflateAll && (position == lastPositionValue-1) && mediaInfo.size() > lastPositionValue){
                ((SimpleThumbnailHolder) holder).thumbnail.setAlpha(0.8F);
                ((SimpleThumbnailHolder) holder).moreItemLabelContainer.setVisibility(View.VISIBLE);
                ((SimpleThumbnailHolder) holder).moreValue.setVisibility(View.VISIBLE);
                ((SimpleThumbnailHolder) holder).moreValue.setText(mediaInfo.size()-lastPositionValue+"");
                ((SimpleThumbnailHolder) holder).foreground.setVisibility(View.VISIBLE);
                holder.itemView.setOnClickListener(moreClickListener);
            } else {
                if(((SimpleThumbnailHolder) holder).thumbnail.getAlpha() != 1f){
                    ((SimpleThumbnailHolder) holder).thumbnail.setAlpha(1f);
                    ((SimpleThumbnailHolder) holder).moreItemLabelContainer.setVisibility(View.GONE);
                    ((SimpleThumbnailHolder) holder).foreground.setVisibility(View.GONE);
                    ((SimpleThumbnailHolder) holder).moreValue.setVisibility(View.GONE);
                }
                holder.itemView.setTag(this.mediaInfo.get(position).getFilePath());
                holder.itemView.setOnClickListener(docClickListener);
                holder.itemView.setOnLongClickListener(longClickListener);
            }

            // Runs after the next layout pass, sets the card's height to its measured width so the
            // tile is square, then removes itself so it fires once per bind.
            ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    ViewGroup.LayoutParams layoutParams = ((SimpleThumbnailHolder) holder).cardView.getLayoutParams();
                    layoutParams.height = ((SimpleThumbnailHolder) holder).cardView.getMeasuredWidth();
                    ((SimpleThumbnailHolder) holder).cardView.setLayoutParams(layoutParams);
                    ((SimpleThumbnailHolder) holder).cardView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            };
            ((SimpleThumbnailHolder) holder).cardView.getViewTreeObserver().addOnGlobalLayoutListener(listener);
        }
        // In selection mode, every card and document tile except the overlay slot shows its border
        // and check mark, coloured by whether its path is selected. Folder tiles get no
        // decoration.
        if (multiSelection != null && multiSelection.getSelectionEnabled()) {
            if (!(!inflateAll && (position == lastPositionValue-1) && mediaInfo.size() > lastPositionValue)) {
                if ((holder instanceof CardThumbnailHolder) || (holder instanceof SimpleThumbnailHolder)) {
                    holder.itemView.findViewById(R.id.border).setVisibility(View.VISIBLE);
                    holder.itemView.findViewById(R.id.check).setVisibility(View.VISIBLE);
                    setSelectionColor(holder.itemView, multiSelection.isPathSelected(this.mediaInfo.get(position).getFilePath()));
                }
            }
        }
        else {
            // Outside selection mode, layouts without a thumbnailContainer return here. The rest
            // drop their margin at once and hide the border and check mark that a recycled holder
            // may still show.
            View thumbnailContainer = holder.itemView.findViewById(R.id.thumbnailContainer);
            if (thumbnailContainer == null) return;
            setMargin(thumbnailContainer, 0, false, -1);
            View view;
            if ((view = holder.itemView.findViewById(R.id.border)) != null)
                view.setVisibility(View.GONE);
            if ((view = holder.itemView.findViewById(R.id.check)) != null)
                view.setVisibility(View.GONE);
        }
    }

    /**
     * The margin grows from 0 to value over MARGIN_TOGGLE_TIME. For example, a 30 px target is 15
     * px halfway through. With value 0 every frame sets 0, so deselecting removes the margin on
     * the first frame.
     */
    private void animateMargin(View v, int value) {
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                setMargin(v, value, true, interpolatedTime);
            }
        };
        a.setDuration(MARGIN_TOGGLE_TIME);
        v.startAnimation(a);
    }

    /**
     * Applies the same margin to all four sides, either interpolated or exact. Only LinearLayout
     * and FrameLayout parents are handled, and with any other parent the view is left unchanged.
     */
    private void setMargin(View v, int value, boolean isAnimate, float interpolatedTime) {
        if (v.getParent() instanceof LinearLayout) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) v.getLayoutParams();
            if (isAnimate)
                lp.leftMargin = (int) (value * interpolatedTime);
            else
                lp.leftMargin = value;
            lp.rightMargin = lp.leftMargin;
            lp.topMargin = lp.leftMargin;
            lp.bottomMargin = lp.leftMargin;
            v.setLayoutParams(lp);
        }
        else if (v.getParent() instanceof FrameLayout) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) v.getLayoutParams();
            if (isAnimate)
                lp.leftMargin = (int) (value * interpolatedTime);
            else
                lp.leftMargin = value;
            lp.rightMargin = lp.leftMargin;
            lp.topMargin = lp.leftMargin;
            lp.bottomMargin = lp.leftMargin;
            v.setLayoutParams(lp);
        }
    }

    /**
     * Collapsed mode shows the smaller of the list size and the slot count. For example, with 5
     * slots, 3 items give 3 and 12 items give 5.
     */
    @Override
    public int getItemCount() {
        if  (inflateAll) return mediaInfo.size();
        return mediaInfo.size() < lastPositionValue ? mediaInfo.size() : lastPositionValue;
    }

    /**
     * FolderInfo is checked before DocInfo. Any other item is treated as media and gets a card
     * holder.
     */
    @Override
    public int getItemViewType(int position){
        if(this.mediaInfo.get(position) instanceof FolderInfo){
            return FILE_TYPE_FOLDER;
        }else if(this.mediaInfo.get(position) instanceof DocInfo){
            return FILE_TYPE_DOC;
        }else {
            return FILE_TYPE_MEDIA;
        }
    }

    /**
     * Returns true when selection mode consumed the tap, after flipping the path's membership and
     * recolouring the view. It returns false when there is no selection handler or selection is
     * off, and the caller then opens the item.
     */
    private boolean handleSelection(View view) {
        if (multiSelection == null) return false;
        if (multiSelection.getSelectionEnabled()) {
            if (multiSelection.isPathSelected((String)view.getTag())) {
                multiSelection.removePathFromSelection((String)view.getTag());
                setSelectionColor(view, false);
            }
            else {
                multiSelection.addPathToSelection((String)view.getTag());
                setSelectionColor(view, true);
            }
            return true;
        }
        return false;
    }

    /**
     * The view must contain a check ImageView, which is used without a null check. The border is
     * optional. Selecting colours both with the primary colour and animates the thumbnail margin
     * to 10 dp, converted to pixels. Deselecting uses the transparent colour and a margin of 0.
     */
    private void setSelectionColor(View view, boolean isSelected) {
        final ImageView check = view.findViewById(R.id.check);
        final ImageView border = view.findViewById(R.id.border);
        if (isSelected) {
            check.setColorFilter(context.getResources().getColor(R.color.colorPrimary));
            if (border != null) {
                border.setColorFilter(context.getResources().getColor(R.color.colorPrimary));
            }
            View thumbnail = view.findViewById(R.id.thumbnailContainer);
            animateMargin(thumbnail, (int)Util.getInstance(context).convertDpToPixel(10,context));
        }
        else {
            check.setColorFilter(context.getResources().getColor(R.color.colorTransparentSecondary));
            if (border != null) {
                border.setColorFilter(context.getResources().getColor(R.color.colorTransparentSecondary));
            }
            View thumbnail = view.findViewById(R.id.thumbnailContainer);
            animateMargin(thumbnail, 0);
        }
    }

    /**
     * Returns this so it can be chained after construction. It does not refresh, so the new slot
     * count shows on the next bind or count query.
     */
    public ThumbnailAdapter setLastPositionValue (int lastPositionValue){
        this.lastPositionValue = lastPositionValue;
        return this;
    }

    public void setMediaInfo(List<MediaInfo> mediaInfo) {
        this.mediaInfo = mediaInfo;
    }

    /**
     * Read only when card holders are bound, so a change affects rows bound afterwards. -1 skips
     * the orientation block.
     */
    public void setFixedOrientation(int orientation) {
        this.fixedOrientation = orientation;
    }
    /**
     * Returns the adapter's own list reference, the same one that positions index.
     */
    public List<MediaInfo> getMediaInfo() {
        return mediaInfo;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * Unregisters the adapter from the selection handler, which must be non-null, and drops the
     * context and the placeholder references. No bind or click may run afterwards, because they
     * all use the context.
     */
    public void destroy() {
        this.context = null;
        this.multiSelection.removeThumbnailAdapter(this);
        this.tag = null;
        this.mThumbnailplaceholderColorFilter = null;
        this.mThumbnailplaceholderColorStateList = null;
        this.mImagePlaceholder = null;
    }

    /**
     * Opens a folder by replacing the details container with an ExploreTabManager for its path,
     * using the path as both the fragment tag and the back-stack entry name. It does nothing
     * unless a host is set and MainActivity has an instance. The tap never goes through
     * handleSelection, so folders open even in selection mode. commitAllowingStateLoss lets the
     * commit go through even after the activity has saved its state.
     */
    private final View.OnClickListener folderClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mFragmentHost != null) {
                String path =  (String)v.getTag();
                if (MainActivity.getInstance() != null ) {
                    FragmentTransaction transaction = MainActivity.getInstance().getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.fragment_details_container, ExploreTabManager.getInstance(path), path);
                    transaction.addToBackStack(path);
                    transaction.commitAllowingStateLoss();
                }
            }
        }
    };

    /**
     * The host is only checked for null by folder taps. Navigation itself goes through
     * MainActivity's fragment manager.
     */
    public void setFragmentHost(FragmentHost fragmentHost) {
        this.mFragmentHost = fragmentHost;
    }
}
