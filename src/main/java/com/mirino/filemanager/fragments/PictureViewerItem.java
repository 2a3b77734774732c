/*
 * Shows one image, whose path comes from the fragment arguments, in a PhotoView. onCreateView
 * reads the path and finishes the host activity when it is missing. onResume schedules
 * lazyLoadView 300 ms later, which looks up the image and spinner views and starts a
 * BitmapWorkerTask registered with AsyncManager. onDestroyView removes any load still queued, and
 * onDestroy recycles the shown bitmap and cancels the task.
 */
package com.mirino.filemanager.fragments;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.mirino.filemanager.R;
import com.mirino.filemanager.async.BitmapWorkerTask;
import com.mirino.filemanager.utils.AsyncManager;
import com.mirino.filemanager.utils.Constants;
import com.mirino.filemanager.utils.Logger;
import com.google.common.base.Strings;

import java.util.concurrent.RejectedExecutionException;

import uk.co.senab.photoview.PhotoView;

public class PictureViewerItem extends Fragment {
	
	private static final String TAG = "com.mirino.filemanager." + PictureViewerItem.class.getSimpleName();

	/**
	 * Set in onCreateView; used by every lifecycle log and passed to the loader.
	 */
	private String imagePath;

	/**
	 * Assigned only when lazyLoadView runs, so it is null before that; onDestroy relies on its
	 * catch for that case.
	 */
	PhotoView image;
	private ProgressBar progressBar;
	private BitmapWorkerTask bitmapWorkerTask = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		imagePath = getArguments().getString(Constants.ARG_IMAGE_PATH);
		// finish() does not end this method, so the layout is still inflated and returned.
		if (Strings.isNullOrEmpty(imagePath)) {
			// Somehow we cannot fetch image path from bundle. Let's quit
			// the activity without proceeding forward
			getActivity().finish();
		}
		return inflater.inflate(R.layout.fragment_picture_viewer, container, false);
	}

	@Override
	public void onPause() {
		Logger.qaLog(Logger.DEBUG, TAG, "onPause for " + imagePath);
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		Logger.qaLog(Logger.DEBUG, TAG, "onResume for " + imagePath);

		// Each resume posts another load, so a pause followed by a resume starts a second task.
		getView().postDelayed(lazyLoadView, 300);
	}

	@Override
	public void onStop() {
		Logger.qaLog(Logger.DEBUG, TAG, "onStop for " + imagePath);
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		Logger.qaLog(Logger.DEBUG, TAG, "onDestroyView for " + imagePath);
		// Stops a load queued in onResume from running once the view is torn down.
		getView().removeCallbacks(lazyLoadView);
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		Logger.qaLog(Logger.DEBUG, TAG, "onDetach for " + imagePath);
		super.onDetach();
	}

	@Override
	public void onDestroy() {
		try {
			Logger.qaLog(Logger.DEBUG, TAG, "onDestroy for " + imagePath);
			// Recycling frees the bitmap's pixel memory right away; the catch also covers image
			// still being null when no load ran.
			Drawable d = image.getDrawable();
			if (d instanceof BitmapDrawable) {
				((BitmapDrawable) d).getBitmap().recycle();
				Logger.qaLog(Logger.INFO, TAG, imagePath + " recycled");
			}
		} catch (final Exception ignored) {
		}
		if (bitmapWorkerTask != null) {
			// cancel(true) allows a running task to be interrupted; clearing the field keeps a
			// later onDestroy path from cancelling it again.
			bitmapWorkerTask.cancel(true);
			bitmapWorkerTask = null;
		}
		super.onDestroy();
	}
	
	private final Runnable lazyLoadView = new Runnable(){
	    @Override
	    public void run(){
	    	
	    	if (getView() == null) {
	  			Logger.qaLog(Logger.DEBUG, TAG, "getView is null in " + this.getClass().getName());
	  			return;
	  		}
	    	
	    	View view = getView();
			image = view.findViewById(R.id.image);
			progressBar = view.findViewById(R.id.spinner);

	    	
	    	
	    	try {
				// The task receives the image view, the activity and the spinner, and AsyncManager
				// also keeps a reference to it.
				bitmapWorkerTask = new BitmapWorkerTask(image, getActivity(), progressBar);
				bitmapWorkerTask.execute(imagePath);
				AsyncManager.getInstance().add(bitmapWorkerTask);
			} catch (RejectedExecutionException e) {
				e.printStackTrace();
			}
	    }  
	};

	public String getImagePath() {
		return imagePath;
	}
	
	/**
	 * Null until lazyLoadView has run.
	 */
	public ImageView getImageView() {
		return image;
	}
}
