// Stand-in for the host program's command service, which moves files between the PC and the app
// through /mnt/<share>/BstSharedFolder. Here a folder on this machine plays the PC: the system
// property "pc.folder", by default <java.io.tmpdir>/pc.
package com.mirino.BstCommandProcessor;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import com.mirino.filemanager.utils.Util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BstCommandProcessorService extends Service {

    /** The status each importFilesCompleted gave, by folder. */
    public static final Map<String, Integer> importStatus = new ConcurrentHashMap<>();

    public static File pcFolder() {
        return new File(System.getProperty("pc.folder", System.getProperty("java.io.tmpdir") + "/pc"));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            File shared = new File("/mnt/" + Util.sharedFolderName(this) + "/BstSharedFolder");
            String action = intent == null ? "" : String.valueOf(intent.getAction());
            if (action.equals("startImportFiles")) {
                // The user picks every file of the PC folder, or the first one for a single pick.
                File folder = Files.createTempDirectory(mkdirs(shared).toPath(), "import").toFile();
                File[] files = mkdirs(pcFolder()).listFiles(File::isFile);
                Arrays.sort(files);
                if (!intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false) && files.length > 1) {
                    files = Arrays.copyOf(files, 1);
                }
                copy(files, folder);
                startApp("GetFilesFromWindowsService", folder.getName());
            } else if (action.equals("startExportFiles")) {
                File folder = Files.createTempDirectory(mkdirs(shared).toPath(), "export").toFile();
                startApp("GetExporFolderFromWindowsService", folder.getName());
            } else if (action.equals("exportFiles")) {
                copy(new File(shared, intent.getStringExtra("folder")).listFiles(File::isFile), mkdirs(pcFolder()));
            } else if (action.equals("importFilesCompleted")) {
                importStatus.put(intent.getStringExtra("folder"), intent.getIntExtra("status", -1));
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    private void startApp(String service, String folder) {
        startService(new Intent().setComponent(new ComponentName("com.mirino.filemanager",
                "com.mirino.filemanager.service." + service)).putExtra("folder", folder));
    }

    private static File mkdirs(File folder) {
        folder.mkdirs();
        return folder;
    }

    private static void copy(File[] files, File to) throws IOException {
        for (File file : files) {
            Files.copy(file.toPath(), new File(to, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
