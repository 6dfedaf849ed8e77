package com.pelnenex.billing.util;

// Stand-in for the in-app billing helper IabHelper (the billing service cannot be had here): setup
// succeeds, the inventory holds no purchase and every purchase flow ends unpaid. Results arrive on
// the main looper, as the real helper's do.

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class IabHelper {
	private static final String TAG = "IabHelper";
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean debugLogging;
	private boolean setupDone;

	public IabHelper(Context context) {
	}

	public void enableDebugLogging(boolean enable) {
		debugLogging = enable;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				setupDone = true;
				log("Setup finished.");
				listener.onIabSetupFinished(new IabResult(0, "Setup successful."));
			}
		});
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!setupDone) {
					listener.onQueryInventoryFinished(new IabResult(6, "Billing is not set up."), null);
					return;
				}
				log("Inventory queried: no purchase held.");
				listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), new Inventory());
			}
		});
	}

	/** No store is here to take payment, so the flow ends unpaid (response 1, user canceled). */
	public void launchPurchaseFlow(Activity activity, final String sku, String itemType, int requestCode,
			final OnIabPurchaseFinishedListener listener, String extraData) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				log("Purchase flow for " + sku + " ended unpaid.");
				listener.onIabPurchaseFinished(new IabResult(1, "No billing service here: " + sku + " not bought."), null);
			}
		});
	}

	private void log(String message) {
		if (debugLogging)
			Log.d(TAG, message);
	}

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}
}
