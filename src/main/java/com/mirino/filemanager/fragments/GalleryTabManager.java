/*
 * Hosts the gallery of one folder: a header with a folder icon, the folder name and a back button
 * sits above a TabLayout and ViewPager holding five GalleryMediaTab pages, each limited to certain
 * media types. onCreateView takes the folder path from the arguments, and onResume posts lazyload.
 * lazyload checks Realm for media in that folder; with none it shows an empty view that offers the
 * default camera app, otherwise it builds the pager. invalidate re-runs the query in every tab,
 * and page changes set the side bar's export button from whether the selected tab is empty.
 * onDestroyView drops the pager adapter, so the next view gets a new adapter and new tabs.
 */
package com.mirino.filemanager.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.mirino.filemanager.MainActivity;
import com.mirino.filemanager.R;
import com.mirino.filemanager.data.AppInfo;
import com.mirino.filemanager.db.RealmHelper;
import com.mirino.filemanager.interfaces.Emptyable;
import com.mirino.filemanager.interfaces.Invalidatable;
import com.mirino.filemanager.interfaces.ManagerFragment;
import com.mirino.filemanager.utils.AsyncManager;
import com.mirino.filemanager.utils.Constants;
import com.mirino.filemanager.utils.Logger;
import com.mirino.filemanager.utils.Util;
import com.google.android.material.tabs.TabLayout;
import com.google.common.base.Strings;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GalleryTabManager extends Fragment implements ManagerFragment, Emptyable, Invalidatable {
    private static final String TAG = "com.mirino.filemanager" + GalleryTabManager.class.getSimpleName();
    private String mFolderPath;
    private ImageView mSyncIcon;
    private ViewPager mViewPager;



    /**
     * Back button: when this screen is the only back-stack entry it is replaced by GalleryGrid
     * instead of popped, and the entry is named after MainActivity's index, which is then
     * advanced; with index 3 the entry is "3" and the index becomes 4.
     */
    View.OnClickListener onHomeAsUpClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            FragmentManager manager = getFragmentManager();
            if (manager.getBackStackEntryCount() == 1) {
                Logger.qaLog(Logger.WARNING, TAG, "There is no other fragment in backstack, starting App Media fragment.");
                if (manager.findFragmentById(R.id.fragment_details_container) instanceof GalleryTabManager) {
                    Fragment fragment = new GalleryGrid();

                    FragmentTransaction transaction = manager.beginTransaction();
                    transaction.replace(R.id.fragment_details_container, fragment);
                    if (MainActivity.getInstance() != null) {
                        int backStackIndex = MainActivity.getInstance().getIndex();
                        transaction.addToBackStack("" + backStackIndex);
                        backStackIndex++;
                        MainActivity.getInstance().setIndex(backStackIndex);
                    }

                    // Allows the commit even after the activity's state has been saved, at the
                    // cost of losing the transaction if that state is later restored.
                    transaction.commitAllowingStateLoss();
                }
            } else {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        }
    };
    /**
     * Looks up the default camera app again at click time and starts its launch intent in a new
     * task; setupEmptyView attaches this listener only when a camera app was found.
     */
    private final View.OnClickListener onOpenTextViewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AppInfo defCameraApp = Util.getInstance(getContext()).getDefaultCameraApp();
            Intent launchApp = getContext().getPackageManager().getLaunchIntentForPackage(defCameraApp.getPkg());
            launchApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(launchApp);
        }
    };


    public GalleryTabManager() {
    }

    @Override
    public void onDestroyView() {
        Logger.qaLog(Logger.DEBUG, TAG, "onDestroyView() called");
        // Detaching the adapter and dropping the view references releases the old pager; on the
        // next view lazyload finds a pager with no adapter and builds new tabs.
        if (mViewPager != null) {
            mViewPager.setAdapter(null);
        }
        mSyncIcon = null;
        mViewPager = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        Logger.qaLog(Logger.DEBUG, TAG, "onDestroy() called");
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Bundle commingBundle = getArguments();
        if (Strings.isNullOrEmpty(commingBundle.getString(Constants.ARG_FOLDER_PATH))) {
            // Leaves this screen; with no view, lazyload skips it until the pop removes it.
            getActivity().getSupportFragmentManager().popBackStack();
            return null;
        }
        mFolderPath = commingBundle.getString(Constants.ARG_FOLDER_PATH);
        return inflater.inflate(R.layout.fragment_app_data_viewer, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.qaLog(Logger.DEBUG, TAG, "onResume() called");
        // Posted so the setup runs on the main thread after onResume returns; lazyload checks
        // getView because the view may be gone by then.
        new Handler(Looper.getMainLooper()).postDelayed(lazyload, 0);
    }

    @Override
    public void onStop() {
        Logger.qaLog(Logger.DEBUG, TAG, "onStop() called");
        super.onStop();
    }

    /**
     * Method to set up the empty view with default values. Should be called on UI thread.
     *
     * @param layout layout to setup
     */
    private void setupEmptyView(View layout) {
        final TextView header = layout.findViewById(R.id.emptyHeader);
        TextView subHeader = layout.findViewById(R.id.emptySubHeader);
        TextView actionText = layout.findViewById(R.id.emptyAction);
        actionText.setVisibility(View.INVISIBLE);
        final AppInfo cameraApp = Util.getInstance(getContext()).getDefaultCameraApp();
        // Without a default camera app only an error header is shown, and the sub header and
        // action text stay hidden.
        if (cameraApp == null) {
            header.setText(getResources().getString(R.string.gallery_tab_empty_tab_header_error));
            subHeader.setVisibility(View.INVISIBLE);
            actionText.setVisibility(View.INVISIBLE);
        } else {
            // The icon is sized from the header's measured height, which is known only after
            // layout, so the listener waits for the first layout pass and removes itself to run
            // once.
            ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    header.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    Bitmap appBmp = Util.getInstance(getContext()).getBitmap(cameraApp.getIcon());
                    // Scales the camera icon to a square as tall as the header, for example 48 by
                    // 48 pixels for a 48-pixel header, and uses 100 while the measured height is
                    // still zero.
                    BitmapDrawable scaledAppIcon = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(appBmp, header.getMeasuredHeight() > 0 ? header.getMeasuredHeight() : 100, header.getMeasuredHeight() > 0 ? header.getMeasuredHeight() : 100, true));
                    header.setCompoundDrawablesWithIntrinsicBounds(scaledAppIcon, null, null, null);
                }
            };
            header.getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);
            header.setText(String.format(getResources().getString(R.string.gallery_tab_empty_tab_header)));
            subHeader.setText(String.format(getResources().getString(R.string.gallery_tab_empty_tab_sub_header)));
            actionText.setText(getResources().getString(R.string.open) + " " + cameraApp.getLabel());
            actionText.setOnClickListener(onOpenTextViewClickListener);
        }
    }

    @Override
    public void invalidate() {
        invalidateTabs();
    }

    /**
     * For a non-empty folder path, refreshes every fragment in the view pager
     * Else notifies the view pager to update
     */
    public void invalidateTabs() {
        AsyncManager.getInstance().clear();
        if (!Strings.isNullOrEmpty(mFolderPath)) {
            FragmentManager manager = getChildFragmentManager();
            if (manager != null && manager.getFragments() != null) {
                // Every non-null child fragment is cast to GalleryMediaTab, so the child fragment
                // manager must hold only the pager's tabs; each refreshData re-runs that tab's
                // Realm query.
                for (Fragment f : manager.getFragments()) {
                    if (f != null)
                        ((GalleryMediaTab) f).refreshData();
                }
            }
        } else if (mViewPager != null && mViewPager.getAdapter() != null) {
            // Without a folder path there is no tab to refresh, so the pager adapter is only told
            // to update.
            mViewPager.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Returns the media view pager
     *
     * @return the view pager, or null if the view is not created
     */
    @Override
    public ViewPager getViewPager() {
        // Returns null while no view exists, so callers never get a pager from a destroyed view.
        if (getView() == null) return null;
        return mViewPager;
    }


    /**
     * Sets up the header and then chooses between the empty view and the tabs; the Realm check
     * runs on every resume, so the screen follows changes to the folder's gallery data.
     */
    Runnable lazyload = new Runnable() {
        @Override
        public void run() {
            if (getView() == null) {
                Logger.qaLog(Logger.DEBUG, TAG, "getView is null in " + getClass().getName());
            } else {
                // Runs on the UI thread
                View mainView = getView();
                ImageView appIcon = mainView.findViewById(R.id.appIcon);
                appIcon.setImageResource(R.drawable.ic_folder_filled);
                appIcon.setColorFilter(getResources().getColor(R.color.colorPrimary));
                ImageView sideBarIcon = mainView.findViewById(R.id.homeAsUp);
                sideBarIcon.setOnClickListener(onHomeAsUpClickListener);
                sideBarIcon.setOnFocusChangeListener(Util.getInstance(getContext()).getFocusChangeListener(getContext(), sideBarIcon.getBackground()));
                TextView appName = mainView.findViewById(R.id.appLabel);
                // Shows only the last path segment, for example "Camera" for
                // "/sdcard/DCIM/Camera".
                appName.setText(new File(mFolderPath).getName());

                TabLayout tabLayout = mainView.findViewById(R.id.tabLayout);
                mViewPager = mainView.findViewById(R.id.viewPager);
                // Unselected tab titles are black and the selected one uses the primary color.
                tabLayout.setTabTextColors(Color.parseColor("#000000"), getResources().getColor(R.color.colorPrimary));

                RealmHelper helper = new RealmHelper(getContext());
                // empty view will be visible only if gallery data does not exists
                if (!helper.isGalleryDataExistsForFolder(mFolderPath)) {
                    Logger.qaLog(Logger.INFO, TAG, "Gallery not data exists");
                    mainView.findViewById(R.id.appDataContainer).setVisibility(View.INVISIBLE);
                    mainView.findViewById(R.id.emptyView).setVisibility(View.VISIBLE);
                    // The empty layout and the data layout each have their own sync icon, so
                    // mSyncIcon is taken from whichever one is shown.
                    mSyncIcon = mainView.findViewById(R.id.emptyView).findViewById(R.id.appSync);
                    mSyncIcon.setOnFocusChangeListener(Util.getInstance(getContext()).getFocusChangeListener(getContext(), mSyncIcon.getBackground()));
                    setupEmptyView(mainView);
                    // With no gallery data there is nothing to export, so the export button is
                    // turned off.
                    if (MainActivity.getInstance() != null)
                        MainActivity.getInstance().setExportButtonState(false);
                    return;
                }


                mSyncIcon = mainView.findViewById(R.id.appDataContainer).findViewById(R.id.appSync);
                mSyncIcon.setOnFocusChangeListener(Util.getInstance(getContext()).getFocusChangeListener(getContext(), mSyncIcon.getBackground()));
                // The adapter is built once per view; later resumes only notify the existing
                // pages.
                if (mViewPager.getAdapter() == null) {
                    ViewPagerAdapter pageAdapter = new ViewPagerAdapter(getChildFragmentManager());

                    // The order here fixes tab positions 0 to 4: All with every media type first,
                    // then Pictures, Videos, Audios and Others with one type each.
                    pageAdapter.addFragment(new GalleryMediaTab(), getString(R.string.all), Constants.MEDIA_TYPE.PICTURE, Constants.MEDIA_TYPE.VIDEO, Constants.MEDIA_TYPE.AUDIO, Constants.MEDIA_TYPE.OTHERS);
                    pageAdapter.addFragment(new GalleryMediaTab(), getString(R.string.pictures), Constants.MEDIA_TYPE.PICTURE);
                    pageAdapter.addFragment(new GalleryMediaTab(), getString(R.string.videos), Constants.MEDIA_TYPE.VIDEO);
                    pageAdapter.addFragment(new GalleryMediaTab(), getString(R.string.audios), Constants.MEDIA_TYPE.AUDIO);
                    pageAdapter.addFragment(new GalleryMediaTab(), getString(R.string.others), Constants.MEDIA_TYPE.OTHERS);

                    mViewPager.setAdapter(pageAdapter);
                    // The adapter also listens for page changes, so selecting a tab updates the
                    // export button.
                    mViewPager.addOnPageChangeListener(pageAdapter);

                    Logger.qaLog(Logger.VERBOSE, TAG, "setting up tab layout with view pager called");
                    // Tab titles come from the adapter's getPageTitle.
                    tabLayout.setupWithViewPager(mViewPager);
                } else {
                    mViewPager.getAdapter().notifyDataSetChanged();
                }
                if (MainActivity.getInstance() != null)
                    MainActivity.getInstance().changeExportButtonState();
            }

        }
    };




    @Override
    public boolean isEmpty() {
        // Checks the screen-level empty view, which lazyload shows only when the folder has no
        // gallery data; a missing view also counts as empty.
        return getView() == null || getView().findViewById(R.id.emptyView).getVisibility() == View.VISIBLE;
    }


    /*
     * View pager for all media/picture/video/music/others
     */
    class ViewPagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {
        /**
         * Fragments and titles are kept in parallel lists indexed by page position; getItem hands
         * the prebuilt fragment for each position to FragmentPagerAdapter.
         */
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        /**
         * Puts the media types, as a serializable MEDIA_TYPE array, and the manager's current
         * folder path into the tab's arguments, where GalleryMediaTab reads them back; the
         * fragment and title go to the next position in both lists, keeping them the same length.
         */
        public void addFragment(Fragment fragment, String title, Constants.MEDIA_TYPE... media) {
            Bundle args = new Bundle();
            args.putSerializable(Constants.ARG_MEDIA_TYPE, media);
            args.putString(Constants.ARG_FOLDER_PATH, mFolderPath);
            fragment.setArguments(args);
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageSelected(int position) {
            // A tab with no view reports itself empty, so the export button stays off until the
            // selected tab has a view that shows media.
            Fragment fragment = mFragmentList.get(position);
            if (fragment instanceof Emptyable)
                SideBar.getInstance().changeExportButtonState(!((Emptyable) fragment).isEmpty());
        }
    }
}
