// Stand-in for Play Billing: a product the query could not fetch; the stand-in client fetches every id, so none exist.
package com.android.billingclient.api;

public final class UnfetchedProduct {
    private final String productId;
    private final int statusCode;

    UnfetchedProduct(String productId, int statusCode) {
        this.productId = productId;
        this.statusCode = statusCode;
    }

    public String getProductId() {
        return productId;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
