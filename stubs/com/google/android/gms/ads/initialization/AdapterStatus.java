// Stand-in for the Google Mobile Ads SDK: an adapter's initialization state (none are ever listed).
package com.google.android.gms.ads.initialization;

public interface AdapterStatus {
    String getDescription();
}
