// Stand-in for Realm's model base class (the native library does not load on the desktop JVM):
// the stand-in stores the model objects themselves, so it needs nothing of them.
package io.realm;

public abstract class RealmObject {
}
