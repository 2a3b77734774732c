/*
 * Groups the media records returned by RealmHelper into one entry per parent folder and shows them
 * in a grid, or shows an empty view that offers the default camera app. Each onResume, refreshGrid
 * and invalidate call inflateView, which rebuilds mFolderList on the main thread and then posts
 * lazyLoadView to render it. Rendering chooses the grid or the empty view from the list size, and
 * isEmpty later reads that choice back from the empty view's visibility. onDestroyView drops the
 * view references and the list, and the next inflateView rebuilds both.
 */
package com.mirino.filemanager.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mirino.filemanager.R;
import com.mirino.filemanager.adapter.FolderListAdapter;
import com.mirino.filemanager.data.AppInfo;
import com.mirino.filemanager.data.FolderInfo;
import com.mirino.filemanager.db.RealmHelper;
import com.mirino.filemanager.interfaces.Emptyable;
import com.mirino.filemanager.interfaces.Invalidatable;
import com.mirino.filemanager.model.MediaModel;
import com.mirino.filemanager.utils.Constants;
import com.mirino.filemanager.utils.Logger;
import com.mirino.filemanager.utils.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GalleryGrid extends Fragment implements Emptyable, Invalidatable {

    private static final String TAG = "com.mirino.filemanager" + GalleryGrid.class.getSimpleName();
    private ImageView mSyncIcon;
    private RecyclerView mRecyclerView;
    private List<FolderInfo> mFolderList;

    private Handler mHandler;

    /**
     * Records under the app's private files directory, and records whose extension maps to no
     * media type, are dropped. The folder search is linear, so the cost grows with records times
     * folders. For example, /a/x.jpg and /a/y.jpg yield a single FolderInfo for /a holding two
     * files.
     */
    private void generateFolderList() {
        RealmHelper realmHelper = new RealmHelper(getContext());
        List<MediaModel> gallerylist = realmHelper.getGalleryData(false);
        List<FolderInfo> folderInfoList = new ArrayList();
        for (MediaModel mediaModel : gallerylist) {
            Logger.qaLog(Logger.DEBUG, TAG, "mediaModel" + mediaModel.getFilePath());
            try {
                // Skip app-private files and files of unknown media type
                if (mediaModel.getFilePath().startsWith(getContext().getFilesDir().getAbsolutePath()) ||
                        (Constants.EXTENSION_TO_MEDIA_TYPE.get(Util.getInstance(getContext()).getFileExtensionFromUrl(mediaModel.getFilePath())) == null)) {
                    continue;
                }
                // Declared outside the loop so that i == size afterwards means no folder matched.
                int i;
                for (i = 0; i < folderInfoList.size(); i++) {
                    if (folderInfoList.get(i).getFilePath().equals(getFolderPathFromFile(mediaModel.getFilePath()))) {
                        folderInfoList.get(i).addToFolder(mediaModel.getFilePath());
                        break;
                    }
                }
                if (i == folderInfoList.size()) {
                    FolderInfo folderInfo = new FolderInfo();
                    folderInfo.setFilePath(getFolderPathFromFile(mediaModel.getFilePath()));
                    Logger.qaLog(Logger.DEBUG, TAG, "getFolderPathFromFile(mediaModel.getFilePath())" + getFolderPathFromFile(mediaModel.getFilePath()));
                    folderInfo.addToFolder(mediaModel.getFilePath());
                    // A new folder is kept only if addToFolder left it with files and it has no
                    // .nomedia marker. A hidden folder is never stored, so every one of its files
                    // repeats this check.
                    if (folderInfo.getFiles() != null && folderInfo.getFiles().size() > 0) {
                        if (checkIfNoMediaNotPresent(getFolderPathFromFile(mediaModel.getFilePath()))) {
                            folderInfoList.add(folderInfo);
                        }
                    }
                }
            } catch (NullPointerException e) {
                Logger.releaseLog(Logger.ERROR, TAG, "NPE while generating folder list; object = " + mediaModel.toString());
                e.printStackTrace();
            }
        }
        // Hide the shared folder from the gallery
        for (int j = 0; j < folderInfoList.size(); j++) {
            Logger.qaLog(Logger.DEBUG, TAG, "folderInfoList.get(j)" + folderInfoList.get(j).getFilePath());
            Logger.qaLog(Logger.DEBUG, TAG, "getAbsolutePath" + Environment.getExternalStorageDirectory().getAbsolutePath());
            // The shared folder path is built as /mnt/, then Util.sharedFolderName, then
            // /BstSharedFolder.
            if (folderInfoList.get(j).getFilePath().equals("/mnt/" + Util.sharedFolderName(getContext()) + "/BstSharedFolder")) {
                folderInfoList.remove(j);
            }
        }
        mFolderList = folderInfoList;
    }

    /**
     * Returns false when the folder holds a .nomedia file, the Android marker that hides a folder
     * from media listings.
     */
    private boolean checkIfNoMediaNotPresent(String folderPath) {
        File file = new File(folderPath, ".nomedia");
        if (file.exists()) {
            return false;
        }
        return true;
    }

    private String getFolderPathFromFile(String filePath) {
        File file = new File(filePath);
        // The parent directory, for example /a for /a/x.jpg; it is null for a path with no parent.
        return file.getParent();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_master_layout, container, false);
        mRecyclerView = rootView.findViewById(R.id.recyclerView);

        return rootView;
    }

    @Override
    public void onResume() {
        Logger.qaLog(Logger.DEBUG, TAG, "onResume() called");
        super.onResume();
        // Posted so that the folder scan starts after onResume returns; the scan itself still runs
        // on the main thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                inflateView();
            }
        });
    }

    @Override
    public void onDestroyView() {
        Logger.qaLog(Logger.DEBUG, TAG, "onDestroyView() called");
        if (mRecyclerView != null) {
            // Detaching the adapter lets the old view hierarchy be released while the fragment
            // instance lives on.
            mRecyclerView.setAdapter(null);
        }
        mRecyclerView = null;
        mSyncIcon = null;
        mFolderList = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        Logger.qaLog(Logger.DEBUG, TAG, "onDestroy() called");
        super.onDestroy();
    }

    private void inflateView() {
        // The list is always built before the render is posted, so lazyLoadView sees current data.
        generateFolderList();
        mHandler.post(lazyLoadView);
    }

    @Override
    public void onStop() {
        Logger.qaLog(Logger.DEBUG, TAG, "onStop() called");
        super.onStop();
    }

    private final Runnable lazyLoadView = new Runnable() {
        @Override
        public void run() {
            // A render posted before the view was destroyed ends here.
            if (getView() == null) {
                Logger.qaLog(Logger.DEBUG, TAG, "getView is null in " + getClass().getName());
                return;
            }
            View view = getView();

            // Empty branch: shows the empty container and sets up the camera prompt. Here
            // mSyncIcon comes from inside the empty container. The progress bar is hidden only in
            // the non-empty branch.
            if (mFolderList.size() == 0) {

                Logger.qaLog(Logger.INFO, TAG, "Gallery data do not exists");
                view.findViewById(R.id.recyclerViewContainer).setVisibility(View.GONE);
                view.findViewById(R.id.emptyViewContainer).setVisibility(View.VISIBLE);
                view.findViewById(R.id.appSync).setVisibility(View.GONE);
                mSyncIcon = view.findViewById(R.id.emptyViewContainer).findViewById(R.id.appSync);
                setupEmptyView(view);

            } else {

                view.findViewById(R.id.emptyViewContainer).setVisibility(View.GONE);
                view.findViewById(R.id.recyclerViewContainer).setVisibility(View.VISIBLE);

                // The column count is read from the max_icons integer resource.
                mRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), getResources().getInteger(R.integer.max_icons)));
                FolderListAdapter adapter = new FolderListAdapter(getContext(), mFolderList);

                mRecyclerView.setAdapter(adapter);
                mSyncIcon = view.findViewById(R.id.appSync);
                view.findViewById(R.id.progressBarContainer).setVisibility(View.GONE);
            }
        }
    };

    /**
     * Without a default camera app, only the error header is shown. Otherwise the header,
     * sub-header and the "Open <label>" action are filled in. The action's visibility is set only
     * to INVISIBLE in this method.
     */
    private void setupEmptyView(View view) {
        final TextView emptyHeaderTextView = view.findViewById(R.id.emptyHeader);
        TextView emptySubHeaderTextView = view.findViewById(R.id.emptySubHeader);
        final TextView emptyActionTextView = view.findViewById(R.id.emptyAction);

        emptyActionTextView.setVisibility(View.INVISIBLE);
        final AppInfo cameraApp = Util.getInstance(getContext()).getDefaultCameraApp();
        if (cameraApp == null) {
            emptyHeaderTextView.setText(getResources().getString(R.string.gallery_tab_empty_tab_header_error));
            emptySubHeaderTextView.setVisibility(View.INVISIBLE);
            emptyActionTextView.setVisibility(View.INVISIBLE);

        } else {

            // Scale the camera app icon to the header's height once it is measured
            ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressWarnings("deprecation")
                @Override
                public void onGlobalLayout() {
                    // If the icon is not a BitmapDrawable, the header keeps no icon; the listener
                    // is removed either way.
                    if (cameraApp.getIcon() == null || !(cameraApp.getIcon() instanceof BitmapDrawable)) {
                        emptyHeaderTextView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        return;
                    }

                    emptyHeaderTextView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    Bitmap bitmap = ((BitmapDrawable) cameraApp.getIcon()).getBitmap();
                    int measuredHeight = emptyHeaderTextView.getMeasuredHeight();
                    bitmap = Bitmap.createScaledBitmap(bitmap, measuredHeight, measuredHeight, true);
                    BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
                    emptyHeaderTextView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                }
            };
            emptyHeaderTextView.getViewTreeObserver().addOnGlobalLayoutListener(listener);
            emptyHeaderTextView.setText(String.format(getResources().getString(R.string.gallery_tab_empty_tab_header)));
            emptySubHeaderTextView.setText(String.format(getResources().getString(R.string.gallery_tab_empty_tab_sub_header)));
            emptyActionTextView.setText(getResources().getString(R.string.open) + " " + cameraApp.getLabel());
            emptyActionTextView.setOnClickListener(onOpenTextViewClickListener);
        }
    }

    private final View.OnClickListener onOpenTextViewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The default camera app is looked up again at click time, not taken from
            // setupEmptyView. Without one, or without its launch intent, nothing opens.
            AppInfo cameraApp = Util.getInstance(getContext()).getDefaultCameraApp();
            Intent intent = cameraApp == null ? null : getContext().getPackageManager().getLaunchIntentForPackage(cameraApp.getPkg());
            if (intent == null) {
                return;
            }
            // setFlags replaces every flag on the launch intent with FLAG_ACTIVITY_NEW_TASK.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
        }
    };

    public void refreshGrid() {
        // Rebuilds the list synchronously and posts a new render.
        inflateView();
    }

    @Override
    public boolean isEmpty() {
        // Also true when there is no view, so a page that is not shown counts as empty.
        return getView() == null || getView().findViewById(R.id.emptyViewContainer).getVisibility() == View.VISIBLE;
    }

    @Override
    public void invalidate() {
        // Same work as refreshGrid.
        inflateView();
    }
}
