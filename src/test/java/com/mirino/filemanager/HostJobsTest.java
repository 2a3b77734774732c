/*
 * Runs the app's host, PC, phone and root-shell flows end to end under Robolectric. Each test
 * starts an entry point (an activity, a receiver or a service), then calls runNextService in the
 * order the services are expected to start; runNextService takes the next started service, asserts
 * its class and runs it. State shared across steps is the pc folder, published through the
 * "pc.folder" system property, the device's external storage and the host share under /mnt. Steps
 * that finish later are followed by Start.await on a condition.
 */
package com.mirino.filemanager;

import static com.mirino.filemanager.Manifest.permission.C2D_MESSAGE;
import static com.mirino.filemanager.Start.await;
import static com.mirino.filemanager.Start.delete;
import static com.mirino.filemanager.Start.read;
import static com.mirino.filemanager.Start.shownTexts;
import static com.mirino.filemanager.Start.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;

import com.mirino.BstCommandProcessor.BstCommandProcessorService;
import com.mirino.filemanager.db.RealmHelper;
import com.mirino.filemanager.db.SharedPref;
import com.mirino.filemanager.fragments.ImportMediaTabManager;
import com.mirino.filemanager.fragments.SideBar;
import com.mirino.filemanager.receiver.AppClickReceiver;
import com.mirino.filemanager.receiver.FileDroppedReceiver;
import com.mirino.filemanager.service.AppClickService;
import com.mirino.filemanager.service.BlueStacksSendToWindowsService;
import com.mirino.filemanager.service.GetExporFolderFromWindowsService;
import com.mirino.filemanager.service.GetFileFromPhone;
import com.mirino.filemanager.service.GetFilesFromWindowsService;
import com.mirino.filemanager.utils.Constants;
import com.mirino.filemanager.utils.Util;
import com.mirino.phone.PhoneFileSender;
import com.mirino.utils.Rooted;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The jobs that go through the host: its command service (stubs/com/mirino/BstCommandProcessor,
 * with a temporary folder playing the PC), the root shell (stubs/su, installed by
 * stubs/install.sh) and a phone (stubs/com/mirino/phone). The tests play the system's part by
 * running each service that was started.
 */
@RunWith(RobolectricTestRunner.class)
public class HostJobsTest {

    /**
     * JUnit makes a fresh folder for each test and deletes it afterwards; setUp hands its path to
     * the host through a system property.
     */
    @Rule
    public TemporaryFolder pc = new TemporaryFolder();

    private Application app;
    private File storage;
    private File shared;
    /**
     * Names already in the share before the test, so tearDown removes only what the test added.
     */
    private List<String> sharedBefore;
    /**
     * True only when this test created the share, so only then does tearDown remove it.
     */
    private boolean sharedMade;

    @Before
    public void setUp() {
        // Called first, since the storage set up below depends on Start.reset having mounted it.
        Start.reset();
        app = RuntimeEnvironment.getApplication();
        System.setProperty("pc.folder", pc.getRoot().getPath());
        // A device's storage: mounted (by Start.reset), with a DCIM folder and room to spare
        storage = Environment.getExternalStorageDirectory();
        new File(storage, "DCIM").mkdirs();
        // Sets total, free and available blocks all to 1 << 20 = 1048576, so no copy fails for
        // lack of space.
        ShadowStatFs.registerStats(storage, 1 << 20, 1 << 20, 1 << 20);
        // The host's share; what a test adds to it is removed afterwards
        shared = new File("/mnt/" + Util.sharedFolderName(app) + "/BstSharedFolder");
        // mkdirs returns false when the folder already exists, which leaves sharedMade false and
        // the folder in place.
        sharedMade = shared.mkdirs();
        sharedBefore = Arrays.asList(shared.list());
    }

    @After
    public void tearDown() throws IOException {
        // Cleared so a later test never sees the path of a deleted folder.
        System.clearProperty("pc.folder");
        for (File file : shared.listFiles()) {
            if (!sharedBefore.contains(file.getName())) {
                delete(file);
            }
        }
        if (sharedMade) {
            // delete only removes an empty directory, so it is called after the added files are
            // gone; the parent /mnt folder is then removed the same way.
            shared.delete();
            shared.getParentFile().delete();
        }
    }

    // 1. Send to PC

    @Test
    public void sendOneFileReachesThePc() throws Exception {
        Uri stream = Uri.fromFile(write(new File(storage, "Download/one.txt"), "one"));
        sendToPc(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, stream));
        // The file reaches the PC under its own name.
        assertEquals("one", read(new File(pc.getRoot(), "one.txt")));
    }

    @Test
    public void sendTwoFilesReachesThePc() throws Exception {
        ArrayList<Uri> streams = new ArrayList<>(Arrays.asList(
                Uri.fromFile(write(new File(storage, "Download/two.txt"), "two")),
                Uri.fromFile(write(new File(storage, "Download/three.txt"), "three"))));
        sendToPc(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/plain").putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams));
        assertEquals("two", read(new File(pc.getRoot(), "two.txt")));
        assertEquals("three", read(new File(pc.getRoot(), "three.txt")));
    }

    @Test
    public void sendToPcWithoutPathsEnds() {
        // With no "file_path" extra the activity finishes in onCreate, and launch then destroys
        // it.
        assertTrue(launch(SendToWindowsActivity.class, new Intent()).isDestroyed());
    }

    @Test
    public void sendToPcWaitsOnceAcrossAPause() {
        // One dialog and exactly one started service after pause and resume show that resuming
        // does not repeat the wait or the request.
        Robolectric.buildActivity(SendToWindowsActivity.class, new Intent().putExtra("file_path", new String[]{"/x"}))
                .setup().pause().resume();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertNotNull(shadowOf(app).getNextStartedService());
        // getNextStartedService consumes each start, so null here means no second start.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void exportGivesFilesOfOneNameNamesOfTheirOwn() throws Exception {
        // The order matters: A/photo.jpg comes first, then C/photo1.jpg, then B/photo.jpg, so the
        // third file finds both photo.jpg and photo1.jpg already taken.
        String[] paths = {write(new File(storage, "A/photo.jpg"), "a").getPath(), write(new File(storage, "C/photo1.jpg"), "c").getPath(),
                write(new File(storage, "B/photo.jpg"), "b").getPath(), write(new File(storage, "A/notes"), "notes a").getPath(),
                write(new File(storage, "B/notes"), "notes b").getPath()};
        launch(SendToWindowsActivity.class, new Intent().putExtra("file_path", paths));
        // The same three services run in this order for every send: the host's command service,
        // the export folder service, then the command service again.
        runNextService(BstCommandProcessorService.class);
        runNextService(GetExporFolderFromWindowsService.class);
        runNextService(BstCommandProcessorService.class);
        assertEquals("a", read(new File(pc.getRoot(), "photo.jpg")));
        assertEquals("c", read(new File(pc.getRoot(), "photo1.jpg")));
        // B's photo.jpg gets photo2.jpg, since photo1.jpg was taken by C's file, which kept its
        // own name.
        assertEquals("b", read(new File(pc.getRoot(), "photo2.jpg")));
        assertEquals("notes a", read(new File(pc.getRoot(), "notes")));
        // A name with no extension gets the number appended at its end: notes becomes notes1.
        assertEquals("notes b", read(new File(pc.getRoot(), "notes1")));
    }

    /**
     * Follows one share: the sharer activity starts BlueStacksSendToWindowsService, which starts
     * SendToWindowsActivity; that activity is launched with the started intent and driven through
     * the three export services until it finishes.
     */
    private void sendToPc(Intent share) throws Exception {
        launch(BlueStacksFileSharerActivity.class, share);
        runNextService(BlueStacksSendToWindowsService.class);
        Intent[] next = new Intent[1];
        // A one-element array, because the lambda can only capture effectively final locals and
        // must store the intent it fetches.
        await(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        Activity sendToWindows = launch(SendToWindowsActivity.class, next[0]);
        runNextService(BstCommandProcessorService.class);
        runNextService(GetExporFolderFromWindowsService.class);
        runNextService(BstCommandProcessorService.class);
        await(sendToWindows::isFinishing);
    }

    // 2. Import from PC

    @Test
    public void importFromPcLandsInImportedFiles() throws Exception {
        write(new File(pc.getRoot(), "a.txt"), "A");
        write(new File(pc.getRoot(), "b.txt"), "B");
        // Granted before MainActivity is built, so it holds both permissions from its first step.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The side bar's view exists only once MainActivity's fragments have been created.
        await(() -> SideBar.getInstance().getView() != null);
        SideBar.getInstance().getView().findViewById(R.id.buttonImport).performClick();
        String folder = runImport();
        runNextService(BstCommandProcessorService.class);
        // The host keys import status by folder name; 0 is what a successful import records here,
        // while the failing cases below expect 11.
        assertEquals(0, (int) BstCommandProcessorService.importStatus.get(folder));
        assertEquals("A", read(new File(storage, "DCIM/SharedFolder/a.txt")));
        assertEquals("B", read(new File(storage, "DCIM/SharedFolder/b.txt")));
        // After an import the details container holds the import tabs.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_details_container) instanceof ImportMediaTabManager);
        // Waited for, because ImportMediaTabManager builds its pager in a runnable posted from
        // onResume, after which each tab loads its own data.
        await(() -> shownTexts(main.getWindow().getDecorView()).containsAll(Arrays.asList("a.txt", "b.txt")));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(notifications).getNotification(200));
    }

    // 3. Pick for another app

    @Test
    public void pickReturnsTheCopiedFile() throws Exception {
        write(new File(pc.getRoot(), "a.txt"), "A");
        Activity picker = launch(BlueStacksFileSharerActivity.class, new Intent(Intent.ACTION_PICK).setType("*/*"));
        // Only the app itself, holding its signature permission, may hand back files
        assertTrue(shadowOf(app).getRegisteredReceivers().stream().anyMatch(receiver -> receiver.getIntentFilter()
                .hasAction(Constants.INTENT_ACTION_FILE_IMPORTED) && C2D_MESSAGE.equals(receiver.broadcastPermission)));
        runImport();
        await(picker::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Uri uri = shadowOf(picker).getResultIntent().getData();
        // The file comes back through the app's own content provider, not as a file URI.
        assertEquals("com.mirino.filemanager.provider", uri.getAuthority());
        assertEquals("a.txt", name(uri));
    }

    @Test
    public void getContentReturnsTheCopiedFiles() throws Exception {
        write(new File(pc.getRoot(), "a.txt"), "A");
        write(new File(pc.getRoot(), "b.txt"), "B");
        Activity picker = launch(BlueStacksFileSharerActivity.class, new Intent(Intent.ACTION_GET_CONTENT)
                .setType("*/*").putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true));
        runImport();
        await(picker::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        // With EXTRA_ALLOW_MULTIPLE the result carries every file as ClipData items; they are
        // compared as a set, since the test does not fix their order.
        assertEquals(2, result.getClipData().getItemCount());
        assertEquals(new HashSet<>(Arrays.asList("a.txt", "b.txt")), new HashSet<>(Arrays.asList(
                name(result.getClipData().getItemAt(0).getUri()), name(result.getClipData().getItemAt(1).getUri()))));
    }

    @Test
    public void viewRequestPicksToo() throws Exception {
        write(new File(pc.getRoot(), "a.txt"), "A");
        // A view request without a type also ends in RESULT_OK once a file is imported.
        Activity picker = launch(BlueStacksFileSharerActivity.class, new Intent(Intent.ACTION_VIEW));
        runImport();
        await(picker::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
    }

    @Test
    public void failedCopyIsNotReportedAsAnImport() throws Exception {
        write(new File(pc.getRoot(), "a.txt"), "A");
        // A plain file sits where the SharedFolder directory must be created, so the copy cannot
        // succeed.
        write(new File(storage, "DCIM/SharedFolder"), "a file where the folder should be");
        Activity picker = launch(BlueStacksFileSharerActivity.class, new Intent(Intent.ACTION_PICK).setType("*/*"));
        String folder = runImport();
        runNextService(BstCommandProcessorService.class);
        assertEquals(11, (int) BstCommandProcessorService.importStatus.get(folder));
        await(picker::isFinishing);
        // A failed copy cancels the pick instead of returning a result.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
    }

    @Test
    public void plainLaunchShowsHelp() {
        launch(BlueStacksFileSharerActivity.class, new Intent());
        AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(help.isShowing());
        // A launch with no action shows a dialog titled with the help text.
        assertEquals(app.getString(R.string.help_text), shadowOf(help).getTitle().toString());
    }

    /** The host copies the PC's files into its share and has the app import them. */
    private String runImport() throws Exception {
        // The host copies the PC's files into the share, then starts GetFilesFromWindowsService;
        // its "folder" extra is the key later used in importStatus.
        runNextService(BstCommandProcessorService.class);
        return runNextService(GetFilesFromWindowsService.class).getStringExtra("folder");
    }

    // 4. Dropped folder

    @Test
    public void droppedFolderIsImported() throws Exception {
        File folder = new File(shared, "dropped");
        write(new File(folder, "a.txt"), "A");
        // The receiver is called directly, with an intent shaped like the host's drop message.
        new FileDroppedReceiver().onReceive(app, dropped(folder.getName()));
        runNextService(BstCommandProcessorService.class);
        assertEquals(0, (int) BstCommandProcessorService.importStatus.get("dropped"));
        File copy = new File(storage, "DCIM/SharedFolder/a.txt");
        assertEquals("A", read(copy));
        await(() -> SharedPref.getInstance(app).getLastImportTime() != 0); // the import's last step
        // The copy is recorded in the app's Realm database.
        assertTrue(new RealmHelper(app).doesMediaExists(copy.getPath()));
    }

    @Test
    public void droppedFolderThatIsMissingIsReportedAsFailed() throws Exception {
        new FileDroppedReceiver().onReceive(app, dropped("missing"));
        runNextService(BstCommandProcessorService.class);
        assertEquals(11, (int) BstCommandProcessorService.importStatus.get("missing"));
        await(() -> SharedPref.getInstance(app).getLastImportTime() != 0);
    }

    @Test
    public void droppedFolderOutsideTheShareCopiesNothing() throws Exception {
        write(new File(pc.getRoot(), "a.txt"), "A");
        // The name climbs out of the share with .. segments to reach the pc folder; the check runs
        // right after onReceive, with no service run.
        new FileDroppedReceiver().onReceive(app, dropped("../../.." + pc.getRoot().getPath()));
        assertFalse(new File(storage, "DCIM/SharedFolder").exists());
    }

    private static Intent dropped(String folderName) {
        // The data extra is a JSON array holding one object with a "foldername" key.
        return new Intent().putExtra("data", "[{\"foldername\": \"" + folderName + "\"}]");
    }

    // 5. File from a phone

    @Test
    public void fileFromPhoneLandsInCompanionFolder() throws Exception {
        // The phone side serves the file written here and returns the port it listens on.
        int port = PhoneFileSender.start(write(pc.newFile(), "photo"));
        // The port travels as a String extra.
        run(new Intent(app, GetFileFromPhone.class).putExtra("server", "127.0.0.1")
                .putExtra("port", String.valueOf(port)).putExtra("file_name", "photo.jpg"));
        // The file is stored under the name from "file_name".
        assertEquals("photo", read(new File(storage, "DCIM/BlueStacksCompanion/photo.jpg")));
    }

    @Test
    public void fileFromPhoneThatFailsIsNotReportedAsCopied() throws Exception {
        int port;
        // Port 0 lets the system choose a free port; closing the socket at once leaves that port
        // with nothing listening.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        run(new Intent(app, GetFileFromPhone.class).putExtra("server", "127.0.0.1")
                .putExtra("port", String.valueOf(port)).putExtra("file_name", "photo.jpg"));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The failure is reported through notification 0 with this title.
        assertEquals("File not copied.", shadowOf(shadowOf(notifications).getNotification(0)).getContentTitle());
    }

    @Test
    public void phoneIntentWithoutServerWritesNothing() throws Exception {
        // Without "server" and "port" extras the service must not create the companion folder.
        run(new Intent(app, GetFileFromPhone.class).putExtra("file_name", "photo.jpg"));
        assertFalse(new File(storage, "DCIM/BlueStacksCompanion").exists());
    }

    // 6. App launched

    @Test
    public void appLaunchMarksTheAppForUpdate() throws Exception {
        RealmHelper realm = new RealmHelper(app);
        // Recording a scan first makes shouldUpdateAppData false, so the later true can only come
        // from the launch.
        realm.updateAppScanTimestamp("com.whatsapp");
        assertFalse(realm.shouldUpdateAppData("com.whatsapp"));
        new AppClickReceiver().onReceive(app, new Intent().putExtra("pkg", "com.whatsapp"));
        runNextService(AppClickService.class);
        assertTrue(realm.shouldUpdateAppData("com.whatsapp"));
    }

    @Test
    public void repeatedLaunchStartsTheServiceOnce() {
        new AppClickReceiver().onReceive(app, new Intent().putExtra("pkg", "com.whatsapp"));
        new AppClickReceiver().onReceive(app, new Intent().putExtra("pkg", "com.whatsapp"));
        // Two launches of one package start AppClickService only once.
        assertNotNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void launchOfAnUnknownAppStartsNothing() {
        new AppClickReceiver().onReceive(app, new Intent().putExtra("pkg", "com.example.none"));
        // A package that is not known to the app starts no service.
        assertNull(shadowOf(app).getNextStartedService());
    }

    // 7. The root shell

    @Test
    public void rootShellReturnsOutputsLargerThanAPipeHolds() throws Exception {
        // Runs the shell on its own thread so get can limit it to 30 seconds; shutdownNow in
        // finally interrupts it if it is still running.
        ExecutorService shell = Executors.newSingleThreadExecutor();
        try {
            // The first command writes 200000 'x' characters to standard output, the second 100000
            // 'y' characters to standard error; both exceed the 64 KiB a Linux pipe buffers by
            // default, so both streams must be read while the shell runs.
            JSONObject result = new JSONObject(shell.submit(() -> Rooted.exec(new String[]{"head -c 200000 /dev/zero | tr '\\0' x",
                    "head -c 100000 /dev/zero | tr '\\0' y >&2"})).get(30, TimeUnit.SECONDS));
            // Rooted.exec returns JSON holding standard output under out_string and standard error
            // under error_string.
            assertEquals(200000, result.getString("out_string").length());
            assertEquals(100000, result.getString("error_string").length());
        } finally {
            shell.shutdownNow();
        }
    }

    // The system's part

    /** Starts an activity as the system does: one that finishes in onCreate is destroyed at once. */
    private static <T extends Activity> T launch(Class<T> cls, Intent intent) {
        // Only onCreate runs first, so an activity that finishes there is destroyed instead of
        // being started and resumed.
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).create();
        if (controller.get().isFinishing()) {
            controller.destroy();
        } else {
            controller.start().postCreate(null).resume().visible();
        }
        return controller.get();
    }

    /** Waits for the app or the host to start a service of this class, runs it and returns its intent. */
    private Intent runNextService(Class<? extends Service> cls) throws Exception {
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(app).getNextStartedService()) != null);
        // A service of the wrong class fails here, which pins down the order of the steps.
        assertEquals(cls.getName(), next[0].getComponent().getClassName());
        return run(next[0]);
    }

    /** Runs the service an intent names; an IntentService until its worker is done. */
    @SuppressWarnings("unchecked")
    private static Intent run(Intent intent) throws Exception {
        Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        // startCommand calls onStartCommand with flags 0 and start id 1.
        Service service = Robolectric.buildService(cls, intent).create().startCommand(0, 1).get();
        if (service instanceof IntentService) {
            // An IntentService does its work on a worker thread and stops itself when done, so
            // stopping marks the end of the work.
            await(() -> shadowOf(service).isStoppedBySelf());
        }
        return intent;
    }

    /** The name the app's provider gives a content URI. */
    private String name(Uri uri) {
        // try-with-resources closes the cursor even when reading the name fails.
        try (Cursor cursor = app.getContentResolver().query(uri, null, null, null, null)) {
            cursor.moveToFirst();
            return cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
        }
    }
}
