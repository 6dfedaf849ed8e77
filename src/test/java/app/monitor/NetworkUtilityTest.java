/*
 * Tests NetworkUtility's speed sampling and its top speeds for each connection type, using
 * Robolectric's TrafficStats shadow. Each sample sets the total received and sent bytes and calls
 * updateSpeed, so one speed is the rx growth plus the tx growth since the previous sample. A new
 * top for the current type is stored in the default SharedPreferences, dated in
 * PREF_MAX_SPEED_DATES, broadcast, and listed in the PREF_MAX_SPEED summary on the settings page.
 * MonitorTestSupport.reset runs before and after each test because these values are static fields
 * on NetworkMonitorApp.
 */
package app.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;

import app.settings.MainSettingsFragment;
import com.application.MonitorTestSupport;
import com.application.NetworkMonitorApp;
import com.net.monitor.NetworkMainActivity;

import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTrafficStats;

@RunWith(RobolectricTestRunner.class)
public class NetworkUtilityTest {
    private NetworkMonitorApp app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        app = (NetworkMonitorApp) RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        MonitorTestSupport.reset();
    }

    @After
    public void tearDown() throws Exception {
        MonitorTestSupport.reset();
    }

    private void connect(int type) {
        MonitorTestSupport.connect(app, type);
    }

    /**
     * For example, going from (0, 0) to (500, 100) gives a speed of 600.
     */
    private static void sample(int rx, int tx) {
        ShadowTrafficStats.setTotalRxBytes(rx);
        ShadowTrafficStats.setTotalTxBytes(tx);
        NetworkUtility.getInstance().updateSpeed();
    }

    private static MainSettingsFragment openSettings() {
        // Building the activity with setup() creates the pager, and the settings page is then
        // found among the activity's fragments.
        NetworkMainActivity activity = Robolectric.buildActivity(NetworkMainActivity.class).setup().get();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if (fragment instanceof MainSettingsFragment)
                return (MainSettingsFragment) fragment;
        throw new AssertionError("no settings page");
    }

    @Test
    public void topSpeedsPerConnectionTypeAreSavedListedAndReset() {
        Preference maxSpeed = openSettings().findPreference("PREF_MAX_SPEED");
        // Unit 2 shows speeds in K, so 4096 appears as "4.0K" in the summary.
        NetworkMonitorApp.speedUnit = 2;
        connect(ConnectivityManager.TYPE_WIFI);
        sample(0, 0);
        // On Wi-Fi this sample grows by 3072 + 1024 = 4096. The next one grows by only 1024, so
        // the Wi-Fi top stays at 4096.
        sample(3072, 1024);
        sample(4096, 1024);
        connect(ConnectivityManager.TYPE_MOBILE);
        // On mobile the growth is 6144 + 2048 = 8192, which becomes the mobile top.
        sample(10240, 3072);
        shadowOf(Looper.getMainLooper()).idle();

        // Only types that have a top speed are listed, one per line, with today's date shown as
        // "Today". Bluetooth has no date, so its key is missing from the stored JSON.
        assertEquals("Wifi : 4.0K Today\nMobile : 8.0K Today", maxSpeed.getSummary().toString());
        assertEquals(4096, prefs.getLong("PREF_MAX_SPEED_WIFI", -1));
        assertEquals(8192, prefs.getLong("PREF_MAX_SPEED_MOBILE", -1));
        String dates = prefs.getString("PREF_MAX_SPEED_DATES", "");
        assertTrue(dates, dates.contains("wifiDate") && dates.contains("mobileDate") && !dates.contains("bluetoothDate"));

        // The click opens a confirmation dialog. Its positive button zeroes every top speed,
        // empties the summary and leaves "{}" as the stored dates.
        maxSpeed.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", maxSpeed.getSummary().toString());
        assertEquals(0, prefs.getLong("PREF_MAX_SPEED_WIFI", -1));
        assertEquals(0, prefs.getLong("PREF_MAX_SPEED_MOBILE", -1));
        assertEquals(0, NetworkMonitorApp.maxSpeedMobile);
        assertEquals("{}", prefs.getString("PREF_MAX_SPEED_DATES", ""));
    }

    @Test
    public void speedUnitSettingFormatsSpeedTexts() {
        ListPreference unit = openSettings().findPreference("PREF_SPEED_UNIT");
        Preference maxSpeed = unit.getPreferenceManager().findPreference("PREF_MAX_SPEED");
        // 1572864 bytes is 1.5 MiB. Unit 1 shows bytes, unit 2 shows 1572864 / 1024 = 1536K, unit
        // 3 shows 1.5M, and unit 4 shows 1.5 / 1024, which rounds to 0.00G. Unit -1 uses powers of
        // 1000, giving "1.57 M".
        NetworkMonitorApp.maxSpeedWifi = 1572864;
        NetworkMonitorApp.maxSpeedDates.wifiDate = Calendar.getInstance();
        String[] values = {"1", "2", "3", "4", "-1"};
        String[] texts = {"1572864B", "1536K", "1.5M", "0.00G", "1.57 M"};
        for (int i = 0; i < values.length; i++) {
            // Stores the value only when the change listener accepts it, as the preference does,
            // so "-1" is what stays saved.
            if (unit.callChangeListener(values[i]))
                unit.setValue(values[i]);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Wifi : " + texts[i] + " Today", maxSpeed.getSummary().toString());
        }
        assertEquals("-1", prefs.getString("PREF_SPEED_UNIT", null));

        NetworkUtility utility = NetworkUtility.getInstance();
        // Under unit -1, 2048 / 1000 rounds to 2.05 K, and 500 stays in bytes.
        assertEquals("2.05 K", utility.formatSpeed(2048));
        assertEquals("500 B", utility.formatSpeed(500));
        NetworkMonitorApp.speedUnit = 2;
        assertEquals("0.50K", utility.formatSpeed(512));
        assertEquals("15K", utility.formatSpeed(15360));
        assertEquals("200K", utility.formatSpeed(204800));
        NetworkMonitorApp.speedUnit = 3;
        assertEquals("0.50M", utility.formatSpeed(524288));
        // A unit value with no case of its own gives "0.00".
        NetworkMonitorApp.speedUnit = 7;
        assertEquals("0.00", utility.formatSpeed(524288));
    }

    @Test
    public void onlyTheCurrentConnectionTypesTopSpeedMoves() {
        NetworkUtility utility = NetworkUtility.getInstance();
        NetworkMonitorApp.networkAvailable = true;
        // The connection type is set directly, with networkAvailable true, so no connectivity
        // broadcast takes part.
        NetworkMonitorApp.connectionType = NetworkUtility.NetworkType.BLUETOOTH;
        sample(0, 0);
        sample(500, 100);
        assertEquals(600, NetworkMonitorApp.maxSpeedBluetooth);
        assertEquals(600, prefs.getLong("PREF_MAX_SPEED_BLUETOOTH", -1));
        assertTrue(NetworkMonitorApp.maxSpeedDates.bluetoothDate != null);
        // The jump of 10000 + 2000 bytes falls while the type is NOT_CONNECTED. The second sample,
        // under UNKNOWN, adds nothing. Neither moves any stored top speed.
        for (NetworkUtility.NetworkType type : new NetworkUtility.NetworkType[] {
                NetworkUtility.NetworkType.NOT_CONNECTED, NetworkUtility.NetworkType.UNKNOWN}) {
            NetworkMonitorApp.connectionType = type;
            sample(10500, 2100);
        }
        assertEquals(600, NetworkMonitorApp.maxSpeedBluetooth);
        assertEquals(0, NetworkMonitorApp.maxSpeedWifi + NetworkMonitorApp.maxSpeedMobile);
        assertNull(NetworkMonitorApp.maxSpeedDates.wifiDate);
        int broadcasts = 0;
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            if ("com.net.monitor.MAX_SPEED_BROADCAST".equals(intent.getAction()))
                broadcasts++;
        // The only MAX_SPEED_BROADCAST is the one sent when Bluetooth reached 600.
        assertEquals(1, broadcasts);

        // rx grows by 1024 and tx by nothing, so the total speed is 1024.
        sample(11524, 2100);
        assertEquals(1024, utility.getTotalSpeed());
        // While networkAvailable is false the getters return 0, but the sample is kept: switching
        // back gives 1024 again.
        NetworkMonitorApp.networkAvailable = false;
        assertEquals(0, utility.getRxSpeed() + utility.getTotalSpeed());
        NetworkMonitorApp.networkAvailable = true;
        assertEquals(1024, utility.getRxSpeed());

        // TrafficStats returns -1 when counting is unsupported. isSupported then reports false,
        // and updateSpeed leaves the total at 0.
        ShadowTrafficStats.setTotalRxBytes(-1);
        assertFalse(utility.isSupported());
        utility.updateSpeed();
        assertEquals(0, utility.getTotalSpeed());
    }
}
