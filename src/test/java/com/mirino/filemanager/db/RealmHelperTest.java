/*
 * Robolectric tests of RealmHelper, run against files written under external storage with chosen
 * modified times. Each test gets a new helper in `setUp` and closes its realm in `tearDown`. Files
 * go in through `addMedia`, and the results are read back through `doesMediaExists`,
 * `getGalleryData`, `getAppData`, `getRecentMedia`, `getDeleteStatus`, `deleteMedia` and
 * `shouldUpdateAppData`.
 */
package com.mirino.filemanager.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import com.mirino.filemanager.model.MediaModel;
import com.mirino.filemanager.utils.Util;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RealmHelperTest {

    private static final int GALLERY = MediaModel.MEDIA_ORIGIN_GALLERY;
    private static final int IMAGE = MediaModel.MEDIA_TYPE_IMAGE;
    /**
     * The current time is cut down to whole seconds (for example 1234567 becomes 1234000), so
     * times derived from it have no leftover milliseconds.
     */
    private static final long NOW = System.currentTimeMillis() / 1000 * 1000;

    private Context context;
    private RealmHelper helper;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        helper = new RealmHelper(context);
    }

    @After
    public void tearDown() {
        // Closes the realm the helper opened, so no test leaves it open for the next.
        helper.closeRealm();
    }

    // addMedia filters

    @Test
    public void sharedFolderKeepsOnlyOtherFiles() throws IOException {
        File shared = new File("/mnt/" + Util.sharedFolderName(context) + "/BstSharedFolder");
        // The folder is outside external storage, so it is made here and removed afterwards.
        boolean made = !shared.exists();
        // `mkdirs` returns false when the folder already exists, so an existing directory is
        // accepted too.
        assertTrue(shared.mkdirs() || shared.isDirectory());
        String picture = file(new File(shared, "a.jpg"), NOW);
        String document = file(new File(shared, "b.txt"), NOW);
        try {
            // In this shared folder a picture is not recorded, but a file of the others type is.
            helper.addMedia(null, picture, GALLERY, IMAGE);
            helper.addMedia(null, document, GALLERY, MediaModel.MEDIA_TYPE_OTHERS);
            assertFalse(helper.doesMediaExists(picture));
            assertTrue(helper.doesMediaExists(document));
        } finally {
            new File(picture).delete();
            new File(document).delete();
            // The folder and its parent under /mnt are removed only when this test made them.
            if (made) {
                shared.delete();
                shared.getParentFile().delete();
            }
        }
    }

    @Test
    public void missingFileIsIgnored() {
        // The file is never written, so there is nothing on disk for `addMedia` to record.
        String path = storage("DCIM/Camera/none.jpg").getPath();
        helper.addMedia(null, path, GALLERY, IMAGE);
        assertFalse(helper.doesMediaExists(path));
    }

    @Test
    public void fileInHiddenFolderIsIgnored() throws IOException {
        // A folder whose name starts with a dot is treated as hidden, and files in it are not
        // recorded.
        String path = file(storage(".hidden/a.jpg"), NOW);
        helper.addMedia(null, path, GALLERY, IMAGE);
        assertFalse(helper.doesMediaExists(path));
    }

    @Test
    public void recordedPathIsNotAddedAgain() throws IOException {
        String path = file(storage("DCIM/Camera/a.jpg"), NOW);
        helper.addMedia(null, path, GALLERY, IMAGE);
        // The second add with another type must not replace or double the record, so one record
        // with the image type remains.
        helper.addMedia(null, path, GALLERY, MediaModel.MEDIA_TYPE_VIDEO);
        List<MediaModel> gallery = helper.getGalleryData(false);
        assertEquals(1, gallery.size());
        assertEquals(IMAGE, gallery.get(0).getMediaType());
    }

    @Test
    public void galleryFileInAppFolderIsFiledUnderTheApp() throws IOException {
        String path = file(storage("WhatsApp/Media/a.jpg"), NOW);
        // A gallery file under WhatsApp/Media is filed under the com.whatsapp package with the app
        // origin.
        helper.addMedia(null, path, GALLERY, IMAGE);
        List<MediaModel> appData = helper.getAppData("com.whatsapp", false);
        assertEquals(Arrays.asList("a.jpg"), names(appData));
        assertEquals(MediaModel.MEDIA_ORIGIN_APP, appData.get(0).getMediaOrigin());
    }

    @Test
    public void fileImportedInAnotherImportFolderIsIgnored() throws IOException {
        // A file of the same name is already in DCIM/SharedFolder, so the copy imported from the
        // other shared folder is not recorded.
        file(storage("DCIM/SharedFolder/a.jpg"), NOW);
        String path = file(storage(Util.sharedFolderName(context) + "/BstSharedFolder/a.jpg"), NOW);
        helper.addMedia(null, path, MediaModel.MEDIA_ORIGIN_IMPORT, IMAGE);
        assertFalse(helper.doesMediaExists(path));
    }

    @Test
    public void unknownAppGetsARecordStampedWithTheScanTime() throws IOException {
        String path = file(storage("Example/a.jpg"), NOW);
        // The app needs an update before its first media is added, and adding stamps it with the
        // scan time, so it needs none afterwards.
        assertTrue(helper.shouldUpdateAppData("com.example.app"));
        helper.addMedia("com.example.app", path, MediaModel.MEDIA_ORIGIN_APP, IMAGE);
        assertFalse(helper.shouldUpdateAppData("com.example.app"));
        assertEquals(Arrays.asList("a.jpg"), names(helper.getAppData("com.example.app", false)));
    }

    // deletion

    @Test
    public void softDeletedMediaIsPurgedWithItsFile() throws IOException {
        String path = file(storage("DCIM/Camera/a.jpg"), NOW);
        helper.addMedia(null, path, GALLERY, IMAGE);
        // The record is only flagged as deleted at first, and `deleteMedia(true)` then removes
        // both the flagged record and its file.
        helper.setMediaIsDeleted(path, true);
        assertTrue(helper.getDeleteStatus(path));
        helper.deleteMedia(true);
        assertFalse(helper.doesMediaExists(path));
        assertFalse(new File(path).exists());
    }

    // reads

    @Test
    public void latestAppDataHoldsEveryItemAtTheNewestTimestamp() throws IOException {
        for (String name : new String[]{"a.jpg", "b.jpg", "c.jpg"}) {
            // a.jpg is at 100000 ms, and b.jpg and c.jpg share the newer 200000 ms.
            long lastModified = name.equals("a.jpg") ? 100_000 : 200_000;
            helper.addMedia("com.example.app", file(storage("Example/" + name), lastModified), MediaModel.MEDIA_ORIGIN_APP, IMAGE);
        }
        // With latest set to true, only the items at the newest time, b.jpg and c.jpg, come back.
        assertEquals(Arrays.asList("b.jpg", "c.jpg"), names(helper.getAppData("com.example.app", true)));
    }

    @Test
    public void recentMediaIsGroupedByTimeSlotThenOrigin() throws IOException {
        // The five files from 6 to 9 minutes ago are split by where they live (app, camera,
        // pictures, shared folder), while e.jpg at 90 minutes falls in a later group.
        helper.addMedia(null, file(storage("WhatsApp/Media/d.jpg"), minutesAgo(6)), GALLERY, IMAGE);
        helper.addMedia(null, file(storage("DCIM/Camera/a.jpg"), minutesAgo(7)), GALLERY, IMAGE);
        helper.addMedia(null, file(storage("DCIM/SharedFolder/f.jpg"), minutesAgo(7.5)), GALLERY, IMAGE);
        helper.addMedia(null, file(storage("DCIM/Camera/b.jpg"), minutesAgo(8)), GALLERY, IMAGE);
        helper.addMedia(null, file(storage("Pictures/c.jpg"), minutesAgo(9)), GALLERY, IMAGE);
        helper.addMedia(null, file(storage("DCIM/Camera/e.jpg"), minutesAgo(90)), GALLERY, IMAGE);
        List<List<String>> groups = new ArrayList<>();
        for (List<MediaModel> group : helper.getRecentMedia()) {
            groups.add(names(group));
        }
        // f.jpg (7.5 minutes) comes after c.jpg (9 minutes), so the groups are not ordered by time
        // alone.
        assertEquals(Arrays.asList(Arrays.asList("d.jpg"), Arrays.asList("a.jpg", "b.jpg"), Arrays.asList("c.jpg"),
                Arrays.asList("f.jpg"), Arrays.asList("e.jpg")), groups);
    }

    private static File storage(String relativePath) {
        return new File(Environment.getExternalStorageDirectory(), relativePath);
    }

    private static long minutesAgo(double minutes) {
        // For example, `minutesAgo(7.5)` subtracts 450000 ms from NOW.
        return NOW - (long) (minutes * 60 * 1000);
    }

    /**
     * Makes a small file with the given last-modified time and returns its path.
     */
    private static String file(File file, long lastModified) throws IOException {
        // The parent folders are made first, and the time is set after the write because writing
        // sets it to now.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        file.setLastModified(lastModified);
        return file.getPath();
    }

    private static List<String> names(List<MediaModel> media) {
        List<String> names = new ArrayList<>();
        for (MediaModel item : media) {
            // Only the file name is kept, so the checks compare names without their folders.
            names.add(new File(item.getFilePath()).getName());
        }
        return names;
    }
}
