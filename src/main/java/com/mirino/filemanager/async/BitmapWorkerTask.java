/*
 * Decodes an image file on a background thread at a reduced size and puts the result into an
 * ImageView, then hides an optional progress spinner. Decoding takes two passes: the first reads
 * only the image's dimensions, Util picks a sample size from them and MEDIA_MAX_HEIGHT, and the
 * second decodes the pixels. A TaskKiller built with this task runs on a Timer after 3000 ms. The
 * background work checks isCancelled between its steps and returns null as soon as the task is
 * cancelled.
 */
package com.mirino.filemanager.async;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.fragment.app.FragmentActivity;

import com.mirino.filemanager.utils.Constants;
import com.mirino.filemanager.utils.Logger;
import com.mirino.filemanager.utils.Util;

import java.lang.ref.WeakReference;
import java.util.Timer;

public class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {
    private static final String TAG = "com.mirino.filemanager." + BitmapWorkerTask.class.getSimpleName();

    /**
     * Held weakly so that a pending decode does not keep a discarded view alive. If the view is
     * gone by the end, the bitmap is recycled instead of being shown.
     */
    private final WeakReference<ImageView> imageViewReference;
    private final ProgressBar spinner;
    private final FragmentActivity mActivity;
    private String imagePath = null;

    /**
     * The activity is handed to Util for the sample-size calculation. The spinner, if one is
     * given, is hidden when the task finishes.
     */
    public BitmapWorkerTask(ImageView imageView, FragmentActivity fragmentActivity, ProgressBar spinnerProgressBar) {
        imageViewReference = new WeakReference<>(imageView);
        mActivity = fragmentActivity;
        spinner = spinnerProgressBar;
    }

    public BitmapWorkerTask(ImageView imageView) {
        this(imageView, null, null);
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        Logger.qaLog(Logger.INFO, TAG, "Do in background of workertask");
        if (isCancelled()) {
            return null;
        }
        Bitmap raw = null;
        Timer t = new Timer();
        TaskKiller taskKiller = new TaskKiller(this);
        // A TaskKiller for this task is scheduled 3000 ms out. The timer is cancelled once
        // decoding ends or the task gives up.
        t.schedule(taskKiller, 3000);

        imagePath = params[0];
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass allocates no pixels and only fills in the image's width and height, which
        // the sample-size calculation needs.
        options.inJustDecodeBounds = true;
        // RGB_565 uses two bytes per pixel instead of four, which halves the memory of the decoded
        // image.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        if (isCancelled()) {
            t.cancel();
            return null;
        }
        try {
            BitmapFactory.decodeFile(imagePath, options);
            if (isCancelled()) {
                t.cancel();
                return null;
            }
            options.inSampleSize = Util.getInstance(mActivity)
                    .getInSampleSizeForMedia(mActivity, options, Constants.MEDIA_MAX_HEIGHT);

            options.inJustDecodeBounds = false;
            raw = BitmapFactory.decodeFile(imagePath, options);
        } catch (OutOfMemoryError ome) {
            Logger.releaseLog(Logger.ERROR, TAG, "OutOfMemoryError ", ome);
        }
        t.cancel();

        return raw;
    }


    @Override
    protected void onPostExecute(Bitmap bitmap) {
        Logger.qaLog(Logger.DEBUG, TAG, "onPostExecute of workertask");

        // A bitmap that no view can take is recycled at once to free its pixel memory.
        if (imageViewReference != null && bitmap != null) {
            ImageView imageView = imageViewReference.get();
            if (imageView != null) {
                imageView.setImageBitmap(bitmap);
            } else {
                bitmap.recycle();
            }
        } else {
            if (imageViewReference == null && bitmap != null) {
                bitmap.recycle();
            }
        }
        // The spinner is hidden whether or not a bitmap was produced.
        if (spinner != null) {
            spinner.setVisibility(View.INVISIBLE);
        }
    }
}
