package com.pelnenex.billing.util;

// Stand-in for the in-app billing helper's Purchase (the billing service cannot be had here). The
// stand-in never makes one; only a test may.

public class Purchase {
	private final String itemType;
	private final String sku;

	public Purchase(String itemType, String sku) {
		this.itemType = itemType;
		this.sku = sku;
	}

	public String getSku() {
		return sku;
	}

	@Override
	public String toString() {
		return "Purchase(type:" + itemType + "): " + sku;
	}
}
