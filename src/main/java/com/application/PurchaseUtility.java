package com.application;

import android.content.Intent;

/**
 * Use this class for check purchase is done or not.
 */
public class PurchaseUtility {
    public static final String PREF_KEY_CHK_INAPP = "PREF_KEY_CHK_INAPP";
    public static final String BROADCAST_INTENT_PURCHASE_SUCCESS = NetworkMonitorApp.getInstance().getPackageName() + ".intent.action.PURCHASE";
    public static boolean hideInappPurchase = false;

    public static void savePurchaseStatus(boolean status) {
        ((NetworkMonitorApp) NetworkMonitorApp.getInstance()).savePreference(PREF_KEY_CHK_INAPP, status);
        hideInappPurchase = status;
        NetworkMonitorApp.isAdEnable = !status;

        if (status)
            NetworkMonitorApp.getInstance().sendBroadcast(new Intent(BROADCAST_INTENT_PURCHASE_SUCCESS));

    }

    public static boolean isPurchased() {
        return ((NetworkMonitorApp) NetworkMonitorApp.getInstance()).getPrefBool(PREF_KEY_CHK_INAPP);
    }
}
