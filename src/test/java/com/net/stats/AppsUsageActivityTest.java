/*
 * Tests AppsUsageActivity's per-app data list against ShadowNetworkStatsManager, a shadow that
 * returns buckets added per network type, uid, time, and received and sent bytes. setUp installs
 * three packages and swaps RxJava's io scheduler for trampoline. Each test opens the activity from
 * createEndIntent or createRangeIntent and drains the looper. Rows are read only after forcing a
 * measure and layout of the RecyclerView, since view holders exist only once laid out.
 */
package com.net.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.usage.NetworkStats;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.monitor.DateUtils;
import com.google.android.gms.ads.AdView;
import com.net.monitor.R;
import com.net.stats.model.AppUsage;
import com.net.stats.testing.ShadowNetworkStatsManager;
import com.net.stats.usage.AppUsageAdapter;
import com.net.stats.usage2.AppStatsManager;
import com.net.stats.usage2.Period;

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
public class AppsUsageActivityTest {
	private static final int MOBILE = ConnectivityManager.TYPE_MOBILE, WIFI = ConnectivityManager.TYPE_WIFI;
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		ShadowNetworkStatsManager.install();
		// Trampoline runs io work inline on the calling thread, so once the looper idles the
		// results are already in the list; tearDown resets this.
		RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
		install("com.example.alpha", "Alpha", 10001, true);
		install("com.example.beta", "Beta", 10002, true);
		install("com.example.gamma", "Gamma", 10003, false);
	}

	@After
	public void tearDown() {
		RxJavaPlugins.reset();
	}

	// Each package requests one granted permission, INTERNET or VIBRATE, so Gamma is installed
	// without internet access. The icon gives rows an image to bind.
	private void install(String name, String label, int uid, boolean internet) {
		PackageInfo info = new PackageInfo();
		info.packageName = name;
		info.requestedPermissions = new String[] {internet ? Manifest.permission.INTERNET : Manifest.permission.VIBRATE};
		info.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED};
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = name;
		info.applicationInfo.uid = uid;
		info.applicationInfo.nonLocalizedLabel = label;
		shadowOf(app.getPackageManager()).installPackage(info);
		shadowOf(app.getPackageManager()).setApplicationIcon(name, new ColorDrawable(Color.BLUE));
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Takes a one-based month and converts it to Calendar's zero-based field. clear drops all
	// other fields, so the time is exact in the default time zone.
	private static Calendar at(int year, int month, int day, int hour, int minute, int second, int millis) {
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.set(year, month - 1, day, hour, minute, second);
		cal.set(Calendar.MILLISECOND, millis);
		return cal;
	}

	private static AppsUsageActivity open(Intent intent) {
		AppsUsageActivity activity = Robolectric.buildActivity(AppsUsageActivity.class, intent).setup().get();
		idle();
		return activity;
	}

	// Lays the list out at 480 by 800 pixels so view holders exist. A row that was not laid out
	// gives null and a NullPointerException here.
	private static View row(RecyclerView list, int position) {
		idle();
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	private static String names(RecyclerView list) {
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getItemCount(); i++)
			names.append(((TextView) row(list, i).findViewById(R.id.appNameTV)).getText()).append(';');
		return names.toString();
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	@Test
	public void appsOfThePeriodWithSearchSortRefreshAndDetail() {
		// Today's buckets are Alpha's 4 KB of Wi-Fi, Beta's 1 KB mobile plus 8 KB Wi-Fi, and 512
		// bytes for removed uids. Alpha's 900000 bytes from yesterday fall outside the period.
		// Gamma, installed without INTERNET, and uid 10009, which has no package, do not appear.
		long now = System.currentTimeMillis(), yesterday = DateUtils.Instance.minusDays(Calendar.getInstance(), 1).getTimeInMillis();
		ShadowNetworkStatsManager.add(WIFI, 10001, now, 3072, 1024);
		ShadowNetworkStatsManager.add(WIFI, 10001, yesterday, 900000, 0);
		ShadowNetworkStatsManager.add(MOBILE, 10002, now, 1024, 0);
		ShadowNetworkStatsManager.add(WIFI, 10002, now, 6144, 2048);
		ShadowNetworkStatsManager.add(WIFI, 10003, now, 90000, 0);
		ShadowNetworkStatsManager.add(WIFI, 10009, now, 90000, 0);
		ShadowNetworkStatsManager.add(MOBILE, NetworkStats.Bucket.UID_REMOVED, now, 512, 0);
		long today = DateUtils.Instance.setStartOfDay(Calendar.getInstance()).getTimeInMillis();
		AppsUsageActivity activity = open(AppsUsageActivity.createEndIntent(app, "Today", today, Period.DAILY));
		assertEquals("Today", activity.getSupportActionBar().getSubtitle());
		RecyclerView list = activity.findViewById(R.id.recyclerView);
		// Rows are ordered by total bytes, largest first: Beta 9216, Alpha 4096, Removed Apps 512.
		assertEquals("Beta;Alpha;Removed Apps;", names(list));
		View beta = row(list, 0), alpha = row(list, 1);
		// Beta's 1024 + 6144 + 2048 bytes show as 9.00 KB. Alpha has only Wi-Fi data, and its
		// total and mobile fields are GONE.
		assertEquals("9.00 KB", text(beta, R.id.totalTV));
		assertEquals(View.GONE, alpha.findViewById(R.id.totalTV).getVisibility());
		assertEquals(View.GONE, alpha.findViewById(R.id.usageMobileTV).getVisibility());

		EditText search = activity.findViewById(R.id.editTextSearch);
		assertEquals(View.VISIBLE, search.getVisibility());
		// The filter ignores case: "AL" matches Alpha only.
		search.setText("AL");
		assertEquals("Alpha;", names(list));
		search.setText("");
		activity.findViewById(R.id.fabSort).performClick();
		// Clearing the search brings all rows back, and the eighth sort choice then puts Alpha
		// ahead of Beta.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(7);
		assertEquals("Alpha;Beta;Removed Apps;", names(list));

		// This bucket is added after loading, so it shows only after a refresh. The refresh
		// listener is taken from the private mListener field, so no swipe gesture is needed. After
		// the refresh, the order is by total again, with Tethering's 20000 bytes first.
		ShadowNetworkStatsManager.add(MOBILE, NetworkStats.Bucket.UID_TETHERING, now, 20000, 0);
		SwipeRefreshLayout refresh = activity.findViewById(R.id.swipeRefreshLayout);
		ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(refresh, "mListener").onRefresh();
		idle();
		assertEquals("Tethering;Beta;Alpha;Removed Apps;", names(list));

		// Row 1 is Beta. Its detail splits the 8 KB of Wi-Fi into 6144 bytes down and 2048 up, and
		// it holds a banner ad.
		row(list, 1).performClick();
		idle();
		Dialog detail = ShadowDialog.getLatestDialog();
		assertEquals("Beta", text(detail.getWindow().getDecorView(), R.id.appNameTV));
		assertEquals("com.example.beta", text(detail.getWindow().getDecorView(), R.id.pkgNameTV));
		assertEquals("Total:8.00 KB", text(detail.getWindow().getDecorView(), R.id.typeWifiTotalTV));
		assertEquals("6.00 KB", text(detail.getWindow().getDecorView(), R.id.wifiDownTV));
		assertEquals("2.00 KB", text(detail.getWindow().getDecorView(), R.id.wifiUpTV));
		assertTrue(((ViewGroup) detail.findViewById(R.id.bannerAdParent)).getChildAt(0) instanceof AdView);
		detail.findViewById(R.id.closeView).performClick();
		// The same dialog object is shown again for Removed Apps, whose bytes are all mobile, so
		// its Wi-Fi total reads zero.
		row(list, 3).performClick();
		assertTrue(detail.isShowing());
		assertEquals("Removed Apps", text(detail.getWindow().getDecorView(), R.id.pkgNameTV));
		assertEquals("Total: 0 Bytes", text(detail.getWindow().getDecorView(), R.id.typeWifiTotalTV));
	}

	@Test
	public void periodRangeCoversThePeriodHoldingTheEndDate() {
		// Each pair straddles a period edge: the first and last instant of the week, month and
		// year holding the end time, each next to the instant just outside. Byte counts double per
		// entry (1, 2, 4 … 2048), so each expected total is a binary sum naming exactly the
		// entries counted.
		Calendar[] times = {at(2024, 3, 10, 0, 0, 0, 0), at(2024, 3, 9, 23, 59, 59, 999), at(2024, 3, 16, 23, 59, 59, 999),
				at(2024, 3, 17, 0, 0, 0, 0), at(2024, 3, 1, 0, 0, 0, 0), at(2024, 2, 29, 23, 59, 59, 999), at(2024, 3, 31, 23, 59, 59, 999),
				at(2024, 4, 1, 0, 0, 0, 0), at(2024, 1, 1, 0, 0, 0, 0), at(2023, 12, 31, 23, 59, 59, 999), at(2024, 12, 31, 23, 59, 59, 999),
				at(2025, 1, 1, 0, 0, 0, 0)};
		long bytes = 1;
		for (Calendar time : times) {
			ShadowNetworkStatsManager.add(WIFI, 10001, time.getTimeInMillis(), bytes, 0);
			bytes *= 2;
		}
		long end = at(2024, 3, 13, 15, 0, 0, 0).getTimeInMillis();
		Intent[] intents = {AppsUsageActivity.createEndIntent(app, "", end, Period.WEEKLY), AppsUsageActivity.createEndIntent(app, "", end, Period.MONTHLY),
				AppsUsageActivity.createEndIntent(app, "", end, Period.YEARLY),
				AppsUsageActivity.createRangeIntent(app, "", Period.CUSTOM, times[1].getTimeInMillis(), times[2].getTimeInMillis())};
		// Weekly counts entries 0 and 2 (1 + 4), and monthly counts entries 0 to 4 and 6 (95).
		// Yearly counts all but entries 9 and 11, so 4095 - 512 - 2048 = 1535. The custom range
		// keeps both of its ends, which gives entries 0 to 2.
		long[] expected = {1 + 4, 1 + 2 + 4 + 8 + 16 + 64, 1535, 1 + 2 + 4};
		for (int i = 0; i < intents.length; i++) {
			AppsUsageActivity activity = open(intents[i]);
			// Only uid 10001 has data here, so the first row is Alpha.
			AppUsage usage = ((AppUsageAdapter) ((RecyclerView) activity.findViewById(R.id.recyclerView)).getAdapter()).getUsages().get(0);
			assertEquals(i + "", expected[i], usage.wifi.getTotalBytes());
		}

		// An intent without period or time extras makes the activity finish with the error toast.
		AppsUsageActivity broken = open(new Intent(app, AppsUsageActivity.class));
		assertTrue(broken.isFinishing());
		assertEquals("Some error occurred", ShadowToast.getTextOfLatestToast());

		// A failed query gives no list, and the spinner goes
		ReflectionHelpers.setField(AppStatsManager.Instance, "networkStatsManager", null);
		AppsUsageActivity failed = open(AppsUsageActivity.createEndIntent(app, "", end, Period.DAILY));
		assertEquals(View.GONE, failed.findViewById(R.id.progressBar).getVisibility());
	}
}
