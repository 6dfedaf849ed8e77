/*
 * Robolectric tests for AdsManager. They cover which network's banner appears, driven by remote
 * config values read from system properties, and the request counter that decides when an
 * interstitial loads. They also check that a disable-until time or a purchase suppresses ads, and
 * the size of the square banner. Shared static state is put back both before and after each test,
 * so the order in which tests run does not matter.
 */
package app.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.monitor.PreferenceStore;
import com.application.InAppPurchaseState;
import com.net.monitor.NetworkMainActivity;
import com.net.monitor.R;
import com.net.stats.AppsUsageActivity;
import com.net.stats.usage2.Period;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AdsManagerTest {
	/**
	 * Runs both before and after each test. The properties, the purchase flag and AdsManager's
	 * static counters otherwise carry over between tests in one JVM.
	 */
	@Before
	@After
	public void reset() {
		System.clearProperty("remoteconfig.AdsType");
		System.clearProperty("remoteconfig.AdmobRewardAdId");
		InAppPurchaseState.purchased = false;
		// These starting values, 2 and 3, fix which request numbers the interstitial test expects
		// to load.
		AdsManager.requestCount = 2;
		AdsManager.adFrequency = 3;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Opens the daily usage screen, then idles the main looper so posted work such as the banner
	 * load finishes before any assertion.
	 */
	private static AppsUsageActivity openUsage() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppsUsageActivity.class).putExtra("DURATION_TYPE", Period.DAILY);
		AppsUsageActivity activity = Robolectric.buildActivity(AppsUsageActivity.class, intent).setup().get();
		idle();
		return activity;
	}

	private static View banner(AppsUsageActivity activity) {
		ViewGroup parent = (ViewGroup) activity.findViewById(R.id.bannerAdParent);
		// Exactly one child is required, so a screen that stacked a second banner would fail here.
		assertEquals(1, parent.getChildCount());
		return parent.getChildAt(0);
	}

	private static void disableAdsUntil(long time) {
		// Stored as a long in the "default" preference file. A time ahead of now blocks ads; a
		// time in the past lifts the block.
		PreferenceStore.Instance.putValue(Long.class, "default", "PREF_DISABLE_ADS_UNTIL", time);
	}

	@Test
	public void bannerComesFromTheRemoteConfigNetwork() {
		// NetworkMainActivity.onCreate calls fetchRemoteConfig. That call saves the type to
		// user_settings under PREF_AD_TYPE and makes the reward id available from getRewardAdId.
		System.setProperty("remoteconfig.AdsType", "facebook");
		System.setProperty("remoteconfig.AdmobRewardAdId", "reward-7");
		Robolectric.buildActivity(NetworkMainActivity.class).setup();
		idle();
		assertEquals("facebook", PreferenceStore.Instance.getValue(String.class, "user_settings", "PREF_AD_TYPE", null));
		assertEquals("reward-7", AdsManager.Instance.getRewardAdId());
		AppsUsageActivity usage = openUsage();
		assertTrue(banner(usage) instanceof com.facebook.ads.AdView);

		// The type is given in a different letter case, and the reward property is cleared, so the
		// next fetch gives a null id. Only the usage screen opened afterwards is checked for the
		// Admob banner.
		System.setProperty("remoteconfig.AdsType", "Admob");
		System.clearProperty("remoteconfig.AdmobRewardAdId");
		AdsManager.Instance.fetchRemoteConfig(usage);
		idle();
		assertNull(AdsManager.Instance.getRewardAdId());
		assertTrue(banner(openUsage()) instanceof com.google.android.gms.ads.AdView);
	}

	@Test
	public void interstitialIsLoadedOnRequestsTwoSevenAndEighteen() {
		// The two back presses are requests one and two; only the second shows a dialog.
		openUsage().onBackPressed();
		assertNull(ShadowDialog.getLatestDialog());
		AppsUsageActivity second = openUsage();
		second.onBackPressed();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		List<Integer> loaded = new ArrayList<>();
		// The calls that follow are numbered 3 to 18, and only 7 and 18 may return an ad. With the
		// earlier load at 2, the gaps between loads are 5 and then 11.
		for (int request = 3; request <= 18; request++)
			if (AdsManager.Instance.loadInterstitialAd(second) != null)
				loaded.add(request);
		assertEquals(Arrays.asList(7, 18), loaded);
	}

	@Test
	public void noAdsUntilTheDisableTimeNorOnceBought() {
		AppsUsageActivity usage = openUsage();
		FrameLayout admob = new FrameLayout(usage), facebook = new FrameLayout(usage);
		// With the block a minute ahead, none of the three calls shows an ad. requestCount still
		// reads 3, one more than reset left it.
		disableAdsUntil(System.currentTimeMillis() + 60000);
		assertNull(AdsManager.Instance.showBannerAd(usage, admob));
		assertNull(AdsManager.Instance.loadInterstitialAd(usage));
		AdsManager.Instance.loadSquareBannerAd(usage, admob);
		idle();
		assertEquals(0, admob.getChildCount());
		assertEquals(3, AdsManager.requestCount);

		disableAdsUntil(System.currentTimeMillis() - 1000);
		assertNotNull(AdsManager.Instance.showBannerAd(usage, admob));
		// Setting the type to "Facebook" makes the next banner come from the other network. Both
		// calls return a view once the disable time has passed.
		PreferenceStore.Instance.putValue(String.class, "user_settings", "PREF_AD_TYPE", "Facebook");
		assertNotNull(AdsManager.Instance.showBannerAd(usage, facebook));
		// After the purchase and an idle, both banners already in place are removed, and neither
		// interstitial call produces an ad.
		InAppPurchaseState.setPurchased(true);
		idle();
		assertEquals(0, admob.getChildCount());
		assertEquals(0, facebook.getChildCount());
		assertNull(AdsManager.Instance.loadInterstitialAd(usage));
		assertFalse(AdsManager.Instance.showInterstitialAd(usage, null));
	}

	@Test
	public void squareBannerIsAMediumRectangle() {
		AppsUsageActivity usage = openUsage();
		FrameLayout parent = new FrameLayout(usage);
		AdsManager.Instance.loadSquareBannerAd(usage, parent);
		idle();
		View square = parent.getChildAt(0);
		// Measured with no limits, the view takes its own size. That is 300 by 250 dp, so a
		// density of 2 would expect 600 by 500 pixels, within one pixel.
		square.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		float density = usage.getResources().getDisplayMetrics().density;
		assertEquals(300 * density, square.getMeasuredWidth(), 1);
		assertEquals(250 * density, square.getMeasuredHeight(), 1);
	}
}
