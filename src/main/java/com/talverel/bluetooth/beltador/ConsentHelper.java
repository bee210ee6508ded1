package com.talverel.bluetooth.beltador;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

import prefs.PreferenceManager;

/**
 * Asks the consent platform for the user's ad consent, showing its form when one is required.
 * ADS_CONSENT_SET is stored once the form is done without an error.
 */
public class ConsentHelper {

    public static void requestConsent(Context context, final Activity activity) {
        ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                .setTagForUnderAgeOfConsent(false)
                .build();
        ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(context);
        consentInformation.requestConsentInfoUpdate(activity, params,
                () -> UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity, formError -> {
                    if (formError == null) {
                        PreferenceManager.getInstance().putBoolean("ADS_CONSENT_SET", true);
                    } else {
                        Log.e("ConsentHelper", "Consent form: " + formError.getMessage());
                    }
                }),
                formError -> Log.e("ConsentHelper", "Consent update: " + formError.getMessage()));
    }
}
