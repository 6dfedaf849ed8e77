package com.facebook.ads;

// Stand-in for Facebook Audience Network's AudienceNetworkAds (an online ad service that cannot be
// had here).

import android.content.Context;
import android.util.Log;

public class AudienceNetworkAds {
	private static Context appContext;

	/**
	 * Sets the ads up once per process: keeps the application context. Ads are placeholders drawn
	 * here; no ad server is asked.
	 */
	public static synchronized void initialize(Context context) {
		if (appContext == null) {
			appContext = context.getApplicationContext();
			Log.i("AudienceNetworkAds", "Audience Network stand-in set up: ads are local placeholders");
		}
	}
}
