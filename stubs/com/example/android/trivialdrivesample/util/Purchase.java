/*
 * Stand-in for the in-app billing sample's purchase (billing is not rebuilt here; see IabHelper):
 * the purchase data as the store returns it, in JSON, and its signature.
 */
package com.example.android.trivialdrivesample.util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    final String sku;
    final String developerPayload;
    private final String originalJson;
    private final String signature;

    Purchase(String originalJson, String signature) throws JSONException {
        JSONObject o = new JSONObject(originalJson);
        // Reads only the product id and payload; the sample's purchase also parses order id, time,
        // state and token.
        this.sku = o.getString("productId");
        this.developerPayload = o.optString("developerPayload");
        this.originalJson = originalJson;
        this.signature = signature;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }
}
