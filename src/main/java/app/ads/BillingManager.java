/*
 * Tracks the one-time remove-ads purchase through Google Play Billing and records it in
 * preferences under "REMOVE_ADS". Creating the instance opens the connection. After a successful
 * setup, the flag is reset to false and the owned in-app purchases are queried. New purchases
 * arrive through onPurchasesUpdated and take the same path. For each completed purchase whose
 * products include AppConfig.removeAdsProductId, the purchase is acknowledged if needed, the flag
 * is set to true, and listeners hear of success. Cancelled or failed purchase flows notify
 * listeners of failure.
 */
package app.ads;

import android.app.Application;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.List;

import app.common.AppConfig;
import prefs.PreferenceManager;

/**
 * Process-wide singleton. Purchase updates arrive through onPurchasesUpdated(...) because the client is built with
 * this object as its listener.
 */
public class BillingManager implements PurchasesUpdatedListener {

    /**
     * Set once by getInstance and never cleared.
     */
    private static BillingManager instance;
    private Application application;
    private BillingClient billingClient;
    /**
     * The list is only ever added to, and addListener skips duplicates. Listeners are notified in
     * the order they were added.
     */
    private List<BillingListener> listeners = new ArrayList<>();

    private BillingManager(Application app) {
        this.application = app;
        // Getting the instance for the first time therefore starts billing setup.
        startBillingConnection();
    }

    /**
     * Synchronized so two first calls cannot build two clients. Once the instance exists, the app
     * argument is ignored.
     */
    public static synchronized BillingManager getInstance(Application app) {
        if (instance == null) {
            instance = new BillingManager(app);
        }
        return instance;
    }

    private void startBillingConnection() {

        // Pending one-time purchases are allowed. They arrive with a state other than 1 and are
        // skipped by processPurchase until they complete.
        PendingPurchasesParams params = PendingPurchasesParams.newBuilder()
                .enableOneTimeProducts()
                .build();


        billingClient = BillingClient.newBuilder(application)
                .enablePendingPurchases(params)
                .setListener(this)
                .build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // 0 is the OK response code. The flag is cleared and then rebuilt from the query,
                // so a remove-ads purchase the query no longer returns leaves ads on. Between
                // setup and the query reply the flag reads false. A failed setup leaves the flag
                // unchanged.
                if (billingResult.getResponseCode() == 0) {
                    PreferenceManager.getInstance().putBoolean("REMOVE_ADS", false);
                    Log.d("GlobalBilling", "Billing setup successful");
                    queryPurchases();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Only logged; this class starts no reconnection.
                Log.e("GlobalBilling", "Billing disconnected");
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List purchases) {
        // 0 is OK and 1 is user-cancelled. For example, code 0 with a null list fails this test
        // and the next one, so it goes to the "Purchase failed" branch.
        if (billingResult.getResponseCode() == 0 && purchases != null) {
            for (Purchase purchase : (List<Purchase>) purchases) {
                processPurchase(purchase);
            }
        } else if (billingResult.getResponseCode() == 1) {
            Log.d("GlobalBilling", "User canceled purchase");
            notifyPurchaseFailed("Purchase canceled");
        } else {
            Log.e("GlobalBilling", "Purchase failed: " + billingResult.getDebugMessage());
            notifyPurchaseFailed("Purchase failed");
        }
    }

    private void processPurchase(Purchase purchase) {
        // 1 = purchased
        if (purchase.getPurchaseState() != 1) return;

        boolean isRemoveAds = false;
        // Scans every product of the purchase without breaking, so a purchase containing the
        // remove-ads id among other products still counts.
        for (String sku : (List<String>) purchase.getProducts()) {
            if (sku.equals(AppConfig.removeAdsProductId)) {
                Log.e("GlobalBilling", "Detected Remove Ads purchase");
                isRemoveAds = true;
            }
        }

        if (isRemoveAds)acknowledgePurchase(purchase);
        else Log.e("GlobalBilling", "Unknown purchase type");
    }

    private void acknowledgePurchase(Purchase purchase) {
        // An already acknowledged purchase skips the call and sets the flag at once. A failed
        // acknowledge leaves the flag unchanged and notifies no one.
        if (!purchase.isAcknowledged()) {
            AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
            billingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                    if (billingResult.getResponseCode() == 0) {
                        PreferenceManager.getInstance().putBoolean("REMOVE_ADS", true);
                        Log.d("GlobalBilling", "Remove ads activated");
                        notifyPurchaseSuccess();
                    }
                }
            });
        } else {
            PreferenceManager.getInstance().putBoolean("REMOVE_ADS", true);
            notifyPurchaseSuccess();
        }
    }

    /**
     * Queries only "inapp" one-time products.
     */
    private void queryPurchases() {
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                .setProductType("inapp")
                .build();

        billingClient.queryPurchasesAsync(params, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List list) {
                // A failed query is ignored without a log or notification.
                if (billingResult.getResponseCode() == 0 && list != null) {
                    for (Purchase purchase : (List<Purchase>) list) {
                        processPurchase(purchase);
                    }
                }
            }
        });
    }

    public void addListener(BillingListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * The client built once in the constructor, kept for the life of the singleton.
     */
    public BillingClient getBillingClient() {
        return billingClient;
    }

    private void notifyPurchaseSuccess() {
        for (BillingListener listener : listeners) {
            listener.onPurchaseSuccess();
        }
    }

    private void notifyPurchaseFailed(String message) {
        for (BillingListener listener : listeners) {
            listener.onPurchaseFailure(message);
        }
    }

    // region Listener Interface

    public interface BillingListener {
        void onPurchaseSuccess();

        void onPurchaseFailure(String message);
    }

    // endregion
}
