/*
 * Shows one folder as a path label above a tabbed pager whose single page is an ExploreFilesTab
 * for that folder. The folder comes from the ARG_FOLDER_PATH argument that getInstance sets, and
 * onCreate rejects a missing or empty one. Each onResume posts lazyload, which builds a fresh
 * adapter whenever the pager has none. Each onPause removes the pages and detaches the adapter, so
 * every return to the foreground recreates the tab. The fragment also adds and replaces fragments
 * on the activity's back stack for its children, and invalidate makes every child tab reload its
 * data.
 */
package com.mirino.filemanager.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.mirino.filemanager.MainActivity;
import com.mirino.filemanager.R;
import com.mirino.filemanager.interfaces.Emptyable;
import com.mirino.filemanager.interfaces.FragmentHost;
import com.mirino.filemanager.interfaces.Invalidatable;
import com.mirino.filemanager.interfaces.ManagerFragment;
import com.mirino.filemanager.utils.AsyncManager;
import com.mirino.filemanager.utils.Constants;
import com.mirino.filemanager.utils.Logger;
import com.mirino.filemanager.utils.Util;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

public class ExploreTabManager extends Fragment implements ManagerFragment, Invalidatable, FragmentHost {

    private static final String TAG = "com.mirino.filemanager." + ExploreTabManager.class.getSimpleName();
    private String mFolderPath;
    private ViewPager mViewPager;
    private TextView mFolderPathTextView;
    private ImageView mHomeAsUpImageView;

    private Handler mUIHandler;

    /**
     * The path must be non-empty; onCreate throws IllegalArgumentException for a missing or empty
     * path, so getInstance("") fails only when the fragment is created.
     */
    public static ExploreTabManager getInstance(String path) {
        ExploreTabManager fragment = new ExploreTabManager();
        Bundle args = new Bundle();
        args.putString(Constants.ARG_FOLDER_PATH, path);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Bound to the main looper, so lazyload always runs on the UI thread.
        mUIHandler = new Handler(Looper.getMainLooper());
        if (getArguments() == null || !getArguments().containsKey(Constants.ARG_FOLDER_PATH)) {
            throw new IllegalArgumentException("Folder path not found");
        } else {
            mFolderPath = getArguments().getString(Constants.ARG_FOLDER_PATH);
            if (TextUtils.isEmpty(mFolderPath)) {
                throw new IllegalArgumentException("Folder path not found");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_folder_data_viewer, container, false);
    }

    /**
     * Returns early if the view is gone by the time the post runs. Because onPause sets the
     * pager's adapter to null, the first branch runs on every resume after a pause. The else
     * branch only runs when the adapter survived, and there getItemPosition's POSITION_NONE makes
     * notifyDataSetChanged rebuild the pages.
     */
    private final Runnable lazyload = new Runnable() {
        @Override
        public void run() {
            if(getView() == null) {
                return;
            }
            final View view = getView();

            // Cached across resumes; onDestroyView nulls it, so a new view's pager is looked up
            // again.
            if (mViewPager == null) {
                mViewPager = view.findViewById(R.id.viewPager);
            }

            TabLayout tabLayout = view.findViewById(R.id.tabLayout);
            // Unselected tab text is black and the selected tab uses the primary color.
            tabLayout.setTabTextColors(Color.parseColor("#000000"), getResources().getColor(R.color.colorPrimary));
            if (mViewPager.getAdapter() == null) {
                ViewPagerAdapter adapter = new ViewPagerAdapter(getChildFragmentManager());
                // One page, titled "others", whose arguments receive all four media types through
                // ViewPagerAdapter.addFragment.
                adapter.addFragment(ExploreFilesTab.getInstance(mFolderPath), getString(R.string.others), Constants.MEDIA_TYPE.AUDIO, Constants.MEDIA_TYPE.PICTURE, Constants.MEDIA_TYPE.OTHERS, Constants.MEDIA_TYPE.VIDEO);
                mViewPager.setAdapter(adapter);
                // The adapter keeps the export button in step with the selected tab.
                mViewPager.addOnPageChangeListener(adapter);
                tabLayout.setupWithViewPager(mViewPager);
            } else {
                mViewPager.getAdapter().notifyDataSetChanged();
            }

            // Hides the progress bar after the first layout pass that follows the adapter setup,
            // then removes itself, so it fires once per run of lazyload.
            ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressWarnings("deprecation")
                @Override
                public void onGlobalLayout() {
                    if (mViewPager != null) {
                        mViewPager.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        view.findViewById(R.id.progressBar).setVisibility(View.GONE);
                    }
                }
            };
            mViewPager.getViewTreeObserver().addOnGlobalLayoutListener(listener);
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // A zero delay still defers the work to a later message on the main queue, after onResume
        // has returned.
        mUIHandler.postDelayed(lazyload, 0);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.tabLayout).setVisibility(View.GONE);
        mFolderPathTextView = view.findViewById(R.id.folderPathLabel);

        // The two mount points get fixed labels. Any other path has the external storage root
        // replaced, so if that root were /storage/emulated/0, /storage/emulated/0/Download would
        // read sdcard/Download.
        if (mFolderPath.equals("/mnt/windows")) {
            mFolderPathTextView.setText(mFolderPath.replace("/mnt/windows", "sdcard/windows"));
        } else if (mFolderPath.equals("/mnt/macos")) {
            mFolderPathTextView.setText(mFolderPath.replace("/mnt/macos", "sdcard/macos"));
        } else {
            mFolderPathTextView.setText(mFolderPath.replace(Environment.getExternalStorageDirectory().getAbsolutePath(), "sdcard"));
        }

        mHomeAsUpImageView = view.findViewById(R.id.homeAsUp);
        // At the storage root there is nothing to go up to, so the button is hidden and gets no
        // listeners.
        if (mFolderPath.equals(Environment.getExternalStorageDirectory().getAbsolutePath())) {
            mHomeAsUpImageView.setVisibility(View.GONE);
        } else {
            mHomeAsUpImageView.setOnClickListener(onHomeAsUpClickListener);
            mHomeAsUpImageView.setFocusable(true);
            mHomeAsUpImageView.setOnFocusChangeListener(Util.getInstance(getContext()).getFocusChangeListener(getContext(), mHomeAsUpImageView.getBackground()));

        }
    }

    /**
     * With exactly one back stack entry, the current fragment in the container is replaced by a
     * new instance at the storage root. If that fragment is not an ExploreTabManager, nothing
     * happens. With any other count, including zero, the back stack is popped instead.
     */
    View.OnClickListener onHomeAsUpClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            if (fragmentManager.getBackStackEntryCount() == 1) {
                Logger.qaLog(Logger.VERBOSE, TAG, "There is no other fragment in backstack, starting App Media fragment.");
                Fragment currentFragment = fragmentManager.findFragmentById(R.id.fragment_details_container);
                if (currentFragment instanceof ExploreTabManager) {
                    ExploreTabManager exploreTabManager = ExploreTabManager.getInstance(Environment.getExternalStorageDirectory().getAbsolutePath());
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.fragment_details_container, exploreTabManager);
                    if (MainActivity.getInstance() != null) {
                        int index = MainActivity.getInstance().getIndex();
                        // The entry is named by the activity's running index, and the index then
                        // advances. For example, index 3 gives the name "3" and leaves the index
                        // at 4.
                        fragmentTransaction.addToBackStack("" + (index));
                        MainActivity.getInstance().setIndex(index + 1);
                    }
                    // Allowing state loss lets the commit go through even after the activity has
                    // saved its state.
                    fragmentTransaction.commitAllowingStateLoss();
                }
            } else {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        }
    };

    @Override
    public void invalidate() {
        invalidateTabs();
    }

    /**
     * Adds the fragment with no container view and makes it poppable under the same tag. Any
     * failure, such as a detached fragment with a null activity, shows a toast instead of
     * crashing.
     */
    @Override
    public <T extends Fragment> void addFragment(T fragment, String tag) {
        try {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(fragment, tag);
            fragmentTransaction.addToBackStack(tag);
            fragmentTransaction.commitAllowingStateLoss();
        } catch (Exception e) {
            Toast.makeText(getContext(), R.string.navigate_error_message, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    @Override
    public <T extends Fragment> void replaceFragment(int containerId, T fragment, String tag) {
        try {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(containerId, fragment, tag);
            fragmentTransaction.addToBackStack(tag);
            fragmentTransaction.commitAllowingStateLoss();
        } catch (Exception e) {
            Toast.makeText(getContext(), R.string.navigate_error_message, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * Pending AsyncManager work is cleared before the tabs reload. The cast requires every child
     * fragment to be an ExploreFilesTab.
     */
    public void invalidateTabs() {
        AsyncManager asyncManager = AsyncManager.getInstance();
        asyncManager.clear();
        FragmentManager childFragmentManager = getChildFragmentManager();
        if (childFragmentManager != null && childFragmentManager.getFragments() != null) {
            for (Fragment fragment : childFragmentManager.getFragments()) {
                if (fragment != null)
                    ((ExploreFilesTab) fragment).refreshData();
            }
        }
    }

    @Override
    public void onPause() {
        // The pages are removed and the adapter detached here, which is what makes the next
        // lazyload build a new adapter.
        super.onPause();
        if (mViewPager != null && mViewPager.getAdapter() != null) {
            ViewPagerAdapter viewPagerAdapter = (ViewPagerAdapter) mViewPager.getAdapter();
            // Removed before its pages go, so it is not asked about a page it no longer holds.
            mViewPager.removeOnPageChangeListener(viewPagerAdapter);
            // Commits one removal per page on the child fragment manager, then empties the lists
            // so getCount becomes 0 before the notify.
            viewPagerAdapter.clearFragments();
            viewPagerAdapter.notifyDataSetChanged();
            mViewPager.setAdapter(null);
        }
    }

    @Override
    public void onDestroyView() {
        // Repeats the teardown for a view destroyed without a matching onPause path, then drops
        // the pager so a new view starts clean.
        if (mViewPager != null) {
            if (mViewPager.getAdapter() != null) {
                ((ViewPagerAdapter) mViewPager.getAdapter()).clearFragments();
                mViewPager.setAdapter(null);
            }
            mViewPager = null;
        }
        super.onDestroyView();
    }

    @Override
    public ViewPager getViewPager() {
        // Returns null instead of a pager that belongs to a destroyed view.
        if (getView() == null || mViewPager == null)
            return null;
        return mViewPager;
    }

    /**
     * Holds pages and titles in parallel lists, where index i of each describes the same page. It
     * also listens for page changes to drive the side bar's export button.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {

        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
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
         * Reuses the fragment's existing arguments when it has any, so values set by its own
         * factory are kept alongside the media types. The adapter is not notified, so pages should
         * be added before setAdapter.
         */
        public void addFragment(Fragment fragment, String title, Constants.MEDIA_TYPE... mediaTypes) {
            Bundle bundle;
            if (fragment.getArguments() != null) {
                bundle = fragment.getArguments();
            } else {
                bundle = new Bundle();
            }
            bundle.putSerializable(Constants.ARG_MEDIA_TYPE, mediaTypes);
            fragment.setArguments(bundle);

            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        /**
         * Removes the pages from the child fragment manager, not only from the lists, so the pager
         * cannot reattach the old instances.
         */
        public void clearFragments() {
            FragmentManager fragmentManager = getChildFragmentManager();
            for (int i = 0; i < mFragmentList.size(); i++) {
                fragmentManager.beginTransaction().remove(mFragmentList.get(i)).commitAllowingStateLoss();
            }
            mFragmentList.clear();
            mFragmentTitleList.clear();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Only Emptyable pages change the button: it is enabled when the selected page is not
            // empty and left as it was otherwise.
            Fragment fragment = mFragmentList.get(position);
            if (fragment instanceof Emptyable) {
                SideBar.getInstance().changeExportButtonState(!((Emptyable) fragment).isEmpty());
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        // Forces the pager to recreate its pages on every notifyDataSetChanged()
        @Override
        public int getItemPosition(Object object) {
            // Every page is reported as gone, so each notify destroys and recreates all pages.
            return POSITION_NONE;
        }

    }
}
