// Stand-in for Play Billing: purchase-flow outcome; the stand-in client answers USER_CANCELED.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
