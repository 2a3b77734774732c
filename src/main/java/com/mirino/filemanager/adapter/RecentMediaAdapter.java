/*
 * Shows recent media grouped by origin: each row has a header from either a folder name or an app,
 * a relative timestamp of the group's first item, and a five-column thumbnail grid. Expansion per
 * row is stored in a boolean array by position; the grid adapter's callback resizes the grid and
 * row to fit the parent list's height less the toolbar when expanding, restores wrap-content when
 * collapsing, and scrolls to the row on expand. The parent list is captured when the adapter is
 * attached and used for these measurements. A key listener on each row hands focus to the row's
 * first child on key-up.
 */
package com.mirino.filemanager.adapter;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mirino.filemanager.R;
import com.mirino.filemanager.data.AppInfo;
import com.mirino.filemanager.data.MediaInfo;
import com.mirino.filemanager.holder.RecentMediaHolder;
import com.mirino.filemanager.interfaces.OnMultiSelectionImpl;
import com.mirino.filemanager.interfaces.SmoothScrollable;
import com.mirino.filemanager.utils.Util;

import java.util.Date;
import java.util.List;

import org.ocpsoft.prettytime.PrettyTime;

public class RecentMediaAdapter extends RecyclerView.Adapter<RecentMediaHolder> {

    private final Context context;
    /**
     * Each pair is a header object, a String folder name or an AppInfo, and the media of that
     * group.
     */
    List<Pair<Object, List<MediaInfo>>> result;
    private final OnMultiSelectionImpl multiSelection;
    private final SmoothScrollable smoothScrollable;
    /**
     * Sized once from the list length at construction, so it covers only positions that existed
     * then; an entry stays false until that row's callback reports it.
     */
    private final boolean[] upArrowState;
    /**
     * Set in onAttachedToRecyclerView; the expand path measures against its width and height, so
     * it must be attached first.
     */
    private RecyclerView mRecyclerView;

    public RecentMediaAdapter(Context context,
                              List<Pair<Object, List<MediaInfo>>> result,
                              OnMultiSelectionImpl multiSelection,
                              SmoothScrollable smoothScrollable) {
        this.context = context;
        this.result = result;
        this.multiSelection = multiSelection;
        this.smoothScrollable = smoothScrollable;
        upArrowState = new boolean[result.size()];
    }

    @NonNull
    @Override
    public RecentMediaHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.list_item_recent_media_container, parent, false);
        // Set once per created row, so recycled rows keep the same focus handling.
        view.setOnKeyListener(keyListener);
        return new RecentMediaHolder(context, view);
    }


    @Override
    public void onBindViewHolder(@NonNull RecentMediaHolder holder, int position) {

        Object obj = result.get(position).first;
        List<MediaInfo> list = result.get(position).second;

        if (obj instanceof String) {
            String folderName = (String) obj;

            // The imported-files group is recognized by matching the localized string, and gets no
            // icon; every other name gets a folder icon tinted with the primary color.
            if (folderName.equals(context.getResources().getString(R.string.imported_files))) {
                holder.appIcon.setVisibility(View.GONE);
            } else {
                holder.appIcon.setVisibility(View.VISIBLE);
                holder.appIcon.setImageResource(R.drawable.ic_folder_filled);
                holder.appIcon.setColorFilter((ContextCompat.getColor(context, R.color.colorPrimary)));
            }
            holder.appLabel.setText(folderName);
        }

        else if (obj instanceof AppInfo) {
            AppInfo appInfo = (AppInfo) obj;

            holder.appIcon.setVisibility(View.VISIBLE);
            holder.appIcon.setImageDrawable(appInfo.getIcon());
            holder.appLabel.setText(appInfo.getLabel());
        } else {
            // Only String and AppInfo headers are handled, so any other first value in a pair
            // stops binding with this exception.
            throw new IllegalStateException("Origin info type not supported: " + obj);
        }

        // The first item's timestamp is shown for the group
        long timestamp = list.get(0).getTimestamp();
        // A stored 0 shows the fixed "a while ago" text; any other value is formatted by
        // PrettyTime as relative text such as "5 minutes ago". Reading item 0 requires each group
        // to hold at least one item.
        if (timestamp == 0) {
            holder.timestamp.setText(context.getResources().getString(R.string.a_while_ago));
        } else {
            holder.timestamp.setText(new PrettyTime().format(new Date(timestamp)));
        }

        // Set on every bind, because a recycled holder may still show the arrow state of the row
        // it held before.
        if (upArrowState[position]) {
            holder.upArrow.setVisibility(View.VISIBLE);
        } else {
            holder.upArrow.setVisibility(View.GONE);
        }

        holder.itemView.setFocusable(true);
        holder.itemView.setOnFocusChangeListener(Util.getInstance(context)
                .getFocusChangeListener(context, holder.itemView.getBackground()));

        RecyclerView recyclerView = holder.recyclerView;
        // A holder that already has an adapter was set up before, so only the old adapter is
        // destroyed; the grid settings below run just once, on the holder's first bind.
        if (recyclerView.getAdapter() != null) {
            ((ThumbnailAdapter) recyclerView.getAdapter()).destroy();
            recyclerView.setAdapter(null);
        } else {
            // The grid does not join nested scrolling and shows no overscroll effect, leaving
            // scrolling to the outer list.
            recyclerView.setNestedScrollingEnabled(false);
            recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
            recyclerView.setLayoutManager(new GridLayoutManager(context, 5));
            recyclerView.setVerticalScrollBarEnabled(true);
            recyclerView.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_RIGHT);
            recyclerView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        }

        // position is fixed at bind time, so the callback writes the flag for that position.
        ThumbnailAdapter adapter = new ThumbnailAdapter(context, list, holder.upArrow, isExpandable -> {
            // The flag is stored before resizing so a later rebind of this position restores the
            // same state.
            upArrowState[position] = isExpandable;

            if (isExpandable) {
                // If the grid has no adapter at this moment the null cast leads to an exception
                // that is caught, and the resize still goes ahead.
                try {
                    ThumbnailAdapter holderAdapter =
                            ((ThumbnailAdapter) holder.recyclerView.getAdapter());
                    holderAdapter.setInflateAll(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Subtracted so the expanded grid plus its header fit the list; a 1000 px list
                // with a 120 px toolbar limits the grid to 880 px.
                int toolBarHeight = holder.itemView.
                        findViewById(R.id.toolbar).getMeasuredHeight();


                // Recyclerview's child are measured
                holder.recyclerView.measure(View.MeasureSpec.makeMeasureSpec(
                        mRecyclerView.getWidth(), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(mRecyclerView.getHeight() - toolBarHeight, View.MeasureSpec.AT_MOST));

                // The grid was measured at exactly the list's width and at most the reduced
                // height, so this is the tallest it may grow.
                int newHeight = holder.recyclerView.getMeasuredHeight();

                // changing recyclerview height
                LinearLayout.LayoutParams layoutParams =
                        (LinearLayout.LayoutParams)
                                holder.recyclerView.getLayoutParams();

                // Fixing the grid to its measured height lets the row be measured around it next.
                layoutParams.height = newHeight;
                holder.recyclerView.setLayoutParams(layoutParams);

                // Measuring the item view so that its new height
                // is applied in the recyclerview.
                holder.itemView.
                        measure(View.MeasureSpec.makeMeasureSpec(mRecyclerView.getWidth(),
                                        View.MeasureSpec.EXACTLY),
                                View.MeasureSpec.makeMeasureSpec(mRecyclerView.getHeight(),
                                        View.MeasureSpec.AT_MOST));

                // The row is measured with the full list height as its limit, so the header and
                // enlarged grid are both counted.
                newHeight = holder.itemView.getMeasuredHeight();

                // Changing child viewholder's height
                RecyclerView.LayoutParams layoutParams1 =
                        (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();

                layoutParams1.height = newHeight;
                holder.itemView.setLayoutParams(layoutParams1);


                holder.recyclerView.setLayoutManager(new GridLayoutManager(context, 5));
            } else {
                // Changing child viewholder's height
                RecyclerView.LayoutParams layoutParams1 =
                        (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();

                // Collapsing undoes both fixed heights, letting row and grid shrink back to their
                // content.
                layoutParams1.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                holder.itemView.setLayoutParams(layoutParams1);

                // Changing recyclerview height
                LinearLayout.LayoutParams layoutParams =
                        (LinearLayout.LayoutParams)
                                holder.recyclerView.getLayoutParams();

                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                holder.recyclerView.setLayoutParams(layoutParams);
            }

            if (isExpandable) {
                // Scrolls only on expansion, to this row's position, so the enlarged row comes
                // into view.
                smoothScrollable.smoothScroll(position);
            }

        }, multiSelection);

        // Restores the expanded state stored for this position
        boolean inflateAll = upArrowState[position];
        // A rebound row starts with the inflateAll value its callback last stored; rows never
        // reported start with false.
        adapter.setInflateAll(inflateAll);
        // Tag is class name plus position, for example "RecentMediaAdapter:#2" for the third row.
        adapter.setTag(getClass().getSimpleName() + ":" + "#" + position);
        // Registering adapter with multiselection class observer
        adapter.registerThumbnailAdapterToMultiSelection();
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Captured for the expand measurements; nothing in this class clears it on detach.
        mRecyclerView = recyclerView;
    }

    @Override
    public int getItemCount() {
        return result.size();
    }

    /**
     * On key up, moves focus from the item view to its first child.
     */
    private final View.OnKeyListener keyListener = (v, keyCode, event) -> {

        // Other key actions return false so normal handling goes on; only key-up is consumed.
        if (event.getAction() != KeyEvent.ACTION_UP) {
            return false;
        }

        ViewGroup viewGroup = (ViewGroup) v;
        // Assumes the row view is a ViewGroup with at least one child, which receives the focus.
        View firstChild = viewGroup.getChildAt(0);
        firstChild.requestFocus();
        return true;
    };
}
