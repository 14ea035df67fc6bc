/*
 * Drives BelreVik under Robolectric, and BillingClient answers on the calling thread, so each
 * expected callback sequence can be asserted right after the call that causes it. setUp gives
 * every test the catalogue property, a fresh activity, the static connection and paid flags reset,
 * and a plug-in whose callbacks append text to calls. Reflection reaches private fields and the
 * static methods of PurchasingExtensions.
 */
package com.BelreVik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class BelreVikTest {

    /**
     * Shared by all recorder proxies, so calls from several BelreVik instances land in one ordered
     * list.
     */
    private final List<String> calls = new ArrayList<>();
    private BelreVik plugin;

    @Before
    public void setUp() throws Exception {
        // Catalogue for querySkuDetailsAsync: coins and gems are in-app products and vip is a
        // subscription; any other sku gets no SkuDetails.
        System.setProperty("billing.products", "coins:inapp,gems:inapp,vip:subs");
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // Both fields are static, so without this reset the state left by one test would carry
        // into the next.
        setStatic(BelreVik.class, "mIsServiceConnected", false);
        setStatic(BillingClient.class, "paid", false);
        plugin = new BelreVik();
        plugin.SetupCallbacks(recorder());
    }

    /** Callbacks as the game hands them in, recording each call with skus in place of objects. */
    private BelreVikCallbacks recorder() {
        return (BelreVikCallbacks) Proxy.newProxyInstance(BelreVikCallbacks.class.getClassLoader(),
                new Class<?>[] {BelreVikCallbacks.class}, (proxy, method, arguments) -> {
                    StringBuilder call = new StringBuilder(method.getName());
                    // A Proxy handler receives null, not an empty array, for methods without
                    // arguments.
                    for (Object argument : arguments == null ? new Object[0] : arguments) {
                        call.append(' ').append(sku(argument));
                    }
                    calls.add(call.toString());
                    return null;
                });
    }

    /**
     * Lists become their elements' skus in brackets, e.g. [coins]; Purchase and SkuDetails become
     * their sku; other values, such as response codes, become their String.valueOf.
     */
    private static String sku(Object item) {
        if (item instanceof List) {
            List<String> skus = new ArrayList<>();
            for (Object element : (List<?>) item) {
                skus.add(sku(element));
            }
            return skus.toString();
        }
        return item instanceof Purchase ? ((Purchase) item).getSku()
                : item instanceof SkuDetails ? ((SkuDetails) item).getSku() : String.valueOf(item);
    }

    private static void setStatic(Class<?> type, String name, boolean value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Loads the catalogue, switches the billing stand-in to paid and buys the given skus. */
    private void buy(String... skus) throws Exception {
        // Loads all three skus first, since a sku without loaded details is expected to launch no
        // flow; clearing calls afterwards leaves only purchase-time callbacks.
        plugin.RequestProducts("coins,gems,vip");
        setStatic(BillingClient.class, "paid", true);
        calls.clear();
        for (String sku : skus) {
            plugin.Purchase(sku, "payload");
        }
    }

    private static Object extension(String name, Class<?> type, Object argument) throws Exception {
        // A null type selects the no-argument method, e.g. GetCountryCode; the receiver is null
        // because the methods are static.
        Method method = type == null ? PurchasingExtensions.class.getDeclaredMethod(name)
                : PurchasingExtensions.class.getDeclaredMethod(name, type);
        method.setAccessible(true);
        return type == null ? method.invoke(null) : method.invoke(null, argument);
    }

    @Test
    public void firstRequestConnectsOnceThenRefreshesBeforeTheRequest() {
        plugin.RequestProducts("coins, vip");
        // Expects one InitializationComplete, a purchase refresh before the details, and coins
        // (in-app) and vip (subscription) in separate lists; the space after the comma must not
        // stop vip from being found.
        assertEquals(List.of("InitializationComplete", "PurchaseUpdateStarted", "PurchaseUpdateFinished",
                "ListOfProductDetailsReceived [coins]", "ListOfProductDetailsReceived [vip]"), calls);

        calls.clear();
        // Already connected, so only the refresh pair is expected.
        plugin.UpdatePurchases();
        assertEquals(List.of("PurchaseUpdateStarted", "PurchaseUpdateFinished"), calls);
    }

    @Test
    public void disconnectMakesTheNextRequestConnectAgain() throws Exception {
        plugin.UpdatePurchases();
        setStatic(BelreVik.class, "mIsServiceConnected", false);
        calls.clear();
        plugin.UpdatePurchases();
        assertEquals("InitializationComplete", calls.get(0));
    }

    @Test
    public void setupBeforeCallbacksReplaysInitializationComplete() {
        BelreVik late = new BelreVik();
        // Runs before any callbacks exist; the InitializationComplete it causes is expected to
        // arrive once SetupCallbacks runs.
        late.RestorePurchases(false);
        late.SetupCallbacks(recorder());
        assertEquals(List.of("InitializationComplete"), calls);
    }

    @Test
    public void unpaidPurchaseFailsOnceAndUnloadedSkuLaunchesNoFlow() {
        plugin.RequestProducts("coins,vip");
        calls.clear();
        plugin.Purchase("vip", "payload");
        plugin.Purchase("gems", "payload");
        // A failed update without purchases is expected to add no second PurchaseFailed, and the
        // unloaded gems no failure at all.
        plugin.onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.ERROR), null);
        assertEquals(List.of("PurchaseFailed vip " + BillingClient.BillingResponseCode.USER_CANCELED), calls);
    }

    @Test
    public void paidPurchaseIsAcknowledgedAndOwnedButNotVerified() throws Exception {
        buy("coins", "vip");
        // No PurchaseSucceeded is expected, as the purchases fail verification, yet they are still
        // expected to be owned and acknowledged.
        assertEquals(List.of(), calls);
        assertTrue(plugin.IsPurchased("coins"));
        assertTrue(plugin.IsPurchased("vip"));
        assertFalse(plugin.IsPurchased("gems"));
        Field client = BelreVik.class.getDeclaredField("m_BillingClient");
        client.setAccessible(true);
        Purchase purchase = ((BillingClient) client.get(plugin)).queryPurchases("inapp").getPurchasesList().get(0);
        assertTrue(purchase.isAcknowledged());

        plugin.UpdatePurchases();
        // Unverified purchases are not restored, so this call is expected to end with
        // RestoreFailure.
        plugin.RestorePurchases();
        assertEquals(List.of("PurchaseUpdateStarted", "PurchaseUpdateFinished", "RestoreFailure"), calls);
    }

    @Test
    public void consumePurchaseConsumesEveryOwnedPurchaseOfThatSku() throws Exception {
        // The two coins purchases carry different tokens; one ConsumePurchase is expected to
        // consume both.
        buy("coins", "gems", "coins");
        plugin.ConsumePurchase("coins");
        assertEquals(List.of("PurchaseConsumed coins", "PurchaseConsumed coins"), calls);
        assertFalse(plugin.IsPurchased("coins"));
        assertTrue(plugin.IsPurchased("gems"));
    }

    @Test
    public void consumeAllPurchasesConsumesInAppPurchasesOnly() throws Exception {
        // vip is a subscription, so ConsumeAllPurchases is expected to leave it owned.
        buy("coins", "gems", "vip");
        plugin.ConsumeAllPurchases();
        assertEquals(List.of("PurchaseConsumed coins", "PurchaseConsumed gems"), calls);
        assertTrue(plugin.IsPurchased("vip"));
    }

    @Test
    public void restoreEndsWithFailureOnlyWhenAskedAndStaticRestoreNeedsAConnection() {
        BelreVik.StaticRestore();
        assertEquals(List.of(), calls);

        // Only the call without the flag is expected to end in RestoreFailure; StaticRestore
        // above, made before any connection, is expected to give nothing.
        plugin.RestorePurchases(false);
        plugin.RestorePurchases();
        assertEquals(List.of("InitializationComplete", "PurchaseUpdateStarted", "PurchaseUpdateFinished", "RestoreFailure"), calls);
    }

    @Test
    public void verifyPurchaseRefusesWithoutKeyOrSignature() {
        assertFalse(BIAPSecurity.verifyPurchase("{\"productId\":\"coins\"}", ""));
        // Both an empty and a non-empty Base64 signature are expected to be refused.
        assertFalse(BIAPSecurity.verifyPurchase("{\"productId\":\"coins\"}", "c2lnbmF0dXJl"));
    }

    @Test
    @Config(qualifiers = "fr-rFR")
    public void purchasingExtensionsFormatWithCustomLocaleAndFallBackToDevice() throws Exception {
        extension("SetLocale", Locale.class, Locale.US);
        assertEquals("$1.99", extension("FormatCurrencyString", double.class, 1.99));
        assertEquals("US", extension("GetCountryCode", null, null));

        extension("SetLocale", Locale.class, null);
        assertEquals("FR", extension("GetCountryCode", null, null));
    }
}
