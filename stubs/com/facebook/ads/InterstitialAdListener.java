package com.facebook.ads;

// Stand-in for Facebook Audience Network's InterstitialAdListener (an online ad service that cannot
// be had here).

public interface InterstitialAdListener extends AdListener {
	void onInterstitialDisplayed(Ad ad);

	void onInterstitialDismissed(Ad ad);
}
