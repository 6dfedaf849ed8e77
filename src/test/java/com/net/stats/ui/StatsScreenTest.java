/*
 * Drives NetworkMainActivity's stats screen end to end under Robolectric, with traffic from the
 * shadowed stats service and the usage-access app-op set by hand. Rx io work runs on the
 * trampoline scheduler so queries finish on the calling thread, and idle() then flushes the main
 * looper. Rows are reached by scrolling each RecyclerView and laying it out at a fixed size. The
 * tests cover the permission prompt and the return from settings, tab titles, row texts and the
 * apps screen each row opens, daily paging, sorting and refresh, failed queries, and the custom
 * range pickers.
 */
package com.net.stats.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import app.monitor.DateUtils;
import com.google.android.material.tabs.TabLayout;
import com.net.monitor.NetworkMainActivity;
import com.net.monitor.R;
import com.net.stats.AppsUsageActivity;
import com.net.stats.testing.ShadowNetworkStatsManager;
import com.net.stats.usage2.NetworkStatsHelper;
import com.net.stats.usage2.Period;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowNetworkStatsManager.class, ShadowNetworkStatsManager.ShadowStats.class})
public class StatsScreenTest {
	private static final int MOBILE = ConnectivityManager.TYPE_MOBILE, WIFI = ConnectivityManager.TYPE_WIFI;
	private final Application app = RuntimeEnvironment.getApplication();
	private NetworkMainActivity activity;

	@Before
	public void setUp() {
		ShadowNetworkStatsManager.install();
		// Every io() scheduler becomes trampoline, which runs work at once on the subscribing
		// thread, so results are posted before idle() runs.
		RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
	}

	@After
	public void tearDown() {
		// Removes the scheduler hook so it does not reach later tests.
		RxJavaPlugins.reset();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void usageAccess(int mode) {
		shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), mode);
	}

	// Only the hour is set; minutes, seconds and milliseconds keep the current time's values, so
	// daysAgo(0, 0) still falls within today.
	private static long daysAgo(int days, int hour) {
		Calendar cal = DateUtils.Instance.minusDays(Calendar.getInstance(), days);
		cal.set(Calendar.HOUR_OF_DAY, hour);
		return cal.getTimeInMillis();
	}

	// setup() takes the activity through create, start and resume and makes it visible. Main pager
	// page 1 holds the stats screen.
	private View openStats() {
		activity = Robolectric.buildActivity(NetworkMainActivity.class).setup().get();
		((ViewPager) activity.findViewById(R.id.mainViewPager)).setCurrentItem(1);
		idle();
		return activity.findViewById(R.id.statsParent);
	}

	private RecyclerView page(View stats, int index) {
		ViewPager pager = stats.findViewById(R.id.viewPager);
		pager.setCurrentItem(index);
		idle();
		// Finds the page fragment by the tag the pager adapter gives it, built from the pager id
		// and the page index.
		return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + index)
				.getView().findViewById(R.id.recyclerView);
	}

	private static View row(RecyclerView list, int position) {
		scroll(list, position);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	// Pending looper work runs first so the adapter holds the latest data. The list binds no rows
	// without a measure and layout pass, so it is laid out at a fixed 480 x 800 px after scrolling
	// the position into view.
	private static void scroll(RecyclerView list, int position) {
		idle();
		list.scrollToPosition(position);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	@Test
	public void usageAccessPromptUntilGrantedThenPagesAndRowOpensApps() throws Exception {
		// Mobile: 3072 bytes down and 1024 up now. Wi-Fi: 512 bytes two days ago.
		ShadowNetworkStatsManager.add(MOBILE, 10001, System.currentTimeMillis(), 3072, 1024);
		ShadowNetworkStatsManager.add(WIFI, 10002, daysAgo(2, 12), 512, 0);
		usageAccess(AppOpsManager.MODE_DEFAULT);
		View stats = openStats();
		View prompt = stats.findViewById(R.id.permissionLayout);
		assertEquals(View.VISIBLE, prompt.getVisibility());
		stats.findViewById(R.id.statsHowToIV).performClick();
		idle();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		ImageView tutorial = ShadowDialog.getLatestDialog().findViewById(R.id.gifIV);
		// Polls up to 30 times, 100 ms apart, until the tutorial image has a drawable.
		for (int i = 0; i < 30 && tutorial.getDrawable() == null; i++) {
			Thread.sleep(100);
			idle();
		}
		assertNotNull(tutorial.getDrawable());

		// Each return from settings rechecks the app-op. After MODE_IGNORED the prompt stays
		// visible; after MODE_ALLOWED it goes. RESULT_CANCELED is sent both times, so only the
		// mode decides the outcome.
		for (int mode : new int[] {AppOpsManager.MODE_IGNORED, AppOpsManager.MODE_ALLOWED}) {
			assertEquals(View.VISIBLE, prompt.getVisibility());
			prompt.performClick();
			Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
			assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, settings.getAction());
			usageAccess(mode);
			shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
		}
		// Clears the settings intents so the later getNextStartedActivity calls see only what rows
		// start.
		shadowOf(app).clearNextStartedActivities();
		idle();
		assertEquals(View.GONE, prompt.getVisibility());
		TabLayout tabs = stats.findViewById(R.id.tabsLayout);
		String[] titles = {"Daily", "Custom", "Weekly", "Monthly", "Yearly", "Total"};
		assertEquals(titles.length, tabs.getTabCount());
		for (int i = 0; i < titles.length; i++)
			assertEquals(titles[i], tabs.getTabAt(i).getText());

		// Three rows: today, an empty yesterday, and two days ago, where the list ends at the
		// oldest traffic. Today's mobile total is 3072 + 1024 = 4096 bytes, shown as 4.00 KB.
		RecyclerView daily = page(stats, 0);
		assertEquals(3, daily.getAdapter().getItemCount());
		assertEquals("Today", text(row(daily, 0), R.id.dateTv));
		assertEquals("4.00 KB", text(row(daily, 0), R.id.totalMobileTv));
		assertEquals("3.00 KB", text(row(daily, 0), R.id.downMobileTv));
		assertEquals("1.00 KB", text(row(daily, 0), R.id.upMobileTv));
		assertEquals("512 Bytes", text(row(daily, 2), R.id.totalWifiTv));
		// A day without traffic hides its arrow and starts nothing when clicked.
		assertEquals(View.GONE, row(daily, 1).findViewById(R.id.nextIV).getVisibility());
		row(daily, 1).performClick();
		assertNull(shadowOf(app).getNextStartedActivity());
		// A day with traffic opens AppsUsageActivity with the period, the row label and a time
		// bound. For this daily row, DATE_MILLIS_END is the start of today.
		row(daily, 0).performClick();
		Intent apps = shadowOf(app).getNextStartedActivity();
		assertEquals(AppsUsageActivity.class.getName(), apps.getComponent().getClassName());
		assertEquals(Period.DAILY, apps.getSerializableExtra("DURATION_TYPE"));
		assertEquals("Today", apps.getStringExtra("SUBTITLE"));
		assertEquals(DateUtils.Instance.setStartOfDay(Calendar.getInstance()).getTimeInMillis(), apps.getLongExtra("DATE_MILLIS_END", 0));

		Calendar now = Calendar.getInstance();
		// Pages 2 to 5 are Weekly, Monthly, Yearly and Total; index 1 is Custom. Their first rows
		// start with the current week number, month, year, or "Total".
		String[] labels = {"Week " + now.get(Calendar.WEEK_OF_YEAR) + "(", DateUtils.Instance.formatMonth(now), DateUtils.Instance.formatYear(now), "Total"};
		for (int i = 0; i < labels.length; i++)
			assertTrue(labels[i], text(row(page(stats, i + 2), 0), R.id.dateTv).startsWith(labels[i]));
	}

	private static String dates(RecyclerView list, int count) {
		StringBuilder labels = new StringBuilder();
		for (int i = 0; i < count; i++)
			labels.append(text(row(list, i), R.id.dateTv)).append(';');
		return labels.toString();
	}

	// Expected labels for the given numbers of days back, each followed by ';' to match dates().
	private static String days(int... ago) {
		StringBuilder labels = new StringBuilder();
		for (int days : ago)
			labels.append(DateUtils.Instance.formatDay(DateUtils.Instance.minusDays(Calendar.getInstance(), days))).append(';');
		return labels.toString();
	}

	@Test
	public void dailyPageSortsRefreshesAndPages() {
		// Traffic 0, 1, 2 and 25 days back: 1024, 4096, 2048 and 100 bytes.
		ShadowNetworkStatsManager.add(MOBILE, 10001, daysAgo(0, 0), 1024, 0);
		ShadowNetworkStatsManager.add(WIFI, 10001, daysAgo(1, 9), 2048, 2048);
		ShadowNetworkStatsManager.add(MOBILE, 10002, daysAgo(2, 9), 2048, 0);
		ShadowNetworkStatsManager.add(WIFI, 10002, daysAgo(25, 9), 100, 0);
		RecyclerView daily = page(openStats(), 0);
		// The first page holds 20 days. Scrolling to its end loads days 20 to 25 and stops at day
		// 25, the oldest traffic, so scrolling to the new end adds nothing.
		assertEquals(20, daily.getAdapter().getItemCount());
		scroll(daily, 19);
		idle();
		assertEquals(26, daily.getAdapter().getItemCount());
		assertEquals(days(24, 25), text(row(daily, 24), R.id.dateTv) + ";" + text(row(daily, 25), R.id.dateTv) + ";");
		scroll(daily, 25);
		idle();
		assertEquals(26, daily.getAdapter().getItemCount());

		View sort = ((View) daily.getParent().getParent()).findViewById(R.id.fabSort);
		assertEquals(View.VISIBLE, sort.getVisibility());
		sort.performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Total Descending", shadowOf(dialog).getItems()[6]);
		// Total Descending gives day 1 (4096), day 2 (2048), day 0 (1024) and day 25 (100), then
		// the empty days with the newest, day 3, first.
		shadowOf(dialog).clickOnItem(6);
		assertFalse(dialog.isShowing());
		assertEquals(days(1, 2, 0, 25, 3), dates(daily, 5));

		SwipeRefreshLayout refresh = (SwipeRefreshLayout) daily.getParent();
		ShadowNetworkStatsManager.add(MOBILE, 10001, daysAgo(3, 9), 9000, 0);
		// Calls the layout's private listener directly, in place of a swipe. Day 3 now has 9000
		// bytes, yet the reloaded list is one 20-row page in date order, so the total sort is not
		// kept after a refresh.
		ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(refresh, "mListener").onRefresh();
		idle();
		assertEquals(20, daily.getAdapter().getItemCount());
		assertEquals(days(0, 1, 2, 3), dates(daily, 4));
		assertFalse(refresh.isRefreshing());
	}

	@Test
	public void failedQueriesHideTheSpinner() {
		// No network stats service to ask
		ReflectionHelpers.setField(NetworkStatsHelper.Instance, "networkStatsManager", null);
		View stats = openStats();
		// With the query failing, both the Daily and Custom pages show no rows and hide the
		// progress bar.
		for (int index : new int[] {0, 1}) {
			RecyclerView list = page(stats, index);
			assertEquals(0, list.getAdapter().getItemCount());
			assertEquals(View.GONE, ((View) list.getParent().getParent()).findViewById(R.id.progressBar).getVisibility());
		}
	}

	// Opens the field's dialog, found by its fragment tag, and sets the DatePicker first in its
	// custom view to today plus daysFromNow. The time of day is left unchanged, and the positive
	// button applies the date.
	private void pick(TextView field, String tag, int daysFromNow) {
		field.performClick();
		idle();
		AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DATE, daysFromNow);
		ViewGroup content = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
		((DatePicker) content.getChildAt(0)).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void customPageQueriesThePickedRangeAndChecksIt() throws Exception {
		// Mobile 2048 bytes an hour ago falls inside the default range; Wi-Fi 1024 bytes three
		// days ago falls outside it.
		ShadowNetworkStatsManager.add(MOBILE, 10001, System.currentTimeMillis() - 3600000, 2048, 0);
		ShadowNetworkStatsManager.add(WIFI, 10002, daysAgo(3, 12), 1024, 0);
		View stats = openStats();
		RecyclerView custom = page(stats, 1);
		View page = (View) custom.getParent().getParent().getParent();
		assertEquals(1, custom.getAdapter().getItemCount());
		assertTrue(text(row(custom, 0), R.id.dateTv).contains(" To "));
		assertEquals("2.00 KB", text(row(custom, 0), R.id.totalMobileTv));
		assertEquals("0 Bytes", text(row(custom, 0), R.id.totalWifiTv));
		assertFalse(((SwipeRefreshLayout) custom.getParent()).isEnabled());

		TextView start = page.findViewById(R.id.startDateTV), end = page.findViewById(R.id.endDateTV);
		// Moving the start four days back brings the Wi-Fi record into range.
		pick(start, "StartDateTimeDialogFrg", -4);
		assertEquals("1.00 KB", text(row(custom, 0), R.id.totalWifiTv));
		row(custom, 0).performClick();
		Intent apps = shadowOf(app).getNextStartedActivity();
		assertEquals(Period.CUSTOM, apps.getSerializableExtra("DURATION_TYPE"));
		// The fields show minutes in this pattern, and the extras carry exactly the instants the
		// fields show.
		SimpleDateFormat format = new SimpleDateFormat("dd MMM, yyyy hh:mm a");
		assertEquals(format.parse(start.getText().toString()).getTime(), apps.getLongExtra("DATE_MILLIS_START", 0));
		assertEquals(format.parse(end.getText().toString()).getTime(), apps.getLongExtra("DATE_MILLIS_END", 0));

		// An end five days back falls before the start four days back, so a toast appears and the
		// list empties until a valid end restores it. A start one day ahead is still before that
		// end, but it is after now and gets its own toast.
		pick(end, "EndDateTimeDialogFrg", -5);
		assertEquals("Start time must be less then end time", ShadowToast.getTextOfLatestToast());
		assertEquals(0, custom.getAdapter().getItemCount());
		pick(end, "EndDateTimeDialogFrg", 3);
		assertEquals(1, custom.getAdapter().getItemCount());
		pick(start, "StartDateTimeDialogFrg", 1);
		assertEquals("Start time must be less then current time", ShadowToast.getTextOfLatestToast());
		assertEquals(0, custom.getAdapter().getItemCount());
	}
}
