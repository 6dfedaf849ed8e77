/*
 * Follows the settings screen into NetworkGraphActivity and checks that the graph's newest point
 * tracks NetworkUtility's speed samples. The graph is redrawn on a one-second tick while the
 * activity is resumed and held while it is paused. Samples are driven by setting TrafficStats byte
 * totals and calling updateSpeed. The tick fires only when the main looper's clock is advanced.
 */
package com.net.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.Process;
import android.view.ViewGroup;

import androidx.preference.PreferenceFragmentCompat;

import app.monitor.NetworkUtility;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;

import java.time.Duration;
import java.util.Iterator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTrafficStats;

@RunWith(RobolectricTestRunner.class)
public class NetworkGraphActivityTest {
	/**
	 * Finds the point whose x equals the given index by skipping lower ones. If no such point
	 * exists, next throws and the test fails.
	 */
	private static double y(LineGraphSeries<DataPoint> series, int x) {
		Iterator<DataPoint> points = series.getValues(x, x);
		DataPoint point = points.next();
		while (point.getX() < x)
			point = points.next();
		return point.getY();
	}

	@Test
	public void opensFromSettingsAndDrawsEachSecondWhileShown() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
		NetworkMainActivity main = Robolectric.buildActivity(NetworkMainActivity.class).setup().get();
		PreferenceFragmentCompat settings = null;
		// Keeps the last PreferenceFragmentCompat found; with none, the click below throws a
		// NullPointerException.
		for (androidx.fragment.app.Fragment fragment : main.getSupportFragmentManager().getFragments())
			if (fragment instanceof PreferenceFragmentCompat)
				settings = (PreferenceFragmentCompat) fragment;
		settings.findPreference("PREF_NETWORK_VIEW").performClick();
		// Popping this intent leaves the graph intent as the next started activity.
		assertEquals(NetworkViewPrefScreen.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		settings.findPreference("PREF_SHOW_GRAPH").performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();

		ActivityController<NetworkGraphActivity> controller = Robolectric.buildActivity(NetworkGraphActivity.class, intent).setup();
		GraphView graph = (GraphView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
		LineGraphSeries<DataPoint> series = (LineGraphSeries<DataPoint>) graph.getSeries().get(0);
		// Points are read at x values equal to speed-array indices, so the last index holds the
		// newest sample.
		int newest = NetworkUtility.getInstance().getSpeedArray().length - 1;

		ShadowTrafficStats.setTotalRxBytes(1000);
		ShadowTrafficStats.setTotalTxBytes(1000);
		// The first update only sets the baseline of 1000 received and 1000 sent bytes.
		NetworkUtility.getInstance().updateSpeed();
		ShadowTrafficStats.setTotalRxBytes(3048);
		NetworkUtility.getInstance().updateSpeed();
		// 2048 more received bytes make the new sample 2.0, but the graph shows it only after one
		// second passes.
		assertEquals(0.0, y(series, newest), 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(2.0, y(series, newest), 0);

		controller.pause();
		ShadowTrafficStats.setTotalRxBytes(7144);
		NetworkUtility.getInstance().updateSpeed();
		// While paused, the sample rises to 4.0 (4096 more bytes), yet two seconds of ticks leave
		// the graph at 2.0.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(2.0, y(series, newest), 0);
		controller.resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(4.0, y(series, newest), 0);
		// After resume, the newest point is 4.0 and the 2.0 sample has moved down one index.
		assertEquals(2.0, y(series, newest - 1), 0);
		// The viewport is checked after one draw into an offscreen bitmap and must span the two
		// newest points.
		graph.draw(new Canvas(Bitmap.createBitmap(graph.getWidth(), graph.getHeight(), Bitmap.Config.ARGB_8888)));
		assertTrue(graph.getViewport().getMinX(false) <= newest - 1 && graph.getViewport().getMaxX(false) >= newest);
	}
}
