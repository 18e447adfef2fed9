/*
 * Parses one entry of getSkuDetails' DETAILS_LIST. productId is required, so a missing one throws
 * JSONException; a missing price becomes an empty string.
 */
package com.selmerex.inappbilling;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An item's listing as the billing service's getSkuDetails reports it.
 */
public class SkuDetails {
	private final String mSku;
	private final String mPrice;

	public SkuDetails(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		mSku = o.getString("productId");
		mPrice = o.optString("price");
	}

	String getSku() {
		return mSku;
	}

	public String getPrice() {
		return mPrice;
	}
}
