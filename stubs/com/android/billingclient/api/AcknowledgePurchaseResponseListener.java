// Stand-in for Play Billing: acknowledge answer; the stand-in client answers OK.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
