/*
 * Stand-in for the in-app billing sample's inventory (billing is not rebuilt here; see IabHelper):
 * the purchases owned when it was queried, by product id.
 */
package com.example.android.trivialdrivesample.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    /**
     * Holds only purchases and no product details such as prices, unlike the sample's inventory.
     */
    private final Map<String, Purchase> purchases;

    Inventory(Map<String, Purchase> purchases) {
        this.purchases = new HashMap<String, Purchase>(purchases);
    }

    public boolean hasPurchase(String sku) {
        return purchases.containsKey(sku);
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
