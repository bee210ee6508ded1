// Stand-in for Play Billing: product query answer in the new (result object) and old (list) form; both are called with a ProductDetails per id asked.
package com.android.billingclient.api;

import java.util.List;

public interface ProductDetailsResponseListener {
    default void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult result) {
    }

    default void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
    }
}
