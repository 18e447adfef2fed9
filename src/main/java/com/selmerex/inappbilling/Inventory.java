/*
 * IabHelper.queryInventory fills this through the package-private maps, and callers then only read
 * it through the getters. Each map holds one entry per sku, and a later put for the same sku
 * replaces the earlier one.
 */
package com.selmerex.inappbilling;

import java.util.HashMap;
import java.util.Map;

/**
 * The listings and the verified purchases that one inventory query found, by sku.
 */
public class Inventory {
	final Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
	final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	/** null when the sku was not listed by the store */
	public SkuDetails getSkuDetails(String sku) {
		return mSkuMap.get(sku);
	}

	/** null when the sku is not owned */
	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}
}
