/*
 * Shows a popup list of sort options followed by one extra row that clears the sort. The chosen
 * option and direction live in shared preferences under a single key, as the option's label plus
 * "_ASC" or "_DESC". Each time an option row is drawn, getView reads that value to mark the
 * checked row and colour its arrow. Arrow clicks write the value and the clear row removes it, and
 * both then call notifyDataSetChanged so every visible row is redrawn against the new value.
 */
package com.mirino.filemanager.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.mirino.filemanager.R;
import com.mirino.filemanager.db.SharedPref;
import com.mirino.filemanager.utils.Constants;

import java.util.List;

public final class SortPopupListAdapter extends BaseAdapter {
    private final SharedPreferences sharedPreferences;
    private final List<String> items;

    private final int ITEM_TYPE_OPTION = 0;
    private final int ITEM_TYPE_CLEAR = 1;

    public SortPopupListAdapter(Context context, List<String> items) {
        this.items = items;
        sharedPreferences = SharedPref.getInstance(context)
                .getSharedPreferences();
    }

    @Override
    public int getCount() {
        // The extra row is the clear row: with three options the count is 4, and position 3 is the
        // clear row.
        return items.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        // Any position at or past the end of the options maps to the clear row, matching
        // getItemViewType and getView.
        if (position >= items.size()) {
            return "Clear";
        } else {
            return items.get(position);
        }
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so callers cannot tell rows apart by id.
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        // There are two view types, so a recycled option row is never handed to the clear branch,
        // and a recycled clear row is never handed to the option branch.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Only position items.size() is the clear row, which is the last position that getCount
        // allows.
        if (position == items.size()) {
            return ITEM_TYPE_CLEAR;
        } else {
            return ITEM_TYPE_OPTION;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (getItemViewType(position) == ITEM_TYPE_OPTION) {

            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                convertView = inflater.inflate(R.layout.popup_list_item_sort, parent, false);
            }

            // A recycled option row already carries its Holder. A newly inflated one has no tag,
            // so its child views are looked up once here and cached on the view.
            if (convertView.getTag() == null) {
                Holder holder = new Holder();

                holder.imageViewChecked = convertView.findViewById(R.id.iv_check);
                holder.imageViewSortAsc = convertView.findViewById(R.id.iv_sort_ascending);
                holder.imageViewSortDesc = convertView.findViewById(R.id.iv_sort_descending);
                holder.textViewLableSort = convertView.findViewById(R.id.tv_sort_label);

                convertView.setTag(holder);
            }

            Holder mHolder = (Holder) convertView.getTag();

            // Everything below overwrites what a recycled row showed before, so state from another
            // row cannot leak into this one.
            mHolder.textViewLableSort.setText(items.get(position));
            //defaults

            mHolder.imageViewChecked.setImageResource(0);

            // Both arrows are reset to grey on every bind, and only the stored direction of the
            // checked row is turned to the accent colour below.
            mHolder.imageViewSortAsc.setImageDrawable(VectorDrawableCompat.create(convertView.getResources(), R.drawable.ic_arrow_upward_grey_24dp, null));
            mHolder.imageViewSortDesc.setImageDrawable(VectorDrawableCompat.create(convertView.getResources(), R.drawable.ic_arrow_downward_grey_24dp, null));

            //checked item
            String[] sort = sharedPreferences.getString(Constants.SHARED_PREF_KEY_FOLDER_SORT, "null").split("_");

            // A stored "Name_DESC" splits into ["Name", "DESC"], so the row labelled Name gets the
            // check and the accent down arrow. When the key is absent the default "null" splits
            // into one part, so no row is checked.
            if (sort.length == 2) {
                if (items.get(position).equals(sort[0])) {
                    mHolder.imageViewChecked.setImageDrawable(VectorDrawableCompat.create(convertView.getResources(), R.drawable.ic_check_accent_24dp, null));

                    // Any second part other than "ASC" lights the descending arrow.
                    if (sort[1].equals("ASC")) {
                        mHolder.imageViewSortAsc.setImageDrawable(VectorDrawableCompat.create(convertView.getResources(), R.drawable.ic_arrow_upward_accent_24dp, null));
                    } else {
                        mHolder.imageViewSortDesc.setImageDrawable(VectorDrawableCompat.create(convertView.getResources(), R.drawable.ic_arrow_downward_accent_24dp, null));
                    }
                }
            }

            // The listener captures this row's position, so a click writes this row's label. The
            // redraw then moves the check to this row.
            mHolder.imageViewSortAsc.setOnClickListener(v -> {
                sharedPreferences.edit()
                        .putString(Constants.SHARED_PREF_KEY_FOLDER_SORT, items.get(position) + "_ASC")
                        .apply();
                notifyDataSetChanged();
            });

            mHolder.imageViewSortDesc.setOnClickListener(v -> {
                sharedPreferences.edit()
                        .putString(Constants.SHARED_PREF_KEY_FOLDER_SORT, items.get(position) + "_DESC")
                        .apply();
                notifyDataSetChanged();
            });

        } else if (getItemViewType(position) == ITEM_TYPE_CLEAR) {

            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                convertView = inflater.inflate(R.layout.simple_list_item, parent, false);
            }

            ((TextView) convertView.findViewById(R.id.text1)).setText(convertView.getContext().getResources().getString(R.string.clear));

            // The whole clear row is clickable. Removing the key makes the next read fall back to
            // "null", so after the redraw no option shows a check and all arrows are grey.
            convertView.setOnClickListener(v -> {

                sharedPreferences.edit()
                        .remove(Constants.SHARED_PREF_KEY_FOLDER_SORT)
                        .apply();
                notifyDataSetChanged();

            });
        } else {
            return new View(parent.getContext());
        }

        return convertView;
    }

    /**
     * Caches the label, check mark and the two arrow views of one option row, so getView does not
     * call findViewById on every bind.
     */
    static public class Holder {
        TextView textViewLableSort;
        ImageView imageViewChecked;
        ImageView imageViewSortAsc;
        ImageView imageViewSortDesc;
    }

}
