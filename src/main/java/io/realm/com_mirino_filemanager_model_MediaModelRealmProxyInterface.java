/*
 * Declares a getter and setter pair for each of the eight persisted MediaModel fields, using the
 * realmGet$ and realmSet$ naming that Realm proxies implement. Only AppModel is imported, because
 * appModel is the one field holding another model object.
 */
package io.realm;

import com.mirino.filemanager.model.AppModel;

/**
 * Accessors MediaModel routes its fields through, so a proxy can implement them.
 */
public interface com_mirino_filemanager_model_MediaModelRealmProxyInterface {
    public String realmGet$filePath();
    public void realmSet$filePath(String value);
    /**
     * The media entry's link to the AppModel of the app it belongs to.
     */
    public AppModel realmGet$appModel();
    public void realmSet$appModel(AppModel value);
    public int realmGet$mediaOrigin();
    public void realmSet$mediaOrigin(int value);
    public String realmGet$pkgname();
    public void realmSet$pkgname(String value);
    public long realmGet$timestamp();
    public void realmSet$timestamp(long value);
    public int realmGet$mediaType();
    public void realmSet$mediaType(int value);
    public boolean realmGet$isDeleted();
    public void realmSet$isDeleted(boolean value);
    public String realmGet$parentPath();
    public void realmSet$parentPath(String value);
}
