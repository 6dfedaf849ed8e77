/*
 * Stores the purchase flag as a preference and mirrors it into static flags that hide the offer
 * and turn ads off. A true status is also broadcast. isPurchased reads the stored value back.
 */
package com.application;

import android.content.Intent;

/**
 * Use this class for check purchase is done or not.
 */
public class PurchaseUtility {
    public static final String PREF_KEY_CHK_INAPP = "PREF_KEY_CHK_INAPP";
    /**
     * Built at class initialization, so the application context must already exist when this class
     * is first used.
     */
    public static final String BROADCAST_INTENT_PURCHASE_SUCCESS = NetworkMonitorApp.getAppContext().getPackageName() + ".intent.action.PURCHASE";
    public static boolean hideInappPurchase = false;

    public static void savePurchaseStatus(boolean status) {
        ((NetworkMonitorApp) NetworkMonitorApp.getAppContext()).savePreference(PREF_KEY_CHK_INAPP, status);
        hideInappPurchase = status;
        NetworkMonitorApp.adsEnabled = !status;

        if (status)
            NetworkMonitorApp.getAppContext().sendBroadcast(new Intent(BROADCAST_INTENT_PURCHASE_SUCCESS));

    }

    public static boolean isPurchased() {
        return ((NetworkMonitorApp) NetworkMonitorApp.getAppContext()).getBooleanPreference(PREF_KEY_CHK_INAPP);
    }
}
