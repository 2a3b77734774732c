/*
 * Tests multi-select on the list of imported files and the contextual action bar it brings up.
 * Each test writes small pictures into DCIM/SharedFolder, opens the screen with Start.open(3) or
 * the default screen, and acts only through the views: long-presses and taps on tiles, the side
 * bar's Export button, and items of the bar's menu. The private helpers read the selection from
 * the screen itself: selecting is true while the ActionBarContextView is visible, title reads its
 * "n selected" text, actionMenu and actionView reach its items, and tile finds a file's list item
 * by the path in its tag. Started activities are read from the Robolectric shadow, so sharing and
 * exporting are checked through the intents they send.
 */
package com.mirino.filemanager;

import static com.mirino.filemanager.Start.currentTab;
import static com.mirino.filemanager.Start.find;
import static com.mirino.filemanager.Start.first;
import static com.mirino.filemanager.Start.target;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcelable;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.ActionBarContextView;
import androidx.appcompat.widget.ActionMenuView;
import androidx.recyclerview.widget.RecyclerView;

import com.mirino.filemanager.db.RealmHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Multi-select on a tab of Imported files, and what the selection's action bar does with it:
 * share, delete with Undo, export to the PC. Files are made in the imported folder on external
 * storage, the screen is opened as the launcher does, and everything else goes through the
 * screen: long-presses, taps, the side bar's Export button and the action bar's items.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h600dp")
public class SelectionTest {

    /**
     * The imported folder under external storage that the app lists on the Imported files screen.
     */
    private File folder;
    /**
     * Files this test wrote, removed after it.
     */
    private final List<File> made = new ArrayList<>();

    @Before
    public void setUp() {
        Start.reset();
        folder = new File(Environment.getExternalStorageDirectory(), "DCIM/SharedFolder");
        // Created up front so the folder exists before any picture is written.
        folder.mkdirs();
    }

    @After
    public void tearDown() {
        for (File file : made) {
            // The result is ignored: a file the delete test already removed just returns false.
            file.delete();
        }
        // This test's activity and side bar are not left to the next test class
        Start.reset();
    }

    // 1. Multi-select

    @Test
    public void longPressStartsSelectionTapsToggleSelectAllAndCancelClear() throws Exception {
        File a = picture("select_a.png");
        File b = picture("select_b.png");
        File c = picture("select_c.png");
        MainActivity activity = Start.open(3);

        // A long press starts the selection with that one tile and shows its check mark.
        assertTrue(tile(activity, a).performLongClick());
        Start.idle();
        assertEquals(activity.getString(R.string.n_selected, 1), title(activity));
        assertEquals(View.VISIBLE, tile(activity, a).findViewById(R.id.check).getVisibility());

        // While selecting, a tap toggles the tile and opens nothing
        assertTrue(tile(activity, b).performClick());
        assertEquals(activity.getString(R.string.n_selected, 2), title(activity));
        tile(activity, a).performClick();
        assertEquals(activity.getString(R.string.n_selected, 1), title(activity));
        // Null: none of the taps started an activity.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Select all picks the three files of the tab, whatever was selected before.
        assertTrue(actionMenu(activity).performIdentifierAction(R.id.selectAll, 0));
        Start.idle();
        assertEquals(activity.getString(R.string.n_selected, 3), title(activity));

        // Cancel ends the selection and clears it: the Export button below starts from none
        assertTrue(actionMenu(activity).performIdentifierAction(R.id.actionCancel, 0));
        Start.idle();
        assertFalse(selecting(activity));
        assertEquals(View.GONE, tile(activity, a).findViewById(R.id.check).getVisibility());

        // The side bar's Export button starts the selection too; a tap then selects.
        View export = activity.findViewById(R.id.buttonExport);
        // Enabled because the tab on screen has files.
        assertTrue(export.isEnabled());
        export.performClick();
        Start.idle();
        assertTrue(selecting(activity));
        tile(activity, c).performClick();
        assertEquals(activity.getString(R.string.n_selected, 1), title(activity));
    }

    // 2. Share

    @Test
    public void shareToTheOnlyTargetGoesStraightToIt() throws Exception {
        File a = picture("share_a.png");
        File b = picture("share_b.png");
        // The only app registered for ACTION_SEND_MULTIPLE with images; two files are selected, so
        // the multiple-send action is used.
        ComponentName mail = target("org.example.mail", Intent.ACTION_SEND_MULTIPLE);
        MainActivity activity = Start.open(3);

        tile(activity, a).performLongClick();
        tile(activity, b).performClick();
        Start.idle();
        // Share lives inside the custom action view of the actions item, not as a menu item of its
        // own.
        View share = actionView(activity, R.id.actions).findViewById(R.id.share);
        assertEquals(View.VISIBLE, share.getVisibility());
        share.performClick();

        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.getAction());
        // The component is set on the intent itself, meaning no chooser came between.
        assertEquals(mail, sent.getComponent());
        List<Uri> streams = sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, streams.size());
        // Streams come in the order the files were selected, a before b.
        assertSharedUri(a, streams.get(0));
        assertSharedUri(b, streams.get(1));
    }

    @Test
    public void shareWithSeveralTargetsGoesThroughAChooser() throws Exception {
        File a = picture("chooser_a.png");
        // Two apps take ACTION_SEND, the action used for one file, so there is a choice.
        ComponentName mail = target("org.example.mail", Intent.ACTION_SEND);
        ComponentName chat = target("org.example.chat", Intent.ACTION_SEND);
        MainActivity activity = Start.open(3);

        tile(activity, a).performLongClick();
        Start.idle();
        View share = actionView(activity, R.id.actions).findViewById(R.id.share);
        assertEquals(View.VISIBLE, share.getVisibility());
        share.performClick();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chooser carries one target in EXTRA_INTENT and the others in EXTRA_INITIAL_INTENTS:
        // here one plus one, one for each app.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent first = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Parcelable[] others = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals(1, others.length);
        List<ComponentName> targets = new ArrayList<>();
        for (Intent intent : new Intent[]{first, (Intent) others[0]}) {
            assertEquals(Intent.ACTION_SEND, intent.getAction());
            assertSharedUri(a, intent.getParcelableExtra(Intent.EXTRA_STREAM));
            // Which app comes first is not fixed, so the components are gathered and checked with
            // contains.
            targets.add(intent.getComponent());
        }
        assertTrue(targets.contains(mail));
        assertTrue(targets.contains(chat));
    }

    @Test
    public void selectionMarksEveryTileOfAGroupThatShowsWhole() throws Exception {
        List<File> five = new ArrayList<>();
        for (int i = 1; i <= 5; i++) {
            // Five pictures make a group that shows every tile, with no count tile hiding any.
            five.add(picture("group_" + i + ".png"));
        }
        MainActivity activity = Start.open(null); // Recently added: one group of five, no "+N" tile

        // One long press must mark all five tiles of the group, checked file by file.
        tile(activity, five.get(0)).performLongClick();
        Start.idle();
        for (File file : five) {
            assertEquals(file.getName(), View.VISIBLE, tile(activity, file).findViewById(R.id.check).getVisibility());
        }
    }

    // 3. Delete with Undo

    @Test
    public void deleteOffersUndoAndDeletesWhenTheSnackbarCloses() throws Exception {
        File a = picture("delete_a.png");
        File b = picture("delete_b.png");
        File c = picture("delete_c.png");
        MainActivity activity = Start.open(3);

        tile(activity, a).performLongClick();
        tile(activity, b).performClick();
        // Delete ends the selection and shows a snackbar counting the files; the tiles go at once.
        actionView(activity, R.id.actions).findViewById(R.id.delete).performClick();
        Start.idle();
        assertFalse(selecting(activity));
        assertEquals(activity.getString(R.string.n_deleted, 2), snackbarText(activity));
        assertNull(tile(activity, a));
        assertNull(tile(activity, b));
        assertNotNull(tile(activity, c));

        // Undo brings both back
        activity.findViewById(R.id.snackbar_action).performClick();
        Start.idle();
        assertNotNull(tile(activity, a));
        assertNotNull(tile(activity, b));
        // The files are still on disk: deleting waits for the snackbar to close.
        assertTrue(a.exists() && b.exists());

        // Deleted again, and the snackbar runs out without Undo
        tile(activity, a).performLongClick();
        actionView(activity, R.id.actions).findViewById(R.id.delete).performClick();
        Start.idle();
        assertEquals(activity.getString(R.string.n_deleted, 1), snackbarText(activity));
        // Ten seconds is past the snackbar's time on screen, so it closes by itself and the delete
        // goes through.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Start.idle();
        assertNull(activity.findViewById(R.id.snackbar_text));
        assertFalse(a.exists());
        // The media record is gone from the database as well as the file.
        assertFalse(new RealmHelper(activity).doesMediaExists(a.getPath()));
        assertNull(tile(activity, a));
        // The undone file is untouched, on disk, in the database and on screen.
        assertTrue(b.exists() && new RealmHelper(activity).doesMediaExists(b.getPath()));
        assertNotNull(tile(activity, b));

        // A delete while the last one's snackbar shows closes it: only that snackbar's file goes
        tile(activity, b).performLongClick();
        actionView(activity, R.id.actions).findViewById(R.id.delete).performClick();
        Start.idle();
        tile(activity, c).performLongClick();
        actionView(activity, R.id.actions).findViewById(R.id.delete).performClick();
        // Only one second: b's snackbar was closed by the second delete, while c's is still
        // showing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Start.idle();
        assertFalse(b.exists());
        assertTrue("c waits for its own snackbar", c.exists());
    }

    // 4. Export to the PC

    @Test
    public void exportStartsSendingTheSelectedPaths() throws Exception {
        File a = picture("export_a.png");
        File b = picture("export_b.png");
        MainActivity activity = Start.open(3);

        // b is selected first, and the paths sent keep that order: b, then a.
        tile(activity, b).performLongClick();
        tile(activity, a).performClick();
        Start.idle();
        assertTrue(actionMenu(activity).findItem(R.id.actionSave).isVisible());
        // Its label reads on its white background
        assertEquals(activity.getColor(R.color.colorPrimary), ((TextView) actionView(activity, R.id.actionSave)).getCurrentTextColor());
        actionView(activity, R.id.actionSave).performClick();
        Start.idle();

        Intent sent = shadowOf(activity).getNextStartedActivity();
        // Export starts SendToWindowsActivity with the selected paths in the file_path extra, then
        // ends the selection.
        assertEquals(new ComponentName(activity, SendToWindowsActivity.class), sent.getComponent());
        assertArrayEquals(new String[]{b.getPath(), a.getPath()}, sent.getStringArrayExtra("file_path"));
        assertFalse(selecting(activity));
    }

    // ----------------------------------------------------------------------------------------

    private static void assertSharedUri(File file, Uri uri) {
        // A content URI from the app's file provider authority, ending in the file name.
        assertEquals("content", uri.getScheme());
        assertEquals("com.mirino.filemanager.provider", uri.getAuthority());
        assertEquals(file.getName(), uri.getLastPathSegment());
    }

    private static String snackbarText(MainActivity activity) {
        // The Material snackbar's text view; none found means no snackbar is showing.
        TextView text = activity.findViewById(R.id.snackbar_text);
        assertNotNull("no snackbar", text);
        return text.getText().toString();
    }

    private static View actionView(MainActivity activity, int id) {
        // Items with a custom view are clicked through that view, not through the menu item.
        return actionMenu(activity).findItem(id).getActionView();
    }

    private File picture(String name) throws IOException {
        // A 16 by 16 picture of one colour, recorded for deletion after the test.
        File file = Start.picture(new File(folder, name), 16, 16, 0xff3366cc);
        made.add(file);
        return file;
    }

    /** The tile of the file on the tab now on screen, or null. */
    private static View tile(MainActivity activity, File file) {
        // A tile is a direct child of the RecyclerView with the file's path as its tag; the parent
        // check leaves out inner views that may carry the same tag.
        return find(currentTab(activity), view -> file.getPath().equals(view.getTag()) && view.getParent() instanceof RecyclerView);
    }

    private static ActionBarContextView contextBar(MainActivity activity) {
        // The context bar appears under the decor view once the selection's action mode starts.
        return first(activity.getWindow().getDecorView(), ActionBarContextView.class);
    }

    private static boolean selecting(MainActivity activity) {
        ActionBarContextView bar = contextBar(activity);
        // The bar can stay in the view tree after the selection ends, so its visibility is what
        // counts.
        return bar != null && bar.getVisibility() == View.VISIBLE;
    }

    private static String title(MainActivity activity) {
        assertTrue(selecting(activity));
        // Asserts a selection first; the bar's title holds the selected count.
        return String.valueOf(contextBar(activity).getTitle());
    }

    private static Menu actionMenu(MainActivity activity) {
        // The menu of the first ActionMenuView inside the context bar holds the selection's items.
        return first(contextBar(activity), ActionMenuView.class).getMenu();
    }
}
