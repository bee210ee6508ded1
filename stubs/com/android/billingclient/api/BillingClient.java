// Stand-in for Play Billing: connects OK, owns nothing (unless a test calls setTestPurchase), answers each asked id, every purchase flow ends USER_CANCELED, acknowledge answers OK.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {

    /** The one owned purchase a test put in place, or null: unpaid. */
    private static Purchase testPurchase;

    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** Test hook: the store then owns this product (null productId: owns nothing again). */
    public static void setTestPurchase(String productId, boolean acknowledged) {
        testPurchase = productId == null ? null : new Purchase(productId, acknowledged);
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    private static BillingResult ok() {
        return new BillingResult(BillingResponseCode.OK, "");
    }

    private static List<Purchase> owned(String productType) {
        List<Purchase> list = new ArrayList<>();
        if (testPurchase != null && SkuType.INAPP.equals(productType)) list.add(testPurchase);
        return list;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        // Answers OK at once on the calling thread; the library reports setup later, once its
        // service connects.
        stateListener.onBillingSetupFinished(ok());
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        responseListener.onQueryPurchasesResponse(ok(), owned(params.productType));
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(owned(skuType));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> details = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            details.add(new ProductDetails(product.productId));
        }
        // Every asked id comes back as found, and both listener forms are called in turn; the
        // library calls only one and lists unknown ids as unfetched.
        responseListener.onProductDetailsResponse(ok(),
                new QueryProductDetailsResult(details, Collections.<UnfetchedProduct>emptyList()));
        responseListener.onProductDetailsResponse(ok(), details);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.skusList) {
            details.add(new SkuDetails(sku));
        }
        responseListener.onSkuDetailsResponse(ok(), details);
    }

    /** The flow launches, and the user leaves it without paying. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (listener != null) {
            listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "User canceled"), null);
        }
        return ok();
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        if (testPurchase != null && testPurchase.getPurchaseToken().equals(params.purchaseToken)) {
            testPurchase.acknowledge();
        }
        responseListener.onAcknowledgePurchaseResponse(ok());
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public @interface SkuType {
        String INAPP = "inapp";
    }

    public @interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_ALREADY_OWNED = 7;
    }
}
