/*
 * Shows the launchable applications that Util reports as a grid of icons and labels, or an error
 * message when there are none. Each onResume or invalidate call posts lazyLoadView to the
 * fragment's root view; the runnable builds the list with getAppList and switches between the
 * recycler container and the empty container. isEmpty reads that visibility back, so it reflects
 * the last completed load. mRecyclerView is set in onCreateView and released in onDestroyView.
 */
package com.mirino.filemanager.fragments;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mirino.filemanager.R;
import com.mirino.filemanager.adapter.AppListAdapter;
import com.mirino.filemanager.data.AppInfo;
import com.mirino.filemanager.interfaces.Emptyable;
import com.mirino.filemanager.interfaces.Invalidatable;
import com.mirino.filemanager.utils.Logger;
import com.mirino.filemanager.utils.Util;

import java.util.ArrayList;
import java.util.List;

public class ApplicationGrid extends Fragment implements Emptyable, Invalidatable {
    private static final String TAG = "ApplicationGrid";
    private RecyclerView mRecyclerView;

    /**
     * Runs from the view's message queue rather than directly, so it may fire after the view is
     * gone; getView() returning null after onDestroyView is what stops it touching the nulled
     * mRecyclerView.
     */
    private final Runnable lazyLoadView = new Runnable() {
        @Override
        public void run() {

            if (getView() == null) {
                Logger.qaLog(Logger.WARNING, TAG, "getView is null in " + getClass().getName());
                return;
            }

            View view = getView();

            List<AppInfo> list = getAppList();

            // Apps whose package cannot be opened are dropped from the list, so this branch is
            // also taken when every package fails, not only when none are reported.
            if (list == null || list.size() == 0) {
                // Empty State
                Logger.qaLog(Logger.WARNING, TAG, "app list not data exists");
                view.findViewById(R.id.recyclerViewContainer).setVisibility(View.GONE);
                view.findViewById(R.id.emptyViewContainer).setVisibility(View.VISIBLE);
                view.findViewById(R.id.appSync).setVisibility(View.GONE);
                setupEmptyView(view);
            } else {
                // NonEmpty State
                view.findViewById(R.id.recyclerViewContainer).setVisibility(View.VISIBLE);
                view.findViewById(R.id.emptyViewContainer).setVisibility(View.GONE);
                // The column count comes from the max_icons integer resource, so it can vary by
                // resource qualifier.
                mRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), getResources().getInteger(R.integer.max_icons)));
                // getAppList is called again here, so the adapter receives a freshly built list
                // rather than the one just checked.
                AppListAdapter adapter = new AppListAdapter(getContext(), getAppList());
                mRecyclerView.setAdapter(adapter);

                getView().findViewById(R.id.progressBarContainer).setVisibility(View.GONE);
            }
        }
    };

    /**
     * Only the header text changes; the sub-header and action stay INVISIBLE, which keeps their
     * layout space.
     */
    private void setupEmptyView(View view) {
        TextView emptyHeader = view.findViewById(R.id.emptyHeader);
        TextView emptySubHeader = view.findViewById(R.id.emptySubHeader);
        TextView emptyAction = view.findViewById(R.id.emptyAction);

        emptyHeader.setText(getResources().getString(R.string.gallery_tab_app_empty_tab_header_error));
        emptySubHeader.setVisibility(View.INVISIBLE);
        emptyAction.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        Logger.qaLog(Logger.DEBUG, TAG, "onDestroyView() called");
        // Detaching the adapter before dropping the RecyclerView releases the views and context
        // the adapter holds once the fragment's view is torn down.
        mRecyclerView.setAdapter(null);
        mRecyclerView = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        Logger.qaLog(Logger.DEBUG, TAG, "onDestroy() called");
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.qaLog(Logger.DEBUG, TAG, "onCreateView of ApplicationGrid");

        View view = inflater.inflate(R.layout.fragment_master_layout, container, false);

        mRecyclerView = view.findViewById(R.id.recyclerView);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        inflateView();
    }


    private void inflateView() {
        View view = getView();
        if (view != null) {
            // A zero delay still defers the load until the current message, such as the resume,
            // has finished.
            view.postDelayed(lazyLoadView, 0);
        } else {
            Logger.qaLog(Logger.INFO, TAG, "ApplicationGrid -> getView() is null.");
        }
    }

    /**
     * Builds one AppInfo per resolved activity with its icon, label, package name and the
     * ResolveInfo itself.
     */
    private List<AppInfo> getAppList() {
        List<AppInfo> appInfoList = new ArrayList<>();
        List<ResolveInfo> list = Util.getInstance(getContext()).getApplications();

        // Densities tried in order until the icon resource resolves
        int[] densityArray = {DisplayMetrics.DENSITY_TV, DisplayMetrics.DENSITY_XXXHIGH, DisplayMetrics.DENSITY_XHIGH, DisplayMetrics.DENSITY_HIGH, DisplayMetrics.DENSITY_MEDIUM};
        // A NameNotFoundException from createPackageContext skips that app entirely; the loop
        // continues with the next one.
        for (ResolveInfo resolveInfo : list) {
            try {
                AppInfo appInfo = new AppInfo();
                // The first density whose drawable lookup does not throw wins. For example, if the
                // TV lookup throws NotFoundException and XXXHIGH succeeds, the XXXHIGH icon is
                // kept. If all five throw, the icon is never set.
                for (int density : densityArray) {
                    try {
                        appInfo.setIcon(getContext().createPackageContext(resolveInfo.activityInfo.packageName,
                                Context.CONTEXT_IGNORE_SECURITY).getResources().getDrawableForDensity(resolveInfo.activityInfo.getIconResource(), density));
                        break;
                    } catch (Resources.NotFoundException e) {
                        continue;
                    }
                }
                appInfo.setLabel(resolveInfo.loadLabel(getContext().getPackageManager()).toString());
                appInfo.setPkg(resolveInfo.activityInfo.packageName);
                appInfo.setInfo(resolveInfo);
                appInfoList.add(appInfo);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return appInfoList;
    }

    @Override
    public boolean isEmpty() {
        // With no view, the fragment counts as empty.
        return getView() == null || getView().findViewById(R.id.emptyViewContainer).getVisibility() == View.VISIBLE;
    }

    @Override
    public void invalidate() {
        // Reloads by posting the same runnable as onResume and logs instead of loading when no
        // view exists.
        inflateView();
    }
}
