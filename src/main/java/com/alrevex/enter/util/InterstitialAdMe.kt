/*
 * Wraps the AdMob interstitial load so the caller gets its own ad type back with each result.
 */
package com.alrevex.enter.util

import android.app.Activity
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

object InterstitialAdMe {

    /**
     * Callbacks for one load; adType lets a single listener tell apart several loads in flight.
     */
    interface OnAdStateChanged {
        fun onAdLoaded(interstitialAd: InterstitialAd, adType: String)
        fun onLoadError(adType: String)
    }

    /** Loads an interstitial and reports it, or its failure, to the listener with the ad type. */
    fun loadAds(adType: String, activity: Activity, listener: OnAdStateChanged, adUnitId: String) {
        InterstitialAd.load(activity, adUnitId, AdRequest.Builder().build(), object : InterstitialAdLoadCallback() {
            override fun onAdLoaded(interstitialAd: InterstitialAd) {
                listener.onAdLoaded(interstitialAd, adType)
            }

            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                // A failure is only logged and reported; nothing retries the load.
                Utils.log("interstitial $adType: ${loadAdError.message}")
                listener.onLoadError(adType)
            }
        })
    }
}
