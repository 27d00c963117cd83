/*
 * Parses the store's purchase JSON once: malformed JSON throws JSONException, while a missing
 * orderId or productId becomes an empty string through optString.
 */
package com.prisatec.mkinappbilling;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
	private final String mOrderId;
	private final String mSku;
	public Purchase(String aJsonPurchaseInfo) throws JSONException {
		JSONObject purchase = new JSONObject(aJsonPurchaseInfo);
		mOrderId = purchase.optString("orderId");
		mSku = purchase.optString("productId");
	}
	public String getSku() {
		return mSku;
	}
	public String getOrderId() {
		return mOrderId;
	}
}
