/*
 * Exercises the pro_version entry of MainSettingsFragment. A click completes a purchase only when
 * the purchase helper has finished setup with a billing helper that pays. After that, ads turn
 * off, the open usage screen's banner is hidden, the entry is removed and AdsManager hands out no
 * new banner or interstitial. Other cases cover a click before setup ends, a setup that fails, and
 * an owned purchase found during setup. Opening an activity or clicking is followed by draining
 * the main looper so posted work has run.
 */
package com.net.monitor;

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

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;

import app.ads.AdsManager;
import app.settings.MainSettingsFragment;
import com.application.InAppPurchaseState;
import com.application.NetworkMonitorApp;
import com.net.stats.AppsUsageActivity;
import com.net.stats.usage2.Period;
import com.pelnenex.billing.util.IabResult;
import com.pelnenex.billing.util.MyPurchase;
import com.pelnenex.billing.util.PaidIabHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
	/**
	 * The purchase flag and ad counters are static, so they are reset both before and after each
	 * test to keep results independent of test order.
	 */
	@Before
	@After
	public void reset() {
		InAppPurchaseState.purchased = false;
		AdsManager.requestCount = 2;
		AdsManager.adFrequency = 3;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static NetworkMainActivity openMain() {
		NetworkMainActivity activity = Robolectric.buildActivity(NetworkMainActivity.class).setup().get();
		idle();
		return activity;
	}

	private static AppsUsageActivity openUsage() {
		// The usage screen is opened only so that its banner can be watched while purchases happen
		// in the main activity.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppsUsageActivity.class).putExtra("DURATION_TYPE", Period.DAILY);
		AppsUsageActivity activity = Robolectric.buildActivity(AppsUsageActivity.class, intent).setup().get();
		idle();
		return activity;
	}

	/**
	 * Returns null once the entry has been removed; throws if no MainSettingsFragment is attached.
	 */
	private static Preference proEntry(NetworkMainActivity activity) {
		for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
			if (fragment instanceof MainSettingsFragment)
				return ((MainSettingsFragment) fragment).findPreference("pro_version");
		throw new AssertionError("no settings page");
	}

	private static void clickPro(NetworkMainActivity activity) {
		proEntry(activity).performClick();
		idle();
	}

	@Test
	public void proEntryRemovesAdsOnlyOnceTheStorePays() {
		NetworkMainActivity main = openMain();
		AppsUsageActivity usage = openUsage();
		ViewGroup bannerParent = (ViewGroup) usage.findViewById(R.id.bannerAdParent);
		View banner = bannerParent.getChildAt(0);
		assertEquals(View.VISIBLE, banner.getVisibility());

		// With the helper the activity created for itself, the click leaves the purchase state,
		// ads and the entry unchanged.
		clickPro(main);
		assertFalse(InAppPurchaseState.isPurchased());
		assertTrue(NetworkMonitorApp.adsEnabled);
		assertNotNull(proEntry(main));
		assertEquals(View.VISIBLE, banner.getVisibility());

		// The false argument means setup finds no owned purchase; the last test passes true to
		// find one.
		main.purchaseHelper = new MyPurchase(main, new PaidIabHelper(main, false));
		main.purchaseHelper.initPurchase();
		// Idling lets setup finish before the click, so the click goes on to complete the
		// purchase.
		idle();
		clickPro(main);
		assertTrue(InAppPurchaseState.isPurchased());
		assertFalse(NetworkMonitorApp.adsEnabled);
		assertNull(proEntry(main));
		assertEquals(View.GONE, banner.getVisibility());
		assertNull(AdsManager.Instance.showBannerAd(usage, bannerParent));
		assertNull(AdsManager.Instance.loadInterstitialAd(usage));
	}

	@Test
	public void purchaseWaitsForSetupAndStopsWhenBillingFails() {
		NetworkMainActivity main = openMain();
		main.purchaseHelper = new MyPurchase(main, new PaidIabHelper(main, false));
		// Without initPurchase, setup has not run, so the click only shows the wait toast.
		clickPro(main);
		assertEquals("Please wait, setting up inapp purchase is in progress...", ShadowToast.getTextOfLatestToast());
		assertFalse(InAppPurchaseState.isPurchased());

		main.purchaseHelper = new MyPurchase(main, new PaidIabHelper(main, false) {
			@Override
			public void startSetup(OnIabSetupFinishedListener listener) {
				// Setup reports failure at once with code 3, so the later click shows the
				// not-supported toast and ads stay on.
				listener.onIabSetupFinished(new IabResult(3, "Billing unavailable"));
			}
		});
		main.purchaseHelper.initPurchase();
		clickPro(main);
		assertEquals("Inapp purchase not supported on your device or you have already purchased.", ShadowToast.getTextOfLatestToast());
		assertFalse(InAppPurchaseState.isPurchased());
		assertTrue(NetworkMonitorApp.adsEnabled);
	}

	@Test
	public void ownedPurchaseFoundAtStartRemovesTheProEntryForGood() {
		NetworkMainActivity main = openMain();
		main.purchaseHelper = new MyPurchase(main, new PaidIabHelper(main, true));
		main.purchaseHelper.initPurchase();
		idle();
		assertTrue(InAppPurchaseState.isPurchased());
		assertFalse(NetworkMonitorApp.adsEnabled);
		assertNull(proEntry(main));

		// After the static flag is cleared and the activity reopened, the entry is still gone and
		// isPurchased is true again. So isPurchased does not rest on this field alone.
		InAppPurchaseState.purchased = false;
		NetworkMainActivity reopened = openMain();
		assertNull(proEntry(reopened));
		assertTrue(InAppPurchaseState.isPurchased());
	}
}
