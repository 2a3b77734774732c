/*
 * Each resume posts lazyload to the main looper, which builds the adapter and tabs when the pager
 * has none and otherwise only notifies the existing adapter. A self-removing global layout
 * listener then hides the progress bar after the pager's first layout pass. onPause detaches the
 * adapter and clears its pages, so each resume after a pause builds a new set of tabs. invalidate
 * runs from outside and reaches the tabs through the child fragment manager, and getViewPager
 * gives the pager only while the view exists.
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
import androidx.viewpager.widget.ViewPager;

import com.mirino.filemanager.R;
import com.mirino.filemanager.interfaces.Invalidatable;
import com.mirino.filemanager.interfaces.ManagerFragment;
import com.mirino.filemanager.utils.AsyncManager;
import com.mirino.filemanager.utils.Constants;
import com.google.android.material.tabs.TabLayout;

/**
 * Hosts five ImportMediaTab pages in a ViewPager: all types, then pictures, videos, audios and
 * others. Each tab loads the import data itself, so nothing is requested here.
 */
public class ImportMediaTabManager extends Fragment implements ManagerFragment, Invalidatable {

    private Handler mUIHandler;

    private ViewPager mViewPager;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Bound to the main looper, so lazyload always runs on the UI thread whichever thread
        // posts it.
        mUIHandler = new Handler(Looper.getMainLooper());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout must hold the viewPager, tabLayout and progressBar ids, which lazyload looks
        // up.
        return inflater.inflate(R.layout.fragment_recently_added, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Posting with no delay still defers the build until onResume has returned and the current
        // message is done.
        mUIHandler.postDelayed(lazyload, 0);
    }

    private final Runnable lazyload = new Runnable() {
        @Override
        public void run() {

            // The view can be gone by the time the posted runnable runs, for example when the
            // fragment is paused and destroyed straight away.
            if (getView() == null) return;

            final View rootView = getView();

            // Kept between runs and set to null in onDestroyView, so a new view gets its own pager
            // looked up.
            if (mViewPager == null)
                mViewPager = rootView.findViewById(R.id.viewPager);

            TabLayout tabLayout = rootView.findViewById(R.id.tabLayout);
            // Unselected tab titles are black and the selected one takes the primary colour.
            tabLayout.setTabTextColors(Color.parseColor("#000000"), getResources().getColor(R.color.colorPrimary));

            // This holds on the first resume and after every pause, because onPause sets the
            // adapter to null.
            if (mViewPager.getAdapter() == null) {
                RecentMediaTabManager.ViewPagerAdapter vpAdapter = new RecentMediaTabManager.ViewPagerAdapter(getChildFragmentManager());
                // Pages are added in tab order, and the first one is given all four media types.
                vpAdapter.addFragment(new ImportMediaTab(), getString(R.string.all),
                        Constants.MEDIA_TYPE.PICTURE,
                        Constants.MEDIA_TYPE.VIDEO,
                        Constants.MEDIA_TYPE.AUDIO,
                        Constants.MEDIA_TYPE.OTHERS);
                vpAdapter.addFragment(new ImportMediaTab(), getString(R.string.pictures), Constants.MEDIA_TYPE.PICTURE);
                vpAdapter.addFragment(new ImportMediaTab(), getString(R.string.videos), Constants.MEDIA_TYPE.VIDEO);
                vpAdapter.addFragment(new ImportMediaTab(), getString(R.string.audios), Constants.MEDIA_TYPE.AUDIO);
                vpAdapter.addFragment(new ImportMediaTab(), getString(R.string.others), Constants.MEDIA_TYPE.OTHERS);
                mViewPager.setAdapter(vpAdapter);
                // The adapter keeps the export button in step with the selected tab.
                mViewPager.addOnPageChangeListener(vpAdapter);
                // Called after setAdapter, because the tabs are built from the adapter's pages and
                // titles.
                tabLayout.setupWithViewPager(mViewPager);
            } else {
                mViewPager.getAdapter().notifyDataSetChanged();
            }

            // The listener removes itself on its first call, so the progress bar is hidden once
            // per run.
            ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // mViewPager is null once onDestroyView has run, and then the listener does
                    // nothing.
                    if (mViewPager != null) {
                        mViewPager.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        rootView.findViewById(R.id.progressBar).setVisibility(View.GONE);
                    }
                }
            };

            mViewPager.getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);
        }
    };

    @Override
    public void invalidate() {
        invalidateTabs();
    }

    /**
     * Shared async work is cleared before the tabs reload their import data. Every child fragment
     * must be an ImportMediaTab, or the cast throws.
     */
    public void invalidateTabs() {
        AsyncManager.getInstance().clear();
        FragmentManager fragmentManager = getChildFragmentManager();
        // On a fragment with no tabs yet, the loop refreshes nothing.
        if (fragmentManager != null && fragmentManager.getFragments() != null)
            for (Fragment fragment : fragmentManager.getFragments()) {
                if (fragment != null)
                    ((ImportMediaTab) fragment).refreshData();
            }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mViewPager != null && mViewPager.getAdapter() != null) {
            RecentMediaTabManager.ViewPagerAdapter viewPagerAdapter = (RecentMediaTabManager.ViewPagerAdapter) mViewPager.getAdapter();
            // Removed before its pages go, so it is not asked about a page it no longer holds.
            mViewPager.removeOnPageChangeListener(viewPagerAdapter);
            // The pages are cleared and the pager told before the adapter is detached, so it does
            // not keep the old pages.
            viewPagerAdapter.clearFragments();
            viewPagerAdapter.notifyDataSetChanged();
            mViewPager.setAdapter(null);
        }
    }

    @Override
    public void onDestroyView() {
        if (mViewPager != null) {
            if (mViewPager.getAdapter() != null) {
                ((RecentMediaTabManager.ViewPagerAdapter) mViewPager.getAdapter()).clearFragments();
                mViewPager.setAdapter(null);
            }
            // Without this, a later lazyload on a new view would use a pager from the destroyed
            // one.
            mViewPager = null;
        }
        super.onDestroyView();
    }

    @Override
    public ViewPager getViewPager() {
        // Start.currentTab reads the current page through this, so it gets null while there is no
        // view.
        return getView() == null ? null : mViewPager;
    }

}
