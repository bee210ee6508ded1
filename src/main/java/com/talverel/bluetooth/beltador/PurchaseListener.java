/*
 * Passes BillingManager's purchase callbacks to InfoActivity. Each callback is posted with
 * runOnUiThread, so the toast and view changes run on the main thread. Success also hides the ad
 * rows, while failure shows the error text.
 */
package com.talverel.bluetooth.beltador;

import android.widget.Toast;

import app.ads.BillingManager;

class PurchaseListener implements BillingManager.BillingListener {
    final InfoActivity activity;

    PurchaseListener(InfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPurchaseSuccess() {
        activity.runOnUiThread(() -> {
            Toast.makeText(activity, "✓ Ads Removed Successfully!", Toast.LENGTH_LONG).show();
            activity.hideAdViews();
        });
    }

    @Override
    public void onPurchaseFailure(String error) {
        activity.runOnUiThread(() -> Toast.makeText(activity, error, Toast.LENGTH_SHORT).show());
    }
}
