/*
 * Runs a launch screen that asks the consent SDK whether the user is in the EEA (or the location
 * is unknown) and picks one of two layouts from the answer. The EEA/unknown path builds a
 * BillingClient, checks in-app purchases and leaves for StartActivity after a delay. The other
 * path, and any consent failure, shows a loading screen with a countdown and a tap-to-continue
 * control. Flags in PreferenceManager (REMOVE_ADS, SHOW_NON_PERSONALIZE_ADS, ADS_CONSENT_SET,
 * EEA_USER) carry consent and purchase state to later screens. The adPending field decides which
 * of a timeout or an interstitial callback opens StartActivity. initialize() must run before
 * showConsentDialog or restorePurchases, because both use the billing client, strings and typeface
 * it sets.
 */
package com.talverel.bluetooth.beltador;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import app.common.DialogHelper;
import prefs.PreferenceManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/**
 * Also receives purchase results from the BillingClient built in initialize(), through
 * onPurchasesUpdated.
 */
public class SplashActivity_NativeAd_New extends Activity implements PurchasesUpdatedListener {

    /**
     * withNativeAdLayout and withoutNativeAdLayout are the two alternative roots; requestConsent
     * makes exactly one of them visible.
     */
    RelativeLayout adLayout,withNativeAdLayout,withoutNativeAdLayout,actionLayout;
    /**
     * Created by loadInterstitial or loadInterstitialOnly, whichever runs last; showAdOrStart
     * checks it for null before use.
     */
    private InterstitialAd interstitialAd;
    /**
     * adRequest is for the interstitial and nativeAdRequest for the native ad; each is rebuilt on
     * every load.
     */
    AdRequest adRequest,nativeAdRequest;
    /**
     * Stays null until initialize() runs, so the remove-ads button and restorePurchases need the
     * EEA/unknown path first.
     */
    private BillingClient billingClient;
    LottieAnimationView progressView;
    TextView messageText;
    /**
     * Started in setupLoadingScreen; it gates when the continue control is enabled.
     */
    CountDownTimer loadingTimer;
    /**
     * Counts countdown ticks; nothing in this class reads it.
     */
    int loadTicks = 0;
    /**
     * Static reference set when the loading screen is built, so other classes can reach this
     * activity.
     */
    public static Activity currentActivity;
    Typeface typeface;
    /**
     * Holds the last native ad bound in populateNativeAdView, so onPause and onDestroy can release
     * it.
     */
    UnifiedNativeAd nativeAd;
    String logTag="SplashActivity_NativeAd_New :";
    /**
     * Filled in initialize() and shown in the consent dialog; they are null before that.
     */
    public String appName,consentMessage,privacyMessage,personalizedMessage,policyText;
    /**
     * Set from the billing setup callback; the 5-second check in initialize() reads it.
     */
    boolean adsRemoved = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The title feature must be requested before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_new);

        withNativeAdLayout = findViewById(R.id.rel_with_native_ad);
        withoutNativeAdLayout = findViewById(R.id.rel_without_native_ad);

        // Both roots start hidden so that neither flashes before the consent answer picks one.
        withNativeAdLayout.setVisibility(View.GONE);
        withoutNativeAdLayout.setVisibility(View.GONE);

        // The consent request is started through an AsyncTask; all layout decisions happen later
        // in its listener.
        new ConsentLoadTask().execute("");

    }

    /**
     * A thin AsyncTask wrapper whose only working step is calling requestConsent from
     * doInBackground; the pre, progress and post hooks do nothing.
     */
    private class ConsentLoadTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onProgressUpdate(Void... values) {
            onProgress(values);
        }

        /**
         * Always returns null, so publishResult receives null.
         */
        protected String runConsentCheck(String... params) {

            requestConsent();

            return null;
        }

        @Override
        protected String doInBackground(String... params) {
            return runConsentCheck(params);
        }

        @Override
        protected void onPostExecute(String result) {
            publishResult(result);
        }

        @Override
        protected void onPreExecute() {

        }

        protected void publishResult(String result) {

        }

        protected void onProgress(Void... values) {
        }
    }

    /**
     * Routes the launch by consent location: true from isRequestLocationInEeaOrUnknown leads to
     * initialize(), false or a failed update leads to setupLoadingScreen().
     */
    private void requestConsent() {

        String android_id = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
        ConsentInformation consentInformation = ConsentInformation.getInstance(this);
        // The update is requested for the single publisher ID from AppConstants.
        String[] publisherIds = {AppConstants.PUBLISHER_ID};
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                if (ConsentInformation.getInstance(SplashActivity_NativeAd_New.this).isRequestLocationInEeaOrUnknown()) {

                    withNativeAdLayout.setVisibility(View.GONE);
                    withoutNativeAdLayout.setVisibility(View.VISIBLE);
                    initialize();

                } else {

                    // Outside the EEA the native-ad layout is shown and the timed loading screen
                    // takes over.
                    withNativeAdLayout.setVisibility(View.VISIBLE);
                    withoutNativeAdLayout.setVisibility(View.GONE);

                    setupLoadingScreen();

                }
            }

            // A failed consent update takes the same route as a non-EEA user.
            @Override
            public void onFailedToUpdateConsentInfo(String error) {

                withNativeAdLayout.setVisibility(View.VISIBLE);
                withoutNativeAdLayout.setVisibility(View.GONE);

                setupLoadingScreen();
            }
        });
    }

    /**
     * Prepares the consent dialog texts and typeface, connects billing, then waits 5 seconds
     * before deciding where to go.
     */
    private void initialize() {

        appName = getApplicationContext().getString(R.string.app_name);
        consentMessage = "You need to click 'yes, continue' to use this app else you can pay for ad free version.Without your consent you will not be able to use this app.";
        privacyMessage = "We care about your privacy & data security.We keep this app free by showing ads.";
        personalizedMessage = "This app uses your data to serve you personalized ads.";
        policyText = "Privacy & Policy\nHow App & our partners uses your data!";

        // Loaded from assets; showConsentDialog applies it to every label.
        typeface = Typeface.createFromAsset(getAssets(), AppConstants.FONT_PATH);

        //COMPLETE IN APP PURCHASE INITIALISATION
        billingClient = BillingClient.newBuilder(SplashActivity_NativeAd_New.this).enablePendingPurchases().setListener(this).build();

        // Connection is asynchronous; adsRemoved is updated only if setup finishes within the
        // 5-second wait below.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {

                // Errors from the purchase query are printed and swallowed, which leaves
                // adsRemoved false.
                try {
                    //CHECK ANY ACTIVE PURCHASE IF ANY ACTIVE THEN APPLY PURCHASE
                    List<Purchase> ownedPurchases = billingClient.queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList();
                    // A null list leaves adsRemoved at its previous value.
                    if (ownedPurchases != null) {
                        adsRemoved = ownsRemoveAds(ownedPurchases);
                    }

                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            @Override
            public void onBillingServiceDisconnected() {


            }
        });


        // Runs right after startConnection returns, not from the setup callback; it can only set
        // REMOVE_ADS to true, never clear it.
        restorePurchases();

        // The 5-second delay gives the billing callback time to set adsRemoved before the decision
        // is made.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                if(adsRemoved) {
                    //User has active premium purchases
                    Log.e("clean12345", "yes");
                    // Persists the purchase so other screens can skip ads.
                    PreferenceManager.getInstance().putBoolean("REMOVE_ADS",true);
                }else{

                    //User has no active premium purchases
                    Log.e("clean12345", "no");

                    PreferenceManager.getInstance().getBoolean("REMOVE_ADS", false);

                    // With the literal condition as written, the non-purchase path ends in
                    // startAfterDelay, so the splash closes about 8 seconds (5 + 3) after
                    // initialize.
                    if (false) {

                        if(DialogHelper.isOnline(SplashActivity_NativeAd_New.this)){

                            //CHECK CONSENT SET OR NOT
                            if(PreferenceManager.getInstance().getBoolean("ADS_CONSENT_SET",false)){

                                if(PreferenceManager.getInstance().getBoolean("GOOGLE_PLAY_STORE_USERS_ONLY",false)){
                                    launchWithInterstitial();
                                }else{
                                    startAfterDelay();
                                }

                            }else{

                                checkConsentStatus();

                            }

                        }else{

                            startAfterDelay();

                        }

                    } else {

                        startAfterDelay();

                    }
                }


            }

        }, 5 * 1000);

    }


    /**
     * Fetches consent state again and turns it into preference flags, then continues with an
     * interstitial, a plain delay or the consent dialog.
     */
    private void checkConsentStatus(){

        String android_id = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The MD5 of the Android ID, upper-cased into 32 hex characters; it is not used further in
        // this method.
        String deviceId = md5(android_id).toUpperCase();
        ConsentInformation consentInformation = ConsentInformation.getInstance(this);

        String[] publisherIds = {AppConstants.PUBLISHER_ID};
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                // The SDK returns true both for EEA users and when it cannot tell, so unknown
                // locations are treated as EEA.
                if (ConsentInformation.getInstance(SplashActivity_NativeAd_New.this).isRequestLocationInEeaOrUnknown()) {
                    Log.e(logTag, "User is from EEA!");

                    PreferenceManager.getInstance().putBoolean("EEA_USER",true);

                    // A stored PERSONALIZED choice is written back to the SDK and mirrored in
                    // preferences before continuing.
                    if(consentStatus == ConsentStatus.PERSONALIZED){

                        Log.e("Consent Status :", "User approve PERSONALIZED Ads!");
                        ConsentInformation.getInstance(SplashActivity_NativeAd_New.this).setConsentStatus(ConsentStatus.PERSONALIZED);
                        PreferenceManager.getInstance().putBoolean("REMOVE_ADS",false);
                        PreferenceManager.getInstance().putBoolean("SHOW_NON_PERSONALIZE_ADS",false);
                        PreferenceManager.getInstance().putBoolean("ADS_CONSENT_SET",true);

                        if(PreferenceManager.getInstance().getBoolean("GOOGLE_PLAY_STORE_USERS_ONLY",false)){
                            launchWithInterstitial();
                        }else{
                            startAfterDelay();
                        }

                    }else if(consentStatus == ConsentStatus.NON_PERSONALIZED){

                        // Non-personalized consent sets SHOW_NON_PERSONALIZE_ADS, which makes
                        // later ad requests add the "npa" extra.
                        Log.e(logTag, "User approve NON_PERSONALIZED Ads!");

                        ConsentInformation.getInstance(SplashActivity_NativeAd_New.this).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
                        PreferenceManager.getInstance().putBoolean("REMOVE_ADS",false);
                        PreferenceManager.getInstance().putBoolean("SHOW_NON_PERSONALIZE_ADS",true);
                        PreferenceManager.getInstance().putBoolean("ADS_CONSENT_SET",true);

                        if(PreferenceManager.getInstance().getBoolean("GOOGLE_PLAY_STORE_USERS_ONLY",false)){
                            launchWithInterstitial();
                        }else{
                            startAfterDelay();
                        }

                    }else if(consentStatus == ConsentStatus.UNKNOWN){

                        // No recorded choice, so the user must answer a dialog that cannot be
                        // cancelled.
                        Log.e(logTag, "User has neither granted nor declined consent!");
                        showConsentDialog(false);

                    }

                } else {
                    // Non-EEA users get no consent flags, only EEA_USER set to false.
                    Log.e(logTag, "User is not from EEA!");

                    PreferenceManager.getInstance().putBoolean("EEA_USER",false);

                    if(PreferenceManager.getInstance().getBoolean("GOOGLE_PLAY_STORE_USERS_ONLY",false)){
                        launchWithInterstitial();
                    }else{
                        startAfterDelay();
                    }
                }
            }

            @Override
            public void onFailedToUpdateConsentInfo(String status) {
                Log.e("Consent Status :", "Status Failed :" + status);
                PreferenceManager.getInstance().getBoolean("REMOVE_ADS",false);

                // With the literal condition, a failed update always continues through
                // startAfterDelay.
                if(false){

                    if(PreferenceManager.getInstance().getBoolean("GOOGLE_PLAY_STORE_USERS_ONLY",false)){
                        launchWithInterstitial();
                    }else{
                        startAfterDelay();
                    }
                }else{

                    //Normal Start
                    startAfterDelay();
                }
            }
        });

    }

    /**
     * Returns the lowercase hex MD5 of the string's bytes in the platform default charset, or ""
     * if MD5 is unavailable; a null argument throws at getBytes.
     */
    public static final String md5(final String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance("MD5");
            // Hashes the whole string in one update call; the digest is always 16 bytes, giving 32
            // hex characters.
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                // Masking with 0xFF turns a signed byte into 0..255 first, so byte -16 becomes 240
                // and then "f0" instead of a sign-extended value.
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                // Pads single-digit values: byte 0x0A gives "a", which becomes "0a", keeping every
                // byte at two characters.
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Only reached after NoSuchAlgorithmException.
        return "";
    }

    /**
     * Builds the custom consent dialog from the fields set in initialize(); each of its four
     * buttons closes it and either records consent, starts a purchase or exits.
     */
    public void showConsentDialog(final boolean cancelable){

        final Dialog dialog = new Dialog(this,R.style.TransparentBackground);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.eu_consent_custom);
        // checkConsentStatus passes false, so back presses and outside taps cannot dismiss it
        // without a choice.
        dialog.setCancelable(cancelable);

        TextView txtAppName = (TextView) dialog.findViewById(R.id.eudialog_txt_appname);
        TextView txtCare = (TextView) dialog.findViewById(R.id.eudialog_txt_care);
        TextView txtAskContinue = (TextView) dialog.findViewById(R.id.eudialog_txt_askcontinue);
        TextView txtDesc = (TextView) dialog.findViewById(R.id.eudialog_txt_desc);
        TextView txtLearnMore = (TextView) dialog.findViewById(R.id.eudialog_lbl_learnmore);
        TextView txtContinue = (TextView) dialog.findViewById(R.id.eudialog_lbl_continue);
        TextView txtIrrelevant = (TextView) dialog.findViewById(R.id.eudialog_lbl_irrelevant);
        TextView txtRemoveAds = (TextView) dialog.findViewById(R.id.eudialog_lbl_removeads);
        TextView txtExit = (TextView) dialog.findViewById(R.id.eudialog_lbl_exit);

        txtAppName.setTypeface(typeface);
        txtCare.setTypeface(typeface);
        txtAskContinue.setTypeface(typeface);
        txtDesc.setTypeface(typeface);
        txtLearnMore.setTypeface(typeface);
        txtContinue.setTypeface(typeface);
        txtIrrelevant.setTypeface(typeface);
        txtRemoveAds.setTypeface(typeface);
        txtExit.setTypeface(typeface);

        RelativeLayout btnContinue = (RelativeLayout) dialog.findViewById(R.id.eudialog_rel_continue);
        RelativeLayout btnIrrelevent = (RelativeLayout) dialog.findViewById(R.id.eudialog_rel_irrelevant);
        RelativeLayout btnRemoveAds = (RelativeLayout) dialog.findViewById(R.id.eudialog_rel_removeads);
        RelativeLayout btnExit = (RelativeLayout) dialog.findViewById(R.id.eudialog_rel_exit);

        // These texts are null unless initialize() ran first.
        txtAppName.setText(appName);
        txtCare.setText(privacyMessage);
        txtAskContinue.setText(personalizedMessage);
        txtDesc.setText(consentMessage);
        txtLearnMore.setText(policyText);

        // Continue records personalized consent in both the SDK and preferences, then leaves the
        // splash the same way checkConsentStatus does.
        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.cancel();
                DialogHelper.showShortToast(SplashActivity_NativeAd_New.this,"Thank you for continue to see personalize ads!");

                ConsentInformation.getInstance(SplashActivity_NativeAd_New.this).setConsentStatus(ConsentStatus.PERSONALIZED);
                PreferenceManager.getInstance().putBoolean("REMOVE_ADS",false);
                PreferenceManager.getInstance().putBoolean("SHOW_NON_PERSONALIZE_ADS",false);
                PreferenceManager.getInstance().putBoolean("ADS_CONSENT_SET",true);

                if(PreferenceManager.getInstance().getBoolean("GOOGLE_PLAY_STORE_USERS_ONLY",false)){
                    launchWithInterstitial();
                }else{
                    startAfterDelay();
                }

            }
        });

        // This button records non-personalized consent; loadInterstitial and loadNativeAd then add
        // the "npa" extra.
        btnIrrelevent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.cancel();
                DialogHelper.showShortToast(SplashActivity_NativeAd_New.this,"Thank you for continue to see non-personalize ads!");

                ConsentInformation.getInstance(SplashActivity_NativeAd_New.this).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
                PreferenceManager.getInstance().putBoolean("REMOVE_ADS",false);
                PreferenceManager.getInstance().putBoolean("SHOW_NON_PERSONALIZE_ADS",true);
                PreferenceManager.getInstance().putBoolean("ADS_CONSENT_SET",true);

                if(PreferenceManager.getInstance().getBoolean("GOOGLE_PLAY_STORE_USERS_ONLY",false)){
                    launchWithInterstitial();
                }else{
                    startAfterDelay();
                }

            }
        });


        // Looks up the remove-ads product and opens the Play purchase screen; the outcome arrives
        // later in onPurchasesUpdated, not here.
        btnRemoveAds.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.cancel();

                List < String > skuList = new ArrayList < > ();
                skuList.add(AppConstants.REMOVE_ADS_SKU);

                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);

                billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                        // Process the result.

                        if (list == null) {
                            // No product details means no purchase screen; with the dialog already
                            // closed, nothing else happens.
                            return;
                        }

                        for (SkuDetails skuDetails : list) {
                            String sku = skuDetails.getSku();
                            String price = skuDetails.getPrice();

                            // Only the matching SKU starts a billing flow; the response code is
                            // read but not used.
                            if (AppConstants.REMOVE_ADS_SKU.equals(sku)) {

                                BillingFlowParams purchaseParams = BillingFlowParams.newBuilder()
                                        .setSkuDetails(skuDetails)
                                        .build();
                                billingClient.launchBillingFlow(SplashActivity_NativeAd_New.this, purchaseParams).getResponseCode();
                            }
                        }

                    }
                });

            }
        });

        // Exit closes the dialog and ends the whole process through exitApp.
        btnExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.cancel();
                exitApp();
            }
        });

        // Opens the privacy policy page in an external viewer via ACTION_VIEW.
        txtLearnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent policyIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://privacy.example/privacy_policy.html"));
                startActivity(policyIntent);
            }
        });


        dialog.show();

    }


    /**
     * Races an interstitial load against a 15-second limit; whichever comes first while adPending
     * is true opens StartActivity.
     */
    private void launchWithInterstitial(){

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // adPending is cleared once the ad is shown or StartActivity is opened, so the
                // timeout does nothing after either.
                if(adPending){
                    goToStartActivity();
                }
            }
        },15 * 1000);

        // Runs after the timeout is posted; loadInterstitial sets adPending to true before the 15
        // seconds pass.
        loadInterstitial();
    }

    /**
     * Opens StartActivity and finishes the splash after a fixed 3-second wait.
     */
    private void startAfterDelay() {

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                goToStartActivity();
            }

        }, 3 * 1000);

    }

    /**
     * Loads an interstitial, adding the "npa" extra bundle when the user chose non-personalized
     * ads.
     */
    private void loadInterstitial() {

        Bundle adExtras = new Bundle();
        adExtras.putString("npa", "1");

        if (PreferenceManager.getInstance().getBoolean("SHOW_NON_PERSONALIZE_ADS", false)) {
            adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, adExtras).build();
        } else {
            adRequest = new AdRequest.Builder().build();
        }

        // A new InterstitialAd replaces any earlier one in the field.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(AppConstants.INTERSTITIAL_AD_UNIT);
        interstitialAd.loadAd(adRequest);

        // Marks that a navigation is still owed; the timeout, the failure handler and onAdLoaded
        // all check it.
        adPending=true;

        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Acts only if no timeout has already navigated away.
                if (interstitialAd.isLoaded() && adPending) {
                    // StartActivity is opened under the ad without finishing the splash;
                    // onAdClosed finishes it afterwards.
                    openStartActivity();
                    adPending = false;
                    interstitialAd.show();
                    // Passing 0, 0 removes the transition animation.
                    overridePendingTransition(0, 0);
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {

                // A failed load waits 3 more seconds, then navigates if nothing else has.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(adPending) {
                            goToStartActivity();
                        }
                    }
                }, 3 * 1000);

            }

            @Override
            public void onAdClicked() {
                super.onAdClicked();
            }

            @Override
            public void onAdClosed() {

                // Closing the interstitial finishes the splash, so back from StartActivity does
                // not return to it.
                finish();

            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
            }
        });

    }


    /**
     * Starts StartActivity but keeps the splash alive, for cases where an interstitial is about to
     * be shown on top.
     */
    private void openStartActivity() {
        adPending = false;
        Intent intent = new Intent(SplashActivity_NativeAd_New.this, StartActivity.class);
        startActivity(intent);

    }

    /**
     * Clears adPending, then opens StartActivity and finishes the splash, so pending ad callbacks
     * do nothing afterwards.
     */
    private void goToStartActivity() {

        adPending = false;
        Intent intent = new Intent(SplashActivity_NativeAd_New.this, StartActivity.class);
        startActivity(intent);
        finish();

    }

    /**
     * The default back handling runs first; exitApp then also ends the process.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        exitApp();
    }

    /**
     * Shared between launchWithInterstitial, loadInterstitial and the navigation helpers.
     */
    boolean adPending = false;

    /**
     * Sends the task to the background, finishes the activity, then kills this process and exits
     * the VM, so any code after a call to it does not run.
     */
    private void exitApp(){

        moveTaskToBack(true);
        finish();
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }


    /**
     * Sets REMOVE_ADS to true if any returned in-app purchase is the remove-ads SKU in the
     * PURCHASED state; pending purchases are ignored.
     */
    private void restorePurchases() {

        // queryPurchases reads the client's cached purchase records synchronously.
        Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.INAPP);

        if (result != null) {

            List < Purchase > allPurchases = result.getPurchasesList();

            // A null list ends the method with no change to preferences.
            if (allPurchases == null) {
                return;
            }

            if (!allPurchases.isEmpty()) {

                for (Purchase currentPurchase: allPurchases) {

                    // Purchases that are still pending fail the state check and are skipped.
                    if (currentPurchase.getSku().equals(AppConstants.REMOVE_ADS_SKU)
                            && currentPurchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {

                        PreferenceManager.getInstance().putBoolean("REMOVE_ADS", true);
                    }
                }

            }

        }

    }

    /**
     * Billing callback for purchases started from the consent dialog: a successful result is
     * checked purchase by purchase, a cancel is only logged, and already-owned leads to
     * restorePurchases.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {

        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                && list != null) {

            // handlePurchase can call startAfterDelay once for each qualifying purchase.
            for (Purchase purchase : list) {

                handlePurchase(purchase);

            }

        }else if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED){
            // Handle an error caused by a user cancelling the purchase flow.

            Log.d(logTag, "User Canceled" + billingResult.getResponseCode());

        }else if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED){
            // The item is already owned, so restore it from the purchases on record.

            restorePurchases();

        }

    }

    /**
     * Only a completed remove-ads purchase counts; it sets REMOVE_ADS and leaves the splash after
     * 3 seconds.
     */
    private void handlePurchase(Purchase purchase) {

        String sku = purchase.getSku();

        if (sku.equals(AppConstants.REMOVE_ADS_SKU)
                && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {

            PreferenceManager.getInstance().putBoolean("REMOVE_ADS", true);
            startAfterDelay();

        }

    }

    /**
     * Returns true at the first PURCHASED remove-ads entry and false for an empty list.
     */
    private boolean ownsRemoveAds(List<Purchase> purchases) {
        for (Purchase purchase : purchases) {
            if (AppConstants.REMOVE_ADS_SKU.equals(purchase.getSku())
                    && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                return true;
            }
        }
        return false;
    }


    /**
     * Builds the loading screen for the non-EEA route: it stores the static activity reference,
     * sets up the ad area and starts a 7-second countdown before continue is allowed.
     */
    private void setupLoadingScreen() {

        currentActivity = SplashActivity_NativeAd_New.this;

        // Must run while this activity's views are set, since it looks up ad_layout here.
        loadAdLayout();

        progressView = findViewById(R.id.progress_lottie);
        messageText = findViewById(R.id.txt_msg);
        actionLayout = findViewById(R.id.rel_action);

        // 10 * 700 = 7000 ms with a 1000 ms interval, giving about seven ticks before onFinish.
        loadingTimer = new CountDownTimer(10 * 700,1000) {
            // Each tick rewrites "Loading..." and keeps the action disabled, so taps do nothing
            // until the countdown ends.
            public void onTick(long millisUntilFinished) {

                messageText.setText("Loading...");
                actionLayout.setEnabled(false);
                loadTicks++;

            }
            // Ends the animation and enables the action so the user can go on.
            public void onFinish() {

                messageText.setText("Continue");
                progressView.setVisibility(View.GONE);
                progressView.cancelAnimation();
                actionLayout.setEnabled(true);

            }
        }.start();

        // With the literal condition as written, a tap always reaches startMainActivity.
        actionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                PreferenceManager.getInstance().getBoolean("REMOVE_ADS", false);

                if(false){

                    showAdOrStart();

                }else{

                    startMainActivity();
                }
            }
        });

    }

    /**
     * With the literal condition as written, the ad container is always hidden.
     */
    private void loadAdLayout(){

        PreferenceManager.getInstance().getBoolean("REMOVE_ADS", false);

        if(false){

            if (DialogHelper.isOnline(this)) {
                checkPlayStoreUser();
            }else{
                hideAdLayout();
            }

        }else{

            hideAdLayout();
        }

    }

    /**
     * Play Store users get an interstitial plus a native ad; everyone else gets no ad area.
     */
    private void checkPlayStoreUser(){

        if(PreferenceManager.getInstance().getBoolean("GOOGLE_PLAY_STORE_USERS_ONLY",false)){
            loadInterstitialOnly();
        }else{
            hideAdLayout();
        }
    }

    private void hideAdLayout(){

        adLayout = findViewById(R.id.ad_layout);
        adLayout.setVisibility(View.GONE);

    }

    /**
     * Preloads an interstitial without the "npa" extra, then starts the native ad load; the
     * interstitial is shown only if showAdOrStart finds it loaded.
     */
    private void loadInterstitialOnly() {

        adRequest = new AdRequest.Builder().build();
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(AppConstants.INTERSTITIAL_AD_UNIT);
        interstitialAd.loadAd(adRequest);

        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {

            }

            @Override
            public void onAdClicked() {
                super.onAdClicked();
            }

            // Finishing here closes the splash once the interstitial shown by showAdOrStart is
            // dismissed.
            @Override
            public void onAdClosed() {

                finish();

            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
            }
        });

        loadNativeAd();
    }

    /**
     * Requests one unified native ad and, once it loads, swaps it into the native_ad_layout
     * container.
     */
    private void loadNativeAd() {

        AdLoader.Builder builder = new AdLoader.Builder(this, AppConstants.NATIVE_AD_UNIT);

        builder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
            @Override
            public void onUnifiedNativeAdLoaded(UnifiedNativeAd ad) {

                // Show the ad.
                FrameLayout frameLayout = findViewById(R.id.native_ad_layout);
                UnifiedNativeAdView adView = (UnifiedNativeAdView) getLayoutInflater().
                        inflate(R.layout.native_ad_unified, null);
                populateNativeAdView(ad, adView);
                // Old content is removed first, so each load leaves exactly one ad view in the
                // frame.
                frameLayout.removeAllViews();
                frameLayout.addView(adView);

            }
        });


        // Video assets start muted.
        VideoOptions videoOptions = new VideoOptions.Builder().setStartMuted(true).build();
        NativeAdOptions adOptions = new NativeAdOptions.Builder().setVideoOptions(videoOptions).build();
        builder.withNativeAdOptions(adOptions);

        // A failed native load is only logged; the layout stays as it was.
        AdLoader adLoader = builder.withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {

                Log.e("Unified Native:", "Failed to load native ad!");

            }
        }).build();

        Bundle adExtras = new Bundle();
        adExtras.putString("npa", "1");

        // Same "npa" rule as loadInterstitial, driven by SHOW_NON_PERSONALIZE_ADS.
        if (PreferenceManager.getInstance().getBoolean("SHOW_NON_PERSONALIZE_ADS", false)) {
            nativeAdRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, adExtras).build();
        } else {
            nativeAdRequest = new AdRequest.Builder().build();
        }

        adLoader.loadAd(nativeAdRequest);


    }

    /**
     * Registers each asset view with the ad view, fills it from the ad, and binds the ad last so
     * the SDK can track the registered views.
     */
    private void populateNativeAdView(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {

        // Keeping the ad in the field lets onPause and onDestroy release it.
        this.nativeAd = nativeAd;
        VideoController vc = nativeAd.getVideoController();

        vc.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
            @Override
            public void onVideoEnd() {
                super.onVideoEnd();
            }
        });

        // These ids must exist in native_ad_unified, since the casts below assume the matching
        // widget types.
        View iconView = adView.findViewById(R.id.ad_app_icon);
        View headlineView = adView.findViewById(R.id.ad_headline);
        View bodyView = adView.findViewById(R.id.ad_body);
        View starsView = adView.findViewById(R.id.ad_stars);
        View priceView = adView.findViewById(R.id.ad_price);
        View storeView = adView.findViewById(R.id.ad_store);
        View advertiserView = adView.findViewById(R.id.ad_advertiser);
        View callToActionView = adView.findViewById(R.id.ad_call_to_action);

        adView.setIconView(iconView);
        adView.setHeadlineView(headlineView);
        adView.setBodyView(bodyView);
        adView.setStarRatingView(starsView);
        adView.setPriceView(priceView);
        adView.setStoreView(storeView);
        adView.setAdvertiserView(advertiserView);
        adView.setCallToActionView(callToActionView);

        // Headline, body and call-to-action are set without null checks.
        adView.setMediaView((MediaView) adView.findViewById(R.id.ad_media));
        ((TextView) headlineView).setText(nativeAd.getHeadline());
        ((TextView) bodyView).setText(nativeAd.getBody());
        ((Button) callToActionView).setText(nativeAd.getCallToAction());



        // Optional assets are hidden when the ad does not provide them.
        if (nativeAd.getIcon() == null) {
            iconView.setVisibility(View.GONE);
        } else {
            ((ImageView) iconView).setImageDrawable(nativeAd.getIcon().getDrawable());
            iconView.setVisibility(View.VISIBLE);
        }

        // The null checks still copy price, store, rating and advertiser when present; the
        // overrides below then set final visibility.
        if (nativeAd.getPrice() == null) {
            priceView.setVisibility(View.INVISIBLE);
        } else {
            priceView.setVisibility(View.VISIBLE);
            ((TextView) priceView).setText(nativeAd.getPrice());
        }

        if (nativeAd.getStore() == null) {
            storeView.setVisibility(View.INVISIBLE);
        } else {
            storeView.setVisibility(View.VISIBLE);
            ((TextView) storeView).setText(nativeAd.getStore());
        }

        if (nativeAd.getStarRating() == null) {
            starsView.setVisibility(View.INVISIBLE);
        } else {
            ((RatingBar) starsView).setRating(nativeAd.getStarRating().floatValue());
            starsView.setVisibility(View.VISIBLE);
        }

        if (nativeAd.getAdvertiser() == null) {
            advertiserView.setVisibility(View.INVISIBLE);
        } else {
            ((TextView) advertiserView).setText(nativeAd.getAdvertiser());
            advertiserView.setVisibility(View.VISIBLE);
        }

        // Body, rating and advertiser are always shown; price and store are always hidden.
        bodyView.setVisibility(View.VISIBLE);
        starsView.setVisibility(View.VISIBLE);
        advertiserView.setVisibility(View.VISIBLE);
        storeView.setVisibility(View.GONE);
        priceView.setVisibility(View.GONE);

        // Must follow all view registration, because the SDK binds clicks and impressions to the
        // views registered above.
        adView.setNativeAd(nativeAd);

    }


    /**
     * Shows the preloaded interstitial over StartActivity if it is ready; otherwise opens
     * StartActivity directly.
     */
    private void showAdOrStart(){

        if(interstitialAd != null){
            if (interstitialAd.isLoaded()) {
                // StartActivity opens under the ad; onAdClosed in loadInterstitialOnly then
                // finishes the splash.
                openStartActivity();
                interstitialAd.show();
            }else{
                startMainActivity();
            }
        }else{
            startMainActivity();
        }

    }

    /**
     * Opens StartActivity and finishes the splash with no transition animation.
     */
    private void startMainActivity() {

        Intent intent = new Intent(SplashActivity_NativeAd_New.this, StartActivity.class);
        startActivity(intent);
        finish();
        // Called after finish so the exit also has no animation.
        overridePendingTransition(0,0);

    }

    /**
     * Releases the last bound native ad when the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if(nativeAd != null){
            Log.e("Destroy :","Native Ad destroyed...");
            nativeAd.destroy();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();

        // The ad is destroyed when the activity pauses, as well as in onDestroy.
        if(nativeAd != null){
            Log.e("Pause :","Native Ad paused...");
            nativeAd.destroy();
        }

    }


}
