/*
 * Runs in-app billing for the single "remove_ads" product through an IabHelper. initPurchase
 * starts setup asynchronously, then queries the inventory and records ownership in
 * InAppPurchaseState. isSetup becomes true only after a successful query, and launchPurchaseFlow
 * needs it before it will buy. A failed setup raises the static purchased flag, which
 * launchPurchaseFlow treats as billing being unsupported.
 */
package com.pelnenex.billing.util;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.application.InAppPurchaseState;

public class MyPurchase {
    private final String TAG = MyPurchase.class.getName();
    private IabHelper mHelper;
    private Activity mActivity;
    /**
     * Set only inside the inventory callback, so it stays false after a failed setup or a failed
     * query.
     */
    private boolean isSetup = false;

    public MyPurchase(Activity nativeActivity, IabHelper iabHelper) {
        mActivity = nativeActivity;
        mHelper = iabHelper;
    }

    public void initPurchase() {
        try {
            // When InAppPurchaseState.isPurchased() returns true, setup is skipped entirely and
            // isSetup stays false.
            if (!InAppPurchaseState.isPurchased()) {

                if (mHelper == null) {
                    Log.w(TAG, "purchase() : mHelper = " + mHelper);
                } else {
                    // Enable verbose logging for development, disable for production.
                    mHelper.enableDebugLogging(true);

                    // Start setup. The specified listener
                    // will be called once setup completes.
                    mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                        public void onIabSetupFinished(IabResult result) {
                            if (!result.isSuccess()) {
                                // While this flag stays true, launchPurchaseFlow shows the
                                // not-supported toast instead of starting a purchase.
                                InAppPurchaseState.purchased = true;
                                // Oh noes, there was a problem.
                                Log.w(TAG, "onIabSetupFinished(): Problem setting up In-app Billing: " + result);
                                return;
                            }

                            Log.d(TAG, "onIabSetupFinished() : " + result);
                            // Have we been disposed of in the meantime? If so, quit.
                            if (mHelper != null) {
                                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                                mHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
                                    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                                        Log.d(TAG, "onIabSetupFinished() : Query inventory finished.");
                                        // Checked again because this callback arrives later, and
                                        // the catch below may have cleared mHelper in the
                                        // meantime.
                                        if (mHelper != null) {
                                            // Is it a failure?
                                            if (result.isFailure()) {
                                                Log.e(TAG, "onIabSetupFinished() : Query inventory failure.");
                                                // Returning here leaves isSetup false, so later
                                                // purchase attempts keep getting the wait message.
                                                return;
                                            }
                                            Log.d(TAG, "onIabSetupFinished() : Query inventory was successful.");

                                            // Ownership depends only on whether the inventory
                                            // holds a purchase for the remove_ads SKU; a null
                                            // result counts as not owned.
                                            Purchase premiumPurchase = inventory.getPurchase("remove_ads");
                                            Log.d(TAG, "onIabSetupFinished() : premiumPurchase = " + premiumPurchase);

                                            if (premiumPurchase == null) {
                                                InAppPurchaseState.setPurchased(false);

                                            } else {
                                                InAppPurchaseState.setPurchased(true);
                                            }

                                            isSetup = true;
                                        }

                                    }
                                });
                            }
                        }
                    });
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // Once the helper is dropped here, launchPurchaseFlow only logs a warning.
            mHelper = null;
        }
    }

    /**
     * The checks run in order: missing helper, then the purchased flag (also raised by a failed
     * setup), then unfinished setup. The purchase flow starts only when all three pass, and fileId
     * is handed to the helper as the request code.
     */
    public void launchPurchaseFlow(int fileId) {
        try {
            if (mHelper == null) {
                Log.w(TAG, "launchPurchaseFlow() : mHelper = " + mHelper);
            } else if (InAppPurchaseState.purchased) {
                Toast.makeText(mActivity, "Inapp purchase not supported on your device.", Toast.LENGTH_SHORT).show();
            } else if (!isSetup) {
                Toast.makeText(mActivity, "Please wait, setting up inapp purchase is in progress...", Toast.LENGTH_SHORT).show();
            } else {
                String payload = "";
                mHelper.launchPurchaseFlow(mActivity, "remove_ads", "inapp", fileId, new IabHelper.OnIabPurchaseFinishedListener() {
                    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                        Log.d(TAG, "onIabPurchaseFinished() : Purchase finished: " + result + ", purchase: " + purchase);

                        if (mHelper != null) {
                            if (result.isFailure()) {
                                // Any failure result explicitly records not-purchased.
                                InAppPurchaseState.setPurchased(false);

                            } else {
                                Log.d(TAG, "onIabPurchaseFinished() : Purchase successful.");

                                // Only a success for the remove_ads SKU marks the purchase; a
                                // success for any other SKU changes nothing.
                                if (purchase.getSku().equals("remove_ads")) {
                                    Log.d(TAG, "onIabPurchaseFinished() : Purchase success for remove_ads.");
                                    InAppPurchaseState.setPurchased(true);
                                }
                            }
                        }
                    }
                }, payload);
            }
        } catch (Exception ex) {
            // Errors while launching are only logged; unlike in initPurchase, the helper is kept.
            ex.printStackTrace();
        }
    }

}
