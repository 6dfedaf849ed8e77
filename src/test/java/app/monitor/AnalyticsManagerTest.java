/*
 * Checks that AnalyticsManager reports events as Firebase Analytics select_item events, which the
 * test reads from Robolectric's log under the FirebaseAnalytics tag. Opening the daily usage
 * screen logs an "opened" event and an Admob banner success. trackEvent puts the category, action
 * and label into the bundle. tearDown sets AdsManager's static counters back to 2 and 3 because
 * the test opens a screen that shows ads.
 */
package app.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import app.ads.AdsManager;
import com.net.stats.AppsUsageActivity;
import com.net.stats.usage2.Period;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsManagerTest {
	@After
	public void tearDown() {
		AdsManager.requestCount = 2;
		AdsManager.adFrequency = 3;
	}

	/**
	 * Clears the log after reading it, so each call returns only the events logged since the
	 * previous call.
	 */
	private static List<String> events() {
		List<String> events = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics"))
			events.add(item.msg);
		ShadowLog.clear();
		return events;
	}

	@Test
	public void eventsGoOutAsSelectItemWithTheirParts() {
		// Drops entries left by earlier work, so the first read holds only events from opening the
		// screen.
		ShadowLog.clear();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppsUsageActivity.class).putExtra("DURATION_TYPE", Period.DAILY);
		Robolectric.buildActivity(AppsUsageActivity.class, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		List<String> screenEvents = events();
		assertTrue(screenEvents.toString(), screenEvents.contains("select_item Bundle[{Category=App usage opened}]"));
		assertTrue(screenEvents.toString(), screenEvents.contains("select_item Bundle[{Category=Admob Banner Success}]"));

		AnalyticsManager.Instance.trackEvent("Speed Unit", "Set", "K");
		String event = events().get(0);
		assertTrue(event, event.startsWith("select_item Bundle[{"));
		// Only each key=value part is checked, not the order of keys inside the bundle.
		for (String part : new String[] {"Category=Speed Unit", "Action=Set", "Label=K"})
			assertTrue(event, event.contains(part));
		AnalyticsManager.Instance.trackEvent("Speed Unit", null, null);
		// With a null action and label, both keys are left out, leaving Category alone in the
		// bundle.
		assertEquals("[select_item Bundle[{Category=Speed Unit}]]", events().toString());
	}
}
