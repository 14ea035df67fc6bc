/*
 * Wraps the Play Billing client for the current Unity activity and reports products, purchases,
 * consumes, restores and failures to a BelreVikCallbacks object given through SetupCallbacks. Each
 * public request runs through DispatchRequest, which runs it at once when the static connected
 * flag is set and otherwise starts a connection and runs it once setup succeeds. RequestProducts
 * fills m_Inventory with product details. Purchase only launches a flow for a SKU already in that
 * map, so products must be requested before buying. Completed purchases arrive on
 * onPurchasesUpdated. They are acknowledged when needed and must pass BIAPSecurity.verifyPurchase
 * before PurchaseSucceeded fires.
 */
package com.BelreVik;

import android.util.Log;

import androidx.annotation.Keep;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The billing client calls back into this object both for purchase updates and for acknowledgement
 * results.
 */
public class BelreVik implements PurchasesUpdatedListener, AcknowledgePurchaseResponseListener{

    //required
    private BillingClient m_BillingClient;

    /**
     * May be null until SetupCallbacks runs; every callback site checks it and logs an error
     * instead of calling.
     */
    private BelreVikCallbacks m_Callbacks;
    /**
     * Set when setup succeeded while m_Callbacks was null, so SetupCallbacks can replay
     * InitializationComplete; nothing in this class clears it.
     */
    private boolean mTriggerInitCallback;

    //string to track sku when attempting purchase
    private String m_AttemptedPurchaseSku;
    /**
     * Recorded by Purchase each time a billing flow is launched.
     */
    private String m_DeveloperPayload;

    //products and purchases
    private Map<String, SkuDetails> m_Inventory = new HashMap<>();

    //local instance
    private static BelreVik SharedInstance;

    /**
     * Static, so shared by every instance; set true only on an OK setup result and false on
     * disconnect, and read by DispatchRequest and StaticRestore.
     */
    private static boolean mIsServiceConnected;

    /**
     * Builds a client bound to the current Unity activity with this object as the purchase
     * listener; no connection is opened here, the first dispatched request opens it.
     */
    public BelreVik() {
        //setup billing client
        m_BillingClient = BillingClient
                .newBuilder(UnityPlayer.currentActivity)
                .enablePendingPurchases()
                .setListener(this)
                .build();
        // StaticRestore reaches whichever instance was constructed last through this field.
        SharedInstance = this;
    }

    /**
     * Consumes by purchase token and reports PurchaseConsumed with the SKU of the original
     * purchase object.
     */
    private void ConsumePurchase(final Purchase purchase) {
        DispatchRequest(new Runnable() {
            public void run() {
                String purchaseToken = purchase.getPurchaseToken();

                ConsumeParams consumeParams =
                        ConsumeParams.newBuilder()
                                .setPurchaseToken(purchaseToken)
                                .build();

                ConsumeResponseListener listener = new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {

                        // The billing result is not examined, so PurchaseConsumed fires whatever
                        // response code the consume returned.
                        if (m_Callbacks != null) {
                            m_Callbacks.PurchaseConsumed(purchase.getSku());
                        }
                        else {
                            LogError("Callbacks not initialized. Tried to call PurchaseConsumed.");
                        }

                    }
                };

                m_BillingClient.consumeAsync(consumeParams, listener);
            }
        });
    }

    private void DebugLog(Object message) {
        Log.d("BelreVik", String.valueOf(message));
    }

    /**
     * Handles connection to the billing client before passing the request on
     * @param request The request that gets executed after or if connected
     */
    private void DispatchRequest(Runnable request) {
        // If setup returns a non-OK code, the runnable handed to StartConnection is never run and
        // no callback reports it.
        if (mIsServiceConnected) {
            request.run();
        }
        else {
            StartConnection(request);
        }
    }

    private void HandlePurchase(Purchase purchase) {
        // Only PURCHASED purchases go on; pending and other states are ignored here.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            //if purchase is not yet acknowledged
            if (!purchase.isAcknowledged()) {
                //acknowledge
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                // The acknowledgement result goes to onAcknowledgePurchaseResponse, and
                // OnPurchaseCompleted below runs without waiting for it.
                m_BillingClient.acknowledgePurchase(acknowledgePurchaseParams, this);
            }

            //tell everyone what just happened
            OnPurchaseCompleted(purchase);
        }
    }

    //quick wrapper for logerrors
    private void LogError(Object message) {
        Log.e("BelreVik", String.valueOf(message));
    }

    private void OnPurchaseCompleted(Purchase purchase) {

        String sku = purchase.getSku();
        // Null when RequestProducts never returned details for this SKU; it is passed to
        // PurchaseSucceeded as is.
        SkuDetails details = m_Inventory.get(sku);

        // A purchase that fails verification reports nothing, neither success nor failure.
        if (BIAPSecurity.verifyPurchase(purchase.getOriginalJson(), purchase.getSignature())) {
            if (m_Callbacks != null) {
                m_Callbacks.PurchaseSucceeded(purchase, details);
            }
            else {
                LogError("Callbacks not initialized. Tried to call PurchaseSucceeded.");
            }
        }
    }

    /**
     * Runs one query for one product type; RequestProducts calls it twice with the same IDs.
     */
    private void QuerySkuDetails(final List<String> skus, final String skuType) {
        DispatchRequest(new Runnable() {
            public void run() {
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(skus).setType(skuType);

                m_BillingClient.querySkuDetailsAsync(params.build(),
                        new SkuDetailsResponseListener() {
                            @Override
                            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {

                                if (m_Callbacks != null) {
                                    // Fires once per query, so one RequestProducts call produces
                                    // two of these, one per type, and the list may be null.
                                    m_Callbacks.ListOfProductDetailsReceived(skuDetailsList);
                                }
                                else {
                                    LogError("Callbacks not initialized. Tried to call ListOfProductDetailsReceived.");
                                }

                                if (skuDetailsList != null) {
                                    for (SkuDetails skuDetails : skuDetailsList) {
                                        // Only details whose type matches the queried type are
                                        // stored, keyed by SKU; a later query overwrites an entry
                                        // with the same SKU.
                                        if (skuDetails != null && skuDetails.getType().equals(skuType)) {
                                            m_Inventory.put(skuDetails.getSku(), skuDetails);
                                        }
                                    }
                                }
                            }
                        });
            }
        });
    }

    /**
     * Does nothing unless an instance exists and is already connected; passing false means no
     * RestoreFailure fires.
     */
    static public void StaticRestore() {
        if (SharedInstance != null && mIsServiceConnected) {
            SharedInstance.RestorePurchases(false);
        }
    }

    /**
     * Runs directly rather than through DispatchRequest, so it relies on the client already being
     * connected.
     */
    @Keep
    private void UpdatePurchases(String skuType) {
        //this is called each time we need to query a different type of SKUs

        m_BillingClient.queryPurchaseHistoryAsync(skuType, new PurchaseHistoryResponseListener() {
            @Override
            public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchasesList) {
                //historical info is not used
            }
        });

        //this is where we actually handle the purchases
        List<Purchase> allPurchases = new ArrayList<>();

        // Every owned purchase of this type goes to OnPurchaseCompleted, so each verified one
        // fires PurchaseSucceeded again on every update.
        Purchase.PurchasesResult result = m_BillingClient.queryPurchases(skuType);

        if (result != null) {
            List<Purchase> purchased = result.getPurchasesList();
            if (purchased != null && purchased.size() > 0) {
                allPurchases.addAll(purchased);
            }
        }

        if (allPurchases.size() > 0) {
            for (Purchase purchase : allPurchases) {
                OnPurchaseCompleted(purchase);
            }
        }

    }


    /// <summary>
    ///  Consumes every owned in-app purchase.
    /// </summary>
    @Keep
    public void ConsumeAllPurchases() {
        // Covers in-app purchases only; subscriptions are not queried.
        DispatchRequest(new Runnable() {
            public void run() {
                Purchase.PurchasesResult result = m_BillingClient.queryPurchases(BillingClient.SkuType.INAPP);
                for (Purchase purchase : result.getPurchasesList()) {
                    // Each consume is dispatched and completes asynchronously on its own.
                    ConsumePurchase(purchase);
                }
            }
        });
    }

    @Keep
    public void ConsumePurchase(final String sku) {
        // Consumes every owned in-app purchase whose SKU matches; when none matches, nothing
        // happens and no callback fires.
        DispatchRequest(new Runnable() {
            public void run() {
                Purchase.PurchasesResult result = m_BillingClient.queryPurchases(BillingClient.SkuType.INAPP);
                for (Purchase purchase : result.getPurchasesList()) {
                    if (purchase.getSku().equals(sku)) {
                        ConsumePurchase(purchase);
                    }
                }
            }
        });
    }

    /**
     * Checks in-app and subscription lists together and returns on the first SKU match, so an
     * owned subscription counts the same as an owned in-app item.
     */
    @Keep
    public boolean IsPurchased(String sku) {

        //we add all active to a single list and look through it
        List<Purchase> activePurchases = new ArrayList<>();

        //inapps
        // Synchronous and outside DispatchRequest, so this never starts a connection. It reads
        // whatever the client currently holds.
        Purchase.PurchasesResult result = m_BillingClient.queryPurchases(BillingClient.SkuType.INAPP);
        List<Purchase> inAppPurchases = result.getPurchasesList();
        if (inAppPurchases != null) {
            activePurchases.addAll(inAppPurchases);
        }

        //subscriptions
        result = m_BillingClient.queryPurchases(BillingClient.SkuType.SUBS);
        List<Purchase> subPurchases = result.getPurchasesList();
        if (subPurchases != null) {
            activePurchases.addAll(subPurchases);
        }

        //look for the sku we are given
        for (Purchase purchase : activePurchases) {
            if (purchase.getSku().equals(sku)) {
                return true;
            }
        }

        return false;
    }

    /// <summary>
    /// Passed the SKU of a post-setup initialized store to be purchased. Will trigger
    /// outcome callback.
    /// </summary>
    @Keep
    public void Purchase(final String sku, final String developerPayload) {
        // This scheduled runnable gets executed around services being ready
        DispatchRequest(new Runnable() {
            public void run() {

                // A SKU missing from m_Inventory, or mapped to null, is skipped silently: no flow
                // launches and PurchaseFailed does not fire.
                if (m_Inventory.containsKey(sku)) {
                    SkuDetails details = m_Inventory.get(sku);

                    if (details != null) {
                        //setup the attempted sku
                        m_AttemptedPurchaseSku = sku;
                        // The attempted SKU is set before launching because onPurchasesUpdated
                        // reads it to report a failed flow.
                        m_DeveloperPayload = developerPayload;

                        //build
                        BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(details).build();
                        //launch
                        m_BillingClient.launchBillingFlow(UnityPlayer.currentActivity, flowParams);
                    }
                }

            }
        });
    }

    @Keep
    public void RequestProducts(String json) {
        // Use a RE to split string
        List<String> productIds = Arrays.asList(json.split("\\s*,\\s*"));
        // Both types are queried with the same IDs, and each ID is stored under the type the store
        // returns for it.
        QuerySkuDetails(productIds, BillingClient.SkuType.INAPP);
        QuerySkuDetails(productIds, BillingClient.SkuType.SUBS);
    }

    @Keep
    public void RestorePurchases() {
        // The parameterless form always ends with RestoreFailure.
        RestorePurchases(true);
    }

    @Keep
    public void RestorePurchases(final boolean triggerFailure) {

        // Verified in-app and subscription purchases fire PurchaseRestored, not PurchaseSucceeded
        // as in UpdatePurchases.
        DispatchRequest(new Runnable() {
            public void run() {
                List<Purchase> allPurchases = new ArrayList<>();

                Purchase.PurchasesResult result = m_BillingClient.queryPurchases(BillingClient.SkuType.INAPP);
                if (result != null) {
                    List<Purchase> inAppPurchases = result.getPurchasesList();
                    if (inAppPurchases != null && inAppPurchases.size() > 0) {
                        allPurchases.addAll(inAppPurchases);
                    }
                }

                result = m_BillingClient.queryPurchases(BillingClient.SkuType.SUBS);
                if (result != null) {
                    List<Purchase> subPurchases = result.getPurchasesList();
                    if (subPurchases != null && subPurchases.size() > 0) {
                        allPurchases.addAll(subPurchases);
                    }
                }

                if (m_Callbacks != null) {

                    if (allPurchases.size() > 0) {
                        for (Purchase purchase : allPurchases) {
                            if (BIAPSecurity.verifyPurchase(purchase.getOriginalJson(), purchase.getSignature())) {
                                m_Callbacks.PurchaseRestored(purchase);
                            }
                        }
                    }

                }
                else {
                    LogError("Callbacks not initialized. Tried to call PurchaseRestored.");
                }

                // With triggerFailure true, restoring three verified purchases yields three
                // PurchaseRestored calls followed by one RestoreFailure.
                if (triggerFailure) {
                    //fire the restore failure regardless because if nothing was restored, then nothing was found and we failed!
                    if (m_Callbacks != null) {
                        m_Callbacks.RestoreFailure();
                    }
                    else {
                        LogError("Callbacks not initialized. Tried to call RestoreFailure.");
                    }
                }
            }
        });
    }

    @Keep
    public void SetupCallbacks(BelreVikCallbacks biapCallbacks) {
        // Because the trigger flag is never reset, each later call with a non-null object replays
        // InitializationComplete.
        m_Callbacks = biapCallbacks;

        //verify whether callbacks were triggered while the callback pointer was null
        if (mTriggerInitCallback) {
            if (m_Callbacks != null) {
                m_Callbacks.InitializationComplete();
            }
        }
    }

    /**
     * Any OK setup runs UpdatePurchases before the queued runnable. The connected flag is set
     * first, so that update runs at once and re-reports owned purchases before the request that
     * opened the connection.
     */
    public void StartConnection(final Runnable runnable) {
        m_BillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                // Try to restart the connection on the next request to
                // Google Play by calling the startConnection() method.
                mIsServiceConnected = false;
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    DebugLog("Billing Service Setup Finished");

                    mIsServiceConnected = true;

                    if (m_Callbacks != null) {
                        m_Callbacks.InitializationComplete();
                    }
                    else {
                        mTriggerInitCallback = true;
                        LogError("Callbacks not initialized. Tried to call InitializationComplete.");
                    }

                    UpdatePurchases();

                    if (runnable != null) {
                        runnable.run();
                    }

                }
            }
        });
    }

    @Keep
    public void UpdatePurchases() {
        // The in-app scan runs, then the subscription scan, between PurchaseUpdateStarted and
        // PurchaseUpdateFinished. Finished fires after both because each scan handles the
        // synchronous queryPurchases result before returning.
        DispatchRequest(new Runnable() {
            public void run() {
                if (m_Callbacks != null) {
                    m_Callbacks.PurchaseUpdateStarted();
                }
                else {
                    LogError("Callbacks not initialized. Tried to call PurchaseUpdateStarted.");
                }

                UpdatePurchases(BillingClient.SkuType.INAPP);
                UpdatePurchases(BillingClient.SkuType.SUBS);

                if (m_Callbacks != null) {
                    m_Callbacks.PurchaseUpdateFinished();
                }
                else {
                    LogError("Callbacks not initialized. Tried to call PurchaseUpdateFinished.");
                }
            }
        });
    }

    /**
     * Receives the results of acknowledgements started in HandlePurchase; the result is not
     * examined.
     */
    @Override
    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        int responseCode = billingResult.getResponseCode();
        // A non-OK code, or OK with a null list, takes the failure branch.
        if (responseCode ==  BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                HandlePurchase(purchase);
            }
        }
        else {
            //Purchase attempt completed but failed
            if (m_AttemptedPurchaseSku != null && m_AttemptedPurchaseSku.length() > 0) {
                //this is the list of codes that we can manipulate so the Ids are crossplatform
                //-3 = ServiceTimeout
                //-2 = FeatureNotSupported
                //-1 = ServiceDisconnected
                // 0 = OK
                // 1 = UserCanceled
                // 2 = Service Unavailable
                // 3 = Billing Unavailable
                // 4 = Item Unavailable
                // 5 = Developer Error
                // 6 = Error
                // 7 = Item Already Owned
                // 8 = Item Not Owned
                if (m_Callbacks != null) {
                    // Reported only while an attempted SKU is on record; e.g. a user cancel during
                    // Purchase("gold") gives PurchaseFailed("gold", 1).
                    m_Callbacks.PurchaseFailed(m_AttemptedPurchaseSku, responseCode);
                }
                else {
                    LogError("Callbacks not initialized. Tried to call PurchaseFailed.");
                }
                // Emptying the SKU means a further failure without a new Purchase call reports
                // nothing.
                m_AttemptedPurchaseSku = "";
            }
        }
    }

}
