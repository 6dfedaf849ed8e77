/*
 * Checks that the app's broadcast handling refreshes NetworkMonitorApp's static connectivity
 * fields and starts NetworkMonitorService on connectivity, boot-completed and package-replaced
 * broadcasts, but starts nothing once the service is disabled. Each broadcast is followed by
 * draining the main looper so receivers have run before any assertion. Each expected start is
 * popped from the shadow application's started-service queue. MonitorTestSupport.reset runs after
 * every test so the static fields changed here don't leak into other tests.
 */
package com.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import app.monitor.NetworkUtility;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    /**
     * Both tests share this application and its shadow, which queues every startService intent in
     * order.
     */
    private final NetworkMonitorApp app = (NetworkMonitorApp) RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);

    @After
    public void tearDown() throws Exception {
        MonitorTestSupport.reset();
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        // Receivers run on the main looper, so without idle the assertions would still see the
        // state from before the broadcast.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void connect(Integer type) {
        MonitorTestSupport.connect(app, type);
    }

    /**
     * Requires exactly one pending start aimed at NetworkMonitorService. With none, started is
     * null and the test ends in a NullPointerException; a second start fails the assertNull.
     */
    private void assertServiceStarted() {
        Intent started = shadowApp.getNextStartedService();
        assertEquals(NetworkMonitorService.class.getName(), started.getComponent().getClassName());
        assertNull(shadowApp.getNextStartedService());
    }

    @Test
    public void bootUpdateAndConnectivityStartTheEnabledService() {
        connect(ConnectivityManager.TYPE_WIFI);
        assertTrue(NetworkMonitorApp.networkAvailable);
        assertEquals(NetworkUtility.NetworkType.WIFI, NetworkMonitorApp.connectionType);
        assertServiceStarted();
        connect(ConnectivityManager.TYPE_MOBILE);
        assertEquals(NetworkUtility.NetworkType.MOBILE, NetworkMonitorApp.connectionType);
        assertServiceStarted();

        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertServiceStarted();
        send(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertServiceStarted();
    }

    @Test
    public void disabledServiceStaysOffWhileConnectivityIsStillRefreshed() {
        // The service is disabled both in the static flag and in the stored PREF_SERVICE_STATE
        // preference before any broadcast arrives.
        NetworkMonitorApp.serviceEnabled = false;
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("PREF_SERVICE_STATE", false).commit();
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        connect(ConnectivityManager.TYPE_BLUETOOTH);
        assertTrue(NetworkMonitorApp.networkAvailable);
        assertEquals(NetworkUtility.NetworkType.BLUETOOTH, NetworkMonitorApp.connectionType);
        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        send(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertNull(shadowApp.getNextStartedService());

        // Null stands for no active network: availability drops to false and the type falls to
        // NOT_CONNECTED even while the service is off.
        connect(null);
        assertEquals(false, NetworkMonitorApp.networkAvailable);
        assertEquals(NetworkUtility.NetworkType.NOT_CONNECTED, NetworkMonitorApp.connectionType);
    }
}
