// Stand-in for Google Play Billing (com.android.billingclient), which no registry here serves: only the members BelreVik calls.
package com.android.billingclient.api;

/** A product of the store's catalogue: its id and its type, "inapp" or "subs". */
public class SkuDetails {
    private final String sku;
    private final String type;

    /**
     * The real class parses these from Play's JSON.
     */
    SkuDetails(String sku, String type) {
        this.sku = sku;
        this.type = type;
    }

    public String getSku() {
        return sku;
    }

    public String getType() {
        return type;
    }
}
