package com.google.android.gms.ads;

// Stand-in for Google Mobile Ads' AdView (an online ad service that cannot be had here): a plain
// grey box of the ad's size. Inflated from a layout it takes the standard banner size.

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class AdView extends View {
	private AdSize adSize;
	private String adUnitId;
	private AdListener adListener;
	private ResponseInfo responseInfo;

	public AdView(Context context) {
		super(context);
		setBackgroundColor(Color.LTGRAY);
	}

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.LTGRAY);
		adSize = AdSize.BANNER;
	}

	public void setAdSize(AdSize adSize) {
		this.adSize = adSize;
		requestLayout();
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	public ResponseInfo getResponseInfo() {
		return responseInfo;
	}

	/**
	 * Loads on the main looper, so a listener set right after this call hears the outcome. With no
	 * ad size it fails with error code 1 (invalid request).
	 */
	public void loadAd(AdRequest request) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (adSize == null) {
					if (adListener != null)
						adListener.onAdFailedToLoad(1);
					return;
				}
				Log.d("AdView", "Placeholder banner loaded for unit " + adUnitId);
				responseInfo = new ResponseInfo(AdView.class.getName());
				if (adListener != null)
					adListener.onAdLoaded();
			}
		});
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (adSize == null) {
			setMeasuredDimension(0, 0);
			return;
		}
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension(resolveSize((int) (adSize.width * density), widthMeasureSpec),
				resolveSize((int) (adSize.height * density), heightMeasureSpec));
	}
}
