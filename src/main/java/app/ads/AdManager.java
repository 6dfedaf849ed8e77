/*
 * Lazily initializes the Audience Network SDK once, then builds and starts loading banner and
 * interstitial ads for a given activity. The banner path creates an AdView from a placement ID
 * string resource and attaches a BannerAdListener. When the banner loads and the global adsEnabled
 * flag is on, that listener swaps the ad into the caller's parent view. Both ad paths record their
 * display, load, click and failure events through AnalyticsManager. On failure, an activity that
 * implements AdFailureListener and is not finishing gets the provider name and error code. Each
 * loader returns the ad as an Object, or null for null input or a caught exception.
 */
package app.ads;

import android.app.Activity;
import android.view.ViewGroup;

import app.logging.Logger;
import app.monitor.AnalyticsManager;

import com.application.NetworkMonitorApp;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.net.monitor.R;

public enum AdManager {
    Instance;
    /**
     * Logging tag built from the fully qualified class name.
     */
    private final String tag = AdManager.class.getName();
    /**
     * One flag for the whole process, because the enum has a single constant; initAudienceNetwork
     * sets it on its first call, so later calls return early.
     */
    private boolean initialized = false;

    private void initAudienceNetwork() {
        if (initialized)
            return;
        initialized = true;
        AudienceNetworkAds.initialize(NetworkMonitorApp.getAppContext());
    }

    /**
     * Loads a Facebook banner ad
     *
     * @param activity     activity where banner ad has to create
     * @param bannerParent parent of banner view group
     */
    public Object loadBannerAd(Activity activity, ViewGroup bannerParent) {
        // A missing activity or parent makes no view and no load request; both values are logged
        // so the caller can tell which one was null.
        if (activity == null || bannerParent == null) {
            Logger.warn(tag, "loadBannerAd() : activity = " + activity + ", bannerParent = " + bannerParent);
            return null;
        }
        try {
            // Initialization runs inside the try, so an exception from the SDK setup is caught
            // here and the method returns null.
            initAudienceNetwork();
            // The placement ID comes from a string resource; the banner has the fixed 50dp height
            // size.
            AdView adView = new AdView(activity, activity.getString(R.string.facebook_banner_ads), AdSize.BANNER_HEIGHT_50);
            AdListener listener = new BannerAdListener(activity, adView, bannerParent);
            // The listener has to be in the load config before loadAd, because load results arrive
            // later through these callbacks.
            AdView.AdViewLoadConfig loadAdConfig = adView.buildLoadAdConfig().withAdListener(listener).build();
            adView.loadAd(loadAdConfig);
            // Returned before loading finishes and not yet attached; BannerAdListener.onAdLoaded
            // puts it into bannerParent.
            return adView;
        } catch (Exception e) {
            // Any failure is printed and falls through to the null return.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Loads a Facebook interstitial ad
     *
     * @param activity load interstitial ad from above activity
     */
    public Object loadInterstitialAd(final Activity activity) {
        // A null activity returns null without logging, unlike the banner path.
        if (activity == null)
            return null;
        // Unlike the banner path, initialization sits outside the try, so an exception from it
        // reaches the caller.
        initAudienceNetwork();
        try {
            InterstitialAd interstitialAd = new InterstitialAd(activity, activity.getString(R.string.facebook_interstitial_ads));
            InterstitialAdListener adListener = new InterstitialAdListener() {
                @Override
                public void onInterstitialDisplayed(Ad ad) {
                    AnalyticsManager.Instance.trackCategory("FAN InterstitialAd Display Success");
                }

                @Override
                public void onInterstitialDismissed(Ad ad) {

                }

                @Override
                public void onError(Ad ad, AdError adError) {
                    // -1 stands in for the code when the SDK passes no AdError.
                    int errorCode = -1;
                    if (adError != null) {
                        errorCode = adError.getErrorCode();
                    }
                    AnalyticsManager.Instance.trackCategory("FAN InterstitialAd Failed=" + errorCode);
                    // The failure is recorded in analytics either way; only the activity callback
                    // is skipped once the activity is finishing.
                    if (activity.isFinishing())
                        return;
                    // Only activities that opt in by implementing AdFailureListener hear about the
                    // failure.
                    if (activity instanceof AdFailureListener) {
                        ((AdFailureListener) activity).onInterstitialAdFailed("Facebook", errorCode);
                    }
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    // With ads disabled, a successful load is not recorded.
                    if (!NetworkMonitorApp.adsEnabled)
                        return;
                    AnalyticsManager.Instance.trackCategory("FAN InterstitialAd Load Success");
                }

                @Override
                public void onAdClicked(Ad ad) {
                    AnalyticsManager.Instance.trackCategory("FAN InterstitialAd Clicked");
                }

                @Override
                public void onLoggingImpression(Ad ad) {

                }
            };
            InterstitialAd.InterstitialAdLoadConfigBuilder loadConfigBuilder = interstitialAd.buildLoadAdConfig();
            InterstitialAd.InterstitialAdLoadConfig loadConfig = loadConfigBuilder.withAdListener(adListener).build();
            interstitialAd.loadAd(loadConfig);
            // The ad is only loaded here; showing it is left to the caller.
            return interstitialAd;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Inner listener that keeps the activity, the ad view and its target parent for as long as the
     * SDK holds the listener.
     */
    class BannerAdListener implements AdListener {
        Activity activity;
        ViewGroup bannerParent;
        AdView adView;

        public BannerAdListener(Activity activity, AdView adView, ViewGroup bannerParent) {
            this.activity = activity;
            this.bannerParent = bannerParent;
            this.adView = adView;
        }

        @Override
        public void onError(Ad ad, AdError adError) {
            String message = "";
            int errorCode = -1;
            if (adError != null) {
                errorCode = adError.getErrorCode();
                message = "code = " + adError.getErrorCode() + ", message = " + adError.getErrorMessage();
            }
            // The error code and the activity's simple name are joined without a separator, e.g.
            // code 5 in an activity named Home gives "FAN Banner Failed=5Home".
            AnalyticsManager.Instance.trackCategory("FAN Banner Failed=" + errorCode + activity.getClass().getSimpleName());
            if (activity.isFinishing()) {
                return;
            }
            if (activity instanceof AdFailureListener) {
                ((AdFailureListener) activity).onBannerAdFailed("Facebook", errorCode);
            }
        }

        @Override
        public void onAdLoaded(Ad ad) {
            if (NetworkMonitorApp.adsEnabled) {
                // Clearing the parent first leaves the new ad as its only child, replacing
                // whatever it showed before.
                bannerParent.removeAllViews();
                bannerParent.addView(adView);
            }
            // Success is recorded even when adsEnabled kept the view out of the layout.
            AnalyticsManager.Instance.trackCategory("FAN Banner Success");
        }

        @Override
        public void onAdClicked(Ad ad) {
            AnalyticsManager.Instance.trackCategory("FAN Banner Clicked");
        }

        @Override
        public void onLoggingImpression(Ad ad) {

        }
    }
}
