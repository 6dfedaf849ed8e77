/*
 * Callbacks an activity implements to hear of failed ad loads.
 */
package app.ads;

public interface AdFailureListener {
    void onBannerAdFailed(String network, int errorCode);
    void onInterstitialAdFailed(String network, int errorCode);
}
