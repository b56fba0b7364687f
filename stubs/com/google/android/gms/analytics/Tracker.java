/*
 * Stand-in for Google Analytics' (play-services-analytics) Tracker, which no registry here serves:
 * every call is a no-op; send() sends nothing anywhere.
 */
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

    Tracker() {
    }

    public void enableExceptionReporting(boolean enable) {
    }

    public void enableAdvertisingIdCollection(boolean enable) {
    }

    public void enableAutoActivityTracking(boolean enable) {
    }

    public void setScreenName(String screenName) {
    }

    /** A hit built by one of the HitBuilders; dropped, since nothing is sent. */
    public void send(Map<String, String> params) {
    }
}
