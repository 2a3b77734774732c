/*
 * Shows a floating overlay window on top of other apps that lists files, given as a JSON array of
 * objects with a "filepath" key, as a horizontal strip of thumbnails. The constructor attaches the
 * view through WindowManager, wires the toolbar, cancel and open actions, then passes its JSON to
 * showMedia; onNewImages feeds later batches through the same path. showMedia merges each parsed
 * batch into the shared mediaInfoList, builds the RecyclerView on the first non-empty batch and
 * refreshes it afterwards, and offers share buttons only while exactly one file is listed. The
 * static mInstance and fileDragDropWindowAvailable expose the newest window and whether it is
 * still attached; removeFileDragDropWindow detaches it.
 */
package com.mirino.filemanager;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mirino.filemanager.adapter.ThumbnailAdapter;
import com.mirino.filemanager.data.AudioInfo;
import com.mirino.filemanager.data.DocInfo;
import com.mirino.filemanager.data.MediaInfo;
import com.mirino.filemanager.data.PictureInfo;
import com.mirino.filemanager.data.VideoInfo;
import com.mirino.filemanager.fragments.SideBar;
import com.mirino.filemanager.utils.Constants;
import com.mirino.filemanager.utils.Logger;
import com.mirino.filemanager.utils.ShareUtil;
import com.mirino.filemanager.utils.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileDragDropWindow {

    private final String TAG = "FileDragDropWindow";
    private final List<MediaInfo> mediaInfoList;
    public Context mContext;
    /**
     * Tries to switch the running MainActivity to the recently added view through the two
     * singletons; a NullPointerException from these calls sends control to the fallback, which
     * just launches MainActivity. On both paths the overlay is removed afterwards.
     */
    View.OnClickListener onOpenClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                MainActivity.getInstance().changeFragmentById(Constants.OPTION_SHOW_RECENTLY_ADDED,
                        SideBar.getInstance());
                SideBar.getInstance().onChangeFragment(Constants.OPTION_SHOW_RECENTLY_ADDED);
                // The activity may sit behind another app: its task and the activity come to front.
                Intent front = new Intent(mContext, MainActivity.class);
                front.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                mContext.startActivity(front);
            } catch (NullPointerException e) {
                // FLAG_ACTIVITY_NEW_TASK is required here because mContext need not be an
                // Activity, and Android refuses startActivity from a non-Activity context without
                // it.
                Intent i = new Intent(mContext, MainActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(i);
            }
            removeFileDragDropWindow();
        }
    };
    private final WindowManager windowManager;
    private final View fileDragDropWindow;
    private final Toolbar mToolbar;
    private LayoutInflater layoutInflater;

    /**
     * Set by every constructor call, so it always refers to the most recently built window;
     * removeFileDragDropWindow leaves it set, and only fileDragDropWindowAvailable tells whether
     * that window is still on screen.
     */
    public static FileDragDropWindow mInstance;
    private RecyclerView recyclerView;
    public static boolean fileDragDropWindowAvailable;

    /**
     * addView needs the app to hold the draw-over-other-apps permission; without it the window
     * cannot be attached.
     */
    public FileDragDropWindow( Context context, String filesJson ) {
        this.mContext = context;

        mInstance = FileDragDropWindow.this;
        windowManager = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
        Logger.qaLog(Logger.DEBUG, TAG, "FileDragDropWindow.");

        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // WRAP_CONTENT sizes the window to its layout and the gravity below centres it.
        // NOT_FOCUSABLE keeps key input with the app behind, NOT_TOUCH_MODAL lets touches outside
        // the window reach that app, and WATCH_OUTSIDE_TOUCH still reports those touches to this
        // view as outside events.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                // From Android 8.0 an overlay must use TYPE_APPLICATION_OVERLAY.
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT);

        params.gravity = Gravity.CENTER;

        layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null parent, so the root's XML layout parameters are dropped and the
        // WindowManager params passed to addView decide the size.
        fileDragDropWindow = layoutInflater.inflate(R.layout.file_drop_window, null );

        windowManager.addView(fileDragDropWindow, params);
        mToolbar = fileDragDropWindow.findViewById(R.id.toolbar_file_drop_dialog);
        mToolbar.setLogo(R.drawable.ic_logo);
        mToolbar.setPaddingRelative(10, 0, 0, 0);
        mToolbar.setTitle(R.string.drag_drop_window_title);
        // The toolbar height comes from the theme's actionBarSize; if no dimension is found, the
        // default -1 equals MATCH_PARENT.
        final int[] attrs = new int[] { android.R.attr.actionBarSize };
        ViewGroup.LayoutParams layoutParams = mToolbar.getLayoutParams();
        TypedValue tv = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true);
        TypedArray a = context.obtainStyledAttributes(tv.data, attrs);
        layoutParams.height = a.getDimensionPixelSize(0, -1);
        mToolbar.setLayoutParams(layoutParams);
        a.recycle();

        fileDragDropWindow.findViewById(R.id.image_view_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                removeFileDragDropWindow();
            }
        });

        TextView openFilesInApp = fileDragDropWindow.findViewById(R.id.text_view_open);

        openFilesInApp.setOnClickListener(onOpenClickListener);

        // Must exist before showMedia runs below, because showMedia merges into and adapts this
        // same list.
        mediaInfoList = new ArrayList<>();

        fileDragDropWindowAvailable = true;

        showMedia(filesJson);
    }

    public static FileDragDropWindow getInstance(){
        return mInstance;
    }

    /**
     * Takes the same JSON array format as the constructor; repeated paths are filtered out in
     * showMedia, so calling it again with the same data changes nothing.
     */
    public void onNewImages(String filesJson) {
        showMedia(filesJson);
    }

    private void showMedia(String jsonString) {
        Logger.qaLog(Logger.DEBUG, TAG, "in show media.");
        // An empty or unparseable batch, or one whose paths are all shown already, makes addAll
        // return false and nothing changes. On the first call the progress bar then stays visible.
        List<MediaInfo> batch = parseString(jsonString);
        // Drops entries that equal ones already listed, using MediaInfo.equals, so the list only
        // ever grows by new items and keeps its earlier order.
        batch.removeAll(mediaInfoList);
        boolean listUpdated = mediaInfoList.addAll(batch);

        if(!listUpdated) return;

        // The first batch that adds anything builds the layout manager and adapter; every later
        // one only hands the grown list to the existing adapter and redraws it.
        if(recyclerView == null) {
            if (layoutInflater == null)
                layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            recyclerView = fileDragDropWindow.findViewById(R.id.recyclerView);
            // bind a linear layout manager
            RecyclerView.LayoutManager mLayoutManager;
            mLayoutManager = new LinearLayoutManager(mContext.getApplicationContext(),
                    LinearLayoutManager.HORIZONTAL, false);
            recyclerView.setLayoutManager(mLayoutManager);
            recyclerView.setNestedScrollingEnabled(false);
            ThumbnailAdapter adapter = new ThumbnailAdapter(mContext.getApplicationContext(), mediaInfoList,
                    null, null).setLastPositionValue(3);
            // The tag reads "FileDragDropWindow:#0", since getSimpleName gives the class name
            // without its package.
            adapter.setTag(getClass().getSimpleName() + ":#0");
            adapter.setFixedOrientation(1);

            recyclerView.setAdapter(adapter);

            // Hidden only here, once, when the first thumbnails appear; later batches never touch
            // it.
            fileDragDropWindow.findViewById(R.id.progressBarContainer).setVisibility(View.GONE);
        } else {
            final ThumbnailAdapter currentAdapter = ((ThumbnailAdapter) recyclerView.getAdapter());
            currentAdapter.setMediaInfo(mediaInfoList);
            recyclerView.getAdapter().notifyDataSetChanged();
        }

        final LinearLayout actionContainerLayout =
                fileDragDropWindow.findViewById(R.id.actionContainer);

        // The list never shrinks, so once a batch raises the count above one the action bar stays
        // hidden. Example: a first batch of one file shows sharing; a second adding two more gives
        // size 3 and hides it.
        if(mediaInfoList.size() == 1) {
            if (layoutInflater == null)
                layoutInflater = (LayoutInflater)
                        mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            actionContainerLayout.setBackgroundColor(mContext.getResources()
                    .getColor(android.R.color.transparent));

            fileDragDropWindow.findViewById(R.id.delete).setVisibility(View.GONE);

            ImageView shareButton = fileDragDropWindow.findViewById(R.id.share);
            shareButton.setColorFilter(mContext.getResources().getColor(R.color.colorPrimary),
                    PorterDuff.Mode.SRC_ATOP);

            List<ImageView> shareimageviews = new ArrayList<>();
            shareimageviews.add(fileDragDropWindow.findViewById(R.id.app1));
            shareimageviews.add(fileDragDropWindow.findViewById(R.id.app2));
            shareimageviews.add(fileDragDropWindow.findViewById(R.id.app3));
            // Refers to the same share view as shareButton above, so the tinted share icon also
            // acts as the more-apps control.
            ImageView moreAppsIcon = fileDragDropWindow.findViewById(R.id.share);

            // Stores the single listed item on the root view before ShareUtil is given that same
            // view.
            fileDragDropWindow.setTag(mediaInfoList.toArray(new MediaInfo[]{}));

            // Builds the URI from the only listed file; the content resolver then derives the MIME
            // type that ShareUtil uses for the ACTION_SEND share.
            Uri uri = Util.getUriCompat(mContext, mediaInfoList.get(0).getFilePath());

            ShareUtil shareUtil = new ShareUtil(mContext.getApplicationContext(),
                    fileDragDropWindow,
                    mContext.getContentResolver().getType(uri),
                    Intent.ACTION_SEND);
            shareUtil.setupShareButtons(shareimageviews, moreAppsIcon,false);

        } else {
            // Looked up again by id rather than through actionContainerLayout; both name the same
            // view.
            fileDragDropWindow.findViewById(R.id.actionContainer).setVisibility(View.GONE);
        }
    }

    /**
     * Turns the JSON text into a new list of typed MediaInfo objects without touching the window's
     * own list, so showMedia can compare it against what is already shown.
     */
    private List<MediaInfo> parseString(String jsonString) {
        List<MediaInfo> mediaInfoList = new ArrayList<>();
        Util util = Util.getInstance(mContext);
        try {
            // A malformed array lands in the outer catch and returns an empty list, which makes
            // showMedia return without changing anything.
            JSONArray jsonArray = new JSONArray(jsonString);
            for (int count=0;count<jsonArray.length();count++){
                // Each element has its own try, so a missing "filepath" key or a failed extension
                // lookup skips just that element and the rest are still read.
                try {
                    JSONObject jsonObject = jsonArray.getJSONObject(count);
                    String filePath = jsonObject.getString("filepath");
                    Logger.qaLog(Logger.DEBUG, TAG, "file path: " + filePath);
                    String extn = util.getFileExtensionFromUrl(filePath);
                    Logger.releaseLog(Logger.DEBUG, TAG, "file extention: " + extn);
                    // The media type for the extension picks which MediaInfo subclass wraps the
                    // path; the contains checks keep duplicate entries inside one batch out of the
                    // result.
                    if (Constants.EXTENSION_TO_MEDIA_TYPE
                            .get(extn).equals(Constants.MEDIA_TYPE.PICTURE)) {
                        MediaInfo mediaInfo = new PictureInfo();
                        mediaInfo.setFilePath(filePath);
                        if( !mediaInfoList.contains(mediaInfo) ) {
                            mediaInfoList.add(mediaInfo);
                        }
                    }
                    if (Constants.EXTENSION_TO_MEDIA_TYPE
                            .get(extn).equals(Constants.MEDIA_TYPE.VIDEO)) {
                        MediaInfo mediaInfo = new VideoInfo();
                        mediaInfo.setFilePath(filePath);
                        if( !mediaInfoList.contains(mediaInfo) ) {
                            mediaInfoList.add(mediaInfo);
                        }
                    }
                    if (Constants.EXTENSION_TO_MEDIA_TYPE
                            .get(extn).equals(Constants.MEDIA_TYPE.OTHERS)) {
                        MediaInfo mediaInfo = new DocInfo();
                        mediaInfo.setFilePath(filePath);
                        if( !mediaInfoList.contains(mediaInfo) ) {
                            mediaInfoList.add(mediaInfo);
                        }
                    }
                    if (Constants.EXTENSION_TO_MEDIA_TYPE
                            .get(extn).equals(Constants.MEDIA_TYPE.AUDIO)) {
                        MediaInfo mediaInfo = new AudioInfo();
                        mediaInfo.setFilePath(filePath);
                        if( !mediaInfoList.contains(mediaInfo) ) {
                            mediaInfoList.add(mediaInfo);
                        }
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.qaLog(Logger.ERROR, TAG, "Exception in creating json.");
        }
        return mediaInfoList;
    }

    /**
     * Returns the live list itself, so changes made by a caller also change what showMedia later
     * merges into and shows.
     */
    public List<MediaInfo> getFilePaths( ) {
        return mediaInfoList;
    }

    /**
     * Detaches the overlay and clears the availability flag; mInstance keeps pointing at this
     * object.
     */
    public void removeFileDragDropWindow() {
        windowManager.removeView(fileDragDropWindow);
        fileDragDropWindowAvailable = false;
    }
}
