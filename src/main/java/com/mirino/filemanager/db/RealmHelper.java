/*
 * Keeps a Realm store of media files (MediaModel) and the apps they belong to (AppModel), and
 * answers the queries that list them. addMedia files each path under an origin of app, gallery or
 * import, moving gallery paths to another origin by their folder and creating a missing app record
 * first. Deletion takes two steps: setMediaIsDeleted flags a record and deleteMedia(Boolean) later
 * purges the flagged ones. Each instance opens its own Realm from one static configuration and
 * releases it in closeRealm. getRecentMedia splits recent records into time slots and groups them
 * by app, folder or origin.
 */
package com.mirino.filemanager.db;

import android.content.Context;
import android.os.Environment;
import android.util.Pair;

import com.mirino.filemanager.model.AppModel;
import com.mirino.filemanager.model.MediaModel;
import com.mirino.filemanager.utils.Constants;
import com.mirino.filemanager.utils.Logger;
import com.mirino.filemanager.utils.TimeLineUtils;
import com.mirino.filemanager.utils.Util;
import com.google.common.base.Strings;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;
import io.realm.Sort;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RealmHelper {

    private final static String TAG = "com.mirino.filemanager." + RealmHelper.class.getSimpleName();

    /**
     * Built on the first constructor call and reused by every later instance, so all helpers in
     * the process share its settings.
     */
    private static RealmConfiguration realmConfig;

    private final Context context;

    /**
     * Opened per helper in the constructor; every query and transaction here runs on it until
     * closeRealm.
     */
    private final Realm realm;

    public RealmHelper(Context context) {
        this.context = context;
        // Runs on every construction, before the configuration or the instance is needed.
        Realm.init(context);
        if (realmConfig == null) {
            realmConfig = new RealmConfiguration.Builder()
                    .schemaVersion(1) // Must be bumped when the schema changes
                    .migration(new RealmMigrationManager().getRealmMigration()) // Migration to run instead of throwing an exception
                    .allowWritesOnUiThread(true)
                    .build();
        }
        // A Realm instance is confined to the thread that opened it, so a helper should be used
        // only on the thread that built it.
        realm = Realm.getInstance(realmConfig);
    }

    /**
     * Results returned earlier by this helper are live views on this Realm and can't be read after
     * it closes.
     */
    public void closeRealm() {
        if (realm != null) {
            realm.close();
        }
    }

    /**
     * Writes an AppModel through copyToRealmOrUpdate, so a record with the same primary key is
     * replaced instead of duplicated. A zero timestamp is not set on the new object, and the
     * update copies every field, so that stored field takes the object's default value instead of
     * keeping its old value. A null or empty name writes nothing.
     */
    public void updateAppDetails(String pkgName, long lastOpenedTimestamp, long lastScanTimestamp) {
        if (Strings.isNullOrEmpty(pkgName)) return;
        realm.beginTransaction();
        AppModel appModel = new AppModel();
        appModel.setPkgName(pkgName);
        if (lastOpenedTimestamp != 0)
            appModel.setLastOpened(lastOpenedTimestamp);
        if (lastScanTimestamp != 0)
            appModel.setLastScanned(lastScanTimestamp);
        realm.copyToRealmOrUpdate(appModel);
        realm.commitTransaction();
    }

    /**
     * True when the app has no record yet or was opened after its last scan; equal times count as
     * current, so opened 200 and scanned 200 gives false.
     */
    public boolean shouldUpdateAppData(String pkgName) {
        AppModel appModel = realm.where(AppModel.class).equalTo("pkgName", pkgName).findFirst();
        return null == appModel ? true : appModel.getLastOpened() > appModel.getLastScanned() ? true : false;
    }

    /**
     * Records one file after a chain of filters, and each early return leaves the store unchanged.
     * The recursive calls below re-enter this synchronized method on the same thread, which Java's
     * reentrant monitors allow.
     */
    public synchronized void addMedia(String pkgName, String filePath, int origin, int mediaType) {
        // Files under the shared folder are kept only when their type is OTHERS; the prefix has no
        // trailing slash, so any path that begins with that text matches.
        if (filePath.startsWith("/mnt/" + Util.sharedFolderName(context) + "/BstSharedFolder")
                && mediaType != Constants.MEDIA_TYPE.OTHERS.ordinal()) {
            // ignore app data added in bstsharedfolder
            return;
        }
        if (!new File(filePath).exists()) {
            // ignore non existent file
            return;
        }
        // Only the direct parent is checked, so a file in a visible folder nested inside a hidden
        // one still passes.
        if (new File(filePath).getParentFile().isHidden()) {
            // ignore those files which are in hidden folder
            return;
        }
        AppModel appModel = realm.where(AppModel.class).equalTo("pkgName", pkgName).findFirst();
        // An app-origin file for an unknown package first creates the app record, with its scan
        // time set to now, then retries. The retry finds that record, so the recursion goes only
        // one level deep.
        if (null == appModel && origin == MediaModel.MEDIA_ORIGIN_APP) {
            updateAppDetails(pkgName, 0, System.currentTimeMillis());
            addMedia(pkgName, filePath, origin, mediaType);
            return;
        }

        // A path that is already stored is never added again, so the origin and type from the
        // first insert stay.
        MediaModel itemFound = realm.where(MediaModel.class).equalTo("filePath", filePath).findFirst();
        if (null != itemFound)
            return;

        if ((null != itemFound && null != itemFound.getFilePath()) && itemFound.getFilePath().equals(filePath))
            return;

        // A gallery file inside an APP_FOLDER_MAP folder is filed as app media, with the map key
        // as its package name. Otherwise a file inside an import folder is filed as import media,
        // with the folder string as its package name. The first folder that matches wins, and a
        // file that matches neither stays gallery media.
        if (origin == MediaModel.MEDIA_ORIGIN_GALLERY) {
            for (String folder : Constants.APP_FOLDER_MAP.keySet()) {
                if (filePath.startsWith(Environment.getExternalStorageDirectory() + "/" + Constants.APP_FOLDER_MAP.get(folder))) {
                    addMedia(folder, filePath, MediaModel.MEDIA_ORIGIN_APP, mediaType);
                    return;
                }
            }
            for (String folder : Util.importFolders(context)) {
                // The folder string is appended to the storage root with no separator, so root
                // /storage/emulated/0 and folder /Imports give the prefix
                // /storage/emulated/0/Imports.
                if (filePath.startsWith(Environment.getExternalStorageDirectory() + folder)) {
                    addMedia(folder, filePath, MediaModel.MEDIA_ORIGIN_IMPORT, mediaType);
                    return;
                }
            }
        }
        // Import media is dropped when some import folder that does not contain it holds a file
        // with the same name and byte length. For example, Download/a.jpg of 1000 bytes is dropped
        // if Imports/a.jpg also has 1000 bytes.
        if (origin == MediaModel.MEDIA_ORIGIN_IMPORT) {
            // ignore data which is already imported
            for (String folder : Util.importFolders(context)) {
                if (filePath.startsWith(Environment.getExternalStorageDirectory() + folder))
                    continue;
                String name = new File(filePath).getName();
                File toBeImportedFile = new File(Environment.getExternalStorageDirectory() + folder + "/" + name);
                if (toBeImportedFile.exists() && toBeImportedFile.length() == new File(filePath).length())
                    return;
            }
        }

        MediaModel m = new MediaModel();
        // m stays unmanaged until copyToRealmOrUpdate, so the setters before that line don't write
        // to the store themselves.
        realm.beginTransaction();
        m.setFilePath(filePath);
        m.setParentPath(new File(filePath).getParent());

        if (origin == MediaModel.MEDIA_ORIGIN_APP) {
            try {
                // the oldest media of the app is looked up; an app without media throws here
                realm.where(MediaModel.class).equalTo("appModel.pkgName", pkgName).findAll().sort("timestamp").first();
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
            // appModel is non-null here, because an app-origin call without a record has already
            // returned through the recursion above.
            m.setAppModel(appModel);
            m.setPkgname(appModel.getPkgName());
        }
        // The timestamp is the file's last-modified time, not the time of the insert;
        // getGalleryData and getRecentMedia compare against it.
        m.setTimestamp(new File(filePath).lastModified());
        m.setMediaOrigin(origin);
        m.setMediaType(mediaType);
        realm.copyToRealmOrUpdate(m);
        realm.commitTransaction();
    }

    /**
     * Returns null when the package has no AppModel. Otherwise it lists the package's non-deleted
     * media newest first, or, with latestOnly, only the items that share the newest timestamp:
     * timestamps 500, 500 and 300 give the two items at 500.
     */
    public RealmResults<MediaModel> getAppData(String pkgName, boolean latestOnly) {
        AppModel appModel = realm.where(AppModel.class).equalTo("pkgName", pkgName).findFirst();
        if (null == appModel) return null;
        if (!latestOnly)
            return realm.where(MediaModel.class).equalTo("appModel.pkgName", pkgName).equalTo("isDeleted", false).findAll().sort("timestamp", Sort.DESCENDING);
        else
            try {
                // The newest timestamp comes from the first item of the descending sort, and the
                // second query keeps every item at or above it.
                long lastTimeStamp = realm.where(MediaModel.class).equalTo("appModel.pkgName", pkgName).equalTo("isDeleted", false).findAll().sort("timestamp", Sort.DESCENDING).get(0).getTimestamp();
                return realm.where(MediaModel.class).equalTo("appModel.pkgName", pkgName).equalTo("isDeleted", false).greaterThanOrEqualTo("timestamp", lastTimeStamp).findAll();
            } catch (ArrayIndexOutOfBoundsException e) {
                return null;
            }
    }

    /**
     * Soft delete: only the flag changes and the record stays, while the queries here that filter
     * on isDeleted hide it. An unknown path is ignored.
     */
    public void setMediaIsDeleted(String filePath, boolean isDeleted) {
        MediaModel media = realm.where(MediaModel.class).equalTo("filePath", filePath).findFirst();
        if (null == media) return;
        realm.beginTransaction();
        media.setDeleted(isDeleted);
        realm.commitTransaction();
    }

    public boolean doesMediaExists(String filePath) {
        MediaModel media = realm.where(MediaModel.class).equalTo("filePath", filePath).findFirst();
        return null == media ? false : true;
    }

    /**
     * Removes every record for this path, flagged or not, and leaves the file on disk; does
     * nothing when there is no record.
     */
    public synchronized void deleteMedia(String filePath) {
        RealmResults<MediaModel> items = realm.where(MediaModel.class).equalTo("filePath", filePath).findAll();
        if (null == items || items.size() <= 0) return;
        for (MediaModel item : items) {
            Logger.qaLog(Logger.INFO, TAG, "deleting " + item);
        }
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                items.deleteAllFromRealm();
            }
        });
    }

    /**
     * Purges every record flagged as deleted. With deleteFiles, each file is deleted first; a
     * failed delete or an exception is only logged, and the record is purged anyway.
     */
    public synchronized void deleteMedia(Boolean deleteFiles) {
        RealmResults<MediaModel> items = realm.where(MediaModel.class).equalTo("isDeleted", true).findAll();
        for (MediaModel item : items) {
            Logger.qaLog(Logger.INFO, TAG, "deleting " + item);

        }
        if (deleteFiles) {
            for (MediaModel item : items) {
                String filePath = item.getFilePath();
                try {
                    if (null == filePath || !new File(filePath).delete()) {
                        Logger.releaseLog(Logger.WARNING, TAG, "error while deleting file: " + filePath);
                    } else {
                        Logger.qaLog(Logger.INFO, TAG, "file deleted successfully: " + filePath);
                    }
                } catch (Exception e) {
                    Logger.releaseLog(Logger.ERROR, TAG, "exception while deleting file: " + filePath);
                }
            }
        }

        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                items.deleteAllFromRealm();
            }
        });
    }

    /**
     * Returns false both for an unknown path and for an unflagged record.
     */
    public boolean getDeleteStatus(String filePath) {
        MediaModel item = realm.where(MediaModel.class).equalTo("filePath", filePath).findFirst();
        return null == item ? false : item.isDeleted();
    }

    /**
     * A missing app record is first created with neither timestamp set, then the method retries
     * once, and the retry stamps lastScanned with the current time.
     */
    public void updateAppScanTimestamp(String pkgName) {
        AppModel appModel = realm.where(AppModel.class).equalTo("pkgName", pkgName).findFirst();
        if (null == appModel) {
            updateAppDetails(pkgName, 0, 0);
            updateAppScanTimestamp(pkgName);
            return;
        }
        realm.beginTransaction();
        appModel.setLastScanned(System.currentTimeMillis());
        realm.copyToRealmOrUpdate(appModel);
        realm.commitTransaction();
    }

    /**
     * Counts only non-deleted media. When types are passed, only the first one filters the count
     * and any further values are ignored.
     */
    public boolean isAppDataExists(String pkgName, int... mediaType) {
        AppModel appModel = realm.where(AppModel.class).equalTo("pkgName", pkgName).findFirst();
        if (null == appModel) return false;
        if (mediaType.length == 0)
            return realm.where(MediaModel.class).equalTo("appModel.pkgName", pkgName).equalTo("isDeleted", false).count() > 0 ? true : false;
        else
            return realm.where(MediaModel.class).equalTo("appModel.pkgName", pkgName).equalTo("isDeleted", false).equalTo("mediaType", mediaType[0]).count() > 0 ? true : false;
    }

    /**
     * This is a prefix match on the path text, so /a/b also matches records under /a/bc.
     */
    public boolean isGalleryDataExistsForFolder(String absolutePath) {
        return realm.where(MediaModel.class).beginsWith("filePath", absolutePath).equalTo("isDeleted", false).count() > 0 ? true : false;
    }

    public RealmResults<MediaModel> getImportData() {
        return realm.where(MediaModel.class).equalTo("mediaOrigin", MediaModel.MEDIA_ORIGIN_IMPORT).equalTo("isDeleted", false).findAll().sort("timestamp", Sort.DESCENDING);
    }

    /**
     * With latestOnly, returns the media whose last-modified timestamp exactly equals the stored
     * last import time, which is 0 when no import time is stored.
     */
    public RealmResults<MediaModel> getGalleryData(boolean latestOnly) {

        if (!latestOnly)
            return realm.where(MediaModel.class).equalTo("isDeleted", false).findAll().sort("timestamp", Sort.DESCENDING);
        else {
            long lastImportTime = SharedPref.getInstance(context).getLastImportTime();
            return realm.where(MediaModel.class).equalTo("isDeleted", false).equalTo("timestamp", lastImportTime).findAll();
        }
    }

    public RealmResults<MediaModel> getGalleryDataByFolder(String folderPath) {
        return realm.where(MediaModel.class).beginsWith("filePath", folderPath).equalTo("isDeleted", false).findAll().sort("timestamp", Sort.DESCENDING);
    }

    /**
     * Drops the records under the external storage root whose file no longer exists, through
     * deleteMedia(String). If reading a record's path throws IllegalStateException, file stays
     * null and that record is skipped.
     */
    public void invalidateGallery() {
        String albumRootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        RealmResults<MediaModel> models = realm.where(MediaModel.class).beginsWith("filePath", albumRootPath).findAll();
        for (MediaModel mediaModel : models) {
            File file = null;
            try {
                file = new File(mediaModel.getFilePath());
            } catch (IllegalStateException e) {
                Logger.releaseLog(Logger.ERROR, TAG, "IllegalStateException", e);

            }
            if (null != file && !file.exists()) {
                Logger.qaLog(Logger.WARNING, TAG, mediaModel.getFilePath() + " does not exists anymore, removing it from records");
                deleteMedia(mediaModel.getFilePath());
            }
        }
    }

    /**
     * Considers only non-deleted records outside the shared folder. Each timeline pair
     * (timelines[i], timelines[i-1]) forms an open slot, and a slot is kept when some distinct
     * timestamp lies strictly inside it. With timelines 100, 50 and 10, a record at 70 keeps the
     * slot (50, 100), while a record at exactly 50 falls into no slot.
     */
    public List<RealmResults<MediaModel>> getRecentMedia() {
        RealmResults<MediaModel> items = realm.where(MediaModel.class).not().beginGroup().beginsWith("filePath", "/mnt/" + Util.sharedFolderName(context) + "/BstSharedFolder").endGroup().equalTo("isDeleted", false).findAll().sort("timestamp", Sort.DESCENDING);
        TimeLineUtils timeLineUtils = new TimeLineUtils();
        RealmResults<MediaModel> itemsPerTimestamp = items.where().distinct("timestamp").findAll();
        List<RealmResults<MediaModel>> mapOfItems = new ArrayList<>();
        List<Pair<Long, Long>> listOfTimeslots = new ArrayList<>();
        for (int i = 1; i < timeLineUtils.timelines.length; i++) {
            for (int j = 0; j < itemsPerTimestamp.size(); j++) {
                if (timeLineUtils.timelines[i] < itemsPerTimestamp.get(j).getTimestamp() && timeLineUtils.timelines[i - 1] > itemsPerTimestamp.get(j).getTimestamp()) {
                    listOfTimeslots.add(new Pair<>(timeLineUtils.timelines[i], timeLineUtils.timelines[i - 1]));
                    break;
                }
            }
        }

        // Slots are filled in the order of i. Within a slot, app media form one group per pkgname,
        // gallery media form one group per parentPath, and each other origin forms a single group.
        for (Pair<Long, Long> timeSlot : listOfTimeslots) {
            RealmResults<MediaModel> grThanSmallerTStsOfTimeSlot = items.where().greaterThan("timestamp", timeSlot.first).lessThan("timestamp", timeSlot.second).findAll();
            RealmResults<MediaModel> mediaOrigins = grThanSmallerTStsOfTimeSlot.where().distinct("mediaOrigin").findAll();

            for (int i = 0; i < mediaOrigins.size(); i++) {
                if (mediaOrigins.get(i).getMediaOrigin() == MediaModel.MEDIA_ORIGIN_APP) {
                    RealmResults<MediaModel> pkgName = grThanSmallerTStsOfTimeSlot.where().equalTo("mediaOrigin", mediaOrigins.get(i).getMediaOrigin()).distinct("pkgname").findAll();
                    for (int j = 0; j < pkgName.size(); j++) {
                        RealmResults<MediaModel> appTsMediaItems = grThanSmallerTStsOfTimeSlot.where().equalTo("mediaOrigin", mediaOrigins.get(i).getMediaOrigin()).equalTo("pkgname", pkgName.get(j).getPkgname()).findAll();
                        if (appTsMediaItems.size() > 0)
                            mapOfItems.add(appTsMediaItems);

                        // Returns early once the list holds RECENTLY_MEDIA_LIST_MAX_SIZE groups,
                        // but only inside a slot whose lower bound is not after
                        // getDaysAgoFromNow(3); slots with a later lower bound are never cut
                        // short.
                        if (timeSlot.first <= timeLineUtils.getDaysAgoFromNow(3) && mapOfItems.size() >= Constants.RECENTLY_MEDIA_LIST_MAX_SIZE)
                            return mapOfItems;

                    }
                } else if (mediaOrigins.get(i).getMediaOrigin() == MediaModel.MEDIA_ORIGIN_GALLERY) {
                    RealmResults<MediaModel> path = grThanSmallerTStsOfTimeSlot.where().equalTo("mediaOrigin", mediaOrigins.get(i).getMediaOrigin()).distinct("parentPath").findAll();
                    for (int j = 0; j < path.size(); j++) {
                        RealmResults<MediaModel> galleryTsMediaItems = grThanSmallerTStsOfTimeSlot.where().equalTo("mediaOrigin", mediaOrigins.get(i).getMediaOrigin()).equalTo("parentPath", path.get(j).getParentPath()).findAll();
                        if (galleryTsMediaItems.size() > 0)
                            mapOfItems.add(galleryTsMediaItems);

                        if (timeSlot.first <= timeLineUtils.getDaysAgoFromNow(3) && mapOfItems.size() >= Constants.RECENTLY_MEDIA_LIST_MAX_SIZE)
                            return mapOfItems;
                    }
                } else
                    mapOfItems.add(grThanSmallerTStsOfTimeSlot.where().equalTo("mediaOrigin", mediaOrigins.get(i).getMediaOrigin()).findAll());

                if (timeSlot.first <= timeLineUtils.getDaysAgoFromNow(3) && mapOfItems.size() >= Constants.RECENTLY_MEDIA_LIST_MAX_SIZE)
                    return mapOfItems;

            }
        }
        return mapOfItems;
    }
}
