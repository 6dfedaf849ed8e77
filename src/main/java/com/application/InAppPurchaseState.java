/*
 * Stores the in-app purchase flag as a preference, mirrors it into static fields and the ads
 * switch, and broadcasts purchaseAction only when the flag becomes true.
 */
package com.application;

import android.content.Intent;

public class InAppPurchaseState
{
	
	public static boolean purchased;
	// Broadcast action sent when the purchase has been made
	public static final String purchaseAction = NetworkMonitorApp.getAppContext().getPackageName() + ".intent.action.PURCHASE";
	
	public static void setPurchased(boolean isPurchased)
	{
		((NetworkMonitorApp) NetworkMonitorApp.getAppContext()).savePreference("PREF_KEY_CHK_INAPP", isPurchased);
		
		InAppPurchaseState.purchased = isPurchased;
		NetworkMonitorApp.adsEnabled = !isPurchased;
		
		if(isPurchased)
		{
			// Notify the receivers of the purchase
			NetworkMonitorApp.getAppContext().sendBroadcast(new Intent(purchaseAction));
		}
	}
	
	public static boolean isPurchased()
	{
		// Reads the saved preference rather than the static purchased field.
		return ((NetworkMonitorApp) NetworkMonitorApp.getAppContext()).getBooleanPreference("PREF_KEY_CHK_INAPP");
	}
}
