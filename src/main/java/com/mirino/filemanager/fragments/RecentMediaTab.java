/*
 * Shows recently added media as groups, keeping only the media types passed in the fragment's
 * arguments. Each resume creates the helper objects if they are missing, reads the type array
 * once, then posts inflateView. inflateView asks DataManager for recent media, and
 * getFilteredResult turns the result lists into (key, items) pairs. The fragment then shows either
 * the empty container or a vertical list driven by RecentMediaAdapter. onPause detaches that
 * adapter, so the next resume builds the list again. smoothScroll brings a group to the top of the
 * list.
 */
package com.mirino.filemanager.fragments;

import android.content.pm.ResolveInfo;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.mirino.filemanager.R;
import com.mirino.filemanager.adapter.RecentMediaAdapter;
import com.mirino.filemanager.data.AppInfo;
import com.mirino.filemanager.data.AudioInfo;
import com.mirino.filemanager.data.DocInfo;
import com.mirino.filemanager.data.MediaInfo;
import com.mirino.filemanager.data.PictureInfo;
import com.mirino.filemanager.data.VideoInfo;
import com.mirino.filemanager.db.RealmHelper;
import com.mirino.filemanager.holder.RecentMediaHolder;
import com.mirino.filemanager.interfaces.Emptyable;
import com.mirino.filemanager.interfaces.Exportable;
import com.mirino.filemanager.interfaces.OnMultiSelectionImpl;
import com.mirino.filemanager.interfaces.SmoothScrollable;
import com.mirino.filemanager.managers.DataManager;
import com.mirino.filemanager.model.AppModel;
import com.mirino.filemanager.model.MediaModel;
import com.mirino.filemanager.utils.Constants;
import com.mirino.filemanager.utils.CustomLinearLayoutManager;
import com.mirino.filemanager.utils.Logger;
import com.mirino.filemanager.utils.Util;

import io.realm.RealmResults;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class RecentMediaTab
        extends Fragment implements Exportable, Emptyable, SmoothScrollable {

    private final static String TAG = "com.mirino.filemanager." + RecentMediaTab.class.getSimpleName();

    /**
     * Created on the first resume and handed to every adapter built later; until it exists,
     * setMultiSelection does nothing.
     */
    private OnMultiSelectionImpl multiSelection;
    private RealmHelper mRealmHelper;

    private RecyclerView mRecyclerView;

    /**
     * Decides which MediaModel types survive getFilteredResult; it stays empty if the argument is
     * missing or cannot be read.
     */
    private final List<Constants.MEDIA_TYPE> mediaTypeList
            = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_master_layout, container, false);
    }

    /**
     * Runs on every resume, but fields that already exist are kept rather than recreated.
     */
    @Override
    public void onResume() {
        super.onResume();

        Bundle arguments = getArguments();

        if (mRealmHelper == null) {
            mRealmHelper = new RealmHelper(getContext());
        }

        if (multiSelection == null) {
            this.multiSelection = new OnMultiSelectionImpl(getContext(), this);
        }

        // With no type array, the list container is hidden at once; the empty type list later
        // yields no groups either.
        if (arguments.getSerializable(Constants.ARG_MEDIA_TYPE) == null) {
            getView().findViewById(R.id.recyclerViewContainer).setVisibility(View.GONE);
        }

        // Filled only while empty, so repeated resumes do not add the same types twice; a failed
        // read or cast is printed and leaves the list unchanged.
        if (mediaTypeList.size() == 0) {
            try {
                mediaTypeList.addAll(Arrays.asList((Constants.MEDIA_TYPE[]) arguments.getSerializable(Constants.ARG_MEDIA_TYPE)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Posting defers the load until after onResume has returned; refreshData starts the same
        // load directly.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                inflateView();
            }
        });

    }

    /**
     * Builds one (key, items) pair per result list, choosing the key from the origin of the list's
     * first model. A gallery list is keyed by its folder name, so "/sdcard/DCIM/Camera/a.jpg"
     * gives "Camera". An app list is keyed by an AppInfo built from the installed activity with
     * the same package. An imported list is keyed by the imported-files label. A path that
     * appeared in an earlier group is skipped, and at most five pairs are returned.
     */
    private List<Pair<Object, List<MediaInfo>>> getFilteredResult(List<RealmResults<MediaModel>> results) {

        List<Pair<Object, List<MediaInfo>>> objects = new ArrayList<>();

        // A null or empty input gives an empty list, which inflateView shows as the empty view.
        if (results == null || results.size() == 0) {
            return objects;
        }

        List<ResolveInfo> resolveInfoList
                = Util.getInstance(getContext()).getApplications();
        // Shared by all groups, so a file is listed only in the first group that contains it.
        Set<String> absoluteFilePaths = new TreeSet<>();
        for (RealmResults<MediaModel> result : results) {

            // The key comes from element 0, so an empty list cannot be keyed and is passed over.
            if (result.size() == 0) continue;

            Object key = null;

            if (result.get(0).getMediaOrigin() == MediaModel.MEDIA_ORIGIN_GALLERY) {
                key = new File(result.get(0).getFilePath()).getParentFile().getName();
            } else if (result.get(0).getMediaOrigin() == MediaModel.MEDIA_ORIGIN_APP) {
                AppModel appModel = result.get(0).getAppModel();

                // With no application list, an app-origin group is skipped entirely rather than
                // left without a key.
                if (resolveInfoList == null) continue;

                // If no installed activity matches the package, key stays null and the group is
                // dropped further down.
                for (ResolveInfo resolveInfo : resolveInfoList) {
                    if (resolveInfo.activityInfo.packageName.equals(appModel.getPkgName())) {
                        AppInfo appInfo = new AppInfo();
                        appInfo.setIcon(resolveInfo.loadIcon(getContext().getPackageManager()));
                        appInfo.setLabel(resolveInfo.loadLabel(getContext().getPackageManager()).toString());
                        appInfo.setPkg(resolveInfo.activityInfo.packageName);
                        appInfo.setInfo(resolveInfo);
                        key = appInfo;
                        break;
                    }
                }

            } else if (result.get(0).getMediaOrigin() == MediaModel.MEDIA_ORIGIN_IMPORT) {
                key = getResources().getString(R.string.imported_files);
            }

            List<MediaInfo> values = new ArrayList<>();

            for (MediaModel model : result) {

                // add returns false for a path already seen, so a repeat is skipped even when its
                // type would pass the filter.
                if (absoluteFilePaths.add(model.getFilePath())) { // Set prevents duplication

                    // An item is kept only if its own type is in mediaTypeList; for example, the
                    // pictures tab, with [PICTURE], keeps only images, while the all tab keeps
                    // every one of the four types.
                    if (mediaTypeList.contains(Constants.MEDIA_TYPE.PICTURE))
                        if (model.getMediaType() == MediaModel.MEDIA_TYPE_IMAGE) {
                            MediaInfo mediaInfo = new PictureInfo();
                            mediaInfo.setFilePath(model.getFilePath());
                            mediaInfo.setTimestamp(model.getTimestamp());
                            values.add(mediaInfo);
                        }

                    if (mediaTypeList.contains(Constants.MEDIA_TYPE.VIDEO))
                        if (model.getMediaType() == MediaModel.MEDIA_TYPE_VIDEO) {
                            MediaInfo mediaInfo = new VideoInfo();
                            mediaInfo.setFilePath(model.getFilePath());
                            mediaInfo.setTimestamp(model.getTimestamp());
                            values.add(mediaInfo);
                        }

                    if (mediaTypeList.contains(Constants.MEDIA_TYPE.AUDIO))
                        if (model.getMediaType() == MediaModel.MEDIA_TYPE_AUDIO) {
                            MediaInfo mediaInfo = new AudioInfo();
                            mediaInfo.setFilePath(model.getFilePath());
                            mediaInfo.setTimestamp(model.getTimestamp());
                            values.add(mediaInfo);
                        }

                    if (mediaTypeList.contains(Constants.MEDIA_TYPE.OTHERS))
                        if (model.getMediaType() == MediaModel.MEDIA_TYPE_OTHERS) {
                            MediaInfo mediaInfo = new DocInfo();
                            mediaInfo.setFilePath(model.getFilePath());
                            mediaInfo.setTimestamp(model.getTimestamp());
                            values.add(mediaInfo);
                        }

                }

            }

            // A group needs both a key and at least one kept item; groups dropped here do not
            // count toward the limit.
            if (key != null && values.size() > 0)
                objects.add(new Pair<>(key, values));

            // Checked after each add, so the loop stops as soon as the fifth pair goes in (size 5
            // > 4).
            if (objects.size() > 4) {
                break;
            }
        }

        absoluteFilePaths.clear();
        return objects;
    }

    /**
     * The callback can arrive when the fragment no longer has a view, so both branches return
     * early in that case. Each success builds a new layout manager and adapter from scratch, which
     * is how refreshData replaces old content.
     */
    private void inflateView() {

        DataManager.getInstance().requestRecentMedia(new DataManager.Callback<List<RealmResults<MediaModel>>>() {
            @Override
            public void onSuccess(List<RealmResults<MediaModel>> data) {

                if (getView() == null) {
                    Logger.qaLog(Logger.INFO, TAG, "Recent media tab, view null, returning");
                    return;
                }

                List<Pair<Object, List<MediaInfo>>> mediaLabelList = getFilteredResult(data);

                // No usable groups, for example every group dropped for lacking a key, shows the
                // empty view just as a failure does.
                if (mediaLabelList.size() == 0) {
                    getView().findViewById(R.id.recyclerViewContainer).setVisibility(View.GONE);
                    getView().findViewById(R.id.emptyViewContainer).setVisibility(View.VISIBLE);
                } else {
                    getView().findViewById(R.id.emptyViewContainer).setVisibility(View.GONE);
                    getView().findViewById(R.id.recyclerViewContainer).setVisibility(View.VISIBLE);

                    View rootView = getView().findViewById(R.id.recyclerViewContainer);

                    mRecyclerView = rootView.findViewById(R.id.recyclerView);
                    // Nested scrolling is turned off for the outer list, which sits inside the
                    // fragment layout.
                    mRecyclerView.setNestedScrollingEnabled(false);

                    if (getView() == null) {
                        Logger.qaLog(Logger.INFO, TAG, "getView is null in " + getClass().getName());
                        return;
                    }

                    rootView = getView();

                    if (rootView.findViewById(R.id.recyclerView) != null) {

                        final CustomLinearLayoutManager manager
                                = new CustomLinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
                        mRecyclerView.setLayoutManager(manager);

                        RecentMediaAdapter adapter = new RecentMediaAdapter(getContext(),
                                mediaLabelList, multiSelection, RecentMediaTab.this);
                        mRecyclerView.setAdapter(adapter);
                        // When one group row fills the whole viewport, touches are passed to that
                        // row's inner list so it can scroll. Returning false lets the outer list
                        // still handle the same event.
                        mRecyclerView.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View view, MotionEvent motionEvent) {
                                try {
                                    if (manager.findFirstVisibleItemPosition() == manager.findLastVisibleItemPosition()) {
                                        RecentMediaHolder lastViewHolder = (RecentMediaHolder) mRecyclerView.findViewHolderForAdapterPosition(manager.findLastVisibleItemPosition());
                                        lastViewHolder.recyclerView.onTouchEvent(motionEvent);
                                    }
                                } catch (Throwable ignored) {
                                    // The view holder may be missing or of another type
                                }
                                return false;
                            }
                        });
                    }

                    // The progress indicator is hidden here, after the list has been set up.
                    rootView.findViewById(R.id.progressBarContainer).setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure() {

                if (getView() == null) {
                    Logger.qaLog(Logger.INFO, TAG, "Recent media tab, view null, returning");
                    return;
                }

                getView().findViewById(R.id.recyclerViewContainer).setVisibility(View.GONE);
                getView().findViewById(R.id.emptyViewContainer).setVisibility(View.VISIBLE);
            }
        });

    }


    /**
     * Dropping the adapter releases the rows, and selection is turned off; inflateView builds a
     * fresh adapter on the next resume.
     */
    @Override
    public void onPause() {
        if (mRecyclerView != null) {
            mRecyclerView.setAdapter(null);
        }
        if (multiSelection != null) {
            this.multiSelection.setSelectionEnabled(false);
        }
        super.onPause();
    }

    @Override
    public void setMultiSelection(boolean selection) {
        if (multiSelection != null) {
            multiSelection.setSelectionEnabled(selection);
        }
    }

    /**
     * Reruns the whole load and rebuild; the tab manager's invalidateTabs calls it on every tab.
     */
    public void refreshData() {
        inflateView();
    }

    /**
     * Reports empty when there is no view or the empty container is showing; the pager uses this
     * to enable or disable the export button.
     */
    @Override
    public boolean isEmpty() {
        return getView() == null || getView().findViewById(R.id.emptyViewContainer).getVisibility() == View.VISIBLE;
    }

    /**
     * Does nothing until an adapter with more than position items and a layout manager are
     * attached.
     */
    @Override
    public void smoothScroll(int position) {

        if (mRecyclerView != null
                && mRecyclerView.getAdapter() != null
                && mRecyclerView.getAdapter().getItemCount() > position
                && mRecyclerView.getLayoutManager() != null) {

            RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(getContext()) {

                // With no direction to report, the library scroller jumps straight to an
                // off-screen target instead of seeking toward it step by step.
                @Override
                public PointF computeScrollVectorForPosition(int targetPosition) {
                    return null;
                }

                @Override
                protected int getVerticalSnapPreference() {
                    // Once the target is in view, its top edge is aligned with the top of the
                    // list.
                    return LinearSmoothScroller.SNAP_TO_START;
                }
            };

            smoothScroller.setTargetPosition(position);

            mRecyclerView.getLayoutManager().startSmoothScroll(smoothScroller);
        }
    }
}
