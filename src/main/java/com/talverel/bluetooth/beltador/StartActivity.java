/*
 * Start screen of a Bluetooth device app that sends taps to search, help, favourites, info and an
 * ad-free purchase, and runs a one-time remove-ads purchase through the Play Billing client.
 * onCreate wires the views and sets up billing. Purchase results come back through
 * onPurchasesUpdated, which acknowledges them, records REMOVE_ADS in preferences and hides the ad
 * views. Searching is gated first by permissions, then by Bluetooth being on, then by location
 * being on, and the results of those prompts re-enter startSearch through
 * onRequestPermissionsResult and onActivityResult.
 */
package com.talverel.bluetooth.beltador;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;

import app.ads.AdsApplication;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.common.collect.ImmutableList;
import exitads.AdsManager;
import beltador.BluetoothScanner;
import app.common.DialogHelper;
import prefs.PreferenceManager;
import app.common.AppConfig;
import common.PermissionHelper;

import java.util.List;

/**
 * Implements PurchasesUpdatedListener so the activity itself can be passed to
 * BillingClient.Builder.setListener as the receiver of purchase results.
 */
public class StartActivity extends AppCompatActivity implements PurchasesUpdatedListener {


    RelativeLayout searchDeviceLayout;
    LinearLayout helpLayout, favouriteLayout;

    /**
     * Static reference to the latest created start screen, handed to the exit dialog on back press
     * and cleared in onDestroy.
     */
    public static Activity currentActivity;
    ImageView infoImage, adFreeImage;
    /**
     * Created while the activity object is constructed, before onCreate; the click and permission
     * callbacks below then call the class's static methods.
     */
    PermissionHelper permissionHelper = new PermissionHelper(this);
    BluetoothScanner bluetoothHelper=new BluetoothScanner();

    Animation viewPushAnimation;
    /**
     * Built once in setupBillingClient during initViews; launchPurchaseFlow, handlePurchase and
     * queryPurchases all use this same client.
     */
    private BillingClient billingClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
    }

    private void initViews() {
        // The layout must be set before the findViewById calls below, otherwise they return null.
        setContentView(R.layout.activity_start);
        // Set here so that onBackPressed can pass this instance to the exit dialog.
        currentActivity = this;

        viewPushAnimation = AnimationUtils.loadAnimation(this, R.anim.viewpush);

        AdsManager.init(this);
        viewPushAnimation = AnimationUtils.loadAnimation(this, R.anim.view_push);

        infoImage = findViewById(R.id.img_info);
        adFreeImage = findViewById(R.id.img_ad_free);
        // Runs before the click listeners are attached, so the billing client exists by the time
        // the ad-free image can be tapped.
        setupBillingClient();
        searchDeviceLayout = findViewById(R.id.rl_search_device);
        helpLayout = findViewById(R.id.ll_help);
        favouriteLayout = findViewById(R.id.ll_fav);

        searchDeviceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Search starts at once when permissions are held; otherwise the request result
                // arrives in onRequestPermissionsResult, which tries startSearch again.
                if (PermissionHelper.hasPermissions()) {
                    startSearch();
                } else {
                    PermissionHelper.requestPermissions();
                }
            }
        });



        helpLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppConfig.adsEnabled = true;
                Intent helpintent = new Intent(StartActivity.this, HelpActivity.class);
                startActivity(helpintent);
            }
        });

        favouriteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent favouriteintent = new Intent(StartActivity.this, FavouriteDeviceActivity.class);
                startActivity(favouriteintent);
            }
        });
        // The ad-free image opens a confirmation dialog rather than the billing flow itself.
        adFreeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPurchaseDialog();
            }
        });
        infoImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent infoIntent = new Intent(StartActivity.this, InfoActivity.class);
                startActivity(infoIntent);
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to this screen, so the banner and the ad-free button are
        // re-evaluated each time.
        resumeAds();
    }

    @Override
    protected void onDestroy() {
        // Clears the static reference only if no newer instance has replaced it, so destroying an
        // old instance never nulls a live one.
        if (currentActivity == this) currentActivity = null;
        super.onDestroy();
    }

    private void resumeAds() {
        AppConfig.adsRemoved = true;
        loadAd();
        updateAdFreeVisibility();
    }

    private void loadAd() {
        // The banner goes into the ad_layout container; removeAdViews later hides that same
        // container.
        AdsApplication.loadBannerAd(this, (RelativeLayout) findViewById(R.id.ad_layout));
    }

    /**
     * The button is shown only when all three hold: the device is online, the user is reported as
     * a Play Store user, and the ads purchase is not recorded; every other combination hides it.
     */
    private void updateAdFreeVisibility() {
        if (DialogHelper.isOnline(this)) {
            if (FireBaseInitializeApp.isGooglePlayStoreUser()) {
                if (!FireBaseInitializeApp.isAdsPurchased()) {
                    adFreeImage.setVisibility(View.VISIBLE);
                } else {
                    adFreeImage.setVisibility(View.GONE);
                }
            } else {
                adFreeImage.setVisibility(View.GONE);
            }
        } else {
            adFreeImage.setVisibility(View.GONE);
        }
    }

    private void setupBillingClient() {
        // Pending one-time purchases are allowed; such purchases can reach handlePurchase but are
        // skipped there, since it only acts on the purchased state.
        PendingPurchasesParams pendingPurchaseParams = PendingPurchasesParams.newBuilder()
                .enableOneTimeProducts()
                .build();

        // setListener(this) routes every purchase result to onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(this).enablePendingPurchases(pendingPurchaseParams)
                .setListener(this)
                .build();

        // The connection opens asynchronously and both callbacks are empty, so the purchase query
        // below is issued without waiting for setup to finish.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
            }
        });

        queryPurchases();
    }

    private void launchPurchaseFlow() {
        // Asks for details of the single remove-ads product; "inapp" is the library's type string
        // for one-time products.
        ImmutableList<QueryProductDetailsParams.Product> queryProductDetailsParams =
                ImmutableList.of(
                        QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(AppConfig.removeAdsProductId)
                                .setProductType("inapp")
                                .build()
                );

        QueryProductDetailsParams queryProductDetailsParams1 =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(queryProductDetailsParams)
                        .build();

        billingClient.queryProductDetailsAsync(queryProductDetailsParams1, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                // Each returned product whose id matches the remove-ads id launches the billing
                // flow; an empty list launches nothing. The outcome of the flow arrives later in
                // onPurchasesUpdated, not here.
                for (ProductDetails product : productDetailsList) {
                    String productId = product.getProductId();
                    if (AppConfig.removeAdsProductId.equals(productId)) {
                        ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParams = ImmutableList.of(
                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                        .setProductDetails(product)
                                        .build());

                        BillingFlowParams billingFlowParams = BillingFlowParams
                                .newBuilder()
                                .setProductDetailsParamsList(productDetailsParams)
                                .build();

                        billingClient.launchBillingFlow(StartActivity.this, billingFlowParams).getResponseCode();
                    }
                }
            }
        });
    }

    private void handlePurchase(Purchase purchase) {
        // State 1 is the library's PURCHASED state; pending and unspecified purchases pass through
        // without action.
        if (purchase.getPurchaseState() == 1) {
            AcknowledgePurchaseResponseListener acknowledgePurchaseListener = new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                    Log.e("result", billingResult.getResponseCode() + "::" + billingResult.getDebugMessage());
                    // Response 0 is the library's OK code; only a successful acknowledgement
                    // records REMOVE_ADS and hides the ads.
                    if (billingResult.getResponseCode() == 0) {
                        PreferenceManager.getInstance().putBoolean("REMOVE_ADS", true);
                        removeAdViews();
                    }
                }
            };

            // A purchase not yet acknowledged is acknowledged first, and ad removal waits for that
            // callback, whatever products it holds. An already acknowledged purchase unlocks at
            // once, but only if it contains the remove-ads product.
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseListener);
            } else {
                if (purchase.getProducts().contains(AppConfig.removeAdsProductId)) {
                    PreferenceManager.getInstance().putBoolean("REMOVE_ADS", true);
                    removeAdViews();
                }
            }
        }
    }

    /**
     * Hides the banner container and the ad-free button; called after a purchase is confirmed or
     * reported as already owned.
     */
    private void removeAdViews() {
        AdsApplication.hideLayout(findViewById(R.id.ad_layout) );
        adFreeImage = findViewById(R.id.img_ad_free);
        adFreeImage.setVisibility(View.GONE);
    }

    /**
     * Restores ownership at startup: any existing one-time purchase holding the remove-ads product
     * sets REMOVE_ADS. This path only writes the preference; it neither touches the views nor
     * acknowledges anything.
     */
    private void queryPurchases() {
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                .setProductType("inapp")
                .build();

        billingClient.queryPurchasesAsync(params, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                // A null list returns early, and an empty list falls through without writing
                // anything.
                if (list == null) {
                    return;
                }

                if (!list.isEmpty()) {
                    for (Purchase purchase : list) {
                        if (purchase.getProducts().contains(AppConfig.removeAdsProductId)) {
                            PreferenceManager.getInstance().putBoolean("REMOVE_ADS", true);
                        }
                    }
                }
            }
        });
    }

    /**
     * Checks run in order: Bluetooth, then location, then the search screen. Each prompt's result
     * comes back through onActivityResult, which calls this method again so the next check runs.
     * Exceptions are printed and swallowed, leaving the screen as it was.
     */
    public void startSearch() {
        try {
            if (!bluetoothHelper.isBluetoothEnabled()) {
                bluetoothHelper.enableBluetooth(StartActivity.this);
            } else {
                if (!bluetoothHelper.isLocationEnabled(StartActivity.this)) {
                    bluetoothHelper.promptEnableLocation(StartActivity.this);
                } else {
                    Intent searchIntent = new Intent(StartActivity.this,
                            SearchActivity.class);
                    // Request code 13 lets onActivityResult recognise the return from the search
                    // screen.
                    startActivityForResult(searchIntent, 13);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reuses the dialog_rate layout and overwrites its title, message and button texts for the
     * purchase prompt.
     */
    private void showPurchaseDialog() {
        final Dialog dialog = new Dialog(StartActivity.this, R.style.TransparentBackground);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_rate);

        Button yesButton = (Button) dialog.findViewById(R.id.dialog_conform_btn_yes);
        Button noButton = (Button) dialog.findViewById(R.id.dialog_conform_btn_no);
        TextView tvTitle = (TextView) dialog.findViewById(R.id.dialog_conform_txt_header);
        TextView tvMessage = (TextView) dialog.findViewById(R.id.dialog_conform_txt_message);

        tvTitle.setText("In-App Purchase");
        tvMessage.setText("With purchasing this item all ads from application will be removed.");
        yesButton.setText("Purchase");
        noButton.setText("Cancel");

        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is dismissed whether or not launching the flow throws.
                try {
                    launchPurchaseFlow();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dialog.dismiss();
            }
        });
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // With response 0 and a list, each purchase goes through handlePurchase; response 0 with a
        // null list matches no branch and does nothing.
        if (billingResult.getResponseCode() == 0 && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        } else if (billingResult.getResponseCode() == 1) {
            // Response code 1: nothing to do.
        } else if (billingResult.getResponseCode() == 7) {
            // Code 7 is the library's ITEM_ALREADY_OWNED response: the product is treated as
            // bought and ads are removed without any acknowledgement. Other codes reach no branch.
            PreferenceManager.getInstance().putBoolean("REMOVE_ADS", true);
            removeAdViews();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Runs for any request code: if permissions now hold, search resumes; otherwise the denial
        // handler runs unless isDenialHandled reports it already ran.
        if (PermissionHelper.hasPermissions()) {
            startSearch();
        } else {
            if (!PermissionHelper.isDenialHandled()) {
                PermissionHelper.handleDenial();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 11 retries the search only on RESULT_OK, code 12 retries it whatever the result,
        // and code 13 with result 1 from the search screen shows the info_bt_loc_turn_off message
        // instead.
        if ((requestCode == 11 && resultCode == RESULT_OK)
                || (requestCode == 12)) {
            startSearch();
        } else if (requestCode == 13 && resultCode == 1) {
            beltador.DialogHelper.showInfoDialog(StartActivity.this, getResources().getString(R.string.title_info), getResources().getString(R.string.info_bt_loc_turn_off));
        }
    }

    @Override
    public void onBackPressed() {
        // The exit ad is shown only when the purchase is not recorded, the device is online and
        // the user is a Play Store user; for example, a purchased or offline user gets the exit
        // dialog.
        boolean ads_removed = FireBaseInitializeApp.isAdsPurchased();

        if (!ads_removed && DialogHelper.isOnline(this)) {
            boolean ads_enable = FireBaseInitializeApp.isGooglePlayStoreUser();
            if (ads_enable) {
                // ads_removed is always false here, because this branch is entered only when it is
                // false.
                AdsManager.showExitAd(ads_removed, ads_enable, AppConfig.rewardedAdUnitId);
            } else {
                DialogHelper.showExitDialog(StartActivity.this, currentActivity);
            }
        } else {
            DialogHelper.showExitDialog(StartActivity.this, currentActivity);
        }
    }
}
