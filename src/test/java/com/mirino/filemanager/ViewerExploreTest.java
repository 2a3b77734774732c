/*
 * Robolectric tests that drive the main screen and the picture viewer through their views,
 * checking the picture viewer (arrows, swipes, delete with Undo, share), the view intents of other
 * tiles, the Explore search and sort popup, and the thumbnail cache. Each test starts from
 * `Start.reset()`, writes files under external storage with fixed modified times, and opens the
 * main screen with `Start.open`. It then taps tiles found by their path tag and checks the
 * intents, pager pages, snackbars, list labels or sort preference that result. `later(ms)` and
 * `Start.idle()` let queued work and animations run between a tap and its check. The helpers at
 * the end find tiles, labels, snackbar views and sort popup rows.
 */
package com.mirino.filemanager;

import static com.mirino.filemanager.Start.centre;
import static com.mirino.filemanager.Start.currentTab;
import static com.mirino.filemanager.Start.find;
import static com.mirino.filemanager.Start.first;
import static com.mirino.filemanager.Start.later;
import static com.mirino.filemanager.Start.target;
import static com.mirino.filemanager.Start.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.mirino.filemanager.db.RealmHelper;
import com.mirino.filemanager.db.SharedPref;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Issue 7, items 5 and 6 and the thumbnail cache, through the screens: the picture viewer opened
 * from a tile (arrows, swipes, delete with Undo, share, share to the PC), the other tiles' viewers,
 * the Explore search field and its sort popup.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h600dp")
public class ViewerExploreTest {

    /** A fixed past time, so the tests choose the order by modified time. */
    private static final long T0 = 1_600_000_000_000L;
    /**
     * One minute between modified times, so files made at T0, T0 + MINUTE and T0 + 2 * MINUTE have
     * a strict time order that the listings must follow.
     */
    private static final long MINUTE = 60_000L;

    private Application app;
    private File storage;

    @Before
    public void setUp() {
        // Runs first in every test, so each test begins from the state `Start.reset()` leaves
        // rather than from an earlier test's.
        Start.reset();
        app = RuntimeEnvironment.getApplication();
        // Every file the tests make lives under this folder, and tiles are found by their absolute
        // path below it.
        storage = Environment.getExternalStorageDirectory();
    }

    // ---------------------------------------------------------------------------------------
    // Item 5: the picture viewer

    @Test
    public void pictureTileOpensTheViewerAndArrowsAndSwipesMove() throws Exception {
        // a, b and c are the paths of the oldest, middle and newest pictures.
        String[] abc = importedPictures();
        String a = abc[0], b = abc[1], c = abc[2];
        MainActivity main = Start.open(3);

        // Opens the middle picture, so the viewer starts away from both ends and both arrows can
        // move.
        tile(currentTab(main), b).performClick();

        // Robolectric records the intent instead of starting the activity, so the test checks it
        // and then starts the viewer itself with `openViewer`.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(PictureViewerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(b, started.getStringExtra("image_path"));
        // The tab lists its files newest first; only the pictures go to the viewer.
        assertArrayEquals(new String[]{c, b, a}, started.getStringArrayExtra("image_list"));

        PictureViewerActivity viewer = openViewer(started);
        ViewPager pager = viewer.findViewById(R.id.viewPager);
        View left = viewer.findViewById(R.id.leftArrow);
        View right = viewer.findViewById(R.id.rightArrow);
        // The viewer pages follow the image_list order c, b, a, so b starts on page 1 of 3.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(b, shownPath(viewer));

        // The right arrow moves toward the end of the list (from b at page 1 to a at page 2), and
        // on the last page it is hidden.
        right.performClick();
        later(500);
        // `later(500)` lets the page change settle before the shown page is read.
        assertEquals(a, shownPath(viewer));
        assertEquals(View.INVISIBLE, right.getVisibility());

        // Two steps left from a (page 2) reach c at page 0, the first page, where the left arrow
        // is hidden.
        left.performClick();
        left.performClick();
        later(500);
        assertEquals(c, shownPath(viewer));
        assertEquals(View.INVISIBLE, left.getVisibility());

        // Moving to page 1 from page 0 lands on b, a middle page, so both arrows must show again.
        pager.setCurrentItem(1, true); // a swipe to the next page
        later(500);
        assertEquals(b, shownPath(viewer));
        assertEquals(View.VISIBLE, left.getVisibility());
        assertEquals(View.VISIBLE, right.getVisibility());
        // The page shows the picture itself.
        assertNotNull(pageImage(viewer));
    }

    @Test
    public void viewerDeletesWithUndoAndThenForGood() throws Exception {
        String[] abc = importedPictures();
        String a = abc[0], b = abc[1], c = abc[2];
        MainActivity main = Start.open(3);
        tile(currentTab(main), b).performClick();
        PictureViewerActivity viewer = openViewer(shadowOf(main).getNextStartedActivity());
        ViewPager pager = viewer.findViewById(R.id.viewPager);
        RealmHelper realm = new RealmHelper(app);
        // b must be in the media records before the delete, so the later checks that it was kept
        // or removed mean something.
        assertTrue(realm.doesMediaExists(b));

        // Deleting b drops the pager to 2 pages (c, a), and the page that took b's place shows a.
        viewer.findViewById(R.id.delete).performClick();
        later(500);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(a, shownPath(viewer));
        assertEquals(app.getString(R.string.n_deleted, 1), snackbarText(viewer));

        // Undo puts b back at its old place and clears its delete flag, and the file was never
        // removed.
        snackbarAction(viewer).performClick(); // Undo
        later(500);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(b, shownPath(viewer));
        assertTrue(new File(b).exists());
        assertFalse(realm.getDeleteStatus(b));

        // b is deleted again, but only the page goes at once, while the file and record stay while
        // the snackbar shows.
        viewer.findViewById(R.id.delete).performClick();
        later(500);
        assertEquals(2, pager.getAdapter().getCount());
        assertTrue("kept until the snackbar closes", new File(b).exists());
        // Six seconds is long enough for the snackbar to close by itself, and only then are b's
        // file and record removed.
        later(6000); // the snackbar closes by itself
        assertNull(snackbarText(viewer));
        assertFalse(new File(b).exists());
        assertFalse(realm.doesMediaExists(b));
        assertTrue(new File(a).exists());
        assertTrue(new File(c).exists());

        // A delete while the last one's snackbar shows closes it: only that snackbar's file goes
        viewer.findViewById(R.id.delete).performClick(); // a
        // After b is gone the pager holds c and a with a shown, so this delete removes a and
        // leaves c on screen.
        later(500);
        viewer.findViewById(R.id.delete).performClick(); // c
        // Deleting c closes a's snackbar, which removes a's file, while c's own snackbar is still
        // showing.
        later(500);
        assertFalse(new File(a).exists());
        assertTrue("c waits for its own snackbar", new File(c).exists());
    }

    @Test
    public void viewerSharesThePictureAndSendsItToThePc() throws Exception {
        String[] abc = importedPictures();
        String b = abc[1];
        // Another app on the device takes pictures that are shared.
        ComponentName photos = target("org.example.photos", Intent.ACTION_SEND);
        MainActivity main = Start.open(3);
        tile(currentTab(main), b).performClick();
        PictureViewerActivity viewer = openViewer(shadowOf(main).getNextStartedActivity());

        View share = viewer.findViewById(R.id.share);
        assertEquals(View.VISIBLE, share.getVisibility());
        share.performClick();
        // The share intent carries the picture as a content Uri from the app's provider, not as a
        // file path, so only its authority and last segment are checked.
        Intent shared = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals(photos, shared.getComponent());
        Uri stream = shared.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.mirino.filemanager.provider", stream.getAuthority());
        assertEquals("b.png", stream.getLastPathSegment());

        // Sending to the PC starts SendToWindowsActivity with a one-element array holding the
        // shown picture's path.
        viewer.findViewById(R.id.shareToWindow).performClick();
        Intent toPc = shadowOf(viewer).getNextStartedActivity();
        assertEquals(SendToWindowsActivity.class.getName(), toPc.getComponent().getClassName());
        assertArrayEquals(new String[]{b}, toPc.getStringArrayExtra("file_path"));
    }

    @Test
    public void videoAudioAndDocumentTilesOpenActionViewWithTheirType() throws Exception {
        // Modified times one minute apart give the three tiles a fixed order in the tab.
        File folder = new File(storage, "DCIM/SharedFolder");
        File clip = file(new File(folder, "clip.mp4"), T0);
        File song = file(new File(folder, "song.mp3"), T0 + MINUTE);
        File notes = file(new File(folder, "notes.pdf"), T0 + 2 * MINUTE);
        MainActivity main = Start.open(3);
        View tab = currentTab(main);

        tile(tab, clip.getPath()).performClick();
        assertViewIntent(shadowOf(main).getNextStartedActivity(), clip, "video/*");
        tile(tab, song.getPath()).performClick();
        assertViewIntent(shadowOf(main).getNextStartedActivity(), song, "audio/*");
        tile(tab, notes.getPath()).performClick();
        assertViewIntent(shadowOf(main).getNextStartedActivity(), notes, "application/pdf");
    }

    // ---------------------------------------------------------------------------------------
    // Item 6: Explore

    @Test
    public void exploreSearchShowsTheEntriesBelowTheFolderWhoseNamesHoldTheQuery() throws Exception {
        file(new File(storage, "Docs/report-a.txt"), T0 + MINUTE);
        file(new File(storage, "Docs/notes.txt"), T0);
        file(new File(storage, "Docs/sub/Old-Report-b.pdf"), T0 + 2 * MINUTE);
        file(new File(storage, "Docs/sub/other.txt"), T0);
        // The folder's time is set after its files are written, because adding entries to a folder
        // updates its modified time.
        new File(storage, "Docs/sub").setLastModified(T0);
        // report-c.txt holds the query but lies outside Docs, so it must not show up in a search
        // from Docs.
        file(new File(storage, "Other/report-c.txt"), T0);
        MainActivity main = Start.open(8);

        tile(currentTab(main), new File(storage, "Docs").getPath()).performClick();
        Start.idle();
        // The folder comes first, then the files oldest first: notes.txt at T0, then report-a.txt
        // at T0 + MINUTE.
        assertEquals(List.of("sub", "notes.txt", "report-a.txt"), labels(main));

        SearchView search = searchView(main);
        search.setIconified(false);
        // The query matches regardless of case and reaches into sub: report-a.txt (T0 + MINUTE)
        // and Old-Report-b.pdf (T0 + 2 * MINUTE), oldest first.
        search.setQuery("report", true);
        Start.idle();
        assertEquals(List.of("report-a.txt", "Old-Report-b.pdf"), labels(main));

        // An empty query brings back the plain listing of Docs.
        search.setQuery("", true);
        Start.idle();
        assertEquals(List.of("sub", "notes.txt", "report-a.txt"), labels(main));
    }

    @Test
    public void exploreSortPopupOrdersByNameOrTimeAndKeepsTheChoiceUntilCleared() throws Exception {
        // inner is made first, so it exists even before any file is written into it.
        new File(storage, "Sorted/inner").mkdirs();
        file(new File(storage, "Sorted/c.txt"), T0);
        file(new File(storage, "Sorted/a.txt"), T0 + MINUTE);
        file(new File(storage, "Sorted/b.txt"), T0 + 2 * MINUTE);
        file(new File(storage, "Sorted/inner/y.txt"), T0);
        file(new File(storage, "Sorted/inner/x.txt"), T0 + MINUTE);
        MainActivity main = Start.open(8);
        tile(currentTab(main), new File(storage, "Sorted").getPath()).performClick();
        Start.idle();
        // With no choice: folders first, then by modified time, oldest first.
        assertEquals(List.of("inner", "c.txt", "a.txt", "b.txt"), labels(main));

        // Each `sortRow` call opens the popup again, so every choice below is a fresh tap on the
        // sort button.
        View byName = sortRow(main, app.getString(R.string.sort_by_alphabetically));
        // Name descending still lists the folder first, then c, b, a.
        byName.findViewById(R.id.iv_sort_descending).performClick();
        Start.idle();
        assertEquals("Alphabetically_DESC", sortPref());
        assertEquals(List.of("inner", "c.txt", "b.txt", "a.txt"), labels(main));

        // Time descending puts the newest first: b (T0 + 2 * MINUTE), a, c (T0).
        sortRow(main, app.getString(R.string.sort_by_modified_time)).findViewById(R.id.iv_sort_descending).performClick();
        Start.idle();
        assertEquals(List.of("inner", "b.txt", "a.txt", "c.txt"), labels(main));

        sortRow(main, app.getString(R.string.sort_by_alphabetically)).findViewById(R.id.iv_sort_ascending).performClick();
        Start.idle();
        assertEquals(List.of("inner", "a.txt", "b.txt", "c.txt"), labels(main));

        // The next listing keeps the choice.
        tile(currentTab(main), new File(storage, "Sorted/inner").getPath()).performClick();
        Start.idle();
        assertEquals(List.of("x.txt", "y.txt"), labels(main));

        // Clear removes the stored preference and re-sorts the shown listing by the default,
        // oldest first: y (T0), then x (T0 + MINUTE).
        sortRow(main, app.getString(R.string.clear)).performClick();
        Start.idle();
        assertNull(sortPref());
        assertEquals(List.of("y.txt", "x.txt"), labels(main));
    }

    // ---------------------------------------------------------------------------------------
    // The thumbnail cache

    @Test
    public void thumbnailMadeOnceIsReadBackFromTheCache() throws Exception {
        File picture = new File(storage, "cached-pic.png");
        png(picture, Color.BLUE, T0);
        MainActivity main = Start.open(8);
        Start.idle();
        // The cache file path is the cache folder plus the picture's absolute path, so two
        // pictures of the same name in different folders get different cache files.
        File cached = new File(app.getCacheDir(), picture.getPath());
        assertTrue("the thumbnail is cached under the picture's path", cached.exists());
        assertEquals(Color.BLUE, centre(thumbnail(main, picture)));
        // The cache file's time is kept to prove that the later listing reads the thumbnail
        // instead of making it again.
        long made = cached.lastModified();

        // The picture changes on disk; a new listing (a search) shows the cached thumbnail.
        png(picture, Color.RED, T0);
        SearchView search = searchView(main);
        search.setIconified(false);
        // The search makes a new listing, yet the thumbnail stays blue and the cache file's time
        // stays the same, so it came from the cache.
        search.setQuery("cached-pic", true);
        Start.idle();
        assertEquals(List.of("cached-pic.png"), labels(main));
        assertEquals(Color.BLUE, centre(thumbnail(main, picture)));
        assertEquals(made, cached.lastModified());

        // A picture of the same name in another folder has a thumbnail of its own
        File namesake = new File(storage, "Other/cached-pic.png");
        png(namesake, Color.GREEN, T0);
        // This query matches both cached-pic.png files, and `Start.await` waits until the
        // namesake's thumbnail has been written to its own cache file.
        search.setQuery("cached-pic.", true);
        Start.await(() -> new File(app.getCacheDir(), namesake.getPath()).exists());
        Start.idle();
        assertEquals(Color.GREEN, centre(thumbnail(main, namesake)));
        assertEquals(Color.BLUE, centre(thumbnail(main, picture)));
    }

    // ---------------------------------------------------------------------------------------
    // Helpers

    /** Three pictures in the imported folder: a oldest, c newest. */
    private String[] importedPictures() throws IOException {
        // Same folder as the other imported files, with times one minute apart: a oldest, c
        // newest.
        File folder = new File(storage, "DCIM/SharedFolder");
        File a = new File(folder, "a.png");
        File b = new File(folder, "b.png");
        File c = new File(folder, "c.png");
        // Each picture has its own colour, so a thumbnail or page can be matched to its file by
        // colour.
        png(a, Color.RED, T0);
        png(b, Color.GREEN, T0 + MINUTE);
        png(c, Color.BLUE, T0 + 2 * MINUTE);
        return new String[]{a.getPath(), b.getPath(), c.getPath()};
    }

    private static void png(File file, int color, long modified) throws IOException {
        // `Start.picture` writes a 64 by 48 picture of one colour, and its time is set afterwards
        // because writing sets it to now.
        Start.picture(file, 64, 48, color).setLastModified(modified);
    }

    /** A file that holds its name. */
    private static File file(File file, long modified) throws IOException {
        // The content is the file's name, so each file has distinct content and the time is set
        // after the write.
        write(file, file.getName()).setLastModified(modified);
        return file;
    }

    /** Starts the viewer with the intent the tile sent, as the system would, and lets it settle. */
    private static PictureViewerActivity openViewer(Intent intent) throws InterruptedException {
        // `setup()` takes the activity through its start-up states, and `later(1500)` gives the
        // pages time to load their pictures.
        PictureViewerActivity viewer = Robolectric.buildActivity(PictureViewerActivity.class, intent).setup().get();
        later(1500);
        return viewer;
    }

    private static String shownPath(PictureViewerActivity viewer) {
        ViewPager pager = viewer.findViewById(R.id.viewPager);
        // Reads the path that the adapter holds for the current page, so the checks do not depend
        // on what the page draws.
        return ((PictureViewerActivity.ViewPagerAdapter) pager.getAdapter()).getImagePath(pager.getCurrentItem());
    }

    /** The picture on the current page of the viewer. */
    private static Drawable pageImage(PictureViewerActivity viewer) {
        ViewPager pager = viewer.findViewById(R.id.viewPager);
        // Looks up the fragment for the current page and returns the drawable in its image view,
        // which is null when no picture was loaded.
        Fragment page = ((PictureViewerActivity.ViewPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
        return ((ImageView) page.getView().findViewById(R.id.image)).getDrawable();
    }

    private static String snackbarText(PictureViewerActivity viewer) {
        // Looks the snackbar up in the window's view tree by the Material library's id and returns
        // null when none is shown.
        TextView text = viewer.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    private static View snackbarAction(PictureViewerActivity viewer) {
        return viewer.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_action);
    }

    private static void assertViewIntent(Intent intent, File file, String type) {
        assertNotNull(intent);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(type, intent.getType());
        assertEquals("com.mirino.filemanager.provider", intent.getData().getAuthority());
        assertEquals(file.getName(), intent.getData().getLastPathSegment());
    }

    /** The tile a user taps for the path: the view tagged with it that takes clicks. */
    private static View tile(View root, String path) {
        // Returns the first view tagged with the path that takes clicks and is shown, so any
        // tagged child that ignores clicks is skipped.
        View found = find(root, view -> path.equals(view.getTag()) && view.hasOnClickListeners() && view.isShown());
        assertNotNull("no tile for " + path, found);
        return found;
    }

    /** The names on the tiles of the current tab, in the order the list shows them. */
    private static List<String> labels(MainActivity main) {
        // Every position must be laid out on screen to be read, and the large w960dp-h600dp screen
        // set on the class leaves room for these short lists.
        RecyclerView list = currentTab(main).findViewById(R.id.recyclerView);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            assertNotNull("tile " + i + " is not on screen", holder);
            TextView label = holder.itemView.findViewById(R.id.fileLabel);
            // File tiles carry fileLabel and folder tiles carry folderLabel, so the other id is
            // tried when the first is missing.
            if (label == null) label = holder.itemView.findViewById(R.id.folderLabel);
            labels.add(label.getText().toString());
        }
        return labels;
    }

    private static ImageView thumbnail(MainActivity main, File picture) {
        return tile(currentTab(main), picture.getPath()).findViewById(R.id.thumbnail);
    }

    private static SearchView searchView(MainActivity main) {
        // The search field is the action view of the search menu item.
        return (SearchView) main.getMenu().findItem(R.id.menu_item_search).getActionView();
    }

    /** Taps the sort button in the action bar and returns the popup's row with the text. */
    private static View sortRow(MainActivity main, String text) throws InterruptedException {
        View sortButton = main.findViewById(R.id.menu_item_sort);
        assertNotNull("no sort button in the action bar", sortButton);
        sortButton.performClick();
        Start.idle();
        // Takes the latest popup the application shows and looks through the rows of the first
        // ListView in it.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull("no sort popup", popup);
        assertTrue(popup.isShowing());
        ListView rows = first(popup.getContentView(), ListView.class);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            TextView label = row.findViewById(R.id.tv_sort_label);
            // Rows without tv_sort_label are read from text1, as the Clear row may use a plain
            // layout.
            if (label == null) label = row.findViewById(R.id.text1);
            if (text.equals(label.getText().toString())) return row;
        }
        // Fails the test when no row carries the text.
        throw new AssertionError("no row " + text + " in the sort popup");
    }

    private String sortPref() {
        // Returns the stored sort choice, or null when none is stored.
        return SharedPref.getInstance(app).getSharedPreferences().getString("explorer_sort", null);
    }
}
