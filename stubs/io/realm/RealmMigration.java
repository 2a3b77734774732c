// Stand-in for Realm's migration callback (the native library does not load on the desktop JVM).
package io.realm;

public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
