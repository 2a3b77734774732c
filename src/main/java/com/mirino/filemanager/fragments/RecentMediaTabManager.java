/*
 * Hosts five RecentMediaTab pages in a tabbed ViewPager: all types, pictures, videos, audios and
 * others. Each resume posts lazyload, which builds the pager adapter if none is attached and
 * otherwise refreshes it. lazyload then hides the progress bar after the next layout pass and
 * posts fetchData, whose only effect is to update the main activity's export button.
 * invalidateTabs clears pending async work and recently played data, then makes each child tab
 * reload. onPause and onDestroyView remove the pages and detach the adapter, so the next resume
 * builds new tabs.
 */
package com.mirino.filemanager.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.mirino.filemanager.MainActivity;
import com.mirino.filemanager.R;
import com.mirino.filemanager.interfaces.Emptyable;
import com.mirino.filemanager.interfaces.Invalidatable;
import com.mirino.filemanager.interfaces.ManagerFragment;
import com.mirino.filemanager.managers.DataManager;
import com.mirino.filemanager.model.MediaModel;
import com.mirino.filemanager.utils.AsyncManager;
import com.mirino.filemanager.utils.Constants;
import com.google.android.material.tabs.TabLayout;

import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

public class RecentMediaTabManager extends Fragment implements ManagerFragment, Invalidatable {

    /**
     * Created in onCreate; onResume posts to it, so onCreate must have run first.
     */
    private Handler mUIHandler;

    /**
     * Looked up from the layout on first use and reset to null in onDestroyView, so a new view
     * gets a fresh lookup.
     */
    private ViewPager mViewPager;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUIHandler = new Handler(Looper.getMainLooper());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_recently_added, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A zero delay still defers setup until after the current main-thread message.
        mUIHandler.postDelayed(lazyload, 0);
    }

    private final Runnable lazyload = new Runnable() {
        @Override
        public void run() {

            // Returns if the view is already gone when the post runs.
            if (getView() == null) return;

            final View rootView = getView();

            if (mViewPager == null)
                mViewPager = rootView.findViewById(R.id.viewPager);

            TabLayout tabLayout = rootView.findViewById(R.id.tabLayout);
            // Unselected tab titles are black and the selected one uses colorPrimary.
            tabLayout.setTabTextColors(Color.parseColor("#000000"), getResources().getColor(R.color.colorPrimary));

            // The adapter is null on the first run and after onPause has detached it, so every
            // resume after a pause creates five new tabs.
            if (mViewPager.getAdapter() == null) {
                ViewPagerAdapter vpAdapter = new ViewPagerAdapter(getChildFragmentManager());
                // Passing all four types makes this tab's filter accept every item.
                vpAdapter.addFragment(new RecentMediaTab(), getString(R.string.all),
                        Constants.MEDIA_TYPE.PICTURE,
                        Constants.MEDIA_TYPE.VIDEO,
                        Constants.MEDIA_TYPE.AUDIO,
                        Constants.MEDIA_TYPE.OTHERS);
                vpAdapter.addFragment(new RecentMediaTab(), getString(R.string.pictures), Constants.MEDIA_TYPE.PICTURE);
                vpAdapter.addFragment(new RecentMediaTab(), getString(R.string.videos), Constants.MEDIA_TYPE.VIDEO);
                vpAdapter.addFragment(new RecentMediaTab(), getString(R.string.audios), Constants.MEDIA_TYPE.AUDIO);
                vpAdapter.addFragment(new RecentMediaTab(), getString(R.string.others), Constants.MEDIA_TYPE.OTHERS);
                mViewPager.setAdapter(vpAdapter);
                // The adapter keeps the export button in step with the selected tab.
                mViewPager.addOnPageChangeListener(vpAdapter);
                tabLayout.setupWithViewPager(mViewPager);
            } else {
                // Because getItemPosition returns POSITION_NONE, this refresh rebuilds every page.
                mViewPager.getAdapter().notifyDataSetChanged();
            }

            // Removes itself on the first layout pass, so the progress bar is hidden once per
            // setup.
            ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (mViewPager != null) {
                        mViewPager.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        rootView.findViewById(R.id.progressBar).setVisibility(View.GONE);
                    }
                }
            };

            mViewPager.getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);

            mUIHandler.postDelayed(fetchData, 0);
        }
    };

    private final Runnable fetchData = new Runnable() {
        @Override
        public void run() {
            // The returned data is ignored; either outcome only updates the export button.
            DataManager.getInstance().requestRecentMedia(new DataManager.Callback<List<RealmResults<MediaModel>>>() {
                @Override
                public void onSuccess(List<RealmResults<MediaModel>> data) {
                    if (MainActivity.getInstance() != null)
                        MainActivity.getInstance().changeExportButtonState();
                }

                @Override
                public void onFailure() {
                    if (MainActivity.getInstance() != null)
                        MainActivity.getInstance().changeExportButtonState();
                }
            });
        }
    };

    @Override
    public void invalidate() {
        invalidateTabs();
    }

    /**
     * Each non-null child fragment is cast to RecentMediaTab, so the child manager must hold
     * nothing else.
     */
    public void invalidateTabs() {
        AsyncManager.getInstance().clear();
        DataManager.getInstance().removeRecentlyPlayedData();
        FragmentManager fragmentManager = getChildFragmentManager();
        if (fragmentManager != null && fragmentManager.getFragments() != null)
            for (Fragment fragment : fragmentManager.getFragments()) {
                if (fragment != null)
                    ((RecentMediaTab) fragment).refreshData();
            }
    }

    /**
     * Teardown happens on every pause, so tab state is not carried over; lazyload rebuilds the
     * tabs on resume.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mViewPager != null && mViewPager.getAdapter() != null) {
            ViewPagerAdapter viewPagerAdapter = (ViewPagerAdapter) mViewPager.getAdapter();
            // Removed before its pages go, so it is not asked about a page it no longer holds.
            mViewPager.removeOnPageChangeListener(viewPagerAdapter);
            viewPagerAdapter.clearFragments();
            viewPagerAdapter.notifyDataSetChanged();
            mViewPager.setAdapter(null);
        }
    }

    /**
     * Repeats the teardown in case the adapter is still attached, then drops the pager reference
     * for the view being destroyed.
     */
    @Override
    public void onDestroyView() {
        if (mViewPager != null) {
            if (mViewPager.getAdapter() != null) {
                ((ViewPagerAdapter) mViewPager.getAdapter()).clearFragments();
                mViewPager.setAdapter(null);
            }
            mViewPager = null;
        }
        DataManager.getInstance().removeRecentlyPlayedData();
        super.onDestroyView();
    }

    @Override
    public ViewPager getViewPager() {
        // Returns null once the view is gone, even if the field still holds a pager.
        return getView() == null ? null : mViewPager;
    }

    /**
     * Also serves ImportMediaTabManager, so it keeps the manager it removes its fragments from.
     */
    static class ViewPagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {

        /**
         * Kept so clearFragments can remove pages from the same manager that added them.
         */
        private final FragmentManager mFragmentManager;
        /**
         * Indexed in parallel with mFragmentTitleList; addFragment appends to both.
         */
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
            mFragmentManager = manager;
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
         * The varargs are stored as a MEDIA_TYPE[] under "media_type", which the tab casts
         * back. Titles are kept parallel to fragments by index.
         */
        public void addFragment(Fragment fragment, String title, Constants.MEDIA_TYPE... mediaType) {
            // Every fragment gets a new arguments bundle holding its type array.
            Bundle bundle = new Bundle();
            bundle.putSerializable(Constants.ARG_MEDIA_TYPE, mediaType);
            fragment.setArguments(bundle);
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        /**
         * Removes each stored fragment in its own transaction, allowing state loss so this can run
         * during onPause. Both lists are then emptied, so getCount becomes zero.
         */
        public void clearFragments() {
            for (int i = 0; i < mFragmentList.size(); i++) {
                mFragmentManager
                        .beginTransaction()
                        .remove(mFragmentList.get(i))
                        .commitAllowingStateLoss();
            }
            mFragmentList.clear();
            mFragmentTitleList.clear();
        }

        @Override
        public int getItemPosition(Object object) {
            // Tells ViewPager that every page is gone whenever the data changes, so pages are
            // rebuilt from the current lists.
            return POSITION_NONE;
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
            // The export button is enabled only when the newly selected tab has content; a tab
            // without a view counts as empty.
            Fragment fragment = mFragmentList.get(position);
            if (fragment instanceof Emptyable) {
                SideBar.getInstance().changeExportButtonState(!((Emptyable) fragment).isEmpty());
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }

    }

}
