// Stand-in for the outside class common.support.analytics.tracker.AnalyticsTracker, which no package
// registry serves. Callers only call init(Context); it keeps the application context and tracks nothing.
package common.support.analytics.tracker;

import android.content.Context;

public final class AnalyticsTracker {

    private static Context appContext;

    private AnalyticsTracker() {
    }

    public static synchronized void init(Context context) {
        if (appContext == null && context != null) {
            appContext = context.getApplicationContext();
        }
    }
}
