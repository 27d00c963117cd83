/*
 * Stand-in for the Play Store's billing service (the store is not rebuilt). It answers unpaid:
 * billing is supported, nothing is owned unless a test's own call adds it, and a buy intent only
 * opens the store's purchase screen, whose result is the device's part.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public class StoreBillingService extends IInAppBillingService.Stub
{
	public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";

	private final Context context;
	private final ArrayList<String> ownedData = new ArrayList<>();
	private final ArrayList<String> ownedSignatures = new ArrayList<>();

	public StoreBillingService(Context context)
	{
		this.context = context;
	}

	public void addOwnedPurchase(String purchaseData, String signature)
	{
		ownedData.add(purchaseData);
		ownedSignatures.add(signature);
	}

	public int isBillingSupported(int apiVersion, String packageName, String type)
	{
		return ((apiVersion == 3) && type.equals("inapp")) ? 0 : 3;
	}

	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
	{
		Intent purchase = new Intent(ACTION_PURCHASE).putExtra("sku", sku);
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", 0);
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, purchase, PendingIntent.FLAG_IMMUTABLE));
		return answer;
	}

	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
	{
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", 0);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(ownedData));
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(ownedSignatures));
		return answer;
	}
}
