// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads, not served; an ad
// service is not rebuilt).
package com.google.android.gms.ads;

public class AdError {
    private final String message;

    public AdError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
