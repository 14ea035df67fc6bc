// Stand-in for Google Play Billing (com.android.billingclient), which no registry here serves: only the members BelreVik calls.
package com.android.billingclient.api;

/** BelreVik reads no history record, so the stand-in gives none. */
public class PurchaseHistoryRecord {
}
