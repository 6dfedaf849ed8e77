package com.net.monitor;

import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;

import com.application.NetworkMonitorService;
import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The start: does the launcher's part under Robolectric (the application, the main screen, the
 * monitor service sampling a few seconds) and prints what a user would see. Run by the README's
 * start command, not by the test command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
public class StartExample {
	@Test
	public void start() throws Exception {
		// What the device does before the user opens the app: the connectivity state arrives (on a
		// device as the sticky broadcast), the user has allowed drawing over other apps and has not
		// yet given usage access.
		Application app = RuntimeEnvironment.getApplication();
		ShadowTrafficStats.setTotalRxBytes(100000);
		ShadowTrafficStats.setTotalTxBytes(20000);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		ShadowSettings.setCanDrawOverlays(true);
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
		ActivityController<NetworkMainActivity> controller = Robolectric.buildActivity(NetworkMainActivity.class).setup();
		NetworkMainActivity activity = controller.get();
		System.out.println("== Main screen: " + activity.getTitle());
		System.out.println("Status: " + ((TextView) activity.findViewById(R.id.statusTv)).getText());
		TabLayout tabs = (TabLayout) activity.findViewById(R.id.mainTabsLayout);
		for (int i = 0; i < tabs.getTabCount(); i++)
			System.out.println("Tab: " + tabs.getTabAt(i).getText());

		// The connectivity receiver and the settings page started the monitor service; the host creates it.
		Intent serviceIntent = shadowOf(app).getNextStartedService();
		System.out.println("== Monitor service started: " + (serviceIntent != null));
		ServiceController<NetworkMonitorService> serviceController = Robolectric.buildService(NetworkMonitorService.class, serviceIntent).create().startCommand(0, 1);
		NetworkMonitorService service = serviceController.get();
		// Some traffic while the service samples each second.
		long received = 100000;
		for (int second = 0; second < 4; second++) {
			received += 150000 * (second + 1);
			ShadowTrafficStats.setTotalRxBytes((int) received);
			ShadowTrafficStats.setTotalTxBytes((int) (received / 5));
			Thread.sleep(1000);
			shadowOf(Looper.getMainLooper()).idle();
		}
		NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification notification : shadowOf(notificationManager).getAllNotifications()) {
			System.out.println("Notification title: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE));
			System.out.println("Notification text: " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
		}
		WindowManager windowManager = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
		for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews())
			if (view instanceof TextView)
				System.out.println("Overlay text: " + ((TextView) view).getText().toString().replace("\n", " | "));

		// The settings page, its top speeds now filled in by the samples.
		for (androidx.fragment.app.Fragment fragment : activity.getSupportFragmentManager().getFragments())
			if (fragment instanceof PreferenceFragmentCompat)
				printPreferences(((PreferenceFragmentCompat) fragment).getPreferenceScreen());

		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/main-screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== Saved " + png.getAbsolutePath());
		serviceController.destroy();
		controller.pause().stop().destroy();
	}

	private static void printPreferences(PreferenceGroup group) {
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			Preference preference = group.getPreference(i);
			System.out.println("Setting: " + preference.getTitle() + (preference.getSummary() == null ? "" : " — " + preference.getSummary()));
		}
	}
}
