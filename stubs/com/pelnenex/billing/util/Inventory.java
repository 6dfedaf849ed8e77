package com.pelnenex.billing.util;

// Stand-in for the in-app billing helper's Inventory (the billing service cannot be had here): the
// purchases owned, by SKU. The stand-in's inventory is empty.

import java.util.HashMap;
import java.util.Map;

public class Inventory {
	private final Map<String, Purchase> purchases = new HashMap<>();

	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}

	/** Only tests add purchases. */
	void addPurchase(Purchase purchase) {
		purchases.put(purchase.getSku(), purchase);
	}
}
