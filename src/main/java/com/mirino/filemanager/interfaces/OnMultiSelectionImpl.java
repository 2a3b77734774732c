/*
 * Drives multi-select mode for a media grid: it keeps the chosen file paths, shows a support
 * action mode with share, app, save-to-computer, select-all and delete controls, and repaints the
 * visible grid cells when the selection changes. Adding the first path starts the action mode
 * through setSelectionEnabled, and startSupportActionMode calls back into onCreateActionMode to
 * wire the menu and the action-button container. Ending the mode returns through
 * onDestroyActionMode, which clears the selection. Deletion has two phases: paths are flagged
 * deleted in the Realm database at once, and files leave the disk only when the undo snackbar is
 * dismissed with the flag still set.
 */
package com.mirino.filemanager.interfaces;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mirino.filemanager.R;
import com.mirino.filemanager.SendToWindowsActivity;
import com.mirino.filemanager.adapter.ThumbnailAdapter;
import com.mirino.filemanager.data.MediaInfo;
import com.mirino.filemanager.db.RealmHelper;
import com.mirino.filemanager.fragments.AppMediaTabManager;
import com.mirino.filemanager.fragments.ExploreTabManager;
import com.mirino.filemanager.fragments.GalleryGrid;
import com.mirino.filemanager.fragments.GalleryTabManager;
import com.mirino.filemanager.fragments.ImportMediaTabManager;
import com.mirino.filemanager.fragments.RecentMediaTabManager;
import com.mirino.filemanager.fragments.SideBar;
import com.mirino.filemanager.model.MediaModel;
import com.mirino.filemanager.utils.Constants;
import com.mirino.filemanager.utils.Logger;
import com.mirino.filemanager.utils.ShareUtil;
import com.mirino.filemanager.utils.Util;
import com.google.android.material.snackbar.Snackbar;
import com.google.common.base.Strings;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class OnMultiSelectionImpl implements OnMultiSelectionListener, ActionMode.Callback {
    private static final String TAG = "com.mirino.filemanager." + OnMultiSelectionImpl.class.getSimpleName();
    private final Fragment fragment;
    /**
     * Paths of the most recent delete batch; every delete clears and refills it and undo reads it,
     * so only the latest batch can be restored.
     */
    private final List<String> deletionPath;
    /**
     * Adapters whose items select-all covers; addThumbnailAdapter keeps at most one entry per tag.
     */
    private final List<ThumbnailAdapter> thumbnailAdapterList;
    private final AppCompatActivity activity;

    /**
     * Toggles between selecting every item of every registered adapter and clearing the whole
     * selection.
     */
    MenuItem.OnMenuItemClickListener selectMenuItemClickListener = new MenuItem.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // Counts the items across all adapters, e.g. two adapters with 3 and 5 items give 8,
            // so a selection of 8 paths counts as all selected.
            int totalCount = 0;
            for (ThumbnailAdapter adapter: thumbnailAdapterList) {
                totalCount += adapter.getMediaInfo().size();
            }

            // A second press, or a selection the user completed by hand, clears everything and
            // ends selection mode; otherwise the selection is rebuilt from scratch.
            if (isSelectAllSelected || totalCount == selectionPath.size()) {
                selectionPath.clear();
                setSelectionEnabled(false);
                isSelectAllSelected = false;
                modifyActionButtons();
                modifySaveToWindowsButton();
            } else {
                selectionPath.clear();
                for (ThumbnailAdapter adapter: thumbnailAdapterList) {
                    for (MediaInfo mediaInfo : adapter.getMediaInfo()) {
                        if (!selectionPath.contains(mediaInfo.getFilePath())) {
                            addPathToSelection(mediaInfo.getFilePath());
                        }
                    }
                }
                setSelectionEnabled(true);
                isSelectAllSelected = true;
                notifyRecyclerViewToUpdateViews();
            }
            // Returning false leaves the click unconsumed, so the action mode's
            // onActionItemClicked still receives it; that method only acts on cancel.
            return false;
        }
    };

    /**
     * Captures the view's background at the time it is built, shows the highlight drawable while
     * focused and restores the captured background on blur.
     */
    private View.OnFocusChangeListener getFocusChangeListener(final Drawable background) {
        return new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View v, final boolean focused) {
                if (focused) {
                    v.setBackground(context.getResources().getDrawable(R.drawable.item_background));
                } else {
                    v.setBackground(background);
                }
            }
        };
    }

    /**
     * Swaps the save button between its focused and normal rounded-rectangle drawables.
     */
    View.OnFocusChangeListener saveToWindowsFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                v.setBackground(context.getResources().getDrawable(R.drawable.focused_rounded_rectangle2));
            } else {
                v.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_rectangle2));
            }
        }
    };

    View.OnClickListener saveToWindowsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Passes the selected paths as a String array under Constants.ARG_FILE_PATH; the array
            // is built before setSelectionEnabled(false) empties selectionPath.
            Intent intent = new Intent(v.getContext(), SendToWindowsActivity.class);
            intent.putExtra(Constants.ARG_FILE_PATH, selectionPath.toArray(new String[0]));
            // NEW_TASK is set because the start goes through the view's context.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            v.getContext().startActivity(intent);
            setSelectionEnabled(false);
        }
    };

    /**
     * Undo only clears the database deleted flag. The pending snackbar dismissal then finds its
     * paths no longer flagged and removes nothing from disk.
     */
    View.OnClickListener undoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (fragment != null) {
                RealmHelper realmHelper = new RealmHelper(context);
                for (String path : deletionPath) {
                    Logger.qaLog(Logger.DEBUG, TAG, path + " is set as not deleted");
                    realmHelper.setMediaIsDeleted(path, false);
                }
                // Emptying the batch makes a second undo press a no-op.
                deletionPath.clear();
                invalidateTabs();
            } else {
                Logger.qaLog(Logger.VERBOSE, TAG, "fragment is null, not undoing media");
            }
        }
    };

    View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Logger.qaLog(Logger.INFO, TAG, "Delete button clicked");
            if (fragment != null) {
                // The selection is copied before setSelectionEnabled(false), because that call
                // clears selectionPath.
                deletionPath.clear();
                deletionPath.addAll(selectionPath);
                setSelectionEnabled(false);
                final RealmHelper realmHelper = new RealmHelper(context);
                for (String path : deletionPath) {
                    // Paths unknown to the database get a record first, so the deleted flag has
                    // something to be set on.
                    if (!realmHelper.doesMediaExists(path)) {
                        realmHelper.addMedia(null, path, MediaModel.MEDIA_ORIGIN_OTHER, Constants.MEDIA_TYPE.OTHERS.ordinal());
                    }
                    realmHelper.setMediaIsDeleted(path, true);
                    Logger.qaLog(Logger.INFO, TAG, path + " is set as deleted in database");
                }

                // Without a fragment view no snackbar is shown, and because only its dismissal
                // removes files, the paths stay on disk with their deleted flag set.
                if (fragment.getView() != null) {
                    // This snackbar's own batch: a later delete refills deletionPath before this
                    // snackbar is dismissed.
                    final List<String> deletedBatch = new ArrayList<>(deletionPath);
                    // The message count comes from deletionPath, which at this point holds the
                    // same paths as deletedBatch.
                    Snackbar snackbar = Snackbar.make(fragment.getView(),
                            context.getResources().getString(R.string.n_deleted, deletionPath.size()),
                            Snackbar.LENGTH_LONG)
                            .setAction(context.getResources().getString(R.string.undo), undoClickListener);

                    ((TextView) snackbar.getView().findViewById(R.id.snackbar_text)).setMaxLines(2);

                    snackbar.setCallback(new Snackbar.Callback() {
                        @Override
                        public void onDismissed(Snackbar snackbar, int event) {
                            super.onDismissed(snackbar, event);
                            // Files are only removed from disk once the undo window has passed
                            for (String filePath : deletedBatch) {
                                // A null entry ends the whole loop, so any paths after it are not
                                // processed.
                                if (filePath == null) {
                                    break;
                                }
                                // Only paths under external storage or the two mount prefixes are
                                // touched, and only if undo has not cleared their deleted flag.
                                if ((filePath.startsWith(Environment.getExternalStorageDirectory().toString())
                                        || filePath.startsWith("/mnt/windows")
                                        || filePath.startsWith("/mnt/macos"))
                                        && realmHelper.getDeleteStatus(filePath)) {

                                    Logger.qaLog(Logger.DEBUG, TAG, "Deleting " + filePath);
                                    // On success the database record is dropped and the media
                                    // scanner is told the file is gone; on failure a toast is
                                    // shown and the record keeps its deleted flag.
                                    if (new File(filePath).delete()) {
                                        realmHelper.deleteMedia(filePath);
                                        MediaScannerConnection.scanFile(context, new String[]{filePath}, null,
                                                new MediaScannerConnection.OnScanCompletedListener() {
                                                    @Override
                                                    public void onScanCompleted(String path, Uri uri) {
                                                        Logger.qaLog(Logger.INFO, TAG, "Scan complete for deleted file: " + path);
                                                    }
                                                });
                                    } else {
                                        Toast.makeText(context, context.getResources().getString(R.string.error_delete_failed), Toast.LENGTH_SHORT).show();
                                    }

                                    // The folder grid is refreshed after each file attempt,
                                    // successful or not.
                                    refreshFolderGrid();
                                }
                            }
                        }

                        @Override
                        public void onShown(Snackbar snackbar) {
                            super.onShown(snackbar);
                        }
                    });

                    snackbar.show();
                }

                // The tab manager is invalidated right after flagging, without waiting for the
                // snackbar to close.
                invalidateTabs();
            }
        }
    };

    private final Context context;
    /**
     * Paths currently selected, in the order they were added; cleared whenever selection mode is
     * switched off.
     */
    private final List<String> selectionPath;
    private boolean selectionEnabled;
    /**
     * Non-null only between startSupportActionMode and onDestroyActionMode; several methods check
     * it to tell whether the mode is showing.
     */
    private ActionMode actionMode;
    /**
     * Set in onCreateActionMode; modifyActionButtons dereferences it without a null check, so it
     * must run after the action mode has been created.
     */
    private LinearLayout actionItemContainer;
    /**
     * Marks that the current selection came from select-all; any single add or remove resets it.
     */
    private boolean isSelectAllSelected = false;

    public OnMultiSelectionImpl(Context context,
                                Fragment fragment) {
        this.context = context;
        this.fragment = fragment;
        selectionPath = new ArrayList<>();
        deletionPath = new ArrayList<>();
        selectionEnabled = false;
        // Captured once at construction and used as a fallback when the fragment or its view is
        // unavailable.
        activity = (AppCompatActivity) fragment.getActivity();
        thumbnailAdapterList = new ArrayList<>();
    }

    /**
     * Finds the fragment in the details container and forwards invalidateTabs to whichever of the
     * five tab-manager types it is, then enables the sidebar export button only if this fragment
     * reports content; any exception is logged and swallowed.
     */
    private void invalidateTabs() {
        if (fragment != null) {
            Fragment topFragment;
            try {
                topFragment = fragment.getActivity().getSupportFragmentManager().findFragmentById(R.id.fragment_details_container);

                if (topFragment instanceof GalleryTabManager) {
                    ((GalleryTabManager) topFragment).invalidateTabs();
                } else if (topFragment instanceof AppMediaTabManager) {
                    ((AppMediaTabManager) topFragment).invalidateTabs();
                } else if (topFragment instanceof ImportMediaTabManager) {
                    ((ImportMediaTabManager) topFragment).invalidateTabs();
                } else if (topFragment instanceof RecentMediaTabManager) {
                    ((RecentMediaTabManager) topFragment).invalidateTabs();
                } else if (topFragment instanceof ExploreTabManager) {
                    ((ExploreTabManager) topFragment).invalidateTabs();
                } else {
                    Logger.qaLog(Logger.WARNING, TAG, "Fragment is mediatab but parent is not manager");
                }

                if (fragment instanceof Emptyable) {
                    SideBar.getInstance().changeExportButtonState(!((Emptyable) fragment).isEmpty());
                }
            } catch (Exception exception) {
                Logger.qaLog(Logger.WARNING, TAG, "Current fragment is not available, hence not invalidating tabs");
            }
        }
    }

    /**
     * Reloads the grid when the details container currently shows a GalleryGrid; does nothing if
     * the activity is gone, and logs any exception.
     */
    private void refreshFolderGrid() {
        if (fragment != null) {
            try {
                if (activity == null) {
                    return;
                }
                Fragment topFragment = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_details_container);
                if (topFragment instanceof GalleryGrid) {
                    ((GalleryGrid) topFragment).refreshGrid();
                }
            } catch (Exception e) {
                Logger.qaLog(Logger.DEBUG, TAG, "error while calling refresh GalleryGrid");
                e.printStackTrace();
            }
        }
    }


    /**
     * At most one adapter with an equal tag is removed, then the new adapter is appended to the
     * end of the list.
     */
    public void addThumbnailAdapter(ThumbnailAdapter adapter) {
        // Replace any adapter already registered under the same tag
        for (int i =0; i < thumbnailAdapterList.size();i++) {
            if (thumbnailAdapterList.get(i).getTag().equals(adapter.getTag())) {
                thumbnailAdapterList.remove(i);
                break;
            }
        }
        thumbnailAdapterList.add(adapter);
    }

    public void removeThumbnailAdapter(ThumbnailAdapter adapter) {
        thumbnailAdapterList.remove(adapter);
    }

    /**
     * Adds a path, refreshes the action buttons and save visibility, starts the action mode when
     * none is showing, and shows the new count in its title.
     */
    @Override
    public void addPathToSelection(String path) {
        if (!selectionPath.add(path)) {
            return;
        }
        modifyActionButtons();
        modifySaveToWindowsButton();
        // Starting the mode runs onCreateActionMode, which assigns actionMode before the title is
        // set on the next line.
        if (actionMode == null) {
            setSelectionEnabled(true);
        }
        actionMode.setTitle(context.getResources().getString(R.string.n_selected, selectionPath.size()));
        isSelectAllSelected = false;
    }

    /**
     * Removes a path and refreshes the buttons; removing the last path finishes the mode, which
     * leads through onDestroyActionMode to clearing the selection.
     */
    @Override
    public void removePathFromSelection(String path) {
        selectionPath.remove(path);
        modifyActionButtons();
        modifySaveToWindowsButton();
        if (selectionPath.size() == 0 && actionMode != null) {
            actionMode.finish();
            return;
        } else {
            // With one path removed from three, the title shows a count of 2.
            actionMode.setTitle(context.getResources().getString(R.string.n_selected, selectionPath.size()));
        }
        isSelectAllSelected = false;
    }

    @Override
    public boolean getSelectionEnabled() {
        return selectionEnabled;
    }

    /**
     * Enabling starts the action mode once; disabling clears the selection and finishes the mode;
     * either way the visible cells are repainted so their checked state matches.
     */
    @Override
    public void setSelectionEnabled(boolean selectionEnabled) {
        this.selectionEnabled = selectionEnabled;
        if (selectionEnabled) {
            // Guard against starting a second action mode while one is already showing.
            if (actionMode != null) {
                return;
            }
            if (fragment != null) {
                actionMode = ((AppCompatActivity) fragment.getActivity()).startSupportActionMode(this);
            } else {
                actionMode = activity.startSupportActionMode(this);
            }
        }

        // Finishing here triggers onDestroyActionMode, which nulls actionMode and calls this
        // method again; the second call finds actionMode null, so the recursion ends there.
        if (!selectionEnabled) {
            selectionPath.clear();
            if (actionMode != null) {
                actionMode.finish();
            }
        }
        notifyRecyclerViewToUpdateViews();
    }

    /**
     * Looks up the grid by id in the fragment's view, or else in the activity, and notifies only
     * the on-screen item range so the selection overlays redraw.
     */
    private void notifyRecyclerViewToUpdateViews() {

        RecyclerView recyclerView = null;
        if (fragment != null && fragment.getView() != null) {
            recyclerView = fragment.getView().findViewById(R.id.recyclerView);
        } else if (activity != null) {
            recyclerView = activity.findViewById(R.id.recyclerView);
        }

        if (recyclerView != null && recyclerView.getAdapter() != null) {
            if (recyclerView.getAdapter() instanceof ThumbnailAdapter) {
                // Assumes a GridLayoutManager; with first visible 4 and last visible 11, positions
                // 4 to 11 (a count of 8) are rebound.
                GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
                int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
                int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
                recyclerView.getAdapter().notifyItemRangeChanged(firstVisibleItemPosition,
                        lastVisibleItemPosition - firstVisibleItemPosition + 1);
            } else {
                // When the outer list is not a thumbnail grid, each of its attached children is
                // searched for a nested grid with the same id, and that grid's visible range is
                // notified.
                for (int i = 0; i < recyclerView.getChildCount(); i++) {
                    RecyclerView childrenRecyclerView = recyclerView.getChildAt(i).findViewById(R.id.recyclerView);
                    if (childrenRecyclerView != null) {
                        GridLayoutManager layoutManager = (GridLayoutManager) childrenRecyclerView.getLayoutManager();
                        int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
                        int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
                        childrenRecyclerView.getAdapter().notifyItemRangeChanged(firstVisibleItemPosition,
                                lastVisibleItemPosition - firstVisibleItemPosition + 1);
                    }
                }
            }
        }
    }

    /**
     * Returns the live list, not a copy, so callers see later delete batches and undo clears.
     */
    public List<String> getDeletionPath() {
        return deletionPath;
    }

    @Override
    public boolean isPathSelected(String path) {
        return selectionPath.contains(path);
    }

    /**
     * Disables the sidebar export button for the duration of the mode, inflates the selection menu
     * and wires the save, select-all and action-button items.
     */
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        SideBar.getInstance().changeExportButtonState(false);
        mode.getMenuInflater().inflate(R.menu.selection_menu, menu);

        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if(item.getItemId() == R.id.actionSave) {
                TextView saveToWindowsTextView = item.getActionView().findViewById(R.id.exportToWindows);
                // On an ARM Mac host the save label switches to the Mac export text.
                if(Util.isArmMac(context)) {
                 saveToWindowsTextView.setText(context.getString(R.string.export_to_mac));
                }
                item.getActionView().setOnClickListener(saveToWindowsClickListener);
                item.getActionView().setOnFocusChangeListener(saveToWindowsFocusChangeListener);
                // Save starts hidden when the mode opens with an empty selection;
                // modifySaveToWindowsButton updates it later.
                item.setVisible(selectionPath.size() > 0);
            } else if (item.getItemId() == R.id.selectAll) {
                item.setOnMenuItemClickListener(selectMenuItemClickListener);
            } else if (item.getItemId() == R.id.actions) {
                actionItemContainer = (LinearLayout) item.getActionView();
                modifyActionButtons();
            }
        }
        return true;
    }

    /**
     * Shows the save item only while at least one path is selected; does nothing before the mode
     * exists.
     */
    private void modifySaveToWindowsButton() {
        if(actionMode != null) {
            actionMode.getMenu().findItem(R.id.actionSave).setVisible(selectionPath.size() > 0);
        }
    }

    /**
     * Restyles the five action icons and hides them all when nothing is selected; otherwise it
     * works out a share action and MIME types from the selection and hands the three app icons and
     * the share icon to ShareUtil.
     */
    private void modifyActionButtons() {
        actionItemContainer.setPadding(0,0,0,0);
        actionItemContainer.setBackgroundResource(0);
        actionItemContainer.setGravity(Gravity.CENTER_VERTICAL);
        ImageView app1 = actionItemContainer.findViewById(R.id.app1);
        ImageView app2 = actionItemContainer.findViewById(R.id.app2);
        ImageView app3 = actionItemContainer.findViewById(R.id.app3);
        ImageView share = actionItemContainer.findViewById(R.id.share);
        ImageView delete = actionItemContainer.findViewById(R.id.delete);
        app1.setOnFocusChangeListener(getFocusChangeListener(app1.getBackground()));
        app2.setOnFocusChangeListener(getFocusChangeListener(app2.getBackground()));
        app3.setOnFocusChangeListener(getFocusChangeListener(app3.getBackground()));
        share.setOnFocusChangeListener(getFocusChangeListener(share.getBackground()));
        delete.setOnFocusChangeListener(getFocusChangeListener(delete.getBackground()));

        adjustLayoutParams(app1);
        adjustLayoutParams(app2);
        adjustLayoutParams(app3);
        adjustLayoutParams(share);
        adjustLayoutParams(delete);

        List<ImageView> imageViewList = new ArrayList<>();
        imageViewList.add(app1);
        imageViewList.add(app2);
        imageViewList.add(app3);
        // With no selection, the app, share and delete icons are all hidden.
        if (selectionPath == null || selectionPath.size() == 0) {
            for (ImageView imageView: imageViewList) {
                imageView.setVisibility(View.GONE);
            }
            share.setVisibility(View.GONE);
            delete.setVisibility(View.GONE);
        } else {
            share.setVisibility(View.VISIBLE);
            delete.setVisibility(View.VISIBLE);
            List<String> mimeList = new ArrayList<>();
            // Collects the distinct non-empty MIME types of the selected paths, keeping first-seen
            // order.
            for (String path : selectionPath) {
                String mimeType = Util.getInstance(context).getMimeType(path);
                if (!Strings.isNullOrEmpty(mimeType) && !mimeList.contains(mimeType)) {
                    mimeList.add(mimeType);
                }
            }

            String action = Intent.ACTION_SEND;
            // A single path shares with ACTION_SEND; two or more use ACTION_SEND_MULTIPLE.
            if (selectionPath.size() > 1) {
                action = Intent.ACTION_SEND_MULTIPLE;
            }
            ShareUtil shareUtil;
            String mimeType = null;
            String[] extraMimeTypes = null;

            // If exactly one distinct type is found it is used as is, and no extra types are
            // passed.
            if (mimeList.size() == 1) {
                mimeType = mimeList.get(0);
            } else {
                // Mixed types: fall back to wildcard types such as "image/*"
                List<String> newMimeList = new ArrayList<>();

                for (int i = 0; i < mimeList.size(); i++) {
                    try {
                        String item = mimeList.get(i).split("/")[0] + "/*";
                        if (!newMimeList.contains(item)) {
                            newMimeList.add(item);
                        }
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }
                if (newMimeList.size() != 0) {
                    mimeType = newMimeList.get(0);
                    newMimeList.remove(0);
                    extraMimeTypes = new String[newMimeList.size()];
                    extraMimeTypes = newMimeList.toArray(extraMimeTypes);
                }
            }

            shareUtil = new ShareUtil(context, fragment, mimeType, extraMimeTypes, action, selectionPath);
            shareUtil.setupShareButtons(imageViewList, share, true);
        }
        delete.setOnClickListener(deleteClickListener);
    }

    /**
     * Gives the icon a 10dp margin on its left and right, converted to pixels; it assumes the icon
     * sits in a LinearLayout.
     */
    private void adjustLayoutParams(ImageView view) {
        ViewGroup.MarginLayoutParams marginLayoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
        int margin = (int)Util.getInstance(context).convertDpToPixel(10,context);
        marginLayoutParams.setMargins(margin,0,margin,0);
        view.setLayoutParams(marginLayoutParams);
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // Only the cancel item is handled here; finishing leads to onDestroyActionMode.
        if (item.getItemId() == R.id.actionCancel) {
            mode.finish();
        }
        return true;
    }

    /**
     * Clears actionMode first so that setSelectionEnabled(false) does not finish the mode again,
     * then restores the export button according to whether the fragment has content.
     */
    @Override
    public void onDestroyActionMode(ActionMode mode) {
        actionMode = null;
        setSelectionEnabled(false);
        if (fragment != null && fragment instanceof Emptyable) {
            SideBar.getInstance().changeExportButtonState(!((Emptyable) fragment).isEmpty());
        }
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false reports that the menu was not changed during prepare.
        return false;
    }
}
