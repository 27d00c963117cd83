/*
 * Wraps a bound IInAppBillingService for a single caller. startSetup binds and reports
 * isBillingSupported, queryInventoryAsync lists the verified owned SKUs, and launchPurchaseFlow
 * opens the store screen, whose result must be handed back through handleActivityResult.
 * mAsyncOperation marks the one operation open at a time, and while it is set any other query,
 * purchase or dispose throws IabAsyncInProgressException. An open purchase is held as mRequestCode
 * plus mPurchaseListener until its result arrives.
 */
package com.prisatec.mkinappbilling;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the store's in-app billing service (API 3, type "inapp"): setup, the owned purchases
 * and the purchase flow. A purchase counts only where its signature verifies against the app's
 * public key (mSignatureBase64).
 */
public class IabHelper {
	// the store's response codes, and the helper's own failure
	static final int RESPONSE_OK = 0;
	static final int RESPONSE_USER_CANCELED = 1;
	static final int RESPONSE_BILLING_UNAVAILABLE = 3;
	static final int RESPONSE_HELPER_ERROR = -1000;
	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE = "inapp";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult aResult);
	}
	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult aResult, Inventory aInventory);
	}
	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult aResult, Purchase aPurchase);
	}
	public static class IabAsyncInProgressException extends Exception {
		public IabAsyncInProgressException(String aMessage) {
			super(aMessage);
		}
	}

	String mSignatureBase64;
	private final Context mContext;
	private IInAppBillingService mService = null;
	private ServiceConnection mServiceConn = null;
	// The asynchronous operation in progress (an inventory query or an open purchase), or null
	private String mAsyncOperation = null;
	/**
	 * handleActivityResult claims a result only when both this code and mPurchaseListener match,
	 * so a result with code 0 that comes before any purchase is not taken.
	 */
	private int mRequestCode = 0;
	private OnIabPurchaseFinishedListener mPurchaseListener = null;

	public IabHelper(Context aContext, String aBase64PublicKey) {
		mContext = aContext;
		mSignatureBase64 = aBase64PublicKey;
	}
	public void startSetup(final OnIabSetupFinishedListener aListener) {
		// The listener gets the support check on each connection; if binding fails outright, it
		// gets billing unavailable at once instead.
		mServiceConn = new ServiceConnection() {
			public void onServiceConnected(ComponentName aName, IBinder aService) {
				mService = IInAppBillingService.Stub.asInterface(aService);
				aListener.onIabSetupFinished(checkBillingSupported());
			}
			public void onServiceDisconnected(ComponentName aName) {
				// Cleared so that launchPurchaseFlow and checkBillingSupported report billing
				// unavailable until the service connects again.
				mService = null;
			}
		};
		// bindService rejects implicit intents on current Android, so the store's package is
		// named.
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE))
			aListener.onIabSetupFinished(new IabResult(RESPONSE_BILLING_UNAVAILABLE, "No billing service"));
	}
	private IabResult checkBillingSupported() {
		if (mService == null)
			return new IabResult(RESPONSE_BILLING_UNAVAILABLE, "No billing service");
		try {
			// The store's code passes through unchanged, where 0 means in-app items are supported
			// at API 3; a RemoteException becomes -1000.
			return new IabResult(mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE), "Billing setup");
		} catch (RemoteException e) {
			return new IabResult(RESPONSE_HELPER_ERROR, e.toString());
		}
	}
	public void dispose() throws IabAsyncInProgressException {
		// The check throws before unbinding, so an open operation keeps its connection.
		checkNoAsyncInProgress("dispose");
		if (mServiceConn != null)
			mContext.unbindService(mServiceConn);
		mServiceConn = null;
		mService = null;
	}
	private void checkNoAsyncInProgress(String aOperation) throws IabAsyncInProgressException {
		if (mAsyncOperation != null)
			throw new IabAsyncInProgressException("Can't " + aOperation + " while " + mAsyncOperation + " is in progress");
	}
	/** The owned purchases are asked for now; the listener gets them on the main thread. */
	public void queryInventoryAsync(boolean aQuerySkuDetails, List<String> aMoreItemSkus, List<String> aMoreSubsSkus, final QueryInventoryFinishedListener aListener) throws IabAsyncInProgressException {
		checkNoAsyncInProgress("query inventory");
		// The store is queried synchronously on this thread and only the listener call is posted.
		// mAsyncOperation stays set until that posted task runs, so another query or purchase
		// started before the main looper turns throws.
		mAsyncOperation = "query inventory";
		final Inventory inventory = new Inventory();
		final IabResult result = queryPurchases(inventory);
		new Handler(Looper.getMainLooper()).post(() -> {
			mAsyncOperation = null;
			aListener.onQueryInventoryFinished(result, inventory);
		});
	}
	private IabResult queryPurchases(Inventory aInventory) {
		try {
			// A null continuation token asks for the list from its start; a non-OK response code
			// returns early with the inventory still empty.
			Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE, null);
			if (owned.getInt("RESPONSE_CODE") != RESPONSE_OK)
				return new IabResult(owned.getInt("RESPONSE_CODE"), "Inventory refresh");
			ArrayList<String> purchaseData = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			// The two lists are paired by index, one signature for each purchase JSON.
			for (int i = 0; i < purchaseData.size(); i++) {
				// A purchase whose signature does not verify is not owned
				if (verifyPurchase(purchaseData.get(i), signatures.get(i)))
					aInventory.addPurchase(new Purchase(purchaseData.get(i)));
			}
			return new IabResult(RESPONSE_OK, "Inventory refresh");
		} catch (RemoteException | JSONException e) {
			return new IabResult(RESPONSE_HELPER_ERROR, e.toString());
		}
	}
	/** The purchase stays open until handleActivityResult gets the store screen's result. */
	public void launchPurchaseFlow(Activity aActivity, String aSku, int aRequestCode, OnIabPurchaseFinishedListener aListener, String aPayload) throws IabAsyncInProgressException {
		checkNoAsyncInProgress("launch purchase flow");
		IabResult failure;
		// Every failure below reaches the listener synchronously with a null purchase and leaves
		// no operation open; for example, a non-OK store response r gives an IabResult with code r
		// and the message "Unable to buy" plus the SKU.
		if (mService == null)
			failure = new IabResult(RESPONSE_BILLING_UNAVAILABLE, "No billing service");
		else try {
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), aSku, ITEM_TYPE, aPayload);
			int response = buyIntentBundle.getInt("RESPONSE_CODE");
			if (response == RESPONSE_OK) {
				PendingIntent buyIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				aActivity.startIntentSenderForResult(buyIntent.getIntentSender(), aRequestCode, new Intent(), 0, 0, 0);
				// State is recorded only after the store screen has started; if
				// startIntentSenderForResult throws, the catch reports -1000 and nothing stays
				// open.
				mAsyncOperation = "purchase of " + aSku;
				mRequestCode = aRequestCode;
				mPurchaseListener = aListener;
				return;
			}
			failure = new IabResult(response, "Unable to buy " + aSku);
		} catch (RemoteException | IntentSender.SendIntentException e) {
			failure = new IabResult(RESPONSE_HELPER_ERROR, e.toString());
		}
		aListener.onIabPurchaseFinished(failure, null);
	}
	public boolean handleActivityResult(int aRequestCode, int aResultCode, Intent aData) {
		// Returning false tells the caller that the result belongs elsewhere, for example to
		// another request code.
		if ((aRequestCode != mRequestCode) || (mPurchaseListener == null))
			return false;
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before the listener is called, so the listener may start a new purchase without
		// hitting the in-progress check.
		mPurchaseListener = null;
		mAsyncOperation = null;
		String purchaseData = (aData == null) ? null : aData.getStringExtra("INAPP_PURCHASE_DATA");
		if ((aResultCode != Activity.RESULT_OK) || (purchaseData == null)) {
			// RESULT_CANCELED maps to 1; any other non-OK code, or RESULT_OK without purchase
			// data, maps to -1000.
			int response = (aResultCode == Activity.RESULT_CANCELED) ? RESPONSE_USER_CANCELED : RESPONSE_HELPER_ERROR;
			listener.onIabPurchaseFinished(new IabResult(response, "Purchase not completed"), null);
			return true;
		}
		try {
			Purchase purchase = new Purchase(purchaseData);
			boolean verified = verifyPurchase(purchaseData, aData.getStringExtra("INAPP_DATA_SIGNATURE"));
			// The parsed purchase is passed on even when its signature fails, with a -1000 result,
			// so callers must check the result before granting anything.
			listener.onIabPurchaseFinished(new IabResult(verified ? RESPONSE_OK : RESPONSE_HELPER_ERROR, "Signature verified: " + verified), purchase);
		} catch (JSONException e) {
			listener.onIabPurchaseFinished(new IabResult(RESPONSE_HELPER_ERROR, e.toString()), null);
		}
		return true;
	}
	// SHA1withRSA against the Base64 X.509 public key; a missing or malformed key or signature fails
	private boolean verifyPurchase(String aPurchaseData, String aSignature) {
		try {
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
			// String.getBytes uses the platform charset, which is UTF-8 on Android, so the
			// signature must cover the JSON's UTF-8 bytes.
			verifier.update(aPurchaseData.getBytes());
			return verifier.verify(Base64.decode(aSignature, Base64.DEFAULT));
		} catch (GeneralSecurityException | RuntimeException e) {
			return false;
		}
	}
}
