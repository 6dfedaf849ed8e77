package com.facebook.ads;

// Stand-in for Facebook Audience Network's AdView (an online ad service that cannot be had here): a
// plain grey bar, as wide as its parent and as high as the ad size.

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

public class AdView extends View implements Ad {
	private final String placementId;
	private final AdSize adSize;

	public AdView(Context context, String placementId, AdSize adSize) {
		super(context);
		this.placementId = placementId;
		this.adSize = adSize;
		setBackgroundColor(Color.LTGRAY);
	}

	public AdViewLoadConfigBuilder buildLoadAdConfig() {
		return new AdViewLoadConfigBuilder();
	}

	/**
	 * Loads on the main looper. With no placement id the listener hears error 1002 (invalid
	 * placement).
	 */
	public void loadAd(final AdViewLoadConfig config) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (config.listener == null)
					return;
				if (TextUtils.isEmpty(placementId))
					config.listener.onError(AdView.this, new AdError(1002, "No placement id"));
				else
					config.listener.onAdLoaded(AdView.this);
			}
		});
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int height = (int) (adSize.height * getResources().getDisplayMetrics().density);
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	public static class AdViewLoadConfigBuilder {
		private AdListener listener;

		public AdViewLoadConfigBuilder withAdListener(AdListener listener) {
			this.listener = listener;
			return this;
		}

		public AdViewLoadConfig build() {
			return new AdViewLoadConfig(listener);
		}
	}

	public static class AdViewLoadConfig {
		final AdListener listener;

		AdViewLoadConfig(AdListener listener) {
			this.listener = listener;
		}
	}
}
