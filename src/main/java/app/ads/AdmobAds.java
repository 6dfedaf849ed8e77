/*
 * Loads Google Mobile Ads banners and interstitials for an activity through a single enum
 * instance, initializing the SDK once on first use. Each load builds the ad view or object, starts
 * a request and attaches a listener. The banner listener puts the view into its container only
 * after a successful load, while the interstitial is returned for the caller to show later. Load
 * failures go to analytics and, when the activity implements AdFailureListener and is not
 * finishing, to the activity itself. On success the mediation adapter's simple class name, when
 * present, is also tracked.
 */
package app.ads;

import android.app.Activity;
import android.view.ViewGroup;

import app.logging.Logger;
import app.monitor.AnalyticsManager;

import com.application.NetworkMonitorApp;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.net.monitor.R;

public enum AdmobAds {
    Instance;

    private final String logTag = AdmobAds.class.getName();

    /**
     * Set after the first MobileAds.initialize call so later loads skip it; it lasts for the
     * process because the enum has one instance.
     */
    private boolean initialized = false;

    private void initMobileAds() {
        if(initialized) return;

        // Initialized with the application context rather than the activity passed to the first
        // load.
        MobileAds.initialize(NetworkMonitorApp.getAppContext());

        initialized = true;
    }

    /**
     * Returns the AdView as Object, or null when either argument is null or building the request
     * throws. The view is not attached here; BannerListener attaches it after a successful load.
     */
    public Object loadBannerAd(Activity activity, ViewGroup bannerParent) {
        if (null == activity || null == bannerParent) {
            Logger.warn(logTag, "loadBannerAd() : activity = " + activity + ", bannerParent = " + bannerParent);
            return null;
        }

        try {
            initMobileAds();
            AdView adView = new AdView(activity);
            adView.setAdSize(AdSize.BANNER);
            adView.setAdUnitId(activity.getString(R.string.admob_id_banner));
            adView.loadAd(new AdRequest.Builder().build());
            // The listener keeps the activity, view and container so onAdLoaded can place the view
            // and onAdFailedToLoad can notify the activity.
            adView.setAdListener(new BannerListener(activity, adView, bannerParent));

            return adView;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }


    /**
     * Returns the InterstitialAd as Object without showing it, for AdsManager.showInterstitialAd
     * to display once loaded. Unlike loadBannerAd, exceptions here are not caught.
     */
    public Object loadInterstitialAd(final Activity activity) {
        if (null == activity) {
            Logger.warn(logTag, "loadInterstitialAd() : activity = " + activity);
            return null;
        }

        initMobileAds();
        final InterstitialAd interstitialAd = new InterstitialAd(activity);
        interstitialAd.setAdUnitId(activity.getString(R.string.admob_id_interstitial));
        interstitialAd.loadAd(new AdRequest.Builder().build());
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                AnalyticsManager.Instance.trackCategory("AdmobInterstitialAdFailed="+ errorCode);

                // The isFinishing check keeps the failure callback from reaching an activity that
                // is closing.
                if(!activity.isFinishing() && activity instanceof AdFailureListener) {
                    ((AdFailureListener)activity).onInterstitialAdFailed("Admob", errorCode);
                }
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // Success is tracked only while ads remain enabled and the ad reports loaded; the
                // mediation name below is tracked either way.
                if (NetworkMonitorApp.adsEnabled && interstitialAd.isLoaded()) {
                    AnalyticsManager.Instance.trackCategory("Admob InterstitialAd Load Success");
                }

                String mediationName = getInterstitialMediationName(interstitialAd);
                if(mediationName != null) {
                    Logger.debug(logTag, "Interstitial ad mediation class name = " + mediationName);
                    AnalyticsManager.Instance.trackCategory(mediationName + " Interstitial Mediation");
                }
            }
        });

        return interstitialAd;
    }


    /**
     * Returns the adapter's simple class name from the response info, or null when the view,
     * response or name is missing or reading them throws.
     */
    private String getBannerMediationName(AdView adView) {
        String className = null;
        try {
            if(adView != null && adView.getResponseInfo() != null && adView.getResponseInfo().getMediationAdapterClassName() != null) {
                className = adView.getResponseInfo().getMediationAdapterClassName();
                className = stripPackageName(className);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return className;
    }

    /**
     * Same lookup as getBannerMediationName, read from the interstitial's response info.
     */
    private String getInterstitialMediationName(InterstitialAd interstitialAd) {
        String className = null;
        try {
            if(interstitialAd != null && interstitialAd.getResponseInfo() != null && interstitialAd.getResponseInfo().getMediationAdapterClassName() != null) {
                className = interstitialAd.getResponseInfo().getMediationAdapterClassName();
                className = stripPackageName(className);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return className;
    }

    /**
     * Keeps the text after the last dot: a.b.MyAdapter gives index 3 and returns MyAdapter. A name
     * without a dot, or null, comes back unchanged.
     */
    private String stripPackageName(String className) {
        if(className != null) {
            int index = className.lastIndexOf('.');
            if(index >= 0) {
                className = className.substring(index + 1);
            }
        }

        return className;
    }


    /**
     * Ad listener for Admob banner.
     */
    class BannerListener extends AdListener {
        /**
         * The class is inner rather than static so its callbacks can reach logTag and
         * getBannerMediationName of the enum instance.
         */
        ViewGroup container;
        AdView adView;
        Activity activity;

        public BannerListener(Activity activity, AdView adView, ViewGroup container) {
            this.activity = activity;
            this.container = container;
            this.adView = adView;
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            AnalyticsManager.Instance.trackCategory("Admob Banner Failed=" + errorCode);

            if(!activity.isFinishing() && activity instanceof AdFailureListener) {
                ((AdFailureListener)activity).onBannerAdFailed("Admob", errorCode);
            }
        }


        @Override
        public void onAdLoaded() {
            // Checked again at load time so a banner that arrives after ads were switched off is
            // not shown. removeAllViews makes the new banner replace whatever the container held.
            if (NetworkMonitorApp.adsEnabled) {
                container.removeAllViews();
                container.addView(adView);
            }
            super.onAdLoaded();
            String mediationName = getBannerMediationName(adView);
            if(mediationName != null) {
                Logger.debug(logTag, "Banner ad mediation class name = " + mediationName);
                AnalyticsManager.Instance.trackCategory(mediationName + " Banner Mediation");
            }
            AnalyticsManager.Instance.trackCategory("Admob Banner Success");
        }
    }
}
