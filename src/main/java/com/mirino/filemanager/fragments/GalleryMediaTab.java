/*
 * Shows the media of one folder as a vertical list, limited to the media types given in its
 * arguments. Each onResume posts inflateView to the main thread. inflateView queries Realm through
 * getGalleryDataByTime and then shows either the empty view or the list container. When there is
 * data it posts lazyLoadView, which attaches an ImportMediaAdapter to the RecyclerView.
 * galleryMedia, mRecyclerView and multiSelection are shared across these steps, so lazyLoadView
 * depends on inflateView having set them first; onPause detaches the adapter and the next resume
 * rebuilds it from a fresh query.
 */
package com.mirino.filemanager.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mirino.filemanager.R;
import com.mirino.filemanager.adapter.ImportMediaAdapter;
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
import com.mirino.filemanager.model.MediaModel;
import com.mirino.filemanager.utils.Constants;
import com.mirino.filemanager.utils.Logger;
import com.google.common.base.Strings;

import io.realm.RealmResults;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GalleryMediaTab extends Fragment implements Exportable, Emptyable {
    private static final String TAG = "com.mirino.filemanager." + GalleryMediaTab.class.getSimpleName();
    /**
     * Media types to show, filled once from the ARG_MEDIA_TYPE argument; if that argument can't be
     * read the list stays empty, nothing matches, and the empty view is shown.
     */
    private final List<Constants.MEDIA_TYPE> mediaTypeList = new ArrayList<>();
    private String mFolderPath;
    private RecyclerView mRecyclerView;
    /**
     * Created on the first resume and passed to each adapter so the rows follow setMultiSelection;
     * until then setMultiSelection only logs a warning.
     */
    private OnMultiSelectionImpl multiSelection;
    /**
     * Result of the latest query, with one inner list per Realm query; written by inflateView and
     * read by lazyLoadView when it builds the adapter.
     */
    private List<List<MediaInfo>> galleryMedia;

    public GalleryMediaTab() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Bundle commingBundle = getArguments();
        // An empty path asks the activity to leave this screen, but the layout is still inflated;
        // getGalleryDataByTime then returns an empty list, so the empty view shows in the
        // meantime.
        if (Strings.isNullOrEmpty(commingBundle.getString(Constants.ARG_FOLDER_PATH))) {
            getActivity().getSupportFragmentManager().popBackStack();
        }
        mFolderPath = commingBundle.getString(Constants.ARG_FOLDER_PATH);
        return inflater.inflate(R.layout.fragment_master_layout, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        Bundle b = getArguments();
        if (multiSelection == null)
            multiSelection = new OnMultiSelectionImpl(getContext(), this);

        // Filling only while empty keeps repeated resumes from adding the same types twice; if the
        // cast or Arrays.asList fails, for example on a missing argument, the list stays empty and
        // the next resume tries again.
        if (mediaTypeList.size() == 0) {
            try {
                mediaTypeList.addAll(Arrays.asList((Constants.MEDIA_TYPE[]) b.getSerializable(Constants.ARG_MEDIA_TYPE)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Posting defers the query and view work until after onResume returns, and keeps it on the
        // main thread where views may be changed.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                inflateView();
            }
        });
    }

    /**
     * Method to populate the view. Should be called on UI thread.
     */
    private void inflateView() {
        galleryMedia = getGalleryDataByTime();

        final View viewLayout = getView();
        if (viewLayout == null) return;
        // An empty outer list means no file of the selected types sits directly in the folder,
        // because getGalleryDataByTime drops empty groups.
        if (galleryMedia == null || galleryMedia.size() == 0) {
            Logger.qaLog(Logger.INFO, TAG, "GalleryMedia ->  setting media view to empty");
            if (viewLayout.findViewById(R.id.recyclerViewContainer) != null && viewLayout.findViewById(R.id.recyclerViewContainer).getVisibility() != View.GONE)
                getView().findViewById(R.id.recyclerViewContainer).setVisibility(View.GONE);
            if (viewLayout.findViewById(R.id.emptyViewContainer) != null && viewLayout.findViewById(R.id.emptyViewContainer).getVisibility() != View.VISIBLE)
                viewLayout.findViewById(R.id.emptyViewContainer).setVisibility(View.VISIBLE);

            TextView emptyViewSubHeader = viewLayout.findViewById(R.id.emptySubHeader);
            if (emptyViewSubHeader != null) {
                emptyViewSubHeader.setText(getResources().getString(R.string.gallery_tab_empty_tab_sub_header));
            }
        } else {

            View emptyviewContainerLayout = viewLayout.findViewById(R.id.emptyViewContainer);
            if (emptyviewContainerLayout != null && emptyviewContainerLayout.getVisibility() != View.GONE)
                emptyviewContainerLayout.setVisibility(View.GONE);

            View mediaViewLayout = viewLayout.findViewById(R.id.recyclerViewContainer);
            if (mediaViewLayout != null && mediaViewLayout.getVisibility() != View.VISIBLE)
                getView().findViewById(R.id.recyclerViewContainer).setVisibility(View.VISIBLE);

            mRecyclerView = viewLayout.findViewById(R.id.recyclerView);

            // Adapter setup is posted rather than run here, so the visibility changes above are
            // applied first.
            viewLayout.postDelayed(lazyLoadView, 0);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Detaching the adapter releases its rows while the tab is paused; inflateView builds a
        // new adapter on the next resume.
        if (mRecyclerView != null) {
            mRecyclerView.setAdapter(null);
            System.gc();
        }
        if (multiSelection != null)
            multiSelection.setSelectionEnabled(false);

    }


    /**
     * Synchronously gets the gallery data of the current folder, filtered by the selected media types
     *
     * @return the matching media grouped into lists; empty if no folder path is set
     */
    private List<List<MediaInfo>> getGalleryDataByTime() {
        List<List<MediaInfo>> resultList = new ArrayList<>();
        if (Strings.isNullOrEmpty(mFolderPath)) {
            return resultList;
        }

        RealmHelper helper = new RealmHelper(getContext());
        List<RealmResults<MediaModel>> queriedMediaList = new ArrayList<>();
        queriedMediaList.add(helper.getGalleryDataByFolder(mFolderPath));

        if (queriedMediaList.size() == 0) {
            return null;
        }

        for (RealmResults<MediaModel> mediaResult : queriedMediaList) {
            List<MediaInfo> resultMediaList = new ArrayList<>();
            for (MediaModel mediaModel : mediaResult) {
                // Keeps only files directly in the folder, comparing parent paths as plain
                // strings: with mFolderPath "/sdcard/DCIM", "/sdcard/DCIM/a.jpg" passes, while
                // "/sdcard/DCIM/Camera/b.jpg" has parent "/sdcard/DCIM/Camera" and is skipped.
                if (!new File(mediaModel.getFilePath()).getParentFile().getAbsolutePath().equals(mFolderPath)) {
                    continue;
                }
                // Each enabled MEDIA_TYPE pairs with one MediaModel type constant and one
                // MediaInfo subclass, and OTHERS entries become DocInfo; a model has a single
                // type, so it is added at most once.
                if (mediaTypeList.contains(Constants.MEDIA_TYPE.PICTURE) && mediaModel.getMediaType() == MediaModel.MEDIA_TYPE_IMAGE) {
                    MediaInfo mediaInfo = new PictureInfo();
                    mediaInfo.setFilePath(mediaModel.getFilePath());
                    resultMediaList.add(mediaInfo);
                }
                if (mediaTypeList.contains(Constants.MEDIA_TYPE.VIDEO) && mediaModel.getMediaType() == MediaModel.MEDIA_TYPE_VIDEO) {
                    MediaInfo mediaInfo = new VideoInfo();
                    mediaInfo.setFilePath(mediaModel.getFilePath());
                    resultMediaList.add(mediaInfo);
                }
                if (mediaTypeList.contains(Constants.MEDIA_TYPE.AUDIO) && mediaModel.getMediaType() == MediaModel.MEDIA_TYPE_AUDIO) {
                    MediaInfo mediaInfo = new AudioInfo();
                    mediaInfo.setFilePath(mediaModel.getFilePath());
                    resultMediaList.add(mediaInfo);
                }
                if (mediaTypeList.contains(Constants.MEDIA_TYPE.OTHERS) && mediaModel.getMediaType() == MediaModel.MEDIA_TYPE_OTHERS) {
                    MediaInfo mediaInfo = new DocInfo();
                    mediaInfo.setFilePath(mediaModel.getFilePath());
                    resultMediaList.add(mediaInfo);
                }
            }
            // Empty groups are left out so callers can treat an empty outer list as no media.
            if (resultMediaList.size() > 0)
                resultList.add(resultMediaList);
        }

        return resultList;
    }


    @Override
    public void setMultiSelection(boolean isEnabled) {
        if (multiSelection != null)
            multiSelection.setSelectionEnabled(isEnabled);
        else
            Logger.qaLog(Logger.WARNING, TAG, "setMultiSelection is null");
    }

    /**
     * Refresh the data in the view
     */
    public void refreshData() {
        // GalleryTabManager.invalidateTabs calls this on every tab to re-run the query and redraw
        // the list.
        inflateView();
    }

    /**
     * Builds the list after inflateView has found data and set mRecyclerView and galleryMedia;
     * does nothing if the view is gone by the time the post runs.
     */
    final private Runnable lazyLoadView = new Runnable() {
        @Override
        public void run() {

            if (getView() == null) {
                Logger.qaLog(Logger.DEBUG, TAG, "getView is null in " + getClass().getName());
            } else {
                View appTabViewer = getView();
                if (appTabViewer.findViewById(R.id.recyclerView) != null) {
                    final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
                    mRecyclerView.setLayoutManager(layoutManager);

                    ImportMediaAdapter adapter = new ImportMediaAdapter(getContext(), galleryMedia, multiSelection);
                    mRecyclerView.setAdapter(adapter);
                    // When exactly one row fills the screen, so the first and last visible
                    // positions are equal, the touch is also passed to that row's inner
                    // RecyclerView through RecentMediaHolder; returning false lets the outer list
                    // handle it too, and failures such as a different holder type or a null holder
                    // are swallowed.
                    mRecyclerView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            try {
                                if (layoutManager.findFirstVisibleItemPosition() ==
                                        layoutManager.findLastVisibleItemPosition()) {
                                    RecentMediaHolder viewHolder = (RecentMediaHolder)
                                            mRecyclerView.findViewHolderForAdapterPosition(layoutManager.findLastVisibleItemPosition());
                                    viewHolder.recyclerView.onTouchEvent(motionEvent);
                                }
                            } catch (Throwable e) {
                                // nothing
                            }

                            return false;
                        }
                    });
                    appTabViewer.findViewById(R.id.progressBarContainer).setVisibility(View.GONE);
                }
            }

        }
    };

    @Override
    public boolean isEmpty() {
        // A tab with no view counts as empty, so selecting it in GalleryTabManager turns the
        // export button off.
        return getView() == null || getView().findViewById(R.id.emptyViewContainer).getVisibility() == View.VISIBLE;
    }
}
