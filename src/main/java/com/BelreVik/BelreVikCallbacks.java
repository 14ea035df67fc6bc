/*
 * Defines the callback surface every plug-in result comes back through. The tests expect a first
 * request to send InitializationComplete, each purchase update to be bracketed by
 * PurchaseUpdateStarted and PurchaseUpdateFinished, and PurchaseFailed to carry a
 * BillingResponseCode value such as USER_CANCELED.
 */
package com.BelreVik;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.List;

/**
 * Implemented by the game (in Unity, an AndroidJavaProxy) and handed in through
 * BelreVik.SetupCallbacks. Every result of the plug-in comes back through it.
 */
public interface BelreVikCallbacks {

    void InitializationComplete();

    void ListOfProductDetailsReceived(List<SkuDetails> skuDetailsList);

    void PurchaseConsumed(String sku);

    void PurchaseFailed(String sku, int responseCode);

    void PurchaseRestored(Purchase purchase);

    void PurchaseSucceeded(Purchase purchase, SkuDetails details);

    void PurchaseUpdateStarted();

    void PurchaseUpdateFinished();

    void RestoreFailure();
}
