/*
 * Checks, under Robolectric with the shadowed stats service, the rules behind the stats lists: how
 * day rows and app rows rank under each sort order, where each Period's buckets start, how daily
 * rows are paged and cut off, and how byte counts become text. Sorting tests build rows by hand
 * and sort them with the real comparator. Period tests add traffic records and read
 * NetworkStatsHelper.Instance.queryPeriods back. Each record gets a distinct power-of-two byte
 * count, so one bucket total shows exactly which records fell into it.
 */
package com.net.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.net.ConnectivityManager;

import com.net.stats.model.AppInfo;
import com.net.stats.model.AppSortOrder;
import com.net.stats.model.AppUsage;
import com.net.stats.model.DaySortOrder;
import com.net.stats.model.StatsItem;
import com.net.stats.model.TrafficSummary;
import com.net.stats.model.UsageDay;
import com.net.stats.testing.ShadowNetworkStatsManager;
import com.net.stats.ui.BaseStatsFragment;
import com.net.stats.usage2.NetworkStatsHelper;
import com.net.stats.usage2.Period;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowNetworkStatsManager.class, ShadowNetworkStatsManager.ShadowStats.class})
public class StatsRulesTest {
	@Before
	public void setUp() {
		ShadowNetworkStatsManager.install();
	}

	// Builds a local-time calendar from a one-based month; Calendar months start at 0, hence month
	// - 1. clear() first zeroes every other field, and setting the time from the computed instant
	// refills all fields from it.
	private static Calendar at(int year, int month, int day, int hour, int minute, int second, int millis) {
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.set(year, month - 1, day, hour, minute, second);
		cal.set(Calendar.MILLISECOND, millis);
		cal.setTimeInMillis(cal.getTimeInMillis());
		return cal;
	}

	private static Calendar day(int year, int month, int day) {
		return at(year, month, day, 0, 0, 0, 0);
	}

	private static TrafficSummary bytes(long down, long up) {
		TrafficSummary summary = new TrafficSummary();
		summary.downBytes = down;
		summary.upBytes = up;
		return summary;
	}

	// A null network side counts as 0 bytes, e.g. mobile 60 + 40 with no Wi-Fi gives 100.
	private static long total(StatsItem item) {
		return (item.mobile == null ? 0 : item.mobile.getTotalBytes()) + (item.wifi == null ? 0 : item.wifi.getTotalBytes());
	}

	private static StatsItem item(String label, int day, TrafficSummary mobile, TrafficSummary wifi) {
		StatsItem item = new StatsItem();
		item.label = label;
		item.date = day(2024, 3, day);
		item.mobile = mobile;
		item.wifi = wifi;
		return item;
	}

	private static String daySorted(final DaySortOrder order, List<StatsItem> items) {
		List<StatsItem> list = new ArrayList<>(items);
		// The fragment serves directly as the Comparator; its instance initializer sets sortOrder
		// before any comparison runs.
		Collections.sort(list, new BaseStatsFragment() {{ sortOrder = order; }});
		StringBuilder labels = new StringBuilder();
		for (StatsItem item : list)
			labels.append(item.label);
		return labels.toString();
	}

	@Test
	public void daySortOrdersRankRowsAndTieToNewerDate() {
		// Totals are A 100 (Wi-Fi 0), B 550 (50 + 500) and C 120 (100 + 20), on days 11, 12 and
		// 13. A and C tie at 100 mobile bytes, and C, the newer row, comes first under both
		// MOBILE_DESC and MOBILE_ASC.
		List<StatsItem> items = Arrays.asList(item("A", 11, bytes(60, 40), null),
				item("B", 12, bytes(30, 20), bytes(400, 100)), item("C", 13, bytes(100, 0), bytes(20, 0)));
		assertEquals("CBA", daySorted(DaySortOrder.DATE_DESC, items));
		assertEquals("ABC", daySorted(DaySortOrder.DATE_ASC, items));
		assertEquals("CAB", daySorted(DaySortOrder.MOBILE_DESC, items));
		assertEquals("BCA", daySorted(DaySortOrder.MOBILE_ASC, items));
		// A has no Wi-Fi data, so it counts as 0 bytes
		assertEquals("BCA", daySorted(DaySortOrder.WIFI_DESC, items));
		assertEquals("ACB", daySorted(DaySortOrder.WIFI_ASC, items));
		assertEquals("BCA", daySorted(DaySortOrder.TOTAL_DESC, items));
		assertEquals("ACB", daySorted(DaySortOrder.TOTAL_ASC, items));
		// An unknown value such as 42 falls back to DATE_DESC.
		assertEquals(DaySortOrder.DATE_DESC, DaySortOrder.fromValue(42));
	}

	private static AppUsage app(String label, TrafficSummary mobile, TrafficSummary wifi) {
		AppUsage usage = new AppUsage();
		usage.info = new AppInfo();
		usage.info.label = label;
		usage.mobile = mobile;
		usage.wifi = wifi;
		return usage;
	}

	// Sets the activity's private sortOrder by reflection and sorts with the activity itself. The
	// activity is made with new and never started, so only its comparison runs.
	private static String appSorted(AppsUsageActivity activity, AppSortOrder order, List<AppUsage> apps) {
		ReflectionHelpers.setField(activity, "sortOrder", order);
		List<AppUsage> list = new ArrayList<>(apps);
		Collections.sort(list, activity);
		StringBuilder labels = new StringBuilder();
		for (AppUsage usage : list)
			labels.append(usage.info.label.charAt(0));
		return labels.toString();
	}

	@Test
	public void appSortOrdersRankAppsAndTieByName() {
		AppsUsageActivity activity = new AppsUsageActivity();
		// Totals are beta 100, Alpha 150 and gamma 300 (its mobile side is null, so 0). beta and
		// Alpha tie at 100 mobile bytes and stay in name order, Alpha first, under both mobile
		// orders.
		List<AppUsage> apps = Arrays.asList(app("beta", bytes(70, 30), null),
				app("Alpha", bytes(100, 0), bytes(50, 0)), app("gamma", null, bytes(200, 100)));
		assertEquals("gAb", appSorted(activity, AppSortOrder.TOTAL_DESC, apps));
		assertEquals("bAg", appSorted(activity, AppSortOrder.TOTAL_ASC, apps));
		assertEquals("Abg", appSorted(activity, AppSortOrder.MOBILE_DESC, apps));
		assertEquals("gAb", appSorted(activity, AppSortOrder.MOBILE_ASC, apps));
		assertEquals("gAb", appSorted(activity, AppSortOrder.WIFI_DESC, apps));
		assertEquals("bAg", appSorted(activity, AppSortOrder.WIFI_ASC, apps));
		assertEquals("gbA", appSorted(activity, AppSortOrder.NAME_DESC, apps));
		assertEquals("Abg", appSorted(activity, AppSortOrder.NAME_ASC, apps));
		// -1 is no known order and falls back to TOTAL_DESC.
		assertEquals(AppSortOrder.TOTAL_DESC, AppSortOrder.fromValue(-1));
	}

	@Test
	public void periodsStartAndEndOnTheirBoundaries() {
		// Each row is year, month, day and hour; hour -1 means 23:59:59.999. Most rows sit on a
		// day, week, month or year start, or one millisecond before it, measured from the query
		// time of 13 March 2024 at 15:00.
		long[][] records = {{2024, 3, 13, 10}, {2024, 3, 13, 0}, {2024, 3, 12, -1}, {2024, 3, 10, 0}, {2024, 3, 9, -1},
				{2024, 3, 1, 0}, {2024, 2, 29, -1}, {2024, 1, 1, 0}, {2023, 12, 31, -1}};
		// Record i gets 2^i bytes, so 15 = 1 + 2 + 4 + 8 means exactly the four records from 10
		// March on.
		long bytes = 1;
		for (long[] r : records) {
			Calendar time = r[3] < 0 ? at((int) r[0], (int) r[1], (int) r[2], 23, 59, 59, 999) : at((int) r[0], (int) r[1], (int) r[2], (int) r[3], 0, 0, 0);
			ShadowNetworkStatsManager.add(ConnectivityManager.TYPE_MOBILE, 10001, time.getTimeInMillis(), bytes, 0);
			bytes *= 2;
		}
		// Each entry lists the newest bucket's total and start, then the previous bucket's. For
		// example, monthly 63 covers the six March records, and 64 is the last millisecond of
		// February.
		Object[][] expected = {{Period.DAILY, 3L, day(2024, 3, 13), 4L, day(2024, 3, 12)},
				{Period.WEEKLY, 15L, day(2024, 3, 10), 16L, day(2024, 3, 3)},
				{Period.MONTHLY, 63L, day(2024, 3, 1), 64L, day(2024, 2, 1)},
				{Period.YEARLY, 255L, day(2024, 1, 1), 256L, day(2023, 1, 1)}};
		for (Object[] e : expected) {
			List<StatsItem> items = NetworkStatsHelper.Instance.queryPeriods(at(2024, 3, 13, 15, 0, 0, 0), (Period) e[0]).items;
			assertEquals(e[0] + " first", e[1], total(items.get(0)));
			assertEquals(e[0] + " first start", e[2], items.get(0).date);
			assertEquals(e[0] + " second", e[3], total(items.get(1)));
			assertEquals(e[0] + " second start", e[4], items.get(1).date);
		}
		// TOTAL yields a single row holding all nine records: 511 = 2^9 - 1.
		List<StatsItem> all = NetworkStatsHelper.Instance.queryPeriods(at(2024, 3, 13, 15, 0, 0, 0), Period.TOTAL).items;
		assertEquals(1, all.size());
		assertEquals(511L, total(all.get(0)));
	}

	@Test
	public void trailingEmptyPeriodsGoOnlyOnTheLastPage() {
		ShadowNetworkStatsManager.add(ConnectivityManager.TYPE_WIFI, 10001, day(2024, 3, 11).getTimeInMillis(), 10, 5);
		ShadowNetworkStatsManager.add(ConnectivityManager.TYPE_MOBILE, 10002, day(2024, 3, 8).getTimeInMillis(), 7, 0);
		// With no traffic older than 8 March, the rows run from 13 March down to 8 March and stop.
		// That gives six rows, including the empty 10 March row at index 3, and date is left null.
		UsageDay last = NetworkStatsHelper.Instance.queryPeriods(at(2024, 3, 13, 15, 0, 0, 0), Period.DAILY);
		assertNull(last.date);
		assertEquals(6, last.items.size());
		assertEquals(0L, total(last.items.get(3)));
		assertEquals(7L, total(last.items.get(5)));

		// The only older traffic is on the first day past the page
		ShadowNetworkStatsManager.add(ConnectivityManager.TYPE_MOBILE, 10002, at(2024, 2, 22, 12, 0, 0, 0).getTimeInMillis(), 1, 1);
		// Now 22 February holds older traffic, so a full 20-row page runs from 13 March back to 23
		// February. Its empty last row is kept, and date is set. queryPeriods moves the passed
		// calendar in place to 22 February 00:00.
		Calendar cursor = at(2024, 3, 13, 15, 0, 0, 0);
		UsageDay page = NetworkStatsHelper.Instance.queryPeriods(cursor, Period.DAILY);
		assertNotNull(page.date);
		assertEquals(20, page.items.size());
		assertEquals(0L, total(page.items.get(19)));
		assertEquals(day(2024, 2, 22), cursor);
	}

	@Test
	public void byteTextsKeepTheirFraction() {
		// Counts below 1024 stay whole bytes. 1536 / 1024 gives 1.5 KB and 2359296 / 1048576 gives
		// 2.25 MB, both with two decimals. String.format makes the expected decimal separator
		// follow the default locale.
		assertEquals("1023 Bytes", NetworkStatsHelper.Instance.formatBytes(1023));
		assertEquals(String.format("%.2f KB", 1.5), NetworkStatsHelper.Instance.formatBytes(1536));
		assertEquals(String.format("%.2f MB", 2.25), NetworkStatsHelper.Instance.formatBytes(2359296));
	}
}
