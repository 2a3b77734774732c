// Stand-in for Realm's general exception (the native library does not load on the desktop JVM);
// the stand-in throws it when its file or the model classes cannot be read or written.
package io.realm.exceptions;

public class RealmException extends RuntimeException {

    public RealmException(String detailMessage, Throwable exception) {
        super(detailMessage, exception);
    }
}
