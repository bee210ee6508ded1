// Stand-in for Play Billing: details of one asked-for product id, with a one-time offer token.
package com.android.billingclient.api;

public final class ProductDetails {
    private final String productId;
    private final OneTimePurchaseOfferDetails offerDetails;

    ProductDetails(String productId) {
        this.productId = productId;
        this.offerDetails = new OneTimePurchaseOfferDetails("offer-" + productId);
    }

    public String getProductId() {
        return productId;
    }

    /**
     * Always has a one-time offer here; the library returns null for subscriptions.
     */
    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return offerDetails;
    }

    public static final class OneTimePurchaseOfferDetails {
        private final String offerToken;

        OneTimePurchaseOfferDetails(String offerToken) {
            this.offerToken = offerToken;
        }

        public String getOfferToken() {
            return offerToken;
        }
    }
}
