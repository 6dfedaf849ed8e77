/*
 * Stands in for the store behind IabHelper. Inventory queries run through the parent's query and,
 * when owned, gain a remove_ads in-app purchase before the caller's listener hears the result;
 * purchases succeed at once.
 */
package com.pelnenex.billing.util;

import android.app.Activity;
import android.content.Context;

/** Test-only billing helper: a store that sells "remove_ads" and, when owned, already holds it. */
public class PaidIabHelper extends IabHelper {
	private final boolean owned;

	public PaidIabHelper(Context context, boolean owned) {
		super(context);
		this.owned = owned;
	}

	@Override
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		super.queryInventoryAsync(new QueryInventoryFinishedListener() {
			@Override
			public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
				if (owned)
					inventory.addPurchase(new Purchase("inapp", "remove_ads"));
				listener.onQueryInventoryFinished(result, inventory);
			}
		});
	}

	@Override
	public void launchPurchaseFlow(Activity activity, String sku, String itemType, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		// Reports response 0 with a purchase of the requested item type and SKU straight away. The
		// parent's flow is skipped, and activity, requestCode and extraData go unused.
		listener.onIabPurchaseFinished(new IabResult(0, "Bought in a test."), new Purchase(itemType, sku));
	}
}
