/*
 * Static helpers shared by the Robolectric tests. connect sets or clears the shadow active network
 * and delivers the connectivity broadcast. reset clears the NetworkUtility singleton by reflection
 * and puts the NetworkMonitorApp statics back to the values the tests start from. overlay finds
 * the overlay text view among the views on a context's window manager.
 */
package com.application;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import app.logging.Logger;
import app.monitor.NetworkUtility;

import java.lang.reflect.Field;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Shared by the core tests: network changes as the platform sends them, and the statics put back. */
public final class MonitorTestSupport {
    /**
     * Static helpers only, so no instances are made.
     */
    private MonitorTestSupport() {
    }

    /** A null type takes the network away. */
    public static void connect(Context app, Integer type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected network is made with subtype 0 and marked available.
        shadowOf(cm).setActiveNetworkInfo(type == null ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        // The broadcast is sent and the main looper idled so the app's receivers have run before
        // connect returns.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The statics outlive a test, and NetworkUtility keeps the application of the test that made it. */
    public static void reset() throws Exception {
        // Nulling the singleton field makes the next getInstance build afresh for the current
        // test's application.
        Field instance = NetworkUtility.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // These are the baseline values the tests assume, such as transparency 140 and prefix "U:
        // ".
        Logger.getInstance().logToLogcat = false;
        NetworkMonitorApp.serviceEnabled = NetworkMonitorApp.viewVisible = true;
        NetworkMonitorApp.networkAvailable = NetworkMonitorApp.showUpDown = false;
        NetworkMonitorApp.connectionType = NetworkUtility.NetworkType.NOT_CONNECTED;
        NetworkMonitorApp.speedUnit = -1;
        NetworkMonitorApp.maxSpeedWifi = NetworkMonitorApp.maxSpeedMobile = NetworkMonitorApp.maxSpeedBluetooth = 0;
        NetworkMonitorApp.maxSpeedDates = new MaxSpeedDates();
        NetworkMonitorApp.upPrefix = "U: ";
        NetworkMonitorApp.downPrefix = "D: ";
        NetworkMonitorApp.textColor = Color.GREEN;
        NetworkMonitorApp.backgroundColor = Color.BLACK;
        NetworkMonitorApp.transparency = 140;
        NetworkMonitorApp.fontSize = 14;
        NetworkMonitorApp.viewPosition = NetworkMonitorApp.OverlayPosition.TOP_RIGHT;
    }

    /** The overlay text box on the window manager, or null. */
    public static TextView overlay(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // The first TextView among the views added to the window manager is taken as the overlay.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews())
            if (view instanceof TextView)
                return (TextView) view;
        return null;
    }
}
