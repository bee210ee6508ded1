/*
 * Application class that runs once per process before any screen appears. It records an app-open
 * analytics event and starts the preference store. It then checks whether the installer is one of
 * six known package names, saves that result under GOOGLE_PLAY_STORE_USERS_ONLY, and obtains the
 * billing manager. The static getters isAdsPurchased and isGooglePlayStoreUser read those
 * preferences again on every call, so they depend on PreferenceManager.init in onCreate having run
 * first.
 */
package com.talverel.bluetooth.beltador;

import android.content.Context;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

import app.ads.BillingManager;
import prefs.PreferenceManager;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

/**
 * Application entry point. attachBaseContext runs MultiDex.install before onCreate, and onCreate
 * prepares preferences and billing for every screen.
 */
public class FireBaseInitializeApp extends MultiDexApplication {

    /**
     * Holds the last value read by isAdsPurchased; each call overwrites it, so it is only as
     * current as the latest call.
     */
    private static boolean adsPurchased;
    private static boolean googlePlayStoreUser;
    /**
     * Set in onCreate to the running application object.
     */
    private static FireBaseInitializeApp instance;
    BillingManager billingManager;
    FirebaseAnalytics analytics;

    /**
     * Installer package names that isFromKnownStore compares case-insensitively; a match with any
     * of these six counts as a store install.
     */
    private static String playStorePackage = "com.android.vending";
    private static String samsungStorePackage = "com.sec.android.app.samsungapps";
    private static String amazonStorePackage = "com.amazon.venezia";
    private static String xiaomiStorePackage = "com.xiaomi.market";
    private static String oppoStorePackage = "com.oppo.market";
    private static String vivoStorePackage = "com.vivo.appstore";

    public static boolean isAdsPurchased() {
        // Reads REMOVE_ADS again on every call with false as the default, so a purchase saved
        // elsewhere is seen at once. This relies on PreferenceManager.init having already run in
        // onCreate.
        adsPurchased = PreferenceManager.getInstance().getBoolean("REMOVE_ADS", false);
        Log.e("InitializeApp", "Ads Purchased :- " + adsPurchased);
        return adsPurchased;
    }

    public static boolean isGooglePlayStoreUser() {
        googlePlayStoreUser = PreferenceManager.getInstance().getBoolean("GOOGLE_PLAY_STORE_USERS_ONLY", false);
        Log.e("InitializeApp", "Is Google User :- " + googlePlayStoreUser);
        return googlePlayStoreUser;
    }

    /**
     * Get the package name that installed this app
     *
     * @return Installer package name, null if none is recorded, empty if this package is not found
     */
    @SuppressWarnings("deprecation")
    private static String getInstallerPackage(Context context) {
        try {
            String packageName = context.getPackageName();
            PackageManager pm = context.getPackageManager();
            // On API 30 and later the InstallSourceInfo route is tried first; if it returns null,
            // control falls through to the deprecated getInstallerPackageName call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                InstallSourceInfo source = pm.getInstallSourceInfo(packageName);
                if (source != null)
                    return source.getInstallingPackageName();
            }
            return pm.getInstallerPackageName(packageName);
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return "";
    }

    /**
     * Check if the app was downloaded from a known trusted store
     *
     * @return true if installed from official market, false if sideloaded/unknown
     */
    public static boolean isFromKnownStore(Context context) {
        String installer = getInstallerPackage(context);
        // A null installer (none recorded) counts as not from a store. The empty string returned
        // for an unknown package matches none of the six names, so it also yields false.
        if (installer == null) return false;
        return installer.equalsIgnoreCase(playStorePackage) ||
                installer.equalsIgnoreCase(samsungStorePackage) ||
                installer.equalsIgnoreCase(amazonStorePackage) ||
                installer.equalsIgnoreCase(xiaomiStorePackage) ||
                installer.equalsIgnoreCase(oppoStorePackage) ||
                installer.equalsIgnoreCase(vivoStorePackage);
    }

    public static boolean isInstalledFromStore(Context context) {
        return isFromKnownStore(context);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // super must run first so this has a base context before MultiDex.install(this) uses
        // it.
        super.attachBaseContext(base);

        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        analytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "OpenApp");
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "App Open");
        analytics.logEvent(FirebaseAnalytics.Event.APP_OPEN, bundle);

        // Must come before the store check and before every PreferenceManager.getInstance() call,
        // both below and in the static getters.
        PreferenceManager.init(getApplicationContext());

        try {
            boolean isFromStore = isInstalledFromStore(getApplicationContext());
            // Stored as true for any of the six installers, not only the first, so
            // isGooglePlayStoreUser reports this broader result.
            PreferenceManager.getInstance().putBoolean("GOOGLE_PLAY_STORE_USERS_ONLY", isFromStore);
        } catch (Exception e) {
            e.printStackTrace();
            // If the check throws, the preference defaults to true, which lets InfoActivity keep
            // its ad rows visible when online and not purchased.
            PreferenceManager.getInstance().putBoolean("GOOGLE_PLAY_STORE_USERS_ONLY", true);
        }

        billingManager = BillingManager.getInstance(this);
    }
}
