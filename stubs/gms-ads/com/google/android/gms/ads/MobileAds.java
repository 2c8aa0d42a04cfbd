// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads, not served; an ad
// service is not rebuilt). Loads answer "no fill" unless a test has called fillNextLoad(): then the next
// load, interstitial or native, fills.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public final class MobileAds {
    private static boolean fillNext;

    private MobileAds() {
    }

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationComplete(new InitializationStatus()));
    }

    /** For tests only: the next load fills. */
    public static synchronized void fillNextLoad() {
        fillNext = true;
    }

    static synchronized boolean takeFill() {
        boolean fill = fillNext;
        fillNext = false;
        return fill;
    }

    /** Answers a load on the main thread, as the real SDK does: a fill, or a "no fill" error. */
    public static void answerLoad(Runnable onFill, java.util.function.Consumer<LoadAdError> onError) {
        boolean fill = takeFill();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (fill) {
                onFill.run();
            } else {
                onError.accept(new LoadAdError("No fill."));
            }
        });
    }
}
