// Stand-in for the legacy Google consent SDK: the consent states (the stand-in starts at UNKNOWN).
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN,
    NON_PERSONALIZED,
    PERSONALIZED
}
