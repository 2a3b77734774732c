/*
 * Shows the stored media of one app, keeping only the media types passed in the fragment's
 * arguments. Each resume reads the package name and the type array from the arguments, looks the
 * app up and posts inflateView to the main looper. inflateView queries Realm through
 * getAppDataByTime, then shows either the empty container or the list container. When there is
 * data it posts lazyLoadView, which attaches a vertical layout manager and an AppMediaAdapter
 * built from appMedia and the shared multiSelection. onPause detaches that adapter, so the next
 * resume has to build a new one.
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
import com.mirino.filemanager.adapter.AppMediaAdapter;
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
import com.mirino.filemanager.model.MediaModel;
import com.mirino.filemanager.utils.Constants;
import com.mirino.filemanager.utils.Logger;
import com.mirino.filemanager.utils.Util;
import com.google.common.base.Strings;

import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AppMediaTab extends Fragment implements Exportable, Emptyable {

    /**
     * Tag passed to Logger.qaLog for every log line of this class.
     */
    private static final String TAG = "com.mirino.filemanager." + AppMediaTab.class.getSimpleName();
    /**
     * Media types this tab accepts, used as the filter in getAppDataByTime. It is filled only
     * while empty, so repeated resumes never add the same types twice.
     */
    private final List<Constants.MEDIA_TYPE> mediaTypeList = new ArrayList<>();
    private RecyclerView mRecyclerView;
    /**
     * One inner list per non-empty Realm result set, so with the single query made here it holds
     * at most one list. inflateView sets it and lazyLoadView hands it to the adapter.
     */
    private List<List<MediaInfo>> appMedia;
    /**
     * Created once in onResume with this fragment as its Exportable and kept across pauses. It is
     * shared with the adapter and switched by setMultiSelection and onPause.
     */
    private OnMultiSelectionImpl multiSelection;
    private AppInfo mAppInfo;

    /*
     * Sets up the layout manager, adapter and touch forwarding of the list,
     * posted to the view so it runs after the current pass.
     * */
    private final Runnable lazyLoadView = new Runnable() {
        @Override
        public void run() {
            // The fragment's view can be destroyed between posting this runnable and running it.
            if (getView() == null) {
                Logger.qaLog(Logger.DEBUG, TAG, "getView is null in " + this.getClass().getName());
                return;
            }
            // mRecyclerView was looked up in inflateView before this runnable was posted, so this
            // check ties it to the current view.
            if (getView().findViewById(R.id.recyclerView) != null) {
                final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
                mRecyclerView.setLayoutManager(layoutManager);
                mRecyclerView.setNestedScrollingEnabled(false);
                final AppMediaAdapter adapter = new AppMediaAdapter(getContext(), appMedia, multiSelection);
                mRecyclerView.setAdapter(adapter);

                // When exactly one row is visible (the first and last visible positions are
                // equal), each touch is also fed to the inner list of that row's
                // RecentMediaHolder, so that nested list can scroll. A failed cast or a missing
                // holder is swallowed.
                mRecyclerView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        try {
                            if (layoutManager.findFirstVisibleItemPosition() == layoutManager.findLastVisibleItemPosition()) {
                                ((RecentMediaHolder) mRecyclerView.findViewHolderForAdapterPosition(layoutManager.findLastVisibleItemPosition())).recyclerView.onTouchEvent(event);
                            }
                        } catch (Throwable ignore) {

                        }
                        // Returning false lets the outer list handle the same event as well.
                        return false;
                    }
                });

                // The progress bar is hidden only after the adapter has been attached.
                getView().findViewById(R.id.progressBarContainer).setVisibility(View.GONE);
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

        return inflater.inflate(R.layout.fragment_master_layout, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        Bundle bundle = this.getArguments();
        if (multiSelection == null) {
            multiSelection = new OnMultiSelectionImpl(getContext(), this);
        }

        // Runs only on the first resume. The cast expects a MEDIA_TYPE[] under ARG_MEDIA_TYPE; if
        // anything throws, the list stays empty, every row is filtered out and the empty view is
        // shown.
        if (mediaTypeList.size() == 0) {
            try {
                mediaTypeList.addAll(Arrays.asList(((Constants.MEDIA_TYPE[]) bundle.getSerializable(Constants.ARG_MEDIA_TYPE))));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (Strings.isNullOrEmpty(bundle.getString(Constants.ARG_APP_PKG))) {
            getActivity().getSupportFragmentManager().popBackStack();
        }
        // Resolves the package name to an AppInfo; a null result pops this screen.
        mAppInfo = Util.getInstance(getContext()).getAppFromPkgName(bundle.getString(Constants.ARG_APP_PKG));
        if (mAppInfo == null) {
            getActivity().getSupportFragmentManager().popBackStack();
        }
        if (mAppInfo != null) {
            // Posting to the main looper runs inflateView after the current message has finished.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    inflateView();
                }
            });
        }
    }

    /*
     * Loads the app's media and shows either the list or the empty view.
     * */
    private void inflateView() {
        if (mAppInfo == null) return;
        // The query runs before the view check, so appMedia is refreshed even when there is no
        // view yet.
        appMedia = getAppDataByTime(mAppInfo);
        View rootView = getView();
        if (rootView == null) return;
        // No matching media: the list container is hidden and the empty container is shown with
        // this tab's sub header.
        if (appMedia == null || appMedia.size() == 0) {
            Logger.qaLog(Logger.INFO, TAG, "AppMediaTab ->  setting media view to empty");
            View container = rootView.findViewById(R.id.recyclerViewContainer);
            if (container != null && container.getVisibility() != View.GONE)
                rootView.findViewById(R.id.recyclerViewContainer).setVisibility(View.GONE);

            container = rootView.findViewById(R.id.emptyViewContainer);

            if (container != null && container.getVisibility() != View.VISIBLE)
                container.setVisibility(View.VISIBLE);

            TextView emptySubHeader = rootView.findViewById(R.id.emptySubHeader);
            if (emptySubHeader != null) {
                emptySubHeader.setText(getResources().getString(R.string.gallery_tab_empty_tab_sub_header));
            }

        } else {
            View emptyViewContainer = rootView.findViewById(R.id.emptyViewContainer);
            if (emptyViewContainer != null && emptyViewContainer.getVisibility() != View.GONE) {
                emptyViewContainer.setVisibility(View.GONE);
            }

            View recyclerViewContainer = rootView.findViewById(R.id.recyclerViewContainer);
            if (recyclerViewContainer != null && recyclerViewContainer.getVisibility() != View.VISIBLE) {
                rootView.findViewById(R.id.recyclerViewContainer).setVisibility(View.VISIBLE);
            }

            // Stored in a field because lazyLoadView reads it later, when the posted runnable
            // runs.
            mRecyclerView = rootView.findViewById(R.id.recyclerView);
            // A zero delay still queues lazyLoadView behind the messages already pending on the
            // view.
            rootView.postDelayed(lazyLoadView, 0);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mRecyclerView != null) {
            // Detaching the adapter in onPause releases its views, and System.gc only requests a
            // collection. The adapter is attached again by lazyLoadView after the next resume.
            mRecyclerView.setAdapter(null);
            System.gc();
        }

        if (multiSelection != null) {
            // Selection mode is turned off whenever the tab leaves the screen.
            multiSelection.setSelectionEnabled(false);
        }
    }

    /*
     * Data is fetched using Realm; for each result set, the items whose type
     * is in mediaTypeList are turned into PictureInfo, VideoInfo, AudioInfo
     * or DocInfo and collected into one list, added if it isn't empty.
     * */
    private List<List<MediaInfo>> getAppDataByTime(AppInfo appInfo) {
        List<List<MediaInfo>> typeDateWiseList = new ArrayList<>();
        List<RealmResults<MediaModel>> data = new ArrayList<>();
        RealmHelper realmHelper = new RealmHelper(getContext());
        // getAppData is asked for the app's package once, so data holds exactly one result set.
        data.add(realmHelper.getAppData(appInfo.getPkg(), false));

        if (data.size() == 0) return null;
        for (RealmResults<MediaModel> mediaModel : data) {
            List<MediaInfo> mediaInfoList = new ArrayList<>();
            // Each row becomes a typed MediaInfo carrying its file path when its type is allowed.
            // For example, with mediaTypeList [PICTURE] and rows image, video, image, the list
            // gets two PictureInfo objects in Realm's row order.
            for (MediaModel m : mediaModel) {
                if (mediaTypeList.contains(Constants.MEDIA_TYPE.PICTURE) && m.getMediaType() == MediaModel.MEDIA_TYPE_IMAGE) {
                    MediaInfo mediaInfo = new PictureInfo();
                    mediaInfo.setFilePath(m.getFilePath());
                    mediaInfoList.add(mediaInfo);
                }
                if (mediaTypeList.contains(Constants.MEDIA_TYPE.VIDEO) && m.getMediaType() == MediaModel.MEDIA_TYPE_VIDEO) {
                    MediaInfo mediaInfo = new VideoInfo();
                    mediaInfo.setFilePath(m.getFilePath());
                    mediaInfoList.add(mediaInfo);
                }
                if (mediaTypeList.contains(Constants.MEDIA_TYPE.AUDIO) && m.getMediaType() == MediaModel.MEDIA_TYPE_AUDIO) {
                    MediaInfo mediaInfo = new AudioInfo();
                    mediaInfo.setFilePath(m.getFilePath());
                    mediaInfoList.add(mediaInfo);
                }
                if (mediaTypeList.contains(Constants.MEDIA_TYPE.OTHERS) && m.getMediaType() == MediaModel.MEDIA_TYPE_OTHERS) {
                    MediaInfo mediaInfo = new DocInfo();
                    mediaInfo.setFilePath(m.getFilePath());
                    mediaInfoList.add(mediaInfo);
                }
            }

            // Empty lists are dropped, so the returned list has size 0 and inflateView shows the
            // empty view.
            if (mediaInfoList.size() > 0) {
                typeDateWiseList.add(mediaInfoList);
            }
        }
        return typeDateWiseList;
    }

    @Override
    public void setMultiSelection(boolean isEnabled) {
        if (multiSelection != null) {
            multiSelection.setSelectionEnabled(isEnabled);
        }
    }

    /**
     * Runs the query and the view switch again; the manager's invalidateTabs calls this on each
     * child tab.
     */
    public void refreshData() {
        inflateView();
    }
    @Override
    public boolean isEmpty() {
        if (getView() == null || getView().findViewById(R.id.emptyViewContainer).getVisibility() == View.VISIBLE) {
            return true;
        }
        return false;
    }

}
