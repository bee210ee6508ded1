// Stand-in for the Google Mobile Ads SDK: the load error every stand-in load answers with (code 3, no fill).
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

import java.util.function.Supplier;

public class LoadAdError extends AdError {
    private LoadAdError(int code) {
        super(code);
    }

    /** The stand-ins' one answer to a load. */
    public static LoadAdError noFill() {
        return new LoadAdError(AdRequest.ERROR_CODE_NO_FILL);
    }

    /** Posts "no fill" to the AdListener the loader holds when the answer runs (one set right after loadAd hears it). */
    static void postNoFill(Supplier<AdListener> listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            AdListener adListener = listener.get();
            if (adListener != null) {
                adListener.onAdFailedToLoad(noFill());
            }
        });
    }
}
