package com.mirino.filemanager;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.mirino.filemanager.async.ReceiveResponseWindowsAsyncTask;
import com.mirino.filemanager.db.RealmHelper;
import com.mirino.filemanager.db.SharedPref;
import com.mirino.filemanager.fragments.SideBar;
import com.mirino.filemanager.interfaces.ManagerFragment;
import com.mirino.filemanager.managers.DataManager;
import com.mirino.filemanager.receiver.AppClickReceiver;
import com.mirino.filemanager.utils.AsyncManager;
import com.mirino.filemanager.utils.Constants;
import com.mirino.filemanager.utils.MediaLibrary;
import com.mirino.filemanager.utils.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * The README's start command: does what the host does. It runs MainActivity with the launcher's
 * intent (the system property side_bar_option picks another screen), grants the storage
 * permissions as a user would, plays the media scanner's finished broadcast, runs the main looper
 * until idle, prints the texts on screen and writes target/start-screen.png.
 * <p>
 * The tests start here too, and share the support below: a fresh start of the app's statics,
 * waiting for the main looper, files, and finding views on screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h600dp")
public class Start {

    @Test
    public void start() throws Exception {
        String option = System.getProperty("side_bar_option");
        MainActivity activity = open(option == null ? null : Integer.parseInt(option));
        View root = activity.getWindow().getDecorView();
        shownTexts(root).forEach(System.out::println);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/start-screen.png");
    }

    /** Opens MainActivity as the launcher and the system do; the tests of the screens start here too. */
    static MainActivity open(Integer sideBarOption) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (sideBarOption != null) {
            intent.putExtra("side_bar_option", sideBarOption.intValue());
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED,
                Uri.fromFile(Environment.getExternalStorageDirectory())));
        idle();
        return activity;
    }

    // Support for the tests

    /**
     * Robolectric keeps static fields between tests: the app's singletons and flags start afresh,
     * as in a new process, on a device with its external storage mounted.
     */
    static void reset() {
        ReflectionHelpers.setStaticField(Util.class, "mInstance", null);
        ReflectionHelpers.setStaticField(SharedPref.class, "instance", null);
        ReflectionHelpers.setStaticField(RealmHelper.class, "realmConfig", null);
        ReflectionHelpers.setStaticField(MediaLibrary.class, "mInstance", null);
        ReflectionHelpers.setStaticField(DataManager.class, "sInstance", null);
        ReflectionHelpers.setStaticField(AsyncManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(SideBar.class, "instance", null);
        ReflectionHelpers.setStaticField(MainActivity.class, "instance", null);
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        ReflectionHelpers.setStaticField(AppClickReceiver.class, "previousAppPkg", "");
        Constants.IS_PICK_FROM_WINDOWS = false;
        ReceiveResponseWindowsAsyncTask.pDialog = null;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Background scans post back to the main looper: idle it until they have had their turn. */
    static void idle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, letting background work go on, until the condition holds (30 s at most). */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("timed out", i < 600);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper for the given time, as the clock moves on. */
    static void later(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        idle();
    }

    static File write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    static void delete(File file) throws IOException {
        File[] children = file.listFiles();
        for (File child : children == null ? new File[0] : children) {
            delete(child);
        }
        Files.delete(file.toPath());
    }

    /** Writes a picture of one colour: a PNG if the name ends in .png (which ignores the quality), else a JPEG. */
    static File picture(File file, int width, int height, int color) throws IOException {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(file.getName().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** The colour at the middle of the image a view shows, with JPEG's small drift rounded off. */
    static int centre(ImageView view) {
        Drawable drawable = view.getDrawable();
        assertTrue("no picture shown: " + drawable, drawable instanceof BitmapDrawable);
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        return Color.rgb(round(Color.red(pixel)), round(Color.green(pixel)), round(Color.blue(pixel)));
    }

    private static int round(int channel) {
        return channel < 64 ? 0 : channel > 191 ? 255 : channel;
    }

    /** Another app on the device that takes pictures sent with the action. */
    static ComponentName target(String packageName, String action) {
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

    /** The page of the tab manager in the details pane now on screen. */
    static View currentTab(MainActivity activity) {
        Fragment manager = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_details_container);
        ViewPager pager = ((ManagerFragment) manager).getViewPager();
        Fragment tab = ((FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
        return tab.getView();
    }

    /** The view and the views under it, depth first; if visibleOnly, none under a view that is not VISIBLE. */
    static List<View> views(View view, boolean visibleOnly) {
        List<View> views = new ArrayList<>();
        if (visibleOnly && view.getVisibility() != View.VISIBLE) {
            return views;
        }
        views.add(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            views.addAll(views(((ViewGroup) view).getChildAt(i), visibleOnly));
        }
        return views;
    }

    /** The first view, depth first from the view itself, that passes the test, or null. */
    static View find(View view, Predicate<View> test) {
        return views(view, false).stream().filter(test).findFirst().orElse(null);
    }

    /** The first view of the type, depth first from the view itself, or null. */
    static <T extends View> T first(View view, Class<T> type) {
        return type.cast(find(view, type::isInstance));
    }

    /** The texts of the TextViews a user sees under the view. */
    static List<String> shownTexts(View view) {
        List<String> texts = new ArrayList<>();
        for (View shown : views(view, true)) {
            if (shown instanceof TextView && ((TextView) shown).getText().length() > 0) {
                texts.add(((TextView) shown).getText().toString());
            }
        }
        return texts;
    }
}
