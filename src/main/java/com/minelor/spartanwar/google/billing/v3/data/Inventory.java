/*
 * Gathers what an inventory query finds: SKU details keyed by SKU and purchases keyed by order id,
 * each replacing an earlier entry with the same key.
 */
package com.minelor.spartanwar.google.billing.v3.data;

import com.minelor.spartanwar.google.billing.v3.Purchase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The products' details, by SKU, and the owned purchases, by order id.
 */
public class Inventory {
	private final Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
	/**
	 * Insertion order is kept, so getAllPurchases lists purchases in the order added; putting the
	 * same order id again keeps its first position.
	 */
	private final Map<String, Purchase> mPurchaseMap = new LinkedHashMap<String, Purchase>();

	public SkuDetails getSkuDetails(String sku) {
		return mSkuMap.get(sku);
	}

	public boolean hasDetails(String sku) {
		return mSkuMap.containsKey(sku);
	}

	public Set<String> getAllSkuSet() {
		// A live view backed by the map; it changes as details are added.
		return mSkuMap.keySet();
	}

	public void addSkuDetails(SkuDetails details) {
		mSkuMap.put(details.getSku(), details);
	}

	public Purchase getPurchase(String orderId) {
		return mPurchaseMap.get(orderId);
	}

	public boolean hasPurchase(String orderId) {
		return mPurchaseMap.containsKey(orderId);
	}

	public void addPurchase(Purchase purchase) {
		mPurchaseMap.put(purchase.getOrderId(), purchase);
	}

	public void erasePurchase(String orderId) {
		mPurchaseMap.remove(orderId);
	}

	public void eraseAllPurchase() {
		mPurchaseMap.clear();
	}

	public List<Purchase> getAllPurchases() {
		// A copy, so changes to the returned list leave the inventory untouched.
		return new ArrayList<Purchase>(mPurchaseMap.values());
	}
}
