/*
 * Base activity that other screens build on for shared ad and purchase handling. onCreate
 * registers a receiver for the purchase action, and onDestroy unregisters it. The receiver hides
 * the banner held in adView once ads are removed. onCreate also works out a display width once and
 * caches it in preferences. Subclasses load a banner with loadAdmobBannerAd or showBannerAd. They
 * may call loadInterstitialAd, whose result onBackPressed passes to AdsManager before closing.
 */
package com.net.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import app.ads.AdsManager;
import com.application.NetworkMonitorApp;
import com.application.InAppPurchaseState;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.net.logger.Logger;

public class BaseActivity extends AppCompatActivity {
	private static final String TAG = BaseActivity.class.getName();
	protected AdView adView;
	private Object interstitialAd;
	/**
	 * Created in onCreate and unregistered in onDestroy, so each activity instance registers it
	 * exactly once.
	 */
	private PurchaseSuccessReceiver receiver;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		receiver = new PurchaseSuccessReceiver();
		registerReceiver(receiver, new IntentFilter(InAppPurchaseState.purchaseAction));
		NetworkMonitorApp app = (NetworkMonitorApp) NetworkMonitorApp.getAppContext();
		// get width of label from preference, if we need to calculate the width then code will get invoked else block will be skipped...
		if (app.getIntPreference("PREF_DEVICE_DISPLAY_WIDTH") <= 0) {
			Logger.d(TAG, "onCreate() : Device width is not stored in preferences, going to calculate width...");
			final DisplayMetrics displaymetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
			// One tenth of the screen width in pixels, so a 1080 px screen stores 108.
			int widthPixels = displaymetrics.widthPixels / 10;
			Logger.d(TAG, "onCreate() : Device width is not stored in preferences, going to calculate width and the width is "+widthPixels);
			if(widthPixels != -1) { // if device provide proper data for display size
					NetworkMonitorApp.displayWidth = widthPixels;
					app.savePreference("PREF_DEVICE_DISPLAY_WIDTH", NetworkMonitorApp.displayWidth);
			} else { // means device has some problem and not providing proper data for physical size
				NetworkMonitorApp.displayWidth = 72;
				app.savePreference("PREF_DEVICE_DISPLAY_WIDTH", 72);
			}
		}
	}


	@Override
	public boolean onSupportNavigateUp() {
		// Closes this activity and returns true to mark the up action as handled.
		finish();
		return true;
	}


	@Override
	public void onBackPressed() {
		// Null until loadInterstitialAd got an ad; showInterstitialAd then shows nothing.
		AdsManager.Instance.showInterstitialAd(this, interstitialAd);
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
	}

	protected void loadAdmobBannerAd() {
		// When ads are off, adView stays unset, so the purchase receiver has nothing to hide.
		if (!NetworkMonitorApp.adsEnabled) {
			Log.d("BaseActivity", "loadAdmobBannerAd() : ads are disabled");
			return;
		}
		try {
			adView = (AdView) findViewById(R.id.adView);
			// Layouts without an R.id.adView view get no banner.
			if (adView == null) {
				Log.w("BaseActivity", "loadAdmobBannerAd() : adView is null");
				return;
			}
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);

			AdListener listener = new AdListener() {
				@Override
				public void onAdLoaded() {
					// Ads may have been turned off while the request was in flight, so the banner
					// is only shown if they are still enabled.
					if(NetworkMonitorApp.adsEnabled)
						adView.setVisibility(View.VISIBLE);
					super.onAdLoaded();
				}
			};
			adView.setAdListener(listener);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void showBannerAd() {
		Object banner = AdsManager.Instance.showBannerAd(this, (ViewGroup) findViewById(R.id.bannerAdParent));
		// adView is only replaced by an AdView result, so the purchase receiver can still hide it.
		// Otherwise the earlier value stays.
		if (banner instanceof AdView)
			adView = (AdView) banner;
	}

	protected void loadInterstitialAd() {
		// The returned handle is kept for onBackPressed, which passes it to AdsManager.
		interstitialAd = AdsManager.Instance.loadInterstitialAd(this);
	}

	private class PurchaseSuccessReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("BaseActivity.PurchaseSuccessReceiver.onReceive()", "Remove ads purchase success");
			// The banner is hidden only when the action matches and a banner was loaded.
			if(intent.getAction() != null && intent.getAction().equals(InAppPurchaseState.purchaseAction) && adView != null) {
				adView.setVisibility(View.GONE);
			}
		}
	}
}
