/*
 * Settings screen that offers the remove-ads purchase, a consent reset for EEA users, sharing,
 * rating, the privacy policy and the app version. onCreate styles the system bars and calls
 * initViews, which inflates the layout, registers PurchaseListener with the billing manager and
 * wires each row's click. onResume then calls refreshAdsVisibility to hide the ad rows where they
 * do not apply. A purchase runs from the row click to a throttled confirmation dialog, an
 * asynchronous product query and then launchPurchaseFlow, and the outcome arrives through
 * PurchaseListener. Both dialogs share DialogThrottle.lastShownMillis.
 */
package com.talverel.bluetooth.beltador;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.UnfetchedProduct;

import java.util.Collections;
import java.util.List;

import app.ads.BillingManager;
import com.android.billingclient.api.ProductDetailsResponseListener;
import app.common.AppConfig;
import app.common.DialogHelper;
import app.common.DialogThrottle;
import app.common.LayoutIds;
import app.common.StringIds;
import app.common.StyleIds;
import app.common.ValueIds;
import app.common.ViewIds;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;

import com.google.common.collect.ImmutableList;

import prefs.PreferenceManager;

public class InfoActivity extends AppCompatActivity {

    /**
     * Holds the most recently initialised instance; set in initViews and cleared when that
     * instance is destroyed.
     */
    public static Activity current;
    TextView versionTextView;
    RelativeLayout removeAdsLayout, gdprLayout, shareLayout, rateLayout, privacyPolicyLayout;
    View adsView, gdprView;
    ConsentInformation consentInformation;
    boolean isEeaUser = false;
    private BillingManager billingManager;
    /**
     * Built by the field initialiser, so one listener object per screen is registered in
     * initViews; PurchaseListener calls back into hideAdViews on success.
     */
    private final BillingManager.BillingListener billingListener = new PurchaseListener(this);

    /**
     * Builds billing params for a single product. An offer token is attached only when
     * getOneTimePurchaseOfferDetails() returns non-null.
     */
    private void launchPurchaseFlow(ProductDetails productDetails) {
        BillingFlowParams.ProductDetailsParams.Builder productDetailsParamsBuilder = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails);

        ProductDetails.OneTimePurchaseOfferDetails offerDetailsBuilder = productDetails.getOneTimePurchaseOfferDetails();
        if (offerDetailsBuilder != null) {
            String offerToken = offerDetailsBuilder.getOfferToken();
            productDetailsParamsBuilder.setOfferToken(offerToken);
        }

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(ImmutableList.of(productDetailsParamsBuilder.build())).build();

        // Response code 0 is BillingClient's OK; this result only tells whether the flow started,
        // not whether anything was bought.
        BillingResult billingResult = billingManager.getBillingClient().launchBillingFlow(this, billingFlowParams);

        // Any nonzero response code is treated as a launch failure and reported with a toast.
        if (billingResult.getResponseCode() != 0) {
            Log.e("Billing", "Failed to launch billing flow: " + billingResult.getDebugMessage());
            Toast.makeText(this, "Failed to start purchase", Toast.LENGTH_SHORT).show();
        }
    }

    private void startRemoveAdsPurchase() {
        Log.d("InfoActivity", "Starting Remove Ads purchase");
        // Queries one product, the configured remove-ads ID, with type inapp, meaning a one-time
        // product rather than a subscription.
        List<QueryProductDetailsParams.Product> productList = Collections.singletonList(
                QueryProductDetailsParams.Product.newBuilder().setProductId(AppConfig.removeAdsProductId).setProductType("inapp").build()
        );

        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(productList).build();
        // The query is asynchronous: this method returns at once, and all further work, including
        // launching the flow, happens in the callback.
        billingManager.getBillingClient().queryProductDetailsAsync(params, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult productDetailsResult) {
                // A nonzero response code ends here with a toast, before any product is inspected.
                if (billingResult.getResponseCode() != 0) {
                    Log.e("Billing", "Product details query failed: " + billingResult.getDebugMessage());
                    Toast.makeText(InfoActivity.this, "Failed to load product", Toast.LENGTH_SHORT).show();
                    return;
                }

                List<ProductDetails> productDetailsList = productDetailsResult.getProductDetailsList();
                if (productDetailsList == null || productDetailsList.isEmpty()) {
                    Log.e("Billing", "No products fetched");
                    Toast.makeText(InfoActivity.this, "Product not available", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Only the entry whose ID equals the configured one is launched, and break stops
                // at the first match, so at most one flow starts. If none matches, nothing
                // launches and no toast is shown.
                for (ProductDetails details : productDetailsList) {
                    if (AppConfig.removeAdsProductId.equals(details.getProductId())) {
                        launchPurchaseFlow(details);
                        break;
                    }
                }

                // Products the query could not return are only logged, and this also runs after a
                // launch attempt.
                List<UnfetchedProduct> unfetched = productDetailsResult.getUnfetchedProductList();
                for (UnfetchedProduct product : unfetched) {
                    Log.w("Billing", "Unfetched product: " + product.getProductId() + " status: " + product.getStatusCode());
                }

            }
        });
    }

    private void refreshAdsVisibility() {
        // Trace: if not purchased, online and the stored store-install flag is true, the method
        // returns early and keeps the ad rows. A purchase, being offline or not being a store
        // install all call hideAdViews. For example, purchased=false, online=true, store=false
        // hides the rows.
        if (!FireBaseInitializeApp.isAdsPurchased()) {
            if (DialogHelper.isOnline(this)) {
                if (FireBaseInitializeApp.isGooglePlayStoreUser()) return;
                hideAdViews();
            } else hideAdViews();
        } else hideAdViews();
    }

    private void exitWithoutAnimation() {
        // Set true when leaving, matching initViews, while every row action sets it false before
        // acting.
        AppConfig.showingRateDialog = true;
        finish();
        overridePendingTransition(0, 0);
    }

    private void updateEeaVisibility() {
        // Stores the consent object that showGdprResetDialog later resets. The EEA_USER
        // preference, defaulting to false, decides whether the GDPR row and its divider show.
        consentInformation = UserMessagingPlatform.getConsentInformation(this);
        isEeaUser = PreferenceManager.getInstance().getBoolean("EEA_USER", false);
        if (!isEeaUser) {
            gdprLayout.setVisibility(View.GONE);
            gdprView.setVisibility(View.GONE);
        } else {
            gdprLayout.setVisibility(View.VISIBLE);
            gdprView.setVisibility(View.VISIBLE);
        }
    }

    private void showRemoveAdsDialog() {
        long currentTime = System.currentTimeMillis();
        // Shared 1000 ms throttle: a tap at 5000 ms after a dialog shown at 4500 ms gives 500 <
        // 1000 and is ignored. This holds across this dialog and the GDPR dialog, because both
        // update the same timestamp.
        if (currentTime - DialogThrottle.lastShownMillis < 1000) return;
        DialogThrottle.lastShownMillis = currentTime;

        final Dialog dialog = new Dialog(this, StyleIds.dialogTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(LayoutIds.dialogLayout);

        Button positiveButton = dialog.findViewById(ViewIds.positiveButton);
        Button negativeButton = dialog.findViewById(ViewIds.negativeButton);

        TextView dialogTitle = dialog.findViewById(ViewIds.dialogTitle);
        TextView dialogMessage = dialog.findViewById(ViewIds.dialogMessage);

        String titleText = getResources().getString(StringIds.removeAdsTitle);
        String messageText = getResources().getString(StringIds.removeAdsMessage);

        dialogTitle.setText(titleText);
        dialogMessage.setText(messageText);

        positiveButton.setText(getResources().getString(StringIds.removeAdsConfirm));
        negativeButton.setText(getResources().getString(StringIds.cancel));

        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Errors thrown while starting the query are printed and swallowed, so the dialog
                // still closes.
                try {
                    startRemoveAdsPurchase();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dialog.dismiss();
            }
        });

        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Package-private and final so PurchaseListener can call it. It hides the GDPR row and divider
     * too, overriding what updateEeaVisibility set.
     */
    final void hideAdViews() {
        removeAdsLayout.setVisibility(View.GONE);
        adsView.setVisibility(View.GONE);
        gdprLayout.setVisibility(View.GONE);
        gdprView.setVisibility(View.GONE);
    }

    private void openPrivacyPolicy() {
        Intent intent = new Intent(InfoActivity.this, PrivacyPolicyActivity.class);
        startActivity(intent);
    }

    private void initViews() {
        // Every step sits inside one try, so any exception, such as NameNotFoundException from
        // getPackageInfo, stops the remaining view lookups and listener wiring; it is printed and
        // not rethrown.
        try {
            setContentView(LayoutIds.infoLayout);

            // Set before anything below can fail; onDestroy clears it only if it still points
            // here.
            current = this;
            AppConfig.showingRateDialog = true;

            billingManager = BillingManager.getInstance(getApplication());
            billingManager.addListener(billingListener);

            removeAdsLayout = findViewById(ViewIds.removeAdsLayout);
            gdprLayout = findViewById(ViewIds.gdprLayout);
            shareLayout = findViewById(ViewIds.shareLayout);
            rateLayout = findViewById(ViewIds.rateLayout);
            privacyPolicyLayout = findViewById(ViewIds.privacyPolicyLayout);
            adsView = findViewById(ViewIds.adsView);
            gdprView = findViewById(ViewIds.gdprView);
            versionTextView = findViewById(ViewIds.versionText);

            // versionName may be null, in which case the version text is hidden rather than left
            // empty.
            final String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;

            if (version != null) {
                versionTextView.setVisibility(View.VISIBLE);
                versionTextView.setText(version);
            } else {
                versionTextView.setVisibility(View.GONE);
            }

            // Runs before refreshAdsVisibility (called from onResume), which can hide the GDPR row
            // again.
            updateEeaVisibility();

            removeAdsLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppConfig.showingRateDialog = false;
                    showRemoveAdsDialog();
                }
            });
            gdprLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    AppConfig.showingRateDialog = false;
                    showGdprResetDialog();
                }
            });

            shareLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    AppConfig.showingRateDialog = false;
                    DialogHelper.shareApp(InfoActivity.this);
                }
            });

            rateLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Disabling the row for 400 ms drops a second tap that arrives in that window,
                    // so the rate dialog is not opened twice.
                    v.setEnabled(false);
                    v.postDelayed(() -> v.setEnabled(true), 400);

                    AppConfig.showingRateDialog = false;
                    DialogHelper.showRateDialog(InfoActivity.this);
                }
            });

            privacyPolicyLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The policy screen loads a web page, so it opens only when
                    // DialogHelper.isOnline reports a connection; otherwise a toast is shown.
                    if (DialogHelper.isOnline(InfoActivity.this)) openPrivacyPolicy();
                    else
                        Toast.makeText(InfoActivity.this, "Internet not connected!", Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // After super handles back, this sets the flag to true and finishes with a zero
        // transition, so no exit animation plays.
        exitWithoutAnimation();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window styling is applied before initViews sets the content. The light-bar calls request
        // dark icons on both the status and navigation bars.
        getWindow().setStatusBarColor(ContextCompat.getColor(this, ValueIds.primaryColor));
        getWindow().setNavigationBarColor(ContextCompat.getColor(this, ValueIds.primaryColor));
        final WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
        controller.setAppearanceLightStatusBars(true);
        controller.setAppearanceLightNavigationBars(true);
        initViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to the screen, so a purchase recorded while the user was away is
        // reflected when they come back.
        refreshAdsVisibility();
    }

    @Override
    protected void onDestroy() {
        // Cleared only when it still refers to this instance, so a newer InfoActivity that has
        // already set itself is kept.
        if (current == this) current = null;
        super.onDestroy();
    }

    public void showGdprResetDialog() {
        long currentTime = System.currentTimeMillis();
        if (currentTime - DialogThrottle.lastShownMillis < 1000) return;
        DialogThrottle.lastShownMillis = currentTime;

        final Dialog dialog = new Dialog(InfoActivity.this, StyleIds.dialogTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(LayoutIds.dialogLayout);

        Button positiveButton = dialog.findViewById(ViewIds.positiveButton);
        Button negativeButton = dialog.findViewById(ViewIds.negativeButton);

        TextView dialogTitle = dialog.findViewById(ViewIds.dialogTitle);
        TextView dialogMessage = dialog.findViewById(ViewIds.dialogMessage);

        String titleText = getResources().getString(StringIds.gdprResetTitle);
        String messageText = getResources().getString(StringIds.gdprResetMessage);

        dialogTitle.setText(titleText);
        dialogMessage.setText(messageText);

        positiveButton.setText(getResources().getString(StringIds.gdprResetConfirm));
        negativeButton.setText(getResources().getString(StringIds.cancel));

        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // consentInformation is null only if initViews failed before updateEeaVisibility.
                // In that case the reset and the ADS_CONSENT_SET=false write are skipped and the
                // dialog simply closes.
                if (consentInformation != null) {
                    consentInformation.reset();
                    PreferenceManager.getInstance().putBoolean("ADS_CONSENT_SET", false);
                    Toast.makeText(InfoActivity.this, "GDPR Consent reset successfully!", Toast.LENGTH_SHORT).show();
                }

                dialog.dismiss();
            }
        });

        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }
}
