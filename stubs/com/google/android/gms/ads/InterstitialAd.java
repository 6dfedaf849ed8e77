package com.google.android.gms.ads;

// Stand-in for Google Mobile Ads' InterstitialAd (an online ad service that cannot be had here):
// showing opens a full-screen grey placeholder that Back closes.

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class InterstitialAd {
	private final Context context;
	private String adUnitId;
	private AdListener adListener;
	private ResponseInfo responseInfo;
	private boolean loaded;

	public InterstitialAd(Context context) {
		this.context = context;
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	/**
	 * Loads on the main looper, so a listener set right after this call hears the outcome. With no
	 * ad unit id it fails with error code 1 (invalid request).
	 */
	public void loadAd(AdRequest request) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (adUnitId == null) {
					if (adListener != null)
						adListener.onAdFailedToLoad(1);
					return;
				}
				loaded = true;
				responseInfo = new ResponseInfo(InterstitialAd.class.getName());
				if (adListener != null)
					adListener.onAdLoaded();
			}
		});
	}

	/** Whether a loaded ad waits to be shown. */
	public boolean isLoaded() {
		return loaded;
	}

	public ResponseInfo getResponseInfo() {
		return responseInfo;
	}

	/** Shows the loaded ad once; without one it does nothing. */
	public void show() {
		if (!loaded)
			return;
		loaded = false;
		final Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		View view = new View(context);
		view.setBackgroundColor(Color.DKGRAY);
		dialog.setContentView(view);
		dialog.show();
	}
}
