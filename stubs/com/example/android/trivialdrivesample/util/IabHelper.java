/*
 * Stand-in for the in-app billing sample's helper (billing services are not rebuilt here). It
 * reaches no store and checks no key. Setup succeeds. A purchase is unpaid unless the result that
 * comes back for the purchase screen carries a paid purchase of the product asked for, with the
 * payload given and a signature, in the store's extras INAPP_PURCHASE_DATA and
 * INAPP_DATA_SIGNATURE; nothing but such a result makes a purchase owned.
 */
package com.example.android.trivialdrivesample.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class IabHelper {
    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    private final Map<String, Purchase> owned = new HashMap<String, Purchase>();
    private OnIabPurchaseFinishedListener purchaseListener;
    private int requestCode;
    private String sku;
    private String payload;

    public IabHelper(Context context, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable) {
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        // Calls back at once, on the calling thread and before startSetup returns; the sample's
        // helper first binds to the billing service and reports only when it connects.
        listener.onIabSetupFinished(new IabResult(true, "Setup successful."));
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        this.purchaseListener = listener;
        this.requestCode = requestCode;
        this.sku = sku;
        this.payload = extraData;
        Intent intent = new Intent("com.android.vending.billing.PURCHASE");
        intent.putExtra("ITEM_ID", sku);
        intent.putExtra("DEVELOPER_PAYLOAD", extraData);
        try {
            act.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            purchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(false, "No store to buy from."), null);
        }
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != this.requestCode || purchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;
        String json = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
        String signature = data == null ? null : data.getStringExtra("INAPP_DATA_SIGNATURE");
        Purchase purchase = null;
        if (resultCode == Activity.RESULT_OK && json != null && signature != null) {
            try {
                purchase = new Purchase(json, signature);
            } catch (JSONException e) {
                // not a purchase: unpaid
            }
        }
        if (purchase == null || !purchase.sku.equals(sku) || !purchase.developerPayload.equals(payload)) {
            listener.onIabPurchaseFinished(new IabResult(false, "Purchase not paid."), null);
        } else {
            owned.put(purchase.sku, purchase);
            listener.onIabPurchaseFinished(new IabResult(true, "Success."), purchase);
        }
        return true;
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        boolean wasOwned = owned.remove(purchase.sku) != null;
        // The listener runs before consumeAsync returns, on the calling thread, whereas the
        // sample's helper consumes on a background thread.
        listener.onConsumeFinished(purchase, new IabResult(wasOwned, wasOwned ? "Consumed." : "Item not owned."));
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        // Built from the purchases made through this helper since it was created, not fetched from
        // the store as in the sample.
        listener.onQueryInventoryFinished(new IabResult(true, "Inventory refreshed."), new Inventory(owned));
    }
}
