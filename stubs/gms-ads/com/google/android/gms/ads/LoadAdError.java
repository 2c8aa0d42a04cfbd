// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads, not served; an ad
// service is not rebuilt).
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(String message) {
        super(message);
    }
}
