package com.prisatec.mkinappbilling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.StoreBillingService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class mkInAppBillingTest implements mkInAppBilling.Listener
{
	private final List<String> states = new ArrayList<>();
	private final mkInAppBilling billing = new mkInAppBilling();
	private List<String> skus = List.of("coins");
	private Activity activity;
	private StoreBillingService store;

	public void paymentsUpdatedTransaction(int aState, String aTransactionIdentifier, int aProductIdentifier) { states.add(aState + " " + aTransactionIdentifier); }
	public List<String> getInAppBillingList() { return skus; }

	@Before
	public void start()
	{
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		store = new StoreBillingService(activity);
	}

	/** The device has the store installed; the game's key is no RSA key, so nothing verifies. */
	private void startWithStore()
	{
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		// Binding the store intent yields this in-process binder, so Stub.asInterface finds its
		// local interface.
		shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", "Billing"), store);
		startWithoutStore();
	}

	private void startWithoutStore()
	{
		billing.onInit(activity, this, "not-a-key", false);
		// Idling the main looper delivers the service connection and the posted inventory result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private ShadowActivity.IntentSenderRequest storeScreen() { return shadowOf(activity).getLastIntentSenderRequest(); }

	@Test
	public void startQueriesInventoryWhereUnverifiedPurchasesAreNotOwned()
	{
		// The owned purchase's signature cannot verify, so it is not owned, no transaction is
		// reported, and coins can still be bought.
		store.addOwnedPurchase("{\"orderId\":\"GPA.1\",\"productId\":\"coins\"}", "c2lnbmF0dXJl");
		startWithStore();
		assertTrue(states.isEmpty());

		billing.paymentRequest("coins");
		assertEquals(8001, storeScreen().requestCode);
	}

	@Test
	public void withoutStoreOrSkusNoPurchaseScreenOpens()
	{
		startWithoutStore();
		billing.paymentRequest("coins");
		// Without a store, the request reports its start and then an end with an empty transaction
		// id, and no screen opens.
		assertEquals(List.of("0 coins", "2 "), states);
		assertNull(storeScreen());

		states.clear();
		skus = List.of();
		mkInAppBilling nothingToSell = new mkInAppBilling();
		nothingToSell.onInit(activity, this, "not-a-key", false);
		// With no SKUs offered, the request reports nothing.
		nothingToSell.paymentRequest("coins");
		assertTrue(states.isEmpty());
		assertNull(storeScreen());
	}

	@Test
	public void purchaseEndsUnpaidUnlessVerifiedAndDestroyUnbinds()
	{
		startWithStore();
		billing.paymentRequest("coins");
		assertEquals(8001, storeScreen().requestCode);
		// A foreign request code is left to the caller, while 8001 is claimed.
		assertFalse(billing.onActivityResult(1234, Activity.RESULT_CANCELED, null));
		assertTrue(billing.onActivityResult(8001, Activity.RESULT_CANCELED, null));
		assertEquals(List.of("0 coins", "2 "), states);

		states.clear();
		billing.paymentRequest("coins");
		Intent bought = new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"orderId\":\"GPA.2\",\"productId\":\"coins\"}").putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl");
		assertTrue(billing.onActivityResult(8001, Activity.RESULT_OK, bought));
		// RESULT_OK with data still ends in state 2, carrying the parsed order id, because the
		// signature does not verify.
		assertEquals(List.of("0 coins", "2 GPA.2"), states);

		billing.onDestroy();
		// onDestroy unbinds the single store connection.
		assertEquals(1, shadowOf(activity.getApplication()).getUnboundServiceConnections().size());
	}

	@Test
	public void secondRequestWhileOneIsOpenRestartsBilling()
	{
		startWithStore();
		billing.paymentRequest("coins");
		ShadowActivity.IntentSenderRequest first = storeScreen();

		// While the first screen is open, the second request opens none; after the looper runs,
		// the third opens a new screen, and only two of the three requests are reported.
		billing.paymentRequest("coins");
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(first, storeScreen());

		billing.paymentRequest("coins");
		assertNotSame(first, storeScreen());
		assertEquals(List.of("0 coins", "0 coins"), states);
	}
}
