/*
 * Main screen: a side bar fragment picks which screen fills the details container, and this
 * activity swaps those screens, keeps the back stack and keeps the side bar's selection in step.
 * onCreate starts a background HandlerThread and a main-thread handler, which are exposed through
 * Async. It then clears stored media through RealmHelper and asks for storage permission. init
 * posts setupFragments, which attaches the side bar and then runs handleIntent on the launch
 * intent. Each onResume registers a broadcast receiver and starts a background scan of the import
 * folders plus the saved folder; once every scan reports back, the gallery, import and public data
 * are refreshed and the shown screen is invalidated. Shared streams from SEND or SEND_MULTIPLE
 * intents are copied into DCIM/Saved Files and shown in a gallery tab.
 */
package com.mirino.filemanager;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.mirino.filemanager.db.RealmHelper;
import com.mirino.filemanager.fragments.AppMediaTabManager;
import com.mirino.filemanager.fragments.ApplicationGrid;
import com.mirino.filemanager.fragments.ExploreFilesTab;
import com.mirino.filemanager.fragments.ExploreTabManager;
import com.mirino.filemanager.fragments.GalleryGrid;
import com.mirino.filemanager.fragments.GalleryTabManager;
import com.mirino.filemanager.fragments.ImportMediaTabManager;
import com.mirino.filemanager.fragments.RecentMediaTabManager;
import com.mirino.filemanager.fragments.SideBar;
import com.mirino.filemanager.interfaces.Async;
import com.mirino.filemanager.interfaces.Callback;
import com.mirino.filemanager.interfaces.Emptyable;
import com.mirino.filemanager.interfaces.Exportable;
import com.mirino.filemanager.interfaces.Invalidatable;
import com.mirino.filemanager.interfaces.ManagerFragment;
import com.mirino.filemanager.interfaces.OnScanListener;
import com.mirino.filemanager.utils.AsyncManager;
import com.mirino.filemanager.utils.Constants;
import com.mirino.filemanager.utils.Logger;
import com.mirino.filemanager.utils.MediaScannerWrapper;
import com.mirino.filemanager.utils.Util;
import com.mirino.utils.SystemPropertiesProxy;
import com.google.android.material.snackbar.Snackbar;
import com.google.common.base.Strings;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class MainActivity extends BaseActivity implements Callback, OnScanListener,Async {
    /**
     * The parts are joined with no separator, so the tag reads
     * "com.mirino.filemanagerMainActivity".
     */
    private static final String TAG = "com.mirino.filemanager" + MainActivity.class.getSimpleName();
    /**
     * Posted from init and onNewIntent. If the side bar container is still empty, it adds the
     * shared SideBar and delays handleIntent until a layout pass on the details container.
     * handleIntent reaches SideBar through changeFragmentById, so the side bar must be attached
     * first. If a side bar is already there, the intent is handled at once.
     */
    private final Runnable setupFragments = new Runnable() {
        @Override
        public void run() {
            final FragmentManager fm = getSupportFragmentManager();
            final Fragment sideBar = fm.findFragmentById(R.id.fragment_side_bar_container);
            final FrameLayout details = findViewById(R.id.fragment_details_container);
            final ViewTreeObserver.OnGlobalLayoutListener viewTreeListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener stays attached and runs on every later layout pass until the
                    // side bar has a view. Only then is it removed, so handleIntent runs once for
                    // each registration.
                    final View view = SideBar.getInstance().getView();
                    if (view == null) {
                        return;
                    }
                    if (details != null) {
                        final ViewTreeObserver vto = details.getViewTreeObserver();
                        vto.removeOnGlobalLayoutListener(this);
                    }
                    handleIntent(getIntent());
                }
            };
            if (sideBar == null) {
                final SideBar sideBarFragment = SideBar.getInstance();
                // The shared instance is added only when it is not already added, so a repeated
                // run does not attach it a second time.
                if (!sideBarFragment.isAdded()) {
                    fm.beginTransaction().add(R.id.fragment_side_bar_container, sideBarFragment).commitAllowingStateLoss();
                }
                if (details != null) {
                    final ViewTreeObserver vto = details.getViewTreeObserver();
                    vto.addOnGlobalLayoutListener(viewTreeListener);
                }
            } else {
                handleIntent(getIntent());
            }
        }
    };
    /**
     * A weak reference, so this static accessor does not keep a finished activity alive.
     * getInstance returns null before onCreate sets it and after onDestroy clears it.
     */
    private static WeakReference<MainActivity> instance;

    public static MainActivity getInstance() {
        return instance == null ? null : instance.get();
    }

    private Menu menu;
    /**
     * Names each back-stack entry that changeFragmentById and displayFiles add, as its decimal
     * string: the first is "0", then "1", and so on. It goes up by one per entry, and setIndex can
     * overwrite it.
     */
    private int mIndex;
    /**
     * The listener currently attached to the pager of the shown manager screen;
     * changeExportButtonState moves it to each new pager.
     */
    private OnPageChangeImpl mPageChangeListener;
    private BroadcastReceiver mMediaScannerReceiver;
    /**
     * Set once onResume has registered mMediaScannerReceiver; onPause reads it to decide whether
     * to unregister.
     */
    private boolean mMediaScannerRegistered;


    private IntentFilter mMediaScanIntentFilter;
    private IntentFilter mMediaUpdateIntentFilter;


    /**
     * Started in onCreate and quit in onDestroy. The two handlers below are returned by
     * getBackground and getForeground, and both are null after onDestroy.
     */
    private HandlerThread mBackgroundThread;
    private Handler mBackgroundHandler;
    private Handler mForegroundHandler;
    /**
     * Holds only the last wrapper created by scan; earlier wrappers from the same call are not
     * kept here.
     */
    private MediaScannerWrapper mMediaScanWrapper;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Window features have to be requested before content is set, so this comes before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        setupActionBar();
        instance = new WeakReference<>(this);

        mBackgroundThread = new HandlerThread(MainActivity.class.getSimpleName() + "bg", Process.THREAD_PRIORITY_BACKGROUND);
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
        // Bound to the looper of the thread running onCreate, which is the main thread.
        mForegroundHandler = new Handler(Looper.myLooper());

        // The receiver and both filters must exist before onResume, which registers them and runs
        // after onCreate.
        initializeMediaScannerListener();

        RealmHelper realmHelper = new RealmHelper(getApplicationContext());

        // Stored media records are cleared on every creation. The Realm is closed right away
        // because this helper is not kept.
        realmHelper.deleteMedia(true);
        realmHelper.closeRealm();
        // The user id comes from a system property; the third argument is the default used when
        // the property is absent.
        FirebaseCrashlytics.getInstance().setUserId(SystemPropertiesProxy.get(MainActivity.this, "bst.guid", ""));
        // The request is made only while write access is missing. checkForPermissions runs in
        // either case.
        if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(MainActivity.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 220);
        }
        checkForPermissions();
    }

    @Override
    protected void init() {
        // A zero delay still defers setupFragments until the current main-thread message finishes,
        // so its fragment transactions run after init returns.
        new Handler(Looper.getMainLooper()).postDelayed(setupFragments, 0);

        // Each push or pop of the back stack changes the shown screen, so the export button and
        // the page listener are recomputed.
        getSupportFragmentManager().addOnBackStackChangedListener(
                new FragmentManager.OnBackStackChangedListener() {
                    @Override
                    public void onBackStackChanged() {
                        changeExportButtonState();
                    }
                });
    }

    /**
     * Export is enabled only when the details fragment is a ManagerFragment and is not an
     * Emptyable reporting empty. A ManagerFragment that does not implement Emptyable counts as
     * non-empty and enables it. The page listener is then moved to the new pager: removing the old
     * one first keeps it from being attached twice. Calling onPageSelected for the current item
     * clears multi-selection on all tabs right away.
     */
    public void changeExportButtonState() {
        final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_details_container);
        if (fragment == null) {
            return;
        }
        final boolean isManagerFragment = fragment instanceof ManagerFragment;
        final boolean isEmpty = (fragment instanceof Emptyable) && ((Emptyable) fragment).isEmpty();
        SideBar.getInstance().changeExportButtonState(isManagerFragment && !isEmpty);
        if (isManagerFragment) {
            final ViewPager viewPager = ((ManagerFragment) fragment).getViewPager();
            if (viewPager != null) {
                viewPager.removeOnPageChangeListener(mPageChangeListener);
                mPageChangeListener = new OnPageChangeImpl(viewPager);
                viewPager.addOnPageChangeListener(mPageChangeListener);
                mPageChangeListener.onPageSelected(viewPager.getCurrentItem());
            }
        }
    }

    @Override
    public void onScanComplete(final boolean updateSavedFiles) {
        Logger.qaLog(Logger.INFO, TAG, "onScanComplete in main activity");
        Util.getInstance(getApplicationContext()).updateGallery();
        Util.getInstance(getApplicationContext()).updateImport();
        Util.getInstance(getApplicationContext()).updatePublicDirectory();
        if (updateSavedFiles && findViewById(android.R.id.content) != null) {
            final String dataUpdatedMessage = getResources().getString(R.string.data_updated);
            final Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), dataUpdatedMessage, Snackbar.LENGTH_SHORT);
            snackbar.show();
        }
        refreshCurrentFragment();
    }

    /**
     * Posts to the main looper so invalidate runs on the UI thread whatever thread calls this.
     * Only a details fragment implementing Invalidatable is refreshed; any other fragment, or
     * none, is left alone.
     */
    public void refreshCurrentFragment() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (getSupportFragmentManager() != null) {
                    final Fragment fg = getSupportFragmentManager().findFragmentById(R.id.fragment_details_container);
                    if (fg != null && fg instanceof Invalidatable) {
                        ((Invalidatable) fg).invalidate();
                    }
                }
            }
        });
    }


    @Override
    public Handler getForeground() {
        return mForegroundHandler;
    }

    @Override
    public Handler getBackground() {
        return mBackgroundHandler;
    }

    /**
     * Does nothing when SideBar.getInstance() returns null.
     */
    public void setExportButtonState(final boolean state) {
        if (SideBar.getInstance() != null) {
            SideBar.getInstance().changeExportButtonState(state);
        }
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        // setIntent comes first because setupFragments and handleIntent read the intent through
        // getIntent. An intent with a null or empty action only replaces the stored intent, even
        // when it carries ARG_OPTION. Setup runs again only for share actions or when ARG_OPTION
        // is present.
        super.onNewIntent(intent);
        setIntent(intent);
        if (intent == null || Strings.isNullOrEmpty(intent.getAction())) {
            return;
        }
        final int sideBarOption = getIntent().getIntExtra(Constants.ARG_OPTION, -1);

        if (intent.getAction().equals(Intent.ACTION_SEND)
                || intent.getAction().equals(Intent.ACTION_SEND_MULTIPLE) || sideBarOption != -1) {
            new Handler(Looper.getMainLooper()).postDelayed(setupFragments, 0);
        }
    }

    @Override
    protected void onResume() {
        Logger.qaLog(Logger.INFO, TAG, "onResume() called");
        super.onResume();
        final Intent mediaFinishedIntent = new Intent()
                .setAction(getResources().getString(R.string.media_scanner_finished_action));
        final Intent mediaUpdateIntent = new Intent()
                .setAction(getResources().getString(R.string.media_scanner_scan_file_action));
        final boolean registered = isBroadcastReceiverRegistered(mediaFinishedIntent);
        final boolean updateFilesRegistered = isBroadcastReceiverRegistered(mediaUpdateIntent);

        if (!registered) {
            registerReceiver(mMediaScannerReceiver, mMediaScanIntentFilter);
            mMediaScannerRegistered = true;
        }
        if (!updateFilesRegistered) {
            registerReceiver(mMediaScannerReceiver, mMediaUpdateIntentFilter);
            mMediaScannerRegistered = true;
        }

        scanFilesInBackGround();
    }

    /**
     * Starts a new thread on every call and returns at once if the system media scanner is busy.
     * Each import folder is appended as is to the storage root, with no separator added: root
     * "/sdcard" and folder "/Pictures" give "/sdcard/Pictures". The saved folder is handled the
     * same way. The scan is not a single-file scan.
     */
    public void scanFilesInBackGround() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (MediaScannerWrapper.isMediaScannerScanning(getContentResolver())) {
                    return;
                }
                final String sdCardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                final List<String> paths = new ArrayList<>();
                for (final String path : Util.importFolders(getApplicationContext())) {
                    paths.add(sdCardPath + path);
                }
                paths.add(sdCardPath + Constants.SAVED_FOLDER);
                scan(paths, false);
            }
        }).start();
    }

    /**
     * Wraps one path in a list so callers outside the class share the multi-path logic.
     */
    public void scan(final String path, final boolean scanSingleFile) {
        scan(Collections.singletonList(path), scanSingleFile);
    }

    /**
     * Paths that do not exist are dropped, and when none remain, no scan starts and onScanComplete
     * is not called. The counter starts at the number of valid paths, and each scan's callback
     * takes one off. Only the callback that brings it to zero forwards, with its own flag. For
     * three paths reporting true, false, false, the counter goes 2, 1, 0 and onScanComplete(false)
     * runs. Because the test is <= 0, any callback after zero forwards again.
     */
    private void scan(final List<String> paths, final boolean scanSingleFile) {
        final List<String> validPaths = new ArrayList<>();
        for (final String path : paths) {
            final File file = new File(path);
            if (file.exists()) {
                validPaths.add(path);
            } else {
                Logger.qaLog(Logger.DEBUG, TAG, "skipping scan, path does not exist: " + path);
            }
        }
        if (validPaths.isEmpty()) {
            return;
        }
        final AtomicInteger completedScanCount = new AtomicInteger(validPaths.size());
        final OnScanListener onScanListener = new OnScanListener() {
            @Override
            public void onScanComplete(final boolean changed) {
                if (completedScanCount.decrementAndGet() <= 0) {
                    // all pending scans have finished
                    MainActivity.this.onScanComplete(changed);
                }
            }
        };

        for (final String path : validPaths) {
            mMediaScanWrapper = new MediaScannerWrapper(MainActivity.this, path, "*/*", onScanListener,
                    scanSingleFile);
            mMediaScanWrapper.scan();
        }

    }

    private void setupActionBar() {
        // Padding values are in pixels, and the relative form puts start and end on the side set
        // by layout direction.
        toolbar = findViewById(R.id.toolbar);
        toolbar.setPaddingRelative(15, 5, 15, 5);
        setSupportActionBar(toolbar);
        getSupportActionBar().show();
        getSupportActionBar().setLogo(R.drawable.ic_launcher);
        getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(true);

    }

    /**
     * Assigned in setupActionBar, which onCreate calls before anything else uses the toolbar.
     */
    private Toolbar toolbar;

    @Override
    public void onPause() {
        Logger.qaLog(Logger.INFO, TAG, "onPause() called");
        // The package manager sees only manifest receivers, not the one onResume registered:
        // that one is known by the flag. Unregistering once removes it from both filters.
        if (mMediaScannerRegistered) {
            unregisterReceiver(mMediaScannerReceiver);
            mMediaScannerRegistered = false;
        }
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Kept for getMenu, which returns null until the system has created the options menu.
        this.menu = menu;
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.action_menu, menu);
        return true;
    }

    private void handleIntent(final Intent startIntent) {
        // The start screen comes from ARG_OPTION on the current intent; -1 or a missing extra
        // means recently added. Both callers pass getIntent(), so the option, action and type all
        // come from the same intent. A share intent with a null type skips copying and only shows
        // the start screen.
        final int startPos = getIntent().getIntExtra(Constants.ARG_OPTION, -1) != -1
                ? getIntent().getIntExtra(Constants.ARG_OPTION, -1) : Constants.OPTION_SHOW_RECENTLY_ADDED;

        // The start screen is pushed before any shared files are copied, so displayFiles later
        // adds another back-stack entry on top of it.
        changeFragmentById(startPos, SideBar.getInstance());
        final String action = startIntent.getAction();
        final String type = startIntent.getType();
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            final Uri imageUri = startIntent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (imageUri != null) {
                final ArrayList<Uri> imageUriList = new ArrayList<>();
                imageUriList.add(imageUri);
                saveFiles(imageUriList);
                displayFiles();
            } else {
                Snackbar.make(findViewById(R.id.fragment_details_container),
                        getString(R.string.clip_data_not_supported), Snackbar.LENGTH_LONG).show();
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
            // A SEND_MULTIPLE intent without a stream list neither copies anything nor shows a
            // message.
            final ArrayList<Uri> imageUris = startIntent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (imageUris != null) {
                saveFiles(imageUris);
                displayFiles();
            }
        }
    }

    /**
     * Clears pending async work first. Selecting the screen already shown returns early: no
     * back-stack entry is added and the side bar is not told. OPTION_APP_MEDIA with a package
     * name always builds a new screen. An unknown id shows an empty Fragment.
     */
    public void changeFragmentById(final int sidebarId, final SideBar sidebarInstance) {
        // Cleared before any early return, so even choosing the screen already shown drops pending
        // work.
        AsyncManager.getInstance().clear();
        Fragment fragment;
        final FragmentManager fm = getSupportFragmentManager();
        // The current details fragment decides the early returns below and whether the new one is
        // added or replaces it.
        final Fragment previousDetailContent = fm.findFragmentById(R.id.fragment_details_container);
        fragment = new Fragment();
        switch (sidebarId) {
            case Constants.OPTION_SHOW_RECENTLY_ADDED:
                if (previousDetailContent instanceof RecentMediaTabManager) {
                    return;
                }
                fragment = new RecentMediaTabManager();
                break;
            case Constants.OPTION_APP_MEDIA:
                // Only the presence of the package extra is checked; the new screen receives every
                // extra of the activity's intent as its arguments.
                if (getIntent().getStringExtra(Constants.ARG_APP_PKG) != null) {
                    // Tab view of media info for a particular package
                    fragment = new AppMediaTabManager();
                    fragment.setArguments(getIntent().getExtras());
                } else {
                    if (previousDetailContent instanceof ApplicationGrid) {
                        return;
                    }
                    fragment = new ApplicationGrid();
                }
                break;

            case Constants.OPTION_IMPORTED_FILES:
                if (previousDetailContent instanceof ImportMediaTabManager) {
                    return;
                }
                fragment = new ImportMediaTabManager();
                break;

            case Constants.OPTION_GALLERY:
                if (previousDetailContent instanceof GalleryGrid) {
                    return;
                }
                fragment = new GalleryGrid();
                break;

            case Constants.OPTION_EXPLORE:
                if (previousDetailContent instanceof ExploreTabManager) {
                    return;
                }
                // The explore screen starts at the root of external storage.
                fragment = ExploreTabManager.getInstance(Environment.getExternalStorageDirectory().getAbsolutePath());
                break;
            default:
                break;
        }
        final FragmentTransaction ft = fm.beginTransaction();
        if (previousDetailContent == null) {
            ft.add(R.id.fragment_details_container, fragment);
        } else {
            ft.replace(R.id.fragment_details_container, fragment);
        }
        // Entries are named from mIndex, and the first one makes the back-stack count 1, which
        // onBackPressed treats as the last screen.
        ft.addToBackStack(mIndex + "");
        mIndex++;
        // commitAllowingStateLoss does not throw after state has been saved. The side bar is told
        // of the new option right after, while the transaction is still pending.
        ft.commitAllowingStateLoss();
        sidebarInstance.onChangeFragment(sidebarId);
    }

    public Menu getMenu() {
        return menu;
    }

    public int getIndex() {
        return mIndex;
    }

    /**
     * Returns this, so calls can be chained.
     */
    public MainActivity setIndex(final int index) {
        mIndex = index;
        return this;
    }

    @Override
    public void onBackPressed() {

        // With exactly one entry, back shows an exit dialog instead of popping. OK calls finish,
        // and Cancel has no listener, so it only closes the dialog. With no entries, the default
        // handling below runs.
        if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
            final Drawable ic = getResources().getDrawable(R.drawable.ic_launcher);
            new AlertDialog.Builder(MainActivity.this).setIcon(ic).setTitle(
                    String.format(getResources().getString(R.string.exit_app), getResources().getString(R.string.app_name)))
                    .setMessage(String.format(getResources().getString(R.string.exit_app_msg), getResources().getString(R.string.app_name)))
                    .setPositiveButton(getResources().getString(R.string.ok_exit),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                    finish();
                                }
                            })
                    .setNegativeButton(getResources().getString(R.string.cancel_exit), null).show();
            return;
        }
        // When the shared side bar has no view, a new SideBar is added to its container before the
        // pop.
        if (SideBar.getInstance().getView() == null) {
            final SideBar  sidebarFrag = new SideBar();
            if (!sidebarFrag.isAdded()) {
                getSupportFragmentManager().beginTransaction().add(R.id.fragment_side_bar_container, sidebarFrag).commitAllowingStateLoss();
            }
        }
        super.onBackPressed();
        // The lookup runs after the pop and maps the restored screen's type to a side bar option.
        // Types not listed leave the selection unchanged.
        final Fragment f = getSupportFragmentManager().findFragmentById(R.id.fragment_details_container);
        if (f instanceof ApplicationGrid || f instanceof AppMediaTabManager) {
            SideBar.getInstance().onChangeFragment(Constants.OPTION_APP_MEDIA);
        } else if (f instanceof ImportMediaTabManager) {
            SideBar.getInstance().onChangeFragment(Constants.OPTION_IMPORTED_FILES);
        } else if (f instanceof RecentMediaTabManager) {
            SideBar.getInstance().onChangeFragment(Constants.OPTION_SHOW_RECENTLY_ADDED);
        } else if (f instanceof GalleryTabManager || f instanceof GalleryGrid) {
            SideBar.getInstance().onChangeFragment(Constants.OPTION_GALLERY);
        } else if (f instanceof ExploreTabManager || f instanceof ExploreFilesTab) {
            SideBar.getInstance().onChangeFragment(Constants.OPTION_EXPLORE);
        }
    }


    @Override
    public void onDestroy() {
        // After this, getInstance and both handler getters return null. quit stops the background
        // looper and drops any messages still queued on it.
        instance = null;
        mBackgroundHandler = null;
        mForegroundHandler = null;
        mBackgroundThread.quit();
        mBackgroundThread = null;
        super.onDestroy();
    }

    private void saveFiles(final ArrayList<Uri> savedFileUris) {

        // java.io.File collapses the doubled slash. mkdir creates only the last level, so it fails
        // if DCIM is missing.
        final File saveFolder = new File(Environment.getExternalStorageDirectory() + "//DCIM/Saved Files");
        if (!saveFolder.exists()) {
            saveFolder.mkdir();
        }
        final ArrayList<String> savedPaths = new ArrayList<>();
        for (final Uri uri : savedFileUris) {
            String inputString = Util.getInstance(getApplicationContext()).getFileNameFromUri(uri);
            Logger.qaLog(Logger.DEBUG, TAG, "File Input = " + inputString);

            File outputFile = new File(
                    Environment.getExternalStorageDirectory() + "//DCIM/Saved Files/" + inputString);

            // A name clash is resolved through getNextAvailableFileName before the destination
            // file is rebuilt.
            if (outputFile.exists()) {
                // File already exists, so pick the next free name
                inputString = Util.getInstance(getApplicationContext()).getNextAvailableFileName(inputString);
                outputFile = new File(
                        Environment.getExternalStorageDirectory() + "//DCIM/Saved Files/" + inputString);
                Logger.releaseLog(Logger.WARNING, TAG, "file already exists : " + inputString);

            } else {
                Logger.qaLog(Logger.DEBUG, TAG, "file does not exist: " + inputString);
            }
            // The name comes from the Uri and may resolve elsewhere, for example through "..".
            // Files whose canonical path is not under the save folder are skipped without copying.
            if (!isInsideFolder(saveFolder, outputFile)) {
                Logger.releaseLog(Logger.WARNING, TAG, "skipping file outside save folder : " + inputString);
                continue;
            }
            final int bufferSize = 32 * 1024;

            final byte[] buffer = new byte[bufferSize];
            long count = 0;

            int n = 0;
            try (InputStream in = getContentResolver().openInputStream(uri);
                 OutputStream out = new BufferedOutputStream(new FileOutputStream(outputFile))) {
                // Copies in 32 KiB chunks until read returns zero or end of stream. count only
                // feeds the log line below.
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                    count += n;
                }
                out.close();
                in.close();
                savedPaths.add(outputFile.getAbsolutePath());
            } catch (final FileNotFoundException e) {
                Logger.releaseLog(Logger.WARNING, TAG, "fnfe for " + inputString);
                e.printStackTrace();
            } catch (final IOException e) {
                Logger.releaseLog(Logger.WARNING, TAG, "ioe for " + inputString);
                e.printStackTrace();
                // A failure partway through the copy removes the partial file.
                outputFile.delete();
            }
            Logger.qaLog(Logger.VERBOSE, TAG, "File Output new Size = " + outputFile.getAbsolutePath()
                    + " " + outputFile.length() + ", count = " + count);
        }
        // The media-added broadcast lists only files copied without error. It is sent even when
        // that list is empty.
        Util.getInstance(getApplicationContext()).updatePublicDirectory();
        Util.sendMediaAddedBroadcastToSystem(this, savedPaths.toArray(new String[]{}));
    }

    private static boolean isInsideFolder(final File folder, final File file) {
        try {
            // The trailing separator stops a sibling with the same prefix from matching: "/x/Saved
            // Files/" is not a prefix of "/x/Saved Files2/a". The folder itself does not match
            // either. A failure to resolve a path counts as outside.
            final String folderPath = folder.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(folderPath);
        } catch (final IOException e) {
            return false;
        }
    }

    /**
     * Shows DCIM/Saved Files in a gallery tab and marks OPTION_GALLERY. A back-stack entry is
     * always added, even if the same folder is already shown.
     */
    private void displayFiles() {
        SideBar.getInstance().onChangeFragment(Constants.OPTION_GALLERY);
        final FragmentManager fm = getSupportFragmentManager();
        final Fragment fragment = new GalleryTabManager();

        final Bundle bundle = new Bundle();
        // Uses the same SAVED_FOLDER constant that scanFilesInBackGround appends to the storage
        // root.
        bundle.putString(Constants.ARG_FOLDER_PATH, Environment.getExternalStorageDirectory() + Constants.SAVED_FOLDER);

        fragment.setArguments(bundle);
        final FragmentTransaction ft = fm.beginTransaction();
        // Always replace: handleIntent has already put a screen in the container.
        ft.replace(R.id.fragment_details_container, fragment);
        ft.addToBackStack(mIndex + "");
        mIndex++;
        ft.commitAllowingStateLoss();
    }

    @Override
    public void enterMultiSelection() {
        final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_details_container);
        if (fragment != null && fragment instanceof ManagerFragment) {
            final ViewPager viewPager = ((ManagerFragment) fragment).getViewPager();
            if (viewPager != null && viewPager.getAdapter() instanceof FragmentPagerAdapter) {
                final int currentPage = viewPager.getCurrentItem();
                final Fragment currentTab = ((FragmentPagerAdapter) viewPager.getAdapter()).getItem(currentPage);
                if (currentTab instanceof Exportable) {
                    ((Exportable) currentTab).setMultiSelection(true);
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private boolean isBroadcastReceiverRegistered(final Intent intent) {
        // queryBroadcastReceivers is called with no flags. Null entries and entries with no
        // resolvePackageName are skipped, and the package name is compared ignoring case.
        final PackageManager pm = getPackageManager();
        boolean isRegistered = false;
        final List<ResolveInfo> receiverList = pm.queryBroadcastReceivers(intent, 0);
        for (final ResolveInfo receiver : receiverList) {
            if (receiver == null) {
                continue;
            }
            final String name = receiver.resolvePackageName;
            if (name == null) {
                continue;
            }
            if (name.equalsIgnoreCase(getPackageName())) {
                isRegistered = true;
                break;
            }
        }
        return isRegistered;
    }

    public void initializeMediaScannerListener() {

        // Compares the action against the string resources on each broadcast. The finished action
        // calls onScanComplete(false), so no snackbar appears. The scan-file action starts a new
        // background scan.
        mMediaScannerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                final String action = intent.getAction();
                if (action.equals(getResources().getString(R.string.media_scanner_finished_action))) {
                    onScanComplete(false);
                } else if (action
                        .equals(getResources().getString(R.string.media_scanner_scan_file_action))) {
                    scanFilesInBackGround();
                }
            }
        };

        mMediaScanIntentFilter = new IntentFilter();
        mMediaScanIntentFilter.addAction(getResources().getString(R.string.media_scanner_finished_action));
        // Both filters need the "file" data scheme, so a broadcast with one of these actions but
        // no file: data Uri does not reach the receiver.
        mMediaScanIntentFilter.addDataScheme("file");

        mMediaUpdateIntentFilter = new IntentFilter();
        mMediaUpdateIntentFilter.addAction(getResources().getString(R.string.media_scanner_scan_file_action));
        mMediaUpdateIntentFilter.addDataScheme("file");
    }

    /**
     * Bound to a single pager and acts only on page selection. Each selection turns
     * multi-selection off on every Exportable page the adapter returns, including the page just
     * selected, so changing tabs always ends multi-selection. A pager with no adapter is ignored.
     */
    public class OnPageChangeImpl implements ViewPager.OnPageChangeListener {

        private ViewPager viewPager;

        public OnPageChangeImpl(final ViewPager viewPager) {
            this.viewPager = viewPager;
        }

        @Override
        public void onPageScrollStateChanged(final int state) {
        }

        @Override
        public void onPageScrolled(final int position,
                                   final float positionOffset, final int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(final int position) {
            if (viewPager.getAdapter() != null) {
                final int totalPages = viewPager.getAdapter().getCount();
                for (int i = 0; i < totalPages; i++) {
                    final Fragment page = ((FragmentPagerAdapter) viewPager.getAdapter()).getItem(i);
                    if (page instanceof Exportable) {
                        ((Exportable) page).setMultiSelection(false);
                    }
                }
            }
        }
    }

}
