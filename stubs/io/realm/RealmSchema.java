// Stand-in for Realm's schema (the native library does not load on the desktop JVM).
package io.realm;

public class RealmSchema {

    RealmSchema() {
    }

    public RealmObjectSchema get(String className) {
        return new RealmObjectSchema();
    }
}
