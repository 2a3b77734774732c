/*
 * Shows the images passed in the launching intent as a swipeable full-screen pager, with overlay
 * controls for paging, sharing, sending to a desktop and deleting with undo. onCreate binds the
 * views and starts the idle countdown. init then decodes a quick placeholder and posts
 * lazyLoadView, which builds the ViewPagerAdapter, selects the requested image and wires the
 * arrow, send and delete buttons. Deletion happens in two steps: the page is removed and its path
 * flagged in Realm at once, and the file is removed from disk only when the undo snackbar is
 * dismissed without undo. Any user interaction restarts an 8-second countdown that slides the
 * controls out; the next interaction slides them back in.
 */
package com.mirino.filemanager;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.util.Pair;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.mirino.filemanager.async.BitmapWorkerTask;
import com.mirino.filemanager.customview.DepthPageTransformer;
import com.mirino.filemanager.db.RealmHelper;
import com.mirino.filemanager.fragments.PictureViewerItem;
import com.mirino.filemanager.utils.AsyncManager;
import com.mirino.filemanager.utils.Constants;
import com.mirino.filemanager.utils.Logger;
import com.mirino.filemanager.utils.ShareUtil;
import com.mirino.filemanager.utils.Util;
import com.google.android.material.snackbar.Snackbar;
import com.google.common.base.Strings;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PictureViewerActivity extends BaseActivity {

    private final static String TAG = "com.mirino.filemanager" + PictureViewerActivity.class.getSimpleName();

    /**
     * Milliseconds without user interaction before idleRunnable slides the controls away; onCreate
     * starts this countdown and each interaction restarts it.
     */
    private static final int ACTION_BAR_TIMEOUT = 8000;

    private LinearLayout actionContainer;
    private ViewPager viewPager;
    private ImageView share, leftArrow, rightArrow, closeButton, delete;
    private TextView shareToWindows;

    /**
     * True while an arrow is hidden because the current page is at that end of the list; the hide
     * and show animations skip an arrow whose flag is set, so it stays hidden when the controls
     * return.
     */
    private boolean leftArrowNotVisible, rightArrowNotVisible;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Getting rid of the Title Bar as well as the indicator on the top
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Both window requests come before setContentView, because requestWindowFeature throws
        // once content has been added.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picture_viewer);

        // The three quick-share slots; lazyLoadView later hands this list to ShareUtil together
        // with the share button.
        defaultSharingApps.add(findViewById(R.id.app1));
        defaultSharingApps.add(findViewById(R.id.app2));
        defaultSharingApps.add(findViewById(R.id.app3));

        share = findViewById(R.id.share);
        delete = findViewById(R.id.delete);
        viewPager = findViewById(R.id.viewPager);
        leftArrow = findViewById(R.id.leftArrow);
        rightArrow = findViewById(R.id.rightArrow);
        shareToWindows = findViewById(R.id.shareToWindow);
        if(Util.isArmMac(getApplicationContext())) {
            shareToWindows.setText(getString(R.string.send_to_mac));
        }
        actionContainer = findViewById(R.id.actionContainer);
        closeButton = findViewById(R.id.close);
        // SRC_ATOP keeps each icon's shape and replaces its colour with light grey.
        share.setColorFilter(Color.parseColor("#CCCCCC"), PorterDuff.Mode.SRC_ATOP);
        delete.setColorFilter(Color.parseColor("#CCCCCC"), PorterDuff.Mode.SRC_ATOP);
        // Close is wired here rather than in lazyLoadView, so it works even before the pager is
        // populated.
        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // Starts the first hide countdown, so the controls slide away if nothing is touched within
        // ACTION_BAR_TIMEOUT.
        delayedIdle(ACTION_BAR_TIMEOUT);
    }

  @Override
  protected void init() {
    // The same extras are read and validated again in lazyLoadView, which returns early when they
    // are missing.
    String[] imageList = getIntent().getStringArrayExtra(Constants.ARG_IMAGE_LIST);
    String selectedImage = getIntent().getStringExtra(Constants.ARG_IMAGE_PATH);
    if (Strings.isNullOrEmpty(selectedImage) || imageList == null || imageList.length == 0) {
        Logger.qaLog(Logger.INFO, TAG, "Calling finish");
        finish();
    }

    tempImageView = findViewById(R.id.imageView);
    try {
      // A quick placeholder is decoded from the app cache file under the selected image's path.
      // lazyLoadView then decodes the real path into the same view. If this fails it is only
      // logged.
      File file = new File(selectedImage);
      // For a selected path /sdcard/DCIM/a.jpg this resolves to the cache directory followed by
      // /sdcard/DCIM/a.jpg, since the child path is appended under the parent directory.
      file = new File(this.getApplicationContext().getCacheDir(), file.getPath());
      AsyncTask<String, Void, Bitmap> imageWorkerTask = new BitmapWorkerTask(tempImageView);
      imageWorkerTask.execute(file.getAbsolutePath());
      AsyncManager.getInstance().add(imageWorkerTask);
    } catch (Exception e) {
        Logger.qaLog(Logger.ERROR, TAG, "Exception while showing temporary image");
    }

    // Populate the pager shortly after the temporary image is requested
    tempImageView.postDelayed(lazyLoadView, 100);
  }

    /**
     * getCount posts this whenever it sees an empty list, and the count is checked again after the
     * delay, so an undo within those 3 seconds keeps the activity open.
     */
    Runnable waitBeforeFinish = new Runnable() { // Finishes only if the pager is still empty after the delay
        @Override
        public void run() {
            if (viewPager.getAdapter().getCount() == 0) {
                finish();
            }
        }
    };

    /**
     * Moves one page back; ViewPager clamps a target below 0 to the first page, and onPageSelected
     * then updates the arrows.
     */
    View.OnClickListener onLeftArrowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (viewPager.getCurrentItem() >= 0) {
                viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
            } else {
                viewPager.setCurrentItem(viewPager.getAdapter().getCount() - 1);
            }
        }
    };

    /**
     * Moves one page forward; ViewPager clamps a target past the end to the last page.
     */
    View.OnClickListener onRightArrowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (viewPager.getCurrentItem() < viewPager.getAdapter().getCount()) {
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
            } else {
                viewPager.setCurrentItem(0);
            }
        }
    };

    /**
     * Sends the current image to SendToWindowsActivity as a one-element path array. Existence is
     * checked through the fragment's own path, while the extra takes the path from the adapter's
     * parallel list at the same index.
     */
    View.OnClickListener onShareToWindowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Share to Windows Start
            int currentFileIndex = viewPager.getCurrentItem();
            ViewPagerAdapter adapter = (ViewPagerAdapter) viewPager.getAdapter();
            // An empty pager, for example after deleting the last page, has no current image to
            // send.
            if (adapter.getCount() == 0) {
                return;
            }
            PictureViewerItem currentFragment = (PictureViewerItem) adapter.getItem(currentFileIndex);
            String imagePath = currentFragment.getImagePath();
            if (imagePath != null) {
                File file = new File(imagePath);
                if (!file.exists()) {
                    Toast.makeText(getApplicationContext(),
                            getResources().getString(R.string.media_not_found_error),
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent mediaUploadIntent = new Intent(getApplicationContext(), SendToWindowsActivity.class);
                mediaUploadIntent.putExtra(Constants.ARG_FILE_PATH, new String[]{((ViewPagerAdapter) viewPager.getAdapter()).getImagePath(viewPager.getCurrentItem())});
                // The activity is started from the application context, which Android allows only
                // together with FLAG_ACTIVITY_NEW_TASK.
                mediaUploadIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getApplicationContext().startActivity(mediaUploadIntent);
            } else {
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.media_not_found_error),
                        Toast.LENGTH_SHORT).show();
            }
            // Share to Windows End
        }
    };

    private final List<ImageView> defaultSharingApps = new ArrayList<>();
    /**
     * Index and path of the most recent delete, -1 and null when none is pending; undo reinserts
     * from them and getItemPosition uses the index to choose which pages to rebuild.
     */
    private int deletedPageIndex = -1;
    private String deletedPagePath = null;

    View.OnClickListener onUndoButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // If the file is gone from disk the page is not restored, and the pending delete state
            // is left as it was.
            if (!(new File(deletedPagePath).exists())) {
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.media_not_found_undo_button_error),
                        Toast.LENGTH_SHORT).show();
                return;
            }
            // Realm Control will only come here if Snackbar was displayed
            new RealmHelper(getApplicationContext()).setMediaIsDeleted(deletedPagePath, false);
            ((ViewPagerAdapter) viewPager.getAdapter()).addFragment(new PictureViewerItem(), deletedPagePath, deletedPageIndex);
            viewPager.getAdapter().notifyDataSetChanged();
            // The restored page is selected only when it is the last one; e.g. deleting index 4 of
            // 5 leaves 4 pages, and undo brings the count back to 5 and selects index 4.
            if ((viewPager.getAdapter().getCount() - 1) == deletedPageIndex) {
                viewPager.setCurrentItem(deletedPageIndex);
            }
            // Clearing the pending state makes the snackbar's onDismissed, which runs after the
            // action listener, return without touching the file.
            deletedPagePath = null;
            deletedPageIndex = -1;
        }
    };

    /**
     * Removes the current page at once. A null path or a missing file just drops the page with a
     * toast. An existing file is flagged deleted in Realm and offered for undo through a long
     * snackbar.
     */
    View.OnClickListener onDeleteButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            deletedPageIndex = viewPager.getCurrentItem();
            ViewPagerAdapter adapter = (ViewPagerAdapter) viewPager.getAdapter();
            if (adapter.getCount() == 0) {
                return;
            }
            PictureViewerItem currentFragment = (PictureViewerItem) adapter.getItem(deletedPageIndex);
            deletedPagePath = currentFragment.getImagePath();
            if (deletedPagePath != null) {
                // A file already missing from disk is dropped from the pager without a Realm flag
                // or a snackbar.
                if (!(new File(deletedPagePath).exists())) {
                    Toast.makeText(getApplicationContext(),
                            getResources().getString(R.string.media_not_found_cannot_delete),
                            Toast.LENGTH_SHORT).show();
                    ((ViewPagerAdapter) viewPager.getAdapter()).removeFragment(deletedPageIndex);
                    viewPager.getAdapter().notifyDataSetChanged();
                    return;
                }
                ((ViewPagerAdapter) viewPager.getAdapter()).removeFragment(deletedPageIndex);
                viewPager.getAdapter().notifyDataSetChanged();
                final RealmHelper realmHelper = new RealmHelper(getApplicationContext());
                realmHelper.setMediaIsDeleted(deletedPagePath, true);
                // This snackbar's own path: a later delete replaces deletedPagePath before this
                // snackbar is dismissed.
                final String pagePath = deletedPagePath;

                // The message is n_deleted formatted with a count of 1, and the undo action runs
                // onUndoButtonClickListener.
                Snackbar snackbar = Snackbar
                        .make(viewPager, getResources().getString(R.string.n_deleted, 1), Snackbar.LENGTH_LONG)
                        .setAction(getResources().getString(R.string.undo), onUndoButtonClickListener);
                snackbar.setCallback(new Snackbar.Callback() {
                    @Override
                    public void onDismissed(Snackbar snackbar, int event) {
                        super.onDismissed(snackbar, event);
                        // A null pending path means the latest delete was undone, which also reset
                        // the Realm flag, so the file stays.
                        if (deletedPagePath == null) {
                            return;
                        }
                        // Paths under the app's own data directory are never removed from disk
                        // here; only their Realm flag stays set.
                        if (!pagePath.startsWith(getApplicationInfo().dataDir)) {
                            // The flag is re-read for this snackbar's own path, so a path restored
                            // in the meantime is kept. When a second delete replaces this
                            // snackbar, this callback still removes the first file, because the
                            // pending path is then non-null.
                            boolean toDelete = realmHelper.getDeleteStatus(pagePath);
                            if (toDelete) {
                                Logger.qaLog(Logger.INFO, TAG, "Deleting " + pagePath);
                                if (new File(pagePath).delete()) {
                                    // The Realm record is dropped only after the file is actually
                                    // gone; if deletion fails, the record stays flagged deleted.
                                    realmHelper.deleteMedia(pagePath);
                                } else {
                                    Toast.makeText(getApplicationContext(), getString(R.string.error_delete_failed), Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    }

                    @Override
                    public void onShown(Snackbar snackbar) {
                        super.onShown(snackbar);
                    }
                });
                snackbar.show();
            } else {
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.media_not_found_cannot_delete),
                        Toast.LENGTH_SHORT).show();
                ((ViewPagerAdapter) viewPager.getAdapter()).removeFragment(deletedPageIndex);
                viewPager.getAdapter().notifyDataSetChanged();
            }
        }
    };

  /**
   * Holds the page fragments and their image paths in two parallel lists of equal length, aligned
   * by index; each add and remove changes both lists.
   */
  public class ViewPagerAdapter extends FragmentStatePagerAdapter {
    private final List<Fragment> mFragmentList = new ArrayList<Fragment>();
    private final List<String> mImagePath = new ArrayList<>();

    private ViewPagerAdapter(FragmentManager fm) {
      super(fm);
    }

    @Override
    public Fragment getItem(int position) {
      // Returns the stored instance rather than creating a new one, so the share and delete
      // listeners read the same fragment the list holds.
      return mFragmentList.get(position);
    }

    @Override
    public int getCount() {
        // Reading an empty count posts waitBeforeFinish 3 seconds later; each such read posts it
        // again, so several posts can be pending at once.
        if (mFragmentList.size() == 0) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(waitBeforeFinish, 3000);
        }
        return mFragmentList.size();
    }

    private void addFragment(Fragment fragment, String imagePath) {
      addFragment(fragment, imagePath, -1);
    }
    /**
     * The path goes into the fragment arguments under ARG_IMAGE_PATH and into mImagePath. An index
     * of -1 appends; any other index inserts and shifts later entries right, and an index beyond
     * the size throws IndexOutOfBoundsException.
     */
    private void addFragment(Fragment fragment, String imagePath, int index) {
      Bundle args = new Bundle();
      args.putString(Constants.ARG_IMAGE_PATH, imagePath);
      fragment.setArguments(args);
      if (index != -1) {
          mFragmentList.add(index, fragment);
          mImagePath.add(index, imagePath);
      } else {
          mFragmentList.add(fragment);
          mImagePath.add(imagePath);
      }
    }

    /**
     * Removes the entry at this index from both lists; later entries shift left by one.
     */
    private void removeFragment(int index) {
        mFragmentList.remove(index);
        mImagePath.remove(index);
    }

    public String getImagePath(int index) {
      return mImagePath.get(index);
    }

    /**
     * Decides which fragments survive notifyDataSetChanged. A fragment no longer in the list, or
     * at or after deletedPageIndex, gets POSITION_NONE and is rebuilt, while one before that index
     * stays. With deletedPageIndex at -1 no index is smaller, so every fragment is rebuilt.
     */
    @Override
    public int getItemPosition(Object object){
        int index = mFragmentList.indexOf(object);
        if (index == -1)
            return POSITION_NONE;
        else if (index < deletedPageIndex) {
            // Pages before the deleted one keep their position
            return POSITION_UNCHANGED;
        }
        else
            return POSITION_NONE;
    }

    /**
     * With null, the adapter adds no page state to the saved instance state; lazyLoadView's
     * adapter check covers returning to a pager that is still populated.
     */
    @Override
    public Parcelable saveState() {
        return null;
    }
  }

    /**
     * -1 until lazyLoadView finds the selected path. With duplicates the last match wins, because
     * the loop keeps overwriting it; e.g. list [a, b, a] with a selected gives 2.
     */
    private int imageIndex = -1;

    /**
     * Shows the placeholder while the pager is hidden; once the pager appears it is made fully
     * transparent rather than removed.
     */
    private ImageView tempImageView;

    /**
     * Posted by init 100 ms after the placeholder request, so the placeholder decode is started
     * before the pager is built.
     */
    Runnable lazyLoadView = new Runnable() {
        @Override
        public void run() {
          /* If we return to the activity after going back from an app then the viewpager
          might be populated and need not be initialized again. Also an exception is thrown
          because the fragment is already attached to the adapter */
          if (viewPager != null && viewPager.getAdapter() != null) {
            return;
          }

          String[] imageList = getIntent().getStringArrayExtra(Constants.ARG_IMAGE_LIST);
          String selectedImage = getIntent().getStringExtra(Constants.ARG_IMAGE_PATH);
          if (Strings.isNullOrEmpty(selectedImage) ||
              imageList == null || imageList.length == 0) {
            finish();
            return;
          }

          try {
            // Decodes the selected path itself into the same view, replacing the cache-based
            // placeholder while the pager is still hidden.
            AsyncTask<String, Void, Bitmap> imageWorkerTask = new BitmapWorkerTask(tempImageView);
            imageWorkerTask.execute(selectedImage);
            AsyncManager.getInstance().add(imageWorkerTask);
          } catch (Exception e) {
            e.printStackTrace();
          }

          FragmentManager fm = getSupportFragmentManager();
          ViewPagerAdapter viewPagerAdapter = new ViewPagerAdapter(fm);

          for (int i = 0; i < imageList.length; i++) {
            if (imageList[i].equals(selectedImage)) {
              imageIndex = i;
            }
            viewPagerAdapter.addFragment(new PictureViewerItem(), imageList[i]);
          }

          // A safeguard to finish when the selected image is not in the list
          if (imageIndex == -1) {
            finish();
          }

          viewPager.setAdapter(viewPagerAdapter);
          // false skips smooth scrolling, so the pager opens directly on the chosen image.
          viewPager.setCurrentItem(imageIndex, false);
          // true asks ViewPager to draw pages from last to first while the transformer runs.
          viewPager.setPageTransformer(true, new DepthPageTransformer());

          // Updates the arrows whenever the page changes
          viewPager.addOnPageChangeListener(onPageChangeListener);

          // After a second, show the pager and hide the temporary image
          new CountDownTimer(1000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {

            }

            // Both timer arguments are 1000 ms, so onTick does nothing useful and only this
            // matters: one second after the adapter is set, the pager is shown.
            @Override
            public void onFinish() {
              viewPager.setVisibility(View.VISIBLE);
              // Alpha 0 rather than GONE keeps the placeholder laid out behind the pager.
              tempImageView.setAlpha(0f);
            }
          }.start();

          // The controls are wired only once the adapter exists, since these listeners cast or
          // read viewPager.getAdapter().
          leftArrow.setOnClickListener(onLeftArrowClickListener);
          rightArrow.setOnClickListener(onRightArrowClickListener);
          shareToWindows.setOnClickListener(onShareToWindowClickListener);
          delete.setOnClickListener(onDeleteButtonClickListener);

          // Setting visibility of arrows when activity loads for first time
          if (imageIndex == 0) {
            leftArrow.setVisibility(View.INVISIBLE);
            leftArrowNotVisible = true;
          }
          if (imageIndex == (viewPager.getAdapter().getCount() - 1)) {
            rightArrow.setVisibility(View.INVISIBLE);
            rightArrowNotVisible = true;
          }

          /* Setting up share buttons. */
          new ShareUtil(getApplicationContext(),
              PictureViewerActivity.this, "image/jpeg", Intent.ACTION_SEND)
              .setupShareButtons(defaultSharingApps, share, false);
        }
    };

  /**
   * Only onPageSelected acts. An arrow is hidden at its end of the list, and elsewhere it is shown
   * only while actionContainer is visible; each change updates the matching flag. E.g. with 5
   * pages, position 4 hides the right arrow and position 3 shows it again if the controls are up.
   */
  ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            if (position == 0 && leftArrow.getVisibility() != View.INVISIBLE) { // Disable left arrow if leftmost
                leftArrow.setVisibility(View.INVISIBLE);
                leftArrowNotVisible = true;
            }
            if (position == (viewPager.getAdapter().getCount() - 1) && rightArrow.getVisibility() != View.INVISIBLE) { // Disable right arrow if rightmost
                rightArrow.setVisibility(View.INVISIBLE);
                rightArrowNotVisible = true;
            }
            if (position != 0 && leftArrow.getVisibility() != View.VISIBLE && actionContainer.getVisibility() == View.VISIBLE) { // Set left arrow if not visible and ActionBar present
                leftArrow.setVisibility(View.VISIBLE);
                leftArrowNotVisible = false;
            }
            if (position != (viewPager.getAdapter().getCount() - 1) && rightArrow.getVisibility() != View.VISIBLE && actionContainer.getVisibility() == View.VISIBLE) { // Set right arrow if not visible and ActionBar present
                rightArrow.setVisibility(View.VISIBLE);
                rightArrowNotVisible = false;
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    Handler idleHandler = new Handler(Looper.getMainLooper());
    /**
     * Slides out the send button, action bar and close button, plus each arrow whose flag is not
     * set. CustomAnimationListener makes each view INVISIBLE when its animation ends. Nothing
     * happens if the action bar is already hidden.
     */
    Runnable idleRunnable = new Runnable() {

        @Override
        public void run() {
            Logger.qaLog(Logger.INFO, TAG, "idleRunnable");
            if (actionContainer.getVisibility() == View.VISIBLE) {
                List<Pair<Integer, View>> list = new ArrayList<>();
                list.add(new Pair<>(R.anim.slide_up, shareToWindows));
                list.add(new Pair<>(R.anim.slide_down, actionContainer));
                list.add(new Pair<>(R.anim.slide_up, closeButton));
                if (!leftArrowNotVisible) {
                    list.add(new Pair<>(R.anim.slide_left, leftArrow));
                }
                if (!rightArrowNotVisible) {
                    list.add(new Pair<>(R.anim.slide_right, rightArrow));
                }
                mapAnimationsWithView(list);
            }
        }
    };

    /**
     * Set while the show animations run, so repeated touch events don't restart them; the first
     * animation to end clears it.
     */
    private boolean showUIInProgress = false;

    /**
     * Activity calls this for each key, touch or trackball event dispatched to it. Each call
     * reveals hidden controls and pushes the hide back to a full ACTION_BAR_TIMEOUT.
     */
    @Override
    public void onUserInteraction() {
        Logger.qaLog(Logger.DEBUG, TAG, "onUserInteraction() called");
        super.onUserInteraction();
        checkIfUIPresent();
        delayedIdle(ACTION_BAR_TIMEOUT);
    }

    /**
     * Slides the controls back in only when the action bar is INVISIBLE, the state idleRunnable
     * leaves it in, and no show is already running; the arrows follow the same flags as on hiding.
     */
    private void checkIfUIPresent() {
        if (actionContainer != null) {
            if (actionContainer.getVisibility() == View.INVISIBLE && !showUIInProgress) {
                showUIInProgress = true;
                List<Pair<Integer, View>> list = new ArrayList<>();
                list.add(new Pair<>(R.anim.inverse_slide_up, shareToWindows));
                list.add(new Pair<>(R.anim.inverse_slide_down, actionContainer));
                list.add(new Pair<>(R.anim.inverse_slide_up, closeButton));
                if (!leftArrowNotVisible) {
                    list.add(new Pair<>(R.anim.inverse_slide_left, leftArrow));
                }
                if (!rightArrowNotVisible) {
                    list.add(new Pair<>(R.anim.inverse_slide_right, rightArrow));
                }
                mapAnimationsWithView(list);
            }
        }
    }

    /**
     * removeCallbacks first leaves at most one pending hide; e.g. interactions at 0 s and 5 s hide
     * the controls at 13 s, not at 8 s.
     */
    private void delayedIdle(int delayMs) {
        idleHandler.removeCallbacks(idleRunnable);
        idleHandler.postDelayed(idleRunnable, delayMs);
    }

    /**
     * Loads each animation resource, binds a listener that records the view's current visibility,
     * and starts it; all views in the list animate together.
     */
    private void mapAnimationsWithView(List<Pair<Integer, View>> list) {
        for (Pair<Integer, View> pair: list) {
            Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), pair.first);
            animation.setAnimationListener(new CustomAnimationListener(pair.second));
            pair.second.startAnimation(animation);
        }
    }

    /**
     * Turns an animation into a show or a hide based on the visibility at construction. INVISIBLE
     * becomes VISIBLE when the animation starts, VISIBLE becomes INVISIBLE when it ends, and any
     * other state is left as it is.
     */
    private class CustomAnimationListener implements Animation.AnimationListener {
        private final View mView;
        private final int mInitialVisibility;

        private CustomAnimationListener(View view) {
            mView = view;
            // Read before startAnimation is called, so it holds the state the animation starts
            // from.
            mInitialVisibility = mView.getVisibility();
        }

        @Override
        public void onAnimationStart(Animation animation) {
            if (mInitialVisibility == View.INVISIBLE) {
                mView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if (mInitialVisibility == View.VISIBLE) {
                mView.setVisibility(View.INVISIBLE);
            }
            // Any animation that ends, show or hide, clears the in-progress flag.
            showUIInProgress = false;
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }

    /**
     * Calls checkForPermissions again on every resume, including the first.
     */
    @Override
    public void onResume() {
        super.onResume();
        checkForPermissions();
    }

  /**
   * Returns null until onCreate has bound the views.
   */
  public ViewPager getViewPager() {
    return viewPager;
  }
}
