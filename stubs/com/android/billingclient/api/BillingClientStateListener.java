// Stand-in for Play Billing: connection callbacks; the stand-in client always reports setup OK.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
