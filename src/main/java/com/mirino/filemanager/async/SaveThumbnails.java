/*
 * Work runs on a background thread, with a TaskKiller built with this task scheduled on a Timer at
 * 2000 ms. isCancelled is checked after each source is tried, and any return after the timer is
 * scheduled cancels the timer first. A thumbnail that is already cached stops the work at once, so
 * this task neither rewrites the file nor updates the view. onPostExecute touches the view only
 * when a bitmap was produced and the view's tag still equals the path.
 */
package com.mirino.filemanager.async;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.mirino.filemanager.R;
import com.mirino.filemanager.utils.Constants;
import com.mirino.filemanager.utils.Logger;
import com.mirino.filemanager.utils.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Timer;

/**
 * Builds a thumbnail from embedded audio art, then a downsampled image decode, then a video frame,
 * in that order. It caches the result as JPEG in the cache directory under the source file's own
 * path, where ThumbnailAdapter and PictureViewerActivity read it, and shows it only if the view
 * still belongs to this path.
 */
public class SaveThumbnails extends AsyncTask<Void, Void, Bitmap> {

    private static final String TAG = "com.mirino.filemanager." + SaveThumbnails.class.getSimpleName();
    private final Context mContext;
    private final String path;
    /**
     * Expected to be an ImageView whose tag is the path it currently shows. A recycled view gets a
     * new tag, so a late result for the old path is dropped.
     */
    private final View view;

    public SaveThumbnails(Context context, String path, View view) {
        this.mContext = context;
        this.path = path;
        this.view = view;
    }

    @Override
    protected Bitmap doInBackground(Void... voids) {

        if (isCancelled()) {
            return null;
        }

        // If the cached file for this path (the source file's path under the cache directory)
        // exists, nothing is decoded and onPostExecute does nothing.
        if (new File(mContext.getCacheDir(), path).exists()) {
            return null;
        }

        Bitmap bitmap = null;
        Timer t = new Timer();
        TaskKiller taskKiller = new TaskKiller(this);
        t.schedule(taskKiller, 2000);

        try {
            //files without an extension get the document icon
            if (Util.getInstance(mContext).getFileExtensionFromUrl(path) == null) {
                // A non-null bitmap here makes each later source skip its work.
                bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_file_doc);

                if (isCancelled()) {
                    t.cancel();
                    return null;
                }
            }

            //get audio artwork
            if (bitmap == null) {

                // The map lookup is keyed by the file's extension. An extension that is not in the
                // map gives null, and the equals call then throws; the catch below swallows it, so
                // the image decode still runs.
                if (Constants.EXTENSION_TO_MEDIA_TYPE.get(Util.getInstance(mContext).getFileExtensionFromUrl(path)).equals(Constants.MEDIA_TYPE.AUDIO)) {
                    //sample audio
                    MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                    mmr.setDataSource(path);
                    byte[] data = mmr.getEmbeddedPicture();
                    mmr.release();
                    //convert the byte array to a bitmap
                    if (data != null) {
                        bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    }

                    if (isCancelled()) {
                        t.cancel();
                        return null;
                    }
                }
            }
        } catch (Exception exception) {
            Logger.releaseLog(Logger.ERROR, TAG, "error while decoding audio artwork");
        }


        //if no audio artwork present display the thumbnail
        if (bitmap == null) {
            try {
                Logger.qaLog(Logger.DEBUG, TAG, "path = " + path);
                BitmapFactory.Options options = new BitmapFactory.Options();
                // For a file that is not an image, both decode passes return null, which leaves
                // the video step to try.
                options.inJustDecodeBounds = true;
                options.inPreferredConfig = Bitmap.Config.RGB_565;

                BitmapFactory.decodeFile(path, options);

                // The sample size comes from the bounds read in the first pass and the thumbnail
                // width and height limits.
                options.inSampleSize = Util.getInstance(mContext).getInSampleSizeForThumbnail(mContext, options, Constants.THUMBNAIL_MAX_WIDTH, Constants.THUMBNAIL_MAX_HEIGHT);
                options.inJustDecodeBounds = false;
                bitmap = BitmapFactory.decodeFile(path, options);
                if (isCancelled()) {
                    t.cancel();
                    return null;
                }
            } catch (OutOfMemoryError e) {
                Logger.releaseLog(Logger.ERROR, TAG, "out of memory error for " + path);
            }
        }

        //If no thumbnail available, try a video frame
        try {
            if (bitmap == null) {
                // An unmapped extension throws here as well. The catch skips the video frame and
                // leaves bitmap null.
                if (Constants.EXTENSION_TO_MEDIA_TYPE.get(Util.getInstance(mContext).getFileExtensionFromUrl(path)).equals(Constants.MEDIA_TYPE.VIDEO)) {
                    bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);

                    if (isCancelled()) {
                        t.cancel();
                        return null;
                    }
                }
            }
        } catch (Exception exception) {
            Logger.releaseLog(Logger.ERROR, TAG, "Exception: ", exception);
        }


        if (isCancelled()) {
            t.cancel();
            return null;
        }

        if (bitmap != null) {
            try {
                // The cache file mirrors the source path: /storage/x/a.jpg becomes
                // <cacheDir>/storage/x/a.jpg. mkdirs builds the missing folders beneath the cache
                // directory.
                File cached = new File(mContext.getCacheDir(), path);
                cached.getParentFile().mkdirs();
                FileOutputStream fileOutputStream = new FileOutputStream(cached);
                // Written at JPEG quality 100, whichever source produced the bitmap.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                fileOutputStream.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // The cache file is already written at this point, so a task cancelled now still leaves
        // the thumbnail for later readers.
        if (isCancelled()) {
            t.cancel();
            return null;
        }
        t.cancel();
        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        } else {
            // Clearing the tint and using CENTER_CROP replaces the styling of the placeholder icon
            // with a full-bleed picture.
            if (view.getTag() != null && view.getTag().equals(path)) {
                ((ImageView) view).setImageBitmap(bitmap);
                ((ImageView) view).setImageTintList(null);
                ((ImageView) view).setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
        }

    }
}
