// Stand-in for Play Billing: an owned purchase; exists only when a test sets one through BillingClient.setTestPurchase.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public final class Purchase {
    private final String productId;
    private final String purchaseToken;
    private boolean acknowledged;

    Purchase(String productId, boolean acknowledged) {
        this.productId = productId;
        // The token derives from the id; library tokens come from the server.
        this.purchaseToken = "token-" + productId;
        this.acknowledged = acknowledged;
    }

    public int getPurchaseState() {
        // Always PURCHASED here; the library also reports PENDING purchases.
        return PurchaseState.PURCHASED;
    }

    public List<String> getProducts() {
        return Collections.singletonList(productId);
    }

    public String getSku() {
        return productId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    void acknowledge() {
        acknowledged = true;
    }

    public @interface PurchaseState {
        int PURCHASED = 1;
    }

    public static final class PurchasesResult {
        private final List<Purchase> purchasesList;

        PurchasesResult(List<Purchase> purchasesList) {
            this.purchasesList = purchasesList;
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }
}
