/*
 * Drives MainActivity screen by screen under Robolectric: each test writes pictures or documents
 * on external storage, sometimes installs launcher apps, opens the activity through Start.open
 * with a side-bar option, then reads back what the views show and clicks through them. The helpers
 * at the end find things on screen: details gives the view of the fragment in the details
 * container, Start.currentTab gives the page the tab pager shows, and tile gives the list item
 * around a label. Every action is followed by Start.idle, or done through click, because
 * background scans post their results back to the main looper and the views only change once it
 * runs.
 */
package com.mirino.filemanager;

import static com.mirino.filemanager.Start.centre;
import static com.mirino.filemanager.Start.currentTab;
import static com.mirino.filemanager.Start.shownTexts;
import static com.mirino.filemanager.Start.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.mirino.filemanager.fragments.GalleryTabManager;
import com.mirino.filemanager.fragments.RecentMediaTabManager;
import com.mirino.filemanager.fragments.SideBar;
import com.mirino.filemanager.interfaces.ManagerFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * One test a screen job, through MainActivity as the launcher starts it (Start.open), on files the
 * test puts on external storage. Robolectric gives each test a fresh external storage and files
 * directory (so a fresh Realm stand-in store) but keeps static fields: the app's singletons are
 * cleared before each test (Start.reset), as in a new process, so the tests pass in any order.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h600dp")
public class ScreensTest {

    /**
     * The Robolectric application, used for the cache directory, the package manager, the window
     * service and the registered receivers.
     */
    private Application app;
    /**
     * Root of external storage; every path a test writes is relative to it.
     */
    private File storage;

    @Before
    public void setUp() {
        // Must run before any activity is built, or singletons made by an earlier test would still
        // point at that test's context and data.
        Start.reset();
        app = RuntimeEnvironment.getApplication();
        storage = Environment.getExternalStorageDirectory();
    }

    @Test
    public void recentlyAddedListsTheNewFilesInTheirGroupsAndAGroupExpandsWithEachFilesPicture() throws Exception {
        // The app's label, not the folder name, is what the assertion below expects as the title
        // of the group holding WhatsApp/Media files.
        launcherApp("com.whatsapp", "Chat");
        picture("DCIM/SharedFolder/recent-import.png");
        picture("WhatsApp/Media/recent-chat.jpg");
        // Eight pictures of eight colours; seven documents imported before the picture: of each group
        // of eight, five tiles show, the fifth with "+3"
        int[] colours = {Color.BLACK, Color.BLUE, Color.GREEN, Color.CYAN, Color.RED, Color.MAGENTA, Color.YELLOW, Color.WHITE};
        // Kept in colour order so that trip[i] can be matched with colours[i] at the end.
        File[] trip = new File[colours.length];
        for (int i = 0; i < colours.length; i++) {
            trip[i] = Start.picture(new File(storage, "Pictures/trip-0" + (i + 1) + ".png"), 300, 300, colours[i]);
        }
        for (int i = 1; i <= 7; i++) {
            // The seven documents plus recent-import.png make eight imported files, the same count
            // as the eight pictures, so both groups show five tiles and 8 - 5 = 3 hidden.
            Start.write(new File(storage, "DCIM/SharedFolder/note-" + i + ".pdf"), "%PDF-1.4").setLastModified(System.currentTimeMillis() - 60_000);
        }

        // No option means the launcher's default screen, whose first page lists the recently added
        // files by group.
        MainActivity activity = Start.open(null);

        View all = currentTab(activity);
        // Three groups: Pictures, Imported files and Chat.
        assertEquals(3, ((RecyclerView) all.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        assertShows(all, "Pictures", "trip-08.png", "Imported files", "recent-import.png", "Chat", "recent-chat.jpg");
        // The hidden files are counted alike on picture and document tiles
        List<TextView> more = views(all, true).stream().filter(view -> view.getId() == R.id.moreValue)
                .map(TextView.class::cast).collect(Collectors.toList());
        // Sorted so that the order of the groups on screen does not matter; exactly two "3" values
        // also shows that the one-file Chat group has no count tile.
        assertEquals(Arrays.asList("3", "3"), more.stream().map(view -> view.getText().toString()).sorted().collect(Collectors.toList()));

        // The five tiles shown, the newest pictures, make their thumbnails; then the "+3" tile expands the group
        Start.await(() -> Arrays.stream(trip).skip(3).allMatch(file -> new File(app.getCacheDir(), file.getPath()).exists()));
        // The first "3" met depth first; the wait after the click expects it to belong to the
        // Pictures group.
        View plusThree = more.stream().filter(view -> view.getText().toString().equals("3")).findFirst().get();
        // Climbs to the RecyclerView's direct child, the list item that takes the click.
        while (!(plusThree.getParent() instanceof RecyclerView)) {
            plusThree = (View) plusThree.getParent();
        }
        click(plusThree);
        // After expanding, the three older pictures get thumbnails as well.
        Start.await(() -> Arrays.stream(trip).allMatch(file -> new File(app.getCacheDir(), file.getPath()).exists()));
        // Lets the decoded bitmaps reach their image views before their colours are read.
        Start.idle();
        for (int i = 0; i < trip.length; i++) {
            // Each tile must show its own file's colour, so a thumbnail shown on the wrong tile
            // fails here; centre rounds away small colour drift.
            assertEquals(trip[i].getName(), colours[i], centre(tile(all, trip[i].getName()).findViewById(R.id.thumbnail)));
        }
    }

    @Test
    public void exportFollowsTheSelectedTab() throws Exception {
        // One picture, so the Pictures page has something to export.
        picture("DCIM/SharedFolder/tab-picture.png");
        MainActivity activity = Start.open(null);
        View export = SideBar.getInstance().getView().findViewById(R.id.buttonExport);
        // The tab manager in the details pane owns the pager whose page decides the Export button.
        ViewPager pager = ((ManagerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_details_container)).getViewPager();
        pager.setCurrentItem(1); // Pictures, with Videos loaded beside it
        Start.idle();
        assertTrue(export.isEnabled());

        // Switching pages must update the button even though Videos was already loaded beside
        // Pictures.
        pager.setCurrentItem(2); // Videos: none
        Start.idle();
        assertFalse(export.isEnabled());
        pager.setCurrentItem(1);
        Start.idle();
        // Coming back re-enables it, so the state follows the selected page rather than the last
        // page that loaded.
        assertTrue(export.isEnabled());
    }

    @Test
    public void appMediaListsTheAppWithItsFileAndAnAppWithoutMediaShowsTheEmptyView() throws Exception {
        // Two launcher apps, but only the first gets a file in its media folder.
        launcherApp("com.whatsapp", "Chat");
        launcherApp("com.facebook.katana", "Social");
        picture("WhatsApp/Media/app-chat.jpg");

        // Option 2 opens the list of apps with media.
        MainActivity activity = Start.open(2);
        assertShows(details(activity), "Chat", "Social");

        // Tapping an app opens its own tabs, the first of them being All.
        click(tile(details(activity), "Chat"));
        assertShows(details(activity), "Chat", "All");
        assertShows(currentTab(activity), "app-chat.jpg");

        // Back returns to the app list.
        activity.onBackPressed();
        Start.idle();
        click(tile(details(activity), "Social"));
        // Social has no file, so the empty view takes the list's place, with a text naming the
        // app.
        assertTrue(details(activity).findViewById(R.id.emptyView).isShown());
        assertShows(details(activity), "Nothing from Social yet");
    }

    @Test
    public void importedFilesListsTheFileOfTheSharedFolder() throws Exception {
        picture("DCIM/SharedFolder/imported-photo.png");

        // Option 3 opens the files of the shared import folder.
        MainActivity activity = Start.open(3);

        assertShows(currentTab(activity), "imported-photo.png");
    }

    @Test
    public void galleryListsTheFoldersAndAFolderOpensItsTabs() throws Exception {
        picture("Pictures/gallery-picture.png");
        picture("DCIM/Camera/gallery-camera.jpg");

        // Option 4 opens the gallery, one tile for each folder holding media, named by the folder.
        MainActivity activity = Start.open(4);
        assertShows(details(activity), "Pictures", "Camera");

        // The click goes to the thumbnail container, which opens the folder's tabs.
        click(tile(details(activity), "Camera").findViewById(R.id.thumbnailContainer));
        assertShows(details(activity), "Camera", "All", "Pictures", "Videos", "Audios", "Others");
        assertShows(currentTab(activity), "gallery-camera.jpg");

        // A folder screen without a folder leaves at once
        FragmentManager fm = activity.getSupportFragmentManager();
        // Taken before the fragment without a folder is added, to check that its entry is gone
        // again afterwards.
        int entries = fm.getBackStackEntryCount();
        GalleryTabManager noFolder = new GalleryTabManager();
        // An empty Bundle gives the gallery screen no folder.
        noFolder.setArguments(new Bundle());
        fm.beginTransaction().replace(R.id.fragment_details_container, noFolder).addToBackStack(null).commit();
        Start.idle();
        // The count is unchanged, so the added entry was popped, and the Camera screen below shows
        // again.
        assertEquals(entries, fm.getBackStackEntryCount());
        assertShows(details(activity), "Camera", "All");
    }

    @Test
    public void exploreListsExternalStorageOpensAFolderAndGoesUp() throws Exception {
        picture("Download/explore-picture.png");

        // Option 8 opens the explorer at the root of external storage.
        MainActivity activity = Start.open(8);
        assertShows(details(activity), "sdcard");
        assertShows(currentTab(activity), "Download");

        // Opening a folder changes the title to the path and the list to the folder's files.
        click(tile(currentTab(activity), "Download").findViewById(R.id.thumbnailContainer));
        assertShows(details(activity), "sdcard/Download");
        assertShows(currentTab(activity), "explore-picture.png");

        // Up goes back one level, to the root and its folders.
        click(details(activity).findViewById(R.id.homeAsUp));
        assertShows(details(activity), "sdcard");
        assertShows(currentTab(activity), "Download");
    }

    @Test
    public void sideBarShowsItsFiveOptionsOnceWhenItsViewIsMadeAgain() throws Exception {
        MainActivity activity = Start.open(null);
        // Detaching and attaching again destroys the side bar's view and makes a new one over the
        // same fragment.
        activity.getSupportFragmentManager().beginTransaction().detach(SideBar.getInstance()).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(SideBar.getInstance()).commitNow();
        Start.idle();
        // Five, not ten: making the view again must not append the options a second time.
        assertEquals(5, ((ListView) SideBar.getInstance().getView().findViewById(R.id.fragment_side_bar_listview)).getAdapter().getCount());
    }

    @Test
    public void backOnTheFirstScreenAsksToExit() throws Exception {
        MainActivity activity = Start.open(null);

        // On the first screen, back asks first instead of leaving.
        activity.onBackPressed();
        Start.idle();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertShows(dialog.getWindow().getDecorView(), "Exit File Manager?", "Do you want to close File Manager?", "Exit", "Cancel");
        // The positive button, Exit, finishes the activity.
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void firstLaunchAsksForStorageWithoutADialog() {
        // Built without Start.open, so no storage permission is granted and the activity has to
        // ask for it.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(shadowOf(activity).getLastRequestedPermission());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void aPauseUnregistersTheScanReceiver() {
        // Pause then resume: exactly one scan receiver means pause removed the one registered at
        // start before resume registered another; without that there would be two.
        Robolectric.buildActivity(MainActivity.class).setup().pause().resume();
        assertEquals(1, shadowOf(app).getRegisteredReceivers().stream()
                .filter(receiver -> receiver.getIntentFilter().hasAction(Intent.ACTION_MEDIA_SCANNER_FINISHED)).count());
    }

    @Test
    public void dropWindowOpenBringsTheAppToItsRecentScreen() throws Exception {
        // Opened on the imported screen, so the switch to the recent screen can be seen.
        MainActivity activity = Start.open(3);
        // The constructor adds its view to the window manager; with "[]" it carries no files.
        new FileDragDropWindow(app, "[]");
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
        // The last view added to the window manager is this window's.
        click(windows.get(windows.size() - 1).findViewById(R.id.text_view_open));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_details_container) instanceof RecentMediaTabManager);
        Intent front = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), front.getComponent().getClassName());
        // MainActivity is brought back to the front rather than started anew.
        assertTrue((front.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
        assertFalse(FileDragDropWindow.fileDragDropWindowAvailable);
    }

    @Test
    public void pictureViewerAndDropWindowInflate() throws Exception {
        File one = picture("Pictures/viewer-one.png");
        File two = picture("Pictures/viewer-two.png");
        // Granted here because this test does not go through Start.open.
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent intent = new Intent(app, PictureViewerActivity.class)
                .putExtra("image_path", one.getPath())
                .putExtra("image_list", new String[]{one.getPath(), two.getPath()});
        PictureViewerActivity viewer = Robolectric.buildActivity(PictureViewerActivity.class, intent).setup().get();
        // The viewer fills its pager 100 ms after it starts
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Start.idle();
        assertFalse(viewer.isFinishing());
        assertEquals(2, viewer.getViewPager().getAdapter().getCount());

        // The file list is given as JSON, one object for each file path.
        FileDragDropWindow window = new FileDragDropWindow(app, "[{\"filepath\": \"" + one.getPath() + "\"}]");
        Start.idle();
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
        assertShows(windows.get(windows.size() - 1), "Dropped files");
        // Drawn as an overlay window above other apps.
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                ((WindowManager.LayoutParams) windows.get(windows.size() - 1).getLayoutParams()).type);
        assertEquals(1, window.getFilePaths().size());
        // Removes the window so it does not stay in the window manager.
        window.removeFileDragDropWindow();
    }

    // Helpers

    /** Writes a small picture at the path under external storage. */
    private File picture(String path) throws IOException {
        // Blue, 300 by 300; the format follows the extension.
        return Start.picture(new File(storage, path), 300, 300, Color.BLUE);
    }

    /** Installs an app with a launcher activity, so the launcher lists it, with the icon the system gives. */
    private void launcherApp(String packageName, String label) {
        // Installs the package with its label, then a Home activity with a MAIN and LAUNCHER
        // intent filter, which is how apps get listed with their label.
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = packageName;
        packageInfo.applicationInfo = new ApplicationInfo();
        packageInfo.applicationInfo.packageName = packageName;
        packageInfo.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(packageInfo);
        ComponentName home = new ComponentName(packageName, packageName + ".Home");
        ActivityInfo activityInfo = shadowOf(app.getPackageManager()).addActivityIfNotPresent(home);
        activityInfo.nonLocalizedLabel = label;
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(home, launcher);
    }

    private static View details(MainActivity activity) {
        // The view of whatever fragment fills the details pane now.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_details_container).getView();
    }

    private static void click(View view) throws InterruptedException {
        // performClick is true only when a listener took the click, so a dead view fails here;
        // idling afterwards lets the screen react.
        assertTrue(view.performClick());
        Start.idle();
    }

    /** The list item (the label's parent) that shows the label. */
    private static View tile(View list, String label) {
        // The first visible TextView whose text equals the label exactly; its parent is returned
        // as the tile.
        View text = views(list, true).stream()
                .filter(view -> view instanceof TextView && label.contentEquals(((TextView) view).getText()))
                .findFirst().orElse(null);
        // On failure the message lists every text shown, to tell what was on screen instead.
        assertNotNull(label + " not in " + shownTexts(list), text);
        return (View) text.getParent();
    }

    private static void assertShows(View view, String... texts) {
        List<String> shown = shownTexts(view);
        // Only requires all the texts to appear somewhere: order, extra texts and repeats are not
        // checked.
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList(texts)));
    }
}
