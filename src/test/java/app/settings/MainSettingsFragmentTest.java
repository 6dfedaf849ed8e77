/*
 * Robolectric tests that drive MainSettingsFragment inside NetworkMainActivity while a
 * NetworkMonitorService runs. Each test clicks preferences and checks the effect on the service,
 * the overlay, the notification, the status line and the stored preferences. Setup denies
 * usage-stats access, allows overlays and exempts the app from battery optimization. It then
 * delivers a connectivity broadcast, opens the activity, finds the fragment, and builds the
 * service from the intent the activity started. After each test the service is destroyed and the
 * app restored to its defaults.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;

import com.application.MonitorTestSupport;
import com.application.NetworkMonitorApp;
import com.application.NetworkMonitorService;
import com.application.ViewPositionLoaderTest;
import com.net.monitor.NetworkMainActivity;
import com.net.monitor.R;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class MainSettingsFragmentTest {
	private Application app;
	private ActivityController<NetworkMainActivity> controller;
	private MainSettingsFragment settings;
	private ServiceController<NetworkMonitorService> service;

	@Before
	public void openMainScreenWithMonitor() {
		app = RuntimeEnvironment.getApplication();
		// Usage-stats access is set to ignored for this app's uid, so the screen opens with that
		// permission missing.
		shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
		ShadowSettings.setCanDrawOverlays(true);
		shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
		// The connectivity broadcast is delivered, and the looper idled, before the activity opens
		// so the app already holds a network state.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		// Earlier starts are cleared so the next started service read below is the one the
		// activity itself started.
		shadowOf(app).clearStartedServices();
		controller = Robolectric.buildActivity(NetworkMainActivity.class).setup();
		// The fragment is found by type among those attached; settings stays null if it is absent.
		for (androidx.fragment.app.Fragment fragment : controller.get().getSupportFragmentManager().getFragments())
			if (fragment instanceof MainSettingsFragment)
				settings = (MainSettingsFragment) fragment;
		// The service is built from the activity's own start intent and given start id 1.
		service = Robolectric.buildService(NetworkMonitorService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
	}

	@After
	public void restoreDefaults() {
		service.destroy();
		((NetworkMonitorApp) app).resetToDefault();
	}

	/**
	 * Idling after the click runs the broadcasts and posted work the click triggers before
	 * anything is asserted.
	 */
	private void click(String key) {
		settings.findPreference(key).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}


	/**
	 * Reads the overlay from the running service's window manager.
	 */
	private TextView overlay() {
		return MonitorTestSupport.overlay(service.get());
	}

	/**
	 * Returns the first posted notification, or null once it has been cancelled.
	 */
	private Notification notification() {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> all = shadowOf(manager).getAllNotifications();
		return all.isEmpty() ? null : all.get(0);
	}

	private String statusText() {
		return ((TextView) controller.get().findViewById(R.id.statusTv)).getText().toString();
	}

	@Test
	public void switchesDriveTheMonitor() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// The service switch starts checked, so the first click stops the monitor.
		click("PREF_SERVICE_STATE");
		assertEquals("Network monitor stopped", statusText());
		assertEquals(NetworkMonitorService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		// Pausing and resuming shows the activity does not restart a monitor the user stopped.
		controller.pause().resume();
		assertNull(shadowOf(app).getNextStartedService());
		click("PREF_SERVICE_STATE");
		assertEquals("Network monitor started", statusText());
		assertEquals(NetworkMonitorService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		// By default the overlay shows one line; turning on up/down splits it into a "D: " line
		// and a "U: " line.
		assertTrue(overlay().getText().toString().indexOf('\n') < 0);
		click("PREF_SHOW_UP_DOWN");
		assertTrue(overlay().getText().toString().startsWith("D: "));
		assertTrue(overlay().getText().toString().contains("\nU: "));

		assertEquals(Notification.PRIORITY_DEFAULT, notification().priority);
		// Turning off the status-bar switch lowers the notification priority from DEFAULT to MIN
		// rather than removing it.
		click("PREF_STATUS_BAR_UPDATE");
		assertEquals(Notification.PRIORITY_MIN, notification().priority);

		// Turning off the notification switch cancels the notification and stores false.
		click("PREF_NOTIFICATION_UPDATE");
		assertNull(notification());
		assertFalse(prefs.getBoolean("PREF_NOTIFICATION_UPDATE", true));

		// While offline, unchecking view-visible keeps the overlay but paints it red; checking it
		// again hides the overlay.
		NetworkMonitorApp.networkAvailable = false;
		click("PREF_VIEW_VISIBLE_STATE");
		assertEquals(Color.RED, overlay().getCurrentTextColor());
		click("PREF_VIEW_VISIBLE_STATE");
		assertNull(overlay());
		// The static is put back by hand, since the reset in the teardown does not touch it.
		NetworkMonitorApp.networkAvailable = true;
	}

	@Test
	public void overlaySwitchAsksForPermission() {
		CheckBoxPreference textBox = settings.findPreference("PREF_TEXT_BOX_UPDATE");
		// The text-box switch starts checked, so this click removes the overlay.
		click("PREF_TEXT_BOX_UPDATE");
		assertNull(overlay());
		ShadowSettings.setCanDrawOverlays(false);
		// Without overlay permission, checking the box asks for it instead of checking right away.
		click("PREF_TEXT_BOX_UPDATE");
		Intent ask = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ask.getAction());
		// A cancelled result while permission is still missing leaves the box unchecked.
		shadowOf(controller.get()).receiveResult(ask, Activity.RESULT_CANCELED, null);
		assertFalse(textBox.isChecked());

		click("PREF_TEXT_BOX_UPDATE");
		ask = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
		// Permission is granted before the result arrives. The box ends up checked despite
		// RESULT_CANCELED, so the outcome follows the permission, not the result code.
		ShadowSettings.setCanDrawOverlays(true);
		shadowOf(controller.get()).receiveResult(ask, Activity.RESULT_CANCELED, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(textBox.isChecked());
		assertTrue(overlay() != null);
	}

	@Test
	public void prefixDialogPreviewsSavesAndApplies() {
		// Up/down is turned on first so the overlay shows both prefixes.
		click("PREF_SHOW_UP_DOWN");
		click("PREF_UP_DOWN_STR");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		TextView preview = dialog.findViewById(R.id.previewTv);
		// The preview uses fixed sample speeds of 123.12K down and 99.99K up, with the down line
		// first.
		assertEquals("D: 123.12K\nU: 99.99K", preview.getText().toString());
		((TextView) dialog.findViewById(R.id.etUp)).setText("Tx ");
		((TextView) dialog.findViewById(R.id.etdown)).setText("Rx ");
		// Edits to either field update the preview as they are typed.
		assertEquals("Rx 123.12K\nTx 99.99K", preview.getText().toString());
		// The single-line box drops the newline between the two parts.
		dialog.findViewById(R.id.singleLineCb).performClick();
		assertEquals("Rx 123.12KTx 99.99K", preview.getText().toString());
		// OK saves both prefixes and the line flag, and the running overlay switches to them on
		// one line.
		dialog.findViewById(R.id.okBtn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		assertEquals("Tx ", prefs.getString("PREF_STR_UP", null));
		assertEquals("Rx ", prefs.getString("PREF_STR_DOWN", null));
		assertTrue(prefs.getBoolean("PREF_OVERLAY_LINES", false));
		String text = overlay().getText().toString();
		assertTrue(text, text.startsWith("Rx ") && text.contains("Tx ") && text.indexOf('\n') < 0);

		click("PREF_UP_DOWN_STR");
		dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Reopening the dialog shows the saved prefixes and layout.
		assertEquals("Rx 123.12KTx 99.99K", ((TextView) dialog.findViewById(R.id.previewTv)).getText().toString());
		((TextView) dialog.findViewById(R.id.etUp)).setText("");
		// Cancel discards the cleared up field, so both the static and the stored value keep "Tx
		// ".
		dialog.findViewById(R.id.cancelBtn).performClick();
		assertEquals("Tx ", NetworkMonitorApp.upPrefix);
		assertEquals("Tx ", prefs.getString("PREF_STR_UP", null));
	}

	@Test
	public void resetAppRestoresDefaultsAroundSiblingsAndRestarts() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// PREF_KEY_CHK_INAPP must survive the reset, while the transparency and up-prefix entries
		// must be removed.
		prefs.edit().putBoolean("PREF_KEY_CHK_INAPP", true).putInt("PREF_TRANSPARENCY", 30).putString("PREF_STR_UP", "Tx ").commit();
		NetworkMonitorApp.transparency = 30;
		NetworkMonitorApp.upPrefix = "Tx ";
		// The reset writes displayWidth back as PREF_DEVICE_DISPLAY_WIDTH, so 99 is expected in
		// preferences afterwards.
		NetworkMonitorApp.displayWidth = 99;
		click("PREF_SHOW_UP_DOWN");
		click("PREF_NOTIFICATION_UPDATE");
		click("PREF_SERVICE_STATE");
		((ListPreference) settings.findPreference("PREF_SPEED_UNIT")).setValue("2");
		// A sibling app is installed holding TOP_RIGHT; after the reset the stored shared position
		// reads "TOP_LEFT/1".
		ViewPositionLoaderTest.installSibling("live.ram.monitor", "TOP_RIGHT");
		// Cleared so the next started service seen after the reset is the restart it causes.
		shadowOf(app).clearStartedServices();

		click("reset_default");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The reset only happens once the confirmation dialog's positive button is pressed.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(prefs.getBoolean("PREF_KEY_CHK_INAPP", false));
		assertEquals(99, prefs.getInt("PREF_DEVICE_DISPLAY_WIDTH", -1));
		assertFalse(prefs.contains("PREF_TRANSPARENCY") || prefs.contains("PREF_STR_UP"));
		assertEquals(140, NetworkMonitorApp.transparency);
		assertEquals("U: ", NetworkMonitorApp.upPrefix);
		assertEquals(NetworkMonitorApp.OverlayPosition.TOP_LEFT, NetworkMonitorApp.viewPosition);
		assertEquals("TOP_LEFT/1", ViewPositionLoaderTest.storedPosition());
		// All five switches come back checked, while up/down is unchecked and the speed unit
		// returns to "-1".
		for (String key : new String[] {"PREF_SERVICE_STATE", "PREF_VIEW_VISIBLE_STATE", "PREF_NOTIFICATION_UPDATE", "PREF_TEXT_BOX_UPDATE", "PREF_STATUS_BAR_UPDATE"})
			assertTrue(key, ((CheckBoxPreference) settings.findPreference(key)).isChecked());
		assertFalse(((CheckBoxPreference) settings.findPreference("PREF_SHOW_UP_DOWN")).isChecked());
		assertEquals("-1", ((ListPreference) settings.findPreference("PREF_SPEED_UNIT")).getValue());
		assertEquals("Network monitor started", statusText());
		// The reset turns the service back on, so it is started again and its notification and
		// single-line overlay reappear.
		assertEquals(NetworkMonitorService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertTrue(notification() != null);
		assertTrue(overlay().getText().toString().indexOf('\n') < 0);
	}
}
