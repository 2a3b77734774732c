// Stand-in for Realm's sort order (the native library does not load on the desktop JVM).
package io.realm;

public enum Sort {
    ASCENDING,
    DESCENDING
}
