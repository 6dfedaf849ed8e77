/*
 * Checks what NetworkMainActivity shows when opened, with NetworkMonitorApp.serviceEnabled both on
 * and off: two tabs, a status line, the service start and the permission layout. openConnected
 * sends a connectivity broadcast first and then clears started services, so only starts caused by
 * opening the activity are counted. restoreDefault sets the flag back to true after each test.
 */
package com.net.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.view.View;
import android.widget.TextView;

import com.application.NetworkMonitorApp;
import com.application.NetworkMonitorService;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetworkMainActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();

	private NetworkMainActivity openConnected() {
		// Usage access is set to ignored before the activity is built.
		shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		// The connectivity broadcast can itself start the service; clearing the queue keeps that
		// start from being mistaken for the activity's.
		shadowOf(app).clearStartedServices();
		return Robolectric.buildActivity(NetworkMainActivity.class).setup().get();
	}

	@After
	public void restoreDefault() {
		NetworkMonitorApp.serviceEnabled = true;
	}

	@Test
	public void opensSettingsAndStatsAndStartsTheMonitor() {
		NetworkMainActivity activity = openConnected();

		TabLayout tabs = activity.findViewById(R.id.mainTabsLayout);
		assertEquals(2, tabs.getTabCount());
		assertEquals("Settings", tabs.getTabAt(0).getText());
		assertEquals("Stats", tabs.getTabAt(1).getText());
		assertEquals("Network monitor started", ((TextView) activity.findViewById(R.id.statusTv)).getText().toString());
		Intent service = shadowOf(app).getNextStartedService();
		assertNotNull(service);
		assertEquals(NetworkMonitorService.class.getName(), service.getComponent().getClassName());
		// In this setup, with usage access ignored, the permission layout is expected to be
		// visible.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.permissionLayout).getVisibility());
	}

	@Test
	public void opensWithTheMonitorOffWhenDisabled() {
		NetworkMonitorApp.serviceEnabled = false;
		// Battery optimizations are marked as ignored for the app in this test only.
		shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
		NetworkMainActivity activity = openConnected();
		assertEquals("Network monitor stopped", ((TextView) activity.findViewById(R.id.statusTv)).getText().toString());
		// With the flag off, opening the activity starts no service and the status reads stopped.
		assertNull(shadowOf(app).getNextStartedService());
	}
}
