/*
 * Shows the contents of one folder as a five-column thumbnail grid, with search and sort. The
 * folder path comes from the fragment arguments. Each load runs on the host activity's background
 * handler: DataManager lists the folder, the callback turns each File into a MediaInfo subtype,
 * drops hidden and Realm-deleted entries, and sorts the rest. It then posts to the foreground
 * handler to swap the adapter's data or show the empty view. Search, sort-preference changes,
 * resume and refreshData all start a new load. The multi-selection helper is shared with each
 * adapter this fragment creates.
 */
package com.mirino.filemanager.fragments;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.graphics.PointF;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.ListPopupWindow;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.mirino.filemanager.MainActivity;
import com.mirino.filemanager.R;
import com.mirino.filemanager.adapter.SortPopupListAdapter;
import com.mirino.filemanager.adapter.ThumbnailAdapter;
import com.mirino.filemanager.data.AudioInfo;
import com.mirino.filemanager.data.DocInfo;
import com.mirino.filemanager.data.FolderInfo;
import com.mirino.filemanager.data.MediaInfo;
import com.mirino.filemanager.data.PictureInfo;
import com.mirino.filemanager.data.VideoInfo;
import com.mirino.filemanager.db.RealmHelper;
import com.mirino.filemanager.db.SharedPref;
import com.mirino.filemanager.holder.RecentMediaHolder;
import com.mirino.filemanager.interfaces.Async;
import com.mirino.filemanager.interfaces.Emptyable;
import com.mirino.filemanager.interfaces.Exportable;
import com.mirino.filemanager.interfaces.FragmentHost;
import com.mirino.filemanager.interfaces.OnMultiSelectionImpl;
import com.mirino.filemanager.interfaces.SmoothScrollable;
import com.mirino.filemanager.managers.DataManager;
import com.mirino.filemanager.utils.Constants;
import com.mirino.filemanager.utils.Logger;
import com.mirino.filemanager.utils.Util;
import com.google.common.base.Strings;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ExploreFilesTab extends Fragment implements Exportable,
        Emptyable,
        SmoothScrollable {

    private static final String TAG = "com.mirino.filemanager." + RecentMediaTab.class.getSimpleName();
    /**
     * Filled once from ARG_MEDIA_TYPE in onResume. When the key is absent, the cast yields null,
     * Arrays.asList throws, and the catch leaves the list empty.
     */
    private final List<Constants.MEDIA_TYPE> mediaTypeList = new ArrayList<>();
    /**
     * One shared instance, so removeCallbacks can cancel a load that is still pending. Its filter
     * and recursion flags are read only when it runs, so the most recent setter values apply.
     */
    private final LoadDataRunnable mLoadDataRunnable = new LoadDataRunnable();
    /**
     * Created lazily on the first onResume and kept across pauses; onPause only detaches adapters
     * from it and turns selection off.
     */
    private OnMultiSelectionImpl multiSelection;
    /**
     * The host activity when it implements Async; stays null otherwise, and then every load
     * request is silently skipped.
     */
    private Async mAsync;
    private RecyclerView mRecyclerView;
    private ThumbnailAdapter mExploreFolderAdapter;
    private SharedPreferences mSharedPref;
    private SharedPreferences.OnSharedPreferenceChangeListener mOnSharedPreferenceChangeListener;
    private String mFolderPath;

    private Util util;

    /**
     * Stores the path under ARG_FOLDER_PATH. onCreate rejects a missing or empty path, so callers
     * must pass a non-empty one.
     */
    public static ExploreFilesTab getInstance(String path) {
        ExploreFilesTab f = new ExploreFilesTab();
        Bundle bundle = new Bundle();
        bundle.putString(Constants.ARG_FOLDER_PATH, path);
        f.setArguments(bundle);
        return f;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() == null || !getArguments().containsKey(Constants.ARG_FOLDER_PATH))
            throw new IllegalArgumentException("Folder path not found");

        mFolderPath = getArguments().getString(Constants.ARG_FOLDER_PATH);
        if (TextUtils.isEmpty(mFolderPath))
            throw new IllegalArgumentException("Folder path not found");

        // Needed for onCreateOptionsMenu and onPrepareOptionsMenu to be called for the search and
        // sort items.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_master_layout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view,
                              @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        util = Util.getInstance(view.getContext());

        // Kept in a field because onSharedPreferenceChanged and the sort step of loadData both
        // read the same preferences instance.
        mSharedPref = SharedPref
                .getInstance(view.getContext())
                .getSharedPreferences();

        // Held in a field because SharedPreferences keeps listeners only weakly; a listener held
        // only as a local could be collected and stop firing. It also lets onDestroyView
        // unregister the same instance.
        mOnSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                                  String key) {
                // Posts the shared runnable, not a fresh one, so a sort change keeps the active
                // search filter and recursion setting.
                if (key.equals(Constants.SHARED_PREF_KEY_FOLDER_SORT) && mAsync != null)
                    mAsync.getBackground().post(mLoadDataRunnable);
            }
        };

        if (mSharedPref != null)
            mSharedPref.registerOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Pairs with the registration in onViewCreated, so the listener does not post reloads for
        // a view that is gone.
        if (mSharedPref != null && mOnSharedPreferenceChangeListener != null)
            mSharedPref.unregisterOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        Bundle bundle = getArguments();
        if (multiSelection == null)
            multiSelection = new OnMultiSelectionImpl(getContext(), this);

        // No ARG_MEDIA_TYPE hides the grid until a load finishes; loadData shows it again when the
        // listing is non-empty.
        if (bundle.getSerializable(Constants.ARG_MEDIA_TYPE) == null)
            getView().findViewById(R.id.recyclerViewContainer).setVisibility(View.GONE);

        if (mediaTypeList.size() == 0) {
            try {
                mediaTypeList.addAll(
                        Arrays.asList(
                                (Constants.MEDIA_TYPE[])
                                        bundle.getSerializable(Constants.ARG_MEDIA_TYPE)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Resolved on every resume, before the initial load is posted, because loads need the
        // activity's background and foreground handlers.
        if (getActivity() != null && getActivity() instanceof Async)
            this.mAsync = (Async) getActivity();

        if (mAsync != null) {
            mAsync.getBackground().post(new Runnable() {
                @Override
                public void run() {
                    // Always a plain, unfiltered, non-recursive listing, whatever filter the
                    // search runnable still holds.
                    loadData(false, null);
                }
            });
        }
    }

    /**
     * Runs on the Async background handler. It asks DataManager for the folder listing;
     * isRecursive is true only during a non-empty search. The callback does the filtering, typing
     * and sorting, then moves to the foreground handler for any view work. A null filter keeps
     * every non-hidden file.
     */
    private void loadData(boolean isRecursive, String filter) {
        // Created per load; onSuccess uses it to skip entries that Realm records as deleted.
        RealmHelper realmHelper = new RealmHelper(getContext());
        // Read while the tab is attached: the listing may end after the user has left it.
        final String sortByName = getString(R.string.sort_by_alphabetically);

        DataManager.Callback<HashSet<File>> callback =
                new DataManager.Callback<HashSet<File>>() {
                    @Override
                    public void onSuccess(HashSet<File> result) {
                        List<MediaInfo> files = new ArrayList<>();
                        for (File f : result) {
                            if (f.isHidden()) continue;

                            // Case-insensitive substring match on the file name only, lowercased
                            // with Locale.US on both sides. For example, the filter "Rep" keeps
                            // "Report.PDF" and "prepare.txt".
                            if (filter != null && !f.getName().toLowerCase(Locale.US).contains(filter.toLowerCase(Locale.US)))
                                continue;

                            MediaInfo mInfo = null;

                            if (f.isDirectory()) {
                                mInfo = new FolderInfo();
                            } else {
                                // Typing follows the extension's entry in EXTENSION_TO_MEDIA_TYPE:
                                // picture, video or audio get their own info types. A known
                                // extension of another type, or an unknown one, becomes DocInfo.
                                String extension = util.getFileExtensionFromUrl(f.getName());
                                if (!Strings.isNullOrEmpty(extension)) {
                                    Map<String, Constants.MEDIA_TYPE> extensionMap = Constants.EXTENSION_TO_MEDIA_TYPE;
                                    if (extensionMap.containsKey(extension)
                                            && extensionMap.get(extension).equals(Constants.MEDIA_TYPE.PICTURE))
                                        mInfo = new PictureInfo();
                                    else if (extensionMap.containsKey(extension)
                                            && extensionMap.get(extension).equals(Constants.MEDIA_TYPE.VIDEO))
                                        mInfo = new VideoInfo();
                                    else if (extensionMap.containsKey(extension)
                                            && extensionMap.get(extension).equals(Constants.MEDIA_TYPE.AUDIO))
                                        mInfo = new AudioInfo();
                                    else
                                        mInfo = new DocInfo();
                                } else if (f.isFile() ) {
                                    mInfo = new DocInfo();
                                }
                            }

                            //add to list
                            if (mInfo != null) {
                                mInfo.setFilePath(f.getAbsolutePath());
                                mInfo.setTimestamp(f.lastModified());
                                // An entry is dropped only when Realm both knows the path and
                                // marks it deleted; paths Realm has never seen are always kept.
                                if (!(realmHelper.doesMediaExists(f.getPath()) && realmHelper.getDeleteStatus(f.getPath())))
                                    files.add(mInfo);
                            }
                        }

                        // The preference must read "<sort label>_<direction>" and split into
                        // exactly two parts. A null value, an empty value or any other part count
                        // falls back to ascending by modified time.
                        final String sortPref = mSharedPref.getString(Constants.SHARED_PREF_KEY_FOLDER_SORT, null);
                        String[] temp = null;
                        if (!TextUtils.isEmpty(sortPref)) {
                            temp = sortPref.split("_");
                            if (temp.length != 2) temp = null;
                        }
                        final String[] finalSortInfoArr = temp;

                        Collections.sort(files, new Comparator<MediaInfo>() {
                            @Override
                            public int compare(MediaInfo o1, MediaInfo o2) {
                                //increasing order
                                int dir = 1;
                                // Only the exact text "DESC" reverses the order; any other second
                                // part sorts ascending.
                                if (finalSortInfoArr != null && finalSortInfoArr[1].equals("DESC")) {
                                    //decreasing order
                                    dir = -1;
                                }

                                int ret = 0;
                                // Folders always come before files. The -1 and 1 returns skip the
                                // dir multiplier, so DESC reverses the order only within each
                                // group. For example, folders A (time 5) and B (time 3) plus file
                                // c, sorted by time with DESC: A then B, then c.
                                if (o1 instanceof FolderInfo && o2 instanceof FolderInfo) {
                                    //if sorting alphabetically is enabled
                                    if (finalSortInfoArr != null && finalSortInfoArr[0].equals(sortByName)) {
                                        ret = new File(o1.getFilePath()).getName().compareTo(new File(o2.getFilePath()).getName());
                                    } else {
                                        ret = Long.compare(o1.getTimestamp(), o2.getTimestamp());
                                    }
                                } else if (o1 instanceof FolderInfo) {
                                    return -1;
                                } else if (o2 instanceof FolderInfo) {
                                    return 1;
                                } else {
                                    //if sorting alphabetically is enabled
                                    if (finalSortInfoArr != null && finalSortInfoArr[0].equals(sortByName)) {
                                        ret = new File(o1.getFilePath()).getName().compareTo(new File(o2.getFilePath()).getName());
                                    } else {
                                        ret = Long.compare(o1.getTimestamp(), o2.getTimestamp());
                                    }
                                }

                                return dir * ret;
                            }
                        });

                        // View changes must happen on the foreground handler; the sorted list is
                        // captured by the posted runnable.
                        if (mAsync != null) {
                            mAsync.getForeground().post(new Runnable() {
                                @SuppressLint("ClickableViewAccessibility")
                                public void run() {
                                    // The view may be gone by the time the listing returns; the
                                    // posted work then does nothing.
                                    if (getView() == null) {
                                        Logger.qaLog(Logger.INFO, TAG, "Other files tab, view null, returning");
                                        return;
                                    }

                                    // Emptiness is judged on the unfiltered result, so a filter
                                    // that matches nothing still shows the grid, with no items in
                                    // it.
                                    if (result.size() == 0) {
                                        getView().findViewById(R.id.recyclerViewContainer).setVisibility(View.GONE);
                                        getView().findViewById(R.id.emptyViewContainer).setVisibility(View.VISIBLE);
                                    } else {
                                        getView().findViewById(R.id.emptyViewContainer).setVisibility(View.GONE);
                                        getView().findViewById(R.id.recyclerViewContainer).setVisibility(View.VISIBLE);
                                        View v = getView().findViewById(R.id.recyclerViewContainer);
                                        mRecyclerView = v.findViewById(R.id.recyclerView);
                                        mRecyclerView.setNestedScrollingEnabled(false);

                                        if(getView() == null) {
                                            Logger.qaLog(Logger.INFO, TAG, "getView is null in " + this.getClass().getName());
                                            return;
                                        }

                                        View view = getView();
                                        if (view.findViewById(R.id.recyclerView) != null) {
                                            // The layout manager and adapter are created only when
                                            // missing. After onPause clears the adapter, the next
                                            // load builds a new one and registers it with
                                            // multiSelection again.
                                            if (mRecyclerView.getLayoutManager() == null) {
                                                GridLayoutManager layoutManager = new GridLayoutManager(
                                                        getContext(),
                                                        5);
                                                mRecyclerView.setLayoutManager(layoutManager);
                                            }

                                            if (mRecyclerView.getAdapter() == null) {
                                                mExploreFolderAdapter = new ThumbnailAdapter(
                                                        getContext(),
                                                        files,
                                                        null,
                                                        multiSelection);
                                                mExploreFolderAdapter.setFragmentHost((FragmentHost) getParentFragment());
                                                mRecyclerView.setAdapter(mExploreFolderAdapter);
                                                multiSelection.addThumbnailAdapter(mExploreFolderAdapter);
                                            } else {
                                                // A later load on the same attached adapter only
                                                // replaces its list and redraws it in full.
                                                mExploreFolderAdapter.setMediaInfo(files);
                                                mExploreFolderAdapter.notifyDataSetChanged();
                                            }

                                            // Installed again on every successful load, replacing
                                            // the previous listener.
                                            mRecyclerView.setOnTouchListener(new View.OnTouchListener() {
                                                @Override
                                                public boolean onTouch(View view, MotionEvent motionEvent) {
                                                    try {
                                                        GridLayoutManager layoutManager = (GridLayoutManager) mRecyclerView.getLayoutManager();

                                                        // Forwarding happens only when exactly one item is
                                                        // visible. The cast to RecentMediaHolder throws for
                                                        // other holder types, and the catch swallows that
                                                        // exception.
                                                        if (layoutManager.findFirstVisibleItemPosition() == layoutManager.findLastVisibleItemPosition()) {
                                                            // Get the position of the current visible item
                                                            int categoryPosition = layoutManager.findLastVisibleItemPosition();

                                                            // Get the ViewHolder of the current category item
                                                            RecentMediaHolder categoryViewHolder =
                                                                    (RecentMediaHolder) mRecyclerView.findViewHolderForAdapterPosition(categoryPosition);

                                                            // Pass the touch event to the child RecyclerView in the category ViewHolder
                                                            categoryViewHolder.recyclerView.onTouchEvent(motionEvent);
                                                        }
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                    // Returning false lets the grid still handle the
                                                    // touch itself after any forwarding.
                                                    return false;
                                                }
                                            });
                                        }

                                        // Hidden only in the non-empty branch; an empty result or
                                        // a failure leaves the progress container as it was.
                                        view.findViewById(R.id.progressBarContainer).setVisibility(View.GONE);
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void onFailure() {
                        // On failure, the empty view is shown, but only if the activity provides
                        // Async.
                        if (mAsync != null) {
                            mAsync.getForeground().post(new Runnable() {
                                public void run() {
                                    if (getView() == null) {
                                        Logger.qaLog(Logger.INFO, TAG, "Recent media tab, view null, returning");
                                        return;
                                    }
                                    getView().findViewById(R.id.recyclerViewContainer).setVisibility(View.GONE);
                                    getView().findViewById(R.id.emptyViewContainer).setVisibility(View.VISIBLE);
                                }
                            });
                        }
                    }
                };

        // DataManager returns the outcome through onSuccess or onFailure of this callback.
        DataManager.getInstance().getFolderFiles(mFolderPath, isRecursive, callback);
    }

    @Override
    public void onPause() {
        // Unregisters the adapter from multiSelection before detaching it, so selection events
        // stop reaching a detached adapter. The next load builds a fresh adapter.
        if (mRecyclerView != null) {
            if (mRecyclerView.getAdapter() != null && mRecyclerView.getAdapter() instanceof ThumbnailAdapter) {
                if (multiSelection != null)
                    multiSelection.removeThumbnailAdapter((ThumbnailAdapter) mRecyclerView.getAdapter());
            }
            mRecyclerView.setAdapter(null);
        }

        // Selection mode never survives a pause.
        if (multiSelection != null)
            multiSelection.setSelectionEnabled(false);

        super.onPause();
    }

    @Override
    public void setMultiSelection(boolean multiSelection) {
        if (this.multiSelection != null)
            this.multiSelection.setSelectionEnabled(multiSelection);
    }

    /**
     * Reloads the folder contents.
     */
    public void refreshData() {
        if (mAsync != null) {
            mAsync.getBackground().post(new Runnable() {
                @Override
                public void run() {
                    loadData(false, null);
                }
            });
        }
    }

    @Override
    public boolean isEmpty() {
        // Also reports empty when there is no view, for example before onViewCreated or after
        // onDestroyView.
        return getView() == null || getView().findViewById(R.id.emptyViewContainer).getVisibility() == View.VISIBLE;
    }

    @Override
    public void smoothScroll(int pos) {
        // Scrolls only when pos is below the current item count and the grid has both an adapter
        // and a layout manager; otherwise the call does nothing.
        if (mRecyclerView != null &&
                mRecyclerView.getAdapter() != null &&
                mRecyclerView.getAdapter().getItemCount() > pos &&
                mRecyclerView.getLayoutManager() != null) {
            LinearSmoothScroller smoothScroller =
                    new LinearSmoothScroller(getContext()) {
                        @Override
                        protected int getVerticalSnapPreference() {
                            // Aligns the target item's top with the top of the grid.
                            return LinearSmoothScroller.SNAP_TO_START;
                        }

                        @Nullable
                        @Override
                        public PointF computeScrollVectorForPosition(int targetPosition) {
                            return null;
                        }
                    };

            smoothScroller.setTargetPosition(pos);
            mRecyclerView.getLayoutManager().startSmoothScroll(smoothScroller);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_explore_menu, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem filterRecents = menu.findItem(R.id.menu_item_search);

        // The listeners are set again each time the menu is prepared, replacing the previous ones.
        SearchView searchView = (SearchView) filterRecents.getActionView();

        //query listener
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                if (mAsync != null) {
                    // An empty query clears the filter and lists only the folder itself; any other
                    // query lists recursively. Emptiness is checked before trimming, so a query of
                    // spaces becomes the empty filter "", which every name contains, giving a full
                    // recursive listing.
                    mLoadDataRunnable.setFilter(TextUtils.isEmpty(query) ? null : query.trim());
                    mLoadDataRunnable.setIsRecursive(!TextUtils.isEmpty(query));
                    // Cancelling first means each keystroke leaves at most one load pending; a
                    // load that has already started still completes.
                    mAsync.getBackground().removeCallbacks(mLoadDataRunnable);
                    mAsync.getBackground().post(mLoadDataRunnable);
                }

                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Every keystroke filters at once, just as submitting the query does.
                return onQueryTextSubmit(newText);
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Closing the search goes back to the plain folder listing.
                if (mAsync != null) {
                    mLoadDataRunnable.setFilter(null);
                    mLoadDataRunnable.setIsRecursive(false);
                    mAsync.getBackground().removeCallbacks(mLoadDataRunnable);
                    mAsync.getBackground().post(mLoadDataRunnable);
                }
                // Returning false keeps SearchView's default close behavior.
                return false;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();

        // Only shows the two sort choices; this fragment reloads on a choice only through the
        // preference listener, which reacts to SHARED_PREF_KEY_FOLDER_SORT changes.
        if (id == R.id.menu_item_sort) {
            ListPopupWindow listPopupWindow = new ListPopupWindow(getActivity());
            View anchorView = getActivity().findViewById(R.id.appbar);
            listPopupWindow.setAnchorView(anchorView);

            listPopupWindow.setDropDownGravity(Gravity.BOTTOM | Gravity.END);
            int sortPopupWidth = (int) getContext().getResources().getDimension(R.dimen.sort_popup_height);
            listPopupWindow.setWidth(sortPopupWidth);
            listPopupWindow.setHeight(ListPopupWindow.WRAP_CONTENT);

            ArrayList<String> sortingOptions = new ArrayList<>();
            // These labels are the strings that loadData compares with the first part of the sort
            // preference.
            sortingOptions.add(getString(R.string.sort_by_alphabetically));
            sortingOptions.add(getString(R.string.sort_by_modified_time));

            SortPopupListAdapter arrayAdapter = new SortPopupListAdapter(getContext(), sortingOptions);

            listPopupWindow.setAdapter(arrayAdapter);
            listPopupWindow.show();

            return true;
        }

        // Unhandled items return false so other handlers can process them.
        return false;
    }

    /**
     * Reused by the search listeners and the sort-preference listener, so they can cancel and
     * repost the same pending load.
     */
    private class LoadDataRunnable implements Runnable {
        boolean isRecursive = false;
        String filter = null;

        @Override
        public void run() {
            loadData(isRecursive, filter);
        }

        LoadDataRunnable() {
        }

        public void setIsRecursive(boolean isRecursive) {
            this.isRecursive = isRecursive;
        }

        public void setFilter(String filter) {
            this.filter = filter;
        }
    }

    @Override
    public void onDestroy() {
        //clear the activity's options menu
        if (getActivity() != null && !getActivity().isDestroyed())
            ((MainActivity) getActivity()).getMenu().clear();

        super.onDestroy();
    }
}
