// Stand-in for the Firebase Analytics SDK: the real one needs the Google services build plugin's
// configuration and Google's servers. It keeps the one call the app makes and reports nowhere.
package com.google.firebase.analytics;

import android.content.Context;

public final class FirebaseAnalytics {
    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

    public static FirebaseAnalytics getInstance(Context context) {
        return INSTANCE;
    }
}
