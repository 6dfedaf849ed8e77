/*
 * Chooses which ad network serves each request and gates every request on two switches: the global
 * adsEnabled flag and a stored disable-until timestamp. The network comes from the PREF_AD_TYPE
 * preference, which fetchRemoteConfig fills from Firebase Remote Config. A value of Facebook, in
 * any letter case, routes to AdManager, and anything else, including no value, routes to AdmobAds.
 * Interstitial loads are further thinned by a static counter whose spacing doubles after each
 * load, and showInterstitialAd displays whichever network's object a load returned. The square
 * banner is always built with Admob, whatever the ad type.
 */
package app.ads;

import android.app.Activity;
import android.text.TextUtils;
import android.view.ViewGroup;

import app.monitor.AnalyticsManager;
import app.monitor.PreferenceStore;

import app.logging.Logger;

import com.application.NetworkMonitorApp;
import com.facebook.ads.InterstitialAd;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.net.monitor.R;

public enum AdsManager {
    Instance;

    /**
     * Shared call counter and spacing for loadInterstitialAd. Both are static and reset only when
     * the process restarts.
     */
    public static int requestCount = 2;
    public static int adFrequency = 3; // an interstitial is loaded once every adFrequency requests

    /**
     * Null until fetchRemoteConfig has stored a value.
     */
    private String getAdType() {
        return PreferenceStore.Instance.getValue(String.class, "user_settings", "PREF_AD_TYPE", null);
    }


    /**
     * Returns the chosen network's ad object, or null when ads are disabled or that network's
     * loader returns null.
     */
    public Object showBannerAd(Activity activity, ViewGroup bannerParent) {
        if(NetworkMonitorApp.adsEnabled && !isAdsDisabled()) {
            String adType = getAdType();
            if(adType != null && adType.equalsIgnoreCase("Facebook")) {
                return AdManager.Instance.loadBannerAd(activity, bannerParent);
            } else {
                return AdmobAds.Instance.loadBannerAd(activity, bannerParent);
            }
        } else {
            Logger.debug("AdsManager", "showBannerAd() : ads are disabled");
            return null;
        }
    }


    /**
     * Fetches and activates Remote Config, then copies AdsType and AdmobRewardAdId into
     * preferences, where getAdType and getRewardAdId read them. The listener is registered with
     * the activity, so it is scoped to that activity's lifecycle. A failed fetch leaves earlier
     * stored values in place.
     */
    public void fetchRemoteConfig(Activity activity) {
        if(activity == null) {
            Logger.error("AdsManager", "manageFirebaseAdsParameter() : activity = " + activity);
            return;
        }

        try {
            final FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
            // These are default settings, applied asynchronously; the fetch below does not wait
            // for them.
            FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();
            remoteConfig.setConfigSettingsAsync(settings);

            remoteConfig.fetchAndActivate().addOnCompleteListener(activity,
                    new OnCompleteListener<Boolean>() {
                        @Override
                        public void onComplete(Task<Boolean> task) {
                            if (task.isSuccessful()) {
                                String adType = remoteConfig.getString("AdsType");
                                Logger.debug("AdsManager", "manageFireBaseAdsParameter() : adType = " + adType);
                                PreferenceStore.Instance.putValue(String.class, "user_settings", "PREF_AD_TYPE", adType);

                                String rewardAdId = remoteConfig.getString("AdmobRewardAdId");
                                Logger.debug("AdsManager", "manageFireBaseAdsParameter() : rewardAdId = " + rewardAdId);
                                PreferenceStore.Instance.putValue(String.class, "user_settings", "PREF_REWARD_AD_ID", rewardAdId);
                            }
                        }
                    });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public String getRewardAdId() {
        String rewardAdId = PreferenceStore.Instance.getValue(String.class, "user_settings", "PREF_REWARD_AD_ID", null);

        // TextUtils.isEmpty folds a stored empty string into the same null result as a missing
        // value.
        if(!TextUtils.isEmpty(rewardAdId)) {
            return rewardAdId;
        }

        return null;
    }


    /**
     * True while the stored PREF_DISABLE_ADS_UNTIL time in milliseconds is later than now. The
     * default of 0 means this check never disables ads.
     */
    public boolean isAdsDisabled() {
        long currentTime = System.currentTimeMillis();
        long disableAdTime = PreferenceStore.Instance.getValue(Long.class, "default", "PREF_DISABLE_ADS_UNTIL", 0L);
        if(disableAdTime > currentTime) {
            return true;
        }
        else {
            return false;
        }
    }


    /**
     * With the starting values, call 1 tests 2 % 3 (no) and call 2 tests 3 % 3 = 0, so it loads.
     * The post-increment has made requestCount 4, which doubles to 8, and adFrequency becomes 6.
     * Calls 3 to 6 test 8 to 11, and call 7 tests 12 % 6 = 0, leaving 26 and 12, so the next load
     * is call 18. Calls made while ads are disabled do not advance the counter. Returns null
     * whenever no load happens.
     */
    public Object loadInterstitialAd(Activity activity) {
        if(NetworkMonitorApp.adsEnabled && !isAdsDisabled()) {
            if (requestCount++%adFrequency == 0) {
                adFrequency *= 2; // space the following ads further apart
                requestCount *= 2;
                String adType = getAdType();
                if(adType != null && adType.equalsIgnoreCase("Facebook")) {
                    return AdManager.Instance.loadInterstitialAd(activity);
                } else {
                    return AdmobAds.Instance.loadInterstitialAd(activity);
                }
            }
        } else
            Logger.debug("AdsManager", "loadInterstitialAd() : ads are disabled");

        return null;
    }


    /**
     * Builds a medium rectangle with the banner unit id and attaches it to bannerParent only once
     * it loads, replacing the parent's children. Nothing is returned, so the caller keeps no
     * handle to the view.
     */
    public void loadSquareBannerAd(Activity activity, ViewGroup bannerParent) {
        if(NetworkMonitorApp.adsEnabled && !isAdsDisabled()) {
            AdView adView = new AdView(activity);
            adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
            adView.setAdUnitId(activity.getString(R.string.admob_id_banner));
            adView.loadAd(new AdRequest.Builder().build());

            adView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    Logger.error("AdsManager", "Error code = " + errorCode);
                    AnalyticsManager.Instance.trackCategory("Square ad failed: Admob");
                }


                @Override
                public void onAdLoaded() {
                    // Rechecked at load time so an ad arriving after ads were switched off is not
                    // added.
                    if (NetworkMonitorApp.adsEnabled) {
                        bannerParent.removeAllViews();
                        bannerParent.addView(adView);
                    }
                    AnalyticsManager.Instance.trackCategory("Square ad success: Admob");
                    super.onAdLoaded();
                }
            });

        } else
            Logger.debug("AdsManager", "showBannerAd() : ads are disabled");
    }


    /**
     * Accepts either network's object from loadInterstitialAd. A null value, an unknown type, a
     * finishing activity, a Facebook ad not yet loaded, or an exception all give false.
     */
    public boolean showInterstitialAd(Activity activity, Object interstitialAd) {
        if(activity == null || activity.isFinishing() || interstitialAd == null) {
            return false;
        }

        try {
            // InterstitialAd here is the Facebook class from the imports; the Admob class is fully
            // qualified below.
            if (interstitialAd instanceof InterstitialAd) {
                InterstitialAd ad = (InterstitialAd) interstitialAd;

                if(!ad.isAdLoaded()) return false;

                // The Facebook show call reports its own success, so a false result is tracked as
                // Fail and then returned.
                boolean result = ad.show();
                AnalyticsManager.Instance.trackCategory("FAN InterstitialAd Display " + (result ? " Success" : "Fail") + " in " + activity.getClass().getSimpleName());
                if(!result) return false;
            } else if (interstitialAd instanceof com.google.android.gms.ads.InterstitialAd) {
                com.google.android.gms.ads.InterstitialAd ad = (com.google.android.gms.ads.InterstitialAd) interstitialAd;
                if(!ad.isLoaded()) return false;

                // The Admob show call returns nothing, so once isLoaded passes, the display is
                // tracked as a success.
                ad.show();
                AnalyticsManager.Instance.trackCategory("Admob InterstitialAd Display Success in " + activity.getClass().getSimpleName());
            } else {
                return false;
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }
}
