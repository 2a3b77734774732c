package com.mirino.filemanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcelable;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.ActionBarContextView;
import androidx.appcompat.widget.ActionMenuView;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.mirino.filemanager.db.RealmHelper;
import com.mirino.filemanager.db.SharedPref;
import com.mirino.filemanager.fragments.SideBar;
import com.mirino.filemanager.interfaces.ManagerFragment;
import com.mirino.filemanager.managers.DataManager;
import com.mirino.filemanager.utils.MediaLibrary;
import com.mirino.filemanager.utils.Util;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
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

    private File folder;
    private final List<File> made = new ArrayList<>();

    @Before
    public void setUp() {
        freshSingletons();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        folder = new File(Environment.getExternalStorageDirectory(), "DCIM/SharedFolder");
        folder.mkdirs();
    }

    @After
    public void tearDown() {
        for (File file : made) {
            file.delete();
        }
        freshSingletons();
    }

    /**
     * Robolectric keeps static fields between tests: the app's singletons start afresh, as in a
     * new process, and this test's activity and side bar are not left to the next test class.
     */
    private static void freshSingletons() {
        ReflectionHelpers.setStaticField(Util.class, "mInstance", null);
        ReflectionHelpers.setStaticField(SharedPref.class, "instance", null);
        ReflectionHelpers.setStaticField(RealmHelper.class, "realmConfig", null);
        ReflectionHelpers.setStaticField(MediaLibrary.class, "mInstance", null);
        ReflectionHelpers.setStaticField(DataManager.class, "sInstance", null);
        ReflectionHelpers.setStaticField(SideBar.class, "instance", null);
        ReflectionHelpers.setStaticField(MainActivity.class, "instance", null);
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
    }

    // 1. Multi-select

    @Test
    public void longPressStartsSelectionTapsToggleSelectAllAndCancelClear() throws Exception {
        File a = picture("select_a.png");
        File b = picture("select_b.png");
        File c = picture("select_c.png");
        MainActivity activity = Start.open(3);

        assertTrue(tile(activity, a).performLongClick());
        Start.idle();
        assertEquals(activity.getString(R.string.n_selected, 1), title(activity));
        assertEquals(View.VISIBLE, tile(activity, a).findViewById(R.id.check).getVisibility());

        // While selecting, a tap toggles the tile and opens nothing
        assertTrue(tile(activity, b).performClick());
        assertEquals(activity.getString(R.string.n_selected, 2), title(activity));
        tile(activity, a).performClick();
        assertEquals(activity.getString(R.string.n_selected, 1), title(activity));
        assertNull(shadowOf(activity).getNextStartedActivity());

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
        ComponentName mail = target("org.example.mail", Intent.ACTION_SEND_MULTIPLE);
        MainActivity activity = Start.open(3);

        tile(activity, a).performLongClick();
        tile(activity, b).performClick();
        Start.idle();
        View share = actionView(activity, R.id.actions).findViewById(R.id.share);
        assertEquals(View.VISIBLE, share.getVisibility());
        share.performClick();

        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.getAction());
        assertEquals(mail, sent.getComponent());
        List<Uri> streams = sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, streams.size());
        assertSharedUri(a, streams.get(0));
        assertSharedUri(b, streams.get(1));
    }

    @Test
    public void shareWithSeveralTargetsGoesThroughAChooser() throws Exception {
        File a = picture("chooser_a.png");
        ComponentName mail = target("org.example.mail", Intent.ACTION_SEND);
        ComponentName chat = target("org.example.chat", Intent.ACTION_SEND);
        MainActivity activity = Start.open(3);

        tile(activity, a).performLongClick();
        Start.idle();
        View share = actionView(activity, R.id.actions).findViewById(R.id.share);
        assertEquals(View.VISIBLE, share.getVisibility());
        share.performClick();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent first = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Parcelable[] others = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals(1, others.length);
        List<ComponentName> targets = new ArrayList<>();
        for (Intent intent : new Intent[]{first, (Intent) others[0]}) {
            assertEquals(Intent.ACTION_SEND, intent.getAction());
            assertSharedUri(a, intent.getParcelableExtra(Intent.EXTRA_STREAM));
            targets.add(intent.getComponent());
        }
        assertTrue(targets.contains(mail));
        assertTrue(targets.contains(chat));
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
        assertTrue(a.exists() && b.exists());

        // Deleted again, and the snackbar runs out without Undo
        tile(activity, a).performLongClick();
        actionView(activity, R.id.actions).findViewById(R.id.delete).performClick();
        Start.idle();
        assertEquals(activity.getString(R.string.n_deleted, 1), snackbarText(activity));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Start.idle();
        assertNull(activity.findViewById(R.id.snackbar_text));
        assertFalse(a.exists());
        assertFalse(new RealmHelper(activity).doesMediaExists(a.getPath()));
        assertNull(tile(activity, a));
        assertTrue(b.exists() && new RealmHelper(activity).doesMediaExists(b.getPath()));
        assertNotNull(tile(activity, b));
    }

    // 4. Export to the PC

    @Test
    public void exportStartsSendingTheSelectedPaths() throws Exception {
        File a = picture("export_a.png");
        File b = picture("export_b.png");
        MainActivity activity = Start.open(3);

        tile(activity, b).performLongClick();
        tile(activity, a).performClick();
        Start.idle();
        assertTrue(actionMenu(activity).findItem(R.id.actionSave).isVisible());
        actionView(activity, R.id.actionSave).performClick();
        Start.idle();

        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName(activity, SendToWindowsActivity.class), sent.getComponent());
        assertArrayEquals(new String[]{b.getPath(), a.getPath()}, sent.getStringArrayExtra("file_path"));
        assertFalse(selecting(activity));
    }

    // ----------------------------------------------------------------------------------------

    /** Another app on the device that takes pictures sent with the action. */
    private static ComponentName target(String packageName, String action) {
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        packages.installPackage(info);
        ComponentName component = new ComponentName(packageName, packageName + ".Send");
        packages.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filter.addDataType("image/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        packages.addIntentFilterForActivity(component, filter);
        return component;
    }

    private static void assertSharedUri(File file, Uri uri) {
        assertEquals("content", uri.getScheme());
        assertEquals("com.mirino.filemanager.provider", uri.getAuthority());
        assertEquals(file.getName(), uri.getLastPathSegment());
    }

    private static String snackbarText(MainActivity activity) {
        TextView text = activity.findViewById(R.id.snackbar_text);
        assertNotNull("no snackbar", text);
        return text.getText().toString();
    }

    private static View actionView(MainActivity activity, int id) {
        return actionMenu(activity).findItem(id).getActionView();
    }

    private File picture(String name) throws IOException {
        File file = new File(folder, name);
        Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        made.add(file);
        return file;
    }

    /** The page of the tab manager now on screen. */
    private static View currentTab(MainActivity activity) {
        Fragment manager = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_details_container);
        ViewPager pager = ((ManagerFragment) manager).getViewPager();
        Fragment tab = ((FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
        return tab.getView();
    }

    /** The tile of the file on the tab now on screen, or null. */
    private static View tile(MainActivity activity, File file) {
        return find(currentTab(activity), file.getPath());
    }

    private static View find(View view, String path) {
        if (path.equals(view.getTag()) && view.getParent() instanceof RecyclerView) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), path);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static ActionBarContextView contextBar(MainActivity activity) {
        return first(activity.getWindow().getDecorView(), ActionBarContextView.class);
    }

    private static <T extends View> T first(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = first(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static boolean selecting(MainActivity activity) {
        ActionBarContextView bar = contextBar(activity);
        return bar != null && bar.getVisibility() == View.VISIBLE;
    }

    private static String title(MainActivity activity) {
        assertTrue(selecting(activity));
        return String.valueOf(contextBar(activity).getTitle());
    }

    private static Menu actionMenu(MainActivity activity) {
        return first(contextBar(activity), ActionMenuView.class).getMenu();
    }
}
