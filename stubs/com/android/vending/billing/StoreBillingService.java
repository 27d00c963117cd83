/*
 * Stand-in for the Play Store's billing service, answering unpaid: nothing is owned unless a
 * test's own call adds it, and a buy intent opens the purchase screen, whose result is the device's.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public class StoreBillingService extends IInAppBillingService.Stub {
	private final Context context;
	private final ArrayList<String> ownedData = new ArrayList<>();
	private final ArrayList<String> ownedSignatures = new ArrayList<>();

	public StoreBillingService(Context context) { this.context = context; }

	public void addOwnedPurchase(String purchaseData, String signature) {
		ownedData.add(purchaseData);
		ownedSignatures.add(signature);
	}

	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return ((apiVersion == 3) && type.equals("inapp")) ? 0 : 3;
	}

	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Intent purchaseScreen = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
		Bundle answer = new Bundle();
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, purchaseScreen, PendingIntent.FLAG_IMMUTABLE));
		return answer;
	}

	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle answer = new Bundle();
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(ownedData));
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(ownedSignatures));
		return answer;
	}
}
