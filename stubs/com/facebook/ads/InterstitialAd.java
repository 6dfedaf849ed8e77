package com.facebook.ads;

// Stand-in for Facebook Audience Network's InterstitialAd (an online ad service that cannot be had
// here): showing opens a full-screen grey placeholder that Back closes.

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

public class InterstitialAd implements Ad {
	private final Context context;
	private final String placementId;
	private InterstitialAdListener listener;
	private boolean loaded;

	public InterstitialAd(Context context, String placementId) {
		this.context = context;
		this.placementId = placementId;
	}

	public InterstitialAdLoadConfigBuilder buildLoadAdConfig() {
		return new InterstitialAdLoadConfigBuilder();
	}

	/**
	 * Loads on the main looper. With no placement id the listener hears error 1002 (invalid
	 * placement).
	 */
	public void loadAd(InterstitialAdLoadConfig config) {
		listener = config.listener;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (TextUtils.isEmpty(placementId)) {
					if (listener != null)
						listener.onError(InterstitialAd.this, new AdError(1002, "No placement id"));
					return;
				}
				loaded = true;
				if (listener != null)
					listener.onAdLoaded(InterstitialAd.this);
			}
		});
	}

	public boolean isAdLoaded() {
		return loaded;
	}

	/** Shows the loaded ad once; returns false when none is loaded. */
	public boolean show() {
		if (!loaded)
			return false;
		loaded = false;
		final Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		View view = new View(context);
		view.setBackgroundColor(Color.DKGRAY);
		dialog.setContentView(view);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				if (listener != null)
					listener.onInterstitialDismissed(InterstitialAd.this);
			}
		});
		dialog.show();
		if (listener != null)
			listener.onInterstitialDisplayed(this);
		return true;
	}

	public static class InterstitialAdLoadConfigBuilder {
		private InterstitialAdListener listener;

		public InterstitialAdLoadConfigBuilder withAdListener(InterstitialAdListener listener) {
			this.listener = listener;
			return this;
		}

		public InterstitialAdLoadConfig build() {
			return new InterstitialAdLoadConfig(listener);
		}
	}

	public static class InterstitialAdLoadConfig {
		final InterstitialAdListener listener;

		InterstitialAdLoadConfig(InterstitialAdListener listener) {
			this.listener = listener;
		}
	}
}
