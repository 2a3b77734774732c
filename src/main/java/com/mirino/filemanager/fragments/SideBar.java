/*
 * Shows a sidebar of five navigation options in a ListView, plus import and export buttons.
 * Tapping a row passes the Holder id stored on that row to MainActivity.changeFragmentById, with
 * this fragment as the listener. onChangeFragment highlights the row whose Holder id matches and
 * clears the others. If that call arrives when there is no view and no context, the id is kept in
 * optionId and replayed from onResume. Import runs ReceiveResponseWindowsAsyncTask and reports
 * back through showToast, while export puts MainActivity into multi-selection.
 */
package com.mirino.filemanager.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.mirino.filemanager.MainActivity;
import com.mirino.filemanager.R;
import com.mirino.filemanager.async.ReceiveResponseWindowsAsyncTask;
import com.mirino.filemanager.interfaces.OnChangeFragmentListener;
import com.mirino.filemanager.interfaces.OnReceiverFromWindowsListener;
import com.mirino.filemanager.sidebar.Option;
import com.mirino.filemanager.utils.Constants;
import com.mirino.filemanager.utils.Logger;
import com.mirino.filemanager.utils.Util;

import java.util.ArrayList;
import java.util.List;

public class SideBar extends Fragment implements OnChangeFragmentListener, OnReceiverFromWindowsListener {
    private static final String TAG = "com.mirino.filemanager."
            + SideBar.class.getSimpleName();

    /**
     * The shared fragment returned by getInstance; onDestroy sets it back to null so the next
     * getInstance builds a fresh fragment.
     */
    private static SideBar instance;

    private Context mContext;
    private Button mButtonImport, mButtonExport;
    private AlertDialog mDialog;
    private ListView mListView;
    private ArrayList<Option> mOptions;
    /**
     * Pending option id to highlight, with -1 meaning none. It is set only in the no-view,
     * no-context branch of onChangeFragment and is consumed by onResume.
     */
    private int optionId = -1;

    /**
     * Creates the fragment lazily on the first call and returns that same object on every call
     * until onDestroy clears it.
     */
    public static SideBar getInstance() {
        if (instance == null)
            instance = new SideBar();
        return instance;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A zero-delay post still runs on a later pass of the main loop, after onResume has
        // returned, and by then the list built in onCreateView exists.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // onChangeFragment resets optionId to -1 as its first step, so a stored id is
                // replayed once, not on every resume.
                if (optionId != -1) {
                    onChangeFragment(optionId);
                }
            }
        }, 0);
        Logger.qaLog(Logger.DEBUG, TAG, "onResume() called SideBar");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter's inflater and all toasts use this context; onDestroy sets it to null.
        mContext = getContext();
        mOptions = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_sidebar, container, false);

        mButtonImport = root.findViewById(R.id.buttonImport);
        // On an ARM Mac only the button text changes to the Mac wording; both buttons keep the
        // Windows selector drawables.
        if (Util.isArmMac(mContext)) {
            mButtonImport.setText(getString(R.string.import_from_mac));
        }
        mButtonImport.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.import_windows_selector), null, null, null);
        mButtonImport.setOnClickListener(importButtonClickListener);

        mButtonExport = root.findViewById(R.id.buttonExport);
        if (Util.isArmMac(mContext)) {
            mButtonExport.setText(getString(R.string.export_to_mac));
        }

        mButtonExport.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.export_windows_selector), null, null, null);
        mButtonExport.setOnClickListener(exportButtonClickListener);

        mListView = root.findViewById(R.id.fragment_side_bar_listview);
        // The option id comes from the Holder tag that getView set on the row, not from the
        // position, so the click maps to the right option whatever the display order.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int optionId = ((Holder) view.getTag()).id;
                if (MainActivity.getInstance() != null) {
                    // This fragment is passed as the OnChangeFragmentListener, and
                    // onChangeFragment is the method that applies the row highlight.
                    MainActivity.getInstance().changeFragmentById(optionId, SideBar.this);
                }
            }
        });

        Option recentAdded = new Option(Constants.OPTION_SHOW_RECENTLY_ADDED,
                getResources().getString(R.string.option_recently_added),
                getResources().getDrawable(R.drawable.ic_recent_selector));

        Option appMedia = new Option(Constants.OPTION_APP_MEDIA,
                getResources().getString(R.string.option_app_media),
                getResources().getDrawable(R.drawable.ic_app_selector));

        Option importedFiles = new Option(Constants.OPTION_IMPORTED_FILES,
                getResources().getString(R.string.option_imported_files),
                getResources().getDrawable(R.drawable.ic_folder_selector));

        Option gallery = new Option(Constants.OPTION_GALLERY,
                getResources().getString(R.string.option_gallery),
                getResources().getDrawable(R.drawable.ic_gallery_selector));

        Option explore = new Option(Constants.OPTION_EXPLORE,
                getResources().getString(R.string.explore),
                getResources().getDrawable(R.drawable.ic_explore_selector));

        // Add order is display order: ids 1, 4, 2, 3, 8, so position 1 shows id 4. A view made
        // again without onCreate starts from an empty list.
        mOptions.clear();
        mOptions.add(recentAdded);
        mOptions.add(gallery);
        mOptions.add(appMedia);
        mOptions.add(importedFiles);
        mOptions.add(explore);

        // The adapter keeps a reference to mOptions itself, so the clear-and-add above is exactly
        // what the list shows.
        OptionsAdapter adapter = new OptionsAdapter(mOptions);
        mListView.setAdapter(adapter);

        return root;
    }

    /**
     * Per-row cache kept as the row view's tag; id is the Option id the row currently shows and is
     * rewritten on each bind.
     */
    private class Holder {
        public ImageView icon;
        public TextView label;
        public int id;
    }

    /**
     * The super constructor gets no items, so getCount and getItem are overridden to read mList.
     * getItemId always returns 0, which is why clicks use Holder.id.
     */
    private class OptionsAdapter extends ArrayAdapter {
        List<Option> mList;

        private OptionsAdapter(List<Option> list) {
            super(mContext, R.layout.side_bar_list_item);
            mList = list;
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View item = convertView;
            Holder holder;
            // A new row is inflated and its children looked up once. A recycled row reuses the
            // Holder taken from its tag.
            if (item == null) {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                item = inflater.inflate(R.layout.side_bar_list_item, parent, false);

                ImageView icon = item.findViewById(R.id.list_item_icon);
                TextView label = item.findViewById(R.id.list_item_label);

                holder = new Holder();
                holder.icon = icon;
                holder.label = label;
            } else {
                holder = (Holder) item.getTag();
            }

            Option option = (Option) getItem(position);
            holder.icon.setImageDrawable(option.getIcon());
            holder.label.setText(option.getLabel());
            // The id is rewritten on every bind because a recycled row may last have shown a
            // different option.
            holder.id = option.getId();

            item.setTag(holder);
            // Each bind resets the row background to transparent; only onChangeFragment paints the
            // highlight colour.
            item.setBackgroundColor(Color.TRANSPARENT);

            return item;
        }
    }

    @Override
    public void onChangeFragment(int id) {
        Logger.qaLog(Logger.DEBUG, TAG,
                "onChangeFragment" + id);
        // Any pending id is consumed at the start of the call. It is stored again only in the
        // branch below that has neither a view nor a context.
        if (optionId != -1) {
            optionId = -1;
        }
        // With no view or list, the call stops here. If a context exists it shows an error toast
        // and drops the id; if not, it keeps the id for onResume.
        if (getView() == null || mListView == null) {
            Logger.qaLog(Logger.INFO, TAG,
                    "getView() == null || mListView == null ");
            if (mContext != null) {
                Logger.qaLog(Logger.VERBOSE, TAG, "view or option listview is null, returning");
                Toast.makeText(mContext, mContext.getResources()
                        .getString(R.string.change_fragment_error_text), Toast.LENGTH_SHORT).show();
            } else {
                optionId = id;
            }
            return;
        }
        Logger.qaLog(Logger.DEBUG, TAG,
                "onChangeFragment :- " + id);
        // Only the rows currently attached to the ListView are restyled, and each one's tag is a
        // Holder set in getView.
        for (int i = 0; i < mListView.getChildCount(); i++) {
            Logger.qaLog(Logger.DEBUG, TAG,
                    "onChangeFragment :- " + mListView.getChildCount());
            Holder holder = (Holder) mListView.getChildAt(i).getTag();
            // For example, if id equals the Holder id of the second row, that row gets the
            // primary-coloured icon and label and the light background. The other rows get a
            // transparent background, no icon filter and the normal text colour.
            if (holder.id == id) {
                Logger.qaLog(Logger.DEBUG, TAG,
                        "holder.id :- " + id);

                // A NullPointerException here, for example from getContext() returning null while
                // the fragment is detached, is logged, and the loop carries on with the next row.
                try {
                    holder.icon.setColorFilter(getContext().getResources().getColor(R.color.colorPrimary));
                    holder.label.setTextColor(getContext().getResources().getColor(R.color.colorPrimary));
                    ((ViewGroup) (holder.icon.getParent())).setBackgroundColor(Color.parseColor("#EDEEF5"));
                } catch (NullPointerException e) {
                    Logger.qaLog(Logger.ERROR, TAG,
                            "Exception while changing text color to primary");
                    e.printStackTrace();
                }
            } else {
                ((ViewGroup) (holder.icon.getParent())).setBackgroundColor(Color.TRANSPARENT);
                holder.icon.clearColorFilter();

                Logger.qaLog(Logger.DEBUG, TAG,
                        "holder.icon.clearColorFilter();");

                try {
                    holder.label.setTextColor(getContext().getResources().getColor(R.color.textColorPrimary));
                } catch (NullPointerException e) {
                    Logger.qaLog(Logger.ERROR, TAG,
                            "Exception while changing text color");
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Posting to the view's handler makes the dialog dismissal and the toast run on the UI thread.
     * Any exception, such as getView() being null, is caught and the message is dropped.
     */
    @Override
    public void showToast(String message) {
        try
        {
            getView().getHandler().post(new Runnable() {
                public void run() {
                    if (mDialog != null) {
                        mDialog.dismiss();
                        mDialog = null;
                    }
                    Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                }
            });
        }
        catch(Exception ex)
        {

        }
    }

    private final View.OnClickListener importButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The extras and type are written into the activity's own launch intent, which is then
            // handed to the task, so they stay on that intent afterwards.
            Intent intent = getActivity().getIntent();
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            intent.setType("*/*");
            new ReceiveResponseWindowsAsyncTask(getContext(), intent, SideBar.this).execute();
        }
    };

    private final View.OnClickListener exportButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Does nothing when MainActivity has no current instance.
            if (MainActivity.getInstance() != null)
                MainActivity.getInstance().enterMultiSelection();
        }
    };


    /**
     * mButtonExport is assigned only in onCreateView, so the method returns before a view exists.
     * A disabled button is drawn at 40% opacity.
     */
    public void changeExportButtonState(boolean isEnabled) {
        if (getView() == null) {
            return;
        }
        mButtonExport.setEnabled(isEnabled);
        if (isEnabled) {
            mButtonExport.setAlpha(1.0f);
        } else {
            mButtonExport.setAlpha(0.4f);
        }
    }

    /**
     * Clearing the static instance and the context stops the static field from keeping this
     * destroyed fragment and its context reachable.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mContext = null;
        instance = null;
    }
}
