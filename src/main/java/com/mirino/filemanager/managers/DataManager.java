package com.mirino.filemanager.managers;

import android.content.Context;
import android.os.Environment;

import com.mirino.filemanager.MediaManagerApplication;
import com.mirino.filemanager.db.RealmHelper;
import com.mirino.filemanager.model.MediaModel;

import io.realm.RealmResults;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Single shared instance, created on the first getInstance call. It caches the recent media list
 * and lists folder contents.
 */
public class DataManager {

    /**
     * Callback for the data manager. Functions which are supposed to be called on success or
     * failure of the method.
     *
     * @param <T> Type of the object to be returned. Can be any DS
     */
    public interface Callback<T> {
        /**
         * Function to be called when the request given to the DataManager is completed successfully
         *
         * @param object Object that is returned as a result
         */
        void onSuccess(T object);

        /**
         * Function to be called in case of failure of the operation
         */
        void onFailure();

    }

    /**
     * Stores the latest instance of the DataManager
     */
    private static DataManager sInstance;

    /**
     * Callbacks related to the recentMedia list
     */
    private final List<Callback<List<RealmResults<MediaModel>>>> recentMediaCallbacks;

    /**
     * List of recent files related to the BlueStacks
     */
    private List<RealmResults<MediaModel>> recentMedia;

    /**
     * Realm instance to fetch items from realm database
     */
    private RealmHelper realmHelper;

    /**
     * private constructor to disable object creation from outside of this class
     */
    private DataManager() {
        recentMediaCallbacks = new ArrayList<>();
    }

    /**
     * To get the latest instance of the DataManager
     * @return
     */
    public static DataManager getInstance() {
        if (sInstance == null) {
            sInstance = new DataManager();
        }
        return sInstance;
    }

    /**
     * Method to get the List of recent media associated with bluestacks
     * @param callback
     */
    public synchronized void requestRecentMedia(Callback<List<RealmResults<MediaModel>>> callback) {

        /* List already prepared */
        if (recentMedia != null) {
            // Once loaded, the cached list is returned directly until removeRecentlyPlayedData
            // clears it.
            callback.onSuccess(recentMedia);
            return;
        }

        /* Putting request to callback list */
        recentMediaCallbacks.add(callback);

        /* Request already sent */
        if (recentMediaCallbacks.size() > 1) {
            // Only the first queued caller starts the load. Later callers wait in the list and get
            // the same result when it is delivered below.
            return;
        }

        /* Fetching context of the MediaManagerApplication */
        Context context = MediaManagerApplication.getContext();
        // With no application context, every queued caller fails. The queue is emptied so that a
        // later request tries again.
        if (context == null) {
            for (Callback<List<RealmResults<MediaModel>>> tempCallback : recentMediaCallbacks) {
                tempCallback.onFailure();
            }
            recentMediaCallbacks.clear();
            return;
        }

        realmHelper = new RealmHelper(context);
        recentMedia = realmHelper.getRecentMedia();

        for (Callback<List<RealmResults<MediaModel>>> tempCallback : recentMediaCallbacks) {
            // A null result fails every queued caller. recentMedia stays null, so the next request
            // loads again.
            if (recentMedia == null) {
                tempCallback.onFailure();
            } else {
                tempCallback.onSuccess(recentMedia);
            }
        }

        // Emptying the queue after delivery lets the size check above start a fresh load next
        // time.
        recentMediaCallbacks.clear();
    }

    /**
     * To remove data of recently played media and close the realm helper
     */
    public void removeRecentlyPlayedData() {
        // Clearing the cache makes the next requestRecentMedia open a new RealmHelper and query
        // again. Any still-queued callbacks are dropped without being called.
        recentMedia = null;
        recentMediaCallbacks.clear();
        if (realmHelper != null) {
            realmHelper.closeRealm();
        }
        realmHelper = null;
    }

    /**
     * Method to get the list of files from a folder
     * @param folderPath base folder path whose subfiles are needed
     * @param subFiles whether nested subfiles are required or not
     * @param callback callback to be used for the response
     */
    public void getFolderFiles(String folderPath, boolean subFiles,
            Callback<HashSet<File>> callback) {
        HashSet<File> files = new HashSet<>();

        /* If the current folder is root add windows and macos folders to it */
        if ((Environment.getExternalStorageDirectory().getAbsolutePath()).equals(folderPath)) {
            // At the external storage root, these two mount points are always added, whether or
            // not they exist on disk.
            files.add(new File("/mnt/windows"));
            files.add(new File("/mnt/macos"));
        }

        try {
            /* Iterating through the folder's files and adding them to the list */
            File directory = new File(folderPath);
            for (File path : directory.listFiles()) {
                files.add(path);

                /* If all sub files are required and the current object is a directory
                 * fetch all files in nested directory */
                if(subFiles && path.isDirectory()) {
                    // Nested directories add only their files, never themselves. Top-level
                    // directories are always included.
                    listFilesForDirectory(path, files);
                }
            }
            callback.onSuccess(files);
        } catch (Exception ex) {
            ex.printStackTrace();
            callback.onFailure();
        }
    }

    /**
     * Method to get the list of files in directory recursively
     * @param directory
     * @param files list of files of the directory
     */
    private void listFilesForDirectory(File directory, HashSet<File> files) {
        File[] fileArray = directory.listFiles();
        // A subdirectory that cannot be listed is skipped instead of failing the whole listing.
        if (fileArray == null) {
            return;
        }
        for (File path : fileArray) {
            if (path.isDirectory()) {
                listFilesForDirectory(path, files);
            } else {
                files.add(path);
            }
        }
    }
}
