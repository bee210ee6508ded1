package app.ads;

import android.app.Application;
import android.util.Log;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.e_2;

import java.util.ArrayList;
import java.util.List;

import x2.h_2;
import x2.i_2;
import x2.j_2;

import app.common.AppConfig;
import prefs.PreferenceManager;

/**
 * Process-wide singleton. Purchase updates arrive through a(...) because the client is built with
 * this object as its listener.
 */
public class BillingManager implements i_2 {

    private static BillingManager instance;
    private Application application;
    private com.android.billingclient.api.a_2 billingClient;
    private List<BillingListener> listeners = new ArrayList<>();

    /**
     * Connecting here means the first getInstance call starts billing.
     */
    private BillingManager(Application app) {
        this.application = app;
        startBillingConnection();
    }

    /**
     * synchronized so concurrent first calls create a single instance. Later calls ignore the app
     * argument.
     */
    public static synchronized BillingManager getInstance(Application app) {
        if (instance == null) {
            instance = new BillingManager(app);
        }
        return instance;
    }

    private void startBillingConnection() {

        e_2 params = e_2.c()
                .b()
                .a();


        billingClient = com.android.billingclient.api.a_2.c(application)
                .b(params)
                .c(this)
                .a();

        billingClient.f(new x2.d_2() {
            @Override
            public void a(com.android.billingclient.api.d_2 billingResult) {
                // REMOVE_ADS is reset to false on every successful connection. It becomes true
                // again only when queryPurchases finds a remove-ads purchase that is or becomes
                // acknowledged.
                if (billingResult.c() == 0) {
                    PreferenceManager.getInstance().putBoolean("REMOVE_ADS", false);
                    Log.d("GlobalBilling", "Billing setup successful");
                    queryPurchases();
                }
            }

            @Override
            public void b() {
                // No reconnect is attempted after disconnection.
                Log.e("GlobalBilling", "Billing disconnected");
            }
        });
    }

    @Override
    public void a(com.android.billingclient.api.d_2 billingResult, List purchases) {
        // Code 0 with a null list falls through to the generic failure branch, not the cancel
        // branch.
        if (billingResult.c() == 0 && purchases != null) {
            for (Purchase purchase : (List<Purchase>) purchases) {
                processPurchase(purchase);
            }
        } else if (billingResult.c() == 1) {
            Log.d("GlobalBilling", "User canceled purchase");
            notifyPurchaseFailed("Purchase canceled");
        } else {
            Log.e("GlobalBilling", "Purchase failed: " + billingResult.a());
            notifyPurchaseFailed("Purchase failed");
        }
    }

    /**
     * Only state 1 continues. Other states return without notifying listeners. A purchase
     * qualifies if any of its product ids equals removeAdsProductId.
     */
    private void processPurchase(Purchase purchase) {
        // 1 = purchased
        if (purchase.c() != 1) return;

        boolean isRemoveAds = false;
        for (String sku : (List<String>) purchase.b()) {
            if (sku.equals(AppConfig.removeAdsProductId)) {
                Log.e("GlobalBilling", "Detected Remove Ads purchase");
                isRemoveAds = true;
            }
        }

        if (isRemoveAds)acknowledgePurchase(purchase);
        else Log.e("GlobalBilling", "Unknown purchase type");
    }

    private void acknowledgePurchase(Purchase purchase) {
        // An already acknowledged purchase grants the flag at once. Otherwise the flag is set only
        // when the acknowledge call returns code 0, and a failed acknowledge notifies no listener.
        if (!purchase.f()) {
            x2.a_2 params = x2.a_2.b().b(purchase.d()).a();
            billingClient.a(params, new x2.b_2() {
                @Override
                public void a(com.android.billingclient.api.d_2 billingResult) {
                    if (billingResult.c() == 0) {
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
     * Replays owned in-app purchases through processPurchase, so listeners can be told of success
     * on every connection.
     */
    private void queryPurchases() {
        j_2 params = j_2.b()
                .b("inapp")
                .a();

        billingClient.e(params, new h_2() {
            @Override
            public void a(com.android.billingclient.api.d_2 billingResult, List list) {
                if (billingResult.c() == 0 && list != null) {
                    for (Purchase purchase : (List<Purchase>) list) {
                        processPurchase(purchase);
                    }
                }
            }
        });
    }

    /**
     * A listener that is already present (by equals) is ignored. Listeners are never removed, so
     * the singleton holds them for its lifetime.
     */
    public void addListener(BillingListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public com.android.billingclient.api.a_2 getBillingClient() {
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
