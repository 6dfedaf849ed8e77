package com.google.android.gms.ads;

// Stand-in for Google Mobile Ads' MobileAds (an online ad service that cannot be had here).

import android.content.Context;
import android.util.Log;

public class MobileAds {
	private static Context appContext;

	/**
	 * Sets the ads up once per process: keeps the application context. Ads are placeholders drawn
	 * here; no ad server is asked.
	 */
	public static synchronized void initialize(Context context) {
		if (appContext == null) {
			appContext = context.getApplicationContext();
			Log.i("MobileAds", "Mobile ads stand-in set up: ads are local placeholders");
		}
	}
}
