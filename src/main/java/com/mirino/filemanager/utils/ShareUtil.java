/*
 * Finds apps that handle a given intent action and MIME type, wires them to share buttons, and
 * builds the intent that sends the selected file or files to them. setupShareButtons queries the
 * package manager and drops this app family's packages. It then hides the share button, points it
 * at the single remaining app, or tags it with the list for a chooser. Clicks reach the two
 * listeners, which read the tag and start getIntentToShareImages or getShareableIntents. A single
 * file comes from the view tag, the current PictureViewerActivity page or the selection list,
 * checked in that order, and is exposed through a FileProvider content URI.
 */
package com.mirino.filemanager.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.mirino.filemanager.PictureViewerActivity;
import com.mirino.filemanager.R;
import com.mirino.filemanager.data.MediaInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ShareUtil {
    private final String TAG = "com.mirino.filemanager." + ShareUtil.class.getSimpleName();
    private final Context mContext;
    private final String mIntentType;
    private final String mIntentAction;
    private ActivityManager mActivityManager;
    private PackageManager mPackageManager;
    private View mView;
    private List<String> mSelectionFilePath;
    private AppCompatActivity mActivity;
    private String[] mExtraMimeTypes;

    /**
     * Single-app case: the tag holds the one ResolveInfo set in setupShareButtons, and the intent
     * targets that activity directly.
     */
    View.OnClickListener onAppIconClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ResolveInfo resolveInfo = (ResolveInfo) view.getTag();
            Intent intent = getIntentToShareImages(resolveInfo);
            mContext.startActivity(intent);
        }
    };

    /**
     * Multi-app case: the tag holds the filtered ResolveInfo list, and the click opens a chooser
     * limited to those apps.
     */
    View.OnClickListener onShareIconClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            List<ResolveInfo> appList = (List<ResolveInfo>) view.getTag();
            Intent intent = getShareableIntents(appList);
            mContext.startActivity(intent);
        }
    };

    /**
     * Base constructor behind all public ones; the fields always start null here, so both services
     * are fetched every time.
     */
    private ShareUtil(Context context, String mime, String action) {
        this.mContext = context;
        this.mIntentType = mime;
        this.mIntentAction = action;

        if (mActivityManager == null)
            mActivityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);

        if (mPackageManager == null)
            mPackageManager = mContext.getPackageManager();
    }

    public ShareUtil(Context context, AppCompatActivity activity, String mime, String action, final List<String> mSelectionFilePath) {
        this(context, activity, mime, action);
        this.mSelectionFilePath = mSelectionFilePath;
    }

    public ShareUtil(Context context, Fragment fragment, String mime, String action, final List<String> mSelectionFilePath) {
        this(context, fragment, mime, action);
        this.mSelectionFilePath = mSelectionFilePath;
    }

    /**
     * The extra MIME types go into EXTRA_MIME_TYPES both when apps are queried and when the share
     * intent is built.
     */
    public ShareUtil(Context context, Fragment fragment, String mime, String[] extraMimeTypes, String action, final List<String> mSelectionFilePath) {
        this(context, fragment, mime, action);
        this.mSelectionFilePath = mSelectionFilePath;
        this.mExtraMimeTypes = extraMimeTypes;
    }

    public ShareUtil(Context context, AppCompatActivity activity, String mime, String action) {
        this(context, mime, action);
        mActivity = activity;
    }

    /**
     * The fragment is not stored, so sharing from a fragment finds its file only through the
     * selection list.
     */
    public ShareUtil(Context context, Fragment fragment, String mime, String action) {
        this(context, mime, action);
    }

    public ShareUtil(Context context, View view, String mime, String action) {
        this(context, mime, action);
        mView = view;
    }

    /**
     * With no MIME type the query matches any type and ignores the extra types. Returns null
     * rather than an empty list when nothing matches or there is no package manager.
     */
    public List<ResolveInfo> getAppsWithIntentType() {
        Intent intent = new Intent();
        if (mIntentType == null) intent.setType("*/*");
        else {
            intent.setType(mIntentType);
            if (mExtraMimeTypes != null) intent.putExtra(Intent.EXTRA_MIME_TYPES, mExtraMimeTypes);
        }
        intent.setAction(mIntentAction);
        if (mPackageManager == null) return null;
        List<ResolveInfo> list = mPackageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (list != null && list.size() > 0) return list;
        else return null;
    }

    /**
     * Every app image ends up GONE with a null tag whatever the result; only the share button is
     * configured. Example: three matches, one starting with com.mirino, leave two, so the share
     * button gets the list and the chooser listener.
     */
    public void setupShareButtons(List<ImageView> appImages, ImageView share, boolean flag) {
        List<ResolveInfo> list = getAppsWithIntentType();

        if (list == null || list.size() == 0) {
            for (ImageView view : appImages) {
                view.setVisibility(View.GONE);
                view.setTag(null);
            }
            share.setVisibility(View.GONE);
        } else {
            for (ImageView appImage : appImages) {
                appImage.setVisibility(View.VISIBLE);
                appImage.setTag(null);
            }
            share.setVisibility(View.VISIBLE);
            for (int i = 0; i < list.size(); i++) {
                // Drops every package starting with "com.mirino". Stepping i back keeps the
                // element shifted into slot i from being skipped.
                if (list.get(i).activityInfo.packageName.startsWith("com.mirino")) {
                    list.remove(i);
                    i--;
                }
            }
            // This pass hides all app images again, overriding the VISIBLE set just above.
            for (ImageView appImage : appImages) {
                appImage.setVisibility(View.GONE);
                appImage.setTag(null);
            }
            if (list.size() == 0) {
                for (ImageView appImage : appImages) {
                    appImage.setVisibility(View.GONE);
                }
                share.setVisibility(View.GONE);
            } else if (list.size() == 1) {
                share.clearColorFilter();
                share.setImageDrawable(loadIconForResolveInfo(list.get(0)));
                share.setTag(list.get(0));
                share.setOnClickListener(onAppIconClickListener);
                list.remove(0);
            } else if (list.size() > 1) {
                share.setTag(list);
                share.setOnClickListener(onShareIconClickListener);
            } else share.setVisibility(View.GONE);
        }
    }

    /**
     * Loads the drawable at the launcher's large-icon density and returns null when the resource
     * is missing, so the caller can fall back.
     */
    Drawable getIcon(Resources resources, int resId) {
        Drawable icon = null;
        try {
            icon = resources.getDrawableForDensity(resId, mActivityManager.getLauncherLargeIconDensity());
        } catch (Resources.NotFoundException e) {
        }
        return icon;
    }

    /**
     * Tries three sources in turn: the icon under resolvePackageName, then the icon resource from
     * the activity's package, then ResolveInfo.loadIcon. A missing package is logged and falls
     * through to the last source.
     */
    Drawable loadIconForResolveInfo(ResolveInfo ri) {
        try {
            String packageName = ri.resolvePackageName;
            if (packageName != null && ri.icon != 0) {
                Drawable dr = getIcon(mPackageManager.getResourcesForApplication(packageName), ri.icon);
                if (dr != null) return dr;
            }
            final int iconRes = ri.getIconResource();

            if (iconRes != 0) {
                Drawable dr = getIcon(mPackageManager.getResourcesForApplication(
                        ri.activityInfo.packageName), iconRes);
                if (dr != null) return dr;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.releaseLog(Logger.ERROR, TAG, "Couldn't find resources for package", e);
        }
        return ri.loadIcon(mPackageManager);
    }

    /**
     * Builds one explicit copy of the base share intent per app, labelled with the app's package
     * name and icon. The last copy becomes the chooser's main target and the others go in
     * EXTRA_INITIAL_INTENTS, so for apps A, B and C the chooser targets C and lists A and B first.
     */
    private Intent getShareableIntents(List<ResolveInfo> list) {
        Intent intent = getIntentToShareImages(null);
        List<Intent> targetShareIntents = new ArrayList<>();

        Intent shareIntent;
        for (ResolveInfo resInfo : list) {
            shareIntent = (Intent) intent.clone();
            shareIntent.setPackage(resInfo.activityInfo.packageName);
            shareIntent.setClassName(resInfo.activityInfo.packageName, resInfo.activityInfo.name);
            targetShareIntents.add(new LabeledIntent(shareIntent, resInfo.activityInfo.packageName, resInfo.labelRes, resInfo.icon));
        }
        Intent chooserIntent;
        if (targetShareIntents.size() > 0) {
            chooserIntent = Intent.createChooser(targetShareIntents.remove(targetShareIntents.size() - 1), mContext.getString(R.string.share));
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, (Parcelable[]) targetShareIntents.toArray(new Intent[]{}));
            chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            // An empty list falls back to a chooser over the untargeted intent, without the
            // NEW_TASK flag the other branch adds.
            chooserIntent = Intent.createChooser(intent, mContext.getString(R.string.share));
        }
        return chooserIntent;
    }

    /**
     * A null resInfo leaves the intent untargeted, which is the form getShareableIntents clones.
     */
    private Intent getIntentToShareImages(ResolveInfo resInfo) {
        File file = null;
        if (mView != null) {
            // The view tag is read as a MediaInfo array, and only its first entry is shared.
            file = new File(((MediaInfo[]) mView.getTag())[0].getFilePath());
        } else if (mActivity != null && mActivity instanceof PictureViewerActivity) {
            PictureViewerActivity.ViewPagerAdapter adapter = (PictureViewerActivity.ViewPagerAdapter)
                    (((PictureViewerActivity) mActivity).getViewPager()).getAdapter();
            file = new File(adapter.getImagePath(((PictureViewerActivity) mActivity).getViewPager().getCurrentItem()));
        } else if (mSelectionFilePath != null && mSelectionFilePath.size() == 1) {
            file = new File(mSelectionFilePath.get(0));
        }

        Intent shareIntent = new Intent(mIntentAction);
        shareIntent.setType(mIntentType);
        if (mExtraMimeTypes != null) shareIntent.putExtra(Intent.EXTRA_MIME_TYPES, mExtraMimeTypes);
        Uri fileUri;
        ArrayList<Uri> fileUris = new ArrayList<>();
        File shareFile;

        // A selection of any size other than one, zero included, is sent as a URI list in
        // EXTRA_STREAM; otherwise the single file found above is sent as one URI.
        if (mSelectionFilePath != null && mSelectionFilePath.size() != 1) {
            for (int i = 0; i < mSelectionFilePath.size(); i++) {
                shareFile = new File(mSelectionFilePath.get(i));
                fileUris.add(FileProvider.getUriForFile(mContext, "com.mirino.filemanager.provider", shareFile));
                // Besides the content URI, each file is made readable by all users on disk.
                shareFile.setReadable(true, false);
            }
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);
        } else {
            // The authority must match a FileProvider declared for the app, or getUriForFile
            // throws.
            fileUri = FileProvider.getUriForFile(mContext, "com.mirino.filemanager.provider", file);
            fileUris.add(fileUri);
            shareIntent.putExtra(Intent.EXTRA_STREAM, fileUris.get(0));
        }

        if (resInfo != null) {
            shareIntent.setPackage(resInfo.activityInfo.packageName);
            shareIntent.setClassName(resInfo.activityInfo.packageName, resInfo.activityInfo.name);
        }
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return shareIntent;
    }
}
