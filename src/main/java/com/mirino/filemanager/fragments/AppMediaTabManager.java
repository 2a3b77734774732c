/*
 * Hosts one app's media screen: a header with the app's icon, its label and a back button, above
 * either a ViewPager of five AppMediaTab pages (all, pictures, videos, audios, others) or an empty
 * view with an action that opens the app. On resume it resolves the package from its arguments,
 * then on the main looper refreshes the app's Realm data, builds the view and updates the export
 * button. The inner ViewPagerAdapter creates the tabs with package and media-type arguments, and
 * as the page listener it sets the sidebar export button from the selected tab's isEmpty. onPause
 * and onDestroyView clear the adapter's pages, so the next inflateView adds all five tabs again.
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

import java.util.ArrayList;
import java.util.List;

public class AppMediaTabManager extends Fragment implements ManagerFragment, Emptyable, Invalidatable {

    /**
     * Tag passed to Logger.qaLog for this class.
     */
    private static final String TAG = "com.mirino.filemanager" + AppMediaTabManager.class.getSimpleName();
    /**
     * The pager and its adapter are null after onDestroyView until inflateView sets them again.
     */
    private ViewPager viewPager;
    /**
     * Resolved in onResume. The click listeners and addFragment read it, so it must be set before
     * tabs are added.
     */
    private AppInfo appInfo;
    private ViewPagerAdapter viewPagerAdapter;
    // opens the app on click of open button
    private final View.OnClickListener onOpenTextViewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The package manager returns the app's launch intent.
            Intent intent = getContext().getPackageManager()
                    .getLaunchIntentForPackage(appInfo.getPkg());
            // A package without a launcher activity has nothing to open.
            if (intent == null) {
                return;
            }
            // NEW_TASK starts the app in its own task instead of on top of this activity's task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
        }
    };
    View.OnClickListener onHomeAsUpClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            FragmentManager manager = getFragmentManager();
            /*
             * When the back stack holds only one entry,
             * the apps grid is shown instead of popping it.
             * */
            if (manager.getBackStackEntryCount() == 1) {
                Logger.qaLog(Logger.VERBOSE, TAG, "There is no other fragment in backstack, starting App Media fragment.");
                // The back action only opens the apps grid when this manager is the fragment
                // currently in the details container.
                Fragment curFragment = manager.findFragmentById(R.id.fragment_details_container);

                //go to apps tab
                if (curFragment instanceof AppMediaTabManager) {
                    Fragment appsTab = new ApplicationGrid();
                    FragmentTransaction transaction = manager.beginTransaction();
                    transaction.replace(R.id.fragment_details_container, appsTab);
                    // The back stack entry is named by MainActivity's index, which is then
                    // incremented: index 3 gives the entry "3" and leaves 4 for the next one.
                    if (MainActivity.getInstance() != null) {
                        int index = MainActivity.getInstance().getIndex();
                        transaction.addToBackStack(index + "");
                        MainActivity.getInstance().setIndex(index + 1);
                    }
                    // commitAllowingStateLoss does not throw if the activity has already saved its
                    // state.
                    transaction.commitAllowingStateLoss();
                }
            } else {
                // With more than one entry on the back stack, back simply returns to the previous
                // screen.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_app_data_viewer, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        Bundle args = getArguments();
        // Without a package name there is nothing to show, so the screen is popped and the rest is
        // skipped.
        if (Strings.isNullOrEmpty(args.getString(Constants.ARG_APP_PKG))) {
            getActivity().getSupportFragmentManager().popBackStack();
            return;
        }
        appInfo = Util.getInstance(getContext()).getAppFromPkgName(args.getString(Constants.ARG_APP_PKG));
        if (appInfo == null) {
            getActivity().getSupportFragmentManager().popBackStack();
        } else {

            // updateAppData runs before inflateView, so the existence check in inflateView sees
            // the refreshed Realm data.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    updateAppData(appInfo);
                    inflateView();

                    // The export button is updated after the view exists, so it reflects the tab
                    // that was just built.
                    try {
                        if (MainActivity.getInstance() != null) {
                            MainActivity.getInstance().changeExportButtonState();
                        }
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @Override
    public void onDestroyView() {
        Logger.qaLog(Logger.DEBUG, TAG, "onDestroyView() called");
        // Child pages are removed before the adapter is detached. Both fields are then nulled, so
        // inflateView builds a new pager and adapter for the next view.
        if (viewPagerAdapter != null) {
            viewPagerAdapter.clearFragments();
        }
        if (viewPager != null) {
            viewPager.setAdapter(null);
        }
        viewPager = null;
        viewPagerAdapter = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // appInfo is cleared only when the fragment itself is destroyed, not when only its view
        // is.
        appInfo = null;
        super.onDestroy();
    }

    private void inflateView() {

        View rootView = getView();
        if (rootView == null){
            Logger.qaLog(Logger.INFO,TAG,"getview is null in app media tab manager");
            return;
        }

        ImageView homeAsUp = rootView.findViewById(R.id.homeAsUp);
        ImageView appIcon = rootView.findViewById(R.id.appIcon);
        TextView appLabel = rootView.findViewById(R.id.appLabel);

        homeAsUp.setOnClickListener(onHomeAsUpClickListener);
        homeAsUp.setFocusable(true);
        // The focus highlight is built from the back button's own background.
        homeAsUp.setOnFocusChangeListener(Util.getInstance(getContext()).getFocusChangeListener(getContext(), homeAsUp.getBackground()));
        appIcon.setImageDrawable(appInfo.getIcon());
        appLabel.setText(appInfo.getLabel());

        // A separate RealmHelper is opened just for the existence check and closed right after it.
        RealmHelper realmHelper = new RealmHelper(getContext());
        boolean isAppDataExists = realmHelper.isAppDataExists(appInfo.getPkg());
        realmHelper.closeRealm();

        // With no stored data for the app, the empty view is set up and the method returns before
        // any tab setup.
        if (!isAppDataExists) {

            rootView.findViewById(R.id.appDataContainer).setVisibility(View.GONE);
            rootView.findViewById(R.id.emptyView).setVisibility(View.VISIBLE);
            setupEmptyView(rootView, appInfo);
            return;

        } else {
            rootView.findViewById(R.id.appDataContainer).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.emptyView).setVisibility(View.GONE);
        }

        TabLayout tabLayout = rootView.findViewById(R.id.tabLayout);
        // Unselected tab text is black and selected tab text uses the primary color.
        tabLayout.setTabTextColors(Color.parseColor("#000000"), getResources().getColor(R.color.colorPrimary));

        if (viewPagerAdapter == null)
            viewPagerAdapter = new ViewPagerAdapter(getChildFragmentManager());

        // After onPause or onDestroyView has cleared the adapter its count is 0, so all five tabs
        // are added again. A resume without a clear keeps the existing pages.
        if (viewPagerAdapter.getCount() == 0) {
            // The "all" tab receives all four types and each later tab receives one; the varargs
            // arrive in the tab as the MEDIA_TYPE[] it reads back.
            viewPagerAdapter.addFragment(new AppMediaTab(), getString(R.string.all), Constants.MEDIA_TYPE.PICTURE, Constants.MEDIA_TYPE.VIDEO, Constants.MEDIA_TYPE.AUDIO, Constants.MEDIA_TYPE.OTHERS);
            viewPagerAdapter.addFragment(new AppMediaTab(), getString(R.string.pictures), Constants.MEDIA_TYPE.PICTURE);
            viewPagerAdapter.addFragment(new AppMediaTab(), getString(R.string.videos), Constants.MEDIA_TYPE.VIDEO);
            viewPagerAdapter.addFragment(new AppMediaTab(), getString(R.string.audios), Constants.MEDIA_TYPE.AUDIO);
            viewPagerAdapter.addFragment(new AppMediaTab(), getString(R.string.others), Constants.MEDIA_TYPE.OTHERS);

            if (viewPager == null) {
                viewPager = rootView.findViewById(R.id.viewPager);
                viewPager.setAdapter(viewPagerAdapter);
            } else {
                //noinspection ConstantConditions
                viewPager.getAdapter().notifyDataSetChanged();
            }
            // Removing the listener before adding it keeps it registered only once across repeated
            // inflateView calls.
            viewPager.removeOnPageChangeListener(viewPagerAdapter);
            viewPager.addOnPageChangeListener(viewPagerAdapter);
            viewPager.setCurrentItem(viewPager.getCurrentItem());
        }
        // Tab titles come from the adapter's getPageTitle.
        tabLayout.setupWithViewPager(viewPager);
    }

    private void setupEmptyView(View rootView, final AppInfo appInfo) {
        final TextView header = rootView.findViewById(R.id.emptyHeader);
        final TextView subHeader = rootView.findViewById(R.id.emptySubHeader);
        TextView action = rootView.findViewById(R.id.emptyAction);

        // The action stays invisible but keeps its space; its text and click listener are still
        // set below.
        action.setVisibility(View.INVISIBLE);

        ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The measured height is known only after layout, so the icon is scaled here, and
                // the listener removes itself so this runs once. With a header 48 px high, the
                // icon becomes 48 × 48. An icon that is not a BitmapDrawable (an adaptive icon) is
                // drawn into a bitmap of its intrinsic size first.
                header.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                Bitmap bitmap = Util.getInstance(getContext()).getBitmap(appInfo.getIcon());
                BitmapDrawable icon = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, header.getMeasuredHeight(), header.getMeasuredHeight(), true));
                header.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
            }
        };
        header.getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);

        // The header names the app through a format string.
        header.setText(String.format(getResources().getString(R.string.app_media_tab_empty_tab_header), appInfo.getLabel()));
        // The sub header format gets the media string followed by ", ".
        subHeader.setText(String.format(getResources().getString(R.string.app_media_tab_empty_tab_sub_header), getResources().getString(R.string.media) + ", "));
        action.setText(getResources().getString(R.string.open) + " " + appInfo.getLabel());
        action.setOnClickListener(onOpenTextViewClickListener);
    }

    private void updateAppData(AppInfo appInfo) {
        RealmHelper realmHelper = new RealmHelper(getContext());
        // Media deletion runs first, then the app's data is updated only when shouldUpdateAppData
        // says so; the RealmHelper is closed afterwards.
        realmHelper.deleteMedia(true);
        if (realmHelper.shouldUpdateAppData(appInfo.getPkg())) {
            Util.getInstance(getContext()).updateAppData(appInfo);
        }
        realmHelper.closeRealm();
    }

    @Override
    public boolean isEmpty() {
        if (getView() == null || getView().findViewById(R.id.emptyView).getVisibility() == View.VISIBLE) {
            return true;
        }
        return false;
    }

    @Override
    public void invalidate() {
        invalidateTabs();
    }

    public void invalidateTabs() {
        // Clears AsyncManager's work, then treats each non-null child fragment as an AppMediaTab
        // and reloads it. Nothing is reloaded while appInfo is null.
        AsyncManager.getInstance().clear();
        if (appInfo != null) {
            FragmentManager manager = getChildFragmentManager();
            if (manager != null && manager.getFragments() != null) {
                for (Fragment fragment : manager.getFragments()) {
                    if (fragment != null) {
                        ((AppMediaTab) fragment).refreshData();
                    }
                }
            }
        }
    }

    @Override
    public void onPause() { //to remove all fragments from viewpager before onDestroyView
        super.onPause();
        // Pages are removed and the pager is notified so that no tab survives into onDestroyView;
        // the next inflateView adds them again.
        if (viewPagerAdapter != null) {
            viewPagerAdapter.clearFragments();
            viewPagerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public ViewPager getViewPager() {
        // Returns null between onDestroyView and the next inflateView.
        return viewPager;
    }

    /**
     * Two parallel lists are kept, in which index i holds both the fragment and the title of page
     * i. The adapter also serves as the pager's page listener.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager supportFragmentManager) {
            super(supportFragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFragment(Fragment fragment, String title, Constants.MEDIA_TYPE... mediaTypes) {
            // Each tab's arguments carry the package name and the media types that the tab reads
            // in its onResume.
            Bundle args = new Bundle();
            args.putString(Constants.ARG_APP_PKG, appInfo.getPkg());
            args.putSerializable(Constants.ARG_MEDIA_TYPE, mediaTypes);
            fragment.setArguments(args);

            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);

        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }

        /**
         * Pages are removed from the child fragment manager one transaction each, allowing state
         * loss because this runs from onPause and onDestroyView. The lists are then emptied, so
         * getCount returns 0.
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
        public int getItemPosition(Object object) {
            // POSITION_NONE makes every notifyDataSetChanged destroy and recreate all pages.
            return POSITION_NONE;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // The export button follows the selected tab: selecting a tab whose empty container is
            // visible calls changeExportButtonState(false).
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
