/*
 * Stores one app's package name with two long timestamps, last opened and last scanned, as a Realm
 * object. Each public getter and setter goes through the matching realmGet$ or realmSet$ method,
 * so a Realm-managed proxy subclass can override those to read and write the database, while an
 * unmanaged instance uses the plain fields.
 */
package com.mirino.filemanager.model;

import io.realm.RealmObject;
import io.realm.com_mirino_filemanager_model_AppModelRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

public class AppModel extends RealmObject implements com_mirino_filemanager_model_AppModelRealmProxyInterface {

    private String pkgName;
    private long lastOpened;
    private long lastScanned;

    public AppModel() {
        // Only a Realm-managed proxy instance is a RealmObjectProxy; it gets its object context
        // injected here, and a plain new AppModel() skips this step.
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public String getPkgName() {
        return realmGet$pkgName();
    }

    public void setPkgName(String pkgName) {
        realmSet$pkgName(pkgName);
    }

    public long getLastOpened() {
        return realmGet$lastOpened();
    }

    public void setLastOpened(long lastOpened) {
        realmSet$lastOpened(lastOpened);
    }

    public long getLastScanned() {
        return realmGet$lastScanned();
    }

    public void setLastScanned(long lastScanned) {
        realmSet$lastScanned(lastScanned);
    }

    @Override
    public long realmGet$lastOpened() {
        return lastOpened;
    }

    @Override
    public long realmGet$lastScanned() {
        return lastScanned;
    }

    @Override
    public String realmGet$pkgName() {
        return pkgName;
    }

    public void realmSet$lastOpened(long lastOpened) {
        this.lastOpened = lastOpened;
    }

    public void realmSet$lastScanned(long lastScanned) {
        this.lastScanned = lastScanned;
    }

    public void realmSet$pkgName(String pkgName) {
        this.pkgName = pkgName;
    }
}
