/*
 * Sets up process-wide state at app start: enables debug logging, initializes PDFReaderViewMessage
 * and AppConfig with the application context, and prepares Google Analytics and Firebase
 * Analytics. The tracker and Context are kept in static fields so activities can send hits through
 * getDefaultTracker.
 */
package udk.android.visangviewer;

import android.app.Application;
import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;

import udk.android.util.LogUtil;
import udk.android.visangviewer.conf.AppConfig;
import udk.android.visangviewer.conf.PDFReaderViewMessage;
import udk.android.visangviewer.utils.LogEx;

public class VisangPDFApplication extends Application {
    private static FirebaseAnalytics mFirebaseAnalytics;
    public static GoogleAnalytics analytics;
    public static Tracker tracker;
    private static Context Context;

    private static final String trackingId = "UA-XXXXXXXXX-X";
    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil.DEBUG = true;
        LogEx.setDebug(true);

        Context = this;

        PDFReaderViewMessage.init(getApplicationContext());
        AppConfig.initExternalDir(getApplicationContext());

        // googleAnalytices 송신하기 위해 선언
        analytics = GoogleAnalytics.getInstance(this);
        // Queued hits are sent every 30 * 60 = 1800 seconds.
        analytics.setLocalDispatchPeriod(30 * 60);

        tracker = getDefaultTracker();

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }


    // to make a centralised method to get this tracker object
    synchronized public static Tracker getDefaultTracker() {
        // Creates the tracker lazily from the stored Context, which onCreate must already have
        // set; synchronized so concurrent callers create only one.
        if (tracker == null) {

            tracker = GoogleAnalytics.getInstance(Context).newTracker(trackingId);
            tracker.enableExceptionReporting(true);
            tracker.enableAdvertisingIdCollection(true);
            tracker.enableAutoActivityTracking(true);

            mFirebaseAnalytics = FirebaseAnalytics.getInstance(Context);
        }

        return tracker;
    }
}
