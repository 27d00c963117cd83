package com.prisatec.mkinappbilling;

import java.util.HashSet;
import java.util.Set;

/**
 * The SKUs the player owns, as the store listed them with a verified signature.
 */
public class Inventory {
	private final Set<String> mOwnedSkus = new HashSet<>();
	void addPurchase(Purchase aPurchase) {
		mOwnedSkus.add(aPurchase.getSku());
	}
	public boolean hasPurchase(String aSku) {
		return mOwnedSkus.contains(aSku);
	}
}
