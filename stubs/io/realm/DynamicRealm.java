// Stand-in for Realm's schema-level view handed to a migration (the native library does not load
// on the desktop JVM).
package io.realm;

public class DynamicRealm {

    DynamicRealm() {
    }

    public RealmSchema getSchema() {
        return new RealmSchema();
    }
}
