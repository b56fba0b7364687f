/*
 * Stand-in for Google Play services' ProviderInstaller, which no registry here serves: the
 * platform's own security provider is taken as current, so installIfNeeded does nothing.
 */
package com.google.android.gms.security;

import android.content.Context;

public class ProviderInstaller {

    private ProviderInstaller() {
    }

    public static void installIfNeeded(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context must not be null");
        }
    }
}
