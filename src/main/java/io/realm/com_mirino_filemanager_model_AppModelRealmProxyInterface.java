/*
 * Accessors for AppModel proxies: read-only pkgName, plus read/write lastOpened and lastScanned.
 */
package io.realm;

public interface com_mirino_filemanager_model_AppModelRealmProxyInterface {
    public String realmGet$pkgName();
    public long realmGet$lastOpened();
    public void realmSet$lastOpened(long value);
    public long realmGet$lastScanned();
    public void realmSet$lastScanned(long value);
}
