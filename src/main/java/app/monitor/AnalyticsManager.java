/*
 * Enum-backed single instance that forwards app events to Firebase Analytics and echoes each one
 * to the debug log. initialize(Context) must run before any track call, because trackEvent uses
 * the analytics field it sets.
 */
package app.monitor;

import android.content.Context;
import android.os.Bundle;

import app.logging.Logger;
import com.google.firebase.analytics.FirebaseAnalytics;

public enum AnalyticsManager  {
    Instance;

    private FirebaseAnalytics analytics;

    public synchronized void initialize(Context context) {
        analytics = FirebaseAnalytics.getInstance(context);
    }

    public  void trackScreen(String screenName) {
        // intentionally left empty
    }

    /**
     * Every event is sent under the name "select_item", and a null action or label is left out of
     * the bundle. For example, trackCategory("X") sends only Category=X.
     */
    public  void trackEvent(String category, String action, String label) {
        Bundle params = new Bundle();
        params.putString("Category", category);
        if (action != null)
            params.putString("Action", action);
        if (label != null)
            params.putString("Label", label);
        analytics.logEvent("select_item", params);
        Logger.debug("AnalyticsManager",String.format("Google Analytics Category[%s] Action[%s] Label[%s]",category,action,label));
    }

    public  void trackCategory(String label) {
        trackEvent(label, null, null);
    }
}
