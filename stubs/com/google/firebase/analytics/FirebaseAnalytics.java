/*
 * Stand-in for Firebase's FirebaseAnalytics, which no registry here serves: only getInstance, the
 * one member the project calls; it logs and sends nothing.
 */
package com.google.firebase.analytics;

import android.content.Context;

public final class FirebaseAnalytics {

    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }
}
