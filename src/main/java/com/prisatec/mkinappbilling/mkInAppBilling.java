/*
 * Wraps an IabHelper so a host activity can set up billing, start purchases and get numeric states
 * back through a Listener. onInit builds the helper only when the listener gives a non-empty
 * product list. On successful setup it queries the inventory, and onQueryInventoryFinished reports
 * each owned product with state 3. paymentRequest reports state 0 and launches the purchase flow,
 * and onIabPurchaseFinished then reports 1 or 2. The host must forward onActivityResult so the
 * helper can finish a purchase, and call onDestroy to release it.
 */
package com.prisatec.mkinappbilling;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import java.util.List;

public class mkInAppBilling implements IabHelper.QueryInventoryFinishedListener, IabHelper.OnIabPurchaseFinishedListener {	
	
	/**
	 * Passed to launchPurchaseFlow; the helper matches it again inside handleActivityResult.
	 */
	private static int 		REQUEST_CODE_PURCHASE_FLOW = 	8001;
	private static String 	LOG_TAG = 						"mkInAppBilling";
	private boolean 		bDebug = 						false;
	private Activity 		pActivity = 					null;
	private mkInAppBilling 	pInAppBilling = 				null;	
	private IabHelper 		pIabHelper = 					null;
	private List<String> 	pInAppBillingList = 			null;			
	private boolean 		pInAppBillingStarted = 			false;			
	public mkInAppBilling() {		
	}	
	public interface Listener {
	    public void paymentsUpdatedTransaction(int aState, String aTransactionIdentifier, int aProductIdentifier);	  
	    public List<String> getInAppBillingList();	 	    	    
	}
    private Listener myListener = null;
	public void mkLog(String aTag, String aLog)
	{
		if (bDebug)
			Log.w(aTag, aLog);
	}		
	public boolean onInit(Activity aActivity, Listener aListener, String aBase64EncodedPublicKey, boolean aDebug) {								
		bDebug = aDebug; 
		mkLog(LOG_TAG, "onInit("+aDebug+")");
		pActivity = aActivity; 
		myListener = aListener;
		pInAppBilling = this;		
		if (myListener!=null) {
			pInAppBillingList = myListener.getInAppBillingList();
			// With an empty list no helper is built, so paymentRequest and onActivityResult do
			// nothing afterwards.
			if (pInAppBillingList.size()>0){
				String base64EncodedPublicKey = aBase64EncodedPublicKey;				
				pIabHelper = new IabHelper(pActivity, base64EncodedPublicKey);				
				mkLog(LOG_TAG, "IabHelper:PublicKey:"+base64EncodedPublicKey);
				pIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
					public void onIabSetupFinished(IabResult result) 
					{
						if (!result.isSuccess()) 
						{
							mkLog(LOG_TAG, "IabHelper:Problem setting up In-app Billing: " + result);
						}
						else
						{				
							mkLog(LOG_TAG, "IabHelper:onIabSetupFinished:isSuccess");
							try {
							pIabHelper.queryInventoryAsync(true, pInAppBillingList, null, pInAppBilling); //pInAppBilling is for callback to onQueryInventoryFinished									
							} catch (IabHelper.IabAsyncInProgressException e) {
								mkLog(LOG_TAG, "IabAsyncInProgressException "+e);									
							}				
						}
					}
				});	
			}
		}
		// True even when no helper was built or setup fails later, since setup finishes
		// asynchronously.
		return true;
	}		
	public void onDestroy() 
	{		
		if (pIabHelper != null) {
	        try {
	        	pIabHelper.dispose();
			} catch (IabHelper.IabAsyncInProgressException e) {
			}
	        pIabHelper = null;
	    }
	}	
	public boolean onActivityResult(int aRequestCode, int aResultCode, final Intent aData) {		
		// False means the result is not one the helper handled, so the caller should process it
		// itself.
		if ((pIabHelper!=null) && (pIabHelper.handleActivityResult(aRequestCode, aResultCode, aData))) {			
			mkLog(LOG_TAG, "onActivityResult("+aRequestCode+","+aResultCode+","+aData);						
			return true;
		} 
		else return false;
	}	
	public void paymentRequest(String aIapID){
		mkLog(LOG_TAG, "paymentRequest("+aIapID+")");
		if (pIabHelper!=null) {	
			// A call while a purchase is still marked started does not buy: it rebuilds the helper
			// and clears the flag. So with no finish callback in between, the first call launches,
			// the second restarts and the third launches again.
			if (pInAppBillingStarted) {
				// onDestroy() clears pIabHelper, so keep the key for the restart
				String signatureBase64 = pIabHelper.mSignatureBase64;
				onDestroy();
				onInit(pActivity, myListener, signatureBase64, bDebug);
				pInAppBillingStarted = false;
			}
			else {
				try {
					// Set before launching, so if launchPurchaseFlow throws, the flag stays set
					// and the next call takes the restart path.
					pInAppBillingStarted = true;
					if (myListener!=null)
						myListener.paymentsUpdatedTransaction(0, aIapID, 0);
					pIabHelper.launchPurchaseFlow(pActivity, aIapID, REQUEST_CODE_PURCHASE_FLOW, this, ""); //this is for callback to onIabPurchaseFinished									
				} catch (IabHelper.IabAsyncInProgressException e) {				
				}	
			}
		}
	}
	@Override
	public void onIabPurchaseFinished(IabResult aResult, Purchase aPurchase) {		
		mkLog(LOG_TAG, "onIabPurchaseFinished("+((aResult==null)?"null":aResult.toString())+", "+((aPurchase==null)?"null":aPurchase.toString())+")"); 
		// State 1 carries the SKU; state 2 carries the order id, or an empty string when there is
		// no purchase.
		if (aResult.isSuccess()) {
			if (myListener!=null)
				myListener.paymentsUpdatedTransaction(1, aPurchase.getSku(), 0);
		}
		else {			
			if (myListener!=null)
				myListener.paymentsUpdatedTransaction(2, (aPurchase!=null)?aPurchase.getOrderId():"", 0);
		}
		// Cleared on every outcome so the next paymentRequest launches directly.
		pInAppBillingStarted = false;
		
	}
	@Override
	public void onQueryInventoryFinished(IabResult aResult, Inventory aInventory) {	
		mkLog(LOG_TAG, "onQueryInventoryFinished("+aResult.toString()+")");
		
        if (!aResult.isFailure()) {
			// Only products the inventory holds produce a callback; unowned ones are just logged.
			for(String element : pInAppBillingList) {
				mkLog(LOG_TAG, "pInAppBillingList("+element+")"); 
				if (aInventory.hasPurchase(element)){
					if (myListener!=null)
						myListener.paymentsUpdatedTransaction(3, element, 0);
				}						
			}			     
        }	
	}
}
