/*
 * Holds at most one native ad and a single listener. Loading can finish before any screen listens,
 * and the kept ad is shown once the main screen registers. Destroying clears the ad so it is not
 * shown again.
 */
package com.alrevex.enter.util

import android.app.Activity
import com.alrevex.enter.databinding.ActivityMain2Binding
import com.alrevex.enter.databinding.AdUnifiedBinding
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.material.elevation.SurfaceColors

/**
 * Loads one native ad at a time and keeps it until it is destroyed; results go to the screen that
 * set itself as the listener last.
 */
object NativeAdMe {

    interface OnNativeAdStateChanged {
        fun onNativeAdLoaded(ad: NativeAd)
        fun onNativeAdFailedToLoad(adError: LoadAdError)
    }

    /**
     * Only the listener registered last is called; an earlier screen stops getting results.
     */
    private var listener: OnNativeAdStateChanged? = null
    private var nativeAd: NativeAd? = null

    fun initAdStateListener(listener: OnNativeAdStateChanged) {
        this.listener = listener
    }

    /** Sets the listener, and shows an ad loaded earlier (by the splash) in the main screen's frame. */
    fun initAdStateListener(
        activity: Activity, adBinding: AdUnifiedBinding, mainBinding: ActivityMain2Binding, listener: OnNativeAdStateChanged
    ) {
        initAdStateListener(listener)
        // Without a kept ad, only the listener is set and the frame is left untouched.
        val ad = nativeAd ?: return
        populateNativeAdView(ad, adBinding)
        // Any earlier view is removed first so the frame holds only this ad.
        mainBinding.adFrame.removeAllViews()
        mainBinding.adFrame.addView(adBinding.root)
        mainBinding.adFrame.setBackgroundColor(SurfaceColors.SURFACE_4.getColor(activity))
    }

    fun buildNativeAdLoader(activity: Activity, adUnitId: String) {
        AdLoader.Builder(activity, adUnitId)
            .forNativeAd { ad ->
                nativeAd?.destroy()
                // The previous ad is destroyed before it is replaced, so only one ad is held at a
                // time.
                nativeAd = ad
                // With no listener, the ad is still kept for a later initAdStateListener.
                listener?.onNativeAdLoaded(ad)
            }
            .withAdListener(object : AdListener() {
                override fun onAdFailedToLoad(error: LoadAdError) {
                    listener?.onNativeAdFailedToLoad(error)
                }
            })
            .build()
            .loadAd(AdRequest.Builder().build())
    }

    fun populateNativeAdView(ad: NativeAd, binding: AdUnifiedBinding) {
        binding.adHeadline.text = ad.headline
        binding.adBody.text = ad.body
        binding.adCallToAction.text = ad.callToAction
        // Hands the ad to the root NativeAdView after the text fields are filled.
        binding.root.setNativeAd(ad)
    }

    fun destroyNativeAd() {
        nativeAd?.destroy()
        // Nulled so a later initAdStateListener does not show a destroyed ad.
        nativeAd = null
    }
}
