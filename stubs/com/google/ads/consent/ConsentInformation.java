// Stand-in for the legacy Google consent SDK: not in the EEA, status UNKNOWN until set; an update calls onConsentInfoUpdated on the main thread.
package com.google.ads.consent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation {
    private static ConsentInformation instance;
    private ConsentStatus consentStatus = ConsentStatus.UNKNOWN;

    private ConsentInformation() {
    }

    public static synchronized ConsentInformation getInstance(Context context) {
        if (instance == null) {
            instance = new ConsentInformation();
        }
        return instance;
    }

    public void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onConsentInfoUpdated(getConsentStatus()));
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        return false;
    }

    public synchronized void setConsentStatus(ConsentStatus status) {
        consentStatus = status;
    }

    public synchronized ConsentStatus getConsentStatus() {
        return consentStatus;
    }
}
