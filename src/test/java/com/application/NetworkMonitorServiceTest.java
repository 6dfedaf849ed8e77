/*
 * Robolectric tests for NetworkMonitorService. They cover how sampled traffic reaches the
 * notification and the styled overlay, how screen off and on stop and restart the sampling thread,
 * what network loss does under each view-visible setting, and which status-bar icon follows each
 * speed. Setup resets the statics, allows overlays, sets both traffic counters to 1000 and sets
 * speed unit 2. Teardown destroys any started service and resets again. Sampling runs on a real
 * background thread, so tests poll its last sample time by reflection and idle the main looper to
 * deliver the refresh it posts.
 */
package com.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

import app.logging.Logger;
import app.monitor.NetworkUtility;
import com.net.monitor.R;

import java.lang.reflect.Field;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTrafficStats;

@RunWith(RobolectricTestRunner.class)
public class NetworkMonitorServiceTest {
    private NetworkMonitorApp app;
    private ServiceController<NetworkMonitorService> controller;

    @Before
    public void setUp() throws Exception {
        // The test application is the app's own NetworkMonitorApp, so its statics and receivers
        // are live.
        app = (NetworkMonitorApp) RuntimeEnvironment.getApplication();
        MonitorTestSupport.reset();
        ShadowSettings.setCanDrawOverlays(true);
        // Both counters start at 1000, so a sample taken before they change reports a delta of
        // zero.
        ShadowTrafficStats.setTotalRxBytes(1000);
        ShadowTrafficStats.setTotalTxBytes(1000);
        NetworkMonitorApp.speedUnit = 2;
    }

    @After
    public void tearDown() throws Exception {
        // controller stays null in tests that never build the service.
        if (controller != null)
            controller.destroy();
        MonitorTestSupport.reset();
    }

    private void connect(boolean online) {
        MonitorTestSupport.connect(app, online ? ConnectivityManager.TYPE_WIFI : null);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void start() {
        // Each call builds a fresh service, created and started with start id 1.
        controller = Robolectric.buildService(NetworkMonitorService.class).create().startCommand(0, 1);
    }


    private TextView overlay() {
        return MonitorTestSupport.overlay(app);
    }

    private Notification notification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.string.service_started);
    }

    /**
     * Reads the service's private sampling thread so tests can check whether it is alive.
     */
    private Thread monitorThread() throws Exception {
        Field field = NetworkMonitorService.class.getDeclaredField("monitorThread");
        field.setAccessible(true);
        return (Thread) field.get(controller.get());
    }

    /**
     * Polls up to 300 times at 10 ms, about 3 s, for lastSampleTime to differ from previous; on
     * timeout it returns the unchanged time.
     */
    private static long awaitSampleAfter(long previous) throws Exception {
        Field field = NetworkUtility.class.getDeclaredField("lastSampleTime");
        field.setAccessible(true);
        for (int i = 0; i < 300 && (long) field.get(NetworkUtility.getInstance()) == previous; i++)
            Thread.sleep(10);
        Thread.sleep(200); // lets the sampling thread post its refresh
        return (long) field.get(NetworkUtility.getInstance());
    }

    @Test
    public void notificationAndStyledOverlayShowTheSampledSpeed() throws Exception {
        NetworkMonitorApp.textColor = Color.YELLOW;
        NetworkMonitorApp.backgroundColor = Color.BLUE;
        NetworkMonitorApp.transparency = 100;
        NetworkMonitorApp.fontSize = 20;
        NetworkMonitorApp.viewPosition = NetworkMonitorApp.OverlayPosition.BOTTOM_CENTER;
        NetworkMonitorApp.showUpDown = true;
        NetworkMonitorApp.upPrefix = "Up ";
        NetworkMonitorApp.downPrefix = "Dn ";
        connect(true);
        start();
        // Passing 0 waits for the first sample of any kind.
        long first = awaitSampleAfter(0);
        idle();
        // A zero delta shows "0.00K" and the wkb000 icon.
        assertEquals("0.00K", notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(R.drawable.wkb000, notification().getSmallIcon().getResId());

        // Received grows by 10240 and sent by 2048: the down speed shows as 10K, up as 2.0K and
        // the 12288 total as 12K in the title.
        ShadowTrafficStats.setTotalRxBytes(1000 + 10240);
        ShadowTrafficStats.setTotalTxBytes(1000 + 2048);
        awaitSampleAfter(first);
        idle();
        Notification notification = notification();
        assertEquals("12K", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Up : 2.0K, Down : 10K", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // A non-zero speed switches the small icon from wkb000 to notification_icon, and the
        // notification is ongoing.
        assertEquals(R.drawable.notification_icon, notification.getSmallIcon().getResId());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        TextView view = overlay();
        // With up/down on, the overlay shows the down part first and puts the up part on a second
        // line.
        assertEquals("Dn 10K\nUp 2.0K", view.getText().toString());
        assertEquals(Color.YELLOW, view.getCurrentTextColor());
        // The font size is scaled by the display density to give pixels.
        assertEquals(20 * app.getResources().getDisplayMetrics().density, view.getTextSize(), 0.01);
        // The expected colour is built the same way the overlay's is: blue with alpha 100 applied.
        ColorDrawable background = new ColorDrawable(Color.BLUE);
        background.setAlpha(100);
        assertEquals(background.getColor(), ((ColorDrawable) view.getBackground()).getColor());
        assertEquals(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, ((WindowManager.LayoutParams) view.getLayoutParams()).gravity);
    }

    @Test
    public void screenOffStopsAndScreenOnRestartsSampling() throws Exception {
        connect(true);
        start();
        Thread first = monitorThread();
        assertTrue(first.isAlive());
        assertNotNull(overlay());

        // Screen off must end the sampling thread and remove the overlay; join waits up to 2 s for
        // the thread to exit.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        first.join(2000);
        assertFalse(first.isAlive());
        assertNull(overlay());

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        // The thread field is read again, since screen on starts a new thread.
        assertTrue(monitorThread().isAlive());
        assertNotNull(overlay());
    }

    @Test
    public void networkLossReddensOrHidesPerViewVisible() throws Exception {
        // With view-visible off, losing the network keeps the overlay and turns it red.
        NetworkMonitorApp.viewVisible = false;
        connect(true);
        start();
        Thread sampling = monitorThread();
        // Cleared so the restart caused by the network loss is the next started service.
        shadowOf(app).clearStartedServices();

        connect(false);
        assertFalse(NetworkMonitorApp.networkAvailable);
        Intent restart = shadowOf(app).getNextStartedService();
        assertNotNull(restart);
        // The restart intent is fed back to the same service as start id 2, which stops sampling.
        controller.withIntent(restart).startCommand(0, 2);
        sampling.join(2000);
        assertFalse(sampling.isAlive());
        assertEquals(Color.RED, overlay().getCurrentTextColor());
        assertEquals(R.drawable.notification_icon, notification().getSmallIcon().getResId());

        NetworkMonitorApp.viewVisible = true;
        // With view-visible on, the UI update broadcast removes both the overlay and the
        // notification.
        app.sendBroadcast(new Intent("com.net.monitor.UPDATE_UI_BROADCAST"));
        idle();
        assertNull(overlay());
        assertNull(notification());
    }

    @Test
    public void statusBarIconNameFollowsTheSpeed() {
        Locale locale = Locale.getDefault();
        // The original locale is restored in the finally block so other tests keep it.
        Locale.setDefault(Locale.GERMANY); // a comma as decimal separator
        try {
            statusBarIconNames();
        } finally {
            Locale.setDefault(locale);
        }
    }

    private void statusBarIconNames() {
        // Logging to logcat makes the "Image name" lines visible in ShadowLog.
        Logger.getInstance().logToLogcat = true;
        NetworkMonitorApp.networkAvailable = true;
        // The service is only created; speeds are sampled directly rather than by its thread.
        controller = Robolectric.buildService(NetworkMonitorService.class).create();
        // Each entry is added to the running received total, so it is that step's delta: 512000
        // bytes (500 × 1024) gives wkb500, and 5242880 (5 × 1048576) gives wmb050.
        int[] speeds = {0, 512000, 1022976, 1024000, 5242880, 10380902, 10433331, 20971520, 209715200, 314572800};
        String[] names = {"wkb000", "wkb500", "wkb999", "wmb010", "wmb050", "wmb099", "wmb100", "wmb110", "wmb290", "wmb291"};
        int rx = 0;
        ShadowTrafficStats.setTotalTxBytes(0);
        ShadowTrafficStats.setTotalRxBytes(rx);
        // A first sample at zero sets the baseline, so the first delta is speeds[0].
        NetworkUtility.getInstance().updateSpeed();
        for (int i = 0; i < speeds.length; i++) {
            rx += speeds[i];
            ShadowTrafficStats.setTotalRxBytes(rx);
            NetworkUtility.getInstance().updateSpeed();
            // The broadcast makes the service refresh its notification; the last "Image name" log
            // line names the icon it chose.
            app.sendBroadcast(new Intent("com.net.monitor.NOTIFICATION_MONITOR_BROADCAST"));
            idle();
            String last = null;
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(NetworkMonitorService.class.getName()))
                last = item.msg.contains("Image name ") ? item.msg : last;
            assertEquals(speeds[i] + " bytes", "getStatusBarSmallIcon() : Image name " + names[i], last);
            // The notification keeps wkb000 only at zero speed; every other speed shows
            // notification_icon.
            assertEquals(i == 0 ? R.drawable.wkb000 : R.drawable.notification_icon, notification().getSmallIcon().getResId());
        }
    }
}
