// Stand-in for the legacy Google consent SDK: the update callback (the stand-in always calls onConsentInfoUpdated).
package com.google.ads.consent;

public interface ConsentInfoUpdateListener {
    void onConsentInfoUpdated(ConsentStatus consentStatus);

    void onFailedToUpdateConsentInfo(String reason);
}
