// Stand-in for Google Play Billing (com.android.billingclient), which no registry here serves: only the members BelreVik calls.
package com.android.billingclient.api;

import org.json.JSONObject;

import java.util.List;
import java.util.Map;

/** An owned purchase. The stand-in signs nothing, so its signature is empty. */
public class Purchase {
    final String sku;
    final String type;
    final String purchaseToken;
    boolean acknowledged;

    Purchase(String sku, String type, String purchaseToken) {
        this.sku = sku;
        this.type = type;
        this.purchaseToken = purchaseToken;
    }

    public String getSku() {
        return sku;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    /**
     * Always PURCHASED here; the real method can also give PENDING.
     */
    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public String getOriginalJson() {
        return new JSONObject(Map.of("productId", sku, "type", type, "purchaseToken", purchaseToken,
                "purchaseState", PurchaseState.PURCHASED, "acknowledged", acknowledged)).toString();
    }

    /**
     * Always empty here; the real one returns Play's signature of getOriginalJson.
     */
    public String getSignature() {
        return "";
    }

    public static final class PurchaseState {
        public static final int PURCHASED = 1;
    }

    public static class PurchasesResult {
        private final List<Purchase> purchasesList;

        PurchasesResult(List<Purchase> purchasesList) {
            this.purchasesList = purchasesList;
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }
}
