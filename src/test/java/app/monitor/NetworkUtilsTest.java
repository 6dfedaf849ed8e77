/*
 * Robolectric tests for the NetworkUtils helpers, run against the shadowed application. They check
 * the intents the helpers start for the store, share and settings screens, and how starting the
 * monitor service depends on the battery-optimization exemption while offline. They also check how
 * the connection label and type follow the active network, and how durations are spelled out.
 * NetworkMonitorApp statics and the NetworkUtility singleton are shared across tests, so they are
 * put back after each one.
 */
package app.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.application.MonitorTestSupport;
import com.application.NetworkMonitorApp;
import com.application.NetworkMonitorService;
import com.net.monitor.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkUtilsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        // NetworkUtility keeps the application it was built with, so the statics and the singleton
        // must be cleared or the next test would see this test's state.
        MonitorTestSupport.reset();
    }

    @Test
    public void storeShareAndSettingsHelpersOpenTheirScreens() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        String store = "https://play.google.com/store/apps/details?id=com.net.monitor";

        // A null activity must return without throwing; the next started activity checked below is
        // then the one from the real call.
        NetworkUtils.shareApp(null);
        NetworkUtils.shareApp(activity);
        // The share intent travels inside a chooser, so it is read back from the chooser's
        // EXTRA_INTENT.
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        assertEquals("Checkout " + activity.getString(R.string.app_name) + " on Play Store", share.getStringExtra(Intent.EXTRA_SUBJECT));
        // Only the suffix is checked, so the lead-in wording of the share text can change freely.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(" Download it from " + store));

        NetworkUtils.rateApp(activity);
        assertEquals(store, shadow.getNextStartedActivity().getDataString());
        NetworkUtils.openOtherApps(activity);
        // With activity checking off, the market link is started as is.
        assertEquals("market://search?q=pub:examplepublisher", shadow.getNextStartedActivity().getDataString());
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
        // Checking activities makes an unresolvable intent fail. With only an http browser
        // registered, the market link cannot resolve, and the helper ends up on the web developer
        // page.
        shadowOf(app).checkActivities(true);
        NetworkUtils.openOtherApps(activity);
        assertEquals("http://play.google.com/store/apps/developer?id=examplepublisher", shadow.getNextStartedActivity().getDataString());
        // Turned back off so the settings intents below are not resolution-checked; none of them
        // has a registered handler.
        shadowOf(app).checkActivities(false);

        NetworkUtils.requestIgnoreBatteryOptimizations(activity);
        Intent battery = shadow.getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
        // The request is scoped to this app through a package: URI.
        assertEquals("package:com.net.monitor", battery.getDataString());
        NetworkUtils.requestUsageAccess(activity, 7);
        ShadowActivity.IntentForResult usage = shadow.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, usage.intent.getAction());
        // The request code given by the caller is passed straight to startActivityForResult.
        assertEquals(7, usage.requestCode);
        NetworkUtils.openNotificationListenerSettings(activity);
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", shadow.getNextStartedActivity().getAction());

        // Offline with the view hidden on loss: no foreground start, a plain one only once exempt.
        NetworkMonitorApp.networkAvailable = false;
        // The shadow power manager reports no exemption until one is set.
        assertFalse(NetworkUtils.isIgnoringBatteryOptimizations());
        NetworkUtils.startMonitorService(app);
        assertNull(shadowOf(app).getNextStartedService());
        // Granting the exemption for this package alone is enough to let the plain service start
        // through.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        assertTrue(NetworkUtils.isIgnoringBatteryOptimizations());
        NetworkUtils.startMonitorService(app);
        assertEquals(NetworkMonitorService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void connectionLabelAndTypeFollowTheActiveNetwork() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Each pair is a connection type and a telephony subtype; the subtype is 0 where it does
        // not apply.
        int[][] networks = {{ConnectivityManager.TYPE_WIFI, 0}, {ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_HSPA},
                {ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE}, {ConnectivityManager.TYPE_BLUETOOTH, 0},
                {ConnectivityManager.TYPE_ETHERNET, 0}};
        // HSPA gets its name in brackets, but LTE yields "Mobile " with a trailing space and
        // ethernet falls to "Unknown", so the label and type are checked per entry.
        String[] labels = {"WIFI", "Mobile (HSPA)", "Mobile ", "Bluetooth", "Unknown"};
        NetworkUtility.NetworkType[] types = {NetworkUtility.NetworkType.WIFI, NetworkUtility.NetworkType.MOBILE,
                NetworkUtility.NetworkType.MOBILE, NetworkUtility.NetworkType.BLUETOOTH, NetworkUtility.NetworkType.UNKNOWN};
        for (int i = 0; i < networks.length; i++) {
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    networks[i][0], networks[i][1], true, NetworkInfo.State.CONNECTED));
            assertEquals(labels[i], NetworkUtils.getConnectionLabel());
            assertEquals(types[i], NetworkUtils.getConnectionType());
        }
        // No active network at all maps to the Not Connected label and type.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("Not Connected", NetworkUtils.getConnectionLabel());
        assertEquals(NetworkUtility.NetworkType.NOT_CONNECTED, NetworkUtils.getConnectionType());
    }

    @Test
    public void durationTextSpellsDaysHoursAndMinutes() {
        // 90061000 ms is 86400000 (a day) + 3600000 (an hour) + 60000 (a minute) + 1000; the
        // leftover second is dropped and each count of one takes the singular.
        assertEquals("1 Day 1 Hour 1 Minute ", NetworkUtils.formatDuration(90061000L));
        // The extra 59000 ms stays under a minute and is truncated, so plural units appear with no
        // seconds.
        assertEquals("2 Days 3 Hours 5 Minutes ", NetworkUtils.formatDuration(((2 * 24 + 3) * 60 + 5) * 60000L + 59000));
        // Units that come out as zero are left out entirely, leaving just "4 Hours ".
        assertEquals("4 Hours ", NetworkUtils.formatDuration(4 * 3600000L));
        // Anything under a minute gives an empty string, while a negative duration gives null.
        assertEquals("", NetworkUtils.formatDuration(59999));
        assertNull(NetworkUtils.formatDuration(-1));
    }
}
