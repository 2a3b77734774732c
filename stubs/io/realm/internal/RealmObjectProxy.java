// Stand-in for the interface of Realm's generated proxies (the native library does not load on the
// desktop JVM); the stand-in makes no proxies, so nothing implements it.
package io.realm.internal;

public interface RealmObjectProxy {
    void realm$injectObjectContext();
}
