// Stand-in for Realm's field attributes (the native library does not load on the desktop JVM).
package io.realm;

public enum FieldAttribute {
    INDEXED
}
