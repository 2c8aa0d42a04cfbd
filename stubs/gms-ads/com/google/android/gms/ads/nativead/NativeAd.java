// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads, not served; an ad
// service is not rebuilt).
package com.google.android.gms.ads.nativead;

public class NativeAd {
    public String getHeadline() {
        return "Ad";
    }

    public String getBody() {
        return "Native ad";
    }

    public String getCallToAction() {
        return "Open";
    }

    public void destroy() {
    }

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }
}
