// Stand-in for the Firebase Crashlytics SDK: the real one needs the Google services build plugin's
// configuration and Google's servers. It keeps the calls the app makes and reports nowhere.
package com.google.firebase.crashlytics;

public final class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setUserId(String id) {
    }
}
