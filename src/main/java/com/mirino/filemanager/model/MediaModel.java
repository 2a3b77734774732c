/*
 * A Realm record for one media file: its path and parent path, a package name string and a link to
 * an AppModel row, an origin code, a type code, a long timestamp and a deleted flag. Each public
 * getter and setter delegates to its realmGet$ or realmSet$ accessor, so on a Realm-managed proxy
 * the values come from and go to the database, while an unmanaged instance keeps them in its own
 * fields. The static codes below give the int values stored in mediaOrigin and mediaType.
 */
package com.mirino.filemanager.model;

import io.realm.RealmObject;
import io.realm.com_mirino_filemanager_model_MediaModelRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

public class MediaModel extends RealmObject implements com_mirino_filemanager_model_MediaModelRealmProxyInterface {

    /**
     * Origin codes stored in mediaOrigin, 0 to 3; stored rows keep only the number, so renumbering
     * these would change the meaning of records already saved.
     */
    public static int MEDIA_ORIGIN_APP = 0;
    public static int MEDIA_ORIGIN_IMPORT = 1;
    public static int MEDIA_ORIGIN_GALLERY = 2;
    public static int MEDIA_ORIGIN_OTHER = 3;
    /**
     * Type codes share the values 0 to 3 with the origin codes, so an int alone does not say which
     * kind it is; AUDIO is 3, after OTHERS at 2.
     */
    public static int MEDIA_TYPE_IMAGE = 0;
    public static int MEDIA_TYPE_VIDEO = 1;
    public static int MEDIA_TYPE_OTHERS = 2;
    public static int MEDIA_TYPE_AUDIO = 3;

    private String filePath;
    /**
     * A link to another Realm object; pkgname below is stored as its own string and is not read
     * from this link.
     */
    private AppModel appModel;
    private int mediaOrigin; // Signifies from where the file was generated
    private String pkgname;
    private long timestamp; // Timestamp when the file was added
    private int mediaType; // Signifies the type of the media file
    private boolean isDeleted;
    String parentPath;

    public MediaModel() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        // New instances start not deleted; the default is written through realmSet$isDeleted like
        // every other write, after the context injection above.
        realmSet$isDeleted(false);
    }

    public String getFilePath() {
        return realmGet$filePath();
    }

    public void setFilePath(String filePath) {
        realmSet$filePath(filePath);
    }

    public int getMediaOrigin() {
        return realmGet$mediaOrigin();
    }

    public void setMediaOrigin(int mediaOrigin) {
        realmSet$mediaOrigin(mediaOrigin);
    }

    public int getMediaType() {
        return realmGet$mediaType();
    }

    public void setMediaType(int mediaType) {
        realmSet$mediaType(mediaType);
    }

    public long getTimestamp() {
        return realmGet$timestamp();
    }

    public void setTimestamp(long timestamp) {
        realmSet$timestamp(timestamp);
    }

    public AppModel getAppModel() {
        return realmGet$appModel();
    }

    public void setAppModel(AppModel appModel) {
        realmSet$appModel(appModel);
    }

    public boolean isDeleted() {
        return realmGet$isDeleted();
    }

    public void setDeleted(boolean deleted) {
        realmSet$isDeleted(deleted);
    }

    public String getParentPath() {
        return realmGet$parentPath();
    }

    public void setParentPath(String parentPath) {
        realmSet$parentPath(parentPath);
    }

    public String getPkgname() {
        return realmGet$pkgname();
    }

    public void setPkgname(String pkgname) {
        realmSet$pkgname(pkgname);
    }

    @Override
    public AppModel realmGet$appModel() {
        return appModel;
    }

    @Override
    public String realmGet$filePath() {
        return filePath;
    }

    @Override
    public boolean realmGet$isDeleted() {
        return isDeleted;
    }

    @Override
    public int realmGet$mediaOrigin() {
        return mediaOrigin;
    }

    @Override
    public int realmGet$mediaType() {
        return mediaType;
    }

    @Override
    public String realmGet$parentPath() {
        return parentPath;
    }

    @Override
    public String realmGet$pkgname() {
        return pkgname;
    }

    @Override
    public long realmGet$timestamp() {
        return timestamp;
    }

    public void realmSet$appModel(AppModel appModel) {
        this.appModel = appModel;
    }

    public void realmSet$filePath(String filePath) {
        this.filePath = filePath;
    }

    public void realmSet$isDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    public void realmSet$mediaOrigin(int mediaOrigin) {
        this.mediaOrigin = mediaOrigin;
    }

    public void realmSet$mediaType(int mediaType) {
        this.mediaType = mediaType;
    }

    public void realmSet$parentPath(String parentPath) {
        this.parentPath = parentPath;
    }

    public void realmSet$pkgname(String pkgname) {
        this.pkgname = pkgname;
    }

    public void realmSet$timestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
